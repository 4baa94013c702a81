/*
 * Returns true only for a non-null value whose trimmed text is 3 to 32 letters, digits,
 * underscores or hyphens and is not "localhost" in any letter case.
 */
package com.evsanix.app;

final class AccessAddress {
    static boolean isCode(String value) {
        return value != null
                && value.trim().matches("[A-Za-z0-9_-]{3,32}")
                && !value.trim().equalsIgnoreCase("localhost");
    }
}
