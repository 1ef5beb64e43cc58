/*
 * Single-method callback that receives a task's result value.
 */
package com.gs.phone.thread;

/**
 * 任务回调
 */
public interface Callback<T> {
    void onSuccess(T result);
}
