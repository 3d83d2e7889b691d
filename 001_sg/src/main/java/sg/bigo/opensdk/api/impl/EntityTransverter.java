/*
 * Converts SDK structs into the media library's types with static copy methods, each of which
 * returns null for null input.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.videosdk.YYVideoInterface;

import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * Helper for transverse one data type to other data type
 */
public class EntityTransverter {

    private EntityTransverter() {
    }

    public static YYVideoInterface.InteractiveUserInfo toInteractiveUserInfo(VideoRenderInfo info) {
        if (info == null) {
            return null;
        }

        YYVideoInterface.InteractiveUserInfo userInfo = new YYVideoInterface.InteractiveUserInfo();
        userInfo.uid = info.uid;
        // Coordinates and orientation are narrowed to short, so values outside -32768..32767 wrap;
        // for example, 40000 becomes -25536.
        userInfo.left = (short) info.clipBounds.left;
        userInfo.top = (short) info.clipBounds.top;
        userInfo.right = (short) info.clipBounds.right;
        userInfo.bottom = (short) info.clipBounds.bottom;
        userInfo.orientation = (short) info.orientation;
        return userInfo;
    }

    public static List<IPInfo> toIpInfoList(List<IpInfo> ipInfo){
        if (ipInfo == null){
            return null;
        }

        // An empty input gives an empty list. Each element gets a fresh IPInfo with its ip and
        // port fields assigned as they are.
        List<IPInfo> res = new ArrayList<>();
        for (IpInfo info : ipInfo){
            IPInfo ip = new IPInfo();
            ip.ip = info.ip;
            ip.tcpPorts = info.tcpPorts;
            ip.udpPorts = info.udpPorts;
            res.add(ip);
        }
        return res;

    }
}
