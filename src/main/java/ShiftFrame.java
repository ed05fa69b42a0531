/*
 * Asks for a horizontal and vertical pixel shift, and whether pixels pushed off one edge wrap to
 * the other, in a modal dialog prefilled from the constructor arguments. The constructor blocks
 * until the dialog is disposed. The caller then checks cancel, which becomes false only when OK is
 * pressed with both fields valid, and reads xdir, ydir and rotate.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ShiftFrame extends JDialog implements ActionListener
{
    /**
     * Stays true on Cancel, on closing the window, and while a rejected entry keeps the dialog
     * open.
     */
    public boolean cancel = true;
    /**
     * These start at 0 and false: the constructor parameters of the same names only prefill the
     * controls, so an empty field after OK leaves that shift at 0, not at the value passed in.
     */
    public int xdir;
    public int ydir;
    public boolean rotate;

    JSpinner new_rate;
    JTextField horiz_input;
    JTextField vert_input;
    JCheckBox rotate_tick;

    public ShiftFrame( Animator here, int xdir, int ydir, boolean rotate)
    {
        super (new Frame(), "Shift Image");
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL); 
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        setResizable(false);

        JPanel main_panel = new JPanel();
        main_panel.setLayout(new BoxLayout(main_panel, BoxLayout.PAGE_AXIS));

        JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        helpPanel.add(new JLabel("Shift the current image by the following number of pixels:"));

        main_panel.add(helpPanel);


        JPanel textfieldPanel = new JPanel(new GridBagLayout()); 
        GridBagConstraints c = new GridBagConstraints();

        JLabel horiz_label = new JLabel("Horizontal:");
        horiz_input = new JTextField(10);
        horiz_input.setText(Integer.toString(xdir));

        
        c.gridx = 0;
        c.gridy = 0;
        textfieldPanel.add(horiz_label, c);
        c.gridx = 1;
        c.gridy = 0;
        textfieldPanel.add(horiz_input, c);
        c.gridx = 2;
        c.gridy = 0;
        textfieldPanel.add(new JLabel("+ Right / - Left"), c);


        JLabel vert_label = new JLabel("Vertical:");
        vert_input = new JTextField(10);
        vert_input.setText(Integer.toString(ydir));

        c.gridx = 0;
        c.gridy = 1;
        textfieldPanel.add(vert_label, c);
        c.gridx = 1;
        c.gridy = 1;
        textfieldPanel.add(vert_input, c);
        c.gridx = 2;
        c.gridy = 1;
        textfieldPanel.add(new JLabel("+ Up / - Down"), c);

        main_panel.add(textfieldPanel);

        JPanel rotateTickPanel = new JPanel();

        rotateTickPanel.setBorder(new TitledBorder("Rotate"));
        rotateTickPanel.setBackground(Color.WHITE);

        rotate_tick = new JCheckBox("Move off-screen section to opposite side");
        if (rotate) {
            rotate_tick.setSelected(true);
        } else {
            rotate_tick.setSelected(false);
        }
        rotateTickPanel.add(rotate_tick);
        main_panel.add(rotateTickPanel);



        JPanel button_panel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        JButton ok_button;
        ok_button = new JButton("OK");
        ok_button.addActionListener(this);
        ok_button.setActionCommand("ok");

        JButton cancel_button;
        cancel_button = new JButton("Cancel");
        cancel_button.addActionListener(this);
        cancel_button.setActionCommand("cancel");

        button_panel.add(ok_button);
        button_panel.add(cancel_button);
        main_panel.add(button_panel);

        add(main_panel);

        pack();

        setLocationRelativeTo(here);

        // Blocks here until actionPerformed or the close button disposes the dialog, since it is
        // application-modal.
        setVisible(true);
        // The hidden owner goes with the dialog
        getOwner().dispose();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        String ac = e.getActionCommand();
        switch(ac)
        {
            case "ok":
                // An empty field leaves that direction at 0; text that is not a whole number,
                // spaces aside, keeps the dialog open with a message.
                try {
                    if (horiz_input.getText().trim().length() > 0) {
                        // parseInt accepts a leading minus sign, so -5 is taken as the leftward
                        // shift the label describes; a value beyond the int range also throws and
                        // shows the message.
                        xdir = Integer.parseInt(horiz_input.getText().trim());
                    }
                    // If the horizontal value parsed but this one fails, xdir keeps its new value
                    // while cancel stays true.
                    if (vert_input.getText().trim().length() > 0) {
                        ydir = Integer.parseInt(vert_input.getText().trim());
                    }
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(this, "Please enter whole numbers of pixels.", "Not a whole number", JOptionPane.WARNING_MESSAGE);
                    break;
                }
                // rotate is only ever set to true here, never back to false, so it stays false
                // unless the box is ticked.
                if (rotate_tick.isSelected())
                {
                    rotate = true;
                }
                // The only place cancel becomes false, reached only after both fields parsed.
                cancel = false;
                dispose();
                break;

            case "cancel":
                dispose();
                break;

            default:
                break;
        }
    }










}
