/*
 * Runs whole data pipelines end to end and checks their output files or captured standard output.
 * Most tests build the pipeline from S-expression text. node wraps an operator class and its
 * constructor arguments in an addNode directive, and pipeline joins the directives under a
 * multithreaded ($pipeline ...) tree and parses it. in and out turn temporary files into
 * stream-creating expressions, and runToEnd blocks until the sources are exhausted. The expected
 * strings then pin down each parser's and writer's layout, the processors' arithmetic and how
 * streams end.
 */
package de.milaro.core.datahandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.datahandling.operators.producer.EventDataProducer;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.PipelineDeserializer;
import de.milaro.devices.ubisense.datahandling.UbisenseRawDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pipeline: the pipeline program, ($pipeline ...) trees with each source, the processors
 * and each writer, and the Ubisense converter, each on small files.
 */
public class PipelineTest {

	/**
	 * Package prefix shared by every operator class named in the S-expressions below.
	 */
	private static final String OP = "de.milaro.core.datahandling.operators.";

	/**
	 * S-expression that evaluates to the UTF-8 Charset, passed where an operator is given a
	 * charset argument.
	 */
	private static final String UTF8 = "($static-method java.nio.charset.Charset.forName \"UTF-8\")";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the content to a new file in the temporary folder and returns an expression that
	 * opens it for reading. newFile fails if the name is already taken, so each call needs its own
	 * file name.
	 */
	private String in(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return "($java-object (java.io.FileInputStream \"" + f.getAbsolutePath() + "\"))";
	}

	/**
	 * Only builds the path; the file is created when the parsed FileOutputStream is constructed,
	 * and lines reads it back under the same name.
	 */
	private String out(String name) {
		return "($java-object (java.io.FileOutputStream \"" + new File(tmp.getRoot(), name).getAbsolutePath() + "\"))";
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * For example, node("d", OP + "processor.simpleProcessors.Delayer 0 false") yields (addNode
	 * "d" ($java-object (de.milaro.core.datahandling.operators.processor.simpleProcessors.Delayer
	 * 0 false))).
	 */
	private static String node(String name, String classAndArgs) {
		return "(addNode \"" + name + "\" ($java-object (" + classAndArgs + ")))";
	}

	/**
	 * Directives are placed in the order given; every test lists its nodes before the connect
	 * directives that refer to them.
	 */
	private static Pipeline pipeline(String... directives) throws Exception {
		return (Pipeline) SExpressionParser.parseUTF8(
				"($pipeline (setType Multithreaded) " + String.join(" ", directives) + ")").getAs(Object.class);
	}

	/** Runs the pipeline until it stops by itself at the end of its input. */
	private static void runToEnd(Pipeline p) throws Exception {
		PipelineDeserializer.awaitStop(p);
	}

	@Test(timeout = 30000)
	public void pipelineProgramWritesEveryRow() throws Exception {
		// Header plus 500 rows; the assertion compares every row, so a lost or reordered line
		// fails the test.
		StringBuilder csv = new StringBuilder("id,name\n");
		for (int i = 0; i < 500; i++)
			csv.append(i).append(",n").append(i).append('\n');
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// main reads System.in and writes System.out, so both are swapped for in-memory streams.
		// The finally block restores them even when main throws, so later tests keep the real
		// console.
		try {
			System.setIn(new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(captured, true, "UTF-8"));
			PipelineDeserializer.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		// The expected output is the input without its header line, with every row passed through
		// unchanged.
		assertEquals(csv.substring("id,name\n".length()), captured.toString("UTF-8"));
	}

	@Test(timeout = 60000)
	public void separatedSourcesToWriters() throws Exception {
		// whitespace separated with a timestamp column, to CSV with the time column
		runToEnd(pipeline(node("s", OP + "producer.parser.WSSVDataSource " + in("w.txt", "time;unit;x y\n100;m;1 2\n200;m;3 4\n") + " null true false"),
				node("w", OP + "consumer.writer.CSVWriter null true true true " + out("w.csv")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		// The raw time field comes first, then a Timestamp column holding the same value written
		// with an l suffix, then the remaining fields split on both the semicolons and the space.
		assertEquals("[time,Timestamp,unit,x,y, 100,100l,m,1,2, 200,200l,m,3,4]", lines("w.csv").toString());

		// double valued, with a timestamp, to semicolon separated values
		runToEnd(pipeline(node("s", OP + "producer.parser.DWSSVDataSource " + in("d.txt", "time;unit;x\n100;0;1.5\n") + " null true false"),
				node("w", OP + "consumer.writer.SSVWriter null true false true " + out("d.ssv") + " ';'"), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		// Here the header keeps only Timestamp, not the raw time field. The unit value 0 comes out
		// as 0.0 from the double-valued source.
		assertEquals("[Timestamp;unit;x, 100l;0.0;1.5]", lines("d.ssv").toString());

		// chosen separator given as a string, no charset, to whitespace separated values
		runToEnd(pipeline(node("s", OP + "producer.parser.ChoosableSSVDataSource " + in("c.txt", "a|b\nx|y\n") + " null 2 (\"|\") false"),
				node("w", OP + "consumer.writer.WSSVWriter null true false true " + out("c.txt2")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		// The expected output treats a|b as data, with a header of generated names, Column 0 and
		// Column 1.
		assertEquals("[Column 0 Column 1, a b, x y]", lines("c.txt2").toString());
	}

	@Test(timeout = 30000)
	public void arffSourceToArffWriter() throws Exception {
		String arff = "@RELATION weather\n\n@ATTRIBUTE outlook {sunny,rainy}\n@ATTRIBUTE temp NUMERIC\n@ATTRIBUTE note STRING\n\n@DATA\nsunny,21.5,warm\nrainy,12,cold\n";
		runToEnd(pipeline(node("s", OP + "producer.parser.ArffParser " + in("d.arff", arff) + " " + UTF8 + " false"),
				node("w", OP + "consumer.writer.ArffWriter null true false true " + out("o.arff")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		// Nominal values come out sorted ({sunny,rainy} becomes {rainy,sunny}), and the integer 12
		// of a NUMERIC column is written as 12.0. A blank line follows @RELATION and precedes
		// @DATA.
		assertEquals("[@RELATION weather, , @ATTRIBUTE outlook {rainy,sunny}, @ATTRIBUTE temp NUMERIC, @ATTRIBUTE note STRING, , @DATA, sunny,21.5,warm, rainy,12.0,cold]",
				lines("o.arff").toString());
		// a date column is declared with the pattern its values are written in
		runToEnd(pipeline(node("s", OP + "producer.parser.ArffParser " + in("day.arff", "@RELATION r\n@ATTRIBUTE day DATE \"dd.MM.yyyy\"\n@DATA\n01.02.2020\n") + " " + UTF8 + " false"),
				node("w", OP + "consumer.writer.ArffWriter null true false true " + out("day2.arff")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		assertEquals("[@RELATION r, , @ATTRIBUTE day DATE \"dd.MM.yyyy\", , @DATA, 01.02.2020]", lines("day2.arff").toString());
	}

	@Test(timeout = 30000)
	public void arffWithOneColumn() throws Exception {
		runToEnd(pipeline(node("s", OP + "producer.parser.ArffParser " + in("one.arff", "@RELATION r\n@ATTRIBUTE temp NUMERIC\n@DATA\n21.5\n12\n") + " " + UTF8 + " false"),
				node("w", OP + "consumer.writer.CSVWriter null false false true " + out("one.csv")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		// With no header row only the two values remain, the second written as 12.0.
		assertEquals("[21.5, 12.0]", lines("one.csv").toString());
	}

	@Test(timeout = 30000)
	public void mvnxFrames() throws Exception {
		String mvnx = "<mvnx><subject frameRate=\"120\" segmentCount=\"1\" recDate=\"x\" originalFilename=\"t.mvn\">\n"
				+ "<segments><segment label=\"Pelvis\" id=\"1\"><offset>0 0 0</offset><rotation>1 0 0 0 1 0 0 0 1</rotation>"
				+ "<points><point label=\"p1\"><pos_s>0 0 0</pos_s></point></points></segment></segments>\n"
				+ "<sensors><sensor label=\"Pelvis\"/></sensors>\n"
				+ "<joints><joint label=\"jL5\"><connector1>Pelvis/p1</connector1><connector2>Pelvis/p1</connector2></joint></joints>\n"
				+ "<frames><frame time=\"0\" type=\"normal\"><orientation>1 0 0 0</orientation><position>1 2 3</position><centerOfMass>0.5 0.5 1</centerOfMass></frame>\n"
				+ "<frame time=\"8\" type=\"normal\"><position>4 5 6</position></frame>\n</frames></subject></mvnx>\n";
		runToEnd(pipeline(node("s", OP + "producer.parser.MVNXParser " + in("m.mvnx", mvnx) + " " + UTF8),
				node("w", OP + "consumer.writer.CSVWriter null false false true " + out("m.csv")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		List<String> rows = lines("m.csv");
		// No header row is expected, so two rows means one per frame element.
		assertEquals(2, rows.size());
		// pose type, 19 segment, 13 sensor, 6 joint and 3 centre of mass values
		assertEquals(42, rows.get(0).split(",", -1).length);
		// Frame 0 gives the type, then its four orientation values, then its three position
		// values.
		assertTrue(rows.get(0), rows.get(0).startsWith("normal,1.0,0.0,0.0,0.0,1.0,2.0,3.0,"));
		assertTrue(rows.get(0), rows.get(0).endsWith(",0.5,0.5,1.0"));
		// Frame 8 has no orientation, so its four orientation fields stay empty while its position
		// still lands in the same columns as frame 0's.
		assertTrue(rows.get(1), rows.get(1).startsWith("normal,,,,,4.0,5.0,6.0,"));
	}

	@Test(timeout = 30000)
	public void kinetamapRecordsLaidOutForTypeTree() throws Exception {
		// the last record has no newline after it
		String nmea = "$GPZDA,120000.00,15,03,2024,00,00\n1,2,3,4";
		runToEnd(pipeline(node("s", OP + "producer.parser.KinetamapParser " + in("k.nmea", nmea) + " " + UTF8
				+ " ($static-method " + OP + "producer.parser.KinetamapParser$KinetamapTypes.getAllEnumSet) true"),
				node("w", OP + "consumer.writer.CSVWriter null false false true " + out("k.csv")), "(connect \"s\" 0 \"w\" 0 PUSH)"));
		List<String> rows = lines("k.csv");
		// One row per record: the ZDA line and the final MAIN record both yield a row.
		assertEquals(2, rows.size());
		// MAIN has 4 columns, then ZDA's 6
		assertTrue(rows.get(0), rows.get(0).startsWith(",,,,120000.0,15,3,2024,0,0,,"));
		// MAIN keeps its first field as read
		assertTrue(rows.get(1), rows.get(1).startsWith("\"1\",2,3,4,,"));
	}

	/** An event for the event producer: its getter and public field become the columns. */
	public static class Reading implements Event {
		/**
		 * Written out as the column named public member: level.
		 */
		public int level;

		public Reading(int level) {
			this.level = level;
		}

		/**
		 * Constant getter, so every event's getRoom column reads lab.
		 */
		public String getRoom() {
			return "lab";
		}
	}

	/** The observable the event producer listens to. */
	public static class ReadingSource extends AbstractObservable<Reading> {
		/**
		 * Lets tests push events, including null, to whatever producer listens to this source.
		 */
		public void send(Reading r) {
			fireEvent(r);
		}
	}

	@Test(timeout = 30000)
	public void clockAndEventProducer() throws Exception {
		// A 20 ms clock run for about 300 ms. The assertions only rely on the header and the first
		// ticks, not an exact count, because timing varies.
		Pipeline clock = pipeline(node("c", OP + "producer.DataItemClock 20"),
				node("w", OP + "consumer.writer.CSVWriter null true false true " + out("clock.csv")), "(connect \"c\" 0 \"w\" 0 PUSH)");
		clock.start();
		Thread.sleep(300);
		clock.stop();
		List<String> ticks = lines("clock.csv");
		assertEquals("Time", ticks.get(0));
		assertTrue(ticks.toString(), ticks.size() > 3);
		// Ticks are counted from 0 and written as longs with an l suffix.
		assertEquals("0l", ticks.get(1));
		assertEquals("1l", ticks.get(2));

		Pipeline events = pipeline(node("e", OP + "producer.EventDataProducer ($java-object (" + ReadingSource.class.getName() + ")) "
				+ Reading.class.getName()), node("w", OP + "consumer.writer.CSVWriter null true false true " + out("events.csv")),
				"(connect \"e\" 0 \"w\" 0 PUSH)");
		// The producer built its own ReadingSource from the ($java-object ...) argument, so the
		// test fetches that instance to send events through it.
		ReadingSource source = (ReadingSource) ((EventDataProducer<?>) events.getOperator("e")).getObservable();
		Thread sender = new Thread(() -> {
			try {
				// Waits while the main thread enters runToEnd and starts the pipeline, so the
				// events reach a running producer.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			source.send(new Reading(3));
			source.send(new Reading(5));
			// a null event ends the stream
			source.send(null);
		});
		sender.start();
		runToEnd(events);
		// The columns are the inherited getClass getter, the getRoom getter and the public level
		// field. The class value is written as a ($java-class ...) expression.
		assertEquals("[public getter: getClass,public getter: getRoom,public member: level, ($java-class " + Reading.class.getName()
				+ "),lab,3, ($java-class " + Reading.class.getName() + "),lab,5]", lines("events.csv").toString());
	}

	@Test(timeout = 60000)
	public void processors() throws Exception {
		String nums = in("n.csv", "a,b\n1,10\n2,20\n3,30\n");
		// Type leaves for the two converters: column b becomes a continuous Double and column a a
		// discrete Long.
		String leaf = "($java-object (de.milaro.core.datahandling.typetree.TypeLeaf \"b\" java.lang.Double CONTINUOUS null null))";
		String longLeaf = "($java-object (de.milaro.core.datahandling.typetree.TypeLeaf \"a\" java.lang.Long DISCRETE null null))";
		// converters, projection, selection, delayer, attribute and timestamp changes
		runToEnd(pipeline(node("s", OP + "producer.parser.CSVDataSource " + nums + " null false"),
				node("conv", OP + "processor.simpleProcessors.Converter java.lang.Double " + leaf + " 1"),
				node("conv2", OP + "processor.simpleProcessors.Converter java.lang.Long " + longLeaf + " 0"),
				node("p", OP + "processor.simpleProcessors.Projection (1 0)"),
				node("sel", OP + "processor.simpleProcessors.Selection ((0 (10.0 30.0)))"),
				node("d", OP + "processor.simpleProcessors.Delayer 0 false"),
				node("ca", OP + "processor.simpleProcessors.ChangeAttributes 500"),
				node("ct", OP + "processor.simpleProcessors.ChangeTimestamp 1"),
				node("w", OP + "consumer.writer.CSVWriter null true true true " + out("chain.csv")),
				"(connect \"s\" 0 \"conv\" 0 PUSH)", "(connect \"conv\" 0 \"conv2\" 0 PUSH)", "(connect \"conv2\" 0 \"p\" 0 PUSH)",
				"(connect \"p\" 0 \"sel\" 0 PUSH)",
				"(connect \"sel\" 0 \"d\" 0 PUSH)", "(connect \"d\" 0 \"ca\" 0 PUSH)", "(connect \"ca\" 0 \"ct\" 0 PUSH)",
				"(connect \"ct\" 0 \"w\" 0 PUSH)"));
		// Trace: b becomes 10.0, 20.0, 30.0 and a becomes 1, 2, 3 as longs. The projection (1 0)
		// puts b before a, and the selection keeps rows whose new column 0 is 10.0 or 30.0,
		// dropping row 2. The leading time values 1 and 3 match column a at index 1.
		assertEquals("[time,b,a, 1,10.0,1l, 3,30.0,3l]", lines("chain.csv").toString());

		// statistics into the z-score normalizer, min/max into the linear one
		for (String[] kind : new String[][] { { "StaticticCalculator", "ZSCORE" }, { "MinMaxCalculator", "LINEAR" } }) {
			// The converted stream fans out to the calculator and to the normalizer, which also
			// gets the calculator's parameters on a second, named port.
			runToEnd(pipeline(node("s", OP + "producer.parser.CSVDataSource " + in(kind[1] + ".csv", "a,b\n1,10\n2,20\n3,30\n") + " null false"),
					node("conv", OP + "processor.simpleProcessors.Converter java.lang.Double " + leaf + " 1"),
					node("stat", OP + "processor.simpleProcessors." + kind[0] + " (1)"),
					node("norm", OP + "processor.simpleProcessors.Normalizer (1) " + kind[1] + " false"),
					node("w", OP + "consumer.writer.CSVWriter null false false true " + out(kind[1] + ".out")),
					"(connect \"s\" 0 \"conv\" 0 PUSH)", "(connect \"conv\" \"converted data\" \"stat\" \"data for min/max\" PUSH)",
					"(connect \"conv\" \"converted data\" \"norm\" \"data to be normalized\" PUSH)",
					"(connect \"stat\" \"min/max\" \"norm\" \"normalizer\" PUSH)", "(connect \"norm\" 0 \"w\" 0 PUSH)"));
		}
		// Population standard deviation of 10, 20, 30: the mean is 20 and the squared deviations
		// 100 + 0 + 100 are divided by 3, giving about 8.165.
		double sd = Math.sqrt(200.0 / 3);
		// The z-scores (x - 20) / sd turn 10, 20, 30 into about -1.2247, 0.0 and 1.2247, while
		// column a passes through unconverted.
		assertEquals("[1," + (-10 / sd) + ", 2,0.0, 3," + (10 / sd) + "]", lines("ZSCORE.out").toString());
		// Linear scaling (x - 10) / (30 - 10) maps 10, 20, 30 to 0.0, 0.5, 1.0.
		assertEquals("[1,0.0, 2,0.5, 3,1.0]", lines("LINEAR.out").toString());
	}

	@Test(timeout = 60000)
	public void statisticsOfTwoColumnsBothReachTheNormalizer() throws Exception {
		// the two columns' parameters reach the normalizer from two threads, so several runs
		double z = 10 / Math.sqrt(200.0 / 3);
		// Ten repetitions make it more likely to hit an ordering where one column's parameters
		// arrive late.
		for (int run = 0; run < 10; run++)
			for (String[] kind : new String[][] { { "StaticticCalculator", "ZSCORE", -z + "", "0.0", z + "" },
					{ "MinMaxCalculator", "LINEAR", "0.0", "0.5", "1.0" } }) {
				// The run number keeps each input and output file name distinct within the shared
				// temporary folder.
				String name = kind[1] + run;
				// Columns b and c sit at indexes 2 and 3. c is b minus 5, so both have the same
				// deviations and range and normalize to the same values.
				runToEnd(pipeline(node("s", OP + "producer.parser.DWSSVDataSource " + in(name, "time;u;b c\n100;0;10 5\n200;0;20 15\n300;0;30 25\n") + " null true false"),
						node("stat", OP + "processor.simpleProcessors." + kind[0] + " (2 3)"),
						node("norm", OP + "processor.simpleProcessors.Normalizer (2 3) " + kind[1] + " false"),
						node("w", OP + "consumer.writer.CSVWriter null false false true " + out(name + ".out")),
						"(connect \"s\" 0 \"stat\" 0 PUSH)", "(connect \"s\" 0 \"norm\" 0 PUSH)",
						"(connect \"stat\" 0 \"norm\" 1 PUSH)", "(connect \"norm\" 0 \"w\" 0 PUSH)"));
				// Each row keeps the timestamp and the untouched u (0.0), then the same normalized
				// value twice.
				assertEquals("[100l,0.0," + kind[2] + "," + kind[2] + ", 200l,0.0," + kind[3] + "," + kind[3] + ", 300l,0.0," + kind[4] + ","
						+ kind[4] + "]", lines(name + ".out").toString());
			}
	}

	@Test(timeout = 60000)
	public void joinConcatenateResample() throws Exception {
		String ws = OP + "producer.parser.WSSVDataSource ";
		String a = "time;u;x\n100;0;1\n200;0;2\n300;0;3\n";
		String b = "time;u;y\n150;0;10\n250;0;20\n";
		runToEnd(pipeline(node("a", ws + in("a1", a) + " null true false"), node("b", ws + in("b1", b) + " null true false"),
				node("c", OP + "processor.simpleProcessors.Concatinate 2"),
				node("w", OP + "consumer.writer.CSVWriter null false false true " + out("concat.csv")),
				"(connect \"a\" 0 \"c\" 0 PUSH)", "(connect \"b\" 0 \"c\" 1 PUSH)", "(connect \"c\" 0 \"w\" 0 PUSH)"));
		// Concatenation writes all 3 rows of a and both rows of b, with no header: 5 lines.
		assertEquals(5, lines("concat.csv").size());

		runToEnd(pipeline(node("a", ws + in("a2", a) + " null true false"), node("b", ws + in("b2", b) + " null true false"),
				node("j", OP + "processor.simpleProcessors.Join false 2"),
				node("w", OP + "consumer.writer.CSVWriter null false false true " + out("join.csv")),
				"(connect \"a\" 0 \"j\" 0 PUSH)", "(connect \"b\" 0 \"j\" 1 PUSH)", "(connect \"j\" 0 \"w\" 0 PUSH)"));
		// The first joined row pairs the first item of a (time 100) with the first item of b (time
		// 150).
		assertEquals("100l,0,1,150l,0,10", lines("join.csv").get(0));

		// time first, then the seen count, then the data, as the type tree lists them
		runToEnd(pipeline(node("a", ws + in("a3", a) + " null true false"),
				node("r", OP + "processor.simpleProcessors.Resampler 50 true false true null false"),
				node("w", OP + "consumer.writer.CSVWriter null true false true " + out("resampled.csv")),
				"(connect \"a\" 0 \"r\" 0 PUSH)", "(connect \"r\" 0 \"w\" 0 PUSH)"));
		List<String> resampled = lines("resampled.csv");
		assertEquals("Timestamp of second,seen since,Timestamp,u,x", resampled.get(0));
		// At 100 the resampler emits the item of time 100 with seen since 0. At 150, one 50 ms
		// step later, it repeats that same item with seen since 1.
		assertEquals("100l,0,100l,0,1", resampled.get(1));
		assertEquals("150l,1,100l,0,1", resampled.get(2));
	}

	@Test(timeout = 30000)
	public void ubisenseRawRecordsToCsv() throws Exception {
		// One Ubisense record on a single line: its location values, then one sensor entry.
		String record = "<value><instance_>1</instance_><tag_><id_>42</id_></tag_><timeslot_>7</timeslot_><location_><flags_>0</flags_>"
				+ "<x_>1.5</x_><y_>2.5</y_><z_>0.3</z_><gdop_>0.9</gdop_><error_>0.1</error_></location_><sensors_><value><sensor_>"
				+ "<mac_>00:11</mac_></sensor_><position_><x_>1</x_><y_>2</y_><z_>3</z_><yaw_>0</yaw_><pitch_>0</pitch_></position_>"
				+ "<flags_>1</flags_><used_for_location_>true</used_for_location_><distance_>2.5</distance_></value></sensors_></value>\n";
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The input is the record, a copy with tag id 43, and a prefix of the record cut just
		// before its sensor's flags.
		try {
			// the last record is cut off inside its sensor and is dropped
			System.setIn(new ByteArrayInputStream((record + record.replace("<id_>42", "<id_>43") + record.substring(0, record.indexOf("<flags_>1")))
					.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(captured, true, "UTF-8"));
			UbisenseRawDataSource.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		String[] rows = captured.toString("UTF-8").split("\n");
		// Three rows: one ahead of the records, then the two complete records.
		assertEquals(3, rows.length);
		for (String row : rows)
			assertEquals(row, 9 + 8 * 19, row.split(",", -1).length);
		// The first record's values appear in input order: sensor position numbers are written as
		// doubles and unset fields are left empty.
		assertTrue(rows[1], rows[1].startsWith("1,42,7,0,1.5,2.5,0.3,0.9,0.1,00:11,1.0,2.0,3.0,0.0,0.0,,,1,,,,,,,,,true,2.5,"));
		assertTrue(rows[2], rows[2].startsWith("1,43,7,"));
	}
}
