package com.valtevo.trax.message;

/**

  A handle identified by a string id that carries the listener for incoming responses.
  
*/

public final class Handle {
	
	
	public final String getHandleId() {
		return handleId;
	}

	


	/**
	 * Protected, so handles are made within this package, as HandleRegistry.newHandle does with
	 * unique ids.
	 */
	protected Handle(String _id) {
		handleId = _id;
	}
	
	
	
	private String handleId;

	
	private ResponseListener listener;

	public final void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	
	public final ResponseListener getListener() {
		return listener;
	}

	/**
	 * Compares the handles by the handle id, as needed for looking them up
	 * in the {@link HandleRegistry}
	 *
	 */
	
	public final boolean equals(Object handle) {
		Handle foreign = (Handle)handle;
		// Equality and hashCode depend only on handleId, so the listener never affects registry
		// lookups.
		return handleId.equals(foreign.handleId);
	}
	
	/**
	 * uses the handle-id to build the hashcode
	 */
	public final int hashCode() {
		return handleId.hashCode();
	}

	
}
