/*
 * Stand-in for the compiled activity-HMM filter programs "ahmm-<name>-filter" that
 * HMMProcessor (de.milaro.core.datahandling.operators.processor.complexProcessors) starts as
 * "<path>/ahmm-<name>-filter -O" and that UbisenseHMMFilterHandler/HMMAnalyser read the state
 * distribution from. The real programs can't be had; this one runs a plain forward HMM filter over
 * a small model file instead. Start it through the wrapper script next to it:
 *
 *   stubs/ahmm/ahmm-room-filter -O            (model: stubs/ahmm/room.model)
 *   java stubs/ahmm/AhmmFilter.java MODEL -O   (any model file)
 *
 * A copy or symlink named ahmm-<name>-filter uses <name>.model from its own folder.
 *
 * Model file, one entry a line ('#' starts a comment):
 *   tags N                     evidence vector: N times "seen x y" (Ubi2PF columns, 3 per tag)
 *   stay P                     probability of staying in a state for one step (default 0.9)
 *   sigma S                    spread of a position around a state's area (default 50)
 *   state NAME X1 Y1 X2 Y2     a hidden state and the rectangle of positions it covers
 *
 * With -O it writes the header line
 *   Index Evidence ... Evidence STATE_1 ... STATE_n MAP MAPName
 * (one "Evidence" per evidence column), then for every evidence line read from standard input
 * one line: the vector index, the evidence, the filtered probability of each state, the number
 * and the name of the most probable state. Each line is flushed at once. Tags whose "seen" value
 * is 0 or whose position is missing ("?" or empty) give no evidence for that step.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AhmmFilter {

	private static int tags = 1;
	private static double stay = 0.9;
	private static double sigma = 50;
	private static final List<String> names = new ArrayList<>();
	private static final List<double[]> areas = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 2 || !Arrays.asList(args).contains("-O")) {
			System.err.println("usage: java AhmmFilter.java MODEL -O");
			System.exit(2);
		}
		readModel(args[0]);
		int n = names.size();
		int columns = 3 * tags;
		PrintStream out = new PrintStream(System.out, false, "UTF-8");

		StringBuilder header = new StringBuilder("Index");
		for (int i = 0; i < columns; i++)
			header.append(" Evidence");
		for (String name : names)
			header.append(' ').append(name);
		header.append(" MAP MAPName");
		out.println(header);
		out.flush();

		double[] belief = new double[n];
		Arrays.fill(belief, 1.0 / n);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		int index = 0;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			String[] tokens = line.split("[ \t]", -1);
			double[] evidence = new double[columns];
			for (int i = 0; i < columns; i++)
				evidence[i] = i < tokens.length ? number(tokens[i]) : Double.NaN;

			// predict: stay with probability stay, else move to any other state alike
			double[] next = new double[n];
			for (int j = 0; j < n; j++)
				for (int i = 0; i < n; i++)
					next[j] += belief[i] * (i == j ? stay : (n > 1 ? (1 - stay) / (n - 1) : 0));
			// update with the position of every tag seen in this step
			for (int t = 0; t < tags; t++) {
				double seen = evidence[3 * t], x = evidence[3 * t + 1], y = evidence[3 * t + 2];
				if (seen == 0 || Double.isNaN(seen) || Double.isNaN(x) || Double.isNaN(y))
					continue;
				for (int j = 0; j < n; j++)
					next[j] *= likelihood(areas.get(j), x, y);
			}
			double sum = 0;
			for (double p : next)
				sum += p;
			for (int j = 0; j < n; j++)
				belief[j] = sum > 0 ? next[j] / sum : 1.0 / n;

			int map = 0;
			for (int j = 1; j < n; j++)
				if (belief[j] > belief[map])
					map = j;
			StringBuilder row = new StringBuilder(Integer.toString(index++));
			for (double e : evidence)
				row.append(' ').append(Double.isNaN(e) ? "?" : Double.toString(e));
			for (double p : belief)
				row.append(' ').append(p);
			row.append(' ').append(map).append(' ').append(names.get(map));
			out.println(row);
			out.flush();
		}
	}

	/** Gaussian fall-off with the distance of (x, y) from the rectangle; 1 inside it. */
	private static double likelihood(double[] area, double x, double y) {
		double dx = Math.max(0, Math.max(area[0] - x, x - area[2]));
		double dy = Math.max(0, Math.max(area[1] - y, y - area[3]));
		return Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
	}

	private static double number(String token) {
		if (token.isEmpty() || token.equals("?"))
			return Double.NaN;
		if (token.equals("true"))
			return 1;
		if (token.equals("false"))
			return 0;
		return Double.parseDouble(token);
	}

	private static void readModel(String file) throws IOException {
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = r.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash >= 0)
					line = line.substring(0, hash);
				String[] f = line.trim().split("\\s+");
				switch (f[0]) {
				case "tags":
					tags = Integer.parseInt(f[1]);
					break;
				case "stay":
					stay = Double.parseDouble(f[1]);
					break;
				case "sigma":
					sigma = Double.parseDouble(f[1]);
					break;
				case "state":
					names.add(f[1]);
					areas.add(new double[] { Math.min(Double.parseDouble(f[2]), Double.parseDouble(f[4])),
							Math.min(Double.parseDouble(f[3]), Double.parseDouble(f[5])),
							Math.max(Double.parseDouble(f[2]), Double.parseDouble(f[4])),
							Math.max(Double.parseDouble(f[3]), Double.parseDouble(f[5])) });
					break;
				case "":
					break;
				default:
					throw new IOException("unknown model entry: " + line);
				}
			}
		}
		if (names.isEmpty())
			throw new IOException("the model " + file + " names no state");
	}
}
