/*
 * Opens the sixth and last main-menu item, a yes/no question, and checks that RIGHT_SOFT answers
 * no and keeps the six-item menu. It then confirms, and checks that the last screen's LEFT_SOFT
 * clears the display and the game thread.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void theExitItemAsksThenTheLastScreenEndsTheGame() {
        Phone.toMainMenu();
        // Five DOWN presses move the highlight from item 0 to item 5.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(GameScreen.questionOpen);
        assertEquals("退出游戏?", GameScreen.lines[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("no goes back", !GameScreen.questionOpen && GameScreen.itemCount == 6);
        Phone.press(Phone.FIRE);
        // The game loop stops once the last screen hides the game, so the key is not waited on.
        GameMidlet.gameCanvas.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("last screen", () -> Phone.current() instanceof LastCanvas);
        ((LastCanvas) Phone.current()).keyPressed(Phone.LEFT_SOFT);
        assertNull(GameMidlet.display);
        assertNull(GameScreen.gameThread);
    }
}
