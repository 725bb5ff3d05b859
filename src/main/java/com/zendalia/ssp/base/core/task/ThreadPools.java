/*
 * Hands out shared, lazily created thread pools: five fixed-purpose pools and any number of
 * one-thread pools keyed by name. Each ThreadPool only stores its sizes and builds the underlying
 * ThreadPoolExecutor on the first execute, rebuilding it after a shutdown, so a pool obtained once
 * stays usable. onDestroy winds down the named pools, forgets them, and interrupts the request
 * pool.
 */
package com.zendalia.ssp.base.core.task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
    /**
     * IO线程池
     */
    private static ThreadPool ioPool;

    /**
     * 工作线程池
     */
    private static ThreadPool workPool;

    /**
     * 请求线程池
     */
    private static ThreadPool requestPool;

    /**
     * 缓存线程池
     */
    private static ThreadPool cachedPool;

    /**
     * 固定两个线程的线程池
     */
    private static ThreadPool singlePool;

    /**
     * 初始化命名线程池,每个线程池都只有一个线程,所以都是顺序执行的.
     */
    private static Map<String, ThreadPool> namedPools = new HashMap<String, ThreadPool>();
    /**
     * Guards namedPools; the fixed pools use the class lock through their synchronized getters
     * instead.
     */
    private static final Object poolLock = new Object();

    public static synchronized ThreadPool getWorkPool() {
        if (workPool == null) {
            // With the unbounded queue used by ThreadPool, the executor only starts a thread
            // beyond coreSize when the queue is full, which never happens, so this pool runs at
            // most 3 threads at once.
            workPool = new ThreadPool(3, 5, 5);
        }

        return workPool;
    }

    public static synchronized ThreadPool getIoPool() {
        if (ioPool == null) {
            ioPool = new ThreadPool(3, 3, 5);
        }

        return ioPool;
    }

    public static synchronized ThreadPool getRequestPool() {
        if (requestPool == null) {
            requestPool = new ThreadPool(3, 3, 5);
        }
        return requestPool;
    }

    public static synchronized ThreadPool getCachedPool() {
        if (cachedPool == null) {
            cachedPool = new ThreadPool(3, 5, 5);
        }
        return cachedPool;
    }

    public static synchronized ThreadPool getSinglePool() {
        if (singlePool == null) {
            singlePool = new ThreadPool(2, 2, 5);
        }
        return singlePool;
    }

    private static final String DEFAULT_SINGLE_POOL_NAME = "DEFAULT_SINGLE_POOL_NAME";

    public static ThreadPool getDefaultPool() {
        return getNamedPool(DEFAULT_SINGLE_POOL_NAME);
    }

    /**
     * 根据名字得到不同的单线程顺序执行线程池
     *
     * @param name 唯一的名称
     * @return 同步线程池
     */
    public static ThreadPool getNamedPool(String name) {
        synchronized (poolLock) {
            ThreadPool pool = namedPools.get(name);
            if (pool == null) {
                // One thread over an unbounded queue runs the tasks for one name strictly in
                // submission order; the idle thread is kept because core threads are not allowed
                // to time out.
                pool = new ThreadPool(1, 1, /* keepAliveSeconds */1);
                namedPools.put(name, pool);
            }
            return pool;
        }
    }

    public static void onDestroy() {
        synchronized (poolLock) {
            for (Map.Entry<String, ThreadPool> entry : namedPools.entrySet()) {
                ThreadPool pool = entry.getValue();
                pool.shutdown();
            }
            // Clearing the map means a later getNamedPool call creates a fresh pool for that name.
            namedPools.clear();
        }
        // 强制要求线程池停止
        getRequestPool().stop();
    }

    public static final class ThreadPool {

        private ThreadPoolExecutor executor;

        /**
         * 线程池中保留的线程数量
         */
        private int coreSize;

        /**
         * 线程池中允许的最大线程数量
         */
        private int maxSize;

        /**
         * 空余线程可保留的时间
         */
        private long keepAliveSeconds;

        ThreadPool(int _coreSize, int _maxSize, long _keepAliveSeconds) {
            coreSize = _coreSize;
            maxSize = _maxSize;
            keepAliveSeconds = _keepAliveSeconds;
        }

        public synchronized void execute(Runnable _task) {
            if (_task == null) {
                return;
            }

            if (executor == null || executor.isShutdown()) {
                // AbortPolicy only comes into play once this executor is shut down, because the
                // unbounded queue accepts every other task.
                executor = new ThreadPoolExecutor(coreSize, maxSize,
                        keepAliveSeconds, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }

            executor.execute(_task);
        }

        /**
         * 从执行队列中移除指定的任务
         *
         * @param _task 移除的任务
         * @return 移除成功返回true, 失败则false
         */
        public synchronized boolean remove(Runnable _task) {
            // isTerminating is only true after shutdown, so this test fails only when the executor
            // has fully terminated or was never created.
            if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                // Only tasks still waiting in the queue can be removed; a running task is
                // unaffected.
                if (executor.getQueue().remove(_task)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 强制停止线程池中的所有任务
         */
        final synchronized void stop() {
            if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                executor.shutdownNow();
            }
        }

        /**
         * 顺序结束线程池中的所有任务
         */
        final synchronized void shutdown() {
            if (executor != null && (!executor.isShutdown() || executor.isTerminating())) {
                executor.shutdown();
            }
        }
    }
}
