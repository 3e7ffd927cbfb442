/*
 * each test starts a fresh TrackingServer, whose console is split into lines on a queue, and a
 * TraxSession whose client log goes to a list. Setup registers with a token and waits for the
 * registration line, for the token's acceptance and for the connected log entry. A test then
 * drives the server with text commands and waits for lines that start with given prefixes.
 * Teardown stops the session and then the server, and puts back the logger's level and console
 * sink, so the next test starts from nothing.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.client.common.Token;
import com.valtevo.trax.client.source.RandomWalkFactory;
import com.valtevo.trax.logging.ConsoleLogger;
import com.valtevo.trax.logging.LogSink;
import com.valtevo.trax.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.TrackingServer;

import static org.junit.Assert.*;

/**
 * a TraxSession on the simulated source against the stand-in lookup and
 * tracking service, whose lookup reply sets short timeouts.
 */
public class ProtocolJobsTest {

    /**
     * the first two values show up as pingPeriod=200 and reconnectionTimeout=300 in the connect
     * log.
     */
    private static final int[] TIMEOUTS = { 200, 300, 1000 };

    /**
     * lines are taken off this queue as they are waited for, so each wait sees only lines that
     * later waits have not already passed over.
     */
    private final BlockingQueue<String> serverLines = new LinkedBlockingQueue<String>();
    private final List<String> clientLog = new CopyOnWriteArrayList<String>();
    private TrackingServer server;
    private TraxSession session;

    /** the stand-in's console, a line at a time */
    private PrintStream console() {
        // bytes are collected until a newline, and then the finished line is queued without the
        // newline.
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // synchronized so that writes from several threads do not mix in one line buffer.
            public synchronized void write(int b) {
                if (b == '\n') {
                    serverLines.add(line.toString());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true);
    }

    private TrackingServer startServer() throws IOException {
        server = new TrackingServer(31002, 31003, TIMEOUTS, console());
        server.start();
        return server;
    }

    /** waits for a line that starts with the prefix, passing over the others */
    private static String await(BlockingQueue<String> lines, String prefix) throws InterruptedException {
        // one 8-second deadline covers all lines; the poll timeout shrinks with the remaining
        // time, and lines that do not match are dropped from the queue.
        long end = System.currentTimeMillis() + 8000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        fail("no line starting with " + prefix);
        return null;
    }

    /** waits for a client log line that starts with the prefix, counting from the first */
    private String awaitLog(String prefix) throws InterruptedException {
        // unlike await, nothing is consumed here: the whole log is searched on each of up to 80
        // passes at 100 ms.
        for (int i = 0; i < 80; i++, Thread.sleep(100)) {
            for (String line : clientLog) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
        }
        fail("no log line starting with " + prefix + " in " + clientLog);
        return null;
    }

    /** asserts that no line starting with the prefix comes within the time */
    private static void assertNone(BlockingQueue<String> lines, String prefix, long millis) throws InterruptedException {
        // every line that arrives within the time is taken off the queue and must not start with
        // the prefix.
        long end = System.currentTimeMillis() + millis;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            assertFalse(line, line.startsWith(prefix));
        }
    }

    @Before
    public void connect() throws Exception {
        Logger.setLevel(2);
        Logger.setSink(new LogSink() {
            public void log(String msg) {
                clientLog.add(msg);
            }

            public void log(String msg, Throwable t) {
                clientLog.add(msg + ": " + t);
            }
        });
        startServer();
        // the position checks below match 48 to 49 and 10 to 11, the first four arguments.
        session = new TraxSession("app", "user", new RandomWalkFactory(48.0, 49.0, 10.0, 11.0, 300, 1000, 2000, 20000));
        session.getEngine().register(new Token("password"), (byte) 1);
        // the registration line repeats the app, token, user and registration type given here.
        assertEquals("registration: app password user J2ME 1 0", await(serverLines, "registration:"));
        await(serverLines, "token session-1 accepted");
        awaitLog("Connected to the Examplecorp-server");
    }

    @After
    public void disconnect() throws Exception {
        if (session != null) {
            session.stop();
            // a short pause after stopping the session, before the server goes.
            Thread.sleep(100);
        }
        server.stop();
        // puts back the logger level and sink that connect changed.
        Logger.setLevel(5);
        Logger.setSink(new ConsoleLogger());
    }

    @Test
    public void registersConnectsAndAppliesTheLookupReply() throws Exception {
        assertEquals("Connected to tracking-service at socket://127.0.0.1:31003, pingPeriod=200, reconnectionTimeout=300",
                awaitLog("Connected to tracking-service"));
        awaitLog("First position fix received: 4");
        // a ping must arrive within the ping period of 200 ms.
        await(serverLines, "ping");
    }

    @Test
    public void positionQueryIsAnsweredWithTheCurrentFix() throws Exception {
        awaitLog("First position fix received");
        server.command("query 5");
        // frame 7 carries the current fix, so it lies inside the walk's area.
        assertTrue(await(serverLines, "frame 7 id 5: ").matches("frame 7 id 5: position 4[89]\\.\\d+/1[01]\\.\\d+"));
    }

    @Test
    public void subscriptionSendsEachTriggerUntilCancelled() throws Exception {
        // with distance 0, every new fix triggers a frame, so two arrive.
        server.command("distance 6 0");
        await(serverLines, "frame 1 id 6: position 4");
        await(serverLines, "frame 1 id 6: position 4");
        server.command("cancel 6");
        // 300 ms lets frames already sent arrive, and clearing drops them, so only frames sent
        // after the cancel can fail the check.
        Thread.sleep(300);
        serverLines.clear();
        assertNone(serverLines, "frame 1 id 6", 2500);
    }

    @Test
    public void zoneModeAndNotificationAreAnswered() throws Exception {
        server.command("zone-mode 7 1 home 2");
        // the zone-mode command is answered with frame 21, which carries mode 2.
        assertEquals("frame 21 id 7: zone mode 2", await(serverLines, "frame 21 "));
        server.command("notify 8 hello");
        // the notification is answered with status 5 and an empty message.
        assertEquals("frame 16 id 8: status 5, message ", await(serverLines, "frame 16 "));
    }

    @Test
    public void typedPacketsAreAnswered() throws Exception {
        awaitLog("First position fix received");
        server.command("typed-query");
        // the typed query is answered on packet type 5, sequence 0.
        await(serverLines, "typed 5 seq 0: position 4");
        // a zone of radius 0 around the point sent as seq 0 answers at once
        server.command("typed-zone 0 0");
        await(serverLines, "typed 2 seq 1: position 4");
    }

    @Test
    public void responseGoesToTheListenerOfItsHandle() throws Exception {
        // a period of 600000 ms keeps further periodic frames out of the wait below.
        server.command("periodic 9 600000");
        await(serverLines, "frame 1 id 9: position 4");
        // the subscription is the client's request number 0; its handle's listener sends frame 1
        server.command("response 0 1.5 2.5");
        assertEquals("frame 1 id 9: position 1.5/2.5", await(serverLines, "frame 1 id 9"));
    }

    @Test
    public void lostLinkReconnectsThroughLookupAfterTheTimeout() throws Exception {
        // after the disconnect, 1 second is well past the 300 ms reconnection timeout; the old
        // lines are then cleared, so the registration checked below comes from the new server.
        server.stop();
        awaitLog("Disconnected from the Examplecorp-server");
        Thread.sleep(1000);
        serverLines.clear();
        clientLog.clear();
        startServer();
        assertEquals("registration: app password user J2ME 1 0", await(serverLines, "registration:"));
        awaitLog("Connected to the Examplecorp-server");
    }

    @Test
    public void refusedTokenStopsTheClient() throws Exception {
        // a new server at once knows none of the old tokens
        server.stop();
        // the new server refuses the old token, and no new registration may follow within 1.5
        // seconds.
        startServer();
        assertTrue(await(serverLines, "token ").endsWith(" refused"));
        assertNone(serverLines, "registration:", 1500);
    }
}
