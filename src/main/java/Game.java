/*
 * Implements part of a game canvas: a language-choice menu, a building progress panel, a queue of
 * map commands, a fixed ring of up to 50 selectable records and a set of small option screens.
 * Menus are split into steps selected by an integer: init, key handling, drawing and leaving for
 * handleMenuState, and set-then-draw for the screen states. All of them share the static
 * cameraMode byte as the highlighted row. The command queue is four parallel int arrays indexed
 * together. The record list is five parallel arrays of 50 indexed together, and the paged picker
 * in handleInput2 reads it through currentSlotIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
 /**
  * Runs one step of the language menu: 0 initialises, 1 handles keys, 2 draws and 3 leaves.
  * cameraMode holds the highlighted language and languageId the applied one.
  */
 private final void handleMenuState(int paramInt1)
    {
    int i = 0;
    switch(paramInt1)
    {
    case 0:
      initGame();
      setLabels("Example Studio", "Farm Tycoon");
      // Starts the cursor on the current language; a negative languageId, meaning none chosen yet,
      // maps to row 0.
      cameraMode =  (byte)(languageId < 0 ? 0 : languageId);
      break;
    case 1:
      // The loaded flag resyncs the cursor to languageId once and is then cleared, so later key
      // steps keep the user's movement.
      if(true == loaded) {
        cameraMode =  (byte)(languageId < 0 ? 0 : languageId);
        loaded = false;
      }
      if(isHeld(0xC020))
      {
      // Switching language rebuilds text-dependent data (clearTabs, loadStage) and reports the new
      // id through sendCommand; confirming the same language skips all of that.
      if(languageId != cameraMode)
        {
        languageId = (int)cameraMode;
        clearTabs();
        loadStage();		
        sendCommand(2, (byte)languageId);
      }
        playCue(8, 1);
        // Outside the submenu the confirm schedules action 6 and sets isReturningFromGame; inside
        // it, action 3 is scheduled instead.
        if(false == inSubmenu)
        {
        scheduleAction(6, false, false);
        isReturningFromGame = true;
        playCue(8, 1);
        }
        else
        {
        scheduleAction(3, false, false);
        }
        
      }
  
    else if(isHeld(0x0900))
    {
    // Moving down stops at the last language rather than wrapping; the early return also skips the
    // sound cue.
    if(cameraMode == languageNames.length -1)
      {
      return;
      }
    if(cameraMode < 8)
      {
      cameraMode++;
    }
      else
      {
      cameraMode = 0;
      }
      playCue(8, 1);
      }
      else if(isHeld(0x0404))
      {
      // Moving up likewise stops at row 0 without a cue.
      if(cameraMode == 0)
      {
      return;
      }
      if(cameraMode > 0)
      {
    cameraMode--;
    }
      else
      {
      cameraMode = 8;
    }
      playCue(8, 1);
    }
         else if(isHeld(0x10000) && false == inSubmenu)
          {
          scheduleAction(6, false, false);
          isReturningFromGame = true;
          playCue(8, 1);
          
        }
        break;
      case 2:
      // i is 0 throughout, so it serves both as the fill origin and as the text table passed to
      // getText.
      screenGraphics.setColor(0x008800);
      fillRect(screenGraphics, i, i, screenWidth, screenHeight);
      // Four rows are visible. Once cameraMode passes 3 the window scrolls by cameraMode - 3,
      // keeping the highlight on the bottom row. For example, cameraMode 5 shows text ids 18 to 21
      // and highlights i2 = 3.
      for(int i2 = 0; i2 < 4; i2++)
        {  

        if(cameraMode > 3)
            {
          
      System.out.println("(cGame.s_iIGMPressedMenu - 3)............" + (cameraMode - 3));

          drawText(getText(i2 + 0 + 16 + (cameraMode - 3), i), 16, i2 + 0,  cameraMode == i2 + 0 + (cameraMode - 3));
        } else
              drawText(getText(i2 + 0 + 16, i), 16, i2 + 0,  cameraMode ==  i2 + 0);
    }
        
        // Label 6 is drawn unless the last language is highlighted, and label 7 once the list has
        // scrolled, matching where movement is still possible.
        if(cameraMode != languageNames.length -1) drawLabelCode(0, 6);
        if(cameraMode > 3) drawLabelCode(0, 7);
        drawLabelCode(16, 4);
        if(false == inSubmenu)
        {
      drawLabelCode(16, 5);
    }
        break;
      case 3:
      System.out.println("WWWWWWWWWWWWWWWWW");
      // Leaving the menu sets pendingState to 14; the switch happens elsewhere.
      pendingState = 14;
      break;
      }
    }
  /**
    @name  drawBuildingInfo
    @desc  Building information
  */
  private final static  void drawBuildingInfo()
  {
    // Draws only for a selected level whose buildingType is 4. statTable column 23 then picks one
    // of three layouts (1, 2 or 3).
    if(currentLevel == -1 || buildingType[currentLevel] != 4)
  return;
    if(statTable[currentLevel][23] == 1 && statTable[currentLevel][61] != 2)
    {
      // In layout 1 a -1 in column 24 or 25 means no unit goal, and a 9 in column 24 also
      // suppresses the panel.
      if(statTable[currentLevel][24] == -1 || statTable[currentLevel][25] == -1)
  return;
    if(statTable[currentLevel][24] == 9)
  return;
    // Progress is capped at the goal in column 27; for example 12 units against a goal of 10 shows
    // "10/10".
    int area = (unitLevels[currentLevel] > statTable[currentLevel][27])? statTable[currentLevel][27] : unitLevels[currentLevel];
    drawLabelCode(3, 11);
    sprites[41].paintFrame(screenGraphics, (0 + currentLevel), animationFrames[3][12][2], animationFrames[3][12][3], 0);
    drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][27], 3, 19);    
    // The extra widget appears only while campaignStage equals the stage in column 21.
    if(campaignStage == statTable[currentLevel][21])
      {    
    // These levels draw a meter instead of an earnings line. Column 56 picks the icon frame: 30
    // gives 8, 37 gives 9 and any other value gives 10.
    boolean b2 =  (currentLevel == 4 || currentLevel == 14 || currentLevel == 20 || currentLevel == 24 || currentLevel == 29 || currentLevel == 35);
        if(b2)
    {
          int index = 0;
          if(statTable[currentLevel][56] == 30) index = 8;
          else if(statTable[currentLevel][56] == 37) index = 9;
          else index = 10;
          sprites[81].paintFrame(screenGraphics, index, getLayoutX(3, 29), getLayoutY(3, 29), 0);
          int block = 25;
          int layout = 3;
          // The meter height is the frame height of the element in layout 3 block 25, read from
          // its sprite and frame ids.
          short lastGID = animationFrames[layout][block + 0][5];
          short lastFID = animationFrames[layout][block + 0][6];
          int height = sprites[lastGID].getFrameHeight(lastFID);          
          setScreenClip(getLayoutX(3, 26), getLayoutY(3, 26) - height, sprites[103].getFrameWidth(0), height);
          sprites[103].paintFrame(screenGraphics, 0, getLayoutX(3, 26), getLayoutY(3, 26), 0);          
          // The fill is clipped to height * priceScale / column 27 pixels, measured up from the
          // anchor. For example, height 40, priceScale 5 and goal 10 give a 20-pixel fill. The
          // clip is restored to the full screen afterwards.
          setScreenClip(getLayoutX(3, 25), getLayoutY(3, 25) - height * priceScale / statTable[currentLevel][27], sprites[103].getFrameWidth(0), height * priceScale / statTable[currentLevel][27]);
          sprites[103].paintFrame(screenGraphics, 1, getLayoutX(3, 25), getLayoutY(3, 25), 0);          
          setScreenClip(0, 0, Screen.width, Screen.height);
        } 
    else if(statTable[currentLevel][41] != -1)
      {
          drawLabelCode(3, 27);
    // Earnings are shown divided by 1000 against column 41 times 60.
    drawLabelAt(""+ (earnings[currentLevel] / 1000) + "" + "/" + ""+ (statTable[currentLevel][41] * 60), 3, 28);
       }
      
    }
      
    }
    else if(statTable[currentLevel][23] == 2) 
      {
      // Layout 2 shows the unit line when columns 24 and 25 are set, then an attack-count line
      // capped at column 31.
      if(statTable[currentLevel][24] != -1 && statTable[currentLevel][25] != -1)
      {
      if(statTable[currentLevel][24] == 9) return;
      int area = (unitLevels[currentLevel] > statTable[currentLevel][27])? statTable[currentLevel][27] : unitLevels[currentLevel];
      drawLabelCode(3, 11);
      sprites[41].paintFrame(screenGraphics, (0 + currentLevel), animationFrames[3][12][2], animationFrames[3][12][3], 0);
      drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][27], 3, 19);    
      }
    
      if(statTable[currentLevel][28] == -1 || statTable[currentLevel][29] == -1) return;
      int area = (attackCount[currentLevel] > statTable[currentLevel][31])? statTable[currentLevel][31] : attackCount[currentLevel];      
      drawLabelCode(3, 13);
      int ind2=0;
      // A few levels have their own icon frame for the attack line; every other level uses frame
      // 40.
      if(currentLevel == 11) ind2=36;
      else if(currentLevel == 12) ind2=37;
      else if(currentLevel == 22) ind2=38;
      else if(currentLevel == 25) ind2=39;   
      else ind2=40;
      
      
      sprites[41].paintFrame(screenGraphics, ind2, animationFrames[3][14][2], animationFrames[3][14][3], 0);
      drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][31], 3, 20);    
    }        
    else if(statTable[currentLevel][23] == 3) 
      {
      // Layout 3 draws up to three numeric lines without icons. The third line always shows 0
      // against column 40.
      if(statTable[currentLevel][24] != -1 && statTable[currentLevel][25] != -1)
      {
      if(statTable[currentLevel][24] == 9) return;
        int area = (unitLevels[currentLevel] > statTable[currentLevel][27])? statTable[currentLevel][27] : unitLevels[currentLevel];      
        drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][27], 9, 5);    
      }
        if(statTable[currentLevel][28] != -1 && statTable[currentLevel][29] != -1)
        {
        int area = (attackCount[currentLevel] > statTable[currentLevel][31])? statTable[currentLevel][31] : attackCount[currentLevel];      
        drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][31], 9, 7);        
        }
        if(statTable[currentLevel][40] != -1)
        {
        int area = 0;
        drawLabelAt("" + area + "" + "/" + "" + statTable[currentLevel][40], 9, 9);        
        }
      }      
  }
  
  // Appends a command to the ring buffer, growing it by 20 when full.
  private final void enqueueEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
    // Full means that advancing the tail would meet the head, so one slot always stays unused and
    // head == tail can mean empty. Live entries are copied in order from the head into arrays 20
    // longer, with -1 elsewhere. For example, length 20 with head 5 and tail 4 holds 19 entries,
    // which become indexes 0 to 18 with tail 19.
    if(commandIndex == nextQueueIndex2(queueTail))
    {
      int i = commandTarget.length;
      int j [] = new int[i + 20];
      int k [] = new int[i + 20];
      int m [] = new int[i + 20];
      int n [] = new int[i + 20];            
      for(int i1 = 0; i1 < n.length; i1++)
    {
        j[i1] = -1;
        k[i1] = -1;
        m[i1] = -1;
        n[i1] = -1;
    }
      int i1;
      i1 = 0;
      int i2;
      for(i2 = commandIndex; i2 != queueTail; i2 = nextQueueIndex2(i2))
      {
        j[i1] = cursorX4[i2];
        k[i1] = cursorY3[i2];
        m[i1] = commandType[i2];
        n[i1] = commandTarget[i2];        
        i1++;
      }
      cursorX4 = j;
      cursorY3 = k;
      commandType = m;
      commandTarget = n;
      commandIndex = 0;
      queueTail = i1;
    }
    // The append goes after any growth, so queueTail is always a free index here.
    cursorX4[queueTail] = paramInt1;
    cursorY3[queueTail] = paramInt2;
    commandType[queueTail] = paramInt3;
    commandTarget[queueTail] = paramInt4;
    queueTail++;
    if(queueTail == commandTarget.length)
    {
      queueTail = 0;
    }
  }

  private static boolean isIdle()
    {
      // Idle means empty or holding only type-0 commands; any other type makes the queue busy.
      if(isQueueEmpty2()) return true;          
        for(int i = commandIndex; i != queueTail; i = nextQueueIndex2(i))
        {
            if(commandType[i] != 0)
        {
                return false;
            }
        }
        return true;
  }

  private static boolean isQueued(int paramInt)
    {
    // A target of -1 is reported as never queued, so callers with no cell always proceed.
    if(-1 == paramInt)
      {
      return false;
    }
      // Walks only live entries from head to tail, so cleared -1 slots are never compared.
      for(int i = commandIndex; i != queueTail; i = nextQueueIndex2(i))
    {
      if(commandTarget[i] == paramInt)
        {
        return true;
      }
    }
      return false;
  }

  private final void queueTask(int paramInt1, int paramInt2, int j)
    {
    // The target cell is taken from cursorX3 and cursorY2 after computeScreenDelta runs. A cell
    // already queued is not added again, so repeated taps on one cell queue one type-0 command.
    computeScreenDelta(paramInt1, paramInt2);
    int i;
    if(isQueued(i = getCell(cursorX3, cursorY2, 0)))
    {
      return;
    }
    enqueueEvent(paramInt1, paramInt2, 0, i);
  }

  private final void queueIfAbsent(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
    if(isQueued(paramInt4))
    {
      return;
    }
    // A non-zero command type calls resetQueue before appending; type 0 appends behind the
    // existing entries.
    if(paramInt3 != 0)
      {
      resetQueue();
    }
    enqueueEvent(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  private final void queueTimed(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    {
    // A negative stage ignores the request before any state changes.
    if(paramInt5 < 0)
    {
      return;
    }  
    if(true == isQueued(paramInt4))
    {
      return;
    }  
    computeScreenDelta(paramInt1, paramInt2);
    // The cursor is copied into i and j before projectIsoAlt. Ints pass by value, so getCell sees
    // exactly these copies.
    int i = cursorX3;
    int j = cursorY2;  
    projectIsoAlt(i, j);
    int k;    
    if(isQueued(k = getCell(i, j, 0)))
    {
      return;
    }
    // The unit's stage is set before resetQueue and the type-2 enqueue, and only when its cell is
    // not already queued.
    units[k].stage = paramInt5;
    resetQueue();
    enqueueEvent(paramInt1, paramInt2, 2, k);
  }

  private final static boolean isQueueEmpty2()
    {
    // Equal head and tail always means empty, because enqueueEvent grows before the tail can reach
    // the head.
    if(commandIndex == queueTail) return true;
    return false;
  }

  private final static int nextQueueIndex2(int paramInt)
    {
    paramInt++;
    // Wraps on the current array length, which changes when the queue grows or shrinks. An index
    // from before a resize must not be reused afterwards.
    if(paramInt >= commandTarget.length)
    {
      paramInt = 0;
    }
    return paramInt;
  }

  // Drops the head command and shrinks the buffer by 20 once it is mostly empty.
  private final void popQueue()
    {
  if(isQueueEmpty2())
  return;
    // The head slot is reset to -1 in all four arrays before the head advances.
    int i = commandIndex;
    cursorX4[i] = -1;
    cursorY3[i] = -1;
    commandType[i] = -1;
    commandTarget[i] = -1;
    commandIndex = nextQueueIndex2(commandIndex);
    int j = commandTarget.length;
    int k;
    // k is the live count. A negative difference means the live range wraps past the array end, so
    // the length is added back.
    k = queueTail - commandIndex;
    if(k < 0)
    {
      k += commandTarget.length;
    }
    // Shrinks only above 100 slots with more than 25 free. Because free exceeds 25, the live count
    // stays below length - 20 and fits with room to spare. For example, length 120 with 30 live
    // gives 100. Each pop shrinks by at most 20.
    if(commandTarget.length > 100 && j - k > 25)
    {
      int m = commandTarget.length;
      int n [] = new int[m - 20];
      int i1 [] = new int[m - 20];
      int i2 [] = new int[m - 20];
      int i3 [] = new int[m - 20];
      for(int i4 = 0; i4 < i3.length; i4++)
      {
        n[i4] = -1;
        i1[i4] = -1;
        i2[i4] = -1;
        i3[i4] = -1;
      }
      int i4 = 0;     
      for(int i5 = commandIndex; i5 != queueTail; i5 = nextQueueIndex2(i5))
      {        
        n[i4] = cursorX4[i5];
        i1[i4] = cursorY3[i5];
        i2[i4] = commandType[i5];
        i3[i4] = commandTarget[i5];
        i4++;
      }
      cursorX4 = n;
      cursorY3 = i1;
      commandType = i2;
      commandTarget = i3;
      commandIndex = 0;
      queueTail = i4;
    }
  }


  private final static void setScreenState(int paramInt)
    {
      screenState = paramInt;
  // Entering a state sets the default highlight: 0 for state 1, 6 for states 4 and 5. State 3 also
  // resets to page 1 with animFrame2 at 8.
  switch(paramInt) 
    { 
    case 1: 
      cameraMode = 0; 
      break; 
    case 2:
      break;
    case 3: 
      levelNumber = 1;
      animFrame2 = 8;            
      break;
    case 4: 
    case 5:
      cameraMode = 6; 
      break; 
    } 
  }



  private static final void drawScreenState()
    {    
        screenGraphics.setColor(0x008800);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    switch(screenState)
        {
    case 1:
            drawText(getText(34, 0), 4, 0, cameraMode == 0);
      // Row 1 joins a fixed label with a value text chosen by langIndex 0, 1 or 2; any other
      // langIndex leaves the row empty.
      if(langIndex == 1) drawText("" + getText(12, 0) + "" + getText(45, 0), 4, 1, cameraMode == 1);      
      else if(langIndex == 0) drawText("" + getText(12, 0) + "" + getText(44, 0), 4, 1, cameraMode == 1);      
      else if(langIndex == 2) drawText("" + getText(12, 0) + "" + getText(41, 0), 4, 1, cameraMode == 1);
            drawText(getText(13, 0), 4, 2, cameraMode == 2);
            drawText(getText(35, 0), 4, 3, cameraMode == 3);
            drawText(getText(32, 0), 4, 4, cameraMode == 4);
            drawLabelCode(4, 5);
            drawLabelCode(4, 6);
            break;
    case 2:
            
            break;
    case 3:
            drawLabelCode(21, 0);
      for(int i = 0; i <= 12; i++)
                drawTileRectDefault(21, i + 3, 0, 0);
      drawLabelAt(getText(13, 0), 21, 21);
            // Each of the five pages uses two consecutive text ids starting at 2265 + 2 *
            // (levelNumber - 1); page 3 uses 2269 and 2270.
            drawLabelAt(getText(2265 + (levelNumber - 1 << 1), 2), 21, 22);
            drawLabelAt(getText(2266 + (levelNumber - 1 << 1), 2), 21, 20);
      drawLabelAt("" + levelNumber + "" + "/" + "" + 5, 21, 17);
      // The previous-page and next-page markers appear only when a move is possible within pages 1
      // to 5.
      if(levelNumber > 1)
        {
        drawLabelCode(21, 24);
      }
      if(levelNumber < 5)
        {
          drawLabelCode(21, 23);
      }
            drawLabelCode(21, 16);
      // animFrame2 advances on every draw of this screen; setScreenState resets it to 8.
      animFrame2++;
            break;
        case 4:
    case 5:
            textRenderer.setMode(2);
      if(screenState == 4)
      {        
              drawText(getText(1, 0), 5, 0, cameraMode == 5);
              drawText(getText(2, 0), 5, 1, cameraMode == 6);
              drawLabelCode(4, 5);
              drawLabelCode(4, 6);         
      }
      else
      {
        // State 5 swaps its first two rows and caption text when menuOpen is set. The first row is
        // drawn with alignment mode 2 in that case and 0 otherwise.
        drawTextAligned((!menuOpen)? getText(1, 0) : getText(33, 0), 5, 0, cameraMode == 5, (menuOpen)?2:0);
              drawText((!menuOpen)? getText(2, 0) : getText(32, 0), 5, 1, cameraMode == 6);
              drawLabelCode(4, 5);
              drawLabelCode(4, 6);
            }
            drawLabelAt(getText((screenState != 5)?79:(!menuOpen)? 37 : 32, 0), 5, 2);
            break;
        }
    }
  
    
  private static final int nextSlot(int paramInt)
    {
        paramInt++;
        // The record ring has exactly 50 entries; 49 advances to 0.
        if(paramInt == 50)
      {
            paramInt = 0;
        }
        return paramInt;
    }
  
  private static final int prevSlot(int paramInt)
    {
        paramInt--;
        if(paramInt < 0)
      {
            // 0 steps back to 49.
            paramInt = 49;
        }
        return paramInt;
    }
  
  private final static boolean isSlotListEmpty()
    {
        if(slotCount == 0)
      {
            return true;
        }
        return false;
    }

  /**
   * slotCount is used as the next write index. A negative value has 50 added back before use.
   */
  private static final int getSlotCount()
    {
    int i = slotCount;
        if(i < 0)
        {
            i += 50;
        }
    return i;
  }
  
    private static final boolean isSlotIndexValid(int paramInt)
      {
      // With a non-negative slotCount, valid indexes are 0 up to slotCount - 1; for example
      // slotCount 3 allows 0, 1 and 2.
      if(slotCount >= 0)
    {
        if(paramInt >= 0 && paramInt < slotCount)
        {
            return true;
        }
        return false;
    }
    if((paramInt >= 0 && paramInt < 50) || (paramInt >= 0 && paramInt < slotCount))
    {
        return true;
    }
    return false;
    }
  
  private static final int wrapSlotIndex(int paramInt)
    {
    int j = paramInt;
    if(paramInt >= 50)
    {
      j = 50 - j;
    }  
    if(isSlotIndexValid(j))
    {
        return j;
    }        
        
        return -1;
  }
  
  private final void resetCursor()
    {
  gridStep = 1;
        cursorY = 0;
        focusIndex = 0;
    }
    
  private final static boolean pushSlot(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    {
    // Refuses once the stored count reaches gridSize, returning false before anything is written.
    if(gridSize <= getSlotCount())
    {
        return false;
    }
    // the last slot of the ring is never filled
    if(0 != nextSlot(slotCount))
    {
        recordKinds[slotCount] = paramInt1;
        // Kind 7 records store their link offset by 0x48; every other kind stores paramInt2
        // unchanged.
        cellLinks[slotCount] = (paramInt1 != 7 ? 0 : 0x48) + paramInt2;
        recordFlags[slotCount] = paramInt3;
        ammoCount[slotCount] = paramInt4;
        angleToUnit[slotCount] = paramInt5;
        slotCount = nextSlot(slotCount);
    }
        return true;
    }
  
  private final static boolean removeSlot(int paramInt)
    {
        int i = paramInt;
        int j = i;
    if(!isSlotIndexValid(paramInt))
    {
        return false;
    }
        // Shifts every later record down one place until j reaches the last filled index, then
        // shrinks the count. For example, slotCount 3 and removal of 0 copies 1 to 0 and 2 to 1,
        // then stops at 2, leaving slotCount 2.
        do
  {
              if( (j == prevSlot(slotCount)))
                 break;
                     
            recordKinds[j] = recordKinds[nextSlot(j)];
            cellLinks[j] = cellLinks[nextSlot(j)];
            recordFlags[j] = recordFlags[nextSlot(j)];
            ammoCount[j] = ammoCount[nextSlot(j)];
            angleToUnit[j] = angleToUnit[nextSlot(j)];
    j = nextSlot(j);
  } while(true);
        slotCount = prevSlot(slotCount);
        return true;
    }
  
  private final void compactSlots()
    {
    // Each of the 50 entries takes the value of the next one, with index 49 taking index 0. The
    // counters are then both reset to 0.
    for(int i = 0; i < 50; i++)
    {
        recordKinds[i] = recordKinds[nextSlot(i)];
        cellLinks[i] = cellLinks[nextSlot(i)];
        recordFlags[i] = recordFlags[nextSlot(i)];
        ammoCount[i] = ammoCount[nextSlot(i)];
        angleToUnit[i] = angleToUnit[nextSlot(i)];        
    }
        slotCount = 0;
        slotBase = 0;
    }
    
  private final static int currentSlotIndex()
    {
    // Maps page and row to a record index as (gridStep - 1) * 8 + hoverIndex2; page 2, row 3 gives
    // 11.
    return wrapSlotIndex((gridStep - 1 << 3) + hoverIndex2);
  }
  
  private static final int resolveSlot(int paramInt)
    {
    return wrapSlotIndex(paramInt);
  }
  
  private final static void handleInput2()
    {
    
    boolean b;
    if(true == demoMode) 
    {      
      // In demo mode the first dialog, when present, is repositioned on each call.
      if(dialogs[0] != null) dialogs[0].setPosition(90, 83);
    }
      
        if(isHeld(4112))
        {
            // Up and down move focusIndex within 0 to count - 1 and return, so only one key acts
            // per call.
            if(focusIndex > 0) focusIndex--;
                return;
        }
        if(isHeld(8256))
        {
            if(focusIndex < getSlotCount() - 1) focusIndex++;
                return;
        }
        // Backing out clears both indexes. In demo mode it requests an exit without a state
        // change; otherwise it goes to state 2. Both paths resume animation and leave message
        // mode.
        if(isHeld(65536))
        {
            playCue(10, 1);
            focusIndex = -1;
            hoverIndex2 = -1;
      if( true == demoMode) 
    {
              exitRequested = true;

      animating = true;
              paused = false;        
        resetSpeeds();        
        b = false;
        inMessageMode = b;
        return;
      } 
    else 
            setState(2);
      
      animating = true;
            paused = false;    
      resetSpeeds();
        b = false;
        inMessageMode = b;
        return;
        }
        if(isHeld(2))
        {
            // Paging is clamped to 1 to gridBytesPerRow and resets the row focus to 0.
            if(--gridStep < 1) gridStep = 1;
              focusIndex = 0;
                return;
        }
        if(isHeld(8))
        {
            if(++gridStep > gridBytesPerRow) gridStep = gridBytesPerRow;
              focusIndex = 0;
                return;
        }
        // Selection reads the record under focusIndex; an index that wrapSlotIndex rejects returns
        // without resuming play.
        if(false == isHeld(16416)) return;
          pendingAction = -1;
          hoverIndex2 = 0;
          hoverIndex2 = focusIndex;
          int i;
          if((i = currentSlotIndex()) == -1) return;        
            focusIndex = i;
        hoverIndex2 = i;    
          // Kinds 1, 2, 6, 7 and 9 spawn a unit of that kind at the camera plus scroll position.
          // The unit is put in wait state 2, given angleToUnit as its mode, and the game enters
          // state 4 with action mode 3.
          if(recordKinds[i] == 2 || recordKinds[i] == 1 || recordKinds[i] == 6 || recordKinds[i] == 7 || recordKinds[i] == 9)
          {          
              resetUnit(selectedSlot = Unit.spawn((byte)recordKinds[i], cellLinks[i], 0, cameraX4 + scrollX, cameraY3 + scrollY));
                units[selectedSlot].setWaitState(2);
              
            units[selectedSlot].mode = angleToUnit[i];    
              actionMode = 3;
            setState(4);
            focusIndex = -1;
            }
            else if(recordKinds[i] == 5)
            {
              // Kind 5 records point activeIndex at their link. hasAmmo records whether any active
              // units remain.
              units[0].setDepth(2);
          if((actionsLeft = countActiveUnits()) <= 0) hasAmmo = false;
        else hasAmmo = true;
        busy = true;
        activeIndex = cellLinks[i];
              setState(2);
              focusIndex = -1;            
            }
            // Any valid selection, including other kinds, resumes animation and leaves message
            // mode.
            animating = true;            
            resetSpeeds();
            paused = false;
      b = false;
            inMessageMode = b;
            pendingAction = -1;
    }

    private static short getLayoutX(int paramInt1, int paramInt2)
    {
        // Entries of animationFrames hold x at index 2 and y at index 3, with the sprite and frame
        // ids of the element at 5 and 6.
        return animationFrames[paramInt1][paramInt2][2];
    }

    private static short getLayoutY(int paramInt1, int paramInt2)
    {
        return animationFrames[paramInt1][paramInt2][3];
    }


    static final int screenWidth;
    static final int screenHeight;
    private static boolean menuOpen = false;
    
    
    private static boolean running;
    private static boolean paused;
    private static boolean loaded;
    private static Sprite currentMenu; 
    private static Sprite textRenderer;   
    private static boolean busy2;
    private static int langIndex; 
    public static Unit[] units;
    static Sprite[] sprites;
    private static int frameCount;
    private static int offsetX;
        
    private static long lastTickTime;
  private static String message;
    private boolean pendingRefresh;
    private static byte[] saveBuffer;
  
  private static int[] levelValues;
    private static int[] levelTypes;
  private static Unit selectedUnit;    
    private static int selectedSlot;
    private static int activeIndex;
  
    
    public static short[][] tileMap;
    private static short[][] statTable;
  
    private static int currentPhase;
    private static boolean busy;
    private static int actionMode;
    private static int actionsLeft;
  
    private static boolean hasAmmo;
    private static Unit cursor;
  
    public static int cameraX4; 
    public static int cameraY3;
    
    private static int scrollX; 
    private static int scrollY;
    
    public static int activeWeaponSlot;
    public static int cursorMode3;
    private static int heldMask;
    private static int frameTimer;
    private static int buildMenuIndex;
    private static int nextPressed;
    private static int cellSize;
  private static int keysHeld;
  private static int[][] moveTable;
    private static int animFrame2;

    public static int mapSize;
    
  private static byte[][] cellData;
  private static boolean animating;
    public static boolean demoMode;
    
    private static Dialog[] dialogs;
    private static boolean exitRequested;
    private static byte choiceCursor;
    private static byte buttonRow;
    private static boolean inMessageMode;
    public static int campaignStage;
    private static int pendingState;
    private static int levelNumber;
    private static int languageId;
    private static boolean inSubmenu;
    private static boolean isReturningFromGame; 

    private static String[] languageNames;
    /**
     * The four command queue arrays are parallel and always the same length, with -1 marking empty
     * slots. commandIndex is the head and queueTail the next free slot.
     */
    private static int[] cursorX4; 
    private static int[] cursorY3; 
    private static int[] commandType;
  private static int[] commandTarget; 
    private static int commandIndex;
    private static int queueTail;
  private static int screenState;
    /**
     * Highlighted row of whichever menu is active, shared by handleMenuState, setScreenState and
     * drawScreenState.
     */
    private static byte cameraMode;
    /**
     * The five record arrays are parallel rings of 50 sharing the slotCount index and the nextSlot
     * and prevSlot wrap.
     */
    private static int[] recordKinds; 
    private static int[] cellLinks; 
    private static int[] recordFlags; 
    private static int[] ammoCount;
    private static int[] angleToUnit; 
    private static int slotBase; 
    private static int slotCount; 
    private static int gridSize; 
    private static int gridStep; 
    private static int gridBytesPerRow; 
    private static int hoverIndex2;
    private static int focusIndex;
    private int cursorY; 
    private static int pendingAction; 
  public static int cursorX3; 
  public static int cursorY2;
    private static short[][][] animationFrames;
  
  public static int[] buildingType;
    public static int[] unitLevels; 
    private static int[] attackCount; 
    private static int[] earnings; 
    public static int currentLevel;
    private static int priceScale;
    public static Graphics screenGraphics = null;
    private static short bannerId;
  
}
