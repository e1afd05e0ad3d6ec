/*
 * Task that connects to the install referrer service and settles its promise from the connection
 * callbacks, not from execute itself. On a successful setup it resolves with the referrer details
 * and closes the connection; a failed setup code or a dropped service connection rejects with an
 * IOException.
 */
package io.belriza;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.IOException;

/**
 * Reads the install referrer from the Play Store.
 */
class InstallReferrerReader implements Task<ReferrerDetails, Exception> {
    private final Context context;

    InstallReferrerReader(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Promise<ReferrerDetails, Exception> promise) {
        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    promise.reject(new IOException("Install referrer not available, response " + responseCode));
                    return;
                }
                try {
                    // getInstallReferrer can throw, for example when the service is gone, which
                    // rejects instead.
                    promise.resolve(client.getInstallReferrer());
                } catch (Exception ex) {
                    promise.reject(ex);
                } finally {
                    // The connection is ended whether or not the read threw.
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Can arrive after the promise has already settled; with a TaskFuture as the
                // promise that later reject changes nothing, as a CompletableFuture completes only
                // once.
                promise.reject(new IOException("Install referrer service disconnected"));
            }
        });
    }
}
