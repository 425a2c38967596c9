// Stand-in for the reports server (https://api.example/site/reports/xml_api.php?cty=<city id>),
// which cannot be had here. It runs on this machine and serves a city's reports from the data file
// data/reports.csv as the XML that the app's ReportFeedHandler reads, and the pictures in
// data/pictures that the reports link. The file is read again for each request.
// Run: java stubs/server/reportserver/ReportsServer.java [port, 8080] [data folder]
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ReportsServer {

    public static final String FEED_PATH = "/site/reports/xml_api.php";

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(FEED_PATH, exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String cityId = query != null && query.startsWith("cty=") ? query.substring(4) : "";
            String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            send(exchange, 200, "text/xml; charset=utf-8", feed(dataDir.resolve("reports.csv"), cityId, base).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/pictures/", exchange -> {
            Path file = dataDir.resolve("pictures").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /**
     * Data lines: id;cat;city id;city;area id;area;latitude;longitude;location;modified (epoch
     * seconds);created and occured (hours ago);picture file;category;message.
     */
    static String feed(Path data, String cityId, String base) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reports>\n");
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split(";", -1);
            if (!f[2].equals(cityId)) {
                continue;
            }
            xml.append("<item id=\"").append(f[0]).append("\" cat=\"").append(f[1]).append("\">")
                .append(tag("link", base + "/site/reports/index.php?id=" + f[0]))
                .append(tag("message", f[14])).append(tag("latitude", f[6])).append(tag("longitude", f[7]))
                .append("<city id=\"").append(f[2]).append("\">").append(escape(f[3])).append("</city>")
                .append("<area id=\"").append(f[4]).append("\">").append(escape(f[5])).append("</area>")
                .append(tag("location", f[8])).append(tag("modified", f[9]))
                .append(tag("created", hoursAgo(f[10]))).append(tag("occured", hoursAgo(f[11])))
                .append(tag("picture", f[12].isEmpty() ? "" : base + "/pictures/" + f[12]))
                .append(tag("category", f[13])).append("</item>\n");
        }
        return xml.append("</reports>\n").toString();
    }

    private static String hoursAgo(String hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - Long.parseLong(hours) * 3600000L));
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, dataDir);
        System.out.println("Reports server: http://127.0.0.1:" + port + FEED_PATH + "?cty=<city id>");
    }
}
