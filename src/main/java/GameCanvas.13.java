/*
 * Drives the game screen's message boxes, sound playback and table lookups, all through static
 * fields that every method shares. Messages go into a ten-slot ring buffer through queueMessage,
 * or open at once when immediateMessages is set. openMessage loads the message fields, pauses play
 * and picks the buttons and reward icons. drawMessage then renders the box each frame from layout
 * tables 7 and 20, and confirmMessage and closeMessage end it. playSound ranks requests by a fixed
 * priority table before passing them to SoundManager, and updateAutoPlay adds ambient sounds
 * during quiet stretches.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and helper below is static, so all instances share one game state; the class itself
 * only adds the Canvas and Runnable types.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // state flags
    private static boolean menuOpen;
    /**
     * Set by closeMessage and read elsewhere.
     */
    private static boolean running;
    /**
     * openMessage sets this while a box is up; closeMessage clears it unless immediateMessages is
     * set.
     */
    private static boolean paused;
    private static boolean loaded;

    // scene and ui
    private static Sprite currentLayer;
    private static Sprite textSprite;
    private static Sprite activePanel;

    // sound settings
    private static boolean soundEnabled;
    private static int musicMode;
    private static boolean musicEnabled;

    /**
     * closeMessage compares this with 3 to decide whether a type 1 message counts as closed.
     */
    private static int gameState;
    /**
     * When this equals 4, openMessage calls closeMenu before showing the box.
     */
    private static int menuState;

    /**
     * Indexed by fixed ids: 8 draws the debug text backdrop, and 56 to 59 hold the reward icon
     * framesets for monsters, buildings, decorations and items.
     */
    static Sprite[] sprites;
    /**
     * Frame 0 marks the confirm button and frame 1 the second button when soft-key icons are
     * shown.
     */
    private static Sprite buttonIcons;

    private static long lastTickTime;
    private static byte[] animationMapA;

    // level data
    private static byte[] animationMapB;
    private static byte[] tileTypes;
    private static Sprite activeFrameset;
    private static int[] frameMap;
    private static int[] spriteMap;
    private static int[] typeFlags;

    private static GameObject selectedObject;

    /**
     * Each row is a record whose column 0 holds an id; reward matching in openMessage reads column
     * 0 here but column 1 in the other three tables.
     */
    public static short[][] monsters;
    /**
     * findBuildingIndex searches column 0 of these rows, while openMessage matches rewards against
     * column 1.
     */
    public static short[][] buildings;
    public static short[][] items;
    public static short[][] decorations;
    /**
     * Rows are indexed by currentMission; fixed columns hold reward kinds and ids (57 to 60),
     * progress values (42 to 50), difficulty (21) and a redirect to another row (54).
     */
    private static short[][] missions;
    /**
     * openMessage reads row 0, columns 0 and 1: a reward id equal to either of them yields no
     * reward icons.
     */
    private static short[][] specialIds;

    private static boolean attackPlayer;
    private static boolean canmove;
    private static boolean launching;
    private static boolean redrawBackground;
    private static boolean needsRepaint;

    private static SoundManager soundManager;

    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    private static int scrollStepX;
    private static int scrollStepY;

    private static int[] layerOffsetsX;
    private static int[] layerOffsetsY;

    private static byte playerCharacter;
    /**
     * Counts drawMessage calls since the box opened or was confirmed; it sets when the reward
     * icons appear.
     */
    private static int messageTicks;
    private static String statusText;
    private static boolean messageClosed;
    private static String infoText;

    // sound playback state
    private static boolean musicPlaying;
    private static boolean effectPlaying;
    private static int currentMusic;
    private static int currentEffect;
    /**
     * Summed from tickDuration by updateAutoPlay and reset to 0 whenever anything is heard or an
     * ambient sound starts.
     */
    private static int ambientTimer;
    private static int lastAmbientSound;
    private static int lastEffect;

    // message box state
    private static boolean messageVisible;
    /**
     * Reset to 0 by openMessage and only read through getMessageAnim here.
     */
    private static byte messageAnim;
    private static byte messageType;
    /**
     * 1 means a single confirm button (layout element 23); 2 means a pair (elements 21 and 22)
     * with selectedButton choosing between them.
     */
    private static byte buttonLayout;
    private static String messageTitle;
    private static String messageText;
    private static String rewardCaption;
    /**
     * One row per icon: [0] sprite index, [1] frame, [2] x offset and [3] y offset from the centre
     * of layout element 20.
     */
    private static int[][] rewardIcons;
    private static byte messageScroll;
    private static byte selectedButton;

    // ring buffer of pending messages
    private static byte[] queuedTypes;
    private static String[] queuedTitles;
    private static String[] queuedTexts;
    private static int queueHead;
    private static int queueTail;
    /**
     * openMessage sets this to 0 and confirmMessage sets it to 1.
     */
    private static int messageResult;
    /**
     * When true, queueMessage opens messages at once instead of queueing them, and closeMessage
     * leaves the game paused.
     */
    private static boolean immediateMessages;
    private static int inputDelay;
    private static boolean showSoftKeyIcons;
    /**
     * appendMessage collects text here and clears it after posting it as one message.
     */
    private static StringBuffer logBuffer;

    public static int gameScreen;
    private static int deviceType;
    public static int viewX;
    public static int viewY;
    public static int scrollX;
    public static int scrollY;
    /**
     * Indexed as [layout][element][value]; values 2 and 3 of an element are read as its centre x
     * and y when icons are drawn.
     */
    private static short[][][] layouts;
    public static int currentMission;
    private static byte[] scratchBuffer;
    public static Graphics screenGraphics = null;
    private static int textWidth = 240;
    /**
     * Amount that updateAutoPlay adds to ambientTimer on each call.
     */
    static int tickDuration;
    /**
     * The stream that readByte and readFully are expected to read from; loadResources swaps it
     * temporarily.
     */
    private static InputStream resourceStream;
    /**
     * One byte array per entry of resource "/0", filled once by loadResources.
     */
    private static byte[][] resourceData;

    /**
     * Does nothing unless infoText is set. It draws frame 42 of sprite 8 at (10, 224) as a
     * backdrop, echoes the text to the console, then wraps and draws it through textSprite.
     */
    private static void showDebugString() {
        if (infoText != null) {
            setFrame(102);
            textSprite.reset();
            textSprite.init();
            sprites[8].drawFrame(screenGraphics, 10, 224, 42, 0);
            Graphics graphics = screenGraphics;
            String text = infoText;
            System.out.println(new StringBuffer().append("string **********").append(text).toString());
            short[] lines = textSprite.wrapText(text, 210, textWidth);
            textSprite.drawWrappedText(graphics, text, lines, 212, 42, 0, 999, 3);
        }
    }

    /**
     * Camera refresh in a fixed order. scrollCamera and updateViewport are passed the shared
     * scrollX/scrollY and viewX/viewY fields, so they see whatever the earlier calls left there.
     * needsRepaint is set last so the next frame draws the new view.
     */
    private void refreshView(int x, int y) {
        setCameraTarget(x, y);
        scrollCamera(scrollX, scrollY);
        updateViewport(viewX, viewY);
        if (soundManager != null) {
            soundManager.refresh(3, -1);
        }
        needsRepaint = true;
    }

    // plays a random ambient sound when nothing else has been heard for a while
    private static void updateAutoPlay() {
        // Ambient sounds play only on screen 1 while both bookkeeping flags are clear and neither
        // hardware channel is busy; any other state resets the timer below.
        if (gameScreen == 1 && !musicPlaying && !effectPlaying && !isChannelActive()) {
            // The timer keeps growing across calls until it reaches 15000, so the wait scales with
            // tickDuration.
            if ((ambientTimer += tickDuration) >= 15000) {
                int variation;
                if (lastAmbientSound != -1) {
                    // Avoids repeating the previous ambient id: a repeat is replaced by 7. If 7
                    // was the last one and 7 comes up again, it still plays.
                    if ((variation = randomIntRange(3, 7)) == lastAmbientSound) {
                        variation = 7;
                    }
                } else {
                    variation = randomIntRange(3, 7);
                }
                lastAmbientSound = variation;
                // Ids 3 to 7 are below 8, so these go to channel 1 at priority 1.
                playSound(variation, 1);
                ambientTimer = 0;
            }
            return;
        }
        ambientTimer = 0;
    }

    // lower value means higher priority
    private static int getSoundPriority(int soundId) {
        // Ids missing from the switch, such as 28 or anything from 31 up, keep 100, the lowest
        // rank, and so never displace a listed sound.
        int priority = 100;
        switch (soundId) {
            case 0:
            case 1:
            case 2:
                priority = 0;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                priority = 1;
                break;
            case 8:
            case 10:
            case 12:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 30:
                priority = 2;
                break;
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 21:
            case 24:
            case 26:
                priority = 3;
                break;
            default:
                break;
        }
        return priority;
    }

    /**
     * Returns whichever id should win. candidate wins only with a strictly lower priority number,
     * except that 18 always replaces 17 even though both are priority 2. Example: current 8
     * (priority 2), candidate 9 (priority 3) keeps 8; current 9, candidate 8 switches to 8.
     */
    private static int pickHigherPriority(int current, int candidate) {
        if (current == 17 && candidate == 18) {
            return candidate;
        }
        if (getSoundPriority(candidate) < getSoundPriority(current)) {
            return candidate;
        }
        return current;
    }

    /**
     * Requests pass three gates: the sound switch, the music setting, and a priority contest on
     * the channel's bookkeeping and then on the hardware. Only a winner stops everything and
     * starts playing. Any exception from SoundManager is swallowed, so a failed play is silent.
     */
    public static void playSound(int soundId, int loops) {
        if (!soundEnabled) {
            return;
        }
        // With music off and musicMode 0, ids from 8 up are dropped entirely; lower ids still play
        // and are remembered in lastEffect.
        if (!musicEnabled && musicMode == 0) {
            if (soundId >= 8) {
                return;
            }
            lastEffect = soundId;
        }
        // ids from 8 up go to channel 0, the rest to channel 1
        int channel = soundId >= 8 ? 0 : 1;
        int priority = getSoundPriority(soundId);
        if (channel == 0) {
            if (musicPlaying) {
                // A busy channel is replaced only by a strictly higher-ranked, different id.
                // Example: with 17 playing, a request for 18 passes, but a second request for 17
                // or one for 9 returns here.
                if (pickHigherPriority(currentMusic, soundId) != soundId || currentMusic == soundId) {
                    return;
                }
            } else {
                musicPlaying = true;
                currentMusic = soundId;
            }
        } else if (channel == 1) {
            if (effectPlaying) {
                if (pickHigherPriority(currentEffect, soundId) != soundId || currentEffect == soundId) {
                    return;
                }
            } else {
                effectPlaying = true;
                currentEffect = soundId;
            }
        }
        int sound = soundId;
        try {
            if (soundEnabled) {
                // Second contest against whatever the hardware reports, channel 0 first, then
                // channel 1; if the playing sound still ranks at least as high, nothing is
                // restarted.
                if (isChannelActive()) {
                    int playing;
                    if ((playing = SoundManager.getPlayingSound(0)) == -1) {
                        playing = SoundManager.getPlayingSound(1);
                    }
                    sound = pickHigherPriority(playing, sound);
                    if (playing == sound) {
                        return;
                    }
                }
                // Stops both channels, not just the target one, so only one sound is ever heard
                // after a successful call.
                stopAllChannels();
                SoundManager.play(channel, sound, loops, 100, priority);
            }
        } catch (Exception e) {
        }
    }

    private static boolean isChannelActive() {
        if (!isBusy(0) && !isBusy(1)) {
            return false;
        }
        return true;
    }

    /**
     * Any exception from SoundManager counts as idle, so isChannelActive never throws.
     */
    private static boolean isBusy(int index) {
        try {
            return SoundManager.isPlaying(index);
        } catch (Exception e) {
            return false;
        }
    }

    private static void stopChannel(int channel) {
        if (soundEnabled) {
            SoundManager.stop(channel);
        }
    }

    public static void stopAllChannels() {
        if (soundEnabled) {
            SoundManager.stopAll();
        }
    }

    private static void stopBothChannels() {
        stopChannel(0);
        stopChannel(1);
    }

    /**
     * Reads resource file "/0" only the first time: a count byte, then for each entry a length
     * byte and that many bytes. The caller's resourceStream is saved and restored, so a stream
     * already in use resumes after this call. It then makes sure all 31 sound slots are loaded
     * from "/4". Failures are printed and otherwise ignored.
     */
    private static void loadResources() {
        try {
            String path = "/0";
            if (resourceData == null) {
                InputStream savedStream = resourceStream;
                resourceStream = openStream(path);
                int resNum;
                resourceData = new byte[resNum = readByte()][];
                for (int b = 0; b < resNum; b++) {
                    int resLen = readByte();
                    resourceData[b] = new byte[resLen];
                    readFully(resourceData[b], 0, resLen);
                }
                try {
                    resourceStream.close();
                } catch (Exception e) {
                }
                resourceStream = savedStream;
            }
            // 31 slots cover ids 0 to 30, which matches the ids ranked in getSoundPriority.
            SoundManager.createSlots(31);
            SoundManager.setVolume(100);
            for (int ins = 0; ins < 31; ins++) {
                if (!SoundManager.isLoaded(ins)) {
                    SoundManager.load("/4", ins);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search on column 0. An unknown id falls back to index 0, so callers get row 0 instead
     * of an error. The same holds for the item and decoration lookups below.
     */
    public static int findBuildingIndex(int id) {
        for (int i = 0; i < buildings.length; i++) {
            if (buildings[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    public static int findItemIndex(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    public static int findDecorationIndex(int id) {
        for (int i = 0; i < decorations.length; i++) {
            if (decorations[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads one column of the building row whose id matches; an unmatched id reads row 0.
     */
    public static int getBuildingValue(int id, int column) {
        int index = findBuildingIndex(id);
        return buildings[index][column];
    }

    private static int getItemValue(int id, int column) {
        return items[findItemIndex(id)][column];
    }

    /**
     * Wraps indices 0 to 9, so 9 advances to 0.
     */
    private static int nextQueueIndex(int index) {
        if (++index == 10) {
            index = 0;
        }
        return index;
    }

    private static boolean isQueueEmpty() {
        if (queueHead == queueTail) {
            return true;
        }
        return false;
    }

    /**
     * Full means that advancing the tail would land on the head, so one slot is sacrificed to tell
     * a full queue from an empty one.
     */
    private static boolean isQueueFull() {
        if (queueHead == nextQueueIndex(queueTail)) {
            return true;
        }
        return false;
    }

    /**
     * Appends a message at the tail. When the buffer is full the message is dropped without
     * notice. Immediate mode skips both the buffer and the name substitution.
     */
    private static void queueMessage(byte type, String title, String text) {
        if (immediateMessages) {
            openMessage(type, title, text, 0);
            return;
        }
        if (!isQueueFull()) {
            int indexOf;
            // "@" in the text stands for the player's character name
            if (type == 7 && (indexOf = text.indexOf("@")) > -1) {
                StringBuffer buffer;
                (buffer = new StringBuffer("")).append(text.substring(0, indexOf));
                if (playerCharacter == 1) {
                    buffer.append("Alex");
                } else if (playerCharacter == 0) {
                    buffer.append("Jane");
                }
                buffer.append(text.substring(indexOf + 1));
                text = buffer.toString();
            }
            queuedTypes[queueTail] = type;
            queuedTitles[queueTail] = title;
            queuedTexts[queueTail] = text;
            queueTail = nextQueueIndex(queueTail);
        }
    }

    /**
     * Only moves the head forward. The old slot's strings stay until the tail overwrites them, and
     * an empty queue is left unchanged.
     */
    private static void dequeueMessage() {
        if (!isQueueEmpty()) {
            queueHead = nextQueueIndex(queueHead);
        }
    }

    /**
     * Shows a message box at once and pauses the game. Types 5 and 16 also build reward icon rows
     * before the button layout is chosen. inputDelay is set to 3 so input is held off briefly
     * after the box appears. Sound 20 plays last.
     */
    private static void openMessage(byte type, String title, String text, int rewardId) {
        if (menuState == 4) {
            closeMenu();
        }
        inputDelay = 3;
        messageVisible = true;
        paused = true;
        redrawBackground = true;
        messageType = type;
        messageTitle = title;
        messageText = text;
        messageScroll = 0;
        selectedButton = 0;
        messageAnim = 0;
        // Value 21 of element 0 is set to 1 in both box layouts here; confirmMessage later sets it
        // to -1.
        setLayoutValue(7, 0, 22, 1);
        setLayoutValue(7, 0, 21, 1);
        setLayoutValue(20, 0, 22, 1);
        setLayoutValue(20, 0, 21, 1);
        messageTicks = 0;
        messageResult = 0;
        // Type 5 builds the icon list in two passes over the same four tables. The first pass
        // counts matches so the array can be sized exactly, and the second fills it in the same
        // table order. The two passes must stay in step or the fill runs past the array.
        if (type == 5) {
            int count;
            // Reward ids equal to either special id produce no icons. In that case rewardCaption
            // and rewardIcons are not assigned here.
            if (rewardId == specialIds[0][0] || rewardId == specialIds[0][1]) {
                count = 0;
            } else {
                int found = 0;
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; i++) {
                        if (monsters[i][0] == rewardId) {
                            found++;
                        }
                    }
                }
                if (buildings != null) {
                    for (int i = 0; i < buildings.length; i++) {
                        if (buildings[i][1] == rewardId) {
                            found++;
                        }
                    }
                }
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i][1] == rewardId) {
                            found++;
                        }
                    }
                }
                if (decorations != null) {
                    for (int i = 0; i < decorations.length; i++) {
                        if (decorations[i][1] == rewardId) {
                            found++;
                        }
                    }
                }
                count = found;
            }
            if (count > 0) {
                rewardCaption = getText(2098, 2);
                rewardIcons = new int[count][4];
                int next = 0;
                if (monsters != null) {
                    for (int i = 0; i < monsters.length; i++) {
                        if (monsters[i][0] == rewardId) {
                            rewardIcons[next][0] = 56;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                if (buildings != null) {
                    for (int i = 0; i < buildings.length; i++) {
                        if (buildings[i][1] == rewardId) {
                            rewardIcons[next][0] = 57;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i][1] == rewardId) {
                            rewardIcons[next][0] = 59;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                if (decorations != null) {
                    for (int i = 0; i < decorations.length; i++) {
                        if (decorations[i][1] == rewardId) {
                            rewardIcons[next][0] = 58;
                            rewardIcons[next++][1] = i;
                        }
                    }
                }
                layoutRewardIcons();
            }
        } else if (type == 16) {
            // Type 16 reads rewards from the current mission row: kind in column 57 and id in 58,
            // plus an optional second pair in 59/60 when 60 is not -1. Kind 1 uses sprite 57 and
            // kind 2 uses sprite 58; any other kind leaves the row's sprite index at 0.
            boolean hasSecondReward = missions[currentMission][60] != -1;
            if (hasSecondReward) {
                rewardIcons = new int[2][4];
            } else {
                rewardIcons = new int[1][4];
            }
            rewardCaption = getText(2098, 2);
            if (missions[currentMission][57] == 1) {
                rewardIcons[0][0] = 57;
                rewardIcons[0][1] = missions[currentMission][58];
            } else if (missions[currentMission][57] == 2) {
                rewardIcons[0][0] = 58;
                rewardIcons[0][1] = missions[currentMission][58];
            }
            if (hasSecondReward) {
                if (missions[currentMission][59] == 1) {
                    rewardIcons[1][0] = 57;
                    rewardIcons[1][1] = missions[currentMission][60];
                } else if (missions[currentMission][59] == 2) {
                    rewardIcons[1][0] = 58;
                    rewardIcons[1][1] = missions[currentMission][60];
                }
            }
            layoutRewardIcons();
        }
        // The listed types get a single confirm button; every other type gets two buttons. Type 32
        // starts with button 1 selected and the rest with button 2.
        if (messageType != 1 && messageType != 4 && messageType != 5 && messageType != 8 && messageType != 7
                && messageType != 9 && messageType != 12 && messageType != 10 && messageType != 14
                && messageType != 16 && messageType != 17 && messageType != 21 && messageType != 18
                && messageType != 19 && messageType != 26 && messageType != 27 && messageType != 13
                && messageType != 30 && messageType != 31) {
            // two buttons
            buttonLayout = 2;
            selectedButton = messageType == 32 ? (byte) 1 : (byte) 2;
        } else {
            buttonLayout = 1;
        }
        playSound(20, 1);
    }

    // centres the reward icons horizontally around zero
    private static void layoutRewardIcons() {
        int spacing = 10;
        if (rewardIcons.length > 5) {
            spacing = 5;
        }
        int x = 0;
        for (int i = 0; i < rewardIcons.length; i++) {
            if (sprites[rewardIcons[i][0]] != null
                    && rewardIcons[i][1] < sprites[rewardIcons[i][0]].getFrameCount()) {
                int width = sprites[rewardIcons[i][0]].getFrameWidth(rewardIcons[i][1]);
                rewardIcons[i][2] = x + (width >> 1);
                rewardIcons[i][3] = 0;
                x += width + spacing;
            }
        }
        int offset = -((x - spacing) >> 1);
        for (int i = 0; i < rewardIcons.length; i++) {
            rewardIcons[i][2] += offset;
        }
    }

    private static int getMessageAnim() {
        return messageAnim;
    }

    /**
     * Renders the active box once per frame. Types other than 8, 13 and 7 use the windowed layout
     * 7 and return early; those three use the full layout 20 below. Each call advances
     * messageTicks.
     */
    private static void drawMessage() {
        if (messageType != 8 && messageType != 13 && messageType != 7) {
            drawLayoutElement(7, 0);
            for (int i = 0; i <= 11; i++) {
                drawLayoutElementAt(7, i + 8, 0, 0);
            }
            if (messageType == 21) {
                drawLayoutElement(7, 24);
            }
            drawLayoutText(messageTitle, 7, 2);
            if (messageType == 13) {
                setLayoutValue(7, 3, 9, 0);
            }
            drawLayoutText(messageText, 7, 3);
            if (messageType == 8) {
                drawLayoutText(getText(4099, 4), 7, 5);
                drawMissionProgress();
                drawLayoutButton(7, 1, selectedButton != 0);
                if (showSoftKeyIcons) {
                    short[] box = layouts[7][1];
                    buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                            box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
                }
            } else if (messageType != 5 && messageType != 16) {
                if (messageType == 13) {
                    boolean rewardHidden = missions[currentMission][61] == 2;
                    if (missions[currentMission][25] != -1 && !rewardHidden) {
                        if (missions[currentMission][24] != 9) {
                            drawLayoutText(getText(4098, 4), 7, 5);
                        }
                        if (missions[currentMission][24] != 9) {
                            drawLayoutText(new StringBuffer().append("").append(missions[currentMission][27]).toString(), 7, 6);
                        }
                    }
                    if (missions[currentMission][29] != -1 && missions[currentMission][28] != 9) {
                        drawLayoutText(new StringBuffer().append("").append(missions[currentMission][31]).toString(), 7, 7);
                    }
                } else if (messageType == 7) {
                    drawLayoutText(getText(4099, 4), 7, 5);
                    drawMissionProgress();
                }
            } else {
                boolean drawn = false;
                // Reward icons stay hidden until messageTicks reaches value 14 of layout element
                // 20. The caption is drawn only if at least one icon actually drew.
                if (rewardCaption != null && getLayoutValue(7, 20, 14) <= messageTicks) {
                    for (int i = 0; i < rewardIcons.length; i++) {
                        if (sprites[rewardIcons[i][0]] != null
                                && rewardIcons[i][1] < sprites[rewardIcons[i][0]].getFrameCount()) {
                            sprites[rewardIcons[i][0]]
                                    .drawFrame(screenGraphics, rewardIcons[i][1], layouts[7][20][2] + rewardIcons[i][2],
                                    layouts[7][20][3] + rewardIcons[i][3], 0);
                            drawn = true;
                        }
                    }
                }
                if (drawn) {
                    drawLayoutText(rewardCaption, 7, 4);
                }
            }
            if (buttonLayout == 1) {
                drawLayoutButton(7, 23, true);
                if (showSoftKeyIcons) {
                    short[] box = layouts[7][23];
                    // On device types 3 and 4 the soft-key icon sits 5 pixels higher on the single
                    // button.
                    if (deviceType != 4 && deviceType != 3) {
                        buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                                box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
                    } else {
                        buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                                box[3] - 5 - (buttonIcons.getFrameHeight(0) >> 1), 0);
                    }
                }
            } else if (buttonLayout == 2) {
                drawLayoutButton(7, 21, selectedButton == 1);
                drawLayoutButton(7, 22, selectedButton == 2);
                if (showSoftKeyIcons) {
                    short[] box = layouts[7][21];
                    buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                            box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
                    short[] box2 = layouts[7][22];
                    buttonIcons.drawFrame(screenGraphics, 1, box2[2] - (buttonIcons.getFrameWidth(1) >> 1),
                            box2[3] - (buttonIcons.getFrameHeight(1) >> 1), 0);
                }
            }
            messageTicks++;
            return;
        }
        // Full layout 20, used only for types 8, 13 and 7.
        drawLayoutElement(20, 0);
        for (int i = 0; i <= 11; i++) {
            drawLayoutElementAt(20, i + 3, 0, 0);
        }
        if (messageType == 13) {
            // Type 13 titles get a difficulty text in brackets, chosen by mission column 21 values
            // 1 to 5.
            String difficulty = null;
            if (missions[currentMission][21] == 1) {
                difficulty = getText(4398, 4);
            } else if (missions[currentMission][21] == 2) {
                difficulty = getText(4399, 4);
            } else if (missions[currentMission][21] == 3) {
                difficulty = getText(4400, 4);
            } else if (missions[currentMission][21] == 4) {
                difficulty = getText(4401, 4);
            } else if (missions[currentMission][21] == 5) {
                difficulty = getText(4402, 4);
            }
            drawLayoutText(new StringBuffer().append(messageTitle).append(" (").append(difficulty).append(")").toString(), 20, 1);
        } else if (messageType == 7) {
            drawLayoutText(messageTitle, 20, 25);
        }
        if (messageType == 13) {
            setLayoutValue(20, 20, 9, 0);
            drawLayoutText(messageText, 20, 20);
        } else {
            drawLayoutText(messageText, 20, 20);
            drawLayoutElement(20, 24);
            if (showSoftKeyIcons) {
                short[] box = layouts[20][24];
                buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                        box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
            }
            // Type 8 shows the two progress values from columns 43 and 44 only when column 43 is
            // not -1.
            if (messageType == 8 && missions[currentMission][43] != -1) {
                drawLayoutText(getText(4099, 4), 20, 21);
                drawLayoutElement(20, 16);
                drawLayoutText(Integer.toString(missions[currentMission][43]), 20, 22);
                drawLayoutElement(20, 17);
                drawLayoutText(Integer.toString(missions[currentMission][44]), 20, 23);
            }
        }
        if (messageType == 8) {
            drawLayoutButton(20, 24, true);
            if (showSoftKeyIcons) {
                short[] box = layouts[20][24];
                buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                        box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
            }
        } else if (messageType == 13) {
            // Column 25 not equal to -1 with column 61 not 2 shows the first reward; a kind of 9
            // in column 24 hides it. Columns 29/28 do the same for the second value in column 31.
            boolean rewardHidden = missions[currentMission][61] == 2;
            if (missions[currentMission][25] != -1 && !rewardHidden) {
                if (missions[currentMission][24] != 9) {
                    drawLayoutText(getText(4098, 4), 20, 21, 12, 0);
                }
                if (missions[currentMission][24] != 9) {
                    drawLayoutText(new StringBuffer().append("").append(missions[currentMission][27]).toString(), 20, 22, 0, 0);
                }
            }
            if (missions[currentMission][29] != -1 && missions[currentMission][28] != 9) {
                drawLayoutText(new StringBuffer().append("").append(missions[currentMission][31]).toString(), 20, 23);
            }
            drawLayoutButton(20, 24, true);
            if (showSoftKeyIcons) {
                short[] box = layouts[20][24];
                buttonIcons.drawFrame(screenGraphics, 0, box[2] - (buttonIcons.getFrameWidth(0) >> 1),
                        box[3] - (buttonIcons.getFrameHeight(0) >> 1), 0);
            }
        }
        messageTicks++;
    }

    /**
     * Reads progress from the current mission row, or from the row that column 54 names when it is
     * not -1. Kind 3 in column 42 draws one value (column 47) and moves layout element 1's value
     * 14 down by 10. Kind 4 draws two values (columns 47 and 50).
     */
    private static void drawMissionProgress() {
        int mission = currentMission;
        if (missions[mission][54] != -1) {
            mission = missions[mission][54];
        }
        if (missions[mission][42] == 3) {
            drawLayoutText(new StringBuffer().append("").append(missions[mission][47]).toString(), 7, 6);
            setLayoutValue(7, 1, 14, getLayoutValue(7, 1, 14) - 10);
            return;
        }
        if (missions[mission][42] == 4) {
            drawLayoutText(new StringBuffer().append("").append(missions[mission][47]).toString(), 7, 6);
            drawLayoutText(new StringBuffer().append("").append(missions[mission][50]).toString(), 7, 7);
        }
    }

    /**
     * Marks the box as accepted and sets value 21 of element 0 to -1, undoing what openMessage
     * set: always in layout 7, and also in layout 20 for the full-screen types. messageTicks
     * restarts from 0.
     */
    private static void confirmMessage() {
        messageResult = 1;
        setLayoutValue(7, 0, 21, -1);
        if (messageType == 8 || messageType == 13 || messageType == 7) {
            setLayoutValue(20, 0, 21, -1);
        }
        messageTicks = 0;
    }

    /**
     * A type 1 message closed while gameState is 3 does not raise messageClosed. In immediate mode
     * the game stays paused.
     */
    private static void closeMessage() {
        messageVisible = false;
        if (gameState != 3 || messageType != 1) {
            messageClosed = true;
        }
        if (!immediateMessages) {
            paused = false;
        }
    }

    /**
     * Both go through the queue, so they are dropped when it is full. Type 19 gets one button and
     * type 32 gets two with button 1 preselected.
     */
    private static void showConfirmDialog() {
        queueMessage((byte) 19, getText(4101, 4), getText(4102, 4));
    }

    private static void showHelpDialog() {
        queueMessage((byte) 32, null,
                     getText(4403, 4));
    }

    /**
     * Adds the text for mId to logBuffer, with unlisted ids getting the same text as 11. It then
     * posts the whole buffer as a type 16 message and empties the buffer. Because type 16 builds
     * reward icons from the current mission row when opened, currentMission must index a valid
     * row.
     */
    private static void appendMessage(int mId) {
        switch (mId) {
            case 5:
                logBuffer.append(getText(4174, 4));
                break;

            case 11:
                logBuffer.append(getText(4223, 4));
                break;

            case 12:
                logBuffer.append(getText(4232, 4));
                break;

            case 14:
                logBuffer.append(getText(4248, 4));
                break;

            case 21:
                logBuffer.append(getText(4285, 4));
                break;

            default:
                logBuffer.append(getText(4223, 4));
                break;
        }
        queueMessage(
                (byte) 16, getText(2090, 2),
                logBuffer.toString());
        logBuffer.delete(0, logBuffer.length());
    }
}
