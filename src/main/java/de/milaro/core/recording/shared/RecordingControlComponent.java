/*
 * Swing panel with four stacked buttons that start, stop and restart recording on a
 * RecordingControl device and save its data as a zip through a file chooser. Each click handler
 * first calls tryEnsureAvailability on the wrapper from getDevice. It acts on the RecordingControl
 * that wrapper returns only when the check succeeds, and then calls releaseAvailability. A failed
 * check leaves the click without effect. The panel is built in initialize, which creates the
 * buttons, attaches the handlers and installs the layout.
 */
package de.milaro.core.recording.shared;

import de.milaro.core.gui.impl.AbstractControlComponent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RecordingControlComponent extends AbstractControlComponent<RecordingControl> {

    public RecordingControlComponent() {
        super(100, RecordingControl.class, "RecordingControlComponent");
    }

    @Override
    public void initialize() {
        JButton butData = new JButton("getData");
        JButton butRestart = new JButton("restart");
        JButton butStart = new JButton("start");
        JButton butStop = new JButton("stop");
        
        // The availability check comes before dataAvailable, so an unavailable device shows no
        // message at all. With no data the user gets a dialog and no chooser opens.
        butData.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (RecordingControlComponent.this.getDevice().tryEnsureAvailability()) {
                	if (!RecordingControlComponent.this.getDevice().getDevice().dataAvailable()) {
                		JOptionPane.showMessageDialog(RecordingControlComponent.this, "No data available yet.");
                	} else {
	                	FileNameExtensionFilter filter = new FileNameExtensionFilter("zip File", "zip"); 
	                	JFileChooser chooser = new JFileChooser();
	                	chooser.setDialogType(JFileChooser.SAVE_DIALOG);
	                	chooser.setFileFilter(filter);
	                	// Only the approve choice writes; cancelling or closing the dialog skips
	                	// getData. The selected file is passed unchanged, so the zip filter only
	                	// limits which files are listed and no extension is appended.
	                	int result = chooser.showSaveDialog(RecordingControlComponent.this);
	                	if (result == JFileChooser.APPROVE_OPTION)
	                    	RecordingControlComponent.this.getDevice().getDevice().getData(chooser.getSelectedFile());
                	}
                    // Release runs on both branches, after the message or the save, because
                    // availability was acquired above.
                    RecordingControlComponent.this.getDevice().releaseAvailability();
                }
            }
        });
        
        butRestart.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (RecordingControlComponent.this.getDevice().tryEnsureAvailability()) {
                    RecordingControlComponent.this.getDevice().getDevice().restart();
                    RecordingControlComponent.this.getDevice().releaseAvailability();
                }
            }
        });
        
        butStart.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (RecordingControlComponent.this.getDevice().tryEnsureAvailability()) {
                    RecordingControlComponent.this.getDevice().getDevice().start();
                    RecordingControlComponent.this.getDevice().releaseAvailability();
                }
            }
        });
        
        butStop.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (RecordingControlComponent.this.getDevice().tryEnsureAvailability()) {
                    RecordingControlComponent.this.getDevice().getDevice().stop();
                    RecordingControlComponent.this.getDevice().releaseAvailability();
                }
            }
        });
        
        // A parallel horizontal group and a sequential vertical group put the buttons in one
        // column, from top to bottom start, stop, restart, getData.
        GroupLayout layout = new GroupLayout(this);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        
        layout.setHorizontalGroup(layout.createParallelGroup()
        		.addComponent(butStart)
        		.addComponent(butStop)
        		.addComponent(butRestart)
        		.addComponent(butData));
        layout.setVerticalGroup(layout.createSequentialGroup()
        		.addComponent(butStart)
        		.addComponent(butStop)
        		.addComponent(butRestart)
        		.addComponent(butData));

        // Links the widths so all four buttons match the widest one.
        layout.linkSize(SwingConstants.HORIZONTAL, butStart, butStop, butData, butRestart);
        
        this.setLayout(layout);
    }

	@Override
	public void close() {
	}
}
