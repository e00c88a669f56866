import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The system menu's save and load in the middle of a game (slot 0), then the save rules:
 * what a header read and a full read restore, and the refusal of an empty slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    static int x() throws Exception {
        return MapTest.pos("posX");
    }

    static int remedies() throws Exception {
        return GameHost.count(0, 0);
    }

    /** The system menu's load list (tab 1 of the system menu, state 27) on slot 0 or 1. */
    static void loadList(int slot) throws Exception {
        MenuTest.tab(6, 29);
        for (int i = 0; i < 4 && GameHost.num("BagScreen.tabIndex") != 1; i++) {
            GameHost.press(-2);
        }
        // In state 27 the confirm opens the load list. Then up to two presses move to the slot.
        GameHost.keys(27, -5);
        for (int i = 0; i < 2 && GameHost.num("BagScreen.activeTab") != slot; i++) {
            GameHost.press(-2);
        }
    }

    @Test
    public void a_saveInTheGameThenLoadBringsBackMoneyItemsAndPlace() throws Exception {
        // The save is made here at x 176. The two presses after the save move to 208, 16 per step,
        // so the load has a place to restore.
        GameHost.keys(7, -1, -4);
        MenuTest.tab(6, 29);
        GameHost.press(-5); // save, to slot 0
        for (int i = 0; i < 30 && GameHost.num("GameCanvas.currentPopupType") == 0; i++) {
            Thread.sleep(100);
        }
        GameHost.settle();
        assertEquals("青云村", ((String[]) GameHost.get("SaveManager.slotNames"))[0]);
        MenuTest.leave();
        GameHost.keys(7, -4, -4);
        // Money and the five remedies are spent after the save, so the load must bring back 1000
        // and 5.
        GameHost.set("GameEngine.money", 5);
        GameHost.call("GameEngine.removeItem", 0, 0, 5);
        assertEquals(208, x());
        loadList(0);
        GameHost.keys(7, -5);
        GameHost.settle();
        assertEquals(1000, GameHost.num("GameEngine.money"));
        assertEquals(5, remedies());
        assertEquals(176, x());
    }

    @Test
    public void ruleAHeaderReadLeavesTheGameAFullReadRestoresItAndAnEmptySlotIsRefused() throws Exception {
        GameHost.set("GameEngine.money", 5);
        // false reads only the header and leaves money at 5. true restores the game. Slot 1 was
        // never saved, so it is refused.
        assertEquals(true, GameHost.call("SaveManager.loadSlot", 0, false));
        assertEquals(5, GameHost.num("GameEngine.money"));
        assertEquals(true, GameHost.call("SaveManager.loadSlot", 0, true));
        assertEquals(1000, GameHost.num("GameEngine.money"));
        assertEquals(false, GameHost.call("SaveManager.loadSlot", 1, true));
        loadList(1);
        GameHost.keys(29, -5); // "没有存档": back to the system menu, the game as it was
        // The empty slot gives popup type 1, and money stays at 1000.
        assertEquals(1, GameHost.num("GameCanvas.currentPopupType"));
        GameHost.settle();
        assertEquals(1000, GameHost.num("GameEngine.money"));
    }
}
