/*
 * Groups three fixed integer id constants as static final fields of an abstract class.
 */
package resources;

public abstract class AttrIds {
    public static final int firstId = 0x7f040031;
    public static final int secondId = 0x7f0401f9;
    public static final int thirdId = 0x7f0402c7;
}
