// Stand-in for the ETL framework that the agent runs on, which is not served: string helpers.
package com.solnolix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Groups the keys that start with prefix + sep by their next segment, in order.
     */
    public static Map<String, List<String>> groupByProperties(final Map<String, String> props,
                                                              final String prefix, final char sep) {
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        final String start = prefix + sep;

        for (final String key : props.keySet()) {
            if (!key.startsWith(start)) continue;

            final String rest = key.substring(start.length());
            final int end = rest.indexOf(sep);

            groups.computeIfAbsent(end < 0 ? rest : rest.substring(0, end), k -> new ArrayList<>()).add(key);
        }

        return groups;
    }

    public static boolean isNothing(final String value) {
        return value == null || value.isBlank();
    }

    public static String makeString(final String value) {
        return value == null ? "" : value;
    }

    /**
     * Replaces %1..%n with the array's values.
     */
    public static String format(final String pattern, final String[] values) {
        String result = pattern;

        for (int i = values.length; i >= 1; i--)
            result = result.replace("%" + i, makeString(values[i - 1]));

        return result;
    }

    public static boolean str2Bool(final String value, final boolean def) {
        return isNothing(value) ? def : "true".equalsIgnoreCase(value.trim());
    }

    public static int str2Int(final String value, final int def) {
        try {
            return isNothing(value) ? def : Integer.parseInt(value.trim());
        } catch (final NumberFormatException ex) {
            return def;
        }
    }

    public static String findAndReplace(final String source, final String find, final String replace,
                                        final boolean ignoreCase) {
        if (source == null) return null;

        return Pattern.compile(Pattern.quote(find), ignoreCase ? Pattern.CASE_INSENSITIVE : 0)
                .matcher(source).replaceAll(Matcher.quoteReplacement(makeString(replace)));
    }

    public static boolean isNumber(final String value) {
        return value != null && value.matches("\\d+");
    }
}
