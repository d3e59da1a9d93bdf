/*
 * Stands in for the two public-IP services the app asks after a tunnel login (stubs/hosts sends
 * their names here):
 *   checkip.dyndns.org on 127.0.0.2:80 (CheckIP.getRealIpAdr): GET / -> an HTML page
 *       "<html><head><title>Current IP Check</title></head><body>Current IP Address: a.b.c.d</body></html>"
 *   ipservice.example on 127.0.0.3:80 (AWServer): POST /router/firmware/WebService.aspx with the
 *       SOAPAction funOutBoundIPQuery -> funOutBoundIPQueryResponse with result ok, OutBoundIP, Country
 * Each answers the address the caller's request came from, as the service sees it, or the public
 * address set with setPublicAddress (a NAT in front of the phone).
 */
package standin.publicip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PublicIpService implements Closeable {
    static final String SOAP_PATH = "/router/firmware/WebService.aspx";
    static final String SOAP_ACTION = "http://ipservice.example/funOutBoundIPQuery";

    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final AtomicInteger checkIpAnswers = new AtomicInteger();
    private final AtomicInteger soapAnswers = new AtomicInteger();
    private volatile String publicAddress;

    /** Listens on the two services' fixed addresses and port 80. */
    public PublicIpService() throws IOException {
        this("127.0.0.2", "127.0.0.3", 80);
    }

    public PublicIpService(String checkIpHost, String soapHost, int port) throws IOException {
        HttpServer checkIp = HttpServer.create(new InetSocketAddress(checkIpHost, port), 10);
        checkIp.createContext("/", this::checkIp);
        HttpServer soap = HttpServer.create(new InetSocketAddress(soapHost, port), 10);
        soap.createContext(SOAP_PATH, this::soap);
        servers.add(checkIp);
        servers.add(soap);
        for (HttpServer s : servers)
            s.start();
    }

    /** From now on both services answer this address instead of the caller's own. */
    public void setPublicAddress(String address) {
        publicAddress = address;
    }

    /** How many callers each service has told their address: {check-IP page, SOAP service}. */
    public int[] answers() {
        return new int[] {checkIpAnswers.get(), soapAnswers.get()};
    }

    @Override
    public void close() {
        for (HttpServer s : servers)
            s.stop(0);
    }

    private String seen(HttpExchange ex) {
        return publicAddress != null ? publicAddress : ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private void checkIp(HttpExchange ex) throws IOException {
        checkIpAnswers.incrementAndGet();
        reply(ex, 200, "text/html", "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                + seen(ex) + "</body></html>\r\n");
    }

    private void soap(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        if (!"POST".equals(ex.getRequestMethod()) || !SOAP_ACTION.equals(action) || !body.contains("<funOutBoundIPQuery")) {
            reply(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                    + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                    + "<faultcode>soap:Client</faultcode><faultstring>unknown action</faultstring></soap:Fault>"
                    + "</soap:Body></soap:Envelope>");
            return;
        }
        soapAnswers.incrementAndGet();
        reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<funOutBoundIPQueryResponse xmlns=\"http://ipservice.example/\">"
                + "<funOutBoundIPQueryResult>ok</funOutBoundIPQueryResult><OutBoundIP>" + seen(ex)
                + "</OutBoundIP><Country>ZZ</Country></funOutBoundIPQueryResponse></soap:Body></soap:Envelope>");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
        ex.close();
    }
}
