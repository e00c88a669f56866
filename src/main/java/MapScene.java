/*
 * Loads a layered tile map and its decoration list from pak resources, keeps a scrolling view over
 * the map, and each frame draws tiles, decorations, weather effects, animated door sprites and a
 * thumbnail region grid. applyConfig resolves the scene's names and settings first, and initScene
 * then builds the back buffer, reads the map through updateMapSize and loadMap, loads decoration
 * and image data, and seeds the weather arrays. render blits the wrapping tile back buffer
 * straight to the Graphics and queues everything else through RenderCache with depth values. Most
 * state is static and shared: viewX and viewY, the tile arrays, and the weather and grid fields.
 * Every draw call offsets by the view, so centerViewOn or followTarget must run before render for
 * the frame to line up. render checks only that tileData is non-null, so loadMap has to have
 * succeeded before tiles are drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
   /**
    * Screen size in pixels, set by the constructor; the back buffer size, the view clamping and
    * the touch zones are all computed from it.
    */
   static int screenWidth;
   static int screenHeight;
   /**
    * Tile size in pixels, read per layer by loadMap so the last layer read wins; initBuffer sets
    * both to 16 the first time it creates the buffer.
    */
   static byte tileWidth;
   static byte tileHeight;
   /**
    * Column count in [0] and row count in [1], taken from the last layer loadMap read; tile
    * indices are column * rows + row.
    */
   static int[] mapDims = new int[2];
   /**
    * Map size in pixels (columns times tile width, rows times tile height), set by updateMapSize
    * and used by centerViewOn and the decoration clip.
    */
   static int mapPixelWidth;
   static int mapPixelHeight;
   /**
    * Top-left corner of the view in map pixels. Every queued draw and every weather spawn position
    * adds these, so changing them moves the whole scene.
    */
   static int viewX;
   static int viewY;
   static GameEngine game;
   /**
    * Depth values handed to RenderCache queue calls; depthForLevel maps small level numbers onto
    * some of them.
    */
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
   /**
    * One short array per enemy group, filled by parseEnemyList; null when the scene text is the
    * literal "null".
    */
   short[][] enemyList;
   byte enemyLevel;
   int scrollOffset;
   boolean locked;
   static int wipeDelay;
   String[] tagList;
   byte flagBits;
   /**
    * Scene style number from the config; initGrid copies it into bgMode to choose the thumbnail
    * grid.
    */
   static short sceneStyle;
   /**
    * Weather effect number; setWeather prepares state for it and drawWeatherEffect uses it each
    * frame to choose what to draw.
    */
   static byte weatherId = 0;
   /**
    * Cell bytes per layer in column-major order, one byte per cell; a byte packs the image index
    * and flip bits that tileIndex and tileVariant extract.
    */
   static byte[][] tileData;
   /**
    * Per layer, one flag word per tile image index; canPass tests bit 15 and tileKind tests bits
    * 14 down to 8.
    */
   static short[][] tileFlags;
   /**
    * Per layer, the image names for each tile index; updateMapSize passes them to
    * RenderCache.loadTileImages.
    */
   static String[][] tileNames;
   static int layerCount;
   /**
    * Rain-type weather state set by setWeather cases 2, 14, 16 and 17, with start heights drawn
    * within the first 240 or 120 pixels below the view top.
    */
   static int weatherX;
   static int weatherY1;
   static int weatherY2;
   static int rainOffsetA;
   static int rainOffsetB;
   static int rainSpeed;
   static int anchorX;
   static int anchorY;
   /**
    * Cloud arrays start empty, so moveClouds loops zero times until initClouds sizes them.
    */
   static int[] cloudX = new int[0];
   static int[] cloudY = new int[0];
   static int[] cloudWidth;
   static int[] cloudEndX;
   /**
    * Shared by initParticles and initFireflies; whichever ran last decides the positions
    * drawParticles uses, and the loop length comes from particleLen.
    */
   static int[] particleX;
   static int[] particleY;
   static int[] particleLen;
   static int[] particleEndX;
   static boolean dirty = false;
   static byte[][] leafFrames = new byte[0][0];
   /**
    * Per bird: position, frame index into birdFrames, vertical step per call (negative moves up),
    * and the y at which the bird is respawned.
    */
   static int[] birdX;
   static int[] birdY;
   static int[] birdType;
   static int[] birdSize;
   static int[] birdLimitY;
   static byte[][] birdFramesA = new byte[0][0];
   static byte[][] birdFramesB = new byte[0][0];
   static byte[][] birdFramesC = new byte[0][0];
   /**
    * Chooses which of the three bird frame tables updateBirds and updateBirdsAlt copy into
    * birdFrames before drawing.
    */
   static int birdSet = 0;
   static byte[][] birdFrames = birdFramesA;
   /**
    * Per fish: position, horizontal frame slot, fall distance per call, and the y at which the
    * fish splashes and respawns.
    */
   static int[] fishX;
   static int[] fishY;
   static int[] fishType;
   static int[] fishSize;
   static int[] fishLimitY;
   static byte[][] bellFrames = new byte[0][0];
   static byte[][] altFrames = new byte[0][0];
   /**
    * drawBells steps swingStep by swingDir each call and flips the direction at 0 and 40, so the
    * value runs up and down between those bounds.
    */
   static int swingStep = 0;
   static int swingDir = 1;
   /**
    * flashTimer counts down the frames of a lightning flash; maybeFlash restarts it when
    * frameCounter % 100 equals flashPhase.
    */
   static int flashPhase = 0;
   static int flashTimer = 0;
   static int spawnCooldown = 0;
   static int rainStartX;
   static int effectTick;
   public final byte startRow;
   /**
    * Five rows of [x, y, spreadX, spreadY, unused] for the drifting weather sprites; null until
    * initSprites runs on the first call after effectTick is reset.
    */
   static int[][] sprites;
   static int snowTick;
   public final byte maxDrops;
   /**
    * Twenty snowflakes: positions in snowPos and, per flake, the upper limits of its horizontal
    * and vertical drift in snowSpeed.
    */
   static int[][] snowPos;
   static byte[][] snowSpeed;
   static int iconX;
   static int iconY;
   /**
    * Stage id whose animated icon drawIcon shows at iconX, iconY; -1 means none.
    */
   static int activeIcon = -1;
   /**
    * Pending sprite entries as short[5] {kind, x, y, transform, id}, added by queueSprite and
    * drawn by drawQueuedSprites.
    */
   static Vector drawQueue = new Vector();
   /**
    * Selects the overlay drawn over kind-2 queued sprites: 0 none, 1 the top half of the overlay
    * strip, 2 the bottom half.
    */
   static byte spriteState;
   static int phaseStep;
   static int lastTick;
   /**
    * Pixels slideIn has moved its image left so far, capped at 60.
    */
   int slideCount;
   /**
    * Each row is {x, y, kind, facing, frame}; drawEffects moves and animates the rows in place.
    */
   int[][] effectList;
   int frameIndex;
   /**
    * Vertical offsets for the title banner: six steps up to 0, fifteen holds at 0, six steps back
    * to -27; drawTextBanner walks one entry per call.
    */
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
   /**
    * Item rows read by position: [0] id, [1] image id, [2] depth mode, [3] and [4] draw offsets,
    * [5] and [6] hit box size.
    */
   static short[][] itemTable;
   /**
    * Decoration rows {item id, x, y, transform} loaded from deck.pak for this scene's resource
    * key.
    */
   static short[][] decorList;
   /**
    * Largest number of pixels followTarget moves the view on each axis per call.
    */
   public static int scrollSpeed = 10;
   /**
    * Screen point where the followed target is kept; initScene puts it at the screen middle
    * shifted 20 pixels down.
    */
   int centerX;
   int centerY;
   /**
    * One-shot request: once followTarget has settled the view on its target, it clears this flag
    * and fires the listener.
    */
   static boolean pendingTap;
   EventScript listener;
   short listenerArg;
   /**
    * Off-screen tile cache used as a wrap-around ring; drawViewport redraws only the tile strips
    * newly scrolled into view.
    */
   Image backBuffer;
   int bufferW;
   int bufferH;
   Graphics bufferGraphics;
   boolean bufferDirty;
   /**
    * Tile columns and rows currently held in the back buffer, used to work out which strips are
    * new after a scroll.
    */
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
   /**
    * Thumbnail indices laid out by row and column; -1 marks an empty cell. Null when the scene
    * style has no grid.
    */
   static byte[][] grid;
   static byte gridRow;
   static byte gridCol;
   /**
    * Per thumbnail: [0] size step, then [1] to [4] flags for arrows above, below, left and right.
    */
   static byte[][] thumbInfo;
   static String[] thumbNames;
   /**
    * Stage ids tagged on each thumbnail; thumbStateFor compares them with stageId and selectedTag
    * to choose highlight colours.
    */
   static byte[][] thumbTags;
   static final byte ANIM_0 = 0;
   static final byte ANIM_1 = 1;
   static final byte ANIM_2 = 2;
   static final byte ANIM_3 = 3;
   static final byte ANIM_4 = 4;
   static final byte FACE_0 = 0;
   static final byte FACE_1 = 1;
   /**
    * Screen point where the selected cell is placed; gridDrawX and gridDrawY ease toward it.
    */
   static int gridOriginX;
   static int gridOriginY;
   static byte selectedTag;
   static int gridDrawX;
   static int gridDrawY;
   // fill and border of a thumbnail cell: other, the current stage, the selected tag
   static int[][] colorTable = {{5917242, 10521710}, {3960380, 9231500}, {7232040, 16768120}};
   /**
    * Frames left before the next cursor step while steering is held; handleAction sets 1 so the
    * first step comes on the next frame.
    */
   static byte moveCooldown = 1;
   /**
    * Steering direction from handleAction: 0 none, 1 up, 2 down, 3 left, 4 right. It stays set
    * until clearAction.
    */
   static int steerState;
   /**
    * Door-like effect rows {state, x, y, frame} used by updateEffects; loaded only on stages 78 to
    * 80.
    */
   static short[][] spriteStates;
   static boolean touchActive;

   /**
    * Level 0 maps to 0, 1 to 1000 and 2 to 2000; any other level, negative ones included, maps to
    * DEPTH_MAX (20000).
    */
   public static short depthForLevel(int level) {
      switch(level) {
      case 0:
         return DEPTH_NONE;
      case 1:
         return DEPTH_FLOOR;
      case 2:
         return DEPTH_LOW;
      default:
         return DEPTH_MAX;
      }
   }

   /**
    * Writes the screen size and the engine into static fields, so the most recently constructed
    * scene decides them for all drawing code, and resets the view to the origin.
    */
   public MapScene(GameEngine engine, int width, int height) {
      this.startRow = 5;
      this.maxDrops = 20;
      this.textOffsets = new byte[]{-27, -22, -17, -12, -7, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -7, -12, -17, -22, -27};
      screenWidth = width;
      screenHeight = height;
      setViewOrigin(0, 0);
      game = engine;
   }

   /**
    * Empties the sprite queue and drops the tile arrays before asking for garbage collection;
    * render then skips all tile, decoration and weather drawing until loadMap fills tileData
    * again.
    */
   public void clearCache() {
      drawQueue.removeAllElements();
      tileData = null;
      tileFlags = null;
      tileNames = null;
      System.gc();
   }

   /**
    * Each config slot is a script reference resolved against the Clock scene tables: 0 stage id, 1
    * title, 2 map name, 3 resource key, 4 style, 5 target mode, 6 enemy groups, 7 tags.
    */
   public void applyConfig(short[] config) {
      stageId = (byte) Script.getInt(config[0], Clock.sceneStrings, Clock.sceneInts);
      this.mapTitle = Script.getString(config[1], Clock.sceneStrings);
      this.mapName = Script.getString(config[2], Clock.sceneStrings);
      this.resourceKey = Script.getString(config[3], Clock.sceneStrings);
      sceneStyle = (short) Script.getInt(config[4], Clock.sceneStrings, Clock.sceneInts);
      byte targetMode = (byte) Script.getInt(config[5], Clock.sceneStrings, Clock.sceneInts);
      String enemyText = Script.getString(config[6], Clock.sceneStrings);
      this.parseEnemyList(enemyText);
      // A scene with no enemies (literal "null") forces target mode 0 before
      // BattleScene.rollTargetMode reads it.
      if("null".equals(enemyText)) {
         targetMode = 0;
      }

      BattleScene.rollTargetMode(targetMode);
      // Tags use the same "null" convention; otherwise they are split on commas, so "2,5" gives
      // {"2", "5"}.
      if(Script.getString(config[7], Clock.sceneStrings).equals("null")) {
         this.tagList = null;
      } else {
         this.tagList = Script.split(Script.getString(config[7], Clock.sceneStrings), ",");
      }

   }

   /**
    * Splits groups on ';' and ids on ','. For example "3,4;7" gives {{3, 4}, {7}}. An id that
    * Short.parseShort cannot read throws NumberFormatException out of applyConfig.
    */
   private void parseEnemyList(String text) {
      if("null".equals(text)) {
         this.enemyList = null;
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

   /**
    * Setup order matters: initBuffer runs before the map loads because it may set the tile size to
    * 16, and loadMap then replaces it with the file's values. decorList must be reloaded before
    * showItemNames, which reads it. Weather is seeded last because some initializers use viewX,
    * viewY and mapDims.
    */
   public void initScene() {
      // loadStep values 21 to 26 record how far setup got.
      GameEngine.loadStep = 21;
      this.initBuffer();
      // Stage 75 and stage 77 (outside canvas state 14) draw their own panels in render, so their
      // images are loaded here.
      if(game.currentStage == 75) {
         RenderCache.ensureImagesLoaded(1, GameEngine.resourceList(125));
      }

      GameEngine.loadStep = 22;
      if(game.currentStage == 77 && GameCanvas.currentState != 14) {
         RenderCache.ensureImagesLoaded(1, GameEngine.resourceList(124));
      }

      GameEngine.loadStep = 23;
      decorList = null;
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
      // Door effects exist only on stages 78 to 80; elsewhere spriteStates is cleared so
      // updateEffects does nothing.
      if(game.currentStage < 78 || game.currentStage > 80) {
         spriteStates = null;
      } else {
         this.loadEffects();
      }

   }

   /**
    * Clears the old list first, then loads the deck.pak entry keyed by this scene's resource key
    * into decorList.
    */
   void loadDeckPak() {
      decorList = null;
      decorList = PakLoader.loadEntryGrid("/data/deck.pak", this.resourceKey);
   }

   /**
    * Loads the map and its tile images, then derives the pixel size. For example, 40 columns of 16
    * pixels give mapPixelWidth 640.
    */
   void updateMapSize() {
      this.loadMap(this.mapName);
      GameEngine.loadStep = 37;
      RenderCache.loadTileImages(tileNames);
      GameEngine.loadStep = 38;
      mapPixelWidth = mapDims[0] * tileWidth;
      mapPixelHeight = mapDims[1] * tileHeight;
   }

   /**
    * The map name doubles as a numeric marker, so a name that is not a short number throws
    * NumberFormatException before any reading starts.
    */
   public void loadMap(String name) {
      DataInputStream in = RenderCache.openResource("/data/map.pak");
      PakLoader.tileMarker = Short.parseShort(name);
      GameEngine.loadStep = 31;
      GameEngine.loadStep = 32;
      int offset = PakLoader.seekEntry(in, name);
      GameEngine.loadStep = 33;

      try {
         // When seekEntry finds no entry (offset -1), the stream is closed and the tile arrays
         // keep their previous contents.
         if(offset == -1) {
            in.close();
            return;
         }

         // File layout: an unsigned layer count, then per layer unsigned columns and rows, signed
         // tile width and height, columns*rows cell bytes, a short tile count, and per tile a
         // length-prefixed name and a short of flags.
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
            // For example 40 columns by 23 rows gives 920 cell bytes, read in one readFully call.
            int cellCount = mapDims[0] * mapDims[1];
            tileData[layer] = new byte[cellCount];
            in.readFully(tileData[layer]);
            short tileCount = in.readShort();
            tileNames[layer] = new String[tileCount];
            tileFlags[layer] = new short[tileCount];

            for(int tile = 0; tile < tileCount; ++tile) {
               // The name length byte is read signed, so each tile name must be at most 127 bytes.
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

   /**
    * The tile background is drawn at once onto g; the upper tile layers, borders, decorations,
    * icon, weather and door effects are only queued, so their final order comes from RenderCache's
    * depth sorting.
    */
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

   /**
    * frameCounter % 8 / 4 is 0 for four frames and 1 for the next four. It picks the source frame
    * (times 24 or 32 pixels) and nudges positions by one pixel. For example, frame 13 gives 1, so
    * source x is 24.
    */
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
      // The extra image appears only while script event 16 is set to 1.
      if(Script.events[16] == 1) {
         RenderCache.queueImage(1, 5, x + 240, y + 76, (byte)4, (byte)0, 1000);
      }

   }

   /**
    * frameCounter % 24 / 6 goes through phases 0, 1, 2 and 3, which become bob offsets 0, 1, 2, 1.
    * Alternate images add or subtract bob, so neighbours move in opposite directions.
    */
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

   /**
    * Prepares the arrays and counters that drawWeatherEffect needs for the chosen weather. Cases
    * 4, 5, 8 and 12 need no setup, and case 17 falls through into that empty group after its own
    * setup.
    */
   static void setWeather(byte weather) {
      weatherId = weather;
      System.out.println(new StringBuffer().append("weatherId====").append(weatherId).toString());
      switch(weather) {
      case 1:
         effectTick = 0;
         clearSprites();
         break;
      case 2:
         // Rain start positions come from the current view, so setWeather should run after the
         // view is placed.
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
      // Resetting snowTick to 0 and clearing the arrays makes the next drawSnowfall call rebuild
      // all twenty flakes.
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

   /**
    * Effects are queued at depth 4500 or 5000 and screen-wide overlays at 5000. Weather 11 and
    * unknown values draw nothing here.
    */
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
         // Flash weathers first let maybeFlash start a flash and then let drawFlashOverlay play
         // it, so a new flash is visible in the same frame.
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

   /**
    * Places each cloud somewhere from 20 pixels left of the view to 250 pixels right of it,
    * anywhere within the first 240 pixels down.
    */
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

   /**
    * Covers a fixed 640 by 360 area from the view origin whatever screenWidth is, at DEPTH_EFFECT.
    */
   void drawDim() {
      RenderCache.queuePixels(viewX, viewY, 640, 360, -2006765308, DEPTH_EFFECT);
   }

   /**
    * frameCounter % 10 / 2 is 0 only on the first two of every ten frames, so the first colour
    * shows briefly and the second holds for the other eight.
    */
   static void drawFog() {
      RenderCache.queuePixels(viewX, viewY, 640, 360, GameCanvas.frameCounter % 10 / 2 == 0?-2013265920:-1879048192, DEPTH_EFFECT);
   }

   /**
    * Spreads particles over the whole map in pixels; the x range stops one tile short of the right
    * edge.
    */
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

   /**
    * Unlike initParticles, positions are relative to the current view: x from 20 pixels left to
    * 250 right, y down to 330 below the view top.
    */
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

   /**
    * Dims the view first, then jitters each particle by up to one pixel per call and draws only
    * those with x above 20.
    */
   static void drawParticles(int layer) {
      RenderCache.queuePixels(viewX, viewY, 640, 360, -2013265920, DEPTH_EFFECT);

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

   /**
    * A roll of 10 or less gives frame type 0, and higher rolls give roll % 10, so 11 gives 1. Most
    * birds therefore share the first frame set.
    */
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

   /**
    * Each call draws a bird, drifts it left by up to 2 pixels, then moves it by birdSize
    * vertically and by half of that the other way horizontally. For example, birdSize -2 moves it
    * up 2 and right 1. Once y + birdSize reaches birdLimitY, the bird respawns 340 pixels below
    * the view top with a new limit above the view.
    */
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

   /**
    * Same movement as updateBirds, but respawned birds get a limit 180 pixels below the view top,
    * so they rise only part of the way before recycling.
    */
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

   /**
    * Fish start at the view's top edge with a fall step of 10 to 20 pixels and a splash height up
    * to 480 pixels below the view.
    */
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

   /**
    * Plays sound 2 once every 150 frames while fish are shown. Each fish falls by fishSize and
    * moves left by half of it; for example, size 14 moves 14 down and 7 left. Reaching fishLimitY
    * draws a splash and respawns the fish.
    */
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

   /**
    * Kind 5 draws two single pixels and the lower half of a small arc (start angle 180, sweep 180)
    * in white; kinds 1 and 2 draw nothing.
    */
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

   /**
    * Four bell pairs move in opposite directions around y. For example, at swingStep 10 one image
    * sits at y + 10 and its partner at y - 5.
    */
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
      if(flashTimer >= 4) {
         ;
      }

   }

   /**
    * Fires at most once per 100 frames, setting a flash that lasts 3 to 5 frames.
    */
   static void maybeFlash(int layer) {
      if(GameCanvas.frameCounter % 100 == flashPhase) {
         flashTimer = RenderCache.randomBetween(3, 5);
      }

   }

   /**
    * The timer is decremented before drawing, and its parity then picks one of two overlay
    * colours, so the flash flickers. For example, a timer of 4 draws the second colour at 3 and
    * the first at 2. A timer of 0 draws nothing.
    */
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

   /**
    * The first call after effectTick is reset builds the sprite table. Each call moves the first
    * two sprites right by 5 pixels, and any sprite more than 10 pixels past the right edge of a
    * 640 pixel view goes back to the left.
    */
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

   /**
    * Moves only the first sprite, at 4 pixels per call, but checks the first two for the
    * right-edge reset; reset sprites go through resetSprite.
    */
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

   /**
    * Five sprites move 3 pixels per call and go back to the left side after passing the right edge
    * of a 640 pixel view.
    */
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

   /**
    * Same motion as drawLeaves, but drawn 165 pixels lower and reset through resetSprite, whose y
    * range is narrower.
    */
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

   /**
    * Puts the sprite between 770 and 280 pixels left of the view, between 20 above and 97 below
    * its top.
    */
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

   /**
    * Always allocates five rows. After placeSpriteAtEdge, each sprite is pushed right by spreadX
    * times 3 to 25 and down by spreadY times 2 to 25. For example, spreadX 7 shifts it 21 to 175
    * pixels, which scatters the first wave.
    */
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

   /**
    * Places the sprite between 770 and 130 pixels left of the view and anywhere within its 360
    * pixel height, so it scrolls in from the left.
    */
   void placeSpriteAtEdge(int index) {
      byte side = (byte)RenderCache.randomBetween(0, 1);
      sprites[index][0] = viewX - RenderCache.randomBetween(0, 640) - 130;
      sprites[index][1] = viewY + RenderCache.randomBetween(0, 360);
   }

   /**
    * setWeather also sets effectTick to 0 together with this, so the next drawing call rebuilds
    * the table.
    */
   static void clearSprites() {
      sprites = null;
   }

   /**
    * Each flake drifts right by 0 to speedX and down by 1 to speedY pixels per call, with a random
    * 6 by 5 frame. Flakes past the right edge plus 10, or below the view bottom, are re-placed.
    */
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

   /**
    * After the base placement, each flake is pushed further right by speedX times 5 to 20 and down
    * by speedY times 5 to 25, so the first frame is not a straight line of flakes.
    */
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

   /**
    * Half the flakes start in a strip up to 45 pixels above the view and the other half in a strip
    * up to 80 pixels left of it.
    */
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
      snowPos = null;
      snowSpeed = null;
   }

   /**
    * The depth is the icon's bottom row (iconY + 31), so it sorts against other y-based depths.
    * frameCounter % 6 / 2 steps through three 17 pixel frames.
    */
   private void drawIcon() {
      if(activeIcon != -1 && stageId == activeIcon) {
         RenderCache.queueImageRegion(7, 2, iconX + 1, iconY, GameCanvas.frameCounter % 6 / 2 * 17, 0, 17, 32, (byte)2, (byte)0, iconY + 31);
      }
   }

   /**
    * All five values are cast to short, so coordinates outside the short range wrap.
    */
   static void queueSprite(int kind, int x, int y, int transform, int id) {
      drawQueue.addElement(new short[]{(short)kind, (short)x, (short)y, (short)transform, (short)id});
   }

   /**
    * Loads the images a queued sprite kind needs; kind 0 also resets phaseStep and kind 1 loads
    * nothing.
    */
   static void loadSpriteImages(int kind) {
      switch(kind) {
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

   /**
    * Walks backwards so removing an entry does not shift entries still to be visited. Only entries
    * at lower indices than the first removal are checked for the same kind. If nothing is removed,
    * removedKind stays -1 and that value reaches removeImage. For example, with [kind 2 id 5, kind
    * 2 id 7], removing id 7 sees kind 2 at index 0 and keeps the image.
    */
   static void removeQueuedSprites(int id) {
      int count = drawQueue.size();
      short removedKind = -1;
      boolean kindUnused = true;

      for(int i = count - 1; i >= 0; --i) {
         short[] entry = (short[])drawQueue.elementAt(i);
         if(entry[0] == removedKind) {
            kindUnused = false;
         }

         if(entry[4] == id) {
            drawQueue.removeElementAt(i);
            removedKind = entry[0];
         }
      }

      if(kindUnused) {
         spriteState = 0;
         RenderCache.removeImage(1, removedKind);
      }

   }

   /**
    * Kind 0 fills the view and draws a background image. Kind 2 draws a 240 by 127 region at the
    * entry's view-relative offset at depth 3000, plus a 54 by 55 overlay at 3001 chosen by
    * spriteState.
    */
   void drawQueuedSprites() {
      int count = drawQueue.size();

      for(int i = 0; i < count; ++i) {
         short[] entry = (short[])drawQueue.elementAt(i);
         switch(entry[0]) {
         case 0:
            this.drawBackground();
            break;
         case 1:
         default:
            break;
         case 2:
            RenderCache.queueImageRegion(1, 5, viewX + entry[1], viewY + entry[2], 0, 0, 240, 127, (byte)0, (byte)entry[3], 3000);
            if(spriteState == 1) {
               RenderCache.queueImageRegion(1, 5, viewX + entry[1] + 59, viewY + entry[2] + 45, 240, 0, 54, 55, (byte)0, (byte)entry[3], 3001);
            }

            if(spriteState == 2) {
               RenderCache.queueImageRegion(1, 5, viewX + entry[1] + 59, viewY + entry[2] + 45, 240, 55, 54, 55, (byte)0, (byte)entry[3], 3001);
            }
         }
      }

   }

   /**
    * Black view-sized fill and a centred image, both at depth 10500.
    */
   void drawBackground() {
      RenderCache.queueRect(viewX, viewY, 640, 360, true, (byte)0, 0, 10500);
      RenderCache.queueImage(1, 0, viewX + 100, viewY + 90, (byte)0, (byte)0, 10500);
   }

   /**
    * Each call moves the image one pixel further left of x, stopping at 60 pixels.
    */
   void slideIn(int x, int y) {
      RenderCache.queueImage(1, 1, x - this.slideCount, y, (byte)0, (byte)0, 0);
      ++this.slideCount;
      if(this.slideCount >= 60) {
         this.slideCount = 60;
      }

   }

   void resetEffects() {
      this.effectList = new int[][]{};
   }

   /**
    * Kind 0 alternates two frames in place. Kind 1 moves 5 to 8 pixels left or right (facing 0
    * goes left) and 6 to 10 pixels up per call. The frame counter wraps at the end of its table,
    * and a kind 2 entry becomes kind 0 after one full pass. The source x is frame times 20, and
    * facing 1 mirrors the image.
    */
   void drawEffects(int x, int y) {
      byte[] frames = null;

      for(int i = 0; i < this.effectList.length; ++i) {
         switch(this.effectList[i][2]) {
         case 0:
            frames = new byte[]{0, 0, 1, 1};
            break;
         case 1:
            frames = new byte[]{2, 2, 3, 3};
            if(this.effectList[i][3] == 0) {
               this.effectList[i][0] -= RenderCache.randomBetween(5, 8);
            } else {
               this.effectList[i][0] += RenderCache.randomBetween(5, 8);
            }

            this.effectList[i][1] -= RenderCache.randomBetween(6, 10);
            break;
         case 2:
            frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[][] path = new byte[][]{};
            this.effectList[i][0] += path[0][this.effectList[i][4]];
            this.effectList[i][1] += path[1][this.effectList[i][4]];
         }

         RenderCache.queueImageRegion(1, 2, x + this.effectList[i][0] - 10, y + this.effectList[i][1], frames[this.effectList[i][4]] * 20, 0, 20, 14, (byte)2, this.effectList[i][3] == 0?(byte)0:(byte)1, 0);
         ++this.effectList[i][4];
         if(this.effectList[i][4] >= frames.length) {
            if(this.effectList[i][2] == 2) {
               this.effectList[i][2] = 0;
            }

            this.effectList[i][4] = 0;
         }
      }

   }

   /**
    * Plays a 12-step sequence once, holding each of frames 0, 1 and 2 for two calls, twice over;
    * after that it draws nothing until frameIndex is reset elsewhere.
    */
   void drawAnimFrame(int x, int y) {
      byte[] frames = new byte[]{0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2};
      if(this.frameIndex >= frames.length) {
         return;
      }

      RenderCache.queueImageRegion(1, 3, x, y, frames[this.frameIndex] * 43, 0, 43, 83, (byte)2, (byte)0, 0);
      ++this.frameIndex;
   }

   /**
    * Fills a fixed 640 by 360 area with black, whatever the screen size.
    */
   public void clearScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 640, 360);
   }

   void markEnded() {
      this.ended = true;
   }

   /**
    * Shown only while Clock.showTitle is set and script events 0 to 2 are all 1; otherwise
    * textIndex returns to 0 so the banner slides in again later.
    */
   void drawTextBanner(int x, int y) {
      if(!Clock.showTitle) {
         return;
      }

      for(int i = 0; i < 3; ++i) {
         if(Script.events[i] != 1) {
            this.textIndex = 0;
            return;
         }
      }

      // The plate width is half the title width plus 30, capped at 150. For example, 8 characters
      // with charWidth 12 give 78. The length is cast to byte first.
      int width = Math.min((byte)this.mapTitle.length() * GameCanvas.charWidth / 2 + 30, 150);
      // The same region is drawn twice, once unflipped and once mirrored about x + 320, to form a
      // symmetric plate behind the centred title.
      RenderCache.queueImageRegion(9, 42, x + 320, y + 2 + this.textOffsets[this.textIndex], 0, 0, width, 25, (byte)6, (byte)0, DEPTH_UI);
      RenderCache.queueImageRegion(9, 42, x + 320, y + 2 + this.textOffsets[this.textIndex], 0, 0, width, 25, (byte)0, (byte)1, DEPTH_UI);
      RenderCache.queueString(this.mapTitle, x + 320, y + 4 + 10 + this.textOffsets[this.textIndex], (byte)4, 16777215, DEPTH_UI);
      ++this.textIndex;
      // After the last offset the index stays at 26, whose offset of -27 matches the starting
      // position, so the banner rests there until reset.
      if(this.textIndex >= this.textOffsets.length) {
         this.textIndex = 26;
      }

   }

   /**
    * Maps smaller than the screen are centred, and the side margins are blacked out at depth 1111.
    * For example, a 480 pixel wide map on a 640 pixel screen gets 80 pixel bars on each side.
    */
   public void drawMapBorders() {
      if(game.currentStage != 75) {
         this.drawDecorations();
      }

      int width = mapDims[0] * tileWidth;
      int height = mapDims[1] * tileHeight;
      int marginX = (screenWidth - width) / 2;
      int marginY = (screenHeight - height) / 2;
      if(marginX > 0) {
         RenderCache.queueRect(viewX, viewY, marginX, screenHeight, true, (byte)0, 0, 1111);
         RenderCache.queueRect(viewX + width + marginX, viewY, marginX, screenHeight, true, (byte)0, 0, 1111);
      }

      if(marginY > 0) {
         RenderCache.queueRect(viewX, viewY, screenWidth, marginY, true, (byte)0, 0, 1111);
         RenderCache.queueRect(viewX, viewY + height + marginY, screenWidth, marginY, true, (byte)0, 0, 1111);
      }

   }

   /**
    * Linear search for the first row whose id matches; -1 when none does or itemTable is empty.
    */
   int findItemIndex(int id) {
      for(int i = 0; i < itemTable.length; ++i) {
         if(itemTable[i][0] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Clips drawing to the centred map rectangle, then queues each decoration whose id is in
    * itemTable, at its row's offsets. The depth follows the row's mode: -1 gives 2, 0 gives y +
    * 1000 so it sorts by y, 1 gives 3000, and other modes use the raw y. The switch below keys on
    * the item's table row, not its id.
    */
   public void drawDecorations() {
      if(decorList == null) {
         System.out.println("没有装饰物数据");
      } else {
         RenderCache.setClipRect(viewX + (640 - mapPixelWidth) / 2, viewY + (360 - mapPixelHeight) / 2, mapPixelWidth, mapPixelHeight, 2);

         for(int i = 0; i < decorList.length; ++i) {
            short itemId = decorList[i][0];
            short x = decorList[i][1];
            short y = decorList[i][2];
            byte transform = (byte)decorList[i][3];
            int item = this.findItemIndex(itemId);
            if(item != -1) {
               short offsetX = itemTable[item][3];
               short offsetY = itemTable[item][4];
               short imageId = itemTable[item][1];
               short layerMode = itemTable[item][2];
               short depth = y;
               switch(layerMode) {
               case -1:
                  depth = 2;
                  break;
               case 0:
                  depth = (short)(y + 1000);
                  break;
               case 1:
                  depth = 3000;
               }

               // On stage 23, while event 17 is set, row 5 is drawn with the row 36 behaviour.
               if(item == 5 && Script.events[17] == 1 && game.currentStage == 23) {
                  item = 36;
               }

               int[][] intFrames;
               byte[] jitter;
               byte[][] framesA;
               byte[][] framesB;
               byte[][] framesC;
               switch(item) {
               case 5:
                  // While event 9 is set on stage 23, this item gets depth -10000 instead of its
                  // usual one.
                  if(Script.events[9] == 1 && game.currentStage == 23) {
                     RenderCache.queueImage(2, 5, x + offsetX, y + offsetY, (byte)2, transform, -10000);
                     break;
                  }

                  RenderCache.queueImage(2, 5, x + offsetX, y + offsetY, (byte)2, transform, depth);
                  break;
               case 6:
                  framesA = new byte[][]{};
                  RenderCache.queueImageRegion(2, 6, x + offsetX, y + offsetY, 0, 0, 46, 57, (byte)2, transform, depth);
                  RenderCache.queueImageBytes(2, 6, x + offsetX + 17, y + offsetY - 15, framesA[GameCanvas.frameCounter % 8 / 4], (byte)2, transform, depth);
                  break;
               case 7:
                  framesA = new byte[][]{};
                  framesB = new byte[][]{};
                  framesC = new byte[][]{};
                  RenderCache.queueImageRegion(2, 7, x + offsetX, y + offsetY, 0, 0, 21, 36, (byte)2, transform, depth);
                  RenderCache.queueImageRegion(2, 7, x + offsetX + 21, y + offsetY, 0, 0, 21, 36, (byte)2, (byte)1, depth);
                  if(GameCanvas.frameCounter % 12 / 3 == 0) {
                     RenderCache.queueImageRegion(2, 7, x + offsetX + 15, y + offsetY - 32, 9, 38, 12, 4, (byte)2, transform, depth);
                  }

                  RenderCache.queueImageBytes(2, 7, x + offsetX + 13, y + offsetY - 34, framesA[GameCanvas.frameCounter % 12 / 4], (byte)2, (byte)1, depth);
                  RenderCache.queueImageBytes(2, 7, x + offsetX + 18, y + offsetY - 34, framesB[GameCanvas.frameCounter % 12 / 4], (byte)2, (byte)1, depth);
                  RenderCache.queueImageBytes(2, 7, x + offsetX + 23, y + offsetY - 34, framesC[GameCanvas.frameCounter % 12 / 4], (byte)2, (byte)1, depth);
                  break;
               case 8:
                  // frameCounter % 24 / 6 gives four six-frame phases: phase 1 draws the pair 4
                  // pixels lower over the widest shadow (40 by 10), phase 3 draws it highest over
                  // the narrowest (30 by 7), and the other phases use the middle values.
                  if(GameCanvas.frameCounter % 24 / 6 == 1) {
                     RenderCache.queueArc(x + offsetX + 6 + 13, y + offsetY + 6 + 7, 40, 10, 0, 360, true, (byte)2, 8882303, depth);
                     RenderCache.queueImage(2, 8, x + offsetX, y + offsetY - 16 + 4, (byte)2, (byte)0, 1000 + y + 42);
                     RenderCache.queueImage(2, 8, x + offsetX + 40, y + offsetY - 16 + 4, (byte)2, (byte)1, 1000 + y + 42);
                  } else if(GameCanvas.frameCounter % 24 / 6 == 3) {
                     RenderCache.queueArc(x + offsetX + 24, y + offsetY + 6 + 7, 30, 7, 0, 360, true, (byte)2, 8882303, depth);
                     RenderCache.queueImage(2, 8, x + offsetX, y + offsetY - 16, (byte)2, (byte)0, 1000 + y + 42);
                     RenderCache.queueImage(2, 8, x + offsetX + 40, y + offsetY - 16, (byte)2, (byte)1, 1000 + y + 42);
                  } else {
                     RenderCache.queueArc(x + offsetX + 22, y + offsetY + 6 + 7, 35, 8, 0, 360, true, (byte)2, 8882303, depth);
                     RenderCache.queueImage(2, 8, x + offsetX, y + offsetY - 16 + 2, (byte)2, (byte)0, 1000 + y + 42);
                     RenderCache.queueImage(2, 8, x + offsetX + 40, y + offsetY - 16 + 2, (byte)2, (byte)1, 1000 + y + 42);
                  }
                  break;
               case 10:
                  // Three 16 pixel frames, each held two frames, taken from a 65 pixel tall strip.
                  RenderCache.queueImageRegion(2, 10, x + offsetX, y + offsetY - 10, GameCanvas.frameCounter % 6 / 2 * 16, 0, 16, 65, (byte)2, transform, depth);
                  break;
               case 11:
                  framesA = new byte[][]{};
                  framesB = new byte[][]{};
                  RenderCache.queueImageRegion(2, 11, x + offsetX, y + offsetY, 0, 0, 30, 44, (byte)2, transform, depth);
                  RenderCache.queueImageBytes(2, 11, x + offsetX + 11, y + offsetY - 18, framesA[GameCanvas.frameCounter % 8 / 4], (byte)2, transform, depth);
                  RenderCache.queueImageBytes(2, 11, x + offsetX + 12, y + offsetY - 13, framesB[GameCanvas.frameCounter % 8 / 4], (byte)2, transform, depth);
                  break;
               case 12:
                  RenderCache.queueImage(2, 12, x + offsetX, y + offsetY, (byte)2, transform, 2);
                  break;
               case 13:
                  // Same four-phase bob as case 8, but 3 pixels each way; the shadow shrinks as
                  // the image rises.
                  if(GameCanvas.frameCounter % 16 / 4 == 1) {
                     RenderCache.queueImage(2, 13, x + offsetX, y + offsetY - 10 + 3, (byte)2, transform, depth);
                     RenderCache.queueArc(x + offsetX + 9, y + offsetY + 4, 15, 8, 0, 360, true, (byte)2, 8882303, depth);
                  } else if(GameCanvas.frameCounter % 16 / 4 == 3) {
                     RenderCache.queueImage(2, 13, x + offsetX, y + offsetY - 10 - 3, (byte)2, transform, depth);
                     RenderCache.queueArc(x + offsetX + 10, y + offsetY + 3, 13, 6, 0, 360, true, (byte)2, 8882303, depth);
                  } else {
                     RenderCache.queueImage(2, 13, x + offsetX, y + offsetY - 10, (byte)2, transform, depth);
                     RenderCache.queueArc(x + offsetX + 9, y + offsetY + 4, 14, 7, 0, 360, true, (byte)2, 8882303, depth);
                  }
                  break;
               default:
                  if(imageId == 87) {
                     // Phases 0 and 2 rest, phase 1 drops the image 2 pixels and phase 3 raises it
                     // 2.
                     if(GameCanvas.frameCounter % 24 / 6 != 0 && GameCanvas.frameCounter % 24 / 6 != 2) {
                        if(GameCanvas.frameCounter % 24 / 6 == 1) {
                           RenderCache.queueImage(2, 87, x + offsetX, y + offsetY + 2, (byte)2, (byte)0, depth);
                        } else {
                           RenderCache.queueImage(2, 87, x + offsetX, y + offsetY - 2, (byte)2, (byte)0, depth);
                        }
                     } else {
                        RenderCache.queueImage(2, 87, x + offsetX, y + offsetY, (byte)2, (byte)0, depth);
                     }
                  } else {
                     // Rows not listed draw their image with the usual depth, except the stage 23
                     // and event 9 overrides that push images 5 and 36 to fixed depths.
                     if(imageId == 5 && Script.events[9] == 1 && game.currentStage == 23) {
                        depth = -10000;
                     }

                     if(imageId == 36 && Script.events[9] != 1) {
                        depth = -100;
                     }

                     RenderCache.queueImage(2, imageId, x + offsetX, y + offsetY, (byte)2, transform, depth);
                  }
                  break;
               case 23:
                  framesA = new byte[][]{};
                  RenderCache.queueImageBytes(2, 23, x + offsetX, y + offsetY + (GameCanvas.frameCounter % 12 < 6?-2:2), framesA[0], (byte)2, transform, depth);
                  if(GameCanvas.frameCounter % 12 < 6) {
                     RenderCache.queueImageBytes(2, 23, x + offsetX + 6, y + offsetY + 5, framesA[2], (byte)2, transform, depth);
                  } else {
                     RenderCache.queueImageBytes(2, 23, x + offsetX + 5, y + offsetY + 6, framesA[1], (byte)2, transform, depth);
                  }
                  break;
               case 28:
                  framesA = new byte[][]{};
                  int frame = (GameCanvas.frameCounter + i * 3) % 40 / 5;
                  if(frame < 4) {
                     RenderCache.queueImageBytes(2, 28, x + offsetX, y + offsetY, framesA[frame], (byte)2, transform, depth);
                  } else {
                     RenderCache.queueImageBytes(2, 28, x + offsetX, y + offsetY, framesA[0], (byte)2, transform, depth);
                  }
                  break;
               case 32:
                  // Three frames taken at a 17 pixel stride but 16 pixels wide.
                  RenderCache.queueImageRegion(2, 32, x + offsetX, y + offsetY, GameCanvas.frameCounter % 6 / 2 * 17, 0, 16, 49, (byte)2, transform, depth);
                  break;
               case 35:
                  // Drawn only while event 17 is set.
                  if(Script.events[17] == 1) {
                     RenderCache.queueImage(2, 35, x + offsetX, y + offsetY, (byte)2, transform, depth);
                  }
                  break;
               case 36:
                  // Before event 17 is set the image sits at depth -10000. Afterwards it moves 30
                  // pixels left and 54 down and is drawn at depth 200.
                  if(Script.events[17] == 0) {
                     RenderCache.queueImage(2, 36, x + offsetX, y + offsetY, (byte)2, transform, -10000);
                  } else {
                     RenderCache.queueImage(2, 36, x + offsetX - 30, y + offsetY + 54, (byte)2, transform, 200);
                  }
                  break;
               case 37:
                  framesA = new byte[][]{};
                  int blink = (GameCanvas.frameCounter + i * 3) % 40 / 4;
                  if(blink < 4) {
                     RenderCache.queueImageBytes(2, 37, x + offsetX, y + offsetY, framesA[blink], (byte)2, transform, 200);
                  }
                  break;
               case 39:
                  // Alternates a one-pixel bob with the source row (0 or 27) every four frames,
                  // and is drawn 14 above its y-based depth.
                  RenderCache.queueImageRegion(2, 39, x + offsetX, y + offsetY + (GameCanvas.frameCounter % 8 < 4?-1:1), 0, GameCanvas.frameCounter % 8 / 4 * 27, 12, 26, (byte)2, transform, depth + 14);
                  break;
               case 41:
                  RenderCache.queueImage(2, 41, x + offsetX, y + offsetY, (byte)2, transform, 200);
                  break;
               case 45:
                  // Three 28 pixel frames, each held four frames.
                  RenderCache.queueImageRegion(2, 45, x + offsetX, y + offsetY, GameCanvas.frameCounter % 12 / 4 * 28, 0, 28, 54, (byte)2, transform, depth);
                  break;
               case 51:
                  intFrames = new int[][]{};
                  jitter = new byte[]{};
                  RenderCache.queueImageInts(2, 51, x + offsetX, y + offsetY, intFrames[0], (byte)2, (byte)0, depth);
                  RenderCache.queueImageInts(2, 51, x + offsetX + 29, y + offsetY, intFrames[0], (byte)2, (byte)1, depth);
                  RenderCache.queueImageInts(2, 51, x + offsetX + 16, y + offsetY - 33, intFrames[GameCanvas.frameCounter % 12 / 6 + 1], (byte)2, (byte)0, depth);
                  RenderCache.queueImageInts(2, 51, x + offsetX + 18 + jitter[GameCanvas.frameCounter % 15 / 5], y + offsetY - 40, intFrames[GameCanvas.frameCounter % 15 / 5 + 3], (byte)2, (byte)0, depth);
                  RenderCache.queueImageInts(2, 51, x + offsetX + 24, y + offsetY - 36, intFrames[GameCanvas.frameCounter % 15 / 5 + 6], (byte)2, (byte)0, depth);
                  RenderCache.queueImageInts(2, 51, x + offsetX + 28 + jitter[GameCanvas.frameCounter % 15 / 5], y + offsetY - 44, intFrames[GameCanvas.frameCounter % 15 / 5 + 9], (byte)2, (byte)0, depth);
                  RenderCache.queueImageInts(2, 51, x + offsetX + 34 + jitter[GameCanvas.frameCounter % 15 / 5], y + offsetY - 38, intFrames[GameCanvas.frameCounter % 15 / 5 + 12], (byte)2, (byte)0, depth);
                  break;
               case 52:
                  RenderCache.queueImageRegion(2, 52, x + offsetX, y + offsetY, GameCanvas.frameCounter % 15 / 5 * 20, 0, 20, 46, (byte)2, transform, depth);
                  break;
               case 61:
                  RenderCache.queueImageRegion(2, 61, x + offsetX, y + offsetY, GameCanvas.frameCounter % 12 / 4 * 19, 0, 19, 48, (byte)2, transform, depth);
                  break;
               case 64:
                  framesA = new byte[][]{};
                  RenderCache.queueImageRegion(2, 64, x + offsetX, y + offsetY, 0, 0, 68, 73, (byte)2, transform, depth);
                  RenderCache.queueImageRegion(2, 64, x + offsetX + 68, y + offsetY, 0, 0, 68, 73, (byte)2, (byte)1, depth);
                  RenderCache.queueImageBytes(2, 64, x + offsetX + 39, y + offsetY - 5, framesA[GameCanvas.frameCounter % 6 / 2], (byte)2, transform, depth);
                  break;
               case 65:
                  framesA = new byte[][]{};
                  framesB = new byte[][]{};
                  byte[] dxB = new byte[]{};
                  byte[] dyB = new byte[]{};
                  byte[] dxA = new byte[]{};
                  byte[] dyA = new byte[]{};
                  RenderCache.queueImageRegion(2, 65, x + offsetX + 20 + 6, y + offsetY - 15, 0, 0, 49, 34, (byte)4, transform, depth);

                  for(int j = 0; j < 6; ++j) {
                     RenderCache.queueImageBytes(2, 65, x + offsetX + 20 - 18 + dxB[j], y + offsetY - 17 - 15 + dyB[j], framesB[GameCanvas.frameCounter % 18 / 6], (byte)0, transform, depth);
                     RenderCache.queueImageBytes(2, 65, x + offsetX + 20 - 18 + dxA[j], y + offsetY - 17 - 15 + dyA[j], framesA[GameCanvas.frameCounter % 18 / 6], (byte)0, transform, depth);
                  }
                  break;
               case 67:
                  // Over a 33-frame cycle, frames 0 to 7 raise the image one pixel and 17 to 24
                  // lower it one pixel; the rest of the cycle it sits at its base offset.
                  if(GameCanvas.frameCounter % 33 < 8) {
                     RenderCache.queueImage(2, 67, x + offsetX, y + offsetY - 1, (byte)2, transform, depth + 14);
                  } else if(GameCanvas.frameCounter % 33 > 16 && GameCanvas.frameCounter % 33 < 25) {
                     RenderCache.queueImage(2, 67, x + offsetX, y + offsetY + 1, (byte)2, transform, depth + 14);
                  } else {
                     RenderCache.queueImage(2, 67, x + offsetX, y + offsetY, (byte)2, transform, depth + 14);
                  }
                  break;
               case 68:
                  // Drawn as two copies, the second mirrored and 70 pixels to the right; the row's
                  // transform is ignored.
                  RenderCache.queueImage(2, 68, x + offsetX, y + offsetY, (byte)2, (byte)0, depth);
                  RenderCache.queueImage(2, 68, x + offsetX + 70, y + offsetY, (byte)2, (byte)1, depth);
                  break;
               case 75:
                  RenderCache.queueImageBytes(2, 75, x + offsetX, y + offsetY, (new byte[][]{})[GameCanvas.frameCounter % 24 / 4], (byte)2, transform, depth + 14);
                  break;
               case 70:
                  framesA = new byte[][]{};
                  RenderCache.queueImageRegion(2, 70, x + offsetX, y + offsetY, 0, 0, 69, 94, (byte)2, transform, depth);
                  if(GameCanvas.frameCounter % 8 / 4 == 0) {
                     if(transform == 1) {
                        RenderCache.queueImageBytes(2, 70, x + offsetX + 34, y + offsetY - 58, framesA[0], (byte)4, transform, depth);
                     } else {
                        RenderCache.queueImageBytes(2, 70, x + offsetX + 34, y + offsetY - 58, framesA[0], (byte)4, transform, depth);
                     }
                  } else if(transform == 1) {
                     RenderCache.queueImageBytes(2, 70, x + offsetX + 33, y + offsetY - 57, framesA[1], (byte)4, transform, depth);
                  } else {
                     RenderCache.queueImageBytes(2, 70, x + offsetX + 36, y + offsetY - 57, framesA[1], (byte)4, transform, depth);
                  }
                  break;
               case 74:
                  framesA = new byte[][]{};
                  framesB = new byte[][]{};
                  RenderCache.queueImageBytes(2, 74, x + offsetX + 15, y + offsetY - 27, framesA[0], (byte)4, transform, depth);
                  if(transform == 1) {
                     if(GameCanvas.frameCounter % 24 / 6 == 0) {
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 3, y + offsetY - 45, framesA[1], (byte)4, transform, depth);
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 2, y + offsetY - 34, framesB[1], (byte)4, transform, depth);
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 2, y + offsetY - 22, framesA[3], (byte)4, transform, depth);
                     } else if(GameCanvas.frameCounter % 24 / 6 != 1 && GameCanvas.frameCounter % 24 / 6 != 3) {
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 4, y + offsetY - 45, framesA[1], (byte)4, (byte)0, depth);
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 5, y + offsetY - 34, framesB[1], (byte)4, (byte)0, depth);
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 5, y + offsetY - 22, framesA[3], (byte)4, (byte)0, depth);
                     } else {
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 4, y + offsetY - 45, framesA[2], (byte)4, transform, depth);
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 3, y + offsetY - 34, framesB[0], (byte)4, transform, depth);
                        RenderCache.queueImageBytes(2, 74, x + offsetX + 4, y + offsetY - 22, framesA[4], (byte)4, transform, depth);
                     }
                  } else if(GameCanvas.frameCounter % 24 / 6 == 0) {
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 25, y + offsetY - 45, framesA[1], (byte)4, (byte)1, depth);
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 24, y + offsetY - 34, framesB[1], (byte)4, (byte)1, depth);
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 24, y + offsetY - 22, framesA[3], (byte)4, (byte)1, depth);
                  } else if(GameCanvas.frameCounter % 24 / 6 != 1 && GameCanvas.frameCounter % 24 / 6 != 3) {
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 26, y + offsetY - 45, framesA[1], (byte)4, transform, depth);
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 27, y + offsetY - 34, framesB[1], (byte)4, transform, depth);
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 27, y + offsetY - 22, framesA[3], (byte)4, transform, depth);
                  } else {
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 26, y + offsetY - 45, framesA[2], (byte)4, transform, depth);
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 26, y + offsetY - 34, framesB[0], (byte)4, transform, depth);
                     RenderCache.queueImageBytes(2, 74, x + offsetX + 26, y + offsetY - 22, framesA[4], (byte)4, transform, depth);
                  }
                  break;
               case 76:
                  framesA = new byte[][]{};
                  framesB = new byte[][]{};
                  RenderCache.queueImageRegion(2, 76, x + offsetX, y + offsetY, 0, 0, 32, 46, (byte)2, transform, depth);
                  RenderCache.queueImageBytes(2, 76, x + offsetX + 10, y + offsetY - 21, framesA[GameCanvas.frameCounter % 12 / 4], (byte)2, transform, depth);
                  RenderCache.queueImageBytes(2, 76, x + offsetX + 4, y + offsetY - 2, framesB[GameCanvas.frameCounter % 12 / 4], (byte)2, transform, depth);
                  break;
               case 77:
                  RenderCache.queueImageRegion(2, 77, x + offsetX, y + offsetY, GameCanvas.frameCounter % 8 / 2 * 15, 0, 15, 29, (byte)2, transform, depth);
                  break;
               case 81:
                  // Each decoration's phase is offset by i * 13. A sparkle shows only for phase
                  // values 0 to 4, so it is visible 10 frames out of every 34. Even i keep the
                  // row's transform and odd i are mirrored.
                  int sparkle = (GameCanvas.frameCounter / 2 + i * 13) % 17;
                  if(sparkle < 5) {
                     RenderCache.queueImageGrid(2, 81, x + offsetX, y + offsetY, 1, 5, 0, sparkle, (byte)2, i * 3 % 2 == 0?transform:(byte)1, depth);
                  }
                  break;
               case 82:
                  framesA = new byte[][]{};
                  RenderCache.queueImageBytes(2, 82, x + offsetX, y + offsetY, framesA[(GameCanvas.frameCounter + i * 6) / 2 % 12 < 5?(GameCanvas.frameCounter + i * 6) / 2 % 12:4], (byte)4, transform, depth);
                  break;
               case 83:
                  // Two 36 pixel frames, each held three frames, at 32 below the row's depth.
                  RenderCache.queueImageRegion(2, 83, x + offsetX, y + offsetY, GameCanvas.frameCounter % 6 / 3 * 36, 0, 36, 36, (byte)2, transform, depth - 32);
                  break;
               case 84:
                  RenderCache.queueImage(2, 84, x + offsetX, y + offsetY, (byte)2, (byte)0, depth);
                  // A mirrored copy is drawn 115 pixels to the right, as case 68 does with 70.
                  RenderCache.queueImage(2, 84, x + offsetX + 115, y + offsetY, (byte)2, (byte)1, depth);
               }
            }
         }

         // Restores a full 640 by 360 clip at the view origin after the map-sized clip set above.
         RenderCache.setClipRect(viewX, viewY, 640, 360, 3000);
      }
   }

   /**
    * Collects each distinct image id used by the loaded decorations, as a decimal string, and
    * loads those images into RenderCache group 2. Vector.contains compares with equals, so each id
    * is loaded once. itemTable must already be filled.
    */
   void showItemNames() {
      if(decorList != null) {
         Vector names = new Vector();

         for(int i = 0; i < decorList.length; ++i) {
            int item = this.findItemIndex(decorList[i][0]);
            if(item >= 0) {
               String name = new StringBuffer().append(itemTable[item][1]).append("").toString();
               if(!names.contains(name)) {
                  names.addElement(name);
               }
            }
         }

         String[] nameArray = new String[names.size()];
         names.copyInto(nameArray);
         RenderCache.loadNamedImages(2, nameArray);
      }
   }

   /**
    * Sets the view corner directly, without clamping to the map.
    */
   public static void setViewOrigin(int x, int y) {
      viewX = x;
      viewY = y;
   }

   /**
    * Jumps the view so (x, y) sits at centerX, centerY, then clamps it inside the map. A map
    * smaller than the screen gets a negative origin that centres it. For example, a 480 pixel map
    * on a 640 pixel screen gives viewX -80.
    */
   public void centerViewOn(int x, int y) {
      viewX = (short)(x - this.centerX);
      viewX = (short)Math.max(viewX, 0);
      if(mapPixelWidth >= screenWidth) {
         viewX = (short)Math.min(viewX, mapPixelWidth - screenWidth);
      } else {
         viewX = (mapPixelWidth - screenWidth) / 2;
      }

      viewY = (short)(y - this.centerY);
      viewY = (short)Math.max(viewY, 0);
      if(mapPixelHeight >= screenHeight) {
         viewY = (short)Math.min(viewY, mapPixelHeight - screenHeight);
      } else {
         viewY = (mapPixelHeight - screenHeight) / 2;
      }

   }

   /**
    * Moves each axis at most scrollSpeed pixels per call and snaps once the remainder fits. For
    * example, a 35 pixel gap at speed 10 takes steps of 10, 10, 10 and then 5. The result is
    * clamped the same way as in centerViewOn.
    */
   public void followTarget(int x, int y) {
      if(Math.abs(x - viewX - this.centerX) > scrollSpeed) {
         if(x - viewX - this.centerX >= scrollSpeed) {
            viewX += scrollSpeed;
         } else {
            viewX -= scrollSpeed;
         }
      } else {
         viewX = (short)(x - this.centerX);
      }

      viewX = (short)Math.max(viewX, 0);
      int width = mapDims[0] * tileWidth;
      if(width >= screenWidth) {
         viewX = (short)Math.min(viewX, width - screenWidth);
      } else {
         viewX = (width - screenWidth) / 2;
      }

      if(Math.abs(y - viewY - this.centerY) > scrollSpeed) {
         if(y - viewY - this.centerY >= scrollSpeed) {
            viewY += scrollSpeed;
         } else {
            viewY -= scrollSpeed;
         }
      } else {
         viewY = (short)(y - this.centerY);
      }

      viewY = (short)Math.max(viewY, 0);
      int height = mapDims[1] * tileHeight;
      if(height >= screenHeight) {
         viewY = (short)Math.min(viewY, height - screenHeight);
      } else {
         viewY = (height - screenHeight) / 2;
      }

      // The pending listener fires only when the view has reached the clamped target, so a caller
      // can wait for the camera to arrive.
      if(pendingTap && this.isViewCentered(x, y)) {
         pendingTap = false;
         this.notifyListener();
      }

   }

   /**
    * Computes the clamped view position that followTarget would settle at, without moving the
    * view, and reports whether the current view already equals it.
    */
   public boolean isViewCentered(int x, int y) {
      short clampedX = (short)Math.max((short)(x - this.centerX), 0);
      int width = mapDims[0] * tileWidth;
      int targetX;
      if(width >= screenWidth) {
         targetX = (short)Math.min(clampedX, width - screenWidth);
      } else {
         targetX = (short)(width - screenWidth) / 2;
      }

      short clampedY = (short)Math.max((short)(y - this.centerY), 0);
      int height = mapDims[1] * tileHeight;
      int targetY;
      if(height > screenHeight) {
         targetY = (short)Math.min(clampedY, mapDims[1] * tileHeight - screenHeight);
      } else {
         targetY = (height - screenHeight) / 2;
      }

      return viewX == targetX && viewY == targetY;
   }

   public void setListener(EventScript script, short arg) {
      this.listener = script;
      this.listenerArg = arg;
   }

   /**
    * Notifies once: the listener is cleared after loading its string, so later calls do nothing
    * until setListener is called again.
    */
   public void notifyListener() {
      if(this.listener != null) {
         this.listener.loadString(this.listenerArg);
         this.listener = null;
      }

   }

   /**
    * Checks the pixel bounds first. Then, for each layer, an empty cell blocks only on the base
    * layer, and any tile present must pass canPass. For example, a base tile whose flags lack bit
    * 15 makes the point unreachable.
    */
   public boolean canMoveTo(int x, int y) {
      if(x >= 0 && x <= mapDims[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapDims[1] * tileHeight) {
         for(int layer = 0; layer < layerCount; ++layer) {
            if(tileAt(x, y, layer) == -1) {
               if(layer == 0) {
                  return false;
               }
            } else if(!this.canPass(x, y, layer)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * An empty cell is never passable; otherwise the result is whether RenderCache.hasBit reports
    * bit 15 set in the tile's flag word.
    */
   public boolean canPass(int x, int y, int layer) {
      return tileAt(x, y, layer) == -1?false:RenderCache.hasBit(tileFlags[layer][tileIndex(tileAt(x, y, layer))], (byte)15);
   }

   public boolean isBlocked(int x, int y) {
      return x > 0 && x > mapDims[0] * tileHeight - tileHeight && y < tileHeight - 1 && y > mapDims[1] * tileHeight && tileAt(x, y, 0) == -1 && tileAt(x, y, 1) == -1?true:x >= 0 && x <= mapDims[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapDims[1] * tileHeight;
   }

   // Layers are stored column by column: index = column * rows + row.
   public static byte tileAt(int x, int y, int layer) {
      // For example, with 16 pixel tiles and 23 rows, pixel (40, 70) is column 2, row 4, so the
      // index is 2 * 23 + 4 = 50.
      int index = x / tileWidth * mapDims[1] + y / tileHeight;
      // Only the upper end of the layer number is checked; indexes outside the layer's array give
      // -1, the same as an empty cell.
      if(layer >= tileData.length) {
         return -1;
      } else {
         if(index >= 0 && index < tileData[layer].length) {
            return tileData[layer][index];
         } else {
            return -1;
         }
      }
   }

   // A tile byte holds the image index in its low 6 bits and the flip mode in the top 2 bits.
   public static int tileVariant(int tile) {
      return tile >> 6 & 3;
   }

   /**
    * Shifting left 1 and right 7 isolates bit 6, the low bit of the flip field; for example, tile
    * 64 gives 1 and tile 63 gives 0.
    */
   public static int tileFlagBit(int tile) {
      return tile << 1 >> 7 & 1;
   }

   /**
    * An empty cell (-1) masks to 63, so callers test for -1 before treating the result as an image
    * index.
    */
   public static int tileIndex(int tile) {
      return tile & 63;
   }

   /**
    * Turns a signed byte into 0 to 255; for example -56 becomes 200.
    */
   static int toUnsigned(byte value) {
      int result = value;
      if(value < 0) {
         result = value + 256;
      }

      return result;
   }

   /**
    * Returns the index of the first decoration whose item hit box intersects the given rectangle
    * moved one pixel down; items with zero width or height never match.
    */
   public int findDecorAt(int x, int y, int w, int h) {
      if(decorList == null) {
         return -1;
      } else {
         for(int i = 0; i < decorList.length; ++i) {
            int item = this.findItemIndex(decorList[i][0]);
            if(item != -1) {
               short width = itemTable[item][5];
               short height = itemTable[item][6];
               if(width != 0 && height != 0 && RenderCache.rectIntersects(x, y + 1, w, h, decorList[i][1], decorList[i][2], width, height)) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Same 6-bit mask as tileIndex; drawTiles uses it to build the image key.
    */
   public static int tileCode(int tile) {
      return tile & 63;
   }

   public int tileCodeAt(int x, int y, int layer) {
      return tileCode(tileAt(x, y, layer));
   }

   /**
    * Returns -1 for an empty cell, otherwise 1 to 7 for the highest flag bit set from 14 down to
    * 8, or 0 if none is set. For example, flags with bits 12 and 9 both set give 3.
    */
   private int tileKind(int tile, int layer) {
      return tile == -1?-1:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)14)?1:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)13)?2:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)12)?3:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)11)?4:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)10)?5:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)9)?6:(RenderCache.hasBit(tileFlags[layer][tileIndex(tile)], (byte)8)?7:0)))))));
   }

   /**
    * drawTiles has already painted all layers into the back buffer; here the tiles in layers 1 and
    * up whose kind is not 0 are queued again with depths, so they sort against sprites. The scan
    * covers the visible cells plus two extra columns and rows.
    */
   public void drawTileLayer(Graphics g) {
      int firstCell = viewX / tileWidth * mapDims[1] + viewY / tileHeight;
      int cols = screenWidth / tileWidth + 2;
      int rows = screenHeight / tileHeight + 2;

      for(int col = 0; col < cols; ++col) {
         int colStart = firstCell + col * mapDims[1];

         for(int cell = colStart; cell < colStart + rows; ++cell) {
            if(cell < tileData[0].length && cell >= 0) {
               int x = cell / mapDims[1] * tileHeight;
               int y = cell % mapDims[1] * tileWidth;

               for(int layer = 1; layer < layerCount; ++layer) {
                  int image = tileIndex(tileData[layer][cell]);
                  int kind = this.tileKind(tileData[layer][cell], layer);
                  int depth;
                  // Kind 1 sits at fixed depth 3000, kind 2 at y + 1032, and kinds 3 to 7 at y +
                  // 1000 plus 16 to 80. For example, a kind 4 tile at y 160 gets 1192.
                  switch(kind) {
                  case 1:
                     depth = 3000;
                     break;
                  case 2:
                     depth = y + 1000 + 32;
                     break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     depth = y + 1000 + 16 * (kind - 2);
                     break;
                  default:
                     continue;
                  }

                  RenderCache.queueImageRegion(RenderCache.dirCount + layer, image, x, y, 0, 0, tileWidth, tileHeight, (byte)0, (byte)tileVariant(tileData[layer][cell]), depth);
               }
            }
         }
      }

   }

   /**
    * Rounds the buffer up to whole groups of four tiles plus one extra group. For example, a 640
    * by 360 screen gives (40 / 4 + 1) * 64 = 704 by (23 / 4 + 1) * 64 = 384. Setting bufferDirty
    * makes the next drawViewport repaint everything.
    */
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

   /**
    * Positions the whole buffer so that source point (srcX, srcY) lands on (destX, destY),
    * clipping to the w by h target; anchor 20 is TOP | LEFT.
    */
   void blitBuffer(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
      g.setClip(destX, destY, w, h);
      g.drawImage(this.backBuffer, destX - srcX, destY - srcY, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   // The back buffer wraps around; only newly exposed tile columns and rows are redrawn.
   void drawViewport(Graphics g, int x, int y) {
      // Tile columns and rows covered by the view. For example, viewX 100 with 16 pixel tiles on a
      // 640 pixel screen gives columns 6 to 46.
      int firstCol = x / tileWidth;
      int lastCol = firstCol + (screenWidth + tileWidth - 1) / tileWidth;
      int firstRow = y / tileHeight;
      int lastRow = firstRow + (screenHeight + tileHeight - 1) / tileHeight;
      if(this.bufferDirty) {
         this.bufferDirty = false;
         this.drawTiles(this.bufferGraphics, firstCol, firstRow, lastCol, lastRow);
         this.cacheTileX = firstCol;
         this.cacheTileY = firstRow;
         this.cacheEndX = lastCol;
         this.cacheEndY = lastRow;
      }

      int from;
      int to;
      // After a scroll only the new strip is drawn. Moving right from column 6 to 7 repaints
      // column 47, just past the old cacheEndX.
      if(this.cacheTileX != firstCol) {
         if(this.cacheTileX < firstCol) {
            from = this.cacheEndX + 1;
            to = lastCol;
         } else {
            from = firstCol;
            to = this.cacheTileX - 1;
         }

         this.drawTiles(this.bufferGraphics, from, firstRow, to, lastRow);
         this.cacheTileX = firstCol;
         this.cacheEndX = lastCol;
      }

      if(this.cacheTileY != firstRow) {
         if(this.cacheTileY < firstRow) {
            from = this.cacheEndY + 1;
            to = lastRow;
         } else {
            from = firstRow;
            to = this.cacheTileY - 1;
         }

         this.drawTiles(this.bufferGraphics, firstCol, from, lastCol, to);
         this.cacheTileY = firstRow;
         this.cacheEndY = lastRow;
      }

      // Converts view coordinates into positions in the wrapping buffer. If the visible area
      // crosses the buffer's right or bottom edge, it is copied in two or four pieces.
      from = x % this.bufferW;
      to = y % this.bufferH;
      int endX = (x + screenWidth) % this.bufferW;
      int endY = (y + screenHeight) % this.bufferH;
      // For example, with bufferW 704, x = 500 and a 640 pixel screen: endX = 1140 % 704 = 436,
      // which is less than 500, so 204 columns come from 500 onwards and the remaining 436 from 0.
      if(endX > from) {
         if(endY > to) {
            this.blitBuffer(g, from, to, screenWidth, screenHeight, 0, 0);
         } else {
            this.blitBuffer(g, from, to, screenWidth, screenHeight - endY, 0, 0);
            this.blitBuffer(g, from, 0, screenWidth, endY, 0, screenHeight - endY);
         }
      } else if(endY > to) {
         this.blitBuffer(g, from, to, screenWidth - endX, screenHeight, 0, 0);
         this.blitBuffer(g, 0, to, endX, screenHeight, screenWidth - endX, 0);
      } else {
         this.blitBuffer(g, from, to, screenWidth - endX, screenHeight - endY, 0, 0);
         this.blitBuffer(g, from, 0, screenWidth - endX, endY, 0, screenHeight - endY);
         this.blitBuffer(g, 0, to, endX, screenHeight - endY, screenWidth - endX, 0);
         this.blitBuffer(g, 0, 0, endX, endY, screenWidth - endX, screenHeight - endY);
      }

   }

   /**
    * Starts at the buffer position where firstCol and firstRow wrap to and advances one tile at a
    * time, wrapping at the buffer edge. Each cell paints every layer under a per-tile clip, using
    * image key (dirCount + layer) * 1000 + code.
    */
   void drawTiles(Graphics g, int firstCol, int firstRow, int lastCol, int lastRow) {
      int bufY = firstRow * tileHeight % this.bufferH;

      for(int row = firstRow; row <= lastRow; ++row) {
         int bufX = firstCol * tileWidth % this.bufferW;

         for(int col = firstCol; col <= lastCol; ++col) {
            for(int layer = 0; layer < layerCount; ++layer) {
               byte tile = tileAt(col * tileWidth, row * tileHeight, layer);
               int code = tileCode(tile);
               int variant = tileVariant(tile);
               if(tile != -1) {
                  g.setClip(bufX, bufY, tileWidth, tileHeight);
                  RenderCache.drawImageRegion(g, (RenderCache.dirCount + layer) * 1000 + code, bufX, bufY, 0, 0, tileWidth, tileHeight, (byte)0, variant);
                  g.setClip(0, 0, this.bufferW, this.bufferH);
               } else if(layer == 0) {
                  g.setClip(bufX, bufY, tileWidth, tileHeight);
                  g.setColor(0);
                  if(game.currentStage >= 0 && game.currentStage <= 20 || game.currentStage == 57 || game.currentStage == 67 || game.currentStage == 68 || (game.currentStage == 79 | game.currentStage == 78) || game.currentStage == 80) {
                     RenderCache.drawImageRegion(g, 9082, bufX, bufY, bufX % 64, bufY % 64, tileWidth, tileHeight, (byte)0, 0);
                  } else {
                     g.fillRect(bufX, bufY, tileWidth, tileHeight);
                  }

                  g.setClip(0, 0, this.bufferW, this.bufferH);
               }
            }

            bufX += tileWidth;
            if(bufX >= this.bufferW) {
               bufX -= this.bufferW;
            }
         }

         bufY += tileHeight;
         if(bufY >= this.bufferH) {
            bufY -= this.bufferH;
         }
      }

   }

   /**
    * Layout: a short count, then per entry a short-length UTF-8 list of comma-separated tag
    * numbers, a short-length UTF-8 name, and five info bytes. Any exception prints a message and
    * leaves the arrays partly filled.
    */
   static void loadThumbnails(DataInputStream in) {
      try {
         short count = in.readShort();
         thumbInfo = new byte[count][5];
         thumbNames = new String[count];
         thumbTags = new byte[count][];

         for(int i = 0; i < thumbInfo.length; ++i) {
            byte[] tagBytes = new byte[in.readShort()];
            in.readFully(tagBytes);
            String[] tags = Script.split(new String(tagBytes, "UTF-8"), ",");
            thumbTags[i] = new byte[tags.length];

            for(int j = 0; j < tags.length; ++j) {
               thumbTags[i][j] = (byte)Script.getInt(tags[j]);
            }

            byte[] nameBytes = new byte[in.readShort()];
            in.readFully(nameBytes);
            thumbNames[i] = new String(nameBytes, "UTF-8");
            thumbInfo[i][0] = in.readByte();
            thumbInfo[i][1] = in.readByte();
            thumbInfo[i][2] = in.readByte();
            thumbInfo[i][3] = in.readByte();
            thumbInfo[i][4] = in.readByte();
         }

      } catch (Exception e) {
         System.out.println("thumbnailData  error!");
      }
   }

   /**
    * Draws nothing until initGrid has built a grid. Draw order is background at 0, cells at 1000,
    * then the header and footer at 3000.
    */
   public static void drawPanels() {
      if(grid != null) {
         drawPanelBackground(0);
         drawMenuFrame(1000);
         drawPanelHeader(3000);
         drawPanelDetails(3000);
      }
   }

   private static void drawPanelBackground(int layer) {
      RenderCache.queueRect(viewX, viewY, screenWidth, screenHeight, true, (byte)0, 3352094, layer);
   }

   /**
    * A 27 pixel bar across the top with a border and the centred caption.
    */
   private static void drawPanelHeader(int layer) {
      RenderCache.queueRect(viewX, viewY, screenWidth, 27, true, (byte)0, 5203829, layer);
      RenderCache.queueRect(viewX, viewY, screenWidth, 27, false, (byte)0, 0, layer);
      RenderCache.queueString(caption, viewX + screenWidth / 2, viewY + 12, (byte)4, 16777157, layer);
   }

   /**
    * Footer legend: two sample cells in the current-stage colours and the selected-tag colours,
    * each with its icon and label image, plus centred hint text.
    */
   private static void drawPanelDetails(int layer) {
      RenderCache.queueRect(viewX, viewY + screenHeight, screenWidth, 65, true, (byte)2, 5203829, layer);
      RenderCache.queueRect(viewX, viewY + screenHeight, screenWidth, 65, false, (byte)2, 0, layer);
      RenderCache.queueRect(viewX + 5, viewY + screenHeight - 60, 35, 35, true, (byte)0, colorTable[1][0], layer);
      RenderCache.queueRect(viewX + 5, viewY + screenHeight - 60, 35, 35, false, (byte)0, colorTable[1][1], layer);
      RenderCache.queueImageRegion(7, 20, viewX + 5 + 17 - 12, viewY + screenHeight - 60 + 17 + 12, 0, 0, 25, 25, (byte)2, (byte)0, layer);
      RenderCache.queueImageRegion(7, 20, viewX + 45, viewY + screenHeight - 60 + 17 + 6, 0, 25, 50, 12, (byte)2, (byte)0, layer);
      RenderCache.queueRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - 60, 35, 35, true, (byte)0, colorTable[2][0], layer);
      RenderCache.queueRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - 60, 35, 35, false, (byte)0, colorTable[2][1], layer);
      RenderCache.queueImageRegion(7, 20, viewX + screenWidth / 2 + 5 + 17 - 12, viewY + screenHeight - 60 + 17 + 12, 25, 0, 25, 25, (byte)2, (byte)0, layer);
      RenderCache.queueImageRegion(7, 20, viewX + screenWidth / 2 + 45, viewY + screenHeight - 60 + 17 + 6, 0, 37, 50, 12, (byte)2, (byte)0, layer);
      RenderCache.queueString("触摸屏幕查看", viewX + screenWidth / 2, viewY + screenHeight - 13, (byte)4, 16777215, layer);
      RenderCache.queueString("", viewX + screenWidth - 5, viewY + screenHeight - 5, (byte)8, 16777215, layer);
   }

   /**
    * The state chooses colours and a marker: 1 blinks its icon, on for 12 frames and off for 12; 2
    * shows a steady icon; 3 uses its own colours and a wider icon. The cell starts 40 pixels up
    * and left of (x, y) and measures 80 + 100 * size pixels, so size 1 gives 180.
    */
   private static void drawPortrait(int x, int y, int size, int layer, int thumb, int state) {
      int fill = colorTable[0][0];
      int border = colorTable[0][1];
      switch(state) {
      case 0:
      default:
         break;
      case 1:
         fill = colorTable[1][0];
         border = colorTable[1][1];
         if(GameCanvas.frameCounter % 24 / 12 == 0) {
            RenderCache.queueImageRegion(7, 20, x - 12, y + 40 - 2, 0, 0, 25, 25, (byte)2, (byte)0, 2000);
         }
         break;
      case 2:
         fill = colorTable[2][0];
         border = colorTable[2][1];
         RenderCache.queueImageRegion(7, 20, x - 12, y + 40 - 2, 25, 0, 25, 25, (byte)2, (byte)0, 2000);
         break;
      case 3:
         fill = 5505157;
         border = 13135356;
         RenderCache.queueImageRegion(7, 20, x - 25, y + 40 - 2, 0, 0, 50, 25, (byte)2, (byte)0, 2000);
      }

      byte baseW = 80;
      byte baseH = 80;
      int w = baseW + 80 * size + 20 * size;
      int h = baseH + 80 * size + 20 * size;
      RenderCache.queueRect(x - 40, y - 40, w, h, true, (byte)0, fill, layer);
      RenderCache.queueRect(x - 40, y - 40, w, h, false, (byte)0, border, layer);
      drawWrappedText(thumbNames[thumb], x, y - 10, border, layer);
      drawNeighborMarks(x, y, layer, thumb);
   }

   /**
    * Stacks the lines from GameCanvas.splitString one fontHeight apart, centred on x.
    */
   private static void drawWrappedText(String text, int x, int y, int color, int layer) {
      String[] lines = GameCanvas.splitString(text, 3);

      for(int i = 0; i < lines.length; ++i) {
         RenderCache.queueString(lines[i], x, y + i * GameCanvas.fontHeight, (byte)4, color, layer);
      }

   }

   /**
    * A 16 pixel bar with a bright centre line and darker lines on both sides; axis 0 is horizontal
    * and 1 is vertical.
    */
   private static void drawArrow(int x, int y, int axis, int layer) {
      switch(axis) {
      case 0:
         RenderCache.queueLine(x - 8, y, x + 8, y, (byte)0, 16768922, 0, layer);
         RenderCache.queueLine(x - 8, y + 1, x + 8, y + 1, (byte)0, 5652787, 0, layer);
         RenderCache.queueLine(x - 8, y - 1, x + 8, y - 1, (byte)0, 5652787, 0, layer);
         break;
      case 1:
         RenderCache.queueLine(x, y - 8, x, y + 8, (byte)0, 16768922, 0, layer);
         RenderCache.queueLine(x + 1, y - 8, x + 1, y + 8, (byte)0, 5652787, 0, layer);
         RenderCache.queueLine(x - 1, y - 8, x - 1, y + 8, (byte)0, 5652787, 0, layer);
      }

   }

   /**
    * Flags 1 to 4 put an arrow 50 pixels (half the 80 pixel cell plus a 10 pixel gap) above,
    * below, left or right of the centre.
    */
   private static void drawNeighborMarks(int x, int y, int layer, int thumb) {
      byte gapX = 10;
      byte gapY = 10;
      if(thumbInfo[thumb][1] == 1) {
         drawArrow(x, y - 40 - gapY, 1, layer);
      }

      if(thumbInfo[thumb][2] == 1) {
         drawArrow(x, y + 40 + gapY, 1, layer);
      }

      if(thumbInfo[thumb][3] == 1) {
         drawArrow(x - 40 - gapX, y, 0, layer);
      }

      if(thumbInfo[thumb][4] == 1) {
         drawArrow(x + 40 + gapX, y, 0, layer);
      }

   }

   /**
    * While steering is held, the cooldown counts down once per frame. When it reaches 0 the cursor
    * moves one cell, clamped to the grid, and waits 3 frames before the next step. The column
    * limit comes from the first row.
    */
   private static void drawMenuFrame(int layer) {
      byte step = 12;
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
               gridCol = (byte)(gridCol < grid[0].length - 1?gridCol + 1:gridCol);
            }

            moveCooldown = 3;
         }
      }

      byte cellW = 100;
      byte cellH = 100;
      int originX = viewX + gridOriginX;
      int originY = viewY + gridOriginY;
      int targetX = originX - gridCol * cellW;
      int targetY = originY - gridRow * cellH;
      // Ease the grid toward the selected cell.
      if(Math.abs(targetX - gridDrawX) > step) {
         gridDrawX += targetX > gridDrawX?step:-step;
      }

      if(Math.abs(targetY - gridDrawY) > step) {
         gridDrawY += targetY > gridDrawY?step:-step;
      }

      for(int row = 0; row < grid.length; ++row) {
         for(int col = 0; col < grid[row].length; ++col) {
            if(grid[row][col] != -1) {
               byte thumb = grid[row][col];
               byte size = thumbInfo[thumb][0];
               drawPortrait(gridDrawX + col * cellW, gridDrawY + row * cellH, size, layer, thumb, thumbStateFor(thumb));
            }
         }
      }

      // Style 1 draws connecting lines between fixed cell positions, given in 100 pixel cell units
      // from the grid's draw origin.
      switch(bgMode) {
      case 1:
         drawOutline(gridDrawX + 3 * cellW, gridDrawY + cellH + 40, gridDrawX + 3 * cellW, gridDrawY + 3 * cellH - 40, layer);
         drawOutline(gridDrawX + 2 * cellW, gridDrawY + 2 * cellH + 40, gridDrawX + 3 * cellW - 40, gridDrawY + 3 * cellH, layer);
         drawOutline(gridDrawX + 4 * cellW, gridDrawY + 2 * cellH + 40, gridDrawX + 3 * cellW + 40, gridDrawY + 3 * cellH, layer);
         drawOutline(gridDrawX + 3 * cellW + 40, gridDrawY + 4 * cellH + 40, gridDrawX + 4 * cellW, gridDrawY + 6 * cellH - 40, layer);
         break;
      default:
         break;
      }
   }

   /**
    * Scans the thumbnail's tags in order and the first tag matching stageId or selectedTag
    * decides. A tag equal to both gives 3, and a selected-tag match earlier in the list wins over
    * a later stage match.
    */
   private static byte thumbStateFor(int thumb) {
      if(thumb == -1) {
         return 0;
      } else {
         for(int i = 0; i < thumbTags[thumb].length; ++i) {
            if(thumbTags[thumb][i] == stageId && thumbTags[thumb][i] == selectedTag) {
               return 3;
            }

            if(thumbTags[thumb][i] == stageId) {
               return 1;
            }

            if(thumbTags[thumb][i] == selectedTag) {
               return 2;
            }
         }

         return 0;
      }
   }

   /**
    * Puts the cursor on the last cell in row-major order whose thumbnail is tagged with stageId,
    * then snaps the eased position to it so the grid does not slide in.
    */
   private static void syncCursorToPlayer() {
      if(grid != null) {
         for(int row = 0; row < grid.length; ++row) {
            for(int col = 0; col < grid[row].length; ++col) {
               byte thumb = grid[row][col];
               if(thumb != -1) {
                  for(int i = 0; i < thumbTags[thumb].length; ++i) {
                     if(thumbTags[thumb][i] == stageId) {
                        gridRow = (byte)row;
                        gridCol = (byte)col;
                     }
                  }
               }
            }
         }

         byte cellW = 100;
         byte cellH = 100;
         int originX = viewX + gridOriginX;
         int originY = viewY + gridOriginY;
         gridDrawX = originX - gridCol * cellW;
         gridDrawY = originY - gridRow * cellH;
      }
   }

   /**
    * Builds the grid for the current scene style. Styles with no case leave grid null, so
    * drawPanels draws nothing. Call this after applyConfig has set sceneStyle and stageId.
    */
   public static void initGrid() {
      grid = null;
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

      // Resets the cursor and the eased x; the chained assignment sets gridRow, gridCol and
      // gridDrawX to 0.
      gridDrawX = gridCol = gridRow = 0;
      gridDrawY = 0;
      gridOriginX = screenWidth / 2;
      gridOriginY = screenHeight / 2 - 30;
      syncCursorToPlayer();
   }

   /**
    * Button 1 sends -7. Otherwise the top quarter sends -1, the bottom quarter -2, and the left
    * and right thirds of the middle band -3 and -4. A touch in the centre of the middle band does
    * nothing.
    */
   public static void handleTouch(int x, int y) {
      if(RenderCache.containsPoint(GameCanvas.buttonRects[1], x, y)) {
         handleAction(-7);
      } else {
         int[] keys = new int[]{-1, -2, -3, -4};
         int[][] areas = new int[][]{{0, 0, screenWidth, screenHeight / 4}, {0, screenHeight / 4 * 3, screenWidth, screenHeight / 4}, {0, screenHeight / 4, screenWidth / 3, screenHeight / 2}, {screenWidth / 3 * 2, screenHeight / 4, screenWidth / 3, screenHeight / 2}};

         for(int i = 0; i < areas.length; ++i) {
            if(RenderCache.containsPoint(areas[i], x, y)) {
               handleAction(keys[i]);
            }
         }

      }
   }

   /**
    * -7 starts script (10, 7). Keys -1 to -4 set the steering direction and a cooldown of 1, so
    * drawMenuFrame moves the cursor on its next call. Steering continues until clearAction.
    */
   public static void handleAction(int key) {
      switch(key) {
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

   private static void drawOutline(int x1, int y1, int x2, int y2, int layer) {
      RenderCache.queueLine(x1, y1, x2, y2, (byte)0, 4124961, 1, layer);
   }

   /**
    * Loads door rows from a pak entry keyed by this scene's resource key; the first row value is
    * the state and starts as read.
    */
   void loadEffects() {
      spriteStates = null;
      spriteStates = PakLoader.loadEntryGrid("", this.resourceKey);
   }

   // Each entry: state, x, y, frame. States 0..3 are closed, opening, open, closing.
   void updateEffects() {
      if(spriteStates != null) {
         for(int i = 0; i < spriteStates.length; ++i) {
            switch(spriteStates[i][0]) {
            case 0:
               if(touchActive && this.isOverPlayer(i)) {
                  spriteStates[i][0] = 1;
                  spriteStates[i][3] = 0;
               }
               break;
            case 1:
               // Opening plays the 3 frames backwards (source column (2 - frame) * 32). It
               // advances unless a touch is active away from the player, then becomes open.
               // Touching away switches to closing and keeps the frame.
               RenderCache.queueImageRegion(7, 13, spriteStates[i][1], spriteStates[i][2], (2 - spriteStates[i][3]) * 32, 0, 32, 32, (byte)2, (byte)0, 1000);
               if(!touchActive || touchActive && this.isOverPlayer(i)) {
                  if(++spriteStates[i][3] >= 3) {
                     spriteStates[i][0] = 2;
                     spriteStates[i][3] = 0;
                  }
               }

               if(touchActive && !this.isOverPlayer(i)) {
                  spriteStates[i][0] = 3;
               }
               break;
            case 2:
               RenderCache.queueImageRegion(7, 14, spriteStates[i][1], spriteStates[i][2], spriteStates[i][3] % 3 * 32, 0, 32, 32, (byte)2, (byte)0, 1000);
               if(!touchActive || touchActive && this.isOverPlayer(i)) {
                  // The open loop counts toward 30000 and wraps to 0, staying inside short range;
                  // % 3 picks the frame.
                  spriteStates[i][3] = (short)(spriteStates[i][3] >= 30000?0:spriteStates[i][3] + 1);
               }

               if(touchActive && !this.isOverPlayer(i)) {
                  spriteStates[i][0] = 3;
                  spriteStates[i][3] = 0;
               }
               break;
            case 3:
               // Closing plays the frames forwards and returns to closed after three steps, unless
               // a touch over the player reopens it.
               RenderCache.queueImageRegion(7, 13, spriteStates[i][1], spriteStates[i][2], spriteStates[i][3] * 32, 0, 32, 32, (byte)2, (byte)0, 1000);
               if((!touchActive || touchActive && !this.isOverPlayer(i)) && ++spriteStates[i][3] >= 3) {
                  spriteStates[i][0] = 0;
                  spriteStates[i][3] = 0;
               }

               if(touchActive && this.isOverPlayer(i)) {
                  spriteStates[i][0] = 1;
               }
            }
         }

      }
   }

   /**
    * True when the point 8 right of and 8 above the current NPC's position lies strictly inside
    * the box from x - 32 to x + 64 and from y - 64 to y + 32. For example, a door at (100, 200)
    * accepts points with x in (68, 164) and y in (136, 232).
    */
   boolean isOverPlayer(int index) {
      return spriteStates[index][1] - 32 >= game.npcs[game.currentNpc].posX + 8 || spriteStates[index][1] + 64 <= game.npcs[game.currentNpc].posX + 8 || spriteStates[index][2] - 64 >= game.npcs[game.currentNpc].posY - 8 || spriteStates[index][2] + 32 <= game.npcs[game.currentNpc].posY - 8 ? false : true;
   }

   /**
    * Only open doors (state 2) count. The point must lie strictly inside the 32 by 32 box to the
    * right of and above the door's (x, y).
    */
   boolean hitsFlyer(int x, int y) {
      if(spriteStates == null) {
         return false;
      } else {
         for(int i = 0; i < spriteStates.length; ++i) {
            if(spriteStates[i][0] == 2 && spriteStates[i][1] < x && spriteStates[i][1] + 32 > x && spriteStates[i][2] - 32 < y && spriteStates[i][2] > y) {
               return true;
            }
         }

         return false;
      }
   }
}
