/*
 * Asks the user where the current frame should be copied: to all frames, to all following frames,
 * or to a set number of frames. The constructor builds the radio buttons, spinner and OK/Cancel
 * buttons, then shows the dialog modally, so it returns only after the dialog is disposed. Button
 * clicks arrive in actionPerformed, which updates the public fields, so the caller reads cancel,
 * option and count once construction returns.
 */
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog that pops up for copy to many selection - which frames, and how many
 */
public class CopyToMany extends JDialog implements ActionListener {

    /**
     * Stays true unless OK is pressed, so closing the window also counts as a cancel.
     */
    public boolean cancel = true; //Check if they used cancel

    public int option = 0; //Value of button/option chosen
    /**
     * Filled only when OK is pressed with the third option selected; otherwise it keeps 0.
     */
    public int count = 0; //Value of spinner, 0 if not enabled

    JSpinner next_spin;

    public CopyToMany(Animator parent) {
        super(new Frame(), "Copy To Many");
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JPanel choicePane = new JPanel();
        choicePane.setLayout(new BoxLayout(choicePane, BoxLayout.Y_AXIS));
        choicePane.add(new JLabel("Copy current frame to..."));

        ButtonGroup group = new ButtonGroup();

        String[] labels = {"All frames", "All following frames", "The following number of frames"};
        int z = 0;
        for (String label : labels)
        {
            JRadioButton b = new JRadioButton(label);
            // The index in the command matches option in actionPerformed, e.g. the third button
            // sends "tick2" and sets option 2.
            b.setActionCommand("tick" + z);
            b.addActionListener(this);
            if (z == 0)
            {
                b.setSelected(true);
            }
            group.add(b);
            choicePane.add(b);
            z++;
        }

        // Starts at 10 and ranges from 1 to 100; it is enabled only while the third option is
        // selected.
        SpinnerNumberModel model = new SpinnerNumberModel(10, 1, 100, 1);
        next_spin = new JSpinner(model);
        choicePane.add(next_spin);
        next_spin.setEnabled(false);

        JPanel buttonPane = new JPanel();
        JButton ok_button = new JButton("OK");
        ok_button.addActionListener(this);
        ok_button.setActionCommand("ok");
        JButton cancel_button = new JButton("Cancel");
        cancel_button.addActionListener(this);
        cancel_button.setActionCommand("cancel");
        buttonPane.add(ok_button);
        buttonPane.add(cancel_button);

        contentPane.add(choicePane);
        contentPane.add(buttonPane);

        this.add(contentPane);
        this.pack();
        this.setLocationRelativeTo(parent);
        // With application modality this call blocks until actionPerformed or the close button
        // disposes the dialog.
        this.setVisible(true);
        // The hidden owner goes with the dialog
        getOwner().dispose();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        switch (ae.getActionCommand())
        {
            case "tick0":
                next_spin.setEnabled(false);
                option = 0;
                break;
            case "tick1":
                next_spin.setEnabled(false);
                option = 1;
                break;
            case "tick2":
                next_spin.setEnabled(true);
                option = 2;
                break;
            case "ok":
                cancel = false;
                if (option == 2)
                {
                    // The model was built from int arguments, so its value is an Integer and the
                    // cast holds.
                    count = (Integer) next_spin.getValue();
                }
                dispose();
                break;
            case "cancel":
                dispose();
                break;
        }
    }
}
