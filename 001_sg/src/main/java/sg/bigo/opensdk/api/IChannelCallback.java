package sg.bigo.opensdk.api;

import sg.bigo.opensdk.api.struct.ChannelMicUser;

/**
 * Channel events the managers follow: joining and leaving the channel and the PK channel, and mic
 * users coming and going.
 */
public interface IChannelCallback {
    void onJoinChannel(long sid, long uid);

    void onLeaveChannel();

    void onJoinPkChannel(long pkSid);

    void onLeavePkChannel();

    void onMicUserJoin(ChannelMicUser user);

    void onMicUserLeave(ChannelMicUser user);

    /**
     * Does nothing on each event; extend it and override the events of interest.
     */
    class Simple implements IChannelCallback {
        @Override
        public void onJoinChannel(long sid, long uid) {
        }

        @Override
        public void onLeaveChannel() {
        }

        @Override
        public void onJoinPkChannel(long pkSid) {
        }

        @Override
        public void onLeavePkChannel() {
        }

        @Override
        public void onMicUserJoin(ChannelMicUser user) {
        }

        @Override
        public void onMicUserLeave(ChannelMicUser user) {
        }
    }
}
