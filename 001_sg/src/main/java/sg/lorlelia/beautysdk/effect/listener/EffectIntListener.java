package sg.lorlelia.beautysdk.effect.listener;

/**
 * Told whether a sticker loaded, with the trigger flags the engine reports for it.
 */
public interface EffectIntListener {
    void onStateChanged(boolean enabled, int value);
}
