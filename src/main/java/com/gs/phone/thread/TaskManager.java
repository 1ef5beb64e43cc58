/*
 * Collects task handles so they can be cancelled together. clear destroys every held task and
 * marks the manager destroyed for good. After that, add destroys each incoming task at once and
 * returns false, and delete returns false.
 */
package com.gs.phone.thread;

import java.util.HashSet;
import java.util.Set;

/**
 * 任务管理器
 */
public final class TaskManager {

    private Set<TaskActive> activeTasks;
    private boolean destroyed = false;

    public boolean add(TaskActive active) {
        // Null is ignored, and nothing is destroyed.
        if (active == null) return false;

        if (!destroyed) {
            synchronized (this) {
                if (!destroyed) {
                    if (activeTasks == null) {
                        activeTasks = new HashSet<>();
                    }

                    activeTasks.add(active);
                    return true;
                }
            }
        }

        // Reached only after clear, so the task is cancelled instead of being tracked.
        active.destroyTask();
        return false;
    }

    /**
     * 删除一项后，TaskManager的销毁责任将转移出去
     */
    public boolean delete(TaskActive active) {
        if (active == null) {
            // Unlike add, a null argument here throws.
            throw new NullPointerException("taskActive is null!");
        }

        if (destroyed) return false;
        synchronized (this) {
            if (!destroyed) {
                if (activeTasks != null && activeTasks.remove(active)) {
                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    public void clear() {
        if (destroyed) return;

        synchronized (this) {
            if (!destroyed) {
                destroyAll(activeTasks);
                activeTasks = null;
            }
        }
    }

    private void destroyAll(Set<TaskActive> activeTasks) {
        // Set before the loop, so any add reached from a destroyTask call cancels that task
        // instead of storing it.
        this.destroyed = true;

        if (activeTasks == null) return;

        // Loops over a copy, so the loop does not depend on the set while tasks are being
        // destroyed.
        Object[] array = activeTasks.toArray();
        for (Object item : array) {
            if (item instanceof TaskActive) {
                ((TaskActive) item).destroyTask();
            }
        }
    }
}
