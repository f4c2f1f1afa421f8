/*
 * For each spec, the constructor builds a Grill, binds a UDP and a TCP socket on its address, and
 * starts daemon threads that hand each received command to that Grill's answer. One more UDP
 * socket on the broadcast address passes only "UL!" to every grill, and each grill replies from
 * its own socket. Grill state changes only inside the synchronized answer, which first moves
 * temperatures and profile steps on by the time since its previous call. Cloud polls the Parse
 * Server on its own thread and feeds appCommands into the same answer. close shuts the sockets but
 * leaves Cloud's loop running.
 */
package grill;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Wi-Fi pellet grill the app controls locally,
 * written from the app's RemoteManager and GrillMonitorService. Each grill listens on UDP and TCP
 * port 8080 on its own loopback address and answers the app's ASCII commands ("...!") with one
 * reply each: "UL!" (also as a broadcast to 127.255.255.255) with its id, "UV!" with its firmware
 * fields, "UA..." with its temperature adjustment, every other command with its "UE" status. It
 * keeps state: power, targets, temperatures that move toward the target while on, warning bits,
 * grill type, running profile and step. Each grill's state is a Grill, reachable from other
 * classes in this package (its answer(command) applies a command however it arrived). In server
 * mode (after command 115) a grill talks to the app through the Parse Server instead: see Cloud.
 *
 * Start: java stubs/grill/GrillStandIn.java GMG12345678@127.0.0.2 GMG87654321@127.0.0.3,warnings=1,type=3
 * (after an id and address, comma-separated field=value pairs of Grill set its state at start; the
 * grills' cloud side runs too, against the Parse Server on 127.0.0.1:1337).
 */
public class GrillStandIn implements Closeable {

    public static final int PORT = 8080, AMBIENT = 70;
    public final List<Grill> grills = new ArrayList<>();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<DatagramSocket> udp = new ArrayList<>();

    /** One grill's state, as the app's status packet and firmware reply tell it (Fahrenheit). */
    public static class Grill {
        public final String id;
        public final InetAddress address;
        public int power = 0, grillTarget = 0, probe1Target = 0, probe2Target = 0;
        public double grillTemp = AMBIENT, probe1 = AMBIENT, probe2 = AMBIENT;
        public int warnings = 0, type = 1, profile = -1, step = 0, adjustment = 20;
        /** Degrees Fahrenheit a second the grill moves toward its target; the probes follow at a fifth. */
        public double heatRate = 10;
        /** Firmware fields of the "UV" reply: version, type, unit (0 Fahrenheit), board, model, API. */
        public String firmware = "6.2", model = "JB";
        public int firmwareType = 1, unit = 0, board = 1, api = 0;
        /** What the app last sent: Wi-Fi (116, 115, 114, 120), update server, firmware, server key. */
        public String wifiSsid = "", wifiPassword = "", updateHost = "", updateFirmware = "", serverKey = "";
        /** The running profile's steps as {mode, minutes, grill temp, food temp}. */
        public final List<int[]> steps = new ArrayList<>();
        private long stepStart, lastTick = System.currentTimeMillis();

        Grill(String id, InetAddress address) {
            this.id = id;
            this.address = address;
        }

        /** The reply to one command, or null for a command the grill does not know. */
        public synchronized String answer(String command) {
            tick();
            String body = command.endsWith("!") ? command.substring(0, command.length() - 1) : command;
            String[] fields = body.length() > 2 ? body.substring(2).split("\\|", -1) : new String[0];
            switch (body.length() < 2 ? "" : body.substring(0, 2)) {
                case "UL": return id + "!";
                case "UV": return "UV" + firmware + "|" + firmwareType + "|" + unit + "|" + board + "|" + model + "|" + api + "!";
                case "UA":
                    if (body.length() > 2) adjustment = Integer.parseInt(body.substring(2));
                    return String.format(Locale.US, "UA%03d!", adjustment);
                case "UR": case "UN": break;
                case "UK":
                    int key = Integer.parseInt(body.substring(2));
                    power = key == 1 ? 1 : key == 2 ? 3 : grillTemp > AMBIENT + 30 ? 2 : 0;
                    break;
                case "UT": grillTarget = Integer.parseInt(body.substring(2)); break;
                case "UF": probe1Target = Integer.parseInt(body.substring(2)); break;
                case "Uf": probe2Target = Integer.parseInt(body.substring(2)); break;
                case "US": startProfile(body); break;
                case "UQ": profile = -1; step = 0; break;
                case "UW": wifiSsid = decode(fields[0]); wifiPassword = decode(fields[1]); break;
                case "UH": wifiSsid = decode(fields[0]); wifiPassword = decode(fields[1]); serverKey = fields[2]; break;
                case "UU":
                    updateHost = fields[0]; wifiSsid = decode(fields[1]); wifiPassword = decode(fields[2]);
                    updateFirmware = fields.length > 3 ? fields[3] : "";
                    break;
                default: return null;
            }
            return status();
        }

        /** A network name or password as the app sends it: form-encoded UTF-8. */
        private static String decode(String field) {
            return URLDecoder.decode(field, StandardCharsets.UTF_8);
        }

        /**
         * "UE" + grill, probe 1, probe 2 temperature and target (3 digits each), power, profile
         * running, warnings (3), type, profile (2), step + "!", as RemoteManager.parseUePacket reads.
         */
        public synchronized String status() {
            return String.format(Locale.US, "UE%03d%03d%03d%03d%03d%03d%d%d%03d%d%02d%d!", Math.round(grillTemp), grillTarget,
                    Math.round(probe1), probe1Target, Math.round(probe2), probe2Target, power, profile >= 0 ? 1 : 0, warnings,
                    type, profile, step);
        }

        /**
         * "US" + profile id (2) + step count (2) + per step its mode, then for modes 0 and 1 minutes
         * (4), grill and food temperature (3 each) + end mode + "!" (GrillUtils.buildStartProfileCommand).
         */
        private void startProfile(String body) {
            steps.clear();
            int at = 6;
            for (int i = 0; i < Integer.parseInt(body.substring(4, 6)); i++) {
                int mode = body.charAt(at++) - '0';
                if (mode > 1) continue;
                steps.add(new int[]{mode, Integer.parseInt(body.substring(at, at + 4)), Integer.parseInt(body.substring(at + 4, at + 7)),
                        Integer.parseInt(body.substring(at + 7, at + 10))});
                at += 10;
            }
            profile = Integer.parseInt(body.substring(2, 4));
            setStep(0);
        }

        private void setStep(int index) {
            if (index >= steps.size()) {
                profile = -1;
                step = 0;
                return;
            }
            step = index;
            stepStart = System.currentTimeMillis();
            grillTarget = steps.get(index)[2];
        }

        /** Moves the temperatures on by the time passed, and the profile on when a step is done. */
        private void tick() {
            long now = System.currentTimeMillis();
            double move = heatRate * (now - lastTick) / 1000;
            lastTick = now;
            int goal = power == 1 ? Math.max(grillTarget, AMBIENT) : power == 3 ? 150 : AMBIENT;
            grillTemp = approach(grillTemp, goal, move);
            probe1 = approach(probe1, grillTemp, move / 5);
            probe2 = approach(probe2, grillTemp, move / 5);
            if (power == 2 && grillTemp <= AMBIENT + 30) power = 0;
            if (profile >= 0 && step < steps.size()) {
                int[] s = steps.get(step);
                if (s[0] == 0 ? now - stepStart >= s[1] * 60000L : probe1 >= s[3]) setStep(step + 1);
            }
        }

        private static double approach(double value, double goal, double move) {
            return goal > value ? Math.min(goal, value + move) : Math.max(goal, value - move);
        }
    }

    /**
     * The grills' cloud side in server mode, written from the app's ParseBackgroundService and
     * RemoteManager. A grill that got command 115 ("UH" ssid|password|key) keeps the RemoteGrill
     * object the app made for it on the Parse Server, through the REST API with the master key. Every
     * period it finds that object (the newest whose remoteId starts with the grill's 8-character
     * serial and whose encKey is its key), applies the app's appCommands to its state and removes
     * them, and writes its "UE" status sealed with the key (encPayload: Base64 of a 12-byte IV and the
     * AES-GCM ciphertext with its tag, the AES key being SHA-256 of the key text) and its address as
     * the external-IP service sees it (grillIP). "UWFM!" takes the grill out of server mode.
     */
    public static class Cloud implements Closeable {
        public static String url = "http://127.0.0.1:1337/parse", appId = "test-app", masterKey = "test-master";
        public long period = 1000;
        private volatile boolean closed = false;
        private final Map<String, String> objects = new HashMap<>();
        private String ip;

        public Cloud(List<Grill> grills) {
            start(() -> {
                while (!closed) {
                    for (Grill grill : grills) {
                        try {
                            sync(grill);
                        } catch (IOException | GeneralSecurityException | RuntimeException e) {
                            System.err.println("grill cloud: " + e);
                        }
                    }
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
        }

        @Override
        public void close() {
            closed = true;
        }

        private void sync(Grill grill) throws IOException, GeneralSecurityException {
            String key;
            synchronized (grill) {
                key = grill.serverKey;
            }
            if (key.isEmpty()) return;
            if (!objects.containsKey(key)) {
                String where = "{\"remoteId\":{\"$regex\":\"^" + grill.id.substring(3) + "\"},\"encKey\":\"" + key + "\"}";
                String found = field(rest("GET", "/classes/RemoteGrill?order=-createdAt&limit=1&where="
                        + URLEncoder.encode(where, StandardCharsets.UTF_8), null), "objectId");
                if (found == null) return;
                objects.put(key, found);
            }
            String path = "/classes/RemoteGrill/" + objects.get(key);
            List<String> commands = list(rest("GET", path, null), "appCommands");
            for (String command : commands) {
                if (!command.equals("UWFM!")) grill.answer(command);
                else synchronized (grill) {
                    grill.serverKey = "";
                }
            }
            if (ip == null) ip = externalIp();
            StringBuilder update = new StringBuilder("{\"encPayload\":\"" + seal(grill.status(), key) + "\"");
            if (ip != null) update.append(",\"grillIP\":\"").append(ip).append("\"");
            if (!commands.isEmpty()) update.append(",\"appCommands\":{\"__op\":\"Remove\",\"objects\":[\"")
                    .append(String.join("\",\"", commands)).append("\"]}");
            rest("PUT", path, update.append("}").toString());
        }

        /** The answer to "GMGIP!" from the external-IP service the ServerIP row names, or null. */
        private static String externalIp() {
            try {
                String row = rest("GET", "/classes/ServerIP?limit=1", null);
                try (Socket socket = new Socket(field(row, "serverIP"), Integer.parseInt(field(row, "serverPort")))) {
                    socket.setSoTimeout(5000);
                    socket.getOutputStream().write("GMGIP!".getBytes(StandardCharsets.US_ASCII));
                    byte[] reply = new byte[30];
                    String text = new String(reply, 0, Math.max(0, socket.getInputStream().read(reply)), StandardCharsets.US_ASCII);
                    return text.startsWith("GIP") ? text.substring(5, 5 + Integer.parseInt(text.substring(3, 5))) : null;
                }
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        /** The text sealed with the key as the app's PayloadCipher opens it. */
        public static String seal(String text, String key) throws GeneralSecurityException {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        }

        /** A Parse REST call with the master key (accepted from loopback): the reply's JSON text. */
        public static String rest(String method, String path, String body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", appId);
            connection.setRequestProperty("X-Parse-Master-Key", masterKey);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** The first string (or plain) value of that name in the JSON text, or null. */
        public static String field(String json, String name) {
            Matcher m = Pattern.compile("\"" + name + "\":(\"([^\"]*)\"|[^,}\\]]+)").matcher(json);
            return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
        }

        /** The strings of the first array of that name in the JSON text. */
        public static List<String> list(String json, String name) {
            List<String> strings = new ArrayList<>();
            Matcher m = Pattern.compile("\"" + name + "\":\\[([^\\]]*)\\]").matcher(json);
            if (m.find()) for (Matcher s = Pattern.compile("\"([^\"]*)\"").matcher(m.group(1)); s.find(); ) strings.add(s.group(1));
            return strings;
        }
    }

    /** specs: "GMG12345678@127.0.0.2", optionally followed by ",field=value" pairs of Grill. */
    public GrillStandIn(String... specs) throws IOException {
        for (String spec : specs) {
            String[] parts = spec.split(",");
            Grill grill = new Grill(parts[0].split("@")[0], InetAddress.getByName(parts[0].split("@")[1]));
            for (int i = 1; i < parts.length; i++) {
                try {
                    Field field = Grill.class.getField(parts[i].split("=")[0]);
                    String value = parts[i].split("=")[1];
                    field.set(grill, field.getType() == int.class ? (Object) Integer.valueOf(value)
                            : field.getType() == double.class ? (Object) Double.valueOf(value) : value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(parts[i], e);
                }
            }
            grills.add(grill);
            udp.add(open(new InetSocketAddress(grill.address, PORT), false));
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(grill.address, PORT));
            sockets.add(tcp);
            serve(udp.get(udp.size() - 1), grill);
            start(() -> {
                while (!tcp.isClosed()) {
                    try {
                        Socket client = tcp.accept();
                        sockets.add(client);
                        start(() -> talk(client, grill));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        // discovery's broadcast; each grill answers it from its own socket
        serve(open(new InetSocketAddress("127.255.255.255", PORT), true), null);
    }

    @Override
    public void close() {
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Only the broadcast address is shared (with other stand-ins); a grill's address is its own. */
    private DatagramSocket open(SocketAddress at, boolean shared) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(shared);
        socket.bind(at);
        sockets.add(socket);
        return socket;
    }

    /** Answers datagrams: on a grill's own socket for that grill, on the broadcast one each grill's "UL!". */
    private void serve(DatagramSocket socket, Grill grill) {
        start(() -> {
            byte[] buffer = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    String command = new String(buffer, 0, in.getLength(), StandardCharsets.US_ASCII);
                    if (grill == null && !command.equals("UL!")) continue;
                    for (Grill to : grill != null ? List.of(grill) : grills) {
                        String reply = to.answer(command);
                        log(to, command, reply);
                        if (reply == null) continue;
                        byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
                        udp.get(grills.indexOf(to)).send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                } catch (IOException | RuntimeException e) {
                    if (!socket.isClosed()) System.err.println("grill: " + e);
                }
            }
        });
    }

    /** TCP on the grill's access point: commands up to "!", one reply each. */
    private void talk(Socket client, Grill grill) {
        try (Socket socket = client; InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                command.write(b);
                if (b != '!') continue;
                String text = command.toString(StandardCharsets.US_ASCII);
                command.reset();
                String reply = grill.answer(text);
                log(grill, text, reply);
                if (reply != null) socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            // the app or close() ended the connection
        } catch (RuntimeException e) {
            System.err.println("grill: " + e);
        }
    }

    private static boolean verbose = false;

    private static void log(Grill grill, String command, String reply) {
        if (verbose) System.out.println(grill.id + " " + command + " -> " + reply);
    }

    private static void start(Runnable body) {
        Thread thread = new Thread(body, "grill stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        GrillStandIn standIn = new GrillStandIn(args.length > 0 ? args : new String[]{"GMG12345678@127.0.0.2"});
        for (Grill grill : standIn.grills) System.out.println(grill.id + " on " + grill.address.getHostAddress() + ":" + PORT + " (UDP, TCP)");
        new Cloud(standIn.grills);
        Thread.currentThread().join();
    }
}
