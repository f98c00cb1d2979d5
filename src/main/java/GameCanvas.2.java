/*
 * Runs a MIDP canvas game whose state lives entirely in static fields shared by every method. The
 * platform's show and hide callbacks drive resumeGame and pauseGame, and update() latches each
 * frame's key bits before dispatching numbered events through handleEvent. Resources are always
 * read in the same order: openResource, then decodeLzmaBlock or readObject, then resetStream, as
 * loadLayer's callers initGame and loadStage do and loadLevel does directly. loadLevel walks a
 * decoded block of length-prefixed short records and turns them into units, rectangles and
 * coordinate lists. The formatting helpers share one StringBuffer, so each call clears it and only
 * the returned String survives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable, but no run method appears here, so the loop body that calls update is not
 * visible in this class listing.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static boolean menuOpen;
    private static boolean running;
    /**
     * Set elsewhere; update() consumes it once, fires event 3 and then promotes currentLevel2 into
     * score.
     */
    private static boolean advancePending;
    public static int score;
    /**
     * Receives the previous score each time update() promotes a pending value, so old and new
     * values can be compared for one transition.
     */
    private static int cameraX2;
    private static int currentLevel2;
    /**
     * Reset to 0 on the frame that fires event 0 and increased by frameDelta every frame after, so
     * it counts time since that event.
     */
    private static int cameraY2;
    private static boolean paused;
    /**
     * Guards pauseGame and resumeGame, so repeated hide or show callbacks change nothing until the
     * opposite call arrives.
     */
    private static boolean paused2;
    private static boolean loaded;
    private static Sprite currentMenu;
    private static Sprite activeLayer;
    private static Sprite currentLayer;
    private static Sprite textRenderer;
    private static Sprite hudFont;
    private static StringBuffer textBuffer;
    private static int[] hpValues;
    public static Unit[] units;
    private static boolean audioOn;
    private static Sprite cursorSprite;
    private static int gridH;
    private static boolean checkTurnFlags;
    private static long endTime;
    private static String message;
    private static byte[] byteTable;
    private static int[] sceneOrderD;
    private static Sprite backgroundSprite;
    public static short[][] unitCosts;
    public static short[][] tileMap;
    private static boolean confirmPending2;
    private static boolean isTextEntry;
    public static boolean canAct;
    /**
     * Held-key bits from the previous frame; update() copies keysHeld here before recomputing
     * keysHeld.
     */
    private static int keysDown;
    private static int heldMask;
    /**
     * Per frame, update() copies cellSize here and clears cellSize, so the bits removed from
     * keysHeld are the ones gathered since the last frame.
     */
    private static int frameTimer;
    /**
     * While positive, update() counts it down and leaves every key field untouched, freezing input
     * for that many frames.
     */
    private static int buildMenuIndex;
    /**
     * Bits gathered since the last frame and ORed into keysHeld by update(), which then clears it.
     */
    private static int nextPressed;
    private static int cellSize;
    private static int keysHeld;
    private static boolean inputEnabled;
    private static int isoEndZ;
    private static int clearBuffersCount;
    private static short[] levelShorts;
    private static int bufferPos;
    /**
     * Up to three rows of two coordinates, allocated on first use by loadLevel and not cleared
     * there, so it keeps its contents between loads.
     */
    private static int[][] attackPlan;
    private static int attackPlanLength;
    private static boolean actionDone;
    private static boolean confirmDone;
    private static byte buttonRow;
    private static String[] stringTable;
    public static byte[] blockBytes;
    public static int campaignStage;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int languageId;
    private static int[] cellLinks;
    public static int cursorX3;
    public static int cursorY2;
    private static int[] stackX;
    private static int[] stackY;
    private static int stackSize;
    /**
     * Rows of {left, top, right, bottom} built by loadLevel, at most 40, with platformCount giving
     * the filled rows.
     */
    private static int[][] levelMatrix;
    private static int platformCount;
    public static Graphics screenGraphics = null;
    static boolean initialized;
    private static long frameTime;
    private static boolean isStarting;
    private long lastFrameMillis;
    static int frameDelta;
    private static long lastTickMillis;
    
    /**
     * Only the first call after a resume sets buttonRow and resets input, while stopSound runs on
     * every call.
     */
    public final void pauseGame() {
        stopSound();
        if (!paused2) {
            paused2 = true;
            buttonRow = 2;
            resetInput(0);
            // initialized makes Dialog.hasPendingAction2 run once per pause; resumeGame clears it.
            if (!initialized) {
                initialized = true;
                Dialog.hasPendingAction2();
            }
        }
    }
    
    public final void resumeGame() {
        if (paused2) {
            paused2 = false;
            // loaded stays true only until the end of the next update(), which clears it, marking
            // the first frame after a resume.
            loaded = true;
            resetInput(0);
            final GameCanvas gameCanvas = this;
            if (initialized) {
                final long now;
                // All three timestamps get the same current time, so intervals measured from them
                // restart at the moment of resuming.
                GameCanvas.frameTime = (now = System.currentTimeMillis());
                GameCanvas.lastTickMillis = now;
                gameCanvas.lastFrameMillis = now;
                GameCanvas.initialized = false;
                gameCanvas.showCanvas();
                // Repainting is skipped while isStarting is set, but the canvas is still shown and
                // clearBuffers still runs.
                if (!GameCanvas.isStarting) {
                    gameCanvas.repaint();
                }
                clearBuffers();
            }
        }
    }
    
    /**
     * The platform calls this when the canvas becomes visible; the paused2 guard in resumeGame
     * ignores it if no pause came first.
     */
    public final void showNotify() {
        this.resumeGame();
    }
    
    /**
     * The platform calls this when the canvas is hidden, routing into the same pause path used
     * elsewhere.
     */
    public final void hideNotify() {
        this.pauseGame();
    }
    
    /**
     * The caller must already have opened a resource; a null block gives a null result, otherwise
     * every frame is initialised with the same arguments before finishLoad.
     */
    private static Sprite loadLayer(final int index) {
        final byte[] data;
        if ((data = decodeLzmaBlock(index)) == null) {
            return null;
        }
        final Sprite sprite;
        (sprite = new TiledSprite()).load(data, 0);
        for (int frame = 0; frame < sprite.frameCount; ++frame) {
            sprite.initFrame(frame, 0, -1, -1);
        }
        sprite.finishLoad();
        return sprite;
    }
    
    /**
     * Block 0 of the opened resource becomes the sprite and object 1 its short mapping; the stream
     * is reset before the sprite is shared as menu, both layers and text renderer.
     */
    private static void initGame() {
        Sprite.setLoadMode(false);
        openResource("/3");
        currentMenu = loadLayer(0);
        final short[] mapping = (short[])readObject(1);
        currentMenu.setMapping(mapping);
        resetStream();
        activeLayer = (currentLayer = currentMenu);
        (textRenderer = currentMenu).setStyle(0);
        Sprite.setLineBreakChar('|');
        // The HUD font is built only on the first call, so later calls reuse it with its colours
        // taken from hpValues at that time.
        if (hudFont == null) {
            (hudFont = new Sprite()).loadFont("/bmf_SML");
            hudFont.setFirstChar(130);
            hudFont.setLineSpacing(1);
            hudFont.setCharSpacing(1);
            hudFont.setColors(hpValues);
            hudFont.setStyle(0);
            Sprite.setLoadMode(true);
        }
    }
    
    /**
     * Styles 0 to 4 pass straight through; any other value, for example 7 or -1, falls back to
     * style 0.
     */
    private static void setFrame(final int style) {
        switch (style) {
            case 0: {
                textRenderer.setStyle(0);
                break;
            }
            case 1: {
                textRenderer.setStyle(1);
                break;
            }
            case 2: {
                textRenderer.setStyle(2);
                break;
            }
            case 3: {
                textRenderer.setStyle(3);
                break;
            }
            case 4: {
                textRenderer.setStyle(4);
                break;
            }
            default: {
                textRenderer.setStyle(0);
                break;
            }
        }
    }
    
    /**
     * Draws with whatever style setFrame last applied to textRenderer, so callers pick the style
     * first.
     */
    private static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        textRenderer.drawString(graphics, text, x, y, 3, true);
    }
    
    // Replaces the first "YYY" placeholder with the given number.
    private static String formatInt(final String text, final int value) {
        final int index = text.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (index < 0) {
            return textBuffer.toString();
        }
        textBuffer.delete(index, index + 3);
        textBuffer.insert(index, value);
        return textBuffer.toString();
    }
    
    // Replaces the first "YYY" placeholder with the given text.
    private static String formatString(final String text, final String value) {
        final int index = text.indexOf("YYY");
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (index < 0) {
            return textBuffer.toString();
        }
        textBuffer.delete(index, index + 3);
        textBuffer.insert(index, value);
        return textBuffer.toString();
    }
    
    /**
     * Three characters are removed where the token starts and the number goes in their place, so
     * "Lv ZZZ" with token "ZZZ" and 5 gives "Lv 5".
     */
    private static String formatAt(String text, final String token, final int value) {
        final int index = text.indexOf(token);
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(text);
        if (index >= 0) {
            textBuffer.delete(index, index + 3);
            textBuffer.insert(index, value);
        }
        text = textBuffer.toString();
        return text;
    }
    
    /**
     * Latches input, dispatches events 0 to 3 in a fixed order, then clears the one-frame flags
     * canAct and loaded whatever happened.
     */
    private void update() {
        GameCanvas.actionDone = false;
        GameCanvas.confirmDone = false;
        if (buildMenuIndex > 0) {
            --buildMenuIndex;
        }
        else {
            // Example: keysHeld 01, nextPressed 10, cellSize 01 give keysDown 01, heldMask 10 and
            // keysHeld (01|10)&~01 = 10.
            keysDown = keysHeld;
            heldMask = nextPressed;
            frameTimer = cellSize;
            nextPressed = (cellSize = 0);
            keysHeld = (keysHeld |= heldMask) & ~frameTimer;
            // With input disabled every key field is zeroed after latching, so the gathered bits
            // are still consumed and none carry into later frames.
            if (!inputEnabled) {
                keysDown = (heldMask = (keysHeld = 0));
            }
        }
        try {
            final GameCanvas gameCanvas = this;
            // running is set only when event 3 fires, so event 0 runs once, on the frame after,
            // with the timer restarted from 0.
            if (GameCanvas.running) {
                GameCanvas.running = false;
                GameCanvas.cameraY2 = 0;
                gameCanvas.handleEvent(0);
            }
            // Events 1 and 2 run every frame, always in this order and always after any event 0.
            gameCanvas.handleEvent(1);
            gameCanvas.handleEvent(2);
            if (GameCanvas.advancePending) {
                gameCanvas.handleEvent(3);
                GameCanvas.advancePending = false;
                GameCanvas.running = true;
                // The current score moves into cameraX2 and the queued currentLevel2 becomes
                // score, leaving -1 as the empty marker.
                GameCanvas.cameraX2 = GameCanvas.score;
                GameCanvas.score = GameCanvas.currentLevel2;
                GameCanvas.currentLevel2 = -1;
            }
            GameCanvas.cameraY2 += GameCanvas.frameDelta;
            Dialog.tick();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.canAct = false;
        GameCanvas.loaded = false;
    }
    
    private static void loadStage() {
        if (cursorSprite == null) {
            cursorSprite = new Sprite();
        }
        final String path;
        // languageId picks the resource; ids outside 0 to 4 use the same resource as id 0.
        switch (languageId) {
            case 0: {
                path = "/6";
                break;
            }
            case 1: {
                path = "/7";
                break;
            }
            case 2: {
                path = "/8";
                break;
            }
            case 3: {
                path = "/9";
                break;
            }
            case 4: {
                path = "/10";
                break;
            }
            default: {
                path = "/6";
                break;
            }
        }
        openResource(path);
        cursorSprite = loadLayer(0);
        resetStream();
    }
    
    private void loadLevel() {
        openResource("/17");
        // gridH selects which block of the resource holds the level, and the stream is reset
        // before the bytes are parsed.
        final byte[] data = decodeLzmaBlock(GameCanvas.gridH);
        resetStream();
        if (data != null) {
            int pos = 0;
            if (data.length > 0) {
                // Each record is a length byte followed by that many little-endian shorts.
                while (pos < data.length) {
                    final byte length;
                    // Example: bytes 02 E7 03 05 00 give length 2 and the record {231 + 3*256 =
                    // 999, 5}; the high byte is sign-extended, so the shorts are signed.
                    final short[] record = new short[length = data[pos++]];
                    for (int k = 0; k < length; ++k) {
                        record[k] = (short)((data[pos++] & 0xFF) + (data[pos++] << 8));
                    }
                    // Records whose first value is 999 carry no unit; field 4 chooses whether
                    // fields 2 and 3 set lastTouchX/Y (2 or 4) or are appended to attackPlan (3).
                    if (record[0] == 999) {
                        if (record[4] == 2) {
                            GameCanvas.lastTouchX = record[2];
                            GameCanvas.lastTouchY = record[3];
                        }
                        else if (record[4] == 3) {
                            if (GameCanvas.attackPlan == null) {
                                GameCanvas.attackPlanLength = 0;
                                GameCanvas.attackPlan = new int[3][2];
                            }
                            GameCanvas.attackPlan[GameCanvas.attackPlanLength][0] = record[2];
                            GameCanvas.attackPlan[GameCanvas.attackPlanLength][1] = record[3];
                            ++GameCanvas.attackPlanLength;
                        }
                        else if (record[4] == 4) {
                            GameCanvas.lastTouchX = record[2];
                            GameCanvas.lastTouchY = record[3];
                        }
                    }
                    else if (record[0] == 998) {
                        if (GameCanvas.levelMatrix == null) {
                            GameCanvas.platformCount = 0;
                            GameCanvas.levelMatrix = new int[40][4];
                        }
                        final short x = record[2];
                        final short y = record[3];
                        final short offsetX = record[4];
                        final short offsetY = record[5];
                        final short width = record[6];
                        final short height = record[7];
                        if (GameCanvas.platformCount < 40) {
                            GameCanvas.levelMatrix[GameCanvas.platformCount][0] = x + offsetX;
                            GameCanvas.levelMatrix[GameCanvas.platformCount][1] = y + offsetY;
                            GameCanvas.levelMatrix[GameCanvas.platformCount][2] = x + offsetX + width;
                            GameCanvas.levelMatrix[GameCanvas.platformCount][3] = y + offsetY + height;
                            ++GameCanvas.platformCount;
                        }
                    }
                    else {
                        // Stays -1 unless Unit.create runs and returns, so for campaignStage 0 or
                        // above 5 no unit is built from the record.
                        int unitIndex = -1;
                        if (GameCanvas.campaignStage == 1) {
                            try {
                                resetUnit(unitIndex = Unit.create(record));
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        else if (GameCanvas.campaignStage == 2 || GameCanvas.campaignStage == 3 || GameCanvas.campaignStage == 4 || GameCanvas.campaignStage == 5) {
                            // A record whose field 7 is 0 moves unit 0 to the position
                            // computeScreenDelta leaves in cursorX3/cursorY2 instead of creating a
                            // unit.
                            if (record[7] == 0) {
                                computeScreenDelta(record[2], record[3]);
                                units[0].setPosition(GameCanvas.cursorX3, GameCanvas.cursorY2);
                                units[0].refresh();
                            }
                            else if (record[7] == 5 && record[11] == 1) {
                                // The x coordinate is shifted by diagonalOffset of fields 12 to 14
                                // plus 8 before conversion, and the converted point is stored only
                                // when advanceWrap of the current size is non-zero.
                                computeScreenDelta(record[2] - diagonalOffset(record[12], record[13], record[14]) + 8, record[3]);
                                final int screenX = GameCanvas.cursorX3;
                                final int screenY = GameCanvas.cursorY2;
                                if (advanceWrap(GameCanvas.stackSize) != 0) {
                                    GameCanvas.stackX[GameCanvas.stackSize] = screenX;
                                    GameCanvas.stackY[GameCanvas.stackSize] = screenY;
                                    GameCanvas.stackSize = advanceWrap(GameCanvas.stackSize);
                                }
                            }
                            else {
                                try {
                                    resetUnit(unitIndex = Unit.create(record));
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        if (record[7] == 5) {
                            // The amount fields are read only when the record has more than nine
                            // values.
                            if (9 < record.length) {
                                final short costId = record[8];
                                final short amount = record[9];
                                if (costId != -1 && unitIndex != -1) {
                                    units[unitIndex].setAmount(amount);
                                    units[unitIndex].setMaxAmount(amount);
                                    final long cost = Unit.getCostA(costId);
                                    units[unitIndex].assign(costId, 0, 0L);
                                    // The product is computed as a long and then cast to int, so
                                    // it keeps only the low 32 bits.
                                    units[unitIndex].totalCost = (int)(cost * amount);
                                    if (record[15] == 0) {
                                        units[unitIndex].setLocked(true);
                                    }
                                }
                                else if (record[4] == 1 && unitIndex != -1) {
                                    units[unitIndex].setMode((byte)1);
                                }
                            }
                            if (record[16] > 0) {
                                units[unitIndex].setPatrolA(record[16]);
                                units[unitIndex].setPatrolB(record[19]);
                                units[unitIndex].startPatrol();
                            }
                            if (unitIndex != -1) {
                                units[unitIndex].setTeam((byte)record[10]);
                            }
                        }
                        if (record[6] == 6 && record[16] > 0) {
                            units[unitIndex].setPatrolA(record[20]);
                            units[unitIndex].setPatrolB(record[23]);
                            units[unitIndex].startPatrol();
                        }
                        if (record[6] == 6 && record[16] > 0) {
                            units[unitIndex].setPatrolA(record[20]);
                            units[unitIndex].setPatrolB(record[23]);
                            units[unitIndex].startPatrol();
                        }
                        // Upgrade and downgrade checks read the created unit's flags and typeId;
                        // the team is set from field 10 for every typeId except 5.
                        if (unitIndex != -1) {
                            if (units[unitIndex].hasFlag(1) && hasUpgrade(units[unitIndex].typeId)) {
                                rebalanceGroup(unitIndex);
                            }
                            else if (units[unitIndex].hasFlag(6) && hasDowngrade(units[unitIndex].typeId)) {
                                advanceUnit(units[unitIndex].typeId);
                            }
                            if (units[unitIndex].typeId != 5) {
                                units[unitIndex].setTeam((byte)record[10]);
                            }
                            // Units of categories 1, 2 and 7 are drawn once here and marked
                            // registered.
                            if (units[unitIndex].category == 2 || units[unitIndex].category == 1 || units[unitIndex].category == 7) {
                                drawActor(units[unitIndex]);
                                units[unitIndex].registered = true;
                            }
                            // Category 2 units are locked when field 16 is 0 and take their facing
                            // from field 17.
                            if (units[unitIndex].category == 2) {
                                if (record[16] == 0) {
                                    units[unitIndex].setLocked(true);
                                }
                                units[unitIndex].setFacing(record[17]);
                                if (length >= 22 && record[18] == 1) {
                                    units[unitIndex].setScripted(true);
                                    units[unitIndex].setRoute(record[19], record[20], record[21], record[22], record[2], record[3]);
                                }
                                if (length >= 25) {
                                    units[unitIndex].setDelay(record[25]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cleared after every load, including one whose block was missing.
        GameCanvas.checkTurnFlags = false;
    }
    
    /**
     * Opens Cache entry 0 and does nothing else.
     */
    private static void showMenu() {
        Cache.open(0);
    }
}
