/*
 * Abstracts how Runnable commands are run, with a stop hook.
 */
package com.valtevo.trax.exec;

public interface TaskQueue {

    void execute(final Runnable command);
    void stop();
}
