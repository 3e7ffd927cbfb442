/*
 * Holds two flags that start false: trigger sets one permanently, while setEnabled sets the other
 * either way.
 */
package com.valtevo.trax.client.common;

public final class Flags {
    private boolean enabled = false;
    private boolean triggered = false;

    public final void trigger() {
        this.triggered = true;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
