import java.util.Vector;

public class BagScreen {
	static byte[] iconIds = {6, 7, 8};
	static short[] equipItems;
	static short[] bagSlots;
	static final byte ALIGN_RIGHT = 5;
	static byte barOffset = 4;
	static final byte BUTTON_STEP = 3;
	static final byte MODE_TWO = 2;
	static final byte STYLE_TWO = 2;
    static int offsetX = 140;
    static int offsetY = 60;
  static int lastCommand=0;
  static byte[] menuOrder = {0, 1, 2, 3, 4, 6, 5};
  static byte[] pageOrder = {0, 1, 2, 3};
  static int listOffset = 0;
  static int selectedIndex;
  static boolean confirmPending = false;
  
	
	static void drawReturnDialog() {
		int x = Screen.viewX;
		int y = Screen.viewY;
		int w = 640;
		int h = 360;
		Renderer.queueRect(x, y, w, h, true, (byte)0, 5975579, 10700);
		Renderer.queueString("确定要返回", x + w / 2, y + 110, (byte)3, 16777215, 10700);
		Renderer.queueString("主菜单？", x + w / 2, y + 140, (byte)3, 16777215, 10700);
		Renderer.queueString("是", x + 3, y + h - 3, (byte)2, 16777215, 10700);
		Renderer.queueString("否", x + w - 3, y + h - 3, (byte)8, 16777215, 10700);
	}
	
	static void handleReturnKey(int key) {
		switch (key) {
			case -7:
				// Cancel returns to the state that was active before this dialog.
				GameCanvas.setState(GameCanvas.previousState);
				break;
			case -6:
			case -5:
				lastCommand=0;
				// Confirming the return resets lastCommand before switching the world mode, so the
				// main menu starts with no command carried over.
				GameData.world.switchMode((byte)5, (byte)2);
				break;
		}
	}
	
	static void drawQuitDialog() {
		int x = Screen.viewX;
		int y = Screen.viewY;
		int w = 640;
		int h = 360;
		Renderer.queueRect(x, y, w, h, true, (byte)0, 5975579, 10700);
		Renderer.queueString("确定要退出", x + w / 2, y + 110, (byte)3, 16777215, 10700);
		Renderer.queueString("游戏吗？", x + w / 2, y + 140, (byte)3, 16777215, 10700);
		Renderer.queueString("是", x + 3, y + h - 3, (byte)2, 16777215, 10700);
		Renderer.queueString("否", x + w - 3, y + h - 3, (byte)8, 16777215, 10700);
	}
	
	static void handleQuitKey(int key) {
		switch (key) {
			case -7:
				GameCanvas.setState((byte)2);
				break;
			case -6:
			case -5:
				GMIDlet.quit();
				break;
		}
	}
	
	static int selectedIndex2;
	static int activePage=-1;
	static int frameCounter2=0;
	static int hoverIndex=-1;
	static int gridIndex=0;
	static int animFrame=0;
	static byte baseStyle=9;
	static  int activeTab;
    static  int animStep;
    static  boolean animating;
	 static Vector itemList;
	 static void drawItemDetail() {
         byte type;
        int sx = Screen.viewX + 261;
        int sy = Screen.viewY + 98;
        
        int size = bagSlots.length;
        type =8;
      Renderer.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)type, (byte)0, 10500);
        type =2;
     Renderer.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)type, (byte)1, 10500);
        type =6;
     Renderer.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)type, (byte)2, 10500);
        type =0;
     Renderer.queueImageRegion(9, 18, sx+60, sy+75, 0, 0, 55, 80, (byte)type, (byte)3, 10500);
          Renderer.queueImage(9, 60, sx+17, sy, (byte)0, (byte)0, 10500);
          Renderer.queueImage(9, 25, sx+17+20, sy, (byte)0, (byte)0, 10500);
        for (int i = 0; i < 4; ++i) {
          
            // firstVisible is the scroll offset: row i of the four visible rows shows bag entry
            // firstVisible + i, and rows past the end of bagSlots are left blank.
            int bagIndex = i+firstVisible;
            
           Renderer.queueImage(9, 19, sx+9+20, sy+21+i*20, (byte)0, (byte)0, 10500);
        	
            if (bagIndex < size) {
            boolean selectedPried = (bagIndex == selectedIndex);
             Renderer.queueImage(9, 8, sx+59+13+4+selectedIndex*23, sy+40+4+selectedIndex*18, (byte)2, (byte)0,10600);
            
            Hero hero=GameData.heroes[bagSlots[bagIndex]];
            short heroId = hero.mpCost;
            Renderer.queueString(copyString(hero.name), sx+60, sy+i*20+20, (byte)3, selectedPried?255:0xFF0000, 10500);
          
           Renderer.queueImagePart(heroId, 9, 31, sx+65, sy+9-4, 10, 1, (byte)7, 10500);
           Renderer.queueImageRegion(9, 31, sx+66, sy+9, 61, 0, 4, 7, (byte)2, (byte)0, 10500);
        Renderer.queueImagePart(GameData.units[selectedIndex2].mp , 9, 31, sx+87, sy+9, 10, 0, (byte)8, 10500);
              Renderer.queueImage(9, 26, sx+44-29, sy+128-21-9, (byte)0, (byte)0, 10500);
              Renderer.queueImage(9, 26, sx+85-29, sy+128-21-9, (byte)0, (byte)1, 10500);
            }
        }
        
       
	}
	static  void drawMainPanel2() {
	    int x = Screen.viewX + offsetX;
	    int y = Screen.viewY+offsetY;
	    drawPanelBackground(x, y, 10500);
	    Renderer.queueImageGrid(9, 52, x+180-23, y+11, 1, 3, 0, 1, (byte)0, (byte)0, 10500);
	    drawSkillList(x, y, hoverIndex);
	    drawArrows(-1, -1);
	}
	 static  String copyString(String source) {
	        return source.substring(0, source.length());
	    }
	static int firstVisible;
	static void handleListTouch2(int x, int y) {
	    BattleUnit unit = Battle.units[Battle.currentUnit];
	    // visible is the index of the current 3-row page, e.g. gridIndex 7 -> page 2 starting at
	    // cell 6; a touched row cIndex maps to cell cIndex + 6.
	    int visible = gridIndex / 3; 
	    int step = 1;
	    int columns = 3;
	    int count = unit.rewards.length;
	    int[] region = { 157, 132, 303, 90 };
	    int cIndex;
	    if (Renderer.containsPoint(region, x, y)) {
	        cIndex = Renderer.cellIndex(region, x, y, 303, 31);
	        // Touching the row that is already selected acts as a confirm (key -5); touching
	        // another row only moves the selection if that row holds a reward.
	        if (gridIndex % 3 == cIndex) {
	            moveSelection(unit, -5);
	        } else if (cIndex + visible * 3 < count) {
	            gridIndex = cIndex + visible * 3;
	            showLinkedSkillDetail();
	        }
	        // A touch in the list is consumed here and does not reach the four-button handler
	        // below.
	        return;
	    } else {
	        int[] upArea = { 468, 132, 24, 90 };
	        if (Renderer.containsPoint(upArea, x, y)) {
	            if (Renderer.cellIndex(upArea, x, y, 24, 45) == 0) {
	                // Scroll buttons move one 3-row page, clamped to 0 and to count - 1 so
	                // gridIndex stays inside rewards.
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
	    int totalSlots = unit.rewards.length;
	    int pages = totalSlots / 3;
	    int n = 1;
	    int pageSize = 3;
	    switch (key) {
	        case -2:
	            // Down stops at the last reward and up stops at 0; unlike the item grids, this
	            // list does not wrap.
	            gridIndex = (gridIndex == totalSlots - 1) ? totalSlots - 1 : (gridIndex + n);
	            break;
	        case -1:
	            gridIndex = (gridIndex == 0) ? 0 : (gridIndex - n);
	            break;
	    }
	    showLinkedSkillDetail();
	}
	
	static String[] buildCostText(Hero s) {
	    String first = s.description;
	    if (first == null) {
	        return null;
	    }
	    String desc = buildCostSummary(s);
	    // Returns null when the skill has no description; otherwise the description is followed by
	    // its cost summary.
	    return GameCanvas.dispatchTouchKey(first +desc, baseStyle);
	}


	private static String getNullText(Hero s) {
	    return null;
	}

	private static String buildCostSummary(Hero s) {
	    String summary = "消耗";
	    // Only non-zero costs are listed; a skill with no cost yields just "消耗".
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
	        Renderer.queueImage(9, 61, x, y, (byte)0, (byte)0, 10500);
	        Renderer.queueImage(9, 61, x + 70, y, (byte)0, (byte)1, 10500);


	        Renderer.queueImage(9, 62, x - 10, y + 27, (byte)0, (byte)0, 10500);
	        Renderer.queueImage(9, 62, x + 110, y + 27, (byte)0, (byte)1, 10500);
	        Renderer.queueImage(9, 54, x + 30, y + 27, (byte)0, (byte)0, 10500);
	        Renderer.queueImage(9, 64, x + 20, y + 47, (byte)0, (byte)1, 10500);
	        
	        Renderer.queueImage(9, 64, x -10, y + 47, (byte)0, (byte)0, 10500);
	        Renderer.queueImage(9, 64, x +79, y + 47, (byte)0, (byte)1, 10500);
	        

	        Renderer.queueImage(9, 62, x -10, y + 174, (byte)0, (byte)2, 10500);
	        Renderer.queueImage(9, 62, x + 110, y + 174, (byte)0, (byte)3, 10500);
	        Renderer.queueImage(9, 54, x + 30, y + 174, (byte)0, (byte)2, 10500);
	        if (Battle.mode != 9 && Battle.mode != 5) {
	        Renderer.queueRect(x, y + 130, 134, 37, true, (byte)0, 7292213, 10500);
	        Renderer.queueFrameBorder(9, 12, x, y + 130, 135, 38, true, 14004572, 10500);
	        }
	        Renderer.queueImage(9, 46, x + 80, y + 32, (byte)0, (byte)1, 10500);
	        y += 7;
	        Renderer.queueImageRegion(9, 16, x - 5, y + 165, 0, 0, 41, 19, (byte)0, (byte)1, 10500);
	        Renderer.queueImageRegion(9, 17, x +2, y + 167, 0, 0, 26, 13, (byte)0, (byte)0, 10500);
	        Renderer.queueImageRegion(9, 16, x + 105, y + 165, 0, 0, 41, 19, (byte)0, (byte)0, 10500);
	        Renderer.queueImageRegion(9, 17, x + 113, y + 168, 26, 0, 26, 13, (byte)0, (byte)0, 10500);
	    }
	  static void drawItemPanel() {
	        int x = Screen.viewX + offsetX;
	        int y = Screen.viewY+offsetY;
	     
	        drawArrows(-1, -1);
	        drawPanelBackground(x, y, 10500);
	        Renderer.queueImageGrid(9, 52, x+180-23, y+11, 1, 3, 0, 2, (byte)0, (byte)0, 10500);
	        
	        drawBottomBar(x+270, y+38, 10510);
	      
	        drawPanel(x, y, activePage);
	        int bagX = x + 25;
	        int bagY = y + 67;
	        drawBagGrid(bagX, bagY);
	    }
	// 24 cells per page, 6 per row
	static void drawItemGrid(int x, int y) {
	        
	        BattleUnit hero =GameData.units[GameData.party[selectedIndex2]];
	        // Each page holds 24 cells in 6 columns by 4 rows; gridIndex 30 is on page 1, which
	        // covers cells 24..47, at column 0 and row 1.
	        int currentPage = gridIndex / 24;
	        int itemCount = bagSlots.length;
	        
	        for (int idx = currentPage * 24; idx < (currentPage * 24) + 24; ++idx) {
	            if (idx < itemCount) {
	                short itemId = GameData.itemIndex(((short[])itemList.elementAt(bagSlots[idx]))[1]);
	                short itemInstance = GameData.itemIndex(itemId);
	                short itemRarity =GameData.itemCount(GameData.itemKind(itemId), itemInstance);
	                
	                Item itemData =GameData.items[itemId];
	                int color = itemData.iconId;
	                int itemX = x + idx % 6 * 21;
	                // idx % 24 gives the position within the page, so row = (idx % 24) / 6, with
	                // rows 24 pixels apart and columns 21 apart.
	                int itemY = y + idx % 24 / 6 * 24;
	                drawGridCell(color, itemX, itemY, 10510);
	                Renderer.queueImagePart(itemRarity, 9, 11, itemX + 12 + 6, y + 16 + idx % 24 / 6 * 24, 10, 1, (byte)8, 10520);
	                
	                // The price and info panel are drawn only for the selected cell, at a higher
	                // layer (10600) so they appear above the grid.
	                if (idx == gridIndex) {
	               Renderer.queueImagePart(GameData.items[itemInstance].price, 9, 10, x+20*5+5, y-22, 10, 1, (byte)4, 10500);
	                 drawItemInfo(GameData.items[itemInstance], y + 18 + gridIndex % 24 / 6 * 24, 10600);
	                }
	            }
	        }
	        
	    }
	 
	 
	static void moveGridCursor(int key) {
	        int total = bagSlots.length;
	        int cols = 8;
	        int rows = 4;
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
	                // Right and left wrap over the whole 32-cell page (8 columns by 4 rows), not
	                // over bagSlots.length, so gridIndex can point past the last bag entry.
	                gridIndex = (gridIndex == cols * rows - 1) ? 0 : (gridIndex + 1);
	                showItemDetail();
	                break;
	            }
	            case -3: {
	                gridIndex = (gridIndex == 0) ? (cols * rows - 1) : (gridIndex - 1);
	                showItemDetail();
	                break;
	            }
	            case -2: {
	                // Down wraps within the same column: from the bottom row (last 8 cells of
	                // 0..31) it returns to the top row, e.g. 27 -> 27 % 8 = 3; otherwise it adds
	                // one row, e.g. 3 -> 11.
	                gridIndex = ((cols * rows - 1) - gridIndex < cols) ? (gridIndex % cols) : (gridIndex + cols);
	                showItemDetail();
	                break;
	            }
	            case -1: {
	                // Up from the top row jumps to the same column on the bottom row, e.g. 3 -> 3
	                // + 8*3 = 27; otherwise it subtracts one row.
	                gridIndex = (gridIndex < cols) ? (gridIndex + cols * (rows - 1)) : (gridIndex - cols);
	                showItemDetail();
	                break;
	            }
	        }
	    }
	 static  void drawEquipPanel() {
	        int x = Screen.viewX + offsetX;
	        int y = Screen.viewY+offsetY;
	     
	        drawArrows(-1, -1);
	        drawPanelBackground(x, y, 10500);
	        Renderer.queueImageGrid(9, 52, x+180-23, y+11, 1, 3, 0, 0, (byte)0, (byte)0, 10500);
	        drawBottomBar(x+270, y+38, 10510);
	      
	        drawPanel(x, y, activePage);
	        int bagX = x + 25;
	        int bagY = y + 67;
	        drawBagGrid(bagX, bagY);
	      } 
	    static void moveGridCursorKey(int key) {
	        int total = bagSlots.length;
	        int MAX_U = 1;
	        int CHARACTERS = 8;
	        int MAX_V = 4;
	        switch (key) {
	            case -4:
	                gridIndex = (gridIndex == CHARACTERS * MAX_V * MAX_U - 1) ? 0 : (gridIndex + 1);
	                showItemDetail();
	                break;
	            case -3:
	                gridIndex = (gridIndex == 0) ? (CHARACTERS * MAX_V * MAX_U - 1) : (gridIndex - 1);
	                showItemDetail();
	                break;
	            case -2:
	                // Same 8x4 wrap as moveGridCursor: the product CHARACTERS * MAX_V * MAX_U is
	                // 32, so 31 + Right wraps to 0 and 0 + Left wraps to 31.
	                gridIndex = ((CHARACTERS * MAX_V * MAX_U - 1) - gridIndex < CHARACTERS) ? (gridIndex % CHARACTERS) : (gridIndex + CHARACTERS);
	                showItemDetail();
	                break;
	            case -1:
	                gridIndex = (gridIndex < CHARACTERS) ? (gridIndex + CHARACTERS * (MAX_V * MAX_U - 1)) : (gridIndex - CHARACTERS);
	                showItemDetail();
	                break;
	        }
	    }

	
	 
		static void doNothing() {

	    }
		static void handleItemTouch(int x, int y) {
	        int[] gridRect = { 165, 127, 301, 124 };
	        if (Renderer.containsPoint(gridRect, x, y)) {
	            int cellIndex = Renderer.cellIndex(gridRect, x, y, 39, 32);
	            if (gridIndex == cellIndex) {
	                handleItemCommand2(-5);
	            } else {
	                gridIndex = cellIndex;
	                showItemInfo(gridIndex);
	            }
	        }
	        GameCanvas.handleFourButtonTouch(x, y);
	    }

		static  void handleItemCommand2(int key) {
	         int total = bagSlots.length;
	         int n = 1;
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
	                 int sIndex = -1;
	                 short amount = 0;
	                 Item essenceItem = GameData.items[33];
	                 // Scans the inventory for the first stack of item 33; if none is found,
	                 // amount stays 0 and sIndex stays -1, so the exchange falls into the "not
	                 // enough" branch and consumeItem is never given -1.
	                 for (int i = 0; i < GameData.inventory.size(); ++i) {
	                     short[] equipslot = (short[])GameData.inventory.elementAt(i);
	                     if (GameData.makeItemId(0, 33) == equipslot[1]) {
	                    	 amount = equipslot[2];
	                         sIndex = i;
	                         break;
	                     }
	                 }
	                 // gridIndex is bounded by the 40-cell wrap above, not by bagSlots.length, so
	                 // it must index an existing slot before confirming.
	                 short[] itemSlot = (short[])itemList.elementAt(bagSlots[gridIndex]);
	                 Equipment equipData =GameData.equipment[GameData.itemIndex(itemSlot[1])];
	                 int requiredAmount = 5;
	                 // Grade 85 equipment costs 7 of item 33 instead of the default 5.
	                 if (equipData.grade == 85) {
	                	 requiredAmount = 7;
	                 }
	                 Vector<String> messages = new Vector<>();
	                 // Either the shortfall (required versus owned) or the success result is
	                 // shown; in both cases the result dialog gets exactly two lines.
	                 if (amount < requiredAmount) {
	                     messages.addElement("需要： #" + essenceItem.colorTag() + essenceItem.name + " x " + requiredAmount + "#A");
	                     messages.addElement("已有： #" + essenceItem.colorTag() + essenceItem.name + " x " + amount + "#A");
	                 } else {
	                     // The cost is taken before the equipment is granted; both use the stack
	                     // index and the amount found above.
	                     GameData.consumeItem(sIndex, requiredAmount);
	                     GameData.addItem(1, equipData.id, 1, false);
	                     messages.addElement("兑换成功！");
	                     messages.addElement("获得： #" + equipData.colorTag() + equipData.name + " x 1#A");
	                 }
	                 String[] messageArray = new String[messages.size()];
	                 messages.copyInto(messageArray);
	                 GameCanvas.startResultDialog(messageArray);
	                 break;
	             }
	             case -4:
	                 gridIndex = (gridIndex == columns * rows * n - 1) ? 0 : (gridIndex + 1);
	                 showItemInfo(gridIndex);
	                 break;
	             case -3:
	                 gridIndex = (gridIndex == 0) ? (columns * rows * n - 1) : (gridIndex - 1);
	                 showItemInfo(gridIndex);
	                 break;
	             case -2:
	                 // This grid is 10 columns by 4 rows (40 cells); Down from the last row
	                 // returns to the top of the column, e.g. 35 -> 5, otherwise adds 10.
	                 gridIndex = ((columns * rows * n - 1) - gridIndex < columns) ? (gridIndex % columns) : (gridIndex + columns);
	                 showItemInfo(gridIndex);
	                 break;
	             case -1:
	                 // Up from the top row goes to the bottom row of the same column, e.g. 5 -> 5
	                 // + 10*3 = 35.
	                 gridIndex = (gridIndex < columns) ? (gridIndex + columns * (rows * n - 1)) : (gridIndex - columns);
	                 showItemInfo(gridIndex);
	                 break;
	         }
	     }
	    static void drawSaveSlots() {
	        int x = Screen.viewX+offsetX;
	        int y = Screen.viewY+offsetY;
	        if (animating) {
	            int barWidth = 100;
	            int barHeight = 3;

	            // While animating, the progress bar grows by one tenth of its inner width per
	            // frame, but the animation stops after step 5, so it reaches about half width at
	            // most.
	            Renderer.queueRect(x + 180 - barWidth / 2, y +240-barHeight, barWidth, barHeight + 5, true, (byte)2, 12814395, 10500);
	            Renderer.queueRect(x + 180- barWidth / 2 + 2, y +240-barHeight - 2, (barWidth - 4) * animStep / 10, 4, true, (byte)2, 4727552, 10500);
	            animStep++;
	            activeTab = 0;
	            // When the animation finishes and a confirmation is pending, the screen switches
	            // to state 7; animStep and animating reset either way.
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

	        for (int page = 0; page < SaveData.SLOT_COUNT; page++) {
	            boolean active = page == activeTab;
	            Renderer.queueRoundRect(panelX, panelY + spacing * page + 15, panelW, panelH, 4, 4, true, (byte)0, active ? 0 : 14931361, 10500);
	            String pageLabel = GameData.profile.name;
	            for (int j = 0; j < 2; j++) {
	                String timestamp = SaveData.slotTimestamps[page][0] + "月" + SaveData.slotTimestamps[page][1] + "日" + SaveData.slotTimestamps[page][2] + "时" + SaveData.slotTimestamps[page][3] + "分";
	                if (SaveData.slotPartyIds[page] != null) {
	                    Renderer.queueString(SaveData.slotNames[page], panelX + panelW / 2, panelY + 15 + spacing * page + 22 + 23, (byte)4, active ? 0xFFFFFF : 0, 10500);
	                    Renderer.queueString(timestamp, panelX + 100, panelY + 15 + spacing * page + 15, (byte)4, active ? 0xFFFFFF : 0, 10500);
	                }
	            }

	            // A slot whose first timestamp field (month) is 0 is treated as empty and shows
	            // "无记录".
	            if (SaveData.slotTimestamps[page][0] != 0) {
	                for (int i = 0; i < SaveData.slotPartyIds[page].length; i++) {
	                }
	                drawTimeString(SaveData.slotTimestamps[page], panelX + 80, panelY + 68 + spacing * page, 10500, active);
	            } else {
	                Renderer.queueString("无记录", panelX + panelW / 2, panelY + panelH / 2 + spacing * page + 20, (byte)4, active ? 0xFFFFFF : 0, 10500);
	            }
	        }
	        drawArrows(-1, -1);
	    }

	    static void handleTabTouch3(int x, int y) {
	        int[][] rects = {
	            {175, 127, 290, 33*2},
	            {175, 205, 290, 33*2}
	        };
	        for (int i = 0; i < rects.length; i++) {
	            if (Renderer.containsPoint(rects[i], x, y)) {
	                // Tapping the tab that is already active sends a confirm key press; tapping
	                // another tab only selects it.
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
	                  // Each of the nine actions for the active slot that succeeds opens its own
	                  // "保存成功" dialogue.
	                  for (int slot = 0; slot < 9; slot++) {
	                     
	                      if (SaveData.performSlotAction(activeTab, slot)) {
	                    	 
	                           String[] msg= {"保存成功"};
	                          GameCanvas.startDialogue(msg);
	                      }
	                  }
	                }else {
	                     // A load is refused when the slot's day field is 0; the emptiness check
	                     // used here differs from the month check used when drawing.
	                     if (SaveData.slotTimestamps[activeTab][1] == 0) {
	                    
	                         String[] msg={"没有存档"};
	                         
	                         GameCanvas.startDialogue(msg);
	                         GameCanvas.setState((byte)2);
	                         break;
	                     }
	                     // The slot is recorded before the world is reset and switched to mode 4,
	                     // and justLoaded is set after the state change, so the next frame can
	                     // tell it follows a load.
	                     GameData.saveSlot = (byte)activeTab;
	                     GameData.world.reset();
	                     
	                     GameData.world.setMode((byte)4);
	                     GameCanvas.setState((byte)1);
	                     GameData.justLoaded = true;
	                    
	                    activeTab = 0;
	                 }
	                
	                break;
	                
	            case -2:
	                // Up and down cycle through SaveData.SLOT_COUNT slots; adding SLOT_COUNT - 1
	                // steps backward without producing a negative remainder.
	                activeTab = (activeTab + 1) % SaveData.SLOT_COUNT;
	                break;
	                
	            case -1:
	                activeTab = (activeTab + SaveData.SLOT_COUNT - 1) % SaveData.SLOT_COUNT;
	                break;
	        }
	    }

		static void drawTimeString(byte[] j, int x, int y,  int dstW, boolean black) {
	          // Each time field is split into its tens and units digits, e.g. 9 -> 0, 9; the
	          // entries 11, -1 and 10 sit between the number pairs.
	          int[] nums = {
	                   (int)j[0] / 10,
	                   (int)j[0] % 10,
	                  11,
	                  (int)j[1] / 10,
	                  (int)j[1] % 10,
	                  -1,
	                   (int)j[2] / 10,
	                   (int)j[2] % 10,
	                  10,
	                   (int)j[3] / 10,
	                   (int)j[3] % 10
	           };
	          for (int i = 0; i < nums.length; i++) {
	               if (nums[i] < 0) {}
	          }
	      }
	 
	    
	    
	  static  int gaugeMax = 100;
		static int getItemPrice(short[] entry) {
			byte kind=GameData.itemKind(entry[1]);
			short id=GameData.itemIndex(entry[1]);
	        GameData.checkItem(entry);
	       switch (kind) {
	            case 0: {
	                // The price is scaled by gaugeMax as a percentage, e.g. price 200 with gauge
	                // 50 gives 100; integer division rounds down. Any kind other than 0 or 1 is
	                // priced 0.
	                return GameData.items[id].price*gaugeMax/100;
	            }
	            case 1: {
	                return GameData.equipment[id].price*gaugeMax/100;
	            }
	            default: {
	                return 0;
	            }
	        }
	    }
	    static byte getItemValueByte(short[] entry) {
	    	 byte kind=GameData.itemKind(entry[1]);
	    	short id=GameData.itemIndex(entry[1]);
	    	 switch (kind) {
	             case 0: {
	                 // The cast keeps only the low 8 bits of the price, so prices above 127 wrap
	                 // to other values.
	                 return (byte)GameData.items[id].price;
	             }
	             case 1: {
	                 return (byte)GameData.equipment[id].price;
	             }
	             default: {
	                 return 0;
	             }
	         }
	     }
	  
	  static void openItemList(int kind,short [] items,int gauge ) {
	    	
	         Vector itemList2 = new Vector();
	         // gaugeMax persists after this call, so getItemPrice keeps using this gauge until
	         // another list is opened.
	         gaugeMax=gauge;
	         short items2[]=new short[items.length];
	         for (int i = 0; i < items.length; i++) {
	        	 itemList2.addElement( GameData.createItem(kind, items[i], 1));
	        	 // Each created entry is indexed by its position, so bagSlots maps one-to-one onto
	        	 // itemList2.
	        	 items2[i]=(short)i;
			}
	       
	         initBullets(Screen.viewX+32, Screen.viewY+147, 170, 30);
	         setItems(itemList2, items2,  true);
	         // In a shop the current state is kept; otherwise the list opens as state 53.
	         if(!GameData.inShop) {
	         GameCanvas.setState((byte) 53);
	         }
	       
	    }
	  static void openItemListWithIds(int kind,short [] items ,short [] itemIds,int gauge ) {
		  Vector itemList2 = new Vector();
	         gaugeMax=gauge;
	         short items2[]=new short[items.length];
	         for (int i = 0; i < items.length; i++) {
	        	 itemList2.addElement( GameData.createItem(kind, items[i], 1));
	        	 items2[i]=(short)i;
			}
	         setItems(itemList2, items2,  true);
	         if(!GameData.inShop) {
	         GameCanvas.setState((byte) 53);
	         }
	       
	    }
	  
}
