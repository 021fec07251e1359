/*
 * Manages a device's wired Ethernet link through one shared instance: it switches the interface
 * on, applies DHCP or static IPv4 settings, and tracks the current address details for callers.
 * init stores the context and the ethernet system service, enables the interface and registers a
 * receiver for state broadcasts; it must run before any other instance method, since they all use
 * the context, manager or filter it sets. Static settings flow from setStaticIp into five address
 * fields, are checked and built into an IpConfiguration, then passed to the manager by reflection.
 * State broadcasts refresh those same fields, from DHCP system properties or the stored static
 * configuration, and hand them to the registered listener.
 */
package com.dalsabex.vis.indoor.sdk;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.StaticIpConfiguration;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class EthernetSetting {
    private static final String ETHERNET = "ethernet";
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";
    private static final int ETH_MODE_DHCP = 0;
    private static final int ETH_MODE_STATIC = 1;
    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile EthernetSetting mInstance = null;
    /**
     * Stands for a missing value: state 0 fills every field with it, and DHCP reads use it for
     * empty properties.
     */
    private static final String nullIpInfo = "0.0.0.0";
    private Context mContext;
    private IntentFilter mIntentFilter;
    private IpConfiguration mIpConfiguration;
    private StaticIpConfiguration mStaticIpConfiguration;
    /**
     * These five fields are shared by setStaticIp (which writes them as input),
     * setStaticIpConfiguration (which reads them), the state handler (which overwrites them) and
     * geEthernetInfo and the listener (which read them); they start null until one of those
     * writers runs.
     */
    private String mEthIpAddress = null;
    private String mEthNetmask = null;
    private String mEthGateway = null;
    private String mEthdns1 = null;
    private String mEthdns2 = null;
    private EthernetManager mEthManager = null;
    private EthernetListener mListener = null;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.ethernet.ETHERNET_STATE_CHANGED".equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case in handleEtherStateChange, so
                // the fields keep their current values and the listener is still called once an
                // address is known.
                int ethState = intent.getIntExtra("ethernet_state", -1);
                EthernetSetting.this.handleEtherStateChange(ethState);
            }
        }
    };

    public interface EthernetListener {
        void onEthernet(String ip, String gateway, String netmask, String dns1, String dns2);
    }

    public void setEthernetListener(EthernetListener listener) {
        this.mListener = listener;
    }

    public static EthernetSetting getInstance() {
        if (mInstance == null) {
            synchronized (EthernetSetting.class) {
                if (mInstance == null) {
                    mInstance = new EthernetSetting();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        this.mContext = context;
        // May be null if the device has no ethernet service; setEthernetService and callEthManager
        // both check for that.
        this.mEthManager = (EthernetManager) this.mContext.getSystemService(ETHERNET);
        this.mIntentFilter = new IntentFilter("android.net.ethernet.ETHERNET_STATE_CHANGED");
        setEthernetService(true);
        registerEthernet();
    }

    public void registerEthernet() {
        // A null permission and null handler mean any sender may deliver the broadcast and
        // onReceive runs on the main thread.
        this.mContext.registerReceiver(this.mReceiver, this.mIntentFilter, null, null);
    }

    public void unRegisterEthernet() {
        this.mContext.unregisterReceiver(this.mReceiver);
    }

    public void setEthernetService(boolean state) {
        if (this.mEthManager != null) this.mEthManager.setEthernetEnabled(state);
    }

    /**
     * Empty arguments are stored as null in Settings.System, but the fields keep the raw argument,
     * including an empty string. The fields must be set before startConnect, because
     * setStaticIpConfiguration reads them instead of taking parameters. If the values fail its
     * checks, the settings are still written but no configuration reaches the manager, and nothing
     * tells the caller.
     */
    public void setStaticIp(String ipaddr, String gateway, String net_mask, String dns1, String dns2) {
        ContentResolver contentResolver = this.mContext.getContentResolver();
        if (!TextUtils.isEmpty(ipaddr)) {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_IP, ipaddr);
        } else {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_IP, null);
        }
        if (!TextUtils.isEmpty(gateway)) {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_GATEWAY, gateway);
        } else {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_GATEWAY, null);
        }
        if (!TextUtils.isEmpty(net_mask)) {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_NETMASK, net_mask);
        } else {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_NETMASK, null);
        }
        if (!TextUtils.isEmpty(dns1)) {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_DNS1, dns1);
        } else {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_DNS1, null);
        }
        if (!TextUtils.isEmpty(dns2)) {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_DNS2, dns2);
        } else {
            Settings.System.putString(contentResolver, ETHERNET_STATIC_DNS2, null);
        }
        this.mEthIpAddress = ipaddr;
        this.mEthNetmask = net_mask;
        this.mEthGateway = gateway;
        this.mEthdns1 = dns1;
        this.mEthdns2 = dns2;
        startConnect(ETH_MODE_STATIC);
    }

    // The vendor's EthernetManager has no-argument forms that stock Android lacks: call them by
    // name. Gives null where the manager or the method is absent.
    private Object callEthManager(String name, Class<?>[] types, Object... args) {
        if (this.mEthManager == null) {
            return null;
        }
        try {
            // InvocationTargetException is also a ReflectiveOperationException, so an exception
            // thrown inside the vendor method gives null as well.
            return this.mEthManager.getClass().getMethod(name, types).invoke(this.mEthManager, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public void openDHCP() {
        startConnect(ETH_MODE_DHCP);
    }

    public int getConnectState() {
        Object state = callEthManager("getEthernetConnectState", new Class<?>[0]);
        // Gives 0 both when the vendor reports 0 and when the manager or method is absent, so
        // callers cannot tell these apart.
        return state == null ? 0 : (Integer) state;
    }

    /**
     * Returns 1 for DHCP, 2 for static and 0 for unknown or unavailable; these differ from the
     * ETH_MODE constants that startConnect takes, where DHCP is 0 and static is 1.
     */
    public int getEthernetMode() {
        IpConfiguration ipConfiguration = (IpConfiguration) callEthManager("getConfiguration", new Class<?>[0]);
        if (ipConfiguration == null) {
            return 0;
        }
        IpConfiguration.IpAssignment mode = ipConfiguration.getIpAssignment();
        if (mode == IpConfiguration.IpAssignment.DHCP) {
            return 1;
        }
        if (mode == IpConfiguration.IpAssignment.STATIC) {
            return 2;
        }
        return 0;
    }

    /**
     * Order is ip, gateway, netmask, dns1, dns2, the same order as the listener callback; entries
     * are null before any value is set.
     */
    public String[] geEthernetInfo() {
        return new String[]{this.mEthIpAddress, this.mEthGateway, this.mEthNetmask, this.mEthdns1, this.mEthdns2};
    }

    /**
     * A mode other than 0 or 1 does nothing. In static mode the manager is only called when the
     * fields pass validation, so a bad address leaves the current configuration in place.
     */
    public void startConnect(int mode) {
        if (mode == ETH_MODE_DHCP) {
            callEthManager("setConfiguration", new Class<?>[]{IpConfiguration.class}, new IpConfiguration(IpConfiguration.IpAssignment.DHCP, IpConfiguration.ProxySettings.NONE, null, null));
        } else if (mode == ETH_MODE_STATIC && setStaticIpConfiguration()) {
            callEthManager("setConfiguration", new Class<?>[]{IpConfiguration.class}, this.mIpConfiguration);
        }
    }

    private boolean setStaticIpConfiguration() {
        // A fresh object on each call keeps DNS servers from earlier attempts from building up in
        // dnsServers.
        this.mStaticIpConfiguration = new StaticIpConfiguration();
        Inet4Address ipAddress = getIPv4Address(this.mEthIpAddress);
        // A prefix of 0, whether from an invalid mask or the text "0", rejects the whole
        // configuration below.
        int prefixLength = maskStr2InetMask(this.mEthNetmask);
        InetAddress gatewayAddr = getIPv4Address(this.mEthGateway);
        InetAddress dnsAddr1 = getIPv4Address(this.mEthdns1);
        if (ipAddress == null || gatewayAddr == null || dnsAddr1 == null) {
            return false;
        }
        if (ipAddress.getAddress().toString().isEmpty() || prefixLength == 0 || gatewayAddr.toString().isEmpty() || dnsAddr1.toString().isEmpty()) {
            return false;
        }
        String dns2 = this.mEthdns2;
        try {
            // LinkAddress(InetAddress, int) is hidden, so it is reached through reflection
            Class clazz = Class.forName("android.net.LinkAddress");
            Constructor linkAddressCon = clazz.getConstructor(InetAddress.class, Integer.TYPE);
            this.mStaticIpConfiguration.ipAddress = (LinkAddress) linkAddressCon.newInstance(ipAddress, prefixLength);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        this.mStaticIpConfiguration.gateway = gatewayAddr;
        this.mStaticIpConfiguration.dnsServers.add(dnsAddr1);
        // dns2 is optional, but if it is given and not a valid IPv4 address the whole
        // configuration is rejected and mIpConfiguration keeps its earlier value.
        if (!TextUtils.isEmpty(dns2)) {
            InetAddress dnsAddr2 = getIPv4Address(dns2);
            if (dnsAddr2 == null) {
                return false;
            }
            this.mStaticIpConfiguration.dnsServers.add(dnsAddr2);
        }
        this.mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC, IpConfiguration.ProxySettings.NONE, this.mStaticIpConfiguration, null);
        return true;
    }

    /**
     * Non-numeric text makes numericToInetAddress throw IllegalArgumentException, and IPv6 text
     * yields an Inet6Address whose cast fails; both give null.
     */
    private Inet4Address getIPv4Address(String text) {
        try {
            return (Inet4Address) NetworkUtils.numericToInetAddress(text);
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    // Accepts a dotted netmask or a prefix length; a dotted mask is converted by counting its set bits
    private int maskStr2InetMask(String maskStr) {
        Pattern pattern = Pattern.compile("(^((\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$)|^(\\d|[1-2]\\d|3[0-2])$");
        StringBuffer sb = new StringBuffer();
        if (maskStr == null || !pattern.matcher(maskStr).matches()) {
            return 0;
        }
        if (!maskStr.contains(".")) {
            return Integer.parseInt(maskStr);
        }
        String[] ipSegment = maskStr.split("\\.");
        int inetmask = 0;
        for (int n = 0; n < ipSegment.length; n++) {
            int i = Integer.parseInt(ipSegment[n]);
            sb.append(Integer.toBinaryString(i));
            String str = sb.reverse().toString();
            sb.delete(0, sb.length());
            int count = 0;
            int j = 0;
            while (j < str.length() && (j = str.indexOf("1", j)) != -1) {
                count++;
                j++;
            }
            inetmask += count;
            sb.delete(0, sb.length());
        }
        return inetmask;
    }

    private void handleEtherStateChange(int state) {
        // States 0 and 1 overwrite all five fields, state 2 reads fresh values, and any other
        // state leaves them as they are.
        switch (state) {
            case 0:
                this.mEthIpAddress = nullIpInfo;
                this.mEthNetmask = nullIpInfo;
                this.mEthGateway = nullIpInfo;
                this.mEthdns1 = nullIpInfo;
                this.mEthdns2 = nullIpInfo;
                break;
            case 1:
                this.mEthIpAddress = "Getting Ethernet information";
                this.mEthNetmask = "Getting Ethernet information";
                this.mEthGateway = "Getting Ethernet information";
                this.mEthdns1 = "Getting Ethernet information";
                this.mEthdns2 = "Getting Ethernet information";
                break;
            case 2:
                getEthInfo();
                break;
        }
        // The listener is not called while the placeholder is showing or before any address is
        // known, so it only sees real or zeroed values.
        if (this.mListener != null && this.mEthIpAddress != null && !this.mEthIpAddress.equals("Getting Ethernet information")) {
            this.mListener.onEthernet(this.mEthIpAddress, this.mEthGateway, this.mEthNetmask, this.mEthdns1, this.mEthdns2);
        }
    }

    /**
     * A null configuration, or an assignment other than DHCP or STATIC, leaves the fields
     * unchanged.
     */
    public void getEthInfo() {
        IpConfiguration ipConfiguration = (IpConfiguration) callEthManager("getConfiguration", new Class<?>[0]);
        if (ipConfiguration == null) {
            return;
        }
        IpConfiguration.IpAssignment mode = ipConfiguration.getIpAssignment();
        if (mode == IpConfiguration.IpAssignment.DHCP) {
            getEthInfoFromDhcp();
        } else if (mode == IpConfiguration.IpAssignment.STATIC) {
            getEthInfoFromStaticIp();
        }
    }

    private void getEthInfoFromDhcp() {
        String ipAddress = SystemProperties.get("dhcp.eth0.ipaddress");
        if (ipAddress == null || ipAddress.equals("")) {
            this.mEthIpAddress = nullIpInfo;
        } else {
            this.mEthIpAddress = ipAddress;
        }
        String netmask = SystemProperties.get("dhcp.eth0.mask");
        if (netmask == null || netmask.equals("")) {
            this.mEthNetmask = nullIpInfo;
        } else {
            this.mEthNetmask = netmask;
        }
        String gateway = SystemProperties.get("dhcp.eth0.gateway");
        if (gateway == null || gateway.equals("")) {
            this.mEthGateway = nullIpInfo;
        } else {
            this.mEthGateway = gateway;
        }
        String dns1 = SystemProperties.get("dhcp.eth0.dns1");
        if (dns1 == null || dns1.equals("")) {
            this.mEthdns1 = nullIpInfo;
        } else {
            this.mEthdns1 = dns1;
        }
        String dns2 = SystemProperties.get("dhcp.eth0.dns2");
        if (dns2 == null || dns2.equals("")) {
            this.mEthdns2 = nullIpInfo;
        } else {
            this.mEthdns2 = dns2;
        }
    }

    private void getEthInfoFromStaticIp() {
        // Fetches the configuration again rather than taking it from getEthInfo. Only fields for
        // parts that are present are overwritten, so an absent gateway or second DNS keeps
        // whatever the field held before, such as an earlier address or the state-1 placeholder.
        IpConfiguration ipConfiguration = (IpConfiguration) callEthManager("getConfiguration", new Class<?>[0]);
        if (ipConfiguration == null) {
            return;
        }
        StaticIpConfiguration stconfig = ipConfiguration.getStaticIpConfiguration();
        if (stconfig == null) {
            return;
        }
        LinkAddress linkAddress = stconfig.ipAddress;
        InetAddress netGate = stconfig.gateway;
        ArrayList<InetAddress> dnses = stconfig.dnsServers;
        if (linkAddress != null) {
            this.mEthIpAddress = linkAddress.getAddress().getHostAddress();
            this.mEthNetmask = interMask2String(linkAddress.getPrefixLength());
        }
        if (netGate != null) {
            this.mEthGateway = netGate.getHostAddress();
        }
        if (!dnses.isEmpty()) {
            this.mEthdns1 = dnses.get(0).getHostAddress();
        }
        if (dnses.size() > 1) {
            this.mEthdns2 = dnses.get(1).getHostAddress();
        }
    }

    private String interMask2String(int prefixLength) {
        int fullOctets = prefixLength / 8;
        int remainingBits = prefixLength % 8;
        int partialOctet = 0;
        for (int i = 8; i > 8 - remainingBits; i--) {
            partialOctet += (int) Math.pow(2.0d, i - 1);
        }
        if (fullOctets == 0) {
            return partialOctet + ".0.0.0";
        }
        if (fullOctets == 1) {
            return "255." + partialOctet + ".0.0";
        }
        if (fullOctets == 2) {
            return "255.255." + partialOctet + ".0";
        }
        if (fullOctets == 3) {
            return "255.255.255." + partialOctet;
        }
        if (fullOctets == 4) {
            return "255.255.255.255";
        }
        return null;
    }
}
