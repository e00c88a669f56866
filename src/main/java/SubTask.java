import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SubTask {
    String name;
    String description;
    byte visibility;
    byte status;
    short npcId;
    short mapId;
    short targetCount;
    byte rewardType;
    short rewardValue;
    short rewardExp;
    int[] requirements;
    int[] rewards;
    public static final byte HIDDEN = 0;
    public static final byte VISIBLE = 1;
    public static final byte STATUS_NONE = 0;
    public static final byte STATUS_ACTIVE = 1;
    public static final byte STATUS_DONE = 2;
    public static final byte STATUS_REWARDED = 3;

    /**
     * Fields are read in a fixed order that must match the file layout. An IOException is only
     * logged and leaves Game.subTasks partly filled, with null entries.
     */
    public static void load(DataInputStream stream) {
        try {
            short count = stream.readShort();
            Game.subTasks = new SubTask[count];
            for (int i = 0; i < count; i++) {
                Game.subTasks[i] = new SubTask();
                // Each text is a short byte length followed by that many UTF-8 bytes. A negative
                // length throws outside the IOException handler.
                byte[] nameBytes = new byte[stream.readShort()];
                stream.read(nameBytes);
                Game.subTasks[i].name = new String(nameBytes, "UTF-8");
                byte[] descriptionBytes = new byte[stream.readShort()];
                stream.read(descriptionBytes);
                Game.subTasks[i].description = new String(descriptionBytes, "UTF-8");
                Game.subTasks[i].visibility = stream.readByte();
                Game.subTasks[i].status = stream.readByte();
                Game.subTasks[i].npcId = stream.readShort();
                Game.subTasks[i].mapId = stream.readShort();
                Game.subTasks[i].targetCount = stream.readShort();
                Game.subTasks[i].rewardType = stream.readByte();
                Game.subTasks[i].rewardValue = stream.readShort();
                Game.subTasks[i].rewardExp = stream.readShort();
                byte[] requirementBytes = new byte[stream.readShort()];
                stream.read(requirementBytes);
                // split drops empty parts, so the text must hold at least one non-empty part, or
                // "Null" for none. An empty text has no part [0].
                String[] requirementParts = Script.split(new String(requirementBytes, "UTF-8"), ",");
                // "Null" marks an empty list
                if (!requirementParts[0].equals("Null")) {
                    Game.subTasks[i].requirements = new int[requirementParts.length];
                    for (int j = 0; j < requirementParts.length; j++) {
                        // A part that is not an integer throws NumberFormatException, which the
                        // handler does not catch.
                        Game.subTasks[i].requirements[j] = Integer.parseInt(requirementParts[j]);
                    }
                } else {
                    Game.subTasks[i].requirements = new int[0];
                }
                byte[] rewardBytes = new byte[stream.readShort()];
                stream.read(rewardBytes);
                String[] rewardParts = Script.split(new String(rewardBytes, "UTF-8"), ",");
                // "Null" marks an empty reward list, the same convention as requirements.
                if (!rewardParts[0].equals("Null")) {
                    Game.subTasks[i].rewards = new int[rewardParts.length];
                    for (int j = 0; j < rewardParts.length; j++) {
                        Game.subTasks[i].rewards[j] = Integer.parseInt(rewardParts[j]);
                    }
                } else {
                    Game.subTasks[i].rewards = new int[0];
                }
            }
            return;
        } catch (IOException e) {
            System.out.println("SubTask - initSubTask Error !");
            e.printStackTrace();
        }
    }

    /**
     * Keeps tasks that are both STATUS_ACTIVE and VISIBLE, in load order. Returns an empty array
     * when none match. load must have filled every entry first.
     */
    public static SubTask[] getActive() {
        Vector vector = new Vector<>();
        for (int i = 0; i < Game.subTasks.length; i++) {
            SubTask task = Game.subTasks[i];
            if (task.status == 1 && task.visibility == 1) {
                vector.addElement(task);
            }
        }
        SubTask[] tasks = new SubTask[vector.size()];
        vector.copyInto(tasks);
        return tasks;
    }
}
