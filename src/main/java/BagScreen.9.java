import java.util.Vector;

public class BagScreen {

    static final int ROW_HEIGHT = 40;
    static final int cellSize = GameCanvas.fontHeight;

    static final int MAX_COLUMNS = 3;

    static int offsetX = 140;
    static int offsetY = 60;

    static byte[] slotOrder = new byte[]{0, 1, 2, 3, 4, 6, 5};
    static byte[] tabOrder = new byte[]{0, 1, 2, 3};
    static byte[] frameIds = new byte[]{0x57, 0x58, 0x59, 0x5A};

    static String[] categoryNames = new String[]{
        "\u6b66\u5668", "\u94e0\u7532", "\u978b\u5b50", "\u8170\u5e26", "\u9970\u54c1", "\u795e\u5668"
    };

    static int count;

    static int activePage = -1;

    static byte[] iconOrder = new byte[]{1, 0, 2, 3};

    static int cursorX;

    static int gridIndex;

    static int animFrame;

    static String[] detailLines;

    static byte baseStyle = 9;

    static int gaugeMax = 100;

    static boolean dirty;

    static int bonusValue;
    static int costValue;
    static int buyCount;

    static int levelValue;

    static boolean activeFlag;

    static int scrollPos;

    static byte overlayMode;

    static boolean atScrollEnd;

    static byte defaultTab = 7;

    static Vector itemList;

    static short[] bagSlots;

    static short[] equipItems;

    static int firstVisible;

    static int selectedIndex;

    static int bufferSize;

    static int colIndex;

    static int colorShadow = 12944203;

    static int animPhase;

    static final byte FIRST_CATEGORY = 0;
    static final byte LAST_CATEGORY = 5;

    static String[] helpLines;
    static String[] aboutLines;

    static byte lastKey2 = -1;

    static void drawFrame2() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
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
        if (gridIndex >= bagSlots.length) {
            detailLines = new String[0];
            return;
        }

        short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);

        boption:
        switch (GameEngine.itemType(entry[1])) {

            case 0: 
                buildDetailLines(entry);
                break;
        }
    }

    static void buildDetailLines(short[] entry) {
        Prop prop = GameEngine.itemDefs[GameEngine.itemIndex(entry[1])];

        Vector vector = new Vector();
        vector.addElement(prop.name);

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

        boption:
        switch (key) {
            case -1:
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
                // findSlotIndex returns -1 for an empty cell, so confirming on an empty cell does
                // nothing.
                if (length > 0 && findSlotIndex(bufferSize, colIndex, bagSlots.length) != -1) {
                    selectedIndex = findSlotIndex(bufferSize, colIndex, bagSlots.length);
                    // Entries in the first two rows are opened with activeFlag set, and those in
                    // the last row with it cleared. Only a cleared flag lets the confirm key buy.
                    selectIndex(bagSlots[selectedIndex], bufferSize <= 1);
                }
                break;

            case -7:
                bufferSize = 0;
                colIndex = 0;
                GameCanvas.setState((byte) 7);
                break;
        }
    }

    static void selectItem(int index) {
        bonusValue = 1;
        // Both start at 1 so the quantity and its limit are never zero, even if a later step here
        // throws before they are reset.
        costValue = 1;

        short[] entry = (short[]) itemList.elementAt(index);
        Item item = GameEngine.getDefOfItem(entry);
        System.out.println("buy name = " + item.name);

        buyCount = getItemPrice(entry);
        
        System.out.println("price = " + buyCount);
        
        costValue = item.price;
        
        // levelValue is always the unit price times the quantity, so every change to bonusValue
        // below is followed by recomputing it.
        levelValue = bonusValue * buyCount;
        
        GameCanvas.setState((byte) 54);
    }

    /**
     * Counts the entries that pass the consumable test when flag is false, or the equipment test
     * when it is true. The loop walks the length of slots but always reads bagSlots, so the two
     * arrays must be the same length.
     */
    static int countItems(short[] slots, boolean flag) {
        int total = 0;
        for (int idx = 0; idx < slots.length; idx++) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[idx]);

            if (!flag) {
                if (isConsumable(GameEngine.getDefOfItem(entry), flag)) {
                    total++;
                }
            } else if (isEquipment((Equipment) GameEngine.getDefOfItem(entry), flag)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Maps a cursor cell in the 7-column, 3-row grid to a bagSlots index, or returns -1 when the
     * cell is empty. Example with total 10 and filled 2: rows 0 and 1 cover indices 0 to 7, and
     * row 2, columns 0 and 1, give indices 8 and 9.
     */
    static int findSlotIndex(int row, int col, int total) {
        int index = -1;

        int columns = 7;

        int rows = 3;

        int filled = countItems(bagSlots, dirty);

        // the first two rows map row by row; the last row holds the counted entries at the end of the list
        if (row < rows - 1) {
            // The top rows hold only the entries that are not counted by countItems, which are the
            // first total - filled entries.
            boolean filled2 = row * columns + col <= total - 1 - filled;
            if (filled2) {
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
        Item item = GameEngine.getDefOfItem(entry);

        buyCount = getItemPrice(entry);
        costValue = item.price;
        levelValue = bonusValue * buyCount;
        activeFlag = flag;

        if (!GameEngine.inputFocus) {
            GameCanvas.setState((byte) 54);
        }
    }

    static void drawCursor() {
        int x = MapScene.viewX + offsetX + 180;
        int y = MapScene.viewY + offsetY;
        short[] entry = (short[]) itemList.elementAt(selectedIndex);
        GameEngine.getDefOfItem(entry);

        drawItemCell(x, y + 62, GameEngine.itemType(entry[1]), selectedIndex, bonusValue, levelValue, true);
    }

    static void onClick(int x, int y) {
        int[] bounds = new int[]{267, 147, 106, 36};
        if (RenderCache.containsPoint(bounds, x, y)) {
            if (RenderCache.cellIndex(bounds, x, y, 53, 36) == 0) {
                onQuantityKey(-3);
            } else {
                onQuantityKey(-4);
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void onQuantityKey(int key) {
        boption:
        switch (key) {
            case -1:
                // Up adds 10 while that stays below costValue - 10; otherwise it jumps to 99, not
                // to costValue. The right key stops at costValue.
                if (bonusValue < costValue - 10) {
                    bonusValue += 10;
                } else {
                    bonusValue = 99;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -2:
                if (bonusValue > 10) {
                    bonusValue -= 10;
                } else {
                    bonusValue = 1;
                }
                levelValue = buyCount * bonusValue;
                break;
            case -3:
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
                // When activeFlag is set the confirm key makes no purchase and falls through to
                // close the screen.
                if (!activeFlag) {
                    // The break leaves only the inner switch, so the screen stays open and the
                    // no-gold dialogue shows.
                    if (GameEngine.money < levelValue) 
                    {
                        showNoGold();
                        break;
                    }
                    short[] entry = (short[]) itemList.elementAt(bagSlots[selectedIndex]);
                    byte stype = GameEngine.itemType(entry[1]);
                    short stag = GameEngine.itemIndex(entry[1]);
                    // Money is taken only after the item has been added. If canAddItem refuses,
                    // nothing changes and the screen simply closes.
                    if (GameEngine.canAddItem(stype, stag, bonusValue)) {
                        GameEngine.addItem(stype, stag, bonusValue, true);
                        GameEngine.money -= levelValue;
                        GameCanvas.startDialogue(new String[]{
                            "失去金钱" + levelValue + "两",
                            "得到" + GameEngine.itemDef(stype, stag).name + "x" + bonusValue
                        });
                    }
                }
            // Confirm falls through to this case, so a purchase or a refusal also returns to the
            // previous state.
            case -7:
                GameCanvas.setState(GameCanvas.previousState);
        }
    }

    static void showNoGold() {
        GameCanvas.startDialogue(new String[]{
            "金钱不足！", "在商城中可购买"
        });
    }

    static void showNoStamina() {
        GameCanvas.startDialogue(new String[]{
            "潜能点不足！", "在商城中可购买"
        });
    }

    static void openCategory(int category, int max) {
        activePage = category;
        gaugeMax = max;
        setItems(GameEngine.items, GameEngine.categoryItemIds(activePage), true);
        GameCanvas.setState((byte) 52);
    }

    static void drawCategoryPanel() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;

        drawMainFrame(x, y, 10500);

        drawTab(6, x + 360 - 50, y, false);

        int panelX = x + 95;
        int panelY = y + 36;

        drawArrows((activePage == 0) ? 1 : -1, 0);

        drawTopButtons();
    }

    static void onListKey(int key) {
        int length = bagSlots.length;

        boption:
        switch (key) {
            case -2:
                if (selectedIndex < length - 1) {
                    selectedIndex++;
                }
                // Keeps a window of 5 visible rows. With firstVisible 0, moving to index 5 sets
                // firstVisible to 1.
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
                if (length > 0) {
                    loadItem(bagSlots[selectedIndex]);
                }
                break;
            case -7:
                GameCanvas.setState(GameCanvas.previousState);
        }
    }

    static void loadItem(int index) {
        short[] entry = (short[]) itemList.elementAt(index);
        gaugeMax = 50;
        buyCount = getItemPrice(entry);
        bonusValue = 1;
        // entry[2] caps the quantity, and for this list it is taken to be the count held.
        costValue = entry[2];
        levelValue = bonusValue * buyCount;
    }

    static void drawDetailPanel() {
        int x = MapScene.viewX + offsetX + 180;
        int y = MapScene.viewY + offsetY;
        short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
        GameEngine.getDefOfItem(entry);

        drawItemCell(x, y + 62, (byte) activePage, gridIndex, bonusValue, levelValue, false);
    }

    static void onTouch(int x, int y) {
        int[] bounds = new int[]{267, 147, 106, 36};
        
        if (RenderCache.containsPoint(bounds, x, y)) {
            if (RenderCache.cellIndex(bounds, x, y, 53, 36) == 0) {
                onAction(-2);
            } else {
                onAction(-1);
            }
        }
        GameCanvas.handleFourButtonTouch(x, y);
    }

    static void onAction(int key) {
        boption:
        switch (key) {
            // Left and right wrap between 1 and costValue. Down and up step by 10 and clamp at
            // each end instead of wrapping.
            case -2: 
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
                // The item is removed before the lists are rebuilt, so the rebuilt lists no longer
                // hold the sold quantity.
                GameEngine.removeItem(bagSlots[gridIndex], bonusValue);

                boption2:
                switch (GameCanvas.previousState) {
                    case 63:
                        setItems(GameEngine.items, GameEngine.buildItemIdList(iconOrder[activePage], (byte) 17), true);
                        setExtraItems(GameEngine.items, GameEngine.buildItemIdList(new byte[]{17}), true);
                        showItemInfo(gridIndex);
                        GameCanvas.setState((byte) 70);
                        break;
                    case 61:
                        switch (activePage) {
                            case 1:
                                setItems(GameEngine.items, GameEngine.buildItemIdList((byte) 0, Prop.VALID_KINDS_A), false);
                                updateDetail();
                                GameCanvas.setState((byte) 60);
                                break;
                            case 2:
                                setItems(GameEngine.items, GameEngine.buildItemIdList((byte) 0, Prop.VALID_KINDS_C), true);
                                updateDetail();
                                GameCanvas.setState((byte) 83);
                                break;
                        }

                }
                // Money is credited after every confirm, whatever the previous state was.
                // levelValue must therefore still hold the total computed before the lists were
                // rebuilt.
                GameEngine.changeMoney(levelValue);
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
                        
                }
        }
    }

    static void onScrollClick(int x, int y) {
        int[] bounds = new int[]{265, 180, 80, 55};
        if (RenderCache.containsPoint(bounds, x, y)) {
            // Each 10 pixels across the 80-pixel bar is one step of 12. At x - 265 = 35 this gives
            // 3 * 12 = 36, and the result is clamped to the range 0 to 84.
            AudioManager.setVolume((x - bounds[0]) / 10 * 12);
            AudioManager.volume = Math.max(Math.min(AudioManager.volume, 84), 0);
        }
        if (RenderCache.containsPoint(GameCanvas.buttonRects[3], x, y)) {
            GameCanvas.instance.keyPressed(-7);
        }
    }

    static void onScrollKey(int key) {
        boption:
        switch (key) {
            case -6:
            case -5:
                GameCanvas.setState((byte) 2);
                break;
            case -7:
                GameCanvas.setState(GameCanvas.previousState);
                break;
            case -3: 
                AudioManager.setVolume(AudioManager.volume - 12);
                break;
            case -4: 
                AudioManager.setVolume(AudioManager.volume + 12);
        }
        // The clamp runs after every key, so repeated left or right presses cannot push the volume
        // past 0 or 84.
        AudioManager.volume = Math.max(Math.min(AudioManager.volume, 84), 0);
    }

    static void drawHeader() {
        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;
        drawRowPanelAt(x, y, 10500);

        RenderCache.queueImageRegion(9, 70, x + 180 - 22, y + 14, 0, 15, 44, 14, (byte) 0, (byte) 0, 10500);

        int panelWidth = 300;
        int panelHeight = 152;
        int panelX = x + 180 - panelWidth / 2;
        drawScrollList(helpLines, 0, panelX, y + 70, panelWidth, panelHeight, cellSize, 10500);
        drawArrows(0, -1);
    }

    static void onArrowClick(int x, int y) {
        if (RenderCache.containsPoint(new int[]{457, 118, 30, 45}, x, y)) {
            setScrollDir(-1);
        }
        if (RenderCache.containsPoint(new int[]{457, 240, 30, 45}, x, y)) {
            setScrollDir(-2);
        }
        GameCanvas.dispatchTouchKey(GameCanvas.buttonRects[3], x, y, -7);
    }

    static void setScrollDir(int key) {
        boption:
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
        overlayMode = 0;
    }

    /**
     * Draws wrapped lines inside a clip rectangle, offset by scrollPos, and then moves scrollPos
     * by overlayMode * 5 pixels for each call.
     */
    static void drawScrollList(String[] labels, int first, int x, int y, int width, int height, int rowHeight, int layer) {
        int charsPerLine = (width - 4) / GameCanvas.cjkCharWidth;
        RenderCache.setClipRect(x, y, width, height, layer);
        int top = y - scrollPos;

        int rows = 0;
        for (int idx = 0; idx < labels.length; idx++) {
            // A line reading "↓" starts at the middle of the panel; every other line starts at the
            // left edge. The return value is the number of wrapped rows used.
            rows += drawWrappedText(labels[idx], labels[idx].equals("↓") ? x + width / 2 : x, top + rows * rowHeight, rowHeight, first, layer, charsPerLine, (byte) 0);
        }

        // The clip is set back to the full 640 by 360 view so that later draws on this layer are
        // not cut off.
        RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);

        int total = rows * rowHeight;
        drawScrollbar(scrollPos, total - height + 1, x + width, y, height, layer);

        scrollPos += overlayMode * 5;
        // atScrollEnd is set before the clamp, so it reports true once the position reaches or
        // passes the bottom.
        atScrollEnd = scrollPos >= total - height;

        // When the content is shorter than the panel, total - height is negative and the max clamp
        // that follows pins scrollPos to 0.
        scrollPos = Math.min(total - height, scrollPos);
        scrollPos = Math.max(0, scrollPos);
    }

    public static void drawCharList(char[][] lines, int x, int y, int width, int height, int lineHeight, int layer) {
        int charsPerLine = width / GameCanvas.cjkCharWidth;
        RenderCache.setClipRect(x, y, width, height, layer);
        int top = y - scrollPos;
        // Only the length of the first line decides the line count, plus one extra line.
        int lineCount = lines[0].length / charsPerLine + 1;

        RenderCache.queueChars(lines, x, top, GameCanvas.cjkCharWidth, lineHeight, charsPerLine, (byte) 0, layer);

        RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, layer);

        int total = lineCount * lineHeight;
        drawScrollbarTrack(x + width + 17, y + 8, height, 1, total - height + 1, scrollPos, layer);

        scrollPos += overlayMode * 5;
        scrollPos = Math.min(total - height, scrollPos);
        scrollPos = Math.max(0, scrollPos);
    }

    static byte barInset = 4;
    static byte barOffset = 4;

    private static void drawScrollbarTrack(int x, int y, int height, int step, int range, int pos, int layer) {
        // With step 1, no track is drawn when range is 1 or less, which means the content fits
        // within the panel. This check also keeps the range - 1 division below from dividing by
        // zero.
        if (step >= range) {
            return;
        }
        RenderCache.queueImageRegion(9, 15, x - barInset, y, 6, 0, 6, 6, (byte) 0, (byte) 0, layer);
        // Fills the middle of the track with 10-pixel segments. A height of 152 gives (152 - 24) /
        // 10 + 2 = 14 segments.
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
        // The thumb offset is pos scaled into the track height after the 14-pixel top cap. At pos
        // 0 it sits 9 pixels above the adjusted top.
        RenderCache.queueImageRegion(9, 15, x - barInset, y - 9 + (height - barOffset) * pos / (range - 1), 6, 6, 6, 4, (byte) 0, (byte) 0, layer);
    }

    static void drawListPanel() {

        int x = MapScene.viewX + offsetX;
        int y = MapScene.viewY + offsetY;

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
        RenderCache.queueImage(9, 0, x + 180, y, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, x + 180, y, (byte) 0, (byte) 1, layer);
        drawArrowButtons(x + 7 + offset, y + 38, layer);
    }

    /**
     * The x and y arguments are ignored, and the panel is always placed at the screen offset.
     */
    public static void drawRowPanelAt(int x, int y, int layer) {
        int baseX = MapScene.viewX + offsetX;
        int baseY = MapScene.viewY + offsetY;
        RenderCache.queueImage(9, 0, baseX + 180, baseY, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, baseX + 180, baseY, (byte) 0, (byte) 1, layer);
        drawArrowButtons(baseX + 7, baseY + 38, layer);
    }

    private static void drawArrowButtons(int x, int y, int layer) {
        int width = RenderCache.getImage(9, 18).getWidth();
        int height = RenderCache.getImage(9, 18).getHeight();
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 + 0), (byte) 0, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (4 - 2), (byte) 1, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 - 2), (byte) 2, layer);
        RenderCache.queueImage(9, 18, x + width, y + height, (byte) (8 - 8), (byte) 3, layer);
    }

    private static void drawBackground(int x, int y, int layer) {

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

        RenderCache.queueRect(x + 2, y + 34, 356, 18, true, (byte) 0, 0x593535, layer);

        RenderCache.queueImage(9, 0, x + 180, y, (byte) (8 - 2), (byte) 0, layer);
        RenderCache.queueImage(9, 0, x + 180, y, (byte) 0, (byte) 1, layer);

        // Pages 1 to 3 skip the bottom info box. Every other page, including -1 when nothing is
        // open, draws it.
        boption:
        switch (activePage) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                RenderCache.queueRect(x + 16, y + 159, 316, 65, true, (byte) 0, 0x6F4535, layer);
                RenderCache.queueFrameBorder(9, 12, x + 16, y + 159, 316, 65, true, 0xD5B15C, layer);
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
        // Cells fill the grid row by row. With cols 7, index 8 lands at column 1 of row 1.
        for (int idx = 0; idx < count; idx++) {
            RenderCache.queueImage(9, 3, x + idx % cols * dx, y + idx / cols * dy, (byte) 0, (byte) 0, layer);
        }
    }
}
