package com.selbetia.passconnect;

import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.utils.iM3Logger;

class MainApp$2 implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks {

	final MainApp app;

	MainApp$2( MainApp app ) {

		this.app = app;
	}

	@Override
	public void onConnected( android.os.Bundle bundle ) {

		iM3Logger.debug( "GMS connected" );
		NotificationHelper.cancelLocalNotification(app);
		// Queued geofences are flushed only after startBeaconService has run.
		if ( app.started ) app.updateGeofences();
		for ( MainApp.OnLocationClientAvailableListener listener : app.locationClientListeners ) {
			listener.onLocationClientAvailable( app.googleApiClient );
		}
		// Cleared so each waiting listener is called only once.
		app.locationClientListeners.clear();
	}

	@Override
	public void onConnectionSuspended( int cause ) {

		iM3Logger.debug( "GMS connection suspended" );
	}
}
