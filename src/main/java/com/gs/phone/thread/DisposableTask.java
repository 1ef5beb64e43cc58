/*
 * Runs work off the main thread or on a delay and delivers each result to a registered Callback on
 * the main thread. Three factories choose the mode: create submits a Task to a shared thread pool,
 * timer fires once after a delay, and interval fires repeatedly. Every delivery goes through a
 * Handler on the main looper, so the callback, the active flag and elapsedMillis are only touched
 * there. destroyTask removes pending messages and drops the handler, so a result that arrives
 * afterwards is thrown away.
 */
package com.gs.phone.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务执行器
 */
public class DisposableTask<T> implements TaskActive {
    private static final int MSG_RESULT = 1;
    private static final int MSG_TIMER = 2;
    private static final int MSG_INTERVAL = 3;
    /**
     * One cached pool shared by all instances; it creates threads as tasks need them and reuses
     * idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Handler handler;
    private Callback callback;
    private boolean active = true;
    /**
     * Total delay from start to the current interval tick; used only in interval mode.
     */
    private long elapsedMillis = 0;

    private DisposableTask(long delayMills) {
        initHandler();
        scheduleTimer(delayMills);
    }

    private DisposableTask(long delayMills, long intervalMills) {
        initHandler();
        scheduleInterval(delayMills, intervalMills);
    }

    private DisposableTask(Task<T> task) {
        initHandler();
        runInBackground(task);
    }

    public static <T> DisposableTask<T> create(Task<T> task) {
        return new DisposableTask<>(task);
    }

    public static DisposableTask<Long> timer(long delayMills) {
        return new DisposableTask<>(delayMills);
    }

    public static DisposableTask<Long> interval(long initialDelay, long intervalMills) {
        return new DisposableTask<>(initialDelay, intervalMills);
    }

    private void runInBackground(final Task<T> task) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Object result = task.doInBackground();
                // The work has already run, but the result is dropped after destroyTask. The
                // callback is looked up when the result is handled on the main thread.
                Handler target = handler;
                // A null handler means destroyTask already ran, so nothing is posted.
                if (target == null) return;

                Message.obtain(target, MSG_RESULT, result).sendToTarget();
            }
        };
        EXECUTOR.execute(runnable);
    }

    private void scheduleTimer(long delayMills) {
        if (handler == null) return;

        Message message = new Message();
        message.what = MSG_TIMER;
        // Delivered to the callback as the result, so timer(300) yields 300.
        message.obj = delayMills;
        handler.sendMessageDelayed(message, delayMills);
    }

    private void scheduleInterval(long initialDelayMills, long intervalMills) {
        if (handler == null) return;

        // Seeds the running total so the first tick reports the initial delay.
        elapsedMillis = initialDelayMills;
        Message message = new Message();
        message.what = MSG_INTERVAL;
        message.obj = intervalMills;
        handler.sendMessageDelayed(message, initialDelayMills);
    }

    private void rescheduleInterval(long intervalMills) {
        // Also stops the loop when the callback calls destroyTask from inside an interval tick,
        // because the handler is null by the time this runs.
        if (handler == null) return;

        // The total is advanced before the next tick, so interval(1000, 500) reports 1000, then
        // 1500, then 2000.
        elapsedMillis += intervalMills;
        Message message = new Message();
        message.what = MSG_INTERVAL;
        message.obj = intervalMills;
        handler.sendMessageDelayed(message, intervalMills);
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_RESULT:
                        if (callback != null) {
                            // The callback is a raw type, so the object is passed on without a
                            // type check.
                            callback.onSuccess(message.obj);
                        }
                        active = false;
                        break;

                    case MSG_TIMER:
                        if (callback != null) {
                            callback.onSuccess(message.obj);
                        }
                        active = false;
                        break;

                    case MSG_INTERVAL:
                        if (callback != null) {
                            callback.onSuccess(elapsedMillis);
                            rescheduleInterval((Long) message.obj);
                        } else {
                            active = false;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Results are handled through the main looper, so calling this on the main thread right after
     * a factory sets the callback before any result is handled. Returns the task as a TaskActive
     * so it can be handed to TaskManager.
     */
    public TaskActive postCallback(Callback<? extends T> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void destroyTask() {
        // Returns at once when already inactive, so after a one-shot result is delivered this call
        // leaves the handler and callback in place.
        if (!active) return;

        active = false;
        if (handler != null) {
            handler.removeMessages(MSG_RESULT);
            handler.removeMessages(MSG_TIMER);
            handler.removeMessages(MSG_INTERVAL);
            handler = null;
        }

        if (callback != null) {
            callback = null;
        }
    }
}
