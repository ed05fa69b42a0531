/*
 * Tests the editing commands on a running Animator: undo, onion skin, frame insert, delete and
 * move, flip, mirror, shift, copy, blend, clear, the pen, spray and fill tools, playback, and
 * frame choice by thumbnail and keys. Most tests mark each frame's top-left pixel with its index,
 * so after a reordering the marks helper can read back the order and check that the frame list,
 * thumbnail labels and thumbnail panel still agree. Pixels are read either from the stored frame
 * or from the display image, to show that a command updates both. Mouse and key input go to the
 * display label or straight to keyPressed on the event thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EditTest {
    /**
     * Reads the stored frame's pixel, not the picture on screen.
     */
    static int rgb(Animator a, int frame, int x, int y) {
        return GuiHelper.rgb(a, frame, x, y);
    }

    /**
     * Masks off the alpha byte so the value compares with 0xRRGGBB constants.
     */
    static int shown(Animator a, int x, int y) {
        return a.display_img.getRGB(x, y) & 0xffffff;
    }

    /**
     * Writes the raw colour at (0,0); with an index as the colour, frame 2 gets 0x000002, which
     * rgb reads back as 2.
     */
    static void mark(Animator a, int frame, int colour) {
        a.frames.get(frame).data.setRGB(0, 0, colour);
    }

    /** An Animator with n blank frames, each marked at 0,0 with its index, the first current. */
    static Animator frames(int n) throws Exception {
        // Starting gives one frame, so n-1 adds make n; marks are set only once every frame
        // exists.
        Animator a = GuiHelper.start();
        for (int i = 1; i < n; i++) {
            GuiHelper.command(a, "add");
        }
        for (int i = 0; i < n; i++) {
            mark(a, i, i);
        }
        // Each add leaves the new frame current, so the helper returns to the first frame.
        SwingUtilities.invokeAndWait(() -> a.gotoFrame(0));
        return a;
    }

    /**
     * Besides the marks, each thumbnail label must sit at the same index in thumbpanel and show
     * its own frame's thumb image, so any reordering has to keep all three lists in step.
     */
    static void marks(Animator a, int... want) {
        assertEquals(want.length, a.frames.size());
        assertEquals(want.length, a.thumb_label.size());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], rgb(a, i, 0, 0), "frame " + i);
            assertSame(a.thumb_label.get(i), a.thumbpanel.getComponent(i));
            assertSame(a.frames.get(i).thumb, ((ImageIcon) a.thumb_label.get(i).getIcon()).getImage());
        }
    }

    /**
     * Only one drag event is sent, so the tool must draw from the press point to the drag point
     * itself; a stroke from x 10 to 30 is checked at x 20.
     */
    static void stroke(Animator a, int button, int x0, int y0, int x1, int y1) throws Exception {
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_PRESSED, x0, y0, button);
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_DRAGGED, x1, y1, button);
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_RELEASED, x1, y1, button);
    }

    static void key(Animator a, int code) throws Exception {
        // Calls keyPressed directly on the event thread, so the test does not depend on which
        // component holds focus.
        SwingUtilities.invokeAndWait(() -> a.keyPressed(new KeyEvent(a, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    void undo_restores_the_frame() throws Exception {
        Animator a = GuiHelper.start();
        GuiHelper.command(a, "Undo"); // nothing saved yet
        assertEquals(1, a.frames.get(0).coloursUsed());
        assertEquals(0xffffff, rgb(a, 0, 0, 0));
        GuiHelper.command(a, "pen");
        stroke(a, MouseEvent.BUTTON1, 10, 10, 30, 10);
        // The left button draws in black, and any edit marks the project unsaved.
        assertEquals(0, rgb(a, 0, 20, 10));
        assertFalse(a.saved);
        GuiHelper.command(a, "undo");
        assertEquals(0xffffff, rgb(a, 0, 20, 10));
        // Undo must refresh the display as well as the stored frame.
        assertEquals(0xffffff, shown(a, 20, 10));
    }

    @Test
    void onion_skin() throws Exception {
        // Frame 1 is made current; with onion skin on, frame 0's black pixel under frame 1's white
        // shows as 0x888888, frame 1's own red wins at (6,6), and white over white stays white.
        Animator a = frames(2);
        a.frames.get(0).data.setRGB(5, 5, 0x000000);
        a.frames.get(0).data.setRGB(6, 6, 0x404040);
        a.frames.get(1).data.setRGB(6, 6, 0xff0000);
        key(a, KeyEvent.VK_RIGHT);
        GuiHelper.command(a, "onion");
        assertEquals(0x888888, shown(a, 5, 5));
        assertEquals(0xff0000, shown(a, 6, 6));
        assertEquals(0xffffff, shown(a, 7, 7));
        // Frame 0 has no frame before it, so it shows plain; the second onion command turns the
        // skin off again.
        key(a, KeyEvent.VK_LEFT); // first frame: plain
        assertEquals(0x000000, shown(a, 5, 5));
        key(a, KeyEvent.VK_RIGHT);
        GuiHelper.command(a, "onion");
        assertEquals(0xffffff, shown(a, 5, 5));
    }

    @Test
    void add_insert_and_delete_frames() throws Exception {
        Animator a = frames(2);
        key(a, KeyEvent.VK_RIGHT);
        // Insert (Before) at index 1 puts a white frame there and leaves it current at index 1;
        // Insert (After) then puts one at index 2 and moves to it.
        GuiHelper.command(a, "Insert (Before)");
        marks(a, 0, 0xffffff, 1);
        assertEquals(1, a.current_frame);
        mark(a, 1, 7);
        GuiHelper.command(a, "Insert (After)");
        marks(a, 0, 7, 0xffffff, 1);
        assertEquals(2, a.current_frame);
        mark(a, 2, 8);
        // Add (End) appends a fifth frame and makes it current.
        GuiHelper.command(a, "Add (End)");
        assertEquals(4, a.current_frame);
        assertEquals("Frames 5 / 5 @ 5 fps", a.info_label.getText());
        mark(a, 4, 9);

        // Two steps left reach index 2, marked 8; No keeps it, and Yes removes it and makes index
        // 1, marked 7, current and shown.
        key(a, KeyEvent.VK_LEFT);
        key(a, KeyEvent.VK_LEFT);
        GuiHelper.command(a, "Delete", "Delete Confirmation : ", "No");
        marks(a, 0, 7, 8, 1, 9);
        GuiHelper.command(a, "delete", "Delete Confirmation : ", "Yes");
        marks(a, 0, 7, 1, 9);
        assertEquals(1, a.current_frame);
        assertEquals(7, shown(a, 0, 0));
    }

    @Test
    void delete_first_and_only_frame() throws Exception {
        Animator a = frames(3);
        // Deleting the first frame makes the new first one current; deleting the last remaining
        // frame leaves one blank white frame, not an empty list.
        GuiHelper.command(a, "Delete", "Delete Confirmation : ", "Yes");
        marks(a, 1, 2);
        assertEquals(0, a.current_frame);
        assertEquals(1, shown(a, 0, 0));
        GuiHelper.command(a, "Delete", "Delete Confirmation : ", "Yes");
        GuiHelper.command(a, "Delete", "Delete Confirmation : ", "Yes");
        marks(a, 0xffffff);
        assertEquals("Frames 1 / 1 @ 5 fps", a.info_label.getText());
    }

    @Test
    void move_frames() throws Exception {
        Animator a = frames(3);
        // Move (Left) on the first frame changes nothing; Move (Right) swaps the current frame
        // with the next and follows it to index 1.
        GuiHelper.command(a, "Move (Left)");
        marks(a, 0, 1, 2);
        GuiHelper.command(a, "Move (Right)");
        marks(a, 1, 0, 2);
        assertEquals(1, a.current_frame);
        assertEquals("Frames 2 / 3 @ 5 fps", a.info_label.getText());
        // Two more moves take frame 0 to the end, where a further move right does nothing.
        GuiHelper.command(a, "Move (Right)");
        GuiHelper.command(a, "Move (Right)");
        marks(a, 1, 2, 0);
        GuiHelper.command(a, "Move (Left)");
        marks(a, 1, 0, 2);
        assertEquals(1, a.current_frame);
    }

    @Test
    void flip_and_mirror() throws Exception {
        Animator a = GuiHelper.start();
        a.frames.get(0).data.setRGB(1, 2, 0xff0000);
        // Flip mirrors rows, so y 2 goes to 199-2 = 197; Mirror mirrors columns, so x 1 goes to
        // 319-1 = 318.
        GuiHelper.command(a, "Flip");
        assertEquals(0xff0000, rgb(a, 0, 1, 197));
        assertEquals(0xffffff, rgb(a, 0, 1, 2));
        GuiHelper.command(a, "Mirror");
        assertEquals(0xff0000, rgb(a, 0, 318, 197));
        assertEquals(0xff0000, shown(a, 318, 197));
    }

    /**
     * Fills the Shift Image fields as text, so spacing and parsing go through the dialog's own
     * checks.
     */
    static void shift(Animator a, String x, String y, boolean wrap) throws Exception {
        GuiHelper.command(a, "Shift ...", "Shift Image", d -> {
            ShiftFrame s = (ShiftFrame) d;
            s.horiz_input.setText(x);
            s.vert_input.setText(y);
            s.rotate_tick.setSelected(wrap);
            GuiHelper.click(d, "OK");
        });
    }

    @Test
    void shift_with_wrap_and_clear() throws Exception {
        Animator a = GuiHelper.start();
        // The right colour is the one used to fill the area a non-wrapping shift leaves empty.
        a.rightColour = Color.GREEN;
        a.frames.get(0).data.setRGB(315, 2, 0xff0000);
        // The spaces are tolerated; x 315+10 = 325 wraps to 5 and y 2-5 = -3 wraps to 197, and a
        // wrap adds no colour, leaving two.
        shift(a, "10 ", " 5", true); // right and up, wrapping
        assertEquals(0xff0000, rgb(a, 0, 5, 197));
        assertEquals(2, a.frames.get(0).coloursUsed());
        // Shift Again repeats the last offsets: x 15, y 192.
        GuiHelper.command(a, "Shift Again");
        assertEquals(0xff0000, rgb(a, 0, 15, 192));
        GuiHelper.command(a, "Shift ...", "Shift Image", "Cancel");
        assertEquals(0xff0000, rgb(a, 0, 15, 192));
        GuiHelper.command(a, "Shift ...", "Shift Image", d -> {
            ((ShiftFrame) d).horiz_input.setText("ten");
            // The error handler is set up inside the callback, before OK, since OK on bad input
            // opens the message while the shift dialog is still showing.
            GuiHelper.on_dialog("Not a whole number", m -> {
                GuiHelper.click(m, "OK");
                assertTrue(d.isShowing()); // kept open to be corrected
                GuiHelper.click(d, "Cancel");
            });
            GuiHelper.click(d, "OK");
        });
        assertEquals(0xff0000, rgb(a, 0, 15, 192));

        // A left shift of 10 and down shift of 5 without wrapping move red back to (5,197) and
        // fill the freed columns 310-319 and rows 0-4 with green; (309,5) keeps its white.
        shift(a, "-10", "-5", false); // left and down, clearing
        assertEquals(0xff0000, rgb(a, 0, 5, 197));
        assertEquals(0x00ff00, rgb(a, 0, 310, 100));
        assertEquals(0x00ff00, rgb(a, 0, 100, 4));
        assertEquals(0xffffff, rgb(a, 0, 309, 5));
        assertEquals(0xff0000, shown(a, 5, 197));

        AnimFrame f = a.frames.get(0);
        // Calling shift directly: x 5-10 wraps to 315 and y 197+5 = 202 wraps to 2, since a
        // negative dy moves down.
        f.shift(-10, -5, true, 0); // left and down, wrapping
        assertEquals(0xff0000, rgb(a, 0, 315, 2));
        // Right 3 and up 1 give (318,1); the freed columns 0-2 and row 199 take the given blue,
        // while (3,198) stays white.
        f.shift(3, 1, false, 0x0000ff); // right and up, clearing
        assertEquals(0xff0000, rgb(a, 0, 318, 1));
        assertEquals(0x0000ff, rgb(a, 0, 2, 100));
        assertEquals(0x0000ff, rgb(a, 0, 100, 199));
        assertEquals(0xffffff, rgb(a, 0, 3, 198));
    }

    @Test
    void copy_previous_and_copy_to_many() throws Exception {
        Animator a = frames(5);
        // The first frame has no previous frame, so copy leaves its mark of 0.
        GuiHelper.command(a, "copy"); // the first frame has none before it
        assertEquals(0, rgb(a, 0, 0, 0));
        key(a, KeyEvent.VK_RIGHT);
        GuiHelper.command(a, "Copy Previous");
        marks(a, 0, 0, 2, 3, 4);

        mark(a, 1, 11);
        // Frame 1, marked 11, is copied onto the next two frames only.
        copy_to_many(a, "The following number of frames", 2);
        marks(a, 0, 11, 11, 11, 4);
        key(a, KeyEvent.VK_RIGHT);
        key(a, KeyEvent.VK_RIGHT);
        mark(a, 3, 12);
        // Ten frames are asked for but only frame 4 follows frame 3, so the copy stops at the end
        // of the list.
        copy_to_many(a, "The following number of frames", 10);
        marks(a, 0, 11, 11, 12, 12);
        key(a, KeyEvent.VK_LEFT);
        mark(a, 2, 13);
        copy_to_many(a, "All following frames", 0);
        marks(a, 0, 11, 13, 13, 13);
        mark(a, 2, 14);
        // All frames includes those before the current one, so every frame becomes 14.
        copy_to_many(a, "All frames", 0);
        marks(a, 14, 14, 14, 14, 14);
        GuiHelper.command(a, "Copy To Many...", "Copy To Many", "Cancel");
    }

    /**
     * Picks the copy option by its button label, and sets the spinner only when a count is given.
     */
    static void copy_to_many(Animator a, String option, int count) throws Exception {
        GuiHelper.command(a, "Copy To Many...", "Copy To Many", d -> {
            GuiHelper.click(d, option);
            if (count > 0) ((CopyToMany) d).next_spin.setValue(count);
            GuiHelper.click(d, "OK");
        });
    }

    @Test
    void blend_and_clear() throws Exception {
        Animator a = frames(3);
        a.frames.get(0).data.setRGB(4, 4, 0xc86432);
        a.frames.get(2).data.setRGB(4, 4, 0x650001);
        // The first and last frames each lack a neighbour, so Blend leaves them as they are.
        GuiHelper.command(a, "Blend"); // the first and last frames have no frame on one side
        SwingUtilities.invokeAndWait(() -> a.gotoFrame(2));
        GuiHelper.command(a, "Blend");
        marks(a, 0, 1, 2);
        key(a, KeyEvent.VK_LEFT);
        GuiHelper.command(a, "Blend");
        // Each channel of frame 1 is the rounded-down mean of its neighbours: (0xc8+0x65)/2 =
        // 0x96, (0x64+0)/2 = 0x32, (0x32+1)/2 = 0x19.
        assertEquals(0x963219, rgb(a, 1, 4, 4));
        assertEquals(0xffffff, rgb(a, 1, 5, 5));
        assertEquals(0x963219, shown(a, 4, 4));
        a.rightColour = Color.BLUE;
        // Clear fills the whole frame with the right colour, leaving a single colour.
        GuiHelper.command(a, "Clear");
        assertEquals(1, a.frames.get(1).coloursUsed());
        assertEquals(0x0000ff, rgb(a, 1, 319, 199));
        assertEquals(0x0000ff, shown(a, 0, 0));
    }

    @Test
    void pen_spray_and_fill() throws Exception {
        Animator a = GuiHelper.start();
        a.rightColour = Color.RED;
        SwingUtilities.invokeAndWait(() -> a.cb.setSelectedIndex(2)); // PEN 3: 4 pixels wide
        GuiHelper.command(a, "pen");
        stroke(a, MouseEvent.BUTTON1, 50, 50, 80, 50);
        // A 4-pixel pen along y 50 covers y 49 and 51 but not 54.
        assertEquals(0x000000, rgb(a, 0, 65, 49));
        assertEquals(0x000000, rgb(a, 0, 65, 51));
        assertEquals(0xffffff, rgb(a, 0, 65, 54));
        assertEquals(0x000000, shown(a, 65, 50));
        stroke(a, MouseEvent.BUTTON3, 200, 0, 200, 199); // a red wall, x 198 to 201
        assertEquals(0xff0000, rgb(a, 0, 200, 100));

        GuiHelper.command(a, "spray");
        // Spray dots from a click at (150,150) must fall only in the box from 130 to 169 on both
        // axes, and at least one must appear.
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_PRESSED, 150, 150, MouseEvent.BUTTON1);
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_RELEASED, 150, 150, MouseEvent.BUTTON1);
        int dots = 0;
        for (int y = 100; y < 200; y++) {
            for (int x = 100; x < 190; x++) {
                if (rgb(a, 0, x, y) == 0) {
                    assertTrue(x >= 130 && x < 170 && y >= 130 && y < 170, x + "," + y);
                    dots++;
                }
            }
        }
        assertTrue(dots > 0);

        a.leftColour = Color.BLUE;
        GuiHelper.command(a, "fill");
        // Filling at (250,100) colours the area right of the red wall blue but stops at the wall,
        // leaving the white left side; Undo then removes the fill.
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_PRESSED, 250, 100, MouseEvent.BUTTON1);
        GuiHelper.mouse(a.display_label, MouseEvent.MOUSE_RELEASED, 250, 100, MouseEvent.BUTTON1);
        assertEquals(0x0000ff, rgb(a, 0, 319, 0));
        assertEquals(0x0000ff, rgb(a, 0, 202, 199));
        assertEquals(0xff0000, rgb(a, 0, 201, 100));
        assertEquals(0xffffff, rgb(a, 0, 0, 0));
        assertEquals(0x0000ff, shown(a, 319, 0));
        GuiHelper.command(a, "Undo");
        assertEquals(0xffffff, rgb(a, 0, 319, 0));
    }

    @Test
    void play_and_stop() throws Exception {
        Animator a = frames(3);
        // At 50 fps playback runs to the last frame and stops there; play controls are disabled
        // while the Player thread runs and enabled again after it ends.
        a.fps = 50;
        GuiHelper.command(a, "play");
        assertFalse(a.bar_button[0].isEnabled());
        GuiHelper.join_all(Player.class);
        assertEquals(2, a.current_frame);
        assertEquals(2, shown(a, 0, 0));
        assertEquals("Frames 3 / 3 @ 50 fps", a.info_label.getText());
        assertTrue(a.bar_button[0].isEnabled());
        assertTrue(a.item[0].isEnabled());

        a.fps = 1;
        SwingUtilities.invokeAndWait(() -> a.gotoFrame(0));
        // At 1 fps the next frame is a second away, so finishing within 2500 ms with frame 0 still
        // current shows that stop ends the wait instead of letting it run.
        long start = System.currentTimeMillis();
        GuiHelper.command(a, "play");
        GuiHelper.command(a, "stop");
        GuiHelper.join_all(Player.class);
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertEquals(0, a.current_frame);
        assertTrue(a.bar_button[0].isEnabled());
    }

    @Test
    void pick_frame_by_thumbnail_and_keys() throws Exception {
        Animator a = frames(3);
        // Releasing the mouse over a thumbnail selects that frame and updates the display and
        // status.
        GuiHelper.mouse(a.thumb_label.get(2), MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1);
        assertEquals(2, a.current_frame);
        assertEquals(2, shown(a, 0, 0));
        assertEquals("Frames 3 / 3 @ 5 fps", a.info_label.getText());
        // Right on the last frame and left on the first change nothing.
        key(a, KeyEvent.VK_RIGHT); // already last
        assertEquals(2, a.current_frame);
        key(a, KeyEvent.VK_LEFT);
        assertEquals(1, a.current_frame);
        assertEquals(1, shown(a, 0, 0));
        assertEquals("Frames 2 / 3 @ 5 fps", a.info_label.getText());
        key(a, KeyEvent.VK_LEFT);
        key(a, KeyEvent.VK_LEFT); // already first
        assertEquals(0, a.current_frame);
    }
}
