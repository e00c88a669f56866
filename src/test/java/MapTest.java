import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map, in one new game as a player goes: walk to the village elder and talk (dialogue,
 * choices, a task and the side quest given and handed in, the task list), sword flight (0: refused,
 * then bought in the mall), the realm (7), the area thumbnail (*), the wandering slime whose battle
 * counts for the kill task, then the east edge to the hill. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    static int pos(String axis) throws Exception {
        // Entry 0 of GameEngine.npcs is the one the keys move.
        return GameHost.num(((Object[]) GameHost.get("GameEngine.npcs"))[0], axis);
    }

    static int task(int id) throws Exception {
        return ((byte[]) GameHost.get("MapLayer.taskStatus"))[id];
    }

    /** Steps (one tile a press, key right -4 or down -2, or the opposite) until x or y is the value. */
    static void walk(int key, String axis, int value) throws Exception {
        // At most 40 steps; a state other than 7 (a battle or a message) ends the walk early,
        // which the assert allows.
        for (int i = 0; i < 40 && pos(axis) != value && GameHost.state() == 7; i++) {
            // The opposite key: -4 gives -3 and -2 gives -1; any other key gives key - 1, so -3
            // gives -4 and -1 gives -2.
            GameHost.press(pos(axis) < value ? key : key == -4 || key == -2 ? key + 1 : key - 1);
        }
        assertTrue(pos(axis) == value || GameHost.state() != 7);
    }

    /** Waits for the map of the stage, after the fade and the loading. */
    static void awaitStage(int stage) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Both are checked so a stage whose number has changed but whose map is not yet shown is
        // not read.
        while (GameHost.num("GameEngine.currentStage") != stage || GameHost.state() != 7) {
            assertTrue("stage " + stage, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Talks to the NPC faced (OK), reads on to the choice, takes the option and reads to the end. */
    static void talk(int option) throws Exception {
        GameHost.press(-5);
        for (int i = 0; i < 10 && GameHost.num("GameCanvas.currentPopupType") != 4; i++) {
            GameHost.press(-5);
        }
        // Failing here tells a missing choice apart from a wrong option below.
        assertEquals(4, GameHost.num("GameCanvas.currentPopupType"));
        for (int i = 0; i < option; i++) {
            GameHost.press(-2);
        }
        assertEquals(option, GameHost.num("GameCanvas.choiceIndex"));
        GameHost.press(-5);
        GameHost.settle();
    }

    @Test
    public void a0_theTitleBannerSlidesInAndOut() throws Exception {
        byte[] events = (byte[]) GameHost.get("Script.events");
        // The three flags are kept and written back after the wait, so later tests see the area as
        // before.
        byte[] kept = {events[0], events[1], events[2]};
        events[0] = events[1] = events[2] = 1; // the flags that show the area's title
        GameHost.waitFor("GameEngine.map.textIndex", 26, 10000);
        System.arraycopy(kept, 0, events, 0, 3);
    }

    @Test
    public void a1_theCloudWeatherPlacesItsFiveClouds() throws Exception {
        GameHost.call("MapScene.setWeather", 9);
        assertEquals(5, ((int[]) GameHost.get("MapScene.cloudY")).length);
        // Weather 0 is set back so the clouds do not stay for later tests.
        GameHost.call("MapScene.setWeather", 0);
    }

    @Test
    public void a_walkToTheElderAndTakeHisTaskAndSideQuest() throws Exception {
        walk(-4, "posX", 128);
        walk(-2, "posY", 112);
        GameHost.press(-1); // the elder stands on the next tile up: the player only turns
        assertEquals(112, pos("posY"));
        int money = GameHost.num("GameEngine.money");
        talk(0);
        assertEquals(2, task(0)); // "拜见村长" is done as soon as it is given
        GameHost.press(57);
        assertEquals(10, GameHost.num("GameCanvas.currentPopupType"));
        assertEquals("古云轩", GameHost.get("GameCanvas.speakerName"));
        GameHost.settle();
        talk(0);
        assertEquals(3, task(0));
        assertEquals(1, task(1)); // "讨伐史莱姆" given
        // The task pays 100.
        assertEquals(money + 100, GameHost.num("GameEngine.money"));
        talk(1);
        Object quest = ((Object[]) GameHost.get("GameEngine.maps"))[0];
        assertEquals(1, GameHost.num(quest, "status"));
        talk(1);
        assertEquals(3, GameHost.num(quest, "status"));
        // 400 in all, so handing in the side quest paid 300.
        assertEquals(money + 400, GameHost.num("GameEngine.money"));
    }

    @Test
    public void b_flightOnlyOncePaidThenRealmAndThumbnail() throws Exception {
        GameHost.press(48);
        assertEquals("御剑功能尚未开启", GameHost.get("GameCanvas.tipText"));
        Thread.sleep(1500);
        assertEquals(Boolean.FALSE, GameHost.get("GameEngine.bossActive"));
        GameHost.settle();
        GameHost.keys(59, -7); // the mall's third row sells the flight (pay point 3)
        // Down one row a press until the grid index is 3, at most four presses.
        for (int i = 0; i < 4 && GameHost.num("BagScreen.gridIndex") != 3; i++) {
            GameHost.press(-2);
        }
        GameHost.keys(99, -5);
        assertEquals(3, GameHost.num("Config.currentIndex"));
        GameHost.sendPaid();
        GameHost.await(59, 5000);
        GameHost.settle();
        GameHost.keys(7, -7);
        GameHost.press(48);
        Thread.sleep(1500);
        assertEquals(Boolean.TRUE, GameHost.get("GameEngine.bossActive"));
        // The same key turns the flight off again.
        GameHost.press(48);
        Thread.sleep(1500);
        assertEquals(Boolean.FALSE, GameHost.get("GameEngine.bossActive"));
        GameHost.press(55);
        awaitStage(74);
        GameHost.settle();
        GameHost.press(55);
        // Returning from the realm puts the player back where it left, checked below.
        awaitStage(0);
        assertEquals(128, pos("posX"));
        assertEquals(112, pos("posY"));
        GameHost.keys(47, 42);
        GameHost.press(-4);
        assertEquals(1, GameHost.num("MapScene.gridCol"));
        GameHost.keys(7, -7);
    }

    @Test
    public void c_theWanderingSlimeStartsABattleThatCountsForTheTask() throws Exception {
        walk(-4, "posX", 384);
        walk(-2, "posY", 240);
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        // Records each new state in order until the battle, state 19, polling every 10 ms so short
        // states are not missed.
        while (GameHost.state() != 19 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != GameHost.state()) {
                seen.add(GameHost.state());
            }
            Thread.sleep(10);
        }
        // Integer.valueOf makes this remove the value 7, not the entry at index 7; only its first
        // occurrence goes.
        seen.remove(Integer.valueOf(7)); // contact may come while walking
        assertEquals(Arrays.asList(20, 22), seen); // the wipe out of the map, the slide into the battle
        GameHost.settle(); // the first battle's tutorial
        GameHost.press(48); // auto-battle
        // Up to 60 OKs through the auto-battle until the map is back.
        for (int i = 0; i < 60 && GameHost.state() != 7; i++) {
            GameHost.press(-5);
            Thread.sleep(300);
        }
        GameHost.await(7, 1000);
        assertEquals(2, task(1));
        int money = GameHost.num("GameEngine.money");
        walk(-4, "posX", 128);
        walk(-2, "posY", 112);
        talk(0);
        assertEquals(3, task(1));
        // Handing in the kill task pays 200.
        assertEquals(money + 200, GameHost.num("GameEngine.money"));
        assertEquals(0, ((java.util.Vector<?>) GameHost.get("MapLayer.activeTasks")).size());
    }

    @Test
    public void d_theEastEdgeLeadsToTheHill() throws Exception {
        walk(-2, "posY", 176);
        walk(-4, "posX", 608);
        GameHost.settle(); // "前往后山……", then the fade
        long end = System.currentTimeMillis() + 20000;
        // The stage number alone is not enough: the position is read only once the state is none
        // of 1, 13, 14, 15.
        while (GameHost.num("GameEngine.currentStage") != 23 || GameHost.state() == 1 || GameHost.state() == 13
                || GameHost.state() == 14 || GameHost.state() == 15) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals(48, pos("posX"));
        assertEquals(176, pos("posY"));
    }
}
