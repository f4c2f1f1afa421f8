package app.data;

import android.os.AsyncTask;

import com.parse.ParseObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Background task that reads a server record, asks the address found there for this device's
 * external address over a plain socket, and stores the reply in DataManager.externalIp.
 */
public class IpFetchTask extends AsyncTask {
    private ParseObject serverRecord;
    public IpFetchTask( ParseObject record) {
        serverRecord = record;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The socket is closed however the exchange ends.
        try (Socket clientSocket = new Socket()) {
            String lbAddr = serverRecord.getString("loadBalancerAddr");
            String ipAddr = serverRecord.getString("serverIP");
            try {
                // If the load balancer name cannot be resolved, ipAddr keeps the "serverIP" value
                // from the record as the fallback target.
                ipAddr = InetAddress.getByName(lbAddr).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            String portString = serverRecord.getString("serverPort");

            DataManager.getInstance().loadBalancerAddress = lbAddr;
            DataManager.getInstance().serverPort = portString;

            int port = Integer.parseInt(portString);
            InetAddress address = InetAddress.getByName(ipAddr);
            clientSocket.connect(new InetSocketAddress(address, port), 10000);  // Time out after 10 seconds
            // Read will timeout after 10 seconds waiting for response
            clientSocket.setSoTimeout(10000);

            PrintWriter socketWriter = new PrintWriter(clientSocket.getOutputStream(), false);
            InputStreamReader socketReader = new InputStreamReader(clientSocket.getInputStream());

            // Up to 5 attempts. A reply without "GIP" waits 3 seconds before the next request. If
            // every attempt fails, externalIp keeps the empty value set by fetchExternalIp.
            for (int retryCount = 0; retryCount < 5; ++retryCount) {
                char[] responseBuf = new char[30];
                socketWriter.write("GMGIP!");
                socketWriter.flush();

                System.out.println("ExtIP: Read");
                // A read that exceeds the 10 second timeout throws an IOException, which ends all
                // remaining attempts through the catch below.
                int numRead = socketReader.read(responseBuf, 0, 30);
                System.out.println("Num Read: " + numRead);
                // Unfilled slots of the buffer stay '\0', so message is always 30 chars long.
                String message = new String(responseBuf);

                int tagStart = message.indexOf("GIP");
                if (!message.contains("GIP")) {
                    System.out.println("ExtIP: Error, response was: " + message);
                    // Sleep for 3 seconds and try again
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // The reply after "GIP" is a two-digit length followed by that many chars, e.g.
                // "GIP05abcde" gives size 5 and message "abcde".
                message = message.substring(tagStart + 3);
                String sizeStr = message.substring(0, 2);
                message = message.substring(2);
                message = message.substring(0, Integer.parseInt(sizeStr));
                DataManager.getInstance().externalIp = message;
                System.out.println("ExtIP: Have IP");
                break;
            }

            socketReader.close();
            socketWriter.close();
            clientSocket.close();
        } catch (IOException | IndexOutOfBoundsException | NumberFormatException ioe) {
            // A reply shorter than its stated length or without a two-digit length ends the
            // exchange like a read error: externalIp stays empty.
            ioe.printStackTrace();
        }

        return null;
    }
}
