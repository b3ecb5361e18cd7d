package com.syratec.integrations.leads360.dispsynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.syratec.integrations.leads360.webservice.wrappers.Leads360CRMWrapper;
import com.syratec.integrations.stubs.Five9AdminStandIn;
import com.syratec.integrations.stubs.VelocifyStandIn;

/**
 * Runs DispSynch's starts against the two stand-ins on free localhost ports. APPDATA is set by
 * surefire to a folder in target/.
 */
class DispSynchTest {

	/**
	 * Built with Windows backslashes; write opens files here without creating folders, so this
	 * folder must exist before configure runs.
	 */
	static final String DIR = System.getenv("APPDATA") + "\\Five9\\DispSynch\\";
	static final List<String> TITLES = new ArrayList<String>();
	static Five9AdminStandIn five9;
	static HttpServer velocify;

	@BeforeAll
	static void startStandIns() throws Exception {
		// Port 0 picks a free port; Five9 starts holding No Answer, which the console test expects
		// to see reported as already existing.
		five9 = Five9AdminStandIn.start(0, List.of("No Answer"));
		velocify = VelocifyStandIn.start(0, "velo", "secret", TITLES);
	}

	@AfterAll
	static void stopStandIns() {
		five9.server.stop(0);
		velocify.stop(0);
	}

	@BeforeEach
	void configure() throws Exception {
		// Set before each run because each Leads360CRMWrapper reads the property when built;
		// unreachableVelocifyIsReported overrides it and the next configure restores it.
		System.setProperty(Leads360CRMWrapper.SERVICE_URL_PROPERTY,
				"http://localhost:" + velocify.getAddress().getPort() + VelocifyStandIn.PATH);
		TITLES.clear();
		write("EnvConfig.xml", "five9_config_file", "Five9Config.xml", "leads360_config_file", "Leads360Config.xml");
		write("Five9Config.xml", "username", "admin", "password", "pw", "custom_ws_url",
				"http://localhost:" + five9.server.getAddress().getPort() + Five9AdminStandIn.PATH + "?wsdl");
		write("Leads360Config.xml", "username", "velo", "password", "secret");
	}

	/**
	 * Arguments are key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException; the
	 * file is overwritten, not merged.
	 */
	static void write(String file, String... keysAndValues) throws Exception {
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		try (FileOutputStream out = new FileOutputStream(DIR + file)) {
			properties.storeToXML(out, null);
		}
	}

	static Properties read(String path) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			properties.loadFromXML(in);
		}
		return properties;
	}

	/** Runs the program's start and returns what it printed. */
	static String run(String... args) {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The console is restored in finally even if main throws, then the captured text is echoed
		// so it still shows in the test log.
		System.setOut(new PrintStream(printed, true));
		try {
			DispSynch.main(args);
		} finally {
			System.setOut(console);
		}
		console.print(printed);
		return printed.toString();
	}

	@Test
	void consoleSyncCreatesOnlyMissingDispositions() {
		TITLES.addAll(List.of("No Answer", "Call Back"));
		String report = run("-nogui");
		assertTrue(report.contains("Processing Velocify Action: Call Back"), report);
		assertTrue(report.contains("Five9 Disposition already exist: No Answer"), report);
		assertTrue(report.contains("Five9 Disposition is created: Call Back"), report);
		assertTrue(five9.dispositions.contains("Call Back"));
	}

	@Test
	void windowShowsConfigSavesFormAndReportsSync() throws Exception {
		TITLES.add("Window Title");
		// A wrong password here lets the test check that the one typed in the form is used for the
		// run but not saved.
		write("Leads360Config.xml", "username", "velo", "password", "old");
		run();
		DispSynchGUI gui = (DispSynchGUI) DispSynch.dsUI;
		assertEquals("admin", gui.five9UsernameField.getText());
		assertEquals("old", new String(gui.leads360PasswField.getPassword()));
		Frame frame = null;
		for (Frame shown : Frame.getFrames()) {
			if (shown.isVisible() && shown.getTitle().startsWith("Five9")) {
				frame = shown;
			}
		}
		JButton start = find(frame, "Start synchronization");
		SwingUtilities.invokeAndWait(() -> {
			gui.leads360PasswField.setText("secret");
			start.doClick();
		});
		// Polls up to 300 times every 100 ms, about 30 seconds, then waits up to another 30
		// seconds for the sync thread to end.
		for (int i = 0; i < 300 && !gui.reportTextArea.getText().contains("Window Title"); i++) {
			Thread.sleep(100);
		}
		gui.synchThread.join(30000);
		frame.dispose();
		assertEquals("old", read(DIR + "Leads360Config.xml").getProperty("password"), "the typed password is not saved");
		assertTrue(gui.reportTextArea.getText().contains("Five9 Disposition is created: Window Title"), gui.reportTextArea.getText());
	}

	/**
	 * Depth-first search through nested containers; returns the first button with exactly this
	 * text, or null.
	 */
	static JButton find(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText())) {
				return (JButton) component;
			}
			if (component instanceof Container) {
				JButton button = find((Container) component, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	@Test
	void defaultConfigOnConsoleWritesDefaultsAndExits() throws Exception {
		// APPDATA can't be changed inside the running JVM, so a child JVM with the same class path
		// gets a fresh folder under target/; nanoTime keeps its name unique.
		String appData = new File("target/defconf-" + System.nanoTime()).getAbsolutePath();
		ProcessBuilder start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DispSynch.class.getName(), "-nogui", "-defconf");
		start.environment().put("APPDATA", appData);
		Process process = start.redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		// The output is read fully before waitFor, so the child can't block on a full pipe; exit
		// code 0 is expected.
		assertEquals(0, process.waitFor(), printed);
		assertTrue(printed.contains("Default config files are created. Please update config."), printed);
		assertTrue(printed.contains("-nogui is used. Please update config and run application again"), printed);
		assertFalse(printed.contains("Initializing"), printed);
		String dir = appData + "\\Five9\\DispSynch\\";
		Properties env = read(dir + "EnvConfig.xml");
		assertEquals("1", env.getProperty("log_level"));
		assertEquals("Five9Config.xml", env.getProperty("five9_config_file"));
		assertEquals("", read(dir + "Leads360Config.xml").getProperty("username"));
		assertTrue(new File(dir + "Five9Config.xml").exists());
	}

	@Test
	void startUpReadsFilesNamedInEnvConfigAndDefaultsMalformedOnes() throws Exception {
		write("EnvConfig.xml", "five9_config_file", "OtherFive9.xml", "leads360_config_file", "OtherLeads.xml",
				"log_level", "2", "log_file", "Other.log");
		write("OtherFive9.xml", "username", "other", "custom_ws_url", read(DIR + "Five9Config.xml").getProperty("custom_ws_url"));
		// A file that isn't valid property XML should leave the Leads360 settings at their
		// defaults, seen here as an empty username.
		Files.writeString(Path.of(DIR + "OtherLeads.xml"), "not a property file");
		run("-nogui");
		assertEquals("other", DispSynch.five9Properties.getProperty("username"));
		assertEquals("", DispSynch.leads360Properties.getProperty("username"));
		// log_level 2 is expected to set TRACE on both the DispSynch and the wrapper packages.
		assertEquals(Level.TRACE, Logger.getLogger(DispSynch.class.getPackage().getName()).getLevel());
		assertEquals(Level.TRACE, Logger.getLogger(Leads360CRMWrapper.class.getPackage().getName()).getLevel());
		assertTrue(new File(System.getenv("APPDATA") + "\\Five9\\Logs\\Other.log").length() > 0);
	}

	@Nested
	class SyncErrors {

		@Test
		void wrongVelocifyPasswordIsReported() throws Exception {
			TITLES.add("Never Read");
			write("Leads360Config.xml", "username", "velo", "password", "wrong");
			String report = run("-nogui");
			assertTrue(report.contains("Can't retrieve Velocify Actions. Please check the credentials"), report);
			assertFalse(report.contains("Never Read"), report);
		}

		@Test
		void emptyTitleIsReportedAndTheNextStillCreated() {
			TITLES.addAll(List.of("", "After Empty"));
			String report = run("-nogui");
			assertTrue(report.contains("Failed to add Five9 disposition: Disposition name is empty"), report);
			assertTrue(report.contains("Five9 Disposition is created: After Empty"), report);
		}

		@Test
		void unreachableVelocifyIsReported() throws Exception {
			int closedPort;
			// Binding port 0 and closing the socket at once yields a port that is very likely
			// free, so connecting to it is refused.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			System.setProperty(Leads360CRMWrapper.SERVICE_URL_PROPERTY, "http://localhost:" + closedPort + VelocifyStandIn.PATH);
			String report = run("-nogui");
			assertTrue(report.contains("Can't connect to Velocify webservice. Please check the network settings"), report);
		}
	}

}
