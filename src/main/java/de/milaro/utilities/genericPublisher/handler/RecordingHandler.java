/*
 * Records objects locally through one shared GPController and gives the recordings a Swing control
 * dialog and menu. When GenericPublisher runs "gui created", the static block queues a runnable on
 * the Swing event thread that builds the dialog, only then registers the handler for
 * TASK_RECORDING_CREATED, fills the list and adds a Recording menu. recording() wraps the context
 * object in a GPLocal recorder, registers and publishes it, adds it to the controller and runs
 * TASK_RECORDING_CREATED, whose handler refreshes the list. "get report data" hands the recorded
 * data back as a temporary zip file.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Pair;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.recording.local.genericpublisher.GPController;
import de.milaro.core.recording.local.genericpublisher.GPLocal;
import de.milaro.utilities.consoleWrapper.ConsoleWrapper;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.Handler;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Handler.HandlerCategory(name = "Recording")
@Handler.HandlerCategoryHelp("Records the current context object")
public class RecordingHandler {
	
	public static final String TASK_RECORDING_CREATED = "GPLocal recorder created";
	
	private static final Logger LOGGER = LogManager.getLogger(RecordingHandler.class);
	
	/**
	 * Shared by the dialog buttons, the menu items, the report task and recording(), so every
	 * recorder created here is started, stopped and exported together.
	 */
	public final static GPController controller = new GPController();
	
	/**
	 * Stays null until the "gui created" runnable has run initRecordingControl; nothing in this
	 * class reads it before then.
	 */
	private static JDialog recordingControl;
	
	private static JList recordingList;
	
	private static void initRecordingControl(){
				
		recordingControl = new JDialog(GUIHandler.consoleWrapper, "Recording Control");
		JPanel panel = new JPanel();
	
		JButton start = new JButton("Start");
		// Each button repaints the list after acting so the renderer asks the controller again and
		// recolours each entry.
		start.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				controller.start();
				recordingList.repaint();
			}
		});
		
		JButton stop = new JButton("Stop");
		stop.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				controller.stop();
				recordingList.repaint();
			}
		});
		
		JButton restart = new JButton("Restart");
		restart.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				controller.restart();
				recordingList.repaint();
			}
		});
		
		JButton data = new JButton("getData");
		data.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Checked first so the save dialog only opens when there is something to export.
				if (!controller.dataAvailable()){
					JOptionPane.showMessageDialog(recordingControl, "No data availlable yet.");
					return;
				}
				FileNameExtensionFilter fn = new FileNameExtensionFilter("zip File", "zip");
				JFileChooser ch = new JFileChooser();
				ch.setDialogType(JFileChooser.SAVE_DIALOG);
				ch.setFileFilter(fn);
				int ret = ch.showSaveDialog(recordingControl);

				// Data is written only when the user confirms; a cancelled dialog writes nothing.
				if (ret == JFileChooser.APPROVE_OPTION)
					controller.getData(ch.getSelectedFile());
			}
		});
	
		//init list
		recordingList = new JList();
		// Disabled so users cannot select entries; the list only shows each recorder's state.
		recordingList.setEnabled(false);
		recordingList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		recordingList.setLayoutOrientation(JList.VERTICAL);
		recordingList.setCellRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
				String text = (String)value;
				// Looks up the live state on every paint, which is why each start, stop or restart
				// is followed by a repaint.
				boolean isRecording = controller.isRecording(text);
				
				setIcon(null);
				setText(text);
				
				//selected
				if (isSelected){
					// The background is green while recording and red otherwise, whether selected
					// or not; only the foreground follows the selection.
					setBackground(isRecording?Color.GREEN:Color.RED);
					setForeground(list.getSelectionForeground());
				}
				else{
					setBackground(isRecording?Color.GREEN:Color.RED);
					setForeground(list.getForeground());
								
				}
				return this;
				
			}
		});
		
		//layout
		GroupLayout layout = new GroupLayout(panel);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addComponent(recordingList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
						.addComponent(start)
						.addComponent(stop)
						.addComponent(restart)
						.addComponent(data)));
		
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(recordingList)
				.addGroup(layout.createParallelGroup()
						.addComponent(start)
						.addComponent(stop)
						.addComponent(restart)
						.addComponent(data)));
		
		// Gives the four buttons one common width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{start,stop,data, restart});
		
		panel.setLayout(layout);
		
		recordingControl.add(panel);
		
		recordingControl.pack();
		
		recordingControl.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
	}
	
	
	private static void updateListData(){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				// Runs via invokeLater because TASK_RECORDING_CREATED can be run from any thread,
				// while Swing components must be changed on the event thread.
				recordingList.setListData(controller.getIDs().toArray());
				recordingControl.pack();
			}
		});
	}
	
	
	
	static {
		// Registered only inside the GUI runnable, after initRecordingControl, so updateListData
		// never meets a null list or dialog.
		TaskHandler listData = new TaskHandler(){
			@Override
			public Object run(String task, Object... args){
				updateListData();
				return null;
			}
		};
		
		//gui
		final Runnable guiR = new Runnable(){			
			@Override
			public void run(){
				ConsoleWrapper gui = GUIHandler.consoleWrapper;
				
				// Without a console window no dialog, menu or list handler is set up, and
				// recorders are still created but never listed.
				if (gui == null){
					return;
				}
				
				// Must come before the handler registration and the menu listeners below, since
				// all of them use recordingList and recordingControl.
				initRecordingControl();				
				
				GenericPublisher.registerTaskHandler(RecordingHandler.TASK_RECORDING_CREATED, listData);
				// Lists the recorders that exist already; done here, as a queued pack could reopen windows.
				recordingList.setListData(controller.getIDs().toArray());
				recordingControl.pack();
				
				//menu
				JMenuBar menuBar = gui.getJMenuBar();

				JMenu menu = new JMenu("Recording");

				JMenuItem control = new JMenuItem("control");
				JMenuItem start = new JMenuItem("start");
				JMenuItem stop = new JMenuItem("stop");
				JMenuItem restart = new JMenuItem("restart");

				
				control.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e){
						// Repainting before showing makes the colours match the controller's
						// current state.
						recordingList.repaint();
						recordingControl.setVisible(true);
					}
				});

				start.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e){
						controller.start();
						recordingList.repaint();
					}
				});

				stop.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e){
						controller.stop();
						recordingList.repaint();
					}
				});

				restart.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e){
						controller.restart();
						recordingList.repaint();
					}
				});

				menu.add(control);
				menu.add(start);
				menu.add(stop);
				menu.add(restart);

				menuBar.add(menu);

				gui.updateMenu();
				

			}
		};
		
		
		TaskHandler gui = new TaskHandler(){
			@Override
			public Object run(String task, Object... args){
				// Defers building the dialog and menu to the Swing event thread.
				SwingUtilities.invokeLater(guiR);
				return null;
			}
		};
				
		
		//report
		TaskHandler report = new TaskHandler(){
			@Override
			public Object run(String task, Object... args){
				// With no recorded data the task gives null instead of a file.
				if (!controller.dataAvailable())
					return null;
				
				File f;
				try{
					f = File.createTempFile("recording", ".zip");
					// The file outlives this call so the caller can read it, and is removed when
					// the JVM exits.
					f.deleteOnExit();
					RecordingHandler.controller.getData(f);
				}
				catch (IOException e){
					// On failure the error is logged and null is returned, as when no data exists.
					LOGGER.error("Could not create temporary recording file", e);
					return null;
				}
				
				// Pairs the fixed name "recording.zip" with the temporary file that holds the
				// data.
				return new Pair("recording.zip", f);
			}				
		};
		
		GenericPublisher.registerTaskHandler("gui created", gui);		
		GenericPublisher.registerTaskHandler("get report data", report);
		
	};
	
	
	//creates a new recorder for the context object without starting it
	@Handler.HandlerMethod(name = "recording")
	@Handler.HandlerHelp("Creates a local recording instance for this object.")
	public static void recording(@Handler.Context Object o) throws de.milaro.utilities.genericPublisher.Exception{
		// Creates the recorder without starting it.
		recording(o,false);
	}
	
	@Handler.HandlerMethod(name = "recording")
	@Handler.HandlerHelp("Creates a local recording instance for this object.")
	public static void recording(@Handler.Context Object o, @P("start") boolean start) throws de.milaro.utilities.genericPublisher.Exception{
		String id;
		synchronized(ObjectHandler.objects){
			// Finds the name under which the context object is registered; that name keys the
			// recorder and its description.
			id = ObjectHandler.objects.getRight(o);
		}
				
		//create local recorder for provided object
		GPLocal recording = new GPLocal(o,id);
		// Registers the recorder under the object's name plus "_Recording", so an object named
		// "arm" gets a recorder named "arm_Recording".
		ObjectHandler.object(id+"_Recording", recording);
		if (start)
			recording.start();
				
		List<String> hide = new ArrayList<String>();
		hide.add("user");
		// Sets the "hide" property of the recorder to a list holding "user".
		DevicePropertyHandler.property(recording, "hide", hide);
		
		//offers interface for interacting with recording
		POJOPHandler.publish(recording, 0, NetworkPublisher.ServerType.Socket, null, false);
		
		// The description carries only the object's id; it is handed to the controller together
		// with the recorder.
		PublishedDeviceDescription pdd = new PublishedDeviceDescription();
		pdd.setId(id);
		controller.addLocal(recording, pdd);
		
		// Runs after addLocal so the list refresh this triggers already finds the new recorder
		// among the controller's IDs.
		GenericPublisher.executeTask(TASK_RECORDING_CREATED, recording);
		
		ObjectHandler.object(id);
		
	}
	
	
	
}
