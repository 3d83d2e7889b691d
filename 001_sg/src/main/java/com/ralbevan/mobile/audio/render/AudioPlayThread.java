/*
 * A dedicated thread pulls mixed PCM from native code through readNativeDataWithInfo, one
 * play20msBuffSize chunk at a time, and writes it into a streaming AudioTrack, holding the queued
 * amount near a threshold. run gets the playback controller, builds the track with newAudioTrack
 * (up to five attempts, prefilled with silence), and then loops until stopPlay clears mixPlaying.
 * On each pass it rebuilds the track when the controller is marked ready or its settings differ
 * from those captured by fileCurrentPlayParams, and recreates the native AEC state when the static
 * needResetAec is set. audioDataWritePos counts frames and is compared with the playback head to
 * decide between sleeping and writing. RefCounter goes up after play() starts a track and down in
 * stopMixPlayer and at thread exit.
 */
package com.ralbevan.mobile.audio.render;

import android.media.AudioTrack;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.audio.monitor.AudioStatistics;
import com.ralbevan.mobile.audio.cache.ValueCache;
import com.ralbevan.mobile.sdk.core.SdkConfig;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.RefCounter;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayThread extends Thread {

    private static final String TAG = "AudioPlayThread";

    private AudioDeviceManager mADM = null;
    private AudioPlayConfig mAudioPlayCon = null;

    /**
     * Static, so any code can request a reset; the active run loop acts on it before its next
     * write and clears it, and run also clears it at startup.
     */
    public static boolean needResetAec = false;

    /*******************************************
     * 音频设备参数
     *******************************************/
    private volatile boolean mixPlaying = false;
    /**
     * Owned by this thread: newAudioTrack replaces it, and stopMixPlayer or the end of run
     * releases it and sets it to null.
     */
    private AudioTrack mixPlayer = null;
    /**
     * Bytes given to the AudioTrack constructor: the minimum size rounded up to whole chunks, plus
     * one extra chunk.
     */
    private int playerBufferSize = 0;

    // 写入的数据位置
    private int audioDataWritePos = 0;
    private int play20msBuffSize = 0; // 播放挡20ms的buf大小
    // 缓冲已满时连续休眠的次数
    private int fullSleepCnt = 0;

    //音频参数，用于数据写入
    private int outChunkSize = 0;
    /**
     * Reallocated at outChunkSize each time a track is built and reused for every read and write.
     */
    private byte[] outChunk = null;

    // 调试用：从文件读取播放数据
    private static final boolean sPlayFromFile = false;
    private String sPlayFileName = Environment.getExternalStorageDirectory() + "/audioorg.wav";
    /**
     * Length of the standard canonical WAV header, skipped when the debug file is reopened.
     */
    private static final int sWavHeader = 44;
    private FileInputStream mPlayFile = null;

    private native void savePlayMinBufferSize(int playerBufferSize);
    private native int readNativeDataWithInfo(int[] info, byte[] data, int length);
    /**
     * Called in pairs: release before a rebuild, create after the new track exists, and both in
     * sequence for an AEC reset.
     */
    private native void createNativeMixAecm();
    private native void releaseNativeMixAecm();



    /*******************************************
     * 播放器参数
     *******************************************/
    public static final int PLAY_SAMPLE_16BIT   = 2;
    /**
     * newAudioTrack checks the controller's values against these constants: only 12 counts as two
     * channels and only 3 as one byte per sample, so any other value is treated as mono or as 2
     * bytes.
     */
    public static final int PLAY_SAMPLE_8BIT    = 3;
    public static final int PLAY_CHANNEL_MONO   = 16;
    public static final int PLAY_CHANNEL_STEREO = 12;


    /**
     * Because mixPlaying is set here and not in run, a stopPlay issued before the thread starts
     * stays in force; run then creates the track, skips the loop and shuts it down.
     */
    public AudioPlayThread(boolean cmac) {
        super("Audio Play Thread");
        Logger.info(TAG, "AudioPlayThread constructor");
        // 播放线程开启标志位
        this.mixPlaying = true;
    }

    /**
     * Returns false when the controller is null, when all five creation attempts fail, or when
     * play() throws IllegalStateException. It returns true only after the track is playing and
     * AudioParams has been updated.
     */
    private boolean newAudioTrack(){
        Logger.verbose(TAG, "Creating new AudioTrack");
        // 非首次创建，释放native层的数据接口
        if (!bFirstNewAudioTrack) {
            // On a rebuild the native AEC state is released here and recreated only once the new
            // track exists; the first creation does neither.
            releaseNativeMixAecm();
        }
        if (mAudioPlayCon == null) {
            Logger.verbose(TAG, "Creating new AudioTrack mAudioPlayCon null");
            return false;
        }
        int streamType = this.mAudioPlayCon.streamType;         //流类型
        int sampleRateInHz = this.mAudioPlayCon.sampleRate;     //采样率
        int channelConfig = this.mAudioPlayCon.channelConfig;   //通道
        int audioFormat = this.mAudioPlayCon.audioFormat;       //采样格式
        // 声道数与每个采样的字节数
        int singleChannelBytes = (channelConfig == PLAY_CHANNEL_STEREO) ? 2 : 1;
        int sampleBytes = (audioFormat == PLAY_SAMPLE_8BIT) ? 1 : 2;
        int trytime = 0; // 统计尝试次数

        //最多尝试5次创建track
        do {
            this.play20msBuffSize = mAudioPlayCon.getBufferSize();
            AudioParams params = AudioParams.inst();
            int chunkSize = mAudioPlayCon.getBufferSize();
            int expBufferSize = chunkSize * params.getParamsFromIndex(22);

           // 获得AudioTrack需要的最小缓冲
            int minAudioTrackBufSize = AudioTrack.getMinBufferSize(mAudioPlayCon.sampleRate,mAudioPlayCon.channelConfig,mAudioPlayCon.audioFormat);
            Logger.error(AudioPlayConfig.TAG, "playMinSize=" + minAudioTrackBufSize + "(" + minAudioTrackBufSize * 1000 / mAudioPlayCon.sampleRate / mAudioPlayCon.getChannelCount() + "ms)");

            // 取20ms块的整数倍
            if(minAudioTrackBufSize <= expBufferSize) {
                minAudioTrackBufSize = expBufferSize;
            }else{
                Logger.info(AudioPlayConfig.TAG, "[audio]audio track minSize >= 120ms, actualSize=" + minAudioTrackBufSize);
                int remainder = minAudioTrackBufSize % chunkSize;
                int times = minAudioTrackBufSize / chunkSize + ((remainder == 0) ? 0 : 1);
                minAudioTrackBufSize = times * chunkSize;
            }

            // 再加上一个20ms块
            this.playerBufferSize = minAudioTrackBufSize  + mAudioPlayCon.getBufferSize();
            Logger.verbose(TAG, "about to new an audiotrack");
            mixPlayer = null;
            // 创建track
            try {
                mixPlayer = new AudioTrack(streamType, sampleRateInHz,
                        channelConfig, audioFormat, this.playerBufferSize,
                        AudioTrack.MODE_STREAM);
            } catch(IllegalArgumentException e) {
                Logger.error(TAG, "AudioTrack: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.wtf(TAG, "new AudioTrack encountered an unexpected exception");
            }

            // A track that was built but is not initialized is released at once, so the retry
            // check below sees null.
            if (mixPlayer != null
                    && mixPlayer.getState() != AudioTrack.STATE_INITIALIZED) {
                Logger.error(TAG, "Failed to create AudioTrack, " +
                        mAudioPlayCon.describePlayDevice() +
                        ", bufferSize=" + this.playerBufferSize);
                mixPlayer.release();
                mixPlayer = null;
            }
            // 创建失败，稍后重试
            if (mixPlayer == null){
                ++trytime;
                Logger.error(TAG, "Still trying, trytime=" + trytime);
                System.gc();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.wtf(TAG, "sleep 200 encountered an unexpected exception");
                }
            }
        } while(mixPlayer == null && trytime < 5);

        // When caching is on, the chosen track parameters, the attempt count and a 1/0 success
        // flag are stored in ValueCache under fixed keys.
        if (SdkConfig.getInstance().useCache) {
            ValueCache.cache.put(9, streamType);
            ValueCache.cache.put(10, sampleRateInHz);
            ValueCache.cache.put(11, channelConfig);
            ValueCache.cache.put(12, audioFormat);
            ValueCache.cache.put(13, this.playerBufferSize);

            ValueCache.cache.put(15, trytime);
            ValueCache.cache.put(14, (mixPlayer != null) ? 1 : 0);
        }

        if (mixPlayer != null) {
            Logger.debug(TAG, ("mixPlayer created. " + AudioPlayConfig.describeTrack(mixPlayer)) + ",buffersize=" + playerBufferSize);
            // 记录原始的数据
            fileCurrentPlayParams(mixPlayer);
            // Used at the end of the write loop to turn bytes written into frames.
            filedSampleByteCount = sampleBytes;
            filedChannelCount = singleChannelBytes;
            // 创建native mixaecm
            if(!bFirstNewAudioTrack ) {
                createNativeMixAecm();
            }
            bFirstNewAudioTrack = false;
            // 获取写入数据大小
            this.outChunkSize = this.mAudioPlayCon.getBufferSize();
            this.outChunk = new byte[this.outChunkSize];
        } else {
            Logger.error(TAG, "Failed to create an AudioTrack, the AudioPlayThread is exiting");
            return false;
        }

        //初始化时写入空数据
        Logger.verbose(TAG, "read time = 0");
        byte[] emptyOutChunk = new byte[this.playerBufferSize];
        mixPlayer.write(emptyOutChunk, 0, this.playerBufferSize);
        // 线程已经开启，就可以播放track了
        try {
            mixPlayer.play();
            RefCounter.getInstance().increment();
        } catch (IllegalStateException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.wtf(TAG, "AudioTrack.play() encountered an unexpected exception");
        }
        // 设置写入的位置
        audioDataWritePos = this.playerBufferSize/sampleBytes/singleChannelBytes;
        AudioParams audioParams = AudioParams.inst();
        // 更新采样率和通道
        if (audioParams != null) {
            // Passes singleChannelBytes, which is the channel count, as the channel value.
            audioParams.setPlaySampleRateAndChannelCount(sampleRateInHz, singleChannelBytes);
        }
        //播放线程已经开启
        if (audioParams != null) {
            audioParams.writeAudioDeviceCommand(1);
        }
        return true;
    }


    /**
     * Does nothing when no track exists. flush drops queued audio before stop so a switch takes
     * effect at once, and the finally block decrements RefCounter even when stop throws.
     */
    private void stopMixPlayer(){
        if (mixPlayer != null) {
            mixPlayer.flush(); // 清空原始数据，便于立即切换
            try {
                mixPlayer.stop();
            } catch(IllegalStateException e) {
                // Do nothing
            } catch (Exception e) {
                e.printStackTrace();
                Logger.wtf(TAG, "AudioTrack.stop() encountered an unexpected exception");
            } finally {
                RefCounter.getInstance().decrement();
            }
            mixPlayer.release();
            mixPlayer = null;
        }
    }

    @Override
    public void run() {
        // 设置线程优先级
        Process.setThreadPriority(-14);
        // 初始化相关变量
        mADM = AudioDeviceManager.getInstance();
        // Clears any reset request left over from an earlier run.
        needResetAec = false;
        mAudioPlayCon = AudioDeviceManager.getPlaybackController();
        if (mAudioPlayCon == null) {
            Logger.error(TAG, "audiotrack play run init error with mAudioPlayCon null!");
            return;
        }
        // 初始化并开启track设备
        if (!newAudioTrack()) {
            return;
        }
        // 标记开启的线程loop状态
        mAudioPlayCon.setLooping(true);
        AudioParams audioParams = AudioParams.inst();
        if(audioParams != null) {
            audioParams.setAudioTrackPlayingState(1); // 1, playing
        }
        AudioParams.inst().getAudioStatisticsManager().playBufferJitter.start();
        // 根据延时配置，设定写入数据的阈值
        int lowDelayMs = audioParams.getParamsFromIndex(20);
        this.play20msBuffSize = AudioPlayThread.this.mAudioPlayCon.getBufferSize();
        // 缓冲的阈值
        int runTimeBufferThresholdInMs = (playerBufferSize/play20msBuffSize) * 20 - 20;
        if (lowDelayMs > 0 && lowDelayMs <= 100) {
            // 判断下该值是否合理
            if (audioParams.checkAudioParamsAecDelay() > 0) {
                // run阈值需要要扣除报值
                runTimeBufferThresholdInMs -= lowDelayMs;
                // Example: 140 ms less lowDelayMs 50 is 90 ms and is kept; 140 less 100 is 40,
                // which is below 60 and is replaced with 960.
                if (runTimeBufferThresholdInMs < 60) {
                    Logger.error(TAG, "error set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs +
                            " with lowDelayMs = " + lowDelayMs + ", playerBufferSize= " + playerBufferSize);
                    runTimeBufferThresholdInMs = 960;
                }
                Logger.debug(TAG, "set runTimeBufferThresholdInMs = " + runTimeBufferThresholdInMs + " with lowDelayMs = " + lowDelayMs);
            } else {
                // When the AEC delay check fails, the low-delay setting is cleared and the
                // threshold stays at its full-buffer value.
                audioParams.clearLowDelaySetting();
                if (audioParams.checkAudioParamsAecDelay() <= 0) {
                    Logger.error(TAG, "params[SYS_DELAY] error!");
                }
            }
        }
        // 以采样率为准，将阈值由ms换算为帧数
        int runTimeBufferThresholdInByteTimes = runTimeBufferThresholdInMs * this.filedSampleRate / 1000;
        // 开始时间
        long looptime = SystemClock.uptimeMillis();
        // At this point the threshold is in frames at the track's rate; for example 140 ms at
        // 44100 Hz is 6174 frames.
        Logger.error(TAG, "AACTEST, entering audioplaythread loop");
        // 只要没有退出，就一直循环
        while (mixPlaying) {
            // 尝试切换AudioTrack，当发现创建的通道参数，与实际通道参数不符
            if (mAudioPlayCon.ready || isParamsChanged()) {
                Logger.verbose(TAG, "Switching mixplayer");
                // 停下创建Audio Track
                stopMixPlayer();

                // 创建 Audio Track
                if (!newAudioTrack()) {
                    mAudioPlayCon.setLooping(false);
                    if(audioParams != null) {
                        audioParams.setAudioTrackPlayingState(0); // 0, stopped
                    }
                    return;
                }
                // 需要加个状态判断
                if (!mixPlaying) { // 说明是退出
                    break;
                }
                // Recomputed because the new track may run at a different rate; the millisecond
                // threshold is kept from startup.
                runTimeBufferThresholdInByteTimes = runTimeBufferThresholdInMs * this.filedSampleRate / 1000;
                mAudioPlayCon.onPlayerReset();
            }
            // 重置AEC
            if (needResetAec) {
                Logger.error("mark","reset aec");
                releaseNativeMixAecm();
                createNativeMixAecm();
                needResetAec = false;
            }
            try {
                // 计算写入数据的位置
                int positionInFreames = mixPlayer.getPlaybackHeadPosition();
                int audio2playbufSPace = audioDataWritePos - positionInFreames;
                // 剩余数据不足时记录日志
                if (audio2playbufSPace < (play20msBuffSize / 2)) {
                    Logger.error(TAG, "[audio-player] before write,pos=" + positionInFreames + ",sysclock="
                            + SystemClock.uptimeMillis() + "," + "leftbytes=" + audio2playbufSPace);
                }
                boolean playAccident = false;//判断是否播放卡
                // 可以认为原来播放的buf因为卡顿被全部播放掉了
                if (audio2playbufSPace <= 0) {
                    audio2playbufSPace = 0;
                    playAccident = true;
                    audioDataWritePos = positionInFreames;
                }
                // 距上次写入经过的时间(ms)
                int SEPTIME = (int) (SystemClock.uptimeMillis() - looptime);
                // 缓冲已超过阈值时最多连续休眠8次，且距上次写入不超过40ms
                if (audio2playbufSPace >= runTimeBufferThresholdInByteTimes && this.fullSleepCnt < 8
                        && SEPTIME < 40) {
                    sleep(5);
                    this.fullSleepCnt = this.fullSleepCnt+1;
                    continue;
                }
                this.fullSleepCnt = 0;
                // 默认20msbuf大小
                int bufferSize = this.play20msBuffSize;
                looptime = SystemClock.uptimeMillis();
                // Gives the native read the track's actual rate and channel count.
                int[] audioInfo = {mixPlayer.getSampleRate(), mixPlayer.getChannelCount()};
                readNativeDataWithInfo(audioInfo, this.outChunk, bufferSize); //调用JNI
                // 从文件读取播放数据，方便调试
                if (mPlayFile != null) {
                    int mixReadCnt = 0;
                    try {
                        mixReadCnt = mPlayFile.read(outChunk, 0, bufferSize);
                    } catch (IOException e) {
                        // Do nothing
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.wtf(TAG, "mPlayFile.read encountered an unexpected exception!");
                    }
                    // 如果读到文件尾，重新打开文件
                    if (mixReadCnt != bufferSize) {
                        try {
                            mPlayFile.close();
                            mPlayFile = null;
                            mPlayFile = new FileInputStream(sPlayFileName);
                            mPlayFile.skip(sWavHeader);
                        } catch (IOException e) {
                            // Do nothing
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.wtf(TAG, "mPlayFile.read encountered an unexpected exception!");
                        }
                    }
                }
                // 计算剩余缓冲时长(ms)
                positionInFreames = mixPlayer.getPlaybackHeadPosition();
                // Converts the queued frames to milliseconds, for example 441 frames at 44100 Hz
                // is 10 ms, which counts toward left20.
                audio2playbufSPace = (audioDataWritePos - positionInFreames) * 1000 / this.filedSampleRate;
                // 统计缓冲不足20ms的次数
                if (audio2playbufSPace <= 20) {
                    AudioStatistics.AudioTrackBufferStat levelStats = AudioParams.inst().getAudioStatisticsManager().trackBufferStat;
                    if (audio2playbufSPace == 0) {
                        levelStats.left0++;
                    } else if (audio2playbufSPace <= 20) {
                        levelStats.left20++;
                    }
                }
                // 写入数据
                int written = mixPlayer.write(this.outChunk, 0, bufferSize);
                // 累计播放的数据
                AudioParams.inst().getAudioStatisticsManager().playBufferJitter.onEvent(SystemClock.elapsedRealtime(), playAccident);
                // 写入失败
                if (written != bufferSize) {
                    Logger.error(TAG, "[audio-player] written error! written="
                            + written + ", len=" + this.play20msBuffSize);
                    continue;
                }
                // 写入时候的位置，更新指针位置，
                audioDataWritePos += written / filedSampleByteCount
                        / filedChannelCount;
            } catch(Exception e) {
                Logger.errorWithThrowable(TAG, "audio play encounter exception", e);
            }
        } // while end

        mAudioPlayCon.setLooping(false);
        if(audioParams != null) {
            audioParams.setAudioTrackPlayingState(0); // 0, stopped
        }
        // The finally block decrements RefCounter to balance the increment after play(), even if
        // release throws.
        try {
            mixPlayer.flush();
            mixPlayer.stop();
            mixPlayer.release();
        } catch(IllegalStateException e) {
            // Do nothing
        } catch (Exception e) {
            e.printStackTrace();
            Logger.wtf(TAG, "AudioPlay.flush/stop/release() encountered an unexpected exception");
        } finally {
            RefCounter.getInstance().decrement();
        }
        mixPlayer = null;
        Logger.info(TAG, "stop mix player thread.");
    }

    /**
     * Only clears the flag. The thread stops at its next loop check, which can take a full
     * sleep-or-write pass or the whole retry sequence inside newAudioTrack.
     */
    public void stopPlay() {
        Logger.verbose(TAG, "stopPlay is called");
        mixPlaying = false;
    }

    /**
     * Snapshot of the track as actually created, set by fileCurrentPlayParams and newAudioTrack.
     */
    private int filedStream = 0;
    private int filedChannel = 0;
    private int filedSampleRate = 0;
    private int filedSampleBit = 0;
    private int filedChannelCount = 0;	//mono=1, stereo=2
    private int filedSampleByteCount = 0;//eight=1, sixteen=2
    private boolean bFirstNewAudioTrack = true;

    /**
     * filedSampleBit receives the encoding constant from getAudioFormat, not a bit count.
     */
    private void fileCurrentPlayParams(AudioTrack paramMixPlayer)
    {
        this.filedStream = paramMixPlayer.getStreamType();
        this.filedSampleRate = paramMixPlayer.getSampleRate();
        this.filedChannel = paramMixPlayer.getChannelConfiguration();
        this.filedSampleBit = paramMixPlayer.getAudioFormat();
        Logger.verbose(TAG, "cur play format " + this.filedSampleRate + " " + this.filedChannel + " " + this.filedStream);
    }

    /**
     * True as soon as any of the four settings differs from the snapshot; false when there is no
     * controller.
     */
    private boolean isParamsChanged()
    {
        boolean res = false;
        if (mAudioPlayCon == null)
            return false;
        if (mAudioPlayCon.channelConfig != this.filedChannel) {
            res = true;
        } else if (mAudioPlayCon.streamType != this.filedStream) {
            res = true;
        } else if (mAudioPlayCon.sampleRate != this.filedSampleRate) {
            res = true;
        } else if (mAudioPlayCon.audioFormat != this.filedSampleBit) {
            res = true;
        }
        return res;
    }

}
