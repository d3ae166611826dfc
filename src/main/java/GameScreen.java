import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int pngPosition;
    private static int pngLength;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * One chunk's payload at a time. Its 4096 bytes bound the stored deflate blocks and the
     * palette size.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Shared by the raw pixels and the generated PNG, so its 5402 bytes cap every decoded image.
     */
    private static byte[] pngBuffer = new byte[5402];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelCopy = new byte[5402];
    private static int pixelOffset;
    /**
     * images and imageTransforms share slot numbers: a base image followed by its variants.
     */
    private static Image[] images = new Image[98];
    private static int[] imageTransforms = new int[98];
    private static int pixelDelta;
    private static Font systemSmallFont = Font.getFont(0, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font plainSmallFont = Font.getFont(0, 0, 8);
    private static int value1;
    private static int currentFontId = -1;
    private static int currentFontMode = -1;
    private static Graphics fontGraphics = null;
    private static int value2;
    private static int value3;
    private static int value4;
    private static int value5;
    private static int fontMode;
    private static int value6;
    private static int value7;
    private static int value8;
    private static boolean flag1;
    private static int value9;
    private static boolean flag2;
    private static int value10;
    private static int value11;
    private static int value12;
    private static int value13;
    private static int value14;
    private static int[] intTable1 = new int[4];
    private static byte[] byteTable1;
    private static byte[] fontMetrics;
    private static short[] imageIndex;
    private static int[] intTable2;
    private static boolean flag3;
    private static boolean flag4;
    private static long timeValue;
    private static boolean flag5;
    private static int value15;
    private static DataInputStream resourceInput;
    private static String[] textTable1 = new String[124];
    private static int[] intTable3 = new int[20];
    private static boolean[] flagTable1 = new boolean[85];
    private static boolean[] flagTable2 = new boolean[20];
    private static int value16 = 0;
    private static boolean flag6;
    private static Graphics graphics;
    private static boolean flag7 = false;
    private static boolean flag8;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean flag9;
    private static boolean flag10;
    private static boolean flag11;
    public static boolean flag12;
    private static boolean flag13;
    private static boolean flag14 = false;
    private static GameMidlet midlet;
    public static Thread thread;
    private static GameScreen instance;
    private static int value17;
    private static Object lock = new Object();
    private static boolean flag15;
    private static boolean flag16;
    private static boolean flag17;
    private static boolean flag18;
    private static boolean flag19;
    private static boolean flag20;
    private static int value18;
    private static String text1;
    private static int[] intTable4 = new int[5];
    private static int[] intTable5 = new int[5];
    private static int[] intTable6 = new int[9];
    private static int value19;
    private static int value20;
    private static int value21;
    private static int value22;
    private static int value23;
    private static int value24;
    private static int value25;
    private static int value26;
    private static int value27;
    private static int value28;
    private static int value29;
    private static int value30;
    private static int value31;
    private static int value32;
    private static int value33;
    private static int value34;
    private static int value35;
    private static int value36;
    private static int value37;
    private static int value38;
    private static int value39;
    private static String text2;
    private static short[] shortTable1 = new short[1500];
    private static short[] shortTable2 = new short[250];
    private static short[] shortTable3 = new short[240];
    private static int value40;
    private static int value41;
    private static int value42;
    private static int value43;
    private static int value44;
    private static int value45;
    private static int value46;
    private static int value47;
    private static int value48;
    private static int value49;
    private static int value50;
    private static int value51;
    private static int value52;
    private static int value53;
    private static String text3;
    private static boolean flag21;
    private static int value54;
    private static int value55;
    private static int value56;
    private static int value57;
    private static int value58;
    private static int value59;
    private static int value60;
    private static int value61;
    private static int value62;
    private static boolean flag22;
    private static byte[] byteTable2;
    private static int[] intTable7;
    private static short[] shortTable4;
    private static int[] intTable8;
    private static int[] intTable9;
    private static int[] intTable10;
    private static Random random;
    private static int value63;
    private static int value64;
    private static int value65;
    private static int value66;
    private static short[] shortTable5;
    private static int value67;
    private static int value68;
    private static int value69;
    private static boolean flag23;
    private static int value70;
    private static int value71;
    private static int value72;
    private static int value73;
    private static int value74;
    private static int value75;
    private static int value76;
    private static int value77;
    private static int value78;
    private static int value79;
    private static int value80;
    private static short[] shortTable6;
    private static String text4;
    private static int value81;
    private static SaveSlot[] saveSlots;
    private static int value82;
    private static int value83;
    private static Entity[] entities;
    private static boolean flag24;
    private static int value84;
    private static int value85;
    private static int value86;
    private static int value87;
    private static int value88;
    private static int value89;
    private static boolean flag25;
    private static String text5;
    private static boolean flag26;
    private static boolean flag27;
    private static boolean flag28;
    private static boolean flag29;
    private static boolean flag30;
    private static Rect rect1;
    private static int value90;
    private static int value91;
    private static boolean flag31;
    private static int value92;
    private static int value93;
    private static int value94;
    private static int value95;
    private static int value96;
    private static int value97;
    private static int value98;
    private static int value99;
    private static int value100;
    private static int value101;
    private static int value102;
    private static int value103;
    private static int value104;
    private static boolean flag32;
    private static Rect rect2;
    private static String text6;
    private static int value105;
    private static int value106;
    private static boolean flag33;
    private static int value107;
    private static int value108;
    private static boolean flag34;
    private static int value109;
    private static int value110;
    private static int value111;
    private static int value112;
    private static int value113;
    private static int value114;
    private static String text7;
    private static int value115;
    private static int value116;
    private static int value117;
    private static int value118;
    private static String text8;
    private static boolean flag35;
    private static int value119;
    private static int value120;
    private static int value121;
    private static Element[] elements;
    private static int value122;
    private static int value123;
    private static int[] intTable11;
    private static int value124;
    private static int[] intTable12;
    private static Rect rect3;
    private static Rect rect4;
    private static Rect rect5;
    private static Rect rect6;
    private static Rect rect7;
    private static Rect rect8;
    private static Rect rect9;
    private static int value125;
    private static int value126;
    private static DialogBox dialog1;
    private static int value127;
    private static int value128;
    private static int value129;
    private static int value130;
    private static int value131;
    private static int value132;
    private static int value133;
    private static int value134;
    private static int value135;
    private static int value136;
    private static int value137;
    private static int value138;
    private static boolean flag36;
    private static boolean flag37;
    private static int[] intTable13;
    private static int[] intTable14;
    private static int value139;
    private static int value140;
    private static int[] intTable15;
    private static int value141;
    private static int value142;
    private static boolean flag38;
    private static int[] intTable16;
    private static int[] intTable17;
    private static int value143;
    private static int value144;
    private static int[] intTable18;
    private static int value145;
    private static int[] intTable19;
    private static DialogBox dialog2;
    private static Choice[] choices;
    private static int[] intTable20;
    private static int[] intTable21;
    private static int value146;
    private static int value147;
    private static boolean flag39;
    private static DialogBox dialog3;
    private static int value148;
    private static Popup[] popups;
    private static int value149;
    private static boolean flag40;
    private static int value150;
    private static boolean flag41;
    private static boolean flag42;
    private static boolean flag43;
    private static int value151;
    private static int value152;
    private static boolean flag44;
    private static boolean flag45;
    private static boolean flag46;
    private static int value153;
    private static int value154;
    private static int value155;
    private static int value156;
    private static int value157;
    private static int value158;
    private static int[] intTable22;
    private static int[] intTable23;
    private static int[] intTable24;
    private static boolean flag47;
    private static boolean flag48;
    private static int value159;
    private static int value160;
    private static int value161;
    private static int value162;
    private static int value163;
    private static int value164;
    private static int value165;
    private static int value166;
    private static boolean flag49;
    private static boolean flag50;
    private static boolean flag51;
    private static String[] textTable2;
    private static boolean[] flagTable3;
    private static String[] textTable3;
    private static int[] intTable25;
    private static int value167;
    private static int[] intTable26;
    private static int value168;
    private static int value169;
    private static int value170;
    private static int value171;
    private static int value172;
    private static int value173;
    private static int value174;
    private static boolean flag52;
    private static int value175;
    private static boolean flag53;
    private static int value176;
    private static int value177;
    private static boolean flag54;
    private static DialogBox dialog4;
    private static int value178;
    private static int value179;
    private static int value180;
    private static int value181;
    private static boolean flag55;
    private static boolean flag56;
    private static boolean flag57;
    private static boolean flag58;
    private static int[] intTable27;
    private static int[] intTable28;
    private static boolean flag59;
    private static boolean flag60;
    private static int value182;
    private static int value183;
    private static int value184;
    private static int value185;
    private static int value186;
    private static int value187;
    private static int value188;
    private static int value189;
    private static int value190;
    private static int value191;
    private static int value192;
    private static int value193;
    private static int value194;
    private static int value195;
    private static int value196;
    private static boolean flag61;
    private static int value197;
    private static int value198;
    private static boolean flag62;
    private static boolean flag63;
    private static int value199;
    private static int value200;
    private static int value201;
    private static int value202;
    private static boolean flag64;
    private static boolean flag65;
    private static boolean flag66;
    private static int value203;
    private static boolean flag67;
    private static boolean flag68;
    private static int value204;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {
        // The table is built once on first use; each entry is the byte's value run through 8
        // shifts with the reflected CRC-32 polynomial.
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
        for (int i = 0; i < length; i++) {
            // Table-driven update of the shared register crc; callers must reset crc before each
            // chunk.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int value) {
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngPosition++] = data[i];
        }
    }

    private static void writeInt(int value) {
        pngBuffer[pngPosition++] = (byte) (value >> 24);
        pngBuffer[pngPosition++] = (byte) (value >>> 16);
        pngBuffer[pngPosition++] = (byte) (value >>> 8);
        pngBuffer[pngPosition++] = (byte) value;
    }

    // writes one PNG chunk: length, type, data from chunkData, CRC
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers type and data but not the length field, and is preset to all ones and
        // inverted at the end, as PNG requires.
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
        pngPosition = 0;
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        writeBytes(signature, 8);
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR: bit depth 8, colour type 3 (indexed), then compression, filter and interlace all
        // 0.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        // palette entries are RGB565, expanded to 8 bits per channel
        for (int i = 1; i < palettes[palette].length; i++) {
            short color = palettes[palette][i];
            // RGB565 to 8 bits by copying the top bits into the low bits, e.g. red 31 gives 248 +
            // 7 = 255 and 0 gives 0.
            int red = color >> 11 & 0x1f;
            chunkData[i * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkData[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkData[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(chunkPlte, palettes[palette].length * 3 + 3);
        // tRNS with one byte sets alpha only for index 0. That byte is chunkData[0], the top byte
        // of the width written for IHDR, which is 0 for widths under 2^24. So index 0 is fully
        // transparent.
        writeChunk(chunkTrns, 1);
        // pixelDelta keeps the read offset relative to pixelOffset, so the variant passes in
        // decodeImage and in flipPixels/rotatePixels can find where this image's pixels begin.
        pixelDelta = offset - pixelOffset;
        // Two-byte zlib header, sent as its own IDAT chunk. PNG joins all IDAT payloads into one
        // zlib stream, so splitting it across chunks is allowed.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(chunkIdat, 2);
        int adlerA = 1;
        int adlerB = 0;
        int remaining = (width + 1) * height;
        int count = 0;
        // uncompressed deflate blocks, each row prefixed with a zero filter byte
        do {
            int blockSize = remaining;
            // Stored blocks are capped at 4087 so that 4087 + 5 header bytes fits in chunkData.
            // For example, 4860 bytes go out as blocks of 4087 and 773.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int i = 0; i < blockSize; i++) {
                int value = 0;
                // Every (width + 1)th byte is the per-row filter byte 0 and does not consume a
                // pixel. For example, width 3 yields 0,p,p,p,0,p,p,p...
                if (count % (width + 1) != 0) {
                    value = pngBuffer[offset];
                    offset++;
                }
                count++;
                chunkData[i + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                // Adler-32 over the uncompressed bytes, filter bytes included. Both sums stay
                // below 65521 + 255 before the modulo, so int never overflows.
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            if (remaining == 0) {
                // The header byte is BFINAL=1 only on the last block; the block type is always
                // stored (00).
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN and then NLEN, both little-endian as deflate requires. NLEN is the 16-bit one's
            // complement, e.g. LEN 773 gives NLEN 64762.
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(chunkIdat, blockSize + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is big-endian, B in the high half and A in the low half, and goes
        // in a final IDAT chunk of its own.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngLength = pngPosition;
        return offset;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Mirrors into pngBuffer from pixelCopy without swapping width and height. Flipping both ways
     * is a plain reversal, so rowSkip stays 0.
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
                // Only a horizontal flip: each row is written backwards from its end, and after a
                // row target sits one before that row's start. Adding 2*width reaches the end of
                // the next row, e.g. width 4 gives 3 to -1, then 7.
                rowSkip = imageWidth << 1;
            }
        }
        if (vertical) {
            target += imageWidth * (imageHeight - 1);
            if (!horizontal) {
                // Only a vertical flip: rows are written forwards starting from the last row, and
                // stepping back 2*width after each row reaches the start of the row above.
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
     * Writes the image transposed: source row r becomes output column r, so the output is
     * imageHeight wide and imageWidth tall.
     */
    private static void rotatePixels(boolean horizontal, boolean vertical) {
        transposed = true;
        int step = imageHeight;
        // After a row, target has advanced width*height; this steps back to the top and one column
        // right. With w=3, h=2, row 0 lands at 0,2,4 and row 1 at 1,3,5.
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
        // imageTransforms[s] holds the transform of the image in slot s + 1. The chain for one id
        // is walked until the value 15 that decodeImage puts on the last variant's slot.
        int slot = imageIndex[id + 41];
        if (transform != 0) {
            int current;
            while ((current = imageTransforms[slot]) != 15) {
                slot++;
                if (current == transform) {
                    return slot;
                }
            }
        }
        return slot;
    }

    private static int getImageHeight(int id) {
        int slot = imageSlot(id, 0);
        return images[slot].getHeight();
    }

    private static int getImageWidth(int id) {
        int slot = imageSlot(id, 0);
        return images[slot].getWidth();
    }

    private static void loadImages(int group) {
        // imageIndex[38 + g] is the first slot of group g and imageIndex[38 + g + 1] ends it, so
        // the table needs one entry past the last group.
        int slot = imageIndex[group + 38];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // Palettes are read only once per run. A failure leaves palettesLoaded false, so
                // the next call tries again.
                palettes = new short[paletteCount = resourceInput.readUnsignedByte()][];
                for (int i = 0; i < paletteCount; i++) {
                    int colorCount = resourceInput.readUnsignedByte();
                    palettes[i] = new short[colorCount];
                    // Entry 0 of each palette is never read and stays 0; colours start at index 1.
                    for (int j = 1; j < colorCount; j++) {
                        palettes[i][j] = resourceInput.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // A filled first slot means the whole group was already decoded.
        if (images[slot] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            for (; slot < imageIndex[38 + (group + 1)]; slot = decodeImage(slot)) {
                updateProgress(2, slot);
            }
            finishLoading();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // reads one image and the transformed variants that follow it
    private static int decodeImage(int slot) {
        try {
            imageWidth = resourceInput.readUnsignedShort();
            imageHeight = resourceInput.readUnsignedShort();
            // Palette index 255 means 4 bytes per pixel instead of one palette index per pixel.
            int size = ((paletteIndex = resourceInput.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int start;
            // Raw pixels go at the tail of pngBuffer while encodePng writes the PNG from index 0.
            // The writer must stay behind the unread pixels, so the pixel bytes plus all PNG
            // overhead must fit in the 5402 bytes.
            readBytes(start = 5402 - size - 1, size, pngBuffer);
            transposed = false;
            pixelOffset = start;
            // pixelCopy keeps an untouched copy because encoding the PNG in place can overwrite
            // the raw pixels in pngBuffer. Every variant is rebuilt from this copy.
            for (int i = 0; i < size; i++) {
                pixelCopy[i] = pngBuffer[i + start];
            }
            encodePng(start);
            images[slot] = createImage(pngBuffer, 0, pngLength);
            int variantCount;
            // Only the low 4 bits count, so an image has at most 15 transformed variants, each
            // stored in the slot after the previous one.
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
                imageTransforms[slot] = 15;
            }
        } catch (Exception e) {}
        // Returns the first free slot after the base image and its variants. A read error is
        // swallowed and still advances by one.
        return slot + 1;
    }

    private static void drawImage(int id, int x, int y, int anchor, int transform) {
        int width = getImageWidth(id);
        int height = getImageHeight(id);
        // these transforms swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        // The anchor is resolved here against the transformed size, so drawImage is given anchor 0
        // (top-left).
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int slot = imageSlot(id, transform);
        graphics.drawImage(images[slot], left, top, 0);
    }

    private static int anchorOffsetX(int anchor, int width) {
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT; centring uses width / 2 rounded
        // down.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        // Bit 2 is Graphics.VCENTER and bit 0x20 is Graphics.BOTTOM.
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
        // A null text is drawn as an empty string.
        if (text == null) {
            text = "";
        }
        // For bitmap fonts the anchor is applied by hand; system fonts pass it to drawString
        // instead.
        if ((font & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, textWidth(font, text));
            y -= anchorOffsetY(anchor, fontHeight(font));
        }
        int fontId = font & 0x7f;
        // setFont is called only when the target Graphics, fontMode or font id changes.
        if (fontGraphics != graphics || currentFontMode != fontMode || currentFontId != fontId) {
            fontGraphics = graphics;
            currentFontMode = fontMode;
            currentFontId = fontId;
            graphics.setFont(getFont(fontId));
        }
        int color = graphics.getColor();
        // The outline is four one-pixel offsets drawn in black; the caller's colour is restored
        // for the main text.
        graphics.setColor(0);
        if ((font & 0x400) != 0) {
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawBitmapText(font & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((font & 0x7f) >= 3) {
            drawBitmapText(font & 0x7f, text, x, y);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int font, String text) {
        if ((font & 0x7f) >= 3) {
            int fontId = font & 0x7f;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = glyphIndex(fontId, text.charAt(i));
                // fontMetrics[fontId - 3] is the start of that font's width table, and widths
                // follow one byte later per glyph.
                width += fontMetrics[1 + (fontMetrics[fontId - 3] + glyph)];
            }
            return width;
        }
        return getFont(font).stringWidth(text);
    }
}
