import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads / converts Avi files into  a frame array
 */
public class LoadAvi extends Thread{
	private int bmhd_w;               //screen width
	private int bmhd_h;               //screen height
	private int bmhd_d;         //number of bit planes (depth)
	private int bmhd_frames;      //the number of frames in this animation
	private int bmhd_fps;         //the frames per seconds of this clip 
	private final String bmhd_type = "Microsoft AVI";
	
	private String fn;
	private Animator frame;
	
	/**
	 * Assembles four bytes as a little-endian 32-bit value, first byte lowest. A top byte of 0x80
	 * or more gives a negative int, which the size checks below reject.
	 */
	private int swp(byte ba ,byte bb ,byte bc ,byte bd) { //convert to a proper int
		int out = (Byte.toUnsignedInt(ba))+
			      (Byte.toUnsignedInt(bb)<<8)+
			      (Byte.toUnsignedInt(bc)<<16)+
			      (Byte.toUnsignedInt(bd)<<24);
		return out;
	}
	
	/**
	 * Little-endian 16-bit value, always in the range 0 to 65535.
	 */
	private int byte_swap(byte ba, byte bb) { //2 byte variation
		int out =  (Byte.toUnsignedInt(ba))+
			      (Byte.toUnsignedInt(bb)<<8);
		return out;
	}
	
	public void init(String input_file , Animator parent_frame) { //init the variables
		fn=input_file;
		frame = parent_frame;
	}
	
	/**
	 * Walks the header chunks until the "movi" list starts, then reads one data chunk per frame.
	 * The stream is left positioned at the first frame chunk when the loop ends.
	 */
	public void run() { //open and process the AVI
		boolean reading=true;
		PleaseWait pw = null;
		try {
			System.out.println("Started Avi!");
			File curr = new File(fn);
			if(curr.exists()){

				FileInputStream fis = new FileInputStream(curr);
				byte size[] = new byte[4];
				String currtag; 
				String stream_type="";
				String stream_format="";
				
				//main file "RIFF" tag
				fis.skip(12);
				
				//Start On Head/List Tags
				while(reading) { //scan for head / list tags
					// Reads the next four-byte chunk tag. A short read at end of file leaves the
					// previous tag bytes in place.
					fis.read(size); //process the 4 chars
					currtag = new String(size);
				
					System.out.println(currtag);
					int chunk_size=0;
					// A LIST chunk's size sits in the 8 bytes read in the LIST case along with its
					// name, so it is not read here.
					if(!currtag.equals("LIST")){ //every other chunk starts with its size
						byte[] size_buf = new byte[4];
						fis.read(size_buf);
						chunk_size = swp(size_buf[0],size_buf[1],size_buf[2],size_buf[3]);
					}
					switch(currtag) {

						case "avih" : {
							System.out.println("+ Avi Header");
							//now read the whole of the avi header
							int header_size = 56;
							byte buffer[] = new byte[header_size];
							fis.read(buffer);
							bmhd_frames = swp(buffer[16],buffer[17],buffer[18],buffer[19]);
							System.out.println("  Frames: "+bmhd_frames);
							break;
						}
						case "strh" : {
							System.out.println("+ Stream Header");
							//now read the whole of the strh header
							int header_size = 56;
							byte buffer[] = new byte[header_size];
							fis.read(buffer);
							//process the data here !
							stream_type = ""+(char)buffer[0]+(char)buffer[1]+(char)buffer[2]+(char)buffer[3];
							if(stream_type.equals("vids")){
								stream_format =(""+(char)buffer[4] +(char)buffer[5] +(char)buffer[6] +(char)buffer[7]).toLowerCase();
								System.out.println("  Format: ["+stream_format+"]");
								int time_base = swp(buffer[20],buffer[21],buffer[22],buffer[23]);
								int time_rate = swp(buffer[24],buffer[25],buffer[26],buffer[27]);
								// Frames per second is rate divided by scale, so 30000/1001 gives
								// 29 after integer division. A scale of zero throws
								// ArithmeticException, which the IOException handler does not
								// catch.
								bmhd_fps = time_rate/time_base;
								System.out.println("  Rate: "+time_rate +" / "+time_base+" ["+bmhd_fps+"]");
							}
							else{
								System.out.println("  Ignoring: "+stream_type);
							}
							break;
						}
						case "strf" : {
							System.out.println("+ Stream Format");
							//now read the whole of the strf header
							if(chunk_size<0 || chunk_size>curr.length()){
								throw new IOException("Invalid stream format size: "+chunk_size);
							}
							byte buffer[] = new byte[chunk_size];
							fis.read(buffer);
							if(stream_type.equals("vids")){ //only process vids data
								if(buffer.length<16){
									throw new IOException("Stream format too short: "+chunk_size);
								}
								//process the data here !
								bmhd_w=swp(buffer[4],buffer[5],buffer[6],buffer[7]);
								bmhd_h=swp(buffer[8],buffer[9],buffer[10],buffer[11]);

								bmhd_d= byte_swap(buffer[14],buffer[15]);
								System.out.println("  Size: "+bmhd_w+" x "+bmhd_h+" x "+bmhd_d);
								
							}
							else{
								System.out.println("  Ignoring: "+stream_type);
							}
							break;
						}
						case "JUNK" : {
							System.out.println("+ Junk");
							//skip the whole of the JUNK chunk
							fis.skip(chunk_size);
							break;
						}
						case "LIST" : {
							byte[] list_head = new byte[8];
							fis.read(list_head);
							// The LIST size counts the four-byte list name. Only the name decides
							// what happens next: the loop descends into the list's contents rather
							// than skipping them.
							chunk_size = swp(list_head[0],list_head[1],list_head[2],list_head[3]);
							String list_name =""+(char)list_head[4] +(char)list_head[5] +(char)list_head[6] +(char)list_head[7];
							System.out.println("List : "+list_name);
							switch(list_name) {
								case "hdrl":{
									System.out.println("Header List");
									break;
								}
								case "strl" : {
									System.out.println("Stream List");
									break;
								}
								case "movi" : {
									System.out.println("Movie List!");
									reading=false;
									break;
								}
								default :
									System.out.println("Unknown List "+list_name);
							}
							break;
						}
						default :
							System.out.println("+ Unknown "+currtag+ " Size:"+chunk_size);
							fis.skip(chunk_size);
					}
					// A zero size means the walk cannot make progress, so header scanning stops.
					// Whatever was read so far decides the decoder.
					if(chunk_size==0) {
						System.out.println("Panic Exit!");
						reading=false;
					}
				}
				//Now pick the decoder for the movi chunk
				int compression=-1;
				
				if(stream_format.equals("dib ")){
					if(bmhd_d==24 ){
						compression = 0; 	//Uncompressed
					}
				}
				if(stream_format.equals("msvc")) {
					if(bmhd_d==16 ){
						compression = 1; 	//msvc
					}
				}
				if(compression!=-1){
					// Rejects sizes whose RGB buffer would overflow int, for example 50000 x 50000
					// x 3.
					if(bmhd_w<=0 || bmhd_h<=0 || (long)bmhd_w*bmhd_h*3>Integer.MAX_VALUE){
						throw new IOException("Invalid frame size: "+bmhd_w+" x "+bmhd_h);
					}
					byte[] buf = new byte[8];
					byte chunk_buffer[] = new byte[1];
					
					Msvc msvc_decoder = new Msvc();
					msvc_decoder.direct_init(bmhd_w , bmhd_h);
					
					BufferedImage im = new BufferedImage(bmhd_w, bmhd_h, BufferedImage.TYPE_INT_RGB);
					WritableRaster raster = im.getRaster();
					
					frame.width  = bmhd_w;
					frame.height = bmhd_h;
					frame.depth  = bmhd_d;
					frame.fps    = bmhd_fps;
			
					// Thumbnails are removed by index 0 once per old frame, so the count must be
					// taken before frames is cleared.
					int delframes = frame.frames.size();
					frame.frames.clear(); //delete old frames
					frame.thumb_label.clear();
					for(int a=0;a<delframes;a++){
						frame.thumbpanel.remove(0);
					}
					
					int img_msvc[] = new int[bmhd_w*bmhd_h];     //used for MSVC decode
					
					int img[] = new int[bmhd_w*bmhd_h*3];	//our local img
					int img_offset;
				
					//scan images, decode and load into arrays
					pw = new PleaseWait(frame , bmhd_frames-1 ,"Loading...");
					pw.start();
					
					for(int a=0;a< bmhd_frames;a++){
						fis.read(buf);
						// Each frame chunk starts with a four-byte id and then a four-byte size.
						// Zero-size chunks are skipped without adding a frame, though they still
						// count toward bmhd_frames.
						int size_frame = swp( buf[4] , buf[5] , buf[6] , buf[7]);

						if(size_frame>0) {
							
							if(size_frame>curr.length()){
								throw new IOException("Invalid frame chunk size: "+size_frame);
							}
							// The chunk buffer is reused and reallocated only when the size
							// changes, because fis.read fills the whole array.
							if(size_frame!=chunk_buffer.length){ //check buffer size
								chunk_buffer = new byte[size_frame];
							}
							
							fis.read(chunk_buffer);
							// A chunk of odd size is followed by a pad byte
							if((size_frame&1)==1) {
								fis.skip(1);
							}
							img_offset = 0;
							switch(compression) {
								case 0: { //uncompressed, bottom-up BGR rows
									if(chunk_buffer.length<bmhd_w*bmhd_h*3){
										throw new IOException("Frame data too short: "+chunk_buffer.length);
									}
									for(int ay=0;ay<bmhd_h;ay++){
										// DIB rows are stored bottom-up, so output row ay comes
										// from file row h-1-ay. Rows are assumed to have no 4-byte
										// padding, which holds only when w*3 is a multiple of 4.
										int scan_line = (bmhd_h-1-ay)*(bmhd_w*3);
										for(int ax=0;ax<bmhd_w;ax++){
											// Bytes are BGR and sign-extended here. Values of 128
											// or more become negative ints before reaching
											// setPixels.
											img[2+img_offset]=chunk_buffer[scan_line];
											img[1+img_offset]=chunk_buffer[scan_line+1];
											img[0+img_offset]=chunk_buffer[scan_line+2];
											scan_line+=3;
											img_offset+=3;
										}
									}
									break;
								}
								case 1: { // MSVC
									msvc_decoder.decode_msvc( chunk_buffer , img_msvc , bmhd_w , bmhd_h ); //MSVC only
									for(int b:img_msvc){
										// Unpacks each 0xRRGGBB int from the decoder into three
										// samples for the raster.
										img[img_offset]=(b & 0x00ff0000)>>16;
										img[img_offset+1]=(b & 0x0000ff00)>>8;
										img[img_offset+2]=(b & 0x000000ff);
										img_offset+=3;
									}
									break;
								}
							}
							// The same BufferedImage is rewritten every frame; add_frame is relied
							// on to take its own copy.
							raster.setPixels(0, 0, bmhd_w, bmhd_h, img); //copy to raster
							frame.add_frame(im); //directly copy the bmp's into frames
						}
						pw.setProgress(a);
						if (pw.isCanceled()) {
							System.out.println("AVI - Break!");
                            break;
                        }
					}
					//finish 
					pw.done();
					// A file that gave no frame leaves one blank frame
					if(frame.frames.size()==0) {
						frame.new_frame();
					}
					frame.update_screen();
					frame.copy_bmp(frame.frames.get(0).data, frame.display_img); //show
					frame.display_label.repaint();
					
					frame.thumbpanel.revalidate();
					frame.thumbpanel.repaint();
					frame.set_status();
					
					frame.frames.get(0).thumb_border(); //Color up the first one
					frame.thumb_label.get(0).repaint();
				}
				else{
					System.out.println("Unsupported compression or depth!");
				}
				fis.close();
				System.out.println("Finished Loading Avi!");
			}
			else{
				System.out.println("AVI : File does not exist?!");
			}
		}catch (IOException l){
			System.out.println("AVI : "+ "Problem loading the file!");
			System.out.println(l);
			if(pw!=null) {
				pw.done();
			}
		}
	}
}
