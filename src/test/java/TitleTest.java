import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu: each entry a player opens with LEFT/RIGHT and OK, and back; the last one ends the MIDlet. */
public class TitleTest {

    /** What the host reports: a page the game asks the phone to open comes as one of these. */
    private static final List<String> messages = new Vector<String>();

    /** Waits for the host to report the page the game asked it to open. */
    private static void assertOpened(String url) throws Exception {
        // The host's whole report line must match, because contains compares entire strings.
        String report = "MIDlet requests that the device handle the following URL: " + url;
        // Polls up to 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && !messages.contains(report); i++) {
            Thread.sleep(50);
        }
        assertTrue(report, messages.contains(report));
    }

    /** With no save the title lists new game, continue, settings, help, about, quit, more games, download. */
    private static void open(int entry, int state) throws Exception {
        // Each press moves one entry along, so entry 0 needs none. The indices follow the list
        // above.
        for (int i = 0; i < entry; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-5);
        GameHost.await(state, 10000);
    }

    @Test
    public void settingsHelpAboutQuitMoreGamesAndDownloadPageThenExit() throws Exception {
        // Added before the game runs so no report is missed. It is never removed, so the static
        // list keeps every text for the rest of the run.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        GameHost.freshSaves();
        GameHost.toTitle();
        open(2, 4);
        GameHost.press(-4);
        assertEquals(84, GameHost.get("Music.volume"));
        GameHost.press(-3);
        GameHost.press(-3);
        // Two presses take 84 down to 60, 12 per press.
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

        // More games asks the phone to open the descriptor's page.
        for (int i = 0; i < 6; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-5);
        assertOpened("http://localhost/pay");
        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.await(115, 10000);
        GameHost.press(-4);
        assertEquals(1, GameHost.get("GameCanvas.tickAccum"));
        GameHost.press(-3);
        GameHost.press(-3);
        // Two steps back from 1 wrap past 0 to 7, the last of the eight games.
        assertEquals(7, GameHost.get("GameCanvas.tickAccum"));
        GameHost.press(-6); // the eighth game's page
        assertOpened("http://localhost/games/8");
        GameHost.press(-7);
        GameHost.await(2, 10000);

        // Kept so that quitting can be shown to replace the running MIDlet.
        Object game = MIDletBridge.getCurrentMIDlet();
        open(5, 10);
        GameHost.press(-6);
        GameHost.await(17, 5000);
        // Waits up to 10 s for the host to drop the ended MIDlet.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
