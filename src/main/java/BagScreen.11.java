import java.util.Vector;

public class BagScreen
{
    static int mode;
    static final int cellSize = GameCanvas.fontHeight;
    static final byte GRID_COLS = 3;
    static int offX = 140;
    static int offY = 60;
    static byte[] menuOrder = { 0, 1, 2, 3, 4, 6, 5 };
    static int selectedIndex2;
    static int gridIndex = 0;
    static int hintShown = 0;
    static String[] messages;
    static int pageCount;
    static int listOffset;
    static final byte GRID_ROWS = 3;
    static int cursor;
    static short[] bagSlots;
    static short[] equipItems;
    static byte scrollStep2 = 4;
    static byte scrollDelay;
    static int leftOffset;
    static int frameCounter;
    static final byte TUTORIAL_INTRO = 0;
    static String[] helpLines;
    static String[] aboutLines;
    static short[][] countMaze;
    static int choice;
    static byte[] iconIndex = { 6, 7, 8 };
    static int defaultScene = GameCanvas.fontHeight;
    static byte animStep2 = 0;
    static final byte TUTORIAL_FINAL = 2;
    static byte noneIndex = -1;
    static byte lastKey2 = -1;
    
    
    /**
     * Allocates 12 bullets and scatters each over x in [index, index+value] and y in [s, s+i].
     */
    public static void initBullets(final int index, final int s, final int value, final int i) {
        BagScreen.countMaze = new short[12][4];
        for (int q = 0; q < BagScreen.countMaze.length; ++q) {
            setBullet(q, index, s, value, i);
        }
    }
    
    /**
     * Moves each bullet upward by its speed. Once it reaches the top edge s, it is respawned
     * inside the spawn box. Bullets must have been created by initBullets first.
     */
    public static void updateBullets(final int index, final int s, final int w, final int h, final int anchor) {
        // Source rectangles {x, y, w, h}, one per bullet kind. Row 2 is never selected, because
        // setBullet only picks a kind from randomInt(2).
        final byte[][] data = { { 0, 0, 5, 7 }, { 5, 0, 5, 9 }, { 10, 0, 7, 11 } };
        for (int q = 0; q < BagScreen.countMaze.length; ++q) {
            BagScreen.countMaze[q][1] -= BagScreen.countMaze[q][3];
            if (BagScreen.countMaze[q][1] <= s) {
                setBullet(q, index, s, w, h);
            }
            RenderCache.queueImageBytes(9, 82, BagScreen.countMaze[q][0], BagScreen.countMaze[q][1], data[BagScreen.countMaze[q][2]], (byte)2, (byte)0, anchor);
        }
    }
    
    // '#' followed by a colour code sets the colour of the characters after it
    public static void parseColoredText(final String text, final char[][] array) {
		// The output length is the text length minus two per '#' (the marker and its code).
		// "ab#Bcd" gives 4 characters: a and b with colour 'A', c and d with colour 'B'.
		final int text_length = text.length();
		int di = text_length;
		for (int q = 0; q < text_length; ++q) {
			if (text.charAt(q) == '#') {
				di -= 2;
			}
		}
		array[0] = new char[di];
		array[1] = new char[di];
		di = 0;
		// Characters before the first '#' get colour 'A'.
		char col = 'A';
		for (int q2 = 0; q2 < text_length; ++q2) {
			final char ch = text.charAt(q2);
			if (ch == '#') {
				// Skips the code character so it is not copied as text.
				++q2;
				col = text.charAt(q2);
			} else {
				array[0][di] = ch;
				array[1][di] = col;
				++di;
			}
		}
	}
    
    /**
     * Same split as parseColoredText, but it allocates and returns the two-row array itself.
     */
    public static char[][] splitColoredText(final String text) {
		final char[][] array = new char[2][];
		final int text_length = text.length();
		int rslt = text_length;
		for (int q = 0; q < text_length; ++q) {
			if (text.charAt(q) == '#') {
				rslt -= 2;
			}
		}
		array[0] = new char[rslt];
		array[1] = new char[rslt];
		rslt = 0;
		char col = 'A';
		for (int q = 0; q < text_length; ++q) {
			final char ch = text.charAt(q);
			if (ch == '#') {
				++q;
				col = text.charAt(q);
			} else {
				array[0][rslt] = ch;
				array[1][rslt] = col;
				++rslt;
			}
		}
		return array;
	}
    
    /**
     * Reads /gameInfo.txt line by line. A line containing "<help", "<about", "<game", "<dis" or
     * "<load" opens a block. Lines up to the next one containing "/>" are collected. That block
     * then becomes helpLines, aboutLines, creditTitles, creditTexts or textPages.
     */
    static void loadGameInfo() {
        int infoId = 0;
        final Vector vector = new Vector();
        final java.lang.String data = Clock.loadText("/gameInfo.txt");
        
        final java.lang.String[] rows = StringUtil.split(data, "\n");
        for (int index = 0; index < rows.length; index++) {
            switch (infoId) {
                default:
                    switch (infoId) {
                        case 0:
                            // The tags are matched anywhere in the line, and the opening line
                            // itself is never stored.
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
                            
                            // Unlike the other tags this one has no continue, but the continue
                            // below has the same effect.
                            if (rows[index].indexOf("<load") != -1) {
                                infoId = 5;
                            }
                            
                            continue;
                        default:
                            // The closing line is not stored. A block that is never closed leaves
                            // its target array unassigned.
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
                                        GameCanvas.creditTitles = new java.lang.String[vector.size()];
                                        vector.copyInto(GameCanvas.creditTitles);
                                        break;
                                    }
                                    
                                    case 4: {
                                        GameCanvas.creditTexts = new java.lang.String[vector.size()];
                                        vector.copyInto(GameCanvas.creditTexts);
                                        break;
                                    }
                                    
                                    case 5: {
                                        GameCanvas.textPages = new java.lang.String[vector.size()];
                                        vector.copyInto(GameCanvas.textPages);
                                        break;
                                    }
                                }
                                
                                // Clears the buffer so the next block starts empty, then waits for
                                // a new opening tag.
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
        
        final java.lang.String[] array6 = null;
    }

    /**
     * Per bullet: [0] x, [1] y, [2] sprite kind, [3] upward speed in pixels per update, drawn from
     * randomRange(2, 4).
     */
    public static void setBullet(final int q, final int index, final int s, final int value, final int h) {
        BagScreen.countMaze[q][0] = (short)RenderCache.randomRange(index, index + value);
        BagScreen.countMaze[q][1] = (short)RenderCache.randomRange(s, s + h);
        BagScreen.countMaze[q][2] = (short)RenderCache.randomInt(2);
        BagScreen.countMaze[q][3] = (short)RenderCache.randomRange(2, 4);
    }

    public static void clearBullets() {
        BagScreen.countMaze = null;
    }

    public static void drawScoreDialog() {
        int x = MapScene.viewX + BagScreen.offX;
        int y = MapScene.viewY + BagScreen.offY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 83, x + 33, y + 7, 0, 56, 110, 14, (byte) 0, (byte) 0, 10500);
        RenderCache.queueString("你获得的积分为：", x + 10, y + 35, (byte) 0, 8597269, 10500);
        drawArrows(-1, 0);
        RenderCache.queueImageGrid(9, 11, x + 4, y + 240 - 5, 1, 2, 0, 0, (byte) 2, (byte) 0, 10500);
    }

    public static void handleMenuKey(int n) {
        switch (n) {
            case -7: {
                GameCanvas.setState(GameCanvas.previousState);
            }
        }
    }

    public static void drawResultDialog() {
        int x = MapScene.viewX + BagScreen.offX;
        int y = MapScene.viewY + BagScreen.offY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 26, x + 33, y + 7, 0, 56, 110, 14, (byte) 0, (byte) 0, 10500);
        drawArrows(-1, 0);
        RenderCache.queueImageGrid(9, 11, x + 4, y + 240 - 5, 1, 2, 0, 1, (byte) 2, (byte) 0, 10500);
    }

    public static void handleIgnoredKey(int n) {
        switch (n) {
            // no key has an action on this screen
        }
    }

    static void drawMainMenu() {
        int x = MapScene.viewX;
        int y = MapScene.viewY;
        RenderCache.queueImageRegion(9, 18, x, y, 0, 0, 120, 67, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 18, x + 120, y, 0, 0, 120, 67, (byte) 0, (byte) 1, 10500);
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

    public static void handleBackKey2(int n) {
        switch (n) {
            case -7: {
                GameCanvas.setState((byte) 2);
            }
        }
    }

    public static void drawOptionMenu() {
        int x = MapScene.viewX + BagScreen.offX;
        int y = MapScene.viewY + BagScreen.offY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 26, x + 60 - 27, y + 10 - 3, 0, 70, 110, 14, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 10, x + 8, y + 106, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 10, x + 83, y + 106, (byte) 0, (byte) 1, 10500);
        for (int i = 0; i < BagScreen.iconIndex.length; ++i) {
            RenderCache.queueImageGrid(9, 5, x + 60 - 27, y + 43 + i * 21, 1, 10, 0, BagScreen.iconIndex[i], (byte) 0, (byte) 0, 10500);
        }
        RenderCache.queueImage(9, 8, x + 140 - 9, y + 23 + BagScreen.choice * 21 + (GameCanvas.frameCounter % 8 < 4 ? -1 : 1), (byte) 0, (byte) 0, 10505);
        drawArrows(BagScreen.choice == 1 ? 1 : -1, 0);
    }

    public static void handleOptionKey(int n) {
        switch (n) {
            case -7: {
                GameCanvas.setState((byte) 29);
                return;
            }
            case -1: {
                // Adding length - 1 before the modulo steps back without going negative. From 0 it
                // wraps to 2.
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
        int x = MapScene.viewX + BagScreen.offX;
        int y = MapScene.viewY + BagScreen.offY;
        drawMainFrame(x, y, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 8, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 2, (byte) 1, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 6, (byte) 2, 10500);
        RenderCache.queueImageRegion(9, 18, x + 180, y + 120, 0, 0, 55, 80, (byte) 0, (byte) 3, 10500);
        RenderCache.queueImageRegion(9, 66, x + 124, y + 32, 0, 0, 9, 34, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 66, x + 124, y + 70 - 16, 0, 10, 9, 20, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImageRegion(9, 66, x + 122, y + 85 - 12, 0, 0, 9, 34, (byte) 0, (byte) 3, 10500);
        // The marker moves down 27 pixels for every 9 cells, one step per page of three rows.
        RenderCache.queueImageRegion(9, 66, x + 123, y + BagScreen.gridIndex / 9 * 27 + 40, 0, 38, 9, 6, (byte) 0, (byte) 0, 10500);
        RenderCache.queueRect(x + 43, y + 32, 78, 72, true, (byte) 0, 4484505, 10500);
        RenderCache.queueRect(x + 43, y + 32, 78, 72, false, (byte) 0, 3021583, 10500);
        RenderCache.queueRect(x + 44, y + 33, 78, 72, false, (byte) 0, 15394777, 10500);
        drawGridDots(x + 43 + 5, y + 32 + 7, 25, 21, 9, 3, 10500);
        RenderCache.queueImage(9, 26, x + 44, y + 110, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 26, x + 85, y + 110, (byte) 0, (byte) 1, 10500);
        RenderCache.queueImage(9, 1, x + 47, y + 120 + 41 + 1, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 25, x + 65, y + 120 + 41 + 1, (byte) 0, (byte) 0, 10500);
    }

    /**
     * Moves over a 27-cell grid of 3 columns (3*3*3). Left and right wrap between the first and
     * last cell. Up and down stay in the same column.
     */
    static void moveGridCursor2(int n) {
        int n2 = 3;
        int n3 = 3;
        int n4 = 3;
        switch (n) {
            case -7: {
                BagScreen.gridIndex = 0;
                return;
            }
            case -4: {
                if (BagScreen.gridIndex == n2 * n3 * n4 - 1) {
                    BagScreen.gridIndex = 0;
                    return;
                }
                ++BagScreen.gridIndex;
                return;
            }
            case -3: {
                if (BagScreen.gridIndex == 0) {
                    BagScreen.gridIndex = n2 * n3 * n4 - 1;
                    return;
                }
                --BagScreen.gridIndex;
                return;
            }
            case -1: {
                // On the top row, going up jumps to the same column in the last row. From 1 that
                // is 1 + 3*8 = 25.
                if (BagScreen.gridIndex < n2) {
                    BagScreen.gridIndex += n2 * (n3 * n4 - 1);
                    return;
                }
                BagScreen.gridIndex -= n2;
                return;
            }
            case -2: {
                // On the last row, going down returns to the same column in the top row. From 25
                // that is 25 % 3 = 1.
                if (n2 * n3 * n4 - 1 - BagScreen.gridIndex < n2) {
                    BagScreen.gridIndex %= n2;
                    return;
                }
                BagScreen.gridIndex += n2;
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
        int x = MapScene.viewX + BagScreen.offX;
        int y = MapScene.viewY + BagScreen.offY;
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
        RenderCache.queueImagePart(GameEngine.roles[BagScreen.selectedIndex2].level, 9, 31, x + 50 + 55, y + 29 + 19, 10, 0, (byte) 8, 10500);
        String[] array = {"雷之咒", "武破虚空", "狂风乱舞", "光震天宇"};
        String[] array2 = {"\u654c\u65b9\u5355\u4f53#B60%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B60#D\u70b9", "\u6211\u65b9\u7fa4\u4f53\u63d0\u9ad8#B30%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B100#D\u70b9", "\u654c\u65b9\u7fa4\u4f53#B100%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B120#D\u70b9", "\u654c\u65b9\u5355\u4f53#B160%#D\u4f24\u5bb3 \u6d88\u8017\u6c14#B150#D\u70b9"};
        for (int j = 0; j < array.length; ++j) {
            RenderCache.queueString(array[j], x + 88, y + 75 + j * 17, (byte) 5, 255, 10600);
        }
        RenderCache.queueImage(9, 26, x + 44, y + 128, (byte) 0, (byte) 0, 10500);
        RenderCache.queueImage(9, 26, x + 85, y + 128, (byte) 0, (byte) 1, 10500);
    }

    private static void drawCard(int x, int y, int frameCt, boolean b, int n) {
        Model model = GameEngine.confs[BagScreen.bagSlots[frameCt]];
        short s = model.price;
        RenderCache.queueString(model.numGrow, x + 2, y + BagScreen.cellSize / 2, (byte) 1, b ? 12309122 : 0, n);
        RenderCache.queueImagePart(s, 9, 28, x + 170 - 22, y + BagScreen.cellSize / 2, 10, 1, (byte) 7, n);
    }

    /**
     * A single-column list of 4 rows. Up and down wrap: from 0 up goes to 3, and from 3 down goes
     * to 0.
     */
    static void moveListCursor(int n) {
        int n2 = 1;
        int n3 = 4;
        switch (n) {
            case -6:
            case -5: {
                // Confirming only opens the detail state when the cursor points at an existing bag
                // slot.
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
                if (BagScreen.gridIndex < n2) {
                    BagScreen.gridIndex += n2 * (n3 - 1);
                    return;
                }
                BagScreen.gridIndex -= n2;
                return;
            }
            case -2: {
                if (n2 * n3 - 1 - BagScreen.gridIndex < n2) {
                    BagScreen.gridIndex %= n2;
                    return;
                }
                BagScreen.gridIndex += n2;
                return;
            }
        }
    }

    /**
     * Draws the lines in a clip rectangle. When there are more lines than fit (height / line
     * height), it auto-scrolls after a 20-frame pause. Any held key resets the pause and the
     * scroll position.
     */
    public static void drawScrollingList(String[] array, int i, int n, int n2, int n3, int n4, int n5, int n6) {
        RenderCache.setClipRect(i, n, n2, n3, n6);
        int dIFF_COLOR = n3 / BagScreen.defaultScene;
        int length = array.length;
        if (GameCanvas.keyHeld) {
            BagScreen.scrollDelay = 20;
            BagScreen.leftOffset = 0;
        }
        if (length > dIFF_COLOR) {
            if (BagScreen.scrollDelay > 0) {
                --BagScreen.scrollDelay;
            }
            // After the whole text has scrolled past, the offset restarts 5 pixels below the
            // visible box, so the text re-enters from the bottom.
            if (BagScreen.scrollDelay == 0 && (BagScreen.leftOffset += BagScreen.scrollStep2) >= length * BagScreen.defaultScene) {
                BagScreen.leftOffset = -n3 - 5;
            }
        }
        for (int j = 0; j < length; ++j) {
            byte[][] array2 = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
            // Drawing the string offset by one pixel in four directions in colour n4 makes an
            // outline. The fill colour n5 is drawn on top.
            for (int k = 0; k < array2.length; ++k) {
                RenderCache.queueString(array[j], i + array2[k][0], n + array2[k][1] + j * BagScreen.defaultScene - BagScreen.leftOffset, (byte) 0, n4, n6);
            }
            RenderCache.queueString(array[j], i, n + j * BagScreen.defaultScene - BagScreen.leftOffset, (byte) 0, n5, n6);
        }
        // Restores the full 640x360 view clip so later queued draws are not cut off.
        RenderCache.setClipRect(MapScene.viewX, MapScene.viewY, 640, 360, n6);
    }

    static void showCharacterHint() {
        int n = -1;
        for (int i = 0; i < Party.states.length; ++i) {
            if (Party.states[i] == 1 || Party.states[i] == 2) {
                n = i;
                break;
            }
        }
        if (n != -1 && BagScreen.hintShown == 0) {
            String name = Party.names[n][1];
            String string = "古云轩";
            if (Party.stats[n][9] == 2) {
                string = "温青青";
            } else if (Party.stats[n][9] == 3) {
                string = "莫莹雪";
            } else if (Party.stats[n][9] == 5) {
                string = "天儿";
            }
            GameCanvas.startMessageBox(Party.stats[n][9], 0, 0, string, name, false, true);
        }
    }

    /**
     * Grows a rectangle from the centre in fifths over five calls. It returns true only once it is
     * full size. A held key restarts the animation at step 1.
     */
    public static boolean animatePopIn(int n, int n2, int n3, int n4, int frameCt) {
        if (GameCanvas.keyHeld) {
            BagScreen.scrollDelay = 20;
            BagScreen.frameCounter = 0;
            BagScreen.leftOffset = 0;
            BagScreen.animStep2 = 1;
        }
        // At step 2 with width 100, the box is 40 wide and starts 30 pixels in.
        int n5 = BagScreen.animStep2 * n3 / 5;
        int n6 = BagScreen.animStep2 * n4 / 5;
        RenderCache.queueBorderRect(n + (n3 - n5) / 2, n2 + (n4 - n6) / 2, n5, n6, RenderCache.charColor('X'), -872208585, frameCt);
        if (BagScreen.animStep2 < 5) {
            ++BagScreen.animStep2;
            return false;
        }
        return true;
    }

    /**
     * Cell n of a 10-column sheet: column n % 10, row n / 10. Cell 23 is column 3, row 2.
     */
    public static void drawGridCell(int n, int n2, int n3, int frameCt) {
        int n4 = 10;
        RenderCache.queueImageGrid(9, 45, n2, n3, n4, 4, n % n4, n / n4, (byte) 0, (byte) 0, frameCt);
    }

    /**
     * Vertical scrollbar of height n5. The track is tiled in 10-pixel pieces, with the last piece
     * trimmed to the remainder. The thumb position is n out of n2 entries. With n5 = 56 there are
     * 5 tiles, the last 4 pixels high.
     */
    public static void drawScrollbar(int n, int n2, int n3, int n4, int n5, int frameCt) {
        int n6 = (n5 - 12) / 10 + 1;
        for (int i = 0; i < n6; ++i) {
            if (i != n6 - 1) {
                RenderCache.queueImageRegion(9, 15, n3, n4 + i * 10 + 6, 0, 0, 6, 10, (byte) 0, (byte) 0, frameCt);
            } else {
                RenderCache.queueImageRegion(9, 15, n3, n4 + i * 10 + 6, 0, 0, 6, (n5 - 12) % 10, (byte) 0, (byte) 0, frameCt);
            }
        }
        RenderCache.queueImageRegion(9, 15, n3, n4, 6, 0, 6, 6, (byte) 0, (byte) 0, frameCt);
        RenderCache.queueImageRegion(9, 15, n3, n4 + n5 - 6, 6, 0, 6, 6, (byte) 0, (byte) 2, frameCt);
        // When n2 is 1 the thumb stays at the top, which also avoids dividing by zero.
        RenderCache.queueImageRegion(9, 15, n3 + 1, n4 + (n2 == 1 ? 0 : (n5 - 16) * n / (n2 - 1)) + 6, 7, 6, 4, 4, (byte) 0, (byte) 0, frameCt);
    }

    // shows one line of a tutorial; past its last line the tutorial is closed
    static void showTutorialText(byte tutorial, byte step) {
        // A negative step means no tutorial line is pending.
        if (step < 0) {
            return;
        }
        if (step >= BagScreen.tutorialTexts[tutorial].length) {
            endTutorial(tutorial);
            return;
        }
        GameCanvas.startMessageBox(-1, 0, 0, "\u6559\u5b66\u63d0\u793a", BagScreen.tutorialTexts[tutorial][step], false, false);
    }

    static void onTutorialStep(int tutorial, int step) {
        switch (tutorial) {
            case 0:
                switch (step) {
                    case 5:
                        BagScreen.gridIndex = 14;
                        handleSlotKey(-5);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Resets the step counter to -1, so the next nextTutorialStep call starts at line 0.
     */
    static void endTutorial(int tutorial) {
        BagScreen.lastKey2 = -1;
        if (tutorial == 0) {
            GameCanvas.subState = 0;
            handleReturnKey(-7);
            // selectSlot uses the cursor left by the tutorial before it is moved to 5.
            selectSlot(BagScreen.gridIndex);
            BagScreen.gridIndex = 5;
        } else if (tutorial == 2) {
            GameCanvas.subState = 0;
            Stage.enter((byte) 2);
        }
    }

    static void nextTutorialStep() {
        // The counter is pre-incremented, so the first call shows step 0.
        showTutorialText(BagScreen.noneIndex, ++BagScreen.lastKey2);
    }

    static void drawFrame(int n, int n2, int n3, int n4, int frameCt, int colorIndex) {
        int color = RenderCache.charColor('G');

        // Skips one frame in four, which makes the frame flicker.
        if (GameCanvas.frameCounter % 4 != 0) {
            for (int i = 0; i < frameCt; ++i) {
                RenderCache.queueRect(n + i, n2 + i, n3 - 2 * i, n4 - 2 * i, false, (byte) 0, color, colorIndex);
            }
        }
    }

    static void drawBlinkingRing(int n, int n2, int n3, int n4, int frameCt, int colorIndex) {
        int[] array = new int[]{ RenderCache.charColor('B'), RenderCache.charColor('B') };

        // With two colour entries the ring is drawn on frames 0 and 1 of every 4, a 50% blink.
        if (GameCanvas.frameCounter % 4 < array.length) {
            for (int i = 0; i < frameCt; ++i) {
                RenderCache.queueArc(n - n3 / 2, n2 + i - n4 / 2, n3, n4 - 2 * i, 0, 360, false, (byte) 0, array[0], colorIndex);
                RenderCache.queueArc(n + i - n3 / 2, n2 - n4 / 2, n3 - 2 * i, n4, 0, 360, false, (byte) 0, array[0], colorIndex);
            }
        }
    }

   static void drawIconGrid(int n, int n2, int n3, int frameCt) {
        // Each background strip is 64 pixels tall and shared by two icons. Icon 3 uses strip 1 and
        // grid cell (1, 1).
        RenderCache.queueImageRegion(9, 16, n2, n3, 0, n / 2 * 64, 108, 64, (byte) 0, (byte) 0, frameCt);
        RenderCache.queueImageGrid(9, 17, n2 + 12, n3 + 14, 2, 2, n % 2, n / 2, (byte) 0, (byte) 0, frameCt);
    }
}
