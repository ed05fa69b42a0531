/*
 * Test helpers that build an Animator on the Swing event thread, feed it action commands and mouse
 * events through invokeAndWait, and answer its modal dialogs. A command that opens a modal dialog
 * blocks the caller until that dialog closes, so a watcher thread must start before the command;
 * it finds the dialog and queues the answer onto the event thread, which the dialog's own event
 * loop then runs. The helpers also read frame pixels and write two-colour PNG files for tests.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a person does: commands, mouse events, and the buttons of modal dialogs
 * pressed from another thread while the command waits for them.
 */
class GuiHelper {
    static Animator start() throws Exception {
        AnimFrame.colour = 0xffffffff; // a New Project colour stays for later frames
        // A one-element array lets the lambda hand back the Animator built on the event thread;
        // invokeAndWait returns only after it is stored.
        Animator[] a = new Animator[1];
        SwingUtilities.invokeAndWait(() -> a[0] = new Animator());
        return a[0];
    }

    static void command(Animator a, String cmd) throws Exception {
        SwingUtilities.invokeAndWait(() -> a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, cmd)));
    }

    /** Runs cmd while action is done, on the event thread, to the dialog titled title. */
    static void command(Animator a, String cmd, String title, Consumer<Dialog> action) throws Exception {
        Thread t = on_dialog(title, action);
        command(a, cmd);
        t.join();
    }

    static void command(Animator a, String cmd, String title, String button) throws Exception {
        command(a, cmd, title, d -> click(d, button));
    }

    static Thread on_dialog(String title, Consumer<Dialog> action) {
        Thread t = new Thread(() -> {
            // Polls 200 times, 50 ms apart, for about ten seconds; if no showing dialog has that
            // title, the thread ends without acting and join returns.
            for (int n = 0; n < 200; n++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) {
                        // Queued rather than run here, so the action touches Swing on the event
                        // thread.
                        SwingUtilities.invokeLater(() -> action.accept((Dialog) w));
                        return;
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        t.start();
        return t;
    }

    static List<Component> components(Container c) {
        List<Component> all = new ArrayList<>();
        for (Component k : c.getComponents()) {
            all.add(k);
            // Depth first, each container before its children, which fixes which button click
            // finds first.
            if (k instanceof Container) all.addAll(components((Container) k));
        }
        return all;
    }

    static void click(Container c, String text) {
        for (Component k : components(c)) {
            // Only the first button whose text matches exactly is pressed; with no match nothing
            // happens.
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                ((AbstractButton) k).doClick();
                return;
            }
        }
    }

    static void mouse(Component c, int id, int x, int y, int button) throws Exception {
        // Every button other than BUTTON1 gets the BUTTON3 mask, so BUTTON2 is sent with the
        // right-button mask.
        int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, 1, false, button)));
    }

    /** Waits for every running thread of this class, such as a save the program started. */
    static void join_all(Class<?> type) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Checks a snapshot of live threads; threads started after it are not waited for.
            if (type.isInstance(t)) {
                t.join();
            }
        }
    }

    static int rgb(Animator a, int frame, int x, int y) {
        // Dropping alpha makes opaque white 0xffffffff read as 0xffffff.
        return a.frames.get(frame).data.getRGB(x, y) & 0xffffff;
    }

    static String image(Path dir, String name, int w, int h, Color left, Color right) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(left);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(right);
        // The right half takes the odd column: with w = 5, left gets 2 columns and right gets 3.
        g.fillRect(w / 2, 0, w - w / 2, h);
        g.dispose();
        File f = dir.resolve(name).toFile();
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

}
