/*
 * Loads a QOI image file into an array of opaque RGB pixels, one int per pixel in row order. load
 * reads the whole file, checks the magic and dimensions, then decodes the tagged operations one by
 * one against a running current pixel and a 64-entry colour cache. Alpha is decoded and cached but
 * dropped from the output, and the cache arrays are instance fields kept between calls.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImportQoi
{
	// Internal BMHD data
	public int bmhd_w;
	public int bmhd_h;
	public int bmhd_d;
    public final  String bmhd_type="Quite Okay Image (QOI)";
    
    public String bmhd_comp_txt="Compressed";

	public int[]rgb;
    
    /**
     * Puts b0 in the lowest byte; load passes the bytes in reverse, so header fields are read high
     * byte first.
     */
    private int readLittleEndianInt(byte b0, byte b1, byte b2, byte b3) 
		{
			return (Byte.toUnsignedInt(b0)) + 
				   (Byte.toUnsignedInt(b1) << 8) + 
				   (Byte.toUnsignedInt(b2) << 16) + 
				   (Byte.toUnsignedInt(b3) << 24);
	}
    
	
	// Cache
	private int[]cache_r=new int[64];
	private int[]cache_g=new int[64];
	private int[]cache_b=new int[64];
	private int[]cache_a=new int[64];
	
	/**
	 * The slot is the hash (r*3+g*5+b*7+a*11) mod 64; for r=g=b=0 and a=255 that is 2805 mod 64 =
	 * 53.
	 */
	private void cache_add(int r,int g,int b,int a)
		{
			int p=(r*3+g*5+b*7+a*11)%64;
			cache_r[p]=r;
			cache_g[p]=g;
			cache_b[p]=b;
			cache_a[p]=a;
		}
	
	public boolean load(String filename)
	{
		boolean retval=false;
		
		try
			{
				File file = new File(filename);                        
				if(!file.exists()) {return retval;}
				
				InputStream in = new FileInputStream(filename);
                byte[] data = in.readAllBytes();
                in.close();
                
                // Read header bytes
				int w=readLittleEndianInt(data[7],data[6],data[5],data[4]);
				int h=readLittleEndianInt(data[11],data[10],data[9],data[8]);
				// The stored channel count; times 8 it gives bits per pixel.
				byte depth=data[12];
				
                System.out.println("--> File Size "+data.length);
                System.out.println("--> Dimensions  : "+w+" x "+h);
                System.out.println("--> Depth : "+depth*8);

				// Check for "qoif" at start of file
				String magic=""+(char)(data[0])+(char)(data[1])+(char)(data[2])+(char)(data[3]);
				
				if(!magic.equals("qoif"))
					{
						System.out.println("This does not look like a valid QOI file...");
						System.out.println("Magic: ["+magic+"]");
						bmhd_comp_txt="Invalid QOI header";
						return false;
					}
					
				// A single byte can encode a run of at most 62 pixels, so a file whose data part
				// is too short for w*h pixels is rejected.
				if((w<1) || (h<1) || ((long)w*h>(long)(data.length-14)*62))
					{
						System.out.println("These dimensions do not seem right...");
						bmhd_comp_txt="Invalid QOI dimensions";
						return false;
					}
	
                // Success!
                bmhd_w=w;
				bmhd_h=h;
				bmhd_d=depth*8;
				
				rgb=new int[bmhd_w*bmhd_h];				
				
				// Decode the file...
				
				
				//.---------------------------
				//| --- // 8 bit RGB colour
				//.---------------------------
				//| --- // 8 bit RGBA colour
				//.---------------------------
				//| 00 --- // 6bit index into array of previous 64
				//.---------------------------
				//| 01 --- // Difference from the previous pixel
				//.---------------------------
				//| 10 --- // Difference from prev pixel
				//.---------------------------
				//| 11 --- // Run-length encoding of repeating pixels

				int[]rx=new int[w*h];
				int[]gx=new int[w*h];
				int[]bx=new int[w*h];
				int[]ax=new int[w*h];
				
				int r=0;
				int g=0;
				int b=0;
				// Decoding starts from opaque black, as the format requires.
				int a=255;
				
				int p=0;
				int pixcount=0;
				
				// .---------------------------
				// | Pixel data starts after the 14 byte header
				int pos=14;
				
				
				do
					{
						boolean update=false;
						int run=0;
						int tag=0;
						
						// Read the tag byte
						tag=Byte.toUnsignedInt(data[pos++]);

						// These two whole-byte tags are tested first because their top two bits
						// would otherwise read as a run.
						switch(tag)
							{
								case 0b11111110:
									r=Byte.toUnsignedInt(data[pos++]);
									g=Byte.toUnsignedInt(data[pos++]);
									b=Byte.toUnsignedInt(data[pos++]);
									update=true;
								break;
								case 0b11111111:
									r=Byte.toUnsignedInt(data[pos++]);
									g=Byte.toUnsignedInt(data[pos++]);
									b=Byte.toUnsignedInt(data[pos++]);
									a=Byte.toUnsignedInt(data[pos++]);
									update=true;
								break;
								default:
								break;
							}
							
						if(!update)
							{
								int b1=tag;
								int code=(tag & 0b11000000)>>6;
								
								// Switch between each algo
								switch(code)
									{
										case 0:
											// 6bit positive index into the array of previously seen pixels
											int q=b1 & 0b00111111;
											if((q>=0) && (q<=63))
												{
													r=cache_r[q];
													g=cache_g[q];
													b=cache_b[q];
													a=cache_a[q];
												}
										break;
										// Each 2-bit field is stored with a bias of 2, so 0..3
										// means -2..+1.
										case 1:
											int r1 = (b1 & 0b00110000)>>4;
											int g1 = (b1 & 0b00001100)>>2;
											int b1t = (b1 & 0b00000011);
											r1=r1-2;
											g1=g1-2;
											b1t=b1t-2;
											
											// Each channel wraps modulo 256
											r=(r+r1)&0xff;
											g=(g+g1)&0xff;
											b=(b+b1t)&0xff;
										break;
										case 2:
											// 6 bit plus green 1 byte
											int b2 = Byte.toUnsignedInt(data[pos++]);
											// Green's difference is the low 6 bits minus 32, and
											// red and blue add their nibble minus 8 to it; for
											// example tag 0x85 and byte 0x97 give green -27, red
											// -26 and blue -26.
											int r2 = ((b2 & 0b11110000)>>4) + ((b1 & 0b00111111)-32)-8;
											int g2 = (b1 & 0b00111111)-32;
											int b3 = (b2 & 0b00001111) + ((b1 & 0b00111111)-32)-8;
											
											r=(r+r2)&0xff;
											g=(g+g2)&0xff;
											b=(b+b3)&0xff;
										break;
										case 3:
											run = (b1 & 0b00111111);
											if(run<0) {run+=256;}
										break;
										default:
										
										System.out.println("Unknown tag! "+code);
										
										
										break;
									}	
							}

						if(run>0) // Repeat the previous pixel
							{
								// The stored value is one less than the run length, so run+1
								// copies are written, stopping at the image end.
								for(int i=0;(i<run+1) && (pixcount<w*h);i++)
									{
										rx[pixcount]=r;
										gx[pixcount]=g;
										bx[pixcount]=b;
										ax[pixcount]=a;
										pixcount++;
									}
							}
						else
							{
								// Run 0 also lands here and writes the current pixel once.
								cache_add(r,g,b,a);
											
								rx[pixcount]=r;
								gx[pixcount]=g;
								bx[pixcount]=b;
								ax[pixcount]=a;
								pixcount++;
							}

					} while ((pixcount<w*h) && (pos<data.length));

				
				p=0;
				for(int y=0;y<h;y++)
					for(int x=0;x<w;x++)
						{
							// The top byte is forced to 0xff, so every output pixel is opaque.
							rgb[p]=0xff000000+(rx[p]<<16)+(gx[p]<<8)+(bx[p]);
							p++;
						}	
				
				data=null;
				rx=null;
				gx=null;
				bx=null;
				ax=null;
				
				retval=true;
				
			} catch (Exception e) {System.out.println("Exception "+e); return retval;}
			
		return retval;
	}
	
}
