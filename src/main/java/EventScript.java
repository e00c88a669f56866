/*
 * Runs one event script: it turns a flat array of command rows into a nested tree of sequence,
 * parallel, loop and if-blocks, waits on the map for its trigger, and then advances the tree on
 * each later call until it finishes. Call load to build the tree and parseHeader to read the event
 * flag, trigger text and key flag; after that, update (map play) or updateAlt (battle) calls
 * checkTrigger until it fires, and resolveTree on each call from then on. Each leaf row holds a
 * state (0 idle, 1 running, 2 done) and the index of its path string. execute runs a row once and
 * marks it done through loadString and markPathDone, or leaves it running and hands the path index
 * to an actor, map or battle callback. Static fields hold state shared by every script: the saved
 * NPC pose, a pending stage change, snapshots and several flags.
 */
import java.util.Vector;

public class EventScript {

  static final byte BYTE_0 = 0;
  static final byte BYTE_1 = 1;
  static final byte BYTE_2 = 2;
  static final byte BYTE_3 = 3;
  static final byte BYTE_9 = 9;
  static final byte BYTE_10 = 10;
  /**
   * Structure opcodes read by buildTree and resolveTree. 255 opens an if-block that 254 closes,
   * and 247 separates its else part. 253 opens a repeat-while block that 252 closes. 251 opens a
   * plain sequence that 250 closes. 249 opens a block whose rows all run together, and 248 closes
   * it.
   */
  static final short OP_255 = 255;
  static final short OP_254 = 254;
  static final short OP_253 = 253;
  static final short OP_252 = 252;
  static final short OP_251 = 251;
  static final short OP_250 = 250;
  static final short OP_249 = 249;
  static final short OP_248 = 248;
  static final short OP_247 = 247;

  /**
   * Opcodes dispatched by execute; each value is compared with the number stored in the first slot
   * of a raw command row.
   */
  static final short OP_1 = 1;
  static final short OP_2 = 2;
  static final short OP_3 = 3;
  static final short OP_4 = 4;
  static final short OP_5 = 5;
  static final short OP_6 = 6;
  static final short OP_7 = 7;
  static final short OP_8 = 8;
  static final short OP_9 = 9;
  static final short OP_10 = 10;
  static final short OP_11 = 11;
  static final short OP_12 = 12;
  static final short OP_13 = 13;
  static final short OP_14 = 14;
  static final short OP_15 = 15;
  static final short OP_16 = 16;
  static final short OP_17 = 17;
  static final short OP_18 = 18;
  static final short OP_19 = 19;
  static final short OP_20 = 20;
  static final short OP_21 = 21;
  static final short OP_22 = 22;
  static final short OP_23 = 23;
  static final short OP_24 = 24;
  static final short OP_25 = 25;
  static final short OP_32 = 32;
  static final short OP_33 = 33;
  static final short OP_34 = 34;
  static final short OP_35 = 35;
  static final short OP_36 = 36;
  static final short OP_37 = 37;
  static final short OP_38 = 38;
  static final short OP_39 = 39;
  static final short OP_40 = 40;
  static final short OP_41 = 41;
  static final short OP_42 = 42;
  static final short OP_43 = 43;
  static final short OP_44 = 44;
  static final short OP_45 = 45;
  static final short OP_46 = 46;
  static final short OP_47 = 47;
  static final short OP_48 = 48;
  static final short OP_49 = 49;
  static final short OP_50 = 50;
  static final short OP_51 = 51;
  static final short OP_52 = 52;
  static final short OP_53 = 53;
  static final short OP_54 = 54;
  static final short OP_55 = 55;
  static final short OP_56 = 56;
  static final short OP_57 = 57;
  static final short OP_2880 = 2880;
  static final short OP_2881 = 2881;
  static final short OP_2882 = 2882;

  static final short OP_64 = 64;
  static final short OP_65 = 65;
  static final short OP_66 = 66;
  static final short OP_67 = 67;
  static final short OP_68 = 68;
  static final short OP_69 = 69;
  static final short OP_70 = 70;
  static final short OP_71 = 71;
  static final short OP_72 = 72;
  static final short OP_73 = 73;
  static final short OP_74 = 74;
  static final short OP_75 = 75;
  static final short OP_76 = 76;
  static final short OP_77 = 77;
  static final short OP_78 = 78;
  static final short OP_79 = 79;
  static final short OP_80 = 80;
  static final short OP_81 = 81;
  static final short OP_82 = 82;
  static final short OP_83 = 83;
  static final short OP_84 = 84;

  static final short OP_96 = 96;
  static final short OP_97 = 97;
  static final short OP_98 = 98;
  static final short OP_99 = 99;
  static final short OP_100 = 100;
  static final short OP_101 = 101;
  static final short OP_102 = 102;
  static final short OP_103 = 103;
  static final short OP_104 = 104;
  static final short OP_105 = 105;
  static final short OP_106 = 106;
  static final short OP_107 = 107;
  static final short OP_108 = 108;
  static final short OP_109 = 109;
  static final short OP_110 = 110;
  static final short OP_111 = 111;
  static final short OP_112 = 112;
  static final short OP_113 = 113;
  static final short OP_114 = 114;
  static final short OP_115 = 115;
  static final short OP_116 = 116;
  static final short OP_117 = 117;
  static final short OP_118 = 118;
  static final short OP_119 = 119;
  static final short OP_120 = 120;

  static final short OP_128 = 128;
  static final short OP_129 = 129;

  /**
   * Selects the value pools used to resolve arguments: 0 uses the scene tables in Clock and 1 the
   * global ones; for any other value getStrings, getInts and getShortTables return null.
   */
  byte scriptType;
  static final byte TYPE_A = 0;
  static final byte TYPE_B = 1;
  static final byte TYPE_C = 0;
  static final byte TYPE_D = 1;
  static final byte TYPE_E = 2;
  /**
   * Path strings of all tree nodes, indexed by the short kept in slot 1 of each node; entries are
   * only appended, so an index stays valid for as long as this instance lives.
   */
  Vector strings = new Vector();
  static final int ROOT_INDEX = 0;
  static final int CHILD_INDEX = 1;
  /**
   * Root of the command tree, a sequence vector built by load; slot 1 holds its state string, and
   * "2" means the script has finished.
   */
  private Vector tree = new Vector();
  public String name;
  public int eventIndex;
  static int delayTicks;
  /**
   * Raw header row read once by parseHeader: slot 1 is the event flag index, slot 2 the trigger
   * text and slot 3 the key flag; parseHeader sets it to null afterwards, so it must be assigned
   * before each call.
   */
  short[] header;
  /**
   * Set by opcodes 96 and 107 so that update ends the run in the same call, even when rows are
   * left.
   */
  boolean endRequested = false;
  /**
   * Index into GameEngine.npcs of the NPC whose pose copyState saved, or -1 when none is held; it
   * is static, so only one pose is held across all scripts.
   */
  static byte pendingIndex = -1;
  static byte savedBehavior = 0;
  static int savedActionFrame = 0;
  static byte savedMoveTimer = 0;
  static byte savedActionState;
  static byte savedNextActionState;
  static int savedLastDirection;
  static int savedDirection;
  static int savedFacing;
  static int savedInputDirection;
  public static final int TRIGGER_NONE = -1;
  public static final int TRIGGER_AREA = 0;
  public static final int TRIGGER_SPRITE = 1;
  public static final int TRIGGER_ALWAYS = 2;
  public static final int TRIGGER_NEXT_AREA = 3;
  public static final int TRIGGER_EXPRESSION = 4;
  /**
   * One of the TRIGGER_ values, set by parseArea and switched on in checkTrigger.
   */
  private int triggerType;
  private int sprites[];
  /**
   * Four ints passed to rectIntersects in the slots the probe uses for x, y, width and height.
   */
  private int area[];
  private String expression;
  boolean triggered;
  /**
   * Starts true, so an area trigger cannot fire until the probe has first been seen outside the
   * area; this stops a script from firing at once on a player who is already standing inside it.
   */
  boolean inArea = true;
  public boolean needsKey;
  /**
   * Advanced by checkProximity on every fourth frame while the player touches an NPC; it cycles
   * through 0 to 3.
   */
  static int bumpCounter = 0;
  static boolean hitFlag = false;
  /**
   * Argument slots inside a tree node: slot 0 is the state, slot 1 the path index and slot 2 the
   * opcode, so the first argument is at 3.
   */
  static final short ARG_3 = 3;
  static final short ARG_4 = 4;
  static final short ARG_5 = 5;
  static final short ARG_6 = 6;
  static final short ARG_7 = 7;
  static final short ARG_8 = 8;
  static final short ARG_9 = 9;
  static final short ARG_10 = 10;
  /**
   * Set by opcode 54 and cleared by opcode 57 when it disables.
   */
  static boolean flying = false;
  /**
   * Item list from opcode 47's argument, kept after it is passed to openItemList.
   */
  short[] lastArgs = null;
  /**
   * Stage change stored by setPending and applied by applyPending when opcode 96 ends the script.
   */
  static int pendingStage;
  static int pendingX;
  static int pendingY;
  static int pendingDirection;
  static boolean pendingSet;
  static int savedWeather;
  /**
   * Two snapshot slots; saveSnapshot fills a slot with a four-int array: stage id, x, y and
   * direction of npcs[0].
   */
  static int snapshots[][] = new int[2][];
  public static final byte MODE_A = 0;
  public static final byte MODE_B = 1;

  int signedValue(short value) {
    // Returns the short widened unchanged, so negative values stay negative.
    return value;
  }

  int unsignedValue(short value) {
    // Keeps only the low 8 bits, e.g. -1 gives 255 and 300 gives 44.
    return value & 255;
  }

  String[] getStrings() {
    switch (scriptType) {
      default: break;
      case 0: return Clock.sceneStrings;
      case 1: return Clock.globalStrings;
    }
    return null;
  }

  int[] getInts() {
    switch (scriptType) {
      default: break;
      case 0: return Clock.sceneInts;
      case 1: return Clock.globalInts;
    }
    return null;
  }

  short[][] getShortTables() {
    switch (scriptType) {
      default: break;
      case 0: return Clock.sceneTable;
      case 1: return Clock.globalTable;
    }
    return null;
  }

  int resolveInt(short index) {
    // The argument is an index that Script resolves against this script's string and int pools,
    // which scriptType selects.
    return Script.getInt(index, getStrings(), getInts());
  }

  boolean resolveBool(short index) {
    return Script.getBoolean(index, getStrings());
  }

  String resolveString(short index) {
    return Script.getString(index, getStrings());
  }

  short[] resolveShortArray(short index) {
    // Resolves to a short array from the selected short table, e.g. a route or a list of ids.
    return Script.getShorts(index, getShortTables());
  }

  public void load(short[][] commands) {
    // The root is a sequence (kind 1) with no opener row, so its first row is at slot 3 and root
    // paths start with "|3"; the strings pool is not cleared, so a second load appends new paths
    // after the old ones.
    tree = buildTree(commands, 0, commands.length, "", 1);
  }

  public void parseHeader() {
    // A negative flag index means the script keeps no persistent done flag, so it can run again
    // after every finish.
    eventIndex = resolveInt(header[1]);
    // The trigger text sets triggerType together with area, sprites or expression.
    parseArea(resolveString(header[2]));
    // Read after parseArea, so this value replaces the reset that parseArea makes for sprite
    // triggers.
    needsKey = resolveBool(header[3]);
    header = null;
  }

  /**
   * Skips the script while its flag in Script.events is set. While the script runs, player
   * control and input stay off, and both are restored once the tree finishes or op 96 or 107 sets
   * endRequested.
   */
  public void update() {
    if (eventIndex >= 0 && Script.events[eventIndex] != 0)
      return;
    // The trigger is tested only while the script is idle; once it fires, the tree starts running
    // in the same call.
    if (!triggered) {
      checkTrigger();
      if (triggered) {
        Clock.userControl = false;
        GameEngine.inputBlocked = true;
      }
    }
    if (triggered) {
      resolveTree(tree);
      // Slot 1 of the root holds its state; "2" means the last root row is done.
      if (endRequested || Script.getInt((String) tree.elementAt(1)) == 2) {
        // The tree is reset only while the flag is still zero, so the script can fire again; once
        // opcode 96 or 107 has written a nonzero flag, the script stays finished and the check at
        // the top skips it.
        if (eventIndex < 0 || Script.events[eventIndex] == 0)
          resetTree(tree);
        // Gives back the pose of the NPC the player talked to, if copyState saved one.
        restoreSavedNpc();
        triggered = false;
        endRequested = false;
        Clock.userControl = true;
        GameEngine.inputBlocked = false;
      }
    }
  }

  public static void copyState(PlayerActor actor) {
    // The saved fields are static, so a second copyState before restoreSavedNpc overwrites the
    // first NPC's pose.
    savedBehavior = actor.behavior;
    savedActionFrame = actor.actionFrame;
    savedMoveTimer = actor.moveTimer;
    savedActionState = actor.actionState;
    savedNextActionState = actor.nextActionState;
    savedLastDirection = actor.lastDirection;
    savedDirection = actor.direction;
    savedFacing = actor.currentDirection;
    savedInputDirection = actor.inputDirection;
    initState(actor);
  }

  public static void initState(PlayerActor actor) {
    actor.behavior = BYTE_0;
    // The NPC turns to the opposite of the current actor's last direction so that it faces that
    // actor; for example, an actor whose last direction is 1 makes the NPC face 3.
    int opposite = flipBit(GameEngine.npcs[GameEngine.currentNpc].lastDirection);
    // Only an NPC that is waiting or moving is stopped and turned; one in any other action state
    // keeps its pose.
    if (actor.actionState == PlayerActor.ACTION_WAIT || actor.actionState == PlayerActor.ACTION_MOVE) {
      actor.actionState = PlayerActor.ACTION_WAIT;
      actor.nextActionState = PlayerActor.ACTION_WAIT;
      actor.moveTimer = 0;
      actor.actionFrame = 0;
      actor.currentDirection = opposite;
      actor.inputDirection = opposite;
      actor.direction = opposite;
      actor.lastDirection = opposite;
    }
  }

  static int flipBit(int value) {
    // XOR with 2 swaps 0 with 2 and 1 with 3, e.g. 1 ^ 2 = 3 and 2 ^ 2 = 0.
    return value ^ 2;
  }

  private void restoreSavedNpc() {
    // Behaviour is restored every time, but the pose only while the NPC is waiting, so a move or
    // action the script started is not undone.
    if (pendingIndex != -1) {
      PlayerActor actor = GameEngine.npcs[pendingIndex];
      actor.behavior     = savedBehavior;
      if (actor.actionState == PlayerActor.ACTION_WAIT) {
        actor.actionState      = savedActionState;
        actor.nextActionState  = savedNextActionState;
        actor.actionFrame      = savedActionFrame;
        actor.moveTimer        = savedMoveTimer;
        actor.lastDirection    = savedLastDirection;
        actor.direction        = savedDirection;
        actor.currentDirection = savedFacing;
        actor.inputDirection   = savedInputDirection;
      }
      pendingIndex = -1;
    }
  }

  public void updateAlt() {
    // Same flow as update, for battle scripts: it switches BattleScene.active off while the script
    // runs instead of blocking user control, and it restores no NPC pose.
    if (eventIndex >= 0 && Script.events[eventIndex] != 0)
      return;
    if (!triggered) {
      checkTrigger();
      if (triggered)
        BattleScene.active = false;
    }
    if (triggered) {
      resolveTree(tree);
      if (endRequested || Script.getInt((String) tree.elementAt(1)) == 2) {
        if (eventIndex < 0 || Script.events[eventIndex] == 0)
          resetTree(tree);
        triggered = false;
        endRequested = false;
        BattleScene.active = true;
      }
    }
  }

  private void parseArea(String text) {
    // Drops the text up to and including the first space and splits the rest on commas; for
    // example, "x area,5,10,20,30" gives kind "area" and four numbers. With no space, indexOf
    // returns -1 and the whole text is split.
    String parts[] = Script.split(text.substring(text.indexOf(' ') + 1, text.length()), ",");
    String kind = parts[0];
    if (kind.equals("area")) {
      triggerType = TRIGGER_AREA;
      // The first number is lowered by one, so "area,5,10,20,30" gives {4, 10, 20, 30}.
      area = new int[]{
        Script.getInt(parts[1]) - 1,
        Script.getInt(parts[2]),
        Script.getInt(parts[3]),
        Script.getInt(parts[4])
      };
    } else if (kind.equals("nextArea")) {
      triggerType = TRIGGER_NEXT_AREA;
      area = new int[]{
        Script.getInt(parts[1]) - 1,
        Script.getInt(parts[2]),
        Script.getInt(parts[3]),
        Script.getInt(parts[4])
      };
    } else if (kind.equals("sprite")) {
      // Each value is an index into GameEngine.npcs; any of these NPCs can fire the trigger.
      sprites = new int[parts.length - 1];
      for (int i = 0; i < sprites.length; i++)
        sprites[i] = Script.getInt(parts[i + 1]);
      triggerType = TRIGGER_SPRITE;
      // parseHeader reads needsKey from the header after this call, so this reset does not last.
      needsKey = false;
    } else if (kind.equals("null")) {
      // Fires on the first checkTrigger call that passes the guards at its top.
      triggerType = TRIGGER_ALWAYS;
    } else if (kind.equals("expression")) {
      triggerType = TRIGGER_EXPRESSION;
      expression = parts[1];
    } else {
      // No case in checkTrigger handles this value, so the script never fires from its trigger.
      triggerType = TRIGGER_NONE;
    }
  }

  private void checkTrigger() {
    // Skips the test when input focus is on while no battle scene is active, or when focus is off
    // and the player has no control.
    if (GameEngine.inputFocus && !BattleScene.active || !GameEngine.inputFocus && !Clock.userControl)
      return;
    int x = GameEngine.npcs[GameEngine.currentNpc].anchorX;
    int y = GameEngine.npcs[GameEngine.currentNpc].anchorY;
    // The probe defaults to a zero-size point; only sprite type 29 uses a 16 by 16 box.
    int probeWidth = 0;
    int probeHeight = 0;
    short spriteWidth = GameEngine.npcs[GameEngine.currentNpc].spriteWidth;
    short spriteHeight = GameEngine.npcs[GameEngine.currentNpc].spriteHeight;
    // only checked while the current actor stands still on its anchor
    if (GameEngine.npcs[GameEngine.currentNpc].posX != x || GameEngine.npcs[GameEngine.currentNpc].posY != y + 1)
      return;
    // Area triggers test the actor's own anchor point, while sprite and nextArea triggers move the
    // probe ahead of the actor in its last direction.
    if (triggerType == TRIGGER_SPRITE || triggerType == TRIGGER_NEXT_AREA) {
      // move the probe point in front of the actor
      if (GameEngine.npcs[GameEngine.currentNpc].spriteType != 29) {
        // For example, a 16 by 32 sprite with last direction 1 moves the probe 24 along x and 16
        // back along y; direction 0 moves it sprite height plus 8 toward negative y.
        switch (GameEngine.npcs[GameEngine.currentNpc].lastDirection) {
          case 0: y += -spriteHeight - 8;
            x += spriteWidth / 2; break;
          case 1: x += spriteWidth + 8;
            y += -spriteHeight / 2; break;
          case 2: y += 8;
            x += spriteWidth / 2; break;
          case 3: x -= 8;
            y += -spriteHeight / 2; break;
        }
      } else {

        // This sprite type tests a 16 by 16 box; for directions 0 and 1 the offsets are pulled 16
        // and 14 closer to the actor than in the branch above.
        probeWidth = probeHeight = 16;

        switch (GameEngine.npcs[GameEngine.currentNpc].lastDirection) {
          case 0: y += -spriteHeight + 8;
            x += spriteWidth / 2; break;
          case 1: x += spriteWidth + 8 - 14;
            y += -spriteHeight / 2; break;
          case 2: y += 8;
            x += spriteWidth / 2; break;
          case 3: x -= 8;
            y += -spriteHeight / 2; break;
        }
      }
    }
    switch (triggerType) {
      case TRIGGER_AREA:
      case TRIGGER_NEXT_AREA:
        // While still marked inside, the only thing that can happen is noticing that the probe has
        // left; entry is tested on a later call.
        if (inArea) {
          if (!RenderCache.rectIntersects(x, y, probeWidth, probeHeight, area[0], area[1], area[2], area[3]))
            inArea = false;
          break;
        }
        // After entering without a key the script marks itself inside again, so it stays quiet
        // until the actor leaves. A keyed entry leaves inArea false, so another back press inside
        // can fire it again once the run ends.
        if (RenderCache.rectIntersects(x, y, probeWidth, probeHeight, area[0], area[1], area[2], area[3])) {
          if (!needsKey) {
            inArea = true;
            triggered = true;
            GameEngine.inputBlocked = true;
          } else if (GameCanvas.backPressed) {
            triggered = true;
            GameEngine.inputBlocked = true;
          }
        }
        break;

      case TRIGGER_SPRITE:
        if (sprites == null) {
          return;
        }
        // With a key requirement, nothing happens unless back is pressed, and the sprite test uses
        // the exact sprite rectangle.
        if (needsKey) {
          if (GameCanvas.backPressed) {
            for (int i = 0; i < sprites.length; i++) {
              if (GameEngine.npcs[sprites[i]].visible && RenderCache.rectIntersects(x, y, probeWidth, probeHeight, GameEngine.npcs[sprites[i]].posX, GameEngine.npcs[sprites[i]].posY, GameEngine.npcs[sprites[i]].spriteWidth, GameEngine.npcs[sprites[i]].spriteHeight)) {
                // runTriggerEffect may refuse to fire, for example when a required item is
                // missing; the loop still stops at this sprite.
                if (runTriggerEffect(GameEngine.npcs[sprites[i]].spriteType)) {
                  triggered = true;
                  pendingIndex = (byte)sprites[i];
                  copyState(GameEngine.npcs[sprites[i]]);
                  // talking to the NPC counts for talk tasks (event type 1)
                  MapLayer.onEvent(1, sprites[i]);
                }
                // Sprite type 9 gets action 6 whether or not the trigger fired.
                if(GameEngine.npcs[sprites[i]].spriteType == 9) {
                  GameEngine.npcs[sprites[i]].setNextAction(6);
                }
                break;
              }
            }
            break;
          } else {
            return;
          }
        }
        // Without a key, touching a visible listed NPC fires the script. The test box is 32 wider
        // and 32 taller than the sprite, with its x shifted 16 lower and its y 16 higher.
        for (int i = 0; i < sprites.length; i++) {
          if (GameEngine.npcs[sprites[i]].visible && RenderCache.rectIntersects(x, y, probeWidth, probeHeight, GameEngine.npcs[sprites[i]].posX - 16, GameEngine.npcs[sprites[i]].posY + 16, GameEngine.npcs[sprites[i]].spriteWidth + 32, GameEngine.npcs[sprites[i]].spriteHeight + 32)) {
            triggered = true;
            pendingIndex = (byte)sprites[i];
            copyState(GameEngine.npcs[sprites[i]]);
            break;
          }
        }
        break;
      case TRIGGER_ALWAYS:
        triggered = true;
        GameEngine.inputBlocked = true;
        break;

      case TRIGGER_EXPRESSION:
        // Evaluated on each idle update until it becomes true.
        if (Script.evaluateCondition(expression)) {
          triggered = true;
          GameEngine.inputBlocked = true;
        }
        break;
    }
  }

  private boolean runTriggerEffect(int spriteType) {
    // Only sprite type 58 is gated; every other type lets the trigger fire.
    switch (spriteType) {
      default: return true;
      case 58:
        // Holding at least one of id 26 in category 0 lets the trigger fire without using anything
        // up; otherwise one of id 25 must be removed, and a failed removal shows a tip and blocks
        // the trigger.
        if (GameEngine.hasItemAtLeast(0, 26, 1)) {
          GameCanvas.showTip(new String[]{"\u4F7F\u7528\u4E07\u80FD\u94A5\u5319"});
          return true;
        }
        if(!GameEngine.removeItem(0, 25, 1)) {
          GameCanvas.showTip(new String[]{"\u9700\u8981\u7269\u54C1\uFF1A\u94A5\u5319x1"});
          return false;
        }
        GameCanvas.showTip(new String[]{"#B\u5931\u53BB#A\u7269\u54C1\uFF1A\u94A5\u5319x1"});
        return true;
    }
  }

  static void checkProximity(int x, int y) {
    // Tests a 16 by 16 box at the current actor's position against every other visible NPC,
    // stopping at the first match.
    int playerX = GameEngine.npcs[GameEngine.currentNpc].posX;
    int playerY = GameEngine.npcs[GameEngine.currentNpc].posY;
    int probeWidth = 16;
    int probeHeight = 16;
    short spriteWidth = GameEngine.npcs[GameEngine.currentNpc].spriteWidth;
    short spriteHeight = GameEngine.npcs[GameEngine.currentNpc].spriteHeight;
    if (GameEngine.npcs == null) {
      return;
    }
    for (int index = 0; index < GameEngine.npcs.length; index++) {
      // Reacts only in canvas state 7 while the player has control.
      if (index != GameEngine.currentNpc && GameEngine.npcs[index].visible && RenderCache.rectTouches(playerX, playerY, probeWidth, probeHeight, GameEngine.npcs[index].posX, GameEngine.npcs[index].posY, GameEngine.npcs[index].spriteWidth, GameEngine.npcs[index].spriteHeight) && GameCanvas.currentState == 7 && Clock.userControl) {
        // Sprite type 57 also draws an aura above the current actor's anchor; the flag argument is
        // true on every sixth frame.
        if (GameEngine.npcs[index].spriteType == 57) {
          GameEngine.drawAura(GameEngine.npcs[GameEngine.currentNpc].anchorX - 2, GameEngine.npcs[GameEngine.currentNpc].anchorY - 48, GameCanvas.frameCounter % 6 == 0, 10500);
        }
        // Steps on every fourth frame and wraps after 3, so the values run 0, 1, 2, 3, 0.
        if (GameCanvas.frameCounter % 4 == 0) {
          bumpCounter++;
        }
        if (bumpCounter > 3) {
          bumpCounter = 0;
        }
        // Set on contact; nothing in this method clears it.
        hitFlag = true;
        return;
      }
    }
  }

  short addString(String text) {
    strings.addElement(text);
    // Returns the new entry's position, which nodes keep in slot 1 as a short.
    return (short)(strings.size() - 1);
  }

  private void addNode(Vector parent, short state, String path, short[] command) {
    // Node layout: slot 0 is the run state, slot 1 the path index and slots 2 onward the raw
    // command row, so the opcode sits at 2 and the first argument at 3.
    short[] node = new short[command.length + 2];
    node[0] = state;
    node[1] = addString(path);
    System.arraycopy(command, 0, node, 2, command.length);
    parent.addElement(node);
  }

  // node layout: [0] kind (0 = all, 1 = sequence), [1] state, [2] current slot, [3..] children
  private Vector buildTree(short[][] commands, int from, int to, String prefix, int kind) {
    // Slot numbers start at 3 so that a path segment equals the child's position in the Vector,
    // which markPathDone later reads back as an index.
    int slot = 3;
    // Each block vector starts with three strings: kind (0 runs all rows together, 1 runs them in
    // order), state ("0" until done, then "2") and the current slot, starting at "3".
    Vector vector = new Vector();
    vector.addElement("" + kind);
    vector.addElement("0");
    vector.addElement("3");
    // A child block keeps its opener row at slot 3, so a sequence's current slot starts on the
    // opener and resolveTree can read its condition.
    if (from > 0) {
      addNode(vector, BYTE_0, prefix + "|" + (slot++), commands[from - 1]);
    }
    for (int index = from; index < to; index++) {
      String path = prefix + "|" + (slot++);
      // Rows that open no block become leaf nodes; an opener builds a child vector from the row
      // after it up to and including its matching closer.
      switch (signedValue(commands[index][0])) {
        default:
          addNode(vector, BYTE_0, path, commands[index]);
          break;
        case 249: {
          // A 249 block becomes kind 0, so its rows run together; the loop then resumes after the
          // closer.
          int end = findMatchingEnd(commands, index, (short) 249, (short) 248);
          Vector child = buildTree(commands, index + 1, end + 1, path, 0);
          vector.addElement(child);
          index = end;
          break;
        }

        case 251: {
          // 251, 253 and 255 blocks all become sequences; resolveTree tells them apart by the
          // opener row at slot 3.
          int end = findMatchingEnd(commands, index, (short) 251, (short) 250);
          Vector child = buildTree(commands, index + 1, end + 1, path, 1);
          vector.addElement(child);
          index = end;
          break;
        }

        case 253: {
          int end = findMatchingEnd(commands, index, (short) 253, (short) 252);
          Vector child = buildTree(commands, index + 1, end + 1, path, 1);
          vector.addElement(child);
          index = end;
          break;
        }

        case 255: {
          int end = findMatchingEnd(commands, index, (short) 255, (short) 254);
          Vector child = buildTree(commands, index + 1, end + 1, path, 1);
          vector.addElement(child);
          index = end;
          break;
        }
      }
    }

    return vector;
  }

  private int findEndMarker(Vector vector) {
    // Looks only at the rows of this vector from slot 3, skipping nested blocks, and returns the
    // first 247 row's slot, or -1 if there is none.
    for (int i = 3; i < vector.size(); i++) {
      Object node = vector.elementAt(i);
      if ((node instanceof Vector) || getOpType((short[]) node) != 247) {
        continue;
      }
      return i;
    }
    return -1;
  }

  private int findMatchingEnd(short[][] commands, int start, short open, short close) {
    // Counts only openers and closers of the given pair, so nesting of the same kind is matched.
    // For rows 255, 1, 255, 254, 254 starting at 0, depth goes 1, 2, 1, 0 and the method returns
    // 4. It returns -1 when no closer matches.
    int depth = 0;
    for (int index = start; index < commands.length; index++) {
      int op = signedValue(commands[index][0]);
      if (op == open) {
        depth++;
      } else if (op == close) {
        if(--depth != 0) {
          continue;
        }
        return index;
      }
    }

    return -1;
  }

  public void loadString(int index) {
    // Public entry point used to finish a row by its path index, either after execute or from the
    // callbacks it sets up.
    String path = (String) strings.elementAt(index);
    markPathDone(tree, path);
  }

  private short markPathDone(Vector vector, String path) {
    // An empty vector counts as done.
    if (vector.size() <= 0) {
      return 2;
    }
    // 124 is the '|' separator; for path "|5|4" end is 2, this level's slot is 5 and "|4" is
    // passed down.
    int end = path.indexOf(124, 1);
    if(end == -1) {
      end = path.length();
    }
    int kind = Script.getInt((String) vector.elementAt(0));
    int index = Script.getInt(path.substring(1, end));
    switch (kind) {
      default:
        break;

      case 0: {
        // For a parallel block, the state is recomputed over the rows between the opener and the
        // closer: it becomes done only when every one of them is done.
        int state = 2;
        for (int i = 4; i < vector.size() - 1; i++) {
          Object node = vector.elementAt(i);
          if (node instanceof Vector) {
            Vector child = (Vector) node;
            if (i == index) {
              if (markPathDone(child, path.substring(end, path.length())) != 2) {
                state = 0;
              }
            } else if (Script.getInt((String) child.elementAt(1)) != 2) {
              state = 0;
            }
          } else {
            short[] command = (short[]) node;
            if (i == index) {
              command[0] = 2;
            }
            if (command[0] != 2) {
              state = 0;
            }
          }
        }

        vector.setElementAt("" + state, 1);
        return (short) state;
      }

      case 1: {
        // For a sequence, finishing the addressed row moves the current slot on by one, and
        // finishing the last row (the closer) marks the block done.
        Object node = vector.elementAt(index);
        if (node instanceof Vector) {
          Vector child = (Vector) node;
          if(markPathDone(child, path.substring(end, path.length())) == 2) {
            vector.setElementAt("" + (Script.getInt((String) vector.elementAt(2)) + 1), 2);
            if(index == vector.size() - 1) {
              vector.setElementAt("2", 1);
              return 2;
            } else {
              return 0;
            }
          }
          return 0;
        }
        vector.setElementAt("" + (Script.getInt((String) vector.elementAt(2)) + 1), 2);
        short[] command = (short[]) vector.elementAt(index);
        command[0] = 2;
        if(index == vector.size() - 1) {
          vector.setElementAt("2", 1);
          return 2;
        } else {
          return 0;
        }
      }
    }
    return 2;
  }

  private void resolveTree(Vector vector) {
    // A finished block is skipped, so each finished subtree costs only this check.
    if (vector.size() <= 0) {
      return;
    }
    if(Script.getInt((String) vector.elementAt(1)) == 2) {
      return;
    }
    switch (Script.getInt((String) vector.elementAt(0))) {
      case 0:
        // Calls every row between the opener and the closer on each pass; execute ignores rows
        // already started, so each row runs once while the block waits for the slow ones.
        for (int j = 4; j < vector.size() - 1; j++) {
          Object node = vector.elementAt(j);
          if (node instanceof Vector) {
            resolveTree((Vector) node);
          } else {
            execute((short[]) node);
          }
        }

        break;

      case 1:
        // A sequence looks only at the row in its current slot; a nested block there is advanced
        // by the recursive call.
        int current = Script.getInt((String) vector.elementAt(2));
        Object node = vector.elementAt(current);
        if (node instanceof Vector) {
          resolveTree((Vector) node);
        } else {
          short[] command = (short[]) node;
          switch (getOpType(command)) {
            case 247: {
              // Reaching 247 inside the then-part skips the else-part: the current slot jumps to
              // the closer, and marking the closer done finishes the block.
              int last = vector.size() - 1;
              vector.setElementAt("" + last, 2);
              loadString(((short[]) vector.elementAt(last))[1]);
              break;
            }

            case 248:
            case 250:
            case 254:
              // A closer reached in order moves the slot on and is marked done, which marks the
              // block done because the closer is its last row.
              vector.setElementAt("" + (Script.getInt((String) vector.elementAt(2)) + 1), 2);
              loadString(((short[]) node)[1]);
              break;

            case 249:
            case 251:
              // Opener rows need no work, so the slot steps past them and the block is resolved
              // again in the same call.
              vector.setElementAt("" + (Script.getInt((String) vector.elementAt(2)) + 1), 2);
              resolveTree(vector);
              break;

            case 252:
              // The loop closer sends the slot back to the 253 opener, which retests its condition
              // in the same call.
              vector.setElementAt("" + 3, 2);
              resolveTree(vector);
              break;

            case 253:
              // While the condition holds, all rows inside are reset to idle so they run again,
              // and the slot steps past the opener; once it fails, the block jumps to its closer
              // and finishes.
              if(resolveBool(command[ARG_3])) {
                resetTree(vector);
                vector.setElementAt("" + (current + 1), 2);
                resolveTree(vector);
              } else {
                int last = vector.size() - 1;
                vector.setElementAt("" + last, 2);
                loadString(((short[]) vector.elementAt(last))[1]);
                return;
              }
              break;
            case 255: {
              // A true condition runs the rows after the opener; a false one continues after the
              // 247 row, or finishes the block when it has no else part.
              boolean condition = resolveBool(command[ARG_3]);
              int next;
              if(condition) {
                next = current + 1;
              } else {
                int marker = findEndMarker(vector);
                if (marker == -1) {
                  int last = vector.size() - 1;
                  vector.setElementAt("" + last, 2);
                  loadString(((short[]) vector.elementAt(last))[1]);
                  return;
                }
                next = marker + 1;
              }
              vector.setElementAt("" + next, 2);
              resolveTree(vector);
              break;
            }

            default:
              execute(command);
              break;
          }
        }
        break;
    }
  }

  /**
   * Sets every leaf row back to idle, every current slot back to "3" and every state back to "0",
   * at each nesting level; slot 0 (the kind) is left as it is.
   */
  private void resetTree(Vector vector) {
    for (int i = 0; i < vector.size(); i++) {
      Object node = vector.elementAt(i);
      switch (i) {
        default:
          if (node instanceof Vector) {
            resetTree((Vector) node);
            break;
          }
          short[] command = (short[]) node;
          command[0] = 0;
          break;

        case 2:
          vector.setElementAt("3", 2);
          break;

        case 1:
          vector.setElementAt("0", 1);
          break;

        case 0:
          break;
      }
    }

  }

  private void execute(short[] command) {
    // Rows that are running or done are skipped, so a row is started only once until resetTree
    // clears it.
    if (command[0] != 0) {
      return;
    }
    // Marks the row as running. Cases that return before the end leave it in this state until
    // loadString is called with its path index.
    command[0] = 1;
    switch (getOpType(command)) {
      default:
        break;

      case 84: // 'T'
        PlayerActor.shakeActorIndex = resolveInt(command[ARG_3]);
        PlayerActor.shakeTicks     = resolveInt(command[ARG_4]);
        break;

      case 83: // 'S'
        GameEngine.hudVisible = resolveBool(command[ARG_3]);
        break;

      case 82: { // 'R'
        int actor = resolveInt(command[ARG_3]);
        short[] path = resolveShortArray(command[ARG_4]);
        GameEngine.npcs[actor].moveTo(path);
        // The actor gets this row's path index and returns at once, so the sequence waits here
        // until that index is reported back.
        GameEngine.npcs[actor].setFinishListener(this, command[1]);
        return;
      }

      case 81: { // 'Q'
        int actor = resolveInt(command[ARG_3]);
        GameEngine.npcs[actor].effectType = (byte)resolveInt(command[ARG_4]);
        break;
      }

      case 80: { // 'P'
        // Makes sure image set "4" is loaded before the indicator is switched.
        RenderCache.ensureImagesLoaded(1, new String[]{"4"});
        int actor = resolveInt(command[ARG_3]);
        GameEngine.npcs[actor].indicatorVisible = resolveBool(command[ARG_4]);
        break;
      }

      case 79: { // 'O'
        int actor = resolveInt(command[ARG_3]);
        int mode = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setOverlayMode(mode);
        break;
      }


      case 78: { // 'N'
        int actor = resolveInt(command[ARG_3]);
        int behavior = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].behavior = (byte)behavior;
        break;
      }


      case 77: { // 'M'
        int actor = resolveInt(command[ARG_3]);
        int duration = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].queueTimedAction(duration);
        GameEngine.npcs[actor].setFinishListener(this, command[1]);
        return;
      }


      case 76: { // 'L'
        int actor = resolveInt(command[ARG_3]);
        int spriteType = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setSpriteType(spriteType);
        break;
      }


      case 75: { // 'K'
        int actor = resolveInt(command[ARG_3]);
        short route[] = resolveShortArray(command[ARG_4]);
        GameEngine.npcs[actor].startPatrol(route);
        break;
      }


      case 74: { // 'J'
        int actor = resolveInt(command[ARG_3]);
        int level = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setStepSpeedLevel(level);
        break;
      }

      case 73: { // 'I'
        int actor = resolveInt(command[ARG_3]);
        int level = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setMoveDelayLevel(level);
        break;
      }

      case 72: { // 'H'
        int actor = resolveInt(command[ARG_3]);
        byte action = (byte)resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setNextAction(action);
        break;
      }

      case 71: { // 'G'
        int actor = resolveInt(command[ARG_3]);
        byte action = (byte)resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].queueAction(action);
        GameEngine.npcs[actor].setFinishListener(this, command[1]);
        return;
      }

      case 70: { // 'F'
        int actor = resolveInt(command[ARG_3]);
        int animation = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setFinishListener(this, command[1]);
        GameEngine.npcs[actor].setAnimation(animation);
        return;
      }

      case 69: { // 'E'
        int actor = resolveInt(command[ARG_3]);
        pendingDirection = resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].setDirection(pendingDirection);
        break;
      }

      case 68: { // 'D'
        int actor = resolveInt(command[ARG_3]);
        // The stored tick count is the first argument times the period times two; for example, 3
        // and 5 give 30.
        GameEngine.npcs[actor].countdownTicks = (short)resolveInt(command[ARG_4]);
        GameEngine.npcs[actor].countdownPeriod = (short)resolveInt(command[ARG_5]);
        // The row stays running until the countdown's listener reports its path index.
        GameEngine.npcs[actor].countdownTicks *= GameEngine.npcs[actor].countdownPeriod * 2;
        GameEngine.npcs[actor].setFinishListener(this, command[1]);
        return;
      }

      case 67: { // 'C'
        // The text is a comma list of NPC indices followed by a visibility word: "2,5,true" shows
        // NPCs 2 and 5, and any last word other than "true" hides them.
        String parts[] = Script.split(resolveString(command[ARG_3]), ",");
        boolean visible = parts[parts.length - 1].equals("true");
        for (int i = 0; i < parts.length - 1; i++)
          GameEngine.npcs[Script.getInt(parts[i])].setVisible(visible);
        break;
      }

      case 66: { // 'B'
        int actor = resolveInt(command[ARG_3]);
        int x = resolveInt(command[ARG_5]);
        int y = resolveInt(command[ARG_6]);
        pendingDirection = resolveInt(command[ARG_7]);
        // Stops the actor before moving it, so no walk in progress carries on from the new spot.
        GameEngine.npcs[actor].setNextAction(PlayerActor.ACTION_WAIT);
        GameEngine.npcs[actor].teleport(x, y, pendingDirection);
        break;
      }

      case 65: { // 'A'
        int actor = resolveInt(command[ARG_3]);
        boolean reverse = resolveBool(command[ARG_4]);
        int steps = resolveInt(command[ARG_5]);
        // When the fourth argument is true, the current actor moves instead of the actor named in
        // the first argument.
        int target = resolveBool(command[ARG_6]) ? GameEngine.currentNpc : actor;
        GameEngine.npcs[target].startTimedMove(reverse, steps);
        GameEngine.npcs[target].setFinishListener(this, command[1]);
        return;
      }

      case 64: { // '@'
        int actor = resolveInt(command[ARG_3]);
        short route[] = resolveShortArray(command[ARG_4]);
        GameEngine.npcs[actor].followRoute(route);
        GameEngine.npcs[actor].setFinishListener(this, command[1]);
        return;
      }

      case 57: { // '9'
        boolean enable = resolveBool(command[ARG_3]);
        // Disabling always clears flying as well, so the reset branch below runs.
        if(!enable) {
          flying = false;
        }
        if (enable) {
          GameEngine.npcs[0].actionFrame = 0;
          GameEngine.npcs[0].setSpriteType(29);
          GameEngine.bossActive = true;
        } else if (!enable && !flying) {
          GameEngine.npcs[0].actionFrame = 0;
          GameEngine.npcs[0].setSpriteType(0);
          GameEngine.npcs[0].overlayOffset = 0;
          GameEngine.bossActive = false;
        }
        break;
      }

      case 56: // '8'
        GameEngine.beginBattle = resolveBool(command[ARG_3]);
        break;

      case 55: // '7'
        Script.temp = GameEngine.countOf(resolveInt(command[ARG_3]), resolveInt(command[ARG_4]));
        break;

      case 54: // '6'
        flying = resolveBool(command[ARG_3]);
        if(flying) {
          // An actor that already has sprite type 29 only gets the flag set, with no effect and no
          // reset.
          if(GameEngine.npcs[0].spriteType == 29) {
            break;
          }
          AnimationScheduler.playEffect(GameEngine.npcs[0].drawX + 10, GameEngine.npcs[0].drawY - 18, 43, 0, 2962);
          GameEngine.npcs[0].resetIdle();
          GameEngine.setBossActive();
        } else if (!flying) {
          GameEngine.npcs[0].setNextAction(12);
          AnimationScheduler.playEffect(GameEngine.npcs[0].drawX + 18, GameEngine.npcs[0].drawY - 18, 44, 0, 2962);
          GameEngine.npcs[0].resetTicks();
          GameEngine.clearBossState();
        }
        break;

      case 53: { // '5'
        // Value 9 in the first argument means add and any other value means subtract; for example,
        // 9 and 50 add 50, while 0 and 50 subtract 50.
        int add = resolveInt(command[ARG_3]) != 9 ? 0 : 1;
        int amount = resolveInt(command[ARG_4]);
        GameEngine.addPotential(add != 0 ? amount : -amount);
        break;
      }

      case 52: { // '4'
        int result = resolveInt(command[ARG_3]);
        int mapIndex = resolveInt(command[ARG_4]);
        // Result 0 only sets status 1. Any other result sets status 3 and pays out the map's
        // experience, money and items, listing each in one notice.
        if(result == 0) {
          GameEngine.maps[mapIndex].status = 1;
        } else {
          GameEngine.maps[mapIndex].status = 3;
          int itemIds[] = GameEngine.maps[mapIndex].requirements;
          int itemCounts[] = GameEngine.maps[mapIndex].rewards;
          Vector messages = new Vector();
          messages.addElement("\u83B7\u5F97\u7ECF\u9A8C\uff1A" + GameEngine.maps[mapIndex].rewardExp);
          for (int i = 0; i < GameEngine.partyIds.length; i++) {
            // Every party member receives the same full amount of experience.
            GameEngine.roles[GameEngine.partyIds[i]].checkLevelUp(GameEngine.maps[mapIndex].rewardExp);
          }

          messages.addElement("\u83B7\u5F97\u91D1\u94B1\uff1A" + GameEngine.maps[mapIndex].rewardValue);
          GameEngine.money += GameEngine.maps[mapIndex].rewardValue;
          if (itemIds.length > 0) {
            messages.addElement("\u83B7\u5F97\u7269\u54C1\uff1A");
            // Ids and counts are read as parallel arrays, so both must have the same length.
            for (int i = 0; i < itemIds.length; i++) {
              messages.addElement(GameEngine.itemDefs[itemIds[i]].name + "x" + itemCounts[i]);
              GameEngine.addItem(0, itemIds[i], itemCounts[i], false);
            }

          }
          String lines[] = new String[messages.size()];
          messages.copyInto(lines);
          GameCanvas.showNotice(lines);
        }
        break;
      }

      case 49: // '1'
        BagScreen.openCategory(0, 50);
        // Stops the current actor if it is walking, so it does not keep moving behind the opened
        // screen.
        clearCurrent();
        break;

      case 48: // '0'
        BagScreen.openCategory(1, 50);
        clearCurrent();
        break;

      case 47: // '/'
        lastArgs = resolveShortArray(command[ARG_3]);
        BagScreen.openItemList(0, lastArgs, 100);
        break;

      case 46: // '.'
        BagScreen.openItemList(1, resolveShortArray(command[ARG_3]), 100);
        break;

      case 45: // '-'
        GameEngine.refreshRoles(GameEngine.partyIds);
        break;

      case 44: { // ','
        BattleUnit fighter = GameEngine.roles[resolveInt(command[ARG_3])];
        short skills[] = resolveShortArray(command[ARG_4]);
        // Each listed id is added once to category 1.
        for (int i = 0; i < skills.length; i++) {
          GameEngine.addItem(1, skills[i], 1, false);
        }
        break;
      }

      case 43: { // '+'
        resolveInt(command[ARG_3]);
        resolveInt(command[ARG_4]);
        resolveInt(command[ARG_5]);
        break;
      }

      case 42: { // '*'
        int role = resolveInt(command[ARG_3]);
        int level = resolveInt(command[ARG_4]);
        GameEngine.roles[role].setLevel(level);
        break;
      }

      case 41: { // ')'
        // Only adds: a first argument other than 9 leaves the experience unchanged.
        int add = resolveInt(command[ARG_3]) != 9 ? 0 : 1;
        int role = resolveInt(command[ARG_4]);
        int amount = resolveInt(command[ARG_5]);
        if (add != 0)
          GameEngine.roles[role].exp += amount;
        break;
      }

      case 40: { // '('
        int add = resolveInt(command[ARG_3]) != 9 ? 0 : 1;
        int amount = resolveInt(command[ARG_4]);
        GameEngine.addMoney(add != 0 ? amount : -amount);
        break;
      }

      case 39: { // '\''
        int add = resolveInt(command[ARG_3]) != 9 ? 0 : 1;
        int id = resolveInt(command[ARG_4]);
        int count = resolveInt(command[ARG_5]);
        // The same add-or-remove rule applies to categories 3, 1 and 0 in this case and the next
        // two.
        if (add != 0) {
          GameEngine.addItem(3, id, count, true);
        } else {
          GameEngine.removeItem(3, id, count);
        }
        break;
      }

      case 38: { // '&'
        int add = resolveInt(command[ARG_3]) != 9 ? 0 : 1;
        int id = resolveInt(command[ARG_4]);
        int count = resolveInt(command[ARG_5]);
        if (add != 0) {
          GameEngine.addItem(1, id, count, true);
        } else {
          GameEngine.removeItem(1, id, count);
        }
        break;
      }

      case 37: { // '%'
        int add = resolveInt(command[ARG_3]) != 9 ? 0 : 1;
        int id = resolveInt(command[ARG_4]);
        int count = resolveInt(command[ARG_5]);
        if (add != 0) {
          GameEngine.addItem(0, id, count, true);
        } else {
          GameEngine.removeItem(0, id, count);
        }
        break;
      }

      case 36: { // '$'
        int layer = resolveInt(command[ARG_3]);
        int tile = resolveInt(command[ARG_4]);
        GameCanvas.showTip(new String[]{"\u4EFB\u52A1\u66F4\u65B0\uFF01"});
        // a finished task (status 2) is handed in; any other is given
        if (MapLayer.taskStatus[tile] == MapLayer.TASK_READY)
          MapLayer.completeTask(layer, tile);
        else
          MapLayer.addTask(layer, tile);
        break;
      }

      case 35: { // '#'
        int layer = resolveInt(command[ARG_3]);
        int size = resolveInt(command[ARG_4]);
        MapLayer.removeTasksBelow(layer, size);
        // Adds every task below the given count except those with status 3.
        for (int i = 0; i < size; i++) {
          if (MapLayer.taskStatus[i] != 3)
            MapLayer.addTask(layer, i);
        }

        break;
      }

      case 34: { // '"'
        resolveBool(command[ARG_3]);
        boolean applyFlag = resolveBool(command[ARG_4]);
        String ids = resolveString(command[ARG_5]);
        // The literal text "null" clears the id list; otherwise it is a comma list of byte ids.
        if (!ids.equals("null")) {
          String parts[] = Script.split(ids, ",");
          Clock.selectedIds = new byte[parts.length];
          for (int i = 0; i < Clock.selectedIds.length; i++)
            Clock.selectedIds[i] = (byte)Script.getInt(parts[i]);

        } else {
          Clock.selectedIds = null;
        }
        GameEngine.startBattleMap(false, false, applyFlag, false);
        GameEngine.resetNpcState();
        break;
      }

      case 33: { // '!'
        int first = resolveInt(command[ARG_3]);
        int second = resolveInt(command[ARG_4]);
        int third = resolveInt(command[ARG_5]);
        String message = resolveString(command[ARG_6]);
        GameEngine.queueEnemy(first, second, third, message);
        break;
      }

      case 32: // ' '
        GameEngine.partyIds = resolveShortArray(command[ARG_3]);
        GameCanvas.showBusy(0);
        break;

      case 128:
        BattleScene.battleOver = true;
        break;

      case 129: {
        int fighterIndex = resolveInt(command[ARG_3]);
        BattleScene.castOn(fighterIndex, resolveInt(command[ARG_4]), resolveInt(command[ARG_5]));
        BattleScene.fighters[fighterIndex].setCallback(this, command[1]);
        return;
      }

      case 25: // '\031'
        GameEngine.scriptParam = resolveInt(command[ARG_3]);
        break;

      case 24: // '\030'
        GameEngine.dialogWrap = resolveBool(command[ARG_3]);
        GameEngine.dialogWrapIndex = resolveInt(command[ARG_4]);
        break;

      case 23: // '\027'
        GameEngine.fadeUp = resolveBool(command[ARG_3]);
        break;

      case 22: // '\026'
        GameEngine.dialogActive = resolveBool(command[ARG_3]);
        GameEngine.dialogIndex = resolveInt(command[ARG_4]);
        GameEngine.dialogOffsetX = resolveInt(command[ARG_5]);
        GameEngine.dialogOffsetY = resolveInt(command[ARG_6]);
        break;

      case 21: // '\025'
        GameEngine.pendingEffect = resolveInt(command[ARG_3]);
        break;

      case 20: // '\024'
        GameEngine.bossFlashOn = resolveBool(command[ARG_3]);
        break;

      case 19: // '\023'
        PlayerActor.effectTargetIndex = resolveInt(command[ARG_3]);
        PlayerActor.effectId = resolveInt(command[ARG_4]);
        PlayerActor.effectOffsetX = resolveInt(command[ARG_5]);
        PlayerActor.effectOffsetY = resolveInt(command[ARG_6]);
        break;

      case 18: // '\022'
        GameEngine.endlessShake = resolveBool(command[ARG_3]);
        MapScene.setWeather((byte)resolveInt(command[ARG_4]));
        MapScene.birdSet = resolveInt(command[ARG_5]);
        break;

      case 17: // '\021'
        GameEngine.bombFlag = (short)resolveInt(command[ARG_3]);
        break;

      case 16: // '\020'
        GameEngine.bonusShorts = resolveShortArray(command[ARG_3]);
        break;

      case 15: // '\017'
        GameEngine.fadeDown = resolveBool(command[ARG_3]);
        GameEngine.fadeIn = resolveBool(command[ARG_4]);
        break;

      case 14: // '\016'
        MapScene.spriteState++;
        break;

      case 13: // '\r'
        GameEngine.setWipeMode(resolveBool(command[ARG_3]));
        GameEngine.setActiveScript(this, command[1]);
        return;

      case 12: { // '\f'
        int scriptId = resolveInt(command[ARG_3]);
        resolveInt(command[ARG_4]);
        int layerMode = resolveInt(command[ARG_5]);
        short points[] = resolveShortArray(command[ARG_6]);
        // Points come in groups of 4: x, y, side and one unused value; the length must be a
        // multiple of 4.
        for (int i = 0; i < points.length; i += 4) {
          // For example, a tile width of 16 and a point at (40, 100) place the script at (48, 92).
          int x = points[i] + MapScene.tileWidth / 2;
          int y = points[i + 1] - MapScene.tileWidth / 2;
          short side = points[i + 2];
          // The default depth sorts by y, e.g. y 92 gives 1108; layer mode 1 puts the script at
          // depth 2000 and mode 2 at 0.
          int depth = y + 1000 + 16;
          switch (layerMode) {
            case 0: break;
            case 1: depth = 2000; break;
            case 2: depth = 0; break;
          }
          AnimationScheduler.addScript(x, y, scriptId, side, depth);
        }

        break;
      }

      case 11: { // '\013'
        int track = resolveInt(command[ARG_3]);
        int volume = resolveInt(command[ARG_4]);
        boolean playNow = resolveBool(command[ARG_5]);
        // Volume 0 stops the music; otherwise the track either plays at once without looping or is
        // stored in MapScene.loadStep for later.
        if (volume == 0) {
          Music.stop();
          break;
        } else if (playNow) {
          Music.musicLoop = false;
          Music.play(track, volume);
        } else {
          MapScene.loadStep = track;
        }
        break;
      }

      case 10: // '\n'
        MapScene.setWeather((byte)resolveInt(command[ARG_3]));
        break;

      case 9: // '\t'
        GameEngine.shakeTimer = resolveInt(command[ARG_3]);
        break;

      case 8: { // '\b'
        int bossIndex = resolveInt(command[ARG_3]);
        resolveInt(command[ARG_4]);
        GameEngine.startBoss((byte) bossIndex);
        break;
      }

      case 7: { // '\007'
        short layers[] = resolveShortArray(command[ARG_3]);
        // All layers are hidden first, so only the listed ones end up visible; a listed id outside
        // the array's range is ignored, and a null list leaves every layer hidden.
        for (int i = 0; i < GameEngine.layerVisible.length; i++)
          GameEngine.layerVisible[i] = false;

        if (layers != null) {
          for (int i = 0; i < layers.length; i++) {
            for (int j = 0; j < GameEngine.layerVisible.length; j++) {
              if (layers[i] == j) {
                GameEngine.layerVisible[j] = true;
                break;
              }
            }
          }
        }
        break;
      }

      case 6: { // '\006'
        int spriteId = resolveInt(command[ARG_3]);
        MapScene.removeQueuedSprites(spriteId);
        break;
      }

      case 5: { // '\005'
        int spriteId = resolveInt(command[ARG_3]);
        int second = resolveInt(command[ARG_4]);
        int third = resolveInt(command[ARG_5]);
        int fourth = resolveInt(command[ARG_6]);
        int fifth = resolveInt(command[ARG_7]);
        MapScene.queueSprite(spriteId, second, third, fourth, fifth);
        MapScene.loadSpriteImages(spriteId);
        break;
      }

      case 4: { // '\004'
        int animationId = resolveInt(command[ARG_3]);
        AnimationScheduler.removeAnimations(animationId);
        break;
      }

      case 3: { // '\003'
        int animationId = resolveInt(command[ARG_3]);
        int x = resolveInt(command[ARG_4]) + MapScene.tileWidth / 2;
        int y = resolveInt(command[ARG_5]) - MapScene.tileWidth / 2;
        // Any nonzero value becomes 1.
        int flip = resolveInt(command[ARG_6]) == 0 ? 0 : 1;
        int loops = resolveInt(command[ARG_7]);
        int minFrames = resolveInt(command[ARG_8]);
        int layerMode = resolveInt(command[ARG_9]);
        int tag = resolveInt(command[ARG_10]);
        // Same depth rule as opcode 12, except that layer mode 2 gives depth 300.
        int depth = y + 1000 + 16;

        switch(layerMode) {
          case 1: depth = 2000; break;
          case 2: depth = 300; break;
        }
        AnimationScheduler.addAnimation(x, y, animationId, flip, depth, loops, tag, 0, minFrames);
        break;
      }

      case 2: // '\002'
        // True sets bar speed 1 and stops the current actor; false sets -1. Either way the row
        // waits on the engine's active script link.
        if(resolveBool(command[ARG_3])) {
          GameEngine.barSpeed = 1;
          clearCurrent();
        } else {
          GameEngine.barSpeed = -1;
        }
        GameEngine.setActiveScript(this, command[1]);
        return;

      case 1: { // '\001'
        // One value selects the NPC the camera follows; two values "x,y" fix the camera at that
        // point. The row then waits for the map listener.
        String parts[] = Script.split(resolveString(command[ARG_3]), ",");
        if (parts.length == 1) {
          GameEngine.currentNpc = (byte)Script.getInt(parts[0]);
          GameEngine.cameraFixed = false;
        } else {
          GameEngine.npcCameraX = Script.getInt(parts[0]);
          GameEngine.npcCameraY = Script.getInt(parts[1]);
          GameEngine.cameraFixed = true;
        }
        GameEngine.map.setListener(this, command[1]);
        MapScene.pendingTap = true;
        GameEngine.resetNpcState();
        return;
      }

      case 96: { // '`'
        // Writes the done flag, so update will not reset the tree and the script stays finished.
        int flagValue = resolveInt(command[ARG_3]);
        // A negative eventIndex means the script has no persistent flag to store.
        if(eventIndex >= 0) {
          Script.events[eventIndex] = (byte)flagValue;
        }
        // A stage change stored by opcode 97 is applied only here, when the script ends.
        if (pendingSet) {
          applyPending();
        }
        endRequested = true;
        break;
      }

      case 97: // 'a'
        // Only stores the stage, position and direction; opcode 96 moves the player later.
        setPending(resolveInt(command[ARG_3]), resolveInt(command[ARG_4]), resolveInt(command[ARG_5]), resolveInt(command[ARG_6]));
        GameEngine.resetNpcState();
        break;

      case 98: // 'b'
        GameCanvas.showDialog((byte)resolveInt(command[ARG_3]), (byte)resolveInt(command[ARG_4]), resolveInt(command[ARG_5]), resolveString(command[ARG_6]), resolveString(command[ARG_7]), false, false);
        GameEngine.resetNpcState();
        break;

      case 99: // 'c'
        Clock.userControl = resolveBool(command[ARG_3]);
        System.out.println("isUserCtrl = " + Clock.userControl);
        GameEngine.resetNpcState();
        break;

      case 100: // 'd'
        Script.setValue(resolveString(command[ARG_3]), resolveString(command[ARG_4]));
        break;

      case 101: // 'e'
        delayTicks = resolveInt(command[ARG_3]);
        break;

      case 102: { // 'f'
        boolean option = resolveBool(command[ARG_3]);
        GameCanvas.showChoice(resolveString(command[ARG_4]), Script.split(resolveString(command[ARG_5]), ","), option);
        GameEngine.resetNpcState();
        break;
      }

      case 103: // 'g'
        GameEngine.updateRoles();
        break;

      case 104: // 'h'
        GameEngine.currentNpc = (byte) resolveInt(command[ARG_3]);
        break;

      case 105: { // 'i'
        // Stores a random value between the second and third arguments under the name given by the
        // first.
        int random = RenderCache.randomBetween(resolveInt(command[ARG_4]), resolveInt(command[ARG_5]));
        Script.setValue(resolveString(command[ARG_3]), random + "");
        break;
      }

      case 106: // 'j'
        GameCanvas.showTip(Script.split(resolveString(command[ARG_3]), "/"));
        break;

      case 107: // 'k'
        // Switches the bag to tab 1, runs the save command with -5, marks this script done and
        // ends it.
        BagScreen.activeTab = 1;
        BagScreen.handleSaveCommand(-5, true);

        if(eventIndex >= 0) {
          Script.events[eventIndex] = 1;
        }
        endRequested = true;
        break;

      case 108: { // 'l'
        String parts[] = Script.split(resolveString(command[ARG_3]), ",");
        // "null" clears the icon; otherwise the text is "icon,x,y".
        if(parts[0].equals("null")) {
          MapScene.activeIcon = -1;
        } else {
          MapScene.activeIcon = Script.getInt(parts[0]);
          MapScene.iconX = Script.getInt(parts[1]);
          MapScene.iconY = Script.getInt(parts[2]);
        }
        break;
      }

      case 110: { // 'n'
        int introId = resolveInt(command[ARG_3]);
        // Opens the intro screen only when Config allows the given id.
        if (Config.canSend(introId)) {
          GameCanvas.instance.introScreen.select(introId);
          clearCurrent();
        }
        break;
      }

      case 111: { // 'o'
        int scriptIndex = resolveInt(command[ARG_3]);
        // Clears another scene script's done flag and resets its tree, so that script can trigger
        // again.
        if (Clock.sceneUnits[scriptIndex].eventIndex >= 0) {
          Script.events[Clock.sceneUnits[scriptIndex].eventIndex] = 0;
        }
        Clock.sceneUnits[scriptIndex].resetTree(Clock.sceneUnits[scriptIndex].tree);
        break;
      }

      case 112: // 'p'
        GameCanvas.showSubtitle(resolveString(command[ARG_3]));
        GameEngine.resetNpcState();
        break;

      case 113: // 'q'
        GameCanvas.showBanner(resolveInt(command[ARG_3]), resolveString(command[ARG_4]), resolveString(command[ARG_5]));
        GameEngine.resetNpcState();
        break;

      case 114: // 'r'
        GameCanvas.showTip(Script.split(resolveString(command[ARG_3]), "/"));
        break;

      case 115: // 's'
        GameCanvas.tipPosition = (byte)resolveInt(command[ARG_3]);
        GameCanvas.showTipLines(Script.split(resolveString(command[ARG_4]), "/"));
        break;

      case 116: { // 't'
        int first = resolveInt(command[ARG_3]);
        int second = resolveInt(command[ARG_4]);
        int third = resolveInt(command[ARG_5]);
        GameCanvas.dialogPosition = (byte)resolveInt(command[ARG_6]);
        GameCanvas.showBubbleDialog((byte)first, (byte)second, third, resolveString(command[ARG_7]), resolveString(command[ARG_8]), false, false);
        GameEngine.resetNpcState();
        break;
      }

      case 117: // 'u'
        MapScene.selectedTag = (byte) resolveInt(command[ARG_3]);
        break;

      case 118: // 'v'
        MapScene.touchActive = resolveBool(command[ARG_3]);
        break;

      case 119: { // status command
        int id = resolveInt(command[ARG_3]);
        int status = resolveInt(command[ARG_4]);

        System.out.println((MapScene.spriteStates != null) + "");
        // Sets slot 0 of the given sprite's state row when the state table exists.
        if (MapScene.spriteStates != null) {
          MapScene.spriteStates[id][0] = (short)status;
          System.out.println("id = " + id + ", status = " + status);
        }
        break;
      }

      case 120: // snapshot/restore
        // 0 stores the player's stage and position in slot 0; any other value restores them and
        // re-enters that stage.
        if (resolveInt(command[ARG_3]) == 0) {
          saveSnapshot(0);
        } else {
          restoreSnapshot(0);
          GameEngine.resetNpcState();
        }
        break;

      // The story's end: the next fade to black (state 14) offers a new game (state 16).
      case 121:
        GameEngine.gameCleared = true;
        break;

      case 2880: {
        // Four "/"-separated lists: equipment ids and counts, then item ids and counts; the lists
        // in each pair must have the same length.
        final String[] equipIds = Script.split(resolveString(command[ARG_3]),"/");
        final String[] equipCounts = Script.split(resolveString(command[ARG_4]),"/");
        final String[] itemIds = Script.split(resolveString(command[ARG_5]),"/");
        final String[] itemCounts = Script.split(resolveString(command[ARG_6]),"/");
        final int gold        = resolveInt(command[ARG_7]);
        final Vector messages     = new Vector();
        messages.addElement("\u83b7\u5f97\uff1a");
        // Each reward line wraps the name in "#" markup with its grade character and adds "x" and
        // the count only when the count is above 1.
        if (equipIds!=null) for(int i=0;i<equipIds.length;i++){int id=Integer.parseInt(equipIds[i]);int cnt=Integer.parseInt(equipCounts[i]);GameEngine.addItem(1,id,cnt,false);messages.addElement("#"+GameEngine.equipDefs[id].gradeChar()+GameEngine.equipDefs[id].name+(cnt>1?"x"+cnt:"")+"#A");}
        if (itemIds!=null) for(int i=0;i<itemIds.length;i++){int id=Integer.parseInt(itemIds[i]);int cnt=Integer.parseInt(itemCounts[i]);GameEngine.addItem(0,id,cnt,false);messages.addElement("#"+GameEngine.itemDefs[id].gradeChar()+GameEngine.itemDefs[id].name+(cnt>1?"x"+cnt:"")+"#A");}
        // Gold is added and listed only when it is positive.
        if(gold>0){GameEngine.money+=gold;messages.addElement("\u91d1\u94b1"+gold);}
        final String[] lines = new String[messages.size()];
        messages.copyInto(lines);
        GameCanvas.showNotice(lines);
        break;
      }

      case OP_2881:
        // Sets the bag's fixed indices and tutorial counters before switching to canvas state 100
        // and showing tutorial step 0.
        BagScreen.lastCommand  = 3;
        BagScreen.selectedIndex2 = 0;
        BagScreen.gridIndex      = 5;
        GameCanvas.setState((byte) 100);
        BagScreen.tutorialId = 0;
        BagScreen.tutorialStep   = 0;
        BagScreen.showTutorialText(BagScreen.tutorialId, BagScreen.tutorialStep);
        break;

      case OP_2882: {
        // Five fixed category 1 entries of count 1 fill the bag list at positions 0 to 4, and
        // canvas state 91 then shows the entry at gridIndex.
        Vector items = new Vector();
        items.addElement(GameEngine.newItemEntry(1, 17,1));
        items.addElement(GameEngine.newItemEntry(1, 37,1));
        items.addElement(GameEngine.newItemEntry(1, 39,1));
        items.addElement(GameEngine.newItemEntry(1, 57,1));
        items.addElement(GameEngine.newItemEntry(1, 59,1));
        BagScreen.setItems(items, new short[]{0,1,2,3,4}, true);
        BagScreen.activePage = 1;
        GameCanvas.setState((byte) 91);
        BagScreen.showItemInfo(BagScreen.gridIndex);
        break;
      }
    }

    // Rows that fall through the switch count as done at once, which lets the enclosing sequence
    // move on.
    loadString(command[1]);
  }

  public static void clearCurrent() {
    // Only a walking actor is stopped; an actor in any other state is left alone.
    if (GameEngine.npcs[GameEngine.currentNpc].actionState == PlayerActor.ACTION_MOVE) {
      GameEngine.npcs[GameEngine.currentNpc].setNextAction(PlayerActor.ACTION_WAIT);
      GameEngine.npcs[GameEngine.currentNpc].actionFrame = 0;
    }
  }

  public static void setPending(int stage, int x, int y, int direction) {
    // Nothing moves until applyPending runs; calling this again replaces the stored target.
    pendingStage = stage;
    pendingX = x;
    pendingY = y;
    pendingDirection = direction;
    pendingSet = true;
  }

  /**
   * Uses the position and stage stored by setPending; enterStage clears pendingSet.
   */
  public static void applyPending() {
    GameEngine.setNpcSpawn(pendingX, pendingY, pendingDirection, true);
    GameEngine.enterStage(pendingStage);
  }

  private int getOpType(short[] command) {

    // Slot 2 holds the opcode, since slots 0 and 1 carry the node's state and path index.
    return signedValue(command[2]);
  }

  public boolean isDone() {
    // Advances the tree before checking it, so each call can execute rows as well as report
    // whether the script is done.
    resolveTree(tree);
    if(Script.getInt((String) tree.elementAt(1)) == 2) {
      return true;
    }
    return false;
  }

  public static void saveSnapshot(int slot) {
    // Replaces the slot with a new array; the weather goes into one static field, which a second
    // snapshot overwrites.
    snapshots[slot] = new int[4];
    snapshots[slot][0] = GameEngine.map.stageId;
    snapshots[slot][1] = GameEngine.npcs[0].posX;
    snapshots[slot][2] = GameEngine.npcs[0].posY;
    snapshots[slot][3] = GameEngine.npcs[0].lastDirection;
    savedWeather = MapScene.weatherId;
  }

  public static void restoreSnapshot(int slot) {
    // Places the player first and then enters the stored stage; the slot must have been filled by
    // saveSnapshot.
    GameEngine.setNpcSpawn(snapshots[slot][1], snapshots[slot][2], snapshots[slot][3], true);
    GameEngine.enterStage(snapshots[slot][0]);
  }
}
