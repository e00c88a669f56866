import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle, in one new game as a player goes: the village's wandering slime (battle shop,
 * escape item), the guard's challenge (skill, auto-battle, victory, rewards, level-ups), then the
 * hill's boss page and the boss who wins (defeat, game over, title). The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    /** Waits for the command menu, closing what is shown over it (OK), like the first battle's tutorial. */
    static void commands() throws Exception {
        // The wait is capped at 30 seconds, so a stuck battle fails rather than hangs.
        long end = System.currentTimeMillis() + 30000;
        while (GameHost.num("BattleScene.state") != 2 || GameHost.num("GameCanvas.currentPopupType") != 0) {
            assertTrue("no command menu", System.currentTimeMillis() < end);
            if (GameHost.num("GameCanvas.currentPopupType") != 0) {
                GameHost.press(-5);
            }
            Thread.sleep(100);
        }
    }

    /** Taps one of the five command buttons (two columns: attack, skill, item; shop, pay) twice. */
    static void command(int i) throws Exception {
        commands();
        // For example i = 0 taps (75, 47), the first row of the left column. i = 4 taps (565,
        // 142), the second row of the right column.
        GameHost.touch(75 + i / 3 * 490, i % 3 * 95 + 47);
        GameHost.touch(75 + i / 3 * 490, i % 3 * 95 + 47);
    }

    @Test
    public void a_slimeEscapeAfterTheBattleShop() throws Exception {
        MapTest.walk(-4, "posX", 384);
        MapTest.walk(-2, "posY", 240);
        GameHost.await(19, 20000);
        // The game state stays 19, meaning the battle goes on and nothing opens.
        command(4); // the pay option opens only once the game is activated
        assertEquals(19, GameHost.state());
        command(3);
        assertEquals(9, GameHost.num("BattleScene.state"));
        GameHost.press(-5);
        GameHost.await(54, 3000);
        GameHost.press(-5);
        GameHost.await(19, 3000);
        // Only 1 money is left after the shop purchase.
        assertEquals(1, GameHost.num("GameEngine.money"));
        assertEquals(1, GameHost.count(0, 8));
        GameHost.settle();
        GameHost.press(-7);
        command(2);
        assertEquals(5, GameHost.num("BattleScene.state"));
        // At most six slots are stepped through. If item 34 is not met, the current slot is used
        // anyway.
        for (int i = 0; i < 6; i++) {
            short[] entry = (short[]) ((java.util.Vector) GameHost.get("BagScreen.itemList"))
                    .elementAt(((short[]) GameHost.get("BagScreen.bagSlots"))[GameHost.num("BagScreen.gridIndex")]);
            if (((Number) GameHost.call("GameEngine.itemIndexOf", entry[1])).intValue() == 34) {
                break;
            }
            GameHost.press(-4);
        }
        GameHost.press(-5);
        GameHost.await(7, 15000);
        assertEquals(0, GameHost.count(0, 34));
        assertFalse((Boolean) GameHost.get("GameEngine.inBattle"));
        assertEquals(200, MenuTest.stat(0, "hp"));
    }

    @Test
    public void b_guardWinGivesExpAndLevelUps() throws Exception {
        MapTest.walk(-4, "posX", 416);
        MapTest.walk(-2, "posY", 112);
        GameHost.press(-5);
        GameHost.settle(); // the guard's words, then the choice: challenge
        GameHost.await(19, 20000);
        command(1);
        assertEquals(7, GameHost.num("BattleScene.state"));
        GameHost.press(-5);
        assertEquals(3, GameHost.num("BattleScene.state"));
        GameHost.press(-5);
        assertEquals(40, MenuTest.stat(0, "mp"));
        commands();
        GameHost.press(48);
        GameHost.waitFor("BattleScene.state", 11, 60000);
        assertEquals(1, GameHost.num("BattleScene.battleResult"));
        // At most 20 presses, 300 ms apart, are made to leave the result screens.
        for (int i = 0; i < 20 && GameHost.state() != 7; i++) {
            GameHost.press(-5);
            Thread.sleep(300);
        }
        assertEquals(7, GameHost.state());
        for (int i = 0; i < 2; i++) {
            assertEquals(2, MenuTest.stat(i, "level"));
            // Each hero gained 150 exp, and the level-up took 120, leaving 30.
            assertEquals(150 - 120, MenuTest.stat(i, "exp"));
        }
        assertEquals(220, MenuTest.stat(0, "maxHp"));
        // the money of the beaten slime and wolf, and the slime bounty: gold and 3 大还丹
        assertEquals(1 + 10 + 20 + 100, GameHost.num("GameEngine.money"));
        assertEquals(3, GameHost.count(0, 3));
    }

    @Test
    public void c_bossPageThenDefeatAndGameOver() throws Exception {
        // This starts from where the guard test left the player.
        MapTest.walk(-2, "posY", 176);
        MapTest.walk(-4, "posX", 608); // the east edge leads to the hill, whose first visit shows the boss page
        // Up to 200 polls of 200 ms, closing any popups, give about 40 seconds to reach the boss
        // page.
        for (int i = 0; i < 200 && GameHost.state() != 49; i++) {
            if (GameHost.num("GameCanvas.currentPopupType") != 0) {
                GameHost.press(-5);
            }
            Thread.sleep(200);
        }
        GameHost.await(49, 1000);
        assertEquals(23, GameHost.num("MapScene.stageId"));
        GameHost.waitFor("GameEngine.bossReady", true, 30000);
        GameHost.press(-6);
        GameHost.await(7, 3000);
        MapTest.walk(-4, "posX", 432);
        GameHost.await(19, 20000);
        assertTrue((Boolean) GameHost.get("GameEngine.bossBattle"));
        commands();
        GameHost.press(48);
        GameHost.await(8, 90000);
        GameHost.press(-5);
        GameHost.await(2, 30000);
        assertFalse((Boolean) GameHost.get("GameEngine.inBattle"));
    }
}
