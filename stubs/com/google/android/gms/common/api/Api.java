// Stand-in for the game services client library, which no registry here serves; see GoogleApiClient.
package com.google.android.gms.common.api;

/** An API a client is built with. */
public final class Api {
}
