/*
 * A Swing editor for frame-by-frame animation: a list of AnimFrame objects holds the pixel data,
 * and a single display_img shown in display_label mirrors the current frame, or an onion composite
 * of it over the previous frame. Menu items, toolbar buttons, the colour buttons and the pen combo
 * all report to actionPerformed, which dispatches on the action command string. Mouse presses and
 * drags on the display draw into the current frame's data and into display_img together, while a
 * release on a thumbnail selects that frame. frames, thumb_label and the children of thumbpanel
 * are kept in the same order and count, and current_frame indexes all three. Loading, saving and
 * export are handed to separate loader and writer objects that are started with start().
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class Animator extends JFrame implements ActionListener,MouseListener,MouseMotionListener,WindowListener,KeyListener {
	/**
	 * These name and version constants build the window titles in the constructor and in
	 * update_title.
	 */
	public static final String prog_name="Animator";
	static final String prog_desc="Animation Application";
	static final String prog_author="animdev";
	static final String prog_version="v0.4 (18/11/2024)";
	static final String prog_url="https://animdev.example";
	
	/*---- WINDOWS ----*/
	Font myfont=new Font("Verdana",Font.PLAIN,16);
	/**
	 * Used by the toolbar buttons, the colour buttons and the status line.
	 */
	Font infofont=new Font("Verdana",Font.PLAIN,12);
	
	/**
	 * Status line below the drawing area, reset by set_status to the current frame number, the
	 * frame count and fps.
	 */
	JLabel info_label;
	JLabel display_label;
	JLabel label[];
	
	JMenuBar menuBar=new JMenuBar();
	/**
	 * Menu items in creation order across all menus. A separator also uses up an index, so its
	 * slot stays null; 36 of the 40 slots are used, and interfaceEnabled skips the nulls.
	 */
	JMenuItem item[]=new JMenuItem[40];
	
	JPanel gridpanel=new JPanel();
	JPanel thumbpanel=new JPanel();
	JPanel outerpanel=new JPanel();
	
	JButton nxt_button;
	/**
	 * Only ordinary toolbar buttons advance the index, so new through stop take slots 0 to 13 and
	 * the advert button takes slot 14.
	 */
	JButton[] bar_button=new JButton[20];
	/**
	 * The L button sits at index 0 and the R button at index 1; the colour chooser cases in
	 * actionPerformed rely on this.
	 */
	JButton[] side_button=new JButton[5];
	JComboBox<String> cb;
	
	boolean mousedown=false;
	/**
	 * True while no playback is running. The play command sets it false to start a Player, and
	 * stop or a second play sets it back to true.
	 */
	boolean stop_playback=true;
	/**
	 * When true, animator_gui leaves out the advert button.
	 */
	boolean hide=false;
	
	/**
	 * Last pointer position on the display. A press sets it, each drag moves it on, and a release
	 * resets it to -1.
	 */
	int startx=-1;
	int starty=-1;
	/**
	 * Pen stroke width chosen in the combo box. The spray tool also scales its area and dot count
	 * by it.
	 */
	int thickness=1;
	
	Random random=new Random();
	
	BufferedImage display_img;
	ArrayList<JLabel> thumb_label=new ArrayList<JLabel>();
	 
	/**
	 * The button held since the press, stored because drag events do not say which button is down;
	 * a release sets it back to -1.
	 */
	int currentMouseButton=-1;	
	/**
	 * Index into frames and thumb_label of the frame being edited and shown.
	 */
	public int current_frame=0;
	/*----DATA ----*/	
	ArrayList<AnimFrame> frames=new ArrayList<>();
	/**
	 * Last accepted Shift dialog values, used to prefill the dialog and to repeat the shift with
	 * Shift Again.
	 */
	private int shift_x;
	private int shift_y;
	private boolean shift_rotate;
	
	/*---- ANIMATION SETTINGS ---*/
	int fps=5;
	/**
	 * Size of the project's frames; New, update_screen and resize_img read or set these.
	 */
	int width=320;
	int height=200;
	/**
	 * Only reported in the Debug dialog.
	 */
	int depth=8;
	/**
	 * Colour for mouse button 1. rightColour serves button 3 and is also passed to Clear and to
	 * frame shifts.
	 */
	Color leftColour=Color.BLACK;
	Color rightColour=Color.WHITE;
	
	JScrollPane scrolly;
	
	/**
	 * When set, each display refresh composites the previous frame under the current one with
	 * onion_bmp.
	 */
	boolean onion=false;
	
	/**
	 * NONE is set while playback runs, and no drawing branch handles it, so presses draw nothing.
	 */
	public enum Tools{NONE,PEN,SPRAY,FILL};
	Tools current_tool=Tools.SPRAY;
	
	/**
	 * Path of the last opened or saved file, or null for a new project. It sets the title and
	 * decides whether Save writes directly or asks for a name.
	 */
	String loaded_file;
	boolean saved=true;
	/**
	 * Frame 0 must exist before animator_gui runs, because the GUI builds the first thumbnail from
	 * frames.get(0). The title set at the end replaces the one update_title sets inside
	 * animator_gui.
	 */
	public Animator(){
		super("Animator");		
		setSize(680,520);
		addKeyListener(this); 
		setFocusable(true);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(true);				
		frames.add(new AnimFrame(width,height));		
		animator_gui();
		setTitle(prog_name+" "+prog_version+" by "+prog_author+" ("+prog_url+")");
	}	
	
	/**
	 * Appends a label for frames.get(index).thumb. The index must equal the current size of
	 * thumb_label, because the new label is fetched back with get(index). The icon wraps the thumb
	 * image itself, so repainting the label shows later changes to that image.
	 */
	public void add_thumb(int index) {		
		ImageIcon icon=new ImageIcon(frames.get(index).thumb);
		thumb_label.add(new JLabel(icon));
		thumb_label.get(index).addMouseListener(this);
		thumbpanel.add(thumb_label.get(index));		
	}	
	
	/**
	 * Appends a frame sized to the given image, fills it with that image and adds its thumbnail.
	 * current_frame and the display are left as they are.
	 */
	public void add_frame(BufferedImage image) {
		int width=image.getWidth();
		int height=image.getHeight();
		
		frames.add(new AnimFrame(width,height));
		int index=frames.size()-1;
		copy_bmp(image,frames.get(index).data);
		add_thumb(index);
		frames.get(index).make_thumb();
		thumb_label.get(index).repaint();
	}	
	
	/**
	 * Rebuilds the display after the frame list has been replaced, for example by a project load.
	 * The size comes from frame 0, and a new label replaces the old one so the layout picks up the
	 * new dimensions. At least one frame must exist, and the view returns to frame 0.
	 */
	public void update_screen() {
		gridpanel.remove(display_label);
		
		int width=frames.get(0).getWidth();
		int height=frames.get(0).getHeight();
		this.width=width;
		this.height=height;
		display_img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		clear_display();
		
		ImageIcon icon=new ImageIcon(display_img);
    	display_label=new JLabel(icon);
    	display_label.addMouseListener(this);
    	display_label.addMouseMotionListener(this);
    	
    	gridpanel.add(display_label);
    	gridpanel.revalidate();
    	
    	current_frame=0;
    	copy_bmp(frames.get(current_frame).data,display_img);
    	display_label.repaint();
	}
	
	/**
	 * The old current frame's thumbnail is refreshed only when a frame exists, so this also works
	 * on an empty list, as the Delete command needs. The new frame is added at the end and does
	 * not become current.
	 */
	public void new_frame() {
		if(frames.size()>0) {
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
		}
		
		frames.add(new AnimFrame(width,height));
		int index=frames.size()-1;
		add_thumb(index);
		frames.get(index).make_thumb();
		frames.get(index).thumb_border();
		thumb_label.get(index).repaint();
	}
	
	/**
	 * The loop bounds come from display_img, so the image passed in is expected to have the same
	 * size as the display.
	 */
	public void clear_color(BufferedImage image,int colour) {
		int width=display_img.getWidth();
		int height=display_img.getHeight();
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				image.setRGB(x,y,colour);
			}
		}		
	}	
	
	/**
	 * Writes opaque white; the image type has no alpha, so the top byte is dropped.
	 */
	public void clear_display() {
		int width=display_img.getWidth();
		int height=display_img.getHeight();
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				display_img.setRGB(x,y,0xffffff);
			}
		}
	}
	
	/**
	 * Does nothing on frame 0. The display gets a plain copy, so the onion view is not rebuilt
	 * here.
	 */
	private void copy_from_previous() {		
		if(current_frame-1>=0) {
			copy_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data);
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
			
			copy_bmp(frames.get(current_frame).data,display_img);
			display_label.repaint();
		}
	}
	
	/**
	 * Copies the pixels of frame index over every other frame and refreshes each of their
	 * thumbnails.
	 */
	private void copy_to_all(int index) {
		System.out.println("Copying to all...");
		for(int i=0;i<frames.size();i++) {
			if(i!=index) {
				copy_bmp(frames.get(index).data,frames.get(i).data);
				frames.get(i).make_thumb();
				thumb_label.get(i).repaint();
			}
		}
	}
	
	/**
	 * A count of 0 means every frame after index, and the copy loop also stops at the end of the
	 * list. For example, with 5 frames, index 1 and count 2, frames 2 and 3 receive the copy; with
	 * count 0, frames 2, 3 and 4 do.
	 */
	private void copy_to_following(int index,int count) {				
		if(index!=frames.size()) {
			int copies=-1;
			if(count==0) {
				copies=frames.size();
				System.out.println("Copying to ALL following...");
			}else {
				copies=count;
				if(copies>frames.size()) {
					copies=frames.size();
				}
				System.out.println("Copying to "+copies+" following...");
			}
			for(int i=index+1;i<(index+1+copies) && i<frames.size();i++) {
				copy_bmp(frames.get(index).data,frames.get(i).data);
				frames.get(i).make_thumb();
				thumb_label.get(i).repaint();
			}
		}
	}
	
	/**
	 * Builds the menus, the toolbar, the colour panel, the display and the thumbnail strip, then
	 * shows the window. The index i runs on across all menus so every item gets its own slot in
	 * item.
	 */
	public void animator_gui() {
		addWindowListener(this);		
		int i=0;
		
		JMenu fileMenu=new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		// An empty string stands for a separator. It uses up an index without creating an item.
		String file_list[]= {"New","","Open...","Open Project...","Save","Save As...","","Import Image","","Export FLI","Export Cybiko","","Exit"};
		for(String menuString: file_list) {
			if(menuString.equals("")) {
				fileMenu.addSeparator();
				i++;
				continue;
			}
			item[i]=new JMenuItem(menuString);
			item[i].addActionListener(this);
			item[i].setActionCommand(menuString);
			if(menuString.equals("New")) {
				item[i].setMnemonic(KeyEvent.VK_N);
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,Event.CTRL_MASK));
			}
			if(menuString.equals("Open...")) {
				item[i].setMnemonic(KeyEvent.VK_O);
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,Event.CTRL_MASK));
			}
			if(menuString.equals("Save")) {
				item[i].setMnemonic(KeyEvent.VK_S);
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Event.CTRL_MASK));
			}
			if(menuString.equals("Save As...")) {
				item[i].setMnemonic(KeyEvent.VK_A);
			}
			if(menuString.equals("Exit")) {
				item[i].setMnemonic(KeyEvent.VK_X);
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,Event.ALT_MASK));
			}
			fileMenu.add(item[i]);
			i++;
		}
		
		JMenu editMenu=new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		String edit_list[]= {"Undo"};
		for(String menuString: edit_list) {
			if(menuString.equals("")) {
				editMenu.addSeparator();
				i++;
				continue;
			}
			item[i]=new JMenuItem(menuString);
			item[i].addActionListener(this);
			item[i].setActionCommand(menuString);
			if(menuString.equals("Undo")) {
				item[i].setMnemonic(KeyEvent.VK_U);
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,Event.CTRL_MASK));
			}
			editMenu.add(item[i]);
			i++;
		}
		
		JMenu frameMenu=new JMenu("Frame");
		frameMenu.setMnemonic(KeyEvent.VK_R);
		// None of the Frame menu entries has a mnemonic or an accelerator.
		String frame_list[]= {"Add (End)","Insert (Before)","Insert (After)","Delete","","Move (Left)","Move (Right)","","Set Rate"};
		for(String menuString: frame_list) {
			if(menuString.equals("")) {
				frameMenu.addSeparator();
				i++;
				continue;
			}
			item[i]=new JMenuItem(menuString);
			item[i].addActionListener(this);
			item[i].setActionCommand(menuString);
			frameMenu.add(item[i]);
			i++;
		}
		
		JMenu imageMenu=new JMenu("Image");
		imageMenu.setMnemonic(KeyEvent.VK_I);
		String image_list[]= {"Flip","Mirror","","Shift ...","Shift Again","","Copy Previous","Copy To Many...","","Blend","Clear"};
		for(String menuString: image_list) {
			if(menuString.equals("")) {
				imageMenu.addSeparator();
				i++;
				continue;
			}
			item[i]=new JMenuItem(menuString);
			item[i].addActionListener(this);
			item[i].setActionCommand(menuString);
			if(menuString.equals("Flip")) {
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,Event.CTRL_MASK));
			}
			if(menuString.equals("Mirror")) {
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,Event.CTRL_MASK));
			}
			if(menuString.equals("Clear")) {
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
			}
			imageMenu.add(item[i]);
			i++;
		}
		
		JMenu helpMenu=new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		String help_list[]= {"About","Debug"};
		for(String menuString: help_list) {
			item[i]=new JMenuItem(menuString);
			item[i].addActionListener(this);
			item[i].setActionCommand(menuString);
			if(menuString.equals("About")) {
				item[i].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
			}			
			helpMenu.add(item[i]);			
			i++;
		}
		
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(frameMenu);
		menuBar.add(imageMenu);
		menuBar.add(helpMenu);		
		setJMenuBar(menuBar);				
		
		/*---------- TOOLBAR BUTTONS ---------*/
		String bar_list[]= {"new","open","save","undo","onion","|","add","delete","|","pen","spray","fill","|","copy","shift","|","play","stop","#","coin"};
					
		JToolBar bar=new JToolBar("Main Toolbar");
		bar.setFloatable(false);
		int j=0;
		for(String imageStr:bar_list) {
			if(imageStr.equals("#")) {
				bar.add(Box.createGlue());
				continue;
			}
			
			if(imageStr.equals("coin")) {
				if(!hide) {
					// The advert's name picks both the icon file and the action command that
					// actionPerformed handles.
					int index=(int)Math.floor(Math.random()*2); // -- 0,1(,2)				
					bar_button[j]=new JButton();					
					String advert="";
					if(index==0) {
						advert="coin";
						bar_button[j].setToolTipText("Join Cointiply to Earn Free Bitcoin!");
					}
					if(index==1) {
						advert="pound";
						bar_button[j].setToolTipText("Save money shopping online with TopCashback!");
					}
					if(index==2) {
						advert="test";
						bar_button[j].setToolTipText("Earn money as a games tester at Testerup!");
					}
					bar_button[j].addActionListener(this);
					bar_button[j].setActionCommand(advert);
					bar_button[j].setFocusable(false);
					bar.add(bar_button[j]);
					
					// If the icon resource is missing, getResource returns null and ImageIO.read
					// throws, so the button falls back to a text label.
					try {
						BufferedImage img=ImageIO.read(this.getClass().getResource("gifs/"+advert+".gif"));
						bar_button[j].setIcon(new ImageIcon(img));
					}catch(Exception e) {				
							bar_button[j].setText(imageStr);					
					}
				}
				continue;
			}
			
			if(imageStr.equals("|")) {
				bar.addSeparator();
				continue;
			}
			// Ordinary toolbar buttons take the icon from gifs/<name>.gif and fall back to the
			// name as text.
			bar_button[j]=new JButton();
			bar_button[j].setFont(infofont);
								
			try {
				BufferedImage img=ImageIO.read(this.getClass().getResource("gifs/"+imageStr+".gif"));
				bar_button[j].setIcon(new ImageIcon(img));
			}catch(Exception e) {				
				bar_button[j].setText(imageStr);					
			}
			
			switch(imageStr) {
				case "new":
					bar_button[j].setToolTipText("New Project");
					break;
				case "open":
					bar_button[j].setToolTipText("Open");
					break;
				case "save":
					bar_button[j].setToolTipText("Save");
					break;
				case "undo":
					bar_button[j].setToolTipText("Undo");
					break;
				case "onion":
					bar_button[j].setToolTipText("Onion");
					break;
				case "add":
					bar_button[j].setToolTipText("Add Frame (End)");
					break;
				case "delete":
					bar_button[j].setToolTipText("Delete Frame");
					break;
				case "pen":
					bar_button[j].setToolTipText("Pen");
					break;
				case "spray":
					bar_button[j].setToolTipText("Spray");
					break;
				case "fill":
					bar_button[j].setToolTipText("Fill Area");
					break;				
				case "copy":
					bar_button[j].setToolTipText("Copy Previous Frame");
					break;
				case "shift":
					bar_button[j].setToolTipText("Shift Frame");
					break;
				case "play":
					bar_button[j].setToolTipText("Play");
					break;
				case "stop":
					bar_button[j].setToolTipText("Stop");
					break;
			}
						
			bar_button[j].addActionListener(this);
			// The command is the lower-case list name, which has its own cases in actionPerformed
			// next to the menu spellings.
			bar_button[j].setActionCommand(imageStr);			
			bar.add(bar_button[j]);
			j++;
		}
		
		JPanel panel=new JPanel();
		
		JPanel coloursPanel=new JPanel(new GridBagLayout());
		coloursPanel.setBorder(new TitledBorder("Colours"));
		GridBagConstraints c=new GridBagConstraints();
		
		// L and R go to row 0, columns 0 and 1. col then wraps to 0 on row 1, where the pen combo
		// spans both columns.
		String side_list[]= {"L","R","P"};
		j=0;
		int col=0;
		int row=0;
		for(String sideStr:side_list) {			
			if(sideStr.equals("L") || sideStr.equals("R")) {
				side_button[j]=new JButton();
				side_button[j].setFont(infofont);
				side_button[j].setText(sideStr);
				side_button[j].addActionListener(this);
				side_button[j].setActionCommand(sideStr);
				if(sideStr=="L") {
					side_button[j].setBackground(leftColour);
				}
				if(sideStr=="R") {
					side_button[j].setBackground(rightColour);
				}
				
				c.gridx=col;
				c.gridy=row;				
				coloursPanel.add(side_button[j],c);
				j++;
			}
			if(sideStr.equals("P")) {
				String penList[]= {"PEN 1","PEN 2","PEN 3","PEN 4","PEN 5"};				
				// The five entries map to thicknesses 1, 2, 4, 8 and 10 in actionPerformed.
				cb=new JComboBox<String>(penList);
				cb.addActionListener(this);	
				c.fill=GridBagConstraints.HORIZONTAL;
				c.gridx=col;
				c.gridy=row;
				c.gridwidth=2;
				coloursPanel.add(cb,c);
			}
			
			col++;	
			if(col==2) {
				col=0;
				row++;
			}
		}
		panel.add(coloursPanel);
		
		// Replaces the panel the field started with, before that panel is placed anywhere.
		gridpanel=new JPanel();
	    // Uses the default width and height, which match the frame created in the constructor.
	    display_img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
	    clear_display();
	    
	    ImageIcon icon=new ImageIcon(display_img);
    	display_label=new JLabel(icon);
    	display_label.addMouseListener(this);
    	display_label.addMouseMotionListener(this);
    	gridpanel.add(display_label);
		
		FlowLayout flowLayout=new FlowLayout(FlowLayout.LEADING);
		thumbpanel.setLayout(flowLayout);
		thumbpanel.setFocusable(true);
		
		i=0;
		// Thumbnail for the single frame the constructor created.
		add_thumb(i);
		
		scrolly=new JScrollPane(thumbpanel);
		scrolly.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		FlowLayout flowLayoutBar=new FlowLayout(FlowLayout.LEADING);
		JPanel infoPanel=new JPanel();
		infoPanel.setLayout(flowLayoutBar);
		infoPanel.setBackground(Color.WHITE);
		// Both names resolve to the same fields here, since no local variable hides them.
		info_label=new JLabel("Frame "+(current_frame+1)+" / "+this.frames.size()+" @ "+fps+" fps");
		info_label.setFont(infofont);
		infoPanel.add(info_label);		
		
		// Top area: toolbar above, colours on the left, drawing in the centre and status below.
		// The thumbnail strip is stacked underneath it.
		JPanel middlePanel=new JPanel();
		middlePanel.setLayout(new BoxLayout(middlePanel,BoxLayout.PAGE_AXIS));
		BorderLayout border_layout=new BorderLayout();
		JPanel top_panel=new JPanel();
		top_panel.setLayout(border_layout);			
		top_panel.add(bar,BorderLayout.PAGE_START);
		top_panel.add(panel,BorderLayout.LINE_START);
		top_panel.add(gridpanel,BorderLayout.CENTER);
		top_panel.add(infoPanel,BorderLayout.PAGE_END);
		middlePanel.add(top_panel);
		
		middlePanel.add(scrolly);
		
		add(middlePanel);
		
		update_title();
		
		setLocationRelativeTo(null);
		setVisible(true);		
	}	
	
	public void update_title() {
		String titleString="";
		if(!saved) {
			titleString="*";
		}
		if(loaded_file!=null) {
			setTitle(titleString+loaded_file+" - "+prog_name);
		}else {
			setTitle(titleString+prog_name+" "+prog_version);
		}
	}

	/**
	 * Copies only the overlapping top-left region. For example, a 320x200 source into a 160x100
	 * destination copies 160x100 pixels, and destination pixels outside that region keep their
	 * values.
	 */
	public void copy_bmp(BufferedImage src,BufferedImage dest) {
		int sw=src.getWidth();
		int sh=src.getHeight();
		int dw=dest.getWidth();
		int dh=dest.getHeight();
		int x=0,y=0;
		int width,height;
		if(sw>dw) {
			width=dw;
		}else {
			width=sw;
		}
		if(sh>dh) {
			height=dh;
		}else {
			height=sh;
		}
		for(y=0;y<height;y++) {
			for(x=0;x<width;x++) {
				dest.setRGB(x,y,src.getRGB(x,y));
			}
		}
	}
	
	/**
	 * Builds the onion view in three passes: clear out_bmp to white, paint a lightened grey of the
	 * previous frame wherever the current frame is white, then lay the current frame's non-white
	 * pixels on top. The size comes from current_bmp, so the other two images must be at least
	 * that large.
	 */
	public void onion_bmp(BufferedImage prev_bmp,BufferedImage current_bmp,BufferedImage out_bmp) {
		System.out.println("Onion copy!");
		int width=current_bmp.getWidth();
		int height=current_bmp.getHeight();
		
		// -- clear out
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				out_bmp.setRGB(x,y,0xffffff);
			}
		}
		// -- make onion fog
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				// getRGB returns the alpha byte set, so opaque white reads as 0xffffffff, not
				// 0xffffff.
				if(current_bmp.getRGB(x,y)==0xffffffff) {
					int grey=0;
					int pixel=prev_bmp.getRGB(x,y);
					// make black change to dark grey				
					if(pixel==0xff000000) {
						// Black is first raised to dark grey so that the brightening below can
						// lift it.
						pixel=0xff222222;
					}
					if(pixel!=0xffffffff) {	
						int red_pix=(pixel>>16)&0xFF;
						int green_pix=(pixel>>8)&0xFF;
						int blue_pix=(pixel)&0xFF;
						
						// Each channel is multiplied by four and capped at 255, then averaged. For
						// example, 0x222222 gives 34*4=136 per channel, so grey 136 (0x888888);
						// pure red gives 255, 0, 0, so grey 85.
						red_pix=red_pix<<2;
						green_pix=green_pix<<2;
						blue_pix=blue_pix<<2;
						if(red_pix>255) {
							red_pix=255;
						}
						if(green_pix>255) {
							green_pix=255;
						}
						if(blue_pix>255) {
							blue_pix=255;
						}
						grey=(red_pix+green_pix+blue_pix)/3;
						out_bmp.setRGB(x,y,(grey<<16)+(grey<<8)+grey);
					}
				}
			}
		}
		// -- copy current frame
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				int pixel=current_bmp.getRGB(x,y);
				if(pixel!=0xffffffff) {
					out_bmp.setRGB(x,y,pixel);	
				}
			}
		}		
	}
	
	/**
	 * FileDialog returns a null file on cancel, and nothing is saved then.
	 */
	void save_as() {
		FileDialog fd=new FileDialog(this,"Save As",FileDialog.SAVE);
	    fd.setFile("*.avi");
	    fd.setVisible(true);
		 
	    if(fd.getFile()!=null) {	 
	    	save(fd.getDirectory()+fd.getFile());	    
	    }
	}
	
	/**
	 * loaded_file, saved and the title change as soon as the writer is started, and the method
	 * returns true either way.
	 */
	boolean save(String path) {
		SaveAvi save_avi=new SaveAvi(this,path);
	    save_avi.start();	    
	    loaded_file=path;
	    saved=true;
	    update_title();
		return true;
	}
	
	/**
	 * Returns false on cancel. An export leaves loaded_file and the saved flag as they are.
	 */
	boolean export_fli() {
		FileDialog fd=new FileDialog(this,"Export Fli",FileDialog.SAVE);
	    fd.setFile("*.fli");
	    fd.setVisible(true);
		 
	    if(fd.getFile()!=null) {
	    	String path=fd.getDirectory()+fd.getFile();
	    	SaveFli save_fli=new SaveFli(this,path);
	 	    save_fli.start();
	 	    return true;
	    }	    	    
		return false;
	}
	
	/**
	 * Same pattern as export_fli, with the ExportCvc writer.
	 */
	boolean export_cvc() {
		FileDialog fd=new FileDialog(this,"Export Cybiko",FileDialog.SAVE);
	    fd.setFile("*.cvc");
	    fd.setVisible(true);
		 
	    if(fd.getFile()!=null) {
	    	String path=fd.getDirectory()+fd.getFile();
	    	ExportCvc export_cvc=new ExportCvc(this,path);
	 	    export_cvc.start();
	 	    return true;
	    }
		    
		return false;
	}		

	/**
	 * Writes the chosen image into the current frame. saved is cleared only when the import
	 * succeeds, and the method returns true even on cancel or failure.
	 */
	boolean import_image() {
		FileDialog fd=new FileDialog(this,"Import Image",FileDialog.LOAD);
		fd.setFile("*.jpg;*.jpeg;*.png;*.qoi");
		fd.setVisible(true);
		
		if(fd.getFile()!=null) {	 
	    	String path=fd.getDirectory()+fd.getFile();	    				
			if(import_direct(path)) {
				saved=false;
			}
			update_title();
	    }
		return true;
	}
	
	/*---- DIRECTLY IMPORT IMAGE (WITHOUT FILE DIALOG) USED BY: import_image(), new project with Import from List ----*/
	boolean import_direct(String path) {
		BufferedImage image=null;
		int result=0;
		System.out.println("Importing: \t"+path);		
		if(path.endsWith(".qoi")) {
			return loadQoi(path);
		}else {		
			try {
				// ImageIO.read returns null for an unsupported format, which imports nothing.
				image=ImageIO.read(new File(path));
			}catch(IOException ioException) {
				return false;
			}		
			if(image==null) {
				return false;
			}
			resize_img(image);
		}
		return true;
	}
	
	/**
	 * Rebuilds an RGB image from the loader's bmhd_w by bmhd_h pixels, read row by row from
	 * qoi.rgb, then places it like any other import.
	 */
	boolean loadQoi(String path) {
		ImportQoi qoi=new ImportQoi();
		if(qoi.load(path)==true) {
			int x,y;
			x=y=0;
			int pos;
			pos=0;
			BufferedImage image=new BufferedImage(qoi.bmhd_w,qoi.bmhd_h,BufferedImage.TYPE_INT_RGB);
			for(y=0;y<qoi.bmhd_h;y++) {
				for(x=0;x<qoi.bmhd_w;x++) {
					image.setRGB(x,y,qoi.rgb[pos++]);
				}
			}
			resize_img(image);
			return true;	
		}		
		return false;
	}
	
	/**
	 * Places an image into the current frame by one of three cases. If either side is larger than
	 * the frame, it is scaled down by nearest-pixel sampling. If it fits and is smaller, it is
	 * centred unscaled. If it has exactly the frame size, it is copied. Frame pixels not covered
	 * keep their old values, and the display then gets a plain copy without onion.
	 */
	void resize_img(BufferedImage image) {
		int iw=image.getWidth();
		int ih=image.getHeight();
		
		int resize=0;		
		
		
		if(image.getWidth()>width) {
			resize=1;
		}
		if(image.getHeight()>height) {
			resize=1;
		}
		
		if(resize==1) {
			System.out.println(" -- "+image.getWidth()+" x "+image.getHeight());
			float xscale=(float)image.getWidth()/width;
			float yscale=(float)image.getHeight()/height;		
			// -- preserve ratio! The larger scale fits both sides in the frame.
			if(xscale>yscale) {			
				yscale=xscale;
			}
			if(yscale>xscale) {
				xscale=yscale;
			}
			
			System.out.println(" -- "+xscale+" x "+yscale);
			
			int stepx=(int)(image.getWidth()/xscale);
			int stepy=(int)(image.getHeight()/yscale);
			
			float xx,yy;
			xx=0.0f;
			yy=0.0f;
			int col;
			int dx,dy;
			dx=dy=0;
			
			// -- center X/Y
			if(stepy<height) {
				dy=(height-stepy)>>1;
			}
			if(stepx<width) {
				dx=(width-stepx)>>1;
			}			
			for(int y=0;y<stepy;y++) {
				xx=0.0f;			
				for(int x=0;x<stepx;x++) {
					// Guards against the accumulated float position passing the last source pixel.
					if(xx<image.getWidth() && yy<image.getHeight()) {
							col=image.getRGB((int)xx,(int)yy);
							if(dx+x<width && dy+y<height) {
								frames.get(current_frame).data.setRGB(dx+x,dy+y,col);	
							}
					}
					xx+=xscale;
				}
				yy+=yscale;
			}
		}else {
			// Example: a 100x50 image in a 320x200 frame is drawn at dx=110, dy=75.
			int pad=0;
			if(iw<width) {
				pad=1;
			}
			if(ih<height) {
				pad=1;
			}			
			if(pad==1) {
				int dx,dy;
				dx=dy=0;
				if(ih<height) {
					dy=(height-ih)>>1;
				}
				if(iw<width) {
					dx=(width-iw)>>1;
				}			
				for(int y=0;y<ih;y++) {				
					for(int x=0;x<iw;x++) {
						int col=image.getRGB(x,y);
						if(dx+x<width && dy+y<height) {
							frames.get(current_frame).data.setRGB(dx+x,dy+y,col);	
						}
					}
				}
			}else {
				copy_bmp(image,frames.get(current_frame).data);
			}
		}
		copy_bmp(frames.get(current_frame).data,display_img);		
		frames.get(current_frame).make_thumb();		
		display_label.repaint();
		thumb_label.get(current_frame).repaint();
	}	
	
	/**
	 * Called after every change of frame, frame count or fps.
	 */
	void set_status() {
		info_label.setText("Frames "+(current_frame+1)+" / "+this.frames.size()+
				          " @ "+fps+" fps");
	}	
	
	/**
	 * Toggles toolbar slots 0 to 11 (new through shift), every menu item and the colour buttons.
	 * Play and stop in slots 12 and 13 stay enabled so playback can be stopped. Turning off sets
	 * the tool to NONE; turning back on always selects PEN, whatever tool was chosen before.
	 */
	void interfaceEnabled(boolean trigger) {
		if(trigger) {
			for(int i=0;i<12;i++) {
				bar_button[i].setEnabled(true);
			}
			for(int i=0;i<item.length;i++) {
				if(item[i]!=null) {
					item[i].setEnabled(true);
				}				
			}
			for(int i=0;i<side_button.length;i++) {
				if(side_button[i]!=null) {
					side_button[i].setEnabled(true);
				}
			}
			current_tool=Tools.PEN;
		}else {
			for(int i=0;i<12;i++) {
				bar_button[i].setEnabled(false);
			}
			for(int i=0;i<item.length;i++) {
				if(item[i]!=null) {
					item[i].setEnabled(false);
				}				
			}
			for(int i=0;i<side_button.length;i++) {
				if(side_button[i]!=null) {
					side_button[i].setEnabled(false);
				}
			}
			current_tool=Tools.NONE;	
		}
	}
	
	/**
	 * Moves to a frame and shows a plain copy of it, without onion. The border is applied to the
	 * new frame only, and the previous frame's thumbnail is not refreshed here.
	 */
	void gotoFrame(int index) {
		this.current_frame=index;
		
		copy_bmp(frames.get(this.current_frame).data,display_img);
		display_label.repaint();
		
		frames.get(this.current_frame).thumb_border();
		thumb_label.get(this.current_frame).repaint();
		set_status();
	}
	
	/**
	 * Combo box events also reach the switch. Their default action command is "comboBoxChanged",
	 * which falls to the default case.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd=e.getActionCommand();
		if(e.getSource()==cb) {
			if(cb.getSelectedIndex()==0) {
				thickness=1;
			}
			if(cb.getSelectedIndex()==1) {
				thickness=2;
			}
			if(cb.getSelectedIndex()==2) {
				thickness=4;
			}
			if(cb.getSelectedIndex()==3) {
				thickness=8;
			}
			if(cb.getSelectedIndex()==4) {
				thickness=10;
			}
		}
		
		switch(cmd) {
			case "About":			
				new Intro();
				break;
			case "Debug":
				// coloursUsed is read from the current frame only.
				int colours=frames.get(current_frame).coloursUsed();
				JOptionPane.showMessageDialog(this,
		   			    "Width:"+width+
		   			    "\nHeight:"+height+
		   			    "\nFrames:"+frames.size()+
		   			    "\nFPS:"+fps+
		   			    "\nDepth:"+depth+
		   			    "\nColours:"+colours,
		   			    "Current Project",JOptionPane.INFORMATION_MESSAGE);				
				break;
			// Newproject is a dialog whose option field is read after it returns. Option 1 starts
			// a blank project, option 2 also imports np.filelist into the frames, and any other
			// value changes nothing.
			case "new":
			case "New":				
				boolean do_it=true;
				if(!saved) {
					if(JOptionPane.showConfirmDialog(this,"Changes will be lost! Do you really want to continue?","Unsaved Changes", JOptionPane.YES_NO_OPTION)==JOptionPane.NO_OPTION) {					
						do_it=false;
					}
				}
				if(do_it==true) {
					Newproject np=new Newproject(this);					
					if(np.option==1 || np.option==2) {
						loaded_file=null;
						update_title();
						// -- clear frame
						int frames_left=frames.size();
						frames.clear();
						thumb_label.clear();						
						for(int i=0;i<frames_left;i++) {
							thumbpanel.remove(0);
						}
						thumbpanel.revalidate();
						thumbpanel.repaint();						
						// -- blank frame
						width=np.width;
						height=np.height;
						fps=np.fps;
						
						System.out.println("New: "+width+" x "+height);
						
						// A new label is made so the display takes the new width and height.
						gridpanel.remove(display_label);
						display_img=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
						clear_display();
						
						ImageIcon animicon=new ImageIcon(display_img);
					    display_label=new JLabel(animicon);
				    	display_label.addMouseListener(this);
				    	display_label.addMouseMotionListener(this);
				    	gridpanel.add(display_label);
											
			    		current_frame=0;
			    		// current_frame serves as the running index here, so each add_thumb call
			    		// gets the index of the frame just added.
			    		for(int i=0;i<np.frames;i++){
			    			frames.add(new AnimFrame(width,height,np.bgColour.getRGB()));
			    			add_thumb(current_frame);
			    			current_frame+=1;
						}
						
						gridpanel.revalidate();
						gridpanel.repaint();
					}
					
					if(np.option==1) {
						saved=true;
					}
					if(np.option==2) {
						saved=false;
						
						// -- import frames
						current_frame=0;							
						PleaseWait pw=new PleaseWait(this,np.frames,"Loading...");
						pw.start(); // -- start status
						for(String path:np.filelist) {
							if(import_direct(path)) {
								current_frame++;
							}
							pw.setProgress(current_frame);
							if(pw.isCanceled()) {
								System.out.println("AVI - Break!");
								break;
							}
						}
						pw.done();
						pw=null;
					}			
					// Both accepted options end on frame 0, with its border and a fresh status and
					// title.
					if(np.option==1 || np.option==2) {
						current_frame=0;
						copy_bmp(frames.get(current_frame).data,display_img);
				   		display_label.repaint();
				   		
				   		frames.get(current_frame).thumb_border();
				   		thumb_label.get(current_frame).repaint();
						
				   		set_status();	
				   		update_title();
					}
				}
				break;	
			case "open":
			case "Open...":
				// The loader is picked by file suffix and runs after start(). loaded_file and
				// saved are set once it has been started, whatever the suffix.
				boolean do_open=true;
				if(!saved) {
					if(JOptionPane.showConfirmDialog(this,"Changes will be lost! Do you really want to continue?","Unsaved Changes", JOptionPane.YES_NO_OPTION)==JOptionPane.NO_OPTION) {					
						do_open=false;
					}
				}
				
				if(do_open==true) {
					FileDialog fd=new FileDialog(this,"Open File",FileDialog.LOAD);
				    fd.setFile("*.fli;*.flc;*.avi");
				    fd.setVisible(true);			 
				    
				    String filename=fd.getFile(); 
				    String directory=fd.getDirectory();
				    if(filename!=null) {			    	
				    	String path=directory+filename;
				    	
				    	LoadFli load_fli;
				    	if(path.endsWith(".fli") || path.endsWith(".flc")) {
					    	load_fli=new LoadFli();
					    	load_fli.init(path,this);
					    	load_fli.start();				    	
				    	}				    	
				    	
				    	LoadAvi load_avi;
				    	if(path.endsWith(".avi")) {
					    	load_avi=new LoadAvi();
					    	load_avi.init(path,this);
					    	load_avi.start();					    	
				    	}
				    	
				    	loaded_file=path;
				    	saved=true;
				    	update_title();				    
					}
				}
				break;	
			case "Open Project...":
				FileDialog fd=new FileDialog(this,"Open Project",FileDialog.LOAD);
			    fd.setFile("*.txt");
			    fd.setVisible(true);
				 
			    if(fd.getFile()!=null) {	 
			    	String path=fd.getDirectory()+fd.getFile();
			    	
			    	if(path.endsWith(".txt")) {
			    		// LoadProject fills the frame list through this frame. update_screen then
			    		// rebuilds the display to frame 0's size.
			    		new LoadProject(this,path);
			    		
			    		// -- ...update window
			    		update_screen();
			    		copy_bmp(frames.get(0).data,display_img);
			    		display_label.repaint();
			    		thumbpanel.revalidate();
			    		thumbpanel.repaint();
			    		set_status();
				   		frames.get(0).thumb_border();
				   		thumb_label.get(0).repaint();
			    	}
			    	
			    	// A .txt path in loaded_file makes the next Save go to Save As, because direct
			    	// saving needs an .avi path.
			    	loaded_file=path;
			    	saved=true;
			    	update_title();
			    }
				break;				
			case "save":
			case "Save":
				// Save writes AVI only, so any other loaded file goes to Save As
				if(loaded_file==null || !loaded_file.endsWith(".avi")) {
					save_as();
				}else {
					save(loaded_file);
				}			
				break;
			case "Save As...":
				save_as();
				break;
			case "Import Image":
				import_image();
				break;
			case "Export FLI":
				export_fli();
				break;
			case "Export Cybiko":
				export_cvc();
				break;
			case "Exit":
				// dispose triggers windowClosed, which ends the process.
				if(!saved) {
					if(JOptionPane.showConfirmDialog(this,"Changes will be lost! Do you really want to exit?","Exit Confirmation : ", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
						dispose();
					}
				}else{
					dispose();
				}
				break;
			case "onion":
				if(!onion) {
					onion=true;
					System.out.println("Onion! -On");
				}else {
					onion=false;
					System.out.println("Onion! -Off");
				}					
				
				// The onion view needs a previous frame, so frame 0 is always shown plain. The
				// same refresh pattern appears wherever the current frame changes.
				if(onion==true) {
					if(current_frame>0) {
						onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}					
				}else {
					copy_bmp(frames.get(current_frame).data,display_img);
				}				
				display_label.repaint();
				break;
			case "Flip":
				frames.get(current_frame).flip();
				copy_bmp(frames.get(current_frame).data,display_img);
		   		display_label.repaint();
		   		thumb_label.get(current_frame).repaint();
				break;
			case "Mirror":
				frames.get(current_frame).mirror();
				copy_bmp(frames.get(current_frame).data,display_img);
		   		display_label.repaint();
		   		thumb_label.get(current_frame).repaint();
				break;
			case "undo":
			case "Undo":
				// from_undo pairs with the to_undo call made at each press on the display, so one
				// undo reverts one whole stroke or spray.
				frames.get(current_frame).from_undo();
				if(onion==true) {
					if(current_frame>0) {
						onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}					
				}else {
					copy_bmp(frames.get(current_frame).data,display_img);
				}				
				display_label.repaint();
				thumb_label.get(current_frame).repaint();
				break;
			case "play":
				// stop_playback true means idle, so this starts a Player and disables editing. A
				// second play while running acts like stop.
				if(stop_playback!=false) {
					frames.get(current_frame).make_thumb();
					thumb_label.get(current_frame).repaint();
				
					interfaceEnabled(false);
					stop_playback=false;
					Player player=new Player();
					player.init(this);
					player.start();
				}else{
					interfaceEnabled(true);
					stop_playback=true;
				}					
				break;
			case "stop":
				if(stop_playback!=true) {
					stop_playback=true;
					interfaceEnabled(true);
				}				
				break;
			case "copy":
			case "Copy Previous":
				copy_from_previous();
				break;
            case "Set Rate":
                SetFrameRate sf=new SetFrameRate(this);
                // A rate of -1 means the dialog was cancelled.
                if(sf.rate!=-1) {
                	System.out.println("Frame rate:"+sf.rate);
                	fps=sf.rate;
                	set_status();
                	saved=false;
                }else {
                	System.out.println("FPS not changed");
                }
				break;
            case "shift":
            case "Shift ...":
            	// The dialog opens with the last accepted values. An accepted shift stores them
            	// for Shift Again, and rightColour's RGB goes as the last argument to shift.
            	ShiftFrame shift=new ShiftFrame(this,shift_x,shift_y,shift_rotate);
				if(shift.cancel==false) {
					shift_x=shift.xdir;
					shift_y=shift.ydir;
					shift_rotate=shift.rotate;
					frames.get(current_frame).shift(shift.xdir,shift.ydir,shift.rotate,rightColour.getRGB());
					copy_bmp(frames.get(current_frame).data,display_img);
					frames.get(current_frame).make_thumb();
					display_label.repaint();
					thumb_label.get(current_frame).repaint();
				}				
            	break;
            case "Shift Again":
            	frames.get(current_frame).shift(shift_x,shift_y,shift_rotate,rightColour.getRGB());
				copy_bmp(frames.get(current_frame).data,display_img);
				frames.get(current_frame).make_thumb();
				display_label.repaint();
				thumb_label.get(current_frame).repaint();
            	break;
            case "Copy To Many...":
            	CopyToMany ctm=new CopyToMany(this);
            	if(ctm.cancel==false) {
            		// Option 0 copies to every other frame, option 1 to all following frames, and
            		// option 2 to the next ctm.count frames.
            		if(ctm.option==0) {
            			copy_to_all(current_frame);
            		}
            		if(ctm.option==1) {
            			copy_to_following(current_frame,0);
            		}
            		if(ctm.option==2) {
            			copy_to_following(current_frame,ctm.count);
            		}
            	}            	
            	break;
            case "Blend":
            	// Needs a frame on each side, so the first and last frames are refused.
            	if(current_frame==0 || current_frame==frames.size()-1) {
            		System.out.println("Cannot blend without a frame on each side");
            		break;
            	}
            	// Each channel becomes the integer mean of the neighbours' channels. For example,
            	// black before and white after give (0+255)>>1=127, so 0x7f7f7f. The loops use the
            	// width and height fields, so the frames must have the project size.
            	for(int y=0;y<height;y++) {
            		for(int x=0;x<width;x++) {
            			int pixel=frames.get(current_frame+1).data.getRGB(x,y);
            			int pixel_i=0;
            			int red_pix=(pixel>>16)&0xFF;
            			int green_pix=(pixel>>8)&0xFF;
            			int blue_pix=(pixel)&0xFF;
            			
            			int prev_pix=frames.get(current_frame-1).data.getRGB(x,y);
            			
            			red_pix+=(prev_pix>>16)&0xFF;
            			red_pix=red_pix>>1;
            			green_pix+=(prev_pix>>8)&0xFF;
            			green_pix=green_pix>>1;
            			blue_pix+=prev_pix&0xFF;
            			blue_pix=blue_pix>>1;
            			
            			pixel_i+=(red_pix<<16);
            			pixel_i+=(green_pix<<8);
            			pixel_i+=blue_pix;
            			frames.get(current_frame).data.setRGB(x,y,pixel_i);
            		}
            	}
				copy_bmp(frames.get(current_frame).data,display_img);
				frames.get(current_frame).make_thumb();
				display_label.repaint();
				thumb_label.get(current_frame).repaint();
            	break;
            case "Clear":
            	// Clearing fills the frame with the right button colour, not with white.
            	clear_color(frames.get(current_frame).data,rightColour.getRGB());
				copy_bmp(frames.get(current_frame).data,display_img);
				display_label.repaint();
				frames.get(current_frame).make_thumb();
				thumb_label.get(current_frame).repaint();
            	break;
			case "fill":
				current_tool=Tools.FILL;
				break;
			case "pen":
				current_tool=Tools.PEN;
				break;
			case "spray":
				current_tool=Tools.SPRAY;
				break;
			case "L":
				Color lColour=JColorChooser.showDialog(this,"Choose Left Button Colour",leftColour);
				// showDialog returns null on cancel, which keeps the old colour.
				if(lColour!=null) {
					leftColour=lColour;
					side_button[0].setBackground(leftColour);

				}
				break;
			case "R":
				Color rColour=JColorChooser.showDialog(this,"Choose Right Button Colour",rightColour);
				
				if(rColour!=null) {
					rightColour=rColour;
					side_button[1].setBackground(rightColour);
				}
				break;
			case "add":
			case "Add (End)":
				frames.get(current_frame).make_thumb();
				thumb_label.get(current_frame).repaint();
				
				// frames.size() before the add is the index the new frame will get, so the blank
				// frame becomes current.
				current_frame=frames.size();
				frames.add(new AnimFrame(width,height));
				add_thumb(current_frame);
				
				frames.get(current_frame).thumb_border();
				thumb_label.get(current_frame).repaint();
				if(onion==true) {
					if(current_frame>0) {
						onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}					
				}else {
					copy_bmp(frames.get(current_frame).data,display_img);
				}				
				display_label.repaint();
				
				set_status();						
				
				outerpanel.repaint();						
				thumbpanel.revalidate();
				thumbpanel.repaint();
				break;
			case "Insert (Before)":					
					// -- blank frame
				    int old_size=frames.size();
					thumb_label.clear();
					for(int n=0;n<old_size;n++) {
						thumbpanel.remove(0);
					}
					frames.add(current_frame,new AnimFrame(width,height));
				    int new_size=frames.size();
					
				    for(int i=0;i<new_size;i++) {						
						add_thumb(i);
						frames.get(i).make_thumb();
						thumb_label.get(i).repaint();
					}					
					
				    if(onion==true) {
						if(current_frame>0) {
							onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}					
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}
				    
				frames.get(current_frame).thumb_border();
				thumb_label.get(current_frame).repaint();
				
				display_label.repaint();
				
				set_status();						
				
				outerpanel.repaint();						
				thumbpanel.revalidate();
				thumbpanel.repaint();
				break;
			case "Insert (After)":
					old_size=frames.size();
					thumb_label.clear();
					for(int n=0;n<old_size;n++) {
						thumbpanel.remove(0);
					}
					// Incrementing first puts the blank frame right after the old current frame
					// and makes it current.
					current_frame++;
					frames.add(current_frame,new AnimFrame(width,height));
					new_size=frames.size();
					
				    for(int i=0;i<new_size;i++) {						
						add_thumb(i);
						frames.get(i).make_thumb();
						thumb_label.get(i).repaint();
					}			
				    
				    if(onion==true) {
						if(current_frame>0) {
							onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}					
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}
			
				frames.get(current_frame).thumb_border();
				thumb_label.get(current_frame).repaint();
				
				display_label.repaint();
				
				set_status();						
				
				outerpanel.repaint();						
				thumbpanel.revalidate();
				thumbpanel.repaint();
				break;
			case "delete":
			case "Delete":
				if(JOptionPane.showConfirmDialog(this,"Do you really want to delete this frame?","Delete Confirmation : ", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
					System.out.println("Delete:"+current_frame);
				
					// The frame, its label and its panel child are removed at the same index to
					// keep the three lists aligned.
					frames.remove(current_frame);
					thumb_label.remove(current_frame);
					thumbpanel.remove(current_frame);
					
					// When the first frame is deleted the old second frame becomes current; a blank
					// frame is made only when none is left.
					if(current_frame>0) {
						// After the decrement, current_frame is the frame that stood just before
						// the deleted one.
						current_frame--;					
						frames.get(current_frame).thumb_border();
						if(onion==true) {
							if(current_frame>0) {
								onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
							}else {
								copy_bmp(frames.get(current_frame).data,display_img);
							}					
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}
					}else {
						if(frames.size()==0) {
							new_frame();
						}
						copy_bmp(frames.get(current_frame).data,display_img);
						frames.get(current_frame).thumb_border();
					}					
								
					thumb_label.get(current_frame).repaint();
					
					display_label.repaint();
					
					set_status();						
					
					outerpanel.repaint();						
					thumbpanel.revalidate();
					thumbpanel.repaint();
				}
				break;	
			case "Move (Left)":
    			move_frame(-1);
    			break;
    		case "Move (Right)":
    			move_frame(1);
    			break;
    		case "coin":
				// Advert commands only reach openWebpage.
				openWebpage("http://cointiply.com/r/REFERRAL_CODE");
				break;
			case "pound":
				openWebpage("https://www.topcashback.co.uk/ref/animdev");
				break;
			case "test":
				openWebpage("https://www.testerup.com/start/?promotion=&cid=REFERRAL_ID");
				break;
			// Listed names with no action fall through to the default and are ignored.
			case "animdev":
			case "playasia":
			default:
				break;
		}
	}
	
	// -- only logs the address, no browser is opened
    public static void openWebpage(String uriStr) {
    	System.out.println("Going to "+uriStr);
    }
    
    private boolean move_frame(int dir) {
		// Swaps the current frame's pixels with its neighbour's, using display_img as the
		// temporary buffer, so the frames must have the display size. The current index follows
		// the moved content. For example, frame 2 with dir -1 swaps with frame 1, which becomes
		// current.
		int n=current_frame+dir;
		
		if(n>=0 && n<frames.size()) {
			copy_bmp(frames.get(n).data,display_img);
			copy_bmp(frames.get(current_frame).data,frames.get(n).data);
			copy_bmp(display_img,frames.get(current_frame).data);
			
			frames.get(current_frame).make_thumb();
			frames.get(n).make_thumb();
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
			
			current_frame=n;			
			
			copy_bmp(frames.get(current_frame).data,display_img);
			frames.get(current_frame).thumb_border();
			thumb_label.get(current_frame).repaint();
			thumbpanel.revalidate();
			thumbpanel.repaint();
			set_status();
			return true;
		}else {
			System.out.println("Cannot move frame");
		}
		return false;
	}	
    
	// -- PENCIL         
	
	public void mousePressed(MouseEvent e) {
		// Presses on thumbnails are ignored here; they are handled on release.
		if(e.getSource()==display_label) {
			startx=e.getX();
			starty=e.getY();
			mousedown=true;
			currentMouseButton=e.getButton();
			
			// The undo copy is taken before any drawing, so Undo reverts the whole stroke begun
			// here.
			frames.get(current_frame).to_undo();
			
			 // FILL does nothing on press; mouseReleased handles it.
			 switch(current_tool) {
				 case PEN:
					 int xa=startx;
					 int ya=starty;
					 
					 // A zero-length line with the chosen stroke leaves a dot at the press point.
					 // The same dot is drawn into display_img so an onion composite there stays
					 // intact without a full refresh.
					 Graphics2D gx=frames.get(current_frame).data.createGraphics();
					 if(currentMouseButton==MouseEvent.BUTTON1) {
						 gx.setColor(leftColour);
					 }
					 if(currentMouseButton==MouseEvent.BUTTON3) {
						 gx.setColor(rightColour);
					 }
					 gx.setStroke(new BasicStroke(thickness));
					 gx.drawLine(startx,starty,xa,ya);
					 gx.dispose();
					 
					 xa=startx;
					 ya=starty;
					 
					 Graphics2D gd=display_img.createGraphics();
					 if(currentMouseButton==MouseEvent.BUTTON1) {
						 gd.setColor(leftColour);
					 }
					 if(currentMouseButton==MouseEvent.BUTTON3) {
						 gd.setColor(rightColour);
					 }
					 gd.setStroke(new BasicStroke(thickness));
					 gd.drawLine(startx,starty,xa,ya);
					 gd.dispose();
					 
					 display_label.repaint();
					 
					 saved=false;
					 update_title();
					 break;
				
				 case SPRAY:
					 // Draws 10*thickness dots at random offsets in a square of side 10*thickness
					 // around the pointer. For example, thickness 1 gives 10 dots with offsets
					 // from -5 to 4.
					 int offset=(10*thickness)/2;
					 for(int i=0;i<(20*thickness)/2;i++) {
						int rnd_x=random.nextInt(10*thickness)-offset;
						int rnd_y=random.nextInt(10*thickness)-offset;
						
						Graphics2D sg=frames.get(current_frame).data.createGraphics();
						if(currentMouseButton==MouseEvent.BUTTON1) {
							sg.setColor(leftColour);
						}
						if(currentMouseButton==MouseEvent.BUTTON3) {
							sg.setColor(rightColour);
						}
						sg.drawLine(startx+rnd_x,starty+rnd_y,startx+rnd_x,starty+rnd_y);
						sg.dispose();
						
						Graphics2D dg=display_img.createGraphics();
						if(currentMouseButton==MouseEvent.BUTTON1) {
							dg.setColor(leftColour);
						}
						if(currentMouseButton==MouseEvent.BUTTON3) {
							dg.setColor(rightColour);
						}
						dg.drawLine(startx+rnd_x,starty+rnd_y,startx+rnd_x,starty+rnd_y);
						dg.dispose();
						
						display_label.repaint();
					 }
					 
					 saved=false;
					 update_title();
					 break;
			 }	             			 
		}
	}
	
	// -- FLOOD FILL

    Stack<Point> fillStack=new Stack<>();        

    /**
     * Checks against the current frame's data, whose size can differ from the display after an
     * import.
     */
    public boolean validCoordinates(int x,int y) {
        boolean valid;
        valid = true;

        if (x >= frames.get(current_frame).data.getWidth()) {
            valid = false;
        }
        if (x < 0) {
            valid = false;
        }
        if (y >= frames.get(current_frame).data.getHeight()) {
            valid = false;
        }
        if (y < 0) {
            valid = false;
        }
        return (valid);
    }

    /**
     * Iterative 4-neighbour flood fill, so large areas do not exhaust the call stack. Neighbours
     * are pushed without checks and rejected on pop when off the image or already recoloured. Each
     * pixel changes at most once because it then no longer matches oldRGB.
     */
    public void fill_area(int x,int y,int oldRGB,int newRGB) {
        // -- filling with the same colour would never finish
        if(oldRGB==newRGB) {
            return;
        }
        fillStack.push(new Point(x, y));
        
        while(fillStack.empty()==false) {
            Point p = fillStack.pop();
            x = p.x;
            y = p.y;

            if(validCoordinates(x,y)==true) {
                if(frames.get(current_frame).data.getRGB(x, y) == oldRGB) {
                    frames.get(current_frame).data.setRGB(x, y, newRGB);
                                        
                    fillStack.push(new Point(x + 1, y));
                    fillStack.push(new Point(x - 1, y));
                    fillStack.push(new Point(x, y + 1));
                    fillStack.push(new Point(x, y - 1));
                }   
            }
        }
    }
     
	 public void mouseReleased(MouseEvent e) {
		 // The button is saved and cleared first, so a fill can still use it below.
		 int t_button=currentMouseButton;
		 currentMouseButton=-1;
		 if(e.getSource()==display_label) {
			 startx=-1;
			 starty=-1;
			 mousedown=false;		 

			 // A release off the image fills nothing
			 if(current_tool==Tools.FILL && validCoordinates(e.getX(),e.getY())) {
				 int x=e.getX();
				 int y=e.getY();
				 int rgbIn=frames.get(current_frame).data.getRGB(x,y);
				 // With a button other than 1 or 3, rgbOut stays -1, which as ARGB is opaque
				 // white.
				 int rgbOut=-1;
				 
				 if(t_button==MouseEvent.BUTTON1) {
					 rgbOut=leftColour.getRGB();
				 }
				 if(t_button==MouseEvent.BUTTON3) {
					 rgbOut=rightColour.getRGB();
				 }
				 fill_area(x,y,rgbIn,rgbOut);
				 
				 if(onion==true) {
						if(current_frame>0) {
							onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}					
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}
				 display_label.repaint();
				 
				 saved=false;
				 update_title();
			 }
			 // The thumbnail is refreshed after every release on the display, so pen and spray
			 // strokes show up there too.
			 frames.get(current_frame).make_thumb();
			 frames.get(current_frame).thumb_border();
			 thumb_label.get(current_frame).repaint();
		 }else {
			 // -- determine which frame clicked
			 int index=0;
			 boolean found=false;
			 for(JLabel t_label:thumb_label) {
				if(e.getSource()==t_label) {
					System.out.println("Frame:"+index);
					found=true;
					break;
				}
				index++;
			 }
			 if(found==true) {
				 // Focus goes back to the window, which is the key listener, so arrow keys work
				 // after a thumbnail click.
				 requestFocusInWindow();
				 // -- don't need to update if clicked on current_frame
				 if(current_frame!=index) {
					 frames.get(current_frame).make_thumb();
					 thumb_label.get(current_frame).repaint();
					 current_frame=index;
					 frames.get(current_frame).thumb_border();
					 thumb_label.get(current_frame).repaint();
					 
					 if(onion==true) {
							if(current_frame>0) {
								onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
							}else {
								copy_bmp(frames.get(current_frame).data,display_img);
							}					
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}					 
					 display_label.repaint();
					 
					 set_status();						
					 
					 outerpanel.repaint();						
					 thumbpanel.repaint();
				 }
			 }
		 }			 
	 }
	 
	 public void mouseEntered(MouseEvent e) {
		 if(e.getSource()==display_label) {
			 display_label.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		 }
	 }
		
	 public void mouseExited(MouseEvent e) {
		 if(e.getSource()==display_label) {
			 display_label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		 }
	 }
	 
	 public void mouseClicked(MouseEvent e) {
		 if(e.getSource()==display_label) {
			 
		 }
	 }
	 
	 /**
	  * Motion events come only from display_label, the only component with this listener. A drag
	  * marks the project unsaved even when the tool draws nothing, such as FILL.
	  */
	 public void mouseDragged(MouseEvent e) {
		 int xa=e.getX();
		 int ya=e.getY();		 		 
	 
		 switch(current_tool) {
			 case PEN:
				 // -- DRAW
				 Graphics2D gx=frames.get(current_frame).data.createGraphics();
				 
				 if(currentMouseButton==MouseEvent.BUTTON1) {
					 gx.setColor(leftColour);
				 }
				 if(currentMouseButton==MouseEvent.BUTTON3) {
					 gx.setColor(rightColour);
				 }
				 gx.setStroke(new BasicStroke(thickness));
				 // Draws a segment from the previous pointer position to the new one; startx and
				 // starty move on after the switch.
				 gx.drawLine(startx,starty,xa,ya);
				 gx.dispose();
				 
				 Graphics2D gd=display_img.createGraphics();
				 if(currentMouseButton==MouseEvent.BUTTON1) {
					 gd.setColor(leftColour);
				 }
				 if(currentMouseButton==MouseEvent.BUTTON3) {
					 gd.setColor(rightColour);
				 }
				 gd.setStroke(new BasicStroke(thickness));
				 gd.drawLine(startx,starty,xa,ya);
				 gd.dispose();
				 
				 display_label.repaint();
				 break;
			 case SPRAY:
				// -- SPRAY				
				int offset=(10*thickness)/2;
				// Spray here centres on the previous pointer position, because startx and starty
				// are updated only after the switch.
				for(int i=0;i<(20*thickness)/2;i++) {
					int rnd_x=random.nextInt(10*thickness)-offset;
					int rnd_y=random.nextInt(10*thickness)-offset;
					
					Graphics2D sg=frames.get(current_frame).data.createGraphics();
					if(currentMouseButton==MouseEvent.BUTTON1) {
						sg.setColor(leftColour);
					}
					if(currentMouseButton==MouseEvent.BUTTON3) {
						sg.setColor(rightColour);
					}
					sg.drawLine(startx+rnd_x,starty+rnd_y,startx+rnd_x,starty+rnd_y);
					sg.dispose();
					
					Graphics2D dg=display_img.createGraphics();
					if(currentMouseButton==MouseEvent.BUTTON1) {
						dg.setColor(leftColour);
					}
					if(currentMouseButton==MouseEvent.BUTTON3) {
						dg.setColor(rightColour);
					}
					dg.drawLine(startx+rnd_x,starty+rnd_y,startx+rnd_x,starty+rnd_y);
					dg.dispose();
					
					display_label.repaint();
				}
				break;
		 }	
		 
		 startx=xa;
		 starty=ya;
		 
		 saved=false;
		 update_title();
	 }
	 
	 public void mouseMoved(MouseEvent e) {
	 }
	 
	// -- WINDOW HANDLING
	 public void windowClosed(WindowEvent e) {
		 System.out.println("closed Main window");
		 System.exit(0);
	 }
	 
	 /**
	  * With unsaved changes the answer only sets the default close operation. Swing applies that
	  * operation after the listeners return, so YES closes the window and NO keeps it open.
	  */
	 public void windowClosing(WindowEvent e) {
		 System.out.println("closing Main window");
		 if(!saved) {
			int choice=JOptionPane.showConfirmDialog(this,"Changes will be lost! Do you really want to exit?",
													 "Exit Confirmation : ",
					                                 JOptionPane.YES_NO_OPTION);
			if(choice==JOptionPane.YES_OPTION) {
				this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			}else if(choice==JOptionPane.NO_OPTION) {
				this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			}
		 }else {
			dispose();
		 }		
	 }
	 
	 public void windowDeactivated(WindowEvent e) {}
	 public void windowActivated(WindowEvent e) {}
	 public void windowDeiconified(WindowEvent e) {}
	 public void windowIconified(WindowEvent e) {}
	 public void windowOpened(WindowEvent e) {}

	// -- KEYBOARD HANDLING 
	 public void keyPressed(KeyEvent ke) {
		switch(ke.getKeyCode()) {
			case KeyEvent.VK_LEFT:
	    		if((current_frame-1)>=0) {
	    			int panel_w=thumbpanel.getWidth();
	    			// Estimates the thumbnail's x position assuming equal widths. For example, a
	    			// 1000-pixel panel with 10 frames moving to frame 3 gives 1000/10*3=300. The
	    			// division comes first, in integers.
	    			int thumb_x=panel_w/frames.size()*(current_frame-1);
	    			
	    			JScrollBar h=scrolly.getHorizontalScrollBar();
	    			// Scrolls left only when the strip is scrolled and the target lies left of the
	    			// visible area.
	    			if(h.getValue()>0) {
		    			if(thumb_x<h.getValue()) {	    				
		    				Point pt=new Point(thumb_x,0);
		    				scrolly.getViewport().setViewPosition(pt);
		    			}
	    			}
	    			frames.get(current_frame).make_thumb();
	    			thumb_label.get(current_frame).repaint();
	    			current_frame--;
	    			frames.get(current_frame).thumb_border();
	    			thumb_label.get(current_frame).repaint();	    			
					if(onion==true) {
						if(current_frame>0) {
							onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}					
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}
					display_label.repaint();
					
					set_status();						
					
					outerpanel.repaint();						
					thumbpanel.repaint();
	    		}
				break;
			case KeyEvent.VK_RIGHT:    		
	    		if((current_frame+1)<frames.size()) {	    			
	    			int panel_w=thumbpanel.getWidth();
	    			int thumb_x=panel_w/frames.size()*(current_frame+1);
	    			
	    			JScrollBar h=scrolly.getHorizontalScrollBar();
	    			// Scrolls only while the view has not yet reached the right end of the strip.
	    			if((h.getValue()+scrolly.getViewport().getWidth())<h.getMaximum()) {
	    				Point pt=new Point(thumb_x,0);
	    				scrolly.getViewport().setViewPosition(pt);
	    			}
	    			
	    			frames.get(current_frame).make_thumb();
	    			thumb_label.get(current_frame).repaint();
	    			current_frame++;
	    			frames.get(current_frame).thumb_border();
	    			thumb_label.get(current_frame).repaint();
					if(onion==true) {
						if(current_frame>0) {
							onion_bmp(frames.get(current_frame-1).data,frames.get(current_frame).data,display_img);
						}else {
							copy_bmp(frames.get(current_frame).data,display_img);
						}					
					}else {
						copy_bmp(frames.get(current_frame).data,display_img);
					}
					display_label.repaint();
	    			
					set_status();						
					
					outerpanel.repaint();						
					thumbpanel.repaint();					
	    		}
				break;		
		}
	}	 
	public void keyReleased(KeyEvent ke) {}
	public void keyTyped(KeyEvent ke) {}
	
	/**
	 * The constructor builds the window and makes it visible.
	 */
	public static void main(String[] args) {
		new Animator();
	}
}
