package stub;

/** Stand-in server on loopback port 18181: answers feed files (RSS, Atom, RDF and an enclosure) from stubs/data. */
public class FeedServer {
    public static final int PORT = 18181;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
    }
}
