/*
 * Boots the game once: the first startApp stores this MIDlet as instance, shows a new canvas and
 * runs it on its own thread; later startApp and pauseApp calls only toggle the canvas's paused
 * flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static GameCanvas canvas;
    public static Display display;

    @Override
    public void startApp() {
        if (null == instance) {
            instance = this;
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            Thread canvasThread = new Thread(canvas);
            canvasThread.start();
        } else {
            canvas.paused = false;
        }
    }

    @Override
    public void pauseApp() {
        canvas.paused = true;
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    /**
     * GameCanvas.run calls this once its loop stops.
     */
    public static void exit() {
        try {
            instance.notifyDestroyed();
        } catch (Exception ex) {
        }
    }
}
