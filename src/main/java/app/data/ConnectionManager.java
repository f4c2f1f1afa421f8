/*
 * Holds the single shared grill address, which RemoteManager.connect resolves on every connect.
 */
package app.data;

/**
 * Where the grill is reached: host is the grill's address on UDP (or TCP) port 8080. The app's
 * start sets it to the grill's own access point; GrillMonitorService moves it to a discovered
 * grill.
 */
public class ConnectionManager {
    private static ConnectionManager instance;
    /**
     * volatile because one thread sets the host while others read it when connecting.
     */
    public volatile String host = "";

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) instance = new ConnectionManager();
        return instance;
    }
}
