package com.valtevo.trax.message;

import java.util.Hashtable;

/**

Registering the handles that have been created for outgoing requests so that a response identified by
the handleId can be hooked up with an appropriate response listener.

*/

public final class HandleRegistry {
	
	private Hashtable handles = new Hashtable();
	private int nextId = 0;
	
	/**
	 * creates and registers a new uniquely identified {@link Handle}
	 * @return the new handle
	 */
	public final synchronized Handle newHandle() {
		// Ids are the counter in decimal, for example 0 gives "0". Any id already registered is
		// skipped. Past 2147483647 the counter wraps to negative ids.
		String newId = nextId++ +"";
		while(handles.containsKey(newId)) {
			newId = nextId++ +"";
		}
		Handle ret = new Handle(newId);
		handles.put(newId, ret);
		return ret;
	}
	/**
	 * @param handleId - the identifier string of a handle
	 * @return the matching {@link Handle} or null if not present
	 */
	public final Handle getHandle(String handleId) {
		// Hashtable locks each get itself, so this method needs no synchronized.
		return ((Handle)handles.get(handleId));
	}
	
}
