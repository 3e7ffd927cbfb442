/*
 * Checks the wire format by round trips: PduCodec.serialize writes a message, a MessageStream
 * reads it back through transfer, readJob or readResponse, and serializing the result must give
 * the same bytes. It also checks PduCodec's PDU and string length limits. Last, it runs a Peer
 * over a loopback socket, with a Recorder behind its Dispatcher, to see how frames and typed units
 * are laid out in each direction.
 */
package com.valtevo.trax.protocol;

import com.valtevo.trax.exec.SyncExecutor;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.CircularZoneTrigger;
import com.valtevo.trax.job.DistanceJob;
import com.valtevo.trax.job.Job;
import com.valtevo.trax.job.PeriodicJob;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.job.ZoneJob;
import com.valtevo.trax.job.ZoneModeMessage;
import com.valtevo.trax.job.ZoneNameMessage;
import com.valtevo.trax.message.AbstractResponse;
import com.valtevo.trax.message.KnnResult;
import com.valtevo.trax.message.NameRequest;
import com.valtevo.trax.message.PositionUpdateResponse;
import com.valtevo.trax.message.ProximityEvent;
import com.valtevo.trax.message.ProximityResponse;
import com.valtevo.trax.message.RawPayload;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** what crosses the wire reads back as written; PDU and string limits; Peer framing */
public class WireTest {

    /**
     * The stream is built with a null output; the mode check below adds one with setOutput to see
     * the copy.
     */
    private static MessageStream reader(byte[] bytes) {
        return new MessageStream(new DataInputStream(new ByteArrayInputStream(bytes)), null);
    }

    /** reads bytes into an empty message and checks it serializes to the same bytes */
    private static <M extends Message> M transferred(byte[] bytes, M empty) throws IOException {
        // Equal bytes after re-serializing show that every field read is written back in the same
        // order and form.
        reader(bytes).transfer(empty);
        assertArrayEquals(bytes, PduCodec.serialize(empty));
        return empty;
    }

    private static PositionFix fix(double x, double y) {
        PositionFix fix = new PositionFix();
        fix.setPoint(new GeoPoint(x, y, 3.5f));
        fix.setDate(new Date(1234567890L));
        fix.setQuality((byte) 2);
        return fix;
    }

    @Test
    public void messagesReadBackAsWritten() throws IOException {
        // Two envelopes with different payload kinds, a String and a negative Integer, show that
        // the payload's kind survives.
        EnvelopeBatch batch = transferred(PduCodec.serialize(new EnvelopeBatch(new Envelope[] {
                new Envelope((byte) 0, (byte) 0, "app"), new Envelope((byte) 6, (byte) 1, new Integer(-7)) })),
                new EnvelopeBatch());
        assertEquals("app", batch.getElements()[0].getPayload());
        assertEquals(new Integer(-7), batch.getElements()[1].getPayload());
        assertEquals(6, batch.getElements()[1].getType());

        PositionFix fix = transferred(PduCodec.serialize(fix(48.5, 10.25)), new PositionFix());
        assertEquals(10.25, fix.getPoint().getY(), 0);
        assertEquals(1234567890L, fix.getDate().getTime());
        PositionFix invalid = new PositionFix();
        invalid.setValid(false);
        // The valid flag itself crosses the wire: a fix marked invalid reads back as invalid.
        assertFalse(transferred(PduCodec.serialize(invalid), new PositionFix()).isValid());

        ZoneNameMessage name = new ZoneNameMessage();
        name.setKind((byte) 4);
        name.setName("home");
        assertEquals("home", transferred(PduCodec.serialize(name), new ZoneNameMessage()).getName());

        RawPayload raw = new RawPayload();
        raw.setPayload("hello".getBytes());
        assertEquals("hello", new String(transferred(PduCodec.serialize(raw), new RawPayload()).getPayload()));

        // a mode message has no setter: transfer copies what it reads to the output
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        MessageStream in = reader(new byte[] { 1 });
        in.setOutput(new DataOutputStream(copy));
        in.transfer(new ZoneModeMessage());
        assertArrayEquals(new byte[] { 1 }, copy.toByteArray());
    }

    @Test
    public void jobsReadBackByTheirType() throws IOException {
        PeriodicJob periodic = new PeriodicJob();
        periodic.setMillis(1500);
        DistanceJob distance = new DistanceJob();
        distance.setDistance(25);
        CircularZoneTrigger zone = new CircularZoneTrigger();
        zone.setCenter(new GeoPoint(1, 2, 0));
        zone.setInnerRadius(5);
        zone.setOuterRadius(9);
        ZoneJob zoneJob = new ZoneJob();
        zoneJob.setZone(zone);
        zoneJob.setMode((byte) 2);
        zoneJob.setTriggerPolicy((byte) 0);

        Job[] jobs = { periodic, distance, zoneJob };
        for (int i = 0; i < jobs.length; i++) {
            byte[] bytes = PduCodec.serialize(jobs[i]);
            // readJob picks the class from the bytes alone, so each job must come back as its own
            // class with identical bytes.
            Job read = reader(bytes).readJob();
            assertSame(jobs[i].getClass(), read.getClass());
            assertArrayEquals(bytes, PduCodec.serialize(read));
        }
        try {
            // A first byte of 9 matches no job type and must give an IOException.
            reader(new byte[] { 9 }).readJob();
            fail("unknown job type read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void responsesReadBackByTheirType() throws IOException {
        NameRequest name = new NameRequest();
        name.setName("bob");
        KnnResult knn = new KnnResult();
        knn.setNames(new String[] { "a", "b" });
        knn.setMin(new int[] { 1, 2 });
        knn.setMax(new int[] { 3, 4 });
        knn.setLast(new int[] { 5, 6 });
        ProximityEvent event = new ProximityEvent();
        event.setDistance(12);
        event.setEvent((byte) 1);
        event.setMt1("x");
        event.setMt2("y");
        ProximityResponse proximity = new ProximityResponse();
        proximity.setProximities(new ProximityEvent[] { event });

        AbstractResponse[] responses = { new PositionUpdateResponse(fix(1, 2)), name, knn, proximity };
        for (int i = 0; i < responses.length; i++) {
            byte[] bytes = PduCodec.serialize(responses[i]);
            // Same check for responses: readResponse must choose the class from the bytes alone.
            AbstractResponse read = reader(bytes).readResponse();
            assertSame(responses[i].getClass(), read.getClass());
            assertArrayEquals(bytes, PduCodec.serialize(read));
        }
    }

    @Test
    public void pduAndStringLimits() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 24000 bytes is the largest payload accepted; one byte more is refused when writing.
        PduCodec.writePdu(out, new byte[24000]);
        assertEquals(24000, PduCodec.readPdu(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))).length);
        try {
            PduCodec.writePdu(out, new byte[24001]);
            fail("pdu over 24000 bytes written");
        } catch (IOException expected) {
        }
        int[] badLengths = { -1, 24001 };
        for (int i = 0; i < badLengths.length; i++) {
            bytes.reset();
            // A length prefix written as an int of -1 or 24001 must be refused when reading.
            out.writeInt(badLengths[i]);
            try {
                PduCodec.readPdu(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                fail("pdu length " + badLengths[i] + " read");
            } catch (Exception expected) {
                // Catching Exception and then asserting the type turns any other exception into a
                // plain assertion failure.
                assertTrue(expected instanceof IOException);
            }
        }
        // a string of more than 127 bytes does not fit its length byte: nothing is written
        bytes.reset();
        try {
            PduCodec.writeString(out, new String(new char[128]).replace('\0', 'x'));
            fail("string of 128 bytes written");
        } catch (IOException expected) {
            // The empty buffer shows that the length check runs before any byte is written.
            assertEquals(0, bytes.size());
        }
        try {
            // A length byte of -56 is negative and must be refused.
            PduCodec.readString(new DataInputStream(new ByteArrayInputStream(new byte[] { -56 })));
            fail("negative string length read");
        } catch (IOException expected) {
        }
        // a string that arrives a byte at a time is read whole
        bytes.reset();
        PduCodec.writeString(out, "split");
        // The overridden bulk read returns at most one byte per call, so readString must keep
        // reading until it has the whole length.
        assertEquals("split", PduCodec.readString(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        })));
    }

    /** records the calls the Peer makes through the Dispatcher */
    private static final class Recorder implements StreamSender {
        /**
         * A blocking queue lets the test thread wait, with a timeout, for calls the Peer makes
         * from its own thread.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        private final Socket socket;

        Recorder(Socket socket) {
            this.socket = socket;
        }

        /**
         * Hands the Peer the streams of the socket the test connected; the far side is the socket
         * accepted by the server.
         */
        public StreamPair getStreams(Peer peer) throws IOException {
            return new StreamPair(socket.getInputStream(), socket.getOutputStream());
        }

        public void disconnected(Peer peer) {
            calls.add("disconnected");
            // Stopping the peer here is what leaves isOpen false after the far end closes.
            peer.stop();
        }

        public void connected(Peer peer) {
            calls.add("connected");
        }

        public void receive(byte[] payload, Peer peer) {
            calls.add("receive " + new String(payload));
        }

        public void receiveTyped(byte type, byte[] payload, Peer peer) {
            calls.add("typed " + type + " " + payload.length);
        }
    }

    @Test
    public void peerFramesUnitsByChannel() throws Exception {
        // Port 0 picks a free port. The connect completes before accept because the listening
        // socket queues it.
        ServerSocket server = new ServerSocket(0);
        Recorder recorder = new Recorder(new Socket("127.0.0.1", server.getLocalPort()));
        Socket far = server.accept();
        Dispatcher dispatcher = new Dispatcher(new SyncExecutor());
        dispatcher.setDelegate(recorder);
        Peer peer = new Peer(dispatcher, 10, 60000);
        new Thread(peer).start();
        // connected must be the first call recorded.
        assertEquals("connected", recorder.calls.poll(5, TimeUnit.SECONDS));

        DataOutputStream toPeer = new DataOutputStream(far.getOutputStream());
        // An incoming frame is a 0 byte and a PDU. An incoming typed unit is a 1 byte, the type
        // byte 4 and five payload bytes, with no length on the wire.
        toPeer.writeByte(0);
        PduCodec.writePdu(toPeer, "frame".getBytes());
        toPeer.writeByte(1);
        toPeer.writeByte(4);
        toPeer.write(new byte[5]);
        toPeer.flush();
        assertEquals("receive frame", recorder.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("typed 4 5", recorder.calls.poll(5, TimeUnit.SECONDS));

        // Outgoing, a frame is again a 0 byte and a PDU. A typed unit, though, starts straight
        // with its type byte, here 5, followed by its 17 bytes.
        peer.send("out".getBytes());
        peer.sendTyped(new byte[17], (byte) 5);
        DataInputStream fromPeer = new DataInputStream(far.getInputStream());
        assertEquals(0, fromPeer.readByte());
        assertEquals("out", new String(PduCodec.readPdu(fromPeer)));
        assertEquals(5, fromPeer.readByte());
        assertEquals(17, PduCodec.readFully(fromPeer, 17).length);

        // Closing the far end must reach the recorder as disconnected, and the Recorder's stop
        // leaves the peer closed.
        far.close();
        assertEquals("disconnected", recorder.calls.poll(5, TimeUnit.SECONDS));
        assertFalse(peer.isOpen());
        server.close();
    }
}
