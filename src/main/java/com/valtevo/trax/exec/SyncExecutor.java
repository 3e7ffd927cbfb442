package com.valtevo.trax.exec;

/**
 * Runs each command synchronously in the calling thread.
 */
public final class SyncExecutor implements TaskQueue {

    public final void execute(final Runnable command) {
        // Runs inline, so exceptions from the command reach the caller.
        command.run();
    }

    public final void stop() {
    }
}
