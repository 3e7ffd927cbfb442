/*
 * Keeps one user's connection to a tracking service and translates between its binary frames and
 * the local subscription manager and handle registry. register builds a registration batch and
 * starts a Peer on its own thread. getStreams asks the lookup service for timeouts, service URLs
 * and a session token whenever no token is held, then opens the tracking connection with that
 * token. Inbound frames reach receive and are dispatched by their type byte to subscriptions,
 * registry listeners or threads blocked in sendRequest, while typed packets reach receiveTyped.
 * Positions go out either as id-tagged frames through sendFrame or as sequence-numbered packets
 * through sendPacket, and receiveTyped can later refer back to the points those packets carried.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.config.ServerConfig;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.CircularZoneTrigger;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.job.ZoneJob;
import com.valtevo.trax.job.ZoneModeMessage;
import com.valtevo.trax.job.ZoneNameMessage;
import com.valtevo.trax.message.AbstractResponse;
import com.valtevo.trax.message.Handle;
import com.valtevo.trax.message.HandleRegistry;
import com.valtevo.trax.message.Marker;
import com.valtevo.trax.message.ZoneRequest;
import com.valtevo.trax.message.PositionUpdateResponse;
import com.valtevo.trax.message.PositionsResponse;
import com.valtevo.trax.message.RawPayload;
import com.valtevo.trax.message.ResponseListener;
import com.valtevo.trax.message.StatusReport;
import com.valtevo.trax.message.StringArrayRequest;
import com.valtevo.trax.message.TwoIdMessage;
import com.valtevo.trax.message.ZoneBasedPositionUpdateRequest;
import com.valtevo.trax.protocol.Dispatcher;
import com.valtevo.trax.protocol.Envelope;
import com.valtevo.trax.protocol.EnvelopeBatch;
import com.valtevo.trax.protocol.MessageStream;
import com.valtevo.trax.protocol.PduCodec;
import com.valtevo.trax.protocol.Peer;
import com.valtevo.trax.protocol.ResponseDelivery;
import com.valtevo.trax.protocol.StreamPair;
import com.valtevo.trax.protocol.StreamSender;
import com.valtevo.trax.logging.Logger;
import com.valtevo.trax.exec.ThreadExecutor;
import com.valtevo.trax.exec.SyncExecutor;
import com.valtevo.trax.exec.TaskQueue;
import com.valtevo.trax.registry.StringArrayKey;
import com.valtevo.trax.registry.StringIdMap;
import com.valtevo.trax.client.common.Token;
import com.valtevo.trax.client.support.ClientSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Bridges a Peer session and the local handle registry: inbound frames are decoded in receive, local
 * responses come back through onResponse, and position frames go out through sendPacket.
 */
public final class TrackingClient implements StreamSender, ResponseListener, Marker {

    private ClientSupport support;

    private SubscriptionManager manager;

    /**
     * One buffer is reused for every packet sendPacket writes, so its contents are only valid
     * until the next call.
     */
    private final byte[] frameBuffer = new byte[ServerConfig.frameSizes[2]];

    /**
     * Holds the number the next packet will carry. As a byte it wraps from 127 to -128, and
     * receiveTyped relies on the same wrap when it computes offsets.
     */
    private byte sequenceNumber = 0;

    /**
     * Ring of the last eight points sent by sendPacket. It lets an incoming type 4 packet name an
     * earlier point by its sequence number instead of repeating its coordinates.
     */
    private GeoPoint[] recentPackets = new GeoPoint[8];

    /**
     * Next slot to overwrite in recentPackets, kept in 0..7, so the newest point sits one slot
     * behind it.
     */
    private int recentIndex = 0;

    private String userId;

    /**
     * Built once from the constructor argument, so clearing userId in stop does not change it.
     */
    private final String[] userIds;

    private String appId;

    private TraxSession connectionListener;

    private Peer session;

    /**
     * Filled from the lookup reply; only the first URL is ever dialled.
     */
    private String[] serviceUrls;

    private EnvelopeBatch registration;

    /**
     * Defaults in milliseconds. A lookup reply may overwrite the first three (envelope types 4, 3
     * and 8); retryDelay is only used between resend attempts in connected.
     */
    private long reconnectionTimeout = 30 * 1000;

    private long pingPeriod = 30 * 1000;

    private long replyTimeout = 10 * 1000;

    private long retryDelay = 2 * 1000;

    private StringIdMap ids;

    private Handle locator;

    private HandleRegistry registry;

    /**
     * Maps an Integer request id to the ReaderState of a thread waiting in sendRequest. Replies of
     * type 29 and 31 are looked up here.
     */
    private Hashtable pendingSyncRequests = new Hashtable();

    /**
     * Replies of type 13 and 30 are matched against this table instead of the synchronous one.
     */
    private Hashtable pendingAsyncRequests = new Hashtable();

    /**
     * Every entry is replayed on each connected call, and entries are not removed after a
     * successful resend.
     */
    private Hashtable requestsToResend = new Hashtable();

    /**
     * A null token makes the next getStreams call go through the lookup service first; an
     * IOException on the tracking connection resets it to null.
     */
    private String sessionToken = null;

    private TaskQueue sendQueue;

    private TaskQueue receiveQueue;

    private LocationMIDlet midlet;

    /**
     * The locator handle is registered with this object as its listener. Subscriptions created for
     * inbound frames carry the locator's handle id, so their results come back through onResponse.
     */
    public TrackingClient(String appId, String userId, SubscriptionManager manager,
            HandleRegistry reg, ClientSupport support, TraxSession cl) {

        this.support = support;
        connectionListener = cl;
        this.userId = userId;
        this.manager = manager;
        ids = manager.ids;
        this.appId = appId;
        registry = reg;
        userIds = new String[] { userId };
        locator = reg.newHandle();
        locator.setListener(this);

    }

    /**
     * start must have run first, since this method sends the registration batch and configures the
     * session that start creates. It returns a stream pair only when the tracking service answers
     * the token with 1; otherwise it returns null.
     */
    public final StreamPair getStreams(Peer peer) throws IOException {
        if (sessionToken == null) {
            Logger.logAt(2, "Connecting to lookup-service at "
                    + ServerConfig.url);
            StreamConnection con;
            DataInputStream in;
            DataOutputStream out;

            con = (StreamConnection) Connector.open(ServerConfig.url);
            in = con.openDataInputStream();
            out = con.openDataOutputStream();

            MessageStream lookup = new MessageStream(in, out);
            // The registration batch must already be built by start, or there is nothing to send
            // to the lookup service.
            lookup.writeAlternate(registration);
            out.flush();
            EnvelopeBatch replyBatch = new EnvelopeBatch();
            lookup.transfer(replyBatch);
            Envelope[] envs = replyBatch.getElements();
            // Envelope types other than 3, 4 and 8 are ignored, and each value is unboxed from an
            // Integer payload.
            for (int i = 0; i < envs.length; i++) {
                Envelope e = envs[i];
                switch (e.getType()) {
                case 3:
                    pingPeriod = ((Integer) (e.getPayload())).intValue();
                    break;
                case 4:
                    reconnectionTimeout = ((Integer) (e.getPayload()))
                            .intValue();
                    break;
                case 8:
                    replyTimeout = ((Integer) (e.getPayload())).intValue();
                    break;
                }
            }
            // The URL count is a single signed byte, followed by that many strings and then the
            // session token.
            int count = in.readByte();
            serviceUrls = new String[count];
            for (int i = 0; i < count; i++) {
                serviceUrls[i] = PduCodec.readString(in);
            }
            sessionToken = PduCodec.readString(in);
            // The lookup connection is only used for this exchange; later calls skip the block
            // while the token stays set.
            con.close();
        }
        StreamConnection con = null;
        try {

            Logger.logAt(2, "Connecting to tracking-service at "
                    + serviceUrls[0]);
            con = (StreamConnection) Connector
                    .open(serviceUrls[0]);
            DataOutputStream dos = new DataOutputStream(con.openOutputStream());
            DataInputStream dis = con.openDataInputStream();
            PduCodec.writeString(dos, sessionToken);
            dos.flush();
            if (dis.readByte() == 1) {
                // The Peer was built in start with the old values, so the ones from lookup are
                // pushed into it here.
                session.setPingPeriod(pingPeriod);
                session.setReconnectionTimeout(reconnectionTimeout);
                Logger.logAt(2, "Connected to tracking-service at "
                        + serviceUrls[0] + ", pingPeriod=" + pingPeriod
                        + ", reconnectionTimeout=" + reconnectionTimeout);
                return new StreamPair(dis, dos);
            } else {
                // On a refusal the whole client is stopped, which also clears userId, but the
                // token is kept.
                stop();
                con.close();
            }
        } catch (IOException x) {
            // The token may be stale, so it is dropped to force a fresh lookup on the next attempt
            // before the error propagates.
            sessionToken = null;
            if (con != null) {
                con.close();
            }
            throw x;
        }
        return null;

    }

    /**
     * Frame layout is a type byte, an int request id (absent for type 17) and a type-specific
     * body. A frame that fails to decode is logged and dropped, and nothing is sent back.
     */
    public final void receive(byte[] data, Peer peer) {
        try {
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data));
            byte type = dis.readByte();
            int id = 0;

            // type 17 frames carry no request id
            if (type != 17) {
                id = dis.readInt();
            }
            MessageStream in = new MessageStream(dis, null);

            switch (type) {
            case 0:
                // A position query is answered with a type 7 frame that reuses the incoming id, so
                // the server can match the reply.
                sendFrame((byte) 7, id, PduCodec
                        .serialize(currentFix()));
                break;
            case 2:
                // The numeric frame id becomes the string request id. onResponse parses it back to
                // send each result as a type 1 frame, and a type 3 frame with the same id removes
                // the subscription.
                ZoneRequest pd = new ZoneRequest(String.valueOf(id),
                        locator.getHandleId(), userId, in.readJob());
                manager.addSubscription(pd);
                break;

            case 3:
                manager.removeSubscription(locator.getHandleId(), String.valueOf(id));
                break;
            case 11:
                AbstractResponse resp = in.readResponse();
                // ids maps the numeric id to a key whose first part is a handle id and whose
                // second is that handle's request id. Responses for unknown ids, or for handles
                // without a listener, are dropped.
                StringArrayKey key = ids.findKeyById(new Integer(id));
                if (key != null) {
                    Handle handle = registry.getHandle(key.parts[0]);
                    if (handle != null && handle.getListener() != null) {
                        receiveQueue.execute(new ResponseDelivery(handle
                                .getListener(), key.parts[1], resp));
                        break;
                    }
                }
                break;

            case 20:
                in.transfer(new ZoneNameMessage());
                ZoneModeMessage mode = new ZoneModeMessage();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // The zone name is only read. The output is then pointed at a buffer before the
                // mode message is transferred, and that buffer's bytes become the body of reply
                // 21.
                in.setOutput(dos);
                in.transfer(mode);
                sendFrame((byte) 21, id, baos
                        .toByteArray());
                break;

            case 13:
            case 29:
            case 30:
            case 31:
                Hashtable requests = pendingAsyncRequests;
                if (type == 29 || type == 31) {
                    requests = pendingSyncRequests;
                }
                // The same Integer object is the key in the table and the lock that sendRequest
                // waits on, so notifying it wakes exactly that waiter. Replies whose waiter has
                // already timed out find no entry and are ignored.
                ReaderState pending = (ReaderState) (requests.get(new Integer(id)));
                if (pending != null) {
                    // hand the reply to the thread waiting in sendRequest
                    pending.input = dis;
                    pending.type = type;
                    Object lock = pending.getKey();
                    synchronized (lock) {
                        pending.getKey().notifyAll();
                    }
                }
                break;

            case 15:
                RawPayload payload = new RawPayload();
                in.transfer(payload);
                StatusReport notificationStatus;
                // The type 16 status reply carries the greeting bytes when a midlet is set, status
                // 4 if printing fails, and status 5 when there is no midlet.
                if (midlet != null) {
                    try {
                        System.out.println("Got Message:" + new String(payload.getPayload())
                                + ", sending Greetings back");
                        notificationStatus = new StatusReport("Greetings".getBytes());
                    } catch (Throwable t) {
                        Logger.log("Exception while delivering target notification: " + payload, t);
                        notificationStatus = new StatusReport((byte) 4);
                    }
                } else {
                    notificationStatus = new StatusReport((byte) 5);
                }
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                in.setOutput(dos);
                in.transfer(notificationStatus);
                sendFrame((byte) 16, id, baos.toByteArray());
                break;

            case 17:
                RawPayload sr = new RawPayload();
                in.transfer(sr);
                if (midlet != null) {
                    try {
                        System.out.println("Got Message:" + new String(sr.getPayload()));

                    } catch (Throwable t) {
                        Logger.log("Exception while delivering target notification: " + sr, t);
                    }
                }
                break;
            }
        } catch (IOException x) {
            x.printStackTrace();
        }
    }

    /**
     * The special id "bypass" marks results of zones created by receiveTyped; these go out as
     * sequenced type 2 packets. Any other id must parse as an int, because it came from a numeric
     * frame id in receive.
     */
    public final void onResponse(String requestId, AbstractResponse response) {
        if (requestId.equals("bypass")) {
            sendPacket((byte) 2,
                    ((PositionUpdateResponse) response).getPosition());
        } else {
            sendFrame((byte) 1, Integer.parseInt(requestId),
                    PduCodec.serialize(((PositionUpdateResponse) response)
                            .getPosition()));
        }

    }

    /**
     * Sends the message as a type 10 frame and blocks up to replyTimeout for the matching reply.
     * It returns null when there is no open session or the reply is type 29, status 1 on timeout,
     * and the reply's status byte for type 31.
     */
    private synchronized StatusReport sendRequest(TwoIdMessage message,
            Integer id) {

        if (session == null || !session.isOpen()) {
            return null;
        }
        ReaderState pr = new ReaderState(id);
        byte[] pdu = PduCodec.serialize(message);

        int type = 10;

        Hashtable requests = pendingSyncRequests;

        if (session.isOpen()) {
            synchronized (requests) {
                requests.put(pr.getKey(), pr);
            }
            Object lock = pr.getKey();

            // The frame is sent while the lock is held. receive must take the same lock to notify,
            // so a fast reply cannot signal before wait has started.
            synchronized (lock) {
                sendFrame((byte) type, pr.getKey().intValue(), pdu);
                try {
                    pr.getKey().wait(replyTimeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The entry is removed whether or not a reply came, so a late reply finds nothing and
            // is dropped.
            synchronized (requests) {
                requests.remove(pr.getKey());
            }
        }
        if (pr.input == null) {
            return new StatusReport((byte) 1);
        }
        if (pr.type == 31) {
            try {
                return new StatusReport(pr.input.readByte());
            } catch (IOException e) {
                throw new RuntimeException("this shouldnt happen: " + e);
            }
        } else if (pr.type == 29) {
            return null;
        } else {
            throw new RuntimeException("this shouldnt happen");
        }

    }

    private void sendFrame(byte type, int id, byte[] data) {

        // Frames are dropped silently while the session is closed or stopped. Layout: type byte,
        // int id, payload.
        if (session == null || !session.isOpen()) {
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(type);
            dos.writeInt(id);
            dos.write(data);
            session.send(bos.toByteArray());

        } catch (IOException x) {
            throw new RuntimeException("this shouldnt happen: " + x);
        }
    }

    /**
     * Every subscription is cleared on disconnect, so server-side zones must be created again
     * after reconnecting.
     */
    public final synchronized void disconnected(Peer peer) {
        manager.clearSubscriptions();
        Logger.logAt(5, "Disconnected from the Examplecorp-server");
        connectionListener.onDisconnected();
    }

    public final synchronized void connected(Peer peer) {
        for (Enumeration en = requestsToResend.keys(); en.hasMoreElements();) {
            Integer reqId = (Integer) en.nextElement();
            TwoIdMessage ar = (TwoIdMessage) requestsToResend.get(reqId);
            // The retry loop stops only on a null result, meaning a type 29 reply or a closed
            // session. A timeout yields status 1 and leads to another attempt after retryDelay,
            // and so does a type 31 reply. The monitor stays held throughout.
            StatusReport resp = sendRequest(ar, reqId);
            while (resp != null) {
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                resp = sendRequest(ar, reqId);
            }
        }
        Logger.logAt(5, "Connected to the Examplecorp-server");
        connectionListener.onConnected();
    }

    public final void register(Token clientInfo, byte requestType) {
        // Responses are delivered on a synchronous executor while sends go through a thread
        // executor; requestType is not used.
        TaskQueue rq = new SyncExecutor();
        TaskQueue sq = new ThreadExecutor();

        start(clientInfo, sq, rq);
    }

    private synchronized void start(Token clientInfo, TaskQueue sq,
            TaskQueue rq) {
        // Queues and the old Peer are stopped before being replaced, so two sessions never run at
        // once.
        if (session != null) {
            receiveQueue.stop();
            sendQueue.stop();
            session.stop();
        }
        sendQueue = sq;
        receiveQueue = rq;
        Dispatcher dispatcher = new Dispatcher(sendQueue);
        dispatcher.setDelegate(this);
        // The Peer takes whatever timeouts are current: the defaults on the first start, or values
        // from an earlier lookup.
        session = new Peer(dispatcher, reconnectionTimeout, pingPeriod);
        session.setListener(this);

        Envelope[] regEnv = new Envelope[6];
        regEnv[0] = new Envelope((byte) 0, (byte) 0, appId);
        regEnv[1] = new Envelope((byte) 2, (byte) 0, clientInfo
                .getValue());
        regEnv[2] = new Envelope((byte) 1, (byte) 0, userId);
        // Every registration envelope carries a type byte, a second byte and a payload, either a
        // string or an Integer.
        regEnv[3] = new Envelope((byte) 5, (byte) 0, "J2ME");
        regEnv[4] = new Envelope((byte) 6, (byte) 1, new Integer(
                1));
        regEnv[5] = new Envelope((byte) 7, (byte) 1, new Integer(0));
        registration = new EnvelopeBatch(regEnv);
        Thread st = new Thread(session);
        st.start();

    }

    public final synchronized void stop() {
        // Nulling session makes sendFrame, sendPacket and sendRequest drop or refuse work from now
        // on.
        if (session != null) {
            sendQueue.stop();
            receiveQueue.stop();
            session.stop();
            session = null;
        }
        userId = null;
    }

    public final synchronized void receiveTyped(byte type, byte[] data, Peer peer) {
        switch (type) {
        case 3:
            sendPacket((byte) 5, currentFix());
            break;
        case 4:
            // Example: the last packet sent carried 127, so sequenceNumber has wrapped to -128 and
            // then been sent, making it -127; a reference to 127 gives (byte)(-254) = 2. With
            // recentIndex 5, slot (5 - 2 + 8) % 8 = 3 holds that point.
            int sequence = data[0];
            // how many frames back the referenced point was sent; wraps like the byte counter
            int idx = (byte) (sequenceNumber - sequence);
            GeoPoint ref = null;
            if (idx >= 0 && idx < 8) {
                int idxInArray = (recentIndex - idx + 8) % 8;
                ref = recentPackets[idxInArray];
            }
            int radius = PduCodec.readInt(data);

            // An unknown reference or a non-positive radius gets an immediate position packet
            // instead of a zone.
            if (ref == null || radius <= 0) {
                sendPacket((byte) 2, currentFix());
            } else {
                ZoneJob job = new ZoneJob();
                job.setMode((byte) 0);
                job.setMode((byte) 2);
                CircularZoneTrigger czt = new CircularZoneTrigger();
                czt.setOuterRadius(radius);
                czt.setCenter(ref);
                job.setZone(czt);
                // The "bypass" id routes each result of this zone through onResponse as a type 2
                // packet instead of an id-tagged frame.
                ZoneBasedPositionUpdateRequest r = new ZoneBasedPositionUpdateRequest(
                        "bypass", locator.getHandleId(), userId, job);
                manager.addSubscription(r);
            }
            break;
        default:
            throw new RuntimeException("unexpected bypass pdu: , id=" + type
                    + ", pdu=" + data);
        }
    }

    /**
     * Takes the manager's current snapshot and returns its first position, so the snapshot must
     * hold at least one.
     */
    private PositionFix currentFix() {

        // the request is built but not handed on
        new StringArrayRequest(userIds);
        PositionsResponse resp = (PositionsResponse) manager
                .snapshot();
        return resp.getPositions()[0];

    }

    private synchronized void sendPacket(byte type, PositionFix v) {
        // Invalid fixes and closed sessions return before the sequence number is taken, so numbers
        // count only packets actually sent and the ring stays aligned with them.
        if (!v.isValid()) {
            return;
        }

        if (session == null || !session.isOpen()) {
            return;
        }
        GeoPoint tp = v.getPoint();
        // frameBuffer layout: byte 0 sequence number (wraps from 127 to -128), bytes 1-8 latitude,
        // 9-16 longitude, so ServerConfig.frameSizes[2] must be at least 17. The shared buffer and
        // counters are why this method is synchronized.
        frameBuffer[0] = sequenceNumber++;
        recentPackets[recentIndex++] = tp;
        recentIndex %= 8;
        PduCodec.writeDouble(frameBuffer, 1, tp.getX());
        PduCodec.writeDouble(frameBuffer, 9, tp.getY());
        session.sendTyped(frameBuffer, type);
    }

    /**
     * The midlet only decides how notification frames of types 15 and 17 are handled in receive.
     */
    public final void setMidlet(LocationMIDlet midlet) {
        this.midlet = midlet;

    }

    /**
     * Despite its name this touches neither task queue; it only forwards to the manager.
     */
    public final void flushQueue() {
        manager.awaitFirstFix();
    }
}
