/*
 * Tracks progress on scripted objectives and plays the text that follows when one is met. Each
 * objective is a row of statTable, and its state code lives in buildingType. onEvent raises up to
 * four counters for a row in state 4 and then calls activateUnit. When every enabled counter and
 * the timer are satisfied, activateUnit moves the row to 5, and startUnitTurn moves it to 6 and
 * either queues message ids in buildQueue, sets flags, flushes the log, or ends the row at 8. Each
 * frame, updateMessages2 steps through the queue while processMessage draws the current entry. All
 * state is held in static fields shared by these methods.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
   private static boolean running;
   private static boolean paused;
   private static boolean loaded;
   private static Sprite currentMenu;
   public static Unit[] units;
   static Sprite[] sprites;
   private static boolean checkTurnFlags;
   private static long lastTickTime;
   private static int[] levelTypes;
   private static Unit selectedUnit;
   private static int selectedSlot;
   private static int activeIndex;
   public static short[][] tileMap;
   /**
    * Rows are objectives, indexed by kind or spec. Column 21 is a stage and 24 to 27 hold the
    * first counter's event, unit kind, target and required count. Columns 28 to 31, 32 to 35 and
    * 36 to 39 do the same for the other three counters, and 40 is a timer. Columns 42, 51, 52 and
    * 57 to 60 choose what happens after completion, and 62 chooses the camera target.
    */
   private static short[][] statTable;
   private static boolean attacking;
   private static int currentPhase;
   private static int dragMode;
   private static boolean cameraMoved;
   private static Unit cursor;
   private static int hoveredUnit;
   private static int panelWidth;
   private static int bonusTimer;
   private static boolean isAnimating;
   private static int buildProgress;
   private static int attackMode;
   private static int animPhase;
   private static boolean isPointerHeld;
   public static boolean canAct;
   private static int turnCounter;
   private static byte direction;
   private static int delayTicks;
   private static int messageCount;
   private static int animFrame2;
   private static int frameCounter;
   private static int mapOffset;
   private static int maxPages;
   private static int isoOriginZ;
   public static int mapSize;
   private static byte[][] cellData;
   private static boolean animating;
   private static int autoFireTicks;
   private static Unit[] enemyUnits;
   public static int[] eventFlags;
   private static byte stopThread;
   private static Dialog[] dialogs;
   private static int dialogIndex;
   private static Unit[] allies;
   private static int messageTimer;
   private static int dialogStage2;
   private static int targetIndex;
   private static int cursorCol;
   private static int cursorRow;
   private static boolean dialogActive;
   private static byte attackReady;
   private static byte dialogLayout;
   public static int campaignStage;
   private static int lastTouchX;
   private static int lastTouchY;
   private static int[] commandTarget;
   private static int[] cellLinks;
   private static int[] angleToUnit;
   public static int cursorX3;
   public static int cursorY2;
   /**
    * State code per objective row. Only rows at 4 take events, and completion moves a row through
    * 5 and 6 to 8; updateMessages2 also handles rows at 2 and 3.
    */
   public static int[] buildingType;
   /**
    * First progress counter per row, compared with statTable column 27; attackCount, defendCount
    * and healCount below are compared with columns 31, 35 and 39.
    */
   public static int[] unitLevels;
   private static int[] attackCount;
   private static int[] defendCount;
   private static int[] healCount;
   private static int[] levelTimes;
   public static int currentLevel;
   /**
    * Text ids played in order by updateMessages2 and processMessage; a null or empty queue means
    * no message is running.
    */
   private static int[] buildQueue;
   private static int messageIndex;
   private static Dialog messageBox;
   private static boolean isShowingMessage;
   private static int messageDelay;
   private static long messageStart;
   /**
    * Milliseconds each queued message stays up before updateMessages2 advances, measured from
    * messageStart.
    */
   private static long messageDuration;
   /**
    * Tile coordinates of stored cells, read over stackSize entries with advanceWrap; activateUnit
    * resets all 30 entries to -1.
    */
   private static int[] stackX;
   private static int[] stackY;
   private static int triggerCount;
   private static int stackSize;
   /**
    * Milliseconds added to messageDelay per update, used for the initial one-second hold on a
    * message.
    */
   static int frameDelta;

   /**
    * kind must be a valid row index, because it indexes statTable, buildingType and all four
    * counter arrays.
    */
   public static void onEvent(int kind, Unit unit, int event) {
      // Events pass when the stage equals column 21 and a unit is given. Otherwise only kind 0 and
      // the listed kinds pass, and only once their first counter has reached column 27. For
      // example, kind 3 with unitLevels 2 and a required 2 passes in any stage.
      if (campaignStage != statTable[kind][21] || unit == null) {
         boolean firstMet = kind == 0 && unitLevels[kind] >= statTable[kind][27];
         boolean listedMet = (kind == 3
               || kind == 8
               || kind == 10
               || kind == 19
               || kind == 23
               || kind == 25
               || kind == 26
               || kind == 30
               || kind == 33
               || kind == 34)
            && unitLevels[kind] >= statTable[kind][27];
         if (!firstMet && !listedMet) {
            return;
         }
      }

      // Only rows in state 4 count events; in any other state the event is ignored, and
      // activateUnit is not called either.
      if (buildingType[kind] == 4) {
         // Column 25 set to -1 turns this counter off. A value of 5 matches units by their stage
         // against column 26, and any other value must equal the unit's kind.
         if (statTable[kind][24] == event && statTable[kind][25] != -1) {
            if (statTable[kind][25] == 5) {
               // Row 15 gets this extra step before the stage test, so a single matching event can
               // raise its counter by two.
               if (kind == 15) {
                  ++unitLevels[kind];
               }

               // Any unit whose stage equals column 26 is counted here, whatever its group.
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][26] && unit.group == kind
                  || unit.stage == statTable[kind][26]) {
                  ++unitLevels[kind];
               }
            } else if (statTable[kind][25] == unit.kind) {
               // Rows 11, 29 and 12 count every unit of the matching kind without checking typeId.
               if (kind == 11 || kind == 29 || kind == 12) {
                  ++unitLevels[kind];
               } else if (unit.typeId == statTable[kind][26]) {
                  // On level 17 a unit of the right type counts only if its tile equals one of the
                  // stored stack cells; the scan stops at the first match.
                  if (currentLevel == 17) {
                     // Only counts when the unit stands on one of the stored stack cells
                     for (int slot = 0; slot != stackSize; slot = advanceWrap(slot)) {
                        if (unit.tileX == stackX[slot] && unit.tileY == stackY[slot]) {
                           ++unitLevels[kind];
                           break;
                        }
                     }
                  } else {
                     ++unitLevels[kind];
                  }
               }
            }
         }

         // On level 17, event 18 from a unit of the row's type takes one count back if the unit
         // stands on a stack cell. The hovered unit is then removed and its slot updated, whether
         // or not a cell matched.
         if (currentLevel == 17 && event == 18 && unit.typeId == statTable[kind][26]) {
            for (int slot = 0; slot != stackSize; slot = advanceWrap(slot)) {
               if (unit.tileX == stackX[slot] && unit.tileY == stackY[slot]) {
                  --unitLevels[kind];
                  break;
               }
            }

            removeUnit(hoveredUnit);
            updateUnitSlot(hoveredUnit);
         }

         // Second counter, driven by columns 28, 29 and 30 in the same way as the first; stage
         // mode again counts any unit whose stage matches.
         if (statTable[kind][28] == event && statTable[kind][29] != -1) {
            if (statTable[kind][29] == 5) {
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][30] && unit.group == kind) {
                  ++attackCount[kind];
               } else if (unit.stage == statTable[kind][30]) {
                  ++attackCount[kind];
               }
            } else if (statTable[kind][29] == unit.kind) {
               // Rows 11 and 12 count every unit of the matching kind; other rows also need typeId
               // to equal column 30.
               if (kind != 11 && kind != 12) {
                  if (unit.typeId == statTable[kind][30]) {
                     ++attackCount[kind];
                  }
               } else {
                  ++attackCount[kind];
               }
            }
         }

         // Third counter, using columns 32 to 34. Outside stage mode it needs both kind and typeId
         // to match.
         if (statTable[kind][32] == event && statTable[kind][33] != -1) {
            if (statTable[kind][33] == 5) {
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][34] && unit.group == kind) {
                  ++defendCount[kind];
               } else if (unit.stage == statTable[kind][34]) {
                  ++defendCount[kind];
               }
            } else if (statTable[kind][33] == unit.kind && unit.typeId == statTable[kind][34]) {
               ++defendCount[kind];
            }
         }

         // Fourth counter, using columns 36 to 38, built the same way as the third.
         if (statTable[kind][36] == event && statTable[kind][37] != -1) {
            if (statTable[kind][37] == 5) {
               if (statTable[kind][61] == 7 && unit.stage == statTable[kind][38] && unit.group == kind) {
                  ++healCount[kind];
               } else if (unit.stage == statTable[kind][38]) {
                  ++healCount[kind];
               }
            } else if (statTable[kind][37] == unit.kind && unit.typeId == statTable[kind][38]) {
               ++healCount[kind];
            }
         }

         // Completion is rechecked after every event on a state 4 row, even when no counter moved.
         activateUnit(kind);
      }
   }

   /**
    * True only for a unit of kind 3 and typeId 5 when some counter of row spec uses stage mode
    * (5), the unit's stage matches that counter's column, and the counter is still below its
    * required count. In other words, this unit could still move the row forward.
    */
   private static boolean canTrigger(Unit unit, int spec) {
      if (unit != null && unit.kind == 3 && unit.typeId == 5 && spec >= 0) {
         if (statTable[spec][25] == 5 && unit.stage == statTable[spec][26] && unitLevels[spec] < statTable[spec][27]) {
            return true;
         }

         if (statTable[spec][29] == 5 && unit.stage == statTable[spec][30] && attackCount[spec] < statTable[spec][31]) {
            return true;
         }

         if (statTable[spec][33] == 5 && unit.stage == statTable[spec][34] && defendCount[spec] < statTable[spec][35]) {
            return true;
         }

         if (statTable[spec][37] == 5 && unit.stage == statTable[spec][38] && healCount[spec] < statTable[spec][39]) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Completes row spec only if it is in state 4 and every check below passes; any failing check
    * returns and leaves the row untouched.
    */
   private static void activateUnit(int spec) {
      if (buildingType[spec] == 4) {
         // A counter with column -1 is off and does not block; an enabled counter must reach its
         // required count.
         if (statTable[spec][25] != -1 && unitLevels[spec] < statTable[spec][27]) {
            return;
         }

         if (statTable[spec][29] != -1 && attackCount[spec] < statTable[spec][31]) {
            return;
         }

         if (statTable[spec][33] != -1 && defendCount[spec] < statTable[spec][35]) {
            return;
         }

         if (statTable[spec][37] != -1 && healCount[spec] < statTable[spec][39]) {
            return;
         }

         // When column 21 is 1, column 40 is a delay added to levelTimes. For example, 5 and 12
         // need turnCounter of at least 17. For other rows, any positive column 40 blocks
         // completion.
         if (statTable[spec][40] != -1) {
            if (statTable[spec][21] == 1) {
               if (turnCounter < statTable[spec][40] + levelTimes[spec]) {
                  return;
               }
            } else if (0 < statTable[spec][40]) {
               return;
            }
         }

         // Rows 7, 21 and 32 never complete through this method.
         if (spec == 7 || spec == 21 || spec == 32) {
            return;
         }

         // In campaign stage 3, row 17 also needs every stack cell to hold a unit whose own tile
         // is that cell. The number of kind 3, typeId 5 units must also equal row 17's column 27.
         if (spec == 17 && campaignStage == 3) {
            // Every stored stack cell must be occupied by a unit standing on it
            boolean allPlaced = true;
            for (int slot = 0; slot != stackSize; slot = advanceWrap(slot)) {
               // Layer 0 of a cell holds a unit index, and a value of 0 or less means no unit.
               short cellUnit = getCell(stackX[slot], stackY[slot], 0);
               if (!(cellUnit > 0
                  && units[cellUnit] != null
                  && units[cellUnit].tileX == stackX[slot]
                  && units[cellUnit].tileY == stackY[slot])) {
                  allPlaced = false;
                  break;
               }
            }

            if (allPlaced) {
               int placed = 0;
               for (int index = 0; index < units.length; index++) {
                  if (units[index] != null && units[index].kind == 3 && units[index].typeId == 5) {
                     placed++;
                  }
               }

               allPlaced = placed == statTable[17][27];
            }

            if (!allPlaced) {
               return;
            }
         }

         // Completing row 17 clears the stored cells and their count, so later events start with
         // an empty stack.
         if (spec == 17) {
            for (int index = 0; index < 30; index++) {
               stackX[index] = -1;
               stackY[index] = -1;
            }

            triggerCount = 0;
            stackSize = 0;
         }

         buildingType[spec] = 5;
         incrementCounter(15);
         // When column 12 is set, slots whose angleToUnit value lies from 2 to 5 are removed. The
         // index steps back after each removal so the same position is examined again.
         if (statTable[spec][12] != -1) {
            for (int index = 0; index < getSlotCount(); index++) {
               int slot = wrapSlotIndex(index);
               if (angleToUnit[slot] == 2
                  || angleToUnit[slot] == 3
                  || angleToUnit[slot] == 4
                  || angleToUnit[slot] == 5) {
                  removeSlot(slot);
                  --index;
               }
            }
         }

         // The row moves on straight away from 5 to 6, with its follow-up chosen in startUnitTurn.
         startUnitTurn(spec);
      }
   }

   /**
    * Acts only on a row in state 5. Column 51 is read from the currentLevel row, while columns 57,
    * 42 and the final state use the spec row.
    */
   private static void startUnitTurn(int spec) {
      if (buildingType[spec] == 5) {
         buildingType[spec] = 6;
         if (statTable[currentLevel][51] != -1) {
            animating = false;
            messageStart = 0L;
            // Levels with no case of their own, such as 15, 16 and 17, get the default text. Level
            // 2 falls through into the empty cases, and those cases keep whatever buildQueue
            // already holds.
            switch (currentLevel) {
               case 2:
                  buildQueue = new int[1];
                  buildQueue[0] = 4147;
               case 0:
               case 1:
               case 3:
               case 4:
               case 10:
               case 12:
               case 14:
               case 19:
               case 20:
               case 22:
               case 23:
               case 24:
               case 25:
               case 26:
               case 29:
               case 30:
               case 31:
               case 33:
               case 34:
               case 35:
                  break;
               case 5:
                  buildQueue = new int[1];
                  buildQueue[0] = 4173;
                  break;
               case 6:
                  buildQueue = new int[1];
                  buildQueue[0] = 4183;
                  break;
               case 7:
                  buildQueue = new int[1];
                  buildQueue[0] = 4192;
                  break;
               case 8:
                  buildQueue = new int[]{4199};
                  break;
               case 9:
                  buildQueue = new int[]{4204};
                  break;
               case 11:
                  buildQueue = new int[1];
                  buildQueue[0] = 4222;
                  break;
               case 13:
                  buildQueue = new int[1];
                  buildQueue[0] = 4241;
                  break;
               case 18:
                  buildQueue = new int[1];
                  buildQueue[0] = 4262;
                  break;
               case 21:
                  buildQueue = new int[1];
                  buildQueue[0] = 4284;
                  break;
               case 27:
                  buildQueue = new int[1];
                  buildQueue[0] = 4329;
                  break;
               case 28:
                  buildQueue = new int[]{4338};
                  break;
               case 32:
                  buildQueue = new int[1];
                  buildQueue[0] = 4364;
                  break;
               default:
                  buildQueue = new int[1];
                  buildQueue[0] = 4238;
            }

            // Resets the box and messageIndex, then centres on the leader. It arms a one-second
            // hold that updateMessages2 counts from messageDelay 0.
            initMessageBox();
            setState(14);
            centerOnLeader();
            isShowingMessage = true;
            messageDelay = 0;
         } else if (statTable[spec][57] != -1) {
            setFlag(statTable[spec][57], statTable[spec][58]);
            if (statTable[spec][59] != -1) {
               setFlag(statTable[spec][59], statTable[spec][60]);
            }

            markReachable();
            appendMessage(spec);
         } else if (statTable[spec][42] != -1) {
            flushLog();
         } else {
            // With no follow-up the row is finished, and currentLevel is cleared to -1 so no level
            // is treated as current.
            buildingType[spec] = 8;
            currentLevel = -1;
            if (isModeOne()) {
               startTimer();
            }
         }
      }
   }

   private static void centerOnLeader() {
      int leader = findLeaderIndex();
      if (leader > -1) {
         showCursorAt(units[leader]);
      }
   }

   /**
    * Stages 2, 3 and 4 look up a kind 4 unit with type 30, 37 or 38. Any other stage, or a lookup
    * that returns a negative value, falls back to index 0.
    */
   private static int findLeaderIndex() {
      int leader;
      switch (campaignStage) {
         case 2:
            leader = findByKind((byte)4, 30);
            break;
         case 3:
            leader = findByKind((byte)4, 37);
            break;
         case 4:
            leader = findByKind((byte)4, 38);
            break;
         default:
            leader = 0;
      }

      if (leader < 0) {
         leader = 0;
      }

      return leader;
   }

   /**
    * Runs only while a dialog is active and attackReady is nonzero. It gathers typeId 5 units from
    * the first 160 slots into allies, in slot order. If several units have typeId 12, the last one
    * found becomes selectedUnit.
    */
   private void startBattle() {
      if (dialogActive && attackReady != 0) {
         endDialog();
         stopThread = 0;
         dialogStage2 = 1;
         dialogIndex = 0;
         dialogs = new Dialog[10];
         int allyCount = 0;
         allies = new Unit[10];

         for (int index = 0; index < 160; index++) {
            if (units[index] != null && units[index].typeId == 5) {
               allies[allyCount] = units[index];
               allyCount++;
            } else if (units[index] != null && units[index].typeId == 12) {
               selectedUnit = units[index];
            }
         }

         // setupStage runs after allies and selectedUnit are filled, then a 10-tick message timer
         // and state 9 start the battle.
         this.setupStage();
         messageTimer = 10;
         setState(9);
      }
   }

   private static void setAllSelected(boolean select) {
      if (units != null) {
         for (int index = 0; index < units.length; index++) {
            if (units[index] != null) {
               units[index].setSelected(select);
            }
         }
      }
   }

   /**
    * Called per frame while messages play. It first holds for 1000 ms of frameDelta, then uses
    * wall-clock time against messageDuration to set isPointerHeld, which advances the queue.
    */
   private void updateMessages2() {
      if (buildQueue != null && buildQueue.length > 0) {
         if (isShowingMessage) {
            messageDelay += frameDelta;
            if (messageDelay >= 1000) {
               isShowingMessage = false;
               messageDelay = 0;
            }

            return;
         }

         if (messageStart == 0L) {
            messageStart = System.currentTimeMillis();
         }

         long elapsed = System.currentTimeMillis() - messageStart;
         if (elapsed > messageDuration) {
            isPointerHeld = true;
            messageStart = System.currentTimeMillis();
         }

         // Each call with isPointerHeld set moves one entry on. A three-id queue ends on the step
         // that takes messageIndex from 2 to 3, and normal play resumes in state 2.
         if (isPointerHeld && ++messageIndex >= buildQueue.length) {
            buildQueue = null;
            animating = true;
            setState(2);
            paused = false;
            if (targetIndex > 0 && units[targetIndex] != null) {
               isAnimating = true;
               int startCol = cursorCol;
               int startRow = cursorRow;
               // Look for a free cell next to the cursor, moving away from the map centre
               if (startCol > mapSize >> 1) {
                  if (startRow > mapSize >> 1) {
                     label138:
                     for (int col = cursorCol - 3; col >= 0; col--) {
                        for (int row = cursorRow; row < mapSize; row++) {
                           if (getCell(col, row, 1) <= 1) {
                              cursorCol = (byte)col;
                              cursorRow = (byte)row;
                              break label138;
                           }
                        }
                     }
                  } else {
                     label157:
                     for (int row = cursorRow; row < mapSize; row++) {
                        for (int col = cursorCol + 3; col >= 0; col--) {
                           if (getCell(col, row, 1) <= 1) {
                              cursorCol = (byte)col;
                              cursorRow = (byte)row;
                              break label157;
                           }
                        }
                     }
                  }
               } else if (startRow > mapSize >> 1) {
                  label176:
                  for (int row = cursorRow; row > 0; row--) {
                     for (int col = cursorCol - 3; col >= 0; col--) {
                        if (getCell(col, row, 1) <= 1) {
                           cursorCol = (byte)col;
                           cursorRow = (byte)row;
                           break label176;
                        }
                     }
                  }
               } else {
                  label195:
                  for (int col = cursorCol + 3; col < mapSize; col++) {
                     for (int row = cursorRow; row >= 0; row--) {
                        if (getCell(col, row, 1) <= 1) {
                           cursorCol = (byte)col;
                           cursorRow = (byte)row;
                           break label195;
                        }
                     }
                  }
               }

               // The target unit is sent to the chosen cell and cameraMoved is set.
               units[targetIndex].setPath(cursorCol, cursorRow);
               cameraMoved = true;
            }

            // If the current level's row is still in state 6 with column 51 set, it gets the
            // follow-up startUnitTurn would have chosen. Either flags plus a message, a log flush,
            // or finishing at 8, with a quit prompt first when column 52 is set.
            if (isValidLevel(currentLevel) && statTable[currentLevel][51] != -1 && buildingType[currentLevel] == 6) {
               int level = currentLevel;
               if (statTable[level][57] != -1) {
                  setFlag(statTable[level][57], statTable[level][58]);
                  if (statTable[level][59] != -1) {
                     setFlag(statTable[level][59], statTable[level][60]);
                  }

                  markReachable();
                  appendMessage(level);
               } else if (statTable[level][42] != -1) {
                  flushLog();
               } else {
                  if (statTable[level][52] != -1) {
                     showQuit();
                  }

                  buildingType[level] = 8;
                  currentLevel = -1;
                  if (isModeOne()) {
                     startTimer();
                  }
               }
            }

            // The unit at animPhase is reported as event 9 to kind 0 and each listed kind, the
            // same rows that onEvent lets through outside their stage.
            if (animPhase != -1) {
               onEvent(0, units[animPhase], 9);
               onEvent(8, units[animPhase], 9);
               onEvent(3, units[animPhase], 9);
               onEvent(10, units[animPhase], 9);
               onEvent(19, units[animPhase], 9);
               onEvent(23, units[animPhase], 9);
               onEvent(25, units[animPhase], 9);
               onEvent(26, units[animPhase], 9);
               onEvent(30, units[animPhase], 9);
               onEvent(33, units[animPhase], 9);
               onEvent(34, units[animPhase], 9);
            }

            // A current row in state 2 with column 9 set is completed. Level 0 also queues a
            // message, and column 10 moves the row to 3 before completion.
            if (isValidLevel(currentLevel) && statTable[currentLevel][9] != -1 && buildingType[currentLevel] == 2) {
               if (currentLevel == 0) {
                  queueMessage((byte)10, getText(2273, 2), getText(2301, 2));
               }

               if (statTable[currentLevel][10] != -1) {
                  buildingType[currentLevel] = 3;
               }

               this.completeLevel(currentLevel);
               // Column 62 picks the camera target: 0 shows unit 0, and 1 scrolls to the last
               // touch point.
               if (statTable[currentLevel][62] == 0) {
                  showCursorAt(units[0]);
               } else if (statTable[currentLevel][62] == 1) {
                  scrollTo(lastTouchX, lastTouchY);
               }
            }

            int leader;
            // In stage 2 on level 12, a leader found at an index above 0 walks to the map cell
            // under the last touch, but only if that cell lies inside the map.
            if (campaignStage == 2 && currentLevel == 12 && (leader = findByKind((byte)4, 30)) > 0) {
               computeScreenDelta(lastTouchX, lastTouchY);
               int targetX = cursorX3;
               int targetY = cursorY2;
               if (targetX >= 0 && targetX < mapSize && targetY >= 0 && targetY < mapSize) {
                  units[leader].setPath(cursorX3, cursorY2);
               }
            }
         }
      } else {
         // With no queue the message state is reset and play resumes in state 2 at once.
         messageIndex = 0;
         messageBox = null;
         animating = true;
         setState(2);
      }
   }

   /**
    * Draws the entry at messageIndex, so it expects messageIndex to be below buildQueue.length.
    */
   private void processMessage() {
      if (buildQueue != null && buildQueue.length > 0) {
         String text = getText(buildQueue[messageIndex], 4);
         drawLabelCode(10, 0);
         int atIndex = text.indexOf("@");
         // Only the first "@" is replaced. direction 1 and 0 each give a fixed name, and any other
         // value just drops the marker.
         if (atIndex > -1) {
            // "@" is replaced by the hero's name
            StringBuffer buffer = new StringBuffer("");
            buffer.append(text.substring(0, atIndex));
            if (direction == 1) {
               buffer.append("Alex");
            } else if (direction == 0) {
               buffer.append("Jane");
            }

            buffer.append(text.substring(atIndex + 1));
            text = buffer.toString();
         }

         // A "%" starts a two-character code, and the body follows the next "%". For example,
         // "ab%1 x%Hi" gives code "%1" and rest " x%Hi", so bodyStart is 3 and the body is "Hi".
         // If there is no second "%", bodyStart is 0 and all of rest is the body.
         int percentIndex = text.indexOf("%");
         String code = " ";
         String body;
         if (percentIndex >= 0) {
            code = text.substring(percentIndex, percentIndex + 2);
            String rest = text.substring(percentIndex + 2);
            int bodyStart = rest.indexOf("%") + 1;
            body = rest.substring(bodyStart);
         } else {
            body = text;
         }

         // Code "%0" also sets entity 10's state with frame 1 or 5 depending on direction. "%1" to
         // "%3" pick label variants 2 to 4, and any other code draws none.
         if (code.equals("%0")) {
            setEntityState(10, 1, 6, direction == 0 ? 1 : 5);
            drawLabelCode(10, 1);
         } else if (code.equals("%1")) {
            drawLabelCode(10, 2);
         } else if (code.equals("%2")) {
            drawLabelCode(10, 3);
         } else if (code.equals("%3")) {
            drawLabelCode(10, 4);
         }

         messageBox.reset();
         drawLabelAt(body, 10, 6);
         // The flag on this label is on only when autoFireTicks equals 8.
         drawLabelFlagged(3, 18, autoFireTicks == 8);
      }
   }

   /**
    * Fills buildQueue with the text ids for a level. The listed empty cases keep the previous
    * queue, and every other level gets the single default id. Clearing messageStart restarts the
    * per-message timing.
    */
   private static void loadMessages(int level) {
      messageStart = 0L;
      switch (level) {
         case 0:
            buildQueue = new int[3];
            buildQueue[0] = 4126;
            buildQueue[1] = 4127;
            buildQueue[2] = 4128;
            break;
         case 3:
         case 9:
         case 10:
         case 14:
         case 19:
         case 20:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 30:
         case 33:
         case 34:
            break;
         case 1:
            buildQueue = new int[3];
            buildQueue[0] = 4137;
            buildQueue[1] = 4138;
            buildQueue[2] = 4139;
            break;
         case 2:
            buildQueue = new int[1];
            buildQueue[0] = 4143;
            break;
         case 4:
            buildQueue = new int[1];
            buildQueue[0] = 4162;
            break;
         case 5:
            buildQueue = new int[3];
            buildQueue[0] = 4168;
            buildQueue[1] = 4169;
            buildQueue[2] = 4170;
            break;
         case 6:
            buildQueue = new int[2];
            buildQueue[0] = 4179;
            buildQueue[1] = 4180;
            break;
         case 7:
            buildQueue = new int[2];
            buildQueue[0] = 4188;
            buildQueue[1] = 4189;
            break;
         case 8:
            buildQueue = new int[]{4195};
            break;
         case 11:
            buildQueue = new int[2];
            buildQueue[0] = 4218;
            buildQueue[1] = 4219;
            break;
         case 12:
            buildQueue = new int[3];
            buildQueue[0] = 4228;
            buildQueue[1] = 4229;
            buildQueue[2] = 4230;
            break;
         case 15:
            buildQueue = new int[3];
            buildQueue[0] = 4253;
            buildQueue[1] = 4254;
            buildQueue[2] = 4255;
            break;
         case 21:
            buildQueue = new int[2];
            buildQueue[0] = 4280;
            buildQueue[1] = 4281;
            break;
         case 27:
            buildQueue = new int[2];
            buildQueue[0] = 4325;
            buildQueue[1] = 4326;
            break;
         case 32:
            buildQueue = new int[2];
            buildQueue[0] = 4360;
            buildQueue[1] = 4361;
            break;
         default:
            buildQueue = new int[1];
            buildQueue[0] = 4237;
      }

      initMessageBox();
   }

   /**
    * Builds a fresh box from sprite 81 at layout slot 10/5 and resets messageIndex, so playback
    * always starts at the first queued id.
    */
   private static void initMessageBox() {
      messageBox = new Dialog();
      messageBox.setSprite(sprites[81]);
      messageBox.setOffset(0, -1);
      messageBox.setPosition(getLayoutX(10, 5), getLayoutY(10, 5));
      messageIndex = 0;
   }
}
