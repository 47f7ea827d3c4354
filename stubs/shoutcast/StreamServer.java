package shoutcast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the SHOUTcast server of the app's live stream and for the web server of its
 * remote file, which can't be had here. A plain HTTP server on this machine that serves:
 * <ul>
 * <li>/stream: the live stream, stream.ogg of its media folder sent over and over at about the
 * stream's bitrate until the listener goes;</li>
 * <li>/7.html: the SHOUTcast statistics line, "current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title", counted by this server itself;</li>
 * <li>any other file of its media folder, such as /remote.ogg, as audio/ogg.</li>
 * </ul>
 */
public class StreamServer {
    private final int port;
    private final File mediaFolder;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;
    private ServerSocket serverSocket;

    public StreamServer(int port, File mediaFolder, int maxListeners, int bitrate, String songTitle) {
        this.port = port;
        this.mediaFolder = mediaFolder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Listens on the loopback address, answering each client on a thread of its own.
     */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket socket = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "StreamServer client");
                        worker.setDaemon(true);
                        worker.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    /**
     * The statistics line of 7.html, as counted now.
     */
    public synchronized String statistics() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
                + bitrate + "," + songTitle;
    }

    private void serve(Socket client) {
        try {
            String path = readRequestPath(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if ("/7.html".equals(path)) {
                byte[] page = ("<html><body>" + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                respond(out, "200 OK", "text/html", page.length);
                out.write(page);
            } else if ("/stream".equals(path)) {
                stream(client.getInetAddress(), out);
            } else {
                File file = path != null ? new File(mediaFolder, path.substring(1)) : null;
                if (file != null && !path.contains("..") && file.isFile()) {
                    byte[] data = readAll(file);
                    respond(out, "200 OK", "audio/ogg", data.length);
                    out.write(data);
                } else {
                    respond(out, "404 Not Found", "text/plain", 0);
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Sends the stream file over and over, a quarter second of audio at a time, while the
     * listener is counted.
     */
    private void stream(InetAddress address, OutputStream out) throws IOException {
        byte[] data = readAll(new File(mediaFolder, "stream.ogg"));
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            Integer count = listeners.get(address);
            listeners.put(address, count == null ? 1 : count + 1);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/ogg\r\nicy-name: " + songTitle + "\r\nicy-br: " + bitrate
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            int chunk = Math.max(bitrate * 1000 / 8 / 4, 256);
            for (int offset = 0; ; offset = (offset + chunk) % data.length) {
                out.write(data, offset, Math.min(chunk, data.length - offset));
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException | SocketException e) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
                int count = listeners.get(address);
                if (count > 1) {
                    listeners.put(address, count - 1);
                } else {
                    listeners.remove(address);
                }
            }
        }
    }

    private static void respond(OutputStream out, String status, String contentType, int length) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    // The path of "GET /path HTTP/1.x"; the headers are read and ignored.
    private static String readRequestPath(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        String[] request = head.toString().split(" ");
        return request.length >= 2 ? request[1].replaceAll("[?#].*$", "") : null;
    }

    private static byte[] readAll(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
