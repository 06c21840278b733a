/*
 * Holds three fixed integer resource identifier constants for use elsewhere.
 */
package app.resourceids;

public final class ResourceIds {

	public static final int resourceIdA = 0x7F0901D6;

	public static final int resourceIdB = 0x7F090385;

	public static final int resourceIdC = 0x7F09041C;

}
