/*
 * Builds a Swing control panel for a video and audio matrix switcher and keeps it in step with the
 * device. initialize lays out four tabs and calls refresh. On the event thread, refresh claims the
 * device, reads mutes, names, ties, gains and lock mode, rebuilds every tab's widgets and
 * listeners, registers an ExtronEventListener and releases the device. Widget listeners send
 * commands wrapped in tryEnsureAvailability with releaseAvailability in a finally block, while
 * device events come back through the listener, which updates the shared tie, mute and spinner
 * state and repaints. paint draws the live and preset ties as curves between buttons, read from
 * the int arrays the listeners fill, and a ConnectionStatusEvent passed to notify rebuilds
 * everything through refresh.
 */
package de.milaro.devices.extron.gui;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.impl.event.SimpleMessageEvent;
import de.milaro.core.gui.interfaces.event.ComponentMessageEvent.MessageType;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.extron.Extron;
import de.milaro.devices.extron.Extron.PortType;
import de.milaro.devices.extron.ExtronEvent;
import de.milaro.devices.extron.ExtronImpl.ExtronException;
import de.milaro.devices.extron.ExtronMVX_VGA_A;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.CubicCurve2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Control panel for one Extron (ExtronMVX_VGA_A or ExtronMVX_VGA_44_48_84_88) with four tabs: live
 * ties, presets, audio levels and general status. Inputs, outputs and presets are numbered from 1,
 * and arrays are indexed by that number minus one. Names, output volumes and the temperature
 * exist only on the ExtronMVX_VGA_A; the other switcher's ports are shown by number.
 */
public class ExtronControlComponent  extends AbstractControlComponent<Extron> {

	/**
	 * Instance logger, used for debug traces of painting and device events and for warnings when
	 * binds or mutes cannot be reread after an event.
	 */
	private Logger LOGGER = LogManager.getLogger(ExtronControlComponent.class);
	
	private static final long serialVersionUID = 1300762690237069122L;

	/**
	 * Live-tab checkbox whose state is copied into the audio field; clearing it stops the blue
	 * curves and disables the audio mute boxes.
	 */
	private JCheckBox                   Audio;

    /**
     * Live-tab checkbox whose state is copied into the video field; clearing it stops the red
     * curves and disables the video mute boxes.
     */
    private JCheckBox                   Video;

    /**
     * The four tab contents. refresh empties each with removeAll and then either fills it again or
     * puts a single "not available" label in it when the device cannot be claimed.
     */
    private JPanel                      extronMainPanel;
    private JPanel                      extronPresetPanel;
    private JPanel 						extronAudioAdjustPanel;
    private JPanel						extronGeneralPanel;
    /**
     * Tab order matters: paint treats index 0 as the live ties, index 1 as the presets and any
     * index from 2 on as a tab without curves.
     */
    private JTabbedPane 				tabbedPane;

    /**
     * Live-tab input buttons, where index n-1 stands for input n; the right edge of that button is
     * the start point of every curve drawn for an output bound to n.
     */
    private JButton[]                   inputs;

    /**
     * Live-tab output buttons, index n-1 for output n. A left click binds the selected input to
     * that output, and the button's left edge is where the curves end.
     */
    private JButton[]                   outputs;

    /**
     * Per-output video mute checkboxes in the same order as outputs; a click sends the inverse of
     * the stored videoOutputMutes entry for that output.
     */
    private JCheckBox[]                   cbVideoOutputMute;

    /**
     * Per-output audio mute checkboxes in the same order as outputs; a click sends the inverse of
     * the stored audioOutputMutes entry for that output.
     */
    private JCheckBox[]                   cbAudioOutputMute;

    /**
     * Button that sends selectedInput to every output at once, as video, audio or both according
     * to the two live-tab toggles.
     */
    private JButton                     allOutputs;

    /**
     * Last known video mute state per output. It is read in refresh, flipped by successful
     * checkbox clicks and updated by OutputMuteChanged events, and the checkboxes are restored
     * from it when video is switched back on.
     */
    private boolean[]                   videoOutputMutes;

    /**
     * Last known audio mute state per output, kept the same way as videoOutputMutes and used to
     * restore the audio checkboxes.
     */
    private boolean[]                   audioOutputMutes;

    /**
     * Input labels. They are read from the device for ExtronMVX_VGA_A and otherwise filled as
     * "Input 1", "Input 2" and so on. refresh sets the field to null before claiming the device,
     * and paint draws nothing while it is null.
     */
    private String[]                    inputNames;

    /**
     * Output labels, built the same way as inputNames. Their length fixes the number of live
     * output buttons, mute boxes and output volume slots.
     */
    private String[]                    outputNames;

    /**
     * index is the output number minus one, value is the number of the input bound to that output.<br>
     * NOTE: 0 means no input is bound.
     */
    private int[]                       connectedInputsVideo;

    /**
     * index is the output number minus one, value is the number of the input bound to that output.<br>
     * NOTE: 0 means no input is bound.
     */
    private int[]                       connectedInputsAudio;

    /**
     * Mirrors the Audio checkbox. Together with video it picks PortType.BOTH, VIDEO or AUDIO for
     * bind commands, and it guards the blue curves. With both flags false, a bind click sends
     * nothing.
     */
    private boolean                     audio             = true;

    /**
     * Mirrors the Video checkbox. Together with audio it picks the port type of live binds, and it
     * guards the red curves in paint.
     */
    private boolean                     video             = true;

    /**
     * starts with 1 <br>
     * 0 is no input selected
     */
    private int                         selectedInput     = 0;

    /**
     * Preset-tab checkbox backing audioPreset; it only decides whether paint draws the blue preset
     * curves.
     */
    private JCheckBox                   AudioPreset;

    /**
     * Preset-tab checkbox backing videoPreset; it only decides whether paint draws the red preset
     * curves.
     */
    private JCheckBox                   VideoPreset;

    /**
     * Shows "MODIFIED" once a preset tie is edited locally and is cleared when a preset is loaded
     * through the combo. The save button does nothing unless exactly this text is shown.
     */
    private JLabel						modificationLabelPreset;
    /**
     * Combo of the 32 preset slots; the selected slot plus one is the preset number used by the
     * load, save and apply actions.
     */
    private JComboBox						selectionPreset;
    /**
     * Backing model of selectionPreset. It is also the lock object that the combo, save and apply
     * listeners hold while they turn the selection into a preset number.
     */
    private EditableComboBoxModel selectionModelPreset;
    /**
     * Text field holding the selected preset's name; the set button sends its content as that
     * preset's new name.
     */
    private JTextField					selectedNamePreset;
    /**
     * Enabled only when the device is an ExtronMVX_VGA_A, the type that offers setPresetName.
     */
    private JButton						selectedNameApplyPreset;
    /**
     * Writes the locally edited preset ties into the selected slot on the device.
     */
    private JButton						savePreset;
    /**
     * Recalls the selected preset on the device. The live arrays are reread when a PresetRecalled
     * event is handled, not by this button.
     */
    private JButton 					applyPreset;
    
    /**
     * Preset-tab input buttons, sized to the larger of the audio and video input counts, so they
     * can outnumber the live input buttons.
     */
    private JButton[]                   inputsPreset;

    /**
     * Preset-tab output buttons, sized to the larger of the audio and video output counts. Clicks
     * change only the local preset arrays, never the device.
     */
    private JButton[]                   outputsPreset;

    /**
     * Sets every output of the edited preset to selectedInputPreset.
     */
    private JButton                     allOutputsPreset;

    /**
     * index is the output number minus one, value is the number of the input bound to that output.<br>
     * NOTE: 0 means no input is bound.
     */
    private int[]                       connectedInputsVideoPreset;

    /**
     * index is the output number minus one, value is the number of the input bound to that output.<br>
     * NOTE: 0 means no input is bound.
     */
    private int[]                       connectedInputsAudioPreset;

    /**
     * Mirrors AudioPreset; it guards the blue curves of the preset tab.
     */
    private boolean                     audioPreset             = true;

    /**
     * Mirrors VideoPreset; it guards the red curves of the preset tab.
     */
    private boolean                     videoPreset             = true;

    /**
     * starts with 1 <br>
     * 0 is no input selected
     */
    private int                         selectedInputPreset     = 0;

    
    /**
     * Per-spinner count of gain changes made from this panel, consumed by the gain events in
     * ExtronEventListener.
     */
    private int[] audioInputVolumeAdjustIgnoreEvent;
    /**
     * Gain spinners, index n-1 for input n, with range -18 to 24 in steps of 1; each change sends
     * setAudioInputGain for that input.
     */
    private JSpinner[] audioInputVolumeAdjust;
    /**
     * Row labels beside the gain spinners, numbered from 1.
     */
    private JLabel[] audioInputVolumeAdjustText;
    
    /**
     * Same counting scheme as audioInputVolumeAdjustIgnoreEvent, applied to the output volume
     * spinners and OutputVolumeChanged events.
     */
    private int[] audioOutputVolumeAdjustIgnoreEvent;
    /**
     * Output volume spinners, 0.0 to 1.0 in steps of 0.05. They are created only for
     * ExtronMVX_VGA_A, so on other devices the array slots stay null.
     */
    private JSpinner[] audioOutputVolumeAdjust;
    /**
     * Row labels beside the output volume spinners, created under the same condition.
     */
    private JLabel[] audioOutputVolumeAdjustText;
    
    /**
     * Shows the firmware version, which is read once in refresh.
     */
    private JLabel firmwareVersion;
    /**
     * Shows the device temperature, or "-" when the device is not an ExtronMVX_VGA_A.
     * temperaturTimer rewrites it once a minute.
     */
    private JLabel coreTemperatur;
    
    /**
     * Checked when the device lock mode is 1. Toggling it writes lock mode 1 or 0 and sets both
     * lock boxes to match.
     */
    private JCheckBox lockmodeBasics;
    /**
     * Checked for any nonzero lock mode. Checking it alone writes lock mode 2; clearing it writes
     * 0 and clears both boxes.
     */
    private JCheckBox lockmodeAdvanced;
    
    /**
     * Daemon timer for temperature polling. refresh cancels and drops the previous timer before
     * building a new one, so a rebuild does not leave an earlier poller running.
     */
    private Timer temperaturTimer;
    
    /**
     * Creates the component only. Widgets are built later by initialize and refresh.
     */
    public ExtronControlComponent() {
       
        super(100, Extron.class, "Extroncontrol");
          }

    /* (non-Javadoc)
	 * @see de.milaro.core.gui.impl.AbstractControlComponent#initialize()
	 */
	@Override
	public void initialize() {
        // Builds just the tab frame; the tab contents are filled later by refresh on the event
        // thread.
        tabbedPane = new JTabbedPane();

        extronMainPanel = new JPanel();
    
        extronAudioAdjustPanel = new JPanel();
        
        extronPresetPanel = new JPanel();
        
        extronGeneralPanel = new JPanel();
    
        // The indices set here (0 live, 1 presets, 2 audio, 3 general) are the values paint tests
        // with getSelectedIndex.
        tabbedPane.addTab("Verschaltung", extronMainPanel);

        tabbedPane.addTab("Presets", extronPresetPanel);
        
        tabbedPane.addTab("Audio Adjust", extronAudioAdjustPanel);
        
        tabbedPane.addTab("General", extronGeneralPanel);
        
        // A GroupLayout with a single component makes the tabbed pane fill this component in both
        // directions.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // A preferred width of 424 with an unbounded maximum lets the pane grow with the
        // component.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
        );

        // A preferred height of 440 with an unbounded maximum lets the pane grow vertically in the
        // same way.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
        );
        // refresh is queued with invokeLater, so the tabs are still empty when initialize returns
        // and are filled on a later event-thread turn.
        refresh();
	}

	/**
	 * One slot of the preset combo, shown by its name. It equals only itself, so presets that
	 * share a name stay apart when one of them is selected.
	 */
	private static class PresetEntry {
		/**
		 * Display text of the slot. It is never null, because renewName turns a null name into an
		 * empty string.
		 */
		private final String name;

		PresetEntry(String name) {
			this.name = name;
		}

		/**
		 * The combo renders each entry with this text.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Fixed list of 32 preset entries. Unnamed slots show "" rather than null, and getIndexOf
	 * finds the slot of the entry it is given.
	 */
	private class EditableComboBoxModel extends DefaultComboBoxModel {
		
		/**
		 * Fixed slot count. refresh asks the device for the names of presets 1 to 32, so slot i
		 * holds preset i+1.
		 */
		private static final int NUMBEROFPRESETS = 32;
		private static final long serialVersionUID = -4979604368372020969L;
		/**
		 * Own slot storage. The element list of the base DefaultComboBoxModel stays empty, while
		 * its selected item is still what getSelectedItem returns.
		 */
		private PresetEntry[] items;
		/**
		 * Lock taken only by getElementAt; the other members read items without it.
		 */
		private Object items_sync = new Object();
		
		/**
		 * Starts with 32 entries with empty names, so getElementAt never returns null for an index
		 * from 0 to 31.
		 */
		public EditableComboBoxModel() {
			items = new PresetEntry[NUMBEROFPRESETS];
			for (int i = 0; i < items.length; i++) {
				this.items[i] = new PresetEntry("");
			}
		}
		
		@Override
		public Object getElementAt(int index) {
			synchronized (items_sync) {
				return items[index];
			}
		}
		@Override
		public int getSize() {
			// Always 32, whatever names have been loaded.
			return NUMBEROFPRESETS;
		}
		/**
		 * Matches with equals, which PresetEntry inherits from Object, so only the exact entry
		 * instance is found. Example: after renewName(3, ...) replaces slot 3, a reference to the
		 * old slot-3 entry gives -1.
		 */
		@Override
		public int getIndexOf(Object anObject) {
			for (int i = 0; i < NUMBEROFPRESETS; i++) {
				if (this.items[i].equals(anObject)) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Replaces the slot's entry with a new object rather than changing its text, then tells
		 * listeners that all 32 rows changed so the combo redraws them. A selection that still
		 * holds the old entry no longer matches any slot afterwards.
		 */
		void renewName(int i, String s) {
			this.items[i] = new PresetEntry(s == null ? "" : s);
			this.fireContentsChanged(this, 0, getSize()-1);
		}
	}
	/**
	 * Paints the children first, then draws the ties on top of them in this component's
	 * coordinates, adding the tab panel's offset to each button position. Each tie is a cubic
	 * curve from the right edge of an input button to the left edge of an output button: video in
	 * red at one third of the button height and audio in blue at two thirds, so both stay visible
	 * on the same pair.
	 */
	@Override
    public void paint(Graphics g) {
        super.paint(g);
        // Tabs 2 and 3 show no ties.
        if (tabbedPane.getSelectedIndex() >= 2)
        {
        	return;
        }
        else if (inputNames == null) {
            // inputNames is null while refresh is rebuilding or after the device could not be
            // claimed, so there are no buttons to draw against.
            return;
        }
        
        Graphics2D g2D = (Graphics2D) g;
        if (tabbedPane.getSelectedIndex() == 0) {
            // The live buttons or tie arrays have not been built yet.
            if (outputs == null || outputs[0] == null || connectedInputsAudio == null) {
                return;
            }
            // Horizontal gap between the first input's right edge and the first output's left
            // edge, taken as the same for every row. Example: an input at x 10 with width 80 and
            // an output at x 200 give 110, so both control points sit 36 pixels into the gap from
            // each side (110 / 3 in integer math), which bends the curve into an S.
            int distance = outputs[0].getX() - (inputs[0].getX() + inputs[0].getWidth());
            if (video) {
            	LOGGER.debug("Paint the current video connection of the extron, which is: " + Tree.fromObject(connectedInputsVideo));
                g2D.setColor(Color.red);
                // i is the output number, and connectedInputsVideo[i - 1] is the input number
                // bound to it, whose button is inputs[that - 1]. An entry of 0 means unbound and
                // draws nothing.
                for (int i = 1; i <= connectedInputsVideo.length; i++) {
                    if (connectedInputsVideo[i - 1] != 0)
                        g2D.draw(new CubicCurve2D.Double(

                        extronMainPanel.getX() + inputs[connectedInputsVideo[i - 1] - 1].getX()
                                + inputs[connectedInputsVideo[i - 1] - 1].getWidth(), extronMainPanel.getY()
                                + inputs[connectedInputsVideo[i - 1] - 1].getY()
                                + inputs[connectedInputsVideo[i - 1] - 1].getHeight() / 3,

                        extronMainPanel.getX() + inputs[connectedInputsVideo[i - 1] - 1].getX()
                                + inputs[connectedInputsVideo[i - 1] - 1].getWidth() + distance / 3, extronMainPanel
                                .getY()
                                + inputs[connectedInputsVideo[i - 1] - 1].getY()
                                + inputs[connectedInputsVideo[i - 1] - 1].getHeight() / 3,

                        extronMainPanel.getX() + outputs[i - 1].getX() - distance / 3, extronMainPanel.getY()
                                + outputs[i - 1].getY() + outputs[i - 1].getHeight() / 3, extronMainPanel.getX()
                                + outputs[i - 1].getX(), extronMainPanel.getY() + outputs[i - 1].getY()
                                + outputs[i - 1].getHeight() / 3));
                }
            }
            // The audio curve follows the same path as the video curve, but at two thirds of each
            // button's height.
            if (audio) {
                g2D.setColor(Color.blue);
            	LOGGER.debug("Paint the current audio connection of the extron, which is: " + Tree.fromObject(connectedInputsAudio));
                // Uses the same indexing as the video loop: output i, bound input
                // connectedInputsAudio[i - 1], and 0 is skipped.
                for (int i = 1; i <= connectedInputsAudio.length; i++) {
                    if (connectedInputsAudio[i - 1] != 0)
                        g2D.draw(new CubicCurve2D.Double(

                        extronMainPanel.getX() + inputs[connectedInputsAudio[i - 1] - 1].getX()
                                + inputs[connectedInputsAudio[i - 1] - 1].getWidth(), extronMainPanel.getY()
                                + inputs[connectedInputsAudio[i - 1] - 1].getY()
                                + inputs[connectedInputsAudio[i - 1] - 1].getHeight() * 2 / 3,

                        extronMainPanel.getX() + inputs[connectedInputsAudio[i - 1] - 1].getX()
                                + inputs[connectedInputsAudio[i - 1] - 1].getWidth() + distance / 3, extronMainPanel
                                .getY()
                                + inputs[connectedInputsAudio[i - 1] - 1].getY()
                                + inputs[connectedInputsAudio[i - 1] - 1].getHeight() * 2 / 3,

                        extronMainPanel.getX() + outputs[i - 1].getX() - distance / 3, extronMainPanel.getY()
                                + outputs[i - 1].getY() + outputs[i - 1].getHeight() * 2 / 3, extronMainPanel.getX()
                                + outputs[i - 1].getX(), extronMainPanel.getY() + outputs[i - 1].getY()
                                + outputs[i - 1].getHeight() * 2 / 3));
                }
            } 
        }
        else {
            // Preset tab: the same drawing, using the preset arrays and buttons and the preset
            // panel's offset.
            if (outputsPreset == null || outputsPreset[0] == null || connectedInputsAudioPreset == null) {
                return;
            }
            // The gap is measured on the preset tab's own buttons, because its columns are laid
            // out separately from the live tab.
            int distance = outputsPreset[0].getX() - (inputsPreset[0].getX() + inputsPreset[0].getWidth());
            // Guarded by videoPreset from the preset tab's checkbox, not by the live-tab flag.
            if (videoPreset) {
                g2D.setColor(Color.red);
                for (int i = 1; i <= connectedInputsVideoPreset.length; i++) {
                    if (connectedInputsVideoPreset[i - 1] != 0)
                        g2D.draw(new CubicCurve2D.Double(

                        extronPresetPanel.getX()
                                + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getX()
                                + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getWidth(),
                                extronPresetPanel.getY()
                                + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getY()
                                + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getHeight() / 3,

                        extronPresetPanel.getX()
                                + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getX()
                                + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getWidth() + distance / 3,
                                extronPresetPanel.getY()
                                        + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getY()
                                        + inputsPreset[connectedInputsVideoPreset[i - 1] - 1].getHeight() / 3,

                        extronPresetPanel.getX() + outputsPreset[i - 1].getX() - distance / 3, extronPresetPanel.getY()
                                + outputsPreset[i - 1].getY() + outputsPreset[i - 1].getHeight() / 3, extronPresetPanel.getX()
                                + outputsPreset[i - 1].getX(), extronPresetPanel.getY() + outputsPreset[i - 1].getY()
                                + outputsPreset[i - 1].getHeight() / 3));
                }
            }
            // Guarded by audioPreset; the audio curves again sit at two thirds of the button
            // height.
            if (audioPreset) {
                g2D.setColor(Color.blue);

                for (int i = 1; i <= connectedInputsAudioPreset.length; i++) {
                    if (connectedInputsAudioPreset[i - 1] != 0)
                        g2D.draw(new CubicCurve2D.Double(

                        extronPresetPanel.getX()
                                + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getX()
                                + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getWidth(),
                                extronPresetPanel.getY()
                                        + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getY()
                                        + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getHeight() * 2 / 3,

                        extronPresetPanel.getX()
                                + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getX()
                                + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getWidth() + distance / 3,
                                extronPresetPanel.getY()
                                        + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getY()
                                        + inputsPreset[connectedInputsAudioPreset[i - 1] - 1].getHeight() * 2 / 3,

                        extronPresetPanel.getX() + outputsPreset[i - 1].getX() - distance / 3, extronPresetPanel.getY()
                                + outputsPreset[i - 1].getY() + outputsPreset[i - 1].getHeight() * 2 / 3, extronPresetPanel.getX()
                                + outputsPreset[i - 1].getX(), extronPresetPanel.getY() + outputsPreset[i - 1].getY()
                                + outputsPreset[i - 1].getHeight() * 2 / 3));
                }
            }
        }
    }

    /**
     * Receives device events on whatever thread reports them and handles each one on the Swing
     * event thread. There it claims the device with ensureAvailability, updates the shared tie,
     * mute or spinner state, releases the device and repaints.
     */
    private class ExtronEventListener implements Observer<ExtronEvent> {
    
		@Override
		public void notify(Observable<? extends ExtronEvent> sender,
				final ExtronEvent event,
				Filter filter) {
			// Handing the work to the event thread keeps these updates on the same thread as the
			// widget listeners and paint, which read the same arrays.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					LOGGER.debug("Received event of type " + event.getEventType() + "from extron ");
					// Blocking claim of the device, released after the switch at the end of run.
					getDevice().ensureAvailability();
					LOGGER.debug("Extron is now available");
					switch (event.getEventType()) {
					case OutputBindChanged:
						// Port 0 means the event names no single output, so the whole bind table
						// of each affected type is reread from the device. If the read fails, the
						// old array is kept and only a warning is logged.
						if (event.getPort() == 0) {
							if (event.getPortType() == Extron.PortType.BOTH || event.getPortType() == Extron.PortType.VIDEO) {
								try {
									connectedInputsVideo = getDevice().getDevice().getOutputBinds(PortType.VIDEO);
								} catch (ExtronException e) {
									LOGGER.warn("Could not retrieve current bind-state of the extron",e);
								}
							}
							if (event.getPortType() == Extron.PortType.BOTH || event.getPortType() == Extron.PortType.AUDIO) {
								try {
									connectedInputsAudio = getDevice().getDevice().getOutputBinds(PortType.AUDIO);
								} catch (ExtronException e) {
									LOGGER.warn("Could not retrieve current bind-state of the extron",e);
								}
							}
							LOGGER.debug("Changed outputbind, unknown port");
						} else {
							// Port n stores the event's new value as the input number in entry
							// n-1; PortType.BOTH updates both arrays.
							if (event.getPortType() == Extron.PortType.BOTH || event.getPortType() == Extron.PortType.VIDEO) {
								connectedInputsVideo[event.getPort() - 1] = event.getNewValue().intValue();
							}
							if (event.getPortType() == Extron.PortType.BOTH || event.getPortType() == Extron.PortType.AUDIO) {
								connectedInputsAudio[event.getPort() - 1] = event.getNewValue().intValue();
							}
							LOGGER.debug("Changed outputbind, port " + event.getPort());
						}
						break;
					case OutputMuteChanged:
						// A new value of 1 means muted; any other value counts as unmuted.
						boolean muted = event.getNewValue().intValue() == 1 ? true : false;
						if (event.getPortType() == Extron.PortType.VIDEO || event.getPortType() == Extron.PortType.BOTH) {
							// Port 0: reread every output's video mute state and push it into the
							// checkboxes and tooltips.
							if (event.getPort() == 0) {
								try {
									videoOutputMutes = getDevice().getDevice().getOutputMutes(PortType.VIDEO);
								} catch (ExtronException e) {
									LOGGER.warn("Could not retrieve current mute-state of the extron",e);
								}
								for (int i = 0; i < cbVideoOutputMute.length; i++) {
									cbVideoOutputMute[i].setToolTipText(videoOutputMutes[i] ? "muted" : "active");
									cbVideoOutputMute[i].setSelected(videoOutputMutes[i]);
								}
							} else {
								// A single output: update its checkbox, its tooltip and the stored
								// state.
								cbVideoOutputMute[event.getPort() - 1].setToolTipText(muted ? "muted" : "active");
								cbVideoOutputMute[event.getPort() - 1].setSelected(muted);
								videoOutputMutes[event.getPort() - 1] = muted;
							}
						}
						if (event.getPortType() == Extron.PortType.AUDIO || event.getPortType() == Extron.PortType.BOTH) {
							// Port 0 for audio rereads the whole audio mute table in the same way
							// as for video.
							if (event.getPort() == 0) {
								try {
									audioOutputMutes = getDevice().getDevice().getOutputMutes(PortType.AUDIO);
								} catch (ExtronException e) {
									LOGGER.warn("Could not retrieve current mute-state of the extron",e);
								}
								for (int i = 0; i < cbAudioOutputMute.length; i++) {
									cbAudioOutputMute[i].setToolTipText(audioOutputMutes[i] ? "muted" : "active");
									cbAudioOutputMute[i].setSelected(audioOutputMutes[i]);
								}
							} else {
								cbAudioOutputMute[event.getPort() - 1].setToolTipText(muted ? "muted" : "active");
								cbAudioOutputMute[event.getPort() - 1].setSelected(muted);
								audioOutputMutes[event.getPort() - 1] = muted;
							}
						}
						break;
					// After a recall, each output's live video and audio bind is reread, one
					// output at a time.
					case PresetRecalled:
						if (!getDevice().tryEnsureAvailability()) {
							fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
							// Leaves the switch, so the availability taken above is still released.
							break;
						}
						try {
							Extron extron = getDevice().getDevice();
							// The loops run to the device's output count for each type, which must
							// not exceed the array lengths set in refresh.
							for(int i = 1; i <= extron.getNumberOfOutputs(PortType.VIDEO); i++)
							{
								connectedInputsVideo[i - 1] = extron.getOutputBind(i, PortType.VIDEO);
							}
							for(int i = 1; i <= extron.getNumberOfOutputs(PortType.AUDIO); i++)
							{
								connectedInputsAudio[i - 1] = extron.getOutputBind(i, PortType.AUDIO);
							}
						} catch (ExtronException e) {
							e.printStackTrace();
						} finally {
							getDevice().releaseAvailability();
						}
						break;
					// The event's port is used as the preset number whose ties replace the preset
					// arrays, overwriting any local edits shown on the preset tab.
					case PresetChanged:
						if (!getDevice().tryEnsureAvailability()) {
							fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
							// Leaves the switch, so the availability taken above is still released.
							break;
						}
						try {
							Extron extron = getDevice().getDevice();
							connectedInputsVideoPreset = extron.getPresetTies(event.getPort(), PortType.VIDEO);
							connectedInputsAudioPreset = extron.getPresetTies(event.getPort(), PortType.AUDIO);
						} catch (ExtronException e) {
							e.printStackTrace();
						} finally {
							getDevice().releaseAvailability();
						}
						break;
					case OutputVolumeChanged:
						// Each change made with a spinner raises its counter, and the event that the
						// change brings back consumes one count and is ignored. Events arriving at a
						// count of 0 come from elsewhere and set the spinner.
						if (audioOutputVolumeAdjustIgnoreEvent[event.getPort()-1] >= 1) {
							audioOutputVolumeAdjustIgnoreEvent[event.getPort()-1]--;
						} else {
							// setValue fires the spinner's ChangeListener whenever the value
							// differs, and that listener raises the counter and sends the value
							// back; the echo of that send is then consumed by the counter.
							audioOutputVolumeAdjust[event.getPort()-1].setValue(event.getNewValue());
						}
						break;
					// Uses the same counting as for output volume, applied to the input gain
					// spinners. Example: two quick clicks on input 3 raise its counter to 2; the
					// next two InputGainChanged events for port 3 bring it back to 0 and leave the
					// spinner alone, and a third event sets the spinner.
					case InputGainChanged:
						if (audioInputVolumeAdjustIgnoreEvent[event.getPort()-1] >= 1) {
							audioInputVolumeAdjustIgnoreEvent[event.getPort()-1]--;
						} else {
							audioInputVolumeAdjust[event.getPort()-1].setValue(event.getNewValue());
						}
						break;
					default:
						break;
					}
					// Releases the claim taken by ensureAvailability at the start of run.
					getDevice().releaseAvailability();
					// Repaints so that paint redraws the curves from the updated arrays.
					repaint();
				}
			});
		}

    }
    /**
     * Rebuilds every tab from the current device state. It runs queued on the event thread, and
     * everything that reads the device happens between tryEnsureAvailability and the release in
     * the outer finally.
     */
    private void refresh() {
    	SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				// The old widgets and their listeners are dropped before new ones are made.
				extronMainPanel.removeAll();
				extronAudioAdjustPanel.removeAll();
				extronPresetPanel.removeAll();
				extronGeneralPanel.removeAll();
				// Stops the previous temperature poller so that a rebuild does not leave it
				// writing to an old label.
				if (temperaturTimer != null) {
					temperaturTimer.cancel();
					temperaturTimer.purge();
					temperaturTimer = null;
				}
				// Cleared before the device is claimed, so paint draws nothing if the claim fails.
				videoOutputMutes = null;
				audioOutputMutes = null;
				inputNames = null;
				outputNames = null;
				// Non-blocking claim. When it fails, each tab shows a single label and nothing
				// else is built.
				if (!getDevice().tryEnsureAvailability()) {
					extronMainPanel.add(new JLabel("The extron is not available"));
					extronAudioAdjustPanel.add(new JLabel("The extron is not available"));
					extronPresetPanel.add(new JLabel("The extron is not available"));
					extronGeneralPanel.add(new JLabel("The extron is not available"));
					return;
				}
				try {
	                final Extron extron = getDevice().getDevice();
	                // Names, output volumes, preset names and temperature are read or written only
	                // through this subtype. extronA is null for other devices, and most uses below
	                // test it.
	                final ExtronMVX_VGA_A extronA = extron instanceof ExtronMVX_VGA_A ? (ExtronMVX_VGA_A) extron : null;
	                videoOutputMutes = extron.getOutputMutes(Extron.PortType.VIDEO);
	                audioOutputMutes = extron.getOutputMutes(Extron.PortType.AUDIO);
	                // For other devices the arrays are sized by the video port counts and filled
	                // with numbered labels just below.
	                inputNames = extronA != null ? extronA.getInputNames() : new String[extron.getNumberOfInputs(PortType.VIDEO)];
	                outputNames = extronA != null ? extronA.getOutputNames() : new String[extron.getNumberOfOutputs(PortType.VIDEO)];
	                // Putting extronA == null in the loop condition skips the loop entirely when
	                // the names came from the device.
	                for (int i = 0; extronA == null && i < inputNames.length; i++)
	                    inputNames[i] = "Input " + (i + 1);
	                for (int i = 0; extronA == null && i < outputNames.length; i++)
	                    outputNames[i] = "Output " + (i + 1);
	
	                // The live toggles start checked and carry their labels. Their listeners copy
	                // the state into the fields that paint and the bind actions read.
	                Video = new JCheckBox();
	                Audio = new JCheckBox();
	                Video.setSelected(true);
	                Audio.setSelected(true);
	                Video.setText("Video");
	                Audio.setText("Audio");
	                // Switching video off disables the video mute boxes and blanks their tooltips.
	                // Switching it on enables them again and restores their checked state and
	                // tooltip from videoOutputMutes.
	                Video.addActionListener(new ActionListener(){
	                    @Override
	                    public void actionPerformed(ActionEvent e) {
	                        video = Video.isSelected();
	                        for (int i = 0; i < cbVideoOutputMute.length; i++) {
	                            cbVideoOutputMute[i].setEnabled(video);
		                    	if (video){
		                    		cbVideoOutputMute[i].setToolTipText(videoOutputMutes[i] ? "muted" : "unmuted");
		                    		cbVideoOutputMute[i].setSelected(videoOutputMutes[i]);
		                    	}
		                    	else{
		                    		cbVideoOutputMute[i].setToolTipText("");
		                    	}
	                        }
	                        repaint();
	                    }
	                });
	                // Same handling as the Video toggle, applied to the audio mute boxes and
	                // audioOutputMutes.
	                Audio.addActionListener(new ActionListener(){
	                    @Override
	                    public void actionPerformed(ActionEvent e) {
	                        audio = Audio.isSelected();
	                        for (int i = 0; i < cbAudioOutputMute.length; i++) {
		                        cbAudioOutputMute[i].setEnabled(audio);
		                    	if (audio){
		                    		cbAudioOutputMute[i].setToolTipText(audioOutputMutes[i] ? "muted" : "unmuted");
		                    		cbAudioOutputMute[i].setSelected(audioOutputMutes[i]);
		                    	}
		                    	else{
		                    		cbAudioOutputMute[i].setToolTipText("");
		                    	}
	                        }
	                        repaint();
	                    }
	                });
	
	                // The preset toggles only change which preset curves are drawn.
	                VideoPreset = new JCheckBox();
	                AudioPreset = new JCheckBox();
	                VideoPreset.setSelected(true);
	                AudioPreset.setSelected(true);
	                VideoPreset.setText("Video");
	                AudioPreset.setText("Audio");
	                VideoPreset.addActionListener(new ActionListener(){
	                    @Override
	                    public void actionPerformed(ActionEvent e) {
	                        videoPreset = VideoPreset.isSelected();
	                        repaint();
	                    }
	                });
	                AudioPreset.addActionListener(new ActionListener(){
	                    @Override
	                    public void actionPerformed(ActionEvent e) {
	                        audioPreset = AudioPreset.isSelected();
	                        repaint();
	                    }
	                });
	
	                // Button counts follow the name arrays, so the live tab has one input button
	                // per input name and one output button per output name.
	                inputs = new JButton[inputNames.length];
	                outputs = new JButton[outputNames.length];
	
	                // Each output gets one video and one audio mute box, in output order.
	                cbVideoOutputMute = new JCheckBox[outputs.length];
	                cbAudioOutputMute = new JCheckBox[outputs.length];
	                for (int i = 0; i < inputs.length; i++) {
	
	                    inputs[i] = new JButton(inputNames[i]);
	                    inputs[i].setMinimumSize(new Dimension(10, inputs[i].getHeight()));
	                    inputs[i].setToolTipText(inputNames[i]);
	                    // The 1-based input number captured by this button's listener.
	                    final int position = i + 1;
	                    inputs[i].addMouseListener(new MouseAdapter() {
	                        @Override
	                        public void mouseClicked(MouseEvent e) {
	                            // A left click toggles the selection: the old selection turns
	                            // black, a different input turns red and becomes selectedInput,
	                            // and clicking the selected input again resets it to 0. Example:
	                            // with input 2 selected, clicking 2 sets 0, while clicking 4 makes
	                            // 4 red and selected.
	                            if (e.getButton() == 1) {
		                            if (selectedInput != 0)
		                                inputs[selectedInput - 1].setForeground(Color.black);
		                            if (selectedInput != position) {
		                                inputs[position - 1].setForeground(Color.red);
		                                selectedInput = position;
		                            } else {
		                                selectedInput = 0;
		                            }
	                            }
	                            else if (e.getButton() == 3 && extronA != null){
	            					if (!getDevice().tryEnsureAvailability()) {
	            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
	            						return;
	            					}
                                    try {

                                        // The dialog is prefilled with the current text;
                                        // cancelling returns null and changes nothing.
                                        String newName = (String) JOptionPane.showInputDialog(ExtronControlComponent.this, "Bitte gib den neuen Namen des Inputs ein!",
                                                "Input-Name ändern", JOptionPane.QUESTION_MESSAGE, null, null, inputs[position - 1].getText());

                                        if (newName != null) {
                                            extronA.setInputName(position, newName);
                                            // The button shows the name as read back from the
                                            // device after it was set.
                                            inputNames[position - 1] = extronA.getInputName(position);
                                            inputs[position - 1].setText(inputNames[position - 1]);
                                            inputs[position - 1].setToolTipText(inputNames[position - 1]);
                                        }
	                                } catch (ExtronException e1) {
	                                    e1.printStackTrace();
	                                }
	                                finally {
	        							ExtronControlComponent.this.getDevice().releaseAvailability();
	        						}
	                            }
	                        }
	                    });
	                }
	                // Binds selectedInput to every output. The port type depends on both live
	                // flags, and with both flags off nothing is sent.
	                allOutputs = new JButton("alle");
	                allOutputs.addActionListener(new ActionListener() {
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	            			if (!getDevice().tryEnsureAvailability()) {
	            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
	            						return;
	            			}
	                         try {
	                            if (video && audio) {
	                            	System.out.println("BOTH");
	                                extron.bindInputToAllOutputs(selectedInput, PortType.BOTH);
	                            } else if (video) {
	                            	System.out.println("VID");
	                                extron.bindInputToAllOutputs(selectedInput, PortType.VIDEO);
	                            } else if (audio) {
	                            	System.out.println("AUD");
	                                extron.bindInputToAllOutputs(selectedInput, PortType.AUDIO);
	                            }
	                        } catch (ExtronException e1) {
	                            e1.printStackTrace();
	                        }
	                        finally {
	        					ExtronControlComponent.this.getDevice().releaseAvailability();
	        			    }
	                    }
	                });
	                for (int i = 0; i < outputs.length; i++) {
	
	                    outputs[i] = new JButton(outputNames[i]);
	                    outputs[i].setMinimumSize(new Dimension(10, outputs[i].getHeight()));
	                    outputs[i].setToolTipText(outputNames[i]);
	                    // The 1-based output number captured by this button's listeners.
	                    final int position = i + 1;
	                    outputs[i].addMouseListener(new MouseAdapter() {
	                        @Override
	                        public void mouseClicked(MouseEvent e) {
	                            // A left click sends one tie from selectedInput to this output.
	                            // The click does not change connectedInputsVideo or
	                            // connectedInputsAudio; those change only through
	                            // OutputBindChanged events.
	                            if (e.getButton() == 1) {
	                                try {
	                                    if (video && audio) {
	                                        extron.bindInputToOutput(selectedInput, position, PortType.BOTH);
	                                    } else if (video) {
	                                        extron.bindInputToOutput(selectedInput, position, PortType.VIDEO);
	                                    } else if (audio) {
	                                        extron.bindInputToOutput(selectedInput, position, PortType.AUDIO);
	                                    }
	                                } catch (ExtronException e1) {
	                                    e1.printStackTrace();
	                                }
	                            } 
	                            else if (e.getButton() == 3 && extronA != null){
	            					if (!getDevice().tryEnsureAvailability()) {
	            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
	            						return;
	            					}
                                    try {

                                        String newName = (String) JOptionPane.showInputDialog(ExtronControlComponent.this, "Bitte gib den neuen Namen des Outputs ein!",
                                                "Output-Name ändern", JOptionPane.QUESTION_MESSAGE, null, null, outputs[position - 1].getText());

                                        if (newName != null) {
                                            extronA.setOutputName(position, newName);
                                            // The stored name is read back from the device, while
                                            // the button shows the text that was typed.
                                            outputNames[position - 1] = extronA.getOutputName(position);
                                            outputs[position - 1].setText(newName);
                                            outputs[position - 1].setToolTipText(newName);
                                        }
	                                } catch (ExtronException e1) {
	                                    e1.printStackTrace();
	                                }
	                                finally {
	        							ExtronControlComponent.this.getDevice().releaseAvailability();
	        						}
	                            }
	                        }
	                    });
	
	                    // The mute boxes start enabled and checked from the states read at the top
	                    // of refresh.
	                    cbVideoOutputMute[i] = new JCheckBox();
	                    cbAudioOutputMute[i] = new JCheckBox();
	                    cbVideoOutputMute[i].setEnabled(true);
	                    cbAudioOutputMute[i].setEnabled(true);
	                    cbVideoOutputMute[i].setSelected(videoOutputMutes[i]);
	                    cbAudioOutputMute[i].setSelected(audioOutputMutes[i]);
	
	                    // Sends the inverse of the stored mute state, and flips the stored state
	                    // only when the command did not throw.
	                    cbVideoOutputMute[i].addActionListener(new ActionListener(){
	                        @Override
	                        public void actionPerformed(ActionEvent e) {
		            					if (!getDevice().tryEnsureAvailability()) {
		            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            						return;
		            					}
		                        try {
		                            extron.setOutputMute(position, !videoOutputMutes[position - 1], PortType.VIDEO);
	                                videoOutputMutes[position - 1] = !videoOutputMutes[position - 1];
	                            } catch (ExtronException e1) {
	                                e1.printStackTrace();
	                            }
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
	                        }
	                    });
	                    // Same toggle for audio mute, using audioOutputMutes.
	                    cbAudioOutputMute[i].addActionListener(new ActionListener(){
	                        @Override
	                        public void actionPerformed(ActionEvent e) {
		            					if (!getDevice().tryEnsureAvailability()) {
		            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            						return;
		            					}
		                        try {
	                                extron.setOutputMute(position, !audioOutputMutes[position - 1], PortType.AUDIO);
	                                audioOutputMutes[position - 1] = !audioOutputMutes[position - 1];
	                            } catch (ExtronException e1) {
	                                e1.printStackTrace();
	                            }
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
	                        }
	                    });
	                }

	                // Live tab grid: column 1 holds the inputs, column 5 the outputs, columns 6
	                // and 7 the video and audio mute boxes, row 0 the headers and rows 1 to n one
	                // port each. Columns 0 and 2 carry weights 1 and 3, so most of the spare width
	                // goes to the space between inputs and outputs where paint draws the curves.
	                extronMainPanel.setLayout(new GridBagLayout());
	                GridBagConstraints constraint = new GridBagConstraints();
	                constraint.fill = GridBagConstraints.BOTH;
	                constraint.gridwidth = 1;
	                constraint.gridheight = 1;
	                // The same constraint object is reused for every add. GridBagLayout keeps a
	                // copy of the values at each add, so later changes do not move widgets that
	                // were already placed.
	                constraint.insets = new Insets(5, 5, 0, 0);
	                constraint.anchor = GridBagConstraints.WEST;
	                for (int i = 1; i <= inputs.length; i++) {
	                    constraint.gridx = 1;
	                    constraint.gridy = i;
	                    extronMainPanel.add(inputs[i - 1], constraint);
	                }

	                constraint.gridx = 5;
	                constraint.gridy = 0;
	                extronMainPanel.add(allOutputs, constraint);

	                for (int i = 1; i <= outputs.length; i++) {
	                    constraint.gridx = 5;
	                    constraint.gridy = i;
	                    extronMainPanel.add(outputs[i - 1], constraint);
	
	                    constraint.gridx = 6;
	                    extronMainPanel.add(cbVideoOutputMute[i - 1], constraint);
	                    constraint.gridx = 7;
	                    extronMainPanel.add(cbAudioOutputMute[i - 1], constraint);
	                }
	                constraint.gridx = 0;
	                constraint.gridy = 0;
	                constraint.weightx = 1.0;
	                extronMainPanel.add(new JLabel(), constraint);
	                constraint.gridx = 2;
	                constraint.gridy = 0;
	                constraint.weightx = 3.0;
	                // A blank label whose text gives the middle column a minimum width for the
	                // curves.
	                extronMainPanel.add(new JLabel("                                 "), constraint);

	                constraint.gridx = 6;
	                constraint.gridy = 0;
	                constraint.weightx = 0.0;
	                JLabel videoMuteText = new JLabel("Video");
	                videoMuteText.setToolTipText("Mute or unmute the video inputs.");
	                extronMainPanel.add(videoMuteText, constraint);
	                constraint.gridx = 7;
	                constraint.gridy = 0;
	                JLabel audioMuteText = new JLabel("Audio");
	                audioMuteText.setToolTipText("Mute or unmute the audio inputs.");
	                extronMainPanel.add(audioMuteText, constraint);
	                constraint.gridx = 8;
	                constraint.gridy = 0;
	                extronMainPanel.add(new JLabel("mute"), constraint);
	
	                constraint.gridx = 8;
	                constraint.gridy = 0;
	                constraint.weightx = 1.0;
	                constraint.gridwidth = 3;
	                extronMainPanel.add(new JLabel(), constraint);
	
	                // The live ties are read one output at a time into arrays sized by each type's
	                // output count, with index i-1 for output i.
	                connectedInputsVideo = new int[extron.getNumberOfOutputs(Extron.PortType.VIDEO)];
	                for(int i = 1; i <= extron.getNumberOfOutputs(PortType.VIDEO); i++)
	                {
	                	connectedInputsVideo[i - 1] = extron.getOutputBind(i, PortType.VIDEO);
	                }
	                connectedInputsAudio = new int[extron.getNumberOfOutputs(Extron.PortType.AUDIO)];
	                
	                for(int i = 1; i <= extron.getNumberOfOutputs(PortType.AUDIO); i++)
	                {
	                	connectedInputsAudio[i - 1] = extron.getOutputBind(i, PortType.AUDIO);
	                }
	                constraint.weightx = 0.0;
	                constraint.gridwidth = 1;
	                constraint.gridx = 1;
	                // The Video and Audio toggles go in the two rows below the last input.
	                constraint.gridy = inputs.length + 1;
	                Video.setSize(Video.getPreferredSize());
	                extronMainPanel.add(Video, constraint);
	                constraint.gridx = 1;
	                constraint.gridy = inputs.length + 2;
	                Audio.setSize(Audio.getPreferredSize());
	                extronMainPanel.add(Audio, constraint);
	
	                // Preset buttons use the larger of the audio and video counts, so both preset
	                // arrays can be drawn against them.
	                inputsPreset = new JButton[Math.max(extron.getNumberOfInputs(PortType.AUDIO), extron.getNumberOfInputs(PortType.VIDEO))];
	
	                outputsPreset = new JButton[Math.max(extron.getNumberOfOutputs(PortType.AUDIO), extron.getNumberOfOutputs(PortType.VIDEO))];
	
	                for (int i = 1; i <= inputsPreset.length; i++) {
	
	                    // Preset buttons ask the device for each name directly instead of reusing
	                    // inputNames.
	                    inputsPreset[i - 1] = new JButton(extronA != null ? extronA.getInputName(i) : "Input " + i);
	                    inputsPreset[i - 1].setMinimumSize(new Dimension(10, inputsPreset[i - 1].getHeight()));
	                    inputsPreset[i - 1].setToolTipText(extronA != null ? extronA.getInputName(i) : "Input " + i);
	                    final int position = i;
	                    inputsPreset[i - 1].addActionListener(new ActionListener() {
	                        @Override
	                        public void actionPerformed(ActionEvent e) {
	                            // Same toggle logic as the live input buttons, but stored in
	                            // selectedInputPreset and triggered by any action instead of a
	                            // left mouse click.
	                            if (selectedInputPreset != 0)
	                                inputsPreset[selectedInputPreset - 1].setForeground(Color.black);
	                            if (selectedInputPreset != position) {
	                                inputsPreset[position - 1].setForeground(Color.red);
	                                selectedInputPreset = position;
	                            } else {
	                                selectedInputPreset = 0;
	                            }
	                        }
	                    });
	                }
	                // Sets every entry of the preset arrays to selectedInputPreset. Which arrays
	                // change follows the video and audio fields of the live tab, and nothing
	                // reaches the device until save.
	                allOutputsPreset = new JButton("alle");
	                allOutputsPreset.addActionListener(new ActionListener() {
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	                	     
	                         if (video) {
	                             for (int i = 0; i < connectedInputsVideoPreset.length; i++)
	                                 connectedInputsVideoPreset[i] = selectedInputPreset;
	                         }
	                         if (audio) {
	                             for (int i = 0; i < connectedInputsAudioPreset.length; i++)
	                                 connectedInputsAudioPreset[i] = selectedInputPreset;
	                         }
	
	                         modificationLabelPreset.setText("MODIFIED");
	                         repaint();
	                    }
	                });
	                for (int i = 1; i <= outputsPreset.length; i++) {
	
	                    outputsPreset[i - 1] = new JButton(extronA != null ? extronA.getOutputName(i) : "Output " + i);
	                    outputsPreset[i - 1].setMinimumSize(new Dimension(10, outputsPreset[i - 1].getHeight()));
	                    outputsPreset[i - 1].setToolTipText(extronA != null ? extronA.getOutputName(i) : "Output " + i);
	                    // Captures the 0-based index here, while the live buttons capture the
	                    // 1-based number.
	                    final int position = i - 1;
	                    outputsPreset[i - 1].addActionListener(new ActionListener() {
	                        @Override
	                        public void actionPerformed(ActionEvent e) {
	
	                            // A click writes selectedInputPreset into this output's entry.
	                            // With no input selected that value is 0, which leaves the output
	                            // unbound in the edited preset.
	                            if (video) {
	                                connectedInputsVideoPreset[position] = selectedInputPreset;
	                            }
	                            if (audio) {
	                                connectedInputsAudioPreset[position] = selectedInputPreset;
	                            }
	
	                            modificationLabelPreset.setText("MODIFIED");
	                            repaint();
	                        }
	                    });
	                }
	
	                // The preset tab reuses the live tab's column scheme, with the combo and the
	                // action buttons in columns 6 and 7.
	                extronPresetPanel.setLayout(new GridBagLayout());
	                constraint.fill = GridBagConstraints.BOTH;
	                constraint.gridwidth = 1;
	                constraint.gridheight = 1;
	                constraint.insets = new Insets(5, 5, 0, 0);
	
	                constraint.anchor = GridBagConstraints.WEST;
	                for (int i = 1; i <= inputsPreset.length; i++) {
	                    constraint.gridx = 1;
	                    constraint.gridy = i;
	                    extronPresetPanel.add(inputsPreset[i - 1], constraint);
	                }
	
	                constraint.gridx = 5;
	                constraint.gridy = 0;
	                extronPresetPanel.add(allOutputsPreset, constraint);
	
	                for (int i = 1; i <= outputsPreset.length; i++) {
	                    constraint.gridx = 5;
	                    constraint.gridy = i;
	                    extronPresetPanel.add(outputsPreset[i - 1], constraint);
	                }

	                constraint.gridx = 0;
	                constraint.gridy = 0;
	                constraint.weightx = 1.0;
	                extronPresetPanel.add(new JLabel(), constraint);
	                if (outputsPreset.length >= 3) {
	                    constraint.gridx = 5;
	                    constraint.gridy = 3;
	                    extronPresetPanel.add(new JLabel(" "), constraint);
	                }
	                for (int i = 6; i <= outputsPreset.length; i++) {
	                    constraint.gridx = 5;
	                    constraint.gridy = i;
	                    extronPresetPanel.add(new JLabel(" "), constraint);
	                }
	
	                constraint.gridx = 2;
	                constraint.gridy = 0;
	                constraint.weightx = 3.0;
	                extronPresetPanel.add(new JLabel("                                 "), constraint);
	                constraint.gridx = 8;
	                constraint.gridy = 0;
	                constraint.weightx = 1.0;
	                constraint.gridwidth = 3;
	                extronPresetPanel.add(new JLabel(), constraint);
	
	                // The preset view starts from the live ties and is replaced when a preset is
	                // selected.
	                connectedInputsVideoPreset = new int[extron.getNumberOfOutputs(Extron.PortType.VIDEO)];
	                for(int i = 1; i <= extron.getNumberOfOutputs(PortType.VIDEO); i++)
	                {
	                	connectedInputsVideoPreset[i - 1] = extron.getOutputBind(i, PortType.VIDEO);
	                }
	                connectedInputsAudioPreset = new int[extron.getNumberOfOutputs(Extron.PortType.AUDIO)];
	                for(int i = 1; i <= extron.getNumberOfOutputs(PortType.AUDIO); i++)
	                {
	                	connectedInputsAudioPreset[i - 1] = extron.getOutputBind(i, PortType.AUDIO);
	                }
	                constraint.weightx = 0.0;
	                constraint.gridwidth = 1;
	                constraint.gridx = 1;
	                constraint.gridy = inputsPreset.length + 1;
	                VideoPreset.setSize(VideoPreset.getPreferredSize());
	                extronPresetPanel.add(VideoPreset, constraint);
	                constraint.gridx = 1;
	                constraint.gridy = inputsPreset.length + 2;
	                AudioPreset.setSize(AudioPreset.getPreferredSize());
	                extronPresetPanel.add(AudioPreset, constraint);

	                // Placed in row 0 above the preset input buttons.
	                modificationLabelPreset = new JLabel("");
	                modificationLabelPreset.setForeground(Color.RED);
	                constraint.gridx = 1;
	                constraint.gridy = 0;
	                extronPresetPanel.add(modificationLabelPreset, constraint);
	                
	                // Fills all 32 slots with names from the device, or with empty names for other
	                // devices. A failure while reading one name is printed, leaves that slot empty
	                // and the loop goes on.
	                selectionModelPreset = new EditableComboBoxModel();
	                for (int i = 1; i <= EditableComboBoxModel.NUMBEROFPRESETS; i++) {
	                	try {
	                    synchronized (selectionModelPreset) {
							selectionModelPreset.renewName(i-1, extronA != null ? extronA.getPresetName(i) : "");
						}
					} catch (ExtronException e) {
						e.printStackTrace();
					}
	                }
	                // Selecting a slot loads that preset's ties into the preset arrays, clears
	                // MODIFIED and copies the slot's name into the text field.
	                selectionPreset = new JComboBox<String>(selectionModelPreset);
	                selectionPreset.addActionListener(new ActionListener() {
	
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	                    	synchronized (selectionModelPreset) {
		                    	// The preset number is the slot of the selected entry, plus one.
		                    	// A result of 0 means that no entry is selected.
		                    	int newIndex = selectionModelPreset.getIndexOf(selectionModelPreset.getSelectedItem()) + 1;
		                    	if (newIndex == 0) 
		                    		return; 
		            			if (!getDevice().tryEnsureAvailability()) {
		            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            						return;
		            			}
		                        try {
									// The device returns whole arrays here, replacing the preset
									// arrays created in refresh.
									connectedInputsVideoPreset = extron.getPresetTies(newIndex, PortType.VIDEO);
		                        	connectedInputsAudioPreset = extron.getPresetTies(newIndex, PortType.AUDIO);
	
		                        	modificationLabelPreset.setText("");
		                        	selectedNamePreset.setText(selectionModelPreset.getElementAt(newIndex - 1).toString());
		                        	repaint();
								} catch (ExtronException e1) {
									e1.printStackTrace();
								}
		                        finally {
		        					ExtronControlComponent.this.getDevice().releaseAvailability();
		        			    }
	                    	}
	                    }
	                });
	                constraint.gridx = 6;
	                constraint.gridy = 1;
	                extronPresetPanel.add(selectionPreset, constraint);
	                selectedNamePreset = new JTextField();
	                constraint.gridy = 2;
	                extronPresetPanel.add(selectedNamePreset, constraint);
	                selectedNameApplyPreset = new JButton("set");
	                selectedNameApplyPreset.setMinimumSize(new Dimension(50, selectedNameApplyPreset.getHeight()));
	                selectedNameApplyPreset.setEnabled(extronA != null);
	                selectedNameApplyPreset.addActionListener(new ActionListener() {
	
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	                    	 	// Uses the combo's index rather than the model's identity lookup;
	                    	 	// with no selection the index is -1, which gives 0 and returns.
	                    	 	int presetNumber = selectionPreset.getSelectedIndex() + 1;
		                    	if (presetNumber == 0) 
		                    		return; 
		                    	String presetName = selectedNamePreset.getText();
		            			if (!getDevice().tryEnsureAvailability()) {
		            						fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            						return;
		            			}
			                    try {
			                    	// Sends only the name; the combo entry keeps its old text
			                    	// until the names are read again.
			                    	extronA.setPresetName(presetNumber, presetName);
								} catch (ExtronException e1) {
									e1.printStackTrace();
								}
		                        finally {
		        					ExtronControlComponent.this.getDevice().releaseAvailability();
		        			    }
	                    }
	                });
	                constraint.gridx = 7;
	                extronPresetPanel.add(selectedNameApplyPreset, constraint);
	                savePreset = new JButton();
	                savePreset.setText("save Preset");
	                savePreset.addActionListener(new ActionListener() {
	
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	
	                         // There is nothing to save unless a tie was edited after the last
	                         // load.
	                         if (!modificationLabelPreset.getText().equals("MODIFIED"))
	                             return;
	                         ArrayList<Integer> inputVideo = new ArrayList<Integer>(inputsPreset.length);
	                         ArrayList<Integer> inputAudio = new ArrayList<Integer>(inputsPreset.length);
	                         ArrayList<Integer> outputVideo = new ArrayList<Integer>(outputsPreset.length);
	                         ArrayList<Integer> outputAudio = new ArrayList<Integer>(outputsPreset.length);
	
	                         // Collects only bound outputs, as parallel lists of input numbers and
	                         // 1-based output numbers.
	                         for (int i = 0; i < connectedInputsVideoPreset.length; i++)
	                             if (connectedInputsVideoPreset[i] != 0) {
	                                 inputVideo.add(new Integer(connectedInputsVideoPreset[i]));
	                                 outputVideo.add(new Integer(i+1));
	                             }
	                         for (int i = 0; i < connectedInputsAudioPreset.length; i++)
	                             if (connectedInputsAudioPreset[i] != 0) {
	                                 inputAudio.add(new Integer(connectedInputsAudioPreset[i]));
	                                 outputAudio.add(new Integer(i+1));
	                             }
	                     	synchronized (selectionModelPreset) {
		                     	int selectedPreset = selectionModelPreset.getIndexOf(selectionModelPreset.getSelectedItem()) + 1;
		                    	if (selectedPreset == 0) 
			            			return;
	                     		if (!getDevice().tryEnsureAvailability()) {
	                     				fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
	                     				return;
	                     		}
	                     		try {
	    							// Turns the lists into output-to-input maps. Example:
	    							// connectedInputsVideoPreset {2, 0, 1} gives videoBinds {1=2,
	    							// 3=1}, and output 2 is left out.
	    							Map<Integer,Integer> videoBinds = new HashMap<Integer, Integer>();
	    							for (int i = 0; i < inputVideo.size(); i ++) {
	    								videoBinds.put(outputVideo.get(i), inputVideo.get(i));
	    							}
	                                 Map<Integer,Integer> audioBinds = new HashMap<Integer, Integer>();
	                                 for (int i = 0; i < inputAudio.size(); i ++) {
	                                     audioBinds.put(outputAudio.get(i), inputAudio.get(i));
	                                 }
	                                 // The slot is cleared first and the maps are written into it
	                                 // second.
	                                 extron.clearPreset(selectedPreset);
	                                 extron.savePreset(selectedPreset,videoBinds, audioBinds);
	                            } catch (ExtronException e1) {
	                                e1.printStackTrace();
	                            }
	                     		finally {
	                            	ExtronControlComponent.this.getDevice().releaseAvailability();
	                            }
	                    	}
	                    }
	                });
	                constraint.gridx = 6;
	                constraint.gridy = 4;
	                extronPresetPanel.add(savePreset, constraint);
	                applyPreset = new JButton("apply Preset");
	                applyPreset.addActionListener(new ActionListener() {
	
	                    @Override
	                    public void actionPerformed(ActionEvent e) {  
	                    	synchronized (selectionModelPreset) {
		                        // Uses the same slot lookup as the combo listener, then recalls
		                        // that preset number on the device.
		                        int presetNumber = selectionModelPreset.getIndexOf(selectionModelPreset.getSelectedItem()) + 1;
		                        if (presetNumber == 0)
		                        	return;
		            			if (!getDevice().tryEnsureAvailability()) {
		            					fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            					return;
		            			}
		            			try {
		            				extron.loadPreset(presetNumber);
								} catch (ExtronException e1) {
									e1.printStackTrace();
								}
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
	                    	}
	                    }
	                });
	                constraint.gridx = 6;
	                constraint.gridy = 5;
	                extronPresetPanel.add(applyPreset, constraint);
	                // Selects slot 0 so the preset tab starts on preset 1; the selection runs
	                // through the combo's action listener above.
	                selectionPreset.setSelectedIndex(0);
	                
	                extronAudioAdjustPanel.setLayout(new GridBagLayout());
	                // The audio arrays are sized by the live input and output button counts.
	                audioInputVolumeAdjustIgnoreEvent = new int[inputs.length];
	                audioInputVolumeAdjust = new JSpinner[inputs.length];
	                audioInputVolumeAdjustText = new JLabel[inputs.length];
	                audioOutputVolumeAdjustIgnoreEvent = new int[outputs.length];
	                audioOutputVolumeAdjust = new JSpinner[outputs.length];
	                audioOutputVolumeAdjustText = new JLabel[outputs.length];
	                for (int i = 0; i < inputs.length; i++) {
	                	constraint.gridy = i+1;
	                	// Each spinner starts at the device's current gain for input i+1.
	                	audioInputVolumeAdjust[i] = new JSpinner(new SpinnerNumberModel(extron.getAudioInputGain(i+1), -18, 24, 1));
	                	audioInputVolumeAdjustText[i] = new JLabel("Volume of Input " + (i+1));
	                	constraint.gridx = 1;
	                	extronAudioAdjustPanel.add(audioInputVolumeAdjust[i], constraint);
	                	constraint.gridx = 0;
	                	extronAudioAdjustPanel.add(audioInputVolumeAdjustText[i], constraint);
	                	final int input = i + 1;
	                	audioInputVolumeAdjust[i].addChangeListener(new ChangeListener() {
							
							@Override
							public void stateChanged(ChangeEvent e) {
		                		// Every change, whether made by the user or by setValue from an
		                		// event, raises the counter before sending the gain, so the
		                		// echoing InputGainChanged event is skipped.
		                		final int newVolume = (Integer)audioInputVolumeAdjust[input-1].getValue();
		            			if (!getDevice().tryEnsureAvailability()) {
		            					fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            					return;
		            			}
								try {
									audioInputVolumeAdjustIgnoreEvent[input - 1]++;
									extron.setAudioInputGain(input, newVolume);
								} catch (ExtronException e1) {
									e1.printStackTrace();
								}
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
							}
	                	});
	                }
	                constraint.gridy = 0;
	                constraint.gridx = 3;
	                extronAudioAdjustPanel.add(new JLabel("               "), constraint);
	                // The extronA check in the condition ends the loop at once for other devices,
	                // so no output spinners are built there.
	                for (int i = 0; extronA != null && i < outputs.length; i++) {
	                	constraint.gridy = i+1;
	                	audioOutputVolumeAdjust[i] = new JSpinner(new SpinnerNumberModel(extronA.getAudioOutputVolume(i+1), 0.0, 1.0, 0.05));
	                	audioOutputVolumeAdjustText[i] = new JLabel("Volume of Output " + (i+1));
	                	constraint.gridx = 3;
	                	extronAudioAdjustPanel.add(audioOutputVolumeAdjust[i], constraint);
	                	constraint.gridx = 2;
	                	extronAudioAdjustPanel.add(audioOutputVolumeAdjustText[i], constraint);
	                	final int output = i + 1;
	                	audioOutputVolumeAdjust[i].addChangeListener(new ChangeListener() {
							
							@Override
							public void stateChanged(ChangeEvent e) {
		                		// The value is a Double, because the model was built from double
		                		// bounds.
		                		final double newVolume = (Double)audioOutputVolumeAdjust[output-1].getValue();
		            			if (!getDevice().tryEnsureAvailability()) {
		            					fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
		            					return;
		            			}
								try {
									// Raises this output's counter before sending, matching the
									// consumption in OutputVolumeChanged.
									audioOutputVolumeAdjustIgnoreEvent[output - 1]++;
									extronA.setAudioOutputVolume(output, newVolume);
								} catch (ExtronException e1) {
									e1.printStackTrace();
								}
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
							}
	                	});
	                }
	                
	                
	                // General tab: firmware and temperature in row 1, the two lock boxes in row 2.
	                extronGeneralPanel.setLayout(new GridBagLayout());
	                constraint.gridx = 1;
	                constraint.gridy = 1;
	                firmwareVersion = new JLabel("firmware verison: " + extron.getFirmwareVersion());
	                extronGeneralPanel.add(firmwareVersion, constraint);
	                coreTemperatur = new JLabel("core temperatur: " + (extronA != null ? extronA.getDeviceTemperature() : "-"));
	                constraint.gridx = 2;
	                extronGeneralPanel.add(coreTemperatur, constraint);  
	                
	                // A daemon timer, so it does not keep the JVM running. The temperature task is
	                // scheduled only for the subtype, first after 60000 ms and then every 60000
	                // ms.
	                temperaturTimer = new Timer(true);
	                if (extronA != null) temperaturTimer.schedule(new TimerTask() {
						@Override
						public void run() {
	            			// Skips this round when the device cannot be claimed.
	            			if (!getDevice().tryEnsureAvailability()) {
	            				return;
	            			}
							try {
								// This runs on the timer thread, not the event thread.
								coreTemperatur.setText("core temperatur: " + extronA.getDeviceTemperature());
							} catch (ExtronException e) {
								e.printStackTrace();
							}
                            finally {
    							ExtronControlComponent.this.getDevice().releaseAvailability();
    						}
						}
					}, 60000L, 60000L); 
	                // The lock mode is read once: 1 checks both boxes, 0 checks neither, and any
	                // other value checks only the advanced box.
	                final int extronLockmode = extron.getLockMode();
	                lockmodeBasics = new JCheckBox("basic funcions locked");
	                lockmodeBasics.addActionListener(new ActionListener() {
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	                    	boolean allLockMode = lockmodeBasics.isSelected();
	
	            			if (!getDevice().tryEnsureAvailability()) {
	            					fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
	            					return;
	            			}
	                            try {
	                                // Checked writes 1 and checks both boxes; unchecked writes 0
	                                // and clears both.
	                                if (allLockMode) {
	                                    extron.setLockMode(1);
	                                    lockmodeBasics.setSelected(true);
	                                    lockmodeAdvanced.setSelected(true);
	                                } else {
	                                    extron.setLockMode(0);
	                                    lockmodeBasics.setSelected(false);
	                                    lockmodeAdvanced.setSelected(false);
	                                }
	                            } catch (ExtronException e1) {
	                                e1.printStackTrace();
	                            }
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
	                    }
	                });
	                // setSelected does not fire action events, so setting the initial state sends
	                // no lock command.
	                lockmodeBasics.setSelected(extronLockmode == 1 ? true : false);
	                constraint.gridx = 1;
	                constraint.gridy = 2;
	                extronGeneralPanel.add(lockmodeBasics, constraint);
	                lockmodeAdvanced = new JCheckBox("advanced funcions locked");
	                lockmodeAdvanced.addActionListener(new ActionListener() {
	                	 @Override
	                    public void actionPerformed(ActionEvent e) {
	                    	boolean advancedLockMode = lockmodeAdvanced.isSelected();
	                    	boolean allLockMode = lockmodeBasics.isSelected();
	
	            			if (!getDevice().tryEnsureAvailability()) {
	            					fireEvent(new SimpleMessageEvent("Extron device is not available. Tried to call getDevice().tryEnsureAvailability(), but failed. Maybe the device is not present any more.", "Could not execute command on extron", MessageType.ERROR));
	            					return;
	            			}
	                            try {
	                                // Checked with basics off writes 2; with basics on nothing is
	                                // sent and the mode stays as it is.
	                                if (advancedLockMode) {
	                                    if (!allLockMode)
	                                      extron.setLockMode(2);
	                                } 
	                                else {
	                                    // Unchecked always writes 0 and clears both boxes, so
	                                    // clearing the advanced box also lifts the basic lock.
	                                    extron.setLockMode(0);
	                                    lockmodeBasics.setSelected(false);
	                                    lockmodeAdvanced.setSelected(false);
	                                }
	                            } catch (ExtronException e1) {
	                                e1.printStackTrace();
	                            }
	                            finally {
	    							ExtronControlComponent.this.getDevice().releaseAvailability();
	    						}
	                    }
	                });
	                lockmodeAdvanced.setSelected(extronLockmode == 0 ? false : true);  
	                constraint.gridx = 2;
	                constraint.gridy = 2;
	                extronGeneralPanel.add(lockmodeAdvanced, constraint);             

	                // A new listener is registered on each rebuild; device events then arrive
	                // through ExtronEventListener.
	                extron.addObserver(new ExtronEventListener());
	                
	                // Repaints so that the curves appear for the ties just read.
	                repaint();
	            } catch (ExtronException e) {
	                e.printStackTrace();
	            }
	            finally {
	                getDevice().releaseAvailability();
	            }
			}
    	});
    }
	/**
	 * Ignores every GUI event except ConnectionStatusEvent, which rebuilds all tabs through
	 * refresh.
	 */
	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter) {
		if (!(event instanceof ConnectionStatusEvent)) {
			return;
		}
		refresh();
	}

	/**
	 * Does nothing; the temperature timer is cancelled only in refresh.
	 */
	@Override
	public void close() {
	}
}
