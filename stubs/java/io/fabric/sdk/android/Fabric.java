// Stand-in for the Fabric SDK's entry class (Fabric is not served here): Fabric.with keeps the
// first instance built; its kits (Crashlytics stand-in) report nothing.
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.concurrency.PriorityThreadPoolExecutor;

public class Fabric {

    private static volatile Fabric singleton;

    private final Context context;
    private final Kit[] kits;
    private final PriorityThreadPoolExecutor threadPoolExecutor;

    Fabric(Context context, Kit[] kits, PriorityThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.kits = kits;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * Unlike the real SDK, which also initializes every kit of the instance it keeps, this stub
     * only stores the instance and starts nothing.
     */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = fabric;
            }
        }
        return singleton;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private PriorityThreadPoolExecutor threadPoolExecutor;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder threadPoolExecutor(PriorityThreadPoolExecutor threadPoolExecutor) {
            this.threadPoolExecutor = threadPoolExecutor;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, threadPoolExecutor);
        }
    }
}
