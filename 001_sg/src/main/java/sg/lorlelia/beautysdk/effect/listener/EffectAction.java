package sg.lorlelia.beautysdk.effect.listener;

/**
 * Told when a sticker has been unloaded on the Venus thread.
 */
public interface EffectAction {
    void run();
}
