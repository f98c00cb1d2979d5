/**
 * The SMS wrapper's settings (SmsWrapperCanvas), for a 320x240 landscape touch phone with drawn
 * soft keys.
 */
public class GameSettings
{
    // Display and main loop
    public static final boolean embeddedMode = false;
    /**
     * Every final field here set from a constant is a compile-time constant, so javac copies its
     * value into each class that reads it, and those classes must be recompiled after a value is
     * changed.
     */
    public static final boolean useCommands = false;
    public static final boolean keepThreadReference = false;
    public static final boolean forceRotation = false;
    /** 0 portrait, 1 landscape, 2 landscape without rotating the touch regions. */
    public static final int orientation = 1;
    public static final boolean blankScreen = false;
    public static final boolean alwaysRedraw = true;
    public static final boolean fastLoop = false;
    public static final boolean periodicRedraw = false;
    public static final long redrawInterval = 1000;
    /**
     * At 25 frames per second one frame lasts 1000 / 25 = 40 milliseconds.
     */
    public static final int framesPerSecond = 25;
    public static final boolean keepAudioAlive = false;
    public static final boolean keepImagesLoaded = false;
    /**
     * Not final, so any class can write it at run time and readers see its current value rather
     * than a copied constant.
     */
    public static boolean gamePaused = false;
    public static final int dragThreshold = 5;
    public static final boolean touchScreen = true;

    // Soft keys and key codes
    public static final boolean swapSoftKeys = false;
    public static final boolean hideDefaultSoftKey = false;
    public static final boolean lockFirstOptionKey = false;
    public static final int softKeyMargin = 2;
    public static final boolean drawSoftKeyBar = true;
    public static final boolean transparentSoftKeyBar = false;
    /**
     * A hex int literal above 0x7FFFFFFF is allowed in Java and wraps to a negative value:
     * 0xC0000000 is -1073741824, with 0xC0 in the top byte and zero in the lower three.
     */
    public static final int softKeyBarColor = 0xC0000000;
    public static final boolean highlightSoftKeys = true;
    public static final boolean noSoftKeys = false;
    /**
     * The negative codes are device key codes, while key0 to key9 use 48 to 57, the positive codes
     * MIDP gives KEY_NUM0 to KEY_NUM9.
     */
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyFire = -5;
    public static final int keyLeftSoft = -6;
    public static final int keyRightSoft = -7;
    public static final int keyClear = -8;
    /**
     * Holds the same value as keyClear, so a test against either code matches the same key.
     */
    public static final int keyClearAlt = -8;
    public static final int key0 = 48;
    public static final int key1 = 49;
    public static final int key2 = 50;
    public static final int key3 = 51;
    public static final int key4 = 52;
    public static final int key5 = 53;
    public static final int key6 = 54;
    public static final int key7 = 55;
    public static final int key8 = 56;
    public static final int key9 = 57;
    /**
     * The alternative codes below equal the standard ones value for value, so switching to them
     * picks out the same keys with these settings.
     */
    public static final boolean altKeyCodes = false;
    public static final int altKey0 = 48;
    public static final int altKey1 = 49;
    public static final int altKey2 = 50;
    public static final int altKey3 = 51;
    public static final int altKey4 = 52;
    public static final int altKey5 = 53;
    public static final int altKey6 = 54;
    public static final int altKey7 = 55;
    public static final int altKey8 = 56;
    public static final int altKey9 = 57;
    /** The menu item that buys: 0 gives item 2, 2 gives item 3, any other value item 5. */
    public static final int okButtonType = 0;
    public static final boolean deleteKeyEnabled = false;
    public static final boolean deleteAsSoftKey = false;
    public static final boolean swapSelectButtons = false;

    // Start, splash screens and record stores
    public static final boolean checkStartCondition = true;
    public static final boolean stepwiseInit = true;
    public static final long splashDuration = 2000;
    public static final long secondSplashDuration = 2000;
    public static final int splashColor = 0x000000;
    public static final boolean showSecondSplash = true;
    public static final boolean showUpperLogo = false;
    public static final boolean extendedGraphics = false;
    /**
     * null, unlike the empty arrays further on, so its length cannot be read without a null check
     * first.
     */
    public static final String[] recordStoreNames = null;
    public static final int defaultTrials = 3;
    public static final boolean debugUnlockCode = false;

    // Text and language
    public static final boolean languageFromLocale = false;
    public static final boolean skipLocaleLanguage = false;
    public static final boolean forceLanguageMenu = false;
    public static final boolean upperCaseText = false;
    public static final boolean utf8Mode = true;
    public static final boolean breakLeadingNewline = false;
    public static final boolean altSendingText = false;
    public static final boolean showCodeHint = true;
    public static final boolean fixedSmsText = false;
    public static final boolean prefixWithoutSpace = false;

    // Menus
    public static final boolean rememberMenuPosition = false;
    public static final boolean wrapScroll = true;
    public static final boolean alwaysShowArrows = false;
    public static final boolean titleBand = false;
    public static final int titleBandColor = 0x80000000;
    public static final boolean hideIconOnScroll = false;
    public static final boolean showButtonBanner = false;
    public static final boolean showInfoCommand = true;
    public static final boolean pagedOperatorText = false;

    // Country and carrier lists
    public static final boolean allowCountryChange = true;
    public static final boolean addOtherCountryOption = true;
    public static final boolean sortPriorityCountries = false;
    /**
     * final fixes only the array reference: the elements of a non-empty array could still be
     * written by any class.
     */
    public static final String[] priorityCountries = {};
    public static final boolean addExtraCarriers = false;
    public static final boolean addEntelChile = false;
    public static final boolean addAntelUruguay = false;
    public static final boolean noOtherCarrierEntry = false;
    public static final boolean hideOtherCarrier = false;
    /**
     * Not final, so unlike its neighbours it can be switched while the program runs and is read at
     * its current value.
     */
    public static boolean useWapOptionInCountrySelection = false;
    public static final boolean skipSmscLookup = false;

    // Billing, GLClub and profiles
    public static final boolean glclubEnabled = true;
    public static final boolean glclubWapEnabled = false;
    public static final boolean clubOnly = false;
    public static final boolean clubProfilesOnly = false;
    public static final boolean clubAlwaysAvailable = false;
    public static final int buyFallbackOption = 0;
    public static final int legalFallbackOption = 0;
    public static final boolean bogofEnabled = false;
    public static final int[] bogofProfiles = {};
    /** Profiles whose terms are paged in states 36 and 37. */
    public static final int[] specialTextProfiles = {3};
    /**
     * Empty, so a search of it for a profile number finds nothing.
     */
    public static final int[] singleCommandProfiles = {};
    public static final boolean smsEnabled = false;
    /**
     * null, as are the two operator id lists below, so a reader has to test for null before
     * looking up an operator in them.
     */
    public static final int[] allowedOperators = null;
    public static final int[] allowedOperatorIds = null;
    public static final int[] blockedOperatorIds = null;
    public static final boolean confirmPurchase = true;
    public static final boolean altConfirmScreen = false;
    public static final boolean useJadLegalUrl = false;
    public static final String legalBaseUrl = "http://localhost/";
    /** 0 request at once, 1 from the loop thread, 2 after the loop ends. */
    public static final int platformRequestMode = 0;
    /** Bit 1: quit after a request that worked, bit 2: after one that failed. */
    public static final int exitAfterRequestFlags = 0;
    public static final boolean allowSmsWithoutLocale = true;
    public static final boolean forceSms = false;
    public static final boolean forceUnlock = false;

    // Hand-over to the game and the demo
    public static final boolean requireStoredUnlock = false;
    public static final boolean redrawOnStart = false;
    public static final boolean keepDrawingAfterUnlock = false;
    public static final boolean pauseBeforeStart = false;
    public static final boolean pauseOnDemoEnd = false;
    public static final boolean useThreadedTimer = true;
    public static final boolean embeddedDemoTimer = false;
}
