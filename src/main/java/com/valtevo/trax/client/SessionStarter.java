package com.valtevo.trax.client;

/** Stops the subscription manager and the engine of a session. */
final class SessionStarter implements Runnable {

    private TraxSession tracker;

    SessionStarter(final TraxSession s) {
        this.tracker = s;
    }

    /**
     * The location source stops first, then the engine.
     */
    public final void run() {
        TraxSession.managerOf(tracker).stop();
        TraxSession.engineOf(tracker).stop();
    }
}
