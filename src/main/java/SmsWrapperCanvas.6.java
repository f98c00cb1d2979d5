import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener {

    private static Font font = Font.getFont(0, 0, 8);
    public static boolean debugMode = false;
    public static final String[] rmsKeyNames = new String [] {
      "rmsSMS",
      "rmsUnlocked",
      "rmsCode",
      "rmsLanguage",
      "rmsTrials",
      "rmsGlclub",
      "bill_type"
    };
    private static boolean arabicLayout = false;
    public static int currentPage = 0;

    public static String[] languageNames;
    public static String[] languageNames2;
    public static String[] languageCodes2 = null;
    public static String[] allLanguages = null;
    public static int languageIndex = -1;
    public static int countryIndex = -1;
    public static int profileMode = -1;
    public static int itemIds[] = null;
    public static int countryLengths[] = null;
    public static String[] choiceLabels = null;
    public static String[] choiceValues = null;
    public static int groupMap[] = null;
    public static boolean hasSavedLanguage = false;
    public static boolean hasExtendedInfo = false;
    public static String[][] profileTable = (String[][]) null;
    public static String[] labels = null;
    public static boolean hasBottomButtons = false;
    public static String currentLogoName = "";
    public static String pendingText = null;
    private static final int[] baseValues = {BASE_VALUE};
    private static int[] lineSpacing = {15, 10};
    private static final int[] lineHeights = {17, 15};
    private static String[][] countryTable = (String[][]) null;
    private static int columnCount = -1;
    private static boolean cursorVisible = false;
    private static int languageIndex2 = -1;
    private static int countryIndex2 = -1;
    private static boolean failed = false;
    private static boolean unlockStored = false;
    public static boolean exitRequested = false;
    public static boolean demoTimeUp = false;
    private static boolean useHighDetailInterface = false;
    private static boolean useSoftkeyIcons = false;
    private static String activationCode;
    private static Vector items = new Vector();
    private static Image cachedImage = null;
    private Image backgroundImage = null;
    private Image backgroundImage2 = null;
    private Image imgButtonPressed = null;
    private Image arrowImage = null;
    private Image arrowDown = null;
    private Image imgBorder = null;
    private Image imgSeparator = null;
    private Image glclubLogo = null;
    private static Image bulletImage = null;
    private Image imgIcon = null;
    private Image imgBullet = null;
    private Image[] buttonImages = new Image[12];
    private Image[] buttonImages2 = new Image[8];
    private static Image[] fillImages;
    private static Command command;
    private static Command[] commands = new Command[5];
    private static String gameCode = null;
    private static String gameCodeIgp = null;
    private static String cachedLabel = "";
    private static String unlockCode = "";
    private static int digitIndex = 0;
    private static int cursorMode = 0;
    private static int readPos;
    private static String[] languageOptions;
    private static short[] profileConfigData;
    private static short[] shortBuffer = new short[1000];
    private static byte[] byteBuffer;
    private static int bannerHeight;
    private static boolean isGlclubBuild = GameSettings.glclubPortalEnabled || GameSettings.glclubPromoEnabled;
    static Player player = null;

    // Slot 0 holds the line count, followed by pairs of (line end index, line width).
    private static short[] wrapText(String text, int maxWidth, int screenLineSize) {
        // Arabic layout hands the whole job to wrapTextCached, so none of the rules below apply to
        // it.
        if (arabicLayout) {
            return wrapTextCached(text, maxWidth, screenLineSize);
        }

        short lineWidth = 0;
        short sourceLineSize = 0;
        short size = 1;
        short lastWordPointer = -1;
        int i = 0;
        char c;
        int quality;

        while (i < text.length()) {
            c = text.charAt(i);
            // A '|' counts as a break point like a space but adds no width, so it lets a line
            // split with no visible gap.
            if (c == ' ' || c == '|') {
                if (c != '|') {
                    lineWidth += charWidth(c, 4);
                }

                // A break is not taken just before '!', '?' or '.', which keeps that punctuation
                // on the same line as the word before it.
                c = i + 1 < text.length() ? text.charAt(i + 1) : ' ';

                if (c != '!' && c != '?' && c != '.') {
                    lastWordPointer = (short) i;
                    // sourceLineSize records the width up to and including this break, so that the
                    // width carried over to the next line can be found by subtraction.
                    sourceLineSize = lineWidth;
                }
            } else {
                // '\n' and '^' force a line end; at index 0 this happens only when
                // GameSettings.breakLeadingNewline is set, so a leading break does not make an
                // empty first line by default.
                if ((c == '\n' || c == '^') && (GameSettings.breakLeadingNewline || i != 0)) {
                    shortBuffer[size++] = (short) i;
                    shortBuffer[size++] = (short) lineWidth;
                    lineWidth = 0;
                    sourceLineSize = 0;
                    lastWordPointer = -1;
                } else {
                    quality = charWidth(c, 4);
                    // Each glyph adds its metric minus one, so the one-pixel gap between glyphs is
                    // not counted.
                    lineWidth += quality - 1;
                }
            }

            // A break happens only when a word boundary has been seen on this line; one word wider
            // than maxWidth stays on its own line and runs over.
            if (lineWidth > maxWidth && lastWordPointer > 0) {
                shortBuffer[size++] = lastWordPointer;
                shortBuffer[size++] = (short) sourceLineSize;

                // The width left over is that of the partial word after the break. For example,
                // 130 - 100 = 30 when the break came at width 100 and the line had reached 130.
                lineWidth -= sourceLineSize;
                lastWordPointer = -1;
            }
            i++;
        }

        // The last line is added only if it has width, so text ending in a forced break gets no
        // empty trailing line.
        if (lineWidth != 0) {
            shortBuffer[size++] = (short) (text.length());
            shortBuffer[size++] = (short) lineWidth;
        }

        // size starts at 1 and grows by two per line, so size / 2 is the line count. For example,
        // three lines give size 7 and 7 / 2 = 3.
        shortBuffer[0] = (short) (size / 2);
        // The shared static buffer is returned, so each call overwrites the previous result, and
        // more than 499 lines would overflow it.
        return shortBuffer;
    }

    // Each character has 6 bytes; fields 0 and 2 are 16-bit little-endian values.
    private static int charWidth(int id, int ttf) {
        int i = 0;
        try {
            // Code 172 is measured as a space.
            if (id == 172) {
                id = 32;
            }
            // Fields 0 and 2 are read as two bytes, little-endian; any other field offset reads
            // one byte.
            if (ttf == 0 || ttf == 2) {
                i |= ((byteBuffer[id * 6 + ttf] & 0xFF) & 0xFF);
                i |= ((byteBuffer[id * 6 + ttf + 1] & 0xFF) & 0xFF) << 8;
            } else {
                i |= (byteBuffer[id * 6 + ttf] & 0xFF);
            }
        } catch (Exception e) {
            System.out.println("EXCEPTION: missing character: " + id);
            i = byteBuffer[144 + ttf] & 0xFF;
        }
        return i;
    }

    /**
     * Pages are counted from '\n' characters only; the final line without a newline counts as line
     * 1.
     */
    private int countPages(String message, int maximumLinesPerPage) {
        int linesPerPage = 1;
        int totalLines = 1;
        int pages = 1;
        int j = 0;
        while (j < message.length()) {
            int position = message.indexOf('\n', j);
            if (position != -1) {
                j = position + 1;
                linesPerPage = linesPerPage + 1;
                totalLines = totalLines + 1;
            } else {
                j = message.length();
            }

            if (linesPerPage > maximumLinesPerPage) {
                linesPerPage = 1;
                pages = pages + 1;
            }
        }
        // This sets cursorMode as a side effect: the average lines per page plus one. For example,
        // 7 lines over 2 pages gives 7 / 2 + 1 = 4.
        cursorMode = (totalLines / (pages)) + 1;
        return pages;
    }

    /**
     * This scans backward from position over lineNumber newlines and returns the index just past
     * the newline found, or 0 at the start of the text.
     */
    private int findLineStart(String text, int position, int lineNumber) {
        int currentLine = 1;
        int linePosition = 0;
        for (int j = position; j >= 0 && currentLine <= lineNumber; j--) {
            if (text.charAt(j) == '\n') {
                linePosition = j;
                currentLine = currentLine + 1;
            } else {
                if (j == 0) {
                    currentLine = currentLine + 1;
                    linePosition = -1;
                }
            }
        }
        return linePosition + 1;
    }

    private int findLineEnd(String text, int fromPosition, int lineNumber) {
        // With Arabic layout the search runs backward instead, through findLineStart.
        if (arabicLayout) {
            return findLineStart(text, fromPosition, lineNumber);
        }
        int position = 0;
        int currentLine = 1;
        int linePosition = 0;
        
        int j = fromPosition;
        // When no further newline exists, linePosition becomes text.length(), so the result can be
        // length + 1.
        while (currentLine <= lineNumber && position != -1) {
            position = text.indexOf('\n', j);
            if (position != -1) {
                linePosition = position;
                j = position + 1;
                currentLine = currentLine + 1;
            } else {
                linePosition = text.length();
            }
        }
        return linePosition + 1;
    }

    private void addSmsPart(String s, boolean noSpace) {
        if (s != null) {
            // Every part except one flagged noSpace is followed by a space, so the text ends with
            // a trailing space.
            cachedLabel = cachedLabel + s + (noSpace ? "" : " ");
        }
    }

    private void sendUnlockSms() {
        cachedLabel = "";
        int account_id;
        account_id = 0;
            
        // Column 11 of the profile is an optional prefix, followed by the rest of the message
        // without a space when GameSettings.prefixWithoutSpace is set.
        if (!(profileTable[columnCount][account_id + 11]).equals("")) {
            addSmsPart(profileTable[columnCount][account_id + 11], GameSettings.prefixWithoutSpace);
        }
        addSmsPart("UNLOCK", false);
        addSmsPart("V006", false);
        addSmsPart(gameCodeIgp, false);
        addSmsPart(unlockCode, false);
    
        addSmsPart(gameCode, false);
        addSmsPart(profileTable[columnCount][account_id + 0], false);

        // The display names "COLUMBIAN SPANISH" and "ZT" are sent as the codes ES and ZH; any
        // other language name is sent as it stands.
        if (languageNames[languageIndex2].equalsIgnoreCase("COLUMBIAN SPANISH")) {
            addSmsPart("ES", false);
        } else if (languageNames[languageIndex2].equalsIgnoreCase("ZT")) {
            addSmsPart("ZH", false);
        } else {
            addSmsPart(languageNames[languageIndex2], false);
        }

        /* A GLClub subscription request gets type '3'. */
        if (GameSettings.glclubEnabled && hasLegalLink(columnCount) && hasBottomButtons) {
            addSmsPart("3", false);
            message("This is a GLCLub subscription unlock request.");
        } else {
            
            // Column 13 is the profile type. When it is empty the type is chosen from column 1:
            // "2" if that contains "retail", otherwise "0".
            String str = profileTable[columnCount][account_id + 13];
            if (isEmpty (str)) {
                if (profileTable[columnCount][account_id+ 1].toLowerCase().indexOf("retail") != -1) {
                    str = "2";
                } else {
                    str = "0";
                }
                message ("!!!Profile's type is invalid!!! Forcing type to: " + str);
            }
            addSmsPart(str, false);
        }
    
        if (GameSettings.bogofEnabled && isBogofProfile(columnCount)) {
            addSmsPart("BOGOF", false);
        }

        if (activationCode != null) {
            activationCode = null;
        }

        if (GameSettings.fixedSmsText) {
            cachedLabel = "Your unlock code for <GAME> is <UNLOCK CODE>";
        }

        // The result of trim() is thrown away, so cachedLabel keeps its trailing space.
        cachedLabel.trim();
    
        message("smsContent: " + cachedLabel);

        try {
            // Class.forName throws when the class is absent, so on a device without that class
            // control reaches the catch, unless forceUnlock was checked first. The unlock is
            // stored to RMS only on this path.
            if (Class.forName("emulator.GLEmulator") != null || GameSettings.forceUnlock) {
                writeRecordStore(rmsKeyNames[0], "1");
                writeRecordStore(rmsKeyNames[2], unlockCode);
                writeRecordStore(rmsKeyNames[6], profileTable[columnCount][account_id + 7]);
    
                /* If GLClub was unlocked, store this info to RMS */
                if (hasBottomButtons) {
                    writeRecordStore(rmsKeyNames[5], "1");
                }
    
                unlockStored = true;
                return;
            }
        } catch (Throwable e) {
        }
        // This is reached when the unlock was not stored; it marks the attempt as failed and asks
        // for exit.
        exitRequested = true;
        failed = true;
    }

    // Whether the profile is in the BOGOF list; also true when that list is empty
    private static boolean isExcludedProfile(int account_id) {
        if (GameSettings.bogofEnabled) {
            if (GameSettings.bogofProfiles == null || GameSettings.bogofProfiles.length == 0) {
                return true;
            }
            for (int i = 0; i < GameSettings.bogofProfiles.length; i++) {
                try {
                    if (String.valueOf (GameSettings.bogofProfiles[i]).equals (profileTable[account_id][0])) {
                        return true;
                    }
                } catch (Exception e) {
                    //default - put in that category anyway
                    return true;
                }
            }
        }
        return false;
    }

    // Whether the profile is a BOGOF profile
    private static boolean isBogofProfile(int account_id) {
        for (int i = 0; i < GameSettings.bogofProfiles.length; i++) {
            try {
                if (String.valueOf (GameSettings.bogofProfiles[i]).equals (profileTable[account_id][0])) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * This reads an unsigned 16-bit little-endian value at the shared readPos and moves it forward
     * by 2. For example, bytes 0x34 0x12 give 0x1234.
     */
    private static int readShort(byte[] bytes) {
        int a, b;
        a = bytes[readPos++] & 0xFF;
        b = bytes[readPos++] & 0xFF;
        return a + (b << 8);
    }

    /**
     * This maps group ids to profile file indices through groupMap pairs (id, index). The input
     * "0" alone, or no groups, means no selection.
     */
    private boolean selectGroups(String[] strGroups) {
        if (strGroups.length == 0 || (strGroups.length == 1 && strGroups[0].equals("0"))) {
            return false;
        }
        int temp[] = new int [strGroups.length];
        for (int i = 0; i < strGroups.length; i++) {
            temp[i] = -1;
            for (int j = 0; j < groupMap.length / 2; j++) {
                if ((groupMap[j * 2] + "").equals(strGroups[i])) {
                    temp[i] = groupMap[j * 2 + 1];
                    break;
                }
            }
        }
        int listSize = 0;
        for (int i = 0; i < temp.length; i++) {
            // An id missing from groupMap leaves -1 here, so countryLengths[-1] throws.
            listSize += countryLengths[temp[i]];
        }
        if (listSize > 0) {
            String languageList[] = new String[listSize];
            int j = 0;
            for (int i = 0; i < temp.length; i++) {
                String guardList[] = loadProfiles(temp[i], countryLengths[temp[i]]);
                for (int k = 0; k < guardList.length; k++) {
                    languageList[j++] = guardList[k];
                }
            }
            labels = null;
            if (!loadProfileConfiguration2(strGroups, strGroups, languageList)) {
                return false;
            }
            // hasSavedLanguage is only ever set true here, so a call with listSize 0 returns
            // whatever an earlier call left.
            hasSavedLanguage = true;
        }
        return hasSavedLanguage;
    }

    /**
     * The fields are read in fixed order: three header shorts, then the optional tables when
     * profileMode > 0, then a flag byte and countryIndex length-prefixed UTF-8 names.
     */
    private void loadWrapperInfo() {
        InputStream input = this.getClass().getResourceAsStream("/smsWrapperInfo");
        try {
            // available() is taken as the whole resource size, and one read() is assumed to fill
            // the array.
            byte[] bytes = new byte[input.available()];
            input.read(bytes);
            readPos = 0;
            languageIndex = readShort(bytes);
            countryIndex = readShort(bytes);
            profileMode = readShort(bytes);

            if (profileMode > 0) {
                int size = readShort(bytes);
                countryLengths = new int[size];
                for (int i = 0; i < size; i++) {
                    countryLengths[i] = readShort(bytes);
                }
                size = readShort(bytes);
                countryTable = new String[size][2];
                itemIds = new int[size];
                for (int i = 0; i < size; i++) {
                    int length = readShort(bytes);
                    int letter = readShort(bytes);
                    int rank = readShort(bytes);
                    itemIds[i] = rank;
                    countryTable[i][0] = new String(bytes, readPos, length, "UTF-8");
                    countryTable[i][1] = letter + "";
                    readPos += length;
                }
                // groupMap holds languageIndex pairs, so its size depends on the first header
                // short.
                groupMap = new int[languageIndex * 2];
                for (int i = 0; i < groupMap.length; i++) {
                    groupMap[i] = readShort(bytes);
                }
            }

            hasExtendedInfo = (bytes[readPos++] == 1);
            languageNames2 = new String[countryIndex];
            for (int i = 0; i < countryIndex; i++) {
                int size = readShort(bytes);
                languageNames2[i] = new String(bytes, readPos, size, "UTF-8");
                readPos += size;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String[] loadDefaultProfiles() {
        return loadProfiles(-1, -1);
    }

    private String[] loadProfiles(int profileMode, int size) {
        // This resets the shared readPos, which loadWrapperInfo and loadFonts also use.
        readPos = 0;
        InputStream input = profileMode >= 0 ? this.getClass().getResourceAsStream("/profiles" + profileMode) : this.getClass().getResourceAsStream("/profiles");
        String temp = "";

        // Convert binary file content to string, considering the fact that it must be saved in UTF-8
        try {
            byte[] bytes = new byte[input.available()];
            input.read(bytes);
            if (GameSettings.nativeUtf8) {
                temp = new String(bytes, 0, bytes.length, "UTF-8");
            } else {
                // A hand-written UTF-8 decoder for 1 to 3 byte sequences; a 4-byte lead or a
                // truncated sequence throws and makes the method return null.
                StringBuffer sb = new StringBuffer((bytes.length / 2) + 2);
                int a = 0;
                int i = 0;
                for (i = a; i < a + bytes.length;) {
                    if ((bytes[i] & 0x80) == 0) {
                        sb.append((char)(bytes[i++] & 0xff));
                    } else if ((bytes[i] & 0xe0) == 0xc0) {
                        if ((a + bytes.length <= i + 1) || ((bytes[i + 1] & 0xc0) != 0x80)) {
                            throw new Exception();
                        }
                        sb.append((char)(((bytes[i++] & 0x1f) << 6) | (bytes[i++] & 0x3f)));
                    } else if ((bytes[i] & 0xf0) == 0xe0) {
                        if (a + bytes.length <= i + 2 || ((bytes[i + 1] & 0xc0) != 0x80) || ((bytes[i + 2] & 0xc0) != 0x80)) {
                            throw new Exception();
                        }
                        sb.append((char) (((bytes[i++] & 0x0f) << 12) | ((bytes[i++] & 0x3f) << 6) |(bytes[i++] & 0x3f)));
                    } else {
                        throw new Exception();
                    }
                    // Only this path upper-cases the text; the nativeUtf8 path keeps the case.
                    temp = sb.toString().toUpperCase();
                }
            }            
        } catch (Exception e) {
            return null;
        }

        int i = 0;
        String save = "";
        String languageList[] = null;

        // Without a size the list has languageIndex slots, so more lines than that overflow. A
        // final line without '\n' is dropped.
        if (size > 0) {
            languageList = new String[size];
        } else {
            languageList = new String[languageIndex];
        }

        int j = 0;
        int length = temp.length();
        for (i = 0; i < length; i++) {
            char symbol = temp.charAt(i);
            if (symbol == '\n') {
                languageList[j++] = new String(save);
                save = "";
            } else {
                save = save + symbol + "";
            }
        }
        return languageList;
    }

    public void loadImages() {
        message("Loading Images...");
        
        if (!demoTimeUp) {
            imgBorder = loadImage("/smsSplash.png");
            if (imgBorder == null) {
                imgBorder = loadImage("/demoUnlockerSplashLogo.png");
            }
            backgroundImage2 = loadImage("/smsWrapperLogo.png");
            if (GameSettings.showUpperLogo) {
                imgButtonPressed = loadImage("/smsWrapperUpperLogo.png");
            }
        }

        imgIcon = loadImage("/OperatorLogo.png");
        if (imgIcon != null) {
            // digitIndex takes the operator logo height and keeps its old value when there is no
            // logo.
            digitIndex = imgIcon.getHeight();
        }

        if (GameSettings.extendedGraphics) {
            imgBullet = loadImage("/loading.png");
        }
        imgSeparator = loadImage("/promo.png");

        arrowImage = loadImage("/smsArrow_up.png");
        arrowDown  = loadImage("/smsArrow_down.png");
        backgroundImage = loadImage("/smsWrapperBackground.png");
        buttonImages[0] = loadImage("/smsLEFT.png");
        buttonImages[2] = loadImage("/smsRIGHT.png");
        buttonImages[4] = loadImage("/smsCENTER.png");
        buttonImages[1] = loadImage("/smsSELECTED_LEFT.png");
        buttonImages[3] = loadImage("/smsSELECTED_RIGHT.png");
        buttonImages[5] = loadImage("/smsSELECTED_CENTER.png");

        if (GameSettings.glclubEnabled) {
            buttonImages[6] = loadImage("/smsLEFT_red.png");
            buttonImages[8] = loadImage("/smsRIGHT_red.png");
            buttonImages[10] = loadImage("/smsCENTER_red.png");
            buttonImages[7] = loadImage("/smsSELECTED_LEFT_red.png");
            buttonImages[9] = loadImage("/smsSELECTED_RIGHT_red.png");
            buttonImages[11] = loadImage("/smsSELECTED_CENTER_red.png");
            glclubLogo = loadImage("/GLClubLogo.png");
            currentLogoName = "GLClubLogo.png";
            bulletImage = loadImage("/bullet.png");
        }

        buttonImages2[2] = loadImage("/SK_BACK.png");
        buttonImages2[3] = loadImage("/SK_BACK_SELECTED.png");
        buttonImages2[0] = loadImage("/SK_TICK.png");
        buttonImages2[1] = loadImage("/SK_TICK_SELECTED.png");
        buttonImages2[4] = loadImage("/SK_CROSS.png");
        buttonImages2[5] = loadImage("/SK_CROSS_SELECTED.png");
        buttonImages2[6] = loadImage("/SK_NEXT.png");
        buttonImages2[7] = loadImage("/SK_NEXT_SELECTED.png");

        // These flags decide the drawing style, so they must be computed after all the button
        // images above are loaded.
        useHighDetailInterface = hasHighDetailImages();
        useSoftkeyIcons = hasSoftkeyImages();

        message("useHighDetailInterface: " + useHighDetailInterface);
        message("useSoftkeyIcons: " + useSoftkeyIcons);

        message("Loading Images OK!");
    }

    /**
     * The red button set is required only when GLClub is enabled.
     */
    private boolean hasHighDetailImages() {
        if (backgroundImage == null) {
            return false;
        }
        if (buttonImages[0] == null) {
            return false;
        }
        if (buttonImages[2] == null) {
            return false;
        }
        if (buttonImages[4] == null) {
            return false;
        }
        if (buttonImages[1] == null) {
            return false;
        }
        if (buttonImages[3] == null) {
            return false;
        }
        if (buttonImages[5] == null) {
            return false;
        }

        if (GameSettings.glclubEnabled) {
            if (buttonImages[6] == null) {
                return false;
            }
            if (buttonImages[8] == null) {
                return false;
            }
            if (buttonImages[10] == null) {
                return false;
            }
            if (buttonImages[7] == null) {
                return false;
            }
            if (buttonImages[9] == null) {
                return false;
            }
            if (buttonImages[11] == null) {
                return false;
            }
        }
        return true;
    }

    private boolean hasSoftkeyImages() {
        if (buttonImages2 == null) {
            return false;
        }
        if (buttonImages2[2] == null) {
            return  false;
        }
        if (buttonImages2[3] == null) {
            return false;
        }
        if (buttonImages2[0] == null) {
            return  false;
        }
        if (buttonImages2[1] == null) {
            return false;
        }
        if (buttonImages2[4] == null) {
            return  false;
        }
        if (buttonImages2[5] == null) {
            return false;
        }
        if (buttonImages2[6] == null) {
            return  false;
        }
        if (buttonImages2[7] == null) {
            return false;
        }
        return true;
    }

    private int rmsKeyIndex(String label) {
    	// The label is compared by reference, so it must be the same String object that is held in
    	// languageOptions.
    	if (label == languageOptions[3]) {
          return 2;
    	} else if (label == languageOptions[4]) {
            return 4;
    	} else if (label == languageOptions[1]) {
            return 6;
    	} else if (label == languageOptions[0] || label == languageOptions[2]) {
            return 0;
        }
        return -1;
    }

    public void loadFonts() {
        message("Loading Fonts...");

        fillImages = new Image[3];
        fillImages[0] = loadImage("/smsWrapperFonts.png");
        fillImages[1] = loadImage("/smsWrapperFontsRed.png");
        if (GameSettings.extendedGraphics) {
            fillImages[2] = loadImage("/smsWrapperFonts2.png");
        }

        InputStream input = getClass().getResourceAsStream("/smsWrapperDesc.bin");
        byte[] data = null;
        try {
            data = new byte[input.available()];
            input.read(data);
        } catch (Exception e) {
        }
        readPos = 0;
        int num = readShort(data);
        // byteBuffer holds one 6-byte slot per code from 0 to num; a record whose code is greater
        // than num makes arraycopy throw.
        byteBuffer = new byte[(num + 1) * 6];
        // Each record is a 2-byte character code followed by 6 bytes of metrics.
        for (int i = 0, a, len = data.length / 8; i < len; i++) {
            a = readShort(data) * 6;
            System.arraycopy(data, readPos, byteBuffer, a, 6);
            readPos += 6;
        }

        // Offset 197 is byte 5 of the slot for code 32 (32 * 6 + 5).
        bannerHeight = byteBuffer[197];

        message("Loading Fonts OK!");
    }

    private String[] loadLanguages() {
        InputStream input = getClass().getResourceAsStream("/smsWrapperLanguages");
        byte[] bytes = null;
        String content = "";
        try {
            bytes = new byte[input.available()];
            input.read(bytes);
            content = new String(bytes, 0, bytes.length, "UTF-8");            
            input.close();
        } catch (Exception e) {
        }
        int i = 0;
        String save = "";
        int length = content.length();
        // Only entries ending in ';' are stored; more than countryIndex entries overflow the
        // array.
        String languageList[] = new String[countryIndex];
        for (int a = 0; a < length; a++) {
            char symbol = content.charAt(a);
            if (symbol == ';') {
                languageList[i++] = new String(save);
                save = "";
            } else {
                save = save + symbol;
            }
        }
        return languageList;
    }

    private void buildLanguageList() {
        if (cursorVisible) {

            // Two spare slots are kept, but profile 12 can add up to three codes per profile, so
            // the array can overflow.
            String[] temp = new String[profileTable.length + (isGlclubBuild ? 2 : 0)];
            int listSize = 0;

            for (int i = 0; i < profileTable.length; i++) {
                // Add ISO codes
                int b1 = profileTable[i][14].indexOf("[") + 1;
                int b2 = profileTable[i][14].indexOf("]");
                String code = profileTable[i][14].substring(b1, b2);
                int j = 0;
                for (j = 0; j < listSize; j++) {
                    // Codes are kept unique and in order of first appearance.
                    if (temp[j].equals(code)) {
                        break;
                    }
                }
                if (j >= listSize) {
                    temp[listSize++] = code;
                }

                // Profile 12 always offers EN, ZH and ZT
                if (profileTable[i][0].equals("12")) {
                    boolean flag_EN = true;
                    boolean flag_ZH = true;
                    boolean flag_ZT = true;
                    for (j = 0; j < listSize; j++) {
                        if (temp[j].equals("EN")) {
                            flag_EN = false;
                        }
                        if (temp[j].equals("ZH")) {
                            flag_ZH = false;
                        }
                        if (temp[j].equals("ZT")) {
                            flag_ZT = false;
                        }
                    }
                    if (flag_EN) {
                        temp[listSize++] = "EN";
                    }
                    if (flag_ZH) {
                        temp[listSize++] = "ZH";
                    }
                    if (flag_ZT) {
                        temp[listSize++] = "ZT";
                    }
                }
            }

            languageCodes2 = new String[listSize];
            allLanguages = new String[listSize];

            // Map each ISO code to its display name
            for (int i = 0; i < listSize; i++) {
                System.out.print(temp[i]);
                languageCodes2[i] = temp[i];
                allLanguages[i] = mapCodesToNames(new String[] { languageCodes2[i] })[0];
            }
            // The starting page is the entry for the first code; with an empty profileTable, index
            // 0 throws.
            currentPage = findCountryNameIndex(mapCodesToNames(new String[] { languageCodes2[0] })[0]);
        } else {
            // Without cursorVisible the lists are shared with languageNames and languageNames2,
            // not copied.
            languageCodes2 = languageNames;
            allLanguages = languageNames2;
        }
    }
}
