/*
 * Base for one-shot track info loads. execute starts a new thread that calls load and then the
 * listener, unless cancel ran first.
 */
package com.gartefen.Kiyosaki;

/**
 * Gets the track info of one source on a worker thread and hands the result to the listener on
 * that thread; a null result or an exception counts as an error. Nothing is reported after cancel.
 */
public abstract class TrackInfoTask<P> {

    /**
     * Called only from the worker thread.
     */
    final TrackInfoListener listener;
    private Thread thread;
    /**
     * Volatile so the worker sees a cancel set from another thread.
     */
    private volatile boolean cancelled;

    TrackInfoTask(final TrackInfoListener listener) {
        this.listener = listener;
    }

    /* Summary Runs on the worker thread */
    abstract TrackInfo load(P source) throws Exception;

    final void execute(final P[] sources) {
        thread = new Thread(new Runnable() {
            public void run() {
                TrackInfo info = null;
                try {
                    // Only sources[0] is used. An empty array throws inside the try, so it ends in
                    // onError like any failed load.
                    info = load(sources[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cancelled) {
                    return;
                }
                if (info != null) {
                    listener.onTrackInfo(info);
                } else {
                    listener.onError();
                }
            }
        });
        thread.start();
    }

    /**
     * Always returns true. Before execute the thread is null and only the flag is set.
     */
    final boolean cancel(final boolean mayInterruptIfRunning) {
        cancelled = true;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return true;
    }
}
