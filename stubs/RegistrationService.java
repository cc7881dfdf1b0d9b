import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the registration service behind https://registration.example/service/doUpload.do:
 * takes POST /service/doUpload.do as multipart/form-data on 127.0.0.1, keeps the file1 part it got
 * (written out, one file an upload, and printed) and answers 200 when that part is a well-formed
 * XML consumer extract, 400 otherwise.
 * Run: java stubs/RegistrationService.java [port] [folder]   (port 8765, folder uploads/ by default)
 */
public class RegistrationService {

    /** The file1 parts received, oldest first. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, new File(args.length > 1 ? args[1] : "uploads"));
        System.out.println("registration service on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/doUpload.do", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        int status = 400;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if ("POST".equals(exchange.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")
                && type.contains("boundary=")) {
            String file = part(body, "--" + type.substring(type.indexOf("boundary=") + 9), "file1");
            if (file != null) {
                byte[] bytes = file.getBytes(StandardCharsets.ISO_8859_1);
                received.add(new String(bytes, StandardCharsets.UTF_8));
                File out = new File(folder, "upload-" + System.currentTimeMillis() + ".xml");
                Files.write(out.toPath(), bytes);
                System.out.println("received " + out + ":\n" + received.get(received.size() - 1));
                status = isConsumerExtract(bytes) ? 200 : 400;
            }
        }
        byte[] reply = (status == 200 ? "OK" : "Bad upload").getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    // The content of the part whose Content-Disposition names field, or null.
    private static String part(String body, String boundary, String field) {
        for (String part : body.split(boundary)) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"" + field + "\"")) {
                return part.substring(end + 4, part.lastIndexOf("\r\n"));
            }
        }
        return null;
    }

    private static boolean isConsumerExtract(byte[] xml) {
        try (InputStream in = new ByteArrayInputStream(xml)) {
            return "ConsumerExtract".equals(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getTagName());
        } catch (Exception e) {
            return false;
        }
    }
}
