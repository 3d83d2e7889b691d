package sg.bigo.opensdk.rtm.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronously fetches the content of a given URL with an HTTP GET request.
 */
public final class HttpFetcher {

    public interface ResponseCallback {
        /**
         * Invoked when the HTTP GET request completes or fails.
         *
         * @param responseCode the HTTP response code, or -1 if no valid response was received.
         * @param data the response body, could be empty (empty array).
         */
        void onResponse(int responseCode, byte[] data);
    }

    private static ExecutorService executor = Executors.newFixedThreadPool(2);

    public static void fetchAsync(final String url, final ResponseCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                HttpURLConnection conn = null;
                boolean delivered = false;
                try {
                    URL naUrl = new URL(url);
                    conn = (HttpURLConnection)naUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(20 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    byte[] responseBody = in != null ? readStream(in) : new byte[0];
                    if (in != null) {
                        in.close();
                    }
                    if (callback != null) {
                        delivered = true;
                        callback.onResponse(responseCode, responseBody);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null && !delivered) {
                        callback.onResponse(-1, new byte[0]);
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }


    /**
     * Reads all bytes of the stream.
     * @param inputStream which stream.
     * @return the bytes read.
     * @throws IOException
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        return outputStream.toByteArray();
    }
}
