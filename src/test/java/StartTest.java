/*
 * Checks the first start from the splash to the main menu, with its sound option, six items and
 * drawn labels, and the high-score page with its default rows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void splashLeadsToTheMainMenuWithItsLabelsDrawn() {
        Phone.toMainMenu();
        // The splash's yes reached the game's own sound question.
        assertEquals(1, GameScreen.optionData[0]);
        assertEquals(6, GameScreen.itemCount);
        int[] pixels = Phone.screen();
        // The highlighted first item and the soft-key labels are drawn.
        assertTrue(Phone.count(pixels, 0xC02020, 91, 91 + 16) > 20);
        assertTrue(Phone.count(pixels, 0xFFFFFF, 300, 320) > 20);
    }

    @Test
    public void highScoresShowTheDefaultRows() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, GameScreen.menuPage);
        assertEquals(10, GameScreen.lineCount);
        // The rows run from 5000 at row 0 down to 500 at row 9, each line read as rank, a space
        // and the name.
        assertEquals("1 " + GameScreen.labels[28], GameScreen.lines[0]);
        assertEquals("5000", GameScreen.lineValues[0]);
        assertEquals("500", GameScreen.lineValues[9]);
    }
}
