package PELVONEX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 8: a second copy ends by itself and leaves the running copy and its temp folder alone. */
class DuplicateTest {

    @Test
    void aSecondCopyEndsAndTheRunningCopyStillDownloads() throws Exception {
        StandIn.start();
        Program.app();
        Process copy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + Program.HOME, "-cp", System.getProperty("java.class.path"), "PELVONEX.PELVONEX024")
                .redirectErrorStream(true).redirectOutput(new File("target/second-copy.log")).start();
        assertTrue(copy.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, copy.exitValue());
        assertTrue(Files.isDirectory(Program.BOOKS.resolve("temp")));
        assertEquals("Book created!", Program.download("99999990001201"));
    }
}
