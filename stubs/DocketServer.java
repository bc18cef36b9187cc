// Stand-in for the app's unreachable server (StaticUtils.BASE_URL): serves ValidateMobileNumber, GetDocketDetails
// and UploadDocketImage from stubs/dockets.txt and stores uploaded images in stubs/uploads/<docid>.jpg.
// The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so StaticUtils' URLs stay as they are.
// Start: java stubs/DocketServer.java [port]   (default 8080)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DocketServer {
    private static final Path DIR = Paths.get("stubs");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("DocketServer on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        List<String> mobiles = new ArrayList<>();
        Map<String, String[]> dockets = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("dockets.txt"))) {
            if (line.startsWith("mobile=")) {
                mobiles.add(line.substring(7));
            } else if (line.startsWith("docket=")) {
                String[] fields = line.substring(7).split("\\|");
                dockets.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Api/LogisticMobApi/ValidateMobileNumber", ex -> {
            String number = query(ex, "mobileNumber");
            if (mobiles.contains(number)) {
                String otp = String.valueOf(1000 + RANDOM.nextInt(9000));
                String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
                reply(ex, 200, "{\"Status\":true,\"OTP\":\"" + otp + "\",\"Date\":\"" + date + "\",\"Message\":\"OTP sent\"}");
            } else {
                reply(ex, 200, "{\"Status\":false,\"Message\":\"Mobile number " + quote(number) + " is not registered\"}");
            }
        });
        server.createContext("/Api/LogisticMobApi/GetDocketDetails", ex -> {
            String[] fields = dockets.get(query(ex, "Docket"));
            StringBuilder json = new StringBuilder("[");
            if (fields != null) {
                for (int i = 1; i < fields.length; i++) {
                    String[] kv = fields[i].split("=", 2);
                    json.append(i == 1 ? "{" : ",").append('"').append(quote(kv[0])).append("\":\"").append(quote(kv[1])).append('"');
                }
                json.append('}');
            }
            reply(ex, 200, json.append(']').toString());
        });
        server.createContext("/Api/LogisticMobApi/UploadDocketImage", DocketServer::upload);
        server.start();
        return server;
    }

    // Reads the multipart body (parts docid and image) and stores the image under the docid
    private static void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String boundary = at < 0 ? null : "--" + type.substring(at + 9).split(";")[0].replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String docid = null;
        byte[] image = null;
        for (String part : boundary == null ? new String[0] : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, end);
            String content = part.substring(end + 4, part.length() - 2);
            if (head.contains("name=\"docid\"")) {
                docid = content.trim();
            } else if (head.contains("name=\"image\"")) {
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (docid == null || !docid.matches("\\w+") || image == null || image.length == 0) {
            reply(ex, 400, "{\"Status\":false,\"Message\":\"docid and image are required\"}");
            return;
        }
        Files.createDirectories(DIR.resolve("uploads"));
        Files.write(DIR.resolve("uploads").resolve(docid + ".jpg"), image);
        reply(ex, 200, "{\"Status\":true,\"Message\":\"Image uploaded for docket " + docid + "\"}");
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
