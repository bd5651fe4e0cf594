package app.core;

/**
 * Marker interface for caches
 */
@SuppressWarnings("unused")
public interface Cache {

}
