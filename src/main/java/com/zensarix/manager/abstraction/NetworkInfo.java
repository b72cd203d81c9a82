package com.zensarix.manager.abstraction;

/**
 * Row of the FTP host and type spinners: the address or type is the title, the interface name or
 * description the subtitle. Plain holder, not Parcelable.
 */
public class NetworkInfo {
    private String hostAddress;
    private String interfaceName;

    public NetworkInfo() {
        super();
    }

    public NetworkInfo(String hostAddress, String interfaceName) {
        this.hostAddress = hostAddress;
        this.interfaceName = interfaceName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }
}
