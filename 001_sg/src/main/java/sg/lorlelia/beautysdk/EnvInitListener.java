/*
 * Callback with a single notification that environment initialisation failed.
 */
package sg.lorlelia.beautysdk;

public interface EnvInitListener {
    /**
     * notify envInitFailed
     */
    void envInitFailed();
}
