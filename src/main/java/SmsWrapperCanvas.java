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
        // as setSoftKeyLabels and removeCommands reaches the canvas only through instance.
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
        if (GameSettings.blankScreen && (needsDemoRedraw || GloftFARM.screenBlanked))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        runStateAction(currentMenu, 1);

        // Phase 2 runs only when a redraw was requested or alwaysRedraw is set. Its time is
        // recorded for periodicRedraw.
        if (firstFrameShown || GameSettings.alwaysRedraw)
        {
            runStateAction(currentMenu, 2);
            elapsedTime = System.currentTimeMillis();
            firstFrameShown = false;
        }

        if (GameSettings.forceRotation)
        {
            int dy = 0;
            // draw backBuffer
            if (GameSettings.orientation == 1)
            {
                // rotate the back buffer
                dy  = 5;
            }

            // Anchor 0 is treated as top-left.
            g.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, dy, 0, 0, 0);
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
                if (System.currentTimeMillis() > elapsedTime + GameSettings.redrawInterval)
                {
                    firstFrameShown = true;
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
            catch (Exception _oE)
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
                ((MIDlet) GloftFARM.instance).platformRequest(pendingWapUrl);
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
            ((MIDlet) GloftFARM.instance).notifyDestroyed();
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
            // Worked example: screenHeight 320, contentTop 3 (1%), gridOriginY 0 and bannerHeight
            // 16 give (320 - 3 - 2*20) / 18 - 1 = 277 / 18 - 1 = 14.
            itemHeight = (height - (contentTop + gridOriginY) - 2 * ((2 + bannerHeight) + 2)) / (2 + bannerHeight) - 1;
        }
        else
        {
            // Screens 150 pixels tall or less skip the margins. For example, 128 tall with
            // bannerHeight 16 gives 128 / 18 - 1 = 6.
            itemHeight = screenHeight / (2 + bannerHeight) - 1;
        }

        areaSize = screenWidth - 10;
        // halfWidth is 40% of the width, in integer arithmetic. For example, 240 gives 96.
        halfWidth = (screenWidth * 40) / 100;
        cursorPos = 0;
        lineEnd = 0;
    }

    public void setLastEventTime(long lastEventTime)
    {
        elapsedSeconds = lastEventTime;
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

            firstFrameShown = true;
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
        display = Display.getDisplay(GloftFARM.instance);
        display.setCurrent(this);

        if (!GameSettings.useCommands)
        {
            // Full-screen mode is set again each time the canvas is shown. This keeps the soft-key
            // area free for the labels drawn by paintSoftKeys.
            setFullScreenMode(true);
        }

        firstFrameShown = true;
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
            backgroundImage2 = null;
            imgButtonPressed = null;
            arrowImage = null;
            arrowDown = null;
            fillImages = null;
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
            imgIcon = null;
        }

        if (imgBorder != null)
        {
            imgBorder = null;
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
     * param and param2 index both commands and languageOptions. A value of -1 means that side
     * stays empty.
     */
    private void setSoftKeyLabels(int param,
                                  int param2)
    {

        if (GameSettings.useCommands)
        {
            // The old commands are removed before the new ones are added, so each soft key only
            // ever has one command bound to it.
            instance.removeCommand(leftCommand);
            instance.removeCommand(okCommand);

            if (param != -1)
            {
                leftCommand = commands[param];
            }
            else
            {
                // A command with an empty label holds the slot when no action is given, so the key
                // shows nothing.
                leftCommand = new Command("", Command.BACK, 1);
            }

            instance.addCommand(leftCommand);


            if (param2 != -1)
            {
                okCommand = commands[param2];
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

            if (param != -1)
            {
                if (GameSettings.swapSoftKeys)
                {
                    rightSoftKeyLabel = languageOptions[param];
                }
                else
                {
                    leftSoftKeyLabel = languageOptions[param];
                }

            }

            if (param2 != -1)
            {
                // When hideDefaultSoftKey is set, label 0 is left off the second key in every menu
                // except 19.
                if ((GameSettings.hideDefaultSoftKey) && ((currentMenu != 19) && (param2 == 0)))
                {
                    // label 0 is hidden here
                }
                else
                {
                    if (GameSettings.swapSoftKeys)
                    {
                        leftSoftKeyLabel = languageOptions[param2];
                    }
                    else
                    {
                        rightSoftKeyLabel = languageOptions[param2];
                    }
                }
            }

        }
    }

    private void paintSoftKeys()
    {
        // The bar height comes from the button image when image buttons are used, and otherwise
        // from bannerHeight. The bar sits 2 pixels above the bottom edge.
        int posX = 2, 
            height = hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight, 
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

        int imageIndex = rmsKeyIndex(leftSoftKeyLabel);

        // The check uses reference equality with languageOptions[0]. It works because
        // setSoftKeyLabels assigns that same array element to the label.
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
                    int pixelLength = textWidth(leftSoftKeyLabel, false);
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

        imageIndex = rmsKeyIndex(rightSoftKeyLabel);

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
                    int pixelLength = textWidth(rightSoftKeyLabel, false);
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
        instance.removeCommand(leftCommand);
        instance.removeCommand(okCommand);
    }

    public void commandAction(Command cmd,
                              Displayable _oDisplayable)
    {
        // Commands 0 to 2 queue action 1 and the two BACK commands queue action 2. Setting
        // firstFrameShown forces the next frame to draw.
        if ((cmd == commands[0]) || (cmd == commands[2]) || (cmd == commands[1]))
        {
            pendingAction = 1;
            firstFrameShown = true;
        }
        else if ((cmd == commands[3]) || (cmd == commands[4]))
        {
            pendingAction = 2;
            firstFrameShown = true;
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
        firstFrameShown = true;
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

    protected void sizeChanged(int param,
                               int param2)
    {

        setScreenSize(param, param2);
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
                keyCodeRight = keyCode;

                // keyCodeRight keeps the raw code for the configured key constants. keyCode now
                // holds the flag value used for the numeric comparisons below.
                keyCode = keyToBitFlag(keyCode);

                // Up and down navigation is disabled in menu 24. In menus 24 and 25 only the
                // configured fire key, not the flag value, confirms.
                if ((keyCodeRight == GameSettings.keyUp || (keyCode == 8))
                    && !(currentMenu == 24))
                {
                    pendingAction = 3;
                }
                else if ((keyCodeRight == GameSettings.keyDown || (keyCode == 512))
                         && !(currentMenu == 24))
                {
                    pendingAction = 4;
                }
                else if ((keyCodeRight == GameSettings.keyClear) || (keyCodeRight == GameSettings.keyClearAlt))
                {
                    pendingAction = 5;
                }
                else if ((keyCodeRight == GameSettings.keyFire)
                         || ((keyCode == 64) && (currentMenu != 24) && (currentMenu != 25)))
                {
                    pendingAction = 1;
                }
                else if ((keyCodeRight == GameSettings.keyLeftSoft)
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
                else if ((keyCodeRight == GameSettings.keyRightSoft)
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
                    // Any other key clears the pending action. Setting firstFrameShown below still
                    // forces a redraw.
                    pendingAction = 0;
                }

                firstFrameShown = true;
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
        firstFrameShown = true;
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
        firstFrameShown = true;
    }

    protected synchronized void pointerReleased(int x,
                                                int y)
    {

        touchState = 2;     // release
        touchStartX = x;
        touchStartY = y;
        firstFrameShown = true;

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
                if (System.currentTimeMillis() - elapsedSeconds < 500)
                {
                    return false;
                }
                else
                {
                    elapsedSeconds = System.currentTimeMillis();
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
    protected static long elapsedTime = 0;   /* Time of the last forced redraw */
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
        "bill_type"
    };
    private static boolean arabicLayout = false;
    public static int currentPage = 0;
    public static final String languageCodes[] =
    {
        "EN", "IT", "FR", "ES", "COLUMBIAN SPANISH", "BR", "PT", "DE", "TR", "RU",
        "ZH", "ZT", "DA", "PL", "SV", "NO", "VS", "ET", "FI", "ID", "CS", "NL"
    };
    public static String operatorNames[] = null;
    public static String languageNames[];
    public static String languageNames2[];
    public static String languageCodes2[] = null;
    public static String allLanguages[] = null;
    public static int buyScreenState = -1;
    public static int lastSelectedIndex = -1;
    public static int countryIndex = -1;
    public static int profileMode = -1;
    public static int itemIds[] = null;
    public static int countryLengths[] = null;
    public static String labels[] = null;
    public static String choiceLabels[] = null;
    public static int groupMap[] = null;
    public static boolean hasSavedLanguage = false;
    public static boolean hasExtendedInfo = false;
    public static boolean languageSelectable = false;
    public static String profileTable[][] = null;
    public static String localizedTexts[] = null;
    public static int lastState;
    public static String currentText = null;
    public static int cachedMenuIndex = -1;
    public static boolean returnToMenu = false;
    public static int lineHeightMode = 1;
    public static final String altMarker = new String("\u00A4");
    public static final String altRedEndMarker = new String("\u00AC");
    public static final String fontRedBeginMarker = new String("\u00AB");
    public static final String fontRedEndMarker = new String("\u00AC");
    public static String currentLogoName = "";
    private static double elapsedSeconds = 0;
    /**
     * This is fixed at class load from framesPerSecond, which must be positive. For example, 25
     * gives 40 ms. Integer division rounds down, so 30 gives 33.
     */
    private static final long frameDelay = 1000 / GameSettings.framesPerSecond;
    private static long frameStartTime;
    public static String priceTemplate = null;
    public static String baseTemplate = null;
    public static String phoneNumber = null;
    public static String fallbackLocale = null;

    public static String currentText2 = null;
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
    private static final int leftKeys[] =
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
    private static final int downKeys[] =
    {
        1, 7
    };
    /**
     * This layout and the ones after it are built once at class load, so later changes to
     * GameSettings do not reach them.
     */
    private static final int keyLayoutB[] =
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
    private static final int guardValues[] =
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
    private static int columnIndex = -1;
    private static int columnCount = -1;
    private static boolean cursorVisible = false;
    private static int languageIndex = -1;
    private static int pendingAction = -1;
    private static int cursorColumn= -1;
    private static int keyCodeRight = -1;
    private static int currentMenu = -1;
    private static int inputMaxLength= -1;
    private static boolean canSendSms = false;
    public static boolean canDraw = true;
    public static java.lang.Thread mainThread = null;
    private static boolean firstFrameShown = true;
    private static boolean failed = false;
    private static boolean retryRequested = false;
    public static boolean exitRequested = false;
    public static boolean dialogShown = false;
    public static boolean demoTimeUp = false;
    public static boolean debugMode3 = false;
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
    private static String currentText3 = null;
    private static int lineStart = 0;
    private static int lineEnd = 0;
    private static int navStackIndexes[];
    private static int colWidths[];
    private static int highlightRow = 0;
    private static int cellPadding = 3;
    private static int cellSpacing;
    public static int menuWidths[];
    public static int countryTextWidth = 0;
    public static int buttonWidth = 0;
    public static int halfWidth = 0;
    private static int contentTop;
    private static int bottomMargin;
    private static String inputBuffer = "";
    private static String activationCode;
    private static Vector cache = new Vector();
    private static int hitRegionIndex = -1;
    private static int gridOriginX = -1;
    private static int cellWidth;
    private static int cellHeight;
    private static int frameCounter;
    private static int tapFlag;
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
    private Image backgroundImage2 = null;
    private Image imgButtonPressed = null;
    private Image arrowImage = null;
    private Image arrowDown = null;
    private Image imgBorder = null;
    private Image imgIcon = null;
    private Image glclubLogo = null;
    private static Image bulletImage = null;
    private Image imgBullet = null;
    private Image imgFrame = null;
    private Image buttonImages[] = new Image[12];
    private Image buttonImages2[] = new Image[8];
    private static Image fillImages[];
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
    private static String defaultLanguageCode = null;
    private boolean backgroundEventSupported = false;
    private boolean hasMenu = false;
    private static String cachedLabel = "";
    private static String unlockCode = "";
    private static String enteredName = "";
    private static int itemIndex;
    private static int lastMinute;
    private static int lastHour;
    private static int digitValues[];
    private static int gridOriginY = 0;
    private static int itemHeight;
    private static int cursorMode = 0;
    private static int readPos;
    private static int rowLimit;
    private static int columnLimit;
    private static int minValue;
    private static int maxValue;
    private static int stepValue;
    private static int baseValue;
    private static int extraValue;
    private static long startMillis = 0;
    private static long elapsedMillis = 0;
    public static int mode = 0;
    private static long pauseMillis = 0;
    private static String[] languageOptions;
    private static short[] profileConfigData;
    private static int areaSize;
    private static int repeatCount = 1;
    /**
     * These are fixed 1000-element scratch buffers shared by all static code.
     */
    private static int[] intBuffer = new int[1000];
    private static short[] shortBuffer = new short[1000];
    private static byte[] byteBuffer;
    private static int bannerHeight;
    private static int bufferOffset;
    private static int bufferLength;
    private static boolean busy;
    private static boolean blinkOn = false;
    private static boolean blinkOff = false;
    private static int blinkDelay = 5;
    private static boolean wantsRestart = false;
    private static boolean turkeyOnlyProfiles = false;
    private static int stateCounter = 0;
    private static boolean stateDirty = false;
    private static int stateIndex = 0;
    private static boolean isGlclubBuild = (GameSettings.glclubEnabled || GameSettings.glclubWapEnabled);
    public static int colorWhite = 0x00FFFFFF;
    public static int colorRed = 0x00FF0000;
    public static int colorBlack = 0x00000000;
    public static int colorGray = 9;
    // Player object
    static Player player = null;
    public static long lastPlayTime = 0;
    public static String soundName = null;

}
