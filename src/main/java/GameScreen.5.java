import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int bufferLength;
    private static int frameCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] chunkBuffer = new byte[5402];
    private static Font boldFont2 = Font.getFont(64, 1, 16);
    private static Font smallFont2 = Font.getFont(0, 0, 8);
    private static int frame;
    private static int cachedFontIndex = -1;
    private static Graphics cachedGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int speed;
    private static byte[] dataBuffer;
    private static short[] codeTable;
    private static int[] colorPalette;
    private static long lastPollTime;
    private static boolean hidden;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[124];
    private static Graphics graphics;
    private static boolean hasItem;
    private static boolean inGame;
    private static int animStep;
    private static String currentText;
    /**
     * Layout output: each text run takes six entries (start index, length, x, y, width, height),
     * and a negative entry is a single font or colour token. There is room for at most 250 runs.
     */
    private static short[] lineRuns = new short[1500];
    /**
     * Y offset of each laid-out line, starting with 0 for the first; at most 250 lines.
     */
    private static short[] attrTable = new short[250];
    /**
     * Four entries per inline image: id, x, y, height. There is room for 60 images.
     */
    private static short[] collisionMap = new short[240];
    private static int mapWidth;
    private static int glyphRunCount;
    private static int pageCount;
    private static int breakCount;
    private static int chunkX;
    private static int chunkY;
    private static int layoutWidth;
    private static int boxX;
    private static int bulletCount;
    private static int listSize;
    private static int lastPageIndex;
    private static int boxY;
    private static int boxWidth2;
    private static int boxHeight2;
    private static String pendingMessage;
    private static boolean messageWrap;
    private static int contentX;
    private static int contentY;
    private static int textWidth;
    private static int textHeight;
    private static int cursorX;
    private static int cursorY;
    private static int fadeAlpha;
    private static int cameraX3;
    private static int currentPage;
    private static boolean isTransitioning;
    private static byte[] decodedTable;
    private static int[] dictionaryIndex;
    private static short[] animTable;
    private static int[] animTimers;
    private static int[] animFrames;
    private static int[] animSpeeds;
    private static Random random;
    private static int lastValue;
    private static int boxWidth;
    private static int boxHeight;
    private static int lineHeight;
    private static int charWidth;
    private static boolean debugMode;
    private static int animPhase;

    // Breaks the text into positioned runs (lineRuns) and inline images (collisionMap),
    // recording the y offset of every line in attrTable.
    private static void layoutText(int x, int fontId, String text, int width, int height, boolean keepBox, boolean wrap) {
        currentPage = 0;
        breakCount = 0;
        animStep = 0;
        startScroll(0, 0);
        int time = (int) System.currentTimeMillis();
        isTransitioning = false;
        if (keepBox) {
            boxX = x;
            boxY = fontId;
            boxWidth2 = width;
            boxHeight2 = height;
            pendingMessage = text;
            messageWrap = wrap;
        }
        layoutWidth = x;
        currentText = null;
        currentText = text;
        chunkX = height;
        mapWidth = 0;
        pageCount = 0;
        fadeAlpha = 0;
        int runCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = stringWidth(fontId, " ");
        int rowHeight = 0;
        // Wrapped text starts centred (align 2); otherwise it starts left-aligned (align 0).
        int align = wrap ? 2 : 0;
        attrTable[0] = 0;
        int lineCount = 1;
        int curX = 0;
        int rightLimit = width;
        int imageCount = 0;
        int floatLeft = 0;
        int floatRight = width;
        int floatBottom = -1;
        int imageVAlignStart = 0;
        int imageHAlignStart = 0;
        int wordWidth = 0;
        int runVAlignStart = 0;
        boolean alignChanged = false;
        int runHAlignStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int newAlign = align;
        int length = text.length();
        while (pos < length) {
            // keep the application responsive during long layouts
            if ((!hasItem || !inGame && hasItem) && (int) (System.currentTimeMillis() - time) > 250) {
                // Stays true until the layout finishes, when it is cleared at the end.
                hidden = true;
                pauseLoop();
                time = (int) System.currentTimeMillis();
            }
            char chr = text.charAt(pos);
            pos++;
            boolean breakLine = false;
            boolean justify = false;
            switch (chr) {
                case '\n':
                    // A hard newline moves the next line below any float still in effect.
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    breakLine = true;
                    justify = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // control codes carry a decimal argument terminated by ':'
                        int tokenStart = pos - 1;
                        int arg = 0;
                        // The argument must be followed by ':' before the text ends, or charAt
                        // throws. For example, "12:" gives arg 12.
                        for (; text.charAt(pos) != ':'; pos++) {
                            arg = arg * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (chr != '\u0019' && chr != '\u001c') {
                            if (chr == '\u001b') {
                                // Colour tokens are offset by 16383 so drawLayout can tell them
                                // from font tokens.
                                lineRuns[runCount++] = (short) -(arg + 1 + 16383);
                                break;
                            }
                            // Measuring switches to font 0 whatever the argument is.
                            lineRuns[runCount++] = (short) -(arg + 1);
                            fontId = 0;
                            spaceWidth = stringWidth(0, " ");
                            fontHeight = getFontHeight(0);
                            // A font switch at the start of a segment resets the row height to the
                            // new font.
                            if (curX == segmentStart) {
                                rowHeight = fontHeight;
                            }
                            break;
                        }
                        int cardInfo = getCardInfo(arg);
                        // getCardInfo packs the width into the high 16 bits and the height into
                        // the low 16, so 0x00200018 gives 32 by 24.
                        int cardW = cardInfo >> 16 & 0xffff;
                        int cardH = cardInfo & 0xffff;
                        if (chr == '\u0019') {
                            itemX = curX;
                            // A card that overflows is moved to the next line by rewinding to its
                            // token. A card wider than the whole line is placed anyway, so the
                            // loop still advances.
                            if ((curX += cardW) > rightLimit && width >= cardW) {
                                pos = tokenStart;
                                breakLine = true;
                                break;
                            }
                            collisionMap[imageCount++] = (short) arg;
                            collisionMap[imageCount++] = (short) itemX;
                            collisionMap[imageCount++] = (short) lineY;
                            collisionMap[imageCount++] = (short) cardH;
                            if (rowHeight < cardH) {
                                rowHeight = cardH;
                            }
                            segmentEnd = curX;
                            if (pos == length) {
                                breakLine = true;
                            }
                            break;
                        }
                        // floating image: only placed at the start of a line
                        if (curX == 0) {
                            // Left floats push the text right and right floats pull the right
                            // limit in. Centred floats take rows of their own, recording a line
                            // offset for each font height they cover.
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    floatLeft = cardW;
                                    curX = cardW;
                                    break;
                                case 1:
                                    {
                                        int edge = width - cardW;
                                        itemX = edge;
                                        floatRight = edge;
                                        rightLimit = edge;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - cardW) / 2;
                                    rowHeight = cardH;
                                    breakLine = true;
                                    justify = true;
                                    for (int y = fontHeight; y < cardH; y += fontHeight) {
                                        attrTable[lineCount] = (short) (lineY + y);
                                        lineCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStart = curX;
                            // Lines stay narrowed by the float until lineY passes this bottom,
                            // which includes 2 pixels of spacing.
                            floatBottom = lineY + cardH + 2;
                            collisionMap[imageCount++] = (short) arg;
                            collisionMap[imageCount++] = (short) itemX;
                            collisionMap[imageCount++] = (short) lineY;
                            collisionMap[imageCount++] = (short) cardH;
                            imageVAlignStart = imageCount;
                            imageHAlignStart = imageCount;
                            break;
                        }
                        // Not at a line start: end the line and rewind so the token is read again
                        // on the new line.
                        breakLine = true;
                        justify = true;
                        pos = tokenStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    // Codes 0x14 to 0x16 map to alignment 0 (left), 1 (right) and 2 (centre).
                    newAlign = chr - 20;
                    // Leaving a right-aligned (when wrapping) or centred segment ends the line if
                    // the segment already holds content.
                    if (wrap && align == 1 && newAlign == 0 && curX > segmentStart) {
                        breakLine = true;
                    }
                    if (align == 2 && newAlign != 2 && curX > segmentStart) {
                        breakLine = true;
                    }
                    break;
                case ' ':
                    // Leading spaces of a segment take no width, and a run of spaces collapses to
                    // one.
                    if (curX > segmentStart) {
                        curX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default:
                    {
                        pos--;
                        int startPos = pos;
                        int lastFit = -1;
                        int availWidth = rightLimit - curX;
                        boolean breakAfter = false;
                        int fullLineWidth = floatRight - floatLeft;
                        // Scanning passes over spaces, so one run can hold several words. It ends
                        // at a newline, tab, control code or the end of the text. lastFit holds
                        // the last space position where the run still fit.
                        for (; pos <= length; pos++) {
                            int next = pos == length ? -1 : (int) text.charAt(pos);
                            if (next == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int drawnW = stringWidth(fontId, text.substring(startPos, pos));
                                if (drawnW > availWidth) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // If the part that overflows would fit on a full line, the
                                        // fitting part is emitted and the line ends after it.
                                        if (next == 32 && drawnW - wordWidth < fullLineWidth) {
                                            breakAfter = true;
                                        }
                                        break;
                                    }
                                    // A word that fits a full line but not the remaining space
                                    // moves to the next line whole.
                                    if (availWidth < fullLineWidth && drawnW < fullLineWidth) {
                                        pos = startPos;
                                        breakLine = true;
                                        break;
                                    }
                                    // word wider than a line: split it by characters
                                    pos = startPos + 1;
                                    int partW = stringWidth(fontId, text.substring(startPos, pos));
                                    int r = partW;
                                    for (; partW < availWidth; partW = stringWidth(fontId, text.substring(startPos, pos))) {
                                        pos++;
                                        r = partW;
                                    }
                                    wordWidth = r;
                                    // If not even one character fits: the line breaks when that
                                    // character fits a full line; otherwise one character is
                                    // forced so the layout always advances.
                                    if (startPos == --pos) {
                                        if (partW < fullLineWidth) {
                                            breakLine = true;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = stringWidth(fontId, text.substring(startPos, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = drawnW;
                                if (next != 32) {
                                    // At a delimiter other than a space, trailing spaces are
                                    // dropped from both the run and its width.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {
                                    }
                                    wordWidth = pos > startPos ? stringWidth(fontId, text.substring(startPos, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (!breakLine) {
                            itemX = curX;
                            segmentEnd = curX += wordWidth;
                            lineRuns[runCount++] = (short) startPos;
                            lineRuns[runCount++] = (short) (pos - startPos);
                            lineRuns[runCount++] = (short) itemX;
                            lineRuns[runCount++] = (short) lineY;
                            lineRuns[runCount++] = (short) wordWidth;
                            lineRuns[runCount++] = (short) fontHeight;
                            if (breakAfter) {
                                breakLine = true;
                            }
                            if (rowHeight < fontHeight) {
                                rowHeight = fontHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                breakLine = true;
            }
            // horizontal alignment of the finished segment
            if (alignChanged || breakLine) {
                if (fadeAlpha < curX) {
                    // fadeAlpha tracks the widest line extent, which setupPages uses for
                    // horizontal fitting.
                    fadeAlpha = curX;
                }
                if (align != 0) {
                    // Centred segments shift by half the free space, rounded up: rightLimit 100
                    // and segmentEnd 61 give delta 20.
                    int delta = rightLimit - segmentEnd;
                    if (align == 2) {
                        delta = (delta + 1) / 2;
                    }
                    // Tokens occupy one entry and runs occupy six, so the walk steps according to
                    // the entry type.
                    while (runHAlignStart < runCount) {
                        if (lineRuns[runHAlignStart] >= 0) {
                            lineRuns[runHAlignStart + 2] += delta;
                            runHAlignStart += 6;
                            continue;
                        }
                        runHAlignStart++;
                    }
                    for (; imageHAlignStart < imageCount; imageHAlignStart += 4) {
                        collisionMap[imageHAlignStart + 1] += delta;
                    }
                    if (align == 1) {
                        fadeAlpha = rightLimit;
                        curX = segmentStart;
                        rightLimit = segmentStart + delta;
                    } else if (newAlign == 1) {
                        curX = segmentEnd;
                    } else {
                        curX = segmentStart;
                        rightLimit -= segmentEnd;
                    }
                } else {
                    runHAlignStart = runCount;
                    imageHAlignStart = imageCount;
                }
                segmentStart = curX;
                alignChanged = false;
                align = newAlign;
            }
            // vertical centering of the finished line
            if (breakLine) {
                while (runVAlignStart < runCount) {
                    if (lineRuns[runVAlignStart] >= 0) {
                        // Each run is centred in its row: a 24-high row with a 12-high font moves
                        // the run down 6.
                        lineRuns[runVAlignStart + 3] += (rowHeight - lineRuns[runVAlignStart + 5]) / 2;
                        runVAlignStart += 6;
                        continue;
                    }
                    runVAlignStart++;
                }
                for (; imageVAlignStart < imageCount; imageVAlignStart += 4) {
                    collisionMap[imageVAlignStart + 2] += (rowHeight - collisionMap[imageVAlignStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = fontHeight;
                // Past the float's bottom the full width is restored; otherwise the float margins
                // still apply.
                if (lineY > floatBottom) {
                    curX = 0;
                    rightLimit = width;
                    floatLeft = 0;
                    floatRight = width;
                } else {
                    curX = floatLeft;
                    rightLimit = floatRight;
                }
                segmentStart = curX;
                segmentEnd = curX;
                attrTable[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Adds lines until the text extends below the last float.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            attrTable[lineCount] = (short) lineY;
            lineCount++;
        }
        chunkY = lineY;
        mapWidth = runCount;
        glyphRunCount = imageCount;
        breakCount = lineCount;
        // Finds the first line from which the rest of the text fits in the height; pages run from
        // 0 to that index. For example, offsets 0, 12, 24, 36, 48 with height 30 give pageCount 3,
        // so the last page starts at 24.
        while (lineCount > 1) {
            lineCount--;
            if (attrTable[breakCount - 1] - attrTable[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        pageCount = lineCount;
        // Drawing is enabled only once the layout is complete.
        isTransitioning = true;
        hidden = false;
    }

    private static void drawLayout(int fontId, int offsetX, int baseY, int scrollY) {
        if (!isTransitioning) {
            return;
        }
        int savedColor = graphics.getColor();
        int originalFontId = fontId;
        int runIndex = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipW;
        int savedClipH = clipH;
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int top = baseY - 1;
        // The clip covers the text area minus the vertical centring offset set in setupPages, plus
        // a few pixels of margin. It is capped at x = 128 and by the current clip.
        int bottom = top + textHeight - (cursorY - contentY << 1) + 2 + 3;
        int left = savedClipX < 0 ? 0 : savedClipX;
        int clipTop = top > savedClipY ? top : savedClipY;
        setClip(left, clipTop, (128 < clipRight ? 128 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (runIndex < mapWidth) {
            if (lineRuns[runIndex] >= 0) {
                int yPos = lineRuns[runIndex + 3] - scrollY;
                // Runs come in line order, so the first run below the visible height ends the
                // pass.
                if (yPos > -lineRuns[runIndex + 5] && yPos <= chunkX) {
                    int y = yPos + baseY;
                    int x = offsetX + lineRuns[runIndex + 2];
                    short start = lineRuns[runIndex];
                    drawText(fontId, currentText.substring(start, start + lineRuns[runIndex + 1]), x, y, 20);
                } else if (yPos >= 0) {
                    break;
                }
                runIndex += 6;
                continue;
            }
            // negative entries are font or colour switches
            int token = -lineRuns[runIndex] - 1;
            if (token < 16383) {
                // Token 0 restores the caller's font; any other font token selects font 0.
                fontId = token == 0 ? originalFontId : 0;
            } else {
                token -= 16383;
                // Colour token 0 restores the colour in effect on entry, 2 selects 0xFFFF60, and
                // any other value selects white.
                graphics.setColor(token == 0 ? savedColor : token == 2 ? 0xFFFF60 : 0xFFFFFF);
            }
            runIndex++;
        }
        for (int index = 0; index < glyphRunCount; index += 4) {
            int yPos = collisionMap[index + 2] - scrollY;
            if (yPos >= -collisionMap[index + 3] && yPos < chunkX) {
                int x = offsetX + collisionMap[index + 1];
                short id = collisionMap[index];
                int y = yPos + baseY;
                String[] glyphMap = {labels[55], labels[60], labels[58], labels[54], labels[56], labels[57]};
                int[] frameMap = {37, 38, 39, 26, 26, 26, 26, 26, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 23, -1, 14, 16, 18, 12, 12, 12, 12};
                int[] slotMap = {19, 22, 8, 18, 4, 17, 17};
                // Ids 1 to 49 draw frames from frameMap. Ids 46 to 49 also get transforms 0 to 3,
                // in order.
                if (id >= 1 && id <= 49) {
                    if (frameMap[id - 1] != -1) {
                        int transform = 0;
                        if (id >= 46) {
                            switch (id - 46 & 3) {
                                case 1:
                                    transform = 1;
                                    break;
                                case 2:
                                    transform = 2;
                                    break;
                                case 3:
                                    transform = 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawFrame(frameMap[id - 1], x, y, 20, transform);
                        if (debugMode) {
                            getFrameWidth(frameMap[id - 1]);
                            getFrameHeight(frameMap[id - 1]);
                            animPhase -= speed;
                            while (animPhase < 0) {
                                animPhase += 100;
                            }
                        }
                    } else {
                        switch (id) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                drawButton(x + (boxWidth >> 1), y + (boxHeight >> 1), false);
                                break;
                            case 9:
                                drawButton(x + (boxWidth >> 1), y + (boxHeight >> 1), false);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (id >= 80 && id <= 86) {
                    drawCardSlot(x + (boxWidth >> 1), y + (boxHeight >> 1), 0, 0, slotMap[id - 80]);
                } else if (id >= 100 && id <= 105) {
                    int w = stringWidth(0, glyphMap[id - 100]);
                    int labelX = x + ((w >> 1) + charWidth);
                    int labelY = y + (lineHeight >> 1);
                    drawBox(labelX, labelY, w, w + (charWidth << 1), false, true);
                    graphics.setColor(0xFFFFFF);
                    drawText(0, glyphMap[id - 100], labelX, labelY - (getFontHeight(0) >> 1), 17);
                }
            } else if (yPos >= 0) {
                break;
            }
        }
        // The clip and colour changed above are restored so they do not outlast the call.
        setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        graphics.setColor(savedColor);
    }

    private static void setupPages(int mode, String text, int x, int y, int width, int height, int padX, int padY, int flags, boolean keepBox) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        int fontId = 0;
        // Layout uses font 0 and 2 pixels less than the inner width.
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, keepBox, true);
        // Lines per view, never less than 1.
        if ((bulletCount = innerHeight / getFontHeight(fontId)) < 1) {
            bulletCount = 1;
        }
        listSize = 1;
        // Counts pages: a new page starts at the previous line whenever a line lies a full view
        // height below the current page start. currentPage is used as scratch here and reset to 0
        // at the end.
        for (int line = 1; line < breakCount; line++) {
            if (attrTable[line] - attrTable[currentPage] >= chunkX) {
                currentPage = line - 1;
                listSize++;
            }
        }
        lastPageIndex = pageCount - 1;
        contentX = x + padX;
        contentY = y + padY;
        textWidth = width - (padX << 1);
        textHeight = height - (padY << 1);
        cursorX = contentX;
        cursorY = contentY;
        int cHeight = chunkY;
        // Text shorter than the box is centred: a height of 60 with 36 of text moves the cursor
        // down 12.
        if (cHeight < textHeight) {
            cursorY += textHeight - cHeight >> 1;
        }
        if (flags != 0) {
            // Vertical fitting applies only when the text fits on one page. Flags 4 and 8 together
            // shrink the box about its centre; 4 alone keeps its bottom edge and 8 alone keeps its
            // top.
            if (listSize == 1) {
                int spareHeight = height - (padY << 1) - cHeight;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    contentY += spareHeight >> 1;
                    textHeight -= spareHeight;
                } else if ((flags & 4) != 0) {
                    contentY = cursorY = contentY + textHeight - cHeight;
                    textHeight = cHeight;
                } else if ((flags & 8) != 0) {
                    cursorY = contentY;
                    textHeight = cHeight;
                }
            }
            int spareWidth = width - (padX << 1) - fadeAlpha;
            // Flags 1 and 2 together shrink the width about its centre. Flag 1 alone moves the
            // left edge in by half the spare width; flag 2 alone moves the right edge in.
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                contentX += spareWidth >> 1;
                textWidth -= spareWidth;
            } else if ((flags & 1) != 0) {
                contentX += spareWidth >> 1;
                textWidth -= spareWidth >> 1;
            } else if ((flags & 2) != 0) {
                textWidth -= spareWidth >> 1;
            }
        }
        // Padding is added back so these fields describe the outer box.
        contentX -= padX;
        contentY -= padY;
        textWidth += padX << 1;
        textHeight += padY << 1;
        cameraX3 = 0;
        currentPage = 0;
    }

    private static boolean handleKey(int key) {
        // Scroll positions are line offsets shifted left by 10 bits, so 24 becomes 24576. Going
        // back while a scroll is still between pixels returns to the current page start instead of
        // changing page.
        if (key == 4 && (animStep & 0x3ff) != 0 && !isScrollFinished()) {
            startScroll(250, -(animStep - (attrTable[currentPage] << 10)));
            return true;
        }
        // Key 2 moves forward and key 4 moves back. At either end the page is clamped and false is
        // returned with no scroll.
        if (key == 2 && ++currentPage > lastPageIndex) {
            currentPage = lastPageIndex;
            return false;
        }
        if (key == 4 && --currentPage < 0) {
            currentPage = 0;
            return false;
        }
        startScroll(250, (attrTable[currentPage] << 10) - animStep);
        return true;
    }

    private static int indexOfKeyCode(int code) {
        int i;
        // Returns animSpeeds.length when the code is absent.
        for (i = 0; i < animSpeeds.length && animSpeeds[i] != code; i++) {
        }
        return i;
    }

    private static void loadTables(int offset, int unCompressedLen, int compressedLen, int type) {
        decodedTable = readBlock(colorPalette[59], colorPalette[60], colorPalette[61], null);
        dictionaryIndex = readIntArray(colorPalette[65], colorPalette[66], colorPalette[67], null);
        animTable = readShortArray(colorPalette[71], colorPalette[72], colorPalette[73], null);
        // These six-slot buffers bound the length of decoded entries and of keys being looked up.
        animTimers = new int[6];
        animFrames = new int[6];
    }

    // Entries are prefix-compressed: a byte of 5 or less ends an entry and gives the
    // length of the prefix shared with the next one.
    private static String decodeString(int index) {
        int len = 0;
        for (int i = 0; i < 6; i++) {
            animTimers[i] = 0;
        }
        // Byte 0 is skipped. Example: the bytes 'a', 'b', 'c', 2, 'd', 0 hold "abc" and then
        // "abd". A negative index returns "".
        int offset = 1;
        while (index >= 0 && offset < decodedTable.length) {
            int b = decodedTable[offset] & 0xff;
            offset++;
            animTimers[len] = b;
            if (b > 5) {
                len++;
                continue;
            }
            if (--index < 0) {
                break;
            }
            len = b;
        }
        String key = "";
        for (int i = 0; i < len; i++) {
            key = key + (char) animTimers[i];
        }
        return key;
    }

    private static int findKeyIndex(String key) {
        int len = 0;
        int offset = 1;
        for (int i = 0; i < key.length(); i++) {
            animFrames[i] = key.charAt(i);
        }
        int index = 0;
        boolean found = false;
        // The result is the number of terminators passed before the match, which is the same index
        // decodeString takes.
        do {
            int b = decodedTable[offset] & 0xff;
            offset++;
            animTimers[len] = b;
            if (b > 5) {
                len++;
            } else {
                if (len == key.length()) {
                    found = true;
                    for (int j = 0; j < key.length(); j++) {
                        if (animFrames[j] != animTimers[j]) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
                len = b;
                index++;
            }
        } while (offset < decodedTable.length);
        // An entry that runs to the end of the table without a terminator is compared here.
        if (!found) {
            found = true;
            for (int i = 0; i < key.length(); i++) {
                if (animTimers[i] != animFrames[i]) {
                    found = false;
                    break;
                }
            }
        }
        if (!found) {
            return -1;
        }
        return index;
    }

    private static int indexOfChar(int fontId, char ch) {
        // dataBuffer[fontId] and dataBuffer[fontId + 1] bound this font's character list, which
        // starts at entry 4 + dataBuffer[fontId]. Bytes are signed, so only characters up to 127
        // can match.
        for (int i = 0; i < dataBuffer[3 + (fontId + 1 - 3)] - dataBuffer[3 + (fontId - 3)]; i++) {
            if (dataBuffer[4 + (dataBuffer[3 + (fontId - 3)] + i)] == ch) {
                return i;
            }
        }
        // Characters that are not found use glyph 0.
        return 0;
    }

    private static void drawString(int fontId, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int j = indexOfChar(fontId, text.charAt(i));
            byte b;
            // fontId must be at least 3, since the tables are indexed from fontId - 3. A stored
            // frame of 0 draws nothing; any other value is the frame number plus one. Every
            // character still advances x.
            if ((b = dataBuffer[20 + (dataBuffer[19 + (fontId - 3)] + j)]) > 0) {
                drawFrame(b - 1, x + dataBuffer[2 + (dataBuffer[1 + (fontId - 3)] + j)], y + dataBuffer[3 + (dataBuffer[2 + (fontId - 3)] + j)], 20, 0);
            }
            x += dataBuffer[1 + (dataBuffer[0 + (fontId - 3)] + j)];
        }
    }

    private static int absValue(int value) {
        // Integer.MIN_VALUE comes back unchanged and still negative.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // Clearing the sign bit gives a value from 0 to 2^31 - 1. The generator is created on
        // first use.
        return random.nextInt() & 0x7FFFFFFF;
    }

    private static boolean setIfChanged(int val) {
        // Returns true only when the value differs from the last one recorded.
        if (val != lastValue) {
            lastValue = val;
            return true;
        }
        return false;
    }
}
