// Stand-in for the stream API server, which can't be had here. It answers UdpUrlHelper's request
// for UDP pull parameters on localhost; a run points Java's http.proxyHost/http.proxyPort at it,
// so both the release and the dev host reach it.
//
//   java stubs/StreamApiServer.java PORT CLIENT_TYPE...
//
// For each non-zero ccid in the request and each client type given, the values are computed from
// the request: a group id from uid and ccid, the tc flag from the client type, and addresses from
// the ccid.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StreamApiServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/vstream/udp/addrs", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            long uid = Long.parseLong(query.getOrDefault("uid", "0"));
            StringBuilder data = new StringBuilder();
            for (String ccidText : query.getOrDefault("ccids", "").split(",")) {
                if (ccidText.isEmpty() || Long.parseLong(ccidText) == 0) {
                    continue;
                }
                long ccid = Long.parseLong(ccidText);
                StringBuilder types = new StringBuilder();
                for (int i = 1; i < args.length; i++) {
                    types.append(types.length() == 0 ? "" : ",").append(String.format(
                            "\"%s\":{\"udp_groupid\":%d,\"tc_flag\":%d,\"addrs\":\"relay%d.udp.example:%d\"}",
                            args[i], uid * 100000 + ccid % 100000, i, ccid % 4, 20000 + ccid % 10000));
                }
                data.append(data.length() == 0 ? "" : ",").append('"').append(ccid).append("\":{").append(types).append('}');
            }
            byte[] body = ("{\"code\":0,\"data\":{" + data + "}}").getBytes(StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI() + " -> " + body.length + " bytes");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("stream API stand-in on localhost:" + port);
    }
}
