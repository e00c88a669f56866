import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The data the start-up, the title and the pay page rest on, as the game's own readers load it
 * inside the emulator before the title shows: payPoint.txt (Config), gameInfo.txt
 * (BagScreen.loadGameInfo) and the sections of db.pak (PakLoader.loadDatabase).
 */
public class DataReadersTest {

    /**
     * Record classes may extend a base that declares "name"; getDeclaredField sees only one
     * class's own fields, so the topmost class below Object is used.
     */
    private static String name(Object record) throws Exception {
        Class<?> c = record.getClass();
        // A record that directly extends Object is read from its own class.
        while (c.getSuperclass() != Object.class) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField("name");
        f.setAccessible(true);
        return (String) f.get(record);
    }

    @Test
    public void payPointsHelpAboutDownloadTextsAndDatabaseSectionsAreReadInOrder() throws Exception {
        // toTitle returns only after the last load phase, so every reader below has run before any
        // field is read.
        GameHost.toTitle();

        // payPoint.txt: two header lines skipped; the message count is price / unit price.
        assertArrayEquals(new byte[] {10, 0, 6, 4, 2, 8, 30, 50}, (byte[]) GameHost.get("Config.types"));
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1, 1, 1, 1}, (byte[]) GameHost.get("Config.remaining"));
        assertEquals("10000", ((String[]) GameHost.get("Config.numbers"))[0]);
        assertEquals("ACTIVATE", ((String[]) GameHost.get("Config.messages"))[0]);
        assertEquals("满状态复活并获得1000金钱。需支付信息费2元，需发送1条短信，2元/条（不含通信费），是否发送？",
                ((String[]) GameHost.get("Config.prompts"))[4]);

        // gameInfo.txt: the lines between each block's opening and closing line.
        assertEquals(6, ((String[]) GameHost.get("BagScreen.helpLines")).length);
        assertArrayEquals(new String[] {"测试数据版本", "所有图片均为占位图，音乐为简短的占位音符。", "数据由 tools/MakeData.java 生成。"},
                (String[]) GameHost.get("BagScreen.aboutLines"));
        assertEquals(8, ((String[]) GameHost.get("GameCanvas.downloadTitles")).length);
        assertEquals("第八款游戏的简介。", ((String[]) GameHost.get("GameCanvas.downloadDescriptions"))[7]);

        // db.pak: every section is consumed exactly, so the last one ("crude") reads right too.
        assertEquals("金疮药", name(((Object[]) GameHost.get("GameEngine.itemDefs"))[0]));
        // These names sit between the item and equipment sections, so they read right only if the
        // item section was consumed to its exact end.
        assertArrayEquals(new String[] {"云天", "青青", "雪儿", "史莱姆", "野狼", "魔王"}, (String[]) GameHost.get("PakLoader.pakNames"));
        assertEquals("铁剑", name(((Object[]) GameHost.get("GameEngine.equipDefs"))[0]));
        assertEquals("拜见村长", ((String[][]) GameHost.get("MapLayer.texts"))[0][0]);
        assertEquals("村长的信", name(((Object[]) GameHost.get("GameEngine.otherDefs"))[0]));
        // The last section read, so a size off anywhere earlier in db.pak shows up here.
        Object[] crude = (Object[]) GameHost.get("GameEngine.crudeDefs");
        assertEquals(2, crude.length);
        assertEquals("兽皮", name(crude[1]));

        // A missing text resource reads as null.
        assertNull(GameHost.call("Clock.readResourceText", "/none.txt"));
    }
}
