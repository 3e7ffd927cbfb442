package com.valtevo.trax.message;

/**
	marker interface for messages.
*/
public interface Marker {

}
