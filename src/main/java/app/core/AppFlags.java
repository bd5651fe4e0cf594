/*
 * Holds one mutable static boolean flag, false until some code sets it.
 */
package app.core;

public final class AppFlags {
	public static boolean enabled;
}
