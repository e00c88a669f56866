/*
 * Static menu code for the command bar and the screens it opens: item pickers, the four-tab bag,
 * hero equipment with enhancement, skills, talents, task and scene lists, options, save slots, buy
 * and sell quantity boxes, and text and scrollbar helpers. Draw methods queue work in RenderCache,
 * placed from MapScene.viewX/viewY plus offsetX/offsetY. Key handlers take -7 (back), -5/-6
 * (confirm) and -1..-4 (movement); touch handlers select a cell on the first tap and send -5 on a
 * second. setItems/setExtraItems install itemList with bagSlots and equipItems, and show* methods
 * fill detailLines, which must happen before the matching screen draws.
 */
import java.util.Vector;

public class BagScreen {
    // Set by GameCanvas (state timer, banner slide, save/load mode) and BattleScene (list reset);
    // no menu code reads them.
    static int menuTimer;
    static int bannerOffset;
    static int bannerState;
    static int saveLoadMode;
    static int clearCount;
    static int lastScreen;
    /**
     * The menu panel is 360 by 240 pixels; the draw methods hard-code half of this width (180) to
     * centre titles and 240 to reach the bottom edge instead of reading these constants.
     */
    static final int panelWidth = 360;
    static final int panelHeight = 240;
    static final int ROW_HEIGHT = 40;
    /**
     * This colour value is also passed as the highlight text colour in drawPotionIcon,
     * drawWeaponIcon and drawCard.
     */
    static final int colorFill = 12309122;
    static final int stateNone = 0;
    /**
     * Read once when the class is initialised, so GameCanvas.fontHeight must already hold its
     * final value by then. drawItemGrid and the help and about screens use it as the row pitch.
     */
    static final int cellSize = GameCanvas.fontHeight;
    static final int PANEL_BORDER = 5;
    static final int ROW_MAX = 5;
    static final int COLUMN_MAX = 3;
    static final byte anchorTab = 3;
    static final byte anchorRow = 6;
    static final byte TYPE_BAG = 2;
    static final byte typeEquip = 3;
    static final byte typeGem = 2;
    static final byte typeProp = 1;
    static final int barWidth = 170;
    static final int barHeight = 170;
    /**
     * Every draw method adds offsetX/offsetY to the MapScene view origin, while the touch handlers
     * use literal screen rectangles, so changing these moves what is drawn without moving the hit
     * areas.
     */
    static int offsetX = 140;
    static int offsetY = 60;
    /**
     * Selected tab of the seven-tab command bar. drawTabIcons highlights it, handleTabClick and
     * the -4/-3 keys move it, and onTabAction(-5) opens the screen for it.
     */
    static int lastCommand = 0;
    /**
     * Maps a command-bar tab position to the frame column drawn by drawTab; positions 5 and 6
     * swap, so tab 5 shows frame 6 and tab 6 shows frame 5.
     */
    static byte[] slotOrder = {0, 1, 2, 3, 4, 6, 5};
    static byte[] animFrames = {0, 1, 2, 1};
    /**
     * Each entry picks an 18-pixel label row in image 73 for drawSideTabs; its length (4) is also
     * the row count that onListAction wraps over.
     */
    static byte[] tabOrder = {0, 1, 2, 3};
    static int pageIndex = 0;
    static int selectedOption = 0;
    /**
     * Game states entered by onSlotAction(-5), indexed by selectedOption. State 90 is the one
     * whose info text is rebuilt with updateDetail instead of showItemInfo.
     */
    static byte[] optionStates = {87, 88, 89, 90};
    static int equipCapacity;
    /**
     * Labels indexed by the equipment slot number count (0..5) when drawItemList titles the equip
     * picker.
     */
    static String[] categoryNames = {"\u6b66\u5668", "\u94e0\u7532", "\u978b\u5b50", "\u8170\u5e26", "\u9970\u54c1", "\u795e\u5668"};
    /**
     * Three groups of three {x, y, width, height} source rectangles; slotRects further down holds
     * the same numbers and is the copy drawEquipmentSlots reads.
     */
    static int[][][] heroFrames = {{{0, 0, 21, 39}, {21, 0, 19, 39}, {40, 0, 19, 39}},
            {{128, 0, 21, 39}, {149, 0, 19, 39}, {168, 0, 19, 39}},
            {{59, 0, 23, 39}, {83, 0, 23, 39}, {105, 0, 23, 39}}};
    static byte[] walkCycle = {0, 1, 0, 2};
    static String[] heroIntros = {"\u4e0a\u53e4\u9752\u5e1d\u8f6c\u4e16\uff0c\u4e3a\u4eba\u5b64\u50b2\uff0c\u4e0d\u5c51\u540d\u5229\uff0c\u4ed9\u529b",
            "\u4ed9\u743c\u5bab\u5f1f\u5b50\uff0c\u6027\u683c\u7565\u663e\u8f6f\u5f31\uff0c\u5584\u826f\u53ef\u4eb2\uff0c\u4ed9\u529b",
            "\u897f\u7476\u8f6c\u4e16\uff0c\u4e3a\u4eba\u806a\u660e\u673a\u8b66\uff0c\u505a\u4e8b\u6709\u6761\u7406\uff0c\u4ed9\u529b"};
    static int cursorX = 0;
    /**
     * Current bag tab 0..3, or -1 while the bag is closed. drawMainFrame skips its lower info box
     * for tabs 1 to 3, and the item-use handlers rebuild the list with the filter of this tab.
     */
    static int activePage = -1;
    /**
     * Horizontal marquee offset shared by drawScrollingText and drawScrollingLines; a held key
     * resets it to 0.
     */
    static int marqueeOffset = 0;
    static byte blinkState = 0;
    static byte[] iconOrder = {1, 0, 2, 3};
    /**
     * Index of the first visible row in lists scrolled with selectedIndex; setItems resets it to 0
     * or clamps it against the new list length.
     */
    static int firstVisible;
    static int scrollOffset = 0;
    static int tickCount = 0;
    static int hoverIndex = -1;
    static byte[][] frameRects = {{0, 0, 16, 16}, {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 48, 16, 16},
            {0, 32, 16, 16}, {0, 32, 16, 16}, {0, 32, 16, 16}};
    /**
     * The main cursor shared by most grids and lists here. Each screen reads it with its own page
     * size (40, 32, 20, 10, 6 columns, 3 rows), so handlers reset it to 0 when leaving a screen so
     * the next one starts in range.
     */
    static int gridIndex = 0;
    /**
     * Rows 0..3 are 26x26 source rectangles in image 44 selected by an ability's kindCode.
     * drawSkillPanel rewrites element 0 of a row every frame to 0 or 26, choosing between the two
     * icon columns.
     */
    static byte[][] cellFrames = {{26, 0, 26, 26}, {26, 26, 26, 26}, {26, 52, 26, 26}, {26, 78, 26, 26}, {0, 0, 16, 16},
            {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
    static int pageCount = 0;
    /**
     * Row cursor (0 or 1) of the two-row choice boxes drawn by drawLevelDialog and
     * drawChoiceDialog; handleCommand also checks it in states 76 and 78.
     */
    static int entryCount = 0;
    static int clickCount = 0;
    /**
     * Passed to MapLayer.findTasks when the task tab opens; showCharacterHint shows its bubble
     * only while this is 0.
     */
    static int hintShown = 0;
    static byte[] skillIcons = {4, 5};
    /**
     * Scroll position, in rows, of the task detail list and of the scene reward box; the back key
     * resets it to 0.
     */
    static int animFrame = 0;
    static int scrollY = 0;
    static String[] messageLines;
    static char[][] nameChars = new char[2][];
    static byte textRows = 9;
    static byte textStart = 0;
    static int timerStart;
    static int timerEnd;
    static boolean paused;
    static int countdown;
    static boolean showTip = false;
    static int maxValue = 100;
    static boolean dirty;
    static int targetX;
    static int targetY;
    static int moveStep;
    static int moveCount;
    static boolean moving;
    static int dragX;
    static int dragY;
    static final byte MAX_LINES = 5;
    static byte lineIndex = 0;
    static boolean locked;
    static byte levelStep = 2;
    static byte minLevel = 1;
    static byte growthRate = 2;
    static byte maxLevel = 7;
    static byte[] unlockLevels = {1};
    static byte attackGain = 2;
    static byte defenseGain = 1;
    static byte healthGain = 30;
    static byte speedGain = 2;
    static byte critGain = 6;
    static byte dodgeGain = 1;
    static byte hitGain = 2;
    static byte magicGain = 1;
    static byte luckGain = 1;
    static int baseCost = 25;
    static int costStep = 50;
    static int maxCost = 50;
    static int costTiers = 4;
    static final byte MODE_IDLE = 0;
    static final byte MODE_SELECT = 1;
    static final byte MODE_CONFIRM = 2;
    static final byte MODE_RESULT = 3;
    static final byte MODE_EXIT = 4;
    static int borderColor = 9395758;
    static boolean listReady;
    static int listPage;
    /**
     * Vector of short[] entries. Element 1 is an item code that GameEngine.itemIndexOf and
     * itemKindOf decode and element 2 is the stack count; bagSlots and equipItems both hold
     * positions into this one Vector.
     */
    static Vector itemList;
    /**
     * Positions in itemList of the entries of the current list, in display order. gridIndex or
     * selectedIndex index this array, and a cursor equal to or past its length means an empty
     * cell.
     */
    static short[] bagSlots;
    static short[] filterSlots;
    /**
     * Cursor of the lists scrolled with firstVisible (buy, sell and skill lists); onGridAction
     * also copies gridIndex here before opening the quantity box.
     */
    static int selectedIndex;
    static int listTop;
    static int listCount;
    static short[] sortedSlots;
    static int colorHighlight = 16711422;
    static int colorShadow = 12944203;
    static char[][] titleChars = new char[2][];
    static final byte LINE_SPACING = 20;
    static final byte TEXT_HEIGHT = 17;
    static byte marginX = 4;
    static byte tipIndex;
    static int tipX;
    static int tipY;
    static int lastX = 0;
    static int animPhase = 0;
    static int scrollStep = 0;
    static byte barInset = 4;
    static byte barOffset = 4;
    static final byte PAGE_LIST = 0;
    static final byte PAGE_DETAIL = 1;
    static final byte PAGE_EQUIP = 2;
    static final byte PAGE_FORGE = 3;
    static final byte PAGE_TALENT = 4;
    static final byte PAGE_BATTLE = 5;
    static String[] optionLabels;
    static String[] optionHints;
    static short[][] slotTable;
    static int slotCount;
    static byte[] gemKinds = {6, 7, 8};
    /**
     * Copied from GameCanvas.fontHeight at class initialisation, like cellSize.
     */
    static int lineHeight = GameCanvas.fontHeight;
    static byte forgeState = 0;
    static final byte FORGE_IDLE = 0;
    static final byte FORGE_PICK = 1;
    static final byte FORGE_DONE = 2;
    static byte forgeEquip = -1;
    static byte forgeGem = -1;
    /**
     * One array of lines per tutorial id; each line uses '#' followed by a colour letter to switch
     * colour. showTutorialText shows one line per step and ends the tutorial after the last.
     */
    static String[][] helpPages = {{"\u8fd9\u91cc\u662f#C\u4fee\u771f#A\u754c\u9762\u3002",
            "\u5347\u7ea7\u8fd9\u91cc\u7684\u5929\u8d4b\u6811\uff0c\u53ef\u4ee5\u83b7\u5f97#C\u65b0\u6280\u80fd#A\u6216#C\u63d0\u5347\u4eba\u7269\u5c5e\u6027#A\u3002",
            "\u56fe\u6807\u5448#C\u7070\u8272#A\u65f6\uff0c\u8868\u793a#C\u672a\u8fbe\u5230#A\u4f7f\u7528\u8981\u6c42\uff0c\u5982\u524d\u7f6e\u5929\u8d4b\u7b49\u7ea7\u6216\u4eba\u7269\u7b49\u7ea7\u8fc7\u4f4e\u3002",
            "\u56fe\u6807\u5448#C\u5f69\u8272#A\u65f6\uff0c\u8868\u793a\u53ef\u4ee5\u4f7f\u7528#C\u91d1\u94b1#A\u63d0\u5347\u5929\u8d4b\u3002",
            "\u5929\u8d4b\u53f3\u8fb9\u7684\u56fe\u6807\u8868\u793a\u8be5\u5929\u8d4b\u7684#C\u5f53\u524d\u7b49\u7ea7#A\u3002",
            "\u9009\u4e2d\u56fe\u6807\u5373\u53ef\u5347\u7ea7\u5929\u8d4b\u3002"},
            {"\u6e38\u620f\u4e2d\u6240\u6709\u7684\u88c5\u5907\u90fd\u53ef\u4ee5\u7ecf\u8fc7#B\u953b\u9020#A\u53d8\u5f97\u66f4\u4e3a\u5f3a\u5927\u3002",
            "\u9009\u7528\u4e0d\u540c\u7684\u7cbe\u9b44\u53ef\u4ee5\u6253\u9020\u51fa\u5b8c\u5168#B\u4e2a\u6027\u5316#A\u7684\u88c5\u5907\u3002",
            "\u4e0a\u8fb9\u7684\u7a7a\u683c\u653e\u5165#B\u9700\u6253\u9020\u7684\u88c5\u5907#A\u3002",
            "\u88c5\u5907\u5fc5\u987b\u5148\u8fdb\u884c#B\u5378\u8f7d#A\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
            "\u4e0b\u8fb9\u7684\u7a7a\u683c\u653e\u5165#B\u7cbe\u9b44#A\u3002",
            "\u88c5\u5907\u5fc5\u987b\u4e0e\u7cbe\u9b44\u7684\u7c7b\u578b\u76f8\u540c\uff0c\u5982#B\u6b66\u5668#A\u53ea\u80fd\u9644\u9b42\u589e\u52a0#B\u653b\u51fb#A\u548c#B\u66b4\u51fb#A\u7684\u7cbe\u9b44\uff0c\u4e0d\u80fd\u9644\u9b42#B\u9632\u5fa1#A\u7b49\u5176\u5b83\u7c7b\u7684\u7cbe\u9b44\u3002",
            "\u953b\u9020\u88c5\u5907#B\u4e0d\u4f1a\u5931\u8d25#A\uff0c\u4f46\u4f1a#B\u6263\u9664\u88c5\u5907\u8574\u7075#A\uff0c\u8574\u7075\u4e3a#B\u201c0\u201d#A\u7684\u88c5\u5907#B\u65e0\u6cd5\u518d\u6b21\u953b\u9020#A\u3002"},
            {"\u8fd9\u91cc\u662f\u5f53\u524d\u884c\u52a8\u7684\u961f\u4f0d\u3002",
            "#C\u4ece\u53f3\u5f80\u5de6#A\u4e3a\u961f\u4f0d\u884c\u52a8\u7684\u987a\u5e8f\u3002",
            "\u5f53\u53e4\u4e91\u8f69\u5934\u50cf\u5230\u8fbe\u6700\u53f3\u65b9\u65f6\uff0c\u5373\u4e3a#C\u6211\u65b9\u884c\u52a8#A\u3002"}};

    /**
     * Works in place on {cursor, first visible row, length, visible rows}. With length 3, cursor
     * 5, first row 2 and 5 visible rows, the cursor becomes 2 and the first row becomes max(0, 3 -
     * 5) = 0. A length of 0 leaves both at 0.
     */
    public static void clampRect(int[] rect) {
        if (rect[0] >= rect[2]) {
            rect[0] = Math.max(0, rect[2] - 1);
        }
        // Pulls the first visible row back so a full page still fits before the end of the list.
        if (rect[1] + rect[3] > rect[2]) {
            rect[1] = Math.max(0, rect[2] - rect[3]);
        }
    }

    /**
     * Command bar: the exit icon at viewX + 420, a frame behind the tabs, then seven tabs 42
     * pixels apart from viewX + 194, the one at lastCommand drawn selected.
     */
    static void drawTabIcons() {
        int viewX = MapScene.viewX;
        int viewY = MapScene.viewY;
        // Icon 1 gives background row 0 and grid cell column 1, row 0 in drawIconGrid.
        drawIconGrid(1, viewX + 420, viewY + 258 - 64, 10500);
        drawSlotFrame(viewX + 320, viewY + 138, 10500);
        for (int i = 0; i < slotOrder.length; i++) {
            drawTab(i, viewX + 194 + i * 42, viewY + 138, i == lastCommand);
        }
    }

    /**
     * Money display at the bottom of the panel: animated-coin cell 0 from image 49, label image
     * 46, then GameEngine.money in the digit strip of image 10.
     */
    private static void drawTopButtons() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        RenderCache.queueImageRegion(9, 49, x + 45 + 180 - 60, y + 229, 0, 0, 13, 13, (byte) 2, (byte) 0, 10500);
        RenderCache.queueImage(9, 46, x + 64 + 180 - 60, y + 230, (byte) 2, (byte) 0, 10500);
        RenderCache.queueNumber(GameEngine.money, 9, 10, x + 96 + 180 - 60, y + 224, 10, 1, (byte) 4, 10500);
    }

    /**
     * Same coin, label and money trio as drawTopButtons, but placed at the caller's point and
     * depth.
     */
    private static void drawBottomBar(int x, int y, int depth) {
        RenderCache.queueImageRegion(9, 49, x, y + 13, 0, 0, 13, 13, (byte) 2, (byte) 0, depth);
        RenderCache.queueImage(9, 46, x + 19, y + 14, (byte) 2, (byte) 0, depth);
        RenderCache.queueNumber(GameEngine.money, 9, 10, x + 51, y + 7, 10, 1, (byte) 4, depth);
    }

    public static void handleTabClick(int x, int y) {
        // The tab strip spans x 177 to 462, so (x - 177) / 42 gives tabs 0..6; x = 270 gives 93 /
        // 42 = tab 2.
        int[] area = {177, 148, 286, 49};
        if (RenderCache.containsPoint(area, x, y)) {
            // Tabs are 42 pixels wide; a second tap on the current tab opens it
            if ((x - area[0]) / 42 == lastCommand) {
                onTabAction(-5);
                return;
            }
            lastCommand = (x - area[0]) / 42;
            return;
        }
        // The rectangle over the exit icon drawn by drawTabIcons leaves the command bar through
        // onTabAction(-7).
        if (RenderCache.containsPoint(new int[]{420, 197, 108, 57}, x, y)) {
            onTabAction(-7);
        }
    }

    /**
     * Each open case sets a state and then calls that screen's own key handler with -5 or -7, so
     * the handler finishes setting up its list, cursor and detailLines.
     */
    static void onTabAction(int key) {
        int tabCount = 7;
        switch (key) {
            case -7:
                lastCommand = 0;
                // Back resets the tab so the bar reopens on tab 0, then hands control to script
                // 10,7.
                GameEngine.instance.startScript((byte) 10, (byte) 7);
                break;
            case -6:
            case -5:
                switch (lastCommand) {
                    case 0:
                        // moveSelection(-5) goes on to state 37 and fills detailLines for slot
                        // count, so state 31 is passed through.
                        GameCanvas.setState((byte) 31);
                        moveSelection(-5);
                        break;
                    case 1:
                        activePage = 0;
                        // The bag opens on tab 0: bagSlots gets kind-1 entries whose type is not
                        // 17 and equipItems gets the type-17 artifacts, both forcing the cursors
                        // back to 0.
                        setItems(GameEngine.items, GameEngine.findItemsNotAt(1, (byte) 17), true);
                        setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), true);
                        GameCanvas.setState((byte) 32);
                        // handleBagTabKey(-5) with activePage 0 loads the info for equipCursor and
                        // enters state 36.
                        handleBagTabKey(-5);
                        break;
                    case 2:
                        GameCanvas.setState((byte) 33);
                        handleHeroInput(-5);
                        break;
                    case 3:
                        GameCanvas.setState((byte) 40);
                        handleHeroTabKey(-5);
                        break;
                    case 4:
                        // Calling onTabAction(-7) first resets lastCommand and starts script 10,7
                        // before the task list is installed and the character hint shown.
                        onTabAction(-7);
                        setItems(MapLayer.activeTasks, MapLayer.findTasks(hintShown), true);
                        showCharacterHint();
                        break;
                    case 5:
                        GameCanvas.setState((byte) 85);
                        break;
                    case 6:
                        GameCanvas.setState((byte) 29);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                // Right wraps from tab 6 to 0 and left from 0 to 6, covering the seven tabs.
                lastCommand = lastCommand == tabCount - 1 ? 0 : lastCommand + 1;
                break;
            case -3:
                lastCommand = lastCommand == 0 ? 6 : lastCommand - 1;
                break;
            default:
                break;
        }
    }

    /**
     * A selected tab draws background image 36 with its frame from image 38 8 pixels lower; an
     * unselected tab draws only image 37, 14 pixels lower. Both take column slotOrder[index] of a
     * 7-by-1 grid.
     */
    private static void drawTab(int index, int x, int y, boolean selected) {
        if (selected) {
            RenderCache.queueImage(9, 36, x, y, (byte) 3, (byte) 0, 10500);
            RenderCache.queueImageGrid(9, 38, x, y + 8, 7, 1, slotOrder[index], 0, (byte) 3, (byte) 0, 10500);
        } else {
            RenderCache.queueImageGrid(9, 37, x, y + 14, 7, 1, slotOrder[index], 0, (byte) 3, (byte) 0, 10500);
        }
    }

    /**
     * A side is drawn only when its argument is -1; callers pass 0 or 1 to hide it. The left pair
     * sits at the panel's left edge and the right pair, mirrored with anchor 2, 360 pixels further
     * right, both at the panel's bottom (offsetY + 240).
     */
    public static void drawArrows(int left, int right) {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY + 240;
        int depth = 10499;
        if (left == -1) {
            RenderCache.queueImageRegion(9, 16, x + 10, y, 0, 0, 108, 64, (byte) 8, (byte) 0, depth);
            RenderCache.queueImageRegion(9, 17, x - 10, y - 18, 0, 0, 68, 29, (byte) 8, (byte) 0, depth);
        }
        if (right == -1) {
            RenderCache.queueImageRegion(9, 16, x + 360 - 10, y, 0, 0, 108, 64, (byte) 2, (byte) 0, depth);
            RenderCache.queueImageRegion(9, 17, x + 360 + 10, y - 18, 68, 0, 68, 29, (byte) 2, (byte) 0, depth);
        }
    }

    /**
     * System list screen: row panel, title image 71, the four side tabs and both arrow pairs.
     */
    public static void drawPanel() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        drawRowPanelAt(x, y, 10500);
        RenderCache.queueImage(9, 71, x + 180 - 33, y + 11, (byte) 0, (byte) 0, 10500);
        drawSideTabs(x, y, 10500);
        drawArrows(-1, -1);
    }

    /**
     * Tabs are 27 pixels apart. Each background is two 76-pixel halves, the second with transform
     * 1, and the highlighted row reads source y 22 instead of 0.
     */
    private static void drawSideTabs(int x, int y, int depth) {
        for (int i = 0; i < tabOrder.length; i++) {
            boolean highlighted = i == gridIndex;
            RenderCache.queueImageRegion(9, 72, x + 100, y + 82 + i * 27, 0, highlighted ? 22 : 0, 76, 22, (byte) 0, (byte) 0, 10500);
            RenderCache.queueImageRegion(9, 72, x + 100 + 76, y + 82 + i * 27, 0, highlighted ? 22 : 0, 76, 22, (byte) 0, (byte) 1, 10500);
            // The label comes from row tabOrder[i] * 18 of image 73; the highlighted tab reads the
            // 64-pixel-wide column at source x 64.
            RenderCache.queueImageRegion(9, 73, x + 180, y + 85 + i * 27, highlighted ? 64 : 0, tabOrder[i] * 18, 64, 18, (byte) 3, (byte) 0, depth);
        }
    }

    static void handleListClick(int x, int y) {
        // 103 pixels high with 27-pixel rows gives rows 0..3, one per side tab.
        int[] area = {240, 142, 152, 103};
        if (RenderCache.containsPoint(area, x, y)) {
            int index = RenderCache.cellIndexAt(area, x, y, 152, 27);
            // A second tap on the highlighted row confirms it; the first tap only moves the
            // highlight.
            if (gridIndex == index) {
                onListAction(-5);
            } else {
                gridIndex = index;
            }
            return;
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void onListAction(int key) {
        int count = tabOrder.length;
        switch (key) {
            case -7:
                // Leaving resets the highlight and hands control to script 10,7, as the command
                // bar does.
                gridIndex = 0;
                GameEngine.instance.startScript((byte) 10, (byte) 7);
                break;
            case -6:
            case -5:
                switch (gridIndex) {
                    case 0:
                        // Opens the item picker on option 0; onSlotAction(-5) then moves from
                        // state 50 to optionStates[0] and fills the info text.
                        selectedOption = 0;
                        GameCanvas.setState((byte) 50);
                        loadItemList(selectedOption);
                        onSlotAction(-5);
                        break;
                    case 1:
                        // Three outcomes by Config lock flags: flag 0 locked shows a tip, flag 1
                        // locked opens intro screen page 1, otherwise another tip is shown.
                        if (Config.isLocked(0)) {
                            GameCanvas.showTip(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                            break;
                        }
                        if (Config.isLocked(1)) {
                            GameCanvas.instance.introScreen.select(1);
                            break;
                        }
                        GameCanvas.showTip(new String[]{"\u5df2\u5f00\u901a,\u65e0\u9700\u518d\u6b21\u8d2d\u4e70"});
                        break;
                    case 2:
                        if (Config.isLocked(0)) {
                            GameCanvas.showTip(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                            break;
                        }
                        GameCanvas.instance.introScreen.select(2);
                        break;
                    case 3:
                        // This entry is gated by script event 33 before the lock flag 3 is
                        // checked.
                        if (Script.events[33] != 1) {
                            GameCanvas.showTip(new String[]{"\u8be5\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                            break;
                        }
                        if (Config.isLocked(3)) {
                            GameCanvas.instance.introScreen.select(3);
                            break;
                        }
                        GameCanvas.showTip(new String[]{"\u5df2\u5f00\u901a,\u65e0\u9700\u518d\u6b21\u8d2d\u4e70"});
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                // The -2/-1 keys wrap over the four rows; count is tabOrder.length.
                gridIndex = gridIndex == count - 1 ? 0 : gridIndex + 1;
                break;
            case -1:
                gridIndex = gridIndex == 0 ? count - 1 : gridIndex - 1;
                break;
            default:
                break;
        }
    }

    static void handleSlotClick(int x, int y) {
        // Four option tabs 65 pixels wide starting at x 190, matching drawTabs(x + 35, y + 30)
        // with its 15-pixel inset.
        int[] area = {190, 95, 253, 35};
        if (RenderCache.containsPoint(area, x, y)) {
            int index = RenderCache.cellIndexAt(area, x, y, 65, 35);
            // Tapping the current option does nothing; another option reloads its list, which
            // resets gridIndex through setItems with force, then refreshes the info text.
            if (selectedOption != index) {
                selectedOption = index;
                loadItemList(selectedOption);
                onSlotAction(-5);
                if (GameCanvas.currentState != 90) {
                    showItemInfo(gridIndex);
                } else {
                    updateDetail();
                }
            }
            return;
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void onSlotAction(int key) {
        // The picker has four option tabs, matching optionStates and the four tabs drawn by
        // drawTabs.
        int optionCount = 4;
        switch (key) {
            case -7:
                selectedOption = 0;
                // Back resets the option and returns to state 59.
                GameCanvas.setState((byte) 59);
                break;
            case -6:
            case -5:
                // The state entered depends on the option, and the info text is then built for the
                // state just entered.
                GameCanvas.setState(optionStates[selectedOption]);
                if (GameCanvas.currentState != 90) {
                    showItemInfo(gridIndex);
                    break;
                }
                updateDetail();
                break;
            case -4:
                selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
                // Moving between options reloads the list at once, so the grid always shows the
                // option under the tab highlight.
                loadItemList(selectedOption);
                break;
            case -3:
                selectedOption = selectedOption == 0 ? optionCount - 1 : selectedOption - 1;
                loadItemList(selectedOption);
                break;
            default:
                break;
        }
    }

    static void handleSideClick(int x, int y) {
        int[] area = {170, 135, 298, 118};
        if (RenderCache.containsPoint(area, x, y)) {
            // Cells are 30 by 30 pixels, the same pitch used for the item grid in drawItemPickerGrid.
            int index = gridIndex / 40 * 40 + RenderCache.cellIndexAt(area, x, y, 30, 30);
            // A second tap on the selected cell confirms it; another cell only moves the cursor
            // and refreshes the info box.
            if (gridIndex == index) {
                onGridAction(-5);
            } else {
                gridIndex = index;
                if (GameCanvas.currentState != 90) {
                    showItemInfo(gridIndex);
                } else {
                    updateDetail();
                }
            }
        }
    }

    static void onGridAction(int key) {
        // Pages of 10 columns by 4 rows, as drawItemPickerGrid draws them
        int pages = (bagSlots.length - 1) / 40 + 1;
        int columns = 10;
        int rows = 4;
        switch (key) {
            case -7:
                gridIndex = 0;
                GameCanvas.setState((byte) 50);
                onSlotAction(-7);
                break;
            case -6:
            case -5:
                // Confirming an empty cell past the list does nothing.
                if (gridIndex >= bagSlots.length) {
                    break;
                }
                // selectedIndex keeps the list position for the quantity dialog, and selectItem
                // receives the itemList position from bagSlots, not the cursor.
                selectedIndex = gridIndex;
                selectItem(bagSlots[gridIndex]);
                // Returns instead of breaking, so the info refresh at the end is skipped while the
                // dialog opens.
                return;
            case -4:
                // Moving right from the last cell of the last page wraps to cell 0, and left from
                // 0 wraps to the last cell, so the cursor never leaves 0..40*pages-1.
                gridIndex = gridIndex == columns * rows * pages - 1 ? 0 : gridIndex + 1;
                break;
            case -3:
                gridIndex = gridIndex == 0 ? columns * rows * pages - 1 : gridIndex - 1;
                break;
            case -2:
                // Moving down from the bottom row of the last page wraps to the same column on the
                // first row. For example, with 1 page, cell 33 (row 3, column 3) goes to 33 % 10 =
                // 3.
                gridIndex = columns * rows * pages - 1 - gridIndex < columns ? gridIndex % columns : gridIndex + columns;
                break;
            case -1:
                // Moving up from the first row jumps to the same column on the last row of the
                // last page. For example, with 1 page, cell 3 goes to 3 + 10*3 = 33.
                gridIndex = gridIndex < columns ? gridIndex + columns * (rows * pages - 1) : gridIndex - columns;
                break;
            default:
                break;
        }
        // Every move refreshes the text for the new cell; state 90 uses updateDetail, all other
        // states showItemInfo.
        if (GameCanvas.currentState != 90) {
            showItemInfo(gridIndex);
        } else {
            updateDetail();
        }
    }

    /**
     * Options 0..2 query GameEngine.findByScope with source 1 and a list of type ids. The last
     * option walks every itemDefs entry except type 7 and ids 33 and 26, with source 0.
     */
    private static void loadItemList(int option) {
        int source = 1;
        short[] ids;
        switch (option) {
            case 0:
                ids = GameEngine.findByScope((byte) source, new byte[]{3});
                break;
            case 1:
                ids = GameEngine.findByScope((byte) source, new byte[]{7, 11, 15});
                break;
            case 2:
                ids = GameEngine.findByScope((byte) source, new byte[]{16});
                break;
            default:
                {
                    // The ids are collected as decimal strings and parsed back into a short array
                    // once the count is known.
                    Vector names = new Vector();
                    for (short id = 0; id < GameEngine.itemDefs.length; id++) {
                        if (GameEngine.itemDefs[id].typeId != 7 && id != 33 && id != 26) {
                            names.addElement(new StringBuffer().append(id).append("").toString());
                        }
                    }
                    ids = new short[names.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = Short.parseShort((String) names.elementAt(i));
                    }
                    source = 0;
                    break;
                }
        }
        // Each id becomes a new single-count entry from GameEngine.newItemEntry, and the order
        // array is the identity 0..n-1, so bagSlots[i] == i. force = true puts both cursors back
        // to 0.
        Vector entries = new Vector();
        short[] order = new short[ids.length];
        for (int i = 0; i < ids.length; i++) {
            entries.addElement(GameEngine.newItemEntry(source, ids[i], 1));
            order[i] = (short) i;
        }
        setItems(entries, order, true);
    }

    /**
     * Layout of the item picker: row panel, money, four option tabs, 40 empty cells in 10 columns
     * at a 30-pixel pitch, then the items of the current page.
     */
    public static void drawItemPicker() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        drawRowPanelAt(x, y, 10500);
        drawTopButtons();
        drawTabs(x + 35, y + 30);
        drawGridDots(x + 30, y + 75, 30, 30, 40, 10, 10500);
        drawItemPickerGrid(x + 30, y + 75);
        drawArrows(-1, -1);
    }

    static void drawItemPickerGrid(int x, int y) {
        int columns = 10;
        int pageSize = 4 * columns;
        // Only the page holding gridIndex is drawn. Cell i sits at column i % 10 and row i % 40 /
        // 10; i = 53 is on page 1, column 3, row 1.
        int page = gridIndex / pageSize;
        for (int i = page * pageSize; i < page * pageSize + pageSize && i < bagSlots.length; i++) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[i]);
            short defIndex = GameEngine.itemIndexOf(entry[1]);
            byte quality = 0;
            int color = 0;
            // Kind 0 takes quality and colour from itemDefs and kind 1 from equipDefs; any other
            // kind draws quality cell 0 with a colour-0 border.
            switch (GameEngine.itemKindOf(entry[1])) {
                case 0:
                    quality = GameEngine.itemDefs[defIndex].quality;
                    color = GameEngine.itemDefs[defIndex].colorOfQuality();
                    break;
                case 1:
                    quality = GameEngine.equipDefs[defIndex].quality;
                    color = GameEngine.equipDefs[defIndex].colorOfQuality();
                    break;
                default:
                    break;
            }
            drawGridCell(quality, x + i % columns * 30 + 1, y + i % pageSize / columns * 30 + 1, 10510);
            RenderCache.queueRect(x + i % columns * 30, y + i % pageSize / columns * 30, 27, 27, false, (byte) 0, color, 10510);
        }
        // The cursor and info box are hidden in states 50 and 54.
        if (GameCanvas.currentState != 50 && GameCanvas.currentState != 54) {
            RenderCache.queueImage(9, 75, x + gridIndex % columns * 30 - 6, y + gridIndex % pageSize / columns * 30 + 18, (byte) 0, (byte) 0, 10520);
            // The cursor may sit on an empty cell past the list; then no info box is drawn.
            if (gridIndex >= bagSlots.length) {
                return;
            }
            short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
            short defIndex = GameEngine.itemIndexOf(entry[1]);
            // Show the info box below the cell, or above it when it would run past the panel
            int infoOffset = y + gridIndex % pageSize / columns * 30 + 30 < MapScene.viewY + offsetY + 140 ? 30 : -93;
            switch (GameEngine.itemKindOf(entry[1])) {
                case 0:
                    drawItemInfoAlt((Prop) GameEngine.itemDefs[defIndex], y + gridIndex % pageSize / columns * 30 + infoOffset, 10600);
                    break;
                case 1:
                    drawItemInfo((Item) GameEngine.equipDefs[defIndex], y + gridIndex % pageSize / columns * 30 + infoOffset, 10600);
                    break;
                default:
                    break;
            }
        }
    }

	static final int PANEL_PADDING = 5;
	/**
	 * Indexed by a frame counter in drawCompare to give a 0, 1, 2, 1 cycle.
	 */
	static byte[] blinkFrames = new byte[] { 0, 1, 2, 1 };
	static byte[] frameSequence = new byte[] { 0, 1, 2, 3 };
	/**
	 * Per hero (selectedIndex2), three {x, y, width, height} frames in image 81 for the walking
	 * figure drawn by drawEquipmentSlots.
	 */
	static int[][][] slotRects = { { { 0, 0, 21, 39 }, { 21, 0, 19, 39 }, { 40, 0, 19, 39 } },
			{ { 128, 0, 21, 39 }, { 149, 0, 19, 39 }, { 168, 0, 19, 39 } },
			{ { 59, 0, 23, 39 }, { 83, 0, 23, 39 }, { 105, 0, 23, 39 } } };
	/**
	 * Frame order of the walk cycle; drawEquipmentSlots steps through it every 8 ticks of
	 * GameCanvas.frameCounter.
	 */
	static byte[] walkFrames = new byte[] { 0, 1, 0, 2 };
	/**
	 * Highlighted row of the slot action menu, shared by drawEquipPanel, handleSlotPress and
	 * handleSlotAction; reset to 0 when the menu opens or closes.
	 */
	static int actionRow;
	static int previousSlot = -1;
	static byte[][] slotIconRects = { { 0, 0, 16, 16 }, { 0, 16, 16, 16 }, { 0, 16, 16, 16 }, { 0, 16, 16, 16 },
			{ 0, 48, 16, 16 }, { 0, 32, 16, 16 }, { 0, 32, 16, 16 }, { 0, 32, 16, 16 } };
	static int listOffset = 0;
	static boolean refreshPending;
	static final byte ITEM_COLUMNS = 5;
	static byte overlayMode = 0;
	static byte panelState = 7;
	static int tabCount = 4;
	/**
	 * Positions in itemList of the type-17 artifact entries, set by setExtraItems and indexed by
	 * equipCursor.
	 */
	static short[] equipItems;
	static int itemCount;
	static final byte DIVINE_TYPE = 17;
	static byte lastState;
	static int pendingAmount;
	static byte arrowFrame = 4;
	static final byte STATE_IDLE = 0;
	static final byte STATE_LIMIT = 5;

	/**
	 * Four option tabs 65 pixels apart. The selected tab uses source y 0 of image 19 and label row
	 * 16 of image 87; the others y 25 and row 0. The label column is option * 28.
	 */
	static void drawTabs(int x, int y) {
		for (int i = 0; i < 4; i++) {
			if (i == selectedOption) {
				RenderCache.queueImageRegion(9, 19,
						x + selectedOption * 65 + 15, y + 10, 0, 0, 59, 25, (byte) 0, (byte) 0, 10500);
				RenderCache.queueImageRegion(9, 87,
						x + selectedOption * 65 + 30, y + 13, selectedOption * 28, 16, 28, 16, (byte) 0, (byte) 0,
						10500);
			} else {
				RenderCache.queueImageRegion(9, 19, x + i * 65 + 15, y + 10, 0,
						25, 59, 25, (byte) 0, (byte) 0, 10500);
				RenderCache.queueImageRegion(9, 87, x + i * 65 + 30, y + 13,
						i * 28, 0, 28, 16, (byte) 0, (byte) 0, 10500);
			}
		}
	}

	/**
	 * Equipment screen for party member selectedIndex2. The base panel is always drawn and the
	 * current state adds an overlay: 39 the equip picker, 38 the action menu, 73/74 the stat box,
	 * 72 the set-bonus box, 75/76 the enhance view.
	 */
	static void drawHeroPanel() {
		int x = MapScene.viewX + offsetX;
		int y = MapScene.viewY + offsetY;
		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
		drawMainFrame(x, y, 10500);

		RenderCache.queueImageGrid(9, 39, x + 360 / 2 - 42, y + 10, 1, 7, 0,
				0, (byte) 0, (byte) 0, 10500);
		drawSlots(x + 37, y + 31, selectedIndex2, 10500);
		if (GameCanvas.currentState == 39)
			drawItemList(x, y, 10500);

		drawStats(x + 360 / 2, y + 100 / 2, selectedIndex2, hero.level);
		drawArrows(-1, -1);
		if (GameCanvas.currentState == 38)
			drawEquipPanel(x + count / 3 * 116 + 13, y + count % 3 * 32 + 59, 10900);

		if (GameCanvas.currentState == 73 || GameCanvas.currentState == 74) {
			drawInfoBox(selectedIndex2, 11000);
		}

		drawEquipmentSlots();

		// The set-bonus box reads detailLines and infoWrapped, filled beforehand by
		// showEffectInfo.
		if (GameCanvas.currentState == 72)
			drawAttributeBox(hero, GameEngine.equipDefs[hero.equipment[count][0]].grade, 10500);

		if (GameCanvas.currentState == 75 || GameCanvas.currentState == 76)
			drawCompare(GameEngine.equipDefs[hero.equipment[count][0]], 10500);
	}

	/**
	 * Selected equipment slot of the hero, 0..5: slots 0..2 form the left column and 3..5 the
	 * right, placed at column j / 3 and row j % 3.
	 */
	static int count = 0;

	public static void drawCompare(Equipment item, int layer) {

		// The box is centred on the 640 by 360 view: (640 - 156) / 2 = 242 across.
		int width = 156;
		int height = 176;
		int x = MapScene.viewX + (640 - width) / 2;
		int y = MapScene.viewY + (360 - height) / 2;
		// The item's durability value is used as the index of its upgraded definition, the same id
		// handleCommand writes into a slot after a successful enhancement.
		Equipment upgraded = GameEngine.equipDefs[item.durability];
		RenderCache.queueRect(x, y, width, height, true, (byte) 0, 14139027,
				layer);
		RenderCache.queueFrame(9, 12, x, y, width, height, true,
				2626306, layer);

		RenderCache.queueRectOutlined(x + 3, y + 11, 150, 24, 8931074,
				6762516, layer);
		RenderCache.queueString(item.name, x + 41 + 37, y + 11
				+ 12, (byte) 4, item.colorOfQuality(), layer);
		RenderCache.queueImage(9, 86, x + 78, y + 26+9, (byte) 3, (byte) 0, layer);
		RenderCache.queueRectOutlined(x + 3, y + 45, 150, 24, 8931074,
				6762516, layer);
		RenderCache.queueString(upgraded.name, x + 41 + 37, y + 45
				+ 12, (byte) 4, upgraded.colorOfQuality(), layer);

		byte blinkFrame = blinkFrames[GMIDlet.frameCount % (blinkFrames.length * 2) / 2];
		// The coin animates through cells 0, 13 and 26 of image 49, changing every 4 ticks.
		RenderCache
				.queueImageRegion(9, 49, x + 43, y + 171,
						GameCanvas.frameCounter % 12 / 4 * 13, 0, 13, 13,
						(byte) 2, (byte) 0, 10500);
		RenderCache.queueImage(9, 9, x + 60, y + 172, (byte) 2, (byte) 0,
				10500);
		RenderCache.queueNumber(GameEngine.money, 9, 10, x + 96, y + 166, 10,
				1, (byte) 4, 10500);

		RenderCache.queueRectOutlined(x + 3, y + 79, 150, 74, 8931074,
				6762516, layer);
		// detailLines here is the stat-change and price text from showItemCost, passed in white to
		// the row-wrapping scroll list.
		drawScrollList(detailLines, 16777215, x + 7, y + 83, 142, 66,
				GameCanvas.fontHeight + 3, layer);
	}

	public static void handleEnhanceTouch(int cx, int cy) {
		// A column 31 pixels wide from y 171, split into 38-pixel rows: row 0 becomes
		// handleCommand(-1) and any lower row handleCommand(-2).
		int[] buyRect = new int[] { 379, 128 + 27 + 16, 31, 75 };
		if (RenderCache.containsPoint(buyRect, cx, cy)) {
			int index = RenderCache.cellIndexAt(buyRect, cx, cy,
					31, 38);
			if (index == 0)
				handleCommand(-1);
			else
				handleCommand(-2);
		}
		// The four bottom buttons are checked after the column as well, since there is no return.
		GameCanvas.handleFourButtonTouch(cx, cy);

	}

	public static void handleCommand(int key) {
		switch (key) {
			case -7:
				// Back has two switches that run one after the other, on previousState and then on
				// stateBeforePrevious; when both match, the state set by the second is the one
				// that stays.
				switch (GameCanvas.previousState) {
					case 38:
						showEquipInfo(count);
						GameCanvas.setState((byte) 37);
						break;
					case 63:
						showItemInfo(gridIndex);
						GameCanvas.setState((byte) 70);
						break;
				}
				switch (GameCanvas.stateBeforePrevious) {
					case 38:
						showEquipInfo(count);
						GameCanvas.setState((byte) 37);
						break;
					case 79:
						showShopItemInfo(equipCursor);
						GameCanvas.setState((byte) 36);
						break;
				}
				break;
			case -6:
			case -5:
				switch (GameCanvas.currentState) {
					// State 75 enhances what the hero wears in slot count, charging through
					// tryEnhance and returning to the equipment screen (37).
					case 75: {
						BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
						Equipment e = GameEngine.equipDefs[hero.equipment[count][0]];
						// For slot 0, a successful enhancement replaces the equipped id with the
						// upgraded definition; other slots only bump refineStage on the shared
						// definition.
						if (tryEnhance(e)) {
							if (count == 0) {
								hero.equipment[count][0] = e.durability;
								hero.recalcStats();
							} else {
								GameEngine.equipDefs[hero.equipment[count][0]].refineStage++;
								hero.recalcStats();
							}
						}
						showEquipInfo(count);
						GameCanvas.setState((byte) 37);
						break;
					}
					case 76: {
						// Row 1 of the choice box opens intro screen page 6 instead of enhancing.
						if (entryCount != 0) {
							GameCanvas.instance.introScreen.select(6);
						} else {
							BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
							Equipment e = GameEngine.equipDefs[hero.equipment[count][0]];
							if (tryEnhance(e)) {
								if (count == 0)
									hero.equipment[count][0] = e.durability;
								else
									GameEngine.equipDefs[hero.equipment[count][0]].refineStage++;
								hero.recalcStats();
							}
							showEquipInfo(count);
							GameCanvas.setState((byte) 37);
						}
						break;
					}
					case 77: {
						// The bag entry's second field is mapped through GameEngine.itemIndexOf to obtain
						// the equipment definition index.
						short index = GameEngine.itemIndexOf(((short[]) itemList.elementAt(bagSlots[gridIndex]))[1]);
						Equipment e = GameEngine.equipDefs[index];
						if (tryEnhance(e)) {
							// The bag entry is swapped: one unit of the kind-1 item with id
							// e.weight is removed and one of id e.durability added. Both lists are
							// rebuilt without forcing, so the cursors stay where they were,
							// clamped to the new lengths.
							GameEngine.removeItem(1, e.weight, 1);
							GameEngine.addItem(1,
									e.durability, 1, false);
							setItems(
									GameEngine.items,
									GameEngine.findItemsNotAt(1,
											(byte) 17), false);
							//重置额外可装备数据
							setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[] { 17 }), false);
						}
						showItemInfo(gridIndex);
						GameCanvas.setState((byte) 70);
						break;
					}
					case 78: {
						if (entryCount != 0) {
							GameCanvas.instance.introScreen.select(6);
						} else {
							short index = GameEngine.itemIndexOf(((short[]) itemList
									.elementAt(equipItems[equipCursor]))[1]);
							// For artifacts from equipItems the refineStage of the shared
							// definition is raised, so every entry using that definition shows the
							// change.
							if (tryEnhance(GameEngine.equipDefs[index])) {
								GameEngine.equipDefs[index].refineStage++;
							}
							showShopItemInfo(equipCursor);
							GameCanvas.setState((byte) 36);
						}
						break;
					}
				}
				break;
			case -2:
				// -2 and -1 set overlayMode, which the scroll lists add, 5 pixels per frame, to
				// their scroll position.
				overlayMode = 1;
				break;
			case -1:
				overlayMode = -1;
				break;
		}
	}

	/**
	 * The price is e.divinePower. With money 100 and price 120 nothing is charged and false is
	 * returned; with money 150, 120 is charged and true returned. A tip is shown either way.
	 */
	private static boolean tryEnhance(Equipment e) {
		if (GameEngine.money < e.divinePower) {
			GameCanvas.showTip(
					new String[] { "金钱不足,强化失败!" });
			return false;
		} else {
			GameEngine.money -= e.divinePower;
			GameCanvas.showTip(
					new String[] { "强化成功!" });
			return true;
		}
	}

	public static void drawInfoBox(int member, int layer) {
		// detailLines holds pairs {stat index, signed difference} from showItemStats, so the row
		// count is half its length and the box grows by fontHeight + 5 per row.
		int rows = detailLines.length / 2;
		int w = 200;
		int h = rows * (GameCanvas.fontHeight + 5) + 50;
		int x = MapScene.viewX + (640 - w) / 2;
		int y = MapScene.viewY + (360 - h) / 2;
		RenderCache.queueRect(x, y, w, h, true, (byte) 0, 7292213,
				layer);
		RenderCache.queueFrame(9, 12, x, y, w, h, true,
				14004572, layer);
		RenderCache.queueImageGrid(9, 65, x + w / 2, y + 15, 2, 3, 0, member,
				(byte) 4, (byte) 0, layer);
		for (int j = 0; j < rows; j++) {
			RenderCache.queueOutlinedString(
					Equipment.statName(Integer.parseInt(detailLines[j * 2])), x + 5,
					y + j * (GameCanvas.fontHeight + 5) + 25, (byte) 0,  7550478,  16777215, layer);
			// The number is drawn without its sign; the arrow icon carries the direction.
			int value = Math.abs(Integer.parseInt(detailLines[j * 2 + 1]));
			RenderCache.queueNumber(
					value, 9, 11,
					x + w - 5, y + j
							* (GameCanvas.fontHeight + 5) + 25 + 10, 11, 1,
					(byte) 7, layer);
			int[] iconRect = new int[0];
			// Up arrow for a bonus, down arrow for a penalty
			if (Integer.parseInt(detailLines[j * 2 + 1]) > 0)
				iconRect = new int[] { 0, 0, 8, 8 };
			else
				iconRect = new int[] { 0, 9, 8, 8 };
			// The arrow is placed left of the right-aligned digits, 9 pixels per digit: a value of
			// -12 prints "12" and puts the arrow 18 pixels left of the number's right edge.
			RenderCache
					.queueImageInts(
							9,
							85,
							x + w - 5
									- new StringBuffer().append(value)
											.append("").toString()
											.length()
									* 9,
							y + j * (GameCanvas.fontHeight + 5) + 25
									+ 10, iconRect, (byte) 7, (byte) 0, layer);
		}
	}

	public static void drawAttributeBox(BattleUnit hero, int tabState, int layer) {
		// One extra row is reserved when infoWrapped has characters, for the scrolling bonus line.
		int h = (detailLines.length + (infoWrapped[0].length == 0 ? 0
				: 1))
				* (GameCanvas.fontHeight + 10) + 30;
		int w = 360;
		int x = MapScene.viewX + 640 / 2 - w / 2;
		int y = MapScene.viewY + (360 - h) / 2;

		// animatePanel returns false while the panel is still opening, and the text is skipped
		// until it returns true.
		if (!RenderCache.animatePanel(9, 12, x,
				y, w, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;

		for (int i = 0; i < detailLines.length; i++)
			RenderCache.queueString(detailLines[i], x + w / 2, y + 15 + i
					* (GameCanvas.fontHeight + 10), (byte) 3, RenderCache.charColor('A'),
					layer);

		drawScrollingLines(infoWrapped, x + PANEL_BORDER, y
				+ detailLines.length * (GameCanvas.fontHeight + 10) + 15, w
				- PANEL_BORDER * 2, layer);
	}

	/**
	 * The key is ignored; the hero's equipment screen is reloaded for slot count.
	 */
	public static void closeMenu(int key) {
		showEquipInfo(count);
		GameCanvas.setState((byte) 37);
	}

	static void handleSlotPress(int cx, int cy) {
		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];

		int rows = 1;
		// Three action rows are normally offered, but only two when the equipped item's refineStage is
		// 2; an empty slot offers a single row.
		if (hero.equipment[count] != null) {
			rows = GameEngine.equipDefs[hero.equipment[count][0]].refineStage == 2 ? 2
					: 3;
		}

		// The same rectangle that drawEquipPanel draws beside the slot: 163 + 116 per column, 134
		// + 32 per row, 30 pixels per action row.
		int[] nodeRect = new int[] { 163 + count / 3 * 116,
				112 + 22 + count % 3 * 32, 100, rows * 30 };

		if (RenderCache.containsPoint(nodeRect, cx, cy)) {
			// A second tap on the same row confirms it
			if (actionRow == (cy - nodeRect[1]) / 30)
				handleSlotAction(-5);
			// actionRow is updated after the confirm call, so the confirm acts on the row already
			// highlighted.
			actionRow = (cy - nodeRect[1]) / 30;
		} else {
			// Taps outside the menu map the two bottom buttons to back (-7) and confirm (-6).
			GameCanvas.handleButtonRect(
					GameCanvas.buttonRects[3], cx, cy, -7);
			GameCanvas.handleButtonRect(
					GameCanvas.buttonRects[2], cx, cy, -6);
		}
	}

	static void handleSlotAction(int key) {
		// rows is worked out the same way as in handleSlotPress, so key and touch agree on how
		// many rows exist. An empty slot gives 1 row, which keeps the -2/-1 keys on row 0.
		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];

		int rows = 1;
		if (hero.equipment[count] != null) {
			rows = GameEngine.equipDefs[hero.equipment[count][0]].refineStage == 2 ? 2
					: 3;
		}

		switch (key) {
			case -2:
				// The up and down keys wrap the highlighted row within the rows that are
				// available for this slot.
				actionRow = actionRow == rows - 1 ? 0 : actionRow + 1;
				break;
			case -1:
				actionRow = actionRow == 0 ? rows - 1 : actionRow - 1;
				break;
			case -7:
				actionRow = 0;
				showEquipInfo(count);
				GameCanvas.setState((byte) 37);
				break;
			case -6:
			case -5:
				switch (actionRow) {
					// Row 0 opens the equip picker with the bag items whose type fits this hero
					// and slot (PakLoader.roleEquipTypes), then enters state 39.
					case 0:
						int k = count;
						if (k >= 1) {
							k++;
						}
						if (selectedIndex2 == 1 && count == 0)
							k = 1;
						setItems(
								GameEngine.items,
								GameEngine.findKindOneItems(PakLoader.roleEquipTypes[selectedIndex2][count]), true);
						showItemInfo(gridIndex);
						GameCanvas.setState((byte) 39);
						return;
					case 1:
						// Row 1 is reached only when the slot holds an item. A normal item first
						// shows what unequipping changes (state 74); an artifact is taken off at
						// once.
						Equipment e = GameEngine.equipDefs[hero.equipment[count][0]];
						if (e.type != ARTIFACT_TYPE) {
							showItemComparison(e, null);
							GameCanvas.setState((byte) 74);
						} else {
							GameEngine.unequip(hero, count);
							hero.recalcStats();
							showEquipInfo(count);
							GameCanvas.setState((byte) 37);
						}
						actionRow = 0;
						break;
					case 2:
						e = GameEngine.equipDefs[hero.equipment[count][0]];
						// Row 2 leads to the upgrade view when the item has an upgrade target
						// (durability > 0); without one it shows the item set's bonus text
						// instead.
						if (e.durability > 0) {
							if (e.type == ARTIFACT_TYPE) {
								RenderCache.setTransitionHold(true);
								GameCanvas.setState((byte) 80);
							} else {
								showItemCost(e);
								GameCanvas.setState((byte) 75);
							}
						} else {
							showEffectInfo(hero, e.grade);
							GameCanvas.setState((byte) 72);
						}
						break;
				}
				break;
		}
	}

	static void handleButtons(int cx, int cy) {
		// Bottom button 2 acts as confirm and button 3 as back; the first match wins.
		if (RenderCache.containsPoint(GameCanvas.buttonRects[2], cx, cy)) {
			handleButtonAction(-6);
			return;
		}
		if (RenderCache.containsPoint(GameCanvas.buttonRects[3], cx, cy)) {
			handleButtonAction(-7);
			return;
		}
	}

	static void handleButtonAction(int key) {
		switch (key) {
			case -6:
				// Confirm takes off the item in slot count and refreshes the hero's stats and the
				// slot text.
				BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
				GameEngine.unequip(hero, count);
				hero.recalcStats();
				showEquipInfo(count);
				GameCanvas.setState((byte) 37);
				break;
			case -7:
				GameCanvas.setState(GameCanvas.previousState);
				break;
		}
	}

	/**
	 * Text lines of whichever info panel is open. Each show* method replaces it with its own
	 * layout (plain lines, stat pairs, a title line first), and the draw method for the current
	 * state reads it, so it must be rebuilt whenever the cursor or state changes.
	 */
	static String[] detailLines;
	/**
	 * Two rows from splitColoredText: row 0 the characters, row 1 a colour letter for each.
	 */
	static char[][] infoWrapped = new char[2][];

	static void showEffectInfo(BattleUnit hero, int type) {
		String txt = "";
		// The number of equipped items of set type decides the text: 0 and 1 give a single message
		// and an empty bonus line, 2 or more list the active bonuses.
		int total = hero.countEquippedOfType(type);
		switch (total) {
			case 0:
				txt = new StringBuffer().append(
								"\u65E0\u5957\u88C5\u6548\u679C").toString();
				break;
			case 1:
				txt = new StringBuffer().append(
								"\u5957\u88C5\u5C5E\u6027\u672A\u6FC0\u6D3B").toString();
				break;
			default:
				txt = new StringBuffer().append(
						"\u6FC0\u6D3B" + PakLoader.unusedNames[type]
								+ total + "\u4EF6\u6548\u679C")
						.toString();
				break;
		}
		detailLines = GameCanvas.splitString(txt,
				350 / GameCanvas.charWidth);

		if (total == 0 || total == 1) {
			infoWrapped = splitColoredText("");

			return;
		}
		txt = "\u6548\u679C: ";

		// Only non-zero bonuses are added, each as a label, a #B-coloured value and a trailing
		// comma: {0, 5, 3} gives two entries, for labels 1 and 2.
		int[] evs = hero.findSetBonuses(type);

		for (int i = 0; i < evs.length; i++) {
			if (evs[i] == 0)
				continue;
			String effectStr = PakLoader.labels[i] + "+#B"
					+ evs[i] + "#A,";
			txt = new StringBuffer().append(txt).append(effectStr).toString();
		}
		// Removes the final comma; with no non-zero bonus it removes the last character of the
		// prefix instead.
		if (!txt.equals(""))
			txt = txt.substring(0, txt.length() - 1);
		infoWrapped = splitColoredText(txt);
	}

	static int equipCursor;
	static int selectedIndex2;

	/**
	 * Equip picker of state 39: a 5-column grid with 10 cells per page and a scrollbar counted in
	 * 5-cell rows. With 13 entries the bar has (13 / 10 + 1) * 2 = 4 rows and gridIndex 7 sits on
	 * row 1.
	 */
	static void drawItemList(int x, int y, int layer) {
		RenderCache.queueRect(x+16, y+120 + 39, 640 - 315, 65, true, (byte) 0, 13542763, layer);
		RenderCache.queueRect(x+16, y+120 + 39, 640 - 315, 65, false, (byte) 0, 3021583, layer);
		String txt = categoryNames[count];
		RenderCache.queueString(txt, x+35,
				y+185, (byte) 0, 16777215, layer);
		drawGridDots(x+100, y+120 + 43, 30, 30, 10, 5, layer);
		drawScrollbar(gridIndex / 5,
				(bagSlots.length / 10 + 1) * 2, x+318,
				y+120 + 40, 60, layer);

		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
		// The cursor follows gridIndex: column gridIndex % 5, row gridIndex % 10 / 5.
		RenderCache.queueImage(9, 75, x+98+gridIndex%5*30, y+165+16+gridIndex%10/5*30, (byte) 0, (byte) 0, 11000);

		// Show one page of ten cells around the cursor
		int j = (gridIndex / 10) * 10;
		for (int i = j; i < j + 10 && i < bagSlots.length; i++) {
			short[] entry = (short[]) itemList.elementAt(bagSlots[i]);
			short index = GameEngine.itemIndexOf(entry[1]);
			Equipment e = GameEngine.equipDefs[index];
			byte quality = e.quality;
			// Element 2 of the entry is the stack count shown in the cell corner.
			short amount = entry[2];
			drawGridCell(quality, x+101 + i % 5 * 30,
					y+164 + i % 10 / 5 * 30, 10700);

	        RenderCache.queueRect(x+100 + i
					% 5 * 30, y+120 + 43 + i % 10 / 5 * 30, 27, 27, false,
					(byte) 0,
					e.colorOfQuality(), 10700);

			RenderCache.queueNumber(
					amount, 9, 11, x+127 + i
							% 5 * 30, y+186 + i % 10 / 5 * 30, 11,
					1, (byte) 8, 10800);
			if (i == gridIndex && e!=null) {
				drawItemInfo(e, y+71 + gridIndex
						% 10 / 5 * 30, 11000);
			}
		}

	}

	/**
	 * Lines are spread evenly over a panel fontHeight * 4 + 25 high: space = (h - fontHeight *
	 * lines) / (lines + 1) + fontHeight. With fontHeight 16 and 5 lines, h = 89 and space = 1 + 16
	 * = 17.
	 */
	static void drawItemInfo(Item item, int y, int layer) {
		int x = MapScene.viewX + offsetX;
		int h = GameCanvas.fontHeight * 4 + 25;
		if (!RenderCache.animatePanel(9, 12, x,
				y - 2, 360, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;
		int items = detailLines.length;
		int space = (h - GameCanvas.fontHeight * items) / (items + 1)
				+ GameCanvas.fontHeight;
		for (int i = 0; i < items; i++) {
			if (i == items - 1)
				drawScrollingText(detailLines[i], x + 10, y + items
						* space - GameCanvas.fontHeight, 340,
						16776960, layer);
			else
				RenderCache.queueString(detailLines[i],
						x + (i == 0 ? 360 / 2 : 10), y + (i + 1)
								* space, i == 0 ? (byte) 5 : (byte) 2,
						i == 0 ? item.colorOfQuality() : (i == 1 ? 16504998 : 16750848), layer);
		}
	}

	/**
	 * Reads exactly three lines, the layout produced by showShopItemInfo: title, power line, then
	 * a scrolling description.
	 */
	static void drawHeroInfo(Equipment item, int y, int layer) {
		int x = MapScene.viewX + offsetX;
		int h = GameCanvas.fontHeight * 3 + 20;
		if (!RenderCache.animatePanel(9, 12, x,
				y, 360, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;
		int items = detailLines.length;
		int space = (h - GameCanvas.fontHeight * items) / (items + 1)
				+ GameCanvas.fontHeight;
		RenderCache.queueString(detailLines[0], x + 360 / 2, y
				+  space, (byte) 5,
					 item.colorOfQuality(), layer);
		RenderCache.queueString(detailLines[1], x + 10, y
				+ 2 * space, (byte) 2,
					16750848, layer);
		drawScrollingText(detailLines[2], x + 10, y + 3
				* space - GameCanvas.fontHeight, 340,
				16776960, layer);

	}

	/**
	 * Same layout as drawItemInfo for consumables, coloured by Prop.rarityColor.
	 */
	static void drawItemInfoAlt(Prop item, int y, int layer) {
		int x = MapScene.viewX + offsetX;
		int h = GameCanvas.fontHeight * 4 + 25;
		if (!RenderCache.animatePanel(9, 12, x,
				y - 2, 360, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;
		int items = detailLines.length;
		int space = (h - GameCanvas.fontHeight * items) / (items + 1)
				+ GameCanvas.fontHeight;
		for (int i = 0; i < items; i++) {
			if (i == items - 1)
				drawScrollingText(detailLines[i], x + 10, y + items
						* space - GameCanvas.fontHeight, 340,
						item.rarityColor(), layer);
			else
				RenderCache.queueString(detailLines[i],
						x + (i == 0 ? 360 / 2 : 10), y + (i + 1)
								* space, i == 0 ? (byte) 5 : (byte) 2,
						i == 0 ? item.rarityColor() : (i == 1 ? 16504998 : 16750848), layer);
		}
	}

	static void drawEquipmentSlots() {
		int x = MapScene.viewX + offsetX;
		int y = MapScene.viewY + offsetY;
		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
		// Shadow first, then the hero's walk frame; hero 2 is drawn 5 pixels lower (y + 89 instead
		// of y + 84).
		GameEngine.drawGroundShadow(x + 80, y + 41 + 80, 16, 8, 0,
				10500);
		RenderCache.queueImageInts(
				9, 81, x+80, selectedIndex2 == 2 ? y + 89 : y + 84,
				slotRects[selectedIndex2][walkFrames[GameCanvas.frameCounter % 32 / 8]],
				(byte) 3, (byte) 0, 10500);

		// Six slot frames in two columns 116 pixels apart and rows 32 apart; filled slots add a
		// quality cell and a border in the item's colour.
		for (int j = 0; j < hero.equipment.length; j++) {
			RenderCache.queueImage(9, 3, x + 13 + j / 3
					* 116, y + 59 + j
					% 3 * 32, (byte) 0, (byte) 0, 10500);
			if (hero.equipment[j] != null) {
				short itemId = hero.equipment[j][0];
				drawGridCell(GameEngine.equipDefs[hero.equipment[j][0]].quality, x + 1 + 13
						+ j / 3 * 116, y + 1+59 + j % 3 * 32, 10500);
				RenderCache.queueRect(x+13 + j / 3 * 116,
						y +59 + j % 3 * 32, 27, 27, false, (byte) 0,
						GameEngine.equipDefs[itemId].colorOfQuality(), 10500);
			}
		}

		RenderCache.queueImage(9, 75, x+4 + count / 3
				* 116, y +76 + count
				% 3 * 32, (byte) 0, (byte) 0, 10510);
		// The scrolling text for the selected slot is shown only on the plain equipment screen
		// (state 37).
		if (GameCanvas.currentState == 37)
			drawScrollingList(detailLines, x+25, y+162, 300, 58, 14326099, 10600);
	}

	static final byte columnCount = 3;
	static final byte rowCount = 2;
	static int frameCounter2=0;
	static byte[][] iconRects = {{26, 0, 26, 26}, {26, 26, 26, 26}, {26, 52, 26, 26}, {26, 78, 26, 26}, {0, 0, 16, 16},
			{0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
	static int progressMax = 100;
	static boolean active;
	static byte equipSlotCount = 7;
	static int stepLimit = 50;
	static int columns = 4;
	static int subState;
	static int textColor = 16711422;
	static int highlightColor = 12944203;
	static int scrollIndex = 0;
	static final byte GRID_COLUMNS = 5;
	static byte[] extraSlots = {6, 7, 8};
	static byte pendingAction = -1;

	
	private static void drawStats(int panelX, int panelY, int heroSlot, int layer) {
		// The bars take the role id from partyIds[heroSlot], and the numbers below read the hero
		// of selectedIndex2.
		drawStatBars(panelX - 66, panelY - 13, GameEngine.partyIds[heroSlot]);

		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
		byte[][] slotSrcWH = {{0, 0, 37, 44}, {37, 0, 37, 44}, {76, 0, 37, 44}};
		
		// 等级
		RenderCache.queueImageRegion(9, 8, panelX - 8, panelY + 65, 0, 0, 25, 39, (byte)0, (byte)0,10500);
		// The values are queued as numbers with the digit strips of images 4 and 10, beside label
		// images 8, 9 and 5.
		RenderCache.queueNumber(hero.level,9, 4, panelX + 45, panelY + 65, 10, 1, (byte)3,10500);
		RenderCache.queueImage(9, 9, panelX + 23, panelY + 79, (byte)0, (byte)0,10500);
		RenderCache.queueNumber(hero.power,9, 10, panelX + 50, panelY + 81, 10, 1, (byte)3,10500);
		RenderCache.queueImage(9, 9, panelX + 23, panelY + 92, (byte)0, (byte)0,10500);
		RenderCache.queueNumber(hero.defense,9, 10, panelX + 50, panelY + 94, 10, 1, (byte)3,10500);
		RenderCache.queueImageRegion(9, 8, panelX + 80, panelY + 65, 0, 39, 25, 39, (byte)0, (byte)0,10500);
		RenderCache.queueImage(9, 5, panelX + 80, panelY + 52, (byte)0, (byte)0,10500);
		
		// 力量
		RenderCache.queueImage(9, 9, panelX + 109, panelY + 53, (byte)0, (byte)0,10500);
		RenderCache.queueNumber(hero.critRate, 9, 10, panelX + 50 + 86, panelY + 55, 10, 1, (byte)3,10500);
		// 敏捷
		RenderCache.queueImage(9, 9, panelX + 109, panelY + 66, (byte)0,(byte)0,10500);
		RenderCache.queueNumber(hero.speed, 9, 10, panelX + 50 + 86, panelY + 68, 10, 1,(byte)3,10500);
		// 智力
		RenderCache.queueImage(9, 9, panelX + 109, panelY + 79, (byte)0, (byte)0,10500);
		RenderCache.queueNumber(hero.intelligence, 9, 10, panelX + 50 + 86, panelY + 81, 10, 1, (byte)3,10500);
		// 精神
		RenderCache.queueImage(9, 9, panelX + 109, panelY + 92, (byte)0, (byte)0,10500);
		RenderCache.queueNumber(hero.luck, 9, 10, panelX + 50 + 86, panelY + 94, 10, 1, (byte)3,10500);
	}
	
	private static void drawStatBars(int x, int y, int heroSlot) {
		RenderCache.queueImageRegion(9, 6, x + 58, y + 22, 0, 0, 25, 39, (byte)0,(byte)0,10500);
		// 经验值
		RenderCache.queueImageRegion(9, 14, x + 86, y + 30, 10, 6, 65, 4, (byte)0,(byte)0,10500);
		// Bars are 63 pixels at full: width = current * 63 / max, so 50 HP of 200 fills 15 pixels.
		// nextLevelExp, maxHp and maxMp must be non-zero, since they are divisors.
		RenderCache.queueImageRegion(9, 14, x + 87, y + 31, 10, 0, GameEngine.roles[heroSlot].exp * 63 / GameEngine.roles[heroSlot].nextLevelExp, 2, (byte)0,(byte)0,10500);
		RenderCache.queueNumber(GameEngine.roles[heroSlot].exp,9, 11, x + 114, y + 30, 10, 0, (byte)8,10500);
		RenderCache.queueImageRegion(9, 11, x + 115, y + 30, 61, 0, 4, 7, (byte)2, (byte)0,10500);
		RenderCache.queueNumber(GameEngine.roles[heroSlot].nextLevelExp,9, 11, x + 140 - 15,y + 30, 10, 0, (byte)2,10500);
		// HP
		RenderCache.queueImageRegion(9, 14, x + 86, y + 44, 10, 6, 65, 4, (byte)0,(byte)0,10500);
		RenderCache.queueImageRegion(9, 14, x + 87, y + 45, 10, 2, GameEngine.roles[heroSlot].hp * 63 / GameEngine.roles[heroSlot].maxHp, 2,(byte)0, (byte)0,10500);
		RenderCache.queueNumber(GameEngine.roles[heroSlot].hp,9, 11, x + 114, y + 44, 10, 0, (byte)8,10500);
		RenderCache.queueImageRegion(9, 11, x + 120, y + 44, 61, 0, 4, 7,(byte)8, (byte)0,10500);
		RenderCache.queueNumber(GameEngine.roles[heroSlot].maxHp,9, 11, x + 140 - 15,y + 44, 10, 0, (byte)2,10500);
		// MP
		RenderCache.queueImageRegion(9, 14, x + 86, y + 56, 10, 6, 65, 4, (byte)0,(byte)0,10500);
		// Only the MP bar is capped, at 65 pixels.
		RenderCache.queueImageRegion(9, 14, x + 87, y + 57, 0, 4, Math.min(65, GameEngine.roles[heroSlot].mp * 63 / GameEngine.roles[heroSlot].maxMp), 2,(byte)0,(byte)0,10500);
		RenderCache.queueNumber(GameEngine.roles[heroSlot].mp,9, 11, x + 114, y + 58, 10, 0, (byte)8,10500);
		RenderCache.queueImageRegion(9, 11, x + 121, y + 58, 61, 0, 4, 7, (byte)8, (byte)0,10500);
		RenderCache.queueNumber(GameEngine.roles[heroSlot].maxMp,9, 11, x + 141 - 15, y + 58, 10, 0, (byte)2,10500);
	}
	
	private static void drawSlots(int x, int y, int heroSlot, int layer) {
		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
		// One tab per party member, 98 pixels apart; the selected member passes an even code (i *
		// 2) and the others an odd one.
		for(int i = 0; i < GameEngine.partyIds.length; i++) {
			if(i == heroSlot) {
				drawSlot(i * 2, x + i * 98, y, layer);
			} else {
				drawSlot(i * 2 + 1, x + i * 98, y, layer);
			}
		}
	}
	
	/**
	 * The code packs two facts: background row slotIndex % 2, portrait column (slotIndex + 1) % 2
	 * and portrait row slotIndex / 2. Selected member 1 gives 2: background row 0, portrait column
	 * 1, row 1; unselected member 1 gives 3: background row 1, column 0, row 1.
	 */
	private static void drawSlot(int slotIndex, int x, int y, int layer) {
		// 绘制格子
		RenderCache.queueImageGrid(9, 2, x, y, 1, 2, 0, slotIndex % 2, (byte)0, (byte)0,10500);
		RenderCache.queueImageGrid(9, 65, x + 9, y + 2, 2, 3, (slotIndex + 1) % 2, slotIndex / 2,(byte)0, (byte)0,10500);
	}
	
	static void drawEquipPanel(int x, int y, int layer) {
		BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
		
		// Source rectangles of the row labels in image 74: the first array for plain rows, the
		// second for the highlighted one.
		int[][] slotSrcWH = {{0, 0, 28, 13}, {28, 0, 28, 13}, {56, 0, 53, 13}, {109, 0, 28, 13}};
		int[][] arrSrcWH = {{0, 13, 28, 14}, {28, 13, 28, 14},{56, 13, 53, 14}, {109, 13, 28, 14}};
		// Four layouts: an empty slot gets one row; an item with grade > 0 in category 2 gets two;
		// another item with grade > 0 gets three with the last label swapped; grade 0 gets the
		// standard three.
		if(hero.equipment[count] != null) {
		
		Equipment item = GameEngine.equipDefs[hero.equipment[count][0]];
		if(item.grade > 0) {
			if(item.categoryOf()==2)
			{

			RenderCache.queueRectOutlined(x+10, y+10, 100, 70, 0x340B01, 0xA7C762, layer);
		
			// Category-2 items get a two-row menu, so actionRow must stay at 0 or 1 here,
			// otherwise the highlight row is never drawn.
			for(int i = 0; i < 2; i++) { 
				if(i == actionRow) {
					RenderCache.queuePanel(9, 33,  x +15, y +15+30*i, 90, 30, true, layer);
					RenderCache.queueImageInts(9, 74, x +60, y +20+30*i, arrSrcWH[actionRow], (byte)3, (byte)0, layer);
				} else {
					
					RenderCache.queueImageInts(9, 74, x +60, y +20+30*i, slotSrcWH[i], (byte)3, (byte)0, layer);
				}
			}
			return;
			
			}else
			{
				RenderCache.queueRectOutlined(x+10, y+10, 100, 100, 0x340B01, 0xA7C762, layer);
				// The arrays are local, so the swap of label 2 for label 3 lasts for this draw
				// only.
				slotSrcWH[2]=slotSrcWH[3];
				arrSrcWH[2]=arrSrcWH[3];
		
		}
			for(int i = 0; i < 3; i++) {
				if(i == actionRow) {
					RenderCache.queuePanel(9, 33,  x +15, y +15+30*i, 90, 30, true, layer);
					RenderCache.queueImageInts(9, 74, x +60, y +20+30*i, arrSrcWH[actionRow], (byte)3, (byte)0, layer);
				} else {
					
					RenderCache.queueImageInts(9, 74, x +60, y +20+30*i, slotSrcWH[i], (byte)3, (byte)0, layer);
				}
			
				
				
			}
			return;
		}
		
		RenderCache.queueRectOutlined(x+10, y+10, 100, 100, 0x340B01, 0xA7C762, layer);
		
		for(int i = 0; i < 3; i++) {
			if(i == actionRow) {
				RenderCache.queuePanel(9, 33,  x +15, y +15+30*actionRow, 90, 30, true, layer);
				RenderCache.queueImageInts(9, 74, x +60, y +20+30*actionRow, arrSrcWH[actionRow], (byte)3, (byte)0, layer);
			} else {
			
				RenderCache.queueImageInts(9, 74, x +60, y +20+30*i, slotSrcWH[i], (byte)3, (byte)0, layer);
			}
		}
			
		}else
		{
			// An empty slot shows a single highlighted row, so actionRow needs no check here.
			RenderCache.queueRectOutlined(x+10, y+10, 100, 40, 0x340B01, 0xA7C762, layer);
			RenderCache.queuePanel(9, 33,  x +15, y +15, 90, 30, true, layer);
			RenderCache.queueImageRegion(9, 22,  x +60, y +20, 24, 0, 25, 13, (byte)3, (byte)0, layer);
				
		}	

	}

	

	public static void handleEquipScreenTouch(int touchX, int touchY) {
		int slotCount = GameEngine.partyIds.length;
		// Party tabs are 98 pixels wide from x 177, the same layout drawSlots uses.
		int[] slotsRect = new int[]{177, 91, slotCount * 98, 24};
				
		if(RenderCache.containsPoint(slotsRect, touchX, touchY)) {
			selectedIndex2 = (touchX - slotsRect[0]) / 98;
			moveSelection(-5);
			return;
		}
			
			//equip
		int[] rectLeft = new int[]{153, 119, 28, 92};
		if(RenderCache.containsPoint(rectLeft, touchX, touchY)) {
			// A second tap on the selected slot opens its action menu through changeTab(-5).
			if(count == (touchY - rectLeft[1]) / 32) {
				//确定
				changeTab(-5);
				return;
			}
			// 选中装备
			count = (touchY - rectLeft[1]) / 32;
			showEquipInfo(count);
			return;
		}
		int[] rectRight = new int[]{269, 119, 28, 92};
		if(RenderCache.containsPoint(rectRight, touchX, touchY)) {
			if(count == (touchY - rectRight[1]) / 32 + 3) {
				//确定
				changeTab(-5);
				return;
			}
			// 选中装备
			count = (touchY - rectRight[1]) / 32 + 3;
			showEquipInfo(count);
			return;
		}
		GameCanvas.handleButtonRect(GameCanvas.buttonRects[2], touchX, touchY, -5);
		GameCanvas.handleButtonRect(GameCanvas.buttonRects[3], touchX, touchY, -7);	
	}


	static void moveSelection(int keyCode) {
		// Number of party members; -4/-3 wrap selectedIndex2 over it.
		int slotCount = GameEngine.partyIds.length;
		
		
		switch (keyCode) {

			// Back leaves the equipment screen for state 3 and resets the member to 0.
			case -7:
			
					selectedIndex2=0;
					GameCanvas.setState((byte)3);	
					
			break;
			case -6:{
			}
			// -6 reaches here through the empty block above: both confirm keys enter state 37 with
			// the text for slot count.
			case -5: {
			
					
					{
					GameCanvas.setState((byte)37);	
					showEquipInfo(count);
					}

				break;
			}
			case -4: // 向右

			
					selectedIndex2 = selectedIndex2 == slotCount - 1 ? 0 : selectedIndex2 + 1;
				
				break;
			case -3: // 向左

			
					selectedIndex2 = selectedIndex2 == 0 ? slotCount - 1 : selectedIndex2 - 1;
			
				break;

		}
	}
	
	/**
	 * Moves count over the two columns of three slots: -4 and -3 jump between columns (slot ± 3),
	 * -2 moves down a column and -1 up it, and the edges hold. Every key ends by rebuilding the
	 * slot text.
	 */
	static void changeTab(int keyCode) {
		
		switch (keyCode) {
			case -7:
			// Back passes through state 31 and then leaves to state 3 through moveSelection(-7).
			count=0;
			GameCanvas.setState((byte)31);
			moveSelection(-7);

			break;
			case -6:
			case -5: {
				// Confirm opens the action menu (state 38) on its first row.
				actionRow=0;
					GameCanvas.setState((byte)38);			
				break;
			}
			case -4: // 向右
				if(count==0)
				{
					count=3;
				}else if(count==1)
				{
					count=4;
				}else if(count==2)
				{
					count=5;
				}
			
				break;
			case -3: // 向左
				if(count==3)
				{
					count=0;
				}else if(count==4)
				{
					count=1;
				}else if(count==5)
				{
					count=2;
				}
			
				break;
			case -2: // 向上
					if(count==0)
				{

					count=1;
				}else if(count==1)
				{

					count=2;
				}else if(count==3)
				{
		
					count=4;
				}else if(count==4)
				{

					count=5;
				}
			
				break;
			case -1: // 向下
				if(count==1)
				{
		
					count=0;
				}else if(count==2)
				{
	
					count=1;
				}else if(count==4)
				{

					count=3;
				}else if(count==5)
				{

					count=4;
				}				
				break;
		}
		showEquipInfo(count);
	}

	
	
	static void handleSlotCommandTouch(int touchX, int touchY) {
		int slotsPerRow = 5;
		int slotRow=2;
		// Five columns by two rows, 10 cells per page; 13 entries give 13 / 10 + 1 = 2 pages.
		int pageCount = bagSlots.length / (slotRow * slotsPerRow) + 1;
		int currentSlot = gridIndex / (slotsPerRow * slotRow);
		int[] rect = new int[]{240, 223, 148, 58};	
		if(RenderCache.containsPoint(rect, touchX, touchY)) {
			// Column (x - 240) / 30 plus 5 per 30-pixel row, then offset by the current page so
			// taps stay on it.
			int idx = (touchX - rect[0]) / 30 + (touchY - rect[1]) / 30 * slotsPerRow;
			if(gridIndex == idx + currentSlot * slotsPerRow * slotRow) {
				handleSlotCommand(-5);
				return;
			}
			// 选中道具
			gridIndex = idx + currentSlot * slotsPerRow * slotRow;
			showItemInfo(gridIndex);
			return;
		}
		GameCanvas.handleButtonRect(GameCanvas.buttonRects[2], touchX, touchY, -6);	
		GameCanvas.handleButtonRect(GameCanvas.buttonRects[3], touchX, touchY, -7);	
	}
	
	/**
	 * Equip picker keys. Confirm on a filled cell compares the item with the one worn. Movement
	 * wraps over slotsPerRow * slotRow * pageCount cells, and back (-7 or -11) returns to the
	 * equipment screen.
	 */
	static void handleSlotCommand(int keyCode) {
		int slotsPerRow = 5;
		int slotRow=2;
		int pageCount = bagSlots.length / (slotRow * slotsPerRow) + 1;
		switch (keyCode) {
			case -6:
			case -5: {
				//打开装备
				BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
				if(gridIndex>=bagSlots.length)
				{
					return;
				}
				short[] item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				
			
				// The comparison decides the next step: any stat change opens the comparison box
				// (state 73), no change equips straight away.
				showItemStats(hero, GameEngine.equipDefs[GameEngine.itemIndexOf(item[1])]);
				if(detailLines.length > 0) {
					GameCanvas.setState((byte)73);
				} else {
					tryUpgrade(-6);
				}
				return;
				
			}
					
			case -4: // 向右
				gridIndex = gridIndex == slotsPerRow * slotRow * pageCount - 1 ? 0 : gridIndex + 1;
				break;
			case -3: // 向左
				gridIndex = gridIndex == 0 ? slotsPerRow * slotRow* pageCount - 1 : gridIndex - 1;
				break;
			case -2: // 向上
				// Moving past the last row wraps to the same column on the first row. With 2 pages
				// (20 cells), cell 17 gives 19 - 17 = 2 < 5, so it goes to 17 % 5 = 2.
				gridIndex = slotsPerRow * slotRow* pageCount - 1 - gridIndex < slotsPerRow ? gridIndex % slotsPerRow : gridIndex + slotsPerRow;
				break;
			case -1: // 向下
				gridIndex = gridIndex < slotsPerRow ? gridIndex + slotsPerRow * (slotRow * pageCount - 1) : gridIndex - slotsPerRow;
				break;
			//初始状态
		
			case -7:
		{
			gridIndex=0;
			GameCanvas.setState((byte)37);	
			showEquipInfo(count);
		
			return;
		}
			case -11:
			{
				gridIndex=0;
				GameCanvas.setState((byte)37);	
				showEquipInfo(count);
				return;
			}
	
		}
		showItemInfo(gridIndex);
	}

	public static void handleActionClick(int touchX, int touchY) {
		if(RenderCache.containsPoint(GameCanvas.buttonRects[2], touchX, touchY)) {
			tryUpgrade(-6);
			return;
		}
		if(RenderCache.containsPoint(GameCanvas.buttonRects[3], touchX, touchY)) {
			tryUpgrade(-7);
			return;
		}
	
	}

	/**
	 * Confirm equips the bag entry at gridIndex on the selected hero when their level is at least
	 * the item's. The slot comes from the item's type, the list is rebuilt with findItemIndices(1)
	 * without forcing, and the cursor returns to 0.
	 */
	public static void tryUpgrade(int keyCode) {
		switch(keyCode) {
			case -6:
			case -5: {

				BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
				
				short[] item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				
		
				
				Equipment equipItem = GameEngine.equipDefs[GameEngine.itemIndexOf(item[1])];

				if(hero.level >= equipItem.level) {
					GameEngine.tryEquip(hero, Equipment.toSlotIndex(equipItem.type), bagSlots[gridIndex]);
			
					setItems(GameEngine.items, GameEngine.findItemIndices(1), false);
					hero.recalcStats();
				} else {
		
						////判断等级
						GameCanvas.showTip( new String[]{
							"等级不足！" 
						});
					
					// With too low a level only the tip is shown and the state stays as it is.
					return;
				}
				gridIndex=0;
				showEquipInfo(count);
		
					GameCanvas.setState((byte)37);	
				
				
				break;
			}
			case -7: {
				// Back refreshes the item text and returns to previousState.
				showItemInfo(gridIndex);
				GameCanvas.setState(GameCanvas.previousState);
				break;
			}
		}
	}
	public static void forwardClick(int x,int y)
	{
		GameCanvas.handleFourButtonTouch( x, y);
	}
	
	/**
	 * Equips the selected bag entry using hero.tryEquipItem, rebuilding both bag lists only when
	 * that call reports success; in every confirm case the screen returns to the bag grid (state
	 * 70).
	 */
	public static void tryBuyItem(int keyCode) {
		switch(keyCode) {
			case -6:
			case -5: {
				BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
				short[] item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				Equipment equipItem = GameEngine.equipDefs[GameEngine.itemIndexOf(item[1])];
				if(hero.level >= equipItem.level) {
					if(hero.tryEquipItem(bagSlots[gridIndex])) {
						
						setItems(GameEngine.items, GameEngine.findItemsNotAt(1, (byte)17), false);
						setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), false);
						
						hero.recalcStats();
				
					}
			
				} else {
					
				
						////判断等级
						GameCanvas.showTip( new String[]{
							"等级不足！" 
						});

				}
					showItemInfo(gridIndex);
					GameCanvas.setState((byte)70);	
					break;
				
			
			}
			case -7:{
				showItemInfo(gridIndex);
				GameCanvas.setState((byte)70);	
				break;
			}
		}
		// Runs after any key, handled or not, so the target member is back to 0 each time.
		selectedIndex2=0;
	}
	
	public static void showItemGain(BattleUnit hero, Equipment item) {
		// Counts the hero's equipped items of the item's set grade; the tip appears only from the
		// second piece on.
		int count = hero.countEquippedOfType(item.grade);
		if(count > 1) {
			GameCanvas.showTip( new String[]{
				hero.name + "获得" + PakLoader.unusedNames[item.grade] + count + "件" 
			});
		}
	}

	/**
	 * Bag screen: frame, title, four tabs, money, the tab's own panel, then the grid or pages of
	 * activePage, and last the overlays of the enhance view (77/78) or the stat box (81).
	 */
	static void drawScreen() {
		int panelX = MapScene.viewX + offsetX;
		int panelY = MapScene.viewY + offsetY;
		
		drawMainFrame(panelX, panelY, 10500);
		
		// 绘制标题
		RenderCache.queueImageGrid(9, 39, panelX + 180 - 42, panelY + 10, 1, 7, 0, 1,(byte)0,(byte)0, 10500);
		// 绘制标签按钮
		drawTabs(panelX + 13, panelY + 31, activePage);
		// 绘制右下按钮
	
		drawBottomBar(panelX + 270, panelY + 38, 10510);
		drawPanel(panelX, panelY, activePage);
	
	
		
		if(activePage == 0) {
			drawEquipSlots(panelX + 59, panelY + 63);
			drawBagPage(panelX + 15, panelY + 159);
		}
		
		if(activePage == 1) {
			
			drawBagGrid(panelX + 25, panelY + 67);
		}
		if(activePage == 2) {
			drawBagGridCompact(panelX + 25, panelY + 67);
		}
		if(activePage == 3) {
			
			drawBagGridAlt(panelX + 25, panelY + 67);
		}
		switch (GameCanvas.currentState) {
			case 77:
			case 78:{

				
				
				short[] item;
				// The enhance view reads the bag entry when it was opened from the bag options
				// (63), otherwise the artifact under equipCursor.
				if(GameCanvas.previousState==63)
				{
					item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				}else
				{
					item = (short[])itemList.elementAt(equipItems[equipCursor]);
				}
				short itemID = GameEngine.itemIndexOf(item[1]);
				drawCompare(GameEngine.equipDefs[itemID], 10500 + 100);
				break;
			}
			case 81:
				drawInfoBox(selectedIndex2, 10500 + 300);
			break;
		}
		drawArrows(-1, -1);
	}

	

	
	/**
	 * The artifact row has 8 cells, 4 per row. Left and right wrap over 0..7; -1 moves up a row
	 * but stays on the top row; -2 moves down 4, or from the second row drops into the bag grid.
	 */
	static void handleItemCommand(int keyCode) {
		int itemsPerRow = 8;
		
		switch (keyCode) {
			case -1: // 向上
				 equipCursor = equipCursor > 3 ? equipCursor - 4 : equipCursor;
				break;
			case -2: // 向下
			if(equipCursor>3&&equipCursor<8)
			{
				// Leaving the artifact row downward lands on the bag cell below: equipCursor 6
				// gives 6 % 4 * 2 = bag cell 4, and the state changes to the bag grid (70).
				gridIndex = equipCursor % 4 * 2;
				showItemInfo(gridIndex);
					GameCanvas.setState((byte)70);	
					return;
			}else
			{
				equipCursor = equipCursor + 4;
			}
				break;
			case -3: // 向左
				equipCursor = equipCursor == 0 ? itemsPerRow - 1 : equipCursor - 1;
				break;
			case -4: // 向右
				equipCursor = equipCursor == itemsPerRow - 1 ? 0 : equipCursor + 1;
				break;
			case -6:
			case -5: {
				// 打开物品
				if(equipCursor >= equipItems.length) {
					return;
				}
				
				// The options popup (state 79) opens with its first row highlighted.
				cursorX=0;
				GameCanvas.setState((byte)79);
				break;
			}
			case -7: {
			equipCursor=0;
		
					GameCanvas.setState((byte)32);	
					// handleBagTabKey(-7) closes the bag; state 32 is passed through.
					handleBagTabKey(-7);
			
				break;
			}
		}
		// Runs after each key that did not return early, so the text follows equipCursor.
		showShopItemInfo(equipCursor);
	}
	
	static void handleInventoryClick(int touchX, int touchY) {

		int[] rect = {199, 123, 257, 84};
		
		if(RenderCache.containsPoint(rect, touchX, touchY)) {
		// The upper area is the artifact row: cells 73 by 45, 4 per row. A touch at (280, 170)
		// gives 81 / 73 = 1 plus 47 / 45 = 1 row, 4 * 1 = cell 5.
		GameCanvas.setState((byte)36);
				int idx = (touchX - rect[0]) / 73 + (touchY - rect[1]) / 45 * 4;
				// 选择装备
				if(idx == equipCursor) {
					handleItemCommand(-5);
				} else {
					equipCursor = idx;
					showShopItemInfo(equipCursor);
				}
			}
		int[] area = {155, 219, 316, 63};
		if(RenderCache.containsPoint(area, touchX, touchY)) {
			// The lower area is the bag grid with 32 by 35 cells and 20 per page; the page base
			// gridIndex / 20 * 20 keeps taps on the current page.
			GameCanvas.setState((byte)70);
			int idx = gridIndex / 20 * 20 + RenderCache.cellIndexAt(area, touchX, touchY, 32, 35);
			if(gridIndex == idx) {
				handleGridCommand(-5);
			} else {
				gridIndex = idx;
				showItemInfo(gridIndex);
			}
			}
		}
	
	static void handleGridCommand(int keyCode) {
	
		// Pages of 10 columns by 2 rows, with len / 20 + 1 pages.
		int pageCount = bagSlots.length / 20 + 1;
		int slotsPerRow =10;
		int slotRow=2;
	
		switch (keyCode) {
			case -1: // 向上
				if(gridIndex>=0&&gridIndex<=6)
				{
					// Moving up from bag cells 0..6 returns to the artifact row, column gridIndex
					// / 2 on its second row: cell 6 gives 6 / 2 + 4 = 7.
					equipCursor = gridIndex / 2+4;
					showShopItemInfo(equipCursor);
					GameCanvas.setState((byte)36);
					return;
				}else{
					gridIndex = gridIndex < slotsPerRow ? gridIndex + slotsPerRow * (slotRow * pageCount - 1) : gridIndex - slotsPerRow;
				};
					
				break;
			case -2: // 向下
				gridIndex = slotsPerRow * slotRow* pageCount - 1 - gridIndex < slotsPerRow ? gridIndex % slotsPerRow : gridIndex + slotsPerRow;
				break;
			case -3: // 向左
				gridIndex = gridIndex == 0 ? slotsPerRow * slotRow* pageCount - 1 : gridIndex - 1;
				break;
			case -4: // 向右
				gridIndex = gridIndex == slotsPerRow * slotRow * pageCount - 1 ? 0 : gridIndex + 1;
				break;
			case -6:
			case -5: // 打开道具
				cursorX=0;
				// The options popup (63) opens only on a filled cell; cursorX resets its highlight
				// first.
				if(gridIndex >= bagSlots.length) {
					break;
				}		
					GameCanvas.setState((byte)63);	
					break;

			case -7:{
				//初始状态
				gridIndex=0;
				equipCursor=0;
				GameCanvas.setState((byte)32);	
				handleBagTabKey(-7);
			break;
			}
		}
		showItemInfo(gridIndex);
	}
	
	static byte baseStyle=9;

	static void drawPanel(int panelX, int panelY, int tab)
	{
	
		// Tab 0 draws the 8 artifact cells (4 columns, 73 by 45) and a bag box with 20 cells in 10
		// columns. Tabs 1..3 draw a single box of 32 cells in 8 columns at 39 by 32.
		if(tab==0)
		{

		drawGridDots(panelX + 59, panelY + 63, 73, 45, 8, 4, 10500);
		RenderCache.queueRect(panelX+10,  panelY+153, 337, 75, true, (byte)0,0x3B120E,10500);
		RenderCache.queueRect(panelX+10,  panelY+153, 337, 75, false, (byte)0,0x2E1B0F,10500);
		
		RenderCache.queueRect(panelX+10+1,  panelY+153+1, 337-2, 75-2, false, (byte)0,0xF2D65E,10500);
		drawGridDots(panelX + 15, panelY + 159, 32, 35, 20, 10, 10500);
		// The scroll position uses the 10-slot rows of the navigation grid.
		drawScrollbar((gridIndex/10), (bagSlots.length / (10*2) + 1) * 2,
		panelX + 337, panelY + 159, 63, 10500);
		}else{
		RenderCache.queueRect(panelX+21,  panelY+64, 319, 130, true, (byte)0,0x3B120E,10500);
		RenderCache.queueRect(panelX+21,  panelY+64, 319, 130, false, (byte)0,0x2E1B0F,10500);
		
		RenderCache.queueRect(panelX+21+1,  panelY+64+1, 319-2, 130-2, false, (byte)0,0xF2D65E,10500);
		drawGridDots(panelX + 25, panelY + 67, 39, 32, 32, 8, 10500);
		}
		
	}
	/**
	 * Same 65-pixel tab strip as the other overload, with labels from a 4-by-2 grid of image 21:
	 * column tab, row 1 for the active tab and 0 otherwise.
	 */
	static void drawTabs(int panelX, int panelY, int activePage)
	{
		for(int tab = 0; tab < 4; tab++) {
			if(tab == activePage) {
				RenderCache.queueImageRegion(9, 19, panelX + activePage * 65, panelY, 0,
				 0, 59, 25, (byte)0, (byte)0,10500);
				 RenderCache.queueImageGrid(9, 21, panelX + activePage * 65 + 12, panelY + 5, 4, 2,activePage, 1, (byte)0, (byte)0,10500);
			} else {
				RenderCache.queueImageRegion(9, 19, panelX + tab * 65, panelY, 0, 25, 59, 25, (byte)0, (byte)0,10500);
				RenderCache.queueImageGrid(9, 21, panelX + tab * 65 + 12, panelY + 5, 4, 2,tab, 0, (byte)0, (byte)0,10500);
				
			}
		}
	
		
	}

   static final byte BUTTON_STEP = 3;
   static byte[] frameIds = new byte[]{87, 88, 89, 90};
   static byte[] frameIndex = new byte[]{0, 1, 0, 2};
   static int bonusValue = 0;
   static int gridCols = 4;
   static final byte ROW_LIMIT = 5;

   static void drawEquipSlots(int baseX, int baseY) {
      for (int i = 0; i < equipItems.length && i < equipItems.length; i++) {
         short[] item = (short[]) itemList.elementAt(equipItems[i]);
         Equipment equip = GameEngine.equipDefs[GameEngine.itemIndexOf(item[1])];
         byte iconFrame;
         // Artifact icons come from PakLoader.entities[sockets + refineStage].grade; past the end
         // of that table the equipment's weight is used as the frame instead.
         if (equip.sockets + equip.refineStage >= PakLoader.entities.length) {
            iconFrame = (byte) equip.weight;
         } else {
            iconFrame = PakLoader.entities[equip.sockets + equip.refineStage].grade;
         }

         RenderCache.queueRect(
            baseX + 73 * (i % 4), baseY + 45 * (i / 4), 37, 38, true, (byte) 0, 0, 10510
         );
         // Frame f is a 33-pixel tile of image 80 at (33 * (f % 4), 33 * (f / 4)); frame 6 is read
         // from (66, 33).
         RenderCache.queueImageRegion(
            9,
            80,
            baseX + 73 * (i % 4) + 3,
            baseY + 45 * (i / 4) + 3,
            33 * (iconFrame % 4),
            33 * (iconFrame / 4),
            33,
            33,
            (byte) 0,
            (byte) 0,
            10550
         );
         RenderCache.queueRect(
            baseX + 73 * (i % 4), baseY + 45 * (i / 4), 37, 38, false, (byte) 0, equip.colorOfQuality(), 10550
         );
      }

      // The cursor and the artifact's three-line info panel show only on bag tab 0 in state 36.
      if (activePage == 0 && GameCanvas.currentState == 36) {
         RenderCache.queueImage(
            9, 75, baseX + 75 * (equipCursor % 4) - 6, baseY + 45 * (equipCursor % 8 / 4) + 27, (byte) 0, (byte) 0, 11000
         );
         if (equipCursor < equipItems.length) {
            short[] item = (short[]) itemList.elementAt(equipItems[equipCursor]);
            drawHeroInfo(
               GameEngine.equipDefs[GameEngine.itemIndexOf(item[1])], baseY + equipCursor / 4 * 75 + 36, 10600
            );
         }
      }
   }

   static void drawBagPage(int baseX, int baseY) {
      BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
      // 20 cells per page in 10 columns, 32 by 35 pixels apart; gridIndex 27 shows page 20..39.
      int pageStart = gridIndex / 20 * 20;
      // 遍历绘制物品
      for (int slot = pageStart; slot < pageStart + 20 && slot < bagSlots.length; ++slot) {
         short[] entry = (short[]) itemList.elementAt(bagSlots[slot]);
         short slotId = GameEngine.itemIndexOf(entry[1]);
         short iconId = GameEngine.equipDefs[slotId].icon;
         GameEngine.itemKindOf(slotId);
         int cellX = (slot % 10) * 32;
         int cellY = (slot % 20 / 10) * 35;
         drawGridCell(iconId, baseX + cellX + 1, baseY + cellY + 1, 10550);
         RenderCache.queueNumber(
            entry[2], 9, 11, baseX + cellX + 25, baseY + cellY + 25, 11, 1, (byte) 8, 10550
         );
         // 物品稀有度边框
         int quality = GameEngine.equipDefs[slotId].colorOfQuality();
         RenderCache.queueRect(baseX + cellX, baseY + cellY, 27, 27, false, (byte) 0, quality, 10550);
      }

      // In state 70 the cursor is drawn and the info box is placed above the cursor row, one panel
      // height (fontHeight * 4 + 25) up.
      if (GameCanvas.currentState == 70) {
         RenderCache.queueImage(
            9, 75, baseX + (gridIndex % 10) * 32 - 6, baseY + (gridIndex % 20 / 10) * 35 + 18, (byte) 0, (byte) 0, 11000
         );
         if (gridIndex < bagSlots.length) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
            short slotId = GameEngine.itemIndexOf(entry[1]);
            drawItemInfo((Item) GameEngine.equipDefs[slotId],
               baseY + (gridIndex % 20 / 10) * 35 - (GameCanvas.fontHeight * 4 + 25),
               11000);
         }
      }
   }

   static void drawBagGrid(int baseX, int baseY) {
      // 32 cells per page, 8 columns by 4 rows at 39 by 32 pixels: cell i sits at column i % 8,
      // row i % 32 / 8.
      int pageStart = gridIndex / 32 * 32;
      for (int slot = pageStart; slot < pageStart + 32; ++slot) {
         // 绘制选择框
         if (GameCanvas.currentState != 32) {
            RenderCache.queueImage(
               9, 75,
               baseX - 4 + (gridIndex % 8) * 39,
               baseY + 18 + (gridIndex % 32 / 8) * 32,
               (byte) 0, (byte) 0, 10580
            );
         }
         if (slot < bagSlots.length) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[slot]);
            short descId = GameEngine.itemIndexOf(entry[1]);
            byte kind = GameEngine.itemKindOf(entry[1]);
            // Kind 0 entries take their icon from itemDefs and all others from equipDefs.
            boolean canEquip = kind == 0;
            // The number shown is GameEngine.countOf for the kind and definition, not the count
            // stored in this entry.
            short count = GameEngine.countOf(kind, descId);
            // 图标选择逻辑
            int iconId = canEquip ? GameEngine.itemDefs[descId].icon : GameEngine.equipDefs[descId].icon;
            // 绘制物品图标
            drawGridCell(iconId, baseX + (slot % 8) * 39 + 1, baseY + (slot % 32 / 8) * 32 + 1, 10500);
            // 特殊状态处理
            switch (GameCanvas.currentState) {
               case 54:
               case 91:
                  break;
               case 19:
                  if (BattleScene.state == 5) {
                     RenderCache.queueNumber(
                        count, 9, 11,
                        baseX + slot % 8 * 39 + 26,
                        baseY + 24 + (slot % 32 / 8) * 32,
                        10, 1, (byte) 8, 10500
                     );
                  }
                  break;
               default:
                  RenderCache.queueNumber(
                     count, 9, 11,
                     baseX + slot % 8 * 39 + 26,
                     baseY + 24 + (slot % 32 / 8) * 32,
                     10, 1, (byte) 8, 10500
                  );
                  break;
            }
            if (slot == gridIndex) {
               // The info box for the cursor cell is drawn in states 19 and 60 for consumables and
               // in state 91 for equipment.
               switch (GameCanvas.currentState) {
                  case 19: case 60:
                     drawItemInfoAlt(
                        GameEngine.itemDefs[descId],
                        baseY + 30 + (slot % 32 / 8) * 32,
                        10590
                     );
                     break;
                  case 91:
                     drawItemInfo(
                        (Item) GameEngine.equipDefs[descId],
                        baseY + 30 + (slot % 32 / 8) * 32,
                        10590
                     );
                     break;
               }
            }
         }
      }
   }

   static void drawBagGridCompact(int baseX, int baseY) {
      int pageStart = gridIndex / 32 * 32;
      for (int cell = pageStart; cell < pageStart + 32; cell++) {
         // 绘制选择框
         if (GameCanvas.currentState != 32) {
            // The cursor is hidden on the bag tab strip (state 32), when the grid is not active.
            RenderCache.queueImage(
                  9, 75,
                  baseX - 4 + (gridIndex % 8) * 39,
                  baseY + 18 + (gridIndex % 32 / 8) * 32,
                  (byte) 0, (byte) 0, 10580
            );
         }
         if (cell < bagSlots.length) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[cell]);
            short descId = GameEngine.itemIndexOf(entry[1]);
            short detailId = GameEngine.itemIndexOf(descId);

            byte kind = GameEngine.itemKindOf(descId);
            short count = GameEngine.countOf(kind, detailId);

            drawGridCell(GameEngine.itemDefs[descId].icon,
                  baseX + (cell % 8) * 39,
                  baseY + (cell % 32 / 8) * 32, 10500);
            RenderCache.queueNumber(
                  count, 9, 11, baseX + cell % 8 * 39 + 26, baseY + 24 + (cell % 32 / 8) * 32, 10, 1, (byte) 8, 10500
            );

            if (cell == gridIndex && GameCanvas.currentState != 32) {
               drawItemInfo((Item) GameEngine.itemDefs[detailId],
                     baseY + 30 + (cell % 32 / 8) * 32,
                     10590);
            }
         }
      }
   }

   /**
    * Same page layout as drawBagGrid, with the cursor 10 pixels higher and the info box 20 pixels
    * below the cell row.
    */
   static void drawBagGridAlt(int baseX, int baseY) {
      int pageStart = gridIndex / 32 * 32;
      for (int cell = pageStart; cell < pageStart + 32; ++cell) {
         if (GameCanvas.currentState != 32) {
            RenderCache.queueImage(9, 75,
                  baseX - 4 + (gridIndex % 8) * 39,
                  baseY + 8 + (gridIndex % 32 / 8) * 32,
                  (byte) 0, (byte) 0, 10580);
         }
         if (cell < bagSlots.length) {
            short[] item = (short[]) itemList.elementAt(bagSlots[cell]);
            short equipId = GameEngine.itemIndexOf(item[1]);
            short detailId = GameEngine.itemIndexOf(equipId);
            byte kind = GameEngine.itemKindOf(equipId);
            short count = GameEngine.countOf(kind, detailId);
            drawGridCell(GameEngine.itemDefs[equipId].icon,
                  baseX + cell % 8 * 39,
                  baseY + cell % 32 / 8 * 32, 10500);
            RenderCache.queueNumber(count, 9, 11,
                  baseX + cell % 8 * 39 + 26,
                  baseY + 24 + cell % 32 / 8 * 32, 10, 1, (byte) 8, 10500);
            if (cell == gridIndex && GameCanvas.currentState != 32) {
               drawItemInfo((Item) GameEngine.itemDefs[detailId],
                     baseY + cell % 32 / 8 * 32 + 20, 10590);
            }
         }
      }
   }

   static void handleBagTabClick(int screenX, int screenY) {
      int[] touchRegion = new int[]{153, 91, 253, 25};
      if (RenderCache.containsPoint(touchRegion, screenX, screenY)) {
         // Tabs are 65 pixels wide from x 153: x 300 gives 147 / 65 = tab 2.
         activePage = (screenX - touchRegion[0]) / 65;
         switch (activePage) {
            case 0:
               // Each tab installs its own filter: tab 0 the non-artifact equipment plus the
               // artifacts, tabs 1..3 consumables matching Prop.VALID_KINDS_A, C and D.
               setItems(GameEngine.items, GameEngine.findItemsNotAt(1, (byte) 17), true);
               setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), true);
               break;
            case 1:
               setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_A), true);
               break;
            case 2:
               setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_C), true);
               break;
            case 3:
               setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_D), true);
               break;
            default:
               break;
         }

         // Enters the grid state of the tab just chosen.
         handleBagTabKey(-5);
      }

      // The two bottom buttons are still checked after a tab hit.
      GameCanvas.handleButtonRect(GameCanvas.buttonRects[2], screenX, screenY, -6);
      GameCanvas.handleButtonRect(GameCanvas.buttonRects[3], screenX, screenY, -7);
   }

   /**
    * Back closes the bag and sets activePage to -1. Confirm enters the grid state of the tab (36,
    * 60, 83 or 84). Left and right wrap over the four tabs and reload the list with force, so the
    * cursors restart at 0.
    */
   static void handleBagTabKey(int keyCode) {
      switch(keyCode) {
         case -7:
            activePage = -1;
            GameCanvas.setState((byte) 3);
            break;
         case -6:
         case -5:
            if (activePage == 0) {
               showShopItemInfo(equipCursor);
               GameCanvas.setState((byte) 36);
            } else if (activePage == 1) {
               updateDetail();
               GameCanvas.setState((byte) 60);
            } else if (activePage == 2) {
               updateDetail();
               GameCanvas.setState((byte) 83);
            } else if (activePage == 3) {
               updateDetail();
               GameCanvas.setState((byte) 84);
            }
            break;
         case -4:
         case -3:
            if (keyCode == -3) {
               activePage = activePage == 0 ? 3 : --activePage;
            } else {
               activePage = activePage == 3 ? 0 : ++activePage;
            }

            switch(activePage) {
               case 0:
                  setItems(GameEngine.items, GameEngine.findItemsNotAt(1, (byte) 17), true);
                  setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), true);
                  break;
               case 1:
                  setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_A), true);
                  break;
               case 2:
                  setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_C), true);
                  break;
               case 3:
                  setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_D), true);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   static void handleBagClick(int screenX, int screenY) {
      // The same 8-column grid of 39 by 32 cells that drawBagGrid draws at the panel position.
      int[] gridRect = new int[]{165, 127, 301, 124};
      if (RenderCache.containsPoint(gridRect, screenX, screenY)) {
         int clickedIndex = RenderCache.cellIndexAt(gridRect, screenX, screenY, 39, 32);
         if (gridIndex == clickedIndex) {
            handleBagKey(-5);
         } else {
            gridIndex = clickedIndex;
            updateDetail();
         }
      }

      GameCanvas.handleFourButtonTouch(screenX, screenY);
   }

   static void handleBagKey(int keyCode) {
      // rows here is the column count (8) and page the row count (4), giving 32 cells.
      int rows = 8,
          columns = 1,
          page = 4;
      switch(keyCode) {
         case -7:
            gridIndex = 0;
            handleBagTabKey(-7);
            break;
         case -6:
         case -5:
            // Confirm opens the item options (state 61) only on a filled cell.
            if (gridIndex < bagSlots.length) {
               GameCanvas.setState((byte) 61);
            }
            break;
         case -4:
            gridIndex = gridIndex == rows * page * columns - 1 ? 0 : ++gridIndex;
            break;
         case -3:
            gridIndex = gridIndex == 0 ? rows * page * columns - 1 : --gridIndex;
            break;
         case -2:
            // Downward from the last row wraps to the top: cell 27 gives 31 - 27 = 4 < 8, so 27 %
            // 8 = 3.
            gridIndex = rows * page * columns - 1 - gridIndex < rows ? gridIndex % rows : gridIndex + rows;
            break;
         case -1:
            gridIndex = gridIndex < rows ? gridIndex + rows * (page * columns - 1) : gridIndex - rows;
      }
      updateDetail();
   }

   static void handleBagPanelClick(int screenX, int screenY) {
      int[] gridRect = new int[]{165, 127, 301, 124};
      if (RenderCache.containsPoint(gridRect, screenX, screenY)) {
         int clickedIndex = RenderCache.cellIndexAt(gridRect, screenX, screenY, 39, 32);
         if (gridIndex == clickedIndex) {
            handleUseItemKey(-5);
         } else {
            gridIndex = clickedIndex;
            updateDetail();
         }
      }
      GameCanvas.handleFourButtonTouch(screenX, screenY);
   }

   /**
    * Key handler of bag tab 2 (state 83): the same 32-cell wrap as handleBagKey, plus the special
    * item with index 24.
    */
   static void handleUseItemKey(int keyCode) {
      int columns = 1,
      rows = 8,
      page = 4;
      switch(keyCode) {
         case -7:
            gridIndex = 0;
            GameCanvas.setState((byte) 32);
            handleBagTabKey(-7);
            break;
         case -6:
         case -5:
            if (gridIndex < bagSlots.length) {
               short itemId = GameEngine.itemIndexOf(((short[]) itemList.elementAt(bagSlots[gridIndex]))[1]);
               // Item 24 switches BattleScene.targetMode from 0 to 1 and uses one unit, then the
               // tab's list is rebuilt. When the mode is already set, only a tip is shown and
               // nothing is used.
               if (itemId == 24) {
                  if (BattleScene.targetMode == 0) {
                     GameEngine.removeItem(0, itemId, 1);
                     BattleScene.targetMode = 1;
                     GameCanvas.showTip(new String[]{"时来运转 凶 >> 吉"});
                     setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_C), true);
                  } else {
                     GameCanvas.showTip(new String[]{"时运正常 无需使用"});
                  }
               } else {
                  GameCanvas.setState((byte) 61);
               }
            }
            break;
         case -4:
            gridIndex = gridIndex == rows * page * columns - 1 ? 0 : ++gridIndex;
            break;
         case -3:
            gridIndex = gridIndex == 0 ? rows * page * columns - 1 : --gridIndex;
            break;
         case -2:
            gridIndex = rows * page * columns - 1 - gridIndex < rows ? gridIndex % rows : gridIndex + rows;
            break;
         case -1:
            gridIndex = gridIndex < rows ? gridIndex + rows * (page * columns - 1) : gridIndex - rows;
      }
      updateDetail();
   }

   static void handleOpenPackClick(int screenX, int screenY) {
      int[] gridRect = new int[]{165, 127, 301, 124};
      if (RenderCache.containsPoint(gridRect, screenX, screenY)) {
         int clickedIndex = RenderCache.cellIndexAt(gridRect, screenX, screenY, 39, 32);
         if (gridIndex == clickedIndex) {
            handleOpenPackKey(-5);
         } else {
            gridIndex = clickedIndex;
            updateDetail();
         }
      }

      GameCanvas.handleFourButtonTouch(screenX, screenY);
   }

   /**
    * Key handler of bag tab 3 (state 84). Movement wraps over 7 columns by 5 rows, 35 cells;
    * confirm opens the pack under the cursor.
    */
   static void handleOpenPackKey(int keyCode) {
      int columns = 1,
      rows = 7,
      page = 5;
      switch(keyCode) {
         case -7:
            gridIndex = 0;
            GameCanvas.setState((byte) 32);
            handleBagTabKey(-7);
            break;
         case -6:
         case -5:
            if (gridIndex < bagSlots.length) {
               short entryId = ((short[]) itemList.elementAt(bagSlots[gridIndex]))[1];
               Prop prop = GameEngine.itemDefs[entryId];
               // Only packs whose isFixedType is true open; the party leader (roles[0]) must reach
               // prop.getMinLevel.
               if (prop.isFixedType()) {
                  if (GameEngine.roles[0].level < prop.getMinLevel()) {
                     GameCanvas.showTip(new String[]{"等级不足,无法开启"});
                  } else {
                     Vector vector = new Vector();
                     int[][] table = prop.getBonusTable();
                     // A missing bonus table prints a message and stops without using the pack.
                     if (table == null) {
                        System.out.println("包裹打开异常");
                        break;
                     }
                     vector.addElement("获得：");
                     // Each table row is {kind, id, count}: the item is added to the bag and a
                     // line is built for the notice.
                     for (int i = 0; i < table.length; ++i) {
                        int typeId = table[i][1];
                        int count = table[i][2];
                        GameEngine.addItem(table[i][0], table[i][1], table[i][2], false);
                        switch(table[i][0]) {
                           case 0:
                              // The line is wrapped in '#' plus the item's grade letter and
                              // closing '#A', with "x" and the count only when more than one, e.g.
                              // "#" + grade + name + "x3" + "#A".
                              vector.addElement("#" + GameEngine.itemDefs[typeId].gradeChar() +
                                 GameEngine.itemDefs[typeId].name +
                                 (count > 1 ? "x" + count : "") + "#A");
                              break;
                           case 1:
                              vector.addElement("#" + GameEngine.equipDefs[typeId].gradeChar() +
                                 GameEngine.equipDefs[typeId].name +
                                 (count > 1 ? "x" + count : "") + "#A");
                        }
                     }
                     // A positive pack price is added as money and listed last.
                     int money = prop.getPrice();
                     if (money > 0) {
                        GameEngine.money += money;
                        vector.addElement("金钱" + money);
                     }
                     String[] result = new String[vector.size()];
                     vector.copyInto(result);
                     GameCanvas.showNotice(result);
                     // One pack is removed and the tab-3 list rebuilt with force, so the cursor
                     // resets to 0.
                     GameEngine.removeItem(0, prop.index, 1);
                     setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_D), true);
                  }
               }
            }
            break;
         case -4:
            gridIndex = gridIndex == rows * page * columns - 1 ? 0 : ++gridIndex;
            break;
         case -3:
            gridIndex = gridIndex == 0 ? rows * page * columns - 1 : --gridIndex;
            break;
         case -2:
            gridIndex = rows * page * columns - 1 - gridIndex < rows ? gridIndex % rows : gridIndex + rows;
            break;
         case -1:
            gridIndex = gridIndex < rows ? gridIndex + rows * (page * columns - 1) : gridIndex - rows;
      }
      updateDetail();
   }

   static void handleBackKey(int keyCode) {
      switch(keyCode) {
         case -7:
            GameCanvas.setState((byte) 60);
            break;
      }
   }

   public static void drawItemPopup() {
      // These locals shadow the offsetX/offsetY fields and hold the panel origin in screen
      // coordinates.
      int offsetX = MapScene.viewX + BagScreen.offsetX;
      int offsetY = MapScene.viewY + BagScreen.offsetY;
      int depth = 10700;
      short[] entry = null;
      // State 63 is the popup opened from the bag grid and 79 the one opened from the artifact
      // row.
      switch(GameCanvas.currentState) {
         case 63:
            entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
            break;
         case 79:
            entry = (short[]) itemList.elementAt(equipItems[equipCursor]);
      }
      Equipment equip = GameEngine.equipDefs[GameEngine.itemIndexOf(entry[1])];
      // 操作菜单选项
      int[] actions = new int[]{1, 2, 3};
      // Items with no durability left, or with refineStage equal to 2, lose the middle action. This
      // rule must match handleSellMenuKey and handleSellMenuClick so that cursor indexes line up.
      if (equip.durability <= 0 || equip.refineStage == 2) {
         actions = new int[]{1, 3};
      }

      // 绘制操作菜单背景
      int menuHeight = 30 * actions.length + 10;
      RenderCache.queueRectOutlined(
            offsetX + 180 - 50,
            offsetY + 120 - 50,
            100, menuHeight,
            3410689, 10995554, depth
      );

      // 绘制操作选项
      if (GameCanvas.currentState != 34) {
         drawMenuOptions(offsetX + 180 - 45, offsetY + 120 - 45, actions, cursorX, depth);
      }
   }

   /**
    * Option labels come from image 22 at column option * 25; the selected row draws a highlight
    * panel and reads source y 0 (14 high), the others source y 14 (11 high).
    */
   static void drawMenuOptions(int baseX, int baseY, int[] options, int selected, int depth) {
      for (int i = 0; i < options.length; i++) {
         // 选中项背景
         if (i == selected) {
            RenderCache.queuePanel(
                  9, 33,
                  baseX, baseY + i * 30,  // 每项高30像素
                  90, 30, true, depth
            );
            RenderCache.queueImageRegion(
                  9, 22,
                  baseX + 45, baseY + 5 + i * 30,
                  options[i] * 25, 0, 25, 14, (byte) 3, (byte) 0, depth
            );
         } else {
            // 非选中状态
            RenderCache.queueImageRegion(
                  9, 22,
                  baseX + 45, baseY + 5 + i * 30,
                  options[i] * 25, 14, 25, 11, (byte) 3, (byte) 0, depth
            );
         }
      }
   }

   static void handleSellMenuClick(int screenX, int screenY) {
      boolean isBagSelected = GameCanvas.currentState == 63;
      short[] slots = isBagSelected ? bagSlots : equipItems;
      int cursor = isBagSelected ? gridIndex : equipCursor;
      short[] entry = (short[]) itemList.elementAt(slots[cursor]);
      Equipment equip = GameEngine.equipDefs[GameEngine.itemIndexOf(entry[1])];

      // The same rule as drawItemPopup, with actions numbered one lower: drawn label n belongs to
      // action n - 1.
      int[] actions = new int[]{0, 1, 2};
      if (equip.durability <= 0 || equip.refineStage == 2) {
         actions = new int[]{0, 2};
      }

      int menuWidth = 100;
      // The menu is centred on the 640-pixel view: (640 - 100) / 2 = 270, with one 30-pixel row
      // per action.
      int x = (640 - menuWidth) / 2;

      int[] menuRect = new int[]{x, 135, menuWidth, actions.length * 30};
      if (RenderCache.containsPoint(menuRect, screenX, screenY)) {
         int selectedIndex = RenderCache.cellIndexAt(menuRect, screenX, screenY, 100, 30);
         if (cursorX == selectedIndex) {
            handleSellMenuKey(-5);
         } else {
            cursorX = selectedIndex;
         }
      }
   }

   /**
    * Back returns to the grid the popup came from (70 or 36). Confirm runs the action under
    * cursorX, and the -2/-1 keys wrap over however many actions the item offers; other keys
    * return.
    */
   static void handleSellMenuKey(int keyCode) {
      boolean isBagSelected = GameCanvas.currentState == 63;
      short[] slots = isBagSelected ? bagSlots : equipItems;
      int cursor = isBagSelected ? gridIndex : equipCursor;
      short[] entry = (short[]) itemList.elementAt(slots[cursor]);
      Equipment equip = GameEngine.equipDefs[GameEngine.itemIndexOf(entry[1])];

      int[] actions = new int[]{0, 1, 2};  // 对应操作列表
      if (equip.durability <= 0 || equip.refineStage == 2) {
         actions = new int[]{0, 2};
      }

      int menuOptions = actions.length;

      switch(keyCode) {
         case -7:
            cursorX = 0;
            switch(GameCanvas.currentState) {
               case 63:
                  GameCanvas.setState((byte) 70);
                  break;
               case 79:
                  GameCanvas.setState((byte) 36);
                  break;
               default:
                  break;
            }
            break;
         case -6:
         case -5:
            switch(actions[cursorX]) {
               case 0:
                  // Action 0 opens state 96 for this item.
                  GameCanvas.setState((byte) 96);
                  break;
               case 1:
                  // Action 1 enhances: a bag item shows its cost and enters state 77, an artifact
                  // enters state 80 with the transition held.
                  if (isBagSelected) {
                     showItemCost(equip);
                     GameCanvas.setState((byte) 77);
                  } else {
                     RenderCache.setTransitionHold(true);
                     GameCanvas.setState((byte) 80);
                  }
                  break;
               case 2:
                  // Action 2 opens the sell quantity box for bag items only; artifacts get a tip.
                  if (isBagSelected) {
                     loadItem(bagSlots[gridIndex]);
                     GameCanvas.setState((byte) 58);
                  } else {
                     GameCanvas.showTip(new String[]{"不能出售"});
                  }
                  break;
            }
            break;
         case -2:
            cursorX = cursorX == menuOptions - 1 ? 0 : ++cursorX;
            break;
         case -1:
            cursorX = cursorX == 0 ? menuOptions - 1 : --cursorX;
            break;
         default:
            return;
      }
   }

   static void drawPackSelector(int selected) {
      BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
      int baseDepth = 11000;
      int selectorWidth = 120, selectorHeight = 150;
      // A 120 by 150 box centred on the view, with one 30-pixel row per party member.
      int x = MapScene.viewX + (640 - selectorWidth) / 2;
      int y = MapScene.viewY + (360 - selectorHeight) / 2;

      // 绘制选择器背景
      RenderCache.queueRect(x, y, selectorWidth, selectorHeight,
            true, (byte) 0, 7292213, baseDepth);
      RenderCache.queueFrame(9, 12, x, y,
            selectorWidth, selectorHeight, true, 2626306, baseDepth);

      // 遍历绘制选项
      for (int i = 0; i < GameEngine.partyIds.length; i++) {
         // 选中状态高亮
         if (i == selected) {
            // 选中背景
            RenderCache.queueImageRegion(9, 2,
                  x + (selectorWidth - 77) / 2, y + 5 + selected * 30,
                  0, 0, 77, 25, (byte) 0, (byte) 0, baseDepth);
            // 选中文字
            RenderCache.queueImageRegion(9, 65,
                  x + (selectorWidth - 77) / 2 + 10, y + 8 + selected * 30,
                  57, selected * 19, 57, 19, (byte) 0, (byte) 0, baseDepth);
         } else {
            // 非选中背景
            RenderCache.queueImageRegion(9, 2,
                  x + (selectorWidth - 77) / 2, y + 5 + i * 30,
                  0, 25, 77, 25, (byte) 0, (byte) 0, baseDepth);
            // 非选中文字
            RenderCache.queueImageRegion(9, 65,
                  x + (selectorWidth - 77) / 2 + 10, y + 8 + i * 30,
                  0, i * 19, 57, 19, (byte) 0, (byte) 0, baseDepth);
         }
      }

      // 绘制属性信息
      int statsY = y - 42 + (GameEngine.partyIds.length - 1) * 21;
      drawItemStats(x, statsY, baseDepth, GameEngine.partyIds[selected]);
   }

   /**
    * HP and MP bars are 54 pixels at full: width = current * 54 / max, so 30 HP of 60 fills 27
    * pixels; maxHp and maxMp must be non-zero.
    */
   static void drawItemStats(int x, int y, int depth, int roleIndex) {
      RenderCache.queueImageRegion(9, 6, x + 23, y + 105,
            0, 0, 13, 26, (byte) 0, (byte) 0, depth);

      // HP条
      RenderCache.queueImageRegion(9, 51, x + 47, y + 113,
            0, 6, 57, 4, (byte) 0, (byte) 0, depth);
      RenderCache.queueImageRegion(9, 51, x + 48, y + 114,
            0, 0, GameEngine.roles[roleIndex].hp * 54 / GameEngine.roles[roleIndex].maxHp, 2,
            (byte) 0, (byte) 0, depth);
      RenderCache.queueNumber(GameEngine.roles[roleIndex].hp, 9, 11, x + 67, y + 114,
            10, 0, (byte) 8, depth);
      RenderCache.queueImageRegion(9, 11, x + 73, y + 114,
            61, 0, 4, 7, (byte) 8, (byte) 0, depth);
      RenderCache.queueNumber(GameEngine.roles[roleIndex].maxHp, 9, 11, x + 78, y + 114,
            10, 0, (byte) 2, depth);

      // MP条
      RenderCache.queueImageRegion(9, 51, x + 47, y + 126,
            0, 6, 57, 4, (byte) 0, (byte) 0, depth);
      RenderCache.queueImageRegion(9, 51, x + 48, y + 127,
            0, 2, GameEngine.roles[roleIndex].mp * 54 / GameEngine.roles[roleIndex].maxMp, 2,
            (byte) 0, (byte) 0, depth);
      RenderCache.queueNumber(GameEngine.roles[roleIndex].mp, 9, 11, x + 67, y + 127,
            10, 0, (byte) 8, depth);
      RenderCache.queueImageRegion(9, 11, x + 73, y + 127,
            61, 0, 4, 7, (byte) 8, (byte) 0, depth);
      RenderCache.queueNumber(GameEngine.roles[roleIndex].maxMp, 9, 11, x + 78, y + 127,
            10, 0, (byte) 2, depth);
   }

    /**
     * Bag, equipment and skill menus.
     */
    static final int SECTION_COUNT = 5;
    /**
     * Constants shared by the item, equipment and skill menus.
     */
    static final byte ROWS_PER_PAGE = 3;
    static byte[] tabIconIds = {87, 88, 89, 90};
    static int optionCursor = 0;
    static boolean infoVisible;
    static int scrollMax;
    static int animationTick;
    static boolean confirming;
    static byte pageStep = 1;
    static int visibleRows = 4;
    static final byte NONE = 0;
    static final byte LINE_HEIGHT = 20;
    /**
     * The equipment type id treated as an artifact. The literal 17 passed to findItemsNotAt and
     * findKindOneItems and tested in handleDialogAction is the same value.
     */
    static final byte ARTIFACT_TYPE = 17;
    static int messageTimer = 0;
    static final byte OPTION_COUNT = 2;
    static final byte MAX_MEMBERS = 5;
    static String[] menuLabels;
    static final byte BORDER_WIDTH = 2;

    /** Touch handler for choosing the party member that receives an item or artifact. */
    static void touchEquipTarget(int x, int y) {
        // One 30-pixel row per member, from x 281 y 110; the first tap highlights a member and a
        // second confirms.
        int length = GameEngine.partyIds.length;
        int[] rect = {281, 110, 77, length * 30};
        if (RenderCache.containsPoint(rect, x, y)) {
            int index = RenderCache.cellIndexAt(rect, x, y, 77, 31);
            if (selectedIndex2 == index) {
                keyEquipTarget(-5);
            } else {
                selectedIndex2 = index;
            }
        }
        // handleConfirmTouch runs after the list check in every case.
        GameCanvas.handleConfirmTouch(x, y);
    }

    static void keyEquipTarget(int key) {
        int length = GameEngine.partyIds.length;
        switch (key) {
            case -7:
                selectedIndex2 = 0;
                // Back returns to the grid that opened the popup: the bag (70) or the artifact row
                // (36).
                switch (GameCanvas.previousState) {
                    case 63:
                        GameCanvas.setState((byte) 70);
                        return;
                    case 79:
                        GameCanvas.setState((byte) 36);
                        return;
                    default:
                        return;
                }
            case -6:
            case -5:
                {
                    BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
                    switch (GameCanvas.previousState) {
                        case 63:
                            {
                                // From the bag options this only fills the stat pairs and opens
                                // the comparison box (81); nothing is equipped here.
                                if (gridIndex >= bagSlots.length) {
                                    return;
                                }
                                short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
                                showItemStats(hero, GameEngine.equipDefs[GameEngine.itemIndexOf(entry[1])]);
                                GameCanvas.setState((byte) 81);
                                break;
                            }
                        case 79:
                            {
                                if (equipCursor >= equipItems.length) {
                                    return;
                                }
                                short[] entry = (short[]) itemList.elementAt(equipItems[equipCursor]);
                                // The equipment slot comes from the item's type. The bag position
                                // in equipItems tells equipSlot which entry to take.
                                GameEngine.tryEquip(hero, Equipment.toSlotIndex(GameEngine.equipDefs[GameEngine.itemIndexOf(entry[1])].type),
                                        equipItems[equipCursor]);
                                // Equipping changes the bag, so both lists are rebuilt before the
                                // info is reloaded. Otherwise showShopItemInfo would read stale
                                // bag positions.
                                setItems(GameEngine.items, GameEngine.findItemsNotAt(1, (byte) 17), true);
                                setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), true);
                                showShopItemInfo(equipCursor);
                                GameCanvas.setState((byte) 36);
                                selectedIndex2 = 0;
                                break;
                            }
                        default:
                            break;
                    }
                    // Runs for every confirm that does not return early, even when previousState
                    // matched neither case.
                    hero.recalcStats();
                    break;
                }
            case -2:
                // The -2/-1 keys wrap over the party.
                selectedIndex2 = selectedIndex2 == length - 1 ? 0 : ++selectedIndex2;
                break;
            case -1:
                selectedIndex2 = selectedIndex2 == 0 ? length - 1 : --selectedIndex2;
                break;
            default:
                break;
        }
    }

    static void touchUseTarget(int x, int y) {
        // A fixed 84-pixel height gives rows 0..2 at the 31-pixel pitch.
        int[] rect = {281, 110, 77, 84};
        if (RenderCache.containsPoint(rect, x, y)) {
            int index = RenderCache.cellIndexAt(rect, x, y, 77, 31);
            if (selectedIndex2 == index) {
                keyUseTarget(-5);
            } else {
                selectedIndex2 = index;
            }
        }
        GameCanvas.handleConfirmTouch(x, y);
    }

    /** Uses the selected bag item on the chosen party member, if it can be used on them. */
    static void keyUseTarget(int key) {
        // Back returns to bag tab 1 (state 60); confirm uses the item; the -2/-1 keys wrap over
        // the party.
        int length = GameEngine.partyIds.length;
        switch (key) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 60);
                break;
            case -6:
            case -5:
                {
                    if (bagSlots == null) {
                        return;
                    }
                    short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
                    // The item is applied, and a unit removed, only when canUseOnBattler allows it for this
                    // member. Otherwise the key is ignored and the picker stays open.
                    if (GameEngine.canUseOnBattler((byte) GameEngine.partyIds[selectedIndex2], entry)) {
                        // scope 3 applies the item to the whole party
                        if ((GameEngine.itemDefs[entry[1]].category == 3 ? -1 : 0) == -1) {
                            for (int member = 0; member < length; member++) {
                                GameEngine.applyItemEffect(entry, GameEngine.roles[GameEngine.partyIds[member]]);
                            }
                        } else {
                            GameEngine.applyItemEffect(entry, GameEngine.roles[GameEngine.partyIds[selectedIndex2]]);
                        }
                        // reduceStack takes the itemList position from bagSlots, not the cursor.
                        GameEngine.reduceStack(bagSlots[gridIndex], 1);
                        // The list is rebuilt with the same filter that produced it, so
                        // bagSlots again match bag positions after the removal.
                        switch (activePage) {
                            case 1:
                                setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_A), false);
                                break;
                            case 2:
                                setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_C), false);
                                break;
                            case 3:
                                setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_D), false);
                                break;
                            default:
                                // Any other tab value rebuilds through findItemIndices with the
                                // iconOrder code of that tab.
                                setItems(GameEngine.items, GameEngine.findItemIndices(iconOrder[activePage]), false);
                                break;
                        }
                        refreshItemCursor();
                        selectedIndex2 = 0;
                        // On success the picker closes back to bag tab 1 and the member resets to
                        // 0.
                        GameCanvas.setState((byte) 60);
                    }
                    break;
                }
            case -2:
                selectedIndex2 = selectedIndex2 == length - 1 ? 0 : ++selectedIndex2;
                break;
            case -1:
                selectedIndex2 = selectedIndex2 == 0 ? length - 1 : --selectedIndex2;
                break;
            default:
                break;
        }
    }

    static void touchApplyTarget(int x, int y) {
        int[] rect = {281, 110, 77, 84};
        if (RenderCache.containsPoint(rect, x, y)) {
            int index = RenderCache.cellIndexAt(rect, x, y, 77, 31);
            if (selectedIndex2 == index) {
                keyApplyTarget(-5);
            } else {
                selectedIndex2 = index;
            }
        }
        GameCanvas.handleConfirmTouch(x, y);
    }

    /** Applies the selected bag item to the chosen party member without a usability check. */
    static void keyApplyTarget(int key) {
        // Back returns to bag tab 2 (state 83). Confirm applies one unit, removes it, rebuilds the
        // list and returns there.
        int length = GameEngine.partyIds.length;
        switch (key) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 83);
                break;
            case -6:
            case -5:
                if (bagSlots == null) {
                    return;
                }
                GameEngine.applyItemEffect((short[]) itemList.elementAt(bagSlots[gridIndex]),
                        GameEngine.roles[GameEngine.partyIds[selectedIndex2]]);
                GameEngine.reduceStack(bagSlots[gridIndex], 1);
                // The list is rebuilt with the filter of the current activePage so the cursor
                // indexes valid bag positions. Categories outside 0..3 are not rebuilt.
                switch (activePage) {
                    case 0:
                        setItems(GameEngine.items, GameEngine.findItemIndices(iconOrder[activePage]), false);
                        break;
                    case 1:
                        setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_A), false);
                        break;
                    case 2:
                        setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_C), true);
                        break;
                    case 3:
                        setItems(GameEngine.items, GameEngine.findMatchingItems(0, Prop.VALID_KINDS_D), false);
                        break;
                    default:
                        break;
                }
                refreshItemCursor();
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 83);
                break;
            case -2:
                selectedIndex2 = selectedIndex2 == length - 1 ? 0 : ++selectedIndex2;
                break;
            case -1:
                selectedIndex2 = selectedIndex2 == 0 ? length - 1 : --selectedIndex2;
                break;
            default:
                break;
        }
    }

    /**
     * Called after the list is rebuilt. The list may now be shorter than the cursor, so the
     * cursor moves back to the last entry and the info lines follow it.
     */
    static void refreshItemCursor() {
        // With a list shrinking from 5 to 4 entries and the cursor on 4, it moves to 3. An empty
        // list leaves the cursor alone, and updateDetail then clears detailLines because the
        // cursor is past the end.
        if (gridIndex >= bagSlots.length && bagSlots.length > 0) {
            gridIndex = bagSlots.length - 1;
        }
        updateDetail();
    }

    static void drawItemOptions() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        int layer = 10700;
        // Two options, drawn with labels 0 and 3 of image 22.
        int[] options = {0, 3};
        RenderCache.queueRectOutlined(x + 180 - 50, y + 120 - 50, 100, 30 * options.length + 10, 3410689, 10995554, layer);
        if (GameCanvas.currentState != 34) {
            drawMenuOptions(x + 180 - 45, y + 120 - 45, options, optionCursor, layer);
        }
    }

    static void touchItemOptions(int x, int y) {
        // Two 30-pixel rows, 100 pixels wide, at the centre of the view.
        int[] rect = {270, 135, 100, 60};
        if (RenderCache.containsPoint(rect, x, y)) {
            int index = RenderCache.cellIndexAt(rect, x, y, 100, 30);
            if (optionCursor == index) {
                keyItemOptions(-5);
            } else {
                optionCursor = index;
            }
        }
        GameCanvas.handleConfirmTouch(x, y);
    }

    /** Option 0 moves on to the next step for the activePage; option 1 sells the selected entry. */
    static void keyItemOptions(int key) {
        // The -2/-1 keys wrap over the two options.
        int count = 2;
        switch (key) {
            case -7:
                optionCursor = 0;
                GameCanvas.setState((byte) 60);
                break;
            case -6:
            case -5:
                // The next state for option 0 depends on the activePage: 1 goes to state 64 and 2
                // goes to state 92. Any other activePage leaves option 0 doing nothing.
                if (optionCursor == 0) {
                    switch (activePage) {
                        case 1:
                            GameCanvas.setState((byte) 64);
                            return;
                        case 2:
                            GameCanvas.setState((byte) 92);
                            return;
                        default:
                            return;
                    }
                }
                // Option 1 loads the entry under the list cursor into the sell quantity dialog, state 58.
                loadItem(bagSlots[gridIndex]);
                GameCanvas.setState((byte) 58);
                break;
            case -2:
                optionCursor = optionCursor == count - 1 ? 0 : ++optionCursor;
                break;
            case -1:
                optionCursor = optionCursor == 0 ? count - 1 : --optionCursor;
                break;
            default:
                break;
        }
    }

    /** Fills the info lines with stat index/difference pairs against the item the hero wears in that slot. */
    static void showItemStats(BattleUnit hero, Equipment item) {
        // The slot comes from the item's type; an empty slot compares against null.
        byte slot = Equipment.toSlotIndex(item.type);
        Equipment equipped = null;
        if (hero.equipment[slot] != null) {
            equipped = GameEngine.equipDefs[hero.equipment[slot][0]];
        }
        int[] diff = Equipment.diffStats(item, equipped);
        Vector vector = new Vector<>();
        // The last element of diff is skipped and only non-zero changes are kept, as two strings
        // per stat that drawInfoBox parses back. diff {0, 5, -3, 9} gives "1", "5", "2", "-3".
        for (int stat = 0; stat < diff.length - 1; stat++) {
            if (diff[stat] != 0) {
                vector.addElement(new StringBuffer().append(stat).append("").toString());
                vector.addElement(new StringBuffer().append(diff[stat]).append("").toString());
            }
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    static void showItemComparison(Equipment item, Equipment upgrade) {
        // Differences run from item to upgrade; handleSlotAction passes a null upgrade to show
        // what taking the item off would change.
        int[] diff = Equipment.diffStats(upgrade, item);
        Vector vector = new Vector<>();
        for (int stat = 0; stat < diff.length - 1; stat++) {
            if (diff[stat] != 0) {
                vector.addElement(new StringBuffer().append(stat).append("").toString());
                vector.addElement(new StringBuffer().append(diff[stat]).append("").toString());
            }
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    public static void drawSkillScreen() {
        // Skill screen: frame, title cell 2, party tabs, the three-row skill list, the MP label
        // and its panel, then the arrows.
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageGrid(9, 39, x + 180 - 42, y + 13, 1, 7, 0, 2, (byte) 0, (byte) 0, 10500);
        drawSlots(x + 37, y + 31, selectedIndex2, 10500);
        drawSkillList(x, y, hoverIndex);
        RenderCache.queueImage(9, 23, x + 76 + 163, y + 71, (byte) 2, (byte) 0, 10500);
        RenderCache.queuePanel(9, 33, x + 102 + 163, y + 56, 68, 15, true, 10500);
        drawArrows(-1, -1);
    }

    static void touchSkillList(int x, int y) {
        int length = GameEngine.partyIds.length;
        int[] tabs = {177, 91, length * 98, 24};
        if (RenderCache.containsPoint(tabs, x, y)) {
            selectedIndex2 = (x - tabs[0]) / 98;
            handleHeroInput(-5);
            return;
        }
        // Three skills per page: with gridIndex 4 the page is 1, so row 2 selects 5, but only when
        // 5 is below the skill count.
        int page = gridIndex / 3;
        int skillCount = GameEngine.roles[GameEngine.partyIds[selectedIndex2]].battleSkills.length;
        int[] area = {157, 132, 303, 90};
        if (RenderCache.containsPoint(area, x, y)) {
            int row = RenderCache.cellIndexAt(area, x, y, 303, 31);
            // Tapping the row already highlighted confirms it.
            if (gridIndex % 3 == row) {
                keySkillList(-5);
            } else if (row + page * 3 < skillCount) {
                gridIndex = row + page * 3;
                showSkillDetail();
            }
            return;
        }
        // up/down arrows page through the list three skills at a time
        int[] arrows = {468, 132, 24, 90};
        if (RenderCache.containsPoint(arrows, x, y)) {
            if (RenderCache.cellIndexAt(arrows, x, y, 24, 45) == 0) {
                // The arrow buttons move a whole page, clamped to 0 and to the last skill.
                gridIndex = Math.max(0, gridIndex - 3);
                showSkillDetail();
            } else {
                gridIndex = Math.min(skillCount - 1, gridIndex + 3);
                showSkillDetail();
            }
        }
        GameCanvas.handleConfirmTouch(x, y);
    }

    static void keySkillList(int key) {
        int step = 1;
        // The -2/-1 keys wrap over the hero's battleSkills one at a time.
        int length = GameEngine.roles[GameEngine.partyIds[selectedIndex2]].battleSkills.length;
        switch (key) {
            case -11:
            case -7:
                gridIndex = 0;
                GameCanvas.setState((byte) 33);
                handleHeroInput(-7);
                break;
            case -2:
                // -2 moves forward and wraps from the last skill to 0.
                gridIndex = gridIndex + 1 >= length ? 0 : gridIndex + step;
                showSkillDetail();
                break;
            case -1:
                gridIndex = gridIndex < step ? length - 1 : gridIndex - step;
                showSkillDetail();
                break;
            case -6:
            case -5:
                // a healing skill (effect 3) is cast on a member picked in state 41
                if (GameEngine.roles[GameEngine.partyIds[selectedIndex2]].battleSkills[gridIndex].effectType == 3) {
                    GameCanvas.setState((byte) 41);
                }
                break;
            default:
                break;
        }
    }

    /** Casts the selected healing skill from the current member onto the chosen target. */
    static void keyHealTarget(int key) {
        int length = GameEngine.partyIds.length;
        switch (key) {
            case -11:
            case -7:
                optionCursor = 0;
                GameCanvas.setState((byte) 42);
                break;
            case -6:
            case -5:
                {
                    BattleUnit target = GameEngine.roles[GameEngine.partyIds[optionCursor]];
                    BattleUnit caster = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
                    Skill skill = caster.battleSkills[gridIndex];
                    // Casting on a member at full HP only shows a tip.
                    if (target.maxHp <= target.hp) {
                        GameCanvas.showTip(new String[]{"\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u4f7f\u7528\uff01"});
                    } else if (caster.mp > skill.mpCost) {
                        // The percentage is applied after integer division: maxHp 450 and power 20
                        // give 450 / 100 * 20 = 80, capped at maxHp.
                        int heal = target.maxHp / 100 * skill.power;
                        target.hp = Math.min(target.hp + heal, target.maxHp);
                        short cost = skill.mpCost;
                        caster.mp -= cost;
                    } else {
                        GameCanvas.showTip(new String[]{"\u6280\u529b\u4e0d\u591f\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01"});
                    }
                    // Every confirm returns to the skill list (42) with the target cursor reset,
                    // whether or not the heal happened.
                    GameCanvas.setState((byte) 42);
                    optionCursor = 0;
                    break;
                }
            case -2:
                optionCursor = optionCursor == length - 1 ? 0 : ++optionCursor;
                break;
            case -1:
                optionCursor = optionCursor == 0 ? length - 1 : --optionCursor;
                break;
            default:
                break;
        }
    }

    private static void drawSkillList(int x, int y, int slot) {
        BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        // In battle (state 19) the list shows the acting fighter's skills instead of the selected
        // member's.
        if (GameCanvas.currentState == 19) {
            hero = BattleScene.fighters[BattleScene.actorIndex];
        }
        drawScrollbar(gridIndex, hero.battleSkills.length, x + 337, y + 80, 76, 10500);
        RenderCache.queueImage(9, 23, x + 76 + 163, y + 71, (byte) 2, (byte) 0, 10500);
        RenderCache.queuePanel(9, 33, x + 102 + 163, y + 56, 68, 15, true, 10500);
        RenderCache.queueRect(x + 11, y + 163, 338, 63, true, (byte) 0, 7292213, 10500);
        RenderCache.queueFrame(9, 12, x + 11, y + 163, 338, 63, true, 14004572, 10500);
        int rows = 3;
        // Three empty row frames are drawn first, then filled from the page of gridIndex.
        for (int row = 0; row < rows; row++) {
            RenderCache.queueImage(9, 3, x + 17, y + row * 31 + 72, (byte) 0, (byte) 0, 10500);
            RenderCache.queueRectOutlined(x + 53, y + row * 31 + 72, 266, 27, 11561303, 13214828, 10500);
        }
        for (int row = 0; row < rows; row++) {
            int index = gridIndex / rows * rows + row;
            // Rows past the last skill are left empty; the method returns.
            if (index >= hero.battleSkills.length) {
                return;
            }
            Skill skill = hero.battleSkills[index];
            int selected = gridIndex == index ? 1 : 0;
            RenderCache.queueString(copyString(skill.name), x + 191, y + index % rows * 31 + 74, (byte) 3,
                    selected != 0 ? 16711680 : 255, 10510);
            // Unselected rows take icon column 26 and the selected row column 0, along with its MP
            // cost, cursor, highlight frame and the scrolling description.
            if (selected == 0) {
                RenderCache.queueImageRegion(9, 44, x + 18, y + row * 31 + 73, 26, skill.icon * 26, 26, 26, (byte) 0, (byte) 0,
                        10510);
            } else {
                RenderCache.queueNumber(skill.mpCost, 9, 10, x + 102 + 163 + 34, y + 60, 11, 1, (byte) 3, 10500);
                RenderCache.queueImage(9, 75, x + 12 + gridIndex % 1 * 31, y + 93 + gridIndex % 3 / 1 * 31, (byte) 0,
                        (byte) 0, 10520);
                RenderCache.queueRectOutlined(x + 53, y + row * 31 + 72, 266, 27, 5846325, 8606270, 10500);
                RenderCache.queueImageRegion(9, 44, x + 18, y + row * 31 + 73, 0, skill.icon * 26, 26, 26, (byte) 0, (byte) 0,
                        10510);
                drawScrollingList(detailLines, x + 17, y + 171, 326, 55, 14326099, 10510);
            }
        }
    }

    /** Fills the info lines with the description of the item equipped in the given slot. */
    static void showEquipInfo(int slot) {
        // An empty slot clears the text.
        BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        if (hero.equipment[slot] == null) {
            detailLines = new String[0];
            return;
        }
        short itemId = hero.equipment[slot][0];
        Equipment item = GameEngine.equipDefs[itemId];
        String name = GameEngine.equipDefs[itemId].name;
        String description = GameEngine.equipDefs[itemId].description;
        short level = GameEngine.equipDefs[itemId].level;
        short power = GameEngine.equipDefs[itemId].immortalPower;
        Vector vector = new Vector<>();
        vector.addElement(name);
        // Normal items list name, description (unless it is the placeholder "Null"), a line when
        // an upgrade exists (durability > 0) and a level and power line; artifacts list their name
        // and the entity name at sockets + refineStage.
        if (item.type != ARTIFACT_TYPE) {
            if (!description.equals("Null")) {
                vector.addElement(description);
            }
            if (item.durability > 0) {
                vector.addElement("\u53ef\u7ee7\u7eed\u5347\u7ea7");
            }
            vector.addElement(new StringBuffer().append("\u7b49\u7ea7:").append(level).append(",\u4ed9\u529b").append(power)
                    .toString());
        } else {
            vector.addElement(PakLoader.entities[item.sockets + item.refineStage].name);
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
        // Lines are wrapped to 145 / charWidth characters to fit the slot text area.
        detailLines = RenderCache.wrapLines(detailLines, 145 / GameCanvas.charWidth);
    }

    static void showItemInfo(int index) {
        if (index >= bagSlots.length) {
            detailLines = new String[0];
            return;
        }
        // This reads the entry at gridIndex, not at index.
        short itemId = GameEngine.itemIndexOf(((short[]) itemList.elementAt(bagSlots[gridIndex]))[1]);
        Equipment item = GameEngine.equipDefs[itemId];
        Vector vector = new Vector<>();
        vector.addElement(item.name);
        if (!item.description.equals("Null")) {
            vector.addElement(item.description);
        }
        // Fixed layout: name, optional description, level and type, power, then a pipe-separated
        // last line that drawItemInfo shows as a marquee.
        vector.addElement(new StringBuffer().append(item.level).append("\u7ea7").append(Equipment.typeName(item.type)).toString());
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.immortalPower).toString());
        String suffix = "";
        // The same condition as the popup menus' middle action decides whether the upgrade note is
        // added.
        if (item.durability > 0 && item.refineStage != 2) {
            suffix = "|\u53ef\u7ee7\u7eed\u5347\u7ea7";
        }
        vector.addElement(new StringBuffer().append(item.name).append(suffix).append("|\u4ed9\u529b").append(item.immortalPower)
                .append(",\u9700\u8981\u7b49\u7ea7:").append(item.level).toString());
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    static void showShopItemInfo(int index) {
        // Always three lines when the cursor is on an artifact, the layout drawHeroInfo reads.
        if (index >= equipItems.length) {
            detailLines = new String[0];
            return;
        }
        short itemId = GameEngine.itemIndexOf(((short[]) itemList.elementAt(equipItems[index]))[1]);
        Equipment item = GameEngine.equipDefs[itemId];
        Vector vector = new Vector<>();
        vector.addElement(item.name);
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.immortalPower).toString());
        // Past the end of PakLoader.entities a fixed description line is used.
        if (item.sockets + item.refineStage < PakLoader.entities.length) {
            vector.addElement(new StringBuffer().append(item.name).append("|")
                    .append(PakLoader.entities[item.sockets + item.refineStage].name).toString());
        } else {
            vector.addElement("\u795e\u5668\u63cf\u8ff0");
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /** Fills the info lines with what upgrading the item changes and what it costs. */
    static void showItemCost(Equipment item) {
        Vector vector = new Vector<>();
        if (item.type != ARTIFACT_TYPE) {
            Equipment upgrade = GameEngine.equipDefs[item.durability];
            // This also writes detailLines, but that result is overwritten at the end of this
            // method.
            showItemComparison(item, upgrade);
            int[] diff = Equipment.diffStats(upgrade, item);
            for (int stat = 0; stat < diff.length - 1; stat++) {
                if (diff[stat] != 0) {
                    // Each changed stat becomes its name, a sign and the value: a change of 12
                    // gives name + "+12".
                    vector.addElement(new StringBuffer().append(Equipment.statName(stat)).append(diff[stat] > 0 ? "+" : "-")
                            .append(diff[stat]).toString());
                }
            }
            // The price line is last.
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.price).toString());
        } else {
            vector.addElement(item.name);
            vector.addElement(PakLoader.entities[item.sockets + item.refineStage].name);
            vector.addElement("\u2193");
            vector.addElement(item.name);
            // Artifacts show the lore for the current grade, then the lore for the next grade
            // below it. This needs an entry at sockets + refineStage + 1.
            vector.addElement(PakLoader.entities[item.sockets + item.refineStage + 1].name);
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.price).toString());
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Artifact upgrade text: current entity at sockets + refineStage, a down-arrow line, then the
     * entity at sockets + 2 and the price. With sockets 4 and refineStage 0 it shows entities 4
     * and 6.
     */
    static void showUpgradeCost(Equipment item) {
        Vector vector = new Vector<>();
        vector.addElement(item.name);
        vector.addElement(PakLoader.entities[item.sockets + item.refineStage].name);
        vector.addElement("\u2193");
        vector.addElement(item.name);
        vector.addElement(PakLoader.entities[item.sockets + 2].name);
        vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.price).toString());
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    static void showSkillDetail() {
        BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        // The battle skill is matched to a technique by name; describeSkill gives one line with
        // the current level and effect.
        Skill skill = hero.battleSkills[gridIndex];
        for (int index = 0; index < hero.actions.length; index++) {
            AbilityData technique = hero.actions[index];
            if (technique.name.equals(skill.name)) {
                detailLines = RenderCache.wrapLines(describeSkill(hero, technique), 320 / GameCanvas.charWidth);
                return;
            }
        }
        // these two skills have no technique and show their own description
        if (!skill.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !skill.name.equals("\u5929\u7f57\u5730\u7f51")) {
            detailLines = new String[0];
        } else {
            // Wrapped to 320 / charWidth characters, as for the other skill texts.
            detailLines = RenderCache.wrapLines(new String[]{skill.info}, 320 / GameCanvas.charWidth);
        }
    }

    static void showLinkedSkillDetail() {
        // Same lookup as showSkillDetail, but for the fighter acting in battle.
        BattleUnit hero = BattleScene.fighters[BattleScene.actorIndex];
        Skill skill = hero.battleSkills[gridIndex];
        for (int index = 0; index < hero.actions.length; index++) {
            AbilityData technique = hero.actions[index];
            if (technique.name.equals(skill.name)) {
                detailLines = RenderCache.wrapLines(describeSkill(hero, technique), 320 / GameCanvas.charWidth);
                return;
            }
        }
        if (!skill.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !skill.name.equals("\u5929\u7f57\u5730\u7f51")) {
            detailLines = new String[0];
        } else {
            detailLines = RenderCache.wrapLines(new String[]{skill.info}, 320 / GameCanvas.charWidth);
        }
    }

    /**
     * The talent lookup is by abilityId, and describeTechnique adds the requirement and next-level
     * lines.
     */
    static void showSkillDetailById(int id) {
        BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        for (int index = 0; index < hero.actions.length; index++) {
            AbilityData technique = hero.actions[index];
            if (technique.abilityId == id) {
                detailLines = RenderCache.wrapLines(describeTechnique(hero, technique), 320 / GameCanvas.charWidth);
                return;
            }
        }
        // No technique with that id clears the text.
        detailLines = new String[0];
    }

    /**
     * Four lines: a heading, money, experience and an items heading; the item rows come from the
     * task's reward arrays in drawScrollList.
     */
    static void showTaskReward(int index) {
        SubTask quest = GameEngine.maps[index];
        Vector vector = new Vector<>();
        vector.addElement("\u4efb\u52a1\u5956\u52b1\uff1a");
        vector.addElement(new StringBuffer().append("\u91d1\u94b1\uff1a").append(quest.rewardValue).toString());
        vector.addElement(new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(quest.rewardExp).toString());
        vector.addElement("\u7269\u54c1\uff1a");
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Same four-line layout for a scene entry, using its value and time fields.
     */
    static void showWorkReward(int index) {
        ItemDef task = GameEngine.scenes[index];
        Vector vector = new Vector<>();
        vector.addElement("\u4efb\u52a1\u5956\u52b1\uff1a");
        vector.addElement(new StringBuffer().append("\u94f6\u4e24\uff1a").append(task.value).toString());
        vector.addElement(new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(task.time).toString());
        vector.addElement("\u7269\u54c1\uff1a");
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /** Builds the lines for a technique: current level and effect, then requirement and next-level effect. */
    static String[] describeTechnique(BattleUnit hero, AbilityData technique) {
        Vector vector = new Vector<>();
        vector.addElement(new StringBuffer().append(technique.name).append(" ")
                .append(AbilityData.levelName(hero.frameFlags[technique.index])).append(" ")
                .append(describeSkillEffect(hero, technique, false)).toString());
        // A technique at maxLevel gets a single maxed line.
        if (hero.frameFlags[technique.index] == technique.maxLevel) {
            vector.addElement("\u5df2\u7ecf\u5347\u81f3\u6700\u9ad8\u7ea7");
        } else {
            // 99 marks a technique without prerequisite
            if (hero.frameFlags[technique.index] == 0 && technique.minLevel != 99) {
                AbilityData required = hero.findActionById(technique.minLevel);
                // The requirement line names the prerequisite technique and the level it needs
                // (group).
                vector.addElement(new StringBuffer().append("\u9700").append(required.name).append("\u4fee\u70bc")
                        .append(AbilityData.levelName(technique.group)).toString());
            }
            // Level 0 labels the next effect as the opening effect; later levels as the next-level
            // effect.
            if (hero.frameFlags[technique.index] == 0) {
                vector.addElement("\u5f00\u542f\u6548\u679c");
            } else {
                vector.addElement("\u4e0b\u7ea7\u6548\u679c");
            }
            vector.addElement(new StringBuffer().append(AbilityData.levelName(hero.frameFlags[technique.index] + 1))
                    .append(" ").append(describeSkillEffect(hero, technique, true)).toString());
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    // 人物技能修炼界面与物品操作对话框
    static int spareCount = 0;
    /**
     * Constants and state of the talent screen and item dialogs.
     */
    static final int MAX_COLUMNS = 3;
    static boolean atScrollEnd = false;
    static final byte ALIGN_RIGHT = 5;
    static int listLineHeight = GameCanvas.fontHeight;
    /**
     * Current line of the running tutorial, or -1 when none; drawGuideHighlight picks the
     * highlight from it.
     */
    static byte tutorialStep = -1;

    /**
     * One line: level name plus the current effect from describeSkillEffect.
     */
    static String[] describeSkill(BattleUnit unit, AbilityData ability) {
        Vector parts = new Vector();
        parts.addElement(new StringBuffer().append(AbilityData.levelName(unit.frameFlags[ability.index])).append(" ").append(describeSkillEffect(unit, ability, false)).toString());
        String[] lines = new String[parts.size()];
        parts.copyInto(lines);
        return lines;
    }

    static String describeSkillEffect(BattleUnit unit, AbilityData ability, boolean withNext) {
        String label = "";
        // An unlearned technique has no current effect, so the empty label is returned.
        if (!withNext && unit.frameFlags[ability.index] == 0) {
            return label;
        }
        // withNext reads the stat for the next level: level 2 with withNext reads level 3.
        int level = unit.frameFlags[ability.index] + (withNext ? 1 : 0);
        // Kinds 7..12 are flat stat bonuses from getShortStat, some with a percent sign; kind 15
        // grants a battle skill and builds its text from that skill's target range and effect
        // type.
        switch (ability.kind) {
            case 7:
                return new StringBuffer().append("\u589e\u52a0\u653b\u51fb").append(ability.getShortStat(level)).append("%").toString();
            case 8:
                return new StringBuffer().append("\u589e\u52a0\u9632\u5fa1").append(ability.getShortStat(level)).toString();
            case 9:
                return new StringBuffer().append("\u589e\u52a0\u751f\u547d\u4e0a\u9650").append(ability.getShortStat(level)).toString();
            case 10:
                return new StringBuffer().append("\u589e\u52a0\u7cbe\u6c14\u4e0a\u9650").append(ability.getShortStat(level)).toString();
            case 11:
                return new StringBuffer().append("\u589e\u52a0\u66b4\u51fb").append(ability.getShortStat(level)).append("%").toString();
            case 12:
                return new StringBuffer().append("\u589e\u52a0\u8eb2\u95ea").append(ability.getShortStat(level)).append("%").toString();
            case 15:
                Skill skill = GameEngine.skillDefs[ability.value];
                String prefix = targetLabel(GameEngine.skillDefs[ability.value].targetRange);
                int value = skillValue(unit, ability, skill, withNext);
                switch (skill.effectType) {
                    case 0:
                    case 1:
                    case 3:
                        // With no MP percent or flat value, status 2 and 3 give increase or
                        // decrease text and other statuses fall back to the ability's own
                        // description.
                        if (skill.mpPercent == 0 && skill.mpFlat == 0) {
                            switch (skill.status) {
                                case 2:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u589e\u52a0").append(value).append("%").toString();
                                case 3:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u964d\u4f4e").append(value).append("%").toString();
                                default:
                                    return ability.description;
                            }
                        }
                        return new StringBuffer().append(prefix).append("\u56de\u7cbe").append(value).append("%").toString();
                    case 8:
                        return new StringBuffer().append(prefix).append("\u590d\u6d3b\u5e76\u56de\u590d").append(value).append("%\u547d\u7cbe").toString();
                    default:
                        if (skill.mpPercent == 0 && skill.mpFlat == 0) {
                            switch (skill.status) {
                                case 2:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u589e\u52a0").append(value).append("%").toString();
                                case 3:
                                    return new StringBuffer().append(prefix).append("\u4f24\u5bb3\u964d\u4f4e").append(value).append("%").toString();
                                default:
                                    return ability.description;
                            }
                        }
                        return new StringBuffer().append(prefix).append(value).append("%\u4f24\u5bb3").toString();
                }
            default:
                return label;
        }
    }

    static int skillValue(BattleUnit unit, AbilityData ability, Skill skill, boolean withNext) {
        // The stat is read at the current level, or one above it when withNext is true.
        return ability.getShortStat((withNext ? (byte) 1 : (byte) 0) + unit.frameFlags[ability.index]);
    }

    /**
     * Target range 0 is the caster itself; 1, 4 and 8 single targets; 5 two; 6 three; any other
     * value a group.
     */
    static String targetLabel(int kind) {
        switch (kind) {
            case 0:
                return "\u81ea\u8eab";
            case 1:
            case 4:
            case 8:
                return "\u5355\u4f53";
            case 5:
                return "\u53cc\u4f53";
            case 6:
                return "\u4e09\u4f53";
            default:
                return "\u7fa4\u4f53";
        }
    }

    /**
     * Member switcher of the equipment screen: back to state 3, confirm to state 37 without
     * loading slot text, -4/-3 wrap over the party.
     */
    static void navigateHero(int action) {
        int count = GameEngine.partyIds.length;
        switch (action) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 3);
                return;
            case -6:
            case -5:
                GameCanvas.setState((byte) 37);
                return;
            case -4:
                selectedIndex2 = selectedIndex2 == count - 1 ? 0 : selectedIndex2 + 1;
                return;
            case -3:
                selectedIndex2 = selectedIndex2 == 0 ? count - 1 : selectedIndex2 - 1;
                return;
            case -2:
            case -1:
            default:
                return;
        }
    }

    /**
     * Member switcher of the skill screen; confirm opens the list (42) on the first skill and
     * loads its text.
     */
    static void handleHeroInput(int action) {
        int count = GameEngine.partyIds.length;
        switch (action) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 3);
                return;
            case -6:
            case -5:
                GameCanvas.setState((byte) 42);
                gridIndex = 0;
                showSkillDetail();
                return;
            case -4:
                selectedIndex2 = selectedIndex2 == count - 1 ? 0 : selectedIndex2 + 1;
                return;
            case -3:
                selectedIndex2 = selectedIndex2 == 0 ? count - 1 : selectedIndex2 - 1;
                return;
            case -2:
            case -1:
            default:
                return;
        }
    }

    /**
     * Talent screen: frame, title cell 3, party tabs, the talent grid, money, arrows and any
     * tutorial highlight.
     */
    public static void drawUpgradeScreen() {
        int baseX = MapScene.viewX + offsetX;
        int baseY = MapScene.viewY + offsetY;
        BattleUnit unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        drawMainFrame(baseX, baseY, 10500);
        RenderCache.queueImageGrid(9, 39, baseX + 180 - 42, baseY + 11, 1, 7, 0, 3, (byte) 0, (byte) 0, 10500);
        drawSlots(baseX + 37, baseY + 31, selectedIndex2, 10500);
        drawSkillPanel(baseX, baseY, unit);
        drawTopButtons();
        drawArrows(-1, -1);
        drawGuideHighlight(baseX, baseY, 10500);
    }

    // 按引导步骤高亮界面上的对应区域
    static void drawGuideHighlight(int baseX, int baseY, int depth) {
        // Each tutorial step blinks a frame or ellipse over the part being explained; other steps
        // draw nothing.
        switch (tutorialStep) {
            case 0:
                drawFrame(baseX + 180, baseY + 15, 80, 25, 3, depth);
                break;
            case 2:
                drawBlinkingRing(baseX + 75, baseY + 70, 175, 70, 3, depth);
                break;
            case 3:
                drawFrame(baseX + 45, baseY + 120, 45, 105, 3, depth);
                drawFrame(baseX + 280, baseY + 120, 45, 105, 3, depth);
                break;
            case 4:
                drawBlinkingRing(baseX + 300, baseY + 70, 50, 105, 3, depth);
                break;
            case 5:
                drawBlinkingRing(baseX + 255, baseY + 70, 40, 40, 3, depth);
                break;
            default:
                break;
        }
    }

    static void handleHeroTabKey(int action) {
        int count = GameEngine.partyIds.length;
        switch (action) {
            case -7:
                selectedIndex2 = 0;
                GameCanvas.setState((byte) 3);
                return;
            case -6:
            case -5:
                // The talent grid opens on cell 6 in state 45, with that cell's text loaded.
                gridIndex = 6;
                GameCanvas.setState((byte) 45);
                showSkillDetailById(gridIndex);
                return;
            case -4:
                selectedIndex2 = selectedIndex2 == count - 1 ? 0 : selectedIndex2 + 1;
                return;
            case -3:
                selectedIndex2 = selectedIndex2 == 0 ? count - 1 : selectedIndex2 - 1;
                return;
            default:
                return;
        }
    }

    static void drawSkillPanel(int baseX, int baseY, BattleUnit unit) {
        RenderCache.queueRectOutlined(baseX + 14, baseY + 73, 330, 103, 6502202, 8606270, 10500);
        RenderCache.queueRectOutlined(baseX + 7, baseY + 54, 345, 20, 0, 5846325, 10500);
        RenderCache.queueRect(baseX + 11, baseY + 178, 338, 38, true, (byte) 0, 3871246, 10500);
        RenderCache.queueFrame(9, 12, baseX + 11, baseY + 178, 338, 38, true, 14004572, 10500);
        RenderCache.queueImage(9, 46, baseX + 269, baseY + 58, (byte) 0, (byte) 0, 10500);
        // Six columns 46 pixels apart and rows 33 apart; the cursor follows gridIndex.
        RenderCache.queueImage(9, 75, baseX + 29 + ((gridIndex % 6) * 46), baseY + 98 + ((gridIndex / 6) * 33), (byte) 0, (byte) 0, 10510);
        for (int idx = 0; idx < unit.actions.length; idx++) {
            boolean prereqMet;
            AbilityData ability = unit.actions[idx];
            // minLevel 99 means no prerequisite; otherwise the prerequisite technique must have
            // reached level group.
            if (ability.minLevel == 99 || ability.group <= unit.frameFlags[unit.findActionById(ability.minLevel).index]) {
                prereqMet = true;
            } else {
                prereqMet = false;
            }
            boolean learned = unit.frameFlags[ability.index] > 0;
            boolean levelOk = unit.level >= ability.getLongStat(unit.frameFlags[ability.index] + 1);
            // The coloured icon column is used when the talent is learned, or when its
            // prerequisite and the hero's level for the next rank are met; otherwise the grey
            // column 26.
            if (learned || (prereqMet && levelOk)) {
                cellFrames[ability.kindCode][0] = (byte) 0;
            } else {
                cellFrames[ability.kindCode][0] = (byte) 26;
            }
            // Cells are placed by abilityId, not list order: id 8 is column 2, row 1.
            RenderCache.queueImage(9, 3, baseX + 34 + ((ability.abilityId % 6) * 46), baseY + ((ability.abilityId / 6) * 33) + 77, (byte) 0, (byte) 0, 10500);
            RenderCache.queueImageBytes(9, 44, baseX + 35 + ((ability.abilityId % 6) * 46), baseY + ((ability.abilityId / 6) * 33) + 78, cellFrames[ability.kindCode], (byte) 0, (byte) 0, 10500);
            if (ability.abilityId == gridIndex) {
                // The selected talent shows maxLevel empty pips 11 pixels apart, a filled strip
                // frameFlags * 11 pixels tall and the cost of the next level.
                for (int row = 0; row < ability.maxLevel; row++) {
                    RenderCache.queueImageRegion(9, 79, baseX + 315, (baseY + (row * 11)) + 77, 0, 0, 11, 11, (byte) 0, (byte) 0, 10500);
                    RenderCache.queueImageRegion(9, 79, baseX + 315, baseY + 77, 0, 11, 11, unit.frameFlags[ability.index] * 11, (byte) 0, (byte) 0, 10500);
                }
                RenderCache.queueString("\u9700\u8981\u91d1\u94b1\uff1a", baseX + 265, baseY + 64, (byte) 7, 65535, 10500);
                RenderCache.queueNumber(ability.getTalentValue(unit.frameFlags[ability.index] + 1), 9, 10, baseX + 300, baseY + 64, 10, 1, (byte) 4, 10500);
            }
        }
        // The description marquee is shown in states 45 and 100.
        switch (GameCanvas.currentState) {
            case 45:
            case 100:
                drawScrollingList(detailLines, baseX + 17, baseY + 182, 326, 29, 14326099, 10600);
                return;
            default:
                return;
        }
    }

    static void handleSkillScreenTouch(int x, int y) {
        int count = GameEngine.partyIds.length;
        int[] rect = new int[]{177, 91, count * 98, 24};
        if (RenderCache.containsPoint(rect, x, y)) {
            selectedIndex2 = (x - rect[0]) / 98;
            handleHeroTabKey(-5);
            return;
        }
        int[] area = new int[]{174, 137, 258, 94};
        if (RenderCache.containsPoint(area, x, y)) {
            // 46 by 33 cells, the same pitch as drawSkillPanel.
            int hit = RenderCache.cellIndexAt(area, x, y, 46, 33);
            if (gridIndex == hit) {
                handleSkillAction(-5);
            } else {
                gridIndex = hit;
                showSkillDetailById(gridIndex);
            }
            return;
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void handleSkillAction(int action) {
        int pages = 1;
        byte cols = 6;
        byte rowsPerPage = 2;
        // Three rows of six: 18 cells, one page.
        rowsPerPage = (byte) (rowsPerPage + 1);
        BattleUnit unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
        switch (action) {
            case -11:
            case -7:
                // From the talent grid (45) back returns to the member switcher; from other states
                // leaving requires talent 5 to be learned first, then returns to state 7.
                if (GameCanvas.currentState == 45) {
                    gridIndex = 0;
                    GameCanvas.setState((byte) 40);
                    handleHeroTabKey(-7);
                    return;
                } else if (unit.frameFlags[unit.findActionById(5).index] < (byte) 1) {
                    GameCanvas.showTip(new String[]{"\u8bf7\u5347\u7ea7\u2018\u65e0\u53cc\u5999\u624b\u2019"});
                    return;
                } else {
                    gridIndex = 0;
                    GameCanvas.setState((byte) 7);
                    return;
                }
            case -6:
            case -5:
                AbilityData ability = unit.findActionById(gridIndex);
                if (ability == null) {
                    return;
                }
                // Checks run in order: already maxed, hero level below getLongStat(next level),
                // prerequisite not reached; the first failure shows a tip.
                if (unit.frameFlags[ability.index] >= ability.maxLevel) {
                    GameCanvas.showTip(new String[]{new StringBuffer().append(ability.name).append("\u5df2\u63d0\u5347\u5230\u6700\u9ad8\u7ea7").toString()});
                    return;
                } else if (ability.getLongStat(unit.frameFlags[ability.index] + 1) > unit.level) {
                    GameCanvas.showTip(new String[]{new StringBuffer().append("\u9700\u8981\u4eba\u7269\u7b49\u7ea7 ").append(ability.getLongStat(unit.frameFlags[ability.index] + 1)).toString()});
                    // The level failure uses break, so the text refresh at the end still runs.
                    break;
                } else {
                    AbilityData other;
                    if (ability.minLevel != 99 && ability.group > unit.frameFlags[unit.findActionById(ability.minLevel).index]) {
                        other = unit.findActionById(ability.minLevel);
                        GameCanvas.showTip(new String[]{new StringBuffer().append("\u9700").append(other.name).append("\u4fee\u70bc").append(AbilityData.levelName(ability.group)).toString()});
                        return;
                    } else {
                        // Passing every check opens the confirm dialog: 101 when coming from state
                        // 100, otherwise 43.
                        RenderCache.setTransitionHold(true);
                        if (GameCanvas.currentState == 100) {
                            GameCanvas.setState((byte) 101);
                            break;
                        }
                        GameCanvas.setState((byte) 43);
                        break;
                    }
                }
            case -4:
                gridIndex = gridIndex == (cols * rowsPerPage) * pages - 1 ? 0 : gridIndex + 1;
                break;
            case -3:
                gridIndex = gridIndex == 0 ? ((cols * rowsPerPage) * pages) - 1 : gridIndex - 1;
                break;
            case -2:
                // Downward from the last row wraps to the top: cell 14 gives 17 - 14 = 3 < 6, so
                // 14 % 6 = 2.
                if ((((cols * rowsPerPage) * pages) - 1) - gridIndex < cols) {
                    gridIndex %= cols;
                } else {
                    gridIndex += cols;
                }
                break;
            case -1:
                gridIndex = gridIndex < cols ? gridIndex + cols * ((rowsPerPage * pages) - 1) : gridIndex - cols;
                break;
        }
        showSkillDetailById(gridIndex);
    }

    static void drawLevelDialog() {
        // The screen underneath is drawn first, chosen by where the dialog was opened from.
        switch (GameCanvas.previousState) {
            case 38:
                drawHeroPanel();
                break;
            case 79:
                drawScreen();
                break;
        }
        int width = 150;
        int height = 70;
        int x = MapScene.viewX + ((640 - width) / 2);
        int y = MapScene.viewY + ((360 - height) / 2);
        int depth = 10600;
        // The rows are drawn only once animateBox has finished opening the 150 by 70 box.
        if (RenderCache.animateBox(x, y, width, height, 0, 10995554, 3, (byte) 0, depth)) {
            for (int row = 0; row < 2; row++) {
                if (entryCount == row) {
                    // The selected row reads label source y row * 14 + 26 (14 high), the other
                    // source y row * 13 (13 high).
                    RenderCache.queuePanel(9, 33, x + 5, (y + 5) + (entryCount * 30), 140, 30, true, depth);
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, (row * 14) + 26, 56, 14, (byte) 4, (byte) 0, depth);
                } else {
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, row * 13, 56, 13, (byte) 4, (byte) 0, depth);
                }
            }
        }
    }

    static void onTabClick(int x, int y) {
        // Two 30-pixel rows centred on the view.
        int[] rect = new int[]{245, 150, 150, 60};
        if (RenderCache.containsPoint(rect, x, y)) {
            int hit = RenderCache.cellIndexAt(rect, x, y, 150, 30);
            if (entryCount == hit) {
                handleDialogAction(-5);
            } else {
                entryCount = hit;
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void handleDialogAction(int action) {
        BattleUnit unit;
        switch (action) {
            case -7:
                // Back releases the held transition before returning.
                RenderCache.setTransitionHold(false);
                GameCanvas.setState(GameCanvas.previousState);
                return;
            case -6:
            case -5:
                Equipment equip;
                RenderCache.setTransitionHold(true);
                // From the slot menu (38): an artifact with row 1 shows the upgrade cost (76)
                // unless lock flag 0 is set; otherwise the normal cost, with state 76 for
                // artifacts and 75 for other items.
                switch (GameCanvas.previousState) {
                    case 38:
                        unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
                        equip = GameEngine.equipDefs[unit.equipment[count][0]];
                        // (byte) 17 is ARTIFACT_TYPE.
                        if (equip.type == (byte) 17 && entryCount == 1) {
                            if (Config.isLocked(0)) {
                                GameCanvas.showTip(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                GameCanvas.setState((byte) 37);
                                return;
                            }
                            showUpgradeCost(equip);
                            GameCanvas.setState((byte) 76);
                            return;
                        }
                        showItemCost(equip);
                        if (equip.type == (byte) 17) {
                            GameCanvas.setState((byte) 76);
                            return;
                        } else {
                            GameCanvas.setState((byte) 75);
                            return;
                        }
                    case 63:
                    case 79:
                        // From the bag popup (63) the bag entry gets its cost and state 77; from
                        // the artifact popup (79) row 1 shows the upgrade cost and row 0 the
                        // normal cost, both in state 78.
                        boolean isInventory = GameCanvas.previousState == 63;
                        short[] slots = isInventory ? bagSlots : equipItems;
                        int slot = isInventory ? gridIndex : equipCursor;
                        short itemId = ((short[]) itemList.elementAt(slots[slot]))[1];
                        equip = GameEngine.equipDefs[GameEngine.itemIndexOf(itemId)];
                        if (isInventory) {
                            showItemCost(equip);
                            GameCanvas.setState((byte) 77);
                            return;
                        } else if (entryCount == 1) {
                            if (Config.isLocked(0)) {
                                GameCanvas.showTip(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                                GameCanvas.setState((byte) 36);
                                return;
                            }
                            showUpgradeCost(equip);
                            GameCanvas.setState((byte) 78);
                            return;
                        } else {
                            showItemCost(equip);
                            GameCanvas.setState((byte) 78);
                            return;
                        }
                    default:
                        return;
                }
            case (byte) -2:
            case (byte) -1:
                // The -2/-1 keys toggle between the two rows.
                entryCount = entryCount == 0 ? 1 : 0;
                return;
            default:
                return;
        }
    }

    /**
     * Same choice box as drawLevelDialog without the screen underneath; the talent confirm dialog.
     */
    static void drawChoiceDialog() {
        int width = 150;
        int height = 70;
        int x = MapScene.viewX + ((640 - width) / 2);
        int y = MapScene.viewY + ((360 - height) / 2);
        int depth = 10600;
        if (RenderCache.animateBox(x, y, width, height, 0, 10995554, 3, (byte) 0, depth)) {
            for (int row = 0; row < 2; row++) {
                if (entryCount == row) {
                    RenderCache.queuePanel(9, 33, x + 5, (y + 5) + (row * 30), 140, 30, true, depth);
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, (row * 14) + 26, 56, 14, (byte) 4, (byte) 0, depth);
                } else {
                    RenderCache.queueImageRegion(9, 69, x + (width / 2), (y + 20) + (row * 30), 0, row * 13, 56, 13, (byte) 4, (byte) 0, depth);
                }
            }
        }
    }

    static void onTabTouch(int x, int y) {
        int[] rect = new int[]{245, 150, 150, 60};
        if (RenderCache.containsPoint(rect, x, y)) {
            int hit = RenderCache.cellIndexAt(rect, x, y, 150, 30);
            if (entryCount == hit) {
                handleUpgradeAction(-5);
            } else {
                entryCount = hit;
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void handleUpgradeAction(int action) {
        BattleUnit unit;
        switch (action) {
            case -11:
            case -7:
                RenderCache.setTransitionHold(false);
                // Back returns to the grid that opened the dialog: 45 from 43, otherwise 100.
                if (GameCanvas.currentState == 43) {
                    GameCanvas.setState((byte) 45);
                } else {
                    GameCanvas.setState((byte) 100);
                }
                entryCount = 0;
                return;
            case -6:
            case -5:
                unit = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
                AbilityData ability = unit.findActionById(gridIndex);
                if (ability == null) {
                    return;
                }
                if (entryCount == 0) {
                    if (GameCanvas.currentState == 101) {
                        // From state 101, talent 5 or an already maxed talent passes on to the
                        // state change without buying; any other shows a tip and returns.
                        if (!(gridIndex == 5 || unit.frameFlags[ability.index] >= ability.maxLevel)) {
                            GameCanvas.showTip(new String[]{"\u8bf7\u5347\u7ea7\u2018\u65e0\u53cc\u5999\u624b\u2019"});
                            return;
                        }
                    } else if (GameEngine.money < ability.getTalentValue(unit.frameFlags[ability.index] + 1)) {
                        GameCanvas.showTip(new String[]{"\u91d1\u94b1\u4e0d\u8db3"});
                    } else if (unit.frameFlags[ability.index] < ability.maxLevel) {
                        // The level is raised first and the price of the new level then charged,
                        // which is the price the panel showed for the next level before.
                        unit.frameFlags[ability.index] = (byte) (unit.frameFlags[ability.index] + 1);
                        GameEngine.money -= ability.getTalentValue(unit.frameFlags[ability.index]);
                        unit.recalcStats();
                        // An open popup from recalcStats ends the handler here, before the tip and
                        // the state change.
                        if (GameCanvas.currentPopupType != 0) {
                            return;
                        }
                        if (unit.frameFlags[ability.index] < ability.maxLevel) {
                            GameCanvas.showTip(new String[]{new StringBuffer().append(ability.name).append("\u5df2\u5347\u81f3").append(unit.frameFlags[ability.index]).append("\u7ea7").toString()});
                        } else {
                            GameCanvas.showTip(new String[]{new StringBuffer().append(ability.name).append("\u5df2\u5347\u81f3\u6ee1\u7ea7").toString()});
                        }
                    }
                    if (GameCanvas.currentState == 43) {
                        GameCanvas.setState((byte) 45);
                    } else {
                        GameCanvas.setState((byte) 7);
                    }
                    RenderCache.setTransitionHold(false);
                    showSkillDetailById(gridIndex);
                    unit.recalcStats();
                    entryCount = 0;
                    return;
                } else if (!Config.isLocked(0)) {
                    GameCanvas.instance.introScreen.select(7);
                    return;
                } else {
                    GameCanvas.showTip(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u653e\uff01"});
                    return;
                }
            case (byte) -2:
            case (byte) -1:
                entryCount = entryCount == 0 ? 1 : 0;
                return;
            default:
                return;
        }
    }

   static final byte DETAIL_ROWS = 3;
   static int tabIndex = 0;
   static int activeTab;
   static boolean animating;
   static boolean confirmPending = false;
   static final byte MODE_NONE = 0;
   static byte[] iconIds = {6, 7, 8};
   static final byte MODE_TWO = 2;

   static void drawPageFrames(int x, int y) {
      // Three layouts are drawn, selected by selectedIndex2. All of them place pieces from image
      // 78 at fixed offsets from (x, y).
      if(selectedIndex2 == 0) {
         RenderCache.queueImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 24, y + 23 + 25, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 29, y + 23 + 25, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 26 + 40, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 26 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 19 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 12 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 5 + 40, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 5 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58 + 30, y + 26, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64 + 30, y + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58, y + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64, y + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58, y + 26, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64, y + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
      } else if(selectedIndex2 == 1) {
         RenderCache.queueImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 24, y + 23 + 25, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 29, y + 23 + 25, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 26 + 40, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 26 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 19 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 12 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 5 + 40, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 5 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58, y + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64, y + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58, y + 26, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64, y + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
      } else {
         RenderCache.queueImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 24, y + 23 + 25, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 29, y + 23 + 25, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 26 + 40, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 26 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 19 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 12 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 30, y + 5 + 40, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 35, y + 5 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58 + 30, y + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64 + 30, y + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 58, y + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, x + 64, y + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
      }

   }

   static void drawTaskList() {
       int x = MapScene.viewX + offsetX;
       int y = MapScene.viewY + offsetY;
       // Task list: background, title strip, list and scrollbar (drawn 20 pixels up), arrows.
       drawBackground(x - 5, y, 10500);
       RenderCache.queueImageRegion(9, 39, x + 65, y + 13, 0, 60, 45, 14, (byte) 0, (byte) 0, 10500);
       drawFooter(x, y - 20);
      drawArrows(-1, -1);
      if(GameCanvas.currentState == 30) {

      }
   }

   static void drawFooter(int x, int y) {

       drawItemList(x + 8, y + 78);
       RenderCache.queueImage(9, 27, x + 70, y + 56, (byte) 0, (byte) 0, 10500);
       RenderCache.queueImage(9, 24, x + 108, y + 57, (byte) 0, (byte) 0, 10500);
       int groupsPerPage = 5;
       int currentPage = gridIndex / groupsPerPage;
       // Pages of five tasks: 12 tasks give (12 - 1) / 5 + 1 = 3 pages, and the bar thumb follows
       // gridIndex / 5.
       int totalPages = (GameEngine.maps.length - 1) / groupsPerPage + 1;
       int scrollbarX = x + 168;
       y += 77;
       drawScrollbar(currentPage, totalPages, scrollbarX, y, 120, 10500);


   }

   static void drawItemList(int x, int y) {
      int rowsPerPage = 5;
      int page = gridIndex / rowsPerPage;
       int row = 0;


       while(row < rowsPerPage) {
           RenderCache.queueRectOutlined(x, y + row * 24, 156, 21, 11561303, 13214828, 10500);
           int selected = 0;
           // Rows are 24 pixels apart; the highlight colour is used only in state 30.
           int idx = page * rowsPerPage + row;
           if (GameCanvas.currentState == 30) {
               selected = (gridIndex == idx) ? 1 : 0;
           }
           // The loop stops at the last task, leaving the remaining row frames empty.
           if (idx >= GameEngine.maps.length) {
               break;
           }
           SubTask item = GameEngine.maps[idx];
           // entries with status 0 are still hidden
           if (item.status == 0) {
               RenderCache.queueString("? ? ? ?", x + 75, y + row * 24 + 2, (byte) 3, selected != 0 ? 16711680 : 255, 10600);
           } else {
               RenderCache.queueString(item.name, x + 75, y + row * 24 + 2, (byte) 3, selected != 0 ? 16711680 : 255, 10600);
               if (item.status == 3) {
                   RenderCache.queueImage(9, 29, x + 125, y + row * 24, (byte) 0, (byte) 0, 10600);
               }
           }
           ++row;
       }
      if(GameCanvas.currentState == 30) {
         RenderCache.queueRectOutlined(x, y + gridIndex % rowsPerPage * 24, 156, 21, 5846325, 8606270, 10500);
      }
   }

   static void handleNavKey(int key) {
       int mapCount = GameEngine.maps.length;
       int step = 1;

       switch (key) {
           case -6:
           case -5:
               // Confirm opens the reward detail (state 82) only for an existing, revealed task.
               if (gridIndex < GameEngine.maps.length && GameEngine.maps[gridIndex].status != 0) {
                   showTaskReward(gridIndex);
                   GameCanvas.setState((byte) 82);
               }
               break;
           case -2:
               // The -2/-1 keys wrap over all tasks.
               gridIndex = (gridIndex == mapCount - 1) ? 0 : (gridIndex += 1);
               break;
           case -1:
               gridIndex = gridIndex < step ? mapCount - 1 : gridIndex - step;
               break;
           case -7:
               gridIndex = 0;
               GameCanvas.setState((byte) 3);
               break;
       }
   }

   public static void drawTaskDetail() {
      int x = MapScene.viewX + offsetX;
      int y = MapScene.viewY + offsetY;
      int layer = 10500;
      drawBackground(x - 5, y, layer);
      drawArrows(0, 0);
      y += 55;
      // The task at gridIndex: the description box wraps task.description to 130 / charWidth
      // characters.
      SubTask task = GameEngine.maps[gridIndex];


       RenderCache.queueOutlinedString("支线：" + task.name, x + 180, y + 3, (byte) 3, 10577469, 0, layer);
       
      

       RenderCache.queueRectOutlined(x + 18, y + 23, 140, 60, 8931074, 9991254, layer);
       drawScrollingList(GameCanvas.splitString(task.description, 130 / GameCanvas.charWidth), x + 23, y + 28, 130, 50, 16777215, layer);




      RenderCache.queueRectOutlined(x + 18, y + 86, 140, 60, 9991254, 6762516, layer);

      // The second box scrolls detailLines (from showTaskReward) followed by the reward items.
      drawScrollList(detailLines, task.requirements, task.rewards, animFrame, x + 23, y + 91, 130, 50, layer);
   }

   // rows are the text lines first, then the reward items
   private static void drawScrollList(String[] data, int[] ids, int[] counts, int scrollPos, int x, int y, int width, int height, int layer) {
      // Three rows; a row index past data reads the item arrays at index - data.length. With 4
      // lines and 2 items there are 6 rows and the scrollbar gets 6 - 3 + 1 = 4 positions.
      int visibleRows = 3;
      int totalRows = data.length + ids.length;
       int i = 0;
       while (i < visibleRows) {
           int idx = scrollPos + i;
           if (idx < data.length) {
               RenderCache.queueString(data[idx], x, y + i * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, layer);
           } else {
               Prop itemDef = GameEngine.itemDefs[ids[idx - data.length]];
               int count = counts[idx - data.length];
               drawGridCell(itemDef.rank, x, y + i * (GameCanvas.fontHeight + 3), layer);
               RenderCache.queueString(new StringBuffer().append(itemDef.name).append("x").append(count).toString(), x + 20, y + i * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, layer);
           }
           ++i;
       }

      drawScrollbar(scrollPos, totalRows - visibleRows + 1, x + width - 10, y + 5, height - 10, layer);
   }

   public static void handleDetailKey(int key) {
      SubTask task = GameEngine.maps[gridIndex];
      int visibleRows = 3;
      int totalRows = detailLines.length + task.requirements.length;
      switch(key) {
      case -7:
         animFrame = 0;
         GameCanvas.setState(GameCanvas.previousState);
         break;
      case -2:
         // Scrolling stops when the last row is in view: animFrame + 3 must stay below the total.
         if(animFrame + visibleRows < totalRows) {
            ++animFrame;
         }
         break;
      case -1:
         if(animFrame > 0) {
            --animFrame;
         }
      }

   }
    public static void drawTeamView() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;

        int layer = 10500;
        // Scene list: top panel, title cell 6, arrows, then the list 80 pixels down.
        drawTopPanel(x, y, layer);
        RenderCache.queueImageGrid(9, 39, x + 180 - 42, y + 11, 1, 7, 6, 0, (byte) 0, (byte) 0, 10500);
        drawArrows(-1, -1);
        y += 80;
        drawSideList(x + 37, y, layer);

    }

    private static void drawSideList(int x, int y, int layer) {
        int sceneCnt = GameEngine.scenes.length;
        // Four rows 30 pixels apart; type 1 entries get the mark image 29 and the selected one the
        // cursor.
        int groupsPerPage = 4;
        int pageOffset = gridIndex / groupsPerPage;

        int i;
        for (i = 0; i < groupsPerPage; ++i) {
            int idx = pageOffset * groupsPerPage + i;
            int selected = idx == gridIndex ? 1 : 0;
            RenderCache.queueRectOutlined(x, y + i * 30, 152, 22, 8931074, selected != 0 ? 6762516 : 9991254, layer);
            if (idx < sceneCnt) {
                RenderCache.queueOutlinedString(GameEngine.scenes[idx].text, x + 76, y + 11 + i * 30 - GameCanvas.fontHeight / 2, (byte) 3, 12274176, 16777215, layer);
                if (GameEngine.scenes[idx].type == 1) {
                    RenderCache.queueImage(9, 29, x + 170, y + i * 30, (byte) 0, (byte) 0, layer);
                }
                if (selected != 0) {
                    RenderCache.queueImage(9, 75, x + 34, y + i * 30 + 16, (byte) 0, (byte) 0, layer + 1);
                }
            }
        }

        drawScrollbar(gridIndex, sceneCnt, x + 200 + 85, y, 115, layer + 1);

        // The reward box opens over the list in state 86.
        if (GameCanvas.currentState == 86) {
            drawDetailBox(x + 30, y + 30, layer + 10);
        }

    }
    private static void drawDetailBox(int x, int y, int layer) {
        RenderCache.queueRectOutlined(x, y, 200, 106, 8931074, 6762516, layer);
        ItemDef scene = GameEngine.scenes[gridIndex];
        // detailLines from showWorkReward, followed by the scene's target and side id arrays.
        drawScrollBox(detailLines, scene.targetIds, scene.sideIds, animFrame, x + 4, y + 4, 200, 100, layer);
    }

       private static void drawScrollBox(String[] lines, int[] itemIds, int[] itemCounts, int scrollPos, int x, int y, int width, int height, int layer) {
        int lineH = 33;
        // 100 / 33 = 3 rows, each 33 pixels.
        int visibleRows = 100 / lineH;
        int totalRows = lines.length + itemIds.length;
           int i = 0;
           while (i < visibleRows) {
            int idx = scrollPos + i;
               if (idx < lines.length) {
                   RenderCache.queueString(lines[idx], x, y + i * lineH, (byte) 0, 16777215, layer);
               } else if (itemIds != null && idx < totalRows) {
                   int itemId = idx - lines.length;
                   Prop def = GameEngine.itemDefs[itemIds[itemId]];
                   int cnt = itemCounts[idx - lines.length];
                   drawGridCell(def.rank, x, y + i * lineH, layer);
                   RenderCache.queueString(new StringBuffer().append(def.name).append("x").append(cnt).toString(), x + 30, y + i * lineH, (byte) 0, 16777215, layer);
               }
               ++i;
           }

        drawScrollbar(scrollPos, totalRows - visibleRows + 1, x + width - 15, y + 5, height - 10, layer);
    }

   public static void handleTouch(int tx, int ty) {

       int sceneCount = GameEngine.scenes.length;
       int perPage=4;

       int page = gridIndex / perPage;

       // list area: tapping the selected row opens it, another row selects it
       int[] rect = new int[]{177, 140, 153, 113};
       // Rows are 30 pixels; row 2 on page 1 selects 2 + 4 = 6, only when below the scene count.
       if (RenderCache.containsPoint(rect, tx, ty)) {
           int row = RenderCache.cellIndexAt(rect, tx, ty, 153, 30);
           if(gridIndex%perPage==row){
               handleSceneListKey(-5);
           }else {
               int index = row + page * perPage;
               if (index < sceneCount) {
                   gridIndex = index;
               }
           }
           return;
       }
       // page up / page down buttons
       rect = new int[]{449, 140, 30, 116};
       if (RenderCache.containsPoint(rect, tx, ty)) {
           // The two 58-pixel halves move a page up or down, clamped to the first and last scene.
           int row = RenderCache.cellIndexAt(rect, tx, ty, 30, 58);
           if (row == 0) {
               gridIndex = Math.max(0, gridIndex - perPage);
           } else {
               gridIndex = Math.min(sceneCount - 1, gridIndex + perPage);
           }
       }


       GameCanvas.handleFourButtonTouch(tx, ty);
   }


   public static void handleSceneListKey(int key) {
      int sceneCount = GameEngine.scenes.length;
      switch(key) {
      case -7:
          GameCanvas.setState((byte) 3);
          break;
      case -6:
      case -5:
          // The state is set before showWorkReward fills detailLines; both happen in this same
          // call, before the next draw.
          GameCanvas.setState((byte) 86);
             showWorkReward(gridIndex);
         break;
         case -2:
         // Unlike the task list, the -2/-1 keys stop at the ends instead of wrapping.
         gridIndex = gridIndex == sceneCount - 1?sceneCount-1:++gridIndex;
         break;
         case -1:
         gridIndex = gridIndex == 0?0:--gridIndex;
      }

   }

   public static void handleScrollTouch(int tx, int ty) {
      int visibleRows = 100 / 33;
      int[] area = new int[]{378, 170, 30, 107};
      ItemDef scene = GameEngine.scenes[gridIndex];
      int totalRows = detailLines.length + scene.targetIds.length;
      if(RenderCache.containsPoint(area, tx, ty)) {
         // Two 54-pixel halves scroll the reward box one row, stopping at 0 and at totalRows - 3.
         int rowIdx = RenderCache.cellIndexAt(area, tx, ty, 30, 54);
         if(rowIdx == 0) {
            animFrame = Math.max(0, animFrame - 1);
         } else {
            animFrame = Math.min(totalRows - visibleRows, animFrame + 1);
         }
      }

      GameCanvas.handleFourButtonTouch(tx, ty);
   }

   public static void handleScrollKey(int key) {
      // The keys use the same bounds as the touch handler: down only while animFrame + 3 <
      // totalRows.
      ItemDef scene = GameEngine.scenes[gridIndex];
      int visibleRows = 100 / 33;
      int totalRows = detailLines.length + scene.targetIds.length;
      switch(key) {
      case -7:
         animFrame = 0;
         GameCanvas.setState(GameCanvas.previousState);
         break;
      case -2:
         if(animFrame + visibleRows < totalRows) {
            ++animFrame;
         }
         break;
      case -1:
         if(animFrame > 0) {
            --animFrame;
         }
      }

   }

   public static void drawOptionsScreen() {
      int x = MapScene.viewX + offsetX;
      int y = MapScene.viewY + offsetY;

      // The save slots (with any progress bar) are drawn first, then the options panel and tab
      // column over them.
      drawSaveSlots();
      drawRowPanelAt(x, y, 10500);
       RenderCache.queueImageGrid(9, 39, x + 180 - 42, y + 11, 1, 7, 0, 5, (byte) 0, (byte) 0, 10500);

      drawPanelBackground(x + 21, y + 47);
      drawTabBar(x + 27, y + 57, tabIndex);
      drawArrows(-1, -1);
   }

   static void drawPanelBackground(int x, int y) {


       RenderCache.queueRect(x, y, 319, 161, true, (byte) 0, 7292213, 10500);

       RenderCache.queueFrame(9, 12, x, y, 319, 161, true, 14004572, 10500);
   }

   public static void drawTabBar(int x, int y, int selectedTab) {
       for(int tab = 0; tab < 4; ++tab) {
           if (tab == selectedTab) {
               byte shift;
               // Tabs other than 0 nudge the highlighted label 1 pixel left.
               if (selectedTab == 0) {
                   shift = 0;
               } else {
                   shift = 1;
               }

               // Tab rows are 30 pixels apart; the selected tab draws highlight image 31 and label
               // column 72 of image 32.
               RenderCache.queueImage(9, 31, x, y + selectedTab * 30, (byte) 0, (byte) 0, 10500);
               RenderCache.queueImageRegion(9, 32, x + 126 - shift, y + 3 + selectedTab * 30, 72, selectedTab * 19, 72, 19, (byte) 0, (byte) 0, 10550);
           } else {
               RenderCache.queueImageRegion(9, 32, x + 126, y + 3 + tab * 30, 0, tab * 19, 72, 19, (byte) 0, (byte) 0, 10500);
           }
       }
   }

   static void drawStatsScreen() {
       int x = MapScene.viewX + offsetX;
       int y = MapScene.viewY + offsetY;
       int layer = 10500;
       // Volume screen: seven empty bars 10 pixels apart, then one filled bar per 12 volume
       // points.
       drawRowPanelAt(x, y, layer);
       RenderCache.queueImageRegion(9, 70, x + 180 - 22, y + 13, 0, 0, 44, 14, (byte) 0, (byte) 0, 10500);
       int barX = x + 56 + 80;
       int barY = y + 140 - 10 + 25;
       int barOffsety = 0;
       int barOffsetx = 0;

       int bW = 7;
       int bH = 47;
       int numbars = 7;
       for (int i = 0; i < numbars; ++i) {
           barOffsetx = i * 7;
           RenderCache.queueImageRegion(9, 67, barX + i * 10, barY, barOffsetx, barOffsety, bW, bH, (byte) 2, (byte) 0, 10500);
       }

       // one filled bar per 12 volume steps
       byte filledSrcX = 49;
       // Volume 60 fills 5 bars; the cap of 84 used by onScrollClick fills all 7.
       for (int i = 0; i < Music.volume / 12; ++i) {
           barX = x + 57 + 80;
           barY = y + 140 - 11 + 25;
           barOffsetx = filledSrcX + i * 6;
           barOffsety = 0;
           bW = 5;
           RenderCache.queueImageRegion(9, 67, barX + i * 10, barY, barOffsetx, barOffsety, bW, bH, (byte) 2, (byte) 0, 10500);
       }
       drawArrows(-1, -1);
   }

   static void handleOptionsTouch(int tx, int ty) {
      int[] area = new int[]{292, 115, 72, 113};
      if(RenderCache.containsPoint(area, tx, ty)) {
         // Tab rows are 30 pixels apart in a 72-pixel-wide column.
         int row = RenderCache.cellIndexAt(area, tx, ty, 72, 30);
         if(tabIndex == row) {
            handleTabKey(-5);
         } else {
            tabIndex = row;
         }
      } else {
         GameCanvas.handleFourButtonTouch(tx, ty);
      }

   }

   static void handleTabKey(int key) {
      // Back from state 93 returns to state 7 and otherwise to state 3.
      boolean fromState93 = GameCanvas.currentState == 93;
      switch(key) {
      case -7:
         tabIndex = 0;
         if(fromState93) {
            GameCanvas.setState((byte)7);
         } else {
            GameCanvas.setState((byte)3);
         }
         break;
      case -6:
      case -5:
         switch(tabIndex) {
         case 0:
            activeTab = 0;
            // Tab 0 saves at once into slot 0 and starts the progress bar that drawSaveSlots
            // animates.
            handleSaveCommand(key, true);
            animating = true;
            break;
         case 1:
            // Tab 1 clears confirmPending before entering state 27.
            confirmPending = false;
            GameCanvas.setState((byte)27);
            break;
         case 2:
            GameCanvas.setState((byte)62);
            break;
         case 3:
            GameCanvas.setState((byte)71);
            break;
         case -7:
            GameCanvas.setState((byte)29);
         }
         break;
      case -2:
         // The -2/-1 keys wrap over the four tabs.
         tabIndex = tabIndex == 3?0:++tabIndex;
         break;
      case -1:
         tabIndex = tabIndex == 0?3:--tabIndex;
      }

   }

	static final byte STYLE_TWO = 2;
  static byte[] menuOrder = {0, 1, 2, 3, 4, 6, 5};
  static byte[] pageOrder = {0, 1, 2, 3};
  
	
	static void drawReturnDialog() {
		int x = MapScene.viewX;
		int y = MapScene.viewY;
		int w = 640;
		int h = 360;
		// A full-screen box with the question centred and the two answers in the bottom corners,
		// the left one for confirm and the right one for back.
		RenderCache.queueRect(x, y, w, h, true, (byte)0, 5975579, 10700);
		RenderCache.queueString("确定要返回", x + w / 2, y + 110, (byte)3, 16777215, 10700);
		RenderCache.queueString("主菜单？", x + w / 2, y + 140, (byte)3, 16777215, 10700);
		RenderCache.queueString("是", x + 3, y + h - 3, (byte)2, 16777215, 10700);
		RenderCache.queueString("否", x + w - 3, y + h - 3, (byte)8, 16777215, 10700);
	}
	
	static void handleReturnKey(int key) {
		switch (key) {
			case -7:
				GameCanvas.setState(GameCanvas.previousState);
				break;
			case -6:
			case -5:
				// Confirm resets the command bar tab and starts script 5,2.
				lastCommand=0;
				GameEngine.instance.startScript((byte)5, (byte)2);
				break;
		}
	}
	
	static void drawQuitDialog() {
		int x = MapScene.viewX;
		int y = MapScene.viewY;
		int w = 640;
		int h = 360;
		RenderCache.queueRect(x, y, w, h, true, (byte)0, 5975579, 10700);
		RenderCache.queueString("确定要退出", x + w / 2, y + 110, (byte)3, 16777215, 10700);
		RenderCache.queueString("游戏吗？", x + w / 2, y + 140, (byte)3, 16777215, 10700);
		RenderCache.queueString("是", x + 3, y + h - 3, (byte)2, 16777215, 10700);
		RenderCache.queueString("否", x + w - 3, y + h - 3, (byte)8, 16777215, 10700);
	}
	
	static void handleQuitKey(int key) {
		switch (key) {
			case -7:
				// Back returns to state 2; confirm quits through GMIDlet.quit.
				GameCanvas.setState((byte)2);
				break;
			case -6:
			case -5:
				GMIDlet.quit();
				break;
		}
	}
    static  int animStep;
	 static void drawItemDetail() {
        int sx = MapScene.viewX + 261;
        int sy = MapScene.viewY + 98;
        
        // Four rows from firstVisible; each filled row shows the name of skillDefs[bagSlots[i]],
        // so bagSlots here holds skill ids, not itemList positions.
        int size = bagSlots.length;
      RenderCache.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)8, (byte)0, 10500);
     RenderCache.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)2, (byte)1, 10500);
     RenderCache.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)6, (byte)2, 10500);
     RenderCache.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)0, (byte)3, 10500);
          RenderCache.queueImage(9, 60, sx+17, sy, (byte)0, (byte)0, 10500);
          RenderCache.queueImage(9, 25, sx+17+20, sy, (byte)0, (byte)0, 10500);
        for (int i = 0; i < 4; ++i) {
          
            int bagIndex = i+firstVisible;
            
           RenderCache.queueImage(9, 19, sx+9+20, sy+21+i*20, (byte)0, (byte)0, 10500);
        	
            if (bagIndex < size) {
            boolean selected = (bagIndex == selectedIndex);
             RenderCache.queueImage(9, 8, sx+59+13+4+selectedIndex*23, sy+40+4+selectedIndex*18, (byte)2, (byte)0,10600);
            
            Skill skill=GameEngine.skillDefs[bagSlots[bagIndex]];
            short mpCost = skill.mpCost;
            // The selected row's name colour differs from the others.
            RenderCache.queueString(copyString(skill.name), sx+60, sy+i*20+20, (byte)3, selected?255:0xFF0000, 10500);
          
           RenderCache.queueNumber(mpCost, 9, 31, sx+65, sy+9-4, 10, 1, (byte)7, 10500);
           RenderCache.queueImageRegion(9, 31, sx+66, sy+9, 61, 0, 4, 7, (byte)2, (byte)0, 10500);
        RenderCache.queueNumber(GameEngine.roles[selectedIndex2].mp , 9, 31, sx+87, sy+9, 10, 0, (byte)8, 10500);
              RenderCache.queueImage(9, 26, sx+44-29, sy+128-21-9, (byte)0, (byte)0, 10500);
              RenderCache.queueImage(9, 26, sx+85-29, sy+128-21-9, (byte)0, (byte)1, 10500);
            }
        }
        
       
	}
	static  void drawBattleSkillPanel() {
	    int x = MapScene.viewX + offsetX;
	    int y = MapScene.viewY+offsetY;
	    drawMainFrame(x, y, 10500);
	    // Battle skill panel: frame, title cell 1 of image 52, the three-row list of the acting
	    // fighter, arrows.
	    RenderCache.queueImageGrid(9, 52, x+180-23, y+11, 1, 3, 0, 1, (byte)0, (byte)0, 10500);
	    drawSkillList(x, y, hoverIndex);
	    drawArrows(-1, -1);
	}
	 static  String copyString(String source) {
	        // Hands back a String covering all of source for queueString.
	        return source.substring(0, source.length());
	    }
	static void handleBattleSkillTouch(int x, int y) {
	    BattleUnit unit = BattleScene.fighters[BattleScene.actorIndex];
	    // Three rows per page, as in touchSkillList, but for the acting fighter in battle.
	    int visible = gridIndex / 3; 
	    int count = unit.battleSkills.length;
	    int[] region = { 157, 132, 303, 90 };
	    int cIndex;
	    if (RenderCache.containsPoint(region, x, y)) {
	        cIndex = RenderCache.cellIndexAt(region, x, y, 303, 31);
	        if (gridIndex % 3 == cIndex) {
	            // A second tap on the highlighted row goes to the two-argument moveSelection with
	            // -5, which only refreshes the text.
	            moveSelection(unit, -5);
	        } else if (cIndex + visible * 3 < count) {
	            gridIndex = cIndex + visible * 3;
	            showLinkedSkillDetail();
	        }
	        return;
	    } else {
	        int[] upArea = { 468, 132, 24, 90 };
	        if (RenderCache.containsPoint(upArea, x, y)) {
	            if (RenderCache.cellIndexAt(upArea, x, y, 24, 45) == 0) {
	                // Scroll buttons move one 3-row page, clamped to 0 and to count - 1 so
	                // gridIndex stays inside battleSkills.
	                gridIndex = Math.max(0, gridIndex - 3);
	                showLinkedSkillDetail();
	            } else {
	                gridIndex = Math.min(count - 1, gridIndex + 3);
	                showLinkedSkillDetail();
	            }
	        }
	    }
	    GameCanvas.handleFourButtonTouch(x, y);
	}
	
	static void moveSelection(BattleUnit unit, int key) {
	    // The -2/-1 keys stop at the first and last skill instead of wrapping; other keys only
	    // refresh the text.
	    int totalSlots = unit.battleSkills.length;
	    int step = 1;
	    switch (key) {
	        case -2:
	            gridIndex = (gridIndex == totalSlots - 1) ? totalSlots - 1 : (gridIndex + step);
	            break;
	        case -1:
	            gridIndex = (gridIndex == 0) ? 0 : (gridIndex - step);
	            break;
	    }
	    showLinkedSkillDetail();
	}
	
	static String[] buildCostText(Skill s) {
	    String first = s.info;
	    // A skill without info text gives null.
	    if (first == null) {
	        return null;
	    }
	    String desc = buildCostSummary(s);
	    // The info and cost text are joined and split every baseStyle (9) characters.
	    return GameCanvas.splitString(first +desc, baseStyle);
	}


	private static String getNullText(Skill s) {
	    return null;
	}

	private static String buildCostSummary(Skill s) {
	    // Each non-zero cost is appended with its unit: hpCost 0, mpCost 20, rageCost 5 gives the
	    // prefix, then 20 with the magic unit and 5 with the rage unit.
	    String summary = "消耗";
	    if (s.hpCost != 0) {
	        summary += s.hpCost + "点生命";
	    }
	    if (s.mpCost != 0) {
	        summary += s.mpCost + "点魔法";
	    }
	    if (s.rageCost != 0) {
	        summary += s.rageCost + "点怒气";
	    }
	    return summary;
	}
	  static  void drawShopFrame(int x, int y) {
	        RenderCache.queueImage(9, 61, x, y, (byte)0, (byte)0, 10500);
	        RenderCache.queueImage(9, 61, x + 70, y, (byte)0, (byte)1, 10500);


	        RenderCache.queueImage(9, 62, x - 10, y + 27, (byte)0, (byte)0, 10500);
	        RenderCache.queueImage(9, 62, x + 110, y + 27, (byte)0, (byte)1, 10500);
	        RenderCache.queueImage(9, 54, x + 30, y + 27, (byte)0, (byte)0, 10500);
	        RenderCache.queueImage(9, 64, x + 20, y + 47, (byte)0, (byte)1, 10500);
	        
	        RenderCache.queueImage(9, 64, x -10, y + 47, (byte)0, (byte)0, 10500);
	        RenderCache.queueImage(9, 64, x +79, y + 47, (byte)0, (byte)1, 10500);
	        

	        RenderCache.queueImage(9, 62, x -10, y + 174, (byte)0, (byte)2, 10500);
	        RenderCache.queueImage(9, 62, x + 110, y + 174, (byte)0, (byte)3, 10500);
	        RenderCache.queueImage(9, 54, x + 30, y + 174, (byte)0, (byte)2, 10500);
	        // The middle box is left out while BattleScene.state is 9 or 5.
	        if (BattleScene.state != 9 && BattleScene.state != 5) {
	        RenderCache.queueRect(x, y + 130, 134, 37, true, (byte)0, 7292213, 10500);
	        RenderCache.queueFrame(9, 12, x, y + 130, 135, 38, true, 14004572, 10500);
	        }
	        RenderCache.queueImage(9, 46, x + 80, y + 32, (byte)0, (byte)1, 10500);
	        y += 7;
	        RenderCache.queueImageRegion(9, 16, x - 5, y + 165, 0, 0, 41, 19, (byte)0, (byte)1, 10500);
	        RenderCache.queueImageRegion(9, 17, x +2, y + 167, 0, 0, 26, 13, (byte)0, (byte)0, 10500);
	        RenderCache.queueImageRegion(9, 16, x + 105, y + 165, 0, 0, 41, 19, (byte)0, (byte)0, 10500);
	        RenderCache.queueImageRegion(9, 17, x + 113, y + 168, 26, 0, 26, 13, (byte)0, (byte)0, 10500);
	    }
	  static void drawItemPanel() {
	        // Item panel of a battle: arrows, frame, title cell 2, money, the tab's panel and the
	        // 8-column grid.
	        int x = MapScene.viewX + offsetX;
	        int y = MapScene.viewY+offsetY;
	     
	        drawArrows(-1, -1);
	        drawMainFrame(x, y, 10500);
	        RenderCache.queueImageGrid(9, 52, x+180-23, y+11, 1, 3, 0, 2, (byte)0, (byte)0, 10500);
	        
	        drawBottomBar(x+270, y+38, 10510);
	      
	        drawPanel(x, y, activePage);
	        int bagX = x + 25;
	        int bagY = y + 67;
	        drawBagGrid(bagX, bagY);
	    }
	// 24 cells per page, 6 per row
	static void drawItemGrid(int x, int y) {
	        
	        BattleUnit hero =GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
	        // Each cell is 21 pixels across and 24 down; with gridIndex 30 the page is 24..47.
	        int currentPage = gridIndex / 24;
	        int itemCount = bagSlots.length;
	        
	        for (int idx = currentPage * 24; idx < (currentPage * 24) + 24; ++idx) {
	            if (idx < itemCount) {
	                short itemId = GameEngine.itemIndexOf(((short[])itemList.elementAt(bagSlots[idx]))[1]);
	                short itemInstance = GameEngine.itemIndexOf(itemId);
	                short itemRarity =GameEngine.countOf(GameEngine.itemKindOf(itemId), itemInstance);
	                
	                Item itemData =GameEngine.itemDefs[itemId];
	                int color = itemData.icon;
	                int itemX = x + idx % 6 * 21;
	                int itemY = y + idx % 24 / 6 * 24;
	                drawGridCell(color, itemX, itemY, 10510);
	                RenderCache.queueNumber(itemRarity, 9, 11, itemX + 12 + 6, y + 16 + idx % 24 / 6 * 24, 10, 1, (byte)8, 10520);
	                
	                // The selected cell also shows its price above the grid and its info box.
	                if (idx == gridIndex) {
	               RenderCache.queueNumber(GameEngine.itemDefs[itemInstance].price, 9, 10, x+20*5+5, y-22, 10, 1, (byte)4, 10500);
	                 drawItemInfo(GameEngine.itemDefs[itemInstance], y + 18 + gridIndex % 24 / 6 * 24, 10600);
	                }
	            }
	        }
	        
	    }
	 
	 
	static void moveGridCursor(int key) {
	        int total = bagSlots.length;
	        int cols = 8;
	        int rows = 4;
	        // 8 by 4 cells on one page; both confirm keys and back reset the cursor to 0 without
	        // refreshing.
	        switch (key) {
	            case -7: {
	                gridIndex = 0;
	                break;
	            }
	            case -5: {}
	            case -6: {
	                gridIndex = 0;
	                break;
	            }
	            case -4: {
	                // Right from cell 31 wraps to 0, left from 0 to 31; moves refresh the text.
	                gridIndex = (gridIndex == cols * rows - 1) ? 0 : (gridIndex + 1);
	                updateDetail();
	                break;
	            }
	            case -3: {
	                gridIndex = (gridIndex == 0) ? (cols * rows - 1) : (gridIndex - 1);
	                updateDetail();
	                break;
	            }
	            case -2: {
	                gridIndex = ((cols * rows - 1) - gridIndex < cols) ? (gridIndex % cols) : (gridIndex + cols);
	                updateDetail();
	                break;
	            }
	            case -1: {
	                gridIndex = (gridIndex < cols) ? (gridIndex + cols * (rows - 1)) : (gridIndex - cols);
	                updateDetail();
	                break;
	            }
	        }
	    }
	 static  void drawEquipPanel() {
	        // Same layout as drawItemPanel with title cell 0.
	        int x = MapScene.viewX + offsetX;
	        int y = MapScene.viewY+offsetY;
	     
	        drawArrows(-1, -1);
	        drawMainFrame(x, y, 10500);
	        RenderCache.queueImageGrid(9, 52, x+180-23, y+11, 1, 3, 0, 0, (byte)0, (byte)0, 10500);
	        drawBottomBar(x+270, y+38, 10510);
	      
	        drawPanel(x, y, activePage);
	        int bagX = x + 25;
	        int bagY = y + 67;
	        drawBagGrid(bagX, bagY);
	      } 
	    static void moveGridCursorKey(int key) {
	        int total = bagSlots.length;
	        int pages = 1;
	        int cols = 8;
	        int rows = 4;
	        switch (key) {
	            case -4:
	                gridIndex = (gridIndex == cols * rows * pages - 1) ? 0 : (gridIndex + 1);
	                updateDetail();
	                break;
	            case -3:
	                gridIndex = (gridIndex == 0) ? (cols * rows * pages - 1) : (gridIndex - 1);
	                updateDetail();
	                break;
	            case -2:
	                // Same 8x4 wrap as moveGridCursor: the product cols * rows * pages is
	                // 32, so 31 + Right wraps to 0 and 0 + Left wraps to 31.
	                gridIndex = ((cols * rows * pages - 1) - gridIndex < cols) ? (gridIndex % cols) : (gridIndex + cols);
	                updateDetail();
	                break;
	            case -1:
	                gridIndex = (gridIndex < cols) ? (gridIndex + cols * (rows * pages - 1)) : (gridIndex - cols);
	                updateDetail();
	                break;
	        }
	    }

	
	 
		static void doNothing() {

	    }
		static void handleItemTouch(int x, int y) {
	        // The same grid rectangle as the bag handlers; a second tap on the selected cell
	        // confirms.
	        int[] gridRect = { 165, 127, 301, 124 };
	        if (RenderCache.containsPoint(gridRect, x, y)) {
	            int cellIndex = RenderCache.cellIndexAt(gridRect, x, y, 39, 32);
	            if (gridIndex == cellIndex) {
	                handleItemKey(-5);
	            } else {
	                gridIndex = cellIndex;
	                showItemInfo(gridIndex);
	            }
	        }
	        GameCanvas.handleFourButtonTouch(x, y);
	    }

		static  void handleItemKey(int key) {
	         // Exchange screen keys: 10 by 4 cells with wrap, back to state 7, confirm trades item
	         // 33 for the equipment under the cursor.
	         int total = bagSlots.length;
	         int step = 1;
	         int columns = 10;
	         int rows = 4;
	         switch (key) {
	             case -11:
	             case -7:
	                 gridIndex = 0;
	                 GameCanvas.setState((byte)7);
	                 break;
	             case -6:
	             case -5: {
	                 if (gridIndex >= bagSlots.length) {
	                     break;
	                 }
	                 int sIndex = -1;
	                 short amount = 0;
	                 Item essenceItem = GameEngine.itemDefs[33];
	                 // Finds the first bag entry holding item 33 and its stack count; none found
	                 // leaves the count at 0.
	                 for (int i = 0; i < GameEngine.items.size(); ++i) {
	                     short[] equipslot = (short[])GameEngine.items.elementAt(i);
	                     if (GameEngine.packItem(0, 33) == equipslot[1]) {
	                    	 amount = equipslot[2];
	                         sIndex = i;
	                         break;
	                     }
	                 }
	                 short[] itemSlot = (short[])itemList.elementAt(bagSlots[gridIndex]);
	                 Equipment equipData =GameEngine.equipDefs[GameEngine.itemIndexOf(itemSlot[1])];
	                 int requiredAmount = 5;
	                 // Level 85 equipment costs 7 of item 33 instead of the default 5 (the refund of a
	                 // cleared game, GameCanvas.computeBonusExpSetup, counts the same).
	                 if (equipData.level == 85) {
	                	 requiredAmount = 7;
	                 }
	                 Vector<String> messages = new Vector<>();
	                 // Without enough, a notice lists the amount needed and the amount held and
	                 // nothing changes.
	                 if (amount < requiredAmount) {
	                     messages.addElement("需要： #" + essenceItem.gradeChar() + essenceItem.name + " x " + requiredAmount + "#A");
	                     messages.addElement("已有： #" + essenceItem.gradeChar() + essenceItem.name + " x " + amount + "#A");
	                 } else {
	                     // Otherwise the stack is reduced by the requirement and one kind-1 item
	                     // with id equipData.weight is added.
	                     GameEngine.reduceStack(sIndex, requiredAmount);
	                     GameEngine.addItem(1, equipData.weight, 1, false);
	                     messages.addElement("兑换成功！");
	                     messages.addElement("获得： #" + equipData.gradeChar() + equipData.name + " x 1#A");
	                 }
	                 String[] messageArray = new String[messages.size()];
	                 messages.copyInto(messageArray);
	                 GameCanvas.showNotice(messageArray);
	                 break;
	             }
	             case -4:
	                 gridIndex = (gridIndex == columns * rows * step - 1) ? 0 : (gridIndex + 1);
	                 showItemInfo(gridIndex);
	                 break;
	             case -3:
	                 gridIndex = (gridIndex == 0) ? (columns * rows * step - 1) : (gridIndex - 1);
	                 showItemInfo(gridIndex);
	                 break;
	             case -2:
	                 gridIndex = ((columns * rows * step - 1) - gridIndex < columns) ? (gridIndex % columns) : (gridIndex + columns);
	                 showItemInfo(gridIndex);
	                 break;
	             case -1:
	                 gridIndex = (gridIndex < columns) ? (gridIndex + columns * (rows * step - 1)) : (gridIndex - columns);
	                 showItemInfo(gridIndex);
	                 break;
	         }
	     }
	    static void drawSaveSlots() {
	        int x = MapScene.viewX+offsetX;
	        int y = MapScene.viewY+offsetY;
	        // The progress bar grows by a tenth of its inner width per frame: step 3 draws 96 * 3
	        // / 10 = 28 pixels. After step 5 it stops and, when confirmPending is set, goes to
	        // state 7.
	        if (animating) {
	            int barWidth = 100;
	            int barHeight = 3;

	            RenderCache.queueRect(x + 180 - barWidth / 2, y +240-barHeight, barWidth, barHeight + 5, true, (byte)2, 12814395, 10500);
	            RenderCache.queueRect(x + 180- barWidth / 2 + 2, y +240-barHeight - 2, (barWidth - 4) * animStep / 10, 4, true, (byte)2, 4727552, 10500);
	            animStep++;
	            activeTab = 0;
	            if (animStep > 5) {
	                if (confirmPending) {
	                    GameCanvas.setState((byte)7);
	                }
	                animStep = 0;
	                animating = false;
	            }
	        }
	        drawRowPanelAt(x, y, 10500);
	        int panelW = 145 * 2;
	        int panelH = 33 * 2;
	        int panelX = x + 180 - panelW / 2;
	        int panelY = y + 52;
	        int spacing = 39*2;

	        // One rounded box per slot, 78 pixels apart; the active slot is filled dark with white
	        // text.
	        for (int page = 0; page < SaveManager.SLOT_COUNT; page++) {
	            boolean active = page == activeTab;
	            RenderCache.queueRoundRect(panelX, panelY + spacing * page + 15, panelW, panelH, 4, 4, true, (byte)0, active ? 0 : 14931361, 10500);
	            String pageLabel = SaveManager.slotNames[page];
	            for (int j = 0; j < 2; j++) {
	                // The four timestamp bytes are read as month, day, hour and minute.
	                String timestamp = SaveManager.slotTimestamps[page][0] + "月" + SaveManager.slotTimestamps[page][1] + "日" + SaveManager.slotTimestamps[page][2] + "时" + SaveManager.slotTimestamps[page][3] + "分";
	                if (SaveManager.slotPartyIds[page] != null) {
	                    RenderCache.queueString(SaveManager.slotNames[page], panelX + panelW / 2, panelY + 15 + spacing * page + 22 + 23, (byte)4, active ? 0xFFFFFF : 0, 10500);
	                    RenderCache.queueString(timestamp, panelX + 100, panelY + 15 + spacing * page + 15, (byte)4, active ? 0xFFFFFF : 0, 10500);
	                }
	            }

	            // A slot with month 0 shows the no-record text instead of a time.
	            if (SaveManager.slotTimestamps[page][0] != 0) {
	                for (int i = 0; i < SaveManager.slotPartyIds[page].length; i++) {
	                }
	                drawTimeString(SaveManager.slotTimestamps[page], panelX + 80, panelY + 68 + spacing * page, 10500, active);
	            } else {
	                RenderCache.queueString("无记录", panelX + panelW / 2, panelY + panelH / 2 + spacing * page + 20, (byte)4, active ? 0xFFFFFF : 0, 10500);
	            }
	        }
	        drawArrows(-1, -1);
	    }

	    static void handleSaveSlotTouch(int x, int y) {
	        // Two fixed slot rectangles; tapping the active slot sends -5 through
	        // GameCanvas.keyPressed, so it reaches whichever handler the current state uses.
	        int[][] rects = {
	            {175, 127, 290, 33*2},
	            {175, 205, 290, 33*2}
	        };
	        for (int i = 0; i < rects.length; i++) {
	            if (RenderCache.containsPoint(rects[i], x, y)) {
	                if (activeTab == i) {
	               
	                    GameCanvas.instance.keyPressed(-5);
	                }
	                activeTab = i;
	                return;
	            }
	        }
	        GameCanvas.handleFourButtonTouch(x, y);
	    }
		  
	    static void handleSaveCommand(int key, boolean isSave) {
	        switch (key) {
	            case -7:
	                activeTab = 0;
	                GameCanvas.setState(GameCanvas.previousState);
	                break;
	            case -6:
	                
	            case -5:
	                
	            	 if (isSave) {
	                  // Saving calls SaveManager.performSlotAction for the active slot with steps
	                  // 0..8, showing a tip for each one that returns true.
	                  for (int slot = 0; slot < 9; slot++) {
	                     
	                      if (SaveManager.performSlotAction(activeTab, slot)) {
	                    	 
	                           String[] msg= {"保存成功"};
	                          GameCanvas.showTip(msg);
	                      }
	                  }
	                }else {
	                     // A slot whose day byte is 0 holds no save, so loading shows a tip and
	                     // returns.
	                     if (SaveManager.slotTimestamps[activeTab][1] == 0) {
	                    
	                         String[] msg={"没有存档"};
	                         
	                         GameCanvas.showTip(msg);
	                         // back to the title or, in a game, to the system menu that opened the list
	                         GameCanvas.setState(GameCanvas.previousState);
	                         break;
	                     }
	                     // Loading records the slot, restarts the game, schedules state 4 and
	                     // shows state 1; justLoaded lets later code know a load just happened.
	                     GameEngine.pendingLoadSlot = (byte)activeTab;
	                     GameEngine.instance.restartGame();
	                     
	                     GameEngine.instance.scheduleState((byte)4);
	                     GameCanvas.setState((byte)1);
	                     GameEngine.justLoaded = true;
	                    
	                    activeTab = 0;
	                 }
	                
	                break;
	                
	            case -2:
	                // Up and down cycle through SaveManager.SLOT_COUNT slots; adding SLOT_COUNT - 1
	                // steps backward without producing a negative remainder.
	                activeTab = (activeTab + 1) % SaveManager.SLOT_COUNT;
	                break;
	                
	            case -1:
	                activeTab = (activeTab + SaveManager.SLOT_COUNT - 1) % SaveManager.SLOT_COUNT;
	                break;
	        }
	    }

		static void drawTimeString(byte[] time, int x, int y,  int dstW, boolean black) {
	          // Each value becomes two digits with separator codes between them: time {3, 7, 14,
	          // 5} gives 0, 3, 11, 0, 7, -1, 1, 4, 10, 0, 5.
	          int[] nums = {
	                   time[0] / 10,
	                   time[0] % 10,
	                  11,
	                  time[1] / 10,
	                  time[1] % 10,
	                  -1,
	                   time[2] / 10,
	                   time[2] % 10,
	                  10,
	                   time[3] / 10,
	                   time[3] % 10
	           };
	          for (int i = 0; i < nums.length; i++) {
	               if (nums[i] < 0) {}
	          }
	      }
	 
	    
	    
	  /**
	   * Percentage applied to prices by getItemPrice: 100 means full price; openItemList sets it
	   * for buying and loadItem sets 50 for selling.
	   */
	  static  int gaugeMax = 100;
		static int getItemPrice(short[] entry) {
			byte kind=GameEngine.itemKindOf(entry[1]);
			short id=GameEngine.itemIndexOf(entry[1]);
	        GameEngine.itemOf(entry);
	       switch (kind) {
	            case 0: {
	                // Price 120 with gaugeMax 50 gives 120 * 50 / 100 = 60; kinds other than 0 and
	                // 1 cost 0.
	                return GameEngine.itemDefs[id].price*gaugeMax/100;
	            }
	            case 1: {
	                return GameEngine.equipDefs[id].price*gaugeMax/100;
	            }
	            default: {
	                return 0;
	            }
	        }
	    }
	    static byte getItemValueByte(short[] entry) {
	    	 byte kind=GameEngine.itemKindOf(entry[1]);
	    	short id=GameEngine.itemIndexOf(entry[1]);
	    	 switch (kind) {
	             case 0: {
	                 // The cast keeps the low 8 bits: a price of 300 gives 44.
	                 return (byte)GameEngine.itemDefs[id].price;
	             }
	             case 1: {
	                 return (byte)GameEngine.equipDefs[id].price;
	             }
	             default: {
	                 return 0;
	             }
	         }
	     }
	  
	  static void openItemList(int kind,short [] items,int gauge ) {
	    	
	         Vector entries = new Vector();
	         // gauge becomes the price percentage for this shop.
	         gaugeMax=gauge;
	         short slots[]=new short[items.length];
	         for (int i = 0; i < items.length; i++) {
	        	 entries.addElement( GameEngine.newItemEntry(kind, items[i], 1));
	        	 // Each created entry is indexed by its position, so bagSlots maps one-to-one onto
	        	 // entries.
	        	 slots[i]=(short)i;
			}
	       
	         // Spawns the rising sparkles drawn behind the buy list.
	         initBullets(MapScene.viewX+32, MapScene.viewY+147, 170, 30);
	         setItems(entries, slots,  true);
	         // In a battle the current state is kept; otherwise the list opens as state 53.
	         if(!GameEngine.inBattle) {
	         GameCanvas.setState((byte) 53);
	         }
	       
	    }
	  static void openItemListWithIds(int kind,short [] items ,short [] itemIds,int gauge ) {
		  Vector entries = new Vector();
	         gaugeMax=gauge;
	         short slots[]=new short[items.length];
	         for (int i = 0; i < items.length; i++) {
	        	 entries.addElement( GameEngine.newItemEntry(kind, items[i], 1));
	        	 slots[i]=(short)i;
			}
	         setItems(entries, slots,  true);
	         // Here the state stays as it is inside a shop; elsewhere the list opens as state 53.
	         if(!GameEngine.inShop) {
	         GameCanvas.setState((byte) 53);
	         }
	       
	    }

    /**
     * Quantity ceiling of the quantity boxes: the price from selectItem or selectIndex when
     * buying, the stack count when selling.
     */
    static int costValue;
    /**
     * Unit price from getItemPrice.
     */
    static int buyCount;

    /**
     * Total of the box: unit price times quantity, recomputed after every change.
     */
    static int levelValue;

    /**
     * Set for the last row of the buy list; while set the confirm key does not buy.
     */
    static boolean activeFlag;

    /**
     * Scroll offset in pixels of drawScrollList and drawCharList, clamped to 0..content height
     * minus view height.
     */
    static int scrollPos;


    /**
     * Row (0..2) of the buy list cursor.
     */
    static int bufferSize;

    /**
     * Column (0..6) of the buy list cursor.
     */
    static int colIndex;

    static final byte FIRST_CATEGORY = 0;
    static final byte LAST_CATEGORY = 5;

    static String[] helpLines;
    static String[] aboutLines;

    static void drawItemListDialog() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        // Buy list: frame, title, a 14-cell grid of 7 columns, a 7-cell row below it, then the
        // entries through drawItemGrid with pageType 3.
        drawMainFrame(x, y, 10500);

        RenderCache.queueImage(9, 59, x + 49, y + 10, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 10, x + 12, y + 30, (byte) 0, (byte) 0, 10500);

        RenderCache.queueRect(x + 8, y + 34, 158, 47, true, (byte) 0, 0x446D99, 10500);

        RenderCache.queueRect(x + 8, y + 34, 158, 47, false, (byte) 0, 0x2E1B0F, 10500);

        RenderCache.queueRect(x + 9, y + 35, 157, 45, false, (byte) 0, 0xEAE7D9, 10500);

        drawGridDots(x + 12, y + 37, 22, 23, 7 * 2, 7, 10500);

        RenderCache.queueRect(x + 8, y + 89, 158, 25, true, (byte) 0, 0x446D99, 10500);

        RenderCache.queueRect(x + 8, y + 89, 158, 25, false, (byte) 0, 0x2E1B0F, 10500);

        RenderCache.queueRect(x + 9, y + 90, 158, 23, false, (byte) 0, 0xEAE7D9, 10500);

        drawGridDots(x + 12, y + 92, 22, 23, 7, 7, 10500);

        RenderCache.queueRect(x + 10, y + 125, 157, 48, true, (byte) 0, 0x446D99, 10500);

        int length = bagSlots.length;

        drawItemGrid(x + 95, y + 36, 3, 6, 2, 5, 3, dirty);

        drawArrows(-1, -1);

        drawTopButtons();
    }

    static void updateDetail() {
        // A cursor past the list clears the text.
        if (gridIndex >= bagSlots.length) {
            detailLines = new String[0];
            return;
        }

        short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);

        // Only consumables (kind 0) rebuild the text; for other kinds detailLines keeps its
        // previous lines.
        switch (GameEngine.itemKindOf(entry[1])) {

            case 0: 
                buildDetailLines(entry);
                break;
        }
    }

    static void buildDetailLines(short[] entry) {
        Prop prop = GameEngine.itemDefs[GameEngine.itemIndexOf(entry[1])];

        Vector vector = new Vector();
        vector.addElement(prop.name);

        // Items that are not bound get an extra line after the name.
        if (!prop.bound) {
            vector.addElement("不消耗出手");
        }
        vector.addElement(prop.categoryName());
        vector.addElement(prop.description);

        detailLines = new String[vector.size()];

        vector.copyInto(detailLines);
    }

    static void handleMoveKey(int key) {
        
        int length = bagSlots.length;

        int columns = 7;

        int rows = 3;

        switch (key) {
            case -1:
                // Rows wrap over 0..2 and columns over 0..6; each move refreshes the text.
                if (bufferSize > 0) {
                    bufferSize--;
                } else {
                    bufferSize = rows - 1;
                }
                updateDetail();
                break;
            case -2:
                if (bufferSize < rows - 1) {
                    bufferSize++;
                } else {
                    bufferSize = 0;
                }
                updateDetail();
                break;
            case -3: 
                if (colIndex > 0) {
                    colIndex--;
                } else {
                    colIndex = columns - 1;
                }
                updateDetail();
                break;
            case -4: 
                if (colIndex < columns - 1) {
                    colIndex++;
                } else {
                    colIndex = 0;
                }
                updateDetail();
                break;
            case -6: 
            case -5:
                // A cell with no entry (findSlotIndex -1) ignores the confirm key.
                if (length > 0 && findSlotIndex(bufferSize, colIndex, bagSlots.length) != -1) {
                    selectedIndex = findSlotIndex(bufferSize, colIndex, bagSlots.length);
                    // Entries in the first two rows are opened with activeFlag cleared, and those in
                    // the last row with it set. Only a cleared flag lets the confirm key buy.
                    selectIndex(bagSlots[selectedIndex], bufferSize > 1);
                }
                break;

            case -7:
                // Back resets the buy cursor and returns to state 7.
                bufferSize = 0;
                colIndex = 0;
                GameCanvas.setState((byte) 7);
                break;
        }
    }

    static void selectItem(int index) {
        // The quantity starts at 1 and the total at one unit price.
        bonusValue = 1;
        costValue = 1;

        short[] entry = (short[]) itemList.elementAt(index);
        Item item = GameEngine.itemOf(entry);
        System.out.println("buy name = " + item.name);

        buyCount = getItemPrice(entry);
        
        System.out.println("price = " + buyCount);
        
        // item.price becomes the quantity ceiling of the box.
        costValue = item.price;
        
        levelValue = bonusValue * buyCount;
        
        GameCanvas.setState((byte) 54);
    }

    static int countItems(short[] slots, boolean flag) {
        // Counts the entries that pass isConsumable when flag is false, or isEquipment when flag
        // is true.
        int total = 0;
        for (int idx = 0; idx < slots.length; idx++) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[idx]);

            if (!flag) {
                if (isConsumable(GameEngine.itemOf(entry), flag)) {
                    total++;
                }
            } else if (isEquipment((Equipment) GameEngine.itemOf(entry), flag)) {
                total++;
            }
        }
        return total;
    }

    static int findSlotIndex(int row, int col, int total) {
        int index = -1;

        int columns = 7;

        int rows = 3;

        // The matching entries form the last row of the buy grid; filled is how many there are.
        int filled = countItems(bagSlots, dirty);

        // the first two rows map row by row; the last row holds the counted entries at the end of the list
        if (row < rows - 1) {
            // Example with 10 entries of which 3 match: row 0, column 5 maps to 5; row 1, column 0
            // would be 7, past the 7 plain entries, so -1; row 2, column 1 maps to 10 - 3 + 1 = 8.
            boolean uncounted = row * columns + col <= total - 1 - filled;
            if (uncounted) {
                index = row * columns + col;
            }
        } else if (col <= filled - 1) {
            index = total - filled + col;
        }

        return index;
    }

    static void selectIndex(int index, boolean flag) {
        bonusValue = 1;
        costValue = 1;

        short[] entry = (short[]) itemList.elementAt(index);
        Item item = GameEngine.itemOf(entry);
        // the quantity box (drawCursor) is titled with detailLines[0]
        detailLines = new String[] {item.name};

        buyCount = getItemPrice(entry);
        costValue = item.price;
        levelValue = bonusValue * buyCount;
        activeFlag = flag;

        // While GameEngine.inputFocus is set the state is left as it is.
        if (!GameEngine.inputFocus) {
            GameCanvas.setState((byte) 54);
        }
    }

    static void drawCursor() {
        int x = MapScene.viewX + offsetX + 180;
        int y = MapScene.viewY + offsetY;
        // The box is titled with the entry at bagSlots[selectedIndex], which selectIndex just
        // loaded.
        short[] entry = (short[]) itemList.elementAt(bagSlots[selectedIndex]);
        GameEngine.itemOf(entry);

        drawDialogBox(x, y + 62, GameEngine.itemKindOf(entry[1]), selectedIndex, bonusValue, levelValue, true);
    }

    static void onClick(int x, int y) {
        // Two 53-pixel halves: the left one lowers the quantity (-3) and the right one raises it
        // (-4).
        int[] bounds = new int[]{267, 147, 106, 36};
        if (RenderCache.containsPoint(bounds, x, y)) {
            if (RenderCache.cellIndexAt(bounds, x, y, 53, 36) == 0) {
                onQuantityKey(-3);
            } else {
                onQuantityKey(-4);
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void onQuantityKey(int key) {
        switch (key) {
            case -1:
                // Up adds 10 while that stays below costValue - 10; otherwise it jumps
                // to costValue. The right key stops at costValue.
                if (bonusValue < costValue - 10) {
                    bonusValue += 10;
                } else {
                    bonusValue = costValue;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -2:
                // -2 takes 10 off, stopping at 1.
                if (bonusValue > 10) {
                    bonusValue -= 10;
                } else {
                    bonusValue = 1;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -3:
                // Left and right change the quantity by one within 1..costValue.
                if (bonusValue > 1) {
                    bonusValue--;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -4: 
                if (bonusValue < costValue) {
                    bonusValue++;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -6:
            case -5:
                // Buying checks money against the total, then bag space, and only then adds the
                // items and charges the total.
                if (!activeFlag) {
                    if (GameEngine.money < levelValue) 
                    {
                        showNoGold();
                        break;
                    }
                    short[] entry = (short[]) itemList.elementAt(bagSlots[selectedIndex]);
                    byte stype = GameEngine.itemKindOf(entry[1]);
                    short stag = GameEngine.itemIndexOf(entry[1]);
                    if (GameEngine.hasSpace(stype, stag, bonusValue)) {
                        GameEngine.addItem(stype, stag, bonusValue, true);
                        GameEngine.money -= levelValue;
                        GameCanvas.showTip(new String[]{
                            "失去金钱" + levelValue + "两",
                            "得到" + GameEngine.getDef(stype, stag).name + "x" + bonusValue
                        });
                    }
                }
            // Both confirm keys fall through here, so the box closes after every confirm, whether
            // or not anything was bought.
            case -7:
                GameCanvas.setState(GameCanvas.previousState);
        }
    }

    /**
     * Tip for a purchase the money does not cover.
     */
    static void showNoGold() {
        GameCanvas.showTip(new String[]{
            "金钱不足！", "在商城中可购买"
        });
    }

    /**
     * Tip with the same layout for a missing stat resource.
     */
    static void showNoStamina() {
        GameCanvas.showTip(new String[]{
            "潜能点不足！", "在商城中可购买"
        });
    }

    static void openCategory(int category, int max) {
        activePage = category;
        gaugeMax = max;
        // the sell list's grid (drawCategoryPanel) is the buy list's, whose bullets openItemList sets up
        initBullets(MapScene.viewX + 32, MapScene.viewY + 147, 170, 30);
        // The sell list shows the bag items of the given category plus the artifacts, and opens as
        // state 52.
        setItems(GameEngine.items, GameEngine.findItemIndices(activePage), true);
        setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), true);
        GameCanvas.setState((byte) 52);
    }

    static void drawCategoryPanel() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;

        drawMainFrame(x, y, 10500);

        // Tab frame 6 sits at the top right of the sell list.
        drawTab(6, x + 360 - 50, y, false);

        int panelX = x + 95;
        int panelY = y + 36;

        drawItemGrid(panelX, panelY, 3, 6, 2, 5, 3, dirty);

        // The left arrow is hidden on category 0.
        drawArrows((activePage == 0) ? 1 : -1, 0);

        drawTopButtons();
    }

    static void onListKey(int key) {
        int length = bagSlots.length;

        switch (key) {
            case -2:
                // Five rows are visible: with selectedIndex 4 and firstVisible 0, moving down to 5
                // sets firstVisible to 1.
                if (selectedIndex < length - 1) {
                    selectedIndex++;
                }
                if (selectedIndex >= firstVisible + 5 - 0) {
                    firstVisible = selectedIndex - 5 + 1;
                }
                updateDetail();
                break;
            case -1:
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                if (selectedIndex < firstVisible) {
                    firstVisible = selectedIndex;
                }
                updateDetail();
                break;
            case -6:
            case -5:
                // Confirm on a non-empty list loads the entry into the sell box.
                if (length > 0) {
                    loadItem(bagSlots[selectedIndex]);
                    // the sell quantity box (state 58) sells the entry at gridIndex
                    gridIndex = selectedIndex;
                    GameCanvas.setState((byte) 58);
                }
                break;
            case -7:
                // the sell list is opened by a script on the map, as the buy list (state 53) is
                GameCanvas.setState((byte) 7);
        }
    }

    static void loadItem(int index) {
        short[] entry = (short[]) itemList.elementAt(index);
        // the sell box (drawDetailPanel) is titled with detailLines[0]
        detailLines = new String[] {GameEngine.itemOf(entry).name};
        // Selling pays half price; the quantity ceiling is the stack count.
        gaugeMax = 50;
        buyCount = getItemPrice(entry);
        bonusValue = 1;
        costValue = entry[2];
        levelValue = bonusValue * buyCount;
    }

    static void drawDetailPanel() {
        int x = MapScene.viewX + offsetX + 180;
        int y = MapScene.viewY + offsetY;
        // The sell box reads the entry at gridIndex, which onListKey sets before opening it.
        short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
        GameEngine.itemOf(entry);

        drawDialogBox(x, y + 62, (byte) activePage, gridIndex, bonusValue, levelValue, false);
    }

    static void onTouch(int x, int y) {
        // Two 53-pixel halves: left lowers (-2), right raises (-1).
        int[] bounds = new int[]{267, 147, 106, 36};
        
        if (RenderCache.containsPoint(bounds, x, y)) {
            if (RenderCache.cellIndexAt(bounds, x, y, 53, 36) == 0) {
                onAction(-2);
            } else {
                onAction(-1);
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void onAction(int key) {
        switch (key) {
            case -2: 
                // Unlike the buy box, single steps wrap: 1 goes to the maximum and the maximum
                // back to 1. The ±10 keys clamp.
                if (bonusValue == 1) {
                    bonusValue = costValue;
                } else {
                    bonusValue--;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -1: 
                if (bonusValue == costValue) {
                    bonusValue = 1;
                } else {
                    bonusValue++;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -3:
                if (bonusValue > 10) {
                    bonusValue -= 10;
                } else {
                    bonusValue = 1;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -4:
                if (bonusValue < costValue - 10) {
                    bonusValue += 10;
                } else {
                    bonusValue = costValue;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -6:
            case -5:
                short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
                // Selling removes the chosen quantity, rebuilds the list that opened the box and
                // then pays levelValue: unit price 40 times 3 gives 120.
                GameEngine.reduceStack(bagSlots[gridIndex], bonusValue);

                switch (GameCanvas.previousState) {
                    case 63:
                        // From the bag popup (63) the equipment lists are rebuilt with force and
                        // the grid reopens on state 70.
                        setItems(GameEngine.items, GameEngine.findItemsNotAt(iconOrder[activePage], (byte) 17), true);
                        setExtraItems(GameEngine.items, GameEngine.findKindOneItems(new byte[]{17}), true);
                        showItemInfo(gridIndex);
                        GameCanvas.setState((byte) 70);
                        break;
                    case 61:
                        switch (activePage) {
                            case 1:
                                setItems(GameEngine.items, GameEngine.findMatchingItems((byte) 0, Prop.VALID_KINDS_A), false);
                                updateDetail();
                                GameCanvas.setState((byte) 60);
                                break;
                            case 2:
                                setItems(GameEngine.items, GameEngine.findMatchingItems((byte) 0, Prop.VALID_KINDS_C), true);
                                updateDetail();
                                GameCanvas.setState((byte) 83);
                                break;
                        }
                        break;
                    case 52:
                        // From the sell list (52) the list is reopened at half price for the same
                        // category.
                        openCategory(activePage, 50);
                }
                GameEngine.addMoney(levelValue);
                break;

            case -7:
                switch (GameCanvas.previousState) {
                    case 63:
                        GameCanvas.setState((byte) 70);
                        break;
                    case 61:
                        switch (activePage) {
                            case 1:
                                GameCanvas.setState((byte) 60);
                                break;
                            case 2:
                                GameCanvas.setState((byte) 83);
                                break;
                        }
                        break;
                    case 52:
                        GameCanvas.setState((byte) 52);
                }
        }
    }

    static void onScrollClick(int x, int y) {
        int[] bounds = new int[]{265, 180, 80, 55};
        if (RenderCache.containsPoint(bounds, x, y)) {
            // Each 10 pixels is one step of 12: a tap at x 300 gives 35 / 10 * 12 = 36, then
            // clamped to 0..84.
            Music.setVolume((x - bounds[0]) / 10 * 12);
            Music.volume = Math.max(Math.min(Music.volume, 84), 0);
        }
        if (RenderCache.containsPoint(GameCanvas.buttonRects[3], x, y)) {
            GameCanvas.instance.keyPressed(-7);
        }
    }

    static void onScrollKey(int key) {
        switch (key) {
            case -6:
            case -5:
                GameCanvas.setState(GameCanvas.previousState);
                break;
            case -7:
                GameCanvas.setState(GameCanvas.previousState);
                break;
            case -3: 
                Music.setVolume(Music.volume - 12);
                break;
            case -4: 
                Music.setVolume(Music.volume + 12);
        }
        // Runs after every key, keeping the volume within 0..84.
        Music.volume = Math.max(Math.min(Music.volume, 84), 0);
    }

    static void drawHeader() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        // Help text screen: row panel, title strip, scrolling help lines, then only the right
        // arrow pair.
        drawRowPanelAt(x, y, 10500);

        RenderCache.queueImageRegion(9, 70, x + 180 - 22, y + 14, 0, 15, 44, 14, (byte) 0, (byte) 0, 10500);

        int panelWidth = 300;
        int panelHeight = 152;
        int panelX = x + 180 - panelWidth / 2;
        drawScrollList(helpLines, 0, panelX, y + 70, panelWidth, panelHeight, cellSize, 10500);
        drawArrows(0, -1);
    }

    static void onArrowClick(int x, int y) {
        // The up button sets the scroll direction up and the down button down; drawScrollList
        // keeps scrolling until stopScroll resets overlayMode.
        if (RenderCache.containsPoint(new int[]{457, 118, 30, 45}, x, y)) {
            setScrollDir(-1);
        }
        if (RenderCache.containsPoint(new int[]{457, 240, 30, 45}, x, y)) {
            setScrollDir(-2);
        }
        GameCanvas.handleButtonRect(GameCanvas.buttonRects[3], x, y, -7);
    }

    static void setScrollDir(int key) {
        switch (key) {
            case -7:
                GameCanvas.setState(GameCanvas.previousState);
                break;
            case -1: 
                overlayMode = -1;
                break;
            case -2: 
                overlayMode = 1;
        }
    }

    static void stopScroll() {
        // Stops the scrolling started by setScrollDir.
        overlayMode = 0;
    }

    static void drawScrollList(String[] labels, int first, int x, int y, int width, int height, int rowHeight, int layer) {
        // Each label is broken every (width - 4) / charWidth characters; a label equal to "↓" is
        // centred.
        int charsPerLine = (width - 4) / GameCanvas.charWidth;
        RenderCache.setClipRect(x, y, width, height, layer);
        int top = y - scrollPos;

        int rows = 0;
        for (int idx = 0; idx < labels.length; idx++) {
            rows += drawWrappedText(labels[idx], labels[idx].equals("↓") ? x + width / 2 : x, top + rows * rowHeight, rowHeight, first, layer, charsPerLine, (byte) 0);
        }

        RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);

        // With 10 rows of 16 pixels and a 152-pixel view the content is 160 high and the offset
        // runs from 0 to 8.
        int total = rows * rowHeight;
        drawScrollbar(scrollPos, total - height + 1, x + width, y, height, layer);

        // overlayMode of -1, 0 or 1 scrolls 5 pixels per frame in that direction; atScrollEnd is
        // set once the bottom is reached.
        scrollPos += overlayMode * 5;
        atScrollEnd = scrollPos >= total - height;

        scrollPos = Math.min(total - height, scrollPos);
        scrollPos = Math.max(0, scrollPos);
    }

    public static void drawCharList(char[][] lines, int x, int y, int width, int height, int lineHeight, int layer) {
        int charsPerLine = width / GameCanvas.charWidth;
        RenderCache.setClipRect(x, y, width, height, layer);
        int top = y - scrollPos;
        // Line count from the first row's length: 25 characters at 9 per line gives 25 / 9 + 1 = 3
        // lines.
        int lineCount = lines[0].length / charsPerLine + 1;

        RenderCache.queueChars(lines, x, top, GameCanvas.charWidth, lineHeight, charsPerLine, (byte) 0, layer);

        RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);

        int total = lineCount * lineHeight;
        drawScrollbarTrack(x + width + 17, y + 8, height, 1, total - height + 1, scrollPos, layer);

        scrollPos += overlayMode * 5;
        scrollPos = Math.min(total - height, scrollPos);
        scrollPos = Math.max(0, scrollPos);
    }

    private static void drawScrollbarTrack(int x, int y, int height, int step, int range, int pos, int layer) {
        // No track is drawn when the range does not exceed one step.
        if (step >= range) {
            return;
        }
        RenderCache.queueImageRegion(9, 15, x - barInset, y, 6, 0, 6, 6, (byte) 0, (byte) 0, layer);
        for (int seg = 0; seg < (height - 24) / 10 + 2; seg++) {
            RenderCache.queueImageRegion(9, 15, x - barInset, y + 5 + seg * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
        }
        if ((height - 30) % 10 != 0) {
            int rem = (height - 30) % 10;
            RenderCache.queueImageRegion(9, 15, x - barInset, y + height - 15 - rem, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
        }
        RenderCache.queueImageRegion(9, 15, x - barInset, y + height - 30, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
        RenderCache.queueImageRegion(9, 15, x - barInset, y + height - 9, 6, 0, 6, 6, (byte) 0, (byte) 3, layer);
        y += 14;
        height -= 14;
        // The thumb moves over the track height minus 14 and barOffset, in proportion to pos over
        // range - 1.
        RenderCache.queueImageRegion(9, 15, x - barInset, y - 9 + (height - barOffset) * pos / (range - 1), 6, 6, 6, 4, (byte) 0, (byte) 0, layer);
    }

    static void drawListPanel() {

        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;

        // About screen: row panel, title strip and the scrolling about lines.
        drawRowPanelAt(x - 5, y, 10500);

        int panelWidth = 300;
        int panelHeight = 152;
        int panelX = x + 180 - panelWidth / 2;
        int panelY = y + 70;

        RenderCache.queueImageRegion(9, 70, panelX + 27 + 30, y + 14, 0, 30, 44, 14, (byte) 0, (byte) 0, 10500);

        drawScrollList(aboutLines, 0, panelX, panelY, panelWidth, panelHeight, cellSize, 10500);

        drawArrows((-1), (-1));
    }

    static void handleArrows(int x, int y) {
        onArrowClick(x, y);
    }

    static void setScroll(int key) {
        setScrollDir(key);
    }

    public static void drawRowPanel(int offset, int layer) {
        int x = MapScene.viewX + offsetX + offset;
        int y = MapScene.viewY + offsetY;
        // Image 0 is drawn twice at the same point with anchors 6 and 0 and transforms 0 and 1,
        // forming the two halves of the frame around x + 180.
        RenderCache.queueImage(9, 0, x + 180, y, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, x + 180, y, (byte) 0, (byte) 1, layer);
        drawArrowButtons(x + 7, y + 38, layer);
    }

    public static void drawRowPanelAt(int x, int y, int layer) {
        // The panel origin comes from the view and offsetX/offsetY; the x and y arguments do not
        // change where it is drawn.
        int baseX = MapScene.viewX + offsetX;
        int baseY = MapScene.viewY + offsetY;
        RenderCache.queueImage(9, 0, baseX + 180, baseY, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, baseX + 180, baseY, (byte) 0, (byte) 1, layer);
        drawArrowButtons(baseX + 7, baseY + 38, layer);
    }

    private static void drawArrowButtons(int x, int y, int layer) {
        // Four copies of image 18 at the same point, one per transform 0..3 with anchors 8, 2, 6
        // and 0, offset by the image's own size.
        int width = RenderCache.getImage(9, 18).getWidth();
        int height = RenderCache.getImage(9, 18).getHeight();
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 + 0), (byte) 0, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (4 - 2), (byte) 1, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 - 2), (byte) 2, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 - 8), (byte) 3, layer);
    }

    private static void drawBackground(int x, int y, int layer) {

        // The fill and the frame images are drawn at fixed depth 10500, whatever layer is passed.
        RenderCache.queueRect(x + 8, y + 18, 179, 195, true, (byte) 0, 0xE3D5A1, 10500);

        RenderCache.queueImage(9, 18, x + 7, y + 77, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 18, x + 7, y + 53, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImageRegion(9, 18, x + 7, y + 77 + 99, 1, 1, 173, 40, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 0, x, y, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 0, x + 94, y, (byte) 0, (byte) 1, 10500);

        RenderCache.queueImage(9, 1, x + 3, y + 35, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 1, x + 94, y + 35, (byte) 0, (byte) 1, 10500);
    }

    private static void drawFrameBorder(int x, int y, int layer) {

        RenderCache.queueRect(x + 8, y + 18, 179, 195, true, (byte) 0, 0xE3D5A1, 10500);

        RenderCache.queueImage(9, 0, x, y, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 0, x + 94, y, (byte) 0, (byte) 1, 10500);

        RenderCache.queueImage(9, 1, x + 3, y + 35, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 1, x + 94, y + 35, (byte) 0, (byte) 1, 10500);

        RenderCache.queueImage(9, 18, x + 7, y + 91, (byte) 0, (byte) 0, 10500);

        RenderCache.queueImage(9, 18, x + 7, y + 53, (byte) 0, (byte) 0, 10500);
    }

    private static void drawSlotFrame(int x, int y, int layer) {
        RenderCache.queueImage(9, 35, x, y, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 35, x, y, (byte) 0, (byte) 1, layer);
    }

    private static void drawMainFrame(int x, int y, int layer) {

        drawArrowButtons(x + 7, y + 38, layer);

        // A dark title band across the panel, then the two frame halves.
        RenderCache.queueRect(x + 2, y + 34, 356, 18, true, (byte) 0, 0x593535, layer);

        RenderCache.queueImage(9, 0, x + 180, y, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, x + 180, y, (byte) 0, (byte) 1, layer);

        // Bag tabs 1..3 draw their own box in drawPanel, so the lower box is left out for them.
        switch (activePage) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                RenderCache.queueRect(x + 16, y + 159, 316, 65, true, (byte) 0, 0x6F4535, layer);
                RenderCache.queueFrame(9, 12, x + 16, y + 159, 316, 65, true, 0xD5B15C, layer);
        }
    }

    private static void drawTopPanel(int x, int y, int layer) {

        drawArrowButtons(x + 7, y + 38, layer);

        RenderCache.queueRect(x + 2, y + 34, 356, 18, true, (byte) 0, 0x593535, layer);

        RenderCache.queueImage(9, 0, x + 180, y, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, x + 180, y, (byte) 0, (byte) 1, layer);
    }

    private static void drawBottomArrows(int x, int y, int layer) {
        byte alignment = 0;
        int width = RenderCache.getImage(9, 18).getWidth();
        int height = RenderCache.getImage(9, 18).getHeight();
        RenderCache.queueImage(9, 18, x + width, y + height + 47, (byte) (8 + 0), alignment, layer);
        RenderCache.queueImage(9, 18, x + width, y + height + 47, (byte) (4 - 2), (byte) 1, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 - 2), (byte) 2, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 - 8), (byte) 3, layer);
    }

    public static void drawGridDots(int x, int y, int dx, int dy, int count, int cols, int layer) {
        // Empty cells laid out in rows of cols: count 40 with 10 columns gives 4 rows.
        for (int idx = 0; idx < count; idx++) {
            RenderCache.queueImage(9, 3, x + idx % cols * dx, y + idx / cols * dy, (byte) 0, (byte) 0, layer);
        }
    }

    //背包系统/玩家状态界面

    static boolean focusFlag;
    /**
     * drawListEntry records the first matching position of the buy list here so the bottom row
     * starts at column 0; drawItemGrid resets it and focusFlag before drawing.
     */
    static int pendingCount;

    static char[][] lineBuffers = new char[2][];

    /**
     * Pixels the marquees move per step.
     */
    static byte textScrollSpeed = 4;

    /**
     * Frames left before a marquee moves again; set to 20 whenever a key is held and at page
     * pauses.
     */
    static byte scrollDelay;

    static int textScrollOffset;

    static final byte PAGE_ROWS = 5;

	public static void drawTiles(int x, int y, int stepX, int stepY, int count, int cols, int layer) {
		for (int i = 0; i < count; i++) {
			// Fixed source tile at (76, 0), 38 by 39 pixels, repeated count times in rows of cols.
			RenderCache.queueImageRegion(9, 20, x + stepX * (i % cols), y + stepY * (i / cols), 76, 0, 38, 39, (byte) 0, (byte) 0,
					layer);
		}
	}

	public static void drawSlotRow(int x, int y, int stepX, int stepY, int count, int cols, int layer) {
		// The row is drawn only while gridIndex is on the first page of 12.
		if (gridIndex / 12 == 0) {
			for (int i = 0; i < count; i++) {
				RenderCache.queueImageRegion(9, 22, x + stepX * (i % cols), y + stepY * (i / cols), 18 * i, 0, 18, 18, (byte) 0, (byte) 0,
						layer);
			}
		}
	}

	public static void drawSlotRowAlt(int x, int y, int stepX, int stepY, int count, int cols, int layer) {
		if (gridIndex / 12 == 0) {
			for (int i = 0; i < count; i++) {
				RenderCache.queueImageRegion(9, 22, x + stepX * (i % cols), y + stepY * (i / cols), 18 * i, 0, 18, 18, (byte) 0, (byte) 0,
						layer);
			}
		}
	}

	private static void drawCounters(BattleUnit unit, int x, int y, int width, int height, int spacing) {
		// HP and MP rows are placed 3 and 2 spacings above the experience row.
		drawBlankRow(1, x, y - spacing * 3, width, height, unit.hp, unit.maxHp);
		drawBlankRow(2, x, y - spacing * 2, width, height, unit.mp, unit.maxMp);
		drawBlankRow(4, x, y, width, height, unit.exp, unit.nextLevelExp);
	}

	static void drawBlankRow(int type, int x, int y, int w, int h, int cur, int max) {
		// A zero maximum is skipped.
		if (max == 0) {
			return;
		}
	}

	private static void drawGoldBadge(int leftValue, int rightValue, int textId, int textFrame, int centerX, int y,
			int count, int frameCount, int layer) {
		// The image is split into frameCount equal parts; part 10 is drawn as the separator
		// between the two numbers.
		int partWidth = RenderCache.getImage(textId, textFrame).getWidth() / frameCount;
		int partHeight = RenderCache.getImage(textId, textFrame).getHeight();
		RenderCache.queueImageRegion(textId, textFrame, centerX - partWidth / 2, y, 10 * partWidth, 0, partWidth, partHeight, (byte) 2,
				(byte) 0, layer);
		RenderCache.queueNumber(leftValue, textId, textFrame, (centerX - partWidth / 2) - count, y, frameCount, count,
				(byte) 8, layer);
		RenderCache.queueNumber(rightValue, textId, textFrame, (centerX - partWidth / 2) + partWidth + count, y, frameCount,
				count, (byte) 2, layer);
	}

	private static void drawItemGrid(int x, int y, int offsetX, int offsetY, int spacing, int count, int pageType,
			boolean force) {
		int length = bagSlots.length;
		// pageType 3 (buy list) draws its cursor from the row and column fields, 9 pixels lower on
		// the last row; other page types, unless in state 37, use selectedIndex in a 3-column
		// grid.
		if (pageType == 4 || pageType == 3 || GameCanvas.currentState == 37) {
			if (pageType == 3) {
				RenderCache.queueImageRegion(9, 20, x + 8 + 22 * colIndex, y + 22 + 23 * bufferSize + ((bufferSize > 1) ? 9 : 0), 20, 0,
						22, 22, (byte) 2, (byte) 0, 10502);
			}
			if (pageType == 3) {
				RenderCache.queueImage(9, 8, x + 24 + 22 * colIndex,
						y + 37 + 23 * bufferSize + ((bufferSize > 1) ? 9 : 0)
								+ (((GameCanvas.frameCounter % 8 < 4) ? -1 : 1)),
						(byte) 2, (byte) 0, 10505);
			}
		} else {
			RenderCache.queueImageRegion(9, 20, x + 87 + 23 * (selectedIndex % 3), y + 55 + 23 * Math.min(2, selectedIndex / 3), 20,
					0, 22, 22, (byte) 0, (byte) 0, 10502);
			RenderCache.queueImage(9, 8, x + 103 + 22 * (selectedIndex % 3),
					y + 43 + 23 * Math.min(2, selectedIndex / 3) + (((GameCanvas.frameCounter % 8 < 4) ? -1 : 1)),
					(byte) 0, (byte) 0, 10506);
		}
		if (pageType == 3) {
			// The buy list always scans 22 entries, the 7 + 7 grid positions plus the last row.
			count = 22;
		}
		focusFlag = true;
		pendingCount = 0;
		if (pageType == 3) {
			updateBullets(MapScene.viewX + 32, MapScene.viewY + 147, 170, 30, 10504);
		}
		for (int i = 0; i < count; i++) {
			int slotX = x + offsetX;
			int slotY = y + offsetY + i * (cellSize + spacing);
			// Only the buy list starts at entry 0; the other page types start at firstVisible.
			int slot = i + ((pageType != 3) ? firstVisible : 0);
			if (slot < length) {
				boolean selected = slot == selectedIndex;
				// pageType picks the cell drawer: 0 equipment slot, 1 and 4 skill name with
				// number, 2 text line, 3 buy list icon.
				switch (pageType) {
					case 0:
						drawSlot(x, y, i, selected, 10500);
						break;
					case 1:
					case 4:
						drawPotionIcon(slotX, slotY, slot, selected, 10500);
						break;

					case 3:
						drawListEntry(x, y, slot, selected, 10500, force);
						break;
					case 2:
						drawWeaponIcon(slotX, slotY, slot, selected, 10500);
						break;
				}
			}
		}
		if (pageType == 0 && selectedIndex < bagSlots.length
				&& selectedIndex == 0 && GameCanvas.currentState != 37) {
			RenderCache.queueString("卸下", x + 22, y + cellSize / 2 + 155, (byte) 1, 15720599, 10502);
		}
		if (pageType == 3 && findSlotIndex(bufferSize, colIndex, bagSlots.length) != -1) {
			int found = findSlotIndex(bufferSize, colIndex, bagSlots.length);
			short[] entry = (short[]) itemList.elementAt(bagSlots[found]);
		}
	}

	private static void drawSlot(int x, int y, int pos, boolean highlight, int layer) {
		// -1 marks an empty slot.
		if (bagSlots[pos] == -1) {
			RenderCache.queueImage(9, 37, x + 91, y + 60, (byte) 0, (byte) 0, 10502);
			return;
		}
		short[] entry = (short[]) itemList.elementAt(bagSlots[pos]);
		Item item = (Equipment) GameEngine.itemOf(entry);
		short second = entry[2];
		// The icon column is (rank - 17) * 18 and the stack count is drawn beside it.
		RenderCache.queueImageRegion(9, 22, x + 112 - 23 + 23 * (pos % 3), y + 75 + 23 * (pos / 3),
				(item.rank - 17) * 18, 0, 18, 18, (byte) 2, (byte) 0, 10503);
		RenderCache.queueNumber(second, 9, 31, x + 107 + 23 * (pos % 3), y + 75 + 23 * (pos / 3), 11, 0,
				(byte) 8, 10503);
	}

	static boolean isConsumable(Item item, boolean force) {
		// Ranks 3, 7, 10 and 13 count as consumables; force does not affect the result.
		int[] type = { 3, 7, 10, 13 };

		for (int i = 0; i < type.length; i++) {
			if (item.rank == type[i]) {
				return true;
			}
		}

		return false;
	}

	static boolean isEquipment(Equipment target, boolean force) {
		// The ranks that count as equipment for the buy list's last row; force does not affect the
		// result.
		int[] type = { 19, 20, 21, 22, 25, 26, 27, 28, 31, 32, 33, 34, 37, 38, 39, 40, 43, 44, 45, 46, 49, 50, 51, 52 };

		for (int i = 0; i < type.length; i++) {
			if (target.rank == type[i]) {
				return true;
			}
		}

		return false;
	}

	static int findFirstConsumable(int total, boolean force) {
		for (int i = 0; i < total; i++) {
			if (isConsumable(GameEngine
					.itemOf((short[]) itemList.elementAt(bagSlots[i])), force)) {
				return i;
			}
		}

		// Returns total when no entry matches.
		return total;
	}

	private static void drawListEntry(int x, int y, int pos, boolean highlight, int layer, boolean force) {
		short[] entry = (short[]) itemList.elementAt(bagSlots[pos]);
		// force picks which test moves an entry to the bottom row: equipment when true,
		// consumables when false.
		if (force) {
			Equipment equip = (Equipment) GameEngine.itemOf(entry);
			if (!isEquipment(equip, false)) {
				// Other entries fill two rows of seven: positions 0..6 at y + 20, 7 and up at y +
				// 43, at column pos or pos - 7.
				RenderCache.queueImageRegion(9, 22, x + 9 + 23 * (pos < 7 ? pos : pos - 7), y + (pos < 7 ? 20 : 43),
						equip.rank * 18, 0, 18, 18, (byte) 2, (byte) 0, 10503);
			} else {
				if (focusFlag) {
					// The first bottom-row entry seen this frame becomes column 0: with the first
					// at position 9, position 10 is drawn in column 1.
					pendingCount = pos;
					focusFlag = false;
				}

				RenderCache.queueImageRegion(9, 22, x + 9 + 23 * (pos - pendingCount), y + 43 + 32, equip.rank * 18, 0, 18, 18,
						(byte) 2, (byte) 0, 10503);
			}
		} else {
			Item item = GameEngine.itemOf(entry);
			if (!isConsumable(item, false)) {
				RenderCache.queueImageRegion(9, 22, x + 9 + 23 * (pos < 7 ? pos : pos - 7), y + (pos < 7 ? 20 : 43), item.rank * 18,
						0, 18, 18, (byte) 2, (byte) 0, 10503);
				// With the column cursor at 0, ranks 0 and 30 show a fixed coloured description
				// box under the grid.
				if (colIndex == 0) {
					if (item.rank == 0) {
						char[][] text = new char[2][];
						String str = "\u0023D铸铁剑 等级 1 物攻 +20   HP +30";
						parseColoredText(str, text);
						drawTextBox(text, x + 50 - 35, y + 135 - 40, 154, 35, 9, 10600);
					}

					if (item.rank == 30) {
						char[][] text = new char[2][];
						String str = "\u0023D止血草 单体回  30% +100血";
						parseColoredText(str, text);
						drawTextBox(text, x + 50 - 35, y + 135 - 40, 154, 35, 9, 10600);
					}
				}

			} else {
				if (focusFlag) {
					pendingCount = pos;
					focusFlag = false;
				}
				RenderCache.queueImageRegion(9, 22,
						x + 9 + 23 * (pos - pendingCount), y + 43 + 32,
						item.rank * 18, 0, 18, 18, (byte) 2, (byte) 0, 10503);
			}
		}
	}

	private static void drawPotionIcon(int x, int y, int slot, boolean highlight, int layer) {
		Skill skill = GameEngine.skillDefs[bagSlots[slot]];
		short icon = skill.icon;
		// The skill name is drawn with its icon number right-aligned 148 pixels over.
		RenderCache.queueString(skill.name, x + 2, y + cellSize / 2, (byte) 1, highlight ? 12309122 : 0, layer);
		RenderCache.queueNumber(icon, 9, 28, x + 170 - 22, y + cellSize / 2, 10, 1, (byte) 7, layer);
	}

	private static void drawWeaponIcon(int x, int y, int slot, boolean highlight, int layer) {
		short[] entry = (short[]) itemList.elementAt(bagSlots[slot]);
		// The label is text 0 of MapLayer.texts for the entry's element 1.
		RenderCache.queueString(MapLayer.texts[entry[1]][0], x + 2, y + cellSize / 2, (byte) 1,
				highlight ? 12309122 : 0, layer);
	}

	static void setItems(Vector list, short[] slots, boolean force) {
		BagScreen.itemList = list;
		bagSlots = slots;
		// force puts both cursors back to 0; otherwise they are kept and only clamped to the new
		// list.
		if (force) {
			firstVisible = 0;
			selectedIndex = 0;
		} else {
			// clampRect works in place on {selected, first visible, length, page rows};
			// elements 0 and 1 are read back afterwards.
			int[] state = { selectedIndex, firstVisible, slots.length, PAGE_ROWS };
			clampRect(state);
			selectedIndex = state[0];
			firstVisible = state[1];
		}

	}

	static void setExtraItems(Vector list, short[] slots, boolean force) {
		// Replaces itemList as well, so both lists must come from the same Vector; every caller
		// passes GameEngine.items to both.
		itemList = list;
		equipItems = slots;
		if (force) {
			firstVisible = 0;
			selectedIndex = 0;
		} else {
			// The clamp here uses the artifact list's length.
			int[] range = { selectedIndex, firstVisible, equipItems.length, PAGE_ROWS };
			clampRect(range);
			selectedIndex = range[0];
			firstVisible = range[1];
		}

	}

	private static void drawDoubleFrame(int top, int bottom, int x, int y, int spacing, int gap, int layer) {

		// Two copies of the image, the second shifted by spacing with anchor 6 and transform 1.
		RenderCache.queueImage(top, bottom, x, y, (byte) 0, (byte) 0, layer);
		RenderCache.queueImage(top, bottom, x + spacing, y, (byte) 6, (byte) 1, layer);

	}

	private static void drawTextBlock(int x, int y, int width, int height) {
		if (detailLines != null) {
			// The text is drawn 1 pixel inside the box with colour -1.
			drawScrollingList(detailLines, x + 1, y + 1, width, height - 2, -1, 10500);
		}
	}

	private static void drawPanel(int x, int y, int width, int height) {
		RenderCache.queueRoundRect(x, y, width, height, 4, 4, true, (byte) 0, 6045999, 10500);
		if (detailLines != null) {
		}
	}

	private static void drawTextPanel(int x, int y, int width, int height) {
		if (lineBuffers[0] != null) {
		}
	}

	private static void drawSidebar(int startX, int startY, int tabCount) {

		RenderCache.queueImage(9, 41, startX, startY, (byte) 0, (byte) 0, 10500);
		RenderCache.queueImage(9, 41, (startX + 38), startY, (byte) 0, (byte) 1, 10500);

		// tickAccum selects the tab row, 20 pixels per tab.
		RenderCache.queueImage(9, 56, startX + 8, startY + 8 + (GameCanvas.tickAccum * 20), (byte) 0, (byte) 0, 10500);
		RenderCache.queueImage(9, 8, startX + 10 + 58, startY - 12 + (GameCanvas.tickAccum * 20 + (((GameCanvas.frameCounter % 8 < 4) ? -1 : 1))), (byte) 0, (byte) 0, 10500);

		int[][] block = {
				{ 0, 0, 44, 11 },
				{ 0, 11, 44, 12 },
				{ 0, 22, 44, 13 },
				{ 0, 35, 44, 13 }
		};
		// The two tab labels use different rows of a 1-by-6 grid on page 0 and on other pages,
		// with the highlighted tab's row chosen by tickAccum.
		if (activePage == 0) {
			RenderCache.queueImageGrid(9, 55, startX + 16, startY + 8, 1, 6, 0, GameCanvas.tickAccum == 0 ? 2 : 0, (byte) 0, (byte) 0, 10500);
			RenderCache.queueImageGrid(9, 55, startX + 16, startY + 8 + 20, 1, 6, 0, GameCanvas.tickAccum == 1 ? 3 : 1, (byte) 0,
					(byte) 0, 10500);
		} else {
			RenderCache.queueImageGrid(9, 55, startX + 16, startY + 8, 1, 6, 0, GameCanvas.tickAccum == 0 ? 3 : 1, (byte) 0, (byte) 0,
					10500);
			RenderCache.queueImageGrid(9, 55, startX + 16, startY + 8 + 20, 1, 6, 0, GameCanvas.tickAccum == 1 ? 5 : 4, (byte) 0,
					(byte) 0, 10500);
		}


	}

	private static void drawDialogBox(int x, int y, final byte type, int index, int bonus, int level, boolean upWord) {
		int dialogWidth = 150;
		int dialogHeight = 100;
		int left = x - dialogWidth / 2;
		int layer = 10700;

		RenderCache.queueRect(left, y, dialogWidth, dialogHeight, true, (byte) 0, 7292213, layer);
		RenderCache.queueFrame(9, 12, left, y, dialogWidth, dialogHeight, true, 14004572, layer);
		// The title is detailLines[0], which selectIndex and loadItem set to the item name.
		RenderCache.queueOutlinedString(detailLines[0], left + dialogWidth / 2, y + 10, (byte) 3, 7550478, 16777215, layer);
		int innerX = left + (dialogWidth - 120) / 2;

		RenderCache.queueImage(9, 83, innerX + 32, y + 38, (byte) 6, (byte) 0, layer);
		RenderCache.queueImage(9, 83, innerX + 88, y + 38, (byte) 0, (byte) 1, layer);
		RenderCache.queueRectOutlined(innerX + 37, y + 38, 46, 14, 8931074, 6762516, layer);
		// Quantity and ceiling are drawn either side of a separator from the bonusValue and
		// costValue fields; the index, bonus and level arguments do not change what is shown.
		RenderCache.queueNumber(bonusValue, 9, 11, innerX + 59, y + 42, 11, 1, (byte) 6, layer);
		RenderCache.queueImageRegion(9, 11, innerX + 60, y + 45, 60, 0, 6, 7, (byte) 4, (byte) 0, layer);
		RenderCache.queueNumber(costValue, 9, 11, innerX + 61, y + 42, 11, 1, (byte) 0, layer);

		RenderCache.queueRectOutlined(innerX + 35, y + 62, 50, 14, 8931074, 6762516, layer);
		RenderCache.queueImageRegion(9, 49, innerX + 38, y + 63, (GameCanvas.frameCounter % 12) / 4 * 13, 0, 13, 13, (byte) 0,
				(byte) 0, layer);
		// The total is centred by shifting it half its width at 7 pixels per digit: 120 moves 3 *
		// 7 / 2 = 10 pixels left.
		RenderCache.queueNumber(levelValue, 9, 11, innerX + 67 - (levelValue + "").length() * 7 / 2, y + 66, 11, 1,
				(byte) 0, layer);

	}

	private static void drawArrows(int centerX, int verticalMidY, int offset) {
		// Two animation frames lasting 3 ticks each; frame 0 also spreads the pair 1 pixel apart.
		int arrowAnim = GMIDlet.frameCount % 6 / 3;
		if (arrowAnim == 0) {
			offset += 1;
		}
		RenderCache.queueImageRegion(9, 26, (centerX - offset) - 9, verticalMidY - 7, arrowAnim * 9, 0, 9, 13,
				(byte) 0, (byte) 0, 10505);
		RenderCache.queueImageRegion(9, 26, centerX + offset, verticalMidY - 7, arrowAnim * 9, 0, 9, 13,
				(byte) 0, (byte) 1, 10505);
	}

	public static void drawScrollingText(String text, int x, int y, int width, int color, int layer) {
		// Width in pixels assumes every character is charWidth wide.
		int textWidth = text.length() * GameCanvas.charWidth;

		RenderCache.setClipRect(x, y, width, GameCanvas.fontHeight, layer);
		// A held key restarts the marquee at 0 with a 20-frame pause.
		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			marqueeOffset = 0;
		}

		if (scrollDelay > 0) {
			--scrollDelay;
		}

		if (scrollDelay == 0) {
			marqueeOffset -= textScrollSpeed;
			// Once the text has fully left on the left it re-enters from the right edge: with
			// width 340 and 120 pixels of text, the offset resets to 340 when it reaches -120.
			if (marqueeOffset <= -textWidth) {
				marqueeOffset = width;
			}
		}
		RenderCache.queueString(text, x + marqueeOffset, y, (byte) 0, color, layer);

		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawScrollingLines(char[][] lines, int x, int y, int width, int layer) {
		RenderCache.setClipRect(x, y, width, GameCanvas.fontHeight, layer);
		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			marqueeOffset = 0;
		}

		if (scrollDelay > 0) {
			--scrollDelay;
		}

		// Unlike drawScrollingText, this moves only when the text is wider than the box.
		if (scrollDelay == 0 && lines[0].length * GameCanvas.charWidth > width) {
			marqueeOffset -= textScrollSpeed;
			if (marqueeOffset <= -lines[0].length * GameCanvas.charWidth) {
				marqueeOffset = width;
			}
		}
		RenderCache.queueChars(lines, x + marqueeOffset, y, GameCanvas.charWidth, GameCanvas.fontHeight, lines[0].length,
				(byte) 0, layer);

		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawScrollingList(String[] lines, int x, int y,
			int width, int height, int color,
			int layer) {

		// 检查数据有效性
		if (lines == null)
			return;

		// 计算可见行数和行间距
		int visibleRows = height / GameCanvas.fontHeight;
		int extraSpacing = GameCanvas.spacing(visibleRows, height);
		// Rows are fontHeight plus the extra spacing GameCanvas.spacing spreads over the box
		// height.
		int itemSpan = extraSpacing + GameCanvas.fontHeight;

		RenderCache.setClipRect(x, y, width, visibleRows * itemSpan, layer);

		int listLength = lines.length;

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			textScrollOffset = 0;
			lastX = 0;
		}

		if (scrollDelay > 0) {
			--scrollDelay;
		}

		// 仅当需要滚动时才滚动
		if (scrollDelay == 0 && listLength > visibleRows) {
			textScrollOffset += textScrollSpeed;

			// 当偏移超过一行高度时
			if (textScrollOffset > itemSpan) {
				// 移动到下一个起始索引
				if (lastX + 1 < listLength) {
					// lastX is the first visible line; after the last line it wraps to 0.
					lastX++;
				} else {
					lastX = 0;
				}

				// 在页边界暂停滚动
				if (lastX % visibleRows == 0) {
					scrollDelay = 20;
				}

				textScrollOffset = 0;

			}
		}
		// 计算当前显示的行
		int verticalOffset = textScrollOffset + lastX * itemSpan;

		for (int i = 0; i < listLength; i++) {
			RenderCache.queueString(lines[i], x,
					y + i * itemSpan - verticalOffset + extraSpacing / 2,
					(byte) 0, color, layer);

		}

		// 恢复原始剪裁区域
		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawWrappedList(String[] lines, int x, int y, int width, int height, int anchor, int layer) {
		RenderCache.setClipRect(x, y, width, height, layer);
		// Rows are 17 pixels apart.
		int visibleRows = height / 17;
		int numRows = lines.length;

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			textScrollOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				textScrollOffset += textScrollSpeed;
				// After all rows have scrolled past, the offset jumps to -height - 5, so the text
				// re-enters from below the box.
				if (textScrollOffset >= 17 * numRows) {
					textScrollOffset = -height - 5;
				}
			}
		}

		for (int i = 0; i < numRows; i++) {
			RenderCache.queueString(lines[i], x, y + 17 * i - textScrollOffset, (byte) 0, anchor, layer);
		}

		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTwoColumnList(String[] lines, int x, int y, int width, int height, int anchor, int layer) {
		RenderCache.setClipRect(x, y, width, height, layer);
		int visibleRows = height / 17;

		int rows;
		// Two entries per row, the second 30 pixels to the right; 5 entries need 3 rows.
		if (lines.length % 2 == 0) {
			rows = lines.length / 2;
		} else {
			rows = lines.length / 2 + 1;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			textScrollOffset = 0;
		}

		if (rows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				textScrollOffset += textScrollSpeed;
				if (textScrollOffset >= 17 * rows) {
					textScrollOffset = -height - 5;
				}
			}
		}

		for (int i = 0; i < lines.length; i++) {
			RenderCache.queueString(lines[i], x + (i % 2) * 30, y + (i / 2) * 17 - textScrollOffset, (byte) 0, anchor, layer);
		}

		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTextBox(char[][] lines, int x, int y, int width, int height, int maxLineLen, int layer) {
		RenderCache.setClipRect(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = 1;

		// maxLineLen -1 counts one row plus one per '\\' break; otherwise rows are rounded up, so
		// 25 characters at 9 per line give 3.
		if (maxLineLen == -1) {
			numRows = 1;
			for (int i = 0; i < lines[0].length; i++) {
				if (lines[0][i] == '\\') {
					++numRows;
				}
			}
		} else {
			numRows = (lines[0].length + maxLineLen - 1) / maxLineLen;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			textScrollOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				// The offset moves only on every fourth frame.
				if (GameCanvas.frameCounter % 4 == 0) {
					textScrollOffset += textScrollSpeed;
				}

				if (textScrollOffset >= 17 * numRows) {
					textScrollOffset = -height - 5;
				}
			}
		}
		RenderCache.queueChars(lines, x, y - textScrollOffset, GameCanvas.charWidth, 17, maxLineLen, (byte) 0, layer);
		// 恢复clip
		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTextBoxStep(char[][] lines, int x, int y, int width, int height, int maxLineLen, int step, int layer) {
		RenderCache.setClipRect(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = 1;

		if (maxLineLen == -1) {
			numRows = 1;
			for (int i = 0; i < lines[0].length; i++) {
				if (lines[0][i] == '\\') {
					++numRows;
				}
			}
		} else {
			numRows = (lines[0].length + maxLineLen - 1) / maxLineLen;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			textScrollOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				if (GameCanvas.frameCounter % 4 == 0) {
					// The step argument replaces textScrollSpeed.
					textScrollOffset += step;
				}

				if (textScrollOffset >= 17 * numRows) {
					textScrollOffset = -height - 5;
				}
			}
		}
		RenderCache.queueChars(lines, x, y - textScrollOffset, GameCanvas.charWidth, 17, maxLineLen, (byte) 0, layer);
		// 恢复clip
		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	/**
	 * Same behaviour as drawTextBox.
	 */
	public static void drawTextCursorBox(char[][] lines, int x, int y, int width, int height, int maxLineLen,
			int layer) {
		RenderCache.setClipRect(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = 1;

		if (maxLineLen == -1) {
			numRows = 1;
			for (int i = 0; i < lines[0].length; i++) {
				if (lines[0][i] == '\\') {
					++numRows;
				}

			}
		} else {
			numRows = (lines[0].length + maxLineLen - 1) / maxLineLen;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			textScrollOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				if (GameCanvas.frameCounter % 4 == 0) {
					textScrollOffset += textScrollSpeed;
				}

				if (textScrollOffset >= 17 * numRows) {
					textScrollOffset = -height - 5;
				}
			}
		}
		RenderCache.queueChars(lines, x, y - textScrollOffset, GameCanvas.charWidth, 17, maxLineLen, (byte) 0, layer);
		// 恢复clip
		RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static int drawWrappedText(String text, int x, int y, int lineHeight, int anchor, int layer,
			int maxCharsPerLine, byte charSpacing) {
		int nextBreakPos = 0;
		int startPos = 0;
		int lineIdx = 0;
		int stringLen = text.length();

		do {
			// Cuts every maxCharsPerLine characters: 20 characters at 8 per line give 3 lines, and
			// an empty string still draws one empty line.
			nextBreakPos = Math.min(startPos + maxCharsPerLine, stringLen);

			RenderCache.queueString(text.substring(startPos, nextBreakPos), x, y + lineIdx * lineHeight, charSpacing, anchor,
					layer);
			startPos = nextBreakPos;
			++lineIdx;
		} while (nextBreakPos < stringLen);

		return lineIdx;
	}

    static final byte GRID_COLS = 3;
    static String[] messages;
    static final byte GRID_ROWS = 3;
    static int cursor;
    static final byte TUTORIAL_INTRO = 0;
    /**
     * Each row is {x, y, frame 0..2, speed}, created by initBullets and moved by updateBullets.
     */
    static short[][] bullets;
    static int choice;
    static byte[] iconIndex = { 6, 7, 8 };
    static byte popInStep = 0;
    static final byte TUTORIAL_FINAL = 2;
    /**
     * Id of the running tutorial, read by nextTutorialStep.
     */
    static byte tutorialId = -1;
    
    
    /**
     * Allocates 12 bullets and scatters each over [x, x+width] across and [y, y+height] down.
     */
    public static void initBullets(final int x, final int y, final int width, final int height) {
        // A new array replaces any earlier bullets.
        BagScreen.bullets = new short[12][4];
        for (int i = 0; i < BagScreen.bullets.length; ++i) {
            setBullet(i, x, y, width, height);
        }
    }
    
    /**
     * Moves each bullet upward by its speed. Once it reaches the top edge y, it is respawned
     * inside the spawn box. Bullets must have been created by initBullets first.
     */
    public static void updateBullets(final int x, final int y, final int width, final int height, final int layer) {
        final byte[][] sourceRects = { { 0, 0, 5, 7 }, { 5, 0, 5, 9 }, { 10, 0, 7, 11 } };
        for (int i = 0; i < BagScreen.bullets.length; ++i) {
            // y decreases by the bullet's speed each frame; at or above the top edge the bullet is
            // placed again in the box.
            BagScreen.bullets[i][1] -= BagScreen.bullets[i][3];
            if (BagScreen.bullets[i][1] <= y) {
                setBullet(i, x, y, width, height);
            }
            RenderCache.queueImageBytes(9, 82, BagScreen.bullets[i][0], BagScreen.bullets[i][1], sourceRects[BagScreen.bullets[i][2]], (byte)2, (byte)0, layer);
        }
    }
    
    // '#' followed by a colour code sets the colour of the characters after it
    public static void parseColoredText(final String text, final char[][] out) {
		final int length = text.length();
		// Each '#' and the letter after it take two characters out of the output: "ab#Bcd" gives
		// chars "abcd" with colours "AABB". A '#' at the very end makes charAt throw.
		int count = length;
		for (int i = 0; i < length; ++i) {
			if (text.charAt(i) == '#') {
				count -= 2;
			}
		}
		out[0] = new char[count];
		out[1] = new char[count];
		count = 0;
		char color = 'A';
		for (int i = 0; i < length; ++i) {
			final char ch = text.charAt(i);
			if (ch == '#') {
				++i;
				color = text.charAt(i);
			} else {
				out[0][count] = ch;
				out[1][count] = color;
				++count;
			}
		}
	}
    
    public static char[][] splitColoredText(final String text) {
		// Same parsing as parseColoredText, but into a new array that is returned; an empty string
		// gives two empty rows.
		final char[][] out = new char[2][];
		final int length = text.length();
		int count = length;
		for (int i = 0; i < length; ++i) {
			if (text.charAt(i) == '#') {
				count -= 2;
			}
		}
		out[0] = new char[count];
		out[1] = new char[count];
		count = 0;
		char color = 'A';
		for (int i = 0; i < length; ++i) {
			final char ch = text.charAt(i);
			if (ch == '#') {
				++i;
				color = text.charAt(i);
			} else {
				out[0][count] = ch;
				out[1][count] = color;
				++count;
			}
		}
		return out;
	}
    
    static void loadGameInfo() {
        int infoId = 0;
        final Vector vector = new Vector();
        // Lines of /gameInfo.txt are split on "\n".
        final java.lang.String data = Clock.readResourceText("/gameInfo.txt");
        
        final java.lang.String[] rows = Script.split(data, "\n");
        for (int index = 0; index < rows.length; index++) {
            switch (infoId) {
                default:
                    switch (infoId) {
                        case 0:
                            // While outside a section, a line containing one of the five opening
                            // tags selects where the following lines go.
                            if (rows[index].indexOf("<help") != -1) {
                                infoId = 1;
                                continue;
                            }
                            
                            if (rows[index].indexOf("<about") != -1) {
                                infoId = 2;
                                continue;
                            }
                            
                            if (rows[index].indexOf("<game") != -1) {
                                infoId = 3;
                                continue;
                            }
                            
                            if (rows[index].indexOf("<dis") != -1) {
                                infoId = 4;
                                continue;
                            }
                            
                            if (rows[index].indexOf("<load") != -1) {
                                infoId = 5;
                            }
                            
                            continue;
                        default:
                            // A line containing "/>" closes the section and copies the collected
                            // lines into its array; other lines are collected.
                            if (rows[index].indexOf("/>") != -1) {
                                switch (infoId) {
                                    case 1: {
                                        BagScreen.helpLines = new java.lang.String[vector.size()];
                                        vector.copyInto(BagScreen.helpLines);
                                        break;
                                    }
                                    
                                    case 2: {
                                        BagScreen.aboutLines = new java.lang.String[vector.size()];
                                        vector.copyInto(BagScreen.aboutLines);
                                        break;
                                    }
                                    
                                    case 3: {
                                        GameCanvas.downloadTitles = new java.lang.String[vector.size()];
                                        vector.copyInto(GameCanvas.downloadTitles);
                                        break;
                                    }
                                    
                                    case 4: {
                                        GameCanvas.downloadDescriptions = new java.lang.String[vector.size()];
                                        vector.copyInto(GameCanvas.downloadDescriptions);
                                        break;
                                    }
                                    
                                    case 5: {
                                        GameCanvas.extraTexts = new java.lang.String[vector.size()];
                                        vector.copyInto(GameCanvas.extraTexts);
                                        break;
                                    }
                                }
                                
                                // The buffer is emptied and parsing goes back to looking for an
                                // opening tag.
                                vector.removeAllElements();
                                infoId = 0;
                            }
                            
                            else {
                                vector.addElement(rows[index]);
                            }
                            
                            continue;
                    }
            }
        }
        
    }

    public static void setBullet(final int i, final int x, final int y, final int width, final int height) {
        // Position anywhere in the box, a frame from RenderCache.randomUpTo(2) and a speed between
        // 2 and 4.
        BagScreen.bullets[i][0] = (short)RenderCache.randomBetween(x, x + width);
        BagScreen.bullets[i][1] = (short)RenderCache.randomBetween(y, y + height);
        BagScreen.bullets[i][2] = (short)RenderCache.randomUpTo(2);
        BagScreen.bullets[i][3] = (short)RenderCache.randomBetween(2, 4);
    }

    public static void clearBullets() {
        // Drops the bullets; updateBullets then needs initBullets again.
        BagScreen.bullets = null;
    }

    public static void drawScoreDialog() {
        int x = MapScene.viewX + BagScreen.offsetX;
        int y = MapScene.viewY + BagScreen.offsetY;
        drawMainFrame(x, y, 10500);
        // Score dialog: frame, title strip of image 83, prompt text, right arrows, and button cell
        // 0.
        RenderCache.queueImageRegion(9, 83, x + 33, y + 7, 0, 56, 110, 14, (byte) 0, (byte) 0, 10500);
        RenderCache.queueString("你获得的积分为：", x + 10, y + 35, (byte) 0, 8597269, 10500);
        drawArrows(-1, 0);
        RenderCache.queueImageGrid(9, 11, x + 4, y + 240 - 5, 1, 2, 0, 0, (byte) 2, (byte) 0, 10500);
    }

    public static void handleMenuKey(int key) {
        switch (key) {
            case -7: {
                // Back returns to the previous state.
                GameCanvas.setState(GameCanvas.previousState);
            }
        }
    }

    public static void drawResultDialog() {
        int x = MapScene.viewX + BagScreen.offsetX;
        int y = MapScene.viewY + BagScreen.offsetY;
        drawMainFrame(x, y, 10500);
        // Same layout as drawScoreDialog with the title from image 26 and button cell 1.
        RenderCache.queueImageRegion(9, 26, x + 33, y + 7, 0, 56, 110, 14, (byte) 0, (byte) 0, 10500);
        drawArrows(-1, 0);
        RenderCache.queueImageGrid(9, 11, x + 4, y + 240 - 5, 1, 2, 0, 1, (byte) 2, (byte) 0, 10500);
    }

    public static void handleIgnoredKey(int key) {
        switch (key) {
            // no key has an action on this screen
        }
    }

    static void drawMainMenu() {
        int x = MapScene.viewX;
        int y = MapScene.viewY;
        RenderCache.queueImageRegion(9, 18, x, y, 0, 0, 120, 67, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 18, x + 120, y, 0, 0, 120, 67, (byte) 0, (byte) 1, 10500);
        // Top strip 67 pixels, ten middle strips of 22, bottom strip 33 from y 287, each drawn as
        // two mirrored 120-pixel halves.
        for (int i = 0; i < 10; ++i) {
            RenderCache.queueImageRegion(9, 18, x, y + 67 + i * 22, 0, 68, 120, 22, (byte) 0, (byte) 0, 10500);
            RenderCache.queueImageRegion(9, 18, x + 120, y + 67 + i * 22, 0, 68, 120, 22, (byte) 0, (byte) 1, 10500);
        }
        RenderCache.queueImageRegion(9, 18, x, y + 287, 0, 91, 120, 33, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 18, x + 120, y + 287, 0, 91, 120, 33, (byte) 0, (byte) 1, 10500);
        RenderCache.queueImage(9, 87, x + 67, y + 5, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageGrid(9, 23, x + 33, y + 40, 1, 3, 0, 0, (byte) 3, (byte) 0, 10500);
        RenderCache.queueImageGrid(9, 23, x + 93, y + 40, 1, 3, 0, 1, (byte) 3, (byte) 0, 10500);
        RenderCache.queueImageGrid(9, 23, x + 181, y + 40, 1, 3, 0, 2, (byte) 3, (byte) 0, 10500);
        RenderCache.queueImageGrid(9, 68, x + 10, y + 360 - 7, 1, 2, 0, 0, (byte) 2, (byte) 0, 10500);
        RenderCache.queueImageGrid(9, 68, x + 640 - 10, y + 360 - 7, 1, 2, 0, 1, (byte) 8, (byte) 0, 10500);
    }

    public static void handleBackKey2(int key) {
        switch (key) {
            case -7: {
                // Back returns to state 2.
                GameCanvas.setState((byte) 2);
            }
        }
    }

    public static void drawOptionMenu() {
        int x = MapScene.viewX + BagScreen.offsetX;
        int y = MapScene.viewY + BagScreen.offsetY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 26, x + 60 - 27, y + 10 - 3, 0, 70, 110, 14, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 10, x + 8, y + 106, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 10, x + 83, y + 106, (byte) 0, (byte) 1, 10500);
        // One 21-pixel row per entry of iconIndex; the pointer follows choice.
        for (int i = 0; i < BagScreen.iconIndex.length; ++i) {
            RenderCache.queueImageGrid(9, 5, x + 60 - 27, y + 43 + i * 21, 1, 10, 0, BagScreen.iconIndex[i], (byte) 0, (byte) 0, 10500);
        }
        RenderCache.queueImage(9, 8, x + 140 - 9, y + 23 + BagScreen.choice * 21 + (GameCanvas.frameCounter % 8 < 4 ? -1 : 1), (byte) 0, (byte) 0, 10505);
        drawArrows(BagScreen.choice == 1 ? 1 : -1, 0);
    }

    public static void handleOptionKey(int key) {
        switch (key) {
            case -7: {
                GameCanvas.setState((byte) 29);
                return;
            }
            case -1: {
                // Up wraps backward without a negative remainder: choice 0 of 3 gives (0 + 2) % 3
                // = 2.
                BagScreen.choice = (BagScreen.choice + BagScreen.iconIndex.length - 1) % BagScreen.iconIndex.length;
                updateOption();
                return;
            }
            case -2: {
                BagScreen.choice = (BagScreen.choice + 1) % BagScreen.iconIndex.length;
                updateOption();
                return;
            }
            case -6: {
                if (BagScreen.choice == 1) {
                    return;
                }
                return;
            }
        }
    }

    static void updateOption() {
        switch (BagScreen.choice) {
            // no option has an action yet
        }
    }

    public static void drawSkillPanel() {
        int x = MapScene.viewX + BagScreen.offsetX;
        int y = MapScene.viewY + BagScreen.offsetY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 8, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 2, (byte) 1, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 6, (byte) 2, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 0, (byte) 3, 10500);
        RenderCache.queueImageRegion(9, 66, x + 124, y + 32, 0, 0, 9, 34, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 66, x + 124, y + 70 - 16, 0, 10, 9, 20, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 66, x + 122, y + 85 - 12, 0, 0, 9, 34, (byte) 0, (byte) 3, 10500);
        // The marker moves 27 pixels per page of 9 cells.
        RenderCache.queueImageRegion(9, 66, x + 123, y + BagScreen.gridIndex / 9 * 27 + 40, 0, 38, 9, 6, (byte) 0, (byte) 0, 10500);
        RenderCache.queueRect(x + 43, y + 32, 78, 72, true, (byte) 0, 4484505, 10500);
        RenderCache.queueRect(x + 43, y + 32, 78, 72, false, (byte) 0, 3021583, 10500);
        RenderCache.queueRect(x + 44, y + 33, 78, 72, false, (byte) 0, 15394777, 10500);
        // Nine cells, 3 per row, 25 by 21 pixels apart.
        drawGridDots(x + 43 + 5, y + 32 + 7, 25, 21, 9, 3, 10500);
        RenderCache.queueImage(9, 26, x + 44, y + 110, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 26, x + 85, y + 110, (byte) 0, (byte) 1, 10500);
        RenderCache.queueImage(9, 1, x + 47, y + 120 + 41 + 1, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 25, x + 65, y + 120 + 41 + 1, (byte) 0, (byte) 0, 10500);
    }

    static void moveGridCursor2(int key) {
        // Three pages of 3 by 3 cells, 27 cells in all, with wrap at both ends.
        int cols = 3;
        int rows = 3;
        int pages = 3;
        switch (key) {
            case -7: {
                BagScreen.gridIndex = 0;
                return;
            }
            case -4: {
                if (BagScreen.gridIndex == cols * rows * pages - 1) {
                    BagScreen.gridIndex = 0;
                    return;
                }
                ++BagScreen.gridIndex;
                return;
            }
            case -3: {
                if (BagScreen.gridIndex == 0) {
                    BagScreen.gridIndex = cols * rows * pages - 1;
                    return;
                }
                --BagScreen.gridIndex;
                return;
            }
            case -1: {
                if (BagScreen.gridIndex < cols) {
                    // Up from the first row goes to the same column on the last row of the last
                    // page: cell 1 gives 1 + 3 * 8 = 25.
                    BagScreen.gridIndex += cols * (rows * pages - 1);
                    return;
                }
                BagScreen.gridIndex -= cols;
                return;
            }
            case -2: {
                if (cols * rows * pages - 1 - BagScreen.gridIndex < cols) {
                    BagScreen.gridIndex %= cols;
                    return;
                }
                BagScreen.gridIndex += cols;
                return;
            }
            case -6:
            case -5: {
                if (BagScreen.gridIndex < BagScreen.bagSlots.length) {
                }
            }
        }
    }

    public static void drawUpgradePanel() {
        int x = MapScene.viewX + BagScreen.offsetX;
        int y = MapScene.viewY + BagScreen.offsetY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 8, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 2, (byte) 1, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 6, (byte) 2, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 0, (byte) 3, 10500);
        RenderCache.queueImage(9, 60, x + 48, y + 120 - 82, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 25, x + 65, y + 120 - 82, (byte) 0, (byte) 0, 10500);
        for (int i = 0; i < 4; ++i) {
            RenderCache.queueImage(9, 19, x + 60, y + 60 + i * 17, (byte) 0, (byte) 0, 10500);
        }
        RenderCache.queueImageRegion(9, 66, x + 124, y + 32 + 23, 0, 0, 9, 34, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 66, x + 124, y + 70 - 16 + 23, 0, 10, 9, 20, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 66, x + 122, y + 85 - 12 + 23, 0, 0, 9, 34, (byte) 0, (byte) 3, 10500);
        RenderCache.queueNumber(GameEngine.roles[BagScreen.selectedIndex2].level, 9, 31, x + 50 + 55, y + 29 + 19, 10, 0, (byte) 8, 10500);
        // Four fixed skill names drawn 17 pixels apart.
        String[] names = {"雷之咒", "武破虚空", "狂风乱舞", "光震天宇"};
        String[] descriptions = {"\u654c\u65b9\u5355\u4f53#B60%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B60#D\u70b9", "\u6211\u65b9\u7fa4\u4f53\u63d0\u9ad8#B30%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B100#D\u70b9", "\u654c\u65b9\u7fa4\u4f53#B100%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B120#D\u70b9", "\u654c\u65b9\u5355\u4f53#B160%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B150#D\u70b9"};
        for (int j = 0; j < names.length; ++j) {
            RenderCache.queueString(names[j], x + 88, y + 75 + j * 17, (byte) 5, 255, 10600);
        }
        RenderCache.queueImage(9, 26, x + 44, y + 128, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 26, x + 85, y + 128, (byte) 0, (byte) 1, 10500);
    }

    private static void drawCard(int x, int y, int slot, boolean highlighted, int layer) {
        // Same layout as drawPotionIcon: the skill name and its icon number.
        Skill skill = GameEngine.skillDefs[BagScreen.bagSlots[slot]];
        short icon = skill.icon;
        RenderCache.queueString(skill.name, x + 2, y + BagScreen.cellSize / 2, (byte) 1, highlighted ? 12309122 : 0, layer);
        RenderCache.queueNumber(icon, 9, 28, x + 170 - 22, y + BagScreen.cellSize / 2, 10, 1, (byte) 7, layer);
    }

    static void moveListCursor(int key) {
        // One column of four rows; up from 0 wraps to 3 and down from 3 wraps to 0.
        int cols = 1;
        int rows = 4;
        switch (key) {
            case -6:
            case -5: {
                // Confirm opens the item options (state 61) only on a filled row.
                if (BagScreen.gridIndex < BagScreen.bagSlots.length) {
                    GameCanvas.setState((byte) 61);
                }
                return;
            }
            case -7: {
                BagScreen.gridIndex = 0;
                return;
            }
            case -1: {
                if (BagScreen.gridIndex < cols) {
                    BagScreen.gridIndex += cols * (rows - 1);
                    return;
                }
                BagScreen.gridIndex -= cols;
                return;
            }
            case -2: {
                if (cols * rows - 1 - BagScreen.gridIndex < cols) {
                    BagScreen.gridIndex %= cols;
                    return;
                }
                BagScreen.gridIndex += cols;
                return;
            }
        }
    }

    public static void drawScrollingList(String[] lines, int x, int y, int width, int height, int outlineColor, int fillColor, int layer) {
        RenderCache.setClipRect(x, y, width, height, layer);
        // Rows are listLineHeight apart and the text scrolls only when it has more rows than fit.
        int visibleLines = height / BagScreen.listLineHeight;
        int length = lines.length;
        if (GameCanvas.keyHeld) {
            BagScreen.scrollDelay = 20;
            BagScreen.textScrollOffset = 0;
        }
        if (length > visibleLines) {
            if (BagScreen.scrollDelay > 0) {
                --BagScreen.scrollDelay;
            }
            // After all rows have passed, the offset jumps to -height - 5 so the text re-enters
            // from below.
            if (BagScreen.scrollDelay == 0 && (BagScreen.textScrollOffset += BagScreen.textScrollSpeed) >= length * BagScreen.listLineHeight) {
                BagScreen.textScrollOffset = -height - 5;
            }
        }
        for (int j = 0; j < length; ++j) {
            byte[][] offsets = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
            // Drawing the string offset by one pixel in four directions in outlineColor makes an
            // outline. The fillColor is drawn on top.
            for (int k = 0; k < offsets.length; ++k) {
                RenderCache.queueString(lines[j], x + offsets[k][0], y + offsets[k][1] + j * BagScreen.listLineHeight - BagScreen.textScrollOffset, (byte) 0, outlineColor, layer);
            }
            RenderCache.queueString(lines[j], x, y + j * BagScreen.listLineHeight - BagScreen.textScrollOffset, (byte) 0, fillColor, layer);
        }
        RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);
    }

    static void showCharacterHint() {
        int taskIndex = -1;
        // Finds the first task whose status is 1 or 2.
        for (int i = 0; i < MapLayer.taskStatus.length; ++i) {
            if (MapLayer.taskStatus[i] == 1 || MapLayer.taskStatus[i] == 2) {
                taskIndex = i;
                break;
            }
        }
        if (taskIndex != -1 && BagScreen.hintShown == 0) {
            String name = MapLayer.texts[taskIndex][1];
            String heroName = "古云轩";
            // Element 9 of the task's data picks the speaker and the name shown in the bubble.
            if (MapLayer.taskData[taskIndex][9] == 2) {
                heroName = "温青青";
            } else if (MapLayer.taskData[taskIndex][9] == 3) {
                heroName = "莫莹雪";
            } else if (MapLayer.taskData[taskIndex][9] == 5) {
                heroName = "天儿";
            }
            GameCanvas.showBubbleDialog(MapLayer.taskData[taskIndex][9], 0, 0, heroName, name, false, true);
        }
    }

    public static boolean animatePopIn(int x, int y, int width, int height, int layer) {
        if (GameCanvas.keyHeld) {
            BagScreen.scrollDelay = 20;
            BagScreen.marqueeOffset = 0;
            BagScreen.textScrollOffset = 0;
            BagScreen.popInStep = 1;
        }
        // The box grows in five steps from the centre: with width 100 at step 2 it is 40 wide and
        // inset 30. A held key restarts at step 1.
        int w = BagScreen.popInStep * width / 5;
        int h = BagScreen.popInStep * height / 5;
        RenderCache.queueBorderRect(x + (width - w) / 2, y + (height - h) / 2, w, h, RenderCache.charColor('X'), -872208585, layer);
        // Returns false until the fifth step, so callers draw their contents only once it is full
        // size.
        if (BagScreen.popInStep < 5) {
            ++BagScreen.popInStep;
            return false;
        }
        return true;
    }

    /**
     * Draws a cell of a 10-column sheet: column cell % 10, row cell / 10. Cell 23 is column 3, row 2.
     */
    public static void drawGridCell(int cell, int x, int y, int layer) {
        int cols = 10;
        RenderCache.queueImageGrid(9, 45, x, y, cols, 4, cell % cols, cell / cols, (byte) 0, (byte) 0, layer);
    }

    /**
     * Vertical scrollbar of the given height. The track is tiled in 10-pixel pieces, with the last
     * piece trimmed to the remainder. The thumb position is pos out of count entries. With height =
     * 56 there are 5 tiles, the last 4 pixels high.
     */
    public static void drawScrollbar(int pos, int count, int x, int y, int height, int layer) {
        int tiles = (height - 12) / 10 + 1;
        for (int i = 0; i < tiles; ++i) {
            if (i != tiles - 1) {
                RenderCache.queueImageRegion(9, 15, x, y + i * 10 + 6, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
            } else {
                RenderCache.queueImageRegion(9, 15, x, y + i * 10 + 6, 0, 0, 6, (height - 12) % 10, (byte) 0, (byte) 0, layer);
            }
        }
        RenderCache.queueImageRegion(9, 15, x, y, 6, 0, 6, 6, (byte) 0, (byte) 0, layer);
        RenderCache.queueImageRegion(9, 15, x, y + height - 6, 6, 0, 6, 6, (byte) 0, (byte) 2, layer);
        // When count is 1 the thumb stays at the top, which also avoids dividing by zero.
        RenderCache.queueImageRegion(9, 15, x + 1, y + (count == 1 ? 0 : (height - 16) * pos / (count - 1)) + 6, 7, 6, 4, 4, (byte) 0, (byte) 0, layer);
    }

    // shows one line of a tutorial; past its last line the tutorial is closed
    static void showTutorialText(byte tutorial, byte step) {
        if (step < 0) {
            return;
        }
        // A step past the tutorial's last line ends it.
        if (step >= BagScreen.helpPages[tutorial].length) {
            endTutorial(tutorial);
            return;
        }
        // Shows one line in the tutorial dialog; its colour markers are handled by showDialog.
        GameCanvas.showDialog(-1, 0, 0, "\u6559\u5b66\u63d0\u793a", BagScreen.helpPages[tutorial][step], false, false);
    }

    static void onTutorialStep(int tutorial, int step) {
        switch (tutorial) {
            case 0:
                switch (step) {
                    // Step 5 of tutorial 0 puts the talent cursor on cell 14 and confirms it, as
                    // if the player had chosen that talent.
                    case 5:
                        BagScreen.gridIndex = 14;
                        handleSkillAction(-5);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    static void endTutorial(int tutorial) {
        BagScreen.tutorialStep = -1;
        // Ending tutorial 0 clears the popup frame and sends back (-7) through handleReturnKey;
        // ending tutorial 2 moves the battle to state 2.
        if (tutorial == 0) {
            GameCanvas.popupFrame = 0;
            handleReturnKey(-7);
            // showSkillDetailById uses the cursor left by the tutorial before it is moved to 5.
            showSkillDetailById(BagScreen.gridIndex);
            BagScreen.gridIndex = 5;
        } else if (tutorial == 2) {
            GameCanvas.popupFrame = 0;
            BattleScene.changeState((byte) 2);
        }
    }

    static void nextTutorialStep() {
        showTutorialText(BagScreen.tutorialId, ++BagScreen.tutorialStep);
    }

    static void drawFrame(int x, int y, int width, int height, int thickness, int layer) {
        int color = RenderCache.charColor('G');

        // Drawn on three frames of every four; thickness nested rectangles, each 1 pixel further
        // in.
        if (GameCanvas.frameCounter % 4 != 0) {
            for (int i = 0; i < thickness; ++i) {
                RenderCache.queueRect(x + i, y + i, width - 2 * i, height - 2 * i, false, (byte) 0, color, layer);
            }
        }
    }

    static void drawBlinkingRing(int centerX, int centerY, int width, int height, int thickness, int layer) {
        int[] colors = new int[]{ RenderCache.charColor('B'), RenderCache.charColor('B') };

        // Visible on two frames of every four; each thickness step draws two ellipses shrunk by 2i
        // pixels in height and in width.
        if (GameCanvas.frameCounter % 4 < colors.length) {
            for (int i = 0; i < thickness; ++i) {
                RenderCache.queueArc(centerX - width / 2, centerY + i - height / 2, width, height - 2 * i, 0, 360, false, (byte) 0, colors[0], layer);
                RenderCache.queueArc(centerX + i - width / 2, centerY - height / 2, width - 2 * i, height, 0, 360, false, (byte) 0, colors[0], layer);
            }
        }
    }

   static void drawIconGrid(int icon, int x, int y, int layer) {
        // Background row icon / 2 of image 16 (64 pixels per row) and cell (icon % 2, icon / 2) of
        // a 2-by-2 grid.
        RenderCache.queueImageRegion(9, 16, x, y, 0, icon / 2 * 64, 108, 64, (byte) 0, (byte) 0, layer);
        RenderCache.queueImageGrid(9, 17, x + 12, y + 14, 2, 2, icon % 2, icon / 2, (byte) 0, (byte) 0, layer);
    }
}
