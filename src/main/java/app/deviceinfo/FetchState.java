/*
 * One static flag shared by the whole process; it starts false.
 */
package app.deviceinfo;

public abstract class FetchState {
    public static boolean isFetched;
}
