/*
 * Drives the game's main menu and its sub-screens from one four-phase handler, runPhase, which
 * keeps all of its state in static fields. Phase 0 loads the menu images and game tables and
 * builds the entry list as two parallel arrays. Phase 1 reads held input and moves between screens
 * through setScreen, or hands off through scheduleAction. Phase 2 paints whichever screen
 * currentScreen names, and phase 3 drops the menu's buffers. Phase 0 must run before phases 1 and
 * 2, because they index menuItemTypes and leftBuffer, which only phase 0 creates. findLocaleIndex
 * separately matches the device locale against a list of two-letter codes, treating some pairs of
 * codes as equivalent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also implements Runnable; the menu code shown uses static fields only, so menu state
 * is shared across every instance.
 */
public final class GameCanvas
    extends Canvas
    implements Runnable {

    static final int screenWidth;
    static final int screenHeight;
    private static boolean menuOpen;
    private static boolean stateFlag;
    public static int gameState;
    private static int cameraX2;
    private static int lastGameState;
    private static boolean loaded;
    private static Sprite activeLayer;
    private static Sprite currentLayer;
    private static Sprite faceSprite;
    private static Sprite textRenderer;
    private static StringBuffer textBuffer;
    private static boolean audioOn;
    /**
     * Sound setting cycled 0, 1, 2 on the options screen; 2 means audio off, and 0 and 1 pick
     * which variant of cue 1 plays.
     */
    private static int langIndex;
    private static boolean busy2;
    private static int stepCount;
    private static int stepLimit;
    private static boolean holdFlag;
    static Sprite[] sprites;
    private static long lastTickTime;
    private static byte[] dataBlock;
    private static byte[] extraBlock;
    private static Sprite backgroundSprite;
    private static Unit selectedUnit;
    public static short[][] unitStats;
    public static short[][] unitCosts;
    public static short[][] buildingTemplates;
    public static short[][] tileMap;
    private static short[][] statTable;
    private static short[][] armorTable;
    private static short[][] counterLimits;
    private static short[][] levelTable;
    private static short[][] costTable;
    private static boolean gameOverFlag;
    private static int timerValue;
    private static int delayValue;
    public static int selectionValue;
    private static int messageTimer;
    private static byte direction;
    private static int animFrame2;
    private static short[][] currentTable;
    private static int resetCounter;
    private static int streamOffset;
    public static boolean demoMode;
    private static String[] stringTable;
    private static boolean isPainting;
    private static boolean isInitialized;
    private static byte[] decodeLength;
    public static byte[] sharedBuffer;
    /**
     * 1 when a saved game can be continued, else 0; it decides whether the main menu offers entry
     * type 1 or 2 and how many rows the options screen has.
     */
    private static int hasContinue;
    private static boolean isMenuInit;
    private static boolean isContinueAvailable;
    /**
     * Index of the sub-screen that phases 1 and 2 switch on, such as 0 for the main list, 3 for
     * options and 8 for the about screen.
     */
    private static int currentScreen;
    /**
     * Screen shown before the last setScreen call; setScreen reads it to choose the cursor row
     * when entering a new screen.
     */
    private static int pendingState;
    /**
     * Cursor. On the main list it is an entry index; on the confirm screens, 10 selects the first
     * option and 11 the second.
     */
    private static int cursorIndex2;
    private static boolean exitLevelPending;
    /**
     * Text id of each main menu entry, kept in step with menuItemTypes by index.
     */
    private static int[] leftBuffer;
    /**
     * Action code of each entry: 0 start, 1 continue, 2 new game, 3 extra page, 4 and 5 options
     * dialogs, 6 options screen, 7 level info, 9 exit.
     */
    private static int[] menuItemTypes;
    private static int menuItemCount;
    /**
     * Index of the first of the four visible main menu rows.
     */
    private static int scrollOffset2;
    private static String label;
    /**
     * Page shown on screen 5, kept within 1 to 5 by the input handler.
     */
    private static int levelNumber;
    private static boolean isConfirmingNew;
    private static boolean isConfirmingContinue;
    private static Image cacheImage;
    /**
     * Flags for the extra entry: [0] is set when that entry is chosen, which hides its marker, and
     * [1] is set on leaving its page.
     */
    private static byte[] unitFlags;
    private static String menuLabel;
    /**
     * Action code of the entry that was selected when the main list was left, used to put the
     * cursor back on it.
     */
    private static int savedIndex;
    private static int languageId;
    private static boolean isReturningFromGame;
    /**
     * Row cursor on the options screen, 0 to 3 when a continue exists and 0 to 2 otherwise.
     */
    private static byte cameraMode;
    private static short[][][] animationFrames;
    private static int scrollOffset;
    private static int lastAction;
    public static Graphics screenGraphics = null;

    /* Main menu handler: phase 0 sets up, 1 handles input, 2 paints, 3 releases. */
    private void runPhase(int phase) {
        // Both flags are raised on every call, whatever the phase.
        isPainting = true;
        isInitialized = true;
        if (phase == 0) {
            lastTickTime = 0L;
            // Images are only loaded if missing, so re-entering the menu reuses what is still
            // cached.
            if (backgroundSprite == null || cacheImage == null) {
                try {
                    loadResource("/19");
                    if (cacheImage == null) {
                        byte[] imageData = decodeLzmaBlock(1);
                        cacheImage = Image.createImage(imageData, 0, imageData.length);
                    }

                    if (backgroundSprite == null) {
                        backgroundSprite = loadLayer(0);
                    }

                    // Closes the stream opened by loadResource before the next resource is loaded.
                    resetStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Eight slots fit the largest list: entries 0, 1 or 2, 3, 4, 5, 6, 7 and 9 make eight.
            menuItemTypes = new int[8];
            leftBuffer = new int[8];
            menuItemCount = 0;
            if (isMenuInit == false) {
                initMenuState();
            }

            // The continue flag is copied so that later screens can clear it without touching
            // isContinueAvailable.
            hasContinue = isContinueAvailable ? 1 : 0;
            // The first row is always start; the second is continue if a save exists, else new
            // game.
            leftBuffer[menuItemCount] = 7;
            menuItemTypes[menuItemCount++] = 0;
            if (hasContinue > 0) {
                leftBuffer[menuItemCount] = 9;
                menuItemTypes[menuItemCount++] = 1;
            } else {
                leftBuffer[menuItemCount] = 8;
                menuItemTypes[menuItemCount++] = 2;
            }

            if (hasExtraOption()) {
                leftBuffer[menuItemCount] = 97;
                menuItemTypes[menuItemCount++] = 3;
            }

            if (Dialog2.isSupported() && menuOpen) {
                leftBuffer[menuItemCount] = 33;
                menuItemTypes[menuItemCount++] = 4;
            }

            if (Dialog2.isEnabled()) {
                leftBuffer[menuItemCount] = 92;
                menuItemTypes[menuItemCount++] = 5;
            }

            leftBuffer[menuItemCount] = 10;
            menuItemTypes[menuItemCount++] = 6;
            /* With only four entries, the item with label 33 is moved below the label 10 item */
            if (4 == menuItemCount && leftBuffer[menuItemCount - 2] == 33) {
                leftBuffer[menuItemCount - 2] = 10;
                menuItemTypes[menuItemCount - 2] = 6;
                leftBuffer[menuItemCount - 1] = 33;
                menuItemTypes[menuItemCount - 1] = 4;
            }

            leftBuffer[menuItemCount] = 13;
            menuItemTypes[menuItemCount++] = 7;
            leftBuffer[menuItemCount] = 32;
            menuItemTypes[menuItemCount++] = 9;
            scrollOffset2 = 0;
            currentScreen = 0;
            pendingState = 0;
            gameOverFlag = false;
            // When cameraX2 is 9, the cursor opens on the type 4 entry; if there is none, the loop
            // leaves cursorIndex2 unchanged.
            if (cameraX2 == 9) {
                for (int index = 0; index < menuItemTypes.length; index++) {
                    if (menuItemTypes[index] == 4) {
                        cursorIndex2 = index;
                        break;
                    }
                }
            } else {
                cursorIndex2 = 0;
            }

            resetInput(3);
            currentScreen = 0;
            // Coming back from a game opens the options screen directly, and the opening cue is
            // skipped.
            if (isReturningFromGame) {
                setScreen(3);
            }

            // pendingState is overwritten so that the first setScreen from here treats the current
            // screen as the previous one.
            pendingState = currentScreen;
            if (isReturningFromGame) {
                isReturningFromGame = false;
            } else if (langIndex == 1) {
                playCue(1, 1);
            } else {
                playCue(1, 0);
            }

            // Game data tables are read from a second resource each time the menu opens; table 5
            // is not read.
            loadResource("/18");
            unitCosts = (short[][]) loadTable(0);
            buildingTemplates = (short[][]) loadTable(1);
            unitStats = (short[][]) loadTable(2);
            tileMap = (short[][]) loadTable(3);
            statTable = (short[][]) loadTable(4);
            armorTable = (short[][]) loadTable(6);
            counterLimits = (short[][]) loadTable(7);
            levelTable = (short[][]) loadTable(8);
            costTable = (short[][]) loadTable(9);
            resetStream();
        } else if (phase == 1) {
            // While loaded is set, the menu cue is restarted on every input pass, choosing the
            // variant by the sound setting.
            if (loaded) {
                if (langIndex == 1) {
                    playCue(1, 1);
                } else {
                    playCue(1, 0);
                }
            }

            switch (currentScreen) {
                case 0:
                    updateMessages();
                    if (isHeld(49184)) {
                        playCue(8, 1);
                        // Start goes to confirm screen 2 if a save exists, because starting would
                        // overwrite it; otherwise it resets and goes to screen 1.
                        if (menuItemTypes[cursorIndex2] == 0) {
                            gameOverFlag = true;
                            if (hasContinue > 0) {
                                setScreen(2);
                            } else {
                                resetAll();
                                setScreen(1);
                            }
                        } else if (menuItemTypes[cursorIndex2] == 2) {
                            resetAll();
                            demoMode = true;
                            setScreen(1);
                        } else if (menuItemTypes[cursorIndex2] == 1) {
                            // The slot buffer holds direction at [0], a name length at [1], then
                            // that many bytes that are appended as characters.
                            loadSlot(1);
                            direction = decodeLength[0];
                            byte nameLength = decodeLength[1];
                            textBuffer.delete(0, textBuffer.length());

                            for (int index = 0; index < nameLength; ++index) {
                                textBuffer.append((char) decodeLength[index + 2]);
                            }

                            exitLevelPending = true;
                            scheduleAction(8, true, true);
                        } else if (menuItemTypes[cursorIndex2] == 6) {
                            setScreen(3);
                        } else if (menuItemTypes[cursorIndex2] == 3) {
                            setScreen(4);
                            unitFlags[0] = 1;
                        } else if (menuItemTypes[cursorIndex2] == 4) {
                            // The choice is stored through storeFlag before the dialog opens or
                            // the action is scheduled.
                            isConfirmingNew = true;
                            storeFlag(1,
                                      isConfirmingNew ? (byte) 1 : (byte) 0);
                            isConfirmingContinue = false;
                            if (menuOpen) {
                                stopAllChannels();
                                String title;
                                // The dialog title is text 90 with its last character dropped; a
                                // negative languageId is passed as 0.
                                Dialog2.showOptions((title = getText(90, 0)).substring(0,
                                        title.length() - 1),
                                                    languageId < 0 ? 0 :
                                                    languageId);
                            } else {
                                scheduleAction(9, false, false);
                            }
                        } else if (menuItemTypes[cursorIndex2] == 5) {
                            isConfirmingContinue = true;
                            scheduleAction(9, false, false);
                        } else if (menuItemTypes[cursorIndex2] == 7) {
                            setScreen(5);
                        } else if (menuItemTypes[cursorIndex2] == 9) {
                            setScreen(7);
                        }
                    } else if (isHeld(1028)) {
                        playCue(8, 1);
                        /* Scroll up */
                        cursorIndex2 = (byte) (cursorIndex2 > 0 ?
                                               cursorIndex2 - 1 : 0);

                        // Scrolls so that the cursor stays inside the four-row window.
                        if (cursorIndex2 < scrollOffset2) {
                            scrollOffset2--;
                        }
                    } else if (isHeld(2304)) {
                        playCue(8, 1);
                        /* Scroll down */
                        cursorIndex2 = (byte) (cursorIndex2 < menuItemCount - 1 ?
                                               cursorIndex2 + 1 : menuItemCount - 1);

                        // Example: offset 0 and cursor moving to 4 gives 4 > 0 + 3, so the offset
                        // becomes 1 and rows 1 to 4 are shown.
                        if (cursorIndex2 > scrollOffset2 + 4 - 1) {
                            scrollOffset2++;
                        }
                    }
                    break;
                case 1:
                    if (isHeld(49184)) {
                        playCue(8, 1);
                        demoMode = true;
                        // The chosen option sets direction: the first option gives 1, the second
                        // 0.
                        direction = cursorIndex2 == 10 ? (byte) 1 : (byte) 0;
                        scheduleAction(8, true, true);
                    } else if (isHeld(3332)) {
                        playCue(8, 1);
                        cursorIndex2 = cursorIndex2 == 10 ? 11 : 10;
                    } else if (isHeld(65536)) {
                        setScreen(0);
                        gameOverFlag = false;
                        playCue(8, 1);
                    }
                    break;
                case 2:
                case 7:
                case 9:
                    // A pending loaded flag moves the cursor to the second option and is then
                    // cleared.
                    if (loaded) {
                        cursorIndex2 = 11;
                        loaded = false;
                    }

                    if (isHeld(49184)) {
                        playCue(8, 1);

                        if (cursorIndex2 == 10) {
                            lastAction = -1;
                            // Confirming on screen 2 drops the save, turns the continue entry into
                            // a new game entry, and goes on to screen 1.
                            if (currentScreen == 2) {
                                resetHoldState();
                                resetAll();
                                hasContinue = 0;

                                /* The continue entry becomes a new game entry */
                                for (int index = 0; index < menuItemCount; ++index) {
                                    if (menuItemTypes[index] == 1) {
                                        leftBuffer[index] = 8;
                                        menuItemTypes[index] = 2;
                                        break;
                                    }
                                }

                                setScreen(1);
                            } else if (currentScreen == 9) {
                                resetHoldState();
                                hasContinue = 0;

                                for (int index = 0; index < menuItemCount; ++index) {
                                    if (menuItemTypes[index] == 1) {
                                        leftBuffer[index] = 8;
                                        menuItemTypes[index] = 2;
                                        break;
                                    }
                                }

                                setScreen(3);
                            } else if (menuOpen) {
                                stopAllChannels();
                                String title;
                                Dialog2.showOptions((title = getText(90, 0)).substring(0,
                                        title.length() - 1),
                                                    languageId < 0 ? 0 :
                                                    languageId);
                            }
                        } else if (cursorIndex2 == 11) {
                            if (currentScreen == 9) {
                                setScreen(3);
                            } else if (currentScreen == 7 && menuOpen) {
                                // On screen 7 with menuOpen, the second option ends the
                                // application through the MIDlet.
                                MainMidlet.midlet.destroyApp(true);
                            } else {
                                setScreen(0);
                                gameOverFlag = false;
                            }
                        }
                    } else if (isHeld(3332)) {
                        playCue(8, 1);
                        cursorIndex2 = cursorIndex2 == 10 ? 11 : 10;
                    } else if (isHeld(65536)) {
                        // The back mask leaves each confirm screen for its parent: screen 9 goes
                        // to options, the others go to the main list.
                        if (currentScreen == 9) {
                            setScreen(3);
                        } else if (currentScreen == 2) {
                            setScreen(0);
                            gameOverFlag = false;
                        } else {
                            System.out.println("...BACK KEY PRESSED IN EXIT SUB MENU...");
                            setScreen(0);
                        }

                        playCue(8, 1);
                    }
                    break;
                case 3:
                    if (isHeld(49184)) {
                        // Row 0 is the sound row and is handled before the other rows; busy2 is
                        // raised while channels change.
                        if (cameraMode == 0) {
                            busy2 = true;
                            /* Cycle the sound setting through its three values */
                            if ((langIndex = (langIndex + 1) % 3) == 2) {
                                stopAllChannels();
                                audioOn = false;
                            } else if (langIndex == 1) {
                                audioOn = true;
                                stopAllChannels();
                                playCue(1, 1);
                            } else if (langIndex == 0) {
                                audioOn = true;
                                stopAllChannels();
                                playCue(1, 0);
                            }
                            busy2 = false;
                        }

                        // Row meaning depends on the row count: with a save, rows 1 to 3 open
                        // screen 9, run action 14, or open about; without one, rows 1 and 2 run
                        // action 14 or open about.
                        if (hasContinue > 0) {
                            if (cameraMode == 1) {
                                cursorIndex2 = 11;
                                setScreen(9);
                            } else if (cameraMode == 2) {
                                scheduleAction(14, false, false);
                            } else if (cameraMode == 3) {
                                setScreen(8);
                            }
                        } else {
                            if (cameraMode == 1) {
                                scheduleAction(14, false, false);
                            }
                            if (cameraMode == 2) {
                                setScreen(8);
                            }
                        }
                        playCue(8, 1);

                    } else if (isHeld(2304)) {
                        // Moves down with wraparound at the last row, 3 or 2 depending on the
                        // continue flag.
                        if (hasContinue > 0) {
                            if (cameraMode < 3) {
                                cameraMode++;
                            } else {
                                cameraMode = 0;
                            }
                        } else {
                            if (cameraMode < 2) {
                                cameraMode++;
                            } else {
                                cameraMode = 0;
                            }
                        }
                        playCue(8, 1);

                    } else if (isHeld(1028)) {
                        // Moves up with wraparound to the last row.
                        if (hasContinue > 0) {
                            if (cameraMode > 0) {
                                cameraMode--;
                            } else {
                                cameraMode = 3;
                            }
                        } else {
                            if (cameraMode > 0) {
                                cameraMode--;
                            } else {
                                cameraMode = 2;
                            }
                        }
                        playCue(8, 1);

                    } else if (isHeld(65536)) {
                        setScreen(0);
                        playCue(8, 1);
                    }
                    break;
                case 4:
                    if (isHeld(65536)) {
                        setScreen(0);
                        playCue(8, 1);
                        // Leaving the extra page marks it as seen, which hides its notice on the
                        // next paint.
                        unitFlags[1] = 1;
                    }
                    break;
                case 5:
                    if (isHeld(65536)) {
                        setScreen(0);
                        playCue(8, 1);
                    }

                    // Paging is clamped so that levelNumber stays between 1 and 5.
                    if (isHeld(4112) && levelNumber > 1) {
                        --levelNumber;
                        playCue(8, 1);
                    }

                    if (isHeld(8256) && levelNumber < 5) {
                        ++levelNumber;
                        playCue(8, 1);
                    }
                    break;
                case 8:
                    if (isHeld(65536)) {
                        setScreen(3);
                        playCue(8, 1);
                    }
                    break;
                default:
                    break;
            }
        } else if (phase == 2) {
            // The background is only drawn under the main list.
            if (backgroundSprite != null && currentScreen == 0) {
                backgroundSprite.render(screenGraphics, 0, 100, 100, 0);
            }

            switch (currentScreen) {
                case 0:
                    // Draws the four visible rows; a row is highlighted when its absolute index
                    // equals the cursor, by adding 9 instead of 2 to the row.
                    for (int row = 0; row < 4; ++row) {
                        if (leftBuffer[row + scrollOffset2] == 33) {
                            drawTextAligned(getText(leftBuffer[row + scrollOffset2], 0),
                                            0,
                                            (cursorIndex2 == scrollOffset2 + row ? 9 : 2) + row,
                                            false,
                                            2);

                            // The image can be released elsewhere, so painting reloads it from
                            // resource /19 if needed.
                            if (cacheImage == null) {
                                loadResource("/19");
                                byte[] imageData = decodeLzmaBlock(1);
                                cacheImage = Image.createImage(imageData, 0, imageData.length);
                                resetStream();
                            }

                            Dialog2.drawImageAt(screenGraphics,
                                                cacheImage,
                                                animationFrames[0][row + 2][2] + sprites[73].getOffset(0),
                                                animationFrames[0][row + 2][3],
                                                20);
                        } else if (leftBuffer[row + scrollOffset2] == 92) {
                            drawTextAligned(getText(leftBuffer[row + scrollOffset2], 0),
                                            0,
                                            (cursorIndex2 == scrollOffset2 + row ? 9 : 2) + row,
                                            false,
                                            2);
                        } else if (leftBuffer[row + scrollOffset2] == 97) {
                            drawText(getText(leftBuffer[row + scrollOffset2], 0),
                                     0,
                                     (cursorIndex2 == scrollOffset2 + row ? 9 : 2) + row,
                                     false);
                            // Until the extra entry has been chosen, a notice is drawn beside it,
                            // moved down by this row's distance from row 4 in the table.
                            if (unitFlags[0] == 0) {
                                int offsetY = animationFrames[0][row + 2][3] -
                                              animationFrames[0][4][3];
                                drawSprite(screenGraphics,
                                           getText(99, 0), 0, 13,
                                           false, 0, offsetY, 0);
                                drawSprite(screenGraphics,
                                           null, 0, 14,
                                           false, 0, offsetY, 0);
                            }
                        } else {
                            drawText(getText(leftBuffer[row + scrollOffset2], 0),
                                     0,
                                     (cursorIndex2 == scrollOffset2 + row ? 9 : 2) + row,
                                     false);
                        }
                    }

                    // Scroll markers appear only when rows exist below or above the visible
                    // window.
                    if (scrollOffset2 < menuItemCount - 4) {
                        drawLabelCode(0, 6);
                    }

                    if (scrollOffset2 > 0) {
                        drawLabelCode(0, 7);
                    }

                    drawLabelCode(0, 0);
                    break;
                case 1:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    // Screen 1 draws two choices with the cursor value deciding which one is
                    // highlighted, 10 for the first and 11 for the second.
                    drawText(getText(94, 0), 5, 0, cursorIndex2 == 10);
                    drawText(getText(95, 0), 5, 1, cursorIndex2 == 11);
                    drawLabelCode(5, 3);
                    drawLabelCode(5, 4);
                    drawLabelAt(getText(96, 0), 5, 2);
                    break;
                case 2:
                case 7:
                case 9:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    textRenderer.setStyle(0);
                    // Screen 7 swaps its texts when menuOpen is set; screens 2 and 9 share texts 1
                    // and 2 and differ only in the prompt below.
                    if (currentScreen == 7) {
                        drawTextAligned(menuOpen ? getText(33, 0) : getText(1, 0),
                                        5,
                                        0,
                                        cursorIndex2 == 10,
                                        menuOpen ? 2 : 0);
                        drawText(menuOpen ? getText(32, 0) : getText(2, 0),
                                 5,
                                 1,
                                 cursorIndex2 == 11);
                        drawLabelCode(5, 3);
                        drawLabelCode(5, 4);
                    } else {
                        drawText(getText(1, 0), 5, 0, cursorIndex2 == 10);
                        drawText(getText(2, 0), 5, 1, cursorIndex2 == 11);
                        drawLabelCode(5, 3);
                        drawLabelCode(5, 4);
                    }

                    if (currentScreen == 7) {
                        drawLabelAt(menuOpen ? getText(32, 0) : getText(37, 0), 5, 2);
                    } else if (currentScreen == 2) {
                        drawLabelAt(getText(36, 0), 5, 2);
                    } else if (currentScreen == 9) {
                        drawLabelAt(getText(48, 0), 5, 2);
                    }
                    break;
                case 3:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    textRenderer.setStyle(0);
                    textRenderer.drawCentered(screenGraphics,
                                              getText(10, 0),
                                              screenWidth >> 1,
                                              10,
                                              1,
                                              true);
                    // The sound row shows text 12 followed by the label for the current setting.
                    if (langIndex == 1) {
                        drawText(new StringBuffer().append(getText(12, 0)).append(getText(45, 0))
                                .toString(), 15, 0, cameraMode == 0);
                    } else if (langIndex == 0) {
                        drawText(new StringBuffer().append(getText(12, 0)).append(getText(44, 0))
                                .toString(), 15, 0, cameraMode == 0);
                    } else if (langIndex == 2) {
                        drawText(new StringBuffer().append(getText(12, 0)).append(getText(41, 0))
                                .toString(), 15, 0, cameraMode == 0);
                    }

                    // The row list matches the cameraMode ranges used by the input handler, so
                    // that the highlight follows the cursor.
                    if (hasContinue > 0) {
                        drawText(getText(47, 0), 15, 1, cameraMode == 1);
                        drawText(getText(14, 0), 15, 2, cameraMode == 2);
                        drawText(getText(31, 0), 15, 3, cameraMode == 3);
                    } else {
                        drawText(getText(14, 0), 15, 1, cameraMode == 1);
                        drawText(getText(31, 0), 15, 2, cameraMode == 2);
                    }

                    drawLabelCode(15, 4);
                    drawLabelCode(15, 5);
                    break;
                case 4:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    drawLabelCode(21, 0);
                    // The extra page shows texts 97 and 98 and menuLabel, and text 100 only while
                    // unitFlags[1] is still 0.
                    drawLabelAt(getText(97, 0), 21, 21);
                    drawLabelAt(getText(98, 0), 21, 18);
                    drawLabelAt(menuLabel, 21, 19);
                    if (unitFlags[1] == 0) {
                        drawLabelCode(21, 1);
                        drawLabelAt(getText(100, 0), 21, 2);
                    }

                    drawLabelCode(21, 16);
                    break;
                case 5:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    drawLabelCode(21, 0);

                    // Fills rows 3 to 15 of layout 21 before the page text is drawn.
                    for (int row = 0; row <= 12; ++row) {
                        drawTileRectDefault(21, row + 3, 0, 0);
                    }

                    drawLabelAt(getText(13, 0), 21, 21);
                    // Each page uses two consecutive text ids: page 1 uses 2265 and 2266, and page
                    // 3 uses 2269 and 2270.
                    drawLabelAt(getText(2265 + (levelNumber - 1 << 1), 2), 21, 22);
                    drawLabelAt(getText(2266 + (levelNumber - 1 << 1), 2), 21, 20);
                    // Page counter such as "2/5".
                    drawLabelAt(new StringBuffer().append(levelNumber).append("/")
                            .append(5)
                            .toString(), 21, 17);
                    if (levelNumber > 1) {
                        drawLabelCode(21, 24);
                    }

                    if (levelNumber < 5) {
                        drawLabelCode(21, 23);
                    }

                    drawLabelCode(21, 16);
                    // animFrame2 is advanced once per paint of this screen; setScreen sets it to 8
                    // on entry.
                    ++animFrame2;
                    break;
                case 8:
                    screenGraphics.setColor(34816);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    textRenderer.setStyle(0);
                    textRenderer.drawCentered(screenGraphics,
                                              getText(31, 0),
                                              screenWidth >> 1,
                                              5,
                                              1,
                                              true);
                    // The width is narrowed only for the version label and reset right after.
                    textRenderer.setWidth(5);
                    drawLabelAt(label, 0, 8);
                    textRenderer.resetLayout();
                    drawLabelFlagged(0, 1, cursorIndex2 == 1);
                    break;
                default:
                    break;
            }

        } else if (phase == 3) {
            // Channels are kept running when the last game state was 14; otherwise both are
            // stopped on leaving.
            if (lastGameState != 14) {
                stopBothChannels();
            }

            pendingState = 0;
            currentScreen = 0;
            // Clearing the background and leftBuffer means phase 0 has to run again before this
            // menu is painted or read.
            backgroundSprite = null;
            leftBuffer = null;
        }
    }

    /**
     * Sets the menu screen and handles initialization logic specific to each screen.
     *
     * @param targetScreen The index of the screen to transition to.
     */
    private static void setScreen(int targetScreen) {
        // The old screen is saved first, so the checks below can tell which screen this one was
        // entered from.
        pendingState = currentScreen;
        currentScreen = targetScreen;

        // Outside game state 6 only the screen number changes, and no cursor setup is done.
        if (gameState != 6) {
            return;
        }

        // Leaving the main list remembers the selected entry's action code rather than its index,
        // since the list can be rebuilt.
        if (pendingState == 0) {
            savedIndex = menuItemTypes[cursorIndex2];
        }

        switch (targetScreen) {
            case 0:
                /* Restore the cursor to the entry selected before leaving the main menu */
                for (int j = 0; j < menuItemTypes.length; j++) {
                    if (menuItemTypes[j] == savedIndex) {
                        cursorIndex2 = j;
                        break;
                    }
                }
                break;

            case 1:
                cursorIndex2 = 10;
                break;

            case 2:
                cursorIndex2 = 11;
                break;

            case 3:
                // The options row lands on the about row when coming back from screen 8, on the
                // row for action 14 when returning from a game, and on the sound row otherwise.
                if (pendingState == 8) {
                    if (hasContinue > 0) {
                        cameraMode = 3;
                    } else {
                        cameraMode = 2;
                    }
                } else if (isReturningFromGame) {
                    if (hasContinue > 0) {
                        cameraMode = 2;
                    } else {
                        cameraMode = 1;
                    }
                } else {
                    cameraMode = 0;
                }
                break;

            case 4:
                animFrame2 = 8;
                break;

            case 5:
                levelNumber = 1;
                animFrame2 = 8;
                break;

            case 7:
                cursorIndex2 = 11;
                break;

            case 8:
                // Text 46 is formatted with the MIDlet-Version property, or a default when it is
                // missing or blank.
                label = getText(46, 0);

                String appVersion = null;
                try {
                    appVersion = ((MIDlet) MainMidlet.midlet).getAppProperty("MIDlet-Version");
                } catch (Exception e) {
                }
                if (appVersion == null || appVersion.length() == 0) {
                    appVersion = new String("0.0.1");
                }
                label = formatString(label, appVersion);

                // The text buffer and scroll position are cleared for the about screen.
                textBuffer.delete(0, textBuffer.length());
                scrollOffset = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Compares the system locale with a provided list of language codes to find a match.
     *
     * @param namesToCheck An array of language codes (e.g., "EN", "PT", "ZH").
     * @return The index of the matched code in the input array, or -1 if no match is found.
     */
    private static int findLocaleIndex(String[] namesToCheck) {
        // Stays -1 when no code matches.
        int matchIndex = -1;

        // The locale property can be absent, in which case no match is possible.
        String localeStr = System.getProperty("microedition.locale");

        if (localeStr == null) {
            return -1;
        }

        /* Current language code (first two characters) */
        String currentLang = localeStr.toUpperCase().substring(0, 2);

        for (int i = 0; i < namesToCheck.length; i++) {
            /* Direct match */
            if (currentLang.indexOf(namesToCheck[i]) != -1) {
                matchIndex = i;
                break;
            }

            /* Codes that are treated as equivalent to each other */
            String name = namesToCheck[i].toUpperCase();
            String mappedName = "";

            // Pairs that count as the same language: BR with PT, VI with VS, and ZH with ZT; names
            // outside these pairs get no alias.
            if (name.equals("BR")) {
                mappedName = "PT";
            } else if (name.equals("PT")) {
                mappedName = "BR";
            } else if (name.equals("VI")) {
                mappedName = "VS";
            } else if (name.equals("VS")) {
                mappedName = "VI";
            } else if (name.equals("ZH")) {
                mappedName = "ZT";
            } else if (name.equals("ZT")) {
                mappedName = "ZH";
            }

            // Example: with locale "PT" and codes {"EN","BR"}, "BR" maps to "PT" and the result is
            // 1.
            if (!mappedName.equals("") && currentLang.indexOf(mappedName) != -1) {
                matchIndex = i;
                break;
            }
        }

        return matchIndex;
    }

}
