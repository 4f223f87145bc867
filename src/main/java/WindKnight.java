import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WindKnight extends MIDlet implements Runnable {
    long tickCount;

    private GameScreen canvas = new GameScreen(this);
    private Thread gameThread;

    public WindKnight() {
        Display.getDisplay(this).setCurrent(canvas);
        try {
            gameThread = new Thread(this);
            gameThread.start();
        } catch (IllegalArgumentException ex) {
            return;
        }
    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void run() {
        try {
            while (true) {
                System.gc();
                if (canvas.quitRequested) {
                    destroyApp(false);
                    notifyDestroyed();
                    return;
                }
                // While a turn is pending the loop only yields, skipping repaint and sleep until
                // the canvas clears busy.
                if (canvas.busy) {
                    Thread.yield();
                } else {
                    canvas.repaint();
                    // frameDelay is slept as milliseconds; any exception here leaves the loop
                    // silently.
                    Thread.sleep(canvas.frameDelay);
                }
            }
        } catch (Exception e) {}
        return;
    }
}
