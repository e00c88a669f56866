/*
 * Drives the game from launch through GameHost: it polls the state every 20 ms for up to 30 s,
 * recording each change, until the music prompt (-2) appears. It then checks that hiding the
 * canvas leaves the prompt alone but moves the title (2) to 9 and stops the tune, and that a key
 * resumes both. Last, it calls the RenderCache drawing and square-root helpers directly.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Start: splash screens, loading, the music prompt, the title menu; pause and resume when the canvas is hidden. */
public class StartTest {

    @Test
    public void splashesLoadTheDataThenTheMusicPromptLeadsToTheTitleAndAHiddenCanvasPauses() throws Exception {
        GameHost.start();
        List<Integer> seen = new ArrayList<Integer>();
        int splashColour = 0;
        long end = System.currentTimeMillis() + 30000;
        while (GameHost.state() != -2 && System.currentTimeMillis() < end) {
            int s = GameHost.state();
            // A state is recorded only when it differs from the last one, so the list holds the
            // transitions, not every poll.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            // Sampling waits past frame 2 so the splash is drawn; the mask drops the alpha byte.
            if (s == -4 && GameHost.num("GameCanvas.frameCounter") > 2) {
                splashColour = GameHost.screen().getRGB(5, 5) & 0xFFFFFF;
            }
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(-4, -3), seen);
        assertEquals(0xFF9000, splashColour);
        assertEquals(true, GameHost.get("GameEngine.timerDone"));

        // The music prompt is not paused by an interruption (only states above 0 are).
        GameHost.interrupt();
        assertEquals(-2, GameHost.state());

        GameHost.press(-6);
        GameHost.await(2, 30000);
        // The prompt's left soft key leads to the title with tune 0 playing.
        assertEquals(0, GameHost.get("Music.currentId"));
        Player tune = (Player) GameHost.get("Music.player");
        assertEquals(Player.STARTED, tune.getState());

        GameHost.interrupt();
        assertEquals(9, GameHost.state());
        // PREFETCHED means the player is stopped but still holds its resources, so resuming needs
        // no reload.
        assertEquals(Player.PREFETCHED, tune.getState());
        GameHost.press(-2);
        assertEquals(2, GameHost.state());
        assertEquals(Player.STARTED, tune.getState());

        // Drawing: an image at the middle-left anchor (face 0, key 10000) is centred on y; roots.
        Image face = (Image) GameHost.call("RenderCache.getImage", 10, 0);
        int w = face.getWidth();
        int h = face.getHeight();
        // The frame is twice the face's height, so a copy placed around y = h fits inside it.
        Image frame = Image.createImage(w, 2 * h);
        GameHost.call("RenderCache.drawImageRegion", frame.getGraphics(), 10000, 0, h, 0, 0, w, h, 1, 0);
        int[] top = new int[1];
        int[] colour = new int[1];
        // The frame's pixel (0, h-1) must match the face's top-left pixel.
        frame.getRGB(top, 0, 1, 0, h - 1, 1, 1);
        face.getRGB(colour, 0, 1, 0, 0, 1, 1);
        assertEquals(colour[0], top[0]);
        // The square root of 40000 is 200, so 20000 shows the root comes back multiplied by 100.
        assertEquals(20000L, GameHost.call("RenderCache.sqrtScaled", 40000L));
    }
}
