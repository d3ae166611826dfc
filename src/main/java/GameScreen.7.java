import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] pixelBuffer;

    private static int pixelCount;

    private static int pixelIndex;

    // PNG "IEND" chunk type
    private static byte[] iendChunk = "IEND".getBytes();

    // PNG "IDAT" chunk type
    private static byte[] idatChunk = "IDAT".getBytes();

    private static byte[] readBuffer = new byte[4096];

    private static byte[] chunkBuffer = new byte[5402];
    private static byte[] scratchBuffer = new byte[5402];

    private static int chunkLength;

    // Plain small font
    private static Font smallFont = Font.getFont(0, 0, 8);

    private static int cachedFontIndex = -1;

    private static int cachedColor = -1;

    // Clip rectangle for drawing (x, y, w, h)
    private static int clipX, clipY, clipWidth, clipHeight;

    // Time step used to scale the dialog animation
    private static int frameDelta;

    private static boolean busy;

    private static byte[] checkedState;

    private static byte[] dataBuffer;

    // Label strings used throughout the UI
    private static String[] labels = new String[124];

    private static Graphics graphics;

    private static boolean initialized;

    public static boolean active;

    private static GameMidlet midlet;

    public static Thread gameThread;

    private static GameScreen instance;

    private static Object lock = new Object();

    private static int currentState;

    private static int loadProgress, loadSpeed;

    private static int menuIndex;

    private static int screenState;

    private static int textOffset;

    // Size of the last word-wrapped text
    private static int wrappedTextWidth, wrappedTextHeight;

    private static int listMode;

    // Default size of card sprites
    private static int cardWidth, cardHeight;

    private static int lineHeight;

    private static int padding;

    private static String dialogText;

    private static boolean dialogClosing;
    private static boolean dialogVisible;
    private static boolean dialogTimed;
    private static boolean dialogResetFocus;
    private static boolean dialogFlag;
    private static Rect dialogArea;
    /**
     * Milliseconds left for a timed dialog; -1 holds it open.
     */
    private static int dialogTimer;
    private static int dialogType;
    private static boolean dialogConfirmed;
    private static int dialogWidth;
    private static int dialogHeight;

    // Dialog box centre and edges, in 21.11 fixed point
    private static int centerX, centerY;
    private static int targetLeft, targetTop, targetRight, targetBottom;
    private static int currentLeft, currentTop, currentRight, currentBottom;
    private static int dialogBottom;

    // Dialog waiting to open once the current one has closed
    private static boolean dialogQueued;
    private static Rect queuedArea;
    private static String queuedText;
    private static int queuedWidth;
    private static int queuedHeight;
    private static boolean queuedResetFocus;
    private static int queuedTimer;
    private static int queuedType;
    private static boolean queuedFlag;

    private static int buttonCount;
    private static int pressedButton;
    private static int button1X;
    private static int button1Y;
    private static int button1Width;
    private static int button1TextWidth;
    private static String button1Label;
    private static int button2X;
    private static int button2Y;
    private static int button2Width;
    private static int button2TextWidth;
    private static String button2Label;
    private static boolean keyPressed;
    private static int dialogScroll;

    private static int spriteCount;
    private static Sprite[] sprites;
    /**
     * One bit per sprite slot, 20 of the 32 bits used; set bits are drawn by drawSprites.
     */
    private static int spriteMask;
    private static int topSpriteCount;
    private static int[] topSprites;
    private static int focusedSprite;
    private static Rect listArea;
    private static Rect footerArea;
    private static Rect headerArea;
    private static int visibleRows;
    private static int pageCount;
    /**
     * Scroll positions and targets are 20.12 fixed point.
     */
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int pendingRow;
    private static int listSprite;
    private static int prevArrowSprite;
    private static int nextArrowSprite;
    private static int[] rowOffsets;
    /**
     * Per row, a 3-bit letter index for each cell, built by computeCharOffsets.
     */
    private static int[] charOrders;
    private static int selectedRow;
    /**
     * Per page: left edge in pixels in bits 12 and up, page width in the low 12 bits.
     */
    private static int[] pageOffsets;
    private static int cellWidth;
    private static int cellHeight;
    private static int itemCount;
    private static int footerSprite;
    private static boolean layoutDirty;
    private static String[] rowWords;
    private static boolean[] rowCorrect;
    private static String[] rowLetters;
    private static int[] rowStates;
    private static DialogBox dialogBox;
    private static boolean useFooterSprite;

    /**
     * Opens a dialog: wraps its text, sets the box bounds and starts the opening animation.
     *
     * @param text        Text to display
     * @param area        Area the dialog is centred in
     * @param width       Width available for the text
     * @param height      Requested height
     * @param resetFocus  Whether closing a plain dialog resets the focus
     * @param type        Dialog type (0 plain, 1 and 2 one button, 3 two buttons)
     * @param flag        Extra dialog flag
     */
    private static void showDialog(String text, Rect area, int width,
                                   int height, boolean resetFocus, int type, boolean flag) {
        // Position dialog and word-wrap text
        keyPressed = false;
        dialogArea = area;
        // Text starts 18 pixels below the area's top and gets its height minus 36, leaving 18
        // pixels above and below.
        layoutText(0, text, dialogArea.x + (dialogArea.width >> 1) - (width >> 1), dialogArea.y + (dialogArea.height >> 1) - (dialogArea.height >> 1) + 18, width, dialogArea.height - 36, 4, 4, 12, true);

        // Set dialog bounds from word-wrapped text dimensions
        int dimW = wrappedTextWidth;
        int dimH;
        // The box is never shorter than 61 pixels, the height showMessage requests.
        if ((dimH = wrappedTextHeight) < 61) dimH = 61;
        // Shift binds looser than the additions, so the whole pixel position moves into fixed
        // point (one pixel = 2048). Example: area x 0, width 128 and text width 100 give a left
        // edge of 14 pixels, stored as 28672.
        targetLeft = dialogArea.x + (dialogArea.width >> 1) - (dimW >> 1) << 11;
        targetTop = dialogArea.y + (dialogArea.height >> 1) - (dimH >> 1) << 11;
        targetRight = targetLeft + (dimW << 11);
        targetBottom = targetTop + (dimH << 11);
        // Bottom edge in plain pixels. Area y 0, height 160 and box height 61 give (160 + 61) / 2
        // = 110.
        dialogBottom = dialogArea.y + (dialogArea.height + dimH >> 1);

        // Always animate from center
        centerX = targetLeft + targetRight >> 1;
        centerY = targetTop + targetBottom >> 1;
        currentLeft = currentRight = centerX;
        currentTop = currentBottom = centerY;
        dialogText = text;
        dialogVisible = true;
        dialogTimed = false;
        dialogClosing = false;
        dialogType = type;
        dialogFlag = flag;
        // Only two-button dialogs reset the answer; other types leave dialogConfirmed as it was.
        if (dialogType == 3) dialogConfirmed = false;

        // Plain dialogs respect the caller's choice, others always reset the focus
        dialogResetFocus = type == 0 ? resetFocus : true;

        // Set button labels based on dialog type
        switch (dialogType) {
            case 1:
                setButtons(1, labels[69], null);
                break;
            case 2:
                setButtons(1, labels[73], null);
                break;
            case 3:
                setButtons(2, labels[71], labels[72]);
                break;
            default:
                break;
        }

        if (dialogType != 0)
            setFocus(-1, true);
    }

    /**
     * Opens a dialog, or queues it if one is still shown. Returns true if it opened now.
     */
    private static boolean queueDialog(String text, Rect area, int width,
                                       int height, boolean resetFocus, int type, boolean flag) {
        if (width > 120) width = 120;
        // The cap leaves 8 pixels plus 272/256 of a line height. With lineHeight 16 and an area
        // 160 high, the cap is 160 - 8 - 17 = 135.
        if (height > area.height - 8 - (lineHeight * 272 >> 8)) height = area.height - 8 - (lineHeight * 272 >> 8);
        // These are overwritten even when the dialog is only queued below.
        dialogWidth = width;
        dialogHeight = height;
        // If a dialog is already shown, queue this one to open after it closes
        if (dialogVisible) {
            dialogQueued = true;
            queuedType = type;
            queuedArea = area;
            queuedText = text;
            queuedWidth = width;
            queuedHeight = height;
            queuedResetFocus = resetFocus;
            queuedTimer = 0;
            queuedFlag = false;
            return false;
        }

        // No queue needed — show immediately
        showDialog(text, area, width, height, resetFocus, type, false);
        return true;
    }

    /**
     * Shows a plain dialog that closes by itself after three seconds.
     */
    private static void showMessage(String text, int unused1, Rect area, int unused2, int unused3, boolean unused4) {
        if (queueDialog(text, area, 120, 61, false, 0, false)) {
            dialogTimed = true;
            dialogTimer = 3000;
            return;
        }
        // The dialog was queued, so the timer is stored for updateTransition to apply when the
        // dialog opens.
        queuedTimer = 3000;
    }

    private static void showMessageAt(String text, Rect area, int unused1, int unused2, int type) {
        queueDialog(text, area, 120, 61, false, type, false);
    }


    /**
     * Starts closing the dialog: collapses its target bounds to the centre.
     */
    private static void finishTransition() {
        dialogClosing = true;
        // Stops the timer so updateTransition does not start the close a second time.
        dialogTimed = false;

        // The box keeps being drawn while updateTransition shrinks it toward these targets. The
        // text is cleared only once the box has nearly collapsed.
        targetLeft = targetRight = centerX;
        targetTop = targetBottom = centerY;

        if (dialogResetFocus)
            setFocus(0, true);
    }


    private static void updateTransition(int dt) {
        if (dialogVisible) {
            // Timed dialogs close once their timer runs out
            if (dialogTimed && !dialogClosing && dialogTimer >= 0 && (dialogTimer -= dt) <= 0) {
                finishTransition();
            }

            // Ease each edge toward its target; snap to it once it would overshoot
            int step = (targetLeft - currentLeft) * frameDelta * 30;
            currentLeft += step >> 11;
            // If the step's sign differs from the distance still left, the edge overshot, so it
            // snaps to the target. With frameDelta 0 the step is 0 and every edge snaps at once.
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (targetLeft - currentLeft == 0 ? 0 : targetLeft - currentLeft > 0 ? 1 : -1)) {
                currentLeft = targetLeft;
            }
            step = (targetTop - currentTop) * frameDelta * 30;
            currentTop += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (targetTop - currentTop == 0 ? 0 : targetTop - currentTop > 0 ? 1 : -1)) {
                currentTop = targetTop;
            }
            step = (targetRight - currentRight) * frameDelta * 30;
            currentRight += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (targetRight - currentRight == 0 ? 0 : targetRight - currentRight > 0 ? 1 : -1)) {
                currentRight = targetRight;
            }
            step = (targetBottom - currentBottom) * frameDelta * 30;
            currentBottom += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (targetBottom - currentBottom == 0 ? 0 : targetBottom - currentBottom > 0 ? 1 : -1)) {
                currentBottom = targetBottom;
            }

            // Once the closing box has nearly collapsed, the dialog is gone
            if (dialogClosing && abs(targetBottom - currentBottom) < 10240) {
                dialogText = null;
                dialogScroll = 0;

                if (dialogQueued) {
                    // Open the queued dialog in its place
                    dialogQueued = false;
                    showDialog(queuedText, queuedArea, queuedWidth, queuedHeight, queuedResetFocus, queuedType, queuedFlag);
                    // A queued timer of 0 means the queued dialog is not timed. showMessage stores
                    // 3000 to make it close by itself.
                    dialogTimed = queuedTimer != 0;
                    dialogTimer = queuedTimer;
                    // Returning here keeps dialogVisible true across the hand-over to the queued
                    // dialog.
                    return;
                }
                dialogVisible = false;
                dialogResetFocus = false;
            }
        }
    }

    /**
     * Marks which dialog button the pressed keys select.
     */
    private static void handleKeyPress(int pressedKeys) {
        keyPressed = true;

        // Dialog box modes 2 and 3 handle their own input
        if (dialogBox.mode == 2 || dialogBox.mode == 3)
            return;

        if (hasKey(pressedKeys, 4)) {
            pressedButton = buttonCount > 1 ? 2 : 1;
        } else if (hasKey(pressedKeys, 3)) {
            pressedButton = 1;
        } else if (hasKey(pressedKeys, 131084)) {
            if (buttonCount > 0)
                pressedButton = 1;
        }
    }

    /**
     * Acts only on a release that follows a press seen since the dialog opened. showDialog clears
     * keyPressed, so a key already held when the dialog opened cannot close it.
     */
    private static void handleKeyRelease(int pressedFlags) {
        // Ignore release without matching press
        if (!keyPressed) return;
        keyPressed = false;

        // Dialog box modes 2 and 3 handle their own input
        if (dialogBox.mode == 2 || dialogBox.mode == 3) return;

        // Dialogs with buttons close only on their keys
        if (dialogType != 0) {
            // Key 4 is tested first, so when keys 4 and 3 are both set a two-button dialog closes
            // with dialogConfirmed false.
            if (hasKey(pressedFlags, 4)) {
                if (dialogType == 3) dialogConfirmed = false;
                finishTransition();
                return;
            }
            if (hasKey(pressedFlags, 3)) {
                if (dialogType == 3) dialogConfirmed = true;
                finishTransition();
                return;
            }
            if (hasKey(pressedFlags, 131084)) {
                if (buttonCount > 0) {
                    if (dialogType == 3) dialogConfirmed = true;
                    finishTransition();
                    return;
                }
            }
            return;
        }

        // Plain dialogs close on any key release,
        // except timed dialogs whose timer is -1
        if (!dialogTimed || dialogTimer != -1)
            finishTransition();
    }

    /**
     * Sets button configuration based on count and labels.
     */
    private static void setButtons(int countValue, String firstLabel, String secondLabel) {
        buttonCount = countValue;
        int count = countValue;

        pressedButton = 0;

        // Configure first button (primary)
        if (count > 0) {
            // A label must be non-null when its button is configured, since toUpperCase is called
            // on it.
            button1Label = firstLabel.toUpperCase();
            // Width = text width + padding on both sides
            button1Width = (button1TextWidth = getTextWidth(0, button1Label)) + (padding << 1);
        }

        // Configure second button (secondary, if 2 buttons)
        if (--count > 0) {
            // Reached only when countValue is at least 2.
            button2Label = secondLabel.toUpperCase();
            // Width = text width + padding on both sides
            button2Width = (button2TextWidth = getTextWidth(0, button2Label)) + (padding << 1);
        }

        // Position buttons based on layout
        layoutButtons();
    }

    /**
     * Positions the buttons: one button is centred, with two they sit at the screen edges.
     */
    private static void layoutButtons() {
        // Vertical center line for buttons
        int midY = 114 - (lineHeight >> 1);

        // With one button its x is 64, the middle of the 128-pixel width. Example with two buttons
        // 40 wide: button1X = 128 - 21 - 1 = 106 and button2X = 21. That puts them half a width
        // plus 2 and 1 pixels from the right and left screen edges.
        button1X = buttonCount == 1 ? 64 : 128 - ((button1Width + 1 >> 1) + 1) - 1;
        button1Y = midY;

        button2X = (button2Width + 1 >> 1) + 1;
        button2Y = midY;
    }

    /**
     * Returns a share of the first value chosen by mode, or twice the second value in thousands for mode 7.
     */
    private static int getButtonWidth(int value, int millis, int mode) {
        // Example: value 200 in mode 3 gives 60. Mode 7 with 4500 gives 4 * 2 = 8. Mode 6 and
        // unlisted modes give 0.
        switch (mode) {
            case 1:
                return value * 50 / 100;
            case 2:
                return value * 40 / 100;
            case 3:
                return value * 30 / 100;
            case 4:
                return value * 20 / 100;
            case 5:
                return value * 10 / 100;
            case 7:
                return (millis / 1000) << 1;
            default:
                return 0;
        }
    }


    /**
     * Claims a free sprite slot of the given type; returns its index or -1.
     */
    private static int allocSprite(int type) {
        // Twenty slots. When all are active, -1 is returned, and every setter below ignores a
        // negative index, so the result can be passed on unchecked. Only the offsets and the size
        // (plus textWidth for types 2 and 3) are reset. Other fields keep their values from the
        // slot's last use.
        for (int x = 0; x < 20; x++) {
            if (!sprites[x].active) {
                sprites[x].active = true;
                sprites[x].type = type;
                sprites[x].offsetX = 0;
                sprites[x].offsetY = 0;
                spriteCount++;

                switch (type) {
                    case 1:
                        sprites[x].width = cardWidth;
                        sprites[x].height = cardHeight;
                        break;
                    case 2: case 3:
                        // Text sprite: width = padding on both sides, height = line height
                        sprites[x].width = padding << 1;
                        sprites[x].height = lineHeight;
                        sprites[x].textWidth = 0;
                        break;
                    default:
                        break;
                }
                return x;
            }
        }
        return -1;
    }

    private static boolean setSpriteDrawn(int spriteIndex, boolean value) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].highlighted = value;
        return true;
    }

    /**
     * setSpriteVisible: Set sprite visible state.
     */
    private static boolean setSpriteVisible(int spriteIndex, boolean value) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].visible = value;
        return true;
    }

    private static boolean setSpriteFrame(int spriteIndex, int frame, int transform) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].frame = 12;
        sprites[spriteIndex].transform = transform;

        // Update size based on type
        if (sprites[spriteIndex].type == 0) {
            sprites[spriteIndex].width = getFrameWidth(12);
            sprites[spriteIndex].height = getFrameHeight(12);
        } else if (sprites[spriteIndex].type == 3) {
            sprites[spriteIndex].textWidth = getFrameWidth(12);
            sprites[spriteIndex].width = sprites[spriteIndex].textWidth + (padding << 1);
        }
        return true;
    }

    /**
     * Unlike the other accessors, this does not check that the slot is active.
     */
    private static int getSpriteWidth(int spriteIndex) {
        if (spriteIndex < 0) return 0;
        return sprites[spriteIndex].width;
    }

    private static boolean setSpriteText(int spriteIndex, String text) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].text = text;
        sprites[spriteIndex].textWidth = getTextWidth(0, text);
        sprites[spriteIndex].width = sprites[spriteIndex].textWidth + (padding << 1);
        return true;
    }

    private static boolean setSpritePosition(int spriteIndex, int x, int y) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].x = x;
        sprites[spriteIndex].y = y;
        return true;
    }

    private static boolean setSpriteOffset(int spriteIndex, int offsetX, int offsetY) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].offsetX = 0;
        sprites[spriteIndex].offsetY = offsetY;
        return true;
    }

    /**
     * A negative index reads as 0 but an inactive slot as -1, which cannot be told apart from a
     * real coordinate of -1.
     */
    private static int getSpriteX(int spriteIndex) {
        if (spriteIndex < 0) return 0;
        if (sprites[spriteIndex].active) return sprites[spriteIndex].x;
        return -1;
    }

    private static int getSpriteY(int spriteIndex) {
        if (spriteIndex < 0) return 0;
        if (sprites[spriteIndex].active) return sprites[spriteIndex].y;
        return -1;
    }

    private static int getSpriteOffsetX(int spriteIndex) {
        if (spriteIndex < 0) return 0;
        if (sprites[spriteIndex].active) return sprites[spriteIndex].offsetX;
        return -1;
    }

    private static int getSpriteOffsetY(int spriteIndex) {
        if (spriteIndex < 0) return 0;
        if (sprites[spriteIndex].active) return sprites[spriteIndex].offsetY;
        return -1;
    }

    private static boolean anchorSprite(int spriteIndex, int x, int y, int anchor) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        int f;
        int h;

        // Half width/height, used only when the anchor names that axis
        f = (anchor & 3) != 0 ? sprites[spriteIndex].width >> 1 : 0;
        h = (anchor & 0x30) != 0 ? sprites[spriteIndex].height >> 1 : 0;

        // Horizontal anchor
        sprites[spriteIndex].x = x + (((anchor & 3) == 1) ? f : -f);
        // Vertical anchor
        sprites[spriteIndex].y = y + (((anchor & 0x30) == 16) ? h : -h);
        return true;
    }

    private static boolean setSpriteSize(int spriteIndex, int width, int height) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].width = width;
        sprites[spriteIndex].height = height;
        return true;
    }

    private static boolean setSpriteHidden(int spriteIndex, boolean value) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].hidden = value;
        return true;
    }

    private static boolean scheduleSprite(int spriteIndex) {
        // Move sprite from the mask to the list drawn last
        if ((spriteMask & (1 << spriteIndex)) != 0) {
            spriteMask &= ~(1 << spriteIndex); // Clear from mask
            topSprites[topSpriteCount++] = spriteIndex;
            return true;
        }
        return false;
    }

    private static void drawSprites() {
        // Pass 1: sprites with depth < 512 — drawn first, appear behind
        for (int x = 0; x < 20; x++) {
            // Within each pass, lower slot indices draw first and end up underneath.
            if ((spriteMask & (1 << x)) != 0 && sprites[x].depth < 512) {
                drawSprite(x);
            }
        }

        // Pass 2: sprites with depth >= 512 — drawn on top
        for (int x = 0; x < 20; x++) {
            if ((spriteMask & (1 << x)) != 0 && sprites[x].depth >= 512) {
                drawSprite(x);
            }
        }

        // Pass 3: scheduled sprites — drawn topmost
        for (int x = 0; x < topSpriteCount; x++) {
            drawSprite(topSprites[x]);
        }
    }

    private static void drawSprite(int spriteIndex) {
        // Skip inactive or invisible sprites
        if (!sprites[spriteIndex].active || !sprites[spriteIndex].visible) return;

        int animX, u_offset;
        boolean selected;

        // Check if this sprite has the focus
        selected = (spriteIndex == focusedSprite);

        // Draw by sprite type
        switch (sprites[spriteIndex].type) {
            case 0: // Image sprite
                // altFrame -1 means there is no alternate image. Otherwise a highlighted sprite
                // shows frame and any other shows altFrame.
                if (sprites[spriteIndex].altFrame != -1) {
                    drawImage(
                            (sprites[spriteIndex].highlighted ? sprites[spriteIndex].frame : sprites[spriteIndex].altFrame),
                            sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                            sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                            3,
                            sprites[spriteIndex].transform);
                } else {
                    drawImage(
                            sprites[spriteIndex].frame,
                            sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                            sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                            3,
                            sprites[spriteIndex].transform);
                }
                break;

            case 1: // Card sprite
                animX = 0 * sprites[spriteIndex].depth >> 12;
                // depth scales by 4/4096: depth 1024 gives 1 and 4096 gives 4.
                u_offset = 4 * sprites[spriteIndex].depth >> 12;
                drawCardSlot(
                        sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                        sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                        animX, u_offset,
                        sprites[spriteIndex].frame);
                break;

            case 2: // Text sprite
                // Hidden while a dialog with buttons is shown
                if (dialogVisible && dialogType != 0)
                    return;

                // Draw box (frame color based on focus)
                drawFrame(
                        sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                        sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                        sprites[spriteIndex].textWidth,
                        sprites[spriteIndex].height,
                        selected, false);

                // Draw string centered
                graphics.setColor(0xFFFFFF);
                drawText(0,
                        sprites[spriteIndex].text,
                        sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                        sprites[spriteIndex].y + sprites[spriteIndex].offsetY - (getFontHeight(0) >> 1),
                        17);
                break;

            case 3: // Button sprite with an image
                drawFrame(
                        sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                        sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                        sprites[spriteIndex].textWidth,
                        sprites[spriteIndex].height,
                        selected, false);

                if (sprites[spriteIndex].altFrame != -1) {
                    drawImage(
                            (sprites[spriteIndex].highlighted ? sprites[spriteIndex].frame : sprites[spriteIndex].altFrame),
                            sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                            sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                            3,
                            sprites[spriteIndex].transform);
                } else {
                    drawImage(
                            sprites[spriteIndex].frame,
                            sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                            sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                            3,
                            sprites[spriteIndex].transform);
                }
                break;

            default:
                break;
        }
    }

    private static void resetCursor() {
        headerArea.y = 0;
        headerArea.x = 0;
        headerArea.width = 128;
        // Height = text height + padding
        headerArea.height = 0 + getFontHeight(0) + 12;
    }

    private static void drawGrid() {
        // The grid moves left as scrollX grows.
        int iv = -(scrollX >> 12);

        // Grid starts inside the list area, shifted by the vertical scroll
        int x0 = listArea.x + 4;
        int y0 = listArea.y + 2 - (scrollY >> 12);

        // Centering offsets for characters within cells
        int cxOff = cellWidth >> 1;
        int cyOff = cellHeight - getFontHeight(0) >> 1;

        for (int y = 0; y < 5; y++) {
            // Cell count in bits 0-5, revealed flag in bit 7
            int n = rowStates[y] & 0x3f;
            boolean customColor = (rowStates[y] & 0x80) != 0;

            int x = iv;

            // Reveal progress of the row, kept in the bits from 14 up
            int waveIdx = customColor ? rowStates[y] >> 14 : 0;

            // Clear bit 6
            if ((rowStates[y] & 0x40) != 0) {
                rowStates[y] &= ~0x40;
            }

            for (int x2 = 0; x2 < n; x2++) {
                // Only draw cells not fully left of the panel
                if (x > -cellWidth) {
                    int waveActive;
                    // A cell trails the row's progress by its index, clamped to 0..7, and counts
                    // as revealed at 7. Example: progress 10 fully reveals cells 0-3, puts cell 4
                    // at 6, and leaves cells 10 and up at 0.
                    if ((waveActive = waveIdx - x2) < 0) waveActive = 0;
                    if (waveActive > 7) waveActive = 7;

                    if (customColor) {
                        // Revealed cells turn green or red, the others stay white
                        graphics.setColor(waveActive == 7 ? (rowCorrect[y] ? 0x40FF40 : 0xFF4040) : 0xFFFFFF);
                        graphics.fillRect(x + x0, y0, cellWidth, cellHeight);
                        if (waveActive == 7) {
                            graphics.setColor(0x2000);
                            drawChar(rowLetters[y], x2, x + x0 + cxOff - 1, y0 + cyOff, customColor);
                        }
                    } else {
                        graphics.setColor(y == selectedRow && (waveActive == 7 || waveActive == 0) ? 0xFFFFD0 : 0xFFFFFF);
                        graphics.fillRect(x + x0, y0, cellWidth, cellHeight);
                        if (waveActive == 0 && y != selectedRow) {
                            graphics.setColor(0x2000);
                            // Bits 3*x2 to 3*x2+2 of charOrders pick the letter shown in cell x2,
                            // so words are limited to 8 letters.
                            drawChar(rowLetters[y], charOrders[y] >> x2 * 3 & 7, x + x0 + cxOff - 1, y0 + cyOff, customColor);
                        }
                    }
                }

                x += cellWidth + 2;
            }

            y0 += cellHeight + 2;
        }
    }

    private static void drawChar(String text, int x, int y, int z, boolean z2) {
        drawText(0, "" + (char) mapCardChar(text.charAt(x)), y, z, 17);
    }

    private static void layoutList() {
        // Position and size list area
        listArea.y = headerArea.y + headerArea.height + 4;
        listArea.width = 106;

        if (!useFooterSprite) {
            // Fill the space between header and footer
            listArea.height = footerArea.y - (headerArea.y + headerArea.height) - 8;
            // The list is 106 wide and centred on x 64, so it starts at x 11.
            listArea.x = 64 - (listArea.width >> 1);
        } else {
            // End above the footer sprite
            listArea.height = getSpriteY(footerSprite) - 8 - listArea.y;
            listArea.x = 64 - (listArea.width >> 1);
        }

        // Each row takes cellHeight + 2 pixels inside a 4-pixel margin. Example: height 100 and
        // cellHeight 14 give 96 / 16 = 6 rows.
        visibleRows = (listArea.height - 4) / (cellHeight + 2);

        int maxLeft;
        int maxW;

        switch (listMode) {
            case 0:
                // The visibleRows check keeps the page division from dividing by zero. Example: 7
                // items in 3 rows make 3 pages. layoutDirty is not cleared here, so this is redone
                // on every call while it stays set.
                if (layoutDirty && visibleRows > 0) {
                    pageCount = (itemCount + visibleRows - 1) / visibleRows;

                    // Longest word, for the horizontal scroll range
                    maxW = 0;
                    for (int i = 0; i < 5; i++) {
                        int w;
                        // rowWords entries 0-4 must be non-null.
                        if ((w = rowWords[i].length()) > maxW) maxW = w;
                    }

                    // Row offsets; scroll to the pending row if there is one
                    maxLeft = 0;
                    for (int i = 0; i < 5; i++) {
                        if (pendingRow == i) {
                            pendingRow = -1;
                            // The shift applies to the whole difference, centring the row in the
                            // list. Example: offset 48, height 100 and cellHeight 14 give (48 -
                            // 43) << 12. The result can be negative and is not clamped here.
                            targetScrollY = maxLeft - (listArea.height - cellHeight >> 1) << 12;
                        }

                        rowOffsets[i] = maxLeft;

                        maxLeft += cellHeight + 2;
                    }

                    // Scroll bounds
                    maxScrollX = maxW * (cellWidth + 2) - 2 - (listArea.width - 8);
                    maxScrollY = maxLeft - 2 - (listArea.height - 4 - 1);
                }
                break;

            default:
                break;
        }

        // Position fill sprite to match list area
        setSpritePosition(listSprite, listArea.x + (listArea.width >> 1), listArea.y + (listArea.height >> 1));
        // The fill spans the full 128-pixel width, not just the list.
        setSpriteSize(listSprite, 128, listArea.height);

        // Position scroll indicators
        if (listMode == 0) {
            setSpritePosition(prevArrowSprite, listArea.x + (listArea.width >> 1), listArea.y - 4);
            setSpritePosition(nextArrowSprite, listArea.x + (listArea.width >> 1), listArea.y + listArea.height + 4);
        } else {
            setSpritePosition(prevArrowSprite, listArea.x - 4, listArea.y + (listArea.height >> 1));
            // The right arrow mirrors the left one: with listArea.x 11 they sit at x 7 and 121.
            setSpritePosition(nextArrowSprite, 128 - listArea.x + 4, listArea.y + (listArea.height >> 1));
        }
    }

    /**
     * offset holds a 3-bit destination cell for each letter. This builds the inverse, the letter
     * for each cell, which drawGrid reads. Example: "CAT" with offset 66 (digits 2, 0, 1) gives
     * charOrders 17 (digits 1, 2, 0), shown as ATC. The digits must form a permutation. A repeated
     * digit ORs two letter indices into one cell and leaves another at 0. Words longer than 8
     * letters spill into the next digit.
     */
    private static void computeCharOffsets(int row, int offset) {
        String name = rowWords[row];

        // Packs one 3-bit index per character
        charOrders[row] = 0;

        for (int x2 = 0; x2 < name.length(); x2++) {
            int charIdx = offset >> x2 * 3 & 7;
            charOrders[row] |= x2 << charIdx * 3;
        }
    }

    /**
     * Moves the scroll target to the nearest page starting left of the current position. Nothing
     * changes when there is no such page or when z is false.
     */
    private static void clampScrollLeft(boolean z) {
        if (!z) return;
        int cur = targetScrollX >> 12;

        // Finds the rightmost page whose left edge is left of the current position
        for (int i = pageCount - 1; i >= 0; i--) {
            int item;
            if ((item = pageOffsets[i] >> 12) < cur) {
                targetScrollX = item << 12;
                return;
            }
        }
    }

    /**
     * Moves the scroll target so the first page reaching past the right edge ends at the list's
     * inner right edge (width - 8). Example: a page at 200, 60 wide, in a 106-wide list gives 200
     * + 60 - 98 = 162.
     */
    private static void clampScrollRight(boolean z) {
        if (!z) return;

        int cur = targetScrollX >> 12;
        int last;

        // Finds the first page whose right edge lies beyond the visible area
        for (int i = 0; i < pageCount; i++) {
            if ((last = (pageOffsets[i] >> 12) + (pageOffsets[i] & 4095) - (listArea.width - 8)) > cur) {
                targetScrollX = last << 12;
                return;
            }
        }
    }
}
