/*
 * Runs the whole game on one thread: run calls updateState about every 120 ms, then repaints
 * synchronously, and paintState draws whatever the current state number shows. The states form a
 * sequence: load a logo, animate its coloured pixels shrinking into place and hold it 2 s, slide a
 * banner, build the J objects one step per frame, then move between states 4 and 5, which paint
 * engine and scene, until state 6 stops the loop and exits the MIDlet. Key callbacks on the event
 * thread OR bits into keyBits, and syncKeys copies the held bits into keyState at the start of
 * each update, so isHeld and takeKey read one snapshot per frame. Static helpers read resources
 * and length-prefixed images and draw part of an image through a temporary clip.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    /**
     * Created together in initGame step 0 and null before it, which is why hideNotify and
     * keyPressed test engine and scene for null.
     */
    public static J scene;
    public static J engine;
    public static J smallFont;
    public static J largeFont;
    public static J images;
    public static int frame;

    public int canvasWidth;
    public int canvasHeight;
    /**
     * Step of the sequence run by updateState and drawn by paintState, 0 to 6; waitForEnd sends it
     * from 5 back to 4, and syncEngine can set it to 5.
     */
    public int state;
    /**
     * Next part of initGame to run, 0 to 5, so loading is split over six frames with a repaint
     * between each.
     */
    public int initStep;

    /**
     * Cleared only by stopRunning in state 6; the inner loop then ends and run exits the MIDlet.
     */
    public boolean running;
    /**
     * Banner images for state 2, dropped once the slide ends.
     */
    public Image[] logoImages = new Image[2];

    /**
     * Slot 0 gathers presses and slot 2 releases since the last frame, slot 1 the keys held now;
     * the key callbacks write them on the event thread.
     */
    public static int[] keyBits = new int[3];
    /**
     * Per-frame copy made by syncKeys; only slot 1 is read here, into keyState.
     */
    public static int[] prevKeyBits = new int[3];
    public static int keyState;
    public boolean paused;
    /**
     * paint draws only while this is set and clears it afterwards, so paints not requested by the
     * loop or requestRepaint draw nothing.
     */
    public static boolean needsRepaint;

    /**
     * Set through setPath with command -6 (this one) or -7 (fontDataPath) and read back by
     * getPath; null is stored as an empty string.
     */
    public String fontImagePath = "";
    public String fontDataPath = "";

    public int logoOffsetX;
    public int remaining;
    /**
     * Number of logo pixels that are neither black nor white; only these are animated and drawn.
     */
    public int pixelCount;
    public int logoWidth;
    public int logoHeight;
    public int[] logoPixels;
    /**
     * Per-pixel dot size: -1 for black or white pixels, otherwise a start of 32 + pick/16 that
     * paintPixels shrinks by 2 per paint down to 1.
     */
    public int[] pixelSize;
    public int[] pixelOrder;
    public boolean logoSettled;
    public long logoSettledTime = -1;
    // Clip rectangle saved by saveClip and restored by restoreClip
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    public GameCanvas() {
        instance = this;
    }

    @Override
    public void paint(Graphics g) {
        if(!needsRepaint){
            return;
        }

        try {
            if (running) {
                // Resets the clip to the full canvas before each frame so a clip left by earlier
                // drawing cannot cut it.
                g.setClip(0, 0, canvasWidth, canvasHeight);
                paintState(g);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        needsRepaint = false;
    }

    @Override
    public void hideNotify() {
        // Before loading creates the engine there is nothing to pause.
        if (paused || null == engine) {
            return;
        }

        // Hiding triggers one syncEngine pass from the platform callback rather than from the game
        // thread.
        syncEngine();
    }

    @Override
    public void showNotify() {
    }

    @Override
    public void run() {
        // Size is read once before the loop; every layout calculation uses these cached values.
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        try {
            running = true;

            mainLoop:
            while (true) {
                frame = 0;
                while (running) {
                    needsRepaint = true;
                    // While paused no update or sleep happens; each pass only repaints, so the
                    // logo animation in paintPixels still advances.
                    if (paused) {
                        repaint();
                        serviceRepaints();
                        continue;
                    }
                    long frameStart = System.currentTimeMillis();
                    updateState();
                    repaint();
                    serviceRepaints();
                    // Sleeps out the rest of a 120 ms frame: an update and paint taking 30 ms
                    // sleep 90 ms, while a frame over 120 ms only yields.
                    sleepFor(120 - (System.currentTimeMillis() - frameStart));
                    // Restart the frame counter before it grows too large
                    if (0xFFFFFF <= ++frame) {
                        continue mainLoop;
                    }
                }

                GMIDlet.exit();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets other code force a paint now and wait for it, setting needsRepaint so paint does not
     * skip it.
     */
    public static void requestRepaint(){
        needsRepaint = true;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Same branch on engine.I_2 as runGame: with it set the state jumps to 5, calling scene.I()
     * first unless engine.gc is set; otherwise engine.J() is called only in state 4.
     */
    private void syncEngine() {
        if (engine.I_2) {
            if (!engine.gc) {
                scene.I();
            }
            state = 5;
        } else if (4 == state) {
            engine.J();
        }
    }

    private static void sleepFor(long millis) {
        try {
            // Zero or negative time left means the frame overran, so the thread only yields;
            // interruptions are ignored.
            if (0 < millis) {
                Thread.sleep(millis);
            } else {
                Thread.yield();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs once in state 0; a failed load is swallowed and the state still moves to 1, leaving
     * missing images null.
     */
    private void initLogo() {
        try {
            loadLogo();
            logoImages[0] = Image.createImage("/h00.png");
            logoImages[1] = Image.createImage("/h01.png");
        } catch (Exception ex) {
        }
        state = 1;
    }

    private void updateState() {
        try {
            // Keys are synced first so every state handler sees this frame's snapshot; an
            // exception is printed and the same state runs again next frame.
            syncKeys();
            switch (state) {
                case 0:
                    initLogo();
                    break;
                case 1:
                    waitForStart();
                    break;
                case 2:
                    slideIn();
                    break;
                case 3:
                    initGame();
                    break;
                case 4:
                    runGame();
                    break;
                case 5:
                    waitForEnd();
                    break;
                case 6:
                    stopRunning();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void paintState(Graphics g) {
        try {
            switch (state) {
                case 0:
                    break;
                case 1:
                    paintLogo(g);
                    break;
                case 2:
                    paintSplash(g);
                    break;
                case 3:
                    break;
                case 4:
                    paintEngine(g);
                    break;
                case 5:
                    paintScene(g);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void paintLogo(Graphics g) {
        paintPixels(g);
    }

    private void paintSplash(Graphics g) {
        paintBanner(g, logoImages[0], logoImages[1]);
    }

    private static void paintEngine(Graphics g) {
        engine.J(g);
    }

    private static void paintScene(Graphics g) {
        if (engine.gc) {
            return;
        }
        scene.I(g);
    }

    private void waitForStart() {
        // logoSettled is set by paintPixels once every pixel has shrunk to size 1; the finished
        // logo is then held for 2 s.
        if (logoSettled && 2000 < System.currentTimeMillis() - logoSettledTime) {
            state = 2;
            releaseLogo();
        }
    }

    private void slideIn() {
        // Steps a thirtieth of the width per frame until past four thirds of it: at 176 px wide, 5
        // px steps pass 234 after 47 frames.
        logoOffsetX += canvasWidth / 30;
        if (canvasWidth + canvasWidth / 3 < logoOffsetX) {
            state = 3;
            logoImages = null;
        }
    }

    private void initGame() {
        // One case per frame: step 0 creates the objects the later steps load into, and step 5
        // hands the loaded fonts and images to engine and scene before state 4 starts.
        switch (initStep) {
            case 0:
                engine = new J((byte) 0);
                smallFont = new J((char) 0);
                largeFont = new J((char) 0);
                images = new J();
                scene = new J((short) 0);
                ++initStep;
                return;
            case 1:
                smallFont.I("/sfont.png", "/sfont.xft");
                ++initStep;
                return;
            case 2:
                largeFont.I("/lfont.png", "/lfont.xft");
                ++initStep;
                return;
            case 3:
                images.I(J.Z);
                ++initStep;
                return;
            case 4:
                engine.max();
                ++initStep;
                return;
            case 5:
                engine.I(largeFont, smallFont, images, canvasWidth, canvasHeight);
                scene.I(engine, largeFont, smallFont, images, canvasWidth, canvasHeight);
                state = 4;
                return;
        }
    }

    private void runGame() {
        // engine.abs() runs every frame; the next state is 5 when engine.I_2 is set, 6 when
        // engine.J is set, otherwise 4 again.
        engine.abs();
        if (engine.I_2) {
            if (!engine.gc) {
                scene.I(engine.abs);
                scene.gc();
            }
            state = 5;
        } else {
            if (!engine.J) {
                return;
            }
            state = 6;
        }
    }

    private void waitForEnd() {
        // Stays in 5 while engine.I_2 is set, calling scene.Z() unless engine.gc is set; once it
        // clears, a collection runs and the state returns to 4.
        if (engine.I_2) {
            if (engine.gc) {
                return;
            }
            scene.Z();
            return;
        }
        System.gc();
        state = 4;
    }

    private void stopRunning() {
        running = false;
    }

    public static boolean isHeld(int code) {
        // Code may be one keyMask bit or several ORed, e.g. 4 | 16 is true if up or down is held.
        return (keyState & code) != 0;
    }

    public static boolean takeKey(int code) {
        // A hit clears all key state, not only the tested bits, so the press counts once and the
        // key must be pressed again to be seen.
        boolean held = (keyState & code) != 0;
        if (held) {
            clearKeys();
        }
        return held;
    }

    private static void syncKeys() {
        for (int i = 0; i < 3; ++i) {
            prevKeyBits[i] = keyBits[i];
        }
        // keyState takes the held slot; presses and releases are cleared each frame, while held
        // bits stay until keyReleased removes them.
        keyState = prevKeyBits[1];
        keyBits[0] = 0;
        keyBits[2] = 0;
    }

    public static void clearKeys() {
        for (int i = 0; i < 3; ++i) {
            prevKeyBits[i] = 0;
            keyBits[i] = 0;
        }
        keyState = 0;
    }

    @Override
    public void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        if (keyCode == -12) {
            return;
        }

        int mask = keyMask(keyCode);
        keyBits[0] |= mask;
        keyBits[1] |= mask;

        // The scene gets the mask at once on the event thread, even 0 for an unmapped key, unless
        // engine.gc is set.
        if (null != engine && engine.gc) {
            return;
        }

        if (null != scene) {
            scene.J(mask);
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        if (keyCode == -12) {
            return;
        }
        int mask = keyMask(keyCode);
        keyBits[2] |= mask;
        // A release is recorded in slot 2 and removed from the held slot.
        keyBits[1] &= ~mask;
    }

    private void setPath(int command, String path) {
        if (null == path) {
            path = "";
        }
        // Only -6 and -7 store anything; any other command is ignored.
        if (command == -6) {
            fontImagePath = path;
        } else if (command == -7) {
            fontDataPath = path;
        }
    }

    public static void setFontPaths(String imagePath, String dataPath) {
        instance.setPath(-6, imagePath);
        instance.setPath(-7, dataPath);
    }

    public static String getPath(int command) {
        if (command == -6) {
            return instance.fontImagePath;
        }
        if (command == -7) {
            return instance.fontDataPath;
        }
        // Any command other than -6 or -7 gives null.
        return null;
    }

    // Maps a key code to its bit: soft keys, '#', '*', digits, then game actions
    private int keyMask(int code) {
        // Every key gets its own bit, so keyBits can hold several keys at once; 0 means unmapped.
        if (code == -6) {
            return 262144;
        }
        if (code == -7) {
            return 524288;
        }
        switch (code) {
            case KEY_POUND:
                return 64;
            case KEY_STAR:
                return 128;
            case KEY_NUM0:
                return 256;
            case KEY_NUM1:
                return 512;
            case KEY_NUM2:
                return 1024;
            case KEY_NUM3:
                return 2048;
            case KEY_NUM4:
                return 4096;
            case KEY_NUM5:
                return 8192;
            case KEY_NUM6:
                return 16384;
            case KEY_NUM7:
                return 32768;
            case KEY_NUM8:
                return 65536;
            case KEY_NUM9:
                return 131072;
            default:
                int action;
                // getGameAction may throw for an invalid code; that, like a code with no game
                // action, yields 0.
                try {
                    action = getGameAction(code);
                } catch (Exception ex) {
                    action = 0;
                }
                switch (action) {
                    case UP:
                        return 4;
                    case LEFT:
                        return 2;
                    case RIGHT:
                        return 8;
                    case DOWN:
                        return 16;
                    case FIRE:
                        return 32;
                    default:
                        return 0;
                }
        }
    }

    /**
     * slidingImage slides in from the left with its right edge at baseX + logoOffsetX; the white
     * fills then hide baseImage right of that edge and everything outside the box of baseImage.
     */
    private void paintBanner(Graphics g, Image baseImage, Image slidingImage) {
        g.setColor(0xFFFFFF);
        // Centres baseImage: a 176-wide canvas and 120-wide image give baseX 28.
        int baseX = (canvasWidth - baseImage.getWidth()) / 2;
        int baseY = (canvasHeight - baseImage.getHeight()) / 2;
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (null != baseImage) {
            g.drawImage(baseImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
        }

        if (null != slidingImage) {
            // The right edge of slidingImage sits at baseX + logoOffsetX, so at offset 0 it lies
            // wholly left of baseImage.
            g.drawImage(slidingImage, baseX - slidingImage.getWidth() + logoOffsetX, baseY,
                    Graphics.TOP | Graphics.LEFT);
        }

        // White from the sliding edge rightwards hides the rest of baseImage; canvasWidth + 10
        // reaches past the screen edge whatever the offset.
        g.fillRect(baseX + logoOffsetX, baseY, canvasWidth + 10,
                baseImage.getHeight());
        // Left strip, then the mirrored right strip starting at canvasWidth - baseX, then
        // everything below the image box.
        g.fillRect(0, baseY, baseX, baseImage.getHeight());
        g.fillRect(canvasWidth - baseX, baseY, baseX, baseImage.getHeight());
        g.fillRect(0, baseY + baseImage.getHeight(), canvasWidth, canvasHeight - baseY);
    }

    private byte[] readResource(String path) {
        // A missing resource gives a null stream whose read throws, so null is returned then too.
        InputStream is = getClass().getResourceAsStream(path);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readLen = 0;

        try {
            while ((readLen = is.read(buf)) != -1) {
                bo.write(buf, 0, readLen);
            }
        } catch (Exception ex) {
            return null;
        }

        try {
            is.close();
        } catch (Exception ex) {
        }

        return bo.toByteArray();
    }

    // Resource layout: width and height as big-endian ints, then one int per pixel
    private void loadLogo() {
        try {
            int offset = 0;
            byte[] buf = readResource("lm_logo.png");
            // Big-endian: bytes 0, 0, 0, 48 give 48.
            logoWidth = ((buf[offset++] & 0xFF) << 24) | ((buf[offset++] & 0xFF) << 16)
                    | ((buf[offset++] & 0xFF) << 8) | (buf[offset++] & 0xFF);
            logoHeight = ((buf[offset++] & 0xFF) << 24) | ((buf[offset++] & 0xFF) << 16)
                    | ((buf[offset++] & 0xFF) << 8) | (buf[offset++] & 0xFF);
            logoPixels = new int[logoWidth * logoHeight];
            pixelSize = new int[logoWidth * logoHeight];
            pixelOrder = new int[logoWidth * logoHeight];
            int[] candidates = new int[logoWidth * logoHeight];

            int pixelIndex = 0;
            // Four bytes per pixel until the data ends, so the resource must hold exactly width *
            // height pixels; the top byte is masked off when drawn.
            for (int i = offset; i < buf.length; ++pixelIndex) {
                logoPixels[pixelIndex] = ((buf[i++] & 0xFF) << 24);
                logoPixels[pixelIndex] |= ((buf[i++] & 0xFF) << 16);
                logoPixels[pixelIndex] |= ((buf[i++] & 0xFF) << 8);
                logoPixels[pixelIndex] |= (buf[i++] & 0xFF);
            }

            pixelCount = 0;
            for (int i = 0; i < logoPixels.length; ++i) {
                int rgb = logoPixels[i] & 0xFFFFFF;
                pixelSize[i] = -1;
                // Black and white pixels keep size -1 and are never drawn, so they show as the
                // white background.
                if (rgb != 0 && rgb != 0xFFFFFF) {
                    pixelOrder[pixelCount] = i;
                    candidates[pixelCount] = i;
                    ++pixelCount;
                }
            }

            // Give the coloured pixels start sizes in random order
            Random random = new Random();
            remaining = pixelCount;
            // Each pass takes a random remaining candidate and gives it 32 + i/16: picks 0 to 15
            // start at 32, picks 16 to 31 at 33, and so on, so later picks appear and settle
            // later.
            for (int i = 0; i < pixelCount; ++i) {
                int divisor = remaining - 1;
                if (divisor <= 0) {
                    divisor = 1;
                }
                int index = Math.abs(random.nextInt()) % divisor;
                pixelSize[candidates[index]] = 32 + (i >> 4);
                // Closes the gap by shifting later candidates one slot left.
                for (int j = index; j < remaining + 1; ++j) {
                    candidates[j] = candidates[j + 1];
                }
                --remaining;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void releaseLogo() {
        logoPixels = null;
        pixelSize = null;
        pixelOrder = null;
    }

    /**
     * Animates and draws in one pass, so sizes shrink once per paint, not per update: a dot
     * starting at 32 reaches 1 after 16 paints (30, 28 down to 2, then 0 raised to 1).
     */
    private void paintPixels(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        boolean allSettled = true;
        for (int i = 0; i < pixelCount; ++i) {
            int index = pixelOrder[i];
            int size = pixelSize[index];
            if (size > 1) {
                size -= 2;
                if (size < 1) {
                    size = 1;
                }
                allSettled = false;
            }

            pixelSize[index] = size;
            // Dots of 33 or more are not drawn yet, so pixels with a larger start appear later.
            if (size < 33) {
                // Centres the logo scaled by size: a 40 px logo at size 4 on a 176 px canvas gives
                // originX (176 - 160) / 2 = 8; the +15 puts the logo about 7 px lower.
                int originX = (canvasWidth - logoWidth * size) >> 1;
                int originY = (canvasHeight + 15 - logoHeight * size) >> 1;
                int x = originX + (index % logoWidth) * size;
                int y = originY + (index / logoWidth) * size;

                if (x > -size && y > -size && x < canvasWidth && y < canvasHeight) {
                    g.setColor(logoPixels[index] & 0xFFFFFF);
                    if (1 < size) {
                        // Larger dots are circles 1.5 times the cell, so neighbours overlap; at
                        // size 1 they are single pixels.
                        g.fillArc(x, y, size * 3 / 2, size * 3 / 2, 0, 360);
                    } else {
                        g.fillRect(x, y, size, size);
                    }
                }
            }
        }

        if (!logoSettled && allSettled) {
            logoSettled = true;
            logoSettledTime = System.currentTimeMillis();
        }
    }

    // Opens a resource and skips its leading int
    public static DataInputStream openStream(String path) {
        try {
            DataInputStream dis =
                    new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(path));
            dis.readInt();
            return dis;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Image readImage(DataInputStream dis) {
        try {
            // Each image is an int byte count followed by that many bytes of encoded image data.
            byte[] buf = new byte[dis.readInt()];
            dis.readFully(buf);
            return Image.createImage(buf, 0, buf.length);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void closeStream(DataInputStream dis) {
        try {
            if (null != dis) {
                dis.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static boolean clipTo(Graphics g, int x, int y, int w, int h) {
        // Intersects the requested box with the clip saved by saveClip: saved 0, 0, 100, 100 and
        // request 80, 90, 40, 40 give 80, 90, 20, 10; false when they do not overlap.
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + w, clipX + clipWidth);
        int bottom = Math.min(y + h, clipY + clipHeight);

        int clipW = right - left;
        int clipH = bottom - top;
        if (clipW < 0 || clipH < 0) {
            return false;
        }

        g.setClip(left, top, clipW, clipH);
        return true;
    }

    private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Shows the w by h region at offX, offY of img at x, y by clipping to that box and drawing the
     * image shifted back by the offset; the saved clip lives in static fields shared by every
     * call.
     */
    public static void drawClipped(Graphics g, Image img,
            int x, int y,
            int offX, int offY,
            int w, int h,
            int anchor) {
        saveClip(g);
        if (clipTo(g, x, y, w, h)) {
            drawImageAt(g, img, x - offX, y - offY, anchor);
        }
        restoreClip(g);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable passes out unchanged; the return type only lets
        // callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
