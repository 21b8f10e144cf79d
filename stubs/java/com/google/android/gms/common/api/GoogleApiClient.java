// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base, not served): holds the APIs and options it was built with, for the calls
// that take it (Auth.GoogleSignInApi). The stand-in needs no connection to a Play services
// process, so it cannot fail to connect and never calls an OnConnectionFailedListener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Map<Api<?>, Api.ApiOptions> apis;

    private GoogleApiClient(Map<Api<?>, Api.ApiOptions> apis) {
        this.apis = apis;
    }

    /**
     * The stand-in's own: the options api was added with. Like the calls of Play services, it
     * throws when the client was built without api.
     */
    @SuppressWarnings("unchecked")
    public <O extends Api.ApiOptions> O getApiOptions(Api<O> api) {
        if (!apis.containsKey(api))
            throw new IllegalArgumentException("GoogleApiClient is not configured to use " + api.getName());
        return (O) apis.get(api);
    }

    public static final class Builder {
        private final Map<Api<?>, Api.ApiOptions> apis = new HashMap<>();

        public Builder(Context context) {
        }

        /** Ties the client to the activity; with nothing to connect, listener is never called. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty())
                throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(apis);
        }
    }
}
