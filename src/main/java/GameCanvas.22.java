/*
 * Runs the game canvas's frame loop and loads resources from packed archives that may be
 * LZMA-compressed. startThread launches run, which calls repaint and serviceRepaints each frame;
 * paint then advances per-cell input flags, works out a clamped frame delta and calls update.
 * Resources are read by setArchiveName, then seekTo, then readCompressedBlock or loadObject: an
 * archive header names chunk files and per-entry offsets, and one shared stream with a tracked
 * position is reused, skipped forward or reopened. The LZMA decoder keeps its range-coder state in
 * static fields that decodeBit and its helpers share, so only one block can be decoded at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean running;
	private static boolean advancePending;
	public static int score;
	private static int cameraX2;
	private static int currentLevel2;
	private static int cameraY2;
	private static int currentScene;
	private static boolean paused;
	private static long lastTickTime;
	private boolean dirty;
	private static short[][] armorTable;
	private static short[][] levelTable;
	private static int bumpCounter;
	private static int anchorX;
	private static int anchorY;
	private static boolean dragEnded;
	private boolean isDirty;
	public static int selectedIndex2;
	private static int isoOriginZ;
	private static int bankIndex;
	private static int isoEndY;
	private static int isoEndZ;
	private static int clearCounter;
	private static int pathLength;
	private static int bufferPos;
	private static int closeCounter;
	private static byte startMode;
	private static Unit[] drawList;
	private static byte stopMode;
	private static Dialog[] dialogs;
	private static Unit[] allies;
	private static String currentMessage;
	private static int messageTimer;
	private static byte attackReady;
	private static String dialogFooter;
	private static String[] stringTable;
	private static StringBuffer logBuffer;
	private static byte[] tempBytes;
	public static byte[] blockBytes;
	private static byte[][] byteTables;
	private static int languageId;
	private static int[] angleTable;
	private int[] colorBuffer;
	private int[] slotArray;
	private int cursorX2;
	private int cursorY;
	private int cursorW;
	private int cursorH;
	private static short[][][] animationFrames;
	private static int[] pageOffsets;
	private static byte[] flagsRowA;
	private static byte[] chunk1;
	private static int[] hitCounts;
	private static boolean isTimerRunning;
	private static int randomId;
	private static long timerElapsed;
	private static long timerIdle;
	public static Graphics screenGraphics = null;
	private static Graphics backGraphics = null;
	private static Graphics currentGraphics = null;
	static boolean initialized;
	/**
	 * Below zero means stopped; startThread sets it to 0 and run loops while it stays at or above
	 * 0.
	 */
	private static int runState;
	private static long frameTime;
	private static int screenWidth2 = 320;
	private static int screenHeight2 = 240;
	private static Display display;
	/**
	 * True while a paint is in progress and from construction until run starts, so paint will not
	 * re-enter or run before the thread is up.
	 */
	private static boolean isStarting;
	private static MIDlet midlet;
	/**
	 * Target frame period in milliseconds for the sleep in run.
	 */
	private static int frameDelay = 66;
	private long lastFrameMillis;
	static int frameDelta;
	private static long lastTickMillis;
	private static int keyState;
	private static int frameCount2;
	static GameCanvas instance;
	/**
	 * Holds the per-cell values of flagBuffer as they were before the current paint advanced them.
	 */
	private static byte[] dirtyBuffer;
	private static byte[] flagBuffer;
	private static int shakeTimer;
	private static Hashtable cache;
	private static Hashtable buttonMap;
	/**
	 * Number of input cells walked by paint and clearBuffers; startThread raises it to 62 to match
	 * the buffers it allocates.
	 */
	private static int cellCount = 25;
	private static Random random;
	private static int angleScale = 256;
	private static String archiveName;
	private static InputStream resourceStream;
	private static int archiveMode;
	private static byte[] archiveData;
	private static int archiveOffset;
	/**
	 * Byte offset from the start of the open archive file; every read or skip advances it so
	 * seekTo can decide whether to skip forward or reopen.
	 */
	private static int streamPosition;
	private static short bannerId;
	/**
	 * Per-chunk table of entry start offsets, with one extra value so the last entry's size can be
	 * found by subtraction.
	 */
	private static int[] offsetTable;
	private static short chunkCount;
	/**
	 * Index of the first entry held in each chunk file, in ascending order.
	 */
	private static short[] chunkStarts;
	private static int chunkIndex;
	static int compressedFlag;
	private static boolean isCompressed;
	private static byte[] skipBuffer;
	private static byte[][] resourceBlocks;
	private static byte[] lzmaInput;
	private static int lzmaInputLength;
	/**
	 * Range and code of the range decoder, kept as longs so 32-bit unsigned values and 8-bit
	 * shifts stay positive.
	 */
	private static long lzmaRange;
	private static long lzmaCode;
	private static byte[] lzmaOutput;
	private static int lzmaInputPos;
	/**
	 * Adaptive 11-bit probabilities, each starting at 1024 (one half of 2048).
	 */
	private static short[] lzmaProbs;
	private static int bytesRead = 0;

	/**
	 * Out-of-range indices are ignored, so callers can pass any id without a bounds check of their
	 * own.
	 */
	private static void incrementHitCount(int idx) {
		if(idx < 0 || idx >= hitCounts.length) return;
		hitCounts[idx]++;
	}

	private static void startTimer() {
		isTimerRunning = true;
		timerElapsed = 0;
		timerIdle = 0;
		messageTimer = 10;
	}

	private static void stopTimer() {
		isTimerRunning = false;
		timerElapsed = 0;
		timerIdle = 0;
		messageTimer = 10;
	}

	/**
	 * Two-phase message timer. It counts frameDelta up to armorTable[0][2] minutes and then picks
	 * a message. After that it counts idle time up to armorTable[0][3] seconds, raising
	 * messageTimer by 10 per frame to a cap of 100, and finally clears the message and starts
	 * over.
	 */
	private static void updateTimer() {
		if(!isTimerRunning || paused) {
			return;
		}
		// If isNotModeOne reports true, the timer is shut off rather than paused.
		if(isNotModeOne()) {
			stopTimer();
			return;
		}
		if(timerElapsed < armorTable[0][2] * 60000) {
			timerElapsed += frameDelta;
			if(timerElapsed >= armorTable[0][2] * 60000) {
				timerIdle = 0;
				messageTimer = 10;
				// A previous id in 2244..2256 means a message was already shown; the new id is
				// drawn from 2244..2254, and a repeat becomes 2256, so two consecutive messages
				// never match.
				if(randomId >= 2244 && randomId <= 2256) {
					int prev = randomId;
					randomId = randomRange(2244, 2255);
					if(prev == randomId) {
						randomId = 2256;
					}
				}
				else {
					// First pick: randomRange excludes its upper bound, so this yields 2244..2255.
					randomId = randomRange(2244, 2256);
				}
				currentMessage = getText(randomId, 2);
			}
		}
		else {
			timerIdle += frameDelta;
			messageTimer += 10;
			if(messageTimer > 100) {
				messageTimer = 100;
			}
			// With armorTable[0][3] = 5, the message stays visible for 5000 ms of accumulated
			// frameDelta before it is cleared.
			if(timerIdle >= armorTable[0][3] * 1000) {
				currentMessage = null;
				timerElapsed = 0;
				timerIdle = 0;
			}
		}
	}

	/**
	 * The arguments must be the MIDlet and its Display; the casts throw if they are not. The
	 * canvas is made current before any thread starts, and the key tables map device key codes to
	 * internal codes.
	 */
	public GameCanvas(final Object o, final Object o2) {
		super();
		GameCanvas.instance = this;
		GameCanvas.runState = -1;
		GameCanvas.isStarting = true;
		GameCanvas.midlet = (MIDlet)o;
		GameCanvas.display = (Display)o2;
		this.showCanvas();
		GameCanvas.buttonMap = new Hashtable();
		GameCanvas.cache = new Hashtable();
		// Digit, star and hash characters, plus three negative key codes, are translated through
		// cache; the five codes -1..-5 go through buttonMap.
		GameCanvas.cache.put(new Integer('0'), new Integer(6));
		GameCanvas.cache.put(new Integer('1'), new Integer(7));
		GameCanvas.cache.put(new Integer('2'), new Integer(1));
		GameCanvas.cache.put(new Integer('3'), new Integer(9));
		GameCanvas.cache.put(new Integer('4'), new Integer(3));
		GameCanvas.cache.put(new Integer('5'), new Integer(5));
		GameCanvas.cache.put(new Integer('6'), new Integer(4));
		GameCanvas.cache.put(new Integer('7'), new Integer(13));
		GameCanvas.cache.put(new Integer('8'), new Integer(2));
		GameCanvas.cache.put(new Integer('9'), new Integer(15));
		GameCanvas.cache.put(new Integer('#'), new Integer(17));
		GameCanvas.cache.put(new Integer('*'), new Integer(16));
		GameCanvas.cache.put(new Integer(-6), new Integer(18));
		GameCanvas.cache.put(new Integer(-7), new Integer(19));
		GameCanvas.cache.put(new Integer(-8), new Integer(24));
		GameCanvas.buttonMap.put(new Integer(-5), new Integer(5));
		GameCanvas.buttonMap.put(new Integer(-1), new Integer(1));
		GameCanvas.buttonMap.put(new Integer(-2), new Integer(2));
		GameCanvas.buttonMap.put(new Integer(-3), new Integer(3));
		GameCanvas.buttonMap.put(new Integer(-4), new Integer(4));
		GameCanvas.lastTickMillis = System.currentTimeMillis();
		this.lastFrameMillis = GameCanvas.lastTickMillis;
		this.dirty = true;
		this.isDirty = false;
		this.colorBuffer = new int[8];
		this.slotArray = new int[8];
		this.cursorX2 = 0;
		this.cursorY = 0;
		this.cursorW = 0;
		this.cursorH = 0;
		GameCanvas.score = 0;
		GameCanvas.cameraX2 = -1;
		GameCanvas.currentLevel2 = 1;
		GameCanvas.advancePending = false;
		GameCanvas.running = true;
		GameCanvas.cameraY2 = 0;
		GameCanvas.currentScene = 2;
		GameCanvas.animationFrames = new short[24][][];
		GameCanvas.pageOffsets = new int[24];
		// Every animation slot starts empty, and its page offset is set one behind the current
		// frame count, so the slot counts as stale.
		for(int i = 0; i < 24; ++i) {
			GameCanvas.animationFrames[i] = null;
			GameCanvas.pageOffsets[i] = GameCanvas.frameCount2 - 1;
		}
	}

	/**
	 * Maps languageId to a resource path for the level data; any unknown id falls back to "/20",
	 * the same path as id 0.
	 */
	private static String getLevelSuffix() {
		switch(GameCanvas.languageId) {
			case 0: {
				return "/20";
			}
			case 1: {
				return "/21";
			}
			case 2: {
				return "/23";
			}
			case 3: {
				return "/22";
			}
			case 4: {
				return "/24";
			}
			case 5: {
				return "/25";
			}
			case 6: {
				return "/26";
			}
			case 7: {
				return "/27";
			}
			case 8: {
				return "/28";
			}
			default: {
				return "/20";
			}
		}
	}

	/**
	 * The runState guard means only one game thread is ever started until stopThread resets the
	 * state. The buffers are sized to cellCount, and the random generator is reseeded from the
	 * clock on every start.
	 */
	protected final void startThread() {
		if(GameCanvas.runState >= 0) {
			return;
		}
		GameCanvas.screenWidth2 = 320;
		GameCanvas.screenHeight2 = 240;
		GameCanvas.cellCount = 62;
		GameCanvas.dirtyBuffer = new byte[62];
		GameCanvas.flagBuffer = new byte[GameCanvas.cellCount];
		final long currentTimeMillis = System.currentTimeMillis();
		if(GameCanvas.random == null) {
			GameCanvas.random = new Random(currentTimeMillis);
		}
		else {
			GameCanvas.random.setSeed(currentTimeMillis);
		}
		GameCanvas.runState = 0;
		new Thread(this).start();
	}

	/**
	 * Stores the new canvas size for getWidth2 and getHeight2; startThread later resets it to 320
	 * by 240.
	 */
	public final void sizeChanged(final int screenWidth2, final int screenHeight2) {
		GameCanvas.screenWidth2 = screenWidth2;
		GameCanvas.screenHeight2 = screenHeight2;
	}

	private void showCanvas() {
		this.setFullScreenMode(true);
		// setCurrent is skipped when this canvas is already shown, which avoids a redundant
		// display switch.
		if(GameCanvas.display != null && GameCanvas.display.getCurrent() != this) {
			GameCanvas.display.setCurrent(this);
		}
	}

	/**
	 * Only sets the flag; run notices it on its next loop test, so the current frame finishes
	 * first.
	 */
	protected static final void stopThread() {
		GameCanvas.runState = -1;
	}

	public final void run() {
		try {
			this.showCanvas();
			GameCanvas.isStarting = false;
			// serviceRepaints blocks until paint, and with it update, has run, so each iteration
			// processes exactly one frame.
			while(GameCanvas.runState >= 0) {
				if(!GameCanvas.initialized) {
					this.repaint();
					this.serviceRepaints();
					final long currentTimeMillis = System.currentTimeMillis();
					// Clamping to the current time guards against a clock that moves backwards,
					// which would otherwise give a negative elapsed time and an over-long sleep.
					this.lastFrameMillis = Math.min(this.lastFrameMillis, currentTimeMillis);
					// Sleeps for whatever remains of frameDelay and never less than 1 ms; for
					// example, a 20 ms frame with frameDelay 66 sleeps 46 ms.
					Thread.sleep(Math.max(1L, GameCanvas.frameDelay - (currentTimeMillis - this.lastFrameMillis)));
					this.lastFrameMillis = System.currentTimeMillis();
				}
				else {
					this.lastFrameMillis = Math.min(this.lastFrameMillis, System.currentTimeMillis());
					Thread.sleep(1L);
				}
			}
		}
		catch(Exception ex) {
			GameCanvas.runState = -1;
		}
		// Reached on a normal stop or on any exception; the buffers are released and the MIDlet is
		// destroyed in both cases.
		GameCanvas.dirtyBuffer = null;
		GameCanvas.flagBuffer = null;
		GameCanvas.resourceBlocks = null;
		GameCanvas.midlet.notifyDestroyed();
	}

	public final void paint(final Graphics currentGraphics) {
		GameCanvas.currentGraphics = currentGraphics;
		// No frame work is done once initialized is set, or while a previous paint or the startup
		// is still in progress.
		if(GameCanvas.initialized || GameCanvas.isStarting) {
			return;
		}
		GameCanvas.isStarting = true;
		// Cells advance once per frame. Negative values are cleared, and positive values count up
		// to 126. Cells 18 and above are also negated, so they last only one frame: a value of 1
		// gives -2, and the next paint stores -2 in dirtyBuffer and then clears the cell.
		for(int i = 0; i < GameCanvas.cellCount; ++i) {
			GameCanvas.dirtyBuffer[i] = GameCanvas.flagBuffer[i];
			if(GameCanvas.flagBuffer[i] != 0) {
				if(GameCanvas.flagBuffer[i] < 0) {
					GameCanvas.flagBuffer[i] = 0;
				}
				else if(GameCanvas.flagBuffer[i] < '~') {
					final byte[] flagBuffer = GameCanvas.flagBuffer;
					final int n = i;
					++flagBuffer[n];
					if(i >= 18) {
						final byte[] flagBuffer2 = GameCanvas.flagBuffer;
						final int n2 = i;
						flagBuffer2[n2] = (byte)(-flagBuffer2[n2]);
					}
				}
			}
		}
		// A positive shakeTimer suppresses input by clearing every cell each frame.
		// Integer.MAX_VALUE never counts down, and the countdown uses the previous frame's
		// frameDelta because the new one is computed below.
		if(GameCanvas.shakeTimer > 0) {
			if(GameCanvas.shakeTimer != Integer.MAX_VALUE) {
				GameCanvas.shakeTimer -= frameDelta;
			}
			clearBuffers();
		}
		// frameDelta is clamped to 0..1000 ms so that a clock jump or a long stall cannot make one
		// update advance too far.
		GameCanvas.frameDelta = (int)((GameCanvas.frameTime = System.currentTimeMillis()) - GameCanvas.lastTickMillis);
		if(GameCanvas.frameDelta < 0) {
			GameCanvas.frameDelta = 0;
		}
		if(GameCanvas.frameDelta > 1000) {
			GameCanvas.frameDelta = 1000;
		}
		GameCanvas.lastTickMillis = GameCanvas.frameTime;
		GameCanvas.keyState += GameCanvas.frameDelta;
		GameCanvas.frameCount2++;
		try {
			GameCanvas.backGraphics = currentGraphics;
			GameCanvas.screenGraphics = currentGraphics;
			this.update();
		}
		catch(Exception ex) {
			// Any failure in update stops the game loop instead of propagating out of paint.
			GameCanvas.runState = -1;
		}
		GameCanvas.isStarting = false;
		GameCanvas.currentGraphics = null;
	}

	private static void clearBuffers() {
		if(GameCanvas.dirtyBuffer == null || GameCanvas.flagBuffer == null) {
			return;
		}
		for(int i = 0; i < GameCanvas.cellCount; ++i) {
			final byte[] dirtyBuffer = GameCanvas.dirtyBuffer;
			GameCanvas.flagBuffer[i] = 0;
			dirtyBuffer[i] = 0;
		}
	}

	/**
	 * Returns a value in [n, n2) when n2 > n, so the upper bound is excluded; for example,
	 * randomRange(2244, 2255) yields 2244..2254. Equal bounds return that bound.
	 */
	static int randomRange(final int n, final int n2) {
		if(n2 != n) {
			int nextInt;
			if((nextInt = GameCanvas.random.nextInt()) < 0) {
				nextInt = -nextInt;
			}
			return n + nextInt % (n2 - n);
		}
		return n2;
	}

	/**
	 * Converts degrees into angleScale steps with truncation; at the default scale of 256, 90
	 * degrees gives 64.
	 */
	private static int angleToUnit(final int n) {
		return n * GameCanvas.angleScale / 360;
	}

	static final int absValue(final int n) {
		return Math.abs(n);
	}

	// Reads resource entry n; compressed entries are LZMA-decoded in memory.
	private static byte[] decodeLzmaBlock(final int n) {
		// seekTo leaves the stream just past the entry's flag byte and returns the remaining size;
		// uncompressed entries are read as they are.
		final int seekTo = seekTo(n);
		byte[] array = null;
		if(!GameCanvas.isCompressed) {
			array = new byte[seekTo];
			readFully(array, 0, array.length);
			return array;
		}
		try {
			// One extra byte is allocated beyond the entry data; it is set to 0xFF below, so a
			// range-coder read one past the end does not overflow.
			final byte[] array2 = new byte[seekTo + 1];
			readStream(GameCanvas.resourceStream, array2, 0, seekTo);
			// unpacked size, little-endian, follows the 5 property bytes
			int n2 = 0;
			for(int i = 0; i < 4; ++i) {
				n2 += (array2[i + 5] & 0xFF) << (i << 3);
			}
			// The first property byte packs pb, lp and lc as pb*45 + lp*9 + lc, giving n3 = pb, n5
			// = lp and n6 = lc. The probability count is 1846 plus 768 per literal context, so
			// lc=3, lp=0 gives 1846 + 6144.
			final int n3 = (array2[0] & 0xFF) / 45;
			final int n4 = (array2[0] & 0xFF) % 45;
			final int n5 = n4 / 9;
			final int n6 = n4 % 9;
			final int n7 = 1846 + (768 << n6 + n5);
			GameCanvas.lzmaOutput = new byte[n2];
			GameCanvas.lzmaProbs = new short[n7];
			final int n8 = n2;
			final int n12 = n7 << 1;
			final int n13 = 1846 + (768 << n6 + n5);
			final short[] lzmaProbs = GameCanvas.lzmaProbs;
			int n14 = 0; // state
			int n15 = 0; // previous packet was a match
			int n16 = 0; // previous byte
			int n17 = 1; // rep0..rep3
			int n18 = 1;
			int n19 = 1;
			int n20 = 1;
			int n21 = 0; // output position
			// Masks that pick the position state (low pb bits) and the literal position bits (low
			// lp bits) from the output position.
			final int n22 = (1 << n3) - 1;
			final int n23 = (1 << n5) - 1;
			if(n12 >= n13 << 1) {
				for(int i = 0; i < n13; ++i) {
					lzmaProbs[i] = 1024;
				}
				GameCanvas.lzmaInput = array2;
				GameCanvas.lzmaInputLength = array2.length;
				// Data starts after the 5 property bytes and the 8-byte size field; the first 5
				// bytes prime the range decoder's code value.
				GameCanvas.lzmaInputPos = 13;
				GameCanvas.lzmaCode = 0L;
				GameCanvas.lzmaRange = 4294967295L;
				array2[GameCanvas.lzmaInputLength - 1] = -1;
				for(int j = 0; j < 5; ++j) {
					GameCanvas.lzmaCode = (GameCanvas.lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF);
				}
				while(n21 < n8) {
					final int n24 = n21 & n22;
					if(decodeBit(0 + (n14 << 4) + n24) == 0) {
						// literal
						final int n25 = 1846 + 768 * (((n21 & n23) << n6) + ((n16 & 0xFF) >> 8 - n6));
						// Standard LZMA state update after a literal: states 0-3 go to 0, 4-9 drop
						// by 3, and 10-11 drop by 6.
						if(n14 < 4) {
							n14 = 0;
						}
						else if(n14 < 10) {
							n14 -= 3;
						}
						else {
							n14 -= 6;
						}
						int symbol = 1;
						// A literal right after a match is coded against the byte at distance
						// rep0, one bit at a time; once a decoded bit differs from the match
						// byte's bit, the rest is decoded as a plain literal.
						if(n15 != 0) {
							byte matchByte = GameCanvas.lzmaOutput[n21 - n17];
							do {
								final int matchBit = matchByte >> 7 & 1;
								matchByte <<= 1;
								final int bit = decodeBit(n25 + (matchBit + 1 << 8) + symbol);
								symbol = (symbol << 1) | bit;
								if(matchBit != bit) {
									while(symbol < 256) {
										symbol = (symbol << 1) | decodeBit(n25 + symbol);
									}
									break;
								}
							} while(symbol < 256);
							n16 = symbol & 0xFF;
							n15 = 0;
						}
						else {
							while(symbol < 256) {
								symbol = (symbol << 1) | decodeBit(n25 + symbol);
							}
							n16 = symbol & 0xFF;
						}
						GameCanvas.lzmaOutput[n21++] = (byte)n16;
						continue;
					}
					n15 = 1;
					int n27;
					// A rep match reuses one of the last four distances; the chosen one moves to
					// the front and the others shift down to keep their order.
					if(decodeBit(n14 + 192) == 1) {
						if(decodeBit(n14 + 204) == 0) {
							if(decodeBit(240 + (n14 << 4) + n24) == 0) {
								// short rep: one byte from rep0
								n14 = ((n14 < 7) ? 9 : 11);
								n16 = (GameCanvas.lzmaOutput[n21 - n17] & 0xFF);
								GameCanvas.lzmaOutput[n21++] = (byte)n16;
								continue;
							}
						}
						else {
							int n26;
							if(decodeBit(n14 + 216) == 0) {
								n26 = n18;
							}
							else {
								if(decodeBit(n14 + 228) == 0) {
									n26 = n19;
								}
								else {
									n26 = n20;
									n20 = n19;
								}
								n19 = n18;
							}
							n18 = n17;
							n17 = n26;
						}
						n27 = decodeLength(1332, n24);
						n14 = ((n14 < 7) ? 8 : 11);
					}
					else {
						// A new match pushes the old distances down; the distance slot is chosen
						// by length, with length states capped at 3, across four groups of 64
						// probabilities.
						n20 = n19;
						n19 = n18;
						n18 = n17;
						n14 = ((n14 < 7) ? 7 : 10);
						n27 = decodeLength(818, n24);
						final int posSlot = decodeBits(432 + ((n27 < 4 ? n27 : 3) << 6), 6);
						if(posSlot >= 4) {
							// Slots 4 and above encode a base plus extra bits; slot 6, for
							// example, gives numBits 2 and base 8, so a distance of 8..11.
							final int numBits = (posSlot >> 1) - 1;
							final int base = (2 | posSlot & 1) << numBits;
							if(posSlot < 14) {
								n17 = base + decodeReverseBits(base + 688 - posSlot - 1, numBits);
							}
							else {
								// direct bits straight from the range coder
								long lzmaRange = GameCanvas.lzmaRange;
								long lzmaCode = GameCanvas.lzmaCode;
								int direct = 0;
								for(int i = numBits - 4; i > 0; --i) {
									lzmaRange >>= 1;
									direct <<= 1;
									if(lzmaCode >= lzmaRange) {
										lzmaCode -= lzmaRange;
										direct |= 1;
									}
									if(lzmaRange < 16777216L) {
										lzmaRange <<= 8;
										lzmaCode = ((lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF));
									}
								}
								GameCanvas.lzmaRange = lzmaRange;
								GameCanvas.lzmaCode = lzmaCode;
								n17 = base + (direct << 4) + decodeReverseBits(802, 4);
							}
						}
						else {
							n17 = posSlot;
						}
						// Distances are stored plus one, so lzmaOutput[n21 - n17] addresses the
						// source byte directly; rep0 starting at 1 means the previous byte.
						++n17;
					}
					// Match lengths start at 2; a low-band symbol of 3 copies 5 bytes, and the
					// copy stops early if the output is already full.
					n27 += 2;
					do {
						n16 = (GameCanvas.lzmaOutput[n21 - n17] & 0xFF);
						GameCanvas.lzmaOutput[n21++] = (byte)n16;
					} while(--n27 > 0 && n21 < n8);
				}
			}
			GameCanvas.lzmaProbs = null;
			GameCanvas.lzmaInput = null;
			// streamPosition is advanced only here, because the compressed bytes were read
			// directly from the stream.
			GameCanvas.streamPosition += seekTo;
			array = GameCanvas.lzmaOutput;
			GameCanvas.lzmaOutput = null;
		}
		catch(Exception ex) {}
		return array;
	}

	private static void readOffsetTable() {
		int n;
		// The last chunk's entry count comes from bannerId minus its first entry index; other
		// chunks use the gap to the next chunk start. With starts {0, 40, 90} and bannerId 120,
		// chunk 2 holds 30 entries and 31 offsets.
		if(GameCanvas.chunkIndex == GameCanvas.chunkCount - 1) {
			n = GameCanvas.bannerId - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		}
		else {
			n = GameCanvas.chunkStarts[GameCanvas.chunkIndex + 1] - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		}
		GameCanvas.offsetTable = new int[n + 1];
		for(int i = 0; i < n + 1; ++i) {
			// Each offset is a little-endian 32-bit value.
			GameCanvas.offsetTable[i] = ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24)));
		}
	}

	public static InputStream openResource(final String s) {
		// Resolves the path through the String class's resource lookup, so an absolute path such
		// as "/20" is found at the root of the application's resources.
		return "".getClass().getResourceAsStream(s);
	}

	/**
	 * Reopens and reparses the header only when the name differs from the current one; seekTo
	 * forces a reparse by clearing archiveName first. The header is bannerId, the chunk count and
	 * each chunk's first entry index, all 16-bit, followed by the offset table for chunk 0.
	 */
	static final void setArchiveName(final String s) {
		GameCanvas.archiveMode = 1;
		final String archiveName = s;
		if(GameCanvas.archiveName == null || archiveName == null || archiveName.compareTo(GameCanvas.archiveName) != 0) {
			resetStream();
			GameCanvas.archiveName = archiveName;
			GameCanvas.archiveData = null;
			GameCanvas.archiveOffset = 0;
			GameCanvas.resourceStream = openStream(GameCanvas.archiveName);
			GameCanvas.bannerId = (short)readShort();
			GameCanvas.chunkStarts = new short[GameCanvas.chunkCount = (short)readShort()];
			for(int i = 0; i < GameCanvas.chunkCount; ++i) {
				GameCanvas.chunkStarts[i] = (short)readShort();
			}
			GameCanvas.chunkIndex = 0;
			readOffsetTable();
		}
	}

	private static InputStream openStream(final String s) {
		InputStream inputStream = null;
		// Mode 3 reads from the in-memory archiveData starting at archiveOffset, mode 1 from
		// application resources, and any other mode yields no stream.
		if(GameCanvas.archiveMode == 3) {
			inputStream = new ByteArrayInputStream(GameCanvas.archiveData, GameCanvas.archiveOffset, GameCanvas.archiveData.length - GameCanvas.archiveOffset);
		}
		else if(GameCanvas.archiveMode == 2) {
			inputStream = null;
		}
		else if(GameCanvas.archiveMode == 1) {
			inputStream = openResource(s);
		}
		return inputStream;
	}

	private static void resetStream() {
		closeStream();
		if(GameCanvas.archiveMode == 3) {
			GameCanvas.archiveData = null;
		}
	}

	private static final void closeStream() {
		if(GameCanvas.resourceStream != null) {
			try {
				GameCanvas.resourceStream.close();
			}
			catch(Exception ex) {}
			GameCanvas.resourceStream = null;
		}
		// The position is reset even when no stream was open, so the next open starts counting
		// from 0.
		GameCanvas.streamPosition = 0;
	}

	// Positions the stream at entry n and returns its size in bytes.
	private static int seekTo(final int n) {
		int n2;
		// Scans downward for the last chunk whose first index is at or below n; entry 95 with
		// starts {0, 40, 90} selects chunk 2 at local index 5.
		for(n2 = GameCanvas.chunkCount - 1; n2 >= 0 && GameCanvas.chunkStarts[n2] > n; --n2) {}
		if(GameCanvas.chunkIndex != n2) {
			GameCanvas.chunkIndex = n2;
			resetStream();
			if(GameCanvas.chunkIndex == 0) {
				final String archiveName = GameCanvas.archiveName;
				GameCanvas.archiveName = null;
				setArchiveName(archiveName);
			}
			else {
				// Chunks after the first live in separate files named with a dot and the chunk
				// number, and each starts with its own offset table.
				GameCanvas.resourceStream = openStream(String.valueOf(GameCanvas.archiveName) + "." + GameCanvas.chunkIndex);
				readOffsetTable();
			}
		}
		else if(GameCanvas.resourceStream == null) {
			if(GameCanvas.chunkIndex == 0) {
				final String archiveName2 = GameCanvas.archiveName;
				GameCanvas.archiveName = null;
				setArchiveName(archiveName2);
			}
			else {
				GameCanvas.resourceStream = openStream(String.valueOf(GameCanvas.archiveName) + "." + GameCanvas.chunkIndex);
			}
		}
		final int n3 = n - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		final int n4 = GameCanvas.offsetTable[n3];
		int n5 = (GameCanvas.offsetTable[n3 + 1] - GameCanvas.offsetTable[n3]);
		int n6 = n4;
		// Offsets count from the start of the file, header included, as streamPosition does. A
		// target behind the current position forces a reopen and a skip from 0; a target ahead
		// skips only the difference.
		if(GameCanvas.streamPosition != n6) {
			if(GameCanvas.streamPosition > n6) {
				closeStream();
				if(GameCanvas.chunkIndex == 0) {
					GameCanvas.resourceStream = openStream(GameCanvas.archiveName);
				}
				else {
					GameCanvas.resourceStream = openStream(String.valueOf(GameCanvas.archiveName) + "." + GameCanvas.chunkIndex);
				}
			}
			else {
				n6 -= GameCanvas.streamPosition;
			}
			skipBytes(n6);
		}
		GameCanvas.isCompressed = false;
		// Each non-empty entry starts with a flag byte that is not counted in the returned size.
		if(n5 > 0) {
			setCompressedFlag(readByte() & 0xFF);
			--n5;
		}
		return n5;
	}

	private static void setCompressedFlag(final int compressedFlag) {
		GameCanvas.compressedFlag = compressedFlag;
		// Values of 127 and above mark compressed data; the remainder is kept in compressedFlag.
		if(compressedFlag >= 127) {
			GameCanvas.compressedFlag -= 127;
			GameCanvas.isCompressed = true;
		}
	}

	static final byte[] readCompressedBlock(final int n) {
		return decodeLzmaBlock(n);
	}

	private static void skipBytes(int n) {
		if(n == 0) {
			return;
		}
		// The in-memory stream can skip directly; other streams are consumed through a reused
		// 256-byte buffer.
		if(GameCanvas.archiveMode == 3) {
			GameCanvas.streamPosition += n;
			try {
				while(n > 0) {
					n -= (int)GameCanvas.resourceStream.skip(n);
				}
			}
			catch(Exception ex) {}
			return;
		}
		if(GameCanvas.skipBuffer == null) {
			GameCanvas.skipBuffer = new byte[256];
		}
		while(n > 256) {
			n -= readFully(GameCanvas.skipBuffer, 0, 256);
		}
		if(n > 0) {
			readFully(GameCanvas.skipBuffer, 0, n);
		}
	}

	private static int readByte() {
		int read = 0;
		try {
			// On a read failure this returns 0, and at end of stream it returns -1, which callers
			// mask to 255; the position advances in both cases.
			read = GameCanvas.resourceStream.read();
		}
		catch(Exception ex) {}
		++GameCanvas.streamPosition;
		return read;
	}

	private static int readShort() {
		// Little-endian: the bytes 0x34 then 0x12 give 0x1234.
		return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
	}

	private static int readFully(final byte[] array, final int n, final int n2) {
		int pos = 0;
		int remaining = n2;
		try {
			while(remaining > 0) {
				final int read = GameCanvas.resourceStream.read(array, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch(Exception ex) {}
		// The full requested length is counted and returned, so streamPosition reflects a complete
		// read.
		GameCanvas.streamPosition += n2;
		return n2;
	}

	private static Object loadObject(final int n) {
		seekTo(n);
		// bytesRead is zeroed so that, for an uncompressed entry, the count readObject leaves in
		// it can be added to streamPosition afterwards.
		GameCanvas.bytesRead = 0;
		Object object;
		if(GameCanvas.isCompressed) {
			final byte[] data = decodeLzmaBlock(n);
			object = readObject(new ByteArrayInputStream(data));
		}
		else {
			object = readObject(GameCanvas.resourceStream);
			GameCanvas.streamPosition += GameCanvas.bytesRead;
		}
		return object;
	}

	static String getUtf8String(final int n) {
		// Indices past the end of the table and bytes that fail to decode both give an empty
		// string.
		if(n >= GameCanvas.resourceBlocks.length) {
			return "";
		}
		try {
			return new String(GameCanvas.resourceBlocks[n], "UTF-8");
		}
		catch(Exception ex) {
			return "";
		}
	}

	// Range decoder: decodes one bit with adaptive probability n.
	private static int decodeBit(final int n) {
		// The bound is range>>11 times the 11-bit probability. A code below the bound is a 0 bit:
		// the range shrinks to the bound and the probability moves 1/32 of the way toward 2048.
		final long n2 = (GameCanvas.lzmaRange >> 11) * GameCanvas.lzmaProbs[n];
		if(GameCanvas.lzmaCode < n2) {
			GameCanvas.lzmaRange = n2;
			final short[] lzmaProbs = GameCanvas.lzmaProbs;
			final int n3 = n;
			lzmaProbs[n3] += (short)(2048 - GameCanvas.lzmaProbs[n] >> 5);
			// Renormalises by shifting in one input byte whenever the range drops below 2^24.
			if(GameCanvas.lzmaRange < 16777216L) {
				GameCanvas.lzmaCode = ((GameCanvas.lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF));
				GameCanvas.lzmaRange <<= 8;
			}
			return 0;
		}
		// A 1 bit takes the upper part of the range, and the probability decays by 1/32.
		GameCanvas.lzmaRange -= n2;
		GameCanvas.lzmaCode -= n2;
		final short[] lzmaProbs2 = GameCanvas.lzmaProbs;
		final int n4 = n;
		lzmaProbs2[n4] -= (short)(GameCanvas.lzmaProbs[n] >> 5);
		if(GameCanvas.lzmaRange < 16777216L) {
			GameCanvas.lzmaCode = ((GameCanvas.lzmaCode << 8) | (GameCanvas.lzmaInput[GameCanvas.lzmaInputPos++] & 0xFF));
			GameCanvas.lzmaRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes an n2-bit bit-tree symbol, most significant bit first, using probabilities n+1
	 * onward; subtracting the leading marker gives 0..2^n2-1.
	 */
	private static int decodeBits(final int n, final int n2) {
		int n3 = 1;
		for(int i = n2; i > 0; --i) {
			n3 = (n3 << 1) + decodeBit(n + n3);
		}
		return n3 - (1 << n2);
	}

	/**
	 * Length coder: choice bits at n and n+1 select the low band (0-7) or mid band (8-15), each
	 * with 8 probabilities per position state, or a shared 8-bit high band (16-271).
	 */
	private static int decodeLength(final int n, final int n2) {
		if(decodeBit(n) == 0) {
			return decodeBits(n + 2 + (n2 << 3), 3);
		}
		if(decodeBit(n + 1) == 0) {
			return 8 + decodeBits(n + 130 + (n2 << 3), 3);
		}
		return 16 + decodeBits(n + 130 + 128, 8);
	}

	/**
	 * Like decodeBits, but the bits come least significant first, as LZMA uses for distance extras
	 * and align bits.
	 */
	private static int decodeReverseBits(final int n, final int n2) {
		int n3 = 1;
		int n4 = 0;
		for(int i = 0; i < n2; ++i) {
			final int n5 = decodeBit(n + n3);
			n3 = (n3 << 1) + n5;
			n4 |= n5 << i;
		}
		return n4;
	}

	static final int getWidth2() {
		return GameCanvas.screenWidth2;
	}

	static final int getHeight2() {
		return GameCanvas.screenHeight2;
	}

	static final void onIdle() {
	}

	static final void setPaintColor(final int color) {
		// Sets the color on the screen graphics, so it must follow a paint that assigned
		// screenGraphics.
		GameCanvas.screenGraphics.setColor(color);
	}

	private static void setRgbColor(final Graphics graphics, final int n, final int n2, final int n3) {
		// Packs 0-255 components into 0xRRGGBB; (255, 128, 0) gives 0xFF8000.
		graphics.setColor(n << 16 | n2 << 8 | n3);
	}
}
