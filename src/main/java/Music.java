/*
 * Plays one MIDI track at a time from the resource /mid/<id>.mid through a single static Player,
 * with currentId naming the loaded track or -1 for none. The constructor stores the listener
 * instance that play uses to build players, so a Music object must exist before the first play.
 * play swaps players only for a new id, setVolume clamps the level to 0..100 and pauses or resumes
 * when crossing zero, and playerUpdate reacts to the player's device and end events.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Music implements PlayerListener {
    public static byte trackVictory = 8;
    public static byte trackTitle = 0;
    public static byte trackTown = 1;
    public static byte trackField = 2;
    public static byte trackDungeon = 3;
    public static byte trackBattle = 4;
    public static byte trackBoss = 5;
    public static byte trackDefeat = 9;
    private static Player player;
    /**
     * -1 means no track is loaded; pause, resume, stop and the control update in setVolume all do
     * nothing while it is -1.
     */
    private static int currentId = -1;
    private static int currentLoop = -1;
    static int volume = 84;
    static boolean muted;
    // cleared by script op 11 before it plays a track; nothing reads it
    static boolean musicLoop;
    static Music instance;

    public Music() {
        instance = this;
    }

    private void createPlayer(int id, int loopCount) {
        // The String class object is used only to reach getResourceAsStream; id 3 reads /mid/3.mid
        // from the root of the resources.
        InputStream stream = "".getClass().getResourceAsStream("/mid/" + id + ".mid");
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // A loop count of -1 makes the player repeat without end, while 0 is rejected by the
            // Player and lands in the catch, where failures are only printed.
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            System.out.println("musicID = " + id + ", loop =  " + loopCount);
            e.printStackTrace();
        }
    }

    public static void setVolume(int level) {
        if (level == 0) {
            pause();
        }
        // Tested against the old volume, so only a move from 0 to above 0 resumes: going from 0 to
        // 40 resumes, from 20 to 40 does not.
        if (volume == 0 && level > 0) {
            resume();
        }
        volume = level;
        // Clamped after storing, so 150 becomes 100 and -5 becomes 0.
        volume = Math.max(0, volume);
        volume = Math.min(100, volume);
        if (currentId != -1) {
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            } catch (Exception e) {}
        }
    }

    public static void play(int id, int loopCount) {
        if (muted) {
            return;
        }
        // Ignores id -1 and the id already loaded, so repeated calls with the current track do not
        // restart it.
        if (id != -1 && id != currentId) {
            if (currentId != -1) {
                close();
            }
            currentId = id;
            currentLoop = loopCount;
            instance.createPlayer(id, loopCount);
            try {
                // Reapplies the stored level to the freshly created player before starting it.
                setVolume(volume);
                player.start();
            } catch (Exception e) {}
        }
    }

    private static void close() {
        try {
            player.close();
        } catch (Exception e) {}
    }

    public static void stop() {
        if (currentId == -1) {
            return;
        }
        try {
            player.close();
            // currentId is cleared only once close succeeds, so a later play of the same id builds
            // a new player.
            currentId = -1;
        } catch (Exception e) {}
    }

    public static void pause() {
        if (currentId == -1) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {}
    }

    public static void resume() {
        if (currentId == -1) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {}
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // A lost audio device pauses the track, and a regained one resumes it.
        // A track that has played out (no longer started: a looping one posts endOfMedia at each
        // loop and plays on) is released, so a request for it plays it again.
        if (event.equals("deviceUnavailable")) {
            pause();
        } else if (event.equals("deviceAvailable")) {
            resume();
        } else if (event.equals("endOfMedia") && player == Music.player && player.getState() != Player.STARTED) {
            stop();
        }
    }
}
