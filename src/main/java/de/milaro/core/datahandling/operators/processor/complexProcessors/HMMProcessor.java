package de.milaro.core.datahandling.operators.processor.complexProcessors;

import de.milaro.core.datahandling.operators.MetaOperator;
import de.milaro.core.datahandling.operators.consumer.writer.WSSVWriter;
import de.milaro.core.datahandling.operators.producer.parser.WSSVDataSource;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A processor that represents the whole HMM-Process. Inputs: A list of
 * classified in-vectors. Outputs: The probability of states on every time
 * window.
 * 
 */
public class HMMProcessor extends MetaOperator {

	public HMMProcessor(String path, String filter_Name) throws IOException {
		// For example, path "bin" and filter_Name "x" start the executable "bin/ahmm-x-filter".
		this(path + "/ahmm-" + filter_Name + "-filter");
	}

	private static Pipeline generateHMMPipeline(String fileName) throws IOException {
		// Create the Reader.
		ProcessBuilder pb = new ProcessBuilder(fileName, "-O"); // TODO Where
																// are the
																// other filters?
		Process p = pb.start();
		// The process's standard output is parsed as data and its standard input is fed by the
		// writer.
		InputStream in = p.getInputStream();
		OutputStream hmm_input = p.getOutputStream();

		// Load the head from the HMM-Process (up to the first newline or end of stream).
		StringBuffer buffer = new StringBuffer();
		// The header line is consumed here, before the parser gets the stream, so the parser
		// starts at the first data row.
		for (int readbyte = 0; readbyte != 10 && readbyte != -1; readbyte = in.read()) {
			buffer.append((char) readbyte);
		}
		// We have all head-informations of ahmmfilter. Split the output to get
		// the same TypeTree in the parser later.
		String[] strings = buffer.toString().split(" ");

		System.out.println("I have read the following: ");
		for (String string : strings) {
			System.out.println("[" + string + "]");
		}

		// Read the number of invec-columns.
		int invectorLength = 1;
		// Header tokens from index 2 onward that read "Evidence" each add one input column. For 8
		// tokens with only token 2 being "Evidence", invectorLength is 2. A header with too few
		// tokens throws here.
		while (strings[invectorLength + 1].equals("Evidence")) {
			invectorLength++;
		}
		// The number of outvec-columns.
		int numberOfStates = strings.length - 3 - invectorLength;
		// The names of states.
		ArrayList<String> state_names = new ArrayList<String>();
		for (int i = invectorLength + 1; i < strings.length - 2; i++) {
			state_names.add(strings[i]);
		}

		// create a standard HMM-output TypeTree.
		TypeTree[] firstOrderSubtrees = new TypeTree[1 + invectorLength + numberOfStates + 2];
		firstOrderSubtrees[0] = new TypeLeaf("Index", TypeLeaf.DataType.DISCRETE, Integer.class, SIUnit.NUMERAL, new Object[] {
				"$Number_Min", Integer.valueOf(0), "$Number_Max", Long.valueOf(Long.MAX_VALUE), "$Number_Delta",
				Integer.valueOf(1) });
		firstOrderSubtrees[firstOrderSubtrees.length - 2] = new TypeLeaf("most probable state", TypeLeaf.DataType.DISCRETE,
				Integer.class, SIUnit.NUMERAL, new Object[] { "$Number_Min", Integer.valueOf(0), "$Number_Max",
						Long.valueOf(Long.MAX_VALUE), "$Number_Delta", Integer.valueOf(1) });
		firstOrderSubtrees[firstOrderSubtrees.length - 1] = new TypeLeaf("name of most probable state", String.class,
				TypeLeaf.DataType.TEXT, null, null);

		for (int i = 0; i < invectorLength; i++) {
			firstOrderSubtrees[1 + i] = new TypeLeaf("In Vector Column " + i, TypeLeaf.DataType.CONTINUOUS, Double.class,
					SIUnit.NUMERAL,
					new Object[] { "$Number_Max", new Double(-Double.MAX_VALUE), "$Number_Min", new Double(Double.MAX_VALUE) });
		}
		for (int i = 0; i < numberOfStates; i++) {
			firstOrderSubtrees[1 + invectorLength + i] = new TypeLeaf(state_names.get(i), TypeLeaf.DataType.CONTINUOUS, Double.class, SIUnit.NUMERAL, new Object[] {
					"$Number_Min", Integer.valueOf(0), "$Number_Max", Integer.valueOf(1) });
		}

		Pipeline pipeline = new MultiThreadedPipeline();
		// The parser's type tree must match the header column order, or values land in the wrong
		// leaves.
		WSSVDataSource parser = new WSSVDataSource(in, Charset.forName("UTF-8"), new TypeNode("HMM-Output",
				firstOrderSubtrees), false, false);
		// At the end of the evidence the filter program's input is closed, so that the program ends
		// its output too and the parser, and with it the inner pipeline, can stop.
		WSSVWriter writer = new WSSVWriter(Charset.forName("UTF-8"), false, false, true, hmm_input) {
			@Override
			public long execute() {
				long next = super.execute();
				if (getInputPorts()[0].isAvailable() && getInputPorts()[0].getData() == null) {
					try {
						hmm_input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return next;
			}
		};
		pipeline.add(parser, "HMM-Output-Parser");
		pipeline.add(writer, "HMM-Input");

		return pipeline;
	}

	public HMMProcessor(String fileName) throws IOException {
		super(generateHMMPipeline(fileName));
	}
}
