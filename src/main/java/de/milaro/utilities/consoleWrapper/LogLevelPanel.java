/*
 * Panel for viewing and changing log4j logger levels at runtime, with an editable combo box of
 * logger names, a level combo box and an OK button. Picking a name shows that logger's configured
 * level, and OK applies the chosen level to the root logger or the named logger and then reloads
 * the name list. The name list is rebuilt from the current logger context whenever the panel is
 * shown or the drop-down opens.
 */
package de.milaro.utilities.consoleWrapper;

import de.milaro.core.logging.BasicConfigurator;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

class LogLevelPanel extends JPanel
{

	final JComboBox category = new JComboBox();

	private JComboBox level;

	public LogLevelPanel()
	{
		initGUI();
	}

	private void initGUI()
	{
		setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		// The leading null entry lets the level box show no level; OK ignores it.
		this.level = new JComboBox(new Level[] { //
						null, Level.ALL, Level.TRACE, Level.DEBUG, Level.INFO, //
						Level.WARN, Level.ERROR, Level.FATAL, Level.OFF });

		rebuildCategories();

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e)
			{
				rebuildCategories();
			}
		});

		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

		this.category.setEditable(true);
		this.category.setSelectedItem("root");
		// The empty name addresses the root logger config, which the list shows as "root".
		level.setSelectedItem(ctx.getConfiguration().getLoggerConfig("").getLevel());

		this.category.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				rebuildCategories();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});

		// Fires on any selection change, including programmatic setSelectedItem, so the level box
		// stays in step with the chosen name.
		this.category.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setLevelOfCategory();
			}
		});

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				final Object o = category.getSelectedItem();
				if (!(o instanceof String))
					return;

				String cat = (String) o;
				BasicConfigurator.configure();

				final Level selectedLevel = (Level) level.getSelectedItem();
				if (selectedLevel == null)
					return;
				String newLevel = selectedLevel.toString();
				// "root" is the list's alias for the root logger, so it goes through the root
				// setter; any other text, including a newly typed name, is set as a category
				// logger.
				if("root".equals(cat))
					BasicConfigurator.setRootLoggerLevel(newLevel);
				else
					BasicConfigurator.setCategoryLogger(cat, newLevel);

				// Rebuilding replaces the model and with it the selection, so the chosen name is
				// selected again afterwards.
				rebuildCategories();
				category.setSelectedItem(o);
			}
		});

		add(category);
		add(level);
		add(ok);
	}

	private void setLevelOfCategory()
	{
		Object o = this.category.getSelectedItem();
		if (!(o instanceof String))
			return;

		String cat = (String) o;
		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// getLoggerConfig returns the config for the name or for its nearest configured ancestor,
		// so an unconfigured name shows its inherited level.
		if("root".equals(cat))
			level.setSelectedItem(ctx.getConfiguration().getLoggerConfig("").getLevel());
		else
			level.setSelectedItem(ctx.getConfiguration().getLoggerConfig(cat).getLevel());
	}

	private void rebuildCategories()
	{
		List<String> loggers = new ArrayList<String>();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		for (org.apache.logging.log4j.core.Logger logger : ctx.getLoggers())
			loggers.add(logger.getName());
		// The root logger's empty name is replaced by the "root" alias.
		loggers.remove("");
		loggers.add("root");
		// Sorting puts equal names next to each other for the duplicate pass below.
		Collections.sort(loggers);

		String lstLo = null;
		for (int i = 0; i < loggers.size(); i++)
		{
			String lo = loggers.get(i);
			if(null != lstLo && lstLo.equals(lo))
				loggers.remove(i);
			lstLo = lo;
		}

		this.category.setModel(new DefaultComboBoxModel(loggers.toArray()));
		setLevelOfCategory();
	}

}
