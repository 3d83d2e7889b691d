/*
 * Value type pairing an int address with its TCP and UDP port lists, with matching equals and
 * hashCode so it can serve as a hash key.
 */
package com.ralbevan.mobile.mediasdk;

import com.ralbevan.mobile.sdk.core.DeviceUtils;

import java.util.List;

public class IPInfo {
    public int ip;
    public List<Short> tcpPorts;
    public List<Short> udpPorts;

    @Override
    public int hashCode() {
        // Folds in ip, then each list's hash, multiplying by 31 at each step; a null list counts
        // as 0, and list hashes depend on element order.
        int result = 31 + this.ip;
        result = result * 31 + (this.tcpPorts == null ? 0 : this.tcpPorts.hashCode());
        result = result * 31 + (this.udpPorts == null ? 0 : this.udpPorts.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IPInfo)) {
            return false;
        }
        IPInfo other = (IPInfo) obj;
        // Unlike hashCode, this calls methods on this object's lists, so they must be non-null;
        // the lists compare element by element, in order.
        return (this.ip == other.ip) && (this.tcpPorts.equals(other.tcpPorts))
                && (this.udpPorts.equals(other.udpPorts));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Renders as "[<address>,tcp ports:[80, 443],udp ports:[53]]", with the address formatted
        // by DeviceUtils.intToIp.
        sb.append("[").append(DeviceUtils.intToIp(this.ip));
        sb.append(",tcp ports:").append(this.tcpPorts.toString());
        sb.append(",udp ports:").append(this.udpPorts.toString()).append("]");

        return sb.toString();
    }
}
