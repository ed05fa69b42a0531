/*
 * Writes every frame of the parent animation to an uncompressed 24-bit AVI file on its own thread.
 * run emits the RIFF header and then an hdrl list, which holds avih, a strl list (strh, strf and
 * JUNK padding) and an odml list with dmlh. After that come a second JUNK chunk, a movi list with
 * one 00db chunk per frame, and an idx1 index. The output stream only moves forward, so every size
 * is computed from width, height and the frame count before its chunk is written, and each
 * multi-byte number is stored little-endian one byte at a time. A PleaseWait dialog shows
 * progress, and a cancel deletes the file once it is closed.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Save the animation as a RIFF AVI file.
 */
class SaveAvi extends Thread {
    private Animator parent;
    private String outname;

    byte[] header = new byte[128];
    byte[] chunkhdr = new byte[6];
    byte[] framehdr = new byte[16];
    byte[] pal = new byte[772];
    /**
     * These are copied from the parent and narrowed to short in the constructor, while frames is
     * set at the start of run.
     */
    private short width;
    private short height;
    private short depth = 8;
    private short frames;
    private int fps = 7;
    private int speed;

    /**
     * Width and height are fixed here, when the object is made, while the frame list and fps are
     * read only when run starts.
     */
    SaveAvi(Animator parent, String outname) {
        this.parent = parent;
        this.width = (short) this.parent.width;
        this.height = (short) this.parent.height;
        this.outname = outname;
        speed = 142;
    }

    /**
     * Save frame data as a RIFF bitmap avi file. Slow and wasteful but simple. 
     */
    public void run() {
        System.out.println("Speed: "+speed);
        // 56 bytes for two chunks, avi file header & stream header
        byte[] avi_header = new byte[56];
        byte[] strm_header = new byte[56];
        byte[] strf = new byte[40];
        // This buffer is reused for every chunk header: a four-byte id, then a four-byte
        // little-endian size. Any byte not rewritten keeps its last value.
        byte[] chunk = new byte[8];
        byte[] riff_hdr = {0x52,0x49,0x46,0x46,0x00,0x00,0x00,0x00,0x41,0x56,0x49,0x20};
        // This buffer is reused for every LIST: bytes 4 to 7 take the size and bytes 8 to 11 the
        // list type, which later lists overwrite.
        byte[] list_hdr = {0x4c,0x49,0x53,0x54,0x00,0x00,0x00,0x00,0x68,0x64,0x72,0x6c};
        PleaseWait save_progress = null;
        try {
            File f = new File(outname);
            FileOutputStream out = new FileOutputStream(f);
            
            // The count is narrowed to short, so only counts up to 32767 survive unchanged.
            frames = (short) parent.frames.size();
            System.out.println("Saving");
            System.out.println("======");
            System.out.println("Frames: "+frames+" @ "+fps+" fps");
            System.out.println("Res: "+width+" x "+height);
            
            // RIFF Chunk
            int frameSize = width*height*3; // 24 bits colour
            
            // This counts what follows the RIFF size field. The fixed part is 8196: 4 form type,
            // 8+4588 hdrl, 8+3576 JUNK, 8 movi header and 4 movi type. Then come one 8-byte header
            // plus frameSize per frame, and idx1 with its 8-byte header and 16 bytes per frame.
            // For 10 frames of 320 x 200, frameSize is 192000 and the total is 8196 + 1920080 +
            // 168 = 1928444.
            int total_size = 8196 + frames*(frameSize+8) + ((8+8)*frames + 8);
            // This is a little-endian split: the low byte goes first, and each next byte is
            // shifted 8 more bits.
            riff_hdr[4] = (byte) (total_size & 0x00FF);
            riff_hdr[5] = (byte) ((total_size>>8) & 0x00FF);
            riff_hdr[6] = (byte) ((total_size>>16) & 0x00FF);
            riff_hdr[7] = (byte) ((total_size>>24) & 0x00FF);
            // Write RIFF header
            out.write(riff_hdr);
            
            // add 4-byte list
            int hdr_hdr_size = 4588;
            // This size is fixed, not computed, and must equal its contents: 4 list type + 64 avih
            // + 8+4244 strl + 8+260 odml = 4588. Changing any of those sizes means changing this
            // too.
            list_hdr[4] = (byte) (hdr_hdr_size & 0x00FF);
            list_hdr[5] = (byte) ((hdr_hdr_size>>8) & 0x00FF);
            list_hdr[6] = (byte) ((hdr_hdr_size>>16) & 0x00FF);
            list_hdr[7] = (byte) ((hdr_hdr_size>>24) & 0x00FF);
            // Write LIST hdrl header
            out.write(list_hdr);
            
            chunk[0] = 'a';
            chunk[1] = 'v';
            chunk[2] = 'i';
            chunk[3] = 'h';
            // Only the low size byte is set; bytes 5 to 7 are still zero from allocation. This
            // holds for the avih, strh and strf headers, because the first JUNK header is the
            // first to write those bytes.
            chunk[4] = (byte) (avi_header.length);
            out.write(chunk);
            
            // 16: number of frames
            // 24: streams
            // 32: width
            // 36: height
            avi_header[12] = (byte) (0x0a);
            avi_header[13] = (byte) (0);
            avi_header[14] = (byte) (0);
            avi_header[15] = (byte) (0);
            // Frames
            avi_header[16] = (byte) (frames&0x00FF);
            avi_header[17] = (byte) ((frames>>8)&0x00FF);
            avi_header[18] = (byte) ((frames>>16)&0x00FF);
            avi_header[19] = (byte) ((frames>>24)&0x00FF);
            avi_header[24] = (byte) 1;
            avi_header[25] = (byte) 0;
            avi_header[26] = (byte) 0;
            avi_header[27] = (byte) 0;

            avi_header[32] = (byte) (width&0x00FF);
            avi_header[33] = (byte) ((width>>8)&0x00FF);
            avi_header[34] = (byte) ((width>>16)&0x00FF);
            avi_header[35] = (byte) ((width>>24)&0x00FF);

            avi_header[36] = (byte) (height&0x00FF);
            avi_header[37] = (byte) ((height>>8)&0x00FF);
            avi_header[38] = (byte) ((height>>16)&0x00FF);
            avi_header[39] = (byte) ((height>>24)&0x00FF);
            // Write avi_header
            out.write(avi_header);

            // add 4-byte list
            int strl_size = 4244;
            // 4 list type + 8+56 strh + 8+40 strf + 8+4120 JUNK = 4244.
            list_hdr[4] = (byte) (strl_size & 0x00FF);
            list_hdr[5] = (byte) ((strl_size>>8) & 0x00FF);
            list_hdr[6] = (byte) ((strl_size>>16) & 0x00FF);
            list_hdr[7] = (byte) ((strl_size>>24) & 0x00FF);
            // The list type is overwritten here; the hdrl list written earlier used the table's
            // initial bytes.
            list_hdr[8] = (byte) 's';
            list_hdr[9] = (byte) 't';
            list_hdr[10] = (byte) 'r';
            list_hdr[11] = (byte) 'l';
            out.write(list_hdr);

            // strh : stream header: 56 bytes
            //
            // 0: stream type:auds, vids, txts, 'mids'
            // 4 : handler
            // 20 : scale
            // 24 : rate (fps)
            chunk[0] = (byte) 's';
            chunk[1] = (byte) 't';
            chunk[2] = (byte) 'r';
            chunk[3] = (byte) 'h';
            chunk[4] = (byte) (strm_header.length);
            out.write(chunk);

            strm_header[0] = 'v';
            strm_header[1] = 'i';
            strm_header[2] = 'd';
            strm_header[3] = 's';
            strm_header[4] = 'D';
            strm_header[5] = 'I';
            strm_header[6] = 'B';
            strm_header[7] = 0x20;
            // Scale 1 with rate parent.fps gives fps frames per second; only the rate's low byte
            // is set, so fps must stay below 256.
            strm_header[20] = (byte) 0x01;
            strm_header[21] = (byte) 0;
            strm_header[22] = (byte) 0;
            strm_header[23] = (byte) 0;
            strm_header[24] = (byte)parent.fps;
            strm_header[25] = (byte) 0;
            strm_header[26] = (byte) 0;
            strm_header[27] = (byte) 0;
            // Write stream header
            out.write(strm_header);

            // Stream format chunk
            chunk[0] = (byte) 's';
            chunk[1] = (byte) 't';
            chunk[2] = (byte) 'r';
            chunk[3] = (byte) 'f';
            chunk[4] = (byte) (strf.length);
            out.write(chunk);
            // Write stream format strf
            //DWORD    biSize;
            //LONG     biWidth;
            //LONG     biHeight;
            //WORD     biPlanes;
            //WORD     biBitCount;
            //DWORD    biCompression;
            //DWORD    biSizeImage;
            //LONG     biXPelsPerMeter;
            //LONG     biYPelsPerMeter;
            //DWORD    biClrUsed;
            //DWORD    biClrImportant;
            strf[0] = (byte) strf.length;
            strf[4] = (byte) (width&0x00FF);
            strf[5] = (byte) ((width>>8)&0x00FF);
            strf[6] = (byte) ((width>>16)&0x00FF);
            strf[7] = (byte) ((width>>24)&0x00FF);
            strf[8] = (byte) (height&0x00FF);
            strf[9] = (byte) ((height>>8)&0x00FF);
            strf[10] = (byte) ((height>>16)&0x00FF);
            strf[11] = (byte) ((height>>24)&0x00FF);
            // Bit planes
            strf[12] = (byte) 1;
            strf[13] = (byte) 0;
            // Bits per pixel
            strf[14] = (byte) 24;
            strf[15] = (byte) 0;
            // biSize is 40, held in the low byte, and the fields after biBitCount, including the
            // compression, stay zero from allocation.
            out.write(strf);

            // Write unused JUNK chunk
            int junk_size = 4120;
            // The padding is all zero bytes, and its 8+4120 are counted in strl's 4244.
            byte[] junk = new byte[junk_size];
            chunk[0] = (byte) 'J';
            chunk[1] = (byte) 'U';
            chunk[2] = (byte) 'N';
            chunk[3] = (byte) 'K';
            chunk[4] = (byte) (junk_size & 0x00FF);
            chunk[5] = (byte) ((junk_size>>8) & 0x00FF);
            chunk[6] = (byte) ((junk_size>>16) & 0x00FF);
            chunk[7] = (byte) ((junk_size>>24) & 0x00FF);
            out.write(chunk);
            out.write(junk);

            // extra 260 bytes for odml list
            hdr_hdr_size = 260;
            // 4 list type + 8+248 dmlh = 260. This list sits inside hdrl, whose 4588 counts it.
            list_hdr[4] = (byte) (hdr_hdr_size & 0x00FF);
            list_hdr[5] = (byte) ((hdr_hdr_size>>8) & 0x00FF);
            list_hdr[6] = (byte) ((hdr_hdr_size>>16) & 0x00FF);
            list_hdr[7] = (byte) ((hdr_hdr_size>>24) & 0x00FF);
            list_hdr[8] = (byte) 'o';
            list_hdr[9] = (byte) 'd';
            list_hdr[10] = (byte) 'm';
            list_hdr[11] = (byte) 'l';
            out.write(list_hdr);                       
            // dmlh
            chunk[0] = (byte) 'd';
            chunk[1] = (byte) 'm';
            chunk[2] = (byte) 'l';
            chunk[3] = (byte) 'h';
            int dml_size = 248;
            chunk[4] = (byte) (dml_size & 0x00FF);
            chunk[5] = (byte) ((dml_size>>8) & 0x00FF);
            chunk[6] = (byte) ((dml_size>>16) & 0x00FF);
            chunk[7] = (byte) ((dml_size>>24) & 0x00FF);
            out.write(chunk);
            // Total frames
            byte[] dml = new byte[248];
            // Only the first four of the 248 bytes are set, to the frame count; the rest stay
            // zero.
            dml[0] = (byte) (frames & 0x00FF);
            dml[1] = (byte) ((frames>>8)&0x00FF);
            dml[2] = (byte) ((frames>>16)&0x00FF);
            dml[3] = (byte) ((frames>>24)&0x00FF);                
            out.write(dml);

            // Unused junck fill
            int dud_size = 3576;
            // This JUNK falls outside hdrl and is counted in the fixed 8196. With these sizes the
            // movi list header starts at file offset 12 + 4596 + 3584 = 8192.
            byte[] dud = new byte[dud_size];
            chunk[0] = (byte) 'J';
            chunk[1] = (byte) 'U';
            chunk[2] = (byte) 'N';
            chunk[3] = (byte) 'K';
            chunk[4] = (byte) (dud_size & 0x00FF);
            chunk[5] = (byte) ((dud_size>>8) & 0x00FF);
            chunk[6] = (byte) ((dud_size>>16) & 0x00FF);
            chunk[7] = (byte) ((dud_size>>24) & 0x00FF);
            out.write(chunk);
            out.write(dud);

            // Each frame chunk is an 8-byte header plus frameSize, plus 4 for the list type, so 10
            // frames of 320 x 200 give 10 * 192008 + 4 = 1920084.
            int movi_size = (frames*(8+frameSize)+4);

            list_hdr[4] = (byte) (movi_size & 0x00FF);
            list_hdr[5] = (byte) ((movi_size>>8) & 0x00FF);
            list_hdr[6] = (byte) ((movi_size>>16) & 0x00FF);
            list_hdr[7] = (byte) ((movi_size>>24) & 0x00FF);
            list_hdr[8] = (byte) 'm';
            list_hdr[9] = (byte) 'o';
            list_hdr[10] = (byte) 'v';
            list_hdr[11] = (byte) 'i';
            // Write movi list
            out.write(list_hdr);
            // With no frames, max is -1, both loops are skipped, and the done call after them
            // closes the dialog.
            save_progress = new PleaseWait(parent, frames-1, "Saving AVI file");
            save_progress.start();
            int k = 0;
            for (k=0;k<frames;k++) {
                // All eight header bytes are rewritten for each frame, since the previous chunk
                // left other values in them.
                chunk[0] = (byte) '0';
                chunk[1] = (byte) '0';
                chunk[2] = (byte) 'd';
                chunk[3] = (byte) 'b';
                chunk[4] = (byte) (frameSize & 0x00FF);
                chunk[5] = (byte) ((frameSize>>8) & 0x00FF);
                chunk[6] = (byte) ((frameSize>>16) & 0x00FF);
                chunk[7] = (byte) ((frameSize>>24) & 0x00FF);
                out.write(chunk);
                // Create file frame for this rgb
                parent.frames.get(k).make_true();
                // make_true has just been called on this frame, before its true_bit is written.
                // true_bit has to be frameSize bytes long, as the chunk header, the RIFF and movi
                // sizes and the index all assume.
                AnimFrame tf = parent.frames.get(k);
                // Write file
                out.write(tf.true_bit);
                // A cancel leaves fewer frames than the headers claim, so the file is deleted
                // below.
                if (save_progress.isCanceled()) {
                    break;
                }
                // The last call passes frames-1, which hides the dialog. The index loop below then
                // sets progress again, repeating this; a cancel skips it, so done() below closes it.
                save_progress.setProgress(k);
            }

                // Each entry is two 8-byte writes, so 16 bytes per frame: 160 for 10 frames.
                int idx1_size = frames * 16;
                byte[] idx1_list = new byte[idx1_size];
                chunk[0] = (byte) 'i';
                chunk[1] = (byte) 'd';
                chunk[2] = (byte) 'x';
                chunk[3] = (byte) '1';
                chunk[4] = (byte) (idx1_size & 0x00FF);
                chunk[5] = (byte) ((idx1_size>>8) & 0x00FF);
                chunk[6] = (byte) ((idx1_size>>16) & 0x00FF);
                chunk[7] = (byte) ((idx1_size>>24) & 0x00FF);
                out.write(chunk);
                for (k=0;k<frames;k++) {
                    // Each chunk
                    chunk[0] = (byte) '0';
                    chunk[1] = (byte) '0';
                    chunk[2] = (byte) 'd';
                    chunk[3] = (byte) 'b';
                    chunk[4] = (byte) 16;
                    chunk[5] = (byte) 0;
                    chunk[6] = (byte) 0;
                    chunk[7] = (byte) 0;
                    out.write(chunk);

                    // The offset is counted from the movi list type, so frame 0's chunk is at 4
                    // and, with frameSize 192000, frame 1's is at 4 + 192008 = 192012.
                    int index_offset = 4 + k*(frameSize+8);
                    // Each index
                    chunk[0] = (byte) (index_offset & 0x00FF);
                    chunk[1] = (byte) ((index_offset>>8) & 0x00FF);
                    chunk[2] = (byte) ((index_offset>>16) & 0x00FF);
                    chunk[3] = (byte) ((index_offset>>24) & 0x00FF);

                    chunk[4] = (byte) (frameSize & 0x00FF);
                    chunk[5] = (byte) ((frameSize>>8) & 0x00FF);
                    chunk[6] = (byte) ((frameSize>>16) & 0x00FF);
                    chunk[7] = (byte) ((frameSize>>24) & 0x00FF);

                    out.write(chunk);
                    // After a cancel in the frame loop this check is already true, so only the
                    // first entry is written before the break.
                    if (save_progress.isCanceled()) {
                        break;
                    }
                    save_progress.setProgress(k);
                }
            save_progress.done();
            out.close();
            if (save_progress.isCanceled()) {
                f.delete();
            }
        } catch(IOException e) {
            // On an I/O error the message is printed and, if the wait dialog was started, it is
            // closed.
            System.out.println("Save AVI file error: "+e);
            if (save_progress != null) {
                save_progress.done();
            }
        }       
    }
}
