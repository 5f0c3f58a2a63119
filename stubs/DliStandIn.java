// Stand-in for the Digital Library of India servers, which no longer exist: the catalogue CGI
// (allmetainfo.cgi on www.new.dli.gov.in and www.dli.ernet.in) and the scan hosts
// (www.new.dli.ernet.in and its mirror www.new1.dli.ernet.in). It is an HTTP proxy on 127.0.0.1:
//   java stubs/DliStandIn.java PORT FOLDER
// and the program is pointed at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
// FOLDER holds one folder per host name. A catalogue request answers a page built from the
// barcode's record in FOLDER/<host>/catalogue.tsv (barcode, title, total pages, scan path,
// tab-separated); any other request answers the file FOLDER/<host>/<path>, or 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DliStandIn {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("DLI stand-in on 127.0.0.1:" + args[0] + " serving " + folder);
    }

    static void answer(HttpExchange exchange, Path folder) throws IOException {
        URI uri = exchange.getRequestURI();
        Path hostFolder = folder.resolve(uri.getHost());
        String path = uri.getPath().replaceAll("/+", "/");
        Path file = hostFolder.resolve(path.substring(1));
        int status = 200;
        byte[] body;
        if (path.endsWith("/allmetainfo.cgi")) {
            String barcode = uri.getQuery().replaceFirst(".*barcode=", "").replaceFirst("&.*", "");
            body = cataloguePage(hostFolder.resolve("catalogue.tsv"), barcode).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            status = 404;
            body = ("Not found: " + uri).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A Title row and a TotalPages row, each value in a font element, and a link to the scans. */
    static String cataloguePage(Path catalogue, String barcode) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><table>\n");
        if (Files.exists(catalogue)) {
            for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
                String[] field = line.split("\t");
                if (field.length == 4 && field[0].equals(barcode)) {
                    page.append("<tr><td>Title</td><td><font>").append(field[1]).append("</font></td></tr>\n")
                            .append("<tr><td>TotalPages</td><td><font>").append(field[2]).append("</font></td></tr>\n")
                            .append("<tr><td><a href=\"/scripts/FullindexDefault.htm?path1=").append(field[3])
                            .append("&first=1&last=").append(field[2]).append("\">Read</a></td></tr>\n");
                }
            }
        }
        return page.append("</table></body></html>\n").toString();
    }
}
