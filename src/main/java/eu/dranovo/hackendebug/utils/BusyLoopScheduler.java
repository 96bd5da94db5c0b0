/*
 * Runs a given Runnable repeatedly on its own thread. The thread loops without sleeping and calls
 * the Runnable whenever more than refreshIntervalSec seconds have passed since the previous call
 * began. start and stop share mtx, so a second start while running is ignored, and stop blocks
 * until the loop thread has exited.
 */
package eu.dranovo.hackendebug.utils;

import android.util.Log;

public class BusyLoopScheduler {
    private static final String TAG = "BusyLoopScheduler";
    private Thread loopThread;
    /**
     * Volatile so the loop thread sees the write made by stop and leaves its loop.
     */
    private volatile boolean running;
    private int refreshIntervalSec = 3;
    private Object mtx = new Object();
    private Runnable scheduledRunnable;

    /**
     * Starts at 0, so the first check passes and the Runnable runs right after start.
     */
    private long lastRefresh;

    public BusyLoopScheduler() {
    }

    public BusyLoopScheduler(int refreshIntervalSec) {
        this.refreshIntervalSec = refreshIntervalSec;
    }

    public void setRefreshInterval(int refreshIntervalSec) {
        this.refreshIntervalSec = refreshIntervalSec;
    }

    public void start(Runnable scheduledRunnable) {
        synchronized (mtx) {
            if (running) {
                Log.d(TAG, "already started");
                return;
            }

            this.scheduledRunnable = scheduledRunnable;
            running = true;
            loopThread = new Thread(loopRunnable);
            loopThread.start();
        }
    }

    private Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            while (running) {
                // With the default of 3 the threshold is 3000 ms. lastRefresh is taken before run,
                // so a run lasting 5 s makes the next one start at once.
                if (System.currentTimeMillis() - lastRefresh > refreshIntervalSec * 1000) {
                    lastRefresh = System.currentTimeMillis();
                    if (scheduledRunnable != null) {
                        scheduledRunnable.run();
                    }
                }
            }
        }
    };

    public void stop() {
        synchronized (mtx) {
            running = false;
        }

        try {
            if (loopThread != null) {
                // join returns only after any run in progress has finished and the loop has seen
                // running as false.
                loopThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "stopped");
    }
}
