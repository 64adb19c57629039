import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] data;
	public static int state;
	public static int mode;
	public static int index;
	public static int textColor;
	public static String[] texts;
	public static Graphics graphics;
	public static int animStartTime;
	public static int highlightState;
	public static int menuMode;
	public static byte[] levelRanks;
	public static int levelProgress;
	public static int currentTime;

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
		fillGradientRect(centerX - ((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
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
		// The white body fills from the end of the gradient down to the panel bottom. It relies on
		// the colour left set by the border loop, so that loop must run first.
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
		drawMenuText(1024, (title = texts[40 + page]).toUpperCase(), centerX, rowY - 4 + 0, 33);
		int levelIndex = 0;
		int highlightedLevel;
		int highlightOn;
		// Before the reveal delay of 1800 ms the previous frontier cell (levelProgress - 2) is lit
		// steadily. After it, the highlight moves to levelProgress - 1 and shows only while
		// highlightState is -1.
		if (currentTime >= animStartTime + 1800) {
			highlightedLevel = levelProgress - 1;
			highlightOn = 0;
			if (highlightState == -1) {
				highlightOn = 1;
				// Blinking starts 2400 ms after animStartTime and lasts 1400 ms, alternating 200
				// ms lit and 200 ms dark. When menuMode is 1 the cell stays lit without blinking.
				int blinkStart = animStartTime + 1800 + 400 + 200;
				// blink the newly highlighted level for a while
				if (menuMode != 1 && currentTime >= blinkStart && currentTime < blinkStart + 1400) {
					highlightOn = (currentTime - blinkStart) % 400 < 200 ? 1 : 0;
				}
			}
		} else {
			highlightOn = 1;
			highlightedLevel = levelProgress - 2;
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
				drawMenuText(0, texts[154 + levelIndex],
						cellX + (((((233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) < 144 ? 144
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4 > 233
						? 319 - getFontHeight(1024) - 10
						: (233 > 319 - getFontHeight(1024) - 10 ? 319 - getFontHeight(1024) - 10 - (319 - getFontHeight(1024) - 10 - 162) / 2 : 233) * 3 / 4) - 8) / 4 >> 1), rowY, 17);
				// completed levels show their rank icon
				if (page * 12 + levelIndex < levelProgress - 2) {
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
					// levelRanks must hold an entry for every completed global level. The stored
					// rank selects frame 323 + rank, so ranks must keep that frame in range.
					drawFrameTransformed(323 + levelRanks[page * 12 + levelIndex], iconX, iconY, 3, 0);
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
}
