/*
 * Models one battle combatant: its base and derived stats, its frame-by-frame animation state
 * machine, and the skill script it plays against a set of target units. recalcStats rebuilds the
 * stats from the PakLoader tables in a fixed order: base row, per-level growth, equipment, divine
 * item, enhancement, set bonuses, boss boost, division of luck and intelligence, then talents.
 * Each battle frame, update first steps the animation for actionState and then runs the skill rows
 * whose step column equals turnPhase. Those rows change the targets' hp, hit flags, states and
 * status rows directly. Energy is kept per side in the static roleEnergy array rather than per
 * unit, so units with the same side share one pool.
 */
import java.util.Vector;

public final class BattleUnit {

    /**
     * Codes stored in actionState. updateAnimation dispatches on the numeric value, so the frames
     * and the follow-up state each code gets are defined by the matching case there, not by the
     * name.
     */
    public static final byte stateNew = 0;
    public static final byte stateAttack = 1;
    public static final byte stateMove = 2;
    public static final byte stateHit = 3;
    public static final byte stateCast = 4;
    public static final byte stateDown = 5;
    public static final byte stateGuard = 6;
    public static final byte stateRetreat = 7;
    public static final byte stateDeath = 8;
    public static final byte stateDodgeReturn = 9;
    public static final byte stateSteal = 10;
    public static final byte stateFinish = 11;
    public static final byte stateSpell = 12;
    public static final byte stateIdle = 13;
    public static final byte stateDodge = 14;
    /**
     * Same value as stateSteal, so both select case 10 of updateAnimation, which plays the dodge
     * frames and rolls the escape at frame 4.
     */
    public static final byte stateWait = 10;
    public static final byte dirDown = 0;
    public static final byte dirLeft = 1;
    public static final byte dirRight = 2;
    public static final byte dirUp = 3;
    public static final byte dirDiagonal = 4;
    public static final byte dirSide = 5;
    public static final byte dirBack = 6;
    public static final byte dirFront = 7;
    public static final byte dirSpecial = 8;
    public static final byte dirCount = 9;
    public static final byte sideEnemy = 6;
    public static final byte phaseEarly = 0;
    public static final byte phaseMid = 1;
    public static final byte phaseLate = 2;
    public static final byte phaseEnd = 3;
    public static final byte phaseFinal = 4;
    public static final byte phaseBoss = 5;
    static final byte frameCount = 8;
    static final byte kindNone = 0;
    static final byte kindFire = 1;
    static final byte kindIce = 2;
    static final byte kindWind = 3;
    static final byte kindEarth = 4;
    static final byte kindLight = 5;
    static final byte kindDark = 6;
    static final byte kindSpecial = 7;
    public static final byte teamPlayer = 0;
    public static final byte noneValue = 0;
    public static final byte ownValue = 1;
    public static final byte statusOff = 0;
    public static final byte statusOn = 1;
    static final byte noTarget = 99;
    static final byte equipWeapon = 0;
    static final byte equipArmor = 1;
    static final byte equipAccessory = 2;
    /**
     * setActionState copies the old state and frame index here only when the state actually
     * changes; restoreState, called when the state-4 frames run out, returns to them.
     */
    byte actionState;
    byte previousActionState;
    /**
     * Logical position. updateFrame adds the per-frame motion deltas to it and derives drawX and
     * drawY from it with the fighterMotions offsets.
     */
    int posX;
    int posY;
    /**
     * Per-frame position deltas, parallel to frameSequence. updateAnimation nulls both at the
     * start of every call, so each state's frame setter must assign them again on every frame or
     * the unit stands still.
     */
    short[] moveDx;
    short[] moveDy;
    /**
     * Reset to isEnemyTeam() on each animated frame, and state 6 may flip it to face the target.
     * It picks column 1 instead of column 0 of the motion offsets and is passed to the tile
     * renderer.
     */
    boolean mirrored;
    /**
     * Index into frameSequence, moveDx and moveDy for the current frame; updateFrame reads all
     * three at this index, so callers keep it below frameSequence.length.
     */
    int frameIndex;
    int savedFrameIndex;
    byte[] frameSequence;
    /**
     * Sprite frame id read from frameSequence by updateFrame, used both to index fighterMotions
     * and to draw.
     */
    byte frameId;
    boolean visible = true;
    int drawX;
    int drawY;
    /**
     * Destination set by setTargetPos and reached by snapping at the end of states 6 and 7; the
     * generic death animation also overwrites it with random values at its frame 1.
     */
    short targetX;
    short targetY;
    /**
     * Position when setTargetPos was last called; computeMoveSpeed splits the distance from here
     * to the target into four steps.
     */
    short startX;
    short startY;
    Skill skill;
    /**
     * Units the running skill acts on. The script rows index it without null checks, so it must be
     * set before the script runs; resetScript nulls it.
     */
    BattleUnit[] targets;
    /**
     * runScriptActions runs only while skill is set, scriptRunning is true and finished is false.
     */
    boolean scriptRunning;
    boolean finished;
    /**
     * Frame countdown shared by animation and script: updateAnimation and runScriptActions each
     * decrement it and return while it is positive. Through update, a delay of 4 becomes 3 and
     * then 2 in one frame, 1 and 0 in the next, so both resume on the third frame.
     */
    byte delay;
    byte moveMode = 0;
    /**
     * Row index into the PakLoader tables and into roleEnergy. Sides 0 to 2 get energy, talents,
     * skills and level growth; higher sides skip those steps.
     */
    byte side;
    String name;
    byte level = 1;     //等级
    /**
     * Row of PakLoader.flags holding the per-level growth added by applyStatsRow.
     */
    byte statIndex;
    /**
     * Loaded from column 0 of the unit's counts row; selects the shadow image, the frame sequences
     * and the fighterFrames, fighterClips and fighterMotions entries.
     */
    byte modelId;
    int maxHp;
    int hp;
    short maxMp;
    short mp;
    /**
     * Upper bound for this side's energy: 300 for sides below 3 and 0 for the rest, raised by set
     * bonus index 2.
     */
    short energyCap;
    int nextLevelExp;
    int exp;
    int defense;
    int power;
    short speed;
    byte elementType;
    short intelligence;
    short luck;
    /**
     * Changed in this class only by set bonus index 7.
     */
    int critRate;
    /**
     * Set to 0 by loadBaseStats and then summed from the STAT_IMMORTAL column of the equipped
     * items.
     */
    short immortalPower;
    /**
     * Enhancement values added by applyEnhancedBonus: bonusAttack goes to both defense and power,
     * bonusDefense to speed, bonusCrit to luck and bonusDodge to intelligence, with bonusHp and
     * bonusMp going to the maxima.
     */
    int bonusAttack;
    int bonusDefense;
    int bonusHp;
    int bonusMp;
    int bonusDodge;
    int bonusCrit;
    // 敌人掉落的金钱（fighter 表第 10 列）
    int money;
    /**
     * Column 11 of the unit's counts row.
     */
    byte skillPattern;
    /**
     * Cleared to 0 by resetScript.
     */
    int turnCount;
    /**
     * Incremented each time this unit's script wraps up, either through state 11 or through
     * finishScript when the unit is dead.
     */
    short killCount;
    /**
     * Rolled once per script at step 3 from luck; it picks display style 2 for damage numbers and
     * triggers the full-view fill in applyDamage.
     */
    boolean criticalHit;
    /**
     * Set on every target at step 3, then rerolled by script row 12. applyDamage, canApplyEffect
     * and target effect rows with column 2 nonzero act only on targets with this set.
     */
    boolean hit;
    /**
     * Last amount dealt to or restored on this unit as a target; heals and energy gains reuse it
     * for their displayed number.
     */
    int damage;
    int waitTime;
    byte team;
    /**
     * Row of BattleScene.ENEMY_POSITIONS used as this unit's home spot in states 0 and 11 and by
     * script row 3.
     */
    byte positionIndex;
    boolean acted;
    /**
     * Next entry of itemDrops a steal will hand out; each success advances it, so each listed drop
     * is taken at most once.
     */
    int stealIndex;
    byte animDelay;
    /**
     * Ten rows of {turns left, strength}, created by init. A row counts as active while its turn
     * count is nonzero; rows 1 and 7 stun, and row 8's strength adds to the miss odds when this
     * unit attacks.
     */
    short[][] statusEffects;
    /**
     * One row per entry of the palette table for this side, each holding a skill id in element 0.
     */
    short[][] learnedSkills;
    /**
     * Six slots, each null or an array whose element 0 is an index into GameEngine.equipDefs. Slot
     * 0 drives getWeaponKind and slot 5 holds the divine item.
     */
    short[][] equipment = new short[6][];
    /**
     * Item ids, from the colors table for this side, handed out in order by stealItems.
     */
    byte[] itemDrops;
    AbilityData[] actions;
    /**
     * Talent level of each action, indexed by the action's index field, which buildActions sets to
     * its position in actions.
     */
    int[] frameFlags;
    /**
     * Skills usable in battle, rebuilt by buildSkillList from talent skills with a level above 0
     * plus the divine item's skill.
     */
    Skill[] battleSkills;
    /**
     * Layout counters for the status icons, refilled by drawStatusIcons on every draw.
     */
    private int drawnCount = 0;
    private int totalEffects = 0;
    /**
     * Current script step. Each non-delayed runScriptActions call executes the rows whose column 1
     * equals it and then increments it; resetScript sets it back to 0.
     */
    int turnPhase;
    /**
     * Armed at step 3 and cleared by grantActionEnergy, so the attacker earns action energy once
     * per script; it also gates the ID_OFFSET_3 steal roll.
     */
    private boolean firstHitPending = false;
    /**
     * Armed on each target at step 3; grantHitEnergy reads and clears it on the target.
     */
    private boolean hitEnergyPending = false;
    /**
     * One-shot listener: fireCallback hands callbackArg to it and then drops it.
     */
    EventScript listener;
    short callbackArg;
    // 本次行动已结束（技能不保留回合时）
    boolean canAct;
    // 有行动正在进行（BattleScene.markActive/markInactive）
    boolean active;
    byte flagState;
    // 普通攻击力的上下限，BattleScene.calcHit 在其间取值
    int minAttack;
    int maxAttack;
    /**
     * Shared by all units, one slot per side 0 to 2. Nothing in this class zeroes it after class
     * load, so units of the same side read and write the same total.
     */
    static int[] roleEnergy;

    /**
     * Energy is kept per role in the shared static roleEnergy array, indexed by side. Only sides
     * 0 to 2 have a slot, so other sides ignore all energy calls. The total is clamped to
     * energyCap, for example 290 + 20 with a cap of 300 stores 300.
     */
    void addEnergy(int amount) {
        if (side >= 3) {
            return;
        }
        int total = amount + getEnergy();
        roleEnergy[side] = Math.min(total, energyCap);
    }

    /**
     * Takes energy from this side's shared pool, flooring at 0: 20 - 50 stores 0. Sides 3 and
     * above are ignored.
     */
    void spendEnergy(int amount) {
        if (side >= 3) {
            return;
        }
        int remaining = getEnergy() - amount;
        roleEnergy[side] = Math.max(remaining, 0);
    }

    /**
     * Reads this side's pool; sides 3 and above always read 0.
     */
    int getEnergy() {
        int bonus = 0;
        if (side < 3) {
            bonus = roleEnergy[side];
        }

        return bonus;
    }

    /**
     * Only player roles build actions. These are abilities whose role (priority, the talent's
     * last byte) matches the side, plus those with role 3, which all roles share. Each is copied with its index in this list as
     * its slot, which frameFlags is indexed by.
     */
    public void buildActions() {
        if (team != 0 || side > 2) {
            return;
        }

        Vector candidates = new Vector();

        for (int i = 0; i < GameEngine.talents.length; ++i) {
            AbilityData ability = GameEngine.talents[i];
            if (ability.priority == side || ability.priority == 3) {
                candidates.addElement(ability);
            }
        }

        this.actions = new AbilityData[candidates.size()];

        for (int i = 0; i < this.actions.length; ++i) {
            this.actions[i] = new AbilityData();
            this.actions[i].copyFrom((AbilityData)candidates.elementAt(i), i);
        }

        this.updateFlags();
    }

    /**
     * Allocates a fresh level array, so any raised talent levels are replaced. Only actions with
     * abilityId 6 start at level 1; every other action starts at 0 and so gives no bonus and no
     * skill until raised.
     */
    public void updateFlags() {
        this.frameFlags = new int[this.actions.length];

        for (int i = 0; i < this.frameFlags.length; ++i) {
            if (this.actions[i].abilityId == 6) {
                this.frameFlags[i] = 1;
            } else {
                this.frameFlags[i] = 0;
            }
        }

    }

    /**
     * Linear search returning the first action with the id, or null when none matches. actions
     * must already be built.
     */
    public AbilityData findActionById(int id) {
        for (int i = 0; i < this.actions.length; ++i) {
            if (this.actions[i].abilityId == id) {
                return this.actions[i];
            }
        }

        return null;
    }

    /**
     * Runs last in recalcStats, after divideStats, so its luck and intelligence additions are not
     * divided by 100. It first rebuilds battleSkills, then for each non-skill action reads the
     * bonus for the current talent level and applies it when positive. KIND_ATTACK_PERCENT scales
     * power and defense by percent, for example power 200 with bonus 10 becomes 200 × 110 / 100 =
     * 220; the other kinds add flat amounts to the field in their case.
     */
    private void applyTalentBonuses() {
        if (side >= 3) {
            return;
        }

        buildSkillList();

        if (actions == null) {
            return;
        }
        for (int i = 0; i < actions.length; ++i) {
            AbilityData ability = actions[i];
            if (ability.kind == AbilityData.KIND_SKILL) {
                continue;
            }
            // The level is looked up through ability.index, which matches the action's position
            // from buildActions.
            short bonus = ability.getShortStat(frameFlags[ability.index]);
            if (bonus > 0) {
                switch (ability.kind) {
                    case AbilityData.KIND_ATTACK_PERCENT:
                        power = power * (100 + bonus) / 100;
                        defense = defense * (100 + bonus) / 100;
                        break;

                    case AbilityData.KIND_DEFENSE:
                        speed += bonus;
                        break;

                    case AbilityData.KIND_MAX_HP:
                        maxHp += bonus;
                        break;

                    case AbilityData.KIND_MAX_MP:
                        maxMp += bonus;
                        break;

                    case AbilityData.KIND_CRIT:
                        luck += bonus;
                        break;

                    case AbilityData.KIND_DODGE:
                        intelligence += bonus;
                        break;
                }
            }
        }
    }

    /**
     * Replaces battleSkills with the talent skills at a level above 0, followed by the divine
     * item's skill. Sides 3 and up and enemy-team units keep their previous list.
     */
    public void buildSkillList() {
        if (side >= 3 || team == 1) {
            return;
        }

        Vector skills = new Vector();

        for (int i = 0; i < actions.length; ++i) {
            if (actions[i].kind == AbilityData.KIND_SKILL && frameFlags[actions[i].index] > 0) {
                skills.addElement(buildTalentSkill(actions[i]));
            }
        }

        // 第6格装备对应的神祇技能加入技能列表
        if (equipment != null && equipment[5] != null) {
            // The divine item's entity rows start at its sockets field; the current phase picks
            // one, and a nonzero type there is a skill id.
            short equipId = equipment[5][0];
            Equipment equip = GameEngine.equipDefs[equipId];
            System.out.println("equip name = " + equip.name);
            byte phase = GameEngine.equipLevel(this, equipId);
            System.out.println("phase = " + phase + ", deityid = " + equip.sockets + ", ");
            // A phase of -1 from equipLevel skips the lookup, so no divine skill is added.
            if (phase != -1 && PakLoader.entities[equip.sockets + phase].type != 0) {
                skills.addElement(GameEngine.skillDefs[PakLoader.entities[equip.sockets + phase].type]);
            }

            System.out.println("Data.deity[equip.deityId + phase].skillId = " + PakLoader.entities[equip.sockets + phase].type);
        }

        // Vector.copyInto fills the new array in insertion order: talent skills first, divine
        // skill last.
        battleSkills = new Skill[skills.size()];
        skills.copyInto(battleSkills);
    }

    /**
     * Writes the talent-level values into the GameEngine.skillDefs entry itself rather than into a
     * copy, so every holder of that skill definition sees the new mpCost, power or statusLevel,
     * buffChance and buffTurns.
     */
    private Skill buildTalentSkill(AbilityData actorAbility) {
        Skill skillDef = GameEngine.skillDefs[actorAbility.value];
        int talentLevel = frameFlags[actorAbility.index];
        skillDef.mpCost = actorAbility.getTalentValue(talentLevel);
        // Only one of power and statusLevel is scaled: power when it is positive, otherwise
        // statusLevel when that is positive.
        if (skillDef.power > 0) {
            skillDef.power = actorAbility.getShortStat(talentLevel);
        } else if (skillDef.statusLevel > 0) {
            skillDef.statusLevel = actorAbility.getShortStat(talentLevel);
        }

        skillDef.buffChance = actorAbility.getByteStat(talentLevel);
        skillDef.buffTurns = actorAbility.getByteLevel(talentLevel);
        return skillDef;
    }

    /**
     * data holds side, hp percent and level in elements 0 to 2. Actions and talent levels are
     * built before recalcStats because applyTalentBonuses reads them, and hp is set afterwards so
     * it is taken from the final maxHp.
     */
    public void init(byte[] data, String skinId) {
        this.side = data[0];
        this.name = PakLoader.pakNames[this.side];
        this.level = data[2];
        this.buildActions();
        this.loadLearnedSkills();
        this.recalcStats();
        this.setDefaultEnergyCap();
        // hp starts as the data[1] share of maxHp through RenderCache.percentOf; mp starts full.
        this.hp = RenderCache.percentOf(this.maxHp, data[1]);
        this.mp = this.maxMp;
        this.nextLevelExp = GameEngine.expForLevel(this.level);
        this.animDelay = -15;
        // Ten empty status rows; tickStatusEffects and setStatus index this table without a null
        // check.
        this.statusEffects = new short[10][2];
        this.finished = false;
    }

    /**
     * Resets the cap before set bonuses add to it, so recalcStats does not stack bonuses from
     * earlier calls onto it.
     */
    void setDefaultEnergyCap() {
        if (side < 3) {
            energyCap = 300;
        } else {
            energyCap = 0;
        }
    }

    private void clearBuffers() {
    }

    /**
     * learnedSkills stays null when the palette entry for this side is null, so firstSkillId
     * needs a non-null table.
     */
    private void loadLearnedSkills() {
        this.learnedSkills = null;
        if (PakLoader.palette[this.side] != null) {
            this.learnedSkills = new short[PakLoader.palette[this.side].length][1];

            for (int i = 0; i < this.learnedSkills.length; ++i) {
                this.learnedSkills[i][0] = PakLoader.palette[this.side][i];
            }

        }
    }

    /**
     * Rebuilds every derived stat from the tables. The order matters: level growth and flat
     * bonuses land before the boss boost scales them, and all luck and intelligence sources are
     * summed before divideStats divides them by 100.
     */
    public void recalcStats() {
        this.loadBaseStats();
        this.setDefaultEnergyCap();
        // Growth uses level - 1, so level 1 gets no growth and level 10 gets nine times the row.
        this.applyStatsRow(this.statIndex, this.level - 1);
        this.applyEquipBonuses();
        this.applyDivineBonus();
        this.applyEnhancedBonus();
        this.applySetBonuses();
        // Adds 30 percent to maxHp, defense and power of sides 3 and up when battleMode is 0:
        // maxHp 1000 becomes 1300.
        this.boostBoss(30);
        // Integer division truncates: a luck total of 1599 becomes 15.
        this.divideStats(100);
        this.applyTalentBonuses();
        // Normal attack has no spread here: both bounds equal the final power.
        this.minAttack = this.maxAttack = this.power;
        this.nextLevelExp = GameEngine.expForLevel(this.level);
        // hp and mp are only clamped down, never raised, so a stat drop cuts them while a stat
        // gain leaves them as they were.
        this.hp = Math.min(this.hp, this.maxHp);
        this.mp = (short)Math.min(this.mp, this.maxMp);
        // Energy too: its cap drops when a set piece with an energy bonus is taken off.
        this.addEnergy(0);
    }

    /**
     * Reads the side's counts row: column 0 model, 1 enemy level, 2 maxMp, 3 defense, 4 power, 5
     * speed, 6 intelligence, 7 luck, 8 element, 9 exp, 10 money and 11 skillPattern; maxHp comes
     * from sizes and drops from colors.
     */
    private void loadBaseStats() {
        this.modelId = (byte) PakLoader.counts[side][0];
        this.level = resolveLevel(this.team);
        this.maxHp = PakLoader.sizes[this.side];
        this.maxMp = (short)PakLoader.counts[this.side][2];
        this.defense = PakLoader.counts[this.side][3];
        this.power = PakLoader.counts[this.side][4];
        this.speed = (short)PakLoader.counts[this.side][5];
        this.intelligence = (short)PakLoader.counts[this.side][6];
        this.luck = (short)PakLoader.counts[this.side][7];
        this.elementType = (byte) PakLoader.counts[this.side][8];
        // exp is loaded only while it is 0, so experience gained since the last recalculation is
        // kept.
        if (this.exp == 0) {
            this.exp = PakLoader.counts[this.side][9];
            System.out.println("modle = " + modelId + ", exp = " + this.exp);
        }

        this.money = PakLoader.counts[this.side][10];
        this.skillPattern = (byte) PakLoader.counts[this.side][11];
        this.itemDrops = PakLoader.colors[this.side];
        this.immortalPower = 0;
    }

    /**
     * Enemy-team units take their level from column 1 of the counts row; every other team keeps
     * the current level.
     */
    private byte resolveLevel(int team) {
        byte result = this.level;
        switch (team) {
            case 1:
                result = (byte) PakLoader.counts[this.side][1];
                break;
        }

        return result;
    }

    /**
     * Adds row × level for each stat; the row's order is maxHp, maxMp, defense, power, speed,
     * luck, intelligence, which differs from the counts-row order. Entries are signed bytes, so a
     * row can also lower a stat. Sides 3 and up have no growth.
     */
    private void applyStatsRow(int index, int level) {
        if (this.side >= 3) {
            return;
        }

        byte[] row = PakLoader.flags[index];
        this.maxHp += row[0] * level;
        this.maxMp += row[1] * level;
        this.defense += row[2] * level;
        this.power += row[3] * level;
        this.speed += row[4] * level;
        this.luck += row[5] * level;
        this.intelligence += row[6] * level;
    }

    private void boostBoss(int percent) {
        if (this.side >= 3 && BattleScene.battleMode == 0) {
            this.maxHp = this.maxHp * (100 + percent) / 100;
            this.defense = this.defense * (100 + percent) / 100;
            this.power = this.power * (100 + percent) / 100;
        }
    }

    /**
     * Each line sums one definition column over all non-null slots and adds it to the field on the
     * same line.
     */
    private void applyEquipBonuses() {
        if (this.equipment == null) {
            return;
        }
        this.defense += this.sumEquipStat(Equipment.STAT_LOW_ATTACK);
        this.power += this.sumEquipStat(Equipment.STAT_HIGH_ATTACK);
        this.speed += this.sumEquipStat(Equipment.STAT_DEFENSE);
        this.luck += this.sumEquipStat(Equipment.STAT_CRIT);
        this.intelligence += this.sumEquipStat(Equipment.STAT_DODGE);
        this.maxHp += this.sumEquipStat(Equipment.STAT_PRECISION);
        this.maxMp += this.sumEquipStat(Equipment.STAT_SPIRIT);
        this.immortalPower += this.sumEquipStat(Equipment.STAT_IMMORTAL);
    }

    /**
     * Collects each distinct nonzero grade among the equipped items, then applies that grade's set
     * bonuses once. Grades are kept as strings so Vector.contains can compare them by equals. With
     * two grade-3 pieces and one grade-5 piece, grade 3 is looked up with count 2 and grade 5 with
     * count 1.
     */
    private void applySetBonuses() {
        if (this.equipment == null) {
            return;
        }

        // 收集已装备的不重复grade
        Vector grades = new Vector();

        for (int i = 0; i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
                Equipment equip = GameEngine.equipDefs[this.equipment[i][0]];
                if (equip.grade > 0 && !grades.contains("" + equip.grade)) {
                    grades.addElement(equip.grade + "");
                }
            }
        }

        String[] gradeIds = new String[grades.size()];
        grades.copyInto(gradeIds);
        for (int i = 0; i < gradeIds.length; ++i) {
            // Each positive entry of the returned array is applied by its index through
            // applyStatBonus; zero and negative entries are skipped.
            int bonuses[] = findSetBonuses(Integer.parseInt(gradeIds[i]));
            for (int j = 0; j < bonuses.length; ++j) {
                if (bonuses[j] > 0) {
                    this.applyStatBonus(j, bonuses[j]);
                }
            }
        }
    }

    /**
     * Maps a set-bonus index to stats: 0 maxHp, 1 maxMp, 2 energy cap, 3 defense and power, 4
     * speed, 5 intelligence, 6 luck, 7 critRate; other indices do nothing.
     */
    private void applyStatBonus(int index, int amount) {
        switch (index) {
            case 0:
                this.maxHp += amount;
                break;

            case 1:
                this.maxMp += amount;
                break;

            case 2:
                // Raising the cap also grants the same amount of energy at once, clamped by
                // addEnergy to the new cap.
                this.energyCap += amount;
                this.addEnergy(amount);
                break;

            case 3:
                this.defense += amount;
                this.power += amount;
                break;

            case 4:
                this.speed += amount;
                break;

            case 5:
                this.intelligence += amount;
                break;

            case 6:
                this.luck += amount;
                break;

            case 7:
                this.critRate += amount;
                break;
        }
    }

    /**
     * Slot 5 holds the divine equipment. Its bonus grows with the phase from GameEngine.equipLevel.
     * For the ID_BASE item, phase 2 gives 100 + 2×50 = 200 to each of the four stats.
     */
    private void applyDivineBonus() {
        if (this.equipment == null || this.equipment[5] == null) {
            return;
        }

        short equipId = this.equipment[5][0];
        byte phase = GameEngine.equipLevel(this, equipId);
        if (equipId == Equipment.ID_BASE) {
            this.defense += 100 + phase * 50;
            this.power += 100 + phase * 50;
            this.maxHp += 100 + phase * 50;
            this.maxMp += 100 + phase * 50;
            this.speed += 10 + phase * 5;
        } else if (equipId == Equipment.ID_OFFSET_1) {
            switch (phase) {
                case 0:
                    this.defense += 30;
                    this.power += 30;
                    this.maxHp += 100;
                    this.maxMp += 20;
                    this.speed += 20;
                    break;

                case 1:
                    this.defense += 100;
                    this.power += 100;
                    this.maxHp += 100;
                    this.maxMp += 100;
                    this.speed += 30;
                    this.intelligence += 500;
                    this.luck += 500;
                    break;

                case 2:
                    this.defense += 200;
                    this.power += 200;
                    this.maxHp += 200;
                    this.maxMp += 200;
                    this.speed += 40;
                    this.intelligence += 800;
                    this.luck += 800;
                    break;
            }
        }

    }

    /**
     * Added before the boss boost and before divideStats, so luck and intelligence enhancements
     * are divided by 100 like the base values.
     */
    private void applyEnhancedBonus() {
        this.defense += this.bonusAttack;
        this.power += this.bonusAttack;
        this.speed += this.bonusDefense;
        this.luck += this.bonusCrit;
        this.intelligence += this.bonusDodge;
        this.maxHp += this.bonusHp;
        this.maxMp += this.bonusMp;
    }

    private void divideStats(int divisor) {
        this.luck /= divisor;
        this.intelligence /= divisor;
    }

    /**
     * Sums one definition column over the non-null slots; an unknown statType gives 0.
     */
    private int sumEquipStat(int statType) {
        int total = 0;

        for (int i = 0; i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
                short equipDefId = this.equipment[i][0];
                switch (statType) {
                    case Equipment.STAT_LOW_ATTACK:
                        total += GameEngine.equipDefs[equipDefId].lowAttack;
                        break;

                    case Equipment.STAT_HIGH_ATTACK:
                        total += GameEngine.equipDefs[equipDefId].highAttack;
                        break;

                    case Equipment.STAT_DEFENSE:
                        total += GameEngine.equipDefs[equipDefId].defense;
                        break;

                    case Equipment.STAT_PRECISION:
                        total += GameEngine.equipDefs[equipDefId].precision;
                        break;

                    case Equipment.STAT_SPIRIT:
                        total += GameEngine.equipDefs[equipDefId].spirit;
                        break;

                    case Equipment.STAT_CRIT:
                        total += GameEngine.equipDefs[equipDefId].crit;
                        break;

                    case Equipment.STAT_DODGE:
                        total += GameEngine.equipDefs[equipDefId].dodge;
                        break;

                    case Equipment.STAT_IMMORTAL:
                        total += GameEngine.equipDefs[equipDefId].immortalPower;
                        break;
                }
            }
        }

        return total;
    }

    /**
     * First counts every active status row, then draws icons for rows 2 to 8 only. Icons are
     * placed right to left from posX: with three drawn rows active, drawnCount is 1, 2 and 3
     * against a total of 3, giving x offsets of -36, -18 and 0. Active rows 0, 1 and 9 count
     * toward the total but draw nothing, which moves the drawn icons further left.
     */
    private void drawStatusIcons() {
        if (!this.isAlive() || this.statusEffects == null) {
            return;
        }
        this.drawnCount = 0;
        this.totalEffects = 0;

        for (int i = 0; i < this.statusEffects.length; ++i) {
            if (this.statusEffects[i][0] != 0) {
                ++this.totalEffects;
            }
        }

        for (int i = 0; i < this.statusEffects.length; ++i) {
            if (this.statusEffects[i][0] != 0) {
                // Status row to icon cell: row 2 uses cell 7, row 3 cell 8, row 4 cell 11, row 5
                // cell 5, row 6 cell 2, row 7 cell 3 and row 8 cell 4.
                switch (i) {
                    case 2:
                        ++this.drawnCount;
                        drawStatusIcon7();
                        break;

                    case 3:
                        ++this.drawnCount;
                        drawStatusIcon8();
                        break;

                    case 4:
                        ++this.drawnCount;
                        drawStatusIcon11();
                        break;

                    case 5:
                        ++this.drawnCount;
                        drawStatusIcon5();
                        break;

                    case 6:
                        ++this.drawnCount;
                        drawStatusIcon2();
                        break;

                    case 7:
                        ++this.drawnCount;
                        drawStatusIcon3();
                        break;

                    case 8:
                        ++this.drawnCount;
                        drawStatusIcon4();
                        break;
                }
            }
        }
    }

    /**
     * Status icon n is cell n of the 16 px status strip (battle image 3).
     */
    private static void queueStatusIcon(int n, int x, int y, int layer) {
        RenderCache.queueImageRegion(0, 3, x, y, n * 16, 0, 16, 16, (byte) 2, (byte) 0, layer);
    }

    /**
     * Each icon sits 75 px above posY, 18 px from its neighbour, at the same depth as the unit's
     * body.
     */
    private void drawStatusIcon7() {
        queueStatusIcon(7, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    private void drawStatusIcon8() {
        queueStatusIcon(8, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    private void drawStatusIcon4() {
        queueStatusIcon(4, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    private void drawStatusIcon2() {
        queueStatusIcon(2, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    private void drawStatusIcon11() {
        queueStatusIcon(11, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    private void drawStatusIcon5() {
        queueStatusIcon(5, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    private void drawStatusIcon3() {
        queueStatusIcon(3, this.posX + (this.drawnCount - this.totalEffects) * 18, this.posY - 75, this.posY + 1000 + 500);
    }

    /**
     * Queues the shadow, then the body, then the status icons. Models 1, 6 and 11 to 14 use shadow
     * image 14 unflipped; models 9, 4, 5 and 3 use image 15, flipped for enemies, with model 3
     * placed 8 px lower; all others use image 11.
     */
    public void draw() {
        if (!this.visible) {
            return;
        }
        int depth = this.posY + 1000 + 500;

        if (this.modelId == 1 || this.modelId == 6 || this.modelId == 11 || this.modelId == 12 || this.modelId == 13 || this.modelId == 14) {
            RenderCache.queueImage(0, 14, this.posX - 18, this.posY - 18 + 10, (byte)0, (byte)0, 1500);
        } else if (this.modelId == 9 || this.modelId == 4 || this.modelId == 5) {
            RenderCache.queueImage(0, 15, this.posX - 44, this.posY - 18, (byte)0, this.isEnemyTeam() ? (byte)1 : (byte)0, 1500);
        } else if (this.modelId == 3) {
            RenderCache.queueImage(0, 15, this.posX - 44, this.posY - 10, (byte)0, this.isEnemyTeam() ? (byte)1 : (byte)0, 1500);
        } else {
            RenderCache.queueImage(0, 11, this.posX - 18, this.posY - 18, (byte)0, this.isEnemyTeam() ? (byte)1 : (byte)0, 1500);
        }

        // Models 0 to 2 draw 14 depth units above other models at the same posY.
        if (this.modelId == 0 || this.modelId == 1 || this.modelId == 2) {
            RenderCache.queueTileRows(4, this.modelId, PakLoader.fighterFrames[this.modelId], PakLoader.fighterClips[this.modelId], this.drawX, this.drawY, this.frameId, this.mirrored, (byte)2, depth + 14);
        } else {
            RenderCache.queueTileRows(4, this.modelId, PakLoader.fighterFrames[this.modelId], PakLoader.fighterClips[this.modelId], this.drawX, this.drawY, this.frameId, this.mirrored, (byte)2, depth);
        }

        this.drawStatusIcons();
    }

    /**
     * Applies the current frame: reads the sprite id, adds this frame's delta to the position,
     * then offsets the draw point by the model's motion table, using column 1 for x when mirrored
     * and column 3 for y.
     */
    void updateFrame() {
        frameId = frameSequence[frameIndex];
        posX += moveDx == null ? 0 : moveDx[frameIndex];
        posY += moveDy == null ? 0 : moveDy[frameIndex];
        drawX = posX - PakLoader.fighterMotions[modelId][frameId][mirrored ? 1 : 0];
        drawY = posY + PakLoader.fighterMotions[modelId][frameId][3];
    }

    /**
     * Plays the effect only on the given frame, with x and y offset by MapScene.viewX and viewY.
     */
    void queueEffect(int frame, int x, int y, int effectId, int flip, int depth) {
        if (frameIndex == frame) {
            AnimationScheduler.playEffect(MapScene.viewX + x, MapScene.viewY + y, effectId, flip, depth);
        }
    }

    /**
     * One battle frame: the animation steps, then the attached skill script advances.
     */
    public void update() {
        updateAnimation();
        runScriptActions();
    }

    /**
     * Called every frame while the battle resolves: a unit left at 0 hp in the idle state takes
     * its death pose (state 5), which a full hp heal turns back to 0.
     */
    void updateStatus() {
        if (!isAlive() && actionState == stateNew) {
            setActionState(stateDown);
        }
    }

    /**
     * Advances one animation frame for actionState. Each case rebuilds its frame sequence and
     * deltas, applies the frame, then advances frameIndex and either loops, holds the last frame
     * or switches state when the sequence ends.
     */
    public void updateAnimation() {
        // Deltas are cleared first so that states whose setter assigns none, and delayed frames,
        // add no movement.
        moveDy = moveDx = null;
        if (delay > 0) {
            --delay;
            return;
        }
        mirrored = isEnemyTeam();
        visible = true;
        switch (actionState) {
            case 0:
                setMoveFrames();
                updateFrame();
                // Position is pinned to the home spot after updateFrame, so model 1's vertical bob
                // only shifts drawY for this frame and never builds up in posY.
                posX = BattleScene.ENEMY_POSITIONS[positionIndex][0];
                posY = BattleScene.ENEMY_POSITIONS[positionIndex][1];
                // A stunned unit holds frame 0 of the loop.
                if (isStunned()) {
                    frameIndex = 0;
                    return;
                }
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                    return;
                }
                return;
            // State 1 holds frame 0 indefinitely; states 2, 6 and 12 return here.
            case 1:
                frameSequence = new byte[]{0};
                frameIndex = 0;
                updateFrame();
                return;
            // State 2 plays the attack frames once and then switches to state 1.
            case 2:
                setAttackFrames();
                updateFrame();
                ++frameIndex;
                if (frameIndex >= frameSequence.length) {
                    setActionState((byte) 1);
                    return;
                }
                return;
            // State 3 loops the idle frames.
            case 3:
                setIdleFrames();
                updateFrame();
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = 0;
                    return;
                }
                return;
            // State 4 plays the spin once, then restoreState returns to the state and frame index
            // saved when state 4 was entered.
            case 4:
                setSpinFrames();
                updateFrame();
                if (++frameIndex >= frameSequence.length) {
                    restoreState();
                }
                return;
            // State 5 holds the last death frame; for the generic model it stays on frame 24, so
            // the one-time effect in setDeathFrames does not replay.
            case 5:
                setDeathFrames();
                updateFrame();
                if (++frameIndex >= frameSequence.length) {
                    frameIndex = frameSequence.length - 1;
                    return;
                }
                return;
            // State 6 turns to face the target when it lies behind, steps there in the computed
            // moves, then snaps onto the target and switches to state 1.
            case 6:
                if ((!this.isEnemyTeam() && this.targetX > this.posX) || (this.isEnemyTeam() && this.targetX < this.posX)) {
                    this.mirrored = true;
                }

                this.setHitFrames();
                this.updateFrame();
                if (++this.frameIndex >= this.frameSequence.length) {
                    // The snap covers what the steps do not, such as vertical distances under 8 px
                    // that computeMoveSpeed leaves out.
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    this.setActionState((byte) 1);
                }
                return;

            // State 7 moves the same way with the cast frames and returns to state 0;
            // computeMoveSpeed is called here rather than inside setCastFrames.
            case 7:
                this.setCastFrames();
                this.computeMoveSpeed();
                this.updateFrame();
                if (++this.frameIndex >= this.frameSequence.length) {
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    this.setActionState((byte) 0);
                }
                return;

            // State 8, a missed target's dodge, moves 24 px away and then holds its last frame
            // until script row 13 switches it to state 9.
            case 8:
                this.setDashFrames();
                this.updateFrame();
                if (++this.frameIndex >= this.frameSequence.length) {
                    this.frameIndex = this.frameSequence.length - 1;
                    return;
                }
                return;

            // State 9 moves the 24 px back and returns to state 0.
            case 9:
                this.setReturnFrames();
                this.updateFrame();
                if (++this.frameIndex >= this.frameSequence.length) {
                    this.setActionState((byte) 0);
                }
                return;

            // State 10 rolls the escape once, when frameIndex is 4, and returns to state 0 after
            // the twelfth frame.
            case 10:
                this.setDodgeFrames();
                this.updateFrame();
                if (this.frameIndex == 4) {
                    if (RenderCache.rollPercent(100)) {
                        BattleScene.battleOver = true;
                    } else {
                        GameCanvas.showTip(new String[]{"逃跑失败！"});
                    }
                }
                if (++this.frameIndex >= this.frameSequence.length) {
                    this.setActionState((byte) 0);
                }
                return;
            // State 11 lasts a single frame: frameIndex goes from 0 to 1, then the script is
            // reset, the scene's flags cleared, the unit counted and its callback fired.
            case 11:
                this.setMoveFrames();
                this.updateFrame();
                this.posX = BattleScene.ENEMY_POSITIONS[positionIndex][0];
                this.posY = BattleScene.ENEMY_POSITIONS[positionIndex][1];
                if (++this.frameIndex >= 1) {
                    this.resetScript();
                    BattleScene.clearAllFlags();
                    this.setActionState((byte) 0);
                    ++killCount;
                    fireCallback();
                    return;
                }
                return;
            // State 12 plays the stand frames and then switches to state 1.
            case 12:
                setStandFrames();
                this.updateFrame();
                if (++this.frameIndex >= this.frameSequence.length) {
                    this.setActionState((byte) 1);
                }
                return;

            // State 13 holds its last frame.
            case 13:
                this.setRetreatFrames();
                this.updateFrame();
                if (++this.frameIndex >= this.frameSequence.length) {
                    this.frameIndex = this.frameSequence.length - 1;
                }
                return;
        }
    }

    /**
     * Idle loops per model; each sprite id repeats for several frames to set its pace. Other
     * models hold sprite 0.
     */
    private void setIdleFrames() {
        switch (this.modelId) {
            case 0:
                this.frameSequence = new byte[]{20, 20, 20, 20, 21, 21, 21, 21, 22, 22, 22, 22, 23, 23, 23, 24, 24, 24, 24, 24, 25, 25,
                        25, 25, 25, 26, 26, 26, 26, 26, 25, 25, 25, 25, 25, 26, 26, 26, 26, 26, 27, 27, 27, 27, 27};
                break;

            case 1:
                this.frameSequence = new byte[]{7, 7, 7, 7, 9, 9, 9, 9, 10, 10, 10, 10, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 15, 15,
                        16, 16, 16, 16, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20, 22, 22, 22, 22};
                break;

            case 2:
                this.frameSequence = new byte[]{12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
                        13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 12};
                break;

            default:
                this.frameSequence = new byte[]{0};
                break;
        }
    }

    /**
     * Sixteen-frame loops per model; model 1 adds a 1 px vertical bob on frames 4 to 7 and 12 to
     * 15.
     */
    private void setMoveFrames() {
        switch (this.modelId) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 9:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1
                };
                break;

            case 1:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1
                };

                this.moveDy = new short[]{
                        0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1
                };
                break;

            case 4:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3
                };
                break;

            case 10:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0, 2, 2, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2
                };
                break;

            default:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1
                };
                break;
        }
    }

    /**
     * Model 1's attack moves 55 px back over frames 0 to 4 (-7, -33, -15) and returns the same 55
     * px on frames 17 to 20, netting 0; the default model shakes by -2, -1, +2, +1. applyMirror
     * reverses the direction for enemies.
     */
    private void setAttackFrames() {
        switch (this.modelId) {
            case 0:
                this.frameSequence = new byte[]{7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15};
                break;

            case 1:
                this.frameSequence = new byte[]{28, 28, 30, 30, 29, 29, 29, 29, 29, 29, 31, 31, 31, 31, 31, 26, 26, 24, 24, 32, 32, 32};

                this.moveDx = new short[]{-7, 0, -33, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, 0, 15, 7, 0};
                break;

            case 2:
                this.frameSequence = new byte[]{
                        6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9
                };
                break;

            default:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0, 0, 0, 0, 0
                };

                this.moveDx = new short[]{
                        -2, 0, -1, 0, 2, 0, 1, 0
                };
                break;
        }

        this.applyMirror();
    }

    /**
     * Cast sequences are 3 or 4 frames long; with 3 frames the fourth, zero step from
     * computeMoveSpeed is never reached.
     */
    private void setCastFrames() {
        switch (this.modelId) {
            case 0:
                this.frameSequence = new byte[]{
                        0, 0, 0
                };
                break;

            case 1:
                this.frameSequence = new byte[]{
                        0, 0, 0, 0
                };
                break;

            case 2:
                this.frameSequence = new byte[]{
                        10, 10, 11
                };
                break;

            default:
                this.frameSequence = new byte[]{
                        0, 0, 0
                };
                break;
        }
    }

    /**
     * Twelve frames of sprite 0 that move 24 px out (21, 2, 1) and 24 px back (-1, -2, -21),
     * netting 0.
     */
    private void setDodgeFrames() {
        this.frameSequence = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };

        this.moveDx = new short[]{
                21, 2, 1, 0, 0, 0, 0, 0, -1, -2, -21, 0
        };

        this.applyMirror();
    }

    /**
     * Negates the deltas in place for enemies. Each setter allocates a fresh array before calling
     * this, so the sign is flipped once per frame and does not alternate between frames.
     */
    private void applyMirror() {
        if (this.moveDx != null && this.isEnemyTeam()) {
            for (int i = 0; i < this.moveDx.length; ++i) {
                this.moveDx[i] = (short)(this.moveDx[i] * -1);
            }

        }
    }

    /**
     * Models 0 to 2 get 29 frames of sprite 0; other models keep whatever sequence was set last.
     */
    private void setRetreatFrames() {
        switch (this.modelId) {
            case 0:
            case 1:
            case 2:
                this.frameSequence = new byte[29];
                break;
        }
    }

    /**
     * Twenty-one frames of sprite 0 whose deltas sum to -14 px; models other than 0 to 2 keep the
     * previous sequence.
     */
    private void setStandFrames() {
        switch (this.modelId) {
            case 0:
                this.frameSequence = new byte[21];
                this.moveDx = new short[]{
                        0, 0, 0, 1, 1, 0, -6, -10, 0, 1,
                        1, 1, 0, 0, -4, 0, 0, 1, 0, 0, 0
                };
                break;

            case 1:
            case 2:
                this.frameSequence = new byte[21];
                this.moveDx = new short[]{
                        0, 0, 0, 1, 1, 0, -6, -10, 0, 1,
                        1, 1, 0, 0, -4, 0, 0, 1, 0, 0, 0
                };
                break;
        }
    }

    /**
     * Four frames moving 21, 2 and 1 px; the last delta is 0, so holding the final frame in state
     * 8 adds no further drift.
     */
    private void setDashFrames() {
        this.frameSequence = new byte[]{
                0, 0, 0, 0
        };

        this.moveDx = new short[]{
                21, 2, 1, 0
        };

        this.applyMirror();
    }

    /**
     * Mirror of the dash, moving the same 24 px back.
     */
    private void setReturnFrames() {
        this.frameSequence = new byte[]{
                0, 0, 0, 0
        };

        this.moveDx = new short[]{
                -21, -2, -1, 0
        };

        this.applyMirror();
    }

    /**
     * Hit frames per model, followed by the four computed steps toward targetX and targetY.
     */
    private void setHitFrames() {
        switch (this.modelId) {
            case 0:
                this.frameSequence = new byte[]{
                        3, 4, 5, 6
                };
                break;

            case 1:
                this.frameSequence = new byte[]{
                        24, 25, 26, 27
                };
                break;

            case 2:
                this.frameSequence = new byte[]{
                        5, 5, 6, 7
                };
                break;

            default:
                this.frameSequence = new byte[]{
                        0, 0, 0
                };
                break;
        }

        this.computeMoveSpeed();
    }

    /**
     * Chosen by side, not modelId. All sides share the shake deltas 4, -2, 3, -5, which cancel
     * every four frames, so the 4-frame sequences of sides 1 and 2 end where they began.
     */
    private void setSpinFrames() {
        switch (this.side) {
            case 0:
                this.frameSequence = new byte[]{16, 16, 17, 17, 16, 16, 17};
                break;

            case 1:
                this.frameSequence = new byte[]{
                        3, 3, 4, 4
                };
                break;

            case 2:
                this.frameSequence = new byte[]{
                        3, 3, 4, 4
                };
                break;

            default:
                this.frameSequence = new byte[7];
                break;
        }

        this.moveDx = new short[]{
                4, -2, 3, -5, 4, -2, 3, -5
        };

        this.applyMirror();
    }

    /**
     * Models 0 to 2 hold one death pose. Other models run 25 frames of sprite 0: random target
     * values at frame 1, an effect at frame 5, and hidden from frame 5 on.
     */
    private void setDeathFrames() {
        switch (this.modelId) {
            case 0:
                this.frameSequence = new byte[]{
                        28
                };
                break;

            case 1:
                this.frameSequence = new byte[]{
                        33
                };
                break;

            case 2:
                this.frameSequence = new byte[]{
                        16
                };
                break;

            default:
                this.frameSequence = new byte[25];
                if (this.frameIndex == 1) {
                    this.targetX = (byte)RenderCache.randomBetween(10, 12);
                    this.targetY = (byte)(RenderCache.randomUpTo(10) * (RenderCache.randomUpTo(1) == 0 ? -1 : 1));
                }

                this.moveDx = this.moveDy = null;
                // length - 20 is 5 here, so the effect plays on the first hidden frame.
                if (this.frameIndex == this.frameSequence.length - 20) {
                    AnimationScheduler.playEffect(this.posX, this.posY - 10, 42, 0, 1000);
                }

                if (this.frameIndex > 4) {
                    this.visible = false;
                }
                break;
        }
    }

    /**
     * Splits the move into four x steps: all but 6 px, then 4, 2 and 0. For dx = 100 that is 94,
     * 4, 2, 0; for dx = 3 it is -3, 4, 2, 0; both sum to dx. y is split into all but 4, then 3, 1,
     * 0 only when |dy| is at least 8; smaller vertical moves get no y steps. A zero move leaves
     * the arrays as they were.
     */
    void computeMoveSpeed() {
        int dx = this.targetX - this.startX;
        int dy = this.targetY - this.startY;
        if (dx == 0 && dy == 0) {
            return;
        }

        short firstX = (short) (dx > 0 ? dx - 6 : dx + 6);
        short secondX = (short)(dx > 0 ? 4 : -4);
        short thirdX = (short)(dx > 0 ? 2 : -2);
        short thirdY;
        short secondY;
        short firstY;
        if (dy != 0 && dy / 8 != 0) {
            firstY = (short)(dy > 0 ? dy - 4 : dy + 4);
            secondY = (short)(dy > 0 ? 3 : -3);
            thirdY = (short)(dy > 0 ? 1 : -1);
        } else {
            thirdY = 0;
            secondY = 0;
            firstY = 0;
        }

        this.moveDx = new short[] {
                firstX, secondX, thirdX, 0
        };

        this.moveDy = new short[] {
                firstY, secondY, thirdY, 0
        };
    }

    /**
     * Records the current position as the start of the move; all four values are narrowed to
     * short.
     */
    void setTargetPos(int x, int y) {
        startX = (short)posX;
        startY = (short)posY;
        targetX = (short)x;
        targetY = (short)y;
    }

    /**
     * frameIndex is reset even when the state is unchanged, restarting its animation; the saved
     * state and frame stay from the last real change.
     */
    public void setActionState(byte value) {
        if (this.actionState != value) {
            this.previousActionState = this.actionState;
            this.savedFrameIndex = this.frameIndex;
        }

        this.frameIndex = 0;
        this.actionState = value;
    }

    public void restoreState() {
        this.frameIndex = this.savedFrameIndex;
        this.actionState = this.previousActionState;
    }

    public void healFully() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    /**
     * Recalculates stats for the new level and refills hp and mp.
     */
    public void setLevel(int level) {
        this.level = (byte)level;
        this.recalcStats();
        this.healFully();
    }

    /**
     * Adds experience and levels up at most once per call: with exp 80, a gain of 50 and
     * nextLevelExp 100, the unit reaches the next level with exp 30. Anything still above the new
     * threshold waits for a later call. Level 99 stops both gains and level-ups.
     */
    public void checkLevelUp(int amount) {
        if (this.level >= 99) {
            return;
        }
        int newAmount = this.exp + amount;
        this.exp = newAmount;

        if (newAmount >= this.nextLevelExp) {
            this.exp = newAmount - this.nextLevelExp;
            // ++level runs before setLevel, whose recalcStats sets nextLevelExp for the new level.
            this.setLevel(++this.level);
            this.recalcStats();
            this.healFully();
        }
    }

    /**
     * Runs one step of the skill script. Each row of skill.effects is {type, step, arguments};
     * every call scans all rows and runs those whose step equals turnPhase, so several rows can
     * fire in one frame, in table order. Step 0 first resets the unit in the scene, and step 3
     * first marks every target hit, arms both energy flags and rolls the critical hit.
     */
    void runScriptActions() {
        if (skill == null || !this.scriptRunning || finished) {
            return;
        }
        if (this.delay > 0) {
            --this.delay;
            return;
        }

        // 1. 当前脚本step为初始化
        if (turnPhase == 0) {
            BattleScene.resetOne(this);
        }

        // 第3步：所有目标标记为命中
        if (turnPhase == 3 && targets != null) {
            for (int i = 0; i < targets.length; ++i) {
                this.targets[i].hit = true;
                this.targets[i].hitEnergyPending = true;
            }

            firstHitPending = true;
            delay = 0;
            criticalHit = rollLuck();
        }

        // 2. 遍历script中的指令
        for (int index = 0; index < skill.effects.length; ++index) {
            short eventType = skill.effects[index][0];
            // 只执行当前step的指令；单位阵亡时只执行23号指令
            if (skill.effects[index][1] != turnPhase || (!this.isAlive() && eventType != 23)) {
                continue;
            }

            switch (eventType) {
                case 0:
                    this.setActionState((byte)skill.effects[index][2]);
                    break;
                case 1: {
                    byte state = (byte)skill.effects[index][2];

                    // Row 1 sets every target to the state in column 2.
                    for (int i = 0; i < targets.length; ++i) {
                        this.targets[i].setActionState(state);
                    }
                    break;
                }
                case 2:
                    // Row 2 moves beside the first target, offset by columns 2 and 3; the x offset
                    // is negated for enemies so the same row works from either side.
                    this.setTargetPos(this.targets[0].posX + skill.effects[index][2] * (this.isEnemyTeam() ? -1 : 1), this.targets[0].posY + skill.effects[index][3]);
                    break;
                case 3:
                    // Row 3 moves back to the home spot.
                    this.setTargetPos(BattleScene.ENEMY_POSITIONS[this.positionIndex][0], BattleScene.ENEMY_POSITIONS[positionIndex][1]);
                    break;
                case 4: {
                    // Row 4 moves to an ally position. For enemies, slots 0 and 2 swap, slot 1
                    // stays, and any other slot becomes 0.
                    short slot = skill.effects[index][2];
                    if (this.isEnemyTeam() && slot != 1) {
                        slot = slot == 0 ? (short)2 : (short)0;
                    }

                    this.setTargetPos(BattleScene.ALLY_POSITIONS[slot][0] + skill.effects[index][3] * (this.isEnemyTeam() ? -1 : 1), BattleScene.ALLY_POSITIONS[slot][1] + skill.effects[index][4]);
                    break;
                }
                case 5:
                case 8: {
                    // Rows 5 and 8 place an effect at the unit itself: type 5 through playEffect
                    // and type 8 through addScript. Column 5 is the flip, inverted for enemies,
                    // and column 6 gives the depth level.
                    short effectId = skill.effects[index][2];
                    int x = this.posX + skill.effects[index][3] * (this.isEnemyTeam() ? -1 : 1);
                    int y = this.posY + skill.effects[index][4];
                    short flip = skill.effects[index][5];
                    if (this.isEnemyTeam()) {
                        flip = flip == 0 ? (short)1 : (short)0;
                    }

                    short depth = MapScene.depthForLevel(skill.effects[index][6]);
                    if (eventType == 5) {
                        AnimationScheduler.playEffect(x, y, effectId, flip, this.posY + depth);
                    } else {
                        AnimationScheduler.addScript(x, y, effectId, flip, this.posY + depth);
                    }
                    break;
                }
                case 6:
                case 9:
                    // Rows 6 and 9 place an effect on targets: on all of them when column 2 is 0,
                    // otherwise only on those hit. The flip here is inverted by the target's team,
                    // not the caster's.
                    for (int i = 0; i < this.targets.length; ++i) {
                        if ((byte)skill.effects[index][2] == 0 || this.targets[i].hit) {
                            short effectId = skill.effects[index][3];
                            int x = this.targets[i].posX + skill.effects[index][4] * (this.isEnemyTeam() ? -1 : 1);
                            int y = this.targets[i].posY + skill.effects[index][5];
                            short flip = skill.effects[index][6];
                            if (!this.targets[i].isEnemyTeam()) {
                                flip = flip == 0 ? (short)1 : (short)0;
                            }

                            short depth = MapScene.depthForLevel(skill.effects[index][7]);
                            if (eventType == 6) {
                                AnimationScheduler.playEffect(x, y, effectId, flip, this.targets[i].posY + depth);
                            } else {
                                AnimationScheduler.addScript(x, y, effectId, flip, this.targets[i].posY + depth);
                            }
                        }
                    }
                    break;
                case 7:
                case 10: {
                    // Rows 7 and 10 place an effect at an ally slot, swapped for enemies as in row
                    // 4; the depth is added to the effect's own y.
                    short effectId = skill.effects[index][2];
                    short slot = skill.effects[index][3];
                    if (this.isEnemyTeam() && slot != 1) {
                        slot = (byte)(slot == 0 ? 2 : 0);
                    }

                    int x = BattleScene.ALLY_POSITIONS[slot][0] + skill.effects[index][4] * (this.isEnemyTeam() ? -1 : 1);
                    int y = BattleScene.ALLY_POSITIONS[slot][1] + skill.effects[index][5];
                    short flip = skill.effects[index][6];
                    if (this.isEnemyTeam()) {
                        flip = flip == 0 ? (short)1 : (short)0;
                    }

                    short depth = MapScene.depthForLevel(skill.effects[index][7]);
                    if (eventType == 7) {
                        AnimationScheduler.playEffect(x, y, effectId, flip, y + depth);
                    } else {
                        AnimationScheduler.addScript(x, y, effectId, flip, y + depth);
                    }
                    break;
                }

                case 11: {
                    short percent = skill.effects[index][2];
                    byte critFlag = (byte)skill.effects[index][3];
                    // Row type 11 resolves the skill's effect. effectType 3 heals by percent,
                    // kinds 4 to 7 restore fixed pools, and all other kinds deal damage scaled by
                    // column 2 as a percent.
                    switch (skill.effectType) {
                        case 3:
                            this.healTargetsByPercent(percent);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            this.applyHeal(skill.effectType);
                            break;
                        default:
                            byte phase = GameEngine.equipLevel(this, Equipment.ID_OFFSET_3);
                            Equipment equip = GameEngine.equipDefs[Equipment.ID_OFFSET_3];
                            // Before damage, if the holder has the equipment with ID_OFFSET_3
                            // above phase 0 and firstHitPending is still armed, a steal roll runs at
                            // odds taken from that equipment's entity data. The roll comes before
                            // applyDamage, which clears firstHitPending.
                            if (phase > 0 && this.firstHitPending) {
                                this.stealItems(PakLoader.entities[equip.sockets + equip.refineStage].value, true);
                            }

                            // Column 3 equal to 1 lets a killing blow send the target straight to
                            // state 5.
                            this.applyDamage(percent, critFlag == 1);
                    }
                    break;
                }

                case 12:
                    // Row 12 rerolls hits; row 13 sends dodging targets back.
                    this.rollHits();
                    break;
                case 13:
                    this.advanceMissedTargets();
                    break;
                case 16:
                    // Row 16 tries to apply skill.status to each target. When an enemy targets a
                    // player whose ID_OFFSET_4 equipment phase is not -1, the odds drop by that
                    // equipment's entity value, never below 0: 40 less 15 gives 25.
                    for (int i = 0; i < this.targets.length; ++i) {
                        int odds = skill.buffChance;
                        if (this.team == 1 && this.targets[i].team == 0 && GameEngine.equipLevel(this.targets[i], Equipment.ID_OFFSET_4) != -1) {
                            Equipment equip = GameEngine.equipDefs[Equipment.ID_OFFSET_4];
                            odds = Math.max(0, odds - PakLoader.entities[equip.sockets + equip.refineStage].value);
                        }

                        if (this.targets[i].canApplyEffect(skill.status, odds, skill.statusLevel)) {
                            this.targets[i].setStatus(skill.status, skill.statusLevel, skill.buffTurns);
                        }
                    }
                    break;
                case 17:
                    // Row 17 clears skill.status on every target, with the special values handled
                    // by clearStatus.
                    for (int i = 0; i < this.targets.length; ++i) {
                        this.targets[i].clearStatus(skill.status);
                    }
                    break;
                case 18:
                    // Row 18 sets the delay; see the delay field for how many frames it pauses.
                    this.delay = (byte)skill.effects[index][2];
                    break;
                case 19:
                    // Row 19 enters state 10, the escape roll.
                    this.setActionState((byte)10);
                    break;
                case 20:
                    BattleScene.battleMode = (byte)skill.effects[index][2];
                    break;
                case 21:
                    // Column 3 is passed first and column 2 second.
                    GameEngine.startEffect(skill.effects[index][3], skill.effects[index][2]);
                    break;
                case 22:
                    GameEngine.eventParam = skill.effects[index][2];
                    GameEngine.eventValue = skill.effects[index][3];
                    break;

                case 23:
                    // Row 23 ends the script; it is the only row that still runs once the unit is
                    // dead.
                    this.finishScript();
                    break;

                case 24:
                    // Row 24 steals with odds 100 and shows the result.
                    this.stealItems(100, true);
                    break;
            }
        }

        // 进入下一个step
        ++this.turnPhase;
    }

    /**
     * For each target with drops left, a roll below odds adds the next drop to the inventory and
     * queues a message; a failed roll only logs. A target with no drops left always queues a
     * message, so the tip can appear even when every roll failed.
     */
    void stealItems(int odds, boolean showDialogue) {
        Vector messages = new Vector();

        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i].itemDrops != null && this.targets[i].stealIndex < this.targets[i].itemDrops.length) {
                // 随机生成概率值，触发窃取成功事件
                if (RenderCache.randomBetween(0, 99) < odds) {
                    GameEngine.addItem(0, targets[i].itemDrops[targets[i].stealIndex], 1, false);
                    Item item = GameEngine.itemDefs[this.targets[i].itemDrops[this.targets[i].stealIndex]];
                    messages.addElement("从" + this.targets[i].name + "处获得#" + item.gradeChar() + item.name + "#A");
                    ++this.targets[i].stealIndex;
                } else {
                    System.out.println("偷窃失败");
                }
            } else {
                messages.addElement(this.targets[i].name + "身上空无一物");
            }
        }

        if (showDialogue && messages.size() > 0) {
            String[] lines = new String[messages.size()];
            messages.copyInto(lines);
            GameCanvas.showTip(lines);
        }
    }

    /**
     * Counts down each positive turn count; a row that reaches 0 is replaced with a fresh {0, 0},
     * clearing its strength too. A negative count is left as it is and stays active for
     * hasStatusEffect.
     */
    void tickStatusEffects() {
        for (int i = 0; i < this.statusEffects.length; ++i) {
            if (statusEffects[i][0] > 0) {
                --statusEffects[i][0];
            }

            if (statusEffects[i][0] == 0) {
                statusEffects[i] = new short[2];
            }
        }
    }

    /**
     * Status 1 only returns the unit to state 0 and leaves row 1 as it is; 9 clears rows 3, 5, 6,
     * 7 and 8 together; any other value clears that row and must be below 10.
     */
    void clearStatus(int status) {
        switch (status) {
            case 1: {
                setActionState((byte) 0);
            }
            break;

            case 9: {
                statusEffects[6] = new short[2];
                statusEffects[3] = new short[2];
                statusEffects[5] = new short[2];
                statusEffects[7] = new short[2];
                statusEffects[8] = new short[2];
            }
            break;

            default: {
                statusEffects[status] = new short[2];
            }
        }

    }

    /**
     * Requires the target to be hit and alive and the odds roll to pass. An active effect of
     * greater strength blocks the new one, while equal or weaker is replaced: with strength 30 on
     * record, 20 is refused and 30 accepted.
     */
    private boolean canApplyEffect(int index, int odds, int strength) {
        if (this.hit && this.isAlive() && RenderCache.rollPercent(odds)) {
            if (this.hasStatusEffect(index)) {
                if (this.statusEffects[index][1] > strength) {
                    return false;
                }

                return true;
            }

            return true;
        }

        return false;
    }

    /**
     * Overwrites both the turn count and the strength of the row.
     */
    private void setStatus(int index, int value, int duration) {
        this.statusEffects[index][0] = (short)duration;
        this.statusEffects[index][1] = (short)value;
    }

    /**
     * A living unit goes to state 11, which performs the wrap-up on its next animation frame; a
     * dead unit wraps up at once.
     */
    void finishScript() {
        if (isAlive()) {
            setActionState(stateFinish);
        } else {
            resetScript();
            BattleScene.clearAllFlags();
            ++killCount;
            fireCallback();
        }
    }

    /**
     * Clears the script state but not skill or delay; the next script starts from step 0.
     */
    void resetScript() {
        scriptRunning = false;
        targets = null;
        turnCount = 0;
        turnPhase = 0;
        finished = false;
    }

    /**
     * Rerolls each target's hit, or forces it when BattleScene.alwaysHit is set. A miss shows an
     * effect and sends the target into state 8 to dodge.
     */
    private void rollHits() {
        for (int i = 0; i < this.targets.length; ++i) {
            this.targets[i].hit = (BattleScene.alwaysHit ? true : this.checkHit(this.targets[i]));
            if (!this.targets[i].hit) {
                BattleScene.addEffect(1, 5, this.targets[i].posX, this.targets[i].posY, this.targets[i].posY + 2000);
                this.targets[i].setActionState((byte) 8);
            }
        }

    }

    /**
     * Sends every target still in state 8 into state 9 to step back.
     */
    private void advanceMissedTargets() {
        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i].actionState == 8) {
                this.targets[i].setActionState(stateDodgeReturn);
            }
        }

    }

    /**
     * Stunned targets are always hit. Otherwise the miss chance is the target's intelligence plus
     * this attacker's row 8 strength, floored at 0: intelligence 15 with strength -5 gives 10.
     */
    boolean checkHit(BattleUnit target) {
        if (target.isStunned()) {
            return true;
        }

        int missOdds = Math.max(target.intelligence + statusEffects[8][1], 0);
        System.out.println("miss odds = " + missOdds);
        return !RenderCache.rollPercent(missOdds);
    }

    /**
     * Grants the attacker's action energy once, then for each hit target grants hit energy,
     * computes damage with BattleScene.calcHit, scales it by percent with a floor of 1, shows it,
     * and lowers hp to no less than 0. Missed targets get the miss energy instead.
     */
    private void applyDamage(int percent, boolean critical) {
        this.grantActionEnergy();

        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i].hit) {
                boolean wasAlive = this.targets[i].isAlive();
                grantHitEnergy(this.targets[i], true);
                this.targets[i].damage = BattleScene.calcHit(this, this.targets[i], this.skill);
                this.targets[i].damage = Math.max(1, RenderCache.percentOf(this.targets[i].damage, percent));
                BattleScene.addEffect(this.targets[i].damage, criticalHit ? 2 : 0, this.targets[i].posX, this.targets[i].posY, this.targets[i].posY + 2000);
                this.targets[i].hp -= this.targets[i].damage;
                this.targets[i].hp = Math.max(0, this.targets[i].hp);
                // 击倒敌人时通知任务（击杀任务）
                if (wasAlive && !this.targets[i].isAlive() && this.targets[i].isEnemyTeam()) {
                    // Fires the enemy-kill event only when this hit took an enemy from alive to
                    // dead.
                    MapLayer.onEvent(0, this.targets[i].side);
                }
                this.targets[i].noop();
                if (this.criticalHit) {
                    GameEngine.fillView(16711680, 6500);
                }

                // With the critical flag set, a target this hit leaves dead goes straight to state
                // 5; otherwise it plays state 4 and then returns to its saved state.
                if (critical && !this.targets[i].isAlive()) {
                    this.targets[i].setActionState((byte) 5);
                } else {
                    this.targets[i].setActionState((byte) 4);
                }
            } else {
                grantHitEnergy(this.targets[i], false);
            }
        }
    }

    /**
     * Skills below tier 3 give 5 energy, higher tiers 10; only player-team attackers earn it.
     */
    private void grantActionEnergy() {
        if (this.team == 0 && this.firstHitPending) {
            if (this.skill.tier < 3) {
                this.addEnergy(5);
            } else {
                this.addEnergy(10);
            }

            this.firstHitPending = false;
        }
    }

    /**
     * A player target gains energy when struck. A hit gives 7 or 8 once and clears the target's
     * hitEnergyPending. A miss gives 5 and keeps it armed. The flag read is the
     * target's.
     */
    private void grantHitEnergy(BattleUnit target, boolean hit) {
        if (target.team == 0 && target.hitEnergyPending) {
            if (hit) {
                target.addEnergy(RenderCache.randomBetween(7, 8));
                target.hitEnergyPending = false;
            } else {
                target.addEnergy(5);
            }
        }
    }

    /**
     * Heals every target, hit or not, by percent of the BattleScene.calcDamage amount, capped at
     * maxHp.
     */
    private void healTargetsByPercent(int amount) {
        for (int i = 0; i < targets.length; ++i) {
            targets[i].damage = BattleScene.calcDamage(targets[i], skill);
            targets[i].damage = RenderCache.percentOf(targets[i].damage, amount);
            BattleScene.addEffect(targets[i].damage, 1, targets[i].posX, targets[i].posY, targets[i].posY + 2000);
            targets[i].hp += targets[i].damage;
            targets[i].hp = Math.min(targets[i].maxHp, targets[i].hp);
        }
    }

    /**
     * Type 4 restores hp, 5 mp, 6 both and 7 energy, each to every target regardless of hit.
     */
    private void applyHeal(byte type) {
        switch (type) {
            case 4:
                for (int i = 0; i < this.targets.length; ++i) {
                    // The hp gain is skill.power as a percent of maxHp plus hpFlat.
                    int heal = RenderCache.percentOf(this.targets[i].maxHp, this.skill.power) + this.skill.hpFlat;
                    System.out.println("SF_HPHEAL == " + heal);
                    this.targets[i].damage = heal;
                    BattleScene.addEffect(this.targets[i].damage, 1, this.targets[i].posX, this.targets[i].posY, this.targets[i].posY + 2000);
                    this.targets[i].hp += this.targets[i].damage;
                    this.targets[i].hp = Math.min(this.targets[i].maxHp, this.targets[i].hp);
                    // Reviving writes actionState directly, so the saved previous state is not
                    // updated.
                    if (this.targets[i].actionState == stateDown) {
                        this.targets[i].actionState = stateNew;
                    }
                }
                break;

            case 5:
                for (int i = 0; i < this.targets.length; ++i) {
                    int heal = RenderCache.percentOf(this.targets[i].maxMp, this.skill.mpPercent) + this.skill.mpFlat;
                    System.out.println("SF_MPHEAL == " + heal);
                    this.targets[i].damage = heal;
                    BattleScene.addEffect(this.targets[i].damage, 6, this.targets[i].posX, this.targets[i].posY, this.targets[i].posY + 2000);
                    this.targets[i].mp += this.targets[i].damage;
                    this.targets[i].mp = (short)Math.min(this.targets[i].maxMp, this.targets[i].mp);
                }
                break;
            case 6:
                for (int i = 0; i < this.targets.length; ++i) {
                    int hpHeal = RenderCache.percentOf(this.targets[i].maxHp, this.skill.power) + this.skill.hpFlat;
                    int mpHeal = RenderCache.percentOf(this.targets[i].maxMp, this.skill.mpPercent) + this.skill.mpFlat;
                    System.out.println("SF_ALLHEAL" + hpHeal + "  SF_ALLHEAL == " + mpHeal);
                    this.targets[i].damage = hpHeal;
                    BattleScene.addEffect(hpHeal, 1, this.targets[i].posX, this.targets[i].posY, this.targets[i].posY + 2000);
                    // The mp number is offset 10 px right and 15 px up from the hp number.
                    BattleScene.addEffect(mpHeal, 6, this.targets[i].posX + 10, this.targets[i].posY - 15, this.targets[i].posY + 2000);
                    this.targets[i].hp += this.targets[i].damage;
                    this.targets[i].hp = Math.min(this.targets[i].maxHp, this.targets[i].hp);
                    this.targets[i].mp += mpHeal;
                    this.targets[i].mp = (short)Math.min(this.targets[i].maxMp, this.targets[i].mp);
                }
                break;
            case 7:
                for (int i = 0; i < this.targets.length; ++i) {
                    // Energy gain is a percent of the target's energy cap. addEnergy clamps the
                    // stored total to that cap.
                    int gain = RenderCache.percentOf(this.targets[i].energyCap, this.skill.energyPercent);
                    System.out.println("SF_EPHEAL == " + gain);
                    this.targets[i].damage = gain;
                    BattleScene.addEffect(this.targets[i].damage, 0, this.targets[i].posX, this.targets[i].posY, this.targets[i].posY + 2000);
                    this.targets[i].addEnergy(this.targets[i].damage);
                }
                break;
        }
    }

    boolean isAlive() {
        return this.hp > 0;
    }

    private boolean allTargetsHit() {
        for (int i = 0; i < this.targets.length; ++i) {
            if (!this.targets[i].hit) {
                return false;
            }
        }

        return true;
    }

    private boolean anyAlive() {
        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i].isAlive()) {
                return true;
            }
        }

        return false;
    }

    int firstSkillId() {
        return this.learnedSkills[0][0];
    }

    /**
     * Uses luck after divideStats as the percent chance.
     */
    private boolean rollLuck() {
        return RenderCache.rollPercent(this.luck);
    }

    boolean isEnemyTeam() {
        return this.team == 1;
    }

    /**
     * Sides 3 to 7, 17, 18 and 20.
     */
    boolean isBossLike() {
        return (this.side >= 3 && this.side <= 7) || this.side == 17 || this.side == 18 || this.side == 20;
    }

    /**
     * False when the table or row is missing; any nonzero count, including a negative one, counts
     * as active.
     */
    boolean hasStatusEffect(int index) {
        return this.statusEffects != null && this.statusEffects[index] != null ? this.statusEffects[index][0] != 0 : false;
    }

    /**
     * Rows 1 and 7 stun: a stunned unit holds its idle frame and is always hit.
     */
    boolean isStunned() {
        return this.hasStatusEffect(1) || this.hasStatusEffect(7);
    }

    void noop() {
    }

    public void setCallback(EventScript script, short arg) {
        this.listener = script;
        this.callbackArg = arg;
    }

    /**
     * The listener is dropped after one call, so a callback fires at most once per setCallback.
     */
    public void fireCallback() {
        if (this.listener == null) {
            return;
        }
        this.listener.loadString(this.callbackArg);
        this.listener = null;
    }

    /**
     * Slot 0 item id 5 gives kind 1, 6 gives 2 and 7 gives 3; anything else, or no weapon, gives
     * 0. The id is narrowed to byte first.
     */
    public byte getWeaponKind() {
        if (this.equipment != null && this.equipment[0] != null) {
            byte weaponId = (byte)this.equipment[0][0];
            if (weaponId == 5) {
                return 1;
            } else if (weaponId == 6) {
                return 2;
            } else {
                return (byte)(weaponId == 7 ? 3 : 0);
            }
        } else {
            return 0;
        }
    }

    /**
     * Grade 0 always counts 0.
     */
    public int countEquippedOfType(int type) {
        if (type == 0) {
            return 0;
        }

        int count = 0;

        for (int i = 0; i < this.equipment.length; ++i) {
            if (this.equipment[i] != null && GameEngine.equipDefs[this.equipment[i][0]].grade == type) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Passes the piece count less one, so a single piece asks for index 0 and two pieces for index
     * 1.
     */
    public int[] findSetBonuses(int type) {
        return GameEngine.suitBonuses(type, this.countEquippedOfType(type) - 1);
    }

    /**
     * Returns the roles whose list for the item's slot contains the type; a role listed twice for
     * that slot appears twice.
     */
    public int[] findSlotIndices(byte type) {
        Vector matches = new Vector();
        byte slot = Equipment.toSlotIndex(type);

        for (int role = 0; role < PakLoader.roleEquipTypes.length; ++role) {
            for (int j = 0; j < PakLoader.roleEquipTypes[role][slot].length; ++j) {
                if (PakLoader.roleEquipTypes[role][slot][j] == type) {
                    matches.addElement(role + "");
                }
            }
        }

        int[] result = new int[matches.size()];

        for (int i = 0; i < matches.size(); ++i) {
            result[i] = Integer.parseInt((String)matches.elementAt(i));
        }

        return result;
    }

    /**
     * Looks up the inventory entry, maps its item id through itemIndexOf to an equipment
     * definition, and equips only when this side is among the roles allowed for that type. When
     * nothing is equipped, including when GameEngine.tryEquip refuses, a tip lists the allowed
     * role names.
     */
    public boolean tryEquipItem(int index) {
        boolean equipped = false;
        short[] entry = (short[])GameEngine.items.elementAt(index);
        Equipment equip = GameEngine.equipDefs[GameEngine.itemIndexOf(entry[1])];
        byte slot = Equipment.toSlotIndex(equip.type);
        int[] roleIds = this.findSlotIndices(equip.type);

        for (int i = 0; i < roleIds.length; ++i) {
            if (roleIds[i] == this.side) {
                equipped = GameEngine.tryEquip(this, slot, index);
                break;
            }
        }

        if (!equipped) {
            String roleNames = "";

            for (int i = 0; i < roleIds.length; ++i) {
                roleNames = roleNames + (i == 0 ? "" : "、") + GameEngine.roles[roleIds[i]].name;
            }

            GameCanvas.showTip(new String[]{roleNames + "专属装备"});
            return equipped;
        } else {
            return equipped;
        }
    }

    static {
        // Three zeroed slots, one for each of sides 0 to 2.
        roleEnergy = new int[3];
    }
}
