/*
 * Drives timed visual effects from two static lists of int arrays. Each processAnimations call
 * steps every entry of activeAnimations through its effect's motion rows and queues the current
 * frame to RenderCache. Each runScripts call advances every entry of pendingScripts by one tick
 * and fires the script rows due on that tick. Those rows add animations through playEffect or
 * addAnimation, remove them by tag, or start engine effects and screen shake, so runScripts feeds
 * the list that processAnimations consumes. drawFrame reads motion rows the same way for a given
 * frame offset but keeps no state.
 */
import java.util.Vector;

public final class AnimationScheduler {
    public static final byte ACTION_NONE   = 0;
    public static final byte ACTION_MOVE   = 1;
    public static final byte ACTION_ATTACK = 2;
    public static final byte ACTION_DEFEND = 3;
    public static final byte ACTION_USE    = 4;
    public static final byte ACTION_WAIT   = 5;
    public static final byte ACTION_SPELL  = 6;
    public static final byte ACTION_ITEM   = 7;
    public static final byte ACTION_ESCAPE = 8;
    public static final byte ACTION_SUMMON = 9;
    public static final byte ACTION_CAST   = 10;

    public static final byte PHASE_START = 0;
    public static final byte PHASE_RISE  = 1;
    public static final byte PHASE_HOLD  = 2;
    public static final byte PHASE_FALL  = 3;
    public static final byte PHASE_REST  = 4;
    public static final byte PHASE_LOOP  = 5;
    public static final byte PHASE_END   = 6;
    public static final byte PHASE_RESET = 7;
    public static final byte PHASE_PAUSE = 8;
    public static final byte PHASE_DONE  = 9;

    /**
     * Holds the int[11] entries built by addAnimation; the loops over it remove entries in place
     * and step their index back to match.
     */
    public static Vector activeAnimations = new Vector();
    public static Vector pendingScripts  = new Vector();

    private static final byte STATE_IDLE     = 0;
    private static final byte STATE_ACTIVE   = 1;
    private static final byte STATE_PAUSED   = 2;
    private static final byte STATE_WAITING  = 3;
    private static final byte STATE_RUNNING  = 4;
    private static final byte STATE_BLOCKED  = 5;
    private static final byte STATE_FINISHED = 6;
    private static final byte STATE_REMOVED  = 7;

    public static final byte LAYER_BACK  = 0;
    public static final byte LAYER_MID   = 1;
    public static final byte LAYER_FRONT = 2;

    // Restarts the entry or, once its loop count runs out, removes it; -1 loops forever.
    private static int advanceEntry(int[] data, int index) {
        if (data[7] == -1) {
            data[2] = 0;
        } else {
            // A count of 1 removes the entry after one pass; a starting count of 0 becomes -1
            // here, so from then on the entry loops forever.
            data[7]--;
            if (data[7] == 0) {
                // Returning index - 1 makes the caller's i++ land on the element that shifted into
                // this slot, so it is not skipped.
                activeAnimations.removeElementAt(index);
                index--;
            } else {
                data[2] = 0;
            }
        }
        return index;
    }

    /**
     * A positive delay in slot 9 only counts down. Otherwise slot 2 picks a row of motion set 0 of
     * the effect, read by column: 0 image frame, 1 flip, 2 duration in ticks, 3 and 4 x offsets
     * for sides 0 and 1, 5 y offset; the offsets are stored negated.
     */
    public static void processAnimations() {
        for (int i = 0; i < activeAnimations.size(); i++) {
            int[] data = (int[]) activeAnimations.elementAt(i);
            if (data[9] > 0) {
                data[9]--;
            } else {
                short id = (short) data[3];
                byte[][] motion = PakLoader.effectMotions[id][0];
                // Past the last row nothing is drawn and one padding frame is counted per tick
                // until slot 10 is reached; with 4 rows and minFrames 7 that is three idle ticks
                // before the entry loops or is removed.
                if (data[2] >= motion.length) {
                    data[2]++;
                    if (data[2] >= data[10]) {
                        i = advanceEntry(data, i);
                    }
                } else if (RenderCache.getImage(3, id) == null) {
                    activeAnimations.removeElementAt(i);
                    i--;
                } else {
                    int x = data[0];
                    int y = data[1];
                    int frameIndex = RenderCache.readMotionValue(motion[data[2]], 0);
                    int rawFlip = RenderCache.readMotionValue(motion[data[2]], 1);
                    // Side 1 mirrors the entry by toggling bit 0 of the row's flip value.
                    byte flip = (byte) (data[4] == 1 ? rawFlip ^ 1 : rawFlip);
                    int ox1 = RenderCache.readMotionValue(motion[data[2]], 3) * -1;
                    int ox2 = RenderCache.readMotionValue(motion[data[2]], 4) * -1;
                    int oy  = RenderCache.readMotionValue(motion[data[2]], 5) * -1;
                    // Effect 46 queues no draw; it calls GameEngine.startEffect(20, 9) on each
                    // tick it is shown.
                    if (id == 46) {
                        GameEngine.unusedFlag = true;
                        GameEngine.startEffect(20, 9);
                    } else if (PakLoader.effectClips[id] == null) {
                        RenderCache.queueImage(3, id,
                                x + (data[4] == 0 ? ox1 : ox2), y + oy,
                                (byte) 2, flip, data[5]);
                    } else if (PakLoader.effectFrames[id] == null) {
                        RenderCache.queueImageBytes(3, id,
                                x + (data[4] == 0 ? ox1 : ox2), y + oy,
                                PakLoader.effectClips[id][frameIndex],
                                (byte) 2, flip, data[5]);
                    } else if (id == 52) {
                        RenderCache.queueTileRows(3, id,
                                PakLoader.effectFrames[id], PakLoader.effectClips[id],
                                x + (data[4] == 0 ? ox1 : ox2), y + oy,
                                frameIndex, flip != 0, (byte) 2, data[5]);
                    } else {
                        RenderCache.queueTileRows(3, id,
                                PakLoader.effectFrames[id], PakLoader.effectClips[id],
                                x + (data[4] == 0 ? ox1 : ox2), y + oy,
                                frameIndex, flip != 0, (byte) 2, data[5]);
                    }
                    // The timer reloads from the row's duration only once it is spent, so duration
                    // 3 keeps a row on screen for three ticks, and durations 0 and 1 both give one
                    // tick.
                    if (data[6] <= 0) {
                        data[6] = RenderCache.readMotionValue(motion[data[2]], 2);
                    }
                    data[6]--;
                    if (data[6] <= 0) {
                        data[2]++;
                        // Ending at the larger of slot 10 and the row count means a longer minimum
                        // carries on in the padding branch above.
                        if (data[2] >= Math.max(data[10], motion.length)) {
                            i = advanceEntry(data, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * frameOffset wraps over the motion, e.g. offset 7 with 5 rows reads row 2. The flip is side
     * XOR the row's flip; x takes column 3 for even sides and column 4 for odd ones, and y takes
     * column 5 when flip / 2 is 0 and column 6 otherwise. rows null draws the whole image,
     * tileData null draws rows[frame], and otherwise tile rows are drawn.
     */
    static void drawFrame(int cacheSlot, int imageId, int frameOffset, int side,
            int startX, int startY, int layer,
            byte[][] rows, byte[][] tileData, byte[][] motion) {
        int index = frameOffset % motion.length;
        int frame = RenderCache.readMotionValue(motion[index], 0);
        byte flip = (byte) (side ^ RenderCache.readMotionValue(motion[index], 1));
        int ox1 = RenderCache.readMotionValue(motion[index], 3) * -1;
        int ox2 = RenderCache.readMotionValue(motion[index], 4) * -1;
        int oy1 = RenderCache.readMotionValue(motion[index], 5) * -1;
        int oy2 = RenderCache.readMotionValue(motion[index], 6) * -1;
        if (rows == null) {
            RenderCache.queueImage(cacheSlot, imageId,
                    startX + (side % 2 == 0 ? ox1 : ox2),
                    startY + (flip / 2 == 0 ? oy1 : oy2),
                    (byte) 2, flip, layer);
        } else if (tileData == null) {
            RenderCache.queueImageBytes(cacheSlot, imageId,
                    startX + (side % 2 == 0 ? ox1 : ox2),
                    startY + (flip / 2 == 0 ? oy1 : oy2),
                    rows[frame],
                    (byte) 2, flip, layer);
        } else {
            RenderCache.queueTileRows(cacheSlot, imageId, tileData, rows,
                    startX + (side % 2 == 0 ? ox1 : ox2),
                    startY + (flip / 2 == 0 ? oy1 : oy2),
                    frame, flip != 0, (byte) 2, layer);
        }
    }

    /**
     * One loop, no delay and no minimum; tag -1, so removeAnimations(-1) also clears these.
     */
    public static void playEffect(int x, int y, int effectId, int side, int layer) {
        addAnimation(x, y, effectId, side, layer, 1, -1, 0, 0);
    }

    // Entry layout: x, y, frame, effect id, side, layer, frame timer, loops, tag, delay, minimum frames.
    public static void addAnimation(int x, int y, int effectId, int side, int layer,
            int loops, int tag, int initialDelay, int minFrames) {
        activeAnimations.addElement(new int[] {
                x, y, 0, effectId, side, layer, 0, loops, tag, initialDelay, minFrames
        });
    }

    public static void removeAnimations(int tag) {
        for (int i = activeAnimations.size() - 1; i >= 0; i--) {
            if (((int[]) activeAnimations.elementAt(i))[8] == tag) {
                activeAnimations.removeElementAt(i);
            }
        }
    }

    public static void addScript(int x, int y, int scriptId, int side, int layer) {
        pendingScripts.addElement(new int[] { x, y, 0, scriptId, side, layer });
    }

    /**
     * Each script is a table of rows in PakLoader.effectGroups with the operation in column 0 and
     * its trigger tick in column 1; several rows can fire on one tick, and a row whose tick has
     * passed never fires. Any side other than 1 counts as 0.
     */
    public static void runScripts() {
        for (int i = 0; i < pendingScripts.size(); i++) {
            int[] data = (int[]) pendingScripts.elementAt(i);
            short[][] script = PakLoader.effectGroups[data[3]];
            int side = (data[4] == 1) ? 1 : 0;
            int layer = data[5];
            for (int j = 0; j < script.length; j++) {
                short op    = script[j][0];
                short frame = script[j][1];
                if (data[2] == frame) {
                    switch (op) {
                        case 0:
                            // Column 3 is mirrored for side 1, and the spawned side is the row's
                            // flag (column 5 equal to 1) XOR the script side, so a flagged row in
                            // a side-1 script spawns side 0.
                            playEffect(
                                    data[0] + script[j][3] * (side != 0 ? -1 : 1),
                                    data[1] + script[j][4],
                                    script[j][2],
                                    ((script[j][5] == 1 ? 1 : 0) ^ side) == 0 ? 0 : 1,
                                    layer + script[j][6]);
                            break;
                        case 1:
                            addAnimation(
                                    data[0] + script[j][3] * (side != 0 ? -1 : 1),
                                    data[1] + script[j][4],
                                    script[j][2],
                                    ((script[j][5] == 1 ? 1 : 0) ^ side) == 0 ? 0 : 1,
                                    layer + script[j][6],
                                    script[j][7],
                                    script[j][8],
                                    script[j][9],
                                    script[j][10]);
                            break;
                        case 3:
                            removeAnimations(script[j][2]);
                            break;
                        case 5:
                            GameEngine.startEffect(script[j][3], script[j][2]);
                            break;
                        case 6:
                            GameEngine.shakeTimer = script[j][2];
                            GameEngine.shakeAmplitude = script[j][3];
                            break;
                        case 7:
                            // Ends the script; i-- revisits the slot that now holds the next one.
                            // The remaining rows of this tick still run, and the removed array's
                            // tick is still incremented below.
                            pendingScripts.removeElementAt(i);
                            i--;
                            GameEngine.npcs[0].direction = 0;
                            break;
                        case 2:
                        case 4:
                    }
                }
            }
            // The tick advances after every row is checked, so a row at tick n fires on the (n +
            // 1)th call after addScript.
            data[2]++;
        }
    }
}
