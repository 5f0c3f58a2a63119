package PELVONEX;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * The program as the tests use it: started once for the whole test JVM through its own main (its
 * widgets are static and it holds one lock port), then driven through its widgets.
 */
final class Program {

    static final Path HOME = Path.of(System.getProperty("user.home"));
    static final Path BOOKS = HOME.resolve("DLID Books");

    /** Set once the program changes the barcode field off the event dispatch thread. */
    private static volatile boolean offEdt;
    private static PELVONEX024 app;
    private static JFrame frame;

    static synchronized PELVONEX024 app() throws Exception {
        if (app == null) {
            if (!HOME.endsWith(Path.of("target", "home"))) {
                throw new IllegalStateException("user.home must be target/home, not " + HOME);
            }
            deleteTree(BOOKS); // books of an earlier run would change the names chosen
            PELVONEX024.main(new String[0]);
            waitFor(() -> PELVONEX024.downloadButton != null && onEdt(PELVONEX024.downloadButton::isEnabled), 20);
            onEdt(() -> {
                frame = (JFrame) SwingUtilities.getWindowAncestor(PELVONEX024.downloadButton);
                app = (PELVONEX024) PELVONEX024.downloadButton.getActionListeners()[0];
                PELVONEX024.barcodeField.addCaretListener(e -> offEdt |= !SwingUtilities.isEventDispatchThread());
                return null;
            });
        }
        return app;
    }

    static JFrame frame() throws Exception {
        app();
        return frame;
    }

    /** The menu item with this label, from the frame's menu bar. */
    static JMenuItem item(String label) throws Exception {
        for (MenuElement menu : frame().getJMenuBar().getSubElements()) {
            for (MenuElement popup : menu.getSubElements()) {
                for (MenuElement item : popup.getSubElements()) {
                    if (((JMenuItem) item).getText().equals(label)) {
                        return (JMenuItem) item;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Types the barcode into its field and presses Get?, without waiting. */
    static void start(String barcode) throws Exception {
        app();
        offEdt = false;
        onEdt(() -> {
            PELVONEX024.barcodeField.setText(barcode);
            PELVONEX024.downloadButton.doClick();
            return null;
        });
    }

    /** Downloads a barcode as a user does and returns the status shown once the download has ended. */
    static String download(String barcode) throws Exception {
        start(barcode);
        waitFor(() -> app.worker.isDone(), 120);
        Thread.sleep(200); // done() reaches the event thread on a short timer
        assertFalse(offEdt, "the widgets were changed off the event dispatch thread");
        return onEdt(PELVONEX024.statusMessage::getText);
    }

    /** Starts another JVM with these arguments, its output going to the log file. */
    static Process launchJava(String log, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(log)).start();
    }

    static <T> T onEdt(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        try {
            SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + seconds + " s");
            }
            Thread.sleep(50);
        }
    }

    static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
