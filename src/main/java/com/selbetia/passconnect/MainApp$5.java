package com.selbetia.passconnect;

import android.os.AsyncTask;

import com.selbetia.toolkit.utils.iM3Logger;

/**
 * Tells the server to stop push for this device. The server call is attempted once.
 */
class MainApp$5 extends AsyncTask<Void, Void, Boolean> {

	final MainApp app;

	MainApp$5( MainApp app ) {

		this.app = app;
	}

	@Override
	protected Boolean doInBackground( Void[] param ) {

		com.selbetia.passconnect.domainobjects.WebServiceRequest request = new com.selbetia.passconnect.domainobjects.WebServiceRequest();
		String webserviceURL = com.selbetia.passconnect.api.PassMarketConsumerAPI.getServer() == com.selbetia.passconnect.api.PassMarketConsumerAPI.Server.PRODUCTION
				? "https://devices.cardhub.example/api/androidmobileapp/"
				: "https://stagedevices.cardhub.example/api/androidmobileapp/";
		String agencyID = com.selbetia.passconnect.api.PassMarketConsumerAPI.getServer() == com.selbetia.passconnect.api.PassMarketConsumerAPI.Server.PRODUCTION
				? app.getString( com.tsc.passconnect.R.string.agency_id_production )
				: app.getString( com.tsc.passconnect.R.string.agency_id_stage );
		request.setUrl( webserviceURL );
		request.setAuthorizationToken(
				com.selbetia.passconnect.api.PassMarketConsumerAPI.getAuthorizationToken() );
		request.setDeviceId( com.selbetia.passconnect.api.PassMarketConsumerAPI.getDeviceId().toString() );
		request.setPackageName( app.getPackageName() );
		request.setAgencyId( agencyID );
		com.selbetia.passconnect.domainobjects.WebServiceResponse response = com.selbetia.passconnect.webservices.WebServices.unregisterDevice(
				request );
		// Unlike registration, only 200 counts as success here. A failure is logged, but true is
		// still returned, so no retry happens.
		if ( response == null || response.getStatusCode() != 200 ) {
			iM3Logger.error( "Failed to unregister device for push" );
		}

		return true;
	}

	@Override
	protected void onPostExecute( Boolean success ) {

		if ( success ) {
			iM3Logger.debug( "GCM unregistered" );
		}
	}
}
