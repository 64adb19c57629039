import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    // =========================================================================
    // FIELDS
    // =========================================================================
    public static int[] cells;
    public static int cameraX2;
    public static int mapCols;
    public static final byte[] keyCharOffsets;
    public static final byte[] spriteData;
    public static int rowStride;
    public static int cellTick;
    public static PlayerListener playerListener;
    public static int textColor;
    public static int phase;
    public static int animFrame;
    public static boolean isQuitting;
    public static String[] labels;
    public static boolean[] slotFlags;
    public static Graphics graphics;
    public static boolean idle;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static String[] menuItems;
    public static byte[] chunkPlte;
    public static int animTimer;
    public static int fadeTarget;
    public static int elapsedTime;
    public static int animSpeed;
    public static int cellWidth;
    public static int cellHeight;
    public static int shipSpacing;
    public static int pauseTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int eventCode;
    public static int dragStartX;
    public static int dragStartY;
    public static int goldBalance;
    public static int playerScreenX;
    public static boolean dragActive;
    public static int prevSelect;
    public static int lastSelected;
    public static int[] slotKinds;
    public static int[] itemStates;
    public static boolean[] slotUsed;
    public static int[] ownerIds;
    public static int cellX;
    public static int cellY;
    public static int auctionPhase;
    public static int emptySlot;
    public static int[] playerNameX;
    public static int[] playerUnits;
    public static int[] attackEnd;
    public static int[] opponentNameX;
    public static int[] dstB;
    public static int[] dstC;
    public static int[] dstD;
    public static int[] dstE;
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int[] itemFlags;
    public static int[] startTimes;
    public static int[] colEnds;
    public static int[] colWidths;
    public static short[] itemTable;
    public static int cellGap;
    public static int markerFrameA;
    public static int markerFrameB;
    public static boolean hasMoon;
    public static boolean hasStars;
    public static int currentPhase;
    public static int headerY;
    public static int extraCount;
    public static int columnIndex;
    public static int expTotal;
    public static int expNext;
    public static int goldAmount;
    public static int bankGold;
    public static int buttonX;
    public static int pedestalFrame;
    public static int frameTicks;
    public static boolean isBuildMode;
    public static boolean intro;
    public static int auctionPrice;
    public static int clock;
    public static int frameDelta;

    // =========================================================================
    // CENTRAL REDRAW ROUTINE
    // =========================================================================

    private static void drawBoard(){
        // The compass line defaults to 197, and phase 0 moves it to 166. Whatever the phase, this
        // value is used later by every drawCompass call in this method.
        int mc = 197;
        if(currentPhase == 0){
            drawSkyPanel();
            mc = 166;
        } else if(currentPhase == 1){
            drawWaveStrip();
        } else if(currentPhase == 2){
            drawDarkPanel();
        } else {
            drawCloudRow();
        }
        // dy is the starting x of each row of slope tiles, and dx is how far that start moves per
        // row. Phase 1 widens the start by one frame width and phase 3 makes the slope shallower.
        int dy = 59, dx = 7;
        int fw = getFrameWidth(bankGold);
        int fh = getFrameHeight(bankGold);
        if(currentPhase == 3){
            dx = 5;
        }
        if(currentPhase == 1){
            dy = -10 + fw;
        }
        int sy;
        // sloped background tiles, left half going down
        for(sy = 109; sy < 289; sy += fh){
            for(int sx = dy; sx >= 0; sx -= fw){
                drawFrameTransformed(bankGold, sx, sy, 24,  0);
            }
            dy += dx;
        }
        // Undo the last step so the upward pass starts from the offset of the last row that was
        // actually drawn.
        dy -= dx;
        int bottomY = 109 + getFrameHeight(bankGold);
        // right half going back up
        for(; sy >= bottomY; sy -= fh){
            for(int sx = dy; sx < 240; sx += fw){
                drawFrameTransformed(bankGold, sx, sy, 36,  0);
            }
            dy -= dx;
        }
        drawFrameTransformed(goldAmount, 64, 109, 20,  0);
        drawSelector(true, false);
        drawSelector(true, true);
        if(currentPhase == 0){
            drawPanelHeader();
        } else if(currentPhase == 1){
            drawWaveOverlay();
        } else if(currentPhase == 2){
            drawDarkOverlay();
        } else {
            drawCloudOverlay();
        }
        drawFrameTransformed(extraCount, 183, 100, 20,  0);
        drawStatePanelB();
        if(currentPhase == 2){
            // The phase 2 and phase 3 variants only shift the two frames by a few pixels against
            // the extraCount frame.
            drawFrameTransformed(92, 183 + getFrameWidth(extraCount) + 1, 100 +
                    getFrameHeight(extraCount), 40,  0);
            drawFrameTransformed(columnIndex, 189, 143, 20,  0);
        } else if(currentPhase == 3){
            drawFrameTransformed(92, 183 + getFrameWidth(extraCount) - 2, 100 +
                    getFrameHeight(extraCount), 40,  0);
            drawFrameTransformed(columnIndex, 188, 143, 20,  0);
        } else {
            drawFrameTransformed(92, 183 + getFrameWidth(extraCount), 100 +
                    getFrameHeight(extraCount), 40,  0);
            drawFrameTransformed(columnIndex, 195, 143, 20,  0);
        }
        drawPlayerRow();
        if(currentPhase == 2){
            drawFrameTransformed(headerY, 34, 100, 20,  0);
        } else {
            drawFrameTransformed(headerY, 30, 100, 20,  0);
        }
        drawStatePanelA();
        // The drag offsets are scaled by 26 / 2^18. For example, dragStartX = 40320 gives 40320 *
        // 26 >> 18 = 3, so dragX = 123. Values above about 82 million overflow the multiply.
        int dragX = 120 + (dragStartX * 26 >> 18);
        // flag is true when the dragged item overlaps the upper half of the expNext frame. In that
        // case the cursor entry is drawn after the middle row so it lies on top, otherwise before
        // it.
        boolean flag = dragX + 23 >= 119 && dragX < 119 + getFrameWidth(expNext) &&
                144 + (dragStartY * 26 >> 18) + 69 < 146 + (getFrameHeight(expNext) >> 1);
        // infr controls layering in the same way. When playerScreenX is 5 and no drag is active,
        // the popup and item rows go above the middle row instead of below it.
        boolean infr = playerScreenX == 5 && !dragActive;
        if(!infr){
            drawPopupScene();
            drawItemRows();
        }
        if(!flag){
            drawCursorEntry();
        }
        drawMiddleRow();
        if(infr){
            drawPopupScene();
            drawItemRows();
        }
        if(flag){
            drawCursorEntry();
        }
        drawFrameTransformed(expTotal, 49, 203, 20,  0);
        drawOpponentRow();

        // hasMoon and hasStars are set by drawCursor and drawSelectorMarkers, and this method
        // never clears them. A marker already drawn by a row is therefore not drawn a second time
        // here.
        if(!hasMoon){
            boolean f = false;
            int sel = findPosition();
            // The cursor stays hidden when the selection moved to a kind-0 slot whose item still
            // counts as alive.
            if(sel != lastSelected && slotKinds[sel] == 0 && isAlive(itemStates[sel])){
                f = true;
            }
            if(!f){
                drawSelector(false, false);
                drawCursorMarkers();
            }
        }
        if(!hasStars){
            drawSelector(false, true);
            drawSelectorMarkers();
        }
        if(!isBuildMode){
            // dx3 is 1 while clock is within 3000 of auctionPrice and auctionPrice is not
            // negative. While it is set, the auction banner replaces the label box.
            int dx3 = auctionPrice >= 0 && clock < auctionPrice + 3000 ? 1 : 0;

            if(elapsedTime >= fadeTarget){
                int slide = 0;
                // For the first 1000 ms after fadeTarget, the compass slides up from 0 to -40. For
                // example, 500 ms past the target gives -20.
                if(fadeTarget - elapsedTime > -1000){
                    drawCompass(mc, 0 + (fadeTarget - elapsedTime) * 40 / 1000);
                } else if(dx3 == 0){
                    int boxH = getFontHeight(1024) + 10;
                    // Between 1000 and 2000 ms past the target, slide falls from boxH to 0, so the
                    // box drops in from above the screen. At 1500 ms slide is boxH / 2. After 2000
                    // ms slide stays 0 and the box rests at the top.
                    if(fadeTarget - elapsedTime > -2000){
                        slide = (2000 + (fadeTarget - elapsedTime)) * boxH / 1000;
                    }
                    int textW = getTextWidth(1024, labels[62]);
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
                // Before fadeTarget, the compass slides down from -40 to 0 during the first 1000
                // ms. For example, elapsedTime 250 gives -30.
                if(elapsedTime < 1000){
                    slide = -((1000 - elapsedTime) * 40) / 1000;
                }
                drawCompass(mc, 0 + slide);
            }
            if(dx3 != 0){
                int fw0 = getTextWidth(1024, labels[313]);
                int fw1 = getTextWidth(1024, labels[314]);
                // The panel is sized from the wider of the two lines plus a quarter, and it is two
                // font lines tall.
                int wide = fw0 >= fw1 ? fw0 : fw1;
                int lineH = 2 * getFontHeight(1024);
                drawTextPanel(120, lineH >> 1, wide * 5 / 4, lineH);
                textColor = 16776192;
                graphics.setColor(1014754);
                drawMenuText(1024, labels[313], 120, 0, 17);
                drawMenuText(1024, labels[314], 120,
                    getFontHeight(1024), 17);
                int secondW = getTextWidth(1024, labels[314]);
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
        if(isBuildMode && intro){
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
        int sindex = findPosition();
        int kd = sindex >= 0 ? slotKinds[sindex] : -1;
        // Slots of kind 2, 3 or 4 get no selector brackets. A kind of -1 means no slot is
        // selected.
        if(kd == 2 || kd == 4 || kd == 3){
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
                drawFrameTransformed(buttonX, sx + xo - cellGap + 0, sy +
                        yy - cellGap + 0, 20,
                    0);
                drawFrameTransformed(buttonX + 1, sx + xo + cellGap + 42 + 0, sy +
                        yy - cellGap + 0, 24,  0);
            } else {
                drawFrameTransformed(142, sx + xo - cellGap + 0, sy +
                        yy - cellGap + 0, 20,  0);
                drawFrameTransformed(143, sx + xo + cellGap + 42 + 0, sy +
                        yy - cellGap + 0, 24,  0);
            }
        } else {
            // The bottom corners use the origin of the row below, so they sit on the cell's lower
            // edge.
            int sx2 = 23 + (6 * (cellY + 1)) + (((cellY + 1) * cellX) / 2) + (39 * cellX);
            int sy2 = 94 + (26 * (cellY + 1));
            if(style == 1){
                drawFrameTransformed(buttonX + 2, sx2 + xo - cellGap + 0 - 1, sy2 + yy +
                        cellGap + 0, 36,  0);
                drawFrameTransformed(buttonX + 3, sx2 + xo + cellGap + 42 + 0, sy2 + yy +
                        cellGap + 0, 40,  0);
            } else {
                drawFrameTransformed(144, sx2 + xo - cellGap + 0, sy2 + yy +
                        cellGap + 0, 36,  0);
                drawFrameTransformed(145, sx2 + xo + cellGap + 42 + 0, sy2 + yy +
                        cellGap + 0, 40,  0);
            }
        }
    }

    private static void drawCursorMarkers(){
        if(isBuildMode && intro){
            return;
        }
        drawCursor(true);
    }

    private static void drawCursor(boolean withHighlight){
        if(isBuildMode && intro){
            return;
        }
        drawFrameTransformed(138, 23 + (6 * cellY) + ((cellY * cellX) / 2) + (39 * cellX) -
                cellGap + 0, 94 + (26 * cellY) - cellGap + 0, 20,  0);
        drawFrameTransformed(139, 23 + (6 * cellY) + (((cellY * (cellX + 1)) / 2)) + (39 * (cellX
                + 1)) + cellGap + 0, 94 + (26 * cellY) - cellGap + 0, 24,  0);
        if(withHighlight){
            drawHighlight();
        }
        // Records that the top cursor corners were drawn this frame, so drawBoard skips its own
        // pass.
        hasMoon = true;
    }

    private static void drawSelectorMarkers(){
        if(isBuildMode && intro){
            return;
        }
        drawFrameTransformed(140, 23 + (6 * (cellY + 1)) + ((cellX * (cellY + 1)) / 2) + (39 * cellX) -
                cellGap + 0, 94 + (26 * (cellY + 1)) + cellGap + 0, 36,  0);
        drawFrameTransformed(141, 23 + (6 * (cellY + 1)) + ((((cellY + 1) * (cellX + 1)) / 2)) + (39 *
                (cellX + 1)) + cellGap + 0, 94 +((26 * (cellY + 1))) + cellGap + 0, 40,  0);
        // Records that the bottom corners were drawn this frame, so drawBoard skips its own pass.
        hasStars = true;
    }

    private static void drawHighlight(){
        if(isBuildMode && intro){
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
    private static boolean updateSparkle(int idx){
        // The return value is whether the slot is visible this frame. A slot not marked as used is
        // always visible.
        if(!slotUsed[idx]){
            return true;
        }
        int t = elapsedTime;
        // On slow frames (over 150 ms), the blink alternates per frame instead of by time, so
        // short on-windows are not skipped.
        if(frameDelta > 150 && elapsedTime < 2000){
            return (frameTicks % 2) == 0;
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
        slotUsed[idx] = false;
        int sx = 23 + (6 * getSlotRow(idx)) + ((getSlotRow(idx) * getSlotColumn(idx)) / 2) +
                (39 * getSlotColumn(idx)) + 19;
        int sy = 94 + (26 * getSlotRow(idx)) + 13;
        // Ten particles leave from the centre of the cell. Radius is 80 to 139. The horizontal
        // part is a random value below the radius, scaled up 8 times, and the vertical part is
        // half the remaining leg of the circle. For example, radius 100 and sx2 60 give sy2 = 40
        // and a horizontal speed of 480.
        for(int n = 0; n < 10; n++){
            int radius = 80 + (randomNonNegative() % 60);
            int sx2 = randomNonNegative() % radius;
            int sy2 = isqrt(radius * radius - sx2 * sx2) >> 1;
            sx2 <<= 3;
            int u = randomNonNegative();
            // Two random bits choose the sign of each axis independently.
            if((u & 2) == 0){
                sx2 = -sx2;
            }
            if((u & 1) == 0){
                sy2 = -sy2;
            }
            spawnParticle(sx, sy, sx2, sy2, 3000, 8);
        }
        return true;
    }

    // =========================================================================
    // PLAYER FLEET DRAW
    // =========================================================================

    private static boolean isHidden(int index){
        // Both helpers call updateSparkle, which advances the slot's state. Asking them is not
        // side-effect free once the blink is over.
        return ownerIds[index] == -1 && slotUsed[index] && !updateSparkle(index);
    }

    private static boolean isVisibleUnit(int idx){
        return slotUsed[idx] && ownerIds[idx] != -1 && !updateSparkle(idx);
    }

    private static void drawPlayerRow(){
        int i, owner, slot;
        // Pedestals and bases for all three slots are drawn in one pass before any unit, so a unit
        // is never covered by a neighbouring pedestal.
        for(i = 0; i < 3; i++){
            if((slot = findSlot(1, i)) == lastSelected || isHidden(slot)){
                continue;
            }
            // While the slot's unit is shown, its owner decides the cell. Otherwise the default
            // from playerNameX is used.
            owner = isVisibleUnit(slot) ? ownerIds[slot] : playerNameX[i];
            int sx2 = 64;
            if(i == 0){
                sx2 += 39;
            } else if(i == 2){
                sx2 += 78;
            }
            int cell = lookupCell(1, owner, 4);

            drawFrameTransformed(pedestalFrame, sx2 + 1, 125, 36, 0);
            drawFrameTransformed(pedestalFrame + 1, sx2 + 10, 137, 36,  0);
            drawFrameTransformed(cell, sx2, 137, 36,  0);
            if(isAttacking(i)){
                drawProgressBar(sx2 + 6, 73, attackProgress(i));
            }
        }
        for(i = 0; i < 3; i++){
            if((slot = findSlot(1, i)) == lastSelected || isHidden(slot)){
                continue;
            }
            int sx = 64;
            if(i == 0){
                sx += 39;
            } else if(i == 2){
                sx += 78;
            }
            if(slot == findPosition()){
                if(markerFrameA < 12){
                    drawFrameTransformed(8 + markerFrameA, sx + 4, 74, 3, 0);
                }
                if(markerFrameB < 12){
                    drawFrameTransformed(8 + markerFrameB, sx + 37, 101, 3, 0);
                }
                drawCursorMarkers();
            }
            if(playerUnits[i] != emptySlot){
                // unit slides in during the first 500 ms of an attack
                if(clock >= attackEnd[i] && clock < attackEnd[i] + 500){
                    int s1 = -8 + 8 * (clock - attackEnd[i]) / 500;
                    int s2 = -2 + 2 * (clock - attackEnd[i]) / 500;
                    drawMultiIcon(playerUnits[i], sx + 22 + s2, 116 + s1,
                        false, -1,
                        false);
                    drawFrameTransformed(76 + playerNameX[i], sx + 4, 81, 20,
                        0);
                } else {
                    drawMultiIcon(playerUnits[i], sx + 22, 116, false,
                        -1, false);
                }
            }
            if(containsEntry(slot)){
                drawFrameTransformed(120, sx + 18 + 2 + 1, 97, 3, 0);
            }
            if(slot == findPosition()){
                drawSelectorMarkers();
            }
        }
    }

    private static void drawOpponentRow(){
        int i;
        int owner;
        int slot;
        for(i = 0; i < 3; i++){
            if((slot = findSlot(2, i)) == lastSelected || isHidden(slot)){
                continue;
            }
            owner = isVisibleUnit(slot) ? ownerIds[slot] : opponentNameX[i];
            int sxx = 87;
            if(i == 0){
                sxx += 44;
            } else if(i == 2){
                sxx += 88;
            }
            int s0 = lookupCell(2, owner, 4);
            drawFrameTransformed(s0, sxx, 204, 20,  0);

            if(slot == findPosition()){
                if(dstB[i] == emptySlot){
                    if(markerFrameA < 12){
                        drawFrameTransformed(8 + markerFrameA, sxx + 5, 216, 3, 0);
                    }
                    if(markerFrameB < 12){
                        drawFrameTransformed(8 + markerFrameB, sxx + 30, 224, 3, 0);
                    }
                }
                drawCursorMarkers();
            }
            if(dstB[i] != emptySlot){
                drawMultiIcon(dstB[i], sxx + 23, 225, false,
                    -1,
                    false);
            }
            if(isEffectActive(i)){
                drawProgressBar(sxx + 10, 228, effectProgress(i));
            }
            if(isEffectActive(i) || (dstB[i] != emptySlot && clock -
                    dstE[i] < 500)){
                int type = dstC[i];
                int dx = sxx + getFrameWidth(s0) - 1, dy = 204 + getFrameHeight(s0) * 2 / 3;
                int t0 = clock - dstD[i], t1 = clock - dstE[i];
                int frame;
                // Frames 0 to 4 play over the first 500 ms after dstD, and frames 5 to 1 play back
                // over 500 ms after dstE. In between, frames 5 and 6 alternate every 200 ms. For
                // example, t0 = 700 gives frame 5.
                if(t0 >= 0 && t0 < 500){
                    frame = t0 / 100;
                } else if(t1 >= 0 && t1 < 500){
                    frame = (500 - t1) / 100;
                } else {
                    frame = 5 + (t0 + 100) % 400 / 200;
                }
                drawFrameTransformed(98 + frame, dx, dy,
                    40, 0);
                // The type-specific overlay only shows once the opening has finished and before
                // the closing starts.
                if(t0 > 500 && t1 <= 0){
                    drawFrameTransformed(105 + 2 * type + t0 % 400 / 200, dx - 23, dy - 26,
                        17, 0);
                }
            }
            if(containsEntry(slot)){
                drawFrameTransformed(120, sxx + 22 + 2, 212, 3, 0);
            }
            if(slot == findPosition()){
                drawSelectorMarkers();
            }
        }
    }

    private static void drawFleet(){
        int i, slot;
        int selected = -1;
        // Slots are drawn from 3 down to 0, so lower rows overlap upper ones. The selected slot's
        // ship is held back and drawn last so it lies on top.
        for(i = 3; i >= 0; i--){
            if((slot = findSlot(0, i)) == lastSelected){
                continue;
            }
            drawSlot(i, slot);
            if(isAlive(i)){
                if(slot == findPosition()){
                    selected = i;
                } else {
                    drawSunkShip(i, false);
                }
            }
        }
        if(selected >= 0){
            drawSunkShip(selected, true);
        }
        if(cellX == 1 && cellY > 0){
            drawHighlight();
        }
    }

    private static boolean isAlive(int slot){
        int kind;
        // States 2, 5 and 6 count as not alive.
        return !((kind = itemCounts[slot]) == 5 || kind == 6 || kind == 2);
    }

    private static void drawSlot(int index, int s){
        if(itemCounts[index] == 0){
            return;
        }
        // Slot index maps to board row 5 - index in column 0. Index 3 is row 2 and index 0 is row
        // 5.
        int sx = 23 + (6 * (5 - index)) + (((5 - index) * 0) / 2) + 0,
            sy = 94 + (26 * (5 - index));
        if(itemCounts[index] != 5 && itemCounts[index] != 6){
            drawIcon(index, sx - 8, sy - 12);
        }
        if(s == findPosition()){
            drawCursor(!isAlive(index));
        }
        // midX and midY are the midpoint between this slot's cell and the corner of the row above
        // it.
        if(itemCounts[index] != 6){
            int sx2 = 23 + (6 * (5 - index - 1)) + (((5 -
                    index - 1) * 0) / 2) + 0;
            int sy2 = 94 + (26 * (5 - index - 1));
            int midY = sy2 + (94 + (26 * (5 - index)) - sy2 >> 1);
            int midX = sx2 + (23 + (6 * (5 - index - 1)) + (((5 - index - 1) * 1) / 2) + 39 - sx2 >> 1);
            if(itemCounts[index] == 4){
                // In state 4 the colWidths icon shows until the last 1000 ms before colEnds, and
                // frame 126 replaces it after that.
                if((colEnds[index] - clock) > 1000){
                    drawMultiIcon(colWidths[index], midX + 5, midY + 15, false, -1,
                        false);
                } else {
                    drawFrameTransformed(126, midX + 5, midY, 3,  0);
                }
                if(containsEntry(s)){
                    drawFrameTransformed(120, midX, midY, 20,  0);
                }
            } else if(itemCounts[index] == 5){
                drawFrameTransformed(117, midX + 5, midY, 3,  0);
                if(containsEntry(s)){
                    drawFrameTransformed(120, midX, midY, 20,  0);
                }
            }
        }
        if(s == findPosition()){
            drawSelectorMarkers();
        }
    }

    // =========================================================================
    // ICON DRAW HELPER
    // =========================================================================

    private static void drawIcon(int index, int sx, int sy){
        // itemTable has 8 shorts per item. Entry 7 is the frame, and -1 means the item has none.
        int txp = itemTable[(itemIds[index] << 3) + 7];
        if(txp == -1){
            // no frame of its own: take the next item that has one
            int i = itemIds[index];
            int n0 = 0;

            // Search onward, wrapping after 39 back to 0, and skip items 24 to 27.
            while(itemTable[(i << 3) + 7] == -1 || (i >= 24 &&
                    (i <= 27))){
                i++;
                if(i > 39){
                    i = 0;
                }
                n0++;
                if(n0 > 40);
            }
            txp = itemTable[(i << 3) + 7];
        }
        int alpha = computeAlpha(index, clock);
        // A low alpha below state 4 selects the frame two after the base frame. State 2 otherwise
        // selects the next frame.
        if(alpha < 24 && itemCounts[index] < 4){
            txp += 2;
        } else if(itemCounts[index] == 2){
            txp += 1;
        }
        int drawY = sy - getFrameHeight(txp) / 2;
        int drawX = sx - getFrameWidth(txp);
        // The left edge is clamped to the screen. Only the y position keeps the frame centred.
        if(drawX < 0){
            drawX = 0;
        }
        if(itemIds[index] >= 24 &&
                (itemIds[index] <= 27)){
            // floating items bob up and down over a 4 s cycle
            int time = clock % 4000;
            int nn;
            if(time > 2000){
                nn = -4 + (time - 2000) * 4 / 1000;
            } else {
                nn = -4 + (2000 - time) * 4 / 1000;
            }
            if(nn > 4){
                nn = 4;
            }
            if(nn < -4){
                nn = -4;
            }
            drawY += nn;
        }
        drawFrameTransformed(txp, drawX, drawY, 20,  0);
    }

    // =========================================================================
    // SUNK / ACTIVE SLOT DRAW
    // =========================================================================

    private static void drawSunkShip(int index, boolean highlighted){
        // Only state 3, or state 1 once 800 ms have passed since startTimes, is drawn here.
        if(itemCounts[index] == 3 || (itemCounts[index] == 1 &&
                clock > startTimes[index] + 800)){
            int sx2 = 23 + (6 * (5 - index - 1)) + (((5 - index - 1) * 0) /
                2) + 0;
            int sy2 = 94 + (26 * (5 - index - 1));
            int sy0 = sy2 + (94 + (26 * (5 - index)) - sy2 >> 1);
            int sx1 = sx2 + (23 + (6 * (5 - index - 1))
                    + (((5 - index - 1) * 1) / 2) + 39 - sx2 >> 1);

            // Each slot index lifts the ship 4 px more.
            int sy = sy0 - index * 4;
            int alpha = computeAlpha(index, clock);
            boolean blink = true;
            // A low alpha makes the under-image blink with a 512 ms period, shown in the second
            // half.
            if(alpha < 24){
                blink = clock % 512 > 256;
            }
            int s = findSlot(0, index);

            int temp1, temp2, temp3, temp4, sy1;
            if(highlighted){
                temp1 = sx1 - 13;
                temp2 = sy - 22;
                temp3 = 178;
                drawFrameTransformed(178, sx1, sy, 3,  0);
                if(blink){
                    // The clipped height shrinks as alpha rises. Alpha 0 gives 63 * 255 >> 8 = 62
                    // px, and alpha 255 gives 0.
                    drawClippedImage(sx1, sy + 32, 63 * (255 - alpha) >> 8, 179);
                }
                temp4 = sx1 + 40 - 4;
                sy1 = sy - 31 + 4;
                sx1 += 8;
            } else {
                temp1 = sx1 - 8;
                temp2 = sy - 16;
                temp3 = 176;
                drawFrameTransformed(176, sx1, sy, 3,  0);
                if(blink){
                    drawClippedImage(sx1, sy + 22, 44 * (255 - alpha) >> 8, 177);
                }
                temp4 = sx1 + 27;
                sy1 = sy - 22;
                sx1 += 6;
            }

            // Reset the clip left by drawClippedImage. Otherwise the icons that follow would be
            // cut off.
            setClipRect(0, 0, 240, 320);

            if(itemCounts[index] == 3){
                drawMultiIcon(colWidths[index], sx1, sy +
                    getFrameHeight(temp3) * 5 / 16, highlighted, itemFlags[index],
                    false);
            } else if(itemCounts[index] == 1){
                if(highlighted){
                    drawFrameTransformed(181, sx1, sy, 3,  0);
                } else {
                    drawFrameTransformed(180, sx1, sy, 3,  0);
                }
            }
            if(s == findPosition()){
                drawFrameTransformed(127, temp1, temp2, 40,  0);
                hasMoon = true;
            }
            if(containsEntry(s)){
                drawFrameTransformed(120, temp4, sy1, 24,  0);
            }
        }
    }

}
