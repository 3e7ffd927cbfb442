/*
 * Ties a SubscriptionManager and a TrackingClient together for one app id and user, sharing one
 * HandleRegistry. Construction builds the manager with a back-reference to this session, then the
 * engine, and starts the location source at once, so fixes begin arriving as soon as a session
 * exists. onFirstFix triggers the shared Flags, and onConnected and onDisconnected switch their
 * enabled state. stop shuts both parts down on a separate thread.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.client.common.Flags;
import com.valtevo.trax.client.source.SourceFactory;
import com.valtevo.trax.client.source.location.GpsSourceFactory;
import com.valtevo.trax.client.support.ClientSupport;
import com.valtevo.trax.message.HandleRegistry;

public final class TraxSession {

    private SubscriptionManager manager;
    private TrackingClient engine;
    private HandleRegistry registry = new HandleRegistry();
    private Flags flags = new Flags();
    private LocationMIDlet midlet;

    public TraxSession(final String appId, final String userId) {
        this(appId, userId, new GpsSourceFactory(), new ClientSupport());
    }

    private TraxSession(final String appId, final String userId, final SourceFactory s, final ClientSupport support) {
        // The manager is built first because the engine constructor takes it; passing this lets
        // the manager call onFirstFix.
        manager = new SubscriptionManager(registry, s, this);
        engine  = new TrackingClient(appId, userId, manager, registry, support, this);
        new ComponentWiring(engine, manager, engine);
        manager.start();
    }

    public TraxSession(final String appId, final String userId, final SourceFactory s) {
        this(appId, userId, s, new ClientSupport());
    }

    /** Stops the manager and the engine in a background thread. */
    public final void stop(){
        // Returns at once; the SessionStarter thread stops the manager's location source first,
        // then the engine.
        new Thread(new SessionStarter(this)).start();
    }

    public final TrackingClient getEngine(){
        return engine;
    }

    public final void setMidlet(LocationMIDlet m){
        midlet = m;
    }

    public final void attach(final LocationMIDlet m){
        engine.setMidlet(m);
    }

    protected final void onFirstFix() {
        flags.trigger();
    }

    protected final void onConnected() {
        flags.setEnabled(true);
    }

    protected final void onDisconnected() {
        flags.setEnabled(false);
    }

    static SubscriptionManager managerOf(final TraxSession session) {
        return session.manager;
    }

    static TrackingClient engineOf(final TraxSession session) {
        return session.engine;
    }
}
