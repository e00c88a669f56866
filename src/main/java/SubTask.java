/*
 * Reads a table of tasks from a binary stream into GameEngine.maps, then lists the active, visible
 * ones. The stream holds a short count, then per task: a length-prefixed UTF-8 name and
 * description, then byte and short fields, then two comma-separated integer lists where "Null"
 * means empty. load has to run before getActive, which reads GameEngine.maps.length.
 */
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
    /**
     * After a task is read, requirements and rewards hold an empty array rather than null when the
     * list text is "Null".
     */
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
     * logged and leaves GameEngine.maps partly filled, with null entries.
     */
    public static void load(DataInputStream stream) {
        try {
            short count = stream.readShort();
            // A negative count makes this throw NegativeArraySizeException, which the IOException
            // handler does not catch.
            GameEngine.maps = new SubTask[count];
            for (int i = 0; i < count; i++) {
                GameEngine.maps[i] = new SubTask();
                // Each text is a plain short length followed by raw UTF-8 bytes, not
                // DataInputStream.readUTF's format.
                byte[] nameBytes = new byte[stream.readShort()];
                stream.readFully(nameBytes);
                GameEngine.maps[i].name = new String(nameBytes, "UTF-8");
                byte[] descriptionBytes = new byte[stream.readShort()];
                stream.readFully(descriptionBytes);
                GameEngine.maps[i].description = new String(descriptionBytes, "UTF-8");
                GameEngine.maps[i].visibility = stream.readByte();
                GameEngine.maps[i].status = stream.readByte();
                GameEngine.maps[i].npcId = stream.readShort();
                GameEngine.maps[i].mapId = stream.readShort();
                GameEngine.maps[i].targetCount = stream.readShort();
                GameEngine.maps[i].rewardType = stream.readByte();
                GameEngine.maps[i].rewardValue = stream.readShort();
                GameEngine.maps[i].rewardExp = stream.readShort();
                byte[] requirementBytes = new byte[stream.readShort()];
                stream.readFully(requirementBytes);
                // split drops empty parts, so "3,,4" gives {3, 4}; the list text must have at
                // least one part for the [0] access, and a non-numeric part throws
                // NumberFormatException, which escapes the handler.
                String[] requirementParts = Script.split(new String(requirementBytes, "UTF-8"), ",");
                // "Null" marks an empty list
                if (!requirementParts[0].equals("Null")) {
                    GameEngine.maps[i].requirements = new int[requirementParts.length];
                    for (int j = 0; j < requirementParts.length; j++) {
                        GameEngine.maps[i].requirements[j] = Integer.parseInt(requirementParts[j]);
                    }
                } else {
                    GameEngine.maps[i].requirements = new int[0];
                }
                byte[] rewardBytes = new byte[stream.readShort()];
                stream.readFully(rewardBytes);
                String[] rewardParts = Script.split(new String(rewardBytes, "UTF-8"), ",");
                if (!rewardParts[0].equals("Null")) {
                    GameEngine.maps[i].rewards = new int[rewardParts.length];
                    for (int j = 0; j < rewardParts.length; j++) {
                        GameEngine.maps[i].rewards[j] = Integer.parseInt(rewardParts[j]);
                    }
                } else {
                    GameEngine.maps[i].rewards = new int[0];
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
     * when none match. Entries a failed load left null are skipped.
     */
    public static SubTask[] getActive() {
        Vector matches = new Vector<>();
        for (int i = 0; i < GameEngine.maps.length; i++) {
            SubTask task = GameEngine.maps[i];
            if (task != null && task.status == STATUS_ACTIVE && task.visibility == VISIBLE) {
                matches.addElement(task);
            }
        }
        // The result is sized to the matches, so if two of five tasks qualify its length is 2.
        SubTask[] tasks = new SubTask[matches.size()];
        matches.copyInto(tasks);
        return tasks;
    }
}
