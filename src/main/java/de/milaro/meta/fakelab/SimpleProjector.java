/*
 * Models a projector as four string properties, power, mute, input and aspect, held in memory,
 * with a fixed option list for each. Each setter ignores a value equal to the current one.
 * Otherwise it stores the value and fires a ProjectorEvent that names the changed property and
 * carries the current time and a snapshot of all four values. getApplicableFunctions turns the
 * option lists into call trees such as setPower with "on", and getArgumentsFor filters those trees
 * by property name into argument sets. The retry and polling values are only stored and returned.
 */
package de.milaro.meta.fakelab;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class SimpleProjector extends AbstractObservable<ProjectorEvent> implements Projector {

	/**
	 * The getAspects family returns these lists as they are, and getApplicableFunctions expands
	 * them into call trees. The setters accept any string, not only these options.
	 */
	private static final String[] aspects = new String[] {"4:3", "16:9"};
	private static final String[] inputs = new String[] {"dvi", "hdmi", "vga"};
	private static final String[] mutes = new String[] {"on", "off"};
	private static final String[] powers = new String[] {"on", "off"};
	private static final String[] stateProperties = new String[] {"Power", "Mute", "Aspect", "Input"};

	/**
	 * The initial state is off, unmuted, input vga and aspect 4:3, each taken from the option
	 * lists above.
	 */
	private String aspect = "4:3";
	private String input = "vga";
	private String mute = "off";
	private String power = "off";

	private int maxRedoTrys = 42;
	private long pollingTime = 42;
	private long retryDelay = 42;

	@Override
	public void waitForInitialization() {}

	@Override
	public Tree[] getApplicableFunctions() {
		// Builds one InnerNode per option, with the setter name as the first subtree and the
		// option as the second. The order is power, mute, input, aspect, giving 2+2+3+2 = 9 trees.
		ArrayList<Tree> applicableFunctions = new ArrayList<Tree>();
		for (final Object value : powers) {
			applicableFunctions.add(new InnerNode(new LeafNode("setPower"), Tree.fromObject(value)));
		}
		for (final Object value : mutes) {
			applicableFunctions.add(new InnerNode(new LeafNode("setMute"), Tree.fromObject(value)));
		}
		for (final Object value : inputs) {
			applicableFunctions.add(new InnerNode(new LeafNode("setInput"), Tree.fromObject(value)));
		}
		for (final Object value : aspects) {
			applicableFunctions.add(new InnerNode(new LeafNode("setAspect"), Tree.fromObject(value)));
		}
		return applicableFunctions.toArray(new Tree[applicableFunctions.size()]);
	}

	@Override
	public Object[][] getArgumentsFor(String functionName) {
		// Matches trees whose first symbol equals "set" plus functionName, so callers pass
		// "Power", not "setPower". For example, "Input" yields three one-element argument arrays:
		// dvi, hdmi and vga.
		LinkedList<Tree[]> returnList = new LinkedList<Tree[]>();
		for(Tree call : this
				.getApplicableFunctions()) {
			try {
				if (((InnerNode) call).getSubTree(0).getAsSymbol()
						.equals("set" + functionName)
						&& ((InnerNode) call).getNumberOfSubTrees() > 1) {
					Tree[] args = new Tree[((InnerNode) call)
							.getNumberOfSubTrees() - 1];
					for (int i = 0; i < ((InnerNode) call)
							.getNumberOfSubTrees() - 1; i++) {
						args[i] = ((InnerNode) call).getSubTree(1);
					}
					returnList.add(args);
				}
			} catch (DeserializableException e) {
				// A DeserializableException while reading one tree is logged to stderr, that tree
				// is skipped and the loop goes on.
				System.err
						.println("getApplicableFunctions has returned a Tree that is not an function call");
				e.printStackTrace();
			}
		}
		// The Tree[][] is returned as Object[][]. A name that matches no tree gives an empty
		// array.
		return returnList.toArray(new Tree[returnList.size()][]);
	}

	@Override
	public String getAspect() {
		return aspect;
	}

	@Override
	public String[] getAspects() {
		// Returns the static array itself, which every instance shares.
		return aspects;
	}

	@Override
	public String getInput() {
		return input;
	}

	@Override
	public String[] getInputs() {
		return inputs;
	}

	@Override
	public int getMaxRedoTrys() {
		return maxRedoTrys;
	}

	@Override
	public String getMute() {
		return mute;
	}

	@Override
	public String[] getMutes() {
		return mutes;
	}

	@Override
	public long getPollingTime() {
		return pollingTime;
	}

	@Override
	public String getPower() {
		return power;
	}

	@Override
	public String[] getPowers() {
		return powers;
	}

	@Override
	public long getRetryDelay() {
		return retryDelay;
	}

	@Override
	public String[] getStateProperties() {
		return stateProperties;
	}

	@Override
	public void setAspect(@P("aspect") String a) throws ProjectorException,
			IOException {
		// An equal value returns with no event. Otherwise the event lists only "Aspect" but
		// carries all four values, read after the assignment.
		if(aspect.equals(a))
			return;
		aspect = a;
		fireEvent(new ProjectorEvent(new String[] { "Aspect"},
				ProjectorEvent.ProjectorEventType.ProjectorEvent,System.currentTimeMillis(),power, mute, input, aspect));
	}

	@Override
	@Attributes("human-invocable=1")
	public void setInput(@P("input") String i) throws ProjectorException,
			IOException {
		if(input.equals(i))
			return;
		input = i;
		fireEvent(new ProjectorEvent(new String[] { "Input"},
				ProjectorEvent.ProjectorEventType.ProjectorEvent,System.currentTimeMillis(),power, mute, input, aspect));
	}

	@Override
	@Attributes("human-invocable=1")
	public void setMute(@P("mute") String m) throws ProjectorException,
			IOException {
		if(mute.equals(m))
			return;
		mute = m;
		fireEvent(new ProjectorEvent(new String[] { "Mute"},
				ProjectorEvent.ProjectorEventType.ProjectorEvent,System.currentTimeMillis(),power, mute, input, aspect));
	}

	@Override
	@Attributes("human-invocable=1")
	public void setPower(@P("power") String p) throws ProjectorException,
			IOException {
		if(power.equals(p))
			return;
		power = p;
		fireEvent(new ProjectorEvent(new String[] { "Power"},
					ProjectorEvent.ProjectorEventType.ProjectorEvent,System.currentTimeMillis(), this.power, mute, input, aspect));
	}

	@Override
	public void setMaxRedoTrys(@P("trys") int trys) {
		// Only getMaxRedoTrys reads this back; no method in this class retries or polls.
		maxRedoTrys = trys;
	}

	@Override
	public void setPollingTime(@P("time") long time) {
		pollingTime = time;
	}

	@Override
	public void setRetryDelay(@P("retryDelay")  long time) {
		retryDelay = time;
	}
}
