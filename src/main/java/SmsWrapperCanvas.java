import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * -1 means no pointer event has happened yet.
     */
    private static int touchStartX = -1;
    private static int touchStartY = -1;
    /**
     * 0 means no touch, 1 pressed, 2 released.
     */
    private static int touchState = 0; // nothing

    public SmsWrapperCanvas()
    {
        // The constructor publishes itself in the static instance first, because later code such
        // as setSoftKeys and removeCommands reaches the canvas only through instance.
        instance = this;
        if (GameSettings.useCommands)
        {
            setCommandListener(this);
        }
        else
        {
            setFullScreenMode(true);
        }

        if (!GameSettings.embeddedMode)
        {
            // In non-embedded mode, state 0 runs its phase-0 action before the loop thread starts,
            // so the first paint already sees that state's setup.
            runStateAction(0, 0);


            if (GameSettings.keepThreadReference)
            {
                mainThread = new Thread(this);
                mainThread.start();
            }
            else
            {
                new Thread(this).start();
            }
        }
    }

    public void paint(Graphics g)
    {
        // With forced rotation, drawing goes to the back buffer and the wrong-orientation message
        // is never shown.
        if (GameSettings.forceRotation)
        {
            graphics = backBuffer.getGraphics();
        }
        else
        {
            graphics = g;

            // show a message while the screen has the wrong orientation
            if ((screenWidth < screenHeight) && (GameSettings.orientation == 1))
            {
                showMessage(null, null, 0, languageOptions[66], false, false, false);
                return;
            }
            else if ((screenWidth > screenHeight) && (GameSettings.orientation == 0))
            {
                showMessage(null, null, 0, languageOptions[65], false, false, false);
                return;
            }

        }

        // A blank-screen frame fills black and skips every state action.
        if (GameSettings.blankScreen && (needsDemoRedraw || GameMidlet.screenBlanked))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        runStateAction(currentMenu, 1);

        // Phase 2 runs only when a redraw was requested or alwaysRedraw is set. Its time is
        // recorded for periodicRedraw.
        if (redrawRequested || GameSettings.alwaysRedraw)
        {
            runStateAction(currentMenu, 2);
            lastRedrawTime = System.currentTimeMillis();
            redrawRequested = false;
        }

        if (GameSettings.forceRotation)
        {
            int transform = 0;
            // draw backBuffer
            if (GameSettings.orientation == 1)
            {
                // rotate the back buffer
                transform  = 5;
            }

            // Anchor 0 is treated as top-left.
            g.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, transform, 0, 0, 0);
        }

        if (!GameSettings.fastLoop)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }

        }

    }

    public void run()
    {
        // In embedded mode run() never loops. Each call does at most one pending launchPurchase,
        // and only while canDraw is still set.
        if (GameSettings.embeddedMode)
        {
            if (canDraw)
            {
                if (failed)
                {
                    failed = false;
                    launchPurchase();
                }
            }
            return;
        }

        /**
         * Loop Until the game is finished
         */
        while (canDraw)
        {
            if (GameSettings.periodicRedraw)
            {
                // The periodic redraw forces phase 2 again once redrawInterval has passed since
                // the last forced draw.
                if (System.currentTimeMillis() > lastRedrawTime + GameSettings.redrawInterval)
                {
                    redrawRequested = true;
                }
            }

            // This is a double-checked pause. isPaused is read again under lock, so a showNotify
            // that lands between the two reads is not lost.
            if (isPaused)
            {
                synchronized (lock)
                {
                    if (isPaused)
                    {
                        // wait until resumed
                        log("run() isPaused == true");
                        try
                        {
                            // showNotify's lock.notify() ends this wait. Any exception is only
                            // logged, and the loop goes on.
                            lock.wait();
                        }
                        catch (Exception e)
                        {
                            log("wait Exception e=" + e);
                        }
                    }
                    log("run() continue;");
                    // The continue goes back to the top, so canDraw and isPaused are read again
                    // before any frame is drawn.
                    continue;
                }
            }

            //Re-record the beginning time of the loop
            frameStartTime = System.currentTimeMillis();

            // The size is read again on every frame. updateScreenSize only rebuilds layout
            // constants when the size actually differs, so this call is cheap when nothing has
            // changed.
            setScreenSize(this.getWidth(), this.getHeight());

            // this forces to update the Canvas
            repaint();
            // serviceRepaints blocks until paint() has run. The purchase check and the frame
            // pacing below therefore always follow a finished frame.
            serviceRepaints();

            // launchPurchase is called from the loop thread after the frame is painted, never from
            // paint itself.
            if (failed)
            {
                launchPurchase();
                failed = false;
            }

            /**
             * Slowing the frame rate down to the frame delay
             */
            try
            {
                // This pads each frame to frameDelay milliseconds, measured from frameStartTime.
                // If the frame already took longer, the loop continues at once with no wait.
                while (System.currentTimeMillis() - frameStartTime < frameDelay)
                {
                    if (!GameSettings.fastLoop)
                    {
                        Thread.sleep(1);
                    }
                    else
                    {
                        Thread.yield();
                    }
                }
            }
            catch (Exception e)
            {
            }


            // When keepAudioAlive is set, a looping check keeps a MIDI player running. A player
            // that is missing or not in STARTED is closed and replaced. Any failure is swallowed,
            // so audio trouble never stops the loop.
            if (GameSettings.keepAudioAlive)
            {
                try
                {
                    if ((player == null) || (player.getState() != Player.STARTED))
                    {
                        if (player != null)
                        {
                            player.close();
                            player = null;
                        }

                        player = Manager.createPlayer(getClass().getResourceAsStream("/dummy.mid"), "audio/midi"); // get resource for player
                        player.start();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        // This runs only after the loop has ended. A platform request is made only when a restart
        // was wanted and a URL is pending.
        try
        {
            if (wantsRestart && (pendingWapUrl != null))
            {
                ((MIDlet) GameMidlet.instance).platformRequest(pendingWapUrl);
            }
        }
        catch (ConnectionNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        log("Wrapper Thread ended!");

        // The MIDlet is destroyed when the unlocked flag is not stored, or when quit or a key in
        // menu 1 asked for it.
        if (isUnlockedStored() == false || destroyRequested)
        {
            log("notifyDestroyed() called");
            ((MIDlet) GameMidlet.instance).notifyDestroyed();
        }

    }

    /**
     * This derives all layout values from the current screenWidth and screenHeight. It must run
     * again whenever either of them changes.
     */
    private void initScreenConstants()
    {
        log("initScreenConstants()");

        if (GameSettings.forceRotation)
        {
            // With forced rotation every frame is drawn into this off-screen image, so it must be
            // recreated at the new size whenever the size changes.
            backBuffer = Image.createImage(screenWidth, screenHeight);
            log("    Back-buffer initialized: (" + backBuffer.getWidth()
                + "," + backBuffer.getHeight() + ")");
        }

        if (screenHeight > 150)
        {
            int height = screenHeight;
            bottomMargin = screenHeight * (portrait ? 1 : 1) / 100;
            contentTop = screenHeight * (portrait ? 1 : 2) / 100;
            // Worked example: screenHeight 320, contentTop 3 (1%), operatorLogoHeight 0 and fontHeight
            // 16 give (320 - 3 - 2*20) / 18 - 1 = 277 / 18 - 1 = 14.
            pageLineCount = (height - (contentTop + operatorLogoHeight) - 2 * ((2 + fontHeight) + 2)) / (2 + fontHeight) - 1;
        }
        else
        {
            // Screens 150 pixels tall or less skip the margins. For example, 128 tall with
            // fontHeight 16 gives 128 / 18 - 1 = 6.
            pageLineCount = screenHeight / (2 + fontHeight) - 1;
        }

        textAreaWidth = screenWidth - 10;
        // minLabelWidth is 40% of the width, in integer arithmetic. For example, 240 gives 96.
        minLabelWidth = (screenWidth * 40) / 100;
        cursorPos = 0;
        firstVisibleItem = 0;
    }

    public void setLastEventTime(long lastEventTime)
    {
        lastTapTime = lastEventTime;
    }

    public void setScreenSize(int width, int height)
    {
        updateScreenSize(width, height, false);
    }

    private void updateScreenSize(int width, int height, boolean force)
    {

        /**
         * If we are forcing the screen rotation we have to invert the screen
         * varibles
         */
        if (GameSettings.forceRotation)
        {
            // When forced rotation is on and the device reports the opposite of the wanted
            // orientation, width and height are swapped. All later layout then works in the
            // rotated frame.
            if (((width > height) && (GameSettings.orientation == 0)) || ((height > width) && (GameSettings.orientation == 1)))
            {
                // This swaps the two values with XOR and no temporary. For example, width 320 and
                // height 240 become width 240 and height 320.
                int aux = width ^ height;
                height ^= aux;
                width = aux ^ height;
            }
        }

        // force makes the rebuild happen even when the size has not changed.
        if (width != screenWidth || height != screenHeight || force)
        {
            log("Size Changed");
            portrait = width > height;

            // Keep the new width and height.
            screenWidth = width;
            screenHeight = height;

            // Calculate some screen related values.
            if (screenWidth != 0 && screenHeight != 0)
            {
                initScreenConstants();
            }

            redrawRequested = true;
        }

        // These fields are stored even when nothing changed, so they always hold the last,
        // possibly swapped, size.
        screenWidth = width;
        screenHeight = height;
    }


    /**
     * In embedded mode only the first call runs state 0's setup. Later calls return before the
     * canvas is made current.
     */
    public void show()
    {
        if (GameSettings.embeddedMode)
        {
            if (!firstRun)
            {
                return;
            }

            runStateAction(0, 0);
            firstRun = false;
        }
        display = Display.getDisplay(GameMidlet.instance);
        display.setCurrent(this);

        if (!GameSettings.useCommands)
        {
            // Full-screen mode is set again each time the canvas is shown. This keeps the soft-key
            // area free for the labels drawn by paintSoftKeys.
            setFullScreenMode(true);
        }

        redrawRequested = true;
    }

    /**
     * Clearing canDraw ends the run() loop. destroyRequested then makes run() call notifyDestroyed
     * on its way out.
     */
    private void quit()
    {
        unloadImages();
        canDraw = false;
        destroyRequested = true;
    }

    private void unloadImages()
    {
        log("Unloading SMS Wrapper Images...");
        // When keepImagesLoaded is set, the shared menu images survive. Only the border is always
        // dropped.
        if (false == GameSettings.keepImagesLoaded)
        {
            logoImage = null;
            upperLogoImage = null;
            arrowUp = null;
            arrowDown = null;
            fontImages = null;
            glclubLogo = null;
            bulletImage = null;
            backgroundImage = null;
            for (int i = 0; i < buttonImages.length; i++)
            {
                buttonImages[i] = null;
            }
            for (int i = 0; i < buttonImages2.length; i++)
            {
                buttonImages2[i] = null;
            }
            operatorLogo = null;
        }

        if (splashImage != null)
        {
            splashImage = null;
        }
        removeCommands();
        System.gc();

        log("Unload Ok...");
    }

    /**
     * Only used when commands are enabled
     */
    private void initCommands()
    {
        if (GameSettings.useCommands)
        {
            commands[0] = new Command(languageOptions[0], Command.SCREEN, 1);
            commands[1] = new Command(languageOptions[1], Command.SCREEN, 1);
            commands[2] = new Command(languageOptions[2], Command.SCREEN, 1);
            commands[3] = new Command(languageOptions[3], Command.BACK, 1);
            commands[4] = new Command(languageOptions[4], Command.BACK, 1);
        }
    }

    /**
     * leftIndex and rightIndex index both commands and languageOptions. A value of -1 means that side
     * stays empty.
     */
    private void setSoftKeys(int leftIndex,
                                  int rightIndex)
    {

        if (GameSettings.useCommands)
        {
            // The old commands are removed before the new ones are added, so each soft key only
            // ever has one command bound to it.
            instance.removeCommand(leftCommand);
            instance.removeCommand(okCommand);

            if (leftIndex != -1)
            {
                leftCommand = commands[leftIndex];
            }
            else
            {
                // A command with an empty label holds the slot when no action is given, so the key
                // shows nothing.
                leftCommand = new Command("", Command.BACK, 1);
            }

            instance.addCommand(leftCommand);


            if (rightIndex != -1)
            {
                okCommand = commands[rightIndex];
            }
            else
            {
                okCommand = new Command("", Command.SCREEN, 1);
            }

            instance.addCommand(okCommand);
        }
        else
        {
            leftKeyPressed = false;
            rightKeyPressed = false;
            leftSoftKeyLabel = "";
            rightSoftKeyLabel = "";

            if (leftIndex != -1)
            {
                if (GameSettings.swapSoftKeys)
                {
                    rightSoftKeyLabel = languageOptions[leftIndex];
                }
                else
                {
                    leftSoftKeyLabel = languageOptions[leftIndex];
                }

            }

            if (rightIndex != -1)
            {
                // When hideDefaultSoftKey is set, label 0 is left off the second key in every menu
                // except 19.
                if ((GameSettings.hideDefaultSoftKey) && ((currentMenu != 19) && (rightIndex == 0)))
                {
                    // label 0 is hidden here
                }
                else
                {
                    if (GameSettings.swapSoftKeys)
                    {
                        leftSoftKeyLabel = languageOptions[rightIndex];
                    }
                    else
                    {
                        rightSoftKeyLabel = languageOptions[rightIndex];
                    }
                }
            }

        }
    }

    private void paintSoftKeys()
    {
        // The bar height comes from the button image when image buttons are used, and otherwise
        // from fontHeight. The bar sits 2 pixels above the bottom edge.
        int posX = 2, 
            height = hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight, 
            posY = screenHeight - height - 2;
        
        // A configured margin is only used if it leaves the keys clear of the middle. For example,
        // width 240 allows at most 120 - 36 = 84.
        if ((GameSettings.softKeyMargin >= 0) && (GameSettings.softKeyMargin <= (screenWidth / 2 - (screenWidth * 15 / 100))))
        {
            posX = GameSettings.softKeyMargin;
        }

        // draw gradient
        if (GameSettings.drawSoftKeyBar)
        {
            if (!GameSettings.transparentSoftKeyBar && !(leftSoftKeyLabel.equalsIgnoreCase("") && rightSoftKeyLabel.equalsIgnoreCase("")))
            {
                drawGradientRect(graphics, 0, posY - 1, screenWidth, height + 2, GameSettings.softKeyBarColor, true);
            }
        }

        int imageIndex = softKeyIconIndex(leftSoftKeyLabel);

        // The check uses reference equality with languageOptions[0]. It works because
        // setSoftKeys assigns that same array element to the label.
        if (!(GameSettings.hideDefaultSoftKey) || (currentMenu == 19)
            || !(leftSoftKeyLabel == languageOptions[0]) || (turkeyOnlyProfiles && (currentMenu == 19)))
        {
            if (hasBottomButtons)
            {
                if (imageIndex != -1)
                {
                    // Each pressed image is stored right after its normal image, so adding 1
                    // selects the pressed variant.
                    graphics.drawImage(buttonImages2[imageIndex + (leftKeyPressed ? 1 : 0)], posX, posY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                if (GameSettings.highlightSoftKeys
                    && leftKeyPressed
                    && !(leftSoftKeyLabel.equalsIgnoreCase("")))
                {
                    int pixelLength = measureText(leftSoftKeyLabel, false);
                    int px = 0;
                    int py = posY - 1;
                    // The highlight box stretches the text width by three margins, from the left
                    // edge to past the label.
                    pixelLength = pixelLength + 3 * posX;
                    int boxHeight = height + 2 + 1;
                    if (highDetailUi)
                    {
                        drawGradientRect(graphics, px, py, pixelLength, boxHeight, 0x660088D7, false);
                    }
                    else
                    {
                        graphics.setColor(0x00FF6D20);
                        graphics.fillRect(px, py, pixelLength, boxHeight);
                    }
                }
                drawLabel(leftSoftKeyLabel, graphics, screenWidth, posX, posY, Graphics.TOP | Graphics.LEFT);
            }
        }

        imageIndex = softKeyIconIndex(rightSoftKeyLabel);

        if (!(GameSettings.hideDefaultSoftKey) || (currentMenu == 19)
            || !(rightSoftKeyLabel == languageOptions[0]))
        {

            if (hasBottomButtons)
            {
                if (imageIndex != -1)
                {
                    graphics.drawImage(buttonImages2[imageIndex + (rightKeyPressed ? 1 : 0)], screenWidth - posX, posY, Graphics.TOP | Graphics.RIGHT);
                }
            }
            else
            {
                if (GameSettings.highlightSoftKeys && rightKeyPressed && !(rightSoftKeyLabel.equalsIgnoreCase("")))
                {
                    int pixelLength = measureText(rightSoftKeyLabel, false);
                    // The right highlight is placed so it ends at the right screen edge. For
                    // example, width 240, text 40 and margin 2 give px 194 and width 46.
                    int px = screenWidth - pixelLength - 3 * posX;
                    int py = posY - 1;
                    pixelLength = pixelLength + 3 * posX;
                    int boxHeight = height + 2 + 1;
                    if (highDetailUi)
                    {
                        drawGradientRect(graphics, px, py, pixelLength, boxHeight, 0x660088D7, false);
                    }
                    else
                    {
                        graphics.setColor(0x00FF6D20);
                        graphics.fillRect(px, py, pixelLength, boxHeight);
                    }
                }

                drawLabel(rightSoftKeyLabel, graphics, screenWidth, screenWidth - posX, posY, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    public void removeCommands()
    {
        // Commands are only added when useCommands is set (MicroEmulator throws on removing null).
        if (GameSettings.useCommands)
        {
            instance.removeCommand(leftCommand);
            instance.removeCommand(okCommand);
        }
    }

    public void commandAction(Command cmd,
                              Displayable displayable)
    {
        // Commands 0 to 2 queue action 1 and the two BACK commands queue action 2. Setting
        // redrawRequested forces the next frame to draw.
        if ((cmd == commands[0]) || (cmd == commands[2]) || (cmd == commands[1]))
        {
            pendingAction = 1;
            redrawRequested = true;
        }
        else if ((cmd == commands[3]) || (cmd == commands[4]))
        {
            pendingAction = 2;
            redrawRequested = true;
        }


    }

    protected void hideNotify()
    {
        // Pausing only sets the flag. The loop sees it on its next pass and waits on lock.
        isPaused = true;
        if (currentMenu == 3)
        {
            System.out.println("HIDE NOTIFY");
            GameSettings.gamePaused = true;
        }
        log("SMSWrapperCanvas.hideNotify() called");
    }


    protected void showNotify()
    {
        redrawRequested = true;
        isPaused = false;

        // Clearing initialized makes the state code set itself up again after the canvas returns.
        initialized = false;

        if (GameSettings.keepThreadReference)
        {
            setLastEventTime(System.currentTimeMillis());
        }

        try
        {
            // resume the main thread
            synchronized (lock)
            {
                // This wakes the loop thread if it is waiting in run(). notify is legal here only
                // because it is called inside synchronized(lock).
                lock.notify();
            }
        }
        catch (Exception e)
        {
            log("SMSWrapperCanvas.showNotify() Exception: " + e);
        }

        log("SMSWrapperCanvas.showNotify() called");

        if (currentMenu == 3)
        {
            GameSettings.gamePaused = false;
            // On return to menu 3, its phase-0 and phase-1 actions are replayed at once, outside
            // the loop thread.
            runStateAction(3, 0);
            runStateAction(3, 1);
            System.out.println("SHOW NOTIFY");
        }

    }

    protected void sizeChanged(int width,
                               int height)
    {

        setScreenSize(width, height);
        log("SMSWrapperCanvas.sizeChanged() called");
    }

    protected void keyPressed(int keyCode)
    {

        // Keys are ignored entirely in menus 2 and 3. In menu 1 any key asks for destruction
        // instead of queueing an action.
        if ((currentMenu != 3)
            && (currentMenu != 2))
        {
            if (currentMenu == 1)
            {
                destroyRequested = true;
                return;
            }
            else
            {
                pressedKeyCode = keyCode;

                // pressedKeyCode keeps the raw code for the configured key constants. keyCode now
                // holds the flag value used for the numeric comparisons below.
                keyCode = keyToBitFlag(keyCode);

                // Up and down navigation is disabled in menu 24. In menus 24 and 25 only the
                // configured fire key, not the flag value, confirms.
                if ((pressedKeyCode == GameSettings.keyUp || (keyCode == 8))
                    && !(currentMenu == 24))
                {
                    pendingAction = 3;
                }
                else if ((pressedKeyCode == GameSettings.keyDown || (keyCode == 512))
                         && !(currentMenu == 24))
                {
                    pendingAction = 4;
                }
                else if ((pressedKeyCode == GameSettings.keyClear) || (pressedKeyCode == GameSettings.keyClearAlt))
                {
                    pendingAction = 5;
                }
                else if ((pressedKeyCode == GameSettings.keyFire)
                         || ((keyCode == 64) && (currentMenu != 24) && (currentMenu != 25)))
                {
                    pendingAction = 1;
                }
                else if ((pressedKeyCode == GameSettings.keyLeftSoft)
                         && !leftSoftKeyLabel.equals(""))			// LEFT SOFT KEY
                {
                    if (GameSettings.swapSoftKeys)
                    {
                        pendingAction = 1;
                    }
                    else
                    {
                        pendingAction = 2;
                    }
                }
                else if ((pressedKeyCode == GameSettings.keyRightSoft)
                         && !rightSoftKeyLabel.equals(""))		// RIGHT  SOFT KEY
                {
                    if (GameSettings.swapSoftKeys)
                    {
                        pendingAction = 2;
                    }
                    else
                    {
                        pendingAction = 1;
                    }
                }
                else
                {
                    // Any other key clears the pending action. Setting redrawRequested below still
                    // forces a redraw.
                    pendingAction = 0;
                }

                redrawRequested = true;
            }
        }
    }

    protected synchronized void pointerPressed(int x,
                                               int y)
    {

        // touchState 1 marks a press and 2 a release. The state and coordinates are static, so the
        // most recent pointer event overwrites earlier ones.
        touchState = 1;   // pressed
        touchStartX = x;
        touchStartY = y;
        redrawRequested = true;
    }

    protected synchronized void pointerDragged(int x,
                                               int y)
    {

        // In fastLoop mode, vertical drags smaller than dragThreshold are dropped, and the press
        // point stays where it was.
        if (GameSettings.fastLoop && (Math.abs(y - touchStartY) < GameSettings.dragThreshold))
        {
            // ignore tiny moves
            return;
        }

        touchState = 1;  // pressed
        touchStartX = x;
        touchStartY = y;
        redrawRequested = true;
    }

    protected synchronized void pointerReleased(int x,
                                                int y)
    {

        touchState = 2;     // release
        touchStartX = x;
        touchStartY = y;
        redrawRequested = true;

    }

    /**
     * A region is added to the cache only if it is not already inside a cached region, so repeated
     * checks each frame do not grow the cache.
     */
    private static void addHitRegion(int x, int y, int width, int height)
    {
        boolean found = false;
        HitRegion region = new HitRegion(x, y, width, height);
        //If the hit Region isnt part of the cache, add if, else ignore
        for (int i = 0; i < cache.size(); i++)
        {
            //Search trough the cached hit regions and check if the new region is inside any of them
            if (region.isInside((HitRegion) cache.elementAt(i)))
            {
                found = true;
            }
        }
        if (!found)
        {
            cache.addElement(region);
        }
    }

    public static boolean isPointerInRegion(int x, int y, int width, int height, int state)
    {
        // A region with zero or negative size never matches.
        if (width <= 0 || height <= 0)
        {
            return false;
        }

        //Adjust the hit region for Landscape displays
        if (GameSettings.forceRotation)
        {
            //Don't adjust for regions on orientation 2
            if (GameSettings.orientation != 2)
            {
                // For forced rotation the region is moved into device coordinates. Width and
                // height are swapped, and x becomes screenHeight - y - width. For example, y 10
                // and width 30 (after the swap) on height 240 give x 200.
                int aux = width ^ height;
                height ^= aux;
                width = aux ^ height;
                aux = y;
                y = x;
                x = screenHeight - aux - width;
            }
        }
        addHitRegion(x, y, width, height);

        //Hit region is inside this control
        if ((touchState == state)
            && (touchStartX > x) && (touchStartY > y)
            && (touchStartX < (x + width)) && (touchStartY < (y + height)))
        {
            if (touchState == 2)
            {
                // Releases within 500 ms of the last accepted one are rejected. This stops one tap
                // from firing twice over consecutive frames.
                if (System.currentTimeMillis() - lastTapTime < 500)
                {
                    return false;
                }
                else
                {
                    lastTapTime = System.currentTimeMillis();
                }

            }
            return true;
        }
        else
        {
            return false;
        }
    }

    private static String statusText = "";
    /**
     * The font variable used for drawing
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
    protected static long lastRedrawTime = 0;   /* Time of the last forced redraw */
    public static boolean demoRunning = false;
    public static boolean debugMode = false;
    public static boolean firstRun = true;
    public static boolean demoMode = false;
    public static boolean debugMode2 = false;
    public static long startTime = 0;
    /*GLOBAL SCREEN WIDTH AND HEIGHT VARS*/
    private static int screenWidth;
    private static int screenHeight;
    public static final String rmsKeyNames[] =
    {
        "rmsSMS", "rmsUnlocked", "rmsCode", "rmsLanguage", "rmsTrials", "rmsGlclub",
        "bill_type",
        // the game's own stores (settings, saves): resetRecordStores deletes every other one at each start
        "QTEMP", "Q"
    };
    private static boolean arabicLayout = false;
    public static int defaultLanguageIndex = 0;
    public static final String languageCodes[] =
    {
        "EN", "IT", "FR", "ES", "COLUMBIAN SPANISH", "BR", "PT", "DE", "TR", "RU",
        "ZH", "ZT", "DA", "PL", "SV", "NO", "VS", "ET", "FI", "ID", "CS", "NL"
    };
    public static String currentLanguages[] = null;
    public static String languageNames[];
    public static String languageDisplayNames[];
    public static String menuLanguageCodes[] = null;
    public static String menuLanguageNames[] = null;
    public static int englishLanguageIndex = -1;
    public static int defaultProfileCount = -1;
    public static int languageCount = -1;
    public static int profileMode = -1;
    public static int itemIds[] = null;
    public static int profileLineCounts[] = null;
    public static String labels[] = null;
    public static String defaultProfileIds[] = null;
    public static int groupMap[] = null;
    public static boolean hasSavedLanguage = false;
    public static boolean perLanguageTexts = false;
    public static boolean languageSelectable = false;
    public static String profileTable[][] = null;
    public static String localizedTexts[] = null;
    public static int localizedTextsProfile;
    public static String currentText = null;
    public static int legalLinkProfile = -1;
    public static boolean returnToMenu = false;
    public static int lineHeightMode = 1;
    public static final String altMarker = new String("\u00A4");
    public static final String altRedEndMarker = new String("\u00AC");
    public static final String fontRedBeginMarker = new String("\u00AB");
    public static final String fontRedEndMarker = new String("\u00AD");
    public static String currentLogoName = "";
    private static double lastTapTime = 0;
    /**
     * This is fixed at class load from framesPerSecond, which must be positive. For example, 25
     * gives 40 ms. Integer division rounds down, so 30 gives 33.
     */
    private static final long frameDelay = 1000 / GameSettings.framesPerSecond;
    private static long frameStartTime;
    public static String priceTemplate = null;
    public static String baseTemplate = null;
    public static String offerTemplate = null;
    public static String fallbackLocale = null;

    public static String priceLabelTemplate = null;
    private static final int actionCodes[] =
    {
        9, 4, 33, 33, 33, 33, 30, 11, 24, 29, 12, 13, 15, 12, 14, 14, 14, 14, 35, 30, 20,
        24, 26, 4, 36, 37
    };
    /**
     * okKeyIndex is 2 for type 0, 3 for type 2, and 5 for any other type.
     */
    private static final int okKeyIndex =
        GameSettings.okButtonType == 0
        ? 2
        : GameSettings.okButtonType == 2
        ? 3
        : 5;
    private static final int menuCommandsA[] =
    {
        8, 23, 9, 6, 7
    };
    private static final int menuCommandsB[] =
    {
        8, 9, 6, 7
    };
    private static final int menuCommandsC[] =
    {
        8, 23, 9, 7
    };
    private static final int menuCommandsD[] =
    {
        8, 9, 7
    };
    private static final int menuCommandsE[] =
    {
        1, 6, 7
    };
    private static final int menuCommandsF[] =
    {
        1, 7
    };
    /**
     * This layout and the ones after it are built once at class load, so later changes to
     * GameSettings do not reach them.
     */
    private static final int menuCommandsG[] =
    {
        okKeyIndex,
        GameSettings.deleteKeyEnabled
        && GameSettings.deleteAsSoftKey ? 11 : 10, 18
    };
    private static final int menuCommandsH[] =
    {
        okKeyIndex, 10, 7, 18
    };
    private static final int menuCommandsI[] =
    {
        6, 1, 7
    };
    private static final int menuCommandsJ[] =
    {
        10, okKeyIndex
    };
    private static final int menuCommandsK[] =
    {
        okKeyIndex
    };
    private static final int okCommandOnly[] =
    {
        15
    };
    private static final int cancelCommands[] =
    {
        13, 12
    };
    private static final int menuCommandsL[] =
    {
        okKeyIndex,
        GameSettings.swapSelectButtons ? 14 : 11, GameSettings.swapSelectButtons ? 11 : 14, 18
    };
    private static int[] glclubBuyCommands =
    {
        15, 10, 18
    };
    private static final int menuCommandsM[] =
    {
        okKeyIndex, 18
    };
    private static final int backCommandOnly[] =
    {
        8
    };
    private static final int codeOne[]=	{1};
    private static final int codeZero[]=	{0};
    private static final int codeTwenty[] =
    {
        20
    };
    private static final int codeNineteen[] =
    {
        19
    };
    private static final int codeTwentyOne[] =
    {
        21
    };
    private static final int demoCommands[] =
    {
        6, 18
    };
    private static final int closeCommand[] =
    {
        18
    };
    private static int[] glclubLegalCommands =
    {
        15, 10
    };
    private static final int anchors[] =
    {
        17, 15
    };
    public static boolean keyHandled = false;
    /**
     * MIDLET VARS
     */
    public static SmsWrapperCanvas instance;
    private static Display display;
    private static Displayable currentDisplayable;

    /** Graphics Objects */
    private static Graphics graphics;
    /* MENU VARS */
    private static int autoDetectedIndex = -1;
    private static int detectedProfile = -1;
    private static int carrierIndex = -1;
    private static String[] carrierNames = null;
    private static int countryChoice = -1;
    private static int lineCount = -1;
    private static String countryTable[][] = null;
    private static int matchedLanguageIndex = -1;
    private static int columnCount = -1;
    private static boolean usingProfileMap = false;
    private static int languageIndex = -1;
    private static int pendingAction = -1;
    private static int selectedItemId= -1;
    private static int pressedKeyCode = -1;
    private static int currentMenu = -1;
    private static int previousMenu= -1;
    private static boolean demoOverShown = false;
    public static boolean canDraw = true;
    public static java.lang.Thread mainThread = null;
    private static boolean redrawRequested = true;
    private static boolean failed = false;
    private static boolean retryRequested = false;
    public static boolean exitRequested = false;
    public static boolean dialogShown = false;
    public static boolean demoTimeUp = false;
    public static boolean setupFailed = false;
    public static boolean destroyRequested = false;
    private static boolean highDetailUi = false;
    private static boolean hasBottomButtons = false;
    private static boolean portrait = false;
    public static boolean countrySwapped = false;
    public static boolean countriesFiltered = false;
    private static boolean needsDemoRedraw = false;
    
    protected boolean isPaused = false;
    public static boolean initialized = false;
    protected Object lock = new Object();
    private static int currentItems[];
    private static String currentMenuLabels[] = null;
    private static int cursorPos = 0;
    private static String screenText = null;
    private static int listTop = 0;
    private static int firstVisibleItem = 0;
    private static int navStackIndexes[];
    private static int navStackScrolls[];
    private static int navStackDepth = 0;
    private static int visibleRows = 3;
    private static int rowHeight;
    public static int menuWidths[];
    public static int countryTextWidth = 0;
    public static int buttonWidth = 0;
    public static int minLabelWidth = 0;
    private static int contentTop;
    private static int bottomMargin;
    private static String inputBuffer = "";
    private static String activationCode;
    private static Vector cache = new Vector();
    private static int hitRegionIndex = -1;
    private static int gridOriginX = -1;
    private static int cellWidth;
    private static int cellHeight;
    private static int keypadWidth;
    private static int keypadHeight;
    private static int gridRows;
    private static int gridColumns;
    private static String[][] keypadLabels;
    /**
     * These are the keypad cells in row order. The trailing null leaves the last cell empty.
     */
    private static String[] keypadDigits =
    {
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "\u2190", "0", null // "BACKSPACE"
    };
    private static Image backBuffer = null;
    private Image backgroundImage = null;
    private Image logoImage = null;
    private Image upperLogoImage = null;
    private Image arrowUp = null;
    private Image arrowDown = null;
    private Image splashImage = null;
    private Image operatorLogo = null;
    private Image glclubLogo = null;
    private static Image bulletImage = null;
    private Image loadingImage = null;
    private Image imgFrame = null;
    private Image buttonImages[] = new Image[12];
    private Image buttonImages2[] = new Image[8];
    private static Image fontImages[];
    private static String leftSoftKeyLabel;
    private static String rightSoftKeyLabel;
    private static boolean leftKeyPressed = false;
    private static boolean rightKeyPressed = false;
    private static Command leftCommand;
    private static Command okCommand;
    private static Command commands[] = new Command[5];
    private static long lastEventTime;
    private static String gameCode = null;
    private static String gameCodeIgp = null;
    private static String smsBody = null;
    private static String debugSmsNumber = null;
    private static String clubUrl = null;
    private static String detectedLocale = null;
    private static String operatorName = null;
    private static String pendingWapUrl = null;
    private static String defaultLanguage = null;
    private boolean nokiaBackEventSupported = false;
    private boolean useNewOperatorScreen = false;
    /** A single carrier is listed too, instead of being chosen at once. */
    private static boolean showSingleCarrier = false;
    private static String cachedLabel = "";
    private static String unlockCode = "";
    private static String wrappedText = "";
    private static int pageNumber;
    private static int pageStart;
    private static int pageEnd;
    private static int pageBreaks[];
    private static int operatorLogoHeight = 0;
    private static int pageLineCount;
    private static int cursorMode = 0;
    private static int readPos;
    private static int loadingBarWidth;
    private static int loadingBarHeight;
    private static int indicatorX;
    private static int indicatorY;
    private static int loadingBlockX;
    private static int loadingBlockY;
    private static int loadingBlockWidth;
    private static long loadingStartTime = 0;
    private static long loadingStepTime = 0;
    public static int mode = 0;
    private static long splashStartTime = 0;
    private static String[] languageOptions;
    private static short[] textEndOffsets;
    private static int textAreaWidth;
    private static int titleLineCount = 1;
    /**
     * These are fixed 1000-element scratch buffers shared by all static code.
     */
    private static int[] lineWidths = new int[1000];
    private static short[] lineBreakBuffer = new short[1000];
    private static byte[] glyphData;
    private static int fontHeight;
    private static int textBlockHeight;
    private static int maxLineWidth;
    private static boolean busy;
    private static boolean scrollUpPressed = false;
    private static boolean scrollDownPressed = false;
    private static int arrowPressShift = 5;
    private static boolean wantsRestart = false;
    private static boolean turkeyOnlyProfiles = false;
    private static int turkishProfileCount = 0;
    private static boolean swedenOnlyProfiles = false;
    private static int swedishProfileCount = 0;
    private static boolean isGlclubBuild = (GameSettings.glclubEnabled || GameSettings.glclubWapEnabled);
    public static int colorWhite = 0x00FFFFFF;
    public static int colorRed = 0x00FF0000;
    public static int initStep = 0x00000000;
    public static int initStepCount = 9;
    // Player object
    static Player player = null;
    public static long lastPlayTime = 0;
    public static String soundName = null;

    private static int savedLanguageIndex = -1;
    private static int lastKeyCode = -1;
    private static boolean flagZ = false;
    private static int lastHitRow = -1;
    private static int lastHitColumn = -1;
    private static int gridOriginY;
    private static long demoTimeLimit;

    public static void resetTouch() {
        touchState = 0;
        touchStartX = -1;
        touchStartY = -1;
    }

    public static void log(String message) {
    }

    private boolean loadSmsSettings() {
        debugSmsNumber = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-DebugNumber");

        String systemSmsCenter = null;
        if (!GameSettings.skipSmscLookup) {
            // The property can be skipped per build. The SMS-DebugSMSCenter value read below
            // overrides whatever is found here.
            systemSmsCenter = System.getProperty("wireless.messaging.sms.smsc");
        }

        if (systemSmsCenter != null && systemSmsCenter.length() > 0) {
            detectedLocale = systemSmsCenter;
        }

        if (((MIDlet) GameMidlet.instance).getAppProperty("Nokia-MIDlet-Background-Event") != null) {
            nokiaBackEventSupported = true;
        }

        String newOperatorScreen = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-NewOperaterScreen");
        if (newOperatorScreen != null && newOperatorScreen.equals("1")) {
            useNewOperatorScreen = true;
            GameSettings.useWapOptionInCountrySelection = false;
        }

        operatorName = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-OPERATOR");

        String smsCenterSupport = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-DebugSMSCenter");
        if (smsCenterSupport != null) {
            detectedLocale = smsCenterSupport;
        }

        gameCodeIgp = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-GameCodeIGP");

        // Each required property that is missing makes setup fail, and statusText is set to the
        // property name so it can be shown to the user.
        if (gameCodeIgp == null) {
            statusText = "SMS-GameCodeIGP";
            return false;
        }

        try {
            // A missing SMS-DemoTime passes null to parseLong, which throws, so it fails the same
            // way as a malformed value.
            demoTimeLimit = Long.parseLong(((MIDlet) GameMidlet.instance).getAppProperty("SMS-DemoTime"));
        } catch (Exception e) {
            statusText = "SMS-DemoTime";
            return false;
        }

        gameCode = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-PhoneModel");

        if (gameCode == null) {
            statusText = "SMS-PhoneModel";
            return false;
        }

        {
            String profilesMapString = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-Profiles");
            String defaultProfileString = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-Default-Profile");
            defaultLanguage = ((MIDlet) GameMidlet.instance).getAppProperty("SMS-Default-Language");

            if (profilesMapString != null && profilesMapString.length() > 0) {
                // A trailing ';' is added so that the last entry is also terminated when the list
                // is split. For example, "1;2" becomes "1;2;".
                if (profilesMapString.charAt(profilesMapString.length() - 1) != ';') {
                    profilesMapString += ";";
                }
            }

            if (defaultProfileString != null && defaultProfileString.length() > 0) {
                if (defaultProfileString.charAt(defaultProfileString.length() - 1) != ';') {
                    defaultProfileString += ";";
                }
            }

            // Setup fails only when both profile properties are missing; either one alone is
            // enough to continue.
            if (profilesMapString == null && defaultProfileString == null) {
                statusText = "SMS-Profiles";
                statusText = "SMS-Default-Profile";
                return false;
            }

            labels = splitSemicolons(profilesMapString);
            defaultProfileIds = splitSemicolons(defaultProfileString);

            if (labels == null) {
                log("Failed: getProfilesID()");
                statusText = "getProfilesID()";
                return false;
            } else {
                // A profileMode of zero or below loads full configs. A positive value groups the
                // default profile list instead.
                if (profileMode <= 0) {
                    if (!loadProfileConfiguration(defaultProfileIds, labels, loadDefaultProfiles())) {
                        log("Failed: loadProfileConfiguration()");
                        statusText = "loadProfileConfiguration()";
                        return false;
                    }
                } else if (profileMode > 0) {
                    selectGroups(defaultProfileIds);
                }
            }
        }
        log("Profiles loaded OK!");

        clubUrl = ((MIDlet) GameMidlet.instance).getAppProperty("MIDLET-FULLVERSION-URL");

        // A missing full-version URL is logged but does not fail setup.
        if (clubUrl == null) {
            statusText = "midletFullVersion";
            log("MIDLET-FULLVERSION-URL is needed on the JAD file, you have a WAP profile or useWAPOptionInCountrySelection enabled");
        }

        log("SMS Fields parsed OK!");
        return true;
    }

    // Each profile config holds 15 ';'-terminated fields; only configs whose id is listed are kept.
    private boolean loadProfileConfiguration(String idMap[], String profileIds[], String profilesConfigs[]) {
        turkishProfileCount = 0;
        swedishProfileCount = 0;
        int x, z, y;
        log("loadProfileConfiguration()");

        if (profilesConfigs == null) {
            return false;
        }

        String wantedIds[];

        // An empty map, or the single id "0", means no mapping is given, so the ids from
        // SMS-Profiles are matched directly.
        if (idMap.length == 0) {
            wantedIds = profileIds;
        } else if (idMap.length == 1 && idMap[0].equals("0")) {
            wantedIds = profileIds;
        } else {
            wantedIds = idMap;
            usingProfileMap = true;
        }

        int numProfilesLoaded = 0;
        int[] loadedProfilesIndexes = new int[profilesConfigs.length];

        String[][] parsedProfiles = new String[profilesConfigs.length][15];

        for (y = 0; y < profilesConfigs.length; y++) {
            String currentConfig = profilesConfigs[y];
            int currentLocation = 0;
            int nextDelimeter = 0;

            for (z = 0; z < 15; z++) {
                // Each config must hold at least 15 ';'-terminated fields. If one is missing,
                // indexOf returns -1 and substring throws.
                nextDelimeter = currentConfig.indexOf(";", currentLocation);
                parsedProfiles[y][z] = currentConfig.substring(currentLocation, nextDelimeter);
                currentLocation = nextDelimeter + 1;
            }

            for (x = 0; x < wantedIds.length; x++) {
                if (wantedIds[x] == null || wantedIds[x].length() == 0) {
                    continue;
                }

                if (parsedProfiles[y][0].equals(wantedIds[x])) {
                    loadedProfilesIndexes[numProfilesLoaded++] = y;
                    // Clearing the matched id stops a repeated config id from being loaded twice.
                    // wantedIds is the caller's own array, not a copy, so the matched entries
                    // are also nulled in labels or defaultProfileIds.
                    wantedIds[x] = null;
                    // Counts loaded Turkish and Swedish profiles. The flag updates below compare
                    // these counts with the number of loaded profiles.
                    if (parsedProfiles[y][2].equals("Turkey(90:TR)")) {
                        turkishProfileCount++;
                    }

                    if (parsedProfiles[y][2].equals("Sweden(46:SE)")) {
                        swedishProfileCount++;
                    }

                    // A single loaded WAP profile is enough to switch the build to the WAP/club
                    // path.
                    if (parsedProfiles[y][6].equals("WAP")) {
                        isGlclubBuild = true;
                    }
                    break;
                }
            }
        }

        // If no config id matched, every parsed config is kept rather than leaving the table
        // empty.
        if (numProfilesLoaded == 0) {
            profileTable = parsedProfiles;
        } else {
            profileTable = new String[numProfilesLoaded][];
            for (z = 0; z < profileTable.length; z++) {
                profileTable[z] = parsedProfiles[loadedProfilesIndexes[z]];
            }
        }
        return true;
    }

    private void updateTurkeyFlag() {
        if (turkishProfileCount > 0) {
            // Turkey-only mode applies when every loaded profile is Turkish, or when the
            // auto-detected country is Turkey. Only the second check reads countryTable, and only
            // once a country has been detected.
            if (turkishProfileCount == profileTable.length) {
                turkeyOnlyProfiles = true;
            } else if (autoDetectedIndex > -1) {
                if (countryTable[autoDetectedIndex][0].equals("Turkey")) {
                    turkeyOnlyProfiles = true;
                }
            }
        }
    }

    private void updateSwedenFlag() {
        if (swedishProfileCount > 0) {
            // The flag is set only when all loaded profiles are Swedish.
            if (swedishProfileCount == profileTable.length) {
                swedenOnlyProfiles = true;
            }
        }
    }

    // Digit keys 0-9 map to bits 1-10; the alternate key set is checked first when enabled.
    private int keyToBitFlag(int key) {
        if (GameSettings.altKeyCodes) {
            if (key == GameSettings.altKey0) {
                return 2;
            }
            if (key == GameSettings.altKey1) {
                return 4;
            }
            if (key == GameSettings.altKey2) {
                return 8;
            }
            if (key == GameSettings.altKey3) {
                return 16;
            }
            if (key == GameSettings.altKey4) {
                return 32;
            }
            if (key == GameSettings.altKey5) {
                return 64;
            }
            if (key == GameSettings.altKey6) {
                return 128;
            }
            if (key == GameSettings.altKey7) {
                return 256;
            }
            if (key == GameSettings.altKey8) {
                return 512;
            }
            if (key == GameSettings.altKey9) {
                return 1024;
            }
        }

        if (key == GameSettings.key0) {
            return 2;
        }
        if (key == GameSettings.key1) {
            return 4;
        }
        if (key == GameSettings.key2) {
            return 8;
        }
        if (key == GameSettings.key3) {
            return 16;
        }
        if (key == GameSettings.key4) {
            return 32;
        }
        if (key == GameSettings.key5) {
            return 64;
        }
        if (key == GameSettings.key6) {
            return 128;
        }
        if (key == GameSettings.key7) {
            return 256;
        }
        if (key == GameSettings.key8) {
            return 512;
        }
        if (key == GameSettings.key9) {
            return 1024;
        }
        return 0;
    }

    public int keyToBitIndex(int key) {
        int keyBitFlags = keyToBitFlag(key);
        for (int i = 0; i <= 9; i++) {
            // The shift binds before the mask, so this tests bit i+1. Digit keys start at bit 1:
            // key0 gives flag 2 and index 0, and key5 gives 64 = 1 << 6 and index 5. Flag 0, from
            // an unmapped key, gives -1.
            if ((1 << i + 1 & keyBitFlags) != 0) {
                return i;
            }
        }
        return -1;
    }

    public void appendDigit() {
        // pressedKeyCode holds the last key pressed, and 0 means it has already been used. Clearing
        // it after use stops one key press from adding a digit twice.
        if (pressedKeyCode != 0) {
            int digit = keyToBitIndex(pressedKeyCode);
            // Input is capped at 5 digits, except in menu 17, where the cap is the length of the
            // activation code.
            int maxLength = 5;

            if (currentMenu == 17) {
                maxLength = activationCode.length();
            }

            if (digit >= 0 && digit <= 9) {
                if (inputBuffer.length() < maxLength) {
                    inputBuffer = inputBuffer + "" + digit;
                }
            }
            pressedKeyCode = 0;
        }

        // Action 5 deletes the last digit. On an empty buffer it does nothing.
        if (pendingAction == 5) {
            if (inputBuffer.length() > 0) {
                inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
            }
        }
    }

    public void handleTouchInput() {
        // These menus ignore touch entirely. Menu 1 only uses a touch inside the screen to set
        // destroyRequested.
        if (currentMenu == 2 || 3 == currentMenu || currentMenu == 30 || currentMenu == 0 || currentMenu == 35) {
            return;
        }

        if (currentMenu == 1) {
            if ((touchStartX > 0 && touchStartX < screenWidth) && (touchStartY > 0 && touchStartY < screenHeight)) {
                destroyRequested = true;
            }
            return;
        }

        // touchState 0 means no touch is pending. Region mode 1 only highlights a cell, row or
        // soft key, while mode 2 also triggers the action.
        if (touchState != 0) {
            switch (currentMenu) {
                case 25:
                case 17: {
                    int w = cellWidth;
                    int h = cellHeight;
                    int i = 0,
                     j = 0;

                    int positionX = 0;
                    int positionY = gridOriginY;

                    lastHitRow = -1;
                    lastHitColumn = -1;

                    for (i = 0; i < keypadLabels.length; i++) {
                        positionX = gridOriginX;
                        for (j = 0; j < keypadLabels[0].length; j++) {
                            String key = keypadLabels[i][j];
                            if (isPointerInRegion(positionX, positionY, w, h, 1)) {
                                lastHitRow = i;
                                lastHitColumn = j;
                            }
                            if (isPointerInRegion(positionX, positionY, w, h, 2) && (key != null)) {

                                // The OK cell confirms directly in menu 17. In menu 25 it runs
                                // state action 26 instead.
                                if (key.equals("OK")) {
                                    if (currentMenu == 17) {
                                        pendingAction = 1;
                                    } else {
                                        runStateAction(26, 0);
                                    }
                                } else if (key.equals("\u2190")) {
                                    if (inputBuffer.length() > 0) {
                                        inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                                    }
                                } else {
                                    int maxLength = 5;
                                    if (currentMenu == 17) {
                                        maxLength = activationCode.length();
                                    }
                                    if (inputBuffer.length() < maxLength) {
                                        inputBuffer = inputBuffer + "" + keypadLabels[i][j];
                                    }
                                }

                            }
                            // Cells and rows are separated by a fixed 5-pixel gap, matching the
                            // keypad layout starting at the padded origin.
                            positionX += w + 5;
                        }
                        positionY += h + 5;

                    }
                }
                break;
                default:
                    if (currentItems != null) {
                        int h = 0;
                        int itemStartY = listTop;
                        // The scroll arrow hit box is at least a quarter of the screen wide. Its
                        // height is the arrow height plus one eighth of it.
                        int w = Math.max(arrowUp.getWidth(), screenWidth >> 2);
                        h = arrowUp.getHeight() >> 3;
                        h += arrowUp.getHeight();

                        if (isPointerInRegion((screenWidth >> 1) - (w >> 1), itemStartY - h, w, h + 2, 1)) {
                            scrollUpPressed = true; //scroll up
                        }

                        // The scroll-up arrow only acts when the list is longer than one page and
                        // either is not at the top or wraps around.
                        if (currentItems.length > visibleRows && (firstVisibleItem > 0 || GameSettings.wrapScroll)) {
                            if (isPointerInRegion((screenWidth >> 1) - (w >> 1), itemStartY - h, w, h + 2, 2)) {
                                pendingAction = 3;
                                scrollUpPressed = false;
                            }
                        }

                        itemStartY += 2; //yPadding

                        // When the list fits on one page, all items are shown from firstVisibleItem onward.
                        // Otherwise exactly one page of visibleRows items is shown.
                        int end = ((visibleRows <= currentItems.length) ? (firstVisibleItem + visibleRows) : currentItems.length);

                        for (int i = firstVisibleItem; i < end; i++) {
                            int itemStartX = 0;
                            int width = 0;
                            // Hit widths match the drawn item widths: the country list, the two
                            // button menus, and otherwise the menu width for the chosen language,
                            // or for defaultLanguageIndex if no language is chosen yet.
                            if (currentMenu == 4) {
                                itemStartX = (screenWidth >> 1) - (countryTextWidth >> 1);
                                width = countryTextWidth;
                            } else if ((currentMenu == 5 || currentMenu == 6)) {
                                    itemStartX = (screenWidth >> 1) - (buttonWidth >> 1);
                                    width = buttonWidth;
                            } else {
                                if (languageIndex != -1) {
                                    itemStartX = (screenWidth >> 1) - (menuWidths[languageIndex] >> 1);
                                    width = menuWidths[languageIndex];
                                } else {
                                    itemStartX = (screenWidth >> 1) - (menuWidths[defaultLanguageIndex] >> 1);
                                    width = menuWidths[defaultLanguageIndex];
                                }
                            }
                            if (isPointerInRegion(itemStartX, itemStartY, width, rowHeight, 1)) {
                                cursorPos = i;
                            }
                            if (isPointerInRegion(itemStartX, itemStartY, width, rowHeight, 2)) {
                                cursorPos = i;
                                pendingAction = 1;
                            }
                            itemStartY += rowHeight + 2;
                        }

                        // Removes the extra 2-pixel gap added after the last item, so the
                        // scroll-down box starts right under the list.
                        itemStartY -= 2;

                        if (isPointerInRegion((screenWidth - w) >> 1, itemStartY, w, h + 2, 1)) {
                            scrollDownPressed = true; //scroll down
                        }

                        if (currentItems.length > visibleRows
                                && (visibleRows + firstVisibleItem < currentItems.length || GameSettings.wrapScroll)) {
                            if (isPointerInRegion((screenWidth - w) >> 1, itemStartY, w, h + 2, 2)) {
                                pendingAction = 4;
                                scrollDownPressed = false;
                            }
                        }
                    }
            }

            if (!GameSettings.useCommands) {
                leftKeyPressed = false;
                rightKeyPressed = false;
                // The soft key hit box is 1.25 times the button image when bottom buttons are
                // drawn. Otherwise it is a quarter of the screen wide and 1.5 banner heights tall.
                int softKeyWidth = hasBottomButtons ? (buttonImages2[2].getWidth() + (buttonImages2[2].getWidth() / 4)) : (screenWidth / 4);
                int softKeyHeight = hasBottomButtons ? (buttonImages2[2].getHeight() + (buttonImages2[2].getHeight() / 4)) : (fontHeight + (fontHeight / 2));
                softKeyIconIndex(leftSoftKeyLabel);

                // With lockFirstOptionKey set, the key showing the first option label is ignored
                // by touch, except in menu 19. The reference comparison holds only when the label
                // is that exact array element.
                if (!GameSettings.lockFirstOptionKey || currentMenu == 19 || leftSoftKeyLabel != languageOptions[0] || turkeyOnlyProfiles && currentMenu == 19) {
                    if (isPointerInRegion(0, screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, 2) && !leftSoftKeyLabel.equals("")) {
                        // Swapped soft keys flip which side confirms (action 1) and which goes
                        // back (action 2).
                        if (GameSettings.swapSoftKeys) {
                            pendingAction = 1;
                        } else {
                            pendingAction = 2;
                        }
                        leftKeyPressed = true;
                    }

                    if (isPointerInRegion(0, screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, 1) && !leftSoftKeyLabel.equals("")) {
                        leftKeyPressed = true;
                    }
                }

                softKeyIconIndex(rightSoftKeyLabel);

                if (!GameSettings.lockFirstOptionKey || currentMenu == 19 || rightSoftKeyLabel != languageOptions[0]) {
                    if (isPointerInRegion(screenWidth - softKeyWidth, screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, 2) && !rightSoftKeyLabel.equals("")) {
                        if (GameSettings.swapSoftKeys) {
                            pendingAction = 2;
                        } else {
                            pendingAction = 1;
                        }
                        rightKeyPressed = true;
                    }
                    if (isPointerInRegion(screenWidth - softKeyWidth, screenHeight - softKeyHeight, softKeyWidth, softKeyHeight, 1) && !rightSoftKeyLabel.equals("")) {
                        rightKeyPressed = true;
                    }
                }
            }
        }

        // The touch is cleared on every path, so a single touch is handled at most once.
        resetTouch();
    }

    /**
     * Saves the cursor and scroll offset of the current menu. The stack holds 40 levels and is
     * created on first use.
     */
    private static void pushNavState() {
        if (navStackIndexes == null) {
            navStackIndexes = new int[40];
            navStackScrolls = new int[40];
            navStackScrolls[0] = 0;
            navStackIndexes[0] = 0;
        }
        navStackIndexes[navStackDepth] = cursorPos;
        navStackScrolls[navStackDepth] = firstVisibleItem;
        navStackDepth++;
    }

    private static void popNavState() {
        // Popping an empty stack recreates it and pushes one entry, leaving navStackDepth at 1
        // instead of going negative.
        if (navStackDepth < 1) {
            navStackIndexes = null;
            navStackScrolls = null;
            pushNavState();
        } else {
            navStackScrolls[navStackDepth] = 0;
            navStackIndexes[navStackDepth] = 0;
            navStackDepth--;
        }
    }

    private void runStateStep(int step) {
        // Runs one initialisation step per call, so a caller can redraw the splash bar between
        // steps. Later steps use what earlier ones set: step 3 sizes menuWidths from
        // languageNames, step 5 needs menuLanguageCodes and languageDisplayNames from step 4, and step 6
        // loads text for the languageIndex chosen in step 5.
        switch (step) {

            case 0: {
                loadWrapperInfo();
                resetRecordStores();

                // swap the last and the third-to-last keypad cells
                if (GameSettings.swapSoftKeys) {
                    // keypadDigits always holds 12 cells, so this swaps index 11 (null) with index
                    // 9 (the back arrow). With swapped soft keys the arrow ends up in the
                    // bottom-right cell and the bottom-left cell stays empty.
                    int pos = keypadDigits.length;
                    String aux = keypadDigits[pos - 1];
                    keypadDigits[pos - 1] = keypadDigits[pos - 3];
                    keypadDigits[pos - 3] = aux;
                }
            }
            break;
            case 1: {
                loadImages();
            }
            break;
            case 2: {
                loadFonts();
            }
            break;

            case 3: {
                languageNames = loadLanguages();
                // When setup fails, text for defaultLanguageIndex is still loaded so that state action 34
                // has strings to show.
                if (!loadSmsSettings()) {
                    loadSmsText(defaultLanguageIndex);
                    runStateAction(34, 0);
                }

                menuWidths = new int[languageNames.length];

            }
            break;
            case 4: {
                buildLanguageList();

                if (profileMode > 0 && !hasSavedLanguage) {
                    autoDetectedIndex = findDetectedCountry();
                    break;
                }
                countryTable = listCountries();
            }
            break;
            case 5: {
                // The language is chosen in this order: the JAD default language, then the stored
                // choice or the device locale, then defaultLanguageIndex. In locale mode, English is tried
                // before falling back to defaultLanguageIndex.
                if (defaultLanguage != null) {
                    for (int i = 0; i < menuLanguageCodes.length; i++) {
                        if (menuLanguageCodes[i].equalsIgnoreCase(defaultLanguage)) {
                            String temp[] = mapCodesToNames(new String[]{menuLanguageCodes[i]});
                            matchedLanguageIndex = findLanguageIndex(temp[0]);
                        }
                    }
                    if (matchedLanguageIndex != -1) {
                        languageIndex = matchedLanguageIndex;
                    }
                }
                if (languageIndex == -1) {
                    if (!GameSettings.languageFromLocale) {
                        String storedLang = getStoredLanguage();
                        boolean useDefault = true;
                        int langIndex = -1;

                        if (!storedLang.equals("")) {
                            langIndex = findLanguageIndex(storedLang);
                            // A stored language counts only if it maps to a valid index in
                            // languageDisplayNames.
                            if (langIndex < languageDisplayNames.length && langIndex != -1) {
                                useDefault = false;
                            }
                        }

                        if (useDefault) {
                            String region = detectLocaleLanguage();

                            if (!region.equals("")) {
                                for (int i = 0; i < menuLanguageCodes.length; i++) {
                                    if (menuLanguageCodes[i].equalsIgnoreCase(region)) {
                                        String temp[] = mapCodesToNames(new String[]{menuLanguageCodes[i]});
                                        matchedLanguageIndex = findLanguageIndex(temp[0]);
                                    }
                                }
                            }

                            if (matchedLanguageIndex != -1) {
                                languageIndex = matchedLanguageIndex;
                            } else {
                                languageIndex = defaultLanguageIndex;
                            }
                        } else {
                            languageIndex = langIndex;
                        }

                    } else {
                        String region = detectLocaleLanguage();

                        if (!GameSettings.skipLocaleLanguage) {
                            for (int i = 0; i < menuLanguageCodes.length; i++) {
                                if (!region.equals("") && menuLanguageCodes[i].equalsIgnoreCase(region)) {
                                    String temp[] = mapCodesToNames(new String[]{menuLanguageCodes[i]});
                                    matchedLanguageIndex = findLanguageIndex(temp[0]);
                                }

                                if (menuLanguageCodes[i].equals("EN")) {
                                    String temp[] = mapCodesToNames(new String[]{"EN"});
                                    englishLanguageIndex = findLanguageIndex(temp[0]);
                                }
                            }
                        }

                        languageSelectable = false;

                        if (matchedLanguageIndex != -1) {
                            languageIndex = matchedLanguageIndex;
                        } else if (englishLanguageIndex != -1) {
                            languageIndex = englishLanguageIndex;
                        } else {
                            languageIndex = defaultLanguageIndex;
                            // languageSelectable marks that neither the locale nor English matched,
                            // so the page default was used.
                            languageSelectable = true;
                        }
                        saveLanguage();
                    }
                }

                // Right-to-left handling is turned on only when the chosen language code is AR.
                arabicLayout = languageNames[languageIndex].equalsIgnoreCase("AR");
            }
            break;
            case 6: {
                updateTurkeyFlag();
                updateSwedenFlag();
                loadSmsText(languageIndex);
                if (GameSettings.useCommands) {
                    initCommands();
                }
            }
            break;
            case 7: {
                flagZ = isSmsEnabled();
                returnToMenu = isGlclubEnabled();

                unlockCode = getStoredCode();
                // When no code is stored, a random code between 1000 and 9999 is generated. Debug
                // builds use a fixed code instead.
                if (unlockCode == "") {
                    unlockCode = randomInRange(1000, 9999);
                    if (GameSettings.debugUnlockCode) {
                        unlockCode = "12345";
                    }
                }

                log("unlockCode: " + unlockCode);
                // The logged decoded value is the code XORed with a fixed mask, or with 0 in debug
                // builds.
                log("unlockCode in decode: " + (Integer.parseInt(unlockCode) ^ (GameSettings.debugUnlockCode ? 0 : 53412)));
            }
            break;
            case 8: {
                // -1 means no trials record exists yet, so it is created with the default number
                // of trials.
                if (getStoredTrials() == -1) {
                    writeRecordStore(rmsKeyNames[4], String.valueOf(GameSettings.defaultTrials));
                }

                // Item spacing follows the button image height in high-detail mode and the banner
                // height otherwise. It has to be set before the layout is computed below.
                if (highDetailUi) {
                    rowHeight = buttonImages[4].getHeight();
                } else {
                    rowHeight = fontHeight;
                }

                updateScreenSize(getWidth(), getHeight(), true);
            }
            break;
            case 9: {
                runStateAction(2, 0);
            }
            break;
            default:
                break;
        }
    }

    public void drawSplashProgress(int progressRatio) {
        // A negative ratio draws nothing, leaving the previous frame on screen.
        if (progressRatio < 0) {
            return;
        }

        int barWidth = (screenWidth * 3 / 4);
        int barHeight = screenHeight / 22;
        int barX = (screenWidth - barWidth) >> 1;
        int barY = screenHeight * 4 / 5;
        // Progress is measured in initStepCount steps (9) and capped at that. For example, a ratio of
        // 9 on a 240-wide screen fills 180 - 3 = 177 pixels.
        if (progressRatio > initStepCount) {
            progressRatio = initStepCount;
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        try {
            Thread.sleep(10);
        } catch (Exception ex) {
        }

        if (logoImage == null) {
            // The logo is loaded once and reused on later frames.
            logoImage = loadImage("/smsWrapperLogo.png");
        }

        if (logoImage != null) {
            log("Splash state skipped, no image found!");
            graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        graphics.setColor(colorWhite);
        graphics.drawRect(barX, barY, barWidth, barHeight);
        graphics.setColor(colorRed);
        // The 2-pixel inset and the -3 keep the red fill inside the white outline.
        graphics.fillRect(barX + 2, barY + 2, (barWidth * progressRatio / initStepCount) - 3, barHeight - 3);
    }

    public boolean hasEnoughMemory() {
        int freeMem = 0, dataSize = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("tempRS", true);
            freeMem = rs.getSizeAvailable();
            rs.closeRecordStore();
            dataSize = Integer.parseInt(GameMidlet.instance.getAppProperty("MIDlet-Data-Size"));
        } catch (Exception e) {
        }
        // If opening the store fails, both values stay 0 and the check fails. If only the
        // data-size property is missing or malformed, any free space passes.
        return freeMem > dataSize;
    }

    public void drawOutOfMemory() {
        int f = font.getHeight();
        // Text starts a quarter of the way down the screen and moves down one font height per
        // line.
        int y = screenHeight >> 2;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString("Not enough memory", screenWidth >> 1, y, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("to run application.", screenWidth >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);

        if (GameSettings.touchScreen) {
            graphics.drawString("Touch screen or", screenWidth >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("press any key to exit.", screenWidth >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);
        } else {
            graphics.drawString("Press any key to exit.", screenWidth >> 1, y += f, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    // iSub: 0 = enter the state, 1 = update it, 2 = paint it
    public void runStateAction(int stateId, int iSub) {
        // State ids and sub-steps are dispatched here. Transitions call this method recursively
        // with sub-step 0, so the target's init runs inside the caller's update. Code after such a
        // call in the caller still runs, and pendingAction is cleared only when the outermost call
        // returns.
        if (currentMenu != stateId)
            currentMenu = stateId;
        // Entering a state resets the right-key code and touch hit tracking. This stops a press
        // that triggered the transition from also acting in the new state.
        if (iSub == 0) {
            pressedKeyCode = 0;
            if (!GameSettings.rememberMenuPosition) {
                // Without remembered positions every state opens at the top of its list.
                cursorPos =
                        firstVisibleItem = 0;
            }
            if (GameSettings.touchScreen) {
                leftKeyPressed = false;
                rightKeyPressed = false;
                lastHitColumn = lastHitRow = -1;
            }
            redrawRequested = true;
        }
        // Touch input is polled only in update and paint, never during init.
        if (GameSettings.touchScreen && iSub != 0)
            handleTouchInput();
        if (GameSettings.rememberMenuPosition && iSub == 0) {
            // On back, the cursor is restored from the navigation stack so a list reopens at the
            // item last chosen. On forward, it starts at the top.
            if (pendingAction == 2) {
                popNavState();
                cursorPos = navStackIndexes[navStackDepth];
                firstVisibleItem = navStackScrolls[navStackDepth];
            } else if (pendingAction == 1) {
                cursorPos =
                        firstVisibleItem = 0;
            }
        }
        switch (currentMenu) {
            case 0: // '\0'
                // If the start check fails, the flow diverts to the waiting state (1) instead of
                // initialising.
                if (GameSettings.checkStartCondition && !hasEnoughMemory()) {
                    runStateAction(1, 0);
                } else if (GameSettings.stepwiseInit) {
                    // Stepwise init spreads the nine init steps over frames. initStep is used as
                    // the step counter, starting at 0 and advancing once per update.
                    if (iSub == 0) {
                        initStep = 0;
                    } else if (iSub == 1) {
                        runStateStep(initStep++);
                        redrawRequested = true;
                    } else if (iSub == 2) {
                        drawSplashProgress(initStep);
                    }
                } else if (iSub == 0) {
                    // All init steps run in order at once. Update then moves on to the splash.
                    runStateStep(0);
                    runStateStep(1);
                    runStateStep(2);
                    runStateStep(3);
                    runStateStep(4);
                    runStateStep(5);
                    runStateStep(6);
                    runStateStep(7);
                    runStateStep(8);
                } else {
                    runStateAction(2, 0);
                }
                break;

            case 1: // '\001'
                if (iSub == 0)
                    destroyRequested = false;
                else if (iSub == 1) {
                    // The waiting state only leaves once a destroy request is seen, and then goes
                    // to quit (35).
                    if (destroyRequested)
                        runStateAction(35, 0);
                } else if (iSub == 2)
                    drawOutOfMemory();
                break;

            case 2: // '\002'
                if (iSub == 0) {
                    log("STATE_SPLASH: INIT");
                    // The splash is skipped when its image is missing or the operator name is "0".
                    if (splashImage == null || operatorName.equals("0")) {
                        log("Splash state skipped, no image found!");
                        if (GameSettings.showSecondSplash)
                            runStateAction(3, 0);
                        else
                            runStateAction(7, 0);
                    } else {
                        splashStartTime = System.currentTimeMillis();
                    }
                } else if (iSub == 1) {
                    long now = System.currentTimeMillis();
                    // The duration check also rejects negative elapsed time. A clock that moves
                    // backwards ends the splash instead of holding it forever.
                    if (now - splashStartTime <= GameSettings.splashDuration && now - splashStartTime >= 0L) {
                        break;
                    }
                    if (GameSettings.showSecondSplash)
                        runStateAction(3, 0);
                    else
                        runStateAction(7, 0);
                    // The splash image is released once it has been shown, because it is not
                    // needed again.
                    splashImage = null;
                } else if (iSub == 2 && redrawRequested) {
                    graphics.setColor(GameSettings.splashColor);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics
                            .fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
                            3);
                }
                break;

            case 3: // '\003'
                if (iSub == 0) {
                    splashStartTime = System.currentTimeMillis();
                } else if (iSub == 1) {
                    long now = System.currentTimeMillis();
                    if (now - splashStartTime <= GameSettings.secondSplashDuration && now - splashStartTime >= 0L) {
                        break;
                    }
                    runStateAction(7, 0);
                    // The second splash image is dropped after use in the same way.
                    logoImage = null;
                } else if (iSub == 2 && redrawRequested) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics
                            .fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
                            3);
                }
                break;

            case 4: // '\004'
                if (iSub == 0) {
                    log("STATE_COUNTRY_SELECTION: INIT");
                    countryChoice = -1;
                    columnCount = -1;
                    detectedProfile = -1;
                    countryTextWidth = 0;
                    String[] countryNames = new String[countryTable.length];
                    int items[] = new int[countryTable.length];
                    for (int i = 0; i < items.length; i++) {
                        countryNames[i] = countryTable[i][0];
                        items[i] = i;
                    }
                    // A single country skips the list when there is no detected locale, or when
                    // detection found a match. "International" goes straight to the platform
                    // request, otherwise to carrier or menu selection.
                    if (items.length == 1 && (detectedLocale == null || autoDetectedIndex != -1)) {
                        countryChoice = 0;
                        if (countryNames[0].equalsIgnoreCase("International"))
                            runStateAction(32, 0);
                        else if (!useNewOperatorScreen)
                            runStateAction(5, 0);
                        else
                            runStateAction(6, 0);
                        break;
                    }
                    boolean sortNames = true;
                    if (detectedLocale != null) {
                        // When a locale was detected but matched no country, the flow falls back
                        // to the platform request.
                        if (autoDetectedIndex == -1) {
                            runStateAction(32, 0);
                            break;
                        }
                        if (autoDetectedIndex != -1) {
                            if (GameSettings.allowCountryChange && countryTable.length > 1) {
                                if (countrySwapped) {
                                    // After a swap, the list holds every country except the
                                    // detected one, plus the optional extra entry. The array size
                                    // already accounts for the removed country.
                                    countryNames = new String[(countryTable.length - 1) + (GameSettings.addOtherCountryOption ? 1 : 0)];
                                    int count = 0;
                                    for (int i = 0; i < countryTable.length; i++) {
                                        String name = countryTable[i][0];
                                        if (!name.equalsIgnoreCase(countryTable[autoDetectedIndex][0]))
                                            countryNames[count++] = name;
                                    }

                                    if (GameSettings.addOtherCountryOption)
                                        countryNames[countryNames.length - 1] = languageOptions[30];
                                    items = new int[countryNames.length];
                                    for (int i = 0; i < items.length; i++)
                                        items[i] = i;

                                    countrySwapped = false;
                                    countriesFiltered = true;
                                } else {
                                    // Without a swap, only the detected country and a "change"
                                    // option are shown. sortNames stays false, so this two-entry list
                                    // is not sorted.
                                    countryNames = new String[2];
                                    countryNames[0] = countryTable[autoDetectedIndex][0];
                                    countryNames[1] = languageOptions[29];
                                    sortNames = false;
                                    items = new int[countryNames.length];
                                    for (int i = 0; i < countryNames.length; i++)
                                        items[i] = i;

                                }
                            } else {
                                countryChoice = autoDetectedIndex;
                                if (!useNewOperatorScreen) {
                                    runStateAction(5, 0);
                                    break;
                                }
                                // A menu is only shown from this branch when previousMenu is 6.
                                // Otherwise the detected country goes straight to the menu state.
                                if (previousMenu != 6) {
                                    runStateAction(6, 0);
                                    break;
                                }
                                countryChoice = -1;
                                countryNames = new String[countryTable.length + (GameSettings.addOtherCountryOption ? 1 : 0)];
                                for (int i = 0; i < countryTable.length; i++)
                                    countryNames[i] = countryTable[i][0];

                                if (GameSettings.addOtherCountryOption)
                                    countryNames[countryNames.length - 1] = languageOptions[30];
                                items = new int[countryNames.length];
                                for (int i = 0; i < countryNames.length; i++)
                                    items[i] = i;

                            }
                        }
                    } else if (items.length > 1) {
                        countryNames = new String[countryTable.length + (GameSettings.addOtherCountryOption ? 1 : 0)];
                        for (int i = 0; i < countryTable.length; i++)
                            countryNames[i] = countryTable[i][0];

                        if (GameSettings.addOtherCountryOption)
                            countryNames[countryNames.length - 1] = languageOptions[30];
                        items = new int[countryNames.length];
                        for (int i = 0; i < countryNames.length; i++)
                            items[i] = i;

                    }
                    if (true == sortNames) {
                        int i;
                        if (GameSettings.sortPriorityCountries) {
                            i = 0;
                            // Priority countries are swapped to the front, in their configured
                            // order, before the rest is sorted. Sorting then starts after
                            // priorityCountries.length, which assumes every priority country was
                            // present in the list.
                            for (int k = 0; k < GameSettings.priorityCountries.length; k++) {
                                for (int j = 0; j < countryNames.length; j++) {
                                    if (GameSettings.priorityCountries[k].equals(countryNames[j])) {
                                        String swap = countryNames[i];
                                        countryNames[i] = GameSettings.priorityCountries[k];
                                        countryNames[j] = swap;
                                        i++;
                                    }
                                }

                            }

                        }
                        int len = countryNames.length;
                        i = GameSettings.sortPriorityCountries ? GameSettings.priorityCountries.length : 0;
                        // A simple O(n^2) exchange sort on String.compareTo, which is
                        // case-sensitive.
                        for (; i < len - 1; i++) {
                            for (int j = i + 1; j < len; j++) {
                                if (countryNames[i].compareTo(countryNames[j]) > 0) {
                                    String swap = countryNames[i];
                                    countryNames[i] = countryNames[j];
                                    countryNames[j] = swap;
                                }
                            }

                        }

                        // "International" and the extra option are moved to the end of the list
                        i = 0;
                        while (i < len) {
                            // The extra option is detected by reference equality with
                            // languageOptions[30]. After shifting, the last slot is always written
                            // with that option, even if the matched entry was "International".
                            if (countryNames[i].equalsIgnoreCase("International") || countryNames[i] == languageOptions[30]) {
                                for (int j = i; j < len - 1; j++) {
                                    countryNames[j] = countryNames[j + 1];
                                }

                                countryNames[len - 1] = languageOptions[30];
                                break;
                            }
                            i++;
                        }
                    }
                    // Column width is measured in upper case because labels are drawn upper-cased;
                    // countryTextWidth keeps the widest.
                    for (int i = 0; i < countryNames.length; i++) {
                        int width = measureText(countryNames[i].toUpperCase(), true);
                        if (width > countryTextWidth) {
                            countryTextWidth = width;
                            log((new StringBuffer()).append("countryNames[").append(i).append("]: ").append(countryNames[i]).append(" - width: ").append(countryTextWidth).toString());
                        }
                    }
                    screenText = languageOptions[61];
                    currentItems = items;
                    currentMenuLabels = countryNames;
                    setSoftKeys(3, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        // Back from the country list returns to the menu when a menu country was
                        // remembered. A filtered list instead reopens the full list, and otherwise
                        // the flow goes to the demo-over screen or the main screen.
                        if (useNewOperatorScreen && lineCount != -1) {
                            countryChoice = lineCount;
                            runStateAction(6, 0);
                        } else if (GameSettings.allowCountryChange && countriesFiltered) {
                            countriesFiltered = false;
                            runStateAction(4, 0);
                        } else if (demoTimeUp && demoOverShown)
                            runStateAction(23, 0);
                        else
                            runStateAction(9, 0);
                    } else {
                        processKeyAction();
                        if (countryChoice != -1) {
                            if (!useNewOperatorScreen)
                                runStateAction(5, 0);
                            else
                                runStateAction(6, 0);

                        }
                    }
                } else if (iSub == 2)
                    drawMenuPage(currentItems, currentMenuLabels, 0, screenText, false, false);
                break;

            case 5: // '\005'
                if (iSub == 0) {
                    carrierIndex = -1;
                    columnCount = -1;
                    buttonWidth = 0;
                    carrierNames = getCarrierNames(countryChoice);
                    if (detectedProfile != -1) {
                        columnCount = detectedProfile;
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: Carrier selection skipped, detected profile: ").append(columnCount).toString());
                        runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length == 0) {
                        carrierIndex = 0;
                        carrierNames = (new String[]{
                                ""
                        });
                        runStateAction(32, 0);
                        break;
                    }
                    // With one carrier and nothing worth showing, the carrier is chosen
                    // automatically. If no profile maps to it, the state stays without a list.
                    if (carrierNames.length == 1 && (!showSingleCarrier || carrierNames[0].length() == 0 || GameSettings.hideOtherCarrier)) {
                        carrierIndex = 0;
                        columnCount = getProfileIndex();
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: currentProfile: ").append(columnCount).toString());
                        if (columnCount != -1)
                            runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length < 1)
                        break;
                    boolean addOther = true;
                    int count = carrierNames.length;
                    for (int i = 0; i < count; i++) {
                        // Only the first blank carrier name is replaced by the "other" label.
                        // addOther then suppresses adding a second "other" entry.
                        carrierNames[i] = carrierNames[i].trim();
                        if (carrierNames[i].length() == 0) {
                            addOther = false;
                            carrierNames[i] = languageOptions[31];
                            break;
                        }
                    }

                    // The extra carriers are appended after the configured ones and never replace
                    // them. Their indexes run past the profile list, which the update step routes
                    // to the platform request.
                    if (GameSettings.addEntelChile && "Chile".equalsIgnoreCase(countryTable[countryChoice][0]) && GameSettings.addExtraCarriers) {
                        String oldNames[] = carrierNames;
                        carrierNames = new String[count + 1];
                        System.arraycopy(oldNames, 0, carrierNames, 0, count);
                        carrierNames[count++] = "Entel";
                    }
                    if (GameSettings.addAntelUruguay && "Uruguay".equalsIgnoreCase(countryTable[countryChoice][0]) && GameSettings.addExtraCarriers) {
                        String oldNames[] = carrierNames;
                        carrierNames = new String[count + 1];
                        System.arraycopy(oldNames, 0, carrierNames, 0, count);
                        carrierNames[count++] = "Antel";
                    }

                    if (true == addOther && !GameSettings.noOtherCarrierEntry && !GameSettings.hideOtherCarrier) {
                        count = carrierNames.length;
                        String oldNames[] = carrierNames;
                        carrierNames = new String[count + 1];
                        System.arraycopy(oldNames, 0, carrierNames, 0, count);
                        carrierNames[count++] = languageOptions[31];
                    }
                    int items[] = new int[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = i;
                        int width = measureText(carrierNames[i].toUpperCase(), true);
                        if (width > buttonWidth)
                            buttonWidth = width;
                    }

                    // The "other" entry is identified by reference equality with
                    // languageOptions[31]. Its display position is swapped with the last slot so
                    // it is listed last.
                    for (int i = 0; i < count - 1; i++)
                        if (carrierNames[i] == languageOptions[31]) {
                            items[i] = count - 1;
                            items[count - 1] = i;
                            break;
                        }

                    currentItems = items;
                    currentMenuLabels = carrierNames;
                    screenText = languageOptions[62];
                    setSoftKeys(3, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        // Back goes to country selection only when there is more than one country
                        // and the choice is not fixed by detection.
                        if (1 < countryTable.length && (autoDetectedIndex == -1 || autoDetectedIndex != -1 && GameSettings.allowCountryChange)) {
                            if (countriesFiltered)
                                countrySwapped = true;
                            runStateAction(4, 0);
                        } else if (demoTimeUp && demoOverShown)
                            runStateAction(23, 0);
                        else
                            runStateAction(9, 0);
                    }
                    // Key handling still runs after a back transition in the same update.
                    processKeyAction();
                    if (carrierIndex != -1) {
                        int profileIndexes[] = getProfileIndexes(countryTable[countryChoice][0]);
                        // A carrier index beyond the profile list (an appended carrier or "other")
                        // goes to the platform request instead of a profile.
                        if (carrierIndex >= profileIndexes.length) {
                            runStateAction(32, 0);
                            break;
                        }
                        columnCount = profileIndexes[carrierIndex];
                        if (columnCount != -1)
                            runStateAction(10, 0);
                    }
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, currentMenuLabels, 0, screenText, false, false);
                }
                break;

            case 6: // '\006'
                if (iSub == 0) {
                    carrierIndex = -1;
                    columnCount = -1;
                    buttonWidth = 0;
                    carrierNames = getCarrierNames(countryChoice);
                    if (detectedProfile != -1) {
                        columnCount = detectedProfile;
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: Carrier selection skipped, detected profile: ").append(columnCount).toString());
                        runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length == 0) {
                        carrierIndex = 0;
                        carrierNames = (new String[]{
                                ""
                        });
                        runStateAction(32, 0);
                        break;
                    }
                    if (carrierNames.length == 1 && (!showSingleCarrier || carrierNames[0].length() == 0)) {
                        carrierIndex = 0;
                        columnCount = getProfileIndex();
                        log((new StringBuffer()).append("STATE_CARRIER_SELECTION: currentProfile: ").append(columnCount).toString());
                        if (columnCount != -1)
                            runStateAction(10, 0);
                        break;
                    }
                    if (carrierNames.length < 1)
                        break;
                    int count = carrierNames.length;
                    String oldNames[] = carrierNames;
                    // Three spare slots are reserved for "other", the optional "change country"
                    // and the final entry. Entries not used at the end stay null but fall outside
                    // count.
                    carrierNames = new String[count + 3];
                    System.arraycopy(oldNames, 0, carrierNames, 0, count);
                    carrierNames[count++] = languageOptions[31];
                    if (countryTable.length > 1)
                        carrierNames[count++] = languageOptions[32];
                    carrierNames[count++] = languageOptions[15];
                    int items[] = new int[count];
                    for (int i = 0; i < count; i++) {
                        items[i] = i;
                        int width = measureText(carrierNames[i].toUpperCase(), true);
                        if (width > buttonWidth)
                            buttonWidth = width;
                    }

                    currentItems = items;
                    currentMenuLabels = carrierNames;
                    screenText = languageOptions[63];
                    int profileIndexes[] = getProfileIndexes(countryTable[countryChoice][0]);
                    // The title price follows the highlighted carrier. Callers must ensure
                    // cursorPos is within the profile indexes here.
                    screenText = replaceFirst(screenText, "[PRICE]", buildMenuTitle(profileIndexes[cursorPos]));
                    setSoftKeys(3, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        if (demoTimeUp && demoOverShown)
                            runStateAction(23, 0);
                        else
                            runStateAction(9, 0);
                    processKeyAction();
                    if (pendingAction == 3 || pendingAction == 4) {
                        screenText = languageOptions[63];
                        int profileIndexes[] = getProfileIndexes(countryTable[countryChoice][0]);
                        // When the cursor is on an appended entry, the price part is cut at the
                        // first '('. This assumes the title contains one.
                        if (cursorPos < profileIndexes.length)
                            screenText = replaceFirst(screenText, "[PRICE]", buildMenuTitle(profileIndexes[cursorPos]));
                        else
                            screenText = screenText.substring(0, screenText.indexOf("("));
                    }
                    if (carrierIndex != -1) {
                        int profileIndexes[] = getProfileIndexes(countryTable[countryChoice][0]);
                        // The indexes just past the profiles map in order to "other" (platform
                        // request), "change country" and the last entry. The last two use the
                        // first profile for the offer text.
                        if (carrierIndex == profileIndexes.length)
                            runStateAction(32, 0);
                        else if (carrierIndex == profileIndexes.length + 1) {
                            if (countryTable.length > 1) {
                                lineCount = countryChoice;
                                runStateAction(4, 0);
                            } else {
                                columnCount = profileIndexes[0];
                                runStateAction(12, 0);
                            }
                        } else if (carrierIndex == profileIndexes.length + 2) {
                            columnCount = profileIndexes[0];
                            runStateAction(12, 0);
                        } else {
                            columnCount = profileIndexes[carrierIndex];
                            if (columnCount != -1)
                                runStateAction(33, 0);
                        }
                    }
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, currentMenuLabels, 0, screenText, false, false);
                }
                break;

            case 7: // '\007'
                if (iSub == 0) {
                    log("STATE_LANGUAGE_SELECTION: INIT");
                    int items[] = null;
                    if (!GameSettings.forceLanguageMenu) {
                        if (languageIndex != -1)
                            if (autoDetectedIndex == -1 || autoDetectedIndex != -1 && matchedLanguageIndex != -1) {
                                currentLanguages = (new String[]{
                                        languageDisplayNames[languageIndex]
                                });
                                runStateAction(8, 0);
                                break;
                            } else {
                                countryChoice = autoDetectedIndex;
                                if (matchedLanguageIndex == -1) {
                                    // A detected country without a column takes its first language
                                    // automatically. The list is still built from that country's
                                    // languages.
                                    currentLanguages = mapCodesToNames(getCountryLanguageCodes(countryChoice));
                                    languageIndex = findLanguageIndex(currentLanguages[0]);
                                    loadSmsText(languageIndex);
                                }
                            }
                    } else if (!languageSelectable) {
                        currentLanguages = (new String[]{
                                languageDisplayNames[languageIndex]
                        });
                        runStateAction(8, 0);
                        break;
                    } else {
                        currentLanguages = new String[menuLanguageNames.length];
                        for (int i = 0; i < currentLanguages.length; i++)
                            currentLanguages[i] = menuLanguageNames[i];

                    }
                    items = new int[currentLanguages.length];
                    for (int i = 0; i < currentLanguages.length; i++) {
                        items[i] = i;
                        log((new StringBuffer()).append("currentLanguages[").append(i).append("]: ").append(currentLanguages[i]).toString());
                    }

                    // A single language skips the list.
                    if (items.length == 1) {
                        runStateAction(8, 0);
                        break;
                    }
                    languageIndex = -1;
                    currentItems = items;
                    currentMenuLabels = currentLanguages;
                    screenText = languageOptions[64];
                    if (GameSettings.forceLanguageMenu && languageSelectable && previousMenu == -1)
                        screenText = "PLEASE, SELECT YOUR LANGUAGE";
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    if (languageIndex != -1) {
                        loadSmsText(languageIndex);
                        runStateAction(8, 0);
                    }
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, currentMenuLabels, 0, screenText, false, false);
                }
                break;

            case 8: // '\b'
                if (iSub == 0) {
                    log("STATE_PROFILE_LOAD: INIT");
                    baseTemplate = languageOptions[41];
                    if (true == GameSettings.bogofEnabled)
                        offerTemplate = languageOptions[39];
                    else
                        offerTemplate = languageOptions[36];
                    runStateAction(9, 0);
                }
                break;

            case 9: // '\t'
                if (iSub == 0) {
                    // A stored trial count of 0, or an expired demo, removes the play option from
                    // the main menu commands.
                    int i5 = getStoredTrials();
                    boolean flag2 = true;
                    if (i5 == 0)
                        flag2 = false;
                    if (demoTimeUp)
                        flag2 = false;
                    if (flagZ) {
                        if (flag2) {
                            if (!isBillTypeMo())
                                currentItems = menuCommandsA;
                            else
                                currentItems = menuCommandsB;
                        } else if (!isBillTypeMo())
                            currentItems = menuCommandsC;
                        else
                            currentItems = menuCommandsD;
                    } else if (flag2) {
                        if (!turkeyOnlyProfiles)
                            currentItems = menuCommandsE;
                        else
                            currentItems = menuCommandsI;
                    } else {
                        currentItems = menuCommandsF;
                    }
                    if (i5 == 0) {
                        screenText = languageOptions[35];
                    } else {
                        screenText = languageOptions[33];
                        screenText = replaceFirst(screenText, "(TIME)", String.valueOf(demoTimeLimit / 1000L));
                        // The trial-count text is added only for a positive count. Negative values
                        // show the time text alone.
                        if (i5 > 0)
                            screenText = (new StringBuffer()).append(screenText).append(" ").append(replaceFirst(languageOptions[34], "(TRIALS)", String.valueOf(getStoredTrials()))).toString();
                    }
                    if (swedenOnlyProfiles)
                        screenText = (new StringBuffer()).append(screenText).append(getProfileText(1, 0, "SV")).toString();
                    setSoftKeys(4, 0);
                    demoOverShown = false;
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        if (currentLanguages.length > 1)
                            runStateAction(7, 0);
                        else
                            runStateAction(35, 0);
                    }
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 10: // '\n'
                if (iSub == 0) {
                    // WAP profiles bypass the offer screen entirely.
                    if (profileTable[columnCount][6].equals("WAP")) {
                        runStateAction(33, 0);
                        return;
                    }
                    if (flagZ && returnToMenu) {
                        runStateAction(14, 0);
                        return;
                    }
                    if (isInAllowedList(columnCount))
                        screenText = "";
                    else if (flagZ && isTextPresent(2, columnCount, languageNames[languageIndex]))
                        screenText = getProfileText(2, columnCount, languageNames[languageIndex]);
                    else if (isTextPresent(1, columnCount, languageNames[languageIndex])) {
                        screenText = getProfileText(1, columnCount, languageNames[languageIndex]);
                        if (GameSettings.bogofEnabled && isBogofProfile(columnCount))
                            screenText = (new StringBuffer()).append(screenText).append("\n").append(languageOptions[38]).toString();
                    } else {
                        screenText = offerTemplate;
                        screenText = replaceFirst(screenText, "(PRICE)", buildMenuTitle(columnCount));
                        if (screenText.indexOf("(TAXES)") == -1)
                            screenText = (new StringBuffer()).append(screenText).append("[ ((TAXES))]").toString();
                        screenText = replaceFirst(screenText, "(TAXES)", languageOptions[37]);
                        int bracketStart = screenText.indexOf('[');
                        // Profile column 5 equal to "1" keeps the bracketed tax text and only
                        // drops the brackets. Otherwise the whole bracket span is removed, up to
                        // the text end if ']' is missing.
                        if (profileTable[columnCount][5].equalsIgnoreCase("1")) {
                            screenText = replaceFirst(screenText, "[", "");
                            screenText = replaceFirst(screenText, "]", "");
                        } else if (bracketStart != -1) {
                            int len = screenText.length();
                            int bracketEnd = screenText.indexOf(']', bracketStart) + 1;
                            if (bracketEnd == 0)
                                bracketEnd = len;
                            screenText = (new StringBuffer()).append(screenText.substring(0, bracketStart)).append(screenText.substring(bracketEnd, len)).toString();
                        }
                    }
                    if (GameSettings.pagedOperatorText && isOperatorAllowed(columnCount)) {
                        currentItems = menuCommandsM;
                        if (priceLabelTemplate == null)
                            priceLabelTemplate = languageOptions[7];
                        updateProductName();
                        screenText = getProfileText(0, columnCount, languageNames[languageIndex]);
                        if (screenText.length() == 0) {
                            updateTemplateText();
                            screenText = languageOptions[41];
                        }
                        if (GameSettings.upperCaseText) {
                            screenText = screenText.toUpperCase();
                            if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                                screenText = stripAccents(screenText);
                        }
                        screenText = wrapToWidth(screenText, textAreaWidth, 1000);
                        // pageBreaks is sized by page count, so index 0 always exists. countPages
                        // must return at least 1.
                        pageBreaks = new int[countPages(screenText, pageLineCount)];
                        pageBreaks[0] = 0;
                        pageStart = 0;
                        pageNumber = 1;
                        if (pageBreaks.length > 1) {
                            for (int k2 = 2; k2 <= pageBreaks.length; k2++)
                                pageBreaks[k2 - 1] = findLineEnd(screenText, pageBreaks[k2 - 2], pageLineCount);

                            pageEnd = pageBreaks[1];
                            setSoftKeys(3, 1);
                        } else {
                            pageEnd = screenText.length();
                            setSoftKeys(3, -1);
                        }
                    } else {
                        pageStart = 0;
                        pageEnd = screenText.length();
                        if (!isGlClubItem(columnCount) && !GameSettings.clubOnly)
                            if (turkeyOnlyProfiles)
                                currentItems = menuCommandsJ;
                            else if (GameSettings.showInfoCommand)
                                currentItems = menuCommandsH;
                            else
                                currentItems = menuCommandsG;
                        else if (flagZ && !returnToMenu)
                            if (turkeyOnlyProfiles)
                                currentItems = menuCommandsJ;
                            else if (GameSettings.showInfoCommand)
                                currentItems = menuCommandsH;
                            else
                                currentItems = menuCommandsG;
                        else
                            currentItems = menuCommandsL;
                        if (priceLabelTemplate == null)
                            priceLabelTemplate = languageOptions[7];
                        updateProductName();
                        if (turkeyOnlyProfiles)
                            setSoftKeys(4, 0);
                        else
                            setSoftKeys(3, 0);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        if (GameSettings.pagedOperatorText && pageNumber > 1 && isOperatorAllowed(columnCount)) {
                            setSoftKeys(3, 1);
                            pageNumber--;
                        } else {
                            // Back defaults to the main screen. The branches below return to the
                            // carrier, menu or country list when those lists were actually shown.
                            int nextState = 9;
                            if (!turkeyOnlyProfiles) {
                                if (profileTable.length > 1 && (autoDetectedIndex == -1 || autoDetectedIndex != -1 && GameSettings.allowCountryChange) && (detectedProfile == -1 || detectedProfile != -1 && countryTable.length > 1)) {
                                    if (detectedProfile == -1 && carrierNames.length > 1) {
                                        if (!useNewOperatorScreen)
                                            nextState = 5;
                                        else
                                            nextState = 6;
                                    } else {
                                        if (countriesFiltered)
                                            countrySwapped = true;
                                        nextState = 4;
                                    }
                                } else if (demoTimeUp && demoOverShown)
                                    nextState = 23;
                            } else
                                nextState = 35;
                            runStateAction(nextState, 0);
                        }
                    processKeyAction();
                    // Visible range is recomputed every update from pageNumber. Right-to-left text
                    // uses reversed bounds.
                    if (arabicLayout && pageBreaks != null && pageBreaks.length > 1) {
                        if (screenText != null)
                            pageStart = screenText.length();
                        pageEnd = 0;
                    } else {
                        pageStart = 0;
                        if (screenText != null)
                            pageEnd = screenText.length();
                    }
                    if (pageBreaks != null && pageBreaks.length > 1) {
                        if (pageNumber > 1)
                            pageStart = pageBreaks[pageNumber - 1];
                        if (pageNumber < pageBreaks.length)
                            pageEnd = pageBreaks[pageNumber];
                    }
                } else if (iSub == 2) {
                    // Middle pages of paged operator text are drawn without commands; the last
                    // page shows them.
                    if (GameSettings.pagedOperatorText && pageBreaks != null && pageNumber != pageBreaks.length && pageBreaks.length != 1 && isOperatorAllowed(columnCount)) {
                        drawMenuPageEx(null, null, 0, screenText.substring(pageStart, pageEnd), false, true, true, hasBogofOffer(columnCount), 1);
                        setSoftKeys(3, 1);
                    } else {
                        String pageText = screenText;
                        if (GameSettings.pagedOperatorText && isOperatorAllowed(columnCount))
                            pageText = screenText.substring(pageStart, pageEnd);
                        drawMenuPageEx(currentItems, languageOptions, 5, pageText, false, false, true, hasBogofOffer(columnCount), 1);
                    }
                }
                break;

            case 11: // '\013'
                if (iSub == 0) {
                    screenText = languageOptions[57];
                    setSoftKeys(3, -1);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        if (GameSettings.showInfoCommand && previousMenu == 10)
                            runStateAction(10, 0);
                        else
                            runStateAction(9, 0);
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, screenText, false, false);
                }
                break;

            case 12: // '\f'
            case 29: // '\035'
                if (iSub == 0) {
                    currentItems = null;
                    if (currentMenu == 29) {
                        screenText = languageOptions[55];
                    } else {
                        screenText = getProfileText(0, columnCount, languageNames[languageIndex]);
                        if (screenText.length() == 0) {
                            updateTemplateText();
                            screenText = languageOptions[41];
                        }
                        boolean flag3 = false;
                        for (int l5 = 0; !flag3 && l5 < GameSettings.specialTextProfiles.length; l5++)
                            if (String.valueOf(GameSettings.specialTextProfiles[l5]).equals(profileTable[columnCount][0]))
                                flag3 = true;
                        // Special profiles use the dedicated paged text state (36) unless the
                        // flagZ path without a return applies.
                        if (flag3 && (!flagZ || returnToMenu)) {
                            runStateAction(36, 0);
                            break;
                        }
                    }
                    if (GameSettings.upperCaseText) {
                        screenText = screenText.toUpperCase();
                        // Accents are stripped only for France in the offer state. The other
                        // states test the language code "FR".
                        if (currentMenu == 12 && countryTable[countryChoice][0] != null && countryTable[countryChoice][0].equalsIgnoreCase("France"))
                            screenText = stripAccents(screenText);
                    }
                    lineHeightMode = 1;
                    if (screenText.indexOf("(BULLET)") != -1) {
                        screenText = replaceAll(screenText, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    screenText = replaceAll(screenText, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    screenText = replaceAll(screenText, "(FONT_RED_END)", fontRedEndMarker);
                    if (columnCount >= 0)
                        arabicLayout = profileTable[columnCount][14].substring(1, 3).equalsIgnoreCase("AR");
                    wrappedText = wrapToWidth(screenText, textAreaWidth, 1000);
                    pageBreaks = new int[countPages(wrappedText, pageLineCount)];
                    // In a right-to-left profile the first page boundary starts at the last
                    // character, and pageStart/pageEnd are later read in reverse. That is why
                    // paint uses substring(pageEnd, pageStart) when arabicLayout is set.
                    if (arabicLayout && pageBreaks.length > 1) {
                        pageBreaks[0] = wrappedText.length() - 1;
                        pageStart = wrappedText.length();
                    } else {
                        pageBreaks[0] = 0;
                        pageStart = 0;
                    }
                    pageNumber = 1;
                    if (pageBreaks.length > 1) {
                        // Each page start is derived from the previous one by findLineEnd, so the
                        // array must be filled in ascending order. Index 0 is seeded before the
                        // loop.
                        for (int l2 = 2; l2 <= pageBreaks.length; l2++)
                            pageBreaks[l2 - 1] = findLineEnd(wrappedText, pageBreaks[l2 - 2], pageLineCount);

                        pageEnd = pageBreaks[1];
                        setSoftKeys(3, 1);
                    } else {
                        pageEnd = wrappedText.length();
                        setSoftKeys(3, -1);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        // Page counter range: 1..pageBreaks.length. pageBreaks[i] holds the
                        // start offset of page i+1, so page n spans pageBreaks[n-1] up to
                        // pageBreaks[n], or the text end on the last page.
                        if (pageNumber != pageBreaks.length)
                            pageNumber++;
                        if (pageNumber == pageBreaks.length || pageBreaks.length == 1)
                            setSoftKeys(3, -1);
                        else
                            setSoftKeys(3, 1);
                    } else if (pendingAction == 2) {
                        if (pageNumber > 1 && pageBreaks.length > 1) {
                            setSoftKeys(3, 1);
                        } else {
                            // Leaving restores the layout direction of the UI language, not the
                            // profile.
                            arabicLayout = languageNames[languageIndex].equalsIgnoreCase("AR");
                            if (previousMenu == 13)
                                runStateAction(13, 0);
                            else if (currentMenu == 12)
                                if (!useNewOperatorScreen)
                                    runStateAction(10, 0);
                                else
                                    runStateAction(6, 0);
                            else
                                runStateAction(9, 0);
                        }
                        // pageNumber is decremented even after a transition away. On page 1 it
                        // drops to 0, and the next entry into a paged state resets it to 1.
                        pageNumber--;
                    }
                    if (arabicLayout && pageBreaks.length > 1) {
                        pageStart = wrappedText.length();
                        pageEnd = 0;
                    } else {
                        pageStart = 0;
                        pageEnd = wrappedText.length();
                    }
                    if (pageBreaks.length > 1) {
                        if (pageNumber > 1)
                            pageStart = pageBreaks[pageNumber - 1];
                        if (pageNumber < pageBreaks.length)
                            pageEnd = pageBreaks[pageNumber];
                    }
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, isOperatorAllowed(columnCount) ? "" : screenText, false, true);
                    String pageText = "";
                    // The bounds are swapped for right-to-left text so that substring still
                    // receives start <= end.
                    if (arabicLayout && pageBreaks.length > 1)
                        pageText = wrappedText.substring(pageEnd, pageStart);
                    else
                        pageText = wrappedText.substring(pageStart, pageEnd);
                    // The band between the header (contentTop + operatorLogoHeight) and the soft-key bar
                    // is halved, so the page text is centred vertically in the space left over.
                    // The bar height is the bottom button image when hasBottomButtons is set,
                    // otherwise fontHeight, plus 2 pixels of padding on each side.
                    int textY = screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) + 2) - (contentTop + operatorLogoHeight);
                    textY = contentTop + operatorLogoHeight + (textY >> 1);
                    drawStringLayout(pageText, graphics, textAreaWidth, screenWidth >> 1, textY, 3, pageLineCount, lineHeightMode);
                }
                break;

            case 13: // '\r'
                if (iSub == 0) {
                    // Confirmation is skipped when it is disabled, or on the flagZ path that does
                    // not return to the menu.
                    if (!GameSettings.confirmPurchase || flagZ && !returnToMenu) {
                        runStateAction(12, 0);
                        break;
                    }
                    currentItems = cancelCommands;
                    if (priceTemplate == null)
                        priceTemplate = languageOptions[18];
                    // The untouched template is kept in priceTemplate, so each visit substitutes
                    // the current price rather than an already-filled string.
                    languageOptions[18] = replaceFirst(priceTemplate, "(PRICE)", buildMenuTitle(columnCount));
                    screenText = languageOptions[40];
                    setSoftKeys(3, -1);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        runStateAction(10, 0);
                        break;
                    }
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 14: // '\016'
                if (iSub == 0) {
                    // Club-only builds send non-club items straight to the fallback billing option
                    // and back to the offer.
                    if (GameSettings.clubOnly && !isGlClubItem(columnCount)) {
                        selectBillingOption(GameSettings.buyFallbackOption);
                        runStateAction(10, 0);
                        return;
                    }
                    String logoName = getClubLogoName(columnCount);
                    if (!resourceExists(logoName))
                        logoName = "GLClubLogo.png";
                    // The logo is reloaded only when its name changes.
                    if (!currentLogoName.equals(logoName)) {
                        glclubLogo = loadImage((new StringBuffer()).append("/").append(logoName).toString());
                        currentLogoName = logoName;
                    }
                    if (flagZ) {
                        // The first command is 16 for blocked profiles and 15 otherwise. The
                        // shared static array is modified in place.
                        if (isInBlockedList(columnCount))
                            glclubBuyCommands[0] = 16;
                        else
                            glclubBuyCommands[0] = 15;
                        currentItems = glclubBuyCommands;
                    } else {
                        if (isInBlockedList(columnCount))
                            glclubLegalCommands[0] = 16;
                        else
                            glclubLegalCommands[0] = 15;
                        boolean singleCommand = false;
                        for (int i = 0; i < GameSettings.singleCommandProfiles.length; i++)
                            if (String.valueOf(GameSettings.singleCommandProfiles[i]).equals(profileTable[columnCount][0]))
                                singleCommand = true;

                        if (true == singleCommand)
                            currentItems = (new int[]{
                                    glclubLegalCommands[0]
                            });
                        else
                            currentItems = glclubLegalCommands;
                    }
                    screenText = getClubTextPath(columnCount);
                    screenText = extractTagContent(screenText, "<glclub_buy_screen>", "</glclub_buy_screen>");
                    if (isEmpty(screenText)) {
                        screenText = getProfileText(3, columnCount, languageNames[languageIndex]);
                        if (isEmpty(screenText))
                            screenText = "USE GLCLUB TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                    }
                    lineHeightMode = 1;
                    if (screenText.indexOf("(BULLET)") != -1) {
                        screenText = replaceAll(screenText, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    screenText = replaceAll(screenText, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    screenText = replaceAll(screenText, "(FONT_RED_END)", fontRedEndMarker);
                    screenText = replaceFirst(screenText, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        int nextState = 10;
                        // Back returns to the main screen on the flagZ buy path, and to the offer
                        // otherwise.
                        if (currentItems == glclubBuyCommands)
                            nextState = 9;
                        runStateAction(nextState, 0);
                    }
                    processKeyAction();
                } else if (iSub == 2) {
                    setSoftKeys(3, 0);
                    drawMenuPageEx(currentItems, languageOptions, 5, screenText, false, false, true, false, lineHeightMode);
                }
                break;

            case 15: // '\017'
                if (iSub == 0) {
                    if (GameSettings.clubOnly && !isGlClubItem(columnCount)) {
                        selectBillingOption(GameSettings.legalFallbackOption);
                        runStateAction(10, 0);
                        return;
                    }
                    String logoName = getClubLogoName(columnCount);
                    if (!resourceExists(logoName))
                        logoName = "GLClubLogo.png";
                    if (!currentLogoName.equals(logoName)) {
                        glclubLogo = loadImage((new StringBuffer()).append("/").append(logoName).toString());
                        currentLogoName = logoName;
                    }
                    currentItems = null;
                    screenText = getClubTextPath(columnCount);
                    screenText = extractTagContent(screenText, "<glclub_legal>", "</glclub_legal>");
                    if (isEmpty(screenText))
                        screenText = getProfileText(4, columnCount, languageNames[languageIndex]);
                    lineHeightMode = 1;
                    if (screenText.indexOf("(BULLET)") != -1) {
                        screenText = replaceAll(screenText, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    // Missing legal text shows a fixed notice as a single page. Soft keys are left
                    // unchanged.
                    if (isEmpty(screenText)) {
                        screenText = "USE GLCLUB LEGAL TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                        if (GameSettings.upperCaseText) {
                            screenText = screenText.toUpperCase();
                            if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                                screenText = stripAccents(screenText);
                        }
                        wrappedText = wrapToWidth(screenText, textAreaWidth, 1000);
                        pageBreaks = new int[1];
                        pageBreaks[0] = 0;
                        pageStart = 0;
                        pageNumber = 1;
                        pageEnd = wrappedText.length();
                        break;
                    }
                    screenText = replaceAll(screenText, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    screenText = replaceAll(screenText, "(FONT_RED_END)", fontRedEndMarker);
                    screenText = replaceFirst(screenText, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    if (GameSettings.upperCaseText) {
                        screenText = screenText.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            screenText = stripAccents(screenText);
                    }
                    wrappedText = wrapToWidth(screenText, textAreaWidth, 1000);
                    pageBreaks = new int[countPages(wrappedText, pageLineCount)];
                    pageBreaks[0] = 0;
                    pageStart = 0;
                    pageNumber = 1;
                    if (pageBreaks.length > 1) {
                        for (int j2 = 2; j2 <= pageBreaks.length; j2++)
                            pageBreaks[j2 - 1] = findLineEnd(wrappedText, pageBreaks[j2 - 2], pageLineCount - 1);

                        pageEnd = pageBreaks[1];
                        setSoftKeys(3, 1);
                    } else {
                        int buttonHeight = buttonImages[0].getHeight();
                        // number of text lines left between the logo and the soft key bar
                        int linesBelowLogo = (screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) + 2) - (bottomMargin + glclubLogo.getHeight() + buttonHeight))
                                / (fontHeight + 2) - 1;
                        int pageCount = countPages(wrappedText, linesBelowLogo);
                        if (pageCount == 1) {
                            pageBreaks = new int[pageCount];
                            pageBreaks[0] = 0;
                            pageStart = 0;
                            pageNumber = 1;
                            pageEnd = wrappedText.length();
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            pageBreaks = new int[pageCount];
                            pageBreaks[0] = 0;
                            pageStart = 0;
                            pageNumber = 1;
                            for (int k2 = 2; k2 <= pageBreaks.length; k2++)
                                pageBreaks[k2 - 1] = findLineEnd(wrappedText, pageBreaks[k2 - 2], linesBelowLogo);

                            pageEnd = pageBreaks[1];
                            setSoftKeys(3, 1);
                        }
                    }
                } else if (iSub == 1) {
                    // The command row is shown only on the last page, or on a single page. Key
                    // actions are ignored until then, so an offer cannot be accepted without
                    // scrolling through the whole legal text.
                    if (currentItems == null || pageNumber != pageBreaks.length && pageBreaks.length != 1)
                        ;
                    else
                        processKeyAction();
                    if (pendingAction == 1) {
                        currentItems = null;
                        if (pageNumber != pageBreaks.length)
                            pageNumber++;
                        if (pageNumber == pageBreaks.length || pageBreaks.length == 1) {
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (pendingAction == 2) {
                        currentItems = null;
                        if (pageNumber > 1 && pageBreaks.length > 1)
                            setSoftKeys(3, 1);
                        else if (previousMenu == 13)
                            runStateAction(13, 0);
                        else
                            runStateAction(14, 0);
                        // As in the other paged states, pageNumber falls to 0 here when leaving
                        // from the first page. It only stays meaningful because entering a state
                        // resets it.
                        pageNumber--;
                    }
                    pageStart = 0;
                    pageEnd = wrappedText.length();
                    if (pageBreaks.length > 1) {
                        if (pageNumber > 1)
                            pageStart = pageBreaks[pageNumber - 1];
                        if (pageNumber < pageBreaks.length)
                            pageEnd = pageBreaks[pageNumber];
                    }
                } else if (iSub == 2 && canDraw) {
                    // On middle pages no commands are drawn. On the last page currentItems (set to
                    // anchors once the final page is reached) is drawn with the text.
                    if (pageNumber != pageBreaks.length && pageBreaks.length != 1) {
                        drawMenuPageEx(null, null, 0, screenText.substring(pageStart, pageEnd).trim(), false, false, true, false, lineHeightMode);
                    } else {
                        String s4 = screenText.substring(pageStart, pageEnd).trim();
                        drawMenuPageEx(currentItems, languageOptions, 5, s4, false, false, true, false, lineHeightMode);
                    }
                }
                break;

            case 16: // '\020'
                if (iSub == 0) {
                    boolean flag5 = false;
                    for (int k7 = 0; !flag5 && k7 < GameSettings.specialTextProfiles.length; k7++)
                        if (String.valueOf(GameSettings.specialTextProfiles[k7]).equals(profileTable[columnCount][0]))
                            flag5 = true;

                    // Special profiles use state 37 for this text.
                    if (flag5) {
                        runStateAction(37, 0);
                        break;
                    }
                    currentItems = null;
                    screenText = getClubTextPath(columnCount);
                    screenText = extractTagContent(screenText, "<glclub_more_legal>", "</glclub_more_legal>");
                    if (isEmpty(screenText)) {
                        screenText = getProfileText(5, columnCount, languageNames[languageIndex]);
                        if (isEmpty(screenText))
                            screenText = "USE GLCLUB MORE LEGAL TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                    }
                    screenText = replaceAll(screenText, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    screenText = replaceAll(screenText, "(FONT_RED_END)", fontRedEndMarker);
                    screenText = replaceFirst(screenText, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    lineHeightMode = 1;
                    if (screenText.indexOf("(BULLET)") != -1) {
                        screenText = replaceAll(screenText, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    if (GameSettings.upperCaseText) {
                        screenText = screenText.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            screenText = stripAccents(screenText);
                    }
                    wrappedText = wrapToWidth(screenText, textAreaWidth, 1000);
                    int pageLines = pageLineCount - 1;
                    pageBreaks = new int[countPages(wrappedText, pageLines)];
                    pageBreaks[0] = 0;
                    pageStart = 0;
                    pageNumber = 1;
                    if (pageBreaks.length > 1) {
                        for (int j7 = 2; j7 <= pageBreaks.length; j7++)
                            pageBreaks[j7 - 1] = findLineEnd(wrappedText, pageBreaks[j7 - 2], pageLines);

                        pageEnd = pageBreaks[1];
                        setSoftKeys(3, 1);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        if (pageNumber != pageBreaks.length)
                            pageNumber++;
                        if (pageNumber == pageBreaks.length || pageBreaks.length == 1)
                            setSoftKeys(3, -1);
                        else
                            setSoftKeys(3, 1);
                    } else if (pendingAction == 2) {
                        if (pageNumber > 1 && pageBreaks.length > 1)
                            setSoftKeys(3, 1);
                        else
                            runStateAction(14, 0);
                        pageNumber--;
                    }
                    pageStart = 0;
                    pageEnd = wrappedText.length();
                    if (pageBreaks.length > 1) {
                        if (pageNumber > 1)
                            pageStart = pageBreaks[pageNumber - 1];
                        if (pageNumber < pageBreaks.length)
                            pageEnd = pageBreaks[pageNumber];
                    }
                } else if (iSub == 2 && canDraw) {
                    drawMenuPageEx(null, null, 0, screenText.substring(pageStart, pageEnd).trim(), false, false, true, false, lineHeightMode);
                }
                break;

            case 17: // '\021'
                if (iSub == 0) {
                    inputBuffer = "";
                    // A fresh code is drawn on every entry, so backing out and returning
                    // invalidates the previous one.
                    activationCode = randomInRange(1000, 9999);
                    currentItems = null;
                    screenText = languageOptions[68];
                    screenText = replaceFirst(screenText, "(CODE)", activationCode);
                    setSoftKeys(3, -1);
                } else if (iSub == 1) {
                    // The soft key that confirms (mode 2) only appears while the typed digits
                    // match the generated code. A confirm press is acted on only in that branch,
                    // so a wrong code can never reach the sending state.
                    if (activationCode.equals(inputBuffer)) {
                        setSoftKeys(3, 2);
                        if (pendingAction == 1)
                            runStateAction(20, 0);
                    } else {
                        setSoftKeys(3, -1);
                    }
                    if (pendingAction == 2) {
                        // The code is cleared on back. Re-entering this state always generates a
                        // new one before it is compared again.
                        activationCode = null;
                        runStateAction(10, 0);
                    }
                    // Digits are appended after the comparison, so a match is detected on the
                    // frame after the last digit is typed.
                    appendDigit();
                    redrawRequested = true;
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, true, false);
                }
                break;

            case 18: // '\022'
                if (iSub == 0) {
                    screenText = languageOptions[69];
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        returnToMenu = false;
                        runStateAction(20, 0);
                    } else if (pendingAction == 2)
                        runStateAction(17, 0);
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 19: // '\023'
                if (iSub == 0) {
                    screenText = languageOptions[69];
                    currentItems = null;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    else if (pendingAction == 1)
                        runStateAction(20, 0);
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, screenText, false, false);
                }
                break;

            case 20: // '\024'
                if (iSub == 0) {
                    currentItems = null;
                    if (GameSettings.altSendingText) {
                        screenText = languageOptions[43];
                    } else {
                        screenText = languageOptions[42];
                    }
                    exitRequested = false;
                    // Sending starts on entry. Later frames either show the exit prompt
                    // (exitRequested) or move straight to the result state: 21 when flagZ is set,
                    // otherwise 22.
                    sendUnlockSms();
                    // Soft keys are removed while sending, so the user cannot leave mid-send.
                    setSoftKeys(-1, -1);
                } else if (exitRequested) {
                    drawMenuPage(null, languageOptions, 5, screenText, false, false);
                    if (!GameSettings.altSendingText)
                        drawLoadingBar();
                    else
                        drawSpinner();
                } else if (flagZ)
                    runStateAction(21, 0);
                else
                    runStateAction(22, 0);
                break;

            case 21: // '\025'
                if (iSub == 0) {
                    screenText = languageOptions[44];
                    screenText = replaceFirst(screenText, "(PROMO)", languageOptions[45]);
                    int l7 = screenText.indexOf('[');
                    if (hasBogofOffer(columnCount)) {
                        screenText = replaceFirst(screenText, "[", "");
                        screenText = replaceFirst(screenText, "]", "");
                    } else if (l7 != -1) {
                        int i10 = screenText.length();
                        int k9 = screenText.indexOf(']', l7) + 1;
                        if (k9 == 0)
                            k9 = i10;
                        screenText = (new StringBuffer()).append(screenText.substring(0, l7)).append(screenText.substring(k9, i10)).toString();
                    }
                    currentItems = codeZero;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    redrawRequested = true;
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 22: // '\026'
                if (iSub == 0) {
                    boolean flag6 = languageOptions[47].equalsIgnoreCase("EMPTY");
                    screenText = (new StringBuffer()).append(languageOptions[46]).append(!flag6 ? (new StringBuffer()).append(" ").append(languageOptions[47]).toString() : "").toString();
                    currentItems = codeTwenty;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    redrawRequested = true;
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 23: // '\027'
                if (iSub == 0) {
                    screenText = languageOptions[48];
                    // Entries from the code-entry screens (24 and 25) keep the previously stored
                    // displayable instead of overwriting it with this canvas.
                    if (previousMenu != 25 && previousMenu != 24)
                        currentDisplayable = display.getCurrent();
                    needsDemoRedraw = false;
                    if (setupFailed)
                        runStateAction(34, 0);
                    else if (flagZ)
                        currentItems = backCommandOnly;
                    else
                        currentItems = codeOne;
                    setSoftKeys(4, 0);
                    try {
                        // The short sleep gives the display time to switch before size and clip
                        // are read. An interrupt is ignored.
                        Thread.sleep(200L);
                    } catch (Exception exception) {
                    }
                    // show() is only forced when the canvas has not been initialised yet, or when
                    // graphics events are unsupported. Otherwise the canvas is assumed to already
                    // be current.
                    if (!initialized || !nokiaBackEventSupported)
                        show();
                    // Screen size and the graphics translation and clip are reset here because the
                    // game may have left them altered before handing control back.
                    setScreenSize(this.getWidth(), this.getHeight());
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    demoOverShown = true;
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 24: // '\030'
                if (iSub == 0) {
                    inputBuffer = "";
                    if (GameSettings.touchScreen)
                        runStateAction(25, 0);
                    else {
                        currentItems = null;
                        screenText = languageOptions[50];
                        if (GameSettings.showCodeHint) {
                            if (screenText != null && !screenText.equals(""))
                                screenText = (new StringBuffer()).append(screenText).append("\n\n").toString();
                            screenText = (new StringBuffer()).append(screenText).append(languageOptions[51]).toString();
                        }
                        if (hasBottomButtons || GameSettings.useCommands)
                            setSoftKeys(3, 0);
                        else
                            setSoftKeys(3, 27);
                    }
                } else if (iSub == 1) {
                    if (pendingAction == 2) {
                        if (demoTimeUp && demoOverShown) {
                            previousMenu = 24;
                            runStateAction(23, 0);
                        } else {
                            runStateAction(9, 0);
                        }
                    } else if (pendingAction == 1)
                        runStateAction(26, 0);
                    appendDigit();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, true, false);
                }
                break;

            case 25: // '\031'
                if (iSub == 0) {
                    inputBuffer = "";
                    currentItems = null;
                    screenText = languageOptions[49];
                    setSoftKeys(3, 2);
                } else if (iSub == 1) {
                    if (pendingAction == 1)
                        runStateAction(26, 0);
                    else if (pendingAction == 2)
                        if (demoTimeUp && demoOverShown) {
                            previousMenu = 25;
                            runStateAction(23, 0);
                        } else {
                            runStateAction(9, 0);
                        }
                    appendDigit();
                } else if (iSub == 2) {
                    drawMenuPage(null, null, 0, screenText, true, false);
                }
                break;

            case 26: // '\032'
                if (iSub == 0) {
                    // The result of code verification is kept in the public dialogShown flag as
                    // well as choosing the success (27) or failure (28) state.
                    dialogShown = verifyCode();
                    if (dialogShown)
                        runStateAction(27, 0);
                    else
                        runStateAction(28, 0);
                }
                break;

            case 27: // '\033'
                if (iSub == 0) {
                    debugMode2 = true;
                    screenText = languageOptions[52];
                    currentItems = codeNineteen;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 1) {
                        if (!GameSettings.keepDrawingAfterUnlock)
                            canDraw = false;
                    } else if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                    redrawRequested = true;
                } else if (iSub == 2 && !GameMidlet.started) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 28: // '\034'
                if (iSub == 0) {
                    screenText = languageOptions[53];
                    currentItems = codeTwentyOne;
                    setSoftKeys(4, 0);
                } else if (iSub == 1) {
                    if (pendingAction == 2)
                        runStateAction(35, 0);
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 30: // '\036'
                if (iSub == 0) {
                    currentItems = null;
                    screenText = languageOptions[54];
                    if (GameSettings.redrawOnStart) {
                        needsDemoRedraw = true;
                        repaint();
                    }
                    // The game starts immediately unless a stored unlock is required and absent.
                    if (!GameSettings.requireStoredUnlock || isUnlockedStored())
                        startGame();
                    setSoftKeys(-1, -1);
                } else if (iSub == 1) {
                    // The game is started again each update until it reports started, unless the
                    // demo has expired.
                    if (!GameMidlet.started && !demoTimeUp)
                        startGame();
                } else if (iSub == 2 && !GameMidlet.started) {
                    drawMenuPage(null, languageOptions, 5, screenText, false, false);
                }
                break;

            case 32: // ' '
                if (iSub == 0) {
                    log((new StringBuffer()).append("STATE_PLATFORM_REQUEST: midletFullVersion: ").append(clubUrl).toString());
                    if (null != clubUrl) {
                        // Mode 0 and mode 2 open the URL now. Mode 1 only sets failed.
                        switch (GameSettings.platformRequestMode) {
                            case 0: // '\0'
                                log("platformRequest() on paint()");
                                openPlatformUrl(clubUrl);
                                break;

                            case 1: // '\001'
                                failed = true;
                                break;

                            case 2: // '\002'
                                openPlatformUrl(clubUrl);
                                break;

                            default:
                                break;
                        }
                    } else {
                        // Without a URL, 34 is recorded in previousMenu before returning.
                        previousMenu = 34;
                    }
                    returnFromWap();
                }
                break;

            case 33: // '!'
                if (iSub == 0) {
                    // SMS profiles go to the Turkish-only prompt (19) or straight to sending. WAP
                    // profiles go to the platform request.
                    if (profileTable[columnCount][6].equals("SMS")) {
                        if (turkeyOnlyProfiles)
                            runStateAction(19, 0);
                        else {
                            returnToMenu = false;
                            runStateAction(20, 0);
                        }
                        break;
                    }
                    if (profileTable[columnCount][6].equals("WAP"))
                        runStateAction(32, 0);
                }
                break;

            case 34: // '"'
                if (iSub == 0) {
                    setupFailed = true;
                    languageIndex = defaultLanguageIndex;
                    if (demoTimeUp) {
                        screenText = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@PUBLISHER.EXAMPLE. TO PLAY THE DEMO AGAIN, RESTART THE APPLICATION";
                        currentItems = closeCommand;
                    } else {
                        screenText = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@PUBLISHER.EXAMPLE. YOU CAN STILL ENJOY THE DEMO";
                        currentItems = demoCommands;
                    }
                    loadSmsText(languageIndex);
                    // The demo is limited to five seconds on this path.
                    demoTimeLimit = 5000L;
                    updateTimestampText();
                    initCommands();
                    setSoftKeys(-1, 0);
                } else if (iSub == 1) {
                    processKeyAction();
                } else if (iSub == 2) {
                    drawMenuPage(currentItems, languageOptions, 5, screenText, false, false);
                }
                break;

            case 35: // '#'
                if (iSub == 0)
                    quit();
                break;

            case 36: // '$'
                if (iSub == 0) {
                    screenText = getProfileText(0, columnCount, languageNames[languageIndex]);
                    if (screenText.length() == 0) {
                        updateTemplateText();
                        screenText = languageOptions[41];
                    }
                    if (GameSettings.upperCaseText) {
                        screenText = screenText.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            screenText = stripAccents(screenText);
                    }
                    currentItems = null;
                    lineHeightMode = 1;
                    screenText = replaceFirst(screenText, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    wrappedText = wrapToWidth(screenText, textAreaWidth, 1000);
                    pageBreaks = new int[countPages(wrappedText, pageLineCount)];
                    pageBreaks[0] = 0;
                    pageStart = 0;
                    pageNumber = 1;
                    if (pageBreaks.length > 1) {
                        for (int i1 = 2; i1 <= pageBreaks.length; i1++)
                            pageBreaks[i1 - 1] = findLineEnd(wrappedText, pageBreaks[i1 - 2], pageLineCount);

                        pageEnd = pageBreaks[1];
                        setSoftKeys(3, 1);
                    } else {
                        int buttonHeight = buttonImages[0].getHeight();
                        int linesBelowLogo = (screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) + 2) - (bottomMargin + glclubLogo.getHeight() + buttonHeight))
                                / (fontHeight + 2) - 1;
                        int pageCount = countPages(wrappedText, linesBelowLogo);
                        if (pageCount == 1) {
                            pageBreaks = new int[pageCount];
                            pageBreaks[0] = 0;
                            pageStart = 0;
                            pageNumber = 1;
                            pageEnd = wrappedText.length();
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            pageBreaks = new int[pageCount];
                            pageBreaks[0] = 0;
                            pageStart = 0;
                            pageNumber = 1;
                            for (int i2 = 2; i2 <= pageBreaks.length; i2++)
                                pageBreaks[i2 - 1] = findLineEnd(wrappedText, pageBreaks[i2 - 2], linesBelowLogo);

                            pageEnd = pageBreaks[1];
                            setSoftKeys(3, 1);
                        }
                    }
                } else if (iSub == 1) {
                    // Commands only become active once the final page is reached; see the matching
                    // guard in the legal-text state.
                    if (currentItems == null || pageNumber != pageBreaks.length && pageBreaks.length != 1)
                        ;
                    else
                        processKeyAction();
                    if (pendingAction == 1) {
                        currentItems = null;
                        if (pageNumber != pageBreaks.length)
                            pageNumber++;
                        if (pageNumber == pageBreaks.length || pageBreaks.length == 1) {
                            // The last page of this text uses menuCommandsK, whose only command is
                            // okKeyIndex.
                            currentItems = menuCommandsK;
                            setSoftKeys(3, 0);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (pendingAction == 2) {
                        currentItems = null;
                        if (pageNumber > 1 && pageBreaks.length > 1)
                            setSoftKeys(3, 1);
                        else
                            runStateAction(13, 0);
                        pageNumber--;
                    }
                    pageStart = 0;
                    pageEnd = wrappedText.length();
                    if (pageBreaks.length > 1) {
                        if (pageNumber > 1)
                            pageStart = pageBreaks[pageNumber - 1];
                        if (pageNumber < pageBreaks.length)
                            pageEnd = pageBreaks[pageNumber];
                    }
                } else if (iSub == 2 && canDraw) {
                    if (pageNumber != pageBreaks.length && pageBreaks.length != 1) {
                        drawMenuPageEx(null, null, 0, screenText.substring(pageStart, pageEnd).trim(), false, false, true, false, lineHeightMode);
                    } else {
                        String s53 = screenText.substring(pageStart, pageEnd).trim();
                        drawMenuPageEx(currentItems, languageOptions, 5, s53, false, false, true, false, lineHeightMode);
                    }
                }
                break;

            case 37: // '%'
                if (iSub == 0) {
                    currentItems = null;
                    screenText = getClubTextPath(columnCount);
                    screenText = extractTagContent(screenText, "<glclub_more_legal>", "</glclub_more_legal>");
                    if (isEmpty(screenText)) {
                        screenText = getProfileText(5, columnCount, languageNames[languageIndex]);
                        if (isEmpty(screenText))
                            screenText = "USE GLCLUB MORE LEGAL TEXT FROM SPREADSHEET NOT IMPLEMENTED.";
                    }
                    screenText = replaceAll(screenText, "(FONT_RED_BEGIN)", fontRedBeginMarker);
                    screenText = replaceAll(screenText, "(FONT_RED_END)", fontRedEndMarker);
                    screenText = replaceFirst(screenText, "(SERVER_NUMBER)", profileTable[columnCount][12]);
                    lineHeightMode = 1;
                    if (screenText.indexOf("(BULLET)") != -1) {
                        screenText = replaceAll(screenText, "(BULLET)", altMarker);
                        lineHeightMode = 4;
                    }
                    if (GameSettings.upperCaseText) {
                        screenText = screenText.toUpperCase();
                        if (languageNames[languageIndex].equalsIgnoreCase("FR"))
                            screenText = stripAccents(screenText);
                    }
                    wrappedText = wrapToWidth(screenText, textAreaWidth, 1000);
                    int pageLines = pageLineCount - 1;
                    pageBreaks = new int[countPages(wrappedText, pageLines)];
                    pageBreaks[0] = 0;
                    pageStart = 0;
                    pageNumber = 1;
                    if (pageBreaks.length > 1) {
                        for (int k1 = 2; k1 <= pageBreaks.length; k1++)
                            pageBreaks[k1 - 1] = findLineEnd(wrappedText, pageBreaks[k1 - 2], pageLines);

                        pageEnd = pageBreaks[1];
                        setSoftKeys(3, 1);
                    } else {
                        int buttonHeight = buttonImages[0].getHeight();
                        int linesBelowLogo = (screenHeight - (2 + (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) + 2) - (bottomMargin + glclubLogo.getHeight() + buttonHeight))
                                / (fontHeight + 2) - 1;
                        int pageCount = countPages(wrappedText, linesBelowLogo);
                        if (pageCount == 1) {
                            pageBreaks = new int[pageCount];
                            pageBreaks[0] = 0;
                            pageStart = 0;
                            pageNumber = 1;
                            pageEnd = wrappedText.length();
                            currentItems = anchors;
                            setSoftKeys(3, 0);
                        } else {
                            pageBreaks = new int[pageCount];
                            pageBreaks[0] = 0;
                            pageStart = 0;
                            pageNumber = 1;
                            for (int j2 = 2; j2 <= pageBreaks.length; j2++)
                                pageBreaks[j2 - 1] = findLineEnd(wrappedText, pageBreaks[j2 - 2], linesBelowLogo);

                            pageEnd = pageBreaks[1];
                            setSoftKeys(3, 1);
                        }
                    }
                } else if (iSub == 1) {
                    // Same last-page gate as the other paged legal states; earlier pages only
                    // accept page navigation.
                    if (currentItems == null || pageNumber != pageBreaks.length && pageBreaks.length != 1)
                        ;
                    else
                        processKeyAction();
                    if (pendingAction == 1) {
                        currentItems = null;
                        if (pageNumber != pageBreaks.length)
                            pageNumber++;
                        if (pageNumber == pageBreaks.length || pageBreaks.length == 1) {
                            currentItems = okCommandOnly;
                            setSoftKeys(3, 0);
                        } else {
                            setSoftKeys(3, 1);
                        }
                    } else if (pendingAction == 2) {
                        currentItems = null;
                        if (pageNumber > 1 && pageBreaks.length > 1)
                            setSoftKeys(3, 1);
                        else
                            runStateAction(14, 0);
                        pageNumber--;
                    }
                    pageStart = 0;
                    pageEnd = wrappedText.length();
                    if (pageBreaks.length > 1) {
                        if (pageNumber > 1)
                            pageStart = pageBreaks[pageNumber - 1];
                        if (pageNumber < pageBreaks.length)
                            pageEnd = pageBreaks[pageNumber];
                    }
                } else if (iSub == 2 && canDraw) {
                    if (pageNumber != pageBreaks.length && pageBreaks.length != 1) {
                        drawMenuPageEx(null, null, 0, screenText.substring(pageStart, pageEnd).trim(), false, false, true, false, lineHeightMode);
                    } else {
                        String s5 = screenText.substring(pageStart, pageEnd).trim();
                        drawMenuPageEx(currentItems, languageOptions, 5, s5, false, false, true, false, lineHeightMode);
                    }
                }
                break;

            default:
                break;
        }
        // Cleared once per call, so a key action is consumed by exactly one state update. Nested
        // transitions also clear it, so the caller sees 0 after it has transitioned.
        pendingAction = 0;
    }

	private void processKeyAction() {
		if (pendingAction == 0)
			return;
		switch (pendingAction) {
		case 1:
			if (GameSettings.rememberMenuPosition) {
				pushNavState();
			}

			previousMenu = currentMenu;

			switch (currentMenu) {
			case 4:
				if (currentMenuLabels[cursorPos].equalsIgnoreCase(languageOptions[29])) {
					countrySwapped = true;
					runStateAction(4, 0);
				}

				else if (currentMenuLabels[cursorPos].equalsIgnoreCase(languageOptions[30])) {
					runStateAction(32, 0);
				}

				else {
					countryChoice = findCountryIndex(currentMenuLabels[cursorPos]);
				}
				return;

			case 5:
			case 6:
				carrierIndex = currentItems[cursorPos];
				return;

			case 7:
				log((new StringBuffer()).append("currentMenuTexts[currentMenuPosition]: ").append(currentMenuLabels[cursorPos]).toString());
				log((new StringBuffer()).append("currentLanguage: ").append(languageIndex).toString());
				languageIndex = findLanguageIndex(currentMenuLabels[cursorPos]);
				log((new StringBuffer()).append("currentLanguage: ").append(languageIndex).toString());
				saveLanguage();
				return;

			case 27:
				if (currentItems[cursorPos] == 18) {
					destroyRequested = true;
				}

			// Case 27 falls through into case 10 on purpose, so selecting item 18 sets
			// destroyRequested and then runs the case 10 logic with that flag set, which skips the
			// stepwise confirmation.
			case 10:
				if (GameSettings.pagedOperatorText && !destroyRequested && isOperatorAllowed(columnCount)) {
					boolean flag = false;
					// Stepwise confirmation advances pageNumber once per press until it reaches
					// pageBreaks.length; a further press sets flag, which lets the purchase
					// continue past this block.
					if (pageNumber < pageBreaks.length)
						pageNumber++;
					else
						flag = true;
					// With a single digit value the final soft key labels show on the first press,
					// and the press after that proceeds to purchase.
					if (pageNumber == pageBreaks.length || pageBreaks.length == 1) {
						setSoftKeys(3, 2);
						if (!flag)
							return;
					} else {
						setSoftKeys(3, 1);
						return;
					}
				}

				// Item 11 opens a confirmation screen, except when the operator name in column 1
				// contains "GLClub"; in that case it falls through to the generic actionCodes
				// dispatch.
				if (currentItems[cursorPos] == 11 && profileTable[columnCount][1].indexOf("GLClub") == -1) {
					if (GameSettings.altConfirmScreen) {
						runStateAction(13, 0);
					} else {
						runStateAction(12, 0);
					}
					return;
				}
				break;

			case 14:
				if (cursorPos == 0) {
					returnToMenu = true;
					runStateAction(20, 0);
				} else if (cursorPos == 1) {
					runStateAction(15, 0);
				} else if (currentItems == glclubBuyCommands && cursorPos == 2) {
					runStateAction(35, 0);
				}
				return;

			case 15:
				if (currentItems != null) {
					if (cursorPos == 0) {
						if (currentItems[cursorPos] == 17) {
							String s = null;
							if (isClubAvailable(columnCount, languageIndex)) {
								if (GameSettings.useJadLegalUrl) {
									s = getLegalLink(columnCount, 0);
								} else {
									s = getLegalLink(columnCount, 1);
								}
								openPlatformUrl(s);
							} else {
								runStateAction(16, 0);
							}
						} else if (currentItems[cursorPos] == 15) {
							returnToMenu = true;
							runStateAction(20, 0);
						}
					}
				}
				return;
			}

			// Menus that did not return above fall through to here: the selected item id indexes
			// actionCodes, so every id placed in currentItems must be below actionCodes.length
			// (26) to avoid an out-of-bounds read.
			selectedItemId = currentItems[cursorPos];
			runStateAction(actionCodes[selectedItemId], 0);
			break;

		case 3:
			if (cursorPos > 0) {
				cursorPos--;
				// firstVisibleItem is the index of the first visible row; moving the cursor above it
				// scrolls the window up by one row.
				if (cursorPos < firstVisibleItem) {
					firstVisibleItem--;
					return;
				}
				break;
			}

			if (cursorPos == 0 && GameSettings.wrapScroll) {
				cursorPos = currentItems.length - 1;
				// Wrapping to the last item scrolls so that the last visibleRows rows are visible,
				// e.g. 10 items with visibleRows 3 gives firstVisibleItem 7.
				if (cursorPos > (visibleRows - 1) + firstVisibleItem) {
					firstVisibleItem = currentItems.length - visibleRows;
				}
			}
			break;

		case 4:
			if (cursorPos < currentItems.length - 1) {
				cursorPos++;
				// visibleRows is the number of visible rows; the cursor moving past firstVisibleItem +
				// visibleRows - 1 scrolls the window down by one.
				if (cursorPos > (visibleRows - 1) + firstVisibleItem) {
					firstVisibleItem++;
					return;
				}
				break;
			}

			if (cursorPos == currentItems.length - 1 && GameSettings.wrapScroll) {
				cursorPos = 0;
				firstVisibleItem = 0;
			}
			break;
		}
	}

	/**
	 * Makes the given profile row the selected one (club-only builds, for a profile that is not a
	 * club item).
	 */
	private void selectBillingOption(int profileRow) {
		columnCount = profileRow;
	}

	private void startGame() {
		GameMidlet.gameRunning = true;
		unloadImages();
		if (!GameSettings.embeddedMode && currentDisplayable != null)
			display.setCurrent(currentDisplayable);
		if (!GameSettings.embeddedMode) {
			try {
				if (GameSettings.pauseBeforeStart)
					GameMidlet.instance.pauseApp();
				GameMidlet.instance.startApp();
			} catch (MIDletStateChangeException _ex) {
			}
		}

		// A stored trial count of -1 means there is no limit, so the counter is only decremented
		// when a value exists.
		int i = getStoredTrials();
		if (i != -1) {
			writeRecordStore(rmsKeyNames[4], String.valueOf(i - 1));
		}

		log("Wrapped GAME Started!");

		if (GameSettings.embeddedMode) {
			debugMode = true;
			demoRunning = false;
			canDraw = true;
			lastPlayTime = 0L;
			startTime = System.currentTimeMillis();
		}

		// Unlocked copies skip the demo countdown entirely.
		if (isUnlockedStored()) {
			return;
		}

		if (!GameSettings.embeddedMode || (GameSettings.embeddedMode && GameSettings.embeddedDemoTimer)) {
			if (GameSettings.useThreadedTimer)
				ThreadedDemoTimer.startCountdown(demoTimeLimit);
			else
				DemoTimer.startCountdown(demoTimeLimit);
		}
	}

	public void endDemo() {
		log("Demo Time ended!");
		GameMidlet.gameRunning = false;
		demoTimeUp = true;
		if (GameSettings.embeddedMode) {
			debugMode = false;
			demoRunning = true;
			demoMode = false;
		}

		if (false == GameSettings.keepImagesLoaded) {
			loadImages();
			loadFonts();
		}

		runStateAction(23, 0);
		repaint();
		// gameRunning is set to true just for the pauseApp call and then set back to false, so
		// pauseApp sees the game as running while the wrapper stays in control afterwards.
		if (GameSettings.pauseOnDemoEnd) {
			GameMidlet.gameRunning = true;
			GameMidlet.instance.pauseApp();
			GameMidlet.gameRunning = false;
		}
	}

	private void launchPurchase() {
		if (columnCount != -1) {
			if (profileTable[columnCount][6].equals("SMS")) {
				// SMS is sent on its own thread only when a locale was detected or the config
				// allows sending without one; otherwise the status is set to failure and sending
				// is enabled again.
				if (detectedLocale != null || GameSettings.allowSmsWithoutLocale || GameSettings.forceSms) {
					(new SmsSendThread(this)).start();
				} else {
					flagZ = false;
					failed = false;
					statusText = "SMS sent failed!";
					log(statusText);
					exitRequested = false;
					redrawRequested = true;
				}
			} else if (profileTable[columnCount][6].equals("WAP")) {
				log("platformRequest() called on Thread");
				openPlatformUrl(clubUrl);
			}
		} else {
			log("platformRequest() called on Thread");
			openPlatformUrl(clubUrl);
		}
	}

	private void openPlatformUrl(String s) {
		boolean flag = false;
		try {
			// Mode 2 stores the URL so it can be requested later instead of calling
			// platformRequest right away, and it always ends in quit().
			if (GameSettings.platformRequestMode == 2) {
				pendingWapUrl = s;
				wantsRestart = true;
				flag = true;
			} else {
				((MIDlet) GameMidlet.instance).platformRequest(s);
			}

			// Bit 1 of exitAfterRequestFlags quits after a request that succeeded; bit 2 quits
			// after a request that failed. In both failure paths returnFromWap runs first.
			if (hasBit(GameSettings.exitAfterRequestFlags, 1)) {
				flag = true;
			}
		} catch (ConnectionNotFoundException _ex) {
			if (hasBit(GameSettings.exitAfterRequestFlags, 2)) {
				flag = true;
			}

			returnFromWap();
		} catch (Exception _ex) {
			if (hasBit(GameSettings.exitAfterRequestFlags, 2)) {
				flag = true;
			}

			returnFromWap();
		}
		if (flag) {
			quit();
		}
	}

	public void returnFromWap() {
		// Only menu 32 is left this way; from any other menu the call does nothing.
		if (currentMenu == 32) {
			// If the WAP screen was opened from a filtered country list, the country swap is
			// requested again so the list is shown in its swapped form.
			if (previousMenu == 4 && countriesFiltered) {
				countrySwapped = true;
			}
			if (GameSettings.rememberMenuPosition) {
				popNavState();
			}

			runStateAction(previousMenu, 0);
		}
	}

	private String getJadProperty(String s) {
		return GameMidlet.instance.getAppProperty(s);
	}

	private String buildMenuTitle(int i) {
		String s = profileTable[i][4];
		// profileTable[i][4] must contain "(" or substring throws. suffix is the text from the first
		// "(" onward, e.g. "Farm(R)" gives name "Farm" and suffix "(R)", and "(R)" puts column 10 in
		// front of the name.
		String name = s.substring(0, s.indexOf("("));
		String suffix = s.substring(s.indexOf(name) + name.length(), s.length());
		String result = "";
		if (suffix.equalsIgnoreCase("(R)"))
			result = (new StringBuffer()).append(profileTable[i][10]).append(name).toString();
		else
			result = (new StringBuffer()).append(name).append(profileTable[i][10]).toString();
		return result;
	}

	private String replaceAll(String s, String target, String replacement) {
		String result = s;
		// Each pass replaces the first remaining match, so if replacement contains target the search index only
		// moves forward by one character each time.
		for (int i = result.indexOf(target, 0); i != -1; i = result.indexOf(target, i + 1))
			result = replaceFirst(result, target, replacement);

		return result;
	}

	private String replaceFirst(String s, String target, String replacement) {
		return replaceText(s, target, replacement, true);
	}

	private String replaceText(String s, String target, String replacement, boolean ignoreCase) {
		String result = s;
		int i = result.indexOf(target);
		// When ignoreCase is set and no exact match is found, a case-insensitive match is tried; the
		// replacement is inserted exactly as given.
		if (i == -1 && ignoreCase)
			i = result.toLowerCase().indexOf(target.toLowerCase());
		if (i != -1)
			result = (new StringBuffer()).append(result.substring(0, i)).append(replacement).append(
					result.substring(i + target.length(), result.length())).toString();
		return result;
	}

	private boolean isTextPresent(int i, int j, String s) {
		boolean present = false;
		parseProfileLanguageText(j, s);
		switch (i) {
		case 0:
			present = localizedTexts.length > 0 && !isEmpty(localizedTexts[0]);
			break;

		case 1:
			present = localizedTexts.length > 1 && !isEmpty(localizedTexts[1]);
			break;

		case 2:
			present = localizedTexts.length > 2 && !isEmpty(localizedTexts[2]);
			break;

		case 3:
			present = localizedTexts.length > 3 && !isEmpty(localizedTexts[3]);
			break;

		case 4:
			present = localizedTexts.length > 4 && !isEmpty(localizedTexts[4]);
			break;

		case 5:
			present = localizedTexts.length > 5 && !isEmpty(localizedTexts[5]);
			break;

		default:
			log((new StringBuffer()).append("isTextPresentInLanguage(...): textId ").append(i).append(
					" not valid.").toString());
			break;
		}
		return present;
	}

	public boolean resourceExists(String s) {
		InputStream inputstream = null;
		boolean exists = true;
		try {
			inputstream = getClass().getResourceAsStream(s);
			exists = inputstream != null;
		} catch (Exception _ex) {
			exists = false;
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception _ex) {
				}
			}
		}
		return exists;
	}

	public String extractTagContent(String s, String startTag, String endTag) {
		String result = "";
		String text = readResourceText(s);
		if (text.length() == 0)
			return "";
		int i = text.indexOf(startTag, 0);
		if (i == -1)
			return result;
		int j = text.indexOf(endTag, i + startTag.length());
		if (j == -1)
			return result;
		else
			return text.substring(i + startTag.length(), j);
	}

	public String readResourceText(String s) {
		if (!resourceExists(s))
			return "";
		InputStream inputstream = null;
		StringBuffer stringbuffer = new StringBuffer("");
		try {
			inputstream = getClass().getResourceAsStream(s);
			boolean atEnd;
			// Reads single bytes until end of stream and drops CR and LF, so the result is one
			// line with each byte mapped straight to a char and no charset decoding.
			do {
				int i = inputstream.read();
				atEnd = i == -1;
				if (atEnd)
					continue;
				i = (char) i;
				if (i != '\n' && i != '\r') {
					stringbuffer.append((char) i);
					atEnd = false;
				} else {
					atEnd = false;
				}
			} while (!atEnd);
		} catch (Exception _ex) {
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception _ex) {
				}
			}
		}
		return stringbuffer.toString();
	}

	public boolean showsUpperLogo(int i) {
		return i != 12 && i != 24 && i != 25 && i != 14 && i != 15 && i != 16 && i != 37;
	}

	public boolean isGlClubItem(int i) {
		return GameSettings.glclubEnabled && hasLegalLink(columnCount);
	}

	public boolean isGlclubMenu(int i) {
		return i == 14 || i == 15 || i == 16;
	}

	public boolean isInAllowedList(int i) {
		if (GameSettings.allowedOperatorIds == null || GameSettings.allowedOperatorIds.length == 0) {
			return false;
		}
		int j = Integer.parseInt(profileTable[columnCount][0]);
		boolean found = false;
		for (int k = 0; k < GameSettings.allowedOperatorIds.length; k++) {
			if (GameSettings.allowedOperatorIds[k] == j) {
				found = true;
				return found;
			}
		}

		return found;
	}

	private boolean isInBlockedList(int i) {
		if (GameSettings.blockedOperatorIds == null || GameSettings.blockedOperatorIds.length == 0) {
			return false;
		}
		int j = Integer.parseInt(profileTable[columnCount][0]);
		boolean found = false;
		for (int k = 0; k < GameSettings.blockedOperatorIds.length; k++) {
			if (GameSettings.blockedOperatorIds[k] == j) {
				found = true;
				return found;
			}
		}

		return found;
	}

	private boolean hasLegalLink(int i) {
		// The link is cached per profile row; a null result is not cached, so a missing link is
		// looked up again on every call.
		if (currentText != null && i == legalLinkProfile)
			return true;
		String s = null;
		if (GameSettings.useJadLegalUrl) {
			s = getLegalLink(i, 0);
		} else {
			s = getLegalLink(i, 1);
		}
		return s != null;
	}

	private String getLegalLink(int i, int j) {
		if (currentText != null && i == legalLinkProfile) {
			return currentText;
		}
		legalLinkProfile = i;

		currentText = null;
		String s = GameSettings.legalBaseUrl;
		// legalBaseUrl must not be empty, or charAt(-1) throws.
		if (GameSettings.legalBaseUrl.charAt(GameSettings.legalBaseUrl.length() - 1) != '/') {
			s = s.concat("/");
		}
		switch (j) {
		case 0:
			currentText = getJadProperty("SMS-GLClubLegalUrl");
			if (isEmpty(currentText)) {
				log("getGLClubLegalLink(...): getJadField(SMS-GLClubLegalUrlObject) returned a not valid info.");
				currentText = null;

			}
			break;

		case 1:
			String carrier = profileTable[i][3];
			if (carrier == null)
				break;
			int k = carrier.indexOf('(', 0);
			if (k == -1)
				break;
			int end = carrier.indexOf(')', k);
			if (end == -1)
				break;
			// A leading "(r)" group is skipped. After that the link is taken from the second "("
			// that follows; with no "(r)" group, k starts at -1 and the search begins at index 0.
			if (carrier.substring(k, end + 1).equalsIgnoreCase("(r)"))
				k = end;
			else
				k = -1;
			k = carrier.indexOf('(', k + 1);
			if (k < 0)
				break;
			k = carrier.indexOf('(', k + 1);
			if (k < 0)
				break;
			String path = carrier.substring(k + 1, carrier.indexOf(')', k + 1));
			if (isEmpty(path))
				break;
			// A relative path gets legalBaseUrl added in front; a value that already holds the
			// shop prefix is used as it stands.
			if (path.indexOf("http://wapshop.publisher.example/", 0) == -1)
				currentText = (new StringBuffer()).append(s).append(path).toString();
			else
				currentText = path;
			break;

		default:
			log("getGLClubLegalLink(...): bad searchType param value.");
			break;
		}
		if (currentText != null) {
			// Backslashes become forward slashes so paths from the profile form valid URLs.
			currentText = currentText.replace('\\', '/');
		}
		return currentText;
	}

	private void updateProductName() {
		int j = -1;

		languageOptions[7] = priceLabelTemplate;

		String s = languageOptions[7];

		String suffix = "";
		String name = "";
		// Names shorter than three characters cannot carry a suffix and always take the "(R)"
		// default.
		if (profileTable[columnCount][4].length() >= 3) {
			suffix = profileTable[columnCount][4].substring(profileTable[columnCount][4].length() - 3,
					profileTable[columnCount][4].length());
			name = profileTable[columnCount][4].substring(0, profileTable[columnCount][4].length() - 3);
		}

		// Without an explicit (L) or (R) suffix, the name is treated as right-aligned
		if (!suffix.equals("(R)") && !suffix.equals("(L)")) {
			suffix = "(R)";
			name = profileTable[columnCount][4];
		}
		j = s.indexOf("$");
		if (j != -1)
			if (suffix.equals("(L)")) {
				// With "(L)" the name comes before column 10 with no space; otherwise column 10
				// comes first, followed by a space and the name.
				s = (new StringBuffer()).append(s.substring(0, j)).append(name).append(profileTable[columnCount][10]).append(
						s.substring(j + "$".length(), s.length())).toString();
			} else {
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][10]).append(" ").append(
						name).append(s.substring(j + "$".length(), s.length())).toString();
			}
		languageOptions[7] = s;
	}

	private void updateTemplateText() {
		int j = -1;

		languageOptions[41] = baseTemplate;

		String s = languageOptions[41];

		String suffix = "";
		String name = "";
		if (profileTable[columnCount][4].length() >= 3) {
			suffix = profileTable[columnCount][4].substring(profileTable[columnCount][4].length() - 3,
					profileTable[columnCount][4].length());
			name = profileTable[columnCount][4].substring(0, profileTable[columnCount][4].length() - 3);
		}

		if (!suffix.equals("(R)") && !suffix.equals("(L)")) {
			suffix = "(R)";
			name = profileTable[columnCount][4];
		}

		j = s.indexOf("$1");
		if (j != -1) {
			if (suffix.equals("(L)")) {
				s = (new StringBuffer()).append(s.substring(0, j)).append(name).append(profileTable[columnCount][10]).append(
						s.substring(j + "$1".length(), s.length())).toString();
			} else {
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][10]).append(" ").append(
						name).append(s.substring(j + "$1".length(), s.length())).toString();
			}

		}

		j = s.indexOf("$2");
		if (j != -1) {
			if (suffix.equals("(L)")) {
				// The "(L)" branch inserts the full column 4, suffix included, rather than name.
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][4]).append(profileTable[columnCount][8]).append(s.substring(j + "$2".length(), s.length())).toString();
			} else {
				s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][8]).append(" ").append(name).append(
						s.substring(j + "$2".length(), s.length())).toString();
			}

		}

		j = s.indexOf("$3");
		if (j != -1) {
			s = (new StringBuffer()).append(s.substring(0, j)).append(profileTable[columnCount][9]).append(s.substring(j + "$3".length(), s.length())).toString();
		}

		j = s.indexOf("$4");
		if (j != -1) {
			s = (new StringBuffer()).append(s.substring(0, j)).append(smsBody).append(s.substring(j + "$4".length(), s.length())).toString();
		}

		languageOptions[41] = s;
	}

	private void updateTimestampText() {
		// The loop body does not depend on i; after the first pass there is no "$" left, so only
		// one replacement is ever made. The limit is shown in whole seconds, e.g. 300000 ms
		// becomes 300.
		for (int i = 0; i < languageCodes.length; i++) {
			int k = -1;
			String s = languageOptions[56];
			k = s.indexOf('$');
			if (k != -1) {
				String s1 = (new StringBuffer()).append(s.substring(0, k)).append(demoTimeLimit / 1000L).append(s.substring(k + 1, s.length())).toString();
				languageOptions[56] = s1;
			}
		}

	}

	// Returns the country table row whose prefix is the longest match for the detected locale
	private int findDetectedCountry() {
		if (detectedLocale == null)
			return -1;

		int iRet = -1;
		int iPrevLength = -1;

		for (int i = 0; i < countryTable.length; i++) {
			// The comparison starts at offset 1 of detectedLocale, so the first character is
			// ignored.
			if (!detectedLocale.startsWith(countryTable[i][1], 1))
				continue;

			// Strict comparison means that among prefixes of equal length the earliest row wins.
			if (iPrevLength < countryTable[i][1].length()) {
				iPrevLength = countryTable[i][1].length();
				iRet = i;
			}
		}

		return iRet;
	}

	
	private String[][] listCountries()
	{
		Vector vector = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			String country = profileTable[i][2];
			boolean duplicate = false;
			for(int j = 0; !duplicate && j < vector.size(); j++)
			{
				if(country.equalsIgnoreCase((String) vector.elementAt(j)))
					duplicate = true;
			}
			if(!duplicate)
				vector.addElement(profileTable[i][2]);
		}

		String[] countries = new String[vector.size()];
		vector.copyInto(countries);
		String[][] countriesConfig = new String[countries.length][2];
		int maxlen = 0;

		log("Countries: ");
		for(int i = 0; i < countries.length; i++)
		{
			// Entries look like Name(code:...) or Name(code)
			String entry = countries[i];
			int start = entry.indexOf('(');
			if(start != -1)
			{
				countriesConfig[i][0] = entry.substring(0, start);
				log("    countriesConfig[" + i + "][COUNTRY_NAME]: " + countriesConfig[i][0]);
				start += 1;
				int end = entry.indexOf(':', start);
				if(end == -1)
					end = entry.indexOf(')', start);
				if(end != -1)
				{
					countriesConfig[i][1] = entry.substring(start, end);
					log("    countriesConfig[" + i + "][COUNTRY_CODE]: " + countriesConfig[i][1]);
					// The longest matching code wins
					if(detectedLocale != null && detectedLocale.startsWith(countriesConfig[i][1], 1) && maxlen < end - start)
					{
						maxlen = end - start;
						autoDetectedIndex = i;
					}
				}
			}
			else
				countriesConfig[i][0] = entry;
		}

		log("    Auto-detected: " + (autoDetectedIndex == -1 ? "NONE" : countriesConfig[autoDetectedIndex][0]));

		return countriesConfig;
	}

	// Find index of a specific country in the roster
	private int findCountryIndex(String name)
	{
		if(countryTable == null || countryTable.length == 0)
			return -1;
		for(int i = 0; i < countryTable.length; i++)
		{
			if(countryTable[i][0].indexOf(name) != -1)
				return i;
		}

		return -1;
	}

	// Find index of a language by its display name
	private int findLanguageIndex(String name)
	{
		for(int i = 0; i < languageDisplayNames.length; i++)
		{
			if(name.equalsIgnoreCase(languageDisplayNames[i]))
				return i;
		}
		return -1;
	}

	// Returns the carrier names of a country in countryTable, or null when none should be listed.
	private String[] getCarrierNames(int index)
	{
		if(profileMode > 0 && !hasSavedLanguage)
		{
			int fileIndex = itemIds[index];
			String[] profiles = loadProfiles(fileIndex, profileLineCounts[fileIndex]);
			localizedTexts = null;
			if(!loadProfileConfiguration(defaultProfileIds, labels, profiles))
			{
				return null;
			}
		}
		return (getCarriersForCountry(countryTable[index][0]));
	}

	private String[] getCarriersForCountry(String country)
	{
		String mnc = SmsWrapperCanvas.getMnc();
		if(mnc != null && mnc.length() == 0)
			mnc = null;
		Vector vector = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(country) == -1 || (GameSettings.clubProfilesOnly && profileTable[i][1].indexOf("GLClub") == -1))
				continue;
			String carrier = profileTable[i][3];
			if(carrier == null)
				continue;
			int start = carrier.indexOf('(');
			if(start == -1)
				vector.addElement(carrier);
			else
				vector.addElement(carrier.substring(0, start));
			// Carrier entries look like Name(mnc1|mnc2...)
			do
			{
				if(start == -1 || mnc == null)
					break;
				start++;
				int end = carrier.indexOf('|', start);
				if(end == -1)
					end = carrier.indexOf(')', start);
				if(end == -1)
					break;
				if(mnc.equals(carrier.substring(start, end)))
				{
					detectedProfile = i;
					// Carrier detected from the MNC
					return (null);
				}
				start = end;
			}
			while(true);
		}
			if(GameSettings.clubProfilesOnly)
			{
				for(int i = 0; i < profileTable.length; i++)
				{
					if(profileTable[i][2].indexOf(country) == -1 )
						continue;
					
					String carrier = profileTable[i][3];
					if(carrier == null)
						continue;
					String carrierName ="";	
					int start = carrier.indexOf('(');
					if(start == -1)
						carrierName = carrier;
					else
						carrierName = carrier.substring(0, start);
					
					do
					{
						if(start == -1 || mnc == null)
							break;
						start++;
						int end = carrier.indexOf('|', start);
						if(end == -1)
							end = carrier.indexOf(')', start);
						if(end == -1)
							break;
						if(mnc.equals(carrier.substring(start, end)))
						{
							detectedProfile = i;
							// Carrier detected from the MNC
							return (null);
						}
						start = end;
					}
					while(true);
					if(!vector.contains(carrierName))
						vector.addElement(carrierName);
				}	
			}
		String[] carrierNames = new String[vector.size()];
		vector.copyInto(carrierNames);
		return (carrierNames);
	}

	private int[] getProfileIndexes(String country)
	{
		Vector indexes = new Vector();
		Vector carriers = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(country) == -1 || (GameSettings.clubProfilesOnly && profileTable[i][1].indexOf("GLClub") == -1))
				continue;
			String carrier = profileTable[i][3];
			if(carrier == null)
				continue;
			indexes.addElement(new Integer(i));
			int start = carrier.indexOf('(');
			if(start == -1)
				carriers.addElement(carrier);
			else
				carriers.addElement(carrier.substring(0, start));
		}
		if(GameSettings.clubProfilesOnly)
		{
			for(int i = 0; i < profileTable.length; i++)
			{
				if(profileTable[i][2].indexOf(country) == -1 )
					continue;
				
				String carrier = profileTable[i][3];
				if(carrier == null)
					continue;
				
				int start = carrier.indexOf('(');
				if(start != -1)
					carrier=carrier.substring(0, start);
				
				if(!carriers.contains(carrier))
					indexes.addElement(new Integer(i));
			}		
		}
		int[] indexesArray = new int[indexes.size()];
		for(int i = 0; i < indexesArray.length; i++)
			indexesArray[i] = ((Integer) indexes.elementAt(i)).intValue();
		return (indexesArray);
	}

	private String[] splitSemicolons(String s)
	{
		String[] ret = null;
		Vector v = new Vector();
		for(int i = 0; i < s.length();)
		{
			int next = s.indexOf(';', i);
			if(next == -1)
			{
				i = s.length();
			}
			else
			{
				v.addElement(s.substring(i, next));
				i = next + 1;
			}
		}
		ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	private int getProfileIndex()
	{
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(countryTable[countryChoice][0]) != -1 && profileTable[i][3].indexOf(carrierNames[carrierIndex]) != -1)
				return i;
		}
		log("getProfileIndex(): Error: no match for currentCountry and currentCarrier");
		return -1;
	}

	private String[] getCountryLanguageCodes(int index)
	{
		String country = countryTable[index][0];
		Vector v = new Vector();
		for(int i = 0; i < profileTable.length; i++)
		{
			if(profileTable[i][2].indexOf(country) == -1)
				continue;
			String texts = profileTable[i][14];
			for(int j = 0; j < texts.length();)
			{
				int start = texts.indexOf('[', j);
				if(start != -1)
				{
					String lcode = texts.substring(start + 1, texts.indexOf("]", start));
					boolean duplicate = false;
					for(int k = 0; !duplicate && k < v.size(); k++)
					{
						if(lcode.equalsIgnoreCase((String) v.elementAt(k)))
							duplicate = true;
					}
					if(!duplicate)
						v.addElement(lcode);
					j = start + 1;
					continue;
				}
				j = texts.length();
			}
		}
		String[] countryLanguageCodes = new String[v.size()];
		v.copyInto(countryLanguageCodes);

		log("Languages for " + country + " are");
		for(int i = 0; i < countryLanguageCodes.length; i++)
			log("    countryLanguageCodes[" + i + "]: " + countryLanguageCodes[i]);

		return (countryLanguageCodes);
	}

	// Detect system locale
	private String detectLocaleLanguage()
	{
		String match = "";
		String s = normalizeLocale(System.getProperty("microedition.locale"));
		String[] names = languageNames;
		if(names == null || names.length == 0)
			names = languageCodes;
		if(s != null)
		{
			s = s.toUpperCase();
			for(int i = 0; i < names.length; i++)
			{
				if(s.indexOf(names[i]) != -1)
				{
					match = names[i];
					break;
				}
			}
			if(match.equals(""))
				for(int i = 0; i < names.length; i++)
				{
					String paired = getPairedLanguage(names[i]);
					if(!paired.equals("") && s.indexOf(paired) != -1)
						return names[i];
				}
		}
		return match;
	}

	public static String normalizeLocale(String s)
	{
		if(s == null)
			return null;
		if(s.equalsIgnoreCase("zh-CN"))
			return "ZH";
		if(s.equalsIgnoreCase("zh-HK"))
			return "ZT";
		if(s.equalsIgnoreCase("zh-TW"))
			return "ZT";
		if(s.equalsIgnoreCase("BP"))
			return "BR";
		return (s);
	}

	
	private String[] mapCodesToNames(String[] codes)
	{
		String[] names = new String[codes.length];
		for(int i = 0; i < codes.length; i++)
		{
			for(int j = 0; j < languageNames.length; j++)
			{
				if(codes[i].equals(languageNames[j]))
					names[i] = languageDisplayNames[j];
			}
		}
		return names;
	}

	private String getStoredLanguage()
	{
		String language = readRecordStore(rmsKeyNames[3]);
		if(language != null)
			return (language);
		return ("");
	}

	private int getStoredTrials()
	{
		String trials = readRecordStore(rmsKeyNames[4]);
		if(trials != null)
		{
			return (Integer.parseInt(trials));
		}
		return (-1);
	}

	// Returns one of the profile's texts in the given language, or "" if unavailable.
	private String getProfileText(int textId, int profileIndex, String language)
	{
		String text = "";
		parseProfileLanguageText(profileIndex, language);
		if(!isTextPresent(textId, profileIndex, language))
			return text;
		switch(textId)
		{
			case 0:
				text = localizedTexts[0];
				break;
			case 1:
				text = localizedTexts[1];
				break;
			case 2:
				text = localizedTexts[2];
				break;
			case 3:
				text = localizedTexts[3];
				break;
			case 4:
				text = localizedTexts[4];
				break;
			case 5:
				text = localizedTexts[5];
				break;
			default:
				log("getProfileLanguageText(...): textId " + textId + " not valid.");
				break;
		}
		return text;
	}

	/* ************************************
	 * Splits the profile's texts for the given
	 * language into localizedTexts.
	 * ************************************/
	private void parseProfileLanguageText(int profileIndex, String language)
	{
		int start, end;
		log("parseProfileLanguageText(" + profileIndex + ", " + language + "):");

		// Texts are stored as [XX]Text1||Text2||..., one block per language.
		String lang = new StringBuffer().append("[").append(language).append("]").toString();

		// Texts are cached by profile index, not by language.
		if(localizedTexts != null && profileIndex == localizedTextsProfile)
		{
			log("already parsed, returning ...");
			return;
		}
		
		if(localizedTexts != null)
		{
			for(int t = 0; t < localizedTexts.length; t++)
				localizedTexts[t] = null;

			localizedTexts = null;
		}
		
		int left = 0, right = 0;
		left = profileTable[profileIndex][14].indexOf(lang);

		// Falls back to the first language block
		if(left == -1)
		{
			left = profileTable[profileIndex][14].indexOf(']');
			left += 1;
		}
		else
			left += lang.length();

		right = profileTable[profileIndex][14].indexOf('[', left);
		if(right == -1)
			right = profileTable[profileIndex][14].length();

		String textStr = profileTable[profileIndex][14].substring(left, right);

		if(textStr == null)
		{
			return;
		}

		log("Full language property text: " + textStr);

		// Count the texts, which are separated by "||".
		int textTokenCount = 1;
		start = textStr.indexOf("||");
		while(start != -1)
		{
			textTokenCount += 1;
			start = textStr.indexOf("||", start + "||".length());
		}

		log("textTokenCount: " + textTokenCount);
		localizedTexts = new String[textTokenCount];

		int i = 0,pos = 0;
		do
		{
			end = textStr.indexOf("||", pos);
			if(end != -1)
			{
			localizedTexts[i++] = textStr.substring(pos, end);
			pos = end + "||".length();
			}
			else
			{
				int p = textStr.length();
				if(pos < p && i < localizedTexts.length)
					localizedTexts[i] = textStr.substring(pos, p);
				break;
			}
		}
		while(true);

		// Replace the space placeholder
		for(int t = 0; t < localizedTexts.length; t++)
			localizedTexts[t] = replaceAll(localizedTexts[t], "(SPACE)", altRedEndMarker);
		localizedTextsProfile = profileIndex;
	}

	private String getStoredCode()
	{
		String code = readRecordStore(rmsKeyNames[2]);
		if(code != null)
			return (code);
		return ("");
	}

	private String randomInRange(int lower, int upper)
	{
		int t = (int) ((upper - lower + 1) * new Random().nextDouble() + lower);
		return String.valueOf(t);
	}

	public static boolean isUnlocked()
	{
		return (isUnlockedStored() || GameMidlet.fullVersion);
	}

	private static boolean isUnlockedStored()
	{
		String b = readRecordStore(rmsKeyNames[1]);
		if(b != null && b.equals("1"))
			return true;
		else
			return false;
	}

	public String getClubTextPath(int profileIndex)
	{
		return "/" + profileTable[profileIndex][0] + "_GLClubText";
	}

	public String getClubLogoName(int profileIndex)
	{
		return profileTable[profileIndex][0] + "_GLClubLogo.png";
	}

	public boolean isClubAvailable(int profileIndex, int currentLanguageIndex)
	{
		if (GameSettings.clubAlwaysAvailable) 
		{		   
			return true;
		}		
		
		if(resourceExists(getClubTextPath(columnCount)))
			return false;
		
		String clubText = getProfileText(5, profileIndex, languageNames[currentLanguageIndex]);
		
		if(!isEmpty(clubText))
		{
			return false;
		}	
		
		return true;
	}

	private static boolean isGlclubEnabled()
	{
		String b = readRecordStore(rmsKeyNames[5]);
		if(b != null && b.equals("1"))
			return true;
		else
			return false;
	}

	private boolean verifyCode()
	{
		int code = Integer.parseInt(unlockCode);

		// The expected input is the code XOR-ed with a fixed mask, unless unmasked
		if(inputBuffer.equals(String.valueOf(code ^ (GameSettings.debugUnlockCode ? 0 : 53412))))
		{
			writeRecordStore(rmsKeyNames[1], "1");
			return true;
		}
		else
			return false;
	}

	private boolean isSmsEnabled()
	{
		String b = readRecordStore(rmsKeyNames[0]);
		if(b != null && b.equals("1"))
			return true;
		else
			return false;
	}
	
	private boolean isBillTypeMo()
	{
		String b = readRecordStore(rmsKeyNames[6]);
		if(b != null && b.equals("MO"))
			return true;
		else
			return false;
	}

	private void drawGradientRect(Graphics g, int x, int y, int width, int height, int color1, int color2)
	{
		int r1, g1, b1;
		int r2, g2, b2;

		r1 = color1 >> 16;
		g1 = (color1 >> 8) & 0xff;
		b1 = (color1) & 0xff;

		r2 = color2 >> 16;
		g2 = (color2 >> 8) & 0xff;
		b2 = (color2) & 0xff;

		if(y + height > screenHeight)
			height = screenHeight - y;
		if(x + width > screenWidth)
			width = screenWidth - x;
		int drg = r2 - r1;
		int dgg = g2 - g1;
		int dbg = b2 - b1;

		r2 = r1;
		g2 = g1;
		b2 = b1;
		// Fades towards color2 at mid-screen, then back
		for(int i = y; i < y + height; i++)
		{
			int relative = 0;
			if(i < (screenHeight >> 1))
				relative = i;
			else if(i == (screenHeight >> 1))
			{
				relative = 0;
				r2 = r2 + drg;
				g2 = g2 + dgg;
				b2 = b2 + dbg;
			}
			else
				relative = (screenHeight >> 1) - i;
			g.setColor(r2 + (drg * relative) / (screenHeight >> 1), g2 + (dgg * relative) / (screenHeight >> 1), b2 + (dbg * relative) / (screenHeight >> 1));
			g.drawLine(x, i, x + width, i);
		}
	}

	private void drawButton(int centerX, int centerY, int width, boolean selected)
	{
		drawButtonBar(centerX, centerY, width, selected, 0);
	}

	private void drawButtonBar(int centerX, int centerY, int width, boolean selected, int visualFormatting)
	{
		int h = buttonImages[ 0 ].getHeight();
		int leftWidth = buttonImages[ 0 ].getWidth();
		int rightWidth = buttonImages[ 2 ].getWidth();
		int centerWidth = buttonImages[ 4 ].getWidth();

		int innerWidth = width - leftWidth - rightWidth;
		int n = innerWidth / centerWidth;
		int p0 = centerX - (innerWidth >> 1);

		int offset = (selected ? 1 : 0) + visualFormatting;

		graphics.drawImage(buttonImages[ 0 + offset ], p0, centerY, 10);
		for(int i = 0; i < n; i++)
		{
			graphics.drawImage(buttonImages[ 4 + offset ], p0, centerY, 6);
			p0 += centerWidth;
		}

		// Clipped piece for the remaining width
		int extraWidth = innerWidth - (centerWidth * n);
		if(extraWidth > 0)
		{
			graphics.setClip(p0, centerY - (h >> 1), extraWidth, h);
			graphics.drawImage(buttonImages[ 4 + offset ], p0, centerY, 6);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			p0 += extraWidth;
		}

		graphics.drawImage(buttonImages[ 2 + offset ], p0, centerY, 6);
	}

	private void drawText(String string, int centerX, int centerY, boolean selected)
	{
		drawTextLine(string, centerX, centerY, selected, 0);
	}

	private void drawTextLine(String string, int centerX, int centerY, boolean selected, int visualFormatting)
	{
		// Get button width for display
		if(highDetailUi)
		{
			int w = screenWidth - 10;
			if(currentMenu == 4 )
			{
				w = countryTextWidth;
			}
			else if (currentMenu == 5 || currentMenu == 6)	
				w = buttonWidth;
			else if(currentMenu == 10 && currentItems == menuCommandsL)
			{
				if( isInAllowedList( columnCount ) )
				{
					int textWidth = measureText(string, true);
					w = (languageIndex != -1) ? menuWidths[languageIndex] : menuWidths[defaultLanguageIndex];
					if (textWidth > w)
						w = textWidth;
				}
			}
			else		
				w = (languageIndex != -1) ? menuWidths[languageIndex] : menuWidths[defaultLanguageIndex];
			// CLIP THE SIZE!					
			int maxWidth = screenWidth - 10;
			w = (w < maxWidth) ? w : maxWidth;

			drawButtonBar(screenWidth >> 1, centerY, w + (selected ? 10 : 0), selected, visualFormatting);
		}
		else
		{

			if(visualFormatting == 6)
			{
				graphics.setColor( 0xFF0000 );
				graphics.fillRect(0 , centerY - (rowHeight >> 1), screenWidth, rowHeight );
			}

			if(selected)
			{
				graphics.setColor( 0xFF6D20 );
				graphics.fillRect(0 , centerY - (rowHeight >> 1), screenWidth, rowHeight );
			}

		}

			if(GameSettings.upperCaseText)
			{
					string = string.toUpperCase();
					
					if( languageIndex >= 0 && languageNames[ languageIndex ].equalsIgnoreCase("FR") )
						string = stripAccents( string );
			 }
		drawStringLayout(string, graphics , screenWidth, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER,1,1);
	}

    public static String[] choiceValues = null;
    public static String pendingText = null;
    private static int countryIndex2 = -1;
    private Image promoImage = null;
    private static Command command;

    // Slot 0 holds the line count, followed by pairs of (line end index, line width).
    private static short[] wrapText(String text, int maxWidth, int screenLineSize) {
        // Arabic layout hands the whole job to computeLineBreaks, so none of the rules below apply to
        // it.
        if (arabicLayout) {
            return computeLineBreaks(text, maxWidth, screenLineSize);
        }

        short lineWidth = 0;
        short sourceLineSize = 0;
        short size = 1;
        short lastWordPointer = -1;
        int i = 0;
        char c;
        int glyphWidth;

        while (i < text.length()) {
            c = text.charAt(i);
            // A '|' counts as a break point like a space but adds no width, so it lets a line
            // split with no visible gap.
            if (c == ' ' || c == '|') {
                if (c != '|') {
                    lineWidth += glyphMetric(c, 4);
                }

                // A break is not taken just before '!', '?' or '.', which keeps that punctuation
                // on the same line as the word before it.
                c = i + 1 < text.length() ? text.charAt(i + 1) : ' ';

                if (c != '!' && c != '?' && c != '.') {
                    lastWordPointer = (short) i;
                    // sourceLineSize records the width up to and including this break, so that the
                    // width carried over to the next line can be found by subtraction.
                    sourceLineSize = lineWidth;
                }
            } else {
                // '\n' and '^' force a line end; at index 0 this happens only when
                // GameSettings.breakLeadingNewline is set, so a leading break does not make an
                // empty first line by default.
                if ((c == '\n' || c == '^') && (GameSettings.breakLeadingNewline || i != 0)) {
                    lineBreakBuffer[size++] = (short) i;
                    lineBreakBuffer[size++] = lineWidth;
                    lineWidth = 0;
                    sourceLineSize = 0;
                    lastWordPointer = -1;
                } else {
                    glyphWidth = glyphMetric(c, 4);
                    // Each glyph adds its metric minus one, so the one-pixel gap between glyphs is
                    // not counted.
                    lineWidth += glyphWidth - 1;
                }
            }

            // A break happens only when a word boundary has been seen on this line; one word wider
            // than maxWidth stays on its own line and runs over.
            if (lineWidth > maxWidth && lastWordPointer > 0) {
                lineBreakBuffer[size++] = lastWordPointer;
                lineBreakBuffer[size++] = sourceLineSize;

                // The width left over is that of the partial word after the break. For example,
                // 130 - 100 = 30 when the break came at width 100 and the line had reached 130.
                lineWidth -= sourceLineSize;
                lastWordPointer = -1;
            }
            i++;
        }

        // The last line is added only if it has width, so text ending in a forced break gets no
        // empty trailing line.
        if (lineWidth != 0) {
            lineBreakBuffer[size++] = (short) (text.length());
            lineBreakBuffer[size++] = lineWidth;
        }

        // size starts at 1 and grows by two per line, so size / 2 is the line count. For example,
        // three lines give size 7 and 7 / 2 = 3.
        lineBreakBuffer[0] = (short) (size / 2);
        // The shared static buffer is returned, so each call overwrites the previous result, and
        // more than 499 lines would overflow it.
        return lineBreakBuffer;
    }

    // Each character has 6 bytes; fields 0 and 2 are 16-bit little-endian values.
    private static int glyphMetric(int id, int field) {
        int i = 0;
        try {
            // Code 172 is measured as a space.
            if (id == 172) {
                id = 32;
            }
            // Fields 0 and 2 are read as two bytes, little-endian; any other field offset reads
            // one byte.
            if (field == 0 || field == 2) {
                i |= ((glyphData[id * 6 + field] & 0xFF) & 0xFF);
                i |= ((glyphData[id * 6 + field + 1] & 0xFF) & 0xFF) << 8;
            } else {
                i |= (glyphData[id * 6 + field] & 0xFF);
            }
        } catch (Exception e) {
            System.out.println("EXCEPTION: missing character: " + id);
            i = glyphData[144 + field] & 0xFF;
        }
        return i;
    }

    /**
     * Pages are counted from '\n' characters only; the final line without a newline counts as line
     * 1.
     */
    private int countPages(String message, int maximumLinesPerPage) {
        int linesPerPage = 1;
        int totalLines = 1;
        int pages = 1;
        int j = 0;
        while (j < message.length()) {
            int position = message.indexOf('\n', j);
            if (position != -1) {
                j = position + 1;
                linesPerPage = linesPerPage + 1;
                totalLines = totalLines + 1;
            } else {
                j = message.length();
            }

            if (linesPerPage > maximumLinesPerPage) {
                linesPerPage = 1;
                pages = pages + 1;
            }
        }
        // This sets cursorMode as a side effect: the average lines per page plus one. For example,
        // 7 lines over 2 pages gives 7 / 2 + 1 = 4.
        cursorMode = (totalLines / (pages)) + 1;
        return pages;
    }

    /**
     * This scans backward from position over lineNumber newlines and returns the index just past
     * the newline found, or 0 at the start of the text.
     */
    private int findLineStart(String text, int position, int lineNumber) {
        int currentLine = 1;
        int linePosition = 0;
        for (int j = position; j >= 0 && currentLine <= lineNumber; j--) {
            if (text.charAt(j) == '\n') {
                linePosition = j;
                currentLine = currentLine + 1;
            } else {
                if (j == 0) {
                    currentLine = currentLine + 1;
                    linePosition = -1;
                }
            }
        }
        return linePosition + 1;
    }

    private int findLineEnd(String text, int fromPosition, int lineNumber) {
        // With Arabic layout the search runs backward instead, through findLineStart.
        if (arabicLayout) {
            return findLineStart(text, fromPosition, lineNumber);
        }
        int position = 0;
        int currentLine = 1;
        int linePosition = 0;
        
        int j = fromPosition;
        // When no further newline exists, linePosition becomes text.length(), so the result can be
        // length + 1.
        while (currentLine <= lineNumber && position != -1) {
            position = text.indexOf('\n', j);
            if (position != -1) {
                linePosition = position;
                j = position + 1;
                currentLine = currentLine + 1;
            } else {
                linePosition = text.length();
            }
        }
        return linePosition + 1;
    }

    private void addSmsPart(String s, boolean noSpace) {
        if (s != null) {
            // Every part except one flagged noSpace is followed by a space, so the text ends with
            // a trailing space.
            cachedLabel = cachedLabel + s + (noSpace ? "" : " ");
        }
    }

    private void sendUnlockSms() {
        cachedLabel = "";
        int account_id;
        account_id = 0;
            
        // Column 11 of the profile is an optional prefix, followed by the rest of the message
        // without a space when GameSettings.prefixWithoutSpace is set.
        if (!(profileTable[columnCount][account_id + 11]).equals("")) {
            addSmsPart(profileTable[columnCount][account_id + 11], GameSettings.prefixWithoutSpace);
        }
        addSmsPart("UNLOCK", false);
        addSmsPart("V006", false);
        addSmsPart(gameCodeIgp, false);
        addSmsPart(unlockCode, false);
    
        addSmsPart(gameCode, false);
        addSmsPart(profileTable[columnCount][account_id + 0], false);

        // The display names "COLUMBIAN SPANISH" and "ZT" are sent as the codes ES and ZH; any
        // other language name is sent as it stands.
        if (languageNames[languageIndex].equalsIgnoreCase("COLUMBIAN SPANISH")) {
            addSmsPart("ES", false);
        } else if (languageNames[languageIndex].equalsIgnoreCase("ZT")) {
            addSmsPart("ZH", false);
        } else {
            addSmsPart(languageNames[languageIndex], false);
        }

        /* A GLClub subscription request gets type '3'. */
        if (GameSettings.glclubEnabled && hasLegalLink(columnCount) && returnToMenu) {
            addSmsPart("3", false);
            log("This is a GLCLub subscription unlock request.");
        } else {
            
            // Column 13 is the profile type. When it is empty the type is chosen from column 1:
            // "2" if that contains "retail", otherwise "0".
            String str = profileTable[columnCount][account_id + 13];
            if (isEmpty (str)) {
                if (profileTable[columnCount][account_id+ 1].toLowerCase().indexOf("retail") != -1) {
                    str = "2";
                } else {
                    str = "0";
                }
                log ("!!!Profile's type is invalid!!! Forcing type to: " + str);
            }
            addSmsPart(str, false);
        }
    
        if (GameSettings.bogofEnabled && isBogofProfile(columnCount)) {
            addSmsPart("BOGOF", false);
        }

        if (activationCode != null) {
            activationCode = null;
        }

        if (GameSettings.fixedSmsText) {
            cachedLabel = "Your unlock code for <GAME> is <UNLOCK CODE>";
        }

        // The result of trim() is thrown away, so cachedLabel keeps its trailing space.
        cachedLabel.trim();
    
        log("smsContent: " + cachedLabel);

        try {
            // Class.forName throws when the class is absent, so on a device without that class
            // control reaches the catch, unless forceUnlock was checked first. The unlock is
            // stored to RMS only on this path.
            if (Class.forName("emulator.GLEmulator") != null || GameSettings.forceUnlock) {
                writeRecordStore(rmsKeyNames[0], "1");
                writeRecordStore(rmsKeyNames[2], unlockCode);
                writeRecordStore(rmsKeyNames[6], profileTable[columnCount][account_id + 7]);
    
                /* If GLClub was unlocked, store this info to RMS */
                if (returnToMenu) {
                    writeRecordStore(rmsKeyNames[5], "1");
                }
    
                flagZ = true;
                return;
            }
        } catch (Throwable e) {
        }
        // This is reached when the unlock was not stored; it marks the attempt as failed and asks
        // for exit.
        exitRequested = true;
        failed = true;
    }

    // Whether the profile is in the BOGOF list; also true when that list is empty
    private static boolean hasBogofOffer(int account_id) {
        if (GameSettings.bogofEnabled) {
            if (GameSettings.bogofProfiles == null || GameSettings.bogofProfiles.length == 0) {
                return true;
            }
            for (int i = 0; i < GameSettings.bogofProfiles.length; i++) {
                try {
                    if (String.valueOf (GameSettings.bogofProfiles[i]).equals (profileTable[account_id][0])) {
                        return true;
                    }
                } catch (Exception e) {
                    //default - put in that category anyway
                    return true;
                }
            }
        }
        return false;
    }

    // Whether the profile is a BOGOF profile
    private static boolean isBogofProfile(int account_id) {
        for (int i = 0; i < GameSettings.bogofProfiles.length; i++) {
            try {
                if (String.valueOf (GameSettings.bogofProfiles[i]).equals (profileTable[account_id][0])) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * This reads an unsigned 16-bit little-endian value at the shared readPos and moves it forward
     * by 2. For example, bytes 0x34 0x12 give 0x1234.
     */
    private static int readShort(byte[] bytes) {
        int a, b;
        a = bytes[readPos++] & 0xFF;
        b = bytes[readPos++] & 0xFF;
        return a + (b << 8);
    }

    /**
     * This maps group ids to profile file indices through groupMap pairs (id, index). The input
     * "0" alone, or no groups, means no selection.
     */
    private boolean selectGroups(String[] strGroups) {
        if (strGroups.length == 0 || (strGroups.length == 1 && strGroups[0].equals("0"))) {
            return false;
        }
        int temp[] = new int [strGroups.length];
        for (int i = 0; i < strGroups.length; i++) {
            temp[i] = -1;
            for (int j = 0; j < groupMap.length / 2; j++) {
                if ((groupMap[j * 2] + "").equals(strGroups[i])) {
                    temp[i] = groupMap[j * 2 + 1];
                    break;
                }
            }
        }
        int listSize = 0;
        for (int i = 0; i < temp.length; i++) {
            // An id missing from groupMap leaves -1 here, so profileLineCounts[-1] throws.
            listSize += profileLineCounts[temp[i]];
        }
        if (listSize > 0) {
            String profileLines[] = new String[listSize];
            int j = 0;
            for (int i = 0; i < temp.length; i++) {
                String groupLines[] = loadProfiles(temp[i], profileLineCounts[temp[i]]);
                for (int k = 0; k < groupLines.length; k++) {
                    profileLines[j++] = groupLines[k];
                }
            }
            labels = null;
            if (!loadProfileConfiguration(strGroups, strGroups, profileLines)) {
                return false;
            }
            // hasSavedLanguage is only ever set true here, so a call with listSize 0 returns
            // whatever an earlier call left.
            hasSavedLanguage = true;
        }
        return hasSavedLanguage;
    }

    /**
     * The fields are read in fixed order: three header shorts, then the optional tables when
     * profileMode > 0, then a flag byte and languageCount length-prefixed UTF-8 names.
     */
    private void loadWrapperInfo() {
        InputStream input = this.getClass().getResourceAsStream("/smsWrapperInfo");
        try {
            // available() is taken as the whole resource size, and one read() is assumed to fill
            // the array.
            byte[] bytes = new byte[input.available()];
            input.read(bytes);
            input.close();
            readPos = 0;
            defaultProfileCount = readShort(bytes);
            languageCount = readShort(bytes);
            profileMode = readShort(bytes);

            if (profileMode > 0) {
                int size = readShort(bytes);
                profileLineCounts = new int[size];
                for (int i = 0; i < size; i++) {
                    profileLineCounts[i] = readShort(bytes);
                }
                size = readShort(bytes);
                countryTable = new String[size][2];
                itemIds = new int[size];
                for (int i = 0; i < size; i++) {
                    int length = readShort(bytes);
                    int dialCode = readShort(bytes);
                    int rank = readShort(bytes);
                    itemIds[i] = rank;
                    countryTable[i][0] = new String(bytes, readPos, length, "UTF-8");
                    countryTable[i][1] = dialCode + "";
                    readPos += length;
                }
                // groupMap holds defaultProfileCount pairs, so its size depends on the first header
                // short.
                groupMap = new int[defaultProfileCount * 2];
                for (int i = 0; i < groupMap.length; i++) {
                    groupMap[i] = readShort(bytes);
                }
            }

            perLanguageTexts = (bytes[readPos++] == 1);
            languageDisplayNames = new String[languageCount];
            for (int i = 0; i < languageCount; i++) {
                int size = readShort(bytes);
                languageDisplayNames[i] = new String(bytes, readPos, size, "UTF-8");
                readPos += size;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String[] loadDefaultProfiles() {
        return loadProfiles(-1, -1);
    }

    private String[] loadProfiles(int fileIndex, int size) {
        // This resets the shared readPos, which loadWrapperInfo and loadFonts also use.
        readPos = 0;
        InputStream input = fileIndex >= 0 ? this.getClass().getResourceAsStream("/profiles" + fileIndex) : this.getClass().getResourceAsStream("/profiles");
        String temp = "";

        // Convert binary file content to string, considering the fact that it must be saved in UTF-8
        try {
            byte[] bytes = new byte[input.available()];
            input.read(bytes);
            input.close();
            if (GameSettings.utf8Mode) {
                temp = new String(bytes, 0, bytes.length, "UTF-8");
            } else {
                // A hand-written UTF-8 decoder for 1 to 3 byte sequences; a 4-byte lead or a
                // truncated sequence throws and makes the method return null.
                StringBuffer sb = new StringBuffer((bytes.length / 2) + 2);
                int a = 0;
                int i = 0;
                for (i = a; i < a + bytes.length;) {
                    if ((bytes[i] & 0x80) == 0) {
                        sb.append((char)(bytes[i++] & 0xff));
                    } else if ((bytes[i] & 0xe0) == 0xc0) {
                        if ((a + bytes.length <= i + 1) || ((bytes[i + 1] & 0xc0) != 0x80)) {
                            throw new Exception();
                        }
                        sb.append((char)(((bytes[i++] & 0x1f) << 6) | (bytes[i++] & 0x3f)));
                    } else if ((bytes[i] & 0xf0) == 0xe0) {
                        if (a + bytes.length <= i + 2 || ((bytes[i + 1] & 0xc0) != 0x80) || ((bytes[i + 2] & 0xc0) != 0x80)) {
                            throw new Exception();
                        }
                        sb.append((char) (((bytes[i++] & 0x0f) << 12) | ((bytes[i++] & 0x3f) << 6) |(bytes[i++] & 0x3f)));
                    } else {
                        throw new Exception();
                    }
                    // Only this path upper-cases the text; the nativeUtf8 path keeps the case.
                    temp = sb.toString().toUpperCase();
                }
            }            
        } catch (Exception e) {
            return null;
        }

        int i = 0;
        String entry = "";
        String profileLines[] = null;

        // Without a size the list has defaultProfileCount slots, so more lines than that overflow. A
        // final line without '\n' is dropped.
        if (size > 0) {
            profileLines = new String[size];
        } else {
            profileLines = new String[defaultProfileCount];
        }

        int j = 0;
        int length = temp.length();
        for (i = 0; i < length; i++) {
            char symbol = temp.charAt(i);
            if (symbol == '\n') {
                profileLines[j++] = new String(entry);
                entry = "";
            } else {
                entry = entry + symbol + "";
            }
        }
        return profileLines;
    }

    public void loadImages() {
        log("Loading Images...");
        
        if (!demoTimeUp) {
            splashImage = loadImage("/smsSplash.png");
            if (splashImage == null) {
                splashImage = loadImage("/demoUnlockerSplashLogo.png");
            }
            logoImage = loadImage("/smsWrapperLogo.png");
            if (GameSettings.showUpperLogo) {
                upperLogoImage = loadImage("/smsWrapperUpperLogo.png");
            }
        }

        operatorLogo = loadImage("/OperatorLogo.png");
        if (operatorLogo != null) {
            // operatorLogoHeight takes the operator logo height and keeps its old value when there is no
            // logo.
            operatorLogoHeight = operatorLogo.getHeight();
        }

        if (GameSettings.extendedGraphics) {
            loadingImage = loadImage("/loading.png");
        }
        promoImage = loadImage("/promo.png");

        arrowUp = loadImage("/smsArrow_up.png");
        arrowDown  = loadImage("/smsArrow_down.png");
        backgroundImage = loadImage("/smsWrapperBackground.png");
        buttonImages[0] = loadImage("/smsLEFT.png");
        buttonImages[2] = loadImage("/smsRIGHT.png");
        buttonImages[4] = loadImage("/smsCENTER.png");
        buttonImages[1] = loadImage("/smsSELECTED_LEFT.png");
        buttonImages[3] = loadImage("/smsSELECTED_RIGHT.png");
        buttonImages[5] = loadImage("/smsSELECTED_CENTER.png");

        if (GameSettings.glclubEnabled) {
            buttonImages[6] = loadImage("/smsLEFT_red.png");
            buttonImages[8] = loadImage("/smsRIGHT_red.png");
            buttonImages[10] = loadImage("/smsCENTER_red.png");
            buttonImages[7] = loadImage("/smsSELECTED_LEFT_red.png");
            buttonImages[9] = loadImage("/smsSELECTED_RIGHT_red.png");
            buttonImages[11] = loadImage("/smsSELECTED_CENTER_red.png");
            glclubLogo = loadImage("/GLClubLogo.png");
            currentLogoName = "GLClubLogo.png";
            bulletImage = loadImage("/bullet.png");
        }

        buttonImages2[2] = loadImage("/SK_BACK.png");
        buttonImages2[3] = loadImage("/SK_BACK_SELECTED.png");
        buttonImages2[0] = loadImage("/SK_TICK.png");
        buttonImages2[1] = loadImage("/SK_TICK_SELECTED.png");
        buttonImages2[4] = loadImage("/SK_CROSS.png");
        buttonImages2[5] = loadImage("/SK_CROSS_SELECTED.png");
        buttonImages2[6] = loadImage("/SK_NEXT.png");
        buttonImages2[7] = loadImage("/SK_NEXT_SELECTED.png");

        // These flags decide the drawing style, so they must be computed after all the button
        // images above are loaded.
        highDetailUi = hasHighDetailImages();
        hasBottomButtons = hasSoftkeyImages();

        log("useHighDetailInterface: " + highDetailUi);
        log("useSoftkeyIcons: " + hasBottomButtons);

        log("Loading Images OK!");
    }

    /**
     * The red button set is required only when GLClub is enabled.
     */
    private boolean hasHighDetailImages() {
        if (backgroundImage == null) {
            return false;
        }
        if (buttonImages[0] == null) {
            return false;
        }
        if (buttonImages[2] == null) {
            return false;
        }
        if (buttonImages[4] == null) {
            return false;
        }
        if (buttonImages[1] == null) {
            return false;
        }
        if (buttonImages[3] == null) {
            return false;
        }
        if (buttonImages[5] == null) {
            return false;
        }

        if (GameSettings.glclubEnabled) {
            if (buttonImages[6] == null) {
                return false;
            }
            if (buttonImages[8] == null) {
                return false;
            }
            if (buttonImages[10] == null) {
                return false;
            }
            if (buttonImages[7] == null) {
                return false;
            }
            if (buttonImages[9] == null) {
                return false;
            }
            if (buttonImages[11] == null) {
                return false;
            }
        }
        return true;
    }

    private boolean hasSoftkeyImages() {
        if (buttonImages2 == null) {
            return false;
        }
        if (buttonImages2[2] == null) {
            return  false;
        }
        if (buttonImages2[3] == null) {
            return false;
        }
        if (buttonImages2[0] == null) {
            return  false;
        }
        if (buttonImages2[1] == null) {
            return false;
        }
        if (buttonImages2[4] == null) {
            return  false;
        }
        if (buttonImages2[5] == null) {
            return false;
        }
        if (buttonImages2[6] == null) {
            return  false;
        }
        if (buttonImages2[7] == null) {
            return false;
        }
        return true;
    }

    private int softKeyIconIndex(String label) {
    	// The label is compared by reference, so it must be the same String object that is held in
    	// languageOptions.
    	if (label == languageOptions[3]) {
          return 2;
    	} else if (label == languageOptions[4]) {
            return 4;
    	} else if (label == languageOptions[1]) {
            return 6;
    	} else if (label == languageOptions[0] || label == languageOptions[2]) {
            return 0;
        }
        return -1;
    }

    public void loadFonts() {
        log("Loading Fonts...");

        fontImages = new Image[3];
        fontImages[0] = loadImage("/smsWrapperFonts.png");
        fontImages[1] = loadImage("/smsWrapperFontsRed.png");
        if (GameSettings.extendedGraphics) {
            fontImages[2] = loadImage("/smsWrapperFonts2.png");
        }

        InputStream input = getClass().getResourceAsStream("/smsWrapperDesc.bin");
        byte[] data = null;
        try {
            data = new byte[input.available()];
            input.read(data);
            input.close();
        } catch (Exception e) {
        }
        readPos = 0;
        int num = readShort(data);
        // glyphData holds one 6-byte slot per code from 0 to num; a record whose code is greater
        // than num makes arraycopy throw.
        glyphData = new byte[(num + 1) * 6];
        // Each record is a 2-byte character code followed by 6 bytes of metrics.
        for (int i = 0, offset, len = data.length / 8; i < len; i++) {
            offset = readShort(data) * 6;
            System.arraycopy(data, readPos, glyphData, offset, 6);
            readPos += 6;
        }

        // Offset 197 is byte 5 of the slot for code 32 (32 * 6 + 5).
        fontHeight = glyphData[197];

        log("Loading Fonts OK!");
    }

    private String[] loadLanguages() {
        InputStream input = getClass().getResourceAsStream("/smsWrapperLanguages");
        byte[] bytes = null;
        String content = "";
        try {
            bytes = new byte[input.available()];
            input.read(bytes);
            content = new String(bytes, 0, bytes.length, "UTF-8");            
            input.close();
        } catch (Exception e) {
        }
        int i = 0;
        String entry = "";
        int length = content.length();
        // Only entries ending in ';' are stored; more than languageCount entries overflow the
        // array.
        String languageList[] = new String[languageCount];
        for (int a = 0; a < length; a++) {
            char symbol = content.charAt(a);
            if (symbol == ';') {
                languageList[i++] = new String(entry);
                entry = "";
            } else {
                entry = entry + symbol;
            }
        }
        return languageList;
    }

    private void buildLanguageList() {
        if (usingProfileMap) {

            // One code per profile, and three spare slots for the EN, ZH and ZT that profile 12 adds.
            String[] codes = new String[profileTable.length + 3];
            int listSize = 0;

            for (int i = 0; i < profileTable.length; i++) {
                // Add ISO codes
                int codeStart = profileTable[i][14].indexOf("[") + 1;
                int codeEnd = profileTable[i][14].indexOf("]");
                String code = profileTable[i][14].substring(codeStart, codeEnd);
                int j = 0;
                for (j = 0; j < listSize; j++) {
                    // Codes are kept unique and in order of first appearance.
                    if (codes[j].equals(code)) {
                        break;
                    }
                }
                if (j >= listSize) {
                    codes[listSize++] = code;
                }

                // Profile 12 always offers EN, ZH and ZT
                if (profileTable[i][0].equals("12")) {
                    boolean flag_EN = true;
                    boolean flag_ZH = true;
                    boolean flag_ZT = true;
                    for (j = 0; j < listSize; j++) {
                        if (codes[j].equals("EN")) {
                            flag_EN = false;
                        }
                        if (codes[j].equals("ZH")) {
                            flag_ZH = false;
                        }
                        if (codes[j].equals("ZT")) {
                            flag_ZT = false;
                        }
                    }
                    if (flag_EN) {
                        codes[listSize++] = "EN";
                    }
                    if (flag_ZH) {
                        codes[listSize++] = "ZH";
                    }
                    if (flag_ZT) {
                        codes[listSize++] = "ZT";
                    }
                }
            }

            menuLanguageCodes = new String[listSize];
            menuLanguageNames = new String[listSize];

            // Map each ISO code to its display name
            for (int i = 0; i < listSize; i++) {
                System.out.print(codes[i]);
                menuLanguageCodes[i] = codes[i];
                menuLanguageNames[i] = mapCodesToNames(new String[] { menuLanguageCodes[i] })[0];
            }
            // The starting page is the entry for the first code; with an empty profileTable, index
            // 0 throws.
            defaultLanguageIndex = findLanguageIndex(mapCodesToNames(new String[] { menuLanguageCodes[0] })[0]);
        } else {
            // Without usingProfileMap the lists are shared with languageNames and languageDisplayNames,
            // not copied.
            menuLanguageCodes = languageNames;
            menuLanguageNames = languageDisplayNames;
        }
    }

    public static boolean started = false;
    public static boolean paused = false;
    public static boolean finished = false;
    public static final String altRedStartMarker = new String("\u00ab");
    private static int currentScreen = -1;

    public static int selectedItem = -1;

    private static String lastValue = null;
    private static String cachedCode = "";



    /**
     * Parses the text resource at readPos into languageOptions and textEndOffsets. Without
     * extended info one shared file holds every language, each prefixed by a 16-bit length;
     * otherwise each language has its own file named after languageNames.
     */
    private void loadSmsText(int language_index) {
        readPos = 0;
        InputStream stream = null;
        if (perLanguageTexts) {
        stream = getClass().getResourceAsStream("sms_" + languageNames[language_index]);
        } else {
        stream = getClass().getResourceAsStream("/smsWrapperTexts");
        }

        // Read file
        byte[] data = null;
        try {
            // available() sizes the buffer and a single read() fills it, so the whole resource is
            // assumed to arrive in one call. A failed read is swallowed and leaves data null or
            // partly filled.
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
        } catch (Exception ex) {
        }

        if (!perLanguageTexts) {
        // Skip file data up to the language we want
        for (int i = 0; i < language_index; i++) {
            // Each skipped entry advances readPos by its stored length, so a language's block is
            // found only by walking every earlier one in order.
            int entryLength = readShort(data);
            readPos += entryLength;
        }

        // Get file data size (for current language)
        readShort(data);
        }

        // Get text block size (for current language)
        int textBlockSize = readShort(data);


        // Get text data
        byte[] rawText = new byte[textBlockSize];
        // Text bytes are copied out before the index table because the table offsets are relative
        // to rawText, not to data.
        System.arraycopy(data, readPos, rawText, 0, textBlockSize);
        readPos += textBlockSize;

        // Skip indices block size
        readShort(data);

        // Read text indexes
        int textCount = (data[readPos++] & 0xFF) | ((data[readPos++] & 0xFF) << 8);
        // Both arrays are sized to textCount, and only textCount - 1 offsets are stored in the
        // file. A count of zero would make the later write to textCount - 1 throw.
        languageOptions = new String[textCount];
        textEndOffsets = new short[textCount];

        //Read indices block
        for (int i = 0; i < textCount - 1; i++) {
            // Each stored offset is the end of entry i inside rawText, read little-endian.
            textEndOffsets[i] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
        }

        // Add index of end of last text (which is just the end of rawText)
        textEndOffsets[textCount - 1] = (short) textBlockSize;

        // Decode each text entry from UTF-8
        for (int i = 0; i < textCount; i++) {
            // Offsets are masked with 0xFFFF because they are kept in shorts, so ends above 32767
            // would otherwise turn negative. Entry i runs from the previous end to its own end,
            // e.g. ends 4 and 9 give entry 1 start 4, size 5.
            int start = (i == 0 ? 0 : textEndOffsets[i - 1] & 0xFFFF);
            int textSize = (textEndOffsets[i] & 0xFFFF) - start;

            // Empty entries keep a null slot in languageOptions rather than an empty string.
            if (textSize == 0) {
                continue;
            }

            try {
                if (GameSettings.utf8Mode) {
                    languageOptions[i] = new String(rawText, start, textSize, "UTF-8");
                    // In this mode the text keeps its case, and "(SPACE)" placeholders become
                    // altRedEndMarker.
                    languageOptions[i] = replaceAll(languageOptions[i], "(SPACE)", altRedEndMarker);
                } else {
                    // Manual UTF-8 decoding covers only 1- to 3-byte sequences, which fit in a
                    // char. Any malformed or longer sequence throws, and the catch below drops the
                    // rest of that entry.
                    StringBuffer buffer = new StringBuffer(textSize / 2 + 2);
                    int k = start;
                    while (k < start + textSize) {
                        if ((rawText[k] & 0x80) == 0) { // 1-byte sequence
                            buffer.append((char) (rawText[k++] & 0xFF));
                        } else if ((rawText[k] & 0xE0) == 0xC0) { // 2-byte sequence
                            // Must have another byte
                            if (!(k + 1 < start + textSize)) {
                                // A lead byte at the very end of the entry has no continuation
                                // byte to read.
                                throw new Exception();
                            }
                            // Must have 10xxxxxx pattern on second byte
                            if (!((rawText[k + 1] & 0xC0) == 0x80)) {
                                throw new Exception();
                            }
                            // Concatenate lower 6 bits of both bytes to get final character
                            buffer.append((char) (((rawText[k++] & 0x1F) << 6) | (rawText[k++] & 0x3F)));
                        } else if ((rawText[k] & 0xF0) == 0xE0) { // 3-byte sequence
                            // Must have two more bytes
                            if (!(k + 2 < start + textSize)) {
                                // Both continuation bytes must lie inside this entry, so decoding
                                // never reads into the next entry.
                                throw new Exception();
                            }
                            // Must have 10xxxxxx pattern on following bytes
                            if (!(((rawText[k + 1] & 0xC0) == 0x80) && ((rawText[k + 2] & 0xC0) == 0x80))) {
                                throw new Exception();
                            }
                            // Concatenate lower 6 bits of all 3 bytes to get final character
                            buffer.append((char) (((rawText[k++] & 0xF) << 12) | ((rawText[k++] & 0x3F) << 6) | (rawText[k++] & 0x3F)));
                        } else { // Not implemented (4-byte sequence or more)
                            // Lead bytes of 0xF0 and above, and stray 10xxxxxx bytes, land here.
                            throw new Exception();
                        }
                        // This runs inside the loop, so the string is rebuilt after every
                        // character. The last pass leaves the full upper-cased text with its
                        // placeholders replaced.
                        languageOptions[i] = buffer.toString().toUpperCase();
                        languageOptions[i] = replaceAll(languageOptions[i], "(SPACE)", altRedEndMarker);
                    }
                }

                // Entries 5 to 30 set the widest menu text of this language
                if (i >= 5 && i <= 30) {
                    // specialOffset is set but not read here.
                    int specialOffset = 0;
                    int w = 0;
                    if (GameSettings.upperCaseText) {
                        w = measureText(languageOptions[i].toUpperCase(), true);
                    } else {
                        w = measureText(languageOptions[i], true);
                    }
                    // menuWidths keeps the running maximum per language, so menuWidths must
                    // already be allocated and sized past language_index.
                    if (w > menuWidths[language_index]) {
                        menuWidths[language_index] = w;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }






    /**
     * Clears out unused RecordStores
     */

    public static void resetRecordStores() {
        // Stores listed in GameSettings.recordStoreNames are deleted outright, even if they match
        // rmsKeyNames. A store that does not exist just throws and is skipped.
        if (GameSettings.recordStoreNames != null) {
        for (int i = 0; i < GameSettings.recordStoreNames.length; i++) {
           try {
                RecordStore.deleteRecordStore(GameSettings.recordStoreNames[i]);
            } catch (Exception e) {
           }
        }
        }
        new Vector();

        // Every remaining store whose name is not in rmsKeyNames is deleted. The match ignores
        // case, so "RMSSMS" survives as well.
        String[] recordStores = RecordStore.listRecordStores();
        log("initializeRecordStore()");
        if (recordStores == null) {
            log("recordStores: " + recordStores);
        } else {
            for (int i = 0; i < recordStores.length; i++) {
                log("recordStores[" + i + "]: " + recordStores[i]);
                boolean bFound = false;

                //search against the full set
                for (int j = 0; bFound == false && j < rmsKeyNames.length; j++) {
                    if (recordStores[i].equalsIgnoreCase(rmsKeyNames[j])) {
                        bFound = true;
                    }
                }
                    if (bFound == false) {
                        try {
                            RecordStore.deleteRecordStore(recordStores[i]);
                            log("Record Store deleted: " + recordStores[i]);
                        } catch (RecordStoreNotFoundException rsnfe) {
                        } catch (RecordStoreException rse) {
                        }

                        // This is logged even when the delete above threw and the store still
                        // exists.
                        log("Deleted: recordStores[" + i + "]: " + recordStores[i]);
                    }
                }
        }
    }

    public static String readRecordStore(String storeName) {
        String storeValue = null;
        RecordStore s = null;
        try {
            // Opening with create=true makes an empty store for an unknown name, so a read never
            // fails for a missing store; it returns null instead.
            s = RecordStore.openRecordStore(storeName, true);
            if (s.getNumRecords() >= 1) {
                byte[] bytes = new byte[0];
                // Only record 1 is used. Each store holds a single value, encoded with the
                // platform default charset.
                bytes = s.getRecord(1);
                storeValue = new String(bytes);
            }
        } catch (Exception ex) {
        }

        try {
            // If the open failed, s is null and the NullPointerException is swallowed here.
            s.closeRecordStore();
        } catch (Exception ex) {
        }
        log("RecordStore Loaded: " + storeName + " - value: " + storeValue);

        return storeValue;
    }

    /**
     * This overwrites record 1 when present, otherwise adds it as the first record, keeping the
     * one-record-per-store rule that readRecordStore relies on. Failures are silent.
     */
    public static void writeRecordStore(String storeName, String writeValue) {
        RecordStore s = null;
        try {
            s = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = writeValue.getBytes();
            if (s.getNumRecords() >= 1) {
                s.setRecord(1, bytes, 0, bytes.length);
            } else {
                s.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
        }

        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (Exception ex) {
            }
        }

        log("RecordStore Saved: " + storeName + " - value: " + writeValue);
    }

    /**
     * If no language has been chosen yet, an empty string is saved. "COLUMBIAN SPANISH" is stored
     * under the code "ES".
     */
    public void saveLanguage() {
        String language = "";
        if (languageIndex >= 0) {
            language = languageNames[languageIndex];
        }
        if (language.equalsIgnoreCase("COLUMBIAN SPANISH")) {
            language = "ES";
        }
        writeRecordStore(rmsKeyNames[3], language);
    }

    /**
     * Each code maps to its partner in both directions, and unknown codes give "". A null argument
     * throws.
     */
    public static String getPairedLanguage(String languageCode) {
        if (languageCode.equalsIgnoreCase("SP")) {
            return "ES";
        } else if (languageCode.equalsIgnoreCase("ES")) {
            return "SP";
        } else if (languageCode.equalsIgnoreCase("BR")) {
            return "PT";
        } else if (languageCode.equalsIgnoreCase("PT")) {
            return "BR";
        } else if (languageCode.equalsIgnoreCase("VI")) {
            return "VS";
        } else if (languageCode.equalsIgnoreCase("VS")) {
            return "VI";
        }
        return "";
    }

    /**
     * Only upper-case accented letters are mapped, so lower-case ones pass through unchanged.
     */
    public static char stripAccent(char letter) {
        switch (letter) {
            case 'À':
            case 'Â':
            case 'Ä':
                return 'A';
            case 'È':
            case 'É':
            case 'Ê':
            case 'Ë':
                return 'E';
            case 'Î':
            case 'Ï':
                return 'I';
            case 'Ô':
                return 'O';
            case 'Ù':
            case 'Û':
            case 'Ü':
                return 'U';
            case 'Ÿ':
                return 'Y';
            default:
                    return letter;
        }
    }

    static boolean hasBit(int x, int b) {
        return ((x & b) != 0);
    }

    static boolean isEmpty(String str) {
        // The literal text "null" counts as empty, because device properties may report a missing
        // value that way.
        return (str == null || str.length() == 0 || str.equals("null"));
    }

    /**
     * Index 0 reads the MCC and 1 the MNC. Each vendor-specific property name is tried in order,
     * and the first non-empty value wins. An out-of-range index or no value gives null.
     */
    private static String getNetworkProperty(int index) {
        String props[][] = {
            //MCC
            {
                "mcc",
                "phone.mcc",
                "MCC",
                "com.nokia.mid.networkID",
                "com.sonyericsson.net.mcc",
                "com.lge.net.cmcc"
            },
            //MNC
            {
                "mnc",
                "phone.mnc",
                "MNC",
                "com.nokia.mid.mnc",
                "com.sonyericsson.net.mnc",
                "com.lge.net.cmnc"
            }
        };
        if (index >= 0 && index < props.length) {
            String[] names = props[index];
            for (int i = 0; i < names.length; i++) {
                String value = System.getProperty(names[i]);
                if (SmsWrapperCanvas.isEmpty(value)) {
                    continue;
                }
                return value;
            }
        }
        return null;
    }

    public static String getMnc() {
        return SmsWrapperCanvas.getNetworkProperty(1);
    }

    public static String stripAccents(String input) {
        if (input == null || "".equals(input)) {
            return input;
        }

        char[] chararray = input.toCharArray();
        char[] outputchar = new char[chararray.length];
        for (int i = 0; i < outputchar.length; i++) {
            outputchar[i] = stripAccent(chararray[i]);
        }

        return new String(outputchar);
    }

    private boolean isOperatorAllowed(int profileToCheck) {

        if (!GameSettings.smsEnabled) {
            return false;
        }

        if (GameSettings.allowedOperators == null) {
            return false;
        }
        if (GameSettings.allowedOperators.length == 0) {
            return false;
        }

        // Column 0 of the profile row must hold a decimal profile id, or parseInt throws. A null or empty
        // allowedOperators list blocks every profile.
        int profileId = Integer.parseInt(profileTable[profileToCheck][0]);

        for (int i = 0; i < GameSettings.allowedOperators.length; i++) {
            if (GameSettings.allowedOperators[i] == profileId) {
                return true;
            }
        }

        return false;
    }

    static String getLastValue() {
        return lastValue;
    }

    static int getCurrentScreen() {
        return currentScreen;
    }

    static String getCachedLabel() {
        return cachedLabel;
    }

    static boolean setConfirmed(boolean newValue) {
        flagZ = newValue;
        return flagZ;
    }

    static String getCachedCode() {
        return cachedCode;
    }

    static boolean setFailed(boolean newValue) {
        failed = newValue;
        return failed;
    }

    static String setStatusText(String newValue) {
        statusText = newValue;
        return statusText;
    }

    static String getStatusText() {
        return statusText;
    }

    static boolean setCanSendSms(boolean newValue) {
        redrawRequested = newValue;
        return redrawRequested;
    }

    private Image loadImage(String file) {
        Image image = null;
        try {
            image = Image.createImage(file);
        } catch (Exception ex) {
        }
        // This is logged even when loading failed and null is returned.
        log("Loaded ok: " + file);

        return image;
    }

    public static boolean highlightImages = false;

    private void drawLoadingBar() {
        if (loadingStartTime == 0) {
            loadingBarWidth = screenWidth / 2;
            loadingBarHeight = (screenHeight * 2) / 100;
            indicatorX = screenWidth / 2 - loadingBarWidth / 2;
            indicatorY = (screenHeight * 80) / 100;
            loadingBlockX = indicatorX;
            loadingBlockY = indicatorY;
            loadingBlockWidth = loadingBarWidth / 10;
            loadingStartTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - loadingStepTime > 150) {
            if (loadingBlockX + loadingBlockWidth / 2 <= indicatorX + loadingBarWidth - loadingBlockWidth) {
                loadingBlockX += loadingBlockWidth / 2;
            } else {
                loadingBlockX = indicatorX;
            }
            loadingStepTime = System.currentTimeMillis();
        }
        graphics.setClip(indicatorX, indicatorY, loadingBarWidth + 1, loadingBarHeight + 1);
        graphics.setColor(0xff6d20);
        graphics.fillRect(loadingBlockX, loadingBlockY, loadingBlockWidth, loadingBarHeight);
        graphics.setColor(0xffffff);
        graphics.drawRect(indicatorX, indicatorY, loadingBarWidth, loadingBarHeight);
    }

    private void drawSpinner() {
        indicatorX = screenWidth / 2;
        indicatorY = operatorLogoHeight + (screenHeight / 2 - operatorLogoHeight) * 3 / 4;

        if (mode >= 15) {
            mode = 0;
        } else {
            mode++;
        }

        // rotation transforms cycled every four frames
        int[] frames = { 0, 5, 3, 6 };

        graphics.drawRegion(loadingImage, 0, 0,
            loadingImage.getWidth(), loadingImage.getHeight(),
            frames[mode / 4],
            indicatorX, indicatorY,
            Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawMenuPage(int[] ids, String[] labels, int id_offset, String title, boolean input, boolean img) {
        drawMenuPageEx(ids, labels, id_offset, title, input, img, true, false, 1);
    }

    private void showMessage(int[] ids, String[] labels, int id_offset, String title, boolean input, boolean img, boolean soft_keys) {
        drawMenuPageEx(ids, labels, id_offset, title, input, img, soft_keys, false, 1);
    }

    private void drawMenuPageEx(int[] ids, String[] labels, int id_offset, String title, boolean input, boolean img, boolean soft_keys, boolean showPromo, int textStyle) {
        if (!canDraw)
            return;

        int total_h = screenHeight;
        if (highDetailUi)
            graphics.drawRegion(backgroundImage, 0, 0,
                    backgroundImage.getWidth(),
                    backgroundImage.getHeight(),
                    portrait ? 6 : 0,
                    0, 0, 0);
        else
            drawGradientRect(graphics, 0, 0, screenWidth, screenHeight, 0x03141c, 0x0088d7);

        total_h -= 2 + (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) + 2;

        int h = 0;
        int j = 0;
        titleLineCount = 1;
        int max_width = screenWidth;
        int title_h = 0;
        int top_h = 0;

        int _y = 0;
        Image top_img = null;

        boolean paint_top = operatorLogo != null && !input && !isGlclubMenu(currentMenu);
        if (paint_top) {
            _y = contentTop;
            top_h = _y + operatorLogoHeight;
            top_img = operatorLogo;
            total_h -= top_h;
        }

        boolean paint_logo = glclubLogo != null && isGlclubMenu(currentMenu);
        if (paint_logo) {
            if (screenWidth >= screenHeight && screenHeight <= 240) {
                _y = 1;
                top_h = _y;
                top_img = null;
                total_h -= 5;
            } else {
                _y = bottomMargin;
                top_img = glclubLogo;
                top_h = _y + top_img.getHeight();
                total_h -= bottomMargin + top_img.getHeight();
            }
        }
        boolean paint_punch = upperLogoImage != null && GameSettings.showButtonBanner && !paint_logo && !paint_top && showsUpperLogo(currentMenu);
        if (paint_punch) {
            if (screenWidth >= screenHeight && screenHeight <= 240) {
                _y = 1;
                top_h = _y;
                top_img = null;
                total_h -= 5;
            } else {
                _y = 1;
                top_img = upperLogoImage;
                top_h = _y + top_img.getHeight();
                total_h -= bottomMargin + top_img.getHeight();
            }
        }

        if (title != null && title.length() > 0 && (!img || isOperatorAllowed(columnCount))) {
            title = title.trim();

            if (GameSettings.upperCaseText) {
                title = title.toUpperCase();
                if ((languageIndex >= 0) && (languageNames[languageIndex].equalsIgnoreCase("FR"))) {
                    title = stripAccents(title);
                }
            }
            showPromo = hasBogofOffer(columnCount) && (showPromo && promoImage != null);

            if (showPromo)
                max_width -= promoImage.getWidth() + 4;

            titleLineCount = wrapText(title, max_width, 0)[0];

            if (currentMenu == 6) {
                titleLineCount = 3;
            }
            if (currentMenu == 37) {
                titleLineCount++;
            }
            if (currentMenu == 16) {
                titleLineCount++;
            }
            title_h = (fontHeight + 2) * titleLineCount;

            if (showPromo)
                title_h = Math.max(promoImage.getHeight(), title_h);

            h += title_h;
            j++;
        }

        boolean keyboard = GameSettings.touchScreen && (currentMenu == 25 || currentMenu == 17);
        if (input) {
            h += rowHeight;
            j++;

            if (keyboard) {
                cellWidth = highDetailUi ? rowHeight : screenWidth >> 2;
                cellHeight = highDetailUi ? rowHeight : (screenHeight - h) / 5;

                int rows = 4;
                for (rows = 4; rows >= 2; rows--) {
                    keypadHeight = cellHeight * rows + 5 * (rows - 1);

                    if (keypadHeight + h <= total_h)
                        break;
                }

                int cols = keypadDigits.length / rows;
                keypadWidth = cellWidth * cols + 5 * (cols - 1);

                if (keypadLabels == null || cols != keypadLabels[0].length) {
                    int labelsCount = keypadDigits.length;
                    keypadLabels = new String[rows][cols];
                    int currentCol = 0;
                    int currentRow = 0;
                    for (int i = 0; i < labelsCount; i++, currentCol++) {
                        if (currentCol >= cols) {
                            currentCol = 0;
                            currentRow++;
                        }
                        keypadLabels[currentRow][currentCol] = keypadDigits[i];
                    }
                    int missing = (labelsCount - 3) % cols;
                    String[] lastRow = keypadLabels[rows - 1];
                    if (missing != 0) {
                        String missingLabel = lastRow[missing];
                        for (int i = missing; i > 0; i--) {
                            lastRow[i] = lastRow[i - 1];
                        }
                        lastRow[0] = missingLabel;
                    }
                }

                h += keypadHeight;
                j++;
            }
        }
        if (ids != null) {
            boolean ok = false;
            int scroll_h = 2 * arrowUp.getHeight() + (arrowUp.getHeight() >> 2);
            int listHeight = total_h - h;

            if (GameSettings.touchScreen) {
                scroll_h = 2 * arrowUp.getHeight() + (arrowUp.getHeight() >> 2) + arrowPressShift;
            }
            visibleRows = listHeight / (rowHeight + 2);

            while (ids.length > visibleRows) {
                if (!ok) {
                    ok = true;
                    listHeight -= scroll_h;
                    if (!GameSettings.titleBand) {
                        if (screenWidth > screenHeight) {
                            total_h += hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight;
                            listHeight += hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight;
                        } else {
                            total_h += (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) / 2;
                            listHeight += (hasBottomButtons ? buttonImages2[2].getHeight() : fontHeight) / 2;
                        }
                    }
                } else {
                    if (GameSettings.hideIconOnScroll) {
                        if (paint_top && visibleRows == 0) {
                            paint_top = false;
                            top_img = null;
                            total_h += top_h;
                            listHeight += top_h;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                visibleRows = listHeight / (rowHeight + 2);
            }

            h += 2;
            if (ids.length > visibleRows) {
                h += scroll_h + (visibleRows * (rowHeight + 2));
            } else {
                h += ids.length * (rowHeight + 2);
            }
            j++;
        }

        int padding = 2;
        int gap = (total_h - h) / (j + 1) + padding;
        int default_h = 0;
        if (top_img != null) {
            graphics.drawImage(top_img, screenWidth >> 1, _y, Graphics.HCENTER | Graphics.TOP);
            default_h += top_h;
        }

        int offset = default_h + gap;

        if (title != null && (!img || isOperatorAllowed(columnCount))) {
            if (GameSettings.titleBand) {
                if (ids == null) {
                    if (img && !isOperatorAllowed(columnCount)) {
                        if (!input)
                            drawGradientRect(graphics, 0, offset + ((fontHeight + 2) * titleLineCount >> 1) - ((title_h + 5) >> 1), screenWidth, title_h + 5, GameSettings.titleBandColor, true);
                    }
                }
            }

            if (showPromo) {
                graphics.drawImage(promoImage, 2, offset + (title_h >> 1), Graphics.VCENTER | Graphics.LEFT);
                drawStringLayout(title, graphics, max_width, screenWidth - (max_width >> 1), offset + (title_h >> 1), Graphics.VCENTER | Graphics.HCENTER, titleLineCount, 1);
            } else {
                _y = screenWidth >> 1;
                int align = Graphics.TOP | Graphics.HCENTER;
                if (textStyle == 4) {
                    _y = 5;
                    max_width -= _y;
                    align = Graphics.TOP | Graphics.LEFT;
                }
                drawStringLayout(title, graphics, max_width, _y, offset, align, titleLineCount, textStyle);
            }
            offset += title_h;

            if (title_h > 0) {
                offset += gap;
            }
        }
        if (input) {
            drawText(inputBuffer, screenWidth >> 1, offset + (rowHeight >> 1) + 2, true);
            offset += rowHeight + gap;

            if (keyboard) {
                int x = (screenWidth >> 1) - (keypadWidth >> 1);
                gridOriginX = x;
                gridOriginY = offset;
                int tmpX = x;
                int tmpY = gridOriginY;

                for (int i = 0; i < keypadLabels.length; i++) {
                    x = gridOriginX;
                    for (int col = 0; col < keypadLabels[0].length; col++) {
                        String label = keypadLabels[i][col];
                        if (label != null) {
                            boolean selected = (lastHitRow == i) && (lastHitColumn == col);
                            if (highDetailUi)
                                drawButton(x + (cellWidth >> 1), tmpY + (cellHeight >> 1), cellWidth, selected);
                            else {
                                if (selected)
                                    graphics.setColor(0xff6d20);
                                else
                                    graphics.setColor(0x404040);
                                graphics.fillRect(x, tmpY, cellWidth, cellHeight);
                                graphics.setColor(0xff6d20);
                                graphics.drawRect(x, tmpY, cellWidth, cellHeight);
                            }
                            drawStringLayout(label, graphics, cellWidth, x + cellWidth / 2, tmpY + cellHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER, 1, 1);
                        }
                        x += cellWidth + 5;
                    }
                    tmpY += cellHeight + 5;
                }
                offset += fontHeight + 2 + gap;
            }
        }
        if (ids != null) {
            if (ids.length > visibleRows) {
                if (firstVisibleItem > 0 || GameSettings.alwaysShowArrows) {
                    if (GameSettings.touchScreen) {
                        _y = 0;
                        if (scrollUpPressed) {
                            _y = arrowPressShift;
                            scrollUpPressed = false;
                        }
                        graphics.drawImage(arrowUp, screenWidth >> 1, offset - _y, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawImage(arrowUp, screenWidth >> 1, offset, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                offset += arrowUp.getHeight() + (arrowUp.getHeight() >> 3);
            }
            listTop = offset;
            offset += (rowHeight >> 1) + 2;

            int count = visibleRows <= ids.length ? firstVisibleItem + visibleRows : ids.length;
            for(int i = firstVisibleItem; i < count; i++) {
                String s = labels[ids[i] + id_offset];
                int align = 0;
                if ((ids == menuCommandsL) || (ids == menuCommandsG)) {
                    if (ids[i] == 14) {
                        align = 6;
                    } else if (ids[i] == okKeyIndex) {
                        if (isInAllowedList(columnCount)) {
                            s = s + " " + buildMenuTitle(columnCount);
                        }
                    }
                }
                if ((ids == menuCommandsG) && (hasBogofOffer(columnCount)) && (ids[i] == okKeyIndex)) {
                    s = languageOptions[9];
                }
                if (i == cursorPos) {
                    drawTextLine(s, screenWidth / 2, offset, true, align);
                } else {
                    drawTextLine(s, screenWidth / 2, offset, false, align);
                }

                offset += rowHeight + 2;
            }
            offset -= rowHeight >> 1;

            if ((ids.length > visibleRows) && ((visibleRows + firstVisibleItem < ids.length) || GameSettings.alwaysShowArrows)) {
                if (GameSettings.touchScreen) {
                    _y = 0;
                    if (scrollDownPressed) {
                        _y = arrowPressShift;
                        scrollDownPressed = false;
                    }
                    graphics.drawImage(arrowDown, screenWidth / 2, offset + (arrowDown.getHeight() >> 3) + _y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(arrowDown, screenWidth / 2, offset + (arrowDown.getHeight() >> 3), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (!GameSettings.noSoftKeys && soft_keys) {
            paintSoftKeys();
        }
    }

    private static void drawGradientRect(Graphics g, int x, int y, int w, int h, int color, boolean outline) {
        if (!highDetailUi) {
            return;
        }
        int[] data = new int[w * h];
        for (int i = 0; i < data.length; i++) {
            data[i] = color;
        }
        g.drawRGB(data, 0, w, x, y, w, h, true);
        if (outline) {
            g.setColor(color & 0xffffff);
            g.drawLine(0, y, w, y);
            g.drawLine(0, y + h, w, y + h);
        }
    }

    private static int measureText(String s, boolean a_pad) {
        int len = 0;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            len += glyphMetric(chars[i], 4) - 1;
        }
        if (a_pad) {
            len += 2 * (glyphMetric(' ', 4));
            if (len < minLabelWidth) {
                len = minLabelWidth;
            }
        }
        return len;
    }

    private static void drawLabel(String s, Graphics g, int max_len, int x, int y, int anchor) {
        drawStringLayout(s, g, max_len, x, y, anchor, 1000, 1);
    }

    // '\u00ab' switches to the alternate font image, '\u00ad' back to the default one
    private static void drawStringLayout(String s, Graphics g, int max_len, int x, int y, int anchor, int max_lines, int textStyle) {
        if (GameSettings.upperCaseText) {
            s = s.toUpperCase();
            if ((languageIndex >= 0) && (languageNames[languageIndex].equalsIgnoreCase("FR")) && currentMenu != 12) {
                s = stripAccents(s);
            }
        }
        s = wrapToWidth(s, max_len, max_lines).replace('¬', ' ');
        if (arabicLayout) {
            if (titleLineCount > 1) {
                y += (fontHeight + 2) * (titleLineCount - 1);
            }
        }
        lineWidths[0] = 0;
        maxLineWidth = 0;
        int ind = 0;
        boolean first_ch = true;

        int len = s.length();
        // measure each line; "\N" breaks a line like '\n'
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if ((c != '\n') || (ind >= 1000)) {
                if (!((c == '\\') && s.startsWith("N", i + 1) && (++i > 0))) {
                    if ((c != 0) && (c != '\u0001') && (c != '\u00ab') && (c != '\u00ad') && (c != '^') && (c != '^')) {
                        lineWidths[ind] += (glyphMetric(c, 4) - 1);
                    }
                    continue;
                }
            }
            lineWidths[ind] += 1;
            if (lineWidths[ind] > maxLineWidth) {
                maxLineWidth = lineWidths[ind];
            }
            ind++;
            lineWidths[ind] = 0;
        }
        lineWidths[ind] += 1;
        if (lineWidths[ind] > maxLineWidth) {
            maxLineWidth = lineWidths[ind];
        }
        textBlockHeight = ((ind + 1) * fontHeight) + ind * 2;

        if (!busy) {
            ind = 0;
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= textBlockHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= textBlockHeight >> 1;
            }

            Image fontImg = fontImages[0];
            if (highlightImages) {
                fontImg = fontImages[2];
            }
            int width = x;

            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if ('\u00ab' == c) {
                    if (fontImages[1] != null) {
                        fontImg = fontImages[1];
                    }
                    continue;
                } else if ('\u00ad' == c) {
                    fontImg = fontImages[0];
                    continue;
                }
                if (first_ch) {
                    first_ch = false;
                    width = x;
                    if ((anchor & Graphics.RIGHT) != 0) {
                        width -= lineWidths[ind];
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        width -= lineWidths[ind] >> 1;
                    }
                }
                if (((c == '\n') && (ind < 1000)) || ((c == '\\') && s.startsWith("N", i + 1) && (++i > 0))) {
                    if (arabicLayout) {
                        y -= fontHeight + 2;
                    } else {
                        y += fontHeight + 2;
                    }
                    ind++;
                    first_ch = true;
                    continue;
                }
                int tx = glyphMetric(c, 0);
                int ty = glyphMetric(c, 2);
                int tw = glyphMetric(c, 4);
                int th = glyphMetric(c, 5);
                if (((textStyle == 4) || (textStyle == 8)) && '\u00a4' == c) {
                    if (bulletImage != null) {
                        graphics.drawImage(bulletImage, width, y, Graphics.TOP | Graphics.LEFT);
                    }
                    width += glyphMetric(' ', 4) - 1;
                } else {
                    if (th + ty <= fontImages[0].getHeight()) {
                        graphics.drawRegion(fontImg, tx, ty, tw, th, 0, width, y, Graphics.TOP | Graphics.LEFT);
                    }
                    width += glyphMetric(c, 4) - 1;
                }
            }
        } else {
            busy = false;
        }
    }

    private static String wrapToWidth(String text, int maxWidth, int visibleLines) {
        String truncated = "";
        short lastBreak = 0;
        int truncIndex = 0;
        short[] lineBreaks = wrapText(text, maxWidth, 0);
        titleLineCount = lineBreaks[0];
        char[] chars = text.toCharArray();
        for (int i = 0; i < lineBreaks[0] - 1 && truncIndex < visibleLines; i++) {
            short idx = lineBreaks[(i << 1) + 1];
            if (idx >= 0 && idx < chars.length) {
                chars[idx] = '\n';
                lastBreak = idx;
                truncIndex++;
            }
        }
        if (truncIndex >= visibleLines) {
            truncated = new String(chars, 0, lastBreak);
        } else {
            truncated = new String(chars);
        }
        return truncated.replace('|', '\u0008').replace('^', '\u0008');
    }

    private static short[] computeLineBreaks(String text, int maxWidth, int lineCount) {
        short width = 0;
        short currentLineWidth = 0;
        short breakIndex = 1;
        short lastBreakIndex = -1;

        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if ((c == ' ') || (c == '|')) {
                if (c != '|') {
                    width += glyphMetric(c, 4);
                }
                char prevChar = i > 0 ? text.charAt(i - 1) : ' ';
                if (prevChar != '!' && prevChar != '?' && prevChar != '.') {
                    lastBreakIndex = (short) i;
                    currentLineWidth = width;
                }
            } else if ((c == '\n') || (c == '^')) {
                lineBreakBuffer[breakIndex++] = (short) i;
                lineBreakBuffer[breakIndex++] = width;
                currentLineWidth = 0;
                width = 0;
                lastBreakIndex = -1;
            } else {
                width += glyphMetric(c, 4) - 1;
            }

            if (width > maxWidth && lastBreakIndex > 0) {
                lineBreakBuffer[breakIndex++] = lastBreakIndex;
                lineBreakBuffer[breakIndex++] = currentLineWidth;
                width -= currentLineWidth;
                lastBreakIndex = -1;
            }
        }

        if (width != 0) {
            lineBreakBuffer[breakIndex++] = (short) text.length();
            lineBreakBuffer[breakIndex++] = width;
        }
        lineBreakBuffer[0] = (short) (breakIndex / 2);
        return lineBreakBuffer;
    }

}
