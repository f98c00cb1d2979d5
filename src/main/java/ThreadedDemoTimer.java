/**
 * The demo's countdown on a thread of its own: when the time is up, the wrapper ends the demo.
 */
public class ThreadedDemoTimer extends Thread
{
    private long millis;

    private ThreadedDemoTimer(long millis)
    {
        this.millis = millis;
    }

    public static void startCountdown(long millis)
    {
        new ThreadedDemoTimer(millis).start();
    }

    public void run()
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
        SmsWrapperCanvas.instance.endDemo();
    }
}
