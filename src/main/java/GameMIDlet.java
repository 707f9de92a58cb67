/*
 * Shows a HudState canvas and runs a background thread that repaints it every frameDelay
 * milliseconds until destroyApp clears gameThread. quit() tears the MIDlet down through the static
 * instance. openUrl passes an application property to platformRequest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    HudState canvas;
    private Thread gameThread;
    static GameMIDlet instance;
    /**
     * Sleep in milliseconds between repaint requests; being static, changing it alters the loop
     * pace from the next frame on.
     */
    static short frameDelay = 45;

    public GameMIDlet() {
        instance = this;
        canvas = new HudState();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Reads the property named by n + 1 followed by "Url", so n = 0 reads "1Url"; any failure is
     * only printed.
     */
    public final void openUrl(int n) {
        try {
            platformRequest(getAppProperty(new StringBuffer().append("").append(n + 1).append("Url").toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean isUnconditional) {
        MidiPlayer.release();
        gameThread = null;
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Both loops test gameThread, so the thread ends once destroyApp sets it to null; exceptions
     * from sleep or repaint are ignored and the loop keeps going.
     */
    public void run() {
        do {
            do
                try {
                    Thread.sleep(frameDelay);
                    canvas.repaint();
                } catch (Exception ignored) {
                }
            while (gameThread != null);
        } while (gameThread != null);
    }
}
