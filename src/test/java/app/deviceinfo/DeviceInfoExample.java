/*
 * Builds both outputs once for Robolectric's application and prints them, asserting nothing. The
 * appsflyerId system property, if given, replaces example-id in the attribution JSON.
 */
package app.deviceinfo;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start here: prints what a host app gets for Robolectric's application. Its name
 * keeps it out of the plain test run; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExample {

    @Test
    public void printDeviceInfo() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println(DeviceInfoCollector.buildDeviceInfo(app, true));
        System.out.println(DeviceInfoCollector.buildAttributionJson(app, System.getProperty("appsflyerId", "example-id")));
    }
}
