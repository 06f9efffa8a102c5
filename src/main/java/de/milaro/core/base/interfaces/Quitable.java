package de.milaro.core.base.interfaces;

/**
 * For components that own threads or resources and must be stopped explicitly.
 */
public interface Quitable {
	/**
	 * Stop any threads, release any resources.
	 */
	void quit();
}
