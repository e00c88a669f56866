import java.util.Vector;

public class BagScreen {
   static short[] bagSlots;
   static Vector itemList;
   static String[] detailLines;
   static int selectedIndex2 = 0;
   static int offsetX = 140;
   static int offsetY = 60;
   static final byte BUTTON_STEP = 3;
   static byte[] frameIds = new byte[]{87, 88, 89, 90};
   static byte[] frameIndex = new byte[]{0, 1, 0, 2};
   static byte[] slotOrder = new byte[]{0, 1, 2, 3, 4, 6, 5};
   static String[] categoryNames = new String[]{"武器", "铠甲", "鞋子", "腰带", "饰品", "神器"};
   static int bonusValue = 0;
   static byte[] tabOrder = new byte[]{0, 1, 2, 3};
   static int activePage = -1;
   static final int ROW_MAX = 5;
   static short[] equipItems;
   static int equipCursor = 0;
   static int gridIndex = 0;
   static int cursorX = 0;
   static int gridCols = 4;
   static int entryCount = 0;
   static int hintShown = 0;
   static int animFrame = 0;
   static int firstVisible;
   static final byte ROW_LIMIT = 5;

   /**
    * Draws the equipped items as a four-column grid of 73x45 pixel cells, then the cursor and the
    * detail panel for the selected one.
    */
   static void drawEquipSlots(int baseX, int baseY) {
      for (int i = 0; i < equipItems.length && i < equipItems.length; i++) {
         short[] item = (short[]) itemList.elementAt(equipItems[i]);
         Equipment equip = GameEngine.equipDefs[GameEngine.resetEvents(item[1])];
         byte iconFrame;
         // An index past the end of PakLoader.entities falls back to the equipment's own weight
         // value as the icon frame, so the lookup never goes out of bounds.
         if (equip.sockets + equip.level2 >= PakLoader.entities.length) {
            iconFrame = (byte) equip.weight;
         } else {
            iconFrame = PakLoader.entities[equip.sockets + equip.level2].colorCode;
         }

         RenderCache.queueRect(
            baseX + 73 * (i % 4), baseY + 45 * (i / 4), 37, 38, true, (byte) 0, 0, 10510
         );
         // The icon sheet holds four 33x33 frames per row. For example, frame 6 is taken from
         // source x 66, y 33.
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
         // The quality-coloured outline is queued at the same depth as the icon, after it, so it
         // is drawn around the icon.
         RenderCache.queueRect(
            baseX + 73 * (i % 4), baseY + 45 * (i / 4), 37, 38, false, (byte) 0, equip.colorOfQuality(), 10550
         );
      }

      // The cursor and details show only while the equipment tab is active and the screen is in
      // state 36.
      if (activePage == 0 && GameCanvas.currentState == 36) {
         RenderCache.queueImage(
            9, 75, baseX + 75 * (equipCursor % 4) - 6, baseY + 45 * (equipCursor % 8 / 4) + 27, (byte) 0, (byte) 0, 11000
         );
         // The cursor can sit on an empty cell, so details are drawn only when it points at a real
         // entry.
         if (equipCursor < equipItems.length) {
            short[] item = (short[]) itemList.elementAt(equipItems[equipCursor]);
            drawHeroInfo(
               GameEngine.equipDefs[GameEngine.resetEvents(item[1])], baseY + equipCursor / 4 * 75 + 36, 10600
            );
         }
      }
   }

   /**
    * Draws one page of 20 bag entries as 10 columns by 2 rows of 32x35 pixel cells.
    */
   static void drawBagPage(int baseX, int baseY) {
      BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
      // This rounds down to the first slot of the page that holds the cursor. For example,
      // gridIndex 27 gives pageStart 20.
      int pageStart = gridIndex / 20 * 20;
      // 遍历绘制物品
      for (int slot = pageStart; slot < pageStart + 20 && slot < bagSlots.length; ++slot) {
         short[] entry = (short[]) itemList.elementAt(bagSlots[slot]);
         short slotId = GameEngine.resetEvents(entry[1]);
         byte iconId = GameEngine.equipDefs[slotId].iconId;
         GameEngine.beginBattle(slotId);
         int cellX = (slot % 10) * 32;
         int cellY = (slot % 20 / 10) * 35;
         drawGridCell(iconId, baseX + cellX + 1, baseY + cellY + 1, 10550);
         RenderCache.queueImagePart(
            entry[2], 9, 11, baseX + cellX + 25, baseY + cellY + 25, 11, 1, (byte) 8, 10550
         );
         // 物品稀有度边框
         int quality = GameEngine.equipDefs[slotId].colorOfQuality();
         RenderCache.queueRect(baseX + cellX, baseY + cellY, 27, 27, false, (byte) 0, quality, 10550);
      }

      // The cursor and details are drawn only in state 70.
      if (GameCanvas.currentState == 70) {
         RenderCache.queueImage(
            9, 75, baseX + (gridIndex % 10) * 32 - 6, baseY + (gridIndex % 20 / 10) * 35 + 18, (byte) 0, (byte) 0, 11000
         );
         if (gridIndex < bagSlots.length) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
            short slotId = GameEngine.resetEvents(entry[1]);
            drawItemInfo((Item) GameEngine.equipDefs[slotId],
               baseY + (gridIndex % 20 / 10) * 35 - (GameCanvas.fontHeight * 4 + 25),
               11000);
         }
      }
   }

   /**
    * Draws one page of 32 bag entries as 8 columns by 4 rows of 39x32 pixel cells. Cells past the
    * end of bagSlots stay empty.
    */
   static void drawBagGrid(int baseX, int baseY) {
      // For example, gridIndex 40 gives pageStart 32, so the second page is shown.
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
            short descId = GameEngine.resetEvents(entry[1]);
            byte kind = GameEngine.beginBattle(entry[1]);
            // Kind 0 takes its icon from itemDefs. Any other kind takes it from equipDefs.
            boolean canEquip = kind == 0;
            short count = GameEngine.itemKindCount(kind, descId);
            // 图标选择逻辑
            int iconId = canEquip ? GameEngine.itemDefs[descId].iconId : GameEngine.equipDefs[descId].iconId;
            // 绘制物品图标
            drawGridCell(iconId, baseX + (slot % 8) * 39 + 1, baseY + (slot % 32 / 8) * 32 + 1, 10500);
            // 特殊状态处理
            switch (GameCanvas.currentState) {
               // States 54 and 91 draw no count. State 19 draws the count only while
               // BattleScene.state is 5. Every other state always draws it.
               case 54:
               case 91:
                  break;
               case 19:
                  if (BattleScene.state == 5) {
                     RenderCache.queueImagePart(
                        count, 9, 11,
                        baseX + slot % 8 * 39 + 26,
                        baseY + 24 + (slot % 32 / 8) * 32,
                        10, 1, (byte) 8, 10500
                     );
                  }
                  break;
               default:
                  RenderCache.queueImagePart(
                     count, 9, 11,
                     baseX + slot % 8 * 39 + 26,
                     baseY + 24 + (slot % 32 / 8) * 32,
                     10, 1, (byte) 8, 10500
                  );
                  break;
            }
            // Only the cell under the cursor gets a detail panel. States 19 and 60 describe it
            // from itemDefs and state 91 from equipDefs. Other states show none.
            if (slot == gridIndex) {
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

   /**
    * This is the same 8x4 paged grid as drawBagGrid, but the icon always comes from itemDefs and
    * the count is always drawn.
    */
   static void drawBagGridCompact(int baseX, int baseY) {
      int pageStart = gridIndex / 32 * 32;
      for (int pageStart1 = pageStart; pageStart1 < pageStart + 32; pageStart1++) {
         // 绘制选择框
         if (GameCanvas.currentState != 32) {
            RenderCache.queueImage(
                  9, 75,
                  baseX - 4 + (gridIndex % 8) * 39,
                  baseY + 18 + (gridIndex % 32 / 8) * 32,
                  (byte) 0, (byte) 0, 10580
            );
         }
         if (pageStart1 < bagSlots.length) {
            short[] entry = (short[]) itemList.elementAt(bagSlots[pageStart1]);
            short descId = GameEngine.resetEvents(entry[1]);
            short detailId = GameEngine.resetEvents(descId);

            byte kind = GameEngine.beginBattle(descId);
            short count = GameEngine.itemKindCount(kind, detailId);

            drawGridCell(GameEngine.itemDefs[descId].iconId,
                  baseX + (pageStart1 % 8) * 39,
                  baseY + (pageStart1 % 32 / 8) * 32, 10500);
            RenderCache.queueImagePart(
                  count, 9, 11, baseX + pageStart1 % 8 * 39 + 26, baseY + 24 + (pageStart1 % 32 / 8) * 32, 10, 1, (byte) 8, 10500
            );

            if (pageStart1 == gridIndex && GameCanvas.currentState != 32) {
               drawItemInfo((Item) GameEngine.itemDefs[detailId],
                     baseY + 30 + (pageStart1 % 32 / 8) * 39,
                     10590);
            }
         }
      }
   }

   /**
    * This matches drawBagGridCompact except that the cursor sits 10 pixels higher and the detail
    * panel sits at the row's y plus 20.
    */
   static void drawBagGridAlt(int baseX, int baseY) {
      int pageStart = gridIndex / 32 * 32;
      for (int pageStart2 = pageStart; pageStart2 < pageStart + 32; ++pageStart2) {
         if (GameCanvas.currentState != 32) {
            RenderCache.queueImage(9, 75,
                  baseX - 4 + (gridIndex % 8) * 39,
                  baseY + 8 + (gridIndex % 32 / 8) * 32,
                  (byte) 0, (byte) 0, 10580);
         }
         if (pageStart2 < bagSlots.length) {
            short[] item = (short[]) itemList.elementAt(bagSlots[pageStart2]);
            short equipId = GameEngine.resetEvents(item[1]);
            short detailId = GameEngine.resetEvents(equipId);
            byte kind = GameEngine.beginBattle(equipId);
            short count = GameEngine.itemKindCount(kind, detailId);
            drawGridCell(GameEngine.itemDefs[equipId].iconId,
                  baseX + pageStart2 % 8 * 39,
                  baseY + pageStart2 % 32 / 8 * 32, 10500);
            RenderCache.queueImagePart(count, 9, 11,
                  baseX + pageStart2 % 8 * 39 + 26,
                  baseY + 24 + pageStart2 % 32 / 8 * 32, 10, 1, (byte) 8, 10500);
            if (pageStart2 == gridIndex && GameCanvas.currentState != 32) {
               drawItemInfo((Item) GameEngine.itemDefs[detailId],
                     baseY + pageStart2 % 32 / 8 * 32 + 20, 10590);
            }
         }
      }
   }

   /**
    * Handles a tap on the row of four tabs. Each tab is 65 pixels wide starting at x 153. For
    * example, x 250 gives (250-153)/65 = 1.
    */
   static void handleBagClick2(int screenX, int screenY) {
      int[] touchRegion = new int[]{153, 91, 253, 25};
      if (RenderCache.containsPoint(touchRegion, screenX, screenY)) {
         activePage = (screenX - touchRegion[0]) / 65;
         switch (activePage) {
            case 0:
               // The equipment tab fills both the item list and the equipped list. The other tabs
               // fill only the item list, each with its own kind filter.
               setItemList(GameEngine.items, GameEngine.buildItemIds(1, (byte) 17), true);
               setEquipList(GameEngine.items, GameEngine.buildItemIdsFrom(new byte[]{17}), true);
               break;
            case 1:
               setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_A), true);
               break;
            case 2:
               setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_C), true);
               break;
            case 3:
               setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_D), true);
               break;
            default:
               break;
         }

         // After loading the lists, the tap acts as a confirm so the chosen page opens at once.
         handleTabKey4(-5);
      }

      // The soft buttons are handled even when the tap is outside the tabs.
      GameCanvas.dispatchTouchKey(GameCanvas.buttonRects[2], screenX, screenY, -6);
      GameCanvas.dispatchTouchKey(GameCanvas.buttonRects[3], screenX, screenY, -7);
   }

   /**
    * Key handler for the tab row. -7 closes the bag, -5 and -6 open the active page, and -3 and -4
    * cycle through pages 0 to 3 with wraparound.
    */
   static void handleTabKey4(int keyCode) {
      switch(keyCode) {
         case -7:
            activePage = -1;
            GameCanvas.setState((byte) 3);
            break;
         case -6:
         case -5:
            // Each page has its own screen state: 36 for equipment, then 60, 83 and 84. A page
            // outside 0 to 3 does nothing.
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

            // The lists must be rebuilt whenever the page changes, so the grid never indexes
            // entries from the previous tab.
            switch(activePage) {
               case 0:
                  setItemList(GameEngine.items, GameEngine.buildItemIds(1, (byte) 17), true);
                  setEquipList(GameEngine.items, GameEngine.buildItemIdsFrom(new byte[]{17}), true);
                  break;
               case 1:
                  setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_A), true);
                  break;
               case 2:
                  setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_C), true);
                  break;
               case 3:
                  setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_D), true);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Tapping a cell moves the cursor there. Tapping the cell that is already selected confirms it,
    * the same as key -5.
    */
   static void handleBagClick(int screenX, int screenY) {
      int[] gridRect = new int[]{165, 127, 301, 124};
      if (RenderCache.containsPoint(gridRect, screenX, screenY)) {
         int clickedIndex = RenderCache.cellIndex(gridRect, screenX, screenY, 39, 32);
         if (gridIndex == clickedIndex) {
            handleBagKey(-5);
         } else {
            gridIndex = clickedIndex;
            updateDetail();
         }
      }

      GameCanvas.handleFourButtonTouch(screenX, screenY);
   }

   /**
    * Moves the cursor over a 32-cell page, 8 per row, with wraparound at every edge.
    */
   static void handleBagKey(int keyCode) {
      int rows = 8,
          columns = 1,
          page = 4;
      switch(keyCode) {
         case -7:
            gridIndex = 0;
            handleTabKey4(-7);
            break;
         case -6:
         case -5:
            // Confirm works only on an occupied cell. Empty cells past the end of bagSlots are
            // ignored.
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
            // Going down from the last row wraps to the same column in the top row. For example,
            // 27 becomes 3. Otherwise the cursor moves 8 cells down.
            gridIndex = rows * page * columns - 1 - gridIndex < rows ? gridIndex % rows : gridIndex + rows;
            break;
         case -1:
            // Going up from the top row wraps to the same column in the bottom row. For example, 3
            // becomes 27.
            gridIndex = gridIndex < rows ? gridIndex + rows * (page * columns - 1) : gridIndex - rows;
      }
      // The detail text is refreshed after every key, including keys that do nothing.
      updateDetail();
   }

   static void handleBagPanelClick(int screenX, int screenY) {
      int[] gridRect = new int[]{165, 127, 301, 124};
      if (RenderCache.containsPoint(gridRect, screenX, screenY)) {
         int clickedIndex = RenderCache.cellIndex(gridRect, screenX, screenY, 39, 32);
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
    * This uses the same 32-cell navigation as handleBagKey. Confirm uses the item instead of
    * opening the item menu.
    */
   static void handleUseItemKey(int keyCode) {
      int columns = 1,
      rows = 8,
      page = 4;
      switch(keyCode) {
         case -7:
            gridIndex = 0;
            GameCanvas.setState((byte) 32);
            handleTabKey4(-7);
            break;
         case -6:
         case -5:
            if (gridIndex < bagSlots.length) {
               short itemId = GameEngine.resetEvents(((short[]) itemList.elementAt(bagSlots[gridIndex]))[1]);
               // Item 24 is used up only while BattleScene.targetMode is 0. Using it sets the mode
               // to 1, so a second use shows the "not needed" message and leaves the item in
               // place.
               if (itemId == 24) {
                  if (BattleScene.targetMode == 0) {
                     GameEngine.unusedLetter24(0, itemId, 1);
                     BattleScene.targetMode = 1;
                     GameCanvas.startDialogue(new String[]{"时来运转 凶 >> 吉"});
                     // The list is rebuilt after the item is used up, so the used item cannot stay
                     // in the grid.
                     setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_C), true);
                  } else {
                     GameCanvas.startDialogue(new String[]{"时运正常 无需使用"});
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
         int clickedIndex = RenderCache.cellIndex(gridRect, screenX, screenY, 39, 32);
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
    * Moves the cursor over 35 cells with a step of 7. For example, going down from 30: 34 - 30 = 4
    * < 7, so the cursor wraps to 30 % 7 = 2.
    */
   static void handleOpenPackKey(int keyCode) {
      int columns = 1,
      rows = 7,
      page = 5;
      switch(keyCode) {
         case -7:
            gridIndex = 0;
            GameCanvas.setState((byte) 32);
            handleTabKey4(-7);
            break;
         case -6:
         case -5:
            if (gridIndex < bagSlots.length) {
               short entryId = ((short[]) itemList.elementAt(bagSlots[gridIndex]))[1];
               Prop prop = GameEngine.itemDefs[entryId];
               // Only fixed-type props can be opened. The level check uses the first role, not the
               // selected hero.
               if (prop.isFixedType()) {
                  if (GameEngine.roles[0].level < prop.getMinLevel()) {
                     GameCanvas.startDialogue(new String[]{"等级不足,无法开启"});
                  } else {
                     Vector vector = new Vector();
                     int[][] table = prop.getBonusTable();
                     // When there is no bonus table, the method leaves here before any reward is
                     // given or the pack is used up. The detail refresh at the end is skipped too.
                     if (table == null) {
                        System.out.println("包裹打开异常");
                        break;
                     }
                     vector.addElement("获得：");
                     // Each row holds a kind, a type id and a count. Kind 0 names from itemDefs
                     // and kind 1 from equipDefs. Other kinds are still granted but are not
                     // listed.
                     for (int i = 0; i < table.length; ++i) {
                        int typeId = table[i][1];
                        int count = table[i][2];
                        GameEngine.unusedLetter23(table[i][0], table[i][1], table[i][2], false);
                        switch(table[i][0]) {
                           case 0:
                              vector.addElement("#" + GameEngine.itemDefs[typeId].name() +
                                 GameEngine.itemDefs[typeId].name +
                                 (count > 1 ? "x" + count : "") + "#A");
                              break;
                           case 1:
                              vector.addElement("#" + GameEngine.equipDefs[typeId].name() +
                                 GameEngine.equipDefs[typeId].name +
                                 (count > 1 ? "x" + count : "") + "#A");
                        }
                     }
                     // A money entry is added only when the price is positive.
                     int money = prop.getPrice();
                     if (money > 0) {
                        GameEngine.money += money;
                        vector.addElement("金钱" + money);
                     }
                     String[] result = new String[vector.size()];
                     vector.copyInto(result);
                     GameCanvas.startResultDialog(result);
                     // The pack is used up only after every reward is granted, and the list is
                     // then rebuilt to drop it.
                     GameEngine.unusedLetter24(0, prop.typeId, 1);
                     setItemList(GameEngine.items, GameEngine.buildItemIds(0, Prop.VALID_KINDS_D), true);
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

   /**
    * Draws the action menu for the selected bag entry (state 63) or equipped entry (state 79). Any
    * other state leaves entry null.
    */
   public static void drawItemPopup() {
      int offsetX = MapScene.viewX + BagScreen.offsetX;
      int offsetY = MapScene.viewY + BagScreen.offsetY;
      int depth = 10700;
      short[] entry = null;
      switch(GameCanvas.currentState) {
         case 63:
            entry = (short[]) itemList.elementAt(bagSlots[gridIndex]);
            break;
         case 79:
            entry = (short[]) itemList.elementAt(equipItems[equipCursor]);
      }
      Equipment equip = GameEngine.equipDefs[GameEngine.resetEvents(entry[1])];
      // 操作菜单选项
      int[] actions = new int[]{1, 2, 3};
      // Items with no durability left, or with level2 equal to 2, lose the middle action. This
      // rule must match handleSellMenuKey and handleSellMenuClick so that cursor indexes line up.
      if (equip.durability <= 0 || equip.level2 == 2) {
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
    * Each option's label is a 25-pixel-wide cell of sheet 22, chosen by options[i]*25. The
    * selected label uses the upper 14 pixels of the cell and unselected labels use the strip below
    * it.
    */
   static void drawMenuOptions(int baseX, int baseY, int[] options, int selected, int depth) {
      for (int i = 0; i < options.length; i++) {
         // 选中项背景
         if (i == selected) {
            RenderCache.queueImageScaled(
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
      short[] data = isBagSelected ? bagSlots : equipItems;
      int cursor = isBagSelected ? gridIndex : equipCursor;
      short[] entry = (short[]) itemList.elementAt(data[cursor]);
      Equipment equip = GameEngine.equipDefs[GameEngine.resetEvents(entry[1])];

      int[] actions = new int[]{0, 1, 2};
      if (equip.durability <= 0 || equip.level2 == 2) {
         actions = new int[]{0, 2};
      }

      int menuWidth = 100;
      int menuHeight = actions.length * 30 + 10;
      // The menu is centred on a 640-wide screen: (640-100)/2 = 270.
      int x = (640 - menuWidth) / 2;

      int[] menuRect = new int[]{x, 135, menuWidth, actions.length * 30};
      if (RenderCache.containsPoint(menuRect, screenX, screenY)) {
         // Cells are 100x30, so this gives the tapped row. A second tap on the same row confirms
         // it.
         int selectedIndex = RenderCache.cellIndex(menuRect, screenX, screenY, 100, 30);
         if (cursorX == selectedIndex) {
            handleSellMenuKey(-5);
         } else {
            cursorX = selectedIndex;
         }
      }
   }

   /**
    * cursorX indexes actions, not action ids. When the middle action is removed, index 1 maps to
    * action 2.
    */
   static void handleSellMenuKey(int keyCode) {
      boolean isBagSelected = GameCanvas.currentState == 63;
      short[] data = isBagSelected ? bagSlots : equipItems;
      int cursor = isBagSelected ? gridIndex : equipCursor;
      short[] entry = (short[]) itemList.elementAt(data[cursor]);
      Equipment equip = GameEngine.equipDefs[GameEngine.resetEvents(entry[1])];

      int[] actions = new int[]{0, 1, 2};  // 对应操作列表
      if (equip.durability <= 0 || equip.level2 == 2) {
         actions = new int[]{0, 2};
      }

      int menuOptions = actions.length;

      switch(keyCode) {
         // Back resets the cursor and returns to the grid the menu came from: 70 for the bag and
         // 36 for equipment.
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
                  GameCanvas.setState((byte) 96);
                  break;
               case 1:
                  // Actions 1 and 2 behave differently for bag and equipped items. Equipped items
                  // cannot be sold.
                  if (isBagSelected) {
                     showItemCost(equip);
                     GameCanvas.setState((byte) 77);
                  } else {
                     RenderCache.setTransitionHold(true);
                     GameCanvas.setState((byte) 80);
                  }
                  break;
               case 2:
                  if (isBagSelected) {
                     loadItem(bagSlots[gridIndex]);
                     GameCanvas.setState((byte) 58);
                  } else {
                     GameCanvas.startDialogue(new String[]{"不能出售"});
                  }
                  break;
            }
            break;
         case -2:
            // Up and down wrap within the options that are currently available.
            cursorX = cursorX == menuOptions - 1 ? 0 : ++cursorX;
            break;
         case -1:
            cursorX = cursorX == 0 ? menuOptions - 1 : --cursorX;
            break;
         default:
            return;
      }
   }

   /**
    * Draws a party picker, 120x150, centred on a 640x360 view. For example, it starts 260 pixels
    * right and 105 pixels down from the view origin.
    */
   static void drawPackSelector(int selected) {
      BattleUnit hero = GameEngine.roles[GameEngine.partyIds[selectedIndex2]];
      int baseDepth = 11000;
      int selectorWidth = 120, selectorHeight = 150;
      int x = MapScene.viewX + (640 - selectorWidth) / 2;
      int y = MapScene.viewY + (360 - selectorHeight) / 2;

      // 绘制选择器背景
      RenderCache.queueRect(x, y, selectorWidth, selectorHeight,
            true, (byte) 0, 7292213, baseDepth);
      RenderCache.queueFrameBorder(9, 12, x, y,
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
      // The stats panel moves down 21 pixels for each party member after the first.
      drawItemStats(x, statsY, baseDepth, selected);
   }

   /**
    * Draws the hero's HP and MP bars, each 54 pixels at full value, with current and maximum
    * values as numbers. maxHp and maxMp must be nonzero.
    */
   static void drawItemStats(int x, int y, int depth, int roleIndex) {
      RenderCache.queueImageRegion(9, 6, x + 23, y + 105,
            0, 0, 13, 26, (byte) 0, (byte) 0, depth);

      // HP条
      RenderCache.queueImageRegion(9, 51, x + 47, y + 113,
            0, 6, 57, 4, (byte) 0, (byte) 0, depth);
      // For example, 30 HP out of 120 gives a fill width of 30*54/120 = 13 pixels.
      RenderCache.queueImageRegion(9, 51, x + 48, y + 114,
            0, 0, GameEngine.roles[roleIndex].hp * 54 / GameEngine.roles[roleIndex].maxHp, 2,
            (byte) 0, (byte) 0, depth);
      RenderCache.queueImagePart(GameEngine.roles[roleIndex].hp, 9, 11, x + 67, y + 114,
            10, 0, (byte) 8, depth);
      RenderCache.queueImageRegion(9, 11, x + 73, y + 114,
            61, 0, 4, 7, (byte) 8, (byte) 0, depth);
      RenderCache.queueImagePart(GameEngine.roles[roleIndex].maxHp, 9, 11, x + 78, y + 114,
            10, 0, (byte) 2, depth);

      // MP条
      RenderCache.queueImageRegion(9, 51, x + 47, y + 126,
            0, 6, 57, 4, (byte) 0, (byte) 0, depth);
      RenderCache.queueImageRegion(9, 51, x + 48, y + 127,
            0, 2, GameEngine.roles[roleIndex].mp * 54 / GameEngine.roles[roleIndex].maxMp, 2,
            (byte) 0, (byte) 0, depth);
      RenderCache.queueImagePart(GameEngine.roles[roleIndex].mp, 9, 11, x + 67, y + 127,
            10, 0, (byte) 8, depth);
      RenderCache.queueImageRegion(9, 11, x + 73, y + 127,
            61, 0, 4, 7, (byte) 8, (byte) 0, depth);
      RenderCache.queueImagePart(GameEngine.roles[roleIndex].maxMp, 9, 11, x + 78, y + 127,
            10, 0, (byte) 2, depth);
   }
}
