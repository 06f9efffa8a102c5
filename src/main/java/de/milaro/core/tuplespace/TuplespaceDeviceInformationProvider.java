/*
 * Answers device lookups from a tuplespace. Per-device attributes come from the inherited
 * key-value map under the name device-information, looked up by key paths such as (id,
 * display-name). Device class names and interfaces are read from raw tuples in the space. Each
 * lookup catches its own tuplespace, timeout or deserialisation errors, prints them and returns
 * null, so a null result can mean either an absent entry or a failed lookup.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.Position;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.util.DeviceInformationProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class TuplespaceDeviceInformationProvider extends TuplespaceInformationProvider implements DeviceInformationProvider {
	/**
	 * Passed to the superclass constructor, together with host and port, to choose which map this
	 * provider reads.
	 */
	private final static SExpression MAP_ID = new Atom("device-information");

	public TuplespaceDeviceInformationProvider(String host, int port) throws TuplespaceException {
		super(MAP_ID, host, port);
	}

	public String getDisplayName(SExpression id) {
		try {
			SExpression exp = map.getValue(new SExpression[] { id, new Atom("display-name") });

			// A value that is present but not an Atom is treated the same as a missing one.
			if (exp == null || exp.getType() != SExpression.Type.Atom) {
				return null;
			}

			return ((Atom) exp).getUTF8Data();
		} catch (TuplespaceException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

	public Position getPosition(SExpression id) {
		try {
			SExpression exp = map.getValue(new SExpression[] { id, new Atom("position") });

			if (exp == null) 
				return null;
			
			// The stored expression is converted to a Position. If that fails, the
			// DeserialisableException below is caught and null is returned.
			return (Position) exp.getAs(Position.class);
		} catch (TuplespaceException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (Deserialiser.DeserialisableException e) {
			e.printStackTrace();
		}

		return null;
	}

	public SExpression getLocalInstanceSExpression(SExpression id) {
		try {
			return map.getValue(new SExpression[] { id, new Atom("local-instance") });
		} catch (TuplespaceException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String[] getControlComponentClassNames() {
		try {
			// Collects every value stored under the single key control-component and keeps only
			// the Atoms, as UTF-8 strings. If the map returns no array this gives null, while an
			// array with no Atoms gives an empty array.
			SExpression[] exps = map.getAllValues(new SExpression[] { new Atom("control-component") });

			if (exps != null) {
				ArrayList<String> ret = new ArrayList<String>();
				for (SExpression exp : exps) {
					if (exp.getType() == SExpression.Type.Atom) {
						ret.add(((Atom) exp).getUTF8Data());
					}
				}

				return (String[]) ret.toArray(new String[ret.size()]);
			} else {
				return null;
			}
		} catch (TuplespaceException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String[] getRepresentationComponentClassNames() {
		try {
			// Same filtering as for control components, under the key representation-component.
			SExpression[] exps = map.getAllValues(new SExpression[] { new Atom("representation-component") });

			if (exps != null) {
				ArrayList<String> ret = new ArrayList<String>();
				for (SExpression exp : exps) {
					if (exp.getType() == SExpression.Type.Atom) {
						ret.add(((Atom) exp).getUTF8Data());
					}
				}

				return (String[]) ret.toArray(new String[ret.size()]);
			} else {
				return null;
			}
		} catch (TuplespaceException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getDeviceClassName(SExpression id) {
		SExpression exp;
		try {
			// Matches a tuple of the form (:device, ?, id), where the middle slot is a wildcard
			// holding the class name.
			exp = space.readIfExists(new Struct(new SExpression[] { new Atom(":device"), new Atom("?"), id }));
		} catch (TuplespaceException e) {
			System.err.println("ERROR while determining device class name:");
			e.printStackTrace();
			return null;
		}

		// Assumes any match is a Struct. A class-name slot that is not an Atom yields null.
		if (exp == null || ((Struct) exp).getSubExpression(1).getType() != SExpression.Type.Atom) {
			return null;
		}

		return ((Atom) ((Struct) exp).getSubExpression(1)).getUTF8Data();
	}

	public Class<?>[] getInterfaces(String deviceClassName) {
		ArrayList<SExpression> exps;
		try {
			// Gathers every (deviceClassName implements ?) tuple, and each third element names one
			// interface.
			exps = space.scan(new Struct(new SExpression[] {
					new Atom(deviceClassName), new Atom("implements"),
					new Atom("?") }));
		} catch (TuplespaceException e) {
			System.err.println("ERROR while determining device class interfaces:");
			e.printStackTrace();
			return null;
		}

		ArrayList<Class<?>> ret = new ArrayList<Class<?>>();
		for (SExpression exp : exps) {
			SExpression temp = ((Struct) exp).getSubExpression(2);

			if (temp.getType() != SExpression.Type.Atom) {
				continue;
			}

			String interfaceName = ((Atom) temp).getUTF8Data();
			try {
				// A name that cannot be loaded is logged and skipped, so the array can be shorter
				// than the match list. For example, two matching tuples where one class is missing
				// give a one-element array.
				ret.add(Class.forName(interfaceName));
			} catch (ClassNotFoundException e) {
				System.err.println("interface " + interfaceName + " found in tuplespace cannot be found in classpath");
			}
		}

		return (Class<?>[]) ret.toArray(new Class<?>[ret.size()]);
	}
}
