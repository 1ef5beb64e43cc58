/*
 * Handle for querying and cancelling a running task.
 */
package com.gs.phone.thread;

/**
 * Task是否处于活动状态
 */
public interface TaskActive {

    boolean isActive();

    void destroyTask();
}
