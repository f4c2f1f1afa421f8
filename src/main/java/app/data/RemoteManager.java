/*
 * Runs a strict request/reply exchange with the grill over one socket. request turns a numeric
 * command into text from DataManager fields, exchange sends it and waits for a reply ending in
 * '!', and read copies that reply back into DataManager. Nothing is sent until connect has opened
 * a socket of the kind setUdp chose. connect and sendSync are synchronized on the singleton, so
 * sendAsync workers queue and only one exchange is in flight at a time. A failed exchange calls
 * stop, and isConnected then stays false until connect succeeds again.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvotix.main.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import app.dialog.SendingDialog;

/**
 * The local link to the grill at ConnectionManager.host, port 8080: UDP for a grill found by
 * discovery, TCP on the grill's own access point. Every request is an ASCII command ending in "!"
 * (fields split by "|"; a network name or password form-encoded in UTF-8) and gets one reply
 * ending in "!": "UE..." (status, read by parseUePacket), "GMG..." (grill id), "UV..." (firmware)
 * or "UA..." (temperature adjustment). A request without a reply takes the link down.
 */
public class RemoteManager {
    /**
     * TIMEOUT is in milliseconds and serves both as the TCP connect limit and as the limit on each
     * wait for a reply.
     */
    public static final int PORT = 8080, TIMEOUT = 1500;
    private static RemoteManager instance;
    private volatile boolean udp = false, connected = false;
    private volatile DatagramSocket datagramSocket;
    private volatile Socket socket;

    public static synchronized RemoteManager getInstance() {
        if (instance == null) instance = new RemoteManager();
        return instance;
    }

    public void setUdp(boolean udp) {
        this.udp = udp;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the link to the current host and asks for the status; the link is up only when the
     * grill answers.
     */
    public synchronized void connect() {
        // Closing first means a reconnect, or a switch between UDP and TCP, never leaves the
        // previous socket open.
        stop();
        try {
            InetAddress address = InetAddress.getByName(ConnectionManager.getInstance().host);
            if (udp) {
                datagramSocket = new DatagramSocket();
                datagramSocket.setSoTimeout(TIMEOUT);
                // Connecting a datagram socket only fixes its peer and sends nothing, so success
                // here proves nothing about the grill.
                datagramSocket.connect(address, PORT);
            } else {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address, PORT), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
            }
            // connected is raised before the status request because sendSync refuses to send
            // otherwise; if the grill stays silent, sendSync calls stop and lowers it again.
            connected = true;
            sendSync(102);
        } catch (IOException e) {
            Log.e("RemoteManager", "connect: " + e);
            stop();
        }
    }

    /**
     * Not synchronized, so another thread can call it while sendSync waits; closing the socket
     * ends that wait with an IOException, which sendSync treats as no reply.
     */
    public void stop() {
        connected = false;
        if (datagramSocket != null) datagramSocket.close();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e("RemoteManager", "stop: " + e);
        }
        datagramSocket = null;
        socket = null;
    }

    /**
     * Sends the command and reads its reply into DataManager. Returns the reply, or null when the
     * link is down, the command can't be built, or the grill did not answer.
     */
    public synchronized byte[] sendSync(int command) {
        // The request is built before the connected check, so command 115 stores a new encKey in
        // DataManager even when nothing gets sent.
        String request = request(command);
        // An unknown command returns null here without taking the link down, unlike a missing
        // reply.
        if (!connected || request == null) return null;
        byte[] reply = null;
        try {
            reply = exchange(request.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.e("RemoteManager", "send " + command + ": " + e);
        }
        // The reply is stored in DataManager before the caller sees it, so callers can read the
        // fields straight after.
        if (reply == null) stop();
        else read(reply);
        return reply;
    }

    /**
     * Sends the command off the calling thread, showing the "sending" dialog over an activity
     * meanwhile. The handler then gets a Message whose what is the command and whose obj is the
     * reply, or null when no reply came.
     */
    public void sendAsync(final int command, Context context, final Handler handler) {
        // A dialog needs an activity window, so other contexts get no dialog.
        final SendingDialog dialog = (context instanceof Activity) ? new SendingDialog(context, context.getString(R.string.sending_command)) : null;
        if (dialog != null) dialog.show();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] reply = sendSync(command);
                // Posting to the main looper lets the dialog be dismissed on the UI thread; the
                // message then reaches the handler on its own looper.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        handler.obtainMessage(command, reply).sendToTarget();
                    }
                });
            }
        }).start();
    }

    /**
     * Reads a status packet, the local reply and the decrypted server-mode payload alike:
     * "UE" + grill temp, grill target, probe 1 temp, probe 1 target, probe 2 temp, probe 2 target
     * (3 digits each, Fahrenheit) + power state (0 off, 1 on, 2 fan, 3 smoke) + profile running
     * (0/1) + warning bits (3 digits) + grill type (1 digit) + running profile (2 digits, -1 none)
     * + its step (1 digit) + "!". Returns false, changing nothing, for anything else.
     */
    public boolean parseUePacket(byte[] packet) {
        String text = new String(packet, StandardCharsets.US_ASCII);
        // A reply of at least 30 characters with '!' at index 29 passes; any text after it is
        // ignored.
        if (!text.startsWith("UE") || text.length() < 30 || text.charAt(29) != '!') return false;
        // The widths add up to 27, so the fields fill indices 2 to 28 and the '!' follows at 29.
        int[] widths = {3, 3, 3, 3, 3, 3, 1, 1, 3, 1, 2, 1};
        int[] values = new int[widths.length];
        try {
            // at moves past each field once it is read: grill temp sits at 2..4, the profile
            // number at 26..27 and its step at 28. parseInt accepts a sign, so "-1" reads as -1.
            for (int i = 0, at = 2; i < widths.length; at += widths[i++]) values[i] = Integer.parseInt(text.substring(at, at + widths[i]));
        } catch (NumberFormatException e) {
            // Any bad field returns before DataManager is touched, so a malformed packet leaves
            // every old value in place.
            return false;
        }
        DataManager data = DataManager.getInstance();
        data.grillTemp = values[0];
        data.grillTarget = values[1];
        data.foodTemp1 = values[2];
        data.foodTarget1 = values[3];
        data.foodTemp2 = values[4];
        data.foodTarget2 = values[5];
        data.powerState = values[6];
        data.profileRunning = values[7];
        data.warningMask = values[8];
        data.setGrillType(values[9]);
        data.selectedProfileId = values[10];
        data.profileStep = values[11];
        return true;
    }

    private String request(int command) {
        DataManager data = DataManager.getInstance();
        switch (command) {
            // %03d pads to three digits, so a target of 225 sends "UT225!" and 5 sends "UT005!";
            // Locale.US keeps the digits ASCII.
            case 100: return String.format(Locale.US, "UT%03d!", data.newGrillTarget);
            case 101: return "UK001!";
            case 102: return "UR001!";
            case 103: return "UK004!";
            case 104: return GrillUtils.buildStartProfileCommand();
            case 105: return GrillUtils.stopProfileCommand();
            case 106: return "UN001!";
            case 107: return String.format(Locale.US, "UF%03d!", data.foodTarget1);
            case 108: return String.format(Locale.US, "Uf%03d!", data.foodTarget2);
            case 109: return "UK002!";
            case 114: return "UU" + data.serverHost + "|" + wifiFields(data) + "!";
            case 115:
                // the key the grill seals its server-mode status with (RemoteGrill's encKey)
                data.encKey = new RandomCodeGenerator(16).generate();
                return "UH" + wifiFields(data) + "|" + data.encKey + "!";
            case 116: return "UW" + wifiFields(data) + "!";
            case 118: return "UL!";
            case 119: return "UV!";
            case 120: return "UU" + data.serverHost + "|" + wifiFields(data) + "|" + data.selectedFirmware + "!";
            case 122: return "UA!";
            case 123: return String.format(Locale.US, "UA%03d!", data.newTempAdjustment);
        }
        return null;
    }

    /** Network name and password, free text form-encoded so that '!' and '|' stay inside them. */
    private static String wifiFields(DataManager data) {
        return GrillUtils.urlEncode(data.wifiSsid) + "|" + GrillUtils.urlEncode(data.wifiPassword);
    }

    /** Stores what a reply tells: status, grill id, firmware ("UV" version|type|unit|board|model|API) or adjustment. */
    private void read(byte[] reply) {
        String text = new String(reply, StandardCharsets.US_ASCII);
        DataManager data = DataManager.getInstance();
        try {
            // body is the reply without its closing '!'; an empty reply throws here and is caught
            // below.
            String body = text.substring(0, text.length() - 1);
            if (text.startsWith("UE")) {
                parseUePacket(reply);
            } else if (text.startsWith("GMG")) {
                // The grill id is kept with its GMG prefix.
                data.grillId = body;
            } else if (text.startsWith("UV")) {
                String[] fields = body.substring(2).split("\\|");
                data.firmwareType = Integer.parseInt(fields[1]);
                data.grillUnit = Integer.parseInt(fields[2]);
                data.boardType = Integer.parseInt(fields[3]);
                data.grillModel = fields[4];
                data.apiVersion = Integer.parseInt(fields[5]);
                // Stored last, so the version changes only once every numeric field has parsed,
                // though fields before a failing one are already updated.
                data.firmwareVersion = fields[0];
            } else if (text.startsWith("UA")) {
                data.tempAdjustment = Integer.parseInt(body.substring(2));
            }
        } catch (RuntimeException e) {
            Log.e("RemoteManager", "bad reply " + text);
        }
    }

    private byte[] exchange(byte[] request) throws IOException {
        if (udp) {
            byte[] buffer = new byte[1024];
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            // one more try for a lost datagram
            for (int attempt = 0; attempt < 2; attempt++) {
                datagramSocket.send(new DatagramPacket(request, request.length));
                try {
                    datagramSocket.receive(in);
                    return Arrays.copyOf(buffer, in.getLength());
                } catch (SocketTimeoutException e) {
                    Log.e("RemoteManager", "no reply");
                }
            }
            return null;
        }
        socket.getOutputStream().write(request);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // TCP has no message boundaries, so bytes are read one at a time until the closing '!'; a
        // read timeout throws SocketTimeoutException to sendSync.
        for (int b = in.read(); b != -1; b = in.read()) {
            reply.write(b);
            if (b == '!') return reply.toByteArray();
        }
        // The grill closed the stream before a full reply, which sendSync treats like silence.
        return null;
    }
}
