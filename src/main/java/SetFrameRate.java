/*
 * Asks for a frame rate in a modal dialog whose spinner starts at the Animator's fps and allows 1
 * to 50. The constructor does not return until OK, Cancel or closing the window disposes the
 * dialog; the caller then reads rate, which holds the chosen value after OK and -1 otherwise.
 */
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SetFrameRate extends JDialog implements ActionListener
{
    public boolean cancel = true;
    public int rate = -1;

    JSpinner new_rate;

    public SetFrameRate( Animator here)
    {
        super (new Frame(), "Frame Rate");
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL); 
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        setResizable(false);

        JPanel main_panel = new JPanel();
        main_panel.setLayout(new BoxLayout(main_panel, BoxLayout.PAGE_AXIS));

        JPanel inputPane = new JPanel();
        inputPane.add(new JLabel("<html>Enter the frame rate for<br>this animation</html>"));

        JPanel inputPane2 = new JPanel();

        // SpinnerNumberModel throws IllegalArgumentException if here.fps is outside 1 to 50, so
        // the Animator's fps must already be in that range.
        SpinnerNumberModel model = new SpinnerNumberModel(here.fps, //initial value 
            1, //min 
            50, //max 
            1); //step  

        new_rate = new JSpinner(model); 
        inputPane2.add(new_rate);

        JPanel userPanel = new JPanel();
        JButton ok_button;
        ok_button = new JButton("OK");
        ok_button.addActionListener(this);
        ok_button.setActionCommand("ok");

        JButton cancel_button;
        cancel_button = new JButton("Cancel");
        cancel_button.addActionListener(this);
        cancel_button.setActionCommand("cancel");

        userPanel.add(ok_button);
        userPanel.add(cancel_button);

        main_panel.add(inputPane);
        main_panel.add(inputPane2);
        main_panel.add(userPanel);

        add(main_panel);

        pack();

        setLocationRelativeTo(here);

        // The dialog is application-modal, so this call blocks until actionPerformed or the close
        // button disposes it.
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
                // The model was built from ints, so the spinner's value is an Integer and the cast
                // holds.
                rate = (Integer)new_rate.getValue();
                dispose();
                break;

            case "cancel":
                // -1 marks a cancel. The cancel flag is never cleared here, so only rate tells OK
                // apart from Cancel; closing the window leaves rate at -1 too.
                rate = -1;
                dispose();
                break;

            default:
                break;
        }
    }










}
