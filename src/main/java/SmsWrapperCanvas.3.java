import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SmsWrapperCanvas extends Canvas implements Runnable,
        CommandListener {

    private static Font font = Font.getFont(0, 0, 8);
    protected static long elapsedTime = 0L;
    public static boolean demoRunning = false;
    public static boolean debugMode = false;
    public static boolean demoMode = false;
    public static boolean debugMode2 = false;
    public static long startTime = 0L;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static final String[] rmsKeyNames = {
            "rmsSMS", "rmsUnlocked", "rmsCode", "rmsLanguage", "rmsTrials", "rmsGlclub", "bill_type"
    };
    private static boolean arabicLayout = false;
    public static int currentPage = 0;
    public static final String[] languageCodes = {"EN", "IT", "FR", "ES", "COLUMBIAN SPANISH", "BR", "PT", "DE", "TR", "RU", "ZH", "ZT", "DA", "PL", "SV", "NO", "VS", "ET", "FI", "ID", "CS", "NL"};
    public static String[] operatorNames = null;
    public static String[] languageNames;
    public static String[] languageNames2;
    public static String[] languageCodes2 = null;
    public static String[] allLanguages = null;
    public static int buyScreenState = -1;
    public static int countryIndex = -1;
    public static int[] countryLengths = null;
    public static String labels[] = null;
    public static String choiceLabels[] = null;
    public static int groupMap[] = null;
    public static boolean languageSelectable = false;
    public static String[][] profileTable = (String[][]) (null);
    public static int lastState;
    public static boolean returnToMenu = false;
    public static int lineHeightMode = 1;
    public static final String altMarker = new String("\u00a4");
    public static final String altRedEndMarker = new String("\u00ac");
    public static final String fontRedBeginMarker = new String("\u00ab");
    public static final String fontRedEndMarker = new String("\u00ac");
    public static String currentLogoName = "";
    public static String priceTemplate = null;
    public static String baseTemplate = null;
    public static String phoneNumber = null;
    public static String currentText2 = null;
    private static final int okKeyIndex;
    private static final int menuCommandsA[] = {
            8, 23, 9, 6, 7
    };
    private static final int menuCommandsB[] = {
            8, 9, 6, 7
    };
    private static final int leftKeys[] = {
            8, 23, 9, 7
    };
    private static final int menuCommandsD[] = {
            8, 9, 7
    };
    private static final int menuCommandsE[] = {
            1, 6, 7
    };
    private static final int downKeys[] = {
            1, 7
    };
    private static final int keyLayoutB[];
    private static final int menuCommandsH[];
    private static final int menuCommandsI[] = {
            6, 1, 7
    };
    private static final int menuCommandsJ[] = {
            10, okKeyIndex
    };
    private static final int guardValues[] = {
            okKeyIndex
    };
    private static final int okCommandOnly[] = {
            15
    };
    private static final int cancelCommands[] = {
            13, 12
    };
    private static final int menuCommandsL[] = {
            okKeyIndex, GameSettings.swapBuyButtons ? 14 : 11, GameSettings.swapBuyButtons ? 11 : 14, 18
    };
    private static int glclubBuyCommands[] = {
            15, 10, 18
    };
    private static final int menuCommandsM[] = {
            okKeyIndex, 18
    };
    private static final int backCommandOnly[] = {
            8
    };
    private static final int codeOne[] = {
            1
    };
    private static final int codeZero[] = {
            0
    };
    private static final int codeTwenty[] = {
            20
    };
    private static final int codeNineteen[] = {
            19
    };
    private static final int codeTwentyOne[] = {
            21
    };
    private static final int demoCommands[] = {
            6, 18
    };
    private static final int closeCommand[] = {
            18
    };
    private static int glclubLegalCommands[] = {
            15, 10
    };
    private static final int anchors[] = {
            17, 15
    };
    public static SmsWrapperCanvas instance;
    private static Display display;
    private static Displayable currentDisplayable;
    private static Graphics graphics;
    private static int autoDetectedIndex = -1;
    private static int detectedProfile = -1;
    private static int carrierIndex = -1;
    private static String[] carrierNames = null;
    private static int countryChoice = -1;
    private static int lineCount = -1;
    private static String[][] countryTable = (String[][]) null;
    private static int columnIndex = -1;
    private static int columnCount = -1;
    private static int languageIndex = -1;
    private static int pendingAction = -1;
    private static int cursorColumn = -1;
    private static int keyCodeRight = -1;
    private static int currentMenu = -1;
    private static int inputMaxLength = -1;
    private static boolean firstFrameShown = false;
    public static boolean canDraw = true;
    public static Thread mainThread = null;
    private static boolean canSendSms = true;
    private static boolean failed = false;
    private static boolean flagZ = false;
    public static boolean exitRequested = false;
    public static boolean dialogShown = false;
    public static boolean demoTimeUp = false;
    public static boolean isGlclubBuild = false;
    public static boolean destroyRequested = false;
    private static boolean hasBottomButtons = false;
    public static boolean countrySwapped = false;
    public static boolean countriesFiltered = false;
    private static boolean needsDemoRedraw = false;
    public static boolean initialized = false;
    private static int[] currentItems;
    private static String[] currentMenuLabels = null;
    private static int cursorPos = 0;
    private static String currentText3 = null;
    private static int lineStart = 0;
    private static int lineEnd = 0;
    private static int[] navStackIndexes;
    private static int[] colWidths;
    private static int highlightRow = 0;
    public static int countryTextWidth = 0;
    public static int buttonWidth = 0;
    private static int contentTop;
    private static int bottomMargin;
    private static String inputBuffer = "";
    private static String activationCode;
    private static int lastHitIndex = -1;
    private static int lastHitRegion = -1;
    private static int gridOriginX;
    private static int cellWidth;
    private static int frameCounter;
    private Image backgroundImage2;
    private Image imgBorder;
    private Image glclubLogo;
    private Image buttonImages[];
    private Image buttonImages2[];

    static {
        okKeyIndex = GameSettings.commandLayout == 0 ? 2 : GameSettings.commandLayout != 2 ? 5 : 3;
        int i;
        if (GameSettings.useConfirmCommand && GameSettings.confirmPurchase)
            i = 11;
        else
            i = 10;
        keyLayoutB = (new int[]{
                okKeyIndex, i, 18
        });
        menuCommandsH = (new int[]{
                okKeyIndex, 10, 7, 18
        });
    }

    public SmsWrapperCanvas() {
        backgroundImage2 = null;
        imgBorder = null;
        glclubLogo = null;
        buttonImages = new Image[12];
        buttonImages2 = new Image[8];
    }

    // iSub: 0 = enter the state, 1 = update it, 2 = paint it
    public void runStateAction(int stateId, int iSub) {
        // State ids and sub-steps are dispatched here. Transitions call this method recursively
        // with sub-step 0, so the target's init runs inside the caller's update. Code after such a
        // call in the caller still runs, and pendingAction is cleared only when the outermost call
        // returns.
        if (currentMenu != stateId)
            currentMenu = stateId;
        // Entering a state resets the right-key code and touch hit tracking. This stops a press
        // that triggered the transition from also acting in the new state.
        if (iSub == 0) {
            keyCodeRight = 0;
            if (!GameSettings.rememberMenuPosition) {
                // Without remembered positions every state opens at the top of its list.
                cursorPos =
                        lineEnd = 0;
            }
            if (GameSettings.touchScreen) {
                leftKeyPressed = false;
                rightKeyPressed = false;
                lastHitRegion = lastHitIndex = -1;
            }
            canSendSms = true;
        }
        // Touch input is polled only in update and paint, never during init.
        if (GameSettings.touchScreen && iSub != 0)
            updateTouch();
        if (GameSettings.rememberMenuPosition && iSub == 0) {
            // On back, the cursor is restored from the navigation stack so a list reopens at the
            // item last chosen. On forward, it starts at the top.
            if (pendingAction == 2) {
                popNavigation();
                cursorPos = navStackIndexes[highlightRow];
                lineEnd = colWidths[highlightRow];
            } else if (pendingAction == 1) {
                cursorPos =
                        lineEnd = 0;
            }
        }
        switch (currentMenu) {
            case 0: // '\0'
                // If the start check fails, the flow diverts to the waiting state (1) instead of
                // initialising.
                if (GameSettings.checkStartCondition && !isStartAllowed()) {
                    runStateAction(1, 0);
                } else if (GameSettings.stepwiseInit) {
                    // Stepwise init spreads the nine init steps over frames. colorBlack is used as
                    // the step counter, starting at 0 and advancing once per update.
                    if (iSub == 0) {
                        colorBlack = 0;
                    } else if (iSub == 1) {
                        runStateStep(colorBlack++);
                        canSendSms = true;
                    } else if (iSub == 2) {
                        paintStateStep(colorBlack);
                    }
                } else if (iSub == 0) {
                    // All init steps run in order at once. Update then moves on to the splash.
                    runStateStep(0);
                    runStateStep(1);
                    runStateStep(2);
                    runStateStep(3);
                    runStateStep(4);
                    runStateStep(5);
                    runStateStep(6);
                    runStateStep(7);
                    runStateStep(8);
                } else {
                    runStateAction(2, 0);
                }
                break;

            case 1: // '\001'
                if (iSub == 0)
                    destroyRequested = false;
                else if (iSub == 1) {
                    // The waiting state only leaves once a destroy request is seen, and then goes
                    // to quit (35).
                    if (destroyRequested)
                        runStateAction(35, 0);
                } else if (iSub == 2)
                    drawWaitScreen();
                break;

            case 2: // '\002'
                if (iSub == 0) {
                    log("STATE_SPLASH: INIT");
                    // The splash is skipped when its image is missing or the operator name is "0".
                    if (imgBorder == null || operatorName.equals("0")) {
                        log("Splash state skipped, no image found!");
                        if (GameSettings.showSecondSplash)
                            runStateAction(3, 0);
                        else
                            runStateAction(7, 0);
                    } else {
                        pauseMillis = System.currentTimeMillis();
                    }
                } else if (iSub == 1) {
                    long l = System.currentTimeMillis();
                    // The duration check also rejects negative elapsed time. A clock that moves
                    // backwards ends the splash instead of holding it forever.
                    if (l - pauseMillis <= GameSettings.splashDuration && l - pauseMillis >= 0L) {
                        break;
                    }
                    if (GameSettings.showSecondSplash)
                        runStateAction(3, 0);
                    else
                        runStateAction(7, 0);
                    // The splash image is released once it has been shown, because it is not
                    // needed again.
                    imgBorder = null;
                } else if (iSub == 2 && canSendSms) {
                    graphics.setColor(GameSettings.splashColor);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics
                            .fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(imgBorder, screenWidth >> 1, screenHeight >> 1,
                            3);
                }
                break;

            case 3: // '\003'
                if (iSub == 0) {
                    pauseMillis = System.currentTimeMillis();
                } else if (iSub == 1) {
                    long l = System.currentTimeMillis();
                    if (l - pauseMillis <= GameSettings.secondSplashDuration && l - pauseMillis >= 0L) {
                        break;
                    }
                    runStateAction(7, 0);
                    // The second splash image is dropped after use in the same way.
                    backgroundImage2 = null;
                } else if (iSub == 2 && canSendSms) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics
                            .fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backgroundImage2, screenWidth >> 1, screenHeight >> 1,
                            3);
                }
                break;

            case 4: // '\004'
                if (iSub == 0) {
                    log("STATE_COUNTRY_SELECTION: INIT");
                    countryChoice = -1;
                    columnCount = -1;
                    detectedProfile = -1;
                    countryTextWidth = 0;
                    String[] astring = new String[countryTable.length];
                    int ai1[] = new int[countryTable.length];
                    for (int k16 = 0; k16 < ai1.length; k16++) {
                        astring[k16] = countryTable[k16][0];
                        ai1[k16] = k16;
                    }
                    // A single country skips the list when there is no detected locale, or when
                    // detection found a match. "International" goes straight to the platform
                    // request, otherwise to carrier or menu selection.
                    if (ai1.length == 1 && (detectedLocale == null || autoDetectedIndex != -1)) {
                        countryChoice = 0;
                        if (astring[0].equalsIgnoreCase("International"))
                            runStateAction(32, 0);
                        else if (!hasMenu)
                            runStateAction(5, 0);
                        else
                            runStateAction(6, 0);
                        break;
                    }
                    boolean flag = true;
                    if (detectedLocale != null) {
                        // When a locale was detected but matched no country, the flow falls back
                        // to the platform request.
                        if (autoDetectedIndex == -1) {
                            runStateAction(32, 0);
                            break;
                        }
                        if (autoDetectedIndex != -1) {
                            if (GameSettings.allowCountryChange && countryTable.length > 1) {
                                if (countrySwapped) {
                                    // After a swap, the list holds every country except the
                                    // detected one, plus the optional extra entry. The array size
                                    // already accounts for the removed country.
                                    astring = new String[(countryTable.length - 1) + (GameSettings.addOtherCountryOption ? 1 : 0)];
                                    int k16 = 0;
                                    for (int l1 = 0; l1 < countryTable.length; l1++) {
                                        String s111 = countryTable[l1][0];
                                        if (!s111.equalsIgnoreCase(countryTable[autoDetectedIndex][0]))
                                            astring[k16++] = s111;
                                    }

                                    if (GameSettings.addOtherCountryOption)
                                        astring[astring.length - 1] = languageOptions[30];
                                    ai1 = new int[astring.length];
                                    for (int i16 = 0; i16 < ai1.length; i16++)
                                        ai1[i16] = i16;

                                    countrySwapped = false;
                                    countriesFiltered = true;
                                } else {
                                    // Without a swap, only the detected country and a "change"
                                    // option are shown. flag stays false, so this two-entry list
                                    // is not sorted.
                                    astring = new String[2];
                                    astring[0] = countryTable[autoDetectedIndex][0];
                                    astring[1] = languageOptions[29];
                                    flag = false;
                                    ai1 = new int[astring.length];
                                    for (int j16 = 0; j16 < astring.length; j16++)
                                        ai1[j16] = j16;

                                }
                            } else {
                                countryChoice = autoDetectedIndex;
                                if (!hasMenu) {
                                    runStateAction(5, 0);
                                    break;
                                }
                                // A menu is only shown from this branch when inputMaxLength is 6.
                                // Otherwise the detected country goes straight to the menu state.
                                if (inputMaxLength != 6) {
                                    runStateAction(6, 0);
                                    break;
                                }
                                countryChoice = -1;
                                astring = new String[countryTable.length + (GameSettings.addOtherCountryOption ? 1 : 0)];
                                for (int l1 = 0; l1 < countryTable.length; l1++)
                                    astring[l1] = countryTable[l1][0];

                                if (GameSettings.addOtherCountryOption)
                                    astring[astring.length - 1] = languageOptions[30];
                                ai1 = new int[astring.length];
                                for (int i16 = 0; i16 < astring.length; i16++)
                                    ai1[i16] = i16;

                            }
                        }
                    } else if (ai1.length > 1) {
                        astring = new String[countryTable.length + (GameSettings.addOtherCountryOption ? 1 : 0)];
                        for (int l1 = 0; l1 < countryTable.length; l1++)
                            astring[l1] = countryTable[l1][0];

                        if (GameSettings.addOtherCountryOption)
                            astring[astring.length - 1] = languageOptions[30];
                        ai1 = new int[astring.length];
                        for (int i16 = 0; i16 < astring.length; i16++)
                            ai1[i16] = i16;

                    }
                    if (true == flag) {
                        int k16;
                        if (GameSettings.sortPriorityCountries) {
                            k16 = 0;
                            // Priority countries are swapped to the front, in their configured
                            // order, before the rest is sorted. Sorting then starts after
                            // priorityCountries.length, which assumes every priority country was
                            // present in the list.
                            for (int j17 = 0; j17 < GameSettings.priorityCountries.length; j17++) {
                                for (int i17 = 0; i17 < astring.length; i17++) {
                                    if (GameSettings.priorityCountries[j17].equals(astring[i17])) {
                                        String s15 = astring[k16];
                                        astring[k16] = GameSettings.priorityCountries[j17];
                                        astring[i17] = s15;
                                        k16++;
                                    }
                                }

                            }

                        }
                        int l16 = astring.length;
                        k16 = GameSettings.sortPriorityCountries ? GameSettings.priorityCountries.length : 0;
                        // A simple O(n^2) exchange sort on String.compareTo, which is
                        // case-sensitive.
                        for (; k16 < l16 - 1; k16++) {
                            for (int i17 = k16 + 1; i17 < l16; i17++) {
                                if (astring[k16].compareTo(astring[i17]) > 0) {
                                    String s17 = astring[k16];
                                    astring[k16] = astring[i17];
                                    astring[i17] = s17;
                                }
                            }

                        }

                        // "International" and the extra option are moved to the end of the list
                        k16 = 0;
                        while (k16 < l16) {
                            // The extra option is detected by reference equality with
                            // languageOptions[30]. After shifting, the last slot is always written
                            // with that option, even if the matched entry was "International".
                            if (astring[k16].equalsIgnoreCase("International") || astring[k16] == languageOptions[30]) {
                                for (int i17 = k16; i17 < l16 - 1; i17++) {
                                    astring[i17] = astring[i17 + 1];
                                }

                                astring[l16 - 1] = languageOptions[30];
                                break;
                            }
                            k16++;
                        }
                    }
                    // Column width is measured in upper case because labels are drawn upper-cased;
                    // countryTextWidth keeps the widest.
                    for (int k16 = 0; k16 < astring.length; k16++) {
                        int i18 = measureText(astring[k16].toUpperCase(), true);
                        if (i18 > countryTextWidth) {
                            countryTextWidth = i18;
                            log((new StringBuffer()).append("countryNames[").append(k16).append("]: ").append(astring[k16]).append(" - width: ").append(countryTextWidth).toString());
                        }
                    }
                    currentText3 = languageOptions[61];
                    currentItems = ai1;
                    currentMenuLabels = astring;
                    setSoftKeys(3, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        // Back from the country list returns to the menu when a menu country was
                        // remembered. A filtered list instead reopens the full list, and otherwise
                        // the flow goes to the demo-over screen or the main screen.
                        if (hasMenu && lineCount != -1) {
                            countryChoice = lineCount;
                            runStateAction(6, 0);
                        } else if (GameSettings.allowCountryChange && countriesFiltered) {
                            countriesFiltered = false;
                            runStateAction(4, 0);
                        } else if (demoTimeUp && firstFrameShown)
                            runStateAction(23, 0);
                        else
                            runStateAction(9, 0);
                    } else {
                        processKeyAction();
                        if (countryChoice != -1) {
                            if (!hasMenu)
                                runStateAction(5, 0);
                            else
                                runStateAction(6, 0);

                        }
                    }
                } else if (iSub == 2)
                    drawMenuPage(currentItems, currentMenuLabels, 0, currentText3, false, false);
                break;

            case 5: // '\005'
                if (iSub == 0) {
                    carrierIndex = -1;
                    columnCount = -1;
                    buttonWidth = 0;
                    carrierNames = getCarrierNames(countryChoice);
                    if (detectedProfile != -1) {
                        columnCount = detectedProfile;
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: Carrier selection skipped, detected profile: ").append(columnCount).toString());
                        runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length == 0) {
                        carrierIndex = 0;
                        carrierNames = (new String[]{
                                ""
                        });
                        runStateAction(32, 0);
                        break;
                    }
                    // With one carrier and nothing worth showing, the carrier is chosen
                    // automatically. If no profile maps to it, the state stays without a list.
                    if (carrierNames.length == 1 && (!showSingleCarrier || carrierNames[0].length() == 0 || GameSettings.hideOtherCarrier)) {
                        carrierIndex = 0;
                        columnCount = getProfileIndex2();
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: currentProfile: ").append(columnCount).toString());
                        if (columnCount != -1)
                            runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length < 1)
                        break;
                    boolean flag1 = true;
                    int k3 = carrierNames.length;
                    for (int j3 = 0; j3 < k3; j3++) {
                        // Only the first blank carrier name is replaced by the "other" label.
                        // flag1 then suppresses adding a second "other" entry.
                        carrierNames[j3] = carrierNames[j3].trim();
                        if (carrierNames[j3].length() == 0) {
                            flag1 = false;
                            carrierNames[j3] = languageOptions[31];
                            break;
                        }
                    }

                    // The extra carriers are appended after the configured ones and never replace
                    // them. Their indexes run past the profile list, which the update step routes
                    // to the platform request.
                    if (GameSettings.addEntelChile && "Chile".equalsIgnoreCase(countryTable[countryChoice][0]) && GameSettings.addExtraCarriers) {
                        String as10[] = carrierNames;
                        carrierNames = new String[k3 + 1];
                        System.arraycopy(as10, 0, carrierNames, 0, k3);
                        carrierNames[k3++] = "Entel";
                    }
                    if (GameSettings.addAntelUruguay && "Uruguay".equalsIgnoreCase(countryTable[countryChoice][0]) && GameSettings.addExtraCarriers) {
                        String as11[] = carrierNames;
                        carrierNames = new String[k3 + 1];
                        System.arraycopy(as11, 0, carrierNames, 0, k3);
                        carrierNames[k3++] = "Antel";
                    }

                    if (true == flag1 && !GameSettings.noOtherCarrierEntry && !GameSettings.hideOtherCarrier) {
                        k3 = carrierNames.length;
                        String as12[] = carrierNames;
                        carrierNames = new String[k3 + 1];
                        System.arraycopy(as12, 0, carrierNames, 0, k3);
                        carrierNames[k3++] = languageOptions[31];
                    }
                    int ai2[] = new int[k3];
                    for (int l3 = 0; l3 < k3; l3++) {
                        ai2[l3] = l3;
                        int i11 = measureText(carrierNames[l3].toUpperCase(), true);
                        if (i11 > buttonWidth)
                            buttonWidth = i11;
                    }

                    // The "other" entry is identified by reference equality with
                    // languageOptions[31]. Its display position is swapped with the last slot so
                    // it is listed last.
                    for (int k17 = 0; k17 < k3 - 1; k17++)
                        if (carrierNames[k17] == languageOptions[31]) {
                            ai2[k17] = k3 - 1;
                            ai2[k3 - 1] = k17;
                            break;
                        }

                    currentItems = ai2;
                    currentMenuLabels = carrierNames;
                    currentText3 = languageOptions[62];
                    setSoftKeys(3, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        // Back goes to country selection only when there is more than one country
                        // and the choice is not fixed by detection.
                        if (1 < countryTable.length && (autoDetectedIndex == -1 || autoDetectedIndex != -1 && GameSettings.allowCountryChange)) {
                            if (countriesFiltered)
                                countrySwapped = true;
                            runStateAction(4, 0);
                        } else if (demoTimeUp && firstFrameShown)
                            runStateAction(23, 0);
                        else
                            runStateAction(9, 0);
                    }
                    // Key handling still runs after a back transition in the same update.
                    processKeyAction();
                    if (carrierIndex != -1) {
                        int ai4[] = getProfileIndexes(countryTable[countryChoice][0]);
                        // A carrier index beyond the profile list (an appended carrier or "other")
                        // goes to the platform request instead of a profile.
                        if (carrierIndex >= ai4.length) {
                            runStateAction(32, 0);
                            break;
                        }
                        columnCount = ai4[carrierIndex];
                        if (columnCount != -1)
                            runStateAction(10, 0);
                    }
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, currentMenuLabels, 0, currentText3, false, false);
                }
                break;

            case 6: // '\006'
                if (iSub == 0) {
                    carrierIndex = -1;
                    columnCount = -1;
                    buttonWidth = 0;
                    carrierNames = getCarrierNames(countryChoice);
                    if (detectedProfile != -1) {
                        columnCount = detectedProfile;
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: Carrier selection skipped, detected profile: ").append(columnCount).toString());
                        runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length == 0) {
                        carrierIndex = 0;
                        carrierNames = (new String[]{
                                ""
                        });
                        runStateAction(32, 0);
                        break;
                    }
                    if (carrierNames.length == 1 && (!showSingleCarrier || carrierNames[0].length() == 0)) {
                        carrierIndex = 0;
                        columnCount = getProfileIndex2();
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: currentProfile: ").append(columnCount).toString());
                        if (columnCount != -1)
                            runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length < 1)
                        break;
                    int k4 = carrierNames.length;
                    String as13[] = carrierNames;
                    // Three spare slots are reserved for "other", the optional "change country"
                    // and the final entry. Entries not used at the end stay null but fall outside
                    // k4.
                    carrierNames = new String[k4 + 3];
                    System.arraycopy(as13, 0, carrierNames, 0, k4);
                    carrierNames[k4++] = languageOptions[31];
                    if (countryTable.length > 1)
                        carrierNames[k4++] = languageOptions[32];
                    carrierNames[k4++] = languageOptions[15];
                    int ai3[] = new int[k4];
                    for (int i4 = 0; i4 < k4; i4++) {
                        ai3[i4] = i4;
                        int j11 = measureText(carrierNames[i4].toUpperCase(), true);
                        if (j11 > buttonWidth)
                            buttonWidth = j11;
                    }

                    currentItems = ai3;
                    currentMenuLabels = carrierNames;
                    currentText3 = languageOptions[63];
                    int ai5[] = getProfileIndexes(countryTable[countryChoice][0]);
                    // The title price follows the highlighted carrier. Callers must ensure
                    // cursorPos is within the profile indexes here.
                    currentText3 = replaceFirst(currentText3, "[PRICE]", buildMenuTitle(ai5[cursorPos]));
                    setSoftKeys(3, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        if (demoTimeUp && firstFrameShown)
                            runStateAction(23, 0);
                        else
                            runStateAction(9, 0);
                    processKeyAction();
                    if (pendingAction == 3 || pendingAction == 4) {
                        currentText3 = languageOptions[63];
                        int ai6[] = getProfileIndexes(countryTable[countryChoice][0]);
                        // When the cursor is on an appended entry, the price part is cut at the
                        // first '('. This assumes the title contains one.
                        if (cursorPos < ai6.length)
                            currentText3 = replaceFirst(currentText3, "[PRICE]", buildMenuTitle(ai6[cursorPos]));
                        else
                            currentText3 = currentText3.substring(0, currentText3.indexOf("("));
                    }
                    if (carrierIndex != -1) {
                        int ai7[] = getProfileIndexes(countryTable[countryChoice][0]);
                        // The indexes just past the profiles map in order to "other" (platform
                        // request), "change country" and the last entry. The last two use the
                        // first profile for the offer text.
                        if (carrierIndex == ai7.length)
                            runStateAction(32, 0);
                        else if (carrierIndex == ai7.length + 1) {
                            if (countryTable.length > 1) {
                                lineCount = countryChoice;
                                runStateAction(4, 0);
                            } else {
                                columnCount = ai7[0];
                                runStateAction(12, 0);
                            }
                        } else if (carrierIndex == ai7.length + 2) {
                            columnCount = ai7[0];
                            runStateAction(12, 0);
                        } else {
                            columnCount = ai7[carrierIndex];
                            if (columnCount != -1)
                                runStateAction(33, 0);
                        }
                    }
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, currentMenuLabels, 0, currentText3, false, false);
                }
                break;

            case 7: // '\007'
                if (iSub == 0) {
                    log("STATE_LANGUAGE_SELECTION: INIT");
                    int ai8[] = null;
                    if (!GameSettings.forceLanguageMenu) {
                        if (languageIndex != -1)
                            if (autoDetectedIndex == -1 || autoDetectedIndex != -1 && columnIndex != -1) {
                                operatorNames = (new String[]{
                                        languageNames2[languageIndex]
                                });
                                runStateAction(8, 0);
                                break;
                            } else {
                                countryChoice = autoDetectedIndex;
                                if (columnIndex == -1) {
                                    // A detected country without a column takes its first language
                                    // automatically. The list is still built from that country's
                                    // languages.
                                    operatorNames = mapCodesToNames(getCountryLanguageCodes(countryChoice));
                                    languageIndex = findCountryNameIndex(operatorNames[0]);
                                    loadSmsText(languageIndex);
                                }
                            }
                    } else if (!languageSelectable) {
                        operatorNames = (new String[]{
                                languageNames2[languageIndex]
                        });
                        runStateAction(8, 0);
                        break;
                    } else {
                        operatorNames = new String[allLanguages.length];
                        for (int k4 = 0; k4 < operatorNames.length; k4++)
                            operatorNames[k4] = allLanguages[k4];

                    }
                    ai8 = new int[operatorNames.length];
                    for (int l4 = 0; l4 < operatorNames.length; l4++) {
                        ai8[l4] = l4;
                        log((new StringBuffer()).append("currentLanguages[").append(l4).append("]: ").append(operatorNames[l4]).toString());
                    }

                    // A single language skips the list.
                    if (ai8.length == 1) {
                        runStateAction(8, 0);
                        break;
                    }
                    languageIndex = -1;
                    currentItems = ai8;
                    currentMenuLabels = operatorNames;
                    currentText3 = languageOptions[64];
                    if (GameSettings.forceLanguageMenu && languageSelectable && inputMaxLength == -1)
                        currentText3 = "PLEASE, SELECT YOUR LANGUAGE";
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    if (languageIndex != -1) {
                        loadSmsText(languageIndex);
                        runStateAction(8, 0);
                    }
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, currentMenuLabels, 0, currentText3, false, false);
                }
                break;

            case 8: // '\b'
                if (iSub == 0) {
                    log("STATE_PROFILE_LOAD: INIT");
                    baseTemplate = languageOptions[41];
                    if (true == GameSettings.bogofEnabled)
                        phoneNumber = languageOptions[39];
                    else
                        phoneNumber = languageOptions[36];
                    runStateAction(9, 0);
                }
                break;

            case 9: // '\t'
                if (iSub == 0) {
                    // A stored trial count of 0, or an expired demo, removes the play option from
                    // the main menu commands.
                    int i5 = getStoredTrials();
                    boolean flag2 = true;
                    if (i5 == 0)
                        flag2 = false;
                    if (demoTimeUp)
                        flag2 = false;
                    if (flagZ) {
                        if (flag2) {
                            if (!isBillTypeMo())
                                currentItems = menuCommandsA;
                            else
                                currentItems = menuCommandsB;
                        } else if (!isBillTypeMo())
                            currentItems = leftKeys;
                        else
                            currentItems = menuCommandsD;
                    } else if (flag2) {
                        if (!turkeyOnlyProfiles)
                            currentItems = menuCommandsE;
                        else
                            currentItems = menuCommandsI;
                    } else {
                        currentItems = downKeys;
                    }
                    if (i5 == 0) {
                        currentText3 = languageOptions[35];
                    } else {
                        currentText3 = languageOptions[33];
                        currentText3 = replaceFirst(currentText3, "(TIME)", String.valueOf(demoTimeLimit / 1000L));
                        // The trial-count text is added only for a positive count. Negative values
                        // show the time text alone.
                        if (i5 > 0)
                            currentText3 = (new StringBuffer()).append(currentText3).append(" ").append(replaceFirst(languageOptions[34], "(TRIALS)", String.valueOf(getStoredTrials()))).toString();
                    }
                    if (stateDirty)
                        currentText3 = (new StringBuffer()).append(currentText3).append(getProfileText(1, 0, "SV")).toString();
                    setSoftKeys(4, 0);
                    firstFrameShown = false;
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        if (operatorNames.length > 1)
                            runStateAction(7, 0);
                        else
                            runStateAction(35, 0);
                    }
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 10: // '\n'
                if (iSub == 0) {
                    // WAP profiles bypass the offer screen entirely.
                    if (profileTable[columnCount][6].equals("WAP")) {
                        runStateAction(33, 0);
                        return;
                    }
                    if (flagZ && returnToMenu) {
                        runStateAction(14, 0);
                        return;
                    }
                    if (isInAllowedList(columnCount))
                        currentText3 = "";
                    else if (flagZ && isTextPresent(2, columnCount, languageNames[languageIndex]))
                        currentText3 = getProfileText(2, columnCount, languageNames[languageIndex]);
                    else if (isTextPresent(1, columnCount, languageNames[languageIndex])) {
                        currentText3 = getProfileText(1, columnCount, languageNames[languageIndex]);
                        if (GameSettings.bogofEnabled && isBogofProfile(columnCount))
                            currentText3 = (new StringBuffer()).append(currentText3).append("\n").append(languageOptions[38]).toString();
                    } else {
                        currentText3 = phoneNumber;
                        currentText3 = replaceFirst(currentText3, "(PRICE)", buildMenuTitle(columnCount));
                        if (currentText3.indexOf("(TAXES)") == -1)
                            currentText3 = (new StringBuffer()).append(currentText3).append("[ ((TAXES))]").toString();
                        currentText3 = replaceFirst(currentText3, "(TAXES)", languageOptions[37]);
                        int k5 = currentText3.indexOf('[');
                        // Profile column 5 equal to "1" keeps the bracketed tax text and only
                        // drops the brackets. Otherwise the whole bracket span is removed, up to
                        // the text end if ']' is missing.
                        if (profileTable[columnCount][5].equalsIgnoreCase("1")) {
                            currentText3 = replaceFirst(currentText3, "[", "");
                            currentText3 = replaceFirst(currentText3, "]", "");
                        } else if (k5 != -1) {
                            int l11 = currentText3.length();
                            int i2 = currentText3.indexOf(']', k5) + 1;
                            if (i2 == 0)
                                i2 = l11;
                            currentText3 = (new StringBuffer()).append(currentText3.substring(0, k5)).append(currentText3.substring(i2, l11)).toString();
                        }
                    }
                    if (GameSettings.pagedOperatorText && isOperatorAllowed(columnCount)) {
                        currentItems = menuCommandsM;
                        if (currentText2 == null)
                            currentText2 = languageOptions[7];
                        updateProductName();
                        currentText3 = getProfileText(0, columnCount, languageNames[languageIndex]);
                        if (currentText3.length() == 0) {
                            updateTemplateText();
                            currentText3 = languageOptions[41];
                        }
                        if (GameSettings.upperCaseText) {
                            currentText3 = currentText3.toUpperCase();
                            if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                                currentText3 = stripAccents(currentText3);
                        }
                        currentText3 = wrapToWidth(currentText3, areaSize, 1000);
                        // digitValues is sized by page count, so index 0 always exists. countPages
                        // must return at least 1.
                        digitValues = new int[countPages(currentText3, itemHeight)];
                        digitValues[0] = 0;
                        lastMinute = 0;
                        itemIndex = 1;
                        if (digitValues.length > 1) {
                            for (int k2 = 2; k2 <= digitValues.length; k2++)
                                digitValues[k2 - 1] = findLineEnd(currentText3, digitValues[k2 - 2], itemHeight);

                            lastHour = digitValues[1];
                            setSoftKeys(3, 1);
                        } else {
                            lastHour = currentText3.length();
                            setSoftKeys(3, -1);
                        }
                    } else {
                        lastMinute = 0;
                        lastHour = currentText3.length();
                        if (!isGlClubItem(columnCount) && !GameSettings.clubOnly)
                            if (turkeyOnlyProfiles)
                                currentItems = menuCommandsJ;
                            else if (GameSettings.showInfoCommand)
                                currentItems = menuCommandsH;
                            else
                                currentItems = keyLayoutB;
                        else if (flagZ && !returnToMenu)
                            if (turkeyOnlyProfiles)
                                currentItems = menuCommandsJ;
                            else if (GameSettings.showInfoCommand)
                                currentItems = menuCommandsH;
                            else
                                currentItems = keyLayoutB;
                        else
                            currentItems = menuCommandsL;
                        if (currentText2 == null)
                            currentText2 = languageOptions[7];
                        updateProductName();
                        if (turkeyOnlyProfiles)
                            setSoftKeys(4, 0);
                        else
                            setSoftKeys(3, 0);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        if (GameSettings.pagedOperatorText && itemIndex > 1 && isOperatorAllowed(columnCount)) {
                            setSoftKeys(3, 1);
                            itemIndex--;
                        } else {
                            // Back defaults to the main screen. The branches below return to the
                            // carrier, menu or country list when those lists were actually shown.
                            int k3 = 9;
                            if (!turkeyOnlyProfiles) {
                                if (profileTable.length > 1 && (autoDetectedIndex == -1 || autoDetectedIndex != -1 && GameSettings.allowCountryChange) && (detectedProfile == -1 || detectedProfile != -1 && countryTable.length > 1)) {
                                    if (detectedProfile == -1 && carrierNames.length > 1) {
                                        if (!hasMenu)
                                            k3 = 5;
                                        else
                                            k3 = 6;
                                    } else {
                                        if (countriesFiltered)
                                            countrySwapped = true;
                                        k3 = 4;
                                    }
                                } else if (demoTimeUp && firstFrameShown)
                                    k3 = 23;
                            } else
                                k3 = 35;
                            runStateAction(k3, 0);
                        }
                    processKeyAction();
                    // Visible range is recomputed every update from itemIndex. Right-to-left text
                    // uses reversed bounds.
                    if (arabicLayout && digitValues != null && digitValues.length > 1) {
                        if (currentText3 != null)
                            lastMinute = currentText3.length();
                        lastHour = 0;
                    } else {
                        lastMinute = 0;
                        if (currentText3 != null)
                            lastHour = currentText3.length();
                    }
                    if (digitValues != null && digitValues.length > 1) {
                        if (itemIndex > 1)
                            lastMinute = digitValues[itemIndex - 1];
                        if (itemIndex < digitValues.length)
                            lastHour = digitValues[itemIndex];
                    }
                } else if (iSub == 2) {
                    // Middle pages of paged operator text are drawn without commands; the last
                    // page shows them.
                    if (GameSettings.pagedOperatorText && digitValues != null && itemIndex != digitValues.length && digitValues.length != 1 && isOperatorAllowed(columnCount)) {
                        drawMenuPageEx(null, null, 0, currentText3.substring(lastMinute, lastHour), false, true, true, isExcludedProfile(columnCount), 1);
                        setSoftKeys(3, 1);
                    } else {
                        String s84 = currentText3;
                        if (GameSettings.pagedOperatorText && isOperatorAllowed(columnCount))
                            s84 = currentText3.substring(lastMinute, lastHour);
                        drawMenuPageEx(currentItems, languageOptions, 5, s84, false, false, true, isExcludedProfile(columnCount), 1);
                    }
                }
                break;

            case 11: // '\013'
                if (iSub == 0) {
                    currentText3 = languageOptions[57];
                    setSoftKeys(3, -1);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        if (GameSettings.showInfoCommand && inputMaxLength == 10)
                            runStateAction(10, 0);
                        else
                            runStateAction(9, 0);
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, currentText3, false, false);
                }
                break;

            case 12: // '\f'
            case 29: // '\035'
                if (iSub == 0) {
                    currentItems = null;
                    if (currentMenu == 29) {
                        currentText3 = languageOptions[55];
                    } else {
                        currentText3 = getProfileText(0, columnCount, languageNames[languageIndex]);
                        if (currentText3.length() == 0) {
                            updateTemplateText();
                            currentText3 = languageOptions[41];
                        }
                        boolean flag3 = false;
                        for (int l5 = 0; !flag3 && l5 < GameSettings.specialTextProfiles.length; l5++)
                            if (String.valueOf(GameSettings.specialTextProfiles[l5]).equals(profileTable[columnCount][0]))
                                flag3 = true;
                        // Special profiles use the dedicated paged text state (36) unless the
                        // flagZ path without a return applies.
                        if (flag3 && (!flagZ || returnToMenu)) {
                            runStateAction(36, 0);
                            break;
                        }
                    }
                    if (GameSettings.upperCaseText) {
                        currentText3 = currentText3.toUpperCase();
                        // Accents are stripped only for France in the offer state. The other
                        // states test the language code "FR".
                        if (currentMenu == 12 && countryTable[countryChoice][0] != null && countryTable[countryChoice][0].equalsIgnoreCase("France"))
                            currentText3 = stripAccents(currentText3);
                    }
                    lineHeightMode = 1;
                    if (currentText3.indexOf("(BULLET)") != -1) {
                        currentText3 = replaceAll(currentText3, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    currentText3 = replaceAll(currentText3, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    currentText3 = replaceAll(currentText3, "(FONT_RED_END)", fontRedEndMarker);
                    if (columnCount >= 0)
                        arabicLayout = profileTable[columnCount][14].substring(1, 3).equalsIgnoreCase("AR");
                    nameC = wrapToWidth(currentText3, areaSize, 1000);
                    digitValues = new int[countPages(nameC, itemHeight)];
                    // In a right-to-left profile the first page boundary starts at the last
                    // character, and lastMinute/lastHour are later read in reverse. That is why
                    // paint uses substring(lastHour, lastMinute) when arabicLayout is set.
                    if (arabicLayout && digitValues.length > 1) {
                        digitValues[0] = nameC.length() - 1;
                        lastMinute = nameC.length();
                    } else {
                        digitValues[0] = 0;
                        lastMinute = 0;
                    }
                    itemIndex = 1;
                    if (digitValues.length > 1) {
                        // Each page start is derived from the previous one by findLineEnd, so the
                        // array must be filled in ascending order. Index 0 is seeded before the
                        // loop.
                        for (int l2 = 2; l2 <= digitValues.length; l2++)
                            digitValues[l2 - 1] = findLineEnd(nameC, digitValues[l2 - 2], itemHeight);

                        lastHour = digitValues[1];
                        setSoftKeys(3, 1);
                    } else {
                        lastHour = nameC.length();
                        setSoftKeys(3, -1);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        // Page counter range: 1..digitValues.length. digitValues[i] holds the
                        // start offset of page i+1, so page n spans digitValues[n-1] up to
                        // digitValues[n], or the text end on the last page.
                        if (itemIndex != digitValues.length)
                            itemIndex++;
                        if (itemIndex == digitValues.length || digitValues.length == 1)
                            setSoftKeys(3, -1);
                        else
                            setSoftKeys(3, 1);
                    } else if (pendingAction == 2) {
                        if (itemIndex > 1 && digitValues.length > 1) {
                            setSoftKeys(3, 1);
                        } else {
                            // Leaving restores the layout direction of the UI language, not the
                            // profile.
                            arabicLayout = languageNames[languageIndex].equalsIgnoreCase("AR");
                            if (inputMaxLength == 13)
                                runStateAction(13, 0);
                            else if (currentMenu == 12)
                                if (!hasMenu)
                                    runStateAction(10, 0);
                                else
                                    runStateAction(6, 0);
                            else
                                runStateAction(9, 0);
                        }
                        // itemIndex is decremented even after a transition away. On page 1 it
                        // drops to 0, and the next entry into a paged state resets it to 1.
                        itemIndex--;
                    }
                    if (arabicLayout && digitValues.length > 1) {
                        lastMinute = nameC.length();
                        lastHour = 0;
                    } else {
                        lastMinute = 0;
                        lastHour = nameC.length();
                    }
                    if (digitValues.length > 1) {
                        if (itemIndex > 1)
                            lastMinute = digitValues[itemIndex - 1];
                        if (itemIndex < digitValues.length)
                            lastHour = digitValues[itemIndex];
                    }
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, isOperatorAllowed(columnCount) ? "" : currentText3, false, true);
                    String s27 = "";
                    // The bounds are swapped for right-to-left text so that substring still
                    // receives start <= end.
                    if (arabicLayout && digitValues.length > 1)
                        s27 = nameC.substring(lastHour, lastMinute);
                    else
                        s27 = nameC.substring(lastMinute, lastHour);
                    // The band between the header (contentTop + digitIndex) and the soft-key bar
                    // is halved, so the page text is centred vertically in the space left over.
                    // The bar height is the bottom button image when hasBottomButtons is set,
                    // otherwise bannerHeight, plus 2 pixels of padding on each side.
                    int iY = screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) + 2) - (contentTop + digitIndex);
                    iY = contentTop + digitIndex + (iY >> 1);
                    drawCenteredText(s27, graphics, areaSize, screenWidth >> 1, iY, 3, itemHeight, lineHeightMode);
                }
                break;

            case 13: // '\r'
                if (iSub == 0) {
                    // Confirmation is skipped when it is disabled, or on the flagZ path that does
                    // not return to the menu.
                    if (!GameSettings.confirmPurchase || flagZ && !returnToMenu) {
                        runStateAction(12, 0);
                        break;
                    }
                    currentItems = cancelCommands;
                    if (priceTemplate == null)
                        priceTemplate = languageOptions[18];
                    // The untouched template is kept in priceTemplate, so each visit substitutes
                    // the current price rather than an already-filled string.
                    languageOptions[18] = replaceFirst(priceTemplate, "(PRICE)", buildMenuTitle(columnCount));
                    currentText3 = languageOptions[40];
                    setSoftKeys(3, -1);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        runStateAction(10, 0);
                        break;
                    }
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 14: // '\016'
                if (iSub == 0) {
                    // Club-only builds send non-club items straight to the fallback billing option
                    // and back to the offer.
                    if (GameSettings.clubOnly && !isGlClubItem(columnCount)) {
                        selectBillingOption(GameSettings.buyFallbackOption);
                        runStateAction(10, 0);
                        return;
                    }
                    String s1 = getClubLogoName(columnCount);
                    if (!resourceExists(s1))
                        s1 = "GLClubLogo.png";
                    // The logo is reloaded only when its name changes.
                    if (!currentLogoName.equals(s1)) {
                        glclubLogo = loadImage((new StringBuffer()).append("/").append(s1).toString());
                        currentLogoName = s1;
                    }
                    if (flagZ) {
                        // The first command is 16 for blocked profiles and 15 otherwise. The
                        // shared static array is modified in place.
                        if (isInBlockedList(columnCount))
                            glclubBuyCommands[0] = 16;
                        else
                            glclubBuyCommands[0] = 15;
                        currentItems = glclubBuyCommands;
                    } else {
                        if (isInBlockedList(columnCount))
                            glclubLegalCommands[0] = 16;
                        else
                            glclubLegalCommands[0] = 15;
                        boolean flag4 = false;
                        for (int l6 = 0; l6 < GameSettings.singleCommandProfiles.length; l6++)
                            if (String.valueOf(GameSettings.singleCommandProfiles[l6]).equals(profileTable[columnCount][0]))
                                flag4 = true;

                        if (true == flag4)
                            currentItems = (new int[]{
                                    glclubLegalCommands[0]
                            });
                        else
                            currentItems = glclubLegalCommands;
                    }
                    currentText3 = getClubTextPath(columnCount);
                    currentText3 = extractTagContent(currentText3, "<glclub_buy_screen>", "</glclub_buy_screen>");
                    if (isEmpty(currentText3)) {
                        currentText3 = getProfileText(3, columnCount, languageNames[languageIndex]);
                        if (isEmpty(currentText3))
                            currentText3 = "USE GLCLUB TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                    }
                    lineHeightMode = 1;
                    if (currentText3.indexOf("(BULLET)") != -1) {
                        currentText3 = replaceAll(currentText3, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    currentText3 = replaceAll(currentText3, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    currentText3 = replaceAll(currentText3, "(FONT_RED_END)", fontRedEndMarker);
                    currentText3 = replaceFirst(currentText3, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        int i6 = 10;
                        // Back returns to the main screen on the flagZ buy path, and to the offer
                        // otherwise.
                        if (currentItems == glclubBuyCommands)
                            i6 = 9;
                        runStateAction(i6, 0);
                    }
                    processKeyAction();
                } else if (iSub == 2) {
                    setSoftKeys(3, 0);
                    drawMenuPageEx(currentItems, languageOptions, 5, currentText3, false, false, true, false, lineHeightMode);
                }
                break;

            case 15: // '\017'
                if (iSub == 0) {
                    if (GameSettings.clubOnly && !isGlClubItem(columnCount)) {
                        selectBillingOption(GameSettings.legalFallbackOption);
                        runStateAction(10, 0);
                        return;
                    }
                    String s2 = getClubLogoName(columnCount);
                    if (!resourceExists(s2))
                        s2 = "GLClubLogo.png";
                    if (!currentLogoName.equals(s2)) {
                        glclubLogo = loadImage((new StringBuffer()).append("/").append(s2).toString());
                        currentLogoName = s2;
                    }
                    currentItems = null;
                    currentText3 = getClubTextPath(columnCount);
                    currentText3 = extractTagContent(currentText3, "<glclub_legal>", "</glclub_legal>");
                    if (isEmpty(currentText3))
                        currentText3 = getProfileText(4, columnCount, languageNames[languageIndex]);
                    lineHeightMode = 1;
                    if (currentText3.indexOf("(BULLET)") != -1) {
                        currentText3 = replaceAll(currentText3, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    // Missing legal text shows a fixed notice as a single page. Soft keys are left
                    // unchanged.
                    if (isEmpty(currentText3)) {
                        currentText3 = "USE GLCLUB LEGAL TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                        if (GameSettings.upperCaseText) {
                            currentText3 = currentText3.toUpperCase();
                            if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                                currentText3 = stripAccents(currentText3);
                        }
                        nameC = wrapToWidth(currentText3, areaSize, 1000);
                        digitValues = new int[1];
                        digitValues[0] = 0;
                        lastMinute = 0;
                        itemIndex = 1;
                        lastHour = nameC.length();
                        break;
                    }
                    currentText3 = replaceAll(currentText3, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    currentText3 = replaceAll(currentText3, "(FONT_RED_END)", fontRedEndMarker);
                    currentText3 = replaceFirst(currentText3, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    if (GameSettings.upperCaseText) {
                        currentText3 = currentText3.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            currentText3 = stripAccents(currentText3);
                    }
                    nameC = wrapToWidth(currentText3, areaSize, 1000);
                    digitValues = new int[countPages(nameC, itemHeight)];
                    digitValues[0] = 0;
                    lastMinute = 0;
                    itemIndex = 1;
                    if (digitValues.length > 1) {
                        for (int j2 = 2; j2 <= digitValues.length; j2++)
                            digitValues[j2 - 1] = findLineEnd(nameC, digitValues[j2 - 2], itemHeight - 1);

                        lastHour = digitValues[1];
                        setSoftKeys(3, 1);
                    } else {
                        int j4 = buttonImages[0].getHeight();
                        // number of text lines left between the logo and the soft key bar
                        int j7 = (screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) + 2) - (bottomMargin + glclubLogo.getHeight() + j4))
                                / (bannerHeight + 2) - 1;
                        int i9 = countPages(nameC, j7);
                        if (i9 == 1) {
                            digitValues = new int[i9];
                            digitValues[0] = 0;
                            lastMinute = 0;
                            itemIndex = 1;
                            lastHour = nameC.length();
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            digitValues = new int[i9];
                            digitValues[0] = 0;
                            lastMinute = 0;
                            itemIndex = 1;
                            for (int k2 = 2; k2 <= digitValues.length; k2++)
                                digitValues[k2 - 1] = findLineEnd(nameC, digitValues[k2 - 2], j7);

                            lastHour = digitValues[1];
                            setSoftKeys(3, 1);
                        }
                    }
                } else if (iSub == 1) {
                    // The command row is shown only on the last page, or on a single page. Key
                    // actions are ignored until then, so an offer cannot be accepted without
                    // scrolling through the whole legal text.
                    if (currentItems == null || itemIndex != digitValues.length && digitValues.length != 1)
                        ;
                    else
                        processKeyAction();
                    if (pendingAction == 1) {
                        currentItems = null;
                        if (itemIndex != digitValues.length)
                            itemIndex++;
                        if (itemIndex == digitValues.length || digitValues.length == 1) {
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (pendingAction == 2) {
                        currentItems = null;
                        if (itemIndex > 1 && digitValues.length > 1)
                            setSoftKeys(3, 1);
                        else if (inputMaxLength == 13)
                            runStateAction(13, 0);
                        else
                            runStateAction(14, 0);
                        // As in the other paged states, itemIndex falls to 0 here when leaving
                        // from the first page. It only stays meaningful because entering a state
                        // resets it.
                        itemIndex--;
                    }
                    lastMinute = 0;
                    lastHour = nameC.length();
                    if (digitValues.length > 1) {
                        if (itemIndex > 1)
                            lastMinute = digitValues[itemIndex - 1];
                        if (itemIndex < digitValues.length)
                            lastHour = digitValues[itemIndex];
                    }
                } else if (iSub == 2 && canDraw) {
                    // On middle pages no commands are drawn. On the last page currentItems (set to
                    // anchors once the final page is reached) is drawn with the text.
                    if (itemIndex != digitValues.length && digitValues.length != 1) {
                        drawMenuPageEx(null, null, 0, currentText3.substring(lastMinute, lastHour).trim(), false, false, true, false, lineHeightMode);
                    } else {
                        String s4 = currentText3.substring(lastMinute, lastHour).trim();
                        drawMenuPageEx(currentItems, languageOptions, 5, s4, false, false, true, false, lineHeightMode);
                    }
                }
                break;

            case 16: // '\020'
                if (iSub == 0) {
                    boolean flag5 = false;
                    for (int k7 = 0; !flag5 && k7 < GameSettings.specialTextProfiles.length; k7++)
                        if (String.valueOf(GameSettings.specialTextProfiles[k7]).equals(profileTable[columnCount][0]))
                            flag5 = true;

                    // Special profiles use state 37 for this text.
                    if (flag5) {
                        runStateAction(37, 0);
                        break;
                    }
                    currentItems = null;
                    currentText3 = getClubTextPath(columnCount);
                    currentText3 = extractTagContent(currentText3, "<glclub_more_legal>", "</glclub_more_legal>");
                    if (isEmpty(currentText3)) {
                        currentText3 = getProfileText(5, columnCount, languageNames[languageIndex]);
                        if (isEmpty(currentText3))
                            currentText3 = "USE GLCLUB MORE LEGAL TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                    }
                    currentText3 = replaceAll(currentText3, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    currentText3 = replaceAll(currentText3, "(FONT_RED_END)", fontRedEndMarker);
                    currentText3 = replaceFirst(currentText3, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    lineHeightMode = 1;
                    if (currentText3.indexOf("(BULLET)") != -1) {
                        currentText3 = replaceAll(currentText3, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    if (GameSettings.upperCaseText) {
                        currentText3 = currentText3.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            currentText3 = stripAccents(currentText3);
                    }
                    nameC = wrapToWidth(currentText3, areaSize, 1000);
                    int i8 = itemHeight - 1;
                    digitValues = new int[countPages(nameC, i8)];
                    digitValues[0] = 0;
                    lastMinute = 0;
                    itemIndex = 1;
                    if (digitValues.length > 1) {
                        for (int j7 = 2; j7 <= digitValues.length; j7++)
                            digitValues[j7 - 1] = findLineEnd(nameC, digitValues[j7 - 2], i8);

                        lastHour = digitValues[1];
                        setSoftKeys(3, 1);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        if (itemIndex != digitValues.length)
                            itemIndex++;
                        if (itemIndex == digitValues.length || digitValues.length == 1)
                            setSoftKeys(3, -1);
                        else
                            setSoftKeys(3, 1);
                    } else if (pendingAction == 2) {
                        if (itemIndex > 1 && digitValues.length > 1)
                            setSoftKeys(3, 1);
                        else
                            runStateAction(14, 0);
                        itemIndex--;
                    }
                    lastMinute = 0;
                    lastHour = nameC.length();
                    if (digitValues.length > 1) {
                        if (itemIndex > 1)
                            lastMinute = digitValues[itemIndex - 1];
                        if (itemIndex < digitValues.length)
                            lastHour = digitValues[itemIndex];
                    }
                } else if (iSub == 2 && canDraw) {
                    drawMenuPageEx(null, null, 0, currentText3.substring(lastMinute, lastHour).trim(), false, false, true, false, lineHeightMode);
                }
                break;

            case 17: // '\021'
                if (iSub == 0) {
                    inputBuffer = "";
                    // A fresh code is drawn on every entry, so backing out and returning
                    // invalidates the previous one.
                    activationCode = randomInRange(1000, 9999);
                    currentItems = null;
                    currentText3 = languageOptions[68];
                    currentText3 = replaceFirst(currentText3, "(CODE)", activationCode);
                    setSoftKeys(3, -1);
                } else if (iSub == 1) {
                    // The soft key that confirms (mode 2) only appears while the typed digits
                    // match the generated code. A confirm press is acted on only in that branch,
                    // so a wrong code can never reach the sending state.
                    if (activationCode.equals(inputBuffer)) {
                        setSoftKeys(3, 2);
                        if (pendingAction == 1)
                            runStateAction(20, 0);
                    } else {
                        setSoftKeys(3, -1);
                    }
                    if (pendingAction == 2) {
                        // The code is cleared on back. Re-entering this state always generates a
                        // new one before it is compared again.
                        activationCode = null;
                        runStateAction(10, 0);
                    }
                    // Digits are appended after the comparison, so a match is detected on the
                    // frame after the last digit is typed.
                    appendDigit();
                    canSendSms = true;
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, true, false);
                }
                break;

            case 18: // '\022'
                if (iSub == 0) {
                    currentText3 = languageOptions[69];
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        returnToMenu = false;
                        runStateAction(20, 0);
                    } else if (pendingAction == 2)
                        runStateAction(17, 0);
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 19: // '\023'
                if (iSub == 0) {
                    currentText3 = languageOptions[69];
                    currentItems = null;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    else if (pendingAction == 1)
                        runStateAction(20, 0);
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, currentText3, false, false);
                }
                break;

            case 20: // '\024'
                if (iSub == 0) {
                    currentItems = null;
                    if (GameSettings.altSendingText) {
                        currentText3 = languageOptions[43];
                    } else {
                        currentText3 = languageOptions[42];
                    }
                    exitRequested = false;
                    // Sending starts on entry. Later frames either show the exit prompt
                    // (exitRequested) or move straight to the result state: 21 when flagZ is set,
                    // otherwise 22.
                    sendUnlockSms();
                    // Soft keys are removed while sending, so the user cannot leave mid-send.
                    setSoftKeys(-1, -1);
                } else if (exitRequested) {
                    drawMenuPage(null, languageOptions, 5, currentText3, false, false);
                    if (!GameSettings.altSendingText)
                        showFirstPrompt();
                    else
                        showSecondPrompt();
                } else if (flagZ)
                    runStateAction(21, 0);
                else
                    runStateAction(22, 0);
                break;

            case 21: // '\025'
                if (iSub == 0) {
                    currentText3 = languageOptions[44];
                    currentText3 = replaceFirst(currentText3, "(PROMO)", languageOptions[45]);
                    int l7 = currentText3.indexOf('[');
                    if (isExcludedProfile(columnCount)) {
                        currentText3 = replaceFirst(currentText3, "[", "");
                        currentText3 = replaceFirst(currentText3, "]", "");
                    } else if (l7 != -1) {
                        int i10 = currentText3.length();
                        int k9 = currentText3.indexOf(']', l7) + 1;
                        if (k9 == 0)
                            k9 = i10;
                        currentText3 = (new StringBuffer()).append(currentText3.substring(0, l7)).append(currentText3.substring(k9, i10)).toString();
                    }
                    currentItems = codeZero;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    canSendSms = true;
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 22: // '\026'
                if (iSub == 0) {
                    boolean flag6 = languageOptions[47].equalsIgnoreCase("EMPTY");
                    currentText3 = (new StringBuffer()).append(languageOptions[46]).append(!flag6 ? (new StringBuffer()).append(" ").append(languageOptions[47]).toString() : "").toString();
                    currentItems = codeTwenty;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    canSendSms = true;
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 23: // '\027'
                if (iSub == 0) {
                    currentText3 = languageOptions[48];
                    // Entries from the code-entry screens (24 and 25) keep the previously stored
                    // displayable instead of overwriting it with this canvas.
                    if (inputMaxLength != 25 && inputMaxLength != 24)
                        currentDisplayable = display.getCurrent();
                    needsDemoRedraw = false;
                    if (isGlclubBuild)
                        runStateAction(34, 0);
                    else if (flagZ)
                        currentItems = backCommandOnly;
                    else
                        currentItems = codeOne;
                    setSoftKeys(4, 0);
                    try {
                        // The short sleep gives the display time to switch before size and clip
                        // are read. An interrupt is ignored.
                        Thread.sleep(200L);
                    } catch (Exception exception) {
                    }
                    // show() is only forced when the canvas has not been initialised yet, or when
                    // graphics events are unsupported. Otherwise the canvas is assumed to already
                    // be current.
                    if (!initialized || !graphicsEventSupported)
                        show();
                    // Screen size and the graphics translation and clip are reset here because the
                    // game may have left them altered before handing control back.
                    setScreenSize(this.getWidth(), this.getHeight());
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    firstFrameShown = true;
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 24: // '\030'
                if (iSub == 0) {
                    inputBuffer = "";
                    if (GameSettings.touchScreen)
                        runStateAction(25, 0);
                    else {
                        currentItems = null;
                        currentText3 = languageOptions[50];
                        if (GameSettings.showCodeHint) {
                            if (currentText3 != null && !currentText3.equals(""))
                                currentText3 = (new StringBuffer()).append(currentText3).append("\n\n").toString();
                            currentText3 = (new StringBuffer()).append(currentText3).append(languageOptions[51]).toString();
                        }
                        if (hasBottomButtons)
                            setSoftKeys(3, 0);
                        else
                            setSoftKeys(3, 27);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        if (demoTimeUp && firstFrameShown) {
                            inputMaxLength = 24;
                            runStateAction(23, 0);
                        } else {
                            runStateAction(9, 0);
                        }
                    } else if (pendingAction == 1)
                        runStateAction(26, 0);
                    appendDigit();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, true, false);
                }
                break;

            case 25: // '\031'
                if (iSub == 0) {
                    inputBuffer = "";
                    currentItems = null;
                    currentText3 = languageOptions[49];
                    setSoftKeys(3, 2);
                } else if (iSub == 1) {
                    if (pendingAction == 1)
                        runStateAction(26, 0);
                    else if (pendingAction == 2)
                        if (demoTimeUp && firstFrameShown) {
                            inputMaxLength = 25;
                            runStateAction(23, 0);
                        } else {
                            runStateAction(9, 0);
                        }
                    appendDigit();
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, currentText3, true, false);
                }
                break;

            case 26: // '\032'
                if (iSub == 0) {
                    // The result of code verification is kept in the public dialogShown flag as
                    // well as choosing the success (27) or failure (28) state.
                    dialogShown = verifyCode();
                    if (dialogShown)
                        runStateAction(27, 0);
                    else
                        runStateAction(28, 0);
                }
                break;

            case 27: // '\033'
                if (iSub == 0) {
                    debugMode2 = true;
                    currentText3 = languageOptions[52];
                    currentItems = codeNineteen;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        if (!GameSettings.keepDrawingAfterUnlock)
                            canDraw = false;
                    } else if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    canSendSms = true;
                } else if (iSub == 2 && !GloftFARM.started) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 28: // '\034'
                if (iSub == 0) {
                    currentText3 = languageOptions[53];
                    currentItems = codeTwentyOne;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 30: // '\036'
                if (iSub == 0) {
                    currentItems = null;
                    currentText3 = languageOptions[54];
                    if (GameSettings.redrawOnStart) {
                        needsDemoRedraw = true;
                        repaint();
                    }
                    // The game starts immediately unless a stored unlock is required and absent.
                    if (!GameSettings.requireStoredUnlock || isUnlockedStored())
                        startGame();
                    setSoftKeys(-1, -1);
                } else if (iSub == 1) {
                    // The game is started again each update until it reports started, unless the
                    // demo has expired.
                    if (!GloftFARM.started && !demoTimeUp)
                        startGame();
                } else if (iSub == 2 && !GloftFARM.started) {
                    drawMenuPage(null, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 32: // ' '
                if (iSub == 0) {
                    log((new StringBuffer()).append("STATE_PLATFORM_REQUEST: midletFullVersion: ").append(clubUrl).toString());
                    if (null != clubUrl) {
                        // Mode 0 and mode 2 open the URL now. Mode 1 only sets failed.
                        switch (GameSettings.platformRequestMode) {
                            case 0: // '\0'
                                log("platformRequest() on paint()");
                                openPlatformUrl(clubUrl);
                                break;

                            case 1: // '\001'
                                failed = true;
                                break;

                            case 2: // '\002'
                                openPlatformUrl(clubUrl);
                                break;

                            default:
                                break;
                        }
                    } else {
                        // Without a URL, 34 is recorded in inputMaxLength before returning.
                        inputMaxLength = 34;
                    }
                    returnFromWap();
                }
                break;

            case 33: // '!'
                if (iSub == 0) {
                    // SMS profiles go to the Turkish-only prompt (19) or straight to sending. WAP
                    // profiles go to the platform request.
                    if (profileTable[columnCount][6].equals("SMS")) {
                        if (turkeyOnlyProfiles)
                            runStateAction(19, 0);
                        else {
                            returnToMenu = false;
                            runStateAction(20, 0);
                        }
                        break;
                    }
                    if (profileTable[columnCount][6].equals("WAP"))
                        runStateAction(32, 0);
                }
                break;

            case 34: // '"'
                if (iSub == 0) {
                    isGlclubBuild = true;
                    languageIndex = currentPage;
                    if (demoTimeUp) {
                        currentText3 = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@PUBLISHER.EXAMPLE. TO PLAY THE DEMO AGAIN, RESTART THE APPLICATION";
                        currentItems = closeCommand;
                    } else {
                        currentText3 = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@PUBLISHER.EXAMPLE. YOU CAN STILL ENJOY THE DEMO";
                        currentItems = demoCommands;
                    }
                    loadSmsText(languageIndex);
                    // The demo is limited to five seconds on this path.
                    demoTimeLimit = 5000L;
                    updateTimestampText();
                    initCommands();
                    setSoftKeys(-1, 0);
                } else if (iSub == 1) {
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, currentText3, false, false);
                }
                break;

            case 35: // '#'
                if (iSub == 0)
                    quit();
                break;

            case 36: // '$'
                if (iSub == 0) {
                    currentText3 = getProfileText(0, columnCount, languageNames[languageIndex]);
                    if (currentText3.length() == 0) {
                        updateTemplateText();
                        currentText3 = languageOptions[41];
                    }
                    if (GameSettings.upperCaseText) {
                        currentText3 = currentText3.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            currentText3 = stripAccents(currentText3);
                    }
                    currentItems = null;
                    lineHeightMode = 1;
                    currentText3 = replaceFirst(currentText3, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    nameC = wrapToWidth(currentText3, areaSize, 1000);
                    digitValues = new int[countPages(nameC, itemHeight)];
                    digitValues[0] = 0;
                    lastMinute = 0;
                    itemIndex = 1;
                    if (digitValues.length > 1) {
                        for (int i1 = 2; i1 <= digitValues.length; i1++)
                            digitValues[i1 - 1] = findLineEnd(nameC, digitValues[i1 - 2], itemHeight);

                        lastHour = digitValues[1];
                        setSoftKeys(3, 1);
                    } else {
                        int k1 = buttonImages[0].getHeight();
                        int l1 = (screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) + 2) - (bottomMargin + glclubLogo.getHeight() + k1))
                                / (bannerHeight + 2) - 1;
                        int i3 = countPages(nameC, l1);
                        if (i3 == 1) {
                            digitValues = new int[i3];
                            digitValues[0] = 0;
                            lastMinute = 0;
                            itemIndex = 1;
                            lastHour = nameC.length();
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            digitValues = new int[i3];
                            digitValues[0] = 0;
                            lastMinute = 0;
                            itemIndex = 1;
                            for (int i2 = 2; i2 <= digitValues.length; i2++)
                                digitValues[i2 - 1] = findLineEnd(nameC, digitValues[i2 - 2], l1);

                            lastHour = digitValues[1];
                            setSoftKeys(3, 1);
                        }
                    }
                } else if (iSub == 1) {
                    // Commands only become active once the final page is reached; see the matching
                    // guard in the legal-text state.
                    if (currentItems == null || itemIndex != digitValues.length && digitValues.length != 1)
                        ;
                    else
                        processKeyAction();
                    if (pendingAction == 1) {
                        currentItems = null;
                        if (itemIndex != digitValues.length)
                            itemIndex++;
                        if (itemIndex == digitValues.length || digitValues.length == 1) {
                            // The last page of this text uses guardValues, whose only command is
                            // okKeyIndex.
                            currentItems = guardValues;
                            setSoftKeys(3, 0);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (pendingAction == 2) {
                        currentItems = null;
                        if (itemIndex > 1 && digitValues.length > 1)
                            setSoftKeys(3, 1);
                        else
                            runStateAction(13, 0);
                        itemIndex--;
                    }
                    lastMinute = 0;
                    lastHour = nameC.length();
                    if (digitValues.length > 1) {
                        if (itemIndex > 1)
                            lastMinute = digitValues[itemIndex - 1];
                        if (itemIndex < digitValues.length)
                            lastHour = digitValues[itemIndex];
                    }
                } else if (iSub == 2 && canDraw) {
                    if (itemIndex != digitValues.length && digitValues.length != 1) {
                        drawMenuPageEx(null, null, 0, currentText3.substring(lastMinute, lastHour).trim(), false, false, true, false, lineHeightMode);
                    } else {
                        String s53 = currentText3.substring(lastMinute, lastHour).trim();
                        drawMenuPageEx(currentItems, languageOptions, 5, s53, false, false, true, false, lineHeightMode);
                    }
                }
                break;

            case 37: // '%'
                if (iSub == 0) {
                    currentItems = null;
                    currentText3 = getClubTextPath(columnCount);
                    currentText3 = extractTagContent(currentText3, "<glclub_more_legal>", "</glclub_more_legal>");
                    if (isEmpty(currentText3)) {
                        currentText3 = getProfileText(5, columnCount, languageNames[languageIndex]);
                        if (isEmpty(currentText3))
                            currentText3 = "USE GLCLUB MORE LEGAL TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                    }
                    currentText3 = replaceAll(currentText3, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    currentText3 = replaceAll(currentText3, "(FONT_RED_END)", fontRedEndMarker);
                    currentText3 = replaceFirst(currentText3, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    lineHeightMode = 1;
                    if (currentText3.indexOf("(BULLET)") != -1) {
                        currentText3 = replaceAll(currentText3, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    if (GameSettings.upperCaseText) {
                        currentText3 = currentText3.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            currentText3 = stripAccents(currentText3);
                    }
                    nameC = wrapToWidth(currentText3, areaSize, 1000);
                    int i5 = itemHeight - 1;
                    digitValues = new int[countPages(nameC, i5)];
                    digitValues[0] = 0;
                    lastMinute = 0;
                    itemIndex = 1;
                    if (digitValues.length > 1) {
                        for (int k1 = 2; k1 <= digitValues.length; k1++)
                            digitValues[k1 - 1] = findLineEnd(nameC, digitValues[k1 - 2], i5);

                        lastHour = digitValues[1];
                        setSoftKeys(3, 1);
                    } else {
                        int l4 = buttonImages[0].getHeight();
                        int l1 = (screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) + 2) - (bottomMargin + glclubLogo.getHeight() + l4))
                                / (bannerHeight + 2) - 1;
                        int j3 = countPages(nameC, l1);
                        if (j3 == 1) {
                            digitValues = new int[j3];
                            digitValues[0] = 0;
                            lastMinute = 0;
                            itemIndex = 1;
                            lastHour = nameC.length();
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            digitValues = new int[j3];
                            digitValues[0] = 0;
                            lastMinute = 0;
                            itemIndex = 1;
                            for (int j2 = 2; j2 <= digitValues.length; j2++)
                                digitValues[j2 - 1] = findLineEnd(nameC, digitValues[j2 - 2], l1);

                            lastHour = digitValues[1];
                            setSoftKeys(3, 1);
                        }
                    }
                } else if (iSub == 1) {
                    // Same last-page gate as the other paged legal states; earlier pages only
                    // accept page navigation.
                    if (currentItems == null || itemIndex != digitValues.length && digitValues.length != 1)
                        ;
                    else
                        processKeyAction();
                    if (pendingAction == 1) {
                        currentItems = null;
                        if (itemIndex != digitValues.length)
                            itemIndex++;
                        if (itemIndex == digitValues.length || digitValues.length == 1) {
                            currentItems = okCommandOnly;
                            setSoftKeys(3, 0);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (pendingAction == 2) {
                        currentItems = null;
                        if (itemIndex > 1 && digitValues.length > 1)
                            setSoftKeys(3, 1);
                        else
                            runStateAction(14, 0);
                        itemIndex--;
                    }
                    lastMinute = 0;
                    lastHour = nameC.length();
                    if (digitValues.length > 1) {
                        if (itemIndex > 1)
                            lastMinute = digitValues[itemIndex - 1];
                        if (itemIndex < digitValues.length)
                            lastHour = digitValues[itemIndex];
                    }
                } else if (iSub == 2 && canDraw) {
                    if (itemIndex != digitValues.length && digitValues.length != 1) {
                        drawMenuPageEx(null, null, 0, currentText3.substring(lastMinute, lastHour).trim(), false, false, true, false, lineHeightMode);
                    } else {
                        String s5 = currentText3.substring(lastMinute, lastHour).trim();
                        drawMenuPageEx(currentItems, languageOptions, 5, s5, false, false, true, false, lineHeightMode);
                    }
                }
                break;

            default:
                break;
        }
        // Cleared once per call, so a key action is consumed by exactly one state update. Nested
        // transitions also clear it, so the caller sees 0 after it has transitioned.
        pendingAction = 0;
    }
}
