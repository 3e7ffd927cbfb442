/*
 * Stand-in for a Bluetooth GPS device (no device is here), given to MicroEmulator with
 * "--impl standin.GpsDevice" and run in the phone's own JVM on bluecove-emu's emulated radio.
 *
 * Before the MIDlet starts it starts the in-process emulator server, gives the launching thread
 * (and so every phone thread without one) its own emulated stack, and runs the device on a stack
 * of its own at address 0B1000000ABC, whose friendly name (with "GPS" in it) comes from the file
 * that -Dbluecove.emulator.properties names. The device offers a serial port service and writes
 * the lines of the NMEA file named by -Dgps.nmea, one a second and again from the top after the
 * last, to whoever connects.
 */
package standin;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.bluetooth.BluetoothStateException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.microemu.microedition.ImplementationInitialization;

public final class GpsDevice implements ImplementationInitialization, Runnable {

    public static final String ADDRESS = "0B1000000ABC";

    private static final String SERIAL_PORT =
            "btspp://localhost:0000110100001000800000805F9B34FB;name=NMEA;authenticate=false;encrypt=false";

    public void registerImplementation(Map parameters) {
        try {
            EmulatorTestsHelper.startInProcessServer();
            EmulatorTestsHelper.useThreadLocalEmulator();
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        } catch (BluetoothStateException e) {
            throw new RuntimeException("no emulated Bluetooth: " + e);
        }
        Thread device = new Thread(this, "GPS device");
        device.setDaemon(true);
        device.start();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** the device: serves its NMEA lines to one phone at a time */
    public void run() {
        try {
            EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
            List<String> lines = lines(System.getProperty("gps.nmea"));
            StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open(SERIAL_PORT);
            for (;;) {
                StreamConnection phone = service.acceptAndOpen();
                OutputStream out = phone.openOutputStream();
                try {
                    for (int i = 0;; i = (i + 1) % lines.size()) {
                        out.write((lines.get(i) + "\r\n").getBytes());
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (IOException gone) {
                    // the phone went away: close both, or it cannot connect again
                    out.close();
                    phone.close();
                }
            }
        } catch (Exception e) {
            System.err.println("GPS device stand-in stopped: " + e);
        }
    }

    private static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        } finally {
            reader.close();
        }
        if (lines.isEmpty()) {
            throw new IOException("no NMEA lines in " + file);
        }
        return lines;
    }
}
