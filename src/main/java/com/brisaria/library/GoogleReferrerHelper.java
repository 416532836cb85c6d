/*
 * Reads the Play install referrer and passes it to Unity, keeping one shared client at a time.
 * start builds and connects the client, an OK setup triggers getArgs, and end closes and clears
 * the field so the next start begins fresh.
 */
package com.brisaria.library;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.unity3d.player.UnityPlayer;

public class GoogleReferrerHelper {
    private static final String TAG = "[PlayInstallReferrer]";

    private static GoogleReferrerHelper instance;

    public static GoogleReferrerHelper getIns() {
        if (instance == null) {
            instance = new GoogleReferrerHelper();
        }
        return instance;
    }

    private InstallReferrerClient mReferrerClient;

    public void start(Context context) {
        // A repeated start closes the previous client first, so only one connection is held.
        if (null != mReferrerClient) {
            end();
        }

        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // On any other response the client stays connected until end or a later start.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    getArgs();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Only logs; the field is kept, so the next start is what replaces this client.
                Log.e(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }

    // Forwards the install referrer string to the Unity object "ReferrerUrlRoot", then closes the connection.
    public void getArgs() {
        try {
            String referrer = mReferrerClient.getInstallReferrer().getInstallReferrer();
            UnityPlayer.UnitySendMessage("ReferrerUrlRoot", "accpetReferrerInfo", referrer);
            end();
        } catch (RemoteException e) {
            Log.e(TAG, "getArgs error");
            e.printStackTrace();
            end();
        }
    }


    public void end() {
        if (null != mReferrerClient) {
            mReferrerClient.endConnection();
            // Clearing the field makes repeated end calls harmless and lets start see there is no
            // live client.
            mReferrerClient = null;
        }
    }
}
