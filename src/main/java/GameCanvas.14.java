/*
 * Holds the game's state in static fields and provides the helpers that act on it: message
 * builders, unit type code tables, rank bookkeeping over the shared units array, and the loaders
 * for saved and level data. Message helpers fetch text with getText and pass it to queueMessage
 * tagged with a message kind byte. Rank helpers read and rewrite each unit's count, which acts as
 * its zero-based rank among units of the same typeId. Loading runs in a fixed order: a slot seed
 * is read, then objects, tables, the level, and finally the packed chunks.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private static boolean running;
    private static int gameState;
    /** Set while the game is paused */
    private static boolean paused;
    private static Sprite currentSprite;
    /**
     * Shared unit slots scanned by index, where null marks an empty slot; most helpers scan the
     * whole array but updateUnits stops at 160.
     */
    public static Unit[] units;
    private static long startTime;
    private static byte[] resourceData;
    private static Sprite overlaySprite;
    /**
     * Rows are found with findUnitRow(typeId); showUnitInfo reads column 4 as a per-count
     * multiplier.
     */
    public static short[][] unitCosts;
    private static short[][] unitStats;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    public static boolean gameOver;
    private static boolean ended;
    private static boolean fogEnabled;
    private static boolean hasBuiltFarm;
    private static boolean hasBuiltMine;
    private static boolean hasBuiltPort;
    private static boolean fastMode;
    private static int actionX;
    private static int actionState;
    /**
     * Saved bytes read at fixed offsets: a long at 0, flag bytes at 8, 35 and 44 to 56, ints at 9
     * to 25 and 36 to 69 spaced four apart, and per-slot longs at 73, 81, 89 and 97 spaced eight
     * apart.
     */
    private static int[] waveSizes;
    private static int viewportX;
    private static int viewportY;
    private static int cursorX;
    private static int cursorY;
    private static int selectedIndex;
    private static int menuIndex;
    private static int scrollOffset;
    private static int messageTimer;
    private static int keyState;
    private static int lastKey;
    private static int repeatTimer;
    public static int score;
    private static int bonusCount;
    private static int alertTimer;
    private static int cursorZ;
    private static int turnCounter;
    private static int bubbleFrames;
    private static int lastBuildIndex;
    private static int[][] mapGrid;
    private static int[] pathBuffer;
    public static boolean demoMode;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] spawnQueue;
    private static StringBuffer logBuffer;
    private static byte[] saveBuffer2;
    /**
     * Level layout: a short end bound at 0, a grid size byte at 2, then 12-byte records from
     * offset 3.
     */
    private static byte[] levelData2;
    /**
     * Concatenation of chunk1 to chunk7 in that order, which splitSections cuts apart by their
     * current lengths.
     */
    private static byte[] packedBuffer;
    private static long gameSeed;
    private static boolean allowDiagonal;
    private static boolean allowRetreat;
    private static boolean allowCapture;
    private static boolean allowRepeat;
    private static int groupOffset1;
    private static int groupOffset2;
    private static int groupOffset3;
    private static int groupOffset4;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int gridSize;
    private static int gridStep;
    /**
     * Number of bytes needed for one grid row at one bit per cell, rounded up.
     */
    private static int gridBytesPerRow;
    private static byte[] chunk1;
    private static byte[] chunk2;
    private static byte[] chunk3;
    private static byte[] chunk4;
    private static byte[] chunk5;
    private static byte[] chunk6;
    private static byte[] chunk7;
    static GameCanvas instance;
    private static Hashtable cache;

    /** Queues the help message for the given topic; topics 0 to 2 show nothing. */
    private static void showHint(int type) {
        // Every queued hint uses message kind 7, and each title and body text id pair is two
        // apart.
        switch (type) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                queueMessage((byte) 7, getText(4149, 4), getText(4151, 4));
                break;
            case 4:
                queueMessage((byte) 7, getText(4158, 4), getText(4160, 4));
                break;
            case 5:
                queueMessage((byte) 7, getText(4164, 4), getText(4166, 4));
                break;
            case 6:
                queueMessage((byte) 7, getText(4175, 4), getText(4177, 4));
                break;
            case 7:
                queueMessage((byte) 7, getText(4184, 4), getText(4186, 4));
                break;
            case 8:
                queueMessage((byte) 7, getText(4193, 4), getText(4195, 4));
                break;
            case 10:
                queueMessage((byte) 7, getText(4206, 4), getText(4208, 4));
                break;
            case 11:
                queueMessage((byte) 7, getText(4214, 4), getText(4216, 4));
                break;
            case 12:
                queueMessage((byte) 7, getText(4224, 4), getText(4226, 4));
                break;
            case 13:
                queueMessage((byte) 7, getText(4233, 4), getText(4235, 4));
                break;
            case 14:
                queueMessage((byte) 7, getText(4242, 4), getText(4244, 4));
                break;
            case 15:
                queueMessage((byte) 7, getText(4249, 4), getText(4251, 4));
                break;
            case 19:
                queueMessage((byte) 7, getText(4263, 4), getText(4265, 4));
                break;
            case 20:
                queueMessage((byte) 7, getText(4271, 4), getText(4273, 4));
                break;
            case 21:
                queueMessage((byte) 7, getText(4276, 4), getText(4278, 4));
                break;
            case 22:
                queueMessage((byte) 7, getText(4286, 4), getText(4288, 4));
                break;
            case 23:
                queueMessage((byte) 7, getText(4291, 4), getText(4293, 4));
                break;
            case 24:
                queueMessage((byte) 7, getText(4299, 4), getText(4301, 4));
                break;
            case 25:
                queueMessage((byte) 7, getText(4305, 4), getText(4307, 4));
                break;
            case 26:
                queueMessage((byte) 7, getText(4313, 4), getText(4315, 4));
                break;
            case 27:
                queueMessage((byte) 7, getText(4321, 4), getText(4323, 4));
                break;
            case 28:
                queueMessage((byte) 7, getText(4330, 4), getText(4332, 4));
                break;
            case 29:
                queueMessage((byte) 7, getText(4339, 4), getText(4341, 4));
                break;
            case 30:
                queueMessage((byte) 7, getText(4345, 4), getText(4347, 4));
                break;
            case 32:
                queueMessage((byte) 7, getText(4356, 4), getText(4358, 4));
                break;
            case 33:
                queueMessage((byte) 7, getText(4365, 4), getText(4367, 4));
                break;
            case 34:
                queueMessage((byte) 7, getText(4373, 4), getText(4375, 4));
                break;
            // Topics with no case of their own, such as 9, 16 to 18, 31, negatives or anything
            // above 34, get this default message rather than nothing.
            default:
                queueMessage((byte) 7, getText(4381, 4), getText(4383, 4));
                break;
        }
    }

    /** Shows the collected log text and clears the buffer. */
    private static void flushLog() {
        // The closing text is appended before toString so it ends the shown message, and the
        // buffer is emptied only after its text has been taken; clearing earlier would queue an
        // empty body.
        logBuffer.append(getText(4100, 4));
        queueMessage((byte) 8, getText(2090, 2), logBuffer.toString());
        logBuffer.delete(0, logBuffer.length());
    }

    /** Shows the quit prompt. */
    private static void showQuit() {
        queueMessage((byte) 11, getText(2079, 2), getText(2080, 2));
    }

    /** Shows the about message. */
    private static void showAbout() {
        queueMessage((byte) 1, getText(2088, 2), getText(2093, 2));
    }

    /** Shows the info message for a unit. */
    private static void showUnitInfo(Unit unit) {
        // The unit's table row plus 1060 selects its name text.
        int row = findUnitRow(unit.typeId) + 1060;
        String name = getText(row, 1);
        name = formatString(getText(2076, 2), name);
        // The number shown is column 4 of the unit's cost row times getCount2, so a value of 3
        // with a count of 2 shows 6, and a finished unit always shows 5 instead.
        int stage = unitCosts[findUnitRow(unit.typeId)][4] * unit.getCount2();
        if (unit.isDone()) {
            stage = 5;
        }
        // The number is handed to formatAt together with the literal marker "XXX".
        name = formatAt(name, "XXX", stage);
        queueMessage((byte) 3, getText(2091, 2), name);
    }

    /**
     * Shows the version message.
     */
    private static void showVersion() {
        String describe = formatString(getText(2077, 2), getText(1091, 1));
        queueMessage((byte) 2, getText(2091, 2), describe);
    }

    /**
     * Updates the sprites of the first 160 unit slots unless paused.
     */
    private static void updateUnits() {
        if (paused) {
            return;
        }
        // The bound is fixed at 160, not units.length, so slots past 160 are never updated here.
        for (int i = 0; i < 160; i++) {
            if (units[i] != null) {
                units[i].updateSprites();
            }
        }
    }

    /**
     * Maps a type code to its paired code.
     * @param type type code
     * @return paired code or -1 if none
     */
    private static int mapTypeCode(int type) {
        // Only 4 and 12 have a pair, and their results 7 and 3 are exactly the kinds isSpecialKind
        // accepts.
        int out = -1;
        switch (type) {
            case 4: {
                out = 7;
                break;
            }
            case 12: {
                out = 3;
                break;
            }
            default:
                break;
        }
        return out;
    }

    /**
     * Checks for a special kind.
     * @param type kind
     * @return true if special
     */
    public static boolean isSpecialKind(int type) {
        switch (type) {
            case 3:
            case 7: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Checks whether a unit type has an upgrade.
     * @param type unit type
     * @return true when an upgrade exists
     */
    public static boolean hasUpgrade(int type) {
        // Relies on getUpgradeCode returning -1 for every type outside its four base types.
        if (getUpgradeCode(type) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a unit type has a downgrade.
     * @param type unit type
     * @return true when a downgrade exists
     */
    private static boolean hasDowngrade(int type) {
        if (getDowngradeCode(type) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Stat offset for a unit type.
     * @param type unit type
     * @return stat offset
     */
    public static int getStatOffset(int type) {
        // Covers the same four base types as getUpgradeCode, and any other type gets 0, the same
        // offset as type 41.
        switch (type) {
            case 41: {
                return 0;
            }
            case 43: {
                return 12;
            }
            case 44: {
                return 18;
            }
            case 47: {
                return 36;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Get upgrade type for a base type.
     * @param type base type
     * @return next type or -1 when none
     */
    private static int getUpgradeCode(int type) {
        // Base to upgrade pairs are 41 to 15, 43 to 20, 44 to 19 and 47 to 16; getDowngradeCode
        // holds the exact inverse, so both tables must change together.
        int out = -1;
        switch (type) {
            case 41: {
                out = 15;
                break;
            }
            case 43: {
                out = 20;
                break;
            }
            case 44: {
                out = 19;
                break;
            }
            case 47: {
                out = 16;
                break;
            }
            default:
                break;
        }
        return out;
    }

    /**
     * Get base type for an upgrade type.
     * @param type upgrade type
     * @return base type or -1 when none
     */
    private static int getDowngradeCode(int type) {
        int out = -1;
        switch (type) {
            case 15: {
                out = 41;
                break;
            }
            case 16: {
                out = 47;
                break;
            }
            case 19: {
                out = 44;
                break;
            }
            case 20: {
                out = 43;
                break;
            }
            default:
                break;
        }
        return out;
    }

    /**
     * Count units of the same type.
     * @param type unit type
     * @return count
     */
    private static int countUnitsOfType(int type) {
        int count = 0;
        // Linear scan of every slot that skips nulls, so the cost grows with the array length, not
        // with the number of live units.
        for (int i = 0; i < units.length; i++) {
            if ((units[i] != null) && (units[i].typeId == type)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Grows the base unit with the lowest count for the given upgrade type.
     * @param type upgrade type
     */
    private static void advanceUnit(int type) {
        // The argument is an upgrade type and is turned into its base type, so a base type or
        // unknown code gives -1 and the guard returns without changes.
        int upgradeType = getDowngradeCode(type);
        if (upgradeType <= 0) {
            return;
        }
        int targetType = upgradeType;
        int selectedIndex = -1;
        int minCount = -1;
        // Among base units not at max stage, the one with the lowest count wins, and the strict
        // comparison keeps the earliest slot on ties; counts 2, 0, 1 pick the unit with 0.
        for (int i = 0; i < units.length; i++) {
            if ((units[i] == null) || (units[i].typeId != targetType) || units[i].isMaxStage()) {
                continue;
            }
            int count = units[i].getCount();
            if ((selectedIndex < 0) || (count < minCount)) {
                minCount = count;
                selectedIndex = i;
            }
        }
        if (selectedIndex > 0) {
            units[selectedIndex].grow();
        }
    }

    /**
     * Shrinks the base unit with the highest count for the given upgrade type.
     * @param type upgrade type
     */
    private static void retreatUnit(int type) {
        // Mirror of advanceUnit: the base unit with the highest count that is not at its minimum
        // stage shrinks.
        int downgradeType = getDowngradeCode(type);
        if (downgradeType <= 0) {
            return;
        }
        int targetType = downgradeType;
        int selectedIndex = -1;
        int maxCount = -1;
        for (int i = 0; i < units.length; i++) {
            if ((units[i] == null) || (units[i].typeId != targetType) || units[i].isMinStage()) {
                continue;
            }
            int count = units[i].getCount();
            // Strict greater-than keeps the earliest slot on ties; counts 1, 3, 3 pick the first
            // unit with 3.
            if ((selectedIndex < 0) || (count > maxCount)) {
                maxCount = count;
                selectedIndex = i;
            }
        }
        if (selectedIndex > 0) {
            units[selectedIndex].shrink();
        }
    }

    /**
     * Update rank count for same subtype.
     * @param i unit index
     */
    private static void rebalanceGroup(int i) {
        // The count includes this unit, so its rank becomes count minus 1, the last position of
        // its type.
        int count = countUnitsOfType(units[i].typeId);
        units[i].setCount(count - 1);
        int upgradeCode = getUpgradeCode(units[i].typeId);
        // With an upgrade, the unit grows by the upgrade count minus three per lower rank; with 3
        // base units and 7 upgrades that is 7 - 6 = 1, and with only 2 upgrades the argument is
        // -4.
        if (upgradeCode > 0) {
            int countTwo = countUnitsOfType(upgradeCode);
            units[i].growBy(countTwo - ((count - 1) * 3));
        }
    }

    /**
     * Shifts the ranks of same-type units above the given unit and hands its stage on.
     * @param i unit index
     */
    private static void shiftRanks(int i) {
        // The unit's rank is read before the loop because the loop lowers only ranks strictly
        // above it, so the unit itself is never changed.
        int stage = units[i].getCount();
        int count = countUnitsOfType(units[i].typeId);
        // A unit alone in its type has no higher ranks to shift.
        if (count <= 1) {
            return;
        }
        int maxIndex = -1;
        int minIndex = -1;
        int target = units[i].getStage();
        for (int j = 0; j < units.length; j++) {
            // Each same-type unit ranked above the given unit drops one rank, even if it is then
            // skipped as being at max stage.
            if ((units[j] == null) || (units[j].typeId != units[i].typeId) || (units[j].getCount() <= stage)) {
                continue;
            }
            units[j].setCount(units[j].getCount() - 1);
            if (units[j].isMaxStage()) {
                continue;
            }
            // The first eligible unit takes maxIndex, and a later one replaces it if its rank is
            // lower. A unit whose rank is at least maxIndex's becomes minIndex when it has the
            // lowest rank seen so far.
            if ((maxIndex >= 0) && (units[j].getCount() >= units[maxIndex].getCount())) {
                if ((minIndex < 0) || (units[j].getCount() < units[minIndex].getCount())) {
                    minIndex = j;
                }
            } else {
                maxIndex = j;
            }
        }
        // The minIndex growth is computed from maxIndex's stage before maxIndex grows, so these
        // two steps must keep this order.
        if (minIndex > 0) {
            units[minIndex].growBy(target - (3 - units[maxIndex].getStage()));
        }
        if (maxIndex > 0) {
            units[maxIndex].growBy(target);
        }
    }

    /** Sets a unit's rank from its index. */
    private static void setRank(int i) {
        // The rank comes from the array position, so slot 5 gets rank 4.
        units[i].setCount(i - 1);
    }

    /**
     * Lowers the rank of same-type units above the given unit.
     * @param i unit index
     */
    private static void compactRanks(int i) {
        // Same rank shift as shiftRanks without handing on stage: ranks 0, 1, 2, 3 with the given
        // unit at 1 become 0, 1, 1, 2, leaving the given unit sharing its rank until it leaves.
        int stage = units[i].getCount();
        int count = countUnitsOfType(units[i].typeId);
        if (count <= 1) {
            return;
        }
        for (int j = 0; j < units.length; j++) {
            if ((units[j] == null) || (units[j].typeId != units[i].typeId) || (units[j].getCount() <= stage)) {
                continue;
            }
            units[j].setCount(units[j].getCount() - 1);
        }
    }

    /**
     * Reads the seed for the given slot and loads the game data.
     * @param state slot selection
     */
    private void setDifficulty(int state) {
        // States 2 to 5 pick the slot seed eight bytes apart from offset 73; any other state keeps
        // the current gameSeed.
        if (state == 2) {
            gameSeed = readLongAt(saveBuffer2, 73);
        } else if (state == 3) {
            gameSeed = readLongAt(saveBuffer2, 81);
        } else if (state == 4) {
            gameSeed = readLongAt(saveBuffer2, 89);
        } else if (state == 5) {
            gameSeed = readLongAt(saveBuffer2, 97);
        }
        // The loaders run in a fixed order, and splitSections copies out of packedBuffer into the
        // chunk arrays, so both must exist when it runs last.
        loadObjects();
        loadTables();
        parseLevel();
        splitSections();
    }

    /**
     * Removes kind 3 units and the sprites of all units except kind 8.
     */
    private static void updateAllUnits() {
        // Kind 3 units are removed outright, kind 8 units are untouched, and every other unit
        // loses only its sprite.
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                if (units[i].kind == 3) {
                    removeUnit(i);
                } else if (units[i].kind != 8) {
                    removeSprite(i);
                }
            }
        }
    }

    /**
     * Checks the saved flag for the given slot.
     * @param state slot selection
     */
    private static boolean isFlagSet(int state) {
        // Slot flags sit at bytes 53 to 56 for states 2 to 5, the same order as the slot seeds; an
        // unknown state, a missing buffer or a short buffer all give false.
        int index = -1;
        if (state == 2) {
            index = 53;
        } else if (state == 3) {
            index = 54;
        } else if (state == 4) {
            index = 55;
        } else if (state == 5) {
            index = 56;
        }
        if ((index != -1) && (saveBuffer2 != null) && (index < saveBuffer2.length)) {
            if (saveBuffer2[index] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Load saved header into runtime variables.
     */
    private static void loadHeader() {
        // Only a null or empty buffer is refused; every other read uses fixed offsets up to byte
        // 72.
        if ((saveBuffer2 == null) || (saveBuffer2.length < 1)) {
            return;
        }
        gameSeed = readLongAt(saveBuffer2, 0);
        demoMode = (saveBuffer2[8] == 1);
        turnCounter = readIntAt(saveBuffer2, 17);
        // bonusCount must be read before lastBuildIndex, which is derived from it through
        // getWaveSpawnCount.
        bonusCount = readIntAt(saveBuffer2, 9);
        alertTimer = readIntAt(saveBuffer2, 13);
        actionState = readIntAt(saveBuffer2, 21);
        actionX = readIntAt(saveBuffer2, 25);
        lastBuildIndex = getWaveSpawnCount(bonusCount);
        // These two are reset to zero rather than restored from the save.
        bubbleFrames = 0;
        cursorZ = 0;
        fogEnabled = (saveBuffer2[44] == 1);
        hasBuiltFarm = (saveBuffer2[47] == 1);
        fastMode = (saveBuffer2[48] == 1);
        hasBuiltMine = (saveBuffer2[45] == 1);
        hasBuiltPort = (saveBuffer2[46] == 1);
        // The assignment inside the condition stores the flag, and the cursor position is loaded
        // only when it is set; otherwise cursorCol and cursorRow keep their earlier values.
        if (ended = (saveBuffer2[35] == 1)) {
            cursorCol = readIntAt(saveBuffer2, 36);
            cursorRow = readIntAt(saveBuffer2, 40);
        }
        allowDiagonal = (saveBuffer2[49] == 1);
        allowRetreat = (saveBuffer2[50] == 1);
        allowCapture = (saveBuffer2[51] == 1);
        allowRepeat = (saveBuffer2[52] == 1);
        groupOffset1 = readIntAt(saveBuffer2, 57);
        groupOffset2 = readIntAt(saveBuffer2, 61);
        groupOffset3 = readIntAt(saveBuffer2, 65);
        groupOffset4 = readIntAt(saveBuffer2, 69);
    }

    /**
     * Split packed data into its chunks.
     */
    private static void splitSections() {
        // Each chunk starts where the previous one ended; with lengths 10 and 20 chunk2 starts at
        // 10 and chunk3 at 30. A packedBuffer shorter than the total makes System.arraycopy throw
        // IndexOutOfBoundsException.
        int pos = 0;
        System.arraycopy(packedBuffer, pos, chunk1, 0, chunk1.length);
        pos += chunk1.length;
        System.arraycopy(packedBuffer, pos, chunk2, 0, chunk2.length);
        pos += chunk2.length;
        System.arraycopy(packedBuffer, pos, chunk3, 0, chunk3.length);
        pos += chunk3.length;
        System.arraycopy(packedBuffer, pos, chunk4, 0, chunk4.length);
        pos += chunk4.length;
        System.arraycopy(packedBuffer, pos, chunk5, 0, chunk5.length);
        pos += chunk5.length;
        System.arraycopy(packedBuffer, pos, chunk6, 0, chunk6.length);
        pos += chunk6.length;
        System.arraycopy(packedBuffer, pos, chunk7, 0, chunk7.length);
    }

    /**
     * Parse the grid size and the 12-byte slot records of the level data.
     */
    private static void parseLevel() {
        // The short at offset 0 is the end bound of the record loop below.
        short mapNameLen = readShortAt(levelData2, 0);
        byte size = levelData2[2];
        // A negative size byte leaves gridSize, gridStep and gridBytesPerRow as they were.
        if (size >= 0) {
            gridSize = size;
            gridStep = 1;
            // The division rounds up, so a size of 10 gives 10 / 8 = 1 plus 1 for the remainder 2,
            // which is 2 bytes per row.
            gridBytesPerRow = gridSize / 8;
            int rem = gridSize % 8;
            if (rem > 0) {
                gridBytesPerRow++;
            }
        }
        int localTrapStart = 3;
        // Each 12-byte record holds bytes at +0, +1 and +3 and ints at +4 and +8. A record is read
        // whole whenever it starts before the end bound, even if it runs past it.
        while (localTrapStart < mapNameLen) {
            byte life = levelData2[localTrapStart];
            byte hitRange = levelData2[localTrapStart + 1];
            byte deathEffectId = levelData2[localTrapStart + 3];
            int deathEffectMin = readIntAt(levelData2, localTrapStart + 4);
            int deathEffectMax = readIntAt(levelData2, localTrapStart + 8);
            pushSlot(life, hitRange, deathEffectId, deathEffectMin, deathEffectMax);
            localTrapStart += 12;
        }
    }
}
