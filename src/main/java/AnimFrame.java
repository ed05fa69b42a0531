import java.awt.image.BufferedImage;
import java.util.HashSet;

/**
 * Represents each of the frames in the animation - held in memory and
 * converted to the raw formats below on request.
 */
public class AnimFrame {
    /**
     * Shared by every frame: each constructor reallocates these buffers, so a new frame replaces
     * the arrays the older frames write into.
     */
    static byte[] two_bit;   //Raw 2 bit per pixel data, 160x100
    static byte[] eight_bit; //Raw 8 bit per pixel data
    /**
     * Bottom row is stored first, 3 bytes per pixel in B,G,R order, so a 4x2 image fills 24 bytes
     * with source row 1 at offset 0.
     */
    static byte[] true_bit;  //Raw 24 bit data (upside down!)

    BufferedImage data;     //Image data of current frame
    BufferedImage undo;     //Undo data..
    BufferedImage thumb;    //Scaled down thumb for frame list

    private boolean can_undo = false; //Prevent undo if no undo data
    /**
     * Static, so the latest constructor sets the size for all frames; frames of differing sizes
     * cannot coexist.
     */
    private static int width;         //Image dimensions
    private static int height;

    /**
     * Also static: the three-argument constructor changes the background for every later
     * clear_bitmap call on any frame.
     */
    public static int colour = 0xffffffff;  //background colour!

    private static int thumb_width;
    private static int thumb_height;

// *****************************************************************************
//                             C O N S T R U C T O R S
// *****************************************************************************
    /**
     * Constructor - Sets up new animation frame of @width x @height,
     * sets image widths shared by all frames
     * @param width
     * @param height
     */
    public AnimFrame(int width, int height) {
        //Save general width/height of all frames
        AnimFrame.width = width;
        AnimFrame.height = height;
        // Integer halving drops an odd pixel, e.g. 161 wide gives an 80 wide thumb; make_thumb
        // reads x*2 so it never passes the frame edge.
        thumb_width = width / 2;
        thumb_height = height / 2;
        //Set aside memory for the three formats of animation data we need
        two_bit = new byte[4000];
        eight_bit = new byte[AnimFrame.width * AnimFrame.height];
        true_bit = new byte[AnimFrame.width * AnimFrame.height * 3];
        //Setup the three core bitmaps we need - undo, frame, thumb
        undo = new BufferedImage(AnimFrame.width, AnimFrame.height, BufferedImage.TYPE_INT_RGB);
        data = new BufferedImage(AnimFrame.width, AnimFrame.height, BufferedImage.TYPE_INT_RGB);
        thumb = new BufferedImage(thumb_width, thumb_height, BufferedImage.TYPE_INT_RGB);

        //Clear 'core' bitmaps with default colour
        clear_bitmap(data);
        // The undo image is left uncleared; from_undo ignores it until to_undo sets can_undo.
        clear_bitmap(thumb);
    }

    public AnimFrame(int width, int height, int col) {
        //Do pretty much all of the same as previous constructor
        AnimFrame.width = width;
        AnimFrame.height = height;
        thumb_width = width / 2;
        thumb_height = height / 2;
        two_bit = new byte[4000];
        eight_bit = new byte[AnimFrame.width * AnimFrame.height];
        true_bit = new byte[AnimFrame.width * AnimFrame.height * 3];
        undo = new BufferedImage(AnimFrame.width, AnimFrame.height, BufferedImage.TYPE_INT_RGB);
        data = new BufferedImage(AnimFrame.width, AnimFrame.height, BufferedImage.TYPE_INT_RGB);
        thumb = new BufferedImage(thumb_width, thumb_height, BufferedImage.TYPE_INT_RGB);
        //Save the background colour
        AnimFrame.colour = col;
        clear_bitmap(data);
        clear_bitmap(thumb);
    }

// *****************************************************************************
//                                  M E M B E R S
// *****************************************************************************

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Flip vertically current animation frame..
     * - Flips bitmap *upside down*
     */
    public void flip() {
        //Get current image data into *new BI*, then flip it...
        int w = data.getWidth();
        int h = data.getHeight();
        //Now rebuild my data based on new arrangements of that image!
        BufferedImage timg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        //Copy and VERTICALLY flip the image
        int y, x;
        for (y = 0; y < h; y++)
        {
            for (x = 0; x < w; x++)
            {
                timg.setRGB(x, (h - y - 1), data.getRGB(x, y));
            }
        }
        //Copy *back* flipped version to BufferedImage
        for (y = 0; y < h; y++)
        {
            for (x = 0; x < w; x++)
            {
                int p = timg.getRGB(x, y);
                data.setRGB(x, y, p);
            }
        }
        //Refresh the thumbnail image
        make_thumb();
    }

    /**
     * Mirror horizontally the current animation frame
     */
    public void mirror() {
        //Getting current image data into *new BI*, then mirror it...
        int w = data.getWidth();
        int h = data.getHeight();
        //Now rebuild my data based on new arrangements of that image!
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        //Copy and HORIZONTALLY mirror the image
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                bi.setRGB((w - x - 1), y, data.getRGB(x, y));
            }
        }
        //Copy *back* mirrored version to BufferedImage
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int p = bi.getRGB(x, y);
                data.setRGB(x, y, p);
            }
        }
        //Refresh the thumbnail image
        make_thumb();
    }

    /**
     * Shift image data by dx,dy - with wrap or clear colour,
     * then rebuilds bitmap in @data@
     * @param dx
     * @param dy
     * @param wrap
     * @param clr
     */
    public void shift(int dx, int dy, boolean wrap, int clr) {
        //Get current image data into *new BI*, we'll build data based on new arrangements of that image!
        int w = data.getWidth();
        int h = data.getHeight();
        System.out.println("Shift:" + dx + "," + dy + " Wrap:" + wrap);
        //Copy my image data to be shifted
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Snapshot so the row pass can read unshifted pixels while writing into data.
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                bi.setRGB(x, y, data.getRGB(x, y));
            }
        }
        // Now the bmp is in bi, data lists the current screen img

        //Shift rows first, then columns from 'bi' to shifted 'data'
        for (int y = 0; y < h; y++)
        {
            // With dx == 0 neither branch runs and the row is left as it is.
            if (dx > 0)
            {
                //Direct copy if moving right
                for (int x = 0; x < (w - dx); x++)
                {
                    int p = bi.getRGB(x, y);
                    data.setRGB((x + dx), y, p); //Copy old to new
                }
                //blank or wrap the remaining pixels
                if (wrap)
                {
                    for (int x = 0; x < dx; x++)
                    {
                        // Wrap: the dx pixels pushed off the right edge reappear on the left, e.g.
                        // w=10, dx=3 copies columns 7..9 into 0..2.
                        int p = bi.getRGB((w - dx) + x, y);
                        data.setRGB(x, y, p); //Copy old to new
                    }
                }
                else
                {
                    for (int x = 0; x < dx; x++)
                    {
                        data.setRGB(x, y, clr); //Clear new pixels left
                    }
                }
            }

            //Repeat if moving image left
            if (dx < 0)
            {
                //Direct copy if moving left
                for (int x = 0; x < (w + dx); x++)
                {
                    int p = bi.getRGB(x - dx, y); //-ve!
                    data.setRGB(x, y, p); //Copy old to new
                }
                //blank or wrap the remaining pixels
                if (wrap)
                {
                    for (int x = 0; x < -dx; x++) //-ve
                    {
                        int p = bi.getRGB(x, y);
                        data.setRGB((w + dx) + x, y, p); //Copy old to new
                    }
                }
                else
                {
                    for (int x = 0; x < -dx; x++) //-ve!
                    {
                        data.setRGB((w + dx) + x, y, clr); //Clear new pixels right
                    }
                }
            } //Finished current row
        } //Moved all rows
        //Now columns - save row-shifted bitmap in @bi@
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                bi.setRGB(x, y, data.getRGB(x, y)); //Copy old to new
            }
        }
        for (int x = 0; x < w; x++)
        {
            if (dy > 0)
            {
                //Direct copy if moving up
                for (int y = 0; y < (h - dy); y++)
                {
                    // Reading from y+dy moves content toward row 0, i.e. up on screen.
                    int p = bi.getRGB(x, y + dy);
                    data.setRGB(x, y, p); //Copy old to new
                }
                //blank or wrap the remaining pixels
                if (wrap)
                {
                    for (int y = 0; y < dy; y++)
                    {
                        int p = bi.getRGB(x, y);
                        data.setRGB(x, (h - dy) + y, p); //Copy old to new
                    }
                }
                else
                {
                    for (int y = 0; y < dy; y++)
                    {
                        data.setRGB(x, (h - dy) + y, clr); //Clear new pixels bottom
                    }
                }
            }

            //Repeat if moving image down
            if (dy < 0)
            {
                //Direct copy if moving down
                for (int y = 0; y < (h + dy); y++) //+ve
                {
                    int p = bi.getRGB(x, y); //+ve
                    data.setRGB(x, y - dy, p); //Copy old to new
                }
                //blank or wrap the remaining pixels
                if (wrap)
                {
                    for (int y = 0; y < -dy; y++) //-ve
                    {
                        // Wrap down: the bottom -dy rows move to the top, e.g. h=10, dy=-2 copies
                        // rows 8..9 into 0..1.
                        int p = bi.getRGB(x, y + (h + dy));
                        data.setRGB(x, y, p); //Copy old to new
                    }
                }
                else
                {
                    for (int y = 0; y < -dy; y++) //-ve!
                    {
                        data.setRGB(x, y, clr); //Clear new pixels top
                    }
                }
            } //Finished current column
        } //Moved all columns
    }

// *****************************************************************************
//                          S U P P O R T SUBROUTINES
// *****************************************************************************

    /**
     * Clears a bitmap in memory to match current background colour
     *
     * @param bi
     */
    private void clear_bitmap(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                bi.setRGB(x, y, colour);
            }
        }
    }

    /**
     * Save copy of the current frame into the undo buffer
     */
    public void to_undo() {
        //Copy data to undo
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                //Copy current data to undo
                int p = data.getRGB(x, y);
                undo.setRGB(x, y, p);
            }
        }
        can_undo = true;
    }

    /**
     * Retrieve undo'd frame data onto the screen
     */
    public void from_undo() {
        //Poor mans undo - just restore last saved UNDO data
        if (can_undo)
        {
            //Copy undo data back to screen
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    //Copy undo to current data
                    int p = undo.getRGB(x, y);
                    data.setRGB(x, y, p);
                }
            }
        }
        //Refresh the thumbnail image
        make_thumb();
    }

    /**
     * Make a half size version of the current
     * bitmap for display in framelist
     */
    public void make_thumb() {
        //Scale down by HALF in both dims, taking every second pixel
        for (int y = 0; y < thumb_height; y++)
        {
            for (int x = 0; x < thumb_width; x++)
            {
                int p = data.getRGB(x * 2, y * 2);
                thumb.setRGB(x, y, p);
            }
        }
    }

    /**
     * Create TRUE-COLOUR data, 3 bytes per pixel in B,G,R order
     */
    public void make_true() {
        //Create TRUE-COLOUR 3-byte per pixel data from data
        int x, y, p, r, g, b, offset;
        //Rows are stored bottom line first, 3 bytes per pixel
        for (y = 0; y < height; y++)
        {
            //Move down this row of output
            offset = (y) * (width * 3);
            //Move across data
            for (x = 0; x < width; x++)
            {
                // Output row y holds source row height-1-y, giving the bottom-up layout noted for
                // true_bit.
                p = data.getRGB(x, ((height - 1) - y)); //Read image bottom up

                b = (p) & 0xff; //Just blue
                g = (p >> 8) & 0xff; //take green
                r = (p >> 16) & 0xff; //take red
                true_bit[offset++] = (byte) b;
                true_bit[offset++] = (byte) g;
                true_bit[offset++] = (byte) r;
            }

        }
    }

    /**
     * Create EIGHT bit pixels, 3 bits red, 3 bits green, 2 bits blue
     */
    public void make_eight() {
        int x, y, p, r, g, b, offset;
        for (y = 0, offset = 0; y < height; y++)
        {
            for (x = 0; x < width; x++)
            {
                p = data.getRGB(x, y);

                r = ((p >> 16) & 0xff) >> 5; //take red - take TOP 3 bits, 0-7
                g = ((p >> 8) & 0xff) >> 5; //take green - take TOP 3 bits, 0-7
                b = ((p) & 0xff) >> 6; //Just blue  - take top 2 bits, 0-3
                // Packs as rrrgggbb, e.g. pure white 0xffffff gives 7<<5 | 7<<2 | 3 = 0xff.
                eight_bit[offset++] = (byte) ((r << 5) + (g << 2) + b); //rrrgggbb
            }
        }
    }

    private final int[][] pattern = {{0, 32, 8, 40, 2, 34, 10, 42}, /* 8x8 Bayer ordered dithering  */
    {48, 16, 56, 24, 50, 18, 58, 26}, /* pattern.  Each input pixel  */
    {12, 44, 4, 36, 14, 46, 6, 38}, /* is scaled to the 0..63 range*/
    {60, 28, 52, 20, 62, 30, 54, 22}, /* before looking in this table*/
    {3, 35, 11, 43, 1, 33, 9, 41}, /* to determine the action.    */
    {51, 19, 59, 27, 49, 17, 57, 25}, {15, 47, 7, 39, 13, 45, 5, 37}, {63, 31, 55, 23, 61, 29, 53, 21}};
    /**
     * Evenly spaced grey levels 0..255 in steps of about 85 that the error diffusion snaps to.
     */
    int[] cycol = {0, 85, 171, 255};  //The 4 levels of "grey"

    /**
     * Create 2 bit grey level pixels, 160x100, four pixels per byte = 4000 bytes/page
     * Leftmost pixel is in the top bits of each byte, levels stored inverted (3 - level)
     */
    public void make_two() {
        //Down sample the image to a 160x100 grey level array
        int i = 0, p, x, y;
        // Fixed 160x100 buffer; smaller frames leave the rest at 0, which later quantizes to level
        // 0.
        int[] pix = new int[16000];
        //check for scaling...
        if ((width > 160) || (height > 100))
        {
            //Scale image down into 160x100
            float sx = (float) width / 160;
            float sy = (float) height / 100;
            // A single scale for both axes keeps the aspect; the longer side sets it.
            if (width > height){
                //Landscape mode - make square, scale to width, crop height
               sy=sx;
            }
            if (height > width){
                //Portrait mode - make square, scale to height, crop width
                sx=sy;
            }
            System.out.println(" -- "+sx+" x "+sy);
            float dx = 0;
            float dy = 0;
            for (y = 0; (y < height); y++, dy += sy, dx = 0)
            {
                for (x = 0; x < width; x++, dx += sx)
                {
                    // Only the first 160x100 sample positions are stored; pixels from the rest of
                    // the loop are discarded, and samples past the frame are cropped (left at 0).
                    if ((x<160)&&(y<100)&&((int) dx < width)&&((int) dy < height)) {
                    // dx/dy advance by the scale, so (int) truncation picks the nearest lower
                    // source pixel.
                    p = data.getRGB((int) dx, (int) dy);
                    pix[y * 160 + x] = ((((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3);
                    }
                }
            }
        }
        else
        {
            //Image fits within 160x100, copy directly
            for (y = 0; y < height; y++)
            {
                for (x = 0; x < width; x++)
                {
                    p = data.getRGB(x, y);
                    // Grey is the plain mean of R, G and B, giving 0..255.
                    pix[y * 160 + x] = ((((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3);
                }
            }
        }
        //Error diffuse along each row into the nearest of the 4 grey levels
        i = 0;
        for (y = 0; y < 100; y++)
        {
            // Error resets each row, so diffusion only carries left to right within a row.
            int err = 0;
            for (x = 0; x < 160; x++)
            {
                int cn = 999;
                int ct = 0;
                int grey = pix[i] + err;
                for (int lc = 0; lc < 4; lc++)
                {
                    //Distances
                    int d = abs(cycol[lc] - grey);
                    if (d < cn)
                    {
                        cn = d;
                        ct = lc;
                        // Carried error is the gap between the adjusted value and the chosen
                        // level, e.g. 100 snaps to 85 and carries 15 to the next pixel.
                        err = grey - cycol[ct];
                    }
                }
                pix[i++] = ct;
            }
        }

        i = 0;
        int out = 0;
        for (y = 0; y < 100; y++)
        {
            for (x = 0; x < 160; x += 4)
            {
                // Pixel order left->right top->down, 2 bits each
                byte p0 = (byte) (3 - pix[i++]);
                byte p1 = (byte) (3 - pix[i++]);
                byte p2 = (byte) (3 - pix[i++]);
                byte p3 = (byte) (3 - pix[i++]);
                // First pixel goes in the top two bits: levels 3,2,1,0 inverted to 0,1,2,3 pack to
                // 0b00011011.
                two_bit[out++] =(byte) ((((p0) & 0xff) << 6) | (((p1) & 0xff) << 4) | (((p2) & 0xff) << 2) | ((p3) & 0xff));
            }
        }
    }

    /**
     * Draw a red border around the thumbnail image
     */
    public void thumb_border() {
        //Draw left/right edge
        for (int y = 0; y < thumb_height; y++)
        {
            // Drawn only on the thumb; make_thumb overwrites it on the next refresh.
            thumb.setRGB(0, y, 0x00ff0000);
            thumb.setRGB(thumb_width - 1, y, 0x00ff0000);
        }
        //Draw top/bottom edge
        for (int x = 0; x < thumb_width; x++)
        {
            thumb.setRGB(x, 0, 0x00ff0000);
            thumb.setRGB(x, thumb_height - 1, 0x00ff0000);
        }
    }

// *****************************************************************************
//                     M U L T I F A C E T E D   C O L O U R ...
// *****************************************************************************
    /**
     * Count the distinct colours used in the frame
     * @return number of distinct colours
     */
     public int coloursUsed() {
        // Counts exact 32-bit values from getRGB, so two pixels count as one colour only if they
        // match exactly.
        HashSet<Integer> colorset = new HashSet<>();

        for (int y = 0; (y < height); y++)
        {
            for (int x = 0; (x < width); x++)
            {
                //Grab pixel colour, add to the set
                int p = data.getRGB(x, y);
                colorset.add(p);
            }
        }

        return colorset.size();
    }

    //Palette info - red green blue ints at FULL precision
    public int[] fli_rgb_r = new int[256];
    public int[] fli_rgb_g = new int[256];
    public int[] fli_rgb_b = new int[256];
    private int totalcol, nextcol;

     /**
      * Clear the palette to black, new colours are added from index 1
     */
    private void resetpal() {
        //Start empty palette
        totalcol = 0;
        // Index 0 is never assigned by inpal, so black is always in the palette and at most 255
        // colours are added.
        nextcol = 1;
        //Colour 0 stays black, each new "colour"
        //is added from 1 (nextcol)
        for (int c = 0; c < 256; c++)
        {
            fli_rgb_r[c] = 0;
            fli_rgb_g[c] = 0;
            fli_rgb_b[c] = 0;
        }
    }
     
      private int abs(int z) {
       if (z < 0)
       {
           return 0-z;
       }
       else
       {
           return z;
       }
    }

// ----------------------------------------------------------------------
// fli_rgb_r,fli_rgb_g,fli_rgb_b: palette, r,g,b range between 0 and 255
// get index of colour in palette that is closest to given r,g,b values
    private int getcol(int red, int grn, int blu) {
    int co;
    
    int mc0, cd, bc;
    mc0=0;
    // Start above the largest possible distance, 3*255 = 765, so some entry always wins; ties keep
    // the lowest index.
    bc = 999; //Best distance so far
    for (co=0; co<256; co++) {
        //Compute this distance
        cd = abs(fli_rgb_r[co]-red) + abs(fli_rgb_g[co]-grn) + abs(fli_rgb_b[co]-blu);
        if (cd<bc) {
           bc = cd; //Better colour
           mc0 = co;
        }
    }
    return(mc0); // return best index
    }


     void convert2()
    {
     //Map each pixel to its nearest palette index

        int i, x, y, p;
        i = 0;
        for (y = 0; (y < height); y++)
        {
            for (x = 0; (x < width); x++)
            {
                p = data.getRGB(x, y);
                // Overwrites the shared eight_bit with palette indices instead of rrrgggbb values.
                eight_bit[i++] = (byte)getcol( ((p >> 16) & 0xff),((p >> 8) & 0xff) , (p & 0xff));
            }
        }

     }
     
     
    private boolean inpal(int pr, int pg, int pb, int tol)
    {
        int co;

        //first, check if we already got this colour. otherwise, add it.
        for (co = 0; co < 256; co++)
        {
            // is colour r,g,b already defined in global palette while allowing 'tol' difference?
            if (abs(fli_rgb_r[co] - pr) + abs(fli_rgb_g[co] - pg) + abs(fli_rgb_b[co] - pb) <= tol)
            {
                return true; // colour was found.
            }
        }
        // we didnt find the colour; add if possible
        if (nextcol <= 255)
        {
            fli_rgb_r[nextcol] = pr;
            fli_rgb_g[nextcol] = pg;
            fli_rgb_b[nextcol] = pb;
            nextcol++;
            return true;        // worked
        }
        else
        {
            return false;
        }
    }

    void optpalette()
    {
        //Optimum palette creation routine

        //Scan every pixel on the screen, is it in the palette already?

        int x;
        boolean ok;
        int y;

        // we'll increase tolerance value each run until all pixels are inpal() to have been succesfully
        // converted to colours in the palette (not that they were matched as good as can be!). 
        int tol = 0;
        // Each failure rebuilds the palette from scratch with a tolerance one higher, until every
        // pixel lands within tol of some entry. This always ends, since every colour is within 765
        // of black at index 0.
        do
        {
            ok = true;
            resetpal();

            int p;
            //Stop at the first pixel that does not fit in the palette
            int i = 0;
            for (y = 0; (y < height); y++)
            {
                for (x = 0; (x < width); x++)
                {
                    // still all right?
                    p = data.getRGB(x, y);
                    ok = inpal(((p >> 16) & 0xff), ((p >> 8) & 0xff), (p & 0xff), tol);
                    if (ok == false)
                    {
                        // Stops at the first pixel that cannot fit; later pixels are scanned again
                        // in the next pass.
                        break;
                    }
                }
                if (ok == false)
                {
                    break;
                }
            }
            if (!ok)
            {
                tol++; // if something failed, then increment tolerance
            }
        } while (!ok);
    }
 }
