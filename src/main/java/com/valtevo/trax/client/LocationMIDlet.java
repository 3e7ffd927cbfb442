/*
 * Provides the MIDP screen for a tracking demo: username and appId fields, a rolling five-line
 * log, and commands to start a session with embedded, Bluetooth or simulated GPS, stop it, or
 * exit. A start command builds a TraxSession, attaches this MIDlet, registers a token with the
 * engine and swaps the start commands for Stop. As Logger sink it shows log output on the form,
 * and as response listener it prints position, proximity and nearest-neighbour results to standard
 * output.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.client.common.Token;
import com.valtevo.trax.client.source.RandomWalkFactory;
import com.valtevo.trax.client.source.bluetooth.BluetoothSourceFactory;
import com.valtevo.trax.logging.LogSink;
import com.valtevo.trax.logging.Logger;
import com.valtevo.trax.message.AbstractResponse;
import com.valtevo.trax.message.KnnResult;
import com.valtevo.trax.message.PositionUpdateResponse;
import com.valtevo.trax.message.ProximityEvent;
import com.valtevo.trax.message.ProximityResponse;
import com.valtevo.trax.message.ResponseListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class LocationMIDlet extends MIDlet implements LogSink, ResponseListener, CommandListener {

    /** Engine instance */
    private TraxSession session;

    private Form form = new Form("Tracking Demo");
    /**
     * Holds the five most recent log messages, oldest at index 0 once full; logIndex counts filled
     * slots up to 5 and logTotal counts every message logged, which gives each shown line its
     * number.
     */
    private String [] logLines = new String[5];
    private int logIndex = 0;
    private int logTotal = 0;

    private TextField usernameField = new TextField("Username: ", "username", 10, TextField.ANY);
    private TextField appIdField = new TextField("appId: ", "YOUR_APPID", 10, TextField.ANY);

    private StringItem logItem = new StringItem("Log: ", "");

    /**
     * The three start commands are removed together when a session starts and re-added on Stop, so
     * the form offers only one start at a time.
     */
    private Command startEmbeddedCommand = new Command("Start embedded GPS", Command.OK, 0);
    private Command startBluetoothCommand = new Command("Start Bluetooth-GPS", Command.OK, 0);
    private Command startSimulatedCommand = new Command("Start simulated GPS", Command.OK, 0);
    private Command stopCommand = new Command("Stop", Command.OK, 0);

    private Command exitCommand = new Command("Exit", Command.EXIT, 0);

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    protected void startApp() {
        Logger.setLevel(2);
        Logger.setSink(this);
        // startApp runs again on a resume, when the form already holds its items and commands.
        if (form.size() == 0) {
            form.addCommand(startEmbeddedCommand);
            form.addCommand(startBluetoothCommand);
            form.addCommand(startSimulatedCommand);
            form.addCommand(exitCommand);
            form.setCommandListener(this);

            form.append(usernameField);
            form.append(appIdField);
            form.append(logItem);
        }
        Display.getDisplay(this).setCurrent(form);
    }

    protected void pauseApp() {
        // Stops the session in a background thread but keeps the reference; startApp does not
        // restart it on resume, so the user must pick a start command again.
        if (session != null){
            session.stop();
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean unconditional) {
        pauseApp();
    }

    /**
     * Type 1 uses the session's default GPS source factory, 2 a Bluetooth source, and any other
     * value a random walk source built from the fixed arguments below.
     */
    private void startSession(final byte sourceType) {
        if (sourceType == 1){
            session = new TraxSession(appIdField.getString(), usernameField.getString());
        } else
        if (sourceType == 2){
            session = new TraxSession(appIdField.getString(), usernameField.getString(), new BluetoothSourceFactory());
        } else {
            session = new TraxSession(appIdField.getString(), usernameField.getString(), new RandomWalkFactory(48.0, 49.0,
                    10.0, 11.0, 5 * 60 * 1000, 1000, 2000, 20000));
        }
        // setMidlet stores this MIDlet on the session, while attach passes it on to the engine.
        session.setMidlet(this);
        session.attach(this);
        Token token = new Token("password");
        session.getEngine().register(token, (byte) 1);

        form.removeCommand(startEmbeddedCommand);
        form.removeCommand(startBluetoothCommand);
        form.removeCommand(startSimulatedCommand);
        form.addCommand(stopCommand);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command cmd, Displayable displayable) {
        try {
            if (cmd == startEmbeddedCommand) {
                this.startSession((byte) 1);
            } else
            if (cmd == startBluetoothCommand) {
                this.startSession((byte) 2);
            } else
            if (cmd == startSimulatedCommand) {
                this.startSession((byte) 3);
            } else
            if (cmd == stopCommand){
                // stop returns at once; the manager and engine are stopped on another thread.
                if (session != null)
                    session.stop();
                form.removeCommand(stopCommand);
                form.addCommand(startEmbeddedCommand);
                form.addCommand(startBluetoothCommand);
                form.addCommand(startSimulatedCommand);
            } else
            if (cmd == exitCommand) {
                // notifyDestroyed does not call destroyApp, so the session is stopped here.
                destroyApp(true);
                this.notifyDestroyed();
            }
        } catch (Exception e) {
            // Any exception from starting or stopping is printed and also shown in the form's log
            // with an empty message.
            e.printStackTrace();
            this.log("", e);
        }
    }

    public final void log(String msg) {
        logItem.setText(formatLog(msg));
    }

    /**
     * Appends msg and renders the buffer newest first, numbering each line by its overall
     * position; after 7 messages logTotal is 7, logIndex is 5 and the slots hold messages 3 to 7,
     * so slot i is numbered 7-5+i+1, giving 7 for slot 4 and 3 for slot 0.
     */
    private String formatLog(String msg){
        logTotal++;
        // Once full, each entry moves down one slot, dropping the oldest, and the new message goes
        // last.
        if (logIndex >= 5) {
            for (int i = 0; i < 4;i++) {
                logLines[i] = logLines[i + 1];
            }
            logLines[4] = msg;
        } else {
            logLines[logIndex++] = msg;
        }

        StringBuffer text = new StringBuffer("\n");
        for (int i = logIndex - 1; i >= 0; i--) {
            text.append(logTotal - logIndex + i + 1).append(": ").append(logLines[i]).append("\n");
        }

        return text.toString();
    }

    public final void log(String msg, Throwable e) {
        logItem.setText(formatLog(msg + ":" + e));
    }

    /**
     * The key picks the cast: distance, time and zone carry a position update, proximity a list of
     * events, knn parallel getNames and getLast arrays; any other key is ignored.
     */
    public final void onResponse(final String key, final AbstractResponse response) {
        if (key.equals("distance") || key.equals("time") || key.equals("zone")) {
            final PositionUpdateResponse posResponse = ((PositionUpdateResponse) response);
            System.out.println("dummy has new position: " + posResponse.getPosition().getPoint());

        } else if (key.equals("proximity")) {
            final ProximityResponse prox = ((ProximityResponse) response);
            ProximityEvent [] proxes = prox.getProximities();
            for (int i = 0; i < proxes.length; i++) {
                // Event 0 prints as close and 1 as far; other event codes print nothing.
                if (proxes[i].getEvent() == 0) {
                    System.out.println(proxes[i].getMt1() + " is close to " + proxes[i].getMt2() + ", dist="
                            + proxes[i].getDistance() + "m ");
                } else if (proxes[i].getEvent() == 1) {
                    System.out.println(proxes[i].getMt1() + " is far from " + proxes[i].getMt2() + ", dist="
                            + proxes[i].getDistance() + "m ");
                }
            }
        } else if (key.equals("knn")) {
            final KnnResult knn = ((KnnResult) response);
            System.out.println("new list of closest friends: ");
            for (int i = 0; i < knn.getNames().length; i++) {
                System.out.println(knn.getNames()[i] + ": " + knn.getLast()[i] + "m .");
            }
        }
    }
}
