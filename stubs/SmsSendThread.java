/**
 * Stand-in for the SMS billing service, which is not rebuilt: it sends nothing and reports the
 * sending as failed, so the wrapper goes on to its own "sending failed" screen. Only the tests set
 * paid, which reports the SMS as sent instead.
 */
public class SmsSendThread extends Thread
{
    static boolean paid = false;

    public SmsSendThread(SmsWrapperCanvas canvas)
    {
    }

    public void run()
    {
        if (paid)
        {
            SmsWrapperCanvas.setConfirmed(true);
        }
        else
        {
            SmsWrapperCanvas.setStatusText("SMS sent failed!");
        }
        SmsWrapperCanvas.setFailed(false);
        SmsWrapperCanvas.exitRequested = false;
        SmsWrapperCanvas.setCanSendSms(true);
    }
}
