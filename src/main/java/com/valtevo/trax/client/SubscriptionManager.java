package com.valtevo.trax.client;

import com.valtevo.trax.client.common.Marker;
import com.valtevo.trax.client.source.LocationSource;
import com.valtevo.trax.client.source.SourceFactory;
import com.valtevo.trax.job.Job;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.logging.Logger;
import com.valtevo.trax.message.AbstractTypedMessage;
import com.valtevo.trax.message.Handle;
import com.valtevo.trax.message.HandleRegistry;
import com.valtevo.trax.message.MarkedMessage;
import com.valtevo.trax.message.PositionUpdateResponse;
import com.valtevo.trax.message.PositionsResponse;
import com.valtevo.trax.message.TwoIdMessage;
import com.valtevo.trax.message.ZoneMessage;
import com.valtevo.trax.registry.StringArrayKey;
import com.valtevo.trax.registry.StringIdMap;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages a location source.
 * Any {@link com.valtevo.trax.job.PositionFix PositionFix} arriving from the {@link com.valtevo.trax.client.source.LocationSource source} is
 * evaluated against the jobs of all active subscriptions.
 *
 */
public final class SubscriptionManager implements MarkedMessage {

	/** Active subscription set. Keys are the IDs assigned in ids, values are the subscription jobs. */
    private Hashtable subscriptions = new Hashtable();

    /** Indicates whether the location source is running. */
    private boolean running = false;

    /** Current position source. */
    private LocationSource source;

    /**
     * Standard interface for position-event sourcing.
     * @see com.valtevo.trax.client.source.SourceFactory SourceFactory
     */
    private SourceFactory sourceFactory;

    /** Holds the current position source. */
    private Marker [] sources;

    /** Bidirectional mapping between id pairs and unique IDs. */
    StringIdMap ids = new StringIdMap();

    /** Lock, used to suspend execution until first fix was received */
    private Object fixLock = new Object();

    /** Whether a valid fix was received since the source was started */
    private boolean hasFix = false;

    /** Current position buffer */
    private PositionFix [] positions;

    /** Number of subscriptions added */
    private int subscriptionCount = 0;

    /**
     * All friends.
     * @see com.valtevo.trax.message.HandleRegistry HandleRegistry
     */
    private HandleRegistry friendStore;

    private TraxSession session;

    /**
     * Creates a new position manager.
     * @param friendStore the registry of friends
     * @param sourceFactory determines the source of incoming position fixes
     * @param session the owning session
     */
    public SubscriptionManager(final HandleRegistry friendStore, final SourceFactory sourceFactory, final TraxSession session) {
        this.sourceFactory = sourceFactory;
        // The invalid placeholder gives snapshot an entry before any fix arrives.
        positions    = new PositionFix[] { new PositionFix() };
        positions[0].setValid(false);
        this.friendStore = friendStore;
        this.session = session;
    }

    /**
     * Stores the received position and checks it against all subscription jobs.
     * The listener of the friend behind each triggered job is notified.
     * @param position the new position
     * @see com.valtevo.trax.job.Job#checkTrigger Job.checkTrigger
     */
    public final synchronized void onPosition(final PositionFix position) {

    	// Stored even when invalid, so snapshot always reports the latest fix.
    	positions[0] = position;

        // Only a valid fix can release awaitFirstFix, and only the first one after start() calls
        // session.onFirstFix.
        if (position.isValid()) {
            if(!hasFix){
                // hasFix is set under fixLock, so a waiter cannot miss the notify between its
                // check and its wait.
                synchronized(fixLock){
                    hasFix = true;
                    fixLock.notifyAll();
                }
                Logger.logAt(5, "First position fix received: " + position.getPoint().getX() + "/" + position.getPoint().getY());
                session.onFirstFix();
            }
            else{
                Logger.logAt(4, "New position fix received: " + position.getPoint().getX() + "/" + position.getPoint().getY());
            }
        }

        // Every job sees each fix, valid or not. Add and remove are synchronized like this method,
        // so the table cannot change during the loop.
        for (Enumeration en = subscriptions.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            Job job = (Job) subscriptions.get(key);
            StringArrayKey mk;

            if(job.checkTrigger(position)){
                // Keys are stored as [secondId, firstId]. parts[0] is the friend to notify, and
                // parts[1] becomes the response key.
                if((mk = ids.findKeyByValue(key)) != null){
                    Handle friend = friendStore.getHandle(mk.parts[0]);
                    // Friends with no handle or no listener are skipped.
                    if(friend != null && friend.getListener() != null) {
                        friend.getListener().onResponse(mk.parts[1],
                                                        new PositionUpdateResponse(position));
                    }
                }
            }
        }
    }

    /**
     * Does nothing while already running. The source gets this manager as its sink and runs on its
     * own thread.
     */
    public final synchronized void start() {
        if (!running) {
            this.source = sourceFactory.createSource();
            source.setSink(this);
            sources = new Marker[] { source };
            running = true;
            new Thread(source).start();
        }
    }

    /** Stops the location source. */
    public final synchronized void stop() {
        // hasFix is reset so that after the next start, awaitFirstFix waits for a new fix.
        // Subscriptions are kept.
        if (running) {
            source.stop();
            running    = false;
            hasFix     = false;
        }
    }

    /**
     * Blocks until a valid fix arrives. An interrupt is printed and swallowed, and the method
     * returns even without a fix.
     */
    public final void awaitFirstFix(){
        if(hasFix){
            return;
        }
        try{
            synchronized(fixLock){
                while(!hasFix){
                    fixLock.wait();
                }
            }
        }
        catch(InterruptedException e){e.printStackTrace();}
    }

    /** Removes all subscriptions. */
    public final synchronized void clearSubscriptions() {
        subscriptions.clear();
    }

    /**
     * Adds or replaces the subscription for the message's id pair.
     * @param sub the message with subscription conditions
     */
    public final synchronized void addSubscription(final TwoIdMessage sub) {
        //Assign unique ID for client-listener pair
        StringArrayKey k = new StringArrayKey(new String[] { sub.getSecondId(), sub.getFirstId() });
        // The same id pair always gets the same id, so put replaces an earlier job.
        // subscriptionCount still rises on a replacement.
        String id = ids.getOrAssignId(k);

        // sub must be a ZoneMessage, or this throws ClassCastException.
        subscriptions.put(id, ((ZoneMessage) sub).getTarget());
        subscriptionCount++;
    }

    /**
     * Removes a certain subscription.
     * @param client the requester
     * @param id the target
     */
    public final synchronized void removeSubscription(String client, String id) {
        // client must be the secondId used when adding, because keys are [secondId, firstId]. An
        // unknown pair removes nothing.
        StringArrayKey k = new StringArrayKey(new String[] { client, id });

        String mapId = ids.removeKey(k);
        if(mapId != null){
        	subscriptions.remove(mapId);
        }
    }

    /**
     * @see com.valtevo.trax.message.MarkedMessage#snapshot MarkedMessage.snapshot
     */
    public final AbstractTypedMessage snapshot() {
        // Wraps the stored fix array, which holds the latest fix or the invalid placeholder.
        return new PositionsResponse(positions);
    }
}
