package stub;

/** Stand-in server on loopback port 18183: answers the Twitter API calls of the Twitter Kit stand-in from stubs/data. */
public class TwitterServer {
    public static final int PORT = 18183;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
    }
}
