/*
 * Builds a Swing panel for a device with a "Methods" area, where a method is picked from a combo
 * box, its arguments are typed as S-expressions and it is invoked, and a "Properties" table that
 * holds the results of calling every getter. Every invocation, whether from a button or from
 * updateProperties, goes through callMethod. callMethod reserves the device, invokes the method
 * via SerializerHelper using either the given class descriptor or one from ClassDescriptorCache,
 * turns the return value into a tree and releases the device again. Results are written back as
 * UTF-8 S-expression text. Failures are shown as "#ERROR"/"#EXCEPTION" strings instead of being
 * thrown further.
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
import de.milaro.core.base.descriptor.ParameterDescriptor;
import de.milaro.core.base.exception.DeviceNotInitializedException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;
import de.milaro.core.gui.device.Device;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * default control panel listing the methods and properties of a {@link Device}
 */
public class DefaultControlComponentPanel extends JPanel {
	
	private final static Logger LOGGER = LogManager.getLogger(DefaultControlComponentPanel.class);
	
	/**
	 * checked exception whose message is shown as-is in the result field or property table; inside
	 * this class the simple name Error refers to this type, not java.lang.Error, so every "catch
	 * (Error ...)" here catches only this type.
	 */
	private static class Error extends Exception {
		/**
		 * creates {@link Error} with given message
		 * 
		 * @param message
		 */
		public Error(String message) {
			super(message);
		}
	}
	
	/**
	 * two-column model whose rows are appended as method name and result text pairs;
	 * updateProperties builds a fresh instance on every refresh instead of clearing an existing
	 * one.
	 */
	private static class PropertyListTableModel extends AbstractTableModel {
		private String[] columnNames = { "Method", "Result" };
		private ArrayList<String[]> data = new ArrayList<String[]>();
		
		/**
		 * creates new {@link PropertyListTableModel} object
		 */
		public PropertyListTableModel() {
		}
		
		/**
		 * adds property with given name and result
		 * 
		 * @param method
		 * @param result
		 */
		public void addProperty(String method, String result) {
			data.add(new String[] { method, result });
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		
		@Override
		public String getColumnName(int col) {
            return columnNames[col];
        }

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			return data.get(row)[col];
		}
    
		@Override
		public boolean isCellEditable(int row, int col) {
			if (col == 1) { return true; }
			
			return false;
		}
	}
	
	private JLabel methodLabel;
	private JComboBox methodComboBox;
	private JPanel methodPanel;
	private JButton methodCallButton;
	private JTextField methodCallTextField;
	private JLabel methodResultLabel;
	private JTextField methodResultTextField;
	
	private JTable propertyTable;
	
	private Device<?> device;
	/**
	 * may be null; callMethod then looks the descriptor up from the device object's class, and
	 * initGUI builds only the free-form call panel.
	 */
	private ClassDescriptor classDescriptor;
	private ClassLoader classLoader;
		

	/**
	 * create {@link DefaultControlComponentPanel} for given {@link Device}, {@link ClassDescriptor} and {@link ClassLoader}
	 * 
	 * @param classDescriptor
	 * @param device
	 * @param classLoader
	 */
	public DefaultControlComponentPanel(ClassDescriptor classDescriptor, Device<?> device, ClassLoader classLoader) {
		this.classDescriptor = classDescriptor;
		this.device = device;
		this.classLoader = classLoader;
		
		initGUI();
	}
	
	private Device<?> getDevice() {
		return device;
	}
	
	/**
	 * sends one call tree, e.g. (name arg1 arg2), to the wrapped device object and returns the
	 * result tree; an InvocationTargetException is rethrown unwrapped, and every other failure
	 * becomes an Error whose message the callers display.
	 */
	private Tree callMethod(Tree methodCall) throws Error, InvocationTargetException {
		// ensure availability of device
		if (!getDevice().tryEnsureAvailability()) { throw new Error("device not available!"); }
		
		Tree result;
		
		try {
			ClassDescriptor cd;
			if (classDescriptor != null) cd = classDescriptor;
			else cd = ClassDescriptorCache.getClassDescriptor(getDevice().getDevice().getClass());
					
			
			// a new empty map is passed on every call, so nothing is carried over from one
			// invocation to the next.
			MethodReturnValue mrv = SerializerHelper.invokeObjectMethod(getDevice().getDevice(), cd, methodCall, classLoader, new HashMap<String, Object>());
			result = mrv.toTree(true);
			
			// a void method yields a null tree, which is replaced by the leaf ":void" so the
			// writer always has something to print.
			if (result == null) {
				result = new LeafNode(":void");
			}
		} catch (MethodInvocationException e) {
			// an InvocationTargetException cause is passed up as-is so the callers can show or
			// inspect the device's own exception, e.g. updateProperties checks it for
			// DeviceNotInitializedException.
			if (e.getCause() != null && e.getCause() instanceof InvocationTargetException) {
				throw (InvocationTargetException) e.getCause();
			}
				e.printStackTrace();
				throw new Error("#ERROR: exception calling method");		
		} catch (NoMatchingMethodFoundException e) {
			e.printStackTrace();
			throw new Error("#ERROR: method not found");
		} finally {
			getDevice().releaseAvailability();
		}
		
		return result;
	}
	
	/**
	 * renders a type recursively for display: a parameterized type becomes its base class's simple
	 * name followed by its parameters in angle brackets, appended with no separator between them,
	 * and an array becomes its component type plus "[]", e.g. an array of List<X> gives
	 * "List<X>[]" where X is X's own rendering; any other type uses its toString.
	 */
	static String classToSimpleString(GClass c) {
		if (c instanceof GParameterized) {
			GParameterized clazz = (GParameterized) c;
			String result = clazz.getBaseClass().getSimpleName();
			
			GClass[] cs = clazz.getTypeParameters();
			if (cs.length > 0) {
				result += "<";
				
				for (GClass cl: cs) {
					result += classToSimpleString(cl);
				}
				result += ">";
			}
			
			return result;
		} else if (c instanceof GArray) {
			return classToSimpleString(((GArray) c).getComponentType()) + "[]";
		} else {
			return c.toString();
		}
	}
	
	/**
	 * builds a signature string such as "(move x:A ?:B):R", with A, B and R from
	 * classToSimpleString and "?" for a parameter without a name; these strings are the keys of
	 * the method panel map, so they decide the combo box order, and two methods with the same
	 * string would share one entry.
	 */
	static String methodSimpleString(MethodDescriptor md) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
		sb.append(md.getMethod().getName());
		for (int i=0; i<md.getParameterCount(); i++) {
			ParameterDescriptor pd = md.getParameterDescriptors().get(i);
			sb.append(" ");
			sb.append(pd.getName() != null ? pd.getName() : "?");
			sb.append(":" + classToSimpleString(pd.getGClass()));
		}
		sb.append("):");
		sb.append(classToSimpleString(md.getGClass()));
		
		return sb.toString();
	}
	
	private void initGUI() {
		{
			// layout for top panel
			GridBagLayout layout = new GridBagLayout();
			// row 0 (methods) keeps its preferred height, and row 1 (properties table) takes all
			// extra vertical space.
			layout.rowWeights = new double[] {0.0, 1.0};
			layout.rowHeights = new int[] {1, 1};
			layout.columnWeights = new double[] {1.0};
			layout.columnWidths = new int[] {1};
			
			setLayout(layout);
			
			Insets insets = new Insets(5, 5, 5, 5);
			
			JPanel methodsPanel = new JPanel();
			methodsPanel.setBorder(BorderFactory.createTitledBorder("Methods"));
			add(methodsPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
			
			JPanel fieldPanel = new JPanel();
			fieldPanel.setLayout(new BorderLayout());
			fieldPanel.setBorder(BorderFactory.createTitledBorder("Properties"));
			add(fieldPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
			
			// the table starts with an empty model and only gets rows once updateProperties swaps
			// in a filled one.
			propertyTable = new JTable(new PropertyListTableModel());
    		propertyTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
    		
			JScrollPane tableScrollPane = new JScrollPane(propertyTable);
			fieldPanel.add(tableScrollPane);
			
			{
				GridBagLayout methodsLayout = new GridBagLayout();
				methodsLayout.rowWeights = new double[] {0.0, 1.0, 0.0};
				methodsLayout.rowHeights = new int[] {1, 1, 1};
				methodsLayout.columnWeights = new double[] {0.0, 1.0};
				methodsLayout.columnWidths = new int[] {1, 1};
				
				methodsPanel.setLayout(methodsLayout);
				
				// sorted by key, so the combo box lists methods alphabetically and firstEntry
				// picks the panel shown at start; the empty key used by the free-form panel sorts
				// before any signature.
				TreeMap<String, JPanel> methodPanels = new TreeMap<String, JPanel>();
				
				// without a descriptor, or with one that lists no methods, a single text field
				// accepts a whole call written as an S-expression.
				if (classDescriptor == null || classDescriptor.getMethodDescriptors().isEmpty()) {
					JPanel callPanel = new JPanel();
					methodPanels.put("", callPanel);
					{
						GridBagLayout layout1 = new GridBagLayout();
						layout1.rowWeights = new double[] {1.0};
						layout1.rowHeights = new int[] {1};
						layout1.columnWeights = new double[] {0.0, 1.0};
						layout1.columnWidths = new int[] {1, 1};
						
						callPanel.setLayout(layout1);
						
						methodCallButton = new JButton("invoke");
						methodCallButton.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								try {
									// the whole text is parsed as one call tree, method name
									// first, and handed unchanged to callMethod.
									Tree methodCall = SExpressionParser.parseUTF8(methodCallTextField.getText());
									Tree result = callMethod(methodCall);
									
									byte[] b = SExpressionWriter.writeSExpression(result);
									// SExpressionWriter yields bytes that are decoded as UTF-8;
									// UTF-8 is always supported on the Java platform, so the
									// UnsupportedEncodingException branch is only there to satisfy
									// the checked exception.
									methodResultTextField.setText(new String(b, "UTF-8"));
								} catch (TreeParserException e1) {
									methodResultTextField.setText("#ERROR: could not parse S-Expression");
									e1.printStackTrace();
								} catch (Error e1) {
									methodResultTextField.setText(e1.getMessage());
								} catch (InvocationTargetException e1) {
									methodResultTextField.setText("#EXCEPTION: " + e1.getMessage());
								} catch (UnsupportedEncodingException e1) {
									methodResultTextField.setText("#EXCEPTION: " + e1.getMessage());
								}
							}
						});
						callPanel.add(methodCallButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
						
						methodCallTextField = new JTextField();
						callPanel.add(methodCallTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
					}
				}
				
				if (classDescriptor != null) {
					for (final MethodDescriptor md: classDescriptor.getMethodDescriptors()) {
						// getters are left out here because updateProperties calls them and shows
						// their values in the properties table.
						if (classDescriptor.getGetterMethodDescriptors().contains(md)) continue;
						
						JPanel mp = new JPanel();
						methodPanels.put(methodSimpleString(md), mp);
						{
							GridBagLayout methodLayout = new GridBagLayout();
							methodLayout.rowWeights = new double[] {0.5, 0.5};
							methodLayout.rowHeights = new int[] {1, 1};
							// column 0 holds the invoke button and columns 1..n hold one parameter
							// each; with no parameters column 0 takes all extra width, otherwise
							// the parameters share it equally, e.g. three parameters get 1/3 each.
							methodLayout.columnWeights = new double[md.getParameterCount() + 1];
							methodLayout.columnWidths = new int[md.getParameterCount() + 1];
							
							if (md.getParameterCount() == 0) {
								methodLayout.columnWeights[0] = 1.0;
							} else {
								methodLayout.columnWeights[0] = 0.0;
							}
							
							for (int i=1; i<methodLayout.columnWeights.length; i++) methodLayout.columnWeights[i] = 1.0 / md.getParameterCount();
							
							mp.setLayout(methodLayout);
							
							for (int i=0; i<md.getParameterCount(); i++) {
								ParameterDescriptor pd = md.getParameterDescriptors().get(i);
								
								String param = pd.getName() + ": " + classToSimpleString(pd.getGClass());
								
								JLabel paramLabel = new JLabel(param);
								paramLabel.setToolTipText(pd.getHelpText());
								
								mp.add(paramLabel, new GridBagConstraints(i + 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
							}
							
							// kept in a final array so the button's listener can read the fields
							// by parameter index at click time.
							final JTextField[] params = new JTextField[md.getParameterCount()];
							
							for (int i=0; i<md.getParameterCount(); i++) {
								final JTextField field = new JTextField();
								params[i] = field;
								
								mp.add(field, new GridBagConstraints(i + 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
							}
							
							JButton callButton = new JButton(md.getName());
							callButton.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									// builds the call tree (name p1 p2 ...) by parsing each field
									// on its own; the first field that fails to parse stops the
									// action before the device is touched.
									InnerNode methodCall = new InnerNode();
									methodCall.add(new LeafNode(md.getName()));
																		
									for (int i=0; i<md.getParameterCount(); i++) {
										try {
											Tree param = SExpressionParser.parseUTF8(params[i].getText());
											methodCall.add(param);
										} catch (TreeParserException e1) {
											// methodResultTextField is only assigned later in
											// initGUI, but listeners run after construction, so it
											// is set by the time this executes.
											methodResultTextField.setText("#ERROR: could not parse S-Expression of parameter " + md.getParameterDescriptors().get(i).getName());
											LOGGER.error(e1);
											
											return;
										}
									}
									
									
									try {
										Tree result = callMethod(methodCall);
										byte[] b = SExpressionWriter.writeSExpression(result);
										methodResultTextField.setText(new String(b, "UTF-8"));
									} catch (Error e1) {
										methodResultTextField.setText(e1.getMessage());
									} catch (InvocationTargetException e1) {
										methodResultTextField.setText("#EXCEPTION: " + e1.getMessage());
									} catch (UnsupportedEncodingException e1) {
										methodResultTextField.setText("#EXCEPTION: " + e1.getMessage());
									}
								}
							});
							// the button goes below the parameter labels in row 1, beside the
							// input fields.
							mp.add(callButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
						}
					}
				
					// the label and combo box are only added when a descriptor exists; without
					// one, the free-form panel is simply shown through firstEntry below.
					methodLabel = new JLabel("Method:");
					methodsPanel.add(methodLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
					
					// copies the keys in the map's sorted order, so combo box index i matches the
					// i-th entry of methodPanels.
					String[] methodNames = new String[methodPanels.size()];
					Iterator<String> it = methodPanels.keySet().iterator();
					int i=0;
					while (it.hasNext()) {
						methodNames[i] = it.next();
						i++;
					}
					
					methodComboBox = new JComboBox(methodNames);
					methodComboBox.setEditable(false);
					methodComboBox.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							String method = (String) methodComboBox.getSelectedItem();
							
							// swaps the single visible method panel; methodPanel is assigned after
							// this listener is created, but it is already set when the listener
							// runs, and revalidate on the outer panel makes the layout account for
							// the new panel's size.
							JPanel panel = methodPanels.get(method);
							if (panel != null) {
								methodPanel.removeAll();
								methodPanel.add(panel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
								
								DefaultControlComponentPanel.this.revalidate();
							}
						}
					});
					methodsPanel.add(methodComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
				}
				
					methodPanel = new JPanel();
					{
						GridBagLayout layout1 = new GridBagLayout();
						layout1.rowWeights = new double[]{1.0};
						layout1.rowHeights = new int[]{1};
						layout1.columnWeights = new double[] {1.0};
						layout1.columnWidths = new int[] {1};
						
						methodPanel.setLayout(layout1);
						
						// the map can be empty when the descriptor's methods are all getters; the
						// area then stays blank and the combo box has no entries.
						if (!methodPanels.isEmpty()) {
							methodPanel.add(methodPanels.firstEntry().getValue(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
						}
					}
				// spans both columns and sits in the weighted row 1, so the current method panel
				// gets the remaining space in the methods area.
				methodsPanel.add(methodPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
				
				methodResultLabel = new JLabel("Result: ");
				methodsPanel.add(methodResultLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
				
				methodResultTextField = new JTextField();
				methodResultTextField.setEditable(false);
				methodsPanel.add(methodResultTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
			}
		}
	}
	
	/**
	 * updates property list, creates method calls for all getter methods and show result is property list.
	 */
	public void updateProperties() {
		// calls every getter without arguments, one callMethod each, so the device is reserved and
		// released once per getter; a failing getter only fills its own row with an error text,
		// and the loop goes on with the rest.
		PropertyListTableModel properties = new PropertyListTableModel();
		
		if (classDescriptor != null) {
			for (MethodDescriptor md: classDescriptor.getGetterMethodDescriptors()) {
				InnerNode methodCall = new InnerNode(new LeafNode(md.getName()));
				
				try {
					Tree result = callMethod(methodCall);
					
					byte[] b = SExpressionWriter.writeSExpression(result);
					properties.addProperty(md.getName(), new String(b, "UTF-8"));
				} catch (Error e) {
					properties.addProperty(md.getName(), e.getMessage());
				} catch (InvocationTargetException e) {
					// an uninitialized device gets a short marker instead of the exception text;
					// for other failures the cause's message is preferred and the exception's own
					// message is used when there is no cause.
					if (e.getCause() instanceof DeviceNotInitializedException) {
						properties.addProperty(md.getName(), "#not initialized");
					} else {
						String msg = "#EXCEPTION: " + (e.getCause() == null ? e : e.getCause ()).getMessage();
						properties.addProperty(md.getName(), msg);
					}
				} catch (UnsupportedEncodingException e) {
					properties.addProperty(md.getName(), "#EXCEPTION: " + e.getMessage());
				}
			}
		}
		
		// setting the model replaces every row at once, and the table repaints from the new model.
		if (propertyTable != null) propertyTable.setModel(properties);
	}
}
