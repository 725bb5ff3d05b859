package app.common;

import app.net.config.AppContext;
import app.util.Logger;

/**
 * Builds the fusion layer's per-slot preference keys and log lines.
 */
public final class CacheKeys {

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder keyBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * The long stored under the key prefix followed by the slot id, or defValue.
     */
    public static long getLong(StringBuilder prefix, String slotId, long defValue) {
        return AppContext.getLong(prefix.append(slotId).toString(), defValue);
    }

    public static long readLong(StringBuilder prefix, String slotId, long defValue) {
        return getLong(prefix, slotId, defValue);
    }

    public static long getLimitTime(StringBuilder prefix, String slotId, long defValue) {
        return getLong(prefix, slotId, defValue);
    }

    public static void log(StringBuilder text, Object value) {
        Logger.error(text.append(value).toString());
    }

    public static void appendLog(StringBuilder text, Object value) {
        log(text, value);
    }
}
