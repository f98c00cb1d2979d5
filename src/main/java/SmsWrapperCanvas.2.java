import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener {

    private static String statusText = "";
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static long elapsedTime = 0;
    public static boolean demoRunning = false;
    public static boolean debugMode = false;
    public static boolean demoMode = false;
    public static boolean debugMode2 = false;
    public static long startTime = 0;
    private static int sw;
    private static int sh;
    public static final String[] rmsKeyNames = {"rmsSMS", "rmsUnlocked", "rmsCode", "rmsLanguage", "rmsTrials", "rmsGlclub", "bill_type"};
    private static boolean arabicSupport = false;
    public static int currentPage = 0;
    public static String[] operatorNames = null;
    public static String languageNames[];
    public static String languageNames2[];
    public static String languageCodes2[] = null;
    public static int buyScreenState = -1;
    public static int profileMode = -1;
    public static int countryLengths[] = null;
    public static String labels[] = null;
    public static String choiceLabels[] = null;
    public static boolean hasSavedLanguage = false;
    public static boolean languageSelectable = false;
    public static boolean hasExtendedInfo = false;
    public static String idToProfile[][] = null;
    public static String currentText = null;
    public static int cachedMenuIndex = -1;
    public static boolean returnToMenu = false;
    public static final String altMarker = new String("¤");
    public static final String altRedEndMarker = new String("¬");
    private static int touchStartX = -1;
    private static int touchStartY = -1;
    private static int touchState = 0;
    public static String fallbackLocale = null;
    public static String currentText2 = null;
    private static final int[] keyLayoutA = {1, 7};
    private static final int[] keyLayoutB = {SmsWrapperCanvas.listMenuState, GameSettings.largeLayout && GameSettings.largeLayoutEnabled ? 11 : 10, 18};
    private static final int[] keyLayoutC = {SmsWrapperCanvas.listMenuState};
    private static final int[] keyLayoutD = {17, 15};
    private static Graphics g;
    private static int autoDetectedIndex = -1;
    private static String[][] countryTable = null;
    private static int columnIndex = -1;
    private static int savedLanguageIndex = -1;
    private static boolean usingProfileMap = false;
    private static int languageIndex = -1;
    private static int pendingAction = -1;
    private static int lastKeyCode = -1;
    private static int keyCodeRight = -1;
    private static int currentMenu = -1;
    private static int previousMenu = -1;
    private static boolean smsSent = false;
    public static boolean initialized = false;
    public static boolean debugMode3 = false;
    private static boolean highDetailUi = false;
    private static boolean hasBottomButtons = false;
    private static int[] currentItems;
    private static int cursorPos = 0;
    private static int firstItemYCoord = 0;
    private static int lineEnd = 0;
    private static int[] navStackIndexes;
    private static int[] colWidths;
    private static int highlightRow = 0;
    private static int MAX_ITEMS_PER_PAGE = 3;
    private static int itemSpacing;
    public static int[] menuWidths;
    public static int countryTextWidth = 0;
    public static int buttonWidth = 0;
    private static String inputBuffer = "";
    private static String activationCode;
    private static int lastHitRow = -1;
    private static int lastHitRegion = -1;
    private static int xPaddingCountryTextArray;
    private static int yPaddingCountryTextArray;
    private static int cellWidth;
    private static int cellHeight;
    private static String[][] keypadLabels;
    private static String[] keypadDigits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "\u2190", "0", null};
    private Image backgroundImage2 = null;
    private Image arrowImage = null;
    private Image buttonImages[] = new Image[12];
    private Image buttonImages2[] = new Image[8];
    private static String leftSoftKeyLabel;
    private static String rightSoftKeyLabel;
    private static boolean leftKeyPressed = false;
    private static boolean rightKeyPressed = false;
    private static Command commands[] = new Command[5];
    private static long maxTime;
    private static String phoneModel = null;
    private static String gameCode = null;
    private static String debugNumber = null;
    private static String midletFullVersionURLString = null;
    private static String smsCenter = null;
    private static String operatorName = null;
    private static String defaultLanguage = null;
    private boolean nokiaBackEventSupported = false;
    private boolean usingProkSystem = false;
    private static String unlockCode = "";
    private static String[] languageOptions;
    private static short profileConfigData[];
    private static int bannerHeight;
    private static boolean blinkOn = false;
    private static boolean blinkOff = false;
    private static boolean turkeyOnlyProfiles = false;
    private static int stateCounter = 0;
    private static boolean stateDirty = false;
    private static int stateIndex = 0;
    private static boolean isGlclubBuild = (GameSettings.glclubEnabled || GameSettings.wapBilling);
    public static int colorWhite = 0xffffff;
    public static int colorRed = 0xff0000;
    public static int colorGray = 9;
    static Player player = null;

    public static void resetTouch() {
        touchState = 0;
        touchStartX = -1;
        touchStartY = -1;
    }

    public static void log(String message) {
    }

    private boolean loadSmsSettings() {
        debugNumber = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-DebugNumber");

        String systemSmsCenter = null;
        if (!GameSettings.skipSmscLookup) {
            // The property can be skipped per build. The SMS-DebugSMSCenter value read below
            // overrides whatever is found here.
            systemSmsCenter = System.getProperty("wireless.messaging.sms.smsc");
        }

        if (systemSmsCenter != null && systemSmsCenter.length() > 0) {
            smsCenter = systemSmsCenter;
        }

        if (((MIDlet) GloftFARM.instance).getAppProperty("Nokia-MIDlet-Background-Event") != null) {
            nokiaBackEventSupported = true;
        }

        String newOperatorScreen = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-NewOperaterScreen");
        if (newOperatorScreen != null && newOperatorScreen.equals("1")) {
            usingProkSystem = true;
            GameSettings.useWapOptionInCountrySelection = false;
        }

        operatorName = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-OPERATOR");

        String smsCenterSupport = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-DebugSMSCenter");
        if (smsCenterSupport != null) {
            smsCenter = smsCenterSupport;
        }

        gameCode = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-GameCodeIGP");

        // Each required property that is missing makes setup fail, and statusText is set to the
        // property name so it can be shown to the user.
        if (gameCode == null) {
            statusText = "SMS-GameCodeIGP";
            return false;
        }

        try {
            // A missing SMS-DemoTime passes null to parseLong, which throws, so it fails the same
            // way as a malformed value.
            maxTime = Long.parseLong(((MIDlet) GloftFARM.instance).getAppProperty("SMS-DemoTime"));
        } catch (Exception e) {
            statusText = "SMS-DemoTime";
            return false;
        }

        phoneModel = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-PhoneModel");

        if (phoneModel == null) {
            statusText = "SMS-PhoneModel";
            return false;
        }

        {
            String profilesMapString = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-Profiles");
            String defaultProfileString = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-Default-Profile");
            defaultLanguage = ((MIDlet) GloftFARM.instance).getAppProperty("SMS-Default-Language");

            if (profilesMapString != null && profilesMapString.length() > 0) {
                // A trailing ';' is added so that the last entry is also terminated when the list
                // is split. For example, "1;2" becomes "1;2;".
                if (profilesMapString.charAt(profilesMapString.length() - 1) != ';') {
                    profilesMapString += ";";
                }
            }

            if (defaultProfileString != null && defaultProfileString.length() > 0) {
                if (defaultProfileString.charAt(defaultProfileString.length() - 1) != ';') {
                    defaultProfileString += ";";
                }
            }

            // Setup fails only when both profile properties are missing; either one alone is
            // enough to continue.
            if (profilesMapString == null && defaultProfileString == null) {
                statusText = "SMS-Profiles";
                statusText = "SMS-Default-Profile";
                return false;
            }

            labels = splitSemicolons(profilesMapString);
            choiceLabels = splitSemicolons(defaultProfileString);

            if (labels == null) {
                log("Failed: getProfilesID()");
                statusText = "getProfilesID()";
                return false;
            } else {
                // A profileMode of zero or below loads full configs. A positive value groups the
                // default profile list instead.
                if (profileMode <= 0) {
                    if (!loadProfileConfiguration(choiceLabels, labels, loadDefaultProfiles())) {
                        log("Failed: loadProfileConfiguration()");
                        statusText = "loadProfileConfiguration()";
                        return false;
                    }
                } else if (profileMode > 0) {
                    selectGroups(choiceLabels);
                }
            }
        }
        log("Profiles loaded OK!");

        midletFullVersionURLString = ((MIDlet) GloftFARM.instance).getAppProperty("MIDLET-FULLVERSION-URL");

        // A missing full-version URL is logged but does not fail setup.
        if (midletFullVersionURLString == null) {
            statusText = "midletFullVersion";
            log("MIDLET-FULLVERSION-URL is needed on the JAD file, you have a WAP profile or useWAPOptionInCountrySelection enabled");
        }

        log("SMS Fields parsed OK!");
        return true;
    }

    // Each profile config holds 15 ';'-terminated fields; only configs whose id is listed are kept.
    private boolean loadProfileConfiguration(String idMap[], String profileIds[], String profilesConfigs[]) {
        stateCounter = 0;
        stateIndex = 0;
        int x, z, y;
        log("loadProfileConfiguration()");

        if (profilesConfigs == null) {
            return false;
        }

        String foundConfigs[];

        // An empty map, or the single id "0", means no mapping is given, so the ids from
        // SMS-Profiles are matched directly.
        if (idMap.length == 0) {
            foundConfigs = profileIds;
        } else if (idMap.length == 1 && idMap[0].equals("0")) {
            foundConfigs = profileIds;
        } else {
            foundConfigs = idMap;
            usingProfileMap = true;
        }

        int numProfilesLoaded = 0;
        int[] loadedProfilesIndexes = new int[profilesConfigs.length];

        String[][] idToProfile2 = new String[profilesConfigs.length][15];

        for (y = 0; y < profilesConfigs.length; y++) {
            String currentConfig = profilesConfigs[y];
            int currentLocation = 0;
            int nextDelimeter = 0;

            for (z = 0; z < 15; z++) {
                // Each config must hold at least 15 ';'-terminated fields. If one is missing,
                // indexOf returns -1 and substring throws.
                nextDelimeter = currentConfig.indexOf(";", currentLocation);
                idToProfile2[y][z] = currentConfig.substring(currentLocation, nextDelimeter);
                currentLocation = nextDelimeter + 1;
            }

            for (x = 0; x < foundConfigs.length; x++) {
                if (foundConfigs[x] == null || foundConfigs[x].length() == 0) {
                    continue;
                }

                if (idToProfile2[y][0].equals(foundConfigs[x])) {
                    loadedProfilesIndexes[numProfilesLoaded++] = y;
                    // Clearing the matched id stops a repeated config id from being loaded twice.
                    // foundConfigs is the caller's own array, not a copy, so the matched entries
                    // are also nulled in labels or choiceLabels.
                    foundConfigs[x] = null;
                    // Counts loaded Turkish and Swedish profiles. The flag updates below compare
                    // these counts with the number of loaded profiles.
                    if (idToProfile2[y][2].equals("Turkey(90:TR)")) {
                        stateCounter++;
                    }

                    if (idToProfile2[y][2].equals("Sweden(46:SE)")) {
                        stateIndex++;
                    }

                    // A single loaded WAP profile is enough to switch the build to the WAP/club
                    // path.
                    if (idToProfile2[y][6].equals("WAP")) {
                        isGlclubBuild = true;
                    }
                    break;
                }
            }
        }

        // If no config id matched, every parsed config is kept rather than leaving the table
        // empty.
        if (numProfilesLoaded == 0) {
            idToProfile = idToProfile2;
        } else {
            idToProfile = new String[numProfilesLoaded][];
            for (z = 0; z < idToProfile.length; z++) {
                idToProfile[z] = idToProfile2[loadedProfilesIndexes[z]];
            }
        }
        return true;
    }

    private void updateTurkeyFlag() {
        if (stateCounter > 0) {
            // Turkey-only mode applies when every loaded profile is Turkish, or when the
            // auto-detected country is Turkey. Only the second check reads countryTable, and only
            // once a country has been detected.
            if (stateCounter == idToProfile.length) {
                turkeyOnlyProfiles = true;
            } else if (autoDetectedIndex > -1) {
                if (countryTable[autoDetectedIndex][0].equals("Turkey")) {
                    turkeyOnlyProfiles = true;
                }
            }
        }
    }

    private void updateSwedenFlag() {
        if (stateIndex > 0) {
            // The flag is set only when all loaded profiles are Swedish.
            if (stateIndex == idToProfile.length) {
                stateDirty = true;
            }
        }
    }

    // Digit keys 0-9 map to bits 1-10; the alternate key set is checked first when enabled.
    private int keyToBitFlag(int key) {
        if (GameSettings.altKeyCodes) {
            if (key == GameSettings.altKey0) {
                return 2;
            }
            if (key == GameSettings.altKey1) {
                return 4;
            }
            if (key == GameSettings.altKey2) {
                return 8;
            }
            if (key == GameSettings.altKey3) {
                return 16;
            }
            if (key == GameSettings.altKey4) {
                return 32;
            }
            if (key == GameSettings.altKey5) {
                return 64;
            }
            if (key == GameSettings.altKey6) {
                return 128;
            }
            if (key == GameSettings.altKey7) {
                return 256;
            }
            if (key == GameSettings.altKey8) {
                return 512;
            }
            if (key == GameSettings.altKey9) {
                return 1024;
            }
        }

        if (key == GameSettings.key0) {
            return 2;
        }
        if (key == GameSettings.key1) {
            return 4;
        }
        if (key == GameSettings.key2) {
            return 8;
        }
        if (key == GameSettings.key3) {
            return 16;
        }
        if (key == GameSettings.key4) {
            return 32;
        }
        if (key == GameSettings.key5) {
            return 64;
        }
        if (key == GameSettings.key6) {
            return 128;
        }
        if (key == GameSettings.key7) {
            return 256;
        }
        if (key == GameSettings.key8) {
            return 512;
        }
        if (key == GameSettings.key9) {
            return 1024;
        }
        return 0;
    }

    public int keyToBitIndex(int key) {
        int keyBitFlags = keyToBitFlag(key);
        for (int i = 0; i <= 9; i++) {
            // The shift binds before the mask, so this tests bit i+1. Digit keys start at bit 1:
            // key0 gives flag 2 and index 0, and key5 gives 64 = 1 << 6 and index 5. Flag 0, from
            // an unmapped key, gives -1.
            if ((1 << i + 1 & keyBitFlags) != 0) {
                return i;
            }
        }
        return -1;
    }

    public void appendDigit() {
        // keyCodeRight holds the last key pressed, and 0 means it has already been used. Clearing
        // it after use stops one key press from adding a digit twice.
        if (keyCodeRight != 0) {
            int digit = keyToBitIndex(keyCodeRight);
            // Input is capped at 5 digits, except in menu 17, where the cap is the length of the
            // activation code.
            int maxLength = 5;

            if (currentMenu == 17) {
                maxLength = activationCode.length();
            }

            if (digit >= 0 && digit <= 9) {
                if (inputBuffer.length() < maxLength) {
                    inputBuffer = inputBuffer + "" + digit;
                }
            }
            keyCodeRight = 0;
        }

        // Action 5 deletes the last digit. On an empty buffer it does nothing.
        if (pendingAction == 5) {
            if (inputBuffer.length() > 0) {
                inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
            }
        }
    }

    public void handleTouchInput() {
        // These menus ignore touch entirely. Menu 1 only uses a touch inside the screen to set
        // debugMode3.
        if (currentMenu == 2 || 3 == currentMenu || currentMenu == 30 || currentMenu == 0 || currentMenu == 35) {
            return;
        }

        if (currentMenu == 1) {
            if ((touchStartX > 0 && touchStartX < sw) && (touchStartY > 0 && touchStartY < sh)) {
                debugMode3 = true;
            }
            return;
        }

        // touchState 0 means no touch is pending. Region mode 1 only highlights a cell, row or
        // soft key, while mode 2 also triggers the action.
        if (touchState != 0) {
            switch (currentMenu) {
                case 25:
                case 17: {
                    int w = cellWidth;
                    int h = cellHeight;
                    int i = 0,
                     j = 0;

                    int positionX = 0;
                    int positionY = yPaddingCountryTextArray;

                    lastHitRow = -1;
                    lastHitRegion = -1;

                    for (i = 0; i < keypadLabels.length; i++) {
                        positionX = xPaddingCountryTextArray;
                        for (j = 0; j < keypadLabels[0].length; j++) {
                            String key = keypadLabels[i][j];
                            if (isPointerInRegion(positionX, positionY, w, h, 1)) {
                                lastHitRow = i;
                                lastHitRegion = j;
                            }
                            if (isPointerInRegion(positionX, positionY, w, h, 2) && (key != null)) {

                                // The OK cell confirms directly in menu 17. In menu 25 it runs
                                // state action 26 instead.
                                if (key.equals("OK")) {
                                    if (currentMenu == 17) {
                                        pendingAction = 1;
                                    } else {
                                        runStateAction(26, 0);
                                    }
                                } else if (key.equals("\u2190")) {
                                    if (inputBuffer.length() > 0) {
                                        inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                                    }
                                } else {
                                    int maxLength = 5;
                                    if (currentMenu == 17) {
                                        maxLength = activationCode.length();
                                    }
                                    if (inputBuffer.length() < maxLength) {
                                        inputBuffer = inputBuffer + "" + keypadLabels[i][j];
                                    }
                                }

                            }
                            // Cells and rows are separated by a fixed 5-pixel gap, matching the
                            // keypad layout starting at the padded origin.
                            positionX += w + 5;
                        }
                        positionY += h + 5;

                    }
                }
                break;
                default:
                    if (currentItems != null) {
                        int h = 0;
                        int itemStartY = firstItemYCoord;
                        // The scroll arrow hit box is at least a quarter of the screen wide. Its
                        // height is the arrow height plus one eighth of it.
                        int w = Math.max(arrowImage.getWidth(), sw >> 2);
                        h = arrowImage.getHeight() >> 3;
                        h += arrowImage.getHeight();

                        if (isPointerInRegion((sw >> 1) - (w >> 1), itemStartY - h, w, h + 2, 1)) {
                            blinkOn = true; //scroll up
                        }

                        // The scroll-up arrow only acts when the list is longer than one page and
                        // either is not at the top or wraps around.
                        if (currentItems.length > MAX_ITEMS_PER_PAGE && (lineEnd > 0 || GameSettings.wrapScroll)) {
                            if (isPointerInRegion((sw >> 1) - (w >> 1), itemStartY - h, w, h + 2, 2)) {
                                pendingAction = 3;
                                blinkOn = false;
                            }
                        }

                        itemStartY += 2; //yPadding

                        // When the list fits on one page, all items are shown from lineEnd onward.
                        // Otherwise exactly one page of MAX_ITEMS_PER_PAGE items is shown.
                        int end = ((MAX_ITEMS_PER_PAGE <= currentItems.length) ? (lineEnd + MAX_ITEMS_PER_PAGE) : currentItems.length);

                        for (int i = lineEnd; i < end; i++) {
                            int itemStartX = 0;
                            int width = 0;
                            // Hit widths match the drawn item widths: the country list, the two
                            // button menus, and otherwise the menu width for the chosen language,
                            // or for currentPage if no language is chosen yet.
                            if (currentMenu == 4) {
                                itemStartX = (sw >> 1) - (countryTextWidth >> 1);
                                width = countryTextWidth;
                            } else if ((currentMenu == 5 || currentMenu == 6)) {
                                    itemStartX = (sw >> 1) - (buttonWidth >> 1);
                                    width = buttonWidth;
                            } else {
                                if (languageIndex != -1) {
                                    itemStartX = (sw >> 1) - (menuWidths[languageIndex] >> 1);
                                    width = menuWidths[languageIndex];
                                } else {
                                    itemStartX = (sw >> 1) - (menuWidths[currentPage] >> 1);
                                    width = menuWidths[currentPage];
                                }
                            }
                            if (isPointerInRegion(itemStartX, itemStartY, width, itemSpacing, 1)) {
                                cursorPos = i;
                            }
                            if (isPointerInRegion(itemStartX, itemStartY, width, itemSpacing, 2)) {
                                cursorPos = i;
                                pendingAction = 1;
                            }
                            itemStartY += itemSpacing + 2;
                        }

                        // Removes the extra 2-pixel gap added after the last item, so the
                        // scroll-down box starts right under the list.
                        itemStartY -= 2;

                        if (isPointerInRegion((sw - w) >> 1, itemStartY, w, h + 2, 1)) {
                            blinkOff = true; //scroll down
                        }

                        if (currentItems.length > MAX_ITEMS_PER_PAGE
                                && (MAX_ITEMS_PER_PAGE + lineEnd < currentItems.length || GameSettings.wrapScroll)) {
                            if (isPointerInRegion((sw - w) >> 1, itemStartY, w, h + 2, 2)) {
                                pendingAction = 4;
                                blinkOff = false;
                            }
                        }
                    }
            }

            if (!GameSettings.useCommands) {
                leftKeyPressed = false;
                rightKeyPressed = false;
                // The soft key hit box is 1.25 times the button image when bottom buttons are
                // drawn. Otherwise it is a quarter of the screen wide and 1.5 banner heights tall.
                int softKeyWidth = hasBottomButtons ? (buttonImages2[2].getWidth() + (buttonImages2[2].getWidth() / 4)) : (sw / 4);
                int softKeyHeight = hasBottomButtons ? (buttonImages2[2].getHeight() + (buttonImages2[2].getHeight() / 4)) : (bannerHeight + (bannerHeight / 2));
                rmsKeyIndex(leftSoftKeyLabel);

                // With lockFirstOptionKey set, the key showing the first option label is ignored
                // by touch, except in menu 19. The reference comparison holds only when the label
                // is that exact array element.
                if (!GameSettings.lockFirstOptionKey || currentMenu == 19 || leftSoftKeyLabel != languageOptions[0] || turkeyOnlyProfiles && currentMenu == 19) {
                    if (isPointerInRegion(0, sh - softKeyHeight, softKeyWidth, softKeyHeight, 2) && !leftSoftKeyLabel.equals("")) {
                        // Swapped soft keys flip which side confirms (action 1) and which goes
                        // back (action 2).
                        if (GameSettings.swapSoftKeys) {
                            pendingAction = 1;
                        } else {
                            pendingAction = 2;
                        }
                        leftKeyPressed = true;
                    }

                    if (isPointerInRegion(0, sh - softKeyHeight, softKeyWidth, softKeyHeight, 1) && !leftSoftKeyLabel.equals("")) {
                        leftKeyPressed = true;
                    }
                }

                rmsKeyIndex(rightSoftKeyLabel);

                if (!GameSettings.lockFirstOptionKey || currentMenu == 19 || rightSoftKeyLabel != languageOptions[0]) {
                    if (isPointerInRegion(sw - softKeyWidth, sh - softKeyHeight, softKeyWidth, softKeyHeight, 2) && !rightSoftKeyLabel.equals("")) {
                        if (GameSettings.swapSoftKeys) {
                            pendingAction = 2;
                        } else {
                            pendingAction = 1;
                        }
                        rightKeyPressed = true;
                    }
                    if (isPointerInRegion(sw - softKeyWidth, sh - softKeyHeight, softKeyWidth, softKeyHeight, 1) && !rightSoftKeyLabel.equals("")) {
                        rightKeyPressed = true;
                    }
                }
            }
        }

        // The touch is cleared on every path, so a single touch is handled at most once.
        resetTouch();
    }

    /**
     * Saves the cursor and scroll offset of the current menu. The stack holds 40 levels and is
     * created on first use.
     */
    private static void pushNavState() {
        if (navStackIndexes == null) {
            navStackIndexes = new int[40];
            colWidths = new int[40];
            colWidths[0] = 0;
            navStackIndexes[0] = 0;
        }
        navStackIndexes[highlightRow] = cursorPos;
        colWidths[highlightRow] = lineEnd;
        highlightRow++;
    }

    private static void popNavState() {
        // Popping an empty stack recreates it and pushes one entry, leaving highlightRow at 1
        // instead of going negative.
        if (highlightRow < 1) {
            navStackIndexes = null;
            colWidths = null;
            pushNavState();
        } else {
            colWidths[highlightRow] = 0;
            navStackIndexes[highlightRow] = 0;
            highlightRow--;
        }
    }

    private void runStateStep(int step) {
        // Runs one initialisation step per call, so a caller can redraw the splash bar between
        // steps. Later steps use what earlier ones set: step 3 sizes menuWidths from
        // languageNames, step 5 needs languageCodes2 and languageNames2 from step 4, and step 6
        // loads text for the languageIndex chosen in step 5.
        switch (step) {

            case 0: {
                loadWrapperInfo();
                resetRecordStores();

                // swap the last and the third-to-last keypad cells
                if (GameSettings.swapSoftKeys) {
                    // keypadDigits always holds 12 cells, so this swaps index 11 (null) with index
                    // 9 (the back arrow). With swapped soft keys the arrow ends up in the
                    // bottom-right cell and the bottom-left cell stays empty.
                    int pos = keypadDigits.length;
                    String aux = keypadDigits[pos - 1];
                    keypadDigits[pos - 1] = keypadDigits[pos - 3];
                    keypadDigits[pos - 3] = aux;
                }
            }
            break;
            case 1: {
                loadImages();
            }
            break;
            case 2: {
                loadFonts();
            }
            break;

            case 3: {
                languageNames = loadLanguages();
                // When setup fails, text for currentPage is still loaded so that state action 34
                // has strings to show.
                if (!loadSmsSettings()) {
                    loadSmsText(currentPage);
                    runStateAction(34, 0);
                }

                menuWidths = new int[languageNames.length];

            }
            break;
            case 4: {
                buildLanguageList();

                if (profileMode > 0 && !hasSavedLanguage) {
                    autoDetectedIndex = findPageMatch();
                    break;
                }
                countryTable = listCountries();
            }
            break;
            case 5: {
                // The language is chosen in this order: the JAD default language, then the stored
                // choice or the device locale, then currentPage. In locale mode, English is tried
                // before falling back to currentPage.
                if (defaultLanguage != null) {
                    for (int i = 0; i < languageCodes2.length; i++) {
                        if (languageCodes2[i].equalsIgnoreCase(defaultLanguage)) {
                            String temp[] = mapCodesToNames(new String[]{languageCodes2[i]});
                            int idx = findCountryNameIndex(temp[0]);
                            columnIndex = idx;
                        }
                    }
                    if (columnIndex != -1) {
                        languageIndex = columnIndex;
                    }
                }
                if (languageIndex == -1) {
                    if (!GameSettings.languageFromLocale) {
                        String storedLang = getStoredLanguage();
                        boolean useDefault = true;
                        int langIndex = -1;

                        if (!storedLang.equals("")) {
                            langIndex = findCountryNameIndex(storedLang);
                            // A stored language counts only if it maps to a valid index in
                            // languageNames2.
                            if (langIndex < languageNames2.length && langIndex != -1) {
                                useDefault = false;
                            }
                        }

                        if (useDefault) {
                            String region = detectLocaleCountry();

                            if (!region.equals("")) {
                                for (int i = 0; i < languageCodes2.length; i++) {
                                    if (languageCodes2[i].equalsIgnoreCase(region)) {
                                        String temp[] = mapCodesToNames(new String[]{languageCodes2[i]});
                                        int idx = findCountryNameIndex(temp[0]);
                                        columnIndex = idx;
                                    }
                                }
                            }

                            if (columnIndex != -1) {
                                languageIndex = columnIndex;
                            } else {
                                languageIndex = currentPage;
                            }
                        } else {
                            languageIndex = langIndex;
                        }

                    } else {
                        String region = detectLocaleCountry();

                        if (!GameSettings.skipLocaleLanguage) {
                            for (int i = 0; i < languageCodes2.length; i++) {
                                if (!region.equals("") && languageCodes2[i].equalsIgnoreCase(region)) {
                                    String temp[] = mapCodesToNames(new String[]{languageCodes2[i]});
                                    int idx = findCountryNameIndex(temp[0]);
                                    columnIndex = idx;
                                }

                                if (languageCodes2[i].equals("EN")) {
                                    String temp[] = mapCodesToNames(new String[]{"EN"});
                                    int idx = findCountryNameIndex(temp[0]);
                                    buyScreenState = idx;
                                }
                            }
                        }

                        hasExtendedInfo = false;

                        if (columnIndex != -1) {
                            languageIndex = columnIndex;
                        } else if (buyScreenState != -1) {
                            languageIndex = buyScreenState;
                        } else {
                            languageIndex = currentPage;
                            // hasExtendedInfo marks that neither the locale nor English matched,
                            // so the page default was used.
                            hasExtendedInfo = true;
                        }
                        saveLanguage();
                    }
                }

                // Right-to-left handling is turned on only when the chosen language code is AR.
                arabicSupport = languageNames[languageIndex].equalsIgnoreCase("AR");
            }
            break;
            case 6: {
                updateTurkeyFlag();
                updateSwedenFlag();
                loadSmsText(languageIndex);
                if (GameSettings.useCommands) {
                    initCommands();
                }
            }
            break;
            case 7: {
                smsSent = loadSmsSentFlag();
                returnToMenu = isGlclubEnabled();

                unlockCode = getStoredCode();
                // When no code is stored, a random code between 1000 and 9999 is generated. Debug
                // builds use a fixed code instead.
                if (unlockCode == "") {
                    unlockCode = randomInRange(1000, 9999);
                    if (GameSettings.debugUnlockCode) {
                        unlockCode = "12345";
                    }
                }

                log("unlockCode: " + unlockCode);
                // The logged decoded value is the code XORed with a fixed mask, or with 0 in debug
                // builds.
                log("unlockCode in decode: " + (Integer.parseInt(unlockCode) ^ (GameSettings.debugUnlockCode ? 0 : 53412)));
            }
            break;
            case 8: {
                // -1 means no trials record exists yet, so it is created with the default number
                // of trials.
                if (getStoredTrials() == -1) {
                    writeRecordStore(rmsKeyNames[4], String.valueOf(GameSettings.defaultTrials));
                }

                // Item spacing follows the button image height in high-detail mode and the banner
                // height otherwise. It has to be set before the layout is computed below.
                if (highDetailUi) {
                    itemSpacing = buttonImages[4].getHeight();
                } else {
                    itemSpacing = bannerHeight;
                }

                updateScreenSize(getWidth(), getHeight(), true);
            }
            break;
            case 9: {
                runStateAction(2, 0);
            }
            break;
            default:
                break;
        }
    }

    public void drawSplashProgress(int progressRatio) {
        // A negative ratio draws nothing, leaving the previous frame on screen.
        if (progressRatio < 0) {
            return;
        }

        int barWidth = (sw * 3 / 4);
        int barHeight = sh / 22;
        int barX = (sw - barWidth) >> 1;
        int barY = sh * 4 / 5;
        // Progress is measured in colorGray steps (9) and capped at that. For example, a ratio of
        // 9 on a 240-wide screen fills 180 - 3 = 177 pixels.
        if (progressRatio > colorGray) {
            int x = colorGray;
            progressRatio = x;
        }

        g.setColor(0);
        g.setClip(0, 0, sw, sh);
        g.fillRect(0, 0, sw, sh);

        try {
            Thread.sleep(10);
        } catch (Exception ex) {
        }

        if (backgroundImage2 == null) {
            // The logo is loaded once and reused on later frames.
            backgroundImage2 = loadImage("/smsWrapperLogo.png");
        }

        if (backgroundImage2 != null) {
            log("Splash state skipped, no image found!");
            g.drawImage(backgroundImage2, sw >> 1, sh >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setColor(colorWhite);
        g.drawRect(barX, barY, barWidth, barHeight);
        g.setColor(colorRed);
        // The 2-pixel inset and the -3 keep the red fill inside the white outline.
        g.fillRect(barX + 2, barY + 2, (barWidth * progressRatio / colorGray) - 3, barHeight - 3);
    }

    public boolean hasEnoughMemory() {
        int freeMem = 0, jarSize = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("tempRS", true);
            freeMem = rs.getSizeAvailable();
            jarSize = Integer.parseInt(((MIDlet) GloftFARM.instance).getAppProperty("MIDlet-Data-Size"));
        } catch (Exception e) {
        }
        // If opening the store fails, both values stay 0 and the check fails. If only the
        // data-size property is missing or malformed, any free space passes.
        return freeMem > jarSize;
    }

    public void drawOutOfMemory() {
        int f = font.getHeight();
        // Text starts a quarter of the way down the screen and moves down one font height per
        // line.
        int y = sh >> 2;
        g.setColor(0);
        g.setClip(0, 0, sw, sh);
        g.fillRect(0, 0, sw, sh);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("Not enough memory", sw >> 1, y, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("to run application.", sw >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);

        if (GameSettings.touchScreen) {
            g.drawString("Touch screen or", sw >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("press any key to exit.", sw >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            g.drawString("Press any key to exit.", sw >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
