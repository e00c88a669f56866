import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
   static int screenWidth;
   static int screenHeight;
   static byte tileWidth;
   static byte tileHeight;
   static int[] mapDims = new int[2];
   static int mapPixelWidth;
   static int mapPixelHeight;
   static int viewX;
   static int viewY;
   static GameEngine game;
   static final short DEPTH_NONE = 0;
   static final short DEPTH_FLOOR = 1000;
   static final short DEPTH_LOW = 2000;
   static final short DEPTH_MID = 3000;
   static final short DEPTH_UI = 5500;
   static final short DEPTH_OVERLAY = 6500;
   static final short DEPTH_EFFECT = 10500;
   static final short DEPTH_SPRITE = 11000;
   static final short DEPTH_TOP = 12000;
   static final short DEPTH_MAX = 20000;
   static final short DEPTH_PARTICLE = 11000;
   static byte stageId;
   String mapTitle;
   String mapName;
   String resourceKey;
   static int loadStep;
   short[] spawnTable;
   short[][] enemyList;
   byte enemyLevel;
   int scrollOffset;
   boolean locked;
   static int wipeDelay;
   String[] tagList;
   byte flagBits;
   static short sceneStyle;
   static byte weatherId = 0;
   static byte[][] tileData;
   static short[][] tileFlags;
   static String[][] tileNames;
   static int layerCount;
   static int weatherX;
   static int weatherY1;
   static int weatherY2;
   static int rainOffsetA;
   static int rainOffsetB;
   static int rainSpeed;
   static int anchorX;
   static int anchorY;
   static int[] cloudX = new int[0];
   static int[] cloudY = new int[0];
   static int[] cloudWidth;
   static int[] cloudEndX;
   static int[] particleX;
   static int[] particleY;
   static int[] particleLen;
   static int[] particleEndX;
   static boolean dirty = false;
   static byte[][] leafFrames = new byte[0][0];
   static int[] birdX;
   static int[] birdY;
   static int[] birdType;
   static int[] birdSize;
   static int[] birdLimitY;
   static byte[][] birdFramesA = new byte[0][0];
   static byte[][] birdFramesB = new byte[0][0];
   static byte[][] birdFramesC = new byte[0][0];
   static int birdSet = 0;
   static byte[][] birdFrames = birdFramesA;
   static int[] fishX;
   static int[] fishY;
   static int[] fishType;
   static int[] fishSize;
   static int[] fishLimitY;
   static byte[][] bellFrames = new byte[0][0];
   static byte[][] altFrames = new byte[0][0];
   static int swingStep = 0;
   static int swingDir = 1;
   static int flashPhase = 0;
   static int flashTimer = 0;
   static int spawnCooldown = 0;
   static int rainStartX;
   static int effectTick;
   public final byte startRow;
   static int[][] sprites;
   static int snowTick;
   public final byte maxDrops;
   static int[][] snowPos;
   static byte[][] snowSpeed;
   static int iconX;
   static int iconY;
   static int activeIcon = -1;
   static Vector drawQueue = new Vector();
   static byte spriteState;
   static int phaseStep;
   static int lastTick;
   int slideCount;
   int[][] effectList;
   int frameIndex;
   byte[] textOffsets;
   byte textIndex;
   boolean ended;
   public static final byte KIND_NONE = 0;
   public static final byte KIND_ONE = 1;
   public static final byte KIND_TWO = 2;
   public static final byte KIND_THREE = 3;
   public static final byte CELL_0 = 0;
   public static final byte CELL_1 = 1;
   public static final byte CELL_2 = 2;
   public static final byte CELL_3 = 3;
   public static final byte CELL_4 = 4;
   public static final byte CELL_5 = 5;
   public static final byte CELL_6 = 6;
   static short[][] itemTable;
   static short[][] decorList;
   public static int scrollSpeed = 10;
   int centerX;
   int centerY;
   static boolean pendingTap;
   EventScript listener;
   short listenerArg;
   Image backBuffer;
   int bufferW;
   int bufferH;
   Graphics bufferGraphics;
   boolean bufferDirty;
   int cacheTileX;
   int cacheTileY;
   int cacheEndX;
   int cacheEndY;
   static byte bgMode;
   static String caption;
   static final byte PANEL_W = 80;
   static final byte PANEL_H = 80;
   static final byte ICON_W = 20;
   static final byte ICON_H = 20;
   static final byte CELL_SIZE = 16;
   static byte[][] grid;
   static byte gridRow;
   static byte gridCol;
   static byte[][] thumbInfo;
   static String[] thumbNames;
   static byte[][] thumbTags;
   static final byte ANIM_0 = 0;
   static final byte ANIM_1 = 1;
   static final byte ANIM_2 = 2;
   static final byte ANIM_3 = 3;
   static final byte ANIM_4 = 4;
   static final byte FACE_0 = 0;
   static final byte FACE_1 = 1;
   static int gridOriginX;
   static int gridOriginY;
   static byte selectedTag;
   static int gridDrawX;
   static int gridDrawY;
   // fill and border of a thumbnail cell: other, the current stage, the selected tag
   static int[][] colorTable = {{5917242, 10521710}, {3960380, 9231500}, {7232040, 16768120}};
   static byte moveCooldown = 1;
   static int steerState;
   static short[][] spriteStates;
   static boolean touchActive;

   public static short depthForLevel(int level) {
      switch(level) {
      case 0:
         return 0;
      case 1:
         return 1000;
      case 2:
         return 2000;
      default:
         return 20000;
      }
   }

   public MapScene(GameEngine engine, int width, int height) {
      this.startRow = 5;
      this.maxDrops = 20;
      this.textOffsets = new byte[]{-27, -22, -17, -12, -7, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -7, -12, -17, -22, -27};
      screenWidth = width;
      screenHeight = height;
      setViewOrigin(0, 0);
      game = engine;
   }

   public void clearCache() {
      drawQueue.removeAllElements();
      tileData = null;
      tileFlags = null;
      tileNames = null;
      System.gc();
   }

   public void applyConfig(short[] config) {
      stageId = (byte) Script.getInt(config[0], Clock.sceneStrings, Clock.sceneInts);
      this.mapTitle = Script.getString(config[1], Clock.sceneStrings);
      this.mapName = Script.getString(config[2], Clock.sceneStrings);
      this.resourceKey = Script.getString(config[3], Clock.sceneStrings);
      sceneStyle = (short) Script.getInt(config[4], Clock.sceneStrings, Clock.sceneInts);
      byte targetMode = (byte) Script.getInt(config[5], Clock.sceneStrings, Clock.sceneInts);
      String enemyText = Script.getString(config[6], Clock.sceneStrings);
      this.parseEnemyList(enemyText);
      if("null".equals(enemyText)) {
         targetMode = 0;
      }

      BattleScene.rollTargetMode(targetMode);
      if(Script.getString(config[7], Clock.sceneStrings).equals("null")) {
         this.tagList = null;
      } else {
         this.tagList = Script.split(Script.getString(config[7], Clock.sceneStrings), ",");
      }

   }

   private void parseEnemyList(String text) {
      if("null".equals(text)) {
         this.enemyList = (short[][])null;
      } else {
         String[] groups = Script.split(text, ";");
         this.enemyList = new short[groups.length][];

         for(int i = 0; i < groups.length; ++i) {
            String[] ids = Script.split(groups[i], ",");
            this.enemyList[i] = new short[ids.length];

            for(int j = 0; j < ids.length; ++j) {
               this.enemyList[i][j] = Short.parseShort(ids[j]);
               System.out.println(new StringBuffer().append("enemyList[").append(i).append("][").append(j).append("] = ").append(this.enemyList[i][j]).toString());
            }
         }

      }
   }

   public void initScene() {
      GameEngine.loadStep = 21;
      this.initBuffer();
      if(game.currentStage == 75) {
         RenderCache.ensureImagesLoaded(1, GameEngine.resourceList(125));
      }

      GameEngine.loadStep = 22;
      if(game.currentStage == 77 && GameCanvas.currentState != 14) {
         RenderCache.ensureImagesLoaded(1, GameEngine.resourceList(124));
      }

      GameEngine.loadStep = 23;
      decorList = (short[][])null;
      this.centerX = screenWidth / 2;
      this.centerY = screenHeight / 2 + 20;
      GameCanvas.showStatus("", false);
      this.updateMapSize();
      GameEngine.loadStep = 24;
      GameCanvas.showStatus("", false);
      GameCanvas.showStatus("", false);
      this.loadDeckPak();
      this.showItemNames();
      GameEngine.loadStep = 25;
      GameCanvas.showStatus("", true);
      setWeather(weatherId);
      GameEngine.loadStep = 26;
      if(game.currentStage < 78 || game.currentStage > 80) {
         spriteStates = (short[][])null;
      } else {
         this.loadEffects();
      }

   }

   void loadDeckPak() {
      decorList = (short[][])null;
      decorList = PakLoader.loadEntryGrid("/data/deck.pak", this.resourceKey);
   }

   void updateMapSize() {
      this.loadMap(this.mapName);
      GameEngine.loadStep = 37;
      RenderCache.loadTileImages(tileNames);
      GameEngine.loadStep = 38;
      mapPixelWidth = mapDims[0] * tileWidth;
      mapPixelHeight = mapDims[1] * tileHeight;
   }

   public void loadMap(String name) {
      DataInputStream in = RenderCache.openResource("/data/map.pak");
      PakLoader.tileMarker = Short.parseShort(name);
      GameEngine.loadStep = 31;
      GameEngine.loadStep = 32;
      int offset = PakLoader.seekEntry(in, name);
      GameEngine.loadStep = 33;

      try {
         if(offset == -1) {
            in.close();
            return;
         }

         layerCount = toUnsigned(in.readByte());
         tileData = new byte[layerCount][];
         tileFlags = new short[layerCount][];
         tileNames = new String[layerCount][];
         GameEngine.loadStep = 34;

         for(int layer = 0; layer < layerCount; ++layer) {
            mapDims[0] = toUnsigned(in.readByte());
            mapDims[1] = toUnsigned(in.readByte());
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            int cellCount = mapDims[0] * mapDims[1];
            tileData[layer] = new byte[cellCount];
            in.readFully(tileData[layer]);
            short tileCount = in.readShort();
            tileNames[layer] = new String[tileCount];
            tileFlags[layer] = new short[tileCount];

            for(int tile = 0; tile < tileCount; ++tile) {
               byte[] nameBytes = new byte[in.readByte()];
               in.readFully(nameBytes);
               tileNames[layer][tile] = new String(nameBytes);
               tileFlags[layer][tile] = in.readShort();
            }
         }

         GameEngine.loadStep = 35;
         in.close();
         GameEngine.loadStep = 36;
      } catch (IOException e) {
         System.out.println("************* Read Map Error !!! ******************");
      }

   }

   public void render(Graphics g) {
      if(tileData != null) {
         this.drawViewport(g, viewX, viewY);
         this.drawTileLayer(g);
         this.drawMapBorders();
         this.drawIcon();
         this.drawWeatherEffect();
         this.updateEffects();
      }

      if(game.currentStage == 75) {
         this.drawBackdrop();
      }

      if(game.currentStage == 77 && GameCanvas.currentState != 14) {
         this.drawMenuPanel();
      }

   }

   public void drawBackdrop() {
      int x = 0;
      int y = 0;
      RenderCache.queueImage(1, 15, x + 0, y + 0, (byte)0, (byte)0, 0);
      RenderCache.queueImageRegion(1, 12, x + 130, y + 2, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 14, x + 135, y + 29 - GameCanvas.frameCounter % 8 / 4, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 21, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImage(1, 11, x + 102 - GameCanvas.frameCounter % 8 / 4, y + 13, (byte)0, (byte)1, 1000 + y);
      RenderCache.queueImageRegion(1, 12, x + 141, y + 50, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImage(1, 8, x + 83 + GameCanvas.frameCounter % 8 / 4, y + 49, (byte)0, (byte)1, 1000 + y);
      RenderCache.queueImage(1, 8, x + -2 + GameCanvas.frameCounter % 8 / 4, y + 70, (byte)0, (byte)1, 1000 + y);
      RenderCache.queueImage(1, 11, x + 50 - GameCanvas.frameCounter % 8 / 4, y + 88, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 12, x + -10, y + 98, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 12, x + 0, y + 106, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 14, x + 223, y + 35 - GameCanvas.frameCounter % 8 / 4, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 21, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 12, x + 250, y + 27, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 12, x + 190, y + 144, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)1, 1000 + y);
      RenderCache.queueImageRegion(1, 12, x + 209, y + 132, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 36, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 14, x + 224, y + 153 - GameCanvas.frameCounter % 8 / 4, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 21, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 14, x + 90, y + 205 - GameCanvas.frameCounter % 8 / 4, GameCanvas.frameCounter % 8 / 4 * 24, 0, 24, 21, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 13, x + 115 - GameCanvas.frameCounter % 8 / 4, y + 194 - GameCanvas.frameCounter % 8 / 4, GameCanvas.frameCounter % 8 / 4 * 32, 0, 32, 35, (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageRegion(1, 13, x + 34 - GameCanvas.frameCounter % 8 / 4, y + 111 - GameCanvas.frameCounter % 8 / 4, GameCanvas.frameCounter % 8 / 4 * 32, 0, 32, 35, (byte)0, (byte)0, 1000 + y);
      int[][] backFrames = new int[][]{};
      RenderCache.queueImageInts(1, 7, x + 0, y + 0, backFrames[GameCanvas.frameCounter % 12 / 4], (byte)0, (byte)0, 1000 + y);
      byte[][] frames = new byte[][]{};
      RenderCache.queueImageBytes(1, 10, x + 174 + GameCanvas.frameCounter % 18 / 6 * 5, y + 25 + GameCanvas.frameCounter % 18 / 6 * 5, frames[GameCanvas.frameCounter % 18 / 6], (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageBytes(1, 16, x + 153 + GameCanvas.frameCounter % 18 / 6 * 5, y + 64 - GameCanvas.frameCounter % 18 / 6 * 5, frames[GameCanvas.frameCounter % 18 / 6], (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageBytes(1, 9, x + 146 - GameCanvas.frameCounter % 18 / 6 * 5, y + 57 - GameCanvas.frameCounter % 18 / 6 * 3, frames[GameCanvas.frameCounter % 18 / 6], (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageBytes(1, 10, x + 175 + GameCanvas.frameCounter % 18 / 6 * 5, y + 159 + GameCanvas.frameCounter % 18 / 6 * 5, frames[GameCanvas.frameCounter % 18 / 6], (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageBytes(1, 9, x + 183 + GameCanvas.frameCounter % 18 / 6 * 5, y + 144 + GameCanvas.frameCounter % 18 / 6 * 3, frames[GameCanvas.frameCounter % 18 / 6], (byte)0, (byte)0, 1000 + y);
      RenderCache.queueImageBytes(1, 16, x + 228 + GameCanvas.frameCounter % 18 / 6 * 5, y + 154 - GameCanvas.frameCounter % 18 / 6 * 5, frames[GameCanvas.frameCounter % 18 / 6], (byte)0, (byte)0, 1000 + y);
      byte[][] pairFrames = new byte[][]{};
      RenderCache.queueImageBytes(1, 6, x + 59, y + 62, pairFrames[GameCanvas.frameCounter % 18 / 6], (byte)4, (byte)0, 1000);
      RenderCache.queueImageBytes(1, 6, x + 70, y + 65, pairFrames[GameCanvas.frameCounter % 18 / 6 + 1], (byte)4, (byte)0, 1000);
      if(Script.events[16] == 1) {
         RenderCache.queueImage(1, 5, x + 240, y + 76, (byte)4, (byte)0, 1000);
      }

   }

   public void drawMenuPanel() {
      int x = 0;
      int y = 0;
      RenderCache.queueImage(1, 3, x + 39, y + 30, (byte)0, (byte)0, 0);
      RenderCache.queueImage(1, 3, x + 120, y + 30, (byte)0, (byte)1, 0);
      RenderCache.queueImageRegion(1, 1, x + 88, y + 95, GameCanvas.frameCounter % 18 / 6 * 64, 0, 64, 45, (byte)0, (byte)1, 0);
      RenderCache.queueImage(1, 2, x + 100, y + 160, (byte)0, (byte)1, 0);
      byte[][] frames = new byte[][]{};
      byte bob = 0;
      if(GameCanvas.frameCounter % 24 / 6 == 0) {
         bob = 0;
      } else if(GameCanvas.frameCounter % 24 / 6 == 1) {
         bob = 1;
      } else if(GameCanvas.frameCounter % 24 / 6 == 2) {
         bob = 2;
      } else {
         bob = 1;
      }

      RenderCache.queueImageBytes(1, 4, x + 39, y + 155 + bob, frames[0], (byte)0, (byte)1, 0);
      RenderCache.queueImageBytes(1, 4, x + 28, y + 175 - bob, frames[1], (byte)0, (byte)1, 0);
      RenderCache.queueImageBytes(1, 4, x + 37, y + 210 + bob, frames[2], (byte)0, (byte)1, 0);
      RenderCache.queueImageBytes(1, 4, x + 183, y + 160 - bob, frames[0], (byte)0, (byte)0, 0);
      RenderCache.queueImageBytes(1, 4, x + 189, y + 180 + bob, frames[1], (byte)0, (byte)0, 0);
      RenderCache.queueImageBytes(1, 4, x + 165, y + 210 - bob, frames[2], (byte)0, (byte)0, 0);
   }

   static void setWeather(byte weather) {
      weatherId = weather;
      System.out.println(new StringBuffer().append("weatherId====").append(weatherId).toString());
      switch(weather) {
      case 1:
         effectTick = 0;
         clearSprites();
         break;
      case 2:
         rainStartX = -204;
         rainOffsetA = RenderCache.randomBetween(2, 5);
         rainOffsetB = RenderCache.randomBetween(2, 5);
         rainSpeed = RenderCache.randomBetween(0, 240);
         weatherX = viewX;
         weatherY1 = viewY + RenderCache.randomBetween(0, 240);
         weatherY2 = viewY + RenderCache.randomBetween(0, 240);
         break;
      case 3:
         anchorX = viewX;
         anchorY = viewY;
         break;
      case 6:
         initFish(80);
         break;
      case 7:
         initParticles(25);
         break;
      case 9:
         initClouds(5);
         anchorX = viewX;
         anchorY = viewY;
         break;
      case 10:
         initBirds(200);
         break;
      case 11:
         initFireflies(50);
         break;
      case 13:
         snowTick = 0;
         clearSnow();
         break;
      case 14:
         rainStartX = -204;
         rainOffsetA = RenderCache.randomBetween(2, 5);
         rainOffsetB = RenderCache.randomBetween(2, 5);
         rainSpeed = RenderCache.randomBetween(0, 240);
         weatherX = viewX;
         weatherY1 = viewY + RenderCache.randomBetween(0, 120);
         weatherY2 = viewY + RenderCache.randomBetween(0, 120);
         break;
      case 15:
         effectTick = 0;
         clearSprites();
         break;
      case 16:
         rainStartX = -204;
         rainOffsetA = RenderCache.randomBetween(2, 5);
         rainOffsetB = RenderCache.randomBetween(2, 5);
         rainSpeed = RenderCache.randomBetween(0, 640);
         weatherX = viewX;
         weatherY1 = viewY + RenderCache.randomBetween(0, 120);
         weatherY2 = viewY + RenderCache.randomBetween(0, 120);
         initBirdsAlt(100);
         break;
      case 17:
         rainStartX = -204;
         rainOffsetA = RenderCache.randomBetween(2, 5);
         rainOffsetB = RenderCache.randomBetween(2, 5);
         rainSpeed = RenderCache.randomBetween(0, 240);
         weatherX = viewX;
         weatherY1 = viewY + RenderCache.randomBetween(0, 120);
         weatherY2 = viewY + RenderCache.randomBetween(0, 120);
         effectTick = 0;
         clearSprites();
      case 4:
      case 5:
      case 8:
      case 12:
      default:
      }
   }

   void drawWeatherEffect() {
      switch(weatherId) {
      case 1:
         this.drawLeaves(4500);
         break;
      case 2:
         this.drawSwarmA(weatherX, weatherY1, weatherY2, 4500);
         break;
      case 3:
         this.drawBells(viewX, viewY, 4500);
         break;
      case 4:
         maybeFlash(4500);
         drawFlashOverlay(5000);
         this.updateEcho(4500);
         break;
      case 5:
         maybeFlash(4500);
         drawFlashOverlay(5000);
         this.drawSwarmA(weatherX, weatherY1, weatherY2, 4500);
         this.updateEcho(4500);
         break;
      case 6:
         maybeFlash(4500);
         drawFlashOverlay(5000);
         this.updateEcho(4500);
         this.drawFish();
         break;
      case 7:
         drawParticles(5000);
         break;
      case 8:
         drawFog();
         break;
      case 9:
         moveClouds();
         this.drawBells(viewX, viewY, 4500);
         break;
      case 10:
         maybeFlash(5000);
         drawFlashOverlay(5000);
         break;
      case 11:
      default:
         break;
      case 12:
         this.drawDim();
         break;
      case 13:
         this.drawSnowfall(4500);
         break;
      case 14:
         this.drawSwarmB(weatherX, weatherY1, weatherY2, 4500);
         break;
      case 15:
         this.drawLeavesLow(4500);
         break;
      case 16:
         maybeFlash(4500);
         drawFlashOverlay(5000);
         this.drawSwarmB(weatherX, weatherY1, weatherY2, 4500);
         updateBirdsAlt();
         break;
      case 17:
         this.drawSwarmB(weatherX, weatherY1, weatherY2, 4500);
         this.drawLeavesLow(4500);
      }

   }

   static void initClouds(int count) {
      cloudX = new int[count];
      cloudY = new int[count];
      cloudWidth = new int[count];
      cloudEndX = new int[count];

      for(int i = 0; i < count; ++i) {
         cloudX[i] = viewX + RenderCache.randomBetween(-20, 250);
         cloudY[i] = viewY + RenderCache.randomBetween(0, 240);
         cloudWidth[i] = RenderCache.randomBetween(10, 10);
         cloudEndX[i] = viewX + RenderCache.randomBetween(280, 300);
      }

   }

   static void moveClouds() {
      for(int i = 0; i < cloudWidth.length; ++i) {
         int x = cloudX[i] + RenderCache.randomBetween(10, 10);
         int y = cloudY[i];
         RenderCache.queueImage(7, 3, x, y, (byte)4, (byte)0, 10600);
         if(y + cloudWidth[i] >= cloudEndX[i]) {
            cloudX[i] = viewX + cloudX[i];
            cloudY[i] = viewY + cloudY[i];
            cloudEndX[i] = viewX + RenderCache.randomBetween(280, 300);
         }

         cloudX[i] = x;
         cloudY[i] = y;
      }

   }

   void drawDim() {
      RenderCache.queuePixels(viewX, viewY, 640, 360, -2006765308, 10500);
   }

   static void drawFog() {
      RenderCache.queuePixels(viewX, viewY, 640, 360, GameCanvas.frameCounter % 10 / 2 == 0?-2013265920:-1879048192, 10500);
   }

   static void initParticles(int count) {
      particleX = new int[count];
      particleY = new int[count];
      particleLen = new int[count];
      particleEndX = new int[count];

      for(int i = 0; i < count; ++i) {
         particleX[i] = RenderCache.randomBetween(0, mapDims[0] * tileHeight - tileHeight);
         particleY[i] = RenderCache.randomBetween(0, mapDims[1] * tileHeight);
         particleEndX[i] = viewX + RenderCache.randomBetween(280, 300);
      }

   }

   static void initFireflies(int count) {
      particleX = new int[count];
      particleY = new int[count];
      particleLen = new int[count];
      particleEndX = new int[count];

      for(int i = 0; i < count; ++i) {
         particleX[i] = viewX + RenderCache.randomBetween(-20, 250);
         particleY[i] = viewY + RenderCache.randomBetween(0, 330);
         particleEndX[i] = viewX + RenderCache.randomBetween(-10, -20);
      }

   }

   static void drawParticles(int layer) {
      RenderCache.queuePixels(viewX, viewY, 640, 360, -2013265920, 10500);

      for(int i = 0; i < particleLen.length; ++i) {
         int x = particleX[i] + RenderCache.randomBetween(-1, 1);
         int y = particleY[i];
         if(x > 20) {
            RenderCache.queueImageBytes(7, 6, x, y, leafFrames[GameCanvas.frameCounter % 4 / 2], (byte)4, (byte)0, 10600);
         }

         if(y + particleLen[i] >= particleEndX[i]) {
         }

         particleX[i] = x;
         particleY[i] = y;
      }

   }

   static void initBirds(int count) {
      birdX = new int[count];
      birdY = new int[count];
      birdType = new int[count];
      birdSize = new int[count];
      birdLimitY = new int[count];

      for(int i = 0; i < count; ++i) {
         birdX[i] = viewX + RenderCache.randomBetween(0, screenWidth);
         birdY[i] = viewY + RenderCache.randomBetween(-100, 380);
         int roll = RenderCache.randomBetween(0, 13);
         birdType[i] = roll <= 10?0:roll % 10;
         birdSize[i] = RenderCache.randomBetween(-2, -2);
         birdLimitY[i] = viewY + RenderCache.randomBetween(-120, -200);
      }

   }

   static void initBirdsAlt(int count) {
      birdX = new int[count];
      birdY = new int[count];
      birdType = new int[count];
      birdSize = new int[count];
      birdLimitY = new int[count];

      for(int i = 0; i < count; ++i) {
         birdX[i] = viewX + RenderCache.randomBetween(0, screenWidth);
         birdY[i] = viewY + RenderCache.randomBetween(200, 380);
         int roll = RenderCache.randomBetween(0, 13);
         birdType[i] = roll <= 10?0:roll % 10;
         birdSize[i] = RenderCache.randomBetween(-2, -2);
         birdLimitY[i] = viewY + RenderCache.randomBetween(190, 190);
      }

   }

   static void updateBirds() {
      if(birdType != null) {
         if(birdSet == 0) {
            birdFrames = birdFramesA;
         }

         if(birdSet == 1) {
            birdFrames = birdFramesB;
         }

         if(birdSet == 2) {
            birdFrames = birdFramesC;
         }

         for(int i = 0; i < birdType.length; ++i) {
            int x = birdX[i] += RenderCache.randomBetween(-2, 0);
            int y = birdY[i];
            RenderCache.queueImageBytes(7, 5, x, y, birdFrames[birdType[i]], (byte)2, (byte)0, 5000);
            int nextX;
            int nextY;
            if(y + birdSize[i] <= birdLimitY[i]) {
               nextX = viewX + RenderCache.randomBetween(0, screenWidth);
               nextY = viewY + 340;
               birdLimitY[i] = viewY + RenderCache.randomBetween(-50, -20);
            } else {
               nextX = x - birdSize[i] / 2;
               nextY = y + birdSize[i];
            }

            birdX[i] = nextX;
            birdY[i] = nextY;
         }

      }
   }

   static void updateBirdsAlt() {
      if(birdType != null) {
         if(birdSet == 0) {
            birdFrames = birdFramesA;
         }

         if(birdSet == 1) {
            birdFrames = birdFramesB;
         }

         if(birdSet == 2) {
            birdFrames = birdFramesC;
         }

         for(int i = 0; i < birdType.length; ++i) {
            int x = birdX[i] += RenderCache.randomBetween(-2, 0);
            int y = birdY[i];
            RenderCache.queueImageBytes(7, 5, x, y, birdFrames[birdType[i]], (byte)2, (byte)0, 5000);
            int nextX;
            int nextY;
            if(y + birdSize[i] <= birdLimitY[i]) {
               nextX = viewX + RenderCache.randomBetween(-100, 320);
               nextY = viewY + 340;
               birdLimitY[i] = viewY + RenderCache.randomBetween(180, 180);
            } else {
               nextX = x - birdSize[i] / 2;
               nextY = y + birdSize[i];
            }

            birdX[i] = nextX;
            birdY[i] = nextY;
         }

      }
   }

   private static void initFish(int count) {
      fishX = new int[count];
      fishY = new int[count];
      fishType = new int[count];
      fishSize = new int[count];
      fishLimitY = new int[count];

      for(int i = 0; i < count; ++i) {
         fishX[i] = viewX + RenderCache.randomBetween(0, 480);
         fishY[i] = viewY;
         fishType[i] = RenderCache.randomBetween(0, 2);
         fishSize[i] = RenderCache.randomBetween(10, 20);
         fishLimitY[i] = viewY + RenderCache.randomBetween(0, 480);
      }

   }

   private void drawFish() {
      if(fishType == null) {
         System.out.println("error");
      } else {
         if(GameCanvas.frameCounter % 150 == 0) {
            Music.play(2, 0);
         }

         for(int i = 0; i < fishType.length; ++i) {
            int x = fishX[i];
            int y = fishY[i];
            RenderCache.queueImageRegion(7, 15, x, y, 6 * fishType[i], 0, 6, 12, (byte)2, (byte)0, 11000);
            int nextX;
            int nextY;
            if(y + fishSize[i] >= fishLimitY[i]) {
               this.drawSplash(5, x - 4, y, 11000);
               nextX = viewX + RenderCache.randomBetween(0, 240);
               nextY = viewY + 320;
               fishLimitY[i] = viewY + RenderCache.randomBetween(0, 320);
            } else {
               nextX = x - fishSize[i] / 2;
               nextY = y + fishSize[i];
            }

            fishX[i] = nextX;
            fishY[i] = nextY;
         }

      }
   }

   private void drawSplash(int kind, int x, int y, int layer) {
      int color = 16777215;

      switch(kind) {
      case 1:
      case 2:
      default:
         break;
      case 3:
         int[][] dots = new int[][]{};

         for(int i = 0; i < dots.length; ++i) {
            RenderCache.queueRect(x + dots[i][0], y + dots[i][1], 1, 1, true, (byte)0, color, layer);
         }

         return;
      case 4:
         int[][] bigDots = new int[][]{};

         for(int i = 0; i < bigDots.length; ++i) {
            RenderCache.queueRect(x + bigDots[i][0], y + bigDots[i][1], 2, 2, true, (byte)0, color, layer);
         }

         return;
      case 5:
         RenderCache.queueRect(x + 3, y - 3, 1, 1, true, (byte)0, color, layer);
         RenderCache.queueRect(x + 3, y, 1, 1, true, (byte)0, color, layer);
         RenderCache.queueArc(x, y - 3, 4, 4, 180, 180, false, (byte)0, color, layer);
      }

      if(GameCanvas.frameCounter % 3 == 0 && kind > 0) {
         --kind;
      }

   }

   private void drawBells(int x, int y, int layer) {
      if(swingStep == 40) {
         swingDir = -1;
      }

      if(swingStep == 0) {
         swingDir = 1;
      }

      RenderCache.queueImageBytes(7, 16, x, y + 12, bellFrames[2], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y - 15, bellFrames[2], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y, bellFrames[2], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y + 20 - swingStep, bellFrames[2], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y - 15 + swingStep, bellFrames[1], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y - 17 + swingStep, bellFrames[3], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y + 15 - swingStep, bellFrames[1], (byte)0, (byte)0, layer);
      RenderCache.queueImageBytes(7, 16, x, y + 17 - swingStep, bellFrames[3], (byte)0, (byte)0, layer);
      swingStep += swingDir;
   }

   private void updateEcho(int layer) {
      int count = 3;
      if(flashTimer >= 4) {
         ;
      }

   }

   static void maybeFlash(int layer) {
      if(GameCanvas.frameCounter % 100 == flashPhase) {
         flashTimer = RenderCache.randomBetween(3, 5);
      }

   }

   static void drawFlashOverlay(int layer) {
      if(flashTimer != 0) {
         if(flashTimer > 0) {
            --flashTimer;
         }

         if(flashTimer % 2 == 0) {
            RenderCache.queuePixels(viewX, viewY, 640, 360, -1140850689, layer);
         }

         if(flashTimer % 2 != 0) {
            RenderCache.queuePixels(viewX, viewY, 640, 360, -1, layer);
         }

      }
   }

   private void drawSwarmA(int x, int y1, int y2, int layer) {
      if(effectTick == 0) {
         this.initSprites(7, 4);
      }

      int i;
      for(i = 0; i < 2; ++i) {
         sprites[i][0] += RenderCache.randomBetween(5, 5);
         RenderCache.queueImage(7, 17, sprites[i][0], sprites[i][1], (byte)0, (byte)0, layer);
      }

      for(i = 0; i < 2; ++i) {
         if(sprites[i][0] >= viewX + 640 + 10) {
            this.placeSpriteAtEdge(i);
         }
      }

      ++effectTick;
   }

   private void drawSwarmB(int x, int y1, int y2, int layer) {
      if(effectTick == 0) {
         this.initSprites(7, 4);
      }

      int i;
      for(i = 0; i < 1; ++i) {
         sprites[i][0] += RenderCache.randomBetween(4, 4);
         RenderCache.queueImage(7, 17, sprites[i][0], sprites[i][1], (byte)0, (byte)0, layer);
      }

      for(i = 0; i < 2; ++i) {
         if(sprites[i][0] >= viewX + 640 + 10) {
            this.resetSprite(i);
         }
      }

      ++effectTick;
   }

   void drawDarkOverlay(int layer) {
      RenderCache.queuePixels(viewX, viewY, screenWidth, screenHeight, -2013265920, layer);
   }

   void drawLeaves(int layer) {
      int i;
      if(effectTick == 0) {
         this.initSprites(7, 4);
      }

      for(i = 0; i < 5; ++i) {
         sprites[i][0] += RenderCache.randomBetween(3, 3);
         RenderCache.queueImage(7, 18, sprites[i][0], sprites[i][1], (byte)0, (byte)0, layer);
      }

      for(i = 0; i < 5; ++i) {
         if(sprites[i][0] >= viewX + 640 + 10) {
            this.placeSpriteAtEdge(i);
         }
      }

      ++effectTick;
   }

   void drawLeavesLow(int layer) {
      int i;
      if(effectTick == 0) {
         this.initSprites(7, 4);
      }

      for(i = 0; i < 5; ++i) {
         sprites[i][0] += RenderCache.randomBetween(3, 3);
         RenderCache.queueImage(7, 18, sprites[i][0], sprites[i][1] + 165, (byte)0, (byte)0, layer);
      }

      for(i = 0; i < 5; ++i) {
         if(sprites[i][0] >= viewX + 640 + 10) {
            this.resetSprite(i);
         }
      }

      ++effectTick;
   }

   void resetSprite(int index) {
      byte side = (byte)RenderCache.randomBetween(0, 1);
      sprites[index][0] = viewX - RenderCache.randomBetween(150, 640) - 130;
      sprites[index][1] = viewY + RenderCache.randomBetween(-20, 97);
      boolean overlapsLeft = sprites[index][0] + 208 > sprites[0][0] && sprites[index][0] + 208 < sprites[0][0];
      boolean overlapsRight = sprites[index][0] > sprites[0][0] + 208 && sprites[index][0] < sprites[0][0] + 208;

      while(index != 0 && (overlapsLeft || overlapsRight)) {
         sprites[index][0] = viewX - RenderCache.randomBetween(150, 640) - 300;
         sprites[index][1] = viewY + RenderCache.randomBetween(-20, 97);
      }

   }

   void initSprites(int spreadX, int spreadY) {
      sprites = new int[5][5];

      for(int i = 0; i < 5; ++i) {
         sprites[i][2] = (byte)spreadX;
         sprites[i][3] = (byte)spreadY;
         this.placeSpriteAtEdge(i);
         sprites[i][0] += spreadX * RenderCache.randomBetween(3, 25);
         sprites[i][1] += spreadY * RenderCache.randomBetween(2, 25);
      }

   }

   void placeSpriteAtEdge(int index) {
      byte side = (byte)RenderCache.randomBetween(0, 1);
      sprites[index][0] = viewX - RenderCache.randomBetween(0, 640) - 130;
      sprites[index][1] = viewY + RenderCache.randomBetween(0, 360);
   }

   static void clearSprites() {
      sprites = (int[][])null;
   }

   void drawSnowfall(int layer) {
      if(snowTick == 0) {
         this.initSnow(5, 2);
      }

      int i;
      for(i = 0; i < 20; ++i) {
         snowPos[i][0] += RenderCache.randomBetween(0, snowSpeed[i][0]);
         snowPos[i][1] += RenderCache.randomBetween(1, snowSpeed[i][1]);
         RenderCache.queueImageRegion(7, 4, snowPos[i][0], snowPos[i][1], RenderCache.randomUpTo(7) * 6, 0, 6, 5, (byte)0, (byte)0, layer);
      }

      for(i = 0; i < 20; ++i) {
         if(snowPos[i][0] >= viewX + 640 + 10 || snowPos[i][1] >= viewY + 360) {
            this.placeSnowflake(i);
         }
      }

      ++snowTick;
   }

   void initSnow(int speedX, int speedY) {
      snowPos = new int[20][2];
      snowSpeed = new byte[20][2];

      for(int i = 0; i < 20; ++i) {
         snowSpeed[i][0] = (byte)speedX;
         snowSpeed[i][1] = (byte)speedY;
         this.placeSnowflake(i);
         snowPos[i][0] += speedX * RenderCache.randomBetween(5, 20);
         snowPos[i][1] += speedY * RenderCache.randomBetween(5, 25);
      }

   }

   void placeSnowflake(int index) {
      byte side = (byte)RenderCache.randomBetween(0, 1);
      if(side == 0) {
         snowPos[index][0] = viewX + RenderCache.randomBetween(0, 320);
         snowPos[index][1] = viewY - RenderCache.randomBetween(0, 45);
      } else {
         snowPos[index][0] = viewX - RenderCache.randomBetween(0, 80);
         snowPos[index][1] = viewY + RenderCache.randomBetween(0, 180);
      }

   }

   static void clearSnow() {
      snowPos = (int[][])null;
      snowSpeed = (byte[][])null;
   }

   private void drawIcon() {
      if(activeIcon != -1 && stageId == activeIcon) {
         RenderCache.queueImageRegion(7, 2, iconX + ((byte)'\u0001'), iconY, GameCanvas.frameCounter % 6 / 2 * 17, 0, 17, 32, (byte)2, (byte)0, iconY + ((byte)31));
      }
   }

   static void addScript(int var0, int var1, int var2, int var3, int var4) {
      drawQueue.addElement(new short[]{(short)var0, (short)var1, (short)var2, (short)var3, (short)var4});
   }

   static void showHint(int var0) {
      switch(var0) {
      case 0:
         RenderCache.ensureImagesLoaded(1, new String[]{"0"});
         phaseStep = 0;
         break;
      case 1:
      default:
         break;
      case 2:
         RenderCache.ensureImagesLoaded(1, new String[]{"5"});
         break;
      case 3:
         RenderCache.ensureImagesLoaded(1, new String[]{"6"});
         RenderCache.ensureImagesLoaded(8, new String[]{"18"});
      }

   }

   static void removeQueuedSprites(int var0) {
      int var1 = drawQueue.size();
      short var2 = -1;
      boolean var3 = true;

      for(int var4 = var1 - 1; var4 >= 0; --var4) {
         short[] var5 = (short[])((short[])drawQueue.elementAt(var4));
         if(var5[0] == var2) {
            var3 = false;
         }

         if(var5[4] == var0) {
            drawQueue.removeElementAt(var4);
            var2 = var5[0];
         }
      }

      if(var3) {
         spriteState = 0;
         RenderCache.removeImage(1, var2);
      }

   }

   void drawQueuedSprites() {
      int var1 = drawQueue.size();

      for(int var2 = 0; var2 < var1; ++var2) {
         short[] var3 = (short[])((short[])drawQueue.elementAt(var2));
         switch(var3[0]) {
         case 0:
            this.drawBackground();
            break;
         case 1:
         default:
            break;
         case 2:
            RenderCache.queueImageRegion(1, 5, viewX + var3[1], viewY + var3[2], 0, 0, 240, 127, (byte)0, (byte)var3[3], 3000);
            if(spriteState == 1) {
               RenderCache.queueImageRegion(1, 5, viewX + var3[1] + 59, viewY + var3[2] + 45, 240, 0, 54, 55, (byte)0, (byte)var3[3], 3001);
            }

            if(spriteState == 2) {
               RenderCache.queueImageRegion(1, 5, viewX + var3[1] + 59, viewY + var3[2] + 45, 240, 55, 54, 55, (byte)0, (byte)var3[3], 3001);
            }
         }
      }

   }

   void drawBackground() {
      RenderCache.queueRect(viewX, viewY, 640, 360, true, (byte)0, 0, 10500);
      RenderCache.queueImage(1, 0, viewX + 100, viewY + 90, (byte)0, (byte)0, 10500);
   }

   void slideIn(int var1, int var2) {
      RenderCache.queueImage(1, 1, var1 - this.slideCount, var2, (byte)0, (byte)0, 0);
      ++this.slideCount;
      if(this.slideCount >= 60) {
         this.slideCount = 60;
      }

   }

   void resetEffects() {
      this.effectList = new int[][]{};
   }

   void drawEffects(int var1, int var2) {
      byte[] var4 = null;

      for(int var3 = 0; var3 < this.effectList.length; ++var3) {
         switch(this.effectList[var3][2]) {
         case 0:
            var4 = new byte[]{0, 0, 1, 1};
            break;
         case 1:
            var4 = new byte[]{2, 2, 3, 3};
            if(this.effectList[var3][3] == 0) {
               this.effectList[var3][0] -= RenderCache.randomBetween(5, 8);
            } else {
               this.effectList[var3][0] += RenderCache.randomBetween(5, 8);
            }

            this.effectList[var3][1] -= RenderCache.randomBetween(6, 10);
            break;
         case 2:
            var4 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[][] var5 = new byte[][]{};
            this.effectList[var3][0] += var5[0][this.effectList[var3][4]];
            this.effectList[var3][1] += var5[1][this.effectList[var3][4]];
         }

         RenderCache.queueImageRegion(1, 2, var1 + this.effectList[var3][0] - 10, var2 + this.effectList[var3][1], var4[this.effectList[var3][4]] * 20, 0, 20, 14, (byte)2, this.effectList[var3][3] == 0?(byte)0:(byte)1, 0);
         ++this.effectList[var3][4];
         if(this.effectList[var3][4] >= var4.length) {
            if(this.effectList[var3][2] == 2) {
               this.effectList[var3][2] = 0;
            }

            this.effectList[var3][4] = 0;
         }
      }

   }

   void drawAnimFrame(int var1, int var2) {
      byte[] var3 = new byte[]{0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2};
      if(this.frameIndex >= var3.length) {
         return;
      }

      RenderCache.queueImageRegion(1, 3, var1, var2, var3[this.frameIndex] * 43, 0, 43, 83, (byte)2, (byte)0, 0);
      ++this.frameIndex;
   }

   public void clearScreen(Graphics var1) {
      var1.setColor(0);
      var1.fillRect(0, 0, 640, 360);
   }

   void markEnded() {
      this.ended = true;
   }

   void drawTextBanner(int var1, int var2) {
      if(!Clock.showTitle) {
         return;
      }

      for(int var3 = 0; var3 < 3; ++var3) {
         if(Script.events[var3] != 1) {
            this.textIndex = 0;
            return;
         }
      }

      int var6 = Math.min((byte)this.mapTitle.length() * GameCanvas.charWidth / 2 + 30, 150);
      RenderCache.queueImageRegion(9, 42, var1 + 320, var2 + 2 + this.textOffsets[this.textIndex], 0, 0, var6, 25, (byte)6, (byte)0, 5500);
      RenderCache.queueImageRegion(9, 42, var1 + 320, var2 + 2 + this.textOffsets[this.textIndex], 0, 0, var6, 25, (byte)0, (byte)1, 5500);
      RenderCache.queueString(this.mapTitle, var1 + 320, var2 + 4 + 10 + this.textOffsets[this.textIndex], (byte)4, 16777215, 5500);
      ++this.textIndex;
      if(this.textIndex >= this.textOffsets.length) {
         this.textIndex = 26;
      }

   }

   public void drawMapBorders() {
      if(game.currentStage != 75) {
         this.drawDecorations();
      }

      int var1 = mapDims[0] * tileWidth;
      int var2 = mapDims[1] * tileHeight;
      int var3 = (screenWidth - var1) / 2;
      int var4 = (screenHeight - var2) / 2;
      if(var3 > 0) {
         RenderCache.queueRect(viewX, viewY, var3, screenHeight, true, (byte)0, 0, 1111);
         RenderCache.queueRect(viewX + var1 + var3, viewY, var3, screenHeight, true, (byte)0, 0, 1111);
      }

      if(var4 > 0) {
         RenderCache.queueRect(viewX, viewY, screenWidth, var4, true, (byte)0, 0, 1111);
         RenderCache.queueRect(viewX, viewY + var2 + var4, screenWidth, var4, true, (byte)0, 0, 1111);
      }

   }

   int findItemIndex(int var1) {
      for(int var2 = 0; var2 < itemTable.length; ++var2) {
         if(itemTable[var2][0] == var1) {
            return var2;
         }
      }

      return -1;
   }

   public void drawDecorations() {
      if(decorList == null) {
         System.out.println("没有装饰物数据");
      } else {
         RenderCache.setClipRect(viewX + (640 - mapPixelWidth) / 2, viewY + (360 - mapPixelHeight) / 2, mapPixelWidth, mapPixelHeight, 2);

         for(int var1 = 0; var1 < decorList.length; ++var1) {
            short var2 = decorList[var1][0];
            short var3 = decorList[var1][1];
            short var4 = decorList[var1][2];
            byte var5 = (byte)decorList[var1][3];
            int var6 = this.findItemIndex(var2);
            if(var6 != -1) {
               short var7 = itemTable[var6][3];
               short var8 = itemTable[var6][4];
               short var9 = itemTable[var6][1];
               short var10 = itemTable[var6][2];
               short var11 = var4;
               switch(var10) {
               case -1:
                  var11 = 2;
                  break;
               case 0:
                  var11 = (short)(var4 + 1000);
                  break;
               case 1:
                  var11 = 3000;
               }

               if(var6 == 5 && Script.events[17] == 1 && game.currentStage == 23) {
                  var6 = 36;
               }

               int[][] var12;
               byte[] var13;
               byte[][] var14;
               byte[][] var15;
               byte[][] var16;
               switch(var6) {
               case 5:
                  if(Script.events[9] == 1 && game.currentStage == 23) {
                     RenderCache.queueImage(2, 5, var3 + var7, var4 + var8, (byte)2, var5, -10000);
                     break;
                  }

                  RenderCache.queueImage(2, 5, var3 + var7, var4 + var8, (byte)2, var5, var11);
                  break;
               case 6:
                  var14 = new byte[][]{};
                  RenderCache.queueImageRegion(2, 6, var3 + var7, var4 + var8, 0, 0, 46, 57, (byte)2, var5, var11);
                  RenderCache.queueImageBytes(2, 6, var3 + var7 + 17, var4 + var8 - 15, var14[GameCanvas.frameCounter % 8 / 4], (byte)2, var5, var11);
                  break;
               case 7:
                  var14 = new byte[][]{};
                  var15 = new byte[][]{};
                  var16 = new byte[][]{};
                  RenderCache.queueImageRegion(2, 7, var3 + var7, var4 + var8, 0, 0, 21, 36, (byte)2, var5, var11);
                  RenderCache.queueImageRegion(2, 7, var3 + var7 + 21, var4 + var8, 0, 0, 21, 36, (byte)2, (byte)1, var11);
                  if(GameCanvas.frameCounter % 12 / 3 == 0) {
                     RenderCache.queueImageRegion(2, 7, var3 + var7 + 15, var4 + var8 - 32, 9, 38, 12, 4, (byte)2, var5, var11);
                  }

                  RenderCache.queueImageBytes(2, 7, var3 + var7 + 13, var4 + var8 - 34, var14[GameCanvas.frameCounter % 12 / 4], (byte)2, (byte)1, var11);
                  RenderCache.queueImageBytes(2, 7, var3 + var7 + 18, var4 + var8 - 34, var15[GameCanvas.frameCounter % 12 / 4], (byte)2, (byte)1, var11);
                  RenderCache.queueImageBytes(2, 7, var3 + var7 + 23, var4 + var8 - 34, var16[GameCanvas.frameCounter % 12 / 4], (byte)2, (byte)1, var11);
                  break;
               case 8:
                  if(GameCanvas.frameCounter % 24 / 6 == 1) {
                     RenderCache.queueArc(var3 + var7 + 6 + 13, var4 + var8 + 6 + 7, 40, 10, 0, 360, true, (byte)2, 8882303, var11);
                     RenderCache.queueImage(2, 8, var3 + var7, var4 + var8 - 16 + 4, (byte)2, (byte)0, 1000 + var4 + 42);
                     RenderCache.queueImage(2, 8, var3 + var7 + 40, var4 + var8 - 16 + 4, (byte)2, (byte)1, 1000 + var4 + 42);
                  } else if(GameCanvas.frameCounter % 24 / 6 == 3) {
                     RenderCache.queueArc(var3 + var7 + 24, var4 + var8 + 6 + 7, 30, 7, 0, 360, true, (byte)2, 8882303, var11);
                     RenderCache.queueImage(2, 8, var3 + var7, var4 + var8 - 16, (byte)2, (byte)0, 1000 + var4 + 42);
                     RenderCache.queueImage(2, 8, var3 + var7 + 40, var4 + var8 - 16, (byte)2, (byte)1, 1000 + var4 + 42);
                  } else {
                     RenderCache.queueArc(var3 + var7 + 22, var4 + var8 + 6 + 7, 35, 8, 0, 360, true, (byte)2, 8882303, var11);
                     RenderCache.queueImage(2, 8, var3 + var7, var4 + var8 - 16 + 2, (byte)2, (byte)0, 1000 + var4 + 42);
                     RenderCache.queueImage(2, 8, var3 + var7 + 40, var4 + var8 - 16 + 2, (byte)2, (byte)1, 1000 + var4 + 42);
                  }
                  break;
               case 10:
                  RenderCache.queueImageRegion(2, 10, var3 + var7, var4 + var8 - 10, GameCanvas.frameCounter % 6 / 2 * 16, 0, 16, 65, (byte)2, var5, var11);
                  break;
               case 11:
                  var14 = new byte[][]{};
                  var15 = new byte[][]{};
                  RenderCache.queueImageRegion(2, 11, var3 + var7, var4 + var8, 0, 0, 30, 44, (byte)2, var5, var11);
                  RenderCache.queueImageBytes(2, 11, var3 + var7 + 11, var4 + var8 - 18, var14[GameCanvas.frameCounter % 8 / 4], (byte)2, var5, var11);
                  RenderCache.queueImageBytes(2, 11, var3 + var7 + 12, var4 + var8 - 13, var15[GameCanvas.frameCounter % 8 / 4], (byte)2, var5, var11);
                  break;
               case 12:
                  RenderCache.queueImage(2, 12, var3 + var7, var4 + var8, (byte)2, var5, 2);
                  break;
               case 13:
                  if(GameCanvas.frameCounter % 16 / 4 == 1) {
                     RenderCache.queueImage(2, 13, var3 + var7, var4 + var8 - 10 + 3, (byte)2, var5, var11);
                     RenderCache.queueArc(var3 + var7 + 9, var4 + var8 + 4, 15, 8, 0, 360, true, (byte)2, 8882303, var11);
                  } else if(GameCanvas.frameCounter % 16 / 4 == 3) {
                     RenderCache.queueImage(2, 13, var3 + var7, var4 + var8 - 10 - 3, (byte)2, var5, var11);
                     RenderCache.queueArc(var3 + var7 + 10, var4 + var8 + 3, 13, 6, 0, 360, true, (byte)2, 8882303, var11);
                  } else {
                     RenderCache.queueImage(2, 13, var3 + var7, var4 + var8 - 10, (byte)2, var5, var11);
                     RenderCache.queueArc(var3 + var7 + 9, var4 + var8 + 4, 14, 7, 0, 360, true, (byte)2, 8882303, var11);
                  }
                  break;
               default:
                  if(var9 == 87) {
                     if(GameCanvas.frameCounter % 24 / 6 != 0 && GameCanvas.frameCounter % 24 / 6 != 2) {
                        if(GameCanvas.frameCounter % 24 / 6 == 1) {
                           RenderCache.queueImage(2, 87, var3 + var7, var4 + var8 + 2, (byte)2, (byte)0, var11);
                        } else {
                           RenderCache.queueImage(2, 87, var3 + var7, var4 + var8 - 2, (byte)2, (byte)0, var11);
                        }
                     } else {
                        RenderCache.queueImage(2, 87, var3 + var7, var4 + var8, (byte)2, (byte)0, var11);
                     }
                  } else {
                     if(var9 == 5 && Script.events[9] == 1 && game.currentStage == 23) {
                        var11 = -10000;
                     }

                     if(var9 == 36 && Script.events[9] != 1) {
                        var11 = -100;
                     }

                     RenderCache.queueImage(2, var9, var3 + var7, var4 + var8, (byte)2, var5, var11);
                  }
                  break;
               case 23:
                  var14 = new byte[][]{};
                  RenderCache.queueImageBytes(2, 23, var3 + var7, var4 + var8 + (GameCanvas.frameCounter % 12 < 6?-2:2), var14[0], (byte)2, var5, var11);
                  if(GameCanvas.frameCounter % 12 < 6) {
                     RenderCache.queueImageBytes(2, 23, var3 + var7 + 6, var4 + var8 + 5, var14[2], (byte)2, var5, var11);
                  } else {
                     RenderCache.queueImageBytes(2, 23, var3 + var7 + 5, var4 + var8 + 6, var14[1], (byte)2, var5, var11);
                  }
                  break;
               case 28:
                  var14 = new byte[][]{};
                  int var17 = (GameCanvas.frameCounter + var1 * 3) % 40 / 5;
                  if(var17 < 4) {
                     RenderCache.queueImageBytes(2, 28, var3 + var7, var4 + var8, var14[var17], (byte)2, var5, var11);
                  } else {
                     RenderCache.queueImageBytes(2, 28, var3 + var7, var4 + var8, var14[0], (byte)2, var5, var11);
                  }
                  break;
               case 32:
                  RenderCache.queueImageRegion(2, 32, var3 + var7, var4 + var8, GameCanvas.frameCounter % 6 / 2 * 17, 0, 16, 49, (byte)2, var5, var11);
                  break;
               case 35:
                  if(Script.events[17] == 1) {
                     RenderCache.queueImage(2, 35, var3 + var7, var4 + var8, (byte)2, var5, var11);
                  }
                  break;
               case 36:
                  if(Script.events[17] == 0) {
                     RenderCache.queueImage(2, 36, var3 + var7, var4 + var8, (byte)2, var5, -10000);
                  } else {
                     RenderCache.queueImage(2, 36, var3 + var7 - 30, var4 + var8 + 54, (byte)2, var5, 200);
                  }
                  break;
               case 37:
                  var14 = new byte[][]{};
                  int var18 = (GameCanvas.frameCounter + var1 * 3) % 40 / 4;
                  if(var18 < 4) {
                     RenderCache.queueImageBytes(2, 37, var3 + var7, var4 + var8, var14[var18], (byte)2, var5, 200);
                  }
                  break;
               case 39:
                  RenderCache.queueImageRegion(2, 39, var3 + var7, var4 + var8 + (GameCanvas.frameCounter % 8 < 4?-1:1), 0, GameCanvas.frameCounter % 8 / 4 * 27, 12, 26, (byte)2, var5, var11 + 14);
                  break;
               case 41:
                  RenderCache.queueImage(2, 41, var3 + var7, var4 + var8, (byte)2, var5, 200);
                  break;
               case 45:
                  RenderCache.queueImageRegion(2, 45, var3 + var7, var4 + var8, GameCanvas.frameCounter % 12 / 4 * 28, 0, 28, 54, (byte)2, var5, var11);
                  break;
               case 51:
                  var12 = new int[][]{};
                  var13 = new byte[]{};
                  RenderCache.queueImageInts(2, 51, var3 + var7, var4 + var8, var12[0], (byte)2, (byte)0, var11);
                  RenderCache.queueImageInts(2, 51, var3 + var7 + 29, var4 + var8, var12[0], (byte)2, (byte)1, var11);
                  RenderCache.queueImageInts(2, 51, var3 + var7 + 16, var4 + var8 - 33, var12[GameCanvas.frameCounter % 12 / 6 + 1], (byte)2, (byte)0, var11);
                  RenderCache.queueImageInts(2, 51, var3 + var7 + 18 + var13[GameCanvas.frameCounter % 15 / 5], var4 + var8 - 40, var12[GameCanvas.frameCounter % 15 / 5 + 3], (byte)2, (byte)0, var11);
                  RenderCache.queueImageInts(2, 51, var3 + var7 + 24, var4 + var8 - 36, var12[GameCanvas.frameCounter % 15 / 5 + 6], (byte)2, (byte)0, var11);
                  RenderCache.queueImageInts(2, 51, var3 + var7 + 28 + var13[GameCanvas.frameCounter % 15 / 5], var4 + var8 - 44, var12[GameCanvas.frameCounter % 15 / 5 + 9], (byte)2, (byte)0, var11);
                  RenderCache.queueImageInts(2, 51, var3 + var7 + 34 + var13[GameCanvas.frameCounter % 15 / 5], var4 + var8 - 38, var12[GameCanvas.frameCounter % 15 / 5 + 12], (byte)2, (byte)0, var11);
                  break;
               case 52:
                  RenderCache.queueImageRegion(2, 52, var3 + var7, var4 + var8, GameCanvas.frameCounter % 15 / 5 * 20, 0, 20, 46, (byte)2, var5, var11);
                  break;
               case 61:
                  RenderCache.queueImageRegion(2, 61, var3 + var7, var4 + var8, GameCanvas.frameCounter % 12 / 4 * 19, 0, 19, 48, (byte)2, var5, var11);
                  break;
               case 64:
                  var14 = new byte[][]{};
                  RenderCache.queueImageRegion(2, 64, var3 + var7, var4 + var8, 0, 0, 68, 73, (byte)2, var5, var11);
                  RenderCache.queueImageRegion(2, 64, var3 + var7 + 68, var4 + var8, 0, 0, 68, 73, (byte)2, (byte)1, var11);
                  RenderCache.queueImageBytes(2, 64, var3 + var7 + 39, var4 + var8 - 5, var14[GameCanvas.frameCounter % 6 / 2], (byte)2, var5, var11);
                  break;
               case 65:
                  var14 = new byte[][]{};
                  var15 = new byte[][]{};
                  byte[] var21 = new byte[]{};
                  byte[] var20 = new byte[]{};
                  byte[] var22 = new byte[]{};
                  byte[] var23 = new byte[]{};
                  RenderCache.queueImageRegion(2, 65, var3 + var7 + 20 + 6, var4 + var8 - 15, 0, 0, 49, 34, (byte)4, var5, var11);

                  for(int var19 = 0; var19 < 6; ++var19) {
                     RenderCache.queueImageBytes(2, 65, var3 + var7 + 20 - 18 + var21[var19], var4 + var8 - 17 - 15 + var20[var19], var15[GameCanvas.frameCounter % 18 / 6], (byte)0, var5, var11);
                     RenderCache.queueImageBytes(2, 65, var3 + var7 + 20 - 18 + var22[var19], var4 + var8 - 17 - 15 + var23[var19], var14[GameCanvas.frameCounter % 18 / 6], (byte)0, var5, var11);
                  }
                  break;
               case 67:
                  if(GameCanvas.frameCounter % 33 < 8) {
                     RenderCache.queueImage(2, 67, var3 + var7, var4 + var8 - 1, (byte)2, var5, var11 + 14);
                  } else if(GameCanvas.frameCounter % 33 > 16 && GameCanvas.frameCounter % 33 < 25) {
                     RenderCache.queueImage(2, 67, var3 + var7, var4 + var8 + 1, (byte)2, var5, var11 + 14);
                  } else {
                     RenderCache.queueImage(2, 67, var3 + var7, var4 + var8, (byte)2, var5, var11 + 14);
                  }
                  break;
               case 68:
                  RenderCache.queueImage(2, 68, var3 + var7, var4 + var8, (byte)2, (byte)0, var11);
                  RenderCache.queueImage(2, 68, var3 + var7 + 70, var4 + var8, (byte)2, (byte)1, var11);
                  break;
               case 75:
                  RenderCache.queueImageBytes(2, 75, var3 + var7, var4 + var8, (new byte[][]{})[GameCanvas.frameCounter % 24 / 4], (byte)2, var5, var11 + 14);
                  break;
               case 70:
                  var14 = new byte[][]{};
                  RenderCache.queueImageRegion(2, 70, var3 + var7, var4 + var8, 0, 0, 69, 94, (byte)2, var5, var11);
                  if(GameCanvas.frameCounter % 8 / 4 == 0) {
                     if(var5 == 1) {
                        RenderCache.queueImageBytes(2, 70, var3 + var7 + 34, var4 + var8 - 58, var14[0], (byte)4, var5, var11);
                     } else {
                        RenderCache.queueImageBytes(2, 70, var3 + var7 + 34, var4 + var8 - 58, var14[0], (byte)4, var5, var11);
                     }
                  } else if(var5 == 1) {
                     RenderCache.queueImageBytes(2, 70, var3 + var7 + 33, var4 + var8 - 57, var14[1], (byte)4, var5, var11);
                  } else {
                     RenderCache.queueImageBytes(2, 70, var3 + var7 + 36, var4 + var8 - 57, var14[1], (byte)4, var5, var11);
                  }
                  break;
               case 74:
                  var14 = new byte[][]{};
                  var15 = new byte[][]{};
                  RenderCache.queueImageBytes(2, 74, var3 + var7 + 15, var4 + var8 - 27, var14[0], (byte)4, var5, var11);
                  if(var5 == 1) {
                     if(GameCanvas.frameCounter % 24 / 6 == 0) {
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 3, var4 + var8 - 45, var14[1], (byte)4, var5, var11);
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 2, var4 + var8 - 34, var15[1], (byte)4, var5, var11);
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 2, var4 + var8 - 22, var14[3], (byte)4, var5, var11);
                     } else if(GameCanvas.frameCounter % 24 / 6 != 1 && GameCanvas.frameCounter % 24 / 6 != 3) {
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 4, var4 + var8 - 45, var14[1], (byte)4, (byte)0, var11);
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 5, var4 + var8 - 34, var15[1], (byte)4, (byte)0, var11);
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 5, var4 + var8 - 22, var14[3], (byte)4, (byte)0, var11);
                     } else {
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 4, var4 + var8 - 45, var14[2], (byte)4, var5, var11);
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 3, var4 + var8 - 34, var15[0], (byte)4, var5, var11);
                        RenderCache.queueImageBytes(2, 74, var3 + var7 + 4, var4 + var8 - 22, var14[4], (byte)4, var5, var11);
                     }
                  } else if(GameCanvas.frameCounter % 24 / 6 == 0) {
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 25, var4 + var8 - 45, var14[1], (byte)4, (byte)1, var11);
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 24, var4 + var8 - 34, var15[1], (byte)4, (byte)1, var11);
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 24, var4 + var8 - 22, var14[3], (byte)4, (byte)1, var11);
                  } else if(GameCanvas.frameCounter % 24 / 6 != 1 && GameCanvas.frameCounter % 24 / 6 != 3) {
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 26, var4 + var8 - 45, var14[1], (byte)4, var5, var11);
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 27, var4 + var8 - 34, var15[1], (byte)4, var5, var11);
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 27, var4 + var8 - 22, var14[3], (byte)4, var5, var11);
                  } else {
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 26, var4 + var8 - 45, var14[2], (byte)4, var5, var11);
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 26, var4 + var8 - 34, var15[0], (byte)4, var5, var11);
                     RenderCache.queueImageBytes(2, 74, var3 + var7 + 26, var4 + var8 - 22, var14[4], (byte)4, var5, var11);
                  }
                  break;
               case 76:
                  var14 = new byte[][]{};
                  var15 = new byte[][]{};
                  RenderCache.queueImageRegion(2, 76, var3 + var7, var4 + var8, 0, 0, 32, 46, (byte)2, var5, var11);
                  RenderCache.queueImageBytes(2, 76, var3 + var7 + 10, var4 + var8 - 21, var14[GameCanvas.frameCounter % 12 / 4], (byte)2, var5, var11);
                  RenderCache.queueImageBytes(2, 76, var3 + var7 + 4, var4 + var8 - 2, var15[GameCanvas.frameCounter % 12 / 4], (byte)2, var5, var11);
                  break;
               case 77:
                  RenderCache.queueImageRegion(2, 77, var3 + var7, var4 + var8, GameCanvas.frameCounter % 8 / 2 * 15, 0, 15, 29, (byte)2, var5, var11);
                  break;
               case 81:
                  int var24 = (GameCanvas.frameCounter / 2 + var1 * 13) % 17;
                  if(var24 < 5) {
                     RenderCache.queueImageGrid(2, 81, var3 + var7, var4 + var8, 1, 5, 0, var24, (byte)2, var1 * 3 % 2 == 0?var5:(byte)1, var11);
                  }
                  break;
               case 82:
                  var14 = new byte[][]{};
                  RenderCache.queueImageBytes(2, 82, var3 + var7, var4 + var8, var14[(GameCanvas.frameCounter + var1 * 6) / 2 % 12 < 5?(GameCanvas.frameCounter + var1 * 6) / 2 % 12:4], (byte)4, var5, var11);
                  break;
               case 83:
                  RenderCache.queueImageRegion(2, 83, var3 + var7, var4 + var8, GameCanvas.frameCounter % 6 / 3 * 36, 0, 36, 36, (byte)2, var5, var11 - 32);
                  break;
               case 84:
                  RenderCache.queueImage(2, 84, var3 + var7, var4 + var8, (byte)2, (byte)0, var11);
                  RenderCache.queueImage(2, 84, var3 + var7 + 115, var4 + var8, (byte)2, (byte)1, var11);
               }
            }
         }

         RenderCache.setClipRect(viewX, viewY, 640, 360, 3000);
      }
   }

   void showItemNames() {
      if(decorList != null) {
         Vector var1 = new Vector();

         for(int var2 = 0; var2 < decorList.length; ++var2) {
            int var3 = this.findItemIndex(decorList[var2][0]);
            if(var3 >= 0) {
               String var4 = new StringBuffer().append(itemTable[var3][1]).append("").toString();
               if(!var1.contains(var4)) {
                  var1.addElement(var4);
               }
            }
         }

         String[] var5 = new String[var1.size()];
         var1.copyInto(var5);
         Object var6 = null;
         RenderCache.loadNamedImages(2, var5);
      }
   }

   public static void setViewOrigin(int var0, int var1) {
      viewX = var0;
      viewY = var1;
   }

   public void centerViewOn(int var1, int var2) {
      viewX = (short)(var1 - this.centerX);
      viewX = (short)Math.max(viewX, 0);
      if(mapPixelWidth >= screenWidth) {
         viewX = (short)Math.min(viewX, mapPixelWidth - screenWidth);
      } else {
         viewX = (mapPixelWidth - screenWidth) / 2;
      }

      viewY = (short)(var2 - this.centerY);
      viewY = (short)Math.max(viewY, 0);
      if(mapPixelHeight >= screenHeight) {
         viewY = (short)Math.min(viewY, mapPixelHeight - screenHeight);
      } else {
         viewY = (mapPixelHeight - screenHeight) / 2;
      }

   }

   public void followTarget(int var1, int var2) {
      if(Math.abs(var1 - viewX - this.centerX) > scrollSpeed) {
         if(var1 - viewX - this.centerX >= scrollSpeed) {
            viewX += scrollSpeed;
         } else {
            viewX -= scrollSpeed;
         }
      } else {
         viewX = (short)(var1 - this.centerX);
      }

      viewX = (short)Math.max(viewX, 0);
      int var3 = mapDims[0] * tileWidth;
      if(var3 >= screenWidth) {
         viewX = (short)Math.min(viewX, var3 - screenWidth);
      } else {
         viewX = (var3 - screenWidth) / 2;
      }

      if(Math.abs(var2 - viewY - this.centerY) > scrollSpeed) {
         if(var2 - viewY - this.centerY >= scrollSpeed) {
            viewY += scrollSpeed;
         } else {
            viewY -= scrollSpeed;
         }
      } else {
         viewY = (short)(var2 - this.centerY);
      }

      viewY = (short)Math.max(viewY, 0);
      int var4 = mapDims[1] * tileHeight;
      if(var4 >= screenHeight) {
         viewY = (short)Math.min(viewY, var4 - screenHeight);
      } else {
         viewY = (var4 - screenHeight) / 2;
      }

      if(pendingTap && this.isViewCentered(var1, var2)) {
         pendingTap = false;
         this.notifyListener();
      }

   }

   public boolean isViewCentered(int var1, int var2) {
      short var3 = (short)Math.max((short)(var1 - this.centerX), 0);
      int var4 = mapDims[0] * tileWidth;
      int var7;
      if(var4 >= screenWidth) {
         var7 = (short)Math.min(var3, var4 - screenWidth);
      } else {
         var7 = (short)(var4 - screenWidth) / 2;
      }

      short var5 = (short)Math.max((short)(var2 - this.centerY), 0);
      int var6 = mapDims[1] * tileHeight;
      int var8;
      if(var6 > screenHeight) {
         var8 = (short)Math.min(var5, mapDims[1] * tileHeight - screenHeight);
      } else {
         var8 = (var6 - screenHeight) / 2;
      }

      return viewX == var7 && viewY == var8;
   }

   public void setListener(EventScript var1, short var2) {
      this.listener = var1;
      this.listenerArg = var2;
   }

   public void notifyListener() {
      if(this.listener != null) {
         this.listener.loadString(this.listenerArg);
         this.listener = null;
      }

   }

   public boolean canMoveTo(int var1, int var2) {
      if(var1 >= 0 && var1 <= mapDims[0] * tileHeight - tileHeight && var2 >= tileHeight - 1 && var2 <= mapDims[1] * tileHeight) {
         for(int var3 = 0; var3 < layerCount; ++var3) {
            if(tileAt(var1, var2, var3) == -1) {
               if(var3 == 0) {
                  return false;
               }
            } else if(!this.canPass(var1, var2, var3)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public boolean canPass(int var1, int var2, int var3) {
      return tileAt(var1, var2, var3) == -1?false:RenderCache.hasBit(tileFlags[var3][tileIndex(tileAt(var1, var2, var3))], (byte)15);
   }

   public boolean isBlocked(int var1, int var2) {
      return var1 > 0 && var1 > mapDims[0] * tileHeight - tileHeight && var2 < tileHeight - 1 && var2 > mapDims[1] * tileHeight && tileAt(var1, var2, 0) == -1 && tileAt(var1, var2, 1) == -1?true:var1 >= 0 && var1 <= mapDims[0] * tileHeight - tileHeight && var2 >= tileHeight - 1 && var2 <= mapDims[1] * tileHeight;
   }

   // Layers are stored column by column: index = column * rows + row.
   public static byte tileAt(int var0, int var1, int var2) {
      int var3 = var0 / tileWidth * mapDims[1] + var1 / tileHeight;
      if(var2 >= tileData.length) {
         return (byte)-1;
      } else {
         if(var3 >= 0 && var3 < tileData[var2].length) {
            return tileData[var2][var3];
         } else {
            return (byte)-1;
         }
      }
   }

   // A tile byte holds the image index in its low 6 bits and the flip mode in the top 2 bits.
   public static int tileVariant(int var0) {
      return var0 >> 6 & 3;
   }

   public static int tileFlagBit(int var0) {
      return var0 << 1 >> 7 & 1;
   }

   public static int tileIndex(int var0) {
      return var0 & 63;
   }

   static int toUnsigned(byte var0) {
      int var1 = var0;
      if(var0 < 0) {
         var1 = var0 + 256;
      }

      return var1;
   }

   public int findDecorAt(int var1, int var2, int var3, int var4) {
      if(decorList == null) {
         return -1;
      } else {
         for(int var5 = 0; var5 < decorList.length; ++var5) {
            int var6 = this.findItemIndex(decorList[var5][0]);
            if(var6 != -1) {
               short var7 = itemTable[var6][5];
               short var8 = itemTable[var6][6];
               if(var7 != 0 && var8 != 0 && RenderCache.rectIntersects(var1, var2 + 1, var3, var4, decorList[var5][1], decorList[var5][2], var7, var8)) {
                  return var5;
               }
            }
         }

         return -1;
      }
   }

   public static int tileCode(int var0) {
      return var0 & 63;
   }

   public int tileCodeAt(int var1, int var2, int var3) {
      return tileCode(tileAt(var1, var2, var3));
   }

   private int tileKind(int var1, int var2) {
      return var1 == -1?-1:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)14)?1:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)13)?2:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)12)?3:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)11)?4:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)10)?5:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)9)?6:(RenderCache.hasBit(tileFlags[var2][tileIndex(var1)], (byte)8)?7:0)))))));
   }

   public void drawTileLayer(Graphics var1) {
      int var2 = viewX / tileWidth * mapDims[1] + viewY / tileHeight;
      int var3 = screenWidth / tileWidth + 2;
      int var4 = screenHeight / tileHeight + 2;

      for(int var5 = 0; var5 < var3; ++var5) {
         int var6 = var2 + var5 * mapDims[1];

         for(int var7 = var6; var7 < var6 + var4; ++var7) {
            if(var7 < tileData[0].length && var7 >= 0) {
               int var8 = var7 / mapDims[1] * tileHeight;
               int var9 = var7 % mapDims[1] * tileWidth;

               for(int var10 = 1; var10 < layerCount; ++var10) {
                  int var11 = tileIndex(tileData[var10][var7]);
                  int var12 = this.tileKind(tileData[var10][var7], var10);
                  byte var14 = 0;
                  int var13;
                  switch(var12) {
                  case 1:
                     var13 = 3000;
                     break;
                  case 2:
                     var13 = var9 + 1000 + 32;
                     break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     var13 = var9 + 1000 + 16 * (var12 - 2);
                     break;
                  default:
                     continue;
                  }

                  RenderCache.queueImageRegion(RenderCache.dirCount + var10, var11, var8, var9, 0, 0, tileWidth, tileHeight, (byte)0, (byte)tileVariant(tileData[var10][var7]), var13);
               }
            }
         }
      }

   }

   void initBuffer() {
      this.bufferDirty = true;
      if(this.backBuffer == null) {
         tileWidth = 16;
         tileHeight = 16;
         this.bufferW = ((screenWidth + tileWidth - 1) / tileWidth / 4 + 1) * tileWidth * 4;
         this.bufferH = ((screenHeight + tileHeight - 1) / tileHeight / 4 + 1) * tileHeight * 4;
         this.backBuffer = Image.createImage(this.bufferW, this.bufferH);
         this.bufferGraphics = this.backBuffer.getGraphics();
      }

   }

   void blitBuffer(Graphics var1, int var2, int var3, int var4, int var5, int var6, int var7) {
      var1.setClip(var6, var7, var4, var5);
      var1.drawImage(this.backBuffer, var6 - var2, var7 - var3, 20);
      var1.setClip(0, 0, screenWidth, screenHeight);
   }

   // The back buffer wraps around; only newly exposed tile columns and rows are redrawn.
   void drawViewport(Graphics var1, int var2, int var3) {
      int var4 = var2 / tileWidth;
      int var5 = var4 + (screenWidth + tileWidth - 1) / tileWidth;
      int var6 = var3 / tileHeight;
      int var7 = var6 + (screenHeight + tileHeight - 1) / tileHeight;
      if(this.bufferDirty) {
         this.bufferDirty = false;
         this.drawTiles(this.bufferGraphics, var4, var6, var5, var7);
         this.cacheTileX = var4;
         this.cacheTileY = var6;
         this.cacheEndX = var5;
         this.cacheEndY = var7;
      }

      int var8;
      int var9;
      if(this.cacheTileX != var4) {
         if(this.cacheTileX < var4) {
            var8 = this.cacheEndX + 1;
            var9 = var5;
         } else {
            var8 = var4;
            var9 = this.cacheTileX - 1;
         }

         this.drawTiles(this.bufferGraphics, var8, var6, var9, var7);
         this.cacheTileX = var4;
         this.cacheEndX = var5;
      }

      if(this.cacheTileY != var6) {
         if(this.cacheTileY < var6) {
            var8 = this.cacheEndY + 1;
            var9 = var7;
         } else {
            var8 = var6;
            var9 = this.cacheTileY - 1;
         }

         this.drawTiles(this.bufferGraphics, var4, var8, var5, var9);
         this.cacheTileY = var6;
         this.cacheEndY = var7;
      }

      var8 = var2 % this.bufferW;
      var9 = var3 % this.bufferH;
      int var10 = (var2 + screenWidth) % this.bufferW;
      int var11 = (var3 + screenHeight) % this.bufferH;
      if(var10 > var8) {
         if(var11 > var9) {
            this.blitBuffer(var1, var8, var9, screenWidth, screenHeight, 0, 0);
         } else {
            this.blitBuffer(var1, var8, var9, screenWidth, screenHeight - var11, 0, 0);
            this.blitBuffer(var1, var8, 0, screenWidth, var11, 0, screenHeight - var11);
         }
      } else if(var11 > var9) {
         this.blitBuffer(var1, var8, var9, screenWidth - var10, screenHeight, 0, 0);
         this.blitBuffer(var1, 0, var9, var10, screenHeight, screenWidth - var10, 0);
      } else {
         this.blitBuffer(var1, var8, var9, screenWidth - var10, screenHeight - var11, 0, 0);
         this.blitBuffer(var1, var8, 0, screenWidth - var10, var11, 0, screenHeight - var11);
         this.blitBuffer(var1, 0, var9, var10, screenHeight - var11, screenWidth - var10, 0);
         this.blitBuffer(var1, 0, 0, var10, var11, screenWidth - var10, screenHeight - var11);
      }

   }

   void drawTiles(Graphics var1, int var2, int var3, int var4, int var5) {
      int var6 = var3 * tileHeight % this.bufferH;

      for(int var7 = var3; var7 <= var5; ++var7) {
         int var8 = var2 * tileWidth % this.bufferW;

         for(int var9 = var2; var9 <= var4; ++var9) {
            for(int var10 = 0; var10 < layerCount; ++var10) {
               byte var11 = tileAt(var9 * tileWidth, var7 * tileHeight, var10);
               int var12 = tileCode(var11);
               int var13 = tileVariant(var11);
               if((byte)var11 != -1) {
                  var1.setClip(var8, var6, tileWidth, tileHeight);
                  RenderCache.drawImageRegion(var1, (RenderCache.dirCount + var10) * 1000 + var12, var8, var6, 0, 0, tileWidth, tileHeight, (byte)0, var13);
                  var1.setClip(0, 0, this.bufferW, this.bufferH);
               } else if(var10 == 0) {
                  var1.setClip(var8, var6, tileWidth, tileHeight);
                  var1.setColor(0);
                  if(game.currentStage >= 0 && game.currentStage <= 20 || game.currentStage == 57 || game.currentStage == 67 || game.currentStage == 68 || (game.currentStage == 79 | game.currentStage == 78) || game.currentStage == 80) {
                     RenderCache.drawImageRegion(var1, 9082, var8, var6, var8 % 64, var6 % 64, tileWidth, tileHeight, (byte)0, 0);
                  } else {
                     var1.fillRect(var8, var6, tileWidth, tileHeight);
                  }

                  var1.setClip(0, 0, this.bufferW, this.bufferH);
               }
            }

            var8 += tileWidth;
            if(var8 >= this.bufferW) {
               var8 -= this.bufferW;
            }
         }

         var6 += tileHeight;
         if(var6 >= this.bufferH) {
            var6 -= this.bufferH;
         }
      }

   }

   static void loadThumbnails(DataInputStream var0) {
      try {
         short var1 = var0.readShort();
         Object var2 = null;
         thumbInfo = new byte[var1][5];
         thumbNames = new String[var1];
         thumbTags = new byte[var1][];

         for(int var3 = 0; var3 < thumbInfo.length; ++var3) {
            byte[] var4 = new byte[var0.readShort()];
            var0.readFully(var4);
            String[] var5 = Script.split(new String(var4, "UTF-8"), ",");
            thumbTags[var3] = new byte[var5.length];

            for(int var6 = 0; var6 < var5.length; ++var6) {
               thumbTags[var3][var6] = (byte)Script.getInt(var5[var6]);
            }

            byte[] var8 = new byte[var0.readShort()];
            var0.readFully(var8);
            thumbNames[var3] = new String(var8, "UTF-8");
            thumbInfo[var3][0] = var0.readByte();
            thumbInfo[var3][1] = var0.readByte();
            thumbInfo[var3][2] = var0.readByte();
            thumbInfo[var3][3] = var0.readByte();
            thumbInfo[var3][4] = var0.readByte();
         }

      } catch (Exception var7) {
         System.out.println("thumbnailData  error!");
      }
   }

   public static void drawPanels() {
      if(grid != null) {
         drawPanelBackground(0);
         drawMenuFrame(1000);
         drawPanelHeader(3000);
         drawPanelDetails(3000);
      }
   }

   private static void drawPanelBackground(int var0) {
      RenderCache.queueRect(viewX, viewY, screenWidth, screenHeight, true, (byte)0, 3352094, var0);
   }

   private static void drawPanelHeader(int var0) {
      RenderCache.queueRect(viewX, viewY, screenWidth, 27, true, (byte)0, 5203829, var0);
      RenderCache.queueRect(viewX, viewY, screenWidth, 27, false, (byte)0, 0, var0);
      RenderCache.queueString(caption, viewX + screenWidth / 2, viewY + 12, (byte)4, 16777157, var0);
   }

   private static void drawPanelDetails(int var0) {
      RenderCache.queueRect(viewX, viewY + screenHeight, screenWidth, 65, true, (byte)2, 5203829, var0);
      RenderCache.queueRect(viewX, viewY + screenHeight, screenWidth, 65, false, (byte)2, 0, var0);
      RenderCache.queueRect(viewX + 5, viewY + screenHeight - 60, 35, 35, true, (byte)0, colorTable[1][0], var0);
      RenderCache.queueRect(viewX + 5, viewY + screenHeight - 60, 35, 35, false, (byte)0, colorTable[1][1], var0);
      RenderCache.queueImageRegion(7, 20, viewX + 5 + 17 - 12, viewY + screenHeight - 60 + 17 + 12, 0, 0, 25, 25, (byte)2, (byte)0, var0);
      RenderCache.queueImageRegion(7, 20, viewX + 45, viewY + screenHeight - 60 + 17 + 6, 0, 25, 50, 12, (byte)2, (byte)0, var0);
      RenderCache.queueRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - 60, 35, 35, true, (byte)0, colorTable[2][0], var0);
      RenderCache.queueRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - 60, 35, 35, false, (byte)0, colorTable[2][1], var0);
      RenderCache.queueImageRegion(7, 20, viewX + screenWidth / 2 + 5 + 17 - 12, viewY + screenHeight - 60 + 17 + 12, 25, 0, 25, 25, (byte)2, (byte)0, var0);
      RenderCache.queueImageRegion(7, 20, viewX + screenWidth / 2 + 45, viewY + screenHeight - 60 + 17 + 6, 0, 37, 50, 12, (byte)2, (byte)0, var0);
      RenderCache.queueString("触摸屏幕查看", viewX + screenWidth / 2, viewY + screenHeight - 13, (byte)4, 16777215, var0);
      RenderCache.queueString("", viewX + screenWidth - 5, viewY + screenHeight - 5, (byte)8, 16777215, var0);
   }

   private static void drawPortrait(int var0, int var1, int var2, int var3, int var4, int var5) {
      int var6 = colorTable[0][0];
      int var7 = colorTable[0][1];
      switch(var5) {
      case 0:
      default:
         break;
      case 1:
         var6 = colorTable[1][0];
         var7 = colorTable[1][1];
         if(GameCanvas.frameCounter % 24 / 12 == 0) {
            RenderCache.queueImageRegion(7, 20, var0 - 12, var1 + 40 - 2, 0, 0, 25, 25, (byte)2, (byte)0, 2000);
         }
         break;
      case 2:
         var6 = colorTable[2][0];
         var7 = colorTable[2][1];
         RenderCache.queueImageRegion(7, 20, var0 - 12, var1 + 40 - 2, 25, 0, 25, 25, (byte)2, (byte)0, 2000);
         break;
      case 3:
         var6 = 5505157;
         var7 = 13135356;
         RenderCache.queueImageRegion(7, 20, var0 - 25, var1 + 40 - 2, 0, 0, 50, 25, (byte)2, (byte)0, 2000);
      }

      byte var8 = 80;
      byte var9 = 80;
      int var10 = var8 + 80 * var2 + 20 * var2;
      int var11 = var9 + 80 * var2 + 20 * var2;
      RenderCache.queueRect(var0 - 40, var1 - 40, var10, var11, true, (byte)0, var6, var3);
      RenderCache.queueRect(var0 - 40, var1 - 40, var10, var11, false, (byte)0, var7, var3);
      drawWrappedText(thumbNames[var4], var0, var1 - 10, var7, var3);
      drawNeighborMarks(var0, var1, var3, var4);
   }

   private static void drawWrappedText(String var0, int var1, int var2, int var3, int var4) {
      String[] var6 = GameCanvas.splitString(var0, 3);

      for(int var5 = 0; var5 < var6.length; ++var5) {
         RenderCache.queueString(var6[var5], var1, var2 + var5 * GameCanvas.fontHeight, (byte)4, var3, var4);
      }

   }

   private static void drawArrow(int var0, int var1, int var2, int var3) {
      switch(var2) {
      case 0:
         RenderCache.queueLine(var0 - 8, var1, var0 + 8, var1, (byte)0, 16768922, 0, var3);
         RenderCache.queueLine(var0 - 8, var1 + 1, var0 + 8, var1 + 1, (byte)0, 5652787, 0, var3);
         RenderCache.queueLine(var0 - 8, var1 - 1, var0 + 8, var1 - 1, (byte)0, 5652787, 0, var3);
         break;
      case 1:
         RenderCache.queueLine(var0, var1 - 8, var0, var1 + 8, (byte)0, 16768922, 0, var3);
         RenderCache.queueLine(var0 + 1, var1 - 8, var0 + 1, var1 + 8, (byte)0, 5652787, 0, var3);
         RenderCache.queueLine(var0 - 1, var1 - 8, var0 - 1, var1 + 8, (byte)0, 5652787, 0, var3);
      }

   }

   private static void drawNeighborMarks(int var0, int var1, int var2, int var3) {
      byte var4 = 10;
      byte var5 = 10;
      if(thumbInfo[var3][1] == 1) {
         drawArrow(var0, var1 - 40 - var5, 1, var2);
      }

      if(thumbInfo[var3][2] == 1) {
         drawArrow(var0, var1 + 40 + var5, 1, var2);
      }

      if(thumbInfo[var3][3] == 1) {
         drawArrow(var0 - 40 - var4, var1, 0, var2);
      }

      if(thumbInfo[var3][4] == 1) {
         drawArrow(var0 + 40 + var4, var1, 0, var2);
      }

   }

   private static void drawMenuFrame(int var0) {
      byte var1 = 12;
      if(steerState != 0) {
         if(moveCooldown > 0) {
            --moveCooldown;
         }

         if(moveCooldown <= 0) {
            switch(steerState) {
            case 1:
               gridRow = (byte)(gridRow > 0?gridRow - 1:gridRow);
               break;
            case 2:
               gridRow = (byte)(gridRow < grid.length - 1?gridRow + 1:gridRow);
               break;
            case 3:
               gridCol = (byte)(gridCol > 0?gridCol - 1:gridCol);
               break;
            case 4:
               gridCol = (byte)(gridCol < grid[0].length - 1?gridCol + 1:(int)gridCol);
            }

            moveCooldown = 3;
         }
      }

      byte var2 = 100;
      byte var3 = 100;
      int var4 = viewX + gridOriginX;
      int var5 = viewY + gridOriginY;
      int var6 = var4 - gridCol * var2;
      int var7 = var5 - gridRow * var3;
      // Ease the grid toward the selected cell.
      if(Math.abs(var6 - gridDrawX) > var1) {
         gridDrawX += var6 > gridDrawX?var1:-var1;
      }

      if(Math.abs(var7 - gridDrawY) > var1) {
         gridDrawY += var7 > gridDrawY?var1:-var1;
      }

      for(int var8 = 0; var8 < grid.length; ++var8) {
         for(int var9 = 0; var9 < grid[var8].length; ++var9) {
            if(grid[var8][var9] != -1) {
               byte var10 = grid[var8][var9];
               byte var11 = thumbInfo[var10][0];
               drawPortrait(gridDrawX + var9 * var2, gridDrawY + var8 * var3, var11, var0, var10, thumbStateFor(var10));
            }
         }
      }

      switch(bgMode) {
      case 1:
         drawOutline(gridDrawX + 3 * var2, gridDrawY + var3 + 40, gridDrawX + 3 * var2, gridDrawY + 3 * var3 - 40, var0);
         drawOutline(gridDrawX + 2 * var2, gridDrawY + 2 * var3 + 40, gridDrawX + 3 * var2 - 40, gridDrawY + 3 * var3, var0);
         drawOutline(gridDrawX + 4 * var2, gridDrawY + 2 * var3 + 40, gridDrawX + 3 * var2 + 40, gridDrawY + 3 * var3, var0);
         drawOutline(gridDrawX + 3 * var2 + 40, gridDrawY + 4 * var3 + 40, gridDrawX + 4 * var2, gridDrawY + 6 * var3 - 40, var0);
         break;
      default:
         break;
      }
   }

   private static byte thumbStateFor(int var0) {
      if(var0 == -1) {
         return 0;
      } else {
         for(int var1 = 0; var1 < thumbTags[var0].length; ++var1) {
            if(thumbTags[var0][var1] == stageId && thumbTags[var0][var1] == selectedTag) {
               return 3;
            }

            if(thumbTags[var0][var1] == stageId) {
               return 1;
            }

            if(thumbTags[var0][var1] == selectedTag) {
               return 2;
            }
         }

         return 0;
      }
   }

   private static void syncCursorToPlayer() {
      if(grid != null) {
         for(int var0 = 0; var0 < grid.length; ++var0) {
            for(int var1 = 0; var1 < grid[var0].length; ++var1) {
               byte var2 = grid[var0][var1];
               if(var2 != -1) {
                  for(int var3 = 0; var3 < thumbTags[var2].length; ++var3) {
                     if(thumbTags[var2][var3] == stageId) {
                        gridRow = (byte)var0;
                        gridCol = (byte)var1;
                     }
                  }
               }
            }
         }

         byte var5 = 100;
         byte var6 = 100;
         int var4 = viewX + gridOriginX;
         int var7 = viewY + gridOriginY;
         gridDrawX = var4 - gridCol * var5;
         gridDrawY = var7 - gridRow * var6;
      }
   }

   public static void initGrid() {
      grid = (byte[][])null;
      bgMode = (byte)sceneStyle;
      switch(bgMode) {
      case 1:
         grid = new byte[][]{};
         caption = "";
         break;
      case 2:
         grid = new byte[][]{{0, 1}};
         caption = "";
         break;
      case 3:
         grid = new byte[][]{};
         caption = "";
         break;
      case 4:
         grid = new byte[][]{};
         caption = "";
         break;
      case 5:
         grid = new byte[][]{};
         caption = "";
         break;
      case 6:
         grid = new byte[][]{};
         caption = "";
      }

      gridDrawX = gridCol = gridRow = 0;
      gridDrawY = 0;
      gridOriginX = screenWidth / 2;
      gridOriginY = screenHeight / 2 - 30;
      syncCursorToPlayer();
   }

   public static void handleTouch(int var0, int var1) {
      if(RenderCache.containsPoint(GameCanvas.buttonRects[1], var0, var1)) {
         handleAction(-7);
      } else {
         int[] var2 = new int[]{-1, -2, -3, -4};
         int[][] var3 = new int[][]{{0, 0, screenWidth, screenHeight / 4}, {0, screenHeight / 4 * 3, screenWidth, screenHeight / 4}, {0, screenHeight / 4, screenWidth / 3, screenHeight / 2}, {screenWidth / 3 * 2, screenHeight / 4, screenWidth / 3, screenHeight / 2}};

         for(int var4 = 0; var4 < var3.length; ++var4) {
            if(RenderCache.containsPoint(var3[var4], var0, var1)) {
               handleAction(var2[var4]);
            }
         }

      }
   }

   public static void handleAction(int var0) {
      switch(var0) {
      case -7:
         GameEngine.instance.startScript((byte) 10, (byte) 7);
         break;
      case -6:
      case -5:
      default:
         break;
      case -4:
         steerState = 4;
         moveCooldown = 1;
         break;
      case -3:
         steerState = 3;
         moveCooldown = 1;
         break;
      case -2:
         steerState = 2;
         moveCooldown = 1;
         break;
      case -1:
         steerState = 1;
         moveCooldown = 1;
      }

   }

   static void clearAction() {
      steerState = 0;
   }

   private static void drawOutline(int var0, int var1, int var2, int var3, int var4) {
      RenderCache.queueLine(var0, var1, var2, var3, (byte)0, 4124961, 1, var4);
   }

   void loadEffects() {
      spriteStates = (short[][])null;
      spriteStates = PakLoader.loadEntryGrid("", this.resourceKey);
   }

   // Each entry: state, x, y, frame. States 0..3 are closed, opening, open, closing.
   void updateEffects() {
      if(spriteStates != null) {
         for(int var1 = 0; var1 < spriteStates.length; ++var1) {
            switch(spriteStates[var1][0]) {
            case 0:
               if(touchActive && this.isOverPlayer(var1)) {
                  spriteStates[var1][0] = 1;
                  spriteStates[var1][3] = 0;
               }
               break;
            case 1:
               RenderCache.queueImageRegion(7, 13, spriteStates[var1][1], spriteStates[var1][2], (2 - spriteStates[var1][3]) * 32, 0, 32, 32, (byte)2, (byte)0, 1000);
               if(!touchActive || touchActive && this.isOverPlayer(var1)) {
                  if(++spriteStates[var1][3] >= 3) {
                     spriteStates[var1][0] = 2;
                     spriteStates[var1][3] = 0;
                  }
               }

               if(touchActive && !this.isOverPlayer(var1)) {
                  spriteStates[var1][0] = 3;
               }
               break;
            case 2:
               RenderCache.queueImageRegion(7, 14, spriteStates[var1][1], spriteStates[var1][2], spriteStates[var1][3] % 3 * 32, 0, 32, 32, (byte)2, (byte)0, 1000);
               if(!touchActive || touchActive && this.isOverPlayer(var1)) {
                  spriteStates[var1][3] = (short)(spriteStates[var1][3] >= 30000?0:spriteStates[var1][3] + 1);
               }

               if(touchActive && !this.isOverPlayer(var1)) {
                  spriteStates[var1][0] = 3;
                  spriteStates[var1][3] = 0;
               }
               break;
            case 3:
               RenderCache.queueImageRegion(7, 13, spriteStates[var1][1], spriteStates[var1][2], spriteStates[var1][3] * 32, 0, 32, 32, (byte)2, (byte)0, 1000);
               if((!touchActive || touchActive && !this.isOverPlayer(var1)) && ++spriteStates[var1][3] >= 3) {
                  spriteStates[var1][0] = 0;
                  spriteStates[var1][3] = 0;
               }

               if(touchActive && this.isOverPlayer(var1)) {
                  spriteStates[var1][0] = 1;
               }
            }
         }

      }
   }

   boolean isOverPlayer(int var1) {
      return spriteStates[var1][1] - 32 >= game.npcs[game.currentNpc].posX + 8 || spriteStates[var1][1] + 64 <= game.npcs[game.currentNpc].posX + 8 || spriteStates[var1][2] - 64 >= game.npcs[game.currentNpc].posY - 8 || spriteStates[var1][2] + 32 <= game.npcs[game.currentNpc].posY - 8 ? false : true;
   }

   boolean hitsFlyer(int var1, int var2) {
      if(spriteStates == null) {
         return false;
      } else {
         for(int var3 = 0; var3 < spriteStates.length; ++var3) {
            if(spriteStates[var3][0] == 2 && spriteStates[var3][1] < var1 && spriteStates[var3][1] + 32 > var1 && spriteStates[var3][2] - 32 < var2 && spriteStates[var3][2] > var2) {
               return true;
            }
         }

         return false;
      }
   }
}
