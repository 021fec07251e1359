package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;

import com.dalsabex.vis.indoor.sdk.EthernetSetting;

/**
 * The keypad's own Ethernet address follows its keypad id: keypad N is 192.168.61.N (61 is the
 * touchscreen keypad's module type), on the panel's network 192.168.0.0/16 with the panel,
 * 192.168.0.1, as gateway and DNS.
 */
public class KeypadEthernetSettings {
    private static final String KEYPAD_NETWORK = "192.168.61.";
    private static final String PANEL_IP = "192.168.0.1";
    private static final String NETMASK = "255.255.0.0";
    private static Context _initializedContext;
    private final EthernetSetting _ethernetSetting = EthernetSetting.getInstance();

    public KeypadEthernetSettings(Context context) {
        // The vendor's singleton registers a receiver on each init: once for the application.
        if (context.getApplicationContext() != _initializedContext) {
            _initializedContext = context.getApplicationContext();
            _ethernetSetting.init(_initializedContext);
        }
    }

    public boolean UpdateEthernetSettings(byte keypadId) {
        _ethernetSetting.setStaticIp(KEYPAD_NETWORK + keypadId, PANEL_IP, NETMASK, PANEL_IP, "");
        return true;
    }

    /** Returns the keypad id (1..16) that the interface's address gives, or 0 when it gives none. */
    public byte VerifySiboEthernetSettings() {
        _ethernetSetting.getEthInfo();
        String ipAddress = _ethernetSetting.geEthernetInfo()[0];
        if (null != ipAddress && ipAddress.startsWith(KEYPAD_NETWORK)) {
            try {
                int keypadId = Integer.parseInt(ipAddress.substring(KEYPAD_NETWORK.length()));
                if (keypadId >= 1 && keypadId <= 16) {
                    return (byte) keypadId;
                }
            } catch (NumberFormatException e) {
                // not a keypad address
            }
        }
        return 0;
    }
}
