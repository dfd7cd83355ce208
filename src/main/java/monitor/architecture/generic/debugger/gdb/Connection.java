/*
 * A TCP connection to a GDB server, and the search for a free local port to start one on.
 */
package monitor.architecture.generic.debugger.gdb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import monitor.Logger;

public class Connection {

    private Socket socket;

    /**
     * Returns the offset from start of the first port in [start, end) that no process listens on,
     * so the port is start plus the result; -1 when all are taken.
     */
    public static int detectAvailablePort(int start, int end) {
        for (int port = start; port < end; port++) {
            try (ServerSocket s = new ServerSocket(port)) {
                return port - start;
            } catch (IOException e) {
                // taken, try the next one
            }
        }
        return -1;
    }

    /**
     * Connects to the GDB server at host (null for this machine) and port; false when that fails.
     */
    public boolean connect(String host, int port) {
        try {
            socket = new Socket(host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), port);
            return true;
        } catch (IOException e) {
            Logger.error("Could not connect to the GDB server on port " + port + ": (" + e + ")");
            return false;
        }
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        socket = null;
    }
}
