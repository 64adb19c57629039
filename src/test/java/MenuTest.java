/*
 * Drives the main menu and its submenus by key presses, and calls GameScreen's private record,
 * score and option methods through Phone.call, which holds the game loop while they run. The game
 * and its static state outlast each test in the same JVM, so several tests put back the option
 * array or volume they change.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    /**
     * Runs before each test so that it starts at depth 0 with item 0 highlighted, whatever the
     * previous test left open.
     */
    @Before
    public void mainMenu() {
        Phone.toMainMenu();
    }

    @Test
    public void keysMoveTheHighlightOpenASubmenuAndGoBack() {
        // UP on item 0 is the lower bound: the highlight stays at 0 and does not wrap to the last
        // item.
        Phone.press(Phone.UP);
        assertEquals("no move above the first item", 0, GameScreen.selectedItem);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.selectedItem);
        // FIRE on item 1 opens a submenu one level deep with two entries, and RIGHT_SOFT closes it
        // back to the six-item main menu.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.menuDepth);
        assertEquals(2, GameScreen.itemCount);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(6, GameScreen.itemCount);
    }

    @Test
    public void soundAndVolumeAreSavedAndTheVolumeComesBackAfterARestart() {
        // In item 1's submenu the first entry is the sound switch, so FIRE flips optionData[0]
        // between 0 and 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        byte sound = GameScreen.optionData[0];
        Phone.press(Phone.FIRE);
        assertEquals(1 - sound, GameScreen.optionData[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        int volume = GameScreen.optionData[1];
        Phone.press(Phone.LEFT);
        // LEFT lowers the volume by 8 and wraps below 0 to 64: 40 becomes 32, and 0 becomes 64.
        assertEquals(volume == 0 ? 64 : volume - 8, GameScreen.optionData[1]);
        // The change is already stored under "ropt" without leaving the submenu, so the saved byte
        // 1 matches.
        byte[] saved = (byte[]) Phone.call("loadRecord", "ropt");
        assertEquals(GameScreen.optionData[1], saved[1]);
        // Reloading the options puts the stored volume into savedVolume, as a restart would, and
        // the next line puts it back into optionData[1].
        Phone.call("loadOptions");
        assertEquals(saved[1], GameScreen.savedVolume);
        GameScreen.optionData[1] = GameScreen.savedVolume;
    }

    @Test
    public void helpScrollsWithArrowsOnlyWhereThereIsMoreText() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameScreen.menuPage);
        assertTrue(GameScreen.maxScrollLine > 0);
        // Counts the arrow-coloured pixels in rows 305 to 319 on the first help page. After
        // scrolling one line there is text above as well as below, so the count must grow.
        int arrows = Phone.count(Phone.screen(), 0x084070, 305, 320);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameScreen.scrollLine);
        assertTrue("both arrows show", Phone.count(Phone.screen(), 0x084070, 305, 320) > arrows);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, GameScreen.menuPage);
    }

    @Test
    public void recordsRoundTripAndAMissingIndexIsCreated() throws Exception {
        // A new store has no index yet, so readRecords returns an empty table and writes the empty
        // index as record 1.
        RecordStore store = RecordStore.openRecordStore("fresh", true);
        assertTrue(((Hashtable) Phone.call("readRecords", store)).isEmpty());
        assertEquals("the empty index is record 1", 1, store.getNumRecords());
        Hashtable records = new Hashtable();
        records.put("a", new Integer(2));
        records.put("b", new Integer(3));
        // Two names with Integer values must read back as an equal table.
        Phone.call("writeRecords", store, records);
        assertEquals(records, Phone.call("readRecords", store));
        store.closeRecordStore();
        // Saving "blob" again replaces its bytes without disturbing "other", and a name never
        // saved loads as null.
        assertTrue((Boolean) Phone.call("saveRecord", "blob", new byte[] {1, 2, 3}));
        Phone.call("saveRecord", "other", new byte[] {4});
        Phone.call("saveRecord", "blob", new byte[] {5, 6});
        assertArrayEquals(new byte[] {5, 6}, (byte[]) Phone.call("loadRecord", "blob"));
        assertArrayEquals(new byte[] {4}, (byte[]) Phone.call("loadRecord", "other"));
        assertNull(Phone.call("loadRecord", "never"));
    }

    @Test
    public void aScoreIsRankedIntoTheTable() {
        // The default rows run from 5000 down to 500 in steps of 500. So 3200 sorts in after 3500,
        // at row 4, 3000 moves to row 5 and the old 500 falls off, which leaves 1000 last.
        Phone.call("resetDefaultRecords");
        assertEquals(4, Phone.call("insertScoreEntry", 0, "ann", 3200, 5, 0, null));
        assertEquals(3200, GameScreen.scoreTable[4]);
        assertEquals(3000, GameScreen.scoreTable[5]);
        assertEquals("ann", GameScreen.scoreNames[4]);
        assertEquals("the last row falls off", 1000, GameScreen.scoreTable[9]);
        // 100 is below every row, so it is not ranked and -1 comes back.
        assertEquals(-1, Phone.call("insertScoreEntry", 0, "low", 100, 1, 0, null));
        // A reset of the defaults leaves the rows of the set that was loaded in the table.
        Phone.call("insertScoreEntry", 1, "bob", 9999, 5, 0, null);
        Phone.call("resetDefaultRecords");
        assertEquals("bob", GameScreen.scoreNames[0]);
    }

    @Test
    public void storedOptionsOfTheWrongLengthGiveTheDefaults() {
        // The stored "ropt" holds 3 bytes, not the 8 of the option array, so loadOptions drops it
        // and sets byte 0 to 1 and the other seven bytes to 0.
        byte[] options = GameScreen.optionData;
        Phone.call("saveRecord", "ropt", new byte[] {0, 40, 0});
        Phone.call("loadOptions");
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, GameScreen.optionData);
        GameScreen.optionData = options;
    }

    @Test
    public void volumeWrapsAtItsBoundsAndFollowsTheSoundSwitch() {
        // Volume 64 plus a step wraps to 0, which also turns sound off (byte 0 becomes 0). 0 minus
        // a step wraps to 64, which turns sound back on.
        byte[] options = GameScreen.optionData.clone();
        GameScreen.optionData[1] = 64;
        Phone.call("adjustVolume", 0, 1);
        assertEquals(0, GameScreen.optionData[1]);
        assertEquals(0, GameScreen.optionData[0]);
        Phone.call("adjustVolume", 0, -1);
        assertEquals(64, GameScreen.optionData[1]);
        assertEquals(1, GameScreen.optionData[0]);
        // A step of 100 from 64 still lands on 0.
        Phone.call("adjustVolume", 0, 100);
        assertEquals(0, GameScreen.optionData[1]);
        GameScreen.optionData = options;
    }
}
