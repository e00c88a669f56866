import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music: off at the prompt, then each scene and battle plays its tune (village 1, battle 4, victory 8), and the volume setting stops or restarts it. */
public class MusicTest {

    /**
     * Polls every 50 ms until the tune id matches or ms run out. The final assert then reports the
     * id last seen instead of hanging.
     */
    private static void awaitTune(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (GameHost.num("Music.currentId") != id && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(id, GameHost.num("Music.currentId"));
    }

    private static int tuneState() throws Exception {
        return ((Player) GameHost.get("Music.player")).getState();
    }

    @Test
    public void musicOffThenOnInSettingsAndATunePerSceneBattleAndVictory() throws Exception {
        GameHost.freshSaves();
        GameHost.start();
        GameHost.await(-2, 30000);
        GameHost.press(-7);
        GameHost.await(2, 30000);
        Thread.sleep(300);
        // Declining the prompt leaves volume 0, no tune id (-1) and no player at all.
        assertEquals(0, GameHost.num("Music.volume"));
        assertEquals(-1, GameHost.num("Music.currentId"));
        assertNull(GameHost.get("Music.player"));

        GameHost.press(-4);
        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.await(4, 5000);
        GameHost.press(-4);
        // One press of -4 raises the volume by a step of 12 from 0. Two steps give 24, as asserted
        // further down.
        assertEquals(12, GameHost.num("Music.volume"));
        GameHost.press(-7);
        GameHost.await(2, 5000);
        GameHost.press(-5);
        GameHost.await(7, 30000);
        awaitTune(1, 5000);
        assertEquals(Player.STARTED, tuneState());

        // The guard, sixteen tiles right and four up, starts a battle when challenged.
        GameHost.settle();
        // Stops as soon as the state leaves 7, so a battle begun on contact gets no stray keys.
        // Sends 16 presses of -4, then up to four of -1.
        for (int i = 0; i < 20 && GameHost.state() == 7; i++) {
            GameHost.press(i < 16 ? -4 : -1);
        }
        // Still on the map: challenge, step through the talk until the choice popup (type 4), then
        // confirm it.
        if (GameHost.state() == 7) {
            GameHost.press(-5);
            for (int i = 0; i < 10 && GameHost.num("GameCanvas.currentPopupType") != 4; i++) {
                GameHost.press(-5);
            }
            GameHost.press(-5);
        }
        GameHost.await(19, 20000);
        assertEquals(4, GameHost.num("Music.currentId"));
        // Auto-battle (0) is taken at the command menu (battle state 2), once the tutorial's notes are closed.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(GameHost.get("BattleScene.paused")); i++) {
            if (GameHost.num("GameCanvas.currentPopupType") != 0) {
                GameHost.press(-5);
            } else if (GameHost.num("BattleScene.state") == 2) {
                GameHost.press(48);
            }
            Thread.sleep(100);
        }
        awaitTune(8, 60000);
        // The victory screens are confirmed every 500 ms, at most ten times, until the map (state
        // 7) is back.
        for (int i = 0; i < 10 && GameHost.state() != 7; i++) {
            GameHost.press(-5);
            Thread.sleep(500);
        }
        GameHost.await(7, 10000);
        awaitTune(1, 5000);

        // In game: main menu, system tab, settings tab. Volume 0 stops the tune, a step up restarts it.
        GameHost.settle();
        GameHost.press(-6);
        GameHost.await(3, 10000);
        GameHost.press(-3);
        GameHost.press(-5);
        GameHost.await(29, 5000);
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-5);
        GameHost.await(62, 5000);
        GameHost.press(-3);
        assertEquals(0, GameHost.num("Music.volume"));
        // At volume 0 the player is stopped, not released: it is still there, in PREFETCHED.
        assertEquals(Player.PREFETCHED, tuneState());
        GameHost.press(-4);
        GameHost.press(-4);
        assertEquals(24, GameHost.num("Music.volume"));
        assertEquals(Player.STARTED, tuneState());
        GameHost.press(-7);
        GameHost.await(29, 5000);
    }
}
