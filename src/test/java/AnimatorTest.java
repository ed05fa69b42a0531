/*
 * Drives the main Animator window through its menus and dialogs. Each test starts a fresh window
 * with GuiHelper.start, runs one command or dialog, then checks the frame list, pixels, status
 * label, saved flag and title. Dialog answers are passed with the command as a button name or a
 * callback, or set up with on_dialog before the action that opens the dialog. The two static
 * helpers close a window through its own close handling and count the windows on screen, so a test
 * can check that an action leaves no extra window or dialog behind.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnimatorTest {
    /**
     * JUnit gives each test a fresh directory, used here for the pictures written for bulk import.
     */
    @TempDir
    Path dir;

    /**
     * Posts WINDOW_CLOSING instead of disposing, so the window's own close handler runs, as it
     * would for a click on its close box.
     */
    static void close(Window w) {
        w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Counts every window the JVM knows that is on screen, so a count taken before an action can
     * be compared with one taken after.
     */
    static int showing() {
        int n = 0;
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) n++;
        }
        return n;
    }

    @Test
    void start_shows_one_blank_frame_and_five_menus() throws Exception {
        Animator a = GuiHelper.start();
        assertTrue(a.isShowing());
        assertEquals(1, a.frames.size());
        assertEquals(320, a.frames.get(0).data.getWidth());
        assertEquals(200, a.frames.get(0).data.getHeight());
        // The blank frame is all white, so it holds exactly one colour.
        assertEquals(1, a.frames.get(0).coloursUsed());
        assertEquals(0xffffff, GuiHelper.rgb(a, 0, 0, 0));
        String[] menus = {"File", "Edit", "Frame", "Image", "Help"};
        assertEquals(5, a.menuBar.getMenuCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(menus[i], a.menuBar.getMenu(i).getText());
        }
        assertEquals("Frame 1 / 1 @ 5 fps", a.info_label.getText());
    }

    @Test
    void file_menu_reaches_open_project() throws Exception {
        Animator a = GuiHelper.start();
        JMenu file = a.menuBar.getMenu(0);
        JMenuItem found = null;
        for (Component c : file.getMenuComponents()) {
            if (c instanceof JMenuItem && "Open Project...".equals(((JMenuItem) c).getText())) {
                found = (JMenuItem) c;
            }
        }
        assertNotNull(found);
        assertTrue(found.isEnabled());
        assertEquals("Open Project...", found.getActionCommand());
        // The Animator itself listens, so the item's action command is the text it dispatches on.
        assertSame(a, found.getActionListeners()[0]);
    }

    @Test
    void new_project_create_and_cancel() throws Exception {
        Animator a = GuiHelper.start();
        // Marking the project unsaved makes New ask about unsaved changes first; on_dialog answers
        // Yes before the New Project dialog opens.
        a.saved = false;
        GuiHelper.on_dialog("Unsaved Changes", d -> GuiHelper.click(d, "Yes"));
        GuiHelper.command(a, "New", "New Project", d -> {
            Newproject np = (Newproject) d;
            np.initial_frames.setValue(3);
            np.initial_rate.setValue(12);
            np.bgColour = Color.RED;
            GuiHelper.click(np, "Create");
        });
        assertEquals(3, a.frames.size());
        assertEquals(3, a.thumb_label.size());
        for (int f = 0; f < 3; f++) {
            assertEquals(0xff0000, GuiHelper.rgb(a, f, 5, 5));
        }
        assertEquals("Frames 1 / 3 @ 12 fps", a.info_label.getText());
        // A newly created project counts as saved, so the title carries no leading star.
        assertTrue(a.saved);
        assertFalse(a.getTitle().startsWith("*"));

        // Cancel must leave both the three frames and the rate of 12 as they were.
        GuiHelper.command(a, "New", "New Project", "Cancel");
        assertEquals(3, a.frames.size());
        assertEquals(12, a.fps);
    }

    @Test
    void new_project_makes_the_size_shown_selected() throws Exception {
        Animator a = GuiHelper.start();
        // A one-element array lets the dialog callback, a lambda, pass back the text of the
        // selected size button.
        String[] shown = new String[1];
        GuiHelper.command(a, "New", "New Project", d -> {
            for (Component c : GuiHelper.components(d)) {
                if (c instanceof JRadioButton && ((JRadioButton) c).isSelected()) {
                    shown[0] = ((JRadioButton) c).getText();
                }
            }
            GuiHelper.click(d, "Create");
        });
        assertEquals(shown[0], a.width + " x " + a.height);
        assertEquals(a.width, a.frames.get(0).data.getWidth());
    }

    @Test
    void bulk_import_one_picture_per_frame() throws Exception {
        String red = GuiHelper.image(dir, "r.png", 320, 200, Color.RED, Color.RED);
        String blue = GuiHelper.image(dir, "b.png", 160, 100, Color.BLUE, Color.BLUE);
        Animator a = GuiHelper.start();
        // what the dialog's Import button does once its file dialog returns two files
        GuiHelper.command(a, "New", "New Project", d -> {
            Newproject np = (Newproject) d;
            np.filelist.add(red);
            np.filelist.add(blue);
            np.frames = 2;
            np.fps = 1;
            np.option = 2;
            np.dispose();
        });
        assertEquals(2, a.frames.size());
        assertEquals(0xff0000, GuiHelper.rgb(a, 0, 0, 0));
        // The 160 x 100 picture is centred without scaling: x from (320-160)/2 = 80 to 239 and y
        // from 50 to 149, so (160,100) is blue while the corner keeps the white background.
        assertEquals(0x0000ff, GuiHelper.rgb(a, 1, 160, 100));
        assertEquals(0xffffff, GuiHelper.rgb(a, 1, 0, 0));
        assertEquals("Frames 1 / 2 @ 1 fps", a.info_label.getText());
        // Unlike Create, an import leaves the project unsaved and the title starred.
        assertFalse(a.saved);
        assertTrue(a.getTitle().startsWith("*"));
    }

    @Test
    void set_rate_ok_and_close() throws Exception {
        Animator a = GuiHelper.start();
        GuiHelper.command(a, "Set Rate", "Frame Rate", d -> {
            ((SetFrameRate) d).new_rate.setValue(12);
            GuiHelper.click(d, "OK");
        });
        assertEquals(12, a.fps);
        assertEquals("Frames 1 / 1 @ 12 fps", a.info_label.getText());
        // Closing the rate dialog with its close box keeps the rate set earlier.
        GuiHelper.command(a, "Set Rate", "Frame Rate", AnimatorTest::close);
        assertEquals(12, a.fps);
    }

    @Test
    void exit_with_unsaved_changes_answered_no_stays_open() throws Exception {
        Animator a = GuiHelper.start();
        a.saved = false;
        GuiHelper.command(a, "Exit", "Exit Confirmation : ", "No");
        assertTrue(a.isDisplayable());
        // The close is sent on the event thread, where the confirmation blocks until the helper
        // thread started here clicks No; join waits for that thread before the check.
        Thread t = GuiHelper.on_dialog("Exit Confirmation : ", d -> GuiHelper.click(d, "No"));
        SwingUtilities.invokeAndWait(() -> close(a));
        t.join();
        assertTrue(a.isDisplayable());
    }

    @Test
    void about_and_debug() throws Exception {
        Animator a = GuiHelper.start();
        boolean[] seen = new boolean[1];
        GuiHelper.command(a, "About", "Welcome to Animator v0.4 (18/11/2024)", d -> {
            seen[0] = true;
            close(d);
        });
        assertTrue(seen[0]);

        // The two new colours plus the white background give three.
        a.frames.get(0).data.setRGB(1, 1, 0xff0000);
        a.frames.get(0).data.setRGB(2, 1, 0x00ff00);
        assertEquals(3, a.frames.get(0).coloursUsed());
        String[] message = new String[1];
        GuiHelper.command(a, "Debug", "Current Project", d -> {
            for (Component c : GuiHelper.components(d)) {
                // The text is taken from the JOptionPane inside the dialog, not from the dialog's
                // title.
                if (c instanceof JOptionPane) message[0] = "" + ((JOptionPane) c).getMessage();
            }
            GuiHelper.click(d, "OK");
        });
        assertTrue(message[0].contains("Width:320\nHeight:200\nFrames:1\nFPS:5"), message[0]);
        assertTrue(message[0].endsWith("Colours:3"), message[0]);
    }

    @Test
    void advert_button_logs_its_address_only() throws Exception {
        Animator a = GuiHelper.start();
        int windows = showing();
        // Standard output is captured for the click and restored in finally, so later tests print
        // normally even if the click throws.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true));
        try {
            SwingUtilities.invokeAndWait(() -> a.bar_button[14].doClick());
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("Going to http"), log.toString());
        // The same window count as before means the button opened no window.
        assertEquals(windows, showing());
    }

    @Test
    void finished_wait_leaves_no_dialog() throws Exception {
        // Twenty short waits are ended alternately by done and by setProgress(1); join(5000)
        // bounds each wait so a stuck thread cannot hang the test.
        for (int i = 0; i < 20; i++) {
            PleaseWait pw = new PleaseWait(null, 1, "Saving...");
            pw.start();
            if (i % 2 == 0) {
                pw.done();
            } else {
                pw.setProgress(1);
            }
            pw.join(5000);
        }
        // An empty task on the event thread runs after any disposal queued before it, so every
        // dialog has had its chance to close before the check.
        SwingUtilities.invokeAndWait(() -> { });
        for (Window w : Window.getWindows()) {
            assertFalse(w.isDisplayable() && w instanceof Dialog && ((Dialog) w).getTitle().equals("Please Wait..."));
        }
    }
}
