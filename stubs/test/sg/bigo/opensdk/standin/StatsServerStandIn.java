package sg.bigo.opensdk.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.libreport.proto.SDKReportInfo;

/**
 * Stand-in for the stats upload server (a host): an HTTP server on 127.0.0.1, port chosen at start.
 * It takes the POST that HttpReport sends ({"data":[signed bytes...],"showbody":0}, the bytes being a
 * little-endian SDKReportInfo), decodes the record, keeps it and answers {"code":0}; a body it cannot
 * decode gets {"code":1}. answerStatus(code) makes it answer every POST with that HTTP status instead,
 * keeping nothing, as a server in trouble does.
 * Point the reporters at it with StatisticReporterKt.setReportServerUrl(server.url()).
 */
public final class StatsServerStandIn implements Closeable {
    public static final String PATH = "/statsapi/upreport";

    private final HttpServer server;
    private final List<SDKReportInfo> records = new ArrayList<>();
    private volatile int status = 200;

    public StatsServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /**
     * The HTTP status every POST gets from now on; 200 decodes and keeps the records again.
     */
    public void answerStatus(int status) {
        this.status = status;
    }

    /**
     * The records kept so far, in arrival order.
     */
    public List<SDKReportInfo> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /**
     * Waits until at least count records are kept or timeoutMs has passed; returns the records kept.
     */
    public List<SDKReportInfo> awaitRecords(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (records) {
            while (records.size() < count && System.currentTimeMillis() < end) {
                records.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(records);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        int answer = status;
        if (answer != 200) {
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
            return;
        }
        int code;
        try {
            JsonArray data = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data");
            byte[] bytes = new byte[data.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = data.get(i).getAsByte();
            }
            SDKReportInfo info = new SDKReportInfo();
            info.unmarshall(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
            synchronized (records) {
                records.add(info);
                records.notifyAll();
            }
            code = 0;
        } catch (Exception e) {
            code = 1;
        }
        byte[] reply = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
