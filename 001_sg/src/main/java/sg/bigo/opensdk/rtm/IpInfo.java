/*
 * Holds one address, an int ip with lists of TCP and UDP ports, and converts it to and from bytes.
 * marshall writes the ip as a 4-byte int, then the TCP list, then the UDP list, using ProtoUtils
 * list encoding. unmarshall reads them back in that same order, and size() adds up the same parts.
 */
package sg.bigo.opensdk.rtm;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.Marshallable;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.NetworkUtils;

public class IpInfo implements Serializable, Marshallable {
    private static final long serialVersionUID = 1L;
    public int ip;
    public List<Short> tcpPorts;
    public List<Short> udpPorts;

    public IpInfo() {
        // The lists are created here because unmarshall fills these existing lists rather than
        // assigning new ones.
        tcpPorts = new ArrayList<Short>();
        udpPorts = new ArrayList<Short>();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.intToIpString(ip));
        sb.append("|").append("Tcp Ports ");
        for (Short tcpPort : tcpPorts) {
            sb.append(tcpPort).append(" ");
        }
        sb.append("Udp Ports ");
        for (Short udpPort : udpPorts) {
            sb.append(udpPort).append(" ");
        }
        return sb.toString();
    }

    @Override
    public int size() {
        // This must equal the bytes marshall writes, so a buffer sized from it holds the whole
        // record.
        return 4 // ip
                + ProtoUtils.sizeOf(tcpPorts) + ProtoUtils.sizeOf(udpPorts);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(ip);
        out = ProtoUtils.marshallList(out, tcpPorts, Short.class);
        out = ProtoUtils.marshallList(out, udpPorts, Short.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            ip = in.getInt();
            ProtoUtils.unmarshallList(in, tcpPorts, Short.class);
            ProtoUtils.unmarshallList(in, udpPorts, Short.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
