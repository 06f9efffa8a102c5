/*
 * Registers a GoalBasedInteractor for the context object under the object's id plus "_GBI" and
 * marks it hidden for "user". It publishes the interactor over a socket unless the port is
 * negative, then calls ObjectHandler.object with the object's own id.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.gbi.GoalBasedInteractor;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.utilities.optionparser.Handler.Context;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerCategoryHelp;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.util.ArrayList;
import java.util.List;

@HandlerCategory(name = "GoalBasedInteraction")
@HandlerCategoryHelp("creates GoalBasedInteractors for context object")
public class GoalBasedInteractionHandler {

	@HandlerMethod(name = "gbi")
	@HandlerHelp("Creates a local gbi instance for this object and publishes it via Socket interface")
	public static void gbi(@Context Object object, GoalBasedInteractor<?> gbi)
			throws Exception {
		// Port 0 is not negative, so this form always publishes.
		gbi(object, gbi, 0);
	}

	@HandlerMethod(name = "gbi")
	@HandlerHelp("Creates a local gbi instance for this object. If the specified port is -1, the object will not be published.")
	public static void gbi(@Context Object object, GoalBasedInteractor<?> gbi,
			int port) throws Exception {
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(object);
		}

		ObjectHandler.object(id + "_GBI", gbi);

		// hide gbi from user
		List<String> hide = new ArrayList<String>();
		hide.add("user");
		DevicePropertyHandler.property(gbi, "hide", hide);

		// Any negative port skips publishing, not only -1.
		if (port >= 0)
			POJOPHandler.publish(gbi, port, NetworkPublisher.ServerType.Socket, null, false);

		// Runs last, with the context object's own id rather than the "_GBI" one.
		ObjectHandler.object(id);
	}
}
