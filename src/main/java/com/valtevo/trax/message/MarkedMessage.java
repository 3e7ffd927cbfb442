package com.valtevo.trax.message;

/**
	describes the kind of messages that require resources to be attached to it.
*/
public interface MarkedMessage extends Marker {

}
