import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into src/main/resources: text files, data paks, scenes,
 * placeholder images and tiny MIDI tunes. Run from the repository root:
 *
 *     java tools/MakeData.java
 *
 * Every value below is plain and may be changed here; then run the generator again. Byte
 * layouts follow the readers in src/main/java (PakLoader, GameEngine.load*, Clock, MapScene,
 * RenderCache, Config, BagScreen, Music). All numbers are big-endian (DataInputStream); a "str"
 * is a short byte length followed by UTF-8 bytes.
 */
public class MakeData {

    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws IOException {
        text("payPoint.txt", PAY_POINTS);
        text("gameInfo.txt", GAME_INFO);
        write("sp.png", png(160, 80, 0xFF9000));
        write("cp.png", png(160, 80, 0x202020));
        write("data/db.pak", database());
        write("data/skill.dat", skills());
        write("data/eftGroup.dat", effectGroups());
        write("data/Def_Obj.dat", decorationObjects());
        // Ids 0 to 46 and 32x32 match the effect image directory (highest index 46, 32x32).
        write("data/effect.pak", animationPak(range(0, 46), 32, 32, 1, 4, false));
        // One face entry with 42 frames and no motions; the face image directory holds only index
        // 0, 32x32.
        write("data/face.pak", animationPak(new int[] {0}, 32, 32, 42, 0, false));
        // 8 frames: GameEngine.drawBombSprite draws up to frame 7
        write("data/sprite.pak", animationPak(SPRITE_IDS, 16, 16, 8, 6, false));
        // Ids 0 to 5 are the FIGHTERS models and images/fighter.pak entries, 48x48. Anchor rows
        // are written only for fighters.
        write("data/fighter.pak", animationPak(range(0, 5), 48, 48, 40, 0, true));
        write("data/map.pak", maps());
        write("data/tileIndices.dat", tileIndices());
        write("data/deck.pak", deck());
        write("data/bomb.pak", bombs());
        write("scene/global.dat", globalData());
        write("scene/sPackage.dat", scenes());
        imagePaks();
        for (int track : MUSIC_TRACKS) {
            write("mid/" + track + ".mid", midi(track));
        }
        System.out.println("resources written to " + OUT);
    }

    // =========================================================================================
    // 1. Text files
    // =========================================================================================

    /**
     * Config.loadPayPoints: the first two lines are skipped; every other line is one pay point,
     * index = line number - 2: unitPrice#smsText#smsNumber#type#price#freeFlag#name#promptPrefix.
     * "type" is the reward code given to GameCanvas (grantPurchase/cancelPurchase), and each index
     * is the one the code sells: 0 the activation (elder, op 110; unlocks mall rows 1-2, the
     * battle's pay option, refining and the max pages), type 10 back to the map; 1 mall row 1,
     * double exp (BattleScene.sumExp) + 万能钥匙, type 0; 2 mall row 2, 9000 gold, type 6, bought
     * again and again (free flag 1); 3 mall row 3, sword flight, type 4; 4 the revive at a defeat,
     * type 2; 5 the battle's pay option, type 8; 6 artifact to max level, type 30; 7 skill to max
     * level, type 50. A free flag 0 is bought once.
     */
    static final String PAY_POINTS = String.join("\n",
            "# pay points: unitPrice#smsText#smsNumber#type#price#freeFlag#name#promptPrefix",
            "# (the first two lines are skipped by the reader)",
            "2#ACTIVATE#10000#10#4#0#正版激活#激活正版，开启全部功能。",
            "2#DOUBLEEXP#10000#0#2#0#双倍经验#开启两倍经验并获得万能钥匙。",
            "2#GOLD9000#10000#6#2#1#九千金钱#获得9000金钱。",
            "2#FLIGHT#10000#4#2#0#御剑飞行#开启御剑飞行功能。",
            "2#REVIVE#10000#2#2#1#满状态复活#满状态复活并获得1000金钱。",
            "2#GOLD1000#10000#8#2#1#战斗补给#获得1000金钱。",
            "2#ARTIFACT#10000#30#2#1#神器满级#将神器升至满级。",
            "2#SKILL#10000#50#2#1#技能满级#将技能升至满级。",
            "");

    /**
     * BagScreen.loadGameInfo: a line containing "<help", "<about", "<game", "<dis" or "<load"
     * opens a block, a line containing "/>" closes it; neither line is kept. game = titles of the
     * download page (one per /images/more.pak entry from 3 on), dis = their descriptions (same
     * count), load = text pages.
     */
    static final String GAME_INFO = String.join("\n",
            "<help",
            "方向键或2、4、6、8键行走，5键或确定键交谈、调查。",
            "左软键：打开菜单（状态、背包、技能、修真、任务、悬赏、系统）。",
            "右软键：打开聚宝轩商城。",
            "9键：任务列表。*键：区域缩略图。0键：御剑飞行。",
            "碰到地图上游荡的敌人会进入战斗。",
            "战斗中选择攻击、技能或道具，击败所有敌人即可获胜。",
            "/>",
            "<about",
            "测试数据版本",
            "所有图片均为占位图，音乐为简短的占位音符。",
            "数据由 tools/MakeData.java 生成。",
            "/>",
            "<game",
            "游戏一", "游戏二", "游戏三", "游戏四", "游戏五", "游戏六", "游戏七", "游戏八",
            "/>",
            "<dis",
            "第一款游戏的简介。", "第二款游戏的简介。", "第三款游戏的简介。", "第四款游戏的简介。",
            "第五款游戏的简介。", "第六款游戏的简介。", "第七款游戏的简介。", "第八款游戏的简介。",
            "/>",
            "<load",
            "载入中，请稍候……",
            "提示：记得经常保存游戏。",
            "提示：修真可以提升角色的能力。",
            "/>",
            "");

    // =========================================================================================
    // 2. Database /data/db.pak (PakLoader.loadDatabase): one PAK, sections read in this order
    // =========================================================================================

    static byte[] database() throws IOException {
        // Insertion order is the PAK entry order, which the loader reads in turn.
        Map<String, byte[]> sections = new LinkedHashMap<>();
        sections.put("consumable", consumables());
        sections.put("fighter", fighters());
        sections.put("formula", formulas());
        sections.put("equip", equipment());
        sections.put("talent", talents());
        sections.put("roleEquipType", roleEquipTypes());
        sections.put("task", tasks());
        sections.put("subTask", subTasks());
        sections.put("manual", manuals());
        sections.put("suit", suits());
        sections.put("thumbnail", thumbnails());
        sections.put("deity", deities());
        // "other" (item kind 3) and "crude" (item kind 2) follow GameEngine.loadOtherDefs /
        // loadCrudeDefs. loadCrudeDefs closes the stream, so "crude" comes last.
        sections.put("other", simpleItems(OTHER_ITEMS));
        sections.put("crude", simpleItems(CRUDE_ITEMS));
        return pak(sections);
    }

    /**
     * Props (item kind 0), GameEngine.loadItemDefs. Columns:
     * name, description, quality(0-5), typeId, targetType, usage, healPercent, healValue,
     * mpPercent, mpValue, buffValue, consumable(1 yes), effectId, animId, icon, tag.
     * typeId: 0 heal hp, 1 assist, 2 heal mp, 3 raise a stat (ids 18-23), 4 escape,
     * 5 material, 7 gift pack (the bag's pack tab lists typeIds 4, 6, 7 and the mall leaves 7 out;
     * the pack's own id 27-32 picks its level and rewards). usage: 0 never, 1 not in battle,
     * 2 only in battle, 3 always. Ids with a fixed meaning in the code: 18-23 stat items,
     * 24 时来运转, 25 key, 26 master key, 27-32 gift packs, 33 仙陨碎片 (exchange currency).
     */
    static final Object[][] PROPS = {
            // name, description, q, type, target, usage, hp%, hp, mp%, mp, buff, cons, eff, anim, icon, tag
            {"金疮药", "恢复少量生命。", 0, 0, 0, 3, 0, 50, 0, 0, 0, 1, 0, 0, 0, 0},
            {"回神丹", "恢复少量精神。", 0, 2, 0, 3, 0, 0, 0, 40, 0, 1, 0, 0, 1, 0},
            {"还魂丹", "复活一名同伴。", 1, 1, 0, 2, 50, 0, 0, 0, 0, 1, 0, 0, 2, 0},
            {"大还丹", "完全恢复生命。", 2, 0, 0, 3, 100, 0, 0, 0, 0, 1, 0, 0, 3, 0},
            {"清心散", "解除异常状态。", 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 4, 0},
            {"护身符", "提升防御。", 1, 1, 0, 2, 0, 0, 0, 0, 10, 1, 0, 0, 5, 0},
            {"烈酒", "恢复少量生命。", 0, 0, 0, 3, 0, 30, 0, 0, 0, 1, 0, 0, 6, 0},
            {"止血草", "恢复少量生命。", 0, 0, 0, 3, 0, 40, 0, 0, 0, 1, 0, 0, 7, 0},
            {"人参", "恢复生命。", 0, 0, 0, 3, 10, 20, 0, 0, 0, 1, 0, 0, 8, 0},
            {"灵芝", "恢复生命。", 1, 0, 0, 3, 20, 20, 0, 0, 0, 1, 0, 0, 9, 0},
            {"雪莲", "恢复精神。", 1, 2, 0, 3, 0, 0, 20, 20, 0, 1, 0, 0, 10, 0},
            {"何首乌", "恢复生命。", 0, 0, 0, 3, 0, 60, 0, 0, 0, 1, 0, 0, 11, 0},
            {"茯苓", "恢复精神。", 0, 2, 0, 3, 0, 0, 0, 30, 0, 1, 0, 0, 12, 0},
            {"当归", "恢复生命。", 0, 0, 0, 3, 0, 70, 0, 0, 0, 1, 0, 0, 13, 0},
            {"黄芪", "恢复生命。", 0, 0, 0, 3, 0, 80, 0, 0, 0, 1, 0, 0, 14, 0},
            {"甘草", "恢复精神。", 0, 2, 0, 3, 0, 0, 0, 50, 0, 1, 0, 0, 15, 0},
            {"枸杞", "恢复生命和精神。", 1, 0, 0, 3, 10, 0, 10, 0, 0, 1, 0, 0, 16, 0},
            {"鼓舞符", "战斗中提升怒气。", 1, 1, 0, 2, 0, 0, 0, 0, 30, 1, 0, 0, 17, 0},
            {"力量果", "永久提升攻击。", 2, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 18, 0},
            {"体魄果", "永久提升生命。", 2, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 19, 0},
            {"敏捷果", "永久提升速度。", 2, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 20, 0},
            {"智慧果", "永久提升智力。", 2, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 21, 0},
            {"幸运果", "永久提升幸运。", 2, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 22, 0},
            {"精神果", "永久提升精神。", 2, 3, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 23, 0},
            {"时来运转", "改变遇敌方式。", 3, 5, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 24, 0},
            {"钥匙", "打开一扇门。", 0, 5, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 25, 0},
            {"万能钥匙", "打开所有的门。", 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0},
            {"新手礼包", "打开获得礼物。", 1, 7, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 27, 0},
            {"十级礼包", "10级可打开。", 1, 7, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 28, 0},
            {"二十五级礼包", "25级可打开。", 2, 7, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 29, 0},
            {"三十五级礼包", "35级可打开。", 2, 7, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 30, 0},
            {"五十级礼包", "50级可打开。", 3, 7, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 31, 0},
            {"六十级礼包", "60级可打开。", 3, 7, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 32, 0},
            {"仙陨碎片", "可在兑换使处兑换装备。", 3, 5, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 33, 0},
            {"遁地符", "战斗中使用可以逃跑。", 1, 4, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 34, 0},
    };

    static byte[] consumables() throws IOException {
        Bin b = new Bin();
        b.s(PROPS.length);
        for (Object[] p : PROPS) {
            b.str((String) p[0]).str((String) p[1]);
            // Only hp value, mp value and (below) icon are shorts; every other column is one byte.
            // A byte column of 200 would go out as 0xC8, which readByte gives back as -56.
            b.b(i(p[2])).b(i(p[3])).b(i(p[4])).b(i(p[5])).b(i(p[6])).s(i(p[7])).b(i(p[8])).s(i(p[9]));
            b.b(i(p[10])).b(i(p[11])).b(i(p[12])).b(i(p[13])).s(i(p[14])).b(i(p[15]));
        }
        return b.bytes();
    }

    /**
     * Fighters, GameEngine.loadFighters. Ids 0-2 are the three heroes (the code treats side < 3
     * as a player hero), ids 3 and up are enemies. Columns: name, skills (skill ids; [0] is the
     * basic attack, enemies use [0..2]; skillPattern 2 also [3]), model (image and /data/fighter.pak entry), level, hp,
     * mp, defense, power, speed, intelligence x100, luck x100, element, exp (enemies: exp given),
     * money (enemies: gold given, BattleScene.sumMoney), drops ("null" or prop ids), skillPattern
     * (enemy AI pattern).
     */
    static final Object[][] FIGHTERS = {
            {"云天", "3,6,3", 0, 1, 200, 50, 10, 30, 10, 500, 500, 0, 0, 0, "null", 0},
            {"青青", "3,0,3", 1, 1, 160, 80, 8, 24, 12, 600, 500, 0, 0, 0, "null", 0},
            {"雪儿", "3,7,3", 2, 1, 180, 70, 9, 26, 11, 550, 600, 0, 0, 0, "null", 0},
            {"史莱姆", "4,4,4", 3, 1, 40, 0, 2, 12, 5, 100, 100, 0, 120, 10, "0", 1},
            {"野狼", "4,3,4", 4, 2, 60, 0, 4, 16, 9, 100, 200, 0, 30, 20, "7", 1},
            {"魔王", "3,4,5,7", 5, 3, 900, 100, 10, 80, 8, 300, 300, 0, 200, 100, "33", 2},
    };

    static byte[] fighters() throws IOException {
        Bin b = new Bin();
        b.s(FIGHTERS.length);
        for (Object[] f : FIGHTERS) {
            // Level and model are bytes, hp an int.
            b.str((String) f[0]).str((String) f[1]).b(i(f[2])).b(i(f[3])).i(i(f[4]));
            // Columns 5 to 10 are shorts: mp, defense, power, speed, intelligence and luck. The
            // last two are x100, so 500 stands for 5.00.
            for (int k = 5; k <= 10; k++) {
                b.s(i(f[k]));
            }
            // Element byte, exp int, money short, drops string, skill pattern byte.
            b.b(i(f[11])).i(i(f[12])).s(i(f[13])).str((String) f[14]).b(i(f[15]));
        }
        return b.bytes();
    }

    /** Per-level growth of each hero (row = hero): maxHp, maxMp, defense, power, speed, luck, intelligence. */
    static final int[][] FORMULAS = {
            {20, 5, 2, 3, 1, 1, 1},
            {16, 8, 2, 2, 1, 1, 2},
            {18, 7, 2, 3, 1, 2, 1},
    };

    static byte[] formulas() throws IOException {
        Bin b = new Bin();
        // Only the row count is written; the reader has to know each row is seven bytes.
        b.s(FORMULAS.length);
        for (int[] row : FORMULAS) {
            for (int v : row) {
                b.b(v);
            }
        }
        return b.bytes();
    }

    /**
     * Equipment (item kind 1), GameEngine.loadEquips; id = position. equipType: 0-3 swords,
     * 4-7 clothes, 8-11 helmets, 12-15 shoes, 16 jewelry, 17 artifact. The code needs ids up to
     * 111: ids 104-111 are the artifacts (Equipment.ID_BASE..ID_OFFSET_7, saved by level), and
     * every damaging hit reads id 107. The exchange (script op 2882) offers ids 17, 37, 39, 57, 59.
     * Columns: name, description, type, quality, level, atkLower, atkUpper, def, addHp, addMp,
     * miss, critical, imm, power, icon, upgradePrice, upgradeIndex (-1 none), tag, suit (0 none).
     */
    static final Object[][] NAMED_EQUIPMENT = {
            {0, "铁剑", "普通的铁剑。", 0, 0, 1, 10, 14, 0, 0, 0, 0, 0, 0, 0, 0, 100, 1, 0, 1},
            {1, "青钢剑", "锋利的青钢剑。", 1, 1, 3, 16, 22, 0, 0, 0, 0, 2, 0, 0, 1, 200, 17, 0, 0}, // the mall lists swords that can be enhanced
            {2, "布衣", "普通的布衣。", 4, 0, 1, 0, 0, 6, 10, 0, 0, 0, 0, 0, 2, 100, -1, 0, 1},
            {3, "皮甲", "结实的皮甲。", 5, 1, 3, 0, 0, 10, 20, 0, 0, 0, 0, 0, 3, 200, -1, 0, 0},
            {4, "布帽", "普通的布帽。", 8, 0, 1, 0, 0, 3, 0, 5, 0, 0, 0, 0, 4, 100, -1, 0, 0},
            {5, "皮盔", "结实的皮盔。", 9, 1, 3, 0, 0, 5, 0, 10, 0, 0, 0, 0, 5, 200, -1, 0, 0},
            {6, "布鞋", "轻便的布鞋。", 12, 0, 1, 0, 0, 2, 0, 0, 2, 0, 0, 0, 6, 100, -1, 0, 0},
            {7, "皮靴", "结实的皮靴。", 13, 1, 3, 0, 0, 4, 0, 0, 4, 0, 0, 0, 7, 200, -1, 0, 0},
            {8, "玉佩", "温润的玉佩。", 16, 1, 1, 0, 0, 0, 10, 10, 0, 1, 0, 0, 8, 100, -1, 0, 0},
            {9, "护身玉", "可以护身的美玉。", 16, 2, 5, 0, 0, 2, 20, 20, 0, 2, 0, 0, 9, 200, -1, 0, 0},
            {17, "仙剑·赤霄", "兑换所得的仙剑。", 2, 4, 85, 60, 80, 0, 0, 0, 0, 10, 0, 0, 10, 500, -1, 0, 0},
            {37, "仙衣·云裳", "兑换所得的仙衣。", 6, 4, 80, 0, 0, 40, 80, 0, 0, 0, 0, 0, 11, 500, -1, 0, 0},
            {39, "仙冠·紫金", "兑换所得的仙冠。", 10, 4, 80, 0, 0, 20, 0, 60, 0, 0, 0, 0, 12, 500, -1, 0, 0},
            {57, "仙履·凌波", "兑换所得的仙履。", 14, 4, 80, 0, 0, 15, 0, 0, 20, 0, 0, 0, 13, 500, -1, 0, 0},
            {59, "仙佩·琉璃", "兑换所得的仙佩。", 16, 4, 80, 0, 0, 0, 50, 50, 0, 5, 0, 0, 14, 500, -1, 0, 0},
    };

    /** Artifacts, ids 104..111 in order (type 17). Their phases are the deity rows below. */
    static final String[] ARTIFACTS = {"轩辕剑", "昊天塔", "伏羲琴", "神农鼎", "崆峒印", "昆仑镜", "女娲石", "东皇钟"};

    static final int EQUIP_COUNT = 112;

    static byte[] equipment() throws IOException {
        // Indexed by id, so a named row lands at its own id and the loop below fills every gap.
        Object[][] table = new Object[EQUIP_COUNT][];
        for (Object[] row : NAMED_EQUIPMENT) {
            table[i(row[0])] = row;
        }
        String[] typeNames = {"剑", "衣", "帽", "鞋", "饰"};
        int[] typeCodes = {0, 4, 8, 12, 16};
        for (int id = 0; id < EQUIP_COUNT; id++) {
            if (table[id] != null) {
                continue;
            }
            // Ids 104 to 111 take ARTIFACTS[0..7] and icons 20 to 27; the upgrade index is the
            // item's own id.
            if (id >= 104) {
                // artifact: type 17, enhance price 100; a positive upgrade index (its own id) lets
                // the menus refine it phase by phase (refineStage), a negative one would not
                table[id] = new Object[] {id, ARTIFACTS[id - 104], "上古神器，可以修炼升阶。", 17, 5, 1,
                        5, 10, 5, 20, 20, 0, 0, 0, 10, 20 + id - 104, 100, id, 0, 0};
            } else {
                // filler gear so that every id the code may name exists: one of the five kinds
                int k = id % 5;
                // k = id % 5 picks the kind: for example id 10 gives sword "练习剑10" (type 0, attack
                // 5-8) and id 11 clothes (type 4, defense 3). The icons are 40 to 44.
                table[id] = new Object[] {id, "练习" + typeNames[k] + id, "练习用的装备。", typeCodes[k], 0, 1,
                        k == 0 ? 5 : 0, k == 0 ? 8 : 0, k == 0 ? 0 : 3, 0, 0, 0, 0, 0, 0, 40 + k, 50, -1, 0, 0};
            }
        }
        Bin b = new Bin();
        // Column 0, the id, is never written: a row's id is its position, so the table must stay
        // in id order.
        b.s(EQUIP_COUNT);
        for (Object[] e : table) {
            b.str((String) e[1]).str((String) e[2]).b(i(e[3])).b(i(e[4])).b(i(e[5]));
            // Columns 6 to 12 as shorts: atkLower, atkUpper, def, addHp, addMp, miss, critical.
            for (int k = 6; k <= 12; k++) {
                b.s(i(e[k]));
            }
            // imm byte, then power, icon, upgradePrice and upgradeIndex as shorts (so -1 stays
            // -1), then tag and suit bytes.
            b.b(i(e[13])).s(i(e[14])).s(i(e[15])).s(i(e[16])).s(i(e[17])).b(i(e[18])).b(i(e[19]));
        }
        return b.bytes();
    }

    /**
     * Talents (the 修真 tree), GameEngine.loadTalents; a talent's id is its position. Columns:
     * name, description, kind, value, levelCount, then six csv lists (each "null", one value for
     * all levels, or levelCount values): baseValues (power per level), baseRates (hit chance),
     * growValues, growRates (turns), costValues (mp cost of the command skill per level),
     * limitValues (hero level needed per level); then five bytes.
     * kind 15 = battle command skill whose skill id is value; kinds 7-12 passive bonuses
     * (7 power/defense %, 8 speed, 9 maxHp, 10 maxMp, 11 luck, 12 intelligence). Talent 6 starts
     * at level 1 (every hero's first skill); the talent guide names talent 5 无双妙手.
     * The five bytes: [11] max level, [12] 99 (no prerequisite), [13] icon, [14] grade, [15] the
     * hero who may learn it (BattleUnit.buildActions reads it as priority; 3 = every hero).
     */
    static final Object[][] TALENTS = {
            {"聚灵", "提升智力。", 12, 0, 3, "2,4,6", "100", "0", "0", "0", "1,3,5", 3, 99, 5, 0, 3},
            {"强身", "提升生命上限。", 9, 0, 3, "20,40,60", "100", "0", "0", "0", "1,3,5", 3, 99, 1, 0, 3},
            {"疾风", "提升速度。", 8, 0, 3, "2,4,6", "100", "0", "0", "0", "1,3,5", 3, 99, 2, 0, 3},
            {"回春术", "习得技能回春术。", 15, 0, 3, "30,40,50", "100", "0", "0", "15,18,21", "1,3,5", 3, 99, 3, 0, 3},
            {"凝神", "提升精神上限。", 10, 0, 3, "10,20,30", "100", "0", "0", "0", "1,3,5", 3, 99, 4, 0, 3},
            {"无双妙手", "提升攻击与防御。", 7, 0, 3, "5,10,15", "100", "0", "0", "0", "1,3,5", 3, 99, 6, 0, 3},
            {"剑气斩", "习得技能剑气斩。", 15, 6, 3, "150,180,210", "100", "0", "0", "10,12,14", "1,3,5", 3, 99, 0, 0, 3},
            {"雷击", "习得技能雷击。", 15, 7, 3, "120,140,160", "100", "0", "0", "20,24,28", "1,3,5", 3, 99, 7, 0, 3},
    };

    static byte[] talents() throws IOException {
        Bin b = new Bin();
        b.s(TALENTS.length);
        for (Object[] t : TALENTS) {
            b.str((String) t[0]).str((String) t[1]).b(i(t[2])).b(i(t[3])).b(i(t[4]));
            // The six csv lists are strings, so "null" and one-value lists need no special length.
            for (int k = 5; k <= 10; k++) {
                b.str((String) t[k]);
            }
            for (int k = 11; k <= 15; k++) {
                b.b(i(t[k]));
            }
        }
        return b.bytes();
    }

    /** For each hero, the equipment types allowed in each of the 6 slots (weapon, clothes, helmet, shoes, jewelry, artifact). */
    static final String[] SLOT_TYPES = {"0,1,2,3", "4,5,6,7", "8,9,10,11", "12,13,14,15", "16", "17"};

    static byte[] roleEquipTypes() throws IOException {
        Bin b = new Bin();
        // Three heroes, each with the same six slot strings. Only the hero count is written; the
        // reader has to know there are six slots.
        b.s(3);
        for (int hero = 0; hero < 3; hero++) {
            for (String slot : SLOT_TYPES) {
                b.str(slot);
            }
        }
        return b.bytes();
    }

    /**
     * Tasks (MapLayer.loadTasks). Columns: name, description, kind, eventType, target id,
     * item code, count, money, exp, byte, items ("Null" or "code,amount,..."), byte.
     * Kind 0 tasks count as done as soon as they are given (script op 36 gives task 0). Kind 1
     * counts events (MapLayer.onEvent): eventType 0 a kill (target = fighter id), 1 a talk
     * (target = npc index), -1 either.
     */
    static final Object[][] TASKS = {
            {"拜见村长", "和村长说话，领取报酬。", 0, 0, 0, 0, 1, 100, 50, 0, "Null", 0},
            {"讨伐史莱姆", "打败一只史莱姆。", 1, 0, 3, 0, 1, 200, 80, 0, "Null", 0},
            // tasks 2 and 3 are not given by these scenes; the code reads task 3 (while it is
            // active, key 0 cannot start a sword flight)
            {"讨伐魔王", "打败后山的魔王。", 1, 0, 5, 0, 1, 500, 200, 0, "Null", 0},
            {"护送青青", "护送青青回村，途中不可御剑。", 0, 0, 0, 0, 1, 0, 0, 2, "Null", 0},
    };

    static byte[] tasks() throws IOException {
        Bin b = new Bin();
        b.s(TASKS.length);
        for (Object[] t : TASKS) {
            // eventType and target are shorts, so eventType -1 (either event) stays -1.
            b.str((String) t[0]).str((String) t[1]).b(i(t[2])).s(i(t[3])).s(i(t[4])).s(i(t[5]));
            // Count is a byte; money and exp are shorts, 32767 at most.
            b.b(i(t[6])).s(i(t[7])).s(i(t[8])).b(i(t[9])).str((String) t[10]).b(i(t[11]));
        }
        return b.bytes();
    }

    /**
     * Side quests (SubTask.load). Columns: name, description, visibility, status, npcId, mapId,
     * targetCount, rewardType, rewardValue (gold), rewardExp, requirements, rewards
     * ("Null" = none). Script op 52 accepts (result 0) and completes (result 1) quest 0.
     */
    static final Object[][] SUB_TASKS = {
            {"失落的钥匙", "帮村长找回后山的钥匙。", 1, 0, 1, 0, 1, 0, 300, 60, "Null", "Null"},
    };

    static byte[] subTasks() throws IOException {
        Bin b = new Bin();
        b.s(SUB_TASKS.length);
        for (Object[] t : SUB_TASKS) {
            b.str((String) t[0]).str((String) t[1]).b(i(t[2])).b(i(t[3])).s(i(t[4])).s(i(t[5])).s(i(t[6]));
            b.b(i(t[7])).s(i(t[8])).s(i(t[9])).str((String) t[10]).str((String) t[11]);
        }
        return b.bytes();
    }

    /**
     * Bounties (ItemDef.loadManuals): text, int value, short level, int time, targets csv, sides csv,
     * type. BattleScene.collectDrops claims one once on a win over the fighter whose id is level:
     * value gold, time exp, prop ids targets with counts sides.
     */
    static final Object[][] MANUALS = {
            {"悬赏：史莱姆", 100, 3, 0, "3", "3", 0},
            {"悬赏：魔王", 500, 5, 0, "5", "5", 0},
    };

    static byte[] manuals() throws IOException {
        Bin b = new Bin();
        b.s(MANUALS.length);
        for (Object[] m : MANUALS) {
            // value and time are ints, level a short. level is the fighter id the bounty is
            // claimed on.
            b.str((String) m[0]).i(i(m[1])).s(i(m[2])).i(i(m[3])).str((String) m[4]).str((String) m[5]).b(i(m[6]));
        }
        return b.bytes();
    }

    /**
     * Equipment sets (GameEngine.loadSuits): name, then three (attribute, value) pairs; pair k
     * applies with k+1 pieces worn. Attributes 1..8 = 精,神,怒,攻击,防御,闪避,暴击,抗性; 0 none.
     * Row 1 is the set of equipment with suit 1 (铁剑, 布衣); row 0 repeats it so that either
     * indexing (by suit or by suit - 1) finds a set.
     */
    static final Object[][] SUITS = {
            {"青云套装", 1, 30, 4, 5, 0, 0},
            {"青云套装", 1, 30, 4, 5, 0, 0},
    };

    static byte[] suits() throws IOException {
        Bin b = new Bin();
        b.s(SUITS.length);
        for (Object[] s : SUITS) {
            // Each attribute is a byte and each value a short.
            b.str((String) s[0]).b(i(s[1])).s(i(s[2])).b(i(s[3])).s(i(s[4])).b(i(s[5])).s(i(s[6]));
        }
        return b.bytes();
    }

    /** Area thumbnails (MapScene.loadThumbnails): stage ids csv, name, five bytes. */
    static final Object[][] THUMBNAILS = {
            {"0", "青云村", 0, 0, 0, 0, 1}, // cell (0,0) of layout 2 (MapScene.initGrid); arrow to the right
            {"23", "后山", 0, 0, 0, 1, 0},   // cell (0,1); arrow to the left
    };

    static byte[] thumbnails() throws IOException {
        Bin b = new Bin();
        b.s(THUMBNAILS.length);
        for (Object[] t : THUMBNAILS) {
            b.str((String) t[0]).str((String) t[1]);
            for (int k = 2; k <= 6; k++) {
                b.b(i(t[k]));
            }
        }
        return b.bytes();
    }

    /**
     * Deity (artifact phase) rows, GameEngine.loadDeities: type, name, value, level, grade.
     * Meaning (Deity.java): type = skill id granted at this phase (0 none), value = effect value
     * (bonus percent or odds), grade = icon frame. An artifact at phase p (0-2) reads row
     * equip.sockets + p. Three rows per artifact, in artifact order (ids 104-111); since no loader
     * sets sockets yet (0 for all), every artifact reads the first three rows until one does.
     */
    static final Object[][] DEITIES = deityRows();

    static Object[][] deityRows() {
        String[] phases = {"初阶", "中阶", "高阶"};
        // Eight artifacts times three phases: 24 rows.
        Object[][] rows = new Object[ARTIFACTS.length * 3][];
        for (int a = 0; a < ARTIFACTS.length; a++) {
            for (int p = 0; p < 3; p++) {
                // phase 0 grants no skill; phases 1 and 2 grant skill 5 (神威)
                rows[a * 3 + p] = new Object[] {p == 0 ? 0 : 5, ARTIFACTS[a] + "·" + phases[p], 10 * (p + 1), p, p};
            }
        }
        return rows;
    }

    static byte[] deities() throws IOException {
        Bin b = new Bin();
        b.s(DEITIES.length);
        for (Object[] d : DEITIES) {
            b.b(i(d[0])).str((String) d[1]).s(i(d[2])).b(i(d[3])).b(i(d[4]));
        }
        return b.bytes();
    }

    /** "other" items (kind 3, script op 39) and "crude" items (kind 2): name, icon, tag. */
    static final Object[][] OTHER_ITEMS = {{"村长的信", 60, 0}, {"神秘宝珠", 61, 0}};
    static final Object[][] CRUDE_ITEMS = {{"铁矿石", 62, 0}, {"兽皮", 63, 0}};

    static byte[] simpleItems(Object[][] items) throws IOException {
        Bin b = new Bin();
        b.s(items.length);
        for (Object[] it : items) {
            // icon short, tag byte.
            b.str((String) it[0]).s(i(it[1])).b(i(it[2]));
        }
        return b.bytes();
    }

    // =========================================================================================
    // 3. Skills /data/skill.dat (GameEngine.loadSkills) and effect groups
    // =========================================================================================

    /**
     * The 24 numeric attributes of each skill (Skill.frames), in the order Skill.init reads them:
     *  0 attackType (0 physical, 1 magic, 3 heal)  1 targetRange (0 self, 1 one ally, 4 one enemy,
     *  8 one fallen ally, 3 all allies, 5/6 two/three enemies, 7 all enemies, 9 everyone)  2 hitCount  3 effectType (3 heal %,
     *  4-7 restore, other damage; ids 0-2 take 4-7 from the refine level of artifact 104 in
     *  slot 5, GameEngine.skillTypeOf)  4 power (%)  5 targetType (0 enemy, 1 ally)  6 icon  7 element
     *  8 buffChance  9 buffTurns  10 status  11 mpCost  12 rageCost  13 hpCost
     *  14 lossTurn (1 = keeps the turn)  15 levelReq  16 hpFlat  17 mpPercent  18 mpFlat
     *  19 energyPercent  20 statusLevel  21 usage (0 never, 1 outside battle, 2 in battle,
     *  3 always)  22 tier  23 boostLevel.
     * The skill names table holds two strings per skill: name at 2*id, description at 2*id+1.
     * Every skill used in battle has usage 2 or 3. Ids the code names: 3 basic attack (fighters'
     * first skill), 5 deity skill, 36 the paid strike (BattleScene.autoSelect), 37 the template
     * an item in battle is built on (BattleScene.useItem). Ids 8-35 are unlearned fillers.
     */
    static final Object[][] SKILLS = skillRows();

    static Object[][] skillRows() {
        Object[][] named = {
            //                          0  1  2  3  4    5  6  7  8  9 10 11  12 13 14 15 16 17 18 19 20 21 22 23
            {"回春术", "恢复同伴生命。", new int[] {3, 1, 1, 3, 30, 1, 2, 0, 0, 0, 0, 15, 0, 0, 0, 1, 20, 0, 0, 0, 0, 3, 0, 0}},
            {"灵愈术", "恢复同伴，效果随神器变化。", new int[] {3, 1, 1, 4, 20, 1, 2, 0, 0, 0, 0, 10, 0, 0, 0, 1, 0, 20, 0, 20, 0, 3, 0, 0}},
            {"回元术", "恢复全体同伴，效果随神器变化。", new int[] {3, 3, 1, 4, 15, 1, 2, 0, 0, 0, 0, 25, 0, 0, 0, 1, 0, 15, 0, 10, 0, 3, 0, 0}},
            {"攻击", "普通攻击。", new int[] {0, 4, 1, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}},
            {"撕咬", "野兽的撕咬。", new int[] {0, 4, 1, 0, 110, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}},
            {"神威", "神器之力，攻击全体敌人。", new int[] {1, 7, 1, 0, 200, 0, 5, 0, 0, 0, 0, 0, 100, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}},
            {"剑气斩", "以剑气伤敌。", new int[] {0, 4, 1, 0, 150, 0, 1, 0, 0, 0, 0, 10, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}},
            {"雷击", "召唤天雷攻击全体敌人。", new int[] {1, 7, 1, 0, 120, 0, 3, 1, 0, 0, 0, 20, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}},
        };
        // 38 rows: the 8 named skills (ids 0-7), fillers 8-35, then 36 and 37.
        Object[][] rows = new Object[38][];
        System.arraycopy(named, 0, rows, 0, named.length);
        // Starts after the named rows, so adding a named skill shifts the first filler id.
        for (int id = named.length; id < 36; id++) {
            rows[id] = new Object[] {"秘技" + id, "尚未参悟的秘技。", new int[] {0, 4, 1, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}};
        }
        rows[36] = new Object[] {"天兵神降", "天兵助阵，攻击全体敌人。", new int[] {1, 7, 1, 0, 300, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 3, 0}};
        // The item template targets one ally (range 1) and restores (effect type 4).
        rows[37] = new Object[] {"道具", "使用道具。", new int[] {0, 1, 1, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0}};
        return rows;
    }

    /**
     * Battle script rows of a skill (BattleUnit.runScriptActions): [event, step, args...]. A row
     * runs when its step equals the unit's turn phase. 11 = hit (percent, crit), 23 = finish.
     * Parameters (all but the event code) are written as packed literals (Skill.decodeParam).
     */
    static final int[][] SKILL_SCRIPT = {{11, 3, 100, 0}, {23, 6}};

    static byte[] skills() throws IOException {
        Bin b = new Bin();
        b.s(SKILLS.length);
        for (int id = 0; id < SKILLS.length; id++) {
            int[] a = (int[]) SKILLS[id][2];
            // Each skill carries its own attribute count; all 24 are written here.
            b.s(a.length);
            for (int v : a) {
                b.s(v);
            }
            b.s(SKILL_SCRIPT.length);
            for (int[] row : SKILL_SCRIPT) {
                // The row length counts the event code too. The code goes out as it is and the
                // rest packed: {11, 3, 100, 0} gives 4, 11, 0xA003, 0xA064, 0xA000.
                b.s(row.length).s(row[0]);
                for (int k = 1; k < row.length; k++) {
                    b.s(lit(row[k]));
                }
            }
        }
        // Two strings per skill: 76 for 38 skills.
        b.s(2 * SKILLS.length);
        for (Object[] s : SKILLS) {
            b.str((String) s[0]).str((String) s[1]);
        }
        int[] expTable = {100, 200, 400, 800, 1600};
        b.s(expTable.length);
        for (int v : expTable) {
            b.i(v);
        }
        b.s(0); // learn table: none
        return b.bytes();
    }

    /** /data/eftGroup.dat: number of effect-group scripts (none are used by this data set). */
    static byte[] effectGroups() throws IOException {
        return new Bin().s(0).bytes();
    }

    /**
     * /data/Def_Obj.dat (decoration kinds): byte rows, byte cols, then shorts. Columns: object id,
     * deck image index (/images/deck.pak), layer (-1 back, 0 y-sorted, 1 top), dx, dy,
     * collision width, collision height.
     */
    static final int[][] DECORATION_KINDS = {
            {1, 0, 0, 0, 0, 16, 16}, // a tree, drawn with deck image 0, blocks one tile
    };

    static byte[] decorationObjects() throws IOException {
        Bin b = new Bin();
        // Row and column counts are bytes, and every row must have exactly 7 values.
        b.b(DECORATION_KINDS.length).b(7);
        for (int[] row : DECORATION_KINDS) {
            for (int v : row) {
                b.s(v);
            }
        }
        return b.bytes();
    }

    // =========================================================================================
    // 4. Animation records (PakLoader.readEntry): sprite, fighter, effect and face paks
    // =========================================================================================

    /**
     * Sprite ids: 0 player, 1-4 NPCs, 17 and 20 the wandering enemies of stage 23, 27-34 boss-page
     * sprites, 29 flight (always loaded).
     */
    static final int[] SPRITE_IDS = {0, 1, 2, 3, 4, 17, 20, 27, 28, 29, 30, 31, 32, 33, 34};

    /**
     * One record per id: 'c' one clip covering the whole w x h image, 'f' frameCount frames that
     * each draw that clip once, 'm' motions 0..motionCount-1 (2 frames each, 4 ticks, no offset)
     * or, for fighters, 'o' one anchor row per frame (x offset, mirrored x offset, 0, y offset).
     */
    static byte[] animationPak(int[] ids, int w, int h, int frameCount, int motionCount, boolean anchors) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int id : ids) {
            Bin b = new Bin();
            // 'c' and 'f' always, plus 'm' with motions and 'o' with anchors: sprites 3 blocks,
            // fighters 3, effects 3, the face 2.
            int blocks = 2 + (motionCount > 0 ? 1 : 0) + (anchors ? 1 : 0);
            b.b(blocks);
            // Block tags go out as a short char code. Only the low 8 bits of w and h are written.
            b.s('c').s(1).b(0).b(0).b(w).b(h);
            b.s('f').b(frameCount);
            for (int f = 0; f < frameCount; f++) {
                b.b(5).s(w).s(h).b(0).b(0).b(0).b(0).b(0); // 1 part: clip 0 at (0,0), no transform
            }
            if (motionCount > 0) {
                b.s('m').b(motionCount);
                for (int m = 0; m < motionCount; m++) {
                    b.b(m).b(2);
                    for (int f = 0; f < 2; f++) {
                        // With a single frame (effects), both motion frames are frame 0. The 4
                        // ticks are stored shifted left by two: 16.
                        b.b(f % frameCount).b(4 << 2).b(0).b(0).b(0).b(0).b(0);
                    }
                }
            }
            if (anchors) {
                b.s('o').s(frameCount);
                for (int f = 0; f < frameCount; f++) {
                    // Both x offsets are half the width (24 for 48-px fighters); the y offset is
                    // 0.
                    b.b(w / 2).b(w / 2).b(0).b(0);
                }
            }
            entries.put("" + id, b.bytes());
        }
        return pak(entries);
    }

    // =========================================================================================
    // 5. Maps, decorations, wandering enemies
    // =========================================================================================

    /** Map size in 16x16 tiles. Both maps: grass inside, a wall round the edge. */
    static final int MAP_COLS = 40, MAP_ROWS = 24;
    /** Tile names of the map's single layer, with their flags (bit 15 = walkable). */
    static final String[] TILE_NAMES = {"g", "w"};
    static final int[] TILE_FLAGS = {0x8000, 0};
    /** Map entries of /data/map.pak (numeric names: also the tileIndices.dat key). */
    static final String[] MAP_NAMES = {"1", "2"};

    static byte[] maps() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : MAP_NAMES) {
            Bin b = new Bin();
            b.b(1); // one layer
            // Only the low 8 bits of each dimension are written. 40 x 24 tiles of 16 px make a 640
            // x 384 px map.
            b.b(MAP_COLS).b(MAP_ROWS).b(16).b(16);
            for (int col = 0; col < MAP_COLS; col++) { // column-major
                for (int row = 0; row < MAP_ROWS; row++) {
                    // Edge cells get tile 1 (wall, no walk bit); the rest get tile 0 (grass).
                    boolean edge = col == 0 || row == 0 || col == MAP_COLS - 1 || row == MAP_ROWS - 1;
                    b.b(edge ? 1 : 0);
                }
            }
            b.s(TILE_NAMES.length);
            for (int k = 0; k < TILE_NAMES.length; k++) {
                byte[] n = TILE_NAMES[k].getBytes(StandardCharsets.US_ASCII);
                // The flag goes out as a short: 0x8000 as the bytes 80 00.
                b.b(n.length).raw(n).s(TILE_FLAGS[k]);
            }
            entries.put(name, b.bytes());
        }
        return pak(entries);
    }

    /** /data/tileIndices.dat: for each map id the positions of its tiles in /images/tile.pak. */
    static byte[] tileIndices() throws IOException {
        Bin b = new Bin();
        b.s(MAP_NAMES.length);
        // Cumulative end per map: map "1" ends at 2 and map "2" at 4. Both maps then list tile.pak
        // positions 0 and 1 (g, w).
        int end = 0;
        for (String name : MAP_NAMES) {
            end += TILE_NAMES.length;
            b.s(Integer.parseInt(name)).s(end);
        }
        for (String name : MAP_NAMES) {
            for (int k = 0; k < TILE_NAMES.length; k++) {
                b.s(k);
            }
        }
        return b.bytes();
    }

    /** /data/deck.pak: per scene resource key, decoration rows [object id, x, y, transform]. */
    static byte[] deck() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Keys are the scenes' resource keys: "0" the village, "1" the hill.
        entries.put("0", grid(new int[][] {{1, 256, 224, 0}}));
        entries.put("1", grid(new int[][] {{1, 160, 96, 0}}));
        return pak(entries);
    }

    /**
     * /data/bomb.pak: wandering enemies per stage ("00", "23"): [enemy group, x, y, direction].
     * The group indexes the scene's enemy groups; group 2 and up is a boss battle. On stages 21-24
     * they are drawn with sprites 17 and 20 (GameEngine.drawBombSprite), which the stage preloads.
     */
    static byte[] bombs() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("00", grid(new int[][] {{0, 400, 240, 3}}));
        // Group 1 (fighters 4 and 3) is an ordinary battle; group 2 (fighter 5) is a boss battle.
        entries.put("23", grid(new int[][] {{1, 224, 288, 1}, {2, 480, 176, 3}}));
        return pak(entries);
    }

    /** short rows; per row: byte length, shorts (PakLoader.loadEntryGrid). */
    static byte[] grid(int[][] rows) throws IOException {
        Bin b = new Bin();
        // Row count short, each row's length a byte, values shorts.
        b.s(rows.length);
        for (int[] row : rows) {
            b.b(row.length);
            for (int v : row) {
                b.s(v);
            }
        }
        return b.bytes();
    }

    // =========================================================================================
    // 6. Scenes and event scripts (Clock.loadGlobal / loadScene, EventScript)
    // =========================================================================================

    /**
     * /scene/global.dat: new-game state. Flags = [start stage, game speed (timer ms), current npc,
     * party (table of hero ids)]; values = one [name, level] row per hero (GameEngine.loadRoles).
     * No global event units.
     */
    static byte[] globalData() throws IOException {
        Script g = new Script();
        // Party table {0, 1}: 云天 and 青青. 雪儿 joins only through the elder's team change, which sets
        // {0, 1, 2}.
        short[] flags = {lit(0), lit(50), lit(0), g.table(0, 1)};
        short[][] values = {
                {g.str("云天"), lit(1)},
                {g.str("青青"), lit(1)},
                {g.str("雪儿"), lit(1)},
        };
        Bin b = new Bin();
        b.b(1).b(1).b(0);
        b.s(flags.length);
        for (short v : flags) {
            b.s(v);
        }
        b.s(values.length);
        for (short[] row : values) {
            b.s(row.length);
            for (short v : row) {
                b.s(v);
            }
        }
        // The tables come after the values, so the string indices the values hold are known by
        // then.
        g.writeTables(b);
        return b.bytes();
    }

    static byte[] scenes() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Entry names are stage ids; warps (op 97) and the config stage must use the same ids.
        entries.put("0", village());
        entries.put("23", hill());
        entries.put("74", realm());
        return pak(entries);
    }

    // Story flags (Script.events) used by the scenes. 2 menu, 12 mall, 33 mall row 3, 34 thumbnail,
    // 149 realm are read by the engine; 100 and up belong to these scripts.
    static final String[] OPEN_FEATURES = {"event[2]", "event[12]", "event[33]", "event[34]", "event[149]"};

    /**
     * Flag 16 opens sword flight (key 0). A unit of its own sets it once pay point 3 is paid
     * (point[3] is 1), on the stage where the player is; its flag keeps it from running again.
     */
    static void flightUnit(Script s) {
        s.unit(1, 16, "expression,point[3]=1", false);
        s.cmd(100, s.str("event[16]"), s.str("1"));
    }

    /** Stage 0: the village, with the start point, four NPCs and a path to stage 23. */
    static byte[] village() throws IOException {
        Script s = new Script();
        // Enemy groups "3;4,3;5": group 0 = [3], group 1 = [4, 3], group 2 = [5], the boss group
        // the hill's bomb row uses.
        s.config(0, "青云村", "1", "0", 2, 50, "3;4,3;5", null); // style 2: thumbnail layout 2
        // Start point (160, 176); the hill's ending warp returns here.
        s.npc("云天", 0, 160, 176, 2);   // npc 0: the player and start point
        s.npc("村长", 1, 128, 96, 2);    // npc 1: dialogue, task, side quest, team change
        s.npc("商人", 2, 224, 96, 2);    // npc 2: shop, buy and sell
        s.npc("兑换使", 3, 320, 96, 2);  // npc 3: exchange
        s.npc("武者", 4, 416, 96, 2);    // npc 4: scripted battle

        s.unit(0, -1, null, false); // kind 0: runs while the scene loads, opens the menus
        for (String flag : OPEN_FEATURES) {
            s.cmd(100, s.str(flag), s.str("1"));
        }
        s.cmd(11, lit(1), lit(-1), lit(false)); // op 11: the stage tune (town, /mid/1.mid), played again after battles
        s.cmd(11, lit(1), lit(-1), lit(true));  // and played at once

        flightUnit(s);

        s.unit(1, 100, null, false); // first visit: welcome and starting goods
        s.cmd(106, s.str("云天：这里是青云村。/左软键打开菜单，右软键打开聚宝轩。/去和村民们说说话吧。"));
        // op 2880: equipment ids / counts, prop ids / counts, gold; one result box lists them all
        s.cmd(2880, s.str("0/2/4/6/8/104"), s.str("1/1/1/1/1/1"), s.str("0/1/18/24/34"), s.str("5/3/1/1/1"), lit(1000));
        s.cmd(53, lit(9), lit(500));
        s.cmd(39, lit(9), lit(0), lit(1));
        // Set last, so flag 100 keeps this unit from running again.
        s.cmd(100, s.str("event[100]"), s.str("1"));

        s.unit(1, -1, "sprite,1", true); // the elder
        s.cmd(106, s.str("村长：年轻人，村里最近不太平。"));
        // Choices 0 to 4 follow the order of this list.
        s.cmd(102, lit(true), s.str("村长"), s.str("主线任务,支线任务,队伍变更,告辞,正版激活"));
        // Every 255 opens a block needing its condition, and every 254 closes one. The choice=0
        // block opens four and closes four below, so the counts must stay paired.
        s.cmd(255, s.cond("choice=0"));
        s.cmd(255, s.cond("task[0]=0"));
        s.cmd(106, s.str("村长：先来认识一下村子吧。/#B接受任务：拜见村长#A"));
        s.cmd(36, lit(0), lit(0));
        s.cmd(247);
        s.cmd(255, s.cond("task[0]=2")); // op 36 on a finished task hands it in (the task's money)
        s.cmd(106, s.str("村长：任务完成了，这是你的报酬。/#B接受任务：讨伐史莱姆#A"));
        s.cmd(36, lit(0), lit(0));
        s.cmd(41, lit(9), lit(0), lit(50));
        // Gives task 1 once task 0 has been handed in.
        s.cmd(36, lit(0), lit(1));
        s.cmd(247);
        s.cmd(255, s.cond("task[1]=2")); // the slime of the village was beaten
        s.cmd(106, s.str("村长：你打败了史莱姆，这是赏金。"));
        s.cmd(36, lit(0), lit(1));
        s.cmd(247);
        s.cmd(106, s.str("村长：多谢你了。"));
        s.cmd(254);
        s.cmd(254);
        s.cmd(254);
        s.cmd(254);
        s.cmd(255, s.cond("choice=1"));
        // event[102]: 0 not accepted, 1 accepted, 2 done.
        s.cmd(255, s.cond("event[102]=0"));
        s.cmd(106, s.str("村长：后山的钥匙丢了，帮我找找吧。/#B接受支线：失落的钥匙#A"));
        s.cmd(52, lit(0), lit(0));
        s.cmd(100, s.str("event[102]"), s.str("1"));
        s.cmd(247);
        s.cmd(255, s.cond("event[102]=1"));
        s.cmd(106, s.str("村长：你找回了钥匙！"));
        s.cmd(52, lit(1), lit(0));
        s.cmd(100, s.str("event[102]"), s.str("2"));
        s.cmd(247);
        s.cmd(106, s.str("村长：支线已经完成了。"));
        s.cmd(254);
        s.cmd(254);
        s.cmd(254);
        s.cmd(255, s.cond("choice=2"));
        s.cmd(106, s.str("雪儿加入了队伍！"));
        s.cmd(32, s.table(0, 1, 2));
        s.cmd(254);
        s.cmd(255, s.cond("choice=3"));
        s.cmd(106, s.str("村长：一路保重。"));
        s.cmd(254);
        s.cmd(255, s.cond("choice=4"));
        s.cmd(110, lit(0)); // the SMS pay page of pay point 0 (activation), when messages remain
        s.cmd(254);

        s.unit(1, -1, "sprite,2", true); // the merchant
        s.cmd(106, s.str("商人：客官要买点什么？"));
        s.cmd(102, lit(true), s.str("商人"), s.str("买装备,买道具,卖装备,卖道具"));
        s.cmd(255, s.cond("choice=0"));
        // Equipment ids 0 to 9, the named rows; every id listed must exist in the table.
        s.cmd(46, s.table(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        s.cmd(254);
        s.cmd(255, s.cond("choice=1"));
        // Prop ids from PROPS; 34 is 遁地符.
        s.cmd(47, s.table(0, 1, 3, 6, 8, 9, 10, 34));
        s.cmd(254);
        s.cmd(255, s.cond("choice=2"));
        s.cmd(48);
        s.cmd(254);
        s.cmd(255, s.cond("choice=3"));
        s.cmd(49);
        s.cmd(254);

        s.unit(1, -1, "sprite,3", true); // the exchange
        s.cmd(106, s.str("兑换使：五枚仙陨碎片可换一件仙器。"));
        s.cmd(255, s.cond("event[103]=0"));
        s.cmd(106, s.str("兑换使：初次见面，送你十枚碎片。"));
        // Ten of prop 33, the shards, as the line above says.
        s.cmd(37, lit(9), lit(33), lit(10));
        s.cmd(100, s.str("event[103]"), s.str("1"));
        s.cmd(254);
        s.cmd(2882);

        s.unit(1, -1, "sprite,4", true); // the guard: a scripted battle
        s.cmd(106, s.str("武者：想去后山，先赢过我的伙伴！"));
        s.cmd(102, lit(true), s.str("武者"), s.str("挑战,算了"));
        s.cmd(255, s.cond("choice=0"));
        // Fighter ids 4 and 3 agree with the names given beside them.
        s.cmd(33, lit(4), lit(100), lit(2), s.str("野狼"));
        s.cmd(33, lit(3), lit(100), lit(1), s.str("史莱姆"));
        s.cmd(34, lit(true), lit(false), NULL);
        s.cmd(254);

        s.unit(1, -1, "area,600,208,40,96", false); // east edge: go to stage 23 (x, bottom y, w, h; EventScript tests the anchor strictly inside)
        s.cmd(106, s.str("前往后山……"));
        // Arrives at (48, 176) facing 1, the hill's start point, outside the hill's west area (x
        // 16 to 32), so the path back does not fire at once.
        s.cmd(97, lit(23), lit(48), lit(176), lit(1));
        s.cmd(96, lit(0));
        return s.scene();
    }

    /**
     * Stage 23: the hill, with the boss, the ending NPC and a path back to stage 0. A new game+
     * gives back its shards when it first reaches this stage (GameEngine.afterLoad).
     */
    static byte[] hill() throws IOException {
        Script s = new Script();
        s.config(23, "后山", "2", "1", 2, 50, "3;4,3;5", null);
        s.npc("云天", 0, 48, 176, 1); // npc 0: the player
        s.npc("仙人", 1, 320, 96, 2); // npc 1: ends the story
        // Code 76 loads sprites: 27 for boss 0's page, 17 and 20 for the stage's wandering
        // enemies.
        s.preload.add(new short[] {76, 27, 17, 20}); // the boss page sprite of boss 0, the wandering enemies' sprites

        s.unit(0, -1, null, false);
        for (String flag : OPEN_FEATURES) {
            s.cmd(100, s.str(flag), s.str("1"));
        }
        s.cmd(11, lit(2), lit(-1), lit(false)); // the field tune, /mid/2.mid
        s.cmd(11, lit(2), lit(-1), lit(true));

        flightUnit(s);

        // Flag 104 makes the boss page show only on the first arrival.
        s.unit(1, 104, null, false);
        s.cmd(106, s.str("后山魔气冲天，魔王就在附近！"));
        s.cmd(8, lit(0), lit(0)); // op 8: the boss page (state 49) of boss 0
        s.cmd(100, s.str("event[104]"), s.str("1"));

        s.unit(1, -1, "sprite,1", true);
        s.cmd(106, s.str("仙人：你已历尽艰险。"));
        s.cmd(102, lit(true), s.str("仙人"), s.str("结束故事,再想想"));
        s.cmd(255, s.cond("choice=0"));
        s.cmd(106, s.str("仙人：魔王已除，天下太平。/——全剧终——"));
        s.cmd(100, s.str("event[199]"), s.str("1")); // story finished
        s.cmd(121); // the game is cleared: the fade of the warp below opens new game+ (state 16)
        s.cmd(97, lit(0), lit(160), lit(176), lit(2));
        s.cmd(96, lit(0));
        s.cmd(254);

        s.unit(1, -1, "area,16,160,16,48", false); // west edge: back to stage 0
        s.cmd(106, s.str("返回青云村……"));
        // x 576 lies west of the village's east area (x 600 to 640), so arriving does not send the
        // player straight back.
        s.cmd(97, lit(0), lit(576), lit(176), lit(3));
        s.cmd(96, lit(0));
        return s.scene();
    }

    /** Stage 74: the realm (key 7 enters it from any stage and leaves it again, PlayerActor). */
    static byte[] realm() throws IOException {
        Script s = new Script();
        s.config(74, "琼华幻境", "2", "1", 0, 50, "3;4,3;5", null);
        s.npc("云天", 0, 208, 208, 2); // npc 0: the player (key 7 places it at 200,200)

        s.unit(0, -1, null, false);
        for (String flag : OPEN_FEATURES) {
            s.cmd(100, s.str(flag), s.str("1"));
        }

        flightUnit(s);

        // Flag 105 shows the greeting once.
        s.unit(1, 105, null, false);
        s.cmd(106, s.str("这里是琼华幻境。/再按7键返回。"));
        s.cmd(100, s.str("event[105]"), s.str("1"));
        return s.scene();
    }

    /** Packed script values (Script.getType/getIndex): type << 13 | index. */
    static short lit(int n) {
        // Top three bits type, low 13 index: lit(5) = 0xA005 (type 5), lit(-3) = 0xC003 (type 6).
        // A magnitude above 8191 spills into the type bits.
        return (short) (n >= 0 ? 0xA000 | n : 0xC000 | -n);
    }

    static short lit(boolean b) {
        // Type 7, index 0 for true and 1 for false.
        return (short) (b ? 0xE000 : 0xE001);
    }

    /** Index 8191 reads as the string "null" or a null table. */
    static final short NULL = (short) 0x5FFF;

    /** Builds one scene (or the global file): its tables, NPC rows and event units. */
    static class Script {
        final List<String> strings = new ArrayList<>();
        final List<short[]> tables = new ArrayList<>();
        short[] config;
        final List<short[]> npcs = new ArrayList<>();
        // preload rows (Clock.runScripts): a code, then ids; 76 loads sprites
        final List<short[]> preload = new ArrayList<>();
        final List<short[]> headers = new ArrayList<>();
        final List<List<short[]>> units = new ArrayList<>();

        /** string (type 2) */
        short str(String text) {
            // Equal texts share one index; type 2 in the top bits. The index has 13 bits, so at
            // most 8192 strings fit.
            int k = strings.indexOf(text);
            if (k < 0) {
                strings.add(text);
                k = strings.size() - 1;
            }
            return (short) (0x4000 | k);
        }

        /** condition string (type 1) */
        short cond(String text) {
            // A condition shares the string table; only the type (1) differs.
            return (short) (0x2000 | (str(text) & 0x1FFF));
        }

        /** short table (type 3) */
        short table(int... values) {
            short[] t = new short[values.length];
            for (int k = 0; k < t.length; k++) {
                t[k] = (short) values[k];
            }
            // Each call adds a new table even when an equal one exists.
            tables.add(t);
            return (short) (0x6000 | (tables.size() - 1));
        }

        /**
         * Scene CONFIG (MapScene.applyConfig): stage id, title, map name (map.pak entry),
         * resource key (deck.pak entry), scene style, target-mode percent, enemy groups
         * ("a,b;c": groups of fighter ids), tags (null = none).
         */
        void config(int stage, String title, String map, String key, int style, int percent, String enemies, String tags) {
            config = new short[] {lit(stage), str(title), str(map), str(key), lit(style), lit(percent),
                    enemies == null ? NULL : str(enemies), tags == null ? NULL : str(tags)};
        }

        /** NPC row: name, visible, behavior, enabled, effectType, {sprite, x, y, w, h, direction}. */
        void npc(String name, int sprite, int x, int y, int direction) {
            // Every NPC is 16 x 16 and is visible, enabled and of behavior 0.
            npcs.add(new short[] {str(name), lit(true), lit(0), lit(true), lit(0), table(sprite, x, y, 16, 16, direction)});
        }

        /** Unit header: kind (0 main, 1 normal), flag index (-1 none), trigger (null = at once), needs FIRE. */
        void unit(int kind, int flag, String trigger, boolean fire) {
            headers.add(new short[] {lit(kind), lit(flag), trigger == null ? NULL : str(trigger), lit(fire)});
            units.add(new ArrayList<>());
        }

        void cmd(int op, short... args) {
            short[] c = new short[args.length + 1];
            c[0] = (short) op;
            System.arraycopy(args, 0, c, 1, args.length);
            // Appends to the latest unit, so unit() must come first; otherwise get(-1) throws.
            units.get(units.size() - 1).add(c);
        }

        byte[] scene() throws IOException {
            Bin b = new Bin();
            // The preload row count is one byte.
            b.b(preload.size());
            for (short[] row : preload) {
                b.b(row.length);
                for (short v : row) {
                    b.s(v);
                }
            }
            b.s(config.length);
            for (short v : config) {
                b.s(v);
            }
            b.s(npcs.size());
            for (short[] row : npcs) {
                b.s(row.length);
                for (short v : row) {
                    b.s(v);
                }
            }
            b.s(units.size());
            for (int u = 0; u < units.size(); u++) {
                b.s(headers.get(u).length);
                for (short v : headers.get(u)) {
                    b.s(v);
                }
                b.s(units.get(u).size());
                for (short[] c : units.get(u)) {
                    b.s(c.length);
                    for (short v : c) {
                        b.s(v);
                    }
                }
            }
            // Tables go last, after every unit, so all str, cond and table calls made while
            // building are included.
            writeTables(b);
            return b.bytes();
        }

        /** strings, ints (none), short tables */
        void writeTables(Bin b) throws IOException {
            b.s(strings.size());
            for (String t : strings) {
                b.str(t);
            }
            // The int table is always empty.
            b.s(0);
            b.s(tables.size());
            for (short[] t : tables) {
                b.s(t.length);
                for (short v : t) {
                    b.s(v);
                }
            }
        }
    }

    // =========================================================================================
    // 7. Placeholder images: /images/<dir>.pak (entry name = image index) and /images/tile.pak
    // =========================================================================================

    /** Directory, highest index, default size, colour. Every index 0..max gets an image. */
    static final Object[][] IMAGE_DIRS = {
            {"battle", 17, 64, 64, 0x8B4513},
            {"bg", 16, 64, 64, 0x4682B4},
            {"deck", 87, 16, 16, 0x228B22},
            {"effect", 46, 32, 32, 0xFFD700},
            {"head", 10, 64, 64, 0xDEB887},
            {"open", 9, 64, 64, 0x6A5ACD},
            {"other", 20, 64, 64, 0x708090},
            {"ui", 97, 64, 64, 0xB0C4DE},
            {"face", 0, 32, 32, 0xFFC0CB},
            {"more", 10, 64, 64, 0x9370DB},
    };

    /** Images whose size the drawing code depends on: dir, index, width, height. */
    static final int[][] IMAGE_SIZES = {
            {6, 0, 640, 360}, // open 0: title background
            {6, 1, 150, 240}, // open 1: the 8 title-menu labels, one 30-px row each
            {6, 3, 64, 94},   // open 3: title ornament sheet
            {0, 4, 640, 360}, // battle 4: battle background
            {7, 9, 640, 73},  // other 9: letterbox bar
            {7, 8, 640, 360}, // other 8: battle transition slash
            {7, 0, 120, 41},  // other 0: wandering enemy, 21x41 frames 20 px apart
            {9, 42, 200, 120}, // ui 42: dialogue box
            {9, 17, 136, 29}, // ui 17: two 68x29 banner corners
            {9, 67, 90, 47},  // ui 67: volume bars, 7 empty 7 px wide, then filled 6 px apart
            {9, 32, 144, 76}, // ui 32: system-menu tab labels, 4 rows of 19 px, plain and selected columns
            {9, 73, 128, 72}, // ui 73: mall-hub row labels, 4 rows of 18 px, plain and highlighted columns
            {1, 10, 640, 360}, // bg 10: battle title background
    };

    static final int[] DIR_INDEX = {0, 1, 2, 3, 5, 6, 7, 9, 10, 11}; // RenderCache.dirNames order of IMAGE_DIRS

    static void imagePaks() throws IOException {
        for (int d = 0; d < IMAGE_DIRS.length; d++) {
            Object[] dir = IMAGE_DIRS[d];
            Map<String, byte[]> entries = new LinkedHashMap<>();
            // Inclusive: deck, for example, gets indices 0 to 87, 88 images.
            for (int idx = 0; idx <= i(dir[1]); idx++) {
                int w = i(dir[2]), h = i(dir[3]);
                for (int[] size : IMAGE_SIZES) {
                    // IMAGE_SIZES names RenderCache directory numbers, not positions in
                    // IMAGE_DIRS: "ui" sits at position 7 but is number 9.
                    if (size[0] == DIR_INDEX[d] && size[1] == idx) {
                        w = size[2];
                        h = size[3];
                    }
                }
                entries.put("" + idx, png(w, h, i(dir[4])));
            }
            write("images/" + dir[0] + ".pak", pak(entries));
        }
        Map<String, byte[]> sprites = new LinkedHashMap<>();
        for (int id : SPRITE_IDS) {
            sprites.put("" + id, png(16, 16, id == 0 ? 0x0000FF : 0xFF4500));
        }
        write("images/sprite.pak", pak(sprites));
        Map<String, byte[]> fighters = new LinkedHashMap<>();
        for (int id = 0; id <= 5; id++) {
            fighters.put("" + id, png(48, 48, id < 3 ? 0x1E90FF : 0xDC143C));
        }
        write("images/fighter.pak", pak(fighters));
        Map<String, byte[]> tiles = new LinkedHashMap<>();
        // The names and order follow TILE_NAMES, and tileIndices.dat refers to positions 0 and 1.
        tiles.put("g", png(16, 16, 0x7CFC00));
        tiles.put("w", png(16, 16, 0x696969));
        write("images/tile.pak", pak(tiles));
    }

    /** A solid w x h PNG with a darker one-pixel border. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb).darker());
        // The darker fill shows only as the border once the inner rectangle covers the rest. Below
        // 2 px wide or high there is no inner fill.
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb));
        g.fillRect(1, 1, w - 2, h - 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // =========================================================================================
    // 8. Music: /mid/N.mid for every track the code plays
    // =========================================================================================

    /** 0 title and map, 1 town, 2 field, 3 dungeon, 4 battle, 5 boss, 8 victory, 9 defeat (6, 7 spare). */
    static final int[] MUSIC_TRACKS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /** A format-0 MIDI file with one quiet note (pitch 60 + track), one beat long. */
    static byte[] midi(int track) throws IOException {
        Bin t = new Bin();
        // Each event starts with its delta time, here 0.
        t.raw(new byte[] {0, (byte) 0xC0, 0});                     // program change: piano
        t.raw(new byte[] {0, (byte) 0x90, (byte) (60 + track), 40}); // note on
        // Delta 0x60 = 96 ticks, the division written in the header: one quarter note. It fits a
        // one-byte variable-length value because it is under 0x80.
        t.raw(new byte[] {0x60, (byte) 0x80, (byte) (60 + track), 0}); // note off after 96 ticks
        t.raw(new byte[] {0, (byte) 0xFF, 0x2F, 0});               // end of track
        byte[] events = t.bytes();
        Bin b = new Bin();
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        b.raw("MThd".getBytes(StandardCharsets.US_ASCII)).i(6).s(0).s(1).s(96);
        // The track length counts only the event bytes.
        b.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).i(events.length).raw(events);
        return b.bytes();
    }

    // =========================================================================================
    // Containers and helpers
    // =========================================================================================

    /**
     * PAK (PakLoader.readHeader): short 'A', short count, count x (u8 length + UTF-8 name),
     * count x int cumulative end offset, then the entries back to back.
     */
    static byte[] pak(Map<String, byte[]> entries) throws IOException {
        Bin b = new Bin();
        // 'A' goes out as the short 0x0041.
        b.s('A').s(entries.size());
        for (String name : entries.keySet()) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            // The name length is one byte, so a UTF-8 name must stay under 256 bytes.
            b.b(n.length).raw(n);
        }
        int end = 0;
        for (byte[] data : entries.values()) {
            // Cumulative ends: entries of 10 and 6 bytes give 10 and 16.
            end += data.length;
            b.i(end);
        }
        for (byte[] data : entries.values()) {
            b.raw(data);
        }
        return b.bytes();
    }

    static int[] range(int from, int to) {
        // Both ends inclusive: range(0, 46) has 47 ids.
        int[] r = new int[to - from + 1];
        for (int k = 0; k < r.length; k++) {
            r[k] = from + k;
        }
        return r;
    }

    static int i(Object o) {
        // Throws ClassCastException for a cell that is not a number, such as a misplaced string.
        return ((Number) o).intValue();
    }

    static void text(String name, String content) throws IOException {
        write(name, content.getBytes(StandardCharsets.UTF_8));
    }

    static void write(String name, byte[] data) throws IOException {
        Path p = OUT.resolve(name);
        // Creates missing folders, so a fresh checkout needs none made by hand.
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Big-endian writer (the counterpart of DataInputStream). */
    static class Bin {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(out);

        Bin b(int v) throws IOException {
            // Keeps only the low 8 bits.
            d.writeByte(v);
            return this;
        }

        Bin s(int v) throws IOException {
            // Keeps only the low 16 bits.
            d.writeShort(v);
            return this;
        }

        Bin i(int v) throws IOException {
            d.writeInt(v);
            return this;
        }

        /** short byte length + UTF-8 */
        Bin str(String text) throws IOException {
            byte[] u = text.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the char count: "云天" is 6 bytes.
            d.writeShort(u.length);
            d.write(u);
            return this;
        }

        Bin raw(byte[] data) throws IOException {
            d.write(data);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
