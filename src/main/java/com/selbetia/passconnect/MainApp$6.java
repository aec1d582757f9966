package com.selbetia.passconnect;

/**
 * Result handler for loadFavoriteAccounts.
 */
class MainApp$6 extends com.selbetia.passconnect.utils.SilentConnectionListener<com.selbetia.passconnect.api.domainobjects.PMAccount[]> {

	final MainApp app;

	MainApp$6( MainApp app ) {

		this.app = app;
	}

	@Override
	public void onCompleted( com.selbetia.passconnect.api.domainobjects.PMAccount[] accounts ) {

		onFavoriteAccountsLoaded( accounts );
	}

	public void onFavoriteAccountsLoaded( com.selbetia.passconnect.api.domainobjects.PMAccount[] accounts ) {

		String[] accountIds = new String[accounts.length];
		for ( int i = 0; i < accounts.length; i++ )
			accountIds[i] = accounts[i].getAccountId();
		// Runs before setAccounts so new accounts are checked against the previous list, and only
		// newly seen ones get geofences.
		app.updateAccountGeofences( accounts );
		app.setFavorites( accountIds );
		app.setAccounts( java.util.Arrays.asList( accounts ) );
	}
}
