import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] cells;
    public static int animTick;
    public static int elapsedMillis;
    public static final byte[] spriteData;
    public static final byte[] resourceData;
    public static byte[] bufferF;
    public static byte[] bufferG;
    public static int cameraX2;
    public static PlayerListener playerListener;
    public static int textColor;
    public static int fontKey;
    public static int cursorY2;
    public static int clock2;
    public static int coins;
    public static boolean paused;
    public static int counter;
    public static int maxLives;
    public static int[] menuItems;
    public static byte[] settings;
    public static String[] labels;
    public static boolean[] achievedFlags;
    public static boolean[] unlockedFlags;
    public static int combo;
    public static Graphics graphics;
    public static boolean fireHeld;
    public static boolean dragging;
    public static boolean idle;
    public static int comboCount;
    public static boolean finished;
    public static boolean hasExitOption;
    public static boolean dialogOpen;
    public static int[] dialogIds;
    public static int bombCount;
    public static int visibleRows;
    public static int ammo;
    public static int gridLeft;
    public static int gridTop;
    public static int gridWidth;
    public static int gridHeight;
    public static int mapHeight;
    public static int[] rowOffsets;
    public static boolean scrolling;
    public static int cursorX2;
    public static int baseY;
    public static int cellW;
    public static int cellH;
    public static int bannerX2;
    public static int bannerY2;
    public static int armorIndex;
    public static int bannerHeight;
    public static byte[] mapData;
    public static String lastMessage;
    public static int fadeTarget;
    public static int elapsedTime;
    public static boolean fadeActive;
    public static int goldBalance;
    public static int flashColor;
    public static boolean isBlinking;
    public static int dragStartX;
    public static int dragStartY;
    public static boolean dragActive;
    public static short[] layout;
    public static int lastSelected;
    public static int[] slotKinds;
    public static int[] itemStates;
    public static int[] itemIcons;
    public static int cellTick;
    public static int emptySlot;
    public static int[] iconBase;
    public static int[] iconOffset;
    public static int[] dialogLines2;
    public static int[] chainLevels;
    public static int[] chainTargets;
    public static int[] attackTarget;
    public static int[] chainSteps;
    public static int[] dstB;
    public static int[] dstC;
    public static int[] dstE;
    public static int[] blastLevels;
    public static int[] blastTargets;
    public static int[] blastKinds;
    public static int[] bonusLevels;
    public static boolean boostActive;
    public static int pendingCount;
    public static int checkpointX;
    public static int checkpointY;
    public static boolean hasBonus;
    public static int fadeStart;
    public static int fadeEnd;
    public static int checkpointCount;
    public static int cooldownEnd;
    public static int bonusPoints2;
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int[] itemFlags;
    public static int[] colEnds;
    public static int[] colWidths;
    public static int[] colHeights;
    public static short[] itemTable;
    public static int holdUntil;
    public static int hintX;
    public static int hintY;
    public static int hintTimer;
    public static int hintFrame;
    public static int arrowX;
    public static int arrowY;
    public static int arrowTimer;
    public static int arrowFrame;
    public static int popupSelection;
    public static int difficulty2;
    public static boolean isBuildMode;
    public static boolean isSkillActive;
    public static boolean isSkillChanged;
    public static int chatScroll;
    public static int chatLines;
    public static int chatMax;
    public static boolean intro;
    public static int friendCount;
    public static int partySize;
    public static int bonus;
    public static int earnedGold;
    public static int earnedMoney;
    public static int auctionId;
    public static int auctionPrice;
    public static int rankPoints;
    public static int queuedUnload;
    public static int eventTimer;
    public static boolean isEventActive;
    public static int eventId;
    public static int eventProgress;
    public static short[] SOUND_TABLE_E;
    public static int levelIndex;
    public static int clock;
    public static int frameDelta;
    public static String resultText;

    private static void resetIntro() {
        difficulty2 = 26;
        isBuildMode = false;
        isSkillActive = false;
        intro = true;
        chatScroll = -1;
        chatLines = 0;
        chatMax = -1;
    }

    private static void startWave() {
        difficulty2 = 0;
        isBuildMode = true;
        isSkillActive = false;
        showWaveTitle();
        chatScroll = clock + 3000;
        chatLines = 0;
        chatMax = -1;
        friendCount = clock;
    }

    private static void advanceWave() {
        if (!isBuildMode) {
            return;
        }

        difficulty2++;
        friendCount = clock;
        // Past step 24 the tutorial ends. Step 25 saves settings, restarts the wave and changes
        // state. Any later step only raises the fade.
        if (difficulty2 > 24) {
            isBuildMode = false;
            isSkillActive = true;

            if (difficulty2 == 25) {
                playSound(29, 1);
            }

            if (difficulty2 == 25) {
                settings[4] = 0;
                settings[5] = 1;
                saveSettings();
                initWave();
                changeState(1);
                return;
            }

            if (difficulty2 > 25) {
                fadeActive = true;
                return;
            }
        } else {
            showWaveTitle();
            chatScroll = -1;
            chatMax = findSlot(currentPhase(), 0);

            // These are the steps whose completion is polled through needsAttention each frame
            // instead of waiting for input.
            isSkillChanged =
                    difficulty2 == 3 || difficulty2 == 11 || difficulty2 == 17 || difficulty2 == 6 || difficulty2
                            == 22 || difficulty2 == 23 || difficulty2 == 20;

            // These steps auto-advance after 3 seconds.
            if (difficulty2 == 7 || difficulty2 == 8 || difficulty2 == 14 || difficulty2 == 24) {
                chatScroll = clock + 3000;
            }

        }
    }


    private static void updateWave() {
        if (isBuildMode && !intro) {
            if (isSkillChanged) {
                if (!needsAttention()) {
                    advanceWave();
                }
            }

            if (chatScroll >= 0 && clock > chatScroll) {
                advanceWave();
            }

            if (isPlaying() && isSlotSelected(selectedSlot())) {
                advanceWave();
            }

            // chatLines is pushed 500 ms ahead whenever it falls more than 500 ms behind. This
            // rate-limits the hint drawn in paintPanel.
            if (clock > chatLines + 500) {
                chatLines = clock + 500;
            }
        }
    }


    private static void paintPanel() {
        if (intro) {
            drawFrame(cursorX2 + (cellW >> 1), baseY + (cellH >> 1), cellW, cellH);

            graphics.setColor(344972);

            drawText(armorIndex, bannerX2, bannerY2, bannerHeight);
        }


        drawFrameTransformed(128, 237, 316, 40, 0);

        if (isShowingPanel() && !intro && clock > chatLines && chatMax != lastSelected) {
            int category = getKindCategory(chatMax);
            int weight = getKindWeight(chatMax);

            // The hint position comes from the target's category and weight in a table-like grid.
            // It is clamped so that a 24-pixel-wide frame never passes x = 240.
            int textX =
                    23 + weight * 6 + weight * (category + 1) / 2 + (category + 1) * 39;
            int textY = 94 + weight * 26;

            if (textX + 24 > 240) {
                textX = 240 - 24;
            }

            drawFrameTransformed(130, textX, textY, 36, 0);
        }

        if (intro) {
            drawArrows(bannerHeight > 0, bannerHeight < mapHeight);
            drawLabels(32, -1);
        }


    }

    private static void showWaveTitle() {
        // Step titles start at label 83, so labels must hold at least 83 + 25 entries.
        String title = labels[83 + difficulty2];

        getFontHeight(0);
        getFontHeight(0);

        int borderColor = 0;
        int backgroundColor = 0;
        int width = 240;
        int x = 5;
        // The text box height leaves room for one line of font 1024 plus a 5-pixel margin on a
        // 320-pixel-tall screen.
        int maxHeight = 319 - getFontHeight(1024) - x;
        int padding = 15;
        int imageSize = 20;
        int arrowWidth = 15;
        boolean hasArrow = true;

        layoutTextBox(borderColor, title, backgroundColor, x, width, maxHeight, padding, imageSize,
                arrowWidth,
                hasArrow);

        intro = true;
    }

    private static boolean isIdleWave() {
        if (difficulty2 == 5 && countActiveItems() == 0) {
            return true;
        }
        return false;
    }

    private static boolean isPlaying() {
        return difficulty2 == 1 || difficulty2 == 15;
    }

    private static boolean canUseSkip() {
        if (difficulty2 == 2) {
            return popupSelection == 0;
        } else if (difficulty2 == 10) {
            return popupSelection == 3;
        } else if (difficulty2 == 16) {
            return popupSelection == 2;
        }
        return false;
    }


    private static boolean needsAttention() {
        switch (difficulty2) {
            case 3:
            case 11:
                return (chainLevels[0] != -1) && (chainTargets[0] == -1);
            case 17:
                if (chainSteps[0] == -1) {
                    return true;
                }

                if (dstB[0] == -1) {
                    return true;
                }

                if (clock < dstE[0]) {
                    return true;
                }
                break;
            case 6:
                return itemCounts[0] != 3;
            case 20:
                return itemCounts[0] != 5;
            case 24:
                return itemCounts[0] != 0;
        }
        return false;
    }

    private static int currentPhase() {
        // Maps each tutorial step to the slot kind it expects. Any step not listed falls back to
        // lastSelected.
        if ((difficulty2 >= 1 && difficulty2 <= 4) || (difficulty2 >= 10 && difficulty2 <= 14)) {
            return 1;
        } else if ((difficulty2 >= 5 && difficulty2 <= 8) || (difficulty2 >= 19 && difficulty2 <= 24)) {
            return 0;
        } else if (difficulty2 == 9) {
            return 5;
        } else if (difficulty2 >= 15 && difficulty2 <= 18) {
            return 2;
        } else {
            return lastSelected;
        }
    }

    private static boolean isShowingPanel() {
        return difficulty2 == 1 || difficulty2 == 5 || difficulty2 == 9 || difficulty2 == 10
                || difficulty2 == 15 || difficulty2 == 19 || difficulty2 > 24;
    }

    private static boolean isSlotSelected(int slot) {
        if (slot == lastSelected) {
            return currentPhase() == -1;
        } else {
            int kind = slotKinds[slot];
            int phase = currentPhase();

            if (phase == -1) {
                return true;
            } else if (kind == phase) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean isBossWave() {
        return difficulty2 == 13;
    }

    private static void handleWaveSkip(int wave, int chat) {
        // The skip only moves forward. If the tutorial is already past this step, nothing changes.
        if (difficulty2 <= wave) {
            fadeActive = false;

            difficulty2 = wave;
            chatMax = chat;
            isBuildMode = true;
            chatScroll = clock + 6000;

            layoutTextBox(0, labels[83 + difficulty2],
                    0, 0, 240, 160,
                    2, 2, 8, true);

            fadeActive = false;
        }
    }


    private static boolean isEndgame() {
        return isBuildMode && difficulty2 > 24;
    }

    private static void resetCounters() {
        partySize = 0;
        rankPoints = 0;
        queuedUnload = 0;
        eventProgress = 0;
    }

    private static void initWave() {
        for (int i = 0; i < 18; i++) {
            if (slotKinds[i] == 0) {
                resetSlot(i);
            }
        }

        for (int i = 0; i < 4; i++) {
            resetItem(i);
        }

        for (int i = 0; i < 50; i++) {
            resetPair(i);
        }

        for (int i = 0; i < 3; i++) {
            chainTargets[i] = emptySlot;
            attackTarget[i] = emptySlot;
        }

        for (int i = 0; i < 3; i++) {
            dstB[i] = emptySlot;
            dstC[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            blastKinds[i] = -1;
            blastTargets[i] = emptySlot;
        }

        pendingCount = 0;
        boostActive = false;

        checkpointCount = emptySlot;
        hasBonus = false;

        isBlinking = false;
        flashColor = emptySlot;

        if (levelIndex == 1) {
            goldBalance = 0;
        }
        eventProgress = goldBalance;

        bonus = 0;

        earnedGold = 0;
        earnedMoney = 0;

        auctionId = 0;
        auctionPrice = -1;

        isEventActive = false;
        eventId = 0;

        // Each level owns a 4-entry row in SOUND_TABLE_E, read at offsets 0 to 3. Level 1 reads
        // entries 0 to 3, level 2 reads 4 to 7, and so on, so levelIndex must be at least 1.
        rankPoints = SOUND_TABLE_E[4 * (levelIndex - 1) + 3];

        queuedUnload = 0;
        // Sums entry 3 of every earlier level's row. With levelIndex 1 the loop does not run and
        // queuedUnload stays 0.
        for (int i = 1; i < levelIndex; i++) {
            queuedUnload += SOUND_TABLE_E[4 * (i - 1) + 3];
        }

        eventTimer = clock;
        // The index depends on the running total from the earlier levels. With queuedUnload 0 it
        // reads entry 193, so the table must be long enough for 193 + 2 * queuedUnload.
        partySize = eventTimer + 1000 * SOUND_TABLE_E[3 * 64 + 2 * queuedUnload + 1];

        if (findSlot(4, 0) != lastSelected) {
            startFade();
        }

        // Entry 0 of the level's row is in seconds and is scaled to milliseconds here.
        startWaveTimer(SOUND_TABLE_E[4 * (levelIndex - 1)] * 1000);

        if (!isBuildMode) {
            fadeActive = true;
        }

        cellTick = clock + 1000;
    }


    private static void payUpkeep() {
        int pending;

        // Refunds are subtracted from goldBalance with a floor of 0, but earnedMoney still records
        // the full amount.
        if ((pending = checkpointCount) != emptySlot) {
            int refund = computeRefund(pending);

            earnedMoney += refund;
            goldBalance -= refund;
            if (goldBalance < 0) {
                goldBalance = 0;
            }
        }

        for (int i = 0; i < 18; i++) {
            int slot = itemStates[i];
            int slotItem = emptySlot;

            // Slot kinds 1, 2 and 3 keep their held item in different arrays, indexed through
            // itemStates. Other kinds hold nothing to refund.
            if (slotKinds[i] == 1) {
                slotItem = chainTargets[slot];
            } else if (slotKinds[i] == 2) {
                slotItem = dstB[slot];
            } else if (slotKinds[i] == 3) {
                slotItem = blastTargets[slot];
            }

            if (slotItem != emptySlot) {
                int refund = computeRefund(slotItem);

                earnedMoney += refund;
                goldBalance -= refund;
                if (goldBalance < 0) {
                    goldBalance = 0;
                }
            }
        }
    }

    private static boolean canCallNextWave() {
        // The next wave cannot be called within 3000 ms of auctionPrice. While auctionPrice is -1,
        // this check passes almost at once.
        if (clock < auctionPrice + 3000) {
            return false;
        }

        if (
                !isBuildMode && countActiveItems() == 0 && ((elapsedTime >= fadeTarget)
                        || (rankPoints <= 0 && auctionPrice > 0))
        ) {
            return true;
        }

        return false;
    }

    private static int netGold() {
        return earnedGold + auctionId - bonus - earnedMoney;
    }

    /**
     * Per-frame game update.
     */
    private static void updateGame2() {
        int i;

        updateEffect();

        // The tutorial update and the fade-triggered event are mutually exclusive. The event sound
        // plays only once because of isEventActive.
        if (isBuildMode && !intro) {
            updateWave();
        } else if (!isEventActive && elapsedTime >= fadeTarget) {
            isEventActive = true;
            playSound(5, 1);
        }

        for (i = 0; i < 3; i++) {
            if (chainLevels[i] != -1 && isAttacking(i)) {
                finishAttack(i);
            }
        }

        for (i = 0; i < 3; i++) {
            if (chainSteps[i] != -1 && isEffectActive(i)) {
                stopEffect(i);
            }
        }

        for (i = 0; i < 2; i++) {
            if (blastLevels[i] != -1 && isBlastActive(i)) {
                stopBlast(i);
            }
        }

        updateFade2();
        updateGuard();

        releaseSelected();

        for (i = 0; i < 4; i++) {
            if (itemCounts[i] != 0) {
                updateUnit(i);
            }
        }

        if (isBuildMode) {
            if (isIdleWave()) {
                moveTile();
            }
        } else if ((countActiveItems() < SOUND_TABLE_E[4 * (levelIndex - 1) + 2]) && elapsedTime < fadeTarget) {
            if (clock > partySize) {
                moveTile();
            }
        }

        if (getStackSize() > 0) {
            if (dragActive) {
                int slot = getStackEntry(0);

                // Only even itemStates values qualify, so only even-indexed chain entries start an
                // attack from a drag.
                if (slotKinds[slot] == 1 && (itemStates[slot] & 1) == 0 && getStackFlag(0) >= 0) {
                    int idx = itemStates[slot];
                    int x;
                    int y;
                    int dx;

                    // Layout values are scaled by 262144 / 26 into the same fixed-point units as
                    // dragStartX and dragStartY. The drag only counts if it stays on the exact row
                    // and moves right by less than 373051 units.
                    x = (layout[4 + idx] * 262144) / 26;
                    y = (layout[5] * 262144) / 26;
                    dx = x - dragStartX;

                    if (dragStartY == y && dx > 0 && dx < 373051) {
                        startAttack(idx, getStackFlag(0));
                    }
                }
            }
        }

        if (getStackSize() > 0 && !dragActive) {
            int slot = getStackEntry(0);

            // A flag of -2 skips the handler, but the entry is still removed below.
            if (getStackFlag(0) != -2) {
                switch (slotKinds[slot]) {
                    case 0:
                        handleUnitState(slot);
                        break;

                    case 1: {
                        int idx = itemStates[slot];

                        // A flag of -3 means a pick-up: the slot's target moves into flashColor,
                        // but only if nothing is already held.
                        if (getStackFlag(0) == -3) {
                            if (!slotChanged() && !isBlinking) {
                                flashColor = chainTargets[idx];
                                chainTargets[idx] = emptySlot;

                                playSound(14, 1);
                            }
                        } else {
                            startAttack(idx, getStackFlag(0));
                        }

                        break;
                    }

                    case 2: {
                        int idx = itemStates[slot];

                        if (isEffectActive(idx)) {
                            break;
                        }

                        if (getStackFlag(0) >= 0) {
                            if (slotChanged()) {
                                if (dstB[idx] != emptySlot) {
                                    if (tryMerge(dstB[idx], flashColor)) {
                                        startEffect(idx, dstB[idx], getStackFlag(0));
                                        flashColor = emptySlot;
                                    }
                                } else {
                                    startEffect(idx, flashColor, getStackFlag(0));
                                    flashColor = emptySlot;
                                }
                            } else {
                                if (dstB[idx] != emptySlot) {
                                    startEffect(idx, dstB[idx], getStackFlag(0));
                                }
                            }
                        } else {
                            if (slotChanged()) {
                                if (dstB[idx] != emptySlot) {
                                    if (tryMerge(dstB[idx], flashColor)) {
                                        flashColor = emptySlot;
                                    }
                                } else {
                                    dstB[idx] = flashColor;
                                    flashColor = emptySlot;
                                }
                            } else {
                                if (!isBlinking) {
                                    flashColor = dstB[idx];
                                    dstB[idx] = emptySlot;
                                    playSound(14, 1);
                                }
                            }
                        }

                        break;
                    }

                    case 3: {
                        int idx = itemStates[slot];

                        if (isBlastActive(idx)) {
                            break;
                        }

                        if (getStackFlag(0) >= 0) {
                            if (slotChanged()) {
                                if (blastTargets[idx] != emptySlot) {
                                    if (tryMerge(blastTargets[idx], flashColor)) {
                                        startBlast(idx, blastTargets[idx], getStackFlag(0));
                                        flashColor = emptySlot;
                                    }
                                } else {
                                    startBlast(idx, flashColor, getStackFlag(0));
                                    flashColor = emptySlot;
                                }
                            } else {
                                startBlast(idx, flashColor, getStackFlag(0));
                            }
                        } else {
                            if (slotChanged()) {
                                if (blastTargets[idx] != emptySlot) {
                                    if (tryMerge(blastTargets[idx], flashColor)) {
                                        flashColor = emptySlot;
                                    }
                                } else {
                                    blastTargets[idx] = flashColor;
                                    flashColor = emptySlot;
                                }
                            } else {
                                if (!isBlinking) {
                                    flashColor = blastTargets[idx];
                                    blastTargets[idx] = emptySlot;

                                    playSound(14, 1);
                                }
                            }
                        }

                        break;
                    }

                    case 4:
                        if (!slotChanged() && !isBlinking) {
                            isBlinking = true;
                            // pendingCount counts down for each pick. At 0 the fade starts. It can
                            // go below 0 if more picks arrive, and then the fade does not fire
                            // again.
                            pendingCount--;
                        }

                        if (pendingCount == 0) {
                            startFade();
                        }

                        break;

                    case 5:
                        if (slotChanged()) {
                            fadeEnd = flashColor;
                            flashColor = emptySlot;
                            fadeStart = clock;
                        } else {
                            if (isBlinking) {
                                isBlinking = false;
                                fadeStart = clock;
                            }
                        }

                        playSound(16, 1);
                        break;

                    case 6:
                        startGuard();
                        break;

                    case 7:
                        if (slotChanged() && !hasInput()) {
                            checkpointCount = flashColor;
                            flashColor = emptySlot;

                            // After a checkpoint item is placed, it cannot be taken back until the
                            // lookupCell cooldown has passed.
                            cooldownEnd = clock + lookupCell(7, 0, 0);
                            playSound(15, 1);
                        } else if (!slotChanged() && hasInput()) {
                            if (!isBlinking && clock > cooldownEnd) {
                                flashColor = checkpointCount;
                                checkpointCount = emptySlot;
                                playSound(14, 1);
                            }
                        }

                        break;
                }
            }

            // The processed entry is removed before the next one is entered, so each stack entry
            // is handled exactly once.
            removeStackEntry(0);

            if (getStackSize() > 0) {
                // Kind-6 slots are not entered automatically. They only act through startGuard
                // when processed.
                if (slotKinds[getStackEntry(0)] != 6) {
                    enterSlot(getStackEntry(0));
                }
            }

            if (isBuildMode && !needsAttention()) {
                advanceWave();
            }
        }

        if (clock > eventId) {
            eventId = clock + 200;
        }
    }

    /**
     * Unit state machine for the given slot.
     */
    private static void handleUnitState(int slot) {
        int idx = itemStates[slot];
        int reward;
        int refund;
        int adjustedPickupValue;

        switch (itemCounts[idx]) {
            case 1:
                if (isBlinking) {
                    isBlinking = false;

                    extendItem(idx, itemTable[(itemIds[idx] << 3) + 4]);
                    playSound(10, 1);
                } else {
                    itemCounts[idx] = 2;
                    // Table offset 1 is a duration in seconds, so itemFlags holds the clock time
                    // at which state 2 moves to state 3.
                    itemFlags[idx] = clock + 1000 * itemTable[(itemIds[idx] << 3) + 1];
                    extendItem(idx, 1);
                }
                break;

            case 2:
                if (isBlinking) {
                    isBlinking = false;

                    extendItem(idx, itemTable[(itemIds[idx] << 3) + 4]);
                    playSound(10, 1);
                }
                break;

            case 3:
                if (slotChanged()) {
                    if (pairsEqual(colWidths[idx], flashColor)) {
                        // The reward multiplier grows by 1 for every 50 units of remaining alpha.
                        // For example, an alpha of 120 gives (1 + 2) times the table value at
                        // offset 3.
                        reward = (1 + computeAlpha(idx, clock) / 50)
                                * itemTable[(itemIds[idx] << 3) + 3];

                        colHeights[idx] = computeRefund(colWidths[idx]) + reward;

                        resetPair(flashColor);
                        flashColor = emptySlot;

                        itemCounts[idx] = 4;
                        colEnds[idx] = clock + 2000;

                        playSound(12, 1);
                    }
                } else {
                    if (isBlinking) {
                        isBlinking = false;

                        extendItem(idx, itemTable[(itemIds[idx] << 3) + 4]);
                        playSound(10, 1);
                    }
                }
                break;

            case 4:
                // State 4 waits for updateUnit to move the item to state 5 after colEnds.
                return;

            case 5:
                // Payouts are skipped in build mode, but the item is still cleared and moved to
                // state 6.
                if (!isBuildMode) {
                    goldBalance += colHeights[idx];
                    refund = computeRefund(colWidths[idx]);

                    adjustedPickupValue = colHeights[idx] - refund;
                    auctionId += adjustedPickupValue;
                    earnedGold += refund;

                    // Screen rectangle for this item's row. It is the same formula paintPanel uses
                    // with weight = 4 - idx and category 0 for the left edge and category 1 for
                    // the right edge. For idx 0 this gives x 47 to 88 and y 198 to 224.
                    int minX =
                            23 + (5 - idx - 1) * 6 + ((5 - idx - 1) * 0) / 2 + 0;
                    int minY = 94 + (5 - idx - 1) * 26;
                    int maxX =
                            23 + (5 - idx - 1) * 6 + ((5 - idx - 1) * 1) / 2 + 39;
                    int maxY = 94 + (5 - idx) * 26;
                    int halfY = minY + ((maxY - minY) >> 1);
                    int halfX = minX + ((maxX - minX) >> 1);

                    if (adjustedPickupValue >= 5) {
                        postMessage(halfX, halfY, refund + adjustedPickupValue, labels[138]);
                    } else {
                        addMessage(halfX, halfY, refund + adjustedPickupValue);
                    }
                }

                resetPair(colWidths[idx]);

                colWidths[idx] = emptySlot;

                itemCounts[idx] = 6;
                colEnds[idx] = clock;

                // auctionPrice stays -1 until net gold first reaches the level's target in entry
                // 1, and it is set only once. canCallNextWave then waits 3000 ms after that clock
                // value.
                if (auctionPrice == -1 && netGold() >= SOUND_TABLE_E[4 * (levelIndex - 1) + 1]) {
                    auctionPrice = clock;
                    playSound(2, 1);
                }

                break;
        }
    }

    /**
     * Item timers and compaction for the given slot.
     */
    private static void updateUnit(int slot) {
        int i;
        int pair;
        int idx;
        int foundSlot;

        // In the endgame, timers for items before state 4 are pushed forward each frame, which
        // freezes their countdown.
        if (isEndgame() && itemCounts[slot] < 4) {
            colEnds[slot] += frameDelta;
        }

        if (itemCounts[slot] == 4) {
            if (clock > colEnds[slot]) {
                itemCounts[slot] = 5;
            }

            return;
        }

        if (itemCounts[slot] == 6) {
            // A finished item lingers for 700 ms before compaction.
            if (clock < colEnds[slot] + 700) {
                return;
            }

            // The empty loop body is intended, since all the work is in the condition. It stops at
            // the first later item that still has a live stack entry or is in state 4 or 5.
            // Reaching i == 4 means nothing after this slot blocks compaction.
            for (i = slot + 1; i < 4 && ((foundSlot = findSlot(0, i)) == -1 || !containsEntry(foundSlot))
                    && (itemCounts[i] != 4) && (itemCounts[i] != 5); i++) {
            }

            if (i != 4) {
                return;
            }

            resetItem(slot);

            // Compaction shifts every later nonzero item down one place to close the gap left by
            // resetItem. Order matters because moveItem writes into lower indices before reading
            // higher ones.
            for (i = slot, idx = slot + 1; idx < 4; idx++) {
                if (itemCounts[idx] != 0) {
                    moveItem(i, idx);
                    i++;
                }
            }

            // After the shift, any type-0 slot whose item id went negative is reset, so no slot
            // points at a moved-away item.
            for (i = 0; i < 18; i++) {
                if (slotKinds[i] == 0 && itemIds[itemStates[i]] < 0) {
                    resetSlot(i);
                }
            }

            return;
        }

        if (itemCounts[slot] == 2) {
            if (clock > itemFlags[slot]) {
                itemCounts[slot] = 3;

                pair = -1;

                if (isBuildMode) {
                    int ni = 0;
                    int nj = 0;

                    pair = allocPair(3);
                    iconOffset[pair * 2 + 0] = 2;
                } else {
                    // With a held checkpoint there is a 1-in-4 chance the new pair copies it
                    // instead of being rolled at random.
                    if (hasInput() && (randomNonNegative() % 4) == 0) {
                        if ((levelIndex > 10) || (iconBase[checkpointCount * 2 + 1] == -1)) {
                            pair = allocPair(i = iconBase[checkpointCount * 2 + 0]);

                            for (idx = 0; idx < 2; idx++) {
                                iconBase[pair * 2 + idx] = iconBase[checkpointCount * 2 + idx];
                                iconOffset[pair * 2 + idx] = iconOffset[checkpointCount * 2 + idx];
                                dialogLines2[pair * 2 + idx] = dialogLines2[checkpointCount * 2 + idx];
                            }

                            if (iconOffset[pair * 2 + 0] == -1) {
                                idx = randomNonNegative() % 4;
                                iconOffset[pair * 2 + 0] = idx;
                            }
                        }
                    }
                }

                if (pair == -1) {
                    int kind;
                    int rngA;
                    int rngB;
                    int dlgVar;

                    // The kind falls in [2, table value at offset 5]. For example, a value of 4
                    // gives 2 + (0..2), so 2 to 4. A table value of 1 would divide by zero.
                    kind = 2 + (randomNonNegative() % (itemTable[(itemIds[slot] << 3) + 5] - 1));

                    rngA = randomNonNegative() % 4;
                    rngB = randomNonNegative() % 4;

                    pair = allocPair(rngA);
                    iconOffset[pair * 2 + 0] = rngB;

                    if (kind >= 4) {
                        rngA = randomNonNegative() % 4;
                        iconBase[pair * 2 + 1] = rngA;

                        rngB = randomNonNegative() % 4;
                        iconOffset[pair * 2 + 1] = rngB;
                    }

                    // The extra dialog range grows with bonusLevels[0]. If it is -1 the range is
                    // 1, so rngA is always 0. If it is 2 the range is 4.
                    if (findSlot(3, 0) >= 0) {
                        dlgVar = 1;

                        if (bonusLevels[0] != -1) {
                            dlgVar += bonusLevels[0] + 1;
                        }

                        rngA = randomNonNegative() % dlgVar;

                        if (kind == 3) {
                            dialogLines2[pair * 2 + 0] = rngA;
                        } else if (kind == 5) {
                            dialogLines2[pair * 2 + 1] = rngA;
                        }
                    }
                }

                // colWidths is set only when allocPair returned a valid pair.
                if (pair >= 0) {
                    colWidths[slot] = pair;
                }
            }
        }

        // The alpha is computed for this frame and for the previous one, so the thresholds below
        // fire only on the frame they are crossed and not on every later frame.
        i = computeAlpha(slot, clock);
        pair = computeAlpha(slot, clock - frameDelta);

        // The 3*8 = 24 threshold is checked first, so when both are crossed in one frame only
        // sound 26 plays and the wave-25 skip is not triggered.
        if (pair > 3 * 8 && i <= 3 * 8) {
            playSound(26, 1);
        } else {
            if (pair > 8 * 8 && i <= 8 * 8) {
                int wave25MonsterSlot = findSlot(0, slot);
                handleWaveSkip(25, wave25MonsterSlot);
                playSound(8, 1);
            }
        }

        // A timeout in states 1 to 3 charges computeCost against the balance, which is floored at
        // 0. The full cost is still added to bonus, so netGold drops by the whole cost even when
        // the balance was clamped.
        if (itemCounts[slot] == 3 || itemCounts[slot] == 2 || itemCounts[slot] == 1) {
            if (i <= 0) {
                goldBalance -= computeCost(slot);
                if (goldBalance < 0) {
                    goldBalance = 0;
                }

                bonus += computeCost(slot);

                if (itemCounts[slot] == 3) {
                    resetPair(colWidths[slot]);
                }

                itemCounts[slot] = 6;
                playSound(27, 1);
            }
        }
    }
}
