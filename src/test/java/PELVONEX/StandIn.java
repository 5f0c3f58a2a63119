package PELVONEX;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

/**
 * Starts stubs/DliStandIn.java once for the test JVM, on a copy of the sample folder stubs/dli that
 * tests add their own books to, and points the JVM's HTTP proxy settings at it.
 */
final class StandIn {

    static final String CATALOGUE_1 = "www.new.dli.gov.in";
    static final String CATALOGUE_2 = "www.dli.ernet.in";
    static final String SCANS = "www.new.dli.ernet.in";
    static final String MIRROR = "www.new1.dli.ernet.in";
    static final Path SAMPLE = Path.of("stubs", "dli");
    /** A sample scan: 850x1100 pixels at 300 dpi, so 204x264 pt. */
    static final Path SCAN = SAMPLE.resolve(SCANS + "/data/upload/0001/201/PTIFF/00000001.tif");
    static final Path FOLDER = Path.of("target", "dli");

    private static Process process;

    static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        Program.deleteTree(FOLDER);
        try (Stream<Path> paths = Files.walk(SAMPLE)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, FOLDER.resolve(SAMPLE.relativize(p).toString()));
            }
        }
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        process = Program.launchJava("target/dli-stand-in.log", "stubs/DliStandIn.java", Integer.toString(port),
                FOLDER.toString());
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Program.waitFor(() -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 60);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Adds a record to a catalogue; its scans are at path on the scan hosts. */
    static void record(String catalogue, String barcode, String title, String pages, String path) throws Exception {
        Files.writeString(FOLDER.resolve(catalogue + "/catalogue.tsv"),
                String.join("\t", barcode, title, pages, path) + "\n", StandardOpenOption.APPEND);
    }

    /** Puts pages 1 to count, each a copy of scan, at path on a scan host. */
    static void scans(String host, String path, int count, Path scan) throws Exception {
        Path folder = Files.createDirectories(FOLDER.resolve(host + path + "/PTIFF"));
        for (int i = 1; i <= count; i++) {
            Files.copy(scan, folder.resolve(String.format("%08d.tif", i)));
        }
    }
}
