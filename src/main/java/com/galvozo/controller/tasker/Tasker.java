/*
 * Owns the priority queue, a fixed pool of dispatcher threads sharing it, and the set of tasks
 * added but not yet finished. add numbers and registers each task, then queues it. Cancelling only
 * marks status, and dispatchers drop marked tasks when they take them. Lookups search the set, so
 * tasks already finished are no longer found.
 */
package com.galvozo.controller.tasker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class Tasker {

    private final Set<Task> currentTasks = Collections.synchronizedSet(new HashSet<Task>());
    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<>();
    private final TaskDispatcher[] dispatchers;

    private final AtomicInteger counter = new AtomicInteger(0);

    public Tasker(int poolSize) {
        // Sizes from 1 to 4 are kept. Anything else, such as 0 or 8, gives one dispatcher.
        if (poolSize > 0 && poolSize <= 4) {
            dispatchers = new TaskDispatcher[poolSize];
        } else {
            dispatchers = new TaskDispatcher[1];
        }
        // Threads start at once, so tasks added right after construction are picked up.
        start();
    }

    public Tasker() {
        this(1);
    }

    public void start() {
        // Quits any earlier dispatchers before replacing them, so one queue never has two sets of
        // workers.
        stop();
        for (int i = 0; i < dispatchers.length; i++) {
            TaskDispatcher dispatcher = new TaskDispatcher(queue, this);
            dispatchers[i] = dispatcher;
            dispatcher.start();
        }
    }

    public int add(Task task) {
        // Ids start at 1 and rise, which compareTo uses to run equal-priority tasks in the order
        // they were added.
        int taskId = counter.incrementAndGet();
        task.setId(taskId);
        task.setStatus(Task.Status.WAITING);
        task.setRunCount(-1);
        // Registered before queuing, so a dispatcher that takes it at once and calls finish finds
        // it in the set to remove.
        currentTasks.add(task);
        queue.add(task);
        return taskId;
    }

    public boolean isEmpty() {
        return currentTasks.isEmpty();
    }

    public int size() {
        return currentTasks.size();
    }

    public List<Task> getTasks() {
        // A copy lets callers such as containsTask iterate without holding the set's lock.
        return new ArrayList<>(currentTasks);
    }

    public boolean containsTask(Class<? extends Task> taskClass) {
        for (Task task : getTasks()) {
            if (taskClass.isAssignableFrom(task.getClass())) {
                return true;
            }
        }

        return false;
    }

    public Task get(int taskId) {
        // Iterating a synchronized set needs its lock held by hand, or a concurrent add or finish
        // could break the loop.
        synchronized (currentTasks) {
            for (Task task : currentTasks) {
                if (task.getId() == taskId) {
                    return task;
                }
            }
        }

        return null;
    }

    public Task.Status query(int taskId) {
        synchronized (currentTasks) {
            for (Task task : currentTasks) {
                if (task.getId() == taskId) {
                    return task.getStatus();
                }
            }
        }

        // Also returned for every finished task, because finish removed it from the set.
        return Task.Status.UNKNOWN;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void cancelAll() {
        synchronized (currentTasks) {
            for (Task task : currentTasks) {
                // Sets status only. onFailure is not posted; dispatchers drop queued ones unrun.
                task.setFinished(false);
            }
            currentTasks.clear();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean cancel(int taskId) {
        synchronized (currentTasks) {
            for (Task task : currentTasks) {
                if (task.getId() == taskId) {
                    // The task stays in the set until a dispatcher takes it and calls finish.
                    task.setFinished(false);
                    return true;
                }
            }
        }

        return false;
    }

    void finish(Task task) {
        currentTasks.remove(task);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void release() {
        // Dispatcher slots are nulled but the array keeps its length, so start can fill it again.
        cancelAll();
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                dispatchers[i].quit();
                dispatchers[i] = null;
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public void stop() {
        for (TaskDispatcher dispatcher : dispatchers) {
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
    }
}
