import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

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
    private volatile boolean finished = false;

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
        
        // Work that ended while the dialog was still being shown closes it once it is open.
        waitui.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (finished) {
                    waitui.dispose();
                }
            }
        });
        // Blocks this thread until the dialog is closed by setProgress(max) or done().
        if (!finished) {
            waitui.setVisible(true);
        }
        // Work that ended while the dialog was being built leaves it never shown: close it too.
        SwingUtilities.invokeLater(waitui::dispose);
    }

    /**
     * Set the progress of the wait dialog
     * @param value    
     */
    public void setProgress(int value) {
        // progressBar is null until run() has reached it.
        if (progressBar != null) {
            progressBar.setValue(value);
        }
        // The dialog closes itself only when the exact value max arrives. Callers pass a max of one
        // less than the item count, so the last index closes it.
        if (value == max) {
            done();
        }
    }

    public void done() {
        finished = true;
        // Disposed on the event thread only: two disposes of one dialog, one from another
        // thread, can leave that thread waiting for ever.
        if (waitui != null) {
            SwingUtilities.invokeLater(waitui::dispose);
        }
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
