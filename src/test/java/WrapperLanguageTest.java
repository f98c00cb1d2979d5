import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Locale;
import org.junit.Test;

/** The language menu: shown when the phone's language is not offered, its choice stored and used on the next start. */
public class WrapperLanguageTest {
    Class wrapper;

    void until(final int state) throws Exception {
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return ((Integer) Emu.get(wrapper, "currentMenu")).intValue() == state;
            }
        }, 10000));
    }

    @Test
    public void theChosenLanguageIsStoredAndUsedOnTheNextStart() throws Exception {
        // record stores in files of a fresh home, so that they outlive the first start
        System.setProperty("user.home", Files.createTempDirectory("wrapper").toString());
        Locale.setDefault(new Locale("de"));
        // a message centre number whose country code (991) names the country, so its languages are offered
        System.setProperty("wireless.messaging.sms.smsc", "+9915550000");
        Emu.start("GameMidlet", "--rms", "file");
        wrapper = Emu.app("SmsWrapperCanvas");
        until(7);
        Emu.key(-2);
        Emu.key(-5);
        until(9);
        assertEquals("FR", WrapperTest.record("rmsLanguage"));
        Emu.key(-6);
        until(7);

        System.clearProperty("wireless.messaging.sms.smsc");
        Emu.start("GameMidlet", "--rms", "file");
        wrapper = Emu.app("SmsWrapperCanvas");
        until(9);
        assertEquals(Integer.valueOf(1), Emu.get(wrapper, "languageIndex"));
    }
}
