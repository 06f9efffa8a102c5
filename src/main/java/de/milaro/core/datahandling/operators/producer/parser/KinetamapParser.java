package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * The KinetamapParser parses several NMEA sentence types and Kinetamap main records from one stream to one output.
 */
@Annotations.FixedOutput
public class KinetamapParser extends AbstractProducer {

	public enum KinetamapTypes {
		MAIN, ZDA, GGA, GSA, GSV, RMC, VTG, GLL;

		public static EnumSet<KinetamapTypes> getAllEnumSet() {
			// Holds the same types as EnumSet.allOf, as a new set on every call.
			return EnumSet.of(MAIN, ZDA, GGA, GSA, GSV, RMC, VTG, GLL);
		}

	}

	private PushBackLexer lexer;

	protected PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(this, DataItem.class);

	protected boolean utc;

	/**
	 * The MAIN Part is the part without a Protocol-tag.
	 */
	protected final Class<?>[] MAIN = new Class[] {
		Integer.class, Integer.class, Integer.class, Integer.class};
	/**
	 * Satellite-Data: UTC-Clocktime
	 */
	protected final Class<?>[] ZDA = new Class[] {
		Double.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class};
	/**
	 * Satellite-Data: UTC-Clocktime, Position, Alt
	 */
	protected final Class<?>[] GGA = new Class[] {
		Double.class, Double.class, Character.class, Double.class, Character.class, Integer.class, Integer.class,
				Double.class, Double.class, Character.class, Double.class, Character.class, Double.class, Integer.class};
	/**
	 * Satellite-Data: satellite-ID(s)
	 */
	protected final Class<?>[] GSA = new Class[] {
		Character.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class,
				Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class,
				Double.class, Double.class, Double.class, };
	/**
	 * Satellite-Data
	 */
	protected final Class<?>[] RMC = new Class[] {
		Double.class, Character.class, Double.class, Character.class, Double.class, Character.class, Double.class,
				Double.class, Integer.class, Double.class, Character.class};
	/**
	 * Satellite-Data
	 */
	protected final Class<?>[] VTG = new Class[] {Double.class, Character.class, Double.class, Character.class, Double.class,
			Character.class, Double.class, Character.class,};

	/**
	 * Satellite-Data
	 */
	protected final Class<?>[] GLL = new Class[] {Double.class, Character.class, Double.class, Character.class, Double.class,
			Character.class,};

	/**
	 * Satellite-Data
	 */
	protected final Class<?>[] GSV = new Class[] {Integer.class, Integer.class, Integer.class, Tree.class};

	protected EnumSet<KinetamapTypes> enumset;

	protected HashMap<KinetamapTypes, Integer> beginpos = new HashMap<KinetamapTypes, Integer>();

	protected int totallength;

	/**
	 * 
	 * @param istream
	 * @param charset
	 *          the charset to be used for the decoding
	 * @param enumset
	 *          Types specified by the {@link KinetamapParser}
	 * @param orginalNMEA
	 *          false if the actual data is prefixed with an UTC timestamp
	 */
	public KinetamapParser(InputStream istream, Charset charset, EnumSet<KinetamapTypes> enumset, boolean orginalNMEA) {
		// The lexer reads through a PushbackInputStream, which allows bytes to be unread.
		lexer = new PushBackLexer(new PushbackInputStream(istream), charset);
		// Records are lines; the end of a line ends a record's last field.
		lexer.setNewlines(Lexer.NEWLINE);
		this.enumset = enumset;
		// With orginalNMEA false every line starts with a timestamp field ahead of the tag, which
		// parse_Record reads first.
		this.utc = !orginalNMEA;

		addOutputPort("Kinetamap/NMEA-Data", outputPort);
	}

	/**
	 * Parse the fields of one record line according to the given types; returns null if illegal data follows the
	 * last entry.
	 */
	private Object[] parse_record(Type[] elems, int length, boolean begincorrection, String lastToken) throws ParseException {

		Object[] out = new Object[length];
		// out[0] starts as the token already read. With begincorrection the loop starts at 1 and
		// keeps that token unparsed. Otherwise the first field overwrites it. For MAIN this means
		// the first field is kept as a String and only fields 1 to 3 are checked as Integer.
		out[0] = lastToken;

		int startIndex = 0;
		if (begincorrection)
			startIndex++;
		Pair<Boolean, Object> matching;
		String token;
		for (int i = startIndex; i < length; i++) {
			// The separator is set before every read because the lexer keeps it between calls, and
			// the end-of-line handling switches it to NEWLINE.
			lexer.setSeparators(Lexer.COMMA);
			token = lexer.next();
			matching = matches(token, elems[i]);
			if (!matching.getFirst()) {
				throw new ParseException("The Type of \"" + token + "\" does not match with " + elems[i], i);
			}
			out[i] = matching.getSecond();
			// Every field but the last must be followed by more data on the line. A line ending
			// early throws, so a short record is never returned half filled.
			if (i == length - 1) {
			}
			// (legal) end of Line
			else if (lexer.isEol() || lexer.isEndOfStream()) {
				throw new ParseException("The Type of \"" + token + "\" does not match with " + elems[i], i);
			}
		}
		if (lexer.isEol())
			return out;

		// Accept the record only if nothing but an empty remainder is left on the line
		if (!lexer.isEol()) {
			// With NEWLINE as separator the whole rest of the line is read as one token. An empty
			// remainder is accepted; anything else makes the record null.
			lexer.setSeparators(Lexer.NEWLINE);
			token = lexer.next();
			if (token.equals(""))
				return out;
		}
		// Illegal Data after Last-Entry
		return null;
	}

	private Object[] parse_record(Type[] elems, String lastToken) throws ParseException {

		// Unlike the other overload, slot 0 keeps the tag token and every field moves up by one,
		// so the array has one more entry than elems.
		Object[] out = new Object[elems.length + 1];
		out[0] = lastToken;

		int startIndex = 0;

		Pair<Boolean, Object> matching;
		String token;
		for (int i = startIndex; i < elems.length; i++) {
			lexer.setSeparators(Lexer.COMMA);
			token = lexer.next();
			// A Tree entry takes the rest of the line in groups of four raw strings, each group an
			// InnerNode of LeafNodes. These values never pass through matches(). It has to be the
			// last entry, as in GSV.
			if (elems[i].equals(Tree.class)) {
				ArrayList<Tree> structs = new ArrayList<Tree>();

				// Collect the rest of the line in groups of four fields
				while (!lexer.isEndOfStream() && !lexer.isEol()) {
					LeafNode[] atoms = new LeafNode[4];
					for (int j = 0; j < 4; j++) {
						atoms[j] = new LeafNode(token);
						if (lexer.isEndOfStream() || lexer.isEol()) {
							// Only the fourth field of a group may end the line. Ending on the
							// first to third throws, so every group is complete.
							if (j != 3)
								throw new ParseException("The Type of \"" + token + "\" does not match with " + elems[i], i);
						}
						else {
							// Reading past the fourth field supplies the first field of the next
							// group.
							lexer.setSeparators(Lexer.COMMA);
							token = lexer.next();
						}
					}
					structs.add(new InnerNode(atoms));

				}
				out[i + 1] = new InnerNode(structs);
			}
			else {
				matching = matches(token, elems[i]);
				if (!matching.getFirst()) {
					throw new ParseException("The Type of \"" + token + "\" does not match with " + elems[i], i);
				}
				out[i + 1] = matching.getSecond();
				if (i == elems.length - 1) {
				}
				// (legal) end of Line
				else if (lexer.isEol() || lexer.isEndOfStream()) {
					throw new ParseException("The Type of \"" + token + "\" does not match with " + elems[i], i);
				}

			}
		}
		if (lexer.isEol())
			return out;

		// Illegal Data after Last-Entry
		lexer.setSeparators(Lexer.NEWLINE);
		token = lexer.next();
		if (token.equals("")) {
			return out;
		}
		else {
			return null;
		}
	}

	/**
	 * Reads the next record matching one of the enabled types.
	 * 
	 * @return the parsed fields, paired with the record type and the UTC value (-1 if none), or null
	 */
	private Pair<Object[], Pair<KinetamapTypes, Long>> parse_Record() throws ParseException {
		// S-Types
		Type[] elems;
		lexer.setSeparators(Lexer.COMMA);
		String token = lexer.next();

		while (!lexer.isEol() && !lexer.isEndOfStream()) {
			// UTC-Value
			Long utc_value = new Long(-1);
			// In UTC mode the first field is a timestamp. If it is not a Long, the record is still
			// parsed, with -1 as its time.
			if (utc) {
				Pair<Boolean, Object> matching;
				matching = matches(token, Long.class);
				if (matching.getFirst()) {
					utc_value = (Long) matching.getSecond();
				}
				if (utc_value == null)
					utc_value = new Long(-1);
				lexer.setSeparators(Lexer.COMMA);
				token = lexer.next();
			}
			else {
				utc_value = new Long(-1);
			}

			// case1: Wrong Syntax in the case of an Skipped Line
			if (lexer.isEndOfStream() || lexer.isEol()) {
				lexer.setSeparators(Lexer.NEWLINE);
				token = lexer.next();
				throw new ParseException("Error while Parsing", Integer.MAX_VALUE);
			}

			// Tags are recognised by suffix only, so any prefix before ZDA, GGA and so on is
			// accepted. A type missing from enumset skips its branch.
			if (token.startsWith("$")) {

				// begin with the Sensor-Types
				if (token.endsWith("ZDA") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.ZDA)) {
					elems = ZDA;
					Object[] out = parse_record(elems, elems.length, false, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.ZDA, utc_value));
				}
				if (token.endsWith("GGA") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.GGA)) {
					elems = GGA;
					Object[] out = parse_record(elems, elems.length, false, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.GGA, utc_value));
				}
				if (token.endsWith("GSA") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.GSA)) {
					elems = GSA;
					Object[] out = parse_record(elems, elems.length, false, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.GSA, utc_value));
				}
				if (token.endsWith("GSV") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.GSV)) {
					elems = GSV;
					Object[] out = parse_record(elems, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.GSV, utc_value));
				}
				if (token.endsWith("RMC") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.RMC)) {
					elems = RMC;
					Object[] out = parse_record(elems, elems.length, false, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.RMC, utc_value));
				}
				if (token.endsWith("VTG") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.VTG)) {
					elems = VTG;
					Object[] out = parse_record(elems, elems.length, false, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.VTG, utc_value));
				}
				if (token.endsWith("GLL") && !lexer.isEndOfStream() && !lexer.isEol() && enumset.contains(KinetamapTypes.GLL)) {
					elems = GLL;
					Object[] out = parse_record(elems, elems.length, false, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.GLL, utc_value));
				}
				// case2 : Wrong Type in the case of an Skipped Line
				lexer.setSeparators(Lexer.NEWLINE);
				token = lexer.next();
			}
			else {
				// If the Line does not match with a NMEA-Sentence, it could be a main-data
				if (enumset.contains(KinetamapTypes.MAIN)) {
					elems = MAIN;
					Object[] out = parse_record(elems, elems.length, true, token);
					if (out != null)
						return new Pair(out, new Pair(KinetamapTypes.MAIN, utc_value));
				}
				else {
					lexer.setSeparators(Lexer.NEWLINE);
					token = lexer.next();
				}
			}
		}
		// null means this call produced no record. execute() keeps calling until one is produced
		// or the stream ends.
		return null;
	}

	protected Pair<Boolean, Object> matches(String text, Type type) {
		// Empty and "?" are checked before the type, so they pass for every type. An empty field
		// yields null and "?" yields a bare Object.
		if (text.equals("")) {
			return new Pair<Boolean, Object>(new Boolean(true), null);
		}
		if (text.equals("?"))
			return new Pair<Boolean, Object>(new Boolean(true), new Object());

		if (type == null) {
			return new Pair<Boolean, Object>(new Boolean(true), (Object) null);
		}
		if (type.equals(String.class)) {
			return new Pair<Boolean, Object>(new Boolean(true), text);
		}
		else if (type.equals(Character.class)) {
			// A Character field is returned as the one-letter String, not as a Character.
			if (text.length() == 1)
				return new Pair<Boolean, Object>(new Boolean(true), text);
			else
				return new Pair<Boolean, Object>(new Boolean(false), text);
		}

		else if (type.equals(Integer.class)) {
			try {
				int i = Integer.parseInt(text);
				return new Pair<Boolean, Object>(new Boolean(true), new Integer(i));
			}
			catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}
		else if (type.equals(Long.class)) {
			try {
				long l = Long.parseLong(text);
				return new Pair<Boolean, Object>(new Boolean(true), new Long(l));
			}
			catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}
		else if (type.equals(Double.class)) {
			try {
				double d = Double.parseDouble(text);
				return new Pair<Boolean, Object>(new Boolean(true), new Double(d));
			}
			catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}
		// Any other type, Tree included, is rejected.
		return new Pair<Boolean, Object>(new Boolean(false), null);
	}

	/*
	 * (non-Javadoc)
	 * @see de.milaro.core.datahandling.Node#rePrepare()
	 */
	@Override
	public void rePrepare() {
		produceTypeTree(outputPort);
	}

	/*
	 * (non-Javadoc)
	 * @see de.milaro.core.datahandling.Producer#execute()
	 */
	@Override
	public long execute() {

		Pair<Object[], Pair<KinetamapTypes, Long>> current = null;

		// Loop to filter the NMEA- and Kinetamap-Records which are not in the enumset
		// (lexer.isEndOfStream() possible in the case of underlying file-stream)
		while (current == null && !lexer.isEndOfStream()) {
			try {
				current = parse_Record();
			}
			catch (ParseException e) {
				if (!lexer.isEol() && !lexer.isEndOfStream()) {
					lexer.setSeparators(Lexer.NEWLINE);
					lexer.next();
				}
			}
		}
		// A record is emitted, also the last one of a stream, then null marks the end; the method
		// returns 0 in every case.
		if (current != null) {
			Object[] expanded = new Object[totallength];

			// Init Output-Data
			for (int i = 0; i < totallength; i++)
				expanded[i] = null;

			// The fields of the record go to the leaves of its type, which start at beginpos; a
			// GSV record holds its tag in front of the fields. The UTC value is the item's time.
			int begin = 0;
			if (current.getSecond().getFirst().equals(KinetamapTypes.GSV))
				begin++;

			// beginpos is filled only by produceTypeTree, so rePrepare() must have run first. A
			// missing entry throws NullPointerException when unboxed.
			int pos = beginpos.get(current.getSecond().getFirst());
			for (int i = begin; i < current.getFirst().length; i++)
				expanded[i + pos - begin] = current.getFirst()[i];
			// The output carries the UTC value (-1 if none) and the array laid out for the type
			// tree.
			outputPort.setData(new DataItem(current.getSecond().getSecond(), expanded));
			return 0;
		}
		// end of stream
		if (lexer.isEndOfStream())
			outputPort.setData(null);
		return 0;

	}

	/*
	 * (non-Javadoc)
	 * @see de.milaro.core.datahandling.Producer#cleanup()
	 */
	@Override
	public void cleanup() {
	}

	@Override
	protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor) {
		// Each enabled type adds exactly one subtree, so the array is filled completely. Types are
		// laid out in the fixed order MAIN, ZDA, GGA, GSA, GSV, RMC, VTG, GLL, and beginpos holds
		// each start offset. With MAIN, ZDA and GGA enabled: MAIN starts at 0 (4 fields), ZDA at 4
		// (6), GGA at 10 (14), and totallength is 24.
		TypeTree[] firstOrderSubtrees = new TypeTree[enumset.size()];
		int subtree = 0;
		// totallength is reset on each call, but beginpos entries are only overwritten, never
		// removed.
		totallength = 0;
		// Main-Part
		if (enumset.contains(KinetamapTypes.MAIN)) {
			beginpos.put(KinetamapTypes.MAIN, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[MAIN.length];
			for (int i = 0; i < MAIN.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("Main", MAIN[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("Main", secondOrderLeafs);
			totallength += MAIN.length;
		}
		// ZDA-Part
		if (enumset.contains(KinetamapTypes.ZDA)) {
			beginpos.put(KinetamapTypes.ZDA, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[ZDA.length];
			for (int i = 0; i < ZDA.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("ZDA", ZDA[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("ZDA", secondOrderLeafs);
			totallength += ZDA.length;

		}
		// GGA-Part
		if (enumset.contains(KinetamapTypes.GGA)) {
			beginpos.put(KinetamapTypes.GGA, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[GGA.length];
			for (int i = 0; i < GGA.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("GGA", GGA[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("GGA", secondOrderLeafs);
			totallength += GGA.length;
		}
		// GSA-Part
		if (enumset.contains(KinetamapTypes.GSA)) {
			beginpos.put(KinetamapTypes.GSA, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[GSA.length];
			for (int i = 0; i < GSA.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("GSA", GSA[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("GSA", secondOrderLeafs);
			totallength += GSA.length;
		}
		// GSV-Part
		if (enumset.contains(KinetamapTypes.GSV)) {
			beginpos.put(KinetamapTypes.GSV, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[GSV.length];
			for (int i = 0; i < GSV.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("GSV", GSV[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("GSV", secondOrderLeafs);
			totallength += GSV.length;
		}
		// RMC-Part
		if (enumset.contains(KinetamapTypes.RMC)) {
			beginpos.put(KinetamapTypes.RMC, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[RMC.length];
			for (int i = 0; i < RMC.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("RMC", RMC[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("RMC", secondOrderLeafs);
			totallength += RMC.length;
		}
		// VTG-Part
		if (enumset.contains(KinetamapTypes.VTG)) {
			beginpos.put(KinetamapTypes.VTG, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[VTG.length];
			for (int i = 0; i < VTG.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("VTG", VTG[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("VTG", secondOrderLeafs);
			totallength += VTG.length;
		}
		// GLL-Part
		if (enumset.contains(KinetamapTypes.GLL)) {
			beginpos.put(KinetamapTypes.GLL, new Integer(totallength));
			TypeTree[] secondOrderLeafs = new TypeTree[GLL.length];
			for (int i = 0; i < GLL.length; i++) {
				secondOrderLeafs[i] = new TypeLeaf("GLL", GLL[i], TypeLeaf.DataType.UNKNOWN, null, null);
			}
			firstOrderSubtrees[subtree++] = new TypeNode("GLL", secondOrderLeafs);
			totallength += GLL.length;
		}
		return new TypeNode("Kinetamap", firstOrderSubtrees);
	}

	@Override
	public void start() {
	}

}
