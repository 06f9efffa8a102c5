/*
 * Swing panel that shows and drives one projector taken from getDevice(). initialize builds two
 * tabs and ends with refresh. The Basic tab has a clickable power light, power buttons, mute
 * radios and input and aspect combos. The Extended tab has a state table, a list of applicable
 * functions written as S-expressions, and a polling-time field. refresh registers a
 * ProjectorEventListener on the device and feeds it an event that lists every state property; that
 * event and later device events run on the Swing event thread, where updateComponents rebuilds the
 * enabled controls and combo contents from getApplicableFunctions and each changed state is read
 * back through getNewValueFormDevice into the widgets and table. Every user action wraps its
 * device call in tryEnsureAvailability and releaseAvailability, notify re-runs refresh when a
 * connection comes up, and close unsubscribes the listener.
 */
package de.milaro.devices.projectors.gui;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.Pair;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Control component bound to Projector devices; all widgets are built in initialize, not in the
 * constructor, so widget fields stay null until initialize has run.
 */
public class ProjectorControlComponent extends
		AbstractControlComponent<Projector> {

	private static final Logger LOGGER = LogManager
			.getLogger(ProjectorControlComponent.class);
	private static final long serialVersionUID = -2061919209420790385L;
	private JList applicableFunctionList;
	private JScrollPane applicableFunctionListScrollPane;
	private JLabel aspectText;
	private JComboBox aspectValues;
	private JPanel basicPanel;
	private JPanel extendedPanel;
	private JTabbedPane functionTabbedPane;
	private JLabel inputText;
	private JComboBox inputValues;
	private JRadioButton muteOff;
	private JRadioButton muteOn;
	private JLabel muteText;
	private JLabel pollText;
	private JButton pollAdjust;
	private JTextField pollValue;
	private JButton powerOff;
	private JButton powerOn;
	private PowerPanel powerStatePanel;
	private JLabel powerText;
	private JLabel powerValue;
	private JTable statesTable;
	private JScrollPane statesTableScrollPane;

	/**
	 * Set by updateComponents only when the applicable functions contain setPower with "on"; the
	 * green light in PowerPanel refuses to act while this is false.
	 */
	private boolean projectorCanBeTurnedOn;
	/**
	 * Counterpart for setPower "off", checked by the red light in PowerPanel.
	 */
	private boolean projectorCanBeTurnedOff;
	/**
	 * Latest value per state property name, filled by the event listener through
	 * getNewValueFormDevice and turned into table rows; every access synchronizes on the map
	 * itself.
	 */
	private HashMap<String, Object> additionalStates;
	/**
	 * Last result of getApplicableFunctions; updateComponents reads each entry as an InnerNode
	 * whose first subtree is the method symbol.
	 */
	private Tree[] applicableFunctions;
	/**
	 * Descriptor of the device's runtime class, which SerializerHelper needs to resolve method
	 * calls by name; it is set at the start of initialize, before any invocation.
	 */
	private ClassDescriptor deviceDescriptor;
	/**
	 * Created once in refresh and reused, so the same instance that was added as observer is the
	 * one close removes.
	 */
	private ProjectorEventListener projectorListener;
	/**
	 * Projector the listener is currently registered with; refresh compares it by identity so each
	 * device instance is subscribed only once.
	 */
	private Projector observedProjector;

	public ProjectorControlComponent() {
		super(100, Projector.class, "Projector Control");
	}

	@Override
	public void initialize() {
		// Looked up before any widget is created because the function-list and state reads invoke
		// methods through this descriptor.
		this.deviceDescriptor = ClassDescriptorCache
				.getClassDescriptor(getDevice().getDevice().getClass());

		this.additionalStates = new HashMap<String, Object>();
		this.powerStatePanel = new PowerPanel();
		this.functionTabbedPane = new JTabbedPane();
		this.basicPanel = new JPanel();
		this.powerOn = new JButton();
		this.powerOff = new JButton();
		this.pollValue = new JTextField();
		this.pollAdjust = new JButton();
		this.muteOff = new JRadioButton();
		this.pollText = new JLabel();
		this.powerText = new JLabel();
		this.muteOn = new JRadioButton();
		this.inputValues = new JComboBox();
		this.aspectText = new JLabel();
		this.inputText = new JLabel();
		this.powerValue = new JLabel();
		this.muteText = new JLabel();
		this.aspectValues = new JComboBox();
		this.extendedPanel = new JPanel();
		this.statesTableScrollPane = new JScrollPane();
		this.statesTable = new JTable();
		this.applicableFunctionListScrollPane = new JScrollPane();
		this.applicableFunctionList = new JList();

		this.powerText.setText("Power");

		this.powerOn.setText("On");

		this.powerOff.setText("Off");

		this.inputText.setText("Input");

		this.aspectText.setText("Aspect");

		// The combos use EditableComboBoxModel so updateComponents can swap their items with
		// renew; they stay disabled until a setInput or setAspect function is offered.
		this.inputValues.setModel(new EditableComboBoxModel());
		this.inputValues.setEnabled(false);
		this.inputValues.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				// only react on selections made with mouse button 1 or the alt key
				if (((actionEvent.getModifiers() & 0x10) == 0)
						&& ((actionEvent.getModifiers() & ActionEvent.ALT_MASK) == 0)) {
					return;
				}
				// If availability cannot be obtained the new selection is not sent to the device,
				// and the combo keeps showing it.
				if (getDevice().tryEnsureAvailability()) {
					try {
						String input = getDevice().getDevice()
								.getInput();
						String aim = (String) inputValues.getSelectedItem();
						// The identity check covers the case where both values are null; otherwise
						// equals decides. Example: aim "A" and current input "A" means no call,
						// while aim "B" calls setInput("B").
						if ((aim != input)
								&& ((aim == null) || !aim.equals(input))) {
							getDevice().getDevice().setInput(aim);
						}
					} catch (Projector.ProjectorException e) {
						LOGGER.error("Error during chaning inputs", e);
					} catch (IOException e) {
						LOGGER.error("Error during chaning inputs", e);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		this.aspectValues.setModel(new EditableComboBoxModel());
		this.aspectValues.setEnabled(false);
		this.aspectValues.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				// only react on selections made with mouse button 1 or the alt key
				if (((actionEvent.getModifiers() & 0x10) == 0)
						&& ((actionEvent.getModifiers() & ActionEvent.ALT_MASK) == 0)) {
					return;
				}
				// Same flow as the input combo, applied to the aspect.
				if (getDevice().tryEnsureAvailability()) {
					try {
						String aspect = getDevice().getDevice()
								.getAspect();
						String aim = (String) aspectValues.getSelectedItem();
						if ((aim != aspect)
								&& ((aim == null) || !aim.equals(aspect))) {
							getDevice().getDevice().setAspect(aim);
						}
					} catch (Projector.ProjectorException e) {
						LOGGER.error("Error during chaning aspects", e);
					} catch (IOException e) {
						LOGGER.error("Error during chaning aspects", e);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		this.muteText.setText("Mute");

		this.muteOn.setText("On");

		this.muteOff.setText("Off");
		// Both mute radios start unselected and disabled; updateComponents enables each one only
		// if a matching setMute function is offered.
		this.muteOff.setSelected(false);

		this.muteOn.setSelected(false);
		this.muteOn.setEnabled(false);

		this.muteOff.setEnabled(false);

		// The two radios are kept mutually exclusive by hand, because no ButtonGroup is used; the
		// selection flips before the device call, and a later Mute event sets it to the device's
		// real value.
		this.muteOn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				muteOff.setSelected(false);
				muteOn.setSelected(true);
				if (getDevice().tryEnsureAvailability()) {
					try {
						getDevice().getDevice().setMute("on");
					} catch (Projector.ProjectorException e) {
						LOGGER.error("Error during mute", e);
					} catch (IOException e) {
						LOGGER.error("Error during mute", e);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		this.muteOff.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				muteOn.setSelected(false);
				muteOff.setSelected(true);
				if (getDevice().tryEnsureAvailability()) {
					try {
						getDevice().getDevice().setMute("off");
					} catch (Projector.ProjectorException e) {
						LOGGER.error("Error during unmute", e);
					} catch (IOException e) {
						LOGGER.error("Error during unmute", e);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		// The power buttons only send the command; the light and power text change when the device
		// reports a Power state change.
		this.powerOn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				if (getDevice().tryEnsureAvailability()) {
					try {
						getDevice().getDevice().setPower("on");
					} catch (Projector.ProjectorException e) {
						LOGGER.error("Error during power on", e);
					} catch (IOException e) {
						LOGGER.error("Error during power on", e);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		this.powerOff.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				if (getDevice().tryEnsureAvailability()) {
					try {
						getDevice().getDevice().setPower("off");
					} catch (Projector.ProjectorException e) {
						LOGGER.error("Error during power off", e);
					} catch (IOException e) {
						LOGGER.error("Error during power off", e);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		// All command controls start disabled so nothing can be sent before updateComponents has
		// seen the applicable functions.
		this.muteOff.setEnabled(false);
		this.muteOn.setEnabled(false);
		this.powerOn.setEnabled(false);
		this.powerOff.setEnabled(false);

		// Basic tab: a left column with the power light and the input and aspect labels, and a
		// right column with the combos under a row of power text, mute radios and power buttons.
		GroupLayout basicPanelLayout = new GroupLayout(this.basicPanel);
		this.basicPanel.setLayout(basicPanelLayout);
		basicPanelLayout.setHorizontalGroup(basicPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				basicPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								basicPanelLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(this.powerStatePanel, -2, -1, -2)
										.addComponent(this.inputText)
										.addComponent(this.aspectText))
						.addGap(12, 12, 12)
						.addGroup(
								basicPanelLayout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(this.aspectValues, 0, 256, 32767)
										.addComponent(this.inputValues, 0, 256, 32767)
										.addGroup(
												basicPanelLayout
														.createSequentialGroup()
														.addGroup(
																basicPanelLayout
																		.createParallelGroup(
																				GroupLayout.Alignment.TRAILING,
																				false)
																		.addGroup(
																				GroupLayout.Alignment.LEADING,
																				basicPanelLayout
																						.createSequentialGroup()
																						.addComponent(
																								this.powerText)
																						.addPreferredGap(
																								LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(
																								this.powerValue,
																								-1,
																								-1, 32767))
																		.addGroup(
																				GroupLayout.Alignment.LEADING,
																				basicPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(this.muteOn)
																						.addGroup(
																								basicPanelLayout
																										.createSequentialGroup()
																										.addComponent(
																												this.muteText)
																										.addGap(18,
																												18,
																												18)
																										.addComponent(this.muteOff))))
														.addGap(18, 18, 18)
														.addComponent(this.powerOn)
														.addGap(18, 18, 18)
														.addComponent(this.powerOff)))
						.addContainerGap()));
		basicPanelLayout
				.setVerticalGroup(basicPanelLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								basicPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												basicPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																this.powerStatePanel,
																-2, -1, -2)
														.addGroup(
																basicPanelLayout
																		.createSequentialGroup()
																		.addGroup(
																				basicPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								this.powerText)
																						.addGroup(
																								basicPanelLayout
																										.createParallelGroup(
																												GroupLayout.Alignment.BASELINE)
																										.addComponent(
																												this.powerOn)
																										.addComponent(
																												this.powerOff))
																						.addComponent(
																								this.powerValue,
																								-2,
																								17,
																								-2))
																		.addGap(17,
																				17, 17)
																		.addGroup(
																				basicPanelLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								this.muteText)
																						.addComponent(
																								this.muteOff))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				this.muteOn)))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												basicPanelLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																basicPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				this.inputText)
																		.addGap(22,
																				22, 22)
																		.addComponent(
																				this.aspectText))
														.addComponent(
																this.inputValues,
																-2, -1, -2)
														.addGroup(
																basicPanelLayout
																		.createSequentialGroup()
																		.addGap(37,
																				37,
																				37)
																		.addComponent(
																				this.aspectValues,
																				-2,
																				-1, -2)))
										.addContainerGap(157, 32767)));

		this.functionTabbedPane.addTab("Basic", this.basicPanel);

		// The table model keeps no listeners, so the table picks up new rows only through
		// repaints.
		this.statesTable.setModel(new EditableTabelModel());
		this.statesTableScrollPane.setViewportView(this.statesTable);

		this.statesTableScrollPane.setBorder(BorderFactory
				.createTitledBorder("Properties"));

		// The function list reuses the combo model; its items are the UTF-8 S-expression strings
		// built in updateComponents.
		this.applicableFunctionList.setModel(new EditableComboBoxModel());
		this.applicableFunctionListScrollPane
				.setViewportView(this.applicableFunctionList);

		this.applicableFunctionListScrollPane.setBorder(BorderFactory
				.createTitledBorder("Applicable Functions"));
		// A double click runs the selected function: placeholders are filled by the user, the call
		// is invoked on the device, and the placeholders are put back afterwards.
		this.applicableFunctionList.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) {
					return;
				}
				InnerNode methodeCall = null;
				try {
					// A parse error leaves methodeCall null, so the click is ignored.
					methodeCall = (InnerNode) SExpressionParser
							.parseUTF8((String) ProjectorControlComponent.this.applicableFunctionList
									.getSelectedValue());
				} catch (TreeParserException e4) {
					;
				}
				if (methodeCall == null) {
					return;
				}

				// Remembers each placeholder subtree by index so it can be restored into
				// methodeCall after the call, whether it ran or was cancelled.
				HashMap<Integer, Tree> resetValues = new HashMap<Integer, Tree>();
				try {
					for (int i = 0; i < methodeCall.getNumberOfSubTrees(); i++) {
						// Subtree 0 is the method name, so in practice arguments start at index 1.
						// Example: for (setInput ?), index 1 matches, and the dialog asks for the
						// "1. argument".
						if (methodeCall.getSubTree(i).equals(Tree.fromObject("?"))) {
							resetValues.put(i, methodeCall.getSubTree(i));
							Tree newValue = null;
							// The dialog repeats until the text parses as an S-expression; a
							// headless or parse error is only logged, and the question is asked
							// again.
							while (newValue == null) {
								try {
									String answere = JOptionPane.showInputDialog(
											ProjectorControlComponent.this, "Please give the "
													+ i + ". argument as SExpression!", i
													+ ". Argument eingeben",
											JOptionPane.QUESTION_MESSAGE);
									if (answere == null) {
										// Cancel returns null; throwing here leaves the whole
										// argument loop and skips the invocation, and the outer
										// catch at the end only logs it.
										throw new ConfigurationException(
												"Projector GUI: The User has aborted the input procedure for new Arguments.");
									}
									newValue = SExpressionParser.parseUTF8(answere);
								} catch (HeadlessException e1) {
									LOGGER.error(
											"Error during asking to user fto complete the command",
											e1);
								} catch (TreeParserException e1) {
									LOGGER.error(
											"Error during asking to user fto complete the command",
											e1);
								}
							}
							methodeCall.setSubTree(i, newValue);
						}
					}
					// Invokes a copy of the completed call tree; methodeCall itself is reset by
					// the loop below.
					Tree executeMethodCall = methodeCall.copy(true);
					try {
						if (getDevice().tryEnsureAvailability()) {
							try {
								// SerializerHelper matches the call against deviceDescriptor and
								// runs it on the device; the availability is released even if the
								// invocation throws.
								SerializerHelper.invokeObjectMethod(getDevice().getDevice(),
										deviceDescriptor, executeMethodCall, classLoader,
										new Hashtable());
							} finally {
								getDevice().releaseAvailability();
							}
						}
					} catch (MethodInvocationException e2) {
						LOGGER.error("Error while invoking the command", e2);
					} catch (NoMatchingMethodFoundException e2) {
						LOGGER.error("Error while invoking the command", e2);
					}
				} catch (ConfigurationException e2) {
					LOGGER.info("User has aborded the command", e2);
				}
				// Puts the "?" placeholders back into the parsed tree; this runs after success,
				// failure or cancel.
				for (Integer pos : resetValues.keySet()) {
					methodeCall.setSubTree(pos, resetValues.get(pos));
				}
			}
		});

		this.pollText.setText("Pollingtime");

		this.pollAdjust.setText("set");

		// The poll field stays disabled until refresh has reached the device once.
		this.pollValue.setEnabled(false);

		this.pollAdjust.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Text that is not a long shows an error and returns before the device is touched;
				// a value equal to the current polling time is not sent. Example: text "5000"
				// while the device already polls at 5000 makes no call.
				long value = 0;
				try {
					value = Long.parseLong(ProjectorControlComponent.this.pollValue
							.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(ProjectorControlComponent.this,
							"The polltime must be a long-value",
							"NumberFormatException", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (getDevice().tryEnsureAvailability()) {
					try {
						if (value == getDevice().getDevice()
								.getPollingTime()) {
							return;
						}
						getDevice().getDevice().setPollingTime(value);
					} finally {
						getDevice().releaseAvailability();
					}
				}
			}
		});

		// Extended tab: the states table on top, the function list below it taking extra height,
		// and the polling row at the bottom.
		GroupLayout extendedPanelLayout = new GroupLayout(this.extendedPanel);
		this.extendedPanel.setLayout(extendedPanelLayout);
		extendedPanelLayout.setHorizontalGroup(extendedPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				extendedPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								extendedPanelLayout
										.createParallelGroup(
												GroupLayout.Alignment.TRAILING)
										.addComponent(
												this.applicableFunctionListScrollPane,
												GroupLayout.Alignment.LEADING, -1, 341,
												32767)
										.addComponent(this.statesTableScrollPane,
												GroupLayout.Alignment.LEADING, -1, 341,
												32767)
										.addGroup(
												GroupLayout.Alignment.LEADING,
												extendedPanelLayout
														.createSequentialGroup()
														.addComponent(this.pollText)
														.addGap(18, 18, 18)
														.addComponent(this.pollValue, -1, 169,
																32767)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(this.pollAdjust)))
						.addContainerGap()));
		extendedPanelLayout.setVerticalGroup(extendedPanelLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				extendedPanelLayout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(this.statesTableScrollPane, -2, 178, -2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.applicableFunctionListScrollPane, -1, 126,
								32767)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								extendedPanelLayout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(this.pollText)
										.addComponent(this.pollValue, -2, -1, -2)
										.addComponent(this.pollAdjust))
						.addContainerGap()));

		this.functionTabbedPane.addTab("Extended", this.extendedPanel);

		// The component itself holds only the tabbed pane, with container gaps on every side.
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.functionTabbedPane, -1, 369, 32767)
								.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.functionTabbedPane, -1, 402, 32767)
								.addContainerGap()));

		// Fills the controls right away if the device is available; otherwise they stay empty
		// until a connect event triggers refresh.
		refresh();
	}

	/**
	 * List model that holds the selection as an index into items; items is guarded by items_sync,
	 * and renew is the only way it is changed.
	 */
	private class EditableComboBoxModel extends AbstractListModel implements
			ComboBoxModel {

		private static final long serialVersionUID = -4979604368372020969L;
		/**
		 * -1 means nothing is selected.
		 */
		private int selectedIndex = -1;

		private ArrayList<Object> items;
		private Object items_sync = new Object();

		public EditableComboBoxModel() {
			this.items = new ArrayList<Object>();
		}

		/**
		 * Returns null when nothing is selected or when renew has shrunk the list below the stored
		 * index.
		 */
		public Object getSelectedItem() {
			if (this.selectedIndex == -1) {
				return null;
			}
			synchronized (this.items_sync) {
				if (this.selectedIndex < this.items.size()) {
					return this.items.get(this.selectedIndex);
				}
				return null;
			}
		}

		/**
		 * Selects the first item equal to anItem; null or an unknown item leaves the selection
		 * unchanged. No event is fired, so action listeners on the combo are not triggered.
		 */
		public void setSelectedItem(Object anItem) {
			synchronized (this.items_sync) {
				for (int i = 0; i < this.items.size(); i++) {
					if (this.items.get(i).equals(anItem)) {
						this.selectedIndex = i;
						return;
					}
				}
			}
		}

		public Object getElementAt(int index) {
			synchronized (this.items_sync) {
				return this.items.get(index);
			}
		}

		public int getSize() {
			return this.items.size();
		}

		/**
		 * Makes the items equal to objects as a set: survivors keep their order and new ones are
		 * appended. One change event covering the whole range is fired only if something changed.
		 * The selected index is not adjusted. Example: items [A,B,C] with index 2 (C), renewed
		 * with [C,D], become [C,D]; index 2 is then out of range, and getSelectedItem returns
		 * null.
		 */
		public void renew(ArrayList<?> objects) {
			boolean changed = false;
			synchronized (this.items_sync) {
				// Iterates a snapshot array because items is modified inside the loop.
				Object[] iterator = this.items.toArray();
				for (Object o : iterator) {
					if (!objects.contains(o)) {
						this.items.remove(o);
						changed = true;
					}
				}
				for (Object o : objects) {
					if (!this.items.contains(o)) {
						this.items.add(o);
						changed = true;
					}
				}
				if (changed) {
					fireContentsChanged(this, 0, this.items.size());
				}
			}
		}
	}

	/**
	 * Read-only two-column table over (state, value) pairs; the list is guarded by synchronizing
	 * on it.
	 */
	private class EditableTabelModel implements TableModel {

		private ArrayList<Pair<String, Object>> states;
		private Pair<String, String> header;

		public EditableTabelModel() {
			states = new ArrayList<Pair<String, Object>>();
			header = new Pair<String, String>("State", "Value");
		}

		/**
		 * Listeners are not stored, so row changes reach the view only through the repaint in
		 * renew.
		 */
		public void addTableModelListener(TableModelListener l) {
		}

		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0) {
				return String.class;
			}
			return Object.class;
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int columnIndex) {
			if (columnIndex == 0) {
				return header.getFirst();
			}
			return header.getSecond();
		}

		public int getRowCount() {
			synchronized (states) {
				return states.size();
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			synchronized (states) {
				if (columnIndex == 0) {
					return states.get(rowIndex).getFirst();
				}
				return states.get(rowIndex).getSecond();
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public void removeTableModelListener(TableModelListener l) {
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		}

		/**
		 * Brings the rows in line with tableContent in the same way as the combo model's renew,
		 * matching rows by Pair's equals; new rows go to the end, and the enclosing component is
		 * repainted afterwards.
		 */
		public void renew(ArrayList<Pair<String, Object>> tableContent) {
			synchronized (this.states) {
				Pair<String, Object>[] iterator = this.states
						.toArray(new Pair[tableContent.size()]);
				for (Pair<String, Object> o : iterator) {
					if (!tableContent.contains(o)) {
						this.states.remove(o);
					}
				}
				for (Pair<String, Object> o : tableContent) {
					if (!this.states.contains(o)) {
						this.states.add(o);
					}
				}
			}
			repaint();
		}
	}

	/**
	 * The language code "deu" returns the German title; any other code, including an unknown one,
	 * gets the English title.
	 */
	@Override
	public String getDisplayName(String s) {
		if (s.equals("deu")) {
			return "Kontrolle des Beamers";
		}
		return "Projector Control";
	}

	/**
	 * Builds a no-argument call tree named "get" plus the state name, for example "Power" gives a
	 * getPower call, and invokes it through the descriptor. A failed invocation yields "ERROR" and
	 * a null result yields "---", so the result is never null.
	 */
	private Object getNewValueFormDevice(String state) {
		Tree methodeCall = new InnerNode(new LeafNode("get" + state));
		Object o = "ERROR";
		try {
			o = SerializerHelper.invokeObjectMethod(getDevice().getDevice(),
					deviceDescriptor, methodeCall, classLoader,
					new Hashtable()).getObject();
		} catch (MethodInvocationException e) {
			e.printStackTrace();
		} catch (NoMatchingMethodFoundException e) {
			e.printStackTrace();
		}
		if (o == null) {
			o = "---";
		}
		return o;
	}

	/**
	 * Observer for the projector; notify only queues a Runnable with invokeLater, so widgets are
	 * touched on the Swing event thread whatever thread sends the event.
	 */
	private class ProjectorEventListener implements Observer<ProjectorEvent> {

		@Override
		public void notify(
				Observable<? extends ProjectorEvent> sender,
				final ProjectorEvent event, Filter filter) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					String[] changedStates = event.getChangedStateProperties();
					updateComponents(changedStates);
					applicableFunctions = getDevice().getDevice()
							.getApplicableFunctions();
					// The polling field is rewritten only when the user is not editing it and its
					// text differs from the device value, so typing is not overwritten.
					if (!(pollValue.isFocusOwner())
							&& !(pollValue.getText().equals(""
									+ getDevice().getDevice()
											.getPollingTime()))) {
						pollValue.setText(""
								+ getDevice().getDevice()
										.getPollingTime());
					}
					// Each changed state is read fresh from the device and stored for the table;
					// the four known states are also mirrored into their widgets. Each
					// getNewValueFormDevice call is a separate device invocation.
					if (changedStates != null) {
						for (String state : changedStates) {
							synchronized (additionalStates) {
								additionalStates.put(state, getNewValueFormDevice(state));
							}
							if (state.equals("Power")) {
								if (getNewValueFormDevice(state) != null) {
									powerValue
											.setText(getNewValueFormDevice(state).toString());
									// "on" lights green and "off" lights red; any other value,
									// including "ERROR" or "---", lights yellow.
									if (getNewValueFormDevice(state).equals("on")) {
										powerStatePanel.setPowerOn();
									} else if (getNewValueFormDevice(state).equals("off")) {
										powerStatePanel.setPowerOff();
									} else {
										powerStatePanel.setPowerIdle();
									}
								}
							} else if (state.equals("Mute")) {
								if (getNewValueFormDevice(state) != null) {
									// Mute values other than "on" or "off" clear both radios.
									if (getNewValueFormDevice(state).equals("on")) {
										muteOn.setSelected(true);
										muteOff.setSelected(false);
									} else if (getNewValueFormDevice(state).equals("off")) {
										muteOn.setSelected(false);
										muteOff.setSelected(true);
									} else {
										muteOn.setSelected(false);
										muteOff.setSelected(false);
									}
								}
							} else if (state.equals("Input")) {
								if (getNewValueFormDevice(state) != null) {
									// Setting the selection on the model fires no action event, so
									// the combo's listener does not send the value back to the
									// device.
									inputValues.getModel().setSelectedItem(
											getNewValueFormDevice(state));
								}
							} else if (state.equals("Aspect")) {
								if (getNewValueFormDevice(state) != null) {
									aspectValues.getModel().setSelectedItem(
											getNewValueFormDevice(state));
								}
							}
						}
					}
					// Rebuilds the table: stored states that Arrays.binarySearch cannot find in
					// allStates are dropped first. That search expects allStates in ascending
					// order. Every remaining stored state then becomes one row.
					ArrayList<Pair<String, Object>> tableContent = new ArrayList<Pair<String, Object>>();
					String[] allStates = getDevice().getDevice()
							.getStateProperties();
					synchronized (additionalStates) {
						String[] oldadditionalStates = additionalStates.keySet()
								.toArray(
										new String[additionalStates.keySet().size()]);
						for (String state : oldadditionalStates) {
							if (Arrays.binarySearch(allStates, state) < 0) {
								additionalStates.remove(state);
							}
						}
						oldadditionalStates = additionalStates.keySet().toArray(
								new String[additionalStates.keySet().size()]);
						for (String state : oldadditionalStates) {
							tableContent
									.add(new Pair<String, Object>(state,
											additionalStates.get(state)));
						}
					}
					((EditableTabelModel) statesTable.getModel())
							.renew(tableContent);
					repaint();
				}
			});
		}

	}

	/**
	 * Recomputes what the user may do from getApplicableFunctions: which buttons and radios are
	 * enabled, the input and aspect choices and the function list. A previous user selection is
	 * kept unless the event itself changed that state.
	 */
	private void updateComponents(String[] changedStates) {
		// The changed Inputs and Apsects must not remove the user selection
		boolean changedInput = false;
		boolean changedAspect = false;
		if (changedStates != null) {
			for (String state : changedStates) {
				if (state.equals("Input")) {
					changedInput = true;
				} else if (state.equals("Aspect")) {
					changedAspect = true;
				}
			}
		}
		// Everything is reset to disabled first, so a function that is no longer offered disables
		// its control.
		muteOn.setEnabled(false);
		muteOff.setEnabled(false);
		powerOn.setEnabled(false);
		powerOff.setEnabled(false);
		projectorCanBeTurnedOff = false;
		projectorCanBeTurnedOn = false;
		applicableFunctions = getDevice().getDevice()
				.getApplicableFunctions();

		ArrayList<String> inputs = new ArrayList<String>();
		ArrayList<String> aspects = new ArrayList<String>();
		ArrayList<String> applicableFunctionsStrings = new ArrayList<String>();
		for (Tree sexpr : applicableFunctions) {
			applicableFunctionsStrings
					.add(new String(SExpressionWriter.writeSExpression(sexpr), Charset
							.forName("UTF-8")));
		}
		// Subtree 0 must be a symbol naming the method and subtree 1, if present, a string
		// argument. Example: (setPower "on") enables powerOn and sets projectorCanBeTurnedOn. An
		// entry that fails to read is printed and skipped.
		for (Tree sexpre : applicableFunctions) {
			String first = "";
			String second = "";
			try {
				first = ((InnerNode) sexpre).getSubTree(0).getAsSymbol();
				if (((InnerNode) sexpre).getNumberOfSubTrees() > 1) {
					second = ((InnerNode) sexpre).getSubTree(1).getAsString();
				}
				if (first.equals("setAspect")) {
					aspects.add(second);
				} else if (first.equals("setInput")) {
					inputs.add(second);
				} else if (first.equals("setPower")) {
					if (second.equals("on")) {
						powerOn.setEnabled(true);
						projectorCanBeTurnedOn = true;
					} else if (second.equals("off")) {
						powerOff.setEnabled(true);
						projectorCanBeTurnedOff = true;
					}
				} else if (first.equals("setMute")) {
					if (second.equals("on")) {
						muteOn.setEnabled(true);
					} else if (second.equals("off")) {
						muteOff.setEnabled(true);
					}
				}
			} catch (DeserializableException e) {
				e.printStackTrace();
			}
		}
		// The selection is saved before renew because renew does not move the selected index when
		// items are removed or reordered; it is restored afterwards unless the Input state itself
		// changed.
		Object selected = inputValues.getSelectedItem();
		((EditableComboBoxModel) inputValues.getModel()).renew(inputs);
		if ((!changedInput) && (selected != null)
				&& !(selected.equals(inputValues.getSelectedItem()))) {
			inputValues.getModel().setSelectedItem(selected);
		}
		// The combo is usable exactly when at least one setInput value is offered.
		if (inputs.size() > 0) {
			inputValues.setEnabled(true);
		} else {
			inputValues.setEnabled(false);
		}

		// Same save, renew and restore steps for the aspect combo, guarded by changedAspect.
		selected = aspectValues.getSelectedItem();
		((EditableComboBoxModel) aspectValues.getModel()).renew(aspects);
		if ((!changedAspect) && (selected != null)
				&& !(selected.equals(aspectValues.getSelectedItem()))) {
			aspectValues.getModel().setSelectedItem(selected);
		}
		if (aspects.size() > 0) {
			if (!aspectValues.isEnabled()) {
				aspectValues.setEnabled(true);
			}
		} else {
			if (aspectValues.isEnabled()) {
				aspectValues.setEnabled(false);
			}
		}
		((EditableComboBoxModel) applicableFunctionList.getModel())
				.renew(applicableFunctionsStrings);
		repaint();
	}

	/**
	 * Traffic-light panel: state 0 lights green (on), 1 yellow (idle) and 2 red (off). It starts
	 * at idle, and clicks on red or green send power commands.
	 */
	private class PowerPanel extends JPanel {

		private static final long serialVersionUID = -6144382580265890487L;
		private int state;

		public PowerPanel() {
			super();
			this.state = 1;
			// 40 by 120 fits three 30-pixel circles stacked at y 5, 45 and 85 inside a 5-pixel
			// margin.
			setPreferredSize(new Dimension(40, 120));
			setBorder(BorderFactory.createLineBorder(Color.BLACK));
			addMouseListener(new MouseAdapter() {

				// Click geometry matches the drawn circles: centre x 20, centre y 20, 60 and 100,
				// radius 15. A click on the yellow light does nothing.
				private final double center_X = 20;
				private final double center_Y_red = 20;
				private final double center_Y_yellow = 60;
				private final double center_Y_green = 100;
				private final double radius = 15;

				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicks more than 15 pixels left or right of the centre column are ignored
					// before any distance is computed.
					if (Math.abs(e.getX() - center_X) > radius) {
						return;
					}
					// a click into the red light turns the projector off
					if (Math.sqrt(Math.pow(Math.abs(e.getY() - (center_Y_red)), 2)
							+ Math.pow(Math.abs(e.getX() - (center_X)), 2)) < radius) {
						// Uses the flag set by updateComponents, so a power command the device
						// does not offer only produces a warning.
						if (!(projectorCanBeTurnedOff)) {
							JOptionPane
									.showMessageDialog(ProjectorControlComponent.this,
											"The projector can not be turned off at the moment.",
											"Misusage of the GUI",
											JOptionPane.WARNING_MESSAGE);
							return;
						}
						if (getDevice().tryEnsureAvailability()) {
							try {
								getDevice().getDevice().setPower("off");
							} catch (Projector.ProjectorException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							} finally {
								getDevice().releaseAvailability();
							}
						}
						return;
					}
					// a click into the green light turns the projector on
					if (Math.sqrt(Math.pow(Math.abs(e.getY() - (center_Y_green)), 2)
							+ Math.pow(Math.abs(e.getX() - (center_X)), 2)) < radius) {
						if (!(projectorCanBeTurnedOn)) {
							JOptionPane.showMessageDialog(ProjectorControlComponent.this,
									"The projector can not be turned on at the moment.",
									"Misusage of the GUI", JOptionPane.WARNING_MESSAGE);
							return;
						}
						if (getDevice().tryEnsureAvailability()) {
							try {
								getDevice().getDevice().setPower("on");
							} catch (Projector.ProjectorException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							} finally {
								getDevice().releaseAvailability();
							}
						}
					}
				}
			});
			repaint();
		}

		public void setPowerOn() {
			this.state = 0;
			repaint();
		}

		public void setPowerIdle() {
			this.state = 1;
			repaint();
		}

		public void setPowerOff() {
			this.state = 2;
			repaint();
		}

		/**
		 * Draws all three outlines and then fills only the circle for the current state, inset by
		 * one pixel.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(Color.BLACK);
			g.drawOval(5, 5, 30, 30);
			g.drawOval(5, 45, 30, 30);
			g.drawOval(5, 85, 30, 30);
			if (this.state == 2) {
				g.setColor(Color.RED);
				g.fillOval(6, 6, 28, 28);
			}
			if (this.state == 1) {
				g.setColor(Color.YELLOW);
				g.fillOval(6, 46, 28, 28);
			}
			if (this.state == 0) {
				g.setColor(Color.GREEN);
				g.fillOval(6, 86, 28, 28);
			}
		}
	}

	/**
	 * Does nothing if the device cannot be reserved. Otherwise it subscribes the listener once per
	 * device instance and pushes a synthetic event that lists every state property, so all widgets
	 * load as if everything had changed. That event is handled later on the event thread, after
	 * the availability has been released.
	 */
	private void refresh() {
		if (!getDevice().tryEnsureAvailability()) {
			return;
		}
		try {
			if (projectorListener == null) {
				projectorListener = new ProjectorEventListener();
			}
			if (observedProjector != getDevice().getDevice()) {
				getDevice().getDevice().addObserver(projectorListener);
				observedProjector = getDevice().getDevice();
			}
			projectorListener.notify(
					getDevice().getDevice(),
					new ProjectorEvent(getDevice().getDevice()
							.getStateProperties(),
							ProjectorEvent.ProjectorEventType.ProjectorEvent, 0,
							getDevice().getDevice().getPower(),
							getDevice().getDevice().getMute(),
							getDevice().getDevice().getInput(),
							getDevice().getDevice().getAspect()), null);
			// Enables the polling field only after the device has been reached here.
			pollValue.setEnabled(true);
		} finally {
			getDevice().releaseAvailability();
		}
	}

	/**
	 * Only a ConnectionStatusEvent reporting a connection triggers refresh; a disconnect leaves
	 * the widgets as they are. Every event is also printed to standard output.
	 */
	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter) {
		System.out.println("CSE " + event);
		if (!(event instanceof ConnectionStatusEvent)) {
			return;
		}
		if (!((ConnectionStatusEvent) event).isConnected()) {
			return;
		}
		refresh();
	}

	@Override
	public void close() {
		// Clearing observedProjector lets a later refresh subscribe again to the same device.
		if (observedProjector != null) {
			observedProjector.removeObserver(projectorListener);
			observedProjector = null;
		}
	}
}
