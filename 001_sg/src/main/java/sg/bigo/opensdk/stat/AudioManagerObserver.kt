/*
 * Relays Android audio broadcasts to one VolumeListener. VolumeBroadcastReceiver is built around
 * an AudioManagerObserver and reads each intent's action and extras. It then calls that observer's
 * current listener, using the observer's AudioManager for the max volume and the output route. The
 * listener is read again on every broadcast, so a swapped listener takes effect at once, and
 * nothing is called while it is null.
 */
package sg.bigo.opensdk.stat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import java.lang.ref.WeakReference

class AudioManagerObserver(context: Context) {

    var context: Context

    var listener: VolumeListener? = null

    /**
     * Looked up through the application context, so the result does not depend on which Context
     * the caller passed.
     */
    internal var audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    var registered: Boolean = false

    var volumeReceiver: VolumeBroadcastReceiver? = null

    init {
        this.context = context
    }

    /**
     * Callback for volume, headset and audio route events.
     */
    interface VolumeListener {
        /**
         * System volume changed.
         *
         * @param streamType stream type taken from the broadcast
         * @param volume System current volume value
         * @param maxVolume System max volume value
         */
        fun onVolumeChanged(streamType: Int, volume: Int, maxVolume: Int)

        fun onHeadSetConnected(connect: Boolean)

        fun onAudioPlayTypeChanged(audioPlayType: Byte)
    }

    class VolumeBroadcastReceiver(volumeChangeObserver: AudioManagerObserver) : BroadcastReceiver() {

        /**
         * Weak, so the receiver does not keep the observer reachable; once the observer is
         * collected, get returns null and every branch below does nothing.
         */
        private var observerRef: WeakReference<AudioManagerObserver> = WeakReference(volumeChangeObserver)

        override fun onReceive(context: Context, intent: Intent) {

            when {
                "android.media.VOLUME_CHANGED_ACTION" == intent.action && intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE") -> {
                    observerRef.get()?.let {
                        it.listener?.let { listener ->
                            val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                            listener.onVolumeChanged(streamType, intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1), it.audioManager.getStreamMaxVolume(streamType))
                        }
                    }
                }
                "android.intent.action.HEADSET_PLUG" == intent.action && intent.hasExtra("state") -> {
                    observerRef.get()?.let {
                        it.listener?.let { listener ->
                            listener.onHeadSetConnected(intent.getIntExtra("state", 0) == 1)
                        }
                    }
                }
                "android.media.AUDIO_BECOMING_NOISY" == intent.action -> {
                    observerRef.get()?.let {
                        it.listener?.let { listener ->

                            val audioPlayType = when {
                                it.audioManager.isSpeakerphoneOn -> 1
                                it.audioManager.isWiredHeadsetOn -> 2
                                it.audioManager.isBluetoothA2dpOn -> 3
                                else -> 0
                            }

                            listener.onAudioPlayTypeChanged(audioPlayType.toByte())
                        }
                    }
                }
            }

        }
    }
}
