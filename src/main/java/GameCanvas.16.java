/*
 * Keeps the game's global state in static fields and persists it through MIDP record stores.
 * packGameState and packUnits flatten the globals and the unit array into byte blocks.
 * saveLevelBlock copies those blocks into the twelve-slot table getWidth through storeLevelBlock,
 * and writeSaveData joins that table and unitFlags into the single record of store "Q".
 * loadSaveData rebuilds the table from that record, and loadLevelBlock points the working buffers
 * back at the stored slots. clearRecords must run before any slot is touched, because getWidth
 * starts out null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean running;
	private static int currentScene;
	private static int langIndex;
	public static Unit[] units;
	static int canvasHeightPx;
	public static short[][] unitCosts;
	private static short[][] costTable;
	public static boolean hasSave;
	private static boolean cameraMoved;
	private static boolean ended;
	private static Dialog activeMenu;
	private static boolean fogEnabled;
	private static boolean hasBuiltFarm;
	private static boolean hasBuiltMine;
	private static boolean hasBuiltPort;
	private static boolean fastMode;
	private static int actionX;
	private static int actionState;
	/**
	 * Fixed at 12 by setupLayout, which builds every derived coordinate from it; it is also saved
	 * as one byte at offset 105 of the state block.
	 */
	private static byte actionCode;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int panelWidth;
	private static int boardHeight;
	/**
	 * Four values in the order originX, originY, mapTilesX, originY, rebuilt on each setupLayout
	 * call.
	 */
	private static int[] anchorPoints;
	private static int retreatDx;
	private static int retreatDy;
	private static int pressFrames;
	private static int holdFrames;
	public static int pointerStartY;
	public static int langCode;
	private static int keysDown;
	private static int bonusCount;
	private static int alertTimer;
	private static int turnCounter;
	private static short[][] currentTable;
	public static int mapSize;
	public static boolean demoMode;
	private static int cursorCol;
	private static int cursorRow;
	private static byte[] decodeLength;
	/**
	 * Holds the 234-byte global state block from packGameState; it is stored in slot 2 of the
	 * table.
	 */
	private static byte[] saveBuffer2;
	/**
	 * Holds the unit block built by packUnits; it is stored in slot 5 for blockId 1 and in slots
	 * 9–12 for blockIds 2–5.
	 */
	private static byte[] levelData;
	private static byte[] levelData2;
	public static byte[] decodeLzmaBlock;
	private static byte[] packedBuffer;
	/**
	 * The twelve persisted blocks, indexed by slot number minus one; a null entry is an empty slot
	 * and is written as a zero length.
	 */
	private static byte[][] getWidth;
	/**
	 * Set by clearRecords; loadLevelBlock refuses to restore anything until the table has been
	 * created.
	 */
	private static boolean isMenuInit;
	/**
	 * True once a save or load has filled the table; writeSaveData deletes the store first when it
	 * is false.
	 */
	private static boolean isContinueAvailable;
	public static int campaignStage;
	private static boolean allowDiagonal;
	private static boolean allowRetreat;
	private static boolean allowCapture;
	private static boolean allowRepeat;
	private static int groupOffset1;
	private static int groupOffset2;
	private static int groupOffset3;
	private static int groupOffset4;
	/**
	 * Raw bytes appended after the twelve blocks in the saved record; the load and the write must
	 * agree on its length.
	 */
	private static byte[] unitFlags;
	private static String menuLabel;
	public static int originX;
	public static int originY;
	private static int mapTilesX;
	private static int mapTilesY;
	/**
	 * Written as 4-byte values from offset 118, so at most 29 entries fit in the 234-byte block
	 * (118 + 29 * 4 = 234).
	 */
	private static int[] counters;
	private static int offsetA;
	private static int offsetB;
	private static int offsetC;

    // Packs the global game state into the fixed-size 234-byte block.
    private static void packGameState()
    {
        // Reallocates only when the existing block is missing or has a different size. Bytes the
        // code below does not write (29–34, 53–56, 73–104) therefore keep whatever the previous
        // pack or a loaded block left there.
        if(saveBuffer2 == null || saveBuffer2.length != 234)
            saveBuffer2 = new byte[234];
        // The long timestamp takes bytes 0–7, which is why the demo flag goes at byte 8 and the
        // 4-byte ints start at 9.
        writeNumber(saveBuffer2, 0, System.currentTimeMillis());
        if(demoMode)
            writeNumber(saveBuffer2, 8, (byte)1);
        else
            writeNumber(saveBuffer2, 8, (byte)0);
        writeNumber(saveBuffer2, 9, bonusCount);
        writeNumber(saveBuffer2, 13, alertTimer);
        writeNumber(saveBuffer2, 17, turnCounter);
        writeNumber(saveBuffer2, 21, actionState);
        writeNumber(saveBuffer2, 25, actionX);
        // The four group offsets take bytes 57–72, four bytes each.
        writeNumber(saveBuffer2, 57, groupOffset1);
        writeNumber(saveBuffer2, 61, groupOffset2);
        writeNumber(saveBuffer2, 65, groupOffset3);
        writeNumber(saveBuffer2, 69, groupOffset4);
        writeNumber(saveBuffer2, 35, ended ? (byte)1 : (byte)0);
        // Cursor bytes 36–43 are refreshed only when ended is set; otherwise they keep their
        // previous content.
        if(ended)
        {
            writeNumber(saveBuffer2, 36, cursorCol);
            writeNumber(saveBuffer2, 40, cursorRow);
        }
        // One byte per boolean in bytes 44–52. The write order differs from the offset order, so
        // keep the offsets, not the order, when changing the layout.
        writeNumber(saveBuffer2, 44, fogEnabled ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 47, hasBuiltFarm ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 48, fastMode ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 45, hasBuiltMine ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 46, hasBuiltPort ? (byte)1 : (byte)0);
        writeNumber(saveBuffer2, 49, allowDiagonal ? (byte)1 : (byte)0);
        if(allowRetreat)
            writeNumber(saveBuffer2, 50, (byte)1);
        else
            writeNumber(saveBuffer2, 50, (byte)0);
        if(allowCapture)
            writeNumber(saveBuffer2, 51, (byte)1);
        else
            writeNumber(saveBuffer2, 51, (byte)0);
        if(allowRepeat)
            writeNumber(saveBuffer2, 52, (byte)1);
        else
            writeNumber(saveBuffer2, 52, (byte)0);
        // actionCode takes one byte at 105, then offsetA, offsetB and offsetC take 4 bytes each at
        // 106–117, and the counters follow.
        writeNumber(saveBuffer2, 105, actionCode);
        writeNumber(saveBuffer2, 106, offsetA);
        writeNumber(saveBuffer2, 110, offsetB);
        writeNumber(saveBuffer2, 114, offsetC);
        for(int index = 0; index < counters.length; index++)
            writeNumber(saveBuffer2, 118 + index * 4, counters[index]);

    }

    // Serializes all units: first computes the buffer size, then writes each unit's record.
    private static void packUnits()
    {
        // The first pass only sizes the buffer, starting with the 2-byte length header.
        int length = 2;
        if(units != null)
        {
            for(int type = 0; type < units.length; type++)
            {
                if(units[type] == null)
                    continue;
                // This skip rule must match the one in the writing pass exactly; if the two passes
                // disagree, the offsets overrun or undershoot the allocated array.
                if(campaignStage == 1 && units[type].typeId == 30 && cameraMoved)
                    continue;
                // Every counted unit adds 16 bytes for the common header, and its kind adds a tail
                // on top. For example, one kind-4 unit and one kind-2 unit without timers give 2 +
                // 18 + 34 = 54 bytes.
                length += 16;
                if(units[type].kind == 4)
                    length += 2;
                else
                if(units[type].kind == 3)
                    length += 14;
                else
                if(units[type].kind == 2)
                {
                    // Kind 2 uses an 18-byte tail, plus 24 bytes for six 4-byte timers when they
                    // exist.
                    if(units[type].hasTimers())
                        length += 42;
                    else
                        length += 18;
                }
                else if(units[type].kind == 1)
                {
                    length += 18;
                    // Special kind-1 units reserve 17 bytes per queued order, counted by quantity.
                    // The writing pass emits one entry per queue slot whose flag is 1, so the two
                    // counts must be equal. For example, quantity 2 gives 16 + 18 + 34 = 68 bytes.
                    if(isSpecialKind(units[type].typeId) && units[type].hasWaiting())
                        length += units[type].quantity * 17;
                    else
                    if(hasUpgrade(units[type].typeId))
                        length += 2;
                } else
                if(units[type].kind == 6)
                    length += 18;
                else
                if(units[type].kind == 9)
                    length += 2;
                else
                if(units[type].kind == 7)
                    length += 3;
            }

        }
        levelData = new byte[length];
        // The header holds the total length as a short, so the (short) cast keeps only the low 16
        // bits of larger totals.
        writeNumber(levelData, 0, (short) levelData.length);
        int offset = 2;
        if(units != null)
        {
            for(int type = 0; type < units.length; type++)
            {
                if(units[type] == null)
                    continue;
                if(campaignStage == 1 && units[type].typeId == 30 && cameraMoved)
                    continue;
                if(units[type].kind == 4 || units[type].kind == 3 || units[type].kind == 2 || units[type].kind == 1 || units[type].kind == 6 || units[type].kind == 9 || units[type].kind == 7)
                {
                    // Header layout: kind at byte 0, typeId as a short at 1–2, tint at 3, flags at
                    // 4–7, mode at 8–11 and group at 12–15.
                    writeNumber(levelData, offset, units[type].kind);
                    writeNumber(levelData, offset + 1, (short)units[type].typeId);
                    writeNumber(levelData, offset + 3, units[type].tint);
                    writeNumber(levelData, offset + 4, units[type].flags);
                    writeNumber(levelData, offset + 8, units[type].mode);
                    writeNumber(levelData, offset + 12, units[type].group);
                    offset += 16;
                }
                if(units[type].kind == 4)
                {
                    writeNumber(levelData, offset, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[type].tileY);
                    offset += 2;
                } else
                if(units[type].kind == 3)
                {
                    // Kind 3 tail: stage, stage2, progress and busy at bytes 0–3, ticks in the 8
                    // bytes 4–11, then the tile coordinates at 12–13.
                    writeNumber(levelData, offset, (byte)units[type].stage);
                    writeNumber(levelData, offset + 1, units[type].stage2);
                    writeNumber(levelData, offset + 2, (byte)units[type].progress);
                    writeNumber(levelData, offset + 3, units[type].busy ? (byte)1 : (byte)0);
                    writeNumber(levelData, offset + 4, units[type].ticks);
                    writeNumber(levelData, offset + 12, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 13, (byte)units[type].tileY);
                    offset += 14;
                } else
                if(units[type].kind == 2)
                {
                    // Kind 2 tail: speedA at 0 and count at 1 (written out of order), rank at 2,
                    // ticks at 3–10, tiles at 11–12, timeout at 13–16 and skipTick at 17.
                    writeNumber(levelData, offset + 1, (byte)units[type].count);
                    writeNumber(levelData, offset, (byte)units[type].speedA);
                    writeNumber(levelData, offset + 2, (byte)units[type].rank);
                    writeNumber(levelData, offset + 3, units[type].ticks);
                    writeNumber(levelData, offset + 11, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 12, (byte)units[type].tileY);
                    writeNumber(levelData, offset + 13, units[type].timeout);
                    if(units[type].skipTick)
                        writeNumber(levelData, offset + 17, (byte)1);
                    else
                        writeNumber(levelData, offset + 17, (byte)0);
                    if(units[type].hasTimers())
                    {
                        // The six timers fill bytes 18–41, 4 bytes each, which matches the 42
                        // counted in the sizing pass.
                        writeNumber(levelData, offset + 18, units[type].timers[0]);
                        writeNumber(levelData, offset + 22, units[type].timers[1]);
                        writeNumber(levelData, offset + 26, units[type].timers[2]);
                        writeNumber(levelData, offset + 30, units[type].timers[3]);
                        writeNumber(levelData, offset + 34, units[type].timers[4]);
                        writeNumber(levelData, offset + 38, units[type].timers[5]);
                        offset += 42;
                    } else
                    {
                        offset += 18;
                    }
                } else
                if(units[type].kind == 1)
                {
                    // Kind 1 tail: tiles, variant and quantity at 0–3, idleTime at 4–11, hp at 12,
                    // state at 13 and getCount() at 14–17.
                    writeNumber(levelData, offset, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[type].tileY);
                    writeNumber(levelData, offset + 2, (byte)units[type].variant);
                    writeNumber(levelData, offset + 3, (byte)units[type].quantity);
                    writeNumber(levelData, offset + 4, units[type].idleTime);
                    writeNumber(levelData, offset + 12, (byte)units[type].hp);
                    writeNumber(levelData, offset + 13, (byte)units[type].state);
                    writeNumber(levelData, offset + 14, units[type].getCount());
                    offset += 18;
                    if(isSpecialKind(units[type].typeId))
                    {
                        if(units[type].hasWaiting())
                        {
                            // Only queue slots flagged 1 are written. Each entry takes 17 bytes:
                            // field 1 at 0–3, field 2 at 4, field 3 at 5–8 and queueTimes at 9–16.
                            for(int entry = 0; entry < units[type].queue.length; entry++)
                                if(units[type].queue[entry][0] == 1)
                                {
                                    writeNumber(levelData, offset, units[type].queue[entry][1]);
                                    writeNumber(levelData, offset + 4, (byte)units[type].queue[entry][2]);
                                    writeNumber(levelData, offset + 5, units[type].queue[entry][3]);
                                    writeNumber(levelData, offset + 9, units[type].queueTimes[entry]);
                                    offset += 17;
                                }

                        }
                    } else
                    if(hasUpgrade(units[type].typeId))
                    {
                        // Units that are not special but have an upgrade store their stage and
                        // work time as one byte each.
                        writeNumber(levelData, offset, (byte)units[type].getStage());
                        writeNumber(levelData, offset + 1, (byte)units[type].getWorkTime());
                        offset += 2;
                    }
                } else
                if(units[type].kind == 6)
                {
                    // Kind 6 tail: tiles and subState at 0–2, timer at 3–6, stepCounter at 7, six
                    // booleans at 8–13 and timeout at 14–17.
                    writeNumber(levelData, offset, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[type].tileY);
                    writeNumber(levelData, offset + 2, (byte)units[type].subState);
                    writeNumber(levelData, offset + 3, units[type].timer);
                    writeNumber(levelData, offset + 7, (byte)units[type].stepCounter);
                    writeNumber(levelData, offset + 14, units[type].timeout);
                    if(units[type].done)
                        writeNumber(levelData, offset + 8, (byte)1);
                    else
                        writeNumber(levelData, offset + 8, (byte)0);
                    if(units[type].alerted)
                        writeNumber(levelData, offset + 9, (byte)1);
                    else
                        writeNumber(levelData, offset + 9, (byte)0);
                    if(units[type].fast)
                        writeNumber(levelData, offset + 10, (byte)1);
                    else
                        writeNumber(levelData, offset + 10, (byte)0);
                    if(units[type].slow)
                        writeNumber(levelData, offset + 11, (byte)1);
                    else
                        writeNumber(levelData, offset + 11, (byte)0);
                    if(units[type].enraged)
                        writeNumber(levelData, offset + 12, (byte)1);
                    else
                        writeNumber(levelData, offset + 12, (byte)0);
                    if(units[type].skipTick)
                        writeNumber(levelData, offset + 13, (byte)1);
                    else
                        writeNumber(levelData, offset + 13, (byte)0);
                    offset += 18;
                } else
                if(units[type].kind == 9)
                {
                    writeNumber(levelData, offset, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[type].tileY);
                    offset += 2;
                } else
                if(units[type].kind == 7)
                {
                    writeNumber(levelData, offset, (byte)units[type].tileX);
                    writeNumber(levelData, offset + 1, (byte)units[type].tileY);
                    writeNumber(levelData, offset + 2, (byte)units[type].variant);
                    offset += 3;
                }
            }

        }
    }

    // Copies data into the 1-based block slot, reusing the existing array when the size matches.
    private static void storeLevelBlock(int slot, byte data[])
    {
        // Slot is 1-based, so only values 1–12 are valid. data must be non-null, because its
        // length is read.
        if(getWidth[slot - 1] != null && getWidth[slot - 1].length == data.length)
        {
            System.arraycopy(data, 0, getWidth[slot - 1], 0, data.length);
            return;
        }
        // When the sizes differ, the slot gets a fresh copy, so later changes to the caller's
        // buffer never reach the stored block.
        getWidth[slot - 1] = null;
        byte[] buffer = new byte[data.length];
        System.arraycopy(data, 0, buffer, 0, data.length);
        getWidth[slot - 1] = buffer;
    }

    /**
     * Resets the table to twelve empty slots and marks it as created. Continue data counts as
     * absent until a save or load fills it.
     */
    private static void clearRecords()
    {
        getWidth = new byte[12][];
        isMenuInit = true;
        isContinueAvailable = false;
    }

    // Reads the 12 length-prefixed blocks and the unit flags from record store "Q".
    private static boolean loadSaveData()
    {
        // Clearing first means any failure below leaves an empty table, with continue data marked
        // absent.
        clearRecords();
        try
        {
            RecordStore store;
            int count;
            // Exactly one record is expected. A store created fresh here has zero records, so the
            // method returns false.
            if((count = (store = RecordStore.openRecordStore("Q", true)).getNumRecords()) != 1)
                return false;
            byte[] buffer = store.getRecord(1);
            int offset = 0;
            for(int i = 0; i < 12; i++)
            {
                int length;
                // Each block is prefixed by a little-endian 4-byte length; zero marks an empty
                // slot, matching what writeSaveData writes for nulls.
                if((length = (buffer[offset++] & 0xff) | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset++] & 0xff) << 24) != 0)
                {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer, offset, data, 0, length);
                    offset += length;
                    getWidth[i] = data;
                } else
                {
                    getWidth[i] = null;
                }
            }

            // unitFlags is filled from the bytes that follow the twelve blocks.
            for(int i = 0; i < unitFlags.length; i++)
                unitFlags[i] = buffer[offset++];

            store.closeRecordStore();
            // With all slots empty, the record holds only 48 bytes of length headers plus the
            // flags. Continue data is assumed only when the record exceeds 50 bytes.
            if(buffer.length > 50)
                isContinueAvailable = true;
            else
                isContinueAvailable = false;
            return true;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        return false;
    }

    // Writes the 12 blocks (each prefixed with its little-endian length) and the unit flags to record store "Q".
    public static void writeSaveData()
    {
        // Deleting also calls clearRecords, which replaces the in-memory table. The record written
        // afterwards then contains only empty slots and the flags.
        if(!isContinueAvailable)
            deleteSaveData();
        // Each slot costs 4 header bytes plus its data. For example, slots holding 10 and 234
        // bytes give 48 + 244 = 292 bytes before the flags.
        int totalLen = 0;
        for(int i = 0; i < 12; i++)
        {
            if(getWidth[i] != null)
                totalLen += getWidth[i].length;
            totalLen += 4;
        }

        byte[] buffer = new byte[totalLen + unitFlags.length];
        int pos = 0;
        for(int i = 0; i < 12; i++)
        {
            byte data[];
            if((data = getWidth[i]) != null)
            {
                int len = data.length;
                buffer[pos++] = (byte)len;
                buffer[pos++] = (byte)(len >>> 8);
                buffer[pos++] = (byte)(len >>> 16);
                buffer[pos++] = (byte)(len >>> 24);
                System.arraycopy(data, 0, buffer, pos, len);
                pos += len;
            } else
            {
                buffer[pos++] = 0;
                buffer[pos++] = 0;
                buffer[pos++] = 0;
                buffer[pos++] = 0;
            }
        }

        for(int i = 0; i < unitFlags.length; i++)
            buffer[pos++] = unitFlags[i];

        try
        {
            RecordStore store;
            // Record 1 is created empty when the store has no records, so the setRecord call below
            // always has a target.
            if((store = RecordStore.openRecordStore("Q", true)).getNumRecords() < 1)
                store.addRecord(null, 0, 0);
            store.setRecord(1, buffer, 0, buffer.length);
            store.closeRecordStore();
            return;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Points the working buffers at stored slots. blockId 0 restores slot 1 only, and blockId 1
     * restores slots 1, 2, 3, 5, 6 and 7. blockIds 2–5 restore slots 2, 3, 6 and 7, plus slot 7 +
     * blockId into levelData when that blockId's flag is set. Every path returns false, so the
     * effect lies entirely in the fields assigned.
     */
    private static boolean loadLevelBlock(int blockId)
    {
        if(!isMenuInit || !isContinueAvailable)
            return false;
        if(blockId == 0)
            decodeLength = getWidth[1 - 1];
        else
        if(blockId == 1)
        {
            decodeLength = getWidth[1 - 1];
            saveBuffer2 = getWidth[2 - 1];
            levelData2 = getWidth[3 - 1];
            levelData = getWidth[5 - 1];
            decodeLzmaBlock = getWidth[6 - 1];
            packedBuffer = getWidth[7 - 1];
        } else
        if(blockId == 2)
        {
            saveBuffer2 = getWidth[2 - 1];
            levelData2 = getWidth[3 - 1];
            decodeLzmaBlock = getWidth[6 - 1];
            packedBuffer = getWidth[7 - 1];
            // The assignment inside the condition updates hasSave even when the flag is clear, so
            // a stale true value is reset.
            if(hasSave = isFlagSet(2))
                levelData = getWidth[9 - 1];
        } else
        if(blockId == 3)
        {
            saveBuffer2 = getWidth[2 - 1];
            levelData2 = getWidth[3 - 1];
            decodeLzmaBlock = getWidth[6 - 1];
            packedBuffer = getWidth[7 - 1];
            if(hasSave = isFlagSet(3))
                levelData = getWidth[10 - 1];
        } else
        if(blockId == 4)
        {
            saveBuffer2 = getWidth[2 - 1];
            levelData2 = getWidth[3 - 1];
            decodeLzmaBlock = getWidth[6 - 1];
            packedBuffer = getWidth[7 - 1];
            if(hasSave = isFlagSet(4))
                levelData = getWidth[11 - 1];
        } else
        if(blockId == 5)
        {
            saveBuffer2 = getWidth[2 - 1];
            levelData2 = getWidth[3 - 1];
            decodeLzmaBlock = getWidth[6 - 1];
            packedBuffer = getWidth[7 - 1];
            if(hasSave = isFlagSet(5))
                levelData = getWidth[12 - 1];
        }
        return false;
    }

    /**
     * Mirrors loadLevelBlock slot for slot. Every buffer it stores must be non-null, because
     * storeLevelBlock reads its length.
     */
    private static void saveLevelBlock(int blockId)
    {
        if(getWidth == null)
            clearRecords();
        if(blockId == 0)
        {
            // blockId 0 saves slot 1 only and leaves the continue flag unchanged; every other
            // blockId sets it.
            storeLevelBlock(1, decodeLength);
            return;
        }
        if(blockId == 1)
        {
            storeLevelBlock(1, decodeLength);
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, levelData2);
            storeLevelBlock(5, levelData);
            storeLevelBlock(6, decodeLzmaBlock);
            storeLevelBlock(7, packedBuffer);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 2)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, levelData2);
            storeLevelBlock(6, decodeLzmaBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(9, levelData);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 3)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, levelData2);
            storeLevelBlock(6, decodeLzmaBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(10, levelData);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 4)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, levelData2);
            storeLevelBlock(6, decodeLzmaBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(11, levelData);
            isContinueAvailable = true;
            return;
        }
        if(blockId == 5)
        {
            storeLevelBlock(2, saveBuffer2);
            storeLevelBlock(3, levelData2);
            storeLevelBlock(6, decodeLzmaBlock);
            storeLevelBlock(7, packedBuffer);
            storeLevelBlock(12, levelData);
            isContinueAvailable = true;
        }
    }

    /**
     * The in-memory table is cleared before the delete, so it ends up empty even when the delete
     * throws, for example when the store does not exist.
     */
    private static void deleteSaveData()
    {
        clearRecords();
        try
        {
            RecordStore.deleteRecordStore("Q");
            return;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Opens or creates store "QTEMP" and returns the first byte of record 2. The result is -1 when
     * the store is empty or any exception occurs.
     */
    private static byte readTempByte(int slot)
    {
        byte value = -1;
        try
        {
            RecordStore store;
            if((store = RecordStore.openRecordStore("QTEMP", true)).getNumRecords() != 0)
            {
                byte[] buffer;
                value = (buffer = store.getRecord(2))[0];
            }
            store.closeRecordStore();
           return value;
        }
        catch(Exception _ex) { }
        return -1;
    }

    /**
     * Writes one byte to record 1 or 2 of "QTEMP". Positions of 3 or more are rejected up front,
     * and position 0 or below makes setRecord throw, which is caught and returns false.
     */
    private static boolean writeTempByte(int position, byte value)
    {
        if(position >= 3)
            return false;
        try
        {
            RecordStore store = RecordStore.openRecordStore("QTEMP", true);
            byte[] buffer = new byte[1];
            // On first use both records are created holding a single zero byte, so either ID can
            // be written afterwards.
            if(store.getNumRecords() == 0)
            {
                store.addRecord(buffer, 0, buffer.length);
                store.addRecord(buffer, 0, buffer.length);
            }
            buffer[0] = value;
            store.setRecord(position, buffer, 0, buffer.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        return false;
    }

    /**
     * Derives coordinates from panelWidth and boardHeight. For example, with panelWidth 10 and
     * boardHeight 8: fadeLevel = 280, fadeTarget = 256, originY = 80 + 6 * 8 = 128, mapTilesX =
     * 200, mapTilesY = 176 and mapSize = 48. anchorPoints is then {80, 128, 200, 128}.
     */
    private static void setupLayout(int cols)
    {
        campaignStage = cols;
        actionCode = 12;
        fadeLevel = 160 + panelWidth * actionCode;
        fadeTarget = 160 + boardHeight * actionCode;
        originX = 80;
        originY = 80 + (actionCode >> 1) * boardHeight;
        mapTilesX = 80 + actionCode * panelWidth;
        mapTilesY = 80 + actionCode * boardHeight;
        mapSize = actionCode << 2;
        anchorPoints = (new int[] {
            originX, originY, mapTilesX, originY
        });
    }

    /**
     * Group ids 2–5 select groupOffset1–4, and any other id changes nothing. The state block is
     * repacked either way so bytes 57–72 stay current; packGameState needs counters to be
     * non-null.
     */
    private static void setGroupOffset(int groupId, int value)
    {
        switch(groupId)
        {
        case 2:
            groupOffset1 = value;
            break;

        case 3:
            groupOffset2 = value;
            break;

        case 4:
            groupOffset3 = value;
            break;

        case 5:
            groupOffset4 = value;
            break;
        }
        packGameState();
    }

    /**
     * Index 0 is kept; every other unit slot is emptied.
     */
    private static void clearUnits()
    {
        for(int i = 1; i < units.length; i++)
            units[i] = null;

    }

    /**
     * Reads the application property into menuLabel, which is overwritten even when the property
     * is absent. The result is true only for a non-null value other than "0", and false on any
     * exception.
     */
    private static boolean loadRedeemCode()
    {
        try
        {
            if((menuLabel = ((MIDlet)GameMidlet.instance).getAppProperty("REDEEM-CODE")) == null)
                return false;
            if(menuLabel.equals("0"))
                return false;
            return true;
        }
        catch(Exception _ex)
        {
        }
        return false;
    }

}
