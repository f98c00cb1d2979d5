/*
 * A game canvas whose static state covers map occupancy, unit picking, key input, gold and
 * experience, and a three-tab shop. Key callbacks OR bits into pressedKeys and releasedKeys, while
 * isHeld, isPressed and isReleased test the separate heldMask, keyMask and releaseMask fields.
 * Gold and experience changes first collect in pending fields; updatePendingGold and
 * updatePendingExperience then move them into the real totals a step per call, while a digit popup
 * built by buildNumberPopup floats upward. openShop builds the list of visible rows for a tab, and
 * updateShop moves a cursor over tabs and pages of three rows to start placement or recruiting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean menuOpen;
	private static boolean running;
	public static int score;
	private static boolean shopOpen;
	private static boolean loaded;
	private static Sprite activeFont;
	private static int[] counters;
	private static int langIndex;
	private static int gameState;
	private static int dialogStage;
	public static Unit[] units;
	private static boolean audioOn;
	static Sprite[] sprites;
	private static int offsetX;
	private static int animFrame;
	private static int animSpeed;
	private static int gridH;
	private static int frameDelay;
	private static boolean checkTurnFlags;
	private static int pendingRoll;
	private static long lastTickTime;
	private static boolean isScrolling;
	private static boolean scrollAnimating;
	private boolean repaintPending;
	private static Unit focusedUnit;
	private static int placingTypeId;
	private static int placingUnitIndex;
	private static int pendingRecruit;
	public static short[][] unitStats;
	public static short[][] unitCosts;
	public static short[][] buildingTemplates;
	public static short[][] tileMap;
	private static short[][] levelData;
	private static short[][] armorTable;
	private static short[][] achievementGoals;
	private static short[][] experienceTable;
	private static int hudMode;
	private static boolean placing;
	private static boolean placeConfirmed;
	private static int placeStep;
	private static boolean menuJustOpened;
	private static int freeSlots;
	private static boolean hasFreeSlots;
	private static Unit cursorUnit;
	private static int selectionIndex;
	private static int[] buttonFlags;
	private static byte attackReady;
	private static int tileWidth;
	private static int tileHeight;
	private static int[] anchorPoints;
	public static int cameraX;
	public static int cameraY;
	private static int alertTimer;
	private static int[] buttonActions;
	private static int messageTimer;
	private static boolean showBuildHint;
	private static boolean showRecruitHint;
	private static boolean showMoveHint;
	private static boolean showAttackHint;
	private static boolean showCaptureHint;
	private static boolean showShopHint;
	private static boolean showLevelHint;
	private static boolean showGoldHint;
	private static boolean showMenuHint;
	private static boolean showEndHint;
	private static boolean inputLocked;
	private static int pointerX;
	private static int pointerY;
	private static int placeX;
	private static int placeY;
	private static int keyMask;
	private static int heldMask;
	private static int releaseMask;
	/**
	 * While positive, the key callbacks drop every event; resetInput can raise it but never lower
	 * it.
	 */
	private static int inputDelay;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int repeatKeys;
	private static boolean keyDown;
	private static int campaignStage;
	private static int experience;
	private static int pendingExperience;
	private static int gold;
	/**
	 * Change not yet moved into gold; canAfford counts it, so money already queued to be spent is
	 * not offered twice.
	 */
	private static int pendingGold;
	private static int experienceToNext;
	private static boolean goldPopupActive;
	private static int goldPopupTick;
	/**
	 * Rows of {frame, x, y} in world coordinates from buildNumberPopup; the draw subtracts the
	 * camera each frame.
	 */
	private static int[][] goldPopupDigits;
	private static byte goldPopupSign;
	private static boolean expPopupActive;
	private static int expPopupTick;
	private static int[][] expPopupDigits;
	private static int menuTab;
	private static int menuSlot;
	private static short[][] currentTable;
	/**
	 * Values 0..2 select a tab and 3..5 select the rows of the current page.
	 */
	private static int menuCursor;
	private static int lastTab;
	/**
	 * Number of shop rows counted for paging, including at most one locked row after the listed
	 * ones.
	 */
	private static int vis;
	private static int scrollTimer;
	/**
	 * Holds the current 1-based page, and scrollTimer holds the page count, despite the names.
	 */
	private static int maxPages;
	private static String menuTitle;
	/**
	 * Table indexes of the rows that passed openShop's unlock test; only the first rowCount
	 * entries are filled.
	 */
	private static int[] menuRows;
	private static int selectedRow;
	private static int rowCount;
	private static boolean isActionAllowed;
	private static boolean canWait;
	private static boolean hasAmmo;
	public static int mapSize;
	private static boolean mapActive;
	private static Unit[] enemyUnits;
	public static boolean demoMode;
	private static byte pendingScreen;
	private static boolean recruitPending;
	private static int recruitDelay;
	private static boolean dialogActive;
	private static byte dialogType;
	private static byte[] messageTypes;
	private static String[] messageTitles;
	private static String[] messageTexts;
	private static int[] messageValues;
	/**
	 * Next write slot of the message ring that messageTypes, messageTitles, messageTexts and
	 * messageValues share; nextMessageSlot advances it.
	 */
	private static int messageTail;
	private static boolean immediateMessages;
	public static int gameMode;
	private static byte[] saveData;
	public static int activePlayer;
	public static int tileX;
	public static int tileY;
	public static int currentLevel;
	private static byte[] chunk4;
	private static byte[] chunk5;
	private static byte[] chunk7;
	private static int[] achievementProgress;
	public static Graphics screenGraphics = null;

	private static void clearHintFlags() {
		showBuildHint = false;
		showRecruitHint = false;
		showMoveHint = false;
		showAttackHint = false;
		showCaptureHint = false;
		showShopHint = false;
		showLevelHint = false;
		showGoldHint = false;
		showMenuHint = false;
		showEndHint = false;
	}

	// diamond-shaped tile test against the corner points in rect
	private static boolean isInsideTile(int x, int y, int[] rect) {
		// rect holds a left corner (rect[0], rect[1]) and a right corner (rect[2], rect[3]); the
		// four half-planes with slope 1/2 reduce to x - rect[0] >= 2|y - rect[1]| and rect[2] - x
		// >= 2|y - rect[3]|, giving a 2:1 diamond that includes its edges. With rect = {0,5,20,5},
		// the point (10,5) passes, but (10,11) fails because 10 < 12.
		if (2 * (y - rect[1]) + (x - rect[0]) >= 0 && 2 * (y - rect[1]) - (x - rect[0]) <= 0
				&& 2 * (y - rect[3]) + (x - rect[2]) <= 0 && 2 * (y - rect[3]) - (x - rect[2]) >= 0) {
			return true;
		}
		return false;
	}

	private static boolean isTileInside(int x, int y) {
		// (x, y) is the tile's left corner; the right, top and bottom corners lie a full width and
		// half a height away, and all four must pass isInsideArea.
		if (true == isInsideArea(x, y) && true == isInsideArea(x + tileWidth, y)
				&& true == isInsideArea(x + (tileWidth >> 1), y - (tileHeight >> 1))
				&& true == isInsideArea(x + (tileWidth >> 1), y + (tileHeight >> 1))) {
			return true;
		}
		return false;
	}

	/**
	 * Writes value with last argument 1 into each of the 16 cells from (x, y) to (x+3, y+3), the
	 * same argument isAreaBlocked passes to getCell; no bounds check is made here.
	 */
	public static void markArea(int x, int y, int value) {
		for (int dx = 0; dx < 4; dx++) {
			for (int dy = 0; dy < 4; dy++) {
				setCell(x + dx, y + dy, value, 1);
			}
		}
	}

	public static void markUnit(Unit unit) {
		// Kind 5 units always take a fixed 4x4 block through markArea whatever their size fields
		// say; other kinds cover widthTiles by heightTiles with argument 2.
		if (unit.kind == 5) {
			markArea(unit.tileX, unit.tileY, unit.id);
			return;
		}
		for (int dx = 0; dx < unit.widthTiles; dx++) {
			for (int dy = 0; dy < unit.heightTiles; dy++) {
				setCell(unit.tileX + dx, unit.tileY + dy, unit.id, 2);
			}
		}
	}

	private static boolean isAreaBlocked(int x, int y, int width, int height) {
		// The area is free only when its top-left cell is in bounds, its right and bottom edges
		// stay within mapSize, and no cell is cursorUnit's tile or holds a nonzero value in layer
		// 1. With mapSize 20, x = 18 and width 3 gives 21 > 20, so it counts as blocked;
		// cursorUnit must be non-null.
		if (true == isInBounds(x, y)) {
			if (x + width <= mapSize && y + height <= mapSize) {
				for (int dx = 0; dx < width; dx++) {
					for (int dy = 0; dy < height; dy++) {
						if (cursorUnit.tileX == x + dx && cursorUnit.tileY == y + dy) {
							return true;
						}
						if (getCell(x + dx, y + dy, 1) != 0) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}
		return true;
	}

	// picks the unit under the pointer, preferring units in state 2 and lower ones on screen
	private static int findTargetUnit() {
		int target = -1;
		// The pointer is in screen space, so the camera offset is added before the tile lookup;
		// the map cell's layer-0 value seeds the target before any unit is tested.
		updateTile(pointerX + cameraX, pointerY + cameraY);
		if (isInBounds(tileX, tileY)) {
			target = getCell(tileX, tileY, 0);
		}
		for (int n = 0; n < 160; n++) {
			// Skips empty slots, units with flag 0x10, kinds 0 and 5, and units not under the
			// pointer.
			if (units[n] != null && (units[n].flags & 0x10) == 0 && 5 != units[n].kind && 0 != units[n].kind
					&& units[n].isHovered()) {
				int y = units[n].screenY;
				if (target == -1) {
					target = n;
				} else if (units[target].isInState(2)) {
					if (units[n].isInState(2) && y > units[target].screenY) {
						target = n;
					}
				} else if (units[n].isInState(2)) {
					target = n;
				} else if (!units[target].isInState(3) && y > units[target].screenY) {
					target = n;
				}
			}
		}
		// A state-7 winner cancels the pick completely instead of falling back to the runner-up.
		if (target != -1 && units[target].state == 7) {
			target = -1;
		}
		return target;
	}

	protected final void keyPressed(int keyCode) {
		// Set before the delay test, so it follows the physical key even while events are being
		// dropped.
		keyDown = true;
		int mapped = mapKey(keyCode);
		if (inputDelay > 0) {
			return;
		}
		// Bits accumulate until consumed, so several presses within one frame merge into one mask.
		pressedKeys |= keyToMask(mapped);
	}

	protected final void keyReleased(int keyCode) {
		keyDown = false;
		int mapped = mapKey(keyCode);
		if (inputDelay > 0) {
			return;
		}
		releasedKeys |= keyToMask(mapped);
	}

	/**
	 * Repeats never set any key bits, so holding a key does not re-trigger actions.
	 */
	protected final void keyRepeated(int keyCode) {
		if (inputDelay > 0) {
			return;
		}
	}

	private static void resetInput(int delay) {
		// Keeps the larger delay: resetInput(0) clears the masks but leaves a running delay in
		// place.
		inputDelay = delay > inputDelay ? delay : inputDelay;
		keyMask = 0;
		heldMask = 0;
		pressedKeys = 0;
		releaseMask = 0;
		repeatKeys = 0;
		releasedKeys = 0;
		inputLocked = false;
	}

	private static int keyToMask(int key) {
		// Each key maps to a single bit, and some codes share one: 100 and 20059 both give 32.
		// Unknown codes give 0 and are ignored. The combined masks in updateShop are ORs of these
		// bits: 4112 = 4096|16, 8256 = 8192|64, 16416 = 16384|32.
		switch (key) {
			case -7:
				return 65536;
			case -6:
				return 32768;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 37:
				return 1;
			case 97:
				return 262144;
			case 99:
				return 512;
			case 100:
			case 20059:
				return 32;
			case 101:
			case 20008:
				return 4;
			case 102:
				return 64;
			case 113:
				return 524288;
			case 114:
			case 20031:
				return 8;
			case 115:
			case 20022:
				return 16;
			case 119:
			case 19968:
				return 2;
			case 120:
				return 256;
			case 122:
				return 128;
			default:
				return 0;
		}
	}

	private static boolean isHeld(int mask) {
		// True if any bit of mask is set, so a combined mask matches when any one of its keys is
		// active.
		if ((heldMask & mask) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isReleased(int mask) {
		if ((releaseMask & mask) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isPressed(int mask) {
		if ((keyMask & mask) != 0) {
			return true;
		}
		return false;
	}

	public static void addGold(int amount, Unit unit) {
		// Outside gameMode 1 nothing happens at all, neither gold change nor popup.
		if (gameMode == 1) {
			pendingGold += amount;
			if (amount > 0) {
				int gained = amount;
				// Earnings count toward achievement 12 and spending toward 13, each with three
				// tiers in columns 0..2. A lower tier notifies only when progress started below
				// it, so each tier fires once. Tier 2 needs no such guard, because progress is
				// clamped to its goal and the outer test then stays false.
				if (achievementProgress[12] < achievementGoals[12][2]) {
					int before = achievementProgress[12];
					achievementProgress[12] += gained;
					if (before < achievementGoals[12][0] && checkAchievement(12, 0)) {
						notifyEvent(28);
					}
					if (before < achievementGoals[12][1] && checkAchievement(12, 1)) {
						notifyEvent(28);
					}
					if (checkAchievement(12, 2)) {
						notifyEvent(28);
						achievementProgress[12] = achievementGoals[12][2];
					}
				}
			} else {
				int spent = -amount;
				if (achievementProgress[13] < achievementGoals[13][2]) {
					int before = achievementProgress[13];
					achievementProgress[13] += spent;
					if (before < achievementGoals[13][0] && checkAchievement(13, 0)) {
						notifyEvent(28);
					}
					if (before < achievementGoals[13][1] && checkAchievement(13, 1)) {
						notifyEvent(28);
					}
					if (checkAchievement(13, 2)) {
						notifyEvent(28);
						achievementProgress[13] = achievementGoals[13][2];
					}
				}
			}
			// unit must be non-null; a new popup replaces any popup still floating.
			int x = unit.screenX;
			int y = unit.screenY;
			if (amount < 0) {
				goldPopupSign = -1;
			} else {
				goldPopupSign = 1;
			}
			goldPopupActive = true;
			goldPopupTick = 0;
			goldPopupDigits = buildNumberPopup(amount, x, y, true, 1);
		}
	}

	// moves the pending gold into the account in decimal steps
	private static void updatePendingGold() {
		// Each call moves one step: 1000 while more than 1111 remains, 100 while more than 111, 10
		// while more than 11, then 1. For example, 1250 goes to 250, 150, 50, 40, 30, 20, 12, 2, 1
		// and 0, so the display rolls fast and then slows. The sign is kept, and zero does
		// nothing.
		int sign = 0;
		int rest = 0;
		if (pendingGold > 0) {
			sign = 1;
			rest = pendingGold;
		} else if (pendingGold < 0) {
			sign = -1;
			rest = -pendingGold;
		}
		if (rest > 1111) {
			rest -= 1000;
			addToGold(sign * 1000);
		} else if (rest > 111) {
			rest -= 100;
			addToGold(sign * 100);
		} else if (rest > 11) {
			rest -= 10;
			addToGold(sign * 10);
		} else if (rest >= 1) {
			rest--;
			addToGold(sign);
		}
		pendingGold = sign * rest;
	}

	private static void addToGold(int amount) {
		// A positive overflow stops at Integer.MAX_VALUE; negative amounts are not clamped.
		if (amount > 0 && gold > Integer.MAX_VALUE - amount) {
			gold = Integer.MAX_VALUE;
			return;
		}
		gold += amount;
	}

	private static void spendGold(int amount, Unit unit) {
		addGold(-amount, unit);
	}

	private static boolean canAfford(int cost) {
		// Gold 500 with -300 pending and cost 250 gives 200 < 250, so the purchase is refused.
		if (gold + pendingGold >= cost) {
			return true;
		}
		return false;
	}

	private static boolean canLevelUp() {
		if (experience + pendingExperience >= experienceToNext && campaignStage < 30) {
			return true;
		}
		return false;
	}

	// moves the pending experience into the level progress in decimal steps
	private static void updatePendingExperience() {
		// When the whole pending amount would reach the threshold, all of it is applied at once,
		// so a level-up happens in a single call.
		if (experience + pendingExperience >= experienceToNext) {
			gainExperience(pendingExperience);
			pendingExperience = 0;
			return;
		}
		if (pendingExperience > 1111) {
			gainExperience(1000);
			pendingExperience -= 1000;
			return;
		}
		if (pendingExperience > 111) {
			gainExperience(100);
			pendingExperience -= 100;
			return;
		}
		if (pendingExperience > 11) {
			gainExperience(10);
			pendingExperience -= 10;
			return;
		}
		if (pendingExperience >= 1) {
			gainExperience(1);
			pendingExperience--;
		}
	}

	public static void addExperience(int amount, Unit unit) {
		// At the stage cap of 30, experience is dropped; the popup is drawn 20 px below the gold
		// popup and uses suffix 2.
		if (campaignStage >= 30) {
			return;
		}
		pendingExperience += amount;
		if (amount > 0) {
			int x = unit.screenX;
			int y = unit.screenY;
			expPopupActive = true;
			expPopupTick = 0;
			expPopupDigits = buildNumberPopup(amount, x, y + 20, true, 2);
		}
	}

	private static void gainExperience(int amount) {
		if (campaignStage >= 30) {
			campaignStage = 30;
			experience = 0;
			pendingExperience = 0;
			experienceToNext = 0;
			return;
		}
		experience += amount;
		// A loop, so one large amount can cross several levels. Each level queues a message, or
		// shows it at once when immediateMessages is set; a full queue drops the message. The next
		// threshold is read after the stage increments.
		while (experience >= experienceToNext) {
			experience -= experienceToNext;
			onLevelUp(++campaignStage, true);
			int level = campaignStage;
			String text = formatText(getText(2075, 2), level);
			String title = getText(2089, 2);
			if (immediateMessages) {
				showMessage((byte) 5, title, text, level);
			} else if (!isMessageQueueFull()) {
				messageTypes[messageTail] = 5;
				messageTitles[messageTail] = title;
				messageTexts[messageTail] = text;
				messageValues[messageTail] = level;
				messageTail = nextMessageSlot(messageTail);
			}
			notifyEvent(14);
			experienceToNext = experienceForLevel(campaignStage);
			// Stage 30 zeroes the counters and returns before the sound, which ends the loop;
			// otherwise a threshold of 0 would keep the loop running.
			if (campaignStage >= 30) {
				campaignStage = 30;
				experience = 0;
				pendingExperience = 0;
				experienceToNext = 0;
				return;
			}
			playSound(30, 1);
		}
	}

	private static int experienceForLevel(int level) {
		// Level 1 reads row 0, column 0; a missing table or an out-of-range level gives 0.
		int row = level - 1;
		if (experienceTable != null && row >= 0 && row < experienceTable.length) {
			return experienceTable[row][0];
		}
		return 0;
	}

	private static void drawGoldPopup() {
		// Frame 0 for losses and 2 for gains; each digit is then drawn with its own frame.
		if (goldPopupSign < 0) {
			sprites[36].setFrame(0);
		} else {
			sprites[36].setFrame(2);
		}
		if (goldPopupDigits != null) {
			for (int n = 0; n < goldPopupDigits.length; n++) {
				// Each tick moves the digits 3 px up; they vanish after 30 ticks, and the
				// experience popup lasts 35.
				sprites[36].drawFrame(screenGraphics, goldPopupDigits[n][0], goldPopupDigits[n][1] - cameraX,
						goldPopupDigits[n][2] - cameraY + -3 * goldPopupTick, 0);
			}
		}
		if (++goldPopupTick >= 30) {
			goldPopupActive = false;
			goldPopupActive = false;
			goldPopupDigits = null;
		}
	}

	private static void drawGold() {
		// Hidden when the level's column 23 equals 3; it shows gold only, so the number climbs as
		// the pending amount drains.
		if (currentLevel != -1 && levelData[currentLevel][23] == 3) {
			return;
		}
		String text = Integer.toString(gold);
		drawPanel(3, 10);
		drawNumber(text, 3, 16);
	}

	private static void drawExperiencePopup() {
		sprites[36].setFrame(0);
		if (expPopupDigits != null) {
			for (int n = 0; n < expPopupDigits.length; n++) {
				sprites[36].drawFrame(screenGraphics, expPopupDigits[n][0], expPopupDigits[n][1] - cameraX,
						expPopupDigits[n][2] - cameraY + -3 * expPopupTick, 0);
			}
		}
		if (++expPopupTick >= 35) {
			expPopupActive = false;
			expPopupActive = false;
			expPopupDigits = null;
		}
	}

	private static void drawLevel() {
		drawPanel(3, 9);
		drawNumber(Integer.toString(campaignStage), 3, 17);
		drawNumber(new StringBuffer().append(experience).append("/").append(experienceToNext).toString(), 3, 15);
	}

	// builds {frame, x, y} rows for a floating number: sign, digits and an optional suffix frame, centred on x
	private static int[][] buildNumberPopup(int value, int x, int y, boolean animated, int suffix) {
		int sign = 1;
		if (value < 0) {
			value = -value;
			sign = -1;
		}
		// Starts at 2 for the sign slot plus one digit and adds one per extra digit and one for a
		// suffix. For -305 with suffix 1 this gives 5 slots: [0]=13 (minus), [1]=3, [2]=0, [3]=5,
		// [4]=10.
		int count = 1;
		count++;
		int rest = value;
		while (rest >= 10) {
			rest /= 10;
			count++;
		}
		if (suffix != 0) {
			count++;
		}
		int[][] digits = new int[count][3];
		int pos = count - 1;
		if (suffix == 1) {
			digits[pos--][0] = 10;
		} else if (suffix == 2) {
			digits[pos--][0] = 11;
		}
		int remaining = value;
		// Fills from the end, least significant digit first, and stops at slot 0, which is kept
		// for the sign frame (12 plus, 13 minus).
		while (pos > 0) {
			digits[pos--][0] = remaining % 10;
			remaining /= 10;
		}
		if (sign < 0) {
			digits[pos][0] = 13;
		} else {
			digits[pos][0] = 12;
		}
		int width = 0;
		for (int n = 0; n < count; n++) {
			width += sprites[36].getFrameWidth(digits[n][0]);
		}
		int half = width >> 1;
		// x positions add up the frame widths from x - width/2, so the whole number is centred on
		// x.
		for (int n = 0; n < count; n++) {
			digits[n][1] = x - half;
			digits[n][2] = y;
			x += sprites[36].getFrameWidth(digits[n][0]);
		}
		return digits;
	}

	private static void openShop(int tab) {
		resetInput(0);
		mapActive = false;
		placing = false;
		shopOpen = true;
		menuJustOpened = true;
		menuTab = tab;
		immediateMessages = true;
		// Tab 0 lists unitStats, tab 1 unitCosts and tab 2 tileMap; any other value falls back to
		// unitCosts.
		switch (tab) {
			case 0:
				currentTable = unitStats;
				break;
			case 1:
				currentTable = unitCosts;
				break;
			case 2:
				currentTable = tileMap;
				break;
			default:
				currentTable = unitCosts;
				break;
		}
		menuRows = new int[currentTable.length];
		vis = currentTable.length;
		short specialGroup = armorTable[0][0];
		short hiddenGroup = armorTable[0][1];
		rowCount = 0;
		// On tab 0, rows in armorTable's hidden group are never listed and are also removed from
		// vis; other rows show if unlocked or if their group in column 0 is at most campaignStage
		// + 1.
		if (tab == 0) {
			for (int n = 0; n < unitStats.length; n++) {
				if (unitStats[n][0] == hiddenGroup) {
					vis--;
				} else if (isUnlocked(tab, n) || unitStats[n][0] <= campaignStage + 1) {
					menuRows[rowCount++] = n;
				}
			}
		} else {
			// On tabs 1 and 2, rows of the special group are gated by the level history maximum
			// (column 8 or 12) instead of by stage.
			int historyMax = getMaxLevelFromHistory();
			if (tab == 1) {
				for (int n = 0; n < unitCosts.length; n++) {
					if (isUnlocked(tab, n) || unitCosts[n][1] != specialGroup && unitCosts[n][1] <= campaignStage + 1
							|| unitCosts[n][1] == specialGroup && unitCosts[n][8] <= historyMax) {
						menuRows[rowCount++] = n;
					}
				}
			} else if (tab == 2) {
				for (int n = 0; n < tileMap.length; n++) {
					if (isUnlocked(tab, n) || tileMap[n][1] != specialGroup && tileMap[n][1] <= campaignStage + 1
							|| tileMap[n][1] == specialGroup && tileMap[n][12] <= historyMax) {
						menuRows[rowCount++] = n;
					}
				}
			}
		}
		isActionAllowed = hasNewItems(0);
		canWait = hasNewItems(1);
		hasAmmo = hasNewItems(2);
		// one locked row is shown after the available ones
		if (vis > rowCount) {
			vis = rowCount + 1;
		}
		// Ceiling of vis/3, at least 1: 7 listed rows in a 12-row table give vis 8 and 3 pages.
		scrollTimer = (vis + 3 - 1) / 3;
		maxPages = 1;
		if (scrollTimer == 0) {
			scrollTimer = 1;
		}
		menuTitle = getText(2051, 2);
	}

	private static void refreshNewFlag(int tab) {
		// Stores the result in the flag matching the tab, the same flags openShop sets.
		boolean hasNew = hasNewItems(tab);
		if (tab == 0) {
			isActionAllowed = hasNew;
			return;
		}
		if (tab == 1) {
			canWait = hasNew;
			return;
		}
		if (tab == 2) {
			hasAmmo = hasNew;
		}
	}

	// cursor 0..2 are the tabs, 3..5 the rows of the current page
	private void updateShop() {
		if (dialogActive) {
			if (dialogType != 0) {
				advanceDialog();
			}
			return;
		}
		// In demo mode the cursor is pinned to the first row, and only confirm and back take
		// effect.
		if (demoMode) {
			menuCursor = 3;
		} else {
			if (isHeld(2304) && menuCursor <= 2) {
				menuCursor = 3;
			}
			if (isHeld(1028) && menuCursor > 2 && menuCursor <= 5) {
				menuCursor = lastTab;
			}
			if (isHeld(4112)) {
				// Moving back from the first row of a later page turns to the previous page's last
				// row and clears the "new" marks of the page being left.
				if (maxPages > 1 && menuCursor == 3) {
					clearChunkFlags();
					refreshNewFlag(menuTab);
					maxPages--;
					menuCursor = 5;
				} else if (menuCursor != 0 && menuCursor != 3) {
					menuCursor--;
				}
			} else if (isHeld(8256)) {
				if (maxPages < scrollTimer && menuCursor == 5) {
					clearChunkFlags();
					refreshNewFlag(menuTab);
					maxPages++;
					menuCursor = 3;
				} else if (menuCursor < 2 || menuCursor > 2 && menuCursor < 5
						&& isUnlocked(menuTab, menuSlot = menuCursor - 3 + (maxPages - 1) * 3)) {
					menuCursor++;
				}
			}
			// The mask includes the move bits, so moving among the tabs reopens the newly chosen
			// tab in the same frame.
			if (isHeld(12368) && menuCursor <= 2) {
				clearChunkFlags();
				refreshNewFlag(menuTab);
				menuTab = menuCursor;
				lastTab = menuCursor;
				openShop(menuTab);
			}
		}
		if (isHeld(16416)) {
			// The click sound plays only when confirming on a tab, not on a row.
			if (menuCursor != -1 && (menuCursor < 3 || menuCursor > 5)) {
				playSound(8, 1);
			}
			if (menuCursor < 3) {
				lastTab = menuCursor;
			}
			if (demoMode) {
				if (menuCursor == 3) {
					// Demo recruiting stores the row index itself in pendingRecruit, whereas
					// normal mode takes unitStats column 6.
					menuSlot = menuCursor - 3 + (maxPages - 1) * 3;
					selectedRow = menuRows[menuSlot];
					if (canAfford(unitStats[selectedRow][1])) {
						clearChunkFlags();
						pendingRecruit = selectedRow;
						shopOpen = false;
						refreshScreen();
						mapActive = true;
						closeMenuPanel();
						recruitPending = true;
						recruitDelay = 10;
						units[0].setAction(2);
						return;
					}
					showNotEnoughGold();
					return;
				}
				if (menuCursor == 8) {
					clearChunkFlags();
					shopOpen = false;
					placing = false;
					mapActive = true;
					pendingScreen = 5;
					startScreenTransition();
					refreshScreen();
					playSound(10, 1);
					return;
				}
			} else {
				// Confirming on a tab opens it and puts the cursor on its first row.
				if (menuCursor <= 2) {
					clearChunkFlags();
					refreshNewFlag(menuTab);
					openShop(menuTab = menuCursor);
					menuCursor = 3;
					return;
				}
				// Slot = cursor - 3 + (page - 1) * 3, so cursor 4 on page 2 is slot 4; the
				// trailing locked row (slot rowCount) cannot be chosen.
				if (menuCursor <= 5 && (menuSlot = menuCursor - 3 + (maxPages - 1) * 3) < rowCount && menuSlot >= 0) {
					placeConfirmed = false;
					selectedRow = menuRows[menuSlot];
					if (menuTab == 1 && isUnlocked(1, selectedRow)) {
						// Tab 1 checks cost column 2 and spawns a kind-2 unit of type column 0 at
						// the placement point in world space; kind 12 also sets its first part's
						// phase to 1.
						if (canAfford(currentTable[selectedRow][2])) {
							clearChunkFlags();
							clearSelection();
							shopOpen = false;
							placing = true;
							placingTypeId = currentTable[selectedRow][0];
							placingUnitIndex = Unit.spawn((byte) 2, placingTypeId, 0, placeX + cameraX, placeY + cameraY);
							if (units[placingUnitIndex] != null && units[placingUnitIndex].kind == 12) {
								units[placingUnitIndex].parts[0].setPhase(1);
							}
							units[placingUnitIndex].setSelected(false);
							units[placingUnitIndex].setMode(2);
							setCursorMode(4);
							closeMenuPanel();
							mapActive = true;
							shopOpen = false;
							placeStep = 2;
							refreshScreen();
						} else {
							showNotEnoughGold();
						}
					} else {
						// Locked rows on any tab reach a return here without any effect.
						if (menuTab != 0 || !isUnlocked(0, selectedRow)) {
							if (menuTab == 2 && isUnlocked(2, selectedRow)) {
								if (canAfford(currentTable[selectedRow][2])) {
									clearChunkFlags();
									clearSelection();
									shopOpen = false;
									placing = true;
									placingTypeId = currentTable[selectedRow][0];
									placingUnitIndex = Unit.spawn((byte) 6, placingTypeId, 0, placeX + cameraX, placeY + cameraY);
									units[placingUnitIndex].startPlacement();
									linkUnit(placingUnitIndex);
									setCursorMode(4);
									closeMenuPanel();
									mapActive = true;
									placeStep = 2;
									refreshScreen();
									return;
								}
								showNotEnoughGold();
							}
							return;
						}
						// Tab 0 checks cost column 1 and records how many free slots remain for
						// the recruit.
						if (canAfford(currentTable[selectedRow][1])) {
							clearChunkFlags();
							clearSelection();
							shopOpen = false;
							placing = true;
							pendingRecruit = unitStats[selectedRow][6];
							setCursorMode(2);
							closeMenuPanel();
							mapActive = true;
							shopOpen = false;
							placeStep = 2;
							units[0].setAction(2);
							if ((freeSlots = countFreeSlots()) <= 0) {
								hasFreeSlots = false;
							} else {
								hasFreeSlots = true;
							}
							refreshScreen();
						} else {
							showNotEnoughGold();
						}
					}
				}
			}
		} else if (isHeld(65536)) {
			if (demoMode) {
				clearChunkFlags();
				shopOpen = false;
				placing = false;
				mapActive = true;
				pendingScreen = 5;
				startScreenTransition();
				refreshScreen();
				playSound(10, 1);
				return;
			}
			clearChunkFlags();
			clearSelection();
			shopOpen = false;
			placing = false;
			setCursorMode(2);
			menuTab = 0;
			closeMenuPanel();
			mapActive = true;
			refreshScreen();
			playSound(10, 1);
		}
	}

	// clears the "new" marks of the rows on the current page
	private static void clearChunkFlags() {
		for (int n = 0; n < 3; n++) {
			int row;
			// Rows of the current page run from (page - 1) * 3; the loop stops at vis, so a short
			// last page clears fewer marks.
			if ((row = n + (maxPages - 1) * 3) >= vis) {
				return;
			}
			int id = menuRows[row];
			// Each tab keeps its own mark array, indexed by table row rather than by position in
			// the list.
			switch (menuTab) {
				case 0:
					chunk4[id] = 0;
					break;
				case 1:
					chunk5[id] = 0;
					break;
				case 2:
					chunk7[id] = 0;
					break;
				default:
					break;
			}
		}
	}
}
