import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: each title entry a player opens with LEFT/RIGHT and OK, and back; the last one ends the MIDlet. */
public class TitleTest {

    /** With no save the title lists new game, continue, settings, help, about, quit, more games, download. */
    private static void open(int entry, int state) throws Exception {
        for (int i = 0; i < entry; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-5);
        GameHost.await(state, 10000);
    }

    @Test
    public void settingsHelpAboutQuitMoreGamesAndDownloadPageThenExit() throws Exception {
        GameHost.freshSaves();
        GameHost.toTitle();
        Thread.sleep(300);
        open(2, 4);
        GameHost.press(-4);
        assertEquals(84, GameHost.get("Music.volume"));
        GameHost.press(-3);
        GameHost.press(-3);
        assertEquals(60, GameHost.get("Music.volume"));
        GameHost.press(-5);
        GameHost.await(2, 5000);

        open(3, 5);
        assertEquals("方向键或2、4、6、8键行走，5键或确定键交谈、调查。", ((String[]) GameHost.get("BagScreen.helpLines"))[0]);
        GameHost.press(-7);
        GameHost.await(2, 5000);
        open(4, 6);
        assertEquals("测试数据版本", ((String[]) GameHost.get("BagScreen.aboutLines"))[0]);
        GameHost.press(-7);
        GameHost.await(2, 5000);
        open(5, 10);
        GameHost.press(-7);
        GameHost.await(2, 5000);

        // More games asks the phone to open a page; the title stays.
        for (int i = 0; i < 6; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-5);
        assertEquals(2, GameHost.state());
        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.await(115, 10000);
        GameHost.press(-4);
        assertEquals(1, GameHost.get("GameCanvas.tickAccum"));
        GameHost.press(-3);
        GameHost.press(-3);
        assertEquals(7, GameHost.get("GameCanvas.tickAccum"));
        GameHost.press(-7);
        GameHost.await(2, 10000);

        Object game = MIDletBridge.getCurrentMIDlet();
        open(5, 10);
        GameHost.press(-6);
        GameHost.await(17, 5000);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
