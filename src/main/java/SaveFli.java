/*
 * Writes the Animator's frames to an animation file on a background thread: a 128-byte header,
 * then one frame chunk per frame plus a repeat of the first frame so playback loops. Each frame
 * chunk carries the palette chunk and either a raw pixel chunk or a run-length chunk. run drives
 * the whole save, calling setheader, setframechunk, setchunk and setpal256 to fill the shared
 * header, framehdr, chunkhdr and pal buffers just before each is written. The file size is only
 * known at the end, so run closes the stream and then calls writefilesize, which reopens the file
 * to patch the size and final frame count into the header.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

// Saves FLI file
class SaveFli extends Thread
{
    private Animator parent;
    private String outname;
    byte[] header = new byte[128];
    byte[] chunkhdr = new byte[6];
    byte[] framehdr = new byte[16];
    /**
     * Four lead bytes plus 256 colours of three bytes each: 4 + 768 = 772, exactly what setpal256
     * fills.
     */
    byte[] pal = new byte[772];
    private short frames;
    private short width;
    private short height;
    private short depth = 8;
    private int fps = 7;
    /**
     * Milliseconds per frame, written into header bytes 16 to 19.
     */
    private int speed;


    SaveFli(Animator here, String outname)
    {
        parent = here;
        width = (short)parent.width;
        height = (short)parent.height;
        this.outname = outname;
        fps = parent.fps;
        // Integer division, so 7 fps gives 142 ms; an fps of 0 throws ArithmeticException here.
        speed = 1000 / fps;
    }

    public void run()
    {
        // Starts at the header size and grows by each frame chunk, so it ends equal to the bytes
        // written.
        int filesize = 128;

        System.out.println("Speed: " + speed);

        PleaseWait pw = null;
        try
        {
            File fout = new File(outname);
            FileOutputStream outstream = new FileOutputStream(fout);

            // The header is first written with this full count; writefilesize patches it if the
            // save is canceled.
            frames = (short)parent.frames.size();

            System.out.println("Saving");
            System.out.println("======");
            System.out.println("Frames: " + frames + " @ " + fps + " fps");
            System.out.println("Res: " + width + " x " + height);


            pw = new PleaseWait(parent, frames, "Saving FLI file");
            pw.start();

            setheader();

            outstream.write(header, 0, 128);

            int pal_size = setpal256();

            AnimFrame af;
            // Reused for every frame's run-length output, sized to one uncompressed frame.
            byte[] rle_data = new byte[width * height];

            boolean use_rle = false;
            int flisize;
            int framenum = 0;
            int color_chunk_size;
            int compres_chunk_size;

            // Runs frames + 1 times: the extra pass writes frame 0 again as a loop frame, so 10
            // frames give 11 frame chunks.
            for (int ii = 0; ii < frames+1; ii++)
            {
                
                if (ii == frames)
                {
                framenum = 0;
                System.out.println("Ring / Loop Frame (First Frame)");
                }

                af = parent.frames.get(framenum);
                // make_eight is called before eight_bit is read below, by both the raw copy and
                // the encoder.
                af.make_eight();
    
                flisize = -1;

                // Frame 0, including its repeat as the loop frame, is never run-length encoded and
                // is always stored raw.
                if (framenum != 0)
                {
                af = parent.frames.get(framenum);
                flisize = encode_rle(af.eight_bit, rle_data, width, height);
                }

                // -1 means RLE would not fit, so the frame is stored uncompressed
                use_rle = (flisize != -1);
                
                if (flisize == -1)
                {
                    flisize = width * height;
                }

                // Each chunk size counts its own 6-byte header; with the 772-byte palette, a raw
                // 320 x 200 frame gives 16 + 64006 + 778 = 64800 bytes.
                compres_chunk_size = flisize + 6;
                color_chunk_size = pal_size + 6;

                int frame_chunk_size = 16 + compres_chunk_size + color_chunk_size;
                setframechunk(frame_chunk_size);

                // Written in this order: frame header, palette chunk header, palette, pixel chunk
                // header, pixel data; the sizes set above must match these writes.
                outstream.write(framehdr, 0, 16);

                // The palette chunk is repeated in every frame.
                setchunk(color_chunk_size, 4);
                outstream.write(chunkhdr, 0, 6);

                outstream.write(pal, 0, pal_size);

                if ((framenum == 0) || (!use_rle))
                {
                    System.out.println("Encode CPY : " + width * height + " bytes");
                    // Chunk type 16 marks the raw copy of width * height bytes.
                    setchunk(compres_chunk_size, 16);
                    outstream.write(chunkhdr, 0, 6);

                    af = parent.frames.get(framenum);
                    outstream.write(af.eight_bit, 0, flisize);

                    
                } 
                else
                {
                    System.out.println("Encode RLE : " + width * height + " to " + flisize);
                    // Chunk type 15 marks the run-length data, flisize bytes long.
                    setchunk(compres_chunk_size, 15);
                    outstream.write(chunkhdr, 0, 6);

                    outstream.write(rle_data, 0, flisize);
                    
                }

                // Counted after the frame is written, so a canceled save still includes the frame
                // just finished.
                filesize += frame_chunk_size;

                if (pw.isCanceled())
                {
                        // The header then counts only the frames written, with no loop frame
                        if (ii < frames)
                        {
                        frames = (short)(ii + 1);
                        }
                        break;
                } 
                
                pw.setProgress(framenum);
                framenum++;
            }

            outstream.close();

            // Called after close so the patch goes into the finished file.
            writefilesize(filesize, frames);
            
            System.out.println("Done " + frames + " frames");
            System.out.println("Filesize " + filesize);

        pw.done();
       } 
       catch (IOException ie)
       {
        System.out.println("Savefli file error: " + ie);
        // pw is still null if opening the file failed, so done is only called once it exists.
        if (pw != null)
        {
        pw.done();
        }
       }
    }

    /**
     * Encodes an 8-bit frame row by row: each row starts with one packet-count byte, followed by
     * pairs of a run length and a repeated byte, and runs never cross rows. For the row A A A B B
     * the output is 2, 3, A, 2, B: five bytes. Returns the total bytes written, or -1 once the
     * output passes width * height - 100 bytes.
     */
    private int encode_rle(byte[] in, byte[] out, int width, int height)
    {
    
        int data_index = 0;
        int rle_len = 0;
        int curpos = 0;
        int line_packets;
        int line_packets_index;
        byte tagval;

        for (int ii = 0; ii < height; ii++)
        {
            line_packets = 0;
            
            // Reserves the row's packet-count byte, filled in after the row is done.
            line_packets_index = curpos;

            curpos++;

            tagval = in[data_index];
            data_index++;
            rle_len = 1;

            for (int jj = 1; jj < width; jj++)
            {
                // A run closes when the byte changes or the run already holds 126 bytes, so 300
                // equal bytes become packets of 126, 126 and 48.
                if (in[data_index] != tagval || rle_len >= 126)
                {
                    // Write out packet
                    out[curpos++] = (byte)rle_len;
                    out[curpos++] = tagval;
                    line_packets++;
                    tagval = in[data_index];
                    rle_len = 1;
                }
                else
                {
                    rle_len++;

                }

                // Give up on RLE when the output would not be smaller
                if (curpos > ((width*height)-100))
                {
                    return -1;
                }

                data_index++;

            }

        
             // rle_len is at least 1 here, so the row's last run is always written.
             if (rle_len > 0)
             {
                out[curpos++] = (byte)rle_len;
                out[curpos++] = tagval;
                line_packets++;
             }
        
             // A row with more than 255 packets gets a count byte of 0.
             if (line_packets > 255)
             {
                line_packets = 0;
             }

             out[line_packets_index] = (byte)line_packets;
        }

        return curpos;
    }




    /**
     * Header fields are little-endian: frame count at bytes 6 and 7, width at 8 and 9, height at
     * 10 and 11, depth at 12 and speed at 16 to 19. Bytes 0 to 3 stay zero until writefilesize
     * stores the file size there; bytes 4 and 5 are a fixed marker.
     */
    public void setheader ()
    {
        Arrays.fill(header, (byte)0);
        header[0] = 0x00;
        header[1] = 0x00;
        header[2] = 0x00;
        header[3] = 0x00;
        header[4] = 0x12;
        header[5] = (byte)0xaf;
        header[6] = (byte)(frames & 0xff);
        header[7] = (byte)((frames >> 8) & 0xff);
        header[8] = (byte)(width & 0xff);
        header[9] = (byte)((width >> 8) & 0xff);
        header[10] = (byte)(height & 0xff);
        header[11] = (byte)((height >> 8) & 0xff);
        header[12] = (byte)depth;
        header[13] = 0x00;
        header[14] = 0x00;
        header[15] = 0x00;
        header[16] = (byte)(speed & 0xff);
        header[17] = (byte)((speed >> 8) & 0xff);
        header[18] = (byte)((speed >> 16) & 0xff);
        header[19] = (byte)((speed >> 24) & 0xff);
    }
    
    
    /**
     * Builds a 6-byte chunk header: the size as a 4-byte little-endian value, then the type as two
     * bytes with the high byte 0, so type must fit in one byte.
     */
    public void setchunk(int size, int type)
    {
        chunkhdr[0] = (byte)(size & 0xff);
        chunkhdr[1] = (byte)((size >> 8) & 0xff);
        chunkhdr[2] = (byte)((size >> 16) & 0xff);
        chunkhdr[3] = (byte)((size >> 24) & 0xff);
        chunkhdr[4] = (byte)type;
        chunkhdr[5] = (byte)0;
    }


    /**
     * Frame header: 4-byte little-endian size, two fixed marker bytes, and a 2 in byte 6, matching
     * the two chunks run writes after each frame header; the rest stays zero.
     */
    public void setframechunk(int size)
    {
        Arrays.fill(framehdr, (byte)0);
        framehdr[3] = (byte)((size >> 24) & 0xff);
        framehdr[2] = (byte)((size >> 16) & 0xff);
        framehdr[1] = (byte)((size >> 8) & 0xff);
        framehdr[0] = (byte)(size & 0xff);
        framehdr[4] = (byte)0xfa;
        framehdr[5] = (byte)0xf1;
        framehdr[6] = (byte)0x2;
    }





    /**
     * Returns 772. Entry index is r * 32 + g * 4 + b; red and green step by 36 up to 252 and blue
     * by 85 up to 255, so entry 255 is 252, 252, 255.
     */
    public int setpal256()
    {
        int fileloc = 0;

        pal[fileloc++] = 1;
        pal[fileloc++] = 0;
        pal[fileloc++] = 0;
        pal[fileloc++] = 0;

        // 3-3-2 palette: 8 reds x 8 greens x 4 blues
            for (int r = 0; r < 8; r++)
            {
                for (int g = 0; g < 8; g++)
                {
                    for (int b = 0; b < 4; b++)
                    {
                        pal[fileloc++] = (byte)(r * 36);
                        pal[fileloc++] = (byte)(g * 36);
                        pal[fileloc++] = (byte)(b * 85);
                    }
                }
            }

        return fileloc;
    }



public void writefilesize(int filesize, int ffframes)
{

        System.out.println("Filesize: " + filesize);
        try
        {
            RandomAccessFile rafout = new RandomAccessFile (outname, "rw");

            // Written little-endian, as in setheader.
            byte[] siz = new byte[4];
            siz[3] = (byte)((filesize >> 24) & 0xff);
            siz[2] = (byte)((filesize >> 16) & 0xff);
            siz[1] = (byte)((filesize >> 8) & 0xff);
            siz[0] = (byte)(filesize & 0xff);

            rafout.seek(0);
            rafout.write(siz, 0, 4);
            short rr;
            rr=(short)ffframes;
            // header[0] and header[1] are reused to hold the frame count; the full header was
            // written long before.
            header[0] = (byte)(rr & 0xff);
            header[1] = (byte)((rr >> 8) & 0xff);
            // Frame count lives at offset 6 of the header
            rafout.seek(6);
            rafout.write(header, 0, 2);
            
            rafout.close();
        }
        catch (IOException io)
        {
            // On failure the file keeps zeros in its size bytes and the frame count set by
            // setheader.
            System.out.println("Savefli could not write file size...");
        }


    }











}
