/**
 * Decodes MS Video 1 (16-bit) frames into 0xRRGGBB pixels, rows top to bottom
 */
public class Msvc {
	private int blocks_wide;   //4 x 4 blocks per row
	private int blocks_total;  //4 x 4 blocks per frame

	/**
	 * Partial blocks at the right and bottom edges are dropped: a 66 x 50 frame gives 16 blocks
	 * per row and 192 in all.
	 */
	public void direct_init(int width , int height) {
		blocks_wide = width/4;
		blocks_total = blocks_wide*(height/4);
	}

	/**
	 * Little-endian RGB555 word at pos, widened to 0xRRGGBB, e.g. 0x7fff gives 0xffffff.
	 */
	private int colour(byte[] buf , int pos) {
		int c = Byte.toUnsignedInt(buf[pos])+(Byte.toUnsignedInt(buf[pos+1])<<8);
		int r = (c>>10) & 0x1f;
		int g = (c>>5) & 0x1f;
		int b = c & 0x1f;
		// Copying the top three bits into the low three stretches 0..31 to 0..255, e.g. 0x18 gives
		// 0xc6.
		return (((r<<3)|(r>>2))<<16)+(((g<<3)|(g>>2))<<8)+((b<<3)|(b>>2));
	}

	/**
	 * Blocks run left to right from the bottom row of blocks up, and each block's flags from its
	 * bottom row up. Skipped blocks keep what img already holds from the previous frame.
	 */
	public void decode_msvc(byte[] buf , int[] img , int width , int height) {
		int pos = 0;
		int block = 0;
		int col[] = new int[8];
		while(block<blocks_total && pos+2<=buf.length) {
			int a = Byte.toUnsignedInt(buf[pos]);
			int b = Byte.toUnsignedInt(buf[pos+1]);
			int flags = (b<<8)+a;
			int pairs = 1;
			// The count spans 10 bits, e.g. 0x85 0x02 skips 258 blocks.
			if((b & 0xFC)==0x84) { //skip, this block counted
				block += ((b-0x84)<<8)+a;
				pos += 2;
				continue;
			}
			if(b<0x80) { //2 colours, or 8 when the first has bit 15 set
				// Byte pos+3 is the high byte of the first colour.
				if(pos+6<=buf.length && (buf[pos+3] & 0x80)!=0) {
					pairs = 4;
				}
				if(pos+2+pairs*4>buf.length) {
					break;
				}
				for(int c=0;c<pairs*2;c++) {
					col[c] = colour(buf , pos+2+c*2);
				}
				pos += 2+pairs*4;
			}
			else { //one colour, all flags set
				col[0] = colour(buf , pos);
				flags = 0xffff;
				pos += 2;
			}
			int bx = (block%blocks_wide)*4;
			int by = height-1-(block/blocks_wide)*4; //bottom row of the block
			for(int i=0;i<16;i++) {
				int row = i/4;
				int x = i%4;
				// Quadrants: 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right
				int pair = (pairs==4) ? ((row/2)*2+x/2)*2 : 0;
				// Pair q uses col[2q] for a set flag and col[2q+1] otherwise.
				img[(by-row)*width+bx+x] = ((flags>>i)&1)==1 ? col[pair] : col[pair+1];
			}
			block++;
		}
	}
}
