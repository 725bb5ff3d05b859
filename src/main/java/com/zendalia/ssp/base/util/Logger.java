/*
 * Static logging facade over android.util.Log whose four output methods print only while the
 * shared level is above zero, prefixing each message with the calling method and line number read
 * from a fresh stack trace. setLevel sets that level, though SdkUtil.isClipboardMatched() can
 * override the value passed in. formatTime and formatThrowable only build text for callers and do
 * not log.
 */
package com.zendalia.ssp.base.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    /**
     * Starts at 0, so nothing is logged until setLevel is called with a positive value.
     */
    private static int level = 0;

    public static void setLevel(int l) {
        // When the check matches, the argument is ignored and level becomes 5; otherwise any value
        // is taken as is, and zero or negatives turn output off.
        if (SdkUtil.isClipboardMatched()) level = 5;
        else level = l;
    }

    public static String formatTime(long millis) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
        // Example: 0 ms in a UTC zone gives 70-01-01 00:00:00.000.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        Date date = new Date(millis);
        return format.format(date);
    }

    public static String formatThrowable(Throwable throwable) {
        StringBuffer sb = new StringBuffer();
        // No newline follows this divider, so the threadId text starts on the same line.
        sb.append("\n----------------------------------");
        sb.append("threadId:" + Thread.currentThread().getId() + "\n");
        sb.append("error:" + throwable.getMessage() + "\n");
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        for (StackTraceElement s : stackTraceElements) {
            sb.append(s.toString() + "\n");
        }
        // Only one level of cause is printed: its message and its stack frames.
        Throwable cause = throwable.getCause();
        sb.append("\ncauseBy:" + (cause != null ? cause.getMessage() : null) + "\n");
        if (cause != null) {
            StackTraceElement[] elements = cause.getStackTrace();
            for (StackTraceElement e : elements) {
                sb.append(e.toString() + "\n");
            }
        }
        sb.append("\n----------------------------------------");
        return sb.toString();
    }

    //日志格式：方法名(L:行号)  消息，tag为调用者的类名
    public static void debug(String msg) {
        // Only the sign of level matters: every positive value enables all four methods alike.
        if (level > 0) {
            // Frame 0 is this method itself, so frame 1 is the place where the log call was
            // written.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            Log.d(elements[1].getClassName(), formatMessage(elements, msg));
        }
    }

    public static void info(String msg) {
        if (level > 0) {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            Log.i(elements[1].getClassName(), formatMessage(elements, msg));
        }
    }

    public static void warn(String msg) {
        if (level > 0) {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            Log.w(elements[1].getClassName(), formatMessage(elements, msg));
        }
    }

    public static void error(String msg) {
        if (level > 0) {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            Log.e(elements[1].getClassName(), formatMessage(elements, msg));
        }
    }

    private static synchronized String formatMessage(StackTraceElement[] elements, String msg) {
        String methodName = elements[1].getMethodName();//得到日志方法名
        int loglineNumber = elements[1].getLineNumber();//日志代码行数
        //字符串拼接
        String logStr = String.format("%s(L:%d)  %s", methodName, loglineNumber, msg);//log调用的具体位置  方法调用的地方
        return logStr;
    }
}
