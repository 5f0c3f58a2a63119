/*
 * Starts a second copy of the program in its own JVM, with the same home folder, while the first
 * runs here. It expects the copy to exit with status 1 within 30 s.
 */
package PELVONEX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A second copy ends by itself and leaves the running copy and its temp folder alone. */
class DuplicateTest {

    @Test
    void aSecondCopyEndsAndTheRunningCopyStillDownloads() throws Exception {
        StandIn.start();
        // This JVM's copy starts first, so it already holds the lock.
        Program.app();
        Process copy = Program.launchJava("target/second-copy.log", "-Duser.home=" + Program.HOME,
                "-cp", System.getProperty("java.class.path"), "PELVONEX.PELVONEX024");
        assertTrue(copy.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, copy.exitValue());
        assertTrue(Files.isDirectory(Program.BOOKS.resolve("temp")));
        assertEquals("Book created!", Program.download("99999990001201"));
    }
}
