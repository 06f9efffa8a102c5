package de.milaro.services.hmmAnalyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.datahandling.operators.consumer.writer.CSVWriter;
import de.milaro.core.datahandling.operators.processor.complexProcessors.HMMProcessor;
import de.milaro.core.datahandling.operators.producer.parser.WSSVDataSource;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.PipelineDeserializer;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * HMMProcessor as a MetaOperator in a pipeline whose output edge is connected before its input: the
 * edge is handed to the inner parser, and the pipeline stops at the end of the evidence.
 */
public class HMMProcessorTest {

	@Test(timeout = 60000)
	public void evidenceFileThroughTheFilter() throws Exception {
		String evidence = "seen x y\n1 50 150\n1 250 100\n1 500 100\n";
		WSSVDataSource source = new WSSVDataSource(new ByteArrayInputStream(evidence.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8, false, false);
		HMMProcessor hmm = new HMMProcessor(new File("stubs/ahmm").getAbsolutePath(), "room");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CSVWriter writer = new CSVWriter(StandardCharsets.UTF_8, false, false, true, out);
		Pipeline p = new MultiThreadedPipeline();
		p.add(source, "source");
		p.add(hmm, "hmm");
		p.add(writer, "writer");
		p.connect(hmm.getOutputPorts()[0], writer.getInputPorts()[0], Pipeline.EdgeType.PUSH);
		p.connect(source.getOutputPorts()[0], hmm.getInputPorts()[0], Pipeline.EdgeType.PUSH);
		PipelineDeserializer.awaitStop(p);
		String[] rows = out.toString("UTF-8").split("\n");
		// index, the evidence, the three state probabilities, MAP number and name
		assertEquals(3, rows.length);
		assertTrue(rows[0], rows[0].startsWith("0,1.0,50.0,150.0,") && rows[0].endsWith(",0,door"));
		assertTrue(rows[1], rows[1].endsWith(",1,desk"));
		assertEquals(9, rows[2].split(",").length);
	}
}
