/*
 * Checks how TaskManager queues PoolTask objects by name and type. Each test builds tasks with the
 * task helper. A task can wait on a latch before it records its label in the shared ran list, so
 * the list shows which tasks ran and in what order. In the first test a blocking task keeps the
 * queue busy while later tasks are submitted, so the test can see a queued task being swapped out.
 */
package com.zendalia.ssp.base.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    /**
     * Appended to from pool threads and read by the test thread, so it is a copy-on-write list.
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /**
     * Builds a task that waits up to five seconds on waitFor when one is given, then appends label
     * to ran and counts down done when one is given. A timeout or an interrupt still lets it
     * record its label.
     */
    private PoolTask task(String name, int type, String label, CountDownLatch waitFor, CountDownLatch done) {
        return new PoolTask() {
            public int getType() { return type; }
            public String getName() { return name; }
            public void run() {
                try {
                    if (waitFor != null) waitFor.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                ran.add(label);
                if (done != null) done.countDown();
            }
        };
    }

    @Test
    public void queuedReplaceableTaskIsReplacedByNewerOneOfSameName() throws Exception {
        TaskManager manager = new TaskManager();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The blocker holds the worker on gate, so the first ad task is still queued when the
        // second one with the same name arrives.
        manager.submit(task("blocker", PoolTask.TaskType.PLAIN, "blocker", gate, null));
        manager.submit(task("ad", PoolTask.TaskType.REPLACEABLE, "old", null, null));
        manager.submit(task("ad", PoolTask.TaskType.REPLACEABLE, "new", null, done));
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Only "new" follows the blocker: the older REPLACEABLE task of the same name was dropped
        // before it could start.
        assertEquals(List.of("blocker", "new"), ran);
        manager.release();
    }

    @Test
    public void plainTasksOfOneNameAllRunInOrder() throws Exception {
        TaskManager manager = new TaskManager();
        // The latch has one count per task, so the await ends only after all three have run. The
        // list then shows that no same-named PLAIN task was dropped and that they kept submission
        // order.
        CountDownLatch done = new CountDownLatch(3);
        for (String label : new String[]{"1", "2", "3"}) {
            manager.submit(task("same", PoolTask.TaskType.PLAIN, label, null, done));
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("1", "2", "3"), ran);
        manager.release();
    }
}
