import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int crcValue;
    public static int pngPos;
    public static int pngLength;
    public static boolean useAlpha;
    public static final byte[] chunkIhdr;
    public static final byte[] chunkPlte;
    public static final byte[] chunkTrns;
    public static final byte[] chunkIend;
    public static final byte[] chunkIdat;
    public static short[][] palettes;
    public static boolean paletteLoaded;
    public static byte[] chunkData;
    public static byte[] pngBuffer;  // very large temp
    public static int paletteId;
    public static boolean frameTurned;
    public static int frameWidth;
    public static int frameHeight;
    public static byte[] rawPixels;  // another large buffer
    public static int rawPixelsPos;
    public static Image[] images;
    public static int[] frameFlags;
    public static int headerLength;
    public static boolean[] soundGroupLoaded;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static PlayerListener playerListener;
    public static int currentMusic;
    public static Sound[] sounds;
    public static int currentSound;
    public static boolean hasSoundFx;
    public static Font fontSmall;
    public static Font fontMedium;
    public static Font fontLarge;
    public static Font fontTiny;
    public static int textColor;
    public static int fontKey;
    public static int fontFrame;
    public static Graphics lastFontGraphics;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int frameCount;
    public static int gameTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkToggle;
    public static int blinkTime;
    public static boolean paused;
    public static int elapsedMillis;
    public static int previousTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] frameTimes;
    // [0] sound on/off, [1] volume (0..64)
    public static byte[] optionData;
    public static byte[] soundTypes;
    public static short[] dataTable;
    public static int[] soundDirectory;
    public static boolean initialized;
    public static boolean layoutPending;
    public static byte savedVolume;
    public static boolean fullScreen;
    public static int loadingTick;
    public static DataInputStream resourceStream;
    public static Hashtable resourceCache;
    public static String[] labels;
    public static int[] bonusTable;
    public static boolean[] unusedFlags;
    public static boolean[] achievedFlags;
    public static int bonus;
    public static boolean repaintPending;
    public static Graphics graphics;
    public static boolean frameReady;
    public static boolean needsRedraw;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream recordDataOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean inMenu;
    public static boolean gameRunning;
    public static boolean inLoadingState;
    public static boolean canvasHidden;
    public static boolean firstFrame;
    public static boolean fullRepaint;
    public static GameMidlet host;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int combo;
    public static Object lock;
    public static boolean idle;
    public static boolean introShown;
    public static boolean introKeyPressed;
    public static boolean questionOpen;
    public static boolean saveRequested;
    public static boolean repaintRequested;
    public static int difficulty;
    public static String playerName;
    public static int[] bufferX;
    public static int[] menuFocus;
    public static int[] menuItems;
    public static int menuDepth;
    public static int selectedItem;
    public static int itemCount;
    public static int menuPage;
    public static int firstVisibleItem;
    public static int scrollLine;
    public static int visibleItemCount;
    public static int textPage;
    public static int loadedScoreSet;
    public static int level2;
    public static int timer;
    public static int bonusCount;
    public static int energy;
    // Ten entries per column: score, rank, level, timestamp, source
    public static int[] scoreTable;
    // Ten entries per column: name, note
    public static String[] scoreNames;
    public static int rowsPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScrollLine;
    public static int[] lineAlign;
    public static String[] lines;
    public static String[] lineValues;
    public static boolean textReady;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int boxFont;
    public static int boxScroll;
    public static int lineWidth;
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutSource;
    public static String inputText;
    public static boolean textInputActive;
    public static int maxInputLength;
    public static int lastKey;
    public static int lastKeyTime;
    public static int keyCycleIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyCharTable;
    public static boolean inputDone;
    public static boolean inputEdited;
    public static Random random;
    // 浮动提示：每个 4 项 [x, y, 图标, 结束时刻]
    public static int[] popupTable;
    public static int nextPopup;
    public static String popupLabel;
    public static int labeledPopup;
    // 粒子：每个 7 项 [x, y, vx, vy, 颜色, 结束时刻, 图标(-1=像素点)]
    public static int[] particles;
    public static int nextParticle;
    public static int particleLifetime;
    public static int mapEndTime;
    public static int animStartTime;
    public static int scrollStartTime;
    public static int scrollOffset;
    public static int scrollMode;
    public static int leftPropX;
    public static int rightPropX;
    public static int mapPage;
    public static int stampCell;
    public static int scrollSpeed;
    public static int scrollAccel;
    public static int bestGradePending;
    public static byte[] stageGrades;
    public static int storyDeadline;
    public static int storyPicture;
    public static int dayLength;
    public static int elapsedTime;
    public static boolean clockRunning;
    public static int goldBalance;
    public static int previousSlot;
    public static int selectedSlot;
    public static int carriedCake;
    public static boolean carryingSnack;
    public static int walkStartTime;
    public static int bakerFrameTime;
    public static int bakerFrame;
    public static int idleStep;
    public static int bakerX;
    public static int bakerY;
    public static int bakerWaypoint;
    public static int targetWaypoint;
    public static boolean isWalking;
    public static int arrivalFrame;
    public static short[] layout;
    public static int noSlot;
    public static int[] stationKinds;
    public static int[] stationIndexes;
    public static short[] upgradeTable;
    public static boolean[] slotUsed;
    public static int[] previousLevels;
    public static int cellX;
    public static int cellY;
    public static int lastInputTime;
    public static int noCake;
    public static int[] cakeShapes;
    public static int[] cakeIcings;
    public static int[] cakeDecorations;
    public static int[] ovenLevels;
    public static int[] bakedCakes;
    public static int[] bakingCakes;
    public static int[] bakingBegin;
    public static int[] bakingEnd;
    public static int[] icingLevels;
    public static int[] icingCakes;
    public static int[] icingKinds;
    public static int[] icingBegin;
    public static int[] icingEnd;
    public static int[] decorationLevels;
    public static int[] decorationCakes;
    public static int[] decorationKinds;
    public static int[] decorationBegin;
    public static int[] decorationEnd;
    public static int[] varietyLevels;
    public static boolean coffeeActive;
    public static int coffeeEnd;
    public static int snackOvenLevel;
    public static int snackCount;
    public static int snackBegin;
    public static int snackEnd;
    public static boolean snackBaking;
    public static int trashTime;
    public static int trashedCake;
    public static int showcaseCake;
    public static int cooldownEnd;
    public static int walkSpeedLevel;
    public static int[] customerTypes;
    public static int[] customerStates;
    public static int[] orderTimes;
    public static int[] patienceStarts;
    public static int[] patienceEnds;
    public static int[] orderedCakes;
    public static int[] payments;
    public static short[] customerTable;
    public static int holdUntil;
    public static int holdId;
    public static int[] queuedSlots;
    public static int[] queuedActions;
    public static int queueSize;
    public static int cursorSway;
    public static int sparkleFrame;
    public static int secondSparkleFrame;
    public static boolean cursorTopDrawn;
    public static boolean cursorBottomDrawn;
    public static int currentLocation;
    public static int floorFrame;
    public static int trimFrame;
    public static int columnFrame;
    public static int wallFrame;
    public static int baseFrame;
    public static int leftDecorFrame;
    public static int slopeTileFrame;
    public static int selectorFrame;
    public static int ovenBaseFrame;
    public static int sceneTicks;
    public static int popupState;
    public static int popupSelection;
    public static int popupSlot;
    public static int popupStartTime;
    public static int popupItems;
    public static int pendingFrame;
    public static int popupRowHeight;
    public static int popupDeadline;
    public static int tutorialStep;
    public static boolean isTutorial;
    public static boolean tutorialCompleted;
    public static boolean isPolledStep;
    public static int stepDeadline;
    public static int hintBlinkTime;
    public static int hintSlot;
    public static boolean tutorialTextShown;
    public static int stepStartTime;
    public static int nextCustomerTime;
    public static int penaltyTotal;
    public static int salesTotal;
    public static int wasteTotal;
    public static int tipsTotal;
    public static int goalReachedTime;
    public static int customersLeft;
    public static int customerQueueIndex;
    public static int dayStartTime;
    public static boolean isTimeUp;
    public static int nextParticleTime;
    public static int dayStartMoney;
    public static int shopCursor;
    public static int shopOfferCount;
    public static boolean isBufferReady;
    public static int[] shopOffers;
    public static int keyQueueLength;
    public static int[] keyQueue;
    public static int keyReleased;
    public static int keyHeld;
    public static int lastKeyCode;
    public static int keyRepeat;
    public static int keyTimer;
    public static int keyDelay;
    public static short[] dayTable;
    public static boolean keysLocked;
    public static int levelIndex;
    public static int screenMode;
    public static int clock;
    public static int locationChangeFrame;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuScroll;
    public static int menuTimer;
    public static int menuState;
    public static boolean menuChanged;
    public static int messageTimer;
    public static String messageText;
    public static boolean messageShown;
    public static int phase;
    public static int lastFrameTime;
    public static int frameDelay;
    public static int fps;
    public static boolean running;
    private static boolean introPending;
    private static boolean b2_yangjianadded;
    private static boolean b3_yangjianadded;
    private static Graphics g_yangjianadded;
    public static boolean b4_yangjianadded;
    private static GameMidlet s_ya = null;
    private static boolean exitMenuFlag = false;
    private static boolean continueMenuFlag = false;

    static {
        introPending = true;
        b2_yangjianadded = true;
        b3_yangjianadded = false;
        g_yangjianadded = null;
        b4_yangjianadded = false;
        // The PNG chunk types used by writeChunk.
        chunkIhdr = "IHDR".getBytes();
        chunkPlte = "PLTE".getBytes();
        chunkTrns = "tRNS".getBytes();
        chunkIend = "IEND".getBytes();
        chunkIdat = "IDAT".getBytes();
        paletteLoaded = false;
        chunkData = new byte[4096];
        pngBuffer = new byte[136260];
        rawPixels = new byte[136260];
        images = new Image[429];
        // One slot per image, including transformed variants. frameFlags records the transform
        // chains.
        frameFlags = new int[429];
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String s, Object o) {}
        };
        hasSoundFx = false;
        // Proportional bold fonts in small, medium and large sizes, plus a small plain system
        // font.
        fontSmall = Font.getFont(64, 1, 8);
        fontMedium = Font.getFont(64, 1, 0);
        fontLarge = Font.getFont(64, 1, 16);
        fontTiny = Font.getFont(0, 0, 8);
        fontKey = -1;
        fontFrame = -1;
        lastFontGraphics = null;
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 320;
        frameTimes = new int[4];
        resourceCache = null;
        labels = new String[317];
        bonusTable = new int[20];
        unusedFlags = new boolean[110];
        achievedFlags = new boolean[20];
        bonus = 0;
        frameReady = false;
        lock = new Object();
        bufferX = new int[5];
        menuFocus = new int[5];
        menuItems = new int[8];
        lineAlign = new int[150];
        lines = new String[150];
        lineValues = new String[150];
    }

    // CRC-32 lookup table used for the PNG chunk checksums
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int index = 0; index < 256; index++) {
            int c = index;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                }
                else {
                    c >>>= 1;
                }
            }
            crcTable[index] = c;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // The & 0xff after the XOR cancels the sign extension of negative bytes, so the table
            // index is always 0..255.
            crcValue = crcTable[(crcValue ^ data[i]) & 0xff] ^ crcValue >>> 8;
        }
    }

    private static void putIntAt(int pos, int value) {
        chunkData[pos] = (byte)(value >>> 24);
        chunkData[pos + 1] = (byte)(value >>> 16 & 0xff);
        chunkData[pos + 2] = (byte)(value >>> 8 & 0xff);
        chunkData[pos + 3] = (byte)(value & 0xff);
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pngBuffer[pngPos++] = data[i];
        }
    }

    private static void appendInt(int value) {
        pngBuffer[pngPos++] = (byte)(value >>> 24);
        pngBuffer[pngPos++] = (byte)(value >>> 16);
        pngBuffer[pngPos++] = (byte)(value >>> 8);
        pngBuffer[pngPos++] = (byte)value;
    }

    /**
     * Writes a PNG chunk into pngBuffer: length, type, the first length bytes of chunkData, and then
     * the CRC. The CRC covers only the type and the data, starts from all ones, and is inverted at
     * the end, as PNG requires.
     */
    private static void writeChunk(byte[] type, int length) {
        crcValue = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crcValue);
    }

    // Writes a PNG file to the start of pngBuffer from the raw frame at srcPos,
    // using uncompressed deflate blocks; returns the position after the pixels read.
    private static int encodePng(int srcPos) throws Exception {
        pngPos = 0;
        byte[] signature;
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // frameTurned marks a quarter-turned frame, whose stored width and height are swapped.
        int width = frameTurned ? frameHeight : frameWidth;
        int height = frameTurned ? frameWidth : frameHeight;
        int colorKind = paletteId;
        putIntAt(0, width);
        putIntAt(4, height);
        chunkData[8] = 8;
        // paletteId 255 marks a frame stored as 4-byte RGBA (PNG colour type 6). Any other value
        // indexes palettes and produces an 8-bit indexed PNG (colour type 3).
        useAlpha = colorKind == 255;
        if (useAlpha) {
            chunkData[9] = 6;
        }
        else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        if (colorKind != 255) {
            for (int idx = 1; idx < palettes[colorKind].length; idx++) {
                short entry;
                // Palette entries are RGB565. Each channel is widened to 8 bits by repeating its
                // top bits, so red 31 becomes 248 + 7 = 255 and green 63 becomes 252 + 3 = 255.
                int red = (entry = palettes[colorKind][idx]) >> 11 & 0x1f;
                chunkData[idx * 3] = (byte)((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                chunkData[idx * 3 + 1] = (byte)((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                chunkData[idx * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }
            writeChunk(chunkPlte, palettes[colorKind].length * 3 + 3);
            // The one-entry tRNS chunk gives an alpha value only to palette index 0. All other
            // indices stay opaque.
            writeChunk(chunkTrns, 1);
        }
        // For a freshly loaded frame, srcPos equals rawPixelsPos, so headerLength is 0.
        headerLength = srcPos - rawPixelsPos;
        // zlib header bytes 0x78 0xDA, sent as a separate IDAT chunk. Decoders concatenate all
        // IDAT data, so splitting the stream across chunks is valid.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(chunkIdat, 2);
        int sumLow = 1;
        int sumHigh = 0;
        int totalBytes;
        // Each row is one filter-type byte plus its pixels, so a 10x4 frame yields 11 * 4 = 44
        // units. RGBA pixels count once here but emit four bytes.
        int remaining = totalBytes = (width + 1) * height;
        int pixelIndex = 0;
        do {
            int blockLen = remaining;
            // Caps keep the 5-byte block header plus data inside the 4096-byte chunkData. Plain
            // frames allow up to 4087 + 5 = 4092 bytes. RGBA frames count source entries, each of
            // which may emit 4 bytes, so they allow 1015 * 4 + 5 = 4065.
            if (colorKind == 255 && blockLen > 1015) {
                blockLen = 1015;
            }
            else if (blockLen > 4087) {
                blockLen = 4087;
            }
            remaining -= blockLen;
            if (colorKind == 255) {
                int outIdx = 0;
                int produced = 0;
                while (produced < blockLen) {
                    int value = 0;
                    // The first unit of every row is the PNG filter byte. It stays 0 (filter None)
                    // and consumes no source bytes.
                    if (pixelIndex % (width + 1) != 0) {
                        int blueByte = pngBuffer[srcPos];
                        ++srcPos;
                        int greenByte = pngBuffer[srcPos];
                        ++srcPos;
                        int redByte = pngBuffer[srcPos];
                        ++srcPos;
                        int alphaByte = pngBuffer[srcPos];
                        ++srcPos;
                        if (alphaByte < 0) {
                            alphaByte += 256;
                        }
                        if (redByte < 0) {
                            redByte += 256;
                        }
                        if (greenByte < 0) {
                            greenByte += 256;
                        }
                        if (blueByte < 0) {
                            blueByte += 256;
                        }
                        // Source pixels are four bytes in blue, green, red, alpha order. They are
                        // written out as red, green, blue, alpha to match colour type 6.
                        chunkData[outIdx + 5] = (byte)redByte;
                        int tmpLow = sumLow + redByte;
                        int tmpHigh = sumHigh + tmpLow;
                        int modLow = tmpLow % 65521;
                        int modHigh = tmpHigh % 65521;
                        ++outIdx;
                        chunkData[outIdx + 5] = (byte)greenByte;
                        int tmpLow2 = modLow + greenByte;
                        int tmpHigh2 = modHigh + tmpLow2;
                        int modLow2 = tmpLow2 % 65521;
                        int modHigh2 = tmpHigh2 % 65521;
                        ++outIdx;
                        chunkData[outIdx + 5] = (byte)blueByte;
                        int lowSum3 = modLow2 + blueByte;
                        int highSum3 = modHigh2 + lowSum3;
                        sumLow = lowSum3 % 65521;
                        sumHigh = highSum3 % 65521;
                        ++outIdx;
                        value = alphaByte;
                    }
                    ++pixelIndex;
                    chunkData[outIdx + 5] = (byte)value;
                    if (value < 0) {
                        value += 256;
                    }
                    int tmpLow = sumLow + value;
                    int tmpHigh = sumHigh + tmpLow;
                    sumLow = tmpLow % 65521;
                    // Each stored byte also feeds the Adler-32 sums (modulus 65521) for the zlib
                    // trailer. Reducing after every byte keeps both sums below 65521, so the ints
                    // never overflow.
                    sumHigh = tmpHigh % 65521;
                    ++produced;
                    ++outIdx;
                }
                // In RGBA mode the stored block length is the number of bytes actually emitted,
                // not the number of units consumed.
                blockLen = outIdx;
            }
            else {
                for (int outIdx = 0; outIdx < blockLen; ++outIdx) {
                    int value = 0;
                    if (pixelIndex % (width + 1) != 0) {
                        value = pngBuffer[srcPos];
                        ++srcPos;
                    }
                    ++pixelIndex;
                    chunkData[outIdx + 5] = (byte)value;
                    if (value < 0) {
                        value += 256;
                    }
                    int tmpLow = sumLow + value;
                    int tmpHigh = sumHigh + tmpLow;
                    sumLow = tmpLow % 65521;
                    sumHigh = tmpHigh % 65521;
                }
            }
            // First header byte of a stored deflate block: 1 marks the final block, 0 a block that
            // is followed by more.
            if (remaining == 0) {
                chunkData[0] = 1;
            }
            else {
                chunkData[0] = 0;
            }
            // LEN is little-endian, and NLEN is its ones' complement. For example, 4087 gives F7
            // 0F followed by 08 F0.
            chunkData[1] = (byte)(blockLen & 0xff);
            chunkData[2] = (byte)(blockLen >>> 8 & 0xff);
            chunkData[3] = (byte)(65535 - blockLen & 0xff);
            chunkData[4] = (byte)(65535 - blockLen >>> 8 & 0xff);
            writeChunk(chunkIdat, blockLen + 5);
        } while (remaining > 0);
        // Adler-32 value (high sum << 16 | low sum), written big-endian in its own IDAT chunk
        // after the last block.
        putIntAt(0, (sumHigh << 16) + sumLow);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        pngLength = pngPos;
        return srcPos;
    }

    private static void loadPalettes() {
        if (paletteLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            // Counts are stored as unsigned bytes, so negative reads are shifted back into 0..255.
            if ((count = resourceStream.readByte()) < 0) {
                count += 256;
            }
            palettes = new short[count][];
            for (int i = 0; i < count; ++i) {
                int entryCount;
                if ((entryCount = resourceStream.readByte()) < 0) {
                    entryCount += 256;
                }
                palettes[i] = new short[entryCount];
                // Entry 0 of every palette is never read from the resource and stays 0.
                for (int j = 1; j < entryCount; ++j) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }
            // Set only after a full read. A failed read is silently ignored and leaves
            // paletteLoaded false, so the next call tries again.
            paletteLoaded = true;
        }
        catch (Exception ex) {
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        Image image;
        return image = Image.createImage(data, offset, length);
    }

    private static void copyRawRows(int srcOffset, int count) {
        rawPixelsPos = srcOffset;
        for (int i = 0; i < count; ++i) {
            rawPixels[i] = pngBuffer[i + srcOffset];
        }
    }

    // Copies the saved pixels back into pngBuffer mirrored horizontally and/or vertically
    private static void mirrorFrame(boolean mirrorX, boolean mirrorY) {
        frameTurned = false;
        int step = 1;
        int skip = 0;
        int pos = rawPixelsPos + headerLength;
        int src = headerLength;
        if (mirrorX) {
            step = -1;
            pos += useAlpha ? (frameWidth - 1) * 4 : frameWidth - 1;
            if (!mirrorY) {
                skip = frameWidth * 2;
            }
        }
        if (mirrorY) {
            pos += useAlpha ? frameWidth * (frameHeight - 1) * 4 : frameWidth * (frameHeight - 1);
            if (!mirrorX) {
                // With a mirror on Y only, writing starts on the last row. A skip of -2 * width
                // brings pos from the end of one row back to the start of the row above. Mirroring
                // both axes needs no skip, because the whole frame is then written backward in one
                // pass.
                skip = -frameWidth * 2;
            }
        }
        for (int row = 0; row < frameHeight; ++row) {
            for (int col = 0; col < frameWidth; ++col) {
                pngBuffer[pos] = rawPixels[src];
                if (useAlpha) {
                    pngBuffer[pos + 1] = rawPixels[src + 1];
                    pngBuffer[pos + 2] = rawPixels[src + 2];
                    pngBuffer[pos + 3] = rawPixels[src + 3];
                    pos += step * 4;
                    src += 4;
                }
                else {
                    pos += step;
                    ++src;
                }
            }
            // Offsets count pixels, so they are scaled by 4 for RGBA frames.
            pos += useAlpha ? skip * 4 : skip;
        }
    }

    // Copies the saved pixels back into pngBuffer turned by a quarter, swapping width and height
    private static void turnFrame(boolean mirrorX, boolean mirrorY) {
        frameTurned = true;
        // These four byte moves swap two 16-bit fields at the start of the data held at rawPixelsPos.
        pngBuffer[rawPixelsPos] = rawPixels[2];
        pngBuffer[rawPixelsPos + 1] = rawPixels[3];
        pngBuffer[rawPixelsPos + 2] = rawPixels[0];
        pngBuffer[rawPixelsPos + 3] = rawPixels[1];
        int step = frameHeight;
        // After a column of frameWidth steps, pos is frameWidth * frameHeight further on. This skip
        // returns it to the top of the next column. For example, with width 3 and height 4, the
        // skip is -12 + 1 = -11.
        int rowSkip = -frameWidth * frameHeight + 1;
        int pos = rawPixelsPos + headerLength;
        int src = headerLength;
        if (mirrorX && mirrorY) {
            step = -frameHeight;
            rowSkip = frameHeight * frameWidth - 1;
            pos += useAlpha ? (frameWidth * frameHeight - 1) * 4 : frameWidth * frameHeight - 1;
        }
        else if (mirrorX) {
            rowSkip = -frameHeight * frameWidth - 1;
            pos += useAlpha ? (frameHeight - 1) * 4 : frameHeight - 1;
        }
        else if (mirrorY) {
            rowSkip = frameHeight * frameWidth + 1;
            step = -frameHeight;
            pos += useAlpha ? frameHeight * (frameWidth - 1) * 4 : frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; ++row) {
            for (int col = 0; col < frameWidth; ++col) {
                pngBuffer[pos] = rawPixels[src];
                if (useAlpha) {
                    pngBuffer[pos + 1] = rawPixels[src + 1];
                    pngBuffer[pos + 2] = rawPixels[src + 2];
                    pngBuffer[pos + 3] = rawPixels[src + 3];
                    pos += step * 4;
                    src += 4;
                }
                else {
                    pos += step;
                    ++src;
                }
            }
            pos += useAlpha ? rowSkip * 4 : rowSkip;
        }
    }

    private static void applyTransform(int mode) throws Exception {
        for (int k = 0; k < headerLength; ++k) {
            pngBuffer[k + rawPixelsPos] = rawPixels[k];
        }
        // Modes 2, 4 and 5 mirror (2 flips both axes). Modes 1, 3, 6 and 7 turn the frame by a
        // quarter. Any other mode re-encodes the frame unchanged.
        switch (mode) {
        case 1: 
            turnFrame(true, false);
            break;

        case 2: 
            mirrorFrame(true, true);
            break;

        case 3: 
            turnFrame(false, true);
            break;

        case 4: 
            mirrorFrame(true, false);
            break;

        case 5: 
            mirrorFrame(false, true);
            break;

        case 6: 
            turnFrame(false, false);
            break;

        case 7: 
            turnFrame(true, true);
            break;

        default: 
            break;
        }
        encodePng(rawPixelsPos);
    }

    private static int findFrameIndex(int frame, int kind) {
        // dataTable entries from offset 50 map a frame number to its base image slot.
        int index = dataTable[50 + frame];
        if (kind != 0) {
            int code;
            // Walks the run of flags after the base slot and returns the slot whose image was
            // built with this transform. If no flag matches, the scan stops at the 15 marker and
            // returns the last variant.
            while ((code = frameFlags[index]) != 15) {
                ++index;
                if (code == kind) {
                    return index;
                }
            }
        }
        return index;
    }

    private static int getFrameHeight(int frame) {
        int frameIndex = findFrameIndex(frame, 0);
        return images[frameIndex].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int frameIndex = findFrameIndex(frame, 0);
        return images[frameIndex].getWidth();
    }

    private static void loadFrameGroup(int group) {
        // Groups occupy contiguous image slots, running from dataTable[41 + group] up to the start
        // of the next group. A loaded first slot means the whole group is treated as loaded.
        int start = dataTable[41 + group];
        // Palettes must be present before any indexed frame can be encoded.
        loadPalettes();
        if (images[start] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            while (start < dataTable[41 + (group + 1)]) {
                updateFrame(2, start);
                start = loadFrame(start);
            }
            closeResource();
        }
        catch (Exception ex) {
        }
    }

    // Reads one frame and builds its image plus any transformed variants that follow it
    private static int loadFrame(int index) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            paletteId = resourceStream.readUnsignedByte();
            int pixelCount = (paletteId == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            int bufPos;
            // The raw pixels are read into the tail of pngBuffer, one byte short of its end. The PNG
            // is then written from the front and can grow toward them without overwriting pixels
            // it has not consumed yet. For example, a 10x4 RGBA frame occupies 160 bytes starting
            // at 136099.
            readFully(bufPos = 136260 - pixelCount - 1, pixelCount, pngBuffer);
            frameTurned = false;
            // The raw pixels are also kept in rawPixels, because each transform rebuilds its source
            // in pngBuffer from this copy after the previous PNG has overwritten it.
            copyRawRows(bufPos, pixelCount);
            encodePng(bufPos);
            images[index] = createImage(pngBuffer, 0, pngLength);
            byte flagByte;
            int flagCount;
            if ((flagCount = (flagByte = resourceStream.readByte()) & 0xf) > 0) {
                int[] extras = new int[flagCount];
                for (int k = 0; k < flagCount; ++k) {
                    extras[k] = resourceStream.readByte();
                }
                for (int k = 0; k < flagCount; ++k) {
                    applyTransform(extras[k]);
                    images[index + 1] = createImage(pngBuffer, 0, pngLength);
                    // The flag at a slot names the transform of the image in the next slot, and 15
                    // ends the run. For example, transforms 4 and 1 on base slot 7 give flags 4,
                    // 1, 15 at slots 7, 8, 9, with images in slots 8 and 9.
                    frameFlags[index] = extras[k];
                    ++index;
                }
                frameFlags[index] = 15;
            }
        }
        catch (Exception ex) {
        }
        // Returns the next free slot after the base image and its variants. If reading fails
        // partway, the current slot is skipped anyway.
        return index + 1;
    }

    private static void drawFrameTransformed(int frame, int x, int y, int anchor, int transform) {
        int frameW = getFrameWidth(frame);
        int frameH = getFrameHeight(frame);
        // Transforms 1, 3, 6 and 7 are the quarter-turn variants made by turnFrame, so the
        // drawn size has width and height swapped.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = frameW;
            frameW = frameH;
            frameH = tmp;
        }
        int drawX = x - getAnchorOffsetX(anchor, frameW);
        int drawY = y - getAnchorOffsetY(anchor, frameH);
        int frameIndex = findFrameIndex(frame, transform);
        graphics.drawImage(images[frameIndex], drawX, drawY, 0);
    }

    public final void hideNotify() {
        if (introShown && !introKeyPressed) {
            instance.keyPressed(dataTable[18] - 50);
        }
        fullRepaint = true;
        stopAllSounds();
        if (gameRunning) {
            pauseGame();
        }
        canvasHidden = true;
    }

    public final void showNotify() {
        clearKeys();
        fullRepaint = true;
        firstFrame = true;
        if (introShown && !introKeyPressed) {
            instance.keyPressed(dataTable[18] - 50);
        }
        canvasHidden = false;

    }

    private static Hashtable readRecords(RecordStore store) {
        Hashtable records = new Hashtable();

        DataInputStream data;
        int id;
        try {
            byte[] indexBytes = store.getRecord(1);
            if (indexBytes != null) {
                data = new DataInputStream(
                        new ByteArrayInputStream(indexBytes));

                // The index record is a sequence of (int id, UTF name) pairs closed by
                // Integer.MAX_VALUE; the terminator is read as an id, so its trailing name is
                // never read. A record without the terminator ends in an EOFException, which is
                // swallowed, leaving whatever entries were read so far.
                while ((id = data.readInt()) != Integer.MAX_VALUE) {
                    records.put(data.readUTF(), new Integer(id));
                }
            }
        } catch (InvalidRecordIDException recordID) {
            // No index record yet: create an empty one
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);

                // The fresh index holds only the terminator, so readRecords on it returns an empty
                // table; the "foo" name after it is never read. Being the first record added, it
                // takes record id 1, which readRecords and writeRecords both assume.
                dataOut.writeInt(Integer.MAX_VALUE);
                dataOut.writeUTF("foo");
                byte[] freshIndex = bytesOut.toByteArray();
                store.addRecord(freshIndex, 0, freshIndex.length);
            } catch (Exception weird) {
            }
        } catch (Exception main) {
        }

        return records;
    }

    private static void writeRecords(RecordStore store, Hashtable records) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            String key;

            // The UTF name is written in the loop's update clause, after the id, so each entry is
            // stored as int then UTF, the order readRecords reads. No MAX_VALUE terminator is
            // written, so a later read stops through EOFException.
            for (Enumeration e = records.keys(); e.hasMoreElements();
                    data.writeUTF(key)) {
                key = (String) e.nextElement();
                data.writeInt(((Integer) records.get(key)).intValue());
            }

            byte[] indexBytes = out.toByteArray();
            // An empty store has no record 1 yet, so the index is added to become record 1;
            // otherwise it overwrites record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(indexBytes, 0, indexBytes.length);

            } else {
                store.setRecord(1, indexBytes, 0, indexBytes.length);
            }
        } catch (Exception main) {
        }

    }

    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] blob = null;
        try {
            store = RecordStore.openRecordStore("mrg_rms", true);
            Hashtable records = readRecords(store);
            Integer id = (Integer) records.get(name);

            if (id != null) {
                // Returns null when the name has no entry or on any store error; callers must
                // treat null as "not saved yet".
                blob = store.getRecord(id.intValue());

            }

            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return blob;
    }

    /**
     * The blob record is written before the index, so a failure between the two can leave a record
     * the index does not name, but never an index entry pointing at a missing record. Returns
     * false on any exception.
     */
    private static boolean saveRecord(String name, byte[] blob) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("mrg_rms", true);
            Hashtable records = readRecords(store);
            Integer id = (Integer) records.get(name);
            if (id == null) {
                // A new name gets the id chosen by addRecord, and the index is then rewritten to
                // include it.
                records.put(name, new Integer(store.addRecord(blob, 0,
                        blob.length)));

            } else {

                store.setRecord(id.intValue(), blob, 0, blob.length);
            }
            writeRecords(store, records);
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closed) {
            }
        }

        return false;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }

            resourceStream = null;
        }
    }

    private static void openResource(String name, long skip) {
        try {
            // Loading a resource counts as a frame tick, so timing and timeout checks keep running
            // during long loads.
            updateFrame(4, (int) skip);
            closeResource();

            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name)
                            .toString()));

            // InputStream.skip may skip fewer bytes than asked, so it is repeated until the whole
            // offset is consumed. A stream that skips 0 at its end would keep this looping.
            while (skip > 0L) {
                skip -= stream.skip(skip);

            }

            resourceStream = stream;
        } catch (Exception ignored) {
        }

    }

    /**
     * read may return fewer bytes than requested, so the loop advances offset and shrinks length
     * until the span is filled. At end of stream read returns -1, which this loop does not stop
     * on.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    private static byte[] loadByteChunk(int id, int offset, int length, byte[] buffer) {
        // The caller's buffer is reused when it is large enough; only then is no new array
        // allocated, and its bytes past length are left as they were.
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];

        }

        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);
            readFully(0, length, buffer);
            closeResource();
        } catch (IOException ignored) {
        }

        return buffer;
    }

    private static short[] loadShortChunk(int id, int offset, int count, short[] buffer) {
        // count is a byte count, so count >> 1 shorts are read; e.g. count 10 reads 5 shorts, and
        // an odd final byte is ignored.
        if (buffer == null || buffer.length < (count >> 1)) {
            buffer = new short[count >> 1];

        }

        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);
            for (int i = 0; i < (count >> 1); i++) {
                buffer[i] = resourceStream.readShort();

            }

            closeResource();
        } catch (Exception ignored) {
        }

        return buffer;
    }

    /**
     * Bit 1 halves the value (e.g. a width of 50 gives 25), bit 8 keeps it whole, otherwise 0 is
     * returned; bit 1 wins when both are set.
     */
    private static int getAnchorOffsetX(int flags, int value) {
        if ((flags & 1) != 0) {
            return value >> 1;
        } else {
            return (flags & 8) != 0 ? value : 0;
        }
    }

    /**
     * Same scheme as getAnchorOffsetX with bits 2 and 32.
     */
    private static int getAnchorOffsetY(int flags, int value) {
        if ((flags & 2) != 0) {
            return value >> 1;
        } else {
            return (flags & 32) != 0 ? value : 0;
        }
    }

    /**
     * Low 7 bits of flags choose the font, 512 adds a one-pixel drop shadow, 1024 adds a four-way
     * outline; both are drawn in textColor and the string itself in the color that was set before
     * the call.
     */
    private static void drawMenuText(int flags, String str, int dx, int dy, int anchor) {
        if (str.equals("退出游戏")) {
            exitMenuFlag = true;
        } else if (str.equals("继续游戏") || str.equals("回到主菜单") ||
                str.equals("退出游戏?") || str.equals("菜单")) {
            exitMenuFlag = false;
        }

        if (str.equals("继续")) {
            continueMenuFlag = true;
        }

        if (str.equals("回到主菜单") || str.equals("新游戏")) {
            continueMenuFlag = false;
        }

        // These labels are never drawn; "是" and "否" are dropped only while b2_yangjianadded is
        // set.
        if (str.startsWith("跳过") || str.startsWith("启动声音") ||
                (b2_yangjianadded && (str.startsWith("是") || str.startsWith("否")))) {
            return;
        }

        if (str.equals("退出游戏?")) {
            str = "确认退出?";

        } else if (str.equals("游戏帮助")) {
            // Marks that the help entry was drawn, so the next "退出游戏" label in the same list is
            // replaced with the outlined label below.
            b3_yangjianadded = true;
        } else if (str.equals("退出游戏") && b3_yangjianadded) {
            // Replace the entry with an outlined "more games" label
            String moreGamesLabel = "更多游戏";

            b3_yangjianadded = false;

            // This path draws on g_yangjianadded, not graphics, and puts back its font and color
            // so the following draw calls are unchanged.
            Font font = g_yangjianadded.getFont();
            g_yangjianadded.setFont(Font.getFont(0, 0, 8));
            int oldColor = g_yangjianadded.getColor();
            g_yangjianadded.setColor(16777050);
            g_yangjianadded.drawString(moreGamesLabel, dx - 1, dy, anchor);
            g_yangjianadded.drawString(moreGamesLabel, dx, dy - 1, anchor);
            g_yangjianadded.drawString(moreGamesLabel, dx + 1, dy, anchor);
            g_yangjianadded.drawString(moreGamesLabel, dx, dy + 1, anchor);
            g_yangjianadded.setColor(16721189);
            g_yangjianadded.drawString(moreGamesLabel, dx, dy, anchor);
            g_yangjianadded.setColor(oldColor);
            g_yangjianadded.setFont(font);
            return;
        }

        setFontFor(graphics, flags & 127);

        int oldColor = graphics.getColor();
        graphics.setColor(textColor);
        // Shadow and outline are drawn before the main text so the main text ends up on top.
        if ((flags & 512) != 0) {
            graphics.drawString(str, dx - 1, dy + 1, anchor);
        }

        if ((flags & 1024) != 0) {
            graphics.drawString(str, dx - 1, dy, anchor);
            graphics.drawString(str, dx, dy - 1, anchor);
            graphics.drawString(str, dx + 1, dy, anchor);
            graphics.drawString(str, dx, dy + 1, anchor);
        }

        graphics.setColor(oldColor);
        graphics.drawString(str, dx, dy, anchor);
    }

    private static int textWidth(int flags, String text) {
        return getFont(flags).stringWidth(text);
    }

    /**
     * Returns null for any key other than 0, 1, 2 or 16; textWidth and setFontFor then depend on
     * the key being one of these.
     */
    private static Font getFont(int flags) {
        switch (flags & 127) {
            case 0:
                return fontSmall;
            case 1:
                return fontMedium;
            case 2:
                return fontLarge;
            case 16:
                return fontTiny;
            default:
                return null;
        }
    }

    private static void setFontFor(Graphics g, int flags) {
        flags &= 127;
        // setFont is skipped when the same Graphics, frame and key were last used; the frame check
        // forces one set per frame in case other code changed the font in between.
        if (lastFontGraphics != g || fontFrame != frameCount || fontKey != flags) {
            lastFontGraphics = g;
            fontFrame = frameCount;
            fontKey = flags;
            g.setFont(getFont(flags));

        }

    }

    /**
     * Returns -1 for an unknown font key.
     */
    private static int getFontHeight(int flags) {
        switch (flags & 127) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontMedium.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return fontTiny.getHeight();
            default:
                return -1;
        }
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    /**
     * The end points may come in either order. Width is x2 - x1, so the pixel at x2 is not filled
     * and a zero-width span draws nothing.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Sort the vertices by y
        int swap;
        // Three compare-and-swap steps sort the vertices by y so that y1 <= y2 <= y3, with each x
        // swapped along with its y.
        if (y2 < y1) {
            swap = y2;
            y2 = y1;
            y1 = swap;
            swap = x2;
            x2 = x1;
            x1 = swap;
        }
        if (y3 < y2) {
            swap = y3;
            y3 = y2;
            y2 = swap;
            swap = x3;
            x3 = x2;
            x2 = swap;
        }
        if (y2 < y1) {
            swap = y2;
            y2 = y1;
            y1 = swap;
            swap = x2;
            x2 = x1;
            x1 = swap;
        }
        // Triangles lying wholly above the top edge or below y = 320 are skipped.
        if (y3 >= 0 && y1 <= 320) {
            int dy12 = y2 - y1;
            int dy13 = y3 - y1;
            int dy23 = y3 - y2;
            int dx12 = 0;
            int dx13 = 0;
            int dx23 = 0;
            if (dy12 != 0) {
                // Slopes are 24.8 fixed point: x change per row times 256. E.g. x from 10 to 20
                // over 5 rows gives 512, two pixels a row; nx >> 8 gets the whole-pixel offset
                // back.
                dx12 = (x2 - x1 << 8) / dy12;
            }

            if (dy13 != 0) {
                dx13 = (x3 - x1 << 8) / dy13;
            }

            if (dy23 != 0) {
                dx23 = (x3 - x2 << 8) / dy23;
            }

            int shortOffset = 0;
            int longOffset = 0;

            for (int i = y1; i < y2; ++i) {
                drawHLine(x1 + (shortOffset >> 8), i, x1 + (longOffset >> 8));
                shortOffset += dx12;
                longOffset += dx13;
            }

            // The long edge keeps its accumulator across both halves; only the short edge restarts
            // from x2.
            shortOffset = 0;

            for (int i = y2; i < y3; ++i) {
                // The long edge's offset is still taken from x1, because longOffset has been running
                // since row y1.
                drawHLine(x2 + (shortOffset >> 8), i, x1 + (longOffset >> 8));
                shortOffset += dx23;
                longOffset += dx13;
            }

        }
    }

    private static void initTiming() {
        startTime = (int) System.currentTimeMillis();
        gameTime = 0;
        elapsedMillis = 0;
        previousTime = 0;
        resetTiming();
    }

    private static void resetTiming() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        paused = false;
        // gameTime starts at the real time since initTiming, so the first updateTiming's delta
        // covers only the real gap.
        gameTime = (int) System.currentTimeMillis() - startTime;

        for (int i = 0; i < 4; ++i) {
            frameTimes[i] = 0;
        }

        blinkToggle = true;
        blinkTime = 0;
    }

    private static void updateTiming() {
        ++frameCount;
        previousTime = gameTime;
        elapsedMillis = (int) System.currentTimeMillis() - startTime;
        int delta = elapsedMillis - previousTime;

        // frameTimes keeps the last four timestamps, oldest first.
        for (int i = 0; i < 3; ++i) {
            frameTimes[i] = frameTimes[i + 1];
        }

        frameTimes[3] = elapsedMillis;
        if (sampleCount < 4) {
            ++sampleCount;
        }

        if (sampleCount > 1) {
            // Average frame time over the stored samples; e.g. timestamps 100, 150, 200, 250 with
            // four samples give (250 - 100) / 3 = 50.
            averageFrameTime = (elapsedMillis - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }

        frameDelta = gameTime;
        // gameTime moves forward by the average frame, then a quarter of the gap to real time, so
        // it follows the clock smoothly; e.g. gameTime 200 with average 50 and real time 270 gives
        // 250, then 250 + (20 >> 2) = 255.
        gameTime += averageFrameTime;
        gameTime += elapsedMillis - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        // A jump of more than one second, such as after a suspend or a clock change, counts as a
        // 10 ms frame so play time does not leap.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (gameRunning && !paused) {
            playTime += frameDelta;
        }

        // blinkToggle flips about every 300 ms of smoothed game time.
        if (gameTime - blinkTime > 300) {
            blinkToggle = !blinkToggle;
            blinkTime = gameTime;
        }

    }

    private static void loadOptions() {
        optionData = loadRecord("ropt");
        // Stored options must be exactly 8 bytes; anything else is replaced with defaults: byte 0
        // set to 1, rest zero.
        if (optionData == null || optionData.length != 8) {
            optionData = new byte[8];
            for (int i = 0; i < 8; ++i) {
                optionData[i] = 0;
            }

            optionData[0] = 1;
            optionData[1] = 0;
        }

        // Byte 1 is moved into savedVolume and cleared in optionData, so the next save writes it
        // as 0.
        savedVolume = optionData[1];
        optionData[1] = 0;
    }

    private static void saveOptions() {
        String name = "ropt";
        saveRecord(name, optionData);
    }

    private static void loadResources() {
        try {
            // Resource "i" is read in this fixed order: 30 bytes, 651 shorts, 64 ints. The sound
            // code indexes soundTypes, dataTable and soundDirectory from it, so the order must match
            // the file.
            openResource("i", 0L);
            soundTypes = new byte[30];
            readFully(0, 30, soundTypes);
            dataTable = new short[651];

            for (int i = 0; i < 651; ++i) {
                dataTable[i] = resourceStream.readShort();
            }

            soundDirectory = new int[64];

            for (int i = 0; i < 64; ++i) {
                soundDirectory[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ignored) {
        }

    }

    private static void drawCurrentScreen() {
        if (inLoadingState) {
            if (fullScreen) {
                String loadingText = labels[18];

                // Shows one to three dots, going round with loadingTick on each draw.
                for (int i = 0; i < 1 + loadingTick % 3; ++i) {
                    loadingText = new StringBuffer().append(loadingText).append(".").toString();
                }

                ++loadingTick;
                // Box size comes from the label with three dots, so it stays the same while the
                // dot count changes.
                int textW = textWidth(0, new StringBuffer().append(labels[18]).append("...").toString());
                int dw = textW + (textW >> 2);
                int dh = fontSmall.getHeight();
                int dy = 160 - (dh >> 1) - dh;
                graphics.setColor(0);
                // A black box moved one pixel left and two down sits under the filled box as a
                // shadow.
                graphics.fillRect(120 - (dw >> 1) - 1, dy + 2, dw, dh << 1);
                graphics.setColor(7446955);
                graphics.fillRect(120 - (dw >> 1), dy, dw, dh << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (dw >> 1), dy, dw, dh << 1);
                drawMenuText(0, loadingText, 120 - (textWidth(0,
                        new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 160, 36);
                fullScreen = false;
            } else {
                drawLoadingScreen();

            }
        } else if (textInputActive) {
            drawNameEntry();

        } else if (!gameRunning) {
            drawMenu();
        } else {
            renderScene();
        }

    }

    private static void updateFrame(int step, int progress) {
        if (initialized) {
            updateTiming();
            refreshLoadingScreen();
            fullRepaint = true;

        }

    }

    private static void showLoading() {
        fullScreen = true;
        redraw();
    }

    private static void loadSoundGroup(int soundGroup) {
        if (!hasSoundFx) {
            initSound();
        }

        if (!soundGroupLoaded[soundGroup]) {
            short start = dataTable[461 + soundGroup];
            short size = dataTable[459 + soundGroup];

            openResource("s", soundDirectory[4 + start]);

            for (int i = start; i < start + size; ++i) {
                updateFrame(3, i);
                byte soundType = soundTypes[0 + i];
                int soundSize = soundDirectory[34 + i];
                short index = dataTable[463 + i];
                // A sound is loaded only when its slot is empty; a type that is neither a player
                // type nor 2 also reads its bytes, but nothing is created from them. The bytes
                // must still be read so the stream stays lined up for the next sound.
                if ((soundType != 1 && soundType != 4 && soundType != 3 && soundType != 9 &&
                        soundType != 16 && soundType != 15 || players[index] == null) &&
                        (soundType != 2 || sounds[index] == null)) {
                    byte[] soundData = new byte[soundSize];

                    try {
                        readFully(0, soundSize, soundData);
                        boolean playable = false;
                        String type = null;
                        switch (soundType) {
                            case 1:
                                type = "audio/midi";
                                playable = true;
                                break;
                            case 2:
                                sounds[index] = new Sound(soundData, 1);
                                break;
                            case 3:
                                type = "audio/x-wav";
                                playable = true;
                                break;
                            case 4:
                                type = "audio/amr";
                                playable = true;
                                break;
                            case 9:
                                type = "audio/mpeg";
                                playable = true;
                                break;
                            case 15:
                                type = "audio/aac";
                                playable = true;
                                break;
                            case 16:
                                type = "audio/mp4";
                                playable = true;
                        }

                        if (playable) {
                            // Players are prefetched at load time so start() later has less to do;
                            // the shared listener is attached to each.
                            players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData, 0, soundSize), type);
                            players[index].prefetch();
                            players[index].addPlayerListener(playerListener);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // The group is marked loaded even when some sounds failed, so failed ones are not
            // tried again.
            soundGroupLoaded[soundGroup] = true;
        }
    }

    private static void initSound() {
        soundGroupLoaded = new boolean[2];
        players = new Player[6];
        currentMusic = -1;
        sounds = new Sound[12];
        currentSound = -1;

        for (int i = 0; i < 2; ++i) {
            soundGroupLoaded[i] = false;
        }

        hasSoundFx = true;
    }

    private static void playSound(int index, int loopCount) {
        byte type = soundTypes[0 + index];
        // Nothing plays when optionData[0] (sound on) is 0 or the sound's type is 0.
        if (optionData[0] != 0 && type != 0) {
            stopAllSounds();
            short slot = dataTable[463 + index];
            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 ||
                    type == 15) {
                if (currentMusic != -1) {
                    stopSound(currentMusic);
                }

                try {
                    setPlayerVolume(optionData[1], slot);
                    // A loopCount of 1 keeps the player default; 0 is turned into -1, looping
                    // without end.
                    if (loopCount != 1) {
                        if (loopCount == 0) {
                            loopCount = -1;
                        }

                        players[slot].setLoopCount(loopCount);
                    }

                    players[slot].setMediaTime(0L);
                    players[slot].start();
                    // A short pause after start, in the order this code keeps: volume, rewind,
                    // start, wait.
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }

                currentMusic = index;
            }

            if (type == 2) {
                if (currentSound != -1) {
                    stopSound(currentSound);
                }

                try {
                    sounds[slot].play(loopCount);
                } catch (Exception ignored) {
                }

                currentSound = index;
            }

        }
    }

    private static void stopSound(int index) {
        short slot = dataTable[463 + index];
        byte type = soundTypes[0 + index];
        // A sound is stopped only if it is the one recorded as current, so stopping another index
        // does nothing.
        if ((type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && index == currentMusic) {
            currentMusic = -1;

            try {
                players[slot].stop();
            } catch (Exception ignored) {
            }
        }

        if (type == 2 && index == currentSound) {
            currentSound = -1;

            try {
                sounds[slot].stop();
            } catch (Exception ignored) {
            }
        }

    }

    private static void stopSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            short start = dataTable[461 + group];
            short size = dataTable[459 + group];

            for (int i = start; i < start + size; ++i) {
                stopSound(i);
            }

        }
    }

    private static void stopAllSounds() {
        if (hasSoundFx) {
            for (int i = 0; i < 2; ++i) {
                stopSoundGroup(i);
            }

        }
    }

    private static void setPlayerVolume(int vol, int index) {
        if (players != null && players[index] != null) {
            // vol is scaled to 0-100: vol * 100 / 64, then * 128 / 256; e.g. vol 64 gives 100 *
            // 128 >> 8 = 50. Results are clamped to 0-100.
            int volume = (vol * 100 >> 6) * 128 >> 8;
            if (volume > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }

            try {
                volumeControl = (VolumeControl) players[index]
                        .getControl("VolumeControl");
                volumeControl.setLevel(volume);
            } catch (Exception ignored) {
            }
        }
    }

    private static void applySoundGain(int vol) {
        if (sounds != null) {
            // Sound gain is vol * 4, capped at 255; e.g. vol 40 gives 160.
            int volume = vol << 2;
            if (volume > 255) {
                volume = 255;
            }

            for (int i = 0; i < 12; ++i) {
                if (sounds[i] != null) {
                    sounds[i].setGain(volume);

                }
            }
        }

        if (currentMusic != -1) {
            setPlayerVolume(vol, dataTable[463 + currentMusic]);
        }

    }

    private static void drawMenu() {
        // On the first menu draw after an intro, a soft key press is sent: -6 when sound effects
        // are on, -7 otherwise.
        if (introPending) {
            if (splashCanvas.enableSoundEffect) {
                GameMidlet.gameCanvas.keyPressed(-6);
            } else {
                GameMidlet.gameCanvas.keyPressed(-7);
            }

            introPending = false;
            b4_yangjianadded = true;
        }
        setClipRect(0, 0, 240, 320);
        if (questionOpen) {
            drawMenuBackdrop();
            graphics.setColor(0x084070);
            // The detail view shows whole pages, so it starts at textPage * rowsPerPage.
            drawText(0, 7, 91, textPage * rowsPerPage);
            drawArrows(textPage > 0, textPage < pageCount - 1);
            drawSoftKeys(1, 2);
            return;
        }
        if (introShown) {
            drawIntroScreen();
            drawSoftKeys(51, -1);
            return;
        }
        idle = true;
        drawMenuBackdrop();
        int y = 91;
        int leftLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        if (menuDepth > 0) {
            rightLabel = 5;
        } else if (inMenu) {
            rightLabel = 8;
        } else {
            rightLabel = 7;
        }
        switch (menuPage) {
            case 0:
                for (int item = firstVisibleItem; item < itemCount && item - firstVisibleItem < visibleItemCount; item++) {
                    // Each option: type, setting, disabled flag, text id
                    int base = menuItems[item] * 4;
                    short type = dataTable[559 + base];
                    short setting = dataTable[559 + (base + 1)];
                    short disabled = dataTable[559 + (base + 2)];
                    short textId = dataTable[559 + (base + 3)];
                    String name = labels[textId];
                    int color = 0x084070;
                    if (type == 4) {
                        String prefix = name + " : ";
                        // The on/off text shows only when the setting byte is exactly 1.
                        if (optionData[setting] == 1) {
                            name = prefix + labels[9];
                        } else {
                            name = prefix + labels[10];
                        }
                    }
                    int x = 120;
                    if (type == 5) {
                        name = name + " : ";
                        int w;
                        int barX;
                        // Centres the label plus a fixed 60-pixel bar on 120 and draws the label
                        // at its own centre. With a label 40 wide the start is 120 - (100 >> 1) =
                        // 70, barX is 110 and x is 90.
                        x = (barX = 120 - ((w = textWidth(0, name)) + getVolumeBarWidth() >> 1) + w) - (w >> 1);
                        if (setting == 0) {
                            drawVolumeBar(barX, y, getVolumeBarWidth(), getFontHeight(0), optionData[1]);
                        } else {
                            drawVolumeBar(barX, y, getVolumeBarWidth(), getFontHeight(0), optionData[setting]);
                        }
                    }
                    if (disabled == 1) {
                        color = 0xAAAAAA;
                    } else if (item == selectedItem) {
                        color = 0xC02020;
                        if (type == 4) {
                            leftLabel = 6;
                        } else if (type == 5) {
                            if (setting == 0) {
                                leftLabel = optionData[1] != 0 ? 10 : 9;
                            } else {
                                leftLabel = optionData[setting] != 0 ? 10 : 9;
                            }
                        } else {
                            leftLabel = 4;
                        }
                    }
                    textColor = 0;
                    graphics.setColor(color);
                    drawMenuText(0, name, x, y, 17);
                    if ((type == 5 || type == 6) && item == selectedItem) {
                        // The arrow span is the label width plus the bar width, or 1 for type 6,
                        // plus 5 pixels of margin.
                        drawSideArrows(true, true,
                                textWidth(0, labels[dataTable[559 + ((base >> 2) * 4 + 3)]] + (type == 5 ? " : " : ""))
                                        + (type == 5 ? getVolumeBarWidth() : 1) + 2 + 3, y);
                    }
                    y += getFontHeight(0);
                }
                if (firstVisibleItem > 0) {
                    canScrollUp = true;
                }
                // Down arrows appear only while items lie below the visible window.
                if (firstVisibleItem < itemCount - visibleItemCount) {
                    canScrollDown = true;
                }
                drawArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftLabel, rightLabel);
                return;
            case 1:
                graphics.setColor(0x084070);
                drawText(0, 7, 91, scrollLine);
                if (scrollLine > 0) {
                    canScrollUp = true;
                }
                if (scrollLine < maxScrollLine) {
                    canScrollDown = true;
                }
                drawArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightLabel);
                return;
            case 2:
                drawMenuPage(menuFocus[menuDepth]);
                break;
            default:
                break;
        }
    }

    private static void adjustVolume(int option, int step) {
        if (option == 0) {
            byte oldValue = optionData[1];
            // A step of 100 toggles between mute and full volume. Any other step moves by 8 and
            // wraps past either end, so 64 + 8 goes to 0 and 0 - 8 goes to 64.
            if (step == 100) {
                if (optionData[1] > 0) {
                    optionData[1] = 0;
                } else {
                    optionData[1] = 64;
                }
            } else if (step > 0) {
                if ((optionData[1] += 8) > 64) {
                    optionData[1] = 0;
                }
            } else if ((optionData[1] -= 8) < 0) {
                optionData[1] = 64;
            }
            // The on/off byte always follows the volume, so a zero volume always means sound off.
            if (optionData[1] == 0) {
                optionData[0] = 0;
            } else {
                optionData[0] = 1;
            }
            // The sound key handler runs only when the volume crosses to or from zero. Steps that
            // change a nonzero level skip it.
            if ((optionData[1] == 0 && oldValue != 0) || (optionData[1] != 0 && oldValue == 0)) {
                applySoundSetting(1);
            }
            applySoundGain(optionData[1]);
        }
    }

    private static int getVolumeBarWidth() {
        return 60;
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int level) {
        // Step width in 8.8 fixed point for 8 segments
        int spacing = w * 256 / 8;
        for (int i = 0; i < 8; i++) {
            // A segment is lit when level / 8 is above its index. A volume of 64 lights all 8
            // segments, 32 lights 4, and 7 lights none.
            if (level * 8 >> 6 > i) {
                graphics.setColor(0x084070);
            } else {
                graphics.setColor(0xE5B73A);
            }
            // Segments are one pixel narrower than their step, which leaves a gap between them.
            graphics.fillRect(x + i * (spacing >> 8), y + 1 + (h >> 4) - 1, (spacing >> 8) - 1, h - 2 - (h >> 3));
        }
    }

    private static int insertScoreEntry(int recordSet, String name, int score, int level, int source, String note) {
        // The table is reloaded when another record set is asked for, or when nothing is loaded
        // yet.
        if (loadedScoreSet != recordSet || scoreTable == null) {
            loadRecords(recordSet);
        }
        int rank = -1;
        for (int i = 0; 10 > i; i++) {
            if (score > scoreTable[i]) {
                if (source == 0) {
                    // Moves rows i..8 down one place in all five int columns and both name
                    // columns. Row 9 falls off the table.
                    for (int j = 8; j >= i; j--) {
                        for (int k = 0; 5 > k; k++) {
                            scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                        }
                        for (int k = 0; 2 > k; k++) {
                            scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                        }
                    }
                } else {
                    // A source keeps at most one entry
                    int oldIndex = -1;
                    for (int j = 0; 10 > j; j++) {
                        // If several rows carry the same source, the last one found is kept as
                        // oldIndex.
                        if (scoreTable[j + 40] == source) {
                            oldIndex = j;
                        }
                    }
                    if (oldIndex == -1) {
                        for (int j = 8; j >= i; j--) {
                            for (int k = 0; 5 > k; k++) {
                                scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                            }
                            for (int k = 0; 2 > k; k++) {
                                scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                            }
                        }
                    } else {
                        // When the source already holds a better or equal place, nothing is
                        // inserted. Rank stays -1 and the method returns -1 without saving.
                        if (oldIndex < i) {
                            break;
                        }

                        if (oldIndex > i) {
                            // Moves only the rows between the new place and the source's old row.
                            // The old row is overwritten, so the table still holds one row for
                            // that source.
                            for (int j = oldIndex - 1; j >= i; j--) {
                                for (int k = 0; 5 > k; k++) {
                                    scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                                }
                                for (int k = 0; 2 > k; k++) {
                                    scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                                }
                            }
                        }
                    }
                }
                scoreTable[i] = score;
                // This rank is only temporary. The pass below rewrites every rank.
                scoreTable[i + 10] = i;
                scoreTable[i + 20] = level;
                // The timestamp is in whole seconds and is cut to an int.
                scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000);
                scoreTable[i + 40] = source;
                scoreNames[i] = name;
                scoreNames[i + 10] = null == note ? "" : note;
                rank = i;
                break;
            }
        }
        if (rank < 0) {
            return -1;
        }
        // Equal scores from non-default sources share a rank
        int rankCounter = 1;
        int prevScore = -1;
        // Rows with a default source of 0 always get their own position as rank. For example,
        // scores 50, 50, 40 where the second row has a nonzero source get ranks 1, 1, 3.
        for (int i = 0; 10 > i; i++) {
            // The default -1 previous score means the first row always takes rank 1.
            if (scoreTable[i] == prevScore && scoreTable[i + 40] != 0) {
                scoreTable[i + 10] = rankCounter;
            } else {
                scoreTable[i + 10] = i + 1;
                rankCounter = i + 1;
                prevScore = scoreTable[i];
            }
        }
        saveRecords();
        return rank;
    }

    private static boolean loadRecords(int recordSet) {
        if (scoreTable == null) {
            scoreTable = new int[5 * 10];
            scoreNames = new String[2 * 10];
        }
        loadedScoreSet = recordSet;
        byte[] rawData;
        // The resource key is "420" followed by the record set number. The order is 50 ints and
        // then 20 UTF strings, the same order saveRecords writes.
        if ((rawData = loadRecord("420" + loadedScoreSet)) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(rawData);
                loadReader = new DataInputStream(loadBuffer);
                for (int i = 0; i < scoreTable.length; i++) {
                    scoreTable[i] = loadReader.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = loadReader.readUTF();
                }
                loadBuffer = null;
                loadReader = null;
            } catch (Exception e) {
            }
            return true;
        }
        // When there is no stored record, defaults are written and saved under this set.
        fillDefaultRecords(recordSet);
        return false;
    }


    private static boolean saveRecords() {
        // A negative loadedScoreSet means no set is selected, so nothing is saved.
        if (loadedScoreSet < 0) {
            return false;
        }
        boolean saved = false;
        try {
            recordBytesOut = new ByteArrayOutputStream();
            recordDataOut = new DataOutputStream(recordBytesOut);
            for (int i = 0; i < scoreTable.length; i++) {
                recordDataOut.writeInt(scoreTable[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                // Every name slot must be non-null here, or writeUTF fails and saved stays false.
                // Slots are filled from defaults, from a load, or on insert, where a null note
                // becomes "".
                recordDataOut.writeUTF(scoreNames[i]);
            }
            byte[] rawData = recordBytesOut.toByteArray();
            recordBytesOut = null;
            recordDataOut = null;
            saved = saveRecord("420" + loadedScoreSet, rawData);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void resetDefaultRecords() {
        // fillDefaultRecords changes loadedScoreSet and the table, so the set that was loaded is loaded
        // again afterwards. The loop only covers set 0.
        int previousSet = loadedScoreSet;
        for (int i = 0; 1 > i; i++) {
            fillDefaultRecords(i);
        }
        loadRecords(previousSet);
    }

    private static void fillDefaultRecords(int recordSet) {
        if (scoreTable == null) {
            scoreTable = new int[5 * 10];
            scoreNames = new String[2 * 10];
        }
        loadedScoreSet = recordSet;
        for (int i = 0; 10 > i; i++) {
            scoreTable[i + 10] = i + 1;
            scoreTable[i] = getScoreForRank(i);
            scoreTable[i + 20] = getDefaultLevel();
            scoreNames[i] = getDefaultName();
            scoreTable[i + 40] = 0;
            scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000);
            scoreNames[i + 10] = "";
        }
        saveRecords();
    }

    private static String serializeRecords(int recordSet) {
        if (loadedScoreSet != recordSet) {
            loadRecords(recordSet);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append('\u0014');
            buffer.append(scoreTable[i + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[i]);
            buffer.append('\u0015');
            buffer.append(scoreTable[i]);
        }
        return buffer.toString();
    }

    /**
     * 将text根据w、h的限定，分行
     */
    private static void layoutText(int font, String text, int w, int h, boolean reset) {
        if (reset) {
            layoutFont = font;
            layoutSource = text;
            layoutWidth = w;
            layoutHeight = h;
        }
        int index = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int align = 17;
        // Clears every one of the 150 line slots. The lines array and lineValues must hold at
        // least 150 entries, and more than 150 laid-out lines would overflow them.
        for (int i = 0; i < 150; i++) {
            lines[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        lineWidth = w;
        // rowsPerPage is never below 1, so the paging loop and the scroll maths below never divide
        // by or step by zero.
        rowsPerPage = h / getFontHeight(font);
        if (rowsPerPage < 1) {
            rowsPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int colonIndex = -1;
        boolean hasText = false;
        int lastTick = (int) System.currentTimeMillis();
        textReady = false;
        for (; index < text.length(); index++) {
            // While loading outside the running game, the loading display is refreshed at most
            // every 250 ms during a long layout.
            if ((!inMenu || !gameRunning && inMenu) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                showLoading();
                lastTick = (int) System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean splitWord = false;
            int end = index;
            int nextAlign = -1;
            char ch;
            if ((ch = text.charAt(index)) != '\n') {
                if (ch == '\u0014') {
                    nextAlign = 20;
                } else if (ch == '\u0016') {
                    nextAlign = 17;
                } else if (ch == '\u0015') {
                    // First separator on a left-aligned line splits it into label and value
                    if (align == 20 && colonIndex < 0) {
                        label = text.substring(lineStart + 1, index);
                        colonIndex = index;
                        breakLine = false;
                        ch = ' ';
                    } else {
                        nextAlign = 24;
                    }
                } else {
                    hasText = true;
                    breakLine = false;
                }
            }
            if (!hasText && nextAlign != -1) {
                align = nextAlign;
                breakLine = false;
                nextAlign = -1;
                // Skips the marker character, so it is not part of the line text.
                lineStart++;
            } else if (!breakLine && textWidth(font, text.substring(lineStart + 1, index + 1)) >= lineWidth) {
                breakLine = true;
                if (colonIndex >= 0) {
                    end = colonIndex;
                    colonIndex = -1;
                    nextAlign = 24;
                } else if (lastSpace != -1) {
                    end = lastSpace;
                } else {
                    end = index - 1;
                    splitWord = true;
                }
            }
            if (ch == ' ') {
                lastSpace = index;
            }
            if (!breakLine && index == text.length() - 1) {
                breakLine = true;
                end = text.length();
            }
            if (breakLine) {
                if (colonIndex >= 0) {
                    lines[lineCount] = label;
                    lineValues[lineCount] = text.substring(colonIndex + 1, end);
                    // Marks a two-column line
                    lineAlign[lineCount] = -65535;
                    colonIndex = -1;
                } else {
                    lines[lineCount] = text.substring(lineStart + 1, end);
                    lineAlign[lineCount] = align;
                }
                lineStart = end;
                index = end;
                if (splitWord) {
                    // After a word is cut, the next line starts at the character that did not fit.
                    // Stepping back here keeps that character.
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextAlign != -1) {
                    align = nextAlign;
                }
                int lastLineWidth;
                if ((lastLineWidth = textWidth(font, lines[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lastLineWidth;
                }
            }
        }
        pageCount = 0;
        while (pageCount * rowsPerPage < lineCount) {
            pageCount++;
        }
        // This can be negative when the text fits on one page. Scrolling then stays at 0 because
        // of the lower-bound checks.
        maxScrollLine = lineCount - rowsPerPage;
        textReady = true;
        layoutPending = false;
        System.gc();
    }

    private static void drawText(int font, int x, int y, int begin) {
        if (!textReady) {
            return;
        }
        int i = begin;
        while (i < begin + rowsPerPage && i < lineCount) {
            // Line indices outside 0..149 are skipped without moving y.
            if (i >= 0 && i < 150) {
                int anchor = lineAlign[i];
                int xBase = x;
                boolean drawValue = false;
                if (anchor == -65535) {
                    anchor = 20;
                    drawValue = true;
                }
                // Alignment bit 1 means centred, so x moves to the middle of the line. Bit 8 means
                // right-aligned, so x moves to the right end.
                if ((anchor & 1) != 0) {
                    xBase = x + (lineWidth >> 1);
                }
                if ((anchor & 8) != 0) {
                    xBase = x + lineWidth;
                }
                drawMenuText(font, lines[i], xBase, y, anchor);
                if (drawValue) {
                    // On a two-column line xBase is still x, so the value ends at x + lineWidth.
                    drawMenuText(font, lineValues[i], xBase + lineWidth, y, 24);
                }
                y += getFontHeight(font);
                i++;
                continue;
            }
            i++;
        }
    }

    /**
     * Lays out text inside a box with the given padding and fits the box to the text per the border flags.
     */
    private static void layoutTextBox(int font, String text, int x, int y, int w, int h, int paddingX, int paddingY, int border, boolean reset) {
        maxLineWidth = 0;
        layoutText(font, text, w - (paddingX << 1), h - (paddingY << 1), reset);
        boxX = x + paddingX;
        boxY = y + paddingY;
        boxWidth = w - (paddingX << 1);
        boxHeight = h - (paddingY << 1);
        textX = boxX;
        textY = boxY;
        int textHeight;
        // Text shorter than the box is centred vertically.
        if ((textHeight = lineCount * getFontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textHeight >> 1);
        }
        if (border != 0) {
            // The box shrinks vertically only when the text fits on one page. Bits 4 and 8
            // together centre it. Bit 4 alone pins the box to the bottom, and bit 8 alone pins it
            // to the top.
            if (pageCount == 1) {
                int spareHeight = h - (paddingY << 1) - textHeight;
                if ((border & 4) != 0 && (border & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((border & 4) != 0) {
                    textY = boxY + boxHeight - textHeight;
                    boxY = textY;
                    boxHeight = textHeight;
                } else if ((border & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            // Uses the widest line from this layout, because maxLineWidth is reset above. Bits 1
            // and 2 together shrink the box to that width and centre it. Either bit alone trims
            // half the spare width from one side.
            int spareWidth = w - (paddingX << 1) - maxLineWidth;
            if ((border & 1) != 0 && (border & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((border & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((border & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the box bounds include paddingX and paddingY on each side.
        boxX -= paddingX;
        boxY -= paddingY;
        boxWidth += paddingX << 1;
        boxHeight += paddingY << 1;
        boxFont = font;
        boxScroll = 0;
    }

    private static boolean scrollOneItem(int direction) {
        // Direction 2 scrolls down one line and direction 4 scrolls up one. Both are clamped to
        // 0..maxScrollLine, and the method returns false when a move is refused.
        if (direction == 2 && ++boxScroll > maxScrollLine) {
            boxScroll = maxScrollLine;
            return false;
        }
        if (direction == 4 && --boxScroll < 0) {
            boxScroll = 0;
            return false;
        }
        return true;
    }

    private static boolean scrollOnePage(int direction) {
        // Direction 1 pages down and direction 3 pages up. A refused move is undone so boxScroll
        // keeps its value.
        if (direction == 1 && (boxScroll += rowsPerPage) > maxScrollLine + rowsPerPage - 1) {
            boxScroll -= rowsPerPage;
            return false;
        }
        if (direction == 3 && (boxScroll -= rowsPerPage) < 0) {
            boxScroll += rowsPerPage;
            return false;
        }
        return true;
    }

    private static void initTypedText() {
        if (!inputEdited) {
            inputEdited = true;
            inputText = "";
        }
    }

    private static String runTextInput(String title, String textToInput, int mode, int maxLen) {
        // The first 51 bytes are the character table. The next 11 bytes are offsets into it, so
        // key d's characters run from offsets[d] to offsets[d+1]. This gives 10 keys.
        keyCharTable = loadByteChunk(0, 0, 51, (byte[]) null);
        keyCharOffsets = loadByteChunk(0, 51, 11, (byte[]) null);
        maxInputLength = maxLen;
        if (null == textToInput) {
            inputText = "";
        } else {
            inputText = textToInput;
        }
        keyCycleIndex = 0;
        textInputActive = true;
        inputDone = false;
        lastKey = -1;
        lastKeyTime = gameTime;
        // The game loop is paused while the player types, and its earlier state is restored on
        // exit.
        boolean oldRunning = gameRunning;
        gameRunning = false;
        clearKeys();
        firstFrame = true;
        fullRepaint = true;
        // Text given as the start value is replaced by the first edit key, through initTypedText.
        inputEdited = false;
        // Runs until input is confirmed or the game thread stops. Each pass waits while canvasHidden,
        // handles keys, then yields until a frame has been drawn.
        while (!inputDone && gameThread != null) {
            while (canvasHidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                repaintPending = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!frameReady || repaintPending);
            firstFrame = false;
        }
        keyCharTable = null;
        keyCharOffsets = null;
        textInputActive = false;
        gameRunning = oldRunning;
        return inputText;
    }

    private static void handleTextKey(int keyCode) {
        if (containsKey(keyCode, 46)) {
            lastKey = -1;
            return;
        }
        int digit;
        if ((digit = digitFromKey(keyCode)) != -1) {
            initTypedText();
            // Repeated presses of the same key within a second cycle through its characters
            if (lastKey == digit && gameTime - lastKeyTime < 1000) {
                // When the cycle reaches the key's character count, it wraps to 0. Each press
                // replaces the last character instead of adding one.
                if (++keyCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    keyCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) keyCharTable[keyCharOffsets[digit] + keyCycleIndex];
            } else if (lastKey != digit || gameTime - lastKeyTime >= 1000) {
                keyCycleIndex = 0;
                // At the length limit, a new character replaces the last one instead of making the
                // text longer.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) keyCharTable[keyCharOffsets[digit] + keyCycleIndex];
            }
            lastKeyTime = gameTime;
            lastKey = digit;
            return;
        }
        if (containsKey(keyCode, 262162)) {
            inputDone = true;
            return;
        }
        if (containsKey(keyCode, 196641)) {
            initTypedText();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                keyCycleIndex = 0;
                blinkToggle = true;
            }
            lastKeyTime = gameTime;
            // Clearing lastKey makes the next digit press add a new character instead of cycling.
            lastKey = -1;
        }
    }

    private static int absValue(int a) {
        // Integer.MIN_VALUE stays negative here, so randomNonNegative can return a negative value.
        if (a < 0) {
            return -a;
        }
        return a;
    }

    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    private static void clearPopups() {
        popupTable = null;
        popupLabel = null;
        labeledPopup = -1;
    }

    private static void initPopups() {
        nextPopup = 0;
        if (popupTable == null) {
            popupTable = new int[48];
        }
        for (int i = 0; i < 12; i++) {
            popupTable[i * 4 + 3] = 0;
        }
        popupLabel = null;
        labeledPopup = -1;
    }

    private static void addPopup(int x, int y, int amount) {
        popupTable[nextPopup * 4] = x;
        popupTable[nextPopup * 4 + 1] = y;
        popupTable[nextPopup * 4 + 2] = amount;
        // Each popup expires 900 clock units after it is added.
        popupTable[nextPopup * 4 + 3] = clock + 900;
        // There are 12 slots of 4 ints each, written as a ring, so the thirteenth popup
        // overwrites the first.
        if (++nextPopup == 12) {
            nextPopup = 0;
        }
    }

    private static void addLabeledPopup(int x, int y, int amount, String msg) {
        // Records the slot that is about to be written, before addPopup advances the index.
        labeledPopup = nextPopup;
        addPopup(x, y, amount);
        popupLabel = msg;
    }

    // 绘制浮动提示图标，随剩余时间向上飘
    private static void drawPopups() {
        // Walks 12 slots of 4 ints each, so popupTable must hold at least 48 entries. Only slots whose
        // end time is still in the future are drawn.
        for (int idx = 0; idx < 12; idx++) {
            if (popupTable[idx * 4 + 3] > clock) {
                int x = popupTable[idx * 4];
                // The icon rises 40 pixels over its final 900 time units: at its end time it sits
                // 40 above its stored y, and 900 units earlier at the stored y.
                int y = popupTable[idx * 4 + 1] - 40 + 40 * (popupTable[idx * 4 + 3] - clock) / 900;
                drawNumber(popupTable[idx * 4 + 2], x, y, 62, 3, 72);
                if (idx == labeledPopup) {
                    textColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 6;
                    drawMenuText(1024, popupLabel, x, y, 33);
                }
            }
        }
    }

    // 牛顿迭代求 sqrt(value * 256)
    private static int scaledSqrt(int value) {
        int guess = value;
        while (true) {
            if (guess == 0) {
                guess = 1;
            }
            // Newton step for sqrt(value*256): next = (guess + value*256/guess) / 2, since + binds
            // tighter than >>. A zero guess is bumped to 1 to avoid division by zero. It stops
            // once two guesses differ by less than 256, so the result is coarse; for value 100
            // (target 160) the first steps are 100 → 178 → 160.
            int next = guess + (value << 8) / guess >> 1;
            if (guess - next < 256 && next - guess < 256) {
                return next;
            }
            guess = next;
        }
    }

    private static void freeParticles() {
        particles = null;
    }

    private static void initParticles() {
        if (particles == null) {
            particles = new int[280];
        }
        resetParticles();
    }

    private static void resetParticles() {
        nextParticle = 0;
        for (int idx = 0; idx < 40; idx++) {
            // An end time of -1 marks a free slot. A live particle's end time is clock+life,
            // so it is only -1 if that sum happens to be -1.
            particles[7 * idx + 5] = -1;
        }
    }

    private static void spawnParticle(int x, int y, int vx, int vy, int life, int sprite) {
        int slot = nextParticle;
        // Screen pixels become fixed-point particle units around the screen centre (120, 144): one
        // pixel is 262144/26 units, about 10082. drawParticles undoes this with *26 >> 18.
        int px = (x - 120) * 262144 / 26;
        int py = (y - 144) * 262144 / 26;
        particles[7 * slot] = px;
        particles[7 * slot + 1] = py;
        particles[7 * slot + 5] = clock + life;
        particles[7 * slot + 2] = vx;
        particles[7 * slot + 3] = vy;
        particles[7 * slot + 6] = sprite;
        // The 40 slots form a ring: once all are in use, the oldest slot is overwritten.
        if (++nextParticle >= 40) {
            nextParticle = 0;
        }
        // Only the most recent spawn sets particleLifetime, and drawParticles shrinks every pixel
        // particle against that one shared value.
        particleLifetime = life;
    }

    // 发射一个在 life 时间内落到目标点的像素粒子（重力 5）
    private static void launchParticle(int fromX, int fromY, int toX, int toY, int life, int color) {
        int slot = nextParticle;
        int px = (fromX - 120) * 262144 / 26;
        int py = (fromY - 144) * 262144 / 26;
        int targetX = (toX - 120) * 262144 / 26;
        int targetY = (toY - 144) * 262144 / 26;
        particles[7 * slot] = px;
        particles[7 * slot + 1] = py;
        particles[7 * slot + 5] = clock + life;
        // Chooses the start velocity that lands on the target after life time units under gravity
        // 5. The -5*life/2 term cancels the 5*t*t/2 drop that updateParticles adds. life must not
        // be zero.
        int vx = (targetX - px) / life;
        int vy = (targetY - py) / life - 5 * life / 2;
        particles[7 * slot + 2] = vx;
        particles[7 * slot + 3] = vy;
        particles[7 * slot + 4] = color;
        particles[7 * slot + 6] = -1;
        if (++nextParticle >= 40) {
            nextParticle = 0;
        }
        particleLifetime = life;
    }

    private static void updateParticles() {
        for (int idx = 0; idx < 40; idx++) {
            if (particles[7 * idx + 5] != -1) {
                particles[7 * idx] += frameDelta * particles[7 * idx + 2];
                if (particles[7 * idx + 6] >= 0) {
                    // Sprite particles (icon >= 0) fall with gravity 1 per time unit; pixel
                    // particles (icon -1) use gravity 5, matching launchParticle.
                    particles[7 * idx + 1] += frameDelta * particles[7 * idx + 3] + (1 * frameDelta * frameDelta >> 1);
                    particles[7 * idx + 3] += frameDelta * 1;
                } else {
                    particles[7 * idx + 1] += frameDelta * particles[7 * idx + 3] + (5 * frameDelta * frameDelta >> 1);
                    particles[7 * idx + 3] += frameDelta * 5;
                }
                // The slot is freed only after its update, so a particle still moves on the frame
                // it expires.
                if (clock > particles[7 * idx + 5]) {
                    particles[7 * idx + 5] = -1;
                }
            }
        }
    }

    private static void drawParticles() {
        for (int idx = 0; idx < 40; idx++) {
            if (particles[7 * idx + 5] != -1) {
                int x = 120 + (particles[7 * idx] * 26 >> 18);
                int y = 144 + (particles[7 * idx + 1] * 26 >> 18);
                graphics.setColor(particles[7 * idx + 4]);
                int remaining = particles[7 * idx + 5] - clock;
                if (particles[7 * idx + 6] >= 0) {
                    // Sprite particles cycle through 12 animation frames every 2000 time units,
                    // starting at their base icon.
                    drawFrameTransformed(particles[7 * idx + 6] + 12 * (clock % 2000) / 2000, x, y, 3, 0);
                } else if (remaining < particleLifetime >> 2) {
                    graphics.fillRect(x, y, 1, 1);
                } else if (remaining < particleLifetime >> 1) {
                    graphics.fillRect(x, y, 2, 2);
                } else {
                    graphics.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    private static void freeStageGrades() {
        stageGrades = null;
    }

    private static void resetStageGrades() {
        if (stageGrades == null) {
            stageGrades = new byte[48];
        }
        for (int idx = 0; idx < 48; idx++) {
            stageGrades[idx] = 0;
        }
        mapEndTime = 0;
    }

    // 关卡格子中心 x（每行 4 格）
    private static int cellX(int cell) {
        // The nested ternaries work out the grid width from the font height, clamp it to between
        // 144 and 319-fontHeight(1024)-10, and centre it on x = 120. The grid has 4 columns of
        // (width-8)/4, and this returns the middle of column cell%4.
        return 120 - (((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3
                / 4 > 233 ? 319 - getFontHeight(1024) - 10
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                < 144 ? 144
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4
                > 233 ? 319 - getFontHeight(1024) - 10
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                / 2 + 4 + cell % 4 * (((((233 > 319 - getFontHeight(1024) - 10
                ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233 ? 319 - getFontHeight(1024) - 10
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                < 144 ? 144
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4
                > 233 ? 319 - getFontHeight(1024) - 10
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                - 8) / 4) + (((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2
                : 233) * 3 / 4 > 233 ? 319 - getFontHeight(1024) - 10
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                < 144 ? 144
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4
                > 233 ? 319 - getFontHeight(1024) - 10
                : (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                - 8) / 4 >> 1);
    }

    // 关卡格子 y（每行高 42）
    private static int cellY(int cell) {
        // Row cell/4 is placed 42 pixels below the row before it, and the result is the
        // font-centred baseline inside that row. cellX and cellY use the same layout expression.
        return (319 - getFontHeight(1024)
                - (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
                + (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) - 126 - 2
                + cell / 4 * 42 + getFontHeight(0) + (42 - getFontHeight(0) >> 1);
    }

    // 页面滚动与评价粒子爆发
    private static void updateMapScreen() {
        if (scrollStartTime != -1 && clock >= scrollStartTime) {
            // Speed changes by scrollAccel on each tick but never drops below 256, so a scroll can
            // slow down without ever stopping on its own.
            scrollSpeed += frameDelta * scrollAccel;
            if (scrollSpeed < 256) {
                scrollSpeed = 256;
            }
            int step = frameDelta * scrollSpeed;
            if (scrollMode == 1) {
                scrollOffset -= step;
                // scrollOffset holds pixels*131072/26 (>>17), half the scale the particles use;
                // one page is 240 pixels.
                int offsetPx = scrollOffset * 26 >> 17;
                // Backward scroll: full speed beyond 480 px, then it keeps its speed, then it
                // decelerates under 240 px, and it snaps to 0 and stops there.
                if (offsetPx < 240) {
                    scrollAccel = -1;
                } else if (offsetPx < 480) {
                    scrollAccel = 0;
                }
                if (offsetPx <= 0) {
                    scrollOffset = 0;
                    scrollStartTime = -1;
                }
            } else {
                scrollOffset += step;
                int offsetPx = scrollOffset * 26 >> 17;
                int targetPx = 240 * (mapPage + 1);
                if (targetPx - offsetPx < 120) {
                    scrollAccel = -1;
                    // Forward scroll: it starts decelerating within 120 px of the next page, then
                    // snaps exactly onto it. animStartTime is set 2400 back, so animStartTime+1800 and
                    // +2200 have already passed; the grade stamp shows at once and the burst
                    // window (+2200..+2350) is already over.
                    if (offsetPx >= targetPx) {
                        scrollOffset = targetPx * 131072 / 26;
                        scrollStartTime = -1;
                        mapEndTime = clock + 2000;
                        animStartTime = clock - 2400;
                    }
                }
            }
        }
        if (scrollMode != 1 && levelIndex > 1 && clock >= animStartTime + 1800 && bestGradePending == 1) {
            bestGradePending = 0;
        }
        // A burst fires on every frame that falls within this 150-unit window, so more than one
        // burst can happen. There are 6 particles for grade 2+, 12 for grade 1 and 20 for grade 0.
        if (scrollMode != 1 && levelIndex > 1 && clock >= animStartTime + 1800 + 400 && clock <= animStartTime + 1800 + 400 + 150) {
            int centerX = cellX(stampCell);
            int centerY = cellY(stampCell);
            bestGradePending = 0;
            int count = 6;
            if (stageGrades[levelIndex - 2] == 1) {
                count = 12;
            } else if (stageGrades[levelIndex - 2] == 0) {
                count = 20;
            }
            for (int n = 0; n < count; n++) {
                // side < speed, so the root stays real. (vx, vy) points at a random angle with
                // magnitude about speed*8, and the signs are chosen at random. This needs
                // nextRandom() to be non-negative.
                int speed = 80 + randomNonNegative() % 60;
                int side = randomNonNegative() % speed;
                int vy = scaledSqrt(speed * speed - side * side) >> 1;
                int vx = side << 3;
                int signBits = randomNonNegative();
                if ((signBits & 2) == 0) {
                    vx = -vx;
                }
                if ((signBits & 1) == 0) {
                    vy = -vy;
                }
                spawnParticle(centerX, centerY, vx, vy, 3000, 8);
            }
        }
        updateParticles();
    }

    private static void drawMapScreen() {
        int scrollPx = scrollOffset * 26 >> 17;
        // While scrolling back, stages 0–3 are laid out one per 240 px page.
        if (scrollMode == 1 && clock >= scrollStartTime && scrollStartTime != -1) {
            drawTiles(-scrollPx);
            drawLevelPage(0, 120 - scrollPx);
            drawLevelPage(1, 120 - scrollPx + 240);
            drawLevelPage(2, 120 - scrollPx + 480);
            drawLevelPage(3, 120 - scrollPx + 720);
            drawFloor(-scrollPx);
        } else if (scrollMode == 2 && clock >= scrollStartTime) {
            if (scrollStartTime != -1) {
                drawTiles(-scrollPx);
                drawFloor(-scrollPx);
                drawLevelPage(mapPage, 120 - scrollPx + mapPage * 240);
                drawLevelPage(mapPage + 1, 120 - scrollPx + (mapPage + 1) * 240);
                drawGradeStamp(scrollPx);
            } else {
                drawTiles(-scrollPx);
                drawFloor(-scrollPx);
                drawLevelPage(mapPage + 1, 120);
                drawGradeStamp(scrollPx);
            }
        } else {
            drawTiles(-scrollPx);
            drawFloor(-scrollPx);
            drawLevelPage(mapPage, 120);
            drawGradeStamp(scrollPx);
        }
        // 两侧装饰带视差偏移
        int leftX = leftPropX - scrollPx;
        // The side props move 1/8 further than the scroll in proportion to their distance from the
        // centre, which gives a parallax effect.
        int leftParallax = (leftX - 120) / 8;
        drawFrameTransformed(330, leftX + leftParallax, 319 - getFontHeight(1024) + 1, 33, 0);
        int rightX = rightPropX - scrollPx;
        int rightParallax = (rightX - 120) / 8;
        drawFrameTransformed(331, rightX + rightParallax, 319 - getFontHeight(1024) + 1, 33, 0);
        drawFrameTransformed(331, rightX + rightParallax + 49 + 1, 319 - getFontHeight(1024) + 1, 33, 0);
        if (levelIndex > 1 && clock < animStartTime + 1800) {
            int visible = 1;
            if (clock < animStartTime + 800) {
                // The grade banner blinks (200 on, 200 off) for the first 800 units, then stays
                // lit until animStartTime+1800.
                visible = (clock - animStartTime) % 400 < 200 ? 1 : 0;
            }
            if (visible != 0) {
                String message;
                // stageGrades holds the previous stage's grade at levelIndex-2, which is why
                // every reader first checks levelIndex > 1. Grade 0 is index 141, grade 1 is 140,
                // anything else is 139.
                if (stageGrades[levelIndex - 2] == 0) {
                    message = labels[141];
                } else if (stageGrades[levelIndex - 2] == 1) {
                    message = labels[140];
                } else {
                    message = labels[139];
                }
                int width = textWidth(1025, message);
                int height = getFontHeight(1025);
                int bannerY = cellY(4);
                // An odd height is rounded up to even so the panel's half-height lines up with the
                // text offset.
                if (height % 2 == 1) {
                    height++;
                }
                drawFrame(120, bannerY, width * 5 >> 2, height * 6 >> 2);
                graphics.setColor(1289471);
                textColor = 17370;
                drawMenuText(1025, message, 120, cellY(4) - (height >> 1), 17);
            }
        }
        drawSoftKeys(30, 33);
    }

    private static void drawGradeStamp(int scrollPx) {
        if (levelIndex < 2) {
            return;
        }
        if (clock < animStartTime + 1800) {
            return;
        }
        drawParticles();
        int visible = 1;
        if (clock < animStartTime + 1800 + 400) {
            // The stamp blinks on the global clock for 400 units, then stays shown. It is offset
            // by the page, so it scrolls along with the stage.
            visible = clock % 400 < 200 ? 1 : 0;
        }
        if (visible != 0) {
            int centerX = cellX(stampCell);
            int centerY = cellY(stampCell);
            int x = centerX + (mapPage * 240 - scrollPx);
            // Grade sprites 323 and up are picked by the grade byte, so a grade must index a
            // sprite that exists.
            drawFrameTransformed(323 + stageGrades[levelIndex - 2], x, centerY, 3, 0);
        }
    }

    // 地面：渐变底色、透视线与横向分隔线
    private static void drawFloor(int offset) {
        int top = (319 - getFontHeight(1024)
                - (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
                + (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) + 6 + 4;
        // The floor top is clamped to 280 at the highest and to one pixel above the soft-key band
        // at the lowest.
        if (top > 319 - getFontHeight(1024) - 1) {
            top = 319 - getFontHeight(1024) - 1;
        }
        if (top < 280) {
            top = 280;
        }
        fillGradientH(0, top, 240, 320 - top, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, top, 240, top);
        graphics.setColor(13994805);
        for (int lineX = offset; lineX < 240; lineX += 24) {
            // Lines fan out from the centre, with each foot shifted by half its distance from
            // x=120, which creates a perspective effect.
            graphics.drawLine(lineX, top + 1, lineX + (lineX - 120 >> 1), 320);
        }
        int gap = 2;
        // Horizontal rules are spaced 2, 4, 8 and so on apart, getting sparser toward the bottom.
        while (top < 320) {
            top += gap;
            drawHLine(0, top, 240);
            gap *= 2;
        }
    }

	// Draws one page of the level selection (3 rows of 4 levels), centered on centerX.
	private static void drawLevelPage(int page, int centerX) {
		// page lies entirely off screen
		if (centerX - 120 > 240) {
			return;
		}
		if (centerX + 120 < 0) {
			return;
		}
		// white panel with a layered border
		for (int border = 3; border > 0; border--) {
			graphics.setColor(16777215);
			// The repeated expression is the panel size. Height H is 233, or, if 233 exceeds avail
			// = 319 - fontHeight - 10, avail minus half of (avail - 162). Width is H*3/4, replaced
			// by avail when that exceeds 233, and raised to at least 144. With a 16 px font, avail
			// = 293, H = 233, width = 699/4 = 174 and top = ((319-16-233)>>1) - 4 = 31.
			graphics.fillRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) + 2 * border,
					(319 - getFontHeight(1024)
					- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1)
					- 4 + 2 * border,
					((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
					233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233);
			graphics.setColor(241130);
			graphics.drawRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) + 2 * border,
					(319 - getFontHeight(1024)
					- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1)
					- 4 + 2 * border,
					((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
					233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233);
			graphics.setColor(241130);
			graphics.drawRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) + 2 * border,
					(319 - getFontHeight(1024)
					- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1)
					- 4 + 2 * border - 3,
					((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
					2);
		}
		int rowY;
		// rowY is the top of the first cell row, 128 px above the panel bottom: three 42 px rows
		// plus 2. gradientBottom sits one header-font height above that. With a 16 px font, rowY =
		// 31 + 233 - 128 = 136 and gradientBottom = 120.
		int gradientBottom = (rowY = (319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
				+ (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) - 126 - 2)
				- getFontHeight(1024);
		// gradient header of the panel
		fillGradientH(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1),
				(319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4,
				((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
				gradientBottom - ((319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4),
				16776959, 16756220, 8);
		// The white body fills from the end of the gradient down to the panel bottom.
		graphics.setColor(16777215);
		graphics.fillRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1), gradientBottom,
				((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
				(319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
				+ (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) - gradientBottom);
		graphics.setColor(241130);
		graphics.drawRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1),
				(319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4,
				((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
				233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233);
		graphics.setColor(241130);
		// A 2 px high strip one pixel outside the panel edge, drawn after the body so it stays on
		// top.
		graphics.drawRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) + 1,
				(319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
				- 1,
				((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4,
				2);
		// page emblem in the header
		drawFrameTransformed(326 + page, centerX,
				((319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4)
				/ 2 + (rowY - getFontHeight(1024) >> 1), 3, 0);
		graphics.setColor(636662);
		// textColor and the current graphics colour are set separately. drawMenuText may use
		// either, so both are set before the title.
		textColor = 16719863;
		String title;
		// The page title is texts[40 + page]. Valid pages are limited by the texts and frame
		// tables.
		drawMenuText(1024, (title = labels[40 + page]).toUpperCase(), centerX, rowY - 4, 33);
		int levelIndex = 0;
		int highlightedLevel;
		int highlightOn;
		// Before the reveal delay of 1800 ms the previous frontier cell (levelIndex - 2) is lit
		// steadily. After it, the highlight moves to levelIndex - 1 and shows only while
		// scrollStartTime is -1.
		if (clock >= animStartTime + 1800) {
			highlightedLevel = GameScreen.levelIndex - 1;
			highlightOn = 0;
			if (scrollStartTime == -1) {
				highlightOn = 1;
				// Blinking starts 2400 ms after animStartTime and lasts 1400 ms, alternating 200
				// ms lit and 200 ms dark. When scrollMode is 1 the cell stays lit without blinking.
				int blinkStart = animStartTime + 1800 + 400 + 200;
				// blink the newly highlighted level for a while
				if (scrollMode != 1 && clock >= blinkStart && clock < blinkStart + 1400) {
					highlightOn = (clock - blinkStart) % 400 < 200 ? 1 : 0;
				}
			}
		} else {
			highlightOn = 1;
			highlightedLevel = GameScreen.levelIndex - 2;
		}
		// 3 rows of 4 level cells
		for (int row = 0; row < 3; row++) {
			// cellX starts 4 px inside the left panel edge. Each cell is (width - 8) / 4 wide;
			// with a width of 174 that is 41 px, so four cells fill the inner 166 px.
			int cellX = centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
					? 319 - getFontHeight(1024) - 10
					: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) + 4;
			for (int column = 0; column < 4; column++) {
				// page * 12 + levelIndex is the global level number. levelIndex runs 0..11 within
				// a page and is never reset per row.
				if (page * 12 + levelIndex == highlightedLevel && highlightOn != 0) {
					graphics.setColor(15466414);
				} else {
					graphics.setColor(11141038);
				}
				// The cell is inset 2 px on the left and is 2 px narrower than its step, leaving a
				// gap between cells. It starts 18 px below rowY so the label fits above it.
				graphics.fillRect(cellX + 2, rowY + 18,
						((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) - 8) / 4 - 2, 24);
				graphics.setColor(0);
				// Labels come from texts[154 + levelIndex] and do not depend on page, so every
				// page shows the same 12 labels. Anchor 17 centres the text horizontally on the
				// cell.
				drawMenuText(0, labels[154 + levelIndex],
						cellX + (((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) - 8) / 4 >> 1), rowY, 17);
				// completed levels show their rank icon
				if (page * 12 + levelIndex < GameScreen.levelIndex - 2) {
					int iconX = cellX + (((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
							? 319 - getFontHeight(1024) - 10
							: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
							: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
							? 319 - getFontHeight(1024) - 10
							: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) - 8) / 4 >> 1);
					// The icon is centred in the part of the 42 px row below the label line.
					int iconY = rowY + getFontHeight(0) + (42 - getFontHeight(0) >> 1);
					iconX += 0;
					iconY += 0;
					// stageGrades must hold an entry for every completed global level. The stored
					// rank selects frame 323 + rank, so ranks must keep that frame in range.
					drawFrameTransformed(323 + stageGrades[page * 12 + levelIndex], iconX, iconY, 3, 0);
				}
				cellX += ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) - 8) / 4;
				levelIndex++;
			}
			// Rows are 42 px apart. Three rows give 126 px, which matches the 128 px reserved in
			// rowY.
			rowY += 42;
		}
		// corner decorations on both sides of the header
		drawFrameTransformed(21, centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) + 4,
				(319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
				+ 4, 20, 0);
		drawFrameTransformed(21, centerX + ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
				? 319 - getFontHeight(1024) - 10
				: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) >> 1) - 4,
				(319 - getFontHeight(1024)
				- (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
				+ 4, 24, 0);
	}

    // Sets up the level timers and records the grade of the finished day from its fines.
    private static void initMapScreen(int startMode) {
        mapEndTime = -1;
        animStartTime = clock;
        // Levels from 2 upward form groups of 12: levelIndex 27 gives mapPage 2 and stampCell 1.
        // Level 1 gives mapPage 0 and stampCell -1, because Java division truncates toward zero.
        mapPage = (levelIndex - 2) / 12;
        stampCell = (levelIndex - 2) % 12;
        scrollSpeed = 0;
        // This grows with the group. For mapPage 1 it is 240 * 131072 / 26 = 1209895. Mode 1
        // replaces it just below.
        scrollOffset = mapPage * 240 * 131072 / 26;
        scrollMode = startMode;
        if (startMode == 1) {
            scrollStartTime = clock;
            scrollOffset = 3629686;
            scrollAccel = 1;
            leftPropX = 225;
            rightPropX = 720;
            bestGradePending = 0;
        } else if (startMode == 2) {
            // Past level 48, mode 2 falls back to mode 0 with the same 5000 ms deadline as the
            // final branch.
            if (levelIndex > 48) {
                scrollMode = 0;
                scrollStartTime = -1;
                mapEndTime = clock + 5000;
            } else {
                // The deadline is 4200 ms after the current clock.
                scrollStartTime = clock + 1800 + 400 + 2000;
                scrollAccel = 1;
            }
        } else {
            scrollStartTime = -1;
            mapEndTime = clock + 5000;
        }
        // These run after the mode branches, so they overwrite the leftPropX and rightPropX
        // values that mode 1 sets.
        if (mapPage == 0) {
            leftPropX = 225;
        } else {
            leftPropX = 255;
        }
        if (mapPage < 3) {
            rightPropX = 705;
        } else {
            rightPropX = 698;
        }
        // Level 1 and mode 1 never write a grade. stageGrades must hold at least levelIndex - 1
        // entries.
        if (levelIndex > 1 && startMode != 1) {
            // Zero or below stores 0 and sets bestGradePending, 1 to 100 stores 1, and anything above
            // 100 stores 2.
            if (penaltyTotal <= 0) {
                stageGrades[levelIndex - 2] = 0;
                bestGradePending = 1;
            } else if (penaltyTotal <= 100) {
                stageGrades[levelIndex - 2] = 1;
            } else {
                stageGrades[levelIndex - 2] = 2;
            }
        }
    }

    private static void closeMap() {
        mapEndTime = clock;
    }

    private static void handleMapInput(int keyState) {
        if (containsKey(keyState, 262152)) {
            closeMap();
        }
        // Scrolling is bounded to boxScroll 0..maxScrollLine.
        if (isKeyDown(0x20000) && boxScroll > 0) {
            scrollOneItem(4);
        }
        if (isKeyDown(0x20002) && boxScroll < maxScrollLine) {
            scrollOneItem(2);
        }
    }

    private static void drawTiles(int offsetX) {
        for (int top = 0; top < 320; top += 26) {
            for (int left = offsetX; left < 240; left += 26) {
                // This skips tiles that lie wholly left of the screen when offsetX is negative.
                // Tiles are 26 pixels square.
                if (left + 26 < 0) continue;
                drawFrameTransformed(20, left, top, 20, 0);
            }
        }
    }

    private static void clearStoryTimer() {
        storyDeadline = 0;
    }

    private static void checkStory() {
        // The -1 check must come first, because a disabled timer would otherwise always pass the
        // clock test.
        if (storyDeadline != -1 && clock >= storyDeadline) {
            advanceStory();
        }
    }

    private static void drawStory() {
        for (int x = 0; x < 320; x += 26) {
            for (int y = 0; y < 240; y += 26) {
                drawFrameTransformed(20, y, x, 20, 0);
            }
        }
        graphics.setColor(0);
        // H = (319 - fontHeight(1024) - 153) / fontHeight(0) * fontHeight(0) + 4 is the text box
        // height, rounded down to whole lines. The 145-pixel picture and the box are centred
        // together. Example with both fonts 16 high: H = 9 * 16 + 4 = 148, picture top = 151 - 146
        // = 5, box top = 151.
        graphics.fillRect(28, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 - 2, 184, 149);
        drawFrameTransformed(storyPicture, 120, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2, 17, 0);
        graphics.setColor(16777200);
        // The box starts 1 pixel below the 145-pixel picture. Its geometry must match the one
        // passed to layoutTextBox in showStory, or the laid-out lines will not fit the drawn box.
        graphics.fillRect(7, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        graphics.drawRect(7, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 225, (319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        drawText(boxFont, textX, textY, boxScroll);
        drawSoftKeys(30, 33);
        // The arrows show only while boxScroll lies inside 0..maxScrollLine; each arrow flag is passed
        // on separately.
        if (boxScroll > 0 || boxScroll < maxScrollLine) {
            drawArrows(boxScroll > 0, boxScroll < maxScrollLine);
        }
    }

    private static void showStory() {
        loadFrameGroup(07);
        String string;
        if (levelIndex <= 1) {
            // A storyDeadline of -1 disables the timer in checkStory, so this prompt waits for a key.
            storyDeadline = -1;
            string = labels[35];
            storyPicture = 406;
        } else {
            // This prompt advances by itself 3000 ms later.
            storyDeadline = clock + 3000;
            string = labels[310];
            storyPicture = 407;
        }
        // This uses the same box rectangle that drawStory paints, with 2-pixel insets.
        layoutTextBox(0, string, 7, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15, true);
    }

    private static void advanceStory() {
        // Event 407 moves on to 408 once and then stops the timer. Any other event sets storyDeadline
        // to now, so the next checkStory call advances it again at once.
        if (storyPicture == 407) {
            storyPicture = 408;
            storyDeadline = -1;
        } else {
            storyDeadline = clock;
        }
    }

    private static void handleStoryInput(int keyState) {
        if (containsKey(keyState, 262152)) {
            advanceStory();
        }
        if (isKeyDown(0x20000) && boxScroll > 0) {
            scrollOneItem(4);
        }
        if (isKeyDown(0x20002) && boxScroll < maxScrollLine) {
            scrollOneItem(2);
        }
    }

    private static void initDayClock(int duration) {
        dayLength = duration;
        elapsedTime = 0;
        // The day clock starts stopped, so updateDayClock does not advance elapsedTime until clockRunning is
        // set.
        clockRunning = false;
    }

    private static void updateDayClock() {
        if (clockRunning) {
            elapsedTime += frameDelta;
        }
    }

    // Wraps n into the range [0, n2).
    private static int wrapIndex(int value, int size) {
        while (value < 0) {
            value += size;
        }
        while (value >= size) {
            value -= size;
        }
        return value;
    }

    private static void loadWaypoints() {
        layout = loadShortChunk(0, 4014, 140, (short[]) null);
    }

    private static void placeBaker(int slot) {
        selectedSlot = slot;
        carriedCake = noCake;
        bakerFrame = 182;
        walkStartTime = 0;
        bakerFrameTime = clock + 5000;
        // walkToStation sets targetWaypoint and isWalking. The lines after it depend on that: isWalking
        // is cleared again, and the baker's position is taken from the new spot.
        walkToStation(slot);
        isWalking = false;
        bakerWaypoint = targetWaypoint;
        // layout holds x,y pairs per spot, scaled by 262144 / 26. A coordinate of 13 becomes
        // 131072.
        bakerX = layout[targetWaypoint << 1] * 262144 / 26;
        bakerY = layout[(targetWaypoint << 1) + 1] * 262144 / 26;
        carryingSnack = false;
        idleStep = 0;
    }

    private static int currentStation() {
        // While the baker walks no slot counts as current.
        if (!isWalking) {
            return selectedSlot;
        }
        return noSlot;
    }

    private static boolean isCarryingCake() {
        if (carriedCake != noCake) {
            return true;
        }
        return false;
    }

    private static boolean isBakerIdle() {
        // This is true only after more than 5000 ms since the last walk, with nothing carried and a
        // current station.
        if (clock - walkStartTime > 5000 && carriedCake == noCake && !carryingSnack && currentStation() != noSlot) {
            return true;
        }
        return false;
    }

    /**
     * The pool has 18 slots. A stationKinds of -1 marks a slot as free.
     */
    private static void initStations() {
        int n;
        noSlot = -1;
        stationKinds = new int[18];
        stationIndexes = new int[18];
        slotUsed = new boolean[18];
        previousLevels = new int[18];
        for (n = 0; n < 18; ++n) {
            clearStation(n);
        }
        upgradeTable = loadShortChunk(0, 3094, 280, (short[]) null);
    }

    private static int addStation(int kind, int index) {
        int station = 0;
        while (station < 18) {
            // This returns the first free slot, or -1 when all 18 are taken.
            if (stationKinds[station] == -1) {
                clearStation(station);
                stationKinds[station] = kind;
                stationIndexes[station] = index;
                return station;
            }
            ++station;
        }
        return -1;
    }

    private static void clearStation(int slot) {
        stationKinds[slot] = -1;
        stationIndexes[slot] = -1;
        slotUsed[slot] = false;
        previousLevels[slot] = -1;
    }

    private static int findStation(int kind, int index) {
        int slot = 0;
        while (slot < 18) {
            if (stationKinds[slot] == kind && stationIndexes[slot] == index) {
                return slot;
            }
            ++slot;
        }
        // noSlot is -1, so a miss looks the same as a failed addStation.
        return noSlot;
    }

    // Each upgrade table record holds 7 shorts; the first two are its key.
    private static int lookupUpgrade(int kind, int level, int column) {
        int offset = 0;
        while (offset < upgradeTable.length) {
            if (upgradeTable[offset] == kind && upgradeTable[offset + 1] == level) {
                switch (column) {
                    case 0: {
                        // Field 0 is scaled by 1000. The other fields are returned raw. An unknown
                        // field number, or a key that is not found, gives -1.
                        return upgradeTable[offset + 2] * 1000;
                    }
                    case 1: {
                        return upgradeTable[offset + 3];
                    }
                    case 2: {
                        return upgradeTable[offset + 4];
                    }
                    case 3: {
                        return upgradeTable[offset + 5];
                    }
                    case 4: {
                        return upgradeTable[offset + 6];
                    }
                }
                return -1;
            }
            offset += 7;
        }
        return -1;
    }

    private static void resetCursor() {
        cellX = 2;
        cellY = 2;
        lastInputTime = 0;
    }

    private static void movePosition(int dx, int dy) {
        cellX += dx;
        // Positions wrap on a 5 by 5 grid: x 4 plus 1 becomes 0.
        cellX = wrapIndex(cellX, 5);
        cellY += dy;
        cellY = wrapIndex(cellY, 5);
        lastInputTime = clock;
    }

    private static int findCursorStation() {
        int slot = 0;
        while (slot < 18) {
            if (cellX == getStationColumn(slot) && cellY == getStationRow(slot)) {
                return slot;
            }
            ++slot;
        }
        return noSlot;
    }

    private static void initCakes() {
        noCake = -1;
        // There are 50 cakes, two layers each, stored at n*2 and n*2+1. A cake is free when its
        // first cakeShapes entry is -1.
        cakeShapes = new int[100];
        cakeIcings = new int[100];
        cakeDecorations = new int[100];
        int n = 0;
        while (n < 50) {
            clearCake(n);
            ++n;
        }
    }

    private static int allocCake(int shape) {
        int cake = 0;
        while (cake < 50) {
            if (cakeShapes[cake * 2 + 0] == -1) {
                clearCake(cake);
                cakeShapes[cake * 2 + 0] = shape;
                return cake;
            }
            ++cake;
        }
        return -1;
    }

    private static void clearCake(int cake) {
        int layer = 0;
        while (layer < 2) {
            cakeShapes[cake * 2 + layer] = -1;
            cakeIcings[cake * 2 + layer] = -1;
            cakeDecorations[cake * 2 + layer] = -1;
            ++layer;
        }
    }

    private static boolean cakesEqual(int cake, int other) {
        int layer = 0;
        while (layer < 2) {
            if (cakeShapes[cake * 2 + layer] != cakeShapes[other * 2 + layer] || cakeIcings[cake * 2 + layer] != cakeIcings[other * 2 + layer] || cakeDecorations[cake * 2 + layer] != cakeDecorations[other * 2 + layer]) {
                return false;
            }
            ++layer;
        }
        return true;
    }

    private static int countLayers(int cake) {
        int count = 0;
        int layer = 0;
        while (layer < 2) {
            if (cakeShapes[cake * 2 + layer] != -1) {
                ++count;
            }
            ++layer;
        }
        return count;
    }

    /**
     * This copies pair n2's first entry into pair n's second entry, then clears all of n2.
     */
    private static void stackCakes(int bottomCake, int topCake) {
        cakeShapes[bottomCake * 2 + 1] = cakeShapes[topCake * 2 + 0];
        cakeIcings[bottomCake * 2 + 1] = cakeIcings[topCake * 2 + 0];
        cakeDecorations[bottomCake * 2 + 1] = cakeDecorations[topCake * 2 + 0];
        clearCake(topCake);
    }

    private static void initOvens() {
        ovenLevels = new int[3];
        bakedCakes = new int[3];
        bakingCakes = new int[3];
        bakingBegin = new int[3];
        bakingEnd = new int[3];
        int n = 0;
        while (n < 3) {
            resetOven(n);
            ++n;
        }
    }

    private static int setOven(int oven, int level) {
        // Ovens, icing tables and decoration tables are fixed-index records. The set methods
        // overwrite the index whether or not it is in use, and return it.
        resetOven(oven);
        ovenLevels[oven] = level;
        return oven;
    }

    private static void resetOven(int oven) {
        ovenLevels[oven] = -1;
        // This relies on noCake, which initCakes sets to -1. initGame therefore calls initCakes
        // before initOvens, initIcingTables, initDecorationTables and initSeats.
        bakedCakes[oven] = noCake;
        bakingCakes[oven] = noCake;
    }

    private static void initIcingTables() {
        icingLevels = new int[3];
        icingCakes = new int[3];
        icingKinds = new int[3];
        icingBegin = new int[3];
        icingEnd = new int[3];
        int n = 0;
        while (n < 3) {
            resetIcingTable(n);
            ++n;
        }
    }

    private static int setIcingTable(int table, int level) {
        resetIcingTable(table);
        icingLevels[table] = level;
        return table;
    }

    private static void resetIcingTable(int table) {
        icingLevels[table] = -1;
        icingCakes[table] = noCake;
        icingKinds[table] = -1;
    }

    private static void initDecorationTables() {
        decorationLevels = new int[2];
        decorationCakes = new int[2];
        decorationKinds = new int[4];
        decorationBegin = new int[2];
        decorationEnd = new int[2];
        int n = 0;
        while (n < 2) {
            resetDecorationTable(n);
            ++n;
        }
    }

    private static int setDecorationTable(int table, int level) {
        resetDecorationTable(table);
        decorationLevels[table] = level;
        return table;
    }

    private static void resetDecorationTable(int table) {
        decorationLevels[table] = -1;
        decorationCakes[table] = noCake;
        decorationKinds[table] = -1;
    }

    /**
     * An unset variety gives 1, and a set variety gives its level plus 2.
     */
    private static int countDecorationChoices(int table) {
        if (varietyLevels[table] == -1) {
            return 1;
        }
        return 2 + varietyLevels[table];
    }

    private static void initVarieties() {
        varietyLevels = new int[2];
        int n = 0;
        while (n < 2) {
            resetVariety(n);
            ++n;
        }
    }

    private static int setVariety(int table, int level) {
        varietyLevels[table] = level;
        return table;
    }

    private static void resetVariety(int table) {
        varietyLevels[table] = -1;
    }

    private static void clearCoffee() {
        coffeeActive = false;
    }

    private static int setCoffeeMachine() {
        coffeeActive = false;
        return 0;
    }

    private static void resetSnackOven() {
        snackOvenLevel = -1;
        snackCount = 0;
    }

    private static int setSnackOven(int level) {
        snackOvenLevel = level;
        snackCount = 0;
        snackBaking = false;
        return 0;
    }

    private static void clearSnackOven() {
        snackOvenLevel = -1;
    }

    private static void resetTrash() {
        trashTime = 0;
        trashedCake = noCake;
    }

    private static int setTrash() {
        trashTime = 0;
        trashedCake = noCake;
        return 0;
    }

    private static void clearShowcase() {
        showcaseCake = noCake;
    }

    private static boolean hasShowcaseCake() {
        if (showcaseCake != noCake) {
            return true;
        }
        return false;
    }

    private static int setShowcase() {
        showcaseCake = noCake;
        return 0;
    }

    private static void clearWalkSpeed() {
        walkSpeedLevel = 0;
    }

    private static int setWalkSpeed(int level) {
        walkSpeedLevel = level;
        return 0;
    }

    private static void resetWalkSpeed() {
        walkSpeedLevel = 0;
    }

    private static int countCustomers() {
        int count = 0;
        int n2 = 0;
        while (n2 < 4) {
            if (customerStates[n2] != 0) {
                ++count;
            }
            ++n2;
        }
        return count;
    }

    // Fades from 255 at the item's start time to 0 at its end time.
    private static int computePatience(int seat, int now) {
        // In the tutorial at tutorialStep of 21 or less, items stay fully opaque.
        if (isTutorial && tutorialStep <= 21) {
            return 255;
        }
        // The result fades from 255 at patienceStarts to 0 at patienceEnds. For start 0, end 1000 and time
        // 500: 255 - 128000 / 1000 = 127. The start and end must differ, or the division has no
        // value.
        int patience = 255 - (now - patienceStarts[seat] << 8) / (patienceEnds[seat] - patienceStarts[seat]);
        if (patience < 0) {
            patience = 0;
        }
        if (patience > 255) {
            patience = 255;
        }
        return patience;
    }

    private static void initSeats() {
        customerTypes = new int[4];
        customerStates = new int[4];
        orderTimes = new int[4];
        patienceStarts = new int[4];
        patienceEnds = new int[4];
        payments = new int[4];
        orderedCakes = new int[4];
        customerTable = loadShortChunk(0, 3374, 640, (short[]) null);
        int n = 0;
        while (n < 4) {
            clearSeat(n);
            ++n;
        }
    }

    private static int seatCustomer(int type) {
        int seat = 0;
        while (seat < 4) {
            // A slot is free when its count is 0. The result is -1 when all 4 are taken.
            if (customerStates[seat] == 0) {
                clearSeat(seat);
                customerTypes[seat] = type;
                patienceStarts[seat] = clock;
                // customerTable records are 8 shorts. The lifetime is field 0 times field 2 times 1000
                // ms: fields 3 and 2 give an end 6000 ms from now.
                patienceEnds[seat] = clock + customerTable[(customerTypes[seat] << 3) + 0] * (1000 * customerTable[(customerTypes[seat] << 3) + 2]);
                return seat;
            }
            ++seat;
        }
        return -1;
    }

    private static void clearSeat(int seat) {
        customerTypes[seat] = -1;
        customerStates[seat] = 0;
        orderTimes[seat] = 0;
        patienceEnds[seat] = 0;
        payments[seat] = 0;
        orderedCakes[seat] = noCake;
    }

    private static void moveCustomer(int seat, int fromSeat) {
        customerTypes[seat] = customerTypes[fromSeat];
        customerStates[seat] = customerStates[fromSeat];
        orderTimes[seat] = orderTimes[fromSeat];
        patienceStarts[seat] = patienceStarts[fromSeat];
        patienceEnds[seat] = patienceEnds[fromSeat];
        payments[seat] = payments[fromSeat];
        orderedCakes[seat] = orderedCakes[fromSeat];
        clearSeat(fromSeat);
    }

    private static void extendPatience(int seat, int steps) {
        // Items with a count of 4 or more are not extended.
        if (customerStates[seat] >= 4) {
            return;
        }
        // Both ends shift by steps units of field 2 seconds. The start is kept at or before now, and
        // the end at most 5 units ahead of now.
        int delta = 1000 * customerTable[(customerTypes[seat] << 3) + 2] * steps;
        patienceStarts[seat] += delta;
        if (patienceStarts[seat] > clock) {
            patienceStarts[seat] = clock;
        }
        patienceEnds[seat] += delta;
        int limit = 5 * (1000 * customerTable[(customerTypes[seat] << 3) + 2]);
        if (patienceEnds[seat] - clock > limit) {
            patienceEnds[seat] = clock + limit;
        }
    }

    private static void initGame() {
        GameScreen.goldBalance = 0;
        GameScreen.initStations();
        GameScreen.initCakes();
        GameScreen.initOvens();
        GameScreen.initIcingTables();
        GameScreen.initDecorationTables();
        GameScreen.clearCoffee();
        GameScreen.resetTrash();
        GameScreen.resetSnackOven();
        GameScreen.initSeats();
        GameScreen.resetCursor();
        GameScreen.clearShowcase();
        GameScreen.loadWaypoints();
        GameScreen.clearWalkSpeed();
        GameScreen.initVarieties();
        // resetAll runs last, because it needs the arrays and tables created above.
        GameScreen.resetAll();
    }

    private static void resetAll() {
        int n = 0;
        while (n < 18) {
            GameScreen.clearStation(n);
            ++n;
        }
        n = 0;
        while (n < 50) {
            GameScreen.clearCake(n);
            ++n;
        }
        n = 0;
        while (n < 3) {
            GameScreen.resetOven(n);
            ++n;
        }
        n = 0;
        while (n < 3) {
            resetIcingTable(n);
            ++n;
        }
        n = 0;
        while (n < 4) {
            GameScreen.clearSeat(n);
            ++n;
        }
        n = 0;
        while (n < 2) {
            GameScreen.resetVariety(n);
            // resetVariety is called twice per index; both calls set varietyLevels[n] to -1.
            GameScreen.resetVariety(n);
            ++n;
        }
        GameScreen.resetWalkSpeed();
        GameScreen.clearSnackOven();
        // setTrash empties the trash and returns 0. All slots have just been freed, so this
        // allocates slot 0 with kind 5 and index 0, then places the baker there.
        GameScreen.placeBaker(n = GameScreen.addStation(5, GameScreen.setTrash()));
        GameScreen.setWalkSpeed(0);
        GameScreen.applyUpgrade(1, 0);
        GameScreen.applyUpgrade(2, 0);
        GameScreen.goldBalance = 0;
    }

    // Picks the spot in the coordinate table that matches the slot's kind and owner.
    private static void walkToStation(int slot) {
        GameScreen.previousSlot = GameScreen.currentStation();
        GameScreen.selectedSlot = slot;
        GameScreen.walkStartTime = clock;
        GameScreen.idleStep = 0;
        GameScreen.isWalking = true;
        int stationKind = GameScreen.stationKinds[slot];
        int stationIndex = GameScreen.stationIndexes[slot];
        switch (stationKind) {
            case 3: {
                // Each kind and owner maps to a fixed index into layout. Kind 8 leaves
                // targetWaypoint unchanged and ends the walk.
                GameScreen.targetWaypoint = stationIndex == 0 ? 6 : 7;
                break;
            }
            case 2: {
                if (stationIndex == 0) {
                    GameScreen.targetWaypoint = 9;
                    break;
                }
                if (stationIndex == 1) {
                    GameScreen.targetWaypoint = 10;
                    break;
                }
                GameScreen.targetWaypoint = 8;
                break;
            }
            case 1: {
                if (stationIndex == 0) {
                    GameScreen.targetWaypoint = 2;
                    break;
                }
                if (stationIndex == 1) {
                    GameScreen.targetWaypoint = 1;
                    break;
                }
                GameScreen.targetWaypoint = 3;
                break;
            }
            case 0: {
                // For kind 0, the owner is added to 11 directly, so owners must stay within the
                // spot table.
                GameScreen.targetWaypoint = 11 + stationIndex;
                break;
            }
            case 8: {
                GameScreen.isWalking = false;
                break;
            }
            case 4: {
                GameScreen.targetWaypoint = 4;
                break;
            }
            case 5: {
                GameScreen.targetWaypoint = 5;
                break;
            }
            case 6: {
                GameScreen.targetWaypoint = 0;
                break;
            }
        }
    }

    private static int walkSpeedFactor() {
        // With no bonus the ratio is 1000. Otherwise it is the record (8, bonus) field 0 divided
        // by 10. A missing record gives -1 / 10, which is 0.
        if (GameScreen.walkSpeedLevel <= 0) {
            return 1000;
        }
        return GameScreen.lookupUpgrade(8, GameScreen.walkSpeedLevel, 0) / 10;
    }

    private static void clearHold() {
        holdUntil = 0;
        holdId = -1;
    }

    private static void releaseHold() {
        // A negative holdUntil never releases. clearHold sets it to 0, so the hold releases as
        // soon as the clock is 0 or more.
        if (holdUntil >= 0 && clock >= holdUntil) {
            holdId = -1;
        }
    }

    private static void openDialog(int amount, int kind) {
        // -1 marks a dialog waiting for input; drawDialogScreen shows the scroll arrows and labels only
        // in this state.
        holdUntil = -1;
        holdId = kind;
        int bottom = 319 - getFontHeight(1024);
        int top = 40;
        int left = 44;
        int right = 233;
        int lineSpacing = 11;
        String text = "";
        int startSound = 22;
        int endSound = 18;
        // The level picks one of four sound pairs in bands of 12: 1..12, 13..24, 25..36, above 36.
        if(levelIndex > 36) {
            startSound = 23;
            endSound = 19;
        } else if(levelIndex > 24) {
            startSound = 24;
            endSound = 20;
        } else if(levelIndex > 12) {
            startSound = 25;
            endSound = 21;
        }
        if(kind == 0) {
            String details = substitutePlaceholder(labels[312], (new StringBuffer()).append("").append(amount).toString(), 1);
            // Message tables hold one entry per level, so levelIndex is 1-based here; index 166 +
            // levelIndex - 1 is the first table slot at level 1.
            String message = labels[(166 + levelIndex) - 1];
            lineSpacing = 15;
            details = substitutePlaceholder(labels[39], details, 1);
            text = substitutePlaceholder(details, message, 2);
            left = 0;
            right = 240;
            if(levelIndex > 36) {
                top = 100;
                bottom = 319 - getFontHeight(1024);
            } else if(levelIndex > 24) {
                top = 93;
                bottom = 319 - getFontHeight(1024);
            } else if(levelIndex > 12) {
                top = 68;
                bottom = 319 - getFontHeight(1024);
            } else {
                top = 77;
                bottom = 319 - getFontHeight(1024);
            }
            playSound(startSound, 1);
        } else
        if(kind == 1) {
            // The net total is derived from the shown totals; example: tips 100, sales 50, waste
            // 30, fines 20 gives 100.
            int netTotal = tipsTotal + salesTotal - wasteTotal - penaltyTotal;
            String message = labels[(214 + levelIndex) - 1];
            String details = substitutePlaceholder(labels[36], (new StringBuffer()).append("").append(penaltyTotal).toString(), 1);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(salesTotal).toString(), 2);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(wasteTotal).toString(), 3);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(tipsTotal).toString(), 4);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(netTotal).toString(), 5);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(dayStartMoney).toString(), 6);
            String header = substitutePlaceholder(labels[37], message, 1);
            text = substitutePlaceholder(header, details, 2);
            playSound(endSound, 1);
        } else
        if(kind == 2) {
            String message = labels[(262 + levelIndex) - 1];
            int netTotal = tipsTotal + salesTotal - wasteTotal - penaltyTotal;
            String details = substitutePlaceholder(labels[36], (new StringBuffer()).append("").append(penaltyTotal).toString(), 1);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(salesTotal).toString(), 2);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(wasteTotal).toString(), 3);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(tipsTotal).toString(), 4);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(netTotal).toString(), 5);
            details = substitutePlaceholder(details, (new StringBuffer()).append("").append(dayStartMoney).toString(), 6);
            String header = substitutePlaceholder(labels[37], message, 1);
            text = substitutePlaceholder(header, details, 2);
            playSound(endSound, 1);
        } else
        if(kind == 3) {
            text = labels[310];
        } else
        if(kind == 4) {
            text = labels[311];
        }
        layoutTextBox(0, text, left, top, right - left, bottom - top, 7, 10, lineSpacing, true);
    }

    private static void drawCornerDayStart() {
        int groundColor1 = 6881244;
        int groundColor2 = 2537522;
        graphics.setColor(9830185);
        graphics.fillRect(0, 0, 240, 103);
        fillGradientH(0, 103, 240, 217, 9830185, 14415931, 24);
        graphics.setColor(groundColor1);
        graphics.fillRect(0, 0, 240, 6);
        graphics.setColor(groundColor2);
        graphics.drawLine(0, 6, 240, 6);
        drawFrameTransformed(136, 0, 0, 20, 0);
        drawFrameTransformed(137, 101, 0, 20, 0);
        graphics.setColor(808375);
        // Twelve names repeat for each band of levels; level 13 uses the same label as level 1.
        int day = (levelIndex - 1) % 12;
        String txt = labels[142 + day];
        int x = 184 - 14;
        int width = textWidth(0, txt);
        // Text is drawn centred on x, so x is pulled left to keep the right half at least 2 pixels
        // inside the 240 wide screen.
        if(x + (width >> 1) > 240 - 2) {
            x = (240 - (width >> 1)) - 2;
        }
        drawMenuText(0, txt, x, 34, 17);
    }

    private static void drawRiversideDayStart() {
        graphics.setColor(11926064);
        graphics.fillRect(0, 0, 240, 320);
        fillGradientH(0, 69, 240, 251, 11926064, 14415931, 24);
        drawFrameTransformed(134, 240, 0, 24, 0);
        graphics.setColor(808375);
        int day = (levelIndex - 1) % 12;
        String txt = labels[142 + day];
        drawMenuText(0, txt, 7, 34, 20);
    }

    private static void drawMarketDayStart() {
        int hdrColor = 12254767;
        int btmColor = 5826304;
        fillGradientH(0, 0, 240, 320, hdrColor, btmColor, 24);
        drawFrameTransformed(133, 240, 0, 24, 0);
        graphics.setColor(808375);
        int day = (levelIndex - 1) % 12;
        String txt = labels[142 + day];
        drawMenuText(0, txt, 7, 17, 20);
    }

    private static void drawGardenDayStart() {
        int hdrColor = 13434676;
        graphics.setColor(hdrColor);
        graphics.fillRect(0, 0, 240, 100);
        fillGradientH(0, 100, 240, 220, hdrColor, 8577285, 24);
        drawFrameTransformed(135, 0, 0, 20, 0);
        graphics.setColor(808375);
        int day = (levelIndex - 1) % 12;
        String txt = labels[142 + day];
        int x = 185;
        int width = textWidth(0, txt);
        if(x + (width >> 1) > 240 - 2) {
            x = (240 - (width >> 1)) - 2;
        }
        drawMenuText(0, txt, x, 25, 17);
    }

    private static void drawGridBackground() {
        int colLine = 11587578;
        int colMargin = 16761024;
        graphics.setColor(15463419);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(colLine);
        // Ruled lines start just above the text baseline and step by one font line until the
        // bottom label row.
        for(int i = boxY + 10 - 2; i < 319 - getFontHeight(1024); i += getFontHeight(0)) {
            graphics.drawLine(0, i, 240, i);
        }
        graphics.setColor(colMargin);
        graphics.drawLine(34 + 3, 0, 34 + 3, 320);
        getFontHeight(0);
        // The margin frame is repeated every 40 pixels from the bottom up, stopping above y 40.
        for(int i = 319 - getFontHeight(1024); i > 30 + 10; i -= 40) {
            drawFrameTransformed(131, 0, i, 36, 0);
        }
        drawFrameTransformed(132, 120 + 3, 22, 3, 0);
    }

    private static void drawDialogScreen() {
        // Read before drawing, since the hold state decides whether input hints are shown.
        boolean waiting = holdUntil == -1;
        if(holdId == 0) {
            if(levelIndex > 36) {
                drawGardenDayStart();
            } else if(levelIndex > 24) {
                drawMarketDayStart();
            } else if(levelIndex > 12) {
                drawRiversideDayStart();
            } else {
                drawCornerDayStart();
            }
        } else {
            drawGridBackground();
        }
        graphics.setColor(808375);
        drawText(boxFont, textX, textY, boxScroll);
        if(waiting) {
            drawSoftKeys(30, 33);
            drawArrows(boxScroll > 0, boxScroll < maxScrollLine);
        }
    }

    private static void handleDialogInput(int keyState) {
        // Input is ignored once a timed hold has expired, and when no dialog is shown.
        if(holdUntil != -1 && clock >= holdUntil) {
            return;
        }
        if(holdId == -1) {
            return;
        }
        if(containsKey(keyState, 0x20000)) {
            scrollOneItem(4);
            return;
        }
        if(containsKey(keyState, 0x20002)) {
            scrollOneItem(2);
            return;
        }
        if(containsKey(keyState, 0x40008)) {
            // Confirming sets the hold deadline to now, which ends the dialog on the next check.
            holdUntil = clock;
        }
    }

    private static void releaseQueue() {
        queuedSlots = null;
        queuedActions = null;
    }

    private static void initQueue() {
        // Arrays are kept across calls and only allocated when missing; releaseQueue nulls them,
        // after which initQueue must run before any push.
        if(queuedSlots == null) {
            queuedSlots = new int[20];
        }
        if(queuedActions == null) {
            queuedActions = new int[20];
        }
        queueSize = 0;
    }

    private static int getQueueSize() {
        return queueSize;
    }

    private static int getQueuedSlot(int idx) {
        return queuedSlots[idx];
    }

    private static int getQueuedAction(int idx) {
        return queuedActions[idx];
    }

    /**
     * Entries pushed this way carry flag -2, which none of the start, end or repeat checks treat
     * as a marker.
     */
    private static void queueWalk(int slot) {
        queueAction(slot, -2);
    }

    private static void queueAction(int slot, int flag) {
        // A full queue silently drops the new entry; the arrays hold exactly 20 entries.
        if(queueSize >= 20) {
            return;
        }
        queuedSlots[queueSize] = slot;
        queuedActions[queueSize] = flag;
        queueSize++;
    }

    private static void removeQueuedAction(int idx) {
        // The shift always copies up to index 19 regardless of queueSize, so both arrays must
        // hold 20 entries; callers must pass an index below queueSize, since queueSize is
        // decremented without a check.
        for(int i = idx; i < 19; i++) {
            queuedSlots[i] = queuedSlots[i + 1];
            queuedActions[i] = queuedActions[i + 1];
        }
        queueSize--;
    }

    private static int findLastPickup() {
        for(int i = queueSize - 1; i >= 0; i--) {
            int slot = getQueuedSlot(i);
            switch(stationKinds[slot]) {
                case 6:
                default:
                    break;

                case 1:
                case 2:
                case 3:
                    if(getQueuedAction(i) == -3) {
                        return i;
                    }
                    break;

                case 7:
                    if(getQueuedAction(i) == -3) {
                        return i;
                    }
                    break;
            }
        }

        return -1;
    }

    private static int findLastDrop() {
        for(int i = queueSize - 1; i >= 0; i--) {
            int slot = getQueuedSlot(i);
            switch(stationKinds[slot]) {
                case 0:
                    if(getQueuedAction(i) == -4) {
                        return i;
                    }
                    break;

                case 5:
                    if(getQueuedAction(i) == -4) {
                        return i;
                    }
                    // falls through to the checks of kinds 2 and 3
                case 2:
                case 3:
                    if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5 || getQueuedAction(i) >= 0) {
                        return i;
                    }
                    break;

                case 7:
                    if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5) {
                        return i;
                    }
                    break;

                case 1:
                case 4:
                case 6:
                default:
                    break;
            }
        }

        return -1;
    }

    private static int resolveCarriedCake() {
        int lastBlockBegin = findLastPickup();
        int lastBlockEnd = findLastDrop();
        if(lastBlockBegin != -1) {
            // A block start closed by a later end means no block is open, so the empty value is
            // returned instead of the start entry's target.
            if(lastBlockEnd > lastBlockBegin) {
                return noCake;
            }
            int slot = getQueuedSlot(lastBlockBegin);
            switch(stationKinds[slot]) {
                default:
                    break;

                case 1:
                    return bakedCakes[stationIndexes[slot]];

                case 2:
                    return icingCakes[stationIndexes[slot]];

                case 3:
                    return decorationCakes[stationIndexes[slot]];

                case 7:
                    return showcaseCake;
            }
        } else if(lastBlockEnd == -1 && carriedCake != noCake) {
            return carriedCake;
        }
        return noCake;
    }

    private static boolean willCarrySnack() {
        // Starts from carryingSnack; a kind-4 entry flagged -7 turns the state on and a later kind-0
        // or kind-5 entry flagged -6 turns it off, so queue order decides the result.
        boolean carrying = carryingSnack;
        for(int i = 0; i < queueSize; i++) {
            int slot = getQueuedSlot(i);
            if(stationKinds[slot] == 4 && getQueuedAction(i) == -7) {
                carrying = true;
            }
            if(carrying && stationKinds[slot] == 0 && getQueuedAction(i) == -6) {
                carrying = false;
            }
            if(carrying && stationKinds[slot] == 5 && getQueuedAction(i) == -6) {
                carrying = false;
            }
        }

        return carrying;
    }

    private static int countSnacksLeft() {
        // Each kind-4 entry flagged -7 uses one of snackCount; the result can go below zero if
        // more such entries are stacked than snackCount.
        int snacksLeft = snackCount;
        for(int i = 0; i < queueSize; i++) {
            if(stationKinds[getQueuedSlot(i)] == 4 && getQueuedAction(i) == -7) {
                snacksLeft--;
            }
        }

        return snacksLeft;
    }

    private static boolean willShowcaseHaveCake() {
        // The last kind-7 marker in the queue wins: a start (-3) clears the state, an end (-4 or
        // -5) sets it.
        boolean filled = showcaseCake != noCake;
        for(int i = 0; i < queueSize; i++) {
            if(stationKinds[getQueuedSlot(i)] != 7) {
                continue;
            }
            if(getQueuedAction(i) == -3) {
                filled = false;
            } else
            if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5) {
                filled = true;
            }
        }

        return filled;
    }

    private static boolean isOvenPickupQueued(int oven) {
        for(int i = 0; i < queueSize; i++) {
            int slot = getQueuedSlot(i);
            if(stationKinds[slot] == 1 && stationIndexes[slot] == oven && getQueuedAction(i) == -3) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSlotQueued(int slot) {
        for(int i = 0; i < queueSize; i++) {
            if(queuedSlots[i] == slot) {
                return true;
            }
        }

        return false;
    }

    private static void resetScene() {
        sceneTicks = 0;
        currentLocation = -1;
    }

    /**
     * locationChangeFrame and music change only when the phase really changes; setting the same phase
     * again only reloads the frame ids.
     */
    private static void setLocation(int phase) {
        boolean changed = false;
        if(currentLocation != phase) {
            changed = true;
            locationChangeFrame = frameCount;
        }
        currentLocation = phase;
        switch(phase) {
            case 0:
                floorFrame = 332;
                wallFrame = 333;
                trimFrame = 334;
                columnFrame = 335;
                baseFrame = 336;
                leftDecorFrame = 338;
                slopeTileFrame = 337;
                selectorFrame = 341;
                ovenBaseFrame = 339;
                if(changed) {
                    playMusic(3);
                }
                break;

            case 1:
                floorFrame = 388;
                wallFrame = 389;
                trimFrame = 390;
                columnFrame = 391;
                baseFrame = 392;
                leftDecorFrame = 394;
                slopeTileFrame = 393;
                selectorFrame = 400;
                ovenBaseFrame = 404;
                if(changed) {
                    playMusic(6);
                }
                break;

            case 2:
                floorFrame = 370;
                wallFrame = 371;
                trimFrame = 372;
                columnFrame = 373;
                baseFrame = 374;
                leftDecorFrame = 376;
                slopeTileFrame = 375;
                selectorFrame = 382;
                ovenBaseFrame = 386;
                if(changed) {
                    playMusic(5);
                }
                break;

            case 3:
                floorFrame = 353;
                wallFrame = 354;
                trimFrame = 355;
                columnFrame = 356;
                baseFrame = 357;
                leftDecorFrame = 359;
                slopeTileFrame = 358;
                selectorFrame = 364;
                ovenBaseFrame = 368;
                if(changed) {
                    playMusic(4);
                }
                break;

            // Unknown phases keep the frame ids of the previous phase.
            default:
                break;
        }
    }

    private static void renderScene() {
        sceneTicks++;
        // Screen mode 0 draws nothing, only the pending label redraw below.
        if(screenMode != 0) {
            if(screenMode == 10) {
                drawShopScreen();
            } else if(screenMode == 7) {
                drawMapScreen();
            } else if(screenMode == 6) {
                drawStory();
            } else if(holdId != -1) {
                drawDialogScreen();
            } else {
                // The cursor and selector marks are drawn anew every frame the playfield is drawn.
                cursorBottomDrawn = false;
                cursorTopDrawn = false;
                cursorSway = 0;
                int elapsed = clock - lastInputTime;
                // after ten seconds the scene starts to sway between -1 and 1
                if(elapsed >= 10000) {
                    int cycle = elapsed % 1400;
                    if(cycle >= 700) {
                        cursorSway = 1 - cycle % 700 * 2 / 700;
                    } else {
                        // Rising half: cycle 0..349 gives -1, 350..699 gives 0, so the offset only
                        // ever takes -1, 0 or 1.
                        cursorSway = cycle * 2 / 700 - 1;
                    }
                }
                // sparkleFrame steps through 0..23 over every 4000 ms of clock; example: clock 3000
                // gives 12*3000/2000 = 18. The multiply comes before the divide so the result
                // keeps its resolution.
                sparkleFrame = 12 * (clock % 4000) / 2000;
                // secondSparkleFrame runs half a cycle (6 of 24... i.e. a quarter turn) ahead of
                // sparkleFrame and wraps back into 0..23.
                secondSparkleFrame = (sparkleFrame + 6) % 24;
                drawBoard();
                drawSceneFloor();
                drawSeats();
                if(currentLocation == 0) {
                    drawFrameTransformed(348, 0, 289, 36, 0);
                }
                drawSidePanels();
                drawParticles();
                drawPopups();
                // An opaque overlay hides the HUD, so the HUD is skipped only when the overlay is
                // both shown and opaque.
                if(!isTutorial || !tutorialTextShown) {
                    drawSceneHud();
                }
                if(isTutorial) {
                    drawTutorial();
                }
                // The full scene redraw covers the labels, so a pending label redraw is dropped.
                needsRedraw = false;
            }
        }
        if(needsRedraw) {
            needsRedraw = false;
            drawSoftKeys(-1, 33);
        }
    }

    /**
     * Kinds 1 and 2 map state 0 to category 2, state 1 to 1, anything else to 3; kinds 8, 9 and
     * unknown ones give -1.
     */
    private static int getStationColumn(int slot) {
        int column;
        switch(stationKinds[slot]) {
            case -1:
                column = -1;
                break;

            case 0:
                column = 0;
                break;

            case 1:
                if(stationIndexes[slot] == 0) {
                    column = 2;
                } else
                if(stationIndexes[slot] == 1) {
                    column = 1;
                } else {
                    column = 3;
                }
                break;

            case 2:
                if(stationIndexes[slot] == 0) {
                    column = 2;
                } else
                if(stationIndexes[slot] == 1) {
                    column = 1;
                } else {
                    column = 3;
                }
                break;

            case 3:
                column = 4;
                break;

            case 4:
                column = 4;
                break;

            case 5:
                column = 4;
                break;

            case 6:
                column = 0;
                break;

            case 7:
                column = 2;
                break;

            case 8:
            case 9:
            default:
                column = -1;
                break;
        }
        return column;
    }

    private static int getStationRow(int slot) {
        int row;
        switch(stationKinds[slot]) {
            case -1:
                row = -1;
                break;

            case 0:
                // Example: kind 0 with state 1 gives weight 3; weight falls as the state rises.
                row = 5 - stationIndexes[slot] - 1;
                break;

            case 1:
                row = 0;
                break;

            case 2:
                row = 4;
                break;

            case 3:
                row = 2 + stationIndexes[slot];
                break;

            case 4:
                row = 0;
                break;

            case 5:
                row = 1;
                break;

            case 6:
                row = 0;
                break;

            case 7:
                row = 2;
                break;

            case 8:
            case 9:
            default:
                row = -1;
                break;
        }
        return row;
    }

    private static void drawSidePanels() {
        int panelX = 195;
        panelX += getFrameWidth(columnFrame);
        if(currentLocation == 2) {
            panelX -= 6;
        }
        if(currentLocation == 3) {
            panelX -= 7;
        }
        // Side panels fill the gap from the column's right edge to the screen edge and mirror it
        // on the left; nothing is drawn when the column reaches the edge.
        int panelWidth = 240 - panelX;
        if(panelWidth > 0) {
            fillGradientV(panelX, 0, panelWidth, 320, 11534304, 1866838, panelWidth);
            fillGradientV(0, 0, panelWidth, 320, 1866838, 11534304, panelWidth);
            // Shadow width is rounded down to a multiple of 2; example: width 20 gives 4.
            int shadowWidth = (panelWidth / 8) * 2;
            fillGradientV(panelX, 0, shadowWidth, 320, 11534304, 1866838, panelWidth);
            fillGradientV(panelWidth - shadowWidth, 0, shadowWidth, 320, 1866838, 11534304, panelWidth);
        }
    }

    private static void drawSkyPanel() {
        graphics.setColor(8764612);
        graphics.fillRect(0, 0, 240, 289);
    }

    private static void drawPanelHeader() {
        fillGradientV(214, 0, 32, 203, 8764612, 7973553, 8);
        graphics.setColor(7908018);
        graphics.drawLine(208, 0, 208, 109);
        for(int i = 208; i >= 0; i -= 38)  {
            drawFrameTransformed(347, i, 109, 40, 0);
        }
        drawFrameTransformed(346, -14, 54, 20, 0);
        // Each row of the slope moves 6 pixels right for every 23 pixels down, from y 109 until y
        // 253.
        for(int i = -12, y = 109; y < 253; y += 23) {
            drawFrameTransformed(345, i, y, 20, 0);
            i += 6;
        }
        drawFrameTransformed(349, 30, 66, 36, 0);
        drawFrameTransformed(351, 88, 33, 6, 0);
        drawFrameTransformed(351, 125, 37, 6, 0);
        drawFrameTransformed(352, 210, 61, 20, 0);
        drawFrameTransformed(350, 6, 49, 33, 0);
    }

    private static void drawWaveStrip() {
        fillGradientH(0, 0, 240, 63, 6086635, 13301240, 8);
        // dx sweeps 0..578 once every 240*579 ms of clock, so the strip scrolls one full wrap over
        // that period.
        int period = 240 * 579;
        int dx = 579 * (clock % period) / period;
        drawFrameTransformed(399, dx % 579, 52, 40, 0);
        // Each later copy is offset by a multiple of 61 and wrapped at 579 so all copies scroll
        // together.
        dx += 61;
        drawFrameTransformed(399, dx % 579, 54, 40, 0);
        dx += 61 * 2;
        drawFrameTransformed(399, dx % 579, 52, 40, 0);
        dx += 61 + 30;
        drawFrameTransformed(399, dx % 579, 50, 40, 0);
        dx += 61 * 2;
        drawFrameTransformed(399, dx % 579, 52, 40, 0);
    }

    private static void drawBushRow() {
        drawFrameTransformed(396, -14, 109, 36, 0);
        for(int i = 27; i < 240; i += 35) {
            drawFrameTransformed(397, i, 109, 36, 0);
        }

        for(int i = -12, y = 109; y < 253; y += 23) {
            drawFrameTransformed(395, i, y, 20, 0);
            i += 6;
        }
    }

    private static void drawDarkPanel() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 109);
        int tileStep = 26;
        for(int i = 0; i < 240; i += tileStep) {
            drawFrameTransformed(379, i, 46, 36, 0);
        }

        drawFrameTransformed(381, 120, 64, 40, 0);

        drawFrameTransformed(381, 120, 64, 24, 5);
        drawFrameTransformed(381, 120, 64, 36, 4);
        drawFrameTransformed(381, 120, 64, 20, 2);
        drawFrameTransformed(380, 120, 64, 33, 0);
    }

    private static void drawFlagRow() {
        drawFrameTransformed(377, 26, 113, 36, 0);
        for(int i = 51; i < 240; i += 40) {
            drawFrameTransformed(378, i, 113, 36, 0);
        }
    }

    private static void drawCloudRow() {
        fillGradientH(0, 0, 240, 109, 0, 262325, 24);
        for(int i = -64; i < 240; i += 84) {
            drawFrameTransformed(362, i, 105, 36, 0);
        }
        for(int i = -88; i < 240; i += 84) {
            drawFrameTransformed(363, i, 65, 36, 0);
        }
    }

    private static void drawBirdRow() {
        drawFrameTransformed(360, 20, 113, 36, 0);
        for(int i = 37; i < 240; i += 11) {
            drawFrameTransformed(361, i, 113, 36, 0);
        }
    }

    // =========================================================================
    // CENTRAL REDRAW ROUTINE
    // =========================================================================

    private static void drawBoard(){
        // The day clock's line defaults to 197, and phase 0 moves it to 166. Whatever the phase, this
        // value is used later by every drawDayClock call in this method.
        int clockX = 197;
        if(currentLocation == 0){
            drawSkyPanel();
            clockX = 166;
        } else if(currentLocation == 1){
            drawWaveStrip();
        } else if(currentLocation == 2){
            drawDarkPanel();
        } else {
            drawCloudRow();
        }
        // dy is the starting x of each row of slope tiles, and dx is how far that start moves per
        // row. Phase 1 widens the start by one frame width and phase 3 makes the slope shallower.
        int rowStart = 59, rowShift = 7;
        int fw = getFrameWidth(slopeTileFrame);
        int fh = getFrameHeight(slopeTileFrame);
        if(currentLocation == 3){
            rowShift = 5;
        }
        if(currentLocation == 1){
            rowStart = -10 + fw;
        }
        int sy;
        // sloped background tiles, left half going down
        for(sy = 109; sy < 289; sy += fh){
            for(int sx = rowStart; sx >= 0; sx -= fw){
                drawFrameTransformed(slopeTileFrame, sx, sy, 24,  0);
            }
            rowStart += rowShift;
        }
        // Undo the last step so the upward pass starts from the offset of the last row that was
        // actually drawn.
        rowStart -= rowShift;
        int bottomY = 109 + getFrameHeight(slopeTileFrame);
        // right half going back up
        for(; sy >= bottomY; sy -= fh){
            for(int sx = rowStart; sx < 240; sx += fw){
                drawFrameTransformed(slopeTileFrame, sx, sy, 36,  0);
            }
            rowStart -= rowShift;
        }
        drawFrameTransformed(leftDecorFrame, 64, 109, 20,  0);
        drawSelector(true, false);
        drawSelector(true, true);
        if(currentLocation == 0){
            drawPanelHeader();
        } else if(currentLocation == 1){
            drawBushRow();
        } else if(currentLocation == 2){
            drawFlagRow();
        } else {
            drawBirdRow();
        }
        drawFrameTransformed(trimFrame, 183, 100, 20,  0);
        drawSnackOven();
        if(currentLocation == 2){
            // The phase 2 and phase 3 variants only shift the two frames by a few pixels against
            // the trimFrame frame.
            drawFrameTransformed(92, 183 + getFrameWidth(trimFrame) + 1, 100 +
                    getFrameHeight(trimFrame), 40,  0);
            drawFrameTransformed(columnFrame, 189, 143, 20,  0);
        } else if(currentLocation == 3){
            drawFrameTransformed(92, 183 + getFrameWidth(trimFrame) - 2, 100 +
                    getFrameHeight(trimFrame), 40,  0);
            drawFrameTransformed(columnFrame, 188, 143, 20,  0);
        } else {
            drawFrameTransformed(92, 183 + getFrameWidth(trimFrame), 100 +
                    getFrameHeight(trimFrame), 40,  0);
            drawFrameTransformed(columnFrame, 195, 143, 20,  0);
        }
        drawOvens();
        if(currentLocation == 2){
            drawFrameTransformed(floorFrame, 34, 100, 20,  0);
        } else {
            drawFrameTransformed(floorFrame, 30, 100, 20,  0);
        }
        drawCoffeeMachine();
        // The baker's offsets are scaled by 26 / 2^18. For example, bakerX = 40320 gives 40320 *
        // 26 >> 18 = 3, so bakerScreenX = 123. Values above about 82 million overflow the multiply.
        int bakerScreenX = 120 + (bakerX * 26 >> 18);
        // flag is true when the baker overlaps the upper half of the baseFrame frame. In that
        // case the cursor entry is drawn after the middle row so it lies on top, otherwise before
        // it.
        boolean bakerLast = bakerScreenX + 23 >= 119 && bakerScreenX < 119 + getFrameWidth(baseFrame) &&
                144 + (bakerY * 26 >> 18) + 69 < 146 + (getFrameHeight(baseFrame) >> 1);
        // infr controls layering in the same way. When targetWaypoint is 5 and the baker is not walking,
        // the popup and item rows go above the middle row instead of below it.
        boolean tablesLast = targetWaypoint == 5 && !isWalking;
        if(!tablesLast){
            drawTrashCan();
            drawDecorationTables();
        }
        if(!bakerLast){
            drawBaker();
        }
        drawShowcase();
        if(tablesLast){
            drawTrashCan();
            drawDecorationTables();
        }
        if(bakerLast){
            drawBaker();
        }
        drawFrameTransformed(wallFrame, 49, 203, 20,  0);
        drawIcingStations();

        // cursorTopDrawn and cursorBottomDrawn are set by drawCursorTop and drawCursorBottom, and this method
        // never clears them. A marker already drawn by a row is therefore not drawn a second time
        // here.
        if(!cursorTopDrawn){
            boolean cursorHidden = false;
            int cursorSlot = findCursorStation();
            // The cursor stays hidden when the selection moved to a kind-0 slot whose item still
            // counts as alive.
            if(cursorSlot != noSlot && stationKinds[cursorSlot] == 0 && isAlive(stationIndexes[cursorSlot])){
                cursorHidden = true;
            }
            if(!cursorHidden){
                drawSelector(false, false);
                drawCursorMarkers();
            }
        }
        if(!cursorBottomDrawn){
            drawSelector(false, true);
            drawCursorBottom();
        }
        if(!isTutorial){
            // goalShown is 1 while clock is within 3000 of goalReachedTime and goalReachedTime is not
            // negative. While it is set, the goal banner replaces the label box.
            int goalShown = goalReachedTime >= 0 && clock < goalReachedTime + 3000 ? 1 : 0;

            if(elapsedTime >= dayLength){
                int slide = 0;
                // For the first 1000 ms after dayLength, the day clock slides up from 0 to -40. For
                // example, 500 ms past the target gives -20.
                if(dayLength - elapsedTime > -1000){
                    drawDayClock(clockX, 0 + (dayLength - elapsedTime) * 40 / 1000);
                } else if(goalShown == 0){
                    int boxH = getFontHeight(1024) + 10;
                    // Between 1000 and 2000 ms past the target, slide falls from boxH to 0, so the
                    // box drops in from above the screen. At 1500 ms slide is boxH / 2. After 2000
                    // ms slide stays 0 and the box rests at the top.
                    if(dayLength - elapsedTime > -2000){
                        slide = (2000 + (dayLength - elapsedTime)) * boxH / 1000;
                    }
                    int textW = textWidth(1024, labels[62]);
                    int textX = 120 - (textW >> 1);
                    int textY = 5 - slide;
                    graphics.setColor(16767557);
                    graphics.fillRect(textX - 3, -slide, textW + 6, boxH);
                    graphics.setColor(8388608);
                    graphics.drawRect(textX - 3, -slide, textW + 6, boxH - 1);
                    textColor = 16764960;
                    graphics.setColor(8388608);
                    drawMenuText(1024, labels[62], textX, textY, 20);
                }
            } else {
                int slide = 0;
                // Before dayLength, the day clock slides down from -40 to 0 during the first 1000
                // ms. For example, elapsedTime 250 gives -30.
                if(elapsedTime < 1000){
                    slide = -((1000 - elapsedTime) * 40) / 1000;
                }
                drawDayClock(clockX, 0 + slide);
            }
            if(goalShown != 0){
                int firstWidth = textWidth(1024, labels[313]);
                int secondWidth = textWidth(1024, labels[314]);
                // The panel is sized from the wider of the two lines plus a quarter, and it is two
                // font lines tall.
                int maxWidth = firstWidth >= secondWidth ? firstWidth : secondWidth;
                int lineH = 2 * getFontHeight(1024);
                drawFrame(120, lineH >> 1, maxWidth * 5 / 4, lineH);
                textColor = 16776192;
                graphics.setColor(1014754);
                drawMenuText(1024, labels[313], 120, 0, 17);
                drawMenuText(1024, labels[314], 120,
                    getFontHeight(1024), 17);
                int secondW = textWidth(1024, labels[314]);
                // These two frames sit just outside each end of the second line, 4 px from the
                // text.
                drawFrameTransformed(122, 120 - secondW / 2 - 4, getFontHeight(0), 24,  0);
                drawFrameTransformed(122, 120 + secondW / 2 + 4, getFontHeight(0), 20,  0);
            }
        }

    }

    /**
     * The bracket corners are split between two passes. firstPass draws only style 1 cells and the
     * other pass draws only style 2, so each cell is drawn once, at its pass's point in the
     * layering.
     */
    private static void drawSelector(boolean firstPass, boolean bottom){
        if(isTutorial && tutorialTextShown){
            return;
        }
        // Cell origin on the slanted board: x = 23 + 6*row + row*col/2 + 39*col and y = 94 +
        // 26*row. For example, col 2, row 3 gives x = 23 + 18 + 3 + 78 = 122 and y = 172.
        int sx = 23 + (6 * cellY) + ((cellY * cellX) / 2) + (39 * cellX), sy = 94 +
                (26 * cellY);
        int style;
        // Style 1 covers columns 1 to 3 on rows 0 to 3, except cell (2,2), which is style 1 only
        // in the first pass. Everything else is style 2.
        if(cellX >= 1 && cellX <= 3){
            if(cellY == 3 || cellY == 1 || cellY == 0){
                style = 1;
            } else if(cellY == 2){
                if(cellX == 2){
                    style = firstPass ? 1 : 2;
                } else {
                    style = 1;
                }
            } else {
                style = 2;
            }
        } else {
            style = 2;
        }
        if(firstPass && style != 1){
            return;
        }
        if(!firstPass && style == 1){
            return;
        }
        int cursorSlot = findCursorStation();
        int slotKind = cursorSlot >= 0 ? stationKinds[cursorSlot] : -1;
        // Slots of kind 2, 3 or 4 get no selector brackets. A kind of -1 means no slot is
        // selected.
        if(slotKind == 2 || slotKind == 4 || slotKind == 3){
            return;
        }
        // Style 2 brackets sit 15 px higher and 1 px further left than style 1.
        int yy = style == 2 ? 2 : 17;
        int xo = style == 2 ? -1 : 0;
        if(!bottom){
            if(cellY == 1 && cellX == 4){
                return;
            }
            if(style == 1){
                drawFrameTransformed(selectorFrame, sx + xo - cursorSway, sy +
                        yy - cursorSway, 20,
                    0);
                drawFrameTransformed(selectorFrame + 1, sx + xo + cursorSway + 42, sy +
                        yy - cursorSway, 24,  0);
            } else {
                drawFrameTransformed(142, sx + xo - cursorSway, sy +
                        yy - cursorSway, 20,  0);
                drawFrameTransformed(143, sx + xo + cursorSway + 42, sy +
                        yy - cursorSway, 24,  0);
            }
        } else {
            // The bottom corners use the origin of the row below, so they sit on the cell's lower
            // edge.
            int sx2 = 23 + (6 * (cellY + 1)) + (((cellY + 1) * cellX) / 2) + (39 * cellX);
            int sy2 = 94 + (26 * (cellY + 1));
            if(style == 1){
                drawFrameTransformed(selectorFrame + 2, sx2 + xo - cursorSway - 1, sy2 + yy +
                        cursorSway, 36,  0);
                drawFrameTransformed(selectorFrame + 3, sx2 + xo + cursorSway + 42, sy2 + yy +
                        cursorSway, 40,  0);
            } else {
                drawFrameTransformed(144, sx2 + xo - cursorSway, sy2 + yy +
                        cursorSway, 36,  0);
                drawFrameTransformed(145, sx2 + xo + cursorSway + 42, sy2 + yy +
                        cursorSway, 40,  0);
            }
        }
    }

    private static void drawCursorMarkers(){
        if(isTutorial && tutorialTextShown){
            return;
        }
        drawCursorTop(true);
    }

    private static void drawCursorTop(boolean withHighlight){
        if(isTutorial && tutorialTextShown){
            return;
        }
        drawFrameTransformed(138, 23 + (6 * cellY) + ((cellY * cellX) / 2) + (39 * cellX) -
                cursorSway, 94 + (26 * cellY) - cursorSway, 20,  0);
        drawFrameTransformed(139, 23 + (6 * cellY) + (((cellY * (cellX + 1)) / 2)) + (39 * (cellX
                + 1)) + cursorSway, 94 + (26 * cellY) - cursorSway, 24,  0);
        if(withHighlight){
            drawHighlight();
        }
        // Records that the top cursor corners were drawn this frame, so drawBoard skips its own
        // pass.
        cursorTopDrawn = true;
    }

    private static void drawCursorBottom(){
        if(isTutorial && tutorialTextShown){
            return;
        }
        drawFrameTransformed(140, 23 + (6 * (cellY + 1)) + ((cellX * (cellY + 1)) / 2) + (39 * cellX) -
                cursorSway, 94 + (26 * (cellY + 1)) + cursorSway, 36,  0);
        drawFrameTransformed(141, 23 + (6 * (cellY + 1)) + ((((cellY + 1) * (cellX + 1)) / 2)) + (39 *
                (cellX + 1)) + cursorSway, 94 +((26 * (cellY + 1))) + cursorSway, 40,  0);
        // Records that the bottom corners were drawn this frame, so drawBoard skips its own pass.
        cursorBottomDrawn = true;
    }

    private static void drawHighlight(){
        if(isTutorial && tutorialTextShown){
            return;
        }
        int sx = 12, sy = 8;
        // Column 0 puts the highlight 8 px further left and 16 px higher.
        if(cellX == 0){
            sx -= 8;
            sy -= 16;
        }
        drawFrameTransformed(127, 23 + (6 * cellY) + ((cellY * cellX) / 2) + (39 * cellX) + sx,
                94 + (26 * cellY) + sy, 40,  0);
    }

    // =========================================================================
    // SPRITE-BURST / EFFECT DRAW
    // =========================================================================

    // Blinks a freshly used slot; once the blinking is over, bursts it into particles.
    private static boolean updateSparkle(int station){
        // The return value is whether the slot is visible this frame. A slot not marked as used is
        // always visible.
        if(!slotUsed[station]){
            return true;
        }
        int t = elapsedTime;
        // On slow frames (over 150 ms), the blink alternates per frame instead of by time, so
        // short on-windows are not skipped.
        if(frameDelta > 150 && elapsedTime < 2000){
            return (sceneTicks % 2) == 0;
        }
        // The blink speeds up over time: in the first second it is on twice, in the next second
        // four times, and during the third second it toggles every 100 ms.
        if(t < 1000){
            return (t > 250 && t < 500) || (t > 750 && t < 1000);
        }
        if(elapsedTime < 2000){
            t -= 1000;
            return (t > 125 && t < 250) || (t > 375 && t < 500) || (t > 625 && t < 750)
                    || (t > 875 && t < 1000);
        }
        if(elapsedTime < 3000){
            return (elapsedTime / 100 % 2) == 1;
        }
        // After 3000 ms the used mark is cleared. The burst is therefore spawned exactly once, and
        // every later call returns true at the first check.
        slotUsed[station] = false;
        int sx = 23 + (6 * getStationRow(station)) + ((getStationRow(station) * getStationColumn(station)) / 2) +
                (39 * getStationColumn(station)) + 19;
        int sy = 94 + (26 * getStationRow(station)) + 13;
        // Ten particles leave from the centre of the cell. Radius is 80 to 139. The horizontal
        // part is a random value below the radius, scaled up 8 times, and the vertical part is
        // half the remaining leg of the circle. For example, radius 100 and speedX 60 give speedY = 40
        // and a horizontal speed of 480.
        for(int n = 0; n < 10; n++){
            int radius = 80 + (randomNonNegative() % 60);
            int speedX = randomNonNegative() % radius;
            int speedY = scaledSqrt(radius * radius - speedX * speedX) >> 1;
            speedX <<= 3;
            int signs = randomNonNegative();
            // Two random bits choose the sign of each axis independently.
            if((signs & 2) == 0){
                speedX = -speedX;
            }
            if((signs & 1) == 0){
                speedY = -speedY;
            }
            spawnParticle(sx, sy, speedX, speedY, 3000, 8);
        }
        return true;
    }

    // =========================================================================
    // STATION AND SEAT DRAW
    // =========================================================================

    private static boolean isHidden(int station){
        // Both helpers call updateSparkle, which advances the slot's state. Asking them is not
        // side-effect free once the blink is over.
        return previousLevels[station] == -1 && slotUsed[station] && !updateSparkle(station);
    }

    private static boolean showsPreviousLevel(int station){
        return slotUsed[station] && previousLevels[station] != -1 && !updateSparkle(station);
    }

    private static void drawOvens(){
        int i, ovenLevel, slot;
        // Pedestals and bases for all three slots are drawn in one pass before any oven, so an oven
        // is never covered by a neighbouring pedestal.
        for(i = 0; i < 3; i++){
            if((slot = findStation(1, i)) == noSlot || isHidden(slot)){
                continue;
            }
            // While the slot's previous level is shown, its owner decides the cell. Otherwise the default
            // from ovenLevels is used.
            ovenLevel = showsPreviousLevel(slot) ? previousLevels[slot] : ovenLevels[i];
            int sx2 = 64;
            if(i == 0){
                sx2 += 39;
            } else if(i == 2){
                sx2 += 78;
            }
            int ovenFrame = lookupUpgrade(1, ovenLevel, 4);

            drawFrameTransformed(ovenBaseFrame, sx2 + 1, 125, 36, 0);
            drawFrameTransformed(ovenBaseFrame + 1, sx2 + 10, 137, 36,  0);
            drawFrameTransformed(ovenFrame, sx2, 137, 36,  0);
            if(isBaking(i)){
                drawProgressBar(sx2 + 6, 73, bakingProgress(i));
            }
        }
        for(i = 0; i < 3; i++){
            if((slot = findStation(1, i)) == noSlot || isHidden(slot)){
                continue;
            }
            int sx = 64;
            if(i == 0){
                sx += 39;
            } else if(i == 2){
                sx += 78;
            }
            if(slot == findCursorStation()){
                if(sparkleFrame < 12){
                    drawFrameTransformed(8 + sparkleFrame, sx + 4, 74, 3, 0);
                }
                if(secondSparkleFrame < 12){
                    drawFrameTransformed(8 + secondSparkleFrame, sx + 37, 101, 3, 0);
                }
                drawCursorMarkers();
            }
            if(bakedCakes[i] != noCake){
                // the baked cake slides in during the first 500 ms after baking ends
                if(clock >= bakingEnd[i] && clock < bakingEnd[i] + 500){
                    int slideY = -8 + 8 * (clock - bakingEnd[i]) / 500;
                    int slideX = -2 + 2 * (clock - bakingEnd[i]) / 500;
                    drawCake(bakedCakes[i], sx + 22 + slideX, 116 + slideY,
                        false, -1,
                        false);
                    drawFrameTransformed(76 + ovenLevels[i], sx + 4, 81, 20,
                        0);
                } else {
                    drawCake(bakedCakes[i], sx + 22, 116, false,
                        -1, false);
                }
            }
            if(isSlotQueued(slot)){
                drawFrameTransformed(120, sx + 18 + 2 + 1, 97, 3, 0);
            }
            if(slot == findCursorStation()){
                drawCursorBottom();
            }
        }
    }

    private static void drawIcingStations(){
        int i;
        int icingLevel;
        int slot;
        for(i = 0; i < 3; i++){
            if((slot = findStation(2, i)) == noSlot || isHidden(slot)){
                continue;
            }
            icingLevel = showsPreviousLevel(slot) ? previousLevels[slot] : icingLevels[i];
            int sxx = 87;
            if(i == 0){
                sxx += 44;
            } else if(i == 2){
                sxx += 88;
            }
            int tableFrame = lookupUpgrade(2, icingLevel, 4);
            drawFrameTransformed(tableFrame, sxx, 204, 20,  0);

            if(slot == findCursorStation()){
                if(icingCakes[i] == noCake){
                    if(sparkleFrame < 12){
                        drawFrameTransformed(8 + sparkleFrame, sxx + 5, 216, 3, 0);
                    }
                    if(secondSparkleFrame < 12){
                        drawFrameTransformed(8 + secondSparkleFrame, sxx + 30, 224, 3, 0);
                    }
                }
                drawCursorMarkers();
            }
            if(icingCakes[i] != noCake){
                drawCake(icingCakes[i], sxx + 23, 225, false,
                    -1,
                    false);
            }
            if(isIcing(i)){
                drawProgressBar(sxx + 10, 228, icingProgress(i));
            }
            if(isIcing(i) || (icingCakes[i] != noCake && clock -
                    icingEnd[i] < 500)){
                int type = icingKinds[i];
                int dx = sxx + getFrameWidth(tableFrame) - 1, dy = 204 + getFrameHeight(tableFrame) * 2 / 3;
                int sinceBegin = clock - icingBegin[i], sinceEnd = clock - icingEnd[i];
                int frame;
                // Frames 0 to 4 play over the first 500 ms after icingBegin, and frames 5 to 1 play back
                // over 500 ms after icingEnd. In between, frames 5 and 6 alternate every 200 ms. For
                // example, sinceBegin = 700 gives frame 5.
                if(sinceBegin >= 0 && sinceBegin < 500){
                    frame = sinceBegin / 100;
                } else if(sinceEnd >= 0 && sinceEnd < 500){
                    frame = (500 - sinceEnd) / 100;
                } else {
                    frame = 5 + (sinceBegin + 100) % 400 / 200;
                }
                drawFrameTransformed(98 + frame, dx, dy,
                    40, 0);
                // The type-specific overlay only shows once the opening has finished and before
                // the closing starts.
                if(sinceBegin > 500 && sinceEnd <= 0){
                    drawFrameTransformed(105 + 2 * type + sinceBegin % 400 / 200, dx - 23, dy - 26,
                        17, 0);
                }
            }
            if(isSlotQueued(slot)){
                drawFrameTransformed(120, sxx + 22 + 2, 212, 3, 0);
            }
            if(slot == findCursorStation()){
                drawCursorBottom();
            }
        }
    }

    private static void drawSeats(){
        int i, slot;
        int selected = -1;
        // Slots are drawn from 3 down to 0, so lower rows overlap upper ones. The selected slot's
        // customer is held back and drawn last so it lies on top.
        for(i = 3; i >= 0; i--){
            if((slot = findStation(0, i)) == noSlot){
                continue;
            }
            drawSeat(i, slot);
            if(isAlive(i)){
                if(slot == findCursorStation()){
                    selected = i;
                } else {
                    drawOrderBubble(i, false);
                }
            }
        }
        if(selected >= 0){
            drawOrderBubble(selected, true);
        }
        if(cellX == 1 && cellY > 0){
            drawHighlight();
        }
    }

    private static boolean isAlive(int seat){
        int state;
        // States 2, 5 and 6 count as not alive.
        return !((state = customerStates[seat]) == 5 || state == 6 || state == 2);
    }

    private static void drawSeat(int seat, int station){
        if(customerStates[seat] == 0){
            return;
        }
        // Slot index maps to board row 5 - index in column 0. Index 3 is row 2 and index 0 is row
        // 5.
        int sx = 23 + (6 * (5 - seat)),
            sy = 94 + (26 * (5 - seat));
        if(customerStates[seat] != 5 && customerStates[seat] != 6){
            drawCustomer(seat, sx - 8, sy - 12);
        }
        if(station == findCursorStation()){
            drawCursorTop(!isAlive(seat));
        }
        // midX and midY are the midpoint between this slot's cell and the corner of the row above
        // it.
        if(customerStates[seat] != 6){
            int sx2 = 23 + (6 * (5 - seat - 1));
            int sy2 = 94 + (26 * (5 - seat - 1));
            int midY = sy2 + (94 + (26 * (5 - seat)) - sy2 >> 1);
            int midX = sx2 + (23 + (6 * (5 - seat - 1)) + (((5 - seat - 1) * 1) / 2) + 39 - sx2 >> 1);
            if(customerStates[seat] == 4){
                // In state 4 the orderedCakes icon shows until the last 1000 ms before patienceEnds, and
                // frame 126 replaces it after that.
                if((patienceEnds[seat] - clock) > 1000){
                    drawCake(orderedCakes[seat], midX + 5, midY + 15, false, -1,
                        false);
                } else {
                    drawFrameTransformed(126, midX + 5, midY, 3,  0);
                }
                if(isSlotQueued(station)){
                    drawFrameTransformed(120, midX, midY, 20,  0);
                }
            } else if(customerStates[seat] == 5){
                drawFrameTransformed(117, midX + 5, midY, 3,  0);
                if(isSlotQueued(station)){
                    drawFrameTransformed(120, midX, midY, 20,  0);
                }
            }
        }
        if(station == findCursorStation()){
            drawCursorBottom();
        }
    }

    // =========================================================================
    // ICON DRAW HELPER
    // =========================================================================

    private static void drawCustomer(int seat, int sx, int sy){
        // customerTable has 8 shorts per item. Entry 7 is the frame, and -1 means the item has none.
        int customerFrame = customerTable[(customerTypes[seat] << 3) + 7];
        if(customerFrame == -1){
            // no frame of its own: take the next item that has one
            int i = customerTypes[seat];
            int steps = 0;

            // Search onward, wrapping after 39 back to 0, and skip items 24 to 27.
            while(customerTable[(i << 3) + 7] == -1 || (i >= 24 &&
                    (i <= 27))){
                i++;
                if(i > 39){
                    i = 0;
                }
                steps++;
                if(steps > 40);
            }
            customerFrame = customerTable[(i << 3) + 7];
        }
        int alpha = computePatience(seat, clock);
        // A low alpha below state 4 selects the frame two after the base frame. State 2 otherwise
        // selects the next frame.
        if(alpha < 24 && customerStates[seat] < 4){
            customerFrame += 2;
        } else if(customerStates[seat] == 2){
            customerFrame += 1;
        }
        int drawY = sy - getFrameHeight(customerFrame) / 2;
        int drawX = sx - getFrameWidth(customerFrame);
        // The left edge is clamped to the screen. Only the y position keeps the frame centred.
        if(drawX < 0){
            drawX = 0;
        }
        if(customerTypes[seat] >= 24 &&
                (customerTypes[seat] <= 27)){
            // floating items bob up and down over a 4 s cycle
            int time = clock % 4000;
            int bobOffset;
            if(time > 2000){
                bobOffset = -4 + (time - 2000) * 4 / 1000;
            } else {
                bobOffset = -4 + (2000 - time) * 4 / 1000;
            }
            if(bobOffset > 4){
                bobOffset = 4;
            }
            if(bobOffset < -4){
                bobOffset = -4;
            }
            drawY += bobOffset;
        }
        drawFrameTransformed(customerFrame, drawX, drawY, 20,  0);
    }

    // =========================================================================
    // ORDER BUBBLE DRAW
    // =========================================================================

    private static void drawOrderBubble(int seat, boolean highlighted){
        // Only state 3, or state 1 once 800 ms have passed since patienceStarts, is drawn here.
        if(customerStates[seat] == 3 || (customerStates[seat] == 1 &&
                clock > patienceStarts[seat] + 800)){
            int sx2 = 23 + (6 * (5 - seat - 1));
            int sy2 = 94 + (26 * (5 - seat - 1));
            int sy0 = sy2 + (94 + (26 * (5 - seat)) - sy2 >> 1);
            int sx1 = sx2 + (23 + (6 * (5 - seat - 1))
                    + (((5 - seat - 1) * 1) / 2) + 39 - sx2 >> 1);

            // Each slot index lifts the bubble 4 px more.
            int sy = sy0 - seat * 4;
            int alpha = computePatience(seat, clock);
            boolean blink = true;
            // A low alpha makes the under-image blink with a 512 ms period, shown in the second
            // half.
            if(alpha < 24){
                blink = clock % 512 > 256;
            }
            int station = findStation(0, seat);

            int highlightX, highlightY, bubbleFrame, queuedX, queuedY;
            if(highlighted){
                highlightX = sx1 - 13;
                highlightY = sy - 22;
                bubbleFrame = 178;
                drawFrameTransformed(178, sx1, sy, 3,  0);
                if(blink){
                    // The clipped height shrinks as alpha rises. Alpha 0 gives 63 * 255 >> 8 = 62
                    // px, and alpha 255 gives 0.
                    drawClippedImage(sx1, sy + 32, 63 * (255 - alpha) >> 8, 179);
                }
                queuedX = sx1 + 40 - 4;
                queuedY = sy - 31 + 4;
                sx1 += 8;
            } else {
                highlightX = sx1 - 8;
                highlightY = sy - 16;
                bubbleFrame = 176;
                drawFrameTransformed(176, sx1, sy, 3,  0);
                if(blink){
                    drawClippedImage(sx1, sy + 22, 44 * (255 - alpha) >> 8, 177);
                }
                queuedX = sx1 + 27;
                queuedY = sy - 22;
                sx1 += 6;
            }

            // Reset the clip left by drawClippedImage. Otherwise the icons that follow would be
            // cut off.
            setClipRect(0, 0, 240, 320);

            if(customerStates[seat] == 3){
                drawCake(orderedCakes[seat], sx1, sy +
                    getFrameHeight(bubbleFrame) * 5 / 16, highlighted, orderTimes[seat],
                    false);
            } else if(customerStates[seat] == 1){
                if(highlighted){
                    drawFrameTransformed(181, sx1, sy, 3,  0);
                } else {
                    drawFrameTransformed(180, sx1, sy, 3,  0);
                }
            }
            if(station == findCursorStation()){
                drawFrameTransformed(127, highlightX, highlightY, 40,  0);
                cursorTopDrawn = true;
            }
            if(isSlotQueued(station)){
                drawFrameTransformed(120, queuedX, queuedY, 24,  0);
            }
        }
    }

    // Draws up to two stacked layers of an item; with type >= 0 they appear one after another over time
    private static void drawCake(int cake, int x, int y, boolean alsoOrientation1, int revealStart, boolean isOrientation0) {
    	// Each drawn layer and each overlay moves the reveal time on by 1000, so with type >= 0
    	// later layers show only once clock passes type plus that step.
    	int revealAt = revealStart + 1000;
    	
    	if (isOrientation0) {
    		drawFrameTransformed(119, x, y + 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
    	}
    	
    	// Two layers per item are stored side by side in cakeShapes, cakeIcings and cakeDecorations, at
    	// item * 2 and item * 2 + 1.
    	for (int b = 0; b < 2; b++) {
            int shape = cakeShapes[cake * 2 + b];
            // A -1 entry ends the stack, so a second layer without a first is never drawn.
            if (shape == -1) break;
            
            int cakeFrame;
            if (b == 0) {
                cakeFrame = alsoOrientation1 ? 224 : 225;
            } else if (b == 1) {
                cakeFrame = alsoOrientation1 ? 225 : 226;
            } else {
                cakeFrame = 226 + b;
            }
            
            // Each cell value moves the frame on by 15; the orientation choice only shifts the
            // start by one.
            cakeFrame += shape * 15;
            int icing;
            
            // The offset variant is used only once this layer's reveal time has passed, or always
            // when type is negative.
            if(revealStart < 0 || clock > revealAt) {
            	if((icing = cakeIcings[cake * 2 + b]) != -1) {
            		cakeFrame += (icing + 1) * 3;
            	}
            }
            
            revealAt += 1000;
            
            // These computed ids are remapped to other frame numbers before drawing.
            switch(cakeFrame) {
            
            	case 240 : cakeFrame= 24; break;
            	case 246: cakeFrame= 25; break;
               	case 224: cakeFrame= 22; break;
               	case 227: cakeFrame= 23; break;
            }
            
            drawFrameTransformed(cakeFrame, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            int decoration;
            if ((decoration=cakeDecorations[cake * 2 + b]) != -1) {
            	if(revealStart < 0 || clock > revealAt) {
            		boolean mx = alsoOrientation1;
            		int icons = mx ? 305 : 301; 
            		int decorFrame;
             		
             		// 305 means overlay value 0 in orientation one, which uses frame 26 instead.
             		if((decorFrame = icons+decoration) == 305) {
             			decorFrame = 26;
             		}
     
            		drawFrameTransformed(decorFrame, x, y-(getFrameHeight(cakeFrame)*2/3), Graphics.BOTTOM | Graphics.HCENTER, 0);
            	}
            		
            	revealAt += 1000;
            }

        	// The next layer is stacked half a frame higher than this one.
        	y -= (getFrameHeight(cakeFrame) >> 1);
        
               // In timed mode the stack stops at the first layer still waiting, so later layers
               // stay hidden.
               if(revealStart >= 0 && clock < revealAt) {
                  	return;
            }
        }
    }
    
    private static void drawCoffeeMachine() {
        int station;
        
        // The panel is skipped for the slot in noSlot and for hidden slots.
        if((station = findStation(6, 0)) != noSlot && isHidden(station) == false) {
        	
        	if(station == findCursorStation()) {
        		drawCursorMarkers();
        	}
        	
        	drawFrameTransformed(93, 34, 80, Graphics.TOP | Graphics.LEFT, 0);
        	
        	if(coffeeActive) {
        		int animFrame;
        		// With the coffee machine running the frame cycles through four images, one every 200 ms over an
        		// 800 ms loop.
        		drawFrameTransformed(animFrame = 94+(clock%800)/200, 40, 92, Graphics.TOP | Graphics.LEFT, 0);
        	}
        	
        	
        	if(isSlotQueued(station)) {
        		drawFrameTransformed(120, 48, 90, 3, 0);
        	}
        	
        	
        	if(station == findCursorStation()) {
           		// Values of 12 and up mean no marker, so no frame past 8 + 11 is drawn.
           		if(sparkleFrame < 12) {
           			drawFrameTransformed(8+sparkleFrame, 37, 87, 3, 0);
          		}
           		
             	if(secondSparkleFrame < 12) {
            			drawFrameTransformed(8+secondSparkleFrame, 55, 104, 3, 0);
           		}
        	}
        }
        
    }
    
    private static void drawSnackOven() {
        int station;
        
        if((station = findStation(4, 0)) != noSlot && isHidden(station) == false) {
        
        	int cellFrame;
        	drawFrameTransformed(cellFrame = lookupUpgrade(4, showsPreviousLevel(station) ? previousLevels[station] : snackOvenLevel, 4), 186, 84, Graphics.TOP | Graphics.LEFT, 0);
        	
        	
        	if(snackBaking) {
        		drawProgressBar(185, 79, snackProgress());
        	}
       
        	
        	 if (station == findCursorStation()) {
             	if(sparkleFrame < 12) {
             		drawFrameTransformed(8+sparkleFrame, 189, 86, 3, 0);
            	}
            		
            	if(secondSparkleFrame < 12) {
            		drawFrameTransformed(8+secondSparkleFrame, 207, 98, 3, 0);
            	}
            	
            	drawCursorMarkers();
        	 }
        	 int snacks;
        	 
        	 if((snacks = snackCount) > 0) {
       
        		 int sinceEnd;
        		 // For 2.2 s after snackEnd the pending markers animate in; after that they are
        		 // drawn statically.
        		 if((sinceEnd = clock - snackEnd) < 2200) {
        			 
        			 
        			 drawFrameTransformed(85+snackOvenLevel, 186+getFrameWidth(cellFrame), 89, Graphics.TOP | Graphics.RIGHT, 0);
         
        			 // After the first second the pending markers slide into place one by one
        			 if(sinceEnd > 1000) {
        				 sinceEnd -= 1000;
        				 
        				 // One more marker appears every 300 ms, so at st 650 there are 3.
        				 int count = 1+(sinceEnd/300);
        				 
        				 int rec = 0;
        			     int dx = 198; int dy = 104;
        			     
        			     for (int b = 0; b < count; b++) {
        	            	if(b == count - 1) {
        	            		sinceEnd %= 300;
        	            		// Only the newest marker slides from (190, 100) towards its slot,
        	            		// in proportion to time within its 300 ms.
        	            		dx = 190+((dx-190)*sinceEnd)/300;
        	            		dy = 100+((dy-100)*sinceEnd)/300;
        	            	}
        	        		
        	        		drawFrameTransformed(118, dx, dy,  4 | 16 , 0);
        	           	
        	        		
        	        		// Markers are laid out in pairs: the second of a pair moves 15 left,
        	        		// then the next pair starts a row 8 lower.
        	        		if((b&1) == 0) {
        	        			dx -= 15;
        	        		}
        	        		
        	        		else {
        	        		dx = 190 + 12; dy += 8;
        	        		}
        				 }
        			 }
        		 }
        		
        		 else {
        			 int dx = 198; int dy = 104;
        			 
        			 for (int b = 0; b < snacks; b++) {
        	          	
        	        			drawFrameTransformed(118, dx, dy,  4 | 16 , 0);
        	           	
        	        		
        	        		if((b&1) == 0) {
        	        			dx -= 15;
        	        		}
        	        		
        	        		else {
        	        		dx = 190 + 12; dy += 8;
        	        		}
        	        		
        	        	}
        	            
        		 }
        		 
        	 }
        	 
        	 
        	 if(isSlotQueued(station)) {
        		 drawFrameTransformed(120, 200, 91, 3, 0);
        	}
        	
        	 if(station == findCursorStation()) {
        		 drawCursorBottom();
         	}
        	 
        	
        }
        
    }
    
    private static void drawShowcase() {
    	
    	drawFrameTransformed(baseFrame, 119, 146, Graphics.TOP | Graphics.LEFT, 0);
    	
    	if(cellY == 2 && cellX == 2) {
    		drawSelector(false, false);
    		drawCursorMarkers();
    	}
    	
    	int slot;
    	
    	if((slot = findStation(7, 0)) != noSlot && isHidden(slot) == false) {
    	
    		drawFrameTransformed(124, 126, 140, Graphics.TOP | Graphics.LEFT, 0);
    		
    		
    		if(hasShowcaseCake()) {
    			drawCake(showcaseCake, 141, 156, false, -1, false);
    		}
    		
    		if(isSlotQueued(slot)) {
    			drawFrameTransformed(120, 142, 148, 3, 0);
    		}
    		 if (slot == findCursorStation()) {
    			 	if(sparkleFrame < 12) {
                 		drawFrameTransformed(8+sparkleFrame, 129, 143, 3, 0);
                	}
                		
                	if(secondSparkleFrame < 12) {
                		drawFrameTransformed(8+secondSparkleFrame, 151, 152, 3, 0);
                	}
    		 }
    	
    	}
    }
    
    private static void drawDecorationTables() {
    	
    	for (int c = 0; c < 2; c++) {
            int slot;
            if ((slot = findStation(3, c)) != noSlot && !isHidden(slot)) {
               
            	
            	int tableX = 212; int tableY = 174;
                if(c == 0){
                    
                	tableY -= 31; tableX -= 9;
                }
            	
            	
            int cellFrame;
		    drawFrameTransformed(cellFrame = lookupUpgrade(3, showsPreviousLevel(slot) ? previousLevels[slot] : decorationLevels[c], 4), tableX, tableY, Graphics.TOP | Graphics.LEFT, 0);
            
            
            if (slot == findCursorStation()) {
         	   if(decorationCakes[c] == noCake) {
         		  	if(sparkleFrame < 12) {
                  		drawFrameTransformed(8+sparkleFrame, tableX+6, tableY+5, 3, 0);
                  	
         		  	}
         	
         		  	if(secondSparkleFrame < 12) {
                  		drawFrameTransformed(8+secondSparkleFrame, tableX+33, tableY+27, 3, 0);
                  	
         		  	}
                }
            	  drawCursorMarkers();
            }
            
            // The held item is drawn only when the target is not the empty marker.
            if(decorationCakes[c] != noCake) {
            	drawCake(decorationCakes[c], tableX+17, tableY+20, false, -1, false);
            }
            
            if(isDecorating(c)) {
            	drawProgressBar(tableX+4, tableY+24, decorationProgress(c));
            }
            
            // The decorating effect stays 400 ms after decorationEnd, so the closing frames can play.
            if(isDecorating(c) || (decorationCakes[c] != noCake && clock - decorationEnd[c] < 400)) {
            	tableX += getFrameWidth(cellFrame) / 2;
            	tableY -= (getFrameHeight(cellFrame) / 2 - 2);
            	
            	int elapsed;
               int frame;
               int hc;
               
            
                    	// For the first 400 ms frames 0 then 1 open the effect; for 400 ms after
                    	// the end they run back from 2 to 0; otherwise frames 2 and 3 alternate
                    	// every 200 ms.
                    	if((elapsed =  clock - decorationBegin[c]) >= 0 && elapsed < 200+200) {
                    		frame = elapsed/200;
                    	}
                    	else if((elapsed =  clock - decorationEnd[c]) >= 0 && elapsed < 200+200) {
                       		frame = (400-elapsed)/200;
                       	}
                    	else {
                    		hc = (elapsed = clock - decorationBegin[c]) % 400;
                    		
                    		frame = 2 + (hc/200);
                    	}
             
            	
            	drawFrameTransformed(113+frame, tableX, tableY, Graphics.TOP | Graphics.HCENTER, 0);
            
            }
            
            if (isSlotQueued(slot)) {
         	   drawFrameTransformed(120, tableX + 19 + 2, tableY + 15 - 4, 3, 0);
            }
            
            if (slot == findCursorStation()) {
         	   drawCursorBottom();
            }
            }
            
        }
    	
    }
    
    private static void drawBaker() {
        int originX = 120;
        int originY = 144;
        
        // Multiplying by 26 and shifting by 18 turns a 16.16 fixed-point position into pixels in
        // 26-pixel cells, with fraction dropped.
        int offsetX = (bakerX * 26) >> 18;
        int offsetY = (bakerY * 26) >> 18;
        
        int spriteX = originX + offsetX;
        int spriteY = originY + offsetY;
        
        int rowY;
        // Rows above the cursor are redrawn over it when they reach its lower edge, so the
        // layering looks right.
        if (cellY < 4 && cellX >= 1 && (rowY = 94 + (cellY * 26)) < spriteY + 34) {
            
            if(!cursorTopDrawn) {
            	drawSelector(false, false);
            	drawCursorMarkers();
            }
            
            if(rowY+26 < spriteY + 34 && !cursorBottomDrawn) {
            	drawSelector(false, true);
            	drawCursorBottom();
            }
            
        }
        
        int frame = bakerFrame;
        int itemBehind;
        // h marks frames whose held item goes behind the body, drawn before it instead of after.
        itemBehind = (frame>=192 && frame<=195) || (frame >= 200 && frame<=203) ? 1 : 0;
        spriteX +=(11-(getFrameWidth(frame) >> 1));
        int carryX = 0; 
        int carryY = 0;
        
       
        if(frame >= 200 && frame <= 203) {
        	carryX = 22; 
        	carryY = 22;
        }
       else if (frame >= 196 && frame <= 199) {
    	   carryX = 20;
    	   carryY = 26;
       }
       
       else {
    	   carryX = -3; 
    	   carryY = 26;
       }
        
        
        if(carryingSnack) {
       	    if(carryX < 0) carryX += 2; else carryX -= 2;
       	        
        	if(itemBehind!=0) drawFrameTransformed(118, spriteX+carryX, spriteY+carryY, Graphics.BOTTOM | Graphics.HCENTER, 0);
        	
            // The carrying pose is 16 frames after the plain one, except 182, which maps to 191.
            if(frame == 182) frame = 191; else frame += 16;
            
            drawFrameTransformed(frame, spriteX, spriteY, Graphics.TOP | Graphics.LEFT, 0);
            
            if(itemBehind == 0) drawFrameTransformed(118, (spriteX+(carryX)), spriteY+carryY, Graphics.BOTTOM | Graphics.HCENTER, 0);
             
            			
        }
        
        
        else if (carriedCake != noCake) {	
        	
        	if(itemBehind!=0)drawCake(carriedCake, spriteX+carryX, spriteY+carryY, false, -1, true);
        	
            if(frame == 182) frame = 191; else frame += 16;
            
            drawFrameTransformed(frame, spriteX, spriteY, Graphics.TOP | Graphics.LEFT, 0);
          
            if(itemBehind == 0) drawCake(carriedCake, spriteX+(carryX), spriteY+carryY, false, -1, true);
          
        }
        
       
        else {	
        	drawFrameTransformed(frame, spriteX, spriteY, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    
    private static void drawTrashCan() {
    	
    	int throwEnd;
        // The throw animation runs only during the one second after trashTime.
        if (clock >= trashTime && clock < (throwEnd = trashTime + 1000)) {
         
        	int elapsed = clock - trashTime;
        	
        	int x = 120+layout[10];
        	int y = 144+layout[11];
        	
        	int endX = 240;
        	
        	if(arrivalFrame >= 200 && arrivalFrame <= 203) {
            	x += 22; y+=22;
            	endX-=10;
            }
           else {
        	   x-=3;
        	   y+=26;
        	  
        	   endX+=6;
           
           }
        
        	// Thrown item follows a parabola towards the target during one second
            int u =  (127 - y) * elapsed / 1000;
            
            // Drop adds t = (xp*xp - 500*xp) / 2000, negative before xp 500; at xp 1000 it is 250,
            // giving an arc above the straight line.
            int t = (elapsed * elapsed - elapsed * 1000 / 2) / (2 * 1000);
            int dropY = t + u;
            
            u = (endX - x)*elapsed/1000;
        	        	        	
        	
        	// The thrown item is no longer drawn once it falls more than 20 pixels past row 127.
        	if(dropY <= (127 - y)+20) {
        		  // The clip keeps the item above row 143 and is reset to the full 240x320 screen
        		  // afterwards.
        		  setClipRect(0, 0, 240, 143);
        		  
        		  if(trashedCake != noCake) {
        			  drawCake(trashedCake, x+u, y+dropY, false, -1, false); 
        		  }
        		  
        		  else drawFrameTransformed(118, x+u, y+dropY, 3, 0);
        		  
     
        		 setClipRect(0, 0, 240, 320);
        		  
        		 drawFrameTransformed(91, 195, 143, Graphics.LEFT | Graphics.BOTTOM, 0);
        	  }
        }
        
        int trashSlot;
        

        if (isSlotQueued(trashSlot = findStation(5, 0))) {
     	   drawFrameTransformed(120, 213, 125, 3, 0);
        }
        
        if (trashSlot == findCursorStation()) {
        	
        		if(sparkleFrame < 12) {
            		drawFrameTransformed(8+sparkleFrame, 201, 123, 3, 0);
        		}
        		
        		if(secondSparkleFrame < 12) {
        		drawFrameTransformed(8+secondSparkleFrame, 221, 129, 3, 0);
        		}
        
        }
    }
    
    private static void drawProgressBar(int x, int y, int progress) {
        drawFrameTransformed(125, x, y, Graphics.TOP | Graphics.LEFT, 0);
        graphics.setColor(0x9FF4DE);
        // Progress runs 0 to 256; 256 fills 25 pixels, 128 fills 12.
        graphics.fillRect(x + 1, y + 1, (25 * progress) >> 8, 3);
    }

    private static void fillGradientH(int x, int y, int w, int h, int fromColor, int toColor, int bands) {
        if (h <= 0)
            return;
        if (bands <= 0)
            bands = 1;
        if (bands > h)
            bands = h;
        // Bands never exceed the height, so bandH is at least 1 pixel and the loop always advances
        // y.
        int bandH = h / bands;
        int ratioStep = 256 / bands;
        int endY = y + h;
        int ratio = 0;
        for (int i = 0; i < bands - 1; i++) {
            // Each band blends red and blue together in one multiply and green alone, then shifts
            // right by 8; masking before the shift drops the low-byte carry, so ratio 0 gives
            // fromColor and 256 would give toColor.
            graphics.setColor(
                    ((fromColor & 0xFF00FF) * (256 - ratio)
                            + (toColor & 0xFF00FF) * ratio & 0xFF00FF00
                            | (fromColor & 0x00FF00) * (256 - ratio)
                            + (toColor & 0x00FF00) * ratio & 0x00FF0000) >> 8);
            graphics.fillRect(x, y, w, bandH);
            y += bandH;
            ratio += ratioStep;
        }
        // The last band always gets toColor and absorbs the rounding remainder; with h 10 and 3
        // bands, bandH is 3 and this band is 4 tall.
        graphics.setColor(toColor);
        graphics.fillRect(x, y, w, endY - y);
    }

    private static void fillGradientV(int x, int y, int w, int h, int fromColor, int toColor, int bands) {
        if (w <= 0)
            return;
        if (bands <= 0)
            bands = 1;
        if (bands > w)
            bands = w;
        int bandW = w / bands;
        int ratioStep = 256 / bands;
        int endX = x + w;
        int ratio = 0;
        for (int i = 0; i < bands - 1; i++) {
            // Same channel blend as fillGradientH, stepping across x instead of y.
            graphics.setColor(
                    ((fromColor & 0xFF00FF) * (256 - ratio)
                            + (toColor & 0xFF00FF) * ratio & 0xFF00FF00
                            | (fromColor & 0x00FF00) * (256 - ratio)
                            + (toColor & 0x00FF00) * ratio & 0x00FF0000) >> 8);
            graphics.fillRect(x, y, bandW, h);
            x += bandW;
            ratio += ratioStep;
        }
        // The last column band takes toColor and the leftover width from integer division.
        graphics.setColor(toColor);
        graphics.fillRect(x, y, endX - x, h);
    }

    private static int digitsWidth(int num, int baseFrame) {
        int width = 0;
        // A do loop so zero still counts as one digit; negative numbers are not handled.
        do {
            width += getFrameWidth(baseFrame + (num % 10));
            num /= 10;
        } while (num > 0);
        return width;
    }

    private static void drawNumber(int num, int x, int y, int baseFrame, int anchor, int extraFrame) {
        int totalW = digitsWidth(num, baseFrame);
        if (extraFrame >= 0)
            totalW += getFrameWidth(extraFrame);
        // Digits are drawn right to left, so x is first moved to the right edge
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)
                || anchor == (Graphics.HCENTER | Graphics.BOTTOM)
                || anchor == (Graphics.HCENTER | Graphics.TOP)) {
            x += totalW >> 1;
        } else if (anchor == (Graphics.LEFT | Graphics.VCENTER)
                || anchor == (Graphics.LEFT | Graphics.BOTTOM)
                || anchor == (Graphics.LEFT | Graphics.TOP)) {
            x += totalW;
        }
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)
                || anchor == (Graphics.LEFT | Graphics.VCENTER)
                || anchor == (Graphics.RIGHT | Graphics.VCENTER)) {
            // Vertical anchor uses one digit height, assuming all digits share it.
            y -= getFrameHeight(baseFrame) >> 1;
        } else if (anchor == (Graphics.HCENTER | Graphics.BOTTOM)
                || anchor == (Graphics.LEFT | Graphics.BOTTOM)
                || anchor == (Graphics.RIGHT | Graphics.BOTTOM)) {
            y -= getFrameHeight(baseFrame);
        }
        do {
            int digit = num % 10;
            int frame = baseFrame + digit;
            drawFrameTransformed(frame, x, y, Graphics.TOP | Graphics.RIGHT, 0);
            x -= getFrameWidth(frame);
            num /= 10;
        } while (num > 0);
        // The extra frame goes on the left of the digits, since x has moved past them.
        if (extraFrame >= 0)
            drawFrameTransformed(extraFrame, x, y, Graphics.TOP | Graphics.RIGHT, 0);
    }

    private static void drawDayClock(int x, int y) {
        int heading;
        drawFrameTransformed(315, x, y, Graphics.TOP | Graphics.LEFT, 0);
        
        // Angle in 15 degree steps, 90 pointing up
        int degrees = 90-((dayLength != 0 ? elapsedTime*360 / dayLength : 0)+8)/15*15;
        if (degrees < 0) {
        	degrees += 360;
        }
        
        int handFrame = -1;
        int rotation = 0;
        heading = degrees;
        // kl selects the transform for the quadrant, so one set of frames covers all headings.
        if (heading > 270)
        	rotation = 1;
        else if (heading >= 180)
        	rotation = 2;
        else if (heading > 90)
        	rotation = 3;
        
        // 90 and 270 share frame 322; the rest use 316 to 321 by angle within the quadrant.
        if (heading == 90 || heading == 270) {
            handFrame = 322;
        } else {
            switch (heading % 90) {
                case 0:
                	handFrame = 316;
                    break;
                                case 15:
                	handFrame = 317;
                    break;
                                case 30:
                	handFrame = 318;
                    break;
                                case 45:
                	handFrame = 319;
                    break;
                                case 60:
                	handFrame = 320;
                    break;
                                case 75:
                	handFrame = 321;
                    break;
            }
        }
        
        if (heading == 0 || heading >= 270){
        	y += 7+3;
        }
        
        else if (heading >= 180) {
        	x -= 7+3;
        	y += 7+3;
        }
        else if (heading > 90){
        	x -= 7+3;
        }
        
        x += 20;
        y += 8;
        drawFrameTransformed(handFrame, x-2, y, Graphics.TOP | Graphics.LEFT, rotation);
    }

    private static void drawClippedImage(int x, int y, int h, int imgIdx) {
        // Clip to the h pixels above y, the image is bottom-anchored at y
    	setClipRect(0, y-h, 240, h);
        drawFrameTransformed(imgIdx, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        setClipRect(0, 0, 240, 320);
    }

    private static void clearPopup() {
        popupState = -1;
    }

    private static void showPopup(int type, int slot) {
        popupState = type;
        popupSelection = 0;
        popupSlot = slot;
        popupStartTime = clock;
        
        // Text popup types 4 to 7 lay out their text and close on a deadline; choice popups get -1
        // and never time out.
        if(type == 4) {
    		layoutTextBox(1024, labels[316], 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 3000;
    		return;
    	}
        
        if(type == 7) {
    		layoutTextBox(1024, labels[61], 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 3000;
    		return;
    	}
        
        if(type == 5) {
        	layoutTextBox(1024, labels[315], 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 2500;
        	return;
        }
        
        if(type == 6) {
        	String text;
        	if(levelIndex > 2) {
        		text = substitutePlaceholder(labels[136], ""+(levelIndex-1), 1);
        	}
        	
        	else {
        		text = labels[137];
        	}
        	
        	layoutTextBox(1024, text, 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 2500;
        	return;
        }
        
        if(type == 3) {
         	int choices;
        	// The centring offset must match drawPopup, so both compute 84 + (5 - items) * 22 / 2.
        	popupItems = (choices = countDecorationChoices(stationIndexes[slot])) + 1;
            pendingFrame = 84 + ((5 - popupItems) * 22 >> 1);
            popupRowHeight = 22 + 4;
            popupDeadline = -1;
            
        }
        
        else {
        	popupItems = 5;
        	pendingFrame =84;
        	popupRowHeight = 22;
        	popupDeadline = -1;
        }
        
        
    }

    private static boolean updatePopup() {
    	// When popup 5 expires it chains into popup 7 or 6 instead of closing, so only other types
    	// return true.
    	if (clock > popupDeadline) {
    		
    		if(popupState == 5) {
    			if(levelIndex <= 1) {
    				showPopup(7, 0);
    			}
    			
    			else {
    				showPopup(6, 0);
    			}
    		}
    		
    		else {
    			popupState = -1;
    			return true;
    		}
       
        }
    	
    	return false;
    }

    private static void drawFrame(int cx, int cy, int w, int h) {
    	int tile = 12;
        int trimX = 12, trimY = 12;
        // Interior width rounds up to whole 12-pixel tiles, so the frame may be wider than asked.
        int cols = (w - trimX - trimX + tile - 1) / tile;
        int rows = (h - trimY - trimY + tile - 1) / tile;
        int outerW = tile * cols + trimX + 12;
        int outerH = tile * rows + trimY + 12;
        int x0 = cx - (outerW >> 1);
        int y0 = cy - (outerH >> 1);
        graphics.setColor(0xFDFDD2);
        graphics.fillRect(x0 + 5, y0 + 5, outerW - 10, outerH - 10);
        for (int xx = x0 + tile; xx < x0 + outerW - tile; xx += tile) {
            drawFrameTransformed(288, xx, y0, Graphics.TOP | Graphics.LEFT, 0);
            drawFrameTransformed(289, xx, y0 + outerH, Graphics.LEFT | Graphics.BOTTOM,
                    0);
        }
        for (int yy = y0 + tile; yy < y0 + outerH - tile; yy += tile) {
            drawFrameTransformed(290, x0, yy, Graphics.TOP | Graphics.LEFT, 0);
            drawFrameTransformed(291, x0 + outerW, yy,
                    Graphics.TOP | Graphics.RIGHT, 0);
        }
        drawFrameTransformed(284, x0, y0, Graphics.TOP | Graphics.LEFT, 0);
        drawFrameTransformed(285, x0 + outerW, y0, Graphics.TOP | Graphics.RIGHT,
                0);
        drawFrameTransformed(286, x0, y0 + outerH, Graphics.LEFT | Graphics.BOTTOM,
                0);
        drawFrameTransformed(287, x0 + outerW, y0 + outerH,
                Graphics.RIGHT | Graphics.BOTTOM, 0);
    }

    private static void drawPopup() {
        if (popupState <= 0) {
            return;
        }
        // Text popups (types 4 and up): framed text box only
    	if (popupState >= 4) {
    		drawFrame(boxX+(boxWidth>>1), boxY+(boxHeight>>1), boxWidth, boxHeight);
    		graphics.setColor(0x0490DE);
    		textColor = 0xFFFE8E;
    		drawText(boxFont, textX, textY, boxScroll);
            return; 
    	}

        drawFrame(139, 157, 120, 48);
        int fx = 0, rowY = 157, popupW = 0, popupH = 0;
        int startX;
        if(popupState == 1) {
        int x = 84; startX = 84;
        
        for(int c = 0; c < popupItems-1; c++) {
        	drawFrameTransformed(292+c, x+(22-(getFrameWidth(292+c)))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
        	x+=22;
        }
        
        drawFrameTransformed(300, x+(22-(getFrameWidth(300)))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);

       }
        
        else if(popupState == 2) {
        int x = 84; startX = 84;
        
		for(int c = 0; c < popupItems-1; c++) {
        	// Frame drawn and frame measured differ by one here, so centring uses the width of the
        	// previous image.
        	drawFrameTransformed(292+4+c, x+(22-(getFrameWidth(292+3+c)))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
        	x+=22;
        }
        
        drawFrameTransformed(300, x+(22-(getFrameWidth(300)))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
        
        
        }
        
        else if(popupState == 3) {
        	int x = 84 + ((5-popupItems)*22 >> 1);
        	startX = x;
        	for (int c = 0; c < popupItems - 1; c++) {
            	int imgIdx = c == 0 ? 26 : 305;
            	if(c == 0) {
            		drawFrameTransformed(imgIdx, x+(22-getFrameWidth(imgIdx))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
            	}
            	else{
            		drawFrameTransformed(imgIdx+c, x+(22-(getFrameWidth(imgIdx+c)))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
            	}
            	x += 22;
            }

            drawFrameTransformed(300, x+(22-(getFrameWidth(300)))/2, rowY, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        else {
        	return;
        }
        
        
        // Highlight around the selected entry
        graphics.setColor(0x80FF);
        // The two rectangles form a double outline: light inside, dark one pixel outside.
        graphics.drawRect(startX+22*popupSelection, rowY-(popupRowHeight>>1), 22-1, popupRowHeight-1);
        graphics.setColor(0x80);
        graphics.drawRect(startX+22*(popupSelection)-1, rowY-(popupRowHeight>>1)-1, 22+1, popupRowHeight+1);
        
    }

    private static void handlePopupKey(int keyState) {
        if (popupState <= 0) {
            return;
        }
        if (popupState >= 4) {
            return;
        }
        // The first two keys wrap the selection around both ends.
        if (containsKey(keyState, 131076)) {
            popupSelection--;
            if (popupSelection < 0)
                popupSelection = popupItems - 1;
        }
        if (containsKey(keyState, 131078)) {
            popupSelection++;
            if (popupSelection >= popupItems)
                popupSelection = 0;
        }
        if (containsKey(keyState, 131084)) {
            // Confirm is ignored within 200 ms of opening or the last confirm, so one press does
            // not act twice.
            if (clock >= popupStartTime + 200) {
                popupStartTime = clock;
                if(confirmPopup()) {
                	popupState = -1;
                }
            }
        }
    }

    private static boolean confirmPopup() {
    	if(isTutorial) {
    		// In the tutorial a popup stays open unless skipping is allowed.
    		if(!isExpectedChoice()) {
    			return false;
    		}
    	}
    	
    	
    	int queuedBefore;
    	queuedBefore = getQueueSize();
    	
    	// The last entry of each popup is the cancel choice
    	if(popupState == 1) {
 
    		if(popupSelection != popupItems - 1) {
    			queueAction(popupSlot, popupSelection);
    		}
    	}
    	
    	
    	else if(popupState == 2) {
    		if(popupSelection != popupItems - 1) {
    			queueAction(popupSlot, popupSelection);
    		}
    			
    		}
    	
    	else if(popupState == 3) {
    		if(popupSelection != popupItems - 1) {
    			queueAction(popupSlot, popupSelection);
    		}
    	}
    	
    	
    	 // The first entry is entered only when this choice started an empty queue, not when it
    	 // adds to a running one.
    	 if(queuedBefore == 0 && getQueueSize() > 0) {
    		walkToStation(getQueuedSlot(0));
    	}
    	
    	 if(isTutorial) {
    		 advanceTutorial();
    	 }
    	 
    	return true;
	}

    private static void resetIntro() {
        tutorialStep = 26;
        isTutorial = false;
        tutorialCompleted = false;
        tutorialTextShown = true;
        stepDeadline = -1;
        hintBlinkTime = 0;
        hintSlot = -1;
    }

    private static void startTutorial() {
        tutorialStep = 0;
        isTutorial = true;
        tutorialCompleted = false;
        showTutorialText();
        stepDeadline = clock + 3000;
        hintBlinkTime = 0;
        hintSlot = -1;
        stepStartTime = clock;
    }

    private static void advanceTutorial() {
        if (!isTutorial) {
            return;
        }

        tutorialStep++;
        stepStartTime = clock;
        // Past step 24 the tutorial ends. Step 25 saves settings, restarts the day and changes
        // state. Any later step only starts the day clock.
        if (tutorialStep > 24) {
            isTutorial = false;
            tutorialCompleted = true;

            if (tutorialStep == 25) {
                playSound(29, 1);
            }

            if (tutorialStep == 25) {
                optionData[4] = 0;
                optionData[5] = 1;
                saveOptions();
                initDay();
                changeState(1);
                return;
            }

            if (tutorialStep > 25) {
                clockRunning = true;
                return;
            }
        } else {
            showTutorialText();
            stepDeadline = -1;
            hintSlot = findStation(tutorialStationKind(), 0);

            // These are the steps whose completion is polled through isWaitStep each frame
            // instead of waiting for input.
            isPolledStep = isShapeRightStep() ||
                    tutorialStep == 3 || tutorialStep == 11 || tutorialStep == 17 || tutorialStep == 6 || tutorialStep
                            == 22 || tutorialStep == 23 || tutorialStep == 20;

            // These steps auto-advance after 3 seconds.
            if (tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 14 || tutorialStep == 24) {
                stepDeadline = clock + 3000;
            }

        }
    }


    private static void updateTutorial() {
        if (isTutorial && !tutorialTextShown) {
            if (isPolledStep) {
                if (!isWaitStep()) {
                    advanceTutorial();
                }
            }

            if (stepDeadline >= 0 && clock > stepDeadline) {
                advanceTutorial();
            }

            if (isCursorStep() && isStationAllowed(currentStation())) {
                advanceTutorial();
            }

            // hintBlinkTime is pushed 500 ms ahead whenever it falls more than 500 ms behind. This
            // rate-limits the hint drawn in drawTutorial.
            if (clock > hintBlinkTime + 500) {
                hintBlinkTime = clock + 500;
            }
        }
    }


    private static void drawTutorial() {
        if (tutorialTextShown) {
            drawFrame(boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), boxWidth, boxHeight);

            graphics.setColor(344972);

            drawText(boxFont, GameScreen.textX, GameScreen.textY, boxScroll);
        }


        drawFrameTransformed(128, 237, 316, 40, 0);

        if (isHintStep() && !tutorialTextShown && clock > hintBlinkTime && hintSlot != noSlot) {
            int column = getStationColumn(hintSlot);
            int row = getStationRow(hintSlot);

            // The hint position comes from the target's category and weight in a table-like grid.
            // It is clamped so that a 24-pixel-wide frame never passes x = 240.
            int textX =
                    23 + row * 6 + row * (column + 1) / 2 + (column + 1) * 39;
            int textY = 94 + row * 26;

            if (textX + 24 > 240) {
                textX = 240 - 24;
            }

            drawFrameTransformed(130, textX, textY, 36, 0);
        }

        if (tutorialTextShown) {
            drawArrows(boxScroll > 0, boxScroll < maxScrollLine);
            drawSoftKeys(32, -1);
        }


    }

    private static void showTutorialText() {
        // Step titles start at label 83, so labels must hold at least 83 + 25 entries.
        String title = labels[83 + tutorialStep];

        getFontHeight(0);
        getFontHeight(0);

        int fontId = 0;
        int left = 0;
        int width = 240;
        int top = 5;
        // The text box height leaves room for one line of font 1024 plus a 5-pixel margin on a
        // 320-pixel-tall screen.
        int boxH = 319 - getFontHeight(1024) - top;
        int padX = 15;
        int padY = 20;
        int alignFlags = 15;
        boolean reset = true;

        layoutTextBox(fontId, title, left, top, width, boxH, padX, padY,
                alignFlags,
                reset);

        tutorialTextShown = true;
    }

    private static boolean needsTutorialCustomer() {
        if (tutorialStep == 5 && countCustomers() == 0) {
            return true;
        }
        return false;
    }

    private static boolean isCursorStep() {
        return tutorialStep == 1 || tutorialStep == 15;
    }

    private static boolean isExpectedChoice() {
        if (tutorialStep == 2) {
            return popupSelection == 0;
        } else if (tutorialStep == 10) {
            return popupSelection == 3;
        } else if (tutorialStep == 16) {
            return popupSelection == 2;
        }
        return false;
    }


    private static boolean isWaitStep() {
        switch (tutorialStep) {
            case 3:
            case 11:
                return (ovenLevels[0] != -1) && (bakedCakes[0] == -1);
            case 17:
                if (icingLevels[0] == -1) {
                    return true;
                }

                if (icingCakes[0] == -1) {
                    return true;
                }

                if (clock < icingEnd[0]) {
                    return true;
                }
                break;
            case 6:
                return customerStates[0] != 3;
            case 20:
                return customerStates[0] != 5;
            case 24:
                return customerStates[0] != 0;
        }
        return false;
    }

    private static int tutorialStationKind() {
        // Maps each tutorial step to the slot kind it expects. Any step not listed falls back to
        // noSlot.
        if ((tutorialStep >= 1 && tutorialStep <= 4) || (tutorialStep >= 10 && tutorialStep <= 14)) {
            return 1;
        } else if ((tutorialStep >= 5 && tutorialStep <= 8) || (tutorialStep >= 19 && tutorialStep <= 24)) {
            return 0;
        } else if (tutorialStep == 9) {
            return 5;
        } else if (tutorialStep >= 15 && tutorialStep <= 18) {
            return 2;
        } else {
            return noSlot;
        }
    }

    private static boolean isHintStep() {
        return tutorialStep == 1 || tutorialStep == 5 || tutorialStep == 9 || tutorialStep == 10
                || tutorialStep == 15 || tutorialStep == 19 || tutorialStep > 24;
    }

    private static boolean isStationAllowed(int slot) {
        if (slot == noSlot) {
            return tutorialStationKind() == -1;
        } else {
            int kind = stationKinds[slot];
            int phase = tutorialStationKind();

            if (phase == -1) {
                return true;
            } else if (kind == phase) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean isShapeRightStep() {
        return tutorialStep == 13;
    }

    private static void jumpToTutorialStep(int step, int slot) {
        // The skip only moves forward. If the tutorial is already past this step, nothing changes.
        if (tutorialStep <= step) {
            clockRunning = false;

            tutorialStep = step;
            hintSlot = slot;
            isTutorial = true;
            stepDeadline = clock + 6000;

            layoutTextBox(0, labels[83 + tutorialStep],
                    0, 0, 240, 160,
                    2, 2, 8, true);

            clockRunning = false;
        }
    }


    private static boolean isEndgame() {
        return isTutorial && tutorialStep > 24;
    }

    private static void resetCounters() {
        nextCustomerTime = 0;
        customersLeft = 0;
        customerQueueIndex = 0;
        dayStartMoney = 0;
    }

    private static void initDay() {
        for (int i = 0; i < 18; i++) {
            if (stationKinds[i] == 0) {
                clearStation(i);
            }
        }

        for (int i = 0; i < 4; i++) {
            clearSeat(i);
        }

        for (int i = 0; i < 50; i++) {
            clearCake(i);
        }

        for (int i = 0; i < 3; i++) {
            bakedCakes[i] = noCake;
            bakingCakes[i] = noCake;
        }

        for (int i = 0; i < 3; i++) {
            icingCakes[i] = noCake;
            icingKinds[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            decorationKinds[i] = -1;
            decorationCakes[i] = noCake;
        }

        snackCount = 0;
        coffeeActive = false;

        showcaseCake = noCake;
        snackBaking = false;

        carryingSnack = false;
        carriedCake = noCake;

        if (levelIndex == 1) {
            goldBalance = 0;
        }
        dayStartMoney = goldBalance;

        penaltyTotal = 0;

        salesTotal = 0;
        wasteTotal = 0;

        tipsTotal = 0;
        goalReachedTime = -1;

        isTimeUp = false;
        nextParticleTime = 0;

        // Each level owns a 4-entry row in dayTable, read at offsets 0 to 3. Level 1 reads
        // entries 0 to 3, level 2 reads 4 to 7, and so on, so levelIndex must be at least 1.
        customersLeft = dayTable[4 * (levelIndex - 1) + 3];

        customerQueueIndex = 0;
        // Sums entry 3 of every earlier level's row. With levelIndex 1 the loop does not run and
        // customerQueueIndex stays 0.
        for (int i = 1; i < levelIndex; i++) {
            customerQueueIndex += dayTable[4 * (i - 1) + 3];
        }

        dayStartTime = clock;
        // The index depends on the running total from the earlier levels. With customerQueueIndex 0 it
        // reads entry 193, so the table must be long enough for 193 + 2 * customerQueueIndex.
        nextCustomerTime = dayStartTime + 1000 * dayTable[3 * 64 + 2 * customerQueueIndex + 1];

        if (findStation(4, 0) != noSlot) {
            startSnackTimer();
        }

        // Entry 0 of the level's row is in seconds and is scaled to milliseconds here.
        initDayClock(dayTable[4 * (levelIndex - 1)] * 1000);

        if (!isTutorial) {
            clockRunning = true;
        }

        lastInputTime = clock + 1000;
    }


    private static void chargeLeftovers() {
        int cake;

        // Refunds are subtracted from goldBalance with a floor of 0, but wasteTotal still records
        // the full amount.
        if ((cake = showcaseCake) != noCake) {
            int refund = cakePrice(cake);

            wasteTotal += refund;
            goldBalance -= refund;
            if (goldBalance < 0) {
                goldBalance = 0;
            }
        }

        for (int i = 0; i < 18; i++) {
            int slot = stationIndexes[i];
            int slotItem = noCake;

            // Slot kinds 1, 2 and 3 keep their held item in different arrays, indexed through
            // stationIndexes. Other kinds hold nothing to refund.
            if (stationKinds[i] == 1) {
                slotItem = bakedCakes[slot];
            } else if (stationKinds[i] == 2) {
                slotItem = icingCakes[slot];
            } else if (stationKinds[i] == 3) {
                slotItem = decorationCakes[slot];
            }

            if (slotItem != noCake) {
                int refund = cakePrice(slotItem);

                wasteTotal += refund;
                goldBalance -= refund;
                if (goldBalance < 0) {
                    goldBalance = 0;
                }
            }
        }
    }

    private static boolean isDayOver() {
        // The day cannot end within 3000 ms of goalReachedTime. While goalReachedTime is -1,
        // this check passes almost at once.
        if (clock < goalReachedTime + 3000) {
            return false;
        }

        if (
                !isTutorial && countCustomers() == 0 && ((elapsedTime >= dayLength)
                        || (customersLeft <= 0 && goalReachedTime > 0))
        ) {
            return true;
        }

        return false;
    }

    private static int netIncome() {
        return salesTotal + tipsTotal - penaltyTotal - wasteTotal;
    }

    /**
     * Per-frame game update.
     */
    private static void updateDay() {
        int i;

        updateDayClock();

        // The tutorial update and the time-up event are mutually exclusive. The event sound
        // plays only once because of isTimeUp.
        if (isTutorial && !tutorialTextShown) {
            updateTutorial();
        } else if (!isTimeUp && elapsedTime >= dayLength) {
            isTimeUp = true;
            playSound(5, 1);
        }

        for (i = 0; i < 3; i++) {
            if (ovenLevels[i] != -1 && isBaking(i)) {
                finishBaking(i);
            }
        }

        for (i = 0; i < 3; i++) {
            if (icingLevels[i] != -1 && isIcing(i)) {
                updateIcing(i);
            }
        }

        for (i = 0; i < 2; i++) {
            if (decorationLevels[i] != -1 && isDecorating(i)) {
                updateDecorating(i);
            }
        }

        updateSnackOven();
        updateCoffee();

        emptyTrash();

        for (i = 0; i < 4; i++) {
            if (customerStates[i] != 0) {
                updateCustomer(i);
            }
        }

        if (isTutorial) {
            if (needsTutorialCustomer()) {
                spawnCustomer();
            }
        } else if ((countCustomers() < dayTable[4 * (levelIndex - 1) + 2]) && elapsedTime < dayLength) {
            if (clock > nextCustomerTime) {
                spawnCustomer();
            }
        }

        if (getQueueSize() > 0) {
            if (isWalking) {
                int slot = getQueuedSlot(0);

                // Only even stationIndexes values qualify, so only even-indexed ovens start
                // baking from a walk.
                if (stationKinds[slot] == 1 && (stationIndexes[slot] & 1) == 0 && getQueuedAction(0) >= 0) {
                    int idx = stationIndexes[slot];
                    int x;
                    int y;
                    int dx;

                    // Layout values are scaled by 262144 / 26 into the same fixed-point units as
                    // bakerX and bakerY. The walk only counts if it stays on the exact row
                    // and moves right by less than 373051 units.
                    x = (layout[4 + idx] * 262144) / 26;
                    y = (layout[5] * 262144) / 26;
                    dx = x - bakerX;

                    if (bakerY == y && dx > 0 && dx < 373051) {
                        startBaking(idx, getQueuedAction(0));
                    }
                }
            }
        }

        if (getQueueSize() > 0 && !isWalking) {
            int slot = getQueuedSlot(0);

            // A flag of -2 skips the handler, but the entry is still removed below.
            if (getQueuedAction(0) != -2) {
                switch (stationKinds[slot]) {
                    case 0:
                        handleCustomer(slot);
                        break;

                    case 1: {
                        int idx = stationIndexes[slot];

                        // A flag of -3 means a pick-up: the slot's target moves into carriedCake,
                        // but only if nothing is already held.
                        if (getQueuedAction(0) == -3) {
                            if (!isCarryingCake() && !carryingSnack) {
                                carriedCake = bakedCakes[idx];
                                bakedCakes[idx] = noCake;

                                playSound(14, 1);
                            }
                        } else {
                            startBaking(idx, getQueuedAction(0));
                        }

                        break;
                    }

                    case 2: {
                        int idx = stationIndexes[slot];

                        if (isIcing(idx)) {
                            break;
                        }

                        if (getQueuedAction(0) >= 0) {
                            if (isCarryingCake()) {
                                if (icingCakes[idx] != noCake) {
                                    if (tryMerge(icingCakes[idx], carriedCake)) {
                                        startIcing(idx, icingCakes[idx], getQueuedAction(0));
                                        carriedCake = noCake;
                                    }
                                } else {
                                    startIcing(idx, carriedCake, getQueuedAction(0));
                                    carriedCake = noCake;
                                }
                            } else {
                                if (icingCakes[idx] != noCake) {
                                    startIcing(idx, icingCakes[idx], getQueuedAction(0));
                                }
                            }
                        } else {
                            if (isCarryingCake()) {
                                if (icingCakes[idx] != noCake) {
                                    if (tryMerge(icingCakes[idx], carriedCake)) {
                                        carriedCake = noCake;
                                    }
                                } else {
                                    icingCakes[idx] = carriedCake;
                                    carriedCake = noCake;
                                }
                            } else {
                                if (!carryingSnack) {
                                    carriedCake = icingCakes[idx];
                                    icingCakes[idx] = noCake;
                                    playSound(14, 1);
                                }
                            }
                        }

                        break;
                    }

                    case 3: {
                        int idx = stationIndexes[slot];

                        if (isDecorating(idx)) {
                            break;
                        }

                        if (getQueuedAction(0) >= 0) {
                            if (isCarryingCake()) {
                                if (decorationCakes[idx] != noCake) {
                                    if (tryMerge(decorationCakes[idx], carriedCake)) {
                                        startDecorating(idx, decorationCakes[idx], getQueuedAction(0));
                                        carriedCake = noCake;
                                    }
                                } else {
                                    startDecorating(idx, carriedCake, getQueuedAction(0));
                                    carriedCake = noCake;
                                }
                            } else {
                                startDecorating(idx, decorationCakes[idx], getQueuedAction(0));
                            }
                        } else {
                            if (isCarryingCake()) {
                                if (decorationCakes[idx] != noCake) {
                                    if (tryMerge(decorationCakes[idx], carriedCake)) {
                                        carriedCake = noCake;
                                    }
                                } else {
                                    decorationCakes[idx] = carriedCake;
                                    carriedCake = noCake;
                                }
                            } else {
                                if (!carryingSnack) {
                                    carriedCake = decorationCakes[idx];
                                    decorationCakes[idx] = noCake;

                                    playSound(14, 1);
                                }
                            }
                        }

                        break;
                    }

                    case 4:
                        if (!isCarryingCake() && !carryingSnack) {
                            carryingSnack = true;
                            // snackCount counts down for each pick. At 0 the snack timer starts. It can
                            // go below 0 if more picks arrive, and then the snack timer does not start
                            // again.
                            snackCount--;
                        }

                        if (snackCount == 0) {
                            startSnackTimer();
                        }

                        break;

                    case 5:
                        if (isCarryingCake()) {
                            trashedCake = carriedCake;
                            carriedCake = noCake;
                            trashTime = clock;
                        } else {
                            if (carryingSnack) {
                                carryingSnack = false;
                                trashTime = clock;
                            }
                        }

                        playSound(16, 1);
                        break;

                    case 6:
                        serveCoffee();
                        break;

                    case 7:
                        if (isCarryingCake() && !hasShowcaseCake()) {
                            showcaseCake = carriedCake;
                            carriedCake = noCake;

                            // After a cake is placed in the showcase, it cannot be taken back until the
                            // lookupUpgrade cooldown has passed.
                            cooldownEnd = clock + lookupUpgrade(7, 0, 0);
                            playSound(15, 1);
                        } else if (!isCarryingCake() && hasShowcaseCake()) {
                            if (!carryingSnack && clock > cooldownEnd) {
                                carriedCake = showcaseCake;
                                showcaseCake = noCake;
                                playSound(14, 1);
                            }
                        }

                        break;
                }
            }

            // The processed entry is removed before the next one is entered, so each queue entry
            // is handled exactly once.
            removeQueuedAction(0);

            if (getQueueSize() > 0) {
                // Kind-6 slots are not entered automatically. They only act through serveCoffee
                // when processed.
                if (stationKinds[getQueuedSlot(0)] != 6) {
                    walkToStation(getQueuedSlot(0));
                }
            }

            if (isTutorial && !isWaitStep()) {
                advanceTutorial();
            }
        }

        if (clock > nextParticleTime) {
            nextParticleTime = clock + 200;
        }
    }

    /**
     * Customer state machine for the given seat.
     */
    private static void handleCustomer(int slot) {
        int seat = stationIndexes[slot];
        int reward;
        int price;
        int tip;

        switch (customerStates[seat]) {
            case 1:
                if (carryingSnack) {
                    carryingSnack = false;

                    extendPatience(seat, customerTable[(customerTypes[seat] << 3) + 4]);
                    playSound(10, 1);
                } else {
                    customerStates[seat] = 2;
                    // Table offset 1 is a duration in seconds, so orderTimes holds the clock time
                    // at which state 2 moves to state 3.
                    orderTimes[seat] = clock + 1000 * customerTable[(customerTypes[seat] << 3) + 1];
                    extendPatience(seat, 1);
                }
                break;

            case 2:
                if (carryingSnack) {
                    carryingSnack = false;

                    extendPatience(seat, customerTable[(customerTypes[seat] << 3) + 4]);
                    playSound(10, 1);
                }
                break;

            case 3:
                if (isCarryingCake()) {
                    if (cakesEqual(orderedCakes[seat], carriedCake)) {
                        // The reward multiplier grows by 1 for every 50 units of remaining alpha.
                        // For example, an alpha of 120 gives (1 + 2) times the table value at
                        // offset 3.
                        reward = (1 + computePatience(seat, clock) / 50)
                                * customerTable[(customerTypes[seat] << 3) + 3];

                        payments[seat] = cakePrice(orderedCakes[seat]) + reward;

                        clearCake(carriedCake);
                        carriedCake = noCake;

                        customerStates[seat] = 4;
                        patienceEnds[seat] = clock + 2000;

                        playSound(12, 1);
                    }
                } else {
                    if (carryingSnack) {
                        carryingSnack = false;

                        extendPatience(seat, customerTable[(customerTypes[seat] << 3) + 4]);
                        playSound(10, 1);
                    }
                }
                break;

            case 4:
                // State 4 waits for updateCustomer to move the item to state 5 after patienceEnds.
                return;

            case 5:
                // Payouts are skipped in the tutorial, but the item is still cleared and moved to
                // state 6.
                if (!isTutorial) {
                    goldBalance += payments[seat];
                    price = cakePrice(orderedCakes[seat]);

                    tip = payments[seat] - price;
                    tipsTotal += tip;
                    salesTotal += price;

                    // Screen rectangle for this item's row. It is the same formula drawTutorial uses
                    // with weight = 4 - idx and category 0 for the left edge and category 1 for
                    // the right edge. For idx 0 this gives x 47 to 88 and y 198 to 224.
                    int minX =
                            23 + (5 - seat - 1) * 6;
                    int minY = 94 + (5 - seat - 1) * 26;
                    int maxX =
                            23 + (5 - seat - 1) * 6 + ((5 - seat - 1) * 1) / 2 + 39;
                    int maxY = 94 + (5 - seat) * 26;
                    int halfY = minY + ((maxY - minY) >> 1);
                    int halfX = minX + ((maxX - minX) >> 1);

                    if (tip >= 5) {
                        addLabeledPopup(halfX, halfY, price + tip, labels[138]);
                    } else {
                        addPopup(halfX, halfY, price + tip);
                    }
                }

                clearCake(orderedCakes[seat]);

                orderedCakes[seat] = noCake;

                customerStates[seat] = 6;
                patienceEnds[seat] = clock;

                // goalReachedTime stays -1 until net gold first reaches the level's target in entry
                // 1, and it is set only once. isDayOver then waits 3000 ms after that clock
                // value.
                if (goalReachedTime == -1 && netIncome() >= dayTable[4 * (levelIndex - 1) + 1]) {
                    goalReachedTime = clock;
                    playSound(2, 1);
                }

                break;
        }
    }

    /**
     * Item timers and compaction for the given slot.
     */
    private static void updateCustomer(int seat) {
        int i;
        int pair;
        int idx;
        int foundSlot;

        // When isEndgame holds, timers for customers before state 4 are pushed forward each frame, which
        // freezes their countdown.
        if (isEndgame() && customerStates[seat] < 4) {
            patienceEnds[seat] += frameDelta;
        }

        if (customerStates[seat] == 4) {
            if (clock > patienceEnds[seat]) {
                customerStates[seat] = 5;
            }

            return;
        }

        if (customerStates[seat] == 6) {
            // A finished item lingers for 700 ms before compaction.
            if (clock < patienceEnds[seat] + 700) {
                return;
            }

            // The empty loop body is intended, since all the work is in the condition. It stops at
            // the first later item that still has a live queue entry or is in state 4 or 5.
            // Reaching i == 4 means nothing after this slot blocks compaction.
            for (i = seat + 1; i < 4 && ((foundSlot = findStation(0, i)) == -1 || !isSlotQueued(foundSlot))
                    && (customerStates[i] != 4) && (customerStates[i] != 5); i++) {
            }

            if (i != 4) {
                return;
            }

            clearSeat(seat);

            // Compaction shifts every later nonzero item down one place to close the gap left by
            // clearSeat. Order matters because moveCustomer writes into lower indices before reading
            // higher ones.
            for (i = seat, idx = seat + 1; idx < 4; idx++) {
                if (customerStates[idx] != 0) {
                    moveCustomer(i, idx);
                    i++;
                }
            }

            // After the shift, any type-0 slot whose item id went negative is reset, so no slot
            // points at a moved-away item.
            for (i = 0; i < 18; i++) {
                if (stationKinds[i] == 0 && customerTypes[stationIndexes[i]] < 0) {
                    clearStation(i);
                }
            }

            return;
        }

        if (customerStates[seat] == 2) {
            if (clock > orderTimes[seat]) {
                customerStates[seat] = 3;

                pair = -1;

                if (isTutorial) {
                    int ni = 0;
                    int nj = 0;

                    pair = allocCake(3);
                    cakeIcings[pair * 2 + 0] = 2;
                } else {
                    // With a cake in the showcase there is a 1-in-4 chance the new order copies it
                    // instead of being rolled at random.
                    if (hasShowcaseCake() && (randomNonNegative() % 4) == 0) {
                        if ((levelIndex > 10) || (cakeShapes[showcaseCake * 2 + 1] == -1)) {
                            pair = allocCake(i = cakeShapes[showcaseCake * 2 + 0]);

                            for (idx = 0; idx < 2; idx++) {
                                cakeShapes[pair * 2 + idx] = cakeShapes[showcaseCake * 2 + idx];
                                cakeIcings[pair * 2 + idx] = cakeIcings[showcaseCake * 2 + idx];
                                cakeDecorations[pair * 2 + idx] = cakeDecorations[showcaseCake * 2 + idx];
                            }

                            if (cakeIcings[pair * 2 + 0] == -1) {
                                idx = randomNonNegative() % 4;
                                cakeIcings[pair * 2 + 0] = idx;
                            }
                        }
                    }
                }

                if (pair == -1) {
                    int kind;
                    int rngA;
                    int rngB;
                    int decorationCount;

                    // The kind falls in [2, table value at offset 5]. For example, a value of 4
                    // gives 2 + (0..2), so 2 to 4. A table value of 1 would divide by zero.
                    kind = 2 + (randomNonNegative() % (customerTable[(customerTypes[seat] << 3) + 5] - 1));

                    rngA = randomNonNegative() % 4;
                    rngB = randomNonNegative() % 4;

                    pair = allocCake(rngA);
                    cakeIcings[pair * 2 + 0] = rngB;

                    if (kind >= 4) {
                        rngA = randomNonNegative() % 4;
                        cakeShapes[pair * 2 + 1] = rngA;

                        rngB = randomNonNegative() % 4;
                        cakeIcings[pair * 2 + 1] = rngB;
                    }

                    // The decoration range grows with varietyLevels[0]. If it is -1 the range is
                    // 1, so rngA is always 0. If it is 2 the range is 4.
                    if (findStation(3, 0) >= 0) {
                        decorationCount = 1;

                        if (varietyLevels[0] != -1) {
                            decorationCount += varietyLevels[0] + 1;
                        }

                        rngA = randomNonNegative() % decorationCount;

                        if (kind == 3) {
                            cakeDecorations[pair * 2 + 0] = rngA;
                        } else if (kind == 5) {
                            cakeDecorations[pair * 2 + 1] = rngA;
                        }
                    }
                }

                // orderedCakes is set only when allocCake returned a valid cake.
                if (pair >= 0) {
                    orderedCakes[seat] = pair;
                }
            }
        }

        // The alpha is computed for this frame and for the previous one, so the thresholds below
        // fire only on the frame they are crossed and not on every later frame.
        i = computePatience(seat, clock);
        pair = computePatience(seat, clock - frameDelta);

        // The 3*8 = 24 threshold is checked first, so when both are crossed in one frame only
        // sound 26 plays and the step-25 skip is not triggered.
        if (pair > 3 * 8 && i <= 3 * 8) {
            playSound(26, 1);
        } else {
            if (pair > 8 * 8 && i <= 8 * 8) {
                int seatStation = findStation(0, seat);
                jumpToTutorialStep(25, seatStation);
                playSound(8, 1);
            }
        }

        // A timeout in states 1 to 3 charges computePenalty against the balance, which is floored at
        // 0. The full cost is still added to penaltyTotal, so netIncome drops by the whole cost even when
        // the balance was clamped.
        if (customerStates[seat] == 3 || customerStates[seat] == 2 || customerStates[seat] == 1) {
            if (i <= 0) {
                goldBalance -= computePenalty(seat);
                if (goldBalance < 0) {
                    goldBalance = 0;
                }

                penaltyTotal += computePenalty(seat);

                if (customerStates[seat] == 3) {
                    clearCake(orderedCakes[seat]);
                }

                customerStates[seat] = 6;
                playSound(27, 1);
            }
        }
    }

    private static void updateSnackOven(){
        // Once the snack timer ends, the oven gives out 4 snacks exactly once, because snackBaking is
        // cleared.
        if(!snackBaking || clock<=snackEnd)return;
        snackCount+=4;
        snackBaking=false;
        playSound(6,1);
    }
    
    private static void serveCoffee(){
        if(coffeeActive)return;
        coffeeActive=true;
        coffeeEnd=clock+lookupUpgrade(6,0,0);
        for(int i=0;i<4;i++){
            int state = customerStates[i];
            // Counts 0, 4 and 5 are skipped, as in spawnCustomer.
            if(state==0 || state==4 || state==5)continue;
            extendPatience(i,(customerTable[(customerTypes[i]<<3)+6]&1)!=0?1:0);
        }
        playSound(4,1);
    }
    
    private static void updateCoffee(){
        if(coffeeActive && clock>coffeeEnd)
                coffeeActive=false;
    }
    
    private static void emptyTrash(){
                // A trashed cake is charged as waste only after it has lain there for more than one second.
                if(trashedCake!=noCake && clock>trashTime+1000){
            int waste = cakePrice(trashedCake);
            wasteTotal+=waste;
            goldBalance-=waste;
            if(goldBalance<0) goldBalance=0;
            clearCake(trashedCake);
            trashedCake=noCake;
        }
    }
    
    private static int cakePrice(int cake){
                int price=0;
        for(int j=0;j<2;j++){
            if(cakeShapes[cake*2 + j]!=-1) price+=15;
            if(cakeIcings[cake*2 + j]!=-1) price+=15;
            if(cakeDecorations[cake*2 + j]!=-1)
                price+=12+5*cakeDecorations[cake*2 + j];
        }
        return price;
    }
    
    private static void updateBaker(){
        int frameDue=(clock>bakerFrameTime?1:0);
        if(frameDue!=0 && isBakerIdle()){
            bakerFrameTime=clock+200;
            idleStep++;
            if(idleStep>=40) idleStep=0;
            // Idle animation cycles through 40 frame offsets from layout[30..69], one every 200
            // ms.
            bakerFrame=182+layout[30+idleStep];
        }
        if(!isBakerIdle() && !isWalking) bakerFrame=182;
        if(isWalking){
            int pathPoint = bakerWaypoint;
            // Movement budget for this frame: elapsed idle time times the bonus ratio, spent
            // across as many waypoints as it covers.
            int moveBudget = frameDelta*walkSpeedFactor();
            int gap = targetWaypoint-bakerWaypoint;
            // dirFlag picks the walking direction around the 15-waypoint ring: forward when the
            // target is 0..8 steps ahead, otherwise backward so the shorter way round is taken.
            int dirFlag=((gap<=8) && (gap>=0 || gap<=-8)?0:1),
                x=0, y=0;
            while(moveBudget>0){
                // Waypoints are stored as x,y pairs, so waypoint j sits at layout[2j] and
                // layout[2j+1]; scaling by 10082 puts path coordinates in the same fixed-point
                // space as bakerX/bakerY.
                int waypointX=layout[pathPoint<<1]*10082;
                int i2=layout[(pathPoint<<1)+1]*10082;
                int distance;
                x=waypointX-bakerX;
                y=i2-bakerY;
                if(x==0) distance=y;
                else if(y==0) distance=x;
                else distance=approxDistance(bakerX,bakerY,waypointX,i2);                    
                if(distance < 0) distance=-distance;
                // When the remaining budget does not reach the next waypoint, move part of the way
                // along the segment in proportion moveBudget/distance and stop; otherwise snap to the waypoint
                // and carry the rest of the budget on.
                if(distance!=0 && moveBudget<=distance){
                    // scale down large values to keep the product inside int range
                    if(distance>=0x40000){
                         bakerX += (
                             (moveBudget * ((x>>14))) / ((distance>>14)));
                         bakerY += (
                             (moveBudget * ((y>>14))) / ((distance>>14)));
                    } else if(distance>=0x4000){
                        bakerX += (
                             (moveBudget * ((x>>10))) / ((distance>>10)));
                        bakerY += (
                             (moveBudget * ((y>>10))) / ((distance>>10)));
                    } else {
                        bakerX += (
                             (moveBudget * (x)) / ((distance)));
                        bakerY += (
                             (moveBudget * (y)) / ((distance)));
                    }
                    moveBudget = 0;
                 }else{
                     bakerX = waypointX;
                     bakerY = i2;
                     moveBudget-=distance;
                     // Reaching the target waypoint ends the walk and fixes the resting frame; any
                     // other waypoint steps the index with wrap-around over 0..14.
                     if(pathPoint!=targetWaypoint){
                         if(dirFlag!=0){
                             pathPoint--;
                             if(pathPoint<0)  pathPoint=14;
                         }else{
                              pathPoint++;
                              if(pathPoint==15) pathPoint=0;
                         }
                     }else{
                          arrivalFrame = bakerFrame;
                          isWalking = false;
                          moveBudget = 0;
                     }
                 }
            }
            bakerWaypoint = pathPoint;

            // Pick the walk-cycle frame range from the last segment direction; vertical movement
            // wins over horizontal, and 182 is the standing frame.
            if(isWalking){
                int cycleStart = 182, i2 = 182;
                if(y>0){
                  cycleStart = 204;
                  i2 = 207;
                } else
                if(y<0){
                   cycleStart = 200;
                   i2 = 203;
                } else
                if(x > 0){
                   cycleStart = 196;
                   i2 = 199;
                } else
                if(x < 0){ 
                   cycleStart = 192;
                   i2 = 195;
                }
                // Jump to the first frame of the range when the current frame lies outside it,
                // else advance one frame each time the 100 ms timer fires.
                if(bakerFrame<cycleStart || bakerFrame>i2){
                    bakerFrame = cycleStart;
                    bakerFrameTime = clock+100;
                } else
                if(frameDue!=0){
                   bakerFrame++;
                   if(bakerFrame > i2) bakerFrame = cycleStart;
                   bakerFrameTime = clock+100;
                }
            }
        }
    }
    
    // approximate distance between two points without a square root
    private static int approxDistance(int x1, int y1, int x2, int y2){
        int dx = x2>x1?x2-x1:x1-x2;
        int dy = y1>y2?y1-y2:y2-y1;
        int minSide = dx<dy?dx:dy,
            maxSide = dx<dy?dy:dx,
            result = (441*minSide)+(1007*maxSide);
        // Correction applied when the larger side is under 16 times the smaller, where the plain
        // weights overestimate most.
        if(maxSide<(minSide<<4)) result-=40*maxSide;
        // Result is in the same units as the inputs.
        return result>>10;
    }
    
    private static void clearShopOffers(){
         shopOffers=null;
    }
    
    private static void initShopOffers(){
        // The 60-int buffer holds at most 20 entries of three ints each (kind, level, index);
        // collectShopOffers relies on that capacity.
        if(shopOffers==null)
            shopOffers=new int[60];
        shopCursor=0;
        shopOfferCount=0;
        isBufferReady=true;
    }
    
    private static void collectShopOffers(){
        shopOfferCount=0;
        for(int i=0;i<18;i++){
            // Kinds 3 and 9 are skipped here because the loop below adds them as upgrades or
            // additions of existing slots.
            if(i==9 || i==3) continue;
            for(int j=0;j<4;j++){
                if(!canBuyUpgrade(i,j) || lookupUpgrade(i,j,1)<=0)
                    continue;
                // Each entry is a kind/row pair plus -1, meaning a new station rather than an upgrade
                // of an existing one.
                shopOffers[3*shopOfferCount]=i;
                shopOffers[3*shopOfferCount+1]=j;
                shopOffers[3*shopOfferCount+2]=-1;
                shopOfferCount++;
            }
        }
        int j=0;
        for(int k=0;k<18;k++){
            if(stationKinds[k]!=3) continue;
            int table=stationIndexes[k];
            // A bonus level of 2 is treated as maxed: the entry instead offers the next decoration
            // level, up to level 2.
            if(varietyLevels[table]==2){
                if(decorationLevels[table]<2){
                    shopOffers[3*shopOfferCount] = 3;
                    shopOffers[3*shopOfferCount+1] = decorationLevels[table]+1;
                    // j counts kind-3 slots in board order and is stored so an entry can find
                    // which existing slot it upgrades.
                    shopOffers[3*shopOfferCount+2] = j;
                    shopOfferCount++;
                }
            } else {
                shopOffers[3*shopOfferCount]        = 9;
                shopOffers[3*shopOfferCount+1]      = varietyLevels[table]+1;
                shopOffers[3*shopOfferCount+2]      = j;
                shopOfferCount++;
            }
            j++;
        }
        // While fewer than two kind-3 slots exist, also offer a new one at level 0.
        if(j<2){
            shopOffers[3*shopOfferCount]        = 3;
            shopOffers[3*shopOfferCount+1]      = 0;
            shopOffers[3*shopOfferCount+2]      = j;
            shopOfferCount++;
        }
    }
    
    /**
     * Returns progress on a 0..256 scale, e.g. a quarter of the way through gives 64. It divides
     * by zero if snackEnd equals snackBegin.
     */
    private static int snackProgress() {
        return((clock-snackBegin)<<8)/
                            (snackEnd-snackBegin);
    }

    private static void spawnCustomer(){
        short type = dayTable[192 + (customerQueueIndex<<1)];
        int slot=seatCustomer(type);
        customerStates[slot]=1;
        addStation(0,slot);
        customersLeft--;
        customerQueueIndex++;
        nextCustomerTime=clock;
        int level = levelIndex;
        // After each full group of customers in the level's group size, rewind the queue by that group
        // size and add a 20 s pause before the next one.
        if(customersLeft % dayTable[(4*(level-1))+3] == 0){
            customerQueueIndex -= dayTable[(4*(level-1)) + 3];
            nextCustomerTime+=20000;
        }
        // Delay until the next spawn, in milliseconds, from the second short of the queued entry.
        nextCustomerTime+=dayTable[192 + (customerQueueIndex<<1) + 1]*1000;
        // Customers in state 0, 4 or 5 and the new customer itself are left alone; others are extended
        // by 1 or -1 depending on a flag bit in their table row.
        for(int i=0;i<4;i++){
            if(i==slot || customerStates[i]==0 || customerStates[i]==4
                       || customerStates[i]==5){
            } else
            if(type>=28 && type<=31)
                extendPatience(i,
                          (customerTable[(customerTypes[i]<<3)+6]&2)!=0?1:-1);
            else
            if(type>=32 && type<=35)
                extendPatience(i,
                          (customerTable[(customerTypes[i]<<3)+6]&4)!=0?1:-1);
        }
        playSound(7,1);
    }
    
    private static int computePenalty(int seat){
        int penalty=50;
        // Only index 1 of the pair is checked, so the cost is 50 or 75.
        for(int i=1;i<2;i++)
            if(cakeShapes[(seat<<1)+i]!=noCake) penalty+=25;
        return penalty;
    }

    private static void useStation(int station){
        int heldCake, queued, slot, index;
        lastInputTime=clock;
        // In the tutorial with no phase pending, a tap only advances the tutorial.
        if(isTutorial && tutorialStationKind()==-1 && !isWaitStep()){
            advanceTutorial();
            return;
        }
        if(isTutorial){
            if(isWaitStep()) return;
            if(!isStationAllowed(station)) return;
            if(isWalking || getQueueSize()>0) return;
            if(isCursorStep()) advanceTutorial();
        }
        if(station==noSlot) return;
        heldCake = resolveCarriedCake();
        queued = getQueueSize();
        boolean handsFree = heldCake==noCake;
        handsFree = (handsFree) && !willCarrySnack();
        slot = station;
        index = 0;
        // a plain break leads to the common check after the switch, "break checks" skips it
        checks: {
        switch(stationKinds[slot]){
         case 5:
             break;
         case 4:
                if(handsFree && countSnacksLeft()>0)
                    queueAction(station,-7);
                break checks;
         case 3:
                index = stationIndexes[slot];
                if(handsFree && decorationCakes[index]!=noCake
                      && !isDecorating(index))
                    queueAction(station,-3);
                else {
                    if(heldCake!=noCake){
                        if(decorationCakes[index]!=noCake){
                            if(canMerge(decorationCakes[index],heldCake)){
                                if(cakeDecorations[(heldCake<<1)+countLayers(heldCake)-1]==-1){
                                    showPopup(3,station);
                                    return;
                                } else
                                queueAction(station,-5);
                            }
                        } else {
                            if(cakeDecorations[(heldCake<<1)+countLayers(heldCake)-1]==-1){
                                    showPopup(3,station);
                                    return;
                            } else
                            queueAction(station,-4);
                        }
                    }
                }
                break checks;
         case 2:
                index = stationIndexes[slot];
                if(handsFree && icingCakes[index]!=noCake
                      && !isIcing(index))
                    queueAction(station,-3);
                else {
                    if(heldCake!=noCake){
                        if(icingCakes[index]!=noCake){
                            if(canMerge(icingCakes[index],heldCake)){
                                if(cakeIcings[(heldCake<<1)+countLayers(heldCake) - 1]==-1){
                                    showPopup(2,station);
                                    return;
                                } else
                                queueAction(station,-5);
                            }
                        } else {
                            if(cakeIcings[(heldCake<<1)+countLayers(heldCake) - 1]==-1){
                                showPopup(2,station);
                                return;
                            } else
                            queueAction(station,-4);
                        }
                    }
                }
                break checks;
         case 0:
                index = stationIndexes[slot];
                int seatState;
                // Customer state codes: 3 accepts a cake only if it matches the order, 1 and 2 take a
                // flag action, 5 a fixed action, and 4 and 6 do nothing. Only an empty seat (0)
                // goes on to the common check.
                if((seatState = customerStates[index])==3){
                    if(heldCake!=noCake){
                        if(cakesEqual(heldCake,orderedCakes[index]))
                            queueAction(station, -4);
                        else
                            playSound(28,1);
                    } else if(willCarrySnack())
                        queueAction(station, -6);
                } else if (seatState == 1){
                    if(willCarrySnack()) queueAction(station,-6);
                    else queueAction(station,-9);
                } else if(seatState == 5) queueAction(station,-8);
                else if(seatState == 2){
                    if(willCarrySnack()) queueAction(station, -6);
                } else if (seatState == 0)
                    break;
                break checks;
        case 1:
                index = stationIndexes[slot];
                if(handsFree && bakedCakes[index]!=noCake){
                  queueAction(station,-3);
                } else if(bakingCakes[index]==noCake && bakedCakes[index]==noCake){
                   showPopup(1,station);
                   return;
                }
                break checks;
        case 6:
                if(!coffeeActive) queueAction(station,-10);
                break checks;
        case 7:
                if(heldCake==noCake && willShowcaseHaveCake())
                    queueAction(station,-3);
                else if(heldCake!=noCake){
                    if(willShowcaseHaveCake()){
                            if(canMerge(showcaseCake,heldCake))
                                queueAction(station,-5);
                    } else
                        queueAction(station,-4);
                }
                break checks;
        default:
                break checks;
        } 
        if(heldCake!=noCake)
            queueAction(station,-4);
        else
        if(willCarrySnack())
            queueAction(station,-6);
        }
              
        // When none of the checks added an entry, the tap itself is stacked.
        if(queued==getQueueSize()) queueWalk(station);
        // The first entry of a new queue is entered at once, except kind 6 entries.
        if(queued==0 && getQueueSize()>0 && stationKinds[getQueuedSlot(0)]!=6)
            walkToStation(getQueuedSlot(0));
        
    }
    
    private static int applyUpgrade(int i, int j){
        int newSlot, index, newIndex;
        int limit;
        switch(i){
            case 1:
            case 2:
                limit=3;
                break;
            case 3:
                limit=2;
                break;
            case 4:
            case 6:
                limit=1;
                break;
            case 7:
                limit=1;
                break;
            case 8:
                limit=1;
                break;
            case 9:
                limit=2;
                break;
            default:
                return noSlot;
        }
        // count is the number of slots of this kind; j == 0 asks for a new slot, allowed only while count
        // is under the per-kind cap k.
        int count=0;
        for(int l=0;l<18;l++)
            if(stationKinds[l]==i) count++;
        if(j==0){
            newSlot=noSlot;
            if(count<limit){
               newIndex=0;
               switch(i){
               case 1: newIndex=setOven(count,j);
               break;
               case 2: newIndex=setIcingTable(count,j);
               break;
               case 3: newIndex=setDecorationTable(count,j);
               break;
               case 4: newIndex=setSnackOven(j);
               break;
               case 6: newIndex=setCoffeeMachine();
               break;
               case 7: newIndex=setShowcase();
               break;
               case 9: newIndex=setVariety(count,j);
               break;
               case 8:
               default:
                      return noSlot;
               }
               newSlot=addStation(i,newIndex);
            }
            return newSlot;
        }
        switch(i){
            case 8:
               walkSpeedLevel=j;
               return noSlot;
               default:
               // A nonzero j upgrades the first slot of this kind whose level is exactly j-1,
               // keeping the old level in previousLevels for effects; if none matches, noSlot is
               // returned.
               for(int l=0;l<18;l++){
               if(stationKinds[l]!=i) continue;
                  index=stationIndexes[l];
                  switch(i){
                      case 9:
                        if(varietyLevels[index]==j-1){
                           varietyLevels[index]=j;
                            return l;
                        }
                        break;
                      case 3:
                        if(decorationLevels[index]==j-1){
                           previousLevels[l]=decorationLevels[index];
                           decorationLevels[index]=j;
                           return l;
                        }
                        break;
                      case 2:
                        if(icingLevels[index]==j-1){
                           previousLevels[l]=icingLevels[index];
                           icingLevels[index]=j;
                           return l;
                        }
                        break;
                      case 1:
                        if(ovenLevels[index]==j-1){
                           previousLevels[l]=ovenLevels[index];
                           ovenLevels[index]=j;
                           return l;
                        }
                        break;
                      case 4:
                        if(snackOvenLevel==j-1){
                           previousLevels[l]=snackOvenLevel;
                           snackOvenLevel=j;
                           return l;
                       }
                       break;
                       default:
                        break;
                   }
                }
                break;
            } 
            return noSlot;
        }
        
        private static boolean canMerge(int i, int j){
        if(i==noCake || j==noCake)
                return false;
        // Merging needs both sides to hold exactly one layer, with an icing set and no decoration
        // yet on the source.
        return !((countLayers(i)!=1 ||
                         countLayers(j)!=1) ||
                         cakeIcings[(i<<1)]==-1 ||
                                cakeDecorations[(i<<1)]!=-1);
        }
        
        
        private static boolean tryMerge(int from, int to){
        if(canMerge(from, to)){
                        stackCakes(from,to);
                        return true;
        }
        return false;
        }
        
        
        private static void moveCursor(int from, int to){
        movePosition(from,to);
    }
   
    
    private static void startBaking(int oven, int shape){
        if(bakingCakes[oven]!=noCake) return;
        int cake=allocCake(shape);
        bakingCakes[oven]=cake;
        bakingBegin[oven]=clock;
        bakingEnd[oven]=clock+lookupUpgrade(1,ovenLevels[oven],0);

    }
    
    
    private static boolean isBaking(int oven) {
        if(bakingCakes[oven]!=noCake)
            return true;
        else
            return false;
    }
    
    private static int bakingProgress(int oven) {
        // Same 0..256 progress scale as snackProgress.
        return ((clock-bakingBegin[oven])<<8)/
                            (bakingEnd[oven]-bakingBegin[oven]);
    }
    
    private static void finishBaking(int oven)
    {
       if(!isBaking(oven)) return;
       // When the timer expires, a leftover baked cake is charged as waste before being replaced, unless
       // isOvenPickupQueued keeps the baking waiting.
       if(clock>bakingEnd[oven]){
           if(bakedCakes[oven]!=noCake)
               if(isOvenPickupQueued(oven)) return;
               else
               discardBakedCake(oven);
           bakedCakes[oven]=bakingCakes[oven];
           bakingCakes[oven]=noCake;
           playSound(3,1);
       }
    }  
    
    
    private static void discardBakedCake(int oven) {
        int bakedCake;
        if((bakedCake=bakedCakes[oven])!=noCake){
            // Waste: 15 per shape or icing and 12 + 5 * decoration per decoration, across both
            // layers of the cake; goldBalance is kept at zero or above.
            int waste=cakePrice(bakedCake);
            wasteTotal+=waste;
            goldBalance-=waste;
            if(goldBalance<0) goldBalance=0;
            clearCake(bakedCake);
            bakedCakes[oven]=noCake;
            playSound(16,1);
        }
    }
    
    private static void startIcing(int table, int cake, int icing){

        if(icingCakes[table]==noCake) icingCakes[table]=cake;
        icingKinds[table]=icing;
        icingBegin[table]=clock;
        icingEnd[table]=clock+lookupUpgrade(2,icingLevels[table],0);
        playSound(11,1);
    }
    
    
    private static boolean isIcing(int table){
        if(icingKinds[table]!=-1)
            return true;
        else
            return false;
    }
    
    private static int icingProgress(int table){
        return ((clock-icingBegin[table])<<8)/
                            (icingEnd[table]-icingBegin[table]);
    }
    
    
    private static void updateIcing(int tableIndex) {
        if(!isIcing(tableIndex)) return;
        if(icingCakes[tableIndex]==noCake) return;
        // The icing is written into the cake in its last 500 ms; trails are drawn only after the
        // first 250 ms.
        if(clock>icingEnd[tableIndex]-500)
            cakeIcings[(icingCakes[tableIndex]<<1) + countLayers(icingCakes[tableIndex])-1]=icingKinds[tableIndex];
        if(clock>icingBegin[tableIndex]+250 && clock>nextParticleTime){
            int fromX=87;
            if(tableIndex==0) fromX+=44;
            else
                if(tableIndex==2) fromX+=88;
            fromX+=22;
            // The trail start is spread at random over a 45-pixel band around the column for this
            // index.
            int toX = fromX-22+randomNonNegative()%45;
            int fromY = 198,
                toY = 222,
                life = 500;
            int color = 0;
            switch(icingKinds[tableIndex]){
                case 0:color=0xceaff0;break;
                case 1:color=0x742600;break;
                case 2:color=0xff2f2e;break;
                case 3:color=0xfef9f3;break;
            }
            launchParticle(fromX,fromY,toX,toY,life,color);
        }
        // icingKinds = -1 marks the icing table as idle; isIcing tests for that value.
        if(clock>icingEnd[tableIndex]) icingKinds[tableIndex]=-1;
    }

    private static void startDecorating(int table, int cake, int decoration){
        if(decorationCakes[table]==noCake) decorationCakes[table]=cake;
        decorationKinds[table]=decoration;
        decorationBegin[table]=clock;
        decorationEnd[table]=clock+lookupUpgrade(3,decorationLevels[table],0);
        playSound(9,1);
    }

    private static boolean isDecorating(int table){
        if(decorationKinds[table]!=-1)
            return true;
        else
            return false;
    }
    
    private static int decorationProgress(int table){
        return ((clock-decorationBegin[table])<<8)/
                            (decorationEnd[table]-decorationBegin[table]);
    }
    
    private static void updateDecorating(int tableIndex) {
        if(!isDecorating(tableIndex)) return;
        if(decorationCakes[tableIndex]==noCake) return;
        // In the last 700 ms the decorating writes its kind into the cake instead of drawing trails.
        if(clock>decorationEnd[tableIndex]-700)
            cakeDecorations[(decorationCakes[tableIndex]<<1) + countLayers(decorationCakes[tableIndex])-1]=decorationKinds[tableIndex];
        else
        if(clock>nextParticleTime){
            int baseX = 212,
                baseY=174;
            if(tableIndex==0) baseX-=9;
            if(tableIndex==0) baseY-=31;
            int fromX = baseX+12+randomNonNegative()%19;
            int fromY = baseY+randomNonNegative()%15;
            int toX=baseX + 19;
            int toY=baseY + 7;
            int life = 700,
                colorA=0xffffff,
                colorB=0xffffff;
            switch(decorationKinds[tableIndex]){
                case 0: colorB=0xffcc00;colorA=0xfd4000;break;
                case 1: colorB=0xfe6d51;colorA=0xfedd5a;break;
                case 2: colorB=0xe22713;colorA=0xe22713;break;
                case 3: colorB=0xfffbe6;colorA=0x202020;break;
            }
            launchParticle(fromX,fromY,toX,toY,life,
                       ((randomNonNegative()&1)==0?colorB:colorA));

        }
        // decorationKinds = -1 marks the decoration table as idle.
        if(clock>decorationEnd[tableIndex]) decorationKinds[tableIndex]=-1;
    }
    
    private static void startSnackTimer(){
        snackBegin=clock;
        snackEnd=clock+lookupUpgrade(4,snackOvenLevel,0);
        snackBaking=true;
    }

    public GameScreen(GameMidlet midlet) {
        super(false);
        setFullScreenMode(true);
        instance = this;
        host = midlet;
        b4_yangjianadded = true;
        gameThread = new Thread(this);
        keyQueue = new int[16];
        // No score set is loaded yet.
        loadedScoreSet = -1;
        initTiming();
        loadResources();
        loadOptions();
        loadLabels();
        // The day table sits in b0 between the text-entry characters and the cell table: 4 shorts
        // a day for 48 days, then the queue entries.
        dayTable = loadShortChunk(0, 62, 3032, (short[]) null);
        currentLocation = -1;
        // Group 0 holds what the loading screen draws; the game thread loads the rest.
        loadFrameGroup(0);
        initialized = true;
        inLoadingState = true;
    }

    /**
     * Reads the 317 labels, one a line, from the UTF-8 resource labels.txt. In a line, \n stands
     * for a line break and a backslash, u and four hex digits for that character.
     */
    private static void loadLabels() {
        try {
            openResource("labels.txt", 0L);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = resourceStream.read()) != -1) {
                bytes.write(b);
            }
            closeResource();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i < labels.length; i++) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                StringBuffer label = new StringBuffer();
                for (int k = start; k < end; k++) {
                    char ch = text.charAt(k);
                    if (ch == '\\' && k + 1 < end && text.charAt(k + 1) == 'n') {
                        label.append('\n');
                        k++;
                    } else if (ch == '\\' && k + 5 < end && text.charAt(k + 1) == 'u') {
                        label.append((char) Integer.parseInt(text.substring(k + 2, k + 6), 16));
                        k += 5;
                    } else if (ch != '\r') {
                        label.append(ch);
                    }
                }
                labels[i] = label.toString();
                start = end < text.length() ? end + 1 : end;
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        for (int group = 1; group < 7; group++) {
            loadFrameGroup(group);
        }
        loadSoundGroup(0);
        loadSoundGroup(1);
        // The game's own sound question comes first; drawMenu answers it with the splash answer.
        menuState = 0;
        openQuestion(3);
        inLoadingState = false;
        while (gameThread != null) {
            while (canvasHidden && gameThread != null) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            int frameStart = (int) System.currentTimeMillis();
            updateTiming();
            clock = playTime;
            processKeys();
            if (gameRunning) {
                updateState();
            }
            requestRepaint();
            int rest = 50 - ((int) System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (Exception e) {
            }
        }
    }

    public void paint(Graphics g) {
        graphics = g;
        g_yangjianadded = g;
        if (fullRepaint) {
            // Shown again or hidden: nothing of the last frame is kept.
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            fullRepaint = false;
        }
        drawCurrentScreen();
        frameReady = true;
    }

    public void keyPressed(int keyCode) {
        synchronized (lock) {
            if (keyQueueLength < keyQueue.length) {
                keyQueue[keyQueueLength++] = keyCode;
            }
        }
        keyHeld = keyCode;
        if (introShown) {
            introKeyPressed = true;
        }
    }

    public void keyReleased(int keyCode) {
        if (keyHeld == keyCode) {
            keyHeld = 0;
        }
    }

    /**
     * Hands the oldest queued key, or 0 when none is queued, to the handler of the screen shown;
     * handlers that scroll while a key is held need the call every frame.
     */
    private static void processKeys() {
        int key = 0;
        synchronized (lock) {
            if (keyQueueLength > 0) {
                key = keyQueue[0];
                keyQueueLength--;
                System.arraycopy(keyQueue, 1, keyQueue, 0, keyQueueLength);
            }
        }
        if (textInputActive) {
            if (key != 0) {
                handleTextKey(key);
            }
            return;
        }
        if (!gameRunning) {
            handleMenuKey(key);
            return;
        }
        if (containsKey(key, 0x30021)) {
            pauseGame();
            return;
        }
        if (screenMode == 6) {
            handleStoryInput(key);
        } else if (screenMode == 7) {
            handleMapInput(key);
        } else if (screenMode == 10) {
            handleShopKey(key);
        } else if (holdId != -1) {
            handleDialogInput(key);
        } else if (isTutorial && tutorialTextShown) {
            if (containsKey(key, 0x20000)) {
                scrollOneItem(4);
            } else if (containsKey(key, 0x20002)) {
                scrollOneItem(2);
            } else if (containsKey(key, 0x40008)) {
                tutorialTextShown = false;
            }
        } else if (popupState > 0 && popupState < 4) {
            handlePopupKey(key);
        } else if (containsKey(key, 0x20000)) {
            moveCursor(0, -1);
        } else if (containsKey(key, 0x20002)) {
            moveCursor(0, 1);
        } else if (containsKey(key, 0x20004)) {
            moveCursor(-1, 0);
        } else if (containsKey(key, 0x20006)) {
            moveCursor(1, 0);
        } else if (containsKey(key, 0x2000C)) {
            useStation(findCursorStation());
        }
    }

    /**
     * A key group is (count << 16) | first index into the key table in dataTable, whose entries
     * are key codes plus 50.
     */
    private static boolean containsKey(int keyCode, int group) {
        int start = group & 0xFFFF;
        for (int i = 0; i < group >>> 16; i++) {
            if (dataTable[start + i] - 50 == keyCode) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyDown(int group) {
        return keyHeld != 0 && containsKey(keyHeld, group);
    }

    private static void clearKeys() {
        synchronized (lock) {
            keyQueueLength = 0;
        }
        keyHeld = 0;
    }

    private static int digitFromKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        return -1;
    }

    static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void changeState(int state) {
        screenMode = state;
        clearKeys();
        fullRepaint = true;
    }

    /**
     * Pauses a running game into the in-game menu; the game clock stands still until it resumes.
     */
    private static void pauseGame() {
        gameRunning = false;
        inMenu = true;
        stopAllSounds();
        openMenu(2, 0);
    }

    private static void redraw() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private void requestRepaint() {
        frameReady = false;
        repaint();
        serviceRepaints();
        if (!isShown()) {
            frameReady = true;
        }
    }

    /**
     * Called on every resource read while the loading screen shows; redraws it every 250 ms.
     */
    private static void refreshLoadingScreen() {
        if (inLoadingState && gameTime - lastFrameTime >= 250) {
            lastFrameTime = gameTime;
            redraw();
        }
    }

    /**
     * Replaces every %n in template with value; a value put in is not searched again.
     */
    private static String substitutePlaceholder(String template, String value, int n) {
        String mark = "%" + n;
        StringBuffer text = new StringBuffer();
        int from = 0;
        int at;
        while ((at = template.indexOf(mark, from)) >= 0) {
            text.append(template.substring(from, at)).append(value);
            from = at + mark.length();
        }
        return text.append(template.substring(from)).toString();
    }

    private static void playMusic(int track) {
        playSound(track, 0);
    }

    /**
     * Sound was switched on or off: off stops every sound, on loads the group and starts the
     * music of the day again when a game is under way.
     */
    private static void applySoundSetting(int group) {
        if (optionData[0] == 0) {
            stopAllSounds();
            return;
        }
        loadSoundGroup(group);
        if (gameRunning || inMenu) {
            int phase = currentLocation;
            currentLocation = -1;
            setLocation(phase);
        }
    }

    private static int getScoreForRank(int rank) {
        return (10 - rank) * 500;
    }

    private static String getDefaultName() {
        return labels[28];
    }

    private static int getDefaultLevel() {
        return 1;
    }

    /**
     * Mirrors the caps of applyUpgrade without changing anything: level 0 asks for a new
     * unit of the kind, a higher level for the upgrade of one that stands a level below.
     */
    private static boolean canBuyUpgrade(int kind, int level) {
        int cap;
        switch (kind) {
            case 1:
            case 2:
                cap = 3;
                break;
            case 3:
            case 9:
                cap = 2;
                break;
            case 4:
            case 6:
            case 7:
                cap = 1;
                break;
            case 8:
                return level == walkSpeedLevel + 1;
            default:
                return false;
        }
        int count = 0;
        boolean below = false;
        for (int slot = 0; slot < 18; slot++) {
            if (stationKinds[slot] != kind) {
                continue;
            }
            count++;
            int at = stationIndexes[slot];
            int have = kind == 1 ? ovenLevels[at] : kind == 2 ? icingLevels[at]
                    : kind == 3 ? decorationLevels[at] : kind == 9 ? varietyLevels[at] : kind == 4 ? snackOvenLevel : -2;
            if (have == level - 1) {
                below = true;
            }
        }
        return level == 0 ? count < cap : below;
    }

    // ---- menus ----

    private static void openMenu(int menu, int depth) {
        menuDepth = depth;
        menuFocus[depth] = menu;
        int at = dataTable[493 + menu];
        itemCount = dataTable[at];
        for (int i = 0; i < itemCount; i++) {
            menuItems[i] = dataTable[at + 1 + i];
        }
        menuPage = 0;
        firstVisibleItem = 0;
        selectedItem = -1;
        visibleItemCount = (319 - getFontHeight(1024) - 91) / getFontHeight(0);
        moveSelection(1);
    }

    /**
     * Moves the highlight by step over the enabled items and keeps it inside the visible window.
     */
    private static void moveSelection(int step) {
        int next = selectedItem + step;
        while (next >= 0 && next < itemCount && dataTable[559 + menuItems[next] * 4 + 2] == 1) {
            next += step;
        }
        if (next >= 0 && next < itemCount) {
            selectedItem = next;
        }
        if (selectedItem < firstVisibleItem) {
            firstVisibleItem = selectedItem;
        } else if (selectedItem >= firstVisibleItem + visibleItemCount) {
            firstVisibleItem = selectedItem - visibleItemCount + 1;
        }
    }

    /**
     * A yes/no question: the left soft key answers yes, the right one no.
     */
    private static void openQuestion(int label) {
        layoutText(0, labels[label], 226, 319 - getFontHeight(1024) - 91, true);
        textPage = 0;
        questionOpen = true;
    }

    private static void openTextPage(String text, int page) {
        layoutText(0, text, 226, 319 - getFontHeight(1024) - 91, true);
        scrollLine = 0;
        menuFocus[++menuDepth] = page;
        menuPage = page < 0 ? 1 : 2;
    }

    private static void handleMenuKey(int key) {
        if (questionOpen) {
            boolean yes = containsKey(key, 0x40012);
            if (!yes && !containsKey(key, 0x30021)) {
                return;
            }
            questionOpen = false;
            if (menuState == 0) {
                // The stored volume comes back with either answer; yes also turns the sound on.
                optionData[1] = savedVolume;
                optionData[0] = (byte) (yes ? 1 : 0);
                if (yes && optionData[1] == 0) {
                    optionData[1] = 64;
                }
                applySoundGain(optionData[1]);
                b2_yangjianadded = false;
                introShown = true;
            } else if (yes) {
                host.quit();
            }
            return;
        }
        if (introShown) {
            if (key != 0) {
                introShown = false;
                openMenu(0, 0);
            }
            return;
        }
        if (menuPage != 0) {
            if (containsKey(key, 0x30021)) {
                menuPage = 0;
                menuDepth--;
            } else if ((containsKey(key, 0x20000) || isKeyDown(0x20000)) && scrollLine > 0) {
                scrollLine--;
            } else if ((containsKey(key, 0x20002) || isKeyDown(0x20002)) && scrollLine < maxScrollLine) {
                scrollLine++;
            }
            return;
        }
        int option = menuItems[selectedItem];
        int type = dataTable[559 + option * 4];
        int setting = dataTable[559 + option * 4 + 1];
        if (containsKey(key, 0x20000)) {
            moveSelection(-1);
        } else if (containsKey(key, 0x20002)) {
            moveSelection(1);
        } else if (containsKey(key, 0x30021)) {
            if (menuDepth > 0) {
                openMenu(menuFocus[menuDepth - 1], menuDepth - 1);
            } else if (inMenu) {
                resumeGame();
            } else {
                chooseOption(0, 3);
            }
        } else if (type == 5) {
            if (containsKey(key, 0x20004)) {
                adjustVolume(setting, -1);
            } else if (containsKey(key, 0x20006)) {
                adjustVolume(setting, 1);
            } else if (containsKey(key, 0x40008)) {
                adjustVolume(setting, 100);
            } else {
                return;
            }
            saveOptions();
        } else if (containsKey(key, 0x40008)) {
            chooseOption(type, setting);
        }
    }

    /**
     * Option types: 0 action, 1 submenu, 2 text page of a label, 3 custom page, 4 on/off of a
     * setting byte, 5 volume.
     */
    private static void chooseOption(int type, int setting) {
        switch (type) {
            case 0:
                if (setting == 0) {
                    newGame();
                } else if (setting == 1) {
                    resumeGame();
                } else if (setting == 2) {
                    inMenu = false;
                    screenMode = 0;
                    stopAllSounds();
                    openMenu(0, 0);
                } else {
                    menuState = 1;
                    openQuestion(22);
                }
                break;
            case 1:
                openMenu(setting, menuDepth + 1);
                break;
            case 2:
                openTextPage(labels[setting], -1);
                break;
            case 3:
                openTextPage(serializeRecords(0), setting);
                break;
            case 4:
                optionData[setting] = (byte) (optionData[setting] == 1 ? 0 : 1);
                if (setting == 0) {
                    applySoundSetting(1);
                }
                saveOptions();
                break;
            default:
                break;
        }
    }

    private static void resumeGame() {
        inMenu = false;
        gameRunning = true;
        clearKeys();
    }

    // ---- game flow ----

    private static void newGame() {
        levelIndex = 1;
        resetStageGrades();
        initGame();
        initQueue();
        initParticles();
        initPopups();
        resetScene();
        clearPopup();
        clearHold();
        resetCounters();
        inMenu = false;
        gameRunning = true;
        showStory();
        changeState(6);
    }

    /**
     * Starts the day levelIndex with its intro dialog.
     */
    private static void startDay() {
        setLocation((levelIndex - 1) / 12);
        resetIntro();
        initDay();
        changeState(1);
        openDialog(dayTable[4 * (levelIndex - 1) + 1], 0);
    }

    /**
     * The per-frame update of the screen shown in a running game.
     */
    private static void updateState() {
        if (screenMode == 6) {
            checkStory();
            // The story ends once its last picture was confirmed.
            if (storyDeadline != -1 && storyPicture != 407) {
                if (levelIndex <= 1) {
                    initMapScreen(1);
                    changeState(7);
                } else {
                    endGame();
                }
            }
        } else if (screenMode == 7) {
            updateMapScreen();
            if (mapEndTime != -1 && clock >= mapEndTime) {
                if (levelIndex > 48) {
                    changeState(1);
                    openDialog(0, 3);
                } else {
                    startDay();
                }
            }
        } else if (screenMode == 1) {
            if (holdId != -1) {
                int kind = holdId;
                releaseHold();
                if (holdId == -1) {
                    closeDialog(kind);
                }
                return;
            }
            updateBaker();
            updateDay();
            updateParticles();
            if (popupState >= 4) {
                updatePopup();
            }
            if (isDayOver()) {
                chargeLeftovers();
                openDialog(netIncome(), goalReachedTime >= 0 ? 1 : 2);
            }
        }
    }

    /**
     * Goes on after the dialog of the given kind was closed.
     */
    private static void closeDialog(int kind) {
        if (kind == 0) {
            if (levelIndex == 1 && optionData[5] == 0) {
                startTutorial();
                initDay();
            } else {
                showPopup(5, 0);
            }
        } else if (kind == 1) {
            levelIndex++;
            if (levelIndex > 48) {
                leaveShop();
            } else {
                initShopOffers();
                collectShopOffers();
                changeState(10);
            }
        } else if (kind == 2) {
            startDay();
        } else {
            showStory();
            changeState(6);
        }
    }

    private static void leaveShop() {
        clearShopOffers();
        initParticles();
        initMapScreen(levelIndex > 48 ? 0 : ((levelIndex - 1) % 12 == 0 ? 2 : 0));
        changeState(7);
    }

    private static void handleShopKey(int key) {
        if (containsKey(key, 0x20000) && shopCursor > 0) {
            shopCursor--;
        } else if (containsKey(key, 0x20002) && shopCursor < shopOfferCount) {
            shopCursor++;
        } else if (containsKey(key, 0x40008)) {
            if (shopCursor == shopOfferCount) {
                leaveShop();
                return;
            }
            int kind = shopOffers[3 * shopCursor];
            int level = shopOffers[3 * shopCursor + 1];
            int price = lookupUpgrade(kind, level, 1);
            if (goldBalance < price) {
                playSound(28, 1);
                return;
            }
            goldBalance -= price;
            applyUpgrade(kind, level);
            playSound(15, 1);
            collectShopOffers();
            if (shopCursor > shopOfferCount) {
                shopCursor = shopOfferCount;
            }
        }
    }

    /**
     * The game is over: a total that ranks is entered with a name, then the score table shows.
     */
    private static void endGame() {
        int score = goldBalance;
        if (loadedScoreSet != 0 || scoreTable == null) {
            loadRecords(0);
        }
        if (score > scoreTable[9]) {
            insertScoreEntry(0, runTextInput(labels[26], null, 0, 8), score, levelIndex - 1, 0, null);
        }
        gameRunning = false;
        inMenu = false;
        screenMode = 0;
        stopAllSounds();
        openMenu(0, 0);
        openTextPage(serializeRecords(0), 0);
    }

    // ---- painters ----

    private static void drawSoftKeys(int left, int right) {
        textColor = 0;
        graphics.setColor(0xFFFFFF);
        if (left >= 0) {
            drawMenuText(1024, labels[left], 2, 319, 36);
        }
        if (right >= 0) {
            drawMenuText(1024, labels[right], 238, 319, 40);
        }
    }

    /**
     * Scroll arrows between the soft-key labels.
     */
    private static void drawArrows(boolean up, boolean down) {
        int y = 319 - (getFontHeight(1024) >> 1);
        graphics.setColor(0x084070);
        if (up) {
            fillTriangle(112, y - 5, 106, y + 3, 118, y + 3);
        }
        if (down) {
            fillTriangle(128, y + 5, 122, y - 3, 134, y - 3);
        }
    }

    /**
     * Left and right arrows around a menu row of the given width that starts at y.
     */
    private static void drawSideArrows(boolean left, boolean right, int span, int y) {
        int mid = y + (getFontHeight(0) >> 1);
        graphics.setColor(0x084070);
        if (left) {
            fillTriangle(114 - (span >> 1), mid, 120 - (span >> 1), mid - 5, 120 - (span >> 1), mid + 5);
        }
        if (right) {
            fillTriangle(126 + (span >> 1), mid, 120 + (span >> 1), mid - 5, 120 + (span >> 1), mid + 5);
        }
    }

    /**
     * Menu backdrop: the page and, above the text that starts at y 91, the game's name.
     */
    private static void drawMenuBackdrop() {
        graphics.setColor(0xFDFDD2);
        graphics.fillRect(0, 0, 240, 320);
        fillGradientH(0, 0, 240, 80, 0xE5B73A, 0xFDFDD2, 8);
        fillGradientH(0, 319 - getFontHeight(1024), 240, getFontHeight(1024) + 1, 0xE5B73A, 0x8A5A1C, 4);
        textColor = 0x8A5A1C;
        graphics.setColor(0xFFFFFF);
        drawMenuText(1026, labels[0], 120, 40 - (getFontHeight(2) >> 1), 17);
    }

    private static void drawIntroScreen() {
        drawTiles(0);
        textColor = 0x8A5A1C;
        graphics.setColor(0xFFFFFF);
        drawMenuText(1026, labels[0], 120, 120, 17);
        if (blinkToggle) {
            drawMenuText(1024, labels[50], 120, 200, 17);
        }
    }

    private static void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int loaded = 0;
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                loaded++;
            }
        }
        graphics.setColor(0xE5B73A);
        graphics.drawRect(20, 220, 200, 8);
        graphics.fillRect(22, 222, 196 * loaded / images.length, 5);
        textColor = 0x8A5A1C;
        graphics.setColor(0xFFFFFF);
        drawMenuText(1026, labels[0], 120, 120, 17);
        drawMenuText(1024, labels[18], 120, 240, 17);
    }

    private static void drawNameEntry() {
        drawMenuBackdrop();
        graphics.setColor(0x084070);
        drawMenuText(0, labels[26], 120, 110, 17);
        int h = getFontHeight(1) + 6;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(30, 140, 180, h);
        graphics.setColor(0x084070);
        graphics.drawRect(30, 140, 180, h);
        textColor = 0xFFFFFF;
        drawMenuText(1, blinkToggle ? inputText + "_" : inputText, 36, 143, 20);
        drawSoftKeys(32, 27);
    }

    /**
     * Custom menu pages; page 0 is the high-score table laid out by openTextPage.
     */
    private static void drawMenuPage(int page) {
        graphics.setColor(0x084070);
        if (page == 0) {
            drawMenuText(1, labels[15], 120, 91 - getFontHeight(1) - 2, 17);
        }
        drawText(0, 7, 91, scrollLine);
        drawArrows(scrollLine > 0, scrollLine < maxScrollLine);
        drawSoftKeys(-1, 5);
    }

    /**
     * The upgrade shop between days: what can be bought, its price, the money, and a last
     * entry that goes on to the map.
     */
    private static void drawShopScreen() {
        drawGridBackground();
        int fh = getFontHeight(0);
        textColor = 0xFFFFFF;
        graphics.setColor(0x084070);
        drawMenuText(1, labels[29], 120, 40, 17);
        drawMenuText(0, labels[31], 44, 44 + fh, 20);
        drawMenuText(0, "" + goldBalance, 228, 44 + fh, 24);
        int y = 54 + 2 * fh;
        for (int i = 0; i <= shopOfferCount; i++) {
            graphics.setColor(i == shopCursor ? 0xC02020 : 0x084070);
            if (i == shopOfferCount) {
                drawMenuText(0, labels[38], 44, y, 20);
                break;
            }
            int kind = shopOffers[3 * i];
            int level = shopOffers[3 * i + 1];
            drawMenuText(0, labels[lookupUpgrade(kind, level, 2)], 44, y, 20);
            drawMenuText(0, "" + lookupUpgrade(kind, level, 1), 228, y, 24);
            y += fh + 2;
        }
        drawSoftKeys(4, 33);
    }

    /**
     * The band under the counter, below y 289, in the colour of the day's place.
     */
    private static void drawSceneFloor() {
        int[] colors = {0x8A5A1C, 0x2E6B8C, 0x3C2A4E, 0x6B4A2A};
        graphics.setColor(colors[currentLocation < 0 ? 0 : currentLocation]);
        graphics.fillRect(0, 289, 240, 31);
    }

    /**
     * The money, the open popup and the menu key over the playfield.
     */
    private static void drawSceneHud() {
        textColor = 0;
        graphics.setColor(0xFFFFFF);
        drawMenuText(1024, labels[31] + " " + goldBalance, 4, 4, 20);
        drawPopup();
        drawSoftKeys(-1, 33);
    }
}
