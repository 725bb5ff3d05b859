/*
 * Runs tasks on a single-thread pool named after this instance, so its tasks run one at a time in
 * submission order.
 */
package com.zendalia.ssp.base.core.task;

import java.util.HashMap;

public final class TaskManager {
    // 暂存任务缓存
    private HashMap<String, PoolTask> taskMap = new HashMap<String, PoolTask>();

    // 线程池
    private ThreadPools.ThreadPool executor = ThreadPools.getNamedPool(this.hashCode() + "");

    /**
     * 提交在线程池中执行的任务
     *
     * @param _task 任务
     */
    public final synchronized void submit(PoolTask _task) {
        if (_task.getType() == PoolTask.TaskType.REPLACEABLE) {
            // For a REPLACEABLE task, an earlier task with the same name is dropped if it is still
            // waiting in the queue; one that is already running continues.
            PoolTask task = taskMap.put(_task.getName(), _task);
            executor.remove(task);
        }
        executor.execute(_task);
    }

    /**
     * 释放资源
     */
    public final void release() {
        executor.shutdown();
        taskMap.clear();
    }
}
