import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  private static int[] crcTable;
  private static int crcValue;
  private static int chunkLength;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] inflateBuffer = new byte[4096];
  private static int inflateLength;
  private static byte[] pngBuffer = new byte[5402];
  private static int pngLength;
  /**
   * Face 64, style 1 and size 0 are the MIDP constants for a proportional, bold, medium font.
   */
  private static Font boldFont = Font.getFont(64, 1, 0);
  private static int textLine;
  private static int screenX;
  private static int screenY;
  private static int screenWidth;
  private static int screenHeight;
  private static boolean paused;
  private static int keyStates;
  private static int keysPressed;
  private static int keysReleased;
  private static int frameCount;
  private static int frameTime;
  private static int deltaTime;
  private static short[] sequence;
  private static int sequenceLength;
  private static String[] texts = new String[124];
  private static boolean[] flags = new boolean[85];
  private static int gameState = 0;
  private static Graphics graphics;
  private static ByteArrayOutputStream byteOutput;
  private static DataOutputStream pngOutput;
  private static ByteArrayInputStream byteInput;
  private static DataInputStream chunkBuffer;
  private static int cursor;
  private static int[] charCodes;
  private static int currentScreen;
  private static int progress;
  private static short[] sineTable;
  private static int selection;
  private static int headerOffset;
  private static int headerY;
  private static boolean isGameOver;
  private static int boxWidth;
  private static int boxHeight;
  private static int labelWidth;
  private static int labelHeight;
  private static int sy;
  private static int sx;
  private static int barHeight;
  private static int x0;
  private static int y0;
  private static int clipWidth;
  private static int clipHeight;
  private static String labelText;
  private static Entity[] sounds;
  private static int smallTextHeight;
  private static int activeSound;
  private static SaveSlot[] saveSlots;
  private static boolean resumable;
  private static int savedProgress;
  private static int month;
  private static int dayOfMonth;
  private static int year;
  private static int dayOfYear;
  private static int daysSinceEpoch;
  private static boolean leapYear;
  private static int[] cardChars;
  
  /**
   * Sizes a one-character card label from its widest character in font 0 plus 2 pixels, after
   * mapKeyLabel expansion so the width matches what is drawn. For example, a widest character of 8
   * gives labelWidth 3 and boxWidth 13. An empty labelText leaves labelWidth at 0 and boxWidth at
   * 10.
   */
  private static void computeLabelSize()
  {
    labelWidth = 0;
    labelHeight = (getFontHeight(0) + 2);
    for (int index = 0; index < labelText.length(); index++)
    {
      int width;
      if ((width = textWidth(0, mapKeyLabel(labelText.substring(index, index + 1))) + 2) > labelWidth) {
        labelWidth = width;
      }
    }
    labelWidth -= 7;
    labelHeight -= 7;
    // The clamps keep both sizes at zero or above after the 7 is removed.
    if (labelWidth < 0) {
      labelWidth = 0;
    }
    if (labelHeight < 0) {
      labelHeight = 0;
    }
    boxWidth = (labelWidth + 10);
    boxHeight = (labelHeight + 5 + 5);
  }
  
  private static void updateScreen()
  {
    switch (currentScreen)
    {
    // Only screens 0 and 16 recompute headerY; isGameOver is set for every screen.
    case 0: 
    case 16: 
      computeHeaderY();
    }
    isGameOver = true;
  }
  
  private static void computeHeaderY()
  {
    headerY = (21 + headerOffset);
  }
  
  /**
   * Pads on the left with zeros up to digits. Longer values are never cut, so zeroPad(7, 3) gives
   * "007" and zeroPad(1234, 3) gives "1234".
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
  
  private static int drawDigits(String str, int x, int y, boolean highlighted, boolean clipped)
  {
    int length = str.length();
    for (int index = 0; index < length; index++)
    {
      int digit;
      // Frame index is the character minus '0', so digits '0' to '9' use frames 0 to 9. The return
      // value is the x just past the last glyph.
      drawFrame(digit = str.charAt(index) - 48 + 0, x, y, 20, 0);
      x += getFrameWidth(digit);
    }
    return x;
  }
  
  /**
   * Must sum the same frames that drawDigits draws, or aligned numbers drift.
   */
  private static int measureDigits(String str)
  {
    int width = 0;
    int length = str.length();
    for (int index = 0; index < length; index++) {
      width += getFrameWidth(str.charAt(index) - 48 + 0);
    }
    return width;
  }
  
  private static void drawBar(int centerX, int centerY, int width, int halfHeight, boolean flipped, boolean intersect)
  {
    int left = centerX - (width >> 1);
    int halfBar = barHeight >> 1;
    int topFrame = flipped ? 33 : 32;
    int bottomFrame = flipped ? 32 : 33;
    drawFrame(topFrame, left, centerY - halfBar, 40, flipped ? 5 : 0);
    drawFrame(bottomFrame, left, centerY + halfBar, 24, flipped ? 5 : 0);
    drawFrame(topFrame, left + width, centerY - halfBar, 36, flipped ? 2 : 4);
    drawFrame(bottomFrame, left + width, centerY + halfBar, 20, flipped ? 2 : 4);
    if (barHeight > 0)
    {
      // resetClip loads the full screen into the saved clip. The later setClip calls therefore
      // restore the whole screen, not any clip that was set before drawBar ran.
      resetClip();
      int areaX = left - 6;
      int areaWidth = width + 64;
      int top = centerY - halfBar;
      int areaHeight = barHeight;
      // With intersect set, the area is trimmed to the screen first; otherwise it is applied as
      // given.
      if (intersect) {
        fillClipped(areaX, top, areaWidth, areaHeight);
      } else {
        setClip(areaX, top, areaWidth, areaHeight);
      }
      for (int offset = 0; offset < barHeight; offset += 6)
      {
        drawFrame(34, left, top + offset, 24, 0);
        drawFrame(34, left + width, top + offset, 20, 4);
      }
      setClip(x0, y0, clipWidth, clipHeight);
    }
    if (width > 0)
    {
      int areaY = centerY - halfHeight;
      int areaHeight = halfHeight << 1;
      resetClip();
      if (intersect) {
        fillClipped(left, areaY, width, areaHeight);
      } else {
        setClip(left, areaY, width, areaHeight);
      }
      // Rounds up, so the last 18-pixel tile can overrun the width and is trimmed by the clip. For
      // example, width 40 gives 3 tiles covering 54 pixels.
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
        drawFrame(upperTile, left, centerY - halfBar, 36, flipped ? 5 : 0);
        drawFrame(lowerTile, left, centerY + halfBar, 20, flipped ? 5 : 0);
        left += 18;
      }
      setClip(x0, y0, clipWidth, clipHeight);
    }
  }
  
  private static void drawCardSlot(int x, int y, int offsetX, int offsetY, int code)
  {
    int cellX = x - offsetX;
    int cellY = y - offsetY;
    int left = cellX - (labelWidth >> 1);
    int top = cellY - (labelHeight >> 1);
    int column = 0;
    int row = 0;
    resetClip();
    fillClipped(left, top - 5, labelWidth, labelHeight + 5 + 5);
    for (; column < labelWidth; column += 5)
    {
      drawFrame(30, left + column, top, 36, 0);
      drawFrame(27, left + column, top + labelHeight, 20, 0);
    }
    fillClipped(left - 5, top, labelWidth + 10, labelHeight);
    for (; row < labelHeight; row += 5)
    {
      drawFrame(29, left, top + row, 24, 0);
      drawFrame(29, left + labelWidth, top + row, 20, 4);
    }
    setClip(x0, y0, clipWidth, clipHeight);
    drawFrame(31, left, top, 40, 0);
    drawFrame(31, left + labelWidth, top, 36, 4);
    drawFrame(28, left, top + labelHeight, 24, 0);
    drawFrame(28, left + labelWidth, top + labelHeight, 20, 4);
    graphics.setColor(13821424);
    graphics.fillRect(left, top, labelWidth, labelHeight);
    graphics.setColor(526344);
    int cardChar = mapCardChar(cardChars[code]);
    drawText(0, mapKeyLabel(new StringBuffer().append("").append((char)cardChar).toString()), cellX, cellY - (getFontHeight(0) >> 1), 17);
  }
  
  private static void drawButton(int centerX, int centerY, boolean highlighted)
  {
    resetClip();
    int left = centerX - (boxWidth >> 1);
    int top = centerY - (boxHeight >> 1);
    int innerWidth = boxWidth - 6;
    int innerHeight = boxHeight - 6;
    int column = 6;
    int row = 6;
    graphics.setColor(highlighted ? 4424958 : 403620);
    graphics.fillRect(left + 6, top + 6, innerWidth - 6, innerHeight - 6);
    fillClipped(left + 6, top, innerWidth - 6, boxHeight);
    int edgeFrame = highlighted ? 44 : 41;
    for (; column < innerWidth; column += 6)
    {
      drawFrame(edgeFrame, left + column, top + 6, 36, 0);
      drawFrame(edgeFrame, left + column, top + innerHeight, 20, 5);
    }
    fillClipped(left, top + 6, boxWidth, innerHeight - 6);
    int sideFrame = highlighted ? 43 : 40;
    for (; row < innerHeight; row += 6)
    {
      drawFrame(sideFrame, left + 6, top + row, 24, 0);
      drawFrame(sideFrame, left + innerWidth, top + row, 20, 4);
    }
    setClip(x0, y0, clipWidth, clipHeight);
    int cornerFrame;
    // Corners are drawn after the clip is restored so the edge clipping does not trim them.
    drawFrame(cornerFrame = highlighted ? 45 : 42, left, top, 20, 0);
    drawFrame(cornerFrame, left + boxWidth, top, 24, 4);
    drawFrame(cornerFrame, left, top + boxHeight, 36, 5);
    drawFrame(cornerFrame, left + boxWidth, top + boxHeight, 40, 2);
    setClip(x0, y0, clipWidth, clipHeight);
  }
  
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
    int value = enabled ? 2 : 0;
    // sequence must hold at least 242 entries.
    sequence[241] = (short)value;
  }
  
  private static void clearSelection()
  {
    if (selection != -1) {
      selection = -1;
    }
  }
  
  private static void resetClip()
  {
    x0 = screenX;
    y0 = screenY;
    clipWidth = screenWidth;
    clipHeight = screenHeight;
  }
  
  // Narrows the given rectangle to the saved clip before applying it.
  private static void fillClipped(int x, int y, int width, int height)
  {
    if (x < x0) {
      x = x0;
    }
    if (y < y0) {
      y = y0;
    }
    if (x + width > x0 + clipWidth) {
      width = x0 + clipWidth - x;
    }
    if (y + height > y0 + clipHeight) {
      height = y0 + clipHeight - y;
    }
    setClip(x, y, width, height);
  }
  
  private static String mapKeyLabel(String s1)
  {
    // Only exact single-letter matches are expanded; any other string is returned unchanged.
    String[] k = { "l", "r", "c" };
    String[] v = { "LL", "RR", "CH" };
    for (int i = 0; i < k.length; i++) {
      if (s1.equals(k[i])) {
        return v[i];
      }
    }
    return s1;
  }
  
  private static int mapCardChar(int code)
  {
    // Only code 110, lowercase n, is replaced, by character 209, which is Ñ. Every other code
    // passes through.
    if (code == 110) {
      return 209;
    }
    return code;
  }

  private static boolean setEnvelopeState(DialogBox dialogbox, int state)
  {
    // Returns true only on a real change, so a caller can act once per transition.
    if (dialogbox.state != state)
    {
      dialogbox.state = state;
      return true;
    }
    return false;
  }
  
  /**
   * RISE adds 7 per time unit until 4096 and then switches to HOLD. FALL removes 7 per unit until
   * 0 and then switches to NOTHING. Other states leave level unchanged. With delta 50, the 12th
   * call reaches 4200, which is clamped to 4096.
   */
  private static void advanceEnvelope(DialogBox dialogbox, int delta)
  {
    switch (dialogbox.state)
    {
    case 2: //RISE
      dialogbox.level += delta * 7;
      if (dialogbox.level >= 4096)
      {
        dialogbox.level = 4096;
        dialogbox.state = 1; //HOLD
      }
      break;
    case 3: //FALL
      dialogbox.level -= delta * 7;
      if (dialogbox.level <= 0)
      {
        dialogbox.level = 0;
        dialogbox.state = 0; //NOTHING
      }
      break;
    default: 
      break;
    }
  }
  
  private static void resetEnvelope(DialogBox dialogbox, int delta)
  {
    dialogbox.level = 0;
    dialogbox.state = 0;
  }
  
  private static String charsToString()
  {
    String s1 = "";
    int[] codes = charCodes;
    for (int i = 0; i < codes.length; i++) {
      // Only the low 8 bits of each code are kept, so every character falls in 0 to 255.
      s1 = new StringBuffer().append(s1).append((char)(codes[i] & 0xFF)).toString();
    }
    return s1;
  }
  
  private static void clearRect(Rect rect)
  {
    rect.x = 0;
    rect.y = 0;
    rect.width = 0;
    rect.height = 0;
  }
  
  /**
   * All four edges are read before rect3 is written, so rect3 may be the same object as rect1 or
   * rect2. A zero-size rectangle at 0,0 still pulls the union out to the origin.
   */
  private static void unionRect(Rect rect1, Rect rect2, Rect rect3)
  {
    int right1 = rect1.x + rect1.width;
    int right2 = rect2.x + rect2.width;
    int bottom1 = rect1.y + rect1.height;
    int bottom2 = rect2.y + rect2.height;
    rect3.x = (rect1.x < rect2.x ? rect1.x : rect2.x);
    rect3.y = (rect1.y < rect2.y ? rect1.y : rect2.y);
    rect3.width = ((right1 > right2 ? right1 : right2) - rect3.x);
    rect3.height = ((bottom1 > bottom2 ? bottom1 : bottom2) - rect3.y);
  }
  
  private static void drawWindow(int x, int y, int width, int height)
  {
    int column = x;
    int right = x + width;
    int row = y;
    int bottom = y + height;
    setClip(0, 0, 128, 116);
    drawGrid(20, x, y, width, height);
    drawFrame(21, x, y, 40, 0);
    drawFrame(21, right, y, 36, 1);
    drawFrame(21, right, bottom, 20, 2);
    drawFrame(21, x, bottom, 24, 3);
    // Edge loops use <=, so a last tile starts on the far edge. Each pass clips to its own band.
    setClip(x, y - 4, width, height + 8);
    for (; column <= right; column += 32)
    {
      drawFrame(22, column, y, 36, 0);
      drawFrame(22, column, bottom, 20, 2);
    }
    setClip(x - 32, y, width + 64, height);
    for (; row <= bottom; row += 32)
    {
      drawFrame(22, right, row, 20, 1);
      drawFrame(22, x, row, 24, 3);
    }
    setClip(0, 0, 128, 116);
  }
  
  private static void drawGrid(int frame, int x, int y, int width, int height)
  {
    resetClip();
    fillClipped(x, y, width, height);
    int frameWidth = getFrameWidth(frame);
    int frameHeight = getFrameHeight(frame);
    // Rounds up so partly covered cells are still drawn, and the clip trims the overrun. For
    // example, width 50 with 16-pixel frames draws 4 columns. The frame must have a nonzero width
    // and height.
    int columns = (width + (frameWidth - 1)) / frameWidth;
    int rows = (height + (frameHeight - 1)) / frameHeight;
    for (int row = 0; row < rows; row++)
    {
      int tileX = x;
      for (int column = 0; column < columns; column++)
      {
        drawFrame(frame, tileX, y, 20, 0);
        tileX += frameWidth;
      }
      y += frameHeight;
    }
    setClip(x0, y0, clipWidth, clipHeight);
  }
  
  private static void computeBarWidth()
  {
    // Caches the height of font 1024, used by drawSounds to centre text vertically.
    smallTextHeight = getFontHeight(1024);
  }
  
  /**
   * Returns the slot index used, or -1 when all 8 slots are busy. The first message queued while
   * no message is entering becomes activeSound.
   */
  private static int playSound(String str, int frame, int y)
  {
    for (int slot = 0; slot < 8; slot++) {
      if (!sounds[slot].active)
      {
        sounds[slot].active = true;
        sounds[slot].text = str;
        sounds[slot].icon = -1;
        sounds[slot].phase = 0;
        sounds[slot].holdTime = 500;
        sounds[slot].y = y;
        sounds[slot].width = textWidth(1024, str);
        if (activeSound == -1) {
          activeSound = slot;
        }
        return slot;
      }
    }
    return -1;
  }
  
  /**
   * Each slot goes through three phases. It slides in from 0 to 32768 at 65 per time unit, which
   * takes about 504 units. It then holds at 32768 until holdTime runs out. Finally it slides out
   * to 65536. Only activeSound may slide in, so new messages queue behind it. activeSound is
   * released when its hold ends, which lets the next message enter while this one leaves.
   */
  private static void updateSounds(int delta)
  {
    for (int slot = 0; slot < 8; slot++) {
      if (sounds[slot].active) {
        if (sounds[slot].phase >= 65536)
        {
          sounds[slot].active = false;
        }
        else
        {
          if (((activeSound == slot) || (activeSound == -1)) && (sounds[slot].phase < 32768))
          {
            if (activeSound == -1) {
              activeSound = slot;
            }
            sounds[slot].phase += delta * 65;
          }
          if (sounds[slot].phase >= 32768) {
            if (sounds[slot].holdTime > 0)
            {
              sounds[slot].phase = 32768;
              sounds[slot].holdTime -= delta;
            }
            else
            {
              if (activeSound == slot) {
                activeSound = -1;
              }
              sounds[slot].phase += delta * 65;
              if (sounds[slot].phase > 65536) {
                sounds[slot].phase = 65536;
              }
            }
          }
        }
      }
    }
  }
  
  private static void drawSounds()
  {
    graphics.setColor(16777056);
    textLine = 0;
    for (int slot = 0; slot < 8; slot++) {
      if (sounds[slot].active)
      {
        // Phase runs from 0 to 65536, so phase >> 8 indexes 0 to 256 and sineTable needs at least
        // 257 entries. A slot whose phase has just reached 65536 stays active until the next
        // updateSounds call and can still be drawn.
        short wave = sineTable[sounds[slot].phase >> 8];
        int offset;
        if (sounds[slot].phase < 32768) {
          offset = 256 - wave;
        } else {
          offset = -(256 - wave);
        }
        // Because + binds tighter than >>, the scale is (128 + width) >> 1. With width 40 and
        // offset 256 the text starts at 64 + 84 - 20 = 128, which is just off the right edge; with
        // offset 0 it is centred at 44. Entering text comes in from the right and leaving text
        // exits to the left.
        int left = 64 + (offset * (128 + sounds[slot].width >> 1) >> 8) - (sounds[slot].width >> 1);
        if (sounds[slot].icon != -1)
        {
          drawFrame(sounds[slot].icon, left, sounds[slot].y, 6, 0);
          left += getFrameWidth(sounds[slot].icon) << 1;
        }
        drawText(1024, sounds[slot].text, left, sounds[slot].y - (smallTextHeight >> 1), 20);
      }
    }
  }
  
  private static boolean loadGame()
  {
    byte[] data;
    if ((data = readRecord("gamedata")) == null) {
      return false;
    }
    try
    {
      byteInput = new ByteArrayInputStream(data);
      int version;
      // The header int must match the value saveGame writes. On a mismatch every slot is cleared
      // and false is returned.
      if ((version = (chunkBuffer = new DataInputStream(byteInput)).readInt()) != 845465874)
      {
        clearAllSaves();
        byteInput = null;
        chunkBuffer = null;
        return false;
      }
      resumable = chunkBuffer.readBoolean();
      savedProgress = chunkBuffer.readInt();
      // Fields must be read in exactly the order and types saveGame writes them. Only history and
      // queue carry their own length prefix. A short or corrupt record throws, and false is
      // returned with the fields read so far already overwritten.
      for (int slot = 0; slot < 1; slot++)
      {
        saveSlots[0].used = chunkBuffer.readBoolean();
        if (saveSlots[0].used)
        {
          saveSlots[0].started = chunkBuffer.readBoolean();
          saveSlots[0].mode = chunkBuffer.readInt();
          saveSlots[0].level = chunkBuffer.readInt();
          saveSlots[0].score = chunkBuffer.readInt();
          saveSlots[0].time = chunkBuffer.readInt();
          saveSlots[0].moves = chunkBuffer.readInt();
          saveSlots[0].paused = chunkBuffer.readBoolean();
          saveSlots[0].cursorX = chunkBuffer.readInt();
          saveSlots[0].cursorY = chunkBuffer.readInt();
          saveSlots[0].selection = chunkBuffer.readInt();
          saveSlots[0].target = chunkBuffer.readInt();
          saveSlots[0].hintShown = chunkBuffer.readBoolean();
          saveSlots[0].hints = chunkBuffer.readInt();
          saveSlots[0].streak = chunkBuffer.readInt();
          saveSlots[0].best = chunkBuffer.readInt();
          for (int index = 0; index < 5; index++) {
            saveSlots[0].stats[index] = chunkBuffer.readInt();
          }
          for (int index = 0; index < 5; index++)
          {
            saveSlots[0].pairKeys[index] = chunkBuffer.readInt();
            saveSlots[0].pairValues[index] = chunkBuffer.readInt();
          }
          saveSlots[0].seed = chunkBuffer.readInt();
          saveSlots[0].historyLength = chunkBuffer.readInt();
          saveSlots[0].history = new int[saveSlots[0].historyLength];
          for (int index = 0; index < saveSlots[0].historyLength; index++) {
            saveSlots[0].history[index] = chunkBuffer.readInt();
          }
          saveSlots[0].queueLength = chunkBuffer.readInt();
          saveSlots[0].queue = new int[saveSlots[0].queueLength];
          for (int index = 0; index < saveSlots[0].queueLength; index++) {
            saveSlots[0].queue[index] = chunkBuffer.readInt();
          }
        }
      }
      byteInput = null;
      chunkBuffer = null;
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
  
  private static boolean saveGame(boolean flag)
  {
    try
    {
      byteOutput = new ByteArrayOutputStream();
      pngOutput = new DataOutputStream(byteOutput);
      // The layout here must stay in step with loadGame. flag is stored as the resumable bit, and
      // progress is read back into savedProgress.
      pngOutput.writeInt(845465874);
      pngOutput.writeBoolean(flag);
      pngOutput.writeInt(progress);
      for (int slot = 0; slot < 1; slot++)
      {
        pngOutput.writeBoolean(saveSlots[0].used);
        if (saveSlots[0].used)
        {
          pngOutput.writeBoolean(saveSlots[0].started);
          pngOutput.writeInt(saveSlots[0].mode);
          pngOutput.writeInt(saveSlots[0].level);
          pngOutput.writeInt(saveSlots[0].score);
          pngOutput.writeInt(saveSlots[0].time);
          pngOutput.writeInt(saveSlots[0].moves);
          pngOutput.writeBoolean(saveSlots[0].paused);
          pngOutput.writeInt(saveSlots[0].cursorX);
          pngOutput.writeInt(saveSlots[0].cursorY);
          pngOutput.writeInt(saveSlots[0].selection);
          pngOutput.writeInt(saveSlots[0].target);
          pngOutput.writeBoolean(saveSlots[0].hintShown);
          pngOutput.writeInt(saveSlots[0].hints);
          pngOutput.writeInt(saveSlots[0].streak);
          pngOutput.writeInt(saveSlots[0].best);
          for (int index = 0; index < 5; index++) {
            pngOutput.writeInt(saveSlots[0].stats[index]);
          }
          for (int index = 0; index < 5; index++)
          {
            pngOutput.writeInt(saveSlots[0].pairKeys[index]);
            pngOutput.writeInt(saveSlots[0].pairValues[index]);
          }
          pngOutput.writeInt(saveSlots[0].seed);
          pngOutput.writeInt(saveSlots[0].historyLength);
          for (int index = 0; index < saveSlots[0].historyLength; index++) {
            pngOutput.writeInt(saveSlots[0].history[index]);
          }
          pngOutput.writeInt(saveSlots[0].queueLength);
          for (int index = 0; index < saveSlots[0].queueLength; index++) {
            pngOutput.writeInt(saveSlots[0].queue[index]);
          }
        }
      }
      byte[] data = byteOutput.toByteArray();
      byteOutput = null;
      pngOutput = null;
      writeRecord("gamedata", data);
      return true;
    }
    catch (Exception ex) {}
    return false;
  }

  private static void clearSaveSlot(int slot)
  {
    // Dropping the arrays lets a later load size them from the record.
    if (saveSlots[slot].used)
    {
      saveSlots[slot].used = false;
      saveSlots[slot].history = null;
      saveSlots[slot].queue = null;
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
    // The 730 skips the two non-leap years before the first leap year, and 1461 is one four-year
    // cycle. For example, 1000 days gives leapDays 0, years 2 and dayOfYear 270. The loop then
    // ends with month index 8 and dayOfMonth 26. No time zone is applied to the clock value.
    int leapDays = (daysSinceEpoch - 730) / 1461;
    int years = (daysSinceEpoch - leapDays) / 365;
    dayOfYear = (daysSinceEpoch - years * 365 - leapDays);
    year = (years + 1970);
    // Any year divisible by 4 counts as a leap year.
    leapYear = (year & 0x3) == 0;
    month = 0;
    dayOfMonth = dayOfYear;
    for (int monthIndex = 0; monthIndex < 12; monthIndex++)
    {
      int extraDay = (monthIndex == 1) && leapYear ? 1 : 0;
      if (dayOfMonth <= monthDays[monthIndex] + extraDay) {
        break;
      }
      month++;
      dayOfMonth -= monthDays[monthIndex] + extraDay;
    }
  }
  
  private static int getCardInfo(int id)
  {
    String[] labels = { texts[55], texts[60], texts[58], texts[54], texts[56], texts[57] };
    // Sizes are packed as width << 16 | height. For example, width 30 and height 20 pack to
    // 1966100. The two box entries are rebuilt on every call because boxWidth and boxHeight change
    // with the label. Unknown ids return -1.
    int[] sizes = { 589834, 524296, 720903, 262148, 262148, 262148, 262148, boxWidth << 16 | boxHeight, boxWidth << 16 | boxHeight, 589836,
      589836, 589836, 589836, 589836, 589836, 589836, 589836, 589836, 589836, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5898241, -1, 589834, 589834, 589834, 589838, 917513,
      589838, 917513 };
    if ((id >= 1) && (id <= 49)) {
      return sizes[(id - 1)];
    }
    if ((id >= 80) && (id <= 86)) {
      return boxWidth << 16 | boxHeight;
    }
    if ((id >= 100) && (id <= 105))
    {
      // Label widths are measured in font 0 plus sx on each side; the height is always sy.
      int width = textWidth(0, labels[(id - 100)]) + (sx << 1);
      return width << 16 | sy;
    }
    return -1;
  }
}
