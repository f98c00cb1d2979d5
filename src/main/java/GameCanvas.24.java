import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean debugMode = false;
    public static boolean demoMode = false;
    public static boolean debugMode2 = false;
    private static int W;
    private static int H;
    private static boolean arabicLayout = false;
    public static String[] languageNames;
    public static String[] allLanguages = null;
    public static int lastSelectedIndex = -1;
    public static int[] itemIds = null;
    public static String[] choiceLabels = null;
    private static final int okKeyIndex = GameSettings.keyLayout == 0 ? 2 : (GameSettings.keyLayout == 2 ? 3 : 5);
    private static final int[] keyLayoutB = {okKeyIndex, (GameSettings.hasExtraCommand && GameSettings.extraCommandEnabled) ? 11 : 10, 18};
    private static final int[] guardValues = {okKeyIndex};
    private static final int[] menuCommandsL = {okKeyIndex, GameSettings.swapMenuCommands ? 14 : 11, GameSettings.swapMenuCommands ? 11 : 14, 18};
    private static final int[] demoCommands = {6, 18};
    private static final int[] closeCommand = {18};
    public static boolean highlightImages = false;
    private static Graphics g;
    private static int runMode = -1;
    private static int languageIndex = -1;
    private static int currentMenu = -1;
    public static boolean canDraw = true;
    private static boolean highDetailUi = false;
    private static boolean hasBottomButtons = false;
    private static boolean portrait = false;
    private static int cursorPos = 0;
    private static int lineStart = 0;
    private static int scrollOffset = 0;
    private static int visibleRows = 3;
    private static int cellSpacing;
    public static int halfWidth = 0;
    private static int contentTop;
    private static int bottomMargin;
    private static String inputBuffer = "";
    private static Vector cache = new Vector();
    private static int selectedRow = -1;
    private static int lastHitRegion = -1;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int cellWidth;
    private static int cellHeight;
    private static int frameCounter;
    private static int tapFlag;
    private static String[][] keypadLabels;
    private static String[] keypadDigits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "←", "0", null};
    private static Image splashImage = null;
    private Image backgroundImage = null;
    private Image imgButtonPressed = null;
    private Image arrowImage = null;
    private Image arrowDown = null;
    private Image imgSeparator = null;
    private Image clubLogo = null;
    private static Image bulletImage = null;
    private Image imgIcon = null;
    private Image imgBullet = null;
    private Image[] buttonImages2 = new Image[8];
    private static Image[] fillImages;
    private static int digitIndex = 0;
    private static int rowLimit;
    private static int columnLimit;
    private static int minValue;
    private static int maxValue;
    private static int stepValue;
    private static int baseValue;
    private static int extraValue;
    private static long startMillis = 0L;
    private static long elapsedMillis = 0L;
    public static int mode = 0;
    private static String[] languageOptions;
    private static int repeatCount = 1;
    private static int[] intBuffer = new int[1000];
    private static short[] shortBuffer = new short[1000];
    private static int bannerHeight;
    private static int bufferOffset;
    private static int bufferLength;
    private static boolean busy;
    private static boolean blinkOn = false;
    private static boolean blinkOff = false;
    private static int blinkDelay = 5;

    private void drawLoadingBar() {
        if (startMillis == 0) {
            rowLimit = W / 2;
            columnLimit = (H * 2) / 100;
            minValue = W / 2 - rowLimit / 2;
            maxValue = (H * 80) / 100;
            stepValue = minValue;
            baseValue = maxValue;
            extraValue = rowLimit / 10;
            startMillis = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - elapsedMillis > 150) {
            if (stepValue + extraValue / 2 <= minValue + rowLimit - extraValue) {
                stepValue += extraValue / 2;
            } else {
                stepValue = minValue;
            }
            elapsedMillis = System.currentTimeMillis();
        }
        g.setClip(minValue, maxValue, rowLimit + 1, columnLimit + 1);
        g.setColor(0xff6d20);
        g.fillRect(stepValue, baseValue, extraValue, columnLimit);
        g.setColor(0xffffff);
        g.drawRect(minValue, maxValue, rowLimit, columnLimit);
    }

    private void drawSpinner() {
        minValue = W / 2;
        maxValue = digitIndex + (H / 2 - digitIndex) * 3 / 4;

        if (mode >= 15) {
            mode = 0;
        } else {
            mode++;
        }

        // rotation transforms cycled every four frames
        int[] frames = { 0, 5, 3, 6 };

        g.drawRegion(imgBullet, 0, 0,
            imgBullet.getWidth(), imgBullet.getHeight(),
            frames[mode / 4],
            minValue, maxValue,
            Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawMenu(int[] ids, String[] labels, int id_offset, String title, boolean input, boolean img) {
        drawMenu(ids, labels, id_offset, title, input, img, true, false, 1);
    }

    private void drawMenu(int[] ids, String[] labels, int id_offset, String title, boolean input, boolean img, boolean soft_keys) {
        drawMenu(ids, labels, id_offset, title, input, img, soft_keys, false, 1);
    }

    private void drawMenu(int[] ids, String[] labels, int id_offset, String title, boolean input, boolean img, boolean soft_keys, boolean drawRedGradient, int log) {
        if (!canDraw)
            return;

        int total_h = H;
        if (highDetailUi)
            g.drawRegion(backgroundImage, 0, 0,
                    backgroundImage.getWidth(),
                    backgroundImage.getHeight(),
                    portrait ? 6 : 0,
                    0, 0, 0);
        else
            drawGradientRect(g, 0, 0, W, H, 0x03141c, 0x0088d7);

        total_h -= 2 + (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) + 2;

        int h = 0;
        int j = 0;
        repeatCount = 1;
        int max_width = W;
        int title_h = 0;
        int top_h = 0;

        int _y = 0;
        Image top_img = null;

        boolean paint_top = imgIcon != null && !input && !isNumericKey(currentMenu);
        if (paint_top) {
            _y = contentTop;
            top_h = _y + digitIndex;
            top_img = imgIcon;
            total_h -= top_h;
        }

        boolean paint_logo = clubLogo != null && isNumericKey(currentMenu);
        if (paint_logo) {
            if (W >= H && H <= 240) {
                _y = 1;
                top_h = _y;
                top_img = null;
                total_h -= 5;
            } else {
                _y = bottomMargin;
                top_img = clubLogo;
                top_h = _y + top_img.getHeight();
                total_h -= bottomMargin + top_img.getHeight();
            }
        }
        boolean paint_punch = imgButtonPressed != null && GameSettings.showButtonBanner && !paint_logo && !paint_top && isActionKey(currentMenu);
        if (paint_punch) {
            if (W >= H && H <= 240) {
                _y = 1;
                top_h = _y;
                top_img = null;
                total_h -= 5;
            } else {
                _y = 1;
                top_img = imgButtonPressed;
                top_h = _y + top_img.getHeight();
                total_h -= bottomMargin + top_img.getHeight();
            }
        }

        if (title != null && title.length() > 0 && (!img || isOperatorAllowed(runMode))) {
            title = title.trim();

            if (GameSettings.upperCaseText) {
                title = title.toUpperCase();
                if ((languageIndex >= 0) && (languageNames[languageIndex].equalsIgnoreCase("FR"))) {
                    title = stripAccents(title);
                }
            }
            drawRedGradient = isExcludedProfile(runMode) && (drawRedGradient && imgSeparator != null);

            if (drawRedGradient)
                max_width -= imgSeparator.getWidth() + 4;

            repeatCount = wrapText(title, max_width, 0)[0];

            if (currentMenu == 6) {
                repeatCount = 3;
            }
            if (currentMenu == 37) {
                repeatCount++;
            }
            if (currentMenu == 16) {
                repeatCount++;
            }
            title_h = (bannerHeight + 2) * repeatCount;

            if (drawRedGradient)
                title_h = Math.max(imgSeparator.getHeight(), title_h);

            h += title_h;
            j++;
        }

        boolean keyboard = GameSettings.touchScreen && (currentMenu == 25 || currentMenu == 17);
        if (input) {
            h += cellSpacing;
            j++;

            if (keyboard) {
                cellWidth = highDetailUi ? cellSpacing : W >> 2;
                cellHeight = highDetailUi ? cellSpacing : (H - h) / 5;

                int rows = 4;
                for (rows = 4; rows >= 2; rows--) {
                    tapFlag = cellHeight * rows + 5 * (rows - 1);

                    if (tapFlag + h <= total_h)
                        break;
                }

                int cols = keypadDigits.length / rows;
                frameCounter = cellWidth * cols + 5 * (cols - 1);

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

                h += tapFlag;
                j++;
            }
        }
        if (ids != null) {
            boolean ok = false;
            int scroll_h = 2 * arrowImage.getHeight() + (arrowImage.getHeight() >> 2);
            int h_1 = total_h - h;

            if (GameSettings.touchScreen) {
                scroll_h = 2 * arrowImage.getHeight() + (arrowImage.getHeight() >> 2) + blinkDelay;
            }
            visibleRows = h_1 / (cellSpacing + 2);

            while (ids.length > visibleRows) {
                if (!ok) {
                    ok = true;
                    h_1 -= scroll_h;
                    if (!GameSettings.titleBand) {
                        if (W > H) {
                            total_h += hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight;
                            h_1 += hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight;
                        } else {
                            total_h += (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) / 2;
                            h_1 += (hasBottomButtons ? buttonImages2[2].getHeight() : bannerHeight) / 2;
                        }
                    }
                } else {
                    if (GameSettings.hideIconOnScroll) {
                        if (paint_top && visibleRows == 0) {
                            paint_top = false;
                            total_h += top_h;
                            h_1 += top_h;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                visibleRows = h_1 / (cellSpacing + 2);
            }

            h += 2;
            if (ids.length > visibleRows) {
                h += scroll_h + (visibleRows * (cellSpacing + 2));
            } else {
                h += ids.length * (cellSpacing + 2);
            }
            j++;
        }

        int padding = 2;
        int div = (total_h - h) / (j + 1) + padding;
        int default_h = 0;
        if (top_img != null) {
            g.drawImage(top_img, W >> 1, _y, Graphics.HCENTER | Graphics.TOP);
            default_h += top_h;
        }

        int offset = default_h + div;

        if (title != null && !img || isOperatorAllowed(runMode)) {
            if (GameSettings.titleBand) {
                if (ids == null) {
                    if (img && !isOperatorAllowed(runMode)) {
                        if (!input)
                            fillPixelRect(g, 0, offset + ((bannerHeight + 2) * repeatCount >> 1) - ((title_h + 5) >> 1), W, title_h + 5, GameSettings.titleBandColor, true);
                    }
                }
            }

            if (drawRedGradient) {
                g.drawImage(imgSeparator, 2, offset + (title_h >> 1), Graphics.VCENTER | Graphics.LEFT);
                drawStringLayout(title, g, max_width, W - (max_width >> 1), offset + (title_h >> 1), Graphics.VCENTER | Graphics.HCENTER, repeatCount, 1);
            } else {
                _y = W >> 1;
                int align = Graphics.TOP | Graphics.HCENTER;
                if (log == 4) {
                    _y = 5;
                    max_width -= _y;
                    align = Graphics.TOP | Graphics.LEFT;
                }
                drawStringLayout(title, g, max_width, _y, offset, align, repeatCount, log);
            }
            offset += title_h;

            if (title_h > 0) {
                offset += div;
            }
        }
        if (input) {
            drawText(inputBuffer, W >> 1, offset + (cellSpacing >> 1) + 2, true);
            offset += cellSpacing + div;

            if (keyboard) {
                int x = (W >> 1) - (frameCounter >> 1);
                gridOriginX = x;
                gridOriginY = offset;
                int tmpX = x;
                int tmpY = gridOriginY;

                for (int i = 0; i < keypadLabels.length; i++) {
                    x = gridOriginX;
                    for (int j2 = 0; j2 < keypadLabels[0].length; j2++) {
                        String label = keypadLabels[i][j2];
                        if (label != null) {
                            boolean in_list = (selectedRow == i) && (lastHitRegion == j2);
                            if (highDetailUi)
                                drawButtonRow(x + (cellWidth >> 1), tmpY + (cellHeight >> 1), cellWidth, in_list);
                            else {
                                if (in_list)
                                    g.setColor(0xff6d20);
                                else
                                    g.setColor(0x404040);
                                g.fillRect(x, tmpY, cellWidth, cellHeight);
                                g.setColor(0xff6d20);
                                g.drawRect(x, tmpY, cellWidth, cellHeight);
                            }
                            drawStringLayout(label, g, cellWidth, x + cellWidth / 2, tmpY + cellHeight / 2 - bannerHeight / 2, Graphics.TOP | Graphics.HCENTER, 1, 1);
                        }
                        x += cellWidth + 5;
                    }
                    tmpY += cellHeight + 5;
                }
                offset += bannerHeight + 2 + div;
            }
        }
        if (ids != null) {
            if (ids.length > visibleRows) {
                if (scrollOffset > 0 || GameSettings.alwaysShowArrows) {
                    if (GameSettings.touchScreen) {
                        _y = 0;
                        if (blinkOn) {
                            _y = blinkDelay;
                            blinkOn = false;
                        }
                        g.drawImage(arrowImage, W >> 1, offset - _y, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawImage(arrowImage, W >> 1, offset, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                offset += arrowImage.getHeight() + (arrowImage.getHeight() >> 3);
            }
            lineStart = offset;
            offset += (cellSpacing >> 1) + 2;

            int count = visibleRows <= ids.length ? scrollOffset + visibleRows : ids.length;
            for(int i = scrollOffset; i < count; i++) {
                String s = labels[ids[i] + id_offset];
                int align = 0;
                if ((ids == menuCommandsL) || (ids == keyLayoutB)) {
                    if (ids[i] == 14) {
                        align = 6;
                    } else if (ids[i] == okKeyIndex) {
                        if (isInAllowedList(runMode)) {
                            s = s + " " + buildMenuTitle(runMode);
                        }
                    }
                }
                if ((ids == keyLayoutB) && (isExcludedProfile(runMode)) && (ids[i] == okKeyIndex)) {
                    s = languageOptions[9];
                }
                if (i == cursorPos) {
                    drawTextLine(s, W / 2, offset, true, align);
                } else {
                    drawTextLine(s, W / 2, offset, false, align);
                }

                offset += cellSpacing + 2;
            }
            offset -= cellSpacing >> 1;

            if ((ids.length > visibleRows) && ((visibleRows + scrollOffset < ids.length) || GameSettings.alwaysShowArrows)) {
                if (GameSettings.touchScreen) {
                    _y = 0;
                    if (blinkOff) {
                        _y = blinkDelay;
                        blinkOff = false;
                    }
                    g.drawImage(arrowDown, W / 2, offset + (arrowDown.getHeight() >> 3) + _y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(arrowDown, W / 2, offset + (arrowDown.getHeight() >> 3), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (!GameSettings.noSoftKeys && soft_keys) {
            paintSoftKeys();
        }
    }

    private static void fillPixelRect(Graphics g2, int x, int y, int w, int h, int color, boolean blend) {
        if (!highDetailUi) {
            return;
        }
        int[] data = new int[w * h];
        for (int i = 0; i < data.length; i++) {
            data[i] = color;
        }
        g2.drawRGB(data, 0, w, x, y, w, h, true);
        if (blend) {
            g2.setColor(color & 0xffffff);
            g2.drawLine(0, y, w, y);
            g2.drawLine(0, y + h, w, y + h);
        }
    }

    private static int measureText(String s, boolean a_pad) {
        int len = 0;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            len += charWidth(chars[i], 4) - 1;
        }
        if (a_pad) {
            len += 2 * (charWidth(' ', 4));
            if (len < halfWidth) {
                len = halfWidth;
            }
        }
        return len;
    }

    private static void drawStringAt(String s, Graphics g2, int max_len, int x, int y, int anchor) {
        drawStringLayout(s, g2, max_len, x, y, anchor, 1000, 1);
    }

    // '\u00ab' switches to the alternate font image, '\u00ac' back to the default one
    private static void drawStringLayout(String s, Graphics g2, int max_len, int x, int y, int anchor, int max_lines, int log) {
        if (GameSettings.upperCaseText) {
            s = s.toUpperCase();
            if ((languageIndex >= 0) && (languageNames[languageIndex].equalsIgnoreCase("FR")) && currentMenu != 12) {
                s = stripAccents(s);
            }
        }
        s = truncateLines(s, max_len, max_lines).replace('¬', ' ');
        if (arabicLayout) {
            if (repeatCount > 1) {
                y += (bannerHeight + 2) * (repeatCount - 1);
            }
        }
        intBuffer[0] = 0;
        bufferLength = 0;
        int ind = 0;
        boolean first_ch = true;

        int len = s.length();
        // measure each line; "\N" breaks a line like '\n'
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if ((c != '\n') || (ind >= 1000)) {
                if (!((c == '\\') && (s.charAt(++i) == 'N'))) {
                    if ((c != 0) && (c != '\u0001') && (c != '\u00ab') && (c != '\u00ac') && (c != '^') && (c != '^')) {
                        intBuffer[ind] += (charWidth(c, 4) - 1);
                    }
                    continue;
                }
            }
            intBuffer[ind] += 1;
            if (intBuffer[ind] > bufferLength) {
                bufferLength = intBuffer[ind];
            }
            ind++;
            intBuffer[ind] = 0;
        }
        intBuffer[ind] += 1;
        if (intBuffer[ind] > bufferLength) {
            bufferLength = intBuffer[ind];
        }
        bufferOffset = ((ind + 1) * bannerHeight) + ind * 2;

        if (!busy) {
            ind = 0;
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= bufferOffset;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= bufferOffset >> 1;
            }

            Image fontImg = fillImages[0];
            if (highlightImages) {
                fontImg = fillImages[2];
            }
            int width = x;

            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if ('\u00ab' == c) {
                    if (fillImages[1] != null) {
                        fontImg = fillImages[1];
                    }
                    continue;
                } else if ('\u00ac' == c) {
                    fontImg = fillImages[0];
                    continue;
                }
                if (first_ch) {
                    first_ch = false;
                    width = x;
                    if ((anchor & Graphics.RIGHT) != 0) {
                        width -= intBuffer[ind];
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        width -= intBuffer[ind] >> 1;
                    }
                }
                if (((c == '\n') && (ind < 1000)) || ((c == '\\') && (s.charAt(++i) == 'N'))) {
                    if (arabicLayout) {
                        y -= bannerHeight + 2;
                    } else {
                        y += bannerHeight + 2;
                    }
                    ind++;
                    first_ch = true;
                    continue;
                }
                int tx = charWidth(c, 0);
                int ty = charWidth(c, 2);
                int tw = charWidth(c, 4);
                int th = charWidth(c, 5);
                if (((log == 4) || (log == 8)) && '\u00a4' == c) {
                    if (bulletImage != null) {
                        g.drawImage(bulletImage, width, y, Graphics.TOP | Graphics.LEFT);
                    }
                    width += charWidth(' ', 4) - 1;
                } else {
                    if (th + ty <= fillImages[0].getHeight()) {
                        g.drawRegion(fontImg, tx, ty, tw, th, 0, width, y, Graphics.TOP | Graphics.LEFT);
                    }
                    width += charWidth(c, 4) - 1;
                }
            }
        } else {
            busy = false;
        }
    }

    private static String truncateLines(String text, int maxWidth, int visibleLines) {
        String truncated = "";
        short lastBreak = 0;
        int truncIndex = 0;
        short[] lineBreaks = wrapText(text, maxWidth, 0);
        repeatCount = lineBreaks[0];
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
                    width += charWidth(c, 4);
                }
                char prevChar = text.charAt(i - 1);
                if (prevChar != '!' && prevChar != '?' && prevChar != '.') {
                    lastBreakIndex = (short) i;
                    currentLineWidth = width;
                }
            } else if ((c == '\n') || (c == '^')) {
                shortBuffer[breakIndex++] = (short) i;
                shortBuffer[breakIndex++] = width;
                currentLineWidth = 0;
                width = 0;
                lastBreakIndex = -1;
            } else {
                width += charWidth(c, 4) - 1;
            }

            if (width > maxWidth && lastBreakIndex > 0) {
                shortBuffer[breakIndex++] = lastBreakIndex;
                shortBuffer[breakIndex++] = currentLineWidth;
                width -= currentLineWidth;
                lastBreakIndex = -1;
            }
        }

        if (width != 0) {
            shortBuffer[breakIndex++] = (short) text.length();
            shortBuffer[breakIndex++] = width;
        }
        shortBuffer[0] = (short) (breakIndex / 2);
        return shortBuffer;
    }
}
