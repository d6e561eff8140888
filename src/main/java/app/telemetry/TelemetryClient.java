/*
 * Client for TelemetryData records, built on an API registered under the name
 * "ClientTelemetry.API" whose connection objects TelemetryClientBuilder creates. The static block
 * sets CLIENT_BUILDER before API because API's constructor takes it. Each call to b wraps the
 * record in a new TelemetryCall, passes the built object to d and returns what d returns.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.n_2;
import com.google.android.gms.common.internal.TelemetryData;

import u2.h_2;
import u2.i_2;

public final class TelemetryClient extends t2.e_2<i_2> implements h_2 {

	private static final t2.a_2.g_2<TelemetryService> CLIENT_KEY = new t2.a_2.g_2<>();
	private static final t2.a_2.a_3<TelemetryService, i_2> CLIENT_BUILDER;
	public static final int apiVersion = 0;

	private static final t2.a_2<i_2> API;

	static {
		CLIENT_BUILDER = new TelemetryClientBuilder();
		API = new t2.a_2<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
	}

	public TelemetryClient(Context context, i_2 options) {
        super(context, API, options, t2.e_2.a_2.c);
	}

	@Override
	public final k3.h_2<Void> b(TelemetryData telemetryData) {
		com.google.android.gms.common.api.internal.n_2.a_2 builder = n_2.a();
		builder.d(d3.d_2.a);
		builder.c(false);
		builder.b(new TelemetryCall(telemetryData));
		return d(builder.a());
	}
}
