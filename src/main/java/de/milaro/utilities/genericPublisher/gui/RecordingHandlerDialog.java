/*
 * Shows a recording control component bound to RecordingHandler.controller. The component is
 * created once in a static initializer when the class loads, so every instance shares it, and init
 * only adds it to the panel.
 */
package de.milaro.utilities.genericPublisher.gui;

import de.milaro.core.gui.device.StaticDevice;
import de.milaro.core.recording.shared.RecordingControl;
import de.milaro.core.recording.shared.RecordingControlComponent;
import de.milaro.utilities.genericPublisher.GenericPublisherMain;
import de.milaro.utilities.genericPublisher.handler.RecordingHandler;
import de.milaro.utilities.optionparser.Handler;

public class RecordingHandlerDialog extends Handler.HandlerPanel {
	private static RecordingControlComponent controlPanel;
	
	static {
		// The controller is wrapped as a device named "Controller", and the component is
		// initialized with GenericPublisherMain's class loader.
		StaticDevice<RecordingControl> device = new StaticDevice<RecordingControl>(RecordingHandler.controller, "Controller");
		
		controlPanel = new RecordingControlComponent();
		controlPanel.initialize(device, GenericPublisherMain.class.getClassLoader());
	}
	
	@Override
	public void init(Handler handler) {
		add(controlPanel);
	}
	
	@Override
	public void deinit() {}
}
