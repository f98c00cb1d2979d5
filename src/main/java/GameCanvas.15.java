/*
 * Rebuilds game objects from a serialized record stream and saves the game's counters, tables and
 * per-slot records back into static byte buffers. loadObjects walks levelData and respawns each
 * record through Unit.spawnNoPlacement, and loadTables reads the int tables back out of
 * decodeLzmaBlock. flushCommandsAndSave first drains the queued commands into turnCounter, then
 * picks a save path from campaignStage; that path fills saveBuffer2, levelData2 and
 * decodeLzmaBlock and ends in packBuffers. All state lives in static fields shared by these
 * methods. saveTables and loadTables must walk the tables in the same order at four bytes per
 * element, or every value after the first mismatch shifts.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running;
    private static int currentLevel2;
    private static int cameraY2;
    private static int currentScene;
    private static Sprite currentMenu;
    private static Sprite currentLayer;
    private static int gameState;
    private static int dialogStage;
    /**
     * Unit table indexed by the slot numbers that Unit.spawnNoPlacement returns; command targets
     * also index into it.
     */
    public static Unit[] units;
    private static String message;
    static int canvasWidthPx;
    private static int[] levelTypes;
    private static int activeIndex;
    public static short[][] unitStats;
    public static short[][] unitCosts;
    private static boolean busy;
    public static boolean hasSave;
    private static int cameraX3;
    private static int touchStartX;
    private static int touchStartY;
    private static int scrollX;
    private static int scrollY;
    private static int retreatDx;
    private static int retreatDy;
    private static int frameTimer;
    private static int bonusCount;
    private static int alertTimer;
    private static int turnCounter;
    private static int bubbleFrames;
    private static int cursorIndex;
    private static byte buttonRow;
    /**
     * Fixed-layout save area: the three counters sit at offsets 9, 13 and 17, the per-stage flag
     * bytes at 53 to 56, and the per-stage timestamps at 73, 81, 89 and 97.
     */
    private static byte[] saveBuffer2;
    /**
     * Record stream read by loadObjects; its leading short is the byte bound that the record loop
     * checks against.
     */
    private static byte[] levelData;
    private static byte[] levelData2;
    public static byte[] decodeLzmaBlock;
    private static byte[] packedBuffer;
    public static int campaignStage;
    /**
     * commandType and commandTarget are parallel queue arrays, and commandIndex points at the head
     * entry processed by flushCommandsAndSave.
     */
    private static int[] commandType;
    private static int[] commandTarget;
    private static int commandIndex;
    /**
     * Parallel per-slot arrays written by saveRecords, always through wrapSlotIndex, so all five
     * must cover the same index range.
     */
    private static int[] recordKinds;
    private static int[] cellLinks;
    private static int[] recordFlags;
    private static int[] ammoCount;
    private static int[] angleToUnit;
    private static int gridSize;
    public static int[] buildingType;
    private static int[] menuOrder;
    public static int[] unitLevels;
    private static int[] attackCount;
    private static int[] defendCount;
    private static int[] healCount;
    private static int[] levelTimes;
    private static int[] earnings;
    public static int currentLevel;
    /**
     * The seven chunks are concatenated in numeric order into packedBuffer by packBuffers.
     */
    private static byte[] chunk1;
    private static byte[] chunk2;
    private static byte[] chunk3;
    private static byte[] chunk4;
    private static byte[] chunk5;
    private static byte[] chunk6;
    private static byte[] chunk7;
    private static int extraA;
    private static int extraB;
    private static int extraC;
    private static int[] hitCounts;
    private static int[] stateFlagsB;
    static GameCanvas instance;
    private static Hashtable cache;

    // Rebuilds the units from the serialized object records in levelData.
    private static void loadObjects() {
        // Each record has a 16-byte header (kind at +0, ref short at +1, tint at +3, then flags,
        // mode and group ints at +4, +8 and +12) followed by a payload whose length depends on the
        // kind.
        short count = readShortAt(levelData, 0);
        int i = 2;
        // A record is decoded only while its header starts early enough to end before offset
        // count; reading resumes at offset 2, just past the short holding count.
        while (i + 16 < count) {
            byte kind = levelData[i];
            short ref = readShortAt(levelData, i + 1);
            byte tint = levelData[i + 3];
            int flags = readIntAt(levelData, i + 4);
            int mode = readIntAt(levelData, i + 8);
            int group = readIntAt(levelData, i + 12);
            int i2 = i + 16;
            // Kind 4 carries a 2-byte payload holding only the two spawn bytes, so the record is
            // 18 bytes long.
            if (kind == 4) {
                int idx = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2], levelData[i2 + 1]);
                units[idx].setFlags(flags);
                units[idx].mode = mode;
                units[idx].setGroup(group);
                units[idx].tint = tint;
                i = i2 + 2;
            } else if (kind == 3) {
                // Kind 3 keeps its two spawn bytes at the end of a 14-byte payload, at +12 and
                // +13, after the stage bytes and an 8-byte long.
                int idx2 = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2 + 12], levelData[i2 + 12 + 1]);
                units[idx2].setFlags(flags);
                units[idx2].setGroup(group);
                units[idx2].mode = mode;
                byte stage = levelData[i2];
                units[idx2].setStage2(levelData[i2 + 1]);
                units[idx2].setProgress(levelData[i2 + 2]);
                units[idx2].busy = levelData[i2 + 3] == 1;
                // A stage byte of -1 skips the tick restore, leaving counter as spawned.
                if (stage != -1) {
                    units[idx2].setStageAndTicks(stage, 0, readLongAt(levelData, i2 + 4));
                    if (!units[idx2].isSelected()) {
                        units[idx2].addTicks(0L);
                    }
                    units[idx2].setStage2(levelData[i2 + 1]);
                    units[idx2].getAction();
                    // Rebuilds the accumulated counter from whole progress steps plus leftover
                    // ticks, capped at seven steps; for example with getCostA 100, progress 3 and
                    // ticks 40 give 340, while progress 8 gives 800, clamped to 700.
                    long full = (units[idx2].progress * Unit.getCostA(stage)) + units[idx2].ticks;
                    if (full > 7 * Unit.getCostA(stage)) {
                        full = 7 * Unit.getCostA(stage);
                    }
                    units[idx2].counter = (int) full;
                }
                units[idx2].setPartFrame(units[idx2].stage2);
                units[idx2].team = 4;
                units[idx2].tint = tint;
                i = i2 + 14;
            } else if (kind == 2) {
                // Kind 2 reads its spawn bytes at +11 and +12; +1 and +2 hold count and rank, +3
                // to +10 a long, +13 to +16 timeout and +17 skipTick, and the byte at +0 is not
                // read.
                int idx3 = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2 + 11], levelData[i2 + 12]);
                units[idx3].setFlags(flags);
                units[idx3].mode = mode;
                units[idx3].setGroup(group);
                units[idx3].setCountAndSave(levelData[i2 + 1]);
                units[idx3].setRankAndRedraw(levelData[i2 + 2]);
                units[idx3].addTicks(readLongAt(levelData, i2 + 3));
                units[idx3].timeout = readIntAt(levelData, i2 + 13);
                units[idx3].skipTick = 1 == levelData[i2 + 17];
                if (!units[idx3].isSelected()) {
                    units[idx3].addTicks(0L);
                }
                placeUnit(units[idx3]);
                units[idx3].placed = true;
                units[idx3].tint = tint;
                // Highlighted units carry six extra ints after the base 18 payload bytes, so the
                // payload grows to 42 bytes.
                if (units[idx3].isHighlighted()) {
                    units[idx3].setBounds(readIntAt(levelData, i2 + 18), readIntAt(levelData, i2 + 22), readIntAt(levelData, i2 + 26), readIntAt(levelData, i2 + 30), readIntAt(levelData, i2 + 34), readIntAt(levelData, i2 + 38));
                    i = i2 + 42;
                } else {
                    i = i2 + 18;
                }
                // resetUnit runs last, after placement and the optional bounds, so it sees the
                // fully restored unit.
                resetUnit(idx3);
            } else if (kind == 1) {
                int idx4 = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2], levelData[i2 + 1]);
                units[idx4].setFlags(flags);
                units[idx4].mode = mode;
                units[idx4].setGroup(group);
                // A variant that differs from the spawned one swaps width and height, so the
                // footprint matches the saved variant before placeUnit runs.
                if (units[idx4].variant != levelData[i2 + 2]) {
                    units[idx4].variant = levelData[i2 + 2];
                    int temp = units[idx4].height;
                    units[idx4].height = units[idx4].width;
                    units[idx4].width = temp;
                }
                units[idx4].quantity = levelData[i2 + 3];
                units[idx4].idleTime = readLongAt(levelData, i2 + 4);
                if (!units[idx4].isSelected()) {
                    units[idx4].idleTime = units[idx4].idleTime;
                }
                units[idx4].hp = levelData[i2 + 12];
                units[idx4].state = levelData[i2 + 13];
                units[idx4].setCount(readIntAt(levelData, i2 + 14));
                // placeUnit runs after the dimensions and state are restored but before the
                // variable-length tail is read.
                placeUnit(units[idx4]);
                units[idx4].placed = true;
                units[idx4].tint = tint;
                // The base kind-1 payload is 18 bytes; what follows depends on the type and is
                // either queue entries, two upgrade bytes or nothing.
                int i3 = i2 + 18;
                if (isSpecialKind(units[idx4].typeId)) {
                    if (units[idx4].hasWaiting()) {
                        // Each waiting queue entry takes 17 bytes (an int, a byte, an int and an
                        // 8-byte long), so three entries add 51 bytes; slot 0 of each entry is
                        // always set to 1.
                        for (int j = 0; j < units[idx4].getQuantity(); j++) {
                            units[idx4].queue[j][0] = 1;
                            units[idx4].queue[j][1] = readIntAt(levelData, i3);
                            units[idx4].queue[j][2] = levelData[i3 + 4];
                            units[idx4].queue[j][3] = readIntAt(levelData, i3 + 5);
                            units[idx4].queueTimes[j] = readLongAt(levelData, i3 + 9);
                            i3 += 17;
                        }
                    }
                    // State 2 starts part 2 on animation 9, and any other state clears it to -1.
                    if (units[idx4].state == 2) {
                        units[idx4].setPartAnim(2, 9, -1);
                        i = i3;
                    } else {
                        units[idx4].setPartAnim(2, -1, -1);
                        i = i3;
                    }
                } else {
                    if (hasUpgrade(units[idx4].typeId)) {
                        units[idx4].setStage(levelData[i3]);
                        units[idx4].setWorkTime(levelData[i3 + 1]);
                        i3 += 2;
                    }
                    i = i3;
                }
            } else if (kind == 6) {
                // Kind 6 uses the full 18-byte payload: the timer int sits at +3, the six flag
                // bytes at +8 to +13, and the timeout int at +14 to +17.
                int idx5 = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2], levelData[i2 + 1]);
                units[idx5].setFlags(flags);
                units[idx5].mode = mode;
                units[idx5].setGroup(group);
                units[idx5].subState = levelData[i2 + 2];
                units[idx5].timer = readIntAt(levelData, i2 + 3);
                units[idx5].timeout = readIntAt(levelData, i2 + 14);
                units[idx5].stepCounter = levelData[i2 + 7];
                units[idx5].done = 1 == levelData[i2 + 8];
                units[idx5].alerted = 1 == levelData[i2 + 9];
                units[idx5].fast = 1 == levelData[i2 + 10];
                units[idx5].slow = 1 == levelData[i2 + 11];
                units[idx5].enraged = 1 == levelData[i2 + 12];
                units[idx5].skipTick = 1 == levelData[i2 + 13];
                placeUnit(units[idx5]);
                units[idx5].placed = true;
                units[idx5].tint = tint;
                i = i2 + 18;
            } else if (kind == 9) {
                int idx6 = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2], levelData[i2 + 1]);
                units[idx6].setFlags(flags);
                units[idx6].mode = mode;
                units[idx6].setGroup(group);
                placeUnit(units[idx6]);
                units[idx6].placed = true;
                units[idx6].tint = tint;
                // Only type 60 gets a frame chosen from campaignStage: stages 2 and 3 use frame 0,
                // stage 4 uses frame 2, stage 5 uses frame 1, and any other stage keeps the
                // spawned frame.
                if (units[idx6] != null && units[idx6].parts != null && units[idx6].typeId == 60) {
                    if (campaignStage == 2 || campaignStage == 3) {
                        units[idx6].parts[0].setFrame(0);
                    }
                    if (campaignStage == 4) {
                        units[idx6].parts[0].setFrame(2);
                    }
                    if (campaignStage == 5) {
                        units[idx6].parts[0].setFrame(1);
                    }
                }
                i = i2 + 2;
            } else if (kind == 7) {
                // Kind 7 carries a 3-byte payload, and here the variant swap happens before the
                // flags are applied.
                int idx7 = Unit.spawnNoPlacement(kind, ref, 0, levelData[i2], levelData[i2 + 1]);
                if (units[idx7].variant != levelData[i2 + 2]) {
                    units[idx7].variant = levelData[i2 + 2];
                    int temp2 = units[idx7].height;
                    units[idx7].height = units[idx7].width;
                    units[idx7].width = temp2;
                }
                units[idx7].setFlags(flags);
                units[idx7].mode = mode;
                units[idx7].setGroup(group);
                placeUnit(units[idx7]);
                units[idx7].placed = true;
                units[idx7].tint = tint;
                i = i2 + 3;
            } else {
                // An unknown kind skips only the 16-byte header, so any payload bytes it has are
                // read as the next record's header.
                i = i2;
            }
        }
    }

    private void loadTables() {
        // The tables must already exist, because their lengths decide how many ints are read and
        // where each table starts.
        initLevelTables();
        byte[] data = decodeLzmaBlock;
        currentLevel = readIntAt(data, 0);
        // The tables follow currentLevel back to back; for example, with 10 building types,
        // menuOrder starts at byte 44.
        int off2 = 0 + 4;
        for (int i = 0; i < buildingType.length; i++) {
            buildingType[i] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i2 = 0; i2 < menuOrder.length; i2++) {
            menuOrder[i2] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i3 = 0; i3 < unitLevels.length; i3++) {
            unitLevels[i3] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i4 = 0; i4 < attackCount.length; i4++) {
            attackCount[i4] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i5 = 0; i5 < defendCount.length; i5++) {
            defendCount[i5] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i6 = 0; i6 < healCount.length; i6++) {
            healCount[i6] = readIntAt(data, off2);
            off2 += 4;
        }
        for (int i7 = 0; i7 < levelTimes.length; i7++) {
            levelTimes[i7] = readIntAt(data, off2);
            off2 += 4;
        }
        // Reading stops after earnings, so the extra values and the two trailing arrays that
        // saveTables appends are not restored here.
        for (int i8 = 0; i8 < earnings.length; i8++) {
            earnings[i8] = readIntAt(data, off2);
            off2 += 4;
        }
    }

    public final void flushCommandsAndSave() {
        // Pending actions are finished before the queue is drained, so their effects are in place
        // before saving.
        if (gameState == 4 || (gameState == 1 && dialogStage == 4)) {
            finishAction();
        }
        // Loops until the queue is empty, consuming one head entry per pass, and only then saves
        // according to campaignStage.
        while (true) {
            if (!isQueueEmpty2()) {
                switch (commandType[commandIndex]) {
                    case 1:
                        cursorIndex = commandTarget[commandIndex];
                        if (cursorIndex != -1) {
                            // A type-1 target whose stage2 is still -1 is removed, and the target
                            // always adds 10 to turnCounter.
                            if (units[cursorIndex].stage2 == -1) {
                                removeUnit(cursorIndex);
                            }
                            turnCounter += 10;
                            break;
                        }
                        break;
                    case 2:
                        cursorIndex = commandTarget[commandIndex];
                        if (cursorIndex != -1) {
                            // The amount comes from the stats of activeIndex, not of the targeted
                            // unit.
                            turnCounter += unitStats[activeIndex][1];
                            break;
                        }
                        break;
                    case 4:
                        cursorIndex = commandTarget[commandIndex];
                        if (cursorIndex != -1) {
                            Unit unit = units[cursorIndex];
                            if (unit != null) {
                                // Only type 12 (adds 30) and type 4 (adds 90) change turnCounter;
                                // other types, null units and a -1 target add nothing.
                                if (unit.typeId == 12) {
                                    turnCounter += 30;
                                    break;
                                } else if (unit.typeId == 4) {
                                    turnCounter += 90;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                popQueue();
            } else if (campaignStage == 1) {
                // Stage 1 alone calls saveStage and skips the per-stage flag and timestamp writes;
                // stages 2 to 5 go through saveStageState.
                saveStage();
                saveRecords();
                saveCounters();
                saveTables();
                packBuffers();
                finishStage(1);
                return;
            } else if (campaignStage == 2) {
                saveStageState(2);
                finishStage(2);
                return;
            } else if (campaignStage == 3) {
                saveStageState(3);
                finishStage(3);
                return;
            } else if (campaignStage == 4) {
                saveStageState(4);
                finishStage(4);
                return;
            } else if (campaignStage == 5) {
                saveStageState(5);
                finishStage(5);
                return;
            } else {
                return;
            }
        }
    }

    private void saveStageState(int stage) {
        // The three counters take four bytes each at 9, 13 and 17; a stage outside 2 to 5 writes
        // only these before the shared save steps.
        writeInt(saveBuffer2, 9, bonusCount);
        writeInt(saveBuffer2, 13, alertTimer);
        writeInt(saveBuffer2, 17, turnCounter);
        if (stage == 2) {
            // Each later stage moves the flag byte up by one and the timestamp up by eight, so
            // stage 5 uses 56 and 97.
            writeByte(saveBuffer2, 53, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 73, System.currentTimeMillis());
        } else if (stage == 3) {
            writeByte(saveBuffer2, 54, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 81, System.currentTimeMillis());
        } else if (stage == 4) {
            writeByte(saveBuffer2, 55, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 89, System.currentTimeMillis());
        } else if (stage == 5) {
            writeByte(saveBuffer2, 56, (byte) (hasSave ? 1 : 0));
            writeLong(saveBuffer2, 97, System.currentTimeMillis());
        }
        saveRecords();
        saveCounters();
        saveTables();
        packBuffers();
    }

    private static void packBuffers() {
        int total = chunk1.length + chunk2.length + chunk3.length + chunk4.length + chunk5.length + chunk6.length + chunk7.length;
        // The buffer is only ever grown, so it can be longer than total and keep stale bytes past
        // the end of the concatenation.
        if (packedBuffer == null || packedBuffer.length < total) {
            packedBuffer = new byte[total];
        }
        // Each chunk starts at the sum of the lengths before it; for example, with chunk1 of 10
        // bytes and chunk2 of 20, chunk3 starts at offset 30.
        int off = 0 + chunk1.length;
        System.arraycopy(chunk1, 0, packedBuffer, 0, chunk1.length);
        int off2 = off + chunk2.length;
        System.arraycopy(chunk2, 0, packedBuffer, off, chunk2.length);
        int off3 = off2 + chunk3.length;
        System.arraycopy(chunk3, 0, packedBuffer, off2, chunk3.length);
        int off4 = off3 + chunk4.length;
        System.arraycopy(chunk4, 0, packedBuffer, off3, chunk4.length);
        int off5 = off4 + chunk5.length;
        System.arraycopy(chunk5, 0, packedBuffer, off4, chunk5.length);
        int off6 = off5 + chunk6.length;
        System.arraycopy(chunk6, 0, packedBuffer, off5, chunk6.length);
        System.arraycopy(chunk7, 0, packedBuffer, off6, chunk7.length);
    }

    private static void saveTables() {
        // The size is four bytes for each of three fixed values and each row of unitStats and
        // unitCosts, plus 1164; for example, 20 and 20 rows give 172 + 1164 = 1336.
        int total = ((3 + unitStats.length + unitCosts.length) << 2) + 1164;
        // An existing block that is at least total bytes long is reused as is.
        if (decodeLzmaBlock == null || total > decodeLzmaBlock.length || total > decodeLzmaBlock.length + 100) {
            decodeLzmaBlock = new byte[total];
        }
        byte[] data = decodeLzmaBlock;
        // The writes follow loadTables field for field, so changing the order or size of any table
        // here means changing loadTables too.
        writeInt(data, 0, currentLevel);
        int off2 = 0 + 4;
        for (int i = 0; i < buildingType.length; i++) {
            writeInt(data, off2, buildingType[i]);
            off2 += 4;
        }
        for (int i2 = 0; i2 < menuOrder.length; i2++) {
            writeInt(data, off2, menuOrder[i2]);
            off2 += 4;
        }
        for (int i3 = 0; i3 < unitLevels.length; i3++) {
            writeInt(data, off2, unitLevels[i3]);
            off2 += 4;
        }
        for (int i4 = 0; i4 < attackCount.length; i4++) {
            writeInt(data, off2, attackCount[i4]);
            off2 += 4;
        }
        for (int i5 = 0; i5 < defendCount.length; i5++) {
            writeInt(data, off2, defendCount[i5]);
            off2 += 4;
        }
        for (int i6 = 0; i6 < healCount.length; i6++) {
            writeInt(data, off2, healCount[i6]);
            off2 += 4;
        }
        for (int i7 = 0; i7 < levelTimes.length; i7++) {
            writeInt(data, off2, levelTimes[i7]);
            off2 += 4;
        }
        for (int i8 = 0; i8 < earnings.length; i8++) {
            writeInt(data, off2, earnings[i8]);
            off2 += 4;
        }
        // These values and the two arrays after them are written after earnings, at the tail of
        // the block.
        writeInt(data, off2, extraC);
        int off3 = off2 + 4;
        writeInt(data, off3, extraA);
        int off4 = off3 + 4;
        writeInt(data, off4, extraB);
        int i9 = off4 + 4;
        for (int i10 = 0; i10 < hitCounts.length; i10++) {
            writeInt(data, i9, hitCounts[i10]);
            i9 += 4;
        }
        for (int i11 = 0; i11 < stateFlagsB.length; i11++) {
            writeInt(data, i9, stateFlagsB[i11]);
            i9 += 4;
        }
    }

    // Layout: total length (short), grid size (byte), then 12 bytes per slot.
    private static void saveRecords() {
        // Holds 12 bytes for each slot plus the 3-byte header; for example, 5 slots need 63 bytes.
        int total = getSlotCount() * 12 + 3;
        // Reallocates when the buffer is missing, too small, or more than 100 bytes larger than
        // needed, keeping its length between total and total + 100.
        if (levelData2 == null || levelData2.length < total || levelData2.length > total + 100) {
            levelData2 = new byte[total];
        }
        byte[] data = levelData2;
        // The stored length is total, not the array length, so a reader can ignore any slack bytes
        // at the end.
        writeShort(data, 0, (short) total);
        writeByte(data, 2, (byte) gridSize);
        int i2 = 3;
        for (int i3 = 0; i3 < getSlotCount(); i3++) {
            // Each slot is stored as kind byte, cellLinks short, flags byte, then the two ints at
            // +4 and +8; the casts truncate values that do not fit in a byte or short.
            writeByte(data, i2, (byte) recordKinds[wrapSlotIndex(i3)]);
            writeShort(data, i2 + 1, (short) cellLinks[wrapSlotIndex(i3)]);
            writeByte(data, i2 + 3, (byte) recordFlags[wrapSlotIndex(i3)]);
            writeInt(data, i2 + 4, ammoCount[wrapSlotIndex(i3)]);
            writeInt(data, i2 + 8, angleToUnit[wrapSlotIndex(i3)]);
            i2 += 12;
        }
    }

    private static void clearStageFlag(int stage) {
        // Maps stages 2 to 5 to the same flag bytes 53 to 56 that saveStageState sets; any other
        // stage writes nothing.
        int off = stage == 2 ? 53 : stage == 3 ? 54 : stage == 4 ? 55 : stage == 5 ? 56 : -1;
        if (off != -1) {
            writeByte(saveBuffer2, off, (byte) 0);
        }
        // This tests campaignStage, not the argument, so hasSave stays set whenever the campaign
        // is at stage 1, whatever stage was cleared.
        if (campaignStage != 1) {
            hasSave = false;
        }
    }
}
