import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] palette;
  private static int bitBuffer;
  private static int bitCount;
  private static byte[] trnsType = "tRNS".getBytes();
  private static byte[] endChunkType = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static int bufferLength;
  private static boolean isPartialBuff;
  private static int bufferPos;
  private static int[] codeLengths = new int[98];
  /**
   * Face 0, style 0 and size 8 are the system face, plain style and small size.
   */
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int textStyle;
  private static int lastKeyCode = -1;
  private static Graphics cachedGraphics = null;
  private static int keysDown;
  private static int keysPressed;
  private static int keysReleased;
  private static int keysRepeated;
  private static int frameCount;
  private static int currentTime;
  private static int lastFrameTime;
  private static int elapsed;
  private static int sleepTime;
  private static int tickCount;
  private static byte[] checkedFlags;
  private static short[] codeTable;
  private static boolean iconsLoaded;
  private static boolean hidden;
  private static String[] labels = new String[124];
  private static int fontState = 0;
  private static Graphics graphics;
  private static ByteArrayInputStream byteIn;
  private static boolean hasItem;
  private static boolean paused;
  private static boolean running = false;
  private static GameMidlet appHost;
  public static Thread gameThread;
  private static boolean menuDrawn;
  private static boolean gameOver;
  private static boolean introActive;
  private static boolean compact;
  private static boolean hasSelection;
  private static int currentScene;
  private static String pendingText;
  private static int[] selectionStack = new int[5];
  private static int[] cursorHistory = new int[5];
  private static int[] itemIds = new int[9];
  private static int cameraX;
  private static int selectedItem;
  private static int itemCount;
  private static int pageType;
  private static int pageParam;
  private static int firstLine;
  private static int deferredScreen;
  private static int cameraY2;
  private static int visibleRows;
  private static int cursorY;
  private static int cursorState;
  private static int scrollPos;
  private static int scrollStart;
  private static int scrollDuration;
  private static int scrollStartTime;
  private static int scrollDistance;
  private static int scrollVelocity;
  private static int scrollAccum;
  private static int boardRight;
  private static int startTick;
  private static int savedFocus;
  private static String pageText;
  private static short[] attrTable = new short[250];
  private static int lineOffset;
  private static int lineCount;
  private static int textTop;
  private static int dialogX;
  private static int dialogY;
  private static int currentLine;
  private static short[] animTable;
  private static int pendingPage;
  private static int pendingAction;
  private static int gameMode;
  private static short[] sinTable;
  private static int hudX;
  private static int boxWidth;
  private static int boxHeight;
  private static int labelWidth;
  private static int labelHeight;
  private static int charWidth;
  private static int lineHeight;
  private static int contentY;
  private static SaveSlot[] mapObjects;
  private static boolean busy4;
  private static int savedAction;
  private static boolean animating;
  private static boolean autoClose;
  private static Rect boxG;
  private static int lettersLeft;
  private static boolean endingShown;
  private static int boxLeft;
  private static int boxTop;
  private static int boxRight;
  private static int boxBottom;
  private static int targetLeft;
  private static int targetTop;
  private static int targetRight;
  private static int targetBottom;
  private static int animTick;
  private static int animPhase2;
  private static int animStep2;
  private static int nextAnim;
  private static int activeAnim;
  private static boolean busy2;
  private static int pendingAnim;
  private static int lastAnim;
  private static boolean animating2;
  private static boolean rhythmLoop;
  private static int hintDelay;
  private static int upArrowY;
  private static int downArrowY;
  private static int hintState;
  private static boolean needsRelayout;
  private static boolean needsRedraw;

  public static void stopThread() {
    gameThread = null;
    saveOptions();
  }

  private static void destroyMidlet() {
    appHost.destroyApp(false);
  }

  private static void restartGame() {
    paused = false;
    updateMenuState();
  }

  private static void updateMenuState() {
    if (introActive) {
      loadStrings(1);
    } else {
      gameOver = false;
      cameraX = -1;

      if (hasItem) {
        // -1 means no stored screen, so screen 2 is used.
        if (cameraY2 != -1) {
          pushScreen(cameraY2);
          cameraY2 = -1;
        } else {
          pushScreen(2);
        }
      } else {
        loadStrings(2);

        // The one-time layout setup runs only until hasSelection is set.
        if (!hasSelection && !hasSelection) {
          // Inizializzazioni GUI
          setIfChanged(16);
          charWidth = getFontHeight(0) + 1;
          contentY = charWidth - 14;
          lineHeight = 6;
          // A font shorter than 14 pixels would make contentY negative.
          if (contentY < 0) {
            contentY = 0;
          }

          updateScreen();

          // Calcola dimensioni box
          labelWidth = textWidth(0, "W") + 2;
          boxWidth = labelWidth + 10;
          labelHeight = getFontHeight(0) + 2;
          boxHeight = labelHeight + 5 + 5;

          // Inner label size shrinks by 7 and is floored at 0 for very small fonts.
          labelWidth -= 7;
          labelHeight -= 7;
          if (labelWidth < 0) {
            labelWidth = 0;
          }
          if (labelHeight < 0) {
            labelHeight = 0;
          }

          // Reset stati animazione
          targetLeft = 16384;
          // Box edges use 11 fractional bits: 16384 >> 11 = 8, 245760 >> 11 = 120 and 178176 >> 11
          // = 87. This matches the text area set up with x 8, width 112 and bottom 87.
          targetTop = getScrollOffset() << 11;
          targetRight = 245760;
          targetBottom = 178176;
          boxLeft = 16384;
          boxTop = getScrollOffset() << 11;
          boxRight = 245760;
          boxBottom = 178176;
          animStep2 = 0;
          animPhase2 = 0;
          animTick = 0;
          activeAnim = -1;
          nextAnim = 0;
          rhythmLoop = false;
          busy2 = false;
          pendingAnim = 0;
          lastAnim = 0;
          hintState = -1;
          hintDelay = 0;

          updateScroll(0);
          animating2 = true;

          if (busy4) {
            pendingPage = 2;
            pendingAction = savedAction;
            setFlagBit(true);
            clearSelection();
            hudX = -1;
            gameOver = true;
          }
          hasSelection = true;
        }

        pushScreen(0);

        // -1 means no deferred screen. It is pushed above the main menu once, then cleared.
        if (deferredScreen != -1) {
          pushScreen(deferredScreen);
          deferredScreen = -1;
        }
      }
    }
  }

  // Menu items are records of 4 shorts starting at 215: kind, target, state, label
  private static boolean tryOpenDialog(int index) {
    // Only items whose second field is 1 ask for confirmation. A true result lets the caller act
    // at once. While compact is set, every call returns true, so the confirm and cancel items can
    // act.
    if (compact || codeTable[215 + ((index << 2) + 1)] != 1) {
      return true;
    }

    compact = true;
    currentScene = index;
    startTick = boardRight;

    switch (index) {
      case 5:
        pendingText = labels[35];
        break;
      case 6:
        pendingText = labels[37];
        break;
      case 8:
        pendingText = labels[36];
        break;
      case 16:
        pendingText = labels[39];
        break;
      default:
        pendingText = null;
    }

    if (pendingText == null) {
      pendingText = replacePlaceholder(labels[2],
        labels[codeTable[215 + ((index << 2) + 3)]], 1);
    }

    setupPages(0, new StringBuffer().append("\u0016").append(pendingText).toString(),
      8, getScrollOffset(), 112, 87 - getScrollOffset(), 4, 4, 15, false);

    setFocus(-1, false);
    cursorState = 0;
    return false;
  }

  private static void activateItem(int index, int actionType) {
    short itemType = codeTable[215 + (index << 2)];
    short targetIndex = codeTable[215 + ((index << 2) + 1)];

    if (itemType == 1 && actionType == 1) {
      pushScreen(targetIndex);
    }

    if (itemType == 4 && actionType == 1) {
      // Toggles between 0 and 1, which assumes the flag holds only those values.
      checkedFlags[targetIndex] = (byte) (1 - checkedFlags[targetIndex]);
      saveOptions();
    }

    if (itemType == 2 && actionType == 1 && tryOpenDialog(index)) {
      if (index == 7) {
        gameOver = true;
      }
      if (index == 5) {
        destroyMidlet();
      }
      if (index == 9) {
        popScreen();
      }
      if (index == 10) {
        // compact stays true during the replay so tryOpenDialog lets the stored item act instead
        // of asking again. It is cleared only afterwards.
        if (currentScene != -1) {
          activateItem(currentScene, 1);
          compact = false;
          setFocus(startTick, false);
        } else {
          compact = false;
        }
      }
      if (index == 11) {
        compact = false;
        if (currentScene != -1) {
          setFocus(startTick, false);
        }
      }
      if (index == 6) {
        deleteAllRecords();
      }
    }

    if (itemType == 3 && actionType == 1 && tryOpenDialog(index)) {
      busy2 = false;
      switch (index) {
        case 1:
          pendingAction = 0;
          pendingPage = 1;
          if (mapObjects[0].exists) {
            // Item records start at 215 + id * 4. Here 279..281 are kind, target and state of item
            // 16 (3, 1, 0), and 285 is the state of item 17 (0). Together they enable and
            // configure those items before screen 11 opens.
            codeTable[281] = 0;
            codeTable[285] = 0;
            codeTable[279] = 3;
            codeTable[280] = 1;
            pushScreen(11);
            return;
          }
          reset();
          return;
        case 2:
          updateScroll(1);
          pushScreen(1);
          break;
        case 6:
          clearAllSaves();
          saveGame(false);
          break;
        case 7:
          if (!autoClose) {
            setFocus(0, true);
          }
          gameOver = true;
          break;
        case 8:
          saveState();
          gameOver = true;
          needsRedraw = true;
          needsRelayout = true;
          break;
        case 16:
          reset();
          break;
        case 17:
          pendingPage = 2;
          setFlagBit(true);
          clearSelection();
          hudX = -1;
          needsRedraw = true;
          gameOver = true;
          break;
        case 18:
          // -1 means no pending action, so gameMode is used.
          int pa = pendingAction == -1 ? gameMode : pendingAction;
          switch (pa) {
            case 0:
              pushScreen(10);
              break;
          }
          break;
        case 19:
          if (animating) {
            finishTransition();
          }
          if (!endingShown) {
            if (lettersLeft > 0) {
              showMessageAt(labels[100], boxG, 120, 61, 3);
              que(4);
              que(15);
              que(19);
              que(20);
              que(2);
              que(6);
              que(22);
              que(14);
              que(10);
              que(18);
              que(17);
              que(5);
              que(26);
              que(4);
              que(20);
              que(15);
              que(19);
              que(20);
              que(3);
              que(23);
              que(28);
              que(7);
              que(12);
              que(20);
              que(5);
            } else {
              showMessageAt(labels[104], boxG, 120, 61, 3);
              que(4);
              que(15);
              que(19);
              que(20);
              que(2);
              que(14);
              que(20);
              que(6);
              que(11);
              que(1);
              que(7);
              que(8);
              que(18);
              que(9);
              que(5);
            }
          }
          gameOver = true;
          break;
      }
    }
  }

  // Builds the item list or text page of the screen on top of the stack
  private static void layoutScreen() {
    int screenId = selectionStack[cameraX];
    // Page records start at 133 + codeTable[202 + screenId]. Fields are type (bit 15 masked off),
    // param, then a count or text source, then item ids or a text id.
    short pageOffset = codeTable[screenId + 202];
    pageType = (short) (codeTable[133 + pageOffset] & ~0x8000);
    pageParam = codeTable[133 + (pageOffset + 1)];
    itemCount = 0;
    firstLine = 0;
    setFocus(0, false);
    int rowHeight = getFontHeight(0) + 2;
    if (pageType == 5) {
      rowHeight = getFontHeight(0) + 2;
    }
    if (rowHeight != 0) {
      visibleRows = (87 - getScrollOffset()) / rowHeight;
    }
    // These loops move the window so selectedItem is one of the visibleRows rows starting at
    // firstLine.
    while (firstLine > selectedItem) {
      firstLine--;
    }
    while (firstLine + visibleRows <= selectedItem) {
      firstLine++;
    }
    // Recomputed after the window adjust using the same row height of font height + 2.
    visibleRows = (87 - getScrollOffset()) / (getFontHeight(0) + 2);
    if (pageType != 0 && pageType != 5) {
      if (pageType == 1) {
        String text = "";
        short textSource = codeTable[133 + (pageOffset + 2)];
        short textId = codeTable[133 + (pageOffset + 3)];
        switch (textSource) {
          case 1:
            text = labels[textId];
            if (screenId == 3) {
              text = new StringBuffer().append(text).append("\n\n").append(labels[77]).toString();
            }
            break;
          default:
            break;
        }
        setupPages(0, text, 8, getScrollOffset(), 112, 87 - getScrollOffset(), 0, 0, 15, false);
        setFocus(-1, false);
        itemCount++;
      } else if (pageType == 2) {
        upArrowY = 58;
        downArrowY = 58;
      }
    } else {
      int firstEnabled = -1;
      for (int slot = 3; slot < codeTable[133 + (pageOffset + 2)] + 3; slot++) {
        short itemId;
        // Items with state 2 are left out of the list. At most 9 ids fit in itemIds.
        if ((itemId = codeTable[133 + (pageOffset + slot)]) != -1 && codeTable[215 + ((itemId << 2) + 2)] != 2) {
          itemIds[itemCount] = itemId;
          if (firstEnabled == -1 && codeTable[215 + ((itemId << 2) + 2)] == 0) {
            firstEnabled = itemCount;
          }
          itemCount++;
        }
      }
      // If the restored cursor sits on an item whose state is not 0, it moves to the first item
      // with state 0, when one exists.
      if (codeTable[215 + ((itemIds[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
        selectedItem = firstEnabled;
      }
    }
    if ((screenId == 0 || screenId == 12) && !busy4 && hudX != 4) {
      hintState = 4;
    }
    updateScroll(screenId);
    updateCursor();
  }

  /**
   * The stack holds 5 screens and cameraX -1 means empty, so at most 5 pushes are allowed without
   * a pop. The cursor of the current screen is saved for popScreen.
   */
  private static void pushScreen(int screenId) {
    if (cameraX >= 0) {
      cursorHistory[cameraX] = selectedItem;
    }
    cameraX++;
    selectionStack[cameraX] = screenId;
    selectedItem = 0;
    layoutScreen();
  }

  private static void popScreen() {
    cameraX--;
    // Restores the cursor the screen had when it pushed the screen now removed.
    selectedItem = cursorHistory[cameraX];
    layoutScreen();
  }

  private static void updateCursor() {
    if (pageType != 0 && pageType != 5) {
      cursorY = -1;
    } else {
      int rowHeight = getFontHeight(0) + 2;
      if (pageType == 5) {
        rowHeight = getFontHeight(0) + 2;
      }
      cursorY = getScrollOffset() + (selectedItem - firstLine) * rowHeight;
      int listHeight;
      if ((listHeight = itemCount * rowHeight) < 87 - getScrollOffset()) {
        // center a short list vertically
        cursorY += 87 - getScrollOffset() - listHeight >> 1;
      }
    }
    if (compact) {
      cursorY = -1;
    }
  }

  private static void drawScrollArrows(boolean showUp, boolean showDown) {
    if (hidden) {
      return;
    }
    if (iconsLoaded) {
      int upY = upArrowY;
      int downY = downArrowY;
      if (hasItem) {
        // With hasItem the arrows move apart, 8 pixels up and 12 down.
        upY -= 8;
        downY += 12;
      }
      // arrows bob up and down following the sine table
      int bounce = 256 + sinTable[currentTime * 1000 >> 10 & 0x1ff] << 2 >> 9;
      if (showUp) {
        drawIcon(12, 64, upY - bounce - 4, 3, 3);
      }
      if (showDown) {
        drawIcon(12, 64, downY + bounce + 4, 3, 1);
      }
    }
  }

  /**
   * The right label comes first. -1 means no key. A label drawn as an icon is not also drawn as
   * text.
   */
  private static void drawSoftKeys(int rightLabel, int leftLabel) {
    if (hidden) {
      return;
    }
    if (drawSoftKeyIcon(true, leftLabel)) {
      leftLabel = -1;
    }
    if (drawSoftKeyIcon(false, rightLabel)) {
      rightLabel = -1;
    }
    textStyle = 0;
    graphics.setColor(11184810);
    if (leftLabel != -1) {
      drawString(0, labels[leftLabel], 2, 115, 36);
    }
    if (rightLabel != -1) {
      drawString(0, labels[rightLabel], 126, 115, 40);
    }
  }

  private static void drawMenu() {
    setClip(0, 0, 128, 116);
    if (compact) {
      beginDraw();
      int textY = dialogY;
      graphics.setColor(16777215);
      drawPageText(0, dialogX, textY, scrollPos >> 10);
      // The up arrow shows while scrolled at all, and the down arrow until the last line is
      // current.
      drawScrollArrows(currentLine > 0 || scrollPos > 0, currentLine < lineCount - 1);
      drawSoftKeys(0, 1);
      endDraw();
      return;
    }
    if (introActive) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 116);
      drawSoftKeys(74, -1);
      return;
    }
    // Not set for the confirmation page or the intro screen, which return earlier.
    menuDrawn = true;
    beginDraw();
    int rowY = getScrollOffset();
    int selectKey = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int backKey;
    if (cameraX > 0) {
      backKey = 4;
    } else if (hasItem) {
      backKey = 7;
    } else {
      backKey = 6;
    }
    switch (pageType) {
      case 0:
        {
          int listHeight;
          // A list shorter than the area, which ends at y 87, is centered vertically in it.
          if ((listHeight = itemCount * (getFontHeight(0) + 2)) < 87 - getScrollOffset()) {
            rowY = getScrollOffset() + (87 - getScrollOffset() >> 1) - (listHeight >> 1);
          }
          for (int row = firstLine; row < itemCount && row - firstLine < visibleRows; row++) {
            int base = itemIds[row] << 2;
            short kind = codeTable[base + 215];
            short target = codeTable[215 + (base + 1)];
            short state = codeTable[215 + (base + 2)];
            short textId = codeTable[215 + (base + 3)];
            String text = labels[textId];
            int color = 16777215;
            if (kind == 4) {
              String prefix = new StringBuffer().append(text).append(" : ").toString();
              if (checkedFlags[target] == 1) {
                text = new StringBuffer().append(prefix).append(labels[8]).toString();
              } else {
                text = new StringBuffer().append(prefix).append(labels[9]).toString();
              }
            }
            if (state == 1) {
              // State 1 is drawn grey and gets no select key. The selected row is drawn light
              // yellow.
              color = 5592405;
            } else if (row == selectedItem) {
              color = 16777056;
              if (kind == 4) {
                selectKey = 5;
              } else if (kind == 5) {
                // The label shown depends on the flag: 9 when the flag is set, 8 when it is clear.
                selectKey = checkedFlags[target] != 0 ? 9 : 8;
              } else {
                selectKey = 3;
              }
            }
            textStyle = 0;
            graphics.setColor(color);
            drawString(0, text, 64, rowY + 1, 17);
            rowY += getFontHeight(0) + 2;
          }
          if (firstLine > 0) {
            canScrollUp = true;
          }
          if (firstLine < itemCount - visibleRows) {
            canScrollDown = true;
          }
          drawScrollArrows(canScrollUp, canScrollDown);
          drawSoftKeys(selectKey, backKey);
          break;
        }
      case 1:
        graphics.setColor(16777215);
        drawPageText(0, 8, textTop, scrollPos >> 10);
        drawScrollArrows(currentLine > 0 || scrollPos > 0, currentLine < lineCount - 1);
        drawSoftKeys(-1, backKey);
        break;
      case 2:
        drawSoftKeys(-1, 4);
        break;
      case 5:
        {
          int rowHeight = getFontHeight(0) + 2;
          int listHeight;
          if ((listHeight = itemCount * rowHeight) < 87 - getScrollOffset()) {
            rowY = getScrollOffset() + (87 - getScrollOffset() >> 1) - (listHeight >> 1);
          }
          for (int row = firstLine; row < itemCount && row - firstLine < visibleRows; row++) {
            int base = itemIds[row] << 2;
            short kind = codeTable[base + 215];
            if (codeTable[215 + (base + 2)] != 1 && row == selectedItem) {
              if (kind != 4 && kind != 5) {
                selectKey = 3;
              } else {
                selectKey = 5;
              }
            }
            // Recovers the item id from the record offset.
            int itemId = base >> 2;
            int itemY = rowY;
            graphics.setColor(itemIds[selectedItem] == itemId ? 16777056 : 16777215);
            String text = labels[codeTable[215 + ((itemId << 2) + 3)]];
            switch (codeTable[215 + (itemId << 2)]) {
              case 4:
                {
                  String prefix = new StringBuffer().append(text).append(": ").toString();
                  String line;
                  if (checkedFlags[codeTable[215 + ((itemId << 2) + 1)]] == 1) {
                    line = new StringBuffer().append(prefix).append(labels[8]).toString();
                  } else {
                    line = new StringBuffer().append(prefix).append(labels[9]).toString();
                  }
                  drawString(0, line, 64, itemY + 1, 17);
                  break;
                }
              default:
                drawString(0, text, 64, itemY + 1, 17);
                break;
            }
            rowY += getFontHeight(0) + 2;
          }
          if (firstLine > 0) {
            canScrollUp = true;
          }
          if (firstLine < itemCount - visibleRows) {
            canScrollDown = true;
          }
          drawScrollArrows(canScrollUp, canScrollDown);
          drawSoftKeys(selectKey, backKey);
          break;
        }
      default:
        break;
    }
    endDraw();
  }

  // Draws a soft key as an icon when one exists for the label
  private static boolean drawSoftKeyIcon(boolean left, int labelId) {
    int iconId;
    if (iconsLoaded) {
      switch (labelId) {
        case 0:
        case 3:
        case 5:
        case 8:
        case 69:
        case 74:
          iconId = 18;
          break;
        case 1:
        case 6:
        case 9:
          iconId = 16;
          break;
        case 4:
        case 7:
          iconId = 14;
          break;
        default:
          iconId = -1;
          break;
      }
    } else {
      iconId = -1;
    }
    if (iconId == -1) {
      return false;
    }
    int anchor = left ? 36 : 40;
    int x = 2;
    // 0xd covers HCENTER, LEFT and RIGHT. With RIGHT (anchor 40 = RIGHT|BOTTOM) the icon goes to
    // the right edge at x 126, and with 36 (LEFT|BOTTOM) to x 2.
    if ((anchor & 0xd) == 8) {
      x = 126;
    }
    drawIcon(iconId, x, 114, anchor, 0);
    return true;
  }

  private static boolean isScrolling() {
    if (scrollStartTime + scrollDuration > currentTime) {
      return true;
    }
    return false;
  }

  private static void startScroll(int duration, int distance) {
    scrollStart = scrollPos;
    scrollStartTime = currentTime;
    scrollDistance = distance;
    scrollDuration = duration;
    // Zero velocity means the page rests at scrollStart + distance after the ease ends.
    scrollVelocity = 0;
  }

  private static void addScrollVelocity(int amount) {
    scrollVelocity += amount;
    scrollDistance = 0;
  }

  private static void clampScroll() {
    if (scrollPos < 0) {
      scrollPos = 0;
      return;
    }
    // The upper limit is the top of the last line, so the last line can reach the top of the view
    // but not scroll past it. It is skipped when there are no lines.
    if (lineCount > 0 && scrollPos > attrTable[lineCount - 1] << 10) {
      scrollPos = attrTable[lineCount - 1] << 10;
    }
  }

  private static void animateScroll() {
    if (pageText == null) {
      return;
    }
    if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
      // eased scroll towards the target over the scroll duration
      int sinceStart = currentTime - scrollStartTime;
      int offset = sinceStart - (scrollDuration >> 1);
      int distance = offset < 0 ? -offset : offset;
      int remaining = (scrollDuration >> 1) - distance;
      int eased = remaining * remaining / (scrollDuration >> 1);
      int progress = (scrollDuration >> 1) - eased;
      if (offset < 0) {
        progress = -progress;
      }
      int position = progress + (scrollDuration >> 1);
      scrollPos = scrollStart + position * scrollDistance / scrollDuration;
      return;
    }
    if (scrollVelocity != 0) {
      // free scrolling with friction, stepped every 10 time units
      scrollAccum += elapsed;
      while (scrollAccum > 10) {
        scrollPos += scrollVelocity;
        scrollStart = scrollPos;
        if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
          scrollVelocity = 0;
        }
        clampScroll();
        scrollAccum -= 10;
      }
    } else {
      scrollPos = scrollStart + scrollDistance;
    }
    clampScroll();
    for (int line = 0; line < lineCount; line++) {
      // scrollPos has 10 fractional bits; attrTable holds the pixel top of each line. Reading
      // attrTable[line + 1] needs an entry after the last line, so lineCount must stay below 250.
      if (attrTable[line] <= scrollPos >> 10 && attrTable[line + 1] > scrollPos >> 10) {
        currentLine = line;
        return;
      }
    }
  }

  private static void setFocus(int focus, boolean remember) {
    // Only a remembered focus is stored in savedFocus. boardRight always takes the new focus.
    if (remember) {
      savedFocus = focus;
    }
    boardRight = focus;
  }
}
