/*
 * Interprets the game's data values and script text. A packed short carries a 3-bit type and a
 * 13-bit index and resolves to an int, boolean, string or short array from tables the caller
 * passes in. Text expressions are parsed recursively: conditions use '&' (and), '@' (or), '!' and
 * the comparisons '>', '<', '=', '~', while arithmetic uses + - * / % with '^' as unary minus.
 * Names resolve to game state such as temp, money or event[n], and the events array and temp are
 * shared script variables. The stripping helpers report through the static negated and negative
 * flags, which callers copy before recursing.
 */
import java.util.Vector;

public final class Script {
    static final int EVENT_COUNT = 600;
    /**
     * Byte flags read and written as event[n]; an index outside 0..599 throws
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] events = new byte[EVENT_COUNT];
    static int temp;
    /**
     * Scratch outputs of stripNot and stripNegation; they must be copied right after the call,
     * since any nested evaluation overwrites them.
     */
    private static boolean negated = false;
    private static boolean negative = false;
    private static final short TYPE_INT_EXPRESSION = 0;
    private static final short TYPE_BOOL_EXPRESSION = 1;
    private static final short TYPE_STRING = 2;
    private static final short TYPE_SHORT_ARRAY = 3;
    private static final short TYPE_INT_TABLE = 4;
    private static final short TYPE_POSITIVE = 5;
    private static final short TYPE_NEGATIVE = 6;
    private static final short TYPE_BOOLEAN = 7;

    /**
     * Unknown names, like any text other than the five handled here, give false.
     */
    static boolean getBoolean(String s) {
        String name = s.trim();
        if (name.equals("true")) {
            return true;
        }
        if (name.equals("false")) {
            return false;
        }
        if (name.equals("KEY_OK")) {
            return GameCanvas.backPressed;
        }
        if (name.equals("isWin")) {
            return BattleScene.battleResult == 1;
        }
        if (name.equals("roleLevel")) {
            return GameEngine.roles[0].level >= 25;
        }
        return false;
    }

    /**
     * Returns the same fixed text for any input, so a "{str ...}" placeholder in format produces
     * that text.
     */
    static String getString(String s) {
        s.trim();
        return "!!!error string!!!";
    }

    /**
     * A number literal is tried first, then the name[index] form, then named variables ("choice"
     * in any letter case); an unknown name is printed and gives Integer.MAX_VALUE.
     */
    static int getInt(String s) {
        String name = s.trim();
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            String[] array = parseArray(name);
            if (array != null) {
                return getArrayValue(array);
            }
            if (name.equals("temp")) {
                return temp;
            }
            if (name.toLowerCase().equals("choice")) {
                return GameCanvas.choiceIndex;
            }
            if (name.equals("battleResult")) {
                return BattleScene.battleResult;
            }
            if (name.equals("money")) {
                return GameEngine.money;
            }
            if (name.equals("level")) {
                return GameEngine.roles[0].level;
            }
            System.out.println("get int value error !!!     " + s);
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Only event[...] is writable among array names, and temp and scsp among plain names; any
     * other name is ignored. scsp is narrowed to a byte.
     */
    static void setValue(String name, String expression) {
        String[] array = parseArray(name);
        int value = evaluateExpression(expression);
        if (array != null) {
            setArrayValue(array, value);
            return;
        }
        if (name.equals("temp")) {
            temp = evaluateExpression(expression);
        } else if (name.equals("scsp")) {
            MapScene.scrollSpeed = (byte) evaluateExpression(expression);
        }
    }

    private static int getArrayValue(String[] array) {
        String name = array[0];
        // The index is itself resolved through getInt, so "event[temp]" reads the slot that temp
        // names.
        int index = getInt(array[1]);
        if (name.equals("event")) {
            return events[index];
        }
        if (name.equals("level")) {
            return GameEngine.roles[index].level;
        }
        if (name.equals("point")) {
            // Gives 1 when Config reports the point as not locked and 0 when it is locked.
            return Config.isLocked(index) ? 0 : 1;
        }
        if (name.equals("task")) {
            return MapLayer.taskStatus[index];
        }
        if (name.equals("turn")) {
            return BattleScene.fighters[index].turnCount;
        }
        if (name.equals("hp")) {
            return BattleScene.fighters[index].hp;
        }
        System.out.println("get array value error !!!   " + name);
        return Integer.MAX_VALUE;
    }

    private static void setArrayValue(String[] array, int value) {
        String name = array[0];
        int index = getInt(array[1]);
        if (name.equals("event")) {
            // Stored narrowed to a byte, so a value of 200 is kept as -56.
            events[index] = (byte) value;
        } else {
            System.out.println("set array value error !!!    " + name);
        }
    }

    // Splits on the separator, dropping a trailing '\r' and empty parts.
    static String[] split(String s, String separator) {
        // Example: "a,,b\r" split on "," yields {"a", "b"}, and an empty string yields an empty
        // array.
        Vector vector = new Vector<>();
        int start = 0;
        boolean done = false;
        while (!done) {
            int match = s.indexOf(separator, start);
            if (match == -1) {
                match = s.length();
                done = true;
            }
            int end = match;
            if (match > 0 && s.charAt(match - 1) == '\r') {
                end = match - 1;
            }
            String part = s.substring(start, end).trim();
            if (!part.equals("")) {
                vector.addElement(part);
            }
            start = match + 1;
        }
        String[] parts = new String[vector.size()];
        vector.copyInto(parts);
        return parts;
    }

    // "name[index]" becomes {name, index}; null when there is no '['.
    private static String[] parseArray(String s) {
        // Example: "event[12]" gives {"event", "12"}; a '[' with no later ']' makes substring
        // throw.
        int bracket = s.indexOf("[");
        if (bracket == -1) {
            return null;
        }
        String[] array = new String[2];
        array[0] = s.substring(0, bracket);
        array[1] = s.substring(bracket + 1, s.indexOf("]"));
        return array;
    }

    // Replaces "{int expr}" and "{str expr}" placeholders in the text.
    private static String format(String s) {
        // Example: "Gold {int money}" becomes "Gold " plus the money value. A placeholder of any
        // other kind is dropped, and text after an unclosed '{' never reaches the result.
        StringBuffer buffer = new StringBuffer();
        boolean outside = true;
        StringBuffer placeholder = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') {
                outside = false;
            } else if (c == '}') {
                outside = true;
                String[] parts = split(placeholder.toString(), " ");
                if (parts[0].equals("int")) {
                    buffer.append(getInt(parts[1]));
                } else if (parts[0].equals("str")) {
                    buffer.append(getString(parts[1]));
                }
                placeholder = new StringBuffer();
            } else if (outside) {
                buffer.append(c);
            } else {
                placeholder.append(c);
            }
        }
        return buffer.toString();
    }

    // Position of the first top-level '&' (and) or '@' (or), or -1.
    private static int findLogicOperator(String s) {
        // Depth counting skips operators inside parentheses, and position 0 is never taken; for
        // "(a&b)@c" the result is 5.
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (i > 0 && depth == 0 && (c == '&' || c == '@')) {
                return i;
            }
        }
        return -1;
    }

    // Compares two expressions with '>', '<', '=' or '~' (not equal).
    private static boolean evaluateComparison(String s) {
        // The loop keeps the last operator character, so the split is at the rightmost comparison
        // sign.
        int operator = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '>' || c == '<' || c == '=' || c == '~') {
                operator = i;
            }
        }
        if (operator == -1) {
            // With no comparison this is a boolean name; when a '!' is present, the first
            // character is dropped and the result inverted, so "!isWin" gives
            // !getBoolean("isWin").
            return s.indexOf('!') != -1 ? !getBoolean(s.substring(1, s.length())) : getBoolean(s);
        }
        String left = s.substring(0, operator);
        String right = s.substring(operator + 1, s.length());
        boolean result = false;
        switch (s.charAt(operator)) {
            case '<':
                result = evaluateExpression(left) < evaluateExpression(right);
                break;
            case '=':
                result = evaluateExpression(left) == evaluateExpression(right);
                break;
            case '>':
                result = evaluateExpression(left) > evaluateExpression(right);
                break;
            case '~':
                result = evaluateExpression(left) != evaluateExpression(right);
                break;
            default:
                break;
        }
        return result;
    }

    // Strips leading '!' and outer parentheses; sets negated for an odd count of '!'.
    private static String stripNot(String s, int start, int end) {
        // Example: "!(a&b)" sets negated and returns "(a&b)", "!!(x)" returns "x", and "(a)&(b)"
        // comes back unchanged because its parentheses close before the end. A '!' not followed by
        // '(' is left in the text for evaluateComparison. Empty text throws at charAt.
        String part = s.substring(start, end);
        int depth = 0;
        negated = false;
        int count = 0;
        int i = 0;
        for (; i < part.length() && (part.charAt(i) == '!' && i == count); count++, i++) {}
        if (part.charAt(count) == '(') {
            depth++;
            for (int j = count + 1; j < part.length(); j++) {
                char c = part.charAt(j);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                if (depth == 0 && j < part.length() - 1) {
                    return part;
                }
            }
            negated = count % 2 != 0;
            if (negated) {
                return part.substring(count, part.length());
            }
            return part.substring(count + 1, part.length() - 1);
        }
        return part;
    }

    static boolean evaluateCondition(String s) {
        boolean result = false;
        String expression = stripNot(s, 0, s.length());
        // Copied before the recursive calls below, which reset negated.
        boolean isNegated = negated;
        int operator = findLogicOperator(expression);
        if (operator == -1) {
            boolean nested = false;
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '&' || c == '@' || c == '(') {
                    nested = true;
                    break;
                }
            }
            if (nested) {
                if (isNegated) {
                    return !evaluateCondition(expression);
                }
                return evaluateCondition(expression);
            }
            if (isNegated) {
                return !evaluateComparison(expression);
            }
            return evaluateComparison(expression);
        }
        // The split is at the first top-level operator and both sides are evaluated before
        // combining, so "a&b@c" is read as a & (b@c).
        boolean left = evaluateCondition(expression.substring(0, operator));
        char c = expression.charAt(operator);
        boolean right = evaluateCondition(expression.substring(operator + 1, expression.length()));
        switch (c) {
            case '&':
                result = left && right;
                break;
            case '@':
                result = left || right;
                break;
            default:
                break;
        }
        return result;
    }

    // Strips leading '^' (unary minus) and outer parentheses; sets negative when any '^' was found.
    private static String stripNegation(String s, int start, int end) {
        String part = s.substring(start, end);
        int depth = 0;
        negative = false;
        int count = 0;
        for (int i = 0; i < part.length() && (part.charAt(i) == '^' && i == count); i++) {
            count++;
            negative = true;
        }
        if (part.charAt(count) == '(') {
            depth++;
            for (int i = count + 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                if (depth == 0 && i < part.length() - 1) {
                    return part;
                }
            }
            if (negative) {
                return part.substring(count, part.length());
            }
            return part.substring(count + 1, part.length() - 1);
        }
        if (negative && findArithmeticOperator(part) == -1) {
            return part.substring(count, part.length());
        }
        return part;
    }

    /**
     * The first top-level operator wins, with no precedence, so grouping runs from the right:
     * "2*3+4" gives 2*(3+4) = 14 and "10-2-3" gives 10-(2-3) = 11. A '-' is always taken as
     * binary, which is why negatives are written with '^'.
     */
    private static int findArithmeticOperator(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
                return i;
            }
        }
        return -1;
    }

    private static int evaluateExpression(String s) {
        int result = 0;
        String expression = stripNegation(s, 0, s.length());
        // Copied before the recursive calls below, which reset negative.
        boolean isNegative = negative;
        int operator = findArithmeticOperator(expression);
        if (operator == -1) {
            boolean nested = false;
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^'
                        || c == '(') {
                    nested = true;
                    break;
                }
            }
            if (nested) {
                if (isNegative) {
                    return -evaluateExpression(expression);
                }
                return evaluateExpression(expression);
            }
            if (isNegative) {
                return -getInt(expression);
            }
            return getInt(expression);
        }
        int left = evaluateExpression(expression.substring(0, operator));
        char c = expression.charAt(operator);
        int right = evaluateExpression(expression.substring(operator + 1, expression.length()));
        switch (c) {
            case '%':
                result = left % right;
                break;
            case '*':
                result = left * right;
                break;
            case '+':
                result = left + right;
                break;
            case '-':
                result = left - right;
                break;
            case '/':
                // Integer division truncates toward zero, and a zero right side throws
                // ArithmeticException, as does '%'.
                result = left / right;
                break;
            default:
                break;
        }
        return result;
    }

    // A packed value keeps its type in the top 3 bits and its index in the low 13 bits.
    private static int getType(short value) {
        // The & 7 discards the sign extension of the short: 0xA005 gives type 5 and index 5, so
        // getInt returns the literal 5.
        return value >> 13 & 7;
    }

    private static int getIndex(short value) {
        return value & 0x1fff;
    }

    /**
     * Types 5 and 6 encode literals in -8191..8191 without any table; types other than 0, 4, 5 and
     * 6 give Integer.MAX_VALUE.
     */
    static int getInt(short value, String[] strings, int[] ints) {
        int type = getType(value);
        int index = getIndex(value);
        switch (type) {
            case TYPE_INT_EXPRESSION:
                return evaluateExpression(strings[index]);
            case TYPE_INT_TABLE:
                return ints[index];
            case TYPE_POSITIVE:
                return index;
            case TYPE_NEGATIVE:
                return -index;
            default:
                return Integer.MAX_VALUE;
        }
    }

    static boolean getBoolean(short value, String[] strings) {
        int type = getType(value);
        int index = getIndex(value);
        switch (type) {
            case TYPE_BOOL_EXPRESSION:
                return evaluateCondition(strings[index]);
            case TYPE_BOOLEAN:
                // Index 0 means true, and any other index means false.
                return index == 0;
            default:
                return false;
        }
    }

    static String getString(short value, String[] strings) {
        int index = getIndex(value);
        // 8191 is the all-ones index, used as the null marker; this method then returns the
        // four-letter text "null".
        if (index == 8191) {
            return "null";
        }
        // Text passes through format, so placeholders are filled each time the value is read.
        return format(strings[index]);
    }

    static short[] getShorts(short value, short[][] arrays) {
        int index = getIndex(value);
        if (index == 8191) {
            return null;
        }
        return arrays[index];
    }
}
