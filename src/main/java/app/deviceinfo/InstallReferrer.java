/*
 * Turns the Play Install Referrer client's asynchronous callback into blocking getters. The
 * constructor fixes a deadline one second out and starts the connection. The callback stores the
 * response code, the referrer string and the install-begin flag under the object's lock, then
 * wakes waiters. getValue blocks until that answer arrives or the deadline passes. The other
 * getters don't wait and return whatever is stored, so calling them before getValue may give the
 * defaults.
 */
package app.deviceinfo;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.greengrey.aosputils.logger.GGLogger;
import com.greengrey.aosputils.logger.StringUtils;

/**
 * Asks the Play Store for this app's install referrer through the Play Install Referrer client.
 * The connection starts in the constructor; the answer arrives on the client's callback and is
 * kept under this object's lock.
 */
public class InstallReferrer implements InstallReferrerStateListener {

    // How long getValue waits for the Play Store's answer, counted from construction.
    private static final long WAIT_MILLIS = 1000L;

    private final InstallReferrerClient client;
    private final long deadline;

    private boolean answered;
    /**
     * Stays -1 until the callback stores a response code; the tests read -1 as no answer received.
     */
    private int payloadStatus = -1;
    private String rawReferrer = "";
    private boolean installTracked;

    public InstallReferrer(Context context) {
        // The deadline is fixed before connecting, so time spent between construction and getValue
        // counts against the one-second wait.
        deadline = System.currentTimeMillis() + WAIT_MILLIS;
        client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        ReferrerDetails details = null;
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                // Fetched before taking the lock, so the synchronized getters are not blocked
                // while this remote call runs.
                details = client.getInstallReferrer();
            } catch (Exception e) {
                GGLogger.d(e.getLocalizedMessage());
            }
        }
        synchronized (this) {
            payloadStatus = responseCode;
            if (details != null) {
                rawReferrer = StringUtils.emptyIfNull(details.getInstallReferrer());
                // A begin timestamp of 0 is taken to mean no tracked install.
                installTracked = details.getInstallBeginTimestampSeconds() != 0;
            }
            answered = true;
            notifyAll();
        }
        // The client is never reconnected, so each InstallReferrer receives at most one answer.
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Waits for the Play Store's answer until about a second after construction, then returns the
     * key's decoded parameter in the raw referrer, "" when absent.
     */
    public synchronized String getValue(String key) {
        long left = deadline - System.currentTimeMillis();
        // Loops because wait can return early, spuriously or from notifyAll; left is recomputed
        // from the fixed deadline each time. If the answer is already in, the loop is skipped.
        while (!answered && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag, stops waiting and falls through to parse whatever
                // referrer is stored so far.
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        String value = Uri.parse("?" + rawReferrer).getQueryParameter(key);
        return value == null ? "" : value;
    }

    public synchronized int getPayloadStatus() {
        return payloadStatus;
    }

    public String getDeepLinkUrl() {
        return getValue("deep_link");
    }

    public synchronized boolean getInstallTracked() {
        return installTracked;
    }

    public synchronized String getRawReferrer() {
        return rawReferrer;
    }
}
