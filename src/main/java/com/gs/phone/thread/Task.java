/*
 * Unit of work whose return value becomes the delivered result.
 */
package com.gs.phone.thread;

/**
 * 后台任务
 */
public interface Task<T> {
    T doInBackground();
}
