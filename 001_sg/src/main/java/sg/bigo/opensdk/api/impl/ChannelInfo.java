/*
 * Plain data holder of the type JoinChannelCallback.onSuccess receives, carrying channel name,
 * uid, sid, useTime and the set of mic users.
 */
package sg.bigo.opensdk.api.impl;

import java.util.Set;

import sg.bigo.opensdk.api.struct.DataClass;

@DataClass
public class ChannelInfo {
    public String channelName;
    public long uid;
    public long sid;
    public int useTime;
    public Set<Long> micUsers;

    /**
     * Stores the given set itself, not a copy.
     */
    ChannelInfo(String channelName, long uid, long sid, int useTime, Set<Long> micUsers) {
        this.channelName = channelName;
        this.uid = uid;
        this.sid = sid;
        this.useTime = useTime;
        this.micUsers = micUsers;
    }

}
