/*
 * A Runnable with a type and a name; TaskManager uses them to decide whether a newer task replaces
 * a queued one.
 */
package com.zendalia.ssp.base.core.task;

public abstract interface PoolTask extends Runnable {
    public abstract int getType();

    public abstract String getName();

    public final class TaskType {
        public static final int REPLACEABLE = 1;
        public static final int PLAIN = 2;
    }
}
