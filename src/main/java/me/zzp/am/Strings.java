/*
 * Stateless static helpers with no shared state, each returning a new value and leaving its input
 * unchanged. The underscore conversions split words at capitals. The strict camelCase variants
 * lowercase the input first, so only underscores mark word breaks.
 */
package me.zzp.am;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 内部使用的字符串工具类，包括各种命名风格之间的转换
 */
final class Strings {

    /**
     * 查找所有匹配正则的子串
     *
     * @param s 源字符串
     * @param regex 正则
     * @return 按出现顺序排列的所有匹配
     */
    static List<String> reSeq(String s, String regex) {
        List<String> result = new LinkedList<>();
        // The pattern is compiled on each call, and an invalid regex throws
        // PatternSyntaxException. Each find resumes after the previous match, so matches never
        // overlap.
        Matcher matcher = Pattern.compile(regex).matcher(s);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    /**
     * 按字面分隔符切分，保留空的片段："a__b"按"_"切分得到a, "", b
     */
    static String[] quickSplit(String s, String separator) {
        // Pattern.quote makes the separator literal, so "." splits on dots rather than any
        // character. A limit of -1 also keeps trailing empty pieces: "a_" gives a and "".
        return s.split(Pattern.quote(separator), -1);
    }

    static String identity(String s) {
        return s;
    }

    /**
     * UserName、userID、HTTPServer分别得到user_name、user_id、http_server
     */
    static String toUnderScore(String s) {
        // The first pass splits a run of capitals before a capital and a lowercase letter:
        // HTTPServer becomes HTTP_Server. The second pass splits a lowercase letter or digit from
        // a following capital: userID becomes user_ID. Lowercasing then gives http_server and
        // user_id.
        return s.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase();
    }

    /**
     * 每个大写字母都开始一个新词：HTTPServer得到h_t_t_p_server
     */
    static String toUnderScoreStrict(String s) {
        // The lookbehind needs one preceding character that is not '_', so a leading capital or a
        // capital after '_' gets no extra underscore: User_Name gives user_name.
        return s.replaceAll("(?<=[^_])([A-Z])", "_$1").toLowerCase();
    }

    /**
     * 去掉下划线，其后的字母大写；首字母按upper决定大小写，其余字母保持原样
     */
    private static String camel(String s, boolean upper) {
        StringBuilder result = new StringBuilder(s.length());
        // Runs of underscores count as one break, because wordStart is only set again: a__b gives
        // aB.
        boolean wordStart = false;
        for (char c : s.toCharArray()) {
            if (c == '_') {
                wordStart = true;
            } else if (result.length() == 0) {
                result.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            } else {
                result.append(wordStart ? Character.toUpperCase(c) : c);
                wordStart = false;
            }
        }
        return result.toString();
    }

    static String toCamelCase(String s) {
        return camel(s, false);
    }

    /**
     * Lowercasing first matters for all-caps input. toCamelCase("USER_NAME") keeps the letters
     * inside words and gives uSERNAME, while this gives userName.
     */
    static String toCamelCaseStrict(String s) {
        return camel(s.toLowerCase(), false);
    }

    static String toCamelCaseAll(String s) {
        return camel(s, true);
    }

    static String toCamelCaseAllStrict(String s) {
        return camel(s.toLowerCase(), true);
    }

    static String toLowerCase(String s) {
        return s.toLowerCase();
    }

    static String toUpperCase(String s) {
        return s.toUpperCase();
    }

    /**
     * 只保留字母与数字：User_Name得到username
     */
    static String toLowerCaseOnly(String s) {
        // \p{L} and \p{N} are Unicode letters and digits, so accented letters and non-Latin digits
        // survive while spaces, '_' and punctuation go.
        return s.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase();
    }

    static String toUpperCaseOnly(String s) {
        return s.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase();
    }

}
