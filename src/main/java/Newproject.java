/*
 * Shows a modal dialog where the user either picks settings for a new animation or chooses image
 * files to import, and leaves the answers in public fields. The settings are one of four
 * resolutions, an initial frame count and rate, and a background colour. The constructor builds
 * the panels and shows the dialog, and actionPerformed, fed by every button, writes width, height,
 * frames, fps, bgColour and filelist. Create sets option to 1 and Import to 2, while Cancel or
 * closing the window leaves it 0. The caller reads the fields once the constructor returns, which
 * happens only after the dialog is disposed.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class Newproject extends JDialog implements ActionListener {
    /**
     * These start at 320 x 200 to match the radio button preselected below, and only a click on
     * another resolution button changes them.
     */
    public int width = 320;
    public int height = 200;
    /**
     * Both stay 0 unless Create or a successful Import sets them.
     */
    public int frames;
    public int fps;
    public Color bgColour = Color.WHITE;
    /**
     * This is 0 until Create sets 1 or Import sets 2, so a caller can tell a closed dialog from
     * either choice.
     */
    public int option = 0;
    private JButton bg_button;
    JSpinner initial_frames;
    JSpinner initial_rate;
    /**
     * Only Import fills this, with one path string per chosen file, in the order the file dialog
     * returns them.
     */
    public Vector<String> filelist = new Vector<>();

    public Newproject(Animator parent) {
        // The owner is a new hidden Frame, not the parent; the parent is used only to place the
        // dialog.
        super(new Frame(), "New Project");
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Closing the window disposes the dialog just like Cancel, which ends the modal wait with
        // option still 0.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // Main panel
        JPanel main = new JPanel();
        LayoutManager boxLayout = new BoxLayout(main,BoxLayout.PAGE_AXIS);
        main.setLayout(boxLayout);

        // Create new aminmation
        JPanel create = new JPanel();
        TitledBorder frame_title = new TitledBorder("Standard Project");
        create.setBorder(frame_title);
        LayoutManager createLayout = new BoxLayout(create,BoxLayout.PAGE_AXIS);
        create.setLayout(createLayout);

        // Create two panels for the left and right parts
        JPanel create1 = new JPanel();
        LayoutManager hgridLayout = new GridLayout(1, 2);
        create1.setLayout(hgridLayout);

        JPanel sub1 = new JPanel();
        LayoutManager sub1Layout = new BoxLayout(sub1, BoxLayout.PAGE_AXIS);
        sub1.setLayout(sub1Layout);
        // Create a label
        JLabel l1 = new JLabel("Resolution");
        sub1.add(l1);  
        
        // Create the radio buttons
        // Group the radio buttons.
        ButtonGroup group = new ButtonGroup();
        String[] resolutions = {"160 x 100","320 x 200","320 x 240", "480 x 360"};
        int i = 0;
        for (String d:resolutions) {
            JRadioButton rb = new JRadioButton(d);
            // The action command is the label itself, and actionPerformed matches these exact
            // strings to set width and height, so a changed or added label needs a matching case
            // there.
            rb.setActionCommand(d);
            rb.addActionListener(this);
            // Index 1 is "320 x 200", the start values of width and height.
            if (i == 1) {
                rb.setSelected(true);
            }
            i = i + 1;
            group.add(rb);
            sub1.add(rb);
        }
        create1.add(sub1);
        // Right side
        JPanel sub = new JPanel();

        JPanel sub2 = new JPanel();
        LayoutManager sub2Layout = new BoxLayout(sub2, BoxLayout.Y_AXIS);
        sub2.setLayout(sub2Layout);
        // Select initial number of frames
        JLabel l3 = new JLabel("Initial Frame Count");
        // It starts at 10 and is limited to 1 through 99 in steps of 1, so frames is at least 1
        // after Create.
        SpinnerNumberModel s1 = new SpinnerNumberModel(10, 1, 99, 1);
        initial_frames = new JSpinner(s1);
        sub2.add(l3);
        sub2.add(initial_frames);
        // Frame rate spinner
        JLabel l1b = new JLabel("Initial Frame Rate");
        // Create the model for the spinner
        SpinnerNumberModel s2 = new SpinnerNumberModel(7, 1, 50, 1);
        initial_rate = new JSpinner(s2);

        sub2.add(l1b);
        sub2.add(initial_rate);
        // Background colour
        JLabel l2 = new JLabel("Background Colour");
        bg_button = new JButton("Click to select");
        // The button's background shows the chosen colour and is reset with each new choice.
        bg_button.setBackground(bgColour);
        bg_button.setActionCommand("color");
        bg_button.addActionListener(this);        
        sub2.add(l2);
        sub2.add(bg_button);

        sub.add(sub2);

        create1.add(sub);
        create.add(create1);

        // Right bottom buttons
        JPanel b1 = new JPanel();
        b1.setLayout(new FlowLayout(FlowLayout.RIGHT));
        b1.setBackground(Color.WHITE);
        JButton create_button = new JButton("Create");
        create_button.addActionListener(this);
        create_button.setActionCommand("create");
        b1.add(create_button);

        create.add(b1);

        // Import images

        JPanel importit = new JPanel();
        TitledBorder imp_title = new TitledBorder("Bulk Image Import");
        importit.setBorder(imp_title);

        JLabel im_label = new JLabel("<html>Import images to create a slideshow,<br> one picture per frame</html>");
        JButton import_button = new JButton("Import");
        import_button.addActionListener(this);
        import_button.setActionCommand("import");
        importit.add(im_label);
        importit.add(import_button);

        // Add bottom buttons
        JPanel bottom = new JPanel();
        bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton cancel_button = new JButton("Cancel");
        cancel_button.addActionListener(this);
        cancel_button.setActionCommand("cancel");
        bottom.add(cancel_button);

        main.add(create);
        main.add(importit);
        main.add(bottom);
        add(main);
        pack();
        setLocationRelativeTo(parent);
        // This must follow the layout: with modality on, it does not return until dispose is
        // called. The hidden owner then goes with the dialog.
        setVisible(true);
        getOwner().dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands come from the radio labels and the setActionCommand calls above; any other
        // string falls through with no effect.
        switch (e.getActionCommand()) {
            case "color":
                // Set background colour
                Color color = JColorChooser.showDialog(this, "Default background colour", bgColour);
                // showDialog returns null when the chooser is cancelled, so the previous colour is
                // kept.
                if (color != null) {
                    bgColour = color;
                    bg_button.setBackground(bgColour);
                }
                break;
            case "160 x 100":
                width = 160;
                height = 100;
                break;
            case "320 x 200":
                width = 320;
                height = 200;
                break;
            case "320 x 240":
                width = 320;
                height = 240;
                break;
            case "480 x 360":
                width = 480;
                height = 360;
                break;
            case "create":
                // The spinners are read only here; with integer models getValue returns an
                // Integer, which the cast unboxes.
                frames = (int) initial_frames.getValue();
                fps = (int) initial_rate.getValue();
                System.out.println("Create");
                System.out.println("Res:"+width+" x "+height);
                System.out.println("Frames:"+frames);
                System.out.println("Rate:"+fps);
                // option must be set before dispose, because dispose releases the constructor's
                // modal wait and the caller then reads the fields.
                option = 1;
                dispose();
                break;  
            case "import":
                System.out.println("Import");
                // Allow multiple image files to import
                FileDialog fd = new FileDialog(this,"Open File", FileDialog.LOAD);
                fd.setFile("*.jpg;*.png");
                // Can open multiple files
                fd.setMultipleMode(true);
                fd.setVisible(true);
                // An empty array means the file dialog was cancelled; the project dialog then
                // stays open so the user can choose again.
                int rval = fd.getFiles().length;
                if (rval > 0) {
                    for (File f:fd.getFiles()) {
                        System.out.println("F:"+f);
                        // Each File is stored as its toString path text.
                        filelist.add(""+f);
                    }
                    // There is one picture per frame, so 5 files give 5 frames, played at 1 frame
                    // per second.
                    frames = filelist.size();
                    fps = 1;
                    option = 2;    // Import
                    dispose();    
                } else {
                    System.out.println("Import Cancelled!");
                }         
                    break;  
            case "cancel":
                // Cancel only disposes, leaving option at 0 even if a resolution or colour was
                // already picked.
                dispose();
                break;
        }
  }    
}
