/*
 * Checks what follows a day: the shop, the map's move to the next place, the ending with name
 * entry and score table, and the rules of the shop and of name entry. Each test starts at a day
 * intro without the tutorial. passDay then sets levelIndex to a chosen day and forces the goal as
 * met and the time as run out, so the statement comes up without play.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgressTest {
    @Before
    public void dayIntro() {
        // Reuses PlayTest's setup to back out to the main menu, then starts a new game up to the
        // day intro.
        new PlayTest().mainMenu();
        PlayTest.toDayIntro(false);
    }

    /** Plays the day of the given number to a met goal and closes its statement. */
    static void passDay(int day) {
        // Each batch of writes is made with canvasHidden set and after the same 150 ms wait that
        // Phone.call uses, so the game loop is held while the fields change.
        GameScreen.canvasHidden = true;
        Phone.sleep(150);
        GameScreen.levelIndex = day;
        GameScreen.canvasHidden = false;
        // FIRE closes the intro and starts the day. goalReachedTime 0 marks the goal as met, and
        // elapsedTime at dayLength ends the day with hold 1.
        Phone.press(Phone.FIRE);
        GameScreen.canvasHidden = true;
        Phone.sleep(150);
        GameScreen.goalReachedTime = 0;
        GameScreen.elapsedTime = GameScreen.dayLength;
        GameScreen.canvasHidden = false;
        Phone.waitFor("the statement", () -> GameScreen.holdId == 1);
        Phone.press(Phone.FIRE);
    }

    /**
     * Counts the stations, out of 18 slots, whose kind matches; kind 1 is the oven.
     */
    static int units(int kind) {
        int n = 0;
        for (int slot = 0; slot < 18; slot++) {
            if (GameScreen.stationKinds[slot] == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theShopSellsWhatTheMoneyCoversThenGoesOnToTheMap() {
        // After day 1 the shop's first offer is kind 1. With the balance at exactly its price from
        // lookupUpgrade, FIRE buys a second oven and leaves 0, so the next FIRE buys nothing.
        passDay(1);
        assertEquals(10, GameScreen.screenMode);
        assertEquals(1, GameScreen.shopOffers[0]);
        int price = (Integer) Phone.call("lookupUpgrade", 1, 0, 1);
        GameScreen.goldBalance = price;
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.goldBalance);
        assertEquals(2, units(1));
        Phone.press(Phone.FIRE);
        assertEquals("no money, no oven", 2, units(1));
        // The entry just past the last offer, index shopOfferCount, leaves the shop for the map
        // (mode 7), where day 1 shows grade 0.
        while (GameScreen.shopCursor < GameScreen.shopOfferCount) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(7, GameScreen.screenMode);
        assertEquals("day 1's grade", 0, GameScreen.stageGrades[0]);
    }

    @Test
    public void afterDayTwelveTheMapScrollsToTheNextPlace() {
        // Leaving the shop after day 12 starts scroll mode 2, and the map slides on one page.
        passDay(12);
        while (GameScreen.shopCursor < GameScreen.shopOfferCount) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen.scrollMode);
        Phone.waitFor("the next page", () -> GameScreen.scrollStartTime == -1 && GameScreen.mapEndTime != -1);
        // In int arithmetic, 240 * 131072 = 31457280, and divided by 26 this truncates to 1209895.
        assertEquals(240 * 131072 / 26, GameScreen.scrollOffset);
    }

    @Test
    public void afterDayFortyEightTheEndingLeadsToTheNameEntryAndTheScoreTable() {
        // After day 48 the map comes up with no shop, then the ending text (hold 3). Its first
        // four characters must match characters 1 to 4 of label 310.
        passDay(48);
        assertEquals("no shop after the last day", 7, GameScreen.screenMode);
        Phone.waitFor("the ending", () -> GameScreen.holdId == 3);
        Phone.frames(2);
        assertEquals(GameScreen.labels[310].substring(1, 5), GameScreen.lines[0].substring(0, 4));
        // The balance is set to 9000 before the pictures 407 and 408, and it becomes the score.
        // 9000 beats the top default of 5000, so the name takes row 1.
        GameScreen.goldBalance = 9000;
        Phone.press(Phone.FIRE);
        assertEquals(407, GameScreen.storyPicture);
        Phone.waitFor("the last picture", () -> GameScreen.storyPicture == 408);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name entry", () -> GameScreen.textInputActive);
        // '5' types J and '3' adds D, RIGHT_SOFT deletes the D and '6' adds M. LEFT_SOFT then
        // confirms "JM".
        Phone.press('5', '3', Phone.RIGHT_SOFT, '6');
        assertEquals("JM", GameScreen.inputText);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the score table", () -> GameScreen.menuPage == 2);
        assertEquals("1 JM", GameScreen.lines[0]);
        assertEquals("9000", GameScreen.lineValues[0]);
    }

    @Test
    public void shopAndEntryRules() {
        Phone.press(Phone.RIGHT_SOFT);
        // New units stop at a kind's cap; an upgrade needs a unit a level below.
        assertTrue((Boolean) Phone.call("canBuyUpgrade", 1, 0));
        assertTrue((Boolean) Phone.call("canBuyUpgrade", 1, 1));
        assertFalse((Boolean) Phone.call("canBuyUpgrade", 1, 2));
        Phone.call("applyUpgrade", 1, 0);
        Phone.call("applyUpgrade", 1, 0);
        assertFalse((Boolean) Phone.call("canBuyUpgrade", 1, 0));
        assertTrue((Boolean) Phone.call("canBuyUpgrade", 8, 1));
        assertFalse((Boolean) Phone.call("canBuyUpgrade", 8, 2));
        assertFalse((Boolean) Phone.call("canBuyUpgrade", 5, 0));
        // Multi-tap: a key pressed again within a second cycles its characters and wraps.
        GameScreen.keyCharTable = (byte[]) Phone.call("loadByteChunk", 0, 0, 51, null);
        GameScreen.keyCharOffsets = (byte[]) Phone.call("loadByteChunk", 0, 51, 11, null);
        GameScreen.inputText = "";
        GameScreen.inputEdited = true;
        GameScreen.maxInputLength = 8;
        GameScreen.lastKey = -1;
        // Repeated '2' presses cycle A, B, C, then the digit 2, and the fifth press wraps to A. A
        // different key starts a new character, so '3' appends D, and RIGHT_SOFT deletes the last
        // character.
        for (String expected : new String[] {"A", "B", "C", "2", "A"}) {
            Phone.call("handleTextKey", (int) '2');
            assertEquals(expected, GameScreen.inputText);
        }
        Phone.call("handleTextKey", (int) '3');
        assertEquals("AD", GameScreen.inputText);
        Phone.call("handleTextKey", Phone.RIGHT_SOFT);
        assertEquals("A", GameScreen.inputText);
    }
}
