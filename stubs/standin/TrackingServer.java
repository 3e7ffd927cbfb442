/*
 * Stand-in for the lookup service and the tracking service (neither server is here): a small
 * console program, not the real servers. It speaks the client's wire through the project's own
 * PduCodec, MessageStream and message/job classes.
 *
 * Lookup (the port the client's ServerConfig names): prints the registration, answers with the
 * ping period, reconnection and reply timeouts, the tracking service's URL on 127.0.0.1 and a new
 * session token. Tracking: accepts a token it handed out (status 1; any other gets status 0 and
 * the client stops), prints every frame, ping and typed packet the client sends, and sends what
 * is typed on standard input (see HELP).
 *
 *   java -cp ... standin.TrackingServer [lookupPort [trackingPort [pingMs reconnectMs replyMs]]]
 */
package standin;

import com.valtevo.trax.config.ServerConfig;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.CircularZoneTrigger;
import com.valtevo.trax.job.DistanceJob;
import com.valtevo.trax.job.Job;
import com.valtevo.trax.job.PeriodicJob;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.job.ZoneJob;
import com.valtevo.trax.job.ZoneModeMessage;
import com.valtevo.trax.job.ZoneNameMessage;
import com.valtevo.trax.message.PositionUpdateResponse;
import com.valtevo.trax.message.RawPayload;
import com.valtevo.trax.protocol.Envelope;
import com.valtevo.trax.protocol.EnvelopeBatch;
import com.valtevo.trax.protocol.MessageStream;
import com.valtevo.trax.protocol.PduCodec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class TrackingServer {

    public static final String HELP = "commands:\n"
            + "  query ID                        frame 0, position query\n"
            + "  periodic ID MILLIS              frame 2, subscription with a periodic job\n"
            + "  distance ID DISTANCE            frame 2, subscription with a distance job\n"
            + "  zone ID LAT LON INNER OUTER [MODE [POLICY]]   frame 2, subscription with a zone job\n"
            + "  cancel ID                       frame 3, cancels subscription ID\n"
            + "  response NUMBER LAT LON         frame 11, position response for the client's request NUMBER\n"
            + "  zone-mode ID KIND NAME MODE     frame 20, zone name and mode\n"
            + "  notify ID TEXT                  frame 15, notification with reply\n"
            + "  message TEXT                    frame 17, notification without reply\n"
            + "  typed-query                     typed 3, position query\n"
            + "  typed-zone SEQ RADIUS           typed 4, zone around the point sent with SEQ\n"
            + "  quit";

    private final int lookupPort;
    private final int trackingPort;
    private final int[] timeouts;
    private final PrintStream console;
    private final Set<String> tokens = new HashSet<String>();
    private int nextToken = 1;
    private ServerSocket lookup;
    private ServerSocket tracking;
    private Thread[] acceptors = new Thread[2];
    private Socket client;
    private DataOutputStream toClient;

    /** timeouts: ping period, reconnection timeout and reply timeout in milliseconds */
    public TrackingServer(int lookupPort, int trackingPort, int[] timeouts, PrintStream console) {
        this.lookupPort = lookupPort;
        this.trackingPort = trackingPort;
        this.timeouts = timeouts;
        this.console = console;
    }

    public static void main(String[] args) throws Exception {
        int lookupPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(ServerConfig.url.substring(ServerConfig.url.lastIndexOf(':') + 1));
        int trackingPort = args.length > 1 ? Integer.parseInt(args[1]) : lookupPort + 1;
        int[] timeouts = args.length > 4
                ? new int[] { Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]) }
                : new int[] { 30000, 5000, 10000 };
        TrackingServer server = new TrackingServer(lookupPort, trackingPort, timeouts, System.out);
        server.start();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try {
                server.command(line);
            } catch (Exception e) {
                System.out.println("? " + e);
            }
        }
        server.stop();
    }

    public void start() throws IOException {
        lookup = listen(lookupPort);
        tracking = listen(trackingPort);
        console.println("lookup service on port " + lookupPort + ", tracking service on port " + trackingPort);
        acceptors[0] = accept(lookup, true);
        acceptors[1] = accept(tracking, false);
    }

    public void stop() throws IOException, InterruptedException {
        lookup.close();
        tracking.close();
        // the ports are free again only once the accepting threads have left accept()
        acceptors[0].join();
        acceptors[1].join();
        synchronized (this) {
            if (client != null) {
                client.close();
            }
        }
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        return socket;
    }

    private Thread accept(final ServerSocket server, final boolean isLookup) {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    for (;;) {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    if (isLookup) {
                                        lookup(socket);
                                    } else {
                                        track(socket);
                                    }
                                } catch (IOException e) {
                                    console.println("connection closed: " + e.getMessage());
                                }
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // the server socket was closed
                }
            }
        });
        acceptor.start();
        return acceptor;
    }

    private void lookup(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        EnvelopeBatch registration = new EnvelopeBatch();
        new MessageStream(in, null).transfer(registration);
        StringBuffer text = new StringBuffer("registration:");
        Envelope[] elements = registration.getElements();
        for (int i = 0; i < elements.length; i++) {
            text.append(' ').append(elements[i].getPayload());
        }
        console.println(text);

        Envelope[] reply = new Envelope[3];
        byte[] types = { 3, 4, 8 };
        for (int i = 0; i < 3; i++) {
            reply[i] = new Envelope(types[i], (byte) 1, new Integer(timeouts[i]));
        }
        String token;
        synchronized (this) {
            token = "session-" + nextToken++;
            tokens.add(token);
        }
        out.write(PduCodec.serialize(new EnvelopeBatch(reply)));
        out.writeByte(1);
        PduCodec.writeString(out, "socket://127.0.0.1:" + trackingPort);
        PduCodec.writeString(out, token);
        out.flush();
        // the client's stream copies the reply batch back; read until it closes
        while (in.read() >= 0) {
        }
        socket.close();
    }

    private void track(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        String token = PduCodec.readString(in);
        boolean known;
        synchronized (this) {
            known = tokens.contains(token);
        }
        if (known) {
            synchronized (this) {
                client = socket;
                toClient = out;
            }
        }
        out.writeByte(known ? 1 : 0);
        out.flush();
        console.println("token " + token + (known ? " accepted" : " refused"));
        if (!known) {
            socket.close();
            return;
        }
        for (;;) {
            byte channel = in.readByte();
            if (channel == 0) {
                frame(PduCodec.readPdu(in));
            } else if (channel == 1) {
                console.println("ping");
            } else {
                byte[] data = PduCodec.readFully(in, ServerConfig.frameSizes[channel]);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(data));
                console.println("typed " + channel + " seq " + packet.readByte() + ": position "
                        + packet.readDouble() + "/" + packet.readDouble());
            }
        }
    }

    /** prints a frame from the client, decoded */
    private void frame(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        MessageStream ms = new MessageStream(in, null);
        byte type = in.readByte();
        String head = "frame " + type + " id " + in.readInt() + ": ";
        switch (type) {
        case 1:
        case 7:
            PositionFix fix = new PositionFix();
            ms.transfer(fix);
            console.println(head + (fix.isValid() ? "position " + fix.getPoint().getX() + "/" + fix.getPoint().getY() : "no valid fix"));
            break;
        case 16:
            byte status = in.readByte();
            console.println(head + "status " + status + ", message " + new String(PduCodec.readPdu(in)));
            break;
        case 21:
            console.println(head + "zone mode " + in.readByte());
            break;
        default:
            console.println(head + (frame.length - 5) + " bytes");
        }
    }

    /** runs one console command */
    public void command(String line) throws IOException {
        StringTokenizer t = new StringTokenizer(line);
        if (!t.hasMoreTokens()) {
            return;
        }
        String name = t.nextToken();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(bytes);
        if (name.equals("typed-query")) {
            send((byte) 3, new byte[0]);
            return;
        } else if (name.equals("typed-zone")) {
            frame.writeByte(Byte.parseByte(t.nextToken()));
            frame.writeInt(Integer.parseInt(t.nextToken()));
            send((byte) 4, bytes.toByteArray());
            return;
        } else if (name.equals("message")) {
            frame.writeByte(17);
            frame.write(PduCodec.serialize(payload(rest(t))));
            send((byte) 0, bytes.toByteArray());
            return;
        }
        int id = Integer.parseInt(t.nextToken());
        if (name.equals("query")) {
            header(frame, 0, id);
        } else if (name.equals("periodic") || name.equals("distance") || name.equals("zone")) {
            header(frame, 2, id);
            frame.write(PduCodec.serialize(job(name, t)));
        } else if (name.equals("cancel")) {
            header(frame, 3, id);
        } else if (name.equals("response")) {
            header(frame, 11, id);
            PositionFix fix = new PositionFix();
            fix.setPoint(new GeoPoint(Double.parseDouble(t.nextToken()), Double.parseDouble(t.nextToken()), 0));
            frame.write(PduCodec.serialize(new PositionUpdateResponse(fix)));
        } else if (name.equals("zone-mode")) {
            header(frame, 20, id);
            ZoneNameMessage zoneName = new ZoneNameMessage();
            zoneName.setKind(Byte.parseByte(t.nextToken()));
            zoneName.setName(t.nextToken());
            frame.write(PduCodec.serialize(zoneName));
            // ZoneModeMessage has no setter: its one byte is the mode
            byte[] mode = PduCodec.serialize(new ZoneModeMessage());
            mode[0] = Byte.parseByte(t.nextToken());
            frame.write(mode);
        } else if (name.equals("notify")) {
            header(frame, 15, id);
            frame.write(PduCodec.serialize(payload(rest(t))));
        } else {
            throw new IllegalArgumentException("unknown command " + name + "\n" + HELP);
        }
        send((byte) 0, bytes.toByteArray());
    }

    private static void header(DataOutputStream frame, int type, int id) throws IOException {
        frame.writeByte(type);
        frame.writeInt(id);
    }

    private static Job job(String name, StringTokenizer t) {
        if (name.equals("periodic")) {
            PeriodicJob job = new PeriodicJob();
            job.setMillis(Integer.parseInt(t.nextToken()));
            return job;
        } else if (name.equals("distance")) {
            DistanceJob job = new DistanceJob();
            job.setDistance(Integer.parseInt(t.nextToken()));
            return job;
        }
        CircularZoneTrigger zone = new CircularZoneTrigger();
        zone.setCenter(new GeoPoint(Double.parseDouble(t.nextToken()), Double.parseDouble(t.nextToken()), 0));
        zone.setInnerRadius(Integer.parseInt(t.nextToken()));
        zone.setOuterRadius(Integer.parseInt(t.nextToken()));
        ZoneJob job = new ZoneJob();
        job.setZone(zone);
        if (t.hasMoreTokens()) {
            job.setMode(Byte.parseByte(t.nextToken()));
        }
        if (t.hasMoreTokens()) {
            job.setTriggerPolicy(Byte.parseByte(t.nextToken()));
        }
        return job;
    }

    private static RawPayload payload(String text) {
        RawPayload payload = new RawPayload();
        payload.setPayload(text.getBytes());
        return payload;
    }

    private static String rest(StringTokenizer t) {
        return t.hasMoreTokens() ? t.nextToken("").trim() : "";
    }

    /** sends a frame (channel 0) or a typed packet to the connected client */
    private synchronized void send(byte channel, byte[] data) throws IOException {
        if (toClient == null) {
            throw new IOException("no client connected");
        }
        toClient.writeByte(channel);
        if (channel == 0) {
            PduCodec.writePdu(toClient, data);
        } else {
            toClient.write(data);
        }
        toClient.flush();
    }
}
