/*
 * Animates the camera toward a target and shows a radial action menu for the selected unit, along
 * with an info panel for that unit. scrollTo or scrollToCenter records a start point, a target, a
 * per-tick step and a step count; updateScroll then moves cameraX4/cameraY3 by that step each
 * tick, and clampCamera keeps the camera inside the map bounds. initUnitMenu fills menuActions
 * with action codes and buildQueue2 with icon frames, and sets attackMode growing. handleMenuInput
 * moves the cursor and records a pick, updateMenuAnim opens the menu, and getChosenAction reports
 * the pick only once the menu is fully open. resetMenu nulls both arrays, so initUnitMenu must run
 * again before the menu is read or drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static final int screenWidth;
	static final int screenHeight;
	private static int fontSize;
	private static int mapMargin;
	private static boolean lost;
	private static boolean inputLocked2;
	public static int score;
	private static int tileSelectX;
	private static int tileSelectY;
	private static int pointerBaseX;
	private static int pointerBaseY;
	private static boolean paused;
	private static StringBuffer textBuffer;
	private static int menuDrawY;
	private static boolean actionDone;
	public static Unit[] units;
	static Sprite[] sprites;
	private static long lastTickTime;
	private static byte[] byteTable;
	private static int[] rowBuffer;
	private static Unit selectedUnit;
	private static boolean battleMode;
	public static short[][] unitStats;
	public static short[][] buildingTemplates;
	private static boolean attacking;
	private static boolean actionDone2;
	private static boolean scrollNeeded;
	public static boolean hasSave;
	private static Unit currentUnit;
	private static int fadeLevel;
	private static int fadeTarget;
	public static int cameraX4;
	public static int cameraY3;
	/**
	 * Camera X at the start of the current scroll; scrollFromY holds the matching Y.
	 */
	private static int goldAmount;
	private static int scrollFromY;
	private static int scrollToX;
	private static int scrollToY;
	/**
	 * Per-tick X step of the scroll; bonusTimer holds the per-tick Y step.
	 */
	private static int scrollStepX;
	private static int bonusTimer;
	/**
	 * Number of ticks the scroll takes, never below 1; scrollStep counts the ticks from 1.
	 */
	private static int oreAmount;
	private static int scrollStep;
	/**
	 * While true, updateScroll keeps moving the camera.
	 */
	private static boolean saveRequested;
	private static boolean isAnimating;
	public static int selectedIndex2;
	/**
	 * Icon frame per menu slot, parallel to menuActions.
	 */
	private static int[] buildQueue2;
	/**
	 * Action codes offered by the menu; buildProgress is how many of the eight slots are filled.
	 */
	private static int[] menuActions;
	private static int buildProgress;
	private static int attackMode; // menu open animation, 33 when fully open
	private static int buttonState;
	private static int analogX;
	private static int analogY;
	private static int hoverPrevX;
	private static int frameTicks;
	private static int animStep;
	private static boolean canWait;
	private static boolean canAttack;
	private static boolean canCapture;
	private static boolean canSupply;
	private static boolean canRepair;
	private static boolean canFire;
	private static boolean canHeal;
	private static boolean canBuild;
	private static boolean canRetreat;
	private static boolean canDeploy;
	/**
	 * Cursor index into menuActions, kept in 0..buildProgress-1 by handleMenuInput.
	 */
	private static int cameraX3;
	private static boolean attackQueued;
	private static int retreatDx;
	private static int retreatDy;
	private static int[] buildQueue;
	public static int campaignStage;
	public static int originX;
	public static int originY;
	private static int mapTilesX;
	private static int mapTilesY;
	public static int pointerX;
	public static int pointerY;
	public static int currentLevel;
	private static boolean isFollowing;
	public static Graphics screenGraphics = null;
	/**
	 * Used only for centering in scrollToCenter; the clamps use screenWidth and screenHeight.
	 */
	private static int screenWidth2 = 320;
	private static int screenHeight2 = 240;

	/**
	 * Does nothing while isAnimating is set, so a running animation cannot be redirected.
	 */
	private static void scrollToCenter(int x, int y) {
		int speed = 0;
		if (isAnimating) {
			return;
		}
		goldAmount = cameraX4;
		scrollFromY = cameraY3;
		// Offsets by half the screen so the point ends up centred, e.g. x=500 gives a target of
		// 500-160=340.
		scrollToX = x - (screenWidth2 >> 1);
		scrollToY = y - (screenHeight2 >> 1);
		if (scrollToX < 0) {
			scrollToX = 0;
		}
		if (scrollToY < 0) {
			scrollToY = 0;
		}
		// Keeps the right edge of the view inside the map plus margin.
		if (scrollToX >= (mapTilesX + mapMargin) - screenWidth) {
			scrollToX = (mapTilesX + mapMargin) - screenWidth;
		}
		if (scrollToY >= (mapTilesY + mapMargin) - screenHeight) {
			scrollToY = (mapTilesY + mapMargin) - screenHeight;
		}
		// Aims for about a tenth of the larger distance in ticks: moving from 0 to 200 in X and 50
		// in Y gives 20 ticks, with steps of 10 and 2.
		int presetSpeed = 10;
		int spX = (scrollToX - goldAmount) / presetSpeed;
		int spY = (scrollToY - scrollFromY) / presetSpeed;
		if (spX < 0) {
			spX = -spX;
		}
		if (spY < 0) {
			spY = -spY;
		}
		scrollStep = 1;
		if (spX > spY) {
			speed = spX;
		} else {
			speed = spY;
		}
		oreAmount = speed;
		// Zero distance would give zero ticks and a division by zero below.
		if (oreAmount <= 0) {
			oreAmount = 1;
		}
		scrollStepX = (scrollToX - goldAmount) / oreAmount;
		bonusTimer = (scrollToY - scrollFromY) / oreAmount;
		saveRequested = true;
	}

	/**
	 * Works the same way as scrollToCenter, but the target is the top-left corner of the view
	 * rather than a point to centre on.
	 */
	private static void scrollTo(int x, int y) {
		if (isAnimating) {
			return;
		}
		goldAmount = cameraX4;
		scrollFromY = cameraY3;
		scrollToX = x;
		scrollToY = y;
		if (scrollToX < 0) {
			scrollToX = 0;
		}
		if (scrollToY < 0) {
			scrollToY = 0;
		}
		if (scrollToX >= (mapTilesX + mapMargin) - screenWidth) {
			scrollToX = (mapTilesX + mapMargin) - screenWidth;
		}
		if (scrollToY >= (mapTilesY + mapMargin) - screenHeight) {
			scrollToY = (mapTilesY + mapMargin) - screenHeight;
		}
		int presetSpeed = 10;
		int spX = (scrollToX - goldAmount) / presetSpeed;
		int spY = (scrollToY - scrollFromY) / presetSpeed;
		if (spX < 0) {
			spX = -spX;
		}
		if (spY < 0) {
			spY = -spY;
		}
		scrollStep = 1;
		if (spX > spY) {
			oreAmount = spX;
		} else {
			oreAmount = spY;
		}
		if (oreAmount <= 0) {
			oreAmount = 1;
		}
		scrollStepX = (scrollToX - goldAmount) / oreAmount;
		bonusTimer = (scrollToY - scrollFromY) / oreAmount;
		saveRequested = true;
	}

	/**
	 * Advances one tick of the scroll set up by scrollTo or scrollToCenter; a pause freezes it
	 * without losing progress.
	 */
	private static void updateScroll() {
		if (saveRequested && !paused) {
			cameraX4 += scrollStepX;
			cameraY3 += bonusTimer;
			scrollStep++;
			// scrollStep starts at 1, so the scroll stops after oreAmount moves.
			if (scrollStep > oreAmount) {
				saveRequested = false;
				if (isFollowing) {
					isFollowing = false;
				}
			}
			// Clamping every tick means a target outside clampCamera's bounds stops at the bound.
			clampCamera();
		}
	}

	/**
	 * While attackQueued is set and nothing is animating, shifts the camera back by
	 * retreatDx/retreatDy on every call.
	 */
	private static void updateRetreat() {
		if (isAnimating) {
			actionDone2 = false;
			attacking = false;
		} else {
			if (attackQueued) {
				cameraX4 -= retreatDx;
				cameraY3 -= retreatDy;
				clampCamera();
			} else if (actionDone2) {
				actionDone2 = false;
				attacking = false;
			}
		}
	}

	/**
	 * The bounds reach 120 pixels past the origin and map extents, capped by fadeLevel/fadeTarget
	 * and floored at 0. For example, originX=200 gives minX=80.
	 */
	private static void clampCamera() {
		int minX = originX - 120;
		if (minX <= 0) {
			minX = 0;
		}
		int maxX = mapTilesX + 120;
		if (maxX >= fadeLevel) {
			maxX = fadeLevel;
		}
		maxX -= screenWidth;
		// Equal to 2*originY-mapTilesY-120; for example, originY=300 and mapTilesY=400 give 80.
		int minY = originY - (mapTilesY - originY) - 120;
		if (minY <= 0) {
			minY = 0;
		}
		int maxY = mapTilesY + 120;
		if (maxY >= fadeTarget) {
			maxY = fadeTarget;
		}
		maxY -= screenHeight;
		// The minimum is applied before the maximum, so when the bounds cross, the maximum wins.
		if (cameraX4 <= minX) {
			cameraX4 = minX;
		}
		if (cameraX4 >= maxX) {
			cameraX4 = maxX;
		}
		if (cameraY3 <= minY) {
			cameraY3 = minY;
		}
		if (cameraY3 >= maxY) {
			cameraY3 = maxY;
		}
	}

	/**
	 * attackMode and buttonState both start at 6, so updateMenuAnim opens the menu over five
	 * ticks: 6, 12, 18, 24, 30, then 36, which is capped at 33.
	 */
	private static void initUnitMenu(int index) {
		hoverPrevX = 0;
		frameTicks = 0;
		animStep = 0;
		cameraX3 = 0;
		buildQueue2 = new int[8];
		menuActions = new int[8];
		selectedIndex2 = index;
		attackMode = 6;
		buttonState = 6;
		buildProgress = 0;
		// A tint of 0 gives no menu: the arrays are allocated but left empty and battleMode is
		// cleared.
		if (units[selectedIndex2].getTint() == 0) {
			battleMode = false;
			return;
		}
		byte type = units[selectedIndex2].getTint();
		// Every permission starts on, and the tint then removes some. Cases 5, 7 and 8 call
		// resetFlags and then turn one flag back on.
		canWait = true;
		canAttack = true;
		canCapture = true;
		canSupply = true;
		canRepair = true;
		canFire = true;
		canHeal = true;
		canBuild = true;
		canRetreat = true;
		canDeploy = true;
		switch (type) {
		case 2:
			canWait = false;
			canAttack = false;
			break;
		case 3:
			canWait = false;
			canAttack = false;
			break;
		case 4:
			canWait = false;
			canAttack = false;
			canRepair = false;
			break;
		case 5:
			resetFlags();
			canBuild = true;
			break;
		case 6:
			canWait = false;
			break;
		case 7:
			resetFlags();
			canCapture = true;
			break;
		case 8:
			resetFlags();
			canHeal = true;
			break;
		default:
			break;
		}
		if (campaignStage != 1) {
			canWait = false;
		}
		// This replaces whatever the tint switch set for canRepair: it holds only for kind-2 units
		// in stage 1 whose flags have bit 2 clear.
		canRepair = units[selectedIndex2].kind == 2 && campaignStage == 1 && (units[selectedIndex2].flags & 2) == 0;
		// Kind-7 units get no actions, so buildProgress stays 0.
		if (units[selectedIndex2].kind != 7) {
			// types 4 and 12 take the generic action list below
			boolean unitActions = false;
			switch (units[selectedIndex2].typeId) {
			case 3:
			case 7:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				currentUnit = units[selectedIndex2];
				// Action 8 is offered while the unit has something waiting and is not finished,
				// and action 11 once it is finished; the two cannot both appear.
				if (currentUnit.hasWaiting() && !currentUnit.isFinished() && canSupply) {
					menuActions[buildProgress++] = 8;
				}
				if (currentUnit.isFinished() && canHeal) {
					menuActions[buildProgress++] = 11;
				}
				break;
			case 4:
				unitActions = true;
				break;
			case 12:
				// These level/stage pairs close the menu before any action is added.
				if (currentLevel == 8 && campaignStage == 3 || currentLevel == 30 && campaignStage == 2) {
					battleMode = false;
					return;
				}
				unitActions = true;
				break;
			case 15:
			case 16:
			case 19:
			case 20:
			case 25: {
				Unit unit = units[selectedIndex2];
				if (canWait) {
					menuActions[buildProgress++] = 0;
				}
				if (units[selectedIndex2].mode == -1 && canAttack) {
					menuActions[buildProgress++] = 3;
				}
				// subState 3 to 5 offer action 11. Action 10 needs subState 2, or subState 1 with
				// the alert set, and subState 1 is excluded on level 14, stage 5.
				if (unit.subState >= 3 && unit.subState <= 5 && canHeal) {
					menuActions[buildProgress++] = 11;
				}
				if ((unit.subState == 1 && unit.alerted || unit.subState == 2)
						&& (currentLevel != 14 || campaignStage != 5 || unit.subState != 1) && canFire) {
					menuActions[buildProgress++] = 10;
				}
				break;
			}
			case 30:
				if (canRetreat) {
					menuActions[buildProgress++] = 13;
				}
				break;
			default:
				break;
			}
			if (unitActions) {
				// A unit whose isDone returns true gets a fixed set: 0, 14 and 3. Otherwise the
				// list below can hold up to six codes, within the eight slots.
				if (units[selectedIndex2].isDone()) {
					if (canWait) {
						menuActions[buildProgress++] = 0;
					}
					if (canDeploy) {
						menuActions[buildProgress++] = 14;
					}
					if (canAttack) {
						menuActions[buildProgress++] = 3;
					}
				} else {
					if (canWait) {
						menuActions[buildProgress++] = 0;
					}
					if (units[selectedIndex2].mode == -1 && canAttack) {
						menuActions[buildProgress++] = 3;
					}
					selectedUnit = units[selectedIndex2];
					if (selectedUnit.count >= 3) {
						// action 12 needs a kind-1 unit of the mapped type on the map
						boolean found = false;
						int mappedId;
						// mapTypeCode returning -1 means there is no counterpart type, so action
						// 12 is never offered.
						if ((mappedId = mapTypeCode(selectedUnit.typeId)) != -1 && units != null) {
							for (int f2 = 0; f2 < units.length; f2++) {
								if (units[f2] != null && units[f2].kind == 1 && units[f2].typeId == mappedId) {
									found = true;
									break;
								}
							}
						}
						if (found && canBuild) {
							menuActions[buildProgress++] = 12;
						}
					}
					if (selectedUnit.rank != 0 && canCapture) {
						menuActions[buildProgress++] = 4;
					}
					if (canRepair) {
						menuActions[buildProgress++] = 9;
					}
					// spriteKind 86 adds action 11 without checking canHeal.
					if (units[selectedIndex2].spriteKind == 86) {
						menuActions[buildProgress++] = 11;
					}
				}
			}
		}
		// icon frame for each offered action
		for (int i1 = 0; i1 < buildProgress; i1++) {
			// Codes without a branch keep frame 0 from the fresh array.
			if (menuActions[i1] == 0) {
				buildQueue2[i1] = 0;
			} else if (menuActions[i1] == 3) {
				buildQueue2[i1] = 1;
			} else if (menuActions[i1] == 4) {
				buildQueue2[i1] = 3;
			} else if (menuActions[i1] == 5) {
				buildQueue2[i1] = 5;
			} else if (menuActions[i1] == 9) {
				buildQueue2[i1] = 9;
			} else if (menuActions[i1] == 8) {
				buildQueue2[i1] = 8;
			} else if (menuActions[i1] == 10) {
				buildQueue2[i1] = 10;
			} else if (menuActions[i1] == 11) {
				buildQueue2[i1] = 4;
			} else if (menuActions[i1] == 12) {
				buildQueue2[i1] = 11;
			} else if (menuActions[i1] == 13) {
				buildQueue2[i1] = 12;
			} else if (menuActions[i1] == 14) {
				buildQueue2[i1] = 14;
			} else if (menuActions[i1] == 15) {
				buildQueue2[i1] = 6;
			}
		}
	}

	/**
	 * Reads input only while the unit has a tint. Each call lets the cursor move one slot, then it
	 * records the action under the cursor in frameTicks and hoverPrevX.
	 */
	private static void handleMenuInput() {
		if (units[selectedIndex2].getTint() == 0) {
			return;
		}
		if (isHeld(8256)) {
			if (attackMode != 33) {
				hoverPrevX = 0;
			}
			// The cursor stops at the ends of the list rather than wrapping.
			if (cameraX3 < buildProgress - 1) {
				cameraX3++;
			}
		}
		if (isHeld(4112)) {
			if (attackMode != 33) {
				hoverPrevX = 0;
			}
			if (cameraX3 > 0) {
				cameraX3--;
			}
		}
		// menuActions has a fixed length of eight, so this always refreshes the hovered code from
		// the slot under the cursor.
		if (menuActions.length > cameraX3) {
			frameTicks = hoverPrevX = menuActions[cameraX3];
		}
		if (isHeld(16416)) {
			if (frameTicks == hoverPrevX) {
				try {
					// The cue depends on the unit: typeId 12 plays 9 or 26 depending on whether
					// spriteKind is 39, typeId 4 plays 11, and all others play 8. A failure to
					// play is printed and does not stop the pick.
					if (frameTicks != -1) {
						if (units[selectedIndex2].typeId == 12 && units[selectedIndex2].spriteKind != 39)
							playCue(9, 1);
						else if (units[selectedIndex2].typeId == 4)
							playCue(11, 1);
						else if (units[selectedIndex2].typeId == 12 && units[selectedIndex2].spriteKind == 39)
							playCue(26, 1);
						else
							playCue(8, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// animStep holds the picked action code. Setting hoverPrevX to -1 afterwards makes
				// hasPendingAction false.
				animStep = hoverPrevX;
			} else
				animStep = -1;
			hoverPrevX = -1;
		}
	}

	/**
	 * Grows attackMode by buttonState until it reaches 33, where buttonState is zeroed so growth
	 * stops. Any value below 6 tears the menu down through resetMenu.
	 */
	private static void updateMenuAnim() {
		if ((attackMode += buttonState) >= 33) {
			attackMode = 33;
			buttonState = 0;
		}
		if (attackMode < 6) {
			resetMenu();
		}
	}

	/**
	 * Returns -1 until battleMode is on, the menu is fully open and a pick has been made.
	 */
	private static int getChosenAction() {
		if (battleMode) {
			if (attackMode == 33) {
				return animStep;
			}
		}
		return -1;
	}

	/**
	 * Nulls menuActions and buildQueue2, so handleMenuInput and drawUnitMenu must not run again
	 * before initUnitMenu. A kind-2 unit is put into wait state 2 as the menu closes.
	 */
	private static void resetMenu() {
		attackMode = 0;
		buttonState = 0;
		animStep = -1;
		frameTicks = -1;
		hoverPrevX = -1;
		if (units[selectedIndex2] != null && units[selectedIndex2].kind == 2) {
			selectedUnit = units[selectedIndex2];
			selectedUnit.setWaitState(2);
		}
		battleMode = false;
		buildQueue2 = null;
		menuActions = null;
	}

	private static boolean hasPendingAction() {
		if (hoverPrevX != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * typeId 31 is exempt from the tint check, so the kind-8 name panel below can still show for
	 * it.
	 */
	private static void drawUnitMenu() {
		if (units[selectedIndex2] == null)
			return;
		if (units[selectedIndex2].getTint() == 0 && units[selectedIndex2].typeId != 31)
			return;
		// pointerX and pointerY are read right after centerCamera, so the menu's screen anchor
		// depends on that call.
		units[selectedIndex2].centerCamera();
		analogX = pointerX - cameraX4;
		analogY = (pointerY - cameraY3) + units[selectedIndex2].getZOffset();
		int offset = 0;
		// With zero or one entry, the icons start at Camera.offsets row 1 instead of row 0.
		switch (buildProgress) {
		case 0:
		case 1:
			offset = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			offset = 0;
			break;
		default:
			break;
		}
		if (attackMode != 33) {
			for (int i = 0; i < buildProgress; i++) {
				// While opening, each icon sits at offset*53/26*attackMode/100 from the anchor.
				// For example, an offset of 26 at attackMode 12 gives 53*12/100=6 pixels.
				sprites[7].drawFrame(screenGraphics, 23,
						Camera.offsets[i + offset][0] * 53 / 26 * attackMode / 100 + analogX,
						Camera.offsets[i + offset][1] * 53 / 26 * attackMode / 100 + analogY,
						0);
				sprites[7].drawFrame(screenGraphics, buildQueue2[i],
						Camera.offsets[i + offset][0] * 53 / 26 * attackMode / 100 + analogX,
						Camera.offsets[i + offset][1] * 53 / 26 * attackMode / 100 + analogY,
						0);
			}

		} else {
			// When fully open, the icon whose code matches frameTicks is skipped here and drawn
			// last with background frame 24, so it sits on top. If a code appears twice, the later
			// slot is the one highlighted.
			int selected = -1;
			for (int i = 0; i < buildProgress; i++) {
				if (frameTicks == menuActions[i]) {
					selected = i;
				} else {
					sprites[7].drawFrame(screenGraphics, 23,
							Camera.offsets[i + offset][0] * 53 / 26 + analogX,
							Camera.offsets[i + offset][1] * 53 / 26 + analogY,
							0);
					sprites[7].drawFrame(screenGraphics, buildQueue2[i],
							Camera.offsets[i + offset][0] * 53 / 26 + analogX,
							Camera.offsets[i + offset][1] * 53 / 26 + analogY,
							0);
				}
			}
			if (selected != -1) {
				sprites[7].drawFrame(screenGraphics, 24,
						Camera.offsets[selected + offset][0] * 53 / 26 + analogX,
						Camera.offsets[selected + offset][1] * 53 / 26 + analogY,
						0);
				sprites[7].drawFrame(screenGraphics, buildQueue2[selected],
						Camera.offsets[selected + offset][0] * 53 / 26 + analogX,
						Camera.offsets[selected + offset][1] * 53 / 26 + analogY,
						0);
			}
		}
		Graphics g = screenGraphics;
		Unit unit = units[selectedIndex2];
		unit.centerCamera();
		int cx = pointerX - cameraX4;
		int cy = (pointerY - cameraY3) + unit.getZOffset();
		// kind 2: the panel shows the tooltip with getCount2 out of 10, and below it a countdown
		// or a text chosen by rank. The panel is hidden on three level/stage pairs.
		if (unit.kind == 2) {
			boolean flag1 = (currentLevel == 12) && (campaignStage == 2);
			boolean flag2 = (currentLevel == 5) && (campaignStage == 2);
			boolean flag3 = (currentLevel == 35) && (campaignStage == 5);
			if (flag1 || flag2 || flag3) {
				return;
			}
			sprites[8].drawFrame(g, 18, cx, cy + 20, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset() + 20;
			setFrame(0);
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append(unit.getTooltip());
			textBuffer.append("(");
			textBuffer.append(Integer.toString(unit.getCount2()));
			textBuffer.append("/");
			textBuffer.append(Integer.toString(10));
			textBuffer.append(")");
			drawText(g, textBuffer.toString(), h, l - 6, 3);
			if (unit.mode == 1) {
				// Times are in milliseconds. Under 60 seconds the panel shows seconds, from 60
				// minutes up it shows hours, otherwise minutes. For example, 150000 ms left gives
				// 150 s, which is shown as 2 minutes.
				int elapsed = (int) unit.ticks;
				int timeLeft = unit.timeout - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2123, 2) + " " + seconds, h, l + 5, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2122, 2) + " " + hours, h, l + 5, 3);
				} else {
					drawText(g, getText(2124, 2) + " " + minutes, h, l + 5, 3);
				}
			} else if (unit.rank == 0) {
				int elapsed = (int) unit.ticks;
				int timeLeft = unit.getDuration() - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2123, 2) + " " + seconds, h, l + 5, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2122, 2) + " " + hours, h, l + 5, 3);
				} else {
					drawText(g, getText(2124, 2) + " " + minutes, h, l + 5, 3);
				}
			} else if (unit.rank == 1) {
				drawText(g, getText(2125, 2), h, l + 5, 3);
			} else if (unit.rank == 2) {
				drawText(g, getText(2126, 2), h, l + 5, 3);
			}
		} else if (unit.kind == 1) {
			sprites[8].drawFrame(g, 17, cx, cy, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			setFrame(0);
			drawText(g, unit.getTooltip(), h, l - 6, 3);
			// The quantity is shown against column 7 of the building template row that
			// findSkillRow picks.
			if (isSpecialKind(unit.typeId)) {
				drawText(g,
						getText(2127, 2) + " " + unit.quantity + "/"
								+ buildingTemplates[findSkillRow(unit.typeId)][7],
						h, l + 5, 3);
			}
			// The state-1 countdown sits at l+15 because the quantity line may already use l+5.
			if (unit.state == 1) {
				int elapsed = (int) unit.idleTime;
				int timeLeft = unit.getMaxTime() - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2132, 2) + " " + seconds, h, l + 15, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2131, 2) + " " + hours, h, l + 15, 3);
				} else {
					drawText(g, getText(2130, 2) + " " + minutes, h, l + 15, 3);
				}
			} else if (unit.state == 2 || unit.state == 3) {
				drawText(g, getText(2133, 2), h, l + 15, 3);
			}
		} else if (unit.kind == 6) {
			boolean flag1 = (currentLevel == 14) && (campaignStage == 5);
			boolean flag2 = (currentLevel == 11) && (campaignStage == 4);
			if (flag1 || flag2) {
				return;
			}
			sprites[8].drawFrame(g, 18, cx, cy, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			setFrame(0);
			drawText(g, unit.getTooltip(), h, l - 6, 3);
			// kind 6: the countdown uses maxTimer, or timeout when mode is 1. Later subStates show
			// fixed texts, down to DEAD for subState 6.
			if (unit.subState == 1) {
				int elapsed = unit.timer;
				int maxTime = unit.maxTimer;
				if (unit.mode == 1) {
					maxTime = unit.timeout;
				}
				int timeLeft = maxTime - elapsed;
				int seconds = timeLeft / 1000;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				if (seconds < 60) {
					drawText(g, getText(2132, 2) + " " + seconds, h, l + 5, 3);
				} else if (minutes >= 60) {
					drawText(g, getText(2131, 2) + " " + hours, h, l + 5, 3);
				} else {
					drawText(g, getText(2130, 2) + " " + minutes, h, l + 5, 3);
				}
			} else if (unit.subState == 3 || unit.subState == 4) {
				drawText(g, getText(2133, 2), h, l + 5, 3);
			} else if (unit.subState == 5) {
				drawText(g, getText(2135, 2), h, l + 5, 3);
			} else if (unit.subState == 6) {
				drawText(g, "DEAD", h, l + 5, 3);
			}
		} else if (unit.kind == 3) {
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			// kind 3 is only shown at stage2 3; any other stage2 closes the menu from inside the
			// draw.
			if (unit.stage2 == 3) {
				sprites[8].drawFrame(g, 18, h, l, 0);
				setFrame(0);
				drawText(g, Unit.getNameFor(unit.stage), h, l - 6, 3);
				if (!unit.isSelected()) {
					int elapsed = unit.counter;
					// The total is the unitStats value times 4000 ms. For example, 15 gives 60000
					// ms, and with no time elapsed that is 60 seconds, shown as 1 minute.
					int maxTime = (unitStats[unit.stage][2] * 1000) << 2;
					int timeLeft = maxTime - elapsed;
					int seconds = timeLeft / 1000;
					int minutes = seconds / 60;
					int hours = minutes / 60;
					if (seconds < 60) {
						drawText(g, getText(2132, 2) + " " + seconds, h, l + 5, 3);
					} else if (minutes >= 60) {
						drawText(g, getText(2131, 2) + " " + hours, h, l + 5, 3);
					} else {
						drawText(g, getText(2130, 2) + " " + minutes, h, l + 5, 3);
					}
				}
			} else {
				resetMenu();
			}
		} else if (unit.kind == 8 && unit.typeId == 31) {
			sprites[8].drawFrame(g, 18, cx, cy, 0);
			unit.centerCamera();
			int h = pointerX - cameraX4;
			int l = (pointerY - cameraY3) + unit.getZOffset();
			setFrame(0);
			drawText(g, unit.name, h, l - 6, 3);
		}
	}
}
