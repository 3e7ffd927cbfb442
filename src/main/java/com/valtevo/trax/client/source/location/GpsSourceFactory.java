package com.valtevo.trax.client.source.location;

import com.valtevo.trax.client.source.LocationSource;
import com.valtevo.trax.client.source.SourceFactory;

/**
 * Creates an instance of a {@link GpsSource} for deployment
 * on a JSR-179 enabled Mobile Device
 * 
 *
 */
public final class GpsSourceFactory implements SourceFactory {

	/**
	 * @return a new source, or null if the Location API is not available
	 */
	public LocationSource createSource() {
		// The property is present only where the Location API exists; an empty value counts as
		// absent.
		String version = System.getProperty("microedition.location.version");
		if (version == null || "".equals(version)) {
			return null;
		} else {
			return new GpsSource();
		}
	}
}
