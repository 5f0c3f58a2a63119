package PELVONEX;

import static PELVONEX.Program.BOOKS;
import static PELVONEX.Program.download;
import static PELVONEX.Program.onEdt;
import static PELVONEX.StandIn.CATALOGUE_1;
import static PELVONEX.StandIn.MIRROR;
import static PELVONEX.StandIn.SCAN;
import static PELVONEX.StandIn.SCANS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

/** Downloads through the program's own widgets, against the DLI stand-in. */
class DownloadTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    /** Asserts the book's page count and that each page is width x height pt; returns its title. */
    static String assertBook(String name, int pages, float width, float height) throws Exception {
        PdfReader pdf = new PdfReader(BOOKS.resolve(name + ".pdf").toString());
        assertEquals(pages, pdf.getNumberOfPages());
        // PDF pages count from 1, and sizes match within 0.01 pt.
        for (int i = 1; i <= pages; i++) {
            Rectangle size = pdf.getPageSize(i);
            assertEquals(width, size.getWidth(), 0.01);
            assertEquals(height, size.getHeight(), 0.01);
        }
        pdf.close();
        return (String) pdf.getInfo().get("Title");
    }

    static void assertIdle() {
        onEdt(() -> {
            assertTrue(PELVONEX024.downloadButton.isEnabled());
            assertTrue(PELVONEX024.barcodeField.isEnabled());
            assertEquals("Enter Barcode", PELVONEX024.barcodeField.getText());
            return null;
        });
        // Scans arrive in DLID Books/temp, so an empty folder means the download left nothing
        // behind.
        assertEquals(0, BOOKS.resolve("temp").toFile().list().length);
    }

    @Test
    void firstCatalogueBookBecomesOnePdfPagePerScan() throws Exception {
        // The sample scans are 850x1100 pixels at 300 dpi, so 850/300x72 = 204 pt and 1100/300x72
        // = 264 pt.
        assertEquals("Book created!", download("99999990001201"));
        assertEquals("Sample Book of Three Pages", assertBook("Sample Book of Three Pages", 3, 204, 264));
        assertIdle();
    }

    @Test
    void bookOnlyInTheSecondCatalogueGetsItsOwnScans() throws Exception {
        assertEquals("Book created!", download("99999990002305"));
        // 1200x1500 pixels at 200 dpi, unlike every other test book.
        assertBook("Second Catalogue Sample", 2, 432, 540);
    }

    @Test
    void scansMissingOnTheMainHostAreFetchedFromTheMirror() throws Exception {
        // The scans are only on the mirror, so the main scan host answers 404 for every page.
        StandIn.record(CATALOGUE_1, "4001", "Mirrored Book", "2", "/data/test/4001");
        StandIn.scans(MIRROR, "/data/test/4001", 2, SCAN);
        assertEquals("Book created!", download("4001"));
        assertBook("Mirrored Book", 2, 204, 264);
    }

    @Test
    void failuresAreReported() throws Exception {
        // There is no record for 6000, so the catalogue page comes back with an empty table.
        assertEquals("Book not at DLI.", download("6000"));
        // A record of zero pages is reported like a missing book, and line-by-line checks below
        // confirm it leaves no PDF.
        StandIn.record(CATALOGUE_1, "6001", "No Pages", "0", "/data/test/6001");
        StandIn.scans(SCANS, "/data/test/6001", 2, SCAN);
        assertEquals("Book not at DLI.", download("6001"));
        StandIn.record(CATALOGUE_1, "6002", "No Scans", "3", "/data/test/6002");
        assertEquals("Scan not at DLI.", download("6002"));
        // The record claims four pages but only three scans are served. The failure is reported,
        // yet a three-page PDF with the title is still kept.
        StandIn.record(CATALOGUE_1, "6003", "Fewer Scans", "4", "/data/test/6003");
        StandIn.scans(SCANS, "/data/test/6003", 3, SCAN);
        assertEquals("Failed. Retry.", download("6003"));
        assertBook("Fewer Scans", 3, 204, 264);
        assertFalse(BOOKS.resolve("No Pages.pdf").toFile().exists());
        assertIdle();
    }

    @Test
    void stopCancelsADownload() throws Exception {
        StandIn.record(CATALOGUE_1, "7001", "Long Book", "2", "/data/test/7001");
        StandIn.scans(SCANS, "/data/test/7001", 2, SCAN);
        // A 300 MB page 2, which takes the program far longer than 5 s to read.
        try (RandomAccessFile page = new RandomAccessFile(
                StandIn.FOLDER.resolve(SCANS + "/data/test/7001/PTIFF/00000002.tif").toFile(), "rw")) {
            // 300 << 20 is 314,572,800 bytes.
            page.setLength(300 << 20);
        }
        Program.start("7001");
        // temp/2.tif appears once page 2 has begun to arrive, so Stop is pressed while that page
        // is still being read.
        Program.waitFor(() -> BOOKS.resolve("temp/2.tif").toFile().exists(), 30);
        // Clicking Stop DL sets the status to Cancelled at once, inside the click on the event
        // thread.
        assertEquals("Cancelled", onEdt(() -> {
            Program.item("Stop DL").doClick();
            return PELVONEX024.statusMessage.getText();
        }));
        // The download loop itself ends with its own message, not with the book.
        Program.waitFor(() -> onEdt(PELVONEX024.statusMessage::getText).equals("Cancelled!"), 5);
        assertIdle();
    }
}
