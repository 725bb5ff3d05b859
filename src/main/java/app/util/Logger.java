/*
 * Level-gated wrapper around android.util.Log that tags each message with the calling class and
 * prefixes it with the calling method and line. One static level is shared by all callers. Each
 * output method logs only when that level is at least 1, so any positive level enables every kind
 * of output. setLevel forces level 5 when the clipboard's first item matches a fixed code.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.net.config.AppContext;

public class Logger {

    /**
     * Starts at 0, so nothing is logged until setLevel is called with a positive value.
     */
    static private int level = 0;

    private static String debugCode = "c372e6227d4a89c55d36addf72c7ea3f";

    public static void setLevel(int l) {
        boolean isDevelopMode = false;

        // Any failure here, such as no context, an empty clipboard or a non-text item, is caught
        // and leaves develop mode off, so l is used.
        try {
            // 剪贴板内容与调试码一致时强制打开日志
            ClipboardManager cm = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = cm.getPrimaryClip();
            String copyCode = cd.getItemAt(0).getText().toString();
            isDevelopMode = TextUtils.equals(debugCode, copyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isDevelopMode) {
            level = 5;
        } else {
            level = l;
        }

    }

    public static void debug(String message) {
        if (level >= 1) {
            // In a fresh Throwable's stack, index 0 is this method and index 1 is its caller,
            // which supplies the tag, method name and line number.
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            Log.d(trace[1].getClassName(), formatMessage(trace, message));
        }
    }

    public static void info(String message) {
        if (level >= 1) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            Log.i(trace[1].getClassName(), formatMessage(trace, message));
        }
    }

    public static void warn(String message) {
        if (level >= 1) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            Log.w(trace[1].getClassName(), formatMessage(trace, message));
        }
    }

    public static void error(String message) {
        if (level >= 1) {
            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            Log.e(trace[1].getClassName(), formatMessage(trace, message));
        }
    }

    public static void logException(Throwable e) {
        if (level >= 1) {
            // Collects the exception's frames, then its message, then only the direct cause's
            // frames. Deeper causes are not included.
            StringBuffer sb = new StringBuffer();

            for (StackTraceElement es : e.getStackTrace()) {
                sb.append(es.toString() + "\n");
            }

            sb.append("\ncauseBy:").append(e.getMessage()).append("\n");
            if (e.getCause() != null) {
                for (StackTraceElement es : e.getCause().getStackTrace()) {
                    sb.append(es.toString() + "\n");
                }
            }

            StackTraceElement[] trace = (new Throwable()).getStackTrace();
            Log.e(trace[1].getClassName(), formatMessage(trace, sb.toString()));
        }
    }

    private static synchronized String formatMessage(StackTraceElement[] trace, String message) {
        int lineNumber = trace[1].getLineNumber();
        String methodName = trace[1].getMethodName();
        return String.format("%s(L:%d)  %s", methodName, lineNumber, message);
    }
}
