import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Display progress bar for long operations, optional cancel progress button
 */
public class PleaseWait extends Thread implements ActionListener {
    private int max;
    private boolean cancel = false;
    private Animator parent;
    private JDialog waitui;
    private JProgressBar progressBar;
    private JButton cancel_button;
    private String message;

    PleaseWait(Animator parent, int max, String message) {
        this.parent = parent;
        this.max = max;
        this.message = message;
    }

    /**
     * Create a Wait dialog box to show long operation progress
     */
    public void run() {
        waitui = new JDialog();
        waitui.setTitle("Please Wait...");
        // The dialog has no size yet when this runs, so the position is worked out before pack and
        // may be off-centre.
        waitui.setLocationRelativeTo(parent);
        waitui.setModal(true);
        JPanel p = new JPanel();
        LayoutManager boxLayout = new BoxLayout(p,BoxLayout.PAGE_AXIS);
        p.setLayout(boxLayout);
        JLabel l = new JLabel(message);
        l.setAlignmentX(Component.CENTER_ALIGNMENT);
        p.add(l);
        progressBar = new JProgressBar(0, max);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        p.add(progressBar);

        cancel_button = new JButton("Cancel");
        cancel_button.setAlignmentX(Component.CENTER_ALIGNMENT);
        cancel_button.addActionListener(this);
        cancel_button.setActionCommand("cancel");
        p.add(cancel_button);

        waitui.add(p);
        waitui.pack();
        
        // Blocks this thread until the dialog is hidden by setProgress(max) or done().
        waitui.setVisible(true);
    }

    /**
     * Set the progress of the wait dialog
     * @param value    
     */
    public void setProgress(int value) {
        // progressBar is null until run() has reached it. waitui can also still be null, so
        // setProgress(max) or done() called too early throws.
        if (progressBar != null) {
            progressBar.setValue(value);
        }
        // The dialog hides itself only when the exact value max arrives. Callers pass a max of one
        // less than the item count, so the last index closes it.
        if (value == max) {
            waitui.setVisible(false);
        }
    }

    public void done() {
        waitui.setVisible(false);
    }

    /**
     * Check if this wait dialog has been canceled or not
     * @return    true if canceled, false otherwise
     */
    public boolean isCanceled() {
        return(cancel);
    }

    /**
     * Respond to UI actions
     */
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "cancel":
                // Cancel only sets a flag; the worker stops at its next isCanceled check.
                cancel_button.setEnabled(false);
                cancel = true;
                break;
        }    
    }
}
