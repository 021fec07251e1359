package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import java.io.Serializable;

/**
 * This interface defines the "GetKeyID" method that all intent "Extras" must implement.
 */
public interface KeyProviderForExtras extends Serializable {


    /**
     * Returns the extra key for this object; each implementing class returns its own fixed
     * constant.
     */
    String GetKeyID();
}
