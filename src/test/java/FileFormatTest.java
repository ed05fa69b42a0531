/*
 * Checks reading and writing of files: open picks LoadAvi or LoadFli by the path's extension, runs
 * it as a thread and waits for it. Tests read a bundled MS Video 1 AVI and hand-built FLC bytes,
 * save and reopen 24-bit AVI and FLI files, cancel long saves through their Please Wait dialog,
 * load project text files, fit imported pictures to the frame, and read a tiny QOI picture. The
 * .cvc export is checked by decoding its frames with cvc_frames and comparing each with the
 * two_bit buffer that make_two fills for the same frame. Files are written to a temporary
 * directory, and multi-byte fields are read or written by hand in the byte order each format uses.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFormatTest {
    @TempDir
    Path dir;

    static int rgb(Animator a, int frame, int x, int y) {
        return GuiHelper.rgb(a, frame, x, y);
    }

    /**
     * Only a .avi ending picks the AVI loader; every other path, .flc included, goes to the FLI
     * loader.
     */
    static void open(Animator a, String path) throws Exception {
        // as the Open handler does after its file dialog
        if (path.endsWith(".avi")) {
            LoadAvi l = new LoadAvi();
            l.init(path, a);
            l.start();
            l.join();
        } else {
            LoadFli l = new LoadFli();
            l.init(path, a);
            l.start();
            l.join();
        }
    }

    /**
     * A fixed seed gives the same random 24-bit pixels on each run, so a save that changes any
     * pixel's colour shows up on reopening.
     */
    static void noise(AnimFrame f, long seed) {
        Random r = new Random(seed);
        for (int y = 0; y < f.data.getHeight(); y++) {
            for (int x = 0; x < f.data.getWidth(); x++) {
                f.data.setRGB(x, y, r.nextInt(0x1000000));
            }
        }
    }

    @Test
    void open_ms_video_1_avi() throws Exception {
        Animator a = GuiHelper.start();
        open(a, new File(getClass().getResource("msvc.avi").toURI()).getPath());
        assertEquals(4, a.frames.size());
        assertEquals(64, a.width);
        assertEquals(48, a.height);
        assertEquals("Frames 1 / 4 @ 5 fps", a.info_label.getText());
        // an 8-colour block, which frame 1 skips and so keeps
        for (int f = 0; f < 2; f++) {
            assertEquals(0xc64242, rgb(a, f, 12, 44));
            assertEquals(0x00ffff, rgb(a, f, 14, 44));
            assertEquals(0xff0000, rgb(a, f, 12, 46));
        }
        // a 2-colour block coded again in frame 1
        assertEquals(0xff2900, rgb(a, 0, 0, 40));
        assertEquals(0xff5a00, rgb(a, 1, 0, 40));
        assertEquals(0x000000, rgb(a, 1, 0, 43));
        // Opening leaves the first frame on screen.
        assertEquals(0xff2900, a.display_img.getRGB(0, 40) & 0xffffff);
    }

    @Test
    void open_same_file_again_lays_out_the_display() throws Exception {
        Animator a = GuiHelper.start();
        String path = new File(getClass().getResource("msvc.avi").toURI()).getPath();
        open(a, path);
        // The five empty event-thread tasks let the layout queued by the second open run before
        // the display label's size is read.
        open(a, path); // the status line stays the same
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertEquals(64, a.display_label.getWidth());
        assertEquals(48, a.display_label.getHeight());
    }

    @Test
    void save_of_an_opened_fli_asks_for_a_name() throws Exception {
        Animator a = GuiHelper.start();
        String path = dir.resolve("keep.fli").toString();
        new SaveFli(a, path).start();
        GuiHelper.join_all(SaveFli.class);
        byte[] before = Files.readAllBytes(Path.of(path));
        open(a, path);
        // The opened file is an FLI, so Save must ask for a new name instead of writing AVI data
        // over it; the callback cancels that request.
        a.loaded_file = path; // as the Open handler does
        boolean[] asked = new boolean[1];
        GuiHelper.command(a, "Save", "Save As", d -> {
            asked[0] = true;
            ((FileDialog) d).setFile(null); // as its Cancel does
            d.dispose();
        });
        GuiHelper.join_all(SaveAvi.class);
        assertTrue(asked[0]);
        // The file is byte for byte as it was before the cancelled Save.
        assertArrayEquals(before, Files.readAllBytes(Path.of(path)));
    }

    @Test
    void save_and_open_24_bit_avi() throws Exception {
        Animator a = GuiHelper.start();
        GuiHelper.command(a, "add");
        a.fps = 9;
        noise(a.frames.get(0), 1);
        noise(a.frames.get(1), 2);
        String path = dir.resolve("out.avi").toString();
        // Saving records the path as the loaded file and shows it in the title.
        a.save(path);
        GuiHelper.join_all(SaveAvi.class);
        assertEquals(path, a.loaded_file);
        assertEquals(path + " - Animator", a.getTitle());
        assertEquals(40, Files.readAllBytes(Path.of(path))[172]); // the bitmap header's own size

        Animator b = GuiHelper.start();
        open(b, path);
        assertEquals(2, b.frames.size());
        assertEquals(320, b.width);
        assertEquals(200, b.height);
        assertEquals(9, b.fps);
        for (int f = 0; f < 2; f++) {
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 320; x++) {
                    // Every pixel of both frames must come back unchanged, so the AVI holds full
                    // 24-bit colour.
                    assertEquals(rgb(a, f, x, y), rgb(b, f, x, y));
                }
            }
        }
    }

    /** Runs save, and then waits for every thread of type, with Cancel pressed as soon as the dialog opens. */
    static void cancelled(Runnable save, Class<?> type) throws Exception {
        // Reacts only to the opening of a Please Wait dialog and presses its Cancel at once.
        AWTEventListener cancel = e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog
                    && "Please Wait...".equals(((Dialog) e.getSource()).getTitle())) {
                GuiHelper.click((Dialog) e.getSource(), "Cancel");
            }
        };
        // Added before the save starts so the dialog cannot open unseen, and removed in finally so
        // it cannot touch later tests.
        Toolkit.getDefaultToolkit().addAWTEventListener(cancel, AWTEvent.WINDOW_EVENT_MASK);
        try {
            save.run();
            GuiHelper.join_all(type);
            for (int i = 0; i < 5; i++) {
                SwingUtilities.invokeAndWait(() -> { });
            }
        } finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(cancel);
        }
        for (Window w : Window.getWindows()) {
            assertFalse(w.isDisplayable() && w instanceof Dialog && "Please Wait...".equals(((Dialog) w).getTitle()));
        }
    }

    @Test
    void cancel_avi_save_closes_its_dialog() throws Exception {
        Animator a = GuiHelper.start();
        // 300 frames give the save many frames still to write when Cancel arrives.
        for (int i = 1; i < 300; i++) {
            GuiHelper.command(a, "add");
        }
        Path path = dir.resolve("cut.avi");
        cancelled(() -> a.save(path.toString()), SaveAvi.class);
        assertFalse(Files.exists(path)); // no file whose headers claim frames it lacks
    }

    @Test
    void export_and_open_fli() throws Exception {
        Animator a = GuiHelper.start();
        a.frames.get(0).data.setRGB(0, 0, 0x123456);
        GuiHelper.command(a, "add");
        a.frames.get(1).data.setRGB(5, 7, 0x000000);
        a.fps = 10;
        String path = dir.resolve("out.fli").toString();
        new SaveFli(a, path).start(); // as export_fli does after its file dialog
        GuiHelper.join_all(SaveFli.class);
        byte[] d = Files.readAllBytes(Path.of(path));
        int chunks = 0;
        // Each chunk after the 128-byte header starts with its little-endian size; only its low
        // three bytes are read, which is enough for chunks under 16 MB.
        for (int pos = 128; pos < d.length; chunks++) {
            pos += (d[pos] & 0xff) + ((d[pos + 1] & 0xff) << 8) + ((d[pos + 2] & 0xff) << 16);
        }
        assertEquals(3, chunks); // the two frames, then the first again as the loop frame

        Animator b = GuiHelper.start();
        open(b, path);
        assertEquals(2, b.frames.size());
        assertEquals(320, b.width);
        assertEquals(200, b.height);
        assertEquals(10, b.fps);
        // The FLI holds colours through a palette, so values come back as stored there rather than
        // as set.
        assertEquals(0x002455, rgb(b, 0, 0, 0)); // raw first frame
        assertEquals(0xfcfcff, rgb(b, 0, 1, 0));
        assertEquals(0x000000, rgb(b, 1, 5, 7)); // run length frame
        assertEquals(0xfcfcff, rgb(b, 1, 6, 7));

        // old FLI header: speed in 1/70 s
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            f.seek(4);
            f.write(new byte[] {0x11, (byte) 0xaf});
            f.seek(16);
            f.write(new byte[] {5, 0});
        }
        open(b, path);
        assertEquals(14, b.fps);

        // a cancelled export counts only the frames it holds
        for (int i = 2; i < 300; i++) {
            GuiHelper.command(a, "add");
        }
        cancelled(() -> new SaveFli(a, path).start(), SaveFli.class);
        d = Files.readAllBytes(Path.of(path));
        int frames = (d[6] & 0xff) + ((d[7] & 0xff) << 8);
        chunks = 0;
        for (int pos = 128; pos < d.length; chunks++) {
            pos += (d[pos] & 0xff) + ((d[pos + 1] & 0xff) << 8) + ((d[pos + 2] & 0xff) << 16);
        }
        assertTrue(frames < 300);
        assertEquals(frames, chunks);
    }

    @Test
    void open_flc_colour_packets_and_no_pixels() throws Exception {
        ByteBuffer f = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Header: size 0, magic 0xaf12, 2 frames, width 4, height 2, depth 8; the speed word at
        // offset 16 stays 0, for which the loader gives 50 fps.
        f.putInt(0).putShort((short) 0xaf12).putShort((short) 2).putShort((short) 4).putShort((short) 2).putShort((short) 8);
        f.position(128); // a speed of 0
        // the pixels, two colour packets (indices 0 and 2) and a pad byte, then an unknown chunk
        f.putInt(16 + 14 + 19 + 8).putShort((short) 0xf1fa).putShort((short) 3).position(f.position() + 8);
        // Type 16 holds the 4 x 2 pixel indices row by row: 0,2,0,2 then 2,0,2,0.
        f.putInt(14).putShort((short) 16).put(new byte[] {0, 2, 0, 2, 2, 0, 2, 0});
        // Type 4 with two packets: skip 0, set 1 colour (10,20,30) at index 0, then skip 1, set 1
        // colour (40,50,60) at index 2; the trailing pad byte makes the 19.
        f.putInt(19).putShort((short) 4).putShort((short) 2).put(new byte[] {0, 1, 10, 20, 30, 1, 1, 40, 50, 60, 0});
        f.putInt(8).putShort((short) 18).putShort((short) 0);
        // colours only
        f.putInt(16 + 14).putShort((short) 0xf1fa).putShort((short) 1).position(f.position() + 8);
        f.putInt(14).putShort((short) 4).putShort((short) 1).put(new byte[] {2, 1, 70, 80, 90, 0});
        Path p = dir.resolve("p.flc");
        Files.write(p, Arrays.copyOf(f.array(), f.position()));
        Animator b = GuiHelper.start();
        open(b, p.toString());
        assertEquals(2, b.frames.size());
        assertEquals(50, b.fps);
        // The 8-bit palette values come through unscaled: index 0 is 0x0a141e and index 2 is
        // 0x28323c, at (1,0) and (0,1).
        assertEquals(0x0a141e, rgb(b, 0, 0, 0));
        assertEquals(0x28323c, rgb(b, 0, 1, 0));
        assertEquals(0x28323c, rgb(b, 0, 0, 1));
        assertEquals(0x0a141e, rgb(b, 1, 0, 0));
        // Frame 2 changes only palette index 2, to 0x46505a, and keeps its pixels, so (0,0) is
        // unchanged.
        assertEquals(0x46505a, rgb(b, 1, 1, 0));

        // one frame of no chunks leaves one blank frame
        f.putShort(6, (short) 1).putInt(128, 16).putShort(134, (short) 0);
        Files.write(p, Arrays.copyOf(f.array(), 144));
        open(b, p.toString());
        assertEquals(1, b.frames.size());
        assertEquals(4, b.frames.get(0).data.getWidth());
        assertEquals("Frames 1 / 1 @ 50 fps", b.info_label.getText());
    }

    @Test
    void import_image_fits_and_centres() throws Exception {
        Animator a = GuiHelper.start();
        a.import_direct(GuiHelper.image(dir, "fit.png", 320, 200, Color.YELLOW, Color.YELLOW));
        assertEquals(0xffff00, rgb(a, 0, 0, 0));
        assertEquals(0xffff00, rgb(a, 0, 319, 199));
        // larger: scaled to 320 x 100, centred down
        a.import_direct(GuiHelper.image(dir, "big.png", 640, 200, Color.RED, Color.BLUE));
        assertEquals(0xffff00, rgb(a, 0, 0, 49));
        assertEquals(0xff0000, rgb(a, 0, 0, 50));
        assertEquals(0xff0000, rgb(a, 0, 159, 149));
        assertEquals(0x0000ff, rgb(a, 0, 160, 149));
        assertEquals(0xffff00, rgb(a, 0, 319, 150));
        // smaller: centred unscaled
        a.import_direct(GuiHelper.image(dir, "small.png", 100, 50, Color.GREEN, Color.GREEN));
        assertEquals(0xff0000, rgb(a, 0, 109, 75));
        assertEquals(0x00ff00, rgb(a, 0, 110, 75));
        assertEquals(0x00ff00, rgb(a, 0, 209, 124));
        assertEquals(0x0000ff, rgb(a, 0, 210, 124));
        assertEquals(0x0000ff, a.display_img.getRGB(210, 124) & 0xffffff);
        // 4:3 is fitted by its height, 266 x 200 centred across; a file that is no image imports nothing
        a.import_direct(GuiHelper.image(dir, "tall.png", 640, 480, Color.CYAN, Color.CYAN));
        // Fitting 640 x 480 to height 200 gives 266 wide, starting at (320-266)/2 = 27 and ending
        // at 292.
        assertEquals(0xffff00, rgb(a, 0, 26, 0));
        assertEquals(0x00ffff, rgb(a, 0, 27, 0));
        assertEquals(0x00ffff, rgb(a, 0, 292, 198));
        assertEquals(0xffff00, rgb(a, 0, 293, 198));
        Path text = Files.writeString(dir.resolve("text.png"), "no image");
        assertFalse(a.import_direct(text.toString()));
    }

    @Test
    void import_qoi_wraps_differences() throws Exception {
        // white, then black by a difference of +1, white by -1, black by a luma step of +1
        byte[] qoi = {'q', 'o', 'i', 'f', 0, 0, 0, 4, 0, 0, 0, 1, 3, 0,
                (byte) 0xfe, (byte) 255, (byte) 255, (byte) 255, 0x7f, 0x55, (byte) 0xa1, (byte) 0x88,
                0, 0, 0, 0, 0, 0, 0, 1};
        // The 4 x 1 picture is centred unscaled: x from (320-4)/2 = 158 and y at (200-1)/2 = 99.
        Path p = dir.resolve("bars.qoi");
        Files.write(p, qoi);
        Animator a = GuiHelper.start();
        a.import_direct(p.toString());
        int[] want = {0xffffff, 0x000000, 0xffffff, 0x000000};
        for (int x = 0; x < 4; x++) {
            assertEquals(want[x], rgb(a, 0, 158 + x, 99));
        }
    }

    @Test
    void open_project_file() throws Exception {
        String red = GuiHelper.image(dir, "red.png", 320, 200, Color.RED, Color.RED);
        String big = GuiHelper.image(dir, "big.png", 640, 400, Color.GREEN, Color.BLUE);
        Path p = dir.resolve("p.txt");
        // Two red frames and one from the 640 x 400 picture, which is scaled by half to fill 320 x
        // 200, green on the left and blue on the right.
        Files.writeString(p, "#page{\nwidth=320\nheight=200\ncolour=ffffff\nfps=10\n}\n#elements{\nr=" + red
                + "\n\nb=" + big + "\n}\n#frame{\ncount=2\nbg=r\n}\n#frame{\nbg=b\ncount\n}\n"); // blank and bare lines set nothing
        Animator a = GuiHelper.start();
        // as the Open Project handler does after its file dialog
        new LoadProject(a, p.toString());
        a.update_screen();
        a.set_status();
        assertEquals(3, a.frames.size());
        assertEquals(3, a.thumb_label.size());
        assertEquals("Frames 1 / 3 @ 10 fps", a.info_label.getText());
        assertEquals(0xff0000, rgb(a, 0, 10, 10));
        assertEquals(0xff0000, rgb(a, 1, 319, 199));
        assertEquals(0x00ff00, rgb(a, 2, 159, 100));
        assertEquals(0x0000ff, rgb(a, 2, 160, 100));
        assertEquals(0xff0000, a.display_img.getRGB(0, 0) & 0xffffff);
    }

    @Test
    void export_cybiko() throws Exception {
        Animator a = GuiHelper.start();
        GuiHelper.command(a, "add");
        GuiHelper.command(a, "add");
        a.frames.get(1).data.setRGB(100, 100, 0);
        noise(a.frames.get(2), 3);
        a.fps = 12;
        String path = dir.resolve("out.cvc").toString();
        new ExportCvc(a, path).start(); // as export_cvc does after its file dialog
        GuiHelper.join_all(ExportCvc.class);

        byte[] d = Files.readAllBytes(Path.of(path));
        // Header words are big-endian: width 160 at 16, height 100 at 18, rate 12 at 24.
        assertEquals(160, word(d, 16));
        assertEquals(100, word(d, 18));
        assertEquals(12, word(d, 24));
        Set<Integer> types = new HashSet<>();
        byte[][] out = cvc_frames(d, types);
        assertEquals(3, out.length);
        for (int f = 0; f < 3; f++) {
            // make_two fills the shared two_bit buffer from frame f, so it is compared before the
            // next frame overwrites it.
            a.frames.get(f).make_two();
            assertArrayEquals(AnimFrame.two_bit, out[f], "frame " + f + " " + types);
        }
        // The noise frame must make the exporter use more than one frame type.
        assertTrue(types.size() > 1, types.toString());
    }

    /** Decodes every frame of a .cvc file by the rule its type names, noting the types. */
    static byte[][] cvc_frames(byte[] d, Set<Integer> types) {
        // The frame count is at offset 22; the first frame is decoded against 4000 zero bytes, 160
        // x 100 pixels at four 2-bit pixels per byte.
        byte[][] frames = new byte[word(d, 22)][];
        byte[] prev = new byte[4000];
        // Frames start at offset 30, each with a 6-byte header giving the data size at +2 and the
        // type at +4.
        int pos = 30;
        for (int f = 0; f < frames.length; f++) {
            int size = word(d, pos + 2);
            int type = word(d, pos + 4);
            types.add(type);
            pos += 6;
            byte[] out = prev.clone();
            int o = 0;
            for (int i = pos; i < pos + size;) {
                // The control byte is signed: a negative value skips that many bytes, kept from
                // the previous frame.
                int n = d[i++];
                if (type == 0) {
                    out[o++] = (byte) n;
                } else if (n < 0) {
                    o -= n; // unchanged
                } else if (type == 3) {
                    for (int k = 0; k < n; k++) out[o++] = d[i++];
                } else {
                    for (int k = 0; k < n; k++) out[o++] = d[i];
                    i++;
                }
            }
            pos += size;
            // Every frame must cover exactly 4000 bytes, and the frames must end exactly at the
            // end of the file.
            assertEquals(4000, o);
            frames[f] = prev = out;
        }
        assertEquals(d.length, pos);
        return frames;
    }

    @Test
    void export_cybiko_crops_frames_not_16_by_10() throws Exception {
        // A 320 x 180 project is halved to 160 x 90, leaving output rows 90-99 with nothing from
        // the picture.
        String half = GuiHelper.image(dir, "half.png", 320, 180, Color.WHITE, new Color(0x555555));
        Path p = dir.resolve("wide.txt");
        Files.writeString(p, "#page{\nwidth=320\nheight=180\n}\n#elements{\nh=" + half + "\n}\n#frame{\ncount=2\nbg=h\n}\n");
        Animator a = GuiHelper.start();
        new LoadProject(a, p.toString()); // as the Open Project handler does
        a.update_screen();
        String path = dir.resolve("wide.cvc").toString();
        new ExportCvc(a, path).start();
        GuiHelper.join_all(ExportCvc.class);
        byte[][] out = cvc_frames(Files.readAllBytes(Path.of(path)), new HashSet<>());
        assertEquals(2, out.length);
        // scaled by 2: rows 0-89 hold white (level 3) then grey (level 1), rows 90-99 level 0
        for (int y = 0; y < 100; y++) {
            for (int b = 0; b < 40; b++) {
                int want = y >= 90 ? 0xff : b < 20 ? 0x00 : 0xaa;
                assertEquals(want, out[0][y * 40 + b] & 0xff, "row " + y + " byte " + b);
            }
        }

        AnimFrame small = new AnimFrame(100, 50, 0xffffffff);
        small.data.setRGB(10, 5, 0x555555);
        small.make_two();
        // With 40 bytes per row, pixel (10,5) falls in byte 5*40 + 10/4 = 202, as pixel 10%4 = 2
        // of that byte.
        assertEquals(0x08, AnimFrame.two_bit[5 * 40 + 2] & 0xff); // (10, 5): the third pixel of its byte
    }

    /**
     * Reads a big-endian 16-bit word, the order used by the .cvc header.
     */
    static int word(byte[] d, int pos) {
        return ((d[pos] & 0xff) << 8) + (d[pos + 1] & 0xff);
    }
}
