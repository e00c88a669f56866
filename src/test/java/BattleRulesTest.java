import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules battles rest on, on the game's own data (one new game): damage (BattleScene.calcHit,
 * applyBuff), healing and restoring, who may use a skill and what it costs, BattleUnit stats and
 * energy, then exp rewards and level-ups with the cases that get none.
 */
public class BattleRulesTest {

    /**
     * One game is shared by every test in the class. Each test must leave no battle behind, which
     * clearBattle ensures.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    @After
    public void clearBattle() throws Exception {
        GameHost.set("BattleScene.fighters", null);
        GameHost.settle();
    }

    static Object make(String type) throws Exception {
        return GameHost.type(type).getDeclaredConstructor().newInstance();
    }

    /** Sets a numeric field whatever its width. */
    static void put(Object target, String name, int v) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
        // Field.set only widens, so an Integer would be refused for a byte or short field. The
        // value is narrowed first, so 200 stored in a byte becomes -56.
        f.set(target, t == byte.class ? (Object) (byte) v : t == short.class ? (Object) (short) v : (Object) v);
    }

    /** Runs a method, private ones too, of an object (or of a class, for a static one). */
    static Object run(Object target, String name, Object... args) throws Exception {
        // The first declared method matching the name and argument count is the one called.
        // Overloads with the same count cannot be told apart.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A fighter as initBattle makes it: side (0-2 heroes, 3 slime, 4 wolf, 5 boss), full hp, level. */
    static Object unit(int side, int level) throws Exception {
        Object u = make("BattleUnit");
        run(u, "init", new byte[] {(byte) side, 100, (byte) level}, "");
        return u;
    }

    static Object skill(int effectType, int power, int hpFlat) throws Exception {
        Object sk = make("Skill");
        put(sk, "effectType", effectType);
        put(sk, "power", power);
        put(sk, "hpFlat", hpFlat);
        // usage 2 means a battle-only skill, following the codes on Skill.usage.
        put(sk, "usage", 2);
        return sk;
    }

    static int hit(Object attacker, Object target, Object sk) throws Exception {
        return ((Number) GameHost.call("BattleScene.calcHit", attacker, target, sk)).intValue();
    }

    static short[][] status(Object u) throws Exception {
        return (short[][]) GameHost.of(u, "statusEffects");
    }

    @Test
    public void damageScalesByAttackRateDefenceBossAndBoostArtifact() throws Exception {
        Object attacker = unit(0, 1);
        Object target = unit(3, 1);
        put(attacker, "minAttack", 100);
        put(attacker, "maxAttack", 100);
        put(target, "defense", 50);
        // effect 0: a percent of the attack plus the flat part; defence is not counted
        assertEquals(160, hit(attacker, target, skill(0, 150, 10)));
        // other effects: percent, then the rate 100 + attribute 2 - attribute 3, less defence
        status(attacker)[2][1] = 15;
        status(attacker)[3][1] = 5;
        Object sk = skill(1, 150, 10);
        assertEquals(110, ((Number) GameHost.call("BattleScene.defenseRate", attacker)).intValue());
        // The rate is 100 + 15 - 5 = 110. So 150 * 110 / 100 = 165, less 50 of defence plus 10,
        // gives 125. A critical hit then doubles this to 250.
        assertEquals(150 * 110 / 100 - 50 + 10, hit(attacker, target, sk));
        GameHost.of(attacker, "criticalHit", true);
        assertEquals(2 * 125, hit(attacker, target, sk));
        GameHost.of(attacker, "criticalHit", false);
        // a boosting skill adds the boost artifact's phase value, only while it is worn in slot 5
        put(sk, "boostLevel", 1);
        // A boost level without the artifact in slot 5 leaves the 125 unchanged.
        assertEquals(125, hit(attacker, target, sk));
        int boost = GameHost.num("Equipment.BOOST_ID");
        ((short[][]) GameHost.of(attacker, "equipment"))[5] = new short[] {(short) boost, 0};
        Object eq = ((Object[]) GameHost.get("GameEngine.equipDefs"))[boost];
        // The phase row is the item's sockets row plus its refineStage, as Deity's layout
        // describes.
        Object phase = ((Object[]) GameHost.get("PakLoader.entities"))[GameHost.num(eq, "sockets") + GameHost.num(eq, "refineStage")];
        assertEquals(125 * (100 + GameHost.num(phase, "value")) / 100, hit(attacker, target, sk));
        // never below 1, and nothing to a fallen target
        put(target, "defense", 10000);
        // Defence far above the attack would give a negative result, which is raised to 1.
        assertEquals(1, hit(attacker, target, sk));
        put(target, "hp", 0);
        assertEquals(0, hit(attacker, target, sk));
    }

    @Test
    public void healingIsAPercentOfMaxHpPlusAFlatPartCappedAtMax() throws Exception {
        Object target = unit(1, 1);
        int max = GameHost.num(target, "maxHp");
        Object heal = skill(3, 30, 20);
        // The heal is max * 30 / 100 + 20, with no attacker involved.
        assertEquals(max * 30 / 100 + 20, ((Number) GameHost.call("BattleScene.calcDamage", target, heal)).intValue());
        // a heal skill used from the menu (attack type 3) also cures its status
        Object user = unit(0, 1);
        put(heal, "attackType", 3);
        put(heal, "status", 6);
        GameHost.of(user, "skill", heal);
        put(target, "hp", 1);
        status(target)[6][0] = 3;
        GameHost.call("GameEngine.applyHitEffect", user, target);
        assertEquals(1 + max * 30 / 100 + 20, GameHost.num(target, "hp"));
        assertEquals(0, status(target)[6][0]);
        // From max - 5 the heal would overshoot, so hp stops at max.
        put(target, "hp", max - 5);
        GameHost.call("GameEngine.applyHitEffect", user, target);
        assertEquals(max, GameHost.num(target, "hp"));
        // in battle, restore effect 4 gives hp and 5 gives mp, each capped
        Object restore = skill(4, 10, 50);
        put(restore, "mpPercent", 50);
        put(restore, "mpFlat", 1);
        GameHost.of(user, "skill", restore);
        GameHost.of(user, "targets", java.lang.reflect.Array.newInstance(GameHost.type("BattleUnit"), 1));
        ((Object[]) GameHost.of(user, "targets"))[0] = target;
        put(target, "hp", 1);
        put(target, "mp", 0);
        run(user, "applyHeal", (byte) 4);
        // Effect 4 gives power 10% of max hp plus hpFlat 50. From 1 hp that is 1 + max / 10 + 50.
        assertEquals(1 + max / 10 + 50, GameHost.num(target, "hp"));
        // Each call restores 50% of max mp plus 1. Two calls from 0 would reach max + 2, so the
        // cap shows.
        run(user, "applyHeal", (byte) 5);
        run(user, "applyHeal", (byte) 5);
        assertEquals(GameHost.num(target, "maxMp"), GameHost.num(target, "mp"));
    }

    @Test
    public void skillUseNeedsBattleUsageANeedAndItsCosts() throws Exception {
        Object target = unit(0, 1);
        Object fighters = java.lang.reflect.Array.newInstance(GameHost.type("BattleUnit"), 1);
        ((Object[]) fighters)[0] = target;
        GameHost.set("BattleScene.fighters", fighters);
        Object battle = GameHost.get("GameEngine.uiManager");
        Object sk = skill(4, 30, 0);
        // usage 1 means outside battle only.
        put(sk, "usage", 1);
        assertFalse((Boolean) run(battle, "canUseSkill", sk, 0)); // "无法在战斗中使用！"
        put(sk, "usage", 3);
        assertFalse((Boolean) run(battle, "canUseSkill", sk, 0)); // full hp: "无需使用！"
        put(target, "hp", 10);
        assertTrue((Boolean) run(battle, "canUseSkill", sk, 0));
        // the cost check names the first pool that is short: 0 mp, 1 energy, 2 hp
        GameHost.of(target, "skill", sk);
        put(sk, "mpCost", GameHost.num(target, "mp") + 1);
        assertEquals(0, ((Number) GameHost.call("GameEngine.unpaidCost", target)).intValue());
        put(sk, "mpCost", 5);
        put(sk, "rageCost", 1);
        // Spending more energy than is held empties it, so a rage cost of 1 cannot be paid.
        run(target, "spendEnergy", 1000);
        assertEquals(1, ((Number) GameHost.call("GameEngine.unpaidCost", target)).intValue());
        put(sk, "rageCost", 0);
        // The unit has 10 hp, so a cost of 11 is short. A cost of exactly 10 is accepted and
        // leaves 0 hp, as the end of this test checks.
        put(sk, "hpCost", 11);
        assertEquals(2, ((Number) GameHost.call("GameEngine.unpaidCost", target)).intValue());
        put(sk, "hpCost", 10);
        assertEquals(-1, ((Number) GameHost.call("GameEngine.unpaidCost", target)).intValue());
        int mp = GameHost.num(target, "mp");
        GameHost.call("GameEngine.applySkillEffect", target);
        assertEquals(mp - 5, GameHost.num(target, "mp"));
        assertEquals(0, GameHost.num(target, "hp"));
    }

    @Test
    public void statsGrowWithLevelAndEnergyStaysInItsBounds() throws Exception {
        Object hero = unit(0, 5);
        int base = ((int[]) GameHost.get("PakLoader.sizes"))[0];
        byte[] growth = ((byte[][]) GameHost.get("PakLoader.flags"))[GameHost.num(hero, "statIndex")];
        // At level 5 the hp growth applies four times over the base.
        assertEquals(base + growth[0] * 4, GameHost.num(hero, "maxHp"));
        assertEquals(GameHost.num(hero, "power"), GameHost.num(hero, "minAttack"));
        // on the enemy team a fighter takes its table level, and is 30% stronger in a normal battle
        Object slime = unit(3, 9);
        put(slime, "team", 1);
        run(slime, "recalcStats");
        assertEquals(((int[][]) GameHost.get("PakLoader.counts"))[3][1], GameHost.num(slime, "level"));
        assertEquals(((int[]) GameHost.get("PakLoader.sizes"))[3] * 130 / 100, GameHost.num(slime, "maxHp"));
        // energy belongs to heroes only, between 0 and the cap
        run(hero, "addEnergy", 5000);
        assertEquals(GameHost.num(hero, "energyCap"), ((Number) run(hero, "getEnergy")).intValue());
        run(hero, "spendEnergy", 9000);
        assertEquals(0, ((Number) run(hero, "getEnergy")).intValue());
        run(slime, "addEnergy", 50);
        // The slime stays at 0 because it is not a hero.
        assertEquals(0, ((Number) run(slime, "getEnergy")).intValue());
        // a hero struck after step 3 armed it gains 7 or 8 once, whatever the striker's own flag
        GameHost.of(hero, "hitEnergyPending", true);
        // The second call gains nothing, which shows the pending flag is spent by the first.
        run(slime, "grantHitEnergy", hero, true);
        run(slime, "grantHitEnergy", hero, true);
        int gain = ((Number) run(hero, "getEnergy")).intValue();
        assertTrue(String.valueOf(gain), gain == 7 || gain == 8);
        // a set's energy bonus (attribute 3) raises the cap once, however often stats are recalculated
        Object[] defs = (Object[]) GameHost.get("GameEngine.equipDefs");
        int piece = 0;
        // This takes the first equipment definition with a nonzero grade, that is, a set piece.
        while (GameHost.num(defs[piece], "grade") == 0) {
            piece++;
        }
        short[][] suits = (short[][]) GameHost.get("PakLoader.suitAttrs");
        short[] saved = suits[GameHost.num(defs[piece], "grade")];
        // The set entry is attribute 3 with 20, so the cap goes from 300 to 320.
        suits[GameHost.num(defs[piece], "grade")] = new short[] {3, 20};
        short[][] gear = (short[][]) GameHost.of(hero, "equipment");
        gear[0] = new short[] {(short) piece, 0};
        gear[1] = new short[] {(short) piece, 0};
        run(hero, "addEnergy", 5000);
        run(hero, "recalcStats");
        run(hero, "recalcStats");
        // The table is restored before the checks. The stats were already computed while the
        // patched entry was in place.
        suits[GameHost.num(defs[piece], "grade")] = saved;
        assertEquals(320, GameHost.num(hero, "energyCap"));
        assertEquals(320, ((Number) run(hero, "getEnergy")).intValue());
        // One piece alone no longer forms the set.
        gear[1] = null; // the set broken: cap and energy back to 300
        run(hero, "recalcStats");
        assertEquals(300, ((Number) run(hero, "getEnergy")).intValue());
    }

    @Test
    public void turnsGoOnWhenTheSpeedRowShortensAndATurnStartsWithPoison() throws Exception {
        Object hero = unit(0, 1);
        Object slime = unit(3, 1);
        put(slime, "team", 1);
        Object fighters = java.lang.reflect.Array.newInstance(GameHost.type("BattleUnit"), 2);
        ((Object[]) fighters)[0] = hero;
        ((Object[]) fighters)[1] = slime;
        GameHost.set("BattleScene.fighters", fighters);
        Object battle = GameHost.get("GameEngine.uiManager");
        // phase 6 of the nine-phase row, then the row {0, 0, 1} while the hero has still to act
        GameHost.set("BattleScene.currentTurn", 0);
        GameHost.set("BattleScene.speedIndex", 4);
        GameHost.set("BattleScene.turnIndex", 5);
        run(battle, "nextTurn");
        assertEquals(2, GameHost.num("BattleScene.turnIndex"));
        // the hero's turn opens (row {0, 1}) after frames that counted on: poison strikes first
        GameHost.set("BattleScene.turnIndex", 0);
        GameHost.set("BattleScene.currentTurn", 0);
        GameHost.set("BattleScene.phaseCounter", 12);
        GameHost.set("BattleScene.actorIndex", (byte) 0);
        GameHost.set("BattleScene.active", true);
        status(hero)[6][0] = 3;
        run(battle, "advanceBanner");
        assertEquals(4, GameHost.num("BattleScene.state"));
        run(battle, "handleAction", hero);
        int max = GameHost.num(hero, "maxHp");
        // Poison takes 25% of max hp before the action runs.
        assertEquals(max - max * 25 / 100, GameHost.num(hero, "hp"));
    }

    @Test
    public void winsGiveExpToLivingHeroesBelow99AndLevelOneHeroAPress() throws Exception {
        // These are the exp needed at levels 1, 2 and 10: 120, 155 and 435.
        assertEquals(120, ((Number) GameHost.call("GameEngine.expForLevel", 1)).intValue());
        assertEquals(155, ((Number) GameHost.call("GameEngine.expForLevel", 2)).intValue());
        assertEquals(435, ((Number) GameHost.call("GameEngine.expForLevel", 10)).intValue());
        Object alive = unit(0, 1);
        Object fallen = unit(1, 1);
        Object top = unit(0, 99);
        Object slime = unit(3, 1);
        put(fallen, "hp", 0);
        put(slime, "team", 1);
        Object fighters = java.lang.reflect.Array.newInstance(GameHost.type("BattleUnit"), 4);
        Object[] f = (Object[]) fighters;
        f[0] = alive;
        f[1] = fallen;
        f[2] = top;
        f[3] = slime;
        GameHost.set("BattleScene.fighters", fighters);
        GameHost.set("BattleScene.stepCounter", 0);
        int money = GameHost.num("GameEngine.money");
        Object battle = GameHost.get("GameEngine.uiManager");
        run(battle, "grantReward");
        int exp = GameHost.num("BattleScene.exp");
        // The fallen hero and the level 99 hero get none of the 120.
        assertEquals(120, exp); // the slime's exp; its bounty adds gold and items, no exp
        assertEquals(money + 10 + 100, GameHost.num("GameEngine.money")); // the slime's money and its bounty
        assertEquals(120, GameHost.num(alive, "exp"));
        assertEquals(0, GameHost.num(fallen, "exp"));
        assertEquals(0, GameHost.num(top, "exp"));
        // After this the same win gives twice the exp, 240.
        GameHost.pay(1); // double exp, bought once
        GameHost.set("BattleScene.stepCounter", 0);
        run(battle, "grantReward");
        assertEquals(240, GameHost.num("BattleScene.exp"));
        // one level-up per pass, the first hero with enough exp; never past 99
        put(top, "exp", 99999);
        put(fallen, "exp", 200);
        // 130 against the 120 needed for level 2 leaves 10 over.
        put(alive, "exp", 130);
        GameHost.set("BattleScene.stepCounter", 0);
        // Only one hero levels per pass. alive goes first, and fallen, though at 0 hp, goes on the
        // next pass.
        run(battle, "showWin");
        assertEquals(2, GameHost.num(alive, "level"));
        assertEquals(10, GameHost.num(alive, "exp"));
        assertEquals(1, GameHost.num(fallen, "level"));
        GameHost.set("BattleScene.stepCounter", 0);
        run(battle, "showWin");
        assertEquals(2, GameHost.num(fallen, "level"));
        assertEquals(2, GameHost.num(alive, "level"));
        assertEquals(99, GameHost.num(top, "level"));
        // a task's exp adds to what is stored; a level-up keeps the rest
        Object hero = unit(0, 1);
        // 100 is below 120 and is stored. Adding 30 makes 130, which gives level 2 with 10 kept.
        run(hero, "checkLevelUp", 100);
        assertEquals(1, GameHost.num(hero, "level"));
        assertEquals(100, GameHost.num(hero, "exp"));
        run(hero, "checkLevelUp", 30);
        assertEquals(2, GameHost.num(hero, "level"));
        assertEquals(10, GameHost.num(hero, "exp"));
    }
}
