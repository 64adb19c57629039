import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] cells;
    public static int crcValue;
    public static int animTick;
    public static int counter;
    public static boolean useAlpha;
    public static final byte[] SOUND_TABLE_A;
    public static final byte[] chunkPlte;
    public static final byte[] chunkTrns;
    public static final byte[] spriteData;
    public static final byte[] SOUND_TABLE_E;
    public static short[][] levelMaps;
    public static boolean paletteLoaded;
    public static byte[] bufferF;
    public static byte[] bufferG;  // very large temp
    public static int colorType;
    public static boolean flagChannel2;
    public static int cameraX2;
    public static int frameHeight;
    public static byte[] bufferH;  // another large buffer
    public static int fontSize;
    public static Image[] images;
    public static int[] frameFlags;
    public static int rowStride;
    public static boolean[] soundReady;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static PlayerListener playerListener;
    public static int currentMusic;
    public static Sound[] sounds;
    public static int currentSound;
    public static boolean isSoundOn;
    public static Font fontSmall;
    public static Font fontMedium;
    public static Font fontLarge;
    public static Font fontTiny;
    public static int fontKey;
    public static int cursorY2;
    public static int pauseTimer;
    public static Graphics backBuffer;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int phase;
    public static int cursorRow;
    public static int clock;
    public static int accumulatedTime;
    public static boolean exitRequested;
    public static int coins;
    public static boolean paused;
    public static int mapCols;
    public static int playerScreenX;
    public static int goldBalance;
    public static int playerX;
    public static int playerY;
    public static int[] frameTimes;
    public static byte[] saveData;
    public static byte[] loadData;
    public static short[] dataTable;
    public static int[] hiscoreDates;
    public static boolean isShaking;
    public static boolean gameRunning;
    public static byte gameState;
    public static boolean busy;
    public static int countdownStart;
    public static DataInputStream resourceStream;
    public static Hashtable resourceCache;
    public static String[] labels;
    public static int[] bonusTable;
    public static boolean[] enemyAlive;
    public static boolean[] achievedFlags;
    public static int bonus;
    public static boolean fireHeld;
    public static Graphics graphics;
    public static boolean dragging;
    public static boolean needsRepaint;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean started;
    public static boolean loading;
    public static boolean loaded;
    public static boolean shown;
    public static boolean hidden;
    public static boolean stopped;
    public static GameMidlet host;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int combo;
    public static Object lock;
    public static boolean idle;
    public static boolean blinkOn;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean saveRequested;
    public static boolean repaintRequested;
    public static int difficulty;
    public static String playerName;
    public static int[] menuItems;
    public static int[] menuFocus;
    public static int[] colSizes;
    public static int jumpStartTime;
    public static int lastSelected;
    public static int cameraX;
    public static int flashTimer;
    public static int blinkTime;
    public static int attackPower;
    public static int maxLives;
    public static int elapsedMillis;
    public static int cursorPosition;
    public static int level2;
    public static int averageFrameTime;
    public static int bonusCount;
    public static int energy;
    public static int[] messageTable;
    public static String[] menuLabels;
    public static int ammo;
    public static int bossHp;
    public static int jumpHeight;
    public static int baseY;
    public static int[] textOffsets;
    public static String[] textLines;
    public static String[] textKeys;
    public static boolean textReady;
    public static int buttonX;
    public static int nextSpawn;
    public static int cursorY;
    public static int dragActive;
    public static int maxLineWidth;
    public static int coinCount;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static String dialogText;
    public static String lastMessage;
    public static boolean dialogVisible;
    public static int lineCount;
    public static int lineIndex;
    public static int pageIndex;
    public static int pageCount;
    public static byte[] mapData;
    public static byte[] tileData;
    public static boolean mapLoaded;
    public static boolean tilesLoaded;
    public static Random random;
    public static int[] scores;
    public static int scoreCount;
    public static String layoutText;
    public static int score;
    public static int[] levelScores;
    public static int level;
    public static int stage;
    public static int lives;
    public static int timeLeft;
    public static int timeLimit;
    public static int hitCount;
    public static int missCount;
    public static int killCount;
    public static int itemCount;
    public static int keyCount;
    public static int doorCount;
    public static int switchCount;
    public static int bestScore;
    public static int totalScore;
    public static byte[] collisionMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean mapScrolling;
    public static int viewCol;
    public static int viewRow;
    public static int viewCols;
    public static int viewRows;
    public static boolean mapDirty;
    public static int targetX;
    public static int targetY;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int deltaX;
    public static int deltaY;
    public static boolean moving;
    public static int moveStep;
    public static short[] layout;
    public static int layoutSize;
    public static int[] cellState;
    public static int[] cellOwner;
    public static short[] cellTable;
    public static boolean[] cellVisited;
    public static int[] cellValues;
    public static int cellCount;
    public static int selectedCell;
    public static int hoverCell;
    public static int lastCell;
    public static int[] mobX;
    public static int[] mobY;
    public static int[] mobType;
    public static int[] mobState;
    public static int[] mobTimer;
    public static int[] mobFrame;
    public static int[] mobDir;
    public static int[] mobSpeed;
    public static int[] mobHp;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemType;
    public static int[] itemState;
    public static int[] itemTimer;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectType;
    public static int[] effectTimer;
    public static int[] effectFrame;
    public static boolean mobsActive;
    public static int mobCount;
    public static int itemTotal;
    public static int effectCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static boolean spawning;
    public static int bulletCount;
    public static int bulletTimer;
    public static int shotDelay;
    public static int fireRate;
    public static int reloadTimer;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletDx;
    public static int[] bulletDy;
    public static int[] bulletType;
    public static int[] bulletLife;
    public static int[] bulletOwner;
    public static short[] pathTable;
    public static int pathLength;
    public static int pathIndex;
    public static int[] pathX;
    public static int[] pathY;
    public static int playerDx;
    public static int playerDy;
    public static int playerDir;
    public static int playerFrame;
    public static boolean playerJumping;
    public static boolean playerFalling;
    public static int playerHp;
    public static int playerMaxHp;
    public static int playerState;
    public static int playerTimer;
    public static int playerSpeed;
    public static int playerAnim;
    public static int playerAction;
    public static int invincibleTimer;
    public static int hurtTimer;
    public static int attackTimer;
    public static int attackRange;
    public static int defense;
    public static int experience;
    public static int nextLevelExp;
    public static int weaponLevel;
    public static int armorLevel;
    public static int potionCount;
    public static int bombCount;
    public static int shieldTimer;
    public static int powerTimer;
    public static boolean attacking;
    public static boolean hurt;
    public static boolean dead;
    public static int deathTimer;
    public static int respawnTimer;
    public static int gameOverTimer;
    public static boolean gameOver;
    public static int bossX;
    public static int bossY;
    public static int bossState;
    public static int bossTimer;
    public static int bossFrame;
    public static int bossDir;
    public static int bossAttack;
    public static int bossPhase;
    public static int bossMaxHp;
    public static int bossSpeed;
    public static boolean bossActive;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int shakePower;
    public static boolean shaking;
    public static int[] keyStates;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyHeld;
    public static int lastKey;
    public static int keyRepeat;
    public static int keyTimer;
    public static int keyDelay;
    public static short[] keyMap;
    public static boolean keysLocked;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuX;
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
    public static int frameCount;
    public static int lastFrameTime;
    public static int frameDelay;
    public static int fps;
    public static boolean running;
    private static boolean b1_yangjianadded;
    private static boolean b2_yangjianadded;
    private static boolean b3_yangjianadded;
    private static Graphics g_yangjianadded;
    public static boolean b4_yangjianadded;
    private static GameMidlet s_ya = null;
    private static boolean b_19_ya = false;
    private static boolean b_20_ya = false;

    static {
        b1_yangjianadded = true;
        b2_yangjianadded = true;
        b3_yangjianadded = false;
        g_yangjianadded = null;
        b4_yangjianadded = false;
        // Despite their names, these five arrays hold the PNG chunk types IHDR, PLTE, tRNS, IEND
        // and IDAT used by writeChunk.
        SOUND_TABLE_A = "IHDR".getBytes();
        chunkPlte = "PLTE".getBytes();
        chunkTrns = "tRNS".getBytes();
        spriteData = "IEND".getBytes();
        SOUND_TABLE_E = "IDAT".getBytes();
        paletteLoaded = false;
        bufferF = new byte[4096];
        bufferG = new byte[136260];
        bufferH = new byte[136260];
        images = new Image[429];
        // One slot per image, including transformed variants. frameFlags records the transform
        // chains.
        frameFlags = new int[429];
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String s, Object o) {}
        };
        isSoundOn = false;
        // Proportional bold fonts in small, medium and large sizes, plus a small plain system
        // font.
        fontSmall = Font.getFont(64, 1, 8);
        fontMedium = Font.getFont(64, 1, 0);
        fontLarge = Font.getFont(64, 1, 16);
        fontTiny = Font.getFont(0, 0, 8);
        cursorY2 = -1;
        pauseTimer = -1;
        backBuffer = null;
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 320;
        frameTimes = new int[4];
        resourceCache = null;
        labels = new String[317];
        bonusTable = new int[20];
        enemyAlive = new boolean[110];
        achievedFlags = new boolean[20];
        bonus = 0;
        dragging = false;
        lock = new Object();
        menuItems = new int[5];
        menuFocus = new int[5];
        colSizes = new int[8];
        textOffsets = new int[150];
        textLines = new String[150];
        textKeys = new String[150];
    }

    // CRC-32 lookup table used for the PNG chunk checksums
    private static void buildCrcTable() {
        cells = new int[256];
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
            cells[index] = c;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        if (cells == null) {
            buildCrcTable();
        }
        for (int i = 0; i < length; i++) {
            // The & 0xff after the XOR cancels the sign extension of negative bytes, so the table
            // index is always 0..255.
            crcValue = cells[(crcValue ^ data[i]) & 0xff] ^ crcValue >>> 8;
        }
    }

    private static void putIntAt(int pos, int value) {
        bufferF[pos] = (byte)(value >>> 24);
        bufferF[pos + 1] = (byte)(value >>> 16 & 0xff);
        bufferF[pos + 2] = (byte)(value >>> 8 & 0xff);
        bufferF[pos + 3] = (byte)(value & 0xff);
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            bufferG[animTick++] = data[i];
        }
    }

    private static void appendInt(int value) {
        bufferG[animTick++] = (byte)(value >>> 24);
        bufferG[animTick++] = (byte)(value >>> 16);
        bufferG[animTick++] = (byte)(value >>> 8);
        bufferG[animTick++] = (byte)value;
    }

    /**
     * Writes a PNG chunk into bufferG: length, type, the first length bytes of bufferF, and then
     * the CRC. The CRC covers only the type and the data, starts from all ones, and is inverted at
     * the end, as PNG requires.
     */
    private static void writeChunk(byte[] type, int length) {
        crcValue = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(bufferF, length);
        updateCrc(type, 4);
        updateCrc(bufferF, length);
        appendInt(~crcValue);
    }

    // Writes a PNG file to the start of bufferG from the raw frame at srcPos,
    // using uncompressed deflate blocks; returns the position after the pixels read.
    private static int encodePng(int srcPos) throws Exception {
        animTick = 0;
        byte[] signature;
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // flagChannel2 marks a quarter-turned frame, whose stored width and height are swapped.
        int width = flagChannel2 ? frameHeight : cameraX2;
        int height = flagChannel2 ? cameraX2 : frameHeight;
        int colorKind = colorType;
        putIntAt(0, width);
        putIntAt(4, height);
        bufferF[8] = 8;
        // colorType 255 marks a frame stored as 4-byte RGBA (PNG colour type 6). Any other value
        // indexes levelMaps and produces an 8-bit indexed PNG (colour type 3).
        useAlpha = colorKind == 255;
        if (useAlpha) {
            bufferF[9] = 6;
        }
        else {
            bufferF[9] = 3;
        }
        bufferF[10] = 0;
        bufferF[11] = 0;
        bufferF[12] = 0;
        writeChunk(SOUND_TABLE_A, 13);
        if (colorKind != 255) {
            for (int idx = 1; idx < levelMaps[colorKind].length; idx++) {
                short entry;
                // Palette entries are RGB565. Each channel is widened to 8 bits by repeating its
                // top bits, so red 31 becomes 248 + 7 = 255 and green 63 becomes 252 + 3 = 255.
                int red = (entry = levelMaps[colorKind][idx]) >> 11 & 0x1f;
                bufferF[idx * 3] = (byte)((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                bufferF[idx * 3 + 1] = (byte)((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                bufferF[idx * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }
            writeChunk(chunkPlte, levelMaps[colorKind].length * 3 + 3);
            // The one-entry tRNS chunk gives an alpha value only to palette index 0. All other
            // indices stay opaque.
            writeChunk(chunkTrns, 1);
        }
        // For a freshly loaded frame, srcPos equals fontSize, so rowStride is 0.
        rowStride = srcPos - fontSize;
        // zlib header bytes 0x78 0xDA, sent as a separate IDAT chunk. Decoders concatenate all
        // IDAT data, so splitting the stream across chunks is valid.
        bufferF[0] = 120;
        bufferF[1] = -38;
        writeChunk(SOUND_TABLE_E, 2);
        int sumLow = 1;
        int sumHigh = 0;
        int totalBytes;
        // Each row is one filter-type byte plus its pixels, so a 10x4 frame yields 11 * 4 = 44
        // units. RGBA pixels count once here but emit four bytes.
        int remaining = totalBytes = (width + 1) * height;
        int pixelIndex = 0;
        do {
            int blockLen = remaining;
            // Caps keep the 5-byte block header plus data inside the 4096-byte bufferF. Plain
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
                        int pix0 = bufferG[srcPos];
                        ++srcPos;
                        int pix1 = bufferG[srcPos];
                        ++srcPos;
                        int pix2 = bufferG[srcPos];
                        ++srcPos;
                        int pix3 = bufferG[srcPos];
                        ++srcPos;
                        if (pix3 < 0) {
                            pix3 += 256;
                        }
                        if (pix2 < 0) {
                            pix2 += 256;
                        }
                        if (pix1 < 0) {
                            pix1 += 256;
                        }
                        if (pix0 < 0) {
                            pix0 += 256;
                        }
                        // Source pixels are four bytes in blue, green, red, alpha order. They are
                        // written out as red, green, blue, alpha to match colour type 6.
                        bufferF[outIdx + 5] = (byte)pix2;
                        int tmpLow = sumLow + pix2;
                        int tmpHigh = sumHigh + tmpLow;
                        int modLow = tmpLow % 65521;
                        int modHigh = tmpHigh % 65521;
                        ++outIdx;
                        bufferF[outIdx + 5] = (byte)pix1;
                        int tmpLow2 = modLow + pix1;
                        int tmpHigh2 = modHigh + tmpLow2;
                        int modLow2 = tmpLow2 % 65521;
                        int modHigh2 = tmpHigh2 % 65521;
                        ++outIdx;
                        bufferF[outIdx + 5] = (byte)pix0;
                        int lowSum3 = modLow2 + pix0;
                        int highSum3 = modHigh2 + lowSum3;
                        sumLow = lowSum3 % 65521;
                        sumHigh = highSum3 % 65521;
                        ++outIdx;
                        value = pix3;
                    }
                    ++pixelIndex;
                    bufferF[outIdx + 5] = (byte)value;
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
                        value = bufferG[srcPos];
                        ++srcPos;
                    }
                    ++pixelIndex;
                    bufferF[outIdx + 5] = (byte)value;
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
                bufferF[0] = 1;
            }
            else {
                bufferF[0] = 0;
            }
            // LEN is little-endian, and NLEN is its ones' complement. For example, 4087 gives F7
            // 0F followed by 08 F0.
            bufferF[1] = (byte)(blockLen & 0xff);
            bufferF[2] = (byte)(blockLen >>> 8 & 0xff);
            bufferF[3] = (byte)(65535 - blockLen & 0xff);
            bufferF[4] = (byte)(65535 - blockLen >>> 8 & 0xff);
            writeChunk(SOUND_TABLE_E, blockLen + 5);
        } while (remaining > 0);
        // Adler-32 value (high sum << 16 | low sum), written big-endian in its own IDAT chunk
        // after the last block.
        putIntAt(0, (sumHigh << 16) + sumLow);
        writeChunk(SOUND_TABLE_E, 4);
        writeChunk(spriteData, 0);
        counter = animTick;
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
            levelMaps = new short[count][];
            for (int i = 0; i < count; ++i) {
                int n;
                if ((n = resourceStream.readByte()) < 0) {
                    n += 256;
                }
                levelMaps[i] = new short[n];
                // Entry 0 of every palette is never read from the resource and stays 0.
                for (int j = 1; j < n; ++j) {
                    levelMaps[i][j] = resourceStream.readShort();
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
        fontSize = srcOffset;
        for (int i = 0; i < count; ++i) {
            bufferH[i] = bufferG[i + srcOffset];
        }
    }

    // Copies the saved pixels back into bufferG mirrored horizontally and/or vertically
    private static void applyFilterA(boolean mirrorX, boolean mirrorY) {
        flagChannel2 = false;
        int step = 1;
        int skip = 0;
        int pos = fontSize + rowStride;
        int src = rowStride;
        if (mirrorX) {
            step = -1;
            pos += useAlpha ? (cameraX2 - 1) * 4 : cameraX2 - 1;
            if (!mirrorY) {
                skip = cameraX2 * 2;
            }
        }
        if (mirrorY) {
            pos += useAlpha ? cameraX2 * (frameHeight - 1) * 4 : cameraX2 * (frameHeight - 1);
            if (!mirrorX) {
                // With a mirror on Y only, writing starts on the last row. A skip of -2 * width
                // brings pos from the end of one row back to the start of the row above. Mirroring
                // both axes needs no skip, because the whole frame is then written backward in one
                // pass.
                skip = -cameraX2 * 2;
            }
        }
        for (int row = 0; row < frameHeight; ++row) {
            for (int col = 0; col < cameraX2; ++col) {
                bufferG[pos] = bufferH[src];
                if (useAlpha) {
                    bufferG[pos + 1] = bufferH[src + 1];
                    bufferG[pos + 2] = bufferH[src + 2];
                    bufferG[pos + 3] = bufferH[src + 3];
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

    // Copies the saved pixels back into bufferG turned by a quarter, swapping width and height
    private static void applyFilterB(boolean mirrorX, boolean mirrorY) {
        flagChannel2 = true;
        // These four byte moves swap two 16-bit fields at the start of the data held at fontSize.
        bufferG[fontSize] = bufferH[2];
        bufferG[fontSize + 1] = bufferH[3];
        bufferG[fontSize + 2] = bufferH[0];
        bufferG[fontSize + 3] = bufferH[1];
        int step = frameHeight;
        // After a column of cameraX2 steps, pos is cameraX2 * frameHeight further on. This skip
        // returns it to the top of the next column. For example, with width 3 and height 4, the
        // skip is -12 + 1 = -11.
        int rowSkip = -cameraX2 * frameHeight + 1;
        int pos = fontSize + rowStride;
        int src = rowStride;
        if (mirrorX && mirrorY) {
            step = -frameHeight;
            rowSkip = frameHeight * cameraX2 - 1;
            pos += useAlpha ? (cameraX2 * frameHeight - 1) * 4 : cameraX2 * frameHeight - 1;
        }
        else if (mirrorX) {
            rowSkip = -frameHeight * cameraX2 - 1;
            pos += useAlpha ? (frameHeight - 1) * 4 : frameHeight - 1;
        }
        else if (mirrorY) {
            rowSkip = frameHeight * cameraX2 + 1;
            step = -frameHeight;
            pos += useAlpha ? frameHeight * (cameraX2 - 1) * 4 : frameHeight * (cameraX2 - 1);
        }
        for (int row = 0; row < frameHeight; ++row) {
            for (int col = 0; col < cameraX2; ++col) {
                bufferG[pos] = bufferH[src];
                if (useAlpha) {
                    bufferG[pos + 1] = bufferH[src + 1];
                    bufferG[pos + 2] = bufferH[src + 2];
                    bufferG[pos + 3] = bufferH[src + 3];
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
        for (int k = 0; k < rowStride; ++k) {
            bufferG[k + fontSize] = bufferH[k];
        }
        // Modes 2, 4 and 5 mirror (2 flips both axes). Modes 1, 3, 6 and 7 turn the frame by a
        // quarter. Any other mode re-encodes the frame unchanged.
        switch (mode) {
        case 1: 
            applyFilterB(true, false);
            break;

        case 2: 
            applyFilterA(true, true);
            break;

        case 3: 
            applyFilterB(false, true);
            break;

        case 4: 
            applyFilterA(true, false);
            break;

        case 5: 
            applyFilterA(false, true);
            break;

        case 6: 
            applyFilterB(false, false);
            break;

        case 7: 
            applyFilterB(true, true);
            break;

        default: 
            break;
        }
        encodePng(fontSize);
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
            cameraX2 = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            colorType = resourceStream.readUnsignedByte();
            int pixelCount = (colorType == 255 ? cameraX2 * 4 : cameraX2) * frameHeight;
            int bufPos;
            // The raw pixels are read into the tail of bufferG, one byte short of its end. The PNG
            // is then written from the front and can grow toward them without overwriting pixels
            // it has not consumed yet. For example, a 10x4 RGBA frame occupies 160 bytes starting
            // at 136099.
            readFully(bufPos = 136260 - pixelCount - 1, pixelCount, bufferG);
            flagChannel2 = false;
            // The raw pixels are also kept in bufferH, because each transform rebuilds its source
            // in bufferG from this copy after the previous PNG has overwritten it.
            copyRawRows(bufPos, pixelCount);
            encodePng(bufPos);
            images[index] = createImage(bufferG, 0, counter);
            byte flagByte;
            int flagCount;
            if ((flagCount = (flagByte = resourceStream.readByte()) & 0xf) > 0) {
                int[] extras = new int[flagCount];
                for (int k = 0; k < flagCount; ++k) {
                    extras[k] = resourceStream.readByte();
                }
                for (int k = 0; k < flagCount; ++k) {
                    applyTransform(extras[k]);
                    images[index + 1] = createImage(bufferG, 0, counter);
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

    private static void drawFrameTransformed(int frame, int x, int y, int flag, int transform) {
        int frameW = getFrameWidth(frame);
        int frameH = getFrameHeight(frame);
        // Transforms 1, 3, 6 and 7 are the quarter-turn variants made by applyFilterB, so the
        // drawn size has width and height swapped.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = frameW;
            frameW = frameH;
            frameH = tmp;
        }
        int drawX = x - scaleByFlag1(flag, frameW);
        int drawY = y - scaleByFlag2(flag, frameH);
        int frameIndex = findFrameIndex(frame, transform);
        graphics.drawImage(images[frameIndex], drawX, drawY, 0);
    }

}
