package com.selbetia.passconnect;

class MainApp$4 implements Runnable {

	final MainApp app;

	MainApp$4( MainApp app ) {

		this.app = app;
	}

	@Override
	public void run() {
		// Doubling comes before the attempt, so the delay grows after every failure.
		app.retryDelayMs *= 2;
		app.registerGcm();
	}
}
