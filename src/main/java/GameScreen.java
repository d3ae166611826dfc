/*
 * Runs a word puzzle game on a 128 by 116 screen inside a MIDP GameCanvas. The thread started from
 * run times each frame, drains the keys queued by keyPressed and keyReleased, advances either the
 * menu or the round, and then asks paint for one frame and waits for it. Images are unpacked from
 * resource files into indexed PNGs built in memory, strings come from one text table, and menu
 * records, key lists and image slots come from the constants table read at startup. Almost all
 * state is static and shared by the game thread, paint and the key callbacks. In a round, letter
 * cards move between a choice row and a slot row, the built word is looked up in a
 * prefix-compressed dictionary, and dialogs, envelopes and closing sequences are driven by a small
 * command queue; options and the saved game live in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas implements Runnable {
    /**
     * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, filled by updateCrc the first
     * time it runs and reused for every chunk after that.
     */
    private static int[] crcTable;
    /**
     * Running CRC register. writeChunk sets it to -1 before each chunk and writes its complement
     * at the end.
     */
    private static int crc;
    /**
     * Write position in pngBuffer while encodePng builds an image; pngLength keeps the final size
     * for createImage.
     */
    private static int pngPosition;
    private static int pngLength;
    /**
     * PNG chunk type names, written as four ASCII bytes and also fed into each chunk's CRC.
     */
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    /**
     * Colour tables read from resource p, one short per entry in RGB565. Entry 0 of each table is
     * not read from the file.
     */
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Scratch space for one chunk body. Its 4096 bytes limit the size of a stored deflate block in
     * encodePng.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Holds the PNG being written, from the front, and the raw pixels of the image being decoded,
     * at the tail.
     */
    private static byte[] pngBuffer = new byte[5402];
    /**
     * Palette of the image being decoded, read per image from the group resource.
     */
    private static int paletteIndex;
    /**
     * Set by rotatePixels and cleared by flipPixels, so encodePng swaps width and height for
     * quarter-turned variants.
     */
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Untouched copy of the raw pixels, the source for every flipped or rotated variant of the
     * same image.
     */
    private static byte[] pixelCopy = new byte[5402];
    private static int pixelOffset;
    /**
     * Decoded images by slot. An image id maps to its base slot through constants[id + 41], and
     * its transformed variants take the slots after it.
     */
    private static Image[] images = new Image[98];
    /**
     * Transform code kept per slot for imageSlot's lookup of variants; 15 ends a list.
     */
    private static int[] imageTransforms = new int[98];
    private static int pixelDelta;
    /**
     * The four system fonts served by getFont for font ids 0, 1, 2 and 16.
     */
    private static Font systemSmallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font plainSmallFont = Font.getFont(0, 0, 8);
    private static int textStyle;
    /**
     * Cache for drawText: the font id, frame and Graphics of the last setFont call, so the font is
     * set again only when one of them changes.
     */
    private static int currentFontId = -1;
    private static int fontCacheFrame = -1;
    private static Graphics fontGraphics = null;
    /**
     * Mirror of the last clip set through setClip, which lets resetClip and drawLayout read the
     * clip back and restore it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Number of frames since resetTimer; also part of the drawText font cache key.
     */
    private static int frameCount;
    /**
     * Smoothed game clock in milliseconds since startTime, advanced once per frame by updateTimer.
     */
    private static int gameTime;
    private static int playTime;
    /**
     * Step of gameTime in the last frame, never negative; all animations and timers advance by it.
     */
    private static int frameDelta;
    /**
     * Toggled every 300 of game time; menu cursors blink with it and are forced on after a move.
     */
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    /**
     * Raw clock reading of the current frame, milliseconds since startTime.
     */
    private static int clockTime;
    private static int previousGameTime;
    private static int sampleCount;
    /**
     * Mean spacing of the last few clock readings, the expected length of one frame.
     */
    private static int averageFrameTime;
    private static int startTime;
    /**
     * The last four clock readings, oldest first, used for averageFrameTime.
     */
    private static int[] frameSamples = new int[4];
    private static byte[] options;
    /**
     * Twenty bytes of bitmap font data read from resource i, indexed by font id minus 3.
     */
    private static byte[] fontMetrics;
    /**
     * 295 shorts read from resource i: image slot starts, text group markers, key lists, page
     * records from 133 and four-short menu item records from 215. Some entries are rewritten at
     * run time.
     */
    private static short[] constants;
    /**
     * 74 ints read from resource i: offsets, lengths and file numbers of the text table and the
     * word tables.
     */
    private static int[] resourceOffsets;
    /**
     * Stays false until the text table is loaded, since the loading view draws strings from it;
     * updateLoading does nothing before that.
     */
    private static boolean loadingScreenEnabled;
    private static boolean startupLoaded;
    /**
     * System time of the last loading tick; updateLoading returns early within 50 ms of it.
     */
    private static long lastLoadTick;
    /**
     * Set by layoutText when a layout runs long; paint then shows the small busy box instead of
     * the loading view.
     */
    private static boolean busyIndicatorPending;
    private static int busyDotCount;
    private static DataInputStream resourceInput;
    /**
     * The 124 strings of the text table, loaded together by loadTexts.
     */
    private static String[] texts = new String[124];
    /**
     * Pending key events in arrival order, with codes shifted by 25 so -25..59 maps to 0..84;
     * keyQueuePressed tells press from release.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Held state per shifted key code, updated only by processKeys on the game thread.
     */
    private static boolean[] keyDown = new boolean[85];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    /**
     * Set by the key callbacks; run keeps waiting after a repaint while it keeps being set.
     */
    private static boolean keyEventReceived;
    /**
     * The Graphics of the paint call in progress; every drawing helper draws through it.
     */
    private static Graphics graphics;
    /**
     * Set by repaintNow; paint draws only while it is set and clears it, so one request gives one
     * frame.
     */
    private static boolean repaintRequested = false;
    /**
     * Cleared before a repaint request and set by paint at its end; the game thread waits on it.
     */
    private static boolean frameDone;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    /**
     * True from the start of a round until it is torn down; it stays set while the round is paused
     * in the menu.
     */
    private static boolean gameInProgress;
    /**
     * True while the round is on screen and advancing, false in the menu even with a round paused.
     */
    private static boolean inGame;
    /**
     * Makes paint draw the loading or busy view; showLoadingFrame sets it only for its one frame.
     */
    private static boolean showLoadingView;
    public static boolean paused;
    private static boolean redrawRequested;
    /**
     * Set while run moves between menu and round, so hideNotify and showNotify neither inject keys
     * nor pause then.
     */
    private static boolean transitionBusy = false;
    private static GameMidlet midlet;
    /**
     * The game thread. Clearing it makes the run loop return at its next check.
     */
    public static Thread thread;
    private static GameScreen instance;
    private static int lastKeyTime;
    /**
     * Guards the key queue and is the monitor the idle menu loop waits on.
     */
    private static Object keyLock = new Object();
    private static boolean menuDrawn;
    /**
     * Set by menu actions to leave the menu; run then starts or resumes the round.
     */
    private static boolean startGameRequested;
    private static boolean introActive;
    /**
     * True while a confirm box is open; tryOpenDialog lets every item act while it is set.
     */
    private static boolean confirmOpen;
    private static boolean introStarted;
    private static boolean menuInitialized;
    /**
     * Item replayed by accept in a confirm box.
     */
    private static int confirmItem;
    private static String confirmText;
    /**
     * Screen ids of the menu stack and the cursor saved for each level; screenDepth -1 means
     * empty.
     */
    private static int[] screenStack = new int[5];
    private static int[] cursorStack = new int[5];
    /**
     * Item ids shown on the current list page, at most nine.
     */
    private static int[] menuItems = new int[9];
    private static int screenDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int pageType;
    private static int pageTitle;
    private static int firstVisibleRow;
    /**
     * Screen pushed on top of the root after the next menu rebuild, or -1.
     */
    private static int deferredScreen;
    /**
     * Screen pushed instead of screen 2 the next time a paused round returns to the menu, or -1.
     */
    private static int resumeScreen;
    private static int menuVisibleRows;
    private static int cursorRowY;
    /**
     * Selected line of a confirm box, kept within 0 to topLineCount - 1.
     */
    private static int confirmSelection;
    /**
     * Text scroll position in pixels with 10 fraction bits.
     */
    private static int scrollPos;
    private static int scrollStart;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int scrollAccum;
    /**
     * Input focus of text pages and dialogs: bit 0 set, as in -1, routes up and down to text
     * scrolling.
     */
    private static int focus;
    private static int focusBeforeConfirm;
    private static int savedFocus;
    private static String pageText;
    /**
     * Laid-out text: six shorts per run (start, length, x, y, width, font height) or one negative
     * short for a font or colour token.
     */
    private static short[] lineRuns = new short[1500];
    /**
     * Pixel top of each laid-out line, with one more entry after the last line.
     */
    private static short[] lineTops = new short[250];
    /**
     * Images placed in the text, four shorts each: id, x, y and height.
     */
    private static short[] inlineImages = new short[240];
    private static int runCount;
    private static int inlineImageCount;
    private static int topLineCount;
    private static int lineCount;
    private static int viewHeight;
    private static int textTotalHeight;
    private static int layoutX;
    private static int keptBoxX;
    /**
     * How many font-0 lines fit in the text box, at least 1.
     */
    private static int linesPerView;
    /**
     * Number of view-sized pages the laid-out text needs.
     */
    private static int pageTotal;
    private static int lastTopLine;
    private static int keptBoxFont;
    private static int keptBoxWidth;
    private static int keptBoxHeight;
    private static String keptText;
    private static boolean keptWrap;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int textFont;
    /**
     * First line shown in the text view, kept in step with scrollPos by animateScroll.
     */
    private static int topLine;
    private static boolean layoutReady;
    /**
     * Prefix-compressed word list; bytes above 5 are letters and bytes up to 5 end an entry.
     */
    private static byte[] dictionary;
    /**
     * Start offset in dictionary for each two-letter bucket, or -1 when the bucket is empty.
     */
    private static int[] dictionaryIndex;
    private static short[] unusedShorts;
    private static int[] decodeBuffer;
    private static int[] keyBuffer;
    /**
     * Character code of each alphabet position, which gives the bucket index of a letter.
     */
    private static int[] alphabetCodes;
    private static Random random;
    private static int screenMode;
    private static int pendingStart;
    private static int pendingMode;
    private static int gameMode;
    /**
     * Sine table: entry i is about 256 · sin(i · π / 256) for i from 0 to 511, so entries 0 to 128
     * rise from 0 to 256.
     */
    private static short[] sineTable;
    private static int selection;
    private static int headerOffset;
    private static int headerY;
    private static boolean altLayout;
    private static int cardWidth;
    private static int cardHeight;
    private static int labelInnerWidth;
    private static int labelInnerHeight;
    private static int labelHeight;
    private static int labelPadX;
    private static int barHeight;
    private static int clipBoxX;
    private static int clipBoxY;
    private static int clipBoxWidth;
    private static int clipBoxHeight;
    /**
     * Dictionary indexes of candidate target words, read as 16-bit values and used unsigned.
     */
    private static short[] targetWords;
    private static String alphabetText;
    private static int tableSeed;
    /**
     * Eight sliding message slots animated by updateMessages and drawn by drawMessages.
     */
    private static Item[] messages;
    private static int messageFontHeight;
    private static int activeMessage;
    /**
     * The saved round, one slot for mode 0, written by saveState and read back by startLevel.
     */
    private static Config[] saveSlots;
    private static boolean resumable;
    private static int savedMode;
    private static int month;
    private static int dayOfMonth;
    private static int year;
    private static int dayOfYear;
    private static int daysSinceEpoch;
    private static boolean leapYear;
    private static String dialogText;
    private static boolean dialogClosing;
    private static boolean dialogVisible;
    private static boolean dialogTimed;
    private static boolean dialogResetFocus;
    private static boolean dialogExtraFlag;
    /**
     * Area the current dialog is centred in, kept so layoutHud can lay the dialog out again.
     */
    private static Bounds dialogArea;
    private static int dialogTimer;
    private static int dialogType;
    private static boolean dialogConfirmed;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogCenterX;
    private static int dialogCenterY;
    /**
     * Target edges of the dialog box with 11 fraction bits; the drawn edges in
     * dialogLeft..dialogBottom ease toward them.
     */
    private static int dialogTargetLeft;
    private static int dialogTargetTop;
    private static int dialogTargetRight;
    private static int dialogTargetBottom;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogRight;
    private static int dialogBottom;
    private static int dialogTextBottom;
    /**
     * One dialog waiting for the current one to close; the queued fields hold its arguments.
     */
    private static boolean dialogQueued;
    private static Bounds queuedArea;
    private static String queuedText;
    private static int queuedWidth;
    private static int queuedHeight;
    private static boolean queuedResetFocus;
    private static int queuedTimer;
    private static int queuedType;
    private static boolean queuedExtraFlag;
    private static int buttonCount;
    private static int selectedButton;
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
    private static boolean dialogKeyPressed;
    private static int dialogEffectBudget;
    private static int lastPlacementTime;
    private static int spriteCount;
    /**
     * Twenty sprite slots for cards, labels, arrows and strips, built in resetState.
     */
    private static Sprite[] sprites;
    /**
     * One bit per sprite slot. A set bit means the sprite is drawn in the depth passes; a clear
     * bit means it waits in topSprites.
     */
    private static int spriteMask;
    private static int topSpriteCount;
    private static int[] topSprites;
    private static int focusedSprite;
    private static int[] labelChars;
    private static Bounds listArea;
    private static Bounds choiceArea;
    private static Bounds slotStripArea;
    private static Bounds headerArea;
    private static Bounds bottomPanelArea;
    private static Bounds listStripArea;
    private static Bounds screenArea;
    private static int scoreLabelX;
    private static int bonusTextY;
    /**
     * Open and close animation of the word list panel; level runs 0..4096.
     */
    private static StateHolder listEnvelope;
    private static int listVisibleRows;
    private static int listPageCount;
    private static int listScrollX;
    /**
     * Horizontal and vertical list scroll with 12 fraction bits; the target pair is what keys and
     * clamps change.
     */
    private static int listScrollY;
    private static int listTargetScrollX;
    private static int listTargetScrollY;
    private static int listMaxScrollX;
    private static int listMaxScrollY;
    private static int pendingRow;
    private static int listFillSprite;
    private static int prevArrowSprite;
    private static int nextArrowSprite;
    private static boolean scrollLeftHeld;
    private static boolean scrollRightHeld;
    /**
     * Pixel top of each word row in the list panel.
     */
    private static int[] rowOffsets;
    private static int[] charOrders;
    private static int selectedRow;
    private static int selectionFlashTimer;
    /**
     * Page start in the high bits and page width in the low 12 bits, per list page.
     */
    private static int[] pageOffsets;
    private static int cellWidth;
    private static int cellHeight;
    private static boolean gradientEnabled;
    private static int[] slotX;
    private static int[] slotY;
    private static int slotStripSprite;
    private static int placedCount;
    /**
     * Card placed on each slot of the word row, or -1; replayPopup keeps the last submitted
     * placement.
     */
    private static int[] slotPopup;
    private static int replayCount;
    private static int[] replayPopup;
    private static StateHolder boardEnvelope;
    /**
     * Animated positions of the five choice boxes that unplaced cards rest on.
     */
    private static Choice[] choices;
    private static int[] choiceBaseX;
    private static int[] choiceBaseY;
    private static int choiceCursor;
    private static int choiceCursorX;
    private static boolean choiceCursorEnabled;
    private static StateHolder hudEnvelope;
    private static int hudSlideOffset;
    /**
     * The five letter cards: sprite, choice position, slot, and flight progress from 65536 down to
     * 0.
     */
    private static Status[] popups;
    /**
     * Letter count of the selected word, which is also the number of active cards and slots.
     */
    private static int currentWordLength;
    private static boolean hasPendingClick;
    private static int roundTime;
    private static boolean roundReady;
    private static boolean firstFrame;
    private static boolean allWordsSolved;
    private static int score;
    private static int roundCounter;
    private static boolean roundEnded;
    private static boolean endSequenceReached;
    private static boolean canAct;
    private static int timeLeft;
    private static int skipsLeft;
    private static int bonusPoints;
    private static int selectedWord;
    /**
     * Time bar value, easing toward timeLeft in updateTimer.
     */
    private static int timeBarValue;
    private static int maxWordLength;
    /**
     * Time spent on each word while no card was placed; every full 5000 reveals one hint letter.
     */
    private static int[] wordElapsed;
    private static int[] revealedLetters;
    /**
     * Packed letter order of each word's cards, three bits per card.
     */
    private static int[] letterOrders;
    private static boolean codeSolved;
    private static boolean timerEnabled;
    private static int leftSoftKeySprite;
    private static int rightSoftKeySprite;
    private static int messageSprite;
    private static int centerLabelSprite;
    private static int bottomLabelSprite;
    private static int sideLabelSprite;
    private static int blinkCount;
    private static int blinkBudget;
    private static boolean comboActive;
    private static boolean wordLabelsAllocated;
    private static boolean wordIconsAllocated;
    private static String[] wordLabels;
    private static boolean[] wordSolved;
    private static String[] wordTexts;
    /**
     * Per word: length in bits 0 to 5, 64 when the reveal is done, 128 when revealed, and reveal
     * progress from bit 8.
     */
    private static int[] wordFlags;
    private static int wordCount;
    private static int[] labelWidths;
    /**
     * Score shown in the HUD, counting up toward score.
     */
    private static int displayedScore;
    /**
     * Time budget for score and time counting effects; each 100 spent makes one step.
     */
    private static int sparkleBudget;
    private static int scoreColumnWidth;
    private static int blinkTimer;
    private static int displayedTime;
    private static int timeColumnX;
    private static int timeColumnWidth;
    private static boolean leftRepeat;
    private static int leftRepeatDelay;
    private static boolean rightRepeat;
    private static int rightRepeatDelay;
    /**
     * Phase set by setPhase: 1 all words solved, 2 normal play, 3 waiting for the continue key.
     */
    private static int roundPhase;
    private static boolean continueRequested;
    private static StateHolder softKeyEnvelope;
    private static int choiceLabelOffset;
    private static int softKeyLabelOffset;
    private static int commandReadIndex;
    private static int commandWriteIndex;
    private static boolean expectedAnswer;
    private static boolean lastAnswer;
    private static boolean skipCommands;
    private static boolean runWhileSilent;
    /**
     * Ring of 64 command codes run by runCommands; 0 marks an empty entry.
     */
    private static int[] commandQueue;
    private static int[] commandDefaults;
    private static boolean emptyWordShown;
    private static boolean listViewMode;
    /**
     * Menu window edges with 11 fraction bits, easing toward the menuTarget values in
     * updateMenuFrame.
     */
    private static int menuFrameLeft;
    private static int menuFrameTop;
    private static int menuFrameRight;
    private static int menuFrameBottom;
    private static int menuTargetLeft;
    private static int menuTargetTop;
    private static int menuTargetRight;
    private static int menuTargetBottom;
    private static int menuCursorY;
    private static int menuTargetCursorY;
    private static int menuWidth;
    private static int menuListFade;
    private static int menuTitleFade;
    private static int menuCenterFrame;
    private static int menuActiveAnim;
    private static boolean menuBusy;
    private static int menuPendingAnim;
    private static int menuLastAnim;
    private static boolean menuReady;
    private static boolean tablesLoaded;
    private static int menuWobbleTimer;
    private static int arrowTopY;
    private static int arrowBottomY;
    private static int pendingMenuEvent;
    private static boolean leaveGameRequested;
    private static boolean introPlayed;
    private static boolean bonusShown;
    private static int lastLoadingFrameTime;
    private static boolean loadingDirty;
    private static boolean loadingFullScreen;
    private static int loadingTick;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {
        // Each table entry is the CRC of one byte value, computed with eight shift steps that XOR
        // in the reflected polynomial whenever the low bit is set.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[i] = value;
            }
        }
        // Table step of the standard CRC-32: the low byte of crc XOR the data byte picks an entry,
        // which is XORed with crc shifted right by 8. The start value and final complement belong
        // to the caller.
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Stores value big-endian in chunkData at offset, the byte order PNG uses for sizes and zlib
     * for its checksum. For example 300 gives the bytes 0, 0, 1 and 44.
     */
    private static void putInt(int offset, int value) {
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    /**
     * Appends the first length bytes of data to pngBuffer and advances pngPosition; the caller
     * must leave room in the buffer.
     */
    private static void writeBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngPosition++] = data[i];
        }
    }

    /**
     * Big-endian append to pngBuffer, used for chunk lengths and CRC values.
     */
    private static void writeInt(int value) {
        pngBuffer[pngPosition++] = (byte) (value >> 24);
        pngBuffer[pngPosition++] = (byte) (value >>> 16);
        pngBuffer[pngPosition++] = (byte) (value >>> 8);
        pngBuffer[pngPosition++] = (byte) value;
    }

    // writes one PNG chunk: length, type, data from chunkData, CRC
    private static void writeChunk(byte[] type, int length) {
        // The CRC starts from all ones and covers the four type bytes and the body, not the length
        // field; writing ~crc gives the standard final complement.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        writeInt(~crc);
    }

    // builds an indexed PNG in pngBuffer from the pixels starting at offset
    private static int encodePng(int offset) {
        // The PNG is written from the start of pngBuffer while the pixels are read from further
        // along the same buffer.
        pngPosition = 0;
        // The eight-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        writeBytes(signature, 8);
        // A quarter-turned variant has its axes swapped, so the header takes them in the other
        // order.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR body after the two sizes: bit depth 8, colour type 3 (indexed colour), then
        // compression, filter and interlace methods all 0.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        // palette entries are RGB565, expanded to 8 bits per channel
        for (int i = 1; i < palettes[palette].length; i++) {
            // Each 5- or 6-bit channel is widened by shifting it left and copying its top bits
            // into the gap, so full scale becomes 255: red 31 gives 248 + 7.
            short color = palettes[palette][i];
            int red = color >> 11 & 0x1f;
            chunkData[i * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkData[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkData[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        // The loop starts at entry 1, so entry 0 takes the three bytes left in chunkData[0..2] by
        // the IHDR step, the top bytes of the width.
        writeChunk(chunkPlte, palettes[palette].length * 3 + 3);
        // The one-byte tRNS body is chunkData[0], also a top byte of the width, and gives the
        // alpha of palette entry 0 only: 0 for any width below 2^24.
        writeChunk(chunkTrns, 1);
        // pixelDelta records how far offset lies past pixelOffset; flipPixels and rotatePixels add
        // it to both their source and target.
        pixelDelta = offset - pixelOffset;
        // zlib stream header bytes 0x78 0xDA, sent as their own two-byte IDAT chunk; PNG readers
        // join all IDAT chunks into one stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(chunkIdat, 2);
        // Adler-32 sums over the uncompressed data, filter bytes included, kept modulo 65521 as
        // zlib requires.
        int adlerA = 1;
        int adlerB = 0;
        // Each row carries one filter byte before its pixels. A 10 by 4 image needs 44 bytes,
        // which fit in one block.
        int remaining = (width + 1) * height;
        int count = 0;
        // uncompressed deflate blocks, each row prefixed with a zero filter byte
        do {
            // 4087 data bytes plus the five-byte stored-block header fill at most 4092 of the 4096
            // chunkData bytes.
            int blockSize = remaining;
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int i = 0; i < blockSize; i++) {
                int value = 0;
                // A count that is a multiple of width + 1 marks the start of a row, whose filter
                // byte is 0 (no filter) and uses no pixel.
                if (count % (width + 1) != 0) {
                    value = pngBuffer[offset];
                    offset++;
                }
                count++;
                chunkData[i + 5] = (byte) value;
                // Java bytes are signed, so the value is moved back to 0..255 before it enters the
                // checksum.
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // Stored-block header: a first byte of 1 marks the last block, followed by LEN
            // little-endian and its ones' complement NLEN.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(chunkIdat, blockSize + 5);
        } while (remaining > 0);
        // The Adler-32 value closes the zlib stream in its own IDAT chunk, then the empty IEND
        // chunk ends the file.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngLength = pngPosition;
        // Returns the offset just past the last pixel read.
        return offset;
    }

    /**
     * Builds the MIDP image from the PNG bytes that start at index 0 of data.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Writes a mirrored copy of pixelCopy into the pixel area of pngBuffer. The source always runs
     * forward; the target starts at the point the first pixel maps to, moves by step per pixel and
     * by rowSkip after each row. Horizontal only starts at the end of row 0 with step -1 and jumps
     * 2 · width to the end of the next row; both directions start at the last pixel and step -1
     * throughout.
     */
    private static void flipPixels(boolean horizontal, boolean vertical) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = pixelOffset + pixelDelta;
        int source = pixelDelta;
        if (horizontal) {
            step = -1;
            target += imageWidth - 1;
            if (!vertical) {
                rowSkip = imageWidth << 1;
            }
        }
        if (vertical) {
            target += imageWidth * (imageHeight - 1);
            if (!horizontal) {
                rowSkip = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngBuffer[target] = pixelCopy[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    /**
     * Writes a copy turned by a quarter, so the result is imageHeight pixels wide. Each source row
     * becomes a target column: step moves down one target row per pixel and rowSkip returns to the
     * top of the next column. In the plain case, source pixel (r, c) lands at c · imageHeight + r.
     */
    private static void rotatePixels(boolean horizontal, boolean vertical) {
        transposed = true;
        int step = imageHeight;
        int rowSkip = -imageWidth * imageHeight + 1;
        int target = pixelOffset + pixelDelta;
        int source = pixelDelta;
        if (horizontal && vertical) {
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            target += imageWidth * imageHeight - 1;
        } else if (horizontal) {
            rowSkip = -imageHeight * imageWidth - 1;
            target += imageHeight - 1;
        } else if (vertical) {
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngBuffer[target] = pixelCopy[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // slot of the image variant with the given transform; the list of variants ends with 15
    private static int imageSlot(int id, int transform) {
        // The base slot of an image comes from the constants table.
        int slot = constants[id + 41];
        if (transform != 0) {
            int current;
            // For a nonzero transform the walk reads imageTransforms[slot], which holds the
            // transform of slot + 1, so a match returns the incremented slot. The walk stops at a
            // 15 marker.
            while ((current = imageTransforms[slot]) != 15) {
                slot++;
                if (current == transform) {
                    return slot;
                }
            }
        }
        return slot;
    }

    /**
     * Height of the untransformed base image; drawImage swaps the pair for quarter-turn
     * transforms.
     */
    private static int getImageHeight(int id) {
        int slot = imageSlot(id, 0);
        return images[slot].getHeight();
    }

    private static int getImageWidth(int id) {
        int slot = imageSlot(id, 0);
        return images[slot].getWidth();
    }

    /**
     * Loads image group group from resource g followed by the group number, filling the slots from
     * constants[38 + group] up to the next group's first slot.
     */
    private static void loadImages(int group) {
        // constants[38 + g] is the first slot of group g and constants[38 + g + 1] ends it, so
        // the table needs one entry past the last group.
        int slot = constants[group + 38];
        // Palettes are read once, on the first call: a count byte, then per palette a colour count
        // and that count minus one shorts, since entry 0 is not stored.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                palettes = new short[paletteCount = resourceInput.readUnsignedByte()][];
                for (int i = 0; i < paletteCount; i++) {
                    int colorCount = resourceInput.readUnsignedByte();
                    palettes[i] = new short[colorCount];
                    for (int j = 1; j < colorCount; j++) {
                        palettes[i][j] = resourceInput.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // A group whose first slot is already filled counts as loaded, so later calls return here.
        if (images[slot] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // decodeImage returns the slot after the image and its variants, so this loop walks
            // the group's slot range while updateLoading keeps the loading view moving. Any
            // exception ends the load and leaves the remaining slots empty.
            for (; slot < constants[38 + (group + 1)]; slot = decodeImage(slot)) {
                updateLoading(2, slot);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // reads one image and the transformed variants that follow it
    private static int decodeImage(int slot) {
        try {
            // Per image: width and height as unsigned shorts, then a palette byte; palette byte
            // 255 makes the block four bytes per pixel.
            imageWidth = resourceInput.readUnsignedShort();
            imageHeight = resourceInput.readUnsignedShort();
            int size = ((paletteIndex = resourceInput.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int start;
            // The pixels are read into the tail of pngBuffer, one byte before its end, so
            // encodePng can write the PNG from the front; pixelCopy keeps an untouched copy for
            // the variants.
            readFully(start = 5402 - size - 1, size, pngBuffer);
            transposed = false;
            pixelOffset = start;
            for (int i = 0; i < size; i++) {
                pixelCopy[i] = pngBuffer[i + start];
            }
            encodePng(start);
            images[slot] = createImage(pngBuffer, 0, pngLength);
            int variantCount;
            // The low four bits of the next byte count the transformed variants, whose codes
            // follow. Each variant is rebuilt from pixelCopy, encoded, stored in the next slot,
            // and its code goes into imageTransforms of the slot before it, the layout imageSlot
            // reads.
            if ((variantCount = resourceInput.readByte() & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int i = 0; i < variantCount; i++) {
                    transforms[i] = resourceInput.readByte();
                }
                for (int i = 0; i < variantCount; i++) {
                    int transform = transforms[i];
                    for (int j = 0; j < pixelDelta; j++) {
                        pngBuffer[j + pixelOffset] = pixelCopy[j];
                    }
                    // Codes 1, 3, 6 and 7 are quarter turns and 2, 4 and 5 mirrors, matching the
                    // width and height swap in drawImage.
                    switch (transform) {
                        case 1:
                            rotatePixels(true, false);
                            break;
                        case 2:
                            flipPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            break;
                        case 4:
                            flipPixels(true, false);
                            break;
                        case 5:
                            flipPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            break;
                        case 7:
                            rotatePixels(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(pixelOffset);
                    images[slot + 1] = createImage(pngBuffer, 0, pngLength);
                    imageTransforms[slot] = transforms[i];
                    slot++;
                }
                // 15 ends the variant list for imageSlot.
                imageTransforms[slot] = 15;
            }
        } catch (Exception e) {}
        // Returns the slot after the last one filled; after a failed read it is one past the slot
        // reached.
        return slot + 1;
    }

    /**
     * Resolves the anchor here from the transformed size and always passes anchor 0 (top-left) to
     * Graphics. The bits follow the MIDP Graphics constants: 1 HCENTER and 8 RIGHT, 2 VCENTER and
     * 32 BOTTOM.
     */
    private static void drawImage(int id, int x, int y, int anchor, int transform) {
        int width = getImageWidth(id);
        int height = getImageHeight(id);
        // these transforms swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        // For a 10 by 6 image with anchor 3 at (64, 58) the corner is (59, 55).
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int slot = imageSlot(id, transform);
        graphics.drawImage(images[slot], left, top, 0);
    }

    /**
     * Distance from the anchor point to the left edge: half the width for HCENTER, the full width
     * for RIGHT, else 0.
     */
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * Same rule vertically: half the height for VCENTER, all of it for BOTTOM.
     */
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // fonts from 3 up are bitmap fonts; flag 0x400 draws a black outline first
    private static void drawText(int font, String text, int x, int y, int anchor) {
        // A null text is drawn as empty.
        if (text == null) {
            text = "";
        }
        // Bitmap fonts resolve the anchor here because drawString draws from the top-left corner;
        // system fonts pass the anchor to Graphics.
        if ((font & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, textWidth(font, text));
            y -= anchorOffsetY(anchor, getFontHeight(font));
        }
        // Font ids use the low seven bits; higher bits are flags such as 0x400.
        int fontId = font & 0x7f;
        // setFont is called only when the target Graphics, frameCount or font id changes.
        if (fontGraphics != graphics || fontCacheFrame != frameCount || currentFontId != fontId) {
            fontGraphics = graphics;
            fontCacheFrame = frameCount;
            currentFontId = fontId;
            graphics.setFont(getFont(fontId));
        }
        // The outline is drawn in black at the four one-pixel neighbours, then the caller's colour
        // returns for the main pass, so callers set the text colour first.
        int color = graphics.getColor();
        graphics.setColor(0);
        if ((font & 0x400) != 0) {
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((font & 0x7f) >= 3) {
            drawString(font & 0x7f, text, x, y);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Bitmap width is the sum of the per-glyph advances in fontMetrics; system fonts use
     * Font.stringWidth. A character missing from a bitmap font measures as glyph 0.
     */
    private static int textWidth(int font, String text) {
        if ((font & 0x7f) >= 3) {
            int fontId = font & 0x7f;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = indexOfChar(fontId, text.charAt(i));
                width += fontMetrics[1 + (fontMetrics[fontId - 3] + glyph)];
            }
            return width;
        }
        return getFont(font).stringWidth(text);
    }


    /**
     * Maps font ids 0, 1, 2 and 16 to the cached system fonts; any other id gives null.
     */
    private static Font getFont(int fontId) {
        int style;
        switch (style = fontId & 0x7f) {
            case 0:
                return systemSmallFont;
            case 1:
                return boldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return plainSmallFont;
            default:
                return null;
        }
    }

    /**
     * Returns -1 for an id without a font.
     */
    private static int getFontHeight(int fontId) {
        int style;
        // ids from 3 upwards are bitmap fonts whose heights are stored in the config table
        if ((style = fontId & 0x7f) >= 3) {
            return fontMetrics[4 + (style - 3)];
        }
        switch (style) {
            case 0:
                return systemSmallFont.getHeight();
            case 1:
                return boldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return plainSmallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * All clip changes go through here, so clipX..clipHeight always match the Graphics clip.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Restarts the frame clock: gameTime jumps to the real time since startTime, the samples and
     * frame step are cleared, playTime returns to 0 and blinking restarts in the on state.
     */
    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerFlag = false;
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int sample = 0; sample < 4; sample++) {
            frameSamples[sample] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    /**
     * Advances gameTime once per frame. The real clock goes into a window of four readings whose
     * average spacing is the expected frame time; gameTime gains that average plus a quarter of
     * its lag behind the clock, so it moves smoothly and still converges.
     */
    private static void updateTimer() {
        frameCount++;
        previousGameTime = gameTime;
        int elapsed = (clockTime = (int) System.currentTimeMillis() - startTime) - previousGameTime;
        // Shifts the window left; frameSamples[3] receives the newest reading.
        for (int sample = 0; sample < 3; sample++) {
            frameSamples[sample] = frameSamples[sample + 1];
        }
        frameSamples[3] = clockTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // Mean over the sampleCount - 1 gaps held. Readings 100, 140, 175 and 220 give (220 -
            // 100) / 3 = 40.
            averageFrameTime = (clockTime - frameSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        // advance by the average frame time, then pull a quarter of the way toward the real clock
        frameDelta = gameTime;
        // Example: gameTime 1000, average 40 and clock 1100 give 1040 + ((1100 - 1040) >> 2) =
        // 1055, so frameDelta is 55.
        frameDelta = (gameTime = (gameTime += averageFrameTime) + (clockTime - gameTime >> 2)) - frameDelta;
        // A jump of more than a second between the clock and the last game time, as after a pause,
        // is replaced by a step of 10.
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        // blinkOn flips every 300 of game time.
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    /**
     * Stores the two option bytes in record store ropt.
     */
    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    /**
     * Called from long loads to keep the loading view alive. It returns within 50 ms of the last
     * tick and before loadingScreenEnabled is set; otherwise it advances the clock and, at most
     * every 200 of game time, bumps loadingTick and paints one loading frame.
     */
    private static void updateLoading(int step, int value) {
        long sinceLast;
        if ((sinceLast = System.currentTimeMillis() - lastLoadTick) >= 0L && sinceLast < 50L) {
            return;
        }
        if (!loadingScreenEnabled) {
            return;
        }
        updateTimer();
        if (gameTime - lastLoadingFrameTime > 200) {
            lastLoadingFrameTime = gameTime;
            loadingTick++;
            loadingDirty = true;
            showLoadingFrame();
        }
        lastLoadTick = System.currentTimeMillis();
    }

    /**
     * When the canvas is hidden, an intro outside a confirm box receives the same synthetic key
     * run injects, a running round goes back to the menu, and the run loop idles until showNotify.
     */
    public final void hideNotify() {
        if (introActive && !confirmOpen && !transitionBusy) {
            instance.keyPressed(constants[18] - 25);
        }
        if (inGame && !transitionBusy) {
            pauseGame();
        }
        paused = true;
    }

    /**
     * Clears held keys so nothing stays stuck from before hiding, asks for a full redraw, and lets
     * the run loop continue.
     */
    public final void showNotify() {
        clearKeys();
        redrawRequested = true;
        if (introActive && !confirmOpen && !transitionBusy) {
            instance.keyPressed(constants[18] - 25);
        }
        paused = false;
    }

    /**
     * Reads record 1 of the named store; a missing store or any failure gives null. Closing has
     * its own try so a close failure cannot lose the data.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception ignored) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Writes data as record 1, adding it when the store is new. Returns false if any step before
     * closing failed.
     */
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ignored) {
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
        // Every record store of this suite is removed, skipping any that fail (there is none
        // before the first save: listRecordStores gives null), and then resetSettings runs.
        String[] names = RecordStore.listRecordStores();
        for (int index = 0; names != null && index < names.length; index++) {
            try {
                RecordStore.deleteRecordStore(names[index]);
            } catch (Exception ignored) {}
        }
        resetSettings();
    }

    // What the game holds from the deleted stores goes too: the option bytes as a first start
    // leaves them, and the saved game.
    private static void resetSettings() {
        // options[1] becomes 5, the same value run puts in place of a 0 at the intro.
        options = new byte[2];
        options[1] = 5;
        clearAllSaves();
    }

    /**
     * Closes and forgets the shared resource stream; does nothing when none is open.
     */
    private static void closeResource() {
        if (resourceInput != null) {
            try {
                resourceInput.close();
            } catch (Exception ignored) {}
            resourceInput = null;
        }
    }

    /**
     * Opens /name from the application JAR as the one shared resourceInput, closing any previous
     * stream first, and skips offset bytes. On failure resourceInput stays null and later reads
     * throw into their callers' catch blocks.
     */
    private static void openResource(String name, long offset) {
        try {
            updateLoading(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so the loop repeats until the offset is used
            // up.
            for (; offset > 0L; offset -= stream.skip(offset)) {}
            resourceInput = stream;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Reads exactly remaining bytes into target from position, looping because one read may return
     * fewer.
     */
    private static void readFully(int position, int remaining, byte[] target) throws IOException {
        int read;
        for (; remaining > 0; remaining -= read) {
            read = resourceInput.read(target, position, remaining);
            position += read;
        }
    }

    /**
     * Reads length bytes at offset from resource b followed by the file number, so file 3 opens
     * /b3. After a failure the array comes back zero-filled or partly filled, never null.
     */
    private static byte[] readBytes(int file, int offset, int length, byte[] unused) {
        byte[] data = new byte[length];
        try {
            openResource(new StringBuffer().append("b").append(file).toString(), offset);
            readFully(0, length, data);
            closeResource();
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Decodes big-endian ints from the bytes; length counts bytes, so 340 bytes give 85 ints.
     */
    private static int[] readInts(int file, int offset, int length, int[] unused) {
        int[] values = new int[length >> 2];
        byte[] data = readBytes(file, offset, length, null);
        for (int pos = 0; pos < length; pos += 4) {
            values[pos >> 2] = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8)
                    + (data[pos + 3] & 0xff);
        }
        return values;
    }

    /**
     * Decodes 16-bit values, high byte first; length counts bytes.
     */
    private static short[] readShorts(int file, int offset, int length, short[] unused) {
        short[] values = new short[length >> 1];
        byte[] data = readBytes(file, offset, length, null);
        for (int pos = 0; pos < length; pos += 2) {
            values[pos >> 1] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
        }
        return values;
    }

    /**
     * The whole 124-string table is read in one pass from resource l at resourceOffsets[0]. textId
     * only selects, through constants[textId + 33], which entry shows whether the table is already
     * loaded.
     */
    private static void loadTexts(int textId) {
        if (texts[constants[textId + 33]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);
            for (int index = 0; index < 124; index++) {
                texts[index] = resourceInput.readUTF();
            }
            closeResource();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Replaces the first %1 in text with value; text without %1 comes back as it was. "Delete %1?"
     * with "Saves" gives "Delete Saves?".
     */
    private static String replaceParam(String text, String value, int unused) {
        String placeholder = new StringBuffer().append("%").append(1).toString();
        int placeholderStart;
        if ((placeholderStart = text.indexOf(placeholder)) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, placeholderStart)).append(value)
                .append(text.substring(placeholderStart + placeholder.length(), text.length())).toString();
    }

    /**
     * Drops queued events under keyLock and releases every held key; the held flags are written
     * outside the lock.
     */
    private static void clearKeys() {
        synchronized (keyLock) {
            keyQueueLength = 0;
        }
        for (int key = 0; key < 85; key++) {
            keyDown[key] = false;
        }
    }

    /**
     * Runs on the UI thread. Codes are shifted by 25 so -25..59 maps to 0..84 and anything else is
     * dropped; notifyAll wakes the idle menu wait even for a dropped key, and lastKeyTime restarts
     * its idle timer.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        int tooHigh;
        int tooLow;
        synchronized (keyLock) {
            keyLock.notifyAll();
            tooHigh = keyCode + 25 >= 85 ? 1 : 0;
            tooLow = keyCode < -25 ? 1 : 0;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        keyEventReceived = true;
        synchronized (keyLock) {
            // At 19 queued events the queue is emptied before this one is added, so a flood of
            // keys loses the older events instead of running past the 20 slots.
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 25;
            keyQueue[keyQueueLength] = keyCode;
            keyQueuePressed[keyQueueLength] = true;
            keyQueueLength++;
        }
    }

    /**
     * Same mapping and overflow rule as keyPressed, but the event is queued as a release and the
     * idle timer is not touched.
     */
    public final void keyReleased(int keyCode) {
        if (((keyCode + 25 >= 85 ? 1 : 0) | (keyCode < -25 ? 1 : 0)) != 0) {
            return;
        }
        keyEventReceived = true;
        synchronized (keyLock) {
            if (keyQueueLength >= 19) {
                clearKeys();
            }
            keyCode += 25;
            keyQueue[keyQueueLength] = keyCode;
            keyQueuePressed[keyQueueLength] = false;
            keyQueueLength++;
        }
    }

    /**
     * Runs on the game thread once per frame and replays queued events in order. A press sets
     * keyDown and is routed by state: a text focus may take up and down, the menu handles confirm
     * boxes, the intro and item lists, and a round handles pause, dialogs, the list view and card
     * moves. A release clears keyDown and, in a round, ends repeats and held scrolling.
     */
    private static void processKeys() {
        int index;
        for (index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyDown[key] = true;
                // Text pages and dialogs set focus to -1, whose bit 0 is set, so their up and down
                // keys scroll text through handleKey.
                if (focus != 0) {
                    if (focus == 0) {
                        continue;
                    }
                    int adjustKey = key;
                    int handled;
                    // With bit 0 of focus set, the two direction lists change a setting and
                    // consume the key. Other keys fall through to normal handling.
                    if ((focus & 1) == 1) {
                        // handleKey(4) moves up one line and handleKey(2) down one; the event is
                        // taken even when the text is already at its end.
                        if (keyMatches(adjustKey, 131086)) {
                            handleKey(4);
                            handled = 1;
                        } else if (keyMatches(adjustKey, 131088)) {
                            handleKey(2);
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
                    // While startGameRequested is set, menu keys are ignored until the run loop
                    // has started the game.
                    if (!startGameRequested) {
                        // A confirm box answers through item 10 (accept) and item 11 (cancel), the
                        // same records activateItem handles for lists.
                        if (confirmOpen) {
                            if (keyMatches(menuKey, 262162)) {
                                activateItem(10, 1);
                            }
                            if (keyMatches(menuKey, 4)) {
                                activateItem(11, 1);
                            }
                            // The confirm selection stays within 0 to topLineCount - 1.
                            if (keyMatches(menuKey, 131086) && --confirmSelection < 0) {
                                confirmSelection = 0;
                            }
                            if (keyMatches(menuKey, 131088) && ++confirmSelection >= topLineCount - 1) {
                                confirmSelection = topLineCount - 1;
                            }
                        } else if (introActive) {
                            // The intro ends only after run has injected its start key, which sets
                            // introStarted, and a key from the given list is then pressed.
                            if (introStarted && keyMatches(menuKey, 327704)) {
                                introActive = false;
                                updateMenuState();
                                clearKeys();
                            }
                        } else {
                            // Page types 0 and 5 are item lists, 1 a text page and 2 a special
                            // screen; only lists move a cursor here.
                            switch (pageType) {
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
                                            // The cursor wraps at both ends and keeps stepping
                                            // while it lands on an item whose state field is not
                                            // 0, so at least one item must be enabled; blinkOn is
                                            // forced on so the moved cursor shows at once.
                                            blinkOn = true;
                                            lastBlinkTime = gameTime;
                                            if ((selectedItem += step) < 0) {
                                                selectedItem = itemCount - 1;
                                            }
                                            if (selectedItem >= itemCount) {
                                                selectedItem = 0;
                                            }
                                            short enabled;
                                            if ((enabled = constants[215 + ((menuItems[selectedItem] << 2) + 2)]) == 0) {
                                                step = 0;
                                            }
                                        }
                                        int item = menuItems[selectedItem];
                                        if (!keyMatches(menuKey, 262162) && !keyMatches(menuKey, 131101)
                                                && !keyMatches(menuKey, 131103)) {
                                            break;
                                        }
                                        // choice tells which of the three select key lists was
                                        // used; activateItem acts only on choice 1.
                                        int choice = 1;
                                        if (!keyMatches(menuKey, 262162)) {
                                            if (keyMatches(menuKey, 131101)) {
                                                choice = 2;
                                            } else if (keyMatches(menuKey, 131103)) {
                                                choice = 3;
                                            }
                                        }
                                        activateItem(item, choice);
                                        break;
                                    }
                                case 2:
                                    // On screen 12 the back key resets the header offset and pops
                                    // the screen; up and down on a type-2 page only restart the
                                    // blink phase.
                                    if (screenDepth >= 0) {
                                        int page = screenStack[screenDepth];
                                        int pageKey = menuKey;
                                        switch (page) {
                                            case 12:
                                                if (keyMatches(pageKey, 4)) {
                                                    setHeaderOffset(0);
                                                    popScreen();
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
                            // Back on the root screen offers resuming (item 7) while a game is in
                            // progress and quitting (item 5) otherwise; deeper screens pop through
                            // item 9.
                            if (keyMatches(menuKey, 4)) {
                                if (screenDepth == 0) {
                                    if (gameInProgress) {
                                        activateItem(7, 1);
                                    } else {
                                        activateItem(5, 1);
                                    }
                                } else {
                                    activateItem(9, 1);
                                }
                            }
                        }
                    }
                } else {
                    // In a round the back key pauses, unless a focus-holding dialog of type 2 or 3
                    // is open; such a dialog, or any focus-resetting one, receives the keys
                    // instead.
                    int gameKey = key;
                    // dialogResetFocus is set for every dialog with buttons, so back cannot leave
                    // a question unanswered.
                    if (keyMatches(key, 4) && (!dialogResetFocus || dialogType != 3 && dialogType != 2)) {
                        pauseGame();
                    } else if (dialogResetFocus) {
                        handleKeyPress(gameKey);
                    } else {
                        if (dialogVisible) {
                            handleKeyPress(gameKey);
                        }
                        int playKey = gameKey;
                        // Key 73 toggles the list view, only while actions are allowed and the
                        // round has not ended.
                        if (keyMatches(gameKey, 73) && canAct && !roundEnded) {
                            setListViewMode(!listViewMode);
                        }
                        // In the list view only the page keys act, and only when gameMode is not
                        // 0.
                        if (listViewMode) {
                            if (gameMode != 0) {
                                if (!keyMatches(playKey, 131076) && !keyMatches(playKey, 74)) {
                                    if ((keyMatches(playKey, 131078) || keyMatches(playKey, 76)) && canAct
                                            && !roundEnded) {
                                        scrollToNextPage(true);
                                    }
                                } else if (canAct && !roundEnded) {
                                    scrollToPreviousPage(true);
                                }
                            }
                        } else {
                            // In phase 3 this key asks the closing sequence to continue; otherwise
                            // it reshuffles the unplaced cards and moves the cursor onto a card if
                            // it rests on an empty position.
                            if (keyMatches(playKey, 3) || roundPhase == 3 && keyMatches(playKey, 131084)) {
                                if (roundPhase == 3) {
                                    continueRequested = true;
                                    continue;
                                }
                                if (!roundEnded) {
                                    shufflePopups(true);
                                    if (findChoicePopup() == -1) {
                                        nextFreeChoice(true);
                                    }
                                }
                            }
                            // Card moves wait until the board envelope is fully open (state 1).
                            int boardReady = boardEnvelope.state == 1 ? 1 : 0;
                            if (keyMatches(playKey, 131078)) {
                                if (canAct && !roundEnded && boardReady != 0) {
                                    nextFreeChoice(true);
                                }
                                // Holding the key arms a repeat after 200; advanceFrame then moves
                                // to the next word once in mode 0, or keeps scrolling in other
                                // modes.
                                rightRepeat = true;
                                rightRepeatDelay = 200;
                            } else if (keyMatches(playKey, 131076)) {
                                if (canAct && !roundEnded && boardReady != 0) {
                                    prevFreeChoice(true);
                                }
                                leftRepeat = true;
                                leftRepeatDelay = 200;
                            } else if (keyMatches(playKey, 74)) {
                                if (gameMode != 0) {
                                    scrollToPreviousPage(true);
                                    if (!leftRepeat) {
                                        leftRepeat = true;
                                        leftRepeatDelay = 200;
                                    }
                                } else if (canAct && !roundEnded) {
                                    selectPreviousWord();
                                }
                            } else if (keyMatches(playKey, 76)) {
                                if (gameMode != 0) {
                                    scrollToNextPage(true);
                                    if (!rightRepeat) {
                                        rightRepeat = true;
                                        rightRepeatDelay = 200;
                                    }
                                } else if (canAct && !roundEnded) {
                                    selectNextWord();
                                }
                            } else if (keyMatches(playKey, 131084)) {
                                // Submitting needs an unbroken run of at least two placed cards
                                // starting at the first slot. The placement is kept in replayPopup
                                // for flushQueue, and the word is worth 10 times its length
                                // squared, so five letters give 250.
                                if (canAct && !roundEnded && boardReady != 0 && isSequenceComplete()) {
                                    Word word = new Word();
                                    if (placedCount > 0) {
                                        for (int slot = 0; slot < 5; slot++) {
                                            replayPopup[slot] = slotPopup[slot];
                                        }
                                        replayCount = placedCount;
                                    }
                                    word.text = "";
                                    word.value = 0;
                                    word.value = placedCount * placedCount * 10;
                                    // build the word from the letters of the selected cells
                                    for (int slot = 0; slot < placedCount; slot++) {
                                        StringBuffer buffer = new StringBuffer().append(word.text);
                                        int tileIndex;
                                        String letter;
                                        // An empty cell adds nothing and a tile without a letter
                                        // adds "?", so the text can be shorter than placedCount.
                                        if ((tileIndex = popups[slotPopup[slot]].spriteId) < 0) {
                                            letter = "";
                                        } else if (sprites[tileIndex].frame != -1) {
                                            letter = new StringBuffer().append("")
                                                    .append((char) labelChars[sprites[tileIndex].frame]).toString();
                                        } else {
                                            letter = "?";
                                        }
                                        word.text = buffer.append(letter).toString();
                                    }
                                    // Only mode 0 checks words. An empty word shows texts[68],
                                    // once per round.
                                    if (word.text.length() > 0) {
                                        switch (gameMode) {
                                            case 0:
                                                processWord(word);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (!emptyWordShown) {
                                        emptyWordShown = true;
                                        showMessageAt(texts[68], screenArea, 120, 61, 2);
                                    }
                                }
                            } else if (keyMatches(playKey, 131074)) {
                                // With nothing placed this key replays the last submitted
                                // placement; otherwise it takes back the last placed card and puts
                                // the cursor on the position the card returns to.
                                if (canAct && !roundEnded && boardReady != 0) {
                                    if (placedCount <= 0) {
                                        flushQueue();
                                    } else {
                                        int restored;
                                        if ((restored = releaseEdge(true)) != -1) {
                                            choiceCursor = restored;
                                        }
                                        if (findChoicePopup() == -1) {
                                            nextFreeChoice(true);
                                        }
                                    }
                                }
                                // In mode 0 this key also arms the right repeat, with a delay of
                                // 500.
                                if (gameMode == 0 && !rightRepeat) {
                                    rightRepeat = true;
                                    rightRepeatDelay = 500;
                                }
                            } else if (keyMatches(playKey, 131072) && canAct && !roundEnded) {
                                // Places the card under the cursor on the first empty slot after
                                // the last filled one, then moves the cursor to the next card,
                                // searching backwards when none follows.
                                int cursorTarget;
                                if (boardReady != 0 && (cursorTarget = findChoicePopup()) != -1) {
                                    int source = cursorTarget;
                                    int target;
                                    if ((target = findEmptyEdge()) >= 0 && target < currentWordLength) {
                                        assignEdge(source, target);
                                    }
                                    if (!nextFreeChoice(false)) {
                                        prevFreeChoice(true);
                                    }
                                }
                                if (gameMode == 0 && !leftRepeat) {
                                    leftRepeat = true;
                                    leftRepeatDelay = 500;
                                }
                            }
                        }
                    }
                }
            } else if (keyDown[key]) {
                // Only held keys produce a release, so a release for a key cleared by clearKeys is
                // ignored.
                keyDown[key] = false;
                if (inGame) {
                    int gameKey = key;
                    if (dialogResetFocus) {
                        handleKeyRelease(gameKey);
                    } else {
                        if (dialogVisible) {
                            handleKeyRelease(gameKey);
                        }
                        int playKey = gameKey;
                        if (listViewMode) {
                            if (gameMode != 0) {
                                if (!keyMatches(playKey, 131076) && !keyMatches(playKey, 74)) {
                                    if ((keyMatches(playKey, 131078) || keyMatches(playKey, 76)) && canAct
                                            && !roundEnded) {
                                        scrollToNextPage(false);
                                    }
                                } else if (canAct && !roundEnded) {
                                    scrollToPreviousPage(false);
                                }
                            }
                        } else {
                            // Releasing a direction stops its repeat; held list scrolling also
                            // stops if the repeat had already fired.
                            int leftReleased = 0;
                            int rightReleased = 0;
                            if (keyMatches(playKey, 74)) {
                                leftReleased = 1;
                                scrollToPreviousPage(false);
                            } else if (keyMatches(playKey, 76)) {
                                rightReleased = 1;
                                scrollToNextPage(false);
                            } else if (keyMatches(playKey, 131078)) {
                                rightReleased = 1;
                            } else if (keyMatches(playKey, 131076)) {
                                leftReleased = 1;
                            } else if (gameMode == 0) {
                                if (keyMatches(playKey, 131072)) {
                                    leftRepeat = false;
                                } else if (keyMatches(playKey, 131074)) {
                                    rightRepeat = false;
                                }
                            }
                            if (rightReleased != 0 && rightRepeat) {
                                rightRepeat = false;
                                if (rightRepeatDelay <= 0) {
                                    scrollRightHeld = false;
                                }
                            }
                            if (leftReleased != 0 && leftRepeat) {
                                leftRepeat = false;
                                if (leftRepeatDelay <= 0) {
                                    scrollLeftHeld = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every queued event is consumed in this one pass. Key events come in on another thread,
        // so the queue changes only under keyLock, and one that came in after the last check stays
        // queued for the next pass.
        synchronized (keyLock) {
            int left = 0;
            for (int i = index; i < keyQueueLength; i++, left++) {
                keyQueue[left] = keyQueue[i];
                keyQueuePressed[left] = keyQueuePressed[i];
            }
            keyQueueLength = left;
        }
    }

    // values of 65536 and above pack a count in the high half and an offset into the key lists in the low half
    private static boolean isKeyDown(int keySpec) {
        if (keySpec < 65536) {
            if (keySpec < 85) {
                return keyDown[keySpec];
            }
        } else {
            // A spec of (2 << 16) | 14 checks the keys held in constants[14] and constants[15].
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
     * Same spec encoding as isKeyDown, but compared with one event's key instead of the held
     * flags; a spec below 65536 must equal the key.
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

    /**
     * Asks for one frame and blocks in serviceRepaints until the pending paint has run. frameDone
     * is cleared first so the callers' wait loops see when paint finishes.
     */
    private void repaintNow() {
        frameDone = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only while repaintRequested is set and clears it at once, so each request from the game
     * thread yields one frame. frameDone at the end releases that thread.
     */
    public final void paint(Graphics g) {
        // Forgetting the font id forces the next drawText to call setFont, since this Graphics may
        // not carry the font set in an earlier frame.
        currentFontId = -1;

        if(!repaintRequested) return;
        repaintRequested = false;
        graphics = g;

        if(showLoadingView) {

            // The busy box, requested by a long layoutText, takes priority over the loading
            // message.
            if(busyIndicatorPending) {
                // small show progress
                String busyText = texts[17];
                // Dots cycle 1, 2, 3 as busyDotCount advances each frame.
                for(int j = 0; j < 1 + busyDotCount % 3; j++) {
                    busyText = new StringBuffer().append(busyText).append(".").toString();
                }
                busyDotCount++;
                // Width comes from the label plus three dots, its longest form, so the box stays
                // fixed as the dots change. busyBoxWidth adds a quarter, so labelWidth = 40 gives 50.
                int labelWidth = textWidth(0, new StringBuffer().append(texts[17]).append("...").toString());
                int busyBoxWidth = labelWidth + (labelWidth >> 2), lineHeight = systemSmallFont.getHeight();
                // The box is two lines tall and is placed so the text, bottom-anchored at y 58,
                // sits in its middle; the black copy drawn 1 left and 2 down forms a shadow.
                int boxTop = 58 - (lineHeight >> 1) - lineHeight;
                g.setColor(0x000000);
                g.fillRect(64 - (busyBoxWidth >> 1) - 1, boxTop + 2, busyBoxWidth, lineHeight << 1);
                g.setColor(0x3397f4);
                g.fillRect(64 - (busyBoxWidth >> 1), boxTop, busyBoxWidth, lineHeight << 1);
                g.setColor(0xffffff);
                g.drawRect(64 - (busyBoxWidth >> 1), boxTop, busyBoxWidth, lineHeight << 1);
                drawText(0, busyText, 64 - (textWidth(0, new StringBuffer().append(texts[17]).append("...").toString()) >> 1), 58, Graphics.BOTTOM | Graphics.LEFT);
                busyIndicatorPending = false;
            } else
                drawLoadingMessage();
        } else if(!inGame) { // menu
            drawMenu();
        } else {
            drawBackground(false);
            if(roundReady) {
                // the HUD slides in with the envelope progress
                short scale = sineTable[hudEnvelope.level << 7 >> 12];
                // sineTable gives a quarter turn in 128 entries, with 256 = 1.0. progress << 7 >>
                // 12 is progress/32, so 4096 reaches the peak and 2048 gives index 64, about 181.
                // The HUD sits headerArea.height above its place at scale 0 and in place at 256.
                int offsetY = -(headerArea.height * (256 - scale)) >> 8;
                boolean closing = hudEnvelope.state == 2 || hudEnvelope.state == 3;
                // left and right are the outer edges of the time and score columns, 12 pixels
                // inside the header.
                int left = headerArea.x + 12;
                int top = offsetY;
                getFontHeight(0);
                int right = scoreLabelX = headerArea.x + headerArea.width - 12;
                String scoreLabel = texts[97];
                // The score is shown as five zero-padded digits drawn with the digit images 0 to
                // 9.
                String scoreText = zeroPad(displayedScore, 5);
                graphics.setColor(0xffffff);
                int fontHeight = getFontHeight(0);
                int digitsWidth = measureDigits(scoreText);
                int labelWidth = textWidth(0, scoreLabel);
                // Label and digits are centred on one column as wide as the wider of the two.
                int halfWidth = digitsWidth > labelWidth ? digitsWidth >> 1 : labelWidth >> 1;
                graphics.setColor(0xffffff);
                drawText(0, scoreLabel, right + (-halfWidth - (labelWidth >> 1)), top, 20);
                drawDigits(scoreText, right + (-halfWidth - (digitsWidth >> 1)), top + fontHeight, false, true);
                scoreColumnWidth = halfWidth << 1;
                // scoreLabelX ends at the column centre, right - halfWidth.
                scoreLabelX -= scoreColumnWidth >> 1;
                if(timerEnabled) {
                    // blink the time while it runs low
                    boolean showLabel = true;
                    // Within the last 10000 of a nonzero timeLeft, the time hides for 200 of
                    // every 400 ticks. It never blinks while the HUD closes.
                    boolean showTime = !(timeLeft <= 10000 && timeLeft != 0 && timeLeft % 400 >= 200 && !closing);
                    // resetState sets blinkTimer to 1450 and paint counts it down; while it lasts,
                    // label and time blink together on timeLeft % 200.
                    if(blinkTimer > 0 && !closing) {
                        blinkTimer -= frameDelta;
                        if(timeLeft % 200 < 100) {
                            showTime = false;
                            showLabel = false;
                        }
                    }
                    String timeLabel = texts[96];
                    int timeValue = displayedTime;
                    graphics.setColor(0xffffff);
                    int timeHeight = getFontHeight(0);
                    // Time is shown rounded up to whole seconds as minutes, a separator image 9
                    // wide, then two-digit seconds: 61500 gives 62 seconds, drawn as 1 and 02.
                    int seconds = (timeValue + 999) / 1000;
                    int timeWidth = measureDigits(new StringBuffer().append("").append(seconds / 60).toString());
                    timeWidth += 9;
                    timeWidth += measureDigits(zeroPad(seconds % 60, 2));
                    int timeLabelWidth = textWidth(0, timeLabel);
                    int timeHalf = timeWidth > timeLabelWidth ? timeWidth >> 1 : timeLabelWidth >> 1;
                    if(showLabel) {
                        drawText(0, timeLabel, left + (timeHalf - (timeLabelWidth >> 1)), top, 20);
                    }
                    if(showTime) {
                        int timeY = top + timeHeight;
                        int timeX = drawDigits(new StringBuffer().append("").append(seconds / 60).toString(),
                                left + (timeHalf - (timeWidth >> 1)), timeY, false, true);
                        drawImage(10, timeX, timeY, 20, 0);
                        timeX += 9;
                        drawDigits(zeroPad(seconds % 60, 2), timeX, timeY, false, true);
                    }
                    // timeColumnWidth keeps the whole time column width and timeColumnX its centre.
                    timeColumnWidth = timeHalf << 1;
                    timeColumnX = left + (timeColumnWidth >> 1);
                }
                // The word list grows from its centre as listEnvelope opens, scaled by the sine
                // value out of 256.
                if(listEnvelope.level > 0) {
                    short popupScale = sineTable[listEnvelope.level << 7 >> 12];
                    int centerX = listArea.x + (listArea.width >> 1);
                    int centerY = listArea.y + (listArea.height >> 1);
                    int popupWidth = listArea.width * popupScale >> 8;
                    int popupHeight = listArea.height * popupScale >> 8;
                    int popupX = centerX - (popupWidth >> 1);
                    int popupY = centerY - (popupHeight >> 1);
                    drawWindow(popupX, popupY, popupWidth, popupHeight);
                    if(listPageCount > 0 && listVisibleRows > 0) {
                        setClip(popupX + 4, popupY + 2, popupWidth - 8, popupHeight - 4);
                        switch(gameMode) {
                            case 0:
                                drawGrid();
                                break;
                            default:
                                break;
                        }
                        setClip(popupX + 4, popupY + 2, popupWidth - 8, popupHeight - 4);
                        setClip(0, 0, 128, 116);
                    }
                }
                gradientEnabled = false;

                if(!listViewMode) {
                    drawWordLetters();
                    drawBoxes();// status here
                    int maxValue = 60000;
                    int value = 60000;
                    if(gameMode == 0)
                        maxValue = 60000;
                    if(timerEnabled)
                        value = timeBarValue;

                    int barTop = choiceArea.y + 10 + 7 + hudSlideOffset;
                    // Maps value onto 0..128 pixels using 12 fraction bits. For example, 30000 of
                    // 60000 gives 2048 * 128 >> 12 = 64. value << 12 overflows int above 524287,
                    // so timeBarValue must stay below that.
                    int fill = (value << 12) / maxValue * 128 >> 12;
                    graphics.setColor(0x3030ff);
                    // The clip limits drawing to the first fill pixels of the bar row, so the end
                    // pieces and image 49 show only where they lie left of fill.
                    setClip(0, barTop, fill, 1);
                    graphics.setColor(0xc38d00);
                    graphics.fillRect(0, barTop, 4, 1);
                    graphics.setColor(0xffd905);
                    graphics.fillRect(128 - 4, barTop, 4, 1);
                    drawImage(49, 64, barTop, 17, 0);
                    setClip(0, 0, 128, 116);
                    drawSprites();
                    drawMessages();
                } else {
                    drawSprite(prevArrowSprite);
                    drawSprite(nextArrowSprite);
                    drawSprite(leftSoftKeySprite);
                }

                if(dialogVisible) {

                    // Dialog edges carry 11 fraction bits; the shift gives pixels.
                    int clipLeft = dialogLeft >> 11;
                    int clipTop = dialogTop >> 11;
                    int clipRight = dialogRight >> 11;
                    int clipBottom = dialogBottom >> 11;

                    // Nothing is drawn while the box still has no area, as in the first frame of
                    // opening.
                    if(clipRight - clipLeft > 0 && clipBottom - clipTop > 0) {
                        drawScrollWindow(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                    // The text is cut off at dialogTextBottom. The buttons drawn below use the full clip
                    // instead.
                    if(clipBottom > dialogTextBottom)
                        clipBottom = dialogTextBottom;
                    setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    graphics.setColor(0xffffff);
                    // scrollPos carries 10 fraction bits.
                    drawLayout(textFont, textX, textY, scrollPos >> 10);
                    if(dialogType != 0) {
                        clipBottom = dialogBottom >> 11;
                        // Buttons hide while softKeyEnvelope is in state 2 or 3.
                        if(buttonCount > 0 && softKeyEnvelope.state != 2 && softKeyEnvelope.state != 3) {
                            setClip(0, 0, 128, 116);
                            drawBar(button1X, button1Y, button1TextWidth, button1Width, selectedButton == 1, true);
                            graphics.setColor(0xffffff);
                            drawText(0, button1Label, button1X, button1Y - (getFontHeight(0) >> 1), 0x11);
                            if(buttonCount > 1) {
                                drawBar(button2X, button2Y, button2TextWidth, button2Width, selectedButton == 2, true);
                                graphics.setColor(0xffffff);
                                drawText(0, button2Label, button2X, button2Y - (getFontHeight(0) >> 1), 0x11);
                            }
                        }
                    }

                    if(dialogExtraFlag) {
                        setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                    setClip(0, 0, 128, 116);
                    // The up arrow shows while the text is scrolled at all, the down arrow while a
                    // later page start exists.
                    drawScrollArrows(topLine > 0 || scrollPos > 0, topLine < topLineCount - 1);
                }
            }
        }

        // Set even when nothing was drawn, since the game thread waits on it.
        frameDone = true;
	}

    /**
     * Does nothing unless the last frame has finished. While showLoadingView is set, paint shows
     * the loading or message view instead of the game.
     */
    private static void showLoadingFrame() {
        if(!frameDone) return;

        redrawRequested = false;
        // Paints the loading view synchronously and then yields until paint sets frameDone; gc
        // runs afterwards, between load steps.
        showLoadingView = true; instance.repaintNow();
        do
        try { Thread.yield(); } catch(Exception e) {}
        while(!frameDone);
        showLoadingView = false;
        System.gc();

    }

    /**
     * Builds only the canvas; the game needs the other constructor, which fills the static midlet,
     * instance and thread.
     */
    public GameScreen()
    {
        super(false);
    }

    /**
     * All game code is static, so the host and this canvas are kept in statics. The thread is
     * created here but not started.
     */
    public GameScreen(GameMidlet host)
    {
        super(false);

        midlet = host;
        instance = this;
        setFullScreenMode(true);
        thread = new Thread(this);
    }

    /**
     * Game thread body. It reads resource i (20 font bytes, 295 constants, 74 offsets), then,
     * while loadingScreenEnabled is false, loads the options, builds the sine table and the menu
     * and HUD state, and loads text group 0 and image group 0. It then loops until thread is
     * cleared: time, keys, the round or the menu, scrolling, and one synchronous frame.
     */
    public final void run()
    {
        // Loading frames stay off until the text table is loaded, since the loading view draws
        // strings from it.
        loadingScreenEnabled = false;
        // frameDone starts true so the first showLoadingFrame call is not refused.
        frameDone = true;
        focus = 0;
        startScroll(0, 0);
        scrollPos = 0;
        scrollAccum = 0;
        scrollStart = 0;
        pageText = null;

        try {
            openResource("i", 0L);
            fontMetrics = new byte[20];
            readFully(0, 20, fontMetrics);
            constants = new short[295];
            for(int i = 0; i < 295; i++) {
                constants[i] = resourceInput.readShort();
            }
            resourceOffsets = new int[74];
            for(int i = 0; i < 74; i++) {
                resourceOffsets[i] = resourceInput.readInt();
            }

            closeResource();
        } catch(Exception e) { }
        gameInProgress = false;
        inGame = false;
        showLoadingView = false;
        redrawRequested = false;
        if(!loadingScreenEnabled) {
            startTime = (int)System.currentTimeMillis();
            gameTime = 0; clockTime = 0; previousGameTime = 0;
            resetTimer();

            options = loadRecord("ropt");
            // A missing or wrong-sized record falls back to two zero option bytes.
            if(options == null || options.length != 2)
            {
                if(options != null) options = null;
                options = new byte[2];
                for(int i = 0; i < 2; i++)
                    options[i] = 0;
            }
            introActive = true;
            deferredScreen = -1;
            introStarted = false;
            menuInitialized = false;
            pageType = -1;
            resumeScreen = -1;
            cursorRowY = -1;
            confirmOpen = false;
            loadingTick = 0;
            loadingFullScreen = true;

            // fixed-point sine table built with a second-order recurrence
            int tableStep = 1;
            int tableBits = 8;
            short[] table = new short[512];
            // Values are cosines scaled by 2^30: previous is cos 0 and current the cosine of one
            // step, and 2147321946 / 2^30 is twice that cosine, so each next is
            // 2·cos(step)·current − previous. Shifting right by 22 scales the result to 256.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 256;
            table[129] = 255;
            for(int k = 2; k < 128; k++) {
                long next = (current * 2147321946L >> 30) - previous;
                table[k + 128 & 0x1ff] = (short)(int)(next >> 22);
                previous = current;
                current = next;
            }
            // The mirror loops fill the other quarters, so entry i holds about 256 · sin(i · π /
            // 256): entry 128 is 256, entry 384 is -256, and entry 256 stays 0.
            for(int k = 127; k >= 0; k--)
                table[384 - k & 0x1ff] = (short)-table[k + 128 & 0x1ff];
            for(int k = 255; k > 0; k--)
                table[k + 384 & 0x1ff] = (short)-table[k + 128 & 0x1ff];

            sineTable = table;
            pendingStart = 0;
            pendingMode = 0;
            gameMode = -1;
            selection = -1;
            altLayout = false;
            computeHeaderY();
            // Menu edges carry 11 fraction bits: 16384 is x 8, 245760 is x 120 and 178176 is y 87.
            // Frame and target start equal, so no slide shows at first.
            menuTargetLeft = 16384;
            menuTargetTop = getHeaderY() << 11;
            menuTargetRight = 245760;
            menuTargetBottom = 178176;
            menuFrameLeft = 16384;
            menuFrameTop = getHeaderY() << 11;
            menuFrameRight = 245760;
            menuFrameBottom = 178176;
            // One save slot, for mode 0, with one array entry per card.
            saveSlots = new Config[1];
            resumable = false;
            for(int j = 0; j < 1; j++)
            {
                saveSlots[0] = new Config();
                saveSlots[0].popupSprites = new int[5];
                saveSlots[0].letterOrders = new int[5];
                saveSlots[0].wordElapsed = new int[5];
                saveSlots[0].enabled = false;
                saveSlots[0].visible = false;
            }
            savedMode = 0;
            month = 0;
            dayOfMonth = 0;
            year = 0;
            leapYear = false;
            screenMode = 0;
            firstFrame = false;
            allWordsSolved = false;
            roundCounter = -1;
            timerEnabled = false;
            roundEnded = false;
            endSequenceReached = false;
            canAct = false;
            selectedWord = -1;
            codeSolved = false;
            // -1 marks sprite handles not yet allocated; every sprite setter ignores a negative
            // handle.
            leftSoftKeySprite = -1; rightSoftKeySprite = -1; messageSprite = -1;
            centerLabelSprite = -1; bottomLabelSprite = -1; sideLabelSprite = -1;
            blinkCount = 0; blinkBudget = 0;
            menuBusy = false;
            menuPendingAnim = 0;
            menuReady = false;
            menuWobbleTimer = 0;
            pendingMenuEvent = -1;
            loadingDirty = false;
            wordLabelsAllocated = false;
            wordIconsAllocated = false;
            spriteCount = 0; focusedSprite = -1; spriteMask = 0; topSpriteCount = 0;
            // labelChars holds 85 character codes from resource b0 at offset 62; a card sprite's
            // frame indexes it.
            labelChars = readInts(0, 62, 340, (int[])null);

            roundTime = 0;
            listArea = new Bounds();
            choiceArea = new Bounds();
            slotStripArea = new Bounds();
            headerArea = new Bounds();
            bottomPanelArea = new Bounds();
            listStripArea = new Bounds();
            screenArea = new Bounds();
            clearRect(listArea);
            clearRect(choiceArea);
            clearRect(slotStripArea);
            clearRect(headerArea);
            clearRect(bottomPanelArea);
            clearRect(listStripArea);
            clearRect(screenArea);
            choiceCursor = 0; choiceCursorX = 0;
            choiceCursorEnabled = true; hudSlideOffset = 0;
            resetEnvelope(hudEnvelope = new StateHolder(),
                          0);
            placedCount = 0; replayCount = 0; slotStripSprite = -1;
            resetEnvelope(boardEnvelope = new StateHolder(),
                          0);
            listVisibleRows = 0; listPageCount = 0;
            listScrollX = 0; listScrollY = 0; listTargetScrollX = 0; listTargetScrollY = 0;
            pendingRow = -1;
            listFillSprite = -1; prevArrowSprite = -1; nextArrowSprite = -1; selectedRow = -1;
            scrollLeftHeld = false; scrollRightHeld = false;
            resetEnvelope(listEnvelope = new StateHolder(),
                          0);
            pageOffsets = new int[0]; computeMessageFontHeight();
            roundReady = false;
            resetEnvelope(softKeyEnvelope = new StateHolder(),
                          0);
            computeMessageFontHeight();
            leaveGameRequested = false;
            introPlayed = false;
            bonusShown = false;
            lastLoadingFrameTime = gameTime;
            tablesLoaded = false;
            loadTexts(0);
            loadingScreenEnabled = true;
            loadImages(0);
            startupLoaded = true;
        }
        gameInProgress = false;
        inGame = false;
        showLoadingView = false;
        redrawRequested = false;
        busyIndicatorPending = false;
        paused = false;
        // Builds the first menu state, which during the intro only loads its texts.
        updateMenuState();
        clearKeys();
        // Clearing thread ends the loop. It is tested again after every step that can block or
        // take long.
        for(; thread != null;
            ) {
            // drawMenu sets menuDrawn when it draws a full menu page; the idle wait below needs
            // it.
            menuDrawn = false;

                // A paused loop polls every 100 ms and still exits when thread is cleared.
                while(paused) {
                    try {
                        Thread.sleep(100L);
                    } catch(Exception ignored) {}

                    if(thread == null)
                        return;
                }

            updateTimer();
            // Keys are handled before the state step, so a key that starts a game takes effect in
            // the same pass.
            processKeys();

            if(thread == null) return;
            // Holding up or down on a text page adds speed for animateScroll, 48 per unit of
            // frameDelta, only while no eased scroll runs and the text can still move that way.
            if(focus != 0 && (focus & 1) != 0) {
                // scroll the dialog text while the scroll keys are held
                if(isKeyDown(131086) && !isScrolling() &&
                   (topLine > 0 || scrollPos > 0)) {
                    addScrollVelocity(-frameDelta * 48);
                }
                if(isKeyDown(131088) && !isScrolling() &&
                   topLine < topLineCount - 1) {
                    addScrollVelocity(frameDelta * 48);
                }
            }

            if(inGame) {
                boolean stayInGame = true;
                // advanceFrame steps the round, its animations and the command queue.
                advanceFrame();

                if(leaveGameRequested) {
                    setScreenMode(0x10);
                    setFlagBit(false);
                    dialogExtraFlag = false;
                    queuedExtraFlag = false;
                    loadingFullScreen = true;

                    stayInGame = false;
                } else {
                    // The |= latches game end into leaveGameRequested, so the next pass takes the
                    // leaving branch. The save here always passes false.
                    if(leaveGameRequested |=
                       isGameFinished()) {
                        saveGame(false);
                    }
                    redrawRequested = true;
                    stayInGame = true;
                }

                if(!stayInGame) {
                    transitionBusy = true;
                    if(thread == null)
                        return;
                    loadingFullScreen = true;
                    // On leaving, the game is saved unless roundEnded is set. The flag is true only
                    // for screenMode 32.
                    if(!roundEnded) {
                        saveState();
                        saveGame(screenMode == 32);
                    }
                    // Frees the round's arrays; the next new game builds them again in resetState.
                    releaseResources();
                    resetTimer();
                    gameInProgress = false;
                    inGame = false;
                    redrawRequested = false;
                    updateMenuState();
                    clearKeys();
                    transitionBusy = false;
                }
            } else {
                boolean stayInMenu;
                if(introActive) {
                    if(!confirmOpen && !introStarted) {
                        if(!introPlayed) {
                            introPlayed = true;
                            loadGame();
                        }
                        // An option value of 0 at index 1 is raised to 5, the value resetSettings
                        // also uses.
                        if(options[1] == 0)
                            options[1] = 5;

                        // Injects one synthetic key press for the intro. introStarted keeps it
                        // to once.
                        instance.keyPressed((constants[18] - 25));
                        introStarted = true;
                    }
                    redrawRequested = true;
                    stayInMenu = true;
                } else
                if(startGameRequested) {
                    // A start request leaves the menu through the transition below.
                    stayInMenu = false;
                } else {
                    // Slides the window until selectedItem lies in [firstVisibleRow, firstVisibleRow +
                    // menuVisibleRows).
                    while(firstVisibleRow > selectedItem)
                        firstVisibleRow--;
                    while(firstVisibleRow + menuVisibleRows <= selectedItem)
                        firstVisibleRow++;
                    updateCursor();
                    updateMenuFrame();
                    redrawRequested = true;
                    stayInMenu = true;
                }
                // A new game reads the word tables on the first start, loads text group 3, image
                // group 1 and the date, then builds the round; resuming only restores the text
                // page that was open.
                if(!stayInMenu) {
                    transitionBusy = true;
                    if(thread == null)
                        return;
                    redrawRequested = false;
                    inGame = true;
                    if(!gameInProgress) {
                        confirmText = null;
                        resetTimer();

                        gameInProgress = true;
                        loadingFullScreen = true;
                        // tablesLoaded keeps the word tables across games once they are read.
                        if(!tablesLoaded) {
                            tablesLoaded = true;
                            tableSeed = 3995;
                            readInts(0, 402, 340, (int[])null);
                            int resourceStride = 6;
                            byte[] codeBytes;
                            // The alphabet comes from the file, offset and length held in
                            // resourceOffsets[62] to [64]; its bytes become the character codes of
                            // the dictionary buckets.
                            alphabetCodes = new int[(codeBytes = readBytes(resourceOffsets[62],
                                                                    resourceOffsets[63],
                                                                    resourceOffsets[64],
                                                                    (byte[])null)).length];
                            for(int i = 0; i < alphabetCodes.length; i++)
                                alphabetCodes[i] = codeBytes[i] & 0xff;

                            loadTables(5, 7, 9, tableSeed);

                            // Candidate target words as dictionary indexes; startLevel reads them
                            // unsigned.
                            targetWords = readShorts(resourceOffsets[68],
                                                            resourceOffsets[69],
                                                            resourceOffsets[70],
                                                            (short[])null);

                            alphabetText = charsToString();

                            // computeLabelSize needs alphabetText, so it runs after the string is
                            // built.
                            computeLabelSize();
                        }

                        loadTexts(3);

                        loadImages(1);
                        computeDate();

                        // pendingStart 2 means continue from the save slot, which resetState
                        // receives as its restore flag.
                        int startKind = pendingStart;
                        resetState(pendingMode,
                                    (startKind == 2));
                        pendingStart = 0; pendingMode = -1;
                        leaveGameRequested = false;
                    } else
                    if(keptText != null) {
                        // The menu reused the layout buffers, so resuming lays out the kept dialog
                        // text again and restores its focus.
                        layoutText(keptBoxX,
                                   keptBoxFont,
                                   keptText,
                                   keptBoxWidth,
                                   keptBoxHeight,
                                   false,
                                   keptWrap);
                        focus = savedFocus;
                    }
                    clearKeys();
                    transitionBusy = false;
                }
            }

            if(thread == null)
                return;
            // The text scroll animates every pass, in the menu and in the round.
            animateScroll();
            // Waits until paint has finished. keyEventReceived is cleared before every yield, so anything
            // that sets it again keeps the wait going.
            if(redrawRequested) {
                instance.repaintNow();
                do {
                    keyEventReceived = false;
                    try {
                        Thread.yield();
                    } catch(Exception ignored) {}
                } while(!frameDone || keyEventReceived);
                redrawRequested = false;
            } else {
            if(thread == null)
                return;
                try {
                    Thread.yield();
                } catch(Exception ignored) {}
            }
            // Outside the game, with menuDrawn set and 10 s past lastKeyTime, the thread waits up to
            // 10 s on keyLock unless notified. The single & evaluates all three terms.
            if(!inGame & menuDrawn &
                  lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
                synchronized(keyLock) {
                    try {
                        keyLock.wait(10000L);
                    }
                    catch(Exception e) {
                        lastKeyTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

  /**
   * Ends the run loop at its next check and stores the options.
   */
  public static void stopThread() {
    thread = null;
    saveOptions();
  }

  private static void destroyMidlet() {
    midlet.destroyApp(false);
  }

  /**
   * Leaves the round without tearing it down: gameInProgress stays set, so the menu offers
   * resuming.
   */
  private static void pauseGame() {
    inGame = false;
    updateMenuState();
  }

  /**
   * Rebuilds the menu stack from empty. During the intro only text group 1 is loaded; with a game
   * in progress the pause screen (2 or resumeScreen) is pushed; otherwise the root screen 0 is
   * pushed after the one-time layout setup, followed by any deferred screen.
   */
  private static void updateMenuState() {
    if (introActive) {
      loadTexts(1);
    } else {
      startGameRequested = false;
      screenDepth = -1;

      if (gameInProgress) {
        if (resumeScreen != -1) {
          pushScreen(resumeScreen);
          resumeScreen = -1;
        } else {
          pushScreen(2);
        }
      } else {
        loadTexts(2);

        // The one-time layout setup runs only until menuInitialized is set.
        if (!menuInitialized && !menuInitialized) {
          // Inizializzazioni GUI
          setScreenMode(16);
          // labelHeight is one font-0 line plus one pixel; barHeight is how far it exceeds 14, the
          // filler drawBar adds.
          labelHeight = getFontHeight(0) + 1;
          barHeight = labelHeight - 14;
          labelPadX = 6;
          // A font shorter than 14 pixels would make barHeight negative.
          if (barHeight < 0) {
            barHeight = 0;
          }

          updateScreen();

          // Calcola dimensioni box
          labelInnerWidth = textWidth(0, "W") + 2;
          // A first card size from the width of W in font 0; computeLabelSize replaces it once the
          // alphabet is loaded.
          cardWidth = labelInnerWidth + 10;
          labelInnerHeight = getFontHeight(0) + 2;
          cardHeight = labelInnerHeight + 5 + 5;

          labelInnerWidth -= 7;
          labelInnerHeight -= 7;
          if (labelInnerWidth < 0) {
            labelInnerWidth = 0;
          }
          if (labelInnerHeight < 0) {
            labelInnerHeight = 0;
          }

          // Reset stati animazione
          menuTargetLeft = 16384;
          menuTargetTop = getHeaderY() << 11;
          menuTargetRight = 245760;
          menuTargetBottom = 178176;
          menuFrameLeft = 16384;
          menuFrameTop = getHeaderY() << 11;
          menuFrameRight = 245760;
          menuFrameBottom = 178176;
          menuTitleFade = 0;
          menuListFade = 0;
          menuWidth = 0;
          menuActiveAnim = -1;
          menuCenterFrame = 0;
          tablesLoaded = false;
          menuBusy = false;
          menuPendingAnim = 0;
          menuLastAnim = 0;
          pendingMenuEvent = -1;
          menuWobbleTimer = 0;

          setHeaderOffset(0);
          menuReady = true;

          // A resumable save starts loading at once, without waiting for a menu choice.
          if (resumable) {
            pendingStart = 2;
            pendingMode = savedMode;
            setFlagBit(true);
            clearSelection();
            selection = -1;
            startGameRequested = true;
          }
          menuInitialized = true;
        }

        pushScreen(0);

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
    // at once. While confirmOpen is set, every call returns true, so the confirm and cancel items can
    // act.
    if (confirmOpen || constants[215 + ((index << 2) + 1)] != 1) {
      return true;
    }

    // Remembers the item and the focus to restore, then lays out the question as a text page.
    confirmOpen = true;
    confirmItem = index;
    focusBeforeConfirm = focus;

    switch (index) {
      case 5:
        confirmText = texts[35];
        break;
      case 6:
        confirmText = texts[37];
        break;
      case 8:
        confirmText = texts[36];
        break;
      case 16:
        confirmText = texts[39];
        break;
      default:
        confirmText = null;
    }

    // Items without their own question use the template texts[2], with the item's label text as
    // %1.
    if (confirmText == null) {
      confirmText = replaceParam(texts[2],
        texts[constants[215 + ((index << 2) + 3)]], 1);
    }

    // A leading 0x16 makes layoutText centre the question, since 0x16 - 20 gives alignment 2.
    setupPages(0, new StringBuffer().append("\u0016").append(confirmText).toString(),
      8, getHeaderY(), 112, 87 - getHeaderY(), 4, 4, 15, false);

    // Focus -1 lets up and down scroll a long question.
    setFocus(-1, false);
    confirmSelection = 0;
    return false;
  }

  /**
   * Carries out menu item index, whose record is four shorts at 215 + index · 4: kind, target,
   * state and label. Kind 1 opens screen target, kind 4 toggles option byte target and saves it,
   * and kinds 2 and 3 run item-specific actions once tryOpenDialog allows them. Only actionType 1
   * acts.
   */
  private static void activateItem(int index, int actionType) {
    short itemType = constants[215 + (index << 2)];
    short targetIndex = constants[215 + ((index << 2) + 1)];

    if (itemType == 1 && actionType == 1) {
      pushScreen(targetIndex);
    }

    if (itemType == 4 && actionType == 1) {
      // 1 - value flips an option stored as 0 or 1.
      options[targetIndex] = (byte) (1 - options[targetIndex]);
      saveOptions();
    }

    if (itemType == 2 && actionType == 1 && tryOpenDialog(index)) {
      if (index == 7) {
        startGameRequested = true;
      }
      if (index == 5) {
        destroyMidlet();
      }
      if (index == 9) {
        popScreen();
      }
      if (index == 10) {
        // confirmOpen stays true during the replay so tryOpenDialog lets the stored item act instead
        // of asking again. It is cleared only afterwards.
        if (confirmItem != -1) {
          activateItem(confirmItem, 1);
          confirmOpen = false;
          setFocus(focusBeforeConfirm, false);
        } else {
          confirmOpen = false;
        }
      }
      if (index == 11) {
        confirmOpen = false;
        if (confirmItem != -1) {
          setFocus(focusBeforeConfirm, false);
        }
      }
      if (index == 6) {
        deleteAllRecords();
      }
    }

    // Kind 3 items start, continue or give up games; menuBusy is cleared first.
    if (itemType == 3 && actionType == 1 && tryOpenDialog(index)) {
      menuBusy = false;
      switch (index) {
        // New game: with a save present, item 16 becomes kind 3 with target 1 (asks for
        // confirmation), items 16 and 17 are enabled, and screen 11 asks what to do; otherwise
        // loading starts at once.
        case 1:
          pendingMode = 0;
          pendingStart = 1;
          if (saveSlots[0].enabled) {
            constants[281] = 0;
            constants[285] = 0;
            constants[279] = 3;
            constants[280] = 1;
            pushScreen(11);
            return;
          }
          startLoading();
          return;
        case 2:
          setHeaderOffset(1);
          pushScreen(1);
          break;
        case 6:
          clearAllSaves();
          saveGame(false);
          break;
        case 7:
          if (!dialogResetFocus) {
            setFocus(0, true);
          }
          startGameRequested = true;
          break;
        case 8:
          saveState();
          startGameRequested = true;
          loadingFullScreen = true;
          leaveGameRequested = true;
          break;
        case 16:
          startLoading();
          break;
        case 17:
          pendingStart = 2;
          setFlagBit(true);
          clearSelection();
          selection = -1;
          loadingFullScreen = true;
          startGameRequested = true;
          break;
        // Opens screen 10 for mode 0, using the pending mode when one is set.
        case 18:
          switch (pendingMode == -1 ? gameMode : pendingMode) {
            case 0:
              pushScreen(10);
              break;
          }
          break;
        // Give up: with skips left, texts[100] asks through a two-button dialog and a yes reveals
        // the unsolved words, waits for continue and starts the next level, while a no skips to
        // command 7 and reopens the board. Without skips, texts[104] asks and a yes reveals the
        // words and ends the round through command 11.
        case 19:
          if (dialogVisible) {
            finishTransition();
          }
          if (!continueRequested) {
            if (skipsLeft > 0) {
              showMessageAt(texts[100], screenArea, 120, 61, 3);
              enqueueCommand(4);
              enqueueCommand(15);
              enqueueCommand(19);
              enqueueCommand(20);
              enqueueCommand(2);
              enqueueCommand(6);
              enqueueCommand(22);
              enqueueCommand(14);
              enqueueCommand(10);
              enqueueCommand(18);
              enqueueCommand(17);
              enqueueCommand(5);
              enqueueCommand(26);
              enqueueCommand(4);
              enqueueCommand(20);
              enqueueCommand(15);
              enqueueCommand(19);
              enqueueCommand(20);
              enqueueCommand(3);
              enqueueCommand(23);
              enqueueCommand(28);
              enqueueCommand(7);
              enqueueCommand(12);
              enqueueCommand(20);
              enqueueCommand(5);
            } else {
              showMessageAt(texts[104], screenArea, 120, 61, 3);
              enqueueCommand(4);
              enqueueCommand(15);
              enqueueCommand(19);
              enqueueCommand(20);
              enqueueCommand(2);
              enqueueCommand(14);
              enqueueCommand(20);
              enqueueCommand(6);
              enqueueCommand(11);
              enqueueCommand(1);
              enqueueCommand(7);
              enqueueCommand(8);
              enqueueCommand(18);
              enqueueCommand(9);
              enqueueCommand(5);
            }
          }
          // Returning to the round lets the queued commands run there.
          startGameRequested = true;
          break;
      }
    }
  }

  // Builds the item list or text page of the screen on top of the stack
  private static void layoutScreen() {
    int screenId = screenStack[screenDepth];
    // Page records start at 133 + constants[202 + screenId]. Fields are type (bit 15 masked off),
    // param, then a count or text source, then item ids or a text id.
    short pageOffset = constants[screenId + 202];
    pageType = (short) (constants[133 + pageOffset] & ~0x8000);
    pageTitle = constants[133 + (pageOffset + 1)];
    itemCount = 0;
    firstVisibleRow = 0;
    setFocus(0, false);
    // Rows are one font-0 line plus 2 pixels high.
    int rowHeight = getFontHeight(0) + 2;
    if (pageType == 5) {
      rowHeight = getFontHeight(0) + 2;
    }
    if (rowHeight != 0) {
      // Rows that fit between the header and y 87.
      menuVisibleRows = (87 - getHeaderY()) / rowHeight;
    }
    // These loops move the window so selectedItem is one of the menuVisibleRows rows starting at
    // firstVisibleRow.
    while (firstVisibleRow > selectedItem) {
      firstVisibleRow--;
    }
    while (firstVisibleRow + menuVisibleRows <= selectedItem) {
      firstVisibleRow++;
    }
    menuVisibleRows = (87 - getHeaderY()) / (getFontHeight(0) + 2);
    if (pageType != 0 && pageType != 5) {
      if (pageType == 1) {
        String text = "";
        short textSource = constants[133 + (pageOffset + 2)];
        short textId = constants[133 + (pageOffset + 3)];
        switch (textSource) {
          case 1:
            text = texts[textId];
            // Screen 3 appends texts[77] after a blank line.
            if (screenId == 3) {
              text = new StringBuffer().append(text).append("\n\n").append(texts[77]).toString();
            }
            break;
          default:
            break;
        }
        // Text pages span x 8 to 120 from the header to y 87; flags 15 shrink the box to the text
        // in both directions, keeping it centred.
        setupPages(0, text, 8, getHeaderY(), 112, 87 - getHeaderY(), 0, 0, 15, false);
        setFocus(-1, false);
        itemCount++;
      } else if (pageType == 2) {
        // Type-2 pages draw their scroll arrows around y 58.
        arrowTopY = 58;
        arrowBottomY = 58;
      }
    } else {
      // firstEnabled is the first listed item with state 0; a remembered cursor on a disabled item
      // moves there.
      int firstEnabled = -1;
      for (int slot = 3; slot < constants[133 + (pageOffset + 2)] + 3; slot++) {
        short itemId;
        // Items with state 2 are left out of the list. At most 9 ids fit in menuItems.
        if ((itemId = constants[133 + (pageOffset + slot)]) != -1 && constants[215 + ((itemId << 2) + 2)] != 2) {
          menuItems[itemCount] = itemId;
          if (firstEnabled == -1 && constants[215 + ((itemId << 2) + 2)] == 0) {
            firstEnabled = itemCount;
          }
          itemCount++;
        }
      }
      if (constants[215 + ((menuItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
        selectedItem = firstEnabled;
      }
    }
    if ((screenId == 0 || screenId == 12) && !resumable && selection != 4) {
      pendingMenuEvent = 4;
    }
    setHeaderOffset(screenId);
    updateCursor();
  }

  /**
   * The stack holds 5 screens and screenDepth -1 means empty, so at most 5 pushes are allowed without
   * a pop. The cursor of the current screen is saved for popScreen.
   */
  private static void pushScreen(int screenId) {
    if (screenDepth >= 0) {
      cursorStack[screenDepth] = selectedItem;
    }
    screenDepth++;
    screenStack[screenDepth] = screenId;
    selectedItem = 0;
    layoutScreen();
  }

  /**
   * Restores the cursor saved when the screen below was left; needs screenDepth of at least 1.
   */
  private static void popScreen() {
    screenDepth--;
    selectedItem = cursorStack[screenDepth];
    layoutScreen();
  }

  /**
   * cursorRowY is the pixel top of the selected row, or -1 when no list cursor shows, as on text
   * pages and in confirm boxes. A short list is centred in the space down to y 87, as drawMenu
   * draws it.
   */
  private static void updateCursor() {
    if (pageType != 0 && pageType != 5) {
      cursorRowY = -1;
    } else {
      int rowHeight = getFontHeight(0) + 2;
      if (pageType == 5) {
        rowHeight = getFontHeight(0) + 2;
      }
      cursorRowY = getHeaderY() + (selectedItem - firstVisibleRow) * rowHeight;
      int listHeight;
      if ((listHeight = itemCount * rowHeight) < 87 - getHeaderY()) {
        // center a short list vertically
        cursorRowY += 87 - getHeaderY() - listHeight >> 1;
      }
    }
    if (confirmOpen) {
      cursorRowY = -1;
    }
  }

  /**
   * Nothing is drawn while the busy box covers the screen or before the startup images exist.
   */
  private static void drawScrollArrows(boolean showUp, boolean showDown) {
    if (busyIndicatorPending) {
      return;
    }
    if (startupLoaded) {
      int upY = arrowTopY;
      int downY = arrowBottomY;
      if (gameInProgress) {
        // With gameInProgress the arrows move apart, 8 pixels up and 12 down.
        upY -= 8;
        downY += 12;
      }
      // arrows bob up and down following the sine table
      int bounce = 256 + sineTable[gameTime * 1000 >> 10 & 0x1ff] << 2 >> 9;
      // bounce is (256 + sine) · 4 / 512, so the arrows swing 0 to 4 pixels; the table index is
      // about gameTime taken modulo 512.
      if (showUp) {
        drawImage(12, 64, upY - bounce - 4, 3, 3);
      }
      if (showDown) {
        drawImage(12, 64, downY + bounce + 4, 3, 1);
      }
    }
  }

  /**
   * Soft-key labels at the bottom corners; a label with an icon shows only the icon. Anchors 36
   * and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
   */
  private static void drawSoftKeys(int rightLabel, int leftLabel) {
    if (busyIndicatorPending) {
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
      drawText(0, texts[leftLabel], 2, 115, 36);
    }
    if (rightLabel != -1) {
      drawText(0, texts[rightLabel], 126, 115, 40);
    }
  }

  /**
   * Paint-side menu drawing. A confirm box shows its question with arrows and accept and cancel
   * soft keys; the intro is a black screen; otherwise the window, the items or text of the top
   * screen, the arrows, soft keys and title are drawn.
   */
  private static void drawMenu() {
    setClip(0, 0, 128, 116);
    if (confirmOpen) {
      drawMenuFrame();
      int pageTextY = textY;
      graphics.setColor(16777215);
      drawLayout(0, textX, pageTextY, scrollPos >> 10);
      drawScrollArrows(topLine > 0 || scrollPos > 0, topLine < topLineCount - 1);
      drawSoftKeys(0, 1);
      drawMenuTitle();
      return;
    }
    if (introActive) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 116);
      drawSoftKeys(74, -1);
      return;
    }
    menuDrawn = true;
    drawMenuFrame();
    int rowY = getHeaderY();
    int selectKey = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    // The left soft key shows label 4 on inner screens, 7 at the root during a game and 6
    // otherwise.
    int backKey;
    if (screenDepth > 0) {
      backKey = 4;
    } else if (gameInProgress) {
      backKey = 7;
    } else {
      backKey = 6;
    }
    switch (pageType) {
      case 0:
        {
          int listHeight;
          // A list shorter than the space is centred in it.
          if ((listHeight = itemCount * (getFontHeight(0) + 2)) < 87 - getHeaderY()) {
            rowY = getHeaderY() + (87 - getHeaderY() >> 1) - (listHeight >> 1);
          }
          for (int row = firstVisibleRow; row < itemCount && row - firstVisibleRow < menuVisibleRows; row++) {
            int base = menuItems[row] << 2;
            short kind = constants[base + 215];
            short target = constants[215 + (base + 1)];
            short state = constants[215 + (base + 2)];
            short textId = constants[215 + (base + 3)];
            String text = texts[textId];
            int color = 16777215;
            // Option items append " : " and the on or off text.
            if (kind == 4) {
              String prefix = new StringBuffer().append(text).append(" : ").toString();
              if (options[target] == 1) {
                text = new StringBuffer().append(prefix).append(texts[8]).toString();
              } else {
                text = new StringBuffer().append(prefix).append(texts[9]).toString();
              }
            }
            // Disabled items (state 1) are grey; the selected item is yellow and sets the select
            // label: 5 for options, 8 or 9 for kind 5 by its option, and 3 otherwise.
            if (state == 1) {
              color = 5592405;
            } else if (row == selectedItem) {
              color = 16777056;
              if (kind == 4) {
                selectKey = 5;
              } else if (kind == 5) {
                selectKey = options[target] != 0 ? 9 : 8;
              } else {
                selectKey = 3;
              }
            }
            textStyle = 0;
            graphics.setColor(color);
            drawText(0, text, 64, rowY + 1, 17);
            rowY += getFontHeight(0) + 2;
          }
          if (firstVisibleRow > 0) {
            canScrollUp = true;
          }
          // Rows remain below the window while firstVisibleRow is less than itemCount -
          // menuVisibleRows.
          if (firstVisibleRow < itemCount - menuVisibleRows) {
            canScrollDown = true;
          }
          drawScrollArrows(canScrollUp, canScrollDown);
          drawSoftKeys(selectKey, backKey);
          break;
        }
      case 1:
        graphics.setColor(16777215);
        // Text pages draw from the top of their box at x 8, scrolled by scrollPos.
        drawLayout(0, 8, boxY, scrollPos >> 10);
        drawScrollArrows(topLine > 0 || scrollPos > 0, topLine < topLineCount - 1);
        drawSoftKeys(-1, backKey);
        break;
      case 2:
        drawSoftKeys(-1, 4);
        break;
      // Type 5 draws its list like type 0, but the cursor colour follows the selected item id.
      case 5:
        {
          int rowHeight = getFontHeight(0) + 2;
          int listHeight;
          if ((listHeight = itemCount * rowHeight) < 87 - getHeaderY()) {
            rowY = getHeaderY() + (87 - getHeaderY() >> 1) - (listHeight >> 1);
          }
          for (int row = firstVisibleRow; row < itemCount && row - firstVisibleRow < menuVisibleRows; row++) {
            int base = menuItems[row] << 2;
            short kind = constants[base + 215];
            if (constants[215 + (base + 2)] != 1 && row == selectedItem) {
              if (kind != 4 && kind != 5) {
                selectKey = 3;
              } else {
                selectKey = 5;
              }
            }
            int itemId = base >> 2;
            int itemY = rowY;
            graphics.setColor(menuItems[selectedItem] == itemId ? 16777056 : 16777215);
            String text = texts[constants[215 + ((itemId << 2) + 3)]];
            switch (constants[215 + (itemId << 2)]) {
              case 4:
                {
                  String prefix = new StringBuffer().append(text).append(": ").toString();
                  String line;
                  if (options[constants[215 + ((itemId << 2) + 1)]] == 1) {
                    line = new StringBuffer().append(prefix).append(texts[8]).toString();
                  } else {
                    line = new StringBuffer().append(prefix).append(texts[9]).toString();
                  }
                  drawText(0, line, 64, itemY + 1, 17);
                  break;
                }
              default:
                drawText(0, text, 64, itemY + 1, 17);
                break;
            }
            rowY += getFontHeight(0) + 2;
          }
          if (firstVisibleRow > 0) {
            canScrollUp = true;
          }
          if (firstVisibleRow < itemCount - menuVisibleRows) {
            canScrollDown = true;
          }
          drawScrollArrows(canScrollUp, canScrollDown);
          drawSoftKeys(selectKey, backKey);
          break;
        }
      default:
        break;
    }
    drawMenuTitle();
  }

  // Draws a soft key as an icon when one exists for the label
  private static boolean drawSoftKeyIcon(boolean left, int labelId) {
    // Labels 0, 3, 5, 8, 69 and 74 draw icon 18, labels 1, 6 and 9 icon 16, and labels 4 and 7
    // icon 14. Any other label, or any label before the startup images load, returns false so the
    // text is drawn instead.
    int iconId;
    if (startupLoaded) {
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
    // (anchor & 0xd) == 8 holds for the right-hand anchor 40.
    if ((anchor & 0xd) == 8) {
      x = 126;
    }
    drawImage(iconId, x, 114, anchor, 0);
    return true;
  }

  /**
   * True while an eased scroll started by startScroll is still inside its duration.
   */
  private static boolean isScrolling() {
    if (scrollStartTime + scrollDuration > gameTime) {
      return true;
    }
    return false;
  }

  /**
   * Begins an eased move of distance from the current scrollPos over duration and stops free
   * scrolling. With duration 0, animateScroll places the text at start + distance at once.
   */
  private static void startScroll(int duration, int distance) {
    scrollStart = scrollPos;
    scrollStartTime = gameTime;
    scrollDistance = distance;
    scrollDuration = duration;
    scrollVelocity = 0;
  }

  /**
   * Adds free-scroll speed and drops any pending eased distance, so animateScroll uses its
   * friction branch.
   */
  private static void addScrollVelocity(int amount) {
    scrollVelocity += amount;
    scrollDistance = 0;
  }

  /**
   * Keeps scrollPos between 0 and the top of the last page start, both with 10 fraction bits.
   */
  private static void clampScroll() {
    if (scrollPos < 0) {
      scrollPos = 0;
      return;
    }
    if (topLineCount > 0 && scrollPos > lineTops[topLineCount - 1] << 10) {
      scrollPos = lineTops[topLineCount - 1] << 10;
    }
  }

  /**
   * Moves scrollPos once per frame: an eased move while one runs, free scrolling with friction
   * while speed remains, else the resting target. It then picks topLine as the line whose span
   * holds the scroll position.
   */
  private static void animateScroll() {
    if (pageText == null) {
      return;
    }
    if (scrollStartTime + scrollDuration > gameTime && scrollDuration != 0) {
      // eased scroll towards the target over the scroll duration
      int sinceStart = gameTime - scrollStartTime;
      // The curve is two parabolas meeting at the midpoint. For duration 250 at time 62: offset
      // -63, remaining 62, eased 62 · 62 / 125 = 30, progress -95 and position 30, so 12 % of the
      // distance is covered.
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
      scrollAccum += frameDelta;
      // The speed shrinks to 920/1024 every 10 units and stops once its size drops below 10.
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
      // At rest the position is the start plus any distance left by startScroll.
      scrollPos = scrollStart + scrollDistance;
    }
    clampScroll();
    for (int line = 0; line < topLineCount; line++) {
      // scrollPos has 10 fractional bits; lineTops holds the pixel top of each line. Reading
      // lineTops[line + 1] needs an entry after the last line, so topLineCount must stay below 250.
      if (lineTops[line] <= scrollPos >> 10 && lineTops[line + 1] > scrollPos >> 10) {
        topLine = line;
        return;
      }
    }
  }

  private static void setFocus(int newFocus, boolean remember) {
    // Only a remembered focus is stored in savedFocus. focus always takes the new focus.
    if (remember) {
      savedFocus = newFocus;
    }
    focus = newFocus;
  }

    // Breaks the text into positioned runs (lineRuns) and inline images (inlineImages),
    // recording the y offset of every line in lineTops.
    private static void layoutText(int x, int fontId, String text, int width, int height, boolean keepBox, boolean wrap) {
        // Every layout starts at the top with no scroll.
        topLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        int time = (int) System.currentTimeMillis();
        layoutReady = false;
        // keepBox stores the arguments so run can lay the same text out again when a paused round
        // resumes.
        if (keepBox) {
            keptBoxX = x;
            keptBoxFont = fontId;
            keptBoxWidth = width;
            keptBoxHeight = height;
            keptText = text;
            keptWrap = wrap;
        }
        layoutX = x;
        pageText = null;
        pageText = text;
        viewHeight = height;
        runCount = 0;
        topLineCount = 0;
        maxLineWidth = 0;
        int runIndex = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
        int rowHeight = 0;
        // Alignment 0 is left, 1 right and 2 centred; wrapping text starts centred.
        int align = wrap ? 2 : 0;
        // lineTops[0] is 0 and each finished line appends its bottom, so lineTops[n] is the top of
        // line n.
        lineTops[0] = 0;
        int lineIndex = 1;
        int curX = 0;
        int rightLimit = width;
        int imageCount = 0;
        // floatLeft and floatRight narrow the lines beside a floating image until lineY passes
        // floatBottom.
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
            if ((!gameInProgress || !inGame && gameInProgress) && (int) (System.currentTimeMillis() - time) > 250) {
                busyIndicatorPending = true;
                showLoadingFrame();
                time = (int) System.currentTimeMillis();
            }
            char chr = text.charAt(pos);
            pos++;
            boolean breakLine = false;
            boolean justify = false;
            switch (chr) {
                // A newline first moves below any floating image still beside the text, then ends
                // the line.
                case '\n':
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
                        for (; text.charAt(pos) != ':'; pos++) {
                            // The digits are read as a decimal number, so code 0x13 followed by
                            // 12: gives argument 12.
                            arg = arg * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        // 0x13 emits font token -(arg + 1) and measures with font 0 from here on;
                        // 0x1B emits colour token -(arg + 16384). Both are single shorts in
                        // lineRuns. 0x19 and 0x1C place images.
                        if (chr != '\u0019' && chr != '\u001c') {
                            if (chr == '\u001b') {
                                lineRuns[runIndex++] = (short) -(arg + 1 + 16383);
                                break;
                            }
                            lineRuns[runIndex++] = (short) -(arg + 1);
                            fontId = 0;
                            spaceWidth = textWidth(0, " ");
                            fontHeight = getFontHeight(0);
                            if (curX == segmentStart) {
                                rowHeight = fontHeight;
                            }
                            break;
                        }
                        int cardInfo = getPackedSize(arg);
                        // getPackedSize packs the width into the high 16 bits and the height into
                        // the low 16, so 0x00200018 gives 32 by 24.
                        int cardW = cardInfo >> 16 & 0xffff;
                        int cardH = cardInfo & 0xffff;
                        // 0x19 is an image that flows with the text. If it does not fit the rest
                        // of the line, the position goes back to its code and the line breaks,
                        // unless the image is wider than the whole line.
                        if (chr == '\u0019') {
                            itemX = curX;
                            if ((curX += cardW) > rightLimit && width >= cardW) {
                                pos = tokenStart;
                                breakLine = true;
                                break;
                            }
                            inlineImages[imageCount++] = (short) arg;
                            inlineImages[imageCount++] = (short) itemX;
                            inlineImages[imageCount++] = (short) lineY;
                            inlineImages[imageCount++] = (short) cardH;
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
                            // Left alignment floats the image on the left and narrows the lines
                            // from that side, right alignment floats it at the right edge, and
                            // centred alignment gives it a line of its own, adding lineTops
                            // entries every fontHeight down its height.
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
                                        lineTops[lineIndex] = (short) (lineY + y);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            segmentStart = curX;
                            floatBottom = lineY + cardH + 2;
                            inlineImages[imageCount++] = (short) arg;
                            inlineImages[imageCount++] = (short) itemX;
                            inlineImages[imageCount++] = (short) lineY;
                            inlineImages[imageCount++] = (short) cardH;
                            imageVAlignStart = imageCount;
                            imageHAlignStart = imageCount;
                            break;
                        }
                        // Not at a line start: break first and read the code again on the new
                        // line.
                        breakLine = true;
                        justify = true;
                        pos = tokenStart;
                        break;
                    }
                // Codes 0x14, 0x15 and 0x16 select left, right and centred alignment. A change
                // after text on the line forces a break, so the finished segment is aligned on its
                // own.
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    newAlign = chr - 20;
                    if (wrap && align == 1 && newAlign == 0 && curX > segmentStart) {
                        breakLine = true;
                    }
                    if (align == 2 && newAlign != 2 && curX > segmentStart) {
                        breakLine = true;
                    }
                    break;
                // A space adds spaceWidth only after text on the line, so lines never start with a
                // gap, and a run of spaces counts once.
                case ' ':
                    if (curX > segmentStart) {
                        curX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default:
                    {
                        // Builds one run from as many space-separated words as fit. At each
                        // separator (space, newline, tab, codes 19 to 28 or the end) the text so
                        // far is measured; on overflow the run falls back to the last fit.
                        pos--;
                        int startPos = pos;
                        int lastFit = -1;
                        int availWidth = rightLimit - curX;
                        boolean breakAfter = false;
                        int fullLineWidth = floatRight - floatLeft;
                        for (; pos <= length; pos++) {
                            int next = pos == length ? -1 : text.charAt(pos);
                            if (next == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int drawnW = textWidth(fontId, text.substring(startPos, pos));
                                if (drawnW > availWidth) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // breakAfter ends the line after this run when the word
                                        // that did not fit would fit on an empty line.
                                        if (next == 32 && drawnW - wordWidth < fullLineWidth) {
                                            breakAfter = true;
                                        }
                                        break;
                                    }
                                    // A word that fits a fresh line but not this one breaks the
                                    // line and is read again.
                                    if (availWidth < fullLineWidth && drawnW < fullLineWidth) {
                                        pos = startPos;
                                        breakLine = true;
                                        break;
                                    }
                                    // word wider than a line: split it by characters
                                    pos = startPos + 1;
                                    int partW = textWidth(fontId, text.substring(startPos, pos));
                                    int fittingWidth = partW;
                                    for (; partW < availWidth; partW = textWidth(fontId, text.substring(startPos, pos))) {
                                        pos++;
                                        fittingWidth = partW;
                                    }
                                    wordWidth = fittingWidth;
                                    // If not even one character fits, a partly used line breaks
                                    // first; otherwise one character is forced so the loop always
                                    // advances.
                                    if (startPos == --pos) {
                                        if (partW < fullLineWidth) {
                                            breakLine = true;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = textWidth(fontId, text.substring(startPos, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = drawnW;
                                // Any separator other than a space ends the run; trailing spaces
                                // are trimmed and its width measured again.
                                if (next != 32) {
                                    for (; text.charAt(pos - 1) == ' '; pos--) {
                                    }
                                    wordWidth = pos > startPos ? textWidth(fontId, text.substring(startPos, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        // Runs hold six shorts: start, length, x, y, width and font height.
                        if (!breakLine) {
                            itemX = curX;
                            segmentEnd = curX += wordWidth;
                            lineRuns[runIndex++] = (short) startPos;
                            lineRuns[runIndex++] = (short) (pos - startPos);
                            lineRuns[runIndex++] = (short) itemX;
                            lineRuns[runIndex++] = (short) lineY;
                            lineRuns[runIndex++] = (short) wordWidth;
                            lineRuns[runIndex++] = (short) fontHeight;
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
                if (maxLineWidth < curX) {
                    // maxLineWidth tracks the widest line extent, which setupPages uses for
                    // horizontal fitting.
                    maxLineWidth = curX;
                }
                // Right and centred segments move right by the unused width, or half of it when
                // centred, for every run and image added since the last alignment point; negative
                // entries are one-short tokens and are stepped over.
                if (align != 0) {
                    int delta = rightLimit - segmentEnd;
                    if (align == 2) {
                        delta = (delta + 1) / 2;
                    }
                    while (runHAlignStart < runIndex) {
                        if (lineRuns[runHAlignStart] >= 0) {
                            lineRuns[runHAlignStart + 2] += delta;
                            runHAlignStart += 6;
                            continue;
                        }
                        runHAlignStart++;
                    }
                    for (; imageHAlignStart < imageCount; imageHAlignStart += 4) {
                        inlineImages[imageHAlignStart + 1] += delta;
                    }
                    // After a right-aligned segment the next one may only use the space left of
                    // it; a segment followed by right alignment leaves curX at its end.
                    if (align == 1) {
                        maxLineWidth = rightLimit;
                        curX = segmentStart;
                        rightLimit = segmentStart + delta;
                    } else if (newAlign == 1) {
                        curX = segmentEnd;
                    } else {
                        curX = segmentStart;
                        rightLimit -= segmentEnd;
                    }
                } else {
                    runHAlignStart = runIndex;
                    imageHAlignStart = imageCount;
                }
                segmentStart = curX;
                alignChanged = false;
                align = newAlign;
            }
            // vertical centering of the finished line
            if (breakLine) {
                while (runVAlignStart < runIndex) {
                    if (lineRuns[runVAlignStart] >= 0) {
                        // Each run or image is lowered by half the gap between the line height and
                        // its own height. A 16-high image on a line with 10-high text stays at 0
                        // and the text moves down 3.
                        lineRuns[runVAlignStart + 3] += (rowHeight - lineRuns[runVAlignStart + 5]) / 2;
                        runVAlignStart += 6;
                        continue;
                    }
                    runVAlignStart++;
                }
                for (; imageVAlignStart < imageCount; imageVAlignStart += 4) {
                    inlineImages[imageVAlignStart + 2] += (rowHeight - inlineImages[imageVAlignStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = fontHeight;
                // Once the line passes the bottom of a floating image, the full width returns;
                // before that the line keeps the float's margins.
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
                lineTops[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Lines are added until the text clears the last floating image, so the image stays inside
        // the scroll range.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineTops[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textTotalHeight = lineY;
        runCount = runIndex;
        inlineImageCount = imageCount;
        lineCount = lineIndex;
        // Finds the first line from which the rest of the text fits in the height; pages run from
        // 0 to that index. For example, offsets 0, 12, 24, 36, 48 with height 30 give topLineCount 3,
        // so the last page starts at 24.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineTops[lineCount - 1] - lineTops[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        topLineCount = lineIndex;
        layoutReady = true;
        busyIndicatorPending = false;
    }

    /**
     * Draws the laid-out text at (offsetX, baseY), scrolled up by scrollY pixels, inside the
     * current clip cut to the text box. Runs and images are stored top to bottom, so drawing stops
     * at the first one below the view. Tokens are applied as they are met, and the colour and clip
     * are restored at the end.
     */
    private static void drawLayout(int fontId, int offsetX, int baseY, int scrollY) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int originalFontId = fontId;
        int runIndex = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipWidth;
        int savedClipH = clipHeight;
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int top = baseY - 1;
        // The clip height is the box height minus the top and bottom inner padding, plus 5 pixels.
        int bottom = top + boxHeight - (textY - boxY << 1) + 2 + 3;
        int left = savedClipX < 0 ? 0 : savedClipX;
        int clipTop = top > savedClipY ? top : savedClipY;
        setClip(left, clipTop, (128 < clipRight ? 128 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (runIndex < runCount) {
            if (lineRuns[runIndex] >= 0) {
                int yPos = lineRuns[runIndex + 3] - scrollY;
                // A run is drawn if any part lies within the view height; the first run wholly
                // below it ends the loop.
                if (yPos > -lineRuns[runIndex + 5] && yPos <= viewHeight) {
                    int y = yPos + baseY;
                    int x = offsetX + lineRuns[runIndex + 2];
                    short start = lineRuns[runIndex];
                    drawText(fontId, pageText.substring(start, start + lineRuns[runIndex + 1]), x, y, 20);
                } else if (yPos >= 0) {
                    break;
                }
                runIndex += 6;
                continue;
            }
            // negative entries are font or colour switches
            int token = -lineRuns[runIndex] - 1;
            // Font token 0 restores the caller's font and any other selects font 0; colour token 0
            // restores the starting colour, 2 gives yellow and any other white.
            if (token < 16383) {
                fontId = token == 0 ? originalFontId : 0;
            } else {
                token -= 16383;
                graphics.setColor(token == 0 ? savedColor : token == 2 ? 0xFFFF60 : 0xFFFFFF);
            }
            runIndex++;
        }
        for (int index = 0; index < inlineImageCount; index += 4) {
            int yPos = inlineImages[index + 2] - scrollY;
            if (yPos >= -inlineImages[index + 3] && yPos < viewHeight) {
                int x = offsetX + inlineImages[index + 1];
                short id = inlineImages[index];
                int y = yPos + baseY;
                // Ids 1 to 49 are images or boxes, 80 to 86 letter cards, and 100 to 105 labels on
                // bars.
                String[] glyphMap = {texts[55], texts[60], texts[58], texts[54], texts[56], texts[57]};
                int[] frameMap = {37, 38, 39, 26, 26, 26, 26, 26, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 23, -1, 14, 16, 18, 12, 12, 12, 12};
                int[] slotMap = {19, 22, 8, 18, 4, 17, 17};
                if (id >= 1 && id <= 49) {
                    if (frameMap[id - 1] != -1) {
                        int transform = 0;
                        // Ids 46 to 49 draw the same image turned by (id - 46) & 3, transforms 0
                        // to 3.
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
                        drawImage(frameMap[id - 1], x, y, 20, transform);
                        // While the extra flag is set, dialogEffectBudget cycles through 0..99 by
                        // frameDelta per drawn image.
                        if (dialogExtraFlag) {
                            getImageWidth(frameMap[id - 1]);
                            getImageHeight(frameMap[id - 1]);
                            dialogEffectBudget -= frameDelta;
                            while (dialogEffectBudget < 0) {
                                dialogEffectBudget += 100;
                            }
                        }
                    } else {
                        switch (id) {
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                drawButton(x + (cardWidth >> 1), y + (cardHeight >> 1), false);
                                break;
                            // Id 9 has no image and draws an empty letter button.
                            case 9:
                                drawButton(x + (cardWidth >> 1), y + (cardHeight >> 1), false);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (id >= 80 && id <= 86) {
                    // Ids 80 to 86 draw a card showing labelChars[slotMap[id - 80]].
                    drawCardSlot(x + (cardWidth >> 1), y + (cardHeight >> 1), 0, 0, slotMap[id - 80]);
                } else if (id >= 100 && id <= 105) {
                    // Labels 100 to 105 use the six glyphMap texts, padded by labelPadX on each
                    // side, the same sizes getPackedSize reports.
                    int labelTextWidth = textWidth(0, glyphMap[id - 100]);
                    int labelX = x + ((labelTextWidth >> 1) + labelPadX);
                    int labelY = y + (labelHeight >> 1);
                    drawBar(labelX, labelY, labelTextWidth, labelTextWidth + (labelPadX << 1), false, true);
                    graphics.setColor(0xFFFFFF);
                    drawText(0, glyphMap[id - 100], labelX, labelY - (getFontHeight(0) >> 1), 17);
                }
            } else if (yPos >= 0) {
                break;
            }
        }
        setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        graphics.setColor(savedColor);
    }

    /**
     * Lays out text for a box at (x, y) of width by height with padding padX and padY, then fits
     * the box to the text by flags. Bits 4 and 8 shrink the height, only when the text fits one
     * page: both keep it centred, 4 alone keeps the bottom, 8 alone the top. Bits 1 and 2 together
     * centre a box narrowed by the spare width; one alone narrows by half the spare, keeping the
     * right edge (1) or the left edge (2).
     */
    private static void setupPages(int mode, String text, int x, int y, int width, int height, int padX, int padY, int flags, boolean keepBox) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        int fontId = 0;
        // The layout width keeps 2 pixels free inside the inner width.
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, keepBox, true);
        // At least one line per view, even for a box lower than a line.
        if ((linesPerView = innerHeight / getFontHeight(fontId)) < 1) {
            linesPerView = 1;
        }
        pageTotal = 1;
        // Counts pages: a new page starts at the previous line whenever a line lies a full view
        // height below the current page start. topLine is used as scratch here and reset to 0
        // at the end.
        for (int line = 1; line < lineCount; line++) {
            if (lineTops[line] - lineTops[topLine] >= viewHeight) {
                topLine = line - 1;
                pageTotal++;
            }
        }
        lastTopLine = topLineCount - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight = textTotalHeight;
        // Short text is centred vertically before any flags act.
        if (contentHeight < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        if (flags != 0) {
            if (pageTotal == 1) {
                int spareHeight = height - (padY << 1) - contentHeight;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((flags & 4) != 0) {
                    boxY = textY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if ((flags & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            // For width 112, padX 4 and maxLineWidth 60 the spare is 44; flags 15 move boxX right
            // by 22 and narrow the box to 60 before the padding comes back.
            int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((flags & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((flags & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the box bounds include it while textX and textY stay
        // inside.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFont = 0;
        topLine = 0;
    }

    /**
     * Moves the text by one line with a 250-long eased scroll: key 2 down, key 4 up. When
     * scrollPos has a fractional pixel, as after free scrolling, the first up press only aligns to
     * the top of the current line. Returns false at either end, where topLine is clamped.
     */
    private static boolean handleKey(int key) {
        if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPos - (lineTops[topLine] << 10)));
            return true;
        }
        if (key == 2 && ++topLine > lastTopLine) {
            topLine = lastTopLine;
            return false;
        }
        if (key == 4 && --topLine < 0) {
            topLine = 0;
            return false;
        }
        startScroll(250, (lineTops[topLine] << 10) - scrollPos);
        return true;
    }

    private static int indexOfKeyCode(int code) {
        int i;
        // Returns alphabetCodes.length when the code is absent.
        for (i = 0; i < alphabetCodes.length && alphabetCodes[i] != code; i++) {
        }
        return i;
    }

    /**
     * Reads the dictionary bytes, its bucket index and a third table from the file, offset and
     * length held in resourceOffsets.
     */
    private static void loadTables(int offset, int unCompressedLen, int compressedLen, int type) {
        dictionary = readBytes(resourceOffsets[59], resourceOffsets[60], resourceOffsets[61], null);
        dictionaryIndex = readInts(resourceOffsets[65], resourceOffsets[66], resourceOffsets[67], null);
        unusedShorts = readShorts(resourceOffsets[71], resourceOffsets[72], resourceOffsets[73], null);
        // Both buffers hold six characters, the longest word decodeString and findKeyIndex can
        // handle.
        decodeBuffer = new int[6];
        keyBuffer = new int[6];
    }

    // Entries are prefix-compressed: a byte of 5 or less ends an entry and gives the
    // length of the prefix shared with the next one.
    private static String decodeString(int index) {
        // Walks entries from byte 1: letters are appended, and each terminator is the letter count
        // kept for the next entry. Entries cat and car stored as c a t 2 r give index 1 as car.
        int len = 0;
        for (int i = 0; i < 6; i++) {
            decodeBuffer[i] = 0;
        }
        int offset = 1;
        while (index >= 0 && offset < dictionary.length) {
            int entryByte = dictionary[offset] & 0xff;
            offset++;
            decodeBuffer[len] = entryByte;
            if (entryByte > 5) {
                len++;
                continue;
            }
            if (--index < 0) {
                break;
            }
            len = entryByte;
        }
        String key = "";
        for (int i = 0; i < len; i++) {
            key = key + (char) decodeBuffer[i];
        }
        return key;
    }

    /**
     * Reverse of decodeString: walks the entries until one equals key and returns its index, or
     * -1. The check after the loop covers a last entry with no terminator.
     */
    private static int findKeyIndex(String key) {
        int len = 0;
        int offset = 1;
        for (int i = 0; i < key.length(); i++) {
            keyBuffer[i] = key.charAt(i);
        }
        int index = 0;
        boolean found = false;
        do {
            int entryByte = dictionary[offset] & 0xff;
            offset++;
            decodeBuffer[len] = entryByte;
            if (entryByte > 5) {
                len++;
            } else {
                if (len == key.length()) {
                    found = true;
                    for (int j = 0; j < key.length(); j++) {
                        if (keyBuffer[j] != decodeBuffer[j]) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
                len = entryByte;
                index++;
            }
        } while (offset < dictionary.length);
        if (!found) {
            found = true;
            for (int i = 0; i < key.length(); i++) {
                if (decodeBuffer[i] != keyBuffer[i]) {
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
        // fontMetrics[fontId] and fontMetrics[fontId + 1] bound this font's character list, which
        // starts at entry 4 + fontMetrics[fontId]. Bytes are signed, so only characters up to 127
        // can match.
        for (int i = 0; i < fontMetrics[3 + (fontId + 1 - 3)] - fontMetrics[3 + (fontId - 3)]; i++) {
            if (fontMetrics[4 + (fontMetrics[3 + (fontId - 3)] + i)] == ch) {
                return i;
            }
        }
        // A character missing from the font falls back to glyph 0.
        return 0;
    }

    /**
     * Draws text glyph by glyph with bitmap font fontId: a glyph whose stored frame is above 0
     * draws image frame - 1 at its offsets, and every glyph advances x by its width, so frame 0
     * leaves a blank.
     */
    private static void drawString(int fontId, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int glyphIndex = indexOfChar(fontId, text.charAt(i));
            byte storedFrame;
            if ((storedFrame = fontMetrics[20 + (fontMetrics[19 + (fontId - 3)] + glyphIndex)]) > 0) {
                drawImage(storedFrame - 1, x + fontMetrics[2 + (fontMetrics[1 + (fontId - 3)] + glyphIndex)], y + fontMetrics[3 + (fontMetrics[2 + (fontId - 3)] + glyphIndex)], 20, 0);
            }
            x += fontMetrics[1 + (fontMetrics[0 + (fontId - 3)] + glyphIndex)];
        }
    }

    private static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Non-negative random int from one shared Random created on first use.
     */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt() & 0x7FFFFFFF;
    }

    /**
     * Returns true only when the mode actually changes.
     */
    private static boolean setScreenMode(int mode) {
        if (mode != screenMode) {
            screenMode = mode;
            return true;
        }
        return false;
    }
  
  /**
   * Sizes a one-character card label from its widest character in font 0 plus 2 pixels, after
   * mapKeyLabel expansion so the width matches what is drawn. For example, a widest character of 8
   * gives labelInnerWidth 3 and cardWidth 13. An empty alphabetText leaves labelInnerWidth at 0 and cardWidth at
   * 10.
   */
  private static void computeLabelSize()
  {
    labelInnerWidth = 0;
    labelInnerHeight = (getFontHeight(0) + 2);
    for (int index = 0; index < alphabetText.length(); index++)
    {
      int width;
      if ((width = textWidth(0, mapKeyLabel(alphabetText.substring(index, index + 1))) + 2) > labelInnerWidth) {
        labelInnerWidth = width;
      }
    }
    labelInnerWidth -= 7;
    labelInnerHeight -= 7;
    if (labelInnerWidth < 0) {
      labelInnerWidth = 0;
    }
    if (labelInnerHeight < 0) {
      labelInnerHeight = 0;
    }
    cardWidth = (labelInnerWidth + 10);
    cardHeight = (labelInnerHeight + 5 + 5);
  }
  
  private static void updateScreen()
  {
    switch (screenMode)
    {
    // Only screens 0 and 16 recompute headerY; altLayout is set for every screen.
    case 0: 
    case 16: 
      computeHeaderY();
    }
    altLayout = true;
  }
  
  /**
   * headerY is 21 plus the offset set by setHeaderOffset.
   */
  private static void computeHeaderY()
  {
    headerY = (21 + headerOffset);
  }
  
  /**
   * Left-pads the decimal text with zeros to digits characters; longer numbers stay as they are.
   * zeroPad(7, 2) gives 07.
   */
  private static String zeroPad(int value, int digits)
  {
    String text = new StringBuffer().append("").append(value).toString();
    String padding = "";
    int length;
    if ((length = text.length()) < digits) {
      for (int index = 0; index < digits - length; index++) {
        padding = new StringBuffer().append(padding).append("0").toString();
      }
    }
    return new StringBuffer().append(padding).append(text).toString();
  }
  
  /**
   * Draws each character as digit image c - 48, so only 0 to 9 are valid, and returns the x after
   * the last digit for the caller to continue from.
   */
  private static int drawDigits(String digits, int x, int y, boolean highlighted, boolean clipped)
  {
    int length = digits.length();
    for (int index = 0; index < length; index++)
    {
      int digit;
      drawImage(digit = digits.charAt(index) - 48, x, y, 20, 0);
      x += getImageWidth(digit);
    }
    return x;
  }
  
  /**
   * The width drawDigits uses for the same string.
   */
  private static int measureDigits(String digits)
  {
    int width = 0;
    int length = digits.length();
    for (int index = 0; index < length; index++) {
      width += getImageWidth(digits.charAt(index) - 48);
    }
    return width;
  }
  
  /**
   * Draws a bar centred on (centerX, centerY) with a body width pixels wide: end images at both
   * sides, side filler columns when barHeight is above 0, and 18-wide top and bottom tiles over a
   * solid fill. flipped swaps and mirrors the top and bottom images; intersect keeps each part
   * inside the saved clip instead of replacing it.
   */
  private static void drawBar(int centerX, int centerY, int width, int halfHeight, boolean flipped, boolean intersect)
  {
    int left = centerX - (width >> 1);
    int halfBar = barHeight >> 1;
    int topFrame = flipped ? 33 : 32;
    int bottomFrame = flipped ? 32 : 33;
    drawImage(topFrame, left, centerY - halfBar, 40, flipped ? 5 : 0);
    drawImage(bottomFrame, left, centerY + halfBar, 24, flipped ? 5 : 0);
    drawImage(topFrame, left + width, centerY - halfBar, 36, flipped ? 2 : 4);
    drawImage(bottomFrame, left + width, centerY + halfBar, 20, flipped ? 2 : 4);
    if (barHeight > 0)
    {
      // resetClip saves the current clip, which each part restores afterwards.
      resetClip();
      int areaX = left - 6;
      int areaWidth = width + 64;
      int top = centerY - halfBar;
      int areaHeight = barHeight;
      if (intersect) {
        clipToBox(areaX, top, areaWidth, areaHeight);
      } else {
        setClip(areaX, top, areaWidth, areaHeight);
      }
      for (int offset = 0; offset < barHeight; offset += 6)
      {
        drawImage(34, left, top + offset, 24, 0);
        drawImage(34, left + width, top + offset, 20, 4);
      }
      setClip(clipBoxX, clipBoxY, clipBoxWidth, clipBoxHeight);
    }
    if (width > 0)
    {
      int areaY = centerY - halfHeight;
      int areaHeight = halfHeight << 1;
      resetClip();
      if (intersect) {
        clipToBox(left, areaY, width, areaHeight);
      } else {
        setClip(left, areaY, width, areaHeight);
      }
      // Tiles are 18 wide, so the count rounds up: 40 pixels need 3.
      int tileCount = (width + 18 - 1) / 18;
      int upperTile = flipped ? 36 : 35;
      int lowerTile = flipped ? 35 : 36;
      if (barHeight > 0)
      {
        graphics.setColor(7522);
        graphics.fillRect(left, centerY - halfBar, width, barHeight);
      }
      for (int tile = 0; tile < tileCount; tile++)
      {
        drawImage(upperTile, left, centerY - halfBar, 36, flipped ? 5 : 0);
        drawImage(lowerTile, left, centerY + halfBar, 20, flipped ? 5 : 0);
        left += 18;
      }
      setClip(clipBoxX, clipBoxY, clipBoxWidth, clipBoxHeight);
    }
  }
  
  /**
   * Draws a letter card centred on (x - offsetX, y - offsetY): border strips every 5 pixels, four
   * corners, a light fill, and the character labelChars[code] after mapCardChar and mapKeyLabel.
   */
  private static void drawCardSlot(int x, int y, int offsetX, int offsetY, int code)
  {
    int cellX = x - offsetX;
    int cellY = y - offsetY;
    int left = cellX - (labelInnerWidth >> 1);
    int top = cellY - (labelInnerHeight >> 1);
    int column = 0;
    int row = 0;
    resetClip();
    // Each strip is clipped to its edge so a partial last tile does not overrun.
    clipToBox(left, top - 5, labelInnerWidth, labelInnerHeight + 5 + 5);
    for (; column < labelInnerWidth; column += 5)
    {
      drawImage(30, left + column, top, 36, 0);
      drawImage(27, left + column, top + labelInnerHeight, 20, 0);
    }
    clipToBox(left - 5, top, labelInnerWidth + 10, labelInnerHeight);
    for (; row < labelInnerHeight; row += 5)
    {
      drawImage(29, left, top + row, 24, 0);
      drawImage(29, left + labelInnerWidth, top + row, 20, 4);
    }
    setClip(clipBoxX, clipBoxY, clipBoxWidth, clipBoxHeight);
    drawImage(31, left, top, 40, 0);
    drawImage(31, left + labelInnerWidth, top, 36, 4);
    drawImage(28, left, top + labelInnerHeight, 24, 0);
    drawImage(28, left + labelInnerWidth, top + labelInnerHeight, 20, 4);
    graphics.setColor(13821424);
    graphics.fillRect(left, top, labelInnerWidth, labelInnerHeight);
    graphics.setColor(526344);
    int cardChar = mapCardChar(labelChars[code]);
    drawText(0, mapKeyLabel(new StringBuffer().append("").append((char)cardChar).toString()), cellX, cellY - (getFontHeight(0) >> 1), 17);
  }
  
  /**
   * Draws a cardWidth by cardHeight button centred on the point from 6-pixel edge tiles and corner
   * images over a blue fill, using the brighter image set when highlighted.
   */
  private static void drawButton(int centerX, int centerY, boolean highlighted)
  {
    resetClip();
    int left = centerX - (cardWidth >> 1);
    int top = centerY - (cardHeight >> 1);
    int innerWidth = cardWidth - 6;
    int innerHeight = cardHeight - 6;
    int column = 6;
    int row = 6;
    graphics.setColor(highlighted ? 4424958 : 403620);
    graphics.fillRect(left + 6, top + 6, innerWidth - 6, innerHeight - 6);
    clipToBox(left + 6, top, innerWidth - 6, cardHeight);
    int edgeFrame = highlighted ? 44 : 41;
    for (; column < innerWidth; column += 6)
    {
      drawImage(edgeFrame, left + column, top + 6, 36, 0);
      drawImage(edgeFrame, left + column, top + innerHeight, 20, 5);
    }
    clipToBox(left, top + 6, cardWidth, innerHeight - 6);
    int sideFrame = highlighted ? 43 : 40;
    for (; row < innerHeight; row += 6)
    {
      drawImage(sideFrame, left + 6, top + row, 24, 0);
      drawImage(sideFrame, left + innerWidth, top + row, 20, 4);
    }
    setClip(clipBoxX, clipBoxY, clipBoxWidth, clipBoxHeight);
    int cornerFrame;
    drawImage(cornerFrame = highlighted ? 45 : 42, left, top, 20, 0);
    drawImage(cornerFrame, left + cardWidth, top, 24, 4);
    drawImage(cornerFrame, left, top + cardHeight, 36, 5);
    drawImage(cornerFrame, left + cardWidth, top + cardHeight, 40, 2);
    setClip(clipBoxX, clipBoxY, clipBoxWidth, clipBoxHeight);
  }
  
  /**
   * Returns 10 to the power exponent for exponent of 0 or more; powerOfTen(x, 3) is 1000.
   */
  private static int powerOfTen(int value, int exponent)
  {
    if (exponent == 0) {
      return 1;
    }
    int result = 10;
    for (; exponent > 1; exponent--) {
      result *= 10;
    }
    return result;
  }
  
  private static void setFlagBit(boolean enabled)
  {
    // constants[241] is the state field of menu item 6 (215 + 6 · 4 + 2): true writes 2, which
    // leaves item 6 out of menu lists, and false writes 0, which shows it enabled.
    int value = enabled ? 2 : 0;
    // constants must hold at least 242 entries.
    constants[241] = (short)value;
  }
  
  private static void clearSelection()
  {
    if (selection != -1) {
      selection = -1;
    }
  }
  
  /**
   * Saves the current clip as the box clipToBox narrows to and drawing helpers restore afterwards.
   */
  private static void resetClip()
  {
    clipBoxX = clipX;
    clipBoxY = clipY;
    clipBoxWidth = clipWidth;
    clipBoxHeight = clipHeight;
  }
  
  // Narrows the given rectangle to the saved clip before applying it.
  private static void clipToBox(int x, int y, int width, int height)
  {
    if (x < clipBoxX) {
      x = clipBoxX;
    }
    if (y < clipBoxY) {
      y = clipBoxY;
    }
    if (x + width > clipBoxX + clipBoxWidth) {
      width = clipBoxX + clipBoxWidth - x;
    }
    if (y + height > clipBoxY + clipBoxHeight) {
      height = clipBoxY + clipBoxHeight - y;
    }
    setClip(x, y, width, height);
  }
  
  /**
   * Shows the single letters l, r and c as LL, RR and CH; any other label comes back unchanged.
   */
  private static String mapKeyLabel(String label)
  {
    String[] letters = { "l", "r", "c" };
    String[] expansions = { "LL", "RR", "CH" };
    for (int i = 0; i < letters.length; i++) {
      if (label.equals(letters[i])) {
        return expansions[i];
      }
    }
    return label;
  }
  
  /**
   * Code 110 is drawn as code 209; every other code is unchanged.
   */
  private static int mapCardChar(int code)
  {
    if (code == 110) {
      return 209;
    }
    return code;
  }

  /**
   * Returns true only when the state changes; the level is kept, so a reversal starts from where
   * the envelope is.
   */
  private static boolean setEnvelopeState(StateHolder envelope, int state)
  {
    if (envelope.state != state)
    {
      envelope.state = state;
      return true;
    }
    return false;
  }
  
  /**
   * State 2 raises the level by 7 per unit of delta up to 4096 and then holds in state 1; state 3
   * lowers it to 0 and rests in state 0. A full rise takes about 586 units.
   */
  private static void advanceEnvelope(StateHolder envelope, int delta)
  {
    switch (envelope.state)
    {
    case 2: //RISE
      envelope.level += delta * 7;
      if (envelope.level >= 4096)
      {
        envelope.level = 4096;
        envelope.state = 1; //HOLD
      }
      break;
    case 3: //FALL
      envelope.level -= delta * 7;
      if (envelope.level <= 0)
      {
        envelope.level = 0;
        envelope.state = 0; //NOTHING
      }
      break;
    default: 
      break;
    }
  }
  
  private static void resetEnvelope(StateHolder envelope, int delta)
  {
    envelope.level = 0;
    envelope.state = 0;
  }
  
  /**
   * Builds a string of the alphabet codes, using the low byte of each.
   */
  private static String charsToString()
  {
    String text = "";
    int[] codes = alphabetCodes;
    for (int i = 0; i < codes.length; i++) {
      text = new StringBuffer().append(text).append((char)(codes[i] & 0xFF)).toString();
    }
    return text;
  }
  
  private static void clearRect(Bounds rect)
  {
    rect.x = 0;
    rect.y = 0;
    rect.width = 0;
    rect.height = 0;
  }
  
  /**
   * All four edges are read before result is written, so result may be the same object as rect1 or
   * rect2. A zero-size rectangle at 0,0 still pulls the union out to the origin.
   */
  private static void unionRect(Bounds rect1, Bounds rect2, Bounds result)
  {
    int right1 = rect1.x + rect1.width;
    int right2 = rect2.x + rect2.width;
    int bottom1 = rect1.y + rect1.height;
    int bottom2 = rect2.y + rect2.height;
    result.x = (rect1.x < rect2.x ? rect1.x : rect2.x);
    result.y = (rect1.y < rect2.y ? rect1.y : rect2.y);
    result.width = ((right1 > right2 ? right1 : right2) - result.x);
    result.height = ((bottom1 > bottom2 ? bottom1 : bottom2) - result.y);
  }
  
  /**
   * Draws a framed panel: image 20 tiled over the area, image 21 turned at each corner, and image
   * 22 every 32 pixels along the edges, each edge clipped to the frame. The full-screen clip stays
   * set afterwards.
   */
  private static void drawWindow(int x, int y, int width, int height)
  {
    int column = x;
    int right = x + width;
    int row = y;
    int bottom = y + height;
    setClip(0, 0, 128, 116);
    drawGrid(20, x, y, width, height);
    drawImage(21, x, y, 40, 0);
    drawImage(21, right, y, 36, 1);
    drawImage(21, right, bottom, 20, 2);
    drawImage(21, x, bottom, 24, 3);
    setClip(x, y - 4, width, height + 8);
    for (; column <= right; column += 32)
    {
      drawImage(22, column, y, 36, 0);
      drawImage(22, column, bottom, 20, 2);
    }
    setClip(x - 32, y, width + 64, height);
    for (; row <= bottom; row += 32)
    {
      drawImage(22, right, row, 20, 1);
      drawImage(22, x, row, 24, 3);
    }
    setClip(0, 0, 128, 116);
  }
  
  /**
   * Tiles frame over the rectangle, rounding the count up in each direction, inside the saved
   * clip.
   */
  private static void drawGrid(int frame, int x, int y, int width, int height)
  {
    resetClip();
    clipToBox(x, y, width, height);
    int frameWidth = getImageWidth(frame);
    int frameHeight = getImageHeight(frame);
    int columns = (width + (frameWidth - 1)) / frameWidth;
    int rows = (height + (frameHeight - 1)) / frameHeight;
    for (int row = 0; row < rows; row++)
    {
      int tileX = x;
      for (int column = 0; column < columns; column++)
      {
        drawImage(frame, tileX, y, 20, 0);
        tileX += frameWidth;
      }
      y += frameHeight;
    }
    setClip(clipBoxX, clipBoxY, clipBoxWidth, clipBoxHeight);
  }
  
  /**
   * Id 1024 is font 0 with the 0x400 outline flag, so this is font 0's height.
   */
  private static void computeMessageFontHeight()
  {
    // Caches the height of font 1024, used by drawMessages to centre text vertically.
    messageFontHeight = getFontHeight(1024);
  }
  
  /**
   * Returns the slot index used, or -1 when all 8 slots are busy. The first message queued while
   * no message is entering becomes activeMessage.
   */
  private static int queueMessage(String text, int frame, int y)
  {
    for (int slot = 0; slot < 8; slot++) {
      if (!messages[slot].active)
      {
        messages[slot].active = true;
        messages[slot].label = text;
        messages[slot].icon = -1;
        messages[slot].phase = 0;
        messages[slot].holdTime = 500;
        messages[slot].y = y;
        messages[slot].width = textWidth(1024, text);
        if (activeMessage == -1) {
          activeMessage = slot;
        }
        return slot;
      }
    }
    return -1;
  }
  
  /**
   * Each slot goes through three phases. It slides in from 0 to 32768 at 65 per time unit, which
   * takes about 504 units. It then holds at 32768 until holdTime runs out. Finally it slides out
   * to 65536. Only activeMessage may slide in, so new messages queue behind it. activeMessage is
   * released when its hold ends, which lets the next message enter while this one leaves.
   */
  private static void updateMessages(int delta)
  {
    for (int slot = 0; slot < 8; slot++) {
      if (messages[slot].active) {
        if (messages[slot].phase >= 65536)
        {
          messages[slot].active = false;
        }
        else
        {
          if (((activeMessage == slot) || (activeMessage == -1)) && (messages[slot].phase < 32768))
          {
            if (activeMessage == -1) {
              activeMessage = slot;
            }
            messages[slot].phase += delta * 65;
          }
          if (messages[slot].phase >= 32768) {
            if (messages[slot].holdTime > 0)
            {
              messages[slot].phase = 32768;
              messages[slot].holdTime -= delta;
            }
            else
            {
              if (activeMessage == slot) {
                activeMessage = -1;
              }
              messages[slot].phase += delta * 65;
              if (messages[slot].phase > 65536) {
                messages[slot].phase = 65536;
              }
            }
          }
        }
      }
    }
  }
  
  private static void drawMessages()
  {
    graphics.setColor(16777056);
    textStyle = 0;
    for (int slot = 0; slot < 8; slot++) {
      if (messages[slot].active)
      {
        // Phase runs from 0 to 65536, so phase >> 8 indexes 0 to 256 and sineTable needs at least
        // 257 entries. A slot whose phase has just reached 65536 stays active until the next
        // updateMessages call and can still be drawn.
        short wave = sineTable[messages[slot].phase >> 8];
        int offset;
        if (messages[slot].phase < 32768) {
          offset = 256 - wave;
        } else {
          offset = -(256 - wave);
        }
        // offset runs from 256 (fully off to the right) to 0 (centred) while entering and on to
        // -256 (fully off to the left) while leaving; the travel is half of 128 plus the width, so
        // the text starts and ends off screen.
        int left = 64 + (offset * (128 + messages[slot].width >> 1) >> 8) - (messages[slot].width >> 1);
        if (messages[slot].icon != -1)
        {
          drawImage(messages[slot].icon, left, messages[slot].y, 6, 0);
          left += getImageWidth(messages[slot].icon) << 1;
        }
        drawText(1024, messages[slot].label, left, messages[slot].y - (messageFontHeight >> 1), 20);
      }
    }
  }
  
  /**
   * Reads record gamedata: a format word, the resumable flag, savedMode and the one save slot, in
   * the order saveGame writes them. A different format word clears the slot and fails, and any
   * read error also returns false.
   */
  private static boolean loadGame()
  {
    byte[] data;
    if ((data = loadRecord("gamedata")) == null) {
      return false;
    }
    try
    {
      byteInput = new ByteArrayInputStream(data);
      int version;
      if ((version = (dataInput = new DataInputStream(byteInput)).readInt()) != 845465874)
      {
        clearAllSaves();
        byteInput = null;
        dataInput = null;
        return false;
      }
      resumable = dataInput.readBoolean();
      savedMode = dataInput.readInt();
      for (int slot = 0; slot < 1; slot++)
      {
        saveSlots[0].enabled = dataInput.readBoolean();
        if (saveSlots[0].enabled)
        {
          saveSlots[0].visible = dataInput.readBoolean();
          saveSlots[0].score = dataInput.readInt();
          saveSlots[0].roundCounter = dataInput.readInt();
          saveSlots[0].timeLeft = dataInput.readInt();
          saveSlots[0].skipsLeft = dataInput.readInt();
          saveSlots[0].speed = dataInput.readInt();
          saveSlots[0].allWordsSolved = dataInput.readBoolean();
          saveSlots[0].bonusPoints = dataInput.readInt();
          saveSlots[0].selectedWord = dataInput.readInt();
          saveSlots[0].daysSinceEpoch = dataInput.readInt();
          saveSlots[0].roundTime = dataInput.readInt();
          saveSlots[0].finished = dataInput.readBoolean();
          saveSlots[0].wordIndex = dataInput.readInt();
          saveSlots[0].minScore = dataInput.readInt();
          saveSlots[0].currentWordLength = dataInput.readInt();
          for (int index = 0; index < 5; index++) {
            saveSlots[0].popupSprites[index] = dataInput.readInt();
          }
          for (int index = 0; index < 5; index++)
          {
            saveSlots[0].letterOrders[index] = dataInput.readInt();
            saveSlots[0].wordElapsed[index] = dataInput.readInt();
          }
          saveSlots[0].frameCount = dataInput.readInt();
          saveSlots[0].wordCount = dataInput.readInt();
          saveSlots[0].wordEntries = new int[saveSlots[0].wordCount];
          for (int index = 0; index < saveSlots[0].wordCount; index++) {
            saveSlots[0].wordEntries[index] = dataInput.readInt();
          }
          saveSlots[0].tileCount = dataInput.readInt();
          saveSlots[0].scores = new int[saveSlots[0].tileCount];
          for (int index = 0; index < saveSlots[0].tileCount; index++) {
            saveSlots[0].scores[index] = dataInput.readInt();
          }
        }
      }
      byteInput = null;
      dataInput = null;
      if ((version == 845465871) && (version != 845465874))
      {
        resumable = false;
        clearAllSaves();
      }
      return true;
    }
    catch (Exception ex) {}
    return false;
  }
  
  private static boolean saveGame(boolean canResume)
  {
    try
    {
      byteOutput = new ByteArrayOutputStream();
      dataOutput = new DataOutputStream(byteOutput);
      // The layout here must stay in step with loadGame. canResume is stored as the resumable bit, and
      // progress is read back into savedMode.
      dataOutput.writeInt(845465874);
      dataOutput.writeBoolean(canResume);
      dataOutput.writeInt(gameMode);
      for (int slot = 0; slot < 1; slot++)
      {
        dataOutput.writeBoolean(saveSlots[0].enabled);
        if (saveSlots[0].enabled)
        {
          dataOutput.writeBoolean(saveSlots[0].visible);
          dataOutput.writeInt(saveSlots[0].score);
          dataOutput.writeInt(saveSlots[0].roundCounter);
          dataOutput.writeInt(saveSlots[0].timeLeft);
          dataOutput.writeInt(saveSlots[0].skipsLeft);
          dataOutput.writeInt(saveSlots[0].speed);
          dataOutput.writeBoolean(saveSlots[0].allWordsSolved);
          dataOutput.writeInt(saveSlots[0].bonusPoints);
          dataOutput.writeInt(saveSlots[0].selectedWord);
          dataOutput.writeInt(saveSlots[0].daysSinceEpoch);
          dataOutput.writeInt(saveSlots[0].roundTime);
          dataOutput.writeBoolean(saveSlots[0].finished);
          dataOutput.writeInt(saveSlots[0].wordIndex);
          dataOutput.writeInt(saveSlots[0].minScore);
          dataOutput.writeInt(saveSlots[0].currentWordLength);
          for (int index = 0; index < 5; index++) {
            dataOutput.writeInt(saveSlots[0].popupSprites[index]);
          }
          for (int index = 0; index < 5; index++)
          {
            dataOutput.writeInt(saveSlots[0].letterOrders[index]);
            dataOutput.writeInt(saveSlots[0].wordElapsed[index]);
          }
          dataOutput.writeInt(saveSlots[0].frameCount);
          dataOutput.writeInt(saveSlots[0].wordCount);
          for (int index = 0; index < saveSlots[0].wordCount; index++) {
            dataOutput.writeInt(saveSlots[0].wordEntries[index]);
          }
          dataOutput.writeInt(saveSlots[0].tileCount);
          for (int index = 0; index < saveSlots[0].tileCount; index++) {
            dataOutput.writeInt(saveSlots[0].scores[index]);
          }
        }
      }
      byte[] data = byteOutput.toByteArray();
      byteOutput = null;
      dataOutput = null;
      // true means the bytes were built; the result of saveRecord is not passed on.
      saveRecord("gamedata", data);
      return true;
    }
    catch (Exception ex) {}
    return false;
  }

  /**
   * Disables the slot and drops its per-word arrays; the fixed five-entry arrays stay for the next
   * save.
   */
  private static void clearSaveSlot(int slot)
  {
    if (saveSlots[slot].enabled)
    {
      saveSlots[slot].enabled = false;
      saveSlots[slot].wordEntries = null;
      saveSlots[slot].scores = null;
    }
  }
  
  private static void clearAllSaves()
  {
    for (int slot = 0; slot < 1; slot++) {
      clearSaveSlot(0);
    }
  }
  
  // Derives year, month and day from the system clock.
  private static void computeDate()
  {
    int[] monthDays = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    int seconds = (int)(System.currentTimeMillis() / 1000L);
    int minutes = seconds / 60;
    int hours = minutes / 60;
    daysSinceEpoch = hours / 24;
    // For day 19000: leapDays 12, years 52, year 2022 and dayOfYear 8, so month 0 and dayOfMonth
    // 8.
    int leapDays = (daysSinceEpoch - 730) / 1461;
    int years = (daysSinceEpoch - leapDays) / 365;
    dayOfYear = (daysSinceEpoch - years * 365 - leapDays);
    year = (years + 1970);
    leapYear = (year & 0x3) == 0;
    month = 0;
    dayOfMonth = dayOfYear;
    for (int monthIndex = 0; monthIndex < 12; monthIndex++)
    {
      int extraDay = (monthIndex == 1) && leapYear ? 1 : 0;
      // Months count from 0, and a day equal to the month length stays in that month.
      if (dayOfMonth <= monthDays[monthIndex] + extraDay) {
        break;
      }
      month++;
      dayOfMonth -= monthDays[monthIndex] + extraDay;
    }
  }
  
  private static int getPackedSize(int id)
  {
    String[] labels = { texts[55], texts[60], texts[58], texts[54], texts[56], texts[57] };
    // Sizes are packed as width << 16 | height. For example, width 30 and height 20 pack to
    // 1966100. The two box entries are rebuilt on every call because cardWidth and cardHeight change
    // with the label. Unknown ids return -1.
    int[] sizes = { 589834, 524296, 720903, 262148, 262148, 262148, 262148, cardWidth << 16 | cardHeight, cardWidth << 16 | cardHeight, 589836,
      589836, 589836, 589836, 589836, 589836, 589836, 589836, 589836, 589836, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5898241, -1, 589834, 589834, 589834, 589838, 917513,
      589838, 917513 };
    if ((id >= 1) && (id <= 49)) {
      return sizes[(id - 1)];
    }
    if ((id >= 80) && (id <= 86)) {
      return cardWidth << 16 | cardHeight;
    }
    if ((id >= 100) && (id <= 105))
    {
      int width = textWidth(0, labels[(id - 100)]) + (labelPadX << 1);
      return width << 16 | labelHeight;
    }
    return -1;
  }

    /**
     * Opens a dialog: wraps its text, sets the box bounds and starts the opening animation.
     *
     * @param text        Text to display
     * @param area        Area the dialog is centred in
     * @param width       Width available for the text
     * @param height      Requested height
     * @param resetFocus  Whether closing a plain dialog resets the focus
     * @param type        Dialog type (0 plain, 1 and 2 one button, 3 two buttons)
     * @param extraFlag   Extra dialog flag
     */
    private static void showDialog(String text, Bounds area, int width,
                                   int height, boolean resetFocus, int type, boolean extraFlag) {
        // Position dialog and word-wrap text
        dialogKeyPressed = false;
        dialogArea = area;
        // The text is laid out in a column centred on the area, starting 18 below its top and 36
        // shorter than it; flags 12 fit the box height to the text and keep it centred.
        setupPages(0, text, dialogArea.x + (dialogArea.width >> 1) - (width >> 1), dialogArea.y + (dialogArea.height >> 1) - (dialogArea.height >> 1) + 18, width, dialogArea.height - 36, 4, 4, 12, true);

        // Set dialog bounds from word-wrapped text dimensions
        int dimW = boxWidth;
        int dimH;
        // Dialog boxes are at least 61 pixels high.
        if ((dimH = boxHeight) < 61) dimH = 61;
        // Targets carry 11 fraction bits; the drawn edges start at the centre point and
        // updateTransition eases them outward.
        dialogTargetLeft = dialogArea.x + (dialogArea.width >> 1) - (dimW >> 1) << 11;
        dialogTargetTop = dialogArea.y + (dialogArea.height >> 1) - (dimH >> 1) << 11;
        dialogTargetRight = dialogTargetLeft + (dimW << 11);
        dialogTargetBottom = dialogTargetTop + (dimH << 11);
        // dialogTextBottom is the final box bottom in pixels; text is clipped there while the box
        // grows.
        dialogTextBottom = dialogArea.y + (dialogArea.height + dimH >> 1);

        // Always animate from center
        dialogCenterX = dialogTargetLeft + dialogTargetRight >> 1;
        dialogCenterY = dialogTargetTop + dialogTargetBottom >> 1;
        dialogLeft = dialogRight = dialogCenterX;
        dialogTop = dialogBottom = dialogCenterY;
        dialogText = text;
        dialogVisible = true;
        dialogTimed = false;
        dialogClosing = false;
        dialogType = type;
        dialogExtraFlag = extraFlag;
        if (dialogType == 3) dialogConfirmed = false;

        // Plain dialogs respect the caller's choice, others always reset the focus
        dialogResetFocus = type == 0 ? resetFocus : true;

        // Set button labels based on dialog type
        switch (dialogType) {
            case 1:
                setButtons(1, texts[69], null);
                break;
            case 2:
                setButtons(1, texts[73], null);
                break;
            case 3:
                setButtons(2, texts[71], texts[72]);
                break;
            default:
                break;
        }

        // Dialogs with buttons take focus -1, kept in savedFocus, so up and down scroll their
        // text.
        if (dialogType != 0)
            setFocus(-1, true);
    }

    /**
     * Opens a dialog, or queues it if one is still shown. Returns true if it opened now.
     */
    private static boolean queueDialog(String text, Bounds area, int width,
                                       int height, boolean resetFocus, int type, boolean extraFlag) {
        if (width > 120) width = 120;
        // The cap leaves 8 pixels plus 272/256 of a line height. With labelHeight 16 and an area
        // 160 high, the cap is 160 - 8 - 17 = 135.
        if (height > area.height - 8 - (labelHeight * 272 >> 8)) height = area.height - 8 - (labelHeight * 272 >> 8);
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
            // There is one waiting entry, so a third request replaces the second.
            queuedExtraFlag = false;
            return false;
        }

        // No queue needed — show immediately
        showDialog(text, area, width, height, resetFocus, type, false);
        return true;
    }

    /**
     * Shows a plain dialog that closes by itself after three seconds.
     */
    private static void showMessage(String text, int unused1, Bounds area, int unused2, int unused3, boolean unused4) {
        if (queueDialog(text, area, 120, 61, false, 0, false)) {
            dialogTimed = true;
            dialogTimer = 3000;
            return;
        }
        // Queued, the timer is stored so the dialog closes itself three seconds after it finally
        // opens.
        queuedTimer = 3000;
    }

    /**
     * Opens or queues a 120 by 61 dialog of the given type; types 1 to 3 add buttons.
     */
    private static void showMessageAt(String text, Bounds area, int unused1, int unused2, int type) {
        queueDialog(text, area, 120, 61, false, type, false);
    }


    /**
     * Starts closing the dialog: collapses its target bounds to the centre.
     */
    private static void finishTransition() {
        dialogClosing = true;
        dialogTimed = false;

        dialogTargetLeft = dialogTargetRight = dialogCenterX;
        dialogTargetTop = dialogTargetBottom = dialogCenterY;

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
            int step = (dialogTargetLeft - dialogLeft) * frameDelta * 30;
            dialogLeft += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (dialogTargetLeft - dialogLeft == 0 ? 0 : dialogTargetLeft - dialogLeft > 0 ? 1 : -1)) {
                dialogLeft = dialogTargetLeft;
            }
            step = (dialogTargetTop - dialogTop) * frameDelta * 30;
            dialogTop += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (dialogTargetTop - dialogTop == 0 ? 0 : dialogTargetTop - dialogTop > 0 ? 1 : -1)) {
                dialogTop = dialogTargetTop;
            }
            step = (dialogTargetRight - dialogRight) * frameDelta * 30;
            dialogRight += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (dialogTargetRight - dialogRight == 0 ? 0 : dialogTargetRight - dialogRight > 0 ? 1 : -1)) {
                dialogRight = dialogTargetRight;
            }
            step = (dialogTargetBottom - dialogBottom) * frameDelta * 30;
            dialogBottom += step >> 11;
            if ((step == 0 ? 0 : step > 0 ? 1 : -1) != (dialogTargetBottom - dialogBottom == 0 ? 0 : dialogTargetBottom - dialogBottom > 0 ? 1 : -1)) {
                dialogBottom = dialogTargetBottom;
            }

            // Once the closing box has nearly collapsed, the dialog is gone
            if (dialogClosing && absValue(dialogTargetBottom - dialogBottom) < 10240) {
                dialogText = null;
                dialogEffectBudget = 0;

                if (dialogQueued) {
                    // Open the queued dialog in its place
                    dialogQueued = false;
                    showDialog(queuedText, queuedArea, queuedWidth, queuedHeight, queuedResetFocus, queuedType, queuedExtraFlag);
                    // The queued dialog takes the timer stored with it, 0 meaning untimed.
                    dialogTimed = queuedTimer != 0;
                    dialogTimer = queuedTimer;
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
        dialogKeyPressed = true;

        // Dialog box modes 2 and 3 handle their own input
        if (softKeyEnvelope.state == 2 || softKeyEnvelope.state == 3)
            return;

        // Back selects the second button when there are two, else the only one; key 3 and the
        // confirm keys select the first.
        if (keyMatches(pressedKeys, 4)) {
            selectedButton = buttonCount > 1 ? 2 : 1;
        } else if (keyMatches(pressedKeys, 3)) {
            selectedButton = 1;
        } else if (keyMatches(pressedKeys, 131084)) {
            if (buttonCount > 0)
                selectedButton = 1;
        }
    }

    /**
     * Acts only on a release that follows a press seen since the dialog opened. showDialog clears
     * dialogKeyPressed, so a key already held when the dialog opened cannot close it.
     */
    private static void handleKeyRelease(int pressedFlags) {
        // Ignore release without matching press
        if (!dialogKeyPressed) return;
        dialogKeyPressed = false;

        // Dialog box modes 2 and 3 handle their own input
        if (softKeyEnvelope.state == 2 || softKeyEnvelope.state == 3) return;

        // Dialogs with buttons close only on their keys
        if (dialogType != 0) {
            // Back answers no on a two-button dialog; key 3 and the confirm keys answer yes.
            if (keyMatches(pressedFlags, 4)) {
                if (dialogType == 3) dialogConfirmed = false;
                finishTransition();
                return;
            }
            if (keyMatches(pressedFlags, 3)) {
                if (dialogType == 3) dialogConfirmed = true;
                finishTransition();
                return;
            }
            if (keyMatches(pressedFlags, 131084)) {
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

        selectedButton = 0;

        // Configure first button (primary)
        if (count > 0) {
            button1Label = firstLabel.toUpperCase();
            // Width = text width + padding on both sides
            button1Width = (button1TextWidth = textWidth(0, button1Label)) + (labelPadX << 1);
        }

        // Configure second button (secondary, if 2 buttons)
        if (--count > 0) {
            button2Label = secondLabel.toUpperCase();
            // Width = text width + padding on both sides
            button2Width = (button2TextWidth = textWidth(0, button2Label)) + (labelPadX << 1);
        }

        // Position buttons based on layout
        layoutButtons();
    }

    /**
     * Positions the buttons: one button is centred, with two they sit at the screen edges.
     */
    private static void layoutButtons() {
        // Vertical center line for buttons
        int midY = 114 - (labelHeight >> 1);

        // One button is centred; with two, the first sits at the right edge and the second at the
        // left, each inset by half its width plus one.
        button1X = buttonCount == 1 ? 64 : 128 - ((button1Width + 1 >> 1) + 1) - 1;
        button1Y = midY;

        button2X = (button2Width + 1 >> 1) + 1;
        button2Y = midY;
    }

    /**
     * Returns a share of the first value chosen by mode, or twice the second value in thousands for mode 7.
     */
    private static int computeBonus(int value, int millis, int mode) {
        // Mode 1 on 250 gives 125; mode 7 with 23500 gives 46.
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
        // Takes the first of the 20 slots that is not active and sets its size by type (1 card, 2
        // and 3 labels); returns -1 when all are in use. Position, visibility and frames keep
        // their previous values.
        for (int slot = 0; slot < 20; slot++) {
            if (!sprites[slot].active) {
                sprites[slot].active = true;
                sprites[slot].type = type;
                sprites[slot].offsetX = 0;
                sprites[slot].offsetY = 0;
                spriteCount++;

                switch (type) {
                    case 1:
                        sprites[slot].width = cardWidth;
                        sprites[slot].height = cardHeight;
                        break;
                    case 2: case 3:
                        // Text sprite: width = padding on both sides, height = line height
                        sprites[slot].width = labelPadX << 1;
                        sprites[slot].height = labelHeight;
                        sprites[slot].textWidth = 0;
                        break;
                    default:
                        break;
                }
                return slot;
            }
        }
        return -1;
    }

    /**
     * Every sprite setter ignores a negative handle or an inactive slot and then returns false.
     */
    private static boolean setSpriteHighlighted(int spriteIndex, boolean value) {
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

    /**
     * Type 0 sprites take the size of the stored image; type 3 sprites widen to it plus padding.
     */
    private static boolean setSpriteFrame(int spriteIndex, int frame, int transform) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].frame = 12;
        sprites[spriteIndex].transform = transform;

        // Update size based on type
        if (sprites[spriteIndex].type == 0) {
            sprites[spriteIndex].width = getImageWidth(12);
            sprites[spriteIndex].height = getImageHeight(12);
        } else if (sprites[spriteIndex].type == 3) {
            sprites[spriteIndex].textWidth = getImageWidth(12);
            sprites[spriteIndex].width = sprites[spriteIndex].textWidth + (labelPadX << 1);
        }
        return true;
    }

    private static int getSpriteWidth(int spriteIndex) {
        if (spriteIndex < 0) return 0;
        return sprites[spriteIndex].width;
    }

    private static boolean setSpriteText(int spriteIndex, String text) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].text = text;
        sprites[spriteIndex].textWidth = textWidth(0, text);
        sprites[spriteIndex].width = sprites[spriteIndex].textWidth + (labelPadX << 1);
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
     * Returns 0 for a negative handle and -1 for an inactive slot.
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

    /**
     * Sprite positions are centres, so the anchor moves the centre: low bits 1 add half the width
     * (point on the left edge), 2 subtract it (point on the right edge), and 16 and 32 do the same
     * vertically. Width 40 with anchor 33 at x 1 gives centre x 21.
     */
    private static boolean anchorSprite(int spriteIndex, int x, int y, int anchor) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        int halfWidth;
        int halfHeight;

        // Half width/height, used only when the anchor names that axis
        halfWidth = (anchor & 3) != 0 ? sprites[spriteIndex].width >> 1 : 0;
        halfHeight = (anchor & 0x30) != 0 ? sprites[spriteIndex].height >> 1 : 0;

        // Horizontal anchor
        sprites[spriteIndex].x = x + (((anchor & 3) == 1) ? halfWidth : -halfWidth);
        // Vertical anchor
        sprites[spriteIndex].y = y + (((anchor & 0x30) == 16) ? halfHeight : -halfHeight);
        return true;
    }

    private static boolean setSpriteSize(int spriteIndex, int width, int height) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].width = width;
        sprites[spriteIndex].height = height;
        return true;
    }

    private static boolean setSpriteRaised(int spriteIndex, boolean value) {
        if (spriteIndex < 0) return false;
        if (!sprites[spriteIndex].active) return false;
        sprites[spriteIndex].raised = value;
        return true;
    }

    private static boolean scheduleSprite(int spriteIndex) {
        // Move sprite from the mask to the list drawn last
        if ((spriteMask & (1 << spriteIndex)) != 0) {
            spriteMask &= ~(1 << spriteIndex); // Clear from mask
            // The sprite is drawn after all others until updatePopups returns it to the mask when
            // its card arrives.
            topSprites[topSpriteCount++] = spriteIndex;
            return true;
        }
        return false;
    }

    private static void drawSprites() {
        // Pass 1: sprites with depth < 512 — drawn first, appear behind
        for (int slot = 0; slot < 20; slot++) {
            if ((spriteMask & (1 << slot)) != 0 && sprites[slot].depth < 512) {
                drawSprite(slot);
            }
        }

        // Pass 2: sprites with depth >= 512 — drawn on top
        for (int slot = 0; slot < 20; slot++) {
            if ((spriteMask & (1 << slot)) != 0 && sprites[slot].depth >= 512) {
                drawSprite(slot);
            }
        }

        // Pass 3: scheduled sprites — drawn topmost
        for (int slot = 0; slot < topSpriteCount; slot++) {
            drawSprite(topSprites[slot]);
        }
    }

    private static void drawSprite(int spriteIndex) {
        // Skip inactive or invisible sprites
        if (!sprites[spriteIndex].active || !sprites[spriteIndex].visible) return;

        int depthOffsetX, depthOffsetY;
        boolean selected;

        // Check if this sprite has the focus
        selected = (spriteIndex == focusedSprite);

        // Draw by sprite type
        switch (sprites[spriteIndex].type) {
            case 0: // Image sprite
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
                // A card lifts by up to 4 pixels at full depth 4096, drawn higher by the depth
                // offset.
                depthOffsetX = 0 * sprites[spriteIndex].depth >> 12;
                depthOffsetY = 4 * sprites[spriteIndex].depth >> 12;
                drawCardSlot(
                        sprites[spriteIndex].x + sprites[spriteIndex].offsetX,
                        sprites[spriteIndex].y + sprites[spriteIndex].offsetY,
                        depthOffsetX, depthOffsetY,
                        sprites[spriteIndex].frame);
                break;

            case 2: // Text sprite
                // Hidden while a dialog with buttons is shown
                if (dialogVisible && dialogType != 0)
                    return;

                // Draw box (frame color based on focus)
                drawBar(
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
                drawBar(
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

    private static void layoutHeader() {
        headerArea.y = 0;
        headerArea.x = 0;
        headerArea.width = 128;
        // Height = text height + padding
        headerArea.height = getFontHeight(0) + 12;
    }

    /**
     * Draws the five word rows as letter cells scrolled by listScrollX and listScrollY, which
     * carry 12 fraction bits. Unrevealed rows show their letters in the stored shuffled order,
     * except on the selected row; revealed rows fill in cell by cell as their progress grows.
     */
    private static void drawGrid() {
        // The grid moves left as listScrollX grows.
        int rowStartX = -(listScrollX >> 12);

        // Grid starts inside the list area, shifted by the vertical scroll
        int x0 = listArea.x + 4;
        int y0 = listArea.y + 2 - (listScrollY >> 12);

        // Centering offsets for characters within cells
        int cxOff = cellWidth >> 1;
        int cyOff = cellHeight - getFontHeight(0) >> 1;

        for (int row = 0; row < 5; row++) {
            // Cell count in bits 0-5, revealed flag in bit 7
            int cellCount = wordFlags[row] & 0x3f;
            boolean revealed = (wordFlags[row] & 0x80) != 0;

            int x = rowStartX;

            // Reveal progress of the row, kept in the bits from 14 up
            int rowProgress = revealed ? wordFlags[row] >> 14 : 0;

            // Clear bit 6
            if ((wordFlags[row] & 0x40) != 0) {
                wordFlags[row] &= ~0x40;
            }

            // Progress is kept from bit 8, so >> 14 counts it in steps of 64, the unit
            // advanceFrame uses; each cell completes 7 steps after the one before it starts.
            for (int cell = 0; cell < cellCount; cell++) {
                // Only draw cells not fully left of the panel
                if (x > -cellWidth) {
                    int cellProgress;
                    if ((cellProgress = rowProgress - cell) < 0) cellProgress = 0;
                    if (cellProgress > 7) cellProgress = 7;

                    if (revealed) {
                        // Revealed cells turn green or red, the others stay white
                        graphics.setColor(cellProgress == 7 ? (wordSolved[row] ? 0x40FF40 : 0xFF4040) : 0xFFFFFF);
                        graphics.fillRect(x + x0, y0, cellWidth, cellHeight);
                        if (cellProgress == 7) {
                            graphics.setColor(0x2000);
                            drawChar(wordTexts[row], cell, x + x0 + cxOff - 1, y0 + cyOff, revealed);
                        }
                    } else {
                        graphics.setColor(row == selectedRow && (cellProgress == 7 || cellProgress == 0) ? 0xFFFFD0 : 0xFFFFFF);
                        graphics.fillRect(x + x0, y0, cellWidth, cellHeight);
                        if (cellProgress == 0 && row != selectedRow) {
                            graphics.setColor(0x2000);
                            // Bits 3*cell to 3*cell+2 of charOrders pick the letter shown in that cell,
                            // so words are limited to 8 letters.
                            drawChar(wordTexts[row], charOrders[row] >> cell * 3 & 7, x + x0 + cxOff - 1, y0 + cyOff, revealed);
                        }
                    }
                }

                x += cellWidth + 2;
            }

            y0 += cellHeight + 2;
        }
    }

    /**
     * Draws one character of text centred on x, after mapCardChar.
     */
    private static void drawChar(String text, int charIndex, int x, int y, boolean unusedRevealed) {
        drawText(0, "" + (char) mapCardChar(text.charAt(charIndex)), x, y, 17);
    }

    /**
     * Places the list panel below the header, 106 wide and centred, ending above the slot strip
     * or, in the list view, above the left soft key. For mode 0 it also sets the page count, row
     * tops, scroll limits and, for a pending row, a vertical target that centres it.
     */
    private static void layoutList() {
        // Position and size list area
        listArea.y = headerArea.y + headerArea.height + 4;
        listArea.width = 106;

        if (!listViewMode) {
            // Fill the space between header and footer
            listArea.height = slotStripArea.y - (headerArea.y + headerArea.height) - 8;
            listArea.x = 64 - (listArea.width >> 1);
        } else {
            // End above the footer sprite
            listArea.height = getSpriteY(leftSoftKeySprite) - 8 - listArea.y;
            listArea.x = 64 - (listArea.width >> 1);
        }

        // Rows are cellHeight + 2 apart after 4 pixels of padding.
        listVisibleRows = (listArea.height - 4) / (cellHeight + 2);

        int rowTop;
        int longestWord;

        switch (gameMode) {
            case 0:
                // The listVisibleRows check keeps the page division from dividing by zero. Example: 7
                // items in 3 rows make 3 pages. wordLabelsAllocated is not cleared here, so this is redone
                // on every call while it stays set.
                if (wordLabelsAllocated && listVisibleRows > 0) {
                    listPageCount = (maxWordLength + listVisibleRows - 1) / listVisibleRows;

                    // Longest word, for the horizontal scroll range
                    longestWord = 0;
                    for (int i = 0; i < 5; i++) {
                        int length;
                        // wordLabels entries 0-4 must be non-null.
                        if ((length = wordLabels[i].length()) > longestWord) longestWord = length;
                    }

                    // Row offsets; scroll to the pending row if there is one
                    rowTop = 0;
                    for (int i = 0; i < 5; i++) {
                        if (pendingRow == i) {
                            pendingRow = -1;
                            // A pending row is scrolled to the middle of the panel.
                            listTargetScrollY = rowTop - (listArea.height - cellHeight >> 1) << 12;
                        }

                        rowOffsets[i] = rowTop;

                        rowTop += cellHeight + 2;
                    }

                    // Scroll bounds
                    listMaxScrollX = longestWord * (cellWidth + 2) - 2 - (listArea.width - 8);
                    listMaxScrollY = rowTop - 2 - (listArea.height - 4 - 1);
                }
                break;

            default:
                break;
        }

        // Position fill sprite to match list area
        setSpritePosition(listFillSprite, listArea.x + (listArea.width >> 1), listArea.y + (listArea.height >> 1));
        setSpriteSize(listFillSprite, 128, listArea.height);

        // Position scroll indicators
        if (gameMode == 0) {
            setSpritePosition(prevArrowSprite, listArea.x + (listArea.width >> 1), listArea.y - 4);
            setSpritePosition(nextArrowSprite, listArea.x + (listArea.width >> 1), listArea.y + listArea.height + 4);
        } else {
            setSpritePosition(prevArrowSprite, listArea.x - 4, listArea.y + (listArea.height >> 1));
            setSpritePosition(nextArrowSprite, 128 - listArea.x + 4, listArea.y + (listArea.height >> 1));
        }
    }

    /**
     * Inverts a letter order: offset gives, 3 bits per letter, the cell each letter goes to, and
     * charOrders records for each cell which letter it shows. Cells 2, 0, 1 for letters 0, 1, 2
     * give cell 0 letter 1, cell 1 letter 2 and cell 2 letter 0.
     */
    private static void computeCharOrders(int row, int offset) {
        String word = wordLabels[row];

        // Packs one 3-bit index per character
        charOrders[row] = 0;

        for (int letter = 0; letter < word.length(); letter++) {
            int cell = offset >> letter * 3 & 7;
            charOrders[row] |= letter << cell * 3;
        }
    }

    /**
     * Moves the scroll target to the nearest page starting left of the current position. Nothing
     * changes when there is no such page or when pressed is false.
     */
    private static void scrollToPreviousPage(boolean pressed) {
        if (!pressed) return;
        int cur = listTargetScrollX >> 12;

        // Finds the rightmost page whose left edge is left of the current position
        for (int i = listPageCount - 1; i >= 0; i--) {
            int pageLeft;
            if ((pageLeft = pageOffsets[i] >> 12) < cur) {
                listTargetScrollX = pageLeft << 12;
                return;
            }
        }
    }

    /**
     * Moves the scroll target so the right edge of the first page not fully in view lines up with
     * the right side of the panel.
     */
    private static void scrollToNextPage(boolean pressed) {
        if (!pressed) return;

        int cur = listTargetScrollX >> 12;
        int target;

        // Finds the first page whose right edge lies beyond the visible area
        for (int i = 0; i < listPageCount; i++) {
            if ((target = (pageOffsets[i] >> 12) + (pageOffsets[i] & 4095) - (listArea.width - 8)) > cur) {
                listTargetScrollX = target << 12;
                return;
            }
        }
    }

	private static void selectRow(int row, boolean unusedFlag) {
		// Selecting a row restarts its flash timer from 0.
		selectionFlashTimer = 0;
		selectedRow = row;
	}

	/**
	 * -1 marks an empty entry. slotPopup holds the popup placed on each edge and replayPopup the
	 * popup queued for it. placedCount counts placed popups. Both arrays must already be allocated.
	 */
	private static void resetEdges() {
		placedCount = 0;
		replayCount = 0;

		for(int i = 0; i < 5; ++i) {
			slotPopup[i] = -1;
			replayPopup[i] = -1;
		}

	}

	/**
	 * Draws the slot row as buttons sliding in from alternate sides as boardEnvelope opens: slot i
	 * starts moving at level 256 · i and arrives at 2048 + 256 · i. In mode 0 the first
	 * revealedLetters letters of the selected word show as hints.
	 */
	private static void drawWordLetters() {
		int half = getFontHeight(0) >> 1;

		for(int i = 0; i < currentWordLength; ++i) {
			int phase;
			if ((phase = (boardEnvelope.level << 1) - (i << 9)) > 4096) {
				phase = 4096;
			}

			if (phase < 0) {
				phase = 0;
			}

			// 128 pixels out at phase 0 and in place at phase 4096; even slots come from the right
			// and odd slots from the left.
			int offset = ((i & 1) == 0 ? 128 : -128) * (256 - sineTable[phase << 7 >> 12]) >> 8;
			// In mode 0 only the first revealedLetters[selectedWord] letters of the selected code are drawn
			// filled. A negative selectedWord draws every letter empty.
			if (gameMode == 0 && selectedWord >= 0) {
				boolean on = i < revealedLetters[selectedWord];
				drawButton(slotX[i] + offset, slotY[i], on);
				if (on) {
					graphics.setColor(1056792);
					drawText(0, mapKeyLabel(wordLabels[selectedWord].substring(i, i + 1)), slotX[i] + offset, slotY[i] - half, 17);
				}
			} else {
				drawButton(slotX[i] + offset, slotY[i], false);
			}
		}

	}

	/**
	 * Returns the first empty slot after the last filled one, the first slot when all are empty,
	 * and -1 when the last slot is filled. [a, -, -] gives 1 and [-, a, -] gives 2.
	 */
	private static int findEmptyEdge() {
		int found = -1;

		int i;
		for(i = currentWordLength - 1; i >= 0; --i) {
			if (slotPopup[i] == -1) {
				if (found == -1 || i <= found) {
					found = i;
				}
			} else if (found != -1) {
				return found;
			}
		}

		return found;
	}

	/**
	 * Puts card popupIndex on slot edgeIndex if room remains and no active placed card sits there.
	 * The card flies from where its sprite is drawn and moves to topSprites, so it is drawn above
	 * the rest in flight.
	 */
	private static boolean assignEdge(int popupIndex, int edgeIndex) {
		if (placedCount < currentWordLength && edgeIndex < currentWordLength) {
			for(int i = 0; i < currentWordLength; ++i) {
				if (popups[i].active && popups[i].placed && popups[i].edge == edgeIndex) {
					return false;
				}
			}

			popups[popupIndex].edge = edgeIndex;
			popups[popupIndex].placed = true;
			setupPopupTargets(popupIndex);
			slotPopup[edgeIndex] = popupIndex;
			++placedCount;
			setSpriteHighlighted(popups[popupIndex].spriteId, false);
			scheduleSprite(popups[popupIndex].spriteId);
			// lastPlacementTime keeps the frame of the latest placement.
			lastPlacementTime = gameTime;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes back the card on the highest filled slot. It returns to the lowest choice position
	 * held by no unplaced card, and the card that had that position number, placed or not, swaps
	 * numbers with it so numbers stay unique. Returns that position, or -1 when nothing is placed.
	 */
	private static int releaseEdge(boolean unusedFlag) {
		int edge = -1;
		for(int i = currentWordLength - 1; i >= 0; --i) {
			if (slotPopup[i] != -1) {
				edge = i;
				break;
			}
		}

		if (edge != -1) {
			int popupIndex = slotPopup[edge];
			if (placedCount > 0 && popupIndex != -1) {
				--placedCount;
				// slots still held by popups that are not placed on an edge
				int mask = 0;

				for(int i = 0; i < currentWordLength; ++i) {
					if (!popups[i].placed) {
						mask |= 1 << popups[i].slot;
					}
				}

				int newSlot = -1;
				for(int i = 0; i < currentWordLength; ++i) {
					if ((mask & 1 << i) == 0) {
						newSlot = i;
						break;
					}
				}

				int otherIndex = -1;
				for(int i = 0; i < currentWordLength; ++i) {
					if (popups[i].slot == newSlot) {
						otherIndex = i;
						break;
					}
				}

				popups[popupIndex].placed = false;
				popups[otherIndex].slot = popups[popupIndex].slot;
				popups[popupIndex].slot = newSlot;
				setupPopupTargets(popupIndex);
				slotPopup[edge] = -1;
				setSpriteHighlighted(popups[popupIndex].spriteId, true);
				scheduleSprite(popups[popupIndex].spriteId);
				return newSlot;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Replays the last submitted placement when nothing is placed; returns whether a replay was
	 * attempted.
	 */
	private static boolean flushQueue() {
		if (replayCount > 0 && placedCount == 0) {
			for(int i = 0; i < 5; ++i) {
				if (replayPopup[i] != -1) {
					assignEdge(replayPopup[i], i);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	// true when the filled edges form one unbroken run starting at the first edge
	private static boolean isSequenceComplete() {
		// With flags [a, b, -1] and placedCount 2 the run ends at i 1 and matches the count. [a,
		// -1, c] with 2 does not. The i == currentWordLength - 1 test stops slotPopup[i + 1] from
		// being read past the word.
		if (placedCount < 2) {
			return false;
		} else {
			for(int i = 0; i < currentWordLength; ++i) {
				if (i == currentWordLength - 1 || slotPopup[i + 1] == -1) {
					if (placedCount == i + 1) {
						return true;
					}

					return false;
				}
			}

			return false;
		}
	}

	/**
	 * In game over this strip is fixed at y 58 and layoutChoices puts choiceArea under it. Otherwise it
	 * sits above choiceArea, reading the choiceArea.y set by layoutChoices.
	 */
	private static void layoutPopups() {
		slotStripArea.x = 0;
		slotStripArea.width = 128;
		slotStripArea.height = 19;
		if (altLayout) {
			slotStripArea.y = 58;
		} else {
			slotStripArea.y = choiceArea.y - slotStripArea.height;
		}

		int rowY = slotStripArea.y + 12;
		int step = cardWidth + 2;
		// Centres the row on x 64. For example cardWidth 14 and 5 letters give step 16 and start
		// 32, so the edges sit at 32..96.
		int startX = 64 - (step * (currentWordLength - 1) >> 1);

		for(int i = 0; i < currentWordLength; ++i) {
			slotX[i] = startX;
			slotY[i] = rowY;
			startX += step;
		}

		setSpritePosition(slotStripSprite, 64, rowY);
		setSpriteSize(slotStripSprite, cardWidth * currentWordLength + 1 * (currentWordLength - 1), cardHeight);
	}

	/**
	 * Moves choiceCursor to the next slot held by an unplaced popup. Without wrap it returns false
	 * at the last slot and leaves choiceCursor as it was. With wrap the starting slot is tried
	 * last.
	 */
	private static boolean nextFreeChoice(boolean wrap) {
		int candidate = choiceCursor;

		for(int i = 0; i < currentWordLength; ++i) {
			++candidate;
			if (candidate >= currentWordLength) {
				if (!wrap) {
					return false;
				}

				candidate = 0;
			}

			for(int j = 0; j < currentWordLength; ++j) {
				if (popups[j].slot == candidate && !popups[j].placed) {
					choiceCursor = candidate;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Steps backwards, wrapping from 0 to the last position, with the start tried last; false when
	 * no unplaced card exists.
	 */
	private static boolean prevFreeChoice(boolean wrap) {
		int candidate = choiceCursor;

		for(int i = 0; i < currentWordLength; ++i) {
			--candidate;
			if (candidate < 0) {
				candidate = currentWordLength - 1;
			}

			for(int j = 0; j < currentWordLength; ++j) {
				if (popups[j].slot == candidate && !popups[j].placed) {
					choiceCursor = candidate;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Index of the unplaced card at the cursor position, or -1.
	 */
	private static int findChoicePopup() {
		for(int i = 0; i < currentWordLength; ++i) {
			if (popups[i].slot == choiceCursor && !popups[i].placed) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Draws the choice row: image 24 tiled across under the HUD slide, then a box per letter
	 * sliding in from the side opposite to drawWordLetters, then the cursor.
	 */
	private static void drawBoxes() {
		int i;
		for(i = 0; i < 128; i += 20) {
			drawImage(24, i, choiceArea.y + 10 + hudSlideOffset, 20, 0);
		}

		for(i = 0; i < currentWordLength; ++i) {
			int phase;
			if ((phase = (boardEnvelope.level << 1) - (i << 9)) > 4096) {
				phase = 4096;
			}

			if (phase < 0) {
				phase = 0;
			}

			int slide = 256 - sineTable[phase << 7 >> 12];
			drawImage(26, choiceBaseX[i] + (((i & 1) != 0 ? 128 : -128) * slide >> 8), choiceBaseY[i] + hudSlideOffset, 3, 0);
		}

		// The cursor shows only while the selected slot holds an unplaced popup and
		// boardEnvelope.state is 1. choiceCursorX keeps x with 12 fraction bits.
		if (choiceCursorEnabled) {
			if (findChoicePopup() != -1) {
				if (boardEnvelope.state == 1) {
					drawImage(66, choiceCursorX >> 12, choiceBaseY[choiceCursor] + (cardHeight >> 1) + hudSlideOffset, 17, 0);
				}
			}
		}
	}

	/**
	 * Places choiceArea at y 43, or under the slot strip with altLayout, and spaces the boxes
	 * cardWidth + 1 apart, centred on x 64.
	 */
	private static void layoutChoices() {
		if (altLayout) {
			choiceArea.y = slotStripArea.y + slotStripArea.height;
		} else {
			choiceArea.y = 43;
		}

		choiceArea.x = 0;
		choiceArea.width = 128;
		choiceArea.height = 116 - choiceArea.y;
		int rowY = choiceArea.y + 12;
		int step = cardWidth + 1;
		int startX = 64 - (step * (currentWordLength - 1) >> 1);

		for(int i = 0; i < currentWordLength; ++i) {
			choiceBaseX[i] = startX;
			choiceBaseY[i] = rowY;
			startX += step;
		}

	}

	/**
	 * Resets the shown position, which applyPermutation uses as the start of a move.
	 */
	private static void resetChoice(int index) {
		choices[index].shownX = 64;
		choices[index].shownY = 0;
	}

	// slots are packed three bits per popup
	private static void shufflePopups(boolean animate) {
		// Unplaced popups get slots 0 upward in order of their random value, and placed popups get
		// the slots after them. For example 4 popups with values 3,0,2,1 and popup 2 placed:
		// popups 1,3,0 get slots 0,1,2 and popup 2 gets 3. placedCount must equal the number of
		// placed popups, or a pass finds no popup.
		int packed = randomPermutation(currentWordLength);
		int slotMask = 0;
		int newPacked = 0;
		int counter = 0;

		int i;
		int j;
		int value;
		int bestIndex;
		int bestValue;
		for(i = 0; i < currentWordLength - placedCount; ++i) {
			bestValue = 8;
			bestIndex = -1;

			for(j = 0; j < currentWordLength; ++j) {
				if (!popups[j].placed && (slotMask & 1 << j) == 0) {
					value = packed >> j * 3 & 7;
					if (value < bestValue) {
						bestValue = value;
						bestIndex = j;
					}
				}
			}

			slotMask |= 1 << bestIndex;
			newPacked |= (counter & 7) << bestIndex * 3;
			++counter;
		}

		for(i = 0; i < placedCount; ++i) {
			bestValue = 8;
			bestIndex = -1;

			for(j = 0; j < currentWordLength; ++j) {
				if (popups[j].placed && (slotMask & 1 << j) == 0) {
					value = packed >> j * 3 & 7;
					if (value < bestValue) {
						bestValue = value;
						bestIndex = j;
					}
				}
			}

			slotMask |= 1 << bestIndex;
			newPacked |= (counter & 7) << bestIndex * 3;
			++counter;
		}

		applyPermutation(newPacked, animate);
	}

	// random permutation packed three bits per entry; the identity is rejected while no edge is filled
	private static int randomPermutation(int count) {
		while(true) {
			int used = 0;
			int packed = 0;

			for(int j = 0; j < count; ++j) {
				// Picks the pick-th unused index in each round; the first index picked ends in the
				// highest three bits and the last in the lowest.
				int pick = nextRandom() % (count - j);

				for(int i = 0; i < count; ++i) {
					if ((used & 1 << i) == 0) {
						if (pick == 0) {
							used |= 1 << i;
							packed = packed << 3 | i & 7;
							break;
						}

						--pick;
					}
				}
			}

			// With placedCount 0, a count of 0 or 1 only ever yields the identity, so this never
			// returns.
			if (placedCount != 0) {
				return packed;
			}

			int rest = packed;
			for(int i = 0; i < count; ++i) {
				if ((rest & 7) != i) {
					return packed;
				}

				rest >>= 3;
			}
		}
	}

	/**
	 * Popup i takes the three bits at i * 3. With animate set, the choice at the new slot starts from
	 * the target of the old slot, and progress 65536 restarts its move.
	 */
	private static void applyPermutation(int packed, boolean animate) {
		for(int i = 0; i < currentWordLength; ++i) {
			int slot = packed & 7;
			packed >>= 3;
			if (animate) {
				int oldSlot = popups[i].slot;
				choices[slot].fromX = choices[oldSlot].shownX;
				choices[slot].fromY = choices[oldSlot].shownY;
				choices[slot].x = choices[oldSlot].shownX;
				choices[slot].y = choices[oldSlot].shownY;
				choices[slot].timer = 65536;
			}

			popups[i].slot = slot;
		}

	}

	/**
	 * A placed card heads for its slot and an unplaced one for the current position of its choice
	 * box.
	 */
	private static int popupX(int index) {
		return popups[index].placed ? slotX[popups[index].edge] : choices[popups[index].slot].x;
	}

	private static int popupY(int index) {
		return popups[index].placed ? slotY[popups[index].edge] : choices[popups[index].slot].y;
	}

	/**
	 * Starts a move from where the sprite is drawn now, so a card that changes target in flight
	 * continues from its current spot.
	 */
	private static void setupPopupTargets(int index) {
		popups[index].progress = 65536;
		int entityId = popups[index].spriteId;
		popups[index].x = getSpriteX(entityId) + getSpriteOffsetX(entityId);
		popups[index].y = getSpriteY(entityId) + getSpriteOffsetY(entityId);
	}

	/**
	 * Packs each card's choice position, card 0 in the lowest three bits, the layout
	 * applyPermutation reads.
	 */
	private static int packPermutation() {
		int packed = 0;

		for(int i = currentWordLength - 1; i >= 0; --i) {
			packed <<= 3;
			packed |= popups[i].slot & 7;
		}

		return packed;
	}

	/**
	 * Moves each active card toward its target; progress falls from 65536 at a rate divided by the
	 * distance, so every move has the same pixel speed, and the blend uses sineTable. Then every
	 * card sprite gets the vertical board slide, staggered by the order table.
	 */
	private static void updatePopups(int frame) {
		int[] order = new int[]{0, 2, 1, 6, 4, 5, 3, 7};

		for(int i = 0; i < 5; ++i) {
			if (popups[i].active) {
				if (popups[i].progress > 0) {
					Status popup = popups[i];
					int oldProgress = popup.progress;
					int step = frame * 7500 * 260;
					int dx = popupX(i) - popups[i].x;
					int dy = popupY(i) - popups[i].y;
					int dist2 = dx * dx + dy * dy;
					int root = dist2;

					// fixed-point square root by Newton iteration
					while(true) {
						if (root == 0) {
							root = 1;
						}

						// Newton step toward the square root of dist2 · 256, the distance with 4
						// fraction bits; it stops when two guesses differ by less than 256.
						int next = root + (dist2 << 8) / root >> 1;
						if (root - next < 256 && next - root < 256) {
							// Dividing by the distance gives every move the same pixel speed. At
							// 100 px and frame 1 that is 1,950,000 / 1600 = 1218 per tick, about
							// 54 ticks from 65536. A move of no length arrives at once.
							popup.progress = oldProgress - step / (next > 0 ? next : 1);
							if (popups[i].progress <= 0) {
								int entityId = popups[i].spriteId;
								// An entity's first arrival sets its bit and removes it from
								// topSprites, shifting the rest down. Later arrivals change nothing.
								if ((spriteMask & 1 << entityId) == 0) {
									spriteMask |= 1 << entityId;

									for(int k = 0; k < topSpriteCount; ++k) {
										if (topSprites[k] == entityId) {
											for(int m = k; m < topSpriteCount - 1; ++m) {
												topSprites[m] = topSprites[m + 1];
											}

											--topSpriteCount;
											break;
										}
									}
								}

								popups[i].progress = 0;
							}
							break;
						}

						root = next;
					}
				}

				// progress >> 9 indexes 0 to 128, so wave falls from 256 at the start to 0 on
				// arrival and the position blends from the start point to the target.
				short wave = sineTable[popups[i].progress >> 9];
				int x = popups[i].x * wave + popupX(i) * (256 - wave);
				int y = popups[i].y * wave + popupY(i) * (256 - wave);
				setSpritePosition(popups[i].spriteId, x >> 8, y >> 8);
			}

			int phase;
			// Card i drops in once the board level passes 256 · order[i].
			if ((phase = (boardEnvelope.level << 1) - (order[i] << 9)) > 4096) {
				phase = 4096;
			}

			if (phase < 0) {
				phase = 0;
			}

			short wave = sineTable[phase << 7 >> 12];
			// A card sits up to 116 pixels above its place while the board is closed.
			int offsetY = -116 * (256 - wave) >> 8;
			setSpriteOffset(popups[i].spriteId, 0, offsetY);
		}

	}

	/**
	 * Draws and discards 16 random numbers per placed active card.
	 */
	private static void consumeRandom() {
		for(int i = 0; i < 5; ++i) {
			if (popups[i].active && popups[i].placed && popups[i].active) {
				for(int j = 0; j < 8; ++j) {
					nextRandom();
					nextRandom();
				}
			}
		}

	}

	/**
	 * Rebuilds all per-round state for the given mode. restore goes to startLevel, and when it is
	 * false command 28 is also queued.
	 */
	private static void resetState(int mode, boolean restore) {
		resumable = false;
		loadingFullScreen = false;
		emptyWordShown = false;
		listViewMode = false;
		firstFrame = true;
		allWordsSolved = false;
		runWhileSilent = false;
		gameMode = mode;
		roundCounter = 0;
		displayedTime = 0;
		displayedScore = 0;
		switch(mode) {
		case 0:
			timerEnabled = true;
			skipsLeft = 0;
			break;
		default:
			break;
		}

		roundEnded = false;
		endSequenceReached = false;
		dialogText = null;
		dialogTimer = 0;
		dialogVisible = false;
		dialogTimed = false;
		dialogExtraFlag = false;
		dialogResetFocus = false;
		dialogQueued = false;
		queuedText = null;
		queuedWidth = 1;
		queuedHeight = 1;
		queuedResetFocus = false;
		queuedTimer = 0;
		queuedExtraFlag = false;
		dialogKeyPressed = false;
		dialogEffectBudget = 0;
		setScreenMode(32);
		letterOrders = new int[5];
		wordElapsed = new int[5];
		revealedLetters = new int[5];

		int i;
		for(i = 0; i < 5; ++i) {
			letterOrders[i] = 0;
			wordElapsed[i] = 0;
			revealedLetters[i] = 0;
		}

		labelWidths = new int[6];
		// labelWidths copies the first six of these widths.
		int[] widths = new int[]{0, 0, 6, 6, 6, 4, 3, 3, 2};

		for(i = 0; i <= 5; ++i) {
			labelWidths[i] = widths[i];
		}

		sprites = new Sprite[20];

		for(i = 0; i < 20; ++i) {
			sprites[i] = new Sprite();
			sprites[i].active = false;
			sprites[i].visible = false;
			sprites[i].highlighted = false;
			sprites[i].raised = false;
			sprites[i].frame = -1;
			sprites[i].altFrame = -1;
			sprites[i].depth = 0;
		}

		topSprites = new int[20];
		spriteCount = 0;
		focusedSprite = -1;
		// All 20 bits set: every sprite is drawn in the depth passes until scheduleSprite moves
		// one to topSprites.
		spriteMask = 1048575;
		topSpriteCount = 0;
		setSpriteHighlighted(leftSoftKeySprite = allocSprite(2), true);
		setSpriteText(leftSoftKeySprite, texts[55]);
		setSpriteVisible(leftSoftKeySprite, true);
		setSpriteHighlighted(rightSoftKeySprite = allocSprite(2), true);
		setSpriteText(rightSoftKeySprite, texts[54]);
		setSpriteVisible(rightSoftKeySprite, true);
		layoutHeader();
		slotX = new int[5];
		slotY = new int[5];
		slotStripSprite = allocSprite(4);
		// slotPopup and replayPopup must exist before resetEdges writes into them.
		slotPopup = new int[5];
		replayPopup = new int[5];
		setSpriteHighlighted(slotStripSprite, true);
		resetEnvelope(boardEnvelope, 0);
		resetEdges();
		popups = new Status[5];

		for(i = 0; i < 5; ++i) {
			popups[i] = new Status();
			popups[i].active = false;
			popups[i].placed = false;
			popups[i].spriteId = -1;
		}

		for(i = 0; i < 5; ++i) {
			popups[i].spriteId = allocSprite(1);
			setSpriteHighlighted(popups[i].spriteId, false);
			setSpriteVisible(popups[i].spriteId, false);
		}

		choices = new Choice[5];

		for(i = 0; i < 5; ++i) {
			choices[i] = new Choice();
			choices[i].timer = 0;
		}

		choiceBaseX = new int[5];
		choiceBaseY = new int[5];
		choiceCursor = 0;
		choiceCursorX = 0;
		choiceCursorEnabled = true;
		prevArrowSprite = allocSprite(0);
		nextArrowSprite = allocSprite(0);
		setSpriteHighlighted(prevArrowSprite, true);
		setSpriteHighlighted(nextArrowSprite, true);
		setSpriteVisible(prevArrowSprite, false);
		setSpriteVisible(nextArrowSprite, false);
		// The list arrows use transforms 3 and 1 in mode 0 and 2 and 0 otherwise.
		setSpriteFrame(prevArrowSprite, 12, gameMode != 0 ? 2 : 3);
		setSpriteFrame(nextArrowSprite, 12, gameMode != 0 ? 0 : 1);
		setSpriteHighlighted(listFillSprite = allocSprite(4), true);
		rowOffsets = new int[5];
		charOrders = new int[5];
		selectedRow = -1;
		cellWidth = 0;
		// cellWidth ends as the widest single letter of alphabetText plus 2, so alphabetText must
		// already be set.
		cellHeight = getFontHeight(0) + 2;

		for(i = 0; i < alphabetText.length(); ++i) {
			int width;
			if ((width = textWidth(0, mapKeyLabel(alphabetText.substring(i, i + 1))) + 2) > cellWidth) {
				cellWidth = width;
			}
		}

		gradientEnabled = false;
		messages = new Item[8];

		for(i = 0; i < 8; ++i) {
			messages[i] = new Item();
			messages[i].active = false;
		}

		activeMessage = -1;
		wordLabelsAllocated = false;
		wordIconsAllocated = false;
		choiceCursor = 0;
		// choiceCursorX holds x with 12 fraction bits, as drawBoxes reads it.
		choiceCursorX = choiceBaseX[0] << 12;
		score = 0;
		displayedScore = 0;
		sparkleBudget = 0;
		scoreColumnWidth = 1;
		roundTime = 0;
		// startLevel reads the sprites, cards and save slot, so it runs after they are built.
		startLevel(restore);
		commandQueue = new int[64];
		commandDefaults = new int[64];
		resetCommandQueue();
		canAct = true;
		roundReady = true;
		layoutHud();
		resetEnvelope(hudEnvelope, 0);
		resetEnvelope(boardEnvelope, 0);
		resetEnvelope(listEnvelope, 0);
		// Opening sequence: lock input (4), save a fresh game (28) unless restoring, open every
		// envelope (12), wait for them (20), then unlock (5).
		enqueueCommand(4);
		if (!restore) {
			enqueueCommand(28);
		}

		enqueueCommand(12);
		enqueueCommand(20);
		enqueueCommand(5);
		resetEnvelope(softKeyEnvelope, 0);
		blinkTimer = 1450;
		hasPendingClick = true;
	}

    /**
     * Each loop bound must match the allocated length (8 messages, 5 choices, 5 popups, 20
     * sprites). Arrays are nulled afterwards, so a second call before reallocation throws a
     * NullPointerException.
     */
    private static void releaseResources() {
        roundReady = false;
        clearSelection();
        commandQueue = null;
        commandDefaults = null;
        clearLabelTexts();
        clearMenuList();
        for (int i = 0; i < 8; i++) {
            messages[i] = null;
        }
        messages = null;
        charOrders = null;
        rowOffsets = null;
        listFillSprite = -1;
        for (int i = 0; i < 5; i++) {
            choices[i] = null;
        }
        choices = null;
        choiceBaseY = null;
        choiceBaseX = null;
        slotStripSprite = -1;
        replayPopup = null;
        slotPopup = null;
        slotY = null;
        slotX = null;
        for (int i = 0; i < 5; i++) {
            popups[i] = null;
        }
        popups = null;
        topSprites = null;
        for (int j = 0; j < 20; j++) {
            sprites[j] = null;
        }
        sprites = null;
        labelWidths = null;
        revealedLetters = null;
        wordElapsed = null;
        letterOrders = null;
    }

    /**
     * One round step: counts the score display, lifts cards, runs envelopes, list scrolling,
     * reveal animations, card moves, label offsets, the dialog transition, key repeats and
     * messages, then the command queue and finally the round timer.
     */
    private static boolean advanceFrame() {
        // delta is this frame's step for every timer below. roundTime takes the full speed before
        // firstFrame can force delta to 1.
        int delta = frameDelta;
        roundTime += delta;
            if (firstFrame) {
                firstFrame = false;
                delta = 1;
            }
            if (hasPendingClick) {
                hasPendingClick = false;
            }
            // Count the displayed score up towards the real one
            if (displayedScore != score)
            {
                // sparkleBudget is a budget. Each 100 units spent moves the displayed score one step,
                // so a large delta can run several steps in one frame.
                sparkleBudget -= delta;
                while ((sparkleBudget < 0) && (displayedScore != score)) {
                    sparkleBudget += 100;

                    // The shown score steps by 100, 10 or 1 by the size of the gap: a gap of 250
                    // takes two steps of 100 and five of 10.
                    if (score - displayedScore >= 100) {
                        displayedScore += 100;
                    } else if (score - displayedScore >= 10) {
                        displayedScore += 10;
                    } else if (displayedScore < score) {
                        displayedScore += 1;
                    } else {
                        displayedScore = score;
                    }
                    if (hudEnvelope.state == 1) {
                        tickRandom(116 - scoreColumnWidth, getFontHeight(0), scoreColumnWidth, 12);
                    }
                }
            }
            if ((softKeyEnvelope.state == 1) && (blinkCount > 0)) {
                // Each 100 units that blinkBudget falls below zero triggers one tickRandom over the
                // sprite's rectangle and uses up one blink.
                if ((blinkBudget -= delta) < 0)
                {
                    int spriteWidth = getSpriteWidth(messageSprite);
                    int sprite = messageSprite;
                    // A negative messageSprite gives height 0, so the sprite array is not indexed
                    // with -1.
                    int spriteHeight = sprite < 0 ? 0 : sprites[sprite].height;
                    int left = getSpriteX(messageSprite) + getSpriteOffsetX(messageSprite) - (spriteWidth >> 1);
                    int top = getSpriteY(messageSprite) + getSpriteOffsetY(messageSprite) - (spriteHeight >> 1);
                    while (blinkBudget < 0) {
                        blinkBudget += 100;
                        tickRandom(left, top, spriteWidth, spriteHeight);
                        blinkCount--;
                    }
                }
            }
            int fadeDelta = delta;
            int spriteIndex = 0;
            // Ease card sprites towards full (4096) or zero depth
            do {
                // The loop covers exactly the 20 sprite slots.
                if (spriteIndex >= 20) {
                    break;
                }
                if ((sprites[spriteIndex].visible) && (sprites[spriteIndex].active) && (sprites[spriteIndex].type == 1)) {
                    if (sprites[spriteIndex].raised) {
                        if (sprites[spriteIndex].depth < 4096) {
                            // Depth is 12-bit fixed point (4096 = fully raised). Each step closes
                            // 100/4096 of the remaining gap per delta: from 0 with delta = 1 it gains 100.
                            // The clamp below handles a large delta overshooting.
                            sprites[spriteIndex].depth += (4096 - sprites[spriteIndex].depth) * fadeDelta * 100 >> 12;
                            if (sprites[spriteIndex].depth > 4096) {
                                sprites[spriteIndex].depth = 4096;
                            }
                        }
                    } else if (sprites[spriteIndex].depth > 0) {
                        sprites[spriteIndex].depth += ((0 - sprites[spriteIndex].depth) * fadeDelta * 100 >> 12);
                        if (sprites[spriteIndex].depth < 0) {
                            sprites[spriteIndex].depth = 0;
                        }
                    }
                }
                spriteIndex++;
            }
            while (true);
            int slideDelta = delta;
            advanceEnvelope(hudEnvelope, slideDelta);
            // progress runs 0..4096, and progress * 128 / 4096 maps it to sineTable index 0..128.
            // For example, 2048 gives index 64.
            short sine = sineTable[hudEnvelope.level << 7 >> 12];
            hudSlideOffset = choiceArea.height * (256 - sine) >> 8;
            for (int choiceIndex = 0; choiceIndex < 5; choiceIndex++) {
                if (choices[choiceIndex].timer > 0) {
                    choices[choiceIndex].timer -= slideDelta * 260;
                    if (choices[choiceIndex].timer < 0) {
                        choices[choiceIndex].timer = 0;
                    }
                    // moveTimer drops by 260 per unit of delta. Shifting it by 9 gives the table
                    // index, and weight is the weight of the target out of 256: at 0 the choice sits
                    // at its base, at 256 it sits on its target.
                    int weight = 256 - sineTable[128 - (choices[choiceIndex].timer >> 9)];
                    choices[choiceIndex].x = (choiceBaseX[choiceIndex] * (256 - weight) + choices[choiceIndex].fromX * weight) >> 8;
                    choices[choiceIndex].y = (choiceBaseY[choiceIndex] * (256 - weight) + choices[choiceIndex].fromY * weight) >> 8;
                } else {
                    choices[choiceIndex].x = choiceBaseX[choiceIndex];
                    choices[choiceIndex].y = choiceBaseY[choiceIndex];
                }
                choices[choiceIndex].shownX = choices[choiceIndex].x;
                choices[choiceIndex].shownY = choices[choiceIndex].y;
            }
            for (int popupIndex = 0; popupIndex < currentWordLength; popupIndex++) {
                if (popups[popupIndex].slot == choiceCursor) {
                    if (!popups[popupIndex].placed) {
                        setSpriteRaised(popups[popupIndex].spriteId, true);
                    } else {
                        setSpriteRaised(popups[popupIndex].spriteId, false);
                    }
                } else {
                    setSpriteRaised(popups[popupIndex].spriteId, false);
                }
            }
            // choiceCursorX is 20.12 fixed point and eases about 5/256 of the remaining gap per unit
            // of delta. If a step crosses the target, the sign of the gap flips and the value snaps
            // onto the target.
            int targetX = choiceBaseX[choiceCursor] << 12;
            int gap = targetX - choiceCursorX;
            choiceCursorX += gap * slideDelta * 5 >> 8;
            // Snap to the target once the step overshoots it
            if     ((gap == 0 ? 0 : gap > 0 ? 1 : -1) != (targetX - choiceCursorX == 0 ? 0 : targetX - choiceCursorX > 0 ? 1 : -1))
                choiceCursorX = targetX;

            advanceEnvelope(boardEnvelope, delta);
            int listDelta = delta;
            // selectionFlashTimer is decreased only while positive, and a result below zero is clamped to
            // 0.
            if ((selectionFlashTimer <= 0) || ((selectionFlashTimer -= listDelta) >= 0)) {
            } else {
                selectionFlashTimer = 0;
            }
            advanceEnvelope(listEnvelope, listDelta);
            boolean listShown = listEnvelope.state == 1;
            if (listEnvelope.state == 1) {
                if (scrollRightHeld) {
                    listTargetScrollX += listDelta * 1500;
                }

                if (scrollLeftHeld) {
                    listTargetScrollX -= listDelta * 1500;
                }

                // listTargetScrollX and listTargetScrollY are 20.12 fixed point, clamped to 0..limit << 12. When the
                // limit is 0 or less, they are pinned to limit << 11, half the limit in the same
                // format.
                if (listMaxScrollX > 0) {
                    if (listTargetScrollX > listMaxScrollX << 12) {
                        listTargetScrollX = listMaxScrollX << 12;
                    }
                    if (listTargetScrollX < 0) {
                        listTargetScrollX = 0;
                    }
                } else {
                    listTargetScrollX = listMaxScrollX << 11;
                }

                if (listMaxScrollY > 0) {
                    if (listTargetScrollY > listMaxScrollY << 12) {
                        listTargetScrollY = listMaxScrollY << 12;
                    }
                    if (listTargetScrollY < 0) {
                        listTargetScrollY = 0;
                    }
                } else {
                    listTargetScrollY = listMaxScrollY << 11;
                }

                if (gameMode != 0) {
                    setSpriteVisible(nextArrowSprite, (listTargetScrollX >> 12) < listMaxScrollX - 1);
                    setSpriteVisible(prevArrowSprite, (listTargetScrollX >> 12) > 0);
                } else {
                    setSpriteVisible(nextArrowSprite, listShown);
                    setSpriteVisible(prevArrowSprite, listShown);
                }
                if (listDelta > 0) {
                    if (listScrollX != listTargetScrollX) {
                        // listScrollX follows listTargetScrollX by 1/128 of the gap per unit of delta, since (gap <<
                        // 5) >> 12 = gap / 128. It snaps when the step overshoots.
                        int stepX = (listTargetScrollX - listScrollX << 5) * listDelta;
                        listScrollX += (stepX >> 12);

                        if ((stepX == 0 ? 0 : stepX > 0 ? 1 : -1) != (listTargetScrollX - listScrollX == 0 ? 0 : listTargetScrollX - listScrollX > 0 ? 1 : -1))
                            listScrollX = listTargetScrollX;
                    }

                    if (listScrollY != listTargetScrollY) {
                        int stepY = (listTargetScrollY - listScrollY << 5) * listDelta;
                        listScrollY += stepY >> 12;
                        if ((stepY == 0 ? 0 : stepY > 0 ? 1 : -1) != (listTargetScrollY - listScrollY == 0 ? 0 : listTargetScrollY - listScrollY > 0 ? 1 : -1)) {
                            listScrollY = listTargetScrollY;
                        }
                    }
                }
            } else {
                setSpriteVisible(nextArrowSprite, listShown);
                setSpriteVisible(prevArrowSprite, listShown);
            }
            // Advance the reveal animation of accepted words; bit 64 marks it finished
            for (int wordIndex = 0; wordIndex < wordFlags.length; wordIndex++)
            {
                // A word of length 5 finishes its reveal when progress reaches 13 · 64 = 832.
                int length = wordFlags[wordIndex] & 0x3f;
                if ((wordFlags[wordIndex] & 0x80) != 0)
                {
                    int progress = wordFlags[wordIndex] >> 8;

                    if (progress >> 6 < length + 8) {
                        boolean finished = false;
                        if ((progress += frameDelta) >> 6 >= length + 8)
                        {
                            progress = (length + 8) << 6;
                            finished = true;
                        }
                        wordFlags[wordIndex] = (progress << 8 | 0x80 | length | (finished ? 64 : 0));
                    }
                }
            }
            updatePopups(delta);
            // labelsHidden is 1 whenever the dialog frame is not in state 1, which hides all three
            // lower labels.
            int labelsHidden = (boardEnvelope.state != 1 ? 1 : 0);
            // The three lower labels light up when a replay is available, when the run is
            // complete, and when any card is placed.
            setSpriteHighlighted(bottomLabelSprite, (labelsHidden == 0) && (replayCount > 0) && (placedCount == 0));
            setSpriteHighlighted(centerLabelSprite, labelsHidden == 0 ? isSequenceComplete() : false);
            setSpriteHighlighted(sideLabelSprite, (labelsHidden == 0) && (placedCount > 0));
            advanceEnvelope(softKeyEnvelope, delta);
            softKeyLabelOffset = (choiceArea.height * (256 - sineTable[softKeyEnvelope.level << 7 >> 12])) >> 8;
            choiceLabelOffset = choiceArea.height * (256 - sineTable[hudEnvelope.level << 7 >> 12]) >> 8;
            setSpriteOffset(messageSprite, 0, softKeyLabelOffset);
            setSpriteOffset(leftSoftKeySprite, 0, softKeyLabelOffset);
            setSpriteOffset(rightSoftKeySprite, 0, softKeyLabelOffset);
            setSpriteOffset(bottomLabelSprite, 0, choiceLabelOffset);
            setSpriteOffset(centerLabelSprite, 0, choiceLabelOffset);
            setSpriteOffset(sideLabelSprite, 0, choiceLabelOffset);
            updateTransition(delta);

            if (dialogResetFocus) {
                rightRepeat = false;
                leftRepeat = false;
            }

            // A held direction past its delay moves to the next word once in mode 0, or keeps the
            // list scrolling in other modes.
            if (rightRepeat) {
                if (rightRepeatDelay > 0) {
                    rightRepeatDelay -= delta;
                } else {
                    if (gameMode == 0) {
                        selectNextWord();
                        rightRepeat = false;
                    } else {
                        scrollRightHeld = true;
                    }
                }
            }

            if (leftRepeat) {
                if (leftRepeatDelay > 0) {
                    leftRepeatDelay -= delta;
                } else {
                    if (gameMode == 0) {
                        selectPreviousWord();
                        leftRepeat = false;
                    } else {
                        scrollLeftHeld = true;
                    }
                }
            }

            updateMessages(delta);
            // The round timer below runs only when the queue has drained to an empty entry, so
            // time stands still while a command waits.
            if (!runCommands(delta, false)) {
                // Apart from a failed command run, this returns true only while busy and
                // endSequenceReached are both set. Every other path returns false.
                return false;
            }
            if (roundEnded) {
                if (endSequenceReached) {
                    return true;
                }
                return false;
            }

        updateTimer(delta);
        return false;
    }

    /**
     * True once the round has ended and its closing command queue has reached command 24.
     */
    private static boolean isGameFinished() {
        return roundEnded && endSequenceReached;
    }

    /**
     * Recomputes every HUD area and label position from the current sizes, and lays an open dialog
     * out again so it matches.
     */
    private static void layoutHud() {
        if (!roundReady) {
            return;
        }
        altLayout = true;
        layoutHeader();
        if (!listViewMode) {
            layoutPopups();
            layoutChoices();
        }
        layoutList();
        unionRect(choiceArea, slotStripArea, bottomPanelArea);
        unionRect(listArea, slotStripArea, listStripArea);
        if (altLayout) {
            // altLayout is set at the top of this method, so here bottomPanelArea always gives up two
            // text lines.
            bottomPanelArea.height -= labelHeight << 1;
        }
        screenArea.x = 0;
        screenArea.y = 0;
        screenArea.width = 128;
        screenArea.height = 116;
        // The shift applies to the whole sum, which gives the midpoint between the bottom of slotStripArea
        // and the top of choiceArea.
        bonusTextY = slotStripArea.y + slotStripArea.height + choiceArea.y >> 1;
        layoutLabels();
        int y = choiceArea.y + 60;
        int messageTop = getSpriteY(messageSprite) - (labelHeight >> 1);
        int rowWidth = 40;
        boolean labelsFit = rowWidth > 3 * getSpriteWidth(sideLabelSprite) + 1;
        // The three labels go in one centred row at choiceArea.y + 60 when that clears the message
        // label or they fit, otherwise they stack right-aligned above the soft keys.
        if ((y < messageTop) || (labelsFit)) {
            int centerWidth = getSpriteWidth(centerLabelSprite);
            int labelTop = y - labelHeight / 2;
            anchorSprite(sideLabelSprite, (128 - centerWidth >> 1) - 1, labelTop, 0x22);
            anchorSprite(bottomLabelSprite, 64, labelTop, 32);
            anchorSprite(centerLabelSprite, (centerWidth + 128 >> 1) + 1, labelTop, 0x21);
        } else {
            // Not enough room: stack the labels right-aligned above the bottom row
            int rowY = getSpriteY(leftSoftKeySprite) + (labelHeight >> 1) - (labelHeight + 1);
            anchorSprite(centerLabelSprite, 127, rowY, 0x22);
            int sideRight = 127 - (1 + getSpriteWidth(centerLabelSprite));
            anchorSprite(sideLabelSprite, sideRight, rowY, 0x22);
            int bottomRight = sideRight - (1 + getSpriteWidth(sideLabelSprite));
            anchorSprite(bottomLabelSprite, bottomRight, rowY, 0x22);
        }
        if (dialogVisible && dialogText != null) {
            int pageWidth = dialogWidth;
            setupPages(0, dialogText, dialogArea.x + (dialogArea.width >> 1) - (pageWidth >> 1),
                    dialogArea.y + (dialogArea.height >> 1) - (dialogArea.height >> 1) + 6 * 3, pageWidth,
                    dialogArea.height - 36, 4, 4, 0xc, true);
            int blockWidth = boxWidth;
            int blockHeight = boxHeight >= 61 ? boxHeight : 61;

            // Bounds in 21.11 fixed point
            dialogTargetLeft = dialogArea.x + (dialogArea.width >> 1) - (blockWidth >> 1) << 11;
            // As with dialogTargetLeft, the whole position sum is shifted into 21.11. Right and bottom
            // are the left and top plus the size in the same format.
            dialogTargetTop = dialogArea.y + (dialogArea.height >> 1) - (blockHeight >> 1) << 11;
            dialogTargetRight = dialogTargetLeft + (blockWidth << 11);
            dialogTargetBottom = dialogTargetTop + (blockHeight << 11);
            dialogTextBottom = dialogArea.y + (dialogArea.height + blockHeight >> 1);
            dialogCenterX = dialogTargetLeft + dialogTargetRight >> 1;
            dialogCenterY = dialogTargetTop + dialogTargetBottom >> 1;
            dialogLeft = dialogRight = dialogCenterX;
            dialogTop = dialogBottom = dialogCenterY;
            layoutButtons();
        }
    }

    /**
     * Soft keys sit on the bottom corners at y 114 (anchors 33 and 34 are bottom-left and
     * bottom-right); the message label sits one label line above the left one.
     */
    private static void layoutLabels() {
        anchorSprite(leftSoftKeySprite, 1, 114, 33);
        anchorSprite(rightSoftKeySprite, 127, 114, 34);
        anchorSprite(messageSprite, 1, 114 - (labelHeight + 1), 33);
    }

    /**
     * Drops the word arrays only when they were allocated, so repeated calls change nothing.
     */
    private static void clearLabelTexts() {
        if (wordLabelsAllocated) {
            for (int i = 0; i < wordLabels.length; i++) {
                if (wordLabels[i] != null) {
                    wordLabels[i] = null;
                }
            }
            wordLabels = null;
            wordSolved = null;
            wordLabelsAllocated = false;
            wordCount = 0;
        }
    }

    /**
     * Same rule for the list arrays.
     */
    private static void clearMenuList() {
        if (wordIconsAllocated) {
            for (int i = 0; i < wordTexts.length; i++) {
                if (wordTexts[i] != null) {
                    wordTexts[i] = null;
                }
            }
            wordTexts = null;
            wordFlags = null;
            wordIconsAllocated = false;
        }
    }

    private static void processWord(Word word) {
        // A word of the wrong length is rejected at once: every card returns and texts[105] shows
        // for three seconds.
        if (word.text.length() != wordLabels[selectedWord].length()) {
            while (releaseEdge(true) != -1) {
            }
            showMessage(texts[105], 3000, screenArea, 120, 61, false);
            return;
        }
        // Look the word up in the packed dictionary, indexed by its first two letters
        String text = word.text;
        int dictLength = dictionary.length;
        // The bucket is first letter index * alphabetCodes.length + second letter index. A one-letter
        // word uses only the first letter.
        int bucket = indexOfKeyCode(text.charAt(0)) * alphabetCodes.length;
        if (text.length() > 1) {
            bucket += indexOfKeyCode(text.charAt(1));
        }
        int word_status = -1;
        int pos = dictionaryIndex[bucket];
        if (pos != -1) {
            // candidate starts as the two bucket letters, which every entry in the bucket shares.
            String candidate = text.substring(0, 2);
            int oneLetterCount = 0;
            int dictByte = dictionary[pos++];
            int steps = 0;

            while (true) {
                steps++;
                // updateLoading(9, 0) is called once every 250 entries during a long scan.
                if (steps % 250 == 0) {
                    updateLoading(9, 0);
                }
                // A byte up to 5 is the length of the prefix shared with the previous word
                if (dictByte > 0) {
                    candidate = candidate.substring(0, dictByte);
                    // The second entry sharing only its first letter with the one before ends the
                    // search as not found.
                    if (dictByte == 1) {
                        oneLetterCount++;
                        if (oneLetterCount == 2) {
                            word_status = 0;
                            break;
                        }
                    }
                } else {
                    candidate = "";
                }
                // When this loop stops, dictByte holds the next entry's prefix length, so
                // the next iteration starts from it.
                while ((pos < dictLength) && (((dictByte = dictionary[pos++]) & 0xff) > 5)) {
                    candidate = candidate + (char) (dictByte & 0xff);
                }
                if (candidate.equals(text)) {
                    word_status = 1;
                    break;
                }
                if (pos >= dictLength) {
                    word_status = -1;
                    break;
                }
            }
        }


        // Accepted: the word is marked revealed and solved, the cards return, the card order is
        // kept for the list display, and the score gains the word value.
        if (word_status == 1) {
            wordLabels[selectedWord] = word.text;
            wordTexts[selectedWord] = word.text;
            consumeRandom();
            while (releaseEdge(true) != -1) {
                ;
            }
            wordFlags[selectedWord] |= 0x80;
            wordSolved[selectedWord] = true;
            letterOrders[selectedWord] = packPermutation();
            computeCharOrders(selectedWord, letterOrders[selectedWord]);
            int bonus = computeBonus(word.value, 0, 0);
            word.value += bonus;
            score += word.value;
            if (bonus > 0) {
                queueMessage(new StringBuffer().append(texts[117]).append(" ").append(bonus).toString(), -1, bonusTextY);
            }
            int finalBonus = 0;
            // Another unsolved word exists: it is selected and 6000 is added to the time.
            if (selectNextWord()) {
                queueMessage(new StringBuffer().append(texts[118]).append(" ").append(6).toString(), -1, bonusTextY);
                // Each accepted word adds 6000 to timeLeft, capped at 60000.
                if ((timeLeft += 6000) <= 60000) {
                    return;
                }
                timeLeft = 60000;
            } else {
                // Last word: the remaining time becomes a bonus of 2 per second (computeBonus mode
                // 7), shown with image tokens built from its digits.
                allWordsSolved = true;
                switch (gameMode) {
                    case 0: // '\0'
                        finalBonus = computeBonus(0, timeLeft, 7);
                        score += finalBonus;
                        String template = texts[120];
                        int number = finalBonus;
                        String digitTokens = "";
                        int paramIndex = 1;

                        String digits;
                        // digitCount is the decimal digit count of the bonus, at least 1. For 305 it is 3.
                        int digitCount = (digits = new StringBuffer().append("").append(number).toString()).length() >= 1 ? digits.length() : 1;

                        // placeValue must start at the place value of the leading digit, because the loop
                        // divides it by 10 after each digit.
                        int placeValue = powerOfTen(10, digitCount - 1);

                        // One "\u0019" digit token per decimal digit, most significant first
                        for (int digitPos = digitCount - 1; digitPos >= 0; digitPos--) {
                            // Each digit becomes inline image 10 + digit, which drawLayout maps to
                            // digit images 0 to 9; 46 gives tokens for ids 14 and 16.
                            digitTokens = new StringBuffer().append(digitTokens).append("\u0019").append(10 + number / placeValue % 10).append(":").toString();
                            placeValue /= 10;
                        }
                        showMessageAt(replaceParam(template, digitTokens, paramIndex), screenArea, 120, 61, 2);
                        // These commands are queued in this order after the message is shown. A save
                        // while the message is up runs them silently from 22 on, dealing the next set.
                        enqueueCommand(4);
                        enqueueCommand(22);
                        enqueueCommand(1);
                        enqueueCommand(15);
                        enqueueCommand(20);
                        enqueueCommand(3);
                        enqueueCommand(23);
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
            // Not in the dictionary: the cards return and texts[106] shows for three seconds.
            while (releaseEdge(true) != -1) {
            }
            showMessage(texts[106], 3000, screenArea, 120, 61, false);
        }
    }
	
	
	/**
	 * Starts a level of mode 0: 60000 time, no hints, and five target words of exactly five
	 * letters taken from targetWords at a random start, each with a random card order. With
	 * restore, the words, score, timer and card frames come from the save slot instead. The first
	 * or saved word is then selected and the list laid out.
	 */
	private static void startLevel(boolean restore) {
		continueRequested = false;
		setSpriteText(rightSoftKeySprite, texts[54]);
		layoutLabels();
		selectRow(-1, false);
		allWordsSolved = false;
		roundCounter++;
		comboActive = false;
		int i;
		int indexOrLength;
		switch(gameMode) {
			case 0:
				timeBarValue = 0;
				timeLeft = 60000;
				i = 0;
				do {
					wordElapsed[i] = 0;
					revealedLetters[i] = 0;
				} while((++i) < 5);
				selectedWord = -1;
				clearLabelTexts();
				clearMenuList();
				wordLabels = new String[5];
				wordSolved = new boolean[5];
				if(!restore) {
					wordTexts = new String[5];
					wordFlags = new int[5];
				}
				i = 0;
				while(i < 5) {
					if(!restore) {
						// pick a five-letter word, starting at a random place in the word list
						String word = null;
						int total = targetWords.length;
						// targetWords must not be empty, or this modulo throws
						// ArithmeticException.
						int index = nextRandom() % total;
						int lastNotice = 0;
						for(int tries = 0; tries < total; tries++) {
							if(gameTime - lastNotice > 1000) {
								lastNotice = gameTime;
								if(!loadingDirty) {
									loadingDirty = true;
									updateLoading(9, 1);
								}
							}
							int length;
							// Scans forward from the random index, wrapping, until a five-letter
							// word appears; if none exists the last word tried is kept.
							if((length = (word = decodeString(targetWords[index] & 0xffff)).length()) >= 5 && length <= 5)
								break;
							if(++index >= total)
								index = 0;
						}
						wordLabels[i] = word;
						wordSolved[i] = false;
						wordTexts[i] = wordLabels[i];
						wordFlags[i] = wordLabels[i].length();
						letterOrders[i] = randomPermutation(wordFlags[i]);
						computeCharOrders(i, letterOrders[i]);
					}
					i++;
				}
				wordCount = 5;
				wordLabelsAllocated = true;
				wordIconsAllocated = true;
				if(restore) {
					Config slot = saveSlots[gameMode];
					score = slot.score;
					displayedScore = slot.score;
					roundCounter = slot.roundCounter;
					timeLeft = slot.timeLeft;
					skipsLeft = slot.skipsLeft;
					allWordsSolved = slot.allWordsSolved;
					bonusPoints = slot.bonusPoints;
					roundTime = slot.roundTime;
					currentWordLength = slot.currentWordLength;
					i = 0;
					do {
						if(slot.popupSprites[i] != -1) {
							// A saved card entry holds the sprite handle in bits 0 to 7 and its
							// frame in bits 8 to 15.
							popups[i].spriteId = slot.popupSprites[i] & 0xff;
							popups[i].active = true;
							setSpriteHighlighted(popups[i].spriteId, true);
							setSpriteVisible(popups[i].spriteId, true);
							int sprite = popups[i].spriteId;
							// The frame comes from bits 8 to 15, matching saveState; a stored 255,
							// or any value past labelChars, turns back into -1.
							int frame = slot.popupSprites[i] >> 8 & 0xff;
							if(sprite >= 0 && sprites[sprite].visible) {
								if(frame >= labelChars.length)
									frame = -1;
								sprites[sprite].frame = frame;
							}
						} else {
							popups[i].active = false;
							setSpriteHighlighted(popups[i].spriteId, false);
							setSpriteVisible(popups[i].spriteId, false);
						}
						resetChoice(i);
						popups[i].slot = i;
						popups[i].progress = 0;
					} while(++i < 5);
					applyPermutation(slot.selectedWord, false);
					switch(gameMode) {
						case 0:
							wordCount = slot.wordCount;
							selectedWord = slot.selectedWord;
							wordTexts = new String[wordCount];
							wordFlags = new int[wordCount];
							for(i = 0; i < wordCount; i++) {
								// Saved entries hold the dictionary index in the low 20 bits and
								// the flags byte above; index 0 means no word.
								if((indexOrLength = (slot.wordEntries[i] & 0xfffff)) > 0) {
									wordLabels[i] = decodeString(indexOrLength);
									wordTexts[i] = wordLabels[i];
								} else
									wordLabels[i] = null;
								wordFlags[i] = slot.wordEntries[i] >> 20;
								wordSolved[i] = (wordFlags[i] & 0x80) != 0;
								wordElapsed[i] = slot.wordElapsed[i];
								letterOrders[i] = slot.letterOrders[i];
								computeCharOrders(i, letterOrders[i]);
							}
							wordIconsAllocated = true;
							break;
						default:
							break;
					}
					// A level saved with all words solved resumes in phase 1.
					if(allWordsSolved) {
						setPhase(1);
						layoutLabels();
					} else
						setSpriteText(rightSoftKeySprite, texts[54]);
					selectWord(selectedWord, true, true);
				} else
					selectWord(0, true, true);
				maxWordLength = 0;
				i = 0;
				do
					if((indexOrLength = wordLabels[i].length()) > maxWordLength)
						maxWordLength = indexOrLength;
				while(++i < 5);
				layoutList();
				setPhase(2);
				break;
			default:
				break;
		}
		layoutLabels();
		// The list starts one inner width left of its target, so it slides in from the right.
		listScrollX = -(listArea.width - 8) << 12;
		listTargetScrollX = 0;
		if(listMaxScrollY > 0)
			listScrollY = (listTargetScrollY = 0);
		else
			listScrollY = (listTargetScrollY = listMaxScrollY << 0xb);
		displayedTime = timeLeft;
	}
	
	
	/**
	 * Round clock for mode 0: time runs down by at most 300 per call and ends the round at 0.
	 * While no card is placed, time on the selected word reveals one hint letter per full 5000, up
	 * to 6.
	 */
	private static void updateTimer(int elapsed) {
		int timeDelta = elapsed > 300 ? 300 : elapsed;
		switch(gameMode) {
			case 0:
				if(!allWordsSolved) {
					if((timeLeft -= timeDelta) <= 0) {
						timeLeft = 0;
						endRound(false);
					}
					if(selectedWord >= 0 && placedCount <= 0 && revealedLetters[selectedWord] <= 5) {
						int step = elapsed > 300 ? 300 : elapsed;
						wordElapsed[selectedWord] += step;
						int count = 0;
						int value = wordElapsed[selectedWord];
						// one point for every full 5000 of time spent on the word
						while(true) {
							value -= 5000;
							if(value < 0 || count > 5)
								break;
							count++;
						}
						revealedLetters[selectedWord] = count;
					}
				}
				break;
			default:
				break;
		}
		if(timerEnabled) {
			int diff = timeLeft - timeBarValue;
			// timeBarValue moves 40/256 of the gap each step, for example a gap of 1000 moves it by 156.
			timeBarValue += (diff * 40) >> 8;
			// If the step changed the sign of the remaining gap, timeBarValue snaps straight to
			// timeLeft.
			if((diff == 0 ? 0 : diff > 0 ? 1 : -1) != (timeLeft - timeBarValue == 0 ? 0 : timeLeft - timeBarValue > 0 ? 1 : -1))
				timeBarValue = timeLeft;
			// The shown time counts up at 5 per unit of frameDelta when time is added, with one
			// effect tick per 100 units; a drop shows at once.
			if(displayedTime < timeLeft) {
				if((displayedTime += frameDelta * 5) > timeLeft)
					displayedTime = timeLeft;
				sparkleBudget -= frameDelta;
				// Every 100 units of sparkleBudget consumed trigger one tickRandom call while
				// hudEnvelope is in state 1.
				while(sparkleBudget < 0) {
					sparkleBudget += 0x64;
					if(hudEnvelope.state == 1)
						tickRandom(timeColumnX - (timeColumnWidth >> 1), getFontHeight(0), timeColumnWidth, 12);
				}
			} else
				displayedTime = timeLeft;
		}
	}
	
	
	/**
	 * Ends the round: locks input, shows the time-up or finished message, clears the save slot and
	 * replaces the queue with the closing sequence. That sequence waits for continue, closes
	 * everything, asks through texts[121] whether to play again (29 and 2), restarts on yes (30),
	 * and otherwise reaches command 24, which ends the game.
	 */
	private static void endRound(boolean finished) {
		roundEnded = true;
		setListViewMode(false);
		switch(gameMode) {
			case 0:
				if(timeLeft == 0)
					showMessage(texts[99], 3000, screenArea, 0x78, 0x3d, false);
				else
					showMessage(texts[98], 3000, screenArea, 0x78, 0x3d, false);
				break;
			default:
				break;
		}
		clearSaveSlot(gameMode);
		resetCommandQueue();
		enqueueCommand(4);
		enqueueCommand(28);
		enqueueCommand(19);
		enqueueCommand(17);
		enqueueCommand(20);
		if(gameMode != 0)
			enqueueCommand(34);
		enqueueCommand(18);
		enqueueCommand(5);
		enqueueCommand(26);
		enqueueCommand(27);
		enqueueCommand(4);
		enqueueCommand(13);
		enqueueCommand(20);
		enqueueCommand(21);
		enqueueCommand(6);
		enqueueCommand(1);
		enqueueCommand(24);
		enqueueCommand(7);
		enqueueCommand(29);
		enqueueCommand(2);
		enqueueCommand(6);
		enqueueCommand(30);
		enqueueCommand(7);
		enqueueCommand(24);
		clearSelection();
	}
	
	
	/**
	 * Switches the cards to word index. Unless forced, the old word's card order is stored first;
	 * all cards return, cards past the word length are hidden, each card shows the frame of its
	 * letter, and the rows are laid out for the new length. A nonzero stored order is then applied
	 * with animation.
	 */
	private static void selectWord(int index, boolean refreshAll, boolean force) {
		if(selectedWord == index && !force) {
		} else {
			if(selectedWord >= 0 && !force) {
				letterOrders[selectedWord] = packPermutation();
				computeCharOrders(selectedWord, letterOrders[selectedWord]);
			}
			selectedWord = index;
			selectRow(index, false);
			while(releaseEdge(true) != -1)
				;
			resetEdges();
			String word = wordLabels[index];
			currentWordLength = word.length();
			
			for(int i = 0; i < 5; i++) {
				if(i >= currentWordLength) {
					popups[i].active = false;
					setSpriteHighlighted(popups[i].spriteId, false);
					setSpriteVisible(popups[i].spriteId, false);
				} else {
					popups[i].active = true;
					setSpriteHighlighted(popups[i].spriteId, true);
					setSpriteVisible(popups[i].spriteId, true);
					int sprite = popups[i].spriteId;
					if(sprite >= 0 && sprites[sprite].visible) {
						// show the frame of the letter at this position
						int frame = -1;
						char letter = word.charAt(i);
						// The frame stays -1 when the letter has no entry in labelChars.
						for(int n = 0; n < labelChars.length; n++) {
							if(labelChars[n] == letter) {
								frame = n;
								break;
							}
						}
						sprites[sprite].frame = frame;
					}
					if(gameMode != 0)
						resetChoice(i);
				}
				popups[i].slot = i;
			}
			if(refreshAll) {
				int i = 0;
				do
					resetChoice(i);
				while(++i < 5);
			}
			pendingRow = index;
			layoutList();
			layoutPopups();
			layoutChoices();
			// A stored letter order of zero leaves the letters as they are.
			if(letterOrders[index] != 0) {
				setChoiceCursorEnabled(false);
				applyPermutation(letterOrders[index], true);
			}
		}
	}

	/**
	 * Switches the choice cursor image on or off. selectWord switches it off before it moves the
	 * letters into a stored order, which every word has, and only resetState switches it back on,
	 * so within a round the selected letter shows by its lifted card alone.
	 */
	private static void setChoiceCursorEnabled(boolean on) {
		choiceCursorEnabled = on;
	}

	
	
	/**
	 * For each unsolved word, the first list row that is unrevealed and empty or of the same
	 * length is marked revealed with that word, so its letters fill in.
	 */
	private static void revealUnsolvedWords() {
		int length;
		for(int i = 0; i < wordSolved.length; i++) {
			if(!wordSolved[i]) {
				String word = wordLabels[i];
				length = word.length();
				for(int n = 0; n < wordFlags.length; n++)
					if(((wordFlags[n] & 0x7f) == 0 || (wordFlags[n] & 0x7f) == length) && (wordFlags[n] & 0x80) == 0) {
						wordFlags[n] = (0x80 | length);
						wordTexts[n] = word;
						break;
					}
			}
		}
	}
	
	
	/**
	 * Selects the next word whose row is not revealed, wrapping after 4; false when all five are
	 * revealed.
	 */
	private static boolean selectNextWord() {
		int wordIndex = selectedWord + 1;
		for(int j = 0; j < 5; j++) {
			if(wordIndex >= 5)
				wordIndex = 0;
			if((wordFlags[wordIndex] & 0x80) == 0) {
				selectWord(wordIndex, false, false);
				return true;
			}
			wordIndex++;
		}
		return false;
	}
	
	
	/**
	 * Same search backwards, wrapping below 0.
	 */
	private static boolean selectPreviousWord() {
		int wordIndex = selectedWord - 1;
		for(int j = 0; j < 5; j++) {
			if(wordIndex < 0)
				wordIndex = 4;
			if((wordFlags[wordIndex] & 0x80) == 0) {
				selectWord(wordIndex, false, false);
				return true;
			}
			wordIndex--;
		}
		return false;
	}
	
	
	/**
	 * Zero marks an empty entry, which runCommands treats as the end of the queue.
	 */
	private static void resetCommandQueue() {
		int i = 0;
		do
			commandQueue[i] = 0;
		while((++i) < 0x40);
		commandReadIndex = (commandWriteIndex = 0);
		skipCommands = false;
	}
	
	
	/**
	 * Appends to the 64-entry ring; a full ring wraps over unread commands.
	 */
	private static void enqueueCommand(int command) {
		commandQueue[commandWriteIndex++] = command;
		commandWriteIndex &= 0x3f;
	}
	
	
	// Runs queued commands until one of them has to wait or the queue ends.
	private static boolean runCommands(int elapsed, boolean silent) {
		// In silent mode the queue runs only while runWhileSilent is set, and the waiting commands do not
		// block.
		if(silent && !runWhileSilent)
			return false;
		
		while(true) {
			// A command is removed only after it completes; one that waits returns false and is
			// read again next frame.
			int command = commandQueue[commandReadIndex];
			boolean skip = false;
			// while skipping, only commands 7 and 9 are carried out
			if(skipCommands && command != 7 && command != 9)
				skip = true;
			if(!skip) {
				switch(command) {
					// Waits for the dialog to close.
					case 1:
						if(!silent && dialogVisible) {
							updateTransition(elapsed);
							return false;
						}
						break;
					// Waits for the dialog, then records its answer; a silent run answers no.
					case 2:
						if(!silent) {
							if(dialogVisible) {
								updateTransition(elapsed);
								return false;
							}
							lastAnswer = dialogConfirmed;
						} else
							lastAnswer = false;
						break;
					case 3:
						startLevel(false);
						break;
					case 4:
						canAct = false;
						setListViewMode(false);
						setHintState(false);
						focusedSprite = -1;
						break;
					case 5:
						setHintState(true);
						canAct = true;
						break;
					case 6:
						// 6 skips the following commands up to 7 or 9 unless the last answer was
						// yes; 8 does the same unless it was no.
						expectedAnswer = true;
						skipCommands = lastAnswer != expectedAnswer;
						break;
					case 8:
						expectedAnswer = false;
						skipCommands = lastAnswer != expectedAnswer;
						break;
					case 7:
					case 9:
						skipCommands = false;
						break;
					// Opens all four envelopes; 13 closes them.
					case 12:
						if(!silent) {
							setEnvelopeState(softKeyEnvelope, 2);
							setEnvelopeState(hudEnvelope, 2);
							setEnvelopeState(boardEnvelope, 2);
							setEnvelopeState(listEnvelope, 2);
						}
						break;
					case 13:
						setEnvelopeState(softKeyEnvelope, 3);
						setEnvelopeState(hudEnvelope, 3);
						setEnvelopeState(boardEnvelope, 3);
						setEnvelopeState(listEnvelope, 3);
						break;
					case 14:
						setEnvelopeState(boardEnvelope, 2);
						setEnvelopeState(listEnvelope, 2);
						break;
					case 15:
						setEnvelopeState(boardEnvelope, 3);
						setEnvelopeState(listEnvelope, 3);
						break;
					case 16:
						setEnvelopeState(boardEnvelope, 2);
						break;
					case 17:
						setEnvelopeState(boardEnvelope, 3);
						break;
					case 18:
						setEnvelopeState(softKeyEnvelope, 2);
						break;
					case 19:
						setEnvelopeState(softKeyEnvelope, 3);
						break;
					// Waits until no envelope is rising or falling.
					case 20:
						if(!silent
								&& (softKeyEnvelope.state == 2 || softKeyEnvelope.state == 3 || hudEnvelope.state == 2 || hudEnvelope.state == 3 || boardEnvelope.state == 2 || boardEnvelope.state == 3
										|| listEnvelope.state == 2 || listEnvelope.state == 3))
							return false;
						break;
					case 21:
						lastAnswer = false;
						break;
					// 22 and 23 mark a stretch a silent run may carry out.
					case 22:
						runWhileSilent = true;
						break;
					case 23:
						runWhileSilent = false;
						break;
					case 24:
						endSequenceReached = true;
						return true;
					case 25:
						if(dialogVisible) {
							updateTransition(elapsed);
							return false;
						}
						break;
					// Enters phase 3 and then waits for the continue key.
					case 26:
						if(!silent) {
							if(roundPhase != 3) {
								setPhase(3);
								return false;
							}
							if(!continueRequested)
								return false;
						}
						break;
					case 27:
						finishTransition();
						break;
					case 10:
						revealUnsolvedWords();
						skipsLeft--;
						break;
					case 28:
						if(!silent) {
							saveState();
							saveGame(!roundEnded);
						}
						break;
					case 11:
						revealUnsolvedWords();
						endRound(true);
						break;
					case 34:
						revealUnsolvedWords();
						break;
					case 29:
						showMessageAt(texts[121], screenArea, 120, 61, 3);
						break;
					case 31:
					case 32:
						break;
					// Restarts the round in the same mode with fresh words and steps it once; the
					// new queue from resetState runs from the next frame.
					case 30:
						resetCommandQueue();
						releaseResources();
						resetState(gameMode, false);
						firstFrame = true;
						advanceFrame();
						return false;
					// Restores the queue from commandDefaults and clears the answer state.
					case 33:
						int i = 0;
						do
							commandQueue[i] = commandDefaults[i];
						while((++i) < 0x40);
						commandReadIndex = 0;
						commandWriteIndex = 0;
						expectedAnswer = false;
						lastAnswer = false;
						skipCommands = false;
						runWhileSilent = false;
						dialogConfirmed = false;
						return true;
					// An empty entry, or any code not listed, ends the run with true.
					default:
						return true;
				}
			}
			// The read index never passes an empty entry, so it waits there for the next enqueue.
			if(commandQueue[commandReadIndex] != 0) {
				commandQueue[commandReadIndex] = 0;
				commandReadIndex = (commandReadIndex + 1) & 0x3f;
			}
		}
	}
	
	
	/**
	 * Puts texts[labelId] on the message label; label 56 blinks 20 times. It also writes 62 +
	 * labelId - 56 into constants[294], the label field of menu item 19.
	 */
	private static void showMessage(int labelId) {
		setSpriteText(messageSprite, texts[labelId]);
		if(labelId == 56) {
			blinkCount = 20;
			blinkBudget = 100;
		} else {
			blinkCount = 0;
			blinkBudget = 0;
		}
		constants[0x126] = (short) (62 + (labelId - 56));
	}
	
	
	/**
	 * Writes the state field of menu item 19: 0 shows it enabled and 2 leaves it out of menu
	 * lists.
	 */
	private static void setHintState(boolean shown) {
		constants[0x125] = (short) (shown ? 0 : 2);
	}
	
	
	/**
	 * Phase 1 shows label 56, phase 2 the label for the skips left, and phase 3 hides the message,
	 * shows texts[61] on the right soft key and waits for continue.
	 */
	private static void setPhase(int phase) {
		switch(phase) {
			case 1:
				setSpriteHighlighted(messageSprite, true);
				setSpriteVisible(messageSprite, true);
				showMessage(56);
				break;
			case 2:
				setSpriteHighlighted(messageSprite, true);
				setSpriteVisible(messageSprite, true);
				// The label is 58 plus skipsLeft, so skipsLeft must keep this index within
				// labels.
				showMessage(58 + skipsLeft);
				break;
			case 3:
				setSpriteHighlighted(messageSprite, false);
				setSpriteVisible(messageSprite, false);
				setSpriteText(rightSoftKeySprite, texts[61]);
				layoutLabels();
				setHintState(false);
				continueRequested = false;
				break;
		}
		roundPhase = phase;
	}
	
	
	private static void saveState() {
		clearSaveSlot(gameMode);
		// A silent run first carries out queued commands marked by command 22, so the state copied
		// includes their effect.
		runCommands(0, true);
		Config slot = saveSlots[gameMode];
		// The slot is filled only when no round end is in progress; endRound sets roundEnded first, so
		// the save queued by command 28 leaves the slot cleared.
		if(!roundEnded) {
			slot.enabled = true;
			slot.score = score;
			slot.roundCounter = roundCounter;
			slot.timeLeft = timeLeft;
			slot.skipsLeft = skipsLeft;
			slot.allWordsSolved = allWordsSolved;
			slot.bonusPoints = bonusPoints;
			slot.selectedWord = selectedWord;
			slot.daysSinceEpoch = daysSinceEpoch;
			slot.roundTime = roundTime;
			slot.finished = false;
			if(gameMode != 0) {
				slot.visible = false;
				slot.wordIndex = findKeyIndex(null);
				slot.selectedWord = packPermutation();
			}
			slot.wordCount = wordCount;
			slot.wordEntries = new int[wordCount];
			if(gameMode != 0) {
				for(int i = 0; i < wordCount; i++) {
					int wordIndex = 0;
					if(wordTexts[i] != null)
						wordIndex = findKeyIndex(wordTexts[i]);
					slot.wordEntries[i] = (wordIndex & 0xfffff) | ((wordFlags[i] & 0xff) << 20);
				}
				slot.minScore = 0;
			} else {
				for(int i = 0; i < wordCount; i++) {
					int wordIndex = 0;
					if(wordLabels[i] != null)
						wordIndex = findKeyIndex(wordLabels[i]);
					// Entries pack the dictionary index in 20 bits and the flags byte above it, as
					// startLevel unpacks them.
					slot.wordEntries[i] = (wordIndex & 0xfffff) | ((wordFlags[i] & 0xff) << 20);
					slot.letterOrders[i] = letterOrders[i];
					slot.wordElapsed[i] = wordElapsed[i];
				}
			}
			slot.currentWordLength = currentWordLength;
			for(int i = 0; i < 5; i++) {
				if(popups[i].active) {
					int sprite = popups[i].spriteId;
					int frame = sprite < 0 ? 0 : sprites[sprite].frame;
					// Card entries pack the sprite handle and its frame; -1 marks an inactive
					// card.
					slot.popupSprites[i] = (popups[i].spriteId & 0xff) | ((frame & 0xff) << 8);
				} else
					slot.popupSprites[i] = -1;
			}
			saveSlots[gameMode] = slot;
		}
	}
	
	
	/**
	 * Draws and discards two random numbers per effect tick.
	 */
	private static void tickRandom(int x, int y, int width, int height) {
		
		nextRandom();
		
		nextRandom();
	}
	
	
	/**
	 * Switching views lays the HUD out again and centres the selected word's row in the list.
	 */
	private static void setListViewMode(boolean listView) {
		if(listView != listViewMode) {
			listViewMode = listView;
			layoutHud();
			if(gameMode == 0) {
				pendingRow = selectedWord;
				layoutList();
				selectRow(selectedWord, false);
				return;
			}
			pendingRow = selectedRow;
			layoutList();
		}
	}
	
	
	private static void drawScrollWindow(int x, int y, int width, int height) {
		arrowTopY = y;
		// arrowTopY and arrowBottomY record the vertical span, from y to y plus height.
		arrowBottomY = y + height;
		drawWindow(x, y, width, height);
	}
	
	
	/**
	 * Reapplies the offset of the screen on top (0 before the menu exists) before returning
	 * headerY, so the value matches the current screen.
	 */
	private static int getHeaderY() {
		int screenId = -1;
		if(menuReady)
			screenId = menuInitialized && screenDepth >= 0 ? screenStack[screenDepth] : 0;
		if(menuReady)
			setHeaderOffset(screenId);
		return headerY;
	}

    /**
     * Starts a new game from the menu: hides item 6, clears the selection, and asks the run loop
     * to leave the menu with the full loading view.
     */
    private static void startLoading() {
        setFlagBit(true);
        clearSelection();
        selection = -1;
        loadingFullScreen = true;
        startGameRequested = true;
    }

    /**
     * Draws the background, the menu window at its animated edges and, on list pages, a highlight
     * bar and two arrows at the cursor row; screen 12 mirrors the arrows and draws no bar.
     */
    private static void drawMenuFrame() {
        if (screenMode == 0) {
            updateMenuFrame();
        }
        // With the state-16 overlay up nothing is drawn and redrawRequested stays set.
        if (screenMode == 16 && dialogVisible) {
            return;
        }
        redrawRequested = false;
        drawBackground(false);
        int onScreen12 = (menuInitialized && screenDepth >= 0 ? screenStack[screenDepth] : 0) == 12 ? 1 : 0;
        // frame coordinates are kept in 11-bit fixed point
        int left = menuFrameLeft >> 11;
        int right = menuFrameRight >> 11;
        int top = menuFrameTop >> 11;
        int bottom = menuFrameBottom >> 11;
        int type;
        if ((type = pageType) != 2) {
            drawWindow(left, top, right - left, bottom - top);
        }
        if ((type == 0 || type == 5) && !confirmOpen) {
            int cursorY = menuCursorY >> 11;
            int fontHeight = getFontHeight(0);
            graphics.setColor(4210943);
            if (onScreen12 == 0) {
                setClip(left, top, right - left, bottom - top);
                drawGrid(13, left - 3, cursorY - (fontHeight >> 1), right - left + 6, fontHeight);
                setClip(0, 0, 128, 116);
            }
            drawImage(12, left - 4, cursorY, 3, onScreen12 != 0 ? 2 : 0);
            drawImage(12, right + 4, cursorY, 3, onScreen12 != 0 ? 0 : 2);
        }
    }

    private static void drawMenuTitle() {
        if (screenMode == 16 && dialogVisible) {
            drawBackground(true);
            return;
        }
        setClip(0, 0, 128, 116);
        if (menuReady) {
            // menuTitleFade runs 0..4096, so menuTitleFade * 128 / 4096 indexes sineTable 0..128, and the
            // table needs 129 entries.
            short ease = sineTable[menuTitleFade << 7 >> 12];
            int screenId = menuInitialized && screenDepth >= 0 ? screenStack[screenDepth] : 0;
            if ((menuInitialized && screenDepth >= 0 ? screenStack[screenDepth] : 0) != 0) {
                int slideDistance = getFontHeight(0) + 4;
                // The title slides from above the screen to 4 pixels below its top as
                // menuTitleFade rises; anchor 24 is TOP|RIGHT, so it ends at x 121.
                int titleY = -getFontHeight(0) + (slideDistance * ease >> 8);
                String title = "";
                // Selection 11 shows texts[27] only for pendingMode 0 and an empty title
                // otherwise.
                if (screenId == 11) {
                    switch (pendingMode) {
                        case 0:
                            title = texts[27].toUpperCase();
                            break;
                        default:
                            break;
                    }
                } else {
                    title = texts[pageTitle].toUpperCase();
                }
                graphics.setColor(16777215);
                drawText(0, title, 121, titleY, 24);
            }
        }
    }

    private static void setHeaderOffset(int screenId) {
        switch (screenId) {
            case 12:
                // Mode 12 keeps the distance to headerY but measures it back from 35; limit 50
                // and offset 40 give 25.
                headerOffset = 35 - (headerY - headerOffset);
                break;
            default:
                headerOffset = 0;
                break;
        }
        computeHeaderY();
    }

    /**
     * Sets the target edges of the menu window for the current page and eases edges and cursor
     * toward them with the 30 · frameDelta / 2048 rule dialogs use. Lists get a window at least
     * 106 wide around the widest label, text pages and confirm boxes fit their text box, and
     * type-2 pages use the full frame or collapse to its middle.
     */
    private static void updateMenuFrame() {
        if (pendingMenuEvent != -1) {
            pendingMenuEvent = -1;
        }
        if (screenMode == 16 && dialogVisible) {
            return;
        }
        updateCursor();
        int type = pageType;
        int rowY = cursorRowY + 1;
        if (type != 0 && type != 5 || confirmOpen) {
            // Since + binds before >> and <<, this is (boxY + ceil(boxHeight / 2)) in 11-bit
            // fixed point.
            menuTargetCursorY = boxY + (boxHeight + 1 >> 1) << 11;
            if (type == 2) {
                menuTargetLeft = 16384;
                menuTargetRight = 245760;
                if (menuCenterFrame != 0) {
                    int midpoint;
                    // menuCenterFrame collapses top and bottom to their midpoint. Otherwise the bottom
                    // is y = 87 (178176 = 87 << 11).
                    menuTargetBottom = midpoint = menuTargetTop + menuTargetBottom >> 1;
                    menuTargetTop = midpoint;
                } else {
                    menuTargetTop = getHeaderY() << 11;
                    menuTargetBottom = 178176;
                }
                menuTargetCursorY = 57344;
            } else {
                menuTargetLeft = 16384;
                menuTargetRight = 245760;
                menuTargetTop = boxY << 11;
                menuTargetBottom = boxY + boxHeight << 11;
            }
        } else {
            int maxLabelWidth;
            if (pageType != 0 && pageType != 5) {
                maxLabelWidth = 0;
            } else {
                // measure the widest item label
                int savedItem = selectedItem;
                int widest = 0;
                for (int item = 0; item < itemCount; item++) {
                    // The loop borrows selectedItem, which is restored afterwards.
                    selectedItem = item;
                    // constants holds 4 shorts per item from index 215: type, option index, a field
                    // not read here, and string index.
                    int itemBase = menuItems[selectedItem] << 2;
                    short optionIndex = constants[215 + (itemBase + 1)];
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(texts[constants[215 + (itemBase + 3)]]);
                    if (constants[itemBase + 215] == 4) {
                        buffer.append(" : ");
                        buffer.append(options[optionIndex] != 0 ? texts[8] : texts[9]);
                    }
                    int width = textWidth(0, buffer.toString());
                    if (width > widest) {
                        widest = width;
                    }
                }
                selectedItem = savedItem;
                maxLabelWidth = widest;
            }
            if ((menuWidth = maxLabelWidth + 7) < 106) {
                menuWidth = 106;
            }
            menuTargetLeft = 64 - (menuWidth >> 1) << 11;
            menuTargetRight = 64 + (menuWidth >> 1) << 11;
            menuTargetTop = getHeaderY() << 11;
            menuTargetBottom = 178176;
            menuTargetCursorY = rowY + (getFontHeight(0) >> 1) << 11;
        }
        // On the root screen the list fades in and the title out, elsewhere the reverse, 10 per
        // unit of frameDelta.
        if ((menuInitialized && screenDepth >= 0 ? screenStack[screenDepth] : 0) == 0) {
            if (menuListFade < 4096 && (menuListFade += frameDelta * 10) > 4096) {
                menuListFade = 4096;
            }
            if (menuTitleFade > 0 && (menuTitleFade -= frameDelta * 10) < 0) {
                menuTitleFade = 0;
            }
        } else {
            if (menuTitleFade < 4096 && (menuTitleFade += frameDelta * 10) > 4096) {
                menuTitleFade = 4096;
            }
            if (menuListFade > 0 && (menuListFade -= frameDelta * 10) < 0) {
                menuListFade = 0;
            }
        }
        // ease each edge toward its target and snap once it overshoots
        int leftStep = (menuTargetLeft - menuFrameLeft) * frameDelta * 30;
        menuFrameLeft += leftStep >> 11;
        if ((leftStep == 0 ? 0 : leftStep > 0 ? 1 : -1) != (menuTargetLeft - menuFrameLeft == 0 ? 0 : menuTargetLeft - menuFrameLeft > 0 ? 1 : -1)) {
            menuFrameLeft = menuTargetLeft;
            leftStep = 0;
        }
        int topStep = (menuTargetTop - menuFrameTop) * frameDelta * 30;
        menuFrameTop += topStep >> 11;
        if ((topStep == 0 ? 0 : topStep > 0 ? 1 : -1) != (menuTargetTop - menuFrameTop == 0 ? 0 : menuTargetTop - menuFrameTop > 0 ? 1 : -1)) {
            menuFrameTop = menuTargetTop;
            topStep = 0;
        }
        int rightStep = (menuTargetRight - menuFrameRight) * frameDelta * 30;
        menuFrameRight += rightStep >> 11;
        if ((rightStep == 0 ? 0 : rightStep > 0 ? 1 : -1) != (menuTargetRight - menuFrameRight == 0 ? 0 : menuTargetRight - menuFrameRight > 0 ? 1 : -1)) {
            menuFrameRight = menuTargetRight;
            rightStep = 0;
        }
        int bottomStep = (menuTargetBottom - menuFrameBottom) * frameDelta * 30;
        menuFrameBottom += bottomStep >> 11;
        if ((bottomStep == 0 ? 0 : bottomStep > 0 ? 1 : -1) != (menuTargetBottom - menuFrameBottom == 0 ? 0 : menuTargetBottom - menuFrameBottom > 0 ? 1 : -1)) {
            menuFrameBottom = menuTargetBottom;
            bottomStep = 0;
        }
        // While the menu is visible and any edge still takes a large step, menuWobbleTimer counts down
        // by frameDelta and wraps into 0..32.
        if (menuReady && (absValue(leftStep >> 10) > 2 || absValue(rightStep >> 10) > 2 || absValue(topStep >> 10) > 2 || absValue(bottomStep >> 10) > 2)) {
            menuWobbleTimer -= frameDelta;
            while (menuWobbleTimer < 0) {
                menuWobbleTimer += 33;
            }
        }
        int cursorStep = (menuTargetCursorY - menuCursorY) * frameDelta * 30;
        menuCursorY += cursorStep >> 11;
        // The cursor also snaps when less than half a pixel (1024) away.
        if ((cursorStep == 0 ? 0 : cursorStep > 0 ? 1 : -1) != (menuTargetCursorY - menuCursorY == 0 ? 0 : menuTargetCursorY - menuCursorY > 0 ? 1 : -1) || absValue(menuTargetCursorY - menuCursorY) < 1024) {
            menuCursorY = menuTargetCursorY;
        }
    }

    /**
     * Fills the screen with 16 bands 8 pixels high, starting every 7.25 pixels, from 0x3397F4
     * getting lighter: red gains 4.5, green 3.375 and blue 0.1875 per band, with 8 fraction bits.
     */
    private static void drawBackground(boolean unusedFlag) {
        int red = 13056;
        int green = 151 << 8;
        int blue = 244 << 8;
        // vertical gradient drawn in 8-pixel bands
        for (int bandY = 0; bandY < 29696 && bandY >> 8 < 116; bandY += 1856) {
            graphics.setColor(red << 8 & 0xff0000 | green & 0xff00 | blue >> 8 & 0xff);
            graphics.fillRect(0, bandY >> 8, 128, 8);
            red += 1152;
            green += 864;
            blue += 48;
        }
    }

    /**
     * Draws only when loadingDirty is set, so each loading tick paints once. The full-screen form
     * shows the cycling text at the bottom left after startup, or one to eight dots in the centre
     * before it; the small form shows the text in a centred window at least 64 by 7.
     */
    private static void drawLoadingMessage() {
        if (loadingDirty) {
            loadingDirty = false;
            String message = texts[18];
            // This drops 2, 1 or 0 trailing characters as loadingTick cycles mod 3, so texts[18]
            // needs at least 2 characters.
            String partialText = texts[18].substring(0, texts[18].length() - (2 - loadingTick % 3));
            if (loadingFullScreen) {
                drawBackground(true);
                if (startupLoaded) {
                    graphics.setColor(16777215);
                    drawText(0, partialText, 4, 113, 36);
                    return;
                }
                String dots = "";
                for (int dot = 0; dot <= (loadingTick & 7); dot++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                }
                graphics.setColor(16777215);
                drawText(0, dots, 64, 58, 17);
                return;
            }
            int messageWidth = textWidth(0, message);
            int fontHeight = getFontHeight(0);
            int width = 64;
            int height = 7;
            if (64 < messageWidth) {
                width = messageWidth;
            }
            if (7 < fontHeight) {
                height = fontHeight;
            }
            drawScrollWindow(64 - (width >> 1), 58 - (height >> 1), width, height);
            graphics.setColor(16777215);
            drawText(0, partialText, 64 - (textWidth(0, message) >> 1), 58 - (fontHeight >> 1), 20);
        }
    }
}
