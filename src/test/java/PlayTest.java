/*
 * Plays a day through the game's own key handlers: story, map, day intro, tutorial, taking an
 * order, baking, icing, serving and the day's statement. Day rules are checked by setting
 * GameScreen's static fields and calling its private methods directly. The helpers chain: toMap
 * sets the tutorial option and passes the story, toDayIntro goes on to the intro dialog, and work
 * moves to a station and confirms a popup entry. Customer slot i stands in column 0 at row 4 - i.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    /**
     * A test may leave a day running or paused, so this backs out through the pause menu, whose
     * fourth item returns to the main menu, before toMainMenu resets the highlight.
     */
    @Before
    public void mainMenu() {
        if (GameScreen.gameRunning || GameScreen.inMenu) {
            Phone.press(Phone.RIGHT_SOFT);
            // A second press covers the case where the first one left the pause menu closed.
            if (!GameScreen.inMenu) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        }
        Phone.toMainMenu();
    }

    /** New game from the main menu to the map; tutorial chooses day 1's lesson. */
    static void toMap(boolean tutorial) {
        // optionData[5] is 0 while day 1's tutorial is still to come, and the finished tutorial
        // sets it to 1.
        GameScreen.optionData[5] = (byte) (tutorial ? 0 : 1);
        // FIRE on the first item opens the story, mode 6, with picture 406. The next FIRE leaves
        // it, and the map, mode 7, follows after a wait.
        Phone.press(Phone.FIRE);
        assertEquals("the story", 6, GameScreen.screenMode);
        assertEquals(406, GameScreen.storyPicture);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map", () -> GameScreen.screenMode == 7);
    }

    /** New game from the main menu to the day's intro dialog. */
    static void toDayIntro(boolean tutorial) {
        toMap(tutorial);
        // FIRE on the map starts the day in mode 1 with hold 0, the intro dialog, and the next
        // FIRE closes it.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the day", () -> GameScreen.screenMode == 1 && GameScreen.holdId == 0);
    }

    /**
     * Returns the first of the four customer slots in the given state, or -1. The tests use 1 for
     * an order still to be taken, 3 for an order waiting for its cake, 4 once the cake is handed
     * over, 5 when served and 6 after patience ran out.
     */
    static int customerIn(int state) {
        for (int i = 0; i < 4; i++) {
            if (GameScreen.customerStates[i] == state) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor to a board cell with the arrow keys. */
    static void moveTo(int column, int row) {
        // Only LEFT and DOWN are pressed, each until its coordinate matches, so the column is
        // reached before the row changes.
        while (GameScreen.cellX != column) {
            Phone.press(Phone.LEFT);
        }
        while (GameScreen.cellY != row) {
            Phone.press(Phone.DOWN);
        }
    }

    /** Chooses a station, picks the popup's entry and waits for the baker to finish there. */
    static void work(int column, int row, int choice) {
        moveTo(column, row);
        Phone.press(Phone.FIRE);
        // A choice is confirmed no sooner than 200 ms after the popup opens.
        Phone.waitFor("the popup", () -> GameScreen.clock >= GameScreen.popupStartTime + 200);
        // choice is the entry's index: each RIGHT moves one entry on from the first, then FIRE
        // confirms.
        for (int k = 0; k < choice; k++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aNewGameShowsTheStoryTheMapAndTheDaysGoal() {
        toMap(false);
        // Rows 140 to 259 must hold over 3000 near-white pixels out of 28,800 (240 by 120).
        assertTrue("the map's pages are white below their header", Phone.count(Phone.screen(), 0xFFFFFF, 140, 260) > 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the day", () -> GameScreen.screenMode == 1 && GameScreen.holdId == 0);
        assertFalse("the baker stands at his start", GameScreen.isWalking);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.lineCount; i++) {
            text.append(GameScreen.lines[i]);
        }
        // The dialog's lines joined together must carry day 1's goal of 80. The joined text is
        // also the failure message, so a miss shows what was there.
        assertTrue(text.toString(), text.toString().contains("今日目标: 80元"));
        Phone.press(Phone.FIRE);
        assertEquals(-1, GameScreen.holdId);
        // Closing the intro releases the hold (-1) and opens the day's first text, popup state 5.
        assertEquals("the day's first text", 5, GameScreen.popupState);
    }

    @Test
    public void dayOnesTutorialEndsIntoTheRunningDay() {
        toDayIntro(true);
        // With the tutorial on, FIRE shows a tutorial text, and the day clock stays stopped until
        // the tutorial ends.
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.isTutorial && GameScreen.tutorialTextShown);
        assertFalse("the day clock waits", GameScreen.clockRunning);
        Phone.press(Phone.FIRE);
        assertFalse("OK closes the text", GameScreen.tutorialTextShown);
        // Once a text is closed the tutorial moves on by itself to step 1, which shows its own
        // text.
        Phone.waitFor("step 1's text", () -> GameScreen.tutorialStep == 1 && GameScreen.tutorialTextShown);
        Phone.press(Phone.FIRE);
        // Cell (2, 0) is the station whose popup offers cake shapes. Tapping it moves to step 2,
        // whose text lies over that popup.
        moveTo(2, 0);
        Phone.press(Phone.FIRE);
        assertTrue("step 2's text over the shape popup", GameScreen.tutorialStep == 2 && GameScreen.tutorialTextShown);
        Phone.press(Phone.FIRE);
        assertTrue("OK closes the text first", !GameScreen.tutorialTextShown && GameScreen.popupState > 0);
        // The popup ignores a confirm within 200 ms of opening, so the wait comes first.
        // Confirming the first shape brings step 3.
        Phone.waitFor("the popup", () -> GameScreen.clock >= GameScreen.popupStartTime + 200);
        Phone.press(Phone.FIRE);
        Phone.waitFor("step 3", () -> GameScreen.tutorialStep == 3);
        // Steps 3 to 12 are skipped by setting the step and calling advanceTutorial directly. Step
        // 13 waits for its text to be closed before the tutorial moves past it.
        GameScreen.tutorialStep = 12;
        Phone.call("advanceTutorial");
        Phone.press(Phone.FIRE);
        Phone.waitFor("step 13 goes on once its text is closed", () -> GameScreen.tutorialStep >= 14);
        // Setting 23 and advancing reaches the last text. Closing it ends the tutorial, which
        // writes 1 into optionData[5], starts the day clock and stays in mode 1.
        GameScreen.tutorialStep = 23;
        Phone.call("advanceTutorial");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tutorial's end", () -> !GameScreen.isTutorial);
        // Two frames let the game loop apply the tutorial's end before the checks.
        Phone.frames(2);
        assertEquals(1, GameScreen.optionData[5]);
        assertTrue(GameScreen.clockRunning);
        assertEquals(1, GameScreen.screenMode);
    }

    @Test
    public void aCakeMadeToOrderIsServedAndPaidThenTheDayEnds() {
        toDayIntro(false);
        Phone.press(Phone.FIRE);
        // The cursor goes to the waiting customer's cell, row 4 - slot, and FIRE takes the order
        // (state 3).
        Phone.waitFor("a customer", () -> customerIn(1) >= 0);
        int customer = customerIn(1);
        moveTo(0, 4 - customer);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the order", () -> GameScreen.customerStates[customer] == 3);
        // The entry to pick is read at index 2 * order, for example index 6 for cake 3, in
        // cakeShapes for the oven and in cakeIcings for the icing station.
        int order = GameScreen.orderedCakes[customer];
        work(2, 0, GameScreen.cakeShapes[2 * order]);
        // Once the oven's first slot holds a cake (not -1), FIRE on the same cell takes it. The
        // baker must stop walking before the next station is chosen.
        Phone.waitFor("baked", () -> GameScreen.bakedCakes[0] != -1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the cake taken", () -> GameScreen.carriedCake != -1 && !GameScreen.isWalking);
        // Cell (2, 4) is the icing station. It is done when icingCakes[0] holds the cake and
        // icingKinds[0] is back to -1.
        work(2, 4, GameScreen.cakeIcings[2 * order]);
        Phone.waitFor("iced", () -> GameScreen.icingCakes[0] != -1 && GameScreen.icingKinds[0] == -1 && !GameScreen.isWalking);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the cake taken", () -> GameScreen.carriedCake != -1 && !GameScreen.isWalking);
        moveTo(0, 4 - customer);
        Phone.press(Phone.FIRE);
        // Serving sets state 5, and a further FIRE collects the payment.
        Phone.waitFor("served", () -> GameScreen.customerStates[customer] == 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("paid", () -> GameScreen.goldBalance > 0);
        // netIncome must agree with the balance after this one payment.
        assertEquals(GameScreen.goldBalance, (int) (Integer) Phone.call("netIncome"));
        // Setting elapsedTime to the day's length and ending every customer's patience now closes
        // the day at once and brings the statement, hold 1 or 2.
        GameScreen.elapsedTime = GameScreen.dayLength;
        for (int i = 0; i < 4; i++) {
            GameScreen.patienceEnds[i] = GameScreen.clock;
        }
        Phone.waitFor("the statement", () -> GameScreen.holdId == 1 || GameScreen.holdId == 2);
        // goalReachedTime is 0 or more once the goal was reached. A met goal leads to the shop
        // (mode 10) with levelIndex 2; a missed one replays day 1 from its intro.
        boolean met = GameScreen.goalReachedTime >= 0;
        Phone.press(Phone.FIRE);
        if (met) {
            assertEquals("the shop", 10, GameScreen.screenMode);
            assertEquals(2, GameScreen.levelIndex);
        } else {
            assertEquals("the day again", 0, GameScreen.holdId);
            assertEquals(1, GameScreen.levelIndex);
        }
    }

    @Test
    public void theMenuKeyPausesTheDayAndItGoesOnOrBackToTheMainMenu() {
        toDayIntro(false);
        Phone.press(Phone.FIRE);
        // RIGHT_SOFT during the day opens the pause menu and clears gameRunning, and the clock
        // must not move over 10 frames.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.inMenu && !GameScreen.gameRunning);
        int clock = GameScreen.clock;
        Phone.frames(10);
        assertEquals("the clock stands", clock, GameScreen.clock);
        // FIRE on the first pause item resumes the day.
        Phone.press(Phone.FIRE);
        assertTrue(GameScreen.gameRunning && !GameScreen.inMenu);
        // A hide and then a show of the canvas must leave the game paused in its menu.
        GameMidlet.gameCanvas.hideNotify();
        GameMidlet.gameCanvas.showNotify();
        assertTrue("hidden, the game pauses", GameScreen.inMenu);
        // The fourth pause item leaves the day for the six-item main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(GameScreen.inMenu || GameScreen.gameRunning);
        assertEquals(6, GameScreen.itemCount);
    }

    @Test
    public void dayRules() {
        toDayIntro(false);
        Phone.press(Phone.FIRE);
        // The grade of a finished day comes from its penalties.
        int[] penalties = {0, 50, 150};
        // Penalties of 0, 50 and 150 must give grades 0, 1 and 2. With levelIndex 2, as after day
        // 1, initMapScreen stores the grade in stageGrades[0].
        for (int grade = 0; grade < 3; grade++) {
            GameScreen.levelIndex = 2;
            GameScreen.penaltyTotal = penalties[grade];
            Phone.call("initMapScreen", 0);
            assertEquals(grade, GameScreen.stageGrades[0]);
        }
        // levelIndex goes back to day 1, and RIGHT_SOFT pauses the day so it does not move on
        // between the calls below.
        GameScreen.levelIndex = 1;
        Phone.press(Phone.RIGHT_SOFT);
        // Closing time refunds what the stations still hold, but the balance stays at 0 or above.
        GameScreen.bakedCakes[0] = (Integer) Phone.call("allocCake", 1);
        GameScreen.goldBalance = 10;
        GameScreen.wasteTotal = 0;
        Phone.call("chargeLeftovers");
        assertEquals(15, GameScreen.wasteTotal);
        assertEquals(0, GameScreen.goldBalance);
        // A customer whose patience ends leaves and costs a penalty.
        int slot = (Integer) Phone.call("seatCustomer", 0);
        // Phone.call sets canvasHidden back to false when it returns, so it is set again here to
        // hold the game loop while the slot's fields are written by hand.
        GameScreen.canvasHidden = true;
        // Patience that began 60 s ago and ends now runs out on this update: the customer leaves
        // (state 6) and 50 is added to penaltyTotal.
        GameScreen.patienceStarts[slot] = GameScreen.clock - 60000;
        GameScreen.patienceEnds[slot] = GameScreen.clock;
        GameScreen.customerStates[slot] = 1;
        GameScreen.penaltyTotal = 0;
        Phone.call("updateCustomer", slot);
        assertEquals(6, GameScreen.customerStates[slot]);
        assertEquals(50, GameScreen.penaltyTotal);
        // A cake that was not ordered is not taken; the ordered one is.
        int customer = (Integer) Phone.call("seatCustomer", 0);
        // addStation returns the station index tied to this customer, which useStation and
        // handleCustomer then work on.
        int seat = (Integer) Phone.call("addStation", 0, customer);
        GameScreen.canvasHidden = true;
        // The order comes from allocCake(2) and the carried cake from allocCake(3). Patience is
        // set a minute ahead so the customer stays through the checks.
        GameScreen.orderedCakes[customer] = (Integer) Phone.call("allocCake", 2);
        GameScreen.canvasHidden = true;
        GameScreen.patienceEnds[customer] = GameScreen.clock + 60000;
        GameScreen.customerStates[customer] = 3;
        GameScreen.carriedCake = (Integer) Phone.call("allocCake", 3);
        // Tapped with it, the customer is only walked to: the cake is still held for the next tap.
        Phone.call("useStation", seat);
        // After the tap resolveCarriedCake still returns the carried cake.
        assertEquals(GameScreen.carriedCake, Phone.call("resolveCarriedCake"));
        Phone.call("initQueue");
        GameScreen.canvasHidden = true;
        // Handing over the wrong cake leaves the order waiting (state 3) and the cake in hand.
        Phone.call("handleCustomer", seat);
        assertEquals(3, GameScreen.customerStates[customer]);
        assertTrue(GameScreen.carriedCake != -1);
        GameScreen.carriedCake = (Integer) Phone.call("allocCake", 2);
        // With the ordered cake the tap queues one delivery.
        Phone.call("useStation", seat);
        assertEquals(1, GameScreen.queueSize);
        GameScreen.canvasHidden = true;
        // The ordered cake moves the customer to state 4 and empties the hands (-1).
        Phone.call("handleCustomer", seat);
        assertEquals(4, GameScreen.customerStates[customer]);
        assertEquals(-1, GameScreen.carriedCake);
    }

    @Test
    public void unitCapsKeyGroupsAndPlaceholders() {
        toDayIntro(false);
        // RIGHT_SOFT pauses the day before the direct calls.
        Phone.press(Phone.RIGHT_SOFT);
        // One oven stands at the start; two more fit, a fourth does not.
        assertTrue((Integer) Phone.call("applyUpgrade", 1, 0) >= 0);
        assertTrue((Integer) Phone.call("applyUpgrade", 1, 0) >= 0);
        assertEquals(-1, Phone.call("applyUpgrade", 1, 0));
        assertTrue("an upgrade needs a unit a level below", (Integer) Phone.call("applyUpgrade", 1, 1) >= 0);
        assertEquals(-1, Phone.call("applyUpgrade", 1, 3));
        assertEquals(-1, Phone.call("applyUpgrade", 5, 0));
        // Key groups are runs of the key table.
        assertTrue((Boolean) Phone.call("containsKey", Phone.UP, 0x20000));
        assertFalse((Boolean) Phone.call("containsKey", Phone.DOWN, 0x20000));
        assertFalse("a group of no keys", (Boolean) Phone.call("containsKey", 0, 46));
        // Every %n is replaced; what is put in is not searched again.
        assertEquals("a-%2-a", Phone.call("substitutePlaceholder", "%1-%2-%1", "a", 1));
        assertEquals("%1%1", Phone.call("substitutePlaceholder", "%1", "%1%1", 1));
    }
}
