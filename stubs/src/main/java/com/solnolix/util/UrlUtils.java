// Stand-in for the ETL framework that the agent runs on, which is not served: URL helpers.
package com.solnolix.util;

public class UrlUtils {
    public static boolean isUrl(final String url) {
        return url != null && url.matches("[A-Za-z][A-Za-z0-9+.-]*://.*");
    }

    /**
     * Key is "scheme://host[:port]", value the path ("/" when there is none).
     */
    public static TypedKeyValue<String, String> getUrlAndPath(final String url, final boolean decode) {
        final int slash = url.indexOf('/', url.indexOf("://") + 3);

        if (slash < 0) return new TypedKeyValue<>(url, "/");

        return new TypedKeyValue<>(url.substring(0, slash), url.substring(slash));
    }
}
