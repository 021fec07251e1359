/*
 * Holds one PIN-based authentication request built on UserInfo: the PIN is stored through
 * UserInfo.setPinCode. This class adds the kind of action being authorized, a free-text reason and
 * an advance-arming flag. Every constructor starts with type NONE, an empty reason and advance
 * arming off. GetKeyID meets the KeyProviderForExtras contract by returning a fixed key string.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import com.quarirex.sonitrol.touchscreenandroidkeypad.UserInfo;

public class UserAuthenticationRequest extends UserInfo implements KeyProviderForExtras {
    private String _authenticationReason;
    private byte _authenticationType;
    private boolean _requestAdvanceArming;

    public final static byte USER_AUTH_TYPE_NONE = 0;
    public final static byte USER_AUTH_TYPE_STOP_ANNUNCIATION = 1;
    public final static byte USER_AUTH_TYPE_ARMING_DISARMING = 2;
    public final static byte USER_AUTH_TYPE_BYPASS = 3;
    public final static byte USER_AUTH_TYPE_MENU = 4;
    /**
     * Comes after the defined types and has no case in get_authenticationTypeFriendly, so it is
     * shown through the INVALID branch.
     */
    public final static byte USER_AUTH_TYPE_INVALID = 5;

    public final static String EXTRA_KEY_ID_IS_USER_AUTH_REQUEST = "USER_AUTH_REQUEST";

    public UserAuthenticationRequest() {
        super();

        _authenticationType = USER_AUTH_TYPE_NONE;
        _authenticationReason = "";
        _requestAdvanceArming = false;
    }

    public UserAuthenticationRequest(int mPinCode) {
        super();

        _authenticationType = USER_AUTH_TYPE_NONE;
        _authenticationReason = "";
        this.setPinCode(mPinCode);
        _requestAdvanceArming = false;
    }

    public UserAuthenticationRequest(int mPinCode, byte authType) {
        // Chaining through the PIN constructor sets the defaults and the PIN before the type is
        // applied.
        this(mPinCode);
        this.set_authenticationType(authType);
    }

    public String get_authenticationTypeFriendly() {
        String bufType;

        switch (this._authenticationType) {
            case USER_AUTH_TYPE_NONE:
                bufType = "NONE";
                break;
            case USER_AUTH_TYPE_ARMING_DISARMING:
                bufType = "ARMING/DISARMING";
                break;
            case USER_AUTH_TYPE_BYPASS:
                bufType = "BYPASS";
                break;
            case USER_AUTH_TYPE_MENU:
                bufType = "MENU";
                break;
            case USER_AUTH_TYPE_STOP_ANNUNCIATION:
                bufType = "STOP ANNUNCIATION";
                break;

            default:
                // Any value without a case, for example 5, is shown as "INVALID! (5)".
                bufType = String.format("INVALID! (%d)", this._authenticationType);
                break;
        }

        return bufType;
    }

    public boolean is_requestAdvanceArming() {
        return _requestAdvanceArming;
    }

    public void set_requestAdvanceArming(boolean _requestAdvanceArming) {
        this._requestAdvanceArming = _requestAdvanceArming;
    }

    public byte get_authenticationType() {
        return _authenticationType;
    }

    public void set_authenticationType(byte mAuthenticationType) {
        if(mAuthenticationType < 0 && mAuthenticationType >= USER_AUTH_TYPE_INVALID) {
            throw new IllegalArgumentException("type " + mAuthenticationType + "is out of bounds.");
        }
        this._authenticationType = mAuthenticationType;
    }

    public String get_authenticationReason() {
        return _authenticationReason;
    }

    public void set_authenticationReason(String mAuthenticationReason) {
        this._authenticationReason = mAuthenticationReason;
    }

    @Override
    public String GetKeyID() {
        // The key is the same for every instance and does not depend on the request's fields.
        return EXTRA_KEY_ID_IS_USER_AUTH_REQUEST;
    }
}
