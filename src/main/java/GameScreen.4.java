import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int state;
    public static int nextState;
    public static final byte[] fixedData;
    public static byte[] dataBuffer;
    public static int mode;
    public static int phase;
    public static int stepIndex;
    public static int textOutlineColor;
    public static int counter;
    public static int timer;
    public static int score;
    public static byte[] recordBytes;
    public static byte[] tempBytes;
    public static String[] texts;
    public static boolean[] flags;
    public static Graphics graphics;
    public static int originX;
    public static int originY;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int menuCount;
    public static int selection;
    public static int scrollTop;
    public static int itemCount;
    public static int frameCounter;
    // 浮动提示：每个 4 项 [x, y, 图标, 结束时刻]
    public static int[] popups;
    public static String popupText;
    public static int highlightedPopup;
    // 粒子：每个 7 项 [x, y, vx, vy, 颜色, 结束时刻, 图标(-1=像素点)]
    public static int[] particles;
    public static int nextParticle;
    public static int particleLifetime;
    public static int resultEndTime;
    public static int resultTime;
    public static int scrollStartTime;
    public static int scrollOffset;
    public static int scrollMode;
    public static int leftPropX;
    public static int rightPropX;
    public static int pageIndex;
    public static int selectedCell;
    public static int scrollSpeed;
    public static int scrollAccel;
    public static int burstPending;
    public static byte[] stageGrades;
    public static int stageNumber;
    public static int currentTime;
    public static int frameTime;

    // 绘制浮动提示图标，随剩余时间向上飘
    private static void drawPopups() {
        // Walks 12 slots of 4 ints each, so popups must hold at least 48 entries. Only slots whose
        // end time is still in the future are drawn.
        for (int idx = 0; idx < 12; idx++) {
            if (popups[idx * 4 + 3] > currentTime) {
                int x = popups[idx * 4];
                // The icon rises 40 pixels over its final 900 time units: at its end time it sits
                // 40 above its stored y, and 900 units earlier at the stored y.
                int y = popups[idx * 4 + 1] - 40 + 40 * (popups[idx * 4 + 3] - currentTime) / 900;
                drawSpriteSized(popups[idx * 4 + 2], x, y, 62, 3, 72);
                if (idx == highlightedPopup) {
                    textOutlineColor = 6048540;
                    graphics.setColor(16372232);
                    y -= 6;
                    drawText(1024, popupText, x, y, 33);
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
            // An end time of -1 marks a free slot. A live particle's end time is currentTime+life,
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
        particles[7 * slot + 5] = currentTime + life;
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
        particles[7 * slot + 5] = currentTime + life;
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
                particles[7 * idx] += frameTime * particles[7 * idx + 2];
                if (particles[7 * idx + 6] >= 0) {
                    // Sprite particles (icon >= 0) fall with gravity 1 per time unit; pixel
                    // particles (icon -1) use gravity 5, matching launchParticle.
                    particles[7 * idx + 1] += frameTime * particles[7 * idx + 3] + (1 * frameTime * frameTime >> 1);
                    particles[7 * idx + 3] += frameTime * 1;
                } else {
                    particles[7 * idx + 1] += frameTime * particles[7 * idx + 3] + (5 * frameTime * frameTime >> 1);
                    particles[7 * idx + 3] += frameTime * 5;
                }
                // The slot is freed only after its update, so a particle still moves on the frame
                // it expires.
                if (currentTime > particles[7 * idx + 5]) {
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
                int remaining = particles[7 * idx + 5] - currentTime;
                if (particles[7 * idx + 6] >= 0) {
                    // Sprite particles cycle through 12 animation frames every 2000 time units,
                    // starting at their base icon.
                    drawSprite(particles[7 * idx + 6] + 12 * (currentTime % 2000) / 2000, x, y, 3, 0);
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
        resultEndTime = 0;
    }

    // 关卡格子中心 x（每行 4 格）
    private static int cellX(int cell) {
        // The nested ternaries work out the grid width from the font height, clamp it to between
        // 144 and 319-fontHeight(1024)-10, and centre it on x = 120. The grid has 4 columns of
        // (width-8)/4, and this returns the middle of column cell%4.
        return 120 - (((233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3
                / 4 > 233 ? 319 - fontHeight(1024) - 10
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                < 144 ? 144
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4
                > 233 ? 319 - fontHeight(1024) - 10
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                / 2 + 4 + cell % 4 * (((((233 > 319 - fontHeight(1024) - 10
                ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233 ? 319 - fontHeight(1024) - 10
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                < 144 ? 144
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4
                > 233 ? 319 - fontHeight(1024) - 10
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                - 8) / 4) + (((((233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2
                : 233) * 3 / 4 > 233 ? 319 - fontHeight(1024) - 10
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                < 144 ? 144
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4
                > 233 ? 319 - fontHeight(1024) - 10
                : (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4)
                - 8) / 4 >> 1);
    }

    // 关卡格子 y（每行高 42）
    private static int cellY(int cell) {
        // Row cell/4 is placed 42 pixels below the row before it, and the result is the
        // font-centred baseline inside that row. cellX and cellY use the same layout expression.
        return (319 - fontHeight(1024)
                - (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
                + (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) - 126 - 2
                + cell / 4 * 42 + fontHeight(0) + (42 - fontHeight(0) >> 1);
    }

    // 页面滚动与评价粒子爆发
    private static void updateResultScreen() {
        if (scrollStartTime != -1 && currentTime >= scrollStartTime) {
            // Speed changes by scrollAccel on each tick but never drops below 256, so a scroll can
            // slow down without ever stopping on its own.
            scrollSpeed += frameTime * scrollAccel;
            if (scrollSpeed < 256) {
                scrollSpeed = 256;
            }
            int step = frameTime * scrollSpeed;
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
                int targetPx = 240 * (pageIndex + 1);
                if (targetPx - offsetPx < 120) {
                    scrollAccel = -1;
                    // Forward scroll: it starts decelerating within 120 px of the next page, then
                    // snaps exactly onto it. resultTime is set 2400 back, so resultTime+1800 and
                    // +2200 have already passed; the grade stamp shows at once and the burst
                    // window (+2200..+2350) is already over.
                    if (offsetPx >= targetPx) {
                        scrollOffset = targetPx * 131072 / 26;
                        scrollStartTime = -1;
                        resultEndTime = currentTime + 2000;
                        resultTime = currentTime - 2400;
                    }
                }
            }
        }
        if (scrollMode != 1 && stageNumber > 1 && currentTime >= resultTime + 1800 && burstPending == 1) {
            burstPending = 0;
        }
        // A burst fires on every frame that falls within this 150-unit window, so more than one
        // burst can happen. There are 6 particles for grade 2+, 12 for grade 1 and 20 for grade 0.
        if (scrollMode != 1 && stageNumber > 1 && currentTime >= resultTime + 1800 + 400 && currentTime <= resultTime + 1800 + 400 + 150) {
            int centerX = cellX(selectedCell);
            int centerY = cellY(selectedCell);
            burstPending = 0;
            int count = 6;
            if (stageGrades[stageNumber - 2] == 1) {
                count = 12;
            } else if (stageGrades[stageNumber - 2] == 0) {
                count = 20;
            }
            for (int n = 0; n < count; n++) {
                // side < speed, so the root stays real. (vx, vy) points at a random angle with
                // magnitude about speed*8, and the signs are chosen at random. This needs
                // nextRandom() to be non-negative.
                int speed = 80 + nextRandom() % 60;
                int side = nextRandom() % speed;
                int vy = scaledSqrt(speed * speed - side * side) >> 1;
                int vx = side << 3;
                int signBits = nextRandom();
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

    private static void drawResultScreen() {
        int scrollPx = scrollOffset * 26 >> 17;
        // While scrolling back, stages 0–3 are laid out one per 240 px page.
        if (scrollMode == 1 && currentTime >= scrollStartTime && scrollStartTime != -1) {
            drawBackground(-scrollPx);
            drawStage(0, 120 - scrollPx);
            drawStage(1, 120 - scrollPx + 240);
            drawStage(2, 120 - scrollPx + 480);
            drawStage(3, 120 - scrollPx + 720);
            drawFloor(-scrollPx);
        } else if (scrollMode == 2 && currentTime >= scrollStartTime) {
            if (scrollStartTime != -1) {
                drawBackground(-scrollPx);
                drawFloor(-scrollPx);
                drawStage(pageIndex, 120 - scrollPx + pageIndex * 240);
                drawStage(pageIndex + 1, 120 - scrollPx + (pageIndex + 1) * 240);
                drawGradeStamp(scrollPx);
            } else {
                drawBackground(-scrollPx);
                drawFloor(-scrollPx);
                drawStage(pageIndex + 1, 120);
                drawGradeStamp(scrollPx);
            }
        } else {
            drawBackground(-scrollPx);
            drawFloor(-scrollPx);
            drawStage(pageIndex, 120);
            drawGradeStamp(scrollPx);
        }
        // 两侧装饰带视差偏移
        int leftX = leftPropX - scrollPx;
        // The side props move 1/8 further than the scroll in proportion to their distance from the
        // centre, which gives a parallax effect.
        int leftParallax = (leftX - 120) / 8;
        drawSprite(330, leftX + leftParallax, 319 - fontHeight(1024) + 1, 33, 0);
        int rightX = rightPropX - scrollPx;
        int rightParallax = (rightX - 120) / 8;
        drawSprite(331, rightX + rightParallax, 319 - fontHeight(1024) + 1, 33, 0);
        drawSprite(331, rightX + rightParallax + 49 + 1, 319 - fontHeight(1024) + 1, 33, 0);
        if (stageNumber > 1 && currentTime < resultTime + 1800) {
            int visible = 1;
            if (currentTime < resultTime + 800) {
                // The grade banner blinks (200 on, 200 off) for the first 800 units, then stays
                // lit until resultTime+1800.
                visible = (currentTime - resultTime) % 400 < 200 ? 1 : 0;
            }
            if (visible != 0) {
                String message;
                // stageGrades holds the previous stage's grade at stageNumber-2, which is why
                // every reader first checks stageNumber > 1. Grade 0 is index 141, grade 1 is 140,
                // anything else is 139.
                if (stageGrades[stageNumber - 2] == 0) {
                    message = texts[141];
                } else if (stageGrades[stageNumber - 2] == 1) {
                    message = texts[140];
                } else {
                    message = texts[139];
                }
                int width = textWidth(1025, message);
                int height = fontHeight(1025);
                int bannerY = cellY(4);
                // An odd height is rounded up to even so the panel's half-height lines up with the
                // text offset.
                if (height % 2 == 1) {
                    height++;
                }
                drawPanel(120, bannerY, width * 5 >> 2, height * 6 >> 2);
                graphics.setColor(1289471);
                textOutlineColor = 17370;
                drawText(1025, message, 120, cellY(4) - (height >> 1), 17);
            }
        }
        drawSoftKeys(30, 33);
    }

    private static void drawGradeStamp(int scrollPx) {
        if (stageNumber < 2) {
            return;
        }
        if (currentTime < resultTime + 1800) {
            return;
        }
        drawParticles();
        int visible = 1;
        if (currentTime < resultTime + 1800 + 400) {
            // The stamp blinks on the global clock for 400 units, then stays shown. It is offset
            // by the page, so it scrolls along with the stage.
            visible = currentTime % 400 < 200 ? 1 : 0;
        }
        if (visible != 0) {
            int centerX = cellX(selectedCell);
            int centerY = cellY(selectedCell);
            int x = centerX + (pageIndex * 240 - scrollPx);
            // Grade sprites 323 and up are picked by the grade byte, so a grade must index a
            // sprite that exists.
            drawSprite(323 + stageGrades[stageNumber - 2], x, centerY, 3, 0);
        }
    }

    // 地面：渐变底色、透视线与横向分隔线
    private static void drawFloor(int offset) {
        int top = (319 - fontHeight(1024)
                - (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) >> 1) - 4
                + (233 > 319 - fontHeight(1024) - 10 ? 319 - fontHeight(1024) - 10 - (319 - fontHeight(1024) - 10 - 162) / 2 : 233) + 6 + 4;
        // The floor top is clamped to 280 at the highest and to one pixel above the soft-key band
        // at the lowest.
        if (top > 319 - fontHeight(1024) - 1) {
            top = 319 - fontHeight(1024) - 1;
        }
        if (top < 280) {
            top = 280;
        }
        fillGradient(0, top, 240, 320 - top, 13994805, 16494159, 8);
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
}
