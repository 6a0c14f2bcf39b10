/*
 * Checks that MyAppLevelThreadPool runs work of both the secondary and the sequential type, given
 * as plain Runnables through addTask and as AsyncTasks through executeAsyncTaskParallel.
 */
package com.calrozo.myutillibrary.System;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyAppLevelThreadPoolTest {

    @Test
    public void secondaryAndSequentialTasksRun() throws Exception {
        MyAppLevelThreadPool.init();
        try {
            // Four count-downs: two Runnables plus one AsyncTask for each of the two types.
            CountDownLatch done = new CountDownLatch(4);
            MyAppLevelThreadPool.addTask(done::countDown, MyAppLevelThreadPool.TASK_TYPE_SECONDARY);
            MyAppLevelThreadPool.addTask(done::countDown, MyAppLevelThreadPool.TASK_TYPE_SEQUENTIAL);
            for (int type : new int[]{MyAppLevelThreadPool.TASK_TYPE_SECONDARY, MyAppLevelThreadPool.TASK_TYPE_SEQUENTIAL}) {
                MyAppLevelThreadPool.executeAsyncTaskParallel(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        done.countDown();
                        return true;
                    }
                }, type);
            }
            // await returns false after 5 seconds without all four count-downs, which fails the
            // test.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            // recycle sits in finally so the pool set up by init is torn down even when the wait
            // fails.
            MyAppLevelThreadPool.recycle();
        }
    }
}
