/*
 * Stand-in for the licensing service, a licence server that can't be had here: a small separate
 * program on a loopback port that always refuses a login. The app's hosts are names; its JVM
 * reaches this program through http.proxyHost and http.proxyPort, so each request arrives with
 * the app's own URL.
 *
 * Run: java stubs/licensing/LicensingService.java [port, 8099] [service host, licensing.example]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP over a socket: a proxied request names an absolute URL such as
 * "http://licensing.example" with no path, which the JDK's HTTP server does not route.
 */
public class LicensingService {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        String serviceHost = args.length > 1 ? args[1] : "licensing.example";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Licensing service stand-in on 127.0.0.1:" + port + " for " + serviceHost);
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, serviceHost);
                } catch (IOException | RuntimeException e) {
                    System.out.println("Request failed: " + e);
                }
            }
        }
    }

    private static void answer(Socket socket, String serviceHost) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] requestLine = in.readLine().split(" ");
        int bodyLength = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) bodyLength = Integer.parseInt(line.substring(15).trim());
        }
        in.skip(bodyLength);
        String path = URI.create(requestLine[1]).getPath();
        System.out.println(requestLine[0] + " " + requestLine[1]);
        if (path.endsWith("/links.html")) {
            // The link list: one valid line, the service's host
            send(socket, "200 OK", "text/plain", "$" + serviceHost + "\n");
        } else if (path.startsWith("/Api/subscription/PostLogin")) {
            // Every login is refused: no subscription, no watch data
            send(socket, "200 OK", "application/json", "{\"Response\":[],\"VideoViewData\":[]}");
        } else if (path.isEmpty() || path.equals("/")) {
            send(socket, "200 OK", "text/plain", "Licensing service");
        } else {
            send(socket, "404 Not Found", "text/plain", "Not found");
        }
    }

    private static void send(Socket socket, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(String.format("HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                status, type, bytes.length).getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
