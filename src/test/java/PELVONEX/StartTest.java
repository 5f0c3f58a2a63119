/*
 * Checks the program's first window and its Help dialogs in this JVM. It also checks start-up
 * failure in a separate JVM that runs this class's main. The window checks go through Program.app,
 * which starts the program once. The unknown-host case reads the status line that main prints into
 * the other JVM's log.
 */
package PELVONEX;

import static PELVONEX.Program.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The start and the Help dialogs. */
class StartTest {

    @Test
    void startOpensTheWindowTakesTheLockAndWaitsForABarcode() throws Exception {
        PELVONEX024 app = Program.app();
        JFrame frame = Program.frame();
        onEdt(() -> {
            assertTrue(frame.isShowing());
            assertEquals("DLI Downloader Toy Version (Java)", frame.getTitle());
            assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
            assertEquals("Help", frame.getJMenuBar().getMenu(1).getText());
            assertEquals("Get?", PELVONEX024.downloadButton.getText());
            assertTrue(PELVONEX024.downloadButton.isEnabled());
            assertTrue(PELVONEX024.barcodeField.isEnabled());
            assertEquals("Enter Barcode", PELVONEX024.barcodeField.getText());
            // The placeholder text starts out fully selected.
            assertEquals("Enter Barcode", PELVONEX024.barcodeField.getSelectedText());
            assertNotNull(app.iconLabel.getIcon());
            return null;
        });
        assertTrue(Files.isDirectory(Program.BOOKS.resolve("temp")));
        // Binding port 18123 on this host's address must fail while the program runs, which shows
        // the program holds that port.
        assertThrows(IOException.class, () -> new ServerSocket(18123, 10, InetAddress.getLocalHost()).close());
    }

    @Test
    void aHostNameThatCannotBeLookedUpIsReported() throws Exception {
        // The other JVM looks names up in an empty hosts file, so this machine's name is unknown.
        Path hosts = Files.writeString(Path.of("target", "no-hosts"), "");
        Path log = Path.of("target", "no-host.log");
        Process copy = Program.launchJava(log.toString(), "-Djdk.net.hosts.file=" + hosts,
                "-Duser.home=" + Program.HOME, "-cp", System.getProperty("java.class.path"), "PELVONEX.StartTest");
        assertTrue(copy.waitFor(30, TimeUnit.SECONDS));
        // The log is also the failure message, so its output is shown if the line is missing.
        assertTrue(Files.readString(log).contains("Status: Unknown host name!"), Files.readString(log));
    }

    /** Starts the program, prints its status and ends without its shutdown hook. */
    public static void main(String[] args) throws Exception {
        PELVONEX024.main(args);
        // The status is read on the event dispatch thread.
        System.out.println("Status: " + onEdt(() -> PELVONEX024.statusMessage.getText()));
        Runtime.getRuntime().halt(0);
    }

    @Test
    void helpItemsOpenTheirDialogs() throws Exception {
        // Each pair holds a Help menu item's label and the title of the dialog it opens.
        for (String[] itemAndTitle : new String[][] {{"FAQ", "FAQs for DLID Toy 0.24"},
                {"About DLID Toy 0.24", "About DLID Toy"}}) {
            // invokeLater lets the test thread keep polling instead of waiting for the click
            // handler, which may not return while its dialog is open.
            SwingUtilities.invokeLater(Program.item(itemAndTitle[0])::doClick);
            Program.waitFor(() -> onEdt(() -> dialog(itemAndTitle[1])).isPresent(), 10);
            onEdt(() -> {
                // Disposing the dialog keeps it from being found by the next search.
                dialog(itemAndTitle[1]).get().dispose();
                return null;
            });
        }
    }

    /**
     * Window.getWindows lists all windows this JVM has created, so only a showing JDialog with
     * exactly this title counts.
     */
    private static Optional<Window> dialog(String title) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                .findFirst();
    }
}
