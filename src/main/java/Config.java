/*
 * Drives SMS purchases of game features. The constructor reads a mode from BillingAgent and loads
 * payPoint.txt into parallel static arrays indexed by pay point. For each point, processItem may
 * rebuild the SMS text and number from BillingAgent data, depending on that mode. select stores
 * the chosen point in currentIndex and switches the game to the payment page. paint and onKey then
 * walk the static state through prompt, sending, success and failure, and startSending does the
 * actual send on a Timer thread. Each confirmed SMS lowers remaining for that point, and the
 * purchase is granted once it reaches zero.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import billing.sms.agent.BillingAgent;
import wrapper.Connector;

/**
 * 短信计费点管理类
 * 读取计费点配置、生成短信内容、发送短信并绘制支付界面
 */
public class Config {

    /**
     * 计费接口对象
     */
    BillingAgent canvas;

    /**
     * Set together with smsNumber from BillingAgent.readPair(2) in loadItem; like the other static
     * code fields, it holds whatever the most recently loaded pay point wrote.
     */
    static String itemName;

    /**
     * 默认为"83"
     */
    static String channelId = "83";

    /**
     * 默认为"157"
     */
    static String serviceCode = "157";

    /**
     * 固定为"Z600"
     */
    static String suffix = "Z600";

    /**
     * This and the next four fields are read from BillingAgent in loadItem and become fields five
     * to nine of the space-separated SMS text.
     */
    static String feeCode;

    static String provider;

    static String keyword;

    static String extraCode;

    static String subCode;

    /**
     * 按功能类型确定的两位分类代码
     */
    static String category;

    /**
     * 两位的计费点索引
     */
    static String indexText;

    static String spareText;

    /**
     * SMS发送目标号码
     */
    static String smsNumber;

    // 其他属性
    /**
     * 配置模式标识
     */
    int mode;

    // 功能表数据，数组的索引代表功能序号，数据代表支付信息
    /**
     * 功能类型数据，存储每种功能的类型标识
     */
    static byte[] types;

    /**
     * 每种功能剩余需要发送的短信条数
     */
    static byte[] remaining;

    /**
     * 功能名称数组，存储每种功能的名称
     */
    static String[] names;

    /**
     * 提示信息数组，存储每种功能对应的提示信息
     */
    static String[] prompts;

    /**
     * 价格数组，存储每种功能的价格
     */
    static byte[] prices;

    /**
     * 单价数组，存储每种功能的单位价格
     */
    static byte[] unitPrices;

    /**
     * SMS消息内容数组，存储每种功能对应的短信内容
     */
    static String[] messages;

    /**
     * 电话号码数组，存储每种功能对应的电话号码
     */
    static String[] numbers;

    /**
     * 标志数组，非0时 applyFree 会重置剩余条数
     */
    static byte[] freeFlags;

    /**
     * Compared with types[] entries in loadItem and loadAltItem; values can share a branch there,
     * as EVENT_4, TOKEN_80 and TOKEN_82 all map to category "10".
     */
    public static final byte EVENT_0 = 0;
    public static final byte EVENT_1 = 1;
    public static final byte EVENT_2 = 2;
    public static final byte EVENT_3 = 3;
    public static final byte EVENT_4 = 4;
    public static final byte EVENT_5 = 5;
    public static final byte EVENT_6 = 6;
    public static final byte EVENT_7 = 7;

    /**
     * 当前选中的功能索引
     */
    public static int currentIndex;

    // 状态常量定义
    /**
     * 初始状态 – 展示提示对话框
     */
    public static final byte STATE_0 = 0;

    /**
     * 发送中状态 – 展示“正在发送…”提示
     */
    public static final byte STATE_1 = 1;

    /**
     * 成功发送状态 – 展示“发送成功！”提示
     */
    public static final byte STATE_2 = 2;

    /**
     * 失败状态 – 展示“发送失败”提示
     */
    public static final byte STATE_3 = 3;

    /**
     * paint and onKey have no case for these values, so while state holds one of them only the
     * background is drawn and keys are ignored.
     */
    public static final byte STATE_4 = 4;
    public static final byte STATE_5 = 5;
    public static final byte STATE_6 = 6;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;

    /**
     * Further values compared with types[] entries; between them, loadItem and loadAltItem test
     * TOKEN_10, TOKEN_11, TOKEN_20, TOKEN_30, TOKEN_80 and TOKEN_82, and every other type falls to
     * their default branch.
     */
    public static final byte TOKEN_10 = 10;
    public static final byte TOKEN_11 = 11;
    public static final byte TOKEN_12 = 12;
    public static final byte TOKEN_13 = 13;
    public static final byte TOKEN_14 = 14;
    public static final byte TOKEN_20 = 20;
    public static final byte TOKEN_21 = 21;
    public static final byte TOKEN_22 = 22;
    public static final byte TOKEN_23 = 23;
    public static final byte TOKEN_24 = 24;
    public static final byte TOKEN_30 = 30;
    public static final byte TOKEN_31 = 31;
    public static final byte TOKEN_32 = 32;
    public static final byte TOKEN_33 = 33;
    public static final byte TOKEN_34 = 34;
    public static final byte TOKEN_35 = 35;
    public static final byte TOKEN_36 = 36;
    public static final byte TOKEN_37 = 37;
    public static final byte TOKEN_38 = 38;
    public static final byte TOKEN_39 = 39;
    public static final byte TOKEN_40 = 40;
    public static final byte TOKEN_41 = 41;
    public static final byte TOKEN_42 = 42;
    public static final byte TOKEN_43 = 43;
    public static final byte TOKEN_44 = 44;
    public static final byte TOKEN_45 = 45;
    public static final byte TOKEN_46 = 46;
    public static final byte TOKEN_47 = 47;
    public static final byte TOKEN_48 = 48;
    public static final byte TOKEN_49 = 49;
    public static final byte TOKEN_50 = 50;
    public static final byte TOKEN_51 = 51;
    public static final byte TOKEN_52 = 52;
    public static final byte TOKEN_53 = 53;
    public static final byte TOKEN_54 = 54;
    public static final byte TOKEN_55 = 55;
    public static final byte TOKEN_56 = 56;
    public static final byte TOKEN_57 = 57;
    public static final byte TOKEN_58 = 58;
    public static final byte TOKEN_59 = 59;
    public static final byte TOKEN_60 = 60;
    public static final byte TOKEN_61 = 61;
    public static final byte TOKEN_62 = 62;
    public static final byte TOKEN_63 = 63;
    public static final byte TOKEN_64 = 64;
    public static final byte TOKEN_70 = 70;
    public static final byte TOKEN_71 = 71;
    public static final byte TOKEN_72 = 72;
    public static final byte TOKEN_73 = 73;
    public static final byte TOKEN_74 = 74;
    public static final byte TOKEN_80 = 80;
    public static final byte TOKEN_81 = 81;
    public static final byte TOKEN_82 = 82;
    public static final byte TOKEN_83 = 83;
    public static final byte TOKEN_84 = 84;
    public static final byte TOKEN_85 = 85;
    public static final byte TOKEN_86 = 86;
    public static final byte TOKEN_87 = 87;
    public static final byte TOKEN_88 = 88;
    public static final byte TOKEN_89 = 89;

    private int fontSize = 10;

    private int lineSpacing = 11;

//---------------------------------------------------------------------------------------
//    类模式状态常量定义

    static final byte MODE_0 = 0;

    static final byte MODE_1 = 1;

    static final byte MODE_2 = 2;

    static final byte MODE_3 = 3;


    // 当前支付界面状态
    static int state = STATE_0;

    /**
     * 构造函数，初始化计费接口，并加载计费点信息
     */
    public Config() {
        // GMIDlet.instance must already be set when Config is built, since it is handed straight
        // to BillingAgent.
        canvas = new BillingAgent(GMIDlet.instance);
        // The mode is read before loadPayPoints because processItem branches on it for every pay
        // point.
        mode = canvas.readMode();
        loadPayPoints();
    }

    /**
     * 根据模式处理特定索引的项目
     *
     * @param index 要处理的项目索引
     */
    private void processItem(int index) {
        // Modes other than MODE_0 and MODE_1 match no case, so their entries keep the SMS text and
        // number parsed from the file.
        switch (mode) {
            case MODE_0:
                loadItem(index);
                break;
            case MODE_1:
                loadAltItem(index);
                break;
        }
    }

    /**
     * 生成特定索引计费点的短信内容和号码
     *
     * @param index 计费点索引
     */
    void loadItem(int index) {
        /*
         * 确定道具所属类别
         */

        switch (types[index]) {
            // Maps the pay point's type to a two-digit category that becomes the tenth field of
            // the SMS text; for example a TOKEN_30 item gets "04", and any unlisted type gets
            // "17".
            case EVENT_0:
                category = "13";
                break;
            case EVENT_1:
                category = "14";
                break;
            case EVENT_2:
                category = "02";
                break;
            case EVENT_3:
                category = "09";
                break;
            case EVENT_4:
                category = "10";
                break;
            case EVENT_5:
                category = "15";
                break;
            case EVENT_6:
                category = "06";
                break;
            case TOKEN_10:
            case TOKEN_11:
                category = "01";
                break;
            case TOKEN_20:
                category = "11";
                break;
            case TOKEN_30:
                category = "04";
                break;
            case TOKEN_80:
                category = "10";
                break;
            case TOKEN_82:
                category = "10";
                break;
            default:
                category = "17";
                break;
        }

        // readPair(2) yields a name and a destination number as elements 0 and 1; the number
        // replaces the one read from the file for this pay point.
        String[] itemInfo = canvas.readPair(2);
        itemName = itemInfo[0];
        smsNumber = itemInfo[1];
        feeCode = canvas.readFeeCode();
        provider = canvas.readProvider();
        keyword = canvas.readKeyword();
        extraCode = canvas.readExtraCode();
        subCode = canvas.readSubCode();

        // 索引补齐为两位
        if (index < 10) {
            // Pads to two digits: index 7 gives "07", while index 12 stays "12"; an index of 100
            // or more would give three digits.
            indexText = "0" + Integer.toString(index);
        } else {
            indexText = Integer.toString(index);
        }

        numbers[index] = smsNumber;
        // Joins twelve fields with single spaces, with suffix both fourth and last; pay point 3 of
        // type TOKEN_30 ends in "04 03 Z600". unitPrices and remaining keep the values computed
        // from the file.
        messages[index] =
                itemName
                        + " "
                        + channelId
                        + " "
                        + serviceCode
                        + " "
                        + suffix
                        + " "
                        + feeCode
                        + " "
                        + provider
                        + " "
                        + keyword
                        + " "
                        + extraCode
                        + " "
                        + subCode
                        + " "
                        + category
                        + " "
                        + indexText
                        + " "
                        + suffix;
    }

    /**
     * 按另一种模式生成计费点的短信内容和号码，只需发送一条短信
     *
     * @param index 要处理的项目索引
     */
    void loadAltItem(int index) {
        // This mode sells the whole price in one SMS: with a price of 6, unitPrices becomes 6 and
        // remaining 1, so the prompt built afterwards in loadPayPoints offers one message at 6
        // each.
        unitPrices[index] = prices[index];
        remaining[index] = 1;

        int resourceId;
        // The resource id passed to readEntry depends on the type; several types share id 3, and
        // every unlisted type uses 4.
        switch (types[index]) {
            case EVENT_0:
            case EVENT_4:
            case TOKEN_30:
                resourceId = 3;
                break;
            case EVENT_6:
                resourceId = 2;
                break;
            case TOKEN_10:
                resourceId = 1;
                break;
            default:
                resourceId = 4;
                break;
        }

        // 读取计费点短信内容和号码
        int appId = Integer.parseInt(channelId);
        // channelId is parsed as an integer here ("83" gives 83), so it must stay numeric.
        String[] itemData = canvas.readEntry(resourceId, appId);

        // A null entry stores empty strings; the send task then sees a blank number and goes
        // straight to STATE_3 without opening a connection.
        if (itemData == null) {
            messages[index] = "";
            numbers[index] = "";
        } else {
            messages[index] = itemData[0];
            numbers[index] = itemData[1];
        }
    }

    /**
     * 从资源文件加载计费点信息
     */
    private void loadPayPoints() {
        // The first two lines are skipped and every later line is one pay point, so arrays are
        // sized to the line count minus two; a file with fewer than two lines makes that size
        // negative and array creation throws.
        String content = Clock.readResourceText("/payPoint.txt");
        String[] lines = Script.split(content, "\n");

        // 初始化各种功能数组
        remaining = new byte[lines.length - 2];
        unitPrices = new byte[lines.length - 2];
        messages = new String[lines.length - 2];
        numbers = new String[lines.length - 2];
        types = new byte[lines.length - 2];
        prices = new byte[lines.length - 2];
        freeFlags = new byte[lines.length - 2];
        names = new String[lines.length - 2];
        prompts = new String[lines.length - 2];

        // 解析每一行的数据
        for (int i = 0; i < lines.length - 2; i++) {
            // Fields are '#'-separated: unit price, SMS text, number, type, price, free flag,
            // name, prompt prefix. A line with fewer than eight fields throws
            // ArrayIndexOutOfBoundsException, and numeric fields must fit a byte (-128 to 127).
            String[] parts = Script.split(lines[i + 2], "#");

            unitPrices[i] = Byte.parseByte(parts[0]);
            messages[i] = parts[1];
            numbers[i] = parts[2];
            types[i] = Byte.parseByte(parts[3]);
            prices[i] = Byte.parseByte(parts[4]);
            freeFlags[i] = Byte.parseByte(parts[5]);
            names[i] = parts[6];
            // Number of SMS needed: a price of 6 at 2 per message gives 3. The unit price must not
            // be 0, and an uneven price is truncated (7 at 2 gives 3).
            remaining[i] = (byte) (prices[i] / unitPrices[i]);

            // Runs before the prompt is built, so the prompt shows any unit price and count
            // rewritten by loadAltItem.
            processItem(i);

            String promptText =
                    "需支付信息费"
                            + prices[i]
                            + "元，需发送"
                            + remaining[i]
                            + "条短信，"
                            + unitPrices[i]
                            + "元/条"
                            + "（不含通信费）"
                            + "，是否发送？";

            // 提示信息以配置中的文本开头
            prompts[i] =
                    parts[7]
                            + promptText;
        }
    }

    /**
     * 选择指定的功能
     *
     * @param index 功能索引
     * @return 如果选择成功返回true，否则返回false
     */
    public boolean select(int index) {
        // Only negative indices are rejected; the stored currentIndex is then read by paint, onKey
        // and the send task.
        if (index < 0) {
            return false;
        }

        currentIndex = index;

        GameCanvas.setState((byte) 99); // 跳转到计费点支付页面
        return true;
    }

    /**
     * 检查当前功能是否还未发送过短信
     *
     * @return 剩余条数等于总条数时返回true，否则返回false
     */
    private boolean isPaid() {
        // True while no message for this point has been confirmed yet, i.e. remaining still equals
        // the full count; paint switches to the progress text when it is false.
        return remaining[currentIndex] == prices[currentIndex] / unitPrices[currentIndex];
    }

    /**
     * 标志不为0时重置当前功能的剩余发送条数
     */
    static void applyFree() {
        // A non-zero flag restores the full count, so canSend and isLocked report true again for
        // this point.
        if (freeFlags[currentIndex] != 0) {
            remaining[currentIndex] = (byte) (prices[currentIndex] / unitPrices[currentIndex]);
        }
    }

    /**
     * 检查是否可以发送指定索引的功能
     *
     * @param index 功能索引
     * @return 如果可以发送返回true，否则返回false
     */
    static boolean canSend(int index) {
        // Demo mode blocks sending whatever the count.
        if (GameCanvas.demoMode) {
            return false;
        }
        return remaining[index] > 0;
    }

    /**
     * 检查指定功能是否还未开通（还没有成功发送完所需的短信）
     *
     * @param index 功能索引
     * @return 未开通返回true；演示模式下一律未开通
     */
    static boolean isLocked(int index) {
        return GameCanvas.demoMode || remaining[index] > 0;
    }

    /**
     * 开始发送功能相关的消息
     */
    private void startSending() {
        // Set before scheduling so paint shows the sending animation at once; the task later
        // replaces it with STATE_2 or STATE_3.
        state = STATE_1;
        Timer timer;
        // 计费点短信发送任务
        timer = new Timer();
        TimerTask task =
                new TimerTask() {
                    public void run() {
                        // A blank or whitespace-only number counts as a failure without any
                        // connection attempt.
                        if (numbers[currentIndex].trim().equals("")) {
                            state = STATE_3;
                        } else {
                            try {
                                String destination =
                                        "sms://" + numbers[currentIndex];
                                String messageText = messages[currentIndex];
                                MessageConnection connection =
                                        (MessageConnection) Connector.open(destination);
                                TextMessage textMessage =
                                        (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                                textMessage.setAddress(destination);
                                textMessage.setPayloadText(messageText);
                                connection.send(textMessage);
                                state = STATE_2;
                            } catch (Exception error) {
                                state = STATE_3;
                            }
                        }
                    }
                };
        // Zero delay runs the send at once on the Timer's own thread, so painting and key handling
        // are not held up by the network call.
        timer.schedule(task, 0);
        task = null;
    }

    /**
     * 绘制计费点支付界面
     *
     * @param startX 绘图起始X坐标
     * @param startY 绘图起始Y坐标
     * @param layer  层级
     */
    public void paint(int startX, int startY, int layer) {

        // 绘制背景矩形
        RenderCache.queueRect(startX, startY, 640, 360, true, (byte) 0x00, 0xff6600, layer);
        RenderCache.queueRect(startX, startY + 30, 640, 300, true, (byte) 0x00, 0x4380bc, layer);

        switch (state) {
            case STATE_0: {
                String message = prompts[currentIndex];

                /*
                 * 绘制计费点支付提示信息
                 */

                // 已发送过部分短信
                if (!isPaid()) {
                    // Example: price 6 at 2 each gives remain 3; with remaining 1, the text says 2
                    // were sent and asks whether to send the 3rd.
                    int remain = prices[currentIndex] / unitPrices[currentIndex];
                    message =
                            "您选择了["
                                    + names[currentIndex]
                                    + "]功能，需要花费"
                                    + prices[currentIndex]
                                    + "元，发送"
                                    + remain
                                    + "条短信, "
                                    + unitPrices[currentIndex]
                                    + "元/条（不含通讯费）。您已经发送了"
                                    + (remain - remaining[currentIndex])
                                    + "条短信，是否继续发送第"
                                    + (remain - remaining[currentIndex] + 1)
                                    + "条？";
                }

                BagScreen.drawWrappedText(message, startX + 320, startY + 40, 24, 0xffffff, layer, 10, (byte) 3);
                GameCanvas.instance.drawCornerLabels("订购", "确定", "返回", layer);
            }
            break;
            case STATE_1: {
                /*
                 * 计费点支付过程的提示动画(发送中)
                 */
                String message = "正在发送";
                // Cycles through 0 to 3 dots, each count held for two frames: frames 0-1 show
                // none, 2-3 one, 4-5 two, 6-7 three, then it repeats.
                int dotCount = GMIDlet.frameCount % 8 / 2;
                for (int i = 1; i <= dotCount; i++) {
                    message += ".";
                }
                BagScreen.drawWrappedText(message, startX + 320, startY + 180, 25, 0xffffff, layer, 10, (byte) 4);
            }
            break;
            case STATE_2: {
                /*
                 * 计费点支付过程的提示(发送成功)
                 */
                String message = "发送成功！";
                BagScreen.drawWrappedText(message, startX + 320, startY + 180, 25, 0xffffff, layer, 10, (byte) 4);
                // The success and failure screens show only the confirm label; any key then
                // advances through onKey.
                GameCanvas.drawSoftKeys("确定", "", layer);
            }
            break;
            case STATE_3: {
                /*
                 * 计费点支付过程的提示(发送失败)
                 */
                String message = "发送失败";
                BagScreen.drawWrappedText(message, startX + 320, startY + 180, 25, 0xffffff, layer, 10, (byte) 4);
                GameCanvas.drawSoftKeys("确定", "", layer);
            }
            break;
        }
    }

    /**
     * Fills a '|'-separated template with equipment values: after part i, replacement i is
     * appended while i is below four, so "A|B" gives A, name, B, fixed bonus. The equipment comes
     * from GameCanvas.previousState: 76 takes slot BagScreen.count of the selected party member,
     * and 78 takes the bag item at the equip cursor. Any other state leaves equipment null, and
     * building the replacements throws NullPointerException.
     */
    private String buildMessage(String template) {
        String[] parts = Script.split(template, "|");
        Equipment equipment = null;
        switch (GameCanvas.previousState) {
            case 76:
                BattleUnit character = GameEngine.roles[GameEngine.partyIds[BagScreen.selectedIndex2]];
                equipment = GameEngine.equipDefs[character.equipment[BagScreen.count][0]];
                break;
            case 78:
                short[] item = (short[]) GameEngine.items.elementAt(BagScreen.equipItems[BagScreen.equipCursor]);
                equipment = GameEngine.equipDefs[GameEngine.itemIndexOf(item[1])];
                break;
        }
        String result = "";
        // The fourth value is the distance of the fixed bonus from 9000: 7500 gives 1500, and 9300
        // gives 300.
        String[] replacements = new String[]{
                equipment.name,
                equipment.fixedDivineBonus() + "",
                equipment.levelDivineBonus() + "",
                Math.abs(9000 - equipment.fixedDivineBonus()) + ""
        };
        for (int i = 0; i < parts.length; i++) {
            result += parts[i];
            if (i < replacements.length) {
                result += replacements[i];
            }
        }
        return result;
    }

    /**
     * Same template filling as buildMessage, but for the ability at BagScreen.gridIndex of the
     * selected party member. Its values are the name, sumShortLevels over all levels,
     * sumShortLevels at the level stored in frameFlags for that ability, and the distance of the
     * full sum from 9000.
     */
    private String buildText(String template) {
        String[] parts = Script.split(template, "|");
        BattleUnit character = GameEngine.roles[GameEngine.partyIds[BagScreen.selectedIndex2]];
        AbilityData player = character.findActionById(BagScreen.gridIndex);
        int level = character.frameFlags[player.index];
        String result = "";
        String[] replacements = new String[]{
                player.name,
                player.sumShortLevels(player.levelCount) + "",
                player.sumShortLevels(level) + "",
                Math.abs(9000 - player.sumShortLevels(player.levelCount)) + ""
        };
        for (int i = 0; i < parts.length; i++) {
            result += parts[i];
            if (i < replacements.length) {
                result += replacements[i];
            }
        }
        return result;
    }

    /**
     * 处理按键事件
     *
     * @param keyCode 按键代码
     */
    public void onKey(int keyCode) {
        // STATE_1 has no case, so keys are ignored while a send is in progress.
        switch (state) {
            case STATE_0:
                switch (keyCode) {
                    // -7 leaves through cancelPurchase and -6 starts sending; other keys do nothing.
                    case -7:
                        GameCanvas.cancelPurchase(types[currentIndex]); // 返回
                        break;
                    case -6:
                        startSending(); // 开始发送计费短信
                        break;
                }
                break;
            case STATE_2:
                // Any key on the success screen confirms one message. With 3 required, the third
                // confirmation brings remaining to 0 and calls grantPurchase. Returning to STATE_0
                // makes the next prompt ask for the following message.
                remaining[currentIndex]--;
                if (remaining[currentIndex] <= 0) {
                    GameCanvas.grantPurchase(types[currentIndex]);
                }
                state = STATE_0;

                // Settings are saved after every confirmed message, not just the last one.
                SaveManager.saveSettings();
                break;
            case STATE_3:
                // A failed send cancels the purchase but leaves remaining untouched, so messages
                // already confirmed still count on the next attempt.
                GameCanvas.cancelPurchase(types[currentIndex]);
                state = STATE_0;
                break;
        }
    }
}
