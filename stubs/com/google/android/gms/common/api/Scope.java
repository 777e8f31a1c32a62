// Stand-in for the game services client library, which no registry here serves; see GoogleApiClient.
package com.google.android.gms.common.api;

/** An OAuth scope a client asks for. */
public final class Scope {
    public Scope(String uri) {
    }
}
