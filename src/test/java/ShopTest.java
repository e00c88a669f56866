import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops: the merchant of the village (buy and sell lists), the exchange for 仙陨碎片
 * and the mall (right soft key on the map); then the price rules. One new game, tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    /** Takes the merchant's sell list of the choice and sells one of its second entry. */
    private static void sellSecond(int choice) throws Exception {
        // Opens the sell list (state 58), moves down one and confirms, then confirms the quantity
        // box (state 52).
        GameHost.talk(choice);
        GameHost.keys(58, -2, -5);
        GameHost.keys(52, -5);
        GameHost.settle();
    }

    @Test
    public void a_merchantSellsAnItemAndAPropThenBuysOne() throws Exception {
        GameHost.keys(7, -1, -1, -1, -1, -4, -4, -4, -4, -1); // up to the merchant, facing him
        sellSecond(2); // sell equipment (the bag's gear): the cloth robe, one held, at half of 999
        // 1000 at the start plus 499, which is half of 999 rounded down.
        assertEquals(1499, GameHost.num("GameEngine.money"));
        assertEquals(0, GameHost.count(1, 2));
        GameHost.keys(7, -7);
        // sell props, before the bag was ever opened (the sell box draws the bag)
        sellSecond(3); // 金疮药, five held, at half of 999
        // 1499 + 499 = 1998, with four of the five remedies left.
        assertEquals(1998, GameHost.num("GameEngine.money"));
        assertEquals(4, GameHost.count(0, 0));
        GameHost.keys(7, -7);
        GameHost.talk(0); // buy equipment
        GameHost.keys(54, -4, -5); // 青钢剑, second in the list
        GameHost.keys(53, -5);
        GameHost.settle();
        // 1998 - 999 = 999 after buying the sword.
        assertEquals(999, GameHost.num("GameEngine.money"));
        assertEquals(1, GameHost.count(1, 1));
        GameHost.keys(7, -7);
    }

    @Test
    public void b_exchangeGivesGearForShardsAndRefusesWhenShort() throws Exception {
        GameHost.keys(7, -4, -4, -4, -4, -4, -4, -1); // on to the exchange, who gives 10 shards once
        GameHost.press(-5);
        for (int i = 0; i < 5 && GameHost.state() != 91; i++) {
            GameHost.press(-5);
        }
        GameHost.settle();
        // opened after the props sell list: a paint that fails leaves RenderCache's ring full,
        // frame after frame
        assertTrue(GameHost.num("RenderCache.ringCount") < 1000);
        for (int i = 0; i < 5 && GameHost.num("BagScreen.gridIndex") != 0; i++) {
            GameHost.press(-3); // the cursor stays where the last list left it
        }
        GameHost.keys(91, -5); // the level-85 sword costs 7
        GameHost.settle();
        // 10 shards less 7 leave 3.
        assertEquals(3, GameHost.count(0, 33));
        assertEquals(1, GameHost.count(1, 17));
        GameHost.keys(91, -4, -5); // the next costs 5: refused
        GameHost.settle();
        // 3 is short of 5, so the shards and the item count are unchanged.
        assertEquals(3, GameHost.count(0, 33));
        assertEquals(0, GameHost.count(1, 37));
        GameHost.keys(91, -4, -4, -4, -4, -5); // an empty cell past the five: nothing
        assertEquals(0, GameHost.num("GameCanvas.currentPopupType"));
        GameHost.keys(7, -7);
    }

    @Test
    public void c_mallListsACategoryTakesAQuantityAndRefusesWithoutMoney() throws Exception {
        // 1500 covers one remedy at 999 but not two at 1998.
        GameHost.set("GameEngine.money", 1500);
        GameHost.keys(59, -7);
        for (int i = 0; i < 4 && GameHost.num("BagScreen.gridIndex") != 0; i++) {
            GameHost.press(-1);
        }
        GameHost.keys(87, -5); // the first category: swords that can be enhanced
        assertEquals(1, ((short[]) GameHost.get("BagScreen.bagSlots")).length);
        GameHost.touch(395, 110); // the fourth category tab: items
        GameHost.await(90, 5000);
        GameHost.press(-2); // down a row of the ten drawn cells, and back up
        assertEquals(10, GameHost.num("BagScreen.gridIndex"));
        GameHost.press(-1);
        GameHost.keys(54, -5, -4); // two remedies cost 1998
        assertEquals(1998, GameHost.num("BagScreen.levelValue"));
        GameHost.keys(54, -5);
        GameHost.settle();
        // Two remedies are refused, so the money stays at 1500.
        assertEquals(1500, GameHost.num("GameEngine.money"));
        // One press of -3 brings the quantity back to one: 1500 - 999 = 501, and remedies go from
        // 4 to 5.
        GameHost.keys(90, -3, -5);
        GameHost.settle();
        assertEquals(501, GameHost.num("GameEngine.money"));
        assertEquals(5, GameHost.count(0, 0));
        GameHost.keys(59, -7);
        GameHost.keys(7, -7);
    }

    @Test
    public void rulePricesAreTheListsGaugeOfTheItemPriceRoundedDownAndMoneyStopsAtZero() throws Exception {
        Object prop = GameHost.call("GameEngine.newItemEntry", 0, 0, 1);
        Object gear = GameHost.call("GameEngine.newItemEntry", 1, 0, 1);
        GameHost.set("BagScreen.gaugeMax", 100); // buy lists
        assertEquals(999, GameHost.call("BagScreen.getItemPrice", prop));
        assertEquals(999, GameHost.call("BagScreen.getItemPrice", gear));
        GameHost.set("BagScreen.gaugeMax", 50); // sell lists
        // 999 * 50 / 100 is 499.5, rounded down to 499.
        assertEquals(499, GameHost.call("BagScreen.getItemPrice", gear));
        // Kind 3 has price 0 in any list.
        assertEquals(0, GameHost.call("BagScreen.getItemPrice", GameHost.call("GameEngine.newItemEntry", 3, 0, 1)));
        GameHost.set("GameEngine.money", 100);
        // 100 - 150 would be -50, so money stops at 0.
        GameHost.call("GameEngine.addMoney", -150);
        assertEquals(0, GameHost.num("GameEngine.money"));
    }
}
