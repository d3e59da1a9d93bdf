/*
 * Stands in for the device catalogue host that FM.getSupportDeviceFromServer reads
 * (http://devices-config.example/devices.cfg; stubs/hosts sends the name to 127.0.0.7): HTTP on
 * 127.0.0.7:80, answering GET with the file of that path under its folder (stubs/legacy/catalogue:
 * devices.cfg, the models and the icons they name), 404 for any other path.
 */
package standin.legacy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DeviceCatalogue {
    public static final File FOLDER = new File("stubs/legacy/catalogue");

    private final File folder;
    private HttpServer server;

    public DeviceCatalogue(File folder) {
        this.folder = folder;
    }

    public DeviceCatalogue start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.7", 80), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            File file = new File(folder, ex.getRequestURI().getPath());
            if (!"GET".equals(ex.getRequestMethod()) || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "text/plain");
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        } finally {
            ex.close();
        }
    }
}
