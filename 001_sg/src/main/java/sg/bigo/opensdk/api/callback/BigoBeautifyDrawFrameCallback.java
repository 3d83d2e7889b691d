package sg.bigo.opensdk.api.callback;

/**
 * Receives the beautify parameters in use, as parallel key and value arrays.
 */
public interface BigoBeautifyDrawFrameCallback {
    void getBeautifyReportInfo(String[] keys, String[] values);
}
