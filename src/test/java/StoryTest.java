import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The elder's task seen in the main menu's task tab, the bounty tab, the team change the elder
 * makes; then the story's end on the hill and the new game+ it offers: a win's exp squared, and
 * the shards held at the clear given back on stage 23.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    @Test
    public void a_theMenusTaskAndBountyTabsThenTheElderChangesTheTeam() throws Exception {
        GameHost.keys(7, -1, -1, -1, -1, -3, -3, -1);
        GameHost.talk(0); // the main task
        GameHost.settle();
        MenuTest.tab(4, 7); // the task tab closes the menu and shows the task hint
        // Popup 10 is the task hint.
        assertEquals(10, GameHost.num("GameCanvas.currentPopupType"));
        GameHost.settle();
        MenuTest.tab(5, 85); // the bounty list and a bounty's reward box
        GameHost.keys(86, -5);
        GameHost.keys(85, -7);
        MenuTest.leave();
        GameHost.talk(2); // 雪儿 joins while "队伍变更中" shows, then the keys work again
        // Waits up to 3 s for the team-change popup to close before sending more keys.
        for (int i = 0; i < 30 && GameHost.num("GameCanvas.currentPopupType") != 0; i++) {
            Thread.sleep(100);
        }
        GameHost.settle();
        // 雪儿 makes the party three.
        assertEquals(3, ((short[]) GameHost.get("GameEngine.partyIds")).length);
        GameHost.keys(3, -6);
        GameHost.keys(7, -7);
    }

    /** From the row below the villagers, one step down, then east to the hill and its boss page. */
    static void toTheHill() throws Exception {
        GameHost.press(-2);
        // Takes at most 40 steps east, stopping once the state leaves 7 for the stage change. Then
        // the new stage loads and the boss page (49) follows.
        for (int i = 0; i < 40 && GameHost.state() == 7; i++) {
            GameHost.press(-4);
        }
        GameHost.await(7, 30000);
        GameHost.settle();
        GameHost.await(49, 10000);
        assertEquals(23, GameHost.num("GameEngine.currentStage"));
    }

    @Test
    public void b_theStoryEndsOnTheHillAndANewGamePlusStarts() throws Exception {
        toTheHill(); // the boss page, skipped once shown
        // The page is skipped only once bossReady is set, which is awaited for up to 10 s.
        for (int i = 0; i < 100 && !((Boolean) GameHost.get("GameEngine.bossReady")); i++) {
            Thread.sleep(100);
        }
        GameHost.keys(7, -6);
        GameHost.call("GameEngine.addItem", 0, 33, 5, false); // shards held at the clear
        // Read after the 5 are added, so the count includes them.
        int shards = GameHost.count(0, 33);
        GameHost.keys(7, -1, -1, -1, -1);
        for (int i = 0; i < 17; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-1);
        GameHost.talk(0); // the immortal: end the story
        GameHost.settle();
        GameHost.await(16, 20000);
        Object third = ((Object[]) GameHost.get("GameEngine.roles"))[((short[]) GameHost.get("GameEngine.partyIds"))[2]];
        short[][] gear = (short[][]) GameHost.of(third, "equipment");
        gear[0] = new short[] {17, 0}; // the third member wears a level-85 sword (7 shards) and no shoes
        // The empty shoe slot is left null, and the new game+ has to accept it.
        gear[2] = null;
        GameHost.press(-6); // yes: a new game, with the shards of the cleared one
        GameHost.await(7, 30000);
        GameHost.settle();
        assertEquals(true, GameHost.get("GameEngine.patched"));
        assertEquals(false, GameHost.get("GameEngine.gameCleared"));
        assertEquals(0, GameHost.num("GameEngine.currentStage"));
        // Shards are held back until stage 23.
        assertEquals(0, GameHost.count(0, 33));

        GameHost.pay(1); // double exp, which a new game+ squares
        GameHost.settle();
        GameHost.keys(7, -7);
        MapTest.walk(-2, "posY", 112);
        MapTest.walk(-4, "posX", 416);
        GameHost.press(-1); // faces the guard
        GameHost.press(-5);
        GameHost.settle(); // the guard's challenge
        GameHost.await(19, 20000);
        BattleTest.commands();
        GameHost.press(48); // auto-battle to the win
        GameHost.waitFor("BattleScene.state", 11, 60000);
        for (int i = 0; i < 20 && GameHost.state() != 7; i++) {
            GameHost.press(-5);
            Thread.sleep(300);
        }
        assertEquals(1, GameHost.num("BattleScene.battleResult"));
        // Double exp squared makes a factor of 4: 4 * (120 + 30) = 600.
        assertEquals(4 * (120 + 30), GameHost.num("BattleScene.exp")); // the slime's and the wolf's exp
        toTheHill();
        // The shards held, plus 7 for the worn level-85 sword.
        assertEquals(shards + 7, GameHost.count(0, 33)); // given back on reaching stage 23
    }
}
