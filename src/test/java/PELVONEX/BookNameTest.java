/*
 * Checks how the program names a book's PDF after its catalogue title. Each case adds a two-page
 * record to the first catalogue and puts two copies of the sample scan at that record's path on
 * the scan host. It then downloads the barcode through the window and expects a PDF with the given
 * name under DLID Books.
 */
package PELVONEX;

import static PELVONEX.Program.BOOKS;
import static PELVONEX.Program.download;
import static PELVONEX.StandIn.CATALOGUE_1;
import static PELVONEX.StandIn.SCAN;
import static PELVONEX.StandIn.SCANS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How a book's title becomes its file name under DLID Books. */
class BookNameTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    static void assertSavedAs(String barcode, String title, String fileName) throws Exception {
        StandIn.record(CATALOGUE_1, barcode, title, "2", "/data/test/" + barcode);
        StandIn.scans(SCANS, "/data/test/" + barcode, 2, SCAN);
        assertEquals("Book created!", download(barcode));
        assertTrue(Files.isRegularFile(BOOKS.resolve(fileName + ".pdf")), fileName);
    }

    @Test
    void titlesAreCleanedIntoFileNames() throws Exception {
        // The expected names show three rules. NULL markers are dropped. A title of Unknown, or
        // one with a colon, gives way to the barcode. A long title is cut to its first 42
        // characters.
        assertSavedAs("5001", "NULL Gitanjali NULL", "Gitanjali");
        assertSavedAs("5002", "Unknown", "5002");
        assertSavedAs("5003", "Kalidasa: Plays", "5003");
        assertSavedAs("5004", "Songs Of The Rivers And Hills Of Old Bengal Told Again",
                "Songs Of The Rivers And Hills Of Old Benga");
    }

    @Test
    void aSecondBookWithTheSameTitleKeepsTheFirst() throws Exception {
        assertSavedAs("5101", "Collected Essays On Language And Letters", "Collected Essays On Language And Letters");
        // The second book has the same 40-character title, so its file is named with its barcode,
        // three dashes and a shortened title, 43 characters in all. The first book's file stays.
        assertSavedAs("5102", "Collected Essays On Language And Letters", "5102---Collected Essays On Language And Let");
        assertTrue(Files.isRegularFile(BOOKS.resolve("Collected Essays On Language And Letters.pdf")));
    }
}
