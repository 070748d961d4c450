/*
 * Groups two fixed integer colour id constants as static final fields of an abstract class.
 */
package resources;

public abstract class ColorIds {
    public static final int firstColorId = 0x7f06002d;
    public static final int secondColorId = 0x7f06002e;
}
