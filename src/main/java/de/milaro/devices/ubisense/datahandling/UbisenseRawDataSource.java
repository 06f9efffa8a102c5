/*
 * Reads an XML-like text stream of tracking records and turns each record into one flat Object
 * array on a single output port, one record per execute call. rePrepare must run first: it builds
 * the lexer and clears the sensor slot map. execute then walks tags by swapping the lexer's
 * separator before each read, and writes each value into a fixed index. The sensor slot map
 * persists across records until the next rePrepare. produceTypeTree describes the same index
 * layout, and main connects the source to a CSV writer that reads standard input.
 */
package de.milaro.devices.ubisense.datahandling;

import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.consumer.writer.CSVWriter;
import de.milaro.core.datahandling.operators.producer.parser.Lexer;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.PipelineDeserializer;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeLeaf.DataType;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UbisenseRawDataSource extends AbstractProducer {

	/**
	 * The only output port, registered in the constructor; execute publishes a record or a null
	 * end marker on it.
	 */
	private PortDescriptor<Producer, DataItem> outputPort;

	/**
	 * Built in rePrepare, so execute fails if rePrepare has not run; every read goes through
	 * setLexerSeparator first.
	 */
	private Lexer lexer;

	private InputStream inStream;

	private Charset charset;

	/**
	 * Fixes the record width at 9 + 19 * n, for example 161 entries for n = 8, and caps how many
	 * distinct sensors get slots.
	 */
	private int numberOfSenesors;

	/**
	 * Maps a sensor's mac text to its slot index 0..n-1 in order of first appearance. It is kept
	 * across records so a sensor always lands in the same columns, and it is reset only in
	 * rePrepare.
	 */
	private Map<String, Integer> positionMap;

	public UbisenseRawDataSource(InputStream inputStream, Charset charset,
			int numberOfSensors) {
		this.inStream = inputStream;
		this.charset = charset;
		this.numberOfSenesors = numberOfSensors;
		this.outputPort = new PortDescriptor<Producer, DataItem>(this,
				DataItem.class);

		addOutputPort("ubisense raw data", this.outputPort);
	}

	/**
	 * Creates the lexer on the input stream and resets the mapping of sensor
	 * macs to their positions in the produced data item.
	 */
	@Override
	public void rePrepare() {
		// The tag comparisons in execute expect bare names such as instance_, so tokens must come
		// back without their separator.
		this.lexer = new Lexer(this.inStream, this.charset);
		this.lexer.setWithsep(false);
		this.lexer.setNewlines(Lexer.NONE);
		this.lexer.setStringescaper(Lexer.NONE);
		this.lexer.setStringsmarkers(Lexer.NONE);
		this.positionMap = new HashMap<String, Integer>();
	}

	/**
	 * Replaces every separator with this one string, encoded in the stream's charset, so the next
	 * read returns the text up to it. For example, with "</x_>" on "1.5</x_>" the read returns
	 * "1.5".
	 */
	private void setLexerSeparator(String string) {
		this.lexer.setSeparators(new byte[][] { string.getBytes(this.charset) });
	}

	/**
	 * Returns 0 on every path. Fields that are missing from a record stay null in the array, and
	 * number parse errors are not caught, so they propagate to the caller.
	 */
	@Override
	public long execute() {
		// Nothing is read while the port cannot take data, so no record is consumed and lost.
		if (!this.outputPort.isAvailable()) {
			return 0;
		}

		// Nine entries for instance, id, timeslot and location, followed by
		// 19 entries per sensor.
		Object[] entries = new Object[9 + this.numberOfSenesors * 19];

		// Skips everything up to and including the "<value>" that opens the next record.
		setLexerSeparator("<value>");
		this.lexer.next();
		// No further record: end of stream.
		if (this.lexer.isEndOfStream()) {
			this.outputPort.setData(null);
			return 0;
		}

		// Each pass discards text up to "<", reads the tag name up to ">", and dispatches on it;
		// closing tags of finished fields fall through unmatched.
		do {
			setLexerSeparator("<");
			this.lexer.next();
			setLexerSeparator(">");
			String tag = this.lexer.next();

			if (tag.equals("/value")) {
				// We parsed it all.
				this.outputPort.setData(new DataItem(System.currentTimeMillis(),
						entries));
				return 0;
			} else if (tag.equals("instance_")) {
				setLexerSeparator("</instance_>");
				entries[0] = Integer.parseInt(this.lexer.next());
			} else if (tag.equals("tag_")) {
				// tag_ wraps id_: skip to the id, read it, then discard the rest of tag_.
				setLexerSeparator("<id_>");
				this.lexer.next();
				setLexerSeparator("</id_>");
				entries[1] = Integer.parseInt(this.lexer.next());
				setLexerSeparator("</tag_>");
				this.lexer.next();
			} else if (tag.equals("timeslot_")) {
				setLexerSeparator("</timeslot_>");
				entries[2] = Integer.parseInt(this.lexer.next());
			} else if (tag.equals("location_")) {
				// Reads the child elements of location_ until its closing tag. flags_ is parsed as
				// an int and every other child as a double before its name is checked, so a
				// non-numeric unknown child throws.
				while (!this.lexer.isEndOfStream()) {
					setLexerSeparator("<");
					this.lexer.next();
					setLexerSeparator(">");
					tag = this.lexer.next();
					if (tag.equals("/location_") || this.lexer.isEndOfStream()) {
						break;
					} else if (tag.equals("flags_")) {
						setLexerSeparator("</flags_>");
						entries[3] = Integer.parseInt(this.lexer.next());
					} else {
						// Reads the child's content up to its own closing tag, built from the name
						// just read.
						setLexerSeparator("</" + tag + ">");
						Double doubleValue = Double.parseDouble(this.lexer
								.next());
						if (tag.equals("x_")) {
							entries[4] = doubleValue;
						}
						if (tag.equals("y_")) {
							entries[5] = doubleValue;
						}
						if (tag.equals("z_")) {
							entries[6] = doubleValue;
						}
						if (tag.equals("gdop_")) {
							entries[7] = doubleValue;
						}
						if (tag.equals("error_")) {
							entries[8] = doubleValue;
						}
					}
				}
			} else if (tag.equals("sensors_")) {
				// Each value child of sensors_ is one sensor, parsed into a 19-slot array and then
				// copied into its columns.
				while (!this.lexer.isEndOfStream()) {
					setLexerSeparator("<");
					this.lexer.next();
					setLexerSeparator(">");
					tag = this.lexer.next();
					if (tag.equals("/sensors_")) {
						break;
					} else if (tag.equals("value")) {
						// We reached our sensor, time to parse it
						Object[] sensorEntries = new Object[19];
						while (!this.lexer.isEndOfStream()) {
							setLexerSeparator("<");
							this.lexer.next();
							setLexerSeparator(">");
							tag = this.lexer.next();
							if (tag.equals("/value")) {
								// End of the sensor, look up its place in the
								// position map and copy its entries over
								Integer position = this.positionMap
										.get(sensorEntries[0]);
								// See whether we already recived data from this
								// sensor
								if (position == null) {
									// All sensor slots are taken already
									if (this.positionMap.size() == this.numberOfSenesors) {
										// Drop the data of this sensor
										break;
									}
									// A new mac takes the next free slot. With n = 8, the first
									// mac gets slot 0 (columns 9..27) and the second gets slot 1
									// (columns 28..46). A ninth distinct mac finds the map full
									// and is dropped by the break above.
									position = new Integer(
											this.positionMap.size());
									this.positionMap.put(
											(String) sensorEntries[0], position);
								}

								// Slot p occupies entries 9 + 19p through 27 + 19p, in the same
								// order as the per-sensor part of the type tree.
								for (int i = 0; i < 19; ++i) {
									entries[9 + 19 * position + i] = sensorEntries[i];
								}
								// Ends this sensor only; the sensors_ loop goes on to the next
								// value or to /sensors_.
								break;
							} else if (tag.equals("sensor_")) {
								// sensor_ wraps mac_: only the mac is kept, as text in slot 0, and
								// the rest of sensor_ is discarded.
								setLexerSeparator("<mac_>");
								this.lexer.next();
								setLexerSeparator("</mac_>");
								sensorEntries[0] = this.lexer.next();
								setLexerSeparator("</sensor_>");
								// We don't care much
								this.lexer.next();
							} else if (tag.equals("position_")) {
								// The position_ children x_, y_, z_, yaw_ and pitch_ fill slots 1
								// to 5. The closing tag is checked before any parse, so it is
								// never parsed as a number.
								while (!this.lexer.isEndOfStream()) {
									setLexerSeparator("<");
									this.lexer.next();
									setLexerSeparator(">");
									tag = this.lexer.next();
									if (tag.equals("/position_") || this.lexer.isEndOfStream()) {
										break;
									}
									setLexerSeparator("</" + tag + ">");
									Double doubleValue = Double
											.parseDouble(this.lexer.next());
									if (tag.equals("x_")) {
										sensorEntries[1] = doubleValue;
									}
									if (tag.equals("y_")) {
										sensorEntries[2] = doubleValue;
									}
									if (tag.equals("z_")) {
										sensorEntries[3] = doubleValue;
									}
									if (tag.equals("yaw_")) {
										sensorEntries[4] = doubleValue;
									}
									if (tag.equals("pitch_")) {
										sensorEntries[5] = doubleValue;
									}
								}
							} else if (tag.equals("offsets_")) {
								// zero_offset_ and cable_offset_ fill slots 6 and 7.
								while (!this.lexer.isEndOfStream()) {
									setLexerSeparator("<");
									this.lexer.next();
									setLexerSeparator(">");
									tag = this.lexer.next();
									if (tag.equals("/offsets_") || this.lexer.isEndOfStream()) {
										break;
									}
									setLexerSeparator("</" + tag + ">");
									Double doubleValue = Double
											.parseDouble(this.lexer.next());
									if (tag.equals("zero_offset_")) {
										sensorEntries[6] = doubleValue;
									}
									if (tag.equals("cable_offset_")) {
										sensorEntries[7] = doubleValue;
									}
								}
							} else if (tag.equals("flags_")) {
								// The sensor flags are an integer in slot 8.
								setLexerSeparator("</flags_>");
								sensorEntries[8] = Integer.parseInt(this.lexer
										.next());
							} else if (tag.equals("radar_")) {
								// The radar_ children fill slots 9 to 16 in the order azimuth_,
								// elevation_, ppo_, event1_, event2_, code_, raw_, demod_.
								while (!this.lexer.isEndOfStream()) {
									setLexerSeparator("<");
									this.lexer.next();
									setLexerSeparator(">");
									tag = this.lexer.next();
									if (tag.equals("/radar_") || this.lexer.isEndOfStream()) {
										break;
									}
									setLexerSeparator("</" + tag + ">");
									Double doubleValue = Double
											.parseDouble(this.lexer.next());
									if (tag.equals("azimuth_")) {
										sensorEntries[9] = doubleValue;
									}
									if (tag.equals("elevation_")) {
										sensorEntries[10] = doubleValue;
									}
									if (tag.equals("ppo_")) {
										sensorEntries[11] = doubleValue;
									}
									if (tag.equals("event1_")) {
										sensorEntries[12] = doubleValue;
									}
									if (tag.equals("event2_")) {
										sensorEntries[13] = doubleValue;
									}
									if (tag.equals("code_")) {
										sensorEntries[14] = doubleValue;
									}
									if (tag.equals("raw_")) {
										sensorEntries[15] = doubleValue;
									}
									if (tag.equals("demod_")) {
										sensorEntries[16] = doubleValue;
									}
								}
							} else if (tag.equals("used_for_location_")) {
								// Kept as raw text in slot 17, not parsed.
								setLexerSeparator("</used_for_location_>");
								sensorEntries[17] = this.lexer.next();
							} else if (tag.equals("distance_")) {
								// Slot 18, the last of the 19 per-sensor slots.
								setLexerSeparator("</distance_>");
								sensorEntries[18] = Double
										.parseDouble(this.lexer.next());
							}
						}
					}
				}
			}

		} while (!this.lexer.isEndOfStream());
		// A record cut off by the end of the stream is dropped, and the stream ends.
		this.outputPort.setData(null);
		return 0;
	}

	@Override
	public void cleanup() {
		// Nothing to do here
	}

	/**
	 * The port argument is not used. The tree mirrors execute's index order, so adding or moving a
	 * field in one requires the same change in the other, or columns will be mislabelled.
	 */
	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {

		LinkedList<TypeTree> firstOrderSubTrees = new LinkedList<TypeTree>();

		firstOrderSubTrees.add(new TypeLeaf("instance", Integer.class,
				DataType.DISCRETE, null, SIUnit.NUMERAL));
		firstOrderSubTrees.add(new TypeLeaf("id", Integer.class,
				DataType.DISCRETE, null, SIUnit.NUMERAL));
		firstOrderSubTrees.add(new TypeLeaf("timeslot", Integer.class,
				DataType.DISCRETE, null, SIUnit.NUMERAL));

		LinkedList<TypeTree> location = new LinkedList<TypeTree>();
		location.add(new TypeLeaf("falgs", Integer.class, DataType.DISCRETE,
				null, SIUnit.NUMERAL));
		location.add(new TypeLeaf("x", Double.class, DataType.CONTINUOUS,
				null, SIUnit.NUMERAL));
		location.add(new TypeLeaf("y", Double.class, DataType.CONTINUOUS,
				null, SIUnit.NUMERAL));
		location.add(new TypeLeaf("z", Double.class, DataType.CONTINUOUS,
				null, SIUnit.NUMERAL));
		location.add(new TypeLeaf("gdop", Double.class, DataType.CONTINUOUS,
				null, SIUnit.NUMERAL));
		location.add(new TypeLeaf("error", Double.class, DataType.CONTINUOUS,
				null, SIUnit.NUMERAL));

		firstOrderSubTrees.add(new TypeNode("location", location));
		LinkedList<TypeTree> sensors = new LinkedList<TypeTree>();
		// Builds one identical subtree per slot, named "sensor 1" to "sensor n" in slot order,
		// which is the order in which macs were first seen.
		for (int i = 0; i < this.numberOfSenesors; ++i) {
			LinkedList<TypeTree> sensor = new LinkedList<TypeTree>();
			sensor.add(new TypeLeaf("mac", String.class, DataType.TEXT, null,
					null));

			LinkedList<TypeTree> position = new LinkedList<TypeTree>();
			position.add(new TypeLeaf("x", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			position.add(new TypeLeaf("y", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			position.add(new TypeLeaf("z", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			position.add(new TypeLeaf("yar", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			position.add(new TypeLeaf("pitch", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			sensor.add(new TypeNode("position", position));

			LinkedList<TypeTree> offsets = new LinkedList<TypeTree>();
			offsets.add(new TypeLeaf("zero_offset", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			offsets.add(new TypeLeaf("cable_offset", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			sensor.add(new TypeNode("offsets", offsets));

			sensor.add(new TypeLeaf("flags", Integer.class, DataType.DISCRETE,
					null, SIUnit.NUMERAL));

			LinkedList<TypeTree> radar = new LinkedList<TypeTree>();
			radar.add(new TypeLeaf("azimuth", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("elevation", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("ppo", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("event1", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("event2", Double.class,
					DataType.CONTINUOUS, null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("code", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("raw", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			radar.add(new TypeLeaf("demod", Double.class, DataType.CONTINUOUS,
					null, SIUnit.NUMERAL));
			sensor.add(new TypeNode("radar", radar));

			sensor.add(new TypeLeaf("used for location", String.class,
					DataType.TEXT, null, null));
			sensor.add(new TypeLeaf("distance", Double.class, DataType.DISCRETE,
					null, SIUnit.NUMERAL));

			sensors.add(new TypeNode("sensor " + (i + 1), sensor));
		}
		firstOrderSubTrees.add(new TypeNode("sensors", sensors));

		return new TypeNode("ubisnese raw data", firstOrderSubTrees);
	}

	/**
	 * Parses standard input with 8 sensor slots and writes CSV to standard output in the default
	 * charset.
	 */
	public static void main(String[] args) throws InterruptedException {
		// Reads raw data from stdin and writes it as CSV to stdout.
		Pipeline pipe = new MultiThreadedPipeline();
		UbisenseRawDataSource ubi = new UbisenseRawDataSource(System.in, Charset
				.defaultCharset(), 8);
		CSVWriter csvwriter = new CSVWriter(Charset.defaultCharset(), true, false, false, System.out);

		pipe.add(ubi, "ubi");
		pipe.add(csvwriter, "csv");
		// Connects the first output port of the source to the first input port of the writer in
		// push mode.
		pipe.connect(ubi.getOutputPorts()[0], csvwriter.getInputPorts()[0],
				Pipeline.EdgeType.PUSH);

		// Returns once the whole input is written.
		PipelineDeserializer.awaitStop(pipe);
	}

	/**
	 * All setup happens in rePrepare.
	 */
	@Override
	public void start() {
		// Nothing to be done here
	}
}
