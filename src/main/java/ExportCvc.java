/*
 * Writes the parent animation's frames to a chunked file on a background thread while a progress
 * dialog tracks each frame. run fills two chunk headers, then for each frame copies the shared
 * packed buffer into frame, lets encbest pick the smallest of raw, RLE and two delta encodings
 * into comp, and writes a 6-byte frame header followed by comp. The frame, comp, prev, size and
 * type fields are shared scratch state between the encoders and the header writers, so each
 * encoder must run before set_cvc_fdr, and setprevious must follow the write so the next frame's
 * deltas compare against this one.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

//===================================
class ExportCvc extends Thread
{
	private Animator parent;
	private String outname;
	private final short width=160;
	private final short height=100;
	private short frames;
	private int fps=7;

	short size;
	short type;
	
	/**
	 * One byte holds four pixels: 160*100/4 = 4000 bytes per frame.
	 */
	byte[]frame=new byte[width*height/4];
	/**
	 * Four times the frame size, enough for RLE's worst case of two output bytes per input byte.
	 */
	byte[]comp=new byte[frame.length*4];
	/**
	 * The frame just written; both delta encoders compare against it, and it starts as all zeros.
	 */
	byte[]prev=new byte[frame.length];

	private byte[]header={99,118,105,109,48,48,48,48,99,118,100,49,48,48,48,48,48,48,48,48};

	byte[]cvc_header={99,121,118,100,48,48,48,48,49,49,48,48};
	byte[]cvc_video={118,105,100,111,48,48,48,48,49,49,49,49,48,48,99,121,118,49};
	byte[]cvc_frame=new byte[6];
	
	ExportCvc(Animator p,String o)
	{
		parent=p;
		outname=o;
		// The rate comes from the parent, so the default of 7 is only kept until the constructor
		// runs.
		fps=parent.fps;
	}
	
	public void run()
	{
		
		// The count is narrowed to short; set_cvc_vdr then writes it as four bytes.
		frames=(short)parent.frames.size();

		System.out.println("Exporting as Cvc");
		System.out.println("================");
		System.out.println("Frames:\t"+frames+" @ "+fps+" fps");
		System.out.println("Res:\t"+width+" x "+height);
		PleaseWait wait=new PleaseWait(parent,frames,"Saving CVC file");
		wait.start();

		set_cvc_hdr();
		set_cvc_vdr();
		
		//==============================================================
		//= Write the file
		
		try
			{
				File file = new File(outname);
				FileOutputStream fos = new FileOutputStream(file);
				
				// Write cvc header...
				
				fos.write(cvc_header);
				fos.write(cvc_video);
				clrframe();
				
				// Write out the frames...
				int filesize=30;
				for(int p=0;p<frames;p++)
					{
						int i=0;
						
						parent.frames.get(p).make_two();
						// two_bit is shared by all frames and holds what make_two has just made
						for(byte b:AnimFrame.two_bit) {frame[i]=b; i++;}
						
						encbest();
						set_cvc_fdr();
						fos.write(cvc_frame);
						// Each frame adds its 6-byte header plus the compressed length chosen by
						// encbest.
						filesize+=6+size;
						
						fos.write(comp,0,size);
						// Must come after the frame is encoded, so the delta encoders of the next
						// frame see this frame as prev.
						setprevious();
						
						wait.setProgress(p);
					}
					
				fos.close();
				
				System.out.println("Done "+frames+" frames");
				System.out.println("Filesize "+filesize);
				
				wait.done();
				
			}
		catch(IOException e) {System.out.println("ExportCvc Exception:"); System.out.println(e); wait.done();}
				
	}
	
	//==============================================================
	//= Cover the "Chunk" modes

	public void set_cvc_hdr()
	{
		//= Zero file size		
		cvc_header[4]=(byte)0;
		cvc_header[5]=(byte)0;
		cvc_header[6]=(byte)0;
		cvc_header[7]=(byte)0;
		
		cvc_header[8]=0;
		cvc_header[9]=0;
		
		cvc_header[11]=(byte)1;
		cvc_header[10]=(byte)0;
	}
	/**
	 * All multi-byte fields are stored high byte first: width in bytes 4-5, height in 6-7, frame
	 * count in 8-11, fps in 12-13.
	 */
	public void set_cvc_vdr()
	{
		int w=width;
		int h=height;
		
		cvc_video[5]=(byte)(w&0xff);
		cvc_video[4]=(byte)((w&0xff00)>>8);

		cvc_video[7]=(byte)(h&0xff);
		cvc_video[6]=(byte)((h&0xff00)>>8);

		cvc_video[11]=(byte)(frames&0xff);
		cvc_video[10]=(byte)((frames&0xff00)>>8);
		cvc_video[9]=(byte)((frames&0xff0000)>>16);
		cvc_video[8]=(byte)((frames&0xff000000)>>24);

		cvc_video[12]=(byte)((fps&0xff00)>>8);
		cvc_video[13]=(byte)(fps&0xff);

	}
	/**
	 * Bytes 0-1 stay zero, bytes 2-3 take size and bytes 4-5 take type, high byte first, so it
	 * must be called after the encoder that filled comp.
	 */
	public void set_cvc_fdr()
	{
		cvc_frame[0]=0;
		cvc_frame[1]=0;
	
		cvc_frame[3]=(byte)(size&0xff);
		cvc_frame[2]=(byte)((size&0xff00)>>8);
		
		cvc_frame[5]=(byte)(type&0xff);
		cvc_frame[4]=(byte)((type&0xff00)>>8);		
	}

	//==============================================================
	//= Single header mode
	public void setheader()
	{
		int w=width;
		int h=height;
		
		//= WIDTH
		header[5]=(byte)(w&0xff);
		header[4]=(byte)((w&0xff00)>>8);
		//= HEIGHT
		header[7]=(byte)(h&0xff);
		header[6]=(byte)((h&0xff00)>>8);
		
		//= TYPE
		header[13]=(byte)(type&0xff);
		header[12]=(byte)((type&0xff00)>>8);
				
		//= LOOP
		header[14]=(byte)0;
		header[15]=(byte)0;
	
		//= FRAME
		header[17]=(byte)0;
		header[16]=(byte)0;		
		
		//= SIZE
		header[19]=(byte)(size&0xff);
		header[18]=(byte)((size&0xff00)>>8);
	}
	
	/**
	 * Copies the whole frame, so prev always mirrors the data just written.
	 */
	public void setprevious()
	{
		 for(int j=0;j<prev.length;j++) {prev[j]=frame[j];}	
	}
	
	public void clrframe()
	{
		Arrays.fill(frame,(byte)0); 
	}

	//= No compression
	public int rawframe()
	{
		int size=width*height/4;
		int i=0;
		type=0;
		for(i=0;i<size;i++)
			{
				comp[i]=frame[i];
			}
		this.size=(short)(size);		
		return size;
	}
	
	//= Run Length Encoder
	
	public int enc()
	{
		int i=0;
		int size=width*height/4;
		byte b=frame[0];
		byte c=frame[0];
		int count=1;
		int dcount=0;
		
		type=1;
		
		for(i=1;i<size;i++)
			{
				c=frame[i];
				if((c==b) && (count<126))
					{
						count++;
					}
				else
					{
						// Store the count, then the byte
													
						comp[dcount]=(byte)(count);
						dcount++;
						comp[dcount]=b;
						dcount++;
			
					count=1;
					}
				b=c;
				
			}
		// Flush
		if(((count==1) && (c==b)) || (count>1))
			{
				comp[dcount]=(byte)count;
				dcount++;
				comp[dcount]=b;
				dcount++;
			}
			
		
		this.size=(short)dcount;
		return dcount;
	}
	
	//= Delta+ 
	public int delta_cv1()
	{
		int i=0;
		int size=width*height/4;
		int b=frame[0] & 255;
		if(frame[0]==prev[0]) {b=-1;}
		int c=b;
		int count=1;
		int dcount=0;
		
		type=2;
				
		for(i=1;i<size;i++)
			{
				c=frame[i] & 255;
				if(frame[i]==prev[i]) {c=-1;}
				
				if((c==b) && (count<126))
					{
						count++;
					}
				else
					{
						// Unchanged runs store a negative count, changed runs the count and the byte
							
						if(b<0) {comp[dcount]=(byte)(count*-1); dcount++;}
						else
							{
								comp[dcount]=(byte)(count);
								dcount++;
								// The run being closed ended at i-1, so that byte is the run's
								// value.
								comp[dcount]=frame[i-1];
								dcount++;								
							}
						count=1;
					}
				b=c;	
			}
			
		// Flush
		if(((count==1) && (c==b)) || (count>1))
			{
				if(b<0) {comp[dcount]=(byte)(count*-1); dcount++;}			
				else
					{
						comp[dcount]=(byte)(count);
						dcount++;
						comp[dcount]=frame[size-1];
						dcount++;
					}
			}
			
		this.size=(short)dcount;
		return dcount;
		
	}
	
	/**
	 * Type 3 alternates negative counts for unchanged runs with positive counts followed by that
	 * many literal bytes, so changed data need not repeat.
	 */
	public int delta2_cv1()
	{
		int i=0;
		int size=width*height/4;
		byte count=0;
		int dcount=0;
		byte dnot=0;
			
		type=3;

		for(i=0;i<size;i++)
			{
				if(frame[i]==prev[i])
					{
						// An unchanged byte ends any pending literal run, whose bytes sit at
						// i-dnot up to i-1.
						if(dnot>0) 
							{
								comp[dcount]=dnot;
								dcount++;
								for(int y=0;y<dnot;y++)
									{
										comp[dcount]=frame[i-dnot+y];
										dcount++;
									}						
								dnot=0;
							}
							
						count++;
						// count is a byte, so the unchanged run is emitted once it reaches 127, as
						// -127.
						if(count>126) {comp[dcount]=(byte)(count*-1); count=0; dcount++;}
					}
				else // Not the same
					{
						dnot++;
						// Commit any pending run of unchanged data
						if(count>0) {comp[dcount]=(byte)(count*-1);	count=0; dcount++;}				
						// At 126 the literal run ends at the current byte, hence the +1: bytes
						// i-125 up to i.
						if(dnot>=126)
							{
								comp[dcount]=dnot;
								dcount++;
								
								for(int y=0;y<dnot;y++)
									{
										comp[dcount]=frame[i-dnot+y+1];
										dcount++;										
									}
								dnot=0;
							}
					}
			}
		// Flush
		if(count>0) {comp[dcount]=(byte)(count*-1); dcount++;}
		// Here i equals size, so the literal bytes are the last dnot bytes of the frame.
		if(dnot>0)
			{
				comp[dcount]=dnot;
				dcount++;
								
				for(int y=0;y<dnot;y++)
					{
						comp[dcount]=frame[i-dnot+y];
						dcount++;										
					}
			}

		this.size=(short)dcount;
		return dcount;
	}
	
	//==============================================================
	// Function to select best method		
	public void encbest()
	{
		int best=0;
		
		// Starts at the raw size of 4000, so an encoder wins only when strictly smaller and ties
		// keep the earlier method; size[0] is never filled.
		short mxsize=width*height/4;
		// Raw + RLE + Delta1 + Delta2
		short[]size=new short[4];
		
		enc(); size[1]=this.size;
		System.out.print(" EN: ["+size[1]+"]"); if(size[1]<mxsize) {mxsize=size[1]; best=1;}
		delta_cv1(); size[2]=this.size;
		System.out.print(" D1: ["+size[2]+"]"); if(size[2]<mxsize) {mxsize=size[2]; best=2;}
		delta2_cv1(); size[3]=this.size;
		System.out.print(" D2: ["+size[3]+"]"); if(size[3]<mxsize) {mxsize=size[3]; best=3;}
		
		switch (best)
			{
			case 0:
				System.out.print(" - Raw Frame");
				rawframe(); 
			break;
			case 1:
				System.out.print(" - RLE");
				enc(); 
			break;
			case 2:
				System.out.print(" - Delta 1");
				delta_cv1(); 
			break;
			case 3:
				System.out.print(" - Delta 2");
				delta2_cv1(); 
			break;
			default:
				System.out.print(" - Unknown!?");
			break;
		}
		System.out.println("");
	}
}
