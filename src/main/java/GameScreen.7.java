import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] cells;
    public static int eventCode;
    public static int randomSeed;
    public static final byte[] chunkTrns;
    public static final byte[] spriteData;
    public static byte[] workBuffer;
    public static int fadeLevel;
    public static Image[] images;
    public static boolean selectorDrawn;
    public static int choiceIndex;
    public static int countdownStart;
    public static int frameTicks;
    public static String[] labels;
    public static Graphics graphics;
    public static boolean finished;
    public static boolean needsRedraw;
    public static boolean gameOver;
    public static boolean idle;
    public static int prevSelect;
    public static int cellTick;
    public static int equipSlot;
    public static int headerY;
    public static int extraCount;
    public static int expTotal;
    public static int expNext;
    public static int mapHeight;
    public static int[] dialogIds;
    public static int baseY;
    public static int bannerX;
    public static int bannerY2;
    public static int bannerX2;
    public static int bannerHeight;
    public static byte[] flagStates;
    public static int[] messageTable;
    public static int goldAmount;
    public static int buttonX;
    public static int buttonWidth;
    public static int payload;
    public static int counter;
    public static int animFrame;
    public static int animTick;
    public static int cursorX;
    public static int cursorY;
    public static int fadeTarget;
    public static byte[] keyCharTable;
    public static int labelX;
    public static int labelY;
    public static int labelW;
    public static int labelH;
    public static int playerScreenX;
    public static int clipY;
    public static int currentY;
    public static int flashColor;
    public static boolean isBlinking;
    public static int flashTimer;
    public static int comboCount;
    public static int equipLevel;
    public static int[] slotKinds;
    public static int[] itemStates;
    public static int sceneStartTime;
    public static int emptySlot;
    public static int[] chainTargets;
    public static int[] dstB;
    public static int[] blastTargets;
    public static int blastDamage;
    public static int pendingCount;
    public static int chainStep;
    public static int checkpointCount;
    public static int holdUntil;
    public static int holdId;
    public static int[] itemSlots;
    public static int[] itemLevels;
    public static int blockCount;
    public static int swayOffset;
    public static int cyclePhase;
    public static int cyclePhaseShifted;
    public static boolean fireHeld;
    public static boolean dragging;
    public static int currentPhase;
    public static int floorFrame;
    public static int trimFrame;
    public static int columnIndex;
    public static int wallFrame;
    public static int baseFrame;
    public static int leftDecorFrame;
    public static int rightDecorFrame;
    public static int propFrame;
    public static int markerFrame;
    public static int sceneTicks;
    public static int chainSteps;
    public static boolean overlayVisible;
    public static boolean overlayOpaque;
    public static int guildId;
    public static int earnedGold;
    public static int earnedMoney;
    public static int bankGold;
    public static int comboMultiplier;
    public static int levelIndex;
    public static int screenMode;
    public static int clock;
    public static int lastPhaseTick;

    private static void drawDialog(int amount, int kind) {
        // -1 marks a dialog waiting for input; drawFrame shows the scroll arrows and labels only
        // in this state.
        holdUntil = -1;
        holdId = kind;
        int bottom = 319 - getFontHeight(1024);
        int top = 40;
        int left = 44;
        int right = 233;
        int lineSpacing = 11;
        String text = "";
        int soundEffect = 22;
        int soundEffect2 = 18;
        // The level picks one of four sound pairs in bands of 12: 1..12, 13..24, 25..36, above 36.
        if(levelIndex > 36) {
            soundEffect = 23;
            soundEffect2 = 19;
        } else if(levelIndex > 24) {
            soundEffect = 24;
            soundEffect2 = 20;
        } else if(levelIndex > 12) {
            soundEffect = 25;
            soundEffect2 = 21;
        }
        if(kind == 0) {
            String explorer = substitutePlaceholder(labels[312], (new StringBuffer()).append("").append(amount).toString(), 1);
            // Message tables hold one entry per level, so levelIndex is 1-based here; index 166 +
            // levelIndex - 1 is the first table slot at level 1.
            String message = labels[(166 + levelIndex) - 1];
            lineSpacing = 15;
            explorer = substitutePlaceholder(labels[39], explorer, 1);
            text = substitutePlaceholder(explorer, message, 2);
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
            playSound(soundEffect, 1);
        } else
        if(kind == 1) {
            // Week payment is derived from the shown totals; example: bank 100, earned 50, spent
            // 30, guild 20 gives 100.
            int weekPayment = bankGold + earnedGold - earnedMoney - guildId;
            String message = labels[(214 + levelIndex) - 1];
            String explorer = substitutePlaceholder(labels[36], (new StringBuffer()).append("").append(guildId).toString(), 1);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(earnedGold).toString(), 2);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(earnedMoney).toString(), 3);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(bankGold).toString(), 4);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(weekPayment).toString(), 5);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(comboMultiplier).toString(), 6);
            String header = substitutePlaceholder(labels[37], message, 1);
            text = substitutePlaceholder(header, explorer, 2);
            playSound(soundEffect2, 1);
        } else
        if(kind == 2) {
            String message = labels[(262 + levelIndex) - 1];
            int weekPayment = bankGold + earnedGold - earnedMoney - guildId;
            String explorer = substitutePlaceholder(labels[36], (new StringBuffer()).append("").append(guildId).toString(), 1);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(earnedGold).toString(), 2);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(earnedMoney).toString(), 3);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(bankGold).toString(), 4);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(weekPayment).toString(), 5);
            explorer = substitutePlaceholder(explorer, (new StringBuffer()).append("").append(comboMultiplier).toString(), 6);
            String header = substitutePlaceholder(labels[37], message, 1);
            text = substitutePlaceholder(header, explorer, 2);
            playSound(soundEffect2, 1);
        } else
        if(kind == 3) {
            text = labels[310];
        } else
        if(kind == 4) {
            text = labels[311];
        }
        drawTextBlock(0, text, left, top, right - left, bottom - top, 7, 10, lineSpacing, true);
    }

    private static void drawScenePhaseOne() {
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
        int id = (levelIndex - 1) % 12;
        String txt = labels[142 + id];
        int x = 184 - 14;
        int width = textWidth(0, txt);
        // Text is drawn centred on x, so x is pulled left to keep the right half at least 2 pixels
        // inside the 240 wide screen.
        if(x + (width >> 1) > 240 - 2) {
            x = (240 - (width >> 1)) - 2;
        }
        drawMenuText(0, txt, x, 34, 17);
    }

    private static void drawScenePhaseTwo() {
        graphics.setColor(11926064);
        graphics.fillRect(0, 0, 240, 320);
        fillGradientH(0, 69, 240, 251, 11926064, 14415931, 24);
        drawFrameTransformed(134, 240, 0, 24, 0);
        graphics.setColor(808375);
        int id = (levelIndex - 1) % 12;
        String txt = labels[142 + id];
        drawMenuText(0, txt, 7, 34, 20);
    }

    private static void drawScenePhaseThree() {
        int hdrColor = 12254767;
        int btmColor = 5826304;
        fillGradientH(0, 0, 240, 320, hdrColor, btmColor, 24);
        drawFrameTransformed(133, 240, 0, 24, 0);
        graphics.setColor(808375);
        int id = (levelIndex - 1) % 12;
        String txt = labels[142 + id];
        drawMenuText(0, txt, 7, 17, 20);
    }

    private static void drawScenePhaseFour() {
        int hdrColor = 13434676;
        graphics.setColor(hdrColor);
        graphics.fillRect(0, 0, 240, 100);
        fillGradientH(0, 100, 240, 220, hdrColor, 8577285, 24);
        drawFrameTransformed(135, 0, 0, 20, 0);
        graphics.setColor(808375);
        int id = (levelIndex - 1) % 12;
        String txt = labels[142 + id];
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
        for(int i = baseY + 10 - 2; i < 319 - getFontHeight(1024); i += getFontHeight(0)) {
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

    private static void drawFrame() {
        // Read before drawing, since the hold state decides whether input hints are shown.
        boolean waiting = holdUntil == -1;
        if(holdId == 0) {
            if(levelIndex > 36) {
                drawScenePhaseFour();
            } else if(levelIndex > 24) {
                drawScenePhaseThree();
            } else if(levelIndex > 12) {
                drawScenePhaseTwo();
            } else {
                drawScenePhaseOne();
            }
        } else {
            drawGridBackground();
        }
        graphics.setColor(808375);
        drawText(bannerX2, bannerX, bannerY2, bannerHeight);
        if(waiting) {
            drawLabels(30, 33);
            drawArrows(bannerHeight > 0, bannerHeight < mapHeight);
        }
    }

    private static void handleKeyInput(int keyState) {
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

    private static void releaseStack() {
        itemSlots = null;
        itemLevels = null;
    }

    private static void initStack() {
        // Arrays are kept across calls and only allocated when missing; releaseStack nulls them,
        // after which initStack must run before any push.
        if(itemSlots == null) {
            itemSlots = new int[20];
        }
        if(itemLevels == null) {
            itemLevels = new int[20];
        }
        blockCount = 0;
    }

    private static int getStackSize() {
        return blockCount;
    }

    private static int getStackEntry(int idx) {
        return itemSlots[idx];
    }

    private static int getStackFlag(int idx) {
        return itemLevels[idx];
    }

    /**
     * Entries pushed this way carry flag -2, which none of the start, end or repeat checks treat
     * as a marker.
     */
    private static void pushEntry(int slot) {
        addStackEntry(slot, -2);
    }

    private static void addStackEntry(int slot, int flag) {
        // A full stack silently drops the new entry; the arrays hold exactly 20 entries.
        if(blockCount >= 20) {
            return;
        }
        itemSlots[blockCount] = slot;
        itemLevels[blockCount] = flag;
        blockCount++;
    }

    private static void removeStackEntry(int idx) {
        // The shift always copies up to index 19 regardless of blockCount, so both arrays must
        // hold 20 entries; callers must pass an index below blockCount, since blockCount is
        // decremented without a check.
        for(int i = idx; i < 19; i++) {
            itemSlots[i] = itemSlots[i + 1];
            itemLevels[i] = itemLevels[i + 1];
        }
        blockCount--;
    }

    private static int findLastBlockStart() {
        for(int i = blockCount - 1; i >= 0; i--) {
            int slot = getStackEntry(i);
            switch(slotKinds[slot]) {
                case 6:
                default:
                    break;

                case 1:
                case 2:
                case 3:
                    if(getStackFlag(i) == -3) {
                        return i;
                    }
                    break;

                case 7:
                    if(getStackFlag(i) == -3) {
                        return i;
                    }
                    break;
            }
        }

        return -1;
    }

    private static int findLastBlockEnd() {
        for(int i = blockCount - 1; i >= 0; i--) {
            int slot = getStackEntry(i);
            switch(slotKinds[slot]) {
                case 0:
                    if(getStackFlag(i) == -4) {
                        return i;
                    }
                    break;

                case 5:
                    if(getStackFlag(i) == -4) {
                        return i;
                    }
                    // falls through to the checks of kinds 2 and 3
                case 2:
                case 3:
                    if(getStackFlag(i) == -4 || getStackFlag(i) == -5 || getStackFlag(i) >= 0) {
                        return i;
                    }
                    break;

                case 7:
                    if(getStackFlag(i) == -4 || getStackFlag(i) == -5) {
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

    private static int resolveStackValue() {
        int lastBlockBegin = findLastBlockStart();
        int lastBlockEnd = findLastBlockEnd();
        if(lastBlockBegin != -1) {
            // A block start closed by a later end means no block is open, so the empty value is
            // returned instead of the start entry's target.
            if(lastBlockEnd > lastBlockBegin) {
                return emptySlot;
            }
            int slot = getStackEntry(lastBlockBegin);
            switch(slotKinds[slot]) {
                default:
                    break;

                case 1:
                    return chainTargets[itemStates[slot]];

                case 2:
                    return dstB[itemStates[slot]];

                case 3:
                    return blastTargets[itemStates[slot]];

                case 7:
                    return checkpointCount;
            }
        } else if(lastBlockEnd == -1 && flashColor != emptySlot) {
            return flashColor;
        }
        return emptySlot;
    }

    private static boolean isFlagActive() {
        // Starts from isBlinking; a kind-4 entry flagged -7 turns the state on and a later kind-0
        // or kind-5 entry flagged -6 turns it off, so stack order decides the result.
        boolean isRepeatDamageOn = isBlinking;
        for(int i = 0; i < blockCount; i++) {
            int slot = getStackEntry(i);
            if(slotKinds[slot] == 4 && getStackFlag(i) == -7) {
                isRepeatDamageOn = true;
            }
            if(isRepeatDamageOn && slotKinds[slot] == 0 && getStackFlag(i) == -6) {
                isRepeatDamageOn = false;
            }
            if(isRepeatDamageOn && slotKinds[slot] == 5 && getStackFlag(i) == -6) {
                isRepeatDamageOn = false;
            }
        }

        return isRepeatDamageOn;
    }

    private static int countActiveFlags() {
        // Each kind-4 entry flagged -7 uses one of pendingCount; the result can go below zero if
        // more such entries are stacked than pendingCount.
        int activeFlagsCount = pendingCount;
        for(int i = 0; i < blockCount; i++) {
            if(slotKinds[getStackEntry(i)] == 4 && getStackFlag(i) == -7) {
                activeFlagsCount--;
            }
        }

        return activeFlagsCount;
    }

    private static boolean computeFlagState() {
        // The last kind-7 marker on the stack wins: a start (-3) clears the state, an end (-4 or
        // -5) sets it.
        boolean state = checkpointCount != emptySlot;
        for(int i = 0; i < blockCount; i++) {
            if(slotKinds[getStackEntry(i)] != 7) {
                continue;
            }
            if(getStackFlag(i) == -3) {
                state = false;
            } else
            if(getStackFlag(i) == -4 || getStackFlag(i) == -5) {
                state = true;
            }
        }

        return state;
    }

    private static boolean hasKindWithParam(int param) {
        for(int i = 0; i < blockCount; i++) {
            int slot = getStackEntry(i);
            if(slotKinds[slot] == 1 && itemStates[slot] == param && getStackFlag(i) == -3) {
                return true;
            }
        }

        return false;
    }

    private static boolean containsEntry(int listType) {
        for(int i = 0; i < blockCount; i++) {
            if(itemSlots[i] == listType) {
                return true;
            }
        }

        return false;
    }

    private static void resetScene() {
        sceneTicks = 0;
        currentPhase = -1;
    }

    /**
     * lastPhaseTick and music change only when the phase really changes; setting the same phase
     * again only reloads the frame ids.
     */
    private static void setScenePhase(int phase) {
        boolean changed = false;
        if(currentPhase != phase) {
            changed = true;
            lastPhaseTick = frameTicks;
        }
        currentPhase = phase;
        switch(phase) {
            case 0:
                floorFrame = 332;
                wallFrame = 333;
                trimFrame = 334;
                columnIndex = 335;
                baseFrame = 336;
                leftDecorFrame = 338;
                rightDecorFrame = 337;
                propFrame = 341;
                markerFrame = 339;
                if(changed) {
                    playMusic(3);
                }
                break;

            case 1:
                floorFrame = 388;
                wallFrame = 389;
                trimFrame = 390;
                columnIndex = 391;
                baseFrame = 392;
                leftDecorFrame = 394;
                rightDecorFrame = 393;
                propFrame = 400;
                markerFrame = 404;
                if(changed) {
                    playMusic(6);
                }
                break;

            case 2:
                floorFrame = 370;
                wallFrame = 371;
                trimFrame = 372;
                columnIndex = 373;
                baseFrame = 374;
                leftDecorFrame = 376;
                rightDecorFrame = 375;
                propFrame = 382;
                markerFrame = 386;
                if(changed) {
                    playMusic(5);
                }
                break;

            case 3:
                floorFrame = 353;
                wallFrame = 354;
                trimFrame = 355;
                columnIndex = 356;
                baseFrame = 357;
                leftDecorFrame = 359;
                rightDecorFrame = 358;
                propFrame = 364;
                markerFrame = 368;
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
                drawModeTenScreen();
            } else if(screenMode == 7) {
                drawModeSevenScreen();
            } else if(screenMode == 6) {
                drawModeSixScreen();
            } else if(holdId != -1) {
                drawFrame();
            } else {
                // Drag and fire state are cleared every frame the playfield is drawn.
                dragging = false;
                fireHeld = false;
                swayOffset = 0;
                int elapsed = clock - sceneStartTime;
                // after ten seconds the scene starts to sway between -1 and 1
                if(elapsed >= 10000) {
                    int cycle = elapsed % 1400;
                    if(cycle >= 700) {
                        swayOffset = 1 - cycle % 700 * 2 / 700;
                    } else {
                        // Rising half: cycle 0..349 gives -1, 350..699 gives 0, so the offset only
                        // ever takes -1, 0 or 1.
                        swayOffset = cycle * 2 / 700 - 1;
                    }
                }
                // cyclePhase steps through 0..23 over every 4000 ms of clock; example: clock 3000
                // gives 12*3000/2000 = 18. The multiply comes before the divide so the result
                // keeps its resolution.
                cyclePhase = 12 * (clock % 4000) / 2000;
                // cyclePhaseShifted runs half a cycle (6 of 24... i.e. a quarter turn) ahead of
                // cyclePhase and wraps back into 0..23.
                cyclePhaseShifted = (cyclePhase + 6) % 24;
                drawSceneBackdrop();
                drawSceneFloor();
                drawSceneItems();
                if(currentPhase == 0) {
                    drawFrameTransformed(348, 0, 289, 36, 0);
                }
                drawSidePanels();
                drawSceneEffects();
                drawSceneCharacters();
                // An opaque overlay hides the HUD, so the HUD is skipped only when the overlay is
                // both shown and opaque.
                if(!overlayVisible || !overlayOpaque) {
                    drawSceneHud();
                }
                if(overlayVisible) {
                    drawSceneOverlay();
                }
                // The full scene redraw covers the labels, so a pending label redraw is dropped.
                needsRedraw = false;
            }
        }
        if(needsRedraw) {
            needsRedraw = false;
            drawLabels(-1, 33);
        }
    }

    /**
     * Kinds 1 and 2 map state 0 to category 2, state 1 to 1, anything else to 3; kinds 8, 9 and
     * unknown ones give -1.
     */
    private static int getKindCategory(int slot) {
        int index;
        switch(slotKinds[slot]) {
            case -1:
                index = -1;
                break;

            case 0:
                index = 0;
                break;

            case 1:
                if(itemStates[slot] == 0) {
                    index = 2;
                } else
                if(itemStates[slot] == 1) {
                    index = 1;
                } else {
                    index = 3;
                }
                break;

            case 2:
                if(itemStates[slot] == 0) {
                    index = 2;
                } else
                if(itemStates[slot] == 1) {
                    index = 1;
                } else {
                    index = 3;
                }
                break;

            case 3:
                index = 4;
                break;

            case 4:
                index = 4;
                break;

            case 5:
                index = 4;
                break;

            case 6:
                index = 0;
                break;

            case 7:
                index = 2;
                break;

            case 8:
            case 9:
            default:
                index = -1;
                break;
        }
        return index;
    }

    private static int getKindWeight(int slot) {
        int subIndex;
        switch(slotKinds[slot]) {
            case -1:
                subIndex = -1;
                break;

            case 0:
                // Example: kind 0 with state 1 gives weight 3; weight falls as the state rises.
                subIndex = 5 - itemStates[slot] - 1;
                break;

            case 1:
                subIndex = 0;
                break;

            case 2:
                subIndex = 4;
                break;

            case 3:
                subIndex = 2 + itemStates[slot];
                break;

            case 4:
                subIndex = 0;
                break;

            case 5:
                subIndex = 1;
                break;

            case 6:
                subIndex = 0;
                break;

            case 7:
                subIndex = 2;
                break;

            case 8:
            case 9:
            default:
                subIndex = -1;
                break;
        }
        return subIndex;
    }

    private static void drawSidePanels() {
        int offsetX = 195;
        offsetX += getFrameWidth(columnIndex);
        if(currentPhase == 2) {
            offsetX -= 6;
        }
        if(currentPhase == 3) {
            offsetX -= 7;
        }
        // Side panels fill the gap from the column's right edge to the screen edge and mirror it
        // on the left; nothing is drawn when the column reaches the edge.
        int offsetWidth = 240 - offsetX;
        if(offsetWidth > 0) {
            fillGradientV(offsetX, 0, offsetWidth, 320, 11534304, 1866838, offsetWidth);
            fillGradientV(0, 0, offsetWidth, 320, 1866838, 11534304, offsetWidth);
            // Shadow width is rounded down to a multiple of 2; example: width 20 gives 4.
            int shadowWidth = (offsetWidth / 8) * 2;
            fillGradientV(offsetX, 0, shadowWidth, 320, 11534304, 1866838, offsetWidth);
            fillGradientV(offsetWidth - shadowWidth, 0, shadowWidth, 320, 1866838, 11534304, offsetWidth);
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
        int seenX = 26;
        for(int i = 0; i < 240; i += seenX) {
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

}
