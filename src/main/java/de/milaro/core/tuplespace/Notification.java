/*
 * Describes a request for notification about tuplespace operations: a Command saying which
 * operation (write, take or both) and an SExpression template giving which tuples. It serialises
 * to a two-element Struct of command then template, and the static deserialise method reads that
 * same layout back.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialisable.DeserialisationMethod;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

import java.util.Hashtable;

public class Notification implements Serialisable, Deserialisable {
	public enum Command {
		WRITE, TAKE, BOTH
	};

	private final Command command;
	private final SExpression template;

	/**
	 * A notification built from a template alone watches WRITE operations.
	 */
	public Notification(SExpression template) {
		this(Command.WRITE, template);
	}

	public Notification(Command command, SExpression template) {
		this.command = command;
		this.template = template;
	}
	
	public Command getCommand() {
		return command;
	}

	public SExpression getTemplate() {
		return template;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Notification)) {
			return false;
		}

		Notification other = (Notification) obj;

		// Two notifications are equal only when both the command and the template match.
		if (!(command.equals(other.command) && template.equals(other.template))) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		// Equal notifications have equal templates and commands, so they get equal hash codes, as
		// equals requires.
		return template.hashCode() + command.ordinal();
	}

	@Override
	public SExpression serialise() {
		return new Struct(new SExpression[] { 
				SExpression.fromObject(command), 
				SExpression.fromObject(template) 
				});
	}

	/**
	 * Rejects anything but a Struct of exactly two subexpressions before reading the fields.
	 */
	@DeserialisationMethod
	public static Notification deserialise(SExpression e, Hashtable<String, Object> idmap) throws Deserialiser.DeserialisableException {
		if (!(e instanceof Struct)) {
			throw new Deserialiser.DeserialisableException(e, "SExpression must be a Struct");
		}

		Struct exp = (Struct) e;

		if (exp.getNumberOfSubExpressions() != 2) {
			throw new Deserialiser.DeserialisableException(exp, "Struct must have 2 Subexpressions");
		}

		SExpression sub0 = exp.getSubExpression(0);

		// The first element is turned back into the enum through getAs, matching how serialise
		// wrote it with fromObject.
		Command command = (Command) sub0.getAs(Command.class);

		// The second element is kept as the template without converting it.
		return new Notification(command, exp.getSubExpression(1));
	}
}
