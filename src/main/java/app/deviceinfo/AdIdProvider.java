/*
 * Gets the advertising id in two independent ways. One calls Play services' AdvertisingIdClient by
 * reflection, so that class need not be present when this code is compiled; getGoogleAdId builds
 * on that. The other, getPlayAdId, binds the ad-id service itself, waits for the connection on a
 * one-slot queue, makes a single binder transaction and then unbinds. Every failure is logged and
 * returned as null or "".
 */
package app.deviceinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.greengrey.aosputils.logger.GGLogger;
import com.greengrey.aosputils.logger.StringUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class AdIdProvider {

    // How long getPlayAdId waits for Google Play services' ad-id service to connect.
    private static final long BIND_WAIT_MILLIS = 1000L;

    /**
     * Google Play services' AdvertisingIdClient.Info, reached by reflection because the host app
     * brings Play services. Null when the class is absent or the call throws.
     */
    public static Object getAdvertisingIdInfo(Context context) {
        try {
            // Catching Throwable covers ClassNotFoundException when Play services is absent, and
            // also errors raised inside the reflected call, which arrive wrapped in
            // InvocationTargetException.
            return Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class)
                    .invoke(null, context);
        } catch (Throwable t) {
            GGLogger.d("Unable to collect advertising id info", t);
            return null;
        }
    }

    /**
     * The id of getAdvertisingIdInfo, "" when there is none.
     */
    public static String getGoogleAdId(Context context) {
        Object adInfo = getAdvertisingIdInfo(context);
        if (adInfo == null)
            return "";
        try {
            // getId is looked up on the runtime class of the info object, and a null id becomes
            // "".
            return StringUtils.emptyIfNull((String) adInfo.getClass().getMethod("getId").invoke(adInfo));
        } catch (Throwable t) {
            GGLogger.d("Unable to collect advertising id", t);
            return "";
        }
    }

    /**
     * Reads the ad id straight from Google Play services' ad-id service over its binder. Returns ""
     * when the service cannot be bound within the wait or the call fails.
     */
    public static String getPlayAdId(Context context) {
        // Capacity 1: onServiceConnected hands over the binder with offer, so a second
        // connection's offer fails quietly instead of blocking the callback thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // false means no service matched the intent; this return and the catch below both come
            // before the try, so unbindService in its finally is not reached on these paths.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                return "";
        } catch (Exception e) {
            GGLogger.d("Unable to bind the ad id service", e);
            return "";
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // poll waits at most BIND_WAIT_MILLIS for onServiceConnected; null means no binder
            // arrived in time, and the finally still unbinds.
            IBinder binder = binders.poll(BIND_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            if (binder == null)
                return "";
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // Transaction code 1, with the interface token written first; the reply begins with an
            // exception header, which readException checks and rethrows before the id string is
            // read.
            binder.transact(1, data, reply, 0);
            reply.readException();
            return StringUtils.emptyIfNull(reply.readString());
        } catch (Exception e) {
            GGLogger.d("Unable to collect Play ad id", e);
            return "";
        } finally {
            data.recycle();
            reply.recycle();
            // Runs on every path after a successful bind, including the timeout, so the connection
            // is released whatever the outcome.
            context.unbindService(connection);
        }
    }
}
