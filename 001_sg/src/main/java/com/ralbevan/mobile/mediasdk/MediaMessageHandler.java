/*
 * Delivers media-engine events to the listeners an app has registered, on one dedicated background
 * thread. A caller posts an event code and positional arguments through sendMessage. The arguments
 * travel as an Object[] in a Message, through a Messenger, to EventHandler, which runs on the
 * HandlerThread started by the constructor. EventHandler unpacks each position with a cast and
 * calls the listener held in the matching volatile field. The setters may swap listeners from any
 * thread. shutdown refuses later sends, stops and joins the thread, and then clears every
 * listener.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralbevan.mobile.mediasdk.YYMedia.CallerFeeUseoutListener;
import com.ralbevan.mobile.mediasdk.YYMedia.IMediaSideCallback;
import com.ralbevan.mobile.mediasdk.YYMedia.LocalSpeakChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia.LocalSpeakVolListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnGameDataRecvListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnMediaConnectionStatusListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnRecvTransmissionDataListener;
import com.ralbevan.mobile.mediasdk.YYMedia.OnSpeakerChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia.StatEvent;
import com.ralbevan.mobile.mediasdk.YYMedia.StatEventListener;
import com.ralbevan.mobile.mediasdk.YYMedia.VoiceDetectListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onAudioEffectFilePlayerStatusListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onAudioFrameListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onAudioVolumeInfoListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onKaraokePlayerStatusListener;
import com.ralbevan.mobile.mediasdk.YYMedia.onRingtoneCompletionListener;
import com.ralbevan.mobile.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class MediaMessageHandler {

	private final static String TAG = "MediaMessageHandler";
	
	/**
	 * Wraps mEventHandler, so sendMessage posts through this Messenger and not to the handler
	 * directly. That is why send declares a RemoteException that sendMessage has to catch.
	 */
	private Messenger mMessager = null;
	private Handler mEventHandler = null;
	private HandlerThread mEventHandlerThread = null;
    /**
     * Volatile so that a shutdown on one thread is seen by sendMessage on another without locking.
     * Once it is set to true, nothing sets it back to false.
     */
    private volatile boolean mShuteddown = false;
    
    
	/**
	 * These are event codes carried as Message.what, and they are not contiguous: 12 is unused,
	 * and karaoke start and stop are 6 and 7 while pause and progress are 14 and 15. Each code
	 * fixes the order and boxed types of the argument array, because handleMessage casts by
	 * position.
	 */
	public final static int MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER = 1;
	public final static int MSG_OF_SPEAKER_CHANGE_LISTENER = 2;
	public final static int MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER = 3;
	public final static int MSG_OF_LOCAL_SPEAK_VOL_LISTENER = 4;	
	public final static int MSG_OF_RINGTONE_COMPLETION_LISTENER = 5;
	public final static int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART = 6;
	public final static int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP = 7;
	public final static int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE = 14;
	public final static int MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPROGRESS = 15;
	public final static int MSG_OF_STAT_EVENT_LISTENER = 8;
	public final static int MSG_OF_VOICE_DETECT_LISTENER = 9;
	public final static int MSG_OF_CALLER_FEE_USEOUT_LISTENER = 10;
	public final static int MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER = 11;
	public final static int MSG_OF_GAME_DATA_RECV_LISTERNER = 13;
	public final static int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART = 16;
	public final static int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE = 17;
	public final static int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPROGRESS = 18;
	public final static int MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP = 19;
	public final static int MSG_OF_RECORD_AUDIO_FRAME = 20;
	public final static int MSG_OF_PLAYBACK_AUDIO_FRAME = 21;
	public final static int MSG_OF_EFFECT_FILE_AUDIO_FRAME = 22;
	public final static int MSG_OF_AUDIO_VOLUME_INDICATION = 23;
	public final static int MSG_OF_AUDIO_ACTIVE_SPEAKER = 24;
	public final static int MSG_OF_ON_RECV_MEDIA_SIDE_INFO = 25;
	/**
	 * Volatile so that a setter called on any thread is seen by the handler thread. A null field
	 * means the matching event is still unpacked and logged but goes to nobody.
	 */
	private volatile OnMediaConnectionStatusListener mMediaConnectionStatusListener = null;
	private volatile OnSpeakerChangeListener mOnSpeakerChangeListener = null;
	private volatile OnRecvTransmissionDataListener mRecvTransmissionDataListener = null;
	private volatile OnGameDataRecvListener mRecvGameDataLister = null;
	private volatile LocalSpeakChangeListener mLocalSpeakChangeListener = null;
	private volatile LocalSpeakVolListener mLocalSpeakVolListener = null;
	private volatile onRingtoneCompletionListener mRingtoneCompletingListener = null;
	private volatile onKaraokePlayerStatusListener mKaraokePlayerStatusListener = null;
	private volatile IMediaSideCallback mMediaSideCallback = null;
    private volatile onAudioFrameListener mOnAudioFrameListener = null;
    private volatile onAudioEffectFilePlayerStatusListener mAudioEffectFilePlayerStatusListener = null;
    private volatile onAudioVolumeInfoListener mOnAudioVolumeInfoListener = null;
	private volatile StatEventListener mStatEventListener = null;
	private volatile VoiceDetectListener mVoiceDetectListener = null;
	private volatile CallerFeeUseoutListener mCallerFeeUseoutListener = null;
	
	
	/**
	 * While this is false, logd prints nothing, but callers still build their message strings
	 * before calling it.
	 */
	public static final boolean Debug = false;
	private void logd(String msg) {
		if (Debug) {
			Logger.debug("MediaMessageHandler", msg);
		}
	}
	
	/**
	 * Package-private, so only code in this package creates instances. Each instance owns its own
	 * thread until shutdown.
	 */
	MediaMessageHandler() {
        mShuteddown = false;
        // The thread must be started before getLooper is called. getLooper waits until the started
        // thread has prepared its looper, so the handler built next is bound to that thread.
        mEventHandlerThread = new HandlerThread("YYMedia Handler Thread");
        mEventHandlerThread.start();

        mEventHandler = new EventHandler(mEventHandlerThread.getLooper());
        mMessager = new Messenger(mEventHandler);
    }
    
    /**
     * Runs on the HandlerThread, so every listener callback runs there, one at a time, in the
     * order the events were posted.
     */
    class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(android.os.Message msg) {
            final int msgType = msg.what;
            // This is the varargs array from sendMessage. With no arguments it is empty, so every
            // case that reads o[0] needs its sender to pass at least that many arguments.
            final Object o[] = (Object[]) msg.obj;
            
            switch (msgType) {
            case MediaMessageHandler.MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER:
            {
            	final int status = (Integer)o[0];
            	logd("MSG_OF_MEDIA_CONNECTION_STATUS_LISTENER connStatus:" + status);
            	OnMediaConnectionStatusListener listener = mMediaConnectionStatusListener;
            	if (null != listener) {
            		// The status picks the shape of the payload. Each length check skips the
            		// callback when the argument count is wrong, instead of casting past the end.
            		// For example, status 930 sent with three elements instead of four is silently
            		// dropped.
            		switch (status) {
            		case 1004:
            		case 1005:
            		case 1006:
            		case 1007:
            		case 1008:
            			if (2 == o.length) {
            				listener.onMediaConnectionStatusChange(status, (long[])o[1]);
            			}
            			break;
            		case 929:
                		if (10 == o.length) {
                			// Status 929 needs exactly ten elements, with each position boxed as
                			// the cast expects: Integer, int[], two short[][], two Long, byte[]
                			// and two Integer.
                			listener.onMediaConnectionStatusChange(status, (Integer)o[1], (int[])o[2], (short[][])o[3], (short[][])o[4], (Long)o[5], (Long)o[6], (byte[])o[7], (Integer)o[8], (Integer)o[9]);
                		}
            			break;
            		case 930:
            			if (4 == o.length) {
            				listener.onMediaConnectionStatusChange(status, (Long)o[1], (Long)o[2], (Short)o[3]);
            			}
            			break;
            		case 1010:
            			if (4 == o.length) {
            				listener.onMediaConnectionStatusChange(status, (String)o[1], (HashMap)o[2], (HashMap)o[3]);
            			}
            			break;
        			default:
        				// For any other status, subStatus stays 0 when only the status was sent.
        				// sendMessage(1, 5) delivers (5, 0), and sendMessage(1, 5, 7L) delivers
        				// (5, 7). The second argument must be a Long, because a plain 7 boxes to
        				// Integer and the cast fails.
        				long subStatus = 0;
        				if (o.length >= 2) {
        					subStatus = (Long)o[1];
        				}
        				listener.onMediaConnectionStatusChange(status, subStatus);
        				break;
            		}
            		
            	}
            	
            	break;
            }
            case MediaMessageHandler.MSG_OF_SPEAKER_CHANGE_LISTENER:
            {
            	// The count in o[1] may be smaller than the array. Only the log clamps it; the
            	// listener gets the array and the count unchanged.
            	long uids[] = (long[])o[0];
            	int num = (Integer) o[1];
            	logd("MSG_OF_SPEAKER_CHANGE_LISTENER uids:" + longArr2Str(uids, num));
            	OnSpeakerChangeListener listener = MediaMessageHandler.this.mOnSpeakerChangeListener;
            	if (null != listener) {  
            		listener.onSpeakerChange(uids, num);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER:
            {
            	int speaking = (Integer)o[0];
            	logd("MSG_OF_LOCAL_SPEAKER_CHANGE_LISTENER "+" speaking:" + speaking);
            	LocalSpeakChangeListener listener = mLocalSpeakChangeListener;
            	if (null != listener) {  
            		listener.onLocalSpeakChange(speaking);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_LOCAL_SPEAK_VOL_LISTENER:
            {
            	int vol = (Integer)o[0];
            	logd("MSG_OF_LOCAL_SPEAK_VOL_LISTENER "+" vol:" + vol);
            	LocalSpeakVolListener listener = mLocalSpeakVolListener;
            	if (null != listener) {  
            		listener.onLocalSpeakVol(vol);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_RINGTONE_COMPLETION_LISTENER:
            {
            	logd("MSG_OF_RINGTONE_COMPLETION_LISTENER");
                onRingtoneCompletionListener listener = mRingtoneCompletingListener;
                if(null != listener) {
                    listener.onCompletion();
                }
                break;
            }
            case MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART:
            {
            	// The karaoke and audio-effect cases pass fixed state codes to their listeners:
            	// start uses 710, pause 711 and progress 715. The stop cases choose theirs from
            	// the reason.
            	int fileLen = (Integer)o[0];
            	logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTART fileLengthInMs:" + fileLen);
            	onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
            	if (null != listener) {  
            		listener.onAudioMixingStateChanged(710, fileLen);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTART:
            {
            	// Audio-effect start needs two Integers, the file id and a second value, and both
            	// are forwarded after the state code.
            	int file = (Integer)o[0];
            	int can = (Integer)o[1];
            	onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
            	if (null != listener) {  
            		listener.onAudioEffectStateChange(710, file, can);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPAUSE:
            {
            	int file = (Integer)o[0];
            	int currentPauseMs = (Integer)o[1];
            	onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
            	if (null != listener) {  
            		listener.onAudioEffectStateChange(711, file, currentPauseMs);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONPROGRESS:
            {
            	int file = (Integer)o[0];
            	int currentMs = (Integer)o[1];
            	onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
            	if (null != listener) {  
            		listener.onAudioEffectStateChange(715, file, currentMs);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP:
            {
            	int file = (Integer)o[0];
            	int reason = (Integer)o[1];
            	logd("MSG_OF_AUDIO_EFFECT_FILE_PLAYER_STATUS_LISTENER_ONSTOP file:" + file);
            	onAudioEffectFilePlayerStatusListener listener = mAudioEffectFilePlayerStatusListener;
            	if (null != listener) {
            		// The stop reason maps to a pair of codes: -1 gives (714, 701), 0 gives (713,
            		// 704) and 1 gives (713, 705). Any other reason reaches no listener call.
            		if (reason == -1) {
                		listener.onAudioEffectStateChange(714, file, 701);
            		} else if (reason == 0) {
                		listener.onAudioEffectStateChange(713, file, 704);
            		} else if (reason == 1) {
                		listener.onAudioEffectStateChange(713, file, 705);
            		}
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP:
            {
            	// Same reason mapping as the audio-effect stop above, but there is no file id, so
            	// only the two codes are passed.
            	int reason = (Integer)o[0];
            	logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONSTOP reason:" + reason);
            	onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
            	if (null != listener) {  
            		if (reason == -1) {
                		listener.onAudioMixingStateChanged(714, 701);
            		} else if (reason == 0) {
                		listener.onAudioMixingStateChanged(713, 704);
            		} else if (reason == 1) {
                		listener.onAudioMixingStateChanged(713, 705);
            		}
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE:
            {
            	int currentPauseMs = (Integer)o[0];
            	logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPAUSE currentPauseMs:" + currentPauseMs);
            	onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
            	if (null != listener) {  
            		listener.onAudioMixingStateChanged(711, currentPauseMs);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_ONPROGRESS:
            {
            	int currentMs = (Integer)o[0];
            	logd("MSG_OF_KARAOKE_PLAYER_STATUS_LISTENER_PROGRESS currentMs:" + currentMs);
            	onKaraokePlayerStatusListener listener = mKaraokePlayerStatusListener;
            	if (null != listener) {  
            		listener.onAudioMixingStateChanged(715, currentMs);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_STAT_EVENT_LISTENER:
            {
            	StatEvent stat = new StatEvent();
            	// The timestamp is taken when the handler runs, not when the event was posted, so
            	// any time spent waiting in the queue is included. o[1] must be a Float.
            	stat.time = System.currentTimeMillis();
            	stat.type = (Integer)o[0];
            	stat.value = (Float)o[1];
            	logd("MSG_OF_STAT_EVENT_LISTENER time:" + stat.time + " type:" + stat.type + " value:" + stat.value);
            	StatEventListener listener = mStatEventListener;
            	if (null != listener) { 
            		listener.onStatEvent(stat);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_VOICE_DETECT_LISTENER:
            {
            	int[] results = (int[])o[0];
            	int len = (Integer)o[1];
            	VoiceDetectListener listener = mVoiceDetectListener;
            	// The results are logged as unsigned values, so -1 shows as 4294967295. The
            	// listener still gets the raw ints.
            	logd("MSG_OF_VOICE_DETECT_LISTENER" + ":" + intArr2Str(results, len));
            	if (null != listener) {
            		listener.onVoiceDetect(results, len);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_CALLER_FEE_USEOUT_LISTENER:
            {
            	long uid = (Long)o[0];
            	long sid = (Long)o[1];
            	// This case calls Logger.debug directly, so it logs whatever the Debug flag says.
            	// Both arguments must be Long.
            	Logger.debug(TAG,"MSG_OF_CALLER_FEE_USEOUT_LISTENER" + ",uid:" + uid + ",sid:" + sid);
            	CallerFeeUseoutListener listener = mCallerFeeUseoutListener;
            	if (null != listener) {
            		listener.onCallerFeeUseout(uid, sid);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER:
            {
            	byte[] data = (byte[])o[0];
            	int len = (Integer)o[1];
            	// The uri is read and logged, but only the data and its length reach the listener.
            	int uri = (Integer)o[2];
            	logd("MSG_OF_ON_RECV_TRANSMISSION_DATA_LISTENER" + " size:" + len + ",uri:" + uri);
            	OnRecvTransmissionDataListener listener = mRecvTransmissionDataListener;
            	if (null != listener) {
            		listener.onRecvTransmissionData(data, len);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_GAME_DATA_RECV_LISTERNER:
            {
            	byte[] data = (byte[])o[0];
            	int len = (Integer)o[1];
            	logd("MSG_OF_GAME_DATA_RECV_LISTERNER" + " size:" + len);
            	// As in the other cases, the volatile field is read once into a local copy.
            	OnGameDataRecvListener listener = mRecvGameDataLister;
            	if (null != listener) {
            		listener.OnGameDataRecv(data, len);
            	}
            	break;
            }
            case MediaMessageHandler.MSG_OF_RECORD_AUDIO_FRAME:
            {
                logd(" MSG_OF_RECORD_AUDIO_FRAME ");
                byte[] data = (byte[])o[0];
            	int sampleRateHz = (Integer)o[1];
            	int channelNum = (Integer)o[2];
            	int samplesPerChannel = (Integer)o[3];
            	
                onAudioFrameListener listener = mOnAudioFrameListener;
                if(null != listener) {
                    // The length passed is data.length and is not taken from the arguments.
                    // Positions 1 to 3 carry the sample rate, channel count and samples per
                    // channel as Integers.
                    listener.onRecordFrame(data, data.length, sampleRateHz, channelNum, samplesPerChannel);
                }
                break;
            }            
            case MediaMessageHandler.MSG_OF_PLAYBACK_AUDIO_FRAME:
            {
            	logd(" MSG_OF_PLAYBACK_AUDIO_FRAME ");
            	byte[] data = (byte[])o[0];
            	int sampleRateHz = (Integer)o[1];
            	int channelNum = (Integer)o[2];
            	int samplesPerChannel = (Integer)o[3];
                // Record, playback and effect-file frames all go to the same onAudioFrameListener,
                // with the same argument layout, and differ only in which method is called.
                onAudioFrameListener listener = mOnAudioFrameListener;
                if(null != listener) {
                    listener.onPlaybackFrame(data, data.length, sampleRateHz, channelNum, samplesPerChannel);
                }
                break;
            }
            case MediaMessageHandler.MSG_OF_EFFECT_FILE_AUDIO_FRAME:
            {
            	logd("MSG_OF_EFFECT_FILE_AUDIO_FRAME file ");
            	byte[] data = (byte[])o[0];
            	int sampleRateHz = (Integer)o[1];
            	int channelNum = (Integer)o[2];
            	int samplesPerChannel = (Integer)o[3];
                onAudioFrameListener listener = mOnAudioFrameListener;
                if(null != listener) {
                    listener.onEffectFileFrame(data, data.length, sampleRateHz, channelNum, samplesPerChannel);
                }
                break;
            }
            case MediaMessageHandler.MSG_OF_AUDIO_VOLUME_INDICATION:
            {
            	// Needs six elements in this order, and they are forwarded unchanged. The arrays
            	// are not checked against each other for length.
            	long[]   uids = (long[])o[0];
            	int[]    volumes = (int[])o[1];
            	int[]    silence = (int[])o[2];
            	String[] usersInfo = (String[])o[3];
            	int totalVolume = (Integer)o[4];
            	int ret = (Integer)o[5];
            
                onAudioVolumeInfoListener listener = mOnAudioVolumeInfoListener;
                if (null != listener) {
                    listener.onAudioVolumeIndication(uids, volumes, silence, usersInfo, totalVolume,ret);
                }
                break;            	
            }
            case MediaMessageHandler.MSG_OF_AUDIO_ACTIVE_SPEAKER:
            {
            	long uid = (Long)o[0];
                // Active-speaker events go to the same listener as volume indication, so clearing
                // that listener stops both.
                onAudioVolumeInfoListener listener = mOnAudioVolumeInfoListener;
                if (null != listener) {
                    listener.onActiveSpeaker(uid);
                }
                break;          	
            }
    		case MediaMessageHandler.MSG_OF_ON_RECV_MEDIA_SIDE_INFO:
    		{
    			long fromUid = (Long)o[0];
    			byte[] data = (byte[])o[1];
    			int dataLen = (Integer)o[2];
    			logd("MSG_OF_ON_RECV_MEDIA_SIDE_INFO dataLen:" + dataLen);
    			IMediaSideCallback callback = mMediaSideCallback;
    			if(null != callback) {
                    // ByteBuffer.wrap shares the array rather than copying it, and the buffer
                    // spans the whole array. dataLen is passed separately, so the callback must
                    // use it to bound its reads.
                    callback.onRecvMediaSideInfo(fromUid, ByteBuffer.wrap(data), dataLen);
                }    		
    			break;
    		}
            default:
            {
            	// An unknown code is logged as an error and otherwise ignored.
            	Logger.error("MediaMessageHandler", "unrecognized cmd=" + msgType);
            }
            }
            // Handler's own handleMessage does nothing, so this call adds no behavior for any
            // case.
            super.handleMessage(msg);
        }
    }

    /**
     * Returns false only after shutdown. Otherwise it returns true, including when send threw and
     * the failure was only logged. The listener runs later on the handler thread, not before this
     * returns.
     */
    public boolean sendMessage(int cmd, Object... args) {
    	if (mShuteddown) {
    		Logger.error(TAG, "already shuted down");
    		return false;
    	}
    	
    	// Takes a Message from the pool, with what set to cmd and obj set to the args array, which
    	// handleMessage casts back to Object[].
    	Message msg = Message.obtain(null, cmd, args);
    	try {
			mMessager.send(msg);
		} catch (RemoteException e) {
			Logger.error(TAG, String.format("send event failed, cmd=%d, args=%s", cmd, args));
			e.printStackTrace();
		}
    	return true;
    }
    
    public void shutdown() {
    	if (mShuteddown) {
    		return;
    	}
    	
    	logd("shutdown +");
    	
    	// The flag is set before the thread quits, so new sends are refused from this point.
    	// Looper quit drops messages still waiting in the queue, so those events are never
    	// delivered.
    	mShuteddown = true;
    	
    	mEventHandlerThread.quit();
    	try {
			// join blocks until any callback already running returns and the thread ends. For that
			// reason shutdown must not be called from a listener callback, or the thread would
			// wait on itself. An interrupt is only printed, and clearing continues.
			mEventHandlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
		// Each of the fifteen listener fields is set to null through its setter, after the thread
		// has ended, so no callback can pick up a listener while it is being cleared.
		setMediaReadyListener(null);
		setOnSpeakerChangeListener(null);
		setRecvTransmissionDataListener(null);
	    setLocalSpeakChangeListener(null);
		setLocalSpeakVolListener(null);
		setRingtoneCompletingListener(null);
		setKaraokePlayerStatusListener(null);
		setStatEventListener(null);
		setVoiceDetectListener(null);
		setCallerFeeUseoutListener(null);
		setOnGameDataRecvListener(null);
		setAudioEffectFilePlayerStatusListener(null);
		setAudioVolumeInfoListener(null);
		setAudioFrameListener(null);
		setMediaSideCallback(null);
    	
		logd("shutdown -");
    }
    
	/**
	 * Setters only store the reference, and most are package-private; four are public. Calling one
	 * after shutdown still stores the listener, but no further events arrive to use it.
	 */
	void setMediaReadyListener(OnMediaConnectionStatusListener mMediaConnectionStatusListener) {
		this.mMediaConnectionStatusListener = mMediaConnectionStatusListener;
	}
	void setOnSpeakerChangeListener(OnSpeakerChangeListener onSpeakerChangeListener) {
		this.mOnSpeakerChangeListener = onSpeakerChangeListener;
	}
	void setRecvTransmissionDataListener(OnRecvTransmissionDataListener recvTransmissionDataListener) {
		this.mRecvTransmissionDataListener = recvTransmissionDataListener;
	}
	void setOnGameDataRecvListener(OnGameDataRecvListener lis) {
		this.mRecvGameDataLister = lis;
	}	
	void setLocalSpeakChangeListener(LocalSpeakChangeListener localSpeakChangeListener) {
		this.mLocalSpeakChangeListener = localSpeakChangeListener;
	}
	void setLocalSpeakVolListener(LocalSpeakVolListener localSpeakVolListener) {
		this.mLocalSpeakVolListener = localSpeakVolListener;
	}
    public void setRingtoneCompletingListener(onRingtoneCompletionListener listener) {
    	this.mRingtoneCompletingListener = listener;
    } 
	public void setAudioEffectFilePlayerStatusListener(onAudioEffectFilePlayerStatusListener listener) {
		this.mAudioEffectFilePlayerStatusListener = listener;
	}    
	
    public void setAudioVolumeInfoListener(onAudioVolumeInfoListener listener) {
    	this.mOnAudioVolumeInfoListener = listener;
	}
    
    public void setAudioFrameListener(onAudioFrameListener listener) {
    	this.mOnAudioFrameListener = listener;
	}
	
    void setKaraokePlayerStatusListener(onKaraokePlayerStatusListener listener) {
    	this.mKaraokePlayerStatusListener = listener;
	}

    void setMediaSideCallback(IMediaSideCallback callback) {
    	this.mMediaSideCallback = callback;
	}
    
	void setStatEventListener(StatEventListener listener) {
		this.mStatEventListener = listener;
	}
	
	void setVoiceDetectListener(VoiceDetectListener listener) {
		this.mVoiceDetectListener = listener;
	}
	
	void setCallerFeeUseoutListener(CallerFeeUseoutListener listener) {
		this.mCallerFeeUseoutListener = listener;
	}
    
	/**
	 * Reads the int's bits as unsigned, so -1 becomes 4294967295 and 5 stays 5.
	 */
	private static long toUnsigned(int i) {
		return (long)i & 0xFFFFFFFFL;
	}
	
	/**
	 * If len is longer than the array, it is clamped to the array length. Every entry, the last
	 * included, is followed by a comma, so [1, -1] with len 2 gives "1,4294967295,". Zero or
	 * negative len gives an empty string.
	 */
	private static String intArr2Str(int[] from, int len) {
		String ret = "";
		if (from.length < len) {
			len = from.length;
		}
		
		for (int i = 0; i < len; i++) {
			ret += toUnsigned(from[i]) + ",";
		}
		
		return ret;
	}
	
	/**
	 * Same clamping and trailing comma as intArr2Str, but the values are printed signed, so [7, 9]
	 * with len 5 gives "7,9,".
	 */
	private static String longArr2Str(long[] from, int len) {
		String ret = "";
		if (from.length < len) {
			len = from.length;
		}
		
		for (int i = 0; i < len; i++) {
			ret += from[i] + ",";
		}
		
		return ret;		
	}
}
