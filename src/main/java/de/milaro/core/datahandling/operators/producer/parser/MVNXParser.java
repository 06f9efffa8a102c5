/*
 * Reads a motion-capture XML stream by scanning for text markers rather than with an XML parser:
 * the lexer is given a new separator before each read, so every step depends on where the previous
 * one left the stream. parseHeader runs once, lazily, to fill the frame rate, date, segments,
 * sensors and joints, and to build a type tree whose leaf order mirrors the flat value array that
 * execute fills. It stops just past the first frame marker; each execute call then consumes one
 * frame, publishes it as a timestamped DataItem and skips to the next frame marker.
 */
package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Position;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeLeaf.DataType;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.typetree.Unit;
import de.milaro.core.datahandling.util.Annotations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@Annotations.FixedOutput
public class MVNXParser extends AbstractProducer {

	/**
	 * Shared read position over the whole input: parseHeader leaves it after the first frame
	 * marker and each execute call continues from there, so nothing else may read from it between
	 * calls.
	 */
	private Lexer lexer;
	/**
	 * Encodes every marker string into bytes for the lexers; a marker only matches if it is
	 * encoded the same way as the input.
	 */
	private Charset charset;
	
	/**
	 * Single output; execute sets it to one DataItem per frame, or to null once the main lexer is
	 * exhausted.
	 */
	protected PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(this, DataItem.class);
	
	// From the header
	private int framerate;
	/**
	 * Read from the header; it sizes the segments array and is the group count for the six segment
	 * tags in execute, so every offset computed there depends on it.
	 */
	private int segment_count;
	/**
	 * Holds the epoch (Date(0)) when the header date does not parse; execute adds its milliseconds
	 * to every frame time.
	 */
	private Date recDate;
	private String originalFilename;
	private Segment[] segments;
	private String[] sensors;
	private Joint[] joints;
	
	/**
	 * Null until parseHeader completes; rePrepare and produceTypeTree use it as the already-parsed
	 * flag.
	 */
	private TypeTree typeTree;
	
	/**
	 * Only wraps the stream and registers the port; no input is read until rePrepare or
	 * produceTypeTree triggers parseHeader.
	 */
	public MVNXParser(InputStream istream, Charset charset) {
		this.lexer = new Lexer(istream, charset);
		this.charset = charset;
		
		addOutputPort("MVNX-Data", outputPort);
	}
	
	public class Segment {
		protected String name;
		protected String id;
		protected Position scale_offset;
		/**
		 * Three rows of three numbers in reading order: the first three numbers of the rotation
		 * tag become row 0's x, y and z.
		 */
		protected Position[] rotation;
		/**
		 * One label/position pair per point tag inside the segment's points block, in input order;
		 * empty when the block holds none.
		 */
		protected Pair<String, Position>[] points;
		
		public String getName() {
			return name;
		}

		public Position getScale_offset() {
			return scale_offset;
		}

		public Position[] getRotation() {
			return rotation;
		}

		public Pair<String, Position>[] getPoints() {
			return points;
		}

		public String getId() {
			return id;
		}
	}
	
	/**
	 * Filled from a joint tag's two connector elements. Each connector text is split at its first
	 * slash: for example, "segA/pointB" gives formA "segA" and toA "pointB".
	 */
	public class Joint {
		protected String name;
		protected String formA;
		protected String toA;
		protected String formB;
		protected String toB;
		public String getName() {
			return name;
		}
		public String getFormA() {
			return formA;
		}
		public String getToA() {
			return toA;
		}
		public String getFormB() {
			return formB;
		}
		public String getToB() {
			return toB;
		}
	}

	public int getFramerate() {
		return framerate;
	}

	public Date getRecDate() {
		return recDate;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public Segment[] getSegments() {
		return segments;
	}

	public String[] getSensors() {
		return sensors;
	}

	public Joint[] getJoints() {
		return joints;
	}

	private void parseHeader() {
		// The same lexer configuration is repeated for every sub-lexer below, so all of them split
		// text the same way.
		lexer.setWithsep(false);
		lexer.setNewlines(Lexer.NONE);
		lexer.setStringescaper(Lexer.NONE);
		lexer.setStringsmarkers(Lexer.DOUBLE_QUOTA);
		

		// Location of the "frameRate=" attribute inside all the header and get it's value
		lexer.setSeparators("frameRate=".getBytes(charset));
		// The text before the marker is discarded; the call only moves the stream past the marker.
		lexer.next();
		// Get the value of the frame rate itself
		lexer.setSeparators(Lexer.SPACESIGNS);
		// Reads up to the next whitespace, and Integer.parseInt throws NumberFormatException out
		// of parseHeader if the value is not a plain integer.
		framerate = Integer.parseInt(lexer.next());
		
		
		// Location of the "segmentCount=" attribute and its value
		lexer.setSeparators("segmentCount=".getBytes(charset));
		lexer.next();
		lexer.setSeparators(Lexer.SPACESIGNS);
		segment_count = Integer.parseInt(lexer.next());
		
		// Get the timestamp of this recording
		lexer.setSeparators("recDate=".getBytes(charset));
		lexer.next();
		lexer.setSeparators(Lexer.SPACESIGNS);
		try {
			// On a ParseException the date falls back to the epoch, so the frame timestamps in
			// execute become the raw frame time values.
			recDate = new SimpleDateFormat("EE dd. MMM HH:mm:ss yyyy", Locale.GERMANY).parse(lexer.next());
		} catch (ParseException e) { 
			recDate = new Date(0);
		}
		
		// Get the filename of this recording
		lexer.setSeparators("originalFilename=".getBytes(charset));
		lexer.next();
		// The filename runs up to the closing '>' of the header tag rather than to whitespace, so
		// a name with spaces is kept whole.
		lexer.setSeparators(">".getBytes(charset));
		originalFilename = lexer.next();
		
		// Sized from the header count; the loop expects this many segment tags and reads them in
		// input order, because each skip only searches forward.
		this.segments = new Segment[segment_count];
		
		for (int i = 0; i < segment_count; i++) {
			Segment currentSegment = new Segment();
			
			// Go + end of label tag
			lexer.setSeparators("<segment label=".getBytes(charset));
			lexer.next();
			lexer.setSeparators(Lexer.SPACESIGNS);
			// The label value runs up to the next whitespace; it later names the segment's node in
			// the type tree.
			currentSegment.name = lexer.next();
			// Id of the label tag
			lexer.setSeparators("id=".getBytes(charset));
			lexer.next();
			lexer.setSeparators(">".getBytes(charset));
			currentSegment.id = lexer.next();
			
			// Find the beginning of the offset tag
			lexer.setSeparators("<offset>".getBytes(charset));
			lexer.next();
			// Get the offset tag
			currentSegment.scale_offset = new Position();
			lexer.setSeparators(Lexer.SPACESIGNS);
			currentSegment.scale_offset.setX(Double.parseDouble(lexer.next()));
			currentSegment.scale_offset.setY(Double.parseDouble(lexer.next()));
			// z ends at the closing tag's '<' instead of at whitespace, so the last number is not
			// followed by the tag text.
			lexer.setSeparators("<".getBytes(charset));
			currentSegment.scale_offset.setZ(Double.parseDouble(lexer.next()));
			
			// Find the beginning of the rotation tag
			lexer.setSeparators("<rotation>".getBytes(charset));
			lexer.next();
			// Get the rotation tag
			currentSegment.rotation = new Position[3];
			// With two separators, numbers split at spaces and the last one ends at '<', which
			// gives the nine values for three rows.
			lexer.setSeparators(" ".getBytes(charset), "<".getBytes(charset));

			for (int pos = 0; pos < 3; pos++) {
				currentSegment.rotation[pos] = new Position();
				currentSegment.rotation[pos].setX(Double.parseDouble(lexer.next()));
				currentSegment.rotation[pos].setY(Double.parseDouble(lexer.next()));
				currentSegment.rotation[pos].setZ(Double.parseDouble(lexer.next()));
			}
			
			// Get the points of this segment
			lexer.setSeparators("<points>".getBytes(charset));
			
			lexer.next();
			// The whole points block is taken as one string and handed to a separate lexer, so the
			// main lexer stays after the block whatever the points contain.
			lexer.setSeparators("</points>".getBytes(charset));
			
			// Get the plain points as a string
			String points = lexer.next();
			
			// Parse the points
			Lexer t_lexer = new Lexer(new ByteArrayInputStream(points.getBytes(charset)), charset);
			// A fresh lexer over only this segment's points; its end of stream marks the end of
			// the block, which is what the while loop tests.
			t_lexer.setWithsep(false);
			t_lexer.setNewlines(Lexer.NONE);
			t_lexer.setStringescaper(Lexer.NONE);
			t_lexer.setStringsmarkers(Lexer.DOUBLE_QUOTA);
			
			// Collect the items in an list with variable size
			ArrayList<Pair<String, Position>> accumulator = new ArrayList<Pair<String, Position>>();
			
			t_lexer.setSeparators("<point label=".getBytes(charset));
			// Skips to the first point; if there is none, the sub-lexer reaches its end and the
			// loop below never runs.
			t_lexer.next();
			// Read data until end of stream is reached
			while (!t_lexer.isEndOfStream()) {
				Pair<String, Position> t_pair = new Pair<String, Position>("", new Position());
				
				// Get the name of the point
				t_lexer.setSeparators(">".getBytes(charset));

				// The point label runs up to the tag's closing '>'.
				t_pair.setFirst(t_lexer.next());
				
				// Get the values of the point itself
				
				// Move over the beginning of the next tag
				t_lexer.setSeparators("<pos_s>".getBytes(charset));
				t_lexer.next();
				t_lexer.setSeparators(Lexer.SPACESIGNS);
				
				// Read out position
				t_pair.getSecond().setX(Double.parseDouble(t_lexer.next()));
				t_pair.getSecond().setY(Double.parseDouble(t_lexer.next()));
				t_lexer.setSeparators("<".getBytes(charset));
				t_pair.getSecond().setZ(Double.parseDouble(t_lexer.next()));
				t_lexer.setSeparators("<point label=".getBytes(charset));
				// Skips to the following point label; after the last point this consumes the rest
				// of the block, which ends the loop once the pair below is added.
				t_lexer.next();
				
				accumulator.add(t_pair);
			}
			
			// Add those points
			currentSegment.points = accumulator.toArray(new Pair[accumulator.size()]);
			
			// Add the collected data to the segment
			segments[i] = currentSegment;
			
		}
		
		// Get the sensors
		lexer.setSeparators("<sensors>".getBytes(charset));
		
		lexer.next();
		// Like the points, the sensors block is cut out whole and parsed by its own lexer.
		lexer.setSeparators("</sensors>".getBytes(charset));
		
		// Get the plain sensors as a string
		String sensors = lexer.next();
		
		// Parse the sensors
		Lexer sensor_lexer = new Lexer(new ByteArrayInputStream(sensors.getBytes(charset)), charset);
		sensor_lexer.setWithsep(false);
		sensor_lexer.setNewlines(Lexer.NONE);
		sensor_lexer.setStringescaper(Lexer.NONE);
		sensor_lexer.setStringsmarkers(Lexer.DOUBLE_QUOTA);
		
		// Collect the items in an list with variable size
		ArrayList<String> sensor_accumulator = new ArrayList<String>();
		
		sensor_lexer.setSeparators("<sensor label=".getBytes(charset));
		// Skips to the first sensor tag; each sensor name is then the text between the label
		// marker and the self-closing '/>'.
		sensor_lexer.next();
		// Read data until end of stream is reached
		while (!sensor_lexer.isEndOfStream()) {
			// Get the name of the sensor
			sensor_lexer.setSeparators("/>".getBytes(charset));

			// Add the name
			sensor_accumulator.add(sensor_lexer.next());
			
			sensor_lexer.setSeparators("<sensor label=".getBytes(charset));
			// Advances to the next sensor tag or, after the last one, to the end of the block,
			// which stops the loop.
			sensor_lexer.next();
		}
		
		// Add those sensors
		this.sensors = sensor_accumulator.toArray(new String[sensor_accumulator.size()]);
		
		// Joints
		lexer.setSeparators("<joints>".getBytes(charset));
		
		lexer.next();
		// The joints block is cut out and parsed by its own lexer in the same way.
		lexer.setSeparators("</joints>".getBytes(charset));
		
		// Get the plain joints as a string
		String joints = lexer.next();
		
		// Parse the joints
		Lexer joint_lexer = new Lexer(new ByteArrayInputStream(joints.getBytes(charset)), charset);
		joint_lexer.setWithsep(false);
		joint_lexer.setNewlines(Lexer.NONE);
		joint_lexer.setStringescaper(Lexer.NONE);
		joint_lexer.setStringsmarkers(Lexer.DOUBLE_QUOTA);
		
		// Collect the items in an list with variable size
		ArrayList<Joint> joint_accumulator = new ArrayList<Joint>();
		
		joint_lexer.setSeparators("<joint label=".getBytes(charset));
		joint_lexer.next();
		// Read data until end of stream is reached
		while (!joint_lexer.isEndOfStream()) {
			// Get the name of the joint
			joint_lexer.setSeparators(">".getBytes(charset));
			
			// The joint label runs to the tag's closing '>'.
			String name = joint_lexer.next();
			
			joint_lexer.setSeparators("<connector1>".getBytes(charset));
			joint_lexer.next();
			joint_lexer.setSeparators("/".getBytes(charset));
			// Splits the connector1 text: the part before the slash, then the rest up to the
			// closing tag.
			String connector11 = joint_lexer.next();
			joint_lexer.setSeparators("<".getBytes(charset));
			String connector12 = joint_lexer.next();
			
			joint_lexer.setSeparators("<connector2>".getBytes(charset));
			joint_lexer.next();
			joint_lexer.setSeparators("/".getBytes(charset));
			String connector21 = joint_lexer.next();
			joint_lexer.setSeparators("<".getBytes(charset));
			String connector22 = joint_lexer.next();

			Joint nextJoint = new Joint();
			nextJoint.name = name;
			nextJoint.formA = connector11;
			nextJoint.toA = connector12;
			nextJoint.formB = connector21;
			nextJoint.toB = connector22;
			joint_accumulator.add(nextJoint);

			joint_lexer.setSeparators("<joint label=".getBytes(charset));
			// Moves to the next joint tag or exhausts the block, which ends the loop.
			joint_lexer.next();
		}
		
		// Add those joints
		this.joints = joint_accumulator.toArray(new Joint[joint_accumulator.size()]);
		
		// Fast forward to the first frame
		lexer.setSeparators("<frame time=".getBytes(charset));
		// Leaves the main lexer just past the first frame's start marker, so execute's first read
		// is that frame's time value.
		lexer.next();
		
		// Generate TypeTree
		TypeTree[] firstOrderSubtree = new TypeTree[5];
		
		// PoseTyp
		firstOrderSubtree[0] = new TypeLeaf("pose-type", String.class, DataType.TEXT, null, (Unit)null, -1l, framerate);
		
		// Segments
		TypeTree[] segmentSubTree = new TypeTree[segment_count];
		// Segment nodes are built in the order of the segments array, so node i belongs to
		// segments[i]; each has six children in the order execute lays out a segment's 19 values
		// (4 + 5*3).
		for (int i = 0; i < segment_count; i++) {
			TypeTree[] segmentPart = new TypeTree[6];
			
			// A four-component orientation, matching the four values execute stores at offset 0 of
			// each segment block. Every numeric leaf starts with inverted bounds: the max at the
			// lowest double and the min at the highest.
			segmentPart[0] = new TypeNode("orientation", 
					new TypeLeaf("i", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }),
					new TypeLeaf("j", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }),
					new TypeLeaf("k", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }),
					new TypeLeaf("l", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }));

			String[] names = new String[]{"position", "velocity", "acceleration", "angularVelocity", "angularAcceleration"};

			Unit[] units = {SIUnit.METRE,
					SIUnit.SPEED, 
					SIUnit.ACCELERATION, 
					new SIUnit(0, 0, 0, -1, 0, 0, 0, 0), 
					new SIUnit(0, 0, 0, -2, 0, 0, 0, 0), 
			};
			
			// Children 1 to 5 take names[j-1] and units[j-1], so names and units must stay in the
			// order of execute's inner offsets 4, 7, 10, 13 and 16.
			for (int j = 1; j < 6; j++) {
				segmentPart[j] = new TypeNode(names[j-1], 
					new TypeLeaf("x", DataType.CONTINUOUS, Double.class, units[j-1], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
					new TypeLeaf("y", DataType.CONTINUOUS, Double.class, units[j-1], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
					new TypeLeaf("z", DataType.CONTINUOUS, Double.class, units[j-1], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }));
			}
			
			// The node name includes the segment label read from the header.
			segmentSubTree[i] = new TypeNode("Segment " + segments[i].name, segmentPart);
		}
		firstOrderSubtree[1] = new TypeNode("Segments", segmentSubTree);

		// Sensors
		TypeTree[] sensorSubTree = new TypeTree[this.sensors.length];
		// Sensor nodes have three vectors and then an orientation, 13 values each, in the same
		// order as a sensor block in execute.
		for (int i = 0; i < this.sensors.length; i++) {
			TypeTree[] segmentPart = new TypeTree[4];
			
			String[] names = new String[]{"sensorAcceleration", "sensorAngularVelocity", "sensorMagneticField"};

			Unit[] units = {SIUnit.ACCELERATION, 
					new SIUnit(0, 0, 0, -1, 0, 0, 0, 0), 
					new SIUnit(0, -1, 0, 0, 1, 0, 0, 0), 
			};
			
			for (int j = 0; j < 3; j++) {
				segmentPart[j] = new TypeNode(names[j], 
					new TypeLeaf("x", DataType.CONTINUOUS, Double.class, units[j], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
					new TypeLeaf("y", DataType.CONTINUOUS, Double.class, units[j], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
					new TypeLeaf("z", DataType.CONTINUOUS, Double.class, units[j], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }));
			}

			// The orientation comes last here, matching its inner offset 9 in execute.
			segmentPart[3] = new TypeNode("orientation", 
					new TypeLeaf("i", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }),
					new TypeLeaf("j", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }),
					new TypeLeaf("k", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }),
					new TypeLeaf("l", DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }));
			
			sensorSubTree[i] = new TypeNode("Sensor " + this.sensors[i], segmentPart);
		}
		firstOrderSubtree[2] = new TypeNode("Sensor", sensorSubTree);

		// Joints
		TypeTree[] jointSubTree = new TypeTree[this.joints.length];
		// Joints get two three-value vectors, 6 values each, matching the joint block width in
		// execute.
		for (int i = 0; i < this.joints.length; i++) {
			TypeTree[] segmentPart = new TypeTree[2];
			
			String[] names = new String[]{"jointAngle", "jointAngleXZY"};

			Unit[] units = {SIUnit.NUMERAL, SIUnit.NUMERAL 
			};
			
			for (int j = 0; j < 2; j++) {
				segmentPart[j] = new TypeNode(names[j], 
					new TypeLeaf("x", DataType.CONTINUOUS, Double.class, units[j], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
					new TypeLeaf("y", DataType.CONTINUOUS, Double.class, units[j], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
					new TypeLeaf("z", DataType.CONTINUOUS, Double.class, units[j], -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }));
			}

			jointSubTree[i] = new TypeNode("Joint " + this.joints[i].name, segmentPart);
		}
		firstOrderSubtree[3] = new TypeNode("Joint", jointSubTree);

		// Masspoint
		firstOrderSubtree[4] = new TypeNode("Masspoint", 
				new TypeLeaf("x", DataType.CONTINUOUS, Double.class, SIUnit.METRE, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
				new TypeLeaf("y", DataType.CONTINUOUS, Double.class, SIUnit.METRE, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE }), 
				new TypeLeaf("z", DataType.CONTINUOUS, Double.class, SIUnit.METRE, -1l, framerate, new Object[] { "$Number_Max", -Double.MAX_VALUE, "$Number_Min", Double.MAX_VALUE })); 
		
		// Root node; its five children follow the order of the flat array: pose type, segments,
		// sensors, joints, mass point.
		this.typeTree = new TypeNode("MVNX-data", firstOrderSubtree);
	}
	
	@Override
	public void cleanup() {
		// A failure to close is only printed; cleanup does not rethrow.
		try {
			lexer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the header only the first time; it shares the object's monitor with produceTypeTree,
	 * so the header is read once even if both are called concurrently.
	 */
	@Override
	public synchronized void rePrepare() {
		if (typeTree == null)
			parseHeader();
	}
	
	/**
	 * The input port argument is not used; the tree depends only on the header.
	 */
	@Override
	protected synchronized TypeTree produceTypeTree(
			PortDescriptor<?extends Producer, ?> input) {
		if (typeTree == null)
			parseHeader();
		
		return typeTree;
	}
	
	/**
	 * Reads one frame per call and returns 0 in every case; when the main lexer is exhausted it
	 * publishes null instead of a DataItem.
	 */
	@Override
	public long execute() {
		if (lexer.isEndOfStream()) {
			outputPort.setData(null);
			return 0;
		}
		
		// Initialize data
		
		Object[] inputData = new Object[4 * segment_count + 
		                                3 * segment_count + 
		                                3 * segment_count + 
		                                3 * segment_count +
		                                3 * segment_count +
		                                3 * segment_count +
		                                3 * sensors.length + 
		                                3 * sensors.length + 
		                                3 * sensors.length + 
		                                4 * sensors.length + 
		                                3 * joints.length + 
		                                3 * joints.length + 
		                                4];

		// Time
		
		lexer.setSeparators(Lexer.SPACE);

		// Go to the next token
		long time = Long.parseLong(lexer.next());
		// The frame time, read up to the next space, is shifted by the recording date in
		// milliseconds; for example, time 1500 with the epoch fallback date stays 1500.
		time += recDate.getTime();
		
		// Go to the type
		
		lexer.setSeparators("type=".getBytes(charset));
		// Skips to the type attribute; its value up to '>' goes into slot 0, the pose-type leaf.
		lexer.next();
		lexer.setSeparators(">".getBytes(charset));
		
		inputData[0] = lexer.next();
		
		// Now go and read sub stuff...
		
		String[] names = new String[]{"orientation", "position", "velocity", "acceleration", "angularVelocity", "angularAcceleration",
				"sensorAcceleration", "sensorAngularVelocity", "sensorMagneticField", "sensorOrientation",
				"jointAngle", "jointAngleXZY", "centerOfMass"
		};

		// For each tag kind, how many blocks repeat it: one per segment, sensor or joint, and one
		// for the centre of mass.
		int[] numberOfGroups = {segment_count, segment_count, segment_count, segment_count, segment_count, segment_count, 
				sensors.length, sensors.length, sensors.length, sensors.length, 
				joints.length, joints.length, 
				1
		};
		// Values per tag entry: 4 for the two orientations and 3 for every vector.
		int[] lengthesDist = {4, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3};
		// Start of each tag's values inside one block; for example, velocity starts 7 into a
		// segment block, after orientation (4) and position (3).
		int[] lengthesInnerOffset = {0, 4, 7, 10, 13, 16, 0, 3, 6, 9, 0, 3, 0};
		// Block widths: 19 per segment (4 + 5*3), 13 per sensor (3*3 + 4), 6 per joint and 3 for
		// the centre of mass.
		int[] totalLengths = {19, 19, 19, 19, 19, 19, 13, 13, 13, 13, 6, 6, 3};
		
		int offsetSegment = 1;
		// Slot 0 holds the type, so segments start at 1 and sensors start after 19 slots per
		// segment; for example, 23 segments put the sensors at 1 + 437 = 438.
		int offsetSensor = offsetSegment + 4 * segment_count + 15 * segment_count;
		int offsetJoint = offsetSensor + 4 * sensors.length + 9 * sensors.length;
		int offsetMassPoint = offsetJoint + 6 * joints.length;
		
		// Start of the section each tag belongs to. Target slot = section start + i * block width
		// + inner offset + j; for example, x of segment 2's velocity is 1 + 2*19 + 7 + 0 = 46.
		int[] lengthesGroups = {offsetSegment, offsetSegment, offsetSegment, offsetSegment, offsetSegment, offsetSegment, 
				offsetSensor, offsetSensor, offsetSensor, offsetSensor,
				offsetJoint, offsetJoint, 
				offsetMassPoint
		};
		
		// Reads elements within the frame until its closing tag; each pass handles one element and
		// leaves the lexer after that element's end tag.
		while (true) {
			// Go to the next tag
			lexer.setSeparators("<".getBytes(charset));
			lexer.next();
			lexer.setSeparators(">".getBytes(charset));

			// The tag name between '<' and '>' is used both for the end-of-frame test and to pick
			// the layout entry.
			String tag = lexer.next();
		
			// Check for end of frame
			if (tag.equals("/frame")) {
				// Go until the next frame; if no frame is returned then this is the end of the stream
				lexer.setSeparators("<frame time=".getBytes(charset));
				// Skips to the next frame start so the following call begins at its time value;
				// after the last frame this exhausts the stream and the next call publishes null.
				lexer.next();

				outputPort.setData(new DataItem(time, inputData));

				return 0;
			}

			// Find correct location in data array.
			int index = 0;
			// A linear search in names; the index selects the matching entry in every parallel
			// layout array.
			for (index = 0; index < names.length; index++)
				if (tag.equals(names[index]))
					break;
			
			
			// Collect values
			lexer.setSeparators(" ".getBytes(charset), "<".getBytes(charset));
			
			// Values are read in input order, i outer and j inner, so the element must list all
			// groups one after another, each with lengthesDist values.
			for (int i = 0; i < numberOfGroups[index]; i++)
				for (int j = 0; j < lengthesDist[index]; j++)
					inputData[lengthesGroups[index] + i * totalLengths[index] + lengthesInnerOffset[index] + j] = new Double(Double.parseDouble(lexer.next()));
			
			// Get the end of the tag
			lexer.setSeparators(("/" + tag + ">").getBytes(charset));
			// Skips past this element's closing tag, built from the tag name read above.
			lexer.next();
		}
	}
	
	/**
	 * Nothing to do at start; all reading happens in parseHeader and execute.
	 */
	@Override
	public void start() {}
}
