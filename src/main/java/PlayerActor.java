/**
 * Runs one map actor, player or NPC. It loads its setup from scene script data, turns key presses
 * and script commands into a requested action, and each tick moves its position, animation frame
 * and draw offsets forward. setNextAction only stages an action in nextActionState, and
 * updateMovement copies it into actionState when the actor stands on its anchor, so a walk always
 * ends on a whole tile. Walking claims the next tile through tryMove, which moves the anchor a
 * full tile ahead when canOccupy allows it; posX/posY then creep toward the anchor by stepSize
 * each time moveTimer runs out. Scripts register a one-shot callback with setFinishListener, and
 * notifyFinished fires it when a path, timed move, queued action, countdown or emote ends. draw
 * queues the body, emote, shadow and indicator into RenderCache, with depths keyed to posY, and
 * static fields hold a screen-shake and effect overlay shared by all actors.
 */
public class PlayerActor {
   public static final byte ACTION_TURN_BACK = -4;
   GameEngine game;
   /**
    * Reload value for moveTimer on the walk motions 3, 4 and 5, set through stepSpeedTable, so it
    * sets how many ticks pass between position steps.
    */
   int stepSpeed;
   /**
    * Divisor of MapScene.tileWidth that gives stepSize. It is reloaded from baseMoveDelay at each
    * anchor, or forced to 2 for the current NPC in touch mode.
    */
   int moveDelay;
   int baseMoveDelay;
   /**
    * Pixels moved per position step. For example, a 16-pixel tile with moveDelay 4 gives 4 pixels,
    * so one tile takes four steps.
    */
   int stepSize;
   /**
    * Facing used to pick the motion to draw. It is copied from inputDirection only at an anchor.
    */
   int currentDirection;
   int inputDirection;
   /**
    * Vertical draw offsets for action 14, one per tick, which make a hop that rises 8 pixels and
    * comes back down.
    */
   static byte[] arcOffsets = new byte[]{0, -4, -8, -4, 0};
   /**
    * Offsets for action 17, applied along the facing axis one per tick.
    */
   static byte[] wobbleOffsets = new byte[]{0, -1, -2, 0, 0, 0};
   /**
    * Tick index into arcOffsets or wobbleOffsets, shared by actions 14 and 17 and reset to 0 when
    * either one ends.
    */
   byte offsetStep;
   int pendingCounter;
   int posX;
   int posY;
   /**
    * Direction copied from direction at each anchor. It sets the step vector, so the actor can
    * move one way while facing another.
    */
   int lastDirection;
   int direction;
   /**
    * Rebuilt from zero on every updateMovement: the frame offsets, plus any hop or wobble, plus
    * the centred position.
    */
   int drawX;
   int drawY;
   short spriteWidth = 16;
   short spriteHeight = 16;
   int stepDX = 0;
   int stepDY = 0;
   byte actionState;
   byte nextActionState;
   byte animFrame;
   int actionFrame;
   /**
    * 1 makes the actor wander and 2 makes it patrol waypoints; updateBehavior ignores any other
    * value.
    */
   byte behavior;
   boolean enabledFlag;
   int index;
   String name;
   short spriteType;
   boolean visible = true;
   int effectType;
   /**
    * Ticks left before the next frame advance. applyAction reloads it only once it reaches 0 or
    * below.
    */
   byte moveTimer = 0;
   byte mirror;
   /**
    * Shared by followPath, the moveTo path, startPath and patrol, so starting one of these
    * replaces the points used by the others.
    */
   short[][] waypoints;
   /**
    * While above zero it makes the actor blink. countdownPeriod must be nonzero whenever this is
    * set, because update divides by it.
    */
   short countdownTicks;
   short countdownPeriod;
   public static final byte ACTION_WAIT = -1;
   public static final byte ACTION_MOVE = -2;
   public static final byte DIR_UP = 0;
   public static final byte DIR_RIGHT = 1;
   public static final byte DIR_DOWN = 2;
   public static final byte DIR_LEFT = 3;
   public static final byte ACTION_SPIN = 4;
   public static final byte ACTION_SHAKE = 5;
   public static final byte ACTION_SKILL_A = 6;
   public static final byte ACTION_SKILL_B = 7;
   public static final byte ACTION_SKILL_C = 8;
   public static final byte ACTION_SKILL_D = 9;
   public static final byte ACTION_MAGIC = 10;
   public static final byte ACTION_ITEM = 11;
   public static final byte ACTION_GUARD = 12;
   public static final byte ACTION_SPECIAL = 13;
   public static final byte ACTION_RETREAT = 14;
   public static final byte ACTION_CHARGE = 15;
   public static final byte ACTION_RESET = 16;
   public static final byte ACTION_FINISH = 17;
   public static final byte PHASE_IDLE = 0;
   public static final byte PHASE_FIRST = 1;
   public static final byte PHASE_SECOND = 2;
   public static final byte PHASE_THIRD = 3;
   public static final byte PHASE_FOURTH = 4;
   public static final byte PHASE_FIFTH = 5;
   public static final byte PHASE_SIXTH = 6;
   public static final byte TURN_NONE = 0;
   public static final byte TURN_LEFT = 1;
   public static final byte TURN_RIGHT = 2;
   public static final byte TURN_BACK = 3;
   static final int DEFAULT_STEP = 1;
   /**
    * Both counters start at 29, past the trigger values 20, 22 and 26 checked in draw, so the
    * take-off and landing steps fire only after resetIdle or resetTicks sets a counter to 0.
    */
   int idleCounter = 29;
   int ticks = 29;
   boolean interacting;
   boolean followingPath;
   private int frameCount;
   /**
    * Remembers the last mirroring chosen for sprite type 29, so its walk and idle poses stay
    * turned the same way.
    */
   private boolean reverseFlag;
   /**
    * Tile the actor is walking toward or resting on. anchorY is kept one less than posY at rest,
    * which is why atAnchor and getAnchorY add 1.
    */
   int anchorX;
   int anchorY;
   boolean atAnchor;
   static final byte MAX_LEVEL = 6;
   static final byte TILE_LIMIT = 10;
   /**
    * Set by moveTo so the walk case snaps to precomputed waypoints instead of stepping tile by
    * tile.
    */
   boolean moveToTarget;
   int pathIndex = 0;
   /**
    * When set, action 16 lets the actor keep moving even though its tile claim failed.
    */
   static boolean slideMode = false;
   /**
    * Frames of shake left. Zero stops it, and a negative value shakes without counting down.
    */
   static int shakeTicks = 0;
   boolean toggleState = true;
   byte changeTimer;
   byte waypointIndex;
   static boolean disabled = false;
   /**
    * Index of the actor that draw overlays with effect effectId, offset by
    * effectOffsetX/effectOffsetY; -1 matches none.
    */
   static int effectTargetIndex = -1;
   static int effectId;
   static int effectOffsetX;
   static int effectOffsetY;
   /**
    * Added to the draw depth of tile-row sprites. Set to 5000 at idleCounter 20 during take-off.
    */
   int overlayOffset = 0;
   static boolean drawEffectsFlag = false;
   /**
    * Read by drawCountdown. A positive value counts down to 0, and a negative one counts up to 0.
    */
   int countdownValue = 0;
   /**
    * Row of animationFrames being played as an emote, or a negative value for none.
    */
   int animationIndex = -1;
   int animationFrame;
   byte lastStep;
   byte[][] frameRowsA = new byte[][]{{0, 0, 21, 19}, {21, 0, 21, 19}, {42, 0, 21, 19}};
   byte[][] frameRowsB = new byte[][]{{0, 0, 33, 64}, {33, 0, 33, 64}, {66, 0, 33, 64}};
   byte[][] frameRowsC = new byte[][]{{0, 0, 48, 32}, {0, 32, 48, 32}, {0, 64, 48, 32}};
   /**
    * Each row is played entry by entry, one entry every two frames, and each entry is passed as
    * the frame number to queueTileRows.
    */
   static byte[][] animationFrames = new byte[][]{{0, 2, 34, 35, 36}, {0, 2, 19, 20}, {0, 2, 26, 27}, {0, 2, 17, 18}, {0, 2, 10, 11, 12, 13, 14}, {0, 2, 21, 22}, {0, 2, 23, 24, 25}, {0, 2, 6, 7}, {0, 2, 8, 9, 8, 9}, {0, 2, 15, 16}, {0, 2, 28, 29, 30, 31}, {0, 2, 37, 38, 39}, {0, 2, 40, 41}, {0, 2, 4, 5}};
   /**
    * 0 turns on the bobbing shadow image in drawShadow.
    */
   int overlayMode = -1;
   boolean indicatorVisible;
   byte indicatorFrame;
   /**
    * Result of the last tryMove. The walk case advances posX/posY only when it is true, so a
    * blocked actor walks in place.
    */
   boolean moveAccepted;
   private static final byte FLAG_ON = 1;
   /**
    * Last direction key. In the shown code it turns into a facing only in touch mode, through
    * chooseDirection in updateMovement.
    */
   byte keyDirection;
   /**
    * One-shot callback, cleared by notifyFinished after it runs once. callbackArg is the value
    * passed to its loadString.
    */
   EventScript finishListener;
   short callbackArg;
   /**
    * Tiles left in a timed move, decremented each time a tile is claimed at an anchor.
    */
   int moveRemaining;
   boolean pendingMove;
   /**
    * Set while a script-driven action runs. It blocks handleKey until the action ends and clears
    * it.
    */
   boolean actionQueued;
   int actionTimer;
   /**
    * Level 0 gives moveDelay 16, the slowest, and level 4 gives 1, which is a whole tile per step.
    */
   static byte[] speedTable = new byte[]{16, 8, 4, 2, 1};
   /**
    * Level 0 reloads the walk timer with 5 ticks per step, and level 4 with 1.
    */
   static byte[] stepSpeedTable = new byte[]{5, 4, 3, 2, 1};
   static int shakeActorIndex = -1;
   static int effectMagnitude = 2;

   public PlayerActor(GameEngine game, int index) {
      // The cast keeps the low 8 bits, so index must fit in a byte to match GameEngine.currentNpc
      // and effectTargetIndex.
      this.index = (byte)index;
      this.game = game;
   }

   /**
    * Each config entry is a script reference, resolved against the Clock scene tables. Entry 5 is
    * a sprite record of type, x, y, width, height and facing.
    */
   public void loadConfig(short[] config) {
      this.name = Script.getString(config[0], Clock.sceneStrings);
      this.visible = Script.getBoolean(config[1], Clock.sceneStrings);
      this.behavior = (byte)Script.getInt(config[2], Clock.sceneStrings, Clock.sceneInts);
      this.enabledFlag = Script.getBoolean(config[3], Clock.sceneStrings);
      this.effectType = Script.getInt(config[4], Clock.sceneStrings, Clock.sceneInts);
      short[] spriteInfo = Script.getShorts(config[5], Clock.sceneTable);
      this.spriteType = spriteInfo[0];
      this.posX = spriteInfo[1];
      // Shifts the stored y by the sprite height minus 16. For example, y 100 with height 32 gives
      // posY 84.
      this.posY = spriteInfo[2] - spriteInfo[4] + 16;
      this.spriteWidth = spriteInfo[3];
      this.spriteHeight = spriteInfo[4];
      short initialDirection = spriteInfo[5];
      this.direction = initialDirection;
      this.lastDirection = initialDirection;
      this.currentDirection = initialDirection;
      this.inputDirection = initialDirection;
      // Anchoring at the loaded position makes atAnchor true on the first tick, so the actor
      // starts at rest.
      this.resetHome();
      this.actionState = ACTION_WAIT;
      this.nextActionState = ACTION_WAIT;
      this.actionFrame = 0;
      this.moveTimer = 0;
      this.waypointIndex = 0;
      this.waypoints = null;
      this.moveDelay = 4;
      this.baseMoveDelay = 4;
      this.stepSpeed = 1;
   }

   public void resetHome() {
      this.anchorX = this.posX;
      // Sets anchorY to posY - 1 so that atAnchor's test posY == anchorY + 1 holds right away.
      this.anchorY = this.posY - 1;
   }

   public void handleKey(int keyCode) {
      // Keys are ignored while a path, a queued action or a timed move is running, so player input
      // cannot cut into script-driven motion.
      if (!this.followingPath && !this.actionQueued && !this.pendingMove) {
         // Negative codes are the device's arrow keys, and 48 to 57 are the ASCII digits 0 to 9.
         switch(keyCode) {
         // Direction keys and number keys 2/4/6/8 start walking.
         case -4:
         case 54:
            this.setNextAction(ACTION_MOVE);
            this.keyDirection = DIR_RIGHT;
            this.clearInteraction();
            break;
         case -3:
         case 52:
            this.setNextAction(ACTION_MOVE);
            this.keyDirection = DIR_LEFT;
            this.clearInteraction();
            break;
         case -2:
         case 56:
            this.setNextAction(ACTION_MOVE);
            this.keyDirection = DIR_DOWN;
            this.clearInteraction();
            break;
         case -1:
         case 50:
            this.setNextAction(ACTION_MOVE);
            this.keyDirection = DIR_UP;
            this.clearInteraction();
            break;
         // Key 0: take off into sword flight, or land when already flying.
         case 48:
            if (Script.events[16] == 1) {
               // Script event flags gate this. Flag 16 must be set, and with flag 33 set the
               // feature is refused while map layer 3 is active.
               if (Script.events[33] == 1 && MapLayer.isActive(3)) {
                  GameCanvas.showTip(new String[]{"御剑功能无法开启"});
                  return;
               }

               if (GameEngine.currentStage >= 78 && GameEngine.currentStage <= 81) {
                  GameCanvas.showTip(new String[]{"此地图无法御剑"});
                  return;
               }

               // Only sprite types 0 and 29 can use it, and only while waiting or in action 0.
               // Other cases only clear the interaction.
               if ((this.spriteType == 0 || this.spriteType == 29) && (this.actionState == ACTION_WAIT || this.actionState == 0)) {
                  // With bossActive set this is a landing. It needs the anchor tile free of
                  // terrain, NPCs and decor; it then locks input, plays npc 0's action 12 and the
                  // landing effect, and sets ticks to 0 so draw unlocks input at tick 22.
                  if (GameEngine.bossActive) {
                     if (GameEngine.map.canMoveTo(this.anchorX, this.anchorY) && this.game.findNpcHit(this.index, this.anchorX, this.anchorY, this.spriteWidth, this.spriteHeight) == -1 && GameEngine.map.findDecorAt(this.anchorX, this.anchorY, this.spriteWidth, this.spriteHeight) == -1) {
                        GameEngine.inputEnabled = false;
                        GameEngine.inputBlocked = true;
                        GameEngine.npcs[0].setNextAction(12);
                        AnimationScheduler.playEffect(this.drawX + 18, this.drawY - 18, 44, 0, this.posY + 3000 - 38);
                        this.resetTicks();
                        GameEngine.clearBossState();
                        return;
                     }

                     GameCanvas.showTip(new String[]{"无法降落！"});
                     return;
                  }

                  // Take-off: input is locked and resetIdle sets idleCounter to 0. draw then
                  // raises the depth at 20, and at 26 swaps npc 0 to sprite 29 and unlocks input.
                  GameEngine.inputEnabled = false;
                  GameEngine.inputBlocked = true;
                  AnimationScheduler.playEffect(this.drawX + 10, this.drawY - 18, 43, 0, this.posY + 3000 - 38);
                  this.resetIdle();
                  GameEngine.npcs[0].lastDirection = DIR_DOWN;
                  GameEngine.setBossActive();
                  return;
               }

               this.clearInteraction();
            } else {
               GameCanvas.showTip(new String[]{"御剑功能尚未开启"});
               this.clearInteraction();
            }
            break;
         // Key 7: enter or leave the special realm.
         case 55:
            if (GameEngine.currentStage == 81) {
               GameCanvas.showTip(new String[]{"此处无法进入琼华幻境"});
            } else if (Script.events[149] == 1) {
               enterSpecialRealm();
            } else {
               GameCanvas.showTip(new String[]{"琼华幻境暂未开启"});
            }
            break;
         default:
            return;
         }

      }
   }

   /**
    * Toggles the realm. Inside stage 74 it clears bossActive and restores snapshot 1; elsewhere it
    * places the spawn at 200,200 with npc 0's facing, enters stage 74 and saves snapshot 1.
    */
   static void enterSpecialRealm() {
      if (GameEngine.currentStage == 74) {
         GameEngine.bossActive = false;
         EventScript.restoreSnapshot(1);
      } else {
         GameEngine.setNpcSpawn(200, 200, GameEngine.npcs[0].lastDirection, true);
         GameEngine.enterStage(74);
         EventScript.saveSnapshot(1);
      }

   }

   void incrementTicks() {
      ++this.ticks;
   }

   void resetTicks() {
      this.ticks = 0;
   }

   void incrementIdle() {
      ++this.idleCounter;
   }

   void resetIdle() {
      // Acts on npc 0, not on this actor, before starting the take-off counter.
      GameEngine.npcs[0].setNextAction(11);
      this.idleCounter = 0;
   }

   public void clearInteraction() {
      this.interacting = false;
      // The frame is reset only while waiting, so a walk cycle already running is not restarted.
      if (this.actionState == ACTION_WAIT) {
         this.actionFrame = 0;
      }

   }

   /**
    * Works only in touch mode. The flag makes updateMovement stop a free walk at the next anchor.
    */
   public void markInteracting() {
      if (!Clock.touchMode) {
         return;
      }

      this.interacting = true;
   }

   /**
    * Falls back to motion 0 when the requested motion is missing. It returns 0 when the sprite has
    * no motions at all, and a frame count of 0 sends actionFrame back to 0 on every advance.
    */
   public int getFrameCount(byte motion) {
      if (PakLoader.spriteMotions[this.spriteType] == null) {
         return 0;
      } else if (PakLoader.spriteMotions[this.spriteType][motion] == null) {
         return PakLoader.spriteMotions[this.spriteType][0].length;
      } else {
         return PakLoader.spriteMotions[this.spriteType][motion].length;
      }
   }

   /**
    * Reads field bit of the current frame: 0 is the image frame, 1 the mirror bit, 2 the tick
    * length, 3 and 4 the x offset unflipped and flipped, 5 the y offset. Only the fallback wraps
    * actionFrame, because motion 0 may be shorter than the motion whose length set frameCount.
    */
   public byte getFrameValue(byte motion, byte bit) {
      int wrappedFrame;
      if (PakLoader.spriteMotions[this.spriteType] == null) {
         return 0;
      } else if (PakLoader.spriteMotions[this.spriteType][motion] == null) {
         wrappedFrame = this.actionFrame % PakLoader.spriteMotions[this.spriteType][0].length;
         return (byte)RenderCache.readMotionValue(PakLoader.spriteMotions[this.spriteType][0][wrappedFrame], bit);
      } else {
         return (byte)RenderCache.readMotionValue(PakLoader.spriteMotions[this.spriteType][motion][this.actionFrame], bit);
      }
   }

   public void applyAction(byte motion, boolean flipped) {
      this.animFrame = this.getFrameValue(motion, (byte)0);
      // For sprite 29, reverseFlag forces mirroring on motions 0, 1, 3 and 4, and motion 2 takes
      // flipped as passed. The result is stored back, so the mirror holds until a motion-2 call
      // with flipped false.
      if (this.spriteType == 29) {
         switch(motion) {
         case 0:
         case 3:
            if (this.reverseFlag) {
               flipped = true;
            }
            break;
         case 1:
         case 4:
            if (this.reverseFlag) {
               flipped = true;
            }
         case 2:
         }

         // XOR with 1 inverts the frame's own mirror bit instead of overwriting it.
         this.mirror = (byte)(flipped ? this.getFrameValue(motion, (byte)1) ^ 1 : this.getFrameValue(motion, (byte)1));
         this.reverseFlag = flipped;
      } else {
         this.mirror = (byte)(flipped ? this.getFrameValue(motion, (byte)1) ^ 1 : this.getFrameValue(motion, (byte)1));
      }

      // Frame offsets are subtracted from draw positions that updateMovement has just zeroed;
      // flipped frames use their own x offset field 4.
      this.drawX += this.getFrameValue(motion, flipped ? (byte)4 : (byte)3) * -1;
      this.drawY += this.getFrameValue(motion, (byte)5) * -1;
      // The timer reloads only after it runs out, so calling this every tick does not restart a
      // frame. Walk motions use stepSpeed, and other motions use the frame's own length.
      if (this.moveTimer <= 0) {
         switch(motion) {
         case 3:
         case 4:
         case 5:
            this.moveTimer = (byte)this.stepSpeed;
            break;
         default:
            this.moveTimer = this.getFrameValue(motion, (byte)2);
         }
      }

      this.frameCount = this.getFrameCount(motion);
   }

   public void update() {
      if (this.countdownTicks > 0) {
         // Visibility flips on every tick where countdownTicks / countdownPeriod is even and holds
         // while it is odd, which gives a blink whose rhythm follows the period.
         if (this.countdownTicks / this.countdownPeriod % 2 == 0) {
            this.visible = !this.visible;
         }

         --this.countdownTicks;
         if (this.countdownTicks == 0) {
            this.notifyFinished();
         }
      }

      if (this.pendingMove) {
         // A timed move ends only once every tile is used up and the actor is back on its anchor.
         // direction is then restored from the drawn facing, which undoes any reverse set by
         // startTimedMove.
         if (this.moveRemaining == 0 && this.posX == this.anchorX && this.posY == this.anchorY + 1) {
            this.setNextAction(ACTION_WAIT);
            this.pendingMove = false;
            this.direction = this.currentDirection;
            this.notifyFinished();
         }
      } else if (this.followingPath) {
         this.followPath();
      }

      // Steering runs first so the inputDirection it sets can be latched by updateMovement in the
      // same tick.
      this.updateMovement();
      this.updateBehavior();
   }

   /**
    * Steers along x before y, so the route to each waypoint is L-shaped. A waypoint counts as
    * reached only on exact equality, so its coordinates must lie on the stepSize grid from the
    * start.
    */
   public void followPath() {
      short targetX = this.waypoints[this.waypointIndex][0];
      short targetY = this.waypoints[this.waypointIndex][1];
      if (this.posX < targetX) {
         this.setDirection(DIR_RIGHT);
      } else if (this.posX > targetX) {
         this.setDirection(DIR_LEFT);
      } else if (this.posY < targetY) {
         this.setDirection(DIR_DOWN);
      } else if (this.posY > targetY) {
         this.setDirection(DIR_UP);
      } else if (++this.waypointIndex >= this.waypoints.length) {
         this.setNextAction(ACTION_WAIT);
         this.followingPath = false;
         this.notifyFinished();
      } else {
         this.followPath();
      }

   }

   public void moveTo(short[] target) {
      int crossStep = 0;
      int stepX = 0;
      int stepY = 0;
      int steps = 0;
      short targetX = target[0];
      short targetY = target[1];
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      // Split the straight line to the target into waypoints, stepping 6 pixels along the main axis.
      if (Math.abs(dx) > Math.abs(dy)) {
         if (dx > 0) {
            this.setDirection(DIR_RIGHT);
            stepX = 60;
         }

         if (dx < 0) {
            this.setDirection(DIR_LEFT);
            stepX = -60;
         }

         // Steps is |dx| / 6 by integer division, e.g. dx = 45 gives 7; a distance under 6 gives
         // 0, taken as 1 so the single waypoint is the target.
         steps = Math.max(1, Math.abs(dx * 10 / 6 / 10));
         // crossStep is in tenths of a pixel per step. For example, dx 45 and dy 14 give steps 7,
         // stepX 60 (6 pixels) and crossStep 140 / 7 = 20 (2 pixels).
         crossStep = dy * 10 / steps;
         this.buildPath(steps, this.posX, this.posY, stepX, crossStep, targetX, targetY);
      } else if (Math.abs(dy) > Math.abs(dx)) {
         if (dy > 0) {
            this.setDirection(DIR_DOWN);
            stepY = 60;
         }

         if (dy < 0) {
            this.setDirection(DIR_UP);
            stepY = -60;
         }

         steps = Math.max(1, Math.abs(dy * 10 / 6 / 10));
         crossStep = dx * 10 / steps;
         this.buildPath(steps, this.posX, this.posY, crossStep, stepY, targetX, targetY);
      } else {
         if (dy > 0) {
            this.setDirection(DIR_DOWN);
            stepY = 60;
         }

         if (dy < 0) {
            this.setDirection(DIR_UP);
            stepY = -60;
         }

         steps = Math.max(1, Math.abs(dy * 10 / 6 / 10));
         crossStep = dx * 10 / steps;
         this.buildPath(steps, this.posX, this.posY, crossStep, stepY, targetX, targetY);
      }

      // Makes updateMovement's walk case snap through waypoints instead of claiming tiles.
      this.moveToTarget = true;
      this.pathIndex = 0;
      this.setNextAction(ACTION_MOVE);
   }

   // Step deltas are in tenths of a pixel.
   void buildPath(int steps, int startX, int startY, int stepX, int stepY, int endX, int endY) {
      this.waypoints = new short[steps][2];

      for(int step = 0; step < steps; ++step) {
         this.waypoints[step][0] = (short)(startX + stepX * step / 10);
         this.waypoints[step][1] = (short)(startY + stepY * step / 10);
      }

      this.waypoints[steps - 1][0] = (short)endX;
      this.waypoints[steps - 1][1] = (short)endY;
   }

   public void updateMovement() {
      // Draw offsets are rebuilt from zero each tick, so the offsets from applyAction and the hop
      // or wobble never pile up across frames.
      this.pendingCounter = 0;
      this.drawX = 0;
      this.drawY = 0;
      this.atAnchor = this.posX == this.anchorX && this.posY == this.anchorY + 1;
      if (this.atAnchor) {
         // In touch mode a free walk stops at the first anchor after markInteracting. Paths, timed
         // moves and moveTo paths are left running.
         if (this.actionState == ACTION_MOVE && this.interacting && !this.followingPath && !this.pendingMove && !this.moveToTarget) {
            this.setNextAction(ACTION_WAIT);
            this.interacting = false;
            this.actionFrame = 0;
         }

         // A requested action takes effect only at an anchor, and then starts from frame 0 with an
         // expired timer.
         if (this.actionState != this.nextActionState) {
            this.actionState = this.nextActionState;
            this.moveTimer = 0;
            this.actionFrame = 0;
         }

         if (Clock.touchMode && this.actionState == ACTION_MOVE && this.index == GameEngine.currentNpc) {
            this.setDirection(this.chooseDirection(this.keyDirection));
         }

         // Direction, facing and speed are latched only at an anchor, so one tile of walking keeps
         // a single direction and speed.
         this.lastDirection = this.direction;
         this.currentDirection = this.inputDirection;
         this.moveDelay = this.baseMoveDelay;
         if (Clock.touchMode && this.index == GameEngine.currentNpc) {
            this.moveDelay = 2;
         }
      }

      // moveDelay must be nonzero. The speedTable values all divide evenly into powers of two.
      this.stepSize = MapScene.tileWidth / this.moveDelay;
      switch(this.actionState) {
      case ACTION_MOVE:
         // Walk motions: up uses 4, down uses 3, and left and right share 5, with right mirrored.
         switch(this.currentDirection) {
         case 0:
            this.applyAction((byte)4, false);
            break;
         case 1:
            this.applyAction((byte)5, true);
            break;
         case 2:
            this.applyAction((byte)3, false);
            break;
         case 3:
            this.applyAction((byte)5, false);
         }

         if (!this.moveToTarget) {
            this.stepDX = this.lastDirection == 1 ? 1 : (this.lastDirection == 3 ? -1 : 0);
            this.stepDY = this.lastDirection == 2 ? 1 : (this.lastDirection == 0 ? -1 : 0);
            // At an anchor the next tile is claimed at once; only the tick stepping happens
            // between anchors.
            if (this.atAnchor) {
               this.tryMove(this.stepDX * MapScene.tileWidth, this.stepDY * MapScene.tileWidth);
               if (this.moveRemaining > 0) {
                  --this.moveRemaining;
               }
            }

            // With stepSpeed 1, applyAction reloads the timer to 1 and this drops it to 0, so the
            // actor moves every tick. A 16-pixel tile at moveDelay 4 then takes 4 ticks.
            --this.moveTimer;
            if (this.moveTimer <= 0) {
               if (this.moveAccepted) {
                  this.posX += this.stepDX * this.stepSize;
                  this.posY += this.stepDY * this.stepSize;
               }

               ++this.actionFrame;
               if (this.actionFrame >= this.frameCount) {
                  this.actionFrame = 0;
                  this.moveTimer = 0;
               }
            }
         } else {
            // The position snaps to the waypoint at pathIndex when the timer runs out, while
            // pathIndex itself advances every tick.
            --this.moveTimer;
            if (this.moveTimer <= 0) {
               this.posX = this.waypoints[this.pathIndex][0];
               this.posY = this.waypoints[this.pathIndex][1];
               ++this.actionFrame;
               if (this.actionFrame >= this.frameCount) {
                  this.actionFrame = 0;
                  this.moveTimer = 0;
               }
            }

            ++this.pathIndex;
            if (this.pathIndex >= this.waypoints.length) {
               this.setNextAction(ACTION_WAIT);
               this.actionFrame = 0;
               this.moveToTarget = false;
               // Re-anchors at the final point so atAnchor holds and later tile walking starts
               // from there.
               this.anchorX = this.posX;
               this.anchorY = this.posY - 1;
               this.posY = this.anchorY + 1;
               this.notifyFinished();
            }
         }
         break;
      case ACTION_WAIT:
         // Reports the resting position to the event script on every waiting tick.
         EventScript.checkProximity(this.posX, this.posY);
         switch(this.currentDirection) {
         case DIR_UP:
            this.applyAction((byte)1, false);
            break;
         case DIR_RIGHT:
            this.applyAction((byte)2, true);
            break;
         case DIR_DOWN:
            this.applyAction((byte)0, false);
            break;
         case DIR_LEFT:
            this.applyAction((byte)2, false);
         }

         this.interacting = false;
         --this.moveTimer;
         if (this.moveTimer <= 0) {
            ++this.actionFrame;
            if (this.actionFrame >= this.frameCount) {
               this.actionFrame = 0;
               this.moveTimer = 0;
            }
         }

         // Timer set by queueTimedAction. When it reaches 0 the queued wait ends, keys are
         // unblocked and the callback fires.
         if (this.actionTimer > 0) {
            --this.actionTimer;
            if (this.actionTimer == 0) {
               this.actionQueued = false;
               this.notifyFinished();
            }
         }
         break;
      // Hop: the pose frame stays pinned at 0 while arcOffsets lifts the sprite over five ticks,
      // and then the actor returns to waiting.
      case 14:
         this.actionFrame = 0;
         switch(this.currentDirection) {
         case DIR_UP:
            this.applyAction((byte)1, false);
            break;
         case DIR_RIGHT:
            this.applyAction((byte)2, true);
            break;
         case DIR_DOWN:
            this.applyAction((byte)0, false);
            break;
         case DIR_LEFT:
            this.applyAction((byte)2, false);
         }

         this.drawY += arcOffsets[this.offsetStep];
         ++this.offsetStep;
         if (this.offsetStep >= arcOffsets.length) {
            this.offsetStep = 0;
            this.setNextAction(ACTION_WAIT);
            this.notifyFinished();
            this.actionQueued = false;
         }
         break;
      case 16:
         switch(this.currentDirection) {
         case DIR_UP:
            if (this.spriteType == 0) {
               System.out.println("上");
            }

            this.applyAction((byte)4, false);
            break;
         case DIR_RIGHT:
            if (this.spriteType == 0) {
               System.out.println("右");
            }

            this.applyAction((byte)5, true);
            break;
         case DIR_DOWN:
            this.applyAction((byte)3, false);
            break;
         case DIR_LEFT:
            this.applyAction((byte)5, false);
         }

         this.stepDX = this.lastDirection == 1 ? 1 : (this.lastDirection == 3 ? -1 : 0);
         this.stepDY = this.lastDirection == 2 ? 1 : (this.lastDirection == 0 ? -1 : 0);
         // Claims tiles like a walk, but posX/posY change here only when the claim failed and
         // slideMode is on.
         if (this.atAnchor) {
            this.tryMove(this.stepDX * MapScene.tileWidth, this.stepDY * MapScene.tileWidth);
            if (this.moveRemaining > 0) {
               --this.moveRemaining;
            }
         }

         --this.moveTimer;
         if (this.moveTimer <= 0) {
            if (!this.moveAccepted && slideMode) {
               this.posX += this.stepDX * this.stepSize;
               this.posY += this.stepDX * this.stepSize / 2;
            }

            ++this.actionFrame;
            if (this.actionFrame >= this.frameCount) {
               this.actionFrame = 0;
               this.moveTimer = 0;
            }
         }
         break;
      // Wobble: a fixed pose pushed along its facing axis for six ticks, up for up and left for
      // left, and then back to waiting.
      case 17:
         this.actionFrame = 0;
         switch(this.currentDirection) {
         case DIR_UP:
            this.applyAction((byte)1, false);
            this.drawY -= wobbleOffsets[this.offsetStep];
            break;
         case DIR_RIGHT:
            this.applyAction((byte)2, true);
            this.drawX -= wobbleOffsets[this.offsetStep];
            break;
         case DIR_DOWN:
            this.applyAction((byte)0, false);
            this.drawY += wobbleOffsets[this.offsetStep];
            break;
         case DIR_LEFT:
            this.applyAction((byte)2, false);
            this.drawX += wobbleOffsets[this.offsetStep];
         }

         ++this.offsetStep;
         if (this.offsetStep >= wobbleOffsets.length) {
            this.offsetStep = 0;
            this.setNextAction(ACTION_WAIT);
            this.notifyFinished();
            this.actionQueued = false;
         }
         break;
      default:
         // Any other action state is itself the motion index; facing right (1) mirrors the sprite.
         this.applyAction(this.actionState, this.currentDirection == 1);
         // A queued action ends when its motion cycle wraps, which clears actionQueued and fires
         // the callback once.
         --this.moveTimer;
         if (this.moveTimer <= 0) {
            ++this.actionFrame;
            if (this.actionFrame >= this.frameCount) {
               this.actionFrame = 0;
               this.moveTimer = 0;
               if (this.actionQueued) {
                  this.notifyFinished();
                  this.actionQueued = false;
               }
            }
         }
      }

      // Centres the sprite horizontally on the actor and lifts it 4 pixels above posY.
      this.drawX += this.posX + this.spriteWidth / 2;
      this.drawY += this.posY - 4;
   }

   void updateBehavior() {
      switch(this.behavior) {
      // Wander: pick a random direction, then walk back the other way.
      case 1:
         --this.changeTimer;
         if (this.changeTimer <= 0) {
            int newDirection;
            if (this.toggleState) {
               // randomUpTo gets 3, the length of the four-direction array minus one. The array is
               // used only for its length.
               newDirection = RenderCache.randomUpTo((new byte[]{0, 2, 3, 1}).length - 1);
               this.setDirection(newDirection);
               this.startTimedMove(false, 2);
               this.toggleState = false;
            } else {
               // XOR with 2 swaps 0 with 2 and 1 with 3, which sends the actor back the opposite
               // way.
               this.setDirection(this.lastDirection ^ 2);
               this.startTimedMove(false, 2);
               this.toggleState = true;
            }

            // The next change comes after 20 to 40 ticks, values that fit the byte timer.
            this.changeTimer = (byte)RenderCache.randomBetween(20, 40);
         }
         break;
      // Patrol the waypoints in a loop.
      case 2:
         // Patrol needs waypoints set, which startPatrol does; they are read as a loop.
         short targetX = this.waypoints[this.waypointIndex][0];
         short targetY = this.waypoints[this.waypointIndex][1];
         if (this.posX < targetX) {
            this.setDirection(DIR_RIGHT);
         } else if (this.posX > targetX) {
            this.setDirection(DIR_LEFT);
         } else if (this.posY < targetY) {
            this.setDirection(DIR_DOWN);
         } else if (this.posY > targetY) {
            this.setDirection(DIR_UP);
         } else {
            // At a waypoint the index wraps and WAIT is requested. If the actor is still walking,
            // the check below leaves WAIT in place; on the next tick the actor is waiting, so MOVE
            // is requested again, which makes a short pause at each point.
            this.setNextAction(ACTION_WAIT);
            this.waypointIndex = (byte)((this.waypointIndex + 1) % this.waypoints.length);
         }

         if (this.actionState != ACTION_MOVE) {
            this.setNextAction(ACTION_MOVE);
         }
      }

   }

   void drawEffects() {
      // Sprite 29 gets a ground shadow at the fixed depth 3014, on top of any effectType drawing.
      if (this.spriteType == 29) {
         GameEngine.drawGroundShadow(this.posX + this.spriteWidth / 2, this.posY - 4, 16, 8, 0, 3014);
      }

      switch(this.effectType) {
      case 1:
         GameEngine.drawGroundShadow(this.posX + this.spriteWidth / 2, this.posY - 4, 16, 8, 0, this.posY + 1000);
         break;
      case 2:
         // frameCounter % 12 / 3 gives 0 to 3, so the 16-pixel icon cycles four frames, three
         // frames each, and is drawn 52 pixels above the foot line.
         RenderCache.queueImageRegion(7, 10, this.posX + this.spriteWidth / 2 - 16 / 2, this.posY - 4 - 52, 0, GameCanvas.frameCounter % 12 / 3 * 16, 16, 16, (byte)0, (byte)0, this.posY + 1000);
         break;
      case 3:
         RenderCache.queueImageRegion(7, 11, this.posX + this.spriteWidth / 2 - 16 / 2, this.posY - 4 - 52, 0, GameCanvas.frameCounter % 12 / 3 * 16, 16, 16, (byte)0, (byte)0, this.posY + 1000);
      }

   }

   /**
    * The four rectangles cover everything except an 80x80 window, x from centerX - 32 to centerX +
    * 48 and y from centerY - 48 to centerY + 32. Images 83 and 84 are then tiled along its sides.
    */
   public void drawBackdrop(int centerX, int centerY) {
      RenderCache.queueRect(0, 32, MapScene.mapDims[0] * MapScene.tileHeight, centerY - 80, true, (byte)0, 0, 100);
      RenderCache.queueRect(0, 32, centerX - 32, MapScene.mapDims[1] * MapScene.tileHeight, true, (byte)0, 0, 100);
      RenderCache.queueRect(centerX + 48, 32, MapScene.mapDims[0] * MapScene.tileHeight - centerX + 32, MapScene.mapDims[1] * MapScene.tileHeight, true, (byte)0, 0, 100);
      RenderCache.queueRect(0, centerY + 32, MapScene.mapDims[0] * MapScene.tileHeight, MapScene.mapDims[1] * MapScene.tileWidth, true, (byte)0, 0, 100);

      for(int row = 0; row < 3; ++row) {
         RenderCache.queueImage(9, 83, centerX - 40, centerY - 56 + row * 32, (byte)0, (byte)0, centerY + 1000);
         RenderCache.queueImage(9, 83, centerX + 24, centerY - 56 + row * 32, (byte)0, (byte)1, centerY + 1000);
         RenderCache.queueImage(9, 84, centerX - 40 + row * 32, centerY - 56, (byte)0, (byte)2, centerY + 1000);
         RenderCache.queueImage(9, 84, centerX - 40 + row * 32, centerY + 8, (byte)0, (byte)0, centerY + 1000);
      }

   }

   public boolean drawHighlight(int x, int y) {
      // Sets an 88x108 clip around the point and always returns false.
      RenderCache.setClipRect(x - 36, y - 72, 88, 108, 500);
      return false;
   }

   public void draw() {
      if (this.visible && this.spriteType != -1) {
         this.drawEffects();
         // Only sprite types 0 and 29 advance the take-off and landing counters that the checks
         // below react to.
         if (this.spriteType == 0 || this.spriteType == 29) {
            this.incrementIdle();
            this.incrementTicks();
         }

         // Called once for each drawn actor, so a positive shakeTicks drops by the number of
         // visible actors each frame.
         applyPendingEffect();
         // Landing finishes at tick 22: npc 0 goes back to action 0, its depth offset is cleared
         // and input is unlocked.
         if (this.ticks == 22) {
            GameEngine.npcs[0].setNextAction(ACTION_WAIT);
            GameEngine.npcs[0].overlayOffset = 0;
            GameEngine.npcs[0].setNextAction(0);
            GameEngine.inputEnabled = true;
            GameEngine.inputBlocked = false;
         }

         if (this.idleCounter == 20) {
            GameEngine.npcs[0].overlayOffset = 5000;
         }

         if (this.spriteType == 28) {
            RenderCache.queueImageBytes(8, this.spriteType, this.drawX, this.drawY, PakLoader.spriteClips[this.spriteType][this.animFrame], (byte)2, (byte)(this.mirror == 0 ? 0 : 1), this.posY + 500);
         } else {
            if (effectTargetIndex == this.index) {
               AnimationScheduler.drawFrame(3, effectId, GameCanvas.frameCounter / 2, 0, this.posX + effectOffsetX, this.posY + effectOffsetY, 11000, PakLoader.effectClips[effectId], PakLoader.effectFrames[effectId], PakLoader.effectMotions[effectId][0]);
            }

            // The draw path depends on what is loaded for the sprite: a plain image is centred
            // when it has neither clips nor motions, a single clip is indexed by animFrame, and
            // full frame tables go through queueTileRows.
            if (PakLoader.spriteClips[this.spriteType] == null) {
               if (PakLoader.spriteMotions[this.spriteType] == null) {
                  RenderCache.queueImage(8, this.spriteType, this.posX + this.spriteWidth / 2 - RenderCache.getImage(8, this.spriteType).getWidth() / 2, this.posY - 4, (byte)2, (byte)0, this.posY + 1000);
               } else {
                  RenderCache.queueImage(8, this.spriteType, this.drawX, this.drawY, (byte)2, (byte)0, this.posY + 1000);
               }
            } else if (PakLoader.spriteFrames[this.spriteType] == null) {
               RenderCache.queueImageBytes(8, this.spriteType, this.drawX, this.drawY, PakLoader.spriteClips[this.spriteType][this.animFrame], (byte)2, (byte)(this.mirror == 0 ? 0 : 1), this.posY + 1000);
            } else if (this.spriteType != 29) {
               // Sprite 47 is drawn at the fixed depth 20, and other sprites sort by posY plus
               // overlayOffset.
               RenderCache.queueTileRows(8, this.spriteType, PakLoader.spriteFrames[this.spriteType], PakLoader.spriteClips[this.spriteType], this.drawX, this.drawY, this.animFrame, this.mirror != 0, (byte)2, this.spriteType == 47 ? 20 : this.posY + 1000 + this.overlayOffset);
               if (this.idleCounter == 26) {
                  GameEngine.npcs[0].setNextAction(ACTION_WAIT);
                  GameEngine.npcs[0].setSpriteType(29);
                  GameEngine.npcs[0].setNextAction(0);
                  GameEngine.inputEnabled = true;
                  GameEngine.inputBlocked = false;
               }
            } else if (this.ticks > 22) {
               RenderCache.queueTileRows(8, this.spriteType, PakLoader.spriteFrames[this.spriteType], PakLoader.spriteClips[this.spriteType], this.drawX, this.spriteType == 29 ? this.drawY - 10 : this.drawY, this.animFrame, this.mirror != 0, (byte)2, this.spriteType == 29 ? this.posY + 3000 + 32 : this.posY + 1000);
            }
         }

         // Emote, shadow and indicator are queued after the body, using posY-based depths.
         this.drawAnimation(this.posX, this.posY - 40, this.posY + 3000);
         this.drawShadow(this.posX - 5, this.posY - 40, this.posY + 1000);
         this.drawIndicator(this.posX, this.posY, this.posY + 1000);
      }
   }

   /**
    * Returns true when no countdown runs. Otherwise it draws one frame as four mirrored 16-pixel
    * quadrants; a negative value maps to frame 7 + value, so starting at -7 hides the actor and
    * shows frames 0 to 6.
    */
   private boolean drawCountdown() {
      if (this.countdownValue == 0) {
         return true;
      } else {
         if (this.countdownValue == 1) {
            this.visible = true;
         }

         if (this.countdownValue == -7) {
            this.visible = false;
         }

         int frame = this.countdownValue >= 0 ? this.countdownValue : 7 + this.countdownValue;
         RenderCache.queueImageRegion(9, 85, this.posX, this.posY - 16, frame * 16, 0, 16, 16, (byte)2, (byte)0, this.posY + 1000);
         RenderCache.queueImageRegion(9, 85, this.posX + 16, this.posY - 16, frame * 16, 0, 16, 16, (byte)2, (byte)1, this.posY + 1000);
         RenderCache.queueImageRegion(9, 85, this.posX + 16, this.posY, frame * 16, 0, 16, 16, (byte)2, (byte)3, this.posY + 1000);
         RenderCache.queueImageRegion(9, 85, this.posX, this.posY, frame * 16, 0, 16, 16, (byte)2, (byte)2, this.posY + 1000);
         if (this.countdownValue > 0) {
            --this.countdownValue;
         }

         if (this.countdownValue < 0) {
            ++this.countdownValue;
         }

         return false;
      }
   }

   public void setAnimation(int animation) {
      // -4 completes at once, and the stored negative index makes drawAnimation draw nothing.
      if (animation == -4) {
         this.notifyFinished();
      }

      this.animationIndex = animation;
      this.animationFrame = 0;
   }

   public void drawAnimation(int x, int y, int depth) {
      if (this.animationIndex < 0) {
         return;
      }

      // The emote's offset and depth depend on the sprite type, so it sits above heads of
      // different heights.
      if (this.spriteType == 29) {
         RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 5, y - 20, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth + 200);
      } else if (this.spriteType != 30 && this.spriteType != 35) {
         if (this.spriteType == 31) {
            RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 30, y - 20, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth);
         } else if (this.spriteType == 5 && this.actionState == 6) {
            RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 5, y - 40, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth);
         } else if (this.spriteType == 10) {
            RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 5, y - 20, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth);
         } else if (this.spriteType != 7 && this.spriteType != 8) {
            RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 5, y, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth);
         } else {
            RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 5, y - 10, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth);
         }
      } else {
         RenderCache.queueTileRows(10, 0, PakLoader.faceFrames[0], PakLoader.faceClips[0], x - 5, y - 35, animationFrames[this.animationIndex][this.animationFrame], false, (byte)2, depth + 200);
      }

      // Advancing only on even frameCounter values shows each entry for two frames.
      if (GameCanvas.frameCounter % 2 == 0) {
         ++this.animationFrame;
      }

      // At the end of the row the emote clears itself and fires the callback.
      if (this.animationFrame >= animationFrames[this.animationIndex].length) {
         this.animationFrame = 0;
         this.animationIndex = -1;
         this.notifyFinished();
      }

   }

   public void setOverlayMode(int mode) {
      this.overlayMode = mode;
   }

   public void drawShadow(int x, int y, int depth) {
      if (this.overlayMode == 0) {
         byte[][] frames = new byte[][]{{0, 0, 22, 16}, {29, 0, 29, 18}, {0, 36, 22, 20}};
         // Only frames[2] is used. frameCounter % 4 / 2 lowers it 1 pixel for two frames out of
         // every four, which makes the bob.
         RenderCache.queueImageBytes(7, 2, x, y + 2 + (GameCanvas.frameCounter % 4 / 2 == 0 ? 1 : 0), frames[2], (byte)2, (byte)0, depth);
      }
   }

   public void drawIndicator(int x, int y, int depth) {
      if (this.indicatorVisible) {
         byte[][] frames = new byte[][]{{0, 0, 20, 23}, {20, 0, 19, 23}, {39, 0, 23, 23}, {62, 0, 27, 23}};
         int transform = 0;
         int anchor = 8;
         // Only a left facing changes the indicator: it is shifted 15 pixels, mirrored and
         // anchored differently.
         switch(this.currentDirection) {
         case DIR_UP:
         case DIR_RIGHT:
         case DIR_DOWN:
         default:
            break;
         case DIR_LEFT:
            x += 15;
            transform = 1;
            anchor = 2;
         }

         // indicatorFrame / 2 picks one of four frames, each shown for two calls, and wraps when
         // it reaches 8.
         RenderCache.queueImageBytes(1, 4, x + 1, y - 2, frames[this.indicatorFrame / 2], (byte)anchor, (byte)transform, depth);
         ++this.indicatorFrame;
         if (this.indicatorFrame / 2 >= frames.length) {
            this.indicatorFrame = 0;
         }

      }
   }

   public int getAnchorX() {
      return this.anchorX;
   }

   public int getAnchorY() {
      return this.anchorY + 1;
   }

   /**
    * Moves the anchor a whole tile when the target can be occupied. posX/posY then follow it in
    * steps, and moveAccepted tells the walk case whether to advance.
    */
   public void tryMove(int dx, int dy) {
      if (this.canOccupy(this.anchorX + dx, this.anchorY + dy)) {
         this.anchorX += dx;
         this.anchorY += dy;
         this.moveAccepted = true;
      } else {
         this.moveAccepted = false;
      }

   }

   public boolean canOccupy(int x, int y) {
      MapScene map = GameEngine.map;
      // A flyer hit at the tile offset by 8,-8 allows the tile outright.
      if (map.hitsFlyer(x + 8, y - 8)) {
         return true;
      } else if (!this.followingPath && this.spriteType != 29) {
         return map.canMoveTo(x, y) && this.game.findNpcHit(this.index, x, y, this.spriteWidth, this.spriteHeight) == -1 && map.findDecorAt(x, y, this.spriteWidth, this.spriteHeight) == -1;
      } else {
         return this.spriteType == 29 ? map.isBlocked(x, y) : true;
      }
   }

   /**
    * The loop runs only once. It returns 1 if the first neighbour can be occupied and
    * Integer.MAX_VALUE if not.
    */
   int probeDistance(int x, int y, int dx, int dy) {
      for(int step = 1; step <= 1; ++step) {
         if (this.canOccupy(x + dx * step, y + dy * step)) {
            return step;
         }
      }

      return Integer.MAX_VALUE;
   }

   /**
    * Checks at most the first tile beside the anchor. A maxSteps of 0 or less returns true without
    * any check.
    */
   boolean pathClear(int dx, int dy, int maxSteps) {
      for(int step = 1; step <= Math.min(maxSteps, 1); ++step) {
         if (!this.canOccupy(this.anchorX + dx * step, this.anchorY + dy * step)) {
            return false;
         }
      }

      return true;
   }

   // When terrain (not an NPC) blocks the wanted tile, try to slip around it sideways.
   byte chooseDirection(byte wanted) {
      int dirX = wanted == 1 ? 1 : (wanted == 3 ? -1 : 0);
      int dirY = wanted == 2 ? 1 : (wanted == 0 ? -1 : 0);
      int targetX = this.anchorX + dirX * MapScene.tileWidth;
      int targetY = this.anchorY + dirY * MapScene.tileHeight;
      int result = 0;
      // A sidestep is tried only when the wanted tile is blocked and no NPC is the reason.
      if (!this.canOccupy(targetX, targetY) && this.game.findNpcHit(this.index, targetX, targetY, this.spriteWidth, this.spriteHeight) == -1) {
         int negativeDistance;
         int positiveDistance;
         switch(wanted) {
         case DIR_UP:
         case DIR_DOWN:
            negativeDistance = this.probeDistance(targetX, targetY, -MapScene.tileWidth, 0);
            positiveDistance = this.probeDistance(targetX, targetY, MapScene.tileWidth, 0);
            // The distances are only 1 or MAX_VALUE, so the actor turns left only when the tile
            // left of the target is open, the tile right of it is not, and the tile left of the
            // actor is open. If both sides are open, or neither, it keeps the wanted direction.
            if (negativeDistance < positiveDistance && this.pathClear(-MapScene.tileWidth, 0, negativeDistance) || negativeDistance > positiveDistance && negativeDistance <= 1 && this.pathClear(-MapScene.tileWidth, 0, negativeDistance) && !this.pathClear(MapScene.tileWidth, 0, positiveDistance)) {
               result = DIR_LEFT;
            } else if (positiveDistance < negativeDistance && this.pathClear(MapScene.tileWidth, 0, positiveDistance) || negativeDistance < positiveDistance && positiveDistance <= 1 && this.pathClear(MapScene.tileWidth, 0, positiveDistance) && !this.pathClear(-MapScene.tileWidth, 0, negativeDistance)) {
               result = DIR_RIGHT;
            } else {
               result = wanted;
            }
            break;
         case DIR_RIGHT:
         case DIR_LEFT:
            negativeDistance = this.probeDistance(targetX, targetY, 0, -MapScene.tileWidth);
            positiveDistance = this.probeDistance(targetX, targetY, 0, MapScene.tileWidth);
            if (negativeDistance < positiveDistance && this.pathClear(0, -MapScene.tileWidth, negativeDistance) || negativeDistance > positiveDistance && negativeDistance <= 1 && this.pathClear(0, -MapScene.tileWidth, negativeDistance) && !this.pathClear(0, MapScene.tileWidth, positiveDistance)) {
               result = DIR_UP;
            } else if (positiveDistance < negativeDistance && this.pathClear(0, MapScene.tileWidth, positiveDistance) || negativeDistance < positiveDistance && positiveDistance <= 1 && this.pathClear(0, MapScene.tileWidth, positiveDistance) && !this.pathClear(0, -MapScene.tileWidth, negativeDistance)) {
               result = DIR_DOWN;
            } else {
               result = wanted;
            }
            break;
         default:
            result = wanted;
         }

         return (byte)result;
      } else {
         return wanted;
      }
   }

   public void setFinishListener(EventScript listener, short arg) {
      this.finishListener = listener;
      this.callbackArg = arg;
   }

   /**
    * Nulled after loadString returns, so each registration fires at most once.
    */
   public void notifyFinished() {
      if (this.finishListener != null) {
         this.finishListener.loadString(this.callbackArg);
         this.finishListener = null;
      }
   }

   /**
    * points holds flat x,y pairs. An odd trailing value is dropped by the halving, and
    * followingPath lets canOccupy accept any tile.
    */
   public void followRoute(short[] points) {
      this.waypoints = new short[points.length / 2][2];

      for(int point = 0; point < this.waypoints.length; ++point) {
         this.waypoints[point][0] = points[point * 2];
         this.waypoints[point][1] = points[1 + point * 2];
      }

      this.waypointIndex = 0;
      this.setNextAction(ACTION_MOVE);
      this.followingPath = true;
   }

   /**
    * Loads waypoints and requests action 16 without setting followingPath, so update does not
    * steer along them.
    */
   public void startPath(short[] points) {
      this.waypoints = new short[points.length / 2][2];

      for(int point = 0; point < this.waypoints.length; ++point) {
         this.waypoints[point][0] = points[point * 2];
         this.waypoints[point][1] = points[1 + point * 2];
      }

      this.waypointIndex = 0;
      this.setNextAction(16);
   }

   public void startTimedMove(boolean reverse, int steps) {
      if (reverse) {
         // Only direction is reversed, for example 1 becomes 3. At the next anchor the step vector
         // turns round while currentDirection keeps the old facing, so the actor backs away.
         this.direction = (this.lastDirection + 2) % 4;
      }

      this.moveRemaining = steps;
      this.setNextAction(ACTION_MOVE);
      this.pendingMove = true;
   }

   public void queueAction(int action) {
      this.actionQueued = true;
      this.setNextAction(action);
   }

   public void queueTimedAction(int duration) {
      this.actionQueued = true;
      this.actionTimer = duration;
      this.setNextAction(ACTION_WAIT);
   }

   /**
    * Levels at or above 5 are ignored, and a negative level would index out of range.
    */
   public void setMoveDelayLevel(int level) {
      if (level >= speedTable.length) {
         return;
      } else {
         this.baseMoveDelay = speedTable[level];
      }
   }

   public void setStepSpeedLevel(int level) {
      if (level >= stepSpeedTable.length) {
         return;
      } else {
         this.stepSpeed = stepSpeedTable[level];
      }
   }

   void setSpriteType(int type) {
      this.spriteType = (short)type;
      // The frame is reset because the new sprite's motions may be shorter.
      this.actionFrame = 0;
   }

   /**
    * Sets all four direction fields and re-anchors, so the actor is at rest at the new spot on the
    * next tick.
    */
   public void teleport(int x, int y, int dir) {
      this.visible = true;
      this.posX = x;
      this.posY = y;
      this.lastDirection = dir;
      this.inputDirection = dir;
      this.direction = dir;
      this.currentDirection = dir;
      this.resetHome();
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   void startPatrol(short[] points) {
      this.behavior = 2;
      this.waypoints = new short[points.length / 2][2];

      for(int point = 0; point < this.waypoints.length; ++point) {
         this.waypoints[point][0] = points[point * 2];
         this.waypoints[point][1] = points[1 + point * 2];
      }

   }

   /**
    * Both take effect at the next anchor, where direction becomes the step direction and
    * inputDirection the facing.
    */
   public void setDirection(int dir) {
      this.direction = dir;
      this.inputDirection = dir;
   }

   /**
    * Only stages the action; updateMovement switches to it at the next anchor.
    */
   public void setNextAction(int action) {
      this.actionFrame = 0;
      this.nextActionState = (byte)action;
   }

   // Stops walking (key release, battle start).
   public void stop() {
      this.setNextAction(ACTION_WAIT);
   }

   // Shakes the chosen actor sideways while the effect counter runs.
   static void applyPendingEffect() {
      if (shakeActorIndex >= 0 && shakeActorIndex < GameEngine.npcs.length) {
         if (shakeTicks == 0) {
            return;
         }

         if (shakeTicks > 0) {
            --shakeTicks;
         }

         // Shifts the drawX already computed this frame by effectSign, so the actor jitters.
         GameEngine.npcs[shakeActorIndex].drawX += effectSign();
      }
   }

   /**
    * Alternates between +effectMagnitude and -effectMagnitude on even and odd frames, a swing of 4
    * pixels with the default magnitude of 2.
    */
   public static int effectSign() {
      return GMIDlet.frameCount % 2 == 0 ? effectMagnitude : -effectMagnitude;
   }
}
