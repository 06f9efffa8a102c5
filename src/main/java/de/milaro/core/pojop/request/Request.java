package de.milaro.core.pojop.request;

/**
 * Interface type for network requests of POJOP servers.
 */
public interface Request {
}
