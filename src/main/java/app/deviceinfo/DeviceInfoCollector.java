/*
 * Gathers device, system, app, install and network attributes from Android services, settings,
 * Build fields and helper classes, and serializes them as one hand-built JSON string.
 * buildDeviceInfo drives the work. It first brings up an EGL context just long enough to read the
 * GPU strings. It then appends keys in a fixed order, calling the static helpers further down for
 * most values. Most helpers catch their own failures and return a placeholder such as -1, 0, an
 * empty string or null, so a missing permission or service changes a value instead of aborting the
 * whole object. buildAttributionJson builds a separate two-key object.
 */
package app.deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.StructUtsname;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.greengrey.aosputils.logger.GGLogger;
import com.greengrey.aosputils.logger.StringUtils;
import com.greengrey.propertycollector.PropertiesFetcher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and made only of static methods, so it is used through the class name and never
 * instantiated.
 */
public abstract class DeviceInfoCollector {

    /**
     * Returns the default zone's current UTC offset in hours, rounded to one decimal. For +05:30
     * the offset is 19,800,000 ms, which gives 19,800,000 × 10 / 3,600,000 = 55 tenths, so 5.5.
     * For +05:45 it gives 57.5, which Math.round turns into 58, so 5.8.
     */
    public static double getUtcOffsetHours() {
        // The offset is taken at the current instant, so daylight saving time is included in the
        // result.
        return Math.round(TimeZone.getDefault().getOffset(new Date().getTime()) * 10.0 / 3.6E06) / 10.0;
    }

    /**
     * Builds the JSON text by plain string concatenation, so the key order here is the output
     * order. isHuman is a boxed Boolean that is unboxed in the ternaries, so a null argument
     * throws NullPointerException. When isHuman is true, time values are formatted with
     * InstallTimes.dateFormat; otherwise they are written as raw millisecond counts.
     */
    public static String buildDeviceInfo(Context context, Boolean isHuman) {
        // Captured before any other work; the null check further down decides whether the seven
        // display-metric keys are written at all.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // installReferrer supplies the referrer, payload, deep link and tracking values read later
        // in the method.
        InstallReferrer installReferrer = new InstallReferrer(context);

        GlInfo glInfo = new GlInfo();

        // glGetString needs a current GL context, so initEgl must succeed before these three
        // reads. A RuntimeException is only logged. Because the results go into static GlInfo
        // fields, a failed call leaves whatever an earlier call stored there.
        try {
            glInfo.initEgl();
            GlInfo.renderer = GLES10.glGetString(GLES10.GL_RENDERER);
            GlInfo.vendor = GLES10.glGetString(GLES10.GL_VENDOR);
            GlInfo.version = GLES20.glGetString(GLES20.GL_VERSION);
        } catch (RuntimeException e) {
            GGLogger.d(e.toString());
        }


        // Tears down the EGL display and releases the calling thread's binding once the strings
        // are read, then drops the handles so this GlInfo holds no stale references.
        if (glInfo.eglDisplay != null) {
            EGL14.eglTerminate(glInfo.eglDisplay);
            EGL14.eglReleaseThread();
        }
        glInfo.eglDisplay = null;
        glInfo.eglSurface = null;
        glInfo.eglContext = null;


        StringBuilder builder = new StringBuilder();


        // The accessibility value is written as a bare number, not a quoted string, unlike most
        // keys below.
        builder.append("{\"accessibility\":");
        // Bit mask of enabled accessibility services and settings
        long accessibilityFlags = 0L;

        // Treated as empty when the setting is absent, so the substring checks below simply fail
        // and set no bits. Matching is by substring within the colon-separated list of enabled
        // service components.
        String enabled_accessibility_services = StringUtils.emptyIfNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        if (enabled_accessibility_services.contains("AccessibilityMenuService"))
            accessibilityFlags |= 256;
        if (enabled_accessibility_services.contains("SelectToSpeakService"))
            accessibilityFlags |= 512;
        if (enabled_accessibility_services.contains("SoundAmplifierService"))
            accessibilityFlags |= 2;
        if (enabled_accessibility_services.contains("SpeechToTextAccessibilityService"))
            accessibilityFlags |= 128;
        if (enabled_accessibility_services.contains("SwitchAccessService"))
            accessibilityFlags |= 4;

        // Sets bit 1024 when the UI is in night mode. This bit comes from the configuration, not
        // from an accessibility setting.
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            accessibilityFlags |= 1024;
        }

        // Each enabled setting contributes one fixed bit. Bits 1 and 4 through 536870912 are used
        // here or by the service checks above, so no two sources share a bit.
        if (AccessibilitySettings.isEnabled(context, "accessibility_enabled"))
            accessibilityFlags |= 8;
        if (AccessibilitySettings.isEnabled(context, "touch_exploration_enabled"))
            accessibilityFlags |= 16;
        if (AccessibilitySettings.isEnabled(context, "accessibility_display_inversion_enabled"))
            accessibilityFlags |= 32;
        if (AccessibilitySettings.isEnabled(context, "skip_first_use_hints"))
            accessibilityFlags |= 64;
        if (AccessibilitySettings.isEnabled(context, "lock_screen_allow_remote_input"))
            accessibilityFlags |= 2048;
        if (AccessibilitySettings.isEnabled(context, "enabled_accessibility_audio_description_by_default"))
            accessibilityFlags |= 4096;
        if (AccessibilitySettings.isEnabled(context, "accessibility_shortcut_on_lock_screen"))
            accessibilityFlags |= 8192;
        if (AccessibilitySettings.isEnabled(context, "wear_talkback_enabled"))
            accessibilityFlags |= 16384;
        if (AccessibilitySettings.isEnabled(context, "hush_gesture_used"))
            accessibilityFlags |= 32768;
        if (AccessibilitySettings.isEnabled(context, "high_text_contrast_enabled"))
            accessibilityFlags |= 65536;
        if (AccessibilitySettings.isEnabled(context, "accessibility_display_magnification_enabled"))
            accessibilityFlags |= 131072;
        if (AccessibilitySettings.isEnabled(context, "accessibility_display_magnification_navbar_enabled"))
            accessibilityFlags |= 262144;
        if (AccessibilitySettings.isEnabled(context, "accessibility_captioning_enabled"))
            accessibilityFlags |= 524288;
        if (AccessibilitySettings.isEnabled(context, "accessibility_display_daltonizer_enabled"))
            accessibilityFlags |= 1048576;
        if (AccessibilitySettings.isEnabled(context, "accessibility_autoclick_enabled"))
            accessibilityFlags |= 2097152;
        if (AccessibilitySettings.isEnabled(context, "accessibility_large_pointer_icon"))
            accessibilityFlags |= 4194304;
        if (AccessibilitySettings.isEnabled(context, "reduce_bright_colors_activated"))
            accessibilityFlags |= 8388608;
        if (AccessibilitySettings.isEnabled(context, "reduce_bright_colors_persist_across_reboots"))
            accessibilityFlags |= 16777216;
        if (AccessibilitySettings.isEnabled(context, "tty_mode_enabled"))
            accessibilityFlags |= 33554432;
        if (AccessibilitySettings.isEnabled(context, "rtt_calling_mode"))
            accessibilityFlags |= 67108864;
        if (AccessibilitySettings.isEnabled(context, "accessibility_floating_menu_fade_enabled"))
            accessibilityFlags |= 134217728;
        if (AccessibilitySettings.isEnabled(context, "accessibility_show_window_magnification_prompt"))
            accessibilityFlags |= 268435456;
        if (AccessibilitySettings.isEnabled(context, "accessibility_floating_menu_migration_tooltip_prompt"))
            accessibilityFlags |= 536870912;

        // Modes 0 to 3 map to bits 30 to 33, and any other value sets no bit. The shifts use 1L
        // because an int 1<<32 wraps to 1 and would collide with a lower bit. Mode 2, for example,
        // adds 4294967296.
        int accessibility_magnification_mode = AccessibilitySettings.getInt(context, "accessibility_magnification_mode");
        if (accessibility_magnification_mode == 0)
            accessibilityFlags |= 1L<<30;
        else if (accessibility_magnification_mode == 1)
            accessibilityFlags |= 1L<<31;
        else if (accessibility_magnification_mode == 2)
            accessibilityFlags |= 1L<<32;
        else if (accessibility_magnification_mode == 3)
            accessibilityFlags |= 1L<<33;

        // The three settings from here on each map only values 0 and 1, to bit pairs 34–35, 36–37
        // and 38–39. Any other value leaves both bits of its pair clear.
        int accessibility_button_mode = AccessibilitySettings.getInt(context, "accessibility_button_mode");
        if (accessibility_button_mode == 0)
            accessibilityFlags |= 1L<<34;
        else if (accessibility_button_mode == 1)
            accessibilityFlags |= 1L<<35;

        int accessibility_floating_menu_size = AccessibilitySettings.getInt(context, "accessibility_floating_menu_size");
        if (accessibility_floating_menu_size == 0)
            accessibilityFlags |= 1L<<36;
        else if (accessibility_floating_menu_size == 1)
            accessibilityFlags |= 1L<<37;

        int accessibility_floating_menu_icon_type = AccessibilitySettings.getInt(context, "accessibility_floating_menu_icon_type");
        if (accessibility_floating_menu_icon_type == 0)
            accessibilityFlags |= 1L<<38;
        else if (accessibility_floating_menu_icon_type == 1)
            accessibilityFlags |= 1L<<39;


        // Every bit fits below 2^40, so the long prints as a plain non-negative decimal.
        builder.append(accessibilityFlags)
                .append(",\n"
                        + "\"psVersion\":\"");

        // Stays an empty string when the package is not installed or its info cannot be read.
        String psVersion = "";
        try {
            psVersion = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
        } catch (Exception e) {
            GGLogger.d(e.getLocalizedMessage());
        }
        builder.append(psVersion).append("\",\n"
                        + "\"kernel\":");

        // The kernel and gpu sections go through JSONObject, so their strings are escaped and
        // nested as real objects rather than quoted text.
        StructUtsname utsname = Os.uname();
        JSONObject kernel = new JSONObject();
        try {
            kernel.put("version", utsname.version);
            kernel.put("machine", utsname.machine);
            kernel.put("release", utsname.release);
            kernel.put("nodename", utsname.nodename);
            kernel.put("sysname", utsname.sysname);
        } catch (JSONException e) {
            GGLogger.d(e.toString());
        }
        builder.append(kernel.toString()).append(",\n"
                        + "\"gpu\":");

        // These are the static values filled in by the EGL block at the top. A null value is left
        // out of the object by JSONObject.put, so a failed GL read yields fewer keys.
        JSONObject gpu = new JSONObject();
        try {
            gpu.put("vendor", GlInfo.vendor);
            gpu.put("renderer", GlInfo.renderer);
            gpu.put("version", GlInfo.version);
        } catch (JSONException e) {
            GGLogger.d(e.toString());
        }
        builder.append(gpu.toString()).append(",\n"
                        + "\"isUnknown\":\"")
                .append(PropertiesFetcher.isUnknown()).append("\",\n"
                        + "\"isFirstStart\":\"");

        // The preference flag drives two things: isFirstStart is written as its negation, and
        // FetchState.isFetched is updated as a side effect visible to other code. The flag
        // defaults to false, so a fresh install reports isFirstStart true.
        boolean isFetched = context.getSharedPreferences("gg_properties_1.41", Context.MODE_PRIVATE).getBoolean("is_fetched", false);
        GGLogger.d("isFetched " + isFetched);
        FetchState.isFetched = isFetched;
        builder.append(!isFetched)
                                .append("\",\n"
                        + "\"parserVersion\":\"1.41\",\n"

                        + "\"upTime\":\"")
                        .append(isHuman ?
                                InstallTimes.dateFormat.format(SystemClock.uptimeMillis())
                                :
                                String.valueOf(SystemClock.uptimeMillis()))
                .append("\",\n"
                        + "\"realTime\":\"")
                .append(
                        isHuman ?
                                InstallTimes.dateFormat.format(SystemClock.elapsedRealtime())
                                :
                                String.valueOf(SystemClock.elapsedRealtime()))
                .append("\",\n"
                        + "\"lastModified\":\"");

        // Stays 0, the epoch, if the APK path cannot be read. In human mode that prints as the
        // formatted epoch date.
        long lastModified = 0L;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            lastModified = new File(applicationInfo.sourceDir).lastModified();
        } catch (Exception e) {
        }
        builder.append(
                        isHuman ?
                                InstallTimes.dateFormat.format(lastModified)
                                :
                                String.valueOf(lastModified)
                )
                .append("\",\n" +
                        "\"installTime\":\"");

        // installTime and updateTime fall back to 0 on any exception, in the same way as
        // lastModified.
        long installTime = 0L;
        try {
            installTime = InstallTimes.getInstallTime(context, context.getPackageName());
        } catch (Exception e) {
        }
        builder.append(
                        isHuman ?
                                InstallTimes.dateFormat.format(installTime)
                                :
                                String.valueOf(installTime)
                        )
                .append("\",\n" +
                        "\"updateTime\":\"");

        long updateTime = 0L;
        try {
            updateTime = InstallTimes.getUpdateTime(context, context.getPackageName());
        } catch (Exception e) {
        }
        builder.append(isHuman ?
                        InstallTimes.dateFormat.format(updateTime)
                                :
                                String.valueOf(updateTime))
                .append("\",\n" +
                        "\"startTime\":\"")
                .append(isHuman ?
                        InstallTimes.dateFormat.format(System.currentTimeMillis())
                                :
                                String.valueOf(System.currentTimeMillis()))
                .append("\",\n" +
                        "\"deviceSerial\":");

        // The serial is wrapped in quotes only when it does not contain "hardware".
        String serial = Build.SERIAL;
        builder.append(!serial.contains("hardware") ? "\"" + serial + "\"" : serial)
                .append(",\n" +
                        "\"glesVersion\":\"");

        // On failure the key still appears, holding the exception message after an err: prefix.
        String glesVersion;
        try {
            glesVersion = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo()
                    .getGlEsVersion();
        } catch (Exception e) {
            glesVersion = "err:" + e.getLocalizedMessage();
        }
        builder.append(glesVersion).append("\",\n" +
                        "\"defaultUserAgent\":\"");

        // WebSettings.getDefaultUserAgent can throw when WebView is unavailable; the err: prefix
        // marks that case in the output.
        String defaultUserAgent;
        try {
            defaultUserAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            defaultUserAgent = "err:" + e.getLocalizedMessage();
        }
        builder.append(defaultUserAgent).append("\",\n")
                .append("\"webviewPckgInfo\":\"")
                .append(WebViewInfo.getPackageInfo())
                .append("\",\n" +
                        "\"preinstallReferrer\":\"");

        String preinstallReferrer;
        // The lock is on a local object created in this method.
        synchronized (installReferrer) {
            preinstallReferrer = installReferrer.getValue("preinstall_system_installer_referrer");
        }
        // None of these referrer values is escaped, and a null return is written as the text null
        // between quotes.
        builder.append(preinstallReferrer)
                .append("\",\n" +
                        "\"payloadStatus\":\"")
                .append(installReferrer.getPayloadStatus()).append("\",\n")
                .append("\"deepLinkUrl\":\"")
                .append(installReferrer.getDeepLinkUrl()).append("\",\n" +
                        "\"installTracked\":\"")
                .append(installReferrer.getInstallTracked()).append("\",\n" +
                        "\"rawReferrer\":\"")
                .append(installReferrer.getRawReferrer()).append("\",\n" +
                        "\"androidId\":\"")
                .append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).append("\",\n" +
                        "\"networkType\":\"");

        // -1 means the telephony call threw, for example for a missing permission. On API 30 and
        // later the data network type is used; earlier versions use the older general network type
        // call.
        int networkType = -1;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? telephonyManager.getDataNetworkType() : telephonyManager.getNetworkType();
        } catch (Exception e) {
        }
        builder.append(networkType).append("\",\n" +
                        "\"connectivityType\":\"");

        // Transport type of the active network, -1 if unknown
        int connectivityType;
        // Checks run in the order shown and the first matching transport wins, so a network with
        // several transports reports the earliest one. The code written is that transport's
        // NetworkCapabilities constant.
        try {
            // Starts at -1 and is reset to -1 in the catch, so any failure or unmatched transport
            // reports -1.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityType = -1;
            if (connectivityManager != null) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_WIFI;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_CELLULAR;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_ETHERNET;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_VPN;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_BLUETOOTH;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_WIFI_AWARE;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                            connectivityType = NetworkCapabilities.TRANSPORT_LOWPAN;
                        }
                    }
                }
            }
        } catch (Exception e) {
            connectivityType = -1;
        }
        builder.append(connectivityType).append("\",\n" +
                        "\"fbAttributionId\":\"");

        // The attribution ID is read only when the named package has exactly one signing
        // certificate and its char string equals the fixed value. Any mismatch, missing package,
        // empty cursor or exception leaves it null, and null is appended as the text null.
        String fbAttributionId;
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length == 1
                    && "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2"
                    .equals(signatures[0].toCharsString())) {
                // Queries one column, aid, from the package's content provider and reads it from
                // the first row only.
                Cursor cursor = context.getContentResolver()
                        .query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                        new String[]{"aid"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        fbAttributionId = cursor.getString(cursor.getColumnIndex("aid"));
                        // The cursor is closed on both the data and the empty branch. An exception
                        // thrown between query and close skips the close and falls to the catch.
                        cursor.close();
                    } else {
                        cursor.close();
                        fbAttributionId = null;
                    }
                } else {
                    fbAttributionId = null;
                }
            } else {
                fbAttributionId = null;
            }
        } catch (Exception e) {
            fbAttributionId = null;
        }
        // uiMode is written as the raw configuration bit field. The night-mode bit tested earlier
        // is one part of it.
        builder.append(fbAttributionId).append("\",\n" +
                        "\"uiMode\":\"")
                .append(context.getResources().getConfiguration().uiMode).append("\",\n" +
                        "\"googleId\":\"")
                .append(AdIdProvider.getGoogleAdId(context)).append("\",\n")
                .append("\"isAdServicesEnabled\":\"")
                .append(WebViewInfo.isAdServicesEnabled()).append("\",\n")
                .append("\"trackingEnabled\":\"");

        // Stays null, which prints as null, when the advertising info is unavailable. The method
        // is looked up by reflection, and Throwable is caught, so even a null adInfo or a missing
        // method only leaves the value null.
        Boolean trackingEnabled = null;
        try {
            Object adInfo = AdIdProvider.getAdvertisingIdInfo(context);
            Method method = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            Boolean limitAdTracking = (Boolean) method.invoke(adInfo);
            if (limitAdTracking != null) {
                // The output inverts the limit flag: limit on means trackingEnabled false.
                trackingEnabled = !limitAdTracking;
            }
        } catch (Throwable t) {
        }
        // From here to streamVolumeMax is one unbroken append chain. Only deviceName goes through
        // escapeJson; the other strings are inserted as returned.
        builder.append(trackingEnabled).append("\",\n")
                .append("\"playAdId\":\"")
                .append(AdIdProvider.getPlayAdId(context)).append("\",\n")
                .append("\"mac\":\"")
                .append(MacAddress.getMacAddress(context)).append("\",\n" +
                        "\"buildVerRelease\":\"")
                .append(Build.VERSION.RELEASE).append("\",\n" +
                        "\"buildVerInc\":\"")
                .append(Build.VERSION.INCREMENTAL).append("\",\n" +
                        "\"hpeExp\":\"")
                .append(AudioSettings.getHpeExp(context)).append("\",\n" +
                        "\"isScrHdr\":\"")
                .append(AudioSettings.isScreenHdr(context)).append("\",\n" +
                        "\"isPc\":\"")
                .append(AudioSettings.isPc(context)).append("\",\n" +
                        "\"keyb\":\"")
                .append(AudioSettings.getKeyboard(context)).append("\",\n" +
                        "\"stayOn\":\"")
                .append(AudioSettings.getStayOn(context)).append("\",\n" +
                        "\"locMod\":\"")
                .append(getLocationMode(context)).append("\",\n" +
                        "\"extSurr\":\"")
                .append(getExternalSurroundSound(context)).append("\",\n" +
                        "\"alFinAc\":\"")
                .append(getAlwaysFinishActivities(context)).append("\",\n" +
                        "\"deviceName\":\"")
                .append(escapeJson(DeviceSku.getDeviceName(context))).append("\",\n"
                        + "\"secAdId\":\"")
                .append(DeviceSku.getSecAdId(context)).append("\",\n"
                        + "\"model\":\"")
                .append(Build.MODEL).append("\",\n"
                        + "\"brand\":\"")
                .append(Build.BRAND).append("\",\n"
                        + "\"manufacture\":\"")
                .append(Build.MANUFACTURER).append("\",\n"
                        + "\"id\":\"")
                .append(Build.ID).append("\",\n"
                        + "\"type\":\"")
                .append(Build.TYPE).append("\",\n"
                        + "\"tags\":\"")
                .append(Build.TAGS).append("\",\n"
                        + "\"device\":\"")
                .append(Build.DEVICE).append("\",\n"
                        + "\"fingerprint\":\"")
                .append(Build.FINGERPRINT).append("\",\n"
                        + "\"product\":\"")
                .append(Build.PRODUCT).append("\",\n"
                        + "\"hardware\":\"")
                .append(Build.HARDWARE).append("\",\n"
                        + "\"board\":\"")
                .append(Build.BOARD).append("\",\n"
                        + "\"display\":\"")
                .append(Build.DISPLAY).append("\",\n"
                        + "\"odmSku\":\"")
                .append(DeviceSku.getOdmSku()).append("\",\n"
                        + "\"sku\":\"")
                .append(DeviceSku.getSku()).append("\",\n"
                        + "\"socManufacture\":\"")
                .append(DeviceSku.getSocManufacturer()).append("\",\n"
                        + "\"socModel\":\"")
                .append(DeviceSku.getSocModel()).append("\",\n"
                        + "\"radioVersion\":\"")
                .append(Build.getRadioVersion()).append("\",\n"
                        + "\"bootloader\":\"")
                .append(Build.BOOTLOADER).append("\",\n"
                        + "\"user\":\"")
                .append(Build.USER).append("\",\n"
                        + "\"supportedAbis\":\"")
                .append(Arrays.asList(Build.SUPPORTED_ABIS)).append("\",\n"
                        + "\"supported32BitAbis\":\"")
                .append(Arrays.asList(Build.SUPPORTED_32_BIT_ABIS)).append("\",\n"
                        + "\"supported64BitAbis\":\"")
                .append(Arrays.asList(Build.SUPPORTED_64_BIT_ABIS)).append("\",\n"
                        + "\"versionBaseOs\":\"")
                .append(DeviceSku.getBaseOs()).append("\",\n"
                        + "\"versionCodeName\":\"")
                .append(Build.VERSION.CODENAME).append("\",\n"
                        + "\"host\":\"")
                .append(Build.HOST).append("\",\n"
                        + "\"apiLevel\":\"")
                .append(Build.VERSION.SDK_INT).append("\",\n"
                        + "\"locale\":\"")
                .append(LocaleUtil.getLocale(context.getResources().getConfiguration())).append("\",\n"
                        + "\"os\":\"")
                .append(Build.VERSION.RELEASE)
                .append("\",\n"
                + "\"pc\":\"")
                .append(Runtime.getRuntime().availableProcessors()).append("\",\n"
                + "\"gy\":\"")
                .append(hasGyroscope(context)).append("\",\n"
                + "\"countryCode\":\"")
                .append(getSimCountryCode(context)).append("\",\n"
                + "\"networkRestricted\":\"")
                .append(isConstrainedNetworkEnabled(context)).append("\",\n"
                + "\"tzOffset\":\"")
                .append(getUtcOffsetHours()).append("\",\n")
                .append("\"timeZone\":\"")
                .append(getTimeZoneId()).append("\",\n")
                .append("\"timeZoneID\":\"")
                .append(getZoneId()).append("\",\n")
                .append("\"mcc\":\"")
                .append(getMobileCountryCode(context)).append("\",\n")
                .append("\"mnc\":\"")
                .append(getMobileNetworkCode(context)).append("\",\n")
                .append("\"carrier\":\"")
                .append(getCarrierName(context)).append("\",\n")
                .append("\"isMusicActive\":\"")
                .append(isMusicActive(context)).append("\",\n")
                .append("\"isSpeakerphoneOn\":\"")
                .append(isSpeakerphoneOn(context)).append("\",\n")
                .append("\"screenBrightness\":\"")
                .append(getScreenBrightness(context)).append("\",\n")
                .append("\"networkInterfaces\":\"")
                .append(hasVpnInterface()).append("\",\n")
                .append("\"soundOutputs\":\"")
                .append(getSoundOutputs(context)).append("\",\n")
                .append("\"telephony\":\"")
                .append(getSimCountryCodeUpper(context)).append("\",\n")
                .append("\"font\":\"")
                .append(getFontScale(context)).append("\",\n")
                .append("\"orientation\":\"")
                .append(getOrientation(context)).append("\",\n")
                .append("\"streamVolume\":\"")
                .append(getStreamVolume2(context)).append("\",\n")
                .append("\"streamVolumeMax\":\"")
                .append(getStreamMaxVolume2(context)).append("\",\n");

        // Written as one space-separated string: stay-on flag, status, level, then a trailing
        // space, for example "true 2 57 ".
        BatteryInfo batteryInfo = getBatteryInfo(context);
        builder.append("\"battery\":\"")
                .append(batteryInfo.stayOn).append(" ").append(batteryInfo.status).append(" ").append(batteryInfo.level).append(" ")
                .append("\",\n");


        // The sua key is written only when the block completes, and a null property is written as
        // null.
        try {
            String sua = System.getProperty("http.agent");
            builder.append("\"sua\":\"").append(sua).append("\",\n");
        } catch (Exception e) {
        }

        // Unlike networkType above, no API-level branch is used here. If the call throws, the rat
        // key is left out entirely rather than given a placeholder.
        try {
            int dataNetworkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType();
            builder.append("\"rat\":\"").append(dataNetworkType).append("\",\n");
        } catch (Exception e) {
            GGLogger.d("Unable to collect data network type", e);
        }
        // getRealScreenSize returns a Point, so the value is Point's toString form, not a bare
        // width and height.
        builder.append("\"realSize\":\"").append(getRealScreenSize(context)).append("\",\n");


        // If the metrics are null, all seven display keys are left out.
        if (displayMetrics != null) {
            builder.append("\"widthPixels\":\"").append(displayMetrics.widthPixels).append("\",\n"+
                    "\"heightPixels\":\"").append(displayMetrics.heightPixels).append("\",\n"+
                    "\"scaledDensity\":\"").append(displayMetrics.scaledDensity).append("\",\n"+
                    "\"density\":\"").append(displayMetrics.density).append("\",\n"+
                    "\"densityDpi\":\"").append(displayMetrics.densityDpi).append("\",\n"+
                    "\"xdpi\":\"").append(displayMetrics.xdpi).append("\",\n"+
                    "\"ydpi\":\"").append(displayMetrics.ydpi).append("\",\n");

        }


        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        PackageInfo packageInfo = null;
        String installerName = null;
        // The inner try keeps packageInfo when only the installer lookup fails. Missing values
        // become an empty string or -1 in the output.
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            try {
                installerName = packageManager.getInstallerPackageName(applicationInfo.packageName);
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }

        // getApplicationLabel returns a CharSequence that is appended unescaped.
        builder.append("\"appName\":\"").append(packageManager.getApplicationLabel(applicationInfo)).append("\",\n")
                .append("\"appVersion\":\"").append((packageInfo != null ? packageInfo.versionName : "")).append("\",\n")
                .append("\"appVersionCode\":\"").append((packageInfo != null ? packageInfo.versionCode : -1)).append("\",\n")
                .append("\"packageName\":\"").append(applicationInfo.packageName).append("\",\n")
                .append("\"installerName\":\"").append((installerName != null ? installerName : "")).append("\",\n");


        // The memory keys come last because their final entry ends without a comma. The closing
        // brace at the end then completes the object.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

        if (activityManager != null) {
            try {
                activityManager.getMemoryInfo(memInfo);

                // Free memory, total memory, the low-memory threshold in bytes, and the low-memory
                // flag, in that order.
                builder.append("\"fm\":\"").append(memInfo.availMem).append("\",\n");
                builder.append("\"tm\":\"").append(memInfo.totalMem).append("\",\n");
                builder.append("\"lmt\":\"").append(memInfo.threshold).append("\",\n");
                builder.append("\"lm\":\"").append(memInfo.lowMemory).append("\"\n");
            } catch (Throwable t) {
                // On failure three -1 placeholders are written, and lmt becomes the last entry
                // without a trailing comma.
                builder.append("\"fm\":\"").append(-1L).append("\",\n");
                builder.append("\"tm\":\"").append(-1L).append("\",\n");
                builder.append("\"lmt\":\"").append(-1L).append("\"\n");
                GGLogger.d("Unable to collect memory info.", t);
            }
        }
        builder.append("}");
        return builder.toString();
    }


    /**
     * Uses the first advertising ID that is non-null and non-empty, falling back to the second
     * provider. Both values are inserted unescaped, so a null becomes the text null. The result is
     * a two-key object such as {"advertisingId":"x","appsflyerId":"y"}.
     */
    public static String buildAttributionJson(Context context, String appsFlyerId){

        String advertisingID = AdIdProvider.getGoogleAdId(context);
        if (advertisingID == null || advertisingID.isEmpty())
            advertisingID = AdIdProvider.getPlayAdId(context);

        StringBuilder sb = new StringBuilder();

        sb.append("{\"advertisingId\":\"")
                .append(advertisingID)
                .append("\"").append(',')
                .append("\"appsflyerId\":\"")
                .append(appsFlyerId)
                .append("\"")
                .append('}');

        return sb.toString();
    }



    /**
     * Backslashes are doubled first. Otherwise the backslashes added by the later replacements
     * would be doubled again. For example, a"b becomes a\"b and a/b becomes a\/b. A null argument
     * throws NullPointerException.
     */
    public static String escapeJson(String json) {
        return json.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b")
                .replace("\f", "\\f")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                .replace("/", "\\/");
    }


    /**
     * True only when the sensor service exists and reports a default gyroscope.
     */
    public static boolean hasGyroscope(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }


    /**
     * Locale.ENGLISH keeps the upper-casing independent of the device language, so "tr" becomes
     * "TR" everywhere. The result is an empty string when there is no telephony service.
     */
    public static String getSimCountryCodeUpper(Context context) {
        String code = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            code = manager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
        return code;
    }


    /**
     * Scans every network interface and returns true at the first display name containing tun, ppp
     * or ipsec anywhere in the name. Any Throwable, including a null enumeration when no
     * interfaces exist, is logged and yields false.
     */
    public static boolean hasVpnInterface() {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();

            while (enumeration.hasMoreElements()) {
                String displayName = enumeration.nextElement().getDisplayName();
                if (displayName.contains("tun") //"tun0", "tun1"
                        || displayName.contains("ppp") //"ppp0"
                        || displayName.contains("ipsec")) { //"ipsec0"
                    return true;
                }
            }
        } catch (Throwable t) {
            GGLogger.d("Unable to check Network Interfaces", t);
        }

        return false;
    }

    /**
     * Returns the same value as getZoneId; both are written to the output under separate keys.
     */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The network operator string is MCC followed by MNC, so the first up to three characters are
     * the country code. For "310260" this gives "310"; a shorter string such as "31" is returned
     * whole. Math.min keeps substring in bounds. A null operator throws inside the try and the
     * result stays "".
     */
    public static String getMobileCountryCode(Context context) {
        String mccResult = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                String networkOperator = tm.getNetworkOperator();

                mccResult = networkOperator.substring(0, Math.min(3, networkOperator.length()));

            } catch (Throwable t) {
                GGLogger.d("Unable to collect mobile country code", t);
            }
        }
        return mccResult;
    }

    public static String getZoneId() {

        return TimeZone.getDefault().getID();
    }

    /**
     * Takes everything after the first three characters, the counterpart of getMobileCountryCode.
     * "310260" gives "260", and a string of three or fewer characters gives "".
     */
    public static String getMobileNetworkCode(Context context) {
        String mncResult = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                String networkOperator = tm.getNetworkOperator();

                mncResult = networkOperator.substring(Math.min(3, networkOperator.length()));

            } catch (Throwable t) {
                GGLogger.d("Unable to collect mobile network code", t);
            }
        }

        return mncResult;
    }

    /**
     * Returns "" when there is no telephony service or the call throws.
     */
    public static String getCarrierName(Context context) {
        String carrierNameResult = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                carrierNameResult = tm.getNetworkOperatorName();
            } catch (Throwable t) {
                GGLogger.d("Unable to collect carrier", t);
            }
        }

        return carrierNameResult;
    }

    /**
     * Returns 0 when the setting is unset.
     */
    public static int getAlwaysFinishActivities(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
    }

    /**
     * Returns the same value as getSimCountryCodeUpper; the output writes it under both
     * countryCode and telephony.
     */
    public static String getSimCountryCode(Context context) {
        String code = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            code = manager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
        return code;
    }

    /**
     * Returns 0 when the global setting is absent.
     */
    public static int getExternalSurroundSound(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "external_surround_sound_enabled", 0);
    }


    /**
     * Returns 0, which equals Configuration.ORIENTATION_UNDEFINED, when the context, resources or
     * configuration is null. Otherwise it returns the configuration's orientation constant.
     */
    public static int getOrientation(Context context) {
        if(context == null) return 0;
        Resources r = context.getResources();
        if (r == null) return 0;
        Configuration c = r.getConfiguration();
        if (c == null) return 0;
        return c.orientation;
    }

    /**
     * Returns a boxed value so that a missing audio service can be reported as null rather than
     * false.
     */
    public static Boolean isMusicActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return null;
        return audioManager.isMusicActive();
    }

    public static Boolean isSpeakerphoneOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return null;
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Falls back to LOCATION_MODE_OFF when the setting cannot be read as an int.
     */
    public static int getLocationMode(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Starts from 480 by 320, which is returned unchanged when there is no window manager.
     */
    public static Point getRealScreenSize(Context context) {
        Point screenSize = new Point();
        screenSize.x = 480;
        screenSize.y = 320;

        // The current VM policy is saved before relaxing it to LAX, and is put back after the
        // lookups.
        final StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX); // disable detection

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null){
            Display display = windowManager.getDefaultDisplay();
            // On API 30 and later the maximum window bounds are used; earlier versions fill the
            // point from the default display's real size, including system decorations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  // API 30+
                    Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
                    screenSize = new Point(bounds.width(), bounds.height());
            }else{
                display.getRealSize(screenSize);
            }
        }

        StrictMode.setVmPolicy(vmPolicy);    // enable detection again
        return screenSize;
    }

    /**
     * Returns 0 when the setting is missing. Otherwise it returns the raw stored brightness value.
     */
    public static Integer getScreenBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            GGLogger.d("Unable to collect screen brightness", e);
            return 0;
        }
    }

    /**
     * Returns the {@link AudioDeviceInfo} device types of the current
     * audio outputs, separated by commas.
     */
    public static String getSoundOutputs(Context context) {

        // With no audio service the result is "", the same as a device with no outputs.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            StringBuilder soundOutputs = new StringBuilder();
            AudioDeviceInfo[] deviceList = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Each output device type is followed by a comma, and the last comma is then removed.
            // Types 2 and 8 therefore give "2,8".
            for (AudioDeviceInfo info : deviceList) {
                soundOutputs.append(info.getType());
                soundOutputs.append(",");
            }
            if (soundOutputs.length() > 0 && soundOutputs.charAt(soundOutputs.length() - 1) == ',') {
                soundOutputs.deleteCharAt(soundOutputs.length() - 1);
            }

            String soundOutputsString = soundOutputs.toString();
            // An empty result is only logged; the caller still receives "".
            if (TextUtils.isEmpty(soundOutputsString)) {
                GGLogger.d("No sound outputs detected");
            }

            return soundOutputsString;
        }

        return "";
    }

    /**
     * Any Throwable, including a null audio manager, is logged and gives 0 for the music stream
     * volume. getStreamMaxVolume2 below follows the same pattern.
     */
    public static Integer getStreamVolume2(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable t) {
            GGLogger.d("Unable to collect device volume", t);
        }
        return 0;
    }

    public static Integer getStreamMaxVolume2(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable t) {
            GGLogger.d("Unable to collect device volume", t);
        }
        return 0;
    }

    /**
     * True only for RESTRICT_BACKGROUND_STATUS_ENABLED. The whitelisted and disabled statuses, a
     * failed call, and a missing service all give false.
     */
    public static boolean isConstrainedNetworkEnabled(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            try {
                switch (manager.getRestrictBackgroundStatus()) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        return true;
                }
            } catch (Throwable t) {
                GGLogger.d("Unable to collect constrained network info.", t);
            }

            return false;
        }
        return false;
    }

    /**
     * Registering a null receiver for the battery-changed action just returns the last sticky
     * intent, so no listener is left registered.
     */
    public static BatteryInfo getBatteryInfo(Context context) {
        BatteryInfo batteryInfo = new BatteryInfo();

        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Without an intent both values become 0, which the check below turns into a level of -1.
        float level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
        float scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;

        // A level or scale of 0, as when there is no battery intent, is reported as -1 rather than
        // computed. Otherwise the result is a truncated percentage: level 57 with scale 100 gives
        // 57, and level 1 with scale 3 gives 33.
        if (level == 0 || scale == 0) {
            batteryInfo.level = -1;
        } else {
            batteryInfo.level = (int) ((level / scale) * 100);
        }
        // Status is -1 when there is no intent.
        batteryInfo.status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        // stayOn is true when the stay-on-while-plugged-in setting is greater than 0, that is,
        // when any plug type keeps the screen on. An absent setting reads as -1 and gives false.
        batteryInfo.stayOn = (Settings.Global.getInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, -1) > 0);

        return batteryInfo;
    }

    /**
     * Returns -1 when the font scale setting has never been stored.
     */
    public static float getFontScale(Context context) {
        try {
            return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
        } catch (Settings.SettingNotFoundException e) {
            GGLogger.d("Error collecting font scale", e);
            return -1;
        }
    }
}
