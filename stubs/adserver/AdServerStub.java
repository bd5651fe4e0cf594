// Stand-in for the ad server, which is not rebuilt here: a plain HTTP server on 127.0.0.1 that
// gunzips requests, decodes them with the library's parsers, answers from a small data file
// (ads.txt beside it) with gzipped messages, and keeps what it received.
package adserver;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ads.sdk.proto.AdFormat;
import ads.sdk.proto.AdRequest;
import ads.sdk.proto.AdResponse;
import app.ads.model.AdNetwork;
import app.ads.model.MediatedAd;
import app.ads.proto.AdList;
import app.ads.proto.ConfigRequest;
import app.ads.proto.StatBatch;
import app.core.ProtoMessage;
import app.model.AppEvent;
import app.model.AppLog;
import app.model.Response;

public final class AdServerStub {
    /** The data lines, split on spaces. */
    public final List<String[]> data = new ArrayList<String[]>();
    /** What each path received, in order. */
    public final Map<String, List<ProtoMessage>> received = new LinkedHashMap<String, List<ProtoMessage>>();
    /** The status of every answer; 200 answers normally. */
    public volatile int status = 200;
    public HttpServer server;

    public AdServerStub(String text) {
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                data.add(line.split("\\s+"));
            }
        }
    }

    /** A server answering from ads.txt. */
    public static AdServerStub fromDataFile() throws IOException {
        InputStream in = AdServerStub.class.getResourceAsStream("ads.txt");
        try {
            return new AdServerStub(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the URL prefix of the API. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<ProtoMessage> received(String path) {
        List<ProtoMessage> list = received.get(path);
        return list == null ? new ArrayList<ProtoMessage>() : new ArrayList<ProtoMessage>(list);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        path = path.substring(path.lastIndexOf('/') + 1);
        byte[] answer = new byte[0];
        int code = status;
        if (code == 200 && body.length > 0) {
            byte[] request = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            ProtoMessage answerMessage = answer(path, request);
            if (answerMessage == null) {
                code = 404;
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                gzip.write(answerMessage.toByteArray());
                gzip.close();
                answer = bytes.toByteArray();
            }
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** Records the request of the path and computes the answer; null for an unknown path. */
    public ProtoMessage answer(String path, byte[] request) throws IOException {
        ProtoMessage message;
        ProtoMessage answer = Response.DEFAULT_INSTANCE;
        if (path.equals("conf")) {
            message = new ConfigRequest().getParserForType().parseFrom(request);
            answer = config(AdFormat.forNumber(((ConfigRequest) message).request.format));
        } else if (path.equals("ba")) {
            message = new AdRequest().getParserForType().parseFrom(request);
            answer = apps(AdFormat.forNumber(((AdRequest) message).format));
        } else if (path.equals("ev")) {
            message = new AppEvent().getParserForType().parseFrom(request);
        } else if (path.equals("stat")) {
            message = new StatBatch().getParserForType().parseFrom(request);
            answer = new AdList();
        } else if (path.equals("log")) {
            message = new AppLog().getParserForType().parseFrom(request);
        } else {
            return null;
        }
        synchronized (this) {
            if (!received.containsKey(path)) {
                received.put(path, new ArrayList<ProtoMessage>());
            }
            received.get(path).add(message);
        }
        return answer;
    }

    public AdList config(AdFormat format) {
        AdList list = new AdList();
        list.requestId = ByteString.copyFromUtf8("req-" + System.nanoTime());
        list.ttlSeconds = 3600;
        list.revision = "1";
        for (String[] line : data) {
            if (line[0].equals("network") && AdFormat.valueOf(line[1]) == format) {
                MediatedAd ad = new MediatedAd();
                ad.network = AdNetwork.valueOf(line[2]);
                ad.mediationId = ByteString.copyFromUtf8(line[2]);
                ad.adUnitId = line[4];
                list.adapters.add(ad);
                list.weights.add(Float.parseFloat(line[3]));
            }
        }
        return list;
    }

    public AdResponse apps(AdFormat format) {
        AdResponse response = new AdResponse();
        for (String[] line : data) {
            if (line[0].equals("app") && AdFormat.valueOf(line[1]) == format) {
                response.slots.add(line[2]);
                response.weights.add(Integer.parseInt(line[3]));
            }
        }
        return response;
    }
}
