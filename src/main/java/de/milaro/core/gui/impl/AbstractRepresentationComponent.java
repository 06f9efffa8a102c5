/*
 * Makes the shared GUI component base into a representation component. It matches classes
 * assignable to the applicable class, returns itself as the representation panel, and reads its
 * background URL under a key separate from the control one.
 */
package de.milaro.core.gui.impl;

import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;

import javax.swing.JPanel;

/**
 * Abstract super class for representation components
 *
 */
public abstract class AbstractRepresentationComponent<D> extends AbstractGUIComponent<D> implements DeviceRepresentationComponent<D> {

    public AbstractRepresentationComponent(long priority, Class<? super D> applicableClass, String defaultDisplayName) {
        super(priority, applicableClass, defaultDisplayName);
    }

    @Override
    public boolean isApplicableForRepresenting(Class<?> clazz) {
        // A subclass or implementing class of the applicable class also returns true.
        return applicableClass.isAssignableFrom(clazz);
    }

    @Override
    public JPanel getRepresentationPanel() {
        return this;
    }

    @Override
    protected String getBackgroundImagePropertyMapKey() {
        return "background-image";
    }

}
