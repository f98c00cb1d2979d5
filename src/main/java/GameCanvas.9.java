/*
 * Runs a game screen as a Canvas whose state is held entirely in static fields shared by every
 * method. The input handlers read held keys and write action codes into autoFireTicks and
 * autoFireTarget, and the id of the highlighted button into bufferPos. The panel and menu draw
 * methods read those same fields each frame to decide which labels to highlight. A square tile map
 * stores two byte fields per cell, and a matching flat blocked array is kept in step for the path
 * finder. Text comes from numbered tables through getText, and formatTime turns raw durations into
 * short strings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the draw and input methods exchange data only through these shared
 * fields and never through an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final int screenWidth;
    static final int screenHeight;
    private static boolean menuOpen;
    private static boolean running;
    private static boolean advancePending;
    public static int score;
    private static boolean paused;
    private static boolean loaded;
    private static Sprite activeFont;
    /**
     * Scratch buffer reused by formatTime, which clears it before each use.
     */
    private static StringBuffer textBuffer;
    private static int gameState;
    public static Unit[] units;
    private static int[] unitCounts;
    private static boolean wasPressed;
    static Sprite[] sprites;
    private static Sprite cursorSprite;
    private static long lastTime;
    private static long startTime;
    private static int selectedSlot;
    private static int manualWeight;
    private static int scrollStep;
    private static boolean audioOn;
    private static short[][] unitStatTable;
    private static short[][] damageTable;
    private static int actionX;
    private static int actionY;
    private static int manualMode;
    private static int manualTileX;
    private static int manualTileY;
    private static int scrollWeight;
    private static int currentPhase;
    private static boolean dialogOpen;
    private static boolean ended;
    private static int dragMode;
    private static int bumpCounter;
    private static int closeTicks;
    private static Unit cursor;
    private static int anchorX;
    private static int anchorY;
    private static int mapOffsetX;
    private static byte cursorType;
    private static int cursorX;
    private static int originX;
    private static int originY;
    public static int cameraX4;
    public static int cameraY3;
    private static int actionState;
    private static int scrollX;
    private static int scrollY;
    public static boolean canAct;
    private static byte actionMode;
    private static int frameCounter;
    /**
     * Rows are chosen through rowBuffer; which columns are read depends on the category in
     * frameCounter.
     */
    private static short[][] currentTable;
    /**
     * Highlighted control in drawMainMenu: 0 to 2 are the top labels, 3 to 5 the entries of the
     * current page, 6 previous page, 7 next page; -1 highlights no top label.
     */
    private static int buildTimer;
    /**
     * Number of list entries; drawMainMenu stops at the first overall index that reaches it.
     */
    private static int cursorMode2;
    private static int maxPages;
    /**
     * Current page, counting from 1, shown as "page / maxPages".
     */
    private static int bonusScore;
    private static String menuTitle;
    /**
     * Maps an overall entry index to its row in currentTable and its sprite frame.
     */
    private static int[] rowBuffer;
    /**
     * Entries below this index are open, the entry at it shows a text label and ends drawing, and
     * entries after it are locked.
     */
    private static int selectedIndex;
    private static boolean hasPrevItem;
    private static boolean hasNextItem;
    private static boolean hasExtraItem;
    private static int hoverX;
    private static int hoverY;
    private static int hoverZ;
    private static int bankOffset;
    private static int isoEndY;
    private static int isoEndZ;
    public static int mapSize;
    /**
     * Each row holds two bytes per column, field 0 at col*2 and field 1 at col*2+1, always written
     * through writeCell.
     */
    private static byte[][] mapGrid;
    /**
     * Flat array indexed by mapSize*y+x, -1 where field 1 of the cell is 2 and 0 elsewhere; passed
     * to pathFinder in initMap.
     */
    public static byte[] cellBlocked;
    public static PathFinder pathFinder;
    /**
     * Id of the highlighted panel button; the input handlers cycle it and the panel draw methods
     * compare it with each button's id.
     */
    private static int bufferPos;
    private static boolean animating;
    private static boolean altView;
    private static boolean battleMode;
    private static int closeStream;
    /**
     * Action code from the last handled key, kept across frames; -1 means no action.
     */
    private static int autoFireTicks;
    /**
     * Same codes as autoFireTicks, but reset to -1 at the start of every input call, so it only
     * carries a value for the call that handled a key.
     */
    private static int autoFireTarget;
    /**
     * 4 while the panel is collapsed, 5 while the sub menu is open.
     */
    private static int menuLevel;
    private static int attackRange;
    private static int defaultUnit;
    private static boolean hasTargets;
    public static int[] eventFlags;
    public static boolean demoMode;
    private static boolean inMessageMode;
    private static boolean hasArt;
    public static int campaignStage;
    private static Image cacheImage;
    public static int originOffsetX;
    public static int originOffsetY;
    /**
     * Written by projectIso and read straight after it, before the camera offset is removed.
     */
    public static int pointerX;
    public static int pointerY;
    private static int fogRadius;
    private static int originY4;
    private static int originZ4;
    private static short[][][] animationFrames;
    public static int currentLevel;
    private static int lastAction;
    private static Dialog activeUnit;
    private static Dialog bottomPanel;
    public static Graphics screenGraphics = null;

    /**
     * Picks the largest unit that divides the value evenly; i2 is the starting unit, 1 seconds, 2
     * minutes, 3 hours, 4 days. Example: 7200 with unit 1 becomes 120 minutes, then 2 hours,
     * giving "2H."; 90 with unit 1 stays "90S." because 90 % 60 is 30. Units only move upward, and
     * any unit other than 2, 3 or 4 gets the seconds suffix.
     */
    private static String formatTime(int i, int i2) {
        if (i2 == 1 && i >= 60 && i % 60 == 0) {
            i /= 60;
            i2 = 2;
        }
        if (i2 == 2 && i >= 60 && i % 60 == 0) {
            i /= 60;
            i2 = 3;
        }
        if (i2 == 3 && i >= 24 && i % 24 == 0) {
            i /= 24;
            i2 = 4;
        }
        // The buffer is shared, so it is cleared first; toString hands back a separate String, so
        // later calls do not alter an earlier result.
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Integer.toString(i));
        if (i2 == 4) {
            textBuffer.append("D.");
        } else if (i2 == 3) {
            textBuffer.append("H.");
        } else if (i2 == 2) {
            textBuffer.append("M.");
        } else {
            textBuffer.append("S.");
        }
        return textBuffer.toString();
    }

    /**
     * Paints the background tile and fixed labels of dialog 2 together with menuTitle;
     * drawMainMenu calls it first so everything else is drawn on top.
     */
    private static void drawHeader() {
        Graphics g = screenGraphics;
        drawTileRect(g, 2, 0, 0, 0);
        drawLabel(g, 2, 1);
        drawLabel(g, 2, 2);
        drawText(g, menuTitle, 2, 3);
        drawLabel(g, 2, 6);
    }

    /*
     * Draws the labels, buttons and entries of the selection menu.
     * Each entry shows an icon and a name; the stat labels are shown for flagged entries,
     * the cost label otherwise.
     */
    private void drawMainMenu() {
        drawHeader();
        // The previous-page button is hidden on page 1 and the next-page button on the last page;
        // with a single page neither is drawn.
        if (bonusScore != 1 && maxPages > 1)
            drawLabelFlagged(2, 13, buildTimer == 6);
        if (bonusScore != maxPages && maxPages > 1)
            drawLabelFlagged(2, 14, buildTimer == 7);
        // Shows the page counter, e.g. "2 / 3".
        drawLabelAt(new StringBuffer().append(bonusScore).append(" / ").append(maxPages).toString(), 2, 4);

        for (int f = 0; f <= 2; f++) {
            drawLabelFlagged(2, (f + 7), (buildTimer != -1 && buildTimer == f));
        }

        // Labels 45 to 47 appear only outside demo mode and before the game has ended; with art
        // loaded, the cursor sprite is drawn at the position stored in columns 2 and 3 of that
        // label's animation entry.
        if (!demoMode && !ended) {
            if (hasPrevItem) {
                drawLabelCode(2, 45);

                if (hasArt) {
                    short[] ba = animationFrames[2][45];
                    cursorSprite.drawFrame(screenGraphics, 2, (int) ba[2], (int) ba[3], 0);
                }
            }

            if (hasNextItem) {
                drawLabelCode(2, 46);
                if (hasArt) {
                    short[] ba = animationFrames[2][46];
                    cursorSprite.drawFrame(screenGraphics, 2, (int) ba[2], (int) ba[3], 0);
                }
            }

            if (hasExtraItem) {
                drawLabelCode(2, 47);

                if (hasArt) {
                    short[] ba = animationFrames[2][47];
                    cursorSprite.drawFrame(screenGraphics, 2, (int) ba[2], (int) ba[3], 0);
                }
            }
        }

        // buildTimer 3 to 5 selects slot 0 to 2, and the highlight shows only when that slot's
        // overall index is at most selectedIndex. Example: page 2 with buildTimer 4 gives slot 1
        // and index 4, highlighted once selectedIndex is 4 or more.
        for (int f = 0; f <= 2; f++) {
            int dlgId = f + 10, frmId = buildTimer - 3;
            drawLabelFlagged(2, dlgId, (frmId == f && (f + (bonusScore - 1) * 3) < selectedIndex + 1));
        }

        // three entries per page
        for (int i = 0; i < 3; i++) {
            boolean done = false;
            boolean locked = false;
            int spriteFormIdx = 0;
            int unitIndex = -1;
            // Overall index is slot plus (page - 1) * 3, so page 3 slot 2 gives 8; reaching
            // cursorMode2 leaves the rest of the page empty.
            if ((unitIndex = i + (bonusScore - 1) * 3) >= cursorMode2)
                break;

            // The entry at selectedIndex gets a text label instead of its details, and the return
            // also skips every later slot on the page.
            if (unitIndex == selectedIndex) {
                drawLabelAt(getText(2262, 2), 2, i + 50);
                return;
            }
            // Entries after the selected one are locked and show only the cost lines, with no icon
            // or name.
            if (unitIndex >= selectedIndex)
                locked = true;
            int slotId = rowBuffer[unitIndex];

            // frameCounter selects the category; each has its own sprite sheet (56, 57, 58), name
            // text base (1039, 1060, 1068) and set of table columns.
            if (frameCounter == 0) {
                if (locked)
                    drawUnitCostSlot(i, (int) currentTable[slotId][0]);
                else {
                    // The icon is placed at states 2 and 3 of entity 30+slot in dialog 2.
                    sprites[56].drawFrame(screenGraphics, slotId, getEntityState(2, (30 + (i)), 2),
                            getEntityState(2, (30 + (i)), 3), 0);
                    drawLabelAt(getText(slotId + 1039, 1), 2, i + 15);
                    // Flagged entries show four stat lines in labels slot+18, +21, +24 and +27 and
                    // skip the cost lines.
                    if (isFlagged(0, slotId)) {
                        done = true;
                        drawLabelAt(new StringBuffer().append(getText(1024, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][3])).toString(), 2,
                                i + 18);

                        // Column 2 is multiplied by four through the shift and formatted as
                        // seconds, e.g. 15 becomes 60 and prints "1M.".
                        drawLabelAt(new StringBuffer().append(getText(1025, 1)).append(" ")
                                .append(formatTime((int) (currentTable[slotId][2] << 2), 1)).toString(), 2,
                                i + 21);

                        drawLabelAt(new StringBuffer().append(getText(1029, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][4])).toString(), 2,
                                i + 24);

                        drawLabelAt(new StringBuffer().append(getText(1030, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][1])).toString(), 2,
                                i + 27);

                    }
                    if (!done)
                        drawUnitCost(i, (int) currentTable[slotId][0]);

                    // In this category the select icon also requires neither demo mode nor ended;
                    // spriteFormIdx stays 0, so flag group 0 is checked.
                    if (!demoMode && !ended)
                        if (isFlagSet(spriteFormIdx, slotId))
                            drawSelectIcon(i);
                }
            } else if (frameCounter == 1) {
                if (locked)
                    drawUnitCostSlot(i, (int) currentTable[slotId][1]);
                else {
                    sprites[57].drawFrame(screenGraphics, slotId, getEntityState(2, (30 + (i)), 2),
                            getEntityState(2, (30 + (i)), 3), 0);
                    drawLabelAt(getText((slotId + 1060), 1), 2, i + 15);
                    if (isFlagged(1, slotId)) {
                        done = true;
                        drawLabelAt(new StringBuffer().append(getText(1024, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][4])).toString(), 2,
                                i + 18);

                        // This category reads columns 4, 5, 6 and 2, and column 5 is formatted as
                        // minutes without scaling.
                        drawLabelAt(new StringBuffer().append(getText(1026, 1)).append(" ")
                                .append(formatTime((int) (currentTable[slotId][5]), 2)).toString(), 2,
                                i + 21);

                        drawLabelAt(new StringBuffer().append(getText(1029, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][6])).toString(), 2,
                                i + 24);

                        drawLabelAt(new StringBuffer().append(getText(1030, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][2])).toString(), 2,
                                i + 27);

                    }
                    if (!done)
                        drawUnitCost(i, (int) currentTable[slotId][1]);

                    // Here the select icon depends only on flag group 1, whatever demoMode or
                    // ended hold.
                    if (isFlagSet(1, slotId))
                        drawSelectIcon(i);
                }
            } else if (frameCounter == 2) {
                if (locked)
                    drawUnitCostSlot(i, (int) currentTable[slotId][1]);
                else {
                    sprites[58].drawFrame(screenGraphics, slotId, getEntityState(2, (30 + (i)), 2),
                            getEntityState(2, (30 + (i)), 3), 0);
                    drawLabelAt(getText((slotId + 1068), 1), 2, i + 15);
                    if (isFlagged(2, slotId)) {
                        done = true;
                        drawLabelAt(new StringBuffer().append(getText(1024, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][3])).toString(), 2,
                                i + 18);

                        // Category 2 reads columns 3, 7, 4 and 2, with column 7 formatted as
                        // minutes.
                        drawLabelAt(new StringBuffer().append(getText(1025, 1)).append(" ")
                                .append(formatTime((int) (currentTable[slotId][7]), 2)).toString(), 2,
                                i + 21);

                        drawLabelAt(new StringBuffer().append(getText(1029, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][4])).toString(), 2,
                                i + 24);

                        drawLabelAt(new StringBuffer().append(getText(1030, 1)).append(" ")
                                .append(Integer.toString((int) currentTable[slotId][2])).toString(), 2,
                                i + 27);

                    }

                    if (!done)
                        drawUnitCost(i, (int) currentTable[slotId][1]);
                    if (isFlagSet(2, slotId))
                        drawSelectIcon(i);
                }
            }
        }
    }

    /**
     * Draws label 42+offset of dialog 2 and, when art is loaded, the cursor sprite at that label's
     * stored position; offset is a page slot from 0 to 2.
     */
    private static void drawSelectIcon(int offset) {
        drawLabelCode(2, offset + 42);
        if (hasArt) {
            short[] ba = animationFrames[2][offset + 42];
            cursorSprite.drawFrame(screenGraphics, 2, (int) ba[2], (int) ba[3], 0);
        }
    }

    /**
     * Draws a tile in label 33+slot and a caption in 36+slot, then in 39+slot either a fixed text
     * when the value equals damageTable[0][0] or a text followed by the number.
     */
    private static void drawUnitCost(int i, int j) {
        drawTileRectDefault(2, i + 33, 0, 0);

        drawLabelAt(getText(1032, 1), 2, i + 36);
        if (j == damageTable[0][0]) {
            drawLabelAt(getText(1035, 1), 2, i + 39);
        } else
            drawLabelAt(new StringBuffer().append((getText(1033, 1))).append(" ")
                    .append(Integer.toString((j))).toString(), 2, i + 39);
    }

    /**
     * Draws the same three labels with the same rule as drawUnitCost; drawMainMenu uses it for
     * locked entries.
     */
    private static void drawUnitCostSlot(int i, int j) {

        drawTileRectDefault(2, i + 33, 0, 0);
        drawLabelAt(getText(1032, 1), 2, i + 36);
        if (j == damageTable[0][0])
            drawLabelAt(getText(1035, 1), 2, i + 39);
        else
            drawLabelAt(
                    new StringBuffer().append(getText(1033, 1)).append(" ").append(Integer.toString(j))
                            .toString(),
                    2, i + 39);
    }

    /**
     * Drops the menu title and table so the next menu has to set them again, leaves message mode
     * and resets input through resetInput(0).
     */
    private static void resetState() {
        menuTitle = null;
        currentTable = null;
        boolean disabled = false;
        inMessageMode = false;
        resetInput(0);
    }

    private static void initMap(int x, int y, int i) {
        // setSlope leaves its results in fogRadius, originY4 and originZ4, so each set is copied
        // right after its call before the second call, made with originY negated, overwrites them.
        setSlope(x, y, originY, originX);
        hoverX = fogRadius;
        hoverY = originY4;
        hoverZ = originZ4;
        setSlope(x, y, -originY, originX);
        bankOffset = fogRadius;
        isoEndY = originY4;
        isoEndZ = originZ4;

        int size = i;
        // Two bytes per column, so a size of 32 gives 32 rows of 64 bytes.
        mapGrid = new byte[i][size << 1];
        cellBlocked = new byte[size * size];
        pathFinder = new PathFinder();
        for (int j = 0; j < size; j++) {
            for (int k = 0; k < size; k++) {
                // Field 0 starts at -1 and field 1 at 0, so every cell starts unblocked.
                writeCell(j, k, 0, -1);
                writeCell(j, k, 1, 0);
                // The index uses mapSize, not the size argument, so mapSize is expected to equal i
                // when this runs.
                cellBlocked[mapSize * k + j] = 0;
            }

        }

        pathFinder.setGrid(size, size, cellBlocked, 10, 14, 0, 8);
    }

    /**
     * -1 is stored as -1; any other value keeps only its low byte, e.g. 300 stores 44, and 255
     * lands on the same byte as -1.
     */
    private static void writeCell(int row, int col, int field, int value) {
        mapGrid[row][(col << 1) + field] = (byte) (value == -1 ? -1 : value & 0xff);
    }

    /**
     * A byte of -1 returns -1; any other byte is read as unsigned, so a stored -56 returns 200.
     */
    public static short getCell(int row, int col, int field) {
        return (short) (mapGrid[row][(col << 1) + field] == -1 ? -1 : mapGrid[row][(col << 1) + field] & 0xff);
    }

    /**
     * The blocked flag is derived from the value read back, so the low-byte masking applies: 258
     * reads back as 2 and blocks the cell.
     */
    public static void setCellState(int x, int y, int i) {
        writeCell(x, y, 1, (short) i);
        if (getCell(x, y, 1) == 2)
            cellBlocked[mapSize * y + x] = -1;
        else
            cellBlocked[mapSize * y + x] = 0;
    }

    /**
     * Out-of-range coordinates and a tile of 0 return without changing anything; otherwise both
     * fields are written and the blocked flag recomputed as in setCellState.
     */
    public static void setCell(int x, int y, int i, int j) {
        if (x < 0 || x >= mapSize || y < 0 || y >= mapSize)
            return;
        if (i == 0)
            return;
        writeCell(x, y, 0, (short) i);
        writeCell(x, y, 1, (short) j);
        if (getCell(x, y, 1) == 2)
            cellBlocked[mapSize * y + x] = -1;
        else
            cellBlocked[mapSize * y + x] = 0;
    }

    /**
     * Splits a flat index of the form mapSize*row+col; with mapSize 20, index 45 gives column 5
     * here and row 2 from toRow.
     */
    public static int toColumn(int in) {
        return in % mapSize;
    }

    public static int toRow(int in) {
        return in / mapSize;
    }

    private static void resetSpeeds() {
        autoFireTarget = 2;

        int level = 2;

        attackRange = 2;
    }

    /**
     * -1 is the no-action value the input handlers write, so any other code counts as pending.
     */
    private static boolean hasPendingAction2() {
        return autoFireTicks != -1;
    }

    /**
     * Colours are RGB values: 2 gives blue, 0 green, 1 red; any other value keeps the current
     * colour.
     */
    private static void drawDiamond(int winning, int x, int y, int ha, int hb) {
        if (winning == 2)
            screenGraphics.setColor(255);
        if (winning == 0)
            screenGraphics.setColor(65280);
        if (winning == 1)
            screenGraphics.setColor(16711680);

        // projectIso writes pointerX and pointerY; subtracting the camera gives the screen point
        // of the first corner.
        projectIso(x, y);
        int x1 = pointerX - cameraX4;
        int y1 = pointerY - cameraY3;
        // ha steps along (originX/8, -originY/8) and hb along (originX/8, +originY/8). With
        // originX 64, originY 32 and ha = hb = 1, the corners sit at offsets (0,0), (8,-4), (16,0)
        // and (8,4).
        int x2 = x1 + ha * (originX >> 3);
        int y2 = y1 - ha * (originY >> 3);
        int x3 = x2 + hb * (originX >> 3);
        int y3 = y2 + hb * (originY >> 3);
        int x4 = x1 + hb * (originX >> 3);
        int y4 = y1 + hb * (originY >> 3);

        screenGraphics.drawLine(x1, y1, x2, y2);
        screenGraphics.drawLine(x2, y2, x3, y3);
        screenGraphics.drawLine(x3, y3, x4, y4);
        screenGraphics.drawLine(x4, y4, x1, y1);
    }

    /**
     * Keeps the scroll point at least 40 pixels inside the screen, moving the camera 10 pixels
     * toward any edge it crosses; with screenHeight 320, a scrollY of 300 becomes 280 and cameraY3
     * grows by 10.
     */
    private static void clampScroll() {
        if (scrollY > screenHeight - 40) {
            cameraY3 += 10;
            scrollY = screenHeight - 40;
        }
        if (scrollY < 40) {
            cameraY3 -= 10;
            scrollY = 40;
        }
        if (scrollX > screenWidth - 40) {
            cameraX4 += 10;
            scrollX = screenWidth - 40;
        } else if (scrollX < 40) {
            cameraX4 -= 10;
            scrollX = 40;
        }
    }

    /**
     * Restores the panel defaults: controls shown, collapsed with menuLevel 4, and no action
     * pending.
     */
    private static void resetMenu2() {
        animating = true;

        altView = false;
        battleMode = false;

        closeStream = 0;
        autoFireTicks = -1;
        autoFireTarget = -1;

        int level = 2;

        attackRange = 2;
        menuLevel = 4;

        // Outside campaign stage 1, defaultUnit is read from column 55 of the current level's row
        // when the level is valid, and -1 falls back to 1.
        if (campaignStage != 1) {
            if (isValidLevel(currentLevel)) {
                defaultUnit = unitStatTable[currentLevel][55];
            }
            if (defaultUnit == -1)
                defaultUnit = 1;
        }
    }

    /**
     * The draw methods use menuLevel 5 to pick the toggle label shown while the sub menu is open.
     */
    private static void enterSubMenu() {
        altView = true;
        menuLevel = 5;
    }

    private static void leaveSubMenu() {
        altView = false;
        menuLevel = 4;
    }

    private static void enableControls() {
        animating = true;
    }

    private static void disableControls() {
        animating = false;
    }

    /**
     * Keys are checked in priority order and only the first match is handled per call. Code 8 sets
     * state 1 and hides the controls, 1 toggles the sub menu, and 10 clears activeUnit.
     */
    private static void handleMainInput() {
        if (paused)
            return;
        autoFireTarget = -1;
        if (isHeld(65536) || loaded) {
            autoFireTicks = 8;
            autoFireTarget = 8;
            animating = false;
            setState(1);
        } else if (isHeld(32768)) {
            if (gameState == 14)
                return;
            autoFireTicks = 1;
            if (altView) {
                leaveSubMenu();
                autoFireTarget = -1;
            } else {
                enterSubMenu();
                bufferPos = 9;
                autoFireTarget = 2;
            }
        } else if (isHeld(524288)) {
            // This is the same condition drawUnitPanel uses for label 8, so the key only acts
            // while that button is shown.
            if (currentLevel == -1 && lastAction != -1 && lastAction > 1 && lastAction != 8 && lastAction != 15
                    && lastAction != 16 && lastAction != 17 && lastAction != 30 && lastAction < 35) {
                openExtraMenu();
            }
        } else if (isHeld(262144)) {
            if (!isLevelPlayable(currentLevel)) {
                return;
            }
            activeUnit = null;
            autoFireTicks = 10;
            autoFireTarget = 10;
        } else if (altView) {

            // Confirm copies the highlighted button id into both action fields; only this handler
            // also sets dialogOpen.
            if ((isHeld(16416))) {
                dialogOpen = true;
                autoFireTarget = (autoFireTicks = bufferPos);
                return;
            }
            // step through the buttons
            if (isHeld(4112)) {
                // Backward order is 9, 5, 4, 3, then back to 9, with 6 ahead of 5 in demo mode;
                // the forward key walks the same ring the other way.
                bufferPos = ((bufferPos == 3) ? 9 : ((bufferPos == 9) ? (demoMode ? 6 : 5) : bufferPos - 1));
            } else if (isHeld(8256)) {
                bufferPos = ((bufferPos == (demoMode ? 6 : 5) ? 9 : (bufferPos == 9) ? 3 : bufferPos + 1));
            }
        } else {
            autoFireTicks = -1;
            autoFireTarget = -1;
        }
    }

    /**
     * Follows handleMainInput without the extra menu or button stepping; the sub menu opens on
     * button 6, the only button drawBottomPanel draws there.
     */
    private static void handleBuildInput() {
        if (paused)
            return;
        autoFireTarget = -1;
        if (isHeld(65536) || loaded) {
            autoFireTicks = 8;
            autoFireTarget = 8;
            animating = false;
            setState(1);
            return;
        }

        if (isHeld(32768)) {

            if (gameState == 14) {
                return;
            }
            autoFireTicks = 1;
            if (altView) {
                leaveSubMenu();
                autoFireTarget = -1;
            } else {
                enterSubMenu();
                bufferPos = 6;
                autoFireTarget = 2;
            }
        } else if (isHeld(262144)) {
            if (!isLevelPlayable(currentLevel)) {
                return;
            }
            activeUnit = null;
            autoFireTicks = 10;
            autoFireTarget = 10;
        } else if (altView) {
            if ((isHeld(16416))) {
                autoFireTarget = (autoFireTicks = bufferPos);
                return;
            }

        } else {
            autoFireTicks = -1;
            autoFireTarget = -1;
        }
    }

    /**
     * Like handleMainInput, except the toggle key works in every gameState and the sub menu opens
     * on button 3.
     */
    private static void handleUnitInput() {
        if (paused)
            return;
        autoFireTarget = -1;
        if (isHeld(65536) || loaded) {
            autoFireTicks = 8;
            autoFireTarget = 8;
            animating = false;
            setState(1);
            return;
        }
        if (isHeld(32768)) {

            autoFireTicks = 1;
            if (altView) {
                leaveSubMenu();
                autoFireTarget = -1;
            } else {
                enterSubMenu();
                bufferPos = 3;
                autoFireTarget = 2;
            }
        } else if (isHeld(262144)) {
            if (!isLevelPlayable(currentLevel)) {
                return;
            }
            activeUnit = null;
            autoFireTicks = 10;
            autoFireTarget = 10;
        } else if (altView) {
            // Level 16 in stage 3 pins bufferPos to 4, the only button drawSidePanel draws in that
            // case.
            if (currentLevel == 16 && campaignStage == 3) {
                bufferPos = 4;
                if ((isHeld(16416))) {
                    autoFireTarget = (autoFireTicks = bufferPos);
                    return;
                }

            } else {
                if ((isHeld(16416))) {
                    autoFireTarget = (autoFireTicks = bufferPos);
                    return;
                }

                // cycle through the buttons 3, 4 and 6
                if (isHeld(3332)) {
                    // One key mask covers both directions, and the narrower mask picks backward.
                    // From 6 forward, (2+1+3)%3 is 0, giving 3; from 3 backward, (0-1+3)%3 is 2,
                    // giving 6. Ids outside the list are left unchanged.
                    int[] bonusf = { 3, 4, 6 };
                    for (int x = 0; x < bonusf.length; x++) {
                        if (bufferPos == bonusf[x]) {
                            int step = isHeld(2304) ? -1 : 1;
                            bufferPos = bonusf[(x + step + bonusf.length) % bonusf.length];
                            return;
                        }
                    }
                }

            }
        } else {
            autoFireTicks = -1;
            autoFireTarget = -1;
        }
    }

    private static void updateTargets() {
        // hasTargets is only refreshed here, and drawUnitPanel reads the stored value.
        hasTargets = (hasFlagSet(0) || hasFlagSet(2) || hasFlagSet(1));
    }

    private static void drawUnitPanel() {
        if (!animating)
            return;
        if (altView) {
            // Vertical distance between entities 6 and 0 of dialog 3; the expanded buttons are
            // drawn shifted up by it.
            int eje = getEntityState(3, 6, 2) - getEntityState(3, 0, 2);
            // Label ids map to bufferPos values 4→6 (demo only), 3→5, 2→4, 1→3 and 21→9, the same
            // ring handleMainInput cycles.
            if (demoMode)
                drawLabelOffset(3, 4, (bufferPos == 6), -eje, 0);
            drawLabelOffset(3, 3, (bufferPos == 5), -eje, 0);
            drawLabelOffset(3, 2, (bufferPos == 4), -eje, 0);
            drawLabelOffset(3, 1, (bufferPos == 3), -eje, 0);
            drawLabelOffset(3, 21, (bufferPos == 9), -eje, 0);
            int yTro = -eje;
            System.out.println(new StringBuffer().append("________aaa__________").append(yTro).toString());
            if (hasTargets && !demoMode && !ended && isModeOne()) {
                drawLabelOffset(3, 23, false, yTro, 0);
                if (hasArt) {
                    short[] ba = animationFrames[3][23];
                    cursorSprite.drawFrame(screenGraphics, 2, (int) ba[2], (int) ba[3], 0);
                }

            }
        }
        // Label 6 is shown while collapsed and label 5 while expanded.
        if (menuLevel == 4)
            drawLabelOffset(3, 6, false, 0, 0);
        else
            drawLabelOffset(3, 5, false, 0, 0);
        drawLabelFlagged(3, 18, autoFireTicks == 8);

        if (currentLevel == -1 && lastAction != -1 && lastAction > 1 && lastAction != 8 && lastAction != 15
                && lastAction != 16 && lastAction != 17 && lastAction != 30 && lastAction < 35)
            drawLabelFlagged(3, 8, false);

    }

    private static void drawBottomPanel() {
        if (!animating)
            return;
        int eje = getEntityState(9, 3, 2) - getEntityState(9, 0, 2);
        // The panel is placed at layout item 3, then moved to item 1 while the sub menu is open,
        // since the second call wins.
        if (bottomPanel != null)
            bottomPanel.setPosition(getLayoutX(9, 3), getLayoutY(9, 3));
        if (altView) {
            if (bottomPanel != null)
                bottomPanel.setPosition(getLayoutX(9, 1), getLayoutY(9, 1));
            drawLabelOffset(9, 1, (bufferPos == 6), -eje, 0);
        }
        drawLabelOffset(9, menuLevel == 4 ? 3 : 2, autoFireTicks == 1, -eje, 0);
        if (!demoMode)
            drawLabelFlagged(3, 18, autoFireTicks == 8);
        // attackRange 3 and 4 choose frames 12 and 13 of sprite 10, drawn 16 pixels from the left
        // and 70 above the bottom of the view; other ranges draw nothing.
        int rangeFrame = -1;
        if (attackRange == 3)
            rangeFrame = 12;
        else if (attackRange == 4)
            rangeFrame = 13;
        if (rangeFrame != -1)
            sprites[10].drawFrame(screenGraphics, rangeFrame, 16, Screen.viewHeight - 70, 0);
    }

    private static void drawSidePanel() {
        if (!animating)
            return;
        int eje = getEntityState(8, 5, 2) - getEntityState(8, 0, 2);
        if (altView) {
            // In this case only button 2 is drawn, moved by the height difference between layout
            // items 1 and 2 so that it takes item 1's place.
            if (currentLevel == 16 && campaignStage == 3)
                drawLabelOffset(8, 2, (bufferPos == 4), -eje, getLayoutY(8, 1) - getLayoutY(8, 2));
            else {
                drawLabelOffset(8, 3, (bufferPos == 6), -eje, 0);
                drawLabelOffset(8, 2, (bufferPos == 4), -eje, 0);
                drawLabelOffset(8, 1, (bufferPos == 3), -eje, 0);
            }
        }
        drawLabelOffset(8, menuLevel == 4 ? 5 : 4, (autoFireTicks == 1), -eje, 0);
        drawLabelFlagged(3, 18, autoFireTicks == 8);

    }

    public static String getText(int index, int table) {
        // The table goes above the low ten bits of the key, e.g. table 2 with index 5 gives 2048 +
        // 5 = 2053.
        final int key = (table << 10) | index;
        final String trie = getString(key);
        final StringBuffer out = new StringBuffer();
        // accented capitals are replaced by their plain letters
        for (int i = 0; i < trie.length(); i++) {
            char c = trie.charAt(i);
            switch (c) {
            case 0xC0:
            case 0xC2:
                c = 'A';
                break;
            case 0xC7:
                c = 'C';
                break;
            case 0xC8:
            case 0xC9:
            case 0xCA:
            case 0xCB:
                c = 'E';
                break;
            case 0xCE:
            case 0xCF:
                c = 'I';
                break;
            case 0xD4:
                c = 'O';
                break;
            case 0xD9:
            case 0xDB:
                c = 'U';
                break;
            default:
                break;
            }
            // Only the listed codes are replaced; every other character, lower case included, is
            // copied unchanged.
            out.append(c);
        }

        return out.toString();
    }
}
