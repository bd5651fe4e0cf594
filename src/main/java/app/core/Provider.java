/*
 * A source of an untyped value, read through get.
 */
package app.core;

public interface Provider {
    Object get();
}
