package com.calrozo.myutillibrary.System;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The primary executor runs one thread at a time, so primary tasks run in submission order; the
 * secondary runs up to 8 at once and the sequential one at a time, as in MyThreadPool.
 */
public class MyAppLevelThreadPool
{
    public static final int TASK_TYPE_PRIMARY = 1;
    public static final int TASK_TYPE_SECONDARY = 2;
    public static final int TASK_TYPE_SEQUENTIAL = 3;

    private static ThreadPoolExecutor mPrimaryThreadPoolExecutor;
    private static ThreadPoolExecutor mSecondaryThreadPoolExecutor;
    private static ThreadPoolExecutor mSequentialThreadPoolExecutor;

    /**
     * Must run before recycle, which would otherwise throw on the null executors.
     */
    public static void init()
    {
        mPrimaryThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mSecondaryThreadPoolExecutor = new ThreadPoolExecutor(8, 8, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mSequentialThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static void recycle()
    {
        //shutdown doesnt clear waiting jobs, shutdownNow does.
        mPrimaryThreadPoolExecutor.shutdownNow();
        mSecondaryThreadPoolExecutor.shutdownNow();
        mSequentialThreadPoolExecutor.shutdownNow();

        mPrimaryThreadPoolExecutor = null;
        mSecondaryThreadPoolExecutor = null;
        mSequentialThreadPoolExecutor = null;
    }

    /**
     * Tasks for an unknown type, or before init or after recycle, are dropped silently.
     */
    public static void addTask(Runnable task, int taskType)
    {
        switch (taskType)
        {
            case (TASK_TYPE_PRIMARY): if (mPrimaryThreadPoolExecutor != null) mPrimaryThreadPoolExecutor.execute(task); break;
            case (TASK_TYPE_SECONDARY): if (mSecondaryThreadPoolExecutor != null) mSecondaryThreadPoolExecutor.execute(task); break;
            case (TASK_TYPE_SEQUENTIAL): if (mSequentialThreadPoolExecutor != null) mSequentialThreadPoolExecutor.execute(task); break;
        }
    }

    /**
     * Only tasks still queued can be removed; a running task is not stopped.
     */
    public static void removeTask(Runnable task, int taskType)
    {
        switch (taskType)
        {
            case (TASK_TYPE_PRIMARY): if (mPrimaryThreadPoolExecutor != null) mPrimaryThreadPoolExecutor.remove(task); break;
            case (TASK_TYPE_SECONDARY): if (mSecondaryThreadPoolExecutor != null) mSecondaryThreadPoolExecutor.remove(task); break;
            case (TASK_TYPE_SEQUENTIAL): if (mSequentialThreadPoolExecutor != null) mSequentialThreadPoolExecutor.remove(task); break;
        }
    }

    private static ThreadPoolExecutor getPrimaryExecutor()
    {
        return mPrimaryThreadPoolExecutor;
    }

    private static ThreadPoolExecutor getSecondaryExecutor()
    {
        return mSecondaryThreadPoolExecutor;
    }

    private static ThreadPoolExecutor getSequentialExecutor()
    {
        return mSequentialThreadPoolExecutor;
    }

    /**
     * Unlike addTask there is no null check, so any call before init passes a null executor to
     * executeOnExecutor.
     */
    public static void executeAsyncTaskParallel(AsyncTask<Void, Void, Boolean> task, int taskType)
    {
        switch (taskType)
        {
            case (TASK_TYPE_PRIMARY): task.executeOnExecutor(getPrimaryExecutor()); break;
            case (TASK_TYPE_SECONDARY): task.executeOnExecutor(getSecondaryExecutor()); break;
            case (TASK_TYPE_SEQUENTIAL): task.executeOnExecutor(getSequentialExecutor()); break;
        }
    }

}
