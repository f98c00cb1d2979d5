import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. Its first start shows the SMS wrapper (SmsWrapperCanvas); the wrapper hands over to
 * the game by setting gameRunning and calling startApp again.
 */
public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public static GameMidlet midlet;
    public static Display display;
    /** Set once the game has been handed the screen; the wrapper's state 30 waits for it. */
    public static boolean started = false;
    public static boolean gameRunning = false;
    public static boolean fullVersion = false;
    public static boolean screenBlanked = false;
    private static SmsWrapperCanvas wrapper;

    public GameMidlet()
    {
        instance = this;
        midlet = this;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        display = Display.getDisplay(this);
        if (wrapper == null)
        {
            // The constructor runs the wrapper's init and starts its loop.
            wrapper = new SmsWrapperCanvas();
            wrapper.show();
        }
        else if (gameRunning && !started)
        {
            started = true;
            // Hand-over: the game canvas is created and its thread started here.
            final GameCanvas game = new GameCanvas(this, display);
            // The thread starts once the display has made the game current: the emulator switches
            // on its event thread, and a second switch to the same canvas would hide (pause) it.
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    game.startThread();
                }
            });
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // The game's loop ends with the MIDlet: left running, its end would later destroy the next one.
        GameCanvas.stopThread();
        notifyDestroyed();
    }
}
