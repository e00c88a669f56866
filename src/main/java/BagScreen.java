import java.util.Vector;

public class BagScreen {
    static int lastScreen;
    static final int panelWidth = 360;
    static final int panelHeight = 240;
    static final int ROW_HEIGHT = 40;
    static final int colorFill = 12309122;
    static final int stateNone = 0;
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
    static int offsetX = 140;
    static int offsetY = 60;
    static int lastCommand = 0;
    static byte[] slotOrder = {0, 1, 2, 3, 4, 6, 5};
    static byte[] animFrames = {0, 1, 2, 1};
    static byte[] tabOrder = {0, 1, 2, 3};
    static int pageIndex = 0;
    static int selectedOption = 0;
    static byte[] optionStates = {87, 88, 89, 90};
    static int equipCapacity;
    static String[] categoryNames = {"\u6b66\u5668", "\u94e0\u7532", "\u978b\u5b50", "\u8170\u5e26", "\u9970\u54c1", "\u795e\u5668"};
    static int[][][] heroFrames = {{{0, 0, 21, 39}, {21, 0, 19, 39}, {40, 0, 19, 39}},
            {{128, 0, 21, 39}, {149, 0, 19, 39}, {168, 0, 19, 39}},
            {{59, 0, 23, 39}, {83, 0, 23, 39}, {105, 0, 23, 39}}};
    static byte[] walkCycle = {0, 1, 0, 2};
    static String[] heroIntros = {"\u4e0a\u53e4\u9752\u5e1d\u8f6c\u4e16\uff0c\u4e3a\u4eba\u5b64\u50b2\uff0c\u4e0d\u5c51\u540d\u5229\uff0c\u4ed9\u529b",
            "\u4ed9\u743c\u5bab\u5f1f\u5b50\uff0c\u6027\u683c\u7565\u663e\u8f6f\u5f31\uff0c\u5584\u826f\u53ef\u4eb2\uff0c\u4ed9\u529b",
            "\u897f\u7476\u8f6c\u4e16\uff0c\u4e3a\u4eba\u806a\u660e\u673a\u8b66\uff0c\u505a\u4e8b\u6709\u6761\u7406\uff0c\u4ed9\u529b"};
    static int heroIndex;
    static int cursorX = 0;
    static int activePage = -1;
    static int frameCounter = 0;
    static byte blinkState = 0;
    static byte[] iconOrder = {1, 0, 2, 3};
    static int firstVisible;
    static int scrollOffset = 0;
    static int tickCount = 0;
    static int hoverIndex = -1;
    static byte[][] frameRects = {{0, 0, 16, 16}, {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 48, 16, 16},
            {0, 32, 16, 16}, {0, 32, 16, 16}, {0, 32, 16, 16}};
    static int gridIndex = 0;
    static byte[][] cellFrames = {{26, 0, 26, 26}, {26, 26, 26, 26}, {26, 52, 26, 26}, {26, 78, 26, 26}, {0, 0, 16, 16},
            {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
    static int pageCount = 0;
    static int entryCount = 0;
    static int clickCount = 0;
    static int hintShown = 0;
    static byte[] skillIcons = {4, 5};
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
    static Vector itemList;
    static short[] bagSlots;
    static short[] filterSlots;
    static int listCursor;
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
    static int lineHeight = GameCanvas.fontHeight;
    static byte forgeState = 0;
    static final byte FORGE_IDLE = 0;
    static final byte FORGE_PICK = 1;
    static final byte FORGE_DONE = 2;
    static byte forgeEquip = -1;
    static byte forgeGem = -1;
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

    public static void clampRect(int[] rect) {
        // Keeps the start index inside 0..rect[2]-1. If the window at rect[1] with length rect[3]
        // would run past rect[2], it is pulled back so it ends at rect[2], and never goes below 0.
        if (rect[0] >= rect[2]) {
            rect[0] = Math.max(0, rect[2] - 1);
        }
        if (rect[1] + rect[3] > rect[2]) {
            rect[1] = Math.max(0, rect[2] - rect[3]);
        }
    }

    static void drawTabIcons() {
        int viewX = MapScene.viewX;
        int viewY = MapScene.viewY;
        drawIconGrid(1, viewX + 420, viewY + 258 - 64, 10500);
        drawSlotFrame(viewX + 320, viewY + 138, 10500);
        for (int i = 0; i < slotOrder.length; i++) {
            drawTab(i, viewX + 194 + i * 42, viewY + 138, i == lastCommand);
        }
    }

    private static void drawTopButtons() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        RenderCache.queueImageRegion(9, 49, x + 45 + 180 - 60, y + 229, 0, 0, 13, 13, (byte) 2, (byte) 0, 10500);
        RenderCache.queueImage(9, 46, x + 64 + 180 - 60, y + 230, (byte) 2, (byte) 0, 10500);
        RenderCache.queueImagePart(GameEngine.money, 9, 10, x + 96 + 180 - 60, y + 224, 10, 1, (byte) 4, 10500);
    }

    private static void drawBottomBar(int x, int y, int depth) {
        RenderCache.queueImageRegion(9, 49, x, y + 13, 0, 0, 13, 13, (byte) 2, (byte) 0, depth);
        RenderCache.queueImage(9, 46, x + 19, y + 14, (byte) 2, (byte) 0, depth);
        RenderCache.queueImagePart(GameEngine.money, 9, 10, x + 51, y + 7, 10, 1, (byte) 4, depth);
    }

    public static void handleTabClick(int x, int y) {
        int margin = 23;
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
        // This is the close area. It behaves the same as the -7 back key.
        if (RenderCache.containsPoint(new int[]{420, 197, 108, 57}, x, y)) {
            onTabAction(-7);
        }
    }

    static void onTabAction(int key) {
        int tabCount = 7;
        switch (key) {
            case -7:
                lastCommand = 0;
                GameEngine.instance.startScript((byte) 10, (byte) 7);
                break;
            case -6:
            case -5:
                switch (lastCommand) {
                    case 0:
                        GameCanvas.setState((byte) 31);
                        moveSelection(-5);
                        break;
                    case 1:
                        activePage = 0;
                        // The item list and the extra list must both be set before the state
                        // change and the initial -5 call, which draw from them.
                        setItems(GameEngine.items, GameEngine.itemsOfType(1, (byte) 17), true);
                        setExtraItems(GameEngine.items, GameEngine.itemsOfKinds(new byte[]{17}), true);
                        GameCanvas.setState((byte) 32);
                        handleTabKey4(-5);
                        break;
                    case 2:
                        GameCanvas.setState((byte) 33);
                        handleHeroInput(-5);
                        break;
                    case 3:
                        GameCanvas.setState((byte) 40);
                        handleTabKey2(-5);
                        break;
                    case 4:
                        // This resets lastCommand and starts the exit script first, then loads map
                        // entries and shows the hint on top.
                        onTabAction(-7);
                        setItems(MapLayer.entries, MapLayer.entryIndices(hintShown), true);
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
                // With seven tabs, matching slotOrder, the cursor wraps at both ends: right from 6
                // goes to 0 and left from 0 goes to 6.
                lastCommand = lastCommand == tabCount - 1 ? 0 : lastCommand + 1;
                break;
            case -3:
                lastCommand = lastCommand == 0 ? 6 : lastCommand - 1;
                break;
            default:
                break;
        }
    }

    private static void drawTab(int index, int x, int y, boolean selected) {
        if (selected) {
            RenderCache.queueImage(9, 36, x, y, (byte) 3, (byte) 0, 10500);
            RenderCache.queueImageGrid(9, 38, x, y + 8, 7, 1, slotOrder[index], 0, (byte) 3, (byte) 0, 10500);
        } else {
            RenderCache.queueImageGrid(9, 37, x, y + 14, 7, 1, slotOrder[index], 0, (byte) 3, (byte) 0, 10500);
        }
    }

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

    public static void drawPanel() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        drawRowPanelAt(x, y, 10500);
        RenderCache.queueImage(9, 71, x + 180 - 33, y + 11, (byte) 0, (byte) 0, 10500);
        drawSideTabs(x, y, 10500);
        drawArrows(-1, -1);
    }

    private static void drawSideTabs(int x, int y, int depth) {
        for (int i = 0; i < tabOrder.length; i++) {
            boolean highlighted = i == gridIndex;
            // Each side tab is two mirrored 76-pixel halves of the same image. The highlighted row
            // uses the second 22-pixel band of the source.
            RenderCache.queueImageRegion(9, 72, x + 100, y + 82 + i * 27, 0, highlighted ? 22 : 0, 76, 22, (byte) 0, (byte) 0, 10500);
            RenderCache.queueImageRegion(9, 72, x + 100 + 76, y + 82 + i * 27, 0, highlighted ? 22 : 0, 76, 22, (byte) 0, (byte) 1, 10500);
            RenderCache.queueImageRegion(9, 73, x + 180, y + 85 + i * 27, highlighted ? 64 : 0, tabOrder[i] * 18, 64, 18, (byte) 3, (byte) 0, depth);
        }
    }

    static void handleListClick(int x, int y) {
        int[] area = {240, 142, 152, 103};
        if (RenderCache.containsPoint(area, x, y)) {
            // Rows are 27 pixels high, matching the 27-pixel spacing of the side tabs drawn in
            // drawSideTabs.
            int index = RenderCache.cellIndex(area, x, y, 152, 27);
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
                gridIndex = 0;
                GameEngine.instance.startScript((byte) 10, (byte) 7);
                break;
            case -6:
            case -5:
                switch (gridIndex) {
                    case 0:
                        selectedOption = 0;
                        GameCanvas.setState((byte) 50);
                        loadItemList(selectedOption);
                        onSlotAction(-5);
                        break;
                    case 1:
                        // Lock 0 gates the whole feature. Lock 1 then decides whether a purchase
                        // is still needed or the feature is already owned.
                        if (Config.isLocked(0)) {
                            GameCanvas.startDialogue(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                            break;
                        }
                        if (Config.isLocked(1)) {
                            GameCanvas.instance.introScreen.startPurchase(1);
                            break;
                        }
                        GameCanvas.startDialogue(new String[]{"\u5df2\u5f00\u901a,\u65e0\u9700\u518d\u6b21\u8d2d\u4e70"});
                        break;
                    case 2:
                        if (Config.isLocked(0)) {
                            GameCanvas.startDialogue(new String[]{"\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                            break;
                        }
                        GameCanvas.instance.introScreen.startPurchase(2);
                        break;
                    case 3:
                        // Row 3 also requires story flag 33 to equal 1 before its purchase lock is
                        // checked.
                        if (StringUtil.flags[33] != 1) {
                            GameCanvas.startDialogue(new String[]{"\u8be5\u529f\u80fd\u6682\u672a\u5f00\u542f"});
                            break;
                        }
                        if (Config.isLocked(3)) {
                            GameCanvas.instance.introScreen.startPurchase(3);
                            break;
                        }
                        GameCanvas.startDialogue(new String[]{"\u5df2\u5f00\u901a,\u65e0\u9700\u518d\u6b21\u8d2d\u4e70"});
                        break;
                    default:
                        break;
                }
                break;
            case -2:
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
        int[] area = {190, 95, 253, 35};
        if (RenderCache.containsPoint(area, x, y)) {
            int index = RenderCache.cellIndex(area, x, y, 65, 35);
            // Tapping the already selected option does nothing, so the list is not rebuilt.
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
        int optionCount = 4;
        switch (key) {
            case -7:
                selectedOption = 0;
                GameCanvas.setState((byte) 59);
                break;
            case -6:
            case -5:
                // optionStates maps the four options, in index order, to the canvas state each one
                // opens. selectedOption must stay in 0..3.
                GameCanvas.setState(optionStates[selectedOption]);
                if (GameCanvas.currentState != 90) {
                    showItemInfo(gridIndex);
                    break;
                }
                updateDetail();
                break;
            case -4:
                // Changing the option rebuilds the list immediately. The cursor in gridIndex is
                // left unchanged.
                selectedOption = selectedOption == optionCount - 1 ? 0 : selectedOption + 1;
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
            // Cells are 30 by 30 pixels, the same pitch used for the item grid in drawItemGrid2.
            int index = RenderCache.cellIndex(area, x, y, 30, 30);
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
        // Pages of 7 columns by 5 rows
        int pages = (bagSlots.length - 1) / 35 + 1;
        int columns = 7;
        int rows = 5;
        switch (key) {
            case -7:
                gridIndex = 0;
                GameCanvas.setState((byte) 50);
                onSlotAction(-7);
                break;
            case -6:
            case -5:
                // The cursor may sit on an empty cell past the last bag entry; confirming there
                // does nothing and falls through to the info refresh below.
                if (gridIndex >= bagSlots.length) {
                    break;
                }
                selectedIndex = gridIndex;
                selectItem(bagSlots[gridIndex]);
                // Returns rather than breaks so the info panel is not redrawn after selectItem
                // takes over.
                return;
            case -4:
                // Moving right from the last cell of the last page wraps to cell 0, and left from
                // 0 wraps to the last cell, so the cursor never leaves 0..35*pages-1.
                gridIndex = gridIndex == columns * rows * pages - 1 ? 0 : gridIndex + 1;
                break;
            case -3:
                gridIndex = gridIndex == 0 ? columns * rows * pages - 1 : gridIndex - 1;
                break;
            case -2:
                // Moving down from the bottom row of the last page wraps to the same column on the
                // first row. For example, with 1 page, cell 31 (row 4, column 3) goes to 31 % 7 =
                // 3.
                gridIndex = columns * rows * pages - 1 - gridIndex < columns ? gridIndex % columns : gridIndex + columns;
                break;
            case -1:
                // Moving up from the first row jumps to the same column on the last row of the
                // last page. For example, with 1 page, cell 3 goes to 3 + 7*4 = 31.
                gridIndex = gridIndex < columns ? gridIndex + columns * (rows * pages - 1) : gridIndex - columns;
                break;
            default:
                break;
        }
        // State 90 shows a detail view that is refreshed through updateDetail; every other state
        // uses the floating item info box.
        if (GameCanvas.currentState != 90) {
            showItemInfo(gridIndex);
        } else {
            updateDetail();
        }
    }

    private static void loadItemList(int option) {
        Object selected = null;
        int source = 1;
        short[] ids;
        switch (option) {
            case 0:
                // Options 0 to 2 list bag items of the given kinds from source 1. Any other option
                // lists every item definition except kind 7 and ids 26 and 33, taken from source
                // 0.
                ids = GameEngine.listItems((byte) source, new byte[]{3});
                break;
            case 1:
                ids = GameEngine.listItems((byte) source, new byte[]{7, 11, 15});
                break;
            case 2:
                ids = GameEngine.listItems((byte) source, new byte[]{16});
                break;
            default:
                {
                    Vector names = new Vector();
                    for (short id = 0; id < GameEngine.itemDefs.length; id++) {
                        if (GameEngine.itemDefs[id].kind != 7 && id != 33 && id != 26) {
                            // Ids are stored as strings and parsed back to shorts. ids ends up
                            // holding the same ids in ascending order.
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
        Vector entries = new Vector();
        // The order is the identity mapping, so the list shows entries in creation order.
        short[] order = new short[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A single item is created for each id.
            entries.addElement(GameEngine.createItem(source, ids[i], 1));
            order[i] = (short) i;
        }
        setItems(entries, order, true);
    }

    public static void drawDetailPanel3() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        drawRowPanelAt(x, y, 10500);
        drawTopButtons();
        drawTabs(x + 35, y + 30);
        drawGridDots(x + 30, y + 75, 30, 30, 40, 10, 10500);
        drawItemGrid2(x + 30, y + 75);
        drawArrows(-1, -1);
    }

    static void drawItemGrid2(int x, int y) {
        int columns = 10;
        // The grid shows 4 rows of 10 columns, so 40 cells per page. The page is the one
        // containing the cursor; for example, gridIndex 45 is on page 1, which covers cells
        // 40..79.
        int pageSize = 4 * columns;
        int page = gridIndex / pageSize;
        // The last page may be partly filled, so the loop also stops at bagSlots.length.
        for (int i = page * pageSize; i < page * pageSize + pageSize && i < bagSlots.length; i++) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[i]);
            short defIndex = GameEngine.resetEvents(entry[1]);
            byte quality = 0;
            int color = 0;
            // The entry's type picks which definition table supplies quality and color: 0 uses
            // prop definitions and 1 uses equipment definitions. Any other type draws quality 0
            // with color 0.
            switch (GameEngine.beginBattle(entry[1])) {
                case 0:
                    quality = GameEngine.itemDefs[defIndex].quality;
                    color = GameEngine.itemDefs[defIndex].qualityColor();
                    break;
                case 1:
                    quality = GameEngine.equipDefs[defIndex].quality;
                    color = GameEngine.equipDefs[defIndex].qualityColor();
                    break;
                default:
                    break;
            }
            drawGridCell(quality, x + i % columns * 30 + 1, y + i % pageSize / columns * 30 + 1, 10510);
            RenderCache.queueRect(x + i % columns * 30, y + i % pageSize / columns * 30, 27, 27, false, (byte) 0, color, 10510);
        }
        // States 50 and 54 show the grid without the cursor or info box.
        if (GameCanvas.currentState != 50 && GameCanvas.currentState != 54) {
            RenderCache.queueImage(9, 75, x + gridIndex % columns * 30 - 6, y + gridIndex % pageSize / columns * 30 + 18, (byte) 0, (byte) 0, 10520);
            // The cursor is drawn even on an empty cell past the end, but no info box is shown
            // there.
            if (gridIndex >= bagSlots.length) {
                return;
            }
            short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
            short defIndex = GameEngine.resetEvents(entry[1]);
            Object selected = null;
            // Show the info box below the cell, or above it when it would run past the panel
            int infoOffset = y + gridIndex % pageSize / columns * 30 + 30 < MapScene.viewY + offsetY + 140 ? 30 : -93;
            switch (GameEngine.beginBattle(entry[1])) {
                case 0:
                    // The casts depend on itemDefs holding Prop instances and equipDefs holding
                    // Item instances.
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
}
