import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodePalette;
    private static int decodeWidth;
    private static int decodeHeight;
    /**
     * These are chunk type names from the PNG format.
     */
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean imagesLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] deflateBuffer = new byte[5402];
    private static boolean decodeFlag;
    private static byte[] inflateBuffer = new byte[5402];
    private static Image[] images = new Image[98];
    /**
     * Font.getFont takes face, style and size: 0, 0, 8 is system plain small; 64, 1, 0 is
     * proportional bold medium; 64, 1, 16 is proportional bold large.
     */
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static Font fontBold = Font.getFont(64, 1, 0);
    private static Font fontBoldLarge = Font.getFont(64, 1, 16);
    private static Font fontSmallAlt = Font.getFont(0, 0, 8);
    private static int paintMode;
    private static int lastScreen = -1;
    private static int nextScreen = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int gameTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int currentTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] frameSamples = new int[4];
    private static byte[] options;
    private static byte[] configBytes;
    private static short[] constants;
    private static int[] resourceOffsets;
    private static boolean loadingScreenActive;
    private static boolean loadingDone;
    private static long lastLoadTick;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[124];
    private static int[] keyQueue = new int[20];
    /**
     * There is one flag per stored key index 0 to 84, that is, raw key codes -25 to 59.
     */
    private static boolean[] keyDown = new boolean[85];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEventReceived;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean paintBusy;
    private static DataInputStream secondaryStream;
    private static boolean hasSavedGame;
    private static boolean inGame;
    public static boolean isHidden;
    private static boolean shown;
    private static boolean exiting = false;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock = new Object();
    private static boolean inputBlocked;
    private static boolean messageShown;
    private static boolean confirmShown;
    private static boolean messageClosable;
    private static String statusText;
    private static int[] menuStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int menuSelection;
    private static int menuItemCount;
    private static int menuType;
    private static int confirmSelection;
    private static int adjustMode;
    private static String titleText;
    private static short[] layoutData = new short[250];
    private static int confirmOptionCount;
    private static String messageText;
    private static int inputMode;
    private static boolean overlayActive;
    private static boolean overlayExclusive;
    private static int overlayState;
    private static Tile[] tiles;
    private static int[] alphabet;
    private static TextBox messageBox;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static int selectedCount;
    private static int[] selectedCells;
    private static int lastSelectedCount;
    private static int[] lastSelectedCells;
    private static Board board;
    private static int cursorCell;
    private static Cell[] cells;
    private static int cellCount;
    private static boolean animating;
    private static boolean inputEnabled;
    private static boolean leftRepeat;
    private static int leftRepeatDelay;
    private static boolean rightRepeat;
    private static int rightRepeatDelay;
    private static int gameState;
    private static boolean continueRequested;
    private static boolean emptyWordShown;
    private static boolean altMode;
    private static int lastLoadingFrame;
    private static boolean loadingRedraw;
    private static int loadingFrame;

    private static Font getFont(int fontId) {
        int style;
        // The top bit of the id is masked off, so 128 and 0 give the same font. Unknown ids return
        // null.
        switch (style = fontId & 0x7f) {
            case 0:
                return fontSmall;
            case 1:
                return fontBold;
            case 2:
                return fontBoldLarge;
            case 16:
                return fontSmallAlt;
            default:
                return null;
        }
    }

    private static int getFontHeight(int fontId) {
        int style;
        // ids from 3 upwards are bitmap fonts whose heights are stored in the config table
        if ((style = fontId & 0x7f) >= 3) {
            return configBytes[4 + (style - 3)];
        }
        switch (style) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return fontBoldLarge.getHeight();
            case 16:
                return fontSmallAlt.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        // The clip is also kept in the fields so it can be read back without querying graphics.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerFlag = false;
        // Game time starts at the current clock so the first update measures from here. A
        // sampleCount of 0 keeps the zeroed samples out of the average.
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int sample = 0; sample < 4; sample++) {
            frameSamples[sample] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        previousTime = gameTime;
        int elapsed = (currentTime = (int) System.currentTimeMillis() - startTime) - previousTime;
        for (int sample = 0; sample < 3; sample++) {
            frameSamples[sample] = frameSamples[sample + 1];
        }
        frameSamples[3] = currentTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // frameSamples holds the last four timestamps with the newest at index 3, so this is
            // the mean gap over the valid ones. Samples 0, 40, 80, 120 give 40 ms.
            averageFrameTime = (currentTime - frameSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        // advance by the average frame time, then pull a quarter of the way toward the real clock
        frameDelta = gameTime;
        // Example: gameTime 1000, an average of 40 and a clock of 1100 give 1040 + (60 >> 2) =
        // 1055, so frameDelta is 55.
        frameDelta = (gameTime = (gameTime += averageFrameTime) + (currentTime - gameTime >> 2)) - frameDelta;
        // A real gap of more than a second either way is treated as one 10 ms step, so a long
        // stall does not move the game far.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        // When the clock lags, the pull can outweigh the average, so the step is clamped at zero
        // and playTime never decreases.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        // The blink flag flips once more than 300 ms of game time has passed since the last flip.
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    private static void updateLoading(int step, int value) {
        long sinceLast;
        // This runs at most once per 50 ms. A negative gap, from the clock moving back, is let
        // through.
        if ((sinceLast = System.currentTimeMillis() - lastLoadTick) >= 0L && sinceLast < 50L) {
            return;
        }
        if (!loadingScreenActive) {
            return;
        }
        updateTimer();
        // The loading animation advances one frame per 200 ms of game time.
        if (gameTime - lastLoadingFrame > 200) {
            lastLoadingFrame = gameTime;
            loadingFrame++;
            loadingRedraw = true;
            drawLoadingScreen();
        }
        lastLoadTick = System.currentTimeMillis();
    }

    public final void hideNotify() {
        if (messageShown && !confirmShown && !exiting) {
            // keyPressed subtracts nothing here but adds 25 back, so this queues index
            // constants[18], the first key of the list that spec 262162 refers to, as if the user
            // had pressed it while a message is open.
            instance.keyPressed(constants[18] - 25);
        }
        if (inGame && !exiting) {
            // Play is paused whenever the canvas is hidden mid-game, unless the app is exiting.
            pauseGame();
        }
        isHidden = true;
    }

    public final void showNotify() {
        // Key state from before the canvas was hidden is dropped so that no key stays marked as
        // down.
        clearKeys();
        shown = true;
        if (messageShown && !confirmShown && !exiting) {
            instance.keyPressed(constants[18] - 25);
        }
        isHidden = false;
    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // This returns null when the store does not exist, since it is opened without
            // creating, or when any step fails. Only record 1 is read.
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception ignored) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {}
        return data;
    }

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // The data always lives in one record: a new store gets it added, and an existing
            // store has record 1 overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ignored) {
            // Any failure reports false, and the store is still closed below.
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {}
        return saved;
    }

    private static void deleteAllRecords() {
        // Every record store of this suite is removed, skipping any that fail, and then
        // resetSettings runs.
        String[] names = RecordStore.listRecordStores();
        for (int index = 0; index < names.length; index++) {
            try {
                RecordStore.deleteRecordStore(names[index]);
            } catch (Exception ignored) {}
        }
        resetSettings();
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {}
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            updateLoading(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // skip may consume less than asked, so it is repeated until the whole offset is used
            // up.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceStream = stream;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void readFully(int position, int remaining, byte[] target) throws IOException {
        int read;
        for (; remaining > 0; remaining -= read) {
            // A single read may return fewer bytes than asked, so reading continues until
            // remaining reaches zero.
            read = resourceStream.read(target, position, remaining);
            position += read;
        }
    }

    private static byte[] readBytes(int file, int offset, int length, byte[] unused) {
        byte[] data = new byte[length];
        try {
            openResource(new StringBuffer().append("b").append(file).toString(), offset);
            readFully(0, length, data);
            closeResource();
        } catch (Exception ignored) {}
        // On any failure the array comes back zero-filled at the requested length, never null.
        return data;
    }

    private static int[] readInts(int file, int offset, int length, int[] unused) {
        int[] values = new int[length >> 2];
        byte[] data = readBytes(file, offset, length, (byte[]) null);
        // Big-endian: bytes 00 00 01 02 give 258. length is a byte count and must be a multiple of
        // 4, or the last pass reads past the array.
        for (int pos = 0; pos < length; pos += 4) {
            values[pos >> 2] = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8)
                    + (data[pos + 3] & 0xff);
        }
        return values;
    }

    private static short[] readShorts(int file, int offset, int length, short[] unused) {
        short[] values = new short[length >> 1];
        byte[] data = readBytes(file, offset, length, (byte[]) null);
        // Big-endian and signed: bytes FF FE give -2. length must be even.
        for (int pos = 0; pos < length; pos += 2) {
            values[pos >> 1] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
        }
        return values;
    }

    private static void loadTexts(int textId) {
        // All 124 strings are loaded together, so a filled slot at constants[textId + 33] means
        // the table is already in memory.
        if (texts[constants[textId + 33]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int index = 0; index < 124; index++) {
                // Each entry is a length-prefixed modified UTF-8 string in the DataInput.readUTF
                // format. On failure, the strings read so far stay filled.
                texts[index] = resourceStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static String replaceParam(String text, String value, int unused) {
        String placeholder = new StringBuffer().append("%").append(1).toString();
        int indexOf;
        // Only the first %1 is replaced, and text without one is returned unchanged. Example:
        // "Score %1" with "40" gives "Score 40".
        if ((indexOf = text.indexOf(placeholder)) == -1) {
            return text;
        }
        String result;
        return result = new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + placeholder.length(), text.length())).toString();
    }

    private static void clearKeys() {
        keyQueueLength = 0;
        for (int key = 0; key < 85; key++) {
            keyDown[key] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        int tooHigh;
        int tooLow;
        synchronized (keyLock) {
            // This wakes any thread waiting on keyLock whenever a key is pressed.
            keyLock.notifyAll();
            // Only raw key codes -25 to 59 are kept, stored as indices 0 to 84 to fit keyDown;
            // anything outside is dropped before it can index the arrays. The plain specs 73, 74
            // and 76 used below are therefore key codes 48, 49 and 51, the standard digit keys 0,
            // 1 and 3.
            tooHigh = keyCode + 25 >= 85 ? 1 : 0;
            tooLow = keyCode < -25 ? 1 : 0;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        keyEventReceived = true;
        // The queue has 20 slots. Once 19 events are waiting, all of them and every held-key flag
        // are dropped before this event is added, so a burst of input loses its earlier presses
        // and releases.
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 25;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        if (((keyCode + 25 >= 85 ? 1 : 0) | (keyCode < -25 ? 1 : 0)) != 0) {
            return;
        }
        keyEventReceived = true;
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 25;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void processKeys() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                if (adjustMode != 0) {
                    if (adjustMode == 0) {
                        continue;
                    }
                    int adjustKey = key;
                    int handled;
                    // With bit 0 of adjustMode set, the two direction lists change a setting and
                    // consume the key. Other keys fall through to normal handling.
                    if ((adjustMode & 1) == 1) {
                        if (keyMatches(adjustKey, 131086)) {
                            adjustSetting(4);
                            handled = 1;
                        } else if (keyMatches(adjustKey, 131088)) {
                            adjustSetting(2);
                            handled = 1;
                        } else {
                            handled = 0;
                        }
                    } else {
                        handled = 0;
                    }
                    if (handled != 0) {
                        continue;
                    }
                }
                if (!inGame) {
                    int menuKey = key;
                    if (!inputBlocked) {
                        if (confirmShown) {
                            if (keyMatches(menuKey, 262162)) {
                                runMenuAction(10, 1);
                            }
                            if (keyMatches(menuKey, 4)) {
                                runMenuAction(11, 1);
                            }
                            // The confirm selection stays within 0 to confirmOptionCount - 1.
                            if (keyMatches(menuKey, 131086) && --confirmSelection < 0) {
                                confirmSelection = 0;
                            }
                            if (keyMatches(menuKey, 131088) && ++confirmSelection >= confirmOptionCount - 1) {
                                confirmSelection = confirmOptionCount - 1;
                            }
                        } else if (messageShown) {
                            if (messageClosable && keyMatches(menuKey, 327704)) {
                                messageShown = false;
                                closeMessage();
                                clearKeys();
                            }
                        } else {
                            switch (menuType) {
                                case 0:
                                case 5:
                                    {
                                        int step = 0;
                                        if (keyMatches(menuKey, 131086)) {
                                            step = -1;
                                        }
                                        if (keyMatches(menuKey, 131088)) {
                                            step = 1;
                                        }
                                        // skip over entries that are switched off
                                        while (step != 0) {
                                            blinkOn = true;
                                            lastBlinkTime = gameTime;
                                            if ((menuSelection += step) < 0) {
                                                menuSelection = menuItemCount - 1;
                                            }
                                            if (menuSelection >= menuItemCount) {
                                                menuSelection = 0;
                                            }
                                            short enabled;
                                            // Each menu item owns four shorts at constants[215 +
                                            // item * 4], and the loop stops on the first item
                                            // whose third short is 0, wrapping at both ends. Item
                                            // 3, for instance, is tested at constants[229].
                                            if ((enabled = constants[215 + ((menuItems[menuSelection] << 2) + 2)]) == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = menuItems[menuSelection];
                                        if (!keyMatches(menuKey, 262162) && !keyMatches(menuKey, 131101)
                                                && !keyMatches(menuKey, 131103)) {
                                            break;
                                        }
                                        // Only the lists 262162, 131101 and 131103 activate the
                                        // item, passing choice 1, 2 or 3 respectively.
                                        int choice = 1;
                                        if (!keyMatches(menuKey, 262162)) {
                                            if (keyMatches(menuKey, 131101)) {
                                                choice = 2;
                                            } else if (keyMatches(menuKey, 131103)) {
                                                choice = 3;
                                            }
                                        }
                                        runMenuAction(item, choice);
                                        break;
                                    }
                                // Type 2 pages handle their own keys and always continue, so the
                                // generic back handling below never runs for them.
                                case 2:
                                    if (menuDepth >= 0) {
                                        int page = menuStack[menuDepth];
                                        int pageKey = menuKey;
                                        switch (page) {
                                            case 12:
                                                if (keyMatches(pageKey, 4)) {
                                                    openSubmenu(0);
                                                    refreshMenu();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (!keyMatches(menuKey, 131086) && !keyMatches(menuKey, 131088)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    lastBlinkTime = gameTime;
                                    continue;
                                default:
                                    break;
                            }
                            // For the back key, the root level runs action 7 when a saved game
                            // exists and action 5 otherwise; deeper levels run action 9.
                            if (keyMatches(menuKey, 4)) {
                                if (menuDepth == 0) {
                                    if (hasSavedGame) {
                                        runMenuAction(7, 1);
                                    } else {
                                        runMenuAction(5, 1);
                                    }
                                } else {
                                    runMenuAction(9, 1);
                                }
                            }
                        }
                    }
                } else {
                    int gameKey = key;
                    // The back key pauses play unless an exclusive overlay is in state 2 or 3.
                    // Otherwise, an exclusive overlay takes every key.
                    if (keyMatches(key, 4) && (!overlayExclusive || overlayState != 3 && overlayState != 2)) {
                        pauseGame();
                    } else if (overlayExclusive) {
                        overlayKeyPressed(gameKey);
                    } else {
                        if (overlayActive) {
                            overlayKeyPressed(gameKey);
                        }
                        int playKey = gameKey;
                        if (keyMatches(gameKey, 73) && inputEnabled && !animating) {
                            // Alt mode toggles only while input is enabled and nothing is
                            // animating.
                            setAltMode(!altMode);
                        }
                        if (altMode) {
                            if (inputMode != 0) {
                                if (!keyMatches(playKey, 131076) && !keyMatches(playKey, 74)) {
                                    if ((keyMatches(playKey, 131078) || keyMatches(playKey, 76)) && inputEnabled
                                            && !animating) {
                                        pressRight(true);
                                    }
                                } else if (inputEnabled && !animating) {
                                    pressLeft(true);
                                }
                            }
                        } else {
                            // In game state 3, the fire or submit key only requests continuing,
                            // and the rest of this event is skipped.
                            if (keyMatches(playKey, 3) || gameState == 3 && keyMatches(playKey, 131084)) {
                                if (gameState == 3) {
                                    continueRequested = true;
                                    continue;
                                }
                                if (!animating) {
                                    pressFire(true);
                                    if (getCursorTarget() == -1) {
                                        moveCursorForward(true);
                                    }
                                }
                            }
                            // Cursor moves, submit, undo and tile moves require the board to be in
                            // state 1.
                            int boardReady = board.state == 1 ? 1 : 0;
                            if (keyMatches(playKey, 131078)) {
                                if (inputEnabled && !animating && boardReady != 0) {
                                    moveCursorForward(true);
                                }
                                rightRepeat = true;
                                // A held direction repeats after 200 ms. Specs 131074 and 131072
                                // below use 500 ms in input mode 0 and leave a repeat that is
                                // already running alone.
                                rightRepeatDelay = 200;
                            } else if (keyMatches(playKey, 131076)) {
                                if (inputEnabled && !animating && boardReady != 0) {
                                    moveCursorBack(true);
                                }
                                leftRepeat = true;
                                leftRepeatDelay = 200;
                            } else if (keyMatches(playKey, 74)) {
                                if (inputMode != 0) {
                                    pressLeft(true);
                                    if (!leftRepeat) {
                                        leftRepeat = true;
                                        leftRepeatDelay = 200;
                                    }
                                } else if (inputEnabled && !animating) {
                                    shiftLeft();
                                }
                            } else if (keyMatches(playKey, 76)) {
                                if (inputMode != 0) {
                                    pressRight(true);
                                    if (!rightRepeat) {
                                        rightRepeat = true;
                                        rightRepeatDelay = 200;
                                    }
                                } else if (inputEnabled && !animating) {
                                    shiftRight();
                                }
                            } else if (keyMatches(playKey, 131084)) {
                                if (inputEnabled && !animating && boardReady != 0 && canSubmit()) {
                                    Word word = new Word();
                                    if (selectedCount > 0) {
                                        // The current selection is copied into five fixed slots
                                        // before the word is built, so both selection arrays need
                                        // at least five entries.
                                        for (int slot = 0; slot < 5; slot++) {
                                            lastSelectedCells[slot] = selectedCells[slot];
                                        }
                                        lastSelectedCount = selectedCount;
                                    }
                                    Word built = word;
                                    word.text = "";
                                    built.score = 0;
                                    // The score grows with the square of the length: 4 letters
                                    // give 4 * 4 * 10 = 160.
                                    built.score = selectedCount * selectedCount * 10;
                                    // build the word from the letters of the selected cells
                                    for (int slot = 0; slot < selectedCount; slot++) {
                                        StringBuffer buffer = new StringBuffer().append(built.text);
                                        int tileIndex;
                                        String letter;
                                        // An empty cell adds nothing and a tile without a letter
                                        // adds "?", so the text can be shorter than selectedCount.
                                        if ((tileIndex = cells[selectedCells[slot]].tileIndex) < 0) {
                                            letter = "";
                                        } else if (tiles[tileIndex].letterIndex != -1) {
                                            letter = new StringBuffer().append("")
                                                    .append((char) alphabet[tiles[tileIndex].letterIndex]).toString();
                                            String copy = letter;
                                        } else {
                                            letter = "?";
                                        }
                                        built.text = buffer.append(letter).toString();
                                    }
                                    built.text.length();
                                    // Words are submitted only in input mode 0.
                                    if (word.text.length() > 0) {
                                        switch (inputMode) {
                                            case 0:
                                                submitWord(word);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (!emptyWordShown) {
                                        // An empty word shows texts[68] only the first time.
                                        emptyWordShown = true;
                                        showMessage(texts[68], messageBox, 120, 61, 2);
                                    }
                                }
                            } else if (keyMatches(playKey, 131074)) {
                                if (inputEnabled && !animating && boardReady != 0) {
                                    if (selectedCount <= 0) {
                                        onNothingSelected();
                                    } else {
                                        int restored;
                                        // With cells selected, the last selection is undone, and
                                        // the cursor moves to the returned cell when there is one.
                                        if ((restored = undoSelection(true)) != -1) {
                                            cursorCell = restored;
                                        }
                                        if (getCursorTarget() == -1) {
                                            moveCursorForward(true);
                                        }
                                    }
                                }
                                if (inputMode == 0 && !rightRepeat) {
                                    rightRepeat = true;
                                    rightRepeatDelay = 500;
                                }
                            } else if (keyMatches(playKey, 131072) && inputEnabled && !animating) {
                                int cursorTarget;
                                if (boardReady != 0 && (cursorTarget = getCursorTarget()) != -1) {
                                    int source = cursorTarget;
                                    int target;
                                    // The tile moves only when the drop target is a valid cell
                                    // index. The cursor then advances, or steps back when it
                                    // cannot.
                                    if ((target = getDropTarget()) >= 0 && target < cellCount) {
                                        moveTile(source, target);
                                    }
                                    if (!moveCursorForward(false)) {
                                        moveCursorBack(true);
                                    }
                                }
                                if (inputMode == 0 && !leftRepeat) {
                                    leftRepeat = true;
                                    leftRepeatDelay = 500;
                                }
                            }
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (inGame) {
                    int gameKey = key;
                    if (overlayExclusive) {
                        overlayKeyReleased(gameKey);
                    } else {
                        if (overlayActive) {
                            overlayKeyReleased(gameKey);
                        }
                        int playKey = gameKey;
                        if (altMode) {
                            if (inputMode != 0) {
                                if (!keyMatches(playKey, 131076) && !keyMatches(playKey, 74)) {
                                    if ((keyMatches(playKey, 131078) || keyMatches(playKey, 76)) && inputEnabled
                                            && !animating) {
                                        pressRight(false);
                                    }
                                } else if (inputEnabled && !animating) {
                                    pressLeft(false);
                                }
                            }
                        } else {
                            int leftReleased = 0;
                            int rightReleased = 0;
                            if (keyMatches(playKey, 74)) {
                                leftReleased = 1;
                                pressLeft(false);
                            } else if (keyMatches(playKey, 76)) {
                                rightReleased = 1;
                                pressRight(false);
                            } else if (keyMatches(playKey, 131078)) {
                                rightReleased = 1;
                            } else if (keyMatches(playKey, 131076)) {
                                leftReleased = 1;
                            } else if (inputMode == 0) {
                                if (keyMatches(playKey, 131072)) {
                                    leftRepeat = false;
                                } else if (keyMatches(playKey, 131074)) {
                                    rightRepeat = false;
                                }
                            }
                            // Releasing a direction stops its repeat. The held flag is cleared
                            // only if the repeat delay had already run out, so a short tap leaves
                            // it unchanged.
                            if (rightReleased != 0 && rightRepeat) {
                                rightRepeat = false;
                                if (rightRepeatDelay <= 0) {
                                    rightHeld = false;
                                }
                            }
                            if (leftReleased != 0 && leftRepeat) {
                                leftRepeat = false;
                                if (leftRepeatDelay <= 0) {
                                    leftHeld = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every queued event is consumed in this one pass.
        keyQueueLength = 0;
    }

    // values of 65536 and above pack a count in the high half and an offset into the key lists in the low half
    private static boolean isKeyDown(int keySpec) {
        if (keySpec < 65536) {
            if (keySpec < 85) {
                return keyDown[keySpec];
            }
        } else {
            for (int slot = 0; slot < keySpec >> 16; slot++) {
                short listedKey;
                if ((listedKey = constants[(keySpec & 0xffff) + slot]) < 85 && keyDown[listedKey]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Specs below 65536 match one key index exactly. Otherwise the high half is a count and the
     * low half an offset into constants. For example, 131086 (0x2000E) matches either
     * constants[14] or constants[15], and 262162 (0x40012) matches any of constants[18] to
     * constants[21].
     */
    private static boolean keyMatches(int key, int keySpec) {
        if (keySpec < 65536) {
            if (key == keySpec) {
                return true;
            }
            return false;
        }
        for (int slot = 0; slot < keySpec >> 16; slot++) {
            if (constants[(keySpec & 0xffff) + slot] == key) {
                return true;
            }
        }
        return false;
    }

    private void repaintNow() {
        paintBusy = false;
        repaintRequested = true;
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is drawn when this
        // returns.
        serviceRepaints();
    }
}
