/*
 * Listens to the platform location provider and forwards each valid location to the sink as a
 * PositionFix. run only registers this object as the listener, so fixes arrive on the provider's
 * callbacks rather than on the calling thread. started prevents a second registration and gates
 * forwarding, and stop removes the listener and resets the provider. Null or invalid locations and
 * provider state changes are only logged.
 */
package com.valtevo.trax.client.source.location;

import com.valtevo.trax.client.SubscriptionManager;
import com.valtevo.trax.client.source.LocationSource;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.logging.Logger;

import java.util.Calendar;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * This class is a watcher for the mobile device' GPS position
 * <p/>
 *
 */
public final class GpsSource implements LocationSource, LocationListener {

	/**
	 * Set true by start even when no provider was obtained, so a later run does nothing until
	 * stop.
	 */
	private boolean started = false;
	/**
	 * Each valid update replaces this with a new object instead of changing the fix already sent.
	 */
	private PositionFix lastMessage;
	private SubscriptionManager sink;
	private LocationProvider provider;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.location.LocationListener#locationUpdated(javax.microedition.location.LocationProvider,
	 *      javax.microedition.location.Location)
	 */
	public void locationUpdated(LocationProvider locationProvider,
			Location location) {
		// store the location
		if (location != null) {
			if (location.isValid()) {
				lastMessage = new PositionFix();

				// dump some location data
				Coordinates c = location.getQualifiedCoordinates();
				// The timestamp is the device clock at callback time, not the time carried in the
				// Location.
				lastMessage.setDate(Calendar.getInstance().getTime());
				double lat = c.getLatitude();
				double lon = c.getLongitude();
				float alt = c.getAltitude();
				// The API marks unknown values as NaN; these become zero so the point always holds
				// numbers.
				GeoPoint point = new GeoPoint( 
						Double.isNaN(lat) ? 0d : lat,
						Double.isNaN(lon) ? 0d : lon,
						Float.isNaN(alt) ? 0f : alt);
				lastMessage.setPoint(point);
				lastMessage.setRefSystem((byte) 1);
				lastMessage.setQuality((byte) 0);

				// notify the listener
				if (sink != null && started) {
					// Updates that arrive before start sets started, or after stop, are dropped.
					sink.onPosition(lastMessage);
				}

			} else {
				Logger
						.logAt(
								2,
								"No GPS Signal (Location "
										+ location
										+ " is not valid. User message: "
										+ location
												.getExtraInfo("text/plain")
										+ ")");
			}
		} else {
			Logger.logAt(3,
					"Got a location which was not valid (" + location
							+ ")- dropping it ...");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.location.LocationListener#providerStateChanged(javax.microedition.location.LocationProvider,
	 *      int)
	 */
	public void providerStateChanged(LocationProvider locationProvider,
			int newState) {
		// Any state code other than the two named ones reads as temporarily unavailable.
		String state = (newState == LocationProvider.AVAILABLE) ? "available"
				: (newState == LocationProvider.OUT_OF_SERVICE) ? "out of service"
						: "temporarily unavailable";

		// just log to screen
		if (newState == LocationProvider.AVAILABLE) {
			Logger.logAt(3, "Got GPS Signal ...");
		} else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			Logger.logAt(3, "GPS temporarily unavailable.");
		} else if (newState == LocationProvider.OUT_OF_SERVICE) {
			Logger.logAt(3, "Lost GPS Signal");
		}

		System.out.println(this + " - [INFO] " + locationProvider
				+ " switched its state to " + state);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		start();
	}

	/**
	 * Start listening to GPS signal
	 */
	private synchronized void start() {
		if (started) {
			return;
		}

		Logger.logAt(4, "Creating JSR-179 Location Provider");
		try {
			this.provider = LocationProvider.getInstance(null);
			if (provider != null) {
				// Asks for updates every 3 seconds, with a 3-second timeout and positions at most
				// 3 seconds old.
				provider.setLocationListener(this, 3, 3, 3);
				Logger.logAt(5, "GPS started, waiting for fix");

			} else {
				Logger.logAt(5, "GPS not available");
			}
		} catch (LocationException e) {
			Logger.log("", e);
		}

		started = true;
	}

	/**
	 * Stop listening to GPS signal
	 */
	public synchronized void stop() {
		if (!started) { return; }

		if (provider != null) {
			// Passing null as the listener removes this object; an interval of -1 selects the
			// default.
			provider.setLocationListener(null, -1, 1, 1);
			provider.reset();
			try {
				Thread.sleep(100);
				provider = null;
			} catch (InterruptedException e) {
			}
		}
		started = false;
	}

	public void setSink(SubscriptionManager sink) {
		this.sink = sink;
	}
}
