/*
 * Builds a Swing panel that lets a user call the device object's methods by hand and see what they
 * return. Each method gets one row, with a button carrying its name and a labelled text field per
 * parameter. `initialize` must run first: it loads the class descriptor that `initGUI` and every
 * button depend on. A click parses each field as a UTF-8 S-expression and builds a call tree from
 * the method name and those parameters. That tree is passed to `callMethod`, which holds the
 * device's availability around a reflective invocation. The result tree is written back as
 * S-expression text into the read-only result field.
 */
package de.milaro.core.gui.impl;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;
import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleControlComponent extends AbstractControlComponent<Object>
		implements Scrollable {
	
	private static final Logger LOGGER = LogManager.getLogger(SimpleControlComponent.class);

	private JTextField methodResultTextField;
	private ClassDescriptor classDescriptor;

	public SimpleControlComponent() {
		super(0L, Object.class, "Simple");
	}

	/**
	 * Availability is claimed before the `try`, so when `tryEnsureAvailability` fails the
	 * `finally` release is skipped and nothing is released that was never acquired. Once inside
	 * the `try`, the `finally` releases availability whether the call succeeds or throws. A null
	 * tree from a void method becomes the leaf `:void`, so callers always get a tree they can
	 * write out. Invocation failures are turned into this class's `Error`, whose message the
	 * button shows as is.
	 */
	Tree callMethod(Tree correctMethodCall) throws Error {
		if (!getDevice().tryEnsureAvailability())
			throw new Error("device not available!");
		Tree result = null;
		try {
			MethodReturnValue mrv = SerializerHelper.invokeObjectMethod(
					getDevice().getDevice(), classDescriptor,
					correctMethodCall, classLoader, new HashMap());
			result = mrv.toTree(true);
			if (result == null)
				result = new LeafNode(":void");
		} catch (MethodInvocationException mie) {
			mie.printStackTrace();
			throw new Error("#ERROR: Exception while calling the method");
		} catch (NoMatchingMethodFoundException nme) {
			nme.printStackTrace();
			throw new Error("#ERROR: method not found");
		} finally {
			getDevice().releaseAvailability();
		}

		return result;
	}

	
	/**
	 * This private checked exception hides `java.lang.Error` inside this class, so `throws Error`
	 * and `catch (Error ...)` here refer to it. Its message is the text shown in the result field.
	 */
	private static class Error extends Exception {

		public Error(String message) {
			super(message);
		}

	}
	
	@Override
	public void initialize() {
		// `initGUI` reads `classDescriptor`, so it must be set before the GUI is built.
		classDescriptor = ClassDescriptorCache.getClassDescriptor(getDevice().getDevice().getClass());
		
		initGUI();
	}
	
	private void initGUI() {
		LinkedList<MethodDescriptor> methods = new LinkedList<MethodDescriptor>();

		// skip getters and methods inherited from Object
		final List<Method> objectMethods = Arrays.asList(Object.class
				.getMethods());
		// A method is kept only if the descriptor does not list it as a getter and its `Method` is
		// not one of `Object`'s public methods. `Method.equals` compares the declaring class, so a
		// method the device class overrides is not equal to `Object`'s version and is kept.
		for (MethodDescriptor md : classDescriptor.getMethodDescriptors()) {
			if (!classDescriptor.getGetterMethodDescriptors().contains(md)
					&& !objectMethods.contains(md.getMethod()))
				methods.add(md);
		}

		// generate gui
		
		// --------------------------------------------
		// | methodResult: Text-Field |
		// --------------------------------------------
		// | Method-1 | param-1-name: param-1-type, .... |
		// | Method-2 | param-1-name: param-1-type, .... |
		
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);

		// Row 0 holds the result label and field, and row 1 the scroll pane across both columns.
		// The constraints pass weight 0, so these layout-level weights decide that column 1 and
		// row 1 take all the extra space.
		layout.columnWeights = new double[] { 0, 1 };
		layout.columnWidths = new int[] { 1, 1 };
		layout.rowWeights = new double[] { 0, 1 };
		layout.rowHeights = new int[] { 1, 1 };

		JPanel methodsPanel = new JPanel();
		GridBagLayout methodsLayout = new GridBagLayout();
		methodsPanel.setLayout(methodsLayout);

		methodsLayout.columnWeights = new double[] { 0, 1 };
		methodsLayout.columnWidths = new int[] { 1, 1 };
		// Each method row gets an equal share of the height: with 4 methods each weight is 0.25.
		// With no methods the arrays are empty and the loop never divides.
		methodsLayout.rowWeights = new double[methods.size()];
		methodsLayout.rowHeights = new int[methods.size()];
		for (int i = 0; i < methods.size(); i++)
			methodsLayout.rowWeights[i] = 1.0 / methods.size();

		Insets insets = new Insets(5, 5, 5, 5);

		JLabel methodResultLabel = new JLabel("Result: ");
		add(methodResultLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));

		methodResultTextField = new JTextField();
		methodResultTextField.setEditable(false);
		add(methodResultTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));

		add(new JScrollPane(methodsPanel), new GridBagConstraints(0, 1, 2, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				insets, 0, 0));

		// `i` starts at -1 and is incremented first, so the first method lands on grid row 0.
		int i = -1;
		for (final MethodDescriptor md : methods) {
			i++;
			JPanel paramPanel = new JPanel();
			GridBagLayout paramLayout = new GridBagLayout();

			// Row 0 holds the parameter labels and row 1 the input fields; each of the n parameter
			// columns gets a weight of 1/n. With zero parameters the arrays are empty and the loop
			// never divides.
			paramLayout.rowWeights = new double[] { 0.5, 0.5 };
			paramLayout.rowHeights = new int[] { 1, 1 };
			paramLayout.columnWeights = new double[md.getParameterCount()];
			paramLayout.columnWidths = new int[md.getParameterCount()];
			for (int j = 0; j < paramLayout.columnWeights.length; j++)
				paramLayout.columnWeights[j] = 1.0 / md.getParameterCount();
			paramPanel.setLayout(paramLayout);

			for (int j = 0; j < md.getParameterCount(); j++) {
				String param = md.getParameterDescriptors().get(j).getName()
						+ ": "
						+ DefaultControlComponentPanel.classToSimpleString(md
								.getParameterDescriptors().get(j).getGClass());
				JLabel paramLabel = new JLabel(param);
				paramLabel.setToolTipText(md.getParameterDescriptors().get(j)
						.getHelpText());
				paramPanel
						.add(paramLabel, new GridBagConstraints(j, 0, 1, 1,
								0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, insets, 0, 0));
			}
			// The listener captures this array, and field `j` supplies parameter `j` in
			// declaration order.
			final JTextField[] params = new JTextField[md.getParameterCount()];
			for (int j = 0; j < md.getParameterCount(); j++) {
				JTextField field = new JTextField();
				params[j] = field;
				paramPanel.add(field, new GridBagConstraints(j, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, insets, 0, 0));
				
			}

			JButton callButton = new JButton(md.getName());
			callButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The call tree's first child is a leaf with the method name, followed by one
					// parsed tree per parameter in order.
					InnerNode methodCall = new InnerNode();
					methodCall.add(new LeafNode(md.getName()));

					for (int i = 0; i < md.getParameterCount(); i++) {
						Tree param;
						try {
							param = SExpressionParser.parseUTF8(params[i]
									.getText());
							methodCall.add(param);
						} catch (TreeParserException tpe) {
							methodResultTextField
									.setText("#ERROR: can not parse S-Expression of parameter "
											+ md.getParameterDescriptors()
													.get(i).getName());
							LOGGER.error(tpe);
							// The first parameter that fails to parse aborts the click, so the
							// method is never called with an incomplete argument list.
							return;
						}
					}

					try {
						Tree result = callMethod(methodCall);
						byte[] b = SExpressionWriter.writeSExpression(result);
						methodResultTextField.setText(new String(b, "UTF-8"));
					} catch (Error err) {
						methodResultTextField.setText(err.getMessage());
					} catch (UnsupportedEncodingException e1) {
						methodResultTextField.setText(e1.getMessage());
					}
				}
			});

			methodsPanel.add(callButton, new GridBagConstraints(0, i, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, insets, 0, 0));

			methodsPanel.add(paramPanel, new GridBagConstraints(1, i, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, insets, 0, 0));
		}
	}

	/**
	 * GUI events are ignored; this panel reacts only to its own buttons.
	 */
	@Override
	public void notify(Observable<? extends GUIEvent> sender,
			GUIEvent event, Filter filter) {

	}

	// -------------------------------
	// Scrollable
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// Tracking both viewport width and height below means an enclosing scroll pane resizes
		// this panel instead of scrolling it. Scrolling of long method lists happens in the inner
		// scroll pane around `methodsPanel`.
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 10;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 50;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	/**
	 * Nothing is held that needs releasing on close.
	 */
	@Override
	public void close() {
		
	}

}
