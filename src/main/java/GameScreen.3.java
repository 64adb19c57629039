import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] sharedValues;
    public static int state;
    public static int nextState;
    public static byte[] resourceBytes;
    public static int levelIndex;
    public static int stageIndex;
    public static int scoreValue;
    public static byte[] levelBytes;
    public static int livesValue;
    public static Image[] images;
    public static VolumeControl volumeControl;
    public static Player[] players;
    public static int soundIndex;
    public static boolean loaded;
    public static Font defaultFont;
    public static Font titleFont;
    public static int textColor;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKeyCode;
    public static int currentTime;
    public static boolean inputChanged;
    // [0] sound on/off, [1] volume (0..64)
    public static byte[] audioData;
    public static short[] menuOptions;
    public static boolean layoutPending;
    public static String[] texts;
    public static boolean[] flags;
    public static boolean repaintPending;
    public static Graphics graphics;
    public static boolean frameReady;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream recordDataOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadReader;
    public static boolean inMenu;
    public static boolean gameRunning;
    public static boolean busy;
    public static boolean firstFrame;
    public static boolean fullRepaint;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int frameDelay;
    public static boolean idle;
    public static boolean hasExitOption;
    public static boolean detailActive;
    public static int elapsedTime;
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
    public static int recordId;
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
    // Text-entry state.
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
    public static int[] messageTable;
    public static int messageIndex;
    public static String lastMessage;
    public static int highlightedMessage;
    public static int introTimer;
    public static int statusTimer;
    public static int clock;
    private static boolean introPending;
    public static boolean introDone;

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
            introDone = true;
        }
        setClip(0, 0, 240, 320);
        if (detailActive) {
            drawStatusBar();
            graphics.setColor(0x084070);
            // The detail view shows whole pages, so it starts at textPage * rowsPerPage.
            drawText(0, 7, 91, textPage * rowsPerPage);
            drawArrows(textPage > 0, textPage < pageCount - 1);
            drawLabels(1, 2);
            return;
        }
        if (hasExitOption) {
            drawIntroScreen();
            drawLabels(51, -1);
            return;
        }
        idle = true;
        drawStatusBar();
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
                    short type = menuOptions[559 + base];
                    short setting = menuOptions[559 + (base + 1)];
                    short disabled = menuOptions[559 + (base + 2)];
                    short textId = menuOptions[559 + (base + 3)];
                    String name = texts[textId];
                    int color = 0x084070;
                    if (type == 4) {
                        String prefix = name + " : ";
                        // The on/off text shows only when the setting byte is exactly 1.
                        if (audioData[setting] == 1) {
                            name = prefix + texts[9];
                        } else {
                            name = prefix + texts[10];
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
                        x = (barX = 120 - ((w = textWidth(0, name)) + getItemWidth() >> 1) + w) - (w >> 1);
                        if (setting == 0) {
                            drawVolumeBar(barX, y, getItemWidth(), getFontHeight(0), audioData[1]);
                        } else {
                            drawVolumeBar(barX, y, getItemWidth(), getFontHeight(0), audioData[setting]);
                        }
                    }
                    if (disabled == 1) {
                        color = 0xAAAAAA;
                    } else if (item == selectedItem) {
                        color = 0x084070;
                        if (type == 4) {
                            leftLabel = 6;
                        } else if (type == 5) {
                            if (setting == 0) {
                                leftLabel = audioData[1] != 0 ? 10 : 9;
                            } else {
                                leftLabel = audioData[setting] != 0 ? 10 : 9;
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
                        drawScrollBars(true, true,
                                textWidth(0, texts[menuOptions[559 + ((base >> 2) * 4 + 3)]] + (type == 5 ? " : " : ""))
                                        + (type == 5 ? getItemWidth() : 1) + 2 + 3, y);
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
                drawLabels(leftLabel, rightLabel);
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
                drawLabels(-1, rightLabel);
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
            byte oldValue = audioData[1];
            // A step of 100 toggles between mute and full volume. Any other step moves by 8 and
            // wraps past either end, so 64 + 8 goes to 0 and 0 - 8 goes to 64.
            if (step == 100) {
                if (audioData[1] > 0) {
                    audioData[1] = 0;
                } else {
                    audioData[1] = 64;
                }
            } else if (step > 0) {
                if ((audioData[1] += 8) > 64) {
                    audioData[1] = 0;
                }
            } else if ((audioData[1] -= 8) < 0) {
                audioData[1] = 64;
            }
            // The on/off byte always follows the volume, so a zero volume always means sound off.
            if (audioData[1] == 0) {
                audioData[0] = 0;
            } else {
                audioData[0] = 1;
            }
            // The sound key handler runs only when the volume crosses to or from zero. Steps that
            // change a nonzero level skip it.
            if ((audioData[1] == 0 && oldValue != 0) || (audioData[1] != 0 && oldValue == 0)) {
                handleSoundKey(1);
            }
            applySoundGain(audioData[1]);
        }
    }

    private static int getItemWidth() {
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
        if (recordId != recordSet || scoreTable == null) {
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
        recordId = recordSet;
        byte[] rawData;
        // The resource key is "420" followed by the record set number. The order is 50 ints and
        // then 20 UTF strings, the same order saveRecords writes.
        if ((rawData = loadResource("420" + recordId)) != null) {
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
        // A negative recordId means no set is selected, so nothing is saved.
        if (recordId < 0) {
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
            saved = storeResource("420" + recordId, rawData);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void resetDefaultRecords() {
        // fillDefaultRecords changes recordId, so the current value is put back afterwards. The
        // loop only covers set 0.
        int record = recordId;
        for (int i = 0; 1 > i; i++) {
            fillDefaultRecords(i);
        }
        recordId = record;
    }

    private static void fillDefaultRecords(int recordSet) {
        if (scoreTable == null) {
            scoreTable = new int[5 * 10];
            scoreNames = new String[2 * 10];
        }
        recordId = recordSet;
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
        if (recordId != recordSet) {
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
                updateLoading();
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
                int len;
                if ((len = textWidth(font, lines[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = len;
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
                int rds = lineAlign[i];
                int xBase = x;
                boolean drawValue = false;
                if (rds == -65535) {
                    rds = 20;
                    drawValue = true;
                }
                // Alignment bit 1 means centred, so x moves to the middle of the line. Bit 8 means
                // right-aligned, so x moves to the right end.
                if ((rds & 1) != 0) {
                    xBase = x + (lineWidth >> 1);
                }
                if ((rds & 8) != 0) {
                    xBase = x + lineWidth;
                }
                drawMenuText(font, lines[i], xBase, y, rds);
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
    private static void layoutTextBox(int font, String text, int x, int y, int w, int h, int apartX, int apartY, int border, boolean reset) {
        maxLineWidth = 0;
        layoutText(font, text, w - (apartX << 1), h - (apartY << 1), reset);
        boxX = x + apartX;
        boxY = y + apartY;
        boxWidth = w - (apartX << 1);
        boxHeight = h - (apartY << 1);
        textX = boxX;
        textY = boxY;
        int len;
        // Text shorter than the box is centred vertically.
        if ((len = lineCount * getFontHeight(font)) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (len >> 1);
        }
        if (border != 0) {
            // The box shrinks vertically only when the text fits on one page. Bits 4 and 8
            // together centre it. Bit 4 alone pins the box to the bottom, and bit 8 alone pins it
            // to the top.
            if (pageCount == 1) {
                int spareHeight = h - (apartY << 1) - len;
                if ((border & 4) != 0 && (border & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((border & 4) != 0) {
                    textY = boxY + boxHeight - len;
                    boxY = textY;
                    boxHeight = len;
                } else if ((border & 8) != 0) {
                    textY = boxY;
                    boxHeight = len;
                }
            }
            // Uses the widest line from this layout, because maxLineWidth is reset above. Bits 1
            // and 2 together shrink the box to that width and centre it. Either bit alone trims
            // half the spare width from one side.
            int spareWidth = w - (apartX << 1) - maxLineWidth;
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
        // The padding is added back, so the box bounds include apartX and apartY on each side.
        boxX -= apartX;
        boxY -= apartY;
        boxWidth += apartX << 1;
        boxHeight += apartY << 1;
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
        lastKeyTime = currentTime;
        // The game loop is paused while the player types, and its earlier state is restored on
        // exit.
        boolean oldRunning = gameRunning;
        gameRunning = false;
        clearKeys();
        firstFrame = true;
        fullRepaint = true;
        // Text given as the start value is replaced by the first edit key, through initTypedText.
        inputEdited = false;
        // Runs until input is confirmed or the game thread stops. Each pass waits while busy,
        // handles keys, then yields until a frame has been drawn.
        while (!inputDone && gameThread != null) {
            while (busy) {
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
            if (lastKey == digit && currentTime - lastKeyTime < 1000) {
                // When the cycle reaches the key's character count, it wraps to 0. Each press
                // replaces the last character instead of adding one.
                if (++keyCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                    keyCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) keyCharTable[keyCharOffsets[digit] + keyCycleIndex];
            } else if (lastKey != digit || currentTime - lastKeyTime >= 1000) {
                keyCycleIndex = 0;
                // At the length limit, a new character replaces the last one instead of making the
                // text longer.
                if (inputText.length() == maxInputLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) keyCharTable[keyCharOffsets[digit] + keyCycleIndex];
            }
            lastKeyTime = currentTime;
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
                inputChanged = true;
            }
            lastKeyTime = currentTime;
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

    private static void clearMessages() {
        messageTable = null;
        lastMessage = null;
        highlightedMessage = -1;
    }

    private static void initMessages() {
        messageIndex = 0;
        if (messageTable == null) {
            messageTable = new int[48];
        }
        for (int i = 0; i < 12; i++) {
            messageTable[i * 4 + 3] = 0;
        }
        lastMessage = null;
        highlightedMessage = -1;
    }

    private static void addMessage(int messageId, int time, int times) {
        messageTable[messageIndex * 4] = messageId;
        messageTable[messageIndex * 4 + 1] = time;
        messageTable[messageIndex * 4 + 2] = times;
        // Each message expires 900 clock units after it is added.
        messageTable[messageIndex * 4 + 3] = clock + 900;
        // There are 12 slots of 4 ints each, written as a ring, so the thirteenth message
        // overwrites the first.
        if (++messageIndex == 12) {
            messageIndex = 0;
        }
    }

    private static void postMessage(int messageId, int time, int times, String msg) {
        // Records the slot that is about to be written, before addMessage advances the index.
        highlightedMessage = messageIndex;
        addMessage(messageId, time, times);
        lastMessage = msg;
    }
}
