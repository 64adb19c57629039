import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static int[] intTable;
    public static int mainState;
    public static int subState;
    public static final byte[] constantBytes;
    public static short[][] shortTables;
    public static byte[] byteBuffer;
    public static int tickCount;
    public static Image[] images;
    public static PlayerListener playerListener;
    public static int loadStep;
    public static boolean paused;
    public static Font font;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static boolean redrawNeeded;
    public static int viewHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int[] textStarts;
    public static int[] textEnds;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static int lineCount;
    public static String[] labels;
    public static int[] lineWidths;
    public static boolean[] optionFlags;
    public static int optionIndex;
    public static boolean initialized;
    public static Graphics graphics;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean confirmOpen;
    public static boolean helpOpen;
    public static boolean gameOver;
    public static boolean levelDone;
    public static int waitTime;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static int[] bufferX;
    public static int[] bufferY;
    public static int[] bufferW;
    public static int[] bufferH;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int mapHeight;
    public static String[] messageLines;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int baseY;
    public static int bannerX2;
    public static int bannerY2;
    public static int gridLeft;
    public static int pageIndex;
    public static int gridTop;
    public static int gridWidth;
    public static int gridHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTimer;
    public static byte[] recordData;
    public static int scoreValue;
    public static int bestScore;
    public static int timeLeft;
    public static int timeLimit;
    public static int mapLeft;
    public static int animSpeed2;
    public static int flipState;
    public static int healthLeft;
    public static int screenMode;
    public static int attackTimer;
    public static int maxHealth;
    public static int transX;
    public static int animFrame2;
    public static int playerScreenX;
    public static int isBossActive;
    public static int hasDebtTrial;
    public static byte[] trialsStats;
    public static int dayPhase;
    public static int eventCode;
    public static int fadeTarget;
    public static int elapsedTime;
    public static boolean fadeActive;
    public static int stepCount;
    public static int previousSlot;
    public static int selectedSlot;
    public static int slotBoundary;
    public static boolean isBlinking;
    public static int animTimer;
    public static int animFrame;
    public static int slotGauge;
    public static int animSpeed;
    public static int dragStartX;
    public static int dragStartY;
    public static int lastSelected;
    public static int cursorSpot;
    public static boolean dragActive;
    public static short[] spotCoords;
    public static int noSlot;
    public static int[] cellState;
    public static int[] cellOwner;
    public static short[] cellTable;
    public static boolean[] slotUsed;
    public static int[] attackEnd;
    public static int cellX;
    public static int cellY;
    public static int cellTick;
    public static int emptySlot;
    public static int[] iconBase;
    public static int[] iconOffset;
    public static int[] dialogLines2;
    public static int[] chainLevels;
    public static int[] chainSteps;
    public static int[] chainTargets;
    public static int[] attackTarget;
    public static int[] attackBegin;
    public static int[] destLevels;
    public static int[] destSteps;
    public static int[] destTargets;
    public static int[] destStarts;
    public static int[] destEnds;
    public static int[] blastLevels;
    public static int[] blastTargets;
    public static int[] blastKinds;
    public static int[] blastBegin;
    public static int[] blastEnd;
    public static int[] bonusLevels;
    public static boolean boostActive;
    public static int blastDamage;
    public static int pendingCount;
    public static boolean hasBonus;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointCount;
    public static int bonusPoints2;
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int[] itemFlags;
    public static int[] colStarts;
    public static int[] colEnds;
    public static int[] colSizes;
    public static int[] colHeights;
    public static short[] itemTable;
    public static int holdUntil;
    public static int holdId;
    public static int difficulty2;
    public static boolean isBuildMode;
    public static int guildId;
    public static short[] extraTable;
    public static int levelIndex;
    public static int clock;
    public static int frameDelta;
    public static String resultText;

    // Sets up the level timers and records the medal for the level from the score.
    private static void initLevel(int key) {
        mapLeft = -1;
        animSpeed2 = clock;
        // Levels from 2 upward form groups of 12: levelIndex 27 gives transX 2 and animFrame2 1.
        // Level 1 gives transX 0 and animFrame2 -1, because Java division truncates toward zero.
        transX = (levelIndex - 2) / 12;
        animFrame2 = (levelIndex - 2) % 12;
        playerScreenX = 0;
        // This grows with the group. For transX 1 it is 240 * 131072 / 26 = 1209895. Mode 1
        // replaces it just below.
        healthLeft = transX * 240 * 131072 / 26;
        screenMode = key;
        if (key == 1) {
            flipState = clock;
            healthLeft = 3629686;
            isBossActive = 1;
            attackTimer = 225;
            maxHealth = 720;
            hasDebtTrial = 0;
        } else if (key == 2) {
            // Past level 48, mode 2 falls back to mode 0 with the same 5000 ms deadline as the
            // final branch.
            if (levelIndex > 48) {
                screenMode = 0;
                flipState = -1;
                mapLeft = clock + 5000;
            } else {
                // The deadline is 4200 ms after the current clock.
                flipState = clock + 1800 + 400 + 2000;
                isBossActive = 1;
            }
        } else {
            flipState = -1;
            mapLeft = clock + 5000;
        }
        // These run after the mode branches, so they overwrite the attackTimer and maxHealth
        // values that mode 1 sets.
        if (transX == 0) {
            attackTimer = 225;
        } else {
            attackTimer = 255;
        }
        if (transX < 3) {
            maxHealth = 705;
        } else {
            maxHealth = 698;
        }
        // Level 1 and mode 1 never write a stat. trialsStats must hold at least levelIndex - 1
        // entries.
        if (levelIndex > 1 && key != 1) {
            // Zero or below stores 0 and sets hasDebtTrial, 1 to 100 stores 1, and anything above
            // 100 stores 2.
            if (guildId <= 0) {
                trialsStats[levelIndex - 2] = 0;
                hasDebtTrial = 1;
            } else if (guildId <= 100) {
                trialsStats[levelIndex - 2] = 1;
            } else {
                trialsStats[levelIndex - 2] = 2;
            }
        }
    }

    private static void stampCancel() {
        mapLeft = clock;
    }

    private static void handleMenuInput(int keyState) {
        if (containsKey(keyState, 262152)) {
            stampCancel();
        }
        // Scrolling is bounded to pageIndex 0..mapHeight.
        if (isKeyDown(0x20000) && pageIndex > 0) {
            scrollOneItem(4);
        }
        if (isKeyDown(0x20002) && pageIndex < mapHeight) {
            scrollOneItem(2);
        }
    }

    private static void drawTiles(int offsetY) {
        for (int x = 0; x < 320; x += 26) {
            for (int y = offsetY; y < 240; y += 26) {
                // This skips rows that lie wholly above the screen when offsetY is negative. Tiles
                // are 26 pixels square.
                if (y + 26 < 0) continue;
                drawFrameTransformed(20, y, x, 20, 0);
            }
        }
    }

    private static void clearEventTimer() {
        dayPhase = 0;
    }

    private static void checkEvent() {
        // The -1 check must come first, because a disabled timer would otherwise always pass the
        // clock test.
        if (dayPhase != -1 && clock >= dayPhase) {
            advanceEvent();
        }
    }

    private static void drawDialog() {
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
        drawFrameTransformed(eventCode, 120, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2, 17, 0);
        graphics.setColor(16777200);
        // The box starts 1 pixel below the 145-pixel picture. Its geometry must match the one
        // passed to layoutTextBox in showPrompt, or the laid-out lines will not fit the drawn box.
        graphics.fillRect(7, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        graphics.drawRect(7, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 225, (319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4);
        graphics.setColor(0);
        drawText(gridLeft, baseY, bannerX2, pageIndex);
        drawLabels(30, 33);
        // The arrows show only while pageIndex lies inside 0..mapHeight; each arrow flag is passed
        // on separately.
        if (pageIndex > 0 || pageIndex < mapHeight) {
            drawArrows(pageIndex > 0, pageIndex < mapHeight);
        }
    }

    private static void showPrompt() {
        loadFrameGroup(07);
        String string;
        if (levelIndex <= 1) {
            // A dayPhase of -1 disables the timer in checkEvent, so this prompt waits for a key.
            dayPhase = -1;
            string = labels[35];
            eventCode = 406;
        } else {
            // This prompt advances by itself 3000 ms later.
            dayPhase = clock + 3000;
            string = labels[310];
            eventCode = 407;
        }
        // This uses the same box rectangle that drawDialog paints, with 2-pixel insets.
        layoutTextBox(0, string, 7, (319 - getFontHeight(1024)) / 2 - (145 + ((319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 145 + 1, 226, (319 - getFontHeight(1024) - 145 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15, true);
    }

    private static void advanceEvent() {
        // Event 407 moves on to 408 once and then stops the timer. Any other event sets dayPhase
        // to now, so the next checkEvent call advances it again at once.
        if (eventCode == 407) {
            eventCode = 408;
            dayPhase = -1;
        } else {
            dayPhase = clock;
        }
    }

    private static void handleGameInput(int keyState) {
        if (containsKey(keyState, 262152)) {
            advanceEvent();
        }
        if (isKeyDown(0x20000) && pageIndex > 0) {
            scrollOneItem(4);
        }
        if (isKeyDown(0x20002) && pageIndex < mapHeight) {
            scrollOneItem(2);
        }
    }

    private static void startFade(int n) {
        fadeTarget = n;
        elapsedTime = 0;
        // The fade starts inactive, so updateFade does not advance elapsedTime until fadeActive is
        // set.
        fadeActive = false;
    }

    private static void updateFade() {
        if (fadeActive) {
            elapsedTime += frameDelta;
        }
    }

    // Wraps n into the range [0, n2).
    private static int wrapIndex(int n, int n2) {
        while (n < 0) {
            n += n2;
        }
        while (n >= n2) {
            n -= n2;
        }
        return n;
    }

    private static void loadSlotTable() {
        spotCoords = loadShortChunk(0, 4014, 140, (short[]) null);
    }

    private static void selectSlot(int n) {
        selectedSlot = n;
        slotBoundary = emptySlot;
        slotGauge = 182;
        animTimer = 0;
        animFrame = clock + 5000;
        dragActive = false;
        // enterSlot sets cursorSpot and dragActive. The lines after it depend on that: dragActive
        // is cleared again, and the drag start is taken from the new spot.
        enterSlot(n);
        lastSelected = cursorSpot;
        // spotCoords holds x,y pairs per spot, scaled by 262144 / 26. A coordinate of 13 becomes
        // 131072.
        dragStartX = spotCoords[cursorSpot << 1] * 262144 / 26;
        dragStartY = spotCoords[(cursorSpot << 1) + 1] * 262144 / 26;
        isBlinking = false;
        animSpeed = 0;
    }

    private static int currentSlot() {
        // While a drag is active no slot counts as current.
        if (!dragActive) {
            return selectedSlot;
        }
        return noSlot;
    }

    private static boolean slotChanged() {
        if (slotBoundary != emptySlot) {
            return true;
        }
        return false;
    }

    private static boolean isSlotTimedOut() {
        // This is true only after more than 5000 ms with no boundary change, no blinking and a
        // current slot.
        if (clock - animTimer > 5000 && slotBoundary == emptySlot && !isBlinking && currentSlot() != noSlot) {
            return true;
        }
        return false;
    }

    /**
     * The pool has 18 slots. A cellState of -1 marks a slot as free.
     */
    private static void initSlots() {
        int n;
        noSlot = -1;
        cellState = new int[18];
        cellOwner = new int[18];
        slotUsed = new boolean[18];
        attackEnd = new int[18];
        for (n = 0; n < 18; ++n) {
            resetSlot(n);
        }
        cellTable = loadShortChunk(0, 3094, 280, (short[]) null);
    }

    private static int allocSlot(int n, int n2) {
        int n3 = 0;
        while (n3 < 18) {
            // This returns the first free slot, or -1 when all 18 are taken.
            if (cellState[n3] == -1) {
                resetSlot(n3);
                cellState[n3] = n;
                cellOwner[n3] = n2;
                return n3;
            }
            ++n3;
        }
        return -1;
    }

    private static void resetSlot(int n) {
        cellState[n] = -1;
        cellOwner[n] = -1;
        slotUsed[n] = false;
        attackEnd[n] = -1;
    }

    private static int findSlot(int n, int n2) {
        int n3 = 0;
        while (n3 < 18) {
            if (cellState[n3] == n && cellOwner[n3] == n2) {
                return n3;
            }
            ++n3;
        }
        // noSlot is -1, so a miss looks the same as a failed allocSlot.
        return noSlot;
    }

    // Each cell table record holds 7 shorts; the first two are its key.
    private static int lookupCell(int n, int n2, int n3) {
        int n4 = 0;
        while (n4 < cellTable.length) {
            if (cellTable[n4] == n && cellTable[n4 + 1] == n2) {
                switch (n3) {
                    case 0: {
                        // Field 0 is scaled by 1000. The other fields are returned raw. An unknown
                        // field number, or a key that is not found, gives -1.
                        return cellTable[n4 + 2] * 1000;
                    }
                    case 1: {
                        return cellTable[n4 + 3];
                    }
                    case 2: {
                        return cellTable[n4 + 4];
                    }
                    case 3: {
                        return cellTable[n4 + 5];
                    }
                    case 4: {
                        return cellTable[n4 + 6];
                    }
                }
                return -1;
            }
            n4 += 7;
        }
        return -1;
    }

    private static void resetPosition() {
        cellX = 2;
        cellY = 2;
        cellTick = 0;
    }

    private static void movePosition(int n, int n2) {
        cellX += n;
        // Positions wrap on a 5 by 5 grid: x 4 plus 1 becomes 0.
        cellX = wrapIndex(cellX, 5);
        cellY += n2;
        cellY = wrapIndex(cellY, 5);
        cellTick = clock;
    }

    private static int findPosition() {
        int n = 0;
        while (n < 18) {
            if (cellX == getKindCategory(n) && cellY == getKindWeight(n)) {
                return n;
            }
            ++n;
        }
        return noSlot;
    }

    private static void initPairs() {
        emptySlot = -1;
        // There are 50 pairs, two entries each, stored at n*2 and n*2+1. A pair is free when its
        // first iconBase entry is -1.
        iconBase = new int[100];
        iconOffset = new int[100];
        dialogLines2 = new int[100];
        int n = 0;
        while (n < 50) {
            resetPair(n);
            ++n;
        }
    }

    private static int allocPair(int n) {
        int n2 = 0;
        while (n2 < 50) {
            if (iconBase[n2 * 2 + 0] == -1) {
                resetPair(n2);
                iconBase[n2 * 2 + 0] = n;
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    private static void resetPair(int n) {
        int n2 = 0;
        while (n2 < 2) {
            iconBase[n * 2 + n2] = -1;
            iconOffset[n * 2 + n2] = -1;
            dialogLines2[n * 2 + n2] = -1;
            ++n2;
        }
    }

    private static boolean pairsEqual(int n, int n2) {
        int n3 = 0;
        while (n3 < 2) {
            if (iconBase[n * 2 + n3] != iconBase[n2 * 2 + n3] || iconOffset[n * 2 + n3] != iconOffset[n2 * 2 + n3] || dialogLines2[n * 2 + n3] != dialogLines2[n2 * 2 + n3]) {
                return false;
            }
            ++n3;
        }
        return true;
    }

    private static int countPairItems(int n) {
        int n2 = 0;
        int n3 = 0;
        while (n3 < 2) {
            if (iconBase[n * 2 + n3] != -1) {
                ++n2;
            }
            ++n3;
        }
        return n2;
    }

    /**
     * This copies pair n2's first entry into pair n's second entry, then clears all of n2.
     */
    private static void movePair(int n, int n2) {
        iconBase[n * 2 + 1] = iconBase[n2 * 2 + 0];
        iconOffset[n * 2 + 1] = iconOffset[n2 * 2 + 0];
        dialogLines2[n * 2 + 1] = dialogLines2[n2 * 2 + 0];
        resetPair(n2);
    }

    private static void initSources() {
        chainLevels = new int[3];
        chainSteps = new int[3];
        chainTargets = new int[3];
        attackTarget = new int[3];
        attackBegin = new int[3];
        int n = 0;
        while (n < 3) {
            resetSource(n);
            ++n;
        }
    }

    private static int setSource(int n, int n2) {
        // Sources, destinations and keys are fixed-index records. The set methods overwrite index
        // n whether or not it is in use, and return n.
        resetSource(n);
        chainLevels[n] = n2;
        return n;
    }

    private static void resetSource(int n) {
        chainLevels[n] = -1;
        // This relies on emptySlot, which initPairs sets to -1. initGame therefore calls initPairs
        // before initSources, initDests, initKeys and initItems.
        chainSteps[n] = emptySlot;
        chainTargets[n] = emptySlot;
    }

    private static void initDests() {
        destLevels = new int[3];
        destSteps = new int[3];
        destTargets = new int[3];
        destStarts = new int[3];
        destEnds = new int[3];
        int n = 0;
        while (n < 3) {
            resetDest(n);
            ++n;
        }
    }

    private static int setDest(int n, int n2) {
        resetDest(n);
        destLevels[n] = n2;
        return n;
    }

    private static void resetDest(int n) {
        destLevels[n] = -1;
        destSteps[n] = emptySlot;
        destTargets[n] = -1;
    }

    private static void initKeys() {
        blastLevels = new int[2];
        blastTargets = new int[2];
        blastKinds = new int[4];
        blastBegin = new int[2];
        blastEnd = new int[2];
        int n = 0;
        while (n < 2) {
            resetKey(n);
            ++n;
        }
    }

    private static int setKey(int n, int n2) {
        resetKey(n);
        blastLevels[n] = n2;
        return n;
    }

    private static void resetKey(int n) {
        blastLevels[n] = -1;
        blastTargets[n] = emptySlot;
        blastKinds[n] = -1;
    }

    /**
     * An unset link gives 1, and a set link gives its level plus 2.
     */
    private static int linkState(int n) {
        if (bonusLevels[n] == -1) {
            return 1;
        }
        return 2 + bonusLevels[n];
    }

    private static void initLinks() {
        bonusLevels = new int[2];
        int n = 0;
        while (n < 2) {
            resetLink(n);
            ++n;
        }
    }

    private static int setLink(int n, int n2) {
        bonusLevels[n] = n2;
        return n;
    }

    private static void resetLink(int n) {
        bonusLevels[n] = -1;
    }

    private static void clearPending() {
        boostActive = false;
    }

    private static int resetPendingFlag() {
        boostActive = false;
        return 0;
    }

    private static void resetPendingId() {
        blastDamage = -1;
        pendingCount = 0;
    }

    private static int setPendingId(int n) {
        blastDamage = n;
        pendingCount = 0;
        hasBonus = false;
        return 0;
    }

    private static void clearPendingId() {
        blastDamage = -1;
    }

    private static void resetWait() {
        checkpointX = 0;
        checkpointY = emptySlot;
    }

    private static int beginWait() {
        checkpointX = 0;
        checkpointY = emptySlot;
        return 0;
    }

    private static void markInput() {
        checkpointCount = emptySlot;
    }

    private static boolean hasInput() {
        if (checkpointCount != emptySlot) {
            return true;
        }
        return false;
    }

    private static int markInputValue() {
        checkpointCount = emptySlot;
        return 0;
    }

    private static void clearBonusPoints() {
        bonusPoints2 = 0;
    }

    private static int setBonus(int n) {
        bonusPoints2 = n;
        return 0;
    }

    private static void resetBonusPoints() {
        bonusPoints2 = 0;
    }

    private static int countActiveItems() {
        int n = 0;
        int n2 = 0;
        while (n2 < 4) {
            if (itemCounts[n2] != 0) {
                ++n;
            }
            ++n2;
        }
        return n;
    }

    // Fades from 255 at the item's start time to 0 at its end time.
    private static int computeAlpha(int n, int n2) {
        // In build mode at difficulty2 of 21 or less, items stay fully opaque.
        if (isBuildMode && difficulty2 <= 21) {
            return 255;
        }
        // The result fades from 255 at colStarts to 0 at colEnds. For start 0, end 1000 and time
        // 500: 255 - 128000 / 1000 = 127. The start and end must differ, or the division has no
        // value.
        int n3 = 255 - (n2 - colStarts[n] << 8) / (colEnds[n] - colStarts[n]);
        if (n3 < 0) {
            n3 = 0;
        }
        if (n3 > 255) {
            n3 = 255;
        }
        return n3;
    }

    private static void initItems() {
        itemIds = new int[4];
        itemCounts = new int[4];
        itemFlags = new int[4];
        colStarts = new int[4];
        colEnds = new int[4];
        colHeights = new int[4];
        colSizes = new int[4];
        itemTable = loadShortChunk(0, 3374, 640, (short[]) null);
        int n = 0;
        while (n < 4) {
            resetItem(n);
            ++n;
        }
    }

    private static int allocItem(int n) {
        int n2 = 0;
        while (n2 < 4) {
            // A slot is free when its count is 0. The result is -1 when all 4 are taken.
            if (itemCounts[n2] == 0) {
                resetItem(n2);
                itemIds[n2] = n;
                colStarts[n2] = clock;
                // itemTable records are 8 shorts. The lifetime is field 0 times field 2 times 1000
                // ms: fields 3 and 2 give an end 6000 ms from now.
                colEnds[n2] = clock + itemTable[(itemIds[n2] << 3) + 0] * (1000 * itemTable[(itemIds[n2] << 3) + 2]);
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    private static void resetItem(int n) {
        itemIds[n] = -1;
        itemCounts[n] = 0;
        itemFlags[n] = 0;
        colEnds[n] = 0;
        colHeights[n] = 0;
        colSizes[n] = emptySlot;
    }

    private static void moveItem(int n, int n2) {
        itemIds[n] = itemIds[n2];
        itemCounts[n] = itemCounts[n2];
        itemFlags[n] = itemFlags[n2];
        colStarts[n] = colStarts[n2];
        colEnds[n] = colEnds[n2];
        colHeights[n] = colHeights[n2];
        colSizes[n] = colSizes[n2];
        resetItem(n2);
    }

    private static void extendItem(int n, int n2) {
        // Items with a count of 4 or more are not extended.
        if (itemCounts[n] >= 4) {
            return;
        }
        // Both ends shift by n2 units of field 2 seconds. The start is kept at or before now, and
        // the end at most 5 units ahead of now.
        int n3 = 1000 * itemTable[(itemIds[n] << 3) + 2] * n2;
        colStarts[n] += n3;
        if (colStarts[n] > clock) {
            colStarts[n] = clock;
        }
        colEnds[n] += n3;
        int n4 = 5 * (1000 * itemTable[(itemIds[n] << 3) + 2]);
        if (colEnds[n] - clock > n4) {
            colEnds[n] = clock + n4;
        }
    }

    private static void initGame() {
        GameScreen.stepCount = 0;
        GameScreen.initSlots();
        GameScreen.initPairs();
        GameScreen.initSources();
        GameScreen.initDests();
        GameScreen.initKeys();
        GameScreen.clearPending();
        GameScreen.resetWait();
        GameScreen.resetPendingId();
        GameScreen.initItems();
        GameScreen.resetPosition();
        GameScreen.markInput();
        GameScreen.loadSlotTable();
        GameScreen.clearBonusPoints();
        GameScreen.initLinks();
        // resetAll runs last, because it needs the arrays and tables created above.
        GameScreen.resetAll();
    }

    private static void resetAll() {
        int n = 0;
        while (n < 18) {
            GameScreen.resetSlot(n);
            ++n;
        }
        n = 0;
        while (n < 50) {
            GameScreen.resetPair(n);
            ++n;
        }
        n = 0;
        while (n < 3) {
            GameScreen.resetSource(n);
            ++n;
        }
        n = 0;
        while (n < 3) {
            resetDest(n);
            ++n;
        }
        n = 0;
        while (n < 4) {
            GameScreen.resetItem(n);
            ++n;
        }
        n = 0;
        while (n < 2) {
            GameScreen.resetLink(n);
            // resetLink is called twice per index; both calls set bonusLevels[n] to -1.
            GameScreen.resetLink(n);
            ++n;
        }
        GameScreen.resetBonusPoints();
        GameScreen.clearPendingId();
        // beginWait resets the checkpoint and returns 0. All slots have just been freed, so this
        // allocates slot 0 with state 5 and owner 0, then selects it.
        GameScreen.selectSlot(n = GameScreen.allocSlot(5, GameScreen.beginWait()));
        GameScreen.setBonus(0);
        GameScreen.findOrAssignUnit(1, 0);
        GameScreen.findOrAssignUnit(2, 0);
        GameScreen.stepCount = 0;
    }

    // Picks the spot in the coordinate table that matches the slot's kind and owner.
    private static void enterSlot(int n) {
        GameScreen.previousSlot = GameScreen.currentSlot();
        GameScreen.selectedSlot = n;
        GameScreen.animTimer = clock;
        GameScreen.animSpeed = 0;
        GameScreen.dragActive = true;
        int n2 = GameScreen.cellState[n];
        int n3 = GameScreen.cellOwner[n];
        switch (n2) {
            case 3: {
                // Each kind and owner maps to a fixed index into spotCoords. Kind 8 leaves
                // cursorSpot unchanged and ends the drag.
                GameScreen.cursorSpot = n3 == 0 ? 6 : 7;
                break;
            }
            case 2: {
                if (n3 == 0) {
                    GameScreen.cursorSpot = 9;
                    break;
                }
                if (n3 == 1) {
                    GameScreen.cursorSpot = 10;
                    break;
                }
                GameScreen.cursorSpot = 8;
                break;
            }
            case 1: {
                if (n3 == 0) {
                    GameScreen.cursorSpot = 2;
                    break;
                }
                if (n3 == 1) {
                    GameScreen.cursorSpot = 1;
                    break;
                }
                GameScreen.cursorSpot = 3;
                break;
            }
            case 0: {
                // For kind 0, the owner is added to 11 directly, so owners must stay within the
                // spot table.
                GameScreen.cursorSpot = 11 + n3;
                break;
            }
            case 8: {
                GameScreen.dragActive = false;
                break;
            }
            case 4: {
                GameScreen.cursorSpot = 4;
                break;
            }
            case 5: {
                GameScreen.cursorSpot = 5;
                break;
            }
            case 6: {
                GameScreen.cursorSpot = 0;
                break;
            }
        }
    }

    private static int currentBonusRatio() {
        // With no bonus the ratio is 1000. Otherwise it is the record (8, bonus) field 0 divided
        // by 10. A missing record gives -1 / 10, which is 0.
        if (GameScreen.bonusPoints2 <= 0) {
            return 1000;
        }
        return GameScreen.lookupCell(8, GameScreen.bonusPoints2, 0) / 10;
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
}
