// Stand-in for the Fabric SDK's PriorityThreadPoolExecutor: a plain fixed-size pool whose threads
// start only when work is given and end when idle.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private PriorityThreadPoolExecutor(int threadCount) {
        super(threadCount, threadCount, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }

    public static PriorityThreadPoolExecutor create(int threadCount) {
        return new PriorityThreadPoolExecutor(threadCount);
    }
}
