/*
 * Keeps quest tables loaded from a binary stream and tracks accepted quests. activeTasks holds
 * short[3] entries of {type, task id, progress}, and taskStatus holds each task id's stage.
 * onEvent and onValueChange raise progress from gameplay events and mark a task TASK_READY at its
 * target count. completeTask grants its listed items, takes delivered items, pays money and marks
 * it TASK_DONE.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 任务管理类，负责任务数据的加载、任务进度和完成处理
 */
public final class MapLayer {


    // 任务的两段文本(名称和描述)
    static String[][] texts;

    // 任务数据
    static short[][] taskData;

    // 任务完成时处理的物品列表(类型码与数量成对存放)
    static short[][] prerequisites;

    // 当前激活的任务列表
    static Vector activeTasks = new Vector();

    // 任务状态数组
    static byte[] taskStatus;

    static final byte LEVEL_0 = 0;

    static final byte LEVEL_1 = 1;

    static final byte LEVEL_2 = 2;

    // 任务类型常量
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;

    // 任务阶段常量
    public static final byte TASK_NEW = 0;
    public static final byte TASK_ACCEPTED = 1;
    public static final byte TASK_READY = 2;
    public static final byte TASK_DONE = 3;

    public static final byte FLAG_0 = 0;
    public static final byte FLAG_1 = 1;
    public static final byte FLAG_2 = 2;
    public static final byte FLAG_3 = 3;

    /**
     * 从数据流中读取并加载任务信息
     *
     * @param inputStream 数据输入流
     */
    static void loadTasks(DataInputStream inputStream) {
        try {
            // Each record holds a short-length UTF-8 name and description, a byte kind, three
            // shorts, a byte count, short money, a short, a byte, a short-length UTF-8 item list
            // and a final byte; slot 4 is set to 100, not read.
            int taskCount = inputStream.readShort(); // 读取任务总数

            // 初始化各数组
            texts = new String[taskCount][2];
            taskData = new short[taskCount][10];
            prerequisites = new short[taskCount][];
            taskStatus = new byte[taskCount];

            for (int i = 0; i < taskCount; i++) {
                // 读取任务名称
                byte[] nameBytes = new byte[inputStream.readShort()];
                inputStream.readFully(nameBytes);
                texts[i][0] = new String(nameBytes, "UTF-8");

                // 读取任务描述
                byte[] desc1Bytes = new byte[inputStream.readShort()];
                inputStream.readFully(desc1Bytes);
                texts[i][1] = new String(desc1Bytes, "UTF-8");

                taskData[i][0] = inputStream.readByte(); // 任务类型
                taskData[i][1] = inputStream.readShort();
                taskData[i][2] = inputStream.readShort();
                taskData[i][3] = inputStream.readShort();
                taskData[i][4] = 100; // 触发的概率
                taskData[i][5] = inputStream.readByte(); // 数量
                taskData[i][6] = inputStream.readShort(); // 金钱
                taskData[i][7] = inputStream.readShort();
                taskData[i][8] = inputStream.readByte();

                byte[] prereqBytes = new byte[inputStream.readShort()];
                inputStream.readFully(prereqBytes);
                String prereq = new String(prereqBytes, "UTF-8");

                // Slot 9 follows the item list in the stream, so this read must stay after it.
                taskData[i][9] = inputStream.readByte();
                // The literal text Null means no list. Otherwise the comma-separated shorts are
                // read by completeTask as pairs of item code and count, so the list needs an even
                // length.
                if (!prereq.equals("Null")) {
                    String[] prereqs = Script.split(prereq, ",");
                    prerequisites[i] = new short[prereqs.length];
                    for (int j = 0; j < prereqs.length; j++) {
                        prerequisites[i][j] =
                                Short.parseShort(prereqs[j]);
                    }
                } else {
                    prerequisites[i] = null;
                }
            }
        } catch (IOException e) {
            // On an I/O error the arrays stay partly filled, and loading stops without rethrowing.
            System.out.println("load task error!");
        }
    }

    /**
     * 添加一个任务
     *
     * @param taskType 任务类型
     * @param taskId   任务 ID
     */
    static void addTask(int taskType, int taskId) {
        // Nothing checks for duplicates: adding the same id twice leaves two entries in
        // activeTasks.
        activeTasks.addElement(
                new short[]{(short) taskType, (short) taskId, 0});
        taskStatus[taskId] = TASK_ACCEPTED;

        // 根据任务类型设置特殊状态
        switch (taskData[taskId][0]) {
            // KIND_0 tasks are ready to hand in as soon as they are accepted.
            case KIND_0:
                taskStatus[taskId] = TASK_READY;
                break;
        }
    }

    /**
     * 重置某类任务：移除该类型中编号小于 size 的活动任务（脚本 35 随后重新添加其中未完成的任务）
     *
     * @param taskType 任务类型
     * @param size     任务数量
     */
    static void removeTasksBelow(int taskType, int size) {
        // Walks backwards so removing an element does not shift entries not yet visited; with size
        // 5 it removes ids 0 to 4 of that type.
        for (int i = activeTasks.size() - 1; i >= 0; i--) {
            short[] task = (short[]) activeTasks.elementAt(i);
            if (task[0] == taskType && task[1] < size) {
                activeTasks.removeElementAt(i);
            }
        }
    }

    /**
     * 任务是否进行中（已接受但未交付）
     *
     * @param taskId 任务 ID
     */
    static boolean isActive(int taskId) {
        return taskStatus[taskId] == TASK_ACCEPTED || taskStatus[taskId] == TASK_READY;
    }

    /**
     * 完成一个任务
     *
     * @param unusedTaskType 未使用的任务类型参数
     * @param taskId         任务 ID
     */
    static void completeTask(int unusedTaskType, int taskId) {
        // Stays true unless a reward item fails to fit, and that decides whether the task is
        // finished.
        boolean result = true;

        // 查找要完成的任务
        for (int i = activeTasks.size() - 1; i >= 0; i--) {
            // Scans from the end, so if an id appears more than once, the last entry is the one
            // completed.
            int taskIndex = ((short[]) activeTasks.elementAt(i))[1];

            if (taskIndex == taskId) {
                // 处理列表中的所有物品
                if (prerequisites[taskId] != null) {
                    for (int k = 0; k < prerequisites[taskId].length; k += 2) {
                        // Each pair is a code then a count. Once one add fails, && skips the
                        // remaining adds; items added before the failure are kept, and the entry
                        // stays active.
                        result = result &&
                                GameEngine.addItemIfRoom(
                                        GameEngine.itemKindOf(prerequisites[taskId][k]),
                                        GameEngine.itemIndexOf(prerequisites[taskId][k]),
                                        prerequisites[taskId][k + 1],
                                        true);
                    }
                }

                // 如果成功，执行任务完成处理
                if (result) {
                    switch (taskData[taskId][0]) {
                        case KIND_2:
                        case KIND_3:
                            // KIND_2 and KIND_3 tasks take back the delivered items: the slot 5
                            // count of the item coded in slot 3.
                            GameEngine.removeItem(
                                    GameEngine.itemKindOf(taskData[taskId][3]),
                                    GameEngine.itemIndexOf(taskData[taskId][3]),
                                    taskData[taskId][5]);
                            break;
                    }

                    // 添加金钱奖励
                    int money = taskData[taskId][6];
                    if (money > 0) {
                        GameEngine.addMoney((short) money);
                    }

                    // 读取但未使用
                    int experience = taskData[taskId][7];

                    // 从活动任务列表中移除
                    activeTasks.removeElementAt(i);
                }
                // Stops after the first matching entry, whether or not it could be completed.
                break;
            }
        }
        // result is still true when no active task matched, so the status becomes TASK_DONE in that
        // case too.
        if (result) {
            taskStatus[taskId] = TASK_DONE;
        }
    }

    /**
     * 查找指定类型的任务索引
     *
     * @param taskType 任务类型
     * @return 符合条件的任务索引数组
     */
    static short[] findTasks(int taskType) {
        // Returns positions inside activeTasks, not task ids: with entry types [2, 5, 2] and
        // taskType 2 it gives {0, 2}. The shared GameEngine.tempIndexList is cleared and refilled,
        // so earlier contents are lost.
        GameEngine.tempIndexList.removeAllElements();
        for (int i = 0; i < activeTasks.size(); i++) {
            if (((short[]) activeTasks.elementAt(i))[0] == taskType) {
                GameEngine.tempIndexList.addElement("" + i);
            }
        }

        int resultCount = GameEngine.tempIndexList.size();
        short[] results = new short[resultCount];
        for (int i = 0; i < resultCount; i++) {
            results[i] = Short.parseShort((String) GameEngine.tempIndexList.elementAt(i));
        }
        return results;
    }

    /**
     * 处理游戏事件
     *
     * @param eventType 事件类型（0 = 击败敌人，1 = 与 NPC 对话）
     * @param eventId   事件ID（敌人的战斗者编号，或 NPC 编号）
     */
    static void onEvent(int eventType, int eventId) {
        // 查找匹配的任务
        int count = activeTasks.size();

        for (int i = 0; i < count; i++) {
            short[] task = (short[]) activeTasks.elementAt(i);
            short[] taskInfo = taskData[task[1]];

            switch (taskInfo[0]) {
                case KIND_1:
                    // 检查事件类型和目标是否匹配
                    if (taskInfo[1] != eventType && taskInfo[1] != -1 || taskInfo[2] != eventId) {
                        break;
                    }

                    // 更新事件计数
                    task[2] = (short) Math.min(taskInfo[5], task[2] + 1);

                    // 检查事件是否完成
                    if (task[2] == taskInfo[5]) {
                        // Progress is capped at the target, so with a target of 3 the third
                        // matching event sets TASK_READY, and later events leave it at 3.
                        taskStatus[task[1]] = TASK_READY;
                    }
                    break;

                case KIND_3:
                    // 检查事件类型和目标是否匹配
                    if (taskInfo[1] != eventType && taskInfo[1] != -1 || taskInfo[2] != eventId
                            || !RenderCache.rollPercent(taskInfo[4])) {
                        break;
                    }

                    // 按概率命中后获得一个任务物品
                    GameEngine.addItem(
                            GameEngine.itemKindOf(taskInfo[3]),
                            GameEngine.itemIndexOf(taskInfo[3]),
                            1,
                            true);
                    break;
            }
        }
    }

    /**
     * 处理值变化事件
     *
     * @param eventType    事件类型
     * @param eventId      事件ID
     * @param currentValue 变化量
     */
    static void onValueChange(int eventType, int eventId, int currentValue) {
        // 查找匹配的任务
        int count = activeTasks.size();

        for (int i = 0; i < count; i++) {
            short[] task = (short[]) activeTasks.elementAt(i);
            short[] taskInfo = taskData[task[1]];

            switch (taskInfo[0]) {
                case KIND_2:
                case KIND_3:
                    // The event type and id are packed into an item code and compared with slot 3
                    // of the task.
                    int taskId = GameEngine.packItem(eventType, eventId);
                    if (taskInfo[3] == taskId) {
                        // 更新任务进度
                        task[2] = (short) Math.min(taskInfo[5], task[2] + currentValue);
                        // Progress is clamped to 0..target: with target 5 and progress 3, +4 gives
                        // 5 and TASK_READY, while -6 gives 0. A drop below the target does not
                        // change a status already set.
                        task[2] = (short) Math.max(0, task[2]);

                        // 检查任务是否完成
                        if (task[2] == taskInfo[5]) {
                            taskStatus[task[1]] = TASK_READY;
                        }
                    }
                    break;
            }
        }
    }
}
