package sg.lorlelia.beautysdk.effect.listener;

/**
 * Told whether the Venus engine came up and whether its licence was accepted.
 */
public interface EffectFlagListener {
    void onFlagsChanged(boolean ready, boolean loaded);
}
