/*
 * Draws layout elements and their text on a 320×240 canvas and decides when each of 36 levels
 * starts and finishes. Each layout entry in animationFrames holds position, size, colour, font
 * choice and text-table reference. drawSprite, drawTileRect and drawTableText read an entry and
 * send text to drawAlignedText, which picks a font, adjusts its interval and then wraps, scrolls
 * or draws the string. Sideways-scrolling lines share ten slots with updateMessages.
 * startNextLevel hands the first waiting level to tryStartLevel, which checks its statTable
 * requirements before starting it, and completeLevel marks it done and pushes its reward slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean running;
	private static boolean isMenu;
	public static int score;
	private static int tickCount;
	private static boolean paused;
	private static boolean busy;
	private static Sprite currentMenu;
	private static Sprite activeLayer;
	private static Sprite currentLayer;
	private static Sprite textRenderer;
	private static Sprite activeFont;
	private static StringBuffer textBuffer;
	private static boolean loaded;
	private static int gameState;
	public static Unit[] units;
	static Sprite[] sprites;
	private static int inputState;
	private static long lastFrameTime;
	private static byte[] data;
	private static int cameraX;
	private static int cameraY;
	/**
	 * Per-level rows indexed by level number; the columns read below include unlock minutes,
	 * requirements, reward triples and the level's stage.
	 */
	private static short[][] statTable;
	private static short[][] unitView;
	private static boolean zoomIn;
	private static int mapRow;
	private static int mapCol;
	private static Unit cursor;
	public static int cameraX4;
	public static int cameraY3;
	public static boolean soundOn;
	private static int bonusCount;
	private static int turnCounter;
	private static int killCount;
	private static int comboCount;
	private static int deadCount;
	private static int arrowCount;
	private static int[][] moveTable;
	private static int delayTicks;
	private static byte[][] cellData;
	private static boolean animating;
	private static Unit[] playerInfo;
	public static int[] unitLevelList;
	public static boolean demoMode;
	private static boolean dialogActive;
	private static byte uiState;
	private static boolean spriteDrawn;
	public static int campaignStage;
	private static boolean allowDiagonal;
	private static boolean allowRetreat;
	private static boolean allowCapture;
	private static boolean allowRepeat;
	private static int currentEvent;
	private static int screenMode;
	public static int originX;
	/**
	 * Layout entries as [group][frame] rows of shorts; each drawing method reads its own fixed
	 * columns of a row.
	 */
	private static short[][][] animationFrames;
	private static String currentText;
	private static int scrollOffset;
	private static int[] textStartTimes;
	private static int[] textElapsed;
	/**
	 * Up to ten scrolling strings; the same slot index is used in textStartTimes, textElapsed and
	 * textScrollPos.
	 */
	private static String[] messageQueue;
	private static int[] textScrollPos;
	/**
	 * Per-level state: 1 waits to start, 2 started, 4 completed; 3 and 8 are also tested below.
	 */
	public static int[] buildingType;
	private static int[] menuOrder;
	public static int[] unitLevels;
	private static int[] attackCount;
	private static int[] levelTimes;
	private static int[] earnings;
	public static int currentLevel;
	public static boolean lowTimerFlag;
	private static int lastAction;
	private static boolean autoAdvance;
	private static boolean timerActive;
	private static long animationTimer;
	private static boolean isFollowing;
	private static Dialog bottomPanel;
	private static int buildingIndex;
	public static Graphics g = null;
	private static int screenWidth = 320;
	private static int screenHeight = 240;
	/**
	 * Milliseconds added to the message and level-unlock timers on each call.
	 */
	static int frameDelta;

	// Draws one frame of a layout element and, if given, its caption centred on it.
	private static void drawSprite(Graphics g, String s, int index, int frame,
			boolean animate, int dx, int dy, int poineterCount) {
		// Columns used: 2 and 3 offset, 5 sprite index, 6 frame, 7 animation number (negative
		// means a plain frame), 8 interval override, 9 animate flag, 20 alternative frame or
		// animation.
		short[] fls = animationFrames[index][frame];
		short frameIndex = fls[5];
		short frameCount = fls[6];
		short animNumber = fls[7];
		Sprite sprite;
		// A missing sprite only clears spriteDrawn and draws neither the frame nor the caption.
		if ((sprite = sprites[frameIndex]) == null) {
			spriteDrawn = false;
			return;
		}
		spriteDrawn = true;
		// With animation on, column 20 replaces the animation number, restarting at frame 0 if the
		// frame is past that sequence's end, or replaces the plain frame index.
		if (animate && fls[9] > 0) {
			if (animNumber > 0) {
				animNumber = fls[20];
				if (frameCount >= sprite.getSequenceLength(animNumber)) {
					frameCount = 0;
				}
			} else {
				frameCount = fls[20];
			}
		}
		// The old interval is restored at the end so the column 8 override affects only this draw.
		int interval = sprite.getInterval();

		if (fls[8] > 0) {
			sprite.setInterval(fls[8]);
		}
		if (animNumber < 0) {
			sprite.draw(g, frameCount, dx + fls[2], dy + fls[3], 0, 0, 0);

			if (s != null) {
				// Caption box is the frame rectangle centred on the drawing point, moved 33 px
				// right and narrowed by 56; for a 200 px frame at x 100 it spans 33 to 177.
				drawAlignedText(g, s, dx + fls[2] - (sprite.getFrameWidth(frameCount) >> 1) + 5 + 28,
                        dy + fls[3] - (sprite.getFrameHeight(frameCount) >> 1),
                        sprite.getFrameWidth(frameCount) - 2 * 28,
                        sprite.getFrameHeight(frameCount), 1, 1, 3, poineterCount, currentEvent == 0 ? 3 : 0);
			}

		} else {
			// Animated frames are measured through the frame index their sequence maps to, with no
			// inset.
			sprite.drawAnimFrame(g, animNumber, frameCount, dx + fls[2], dy + fls[3], 0, 0, 0);

			if (s != null) {
				drawAlignedText(g, s, dx + fls[2] - (sprite.getFrameWidth(sprite.getFrameIndex(animNumber, frameCount)) >> 1),
                        dy + fls[3] - (sprite.getFrameHeight(sprite.getFrameIndex(animNumber, frameCount)) >> 1),
                        sprite.getFrameWidth(sprite.getFrameIndex(animNumber, frameCount)),
                        sprite.getFrameHeight(sprite.getFrameIndex(animNumber, frameCount)), 1, 1, 3, poineterCount, 0);
			}
		}
		sprite.setInterval(interval);
	}

	private static void drawTileRectDefault(int group, int frame, int offX, int offY) {
		drawTileRect(g, group, frame, 0, 0);
	}

	private static void drawTileRect(Graphics g, int group, int frame, int offX, int offY)
	  {
	    // Columns: 2 and 3 position, 5 and 6 size, 8 to 10 red, green and blue, 11 shrink flag, 12
	    // shrink divisor.
	    short[] fls = animationFrames[group][frame];
	    short lx = fls[11];
	    int x = fls[2] + offX;
	    int y = fls[3] + offY;
	    int width = fls[5];
	    int height = fls[6];
	    // shrink the rectangle around its centre by the given factor
	    if ((lx > 0) && (fls[12] > 0))
	    {
	      // Width 100 with divisor 4 gives x + 50 − 12 = x + 38 and width 25, keeping the centre
	      // in place.
	      x = x + width / 2 - (width / 2) / fls[12];
	      y = y + height / 2 - (height / 2) / fls[12];
	      width /= fls[12];
	      height /= fls[12];
	    }
	    // Each channel is masked to 8 bits so a negative short cannot spill into the other
	    // channels.
	    g.setColor((fls[8] & 0xFF) << 16 | (fls[9] & 0xFF) << 8 | fls[10] & 0xFF);
	    fillRect(g, x, y, width, height);
	  }

	private static void drawLabelAt(String s, int group, int frame)
	{
		drawLabel(s, group, frame, 0, 0);
	}

	private static void drawText(Graphics g, String s, int group, int frame)
	{
		drawTableText(g, s, group, frame, 0, 0);
	}

	private static void drawLabel(String s, int group, int index, int dx, int dy)
	{
		drawTableText(g, s, group, index, dx, 0);
	}

	private static void drawTableText(Graphics g, String text, int group, int frame, int dx, int dy)
	{
	short[] fls = animationFrames[group][frame];
	  // A value of 2051 gives category 3 and index 2; −1 keeps the passed text.
	  if (fls[17] != -1) {
		    // text table entry: low part is the category, high part the index
		    int type = fls[17] % 1024;
		    int index = fls[17] / 1024;
	      text = getText(type, index);
	    }
	// Column 10 is vertical alignment, 9 horizontal, 7 font choice, 8 scroll mode and 12 interval.
	drawAlignedText(g, text, fls[2] + dx, fls[3] + dy, fls[5], fls[6], fls[10], fls[9], fls[7], fls[8], fls[12]);
	}

	private static void drawAlignedText(Graphics g, String text, int left, int top, int width, int height,
            int alignY, int alignX, int bracketFlag, int poineterCount,
            int animationCounter) {

        if (text == null) {
            return;
        }

        // The anchor bits are the MIDP Graphics TOP, VCENTER, BOTTOM, LEFT, HCENTER and RIGHT; an
        // unknown alignment leaves its bits and coordinate at 0. Example: alignY 1, top 10, height
        // 40 gives y 30 with VCENTER.
        int anchor = 0;
        int _x = 0;
        int _y = 0;

        switch (alignY) {
        case 0:
            anchor = 0x10;
            _y = top;
            break;
        case 1:
            anchor = 0x2;
            _y = top + (height >> 1);
            break;
        case 2:
            anchor = 0x20;
            _y = top + height;
            break;
        default:
            break;
        }

        switch (alignX) {
        case 0:
            anchor |= 0x4;
            _x = left;
            break;
        case 1:
            anchor |= 0x1;
            _x = left + (width >> 1);
            break;
        case 2:
            anchor |= 0x8;
            _x = left + width;
            break;
        default:
            break;
        }

        // Kept in a field because wrapText rewrites the text in place.
        currentText = text;

        // pick the font and remember the previous one
        if (bracketFlag == 1) {
            // The previous renderer is saved for the restore at the end; each font gets interval 0
            // and a share of Sprite.getDuration plus extra steps depending on currentEvent,
            // screenMode and uiState.
            activeFont = textRenderer;
            textRenderer = activeLayer;
            textRenderer.setInterval(0);
            textRenderer.advance(Sprite.getDuration() / 2);

			if (8 == currentEvent) {
				textRenderer.advance(5);
			}
        } else if (bracketFlag == 2) {
            activeFont = textRenderer;
            textRenderer = currentLayer;
            textRenderer.setInterval(0);
            textRenderer.advance(Sprite.getDuration() / 3);
            textRenderer.advance(5);
        } else {
            activeFont = textRenderer;
            textRenderer = currentMenu;
            textRenderer.setInterval(0);
            textRenderer.advance(Sprite.getDuration() / 4);
			textRenderer.advance(5);
			if ((3 == screenMode) || (5 == currentEvent)) {
				textRenderer.advance(5);
			}

			if (uiState == 8 || uiState == 13 || uiState == 7) {
				textRenderer.advance(5);
			}
        }
        // A negative animationCounter keeps the font's own interval; either way it is restored
        // after drawing.
        int backupInterval = textRenderer.getInterval();

        if (animationCounter >= 0) {
            textRenderer.setInterval(animationCounter);
        }

        // Mode 2 strips the markers first, then lays the text out within the box; wrapText's
        // returned table is not used here.
        if (poineterCount == 2) {
        	wrapText(width, height);
            short[] b = textRenderer.layoutText(currentText, width, height);
            textRenderer.drawLayout(g, currentText, b, _x, _y, 0, -1, anchor);

        } else if (poineterCount == 3) {
            // single line that scrolls sideways when wider than the box
            textRenderer.prepareText(currentText);
            // Read right after prepareText, as updateMessages also does.
            int textWidth = Sprite.scrollWidth;
            if (textWidth > width) {
                // A 10 px gap is added between copies; scrollRange is how far the text overhangs
                // the box.
                textWidth += 10;
                int scrollRange = textWidth - width;

                // Slots are found by string equality, so identical text drawn in two places shares
                // one scroll position.
                int slot = -1;
                for (int i = 0; i < 10; i++) {
                    if (messageQueue[i] != null && currentText.equals(messageQueue[i])) {
                        slot = i;
                        break;
                    }
                }
                if (slot == -1) {
                    int free = -1;
                    for (int i = 0; i < 10; i++) {
                        if (messageQueue[i] == null) {
                            free = i;
                            break;
                        }
                    }
                    // A new slot starts unshifted; the offset grows only in updateMessages.
                    textStartTimes[free] = 0;
                    textElapsed[free] = 0;
                    messageQueue[free] = currentText;
                    textScrollPos[free] = 0;
                    textStartTimes[free] += frameDelta;
                    setClip(g, left, top, width, height);
                    textRenderer.drawString(g, currentText, _x, _y, anchor);
                } else {
                    // Each draw adds frameDelta to the start time, so while drawn every frame the
                    // gap tested in updateMessages does not grow.
                    textStartTimes[slot] += frameDelta;
                    setClip(g, left, top, width, height);
                    textRenderer.drawString(g, currentText, _x - textScrollPos[slot], _y, anchor);
                    // second copy follows the first once it has scrolled far enough
                    if (textScrollPos[slot] >= scrollRange - _x) {
                        textRenderer.drawString(g, " " + currentText,
                                _x - textScrollPos[slot] + textWidth, _y, anchor);
                    }
                }
                // Clipping goes back to the full screen so later drawing is not cut.
                setClip(g, 0, 0, screenWidth, screenHeight);
            } else {
                // Text that fits is drawn without a slot.
                textRenderer.drawString(g, currentText, _x, _y, anchor);
            }

        } else if (poineterCount == 1) {
            // vertically scrolling text block
            short[] displayLines = textRenderer.layoutText(currentText, width, height);

            // Five lines of height 12 with gap 2 in a 60 px box give 5 × 14 + 30 = 100.
            int _height = displayLines[0]
                    * (textRenderer.getHeight() + textRenderer.getLineGap())
                    + (height >> 1);

            setScreenClip(left, top, width, height);

            // Text starts at the box bottom and rises as scrollOffset grows.
            textRenderer.drawLayout(g, currentText,
                    displayLines, _x, _y + height - scrollOffset,
                    0, -1, anchor);

            // restart once everything has scrolled past
            if (scrollOffset - height + 4 >= _height - (height >> 1)) {
                scrollOffset = 0;
            }

            // scrollOffset changes only when score is 6 and currentEvent is 8: key mask 1028 moves
            // back 5, 2304 forward 10, otherwise it advances 4; it is clamped at −height/4 and
            // wrapped by _height − 4 past the end.
            if (score == 6 && currentEvent == 8) {
                if (isPressed(1028)) {
                    scrollOffset -= 5;
                    if (scrollOffset < -(height >> 2)) {
                        scrollOffset = -(height >> 2);
                    } else if (scrollOffset - height + 4 > _height) {
                    	scrollOffset %= _height - 4;
                    }
                } else if (isPressed(2304)) {
                    scrollOffset += 10;
                    if (scrollOffset < -(height >> 2)) {
                        scrollOffset = -(height >> 2);
                    } else if (scrollOffset - height + 4 > _height) {
                    	scrollOffset %= _height - 4;
                    }
                } else {
                    scrollOffset += 4;
                }
            }
            setScreenClip(0, 0, screenWidth, screenHeight);

        } else {
        	// Any other mode strips the markers and draws a single line.
        	wrapText(width, height);
            textRenderer.drawString(g, currentText, _x, _y, anchor);
        }

        textRenderer.setInterval(backupInterval);

        // activeFont is set in every branch above; a null previous renderer leaves the chosen font
        // active.
        if (activeFont != null) {
            textRenderer = activeFont;
        }
    }

	// Advances the scrolling lines and frees those not drawn for two seconds.
	private static void updateMessages() {
		// Each call moves every live line one pixel, wrapping at its width plus the same 10 px gap
		// drawAlignedText uses.
		for (int i = 0; i < 10; i++) {
			if (messageQueue[i] != null) {
				textElapsed[i] += frameDelta;
				textRenderer.prepareText(messageQueue[i]);
				int len = Sprite.scrollWidth + 10;
				textScrollPos[i]++;

				if (textScrollPos[i] > len) {
					textScrollPos[i] -= len;
				}
				if (textElapsed[i] - textStartTimes[i] >= 2000) {
					textStartTimes[i] = 0;
					textElapsed[i] = 0;
					messageQueue[i] = null;
					textScrollPos[i] = 0;
				}
			}
		}
	}

	// Replaces "^nn" markers by blank space and "@" by nothing; returns number, line and width per marker.
	private static int[] wrapText(int width, int height) {

		// Room for five markers, three ints each: marker value, line count, then the layout entry
		// at twice that count.
		int[] breaks = new int[15];

		int lastIndex = 0;
		for (int i = 0; i < currentText.length(); i++) {
			char data = currentText.charAt(i);
			if (data == '^') {
				// Two digits follow the caret: "^07" gives 7, "^12" gives 12.
				int number = currentText.charAt(i + 1) - 48;
				int value;
				if (number == 0) {
					value = currentText.charAt(i + 2) - 48;
				} else {
					value = currentText.charAt(i + 2) - 48 + number * 10;
				}

				breaks[lastIndex] = value;
				// Blank characters spanning 5 px: char width 3 gives 1 + 3 = 4, width 5 gives 1 +
				// 2 = 3.
				int count = 5 / textRenderer.getCharWidth()
						+ ((5 % textRenderer.getCharWidth() != 0) ? 3 : 2);

				String preText = currentText.substring(0, i);

				for (int j = 0; j < count; j++) {
					preText += ' ';
					if (j == count / 2) {
						// The layout is taken halfway through the padding, so the recorded line is
						// where the blank's middle falls.
						short[] b = textRenderer.layoutText(preText, width, height);
						breaks[lastIndex + 1] = b[0];
						breaks[lastIndex + 2] = b[b[0] << 1];
					}
				}

				// The three marker characters are replaced by the padding and scanning continues
				// over the new string.
				currentText = preText + currentText.substring(i + 3);

				lastIndex += 3;
			} else if (data == '@') {
				String header = currentText.substring(0, i);
				currentText = header + currentText.substring(i + 1);
			}
		}
		return breaks;
	}

	private static void initLevelTables() {
		// Every level goes back to waiting with no progress, and menuOrder becomes the identity
		// order.
		for (int i = 0; i < 36; i++) {
			buildingType[i] = 1;
			menuOrder[i] = i;
			unitLevels[i] = 0;
			attackCount[i] = 0;
			earnings[i] = 0;
		}
	}

	private void startNextLevel() {

		if (paused) {
			return;
		}

		// Only proceeds after no action, actions 0, 1, 8, 15, 16, 17 or 30, or when autoAdvance is
		// set.
		if (lastAction != -1 && lastAction > 1
				&& lastAction != 8 && lastAction != 15
				&& lastAction != 16 && lastAction != 17
				&& lastAction != 30 && !autoAdvance) {
			return;
		}
		// Only the first waiting level from 1 upward is tried per call, so one level that cannot
		// start holds back later ones.
		for (int i = 1; i < 36; i++) {
			if (buildingType[i] == 1) {
				tryStartLevel(i);
				return;
			}
		}
	}

	private void tryStartLevel(int index) {
		if (!isValidLevel(index)) {
			return;
		}

		boolean canStart = true;
		// Levels start only in gameState 2 or 8, outside demo mode and with no dialog open.
		if (demoMode || dialogActive || (gameState != 2 && gameState != 8)) {
			canStart = false;
		}

		if (buildingType[index] == 1 && canStart) {
			// unlock time in minutes
			if (statTable[index][1] != -1) {
				// The timer accumulates frameDelta over calls; a value of 2 needs 120000 ms before
				// the remaining checks run.
				if (!timerActive) {
					animationTimer = 0L;
					timerActive = true;
				}

				animationTimer += (long) frameDelta;
				if (animationTimer < 60000 * statTable[index][1]) {
					return;
				}
				timerActive = false;
				animationTimer = 0L;
			}
			// required level state
			if (statTable[index][3] != -1) {
				// The level named in column 3 must be in state 8.
				short levelNum = statTable[index][3];
				if (buildingType[levelNum] != 8) {
					return;
				}
			}
			// required bonus
			if (statTable[index][2] != -1 && bonusCount < statTable[index][2]) {
				return;
			}
			// required number of units of a kind
			if (statTable[index][4] != -1) {
				short soldierType = statTable[index][4];
				short playerUnitCount = statTable[index][5];
				// Counts units matching column 4's kind and column 5's type; for kind 3 units with
				// wanted kind 5, stage is compared instead of typeId. Column 6 is the count
				// needed.
				int isolve = 0;
				for (int i = 0; i < units.length; i++) {
					if (units[i] != null && units[i].kind == 3 && soldierType == 5) {
						if (playerUnitCount == units[i].stage) {
							isolve++;
						}
					} else if (units[i] != null && soldierType == units[i].kind
							&& playerUnitCount == units[i].typeId) {
						isolve++;
					}
				}

				if (isolve < statTable[index][6]) {
					return;
				}
			}
			// A level with a hint starts only in campaign stage 1 or its own stage from column 21.
			if (campaignStage != 1 && campaignStage != statTable[index][21]
					&& statTable[index][7] != -1) {
				return;
			}

			// Setting lastAction makes startNextLevel wait until this action ends or autoAdvance
			// is set again.
			buildingType[index] = 2;

			autoAdvance = false;
			lastAction = index;

			currentLevel = index;

			// The level's stage from column 21 loses its flag and gets the entry from column 22.
			clearStageFlag(statTable[index][21]);

			setLevelEntry(statTable[index][21],
					statTable[index][22]);
			// Clears the save flag for that stage, except for the listed levels in stages 2 and 3.
			switch (statTable[index][21]) {
			case 2:
				if (index != 1 && index != 2 && index != 31) {
					clearSaveFlag(2);
				}
				break;
			case 3:
				if (index != 16 && index != 17 && index != 17 && index != 18) {
					clearSaveFlag(3);
				}
				break;
			case 4:
				clearSaveFlag(4);
				break;
			case 5:
				clearSaveFlag(5);
				break;
			default:
				break;
			}
			resetMenu2();

			if (index == 0) {
				clearStageFlag(2);
				setLevelEntry(2, 14);
			} else if (index == 8) {
				clearStageFlag(3);
				clearSaveFlag(3);
				setLevelEntry(3, 19);
			}
			if (index == 25) {
				clearStageFlag(4);
				clearSaveFlag(4);
			}

			if (index == 3 || index == 10 || index == 23 || index == 33) {
				clearStageFlag(2);
				clearSaveFlag(2);
			}
			if (index == 19 || index == 26 || index == 34) {
				clearStageFlag(3);
				clearSaveFlag(3);
			}
			// Level 2 places the pointer at the position of layout entry 9, 3.
			if (index == 2) {
				showPointer(getLayoutX(9, 3), getLayoutY(9, 3));
			}

			lowTimerFlag = (statTable[index][63] == 1);

			// Column 7 shows a hint; otherwise column 9 loads messages, enters state 14 and
			// follows the leader; with neither the level completes at once.
			if (statTable[index][7] != -1) {
				showHint(currentLevel);
			} else if (statTable[index][9] != -1) {
				animating = false;
				loadMessages(index);
				setState(14);
				isFollowing = true;
				centerOnLeader();
			} else {
				completeLevel(index);
			}
		}
	}

	/**
	 * Stages 2 to 5 each clear one flag; any other value changes nothing.
	 */
	private static void clearStageFlag(int type) {
		switch (type) {
		case 2:
			if (allowDiagonal) {
				allowDiagonal = false;
				return;
			}
			break;
		case 3:
			if (allowRetreat) {
				allowRetreat = false;
				return;
			}
			break;
		case 4:
			if (allowCapture) {
				allowCapture = false;
				return;
			}
			break;
		case 5:
			if (allowRepeat) {
				allowRepeat = false;
			}
			break;
		default:
			break;
		}
	}

	public static boolean isValidLevel(int i) {
		// Levels are numbered 0 to 35, matching the 36-entry tables.
		if (i >= 0 && i < 36) {
			return true;
		}
		return false;
	}

	private static boolean isLevelPlayable(int i) {
		if (!isValidLevel(i)) {
			return false;
		}
		// Levels without messages and with column 61 not 2 are always playable; column 61 of 2
		// needs campaign stage 5, otherwise the level must have reached state 3 or above.
		if (statTable[i][9] == -1 && statTable[i][61] != 2) {
			return true;
		}
		if (buildingType[i] == 2 && statTable[i][61] == 2 && campaignStage == 5) {
			return true;
		}
		if (statTable[i][61] == 2 && campaignStage != 5) {
			return false;
		}
		if (buildingType[i] < 3) {
			return false;
		}
		return true;
	}

	private static void showPointer(int x, int y) {
		// Each call replaces the previous pointer with a new one using sprite 8.
		bottomPanel = new Dialog(sprites[8], 0, 0);
		bottomPanel.setAnchor(2, -1);
		bottomPanel.setPosition(x, y);
	}

	// Keeps the pointer on its building and hides it once the level is done.
	private static void updatePointer() {
		if (bottomPanel != null) {
			// Building index 0 is never followed; subtracting the camera gives screen coordinates.
			if (buildingIndex > 0 && units[buildingIndex] != null) {
				bottomPanel.setPosition(units[buildingIndex].posX - cameraX4, units[buildingIndex].posY - cameraY3);
			}
			// Dismissed once the current level is completed within its own stage, other than stage
			// 1.
			if (currentLevel != -1 && buildingType[currentLevel] == 4
					&& campaignStage == statTable[currentLevel][21] && campaignStage != 1) {
				bottomPanel.dismiss();
			}
		}
	}

	private void completeLevel(int index) {

		// Only started levels (state 2 or 3) complete, so repeated calls do nothing.
		if (buildingType[index] == 2 || buildingType[index] == 3) {

			buildingType[index] = 4;

			if (isModeOne()) {
				stopTimer();
			}
			// With column 40 set, stage 1 levels record turnCounter and others reset comboCount.
			if (statTable[index][40] != -1) {
				if (statTable[index][21] == 1) {
					levelTimes[index] = turnCounter;
				} else {
					comboCount = 0;
				}
			}
			if (statTable[index][41] != -1) {
				earnings[index] = 0;
			}
			if (!isValidLevel(index)) {
				return;
			}
			// Up to three reward triples, columns 12–14, 15–17 and 18–20, each tagged with the
			// level's stage.
			if (statTable[index][12] != -1) {
				pushSlot(statTable[index][12], statTable[index][13], 0, statTable[index][14],
						statTable[index][21]);
			}
			if (statTable[index][15] != -1) {
				pushSlot(statTable[index][15], statTable[index][16], 0, statTable[index][17],
						statTable[index][21]);
			}
			if (statTable[index][18] != -1) {
				pushSlot(statTable[index][18], statTable[index][19], 0, statTable[index][20],
						statTable[index][21]);
			}
		}
	}
}
