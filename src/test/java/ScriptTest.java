/*
 * Exercises the static Script evaluator and Clock event units directly, without a running game.
 * Each test seeds the shared static tables it reads (Script.events, MapLayer.taskStatus, the Clock
 * unit arrays), then asserts what condition strings, value expressions, packed short arguments and
 * loaded units yield. The tests share this static state and have no fixed order, so each sets the
 * slots it checks itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The script rules the NPC and area scripts rest on: conditions, values, packed arguments. */
public class ScriptTest {

    @Test
    public void conditionsCompareNegateAndCombine() {
        Script.events[5] = 3;
        MapLayer.taskStatus = new byte[] {0, 2};
        assertTrue(Script.evaluateCondition("event[5]=3"));
        assertTrue(Script.evaluateCondition("event[5]>2&event[5]<4"));
        // task[1] reads MapLayer.taskStatus[1], seeded as 2 above.
        assertTrue(Script.evaluateCondition("event[5]~3@task[1]=2"));
        assertFalse(Script.evaluateCondition("!(event[5]=3)"));
        assertTrue(Script.evaluateCondition("!!(event[5]=3)"));
        // The whole chain holds even though its first group, 1=2, is false.
        assertTrue(Script.evaluateCondition("(1=2)@(2=2)&true"));
        assertFalse(Script.evaluateCondition("nothing")); // an unknown name is false
    }

    @Test
    public void valuesHaveNoPrecedenceAndWritesAreBytes() {
        Script.setValue("temp", "2*3+4");
        // Operators group from the right: 3+4 is taken first, then 2*7 gives 14.
        assertEquals(14, Script.temp); // 2*(3+4)
        // With the same right-to-left grouping this is 10-(2-3), so 11 and not 5.
        Script.setValue("temp", "10-2-3");
        assertEquals(11, Script.temp);
        Script.setValue("temp", "^(5+1)");
        assertEquals(-6, Script.temp);
        // ^ negates only the operand right after it: -5+2 gives -3, while the bracketed form above
        // negates the whole group.
        Script.setValue("temp", "^5+2");
        assertEquals(-3, Script.temp);
        Script.setValue("temp", "7");
        // The index is itself an expression, so temp (7) picks events[7]; the stored 300 wraps as
        // a byte to 300-256 = 44.
        Script.setValue("event[temp]", "300");
        assertEquals(44, Script.events[7]);
        // An unknown name reads as Integer.MAX_VALUE, not as 0.
        assertEquals(Integer.MAX_VALUE, Script.getInt("nothing"));
        try {
            // Division by zero is not caught by setValue; the ArithmeticException reaches the
            // caller.
            Script.setValue("temp", "1/0");
            throw new AssertionError("no ArithmeticException");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void packedArgumentsAndSplit() {
        Script.events[6] = 5;
        // The high nibble picks how the low bits are read: under A the low bits 5 come back as 5,
        // under C as -5, and under 8 they index the int array, so index 1 gives 9.
        assertEquals(5, Script.getInt((short) 0xA005, null, null));
        assertEquals(-5, Script.getInt((short) 0xC005, null, null));
        assertEquals(9, Script.getInt((short) 0x8001, null, new int[] {0, 9}));
        assertEquals(Integer.MAX_VALUE, Script.getInt((short) 0x6001, null, null));
        // Under a zero nibble the low bits index the string array and its entry is evaluated:
        // events[6]+2 = 7.
        assertEquals(7, Script.getInt((short) 0x0000, new String[] {"event[6]+2"}, null));
        assertTrue(Script.getBoolean((short) 0xE000, null));
        assertFalse(Script.getBoolean((short) 0xE001, null));
        assertTrue(Script.getBoolean((short) 0x2000, new String[] {"1<2"}));
        assertEquals("null", Script.getString((short) 0x5FFF, null));
        // Braces in a string are filled from the expression inside them, here events[6] = 5.
        assertEquals("a 5 b", Script.getString((short) 0x4000, new String[] {"a {int event[6]} b"}));
        // Empty pieces and the trailing carriage return are dropped.
        assertArrayEquals(new String[] {"a", "b"}, Script.split("a,,b\r", ","));
    }

    @Test
    public void unitsOfOtherKindsOnlyLeaveNothingToStep() {
        Clock.sceneUnits = new EventScript[] {new EventScript()};
        // Null index arrays give updateScene nothing to step, so both active indices stay at -1.
        Clock.sceneIndices = null; // a scene with no units of kind 1 or 3
        Clock.globalUnits = new EventScript[] {new EventScript()};
        Clock.globalIndices = null;
        Clock.updateScene();
        assertEquals(-1, Clock.activeIndex);
        assertEquals(-1, Clock.globalActiveIndex);
    }

    @Test
    public void aSequenceGoesOnAfterTheMusicCommandAtVolumeZero() {
        EventScript unit = new EventScript();
        unit.load(new short[][] {{11, (short) 0xA001, (short) 0xA000, (short) 0xE001}}); // tune 1, volume 0: stop
        // isDone already true after load shows the sequence ran past the music command to its end.
        assertTrue(unit.isDone());
    }
}
