/*
 * Reads an FLI or FLC animation file into the Animator's frame list. The 128-byte file header
 * gives the type, speed, size, depth and frame count, which are set on the Animator before its old
 * frames and thumbnails are removed. Each frame then reads a 16-byte frame header and its chunks
 * in turn. Colour-map chunks update a 256-entry palette held in r, g and b, and pixel chunks write
 * palette indices into img. Both persist across frames, so a delta chunk builds on the previous
 * picture. After any frame that changed something, the indices are expanded through the palette
 * into one reused image that is passed to add_frame, while a PleaseWait shows progress and allows
 * cancelling.
 */
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads / converts FLI / FLC Files into a frame array
 */
public class LoadFli extends Thread{
	
	private String fn;
	private Animator frame;
	
	/**
	 * Joins four bytes little-endian with the first byte lowest, each taken unsigned, so
	 * 0x10,0x00,0x00,0x00 gives 16 and 0xFF adds 255 rather than -1. A top byte of 0x80 or more
	 * gives a negative int.
	 */
	private int swp(byte ba ,byte bb ,byte bc ,byte bd) { //convert to a proper int
		int out = (Byte.toUnsignedInt(ba))+
			      (Byte.toUnsignedInt(bb)<<8)+
			      (Byte.toUnsignedInt(bc)<<16)+
			      (Byte.toUnsignedInt(bd)<<24);
		return out;
	}
	
	/**
	 * Little-endian and unsigned, so the result lies in 0..65535; for example 0x12,0xAF gives
	 * 0xAF12.
	 */
	private int byte_swap(byte ba, byte bb) { //2 byte variation
		int out =  (Byte.toUnsignedInt(ba))+
			      (Byte.toUnsignedInt(bb)<<8);
		return out;
	}
	
	/**
	 * Any failed bounds check becomes an IOException, which run's catch reports, so corrupt data
	 * stops the load instead of indexing out of range.
	 */
	private void require(boolean ok) throws IOException { //reject malformed data
		if(!ok) throw new IOException("Corrupt FLI/FLC data");
	}
	
	/**
	 * Must be called before start(), since run reads both fields.
	 */
	public void init(String input_file , Animator parent_frame) {
		fn=input_file;
		frame = parent_frame;
	}
	
	public void run() { //open and process the FLI / FLC
		
		PleaseWait pw = null;
		try {
			File curr = new File(fn);
			if(curr.exists()){
				// Java zero-fills these, so indices used before any colour-map chunk render as
				// black, and later chunks replace only the entries they name.
				int r[] = new int[256];
				int g[] = new int[256];
				int b[] = new int[256];
				FileInputStream fis = new FileInputStream(curr);

                // Chunk sizes count their own 6 header bytes (4-byte size, 2-byte type), which is
                // why each handler subtracts chunk_header_size to get the payload length.
                int frame_header_size=16;
                int chunk_header_size=6;
				
				// Offsets used are 4 type, 6 frame count, 8 width, 10 height, 12 depth and 16
				// speed, and frame data is read straight after these 128 bytes.
				byte fileheadbytes[] = new byte[128]; //Header Chunk 
				fis.read(fileheadbytes);
				
				int type = byte_swap(fileheadbytes[4],fileheadbytes[5]);
				int fps=1;

                switch(type){
					case 0xAF11:{ // FLI type
						System.out.println("Old FLI file");
                        int spd=byte_swap(fileheadbytes[16],fileheadbytes[17]);
                        System.out.println("FPS"+spd);
                        // The speed field is in 1/70 s ticks for FLI and milliseconds for FLC, for
                        // example 5 ticks gives 14 fps and 70 ms gives 14 fps. A zero speed is
                        // taken as 1, and the rate is kept to the 1 to 50 that Set Rate offers.
                        fps = 70/Math.max(1,byte_swap(fileheadbytes[16],fileheadbytes[17]));
						break;
					}
					case 0xAF12:{ // FLC type
						System.out.println("New FLC file");
						fps = 1000/Math.max(1,byte_swap(fileheadbytes[16],fileheadbytes[17]));
						break;
					}
					default:{
						System.out.println("Unknown FLI/FLC Type"+type);
						fps = 1000/Math.max(1,byte_swap(fileheadbytes[16],fileheadbytes[17]));
						break;
					}
				}
				// For example, an FLC speed of 10 ms gives 100, cut to 50, and 2000 ms gives 0,
				// raised to 1.
				fps = Math.max(1,Math.min(50,fps));

                int img_width=byte_swap(fileheadbytes[8],fileheadbytes[9]);
                int img_height=byte_swap(fileheadbytes[10],fileheadbytes[11]);
                int img_depth=byte_swap(fileheadbytes[12],fileheadbytes[13]);
                System.out.println("Res: "+img_width+" x "+img_height+" x "+img_depth);

                // The RGB array must fit in an int index: 320 x 200 needs 192000 entries, while
                // 65535 x 65535 x 3 is rejected.
                require(img_width>0 && img_height>0 && (long)img_width*img_height*3<=Integer.MAX_VALUE);
                // Indexed [x][y] and holding palette indices, not colours, so pixels that a delta
                // chunk leaves untouched keep the previous frame's value.
                int img[][] = new int[img_width][img_height]; //temporary img buffer
                // Interleaved R,G,B per pixel, row by row, the three-sample layout
                // raster.setPixels takes for TYPE_INT_RGB.
                int imgout[] = new int[img_width*img_height*3];

				int frame_count=byte_swap(fileheadbytes[6],fileheadbytes[7]);
 				System.out.println("Frames: "+frame_count +" @ "+fps+" fps");

				frame.width  = img_width;
				frame.height = img_height;
				frame.depth  = img_depth;
				frame.fps = fps;
				
				byte fileframebytes[] = new byte[frame_header_size]; //header for the frame
				byte chunkheadbytes[] = new byte[chunk_header_size];
				
				pw = new PleaseWait(frame , frame_count ,"Loading...");
				pw.start();

				// Every add_frame call receives this same image object, refilled by setPixels for
				// each output frame.
				BufferedImage im = new BufferedImage(img_width, img_height, BufferedImage.TYPE_INT_RGB);
				WritableRaster raster = im.getRaster();

				// The size is taken before clearing so exactly that many thumbnails are removed
				// from the front of the panel.
				int delframes = frame.frames.size();
				frame.frames.clear(); //delete old frames
				frame.thumb_label.clear();
				for(int a=0;a<delframes;a++){
					frame.thumbpanel.remove(0);
				}

                for(int a=0;a<frame_count;a++){ //main frame loop

					// The chunk loop is driven by the count at bytes 6-7, so the stream stays
					// aligned only while each handler consumes its chunk's full size.
					fis.read(fileframebytes); //get frame header
					int frame_trigger = byte_swap(fileframebytes[4],fileframebytes[5]);
					int frame_chunks = byte_swap(fileframebytes[6],fileframebytes[7]);

					boolean dirty=false; //a potential change in this frame
					for(int chunk=0;chunk<frame_chunks;chunk++) { //scan each frame
						fis.read(chunkheadbytes); //this chunk header data

						int chunksize = swp(chunkheadbytes[0],chunkheadbytes[1],chunkheadbytes[2],chunkheadbytes[3]); //chunksize
						int chunktype = byte_swap(chunkheadbytes[4],chunkheadbytes[5]); //chunktype

						switch(chunktype) { //1st 6 bytes of frame
							case  4: { // C_4 COLORMAP - 8 bit colour components
								byte[] payload = new byte[4];
								fis.read(payload);
								// Each packet skips payload[2] colours and then sets payload[3] of
								// them, where 0 means 256 and negative bytes wrap to 128..255. The
								// chunk's bytes after the last packet, such as padding, are skipped.
								int packets = byte_swap(payload[0],payload[1]);
								// Payload bytes still unread after the 4 just read; a single
								// 256-colour packet in a 778-byte chunk gives 778-6-4 = 768 =
								// 256*3, leaving 0.
								int left = chunksize-chunk_header_size-4;
								int first = 0;
								for(int packet=0;packet<packets;packet++){
									// The first packet's skip and count bytes arrived with the
									// packet count, so only later packets read theirs into
									// payload[2..3].
									if(packet>0){
										require(left>=2);
										fis.read(payload,2,2);
										left-=2;
									}
									first+=Byte.toUnsignedInt(payload[2]);
									int number_colors = payload[3]; //zero means all 256
									if(number_colors==0)number_colors=256;
									// For example, the stored byte 0x80 reads as -128 and becomes
									// 128.
									if(number_colors<0)number_colors+=256;
									// The packet must stay inside the palette and inside the
									// chunk's remaining bytes.
									require(first+number_colors<=256 && number_colors*3<=left);
									byte[] colors = new byte[number_colors*3]; //rgb per color
									fis.read(colors);
									left-=colors.length;

									int pos=0;

									for(int c = first;c<first+number_colors;c++){
										r[c] = Byte.toUnsignedInt(colors[pos]);
										g[c] = Byte.toUnsignedInt(colors[pos + 1]);
										b[c] = Byte.toUnsignedInt(colors[pos + 2]);
										pos+=3;
									}
									first+=number_colors;
								}
								if(left>0)fis.skip(left);
								dirty=true;
								break;
							}
							case 11: { // C_11 LUT Colour map - 6 bit colour components
								byte[] payload = new byte[4];
								fis.read(payload);
								// Packets as in COLORMAP
								int packets = byte_swap(payload[0],payload[1]);
								int left = chunksize-chunk_header_size-4;
								int first = 0;
								for(int packet=0;packet<packets;packet++){
									if(packet>0){
										require(left>=2);
										fis.read(payload,2,2);
										left-=2;
									}
									first+=Byte.toUnsignedInt(payload[2]);
									int number_colors = payload[3]; //zero means all 256
									if(number_colors==0)number_colors=256;
									if(number_colors<0)number_colors+=256;
									require(first+number_colors<=256 && number_colors*3<=left);
									byte[] colors = new byte[number_colors*3]; //rgb per color
									fis.read(colors);
									left-=colors.length;

									int pos=0;

									for(int c = first;c<first+number_colors;c++){
										int red = Byte.toUnsignedInt(colors[pos]);
										int green = Byte.toUnsignedInt(colors[pos + 1]);
										int blue = Byte.toUnsignedInt(colors[pos + 2]);
										pos+=3;
										// Shifting by 2 scales 0..63 up to 0..252, so 63 becomes
										// 252.
										r[c] = red << 2;
										g[c] = green << 2;
										b[c] = blue << 2;
									}
									first+=number_colors;
								}
								if(left>0)fis.skip(left);
								dirty=true;
								break;
							}
							case 12:
							{ // C_12 DLC - delta compression
								// At least the 4 bytes of start line and line count must be
								// present, and the size is capped by the file length before
								// allocating.
								require(chunksize>=chunk_header_size+4 && chunksize<=curr.length());
								byte[] payload = new byte[chunksize-chunk_header_size];
								fis.read(payload);

                                int start_line= byte_swap(payload[0],payload[1]);
                                int lines= byte_swap(payload[2],payload[3]);
                                int pos=4;

								require(start_line+lines<=img_height);
								// Each line starts at column 0 and its packets advance count;
								// columns no packet reaches keep their old indices.
								for(int l=start_line;l<start_line+lines;l++) {
									int count=0;
									require(pos<payload.length);
                                    int packets=payload[pos++];
                                    if(packets<0)packets+=256;
									for(int p=0;p<packets;p++) {
										require(pos+2<=payload.length);
										// A packet is an unsigned skip, then a signed count:
										// positive copies that many literal bytes, negative
										// repeats the next byte -count times, and zero writes
										// nothing. For example, skip 3 and count -4 with byte 7
										// sets columns 3..6 to 7.
										int skipcount=payload[pos++];
										if(skipcount<0)skipcount+=256;
										count+=skipcount;
                                        int style=payload[pos++];
                                        if(style>0) { //Raw Shot Of Pixels
                                            require(pos+style<=payload.length && count+style<=img_width);
                                            for(int c=0;c<style;c++) {
                                                int color= Byte.toUnsignedInt(payload[pos++]);
                                                img[count][l] = color;
                                                count++;
                                            }
                                        }
                                        else{
                                            if(style<0) { // Run-Length Compression (repeat color)
                                                int rlesize= -style;
                                                require(pos<payload.length && count+rlesize<=img_width);
                                                int color= Byte.toUnsignedInt(payload[pos++]);
                                                for(int c=0;c<rlesize;c++) {
                                                    img[count][l] = color;
                                                    count++;
                                                }
                                            }
                                        }
									}
								}
								dirty =true;
								break;
							}
							case 15:
							{ // C_15 BRUN - full frame (byte run length)
								require(chunksize>=chunk_header_size && chunksize<=curr.length());
								byte[] payload = new byte[chunksize-chunk_header_size];
								fis.read(payload);

								int pos=0;
								for(int j=0; j<img_height; j++) {
									int atx=0;
									require(pos<payload.length);
                                    int packets=payload[pos++];
									// A row ends once atx reaches img_width. A positive count
									// repeats one byte, so 3 then 9 writes three pixels of 9, and
									// a negative count copies -count literal bytes.
									do {
										require(pos<payload.length);
										int style=payload[pos++];
										if(style>0) { // Run-Length Compression (repeat color)
											require(pos<payload.length && atx+style<=img_width);
											int color= Byte.toUnsignedInt(payload[pos++]);
											for(int c=0;c<style;c++) {
												img[atx][j] = color;
												atx++;
											}
										}
										else { //Raw Shot Of Pixels
											int rlesize= -style;
											require(pos+rlesize<=payload.length && atx+rlesize<=img_width);
											for(int c=0;c<rlesize;c++) {
												int color= Byte.toUnsignedInt(payload[pos++]);
												img[atx][j] = color;
												atx++;
											}
										}
									}while(atx<img_width);
								}
								dirty =true;
								break;
							}
							case 16: { // C_16 - uncompressed frame (pixel by pixel)
								require(chunksize>=chunk_header_size && chunksize<=curr.length()
										&& chunksize-chunk_header_size>=img_width*img_height);
								byte[] payload = new byte[chunksize-chunk_header_size];
								fis.read(payload);

								// One index byte per pixel, top row first, left to right; any
								// bytes beyond width*height are read but not used.
								int pos=0;
								for(int y=0; y<img_height; y++) {
									for(int x=0; x<img_width; x++) {
										int color= Byte.toUnsignedInt(payload[pos] );
										img[x][y]=color;
										pos++; 
									}
								}
								dirty=true;
								break;
							}
							default:{ //skip anything else
									System.out.println( chunktype +". Unknown Chunk ["+chunksize+"]" );
                                    // The header is already consumed, so only the payload is
                                    // skipped.
                                    fis.skip(chunksize - chunk_header_size);
									break;
							}
						}
					}
					// Frames whose chunks changed no pixels or colours produce no output frame, so
					// the frame list can be shorter than frame_count.
					if(dirty==true){
                        // The whole picture is rebuilt through the current palette, so a
                        // palette-only change recolours every pixel. For example, index 5 with
                        // r[5]=255, g[5]=0, b[5]=0 yields 255,0,0.
                        int img_pos=0;
						for(int y=0;y<img_height;y++) {
                            for(int x=0;x<img_width;x++) {
                                int ent = img[x][y];
                                imgout[img_pos]=r[ent];
                                imgout[img_pos+1]=g[ent];
                                imgout[img_pos+2]=b[ent];
                                img_pos+=3;
                            }
                        }
                        raster.setPixels(0, 0, img_width, img_height, imgout); //copy to raster
						frame.add_frame(im);
					}
					// Progress advances for every source frame, including ones that added nothing,
					// and cancelling keeps the frames already added.
					pw.setProgress(a);
					if (pw.isCanceled()) {
						System.out.println("FLC - Break!");
						break;
                    }
				}
				System.out.println("FLC Loaded!");
				fis.close();
				pw.done();
				// A file that gave no frame, or was cancelled before one, leaves one blank frame
				if(frame.frames.size()==0) {
					frame.new_frame();
				}
				// The first frame is copied to the display and its thumbnail gets the border.
				frame.update_screen();
				frame.copy_bmp(frame.frames.get(0).data, frame.display_img); //show
				frame.display_label.repaint();

				frame.thumbpanel.revalidate();
				frame.thumbpanel.repaint();
				frame.set_status();
				
				frame.frames.get(0).thumb_border();
				frame.thumb_label.get(0).repaint();

			}
		}catch (IOException l){
			// A read error or a failed require skips the display refresh, but frames added before
			// the error stay in the list.
			System.out.println("FLC : "+ "Problem loading the file!");
			System.out.println(l);
			if(pw!=null) {
				pw.done();
			}
		}
	}
}
