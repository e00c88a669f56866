/*
 * Tests MapLayer's task bookkeeping on hand-built static tables, with no game started. Before each
 * test, tasks() rebuilds the task data, prerequisites, status bytes, active list and money, so
 * every test starts from the same four tasks. Tests call addTask, onEvent, onValueChange and
 * completeTask, then read back status bytes (1 while open, 2 once the goal is met, 3 once handed
 * in) and progress from the active entries. The last test feeds both loaders through a stream that
 * yields one byte per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The task rules the map's scripts and battles rest on: giving, kill and collect progress, handing in. */
public class TaskRulesTest {

    @BeforeClass
    public static void device() {
        // One headless emulated device, 640 by 360, serves the whole class.
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "640", "360"}); // messages read a font
    }

    /** 0 meet (kind 0); 1 two kills of fighter 3, pays 200; 2 one event (kill or talk) of 5; 3 collect three of item 7. */
    @Before
    public void tasks() {
        // Column 5 holds the count and column 6 the money paid, as the handing-in test's 200
        // shows; row 3's column 3 is the packed item its collect progress follows.
        MapLayer.taskData = new short[][] {
                {0, 0, 0, 0, 100, 1, 100, 50, 0, 0},
                {1, 0, 3, 0, 100, 2, 200, 80, 0, 0},
                {1, -1, 5, 0, 100, 1, 0, 0, 0, 0},
                {2, 0, 0, GameEngine.packItem(0, 7), 100, 3, 0, 0, 0, 0}};
        // All prerequisites start null; only the no-room test sets one.
        MapLayer.prerequisites = new short[4][];
        MapLayer.taskStatus = new byte[4];
        MapLayer.activeTasks.removeAllElements();
        GameEngine.money = 0;
    }

    /**
     * Searches the active list for an entry whose slot 1 is the task id and returns its slot 2, or
     * -1 when the task is not active.
     */
    static int progress(int task) {
        for (int i = 0; i < MapLayer.activeTasks.size(); i++) {
            short[] entry = (short[]) MapLayer.activeTasks.elementAt(i);
            if (entry[1] == task) {
                return entry[2];
            }
        }
        return -1;
    }

    @Test
    public void aTalkTaskIsDoneWhenGivenOthersStartActive() {
        // A kind-0 task is finished as soon as it is given (status 2); the kill task stays open
        // (status 1).
        MapLayer.addTask(0, 0);
        MapLayer.addTask(0, 1);
        assertEquals(2, MapLayer.taskStatus[0]);
        assertEquals(1, MapLayer.taskStatus[1]);
        assertTrue(MapLayer.isActive(1));
        assertFalse(MapLayer.isActive(2));
        // findTasks(0) lists both tasks given with 0 above, in the order given; nothing was given
        // with 1.
        assertArrayEquals(new short[] {0, 1}, MapLayer.findTasks(0));
        assertEquals(0, MapLayer.findTasks(1).length);
    }

    @Test
    public void killsCountForTheirFighterUpToTheCount() {
        MapLayer.addTask(0, 1);
        MapLayer.addTask(0, 2);
        MapLayer.onEvent(1, 3); // a talk to npc 3
        MapLayer.onEvent(0, 4); // another fighter
        assertEquals(0, progress(1));
        MapLayer.onEvent(0, 3);
        assertEquals(1, MapLayer.taskStatus[1]);
        // A third kill is not counted past the count of 2, and the status moves to 2.
        MapLayer.onEvent(0, 3);
        MapLayer.onEvent(0, 3);
        assertEquals(2, progress(1));
        assertEquals(2, MapLayer.taskStatus[1]);
        // Row 2's type -1 makes a talk count, so one event finishes it.
        MapLayer.onEvent(1, 5); // type -1: a talk counts too
        assertEquals(2, MapLayer.taskStatus[2]);
    }

    @Test
    public void collectedItemsCountUpAndNeverBelowZero() {
        MapLayer.addTask(0, 3);
        MapLayer.onValueChange(0, 8, 5); // another item
        MapLayer.onValueChange(0, 7, 2);
        assertEquals(1, MapLayer.taskStatus[3]);
        // 2 + 1 reaches the count of 3, so the status moves to 2.
        MapLayer.onValueChange(0, 7, 1);
        assertEquals(2, MapLayer.taskStatus[3]);
        // 3 - 5 would be -2; progress stops at 0.
        MapLayer.onValueChange(0, 7, -5);
        assertEquals(0, progress(3));
    }

    @Test
    public void handingInPaysAndClosesOnlyAGivenTask() {
        MapLayer.addTask(0, 1);
        // Handing in pays column 6, sets status 3 and removes the active entry.
        MapLayer.completeTask(0, 1);
        assertEquals(200, GameEngine.money);
        assertEquals(3, MapLayer.taskStatus[1]);
        assertEquals(0, MapLayer.activeTasks.size());
        MapLayer.completeTask(0, 0); // never given: marked done, nothing paid
        assertEquals(3, MapLayer.taskStatus[0]);
        assertEquals(200, GameEngine.money);
    }

    @Test
    public void aRewardWithNoRoomKeepsTheTaskOpen() {
        GameEngine.itemDefs = new Prop[] {new Prop(), new Prop()};
        GameEngine.items.removeAllElements();
        // 999 entries of item 1 at 98 each fill the bag, so only item 1 still has room.
        for (int i = 0; i < 999; i++) {
            GameEngine.items.addElement(GameEngine.newItemEntry(0, 1, 98)); // a full bag: room only for item 1
        }
        MapLayer.addTask(0, 1);
        MapLayer.prerequisites[1] = new short[] {GameEngine.packItem(0, 0), 1, GameEngine.packItem(0, 1), 1};
        MapLayer.completeTask(0, 1);
        // The bag is emptied before the asserts, so a failing assert does not leave 999 entries
        // for later tests.
        GameEngine.items.removeAllElements();
        assertEquals(1, MapLayer.taskStatus[1]);
        assertEquals(1, MapLayer.activeTasks.size());
    }

    @Test
    public void tasksAndSideQuestsLoadFromAStreamThatDeliversOneByteARead() throws Exception {
        // Each record is hand-written in the order the loader reads: a count, two UTF texts, 13
        // bytes, then a UTF string, then one more byte for the task loader.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeUTF("拜见村长");
        out.writeUTF("去见村长。");
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 100, 0, 0, 0});
        out.writeUTF("Null");
        out.writeByte(7);
        MapLayer.loadTasks(oneByteARead(bytes));
        assertEquals("去见村长。", MapLayer.texts[0][1]);
        // Bytes 8 and 9 of the block form the short 100 that lands in column 6.
        assertEquals(100, MapLayer.taskData[0][6]);
        assertEquals(7, MapLayer.taskData[0][9]);

        // The same DataOutputStream is reused; reset only empties its buffer.
        bytes.reset();
        out.writeShort(1);
        out.writeUTF("寻找兽皮");
        out.writeUTF("带回兽皮。");
        out.write(new byte[] {1, 1, 0, 3, 0, 0, 0, 2, 0, 0, 50, 0, 20});
        out.writeUTF("4,5");
        out.writeUTF("Null");
        SubTask.load(oneByteARead(bytes));
        assertEquals("带回兽皮。", GameEngine.maps[0].description);
        assertEquals(20, GameEngine.maps[0].rewardExp);
        // The UTF "4,5" is split into the int array {4, 5}.
        assertArrayEquals(new int[] {4, 5}, GameEngine.maps[0].requirements);
    }

    /**
     * Each bulk read is capped at one byte. DataInputStream's readFully and readUTF keep reading
     * until full, so the loads pass only if the loaders do not expect a single read(byte[]) to
     * fill a buffer.
     */
    static DataInputStream oneByteARead(ByteArrayOutputStream bytes) {
        return new DataInputStream(new FilterInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }
}
