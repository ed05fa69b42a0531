/*
 * Reads a line-based project text, as in the sample above, into Animator settings and frames.
 * Section headers set a number that decides how later key=value lines are read, and "}" returns to
 * ignoring lines. Page lines set width, height, fps and the shared AnimFrame.colour, and element
 * lines map names to image paths. Frame lines add frames that import those images, so elements
 * must come before the bg that names them, and count before bg.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a project file into  a frame array ! 
 * 
 */
public class LoadProject {
	
	private Animator parent;
	
	/**
	 * All loading happens before the constructor returns.
	 */
	public LoadProject(Animator input_frame,String fn) {
		parent = input_frame;
		this.load(fn);
	}
/*
#page{
width=320
height=200
colour=ff0000
fps=10
}
#elements{
bbb=data/bg1.png
}
#frame{
count=2
bg=bbb
}
*/
	private void load(String fn) {
		File f;
		boolean file_exists = false;
		Map<String, String> elements = new HashMap<String, String>();
		
		f = new File(fn);
		// isFile treats a directory as not found.
		if(f.isFile()){
			file_exists=true;
		}
		if(file_exists){
			PleaseWait pw = null;
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				System.out.println("Load Project File");
				String st;
				int section=0;
				// frame_count resets to 1 at each frame section, while frame_idx keeps rising
				// across sections.
				int frame_count=1;
				int frame_idx=-1;
				
				pw = new PleaseWait(parent , 1 ,"Loading Project...");
				pw.start();
				
				// Keys
				// 0 = ignore
				// 1 = page{
				// 2 = elements{
				// 3 = frame{
				
				while ((st = br.readLine()) != null) {
					// Headers must match exactly, so extra spaces stop them being recognised; only
					// #page{ clears old frames, so a file without it appends.
					if(st.equals("#page{")) {
						section=1;
						int delframes = parent.frames.size();
						parent.frames.clear(); //delete old frames
						parent.thumb_label.clear();
						for(int a=0;a<delframes;a++){
							parent.thumbpanel.remove(0);
						}
					}
					else if(st.equals("#elements{")) {
						section=2;
					}
					else if(st.equals("#frame{")) {
						frame_count=1;
						section=3;
					}
					else if(st.equals("}")) { 
						section=0;
					}
					else if(st.split("=").length<2) {
						// A blank line, or one with no value, sets nothing
						System.out.println("Skipped:\t"+st);
					}
					else {
						switch (section) {
							case	0: {
								break;
							}
							case 	1: {// Page
									// A value containing "=" is cut at the second one.
									String[] t_setting = st.split("=");
									if(t_setting[0].equals("width")) {
										try{
											parent.width=Integer.parseInt(t_setting[1]);
										}
										catch(
												NumberFormatException e){
											// A non-numeric value falls back to 320; height falls
											// back to 200 and fps to 7.
											parent.width=320;
										}
										System.out.println("Width:\t"+parent.width);
									}
									if(t_setting[0].equals("height")) {
										try{
											parent.height=Integer.parseInt(t_setting[1]);
										}
										catch(
												NumberFormatException e){
											parent.height=200;
										}											
										System.out.println("Height:\t"+parent.height);
									}
									if(t_setting[0].equals("fps")) {
										try{
											 parent.fps=Integer.parseInt(t_setting[1]);
										}
										catch(
												NumberFormatException e){
											parent.fps=7;
										}										
										System.out.println("FPS:\t"+parent.fps);
									}
									if(t_setting[0].equals("colour")) {
										 try{
											 // Read as hex, so "ff0000" gives 16711680, while
											 // "ffff0000" exceeds the int range and falls back to
											 // 0xff666666.
											 AnimFrame.colour=Integer.parseInt(t_setting[1],16);
										}
										 
										 catch(
												NumberFormatException e){
											 System.out.println(e);
											 
											 AnimFrame.colour = 0xff666666;
										}
										
										System.out.println("Colour:\t"+t_setting[1]);
										System.out.println("Colour:\t"+AnimFrame.colour);
									}									
								break;
							}
							case 	2: {// Elements									
									String[] et_setting = st.split("=");
									// A repeated element name replaces the earlier path.
									elements.put(et_setting[0],et_setting[1]);
									System.out.println("Element :\t"+et_setting[0]+" = "+et_setting[1]);
								break;
							}
							case 	3: {// Frame use Elements to load!
									String[] ft_setting = st.split("=");
									if(ft_setting[0].equals("count")) {
										try{
											frame_count=Integer.parseInt(ft_setting[1]);
										}
										catch(
												NumberFormatException e){
											frame_count=1;
										}
										
										System.out.println("Count:\t"+frame_count);
									}
									if(ft_setting[0].equals("bg")) {
										// With count=2 and bg=bbb, two frames are added, each made
										// current before its path goes to import_direct; an
										// unknown name adds none.
										for(int ff=0;ff<frame_count;ff++) {
											String fn1 = elements.get(ft_setting[1]);
											if(fn1!=null){
												frame_idx++;
												parent.current_frame = frame_idx;
												parent.frames.add(new AnimFrame(parent.width,parent.height));
												parent.add_thumb(parent.current_frame);
												System.out.println("Loading Image:\t"+fn1);
												parent.import_direct(fn1);
											}
										}
									}
								break;
							}
						}
					}
				}
				// A project that named no frame leaves one blank frame
				if(parent.frames.size()==0) {
					parent.new_frame();
				}
				br.close();
				pw.done();
			}
			catch (IOException e) {
				System.out.println("File exists but exception opening it?!");
				System.out.println(e);
				// Frames added before the error stay in the list.
				if(pw!=null) {
					pw.done();
				}
			}
		}
		else {
			System.out.println("File not found...");
		}
	}
}
