/*
 * Holds one TelemetryData record for TelemetryClient.b. When a is called, its first argument must
 * be a TelemetryService, and the record is passed to logTelemetry on that service's getService()
 * result; only then is c(null) called on the second argument.
 */
package app.telemetry;

import com.google.android.gms.common.api.internal.l_2;
import com.google.android.gms.common.internal.TelemetryData;

import k3.i_2;

final class TelemetryCall implements l_2 {
    private final TelemetryData data;

    TelemetryCall(TelemetryData data) {
        this.data = data;
    }

    @Override
    public final void a(Object o, Object obj) {
        TelemetryData telemetryData = this.data;
        TelemetryService client = (TelemetryService) o;
        ((TelemetryServiceApi) client.getService()).logTelemetry(telemetryData);
        ((i_2) obj).c(null);
    }
}
