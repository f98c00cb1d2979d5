import java.util.Timer;
import java.util.TimerTask;

/**
 * The demo's countdown on a java.util.Timer: when the time is up, the wrapper ends the demo.
 */
public class DemoTimer extends TimerTask
{
    private Timer timer = new Timer();

    public static void startCountdown(long millis)
    {
        DemoTimer task = new DemoTimer();
        task.timer.schedule(task, millis);
    }

    public void run()
    {
        timer.cancel();
        SmsWrapperCanvas.instance.endDemo();
    }
}
