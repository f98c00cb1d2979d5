/*
 * The tests start the MIDlet in the emulator through Emu, then drive the wrapper canvas with key
 * codes and touches while reading its private state by field name. The helpers build on each
 * other: until polls menu() for a state for up to ten seconds, choose counts DOWN presses from
 * currentItems and currentMenuLabels before pressing FIRE, and buy chains choose and until through
 * the country and carrier lists. record reads a store's first record as text, and paid flips a
 * static flag on SmsSendThread so that sending reports success. Each test starts the MIDlet afresh
 * and sets wrapper before any helper runs, since every helper reads through that field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.Test;

/** The SMS wrapper's screens and jobs, driven by keys and touch through the MIDlet started headless. */
public class WrapperTest {
    /**
     * Negative key codes passed to Emu.key; choose relies on DOWN moving the cursor one item and
     * FIRE selecting it.
     */
    static final int DOWN = -2, FIRE = -5, BACK = -6;
    Class wrapper;

    /** Starts the MIDlet (with a copy of game.jad where the demo lasts one second) and waits for the main menu. */
    void start(boolean shortDemo) throws Exception {
        if (shortDemo) {
            String jad = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
            // The regex rewrites every demo time value to 1000. If game.jad has no such line, the
            // copy is written unchanged and the demo keeps its length. The target directory must
            // already exist for the write.
            Files.write(new File("target/short-demo.jad").toPath(), jad.replaceAll("SMS-DemoTime: \\d+", "SMS-DemoTime: 1000").getBytes("UTF-8"));
            Emu.start("GameMidlet", "--propertiesjad", "target/short-demo.jad");
        } else {
            Emu.start("GameMidlet");
        }
        wrapper = Emu.app("SmsWrapperCanvas");
        until(9);
        // entering a state names it before its items are built
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return items() != null;
            }
        }, 10000));
    }

    /**
     * This assumes currentMenu holds an Integer; a null value fails on intValue instead of
     * waiting.
     */
    int menu() throws Exception {
        return ((Integer) Emu.get(wrapper, "currentMenu")).intValue();
    }

    void until(final int state) throws Exception {
        // The message calls menu() once, before the wait, so on a timeout it shows the state at
        // the call rather than the last state polled.
        assertTrue("state " + state + ", not " + menu(), Emu.waitFor(new Emu.Check() {
            public boolean ok() throws Exception {
                return menu() == state;
            }
        }, 10000));
    }

    int[] items() throws Exception {
        return (int[]) Emu.get(wrapper, "currentItems");
    }

    /** Moves the cursor down to the menu item with this id (or this label, in lists of names) and selects it. */
    void choose(Object item) throws Exception {
        // The loop has no bound, so an item that is not listed runs i past the end and fails with
        // an index error. Example: with items {1, 6, 7}, choose(7) stops at i = 2, giving two DOWN
        // presses and then FIRE.
        int[] ids = items();
        String[] labels = (String[]) Emu.get(wrapper, "currentMenuLabels");
        int i = 0;
        // An Integer is matched against the ids themselves. A String is matched against the label
        // that each id indexes.
        while (item instanceof Integer ? ids[i] != ((Integer) item).intValue() : !labels[ids[i]].equals(item)) {
            i++;
        }
        // These presses only land on the right item if the cursor starts on the first one.
        for (int k = 0; k < i; k++) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
    }

    static String record(String name) throws Exception {
        // Opening with create set to true makes a missing store empty rather than failing, so
        // record returns null for it. The bytes of record 1 are decoded in the platform's default
        // charset.
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
        } finally {
            // Closing in finally keeps opens and closes balanced even when reading throws.
            rs.closeRecordStore();
        }
    }

    /** The billing stand-in answers paid, which only a test may ask for. */
    void paid() throws Exception {
        // SmsSendThread.run reads this flag and calls setConfirmed(true) instead of setting the
        // failure text.
        Emu.set(Emu.app("SmsSendThread"), "paid", Boolean.TRUE);
    }

    void buy(String country, String carrier) throws Exception {
        choose(Integer.valueOf(1));
        until(4);
        // A null carrier suits a country that goes on without a carrier list, as Arcadia does in
        // the club test.
        choose(country);
        if (carrier != null) {
            until(5);
            choose(carrier);
        }
    }

    @Test
    public void startShowsTheSplashesThenTheMainMenuWithDemoTimeAndTrials() throws Exception {
        Emu.start("GameMidlet");
        wrapper = Emu.app("SmsWrapperCanvas");
        assertEquals("SmsWrapperCanvas", Emu.current().getClass().getName());
        // Each splash state must still be current when polled; a state that has already passed
        // makes its wait time out.
        until(2);
        until(3);
        until(9);
        assertEquals("T33 180 T34 3", Emu.get(wrapper, "screenText"));
        // The trial count starts at "3"; the play test expects "2" after one play.
        assertEquals("3", record("rmsTrials"));
        assertArrayEquals(new int[] {1, 6, 7}, items());
    }

    @Test
    public void playCostsATrialHandsOverAndTheDemoEndsOnTheDemoOverScreen() throws Exception {
        start(true);
        choose(Integer.valueOf(6));
        until(30);
        Class midlet = Emu.app("GameMidlet");
        assertEquals(Boolean.TRUE, Emu.get(midlet, "started"));
        assertEquals("2", record("rmsTrials"));
        until(23);
        assertEquals(Boolean.FALSE, Emu.get(midlet, "gameRunning"));
        assertArrayEquals(new int[] {1}, items());
        // the wrapper comes back over the game, which its hideNotify pauses
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return Emu.current().getClass().getName().equals("SmsWrapperCanvas");
            }
        }, 2000));
        assertEquals(Boolean.TRUE, Emu.get(Emu.app("GameCanvas"), "initialized"));
    }

    @Test
    public void withNoTrialsLeftPlayIsNotOffered() throws Exception {
        start(false);
        RecordStore rs = RecordStore.openRecordStore("rmsTrials", true);
        // Record 1 is overwritten only after start, so the menu built at start still offers play.
        // Leaving for the country list and coming back rebuilds it from the stored count of zero.
        rs.setRecord(1, "0".getBytes(), 0, 1);
        rs.closeRecordStore();
        choose(Integer.valueOf(1));
        until(4);
        Emu.key(BACK);
        until(9);
        assertArrayEquals(new int[] {1, 7}, items());
        assertEquals("T35", Emu.get(wrapper, "screenText"));
    }

    @Test
    public void buyingBySmsGoesThroughTheSenderToTheFailedScreen() throws Exception {
        start(false);
        buy("Utopia", "CarrierA");
        until(10);
        assertEquals("T36 EUR1.00 T37", Emu.get(wrapper, "screenText"));
        choose(Integer.valueOf(2));
        until(22);
        assertEquals("SMS sent failed!", Emu.get(wrapper, "statusText"));
        // A failed send leaves no rmsSMS record, so record returns null.
        assertEquals(null, record("rmsSMS"));
        choose(Integer.valueOf(20));
        until(22);
    }

    @Test
    public void termsAreShownAndPagedBeforeBuying() throws Exception {
        start(false);
        buy("Utopia", "CarrierA");
        until(10);
        choose(Integer.valueOf(10));
        until(12);
        assertEquals("T41 EUR 1.00 V8 1.00 V9 null", Emu.get(wrapper, "screenText"));
        Emu.key(BACK);
        until(10);
        Emu.key(BACK);
        until(5);
        choose("CarrierC");
        until(10);
        choose(Integer.valueOf(10));
        // CarrierC's terms open as a paged screen with no items until FIRE turns to page 2, which
        // offers item 2.
        until(36);
        assertEquals(null, items());
        Emu.key(FIRE);
        assertEquals(Integer.valueOf(2), Emu.get(wrapper, "pageNumber"));
        assertArrayEquals(new int[] {2}, items());
        Emu.key(FIRE);
        until(22);
    }

    @Test
    public void aWapProfileOpensTheFullVersionPageAndComesBack() throws Exception {
        final StringBuffer requested = new StringBuffer();
        // The listener is added before start, so any message text from the launch onward is
        // collected.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requested.append(text);
            }
        });
        start(false);
        buy("Utopia", "CarrierB");
        until(5);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                return requested.toString().endsWith("http://localhost/farm");
            }
        }, 2000));
    }

    @Test
    public void aClubProfileOffersTheSubscriptionAndItsLegalTexts() throws Exception {
        start(false);
        buy("Arcadia", null);
        until(10);
        choose(Integer.valueOf(11));
        until(13);
        Emu.key(BACK);
        until(10);
        choose(Integer.valueOf(14));
        until(14);
        assertEquals("G4 BUY 1234", Emu.get(wrapper, "screenText"));
        // DOWN then FIRE selects the second item of this screen.
        Emu.key(DOWN);
        Emu.key(FIRE);
        until(15);
        Emu.key(FIRE);
        assertArrayEquals(new int[] {17, 15}, items());
        Emu.key(FIRE);
        until(16);
    }

    @Test
    public void aWrongUnlockCodeTypedByKeysAndKeypadShowsTheFailureScreen() throws Exception {
        start(false);
        paid();
        buy("Utopia", "CarrierA");
        until(10);
        choose(Integer.valueOf(2));
        until(21);
        Emu.key(FIRE);
        until(9);
        choose(Integer.valueOf(8));
        until(25);
        Emu.key('1');
        Emu.key('2');
        // Key -8 removes the last typed digit: the buffer goes from "12" to "1".
        Emu.key(-8);
        assertEquals("1", Emu.get(wrapper, "inputBuffer"));
        // the keypad's "3" cell: row 0, column 2
        int x = ((Integer) Emu.get(wrapper, "gridOriginX")).intValue(), y = ((Integer) Emu.get(wrapper, "gridOriginY")).intValue();
        int w = ((Integer) Emu.get(wrapper, "cellWidth")).intValue(), h = ((Integer) Emu.get(wrapper, "cellHeight")).intValue();
        // Cells are w wide with 5 px between them, so column 2 starts at x + 2 * (w + 5), and
        // adding w / 2 and h / 2 aims at its centre. With w = 30 that is x + 85.
        Emu.touch(x + 2 * (w + 5) + w / 2, y + h / 2);
        assertEquals("13", Emu.get(wrapper, "inputBuffer"));
        Emu.key(FIRE);
        until(28);
        // A wrong code stores nothing, so the unlock store stays empty.
        assertEquals(null, record("rmsUnlocked"));
        choose(Integer.valueOf(21));
        until(25);
    }

    @Test
    public void helpAndThePagedTextOpenFromTheMainMenu() throws Exception {
        start(false);
        choose(Integer.valueOf(7));
        until(11);
        Emu.key(BACK);
        until(9);
        paid();
        buy("Utopia", "CarrierA");
        until(10);
        choose(Integer.valueOf(2));
        until(21);
        Emu.key(FIRE);
        until(9);
        // After a paid purchase the main menu gains items 8, 23 and 9 ahead of play and help.
        assertArrayEquals(new int[] {8, 23, 9, 6, 7}, items());
        choose(Integer.valueOf(9));
        until(29);
        Emu.key(FIRE);
        assertEquals(Integer.valueOf(2), Emu.get(wrapper, "pageNumber"));
        Emu.key(BACK);
        Emu.key(BACK);
        until(9);
    }

    @Test
    public void aRedSegmentEndsAtItsEndMarker() throws Exception {
        start(false);
        // the loop waits, so that no frame draws meanwhile
        Emu.set(Emu.current(), "isPaused", Boolean.TRUE);
        // The sleep gives the loop time to reach its pause before the test draws.
        Thread.sleep(300);
        Image image = Image.createImage(40, 12);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 12);
        // Pointing the graphics field at the image's context makes drawing land in this 40 by 12
        // image.
        Emu.set(wrapper, "graphics", g);
        Method draw = wrapper.getDeclaredMethod("drawStringLayout", new Class[] {String.class, Graphics.class, int.class,
                int.class, int.class, int.class, int.class, int.class});
        draw.setAccessible(true);
        String text = Emu.get(wrapper, "fontRedBeginMarker") + "A" + Emu.get(wrapper, "fontRedEndMarker") + "B";
        // The null target means drawStringLayout is static.
        draw.invoke(null, new Object[] {text, g, Integer.valueOf(100), Integer.valueOf(0), Integer.valueOf(0),
                Integer.valueOf(Graphics.TOP | Graphics.LEFT), Integer.valueOf(1000), Integer.valueOf(1)});
        // two glyphs of 7 px and the line's 1: the markers take no room, and B (at 7) is white again
        assertEquals(Integer.valueOf(15), Emu.get(wrapper, "maxLineWidth"));
        int[] pixel = new int[1];
        // The pixel at x 10, y 5 lies inside B's span from 7 to 14.
        image.getRGB(pixel, 0, 1, 10, 5, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void profile12AddsItsThreeLanguagesToTheList() throws Exception {
        start(false);
        // A profile row of 15 strings, with the id in column 0 and a language tag in column 14;
        // every other column stays null.
        String[] profile = new String[15];
        profile[0] = "12";
        profile[14] = "[FR]P12 T0";
        Emu.set(wrapper, "profileTable", new String[][] {profile});
        // With the profile map in use, buildLanguageList reads this table, and profile 12 gives FR
        // plus EN, ZH and ZT.
        Emu.set(wrapper, "usingProfileMap", Boolean.TRUE);
        Method build = wrapper.getDeclaredMethod("buildLanguageList", new Class[0]);
        build.setAccessible(true);
        build.invoke(Emu.current(), new Object[0]);
        assertArrayEquals(new String[] {"FR", "EN", "ZH", "ZT"}, (String[]) Emu.get(wrapper, "menuLanguageCodes"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        final Object midlet = Emu.start("GameMidlet");
        wrapper = Emu.app("SmsWrapperCanvas");
        until(9);
        Emu.key(BACK);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() {
                // The wait passes once the bridge reports a MIDlet other than the one started. The
                // null check keeps a moment with no MIDlet from counting.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != null && org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000));
    }
}
