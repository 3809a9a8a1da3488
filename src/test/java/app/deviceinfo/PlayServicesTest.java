/*
 * Each test sets up Play components in Robolectric and checks the referrer and ad-id keys of the
 * collector's JSON, or InstallReferrer directly. The referrer tests install a Play Store package
 * with a service answering the install referrer interface. The ad-id test binds the ad-id intent
 * to a binder. answering builds those binders: each accepts only transaction 1, checks the
 * interface token and writes a no-exception header before the test's reply. The @After hook clears
 * the static AdvertisingIdClient.id, so one test's Google id does not carry into the next.
 */
package app.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * InstallReferrer and AdIdProvider, with test binders standing in for the Play Store's install
 * referrer service and Google Play services' ad-id service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    private static final String PLAY_AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private static final ComponentName REFERRER_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noGoogleAdId() {
        AdvertisingIdClient.id = null;
    }

    private JSONObject deviceInfo() throws Exception {
        return new JSONObject(DeviceInfoCollector.buildDeviceInfo(app, false));
    }

    @Test
    public void referrerWithoutPlayStoreIsFeatureNotSupported() throws Exception {
        JSONObject info = deviceInfo();
        // With no Play Store installed, the client answers FEATURE_NOT_SUPPORTED, code 2, and
        // every referrer key keeps its default.
        assertEquals("2", info.getString("payloadStatus"));
        assertEquals("", info.getString("preinstallReferrer"));
        assertEquals("", info.getString("deepLinkUrl"));
        assertEquals("false", info.getString("installTracked"));
        assertEquals("", info.getString("rawReferrer"));
    }

    @Test
    public void referrerFromPlayStoreFillsTheReferrerKeys() throws Exception {
        // preinstall_system_installer_referrer feeds preinstallReferrer, and deep_link is
        // percent-encoded, so the assertions also check the decoding.
        String referrer = "utm_source=a&preinstall_system_installer_referrer=oem1&deep_link=https%3A%2F%2Fx.example%2Fp";
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        // A nonzero begin timestamp makes installTracked true.
        answer.putLong("install_begin_timestamp_seconds", 1_700_000_000L);
        standInPlayStore(answer);
        // Delivers onServiceConnected inside bindService instead of posting it, so the answer
        // arrives within the one-second wait.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

        JSONObject info = deviceInfo();
        assertEquals("oem1", info.getString("preinstallReferrer"));
        assertEquals("https://x.example/p", info.getString("deepLinkUrl"));
        // 0 is the client's OK response code.
        assertEquals("0", info.getString("payloadStatus"));
        assertEquals("true", info.getString("installTracked"));
        assertEquals(referrer, info.getString("rawReferrer"));
    }

    @Test
    public void unansweredReferrerWaitsAboutASecond() {
        // The connection is delivered on the main looper, which the waiting caller holds.
        standInPlayStore(new Bundle());
        // Construction starts both the deadline and the connection, before start is read below.
        InstallReferrer referrer = new InstallReferrer(app);
        long start = System.currentTimeMillis();
        String value;
        synchronized (referrer) {
            value = referrer.getValue("utm_source");
        }
        long waited = System.currentTimeMillis() - start;

        assertEquals("", value);
        // Still -1, so the callback never ran.
        assertEquals(-1, referrer.getPayloadStatus());
        // The lower bound is 900 ms, not 1000: the deadline was fixed at construction, before
        // start was read, so the measured wait is slightly under one second. The 5000 ms upper
        // bound leaves room for a slow machine.
        assertTrue("waited " + waited + " ms", waited >= 900 && waited < 5000);
    }

    private void standInPlayStore(Bundle answer) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = REFERRER_SERVICE.getPackageName();
        playStore.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // The service and its intent filter let the client resolve its bind intent;
        // setComponentNameAndServiceForBindService then supplies the binder it connects to.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REFERRER_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REFERRER_SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE,
                answering("com.google.android.finsky.externalreferrer.IGetInstallReferrerService", reply -> {
                    // The 1 ahead of the Bundle marks a non-null parcelable, which is how AIDL
                    // lays out a returned object.
                    reply.writeInt(1);
                    answer.writeToParcel(reply, 0);
                }));
    }

    @Test
    public void attributionTakesTheGoogleAdIdElseThePlayAdId() throws Exception {
        // With no Google ad id and no ad-id service bound, advertisingId is "", but the key is
        // still written.
        assertEquals("{\"advertisingId\":\"\",\"appsflyerId\":\"af-1\"}", DeviceInfoCollector.buildAttributionJson(app, "af-1"));

        Intent adIdService = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adIdService,
                new ComponentName("com.google.android.gms", "AdIdService"),
                answering("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", reply -> reply.writeString(PLAY_AD_ID)));
        // Makes bindService call onServiceConnected at once, so AdIdProvider's poll finds the
        // binder without waiting.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        assertEquals("{\"advertisingId\":\"" + PLAY_AD_ID + "\",\"appsflyerId\":\"af-1\"}",
                DeviceInfoCollector.buildAttributionJson(app, "af-1"));
        // The same binder also fills playAdId in the device info.
        assertEquals(PLAY_AD_ID, deviceInfo().getString("playAdId"));

        AdvertisingIdClient.id = "google-1";
        AdvertisingIdClient.limitAdTracking = true;
        // Once the reflected Google id is set, it takes precedence over the Play ad id.
        assertEquals("{\"advertisingId\":\"google-1\",\"appsflyerId\":\"af-1\"}", DeviceInfoCollector.buildAttributionJson(app, "af-1"));
        JSONObject info = deviceInfo();
        assertEquals("google-1", info.getString("googleId"));
        // limitAdTracking true is reported as trackingEnabled false.
        assertEquals("false", info.getString("trackingEnabled"));
    }

    private interface Answer {
        void write(Parcel reply);
    }

    /** A binder that answers transaction 1 of the named interface. */
    private static IBinder answering(String descriptor, Answer answer) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Returning false for other codes makes the transaction fail as unknown.
                if (code != 1)
                    return false;
                // enforceInterface throws SecurityException when the token differs, so a wrong
                // descriptor on the calling side fails the call.
                data.enforceInterface(descriptor);
                // The no-exception header must come first, because the reader calls readException
                // before reading the payload, as AdIdProvider does.
                reply.writeNoException();
                answer.write(reply);
                return true;
            }
        };
    }
}
