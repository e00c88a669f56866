/*
 * Checks that Equipment.toSlotIndex puts each type in its slot, and that one clothes piece gets
 * the expected colour and category as its refine stage changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The equipment rules the status screen and equipping rest on: slot of a type, colour of a grade. */
public class EquipmentTest {

    @Test
    public void typesGoToTheirSlotsWithHelmetsAfterShoes() {
        assertEquals(0, Equipment.toSlotIndex(Equipment.DOUBLE_SWORD));
        assertEquals(1, Equipment.toSlotIndex(Equipment.CLOTHES_TYPE_2));
        assertEquals(3, Equipment.toSlotIndex(Equipment.HELMET_TYPE_0));
        assertEquals(2, Equipment.toSlotIndex(Equipment.SHOES_TYPE_3));
        assertEquals(5, Equipment.toSlotIndex(Equipment.DIVINE_TYPE));
        // Type 40 is expected to map to slot 0, the same as the double sword.
        assertEquals(0, Equipment.toSlotIndex(40));
    }

    @Test
    public void upgradeLevelRaisesTheColourAndOverflowGivesNone() {
        Equipment e = new Equipment();
        e.type = Equipment.CLOTHES_TYPE_1;
        e.quality = Item.GRADE_3;
        e.refineStage = 1;
        assertEquals(0xff00ff, e.colorOfQuality());
        // With the same grade, refine stage 3 is expected to give colour 0.
        e.refineStage = 3;
        assertEquals(0, e.colorOfQuality());
        assertEquals(7, e.categoryOf());
    }
}
