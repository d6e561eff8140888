/*
 * Creates the TelemetryService connection for TelemetryClient's API. It casts the untyped options
 * argument to the client's options type and forwards the context, looper, settings, callbacks and
 * listener unchanged.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.j_2;

import u2.i_2;

final class TelemetryClientBuilder extends t2.a_2.a_3 {
    @Override
    public final t2.a_2.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 settings, Object obj,
            com.google.android.gms.common.api.internal.d_2 callbacks, j_2 listener) {
        i_2 options = (i_2) obj;
        return new TelemetryService(context, looper, settings, options, callbacks, listener);
    }
}
