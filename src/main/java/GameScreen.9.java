import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int crc;
    private static int bufferLength;
    private static int chunkOffset;

    // PNG chunk types
    private static byte[] paletteChunkType = "PLTE".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean loaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] chunkBuffer = new byte[5402];

    private static int versionTag;
    private static int lives;
    private static int width2;
    private static int pendingIndex = -1;
    private static int height2;
    private static int cursorX;
    private static int cursorY;
    private static int frameCount;
    private static int speed;
    private static boolean isPaused;
    private static int tickCount;
    private static int[] colorPalette;
    private static boolean active;
    private static boolean finished;

    private static String[] labels = new String[124];
    private static int[] flags = new int[20];
    private static ByteArrayOutputStream pngOutput;
    private static boolean hasRequestedExit;
    private static boolean inDialog;
    private static boolean busy3 = false;

    private static GameMidlet appHost;
    private static Object lock = new Object();
    private static String pendingText;

    private static int cameraX;
    private static int itemCount;
    private static int cameraX2;
    private static int cameraY2;
    private static int coinCount;
    private static int cursorState;
    private static int animStep;
    private static int bestScore;
    private static int boardLeft;
    private static int boardCenter;
    private static int boardRight;
    private static short[] collisionMap = new short[240];
    private static int textWidth;                                        // Used for drawing text on screen
    private static int textHeight;                                       // Used for drawing text on screen
    private static byte[] decodedTable;                               // Packed dictionary of words
    private static int[] dictionaryIndex;                     // Start offsets in the dictionary per two-letter prefix
    private static int[] animSpeeds;
    private static int gameMode;
    private static short[] sinTable;
    private static boolean isGameOver;
    private static int lineHeight;
    private static String currentWord;
    private static Entity[] entities;
    private static String dialogText;
    private static boolean animating;
    private static boolean autoClose;
    private static Rect dialogArea;

    private static int dialogLeft;
    private static int centerX; // a mid point
    private static int centerY; // a mid point
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static int currentLeft;
    private static int currentTop;
    private static int anchorX;
    private static int anchorY;
    private static int dialogMidY;

    private static Sprite[] bossAttacks;
    private static int[] bossHits;
    private static Rect bossMenu;

    private static Rect boxB;
    private static Rect boxC;
    private static Rect bottomPanel;
    private static Rect boxF;
    private static Rect boxG;
    private static int labelY;
    private static DialogBox cursorEntity;
    private static int actionA;
    private static int actionB;
    private static int actionC;
    private static int actionD;
    private static int maxLeft;
    private static int initialOffset;
    private static int fillColor;
    private static int highlightColor;
    private static int downSprite;
    private static boolean flagL;
    private static boolean flagM;
    private static int[] colorBuffer;
    private static int[] alphaBuffer;
    private static int blendAlpha;
    private static int[] edgeStarts;
    private static int[] edgeEnds;
    private static int lineCount;
    private static int delayTicks;
    private static int[] edgeFlags;
    private static int queueC;
    private static int[] edgeWeights;
    private static DialogBox dialogFrame;
    private static Choice[] choices;
    private static int[] baseX;
    private static int[] baseY;
    private static int choiceCount;
    private static int choiceIndex;
    private static DialogBox ampEnvelope;
    private static int infoIndex;
    private static Popup[] popups;
    private static int currentWordLength;
    private static boolean hasPendingClick;
    private static int hintLevel;
    private static boolean flagQ;
    private static boolean confirmPending;
    private static boolean flagS;
    private static int startScore;
    private static boolean busy;
    private static boolean backlightOn;
    private static int lockTimer;
    private static int codeIndex;
    private static int[] codeDigits;
    private static int[] codeSlots;
    private static int[] codeHints;
    private static int leftLabelId;
    private static int labelIndex;
    private static int buttonIndex2;
    private static int centerLabelId;
    private static int bottomLabelId;
    private static int sideLabelId;
    private static int blinkTicks;
    private static int blinkMax;
    private static boolean bonusActive;
    private static boolean bonusReady;
    private static String[] itemLabels;
    private static boolean[] itemFlags;
    private static String[] itemIcons;
    private static int[] wordFlags;
    private static int wordCount;
    private static int[] labelWidths;
    private static int displayedTyped;
    private static int labelPadX;
    private static int barWidth;                    // width of the UI bar
    private static boolean flagAB;
    private static int fadeOutTimer;
    private static boolean flagAC;
    private static int fadeInTimer;
    private static DialogBox indicatorD;
    private static int mainVolume;
    private static int musicCount;
    private static int[] commandQueue;                                 // Command queue system
    private static int[] commandDefaults;
    private static boolean isCompact;

    /**
     * Each loop bound must match the allocated length (8 entities, 5 choices, 5 popups, 20 boss
     * attacks). Arrays are nulled afterwards, so a second call before reallocation throws a
     * NullPointerException.
     */
    private static void releaseResources() {
        flagQ = false;
        clearSelection();
        commandQueue = null;
        commandDefaults = null;
        clearLabelTexts();
        clearMenuList();
        for (int k = 0; k < 8; k++) {
            entities[k] = null;
        }
        entities = null;
        alphaBuffer = null;
        colorBuffer = null;
        fillColor = -1;
        for (int n = 0; n < 5; n++) {
            choices[n] = null;
        }
        choices = null;
        baseY = null;
        baseX = null;
        lineCount = -1;
        edgeWeights = null;
        edgeFlags = null;
        edgeEnds = null;
        edgeStarts = null;
        for (int l = 0; l < 5; l++) {
            popups[l] = null;
        }
        popups = null;
        bossHits = null;
        for (int j = 0; j < 20; j++) {
            bossAttacks[j] = null;
        }
        bossAttacks = null;
        labelWidths = null;
        codeSlots = null;
        codeDigits = null;
        codeHints = null;
    }

    private static boolean advanceFrame() {
        // k is this frame's step for every timer below. hintLevel takes the full speed before
        // confirmPending can force k to 1.
        int k = speed;
        hintLevel += k;
            if (confirmPending) {
                confirmPending = false;
                k = 1;
            }
            if (hasPendingClick) {
                hasPendingClick = false;
            }
            // Count the displayed score up towards the real one
            if (displayedTyped != startScore)
            {
                // labelPadX is a budget. Each 100 units spent moves the displayed score one step,
                // so a large k can run several steps in one frame.
                labelPadX -= k;
                while ((labelPadX < 0) && (displayedTyped != startScore)) {
                    labelPadX += 100;

                    // The step size follows the remaining gap: a gap of 250 steps by 100, a gap of
                    // 50 by 10, and a gap of 3 by 1, until the two scores meet.
                    if (startScore - displayedTyped >= 100) {
                        displayedTyped += 100;
                    } else if (startScore - displayedTyped >= 10) {
                        displayedTyped += 10;
                    } else if (displayedTyped < startScore) {
                        displayedTyped += 1;
                    } else {
                        displayedTyped = startScore;
                    }
                    if (ampEnvelope.state == 1) {
                        tickRandom(116 - barWidth, 0 + getFontHeight(0), barWidth, 12);
                    }
                }
            }
            if ((indicatorD.state == 1) && (blinkTicks > 0)) {
                // Each 100 units that blinkMax falls below zero triggers one tickRandom over the
                // sprite's rectangle and uses up one blink.
                if ((blinkMax -= k) < 0)
                {
                    int k7 = getSpriteWidth(buttonIndex2);
                    int j9 = buttonIndex2;
                    // A negative buttonIndex2 gives height 0, so the sprite array is not indexed
                    // with -1.
                    int l7 = j9 < 0 ? 0 : bossAttacks[j9].height;
                    int i8 = getSpriteX(buttonIndex2) + getSpriteOffsetX(buttonIndex2) - (k7 >> 1);
                    int j8 = getSpriteY(buttonIndex2) + getSpriteOffsetY(buttonIndex2) - (l7 >> 1);
                    while (blinkMax < 0) {
                        blinkMax += 100;
                        tickRandom(i8, j8, k7, l7);
                        blinkTicks--;
                    }
                }
            }
            int i1 = k;
            int j2 = 0;
            // Fade sprites in or out towards full (4096) or zero alpha
            do {
                // The loop covers exactly the 20 boss attack slots.
                if (j2 >= 20) {
                    break;
                }
                if ((bossAttacks[j2].visible) && (bossAttacks[j2].enabled) && (bossAttacks[j2].type == 1)) {
                    if (bossAttacks[j2].fadingIn) {
                        if (bossAttacks[j2].alpha < 4096) {
                            // Alpha is 12-bit fixed point (4096 = opaque). Each step closes
                            // 100/4096 of the remaining gap per k: from 0 with k = 1 it gains 100.
                            // The clamp below handles a large k overshooting.
                            bossAttacks[j2].alpha += (4096 - bossAttacks[j2].alpha) * i1 * 100 >> 12;
                            if (bossAttacks[j2].alpha > 4096) {
                                bossAttacks[j2].alpha = 4096;
                            }
                        }
                    } else if (bossAttacks[j2].alpha > 0) {
                        bossAttacks[j2].alpha += ((0 - bossAttacks[j2].alpha) * i1 * 100 >> 12);
                        if (bossAttacks[j2].alpha < 0) {
                            bossAttacks[j2].alpha = 0;
                        }
                    }
                }
                j2++;
            }
            while (true);
            int l2 = k;
            advanceEnvelope(ampEnvelope, l2);
            // progress runs 0..4096, and progress * 128 / 4096 maps it to sinTable index 0..128.
            // For example, 2048 gives index 64.
            short word4 = sinTable[ampEnvelope.progress << 7 >> 12];
            infoIndex = boxB.height * (256 - word4) >> 8;
            for (int k3 = 0; k3 < 5; k3++) {
                if (choices[k3].moveTimer > 0) {
                    choices[k3].moveTimer -= l2 * 260;
                    if (choices[k3].moveTimer < 0) {
                        choices[k3].moveTimer = 0;
                    }
                    // moveTimer drops by 260 per unit of k. Shifting it by 9 gives the table
                    // index, and j6 is the weight of the target out of 256: at 0 the choice sits
                    // at its base, at 256 it sits on its target.
                    int j6 = 256 - sinTable[128 - (choices[k3].moveTimer >> 9)];
                    choices[k3].x = (baseX[k3] * (256 - j6) + choices[k3].targetX * j6) >> 8;
                    choices[k3].y = (baseY[k3] * (256 - j6) + choices[k3].targetY * j6) >> 8;
                } else {
                    choices[k3].x = baseX[k3];
                    choices[k3].y = baseY[k3];
                }
                choices[k3].drawX = choices[k3].x;
                choices[k3].drawY = choices[k3].y;
            }
            for (int l3 = 0; l3 < currentWordLength; l3++) {
                if (popups[l3].page == choiceCount) {
                    if (!popups[l3].shown) {
                        setSpriteHidden(popups[l3].spriteId, true);
                    } else {
                        setSpriteHidden(popups[l3].spriteId, false);
                    }
                } else {
                    setSpriteHidden(popups[l3].spriteId, false);
                }
            }
            // choiceIndex is 20.12 fixed point and eases about 5/256 of the remaining gap per unit
            // of k. If a step crosses the target, the sign of the gap flips and the value snaps
            // onto the target.
            int k4 = baseX[choiceCount] << 12;
            int j5 = k4 - choiceIndex;
            choiceIndex += j5 * l2 * 5 >> 8;
            // Snap to the target once the step overshoots it
            if     ((j5 == 0 ? 0 : j5 > 0 ? 1 : -1) != (k4 - choiceIndex == 0 ? 0 : k4 - choiceIndex > 0 ? 1 : -1))
                choiceIndex = k4;

            advanceEnvelope(dialogFrame, k);
            int k5 = k;
            // blendAlpha is decreased only while positive, and a result below zero is clamped to
            // 0.
            if ((blendAlpha <= 0) || ((blendAlpha -= k5) >= 0)) {
            } else {
                blendAlpha = 0;
            }
            advanceEnvelope(cursorEntity, k5);
            boolean flag2 = cursorEntity.state == 1;
            if (cursorEntity.state == 1) {
                if (flagM) {
                    actionC += k5 * 1500;
                }

                if (flagL) {
                    actionC -= k5 * 1500;
                }

                // actionC and actionD are 20.12 fixed point, clamped to 0..limit << 12. When the
                // limit is 0 or less, they are pinned to limit << 11, half the limit in the same
                // format.
                if (maxLeft > 0) {
                    if (actionC > maxLeft << 12) {
                        actionC = maxLeft << 12;
                    }
                    if (actionC < 0) {
                        actionC = 0;
                    }
                } else {
                    actionC = maxLeft << 11;
                }

                if (initialOffset > 0) {
                    if (actionD > initialOffset << 12) {
                        actionD = initialOffset << 12;
                    }
                    if (actionD < 0) {
                        actionD = 0;
                    }
                } else {
                    actionD = initialOffset << 11;
                }

                if (gameMode != 0) {
                    // In modes other than 0, each scroll arrow shows only while there is room to
                    // move further in its direction.
                    setSpriteVisible(downSprite, (actionC >> 12) < maxLeft - 1);
                    setSpriteVisible(highlightColor, (actionC >> 12) > 0);
                } else {
                    setSpriteVisible(downSprite, flag2);
                    setSpriteVisible(highlightColor, flag2);
                }
                if (k5 > 0) {
                    if (actionA != actionC) {
                        // actionA follows actionC by 1/128 of the gap per unit of k, since (gap <<
                        // 5) >> 12 = gap / 128. It snaps when the step overshoots.
                        int k8 = (actionC - actionA << 5) * k5;
                        actionA += (k8 >> 12);

                        if ((k8 == 0 ? 0 : k8 > 0 ? 1 : -1) != (actionC - actionA == 0 ? 0 : actionC - actionA > 0 ? 1 : -1))
                            actionA = actionC;
                    }

                    if (actionB != actionD) {
                        int j7 = (actionD - actionB << 5) * k5;
                        actionB += j7 >> 12;
                        if ((j7 == 0 ? 0 : j7 > 0 ? 1 : -1) != (actionD - actionB == 0 ? 0 : actionD - actionB > 0 ? 1 : -1)) {
                            actionB = actionD;
                        }
                    }
                }
            } else {
                setSpriteVisible(downSprite, flag2);
                setSpriteVisible(highlightColor, flag2);
            }
            // Advance the reveal animation of accepted words; bit 64 marks it finished
            for (int l5 = 0; l5 < wordFlags.length; l5++)
            {
                // wordFlags layout: bits 0-5 hold the word length, bit 7 marks the word accepted,
                // bit 6 marks the reveal finished, and bits 8 and up hold the reveal progress in
                // 1/64 units.
                int j3 = wordFlags[l5] & 0x3f;
                if ((wordFlags[l5] & 0x80) != 0)
                {
                    int l7 = wordFlags[l5] >> 8;

                    if (l7 >> 6 < j3 + 8) {
                        boolean close = false;
                        // Progress stops at (length + 8) << 6. For a 5-letter word that is 13 << 6
                        // = 832, at which point bit 6 is set.
                        if ((l7 += speed) >> 6 >= j3 + 8)
                        {
                            l7 = (j3 + 8) << 6;
                            close = true;
                        }
                        wordFlags[l5] = (l7 << 8 | 0x80 | j3 | (close ? 64 : 0));
                    }
                }
            }
            updateCounters(k);
            // isFinished is 1 whenever the dialog frame is not in state 1, which hides all three
            // lower labels.
            int isFinished = (dialogFrame.state != 1 ? 1 : 0);
            setSpriteDrawn(bottomLabelId, (isFinished == 0) && (queueC > 0) && (delayTicks == 0));
            setSpriteDrawn(centerLabelId, isFinished == 0 ? canShowCenter() : false);
            setSpriteDrawn(sideLabelId, (isFinished == 0) && (delayTicks > 0));
            advanceEnvelope(indicatorD, k);
            musicCount = (boxB.height * (256 - sinTable[indicatorD.progress << 7 >> 12])) >> 8;
            mainVolume = boxB.height * (256 - sinTable[ampEnvelope.progress << 7 >> 12]) >> 8;
            setSpriteOffset(buttonIndex2, 0, musicCount);
            setSpriteOffset(leftLabelId, 0, musicCount);
            setSpriteOffset(labelIndex, 0, musicCount);
            setSpriteOffset(bottomLabelId, 0, mainVolume);
            setSpriteOffset(centerLabelId, 0, mainVolume);
            setSpriteOffset(sideLabelId, 0, mainVolume);
            updateTransition(k);

            if (autoClose) {
                flagAC = false;
                flagAB = false;
            }

            if (flagAC) {
                if (fadeInTimer > 0) {
                    fadeInTimer -= k;
                } else {
                    if (gameMode == 0) {
                        selectNextWord();
                        flagAC = false;
                    } else {
                        flagM = true;
                    }
                }
            }

            if (flagAB) {
                if (fadeOutTimer > 0) {
                    fadeOutTimer -= k;
                } else {
                    if (gameMode == 0) {
                        selectPreviousWord();
                        flagAB = false;
                    } else {
                        flagL = true;
                    }
                }
            }

            updateSounds(k);
            if (!runCommands(k, false)) {
                // Apart from a failed command run, this returns true only while busy and
                // backlightOn are both set. Every other path returns false.
                return false;
            }
            if (busy) {
                if (backlightOn) {
                    return true;
                }
                return false;
            }

        updateTimer(k);
        return false;
    }

    private static void drawHud() {
        if (!flagQ) {
            return;
        }
        isGameOver = true;
        layoutTitle();
        if (!isCompact) {
            layoutFooter();
            layoutButtons();
        }
        layoutList();
        splitRect(boxB, boxC, bottomPanel);
        splitRect(bossMenu, boxC, boxF);
        if (isGameOver) {
            // isGameOver is set at the top of this method, so here bottomPanel always gives up two
            // text lines.
            bottomPanel.height -= lineHeight << 1;
        }
        boxG.x = 0;
        boxG.y = 0;
        boxG.width = 128;
        boxG.height = 116;
        // The shift applies to the whole sum, which gives the midpoint between the bottom of boxC
        // and the top of boxB.
        labelY = boxC.y + boxC.height + boxB.y >> 1;
        drawLabels();
        int y = boxB.y + 60;
        int k10 = getSpriteY(buttonIndex2) - (lineHeight >> 1);
        int l10 = 40;
        // The three labels can share one 40-pixel row when three side labels plus a 1-pixel gap
        // fit in it.
        boolean flag6 = l10 > 3 * getSpriteWidth(sideLabelId) + 1;
        if ((y < k10) || (flag6)) {
            int i11 = getSpriteWidth(centerLabelId);
            int l11 = y - lineHeight / 2;
            anchorSprite(sideLabelId, (128 - i11 >> 1) - 1, l11, 0x22);
            anchorSprite(bottomLabelId, 64, l11, 32);
            anchorSprite(centerLabelId, (i11 + 128 >> 1) + 1, l11, 0x21);
        } else {
            // Not enough room: stack the labels right-aligned above the bottom row
            int j11 = getSpriteY(leftLabelId) + (lineHeight >> 1) - (lineHeight + 1);
            anchorSprite(centerLabelId, 127, j11, 0x22);
            int k11 = 127 - (1 + getSpriteWidth(centerLabelId));
            anchorSprite(sideLabelId, k11, j11, 0x22);
            int l12 = k11 - (1 + getSpriteWidth(sideLabelId));
            anchorSprite(bottomLabelId, l12, j11, 0x22);
        }
        if (animating && dialogText != null) {
            int i13 = dialogLeft;
            setupPages(0, dialogText, dialogArea.x + (dialogArea.width >> 1) - (i13 >> 1),
                    dialogArea.y + (dialogArea.height >> 1) - (dialogArea.height >> 1) + 6 * 3, i13,
                    dialogArea.height - 36, 4, 4, 0xc, true);
            int l13 = textWidth;
            // The dialog text block is at least 61 pixels tall, even when the paged text is
            // shorter.
            int i14 = textHeight >= 61 ? textHeight : 61;

            // Bounds in 21.11 fixed point
            boundsLeft = dialogArea.x + (dialogArea.width >> 1) - (l13 >> 1) << 11;
            // As with boundsLeft, the whole position sum is shifted into 21.11. Right and bottom
            // are the left and top plus the size in the same format.
            boundsTop = dialogArea.y + (dialogArea.height >> 1) - (i14 >> 1) << 11;
            boundsRight = boundsLeft + (l13 << 11);
            boundsBottom = boundsTop + (i14 << 11);
            dialogMidY = dialogArea.y + (dialogArea.height + i14 >> 1);
            centerX = boundsLeft + boundsRight >> 1;
            centerY = boundsTop + boundsBottom >> 1;
            currentLeft = anchorX = centerX;
            currentTop = anchorY = centerY;
            layoutDialog();
        }
    }

    private static void drawLabels() {
        anchorSprite(leftLabelId, 1, 114, 33);
        anchorSprite(labelIndex, 127, 114, 34);
        anchorSprite(buttonIndex2, 1, 114 - (lineHeight + 1), 33);
    }

    private static void clearLabelTexts() {
        if (bonusActive) {
            for (int i = 0; i < itemLabels.length; i++) {
                if (itemLabels[i] != null) {
                    itemLabels[i] = null;
                }
            }
            itemLabels = null;
            itemFlags = null;
            bonusActive = false;
            wordCount = 0;
        }
    }

    private static void clearMenuList() {
        if (bonusReady) {
            for (int i = 0; i < itemIcons.length; i++) {
                if (itemIcons[i] != null) {
                    itemIcons[i] = null;
                }
            }
            itemIcons = null;
            wordFlags = null;
            bonusReady = false;
        }
    }

    private static void processWord(NameEntry e) {
        if (e.text.length() != itemLabels[codeIndex].length()) {
            // All pending input is drained before the message, so queued keys do not act on the
            // next word.
            while (readPending(true) != -1) {
            }
            showMessage(labels[105], 3000, boxG, 120, 61, false);
            return;
        }
        // Look the word up in the packed dictionary, indexed by its first two letters
        String s = e.text;
        int i = decodedTable.length;
        // The bucket is first letter index * animSpeeds.length + second letter index. A one-letter
        // word uses only the first letter.
        int j = indexOfKeyCode(s.charAt(0)) * animSpeeds.length;
        if (s.length() > 1) {
            j += indexOfKeyCode(s.charAt(1));
        }
        int word_status = -1;
        // -1 means no dictionary word starts with these two letters. word_status then stays -1 and
        // the word is rejected.
        int k = dictionaryIndex[j];
        if (k != -1) {
            String s1 = s.substring(0, 2);
            int l = 0;
            // Entries are front-coded. A byte of 5 or less keeps that many letters of the previous
            // word, and the bytes above 5 that follow are appended letters.
            int word_pair_above_5 = decodedTable[k++];
            int steps = 0;

            while (true) {
                steps++;
                // throttleUpdate(9, 0) is called once every 250 entries during a long scan.
                if (steps % 250 == 0) {
                    throttleUpdate(9, 0);
                }
                // A byte up to 5 is the length of the prefix shared with the previous word
                if (word_pair_above_5 > 0) {
                    s1 = s1.substring(0, word_pair_above_5);
                    // The second entry that keeps only one letter ends the search with status 0,
                    // which is handled like an unknown word.
                    if (word_pair_above_5 == 1) {
                        l++;
                        if (l == 2) {
                            word_status = 0;
                            break;
                        }
                    }
                } else {
                    s1 = "";
                }
                // When this loop stops, word_pair_above_5 holds the next entry's prefix length, so
                // the next iteration starts from it.
                while ((k < i) && (((word_pair_above_5 = decodedTable[k++]) & 0xff) > 5)) {
                    s1 = s1 + (char) (word_pair_above_5 & 0xff);
                }
                if (s1.equals(s)) {
                    word_status = 1;
                    break;
                }
                // Reaching the end of the table without a match means the word is not in the
                // dictionary.
                if (k >= i) {
                    word_status = -1;
                    break;
                }
            }
        }


        if (word_status == 1) {
            itemLabels[codeIndex] = e.text;
            itemIcons[codeIndex] = e.text;
            resetSelection();
            while (readPending(true) != -1) {
                ;
            }
            e.text.length();
            int k2 = 0;
            // Setting bit 7 starts the reveal animation stepped in advanceFrame.
            wordFlags[codeIndex] |= 0x80;
            itemFlags[codeIndex] = true;
            codeHints[codeIndex] = nextHintValue();
            computeCharOffsets(codeIndex, codeHints[codeIndex]);
            int bonus = getButtonWidth(e.score, 0, 0);
            e.score += bonus;
            startScore += e.score;
            if (bonus > 0) {
                playSound(new StringBuffer().append(labels[117]).append(" ").append(bonus).toString(), -1, labelY);
            }
            int j1 = 0;
            if (selectNextWord()) {
                playSound(new StringBuffer().append(labels[118]).append(" ").append(6).toString(), -1, labelY);
                // Each accepted word adds 6000 to lockTimer, capped at 60000.
                if ((lockTimer += 6000) <= 60000) {
                    return;
                }
                lockTimer = 60000;
            } else {
                // No next word is left, so the round is over. Only mode 0 awards the final bonus
                // and queues the closing commands.
                flagS = true;
                switch (gameMode) {
                    case 0: // '\0'
                        j1 = getButtonWidth(0, lockTimer, 7);
                        startScore += j1;
                        String s3 = labels[120];
                        int i1 = j1;
                        String s4 = "";
                        int s4_places = 1;

                        String s5;
                        // l3 is the decimal digit count of the bonus, at least 1. For 305 it is 3.
                        int l3 = (s5 = new StringBuffer().append("").append(i1).toString()).length() >= 1 ? s5.length() : 1;

                        // k3 must start at the place value of the leading digit, because the loop
                        // divides it by 10 after each digit.
                        int k3 = powerOfTen(10, l3 - 1);

                        // One "\u0019" digit token per decimal digit, most significant first
                        for (int l5 = l3 - 1; l5 >= 0; l5--) {
                            // Each digit d becomes a token carrying 10 + d, most significant
                            // first. For 305 the tokens carry 13, 10, 15.
                            s4 = new StringBuffer().append(s4).append("\u0019").append(10 + i1 / k3 % 10).append(":").toString();
                            k3 /= 10;
                        }
                        showMessageAt(replacePlaceholder(s3, s4, s4_places), boxG, 120, 61, 2);
                        // These commands are queued in this order after the message is shown.
                        enqueueCommand(4);
                        enqueueCommand(1);
                        enqueueCommand(15);
                        enqueueCommand(20);
                        enqueueCommand(3);
                        enqueueCommand(14);
                        enqueueCommand(20);
                        enqueueCommand(5);
                        enqueueCommand(28);
                        return;
                    default:
                        return;
                }
            }
        } else {
            while (readPending(true) != -1) {
            }
            showMessage(labels[106], 3000, boxG, 120, 61, false);
        }
    }
}
