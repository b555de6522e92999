// Stand-in for the publisher's own servers, which cannot be had here: the token service, the
// links.html mirrors and the settings files under /id/. A plain HTTP/1.0 server on a ServerSocket:
// GET of a path naming a file under its data folder answers that file, GET / answers 200, and
// PostLogin is a licence server that always refuses. The app reaches it through the JVM's
// http.proxyHost/http.proxyPort, so a request line may carry an absolute URL.
// Manual run: java stubs.PublisherServer <port> <data folder>
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublisherServer implements Closeable {
    private static final String REFUSAL = "{\"Response\":[],\"VideoViewData\":[]}";

    private final ServerSocket serverSocket;
    private final File folder;
    /** The body of the last PostLogin request. */
    public volatile String lastPostBody;

    public PublisherServer(int port, File folder) throws IOException {
        this.folder = folder;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "publisher-stub");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket s = serverSocket.accept()) {
                handle(s.getInputStream(), s.getOutputStream());
            } catch (IOException | RuntimeException e) {
                // a broken request or the closed socket: go on with the next one, or end
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] body = in.readNBytes(length);
        String path = URI.create(request[1]).getRawPath();
        if (path == null || path.isEmpty())
            path = "/";

        if ("POST".equals(request[0]) && path.endsWith("/Api/subscription/PostLogin/")) {
            lastPostBody = new String(body, StandardCharsets.UTF_8);
            respond(out, 200, REFUSAL.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(request[0]) && "/".equals(path)) {
            respond(out, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            File f = new File(folder, path.substring(1));
            boolean inside = f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
            if ("GET".equals(request[0]) && inside && f.isFile())
                respond(out, 200, Files.readAllBytes(f.toPath()));
            else
                respond(out, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static void respond(OutputStream out, int status, byte[] body) throws IOException {
        String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        try (PublisherServer server = new PublisherServer(Integer.parseInt(args[0]), new File(args[1]))) {
            System.out.println("Publisher stand-in on 127.0.0.1:" + server.getPort());
            Thread.currentThread().join();
        }
    }
}
