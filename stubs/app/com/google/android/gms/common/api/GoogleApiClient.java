// Stand-in for Google Play services' GoogleApiClient (not served here, and no Play services app
// runs here). Nobody is signed in until signIn(player) is called (tests only). connect() answers
// later on the main looper: onConnected when a player is signed in, else onConnectionFailed with
// a sign-in screen as the resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";
    /** How long the stand-in service takes to answer a connect(). */
    static final long ANSWER_DELAY_MS = 500;

    private static Player sSignedInPlayer;

    /** Signs a player in on the stand-in service; only a test calls this. */
    public static void signIn(Player player) {
        sSignedInPlayer = player;
    }

    public static Player getSignedInPlayer() {
        return sSignedInPlayer;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        /**
         * Ignores the API, unlike the real builder, which adds it to the client.
         */
        public Builder addApi(String api) {
            return this;
        }

        /**
         * Ignores the scope as well.
         */
        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> mFailedListeners =
            new ArrayList<OnConnectionFailedListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected, mConnecting;

    /**
     * Connects only if the static player is set when this runs, with no account or Play services
     * app asked, unlike the real client.
     */
    private final Runnable mAnswer = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            if (sSignedInPlayer != null) {
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
            } else {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent(ACTION_SIGN_IN));
                for (OnConnectionFailedListener listener : mFailedListeners)
                    listener.onConnectionFailed(result);
            }
        }
    };

    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        mHandler.postDelayed(mAnswer, ANSWER_DELAY_MS);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mAnswer);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
