/*
 * Static helpers that join strings, and ints in decimal form, with the + operator; startBuilder
 * returns a StringBuilder already holding its first string.
 */
package app.util.strings;

/**
 * 字符串拼接工具类，提供各种场景下的字符串拼接功能。
 */
public class StringConcat {

    // 字符串 + 字符串
    public static String concatTwo(String a, String b) {
        // A null argument is appended as the text "null".
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatMixed(String prefix, String value, String suffix,
            int number, String message) {
        // Example: ("a", "b", "c", 7, "d") gives "abc7d".
        return prefix + value + suffix + number + message;
    }

    // 字符串 + int
    public static String concatInt(String s, int i) {
        return s + i;
    }

    // 初始化 StringBuilder（第一个为字符串）
    public static StringBuilder startBuilder(String first) {
        return new StringBuilder().append(first);
    }

}
