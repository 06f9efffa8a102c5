/*
 * Checks that tags reported to UbisenseAdapter show up as rows of the table inside the panel it
 * returns under "Ubisense Control". Three location packets for two tags are sent. The test waits
 * up to ten seconds for two rows, reads the id column on the event thread and expects one row per
 * tag, in the order each tag first appeared.
 */
package de.milaro.devices.ubisense;

import static org.junit.Assert.assertEquals;

import de.milaro.devices.ubisense.server.UbisenseAdapter;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The control and representation components as UbisenseAdapter.getControlPanels wires them.
 */
public class UbisenseComponentsTest {

	/**
	 * Depth-first search of the component tree for the first JTable; gives null when there is
	 * none.
	 */
	private static JTable findTable(Component c) {
		if (c instanceof JTable) {
			return (JTable) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JTable t = findTable(child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	public void newTagsAppearInTheControlTable() throws Exception {
		UbisenseAdapter adapter = new UbisenseAdapter(23603);
		Map<String, JPanel> panels = adapter.getControlPanels();
		final JTable tags = findTable(panels.get("Ubisense Control"));

		UbisenseAdapterTest.send(23603, "location 001-002-003-004 1 1 0; location 000-000-000-042 2 2 0;"
				+ " location 001-002-003-004 1.5 1 0");
		for (int i = 0; i < 100 && tags.getRowCount() < 2; i++) {
			Thread.sleep(100);
		}
		final String[] ids = new String[2];
		// Cells are read on the event thread, the thread from which Swing components are meant to
		// be used.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				ids[0] = (String) tags.getValueAt(0, 0);
				ids[1] = (String) tags.getValueAt(1, 0);
			}
		});
		assertEquals(2, tags.getRowCount());
		assertEquals("001-002-003-004", ids[0]);
		assertEquals("000-000-000-042", ids[1]);
	}
}
