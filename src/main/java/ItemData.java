/**
 * Holds one item's stats, filled by load from packed data indices that Script resolves against the
 * class-wide tables strings, ints and shortArrays, so those tables must be set before any item
 * loads. The TYPE_, TARGET_, ELEMENT_ and EFFECT_ constants are the codes stored in type, target,
 * element and effect, and the FIELD_ constants are the positions load reads in dataIndices. After
 * loading, an item whose id is listed in randomEffectIds can have its effect rerolled by
 * rollRandomEffect.
 */
public class ItemData {
    String name;
    String description;
    int id;
    byte type;
    byte subType;
    byte level;
    byte quality;
    short price;
    short count;
    int value;
    int extraValue;
    int bonus;
    byte effect;
    byte effectRate;
    short effectValue;
    byte effectTurns;
    byte target;
    short attack;
    short defense;
    short speed;
    boolean loaded;
    byte element;
    short[] dataIndices;
    short[][] extraData;
    public static final byte TYPE_WEAPON = 0;
    public static final byte TYPE_ARMOR = 1;
    public static final byte TYPE_HELMET = 2;
    public static final byte TYPE_SHOES = 3;
    public static final byte TYPE_ACCESSORY = 4;
    public static final byte TYPE_MEDICINE = 5;
    public static final byte TYPE_MATERIAL = 6;
    public static final byte TYPE_QUEST = 7;
    public static final byte TARGET_SINGLE = 0;
    public static final byte TARGET_ALL = 1;
    public static final byte ELEMENT_NONE = 0;
    public static final byte ELEMENT_FIRE = 1;
    public static final byte ELEMENT_WATER = 2;
    public static final byte ELEMENT_EARTH = 3;
    public static final byte EFFECT_POISON = 0;
    public static final byte EFFECT_PARALYZE = 1;
    public static final byte EFFECT_SLEEP = 2;
    public static final byte EFFECT_CONFUSE = 3;
    public static final byte EFFECT_SEAL = 4;
    public static final byte EFFECT_WEAKEN = 5;
    public static final byte EFFECT_DRAIN = 6;
    public static final byte EFFECT_CRITICAL = 7;
    public static final byte EFFECT_STUN = 8;
    public static final byte EFFECT_BLIND = 9;
    static final short FIELD_NAME = 0;
    static final short FIELD_DESCRIPTION = 1;
    static final short FIELD_TYPE = 2;
    static final short FIELD_SUB_TYPE = 3;
    static final short FIELD_LEVEL = 4;
    static final short FIELD_QUALITY = 5;
    static final short FIELD_PRICE = 6;
    static final short FIELD_VALUE = 7;
    static final short FIELD_EFFECT = 8;
    static final short FIELD_EFFECT_RATE = 9;
    static final short FIELD_EFFECT_VALUE = 10;
    static final short FIELD_EFFECT_TURNS = 11;
    static final short FIELD_TARGET = 12;
    static final short FIELD_ATTACK = 13;
    static final short FIELD_DEFENSE = 14;
    static final short FIELD_SPEED = 15;
    static final short FIELD_ELEMENT = 16;
    static final short FIELD_HP = 17;
    static final short FIELD_MP = 18;
    static final short FIELD_ACCURACY = 19;
    static final short FIELD_EVASION = 20;
    static final short FIELD_CRITICAL = 21;
    static final short FIELD_ICON = 22;
    static final short FIELD_SORT = 23;
    static final short FIELD_COUNT = 24;
    static String[] strings;
    static int[] ints;
    static short[][] shortArrays;
    /**
     * Item ids that hasRandomEffect accepts; an item with id 33 qualifies, while one with id 31
     * does not.
     */
    static int[] randomEffectIds = {30, 33, 34};

    /**
     * Linear scan of randomEffectIds that stops at the first match; it returns false for any other
     * id, including the default id 0 of an item not yet loaded.
     */
    public boolean hasRandomEffect() {
        boolean found = false;
        for (int i = 0; i < randomEffectIds.length; i++) {
            if (id == randomEffectIds[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Does nothing unless hasRandomEffect is true; otherwise it replaces effect with a random pick
     * and makes it last two turns.
     */
    public void rollRandomEffect() {
        byte[] effects = {EFFECT_STUN, EFFECT_DRAIN, EFFECT_CRITICAL};
        if (hasRandomEffect()) {
            // randomUpTo is given the last index, 2, to choose an entry of effects.
            effect = effects[RenderCache.randomUpTo(effects.length - 1)];
            effectTurns = 2;
            // A stun or drain pick gets a fixed rate and value; a critical pick keeps the rate and
            // value the item was loaded with.
            switch (effect) {
                case EFFECT_POISON:
                    effectRate = 66;
                    break;
                case EFFECT_DRAIN:
                    effectRate = 100;
                    effectValue = 50;
                    break;
                case EFFECT_STUN:
                    effectRate = 100;
                    effectValue = 70;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each of these getters passes a packed short to Script along with this class's shared tables;
     * see Script.getInt for how the packed type and index are used.
     */
    static int getInt(short value) {
        return Script.getInt(value, strings, ints);
    }

    static boolean getBoolean(short value) {
        return Script.getBoolean(value, strings);
    }

    static String getString(short value) {
        return Script.getString(value, strings);
    }

    static short[] getShorts(short value) {
        return Script.getShorts(value, shortArrays);
    }

    // Resolves the packed data indices into field values; the indices are released afterwards.
    void load(int id) {
        // dataIndices must hold at least FIELD_ELEMENT + 1 = 17 entries at this point; a second
        // call fails with a NullPointerException because dataIndices is cleared at the end.
        this.id = id;
        name = getString(dataIndices[FIELD_NAME]);
        description = getString(dataIndices[FIELD_DESCRIPTION]);
        type = (byte) getInt(dataIndices[FIELD_TYPE]);
        subType = (byte) getInt(dataIndices[FIELD_SUB_TYPE]);
        level = (byte) getInt(dataIndices[FIELD_LEVEL]);
        quality = (byte) getInt(dataIndices[FIELD_QUALITY]);
        // Narrowing casts keep only the low bits, so a resolved price of 70000 would be stored as
        // 4464.
        price = (short) getInt(dataIndices[FIELD_PRICE]);
        value = getInt(dataIndices[FIELD_VALUE]);
        effect = (byte) getInt(dataIndices[FIELD_EFFECT]);
        effectRate = (byte) getInt(dataIndices[FIELD_EFFECT_RATE]);
        effectValue = (short) getInt(dataIndices[FIELD_EFFECT_VALUE]);
        effectTurns = (byte) getInt(dataIndices[FIELD_EFFECT_TURNS]);
        target = (byte) getInt(dataIndices[FIELD_TARGET]);
        attack = (short) getInt(dataIndices[FIELD_ATTACK]);
        // Narrowed through byte first, so defense ends up in -128..127; a resolved 200 would be
        // stored as -56.
        defense = (short) (byte) getInt(dataIndices[FIELD_DEFENSE]);
        speed = (short) getInt(dataIndices[FIELD_SPEED]);
        element = (byte) getInt(dataIndices[FIELD_ELEMENT]);
        // count, extraValue, bonus and extraData are not set by load and keep the values they held
        // before.
        loaded = true;
        dataIndices = null;
    }
}
