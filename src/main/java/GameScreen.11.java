import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int imageCount;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[5402];
    private static int pngOffset;
    private static int frameDelta;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static byte[] optionFlags;
    private static short[] menuData;
    private static boolean showLoadingText;
    private static String[] strings = new String[124];
    private static Graphics graphics;
    private static boolean frameDirty;
    private static boolean fullRepaint;
    private static boolean compactMenu;
    private static boolean hasSelection;
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int selectionDepth;
    private static int currentItem;
    private static int itemCount;
    private static int menuType;
    private static int titleIndex;
    private static int menuTop;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutSpacing;
    private static int listTop;
    private static int listHeight;
    private static short[] curveTable;
    private static int gameState;
    private static int titleMode;
    private static short[] easeTable;
    private static int pendingScreen;
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean overlayActive;
    private static int frameLeft;
    private static int frameTop;
    private static int frameRight;
    private static int frameBottom;
    private static int targetLeft;
    private static int targetTop;
    private static int targetRight;
    private static int targetBottom;
    private static int cursorY;
    private static int targetCursorY;
    private static int menuWidth;
    private static int listFade;
    private static int titleFade;
    private static int centerFrame;
    private static boolean menuVisible;
    private static int wobbleTimer;
    private static int hoverIndex;
    private static boolean loadingDirty;
    private static boolean loadingFullScreen;
    private static int loadingTick;

    private static void startLoading() {
        prepareScreen(true);
        resetScreen();
        pendingScreen = -1;
        loadingFullScreen = true;
        fullRepaint = true;
    }

    private static void drawMenuFrame() {
        if (gameState == 0) {
            updateMenuFrame();
        }
        // With the state-16 overlay up nothing is drawn and frameDirty stays set.
        if (gameState == 16 && overlayActive) {
            return;
        }
        frameDirty = false;
        drawBackground(false);
        // This is 1 when the innermost selection is 12; it hides the highlight bar and swaps the
        // arrow sprites' last argument.
        int i1 = (hasSelection && selectionDepth >= 0 ? selectionStack[selectionDepth] : 0) == 12 ? 1 : 0;
        // frame coordinates are kept in 11-bit fixed point
        int i2 = frameLeft >> 11;
        int i3 = frameRight >> 11;
        int i4 = frameTop >> 11;
        int i5 = frameBottom >> 11;
        int i6;
        if ((i6 = menuType) != 2) {
            drawPanel(i2, i4, i3 - i2, i5 - i4);
        }
        if ((i6 == 0 || i6 == 5) && !compactMenu) {
            int i7 = cursorY >> 11;
            int e1 = getFontHeight(0);
            graphics.setColor(4210943);
            if (i1 == 0) {
                // The bar is 6 px wider than the frame, so it is clipped to the frame, then the
                // clip returns to the full 128x116 screen.
                setClip(i2, i4, i3 - i2, i5 - i4);
                fillWithImage(13, i2 - 3, i7 - (e1 >> 1), i3 - i2 + 6, e1);
                setClip(0, 0, 128, 116);
            }
            drawSprite(12, i2 - 4, i7, 3, i1 != 0 ? 2 : 0);
            drawSprite(12, i3 + 4, i7, 3, i1 != 0 ? 0 : 2);
        }
    }

    private static void drawMenuTitle() {
        if (gameState == 16 && overlayActive) {
            drawBackground(true);
            return;
        }
        setClip(0, 0, 128, 116);
        if (menuVisible) {
            // titleFade runs 0..4096, so titleFade * 128 / 4096 indexes easeTable 0..128, and the
            // table needs 129 entries.
            short s1 = easeTable[titleFade << 7 >> 12];
            int i1 = hasSelection && selectionDepth >= 0 ? selectionStack[selectionDepth] : 0;
            if ((hasSelection && selectionDepth >= 0 ? selectionStack[selectionDepth] : 0) != 0) {
                int i2 = getFontHeight(0) + 4;
                // The title slides down from one font height above the top; an ease value of 256
                // puts it at y = 4.
                int i3 = -getFontHeight(0) + (i2 * s1 >> 8);
                String s2 = "";
                // Selection 11 shows strings[27] only for titleMode 0 and an empty title
                // otherwise.
                if (i1 == 11) {
                    switch (titleMode) {
                        case 0:
                            s2 = strings[27].toUpperCase();
                            break;
                        default:
                            break;
                    }
                } else {
                    s2 = strings[titleIndex].toUpperCase();
                }
                graphics.setColor(16777215);
                drawText(0, s2, 121, i3, 24);
            }
        }
    }

    private static void setScrollForMode(int i1) {
        switch (i1) {
            case 12:
                // Mode 12 keeps the distance to scrollLimit but measures it back from 35; limit 50
                // and offset 40 give 25.
                scrollOffset = 35 - (scrollLimit - scrollOffset);
                break;
            default:
                scrollOffset = 0;
                break;
        }
        updateScroll();
    }

    private static void updateMenuFrame() {
        if (hoverIndex != -1) {
            hoverIndex = -1;
        }
        if (gameState == 16 && overlayActive) {
            return;
        }
        updateMenuState();
        int i1 = menuType;
        int i2 = menuTop + 1;
        if (i1 != 0 && i1 != 5 || compactMenu) {
            // Since + binds before >> and <<, this is (listTop + ceil(listHeight / 2)) in 11-bit
            // fixed point.
            targetCursorY = listTop + (listHeight + 1 >> 1) << 11;
            if (i1 == 2) {
                // 16384 and 245760 are 8 << 11 and 120 << 11.
                targetLeft = 16384;
                targetRight = 245760;
                if (centerFrame != 0) {
                    int i3;
                    // centerFrame collapses top and bottom to their midpoint. Otherwise the bottom
                    // is y = 87 (178176 = 87 << 11).
                    targetBottom = i3 = targetTop + targetBottom >> 1;
                    targetTop = i3;
                } else {
                    targetTop = getMenuTop() << 11;
                    targetBottom = 178176;
                }
                targetCursorY = 57344;
            } else {
                targetLeft = 16384;
                targetRight = 245760;
                targetTop = listTop << 11;
                targetBottom = listTop + listHeight << 11;
            }
        } else {
            int i3;
            if (menuType != 0 && menuType != 5) {
                i3 = 0;
            } else {
                // measure the widest item label
                int i4 = currentItem;
                int i5 = 0;
                for (int i6 = 0; i6 < itemCount; i6++) {
                    // The loop borrows currentItem, which is restored afterwards.
                    currentItem = i6;
                    int i7 = 0;
                    // menuData holds 4 shorts per item from index 215: type, option index, a field
                    // not read here, and string index.
                    int i8 = menuItems[currentItem] << 2;
                    short s1 = menuData[215 + (i8 + 1)];
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(strings[menuData[215 + (i8 + 3)]]);
                    // Type 4 items are measured with their " : " suffix and option text so the
                    // widest form fits.
                    if (menuData[i8 + 215] == 4) {
                        buffer.append(" : ");
                        buffer.append(optionFlags[s1] != 0 ? strings[8] : strings[9]);
                    }
                    int a1 = getTextWidth(0, buffer.toString());
                    int i9 = a1;
                    int i10 = a1;
                    if (a1 > i5) {
                        i5 = i10;
                    }
                }
                currentItem = i4;
                i3 = i5;
            }
            // The menu is the widest label plus 7, at least 106, centred on x = 64; a 106-wide
            // menu spans 11 to 117.
            if ((menuWidth = i3 + 7) < 106) {
                menuWidth = 106;
            }
            targetLeft = 64 - (menuWidth >> 1) << 11;
            targetRight = 64 + (menuWidth >> 1) << 11;
            targetTop = getMenuTop() << 11;
            targetBottom = 178176;
            targetCursorY = i2 + (getFontHeight(0) >> 1) << 11;
        }
        // Fades run 0..4096 at 10 per frameDelta unit and are clamped at both ends. With no
        // selection the list fades in and the title out, otherwise the reverse.
        if ((hasSelection && selectionDepth >= 0 ? selectionStack[selectionDepth] : 0) == 0) {
            if (listFade < 4096 && (listFade += frameDelta * 10) > 4096) {
                listFade = 4096;
            }
            if (titleFade > 0 && (titleFade -= frameDelta * 10) < 0) {
                titleFade = 0;
            }
        } else {
            if (titleFade < 4096 && (titleFade += frameDelta * 10) > 4096) {
                titleFade = 4096;
            }
            if (listFade > 0 && (listFade -= frameDelta * 10) < 0) {
                listFade = 0;
            }
        }
        // ease each edge toward its target and snap once it overshoots
        int i3 = (targetLeft - frameLeft) * frameDelta * 30;
        frameLeft += i3 >> 11;
        // Overshoot shows up as a sign mismatch between the step and the distance left, and the
        // edge snaps to target. A zero step (frameDelta 0) also mismatches any nonzero distance,
        // so the edge jumps straight to target.
        if ((i3 == 0 ? 0 : i3 > 0 ? 1 : -1) != (targetLeft - frameLeft == 0 ? 0 : targetLeft - frameLeft > 0 ? 1 : -1)) {
            frameLeft = targetLeft;
            // Zeroing the step keeps a snapped edge out of the wobble test below.
            i3 = 0;
        }
        int i4 = (targetTop - frameTop) * frameDelta * 30;
        frameTop += i4 >> 11;
        if ((i4 == 0 ? 0 : i4 > 0 ? 1 : -1) != (targetTop - frameTop == 0 ? 0 : targetTop - frameTop > 0 ? 1 : -1)) {
            frameTop = targetTop;
            i4 = 0;
        }
        int i5 = (targetRight - frameRight) * frameDelta * 30;
        frameRight += i5 >> 11;
        if ((i5 == 0 ? 0 : i5 > 0 ? 1 : -1) != (targetRight - frameRight == 0 ? 0 : targetRight - frameRight > 0 ? 1 : -1)) {
            frameRight = targetRight;
            i5 = 0;
        }
        int i6 = (targetBottom - frameBottom) * frameDelta * 30;
        frameBottom += i6 >> 11;
        if ((i6 == 0 ? 0 : i6 > 0 ? 1 : -1) != (targetBottom - frameBottom == 0 ? 0 : targetBottom - frameBottom > 0 ? 1 : -1)) {
            frameBottom = targetBottom;
            i6 = 0;
        }
        // While the menu is visible and any edge still takes a large step, wobbleTimer counts down
        // by frameDelta and wraps into 0..32.
        if (menuVisible && (abs(i3 >> 10) > 2 || abs(i5 >> 10) > 2 || abs(i4 >> 10) > 2 || abs(i6 >> 10) > 2)) {
            wobbleTimer -= frameDelta;
            while (wobbleTimer < 0) {
                wobbleTimer += 33;
            }
        }
        int i7 = (targetCursorY - cursorY) * frameDelta * 30;
        cursorY += i7 >> 11;
        // The cursor also snaps once it is within 1024, half a pixel in 11-bit fixed point.
        if ((i7 == 0 ? 0 : i7 > 0 ? 1 : -1) != (targetCursorY - cursorY == 0 ? 0 : targetCursorY - cursorY > 0 ? 1 : -1) || abs(targetCursorY - cursorY) < 1024) {
            cursorY = targetCursorY;
        }
    }

    private static void drawBackground(boolean z1) {
        int i1 = 16;
        int i2 = 8113655;
        int i3 = 3381236;
        int i4 = 116;
        int i5 = 128;
        int i6 = 0;
        int i7 = 0;
        int i8 = 13056;
        int i9 = 151 << 8;
        int i10 = 244 << 8;
        // vertical gradient drawn in 8-pixel bands
        for (int i11 = 0; i11 < 29696 && i11 >> 8 < 116; i11 += 1856) {
            // Channels are 8-bit fixed point. Per band red rises 4.5, green 3.375 and blue 0.1875,
            // going from (51,151,244) to about (118,201,246).
            graphics.setColor(i8 << 8 & 0xff0000 | i9 & 0xff00 | i10 >> 8 & 0xff);
            graphics.fillRect(0, i11 >> 8, 128, 8);
            i8 += 1152;
            i9 += 864;
            i10 += 48;
        }
    }

    private static void drawLoadingMessage() {
        if (loadingDirty) {
            loadingDirty = false;
            String s1 = strings[18];
            // This drops 2, 1 or 0 trailing characters as loadingTick cycles mod 3, so strings[18]
            // needs at least 2 characters.
            String s2 = strings[18].substring(0, strings[18].length() - (2 - loadingTick % 3));
            if (loadingFullScreen) {
                drawBackground(true);
                if (showLoadingText) {
                    graphics.setColor(16777215);
                    drawText(0, s2, 4, 113, 36);
                    return;
                }
                String s3 = "";
                // Without the text, 1 to 8 dots follow the low 3 bits of loadingTick.
                for (int i1 = 0; i1 <= (loadingTick & 7); i1++) {
                    s3 = new StringBuffer().append(s3).append(".").toString();
                }
                graphics.setColor(16777215);
                drawText(0, s3, 64, 58, 17);
                return;
            }
            // The box is at least 64x7, grows to fit the full message, and is centred on (64, 58).
            int a1 = getTextWidth(0, s1);
            int e1 = getFontHeight(0);
            int i1 = 64;
            int i2 = 7;
            if (64 < a1) {
                i1 = a1;
            }
            if (7 < e1) {
                i2 = e1;
            }
            drawBox(64 - (i1 >> 1), 58 - (i2 >> 1), i1, i2);
            graphics.setColor(16777215);
            // Using the full string's width keeps the text from shifting as characters drop off.
            drawText(0, s2, 64 - (getTextWidth(0, s1) >> 1), 58 - (e1 >> 1), 20);
        }
    }
}
