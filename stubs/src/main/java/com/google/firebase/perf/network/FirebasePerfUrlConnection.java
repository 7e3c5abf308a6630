// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (firebase-perf): no
// traces are taken; the connection is handed back unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
