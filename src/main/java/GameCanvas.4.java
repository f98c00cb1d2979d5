/*
 * Holds the game's state in static fields of a canvas and offers helpers that read and change it.
 * They count and find entries in the units array, place a menu pointer relative to the camera, and
 * turn pointer input into attack flags. One helper narrows a loaded table to shorts, and another
 * dispatches the action code in autoFireTarget into state changes, menus and queued message pairs.
 * Almost every method reads or writes the same static fields, so call order decides what each one
 * sees; processTurnInput, for instance, acts on the attackAllowed that updateAttackFlag or
 * allowAttack set earlier.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state below is static, so every instance of this canvas shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static int cameraX;
   private static boolean running;
   public static int score;
   private static boolean paused;
   private static boolean loaded;
   private static Sprite currentMenu;
   private static Sprite activeFont;
   private static boolean busy2;
   private static boolean inputLocked2;
   private static int gameState;
   /**
    * Index 0 is read as a special unit whose depth field steers cursor branches; empty slots are
    * null and every scan here skips them.
    */
   public static Unit[] units;
   private static boolean audioOn;
   private static boolean checkTurnFlags;
   private static long lastTickTime;
   private static boolean isScrolling;
   private static boolean animating2;
   private boolean repaintPending;
   private static boolean battleMode;
   /**
    * Rows are indexed by level; column 27 is compared with unitLevels to choose a message, and
    * columns 21 and 61 gate the info dialog.
    */
   private static short[][] statTable;
   private static boolean dirty2;
   private static boolean attackAllowed;
   private static boolean attacking;
   private static boolean actionDone2;
   private static boolean confirmPending2;
   private static boolean busy;
   private static int[] cursorTarget;
   private static int bumpCounter;
   private static boolean needsRepaint;
   private static Dialog activeMenu;
   private static int activeTable;
   private static int mapOffsetX;
   private static boolean cursorMoved;
   private static byte cursorType;
   public static int cameraX4;
   public static int cameraY3;
   private static int oreAmount;
   private static int scrollStep;
   public static int selectedIndex2;
   private static int hoverPrevX;
   private static boolean clickPending;
   private static boolean dragReleased;
   private static boolean attackQueued;
   private static boolean holdPending;
   private static boolean isPointerHeld;
   private static int touchStartX;
   private static int touchStartY;
   private static int scrollX;
   private static int scrollY;
   public static boolean canAct;
   public static int cursorMode3;
   private static int nextPressed;
   private static int cursorMode2;
   private static boolean animating;
   private static boolean altView;
   /**
    * A value of -1 means no tick count is running, which updateAttackFlag tests before allowing an
    * attack.
    */
   private static int autoFireTicks;
   /**
    * Holds the action code dispatched by applyAutoFire and checkAutoFire; both ignore -1 and 0.
    */
   private static int autoFireTarget;
   private static int attackRange;
   private static byte stopThread;
   private static Dialog[] dialogs;
   public static int campaignStage;
   public static int[] buildingType;
   public static int[] unitLevels;
   public static int currentLevel;
   private static int lastAction;
   public static Graphics screenGraphics = null;
   static int frameDelta;
   private static InputStream resourceStream;

   /**
    * Counts non-null units with kind 3 and stage2 equal to 1 that isQueued reports as not queued;
    * an array holding only nulls gives 0.
    */
   private static int countActiveUnits() {
      int count = 0;

      for (int index = 0; index < units.length; index++) {
         if (units[index] != null && units[index].kind == 3 && units[index].stage2 == 1 && !isQueued(index)) {
            count++;
         }
      }

      return count;
   }

   /**
    * Both values are map coordinates; updateMenuPointer subtracts the camera from them to get
    * screen offsets.
    */
   private static void setActivePosition(int newActiveTable, int newMapOffsetX) {
      activeTable = newActiveTable;
      mapOffsetX = newMapOffsetX;
   }

   /**
    * Clearing needsRepaint first turns updateMenuPointer and releaseMenuPointer into no-ops until
    * it is set again; unlike those two, this method needs activeMenu to be non-null.
    */
   private static void hideMenuCursor() {
      needsRepaint = false;
      activeMenu.setAnchor(-1, -1);
   }

   private static void updateMenuPointer() {
      if (true == needsRepaint && activeMenu != null) {
         // Converts the stored map position to screen space, e.g. activeTable 120 with cameraX4 40
         // gives x 80, and mapOffsetX 90 with cameraY3 30 gives y 60.
         activeMenu.setOffset(activeTable - cameraX4, mapOffsetX - cameraY3);
         activeMenu.update(frameDelta);
      }
   }

   private static void releaseMenuPointer() {
      if (true == needsRepaint && activeMenu != null) {
         activeMenu.close();
      }
   }

   /**
    * Linear scan from index 0 for a non-null unit of kind 4 with the given typeId; with duplicates
    * the lowest index wins, and -1 means no match.
    */
   private static int findSlotByKey(byte flag, int typeId) {
      for (int index = 0; index < units.length; index++) {
         if (units[index] != null && units[index].kind == 4 && units[index].typeId == typeId) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Order matters here: a cancelling click clears attackAllowed before the queued-attack check,
    * so that check cannot start an attack in the same call. A hold then sets attackAllowed again,
    * but marks the action done only when an attack was already running.
    */
   private static void processTurnInput() {
      if (clickPending) {
         if (battleMode && hoverPrevX != -1) {
            clearAttackState();
         }

         // Unit 0 at depth 1 cancels the attack when the touch point lies inside the tile held in
         // cursorTarget.
         if (1 == units[0].depth && true == isInsideTile(scrollX, scrollY, cursorTarget)) {
            clearAttackState();
         }
      }

      if (attackQueued && attackAllowed) {
         attacking = true;
      }

      if (holdPending) {
         attackAllowed = true;
         if (attacking) {
            actionDone2 = true;
         }
      }

      if (attacking) {
         updateRetreat();
      }
   }

   private static void allowAttack() {
      attackAllowed = true;
   }

   private static void clearAttackState() {
      attackAllowed = false;
      attacking = false;
   }

   /**
    * The flag written is cursorMoved, the same one action code 3 sets in applyAutoFire.
    */
   private static void setLockInput(boolean locked) {
      cursorMoved = locked;
   }

   /**
    * Keeps each row's own length, so ragged rows stay ragged. Values outside -32768..32767 wrap;
    * for example, 40000 becomes -25536.
    */
   private static short[][] loadShortTable(int resourceId) {
      short[][] table = null;

      try {
         int[][] source;
         // A failed read or a result that is not an int[][] lands in the catch below, and null is
         // then returned.
         table = new short[(source = (int[][])readObject(resourceId)).length][];

         for (int row = 0; row < source.length; row++) {
            table[row] = new short[source[row].length];

            for (int col = 0; col < table[row].length; col++) {
               table[row][col] = (short)source[row][col];
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return table;
   }

   /**
    * Loads tables 0 to 4 under the suffix from getLevelSuffix, which is called again on each pass.
    */
   private static void loadAllStringTables() {
      for (int tableIndex = 0; tableIndex < 5; tableIndex++) {
         loadStringTable(getLevelSuffix(), tableIndex);
      }
   }

   /**
    * Acts on the code in autoFireTarget. For codes other than 8 and 10, shared cleanup runs first:
    * attackRange takes the code, the sub menu is left when the alt view is on and the code is not
    * 2, unit 0's depth returns to -1, battle counters reset and state 4 is finished. The switch
    * then picks the next state.
    */
   private void applyAutoFire() {
      if (autoFireTarget != -1 && autoFireTarget != 8 && autoFireTarget != 0) {
         if (autoFireTarget != 8 && autoFireTarget != 10) {
            attackRange = autoFireTarget;
            if (autoFireTarget != 2 && altView) {
               leaveSubMenu();
            }

            // Code 3 keeps depth 1 here, and case 3 below sets it to 1 anyway after the cleanup.
            if (autoFireTarget != 3 && units[0].depth == 1) {
               units[0].setDepth(-1);
            }

            if (units[0].depth == 2) {
               units[0].setDepth(-1);
            }

            if (true == confirmPending2) {
               confirmPending2 = false;
            }

            if (true == battleMode) {
               // selectedIndex2 must point at a non-null unit here; a kind 2 unit gets its level
               // flag set before the counters reset.
               if (units[selectedIndex2].kind == 2) {
                  units[selectedIndex2].setLevelFlag(true);
               }

               resetCounters();
            }

            if (3 == autoFireTarget) {
               cursorMoved = true;
            }

            if (gameState == 4) {
               finishAction();
            }
         }

         switch(autoFireTarget) {
         case 2:
            setState(2);
            break;
         case 3:
            units[0].setDepth(1);
            setState(2);
            break;
         case 4:
            setState(8);
            break;
         case 5:
            animating = false;
            paused = true;
            openMenu(0);
            setState(3);
            break;
         // Clears every pointer flag so that no pending click, drag, hold or queued attack carries
         // over into state 7.
         case 6:
            paused = true;
            animating = false;
            resetCursor();
            attackQueued = false;
            dragReleased = false;
            clickPending = false;
            isPointerHeld = false;
            setState(7);
            break;
         case 8:
            animating = false;
            setState(1);
            break;
         // Any building type except 6 ends with state 2, depth -1 and attackRange -1, whichever
         // message or dialog was chosen.
         case 10:
            if (buildingType[currentLevel] != 6) {
               if (isValidLevel(currentLevel) && buildingType[currentLevel] == 4) {
                  // Message pair depends on the level and on whether its required count is reached
                  int level;
                  switch(level = currentLevel) {
                  case 0:
                     // When the level's unitLevels count reaches column 27, e.g. 12 against 10,
                     // the second text is the next id up (4131 instead of 4130). Levels 3, 8, 10,
                     // 19, 23, 25, 26, 33 and 34 follow the same pattern.
                     if (currentLevel == 0 && unitLevels[currentLevel] >= statTable[currentLevel][27]) {
                        queueMessage((byte) 13, getText(4125, 4), getText(4131, 4));
                     } else {
                        queueMessage((byte) 13, getText(4125, 4), getText(4130, 4));
                     }
                     break;
                  case 1:
                     queueMessage((byte) 13, getText(4135, 4), getText(4142, 4));
                     break;
                  case 2:
                     queueMessage((byte) 13, getText(4135, 4), getText(4145, 4));
                     break;
                  case 3:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4150, 4), getText(4154, 4));
                     } else {
                        queueMessage((byte) 13, getText(4150, 4), getText(4153, 4));
                     }
                     break;
                  case 4:
                     queueMessage((byte) 13, getText(4159, 4), getText(4163, 4));
                     break;
                  case 5:
                     queueMessage((byte) 13, getText(4165, 4), getText(4172, 4));
                     break;
                  case 6:
                     queueMessage((byte) 13, getText(4176, 4), getText(4182, 4));
                     break;
                  case 7:
                     queueMessage((byte) 13, getText(4185, 4), getText(4191, 4));
                     break;
                  case 8:
                     queueMessage((byte) 13, getText(4194, 4), getText(unitLevels[level] >= statTable[level][27] ? 4198 : 4197, 4));
                     break;
                  case 9:
                     queueMessage((byte) 13, getText(4194, 4), getText(4202, 4));
                     break;
                  case 10:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4207, 4), getText(4211, 4));
                     } else {
                        queueMessage((byte) 13, getText(4207, 4), getText(4210, 4));
                     }
                     break;
                  case 11:
                     queueMessage((byte) 13, getText(4215, 4), getText(4221, 4));
                     break;
                  case 12:
                     queueMessage((byte) 13, getText(4225, 4), getText(4231, 4));
                     break;
                  // Level 13 and any level with no case of its own share this pair.
                  case 13:
                  default:
                     queueMessage((byte) 13, getText(4234, 4), getText(4240, 4));
                     break;
                  case 14:
                     queueMessage((byte) 13, getText(4243, 4), getText(4247, 4));
                     break;
                  case 15:
                     queueMessage((byte) 13, getText(4250, 4), getText(4257, 4));
                     break;
                  case 16:
                     queueMessage((byte) 13, getText(4250, 4), getText(4258, 4));
                     break;
                  case 17:
                     queueMessage((byte) 13, getText(4250, 4), getText(4259, 4));
                     break;
                  case 18:
                     queueMessage((byte) 13, getText(4250, 4), getText(4260, 4));
                     break;
                  case 19:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4264, 4), getText(4268, 4));
                     } else {
                        queueMessage((byte) 13, getText(4264, 4), getText(4267, 4));
                     }
                     break;
                  case 20:
                     queueMessage((byte) 13, getText(4272, 4), getText(4275, 4));
                     break;
                  case 21:
                     queueMessage((byte) 13, getText(4277, 4), getText(4283, 4));
                     break;
                  case 22:
                     queueMessage((byte) 13, getText(4287, 4), getText(4290, 4));
                     break;
                  case 23:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4292, 4), getText(4296, 4));
                     } else {
                        queueMessage((byte) 13, getText(4292, 4), getText(4295, 4));
                     }
                     break;
                  case 24:
                     queueMessage((byte) 13, getText(4300, 4), getText(4304, 4));
                     break;
                  case 25:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4306, 4), getText(4310, 4));
                     } else {
                        queueMessage((byte) 13, getText(4306, 4), getText(4309, 4));
                     }
                     break;
                  case 26:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4314, 4), getText(4318, 4));
                     } else {
                        queueMessage((byte) 13, getText(4314, 4), getText(4317, 4));
                     }
                     break;
                  case 27:
                     queueMessage((byte) 13, getText(4322, 4), getText(4328, 4));
                     break;
                  case 28:
                     queueMessage((byte) 13, getText(4331, 4), getText(4337, 4));
                     break;
                  case 29:
                     queueMessage((byte) 13, getText(4340, 4), getText(4343, 4));
                     break;
                  case 30:
                  // Levels 30 and 31 share one message pair.
                  case 31:
                     queueMessage((byte) 13, getText(4346, 4), getText(4353, 4));
                     break;
                  case 32:
                     queueMessage((byte) 13, getText(4357, 4), getText(4363, 4));
                     break;
                  case 33:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4366, 4), getText(4370, 4));
                     } else {
                        queueMessage((byte) 13, getText(4366, 4), getText(4369, 4));
                     }
                     break;
                  case 34:
                     if (unitLevels[level] >= statTable[level][27]) {
                        queueMessage((byte) 13, getText(4374, 4), getText(4378, 4));
                     } else {
                        queueMessage((byte) 13, getText(4374, 4), getText(4377, 4));
                     }
                     break;
                  case 35:
                     queueMessage((byte) 13, getText(4382, 4), getText(4386, 4));
                  }
               } else if (isValidLevel(currentLevel) && (buildingType[currentLevel] == 3 || buildingType[currentLevel] == 2)) {
                  showHint(currentLevel);
               } else if (isValidLevel(currentLevel) && buildingType[currentLevel] == 2 && statTable[currentLevel][61] == 2 && campaignStage == 5) {
                  showHint(currentLevel);
               } else if (isValidLevel(currentLevel) && buildingType[currentLevel] == 7 && statTable[currentLevel][61] == 2 && campaignStage == 5) {
                  showInfoDialog();
               } else if (isValidLevel(currentLevel) && buildingType[currentLevel] == 7 && statTable[currentLevel][61] == 4 && campaignStage == statTable[currentLevel][21]) {
                  showInfoDialog();
               }

               setState(2);
               units[0].depth = -1;
               attackRange = -1;
            }
            break;
         case 11:
            // Shows help only with no current level and lastAction between 2 and 34, leaving out
            // 8, 15, 16, 17 and 30. For example, 5 shows it and 16 does not.
            if (currentLevel == -1 && lastAction != -1 && lastAction > 1 && lastAction != 8 && lastAction != 15 && lastAction != 16 && lastAction != 17 && lastAction != 30
               && lastAction < 35) {
               showHelpDialog();
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Fires only on certain tick values chosen by stopThread: with 2 on tick 3 or 1, with 5 on tick
    * 5 or 1, and otherwise only on tick 1. For example, stopThread 5 with autoFireTicks 3 returns
    * early.
    */
   private static void checkAutoFire() {
      if (stopThread == 2) {
         if (autoFireTicks != 3 && autoFireTicks != 1) {
            return;
         }
      } else if (stopThread == 5) {
         if (autoFireTicks != 5 && autoFireTicks != 1) {
            return;
         }
      } else if (autoFireTicks != 1) {
         return;
      }

      // On firing, attackRange takes the code, and any code except 2 leaves the sub menu, here
      // without the alt-view test that applyAutoFire makes.
      if (autoFireTarget != -1 && autoFireTarget != 0) {
         attackRange = autoFireTarget;
         if (autoFireTarget != 2) {
            leaveSubMenu();
         }
      }
   }

   /**
    * Runs only for a pending click while not paused. A negative start coordinate gives cursorType
    * -1, and a running tick count gives 0. Only the remaining case, type 1, allows an attack; for
    * example, a touch at (-3, 40) leaves attackAllowed unchanged.
    */
   private static void updateAttackFlag() {
      if (true == clickPending && !paused) {
         if (touchStartX < 0 || touchStartY < 0) {
            cursorType = -1;
            return;
         }

         if (autoFireTicks != -1) {
            cursorType = 0;
            return;
         }

         cursorType = 1;
         attackAllowed = true;
      }
   }
}
