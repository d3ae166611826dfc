import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] crcTable;
    private static int chunkLength;
    private static int chunkOffset;
    /**
     * PNG chunk type names, kept as bytes for comparing raw chunk headers.
     */
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] paletteChunkType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean crcReady = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[5402];
    private static boolean hasTransparency;
    private static int bufferPos;
    private static byte[] outputBuffer = new byte[5402];
    private static Image[] images = new Image[98];
    /**
     * MIDP values FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    /**
     * MIDP values FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM.
     */
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static int frameIndex;
    private static int pendingKey = -1;
    private static Graphics bufferGraphics = null;
    private static int menuIndex;
    private static int menuTop;
    private static int frameTick;
    private static int speed;
    private static int lastTick;
    private static int elapsed;
    private static int lastElapsed;
    private static int startTime;
    private static byte[] checkedFlags;
    private static byte[] dataBuffer;
    private static short[] codeTable;
    private static int[] colorPalette;
    private static boolean active;
    private static boolean loaded;
    private static boolean hidden;
    private static int dataPointer;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[124];
    private static int[] keyQueue = new int[20];
    private static boolean isLoading;
    private static Graphics graphics;
    private static boolean isRunning = false;
    private static boolean frameDone;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream byteStream;
    private static boolean hasItem;
    private static boolean inGame;
    private static boolean hasRequestedExit;
    public static boolean paused;
    private static boolean inDialog;
    private static boolean busy = false;
    private static GameMidlet appHost;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object lock = new Object();
    private static boolean dirty2;
    private static boolean gameOver;
    private static boolean introActive;
    private static boolean compact;
    private static boolean confirmPending2;
    private static boolean hasSelection;
    private static String pendingText;
    private static int selectedIndex;
    private static int menuCount;
    private static int previousScreen;
    private static int scrollTop;
    private static int deferredScreen;
    private static int lastSelection;
    private static int visibleRows;
    private static int coinCount;
    private static int textScroll;
    private static int boardRight;
    private static int boardBottom;
    private static int dragOffset;
    private static int cooldown;
    private static int pendingCooldown;
    private static String statusText;
    private static int listLength;
    private static int pageCount;
    private static int boxX;
    private static int boxY;
    private static int boxWidth2;
    private static int boxHeight2;
    private static String pendingMessage;
    private static boolean messageWrap;
    private static int cursorX;
    private static int cursorY;
    private static int dialogTextId;
    private static int currentPage;
    private static short[] glyphWidths;
    private static int[] speedTable;
    private static int gameResult;
    private static int pendingPage;
    private static int pendingAction;
    private static int gameMode;
    private static short[] sinTable;
    private static int hudX;
    private static boolean soundOn;
    private static short[] envelopeShorts;
    private static String currentWord;
    private static int seed;
    private static SaveSlot[] mapObjects;
    private static boolean objectsPaused;
    private static int objectCount;
    private static int objectIndex;
    private static int objectTimer;
    private static int objectFrame;
    private static boolean objectsMoving;
    private static boolean dialogOpen;
    private static boolean debugMode;
    private static int dialogState;
    private static int currentLeft;
    private static int currentTop;
    private static int anchorX;
    private static int anchorY;
    private static int dialogMidY;
    private static boolean dialogAnimating;
    private static int buttonCount;
    private static int buttonIndex;
    private static int button1X;
    private static int button1Y;
    private static int button1Width;
    private static int button1TextWidth;
    private static String button1Label;
    private static int button2X;
    private static int button2Y;
    private static int button2H;
    private static int button2TextWidth;
    private static String button2Label;
    private static int bossDamage;
    private static int bossMoves;
    private static int bossHits;
    private static int bossId;
    private static int[] alphabetCodes;
    private static Rect popupBox;
    private static Rect barBox;
    private static Rect infoBox;
    private static Rect hudBox;
    private static Rect bottomPanel;
    private static Rect sideBox;
    private static Rect titleBox;
    private static int labelX;
    private static DialogBox popupAnim;
    private static int actionCount;
    private static int actionsLeft;
    private static int actionX;
    private static int actionY;
    private static int actionWidth;
    private static int actionHeight;
    private static int activeSlot;
    private static int hoverSlot;
    private static int leftSprite;
    private static int rightSprite;
    private static boolean lockedFlag;
    private static boolean lockedSecond;
    private static int centerSprite;
    private static int[] gradientTable;
    private static boolean gradientEnabled;
    private static int queuedLine;
    private static int lineCount;
    private static int delayTicks;
    private static DialogBox dialogFrame;
    private static int choiceOffset;
    private static int choiceScroll;
    private static boolean choiceEnabled;
    private static DialogBox ampEnvelope;
    private static int infoIndex;
    private static int hintIndex;
    private static boolean hudVisible;
    private static boolean hudLocked;
    private static boolean hudFading;
    private static int focusIndex;
    private static boolean noSave;
    private static boolean backlightOn;
    private static boolean canAct;
    private static int blinkTicks;
    private static int codeIndex;
    private static int barMax;
    private static boolean codeSolved;
    private static boolean timerShown;
    private static int leftLabelId;
    private static int labelIndex;
    private static int buttonIndex2;
    private static int centerLabelId;
    private static int bottomLabelId;
    private static int sideLabelId;
    private static int flashTicks;
    private static int flashTimer;
    private static boolean endingShown;
    private static boolean endingPlayed;
    private static int scoreValue;
    private static int barWidth;
    private static int blinkTimer;
    private static int timeLeft;
    private static int barX;
    private static int barY;
    private static DialogBox buttonAnim;
    private static boolean isCompact;

    /**
     * Draws only while isRunning is set and clears it at once, so each request from the game
     * thread yields one frame. frameDone at the end releases that thread.
     */
    public final void paint(Graphics g) {
        pendingKey = -1;

        if(!isRunning) return;
        isRunning = false;
        graphics = g;

        if(hasRequestedExit) {

            if(hidden) {
                // small show progress
                String s = labels[17];
                // Dots cycle 1, 2, 3 as dataPointer advances each frame.
                for(int j = 0; j < 1 + dataPointer % 3; j++) {
                    s = new StringBuffer().append(s).append(".").toString();
                }
                dataPointer++;
                // Width comes from the label plus three dots, its longest form, so the box stays
                // fixed as the dots change. x adds a quarter, so t = 40 gives 50.
                int t = textWidth(0, new StringBuffer().append(labels[17]).append("...").toString());
                int x = t + (t >> 2), y = smallFont.getHeight();
                // The box spans 1.5 lines above y = 58 to half a line below. The text, with its
                // bottom at 58, sits inside it.
                int y2 = 58 - (y >> 1) - y;
                g.setColor(0x000000);
                // This black copy, one pixel left and two down, is a shadow drawn first.
                g.fillRect(64 - (x >> 1) - 1, y2 + 2, x, y << 1);
                g.setColor(0x3397f4);
                g.fillRect(64 - (x >> 1), y2, x, y << 1);
                g.setColor(0xffffff);
                g.drawRect(64 - (x >> 1), y2, x, y << 1);
                drawText(0, s, 64 - (textWidth(0, new StringBuffer().append(labels[17]).append("...").toString()) >> 1), 58, Graphics.BOTTOM | Graphics.LEFT);
                // One-shot: the next exit frame draws the message instead.
                hidden = false;
            } else
                paintMessage();
        } else if(!inGame) { // menu
            drawMenu();
        } else {
            paintBackground(false);
            if(hudVisible) {
                // the HUD slides in with the envelope progress
                short scale = sinTable[ampEnvelope.progress << 7 >> 12];
                // sinTable gives a quarter turn in 128 entries, with 256 = 1.0. progress << 7 >>
                // 12 is progress/32, so 4096 reaches the peak and 2048 gives index 64, about 181.
                // The HUD sits hudBox.height above its place at scale 0 and in place at 256.
                int offsetY = -(hudBox.height * (256 - scale)) >> 8;
                boolean closing = ampEnvelope.state == 2 || ampEnvelope.state == 3;
                int left = hudBox.x + 12;
                int top = offsetY + 0;
                getFontHeight(0);
                int right = labelX = hudBox.x + hudBox.width - 12;
                String scoreLabel = labels[97];
                String scoreText = zeroPad(scoreValue, 5);
                graphics.setColor(0xffffff);
                int fontHeight = getFontHeight(0);
                int digitsWidth = numberWidth(scoreText);
                int labelWidth = textWidth(0, scoreLabel);
                // Both score lines are centred on the wider of label and digits. The column ends
                // 12 px inside the HUD's right edge.
                int halfWidth = digitsWidth > labelWidth ? digitsWidth >> 1 : labelWidth >> 1;
                graphics.setColor(0xffffff);
                drawText(0, scoreLabel, right + (-halfWidth - (labelWidth >> 1)), top, 20);
                drawNumber(scoreText, right + (-halfWidth - (digitsWidth >> 1)), top + fontHeight, false, true);
                barWidth = halfWidth << 1;
                // labelX ends at the column centre, right - halfWidth.
                labelX -= barWidth >> 1;
                if(timerShown) {
                    // blink the time while it runs low
                    boolean showLabel = true;
                    // Within the last 10000 of a nonzero blinkTicks, the time hides for 200 of
                    // every 400 ticks. It never blinks while the HUD closes.
                    boolean showTime = !(blinkTicks <= 10000 && blinkTicks != 0 && blinkTicks % 400 >= 200 && !closing);
                    // blinkTimer flashes label and time together on a 200-tick period. It counts
                    // down by speed each frame.
                    if(blinkTimer > 0 && !closing) {
                        blinkTimer -= speed;
                        if(blinkTicks % 200 < 100) {
                            showTime = false;
                            showLabel = false;
                        }
                    }
                    String timeLabel = labels[96];
                    int timeValue = timeLeft;
                    graphics.setColor(0xffffff);
                    int timeHeight = getFontHeight(0);
                    // Rounds milliseconds up to whole seconds, so 1 ms shows 0:01 and 60000 shows
                    // 1:00.
                    int seconds = (timeValue + 999) / 1000;
                    int timeWidth = numberWidth(new StringBuffer().append("").append(seconds / 60).toString());
                    // 9 px are kept for separator image 10, matching timeX += 9 below.
                    timeWidth += 9;
                    timeWidth += numberWidth(zeroPad(seconds % 60, 2));
                    int timeLabelWidth = textWidth(0, timeLabel);
                    int timeHalf = timeWidth > timeLabelWidth ? timeWidth >> 1 : timeLabelWidth >> 1;
                    if(showLabel) {
                        drawText(0, timeLabel, left + (timeHalf - (timeLabelWidth >> 1)), top, 20);
                    }
                    if(showTime) {
                        int timeY = top + timeHeight;
                        int timeX = drawNumber(new StringBuffer().append("").append(seconds / 60).toString(),
                                left + (timeHalf - (timeWidth >> 1)), timeY, false, true);
                        drawImage(10, timeX, timeY, 20, 0);
                        timeX += 9;
                        drawNumber(zeroPad(seconds % 60, 2), timeX, timeY, false, true);
                    }
                    // barY keeps the whole time column width and barX its centre.
                    barY = timeHalf << 1;
                    barX = left + (barY >> 1);
                }
                if(popupAnim.progress > 0) {
                    short popupScale = sinTable[popupAnim.progress << 7 >> 12];
                    int centerX = popupBox.x + (popupBox.width >> 1);
                    int centerY = popupBox.y + (popupBox.height >> 1);
                    // The popup scales about its centre by the same factor. At scale 128 it is
                    // half size.
                    int popupWidth = popupBox.width * popupScale >> 8;
                    int popupHeight = popupBox.height * popupScale >> 8;
                    int popupX = centerX - (popupWidth >> 1);
                    int popupY = centerY - (popupHeight >> 1);
                    drawWindow(popupX, popupY, popupWidth, popupHeight);
                    if(actionsLeft > 0 && actionCount > 0) {
                        // A clip inset 4 px at the sides and 2 px top and bottom keeps content
                        // inside the frame.
                        setClip(popupX + 4, popupY + 2, popupWidth - 8, popupHeight - 4);
                        switch(gameMode) {
                            case 0:
                                drawGrid();
                                break;
                            default:
                                break;
                        }
                        setClip(popupX + 4, popupY + 2, popupWidth - 8, popupHeight - 4);
                        // 128x116 is the full drawing area. Every narrowed clip is restored to it.
                        setClip(0, 0, 128, 116);
                    }
                }
                gradientEnabled = false;

                if(!isCompact) {
                    updateLayout();
                    drawAll();// status here
                    int maxValue = 60000;
                    int value = 60000;
                    if(gameMode == 0)
                        maxValue = 60000;
                    if(timerShown)
                        value = barMax;

                    int barTop = barBox.y + 10 + 7 + infoIndex;
                    // Maps value onto 0..128 pixels using 12 fraction bits. For example, 30000 of
                    // 60000 gives 2048 * 128 >> 12 = 64. value << 12 overflows int above 524287,
                    // so barMax must stay below that.
                    int fill = (value << 12) / maxValue * 128 >> 12;
                    graphics.setColor(0x3030ff);
                    setClip(0, barTop, fill, 1);
                    graphics.setColor(0xc38d00);
                    graphics.fillRect(0, barTop, 4, 1);
                    graphics.setColor(0xffd905);
                    graphics.fillRect(128 - 4, barTop, 4, 1);
                    drawImage(49, 64, barTop, 17, 0);
                    setClip(0, 0, 128, 116);
                    drawSprites();
                    drawSounds();
                } else {
                    drawSprite(leftSprite);
                    drawSprite(rightSprite);
                    drawSprite(leftLabelId);
                }

                if(dialogOpen) {

                    // Dialog edges use 11 fraction bits, so 16384 is 8 px and 245760 is 120 px.
                    int clipLeft = currentLeft >> 11;
                    int clipTop = currentTop >> 11;
                    int clipRight = anchorX >> 11;
                    int clipBottom = anchorY >> 11;

                    // Tiles only when the rectangle has positive width and height.
                    if(clipRight - clipLeft > 0 && clipBottom - clipTop > 0) {
                        drawTile(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                    // The text is cut off at dialogMidY. The buttons drawn below use the full clip
                    // instead.
                    if(clipBottom > dialogMidY)
                        clipBottom = dialogMidY;
                    setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    graphics.setColor(0xffffff);
                    // textScroll carries 10 fraction bits.
                    drawDialogText(dialogTextId, cursorX, cursorY, textScroll >> 10);
                    if(dialogState != 0) {
                        // Restores the full dialog height for the debug clip that follows.
                        clipBottom = anchorY >> 11;
                        // Buttons hide while buttonAnim is in state 2 or 3.
                        if(buttonCount > 0 && buttonAnim.state != 2 && buttonAnim.state != 3) {
                            setClip(0, 0, 128, 116);
                            drawFrame(button1X, button1Y, button1TextWidth, button1Width, buttonIndex == 1, true);
                            graphics.setColor(0xffffff);
                            drawText(0, button1Label, button1X, button1Y - (getFontHeight(0) >> 1), 0x11);
                            if(buttonCount > 1) {
                                drawFrame(button2X, button2Y, button2TextWidth, button2H, buttonIndex == 2, true);
                                graphics.setColor(0xffffff);
                                drawText(0, button2Label, button2X, button2Y - (getFontHeight(0) >> 1), 0x11);
                            }
                        }
                    }

                    if(debugMode) {
                        setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                    setClip(0, 0, 128, 116);
                    // The up arrow shows when an earlier page exists or the text is scrolled. The
                    // down arrow shows when a later page exists.
                    drawScrollArrows(currentPage > 0 || textScroll > 0, currentPage < pageCount - 1);
                }
            }
        }

        frameDone = true;
	}

    /**
     * Does nothing unless the last frame has finished. While hasRequestedExit is set, paint shows
     * the loading or message view instead of the game.
     */
    private static void pauseLoop() {
        if(!frameDone) return;

        inDialog = false;
        hasRequestedExit = true; instance.requestRepaint();
        do
        try { Thread.yield(); } catch(Exception e) {}
        while(!frameDone);
        hasRequestedExit = false;
        System.gc();

    }

    public GameScreen()
    {
        super(false);
    }

    public GameScreen(GameMidlet midlet)
    {
        super(false);

        appHost = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    public final void run()
    {
        active = false;
        frameDone = true;
        cooldown = 0;
        startScroll(0, 0);
        textScroll = 0;
        dragOffset = 0;
        boardRight = 0;
        statusText = null;

        try {
            // Resource "i" is read in a fixed order: a 20-byte header, 295 shorts, then 74 ints.
            // Errors are swallowed, so a short file leaves the trailing entries at zero.
            openResource("i", 0L);
            dataBuffer = new byte[20];
            readFully(0, 20, dataBuffer);
            codeTable = new short[295];
            for(int i = 0; i < 295; i++) {
                codeTable[i] = resourceStream.readShort();
            }
            colorPalette = new int[74];
            for(int i = 0; i < 74; i++) {
                colorPalette[i] = resourceStream.readInt();
            }

            closeResource();
        } catch(Exception e) { }
        hasItem = false;
        inGame = false;
        hasRequestedExit = false;
        inDialog = false;
        if(!active) {
            startTime = (int)System.currentTimeMillis();
            frameTick = 0; elapsed = 0; lastElapsed = 0;
            resetTimer();

            checkedFlags = readRecord("ropt");
            // The options record must be exactly 2 bytes; anything else is replaced by two zero
            // bytes.
            if(checkedFlags == null || checkedFlags.length != 2)
            {
                if(checkedFlags != null) checkedFlags = null;
                checkedFlags = new byte[2];
                for(int i = 0; i < 2; i++)
                    checkedFlags[i] = 0;
            }
            introActive = true;
            deferredScreen = -1;
            confirmPending2 = false;
            hasSelection = false;
            previousScreen = -1;
            lastSelection = -1;
            coinCount = -1;
            compact = false;
            idleTicks = 0;
            resumeRequested = true;

            // fixed-point sine table built with a second-order recurrence
            int tableStep = 1;
            int tableBits = 8;
            short[] sin2 = new short[512];
            // Fixed point with 2^30 as 1.0. 1073660973 is cos of one step of 1/512 turn, and
            // 2147321946 is twice that cosine.
            long previous = 1073741824L;
            long current = 1073660973L;
            sin2[128] = 256;
            sin2[129] = 255;
            // Each pass computes next = 2cos(step)*current - previous. This walks the cosine down
            // from 1.0, and >>22 turns the 2^30 scale into 256 = 1.0. Indices 128..255 get sin of
            // 90 degrees up to just under 180.
            for(int k = 2; k < 128; k++) {
                long next = (current * 2147321946L >> 30) - previous;
                sin2[k + 128 & 0x1ff] = (short)(int)(next >> 22);
                previous = current;
                current = next;
            }
            // sin(270° - x) = -cos x, which fills 257..384. Index 384 becomes -256.
            for(int k = 127; k >= 0; k--)
                sin2[384 - k & 0x1ff] = (short)-sin2[k + 128 & 0x1ff];
            // sin(x + 180°) = -sin x. This reads 129..383 and writes 385..511 plus 0..127 through
            // the & 0x1ff wrap. Index 256 keeps its default 0, which is sin 180, and index 0 is
            // copied from it.
            for(int k = 255; k > 0; k--)
                sin2[k + 384 & 0x1ff] = (short)-sin2[k + 128 & 0x1ff];

            sinTable = sin2;
            pendingPage = 0;
            pendingAction = 0;
            gameMode = -1;
            hudX = -1;
            soundOn = false;
            computeHeaderY();
            // The target and view rectangles share this scale: 8 to 120 px across, with the bottom
            // at 178176 >> 11 = 87 px. The top follows the scroll offset.
            targetLeft = 16384;
            targetTop = getScrollOffset() << 11;
            targetRight = 245760;
            targetBottom = 178176;
            viewLeft = 16384;
            viewTop = getScrollOffset() << 11;
            viewRight = 245760;
            viewBottom = 178176;
            mapObjects = new SaveSlot[1];
            objectsPaused = false;
            for(int j = 0; j < 1; j++)
            {
                mapObjects[0] = new SaveSlot();
                mapObjects[0].positionsX = new int[5];
                mapObjects[0].positionsY = new int[5];
                mapObjects[0].timers = new int[5];
                mapObjects[0].active = false;
                mapObjects[0].visible = false;
            }
            objectCount = 0;
            objectIndex = 0;
            objectTimer = 0;
            objectFrame = 0;
            objectsMoving = false;
            gameResult = 0;
            hudLocked = false;
            hudFading = false;
            focusIndex = -1;
            timerShown = false;
            noSave = false;
            backlightOn = false;
            canAct = false;
            codeIndex = -1;
            codeSolved = false;
            leftLabelId = -1; labelIndex = -1; buttonIndex2 = -1;
            centerLabelId = -1; bottomLabelId = -1; sideLabelId = -1;
            flashTicks = 0; flashTimer = 0;
            hintPending = false;
            cooldownTimer = 0;
            comboActive = false;
            hintTimer = 0;
            hintId = -1;
            comboShown = false;
            endingShown = false;
            endingPlayed = false;
            bossDamage = 0; bossId = -1; bossMoves = 0; bossHits = 0;
            alphabetCodes = readIntArray(0, 62, 340, (int[])null);

            hintIndex = 0;
            popupBox = new Rect();
            barBox = new Rect();
            infoBox = new Rect();
            hudBox = new Rect();
            bottomPanel = new Rect();
            sideBox = new Rect();
            titleBox = new Rect();
            clearRect(popupBox);
            clearRect(barBox);
            clearRect(infoBox);
            clearRect(hudBox);
            clearRect(bottomPanel);
            clearRect(sideBox);
            clearRect(titleBox);
            choiceOffset = 0; choiceScroll = 0;
            choiceEnabled = true; infoIndex = 0;
            resetEnvelope(ampEnvelope = new DialogBox(),
                          0);
            lineCount = 0; delayTicks = 0; queuedLine = -1;
            resetEnvelope(dialogFrame = new DialogBox(),
                          0);
            actionCount = 0; actionsLeft = 0;
            actionX = 0; actionY = 0; actionWidth = 0; actionHeight = 0;
            activeSlot = -1;
            hoverSlot = -1; leftSprite = -1; rightSprite = -1; centerSprite = -1;
            lockedFlag = false; lockedSecond = false;
            resetEnvelope(popupAnim = new DialogBox(),
                          0);
            gradientTable = new int[0]; loadAll();
            hudVisible = false;
            resetEnvelope(buttonAnim = new DialogBox(),
                          0);
            loadAll();
            pauseRequested = false;
            introPlayed = false;
            bonusShown = false;
            lastFrameTick = frameTick;
            tablesLoaded = false;
            loadStrings(0);
            active = true;
            loadSpriteGroup(0);
            loaded = true;
        }
        hasItem = false;
        inGame = false;
        hasRequestedExit = false;
        inDialog = false;
        hidden = false;
        paused = false;
        updateMenuState();
        resetKeys();
        // Clearing gameThread ends the loop. It is tested again after every step that can block or
        // take long.
        for(; gameThread != null;
            ) {
            dirty2 = false;

                // A paused loop polls every 100 ms and still exits when gameThread is cleared.
                while(paused) {
                    try {
                        Thread.sleep(100L);
                    } catch(Exception exception) {}

                    if(gameThread == null)
                        return;
                }

            updateTimer();
            processKeys();

            if(gameThread == null) return;
            // Held scroll keys move the text only while cooldown is odd, by speed * 48 per tick.
            if(cooldown != 0 && (cooldown & 1) != 0) {
                // scroll the dialog text while the scroll keys are held
                if(isKeyDown(131086) && !isScrollFinished() &&
                   (currentPage > 0 || textScroll > 0)) {
                    addScrollDelta(-speed * 48);
                }
                if(isKeyDown(131088) && !isScrollFinished() &&
                   currentPage < pageCount - 1) {
                    addScrollDelta(speed * 48);
                }
            }

            if(inGame) {
                boolean flag = true;
                advanceFrame();

                if(pauseRequested) {
                    setIfChanged(0x10);
                    setFlagBit(false);
                    debugMode = false;
                    dialogAnimating = false;
                    resumeRequested = true;

                    flag = false;
                } else {
                    // The |= latches game end into pauseRequested, so the next pass takes the
                    // leaving branch. The save here always passes false.
                    if(pauseRequested |=
                       isGameFinished()) {
                        saveGame(false);
                    }
                    inDialog = true;
                    flag = true;
                }

                if(!flag) {
                    busy = true;
                    if(gameThread == null)
                        return;
                    resumeRequested = true;
                    // On leaving, the game is saved unless noSave is set. The flag is true only
                    // for gameResult 32.
                    if(!noSave) {
                        saveState();
                        saveGame(gameResult == 32);
                    }
                    releaseResources();
                    resetTimer();
                    hasItem = false;
                    inGame = false;
                    inDialog = false;
                    updateMenuState();
                    resetKeys();
                    busy = false;
                }
            } else {
                boolean flag;
                if(introActive) {
                    if(!compact && !confirmPending2) {
                        if(!introPlayed) {
                            introPlayed = true;
                            playIntroSound();
                        }
                        // A zero in the second option byte becomes 5 before its first use.
                        if(checkedFlags[1] == 0)
                            checkedFlags[1] = 5;

                        // Injects one synthetic key press for the intro. confirmPending2 keeps it
                        // to once.
                        instance.keyPressed((codeTable[18] - 25));
                        confirmPending2 = true;
                    }
                    inDialog = true;
                    flag = true;
                } else
                if(gameOver) {
                    flag = false;
                } else {
                    // Slides the window until selectedIndex lies in [scrollTop, scrollTop +
                    // visibleRows).
                    while(scrollTop > selectedIndex)
                        scrollTop--;
                    while(scrollTop + visibleRows <= selectedIndex)
                        scrollTop++;
                    computeScrollOffset();
                    updateLayout2();
                    inDialog = true;
                    flag = true;
                }
                if(!flag) {
                    busy = true;
                    if(gameThread == null)
                        return;
                    inDialog = false;
                    inGame = true;
                    if(!hasItem) {
                        pendingText = null;
                        resetTimer();

                        hasItem = true;
                        resumeRequested = true;
                        // Shared tables load only once per run, with the same seed passed every
                        // time.
                        if(!tablesLoaded) {
                            tablesLoaded = true;
                            seed = 3995;
                            readIntArray(0, 402, 340, (int[])null);
                            int resourceStride = 6;
                            byte[] speeds;
                            speedTable = new int[(speeds = readBlock(colorPalette[62],
                                                                    colorPalette[63],
                                                                    colorPalette[64],
                                                                    (byte[])null)).length];
                            for(int i = 0; i < speedTable.length; i++)
                                speedTable[i] = speeds[i] & 0xff;

                            loadTables(5, 7, 9, seed);

                            envelopeShorts = readShortArray(colorPalette[68],
                                                            colorPalette[69],
                                                            colorPalette[70],
                                                            (short[])null);

                            currentWord = charsToString();

                            computeLabelSize();
                        }

                        loadStrings(3);

                        loadSpriteGroup(1);
                        computeDate();

                        int page = pendingPage;
                        // The pending page and action are consumed once, then reset to 0 and -1.
                        applyPending(pendingAction,
                                    (page == 2));
                        pendingPage = 0; pendingAction = -1;
                        pauseRequested = false;
                    } else
                    if(pendingMessage != null) {
                        layoutText(boxX,
                                   boxY,
                                   pendingMessage,
                                   boxWidth2,
                                   boxHeight2,
                                   false,
                                   messageWrap);
                        cooldown = pendingCooldown;
                    }
                    resetKeys();
                    busy = false;
                }
            }

            if(gameThread == null)
                return;
            updateScroll();
            // Waits until paint has finished. isLoading is cleared before every yield, so anything
            // that sets it again keeps the wait going.
            if(inDialog) {
                instance.requestRepaint();
                do {
                    isLoading = false;
                    try {
                        Thread.yield();
                    } catch(Exception exception2) {}
                } while(!frameDone || isLoading);
                inDialog = false;
            } else {
            if(gameThread == null)
                return;
                try {
                    Thread.yield();
                } catch(Exception exception3) {}
            }
            // Outside the game, with dirty2 set and 10 s past lastWakeTime, the thread waits up to
            // 10 s on lock unless notified. The single & evaluates all three terms.
            if(!inGame & dirty2 &
                  lastWakeTime + 10000 < (int)System.currentTimeMillis()) {
                synchronized(lock) {
                    try {
                        lock.wait(10000L);
                    }
                    catch(Exception e) {
                        lastWakeTime = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
