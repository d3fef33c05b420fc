package stub;

/** Stand-in server on loopback port 18182: answers the forum's XML-RPC calls from stubs/data. */
public class ForumServer {
    public static final int PORT = 18182;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
    }
}
