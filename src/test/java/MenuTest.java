import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu (left soft key on the map): status and equipment, the bag, skills and
 * talents; then the bag's stacking rules. One new game, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    static Object role(int i) throws Exception {
        return ((Object[]) GameHost.get("GameEngine.roles"))[i];
    }

    static int stat(int i, String name) throws Exception {
        return GameHost.num(role(i), name);
    }

    static short[] slot(int i, int slot) throws Exception {
        return ((short[][]) GameHost.of(role(i), "equipment"))[slot];
    }

    /** The main menu (opened from the map when needed), one of its seven tabs, OK. */
    static void tab(int tab, int state) throws Exception {
        // Opens the menu with the left soft key only from outside it, so tab() works from either
        // place.
        if (GameHost.state() != 3) {
            GameHost.keys(3, -6);
        }
        // Steps through the tabs until lastCommand is the wanted one, at most once round all
        // seven.
        for (int i = 0; i < 7 && GameHost.num("BagScreen.lastCommand") != tab; i++) {
            GameHost.press(-3);
        }
        GameHost.keys(state, -5);
    }

    /** Back out to the main menu, then to the map. */
    static void leave() throws Exception {
        // Up to six backs, each after closing any message, until the main menu; keys(3) then fails
        // the test if it was not reached.
        for (int i = 0; i < 6 && GameHost.state() != 3; i++) {
            GameHost.settle();
            GameHost.press(-7);
        }
        GameHost.keys(3);
        GameHost.press(-7);
        GameHost.await(7, 10000);
    }

    @Test
    public void a_statusEquipCompareUnequipEnhanceSetBonusAndArtifact() throws Exception {
        tab(0, 37);
        GameHost.keys(73, -5, -5, -5); // slot 0: choose gear (39), the iron sword: compare (73)
        GameHost.keys(37, -5);
        // Equipping moves the sword (gear 0) out of the bag: slot 0 holds id 0, the bag none.
        assertEquals(0, slot(0, 0)[0]);
        assertEquals(0, GameHost.count(1, 0));
        GameHost.keys(74, -5, -2, -5); // unequip, confirmed with the left soft key
        GameHost.keys(37, -6);
        assertNull(slot(0, 0));
        assertEquals(1, GameHost.count(1, 0));
        GameHost.keys(37, -5, -5, -5, -5);
        GameHost.keys(75, -5, -2, -2, -5); // enhance: 100 money turn the iron sword into the next one
        GameHost.keys(37, -5);
        GameHost.settle();
        // 1000 before, less the 100 the enhancement cost.
        assertEquals(900, GameHost.num("GameEngine.money"));
        assertEquals(1, slot(0, 0)[0]);
        GameHost.keys(37, -2, -5, -5, -5, -5); // slot 1: the cloth robe; it has no enhancement: set bonus
        GameHost.keys(72, -5, -2, -2, -5);
        GameHost.keys(37, -7);
        GameHost.keys(37, -4, -2, -5, -5, -5, -5); // slot 5: an artifact; refine it with money (80, 76)
        assertEquals(104, slot(0, 5)[0]);
        GameHost.keys(80, -5, -2, -2, -5);
        GameHost.keys(76, -5);
        GameHost.keys(37, -5);
        GameHost.settle();
        // Refining the artifact costs another 100: 900 to 800.
        assertEquals(800, GameHost.num("GameEngine.money"));
        // The refine stage is read on the shared definition of equipment 104.
        assertEquals(1, GameHost.num(((Object[]) GameHost.get("GameEngine.equipDefs"))[104], "refineStage"));
        leave();
    }

    @Test
    public void b_bagUsesHealsRefusesSellsByQuantityUsesAMaterialAndOpensAGiftPack() throws Exception {
        tab(1, 36);
        GameHost.touch(228, 100); // consumables tab
        GameHost.await(60, 5000);
        // hp is lowered first so the heal shows: 100 + 50 = 150.
        GameHost.of(role(0), "hp", 100);
        GameHost.keys(64, -5, -5);
        GameHost.keys(60, -5); // the first remedy heals 50 and one of five is used
        assertEquals(150, stat(0, "hp"));
        assertEquals(4, GameHost.count(0, 0));
        GameHost.keys(64, -5, -5, -2, -5); // the second member is unhurt: refused
        assertEquals(4, GameHost.count(0, 0));
        GameHost.settle();
        GameHost.keys(60, -7);
        GameHost.keys(58, -5, -2, -5); // sell: +10 stops at the 4 held, -1 gives 3, at half the price of 999
        GameHost.press(-4);
        GameHost.press(-2);
        // Half of 999 in integer arithmetic is 499, so three sell for 1497.
        assertEquals(3 * 499, GameHost.num("BagScreen.levelValue"));
        GameHost.keys(60, -5);
        assertEquals(800 + 3 * 499, GameHost.num("GameEngine.money"));
        assertEquals(1, GameHost.count(0, 0));
        GameHost.settle();
        GameHost.touch(293, 100); // materials tab: a stat fruit, used on member 1
        GameHost.await(83, 5000);
        GameHost.keys(61, -5);
        for (int i = 0; i < 2 && GameHost.num("BagScreen.optionCursor") != 0; i++) {
            GameHost.press(-1); // the options keep the cursor of the sale: back to "use"
        }
        GameHost.keys(92, -5);
        GameHost.keys(83, -5);
        assertEquals(0, GameHost.count(0, 18));
        GameHost.settle();
        GameHost.touch(358, 100); // gift packs tab
        GameHost.await(84, 5000);
        GameHost.press(-5); // the starter pack: the level-10 pack, remedies, gear and 500 money
        GameHost.settle();
        assertEquals(0, GameHost.count(0, 27));
        assertEquals(1, GameHost.count(0, 28));
        // 800 + 1497 + 500 = 2797.
        assertEquals(800 + 3 * 499 + 500, GameHost.num("GameEngine.money"));
        GameHost.press(-4);
        GameHost.press(-5); // the level-10 pack at level 1: refused
        GameHost.settle();
        assertEquals(1, GameHost.count(0, 28));
        leave();
    }

    @Test
    public void c_talentThenItsHealingSkillOnAMemberAndRefusals() throws Exception {
        int money = GameHost.num("GameEngine.money");
        tab(3, 45);
        GameHost.keys(45, -1, -4, -4, -4); // talent 3, 回春术
        GameHost.keys(43, -5);
        GameHost.keys(45, -5);
        GameHost.settle();
        // The talent costs 15 money.
        assertEquals(money - 15, GameHost.num("GameEngine.money"));
        GameHost.keys(45, -5); // level 2 needs hero level 3
        GameHost.settle();
        assertEquals(1, ((int[]) GameHost.of(role(0), "frameFlags"))[3]);
        GameHost.keys(3, -7);
        tab(2, 42); // skills of member 1: the healing one comes first
        GameHost.of(role(1), "hp", 50);
        int mp = stat(0, "mp");
        GameHost.keys(41, -5);
        for (int i = 0; i < 3 && GameHost.num("BagScreen.optionCursor") != 1; i++) {
            GameHost.press(-2);
        }
        // Integer arithmetic: 160 / 100 is 1, times 30 is 30, so hp goes from 50 to 80.
        GameHost.keys(42, -5); // member 2 heals 160 / 100 * 30
        assertEquals(80, stat(1, "hp"));
        // Member 1, the caster, pays the 15 mp.
        assertEquals(mp - 15, stat(0, "mp"));
        GameHost.of(role(0), "hp", stat(0, "maxHp"));
        GameHost.keys(42, -5, -5); // the cursor is back on member 1, who is unhurt: refused, nothing paid
        GameHost.settle();
        assertEquals(mp - 15, stat(0, "mp"));
        leave();
    }

    @Test
    public void d_aTouchInTheBagGridPicksTheCellOfThePageShown() throws Exception {
        // 25 pieces of gear make the grid longer than one page of 20.
        GameHost.call("GameEngine.addItem", 1, 0, 25, false); // more gear than a page of 20
        tab(1, 36);
        GameHost.set("BagScreen.gridIndex", 21); // the second page
        GameHost.touch(160, 225); // its first cell
        // Index 21 is on the second page, whose first cell is index 20.
        assertEquals(20, GameHost.num("BagScreen.gridIndex"));
        leave();
    }

    @Test
    public void ruleAStatPropNamingNoStatDoesNothing() throws Exception {
        Object remedy = ((Object[]) GameHost.get("GameEngine.itemDefs"))[0];
        Object type = GameHost.of(remedy, "typeId");
        GameHost.of(remedy, "typeId", 3); // a stat prop whose index (0) is none of the stats 18..23
        GameHost.call("GameEngine.applyItemEffect", new short[] {1, 0, 1}, role(0));
        // typeId is restored before the assert, so a failure does not leave the remedy changed.
        GameHost.of(remedy, "typeId", type);
        assertEquals(1, GameHost.num("GameCanvas.currentPopupType")); // "无任何效果"
        GameHost.settle();
    }

    @Test
    public void ruleStacksFillUpThenSpillRemovalTakesTheLastStackAndAFullBagRefuses() throws Exception {
        java.util.Vector<?> items = (java.util.Vector<?>) GameHost.get("GameEngine.items");
        assertEquals(3, GameHost.count(0, 1));
        // The stack of 3 fills to 99 with 96, a second stack takes 99 and the last holds 200 - 96
        // - 99 = 5.
        GameHost.call("GameEngine.addItem", 0, 1, 200, false); // stacks of 99: 99, 99, 5
        assertEquals(203, GameHost.count(0, 1));
        assertEquals(5, ((short[]) items.lastElement())[2]);
        assertEquals(false, GameHost.call("GameEngine.removeItem", 0, 1, 6)); // only the last stack counts
        assertEquals(true, GameHost.call("GameEngine.removeItem", 0, 1, 5));
        // Taking 1000 from the stack of 99 removes the entry; 198 - 99 leaves 99.
        GameHost.call("GameEngine.reduceStack", items.size() - 1, 1000); // more than held: the entry goes
        assertEquals(99, GameHost.count(0, 1));
        // Enough entries of gear 10 to bring the bag to 999 entries, so it is full.
        GameHost.call("GameEngine.addItem", 1, 10, 999 - items.size(), false); // a full bag
        assertEquals(false, GameHost.call("GameEngine.addItemIfRoom", 0, 2, 1, false));
        // Refused too: its only stack is full at 99.
        assertEquals(false, GameHost.call("GameEngine.addItemIfRoom", 0, 1, 1, false));
        GameHost.call("GameEngine.removeItem", 0, 1, 1);
        assertEquals(true, GameHost.call("GameEngine.addItemIfRoom", 0, 1, 1, false)); // room left in a stack
        assertEquals(0, GameHost.count(0, 2));
        assertEquals(99, GameHost.count(0, 1));
    }
}
