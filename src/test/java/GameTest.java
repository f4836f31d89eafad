/*
 * Starts the MIDlet once, before any test, and polls canvas.state every 5 ms until it reaches 5,
 * recording what it sees on the way into static fields that later tests check. Tests drive the
 * game with direct keyPressed/keyReleased calls and read the result back with screen(), which
 * forces a repaint on the event thread and copies the emulator's display image. All tests share
 * one canvas and one game state, so each starts where the previous left it: test06 enters play,
 * test07 and test08 pause and return, and test16 exits. That is why NAME_ASCENDING order is
 * required.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * One run of the MIDlet under MicroEmulator headless, shared by all tests in the order of their
 * names: watched from the logo to the title menu, then played, paused and at last exited.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Colours that the game's images and fonts draw in, so first() and count() can find each one
     * on screen.
     */
    static final int PLAYER = 0xFF0000;
    static final int POINTER = 0x00FF00;
    static final int SMALL_FONT = 0xFFFFFF;
    static final int LARGE_FONT = 0xFFFF00;

    static GameCanvas canvas;
    static int width;
    static int height;
    // Seen while watching the start: states in order, the logo's pixel sizes, the splash images
    static List<Integer> states = new ArrayList<>();
    /**
     * Wall-clock time when state 2 was first polled, compared with logoSettledTime to show the
     * logo was held at least 2 s.
     */
    static long slideInSeenAt;
    /**
     * logoSizes is the canvas's own array, not a copy, so by test02 it holds the final sizes;
     * startSizes is a copy taken when the array was first seen.
     */
    static int[] startSizes;
    static int[] logoSizes;
    static Image[] splash;
    /**
     * Null if the case never came up, a Throwable with message "none" if the action threw nothing,
     * or else whatever it threw.
     */
    static Throwable pressDuringLoading;
    static Throwable hideDuringLogo;

    @BeforeClass
    public static void startTheMidletAndWatchItReachTheTitleMenu() throws Exception {
        // Set before the emulator starts, so AWT never looks for a screen.
        System.setProperty("java.awt.headless", "true");
        // Keeps the record store in memory and loads the MIDlet with the system class loader, so
        // GMIDlet and GameCanvas statics read here are the ones the game writes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GMIDlet"});
        // The canvas is created on the emulator's own thread, so the test must wait for it.
        waitFor(() -> null != GMIDlet.canvas);
        canvas = GMIDlet.canvas;
        // A 60 s budget for the whole start, longer than waitFor's 10 s.
        long end = System.currentTimeMillis() + 60000;
        while (5 != canvas.state && System.currentTimeMillis() < end) {
            int state = canvas.state;
            // Each state is kept once, in first-seen order, so states.indexOf gives the order the
            // states came in.
            if (!states.contains(state)) {
                states.add(state);
            }
            if (1 == state && null == logoSizes && null != canvas.pixelSize) {
                logoSizes = canvas.pixelSize;
                startSizes = logoSizes.clone();
            } else if (1 == state && null == hideDuringLogo) {
                hideDuringLogo = new Throwable("none");
                try {
                    onEventThread(() -> canvas.hideNotify());
                } catch (Throwable t) {
                    hideDuringLogo = t;
                }
            } else if (2 == state && null == splash) {
                slideInSeenAt = System.currentTimeMillis();
                splash = canvas.logoImages;
            } else if (3 == state && null != GameCanvas.scene && null == pressDuringLoading) {
                pressDuringLoading = new Throwable("none");
                try {
                    tap(Canvas.DOWN);
                } catch (Throwable t) {
                    pressDuringLoading = t;
                }
            }
            Thread.sleep(5);
        }
        // The loop exits on state 5 without recording it, so 5 is appended here for indexOf(5).
        states.add(canvas.state);
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    @Test
    public void test01StartShowsTheCanvasAndResumeCreatesNothing() {
        assertSame(canvas, GMIDlet.display.getCurrent());
        assertTrue(canvas.running);
        // A second startApp must reuse the same canvas, not create a new one.
        GMIDlet.instance.startApp();
        assertSame(canvas, GMIDlet.canvas);
        assertSame(canvas, GameCanvas.instance);
    }

    @Test
    public void test02LogoPixelsShrinkInAndTheLogoIsHeld() {
        // lm_logo.png: 32 by 16 with a 2-pixel white border, so 28 by 12 coloured pixels
        assertEquals(28 * 12, canvas.pixelCount);
        // Entries of -1 are skipped. The rest must number pixelCount, each one starting above 1
        // and ending at 1.
        int settled = 0;
        for (int i = 0; i < logoSizes.length; ++i) {
            if (-1 != logoSizes[i]) {
                assertTrue(startSizes[i] > 1);
                assertEquals(1, logoSizes[i]);
                ++settled;
            }
        }
        assertEquals(canvas.pixelCount, settled);
        assertTrue(slideInSeenAt - canvas.logoSettledTime >= 2000);
    }

    @Test
    public void test03SplashSlidesInThenLoads() {
        assertTrue(states.indexOf(1) < states.indexOf(2));
        assertTrue(states.indexOf(2) < states.indexOf(3));
        assertEquals(splash[0].getWidth(), splash[1].getWidth());
        assertNull(canvas.logoImages);
        // For example, with a 176-pixel-wide screen the splash must have moved past x 234.
        assertTrue(canvas.logoOffsetX > width + width / 3);
    }

    @Test
    public void test04LoadingEndsInTheTitleMenu() {
        assertEquals("none", pressDuringLoading.getMessage());
        assertTrue(states.indexOf(3) < states.indexOf(5));
        assertEquals(5, canvas.state);
        assertEquals(0, GameCanvas.engine.abs);
        int[] screen = screen();
        assertTrue(first(screen, LARGE_FONT) < first(screen, SMALL_FONT));
        // The pointer stands beside the first item, one row above its glyph boxes.
        assertEquals(first(screen, SMALL_FONT) / width - 1, first(screen, POINTER) / width);
    }

    @Test
    public void test05PointerMovesWithinTheItems() {
        // A second DOWN leaves the pointer where it is, so the title menu has exactly two items. A
        // second UP at the top likewise does nothing.
        int top = first(screen(), POINTER);
        tap(Canvas.DOWN);
        int second = first(screen(), POINTER);
        assertTrue(second > top);
        tap(Canvas.DOWN);
        assertEquals(second, first(screen(), POINTER));
        tap(Canvas.UP);
        tap(Canvas.UP);
        assertEquals(top, first(screen(), POINTER));
    }

    @Test
    public void test06PlayMovesThePlayerWhileAnArrowIsHeldAndKeepsItOnScreen() throws Exception {
        // FIRE picks the first item, which closes the menu and starts play in state 4.
        tap(Canvas.FIRE);
        waitFor(() -> 4 == canvas.state);
        int start = first(screen(), PLAYER);
        // The player image is 16 wide, so it starts centred at column (width - 16) / 2, e.g. 80 on
        // a 176-pixel screen.
        assertEquals((width - 16) / 2, start % width);
        Thread.sleep(300);
        assertEquals(start, first(screen(), PLAYER));

        // While RIGHT stays held, the player moves 4 pixels a frame until it is clamped at column
        // width - 16.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        waitFor(() -> width - 16 == first(screen(), PLAYER) % width);
        Thread.sleep(300);
        // Same row, moved from (width - 16) / 2 to width - 16: e.g. from 80 to 160, so the index
        // grows by 80.
        assertEquals(start + (width - 16) / 2, first(screen(), PLAYER));
        // Released so later tests do not start with RIGHT held.
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
    }

    @Test
    public void test07LeftSoftKeyTapPausesAndContinueReturns() throws Exception {
        int player = first(screen(), PLAYER);
        // Key code -6 is pressed and released at once. Only the press edge the frame sees can open
        // the pause menu.
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        waitFor(() -> 5 == canvas.state);
        assertEquals(1, GameCanvas.engine.abs);
        // The tap that opened the menu chooses nothing in it.
        Thread.sleep(300);
        assertEquals(5, canvas.state);

        // FIRE on the first pause item returns to play, with the player where it was left.
        tap(Canvas.FIRE);
        waitFor(() -> 4 == canvas.state);
        assertEquals(player, first(screen(), PLAYER));
    }

    @Test
    public void test08HidingTheCanvasOpensThePauseMenuOrResetsIt() throws Exception {
        // Before loading there is no engine: hiding the canvas changes nothing.
        assertEquals("none", hideDuringLogo.getMessage());
        // A hide during play opens the pause menu (abs 1).
        onEventThread(() -> canvas.hideNotify());
        waitFor(() -> 5 == canvas.state);
        assertEquals(1, GameCanvas.engine.abs);
        int top = first(screen(), POINTER);
        tap(Canvas.DOWN);
        assertNotEquals(top, first(screen(), POINTER));
        // The hide runs synchronously on the event thread, so its reset of the pointer to the
        // first item shows at once.
        onEventThread(() -> canvas.hideNotify());
        assertEquals(top, first(screen(), POINTER));

        tap(Canvas.FIRE);
        waitFor(() -> 4 == canvas.state);
    }

    @Test
    public void test09PausedMidletNeitherUpdatesNorTakesKeys() throws Exception {
        // While paused, the frame counter must not advance and a press must not reach keyBits[1].
        GMIDlet.instance.pauseApp();
        Thread.sleep(200);
        int frame = GameCanvas.frame;
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Thread.sleep(400);
        assertEquals(frame, GameCanvas.frame);
        assertEquals(0, GameCanvas.keyBits[1]);

        GMIDlet.instance.startApp();
        // After resuming, at least three more frames must pass.
        waitFor(() -> GameCanvas.frame > frame + 2);
    }

    @Test
    public void test10KeyCodesBecomeBitsThatAreHeldTakenAndCleared() throws Exception {
        // Pairs of key code and the bit it must set in keyBits[1]. Code -12 sets no bit.
        int[][] codeBits = {{35, 64}, {42, 128}, {48, 256}, {57, 131072}, {-7, 524288},
            {canvas.getKeyCode(Canvas.UP), 4}, {canvas.getKeyCode(Canvas.LEFT), 2},
            {canvas.getKeyCode(Canvas.RIGHT), 8}, {canvas.getKeyCode(Canvas.DOWN), 16},
            {canvas.getKeyCode(Canvas.FIRE), 32}, {-12, 0}};
        for (int[] codeBit : codeBits) {
            canvas.keyPressed(codeBit[0]);
            assertEquals(codeBit[1], GameCanvas.keyBits[1]);
            canvas.keyReleased(codeBit[0]);
            assertEquals(0, GameCanvas.keyBits[1]);
        }

        // takeKey returns false for a bit that is not held. For the held bit it returns true and
        // removes the bit, so it is neither held nor left in keyBits[1].
        canvas.keyPressed(53);
        waitFor(() -> GameCanvas.isHeld(8192));
        assertFalse(GameCanvas.takeKey(128));
        assertTrue(GameCanvas.takeKey(8192));
        assertFalse(GameCanvas.isHeld(8192));
        assertEquals(0, GameCanvas.keyBits[1]);
        canvas.keyReleased(53);

        // clearKeys zeroes both keyBits[1] and prevKeyBits[0] even while the key is still down.
        canvas.keyPressed(35);
        waitFor(() -> GameCanvas.isHeld(64));
        GameCanvas.clearKeys();
        assertFalse(GameCanvas.isHeld(64));
        assertEquals(0, GameCanvas.keyBits[1] | GameCanvas.prevKeyBits[0]);
        canvas.keyReleased(35);
    }

    @Test
    public void test11SoftKeyPathsStoreAndReturn() {
        // A null right path is read back as "" for -7. A code other than -6 or -7 gives null.
        GameCanvas.setFontPaths("/sfont.png", null);
        assertEquals("/sfont.png", GameCanvas.getPath(-6));
        assertEquals("", GameCanvas.getPath(-7));
        assertNull(GameCanvas.getPath(-5));
    }

    @Test
    public void test12StreamsSkipTheVersionAndReadLengthPrefixedImages() throws Exception {
        // The first int read is already the image count, 2, so openStream has skipped the version.
        // The two images follow, then end of stream (-1).
        DataInputStream dis = GameCanvas.openStream(J.Z);
        assertEquals(2, dis.readInt());
        Image player = GameCanvas.readImage(dis);
        assertEquals(16, player.getWidth());
        assertEquals(8, GameCanvas.readImage(dis).getHeight());
        assertEquals(-1, dis.read());
        GameCanvas.closeStream(dis);
    }

    @Test
    public void test13DrawClippedDrawsOnlyInsideBothClips() throws Exception {
        // A 20-by-20 red block drawn at 170, 200 under a 176-by-208 clip shows only 6 by 8 pixels,
        // from 170, 200 to 175, 207, and the clip is the same after the call.
        Image block = Image.createImage(20, 20);
        Graphics fill = block.getGraphics();
        fill.setColor(0xFF0000);
        fill.fillRect(0, 0, 20, 20);
        Image target = Image.createImage(190, 220);
        String[] clip = new String[1];
        onEventThread(() -> {
            Graphics g = target.getGraphics();
            g.setClip(0, 0, 176, 208);
            GameCanvas.drawClipped(g, block, 170, 200, 0, 0, 20, 20, Graphics.TOP | Graphics.LEFT);
            clip[0] = g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + ","
                    + g.getClipHeight();
        });
        int[] px = pixels(target);
        assertEquals(6 * 8, count(px, 0xFF0000));
        assertEquals(0xFF0000, px[200 * 190 + 170] & 0xFFFFFF);
        assertEquals(0xFF0000, px[207 * 190 + 175] & 0xFFFFFF);
        assertEquals("0,0,176,208", clip[0]);
    }

    @Test
    public void test14RequestRepaintPaintsNow() throws Exception {
        Image display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage();
        int[] px = new int[width * height];
        // The screen is filled blue, then requestRepaint must overwrite all of it before
        // returning, leaving the 16-by-16 player.
        onEventThread(() -> {
            Graphics g = display.getGraphics();
            g.setColor(0x0000FF);
            g.fillRect(0, 0, width, height);
            GameCanvas.requestRepaint();
            display.getRGB(px, 0, width, 0, 0, width, height);
        });
        assertEquals(16 * 16, count(px, PLAYER));
        assertEquals(0, count(px, 0x0000FF));
    }

    @Test
    public void test15FontDrawsEachCellInPlaceAndLeavesUnknownCharactersEmpty() throws Exception {
        // draw is private, so it is reached by reflection.
        Method draw = J.class.getDeclaredMethod("draw", Graphics.class, String.class, int.class,
                int.class);
        draw.setAccessible(true);
        Image target = Image.createImage(40, 14);
        onEventThread(() -> draw.invoke(GameCanvas.largeFont, target.getGraphics(), "A-A", 5, 0));
        // Cells 10 by 14 from x 5: 'A' in the first and third, nothing for '-' in the second.
        int[] px = pixels(target);
        // Each 'A' glyph is 8 by 12 yellow pixels. Its box starts one pixel in and one row down
        // from its cell at x 5 or x 25, hence indexes 40 + 6 and 40 + 26.
        assertEquals(2 * 8 * 12, count(px, LARGE_FONT));
        assertEquals(LARGE_FONT, px[40 + 6] & 0xFFFFFF);
        assertEquals(LARGE_FONT, px[40 + 26] & 0xFFFFFF);
    }

    @Test
    public void test16ExitInTheMenuEndsTheMidlet() throws Exception {
        // The pause menu's second item is its last, so choosing it sets engine.J and ends the
        // canvas and the MIDlet.
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        waitFor(() -> 5 == canvas.state);
        tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        waitFor(() -> !canvas.running);
        assertTrue(GameCanvas.engine.J);
        waitFor(() -> GMIDlet.instance != MIDletBridge.getCurrentMIDlet());
    }

    /**
     * The release follows at once, so the only trace a frame can see is the press edge.
     */
    static void tap(int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /**
     * Fails the test with "timed out" after 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions such as those from Method.invoke.
     */
    interface Step {
        void run() throws Exception;
    }

    // Runs on the event thread, so it never overlaps the game's own paints.
    static void onEventThread(Step step) throws InterruptedException {
        // An exception thrown inside the callback is kept and asserted null here, so it fails the
        // test thread instead of being lost on the event thread.
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        GMIDlet.display.callSerially(() -> {
            try {
                step.run();
            } catch (Exception ex) {
                failed[0] = ex;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(failed[0]);
    }

    // The canvas as requestRepaint draws it on the emulator's screen
    static int[] screen() {
        Image display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage();
        int[] px = new int[width * height];
        try {
            onEventThread(() -> {
                GameCanvas.requestRepaint();
                display.getRGB(px, 0, width, 0, 0, width, height);
            });
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        return px;
    }

    static int[] pixels(Image image) {
        int[] px = new int[image.getWidth() * image.getHeight()];
        image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return px;
    }

    /**
     * The alpha byte is masked off, so only the RGB value is compared.
     */
    static int count(int[] px, int rgb) {
        int n = 0;
        for (int p : px) {
            if ((p & 0xFFFFFF) == rgb) {
                ++n;
            }
        }
        return n;
    }

    // Index of the first pixel of a colour, row by row: the top-left corner of a box
    static int first(int[] screen, int rgb) {
        for (int i = 0; i < screen.length; ++i) {
            if ((screen[i] & 0xFFFFFF) == rgb) {
                return i;
            }
        }
        // -1 when the colour is not on screen.
        return -1;
    }
}
