import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener {

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String statusText = "";
    public static boolean started = false;
    public static boolean paused = false;
    public static boolean finished = false;
    public static final String altRedEndMarker = new String("" + (char)172);
    public static final String altRedStartMarker = new String("\u00ab");
    private Image backgroundImage2 = null;
    // 11 columns when both wide and tall, else 10; 18 is the wide layout
    private static final int[] keyLayoutB = {okKeyIndex, (GameSettings.wideLayout && GameSettings.tallLayout ? 11 : 10), 18};
    private static final int[] guardValues = {okKeyIndex};

    private static boolean canSendSms = true;
    private static int currentScreen = -1;
    private static int languageIndex = -1;
    private static String[][] keypadLabels;

    private static boolean failed = false;

    public static String[] languageCodes = null;

    public static String[] languageCodes2 = null;

    public static int selectedItem = -1;

    public static String[][] profileTable = null;

    public static int[] menuWidths;

    public static String currentText2 = null;

    private static boolean confirmed = false;

    private static String lastValue = null;
    private static String cachedLabel = "";
    private static String cachedCode = "";

    public static final String[] rmsKeyNames = {"rmsSMS", "rmsUnlocked", "rmsCode", "rmsLanguage", "rmsTrials", "rmsGlclub", "bill_type"};

    private static final long frameDelay = (long) 1000 / GameSettings.frameRate;    

    public static boolean hasExtendedInfo = false;

    static Player player = null;



    /**
     * Parses the text resource at readPos into languageOptions and profileConfigData. Without
     * extended info one shared file holds every language, each prefixed by a 16-bit length;
     * otherwise each language has its own file named after languageNames.
     */
    private void loadSmsText(int language_index) {
        readPos = 0;
        InputStream stream = null;
        if (hasExtendedInfo) {
        stream = getClass().getResourceAsStream("sms_" + languageNames[language_index]);
        } else {
        stream = getClass().getResourceAsStream("/smsWrapperTexts");
        }

        // Read file
        byte[] data = null;
        try {
            // available() sizes the buffer and a single read() fills it, so the whole resource is
            // assumed to arrive in one call. A failed read is swallowed and leaves data null or
            // partly filled.
            data = new byte[stream.available()];
            stream.read(data);
        } catch (Exception ex) {
        }

        if (!hasExtendedInfo) {
        // Skip file data up to the language we want
        for (int i = 0; i < language_index; i++) {
            // Each skipped entry advances readPos by its stored length, so a language's block is
            // found only by walking every earlier one in order.
            int entryLength = readShort(data);
            readPos += entryLength;
        }

        // Get file data size (for current language)
        readShort(data);
        }

        // Get text block size (for current language)
        int textBlockSize = readShort(data);


        // Get text data
        byte[] rawText = new byte[textBlockSize];
        // Text bytes are copied out before the index table because the table offsets are relative
        // to rawText, not to data.
        System.arraycopy(data, readPos, rawText, 0, textBlockSize);
        readPos += textBlockSize;

        // Skip indices block size
        readShort(data);

        // Read text indexes
        int textCount = (data[readPos++] & 0xFF) | ((data[readPos++] & 0xFF) << 8);
        // Both arrays are sized to textCount, and only textCount - 1 offsets are stored in the
        // file. A count of zero would make the later write to textCount - 1 throw.
        languageOptions = new String[textCount];
        profileConfigData = new short[textCount];

        //Read indices block
        for (int i = 0; i < textCount - 1; i++) {
            // Each stored offset is the end of entry i inside rawText, read little-endian.
            profileConfigData[i] = (short) (((int) data[readPos++] & 0xFF) + (((int) data[readPos++] & 0xFF) << 8));
        }

        // Add index of end of last text (which is just the end of rawText)
        profileConfigData[textCount - 1] = (short) textBlockSize;

        // Decode each text entry from UTF-8
        for (int i = 0; i < textCount; i++) {
            // Offsets are masked with 0xFFFF because they are kept in shorts, so ends above 32767
            // would otherwise turn negative. Entry i runs from the previous end to its own end,
            // e.g. ends 4 and 9 give entry 1 start 4, size 5.
            int start = (i == 0 ? 0 : profileConfigData[i - 1] & 0xFFFF);
            int textSize = (profileConfigData[i] & 0xFFFF) - start;

            // Empty entries keep a null slot in languageOptions rather than an empty string.
            if (textSize == 0) {
                continue;
            }

            try {
                if (GameSettings.utf8Mode) {
                    languageOptions[i] = new String(rawText, start, textSize, "UTF-8");
                    // In this mode the text keeps its case, and "(SPACE)" placeholders become
                    // altRedEndMarker.
                    languageOptions[i] = replaceAll(languageOptions[i], "(SPACE)", altRedEndMarker);
                } else {
                    // Manual UTF-8 decoding covers only 1- to 3-byte sequences, which fit in a
                    // char. Any malformed or longer sequence throws, and the catch below drops the
                    // rest of that entry.
                    StringBuffer buffer = new StringBuffer(textSize / 2 + 2);
                    int k = start;
                    while (k < start + textSize) {
                        if ((rawText[k] & 0x80) == 0) { // 1-byte sequence
                            buffer.append((char) (rawText[k++] & 0xFF));
                        } else if ((rawText[k] & 0xE0) == 0xC0) { // 2-byte sequence
                            // Must have another byte
                            if (!(k + 1 < start + textSize)) {
                                // A lead byte at the very end of the entry has no continuation
                                // byte to read.
                                throw new Exception();
                            }
                            // Must have 10xxxxxx pattern on second byte
                            if (!((rawText[k + 1] & 0xC0) == 0x80)) {
                                throw new Exception();
                            }
                            // Concatenate lower 6 bits of both bytes to get final character
                            buffer.append((char) (((rawText[k++] & 0x1F) << 6) | (rawText[k++] & 0x3F)));
                        } else if ((rawText[k] & 0xF0) == 0xE0) { // 3-byte sequence
                            // Must have two more bytes
                            if (!(k + 2 < start + textSize)) {
                                // Both continuation bytes must lie inside this entry, so decoding
                                // never reads into the next entry.
                                throw new Exception();
                            }
                            // Must have 10xxxxxx pattern on following bytes
                            if (!(((rawText[k + 1] & 0xC0) == 0x80) && ((rawText[k + 2] & 0xC0) == 0x80))) {
                                throw new Exception();
                            }
                            // Concatenate lower 6 bits of all 3 bytes to get final character
                            buffer.append((char) (((rawText[k++] & 0xF) << 12) | ((rawText[k++] & 0x3F) << 6) | (rawText[k++] & 0x3F)));
                        } else { // Not implemented (4-byte sequence or more)
                            // Lead bytes of 0xF0 and above, and stray 10xxxxxx bytes, land here.
                            throw new Exception();
                        }
                        // This runs inside the loop, so the string is rebuilt after every
                        // character. The last pass leaves the full upper-cased text with its
                        // placeholders replaced.
                        languageOptions[i] = buffer.toString().toUpperCase();
                        languageOptions[i] = replaceAll(languageOptions[i], "(SPACE)", altRedEndMarker);
                    }
                }

                // Entries 5 to 30 set the widest menu text of this language
                if (i >= 5 && i <= 30) {
                    // specialOffset is set but not read here.
                    int specialOffset = 0;
                    int w = 0;
                    if (GameSettings.upperCaseMode) {
                        w = measureText(languageOptions[i].toUpperCase(), true);
                    } else {
                        w = measureText(languageOptions[i], true);
                    }
                    // menuWidths keeps the running maximum per language, so menuWidths must
                    // already be allocated and sized past language_index.
                    if (w > menuWidths[language_index]) {
                        menuWidths[language_index] = w;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }






    /**
     * Clears out unused RecordStores
     */

    public static void resetRecordStores() {
        // Stores listed in GameSettings.recordStoreNames are deleted outright, even if they match
        // rmsKeyNames. A store that does not exist just throws and is skipped.
        if (GameSettings.recordStoreNames != null) {
        for (int i = 0; i < GameSettings.recordStoreNames.length; i++) {
           try {
                RecordStore.deleteRecordStore(GameSettings.recordStoreNames[i]);
            } catch (Exception e) {
           }
        }
        }
        new Vector();

        // Every remaining store whose name is not in rmsKeyNames is deleted. The match ignores
        // case, so "RMSSMS" survives as well.
        String[] recordStores = RecordStore.listRecordStores();
        log("initializeRecordStore()");
        if (recordStores == null) {
            log("recordStores: " + recordStores);
        } else {
            for (int i = 0; i < recordStores.length; i++) {
                log("recordStores[" + i + "]: " + recordStores[i]);
                boolean bFound = false;

                //search against the full set
                for (int j = 0; bFound == false && j < rmsKeyNames.length; j++) {
                    if (recordStores[i].equalsIgnoreCase(rmsKeyNames[j])) {
                        bFound = true;
                    }
                }
                    if (bFound == false) {
                        try {
                            RecordStore.deleteRecordStore(recordStores[i]);
                            log("Record Store deleted: " + recordStores[i]);
                        } catch (RecordStoreNotFoundException rsnfe) {
                        } catch (RecordStoreException rse) {
                        }

                        // This is logged even when the delete above threw and the store still
                        // exists.
                        log("Deleted: recordStores[" + i + "]: " + recordStores[i]);
                    }
                }
        }
    }

    public static String readRecordStore(String storeName) {
        String storeValue = null;
        RecordStore s = null;
        try {
            // Opening with create=true makes an empty store for an unknown name, so a read never
            // fails for a missing store; it returns null instead.
            s = RecordStore.openRecordStore(storeName, true);
            if (s.getNumRecords() >= 1) {
                byte[] bytes = new byte[0];
                // Only record 1 is used. Each store holds a single value, encoded with the
                // platform default charset.
                bytes = s.getRecord(1);
                storeValue = new String(bytes);
            }
        } catch (Exception ex) {
        }

        try {
            // If the open failed, s is null and the NullPointerException is swallowed here.
            s.closeRecordStore();
        } catch (Exception ex) {
        }
        log("RecordStore Loaded: " + storeName + " - value: " + storeValue);

        return storeValue;
    }

    /**
     * This overwrites record 1 when present, otherwise adds it as the first record, keeping the
     * one-record-per-store rule that readRecordStore relies on. Failures are silent.
     */
    public static void writeRecordStore(String storeName, String writeValue) {
        RecordStore s = null;
        try {
            s = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = writeValue.getBytes();
            if (s.getNumRecords() >= 1) {
                s.setRecord(1, bytes, 0, bytes.length);
            } else {
                s.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
        }

        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        log("RecordStore Saved: " + storeName + " - value: " + writeValue);
    }

    /**
     * If no language has been chosen yet, an empty string is saved. "COLUMBIAN SPANISH" is stored
     * under the code "ES".
     */
    public void saveLanguage() {
        String language = "";
        if (languageIndex >= 0) {
            language = languageNames[languageIndex];
        }
        if (language.equalsIgnoreCase("COLUMBIAN SPANISH")) {
            language = "ES";
        }
        writeRecordStore(rmsKeyNames[3], language);
    }

    /**
     * Each code maps to its partner in both directions, and unknown codes give "". A null argument
     * throws.
     */
    public static String getPairedLanguage(String languageCode) {
        if (languageCode.equalsIgnoreCase("SP")) {
            return "ES";
        } else if (languageCode.equalsIgnoreCase("ES")) {
            return "SP";
        } else if (languageCode.equalsIgnoreCase("BR")) {
            return "PT";
        } else if (languageCode.equalsIgnoreCase("PT")) {
            return "BR";
        } else if (languageCode.equalsIgnoreCase("VI")) {
            return "VS";
        } else if (languageCode.equalsIgnoreCase("VS")) {
            return "VI";
        }
        return "";
    }

    /**
     * Only upper-case accented letters are mapped, so lower-case ones pass through unchanged.
     */
    public static char stripAccent(char letter) {
        switch (letter) {
            case 'À':
            case 'Â':
            case 'Ä':
                return 'A';
            case 'È':
            case 'É':
            case 'Ê':
            case 'Ë':
                return 'E';
            case 'Î':
            case 'Ï':
                return 'I';
            case 'Ô':
                return 'O';
            case 'Ù':
            case 'Û':
            case 'Ü':
                return 'U';
            case 'Ÿ':
                return 'Y';
            default:
                    return letter;
        }
    }

    static boolean hasBit(int x, int b) {
        return ((x & b) != 0);
    }

    static boolean isEmpty(String str) {
        // The literal text "null" counts as empty, because device properties may report a missing
        // value that way.
        return (str == null || str.length() == 0 || str.equals("null"));
    }

    /**
     * Index 0 reads the MCC and 1 the MNC. Each vendor-specific property name is tried in order,
     * and the first non-empty value wins. An out-of-range index or no value gives null.
     */
    private static String getNetworkProperty(int p1) {
        String props[][] = {
            //MCC
            {
                "mcc",
                "phone.mcc",
                "MCC",
                "com.nokia.mid.networkID",
                "com.sonyericsson.net.mcc",
                "com.lge.net.cmcc"
            },
            //MNC
            {
                "mnc",
                "phone.mnc",
                "MNC",
                "com.nokia.mid.mnc",
                "com.sonyericsson.net.mnc",
                "com.lge.net.cmnc"
            }
        };
        if (p1 >= 0 && p1 < props.length) {
            String[] pJ = props[p1];
            for (int i = 0; i < pJ.length; i++) {
                String value = System.getProperty(pJ[i]);
                if (SmsWrapperCanvas.isEmpty(value)) {
                    continue;
                }
                return value;
            }
        }
        return null;
    }

    public static String getMnc() {
        return SmsWrapperCanvas.getNetworkProperty(1);
    }

    public static String stripAccents(String input) {
        if (input == null || "".equals(input)) {
            return input;
        }

        char[] chararray = input.toCharArray();
        char[] outputchar = new char[chararray.length];
        for (int i = 0; i < outputchar.length; i++) {
            outputchar[i] = stripAccent(chararray[i]);
        }

        String output = new String(outputchar);
        return output;
    }

    private boolean isOperatorAllowed(int profileToCheck) {

        if (!GameSettings.smsEnabled) {
            return false;
        }

        if (GameSettings.allowedOperators == null) {
            return false;
        }
        if (GameSettings.allowedOperators.length == 0) {
            return false;
        }

        // Column 0 of the profile row must hold a decimal MNC, or parseInt throws. A null or empty
        // allowedOperators list blocks every profile.
        int mnc = Integer.parseInt(profileTable[profileToCheck][0]);

        for (int i = 0; i < GameSettings.allowedOperators.length; i++) {
            if (GameSettings.allowedOperators[i] == mnc) {
                return true;
            }
        }

        return false;
    }

    static String getLastValue() {
        return lastValue;
    }

    static int getCurrentScreen() {
        return currentScreen;
    }

    static String getCachedLabel() {
        return cachedLabel;
    }

    static boolean setConfirmed(boolean newValue) {
        confirmed = newValue;
        return confirmed;
    }

    static String getCachedCode() {
        return cachedCode;
    }

    static boolean setFailed(boolean newValue) {
        failed = newValue;
        return failed;
    }

    static String setStatusText(String newValue) {
        statusText = newValue;
        return statusText;
    }

    static String getStatusText() {
        return statusText;
    }

    static boolean setCanSendSms(boolean newValue) {
        canSendSms = newValue;
        return canSendSms;
    }

    public static String[] languageNames;

    private static int readPos;
    //SMS Text
    private static String[] languageOptions;
    private static short[] profileConfigData;

    private Image loadImage(String file) {
        Image image = null;
        try {
            image = Image.createImage(file);
        } catch (Exception ex) {
        }
        // This is logged even when loading failed and null is returned.
        log("Loaded ok: " + file);

        return image;
    }

}
