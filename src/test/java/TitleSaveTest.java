/*
 * Walks one scenario through the title with an emptied save store: a new game, a save to slot 0
 * from the system menu, a return to the title, a continue from that slot, and finally the restart
 * confirmation that deletes the save. pressUntil, systemMenu and backToTitle drive the menus by
 * pressing a key until a field reaches a value, then waiting for the next state.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game from the title, a save in slot 0, continue from it, and the restart confirm that deletes the saves. */
public class TitleSaveTest {

    /**
     * Presses at most 8 times and stops as soon as the field matches; the assert then fails here
     * if the menu never reached it.
     */
    private static void pressUntil(int key, String field, int value) throws Exception {
        for (int i = 0; i < 8 && GameHost.num(field) != value; i++) {
            GameHost.press(key);
        }
        assertEquals(value, GameHost.num(field));
    }

    /** From the map: the main menu, then its system tab (the last of seven). */
    private static void systemMenu() throws Exception {
        GameHost.press(-6);
        GameHost.await(3, 10000);
        pressUntil(-3, "BagScreen.lastCommand", 6);
        GameHost.press(-5);
        GameHost.await(29, 5000);
    }

    /** From the system menu: its last tab asks to return to the title; yes. */
    private static void backToTitle() throws Exception {
        pressUntil(-2, "BagScreen.tabIndex", 3);
        GameHost.press(-5);
        GameHost.await(71, 5000);
        GameHost.press(-6);
        GameHost.await(2, 20000);
    }

    @Test
    public void newGameSaveContinueAndRestartConfirmDeletingTheSaves() throws Exception {
        GameHost.freshSaves();
        GameHost.toTitle();
        // With no save the title's first entry is 1; once a save exists it becomes 0.
        assertEquals(1, ((byte[]) GameHost.get("GameCanvas.instance.menuOrder"))[0]);
        GameHost.press(-5);
        GameHost.await(7, 30000);
        GameHost.settle();
        // The money at the save is kept, so the continue later can be checked against it.
        int money = GameHost.num("GameEngine.money");
        systemMenu();
        pressUntil(-2, "BagScreen.tabIndex", 0);
        GameHost.press(-5);
        // Waits up to 10 s for the popup that follows the save.
        long end = System.currentTimeMillis() + 10000;
        while (GameHost.num("GameCanvas.currentPopupType") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // A header read of slot 0 now succeeds, so the save was written.
        assertEquals(true, GameHost.call("SaveManager.loadSlot", 0, false));
        assertEquals("青云村", ((String[]) GameHost.get("SaveManager.slotNames"))[0]);
        GameHost.settle();
        // Money changed after saving, so only a real load brings back the saved amount.
        GameHost.set("GameEngine.money", 7);
        backToTitle();

        Thread.sleep(200);
        assertEquals(0, ((byte[]) GameHost.get("GameCanvas.instance.menuOrder"))[0]);
        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.await(11, 5000);
        // This answer returns to the title (2) and the slot still reads.
        GameHost.press(-6);
        GameHost.await(2, 5000);
        assertEquals(true, GameHost.call("SaveManager.loadSlot", 0, false));

        // OK on the title opens the load list (27); OK again loads the slot onto the map (7).
        GameHost.press(-5);
        GameHost.await(27, 5000);
        GameHost.press(-5);
        GameHost.await(7, 30000);
        assertEquals(money, GameHost.num("GameEngine.money"));
        GameHost.settle();
        systemMenu();
        backToTitle();

        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.await(11, 5000);
        // This answer empties the slot: the header read fails, the slot's timestamp starts with 0,
        // and a new game begins.
        GameHost.press(-7);
        assertEquals(false, GameHost.call("SaveManager.loadSlot", 0, false));
        assertEquals(0, ((byte[][]) GameHost.get("SaveManager.slotTimestamps"))[0][0]);
        assertEquals(true, GameHost.get("GameEngine.newGame"));
        GameHost.await(7, 30000);
    }
}
