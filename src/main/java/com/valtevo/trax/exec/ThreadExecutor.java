package com.valtevo.trax.exec;

/**
 * Runs each command in a new thread.
 */
public final class ThreadExecutor implements TaskQueue {

    public final void execute(final Runnable command) {
        // Each command gets a fresh thread, so stop() cannot halt threads already started.
        new Thread(command).start();
    }

    public final void stop() {
    }
}
