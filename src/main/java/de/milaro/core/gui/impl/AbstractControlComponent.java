/*
 * Makes the shared GUI component base into a control component. It accepts any class that is
 * assignable to the configured applicable class, returns itself as the control panel, and reads
 * its background image URL under its own property key.
 */
package de.milaro.core.gui.impl;

import de.milaro.core.gui.interfaces.DeviceControlComponent;

import javax.swing.JPanel;

/**
 * Abstract super class for control components
 *
 */
public abstract class AbstractControlComponent<D> extends AbstractGUIComponent<D> implements DeviceControlComponent<D> {

    public AbstractControlComponent(long priority, Class<? super D> applicableClass, String defaultDisplayName) {
        super(priority, applicableClass, defaultDisplayName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApplicableForControlling(Class<?> clazz) {
        // Subclasses and implementations also match. For example, an applicable class of Object
        // accepts every class.
        return applicableClass.isAssignableFrom(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JPanel getControlPanel() {
        return this;
    }

    @Override
    protected String getBackgroundImagePropertyMapKey() {
        // This key differs from the representation key, so the control panel can show its own
        // background.
        return "control-background-image";
    }
}
