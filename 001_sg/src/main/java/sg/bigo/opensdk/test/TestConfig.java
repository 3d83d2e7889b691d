/*
 * Builds fixed test endpoints as IpInfo values with an address and TCP and UDP port lists, created
 * on first request and cached in public static fields. str2Ip packs a resolved IPv4 address into
 * an int with its first octet in the lowest byte, the same layout IpFormatter reads back.
 */
package sg.bigo.opensdk.test;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import sg.bigo.opensdk.rtm.IpInfo;

public class TestConfig {
    public static int str2Ip(String str) {
        try {
            byte[] add = InetAddress.getByName(str).getAddress();
            int b0 = byte2int(add[0]);
            int b1 = byte2int(add[1]) << 8;
            int b2 = byte2int(add[2]) << 16;
            int b3 = byte2int(add[3]) << 24;
            return b0 | b1 | b2 | b3;
        } catch (UnknownHostException e) {
            return 0;
        }
    }

    /**
     * Gives the unsigned value of a byte: -1 keeps 0x7F from the mask and regains 0x80 from the
     * sign test, giving 255.
     */
    public static int byte2int(byte b) {
        int i = b & 0x7F;
        if (b < 0) i |= 0x80;
        return i;
    }

        public static IpInfo TEST_MS = null;

    public static IpInfo getTestMsChannelInfo() {

        // A later call returns the same cached object, so edits to its lists are seen by every
        // later caller.
        if (TEST_MS == null) {
            short[] tcpPorts = new short[]{18065, 2290, 8467, 19065, 8858, 1467, 4451, 2467, 868, 18565, 552};
            short[] udpPorts = new short[]{8467, 8665, 552, 17037, 868, 1467, 18065, 2467, 4451};
            TEST_MS = new IpInfo();
            TEST_MS.ip = str2Ip("203.0.113.10");
            TEST_MS.tcpPorts = new ArrayList();
            for (short p : tcpPorts) {
                TEST_MS.tcpPorts.add(Short.valueOf(p));
            }

            TEST_MS.udpPorts = new ArrayList();
            for (short p : udpPorts) {
                TEST_MS.udpPorts.add(Short.valueOf(p));
            }
        }
        return TEST_MS;
    }

    public static IpInfo TEST_VS = null;

    public static IpInfo getTestVsChannelInfo() {
        if (TEST_VS == null) {
	    	short[] tcpPorts = new short[]{8479, 2479, 880, 1479, 12936, 7986, 23113, 13133, 13633, 14133};
	        short[] udpPorts = new short[]{8479, 2479, 883, 1479, 12936, 7986, 23113, 13133, 12988};
	        TEST_VS = new IpInfo();
	        TEST_VS.ip = -2048404633;
	        TEST_VS.tcpPorts = new ArrayList();
	        for (short p : tcpPorts) {
	            TEST_VS.tcpPorts.add(Short.valueOf(p));
	        }
	
	        TEST_VS.udpPorts = new ArrayList();
	        for (short p : udpPorts) {
	            TEST_VS.udpPorts.add(Short.valueOf(p));
	        }
        }
        return TEST_VS;
    }
}
