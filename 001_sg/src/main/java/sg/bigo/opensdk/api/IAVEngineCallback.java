/*
 * Receives engine events through methods that all have empty bodies. A listener subclasses it and
 * overrides only the events it needs; any event left alone is dropped with no effect. The events
 * cover errors, role and connection changes, users joining or going offline, token expiry, first
 * audio and video packets or frames, mute changes, RTMP streaming, mixing and effect state, volume
 * indication and local stats. It is a class rather than an interface, so a listener that extends
 * it cannot extend another class.
 */
package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamErrCode;
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamState;
import com.ralbevan.mobile.mediasdk.LocalAudioStats;
import com.ralbevan.mobile.videosdk.LocalVideoStats;

import java.util.Map;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

@SuppressWarnings("unused")
public class IAVEngineCallback {
    public void onError(int code) {
    }

    public void onClientRoleChanged(int oldRole, int newRole, @Nullable ChannelMicUser currentUser) {

    }

    public void onUserJoined(@NonNull ChannelMicUser user, int elapsed) {
    }

    public void onUserOffline(@NonNull ChannelMicUser user, int reason) {
    }

    public void onConnectionStateChanged(int curState, int prevState) {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }

    public void onRequestToken() {
    }

    public void onMicrophoneEnabled(boolean enable) {
    }

    public void onSpeakerChange(long[] uids) {
    }

    public void onAudioRecordStart() {
    }

    public void onFirstRemoteAudioPkgReceived(long uid) {
    }

    public void onFirstRemoteVideoPkgReceived(long uid) {
    }

    public void onFirstRemoteAudioDecoded(long uid, int elapsed) {
    }

    public void onFirstRemoteAudioFrame(long uid, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(long uid, int elapsed) {
    }

    public void onFirstRemoteVideoFrame(long uid, int width, int height, int elapsed) {
    }

    public void onUserMuteAudio(long uid, boolean mute) {

    }

    public void onUserMuteVideo(long uid, boolean mute) {

    }

    public void onRtmpStreamingStateChanged(String url, KMediaRtmpStreamState status, KMediaRtmpStreamErrCode reason) {
    }

    public void onLocalVideoStateChanged(int state) {
    }

    /**
     * networkType is a plain int; the inline note points at the NetType codes, where 0 is
     * Unavailable and 5 is UnKnow.
     */
    public void onNetworkTypeChanged(int networkType/*AVEngineConstant.NetType*/) {
    }

    public void onFirstLocalAudioPkgSend(long channelId, int elapsed) {
    }

    public void onFirstLocalVideoPkgSend(long channelId, int elapsed) {
    }

    public void onKicked() {
    }

    /**
     * onReport, onProtoReq and onProtoRes are deprecated, yet they keep empty default bodies like
     * every other event here.
     */
    @Deprecated
    public void onReport(int reportType, Map<String, String> data) {

    }

    @Deprecated
    public void onProtoReq(int size, int uri) {

    }

    @Deprecated
    public void onProtoRes(int resultCode, boolean isError) {
    }

    /**
     * Success is reported as an int isSucceed rather than a boolean; the effect variant below adds
     * the soundId of the effect concerned.
     */
    public void onAudioMixingStateChanged(int notifyId, int isSucceed) {
    }

    public void onAudioEffectStateChange(int soundId, int notifyId, int isSucceed) {
    }

    public void onAudioVolumeIndication(long[] uidList, int[] volumeList, int[] vadList, String[] roles, int peakVolume) {
    }

    public void onActiveSpeaker(long uid) {
    }

    public void onTranscodingUpdated() {
    }

    /**
     * The frame arrives as a byte array with its own length, size, rotation, format code and
     * timestamp, so the override must use len rather than assume data.length.
     */
    public void onCaptureVideoFrame(byte[] data, int len, int width, int height, int rotation, int format, long ts) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onLocalAudioStats(LocalAudioStats stats) {
    }
}
