import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Touch, in one new game: the map's joystick and HUD buttons (task list, system menu, main
 * menu, mall, realm, flight, thumbnail, OK), the taps of the dialogue and choice popups, the
 * in-panel dialog buttons and the default soft-key corners. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.newGame();
    }

    /** A HUD button of the map: column 0 left or 1 right, row 0..3. */
    static void hud(int column, int row) throws Exception {
        // Columns sit at x 60 and 572; rows are 66 px apart from y 40, so row 3 is at y 238.
        GameHost.touch(60 + column * 512, 40 + row * 66);
    }

    static int pos(String axis) throws Exception {
        return MapTest.pos(axis);
    }

    /** Taps the middle of the screen until the popup shown is the type (none: for a moment). */
    static void tapUntil(int popup) throws Exception {
        // Ends after 20 rounds at most. For popup 0 the screen must stay clear for three checks
        // 300 ms apart, so a popup that opens late is caught. Any other popup ends the loop at its
        // first match.
        for (int i = 0, quiet = 0; i < 20 && quiet < 3; i++) {
            if (GameHost.num("GameCanvas.currentPopupType") != popup) {
                GameHost.touch(320, 100);
                quiet = 0;
            } else {
                Thread.sleep(popup == 0 ? 300 : 0);
                quiet = popup == 0 ? quiet + 1 : 3;
            }
        }
        assertEquals(popup, GameHost.num("GameCanvas.currentPopupType"));
    }

    @Test
    public void a_theJoystickWalksOnATapAndADrag() throws Exception {
        GameHost.touch(230, 269); // right of the stick's centre (158, 269)
        assertEquals(176, pos("posX"));
        GameHost.drag(158, 269, 158, 330, 300);
        assertTrue(pos("posY") > 176);
    }

    @Test
    public void b_theOkButtonTalksAndTapsAnswerTheDialogue() throws Exception {
        // Stands one tile below the elder, npc 1 at (128, 96) in the village data.
        MapTest.walk(-4, "posX", 128);
        MapTest.walk(-2, "posY", 112);
        GameHost.touch(465, 280); // OK
        assertEquals(1, GameHost.num("GameCanvas.currentPopupType"));
        tapUntil(4);
        GameHost.touch(320, 205); // the second row...
        // A first tap on a row only selects it; the same row tapped again is chosen.
        assertEquals(1, GameHost.num("GameCanvas.choiceIndex"));
        GameHost.touch(320, 205); // ...tapped again is chosen: the side quest
        tapUntil(0);
        Object quest = ((Object[]) GameHost.get("GameEngine.maps"))[0];
        // Status 1 follows accepting side quest 0 from the elder's second choice.
        assertEquals(1, GameHost.num(quest, "status"));
        GameHost.touch(465, 280);
        tapUntil(4);
        GameHost.touch(320, 170); // the first row, already selected: the main task
        tapUntil(0);
        // Task 0 is of kind 0, so it counts as done (2) as soon as it is given.
        assertEquals(2, MapTest.task(0));
    }

    @Test
    public void c_theHudButtonsSendTheirKeys() throws Exception {
        hud(0, 0); // 9: the task hint
        assertEquals(10, GameHost.num("GameCanvas.currentPopupType"));
        tapUntil(0);
        // Flight stays locked because pay point 3, which sets flag 16, is never paid here.
        hud(1, 2); // 0: flight, not paid for
        assertEquals("御剑功能尚未开启", GameHost.get("GameCanvas.tipText"));
        tapUntil(0);
        // The same button enters the realm (stage 74) and, pressed again there, leaves it.
        hud(0, 2); // 7: the realm and back
        MapTest.awaitStage(74);
        tapUntil(0);
        hud(0, 2);
        MapTest.awaitStage(0);
        GameHost.touch(570, 240); // *: the thumbnail
        GameHost.await(47, 3000);
        GameHost.touch(600, 180); // its right third steers right
        assertEquals(1, GameHost.num("MapScene.gridCol"));
        GameHost.touch(615, 335); // the right soft-key corner
        GameHost.await(7, 10000);
        hud(1, 0); // the system menu
        GameHost.await(93, 3000);
        GameHost.touch(615, 335);
        GameHost.await(7, 10000);
        hud(0, 1); // left soft key: the main menu
        GameHost.await(3, 10000);
        GameHost.keys(7, -7);
        hud(1, 1); // right soft key: the mall
        GameHost.await(59, 10000);
        GameHost.touch(550, 265); // the dialog's right button
        GameHost.await(7, 10000);
        hud(1, 1);
        GameHost.await(59, 10000);
        GameHost.touch(88, 265); // the dialog's left button opens the first row
        // The first row opens a page of its own, neither the mall dialog nor the map.
        assertTrue(GameHost.state() != 59 && GameHost.state() != 7);
        // Up to three taps on the corner, 1.5 s apart, to back out to the map.
        for (int i = 0; i < 3 && GameHost.state() != 7; i++) {
            GameHost.touch(615, 335);
            Thread.sleep(1500);
        }
        assertEquals(7, GameHost.state());
    }

    @Test
    public void d_theSoftKeyCornerSkipsTheBossPage() throws Exception {
        MapTest.walk(-2, "posY", 176);
        GameHost.drag(158, 269, 240, 269, 5000); // held right to the east edge
        long end = System.currentTimeMillis() + 20000;
        // Taps through every popup on the way to the boss page; the 20 s deadline is checked on
        // each round.
        while (GameHost.state() != 49) { // "前往后山……", the fade, the hill's greeting, then its boss page
            assertTrue(System.currentTimeMillis() < end);
            tapUntil(0);
        }
        assertEquals(23, GameHost.num("GameEngine.currentStage"));
        // Up to 20 taps, since the page may not take a tap as soon as the state shows it.
        for (int i = 0; i < 20 && GameHost.state() == 49; i++) {
            GameHost.touch(25, 335); // the left soft-key corner, once the page is shown
        }
        assertEquals(7, GameHost.state());
    }
}
