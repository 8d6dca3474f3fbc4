package in.gartatix.httpserv;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The old NanoHTTPD form that CGartatixServer extends, on the served nanohttpd library: it serves
 * on the loopback interface from its construction and hands each request to
 * serve(uri, method, header, parms, files).
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    private static final String MIME_VIDEO = "video/mp4";

    /**
     * Starts serving at once; port 0 takes a free port, which getListeningPort tells.
     */
    public NanoHTTPD(int port) throws IOException {
        super("127.0.0.1", port);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    @Override
    public Response serve(IHTTPSession session) {
        @SuppressWarnings("deprecation")
        Map<String, String> parms = session.getParms();
        return serve(session.getUri(), session.getMethod().name(), toProperties(session.getHeaders()),
                toProperties(parms), new Properties());
    }

    private static Properties toProperties(Map<String, String> map) {
        Properties properties = new Properties();
        properties.putAll(map);
        return properties;
    }

    /**
     * Streams the size bytes of the video behind the file's header through CGartatixFileStream,
     * or the slice that a Range header asks for. An empty path is not found.
     */
    public Response serveFile(String path, Properties header, int size) {
        if (path.isEmpty()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        String range = header.getProperty("range");
        long start = 0, end = size - 1;
        if (range != null) {
            try {
                String[] bounds = range.replace("bytes=", "").split("-", 2);
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            } catch (NumberFormatException e) {
                range = null;
                start = 0;
            }
        }
        if (start > end) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + size);
            return response;
        }
        Response response;
        try {
            CGartatixFileStream stream = new CGartatixFileStream(new File(path));
            stream.skip(start);
            if (range == null) {
                response = newFixedLengthResponse(Response.Status.OK, MIME_VIDEO, stream, size);
            } else {
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, MIME_VIDEO, stream, end - start + 1);
                response.addHeader("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", start, end, size));
            }
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
