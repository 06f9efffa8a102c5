/*
 * Tests that device events are recorded and handed out as zip data. The recorders write folders
 * named after the device and recorder type. unzip and events turn the bytes from getData into
 * sorted file texts and event lines, and the tests count and inspect these. The setups differ: the
 * GenericPublisher commands drive a lamp in this JVM, Central and SimpleRecording find a lamp
 * published through the infrastructure, and a child JVM must end on "quit". Two more tests restart
 * a recorder repeatedly and click the control component's buttons. GenericPublisher state is
 * static and shared between tests, so each test resets or unpublishes what it set up.
 */
package de.milaro.core.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.pojop.server.Server;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.recording.central.Central;
import de.milaro.core.recording.local.genericpublisher.GPLocal;
import de.milaro.core.recording.recorders.SimpleEventRecorder;
import de.milaro.core.recording.shared.RecordingControl;
import de.milaro.core.recording.shared.RecordingControlComponent;
import de.milaro.core.recording.simple.SimpleRecording;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.utilities.genericPublisher.handler.PublishHandler;
import de.milaro.utilities.genericPublisher.handler.RecordingHandler;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;

import org.junit.Test;

/**
 * Recording: the GenericPublisher "recording" command on a device object, and Central and
 * SimpleRecording finding a device published as "Socket" through the infrastructure. All recorders
 * of this JVM share one folder, so the zips are read by the device's prefix.
 */
public class RecordingTest {

	/** Reads a zip (nested zips too) into entry name -> text, for the entries under the prefix. */
	static Map<String, String> unzip(byte[] data, String prefix) throws Exception {
		// Sorted by entry name, so events() walks the files in name order and the first of
		// files.values() is the first file by name.
		Map<String, String> ret = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				// Reads only up to the end of the current entry, since the stream reports end of
				// data at each entry's end.
				byte[] content = zip.readAllBytes();
				// A nested zip is searched with the same prefix, whatever its own name; directory
				// entries are never stored.
				if (e.getName().endsWith(".zip"))
					ret.putAll(unzip(content, prefix));
				else if (e.getName().startsWith(prefix) && !e.isDirectory())
					ret.put(e.getName(), new String(content, StandardCharsets.UTF_8));
			}
		}
		return ret;
	}

	/** The lines holding recorded events: s-expressions, ARFF rows after @DATA, or plain lines. */
	static List<String> events(Map<String, String> files, String folder) {
		List<String> ret = new ArrayList<>();
		for (Map.Entry<String, String> f : files.entrySet()) {
			// folder is a prefix of the entry name, for example "gplamp-SimpleEventRecorder/", so
			// each recorder's files are counted separately.
			if (!f.getKey().startsWith(folder))
				continue;
			String text = f.getValue();
			if (text.contains("@DATA"))
				text = text.substring(text.indexOf("@DATA\n") + 6);
			for (String line : text.split("\n"))
				if (!line.isEmpty())
					ret.add(line);
		}
		return ret;
	}

	@Test(timeout = 60000)
	public void recordingCommandOnALamp() throws Exception {
		try {
			// the infrastructure on loopback, so that no broadcast leaves the machine
			GenericPublisher.parseOptions("init-infrastructure 127.0.0.1\n"
					+ "use-infrastructure false\n"
					+ "object gplamp \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\n"
					+ "recording true");
		} finally {
			// In finally, so the shared static option is restored even if the commands above
			// throw.
			GenericPublisher.parseOptions("use-infrastructure true");
		}
		SimpleLamp lamp = (SimpleLamp) ObjectHandler.idmap.get("@gplamp");
		assertTrue(RecordingHandler.controller.getIDs().contains("gplamp"));

		// the recording is published on a POJOP socket
		PublishedDeviceDescription pdd = null;
		// The recording socket's description appears only after publishing has finished, so this
		// polls every 50 ms under the map's monitor; the test timeout bounds the wait.
		while (pdd == null) {
			synchronized (PublishHandler.pddMonitor) {
				pdd = PublishHandler.pddIDs.get("socket_gplamp_Recording");
			}
			Thread.sleep(50);
		}
		NetworkPublisherClient npc = new NetworkPublisherClient("127.0.0.1", pdd.getPort());
		try {
			RecordingControl remote = PublisherClientProxy.createProxy(RecordingControl.class, npc);
			assertTrue(remote.isRecording());

			// Switching on gives two events before the restart and switching off gives two after
			// it; the switch after stop must not be recorded, hence four events per recorder
			// below.
			lamp.setPowerStatus(true); // PowerStatus and DimValue events
			// Lets the events reach the recorders before restart opens new files.
			Thread.sleep(300);
			remote.restart();
			lamp.setPowerStatus(false);
			Thread.sleep(300);
			remote.stop();
			assertFalse(remote.isRecording());
			lamp.setPowerStatus(true);

			Map<String, String> files = unzip(remote.getData(), "gplamp-");
			List<String> simple = events(files, "gplamp-SimpleEventRecorder/");
			assertEquals(simple.toString(), 4, simple.size());
			assertTrue(simple.get(0), simple.get(0).contains("($lamp-event") && simple.get(0).contains("(!PowerStatus true)"));
			List<String> arff = events(files, "gplamp-Event2ArffRecorder/");
			assertEquals(arff.toString(), 4, arff.size());
			assertTrue(arff.get(0), arff.get(0).endsWith(",true,"));
			// restart opened a second file for each recorder
			assertEquals(files.keySet().toString(), 4, files.size());
			assertTrue(files.values().iterator().next().contains("@ATTRIBUTE PowerStatus {true,false}"));

			// The controller in this JVM and the remote proxy must hand out the same recording.
			assertEquals(files, unzip(RecordingHandler.controller.getData(), "gplamp-"));
		} finally {
			npc.close();
			GenericPublisher.parseOptions("unpublish socket_gplamp_Recording");
		}
	}

	@Test(timeout = 60000)
	public void centralAndSimpleRecordingFindASocketDevice() throws Exception {
		InetAddress lo = DistributedInfrastructure.getLoopbackAddress();
		DistributedInfrastructure infrastructure = DistributedInfrastructure.createInstance(lo, false);
		try {
			infrastructure.start(lo);
		} catch (InfrastructureException e) {
			// Any exception type other than NOT_RUNNING is taken to mean that an infrastructure is
			// already running in this JVM, and the test goes on with it.
			if (e.getType() == InfrastructureException.Type.NOT_RUNNING)
				throw e;
			// already running
		}
		SimpleLamp lamp = new SimpleLamp();
		Server server = new NetworkPublisher(lamp, "reclamp").publish(NetworkPublisher.ServerType.Socket, 23710);
		// The description is added by hand with the socket's port, so Central and SimpleRecording
		// can find the lamp through the infrastructure.
		PublishedDeviceDescription pdd = new PublishedDeviceDescription("reclamp",
				ClassDescriptorCache.getClassDescriptor(SimpleLamp.class), "reclamp", "Socket", lo, 23710);
		infrastructure.addDevice(pdd);
		Central central = null;
		SimpleRecording simple = null;
		try {
			GenericPublisher.parseOptions("object central \"($java-object de.milaro.core.recording.central.Central)\"\n"
					+ "object simplerec \"($java-object de.milaro.core.recording.simple.SimpleRecording)\"");
			central = (Central) ObjectHandler.idmap.get("@central");
			simple = (SimpleRecording) ObjectHandler.idmap.get("@simplerec");
			assertNotNull(simple);
			// Recording can only start once both objects have discovered "reclamp"; the test
			// timeout bounds this loop.
			while (!central.getIDs().contains("reclamp") || !simple.getIDs().contains("reclamp"))
				Thread.sleep(50);

			central.start();
			simple.start();
			// Lets both start calls take effect before the lamp sends its events.
			Thread.sleep(300);
			lamp.setPowerStatus(true);
			Thread.sleep(1000);
			central.stop();
			simple.stop();

			Map<String, String> files = unzip(central.getData(), "reclamp-");
			List<String> recorded = events(files, "reclamp-SimpleEventRecorder/");
			assertEquals(recorded.toString(), 2, recorded.size());
			assertTrue(recorded.get(1), recorded.get(1).contains("(!DimValue 0.8999999761581421f)"));
			assertEquals(2, events(files, "reclamp-Event2ArffRecorder/").size());
			// Read from central's data, so the test expects the SimpleRecording files in that zip
			// as well.
			recorded = events(files, "reclamp-SimpleRecorder/");
			assertEquals(recorded.toString(), 2, recorded.size());
			assertTrue(recorded.get(0), recorded.get(0).contains("lamp-event"));
		} finally {
			// Null checks cover a failure before the objects were looked up; the device is removed
			// and the server stopped before the infrastructure stops.
			if (central != null)
				central.quit();
			if (simple != null)
				simple.quit();
			infrastructure.removeDevice(pdd);
			server.stopListening();
			server.stopAllClients();
			infrastructure.stop();
		}
	}

	/** the results of the getIDs calls the program printed so far */
	private static List<String> results(List<String> lines) {
		// Collects the lines the child process printed that start with "Result: ".
		List<String> ret = new ArrayList<>();
		for (String line : lines)
			if (line.startsWith("Result: "))
				ret.add(line);
		return ret;
	}

	@Test(timeout = 60000)
	public void quitEndsTheProgramAfterCentralAndSimpleRecordingFoundADevice() throws Exception {
		// Stderr is merged into stdout, so an "Exception in thread" message from any thread of the
		// child ends up in lines.
		Process gp = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), GenericPublisherMain.class.getName()).redirectErrorStream(true).start();
		List<String> lines = new CopyOnWriteArrayList<>();
		// Collects the child's output as it comes; as a daemon thread it cannot keep the test JVM
		// alive if the child hangs.
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(gp.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = out.readLine(); line != null; line = out.readLine())
					lines.add(line);
			} catch (IOException e) {
				// ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		Writer in = new OutputStreamWriter(gp.getOutputStream(), StandardCharsets.UTF_8);
		try {
			in.write("object quitlamp \"($java-object de.milaro.meta.fakelab.SimpleLamp)\"\nsocket 23711\n"
					+ "object central \"($java-object de.milaro.core.recording.central.Central)\"\n"
					+ "object simplerec \"($java-object de.milaro.core.recording.simple.SimpleRecording)\"\n");
			// ask both until both have found the lamp
			for (int rounds = 1;; rounds++) {
				// Each round asks for getIDs twice, around a switch of the selected object, so
				// each round adds two "Result: " lines.
				in.write("invoke \"(getIDs)\"\nobject central\ninvoke \"(getIDs)\"\nobject simplerec\n");
				in.flush();
				// lines is a CopyOnWriteArrayList, so it can be read here while the reader thread
				// appends.
				while (results(lines).size() < 2 * rounds)
					Thread.sleep(50);
				// Only this round's two results count: in round 3 these are the results at indexes
				// 4 and 5.
				List<String> last = results(lines).subList(2 * rounds - 2, 2 * rounds);
				if (last.get(0).contains("\"quitlamp\"") && last.get(1).contains("\"quitlamp\""))
					break;
				Thread.sleep(200);
			}
			
			in.write("quit\n");
			in.close();
			// waitFor returns false if the child has not exited within 20 seconds.
			assertTrue("still running after quit: " + lines, gp.waitFor(20, TimeUnit.SECONDS));
			assertFalse(lines.toString(), lines.toString().contains("Exception in thread"));
		} finally {
			// Ends the child in case the assertions failed while it was still running.
			gp.destroy();
		}
	}

	@Test(timeout = 30000)
	public void restartKeepsEveryEvent() throws Exception {
		SimpleLamp lamp = new SimpleLamp();
		SimpleEventRecorder<?> recorder = new SimpleEventRecorder<>(lamp, "restartlamp",
				ClassDescriptorCache.getClassDescriptor(SimpleLamp.class), null);
		recorder.startRecording();
		// each switch gives two events; the old writer must not close the new writer's file
		for (int i = 0; i < 20; i++) {
			recorder.restartRecording();
			lamp.setPowerStatus(i % 2 == 0);
		}
		Thread.sleep(500);
		recorder.stopRecording();
		Thread.sleep(200);
		int lines = 0;
		// Counts lines in every file of the recorder's folder, since each restart may start a new
		// file.
		for (File f : new File(recorder.getSuperFolder(), "restartlamp-SimpleEventRecorder").listFiles())
			lines += Files.readAllLines(f.toPath()).size();
		assertEquals(40, lines);
	}

	/**
	 * Calls the buttons' MouseListeners directly with a one-click event, so only mouse listeners
	 * react; action listeners are not triggered.
	 */
	private static void click(RecordingControlComponent component, String text) {
		for (Component c : component.getComponents())
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				for (MouseListener l : c.getMouseListeners())
					l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
	}

	@Test(timeout = 30000)
	public void controlComponentStartsAndStops() throws Exception {
		GPLocal local = new GPLocal(new SimpleLamp(), "ctllamp");
		RecordingControlComponent component = new RecordingControlComponent();
		// GPLocal is wrapped as a static device, so the component controls this local recording
		// without a network connection.
		component.initialize(new StaticDevice<RecordingControl>(local, "ctllamp_Recording"), getClass().getClassLoader());
		// The component is expected to hold exactly four child components after initialize.
		assertEquals(4, component.getComponentCount());
		click(component, "start");
		assertTrue(local.isRecording());
		click(component, "stop");
		assertFalse(local.isRecording());
	}
}
