/*
 * starts TrackingServer on ports 31002 and 31003, runs LocationMIDlet in headless MicroEmulator,
 * and waits until the MIDlet shows a Form. It then copies every log entry into a list. The tests
 * share that one MIDlet and run in name order because each relies on the state the one before
 * leaves: e starts the simulated source that f stops, and h exits for good. Commands are chosen
 * through the display the same way the soft keys choose them. Results are read either from the
 * form's log item or from the copied list.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.logging.LogSink;
import com.valtevo.trax.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import standin.TrackingServer;

import static org.junit.Assert.*;

/**
 * the MIDlet in MicroEmulator's headless mode, with the GPS device stand-in and the
 * stand-in server, driven through the commands on its form; one MIDlet for the whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationMIDletTest {

    /**
     * f checks that these come back, together with Exit, after Stop.
     */
    private static final String[] START_COMMANDS = { "Start embedded GPS", "Start Bluetooth-GPS", "Start simulated GPS" };

    private static TrackingServer server;
    private static DisplayAccess display;
    private static Form form;
    private static MIDlet midlet;
    /**
     * copy-on-write, because the MIDlet's threads add entries while the tests iterate over
     * sublists.
     */
    private static final List<String> logged = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // these properties must be set before the emulator starts; they point the GPS and location
        // data at files under stubs.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        System.setProperty("gps.nmea", "stubs/gps.nmea");
        System.setProperty("location.positions", "stubs/positions.txt");
        // the same timeouts that ProtocolJobsTest passes to its server.
        server = new TrackingServer(31002, 31003, new int[] { 200, 300, 1000 }, System.out);
        server.start();
        // the emulator's main method runs on its own thread, so this method can poll for the form.
        new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                "--impl", "standin.GpsDevice", LocationMIDlet.class.getName() })).start();
        // up to 200 polls at 50 ms, about 10 seconds, until the current displayable is a Form.
        for (int i = 0; i < 200 && form == null; i++) {
            Thread.sleep(50);
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (access != null && access.getDisplayAccess() != null && access.getDisplayAccess().getCurrent() instanceof Form) {
                display = access.getDisplayAccess();
                form = (Form) display.getCurrent();
                midlet = MIDletBridge.getCurrentMIDlet();
            }
        }
        assertNotNull("no form shown", form);
        // this can only run after the poll, because it casts the MIDlet that the poll found.
        keepLog();
    }

    private static void keepLog() {
        // what the program logs still goes to the form; it is also kept here, as it can pass
        // through the five lines on the form faster than they can be read
        final LocationMIDlet shown = (LocationMIDlet) midlet;
        // each entry goes to the list first and then on to the form.
        Logger.setSink(new LogSink() {
            public void log(String msg) {
                logged.add(msg);
                shown.log(msg);
            }

            public void log(String msg, Throwable t) {
                logged.add(msg);
                shown.log(msg, t);
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** chooses the command with this label, as the soft keys do */
    private static void choose(String label) {
        // iterates over a copy, because choosing a command can change the command list, for
        // example when Start is replaced by Stop.
        for (Object ui : new ArrayList<Object>(display.getCurrentUI().getCommandsUI())) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, form);
                return;
            }
        }
        fail("no command " + label + " in " + commands());
    }

    private static String logText() {
        // item 2 is the Log item, as a checks.
        return ((StringItem) form.get(2)).getText();
    }

    /** the number of the newest log entry */
    private static int newest() {
        // the newest entry heads the text as a number and a colon; trimming drops the leading
        // newline, so "\n12: entry 7\n..." gives 12, and an empty log gives 0.
        String text = logText().trim();
        return text.length() == 0 ? 0 : Integer.parseInt(text.substring(0, text.indexOf(':')));
    }

    /** waits for a message logged after the first after ones that starts with the text */
    private static void awaitLog(int after, String text) throws InterruptedException {
        // up to 400 passes at 50 ms, about 20 seconds; starting at index after keeps older entries
        // with the same text from matching.
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            for (String message : logged.subList(after, logged.size())) {
                if (message.startsWith(text)) {
                    return;
                }
            }
        }
        fail("no log entry " + text + " in " + logged.subList(after, logged.size()));
    }

    @Test
    public void a_formShowsTheFieldsAndTheStartCommands() throws Exception {
        // the three item labels in order, then the three start commands and Exit.
        assertEquals("Tracking Demo", form.getTitle());
        String[] labels = { "Username: ", "appId: ", "Log: " };
        for (int i = 0; i < labels.length; i++) {
            Item item = form.get(i);
            assertEquals(labels[i], item.getLabel());
        }
        assertEquals(Arrays.asList("Start embedded GPS", "Start Bluetooth-GPS", "Start simulated GPS", "Exit"), commands());
        // a pause and a resume run startApp again on the same form
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // the sink is installed again after the restart so the list keeps receiving entries.
        access.pauseApp();
        access.startApp();
        keepLog();
        // after the second startApp, the form still has three items and the same commands.
        assertEquals(3, form.size());
        assertEquals(Arrays.asList("Start embedded GPS", "Start Bluetooth-GPS", "Start simulated GPS", "Exit"), commands());
    }

    @Test
    public void b_embeddedGpsWithoutTheLocationApiLogsTheError() throws Exception {
        // with the property cleared, choosing embedded GPS makes the very next entry, before+1, a
        // NullPointerException, and the start command stays.
        System.clearProperty("microedition.location.version");
        int before = newest();
        choose("Start embedded GPS");
        assertTrue(logText(), logText().startsWith("\n" + (before + 1) + ": :java.lang.NullPointerException"));
        assertTrue(commands().contains("Start embedded GPS"));
    }

    @Test
    public void c_embeddedGpsGivesTheProvidersFixes() throws Exception {
        // with the property set, the embedded source yields fixes from the test data.
        System.setProperty("microedition.location.version", "1.0");
        int before = logged.size();
        choose("Start embedded GPS");
        // waits for the first fix that the embedded source's test data gives.
        awaitLog(before, "First position fix received: 48.1371/11.5754");
        choose("Stop");
    }

    @Test
    public void d_bluetoothGpsGivesTheDevicesFixes() throws Exception {
        int before = logged.size();
        choose("Start Bluetooth-GPS");
        // the Bluetooth source gives its first fix from the device's test data; after Stop, the
        // parser logs done.
        awaitLog(before, "First position fix received: 48.1173/11.516666");
        choose("Stop");
        // the parser ends after the line it holds
        awaitLog(before, "done: ");
        // a stop during the device search ends the parser that the search then starts
        before = logged.size();
        // a Stop chosen during the device search must still end the parser.
        choose("Start Bluetooth-GPS");
        awaitLog(before, "Bluetooth: Searching GPS");
        choose("Stop");
        awaitLog(before, "done: ");
    }

    @Test
    public void e_simulatedGpsShowsItsFirstFixAndConnects() throws Exception {
        int before = logged.size();
        choose("Start simulated GPS");
        // only the leading digit is fixed, because the simulated values vary.
        awaitLog(before, "First position fix received: 4");
        awaitLog(before, "Connected to the Examplecorp-server");
    }

    @Test
    public void f_stopBringsTheStartCommandsBackAndStopsTheSource() throws Exception {
        // stops the simulated source that e started.
        choose("Stop");
        List<String> expected = new ArrayList<String>(Arrays.asList(START_COMMANDS));
        expected.add("Exit");
        // compared as sets, so the order of the commands does not matter.
        assertEquals(new HashSet<String>(expected), new HashSet<String>(commands()));
        // 1.5 seconds lets trailing entries arrive; after 2.5 seconds more, no new entry may
        // appear, and the assertion message shows any that did.
        Thread.sleep(1500);
        int stopped = logged.size();
        Thread.sleep(2500);
        assertEquals(logged.subList(stopped, logged.size()).toString(), stopped, logged.size());
    }

    @Test
    public void g_logShowsTheLastFiveNewestFirst() {
        int before = newest();
        for (int i = 1; i <= 7; i++) {
            // seven entries, only the last five of which stay on the form.
            Logger.logAt(5, "entry " + i);
        }
        // with before at 20, the expected text is "\n27: entry 7\n26: entry 6\n25: entry 5\n24:
        // entry 4\n23: entry 3\n".
        StringBuffer expected = new StringBuffer("\n");
        for (int i = 7; i >= 3; i--) {
            expected.append(before + i).append(": entry ").append(i).append("\n");
        }
        assertEquals(expected.toString(), logText());
    }

    @Test
    public void h_exitEndsTheMIDlet() {
        // after Exit, the emulator no longer holds a context for the MIDlet.
        choose("Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
