/*
 * Robolectric tests for the collector's single-value probes. Each test sets one area of emulated
 * device state: telephony, time zone, audio, display, network, battery, settings or sensors. It
 * then calls the matching DeviceInfoCollector getters directly and checks their values, including
 * the defaults when nothing is set. Robolectric resets the environment between tests, so settings
 * and sticky broadcasts put in one test do not reach the next.
 */
package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ProbesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void telephonySplitsTheOperatorAndUpperCasesTheSimCountry() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The operator string is MCC followed by MNC: "310260" splits after three digits into
        // "310" and "260".
        telephony.setNetworkOperator("310260");
        telephony.setNetworkOperatorName("Carrier One");
        // Set in lower case, so that the upper-casing shows in both SIM country getters.
        telephony.setSimCountryIso("us");

        assertEquals("310", DeviceInfoCollector.getMobileCountryCode(app));
        assertEquals("260", DeviceInfoCollector.getMobileNetworkCode(app));
        assertEquals("Carrier One", DeviceInfoCollector.getCarrierName(app));
        assertEquals("US", DeviceInfoCollector.getSimCountryCode(app));
        assertEquals("US", DeviceInfoCollector.getSimCountryCodeUpper(app));
    }

    @Test
    public void shortOrEmptyOperatorGivesAShortMccAndEmptyMnc() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // With fewer than three digits, all of "31" becomes the MCC and the MNC is "", so the
        // split does not throw.
        telephony.setNetworkOperator("31");
        assertEquals("31", DeviceInfoCollector.getMobileCountryCode(app));
        assertEquals("", DeviceInfoCollector.getMobileNetworkCode(app));

        telephony.setNetworkOperator("");
        // An empty operator string gives "" for both parts.
        assertEquals("", DeviceInfoCollector.getMobileCountryCode(app));
        assertEquals("", DeviceInfoCollector.getMobileNetworkCode(app));
    }

    @Test
    public void timeZoneReportsTheDefaultZoneAndItsOffsetToOneDecimal() {
        TimeZone saved = TimeZone.getDefault();
        // Kathmandu's offset is +5:45, or 5.75 hours, which is 5.8 at one decimal. A whole-hour
        // zone could not show the rounding, and the 0.0 delta demands exactly 5.8.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        try {
            assertEquals(5.8, DeviceInfoCollector.getUtcOffsetHours(), 0.0);
            assertEquals("Asia/Kathmandu", DeviceInfoCollector.getTimeZoneId());
            assertEquals("Asia/Kathmandu", DeviceInfoCollector.getZoneId());
        } finally {
            // Restored in finally because the default zone belongs to the whole JVM and would
            // otherwise carry into later tests.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void audioReportsPlaybackOutputsAndMusicVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Before any output device is set, the output list is empty and the getter returns "".
        assertEquals("", DeviceInfoCollector.getSoundOutputs(app));

        shadowOf(audio).setIsMusicActive(true);
        audio.setSpeakerphoneOn(true);
        shadowOf(audio).setStreamMaxVolume(20);
        // The maximum is set to 20 first, so a volume of 7 is within range and kept as given.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        shadowOf(audio).setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                output(AudioDeviceInfo.TYPE_WIRED_HEADSET), output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));

        assertTrue(DeviceInfoCollector.isMusicActive(app));
        assertTrue(DeviceInfoCollector.isSpeakerphoneOn(app));
        // AudioDeviceInfo type constants are built-in speaker 2, wired headset 3 and Bluetooth
        // A2DP 8, so the getter joins the device types with commas in the order the devices were
        // given.
        assertEquals("2,3,8", DeviceInfoCollector.getSoundOutputs(app));
        assertEquals(7, (int) DeviceInfoCollector.getStreamVolume2(app));
        assertEquals(20, (int) DeviceInfoCollector.getStreamMaxVolume2(app));
    }

    private static AudioDeviceInfo output(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Test
    public void displayReportsOrientationSizeBrightnessAndFontScale() {
        // Missing settings read as 0 and -1.
        assertEquals(0, (int) DeviceInfoCollector.getScreenBrightness(app));
        assertEquals(-1f, DeviceInfoCollector.getFontScale(app), 0f);

        // The qualifiers give a 640x360 dp landscape screen; at Robolectric's default mdpi density
        // that is also 640x360 pixels.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 120);
        Settings.System.putFloat(resolver, Settings.System.FONT_SCALE, 1.3f);

        assertEquals(Configuration.ORIENTATION_LANDSCAPE, DeviceInfoCollector.getOrientation(app));
        assertEquals(new Point(640, 360), DeviceInfoCollector.getRealScreenSize(app));
        assertEquals(120, (int) DeviceInfoCollector.getScreenBrightness(app));
        assertEquals(1.3f, DeviceInfoCollector.getFontScale(app), 0f);
    }

    @Test
    public void networkReportsVpnInterfacesAndRestrictedBackground() throws Exception {
        boolean vpn = false;
        // NetworkInterface comes from the host JVM, so the expected value is computed from the
        // host's real interface names, matching tun, ppp or ipsec. The assertion holds whether or
        // not a VPN is up.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String name = networkInterface.getDisplayName();
            vpn |= name.contains("tun") || name.contains("ppp") || name.contains("ipsec");
        }
        assertEquals(vpn, DeviceInfoCollector.hasVpnInterface());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // ENABLED means Data Saver restricts this app, which the getter reports as true.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertTrue(DeviceInfoCollector.isConstrainedNetworkEnabled(app));
        // WHITELISTED, where the app is exempt from Data Saver, is reported as false.
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertFalse(DeviceInfoCollector.isConstrainedNetworkEnabled(app));
    }

    @Test
    public void batteryReportsPercentStatusAndStayOn() {
        // Sent as a sticky broadcast, so the battery intent stays available to read after it was
        // sent.
        sendBattery(57, 100);
        // 3 sets both the AC and USB bits of the stay-on mask; any nonzero value makes stayOn
        // true.
        Settings.Global.putInt(resolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 3);

        BatteryInfo battery = DeviceInfoCollector.getBatteryInfo(app);
        assertEquals(57, battery.level);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.status);
        assertTrue(battery.stayOn);
    }

    @Test
    public void batteryLevelWithoutIntentOrOfZeroIsMinusOneAndOtherLevelsTruncate() {
        // With no battery intent sent yet, the level is -1.
        assertEquals(-1, DeviceInfoCollector.getBatteryInfo(app).level);
        sendBattery(0, 100);
        // A level of 0 also gives -1, the same as having no reading.
        assertEquals(-1, DeviceInfoCollector.getBatteryInfo(app).level);
        sendBattery(1, 3);
        // 1 out of 3 is 33.3 percent, which comes out truncated to 33.
        assertEquals(33, DeviceInfoCollector.getBatteryInfo(app).level);
    }

    private void sendBattery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    @Test
    public void settingsReadLocationModeAlwaysFinishAndSurroundSound() {
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Android forwards this Global name from Settings.System; Robolectric keeps the two apart.
        Settings.System.putInt(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        Settings.Global.putInt(resolver, "external_surround_sound_enabled", 1);

        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, DeviceInfoCollector.getLocationMode(app));
        assertEquals(1, DeviceInfoCollector.getAlwaysFinishActivities(app));
        assertEquals(1, DeviceInfoCollector.getExternalSurroundSound(app));
    }

    @Test
    public void sensorsFindAGyroscope() {
        // Robolectric's SensorManager starts with no sensors, so the probe first reports false.
        assertFalse(DeviceInfoCollector.hasGyroscope(app));
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        assertTrue(DeviceInfoCollector.hasGyroscope(app));
    }
}
