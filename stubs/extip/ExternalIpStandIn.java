/*
 * Runs a loopback TCP service on daemon threads: one thread accepts connections, and each
 * connection gets its own thread that splits the bytes at "!" and answers every request ending in
 * "GMGIP!" with the peer's address. close stops accepting and closes every connection recorded so
 * far.
 */
package extip;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the external-IP service (the host the Parse class ServerIP names), written from the
 * app's IpFetchTask and ParseBackgroundService.startGrill: a TCP server that answers each "GMGIP!"
 * with "GIP", the length of the caller's address in two digits, and that address (the address the
 * caller is seen from; on this machine 127.0.0.1). The ServerIP row that stubs/parse/parse-stand-in.sh
 * seeds points at 127.0.0.1:6543.
 *
 * Start: java stubs/extip/ExternalIpStandIn.java [port [address]]   (default 6543 127.0.0.1)
 */
public class ExternalIpStandIn implements Closeable {

    public static final int PORT = 6543;
    private final ServerSocket server = new ServerSocket();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public ExternalIpStandIn(int port, String address) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    start(() -> talk(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public ExternalIpStandIn() throws IOException {
        this(PORT, "127.0.0.1");
    }

    /** Requests up to "!", one reply to each "GMGIP!". */
    private static void talk(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream()) {
            String seen = socket.getInetAddress().getHostAddress();
            StringBuilder request = new StringBuilder();
            for (int b = in.read(); b != -1; b = in.read()) {
                request.append((char) b);
                if (b != '!') continue;
                if (request.toString().endsWith("GMGIP!"))
                    socket.getOutputStream().write(String.format("GIP%02d%s", seen.length(), seen).getBytes(StandardCharsets.US_ASCII));
                request.setLength(0);
            }
        } catch (IOException e) {
            // the caller or close() ended the connection
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private static void start(Runnable body) {
        Thread thread = new Thread(body, "external-ip stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        new ExternalIpStandIn(port, address);
        System.out.println("external-IP service on " + address + ":" + port);
        Thread.currentThread().join();
    }
}
