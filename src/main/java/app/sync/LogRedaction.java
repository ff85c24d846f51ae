/*
 * Log-string helpers: redact hides long base64-like runs, and truncate caps length at 1024
 * characters.
 */
package app.sync;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class LogRedaction {
    public static final String redact(String str) {
        return redactBase64(str);
    }

    public static final String truncate(String str) {
        return truncateIfLong(str);
    }

    // Replaces long base64-looking runs so payloads do not end up in logs.
    private static final String redactBase64(String str) {
        // Matches 100 or more characters from the base64 alphabet followed by up to two '='
        // padding characters; shorter runs are left as they are.
        return new Regex("[A-Za-z0-9+/]{100,}={0,2}").replace(str, "(base64 redacted)");
    }

    private static final String truncateIfLong(String str) {
        // A 1500-character string becomes its first 1024 characters plus the suffix; a string of
        // exactly 1024 passes unchanged.
        return str.length() > 1024 ? StringsKt.take(str, 1024) + "...(truncated, increase if necessary))" : str;
    }
}
