package com.mivorio.dev603083.app934728;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task now and then every 500 ms on the main thread until stopped. The screens use it
 * to blink the elapsed time while playback is paused.
 */
final class BlinkTimer {
    /**
     * All ticks after the first run on the main thread, because the handler is bound to the main
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick is reposted after the task returns, so the gap between runs is 500 ms plus
            // the task's own run time.
            handler.postDelayed(this, 500L);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start does not add a second timer: the pending tick is removed first.
     */
    void start() {
        handler.removeCallbacks(tick);
        // The first run happens at once, on the calling thread.
        tick.run();
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
