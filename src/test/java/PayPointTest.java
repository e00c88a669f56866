import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS pay page (state 99) of pay point 0, reached from the village elder's last choice.
 * The billing stand-in fails every send, so nothing is paid; only a successful send (a test's own
 * wrapper.Connector.setDelivering(true)) counts a message, and the reward comes with the last one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayPointTest {

    /**
     * Messages still to send for the pay point. It is 2 at first and drops by one only for each
     * delivered message.
     */
    private static byte remaining() throws Exception {
        return ((byte[]) GameHost.get("Config.remaining"))[0];
    }

    @BeforeClass
    public static void onTheMap() throws Exception {
        GameHost.newGame();
    }

    /** Talks to the elder (two tiles left, four up from the start) and picks his fifth choice, 正版激活. */
    private static void askTheElder() throws Exception {
        GameHost.press(-5);
        for (int i = 0; i < 10 && GameHost.num("GameCanvas.currentPopupType") != 4; i++) {
            GameHost.press(-5);
        }
        for (int i = 0; i < 4; i++) {
            GameHost.press(-2);
        }
        GameHost.press(-5);
        GameHost.await(99, 5000);
    }

    @Test
    public void a_thePromptSendsAndTheStandInFailsSoNothingIsPaid() throws Exception {
        GameHost.press(-3);
        GameHost.press(-3);
        for (int i = 0; i < 4; i++) {
            GameHost.press(-1);
        }
        // Reads the position of npcs[0] by reflection. A y of 112 shows the walk ended where
        // askTheElder expects, before any talk.
        Object player = ((Object[]) GameHost.get("GameEngine.npcs"))[0];
        Field y = player.getClass().getDeclaredField("posY");
        y.setAccessible(true);
        assertEquals(112, ((Number) y.get(player)).intValue());
        askTheElder();
        assertEquals(0, GameHost.num("Config.currentIndex"));
        assertEquals(0, GameHost.num("Config.state"));
        assertTrue(((String[]) GameHost.get("Config.prompts"))[0].startsWith("激活正版，开启全部功能。需支付信息费4元，需发送2条短信"));

        GameHost.press(-6);
        GameHost.awaitPayState(3);
        assertEquals(2, remaining());
        GameHost.press(-5);
        GameHost.await(7, 5000); // back to the map, where the elder sold it
        assertEquals(true, GameHost.call("Config.isLocked", 0));
    }

    @Test
    public void ruleEachDeliveredMessageCountsOneAndTheLastGrantsTheReward() throws Exception {
        // Runs after a_ by name order. The static switch stays on, as nothing here turns it off.
        GameHost.type("wrapper.Connector").getMethod("setDelivering", boolean.class).invoke(null, true);
        askTheElder();
        GameHost.press(-6);
        GameHost.awaitPayState(2);
        GameHost.press(-5);
        assertEquals(1, remaining());
        // After the first message the pay page stays open and the point stays locked.
        assertEquals(99, GameHost.state());
        assertEquals(0, GameHost.num("Config.state"));
        assertEquals(true, GameHost.call("Config.isLocked", 0));

        GameHost.press(-6);
        GameHost.awaitPayState(2);
        GameHost.press(-5);
        assertEquals(0, remaining());
        // The last message returns to the map, unlocks point 0 and leaves nothing more to send.
        assertEquals(7, GameHost.state());
        assertEquals(false, GameHost.call("Config.isLocked", 0));
        assertEquals(true, GameHost.call("Config.isLocked", 1)); // double exp is a pay point of its own
        assertEquals(false, GameHost.call("Config.canSend", 0));
    }
}
