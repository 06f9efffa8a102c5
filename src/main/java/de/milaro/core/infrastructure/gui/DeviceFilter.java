package de.milaro.core.infrastructure.gui;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.PropertyMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.RowFilter;

/**
 * DeviceFilter class filters devices shown in GUI. The pattern entered is
 * parsed: If it is a s-expression describing a PublishedDeviceDescription
 * then only matching devices are shown. If it is a valid Regex, only matches
 * concerning the regex are shown. Otherwise the entered string is searched in
 * the devices' fields and everything that contains the string is shown.
 */
class DeviceFilter extends RowFilter<DeviceTableModel, Integer> {
	/**
	 * At most one of the three patterns is set. With none set, the filter checks only the info
	 * keys and the hide flag.
	 */
	private PublishedDeviceDescription devicePattern = null;
	private Pattern regexPattern = null;
	private String stringPattern = null;
	private List<String> infoKeys;

	private boolean showHidden;

	// "?" stands for an unspecified value
	private static <T> T deAst(Tree e, Class<T> clazz) throws DeserializableException {
		// A "?" leaf leaves that field unspecified (null) in the pattern.
		if (new LeafNode("?").equals(e))
			return null;
		return e.getAs(clazz);
	}

	public DeviceFilter(String s, List<String> infoKeys, boolean showHidden) {
		this.showHidden = showHidden;

		if (infoKeys == null)
			infoKeys = new LinkedList<String>();
		this.infoKeys = infoKeys;

		if (s == null || s.isEmpty())
			return;

		// try to parse a deSerialized PublishedDeviceDescription from the
		// String given
		try {
			Tree e = SExpressionParser.parseUTF8(s);

			if (e instanceof InnerNode) {
				InnerNode p = (InnerNode) e;

				// Only a list of exactly six items, in the order id, device host, type, host,
				// port, properties, is read as a device. Any other shape falls through to the
				// regex step.
				if (p.getNumberOfSubTrees() == 6) {
					String id = deAst(p.getSubTree(0), String.class);
					String deviceHost = deAst(p.getSubTree(1), String.class);
					String type = deAst(p.getSubTree(2), String.class);
					String hostIP = deAst(p.getSubTree(3), String.class);
					InetAddress host = null;
					if (hostIP != null) {
						try {
							// An unresolvable host leaves the host unspecified rather than
							// rejecting the pattern.
							host = InetAddress.getByName(hostIP);
						} catch (UnknownHostException e1) {
							e1.printStackTrace();
						}
					}
					Integer Port = deAst(p.getSubTree(4), Integer.class);
					// An unspecified port is stored as -1.
					int port = Port == null ? -1 : Port.intValue();
					PropertyMap properties = deAst(p.getSubTree(5), PropertyMap.class);

					devicePattern = new PublishedDeviceDescription(id, (ClassDescriptor) null, deviceHost, type, host, port, properties);
					System.err.println(devicePattern);
				}
			}
		} catch (TreeParserException e) {
			// it is not a device, continue
		} catch (DeserializableException e1) {
			// it is not a device, continue
		}
		if (devicePattern != null) // OK, we are done!
			return;

		// try to parse it as regex
		try {
			// Almost any text compiles as a regex. Plain substring search is used only for invalid
			// syntax such as "a(".
			regexPattern = Pattern.compile(s);
		} catch (PatternSyntaxException e) { // that wasn't it either
		}
		if (regexPattern != null) // OK, we are done!
			return;

		// it is just a String
		stringPattern = s;
	}

	@Override
	public boolean include(Entry<? extends DeviceTableModel, ? extends Integer> entry) {
		// The identifier is the model row index, not the view row.
		PublishedDeviceDescription device = entry.getModel().getDevice((Integer) entry.getIdentifier());
		PropertyMap properties = device.getProperties();

		// test if device has the additional info fields that are required
		if (!properties.keySet().containsAll(infoKeys))
			return false;

		// skip devices hidden from users unless hidden devices are shown
		List<String> hideProp;
		try {
			// "hide" is read as a list of strings. A value that cannot be read that way counts as
			// absent.
			hideProp = properties.get("hide", new GParameterized(List.class, GClass.fromClass(String.class)));
		} catch (DeserializableException e1) {
			hideProp = null;
		}
		if (!showHidden && hideProp != null && hideProp.contains("user"))
			return false;

		if (devicePattern != null)
			return device.matches(devicePattern);

		if (regexPattern == null && stringPattern == null)
			return true;

		LinkedList<String> strings = new LinkedList<String>();
		strings.add(device.getID().toString());
		strings.add(device.getClazz().getType().toString());
		strings.add(device.getDeviceHost());
		strings.add(device.getType().toString());
		// InetAddress.toString gives "name/address", so an anchored regex like "^10\." is tested
		// against the name part.
		strings.add(device.getHost().toString());
		strings.add(Integer.toString(device.getPort()));

		if (regexPattern != null) {
			for (String s : strings)
				if (regexPattern.matcher(s).find())
					return true;
			return false;
		}

		// The substring search is case-sensitive, and properties are never searched.
		for (String s : strings)
			if (s.contains(stringPattern))
				return true;
		return false;
	}
}
