/*
 * Robolectric tests of DeviceInfoCollector.buildDeviceInfo and escapeJson. Each test puts values
 * into the emulated settings, Build, package manager or system services, parses the returned
 * string as JSON and checks single keys. A custom shadow makes ActivityManager.getMemoryInfo
 * throw, which drives the memory fallback path.
 */
package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Parsing fails the test whenever the built string is not valid JSON, so every test here also
     * checks the escaping of every value.
     */
    private JSONObject deviceInfo(boolean isHuman) throws Exception {
        return new JSONObject(DeviceInfoCollector.buildDeviceInfo(app, isHuman));
    }

    @Test
    public void deviceInfoReportsTheDevicesSettingsBuildAndTimes() throws Exception {
        // The name contains quotes and a backslash, so reading it back unchanged from the parsed
        // JSON shows that it was escaped correctly.
        Settings.Global.putString(resolver, Settings.Global.DEVICE_NAME, "Ann's \"phone\"\\1");
        Settings.Secure.putString(resolver, "advertising_id", "sec-ad-1");
        ShadowBuild.setSku("sku-1");
        ShadowBuild.setSystemOnChipModel("soc-9");
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The times are set on the package info and then reinstalled, because the shadow package
        // manager returns what was installed.
        self.firstInstallTime = 1_700_000_000_000L;
        self.lastUpdateTime = 1_700_000_100_000L;
        shadowOf(app.getPackageManager()).installPackage(self);

        JSONObject raw = deviceInfo(false);
        assertEquals("Ann's \"phone\"\\1", raw.getString("deviceName"));
        assertEquals("sec-ad-1", raw.getString("secAdId"));
        assertEquals("sku-1", raw.getString("sku"));
        assertEquals("soc-9", raw.getString("socModel"));
        assertEquals("com.android.webview 120.0", raw.getString("webviewPckgInfo"));
        // With isHuman false the times come out as raw epoch milliseconds in strings.
        assertEquals("1700000000000", raw.getString("installTime"));
        assertEquals("1700000100000", raw.getString("updateTime"));
        // lm is present here as "false"; memoryFallbackClosesTheObjectWithLmt shows it absent when
        // memory info fails.
        assertEquals("false", raw.getString("lm"));

        JSONObject human = deviceInfo(true);
        // With isHuman true the times pass through InstallTimes.dateFormat, which uses the default
        // time zone, so the expected text is computed with the same formatter instead of being
        // written out.
        assertEquals(InstallTimes.dateFormat.format(1_700_000_000_000L), human.getString("installTime"));
        assertEquals(InstallTimes.dateFormat.format(1_700_000_100_000L), human.getString("updateTime"));
    }

    @Test
    public void accessibilityMaskSetsABitPerServiceSettingAndKnownValue() throws Exception {
        // Every setting missing: an enumerated group sets none of its bits.
        assertEquals(0L, deviceInfo(false).getLong("accessibility"));

        // Two service components joined by ':', the form in which Android stores the enabled
        // services list.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "a.b/.AccessibilityMenuService:c.d/.SwitchAccessServiceImpl");
        Settings.Secure.putInt(resolver, "accessibility_enabled", 1);
        Settings.Secure.putInt(resolver, "touch_exploration_enabled", 0);
        Settings.Secure.putInt(resolver, "accessibility_magnification_mode", 2);
        Settings.Secure.putInt(resolver, "accessibility_button_mode", 7);
        Settings.Secure.putInt(resolver, "accessibility_floating_menu_icon_type", 0);
        // Operator precedence makes this 256|4|8|(1L<<32)|(1L<<38) = 268 + 4294967296 +
        // 274877906944 = 279172874508. The 1L is required: an int 1 << 32 shifts by 0 and gives 1.
        assertEquals(256L | 4 | 8 | 1L << 32 | 1L << 38, deviceInfo(false).getLong("accessibility"));
    }

    @Test
    public void connectivityTypeReportsTheFirstTransportInOrder() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // With only VPN and Ethernet present, the reported type is "3".
        assertEquals("3", deviceInfo(false).getString("connectivityType"));

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // Adding cellular and Wi-Fi to the same capabilities changes it to "1". Transports are a
        // set, so the order in which they were added plays no part.
        assertEquals("1", deviceInfo(false).getString("connectivityType"));
    }

    @Test
    @Config(shadows = FailingMemoryInfo.class)
    public void memoryFallbackClosesTheObjectWithLmt() throws Exception {
        // FailingMemoryInfo makes getMemoryInfo throw; both memory keys then read "-1", lm is
        // absent, and the object still parses.
        JSONObject info = deviceInfo(false);
        assertEquals("-1", info.getString("tm"));
        assertEquals("-1", info.getString("lmt"));
        assertFalse(info.has("lm"));
    }

    @Test
    public void escapeJsonEscapesBackslashesFirstThenQuotesControlsAndSlashes() {
        // At run time the input is a, backslash, quote, b, slash, c, LF, TAB. It becomes a, two
        // backslashes, backslash-quote, b, backslash-slash, c, backslash-n, backslash-t. Escaping
        // quotes before backslashes would double the backslash added for the quote.
        assertEquals("a\\\\\\\"b\\/c\\n\\t", DeviceInfoCollector.escapeJson("a\\\"b/c\n\t"));
    }

    @Implements(ActivityManager.class)
    public static class FailingMemoryInfo extends ShadowActivityManager {
        @Override
        @Implementation(methodName = "getMemoryInfo")
        protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
            throw new IllegalStateException("no memory info");
        }
    }
}
