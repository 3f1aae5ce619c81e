package com.brirolio.stubs.gms;

// The fused location provider stand-in: Play services give the fixes on a phone; nothing here
// can. LocationServices.FusedLocationApi is a com.google.android.gms.internal.location.zzq
// (play-services-location 17.0.0) whose calls need a connected GoogleApiClient, and none
// connects without Play services. Only that class is shadowed, the client is left as it is: the
// provider answers with MapHost.location and keeps the listener in MapHost.listener.

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzq")
public class LocationShadow {

	@Implementation
	protected Location getLastLocation(GoogleApiClient client) {
		return MapHost.location;
	}

	@Implementation
	protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener l) {
		MapHost.listener = l;
		return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
	}
}
