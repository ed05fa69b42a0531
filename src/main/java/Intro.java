/*
 * Shows a modal welcome dialog with usage tips, a home page button and, if its image resource
 * loads, an image button linking to a support page. Button clicks arrive in actionPerformed, which
 * maps each action command to openWebpage, opening the link in the system browser. Because the
 * dialog is modal, the constructor blocks in setVisible until the dialog closes, then disposes the
 * hidden owner frame it created.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class Intro extends JDialog implements ActionListener
{

	Font infofont = new Font("Verdana", Font.PLAIN, 12);
	Font myfont = new Font("Verdana", Font.PLAIN, 16);

	String[]pics={"topcashback.png"};
	String[]url={"https://www.topcashback.co.uk/ref/REFERRAL_ID"};
	
	/**
	 * Selects the matching entries of pics and url, so both arrays must share the same index.
	 */
	final int adnum=0;
	
 	public Intro()
	{
		super(new Frame(),"Welcome to Animator v0.4 (18/11/2024)");
		
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		
		JPanel bigPanel=new JPanel();
		bigPanel.setLayout(new BoxLayout(bigPanel,BoxLayout.PAGE_AXIS));

		JPanel p1 = new JPanel();
		p1.setBorder(new EmptyBorder(10,10,10,10));
		p1.setLayout(new BoxLayout(p1,BoxLayout.PAGE_AXIS));

		JLabel text1 =new JLabel("<html>"+
				"<b>How To Use</b>"+
				"<br>* Create your animation using line art first."+
				"<br>* Make use of the onion skin feature."+
				"<br>* Fill in the colours last."+
				"<br><br>"+
				"</html>");
		text1.setFont(myfont);
		p1.add(text1);

		JLabel text2 =new JLabel("<html>"+
				"<b>Home Page</b>"+
				"<br>Click the button below to find updates and more applications!"+
				"</html>");
		text2.setFont(myfont);
		p1.add(text2);
		
		JButton browser1 = new JButton("Visit https://animator.example");
		browser1.addActionListener(this);
		browser1.setActionCommand("home");
		p1.add(browser1);

		String msg5="<html>"+
				"<br><b>Support This Application</b>";
				msg5+="<br>Save money shopping online with the UK's";
				msg5+="<br>leading cashback website!";
				msg5+="<br>Click the button below to find out more!";
				msg5+="</html>";
		
		JLabel text3 =new JLabel(msg5);
		text3.setFont(myfont);
		p1.add(text3);
		
		try
			{
				// A missing resource or unreadable image is caught and printed, and the dialog is
				// shown without that button.
				BufferedImage img=ImageIO.read(getClass().getResource("ads/"+pics[adnum]));
				if(img!=null)
					{
						JButton button = new JButton();
						button.setIcon(new ImageIcon(img));
						button.setBorderPainted(false);
						button.addActionListener(this);
						button.setActionCommand("playasia");
						p1.add(button);
					}
			}
		  catch(Exception e){System.out.println(e);}

		// The BoxLayout set earlier is replaced here, so p1 alone fills the centre.
		bigPanel.setLayout(new BorderLayout());
		bigPanel.add(p1,BorderLayout.CENTER);
	
		add(bigPanel);
		pack();

		setLocationRelativeTo(null);

		setVisible(true);
		// The hidden owner goes with the dialog
		getOwner().dispose();
 	}
	
	
 	//==================================================
	//== Functions...

	public static void openWebpage(String urlString)
		{
			try
				{
					// Any failure, such as a malformed address or no desktop browser support, only
					// prints a stack trace.
					Desktop.getDesktop().browse(new URL(urlString).toURI());
				}
			catch(Exception e)
				{
					e.printStackTrace();
				}
		}

 	//==================================================
 	//== GUI Activity!

	public void actionPerformed(ActionEvent v)
		{
			switch(v.getActionCommand())
				{
					case "home":
						openWebpage("https://animator.example");
					break;
					
					case "playasia":
						openWebpage(url[adnum]);
					break;
					
					
					case "close":
						dispose();
					break;
				}
		}


	
	
}
