public class BagScreen {
   static final int ROW_MAX = 5;
   static final byte DETAIL_ROWS = 3;
   static int offsetX = 140;
   static int offsetY = 60;
   static byte[] slotOrder = {0, 1, 2, 3, 4, 6, 5};
   static byte[] tabOrder = {0, 1, 2, 3};
   static int tabIndex = 0;
   static int selectedIndex2;
   static int scrollOffset = 0;
   static int gridIndex = 0;
   static int animFrame = 0;
   static String[] detailLines;
   static int activeTab;
   static boolean animating;
   static boolean confirmPending = false;
   static final byte MODE_NONE = 0;
   static short[] equipItems;
   static byte mode;
   static byte[] iconIds = {6, 7, 8};
   static final byte MODE_TWO = 2;

   static void drawPageFrames(int var0, int var1) {
      int var2;
      int var3;
      int var4;
      int var5;
      // Three layouts are drawn, selected by selectedIndex2. All of them place pieces from image
      // 78 at fixed offsets from (var0, var1).
      if(selectedIndex2 == 0) {
         RenderCache.queueImageRegion(9, 78, var0 + 24, var1 + 23, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 29, var1 + 23, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 26, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 19, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 12, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 5, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 5, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         var2 = var0 + 24;
         byte var6 = 19;
         byte var7 = 0;
         byte var8 = 6;
         byte var9 = 6;
         RenderCache.queueImageRegion(9, 78, var2, var1 + 23 + 25, var6, var7, var8, var9, (byte)0, (byte)0, 10500);
         var3 = var0 + 29;
         var4 = var1 + 23 + 25;
         var5 = 5;
         RenderCache.queueImageRegion(9, 78, var3, var4, var5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 26 + 40, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 26 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 19 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 12 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 5 + 40, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 5 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58 + 30, var1 + 26, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64 + 30, var1 + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58, var1 + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64, var1 + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58, var1 + 26, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64, var1 + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
      } else if(selectedIndex2 == 1) {
         RenderCache.queueImageRegion(9, 78, var0 + 24, var1 + 23, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 29, var1 + 23, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 26, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 19, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 12, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 5, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 5, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 24, var1 + 23 + 25, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 29, var1 + 23 + 25, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 26 + 40, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 26 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 19 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 12 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 5 + 40, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         var2 = var0 + 35;
         var3 = var1 + 5 + 40;
         var4 = 0;
         var5 = 0;
         byte var10 = 5;
         byte var11 = 7;
         RenderCache.queueImageRegion(9, 78, var2, var3, var4, var5, var10, var11, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58, var1 + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64, var1 + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58, var1 + 26, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64, var1 + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
      } else {
         RenderCache.queueImageRegion(9, 78, var0 + 24, var1 + 23, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 29, var1 + 23, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 26, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 26, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 19, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 12, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 5, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 5, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 24, var1 + 23 + 25, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 29, var1 + 23 + 25, 5, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 26 + 40, 10, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 26 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 19 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 12 + 40, 26, 0, 4, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 30, var1 + 5 + 40, 16, 0, 9, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 35, var1 + 5 + 40, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58 + 30, var1 + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64 + 30, var1 + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 58, var1 + 26 - 22, 19, 0, 6, 6, (byte)0, (byte)0, 10500);
         RenderCache.queueImageRegion(9, 78, var0 + 64, var1 + 26 - 22, 0, 0, 5, 7, (byte)0, (byte)0, 10500);
      }

   }

   static void drawMainMenu2() {
       int var1 = MapScene.viewX + offsetX;
       int var2 = MapScene.viewY + offsetY;
       drawBackground(var1 - 5, var2, 10500);
       RenderCache.queueImageRegion(9, 39, var1 + 65, var2 + 13, 0, 60, 45, 14, (byte) 0, (byte) 0, 10500);
       drawFooter(var1, var2 - 20);
      int var4 = -1;
      int var3 = -1;
      drawArrows(var3, var4);
      // Nothing extra is drawn in state 30, because the list highlight for that state is handled
      // by drawItemList.
      if(GameCanvas.currentState == 30) {

      }
   }

   static void drawFooter(int x, int y) {

       drawItemList(x + 8, y + 78);
       RenderCache.queueImage(9, 27, x + 70, y + 56, (byte) 0, (byte) 0, 10500);
       RenderCache.queueImage(9, 24, x + 108, y + 57, (byte) 0, (byte) 0, 10500);
       int groupsPerPage = 5;
       // The page number comes from the selection, so the scrollbar follows gridIndex rather than
       // a separate scroll value.
       int currentPage = gridIndex / groupsPerPage;
       // This is the ceiling of length / 5. For example, 11 maps give (10 / 5) + 1 = 3 pages, and
       // 10 maps give 2 pages.
       int totalPages = (GameEngine.maps.length - 1) / groupsPerPage + 1;
       int scrollbarW = x + 168;
       y += 77;
       byte scrollbarH = 120;
       int scrollOff = currentPage;
       drawScrollbar(scrollOff, totalPages, scrollbarW, y, (int) scrollbarH, 10500);


   }

   /**
    * Draws one page of five rows, 24 px apart, starting at the page that holds gridIndex. It stops
    * early on the last page when the maps run out.
    */
   static void drawItemList(int var0, int var1) {
      int var2 = 5;
      int var3 = gridIndex / var2;
       int var4 = 0;


       while(var4 < var2) {
           RenderCache.queueRectOutlined(var0, var1 + var4 * 24, 156, 21, 11561303, 13214828, 10500);
           int var5 = 0;
           // For example, gridIndex 7 is on page 1, so this page shows indices 5 to 9.
           int idx = var3 * var2 + var4;
           if (GameCanvas.currentState == 30) {
               var5 = (gridIndex == idx) ? 1 : 0;
           }
           // The row outline above is drawn before this check, so the last page still shows all
           // five empty frames.
           if (idx >= GameEngine.maps.length) {
               break;
           }
           Item2 item = GameEngine.maps[idx];
           // entries with status 0 are still hidden
           if (item.status == 0) {
               RenderCache.queueString("? ? ? ?", var0 + 75, var1 + var4 * 24 + 2, (byte) 3, var5 != 0 ? 16711680 : 255, 10600);
           } else {
               RenderCache.queueString(item.name, var0 + 75, var1 + var4 * 24 + 2, (byte) 3, var5 != 0 ? 16711680 : 255, 10600);
               if (item.status == 3) {
                   RenderCache.queueImage(9, 29, var0 + 125, var1 + var4 * 24, (byte) 0, (byte) 0, 10600);
               }
           }
           ++var4;
       }
      // The selection frame is drawn last, over the normal outlines, at row gridIndex % 5.
      if(GameCanvas.currentState == 30) {
         RenderCache.queueRectOutlined(var0, var1 + gridIndex % var2 * 24, 156, 21, 5846325, 8606270, 10500);
      }
   }

   /**
    * Keys -5 and -6 open the selected entry. -2 moves down and wraps from the last entry to 0. -1
    * moves up and wraps from 0 to the last entry. -7 resets the selection and leaves to state 3.
    * Hidden entries (status 0) cannot be opened.
    */
   static void handleNavKey(int net) {
       int itemCnt = GameEngine.maps.length;
       int cnt = 1;
       int idx = 5;

       switch (net) {
           case -6:
           case -5:
               if (gridIndex <= GameEngine.maps.length && GameEngine.maps[gridIndex].status != 0) {
                   showTaskReward(gridIndex);
                   GameCanvas.setState((byte) 82);
               }
               break;
           case -2:
               // Wraps to the first entry after the last one, so gridIndex always stays within
               // maps.
               gridIndex = (gridIndex == itemCnt - 1) ? 0 : (gridIndex += 1);
               break;
           case -1:
               // With a step of 1, moving up from index 0 jumps to the last entry, for example 0
               // becomes 10 when there are 11 maps.
               gridIndex = gridIndex < cnt ? itemCnt - 1 : gridIndex - cnt;
               break;
           case -7:
               gridIndex = 0;
               GameCanvas.setState((byte) 3);
               break;
       }
   }

   public static void drawDetailPanel2() {
      int var0 = MapScene.viewX + offsetX;
      int var1 = MapScene.viewY + offsetY;
      int var2 = 10500;
      drawBackground(var0 - 5, var1, var2);
      drawArrows(0, 0);
      var1 += 55;
      Item2 var4 = GameEngine.maps[gridIndex];


       RenderCache.queueOutlinedString("支线：" + var4.name, var0 + 180, var1 + 3, (byte) 3, 10577469, 0, var2);
       
      

       RenderCache.queueRectOutlined(var0 + 18, var1 + 23, 140, 60, 8931074, 9991254, var2);
       // The wrap width is measured in characters. For example, 130 px with a 13 px CJK width
       // gives 10 characters per line.
       drawScrollingList(GameCanvas.wrapText(var4.description, 130 / GameCanvas.cjkCharWidth), var0 + 23, var1 + 28, 130, 50, 16777215, var2);




      RenderCache.queueRectOutlined(var0 + 18, var1 + 86, 140, 60, 9991254, 6762516, var2);

      drawScrollList(detailLines, var4.rewardIds, var4.rewardCounts, animFrame, var0 + 23, var1 + 91, 130, 50, var2);
   }

   // rows are the text lines first, then the reward items
   private static void drawScrollList(String[] data, int[] ids, int[] counts, int scrollPos, int var4, int var5, int var6, int var7, int var8) {
      int var9 = 3;
      int var10 = data.length + ids.length;
      int var11 = scrollPos + var9;
       int var12 = 0;
       while (var12 < var9) {
           int idx = scrollPos + var12;
           if (idx < data.length) {
               RenderCache.queueString(data[idx], var4, var5 + var12 * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, var8);
           } else {
               // Row indices past the text lines are mapped into the reward arrays by subtracting
               // data.length.
               ItemDef itemDef = GameEngine.itemDefs[ids[idx - data.length]];
               int count = counts[idx - data.length];
               drawGridCell(itemDef.rank, var4, var5 + var12 * (GameCanvas.fontHeight + 3), var8);
               RenderCache.queueString(new StringBuffer().append(itemDef.name).append("x").append(count).toString(), var4 + 20, var5 + var12 * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, var8);
           }
           ++var12;
       }

      drawScrollbar(scrollPos, var10 - var9 + 1, var4 + var6 - 10, var5 + 5, var7 - 10, var8);
   }

   /**
    * Scrolls the detail list one row at a time. It stops when the last row reaches the bottom of
    * the three visible rows, and leaving resets the scroll to 0.
    */
   public static void handleDetailKey(int net) {
      Item2 var1 = GameEngine.maps[gridIndex];
      int var2 = 3;
      int var3 = detailLines.length + var1.rewardIds.length;
      switch(net) {
      case -7:
         animFrame = 0;
         GameCanvas.setState(GameCanvas.previousState);
         break;
      case -2:
         // For example, with 6 rows the scroll position stops at 3, so rows 3 to 5 are the last
         // ones shown.
         if(animFrame + var2 < var3) {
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
        int var0 = MapScene.viewX + offsetX;
        int var1 = MapScene.viewY + offsetY;

        int var2 = 10500;
        drawTopPanel(var0, var1, var2);
        RenderCache.queueImageGrid(9, 39, var0 + 180 - 42, var1 + 11, 1, 7, 6, 0, (byte) 0, (byte) 0, 10500);
        int var3 = -1;
        int var4 = -1;
        drawArrows(var4, var3);
        int var6 = var0 + 37;
        var1 += 80;
        drawSideList(var6, var1, var2);

    }

    /**
     * Shows four scenes per page, each row 30 px apart. Rows past the end of the scene list are
     * drawn as empty frames.
     */
    private static void drawSideList(int var0, int var1, int var2) {
        int sceneCnt = GameEngine.scenes.length;
        int groupsPerPage = 4;
        int pageOffset = gridIndex / groupsPerPage;

        int i;
        for (i = 0; i < groupsPerPage; ++i) {
            int idx = pageOffset * groupsPerPage + i;
            int selected = idx == gridIndex ? 1 : 0;
            RenderCache.queueRectOutlined(var0, var1 + i * 30, 152, 22, 8931074, selected != 0 ? 6762516 : 9991254, var2);
            if (idx < sceneCnt) {
                RenderCache.queueOutlinedString(GameEngine.scenes[idx].name, var0 + 76, var1 + 11 + i * 30 - GameCanvas.fontHeight / 2, (byte) 3, 12274176, 16777215, var2);
                if (GameEngine.scenes[idx].state == 1) {
                    RenderCache.queueImage(9, 29, var0 + 170, var1 + i * 30, (byte) 0, (byte) 0, var2);
                }
                if (selected != 0) {
                    RenderCache.queueImage(9, 75, var0 + 34, var1 + i * 30 + 16, (byte) 0, (byte) 0, var2 + 1);
                }
            }
        }

        // Unlike the map list, this scrollbar is given the selected index and the scene count
        // instead of a page.
        drawScrollbar(gridIndex, sceneCnt, var0 + 200 + 85, var1, 115, var2 + 1);

        // The reward box is drawn over the list only while state 86 is active.
        if (GameCanvas.currentState == 86) {
            drawDetailBox(var0 + 30, var1 + 30, var2 + 10);
        }

    }
    private static void drawDetailBox(int var0, int var1, int var2) {
        RenderCache.queueRectOutlined(var0, var1, 200, 106, 8931074, 6762516, var2);
        Scene var3 = GameEngine.scenes[gridIndex];
        drawScrollBox(detailLines, var3.rewardIds, var3.rewardCounts, animFrame, var0 + 4, var1 + 4, 200, 100, var2);
    }

       /**
        * visibleRows is 100 / 33, which is 3 by integer division. Rows are 33 px apart, and reward
        * rows follow the text lines just as they do in drawScrollList.
        */
       private static void drawScrollBox(String[] lines, int[] itemIds, int[] itemCounts, int scrollPos, int x, int y, int width, int height, int provider) {
        int lineH = 33;
        int visibleRows = 100 / lineH;
        int totalRows = lines.length + itemIds.length;
        int end = scrollPos + visibleRows;
           int i = 0;
           while (i < visibleRows) {
            int idx = scrollPos + i;
               if (idx < lines.length) {
                   RenderCache.queueString(lines[idx], x, y + i * lineH, (byte) 0, 16777215, provider);
               } else if (itemIds != null && itemIds.length >= 1) {
                   int itemId = idx - lines.length;
                   ItemDef def = GameEngine.itemDefs[itemIds[itemId]];
                   int cnt = itemCounts[idx - lines.length];
                   drawGridCell(def.rank, x, y + i * lineH, provider);
                   RenderCache.queueString(new StringBuffer().append(def.name).append("x").append(cnt).toString(), x + 30, y + i * lineH, (byte) 0, 16777215, provider);
               }
               ++i;
           }

        drawScrollbar(scrollPos, totalRows - visibleRows + 1, x + width - 15, y + 5, height - 10, provider);
    }

   /**
    * The touch areas are fixed screen rectangles that line up with the list drawn by drawSideList.
    * Any other touch goes to the four shared buttons.
    */
   public static void handleTouch(int tx, int ty) {

       int rect1x = 177;int rect1y=140;int rect1w=153;int rect1h=113;

       int var6 = 140;

       int var0 = GameEngine.scenes.length;
       int var1=4;

       int var2 = gridIndex / var1;

       // list area: tapping the selected row opens it, another row selects it
       int[] rect = new int[]{ rect1x, rect1y, rect1w, rect1h};
       if (RenderCache.containsPoint(rect, tx, ty)) {
           // The list rectangle is split into rows 30 px high. For example, a tap at y 175 falls
           // in row 1.
           int row = RenderCache.cellIndex(rect, tx, ty, 153, 30);
           // The tapped row is compared with the selection's row on the current page. A tap on the
           // selected row opens it the same way as the confirm key.
           if(gridIndex%var1==row){
               handleListKey2(-5);
           }else {
               int index = row + var2 * var1;
               // A tap on an empty row past the last scene leaves the selection unchanged.
               if (index < var0) {
                   gridIndex = index;
               }
           }
           // A touch inside the list is used up here and never reaches the shared buttons.
           return;
       }
       // page up / page down buttons
       int rect2x = 449;
       rect = new int[]{rect2x, var6, 30, 116};
       if (RenderCache.containsPoint(rect, tx, ty)) {
           // This 116 px column is split into 58 px halves. The upper half moves up one page of
           // four entries and the lower half moves down one page, clamped to the first and last
           // scene.
           int row = RenderCache.cellIndex(rect, tx, ty, 30, 58);
           if (row == 0) {
               gridIndex = Math.max(0, gridIndex - var1);
           } else {
               gridIndex = Math.min(var0 - 1, gridIndex + var1);
           }
       }


       GameCanvas.handleFourButtonTouch(tx, ty);
   }


   /**
    * Unlike handleNavKey, moving up and down here stops at the ends instead of wrapping. Confirm
    * switches to state 86 before showWorkReward runs.
    */
   public static void handleListKey2(int var0) {
      int var1 = GameEngine.scenes.length;
      int var2 = animFrame + Math.min(4, var1 - animFrame);
      switch(var0) {
      case -7:
          GameCanvas.setState((byte) 3);
          break;
      case -6:
      case -5:
          GameCanvas.setState((byte) 86);
             showWorkReward(gridIndex);
         break;
         case -2:
         gridIndex = gridIndex == var1 - 1?var1-1:++gridIndex;
         break;
         case -1:
         gridIndex = gridIndex == 0?0:--gridIndex;
      }

   }

   /**
    * The arrow column is 107 px high and split into 54 px halves. The top half scrolls up and the
    * bottom half scrolls down.
    */
   public static void handleScrollTouch(int var0, int var1) {
      int var2 = 378;
      int var3 = 170;
      int var4 = 30;
      int var6 = 100 / 33;
      int var5 = 107;
      int[] var7 = new int[]{var2, var3, var4, var5};
      Scene var8 = GameEngine.scenes[gridIndex];
      int var9 = detailLines.length + var8.rewardIds.length;
      if(RenderCache.containsPoint(var7, var0, var1)) {
         int rowIdx = RenderCache.cellIndex(var7, var0, var1, var4, 54);
         if(rowIdx == 0) {
            animFrame = Math.max(0, animFrame - 1);
         } else {
            // The scroll is capped at total rows minus 3, so the last three rows fill the box. For
            // example, 5 rows stop the scroll at 2.
            animFrame = Math.min(var9 - var6, animFrame + 1);
         }
      }

      GameCanvas.handleFourButtonTouch(var0, var1);
   }

   /**
    * This is the key version of handleScrollTouch and uses the same three visible rows.
    */
   public static void handleScrollKey(int var0) {
      Scene var1 = GameEngine.scenes[gridIndex];
      int var2 = 100 / 33;
      int var3 = detailLines.length + var1.rewardIds.length;
      switch(var0) {
      case -7:
         animFrame = 0;
         GameCanvas.setState(GameCanvas.previousState);
         break;
      case -2:
         if(animFrame + var2 < var3) {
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
      int var0 = MapScene.viewX + offsetX;
      int var1 = MapScene.viewY + offsetY;

      drawSaveSlots();
      drawRowPanelAt(var0, var1, 10500);
       RenderCache.queueImageGrid(9, 39, var0 + 180 - 42, var1 + 11, 1, 7, 0, 5, (byte) 0, (byte) 0, 10500);

      byte var2 = 47;
      drawPanelBackground(var0 + 21, var1 + var2);
      byte var3 = 57;
      drawTabBar(var0 + 27, var1 + var3, tabIndex);
      int var4 = -1;
      int var6 = -1;
      drawArrows(var6, var4);
   }

   static void drawPanelBackground(int var0, int var1) {


       boolean var2 = true;
       byte var3 = 0;
       int var4 = 7292213;
       int var5 = 10500;
       RenderCache.queueRect(var0, var1, 319, 161, var2, var3, var4, var5);

       byte var6 = 12;
       int var8 = 14004572;
       RenderCache.queueFrameBorder(9, var6, var0, var1, 319, 161, true, var8, 10500);
   }

   /**
    * The selected tab is drawn from column 72 of image 32 on a higher layer (10550), and the
    * others are drawn from column 0. Each tab label is 19 px high in the source image and 30 px
    * apart on screen.
    */
   public static void drawTabBar(int var0, int var1, int var2) {
      int var3 = 0;
      byte var8 = 0;
       for(int var4 = 0; var4 < 4; ++var4) {
           int var6 = 72;
           if (var4 == var2) {
               byte var9;
               // Every tab except the first is shifted one pixel left when it is selected.
               if (var2 == 0) {
                   var9 = 0;
               } else {
                   var9 = 1;
               }

               var8 = 19;
               RenderCache.queueImage(9, 31, var0, var1 + var2 * 30, (byte) 0, (byte) 0, 10500);
               RenderCache.queueImageRegion(9, 32, var0 + 126 - var9, var1 + 3 + var2 * 30, 72, var2 * 19, var6, var8, (byte) 0, (byte) 0, 10550);
           } else {
               var6 = 72;
               var8 = 19;
               RenderCache.queueImageRegion(9, 32, var0 + 126, var1 + 3 + var4 * 30, 0, var4 * 19, var6, var8, (byte) 0, (byte) 0, 10500);
           }
       }
   }

   static void drawStatsScreen() {
       int var0 = MapScene.viewX + offsetX;
       int var1 = MapScene.viewY + offsetY;
       int var2 = 10500;
       drawRowPanelAt(var0, var1, var2);
       RenderCache.queueImageRegion(9, 70, var0 + 180 - 22, var1 + 13, 0, 0, 44, 14, (byte) 0, (byte) 0, 10500);
       int barX = var0 + 56 + 80;
       int barY = var1 + 140 - 10 + 25;
       int barOffsety = 0;
       int barOffsetx = 0;

       int bW = 7;
       int bH = 47;
       int numbars = 7;
       // Seven empty bar slots are always drawn, 10 px apart, and the filled bars are drawn over
       // them.
       for (int var3 = 0; var3 < numbars; ++var3) {
           barOffsetx = var3 * 7;
           RenderCache.queueImageRegion(9, 67, barX + var3 * 10, barY, barOffsetx, barOffsety, bW, bH, (byte) 2, (byte) 0, 10500);
       }

       // one filled bar per 12 volume steps
       byte var8 = 49;
       for (int var9 = 0; var9 < AudioManager.volume / 12; ++var9) {
           barX = var0 + 57 + 80;
           barY = var1 + 140 - 11 + 25;
           barOffsetx = var8 + var9 * 6;
           barOffsety = 0;
           bW = 5;
           RenderCache.queueImageRegion(9, 67, barX + var9 * 10, barY, barOffsetx, barOffsety, bW, bH, (byte) 2, (byte) 0, 10500);
       }
       drawArrows(-1, -1);
   }

   /**
    * The tab column is split into rows 30 px high. Tapping the tab that is already selected
    * confirms it, and a touch outside the column goes to the shared buttons.
    */
   static void handleTabTouch2(int var0, int var1) {
      int var3 = 292;
      int var4 = 115;
      int var5 = 72;
      int var6 = 113;
      int[] var7 = new int[]{var3, var4, var5, var6};
      if(RenderCache.containsPoint(var7, var0, var1)) {
         int var8 = RenderCache.cellIndex(var7, var0, var1, var5, 30);
         if(tabIndex == var8) {
            handleTabKey(-5);
         } else {
            tabIndex = var8;
         }
      } else {
         GameCanvas.handleFourButtonTouch(var0, var1);
      }

   }

   /**
    * Back returns to state 7 when this screen was opened as state 93, and to state 3 otherwise.
    * The tab index is reset on the way out.
    */
   static void handleTabKey(int var0) {
      boolean var1 = GameCanvas.currentState == 93;
      switch(var0) {
      case -7:
         tabIndex = 0;
         if(var1) {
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
            // Tab 0 runs the save command right away and then sets the animation flag.
            handleSaveCommand(var0, true);
            animating = true;
            break;
         case 1:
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
         // Moving between the four tabs wraps around in both directions.
         tabIndex = tabIndex == 3?0:++tabIndex;
         break;
      case -1:
         tabIndex = tabIndex == 0?3:--tabIndex;
      }

   }
}
