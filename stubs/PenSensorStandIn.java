/*
 * Stand-in for the Arduino side of the pen sensor: the board with four pen holders (a
 * photoresistor and a pen LED each) that publishes a PenSensor over POJOP, which
 * ArduinoPenSensor(host, port) reaches. This program publishes such a PenSensor with the project's
 * NetworkPublisher (socket server) on the given port.
 *
 * A holder's photoresistor reads 0..1023; a pen counts as taken while the reading is above the
 * holder's threshold (500 at start), since the pen no longer shades the resistor. While turned on
 * (turnOn, the start state) each change of that state fires PENTAKEN or PENINSERTED; setThreshold,
 * setLight and setLightAuto fire THRESHHOLDCHANGED, LIGHTCHANGED and LIGHTMODECHANGED. In automatic
 * light mode a holder's LED is lit while its pen is inserted.
 * Commands on standard input simulate the pens (the stand-in stops at the end of its input):
 *   take INDEX | insert INDEX | value INDEX READING | quit
 *
 *   java -cp <project classes and dependencies> stubs/PenSensorStandIn.java PORT
 * (build the classpath with: mvn -q dependency:build-classpath -Dmdep.outputFile=cp.txt, then
 *  -cp target/classes:$(cat cp.txt))
 */
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.devices.pensensor2.PenSensor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class PenSensorStandIn extends AbstractObservable<PenSensor.Event> implements PenSensor {

	private static final int HOLDERS = 4;

	private final int[] values = new int[HOLDERS];
	private final int[] thresholds = new int[HOLDERS];
	private final int[] light = new int[HOLDERS];
	private final boolean[] lightAuto = new boolean[HOLDERS];
	private final boolean[] taken = new boolean[HOLDERS];
	private boolean on = true;

	public PenSensorStandIn() {
		Arrays.fill(values, 100);
		Arrays.fill(thresholds, 500);
		Arrays.fill(lightAuto, true);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		PenSensorStandIn sensor = new PenSensorStandIn();
		new NetworkPublisher(sensor, "PenSensor").publish(NetworkPublisher.ServerType.Socket, port);
		System.out.println("PenSensor stand-in published on port " + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "take":
				sensor.setReading(Integer.parseInt(w[1]), 900);
				break;
			case "insert":
				sensor.setReading(Integer.parseInt(w[1]), 100);
				break;
			case "value":
				sensor.setReading(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "quit":
				System.exit(0);
				break;
			case "":
				break;
			default:
				System.err.println("unknown command: " + line);
			}
		}
		System.exit(0);
	}

	private synchronized void setReading(int index, int reading) {
		values[index] = reading;
		evaluate(index);
	}

	private void evaluate(int index) {
		boolean nowTaken = values[index] > thresholds[index];
		if (on && nowTaken != taken[index]) {
			taken[index] = nowTaken;
			System.out.println("pen " + index + (nowTaken ? " taken" : " inserted"));
			fireEvent(new Event(nowTaken ? Event.Type.PENTAKEN : Event.Type.PENINSERTED, index));
		}
	}

	@Override
	public int getSensorCount() {
		return HOLDERS;
	}

	@Override
	public synchronized void setThreshold(int sensorIndex, int value) {
		thresholds[sensorIndex] = value;
		fireEvent(new Event(Event.Type.THRESHHOLDCHANGED, sensorIndex));
		evaluate(sensorIndex);
	}

	@Override
	public synchronized int getThreshold(int sensorIndex) {
		return thresholds[sensorIndex];
	}

	@Override
	public synchronized int getSensorValue(int sensorIndex) {
		return values[sensorIndex];
	}

	@Override
	public synchronized boolean isPenTaken(int sensorIndex) {
		return taken[sensorIndex];
	}

	@Override
	public synchronized void setLight(int sensorIndex, int value) {
		lightAuto[sensorIndex] = false;
		light[sensorIndex] = value;
		fireEvent(new Event(Event.Type.LIGHTCHANGED, sensorIndex));
	}

	@Override
	public synchronized boolean getLight(int sensorIndex) {
		return lightAuto[sensorIndex] ? !taken[sensorIndex] : light[sensorIndex] > 0;
	}

	@Override
	public synchronized void setLightAuto(int sensorIndex) {
		lightAuto[sensorIndex] = true;
		fireEvent(new Event(Event.Type.LIGHTMODECHANGED, sensorIndex));
	}

	@Override
	public synchronized void turnOn() {
		on = true;
		for (int i = 0; i < HOLDERS; i++) {
			evaluate(i);
		}
	}

	@Override
	public synchronized void turnOff() {
		on = false;
	}

	@Override
	public String toString() {
		return "PenSensor stand-in " + Arrays.toString(taken);
	}
}
