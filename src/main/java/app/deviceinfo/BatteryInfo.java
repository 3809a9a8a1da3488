/*
 * Plain holder for one battery reading: the level as a percentage, the status code, and whether
 * stay-on is set.
 */
package app.deviceinfo;

public class BatteryInfo {
    public int level;
    public int status;
    public boolean stayOn;
}
