/*
 * Persists game state in one RMS record store: records 1 and 2 hold the two save slots (slot n is
 * record n + 1), and record 3 holds the Config.remaining settings bytes. Each operation opens the
 * store, works on one record and closes it again, and most exceptions are swallowed. Saving is
 * split into steps of performSlotAction: step 2 copies the current NPC position and a slot header
 * into the static slot arrays, step 3 opens the store, and step 4 serializes the whole game into
 * the slot record, so they must run in that order. loadSlot reads the same byte layout back,
 * either just the header for a slot list or the full state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
    static String storeName = "sg_rpg";
    static byte SLOT_COUNT = 2;
    /**
     * Per-slot header shown without loading a slot: map title, a month/day/hour/minute stamp,
     * party ids and their levels.
     */
    static byte[][] slotTimestamps = new byte[SLOT_COUNT][4];
    static short[][] slotPartyIds = new short[SLOT_COUNT][];
    static byte[][] slotMemberLevels = new byte[SLOT_COUNT][];
    static String[] slotNames = new String[SLOT_COUNT];
    /**
     * Valid only between openStore and closeStore.
     */
    static RecordStore recordStore;

    /**
     * Overwrites both slot records with four zero bytes, which loadSlot cannot read back: readUTF
     * takes two bytes as an empty name and the four timestamp reads run out after two, so it
     * returns false. A failure, such as missing records, is ignored, and the in-memory timestamps
     * are cleared either way.
     */
    static void initStore() {
        openStore();
        try {
            byte[] rec = {0, 0, 0, 0};
            recordStore.setRecord(1, rec, 0, rec.length);
            recordStore.setRecord(2, rec, 0, rec.length);
        } catch (Exception e) {
        }
        closeStore();
        slotTimestamps = new byte[SLOT_COUNT][4];
    }

    static void stampSlot(int slot) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so January is stored as 1.
        slotTimestamps[slot][0] = (byte) (now.get(Calendar.MONTH) + 1);
        slotTimestamps[slot][1] = (byte) now.get(Calendar.DAY_OF_MONTH);
        slotTimestamps[slot][2] = (byte) now.get(Calendar.HOUR_OF_DAY);
        slotTimestamps[slot][3] = (byte) now.get(Calendar.MINUTE);
        // The slot keeps the party array itself, while levels are copied into a new array, one per
        // party member, from GameEngine.roles.
        slotPartyIds[slot] = GameEngine.partyIds;
        slotMemberLevels[slot] = new byte[GameEngine.partyIds.length];
        for (int i = 0; i < GameEngine.partyIds.length; i++) {
            slotMemberLevels[slot][i] = GameEngine.roles[GameEngine.partyIds[i]].level;
        }
        slotNames[slot] = GameEngine.map.mapTitle;
    }

    private static void openStore() {
        try {
            // Creates the store if needed; on failure recordStore keeps its previous value.
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
    }

    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void ensureRecords() {
        openStore();
        try {
            // Only an empty store is filled, and ids in a new store start at 1, so the two empty
            // slots become records 1 and 2 and the settings become record 3.
            if (recordStore.getNumRecords() < 1) {

                byte[] rec = {0, 0, 0, 0};
                recordStore.addRecord(rec, 0, rec.length);
                recordStore.addRecord(rec, 0, rec.length);
                recordStore.addRecord(Config.remaining, 0, Config.remaining.length);
            }
        } catch (Exception e) {
        }
        closeStore();
    }

    static void loadSettings() {
        openStore();
        try {
            // Copies record 3 into the existing Config.remaining array; read fills at most the
            // array's length, so a shorter record leaves the trailing bytes unchanged.
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(recordStore.getRecord(3)));
            in.read(Config.remaining);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore();
    }

    public static void saveSettings() {
        openStore();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.write(Config.remaining);
            byte[] rec = buf.toByteArray();
            // Record 3 must already exist, as ensureRecords creates it; errors are ignored.
            recordStore.setRecord(3, rec, 0, rec.length);
            buf.close();
            out.close();
        } catch (Exception e) {
        }
        closeStore();
    }

    /**
     * step picks the save step to run: 2 captures the position and header, 3 opens the store, and 4
     * writes the slot; only 8 returns true.
     */
    static boolean performSlotAction(int slot, int step) {
        switch (step) {
            case 2:
                // The current NPC's position, last direction and visibility become the spawn
                // values that step 4 writes.
                GameEngine.setNpcSpawn(GameEngine.npcs[GameEngine.currentNpc].posX,
                        GameEngine.npcs[GameEngine.currentNpc].posY,
                        GameEngine.npcs[GameEngine.currentNpc].lastDirection,
                        GameEngine.npcs[GameEngine.currentNpc].visible);
                stampSlot(slot);
                return false;
            case 3:
                // Step 4 writes to this open store and then closes it, so step 3 must precede it.
                openStore();
                return false;
            case 4:
                try {
                    // loadSlot reads this layout field by field, so any change here needs the
                    // matching read in the same order and width; the fields up to the levels are
                    // the header that loadSlot reads when include is false.
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buf);
                    out.writeUTF(slotNames[slot]);
                    int i;
                    for (i = 0; i < slotTimestamps[slot].length; i++) {
                        out.writeByte(slotTimestamps[slot][i]);
                    }
                    // The party size is one byte read back signed, so it must stay below 128.
                    out.writeByte(slotPartyIds[slot].length);
                    for (i = 0; i < slotPartyIds[slot].length; i++) {
                        out.writeShort(slotPartyIds[slot][i]);
                    }
                    for (i = 0; i < slotMemberLevels[slot].length; i++) {
                        out.writeByte(slotMemberLevels[slot][i]);
                    }

                    for (i = 0; i < 600; i++) {
                        out.writeByte(Script.events[i]);
                    }
                    // Each snapshot is a length byte and then that many ints, with null written as
                    // length 0. loadSlot reads exactly two such lists, so the layout lines up only
                    // while snapshots has two entries, and lengths must stay under 128.
                    for (i = 0; i < EventScript.snapshots.length; i++) {
                        if (EventScript.snapshots[i] != null) {
                            out.writeByte(EventScript.snapshots[i].length);
                            System.out.println("write len = " + EventScript.snapshots[i].length);
                            for (int j = 0; j < EventScript.snapshots[i].length; j++) {
                                out.writeInt(EventScript.snapshots[i][j]);
                                System.out.println("write count = " + EventScript.snapshots[i][j]);
                            }
                        } else {
                            out.writeByte(0);
                            System.out.println("write len = 0");
                        }
                    }
                    out.writeShort(GameEngine.npcSpawnX);
                    out.writeShort(GameEngine.npcSpawnY);
                    out.writeShort(GameEngine.npcSpawnDirection);
                    out.writeBoolean(GameEngine.npcSpawnVisible);
                    out.writeByte(GameEngine.currentNpc);
                    out.writeByte(GameEngine.currentStage);
                    short taskCount = (short) MapLayer.activeTasks.size();
                    out.writeShort(taskCount);
                    // loadSlot reads three shorts per task, so every entry here must have length 3.
                    for (i = 0; i < taskCount; i++) {
                        short[] task = (short[]) MapLayer.activeTasks.elementAt(i);
                        for (int j = 0; j < task.length; j++) {
                            out.writeShort(task[j]);
                        }
                    }
                    for (i = 0; i < MapLayer.taskStatus.length; i++) {
                        out.writeByte(MapLayer.taskStatus[i]);
                    }
                    out.writeInt(GameEngine.money);
                    out.writeShort(GameEngine.potential);
                    // An empty item list writes count 0. loadSlot reads three shorts per item, so
                    // each item array must have length 3.
                    short[][] inv = null;
                    int itemCount = GameEngine.items.size();
                    if (itemCount != 0) {
                        inv = new short[itemCount][];
                        for (i = 0; i < itemCount; i++) {
                            inv[i] = (short[]) GameEngine.items.elementAt(i);
                        }
                    }
                    if (inv != null) {
                        out.writeShort(inv.length);
                        for (i = 0; i < inv.length; i++) {
                            for (int j = 0; j < inv[i].length; j++) {
                                out.writeShort(inv[i][j]);
                            }
                        }
                    } else {
                        out.writeShort(0);
                    }
                    for (i = Equipment.ID_BASE; i <= Equipment.ID_OFFSET_7; i++) {
                        out.writeByte(GameEngine.equipDefs[i].refineStage);
                    }
                    out.writeBoolean(GameEngine.bossActive);
                    out.writeBoolean(BattleScene.firstRun);
                    out.writeByte(GameEngine.partyIds.length);
                    for (i = 0; i < GameEngine.partyIds.length; i++) {
                        out.writeShort(GameEngine.partyIds[i]);
                    }
                    // Each role starts with its level byte, and -1 marks an empty role with
                    // nothing after it, so a real level must never be -1.
                    for (i = 0; i < GameEngine.roles.length; i++) {
                        BattleUnit role = GameEngine.roles[i];
                        if (role != null) {
                            out.writeByte(role.level);
                            out.writeInt(role.hp);
                            out.writeShort(role.mp);
                            out.writeShort(role.exp);
                            if (role.frameFlags != null) {
                                out.writeByte(role.frameFlags.length);
                                for (int j = 0; j < role.frameFlags.length; j++) {
                                    out.writeInt(role.frameFlags[j]);
                                }
                            } else {
                                out.writeByte(0);
                            }
                            // A filled equipment slot writes all its shorts and an empty one
                            // writes -1; loadSlot reads an id and, unless it is -1, one more
                            // short, so filled slots must hold exactly two shorts and never start
                            // with -1.
                            for (int j = 0; j < role.equipment.length; j++) {
                                if (role.equipment[j] != null) {
                                    for (int k = 0; k < role.equipment[j].length; k++) {
                                        out.writeShort(role.equipment[j][k]);
                                    }
                                } else {
                                    out.writeShort(-1);
                                }
                            }
                        } else {
                            out.writeByte(-1);
                        }
                    }
                    for (i = 0; i < GameEngine.scenes.length; i++) {
                        out.writeByte(GameEngine.scenes[i].type);
                    }
                    out.writeBoolean(GameEngine.patched);
                    for (i = 0; i < BattleUnit.roleEnergy.length; i++) {
                        out.writeInt(BattleUnit.roleEnergy[i]);
                    }
                    out.writeByte(MapScene.selectedTag);
                    byte[] data = buf.toByteArray();
                    buf.close();
                    out.close();
                    try {
                        // If setRecord fails, for instance because the record does not exist, the
                        // data is appended as a new record instead.
                        recordStore.setRecord(slot + 1, data, 0, data.length);
                    } catch (Exception e) {
                        recordStore.addRecord(data, 0, data.length);
                    }
                    recordStore.closeRecordStore();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true on success and false after any exception, which also closes the store; fields
     * read before the failure stay replaced. With include true, everything after the header
     * overwrites the live game state in GameEngine, Script, EventScript, MapLayer, BattleScene,
     * BattleUnit and MapScene.
     */
    static boolean loadSlot(int slot, boolean include) {
        openStore();
        try {
            ByteArrayInputStream buf = new ByteArrayInputStream(
                    recordStore.getRecord(slot + 1));
            DataInputStream in = new DataInputStream(buf);
            slotNames[slot] = in.readUTF();
            int i;
            for (i = 0; i < slotTimestamps[slot].length; i++) {
                slotTimestamps[slot][i] = in.readByte();
            }
            byte partySize = in.readByte();
            // A negative size byte makes these allocations throw, which ends the load with false.
            slotPartyIds[slot] = new short[partySize];
            slotMemberLevels[slot] = new byte[partySize];
            for (i = 0; i < slotPartyIds[slot].length; i++) {
                slotPartyIds[slot][i] = in.readShort();
            }
            for (i = 0; i < slotMemberLevels[slot].length; i++) {
                slotMemberLevels[slot][i] = in.readByte();
            }

            if (include) {

                Script.events = new byte[600];
                for (i = 0; i < 600; i++) {
                    Script.events[i] = in.readByte();
                }
                for (i = 0; i < 2; i++) {
                    byte count = in.readByte();
                    EventScript.snapshots[i] = new int[count];
                    for (int j = 0; j < count; j++) {
                        EventScript.snapshots[i][j] = in.readInt();
                    }
                }
                GameEngine.npcSpawnX = in.readShort();
                GameEngine.npcSpawnY = in.readShort();
                GameEngine.npcSpawnDirection = in.readShort();
                GameEngine.npcSpawnVisible = in.readBoolean();
                GameEngine.currentNpc = in.readByte();
                GameEngine.currentStage = in.readByte();
                // Tasks and items are cleared first, so the loaded lists replace the current ones
                // rather than extend them.
                MapLayer.activeTasks.removeAllElements();
                short taskCount = in.readShort();
                for (i = 0; i < taskCount; i++) {
                    // Each task is read as three shorts, matching what is written.
                    short[] task = new short[3];
                    for (int j = 0; j < task.length; j++) {
                        task[j] = in.readShort();
                    }
                    MapLayer.activeTasks.addElement(task);
                }
                for (i = 0; i < MapLayer.taskStatus.length; i++) {
                    MapLayer.taskStatus[i] = in.readByte();
                }
                GameEngine.money = in.readInt();
                GameEngine.potential = in.readShort();
                GameEngine.items.removeAllElements();
                short itemCount = in.readShort();
                if (itemCount > 0) {
                    short[][] inv = new short[itemCount][3];
                    for (i = 0; i < inv.length; i++) {
                        for (int j = 0; j < inv[i].length; j++) {
                            inv[i][j] = in.readShort();
                        }
                        GameEngine.items.addElement(inv[i]);
                    }
                }
                for (i = Equipment.ID_BASE; i <= Equipment.ID_OFFSET_7; i++) {
                    GameEngine.equipDefs[i].refineStage = in.readByte();
                }
                GameEngine.bossActive = in.readBoolean();
                BattleScene.firstRun = in.readBoolean();
                // The live party is read again here, separate from the header copy in
                // slotPartyIds.
                GameEngine.partyIds = new short[in.readByte()];
                for (i = 0; i < GameEngine.partyIds.length; i++) {
                    GameEngine.partyIds[i] = in.readShort();
                }
                // Each entry of GameEngine.roles must already exist, since a saved level other
                // than -1 is written into that object, including its frameFlags array, which must
                // be at least as long as the saved count.
                for (i = 0; i < GameEngine.roles.length; i++) {

                    BattleUnit role = GameEngine.roles[i];
                    byte realLevel = in.readByte();
                    if (realLevel != -1) {
                        role.level = realLevel;
                        role.nextLevelExp = GameEngine.expForLevel(role.level);
                        role.hp = in.readInt();
                        role.mp = in.readShort();
                        role.exp = in.readShort();
                        short flagCount = in.readByte();
                        for (int j = 0; j < flagCount; j++) {
                            role.frameFlags[j] = in.readInt();
                        }
                        for (int j = 0; j < role.equipment.length; j++) {
                            short id = in.readShort();
                            if (id == -1) {
                                role.equipment[j] = null;
                            } else {
                                role.equipment[j] = new short[2];
                                role.equipment[j][0] = id;
                                role.equipment[j][1] = in.readShort();
                            }
                        }
                        // Recomputing stats resets exp, so it is restored afterwards.
                        int realExp = role.exp;
                        role.recalcStats();
                        // The saved hp and mp are capped to the maxima that recalcStats sets, e.g.
                        // a saved hp of 500 with a maxHp of 420 loads as 420.
                        role.hp = Math.min(role.hp, role.maxHp);
                        role.mp = (short) Math.min(role.mp, role.maxMp);
                        role.exp = realExp;
                    } else {
                        role = null;
                    }
                }

                // Scene types, the patched flag, role energy and the selected tag close the record
                // in the order they were written.
                for (i = 0; i < GameEngine.scenes.length; i++) {
                    GameEngine.scenes[i].type = in.readByte();
                }
                GameEngine.patched = in.readBoolean();
                for (i = 0; i < BattleUnit.roleEnergy.length; i++) {
                    BattleUnit.roleEnergy[i] = in.readInt();
                }
                MapScene.selectedTag = in.readByte();

            }

            buf.close();
            in.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
    }
}
