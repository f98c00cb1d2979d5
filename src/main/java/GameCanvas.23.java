/*
 * Static helpers for a MIDP canvas: thin wrappers over Graphics for clipping and drawing,
 * little-endian byte packing, a recursive reader for typed arrays, string tables held in 32 slots,
 * and translucent and gradient fills. loadStringTable frees a slot and positions the source. It
 * then reads a table from an unpacked block or from resourceStream into the shared tableData,
 * stringOffsets and tableSizes arrays, and resets the stream. getString then decodes entries by
 * packed id. fillShadedRect tiles shadeBuffer, so setShade must run before it, and pointer input
 * is ignored.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static MIDlet midlet;
    
    static GameCanvas instance;
    
    private static Image cacheImage;
    
    public static Graphics screenGraphics = null;

    private static boolean running;
    
    public static int period;

    private static Hashtable cache;

    private int[] colorBuffer;

    private static Random random;
    
    private static short bannerId;

    private static Sprite sprite;
    
    private static int FONT;
    
    private static int scheme;

    private static String[] texts;

    public static byte[] buffer;
    
    /**
     * The number of bytes read from resource streams.
     */
    private static int bytesRead = 0;

    /**
     * Whether string tables are read from unpacked blocks rather than from the resource stream.
     */
    private static boolean isCompressed;

    /**
     * The encoding of the resource strings.
     */
    private static String encoding = "UTF-8";

    /**
     * The resource stream read when the string tables are not unpacked from blocks.
     */
    private static InputStream resourceStream;

    private static String label;

    /**
     * The loaded table for each slot, or -1 if the slot holds none.
     */
    private static int[] slotIndex;
    
    /**
     * String table data.
     */
    private static byte[][] tableData;
    
    /**
     * The offset of each string in each string table.
     */
    private static int[][] stringOffsets;
    
    /**
     * The number of strings in each string table.
     */
    private static int[] tableSizes;

    private static String titleText;
    
    private static String subtitleText;

    /**
     * The ARGB value that fills shadeBuffer.
     */
    private static int shadeLevel;
    
    /**
     * A 16x16 block of the shade value, drawn with alpha.
     */
    private static int[] shadeBuffer;
    
    /**
     * Applies the clip to the shared screenGraphics, so it fails if that field is still null.
     */
    private static void setScreenClip(int x, int y, int width, int height) {
        setClip(screenGraphics, x, y, width, height);
    }

    static final int getClipX(Graphics g) {
        return g.getClipX();
    }

    static final int getClipY(Graphics g) {
        return g.getClipY();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * A null Graphics means no drawing target is available yet; callers check this before drawing.
     */
    static final boolean isGraphicsReady(Graphics g) {
        return g != null;
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Draws an image, ignoring any failure. The anchor argument is not used; images are always anchored top-left.
     */
    static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor) {
        try {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    /**
     * Draws with preserveTransform true, transform 0 and alpha -1, so the pixels reach drawRGB
     * unchanged.
     */
    static final void drawRgbPixels(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width,
            int height, boolean processAlpha) {
        drawRgbPixelsWithFlags(g, rgbData, offset, scanlength, x, y, width, height, processAlpha,
                true, 0);
    }

    static final void drawRgbPixelsWithFlags(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean preserveTransform, int transform) {
        drawRgbPixelsTransformed(g, rgbData, offset, scanlength, x, y, width, height, processAlpha,
                preserveTransform, transform, -1, true);
    }

    static final void drawRgbPixelsTransformed(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean preserveTransform, int transform, int alpha,
            boolean rgbFormat) {
        int temp_width = width, temp_height = height;
        // With transform 0 the data is drawn as given with the caller's width, height and
        // scanlength. The alpha, rgbFormat and preserveTransform arguments are not read in this
        // method.
        if (transform != 0) {
            // bit 4 swaps the dimensions
            if ((transform & 4) != 0) {
                temp_width = temp_height;
                temp_height = scanlength;
                scanlength = temp_width;
            }
            rgbData = Sprite.transformRgb(rgbData, temp_width, temp_height, transform);
            if ((transform & 4) != 0) {
                temp_height = width;
            }
        }
        // The offset still indexes the data returned by the transform when one was applied.
        g.drawRGB(rgbData, offset, scanlength, x, y, temp_width, temp_height, processAlpha);
    }

    /**
     * Each write helper stores the value at pointer and returns the index just past it, so calls
     * can be chained to pack fields in order.
     */
    private static int writeByte(byte[] buffer, int pointer, byte value) {
        buffer[pointer++] = value;
        return pointer;
    }

    /**
     * Little-endian: the low byte comes first. Storing 0x1234 at index 0 writes 0x34 and then
     * 0x12, and the call returns 2.
     */
    static int writeShort(byte[] buffer, int pointer, short value) {
        buffer[pointer++] = (byte) value;
        buffer[pointer++] = (byte) (value >>> 8);
        return pointer;
    }

    static int writeInt(byte[] buffer, int pointer, int value) {
        buffer[pointer++] = (byte) value;
        buffer[pointer++] = (byte) (value >>> 8);
        buffer[pointer++] = (byte) (value >>> 16);
        buffer[pointer++] = (byte) (value >>> 24);
        return pointer;
    }

    /**
     * The value is written as eight little-endian bytes and pointer advances by 8; the masks keep
     * each stored byte to its low eight bits.
     */
    private static int writeLong(byte[] buffer, int pointer, long value) {
        buffer[pointer++] = (byte) (value & 0xFF);
        buffer[pointer++] = (byte) ((value >>> 8) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 16) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 24) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 32) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 40) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 48) & 0xff);
        buffer[pointer++] = (byte) ((value >>> 56) & 0xff);
        return pointer;
    }

    /**
     * Reverses writeShort. The result is signed, so bytes 0xFF 0xFF read back as -1, not 65535.
     */
    static short readShortAt(byte[] buffer, int pointer) {
        return (short) ((buffer[pointer++] & 0xFF) | ((buffer[pointer] & 0xFF) << 8));
    }

    /**
     * Each byte is masked before shifting so that sign extension cannot spill into the higher
     * bytes. The last byte's shift by 24 sets the sign of the int.
     */
    static int readIntAt(byte[] buffer, int pointer) {
        return (buffer[pointer++] & 0xFF) | ((buffer[pointer++] & 0xFF) << 8)
                | ((buffer[pointer++] & 0xFF) << 16) | ((buffer[pointer] & 0xFF) << 24);
    }

    /**
     * The first term is an int and is widened to long by the OR. Its 0xFF mask keeps that widening
     * from setting the high bits.
     */
    private static long readLongAt(byte[] buffer, int pointer) {
        return (buffer[pointer++] & 0xFF) | (long) (buffer[pointer++] & 0xff) << 8
                | (long) (buffer[pointer++] & 0xff) << 16 | (long) (buffer[pointer++] & 0xff) << 24
                | (long) (buffer[pointer++] & 0xff) << 32 | (long) (buffer[pointer++] & 0xff) << 40
                | (long) (buffer[pointer++] & 0xff) << 48 | (long) (buffer[pointer] & 0xff) << 56;
    }

    /**
     * A header byte gives the element type in its high nibble and the depth in its low three bits.
     * Bit 3 picks a 16-bit rather than 8-bit count. For example, 0x21 followed by 0x05 reads five
     * 16-bit values into a short array. Depths above 2 build arrays of arrays and call this method
     * once per element. Any exception leaves the result as null.
     */
    private static Object readObject(InputStream in) {
        Object result = null;
        try {
            int depth, type, flags;
            int flag = readUnsignedByte(in);
            type = flag >> 4;
            depth = flag & 0x7;
            if ((flag & 0x8) != 0) {
                flags = readUnsignedShort(in);
            } else {
                flags = readUnsignedByte(in);
            }
            switch (depth) {
                case 0x0:
                    byte[] bs = new byte[flags];
                    for (int i = 0; i < flags; i++) {
                        bs[i] = (byte) readUnsignedByte(in);
                    }
                    result = bs;
                    break;
                case 0x1:
                    short[] shs = new short[flags];
                    // With type 0 each stored byte is cast through byte, so 0x80 to 0xFF become
                    // -128 to -1.
                    if (type == 0) {
                        for (int i = 0; i < flags; i++) {
                            shs[i] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < flags; i++) {
                            shs[i] = (short) readUnsignedShort(in);
                        }
                    }
                    result = shs;
                    break;
                case 0x2:
                    int[] is = new int[flags];
                    if (type == 0) {
                        for (int i = 0; i < flags; i++) {
                            is[i] = (byte) readUnsignedByte(in);
                        }
                    } else if (type == 0x1) {
                        for (int i = 0; i < flags; i++) {
                            is[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < flags; i++) {
                            is[i] = readInt(in);
                        }
                    }
                    result = is;
                    break;
                // depth & 3 picks the leaf kind: 0 for byte, 1 for short, anything else for int.
                // Type 2 makes each element a flat array; any other type makes each element a
                // two-level array.
                default:
                    Object[] os = null;
                    switch (depth & 0x3) {
                        case 0x0:
                            if (type == 0x2) {
                                os = new byte[flags][];
                            } else {
                                os = new byte[flags][][];
                            }
                            break;
                        case 0x1:
                            if (type == 0x2) {
                                os = new short[flags][];
                            } else {
                                os = new short[flags][][];
                            }
                            break;
                        default:
                            if (type == 0x2) {
                                os = new int[flags][];
                            } else {
                                os = new int[flags][][];
                            }
                            break;
                    }
                    for (int i = 0; i < flags; i++) {
                        os[i] = readObject(in);
                    }
                    result = os;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * End of stream does not throw: the call returns -1 and bytesRead is left unchanged. The short
     * and int readers mask that -1 to 0xFF.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int result;
        if ((result = in.read()) >= 0) {
            bytesRead++;
        }
        return result;
    }

    /**
     * Two bytes, low byte first. Bytes 0x34 and 0x12 give 0x1234.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xFF) | ((readUnsignedByte(in) & 0xFF) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xff) | ((readUnsignedByte(in) & 0xff) << 0x08)
                | ((readUnsignedByte(in) & 0xff) << 0x10) | ((readUnsignedByte(in) & 0xff) << 0x18);
    }

    /**
     * Reads length bytes into the start of buffer; the offset argument is not used.
     */
    private static int readFully(InputStream in, byte[] buffer, int offset, int length) {
        // Loops because one read call may return fewer bytes than asked for.
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = in.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        // The full requested length is added to bytesRead and returned, even if the read loop
        // ended early on an exception.
        bytesRead += length;
        return length;
    }

    /**
     * Layout: a slot byte, a 32-bit count n, then n end offsets. The string data follows, its
     * length being the last offset. Entry 0 of the offsets stays 0, so string i spans offsets i to
     * i+1. With n = 3 and offsets 4, 9 and 12, the data is 12 bytes and string 1 is bytes 4 to 8.
     */
    private static int readStringTable(InputStream in) {
        int slot = 0;
        try {
            slot = readUnsignedByte(in);
            tableSizes[slot] = readInt(in);
            // The cap matches the 10-bit index that getString takes from an id.
            if (tableSizes[slot] > 1024) tableSizes[slot] = 1024;
            stringOffsets[slot] = new int[tableSizes[slot] + 1];
            for (int c = 1; c < tableSizes[slot] + 1; c++) {
                stringOffsets[slot][c] = readInt(in);
            }
            tableData[slot] = new byte[stringOffsets[slot][tableSizes[slot]]];
            readFully(in, tableData[slot], 0, tableData[slot].length);
        } catch (Exception e) {
        }
        // Returns the slot number written in the stream, which may differ from the slot the caller
        // asked for. It is 0 if the first read failed.
        return slot;
    }

    /**
     * Loads a string table.
     * 
     * @param title Table title.
     * @param slot Table slot to store.
     */
    private static void loadStringTable(String title, int slot) {
        // The old table is freed first so that both tables are never held in memory at once.
        releaseTable(slot);
        setStringTable(title);
        seekTo(slot);
        // The slot arrays are allocated once, on first use, and shared by every table that is
        // loaded later.
        if (slotIndex == null) {
            slotIndex = new int[32];
            for (int c = 0; c < 32; c++) {
                slotIndex[c] = -1;
            }
            tableData = new byte[32][];
            stringOffsets = new int[32][];
            tableSizes = new int[32];
        }
        if (isCompressed) {
            byte[] block = decodeLzmaBlock(slot);
            ByteArrayInputStream in = new ByteArrayInputStream(block);
            // The value stored for the requested slot is the slot byte the table carries.
            // releaseTable uses it later to find which arrays to clear.
            slotIndex[slot] = readStringTable(in);
        } else {
            slotIndex[slot] = readStringTable(resourceStream);
        }
        // The source is reset once every table is read, whichever path was taken.
        resetStream();
    }

    /**
     * Returns a string using its ID.
     * 
     * @param id   String ID.
     * @return The string at the given ID.
     */
    private static String getString(int id) {
        // An id packs the table slot into its upper bits and a 10-bit string index into its lower
        // bits. Id 2053 means slot 2, string 5. The slot is used directly as an index into
        // stringOffsets, not looked up through slotIndex.
        int slot = id >> 10;
        int index = id & 1023;
        int size;
        try {
            // A zero-length entry gives null, not an empty string. An unloaded slot or an index
            // past the table throws, is caught, and also gives null.
            if ((size = stringOffsets[slot][index + 1] - stringOffsets[slot][index]) == 0) {
                return null;
            }
            return new String(tableData[slot], stringOffsets[slot][index], size, encoding);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Releases memory for a string table.
     * 
     * @param slot Table slot to release.
     */
    private static void releaseTable(int slot) {
        if (slotIndex == null) {
            return;
        }
        // The arrays are cleared at the index held in slotIndex, which is the slot number read
        // from the table data.
        int indexTemp = slotIndex[slot];
        if (indexTemp == -1) {
            return;
        }
        stringOffsets[indexTemp] = null;
        tableData[indexTemp] = null;
        tableSizes[indexTemp] = 0;
        slotIndex[slot] = -1;
    }

    private static void setLabels(String title, String subtitle) {
        titleText = title;
        subtitleText = subtitle;
    }

    /**
     * The 256-entry buffer is refilled only when the value changes or on first use. The value is
     * an ARGB int, so its top byte sets how see-through the shade is.
     */
    public static void setShade(int shade) {
        if (shade != shadeLevel || shadeBuffer == null) {
            shadeLevel = shade;
            if (shadeBuffer == null) {
                shadeBuffer = new int[256];
            }
            for (int c = 256; c > 0; c--) {
                shadeBuffer[c - 1] = shade;
            }
        }
    }

    /**
     * Shades the rectangle where it meets the current clip. With clip 0,0,240,320 and a rectangle
     * at -10,300 sized 50 by 40, the overlap is 0,300 sized 40 by 20. Its area of 800 is at least
     * 256, so it is tiled with 16x16 blocks at x 0, 16 and 32 and y 300 and 316. The narrowed clip
     * trims any block that overhangs the edge.
     */
    public static void fillShadedRect(Graphics g, int x, int y, int width, int height) {
        Graphics clip = g;
        int clipX = clip.getClipX();
        clip = g;
        int clipY = clip.getClipY();
        clip = g;
        int clipWidth = clip.getClipWidth();
        clip = g;
        int clipHeight = clip.getClipHeight();
        int clipX2 = clipX;
        if (x > clipX2) {
            clipX2 = x;
        }
        int clipY2 = clipY;
        if (y > clipY2) {
            clipY2 = y;
        }
        int clipWidth2 = x + width;
        int clipEndX = clipX + clipWidth;
        if (clipWidth2 < clipEndX) {
            clipEndX = clipWidth2;
        }
        clipEndX -= clipX2;
        int clipHeight2 = y + height;
        int clipEndY = clipY + clipHeight;
        if (clipHeight2 < clipEndY) {
            clipEndY = clipHeight2;
        }
        clipEndY -= clipY2;
        // An empty or negative overlap draws nothing and leaves the clip untouched.
        if (clipEndX > 0 && clipEndY > 0) {
            setClip(g, clipX2, clipY2, clipEndX, clipEndY);
            // An area under 256 fits in shadeBuffer, so it is drawn in one call with the overlap
            // width as the scanlength.
            if (clipEndX * clipEndY < 256) {
                drawRgbPixels(g, shadeBuffer, 0, clipEndX, clipX2, clipY2, clipEndX, clipEndY, true);
            } else {
                int offX = clipX2 + clipEndX;
                int offY = clipY2 + clipEndY;
                for (int c = clipX2; c < offX; c += 16) {
                    for (int c1 = clipY2; c1 < offY; c1 += 16) {
                        drawRgbPixels(g, shadeBuffer, 0, 16, c, c1, 16, 16, true);
                    }
                }
            }
            // The caller's clip is restored, because setClip replaced it rather than narrowing it.
            setClip(g, clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Fills a rectangle with a gradient from start to finish. The flags select the side holding the start color:
     * 4 right, 8 left, 16 bottom, 32 top.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int start, int finish,
            int flags) {
        // Colors are read as 0xRRGGBB, and any alpha byte is ignored. Channels are kept in 16.16
        // fixed point so fractional steps build up without drift. From black to 0xFF0000 over 6
        // columns, stepCount is 5 and the red step is 51 << 16, so the columns get red 0, 51, 102,
        // 153, 204 and 255.
        int startR = start >> 16 & 255;
        int startG = start >> 8 & 255;
        int startB = start & 255;
        int finishR = finish >> 16 & 255;
        int finishG = finish >> 8 & 255;
        int finishB = finish & 255;
        int deltaR = finishR - startR;
        int deltaG = finishG - startG;
        int deltaB = finishB - startB;
        int finishPosX = x + width - 1;
        int finishPosY = y + height - 1;
        startR <<= 16;
        startG <<= 16;
        startB <<= 16;
        int stepCount;
        int stepR;
        int stepG;
        int stepB;
        // The step count is one less than the span, so the last line drawn gets exactly the finish
        // color. Any flag value other than the four handled draws nothing.
        if (flags == 4) {
            stepCount = finishPosX - x;
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            // Walking from the right edge to the left puts the start color on the right.
            for (int c = finishPosX; c >= x; c--) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, c, y, c, finishPosY);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
        if (flags == 8) {
            stepCount = finishPosX - x;
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            for (int c = x; c <= finishPosX; c++) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, c, y, c, finishPosY);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
        if (flags == 16) {
            stepCount = finishPosY - y;
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            // Walking from the bottom row upward puts the start color at the bottom.
            for (int c = finishPosY; c >= y; c--) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, x, c, finishPosX, c);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
        if (flags == 32) {
            stepCount = finishPosY - y;
            stepR = (deltaR << 16) / stepCount;
            stepG = (deltaG << 16) / stepCount;
            stepB = (deltaB << 16) / stepCount;
            for (int c = y; c <= finishPosY; c++) {
                setRgbColor(g, startR >> 16, startG >> 16, startB >> 16);
                drawLine(g, x, c, finishPosX, c);
                startR += stepR;
                startG += stepG;
                startB += stepB;
            }
            return;
        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }

    /**
     * Pointer input is ignored.
     */
    protected final void pointerReleased(int x, int y) {
    }

    /**
     * Pointer input is ignored.
     */
    protected final void pointerPressed(int x, int y) {
    }

    /**
     * Pointer input is ignored.
     */
    protected final void pointerDragged(int x, int y) {
    }
}
