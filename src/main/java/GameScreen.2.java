import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen

extends GameCanvas implements Runnable {

    public static int[] cells;
    public static int accumulatedTime;
    public static int elapsedMillis;
    public static final byte[] SOUND_TABLE_A;
    public static final byte[] SOUND_TABLE_D;
    public static final byte[] SOUND_TABLE_E;
    public static boolean paletteLoaded;
    public static byte[] bufferF;
    public static byte[] bufferG;
    public static int bufferHead;
    public static boolean channelFlag;
    public static int cursorRow;
    public static byte[] bufferH;
    public static boolean[] frameLoaded;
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
    public static int elapsedTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] frameTimes;
    public static byte[] saveData;
    public static byte[] loadData;
    public static short[] dataTable;
    public static int[] hiscoreDates;
    public static boolean initialized;
    public static byte defaultInitial;
    public static boolean fullScreen;
    public static int bossHp;
    public static DataInputStream resourceStream;
    public static String[] labels;
    public static Graphics graphics;
    public static boolean gameRunning;
    public static boolean inLoadingState;
    public static boolean busy;
    public static boolean fireHeld;
    public static boolean dragging;
    public static GameScreen instance;
    public static int animTick;
    public static boolean hasExitOption;
    public static boolean hitFlag;
    public static boolean exitRequested;
    public static int earnedGold;
    public static int earnedMoney;
    public static int combo;
    public static int coins;
    private static boolean b2_yangjianadded;
    private static boolean b3_yangjianadded;
    private static Graphics g_yangjianadded;
    private static boolean exitMenuFlag = false;
    private static boolean continueMenuFlag = false;

    public final void hideNotify() {
        if (hasExitOption && !hitFlag) {
            instance.keyPressed(dataTable[18] - 50);
        }
        dragging = true;
        stopAllSounds();
        if (gameRunning) {
            restartGame();
        }
        busy = true;
    }

    public final void showNotify() {
        clearKeys();
        dragging = true;
        fireHeld = true;
        if (hasExitOption && !hitFlag) {
            instance.keyPressed(dataTable[18] - 50);
        }
        busy = false;

    }

    private static Hashtable readRecords(RecordStore store) {
        Hashtable records = new Hashtable();

        DataInputStream data;
        int id;
        try {
            byte[] merged = store.getRecord(1);
            if (merged != null) {
                data = new DataInputStream(
                        new ByteArrayInputStream(merged));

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
                ByteArrayOutputStream outout = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(outout);

                // The fresh index holds only the terminator, so readRecords on it returns an empty
                // table; the "foo" name after it is never read. Being the first record added, it
                // takes record id 1, which readRecords and writeRecords both assume.
                dataOut.writeInt(Integer.MAX_VALUE);
                dataOut.writeUTF("foo");
                byte[] d = outout.toByteArray();
                store.addRecord(d, 0, d.length);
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

            byte[] merged = out.toByteArray();
            // An empty store has no record 1 yet, so the index is added to become record 1;
            // otherwise it overwrites record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(merged, 0, merged.length);

            } else {
                store.setRecord(1, merged, 0, merged.length);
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
    private static int scaleByFlag1(int flags, int value) {
        if ((flags & 1) != 0) {
            return value >> 1;
        } else {
            return (flags & 8) != 0 ? value : 0;
        }
    }

    /**
     * Same scheme as scaleByFlag1 with bits 2 and 32.
     */
    private static int scaleByFlag2(int flags, int value) {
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
            String ostr = "更多游戏";

            b3_yangjianadded = false;

            // This path draws on g_yangjianadded, not graphics, and puts back its font and color
            // so the following draw calls are unchanged.
            Font font = g_yangjianadded.getFont();
            g_yangjianadded.setFont(Font.getFont(0, 0, 8));
            int oldColor = g_yangjianadded.getColor();
            g_yangjianadded.setColor(16777050);
            g_yangjianadded.drawString(ostr, dx - 1, dy, anchor);
            g_yangjianadded.drawString(ostr, dx, dy - 1, anchor);
            g_yangjianadded.drawString(ostr, dx + 1, dy, anchor);
            g_yangjianadded.drawString(ostr, dx, dy + 1, anchor);
            g_yangjianadded.setColor(16721189);
            g_yangjianadded.drawString(ostr, dx, dy, anchor);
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
                return fontSmall.getHeight() + 0;
            case 1:
                return fontMedium.getHeight() + 0;
            case 2:
                return fontLarge.getHeight() + 0;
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

            int nx1 = 0;
            int nx2 = 0;

            for (int i = y1; i < y2; ++i) {
                drawHLine(x1 + (nx1 >> 8), i, x1 + (nx2 >> 8));
                nx1 += dx12;
                nx2 += dx13;
            }

            // The long edge keeps its accumulator across both halves; only the short edge restarts
            // from x2.
            nx1 = 0;

            for (int i = y2; i < y3; ++i) {
                // The long edge's offset is still taken from x1, because nx2 has been running
                // since row y1.
                drawHLine(x2 + (nx1 >> 8), i, x1 + (nx2 >> 8));
                nx1 += dx23;
                nx2 += dx13;
            }

        }
    }

    private static void initTiming() {
        startTime = (int) System.currentTimeMillis();
        gameTime = 0;
        elapsedTime = 0;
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
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        int delta = elapsedTime - previousTime;

        // frameTimes keeps the last four timestamps, oldest first.
        for (int i = 0; i < 3; ++i) {
            frameTimes[i] = frameTimes[i + 1];
        }

        frameTimes[3] = elapsedTime;
        if (sampleCount < 4) {
            ++sampleCount;
        }

        if (sampleCount > 1) {
            // Average frame time over the stored samples; e.g. timestamps 100, 150, 200, 250 with
            // four samples give (250 - 100) / 3 = 50.
            averageFrameTime = (elapsedTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }

        frameDelta = gameTime;
        // gameTime moves forward by the average frame, then a quarter of the gap to real time, so
        // it follows the clock smoothly; e.g. gameTime 200 with average 50 and real time 270 gives
        // 250, then 250 + (20 >> 2) = 255.
        gameTime += averageFrameTime;
        gameTime += elapsedTime - gameTime >> 2;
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
        saveData = loadResource("ropt");
        // Stored options must be exactly 8 bytes; anything else is replaced with defaults: byte 0
        // set to 1, rest zero.
        if (saveData == null || saveData.length != 8) {
            saveData = new byte[8];
            for (int i = 0; i < 8; ++i) {
                saveData[i] = 0;
            }

            saveData[0] = 1;
            saveData[1] = 0;
        }

        // Byte 1 is moved into defaultInitial and cleared in saveData, so the next save writes it
        // as 0.
        defaultInitial = saveData[1];
        saveData[1] = 0;
    }

    private static void saveOptions() {
        String name = "ropt";
        storeResource(name, saveData);
    }

    private static void loadResources() {
        try {
            // Resource "i" is read in this fixed order: 30 bytes, 651 shorts, 64 ints. The sound
            // code indexes loadData, dataTable and hiscoreDates from it, so the order must match
            // the file.
            openResource("i", 0L);
            loadData = new byte[30];
            readFully(0, 30, loadData);
            dataTable = new short[651];

            for (int i = 0; i < 651; ++i) {
                dataTable[i] = resourceStream.readShort();
            }

            hiscoreDates = new int[64];

            for (int i = 0; i < 64; ++i) {
                hiscoreDates[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ignored) {
        }

    }

    private static void drawCurrentScreen() {
        if (inLoadingState) {
            if (fullScreen) {
                String list = labels[18];

                // Shows one to three dots, going round with bossHp on each draw.
                for (int i = 0; i < 1 + bossHp % 3; ++i) {
                    list = new StringBuffer().append(list).append(".").toString();
                }

                ++bossHp;
                // Box size comes from the label with three dots, so it stays the same while the
                // dot count changes.
                int textW = textWidth(0, new StringBuffer().append(labels[18]).append("...").toString());
                int dw = textW + (textW >> 2);
                int dh = fontSmall.getHeight() + 0;
                int dy = 160 - (dh >> 1) - dh;
                graphics.setColor(0);
                // A black box moved one pixel left and two down sits under the filled box as a
                // shadow.
                graphics.fillRect(120 - (dw >> 1) - 1, dy + 2, dw, dh << 1);
                graphics.setColor(7446955);
                graphics.fillRect(120 - (dw >> 1), dy, dw, dh << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (dw >> 1), dy, dw, dh << 1);
                drawMenuText(0, list, 120 - (textWidth(0,
                        new StringBuffer().append(labels[18]).append("...").toString()) >> 1), 160, 36);
                fullScreen = false;
            } else {
                drawLoadingScreen();

            }
        } else if (exitRequested) {
            drawNameEntry();

        } else if (!gameRunning) {
            drawMenu();
        } else {
            refreshStats();
        }

    }

    private static void updateFrame(int step, int progress) {
        if (initialized) {
            updateTiming();
            checkTimeout();
            dragging = true;

        }

    }

    private static void showLoading() {
        fullScreen = true;
        redraw();
    }

    private static void loadSoundGroup(int id) {
        if (!hasSoundFx) {
            initSound();
        }

        if (!frameLoaded[id]) {
            short start = dataTable[461 + id];
            short size = dataTable[459 + id];

            openResource("s", hiscoreDates[4 + start]);

            for (int i = start; i < start + size; ++i) {
                updateFrame(3, i);
                byte soundType = loadData[0 + i];
                int soundSize = hiscoreDates[34 + i];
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
            frameLoaded[id] = true;
        }
    }

    private static void initSound() {
        frameLoaded = new boolean[2];
        players = new Player[6];
        currentMusic = -1;
        sounds = new Sound[12];
        currentSound = -1;

        for (int i = 0; i < 2; ++i) {
            frameLoaded[i] = false;
        }

        hasSoundFx = true;
    }

    private static void playSound(int index, int loopCount) {
        byte type = loadData[0 + index];
        // Nothing plays when saveData[0] (sound on) is 0 or the sound's type is 0.
        if (saveData[0] != 0 && type != 0) {
            stopAllSounds();
            short slot = dataTable[463 + index];
            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 ||
                    type == 15) {
                if (currentMusic != -1) {
                    stopSound(currentMusic);
                }

                try {
                    setPlayerVolume(saveData[1], slot);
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
        short i = dataTable[463 + index];
        byte type = loadData[0 + index];
        // A sound is stopped only if it is the one recorded as current, so stopping another index
        // does nothing.
        if ((type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && index == currentMusic) {
            currentMusic = -1;

            try {
                players[i].stop();
            } catch (Exception ignored) {
            }
        }

        if (type == 2 && index == currentSound) {
            currentSound = -1;

            try {
                sounds[i].stop();
            } catch (Exception ignored) {
            }
        }

    }

    private static void stopSoundGroup(int group) {
        if (frameLoaded[group]) {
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
                volumeControl = (VolumeControl) ((Controllable) players[index])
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
}
