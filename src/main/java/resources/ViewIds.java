/*
 * Groups three fixed integer view id constants as static final fields of an abstract class.
 */
package resources;

public abstract class ViewIds {
    public static final int firstViewId = 0x7f08007d;
    public static final int secondViewId = 0x7f08007f;
    public static final int thirdViewId = 0x7f080081;
}
