package de.milaro.core.datahandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event2.example.MyEvent;
import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.operators.consumer.writer.CSVWriter;
import de.milaro.core.datahandling.operators.producer.DataItemClock;
import de.milaro.core.datahandling.operators.producer.EventDataProducer;
import de.milaro.core.datahandling.operators.processor.simpleProcessors.Selection;
import de.milaro.core.datahandling.operators.producer.parser.CSVDataSource;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.PipelineDeserializer;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The rules the pipeline rests on: header and type parsing, end of stream, edges
 * and the pipeline directives.
 */
public class PipelineRulesTest {

	/** Runs a CSV source into a CSV writer and returns what it wrote. */
	private static String csvThrough(CSVDataSource source, Pipeline.EdgeType edge) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Pipeline p = new MultiThreadedPipeline();
		CSVWriter writer = new CSVWriter(StandardCharsets.UTF_8, true, false, true, out);
		p.add(source, "csv");
		p.add(writer, "out");
		p.connect(source.getOutputPorts()[0], writer.getInputPorts()[0], edge);
		PipelineDeserializer.awaitStop(p);
		return out.toString("UTF-8");
	}

	@Test(timeout = 20000)
	public void headerAndTypesDecideWhichLinesPass() throws Exception {
		String csv = "n,s\n1,a\nx,b\n?,c\n4,d";
		// the header names the columns, all text
		assertEquals("n,s\n1,a\nx,b\n?,c\n4,d\n",
				csvThrough(new CSVDataSource(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), null, false),
						Pipeline.EdgeType.PUSH));
		// with an integer column a line that does not parse is skipped, "?" is unset, and the
		// header line itself is data of the wrong type
		TypeTree typed = new TypeNode("t", new TypeLeaf("n", Integer.class, TypeLeaf.DataType.DISCRETE, null, null),
				new TypeLeaf("s", String.class, TypeLeaf.DataType.TEXT, null, null));
		assertEquals("n,s\n1,a\n?,c\n4,d\n",
				csvThrough(new CSVDataSource(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), null, typed, false),
						Pipeline.EdgeType.PULL));
	}

	@Test(timeout = 20000)
	public void emptyLastFieldStaysOnItsLine() throws Exception {
		// the empty last field of "1," is unset; the next line is not pulled into it
		assertEquals("n,s\n1,?\n2,b\n",
				csvThrough(new CSVDataSource(new ByteArrayInputStream("n,s\n1,\n2,b\n".getBytes(StandardCharsets.UTF_8)), null, false),
						Pipeline.EdgeType.PUSH));
	}

	@Test(timeout = 30000)
	@SuppressWarnings("unchecked")
	public void pullEdgesReachTheEndBehindAProcessorThatDropsItems() throws Exception {
		for (int run = 0; run < 5; run++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Pipeline p = new MultiThreadedPipeline();
			CSVDataSource source = new CSVDataSource(new ByteArrayInputStream("a\n1\n2\n3\n4\n".getBytes(StandardCharsets.UTF_8)),
					null, false);
			// only "1" and "3" pass; "4" is dropped while the end of the stream is already waiting
			Selection sel = new Selection(new Pair[] {new Pair<Integer, Object[]>(0, new Object[] {"1", "3"})});
			CSVWriter writer = new CSVWriter(StandardCharsets.UTF_8, true, false, true, out);
			p.add(source, "csv");
			p.add(sel, "sel");
			p.add(writer, "out");
			p.connect(source.getOutputPorts()[0], sel.getInputPorts()[0], Pipeline.EdgeType.PULL);
			p.connect(sel.getOutputPorts()[0], writer.getInputPorts()[0], Pipeline.EdgeType.PULL);
			PipelineDeserializer.awaitStop(p);
			assertEquals("a\n1\n3\n", out.toString("UTF-8"));
		}
	}

	@Test(timeout = 20000)
	public void settersWorkBeforeAndInsideAPipeline() throws Exception {
		// ($java-object ...) calls the setter before the operator is in a pipeline
		DataItemClock clock = (DataItemClock) SExpressionParser.parseUTF8(
				"($java-object (de.milaro.core.datahandling.operators.producer.DataItemClock) (setPeriod 5))").getAs(Object.class);
		assertEquals(5, clock.getPeriod());
		MultiThreadedPipeline p = new MultiThreadedPipeline();
		CSVWriter writer = new CSVWriter(StandardCharsets.UTF_8, true, false, true, new ByteArrayOutputStream());
		p.add(clock, "clock");
		p.add(writer, "out");
		p.connect(clock.getOutputPorts()[0], writer.getInputPorts()[0], Pipeline.EdgeType.PUSH);
		// inside the pipeline the setter asks for a new preparation
		clock.setPeriod(7);
		assertEquals(0, p.preparePartially().getFirst().size());
		p.setPriorityOf(clock, Thread.MIN_PRIORITY);
	}

	@Test(timeout = 20000)
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void eventProducerBuiltBySettersOrGivenATree() throws Exception {
		PipelineTest.ReadingSource source = new PipelineTest.ReadingSource();
		// built empty and set up through its setters
		EventDataProducer<PipelineTest.Reading> bySetters = new EventDataProducer<PipelineTest.Reading>();
		bySetters.setObservable(source);
		bySetters.setEventClass(PipelineTest.Reading.class);
		bySetters.rePrepare();
		source.send(new PipelineTest.Reading(3));
		assertEquals("[[:public getter: getClass@java.lang.Class], [:public getter: getRoom@java.lang.String], [:public member: level@int]]",
				bySetters.getTypeTree().getFlat().toString());
		// another event class gets a tree of its own
		bySetters.setEventClass((Class) MyEvent.class);
		bySetters.rePrepare();
		assertTrue(bySetters.getTypeTree().getFlat().toString().contains("getFoo"));
		// a tree given to the constructor is the one produced
		TypeTree given = new TypeLeaf("reading", Object.class, TypeLeaf.DataType.TEXT, null, null);
		EventDataProducer<PipelineTest.Reading> withTree = new EventDataProducer<PipelineTest.Reading>(source, PipelineTest.Reading.class, given);
		withTree.rePrepare();
		assertSame(given, withTree.getTypeTree());
	}

	@Test
	public void clonedLeafKeepsValidityAndFrequency() {
		TypeLeaf leaf = (TypeLeaf) new TypeLeaf("t", Long.class, TypeLeaf.DataType.DISCRETE, null, null, 500, 2.5).clone();
		assertEquals(500, leaf.getValidity());
		assertEquals(2.5, leaf.getFrequency(), 0.0);
	}

	@Test
	public void addNodeWithParameterAddsTheNode() throws Exception {
		Pipeline p = (Pipeline) SExpressionParser.parseUTF8("($pipeline (setType Multithreaded) "
				+ "(addNode \"c\" ($java-object (de.milaro.core.datahandling.operators.producer.DataItemClock 10)) \"p\"))").getAs(Object.class);
		assertTrue(p.getOperator("c") instanceof DataItemClock);
		assertEquals(1, p.getDanglingOutputs().size());
	}
}
