import java.util.Vector;

public class BagScreen {
	static final int ROW_HEIGHT = 40;
	static final int PANEL_BORDER = 5;
	static final byte columnCount = 3;
	static final byte rowCount = 2;
	static int offsetX=140;
	static int offsetY=60;
	static byte[] slotOrder = new byte[]{0, 1, 2, 3, 4, 6, 5};
	static int selectedIndex2;
	static int charCount;
	static int count=0;
	static int activePage=-1;
	static int equipCursor;
	static int cursorX=0;
	static int frameCounter2=0;

static int gridIndex=0;
	static byte[][] iconRects = {{26, 0, 26, 26}, {26, 26, 26, 26}, {26, 52, 26, 26}, {26, 78, 26, 26}, {0, 0, 16, 16},
			{0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
	static int listOffset = 0;
	static String[] detailLines;
	static int progressMax = 100;
	static boolean active;
	static int pageIndex;
	static byte equipSlotCount = 7;
	static int stepLimit = 50;
	static int columns = 4;
	static int subState;
	static Vector itemList;
	static short[] bagSlots;
	static short[] equipItems;
	static int textColor = 16711422;
	static int highlightColor = 12944203;
	static byte mode;
	static int scrollIndex = 0;
	static byte tabCount = 4;
	static final byte GRID_COLUMNS = 5;
	static String[] optionLabels;
	static byte[] extraSlots = {6, 7, 8};
	static byte pendingAction = -1;

	
	private static void drawStats(int panelX, int panelY, int heroSlot, int layer) {
		drawStatBars(panelX - 66, panelY - 13, heroSlot);

		Hero hero = GameData.heroes[GameData.party[selectedIndex2]];
		byte[][] slotSrcWH = {{0, 0, 37, 44}, {37, 0, 37, 44}, {76, 0, 37, 44}};
		
		// 等级
		Render.queueImageRegion(9, 8, panelX - 8, panelY + 65, 0, 0, 25, 39, (byte)0, (byte)0,10500);
		Render.queueImagePart(hero.level,9, 4, panelX + 45, panelY + 65, 10, 1, (byte)3,10500);
		Render.queueImage(9, 9, panelX + 23, panelY + 79, (byte)0, (byte)0,10500);
		Render.queueImagePart(hero.attack,9, 10, panelX + 50, panelY + 81, 10, 1, (byte)3,10500);
		Render.queueImage(9, 9, panelX + 23, panelY + 92, (byte)0, (byte)0,10500);
		Render.queueImagePart(hero.defense,9, 10, panelX + 50, panelY + 94, 10, 1, (byte)3,10500);
		Render.queueImageRegion(9, 8, panelX + 80, panelY + 65, 0, 39, 25, 39, (byte)0, (byte)0,10500);
		Render.queueImage(9, 5, panelX + 80, panelY + 52, (byte)0, (byte)0,10500);
		
		// 力量
		Render.queueImage(9, 9, panelX + 109, panelY + 53, (byte)0, (byte)0,10500);
		Render.queueImagePart(hero.strength, 9, 10, panelX + 50 + 86, panelY + 55, 10, 1, (byte)3,10500);
		// 敏捷
		Render.queueImage(9, 9, panelX + 109, panelY + 66, (byte)0,(byte)0,10500);
		Render.queueImagePart(hero.agility, 9, 10, panelX + 50 + 86, panelY + 68, 10, 1,(byte)3,10500);
		// 智力
		Render.queueImage(9, 9, panelX + 109, panelY + 79, (byte)0, (byte)0,10500);
		Render.queueImagePart(hero.intelligence, 9, 10, panelX + 50 + 86, panelY + 81, 10, 1, (byte)3,10500);
		// 精神
		Render.queueImage(9, 9, panelX + 109, panelY + 92, (byte)0, (byte)0,10500);
		Render.queueImagePart(hero.spirit, 9, 10, panelX + 50 + 86, panelY + 94, 10, 1, (byte)3,10500);
	}
	
	private static void drawStatBars(int x, int y, int heroSlot) {
		Render.queueImageRegion(9, 6, x + 58, y + 22, 0, 0, 25, 39, (byte)0,(byte)0,10500);
		// 经验值
		Render.queueImageRegion(9, 14, x + 86, y + 30, 10, 6, 65, 4, (byte)0,(byte)0,10500);
		// Experience fill scales the same way: exp 30 of expToLevel 120 gives 30 * 63 / 120 = 15
		// pixels. expToLevel must be non-zero.
		Render.queueImageRegion(9, 14, x + 87, y + 31, 10, 0, GameData.heroes[heroSlot].exp * 63 / GameData.heroes[heroSlot].expToLevel, 2, (byte)0,(byte)0,10500);
		Render.queueImagePart(GameData.heroes[heroSlot].exp,9, 11, x + 114, y + 30, 10, 0, (byte)8,10500);
		Render.queueImageRegion(9, 11, x + 115, y + 30, 61, 0, 4, 7, (byte)2, (byte)0,10500);
		Render.queueImagePart(GameData.heroes[heroSlot].expToLevel,9, 11, x + 140 - 15,y + 30, 10, 0, (byte)2,10500);
		// HP
		Render.queueImageRegion(9, 14, x + 86, y + 44, 10, 6, 65, 4, (byte)0,(byte)0,10500);
		// Bar fill is hp * 63 / maxHp pixels, so full HP fills 63 of the 65-pixel track; hp 50 of
		// maxHp 200 gives 15. A maxHp of zero throws ArithmeticException.
		Render.queueImageRegion(9, 14, x + 87, y + 45, 10, 2, GameData.heroes[heroSlot].hp * 63 / GameData.heroes[heroSlot].maxHp, 2,(byte)0, (byte)0,10500);
		Render.queueImagePart(GameData.heroes[heroSlot].hp,9, 11, x + 114, y + 44, 10, 0, (byte)8,10500);
		Render.queueImageRegion(9, 11, x + 120, y + 44, 61, 0, 4, 7,(byte)8, (byte)0,10500);
		Render.queueImagePart(GameData.heroes[heroSlot].maxHp,9, 11, x + 140 - 15,y + 44, 10, 0, (byte)2,10500);
		// MP
		Render.queueImageRegion(9, 14, x + 86, y + 56, 10, 6, 65, 4, (byte)0,(byte)0,10500);
		// The MP bar is capped at 65 so mp above maxMp cannot draw past the track; maxMp must be
		// non-zero.
		Render.queueImageRegion(9, 14, x + 87, y + 57, 0, 4, Math.min(65, GameData.heroes[heroSlot].mp * 63 / GameData.heroes[heroSlot].maxMp), 2,(byte)0,(byte)0,10500);
		// The number shown here is the scaled bar width, not raw mp, and it is drawn against a
		// fixed 100 below, so full MP reads 63/100.
		Render.queueImagePart(GameData.heroes[heroSlot].mp * 63 / GameData.heroes[heroSlot].maxMp,9, 11, x + 114, y + 58, 10, 0, (byte)8,10500);
		Render.queueImageRegion(9, 11, x + 121, y + 58, 61, 0, 4, 7, (byte)8, (byte)0,10500);
		Render.queueImagePart(100,9, 11, x + 141 - 15, y + 58, 10, 0, (byte)2,10500);
	}
	
	private static void drawSlots(int x, int y, int heroSlot, int layer) {
		Hero hero = GameData.heroes[GameData.party[selectedIndex2]];
		for(int i = 0; i < GameData.party.length; i++) {
			if(i == heroSlot) {
				drawSlot(i * 2, x + i * 98, y, layer);
			} else {
				drawSlot(i * 2 + 1, x + i * 98, y, layer);
			}
		}
	}
	
	private static void drawSlot(int slotIndex, int x, int y, int layer) {
		// 绘制格子
		Render.queueImageGrid(9, 2, x, y, 1, 2, 0, slotIndex % 2, (byte)0, (byte)0,10500);
		Render.queueImageGrid(9, 65, x + 9, y + 2, 2, 3, (slotIndex + 1) % 2, slotIndex / 2,(byte)0, (byte)0,10500);
	}
	
	static void drawEquipPanel(int x, int y, int baseX) {
		Hero hero = GameData.heroes[GameData.party[selectedIndex2]];
		
		int[][] slotSrcWH = {{0, 0, 28, 13}, {28, 0, 28, 13}, {56, 0, 53, 13}, {109, 0, 28, 13}};
		int[][] arrSrcWH = {{0, 13, 28, 14}, {28, 13, 28, 14},{56, 13, 53, 14}, {109, 13, 28, 14}};
		// An empty equipment slot only draws a single one-row box; the graded and ungraded
		// branches below both return or end before reaching it.
		if(hero.equipSlots[count] != null) {
		
		Item item = GameData.items[hero.equipSlots[count][0]];
		if(item.grade > 0) {
			if(item.category==2)
			{

			Render.queueRectOutlined(x+10, y+10, 100, 70, 0x340B01, 0xA7C762, baseX);
		
			// Category-2 items get a two-row menu, so charCount must stay at 0 or 1 here,
			// otherwise the highlight row is never drawn.
			for(int i = 0; i < 2; i++) { 
				if(i == charCount) {
					Render.queueImageScaled(9, 33,  x +15, y +15+30*i, 90, 30, true, baseX);
					Render.queueImageInts(9, 74, x +60, y +20+30*i, arrSrcWH[charCount], (byte)3, (byte)0, baseX);
				} else {
					
					Render.queueImageInts(9, 74, x +60, y +20+30*i, slotSrcWH[i], (byte)3, (byte)0, baseX);
				}
			}
			return;
			
			}else
			{
				Render.queueRectOutlined(x+10, y+10, 100, 100, 0x340B01, 0xA7C762, baseX);
				// For non-category-2 graded items, the third row reuses the fourth source
				// rectangle, so the three-row menu shows entries 0, 1 and 3 of the strips.
				slotSrcWH[2]=slotSrcWH[3];
				arrSrcWH[2]=arrSrcWH[3];
		
		}
			for(int i = 0; i < 3; i++) {
				if(i == charCount) {
					Render.queueImageScaled(9, 33,  x +15, y +15+30*i, 90, 30, true, baseX);
					Render.queueImageInts(9, 74, x +60, y +20+30*i, arrSrcWH[charCount], (byte)3, (byte)0, baseX);
				} else {
					
					Render.queueImageInts(9, 74, x +60, y +20+30*i, slotSrcWH[i], (byte)3, (byte)0, baseX);
				}
			
				
				
			}
			return;
		}
		
		Render.queueRectOutlined(x+10, y+10, 100, 100, 0x340B01, 0xA7C762, baseX);
		
		for(int i = 0; i < 3; i++) {
			if(i == charCount) {
				Render.queueImageScaled(9, 33,  x +15, y +15+30*charCount, 90, 30, true, baseX);
				Render.queueImageInts(9, 74, x +60, y +20+30*charCount, arrSrcWH[charCount], (byte)3, (byte)0, baseX);
			} else {
			
				Render.queueImageInts(9, 74, x +60, y +20+30*i, slotSrcWH[i], (byte)3, (byte)0, baseX);
			}
		}
			
		}else
		{
			Render.queueRectOutlined(x+10, y+10, 100, 40, 0x340B01, 0xA7C762, baseX);
			Render.queueImageScaled(9, 33,  x +15, y +15, 90, 30, true, baseX);
			Render.queueImageRegion(9, 22,  x +60, y +20, 24, 0, 25, 13, (byte)3, (byte)0, baseX);
				
		}	

	}

	

	public static void onClick3(int touchX, int touchY) {
		int slotCount = GameData.party.length;
		int[] slotsRect = new int[]{177, 91, slotCount * 98, 24};
				
		if(Render.containsPoint(slotsRect, touchX, touchY)) {
			// Each party slot is 98 pixels wide starting at x 177, so a touch at x 280 selects
			// slot (280 - 177) / 98 = 1.
			selectedIndex2 = (touchX - slotsRect[0]) / 98;
			moveSelection(-5);
			return;
		}
			
			//equip
		int[] rectLeft = new int[]{153, 119, 28, 92};
		if(Render.containsPoint(rectLeft, touchX, touchY)) {
			// The left column holds slots 0 to 2 in 32-pixel rows starting at y 119; touching the
			// already selected slot confirms instead of reselecting.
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
		if(Render.containsPoint(rectRight, touchX, touchY)) {
			// The right column holds slots 3 to 5, hence the +3 offset on the row index.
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
		Ui.handleButtonTouch(Ui.buttonRects[2], touchX, touchY, -5);
		Ui.handleButtonTouch(Ui.buttonRects[3], touchX, touchY, -7);	
	}


	static void moveSelection(int keyCode) {
		int slotCount = GameData.party.length;
		
		
		switch (keyCode) {

			case -7:
			
					selectedIndex2=0;
					Ui.setState((byte)3);	
					
			break;
			// -6 falls through into -5, so both keys open the equipment state.
			case -6:{
			}
			case -5: {
			
					
					a_equip:
					{
					Ui.setState((byte)37);	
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
	
	static void changeTab(int keyCode) {
		
		switch (keyCode) {
			case -7:
			count=0;
			Ui.setState((byte)31);
			moveSelection(-7);

			break;
			case -6:
			case -5: {
				charCount=0;
					Ui.setState((byte)38);			
				break;
			}
			case -4: // 向右
				// Slots form two columns of three: 0-2 on the left, 3-5 on the right, row-aligned,
				// so right maps n to n+3 and left maps n+3 back to n. Moves off the edge leave
				// count unchanged.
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
			// Up increases the index within a column and stops at its top (2 or 5); down decreases
			// it and stops at 0 or 3.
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

	
	
	static void handleSlotClick2(int touchX, int touchY) {
		int slotsPerRow = 5;
		int slotRow=2;
		// Pages hold 10 slots (2 rows of 5); the +1 always adds a page, so 20 items give 3 pages
		// and the cursor can move into empty cells.
		int pageCount = bagSlots.length / (slotRow * slotsPerRow) + 1;
		int currentSlot = gridIndex / (slotsPerRow * slotRow);
		int[] rect = new int[]{240, 223, 148, 58};	
		if(Render.containsPoint(rect, touchX, touchY)) {
			// Cells are 30 pixels square; the row is multiplied by 5 and the current page offset
			// added to get the absolute gridIndex.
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
		Ui.handleButtonTouch(Ui.buttonRects[2], touchX, touchY, -6);	
		Ui.handleButtonTouch(Ui.buttonRects[3], touchX, touchY, -7);	
	}
	
	static void handleSlotCommand(int keyCode) {
		int slotsPerRow = 5;
		int slotRow=2;
		int pageCount = bagSlots.length / (slotRow * slotsPerRow) + 1;
		switch (keyCode) {
			case -6:
			case -5: {
				//打开装备
				Hero hero = GameData.heroes[GameData.party[selectedIndex2]];
				// gridIndex can point past the last item because the grid is padded to whole
				// pages, so empty cells do nothing.
				if(gridIndex>=bagSlots.length)
				{
					return;
				}
				short[] item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				
			
				showItemStats(hero, GameData.items[GameData.toItemIndex(item[1])]);
				if(detailLines.length > 0) {
					Ui.setState((byte)73);
				} else {
					tryUpgrade(-6);
				}
				return;
				
			}
					
			case -4: // 向右
				// Right and left wrap around the whole padded grid, across page boundaries.
				gridIndex = gridIndex == slotsPerRow * slotRow * pageCount - 1 ? 0 : gridIndex + 1;
				break;
			case -3: // 向左
				gridIndex = gridIndex == 0 ? slotsPerRow * slotRow* pageCount - 1 : gridIndex - 1;
				break;
			case -2: // 向上
				// Up moves forward by one row and, from the last row, wraps to the same column on
				// the first row; down is the reverse. The visual directions are inverted relative
				// to index order.
				gridIndex = slotsPerRow * slotRow* pageCount - 1 - gridIndex < slotsPerRow ? gridIndex % slotsPerRow : gridIndex + slotsPerRow;
				break;
			case -1: // 向下
				gridIndex = gridIndex < slotsPerRow ? gridIndex + slotsPerRow * (slotRow * pageCount - 1) : gridIndex - slotsPerRow;
				break;
			//初始状态
		
			case -7:
		{
			gridIndex=0;
			Ui.setState((byte)37);	
			showEquipInfo(count);
		
			return;
		}
			case -11:
			{
				gridIndex=0;
				Ui.setState((byte)37);	
				showEquipInfo(count);
				return;
			}
	
		}
		showItemInfo(gridIndex);
	}

	public static void handleActionClick(int touchX, int touchY) {
		if(Render.containsPoint(Ui.buttonRects[2], touchX, touchY)) {
			tryUpgrade(-6);
			return;
		}
		if(Render.containsPoint(Ui.buttonRects[3], touchX, touchY)) {
			tryUpgrade(-7);
			return;
		}
	
	}

	public static void tryUpgrade(int keyCode) {
		switch(keyCode) {
			case -6:
			case -5: {

				Hero hero = GameData.heroes[GameData.party[selectedIndex2]];
				
				// No bounds check on gridIndex here; callers reach this only after
				// handleSlotCommand has rejected empty cells.
				short[] item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				
		
				
				Item equipItem = GameData.items[GameData.toItemIndex(item[1])];

				if(hero.level >= equipItem.requiredLevel) {
					GameData.equipItem(hero, Item.slotForType(equipItem.equipType), bagSlots[gridIndex]);
			
					// The bag list is rebuilt before recalcStats so the equipped item leaves the
					// visible bag and stats see the new equipment.
					setItems(GameData.bagList, GameData.listItems(1), false);
					hero.recalcStats();
				} else {
		
						////判断等级
						Ui.startDialogue( new String[]{
							"等级不足！" 
						});
					
					return;
				}
				// After equipping, the bag cursor resets because the list has shifted.
				gridIndex=0;
				showEquipInfo(count);
		
					Ui.setState((byte)37);	
				
				
				break;
			}
			case -7: {
				showItemInfo(gridIndex);
				Ui.setState(Ui.previousState);
				break;
			}
		}
	}
	public static void forwardClick(int x,int y)
	{
		Ui.handleFourButtonTouch( x, y);
	}
	
	public static void tryBuyItem(int keyCode) {
		switch(keyCode) {
			case -6:
			case -5: {
				Hero hero = GameData.heroes[GameData.party[selectedIndex2]];
				short[] item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				Item equipItem = GameData.items[GameData.toItemIndex(item[1])];
				if(hero.level >= equipItem.requiredLevel) {
					if(hero.useItem(bagSlots[gridIndex])) {
						
						// Both item lists are refreshed after a use, since a consumed item can
						// change both views.
						setItems(GameData.bagList, GameData.listItemsOfType(1, (byte)17), false);
						setExtraItems(GameData.bagList, GameData.listItemsOfTypes(new byte[]{17}), false);
						
						hero.recalcStats();
				
					}
			
				} else {
					
				
						////判断等级
						Ui.startDialogue( new String[]{
							"等级不足！" 
						});

				}
					showItemInfo(gridIndex);
					Ui.setState((byte)70);	
					break;
				
			
			}
			case -7:{
				showItemInfo(gridIndex);
				Ui.setState((byte)70);	
				break;
			}
		}
		// Every path through this method resets the party selection to the first hero.
		selectedIndex2=0;
	}
	
	public static void showItemGain(Hero hero, Item item) {
		// The dialogue appears only when the hero owns more than one of this kind.
		int count = hero.countItems(item.kind);
		if(count > 1) {
			Ui.startDialogue( new String[]{
				hero.name + "获得" + Texts.unusedNames[item.kind] + count + "件" 
			});
		}
	}

	static void drawScreen() {
		int panelX = Screen.originX + offsetX;
		int panelY = Screen.originY + offsetY;
		
		drawMainFrame(panelX, panelY, 10500);
		
		// 绘制标题
		Render.queueImageGrid(9, 39, panelX + 180 - 42, panelY + 10, 1, 7, 0, 1,(byte)0,(byte)0, 10500);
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
		switch (Ui.currentState) {
			case 77:
			case 78:{

				
				
				short[] item;
				// The compared item comes from the bag when entered from state 63, otherwise from
				// the equipment list.
				if(Ui.previousState==63)
				{
					item = (short[])itemList.elementAt(bagSlots[gridIndex]);
				}else
				{
					item = (short[])itemList.elementAt(equipItems[equipCursor]);
				}
				short itemID = GameData.toItemIndex(item[1]);
				drawCompare(GameData.items[itemID], 10500 + 100);
				break;
			}
			case 81:
				drawInfoBox(selectedIndex2, 10500 + 300);
			break;
		}
		drawArrows(-1, -1);
	}

	

	
	static void handleItemCommand(int keyCode) {
		int itemsPerRow = 8;
		int totalRows = 14;
		
		switch (keyCode) {
			case -1: // 向上
				 // Equipment cells form rows of 4; up from the top row keeps the cursor, down from
				 // the second row (4-7) jumps into the bag grid below.
				 equipCursor = equipCursor > 3 ? equipCursor - 4 : equipCursor;
				break;
			case -2: // 向下
			if(equipCursor>3&&equipCursor<8)
			{
				// Column c of the second equipment row maps to bag cell c * 2, since the bag row
				// below is twice as dense.
				gridIndex = equipCursor % 4 * 2;
				showItemInfo(gridIndex);
					Ui.setState((byte)70);	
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
				
				cursorX=0;
				Ui.setState((byte)79);
				break;
			}
			case -7: {
			equipCursor=0;
		
					Ui.setState((byte)32);	
					handleTabKey4(-7);
			
				break;
			}
		}
		showShopItemInfo(equipCursor);
	}
	
	static void handleInventoryClick(int touchX, int touchY) {

		int[] rect = {199, 123, 257, 84};
		
		if(Render.containsPoint(rect, touchX, touchY)) {
		Ui.setState((byte)36);
				// Equipment cells are 73 by 45 pixels in rows of 4.
				int idx = (touchX - rect[0]) / 73 + (touchY - rect[1]) / 45 * 4;
				// 选择装备
				if(idx == equipCursor) {
					handleItemCommand(-5);
				} else {
					equipCursor = idx;
					showShopItemInfo(equipCursor);
				}
			}
		int[] rect2 = {155, 219, 316, 63};
		if(Render.containsPoint(rect2, touchX, touchY)) {
			Ui.setState((byte)70);
			int idx = Render.cellIndex(rect2, touchX, touchY, 32, 35);
			if(gridIndex == idx) {
				handleGridCommand(-5);
			} else {
				gridIndex = idx;
				showItemInfo(gridIndex);
			}
			}
		}
	
	static void handleGridCommand(int keyCode) {
	
		// This grid pages 20 slots as 2 rows of 10, again with one extra padded page.
		int pageCount = bagSlots.length / 20 + 1;
		int slotsPerRow =10;
		int slotRow=2;
	
		switch (keyCode) {
			case -1: // 向上
				// Up from bag cells 0-6 jumps back to the equipment row above, mapping cell g to
				// equipment slot g / 2 + 4.
				if(gridIndex>=0&&gridIndex<=6)
				{
					equipCursor = gridIndex / 2+4;
					showShopItemInfo(equipCursor);
					Ui.setState((byte)36);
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
				if(gridIndex >= bagSlots.length) {
					break;
				}		
					Ui.setState((byte)63);	
					break;

			case -7:{
				//初始状态
				gridIndex=0;
				equipCursor=0;
				Ui.setState((byte)32);	
				handleTabKey4(-7);
			break;
			}
		}
		showItemInfo(gridIndex);
	}
	
	static byte baseStyle=9;

	static void drawPanel(int panelX, int panelY, int tab)
	{
	
		if(tab==0)
		{

		drawEquipGrid(panelX + 59, panelY + 63, 73, 45, 8, 4, 10500);
		Render.queueRect(panelX+10,  panelY+153, 337, 75, true, (byte)0,0x3B120E,10500);
		Render.queueRect(panelX+10,  panelY+153, 337, 75, false, (byte)0,0x2E1B0F,10500);
		
		Render.queueRect(panelX+10+1,  panelY+153+1, 337-2, 75-2, false, (byte)0,0xF2D65E,10500);
		drawGridDots(panelX + 15, panelY + 159, 32, 35, 20, 10, 10500);
		// The scroll position uses 7-slot rows, unlike the 10-wide navigation grid.
		drawScrollbar((gridIndex/7), (bagSlots.length / (7*2) + 1) * 2,
		panelX + 337, panelY + 159, 63, 10500);
		}else{
		Render.queueRect(panelX+21,  panelY+64, 319, 130, true, (byte)0,0x3B120E,10500);
		Render.queueRect(panelX+21,  panelY+64, 319, 130, false, (byte)0,0x2E1B0F,10500);
		
		Render.queueRect(panelX+21+1,  panelY+64+1, 319-2, 130-2, false, (byte)0,0xF2D65E,10500);
		drawGridDots(panelX + 25, panelY + 67, 39, 32, 32, 8, 10500);
		}
		
	}
	static void drawTabs(int panelX, int panelY, int activePage)
	{
		// The active tab uses the upper half of the tab strip and highlighted label row 1; others
		// use the lower half and label row 0. Tabs are spaced 65 pixels apart.
		for(int panelX2 = 0; panelX2 < 4; panelX2++) {
			if(panelX2 == activePage) {
				Render.queueImageRegion(9, 19, panelX + activePage * 65, panelY, 0,
				 0, 59, 25, (byte)0, (byte)0,10500);
				 Render.queueImageGrid(9, 21, panelX + activePage * 65 + 12, panelY + 5, 4, 2,activePage, 1, (byte)0, (byte)0,10500);
			} else {
				Render.queueImageRegion(9, 19, panelX + panelX2 * 65, panelY, 0, 25, 59, 25, (byte)0, (byte)0,10500);
				Render.queueImageGrid(9, 21, panelX + panelX2 * 65 + 12, panelY + 5, 4, 2,panelX2, 0, (byte)0, (byte)0,10500);
				
			}
		}
	
		
	}
	
}
