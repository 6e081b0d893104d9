/*
 * On/off flag with a label; the one-argument constructor starts it disabled, and enabled also
 * stays writable as a public field.
 */
package com.norvolix.model;

public class Toggle {
    public String label;
    public boolean enabled;

    public Toggle (String aLabel, boolean bEnabled) {
        label = aLabel;
        enabled = bEnabled;
    }

    public boolean isEnabled () {
        return this.enabled;
    }

    public Toggle (String aLabel) {
        label = aLabel;
        enabled = false;
    }
}
