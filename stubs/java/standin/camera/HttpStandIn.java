/*
 * Stands in for the small web server inside a network camera or a local recorder: HTTP/1.1 on one
 * address and port (port 0 = ephemeral), one request per connection, closed after the answer.
 */
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses answer each request, or stream to the socket themselves until the client goes away.
 */
public abstract class HttpStandIn implements Closeable {

    /** One parsed request: the query and a form body are URL-decoded, header names lower case. */
    public static class Request {
        public String method;
        public String target;
        public String path;
        public Map<String, String> query = new LinkedHashMap<String, String>();
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];

        public Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** A complete answer; type null sends no Content-Type at all. */
    public static class Response {
        public int code;
        public String type;
        public byte[] body;
        public Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public Response(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ServerSocket server;
    private final List<Socket> open = new ArrayList<Socket>();

    protected HttpStandIn(InetAddress address, int port) throws IOException {
        server = new ServerSocket(port, 50, address);
        Thread accept = new Thread(getClass().getSimpleName()) {
            public void run() {
                acceptLoop();
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and drops every open connection, streams included. */
    public void close() {
        try {
            server.close();
        } catch (IOException e) {
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            open.clear();
        }
    }

    /** Answers one request; returns null when it has streamed the answer itself to out. */
    protected abstract Response handle(Request request, OutputStream out) throws IOException;

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (open) {
                    open.add(s);
                }
                Thread t = new Thread(getClass().getSimpleName() + "-conn") {
                    public void run() {
                        serve(s);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            Request r = new Request();
            String[] line = readLine(in).split(" ");
            if (line.length < 2)
                return;
            r.method = line[0];
            r.target = line[1];
            int q = r.target.indexOf('?');
            r.path = q < 0 ? r.target : r.target.substring(0, q);
            if (q >= 0)
                r.query = parseQuery(r.target.substring(q + 1));
            String h;
            while ((h = readLine(in)).length() > 0) {
                int c = h.indexOf(':');
                if (c > 0)
                    r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            String length = r.headers.get("content-length");
            if (length != null) {
                // The body is read only by Content-Length. A chunked body, which HTTP/1.1 allows,
                // is left unread, and the request is handled as if it had none.
                r.body = new byte[Integer.parseInt(length)];
                int got = 0;
                while (got < r.body.length) {
                    int n = in.read(r.body, got, r.body.length - got);
                    if (n < 0)
                        break;
                    got += n;
                }
            }
            OutputStream out = s.getOutputStream();
            Response answer = handle(r, out);
            if (answer != null) {
                StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.code + " " + reason(answer.code) + "\r\n");
                if (answer.type != null)
                    head.append("Content-Type: ").append(answer.type).append("\r\n");
                for (Map.Entry<String, String> e : answer.headers.entrySet())
                    head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                head.append("Content-Length: ").append(answer.body.length).append("\r\n");
                head.append("Connection: close\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(answer.body);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
            synchronized (open) {
                open.remove(s);
            }
        }
    }

    /** Writes the head of an answer whose body follows for as long as the caller writes. */
    protected static void writeStreamHead(OutputStream out, String type) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static Map<String, String> parseQuery(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.length() == 0)
                continue;
            int e = pair.indexOf('=');
            String key = e < 0 ? pair : pair.substring(0, e);
            String value = e < 0 ? "" : pair.substring(e + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r')
                line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            // Any code other than these four gets the reason phrase "Error" rather than its
            // standard one.
            default: return "Error";
        }
    }
}
