package com.selbetia.passconnect;

import android.os.AsyncTask;

import com.selbetia.toolkit.utils.iM3Logger;

/**
 * Background push registration. A false result schedules another attempt with a doubled delay.
 */
class MainApp$3 extends AsyncTask<Void, Void, Boolean> {

	final MainApp app;

	MainApp$3( MainApp app ) {

		this.app = app;
	}

	@Override
	protected Boolean doInBackground( Void[] param ) {

		String registrationId = app.getGcmRegistrationId();
		// A new id is requested only when none is stored for the current version. An IOException
		// leaves it null, which returns false and causes a retry.
		if ( registrationId == null ) {
			com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance( app );
			try {
				registrationId = gcm.register( app.getString( com.tsc.passconnect.R.string.gcm_sender_id ) );
			} catch ( java.io.IOException ex ) {
				ex.printStackTrace();
			}
		}
		iM3Logger.debug( "New GCM registration ID: " + registrationId );
		if ( registrationId != null ) {
			android.preference.PreferenceManager.getDefaultSharedPreferences( app ).edit()
					.putString( "gcm_reg_id",
							registrationId ).putInt( "gcm_registration_id_app_version",
							com.selbetia.toolkit.utils.iM3VersionHelper.getVersionCode( app ) ).apply();
			// When not signed in, the id is kept locally and true is returned, so no retry is
			// scheduled.
			if ( com.selbetia.passconnect.api.PassMarketConsumerAPI.isAuthenticated() ) {
				String agencyID = com.selbetia.passconnect.api.PassMarketConsumerAPI.getServer() == com.selbetia.passconnect.api.PassMarketConsumerAPI.Server.PRODUCTION
						? app.getString( com.tsc.passconnect.R.string.agency_id_production )
						: app.getString( com.tsc.passconnect.R.string.agency_id_stage );
				com.selbetia.passconnect.domainobjects.WebServiceRequest request = new com.selbetia.passconnect.domainobjects.WebServiceRequest();
				String webserviceURL = com.selbetia.passconnect.api.PassMarketConsumerAPI.getServer() == com.selbetia.passconnect.api.PassMarketConsumerAPI.Server.PRODUCTION
						? "https://devices.cardhub.example/api/androidmobileapp/"
						: "https://stagedevices.cardhub.example/api/androidmobileapp/";
				request.setUrl( webserviceURL );
				request.setAuthorizationToken(
						com.selbetia.passconnect.api.PassMarketConsumerAPI.getAuthorizationToken() );
				request.setDeviceId( com.selbetia.passconnect.api.PassMarketConsumerAPI.getDeviceId().toString() );
				request.setPackageName( app.getPackageName() );
				request.setAgencyId( agencyID );
				request.setRegistrationId( registrationId );
				request.setDeviceType( 2 );
				com.selbetia.passconnect.domainobjects.WebServiceResponse response = com.selbetia.passconnect.webservices.WebServices.registerDevice(
						request );
				// Both 200 and 201 count as success. A missing response or any other status causes
				// a retry.
				if ( response == null || (response.getStatusCode() != 200 && response.getStatusCode() != 201) ) {
					iM3Logger.error( "Failed to register device for push" );
					return false;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onPostExecute( Boolean success ) {

		if ( success ) {
			iM3Logger.debug( "GCM registered" );
		} else {
			app.scheduleGcmRetry();
		}
	}}
