// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base,
// not served): names an API a GoogleApiClient is built with, and the type of its options.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
