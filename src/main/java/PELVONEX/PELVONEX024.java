/*
 * Downloads a book's scanned pages by barcode from a remote library and turns them into one PDF,
 * all driven from a small Swing window. actionPerformed starts a SwingWorker whose background step
 * calls getBookInfo, which sets bookTitle, firstHalf and defaultFirstHalf. It then probes scan
 * URLs with checkURLs, which may rewrite theURLHead, and saves each TIFF page to tempDir before
 * passing it to addAPage, which writes the PDF at pdfFileName. Progress goes back as Status
 * objects to process, which updates the static widgets, and flip returns the window to idle. The
 * constructor must run addWidgets before lockSingleInstance, because the lock step enables widgets
 * that addWidgets creates.
 */
package PELVONEX;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

/**
 * Serves as the window, the listener for its menu items, button and text field, and the holder of
 * every piece of state shared between the event thread and the download worker.
 */
public class PELVONEX024 implements ActionListener {

    //GUI
    JFrame DLIDToyFrame; //The main frame
    JPanel DLIDToyPanel; //The Main panel
    JPanel DLIDTopPanel; //The top panel

    //The Widgets
    static JTextField barcodeField; //The barcode
    JLabel barcodeLabel; //The barcode label
    JLabel statusLabel; //Status: label
    JLabel iconLabel; //The icon
    JLabel pagesColon; //The " of " label
    JLabel pagesWord; //The " pages" label
    static JTextField currentPages; //The current page being downloaded
    static JTextField maxPages; //The number of pages for this book
    static JTextField statusMessage; //The status message
    static JButton downloadButton; //The "Get?" Button
    Font font; //The Font for various widgets

    //Single-instance lock
    private static final int PORT = 18123;
    /**
     * Kept in a static field so the bound port stays held for the life of the process, which keeps
     * the lock in place.
     */
    private static ServerSocket socket;

    //Menu
    private JMenuBar mb = new JMenuBar();
    //Categories
    private JMenu fileSubMenu = new JMenu("File");
    private JMenuItem quitItem = new JMenuItem("Quit");

    private JMenu helpSubMenu = new JMenu("Help");
    /**
     * The menu text doubles as the action command that actionPerformed compares against, so the
     * two must change together.
     */
    private JMenuItem aboutItem = new JMenuItem("About DLID Toy 0.24");
    private JMenuItem stopItem = new JMenuItem("Stop DL");
    private JMenuItem faqItem = new JMenuItem("FAQ");

    //Variable declarations
    String bookTitle = "";
    String firstHalf = "";
    /**
     * getBookInfo fills in both path prefixes. firstHalf drives the first probe and
     * defaultFirstHalf the second probe and the download.
     */
    String defaultFirstHalf = "";

    //Document and Page properties;
    com.lowagie.text.Document pdfDocument = null;
    PdfWriter pdfWriter = null;
    PdfContentByte pdfContentByte = null;

    float pageWidth = 0;
    float pageHeight = 0;
    String pdfFileName = "";

    //Download Related
    final String govScanHost = "http://www.new.dli.gov.in";
    final String scanHost = "http://www.new.dli.ernet.in/";
    final String mirrorHost = "http://www.new1.dli.ernet.in/";

    final String firstCatalogue = "http://www.new.dli.gov.in/cgi-bin/DBscripts/allmetainfo.cgi?barcode=";
    final String secondCatalogue
            = "http://www.dli.ernet.in/cgi-bin/DBscripts/allmetainfo.cgi?barcode=";

    //Directories and number formats
    String tempDir = "";
    String home = "";
    /**
     * The eight-digit form matches the remote scan file names. pageNumberFormat pads page numbers
     * to four digits for display.
     */
    DecimalFormat scanNumberFormat = new DecimalFormat("00000000");
    DecimalFormat pageNumberFormat = new DecimalFormat("0000");
    String theURLHead = "";

    // Whether the PDF has been set up from the first page.
    private boolean setParams = false;

    //SwingWorkers
    SwingWorker<Object, Status> worker;

    // Nested class for communicating status and progress.
    class Status {

        Color c;
        String txt;

        Status(Color c, String txt) {
            this.c = c;
            this.txt = txt;
        }
    }//end class Status                        
    
    /**
     * Tries to bind a local server socket on PORT. If the bind succeeds, this is the only running
     * copy, and the barcode field and button that addWidgets left disabled are enabled. A second
     * copy fails to bind, gets an IOException and shuts itself down on a timer.
     */
    static void lockSingleInstance() {

        try {

            // The backlog of 10 matters little here, because nothing ever accepts on this socket.
            // Only the bind is used, as the lock.
            socket = new ServerSocket(PORT, 10, InetAddress.getLocalHost());
            downloadButton.setEnabled(true);
            barcodeField.setEnabled(true);

        } catch (java.net.UnknownHostException ex) {
            // Without this machine's address no lock can be taken, so the controls stay disabled.
            statusMessage.setForeground(Color.red);
            statusMessage.setText("Unknown host name!");
        } catch (java.io.IOException e) {
            statusMessage.setForeground(Color.red);
            statusMessage.setText("Duplicate instance!");

            // The first tick comes after 1 s, and the exit happens on the tick that finds count at
            // 0. Starting from 12, that is the 13th tick, about 13 s after the message appears.
            // The widgets stay disabled from addWidgets until then. The exit is a halt, so neither
            // the shutdown hook nor deleteOnExit touches the temp folder the running copy uses.
            Timer t = new Timer(1000, new ActionListener() {
                int count = 12;

                public void actionPerformed(ActionEvent e) {
                    if (count == 0) {
                        Runtime.getRuntime().halt(1);
                    }

                    count--;
                }
            });
            t.start();
        }
    }
    
    /**
     * Builds the menu and widgets, fixes the window size, creates the save and temp folders, takes
     * the single-instance lock and registers cleanup for exit.
     */
    public PELVONEX024() {
        DLIDToyFrame = new JFrame("DLI Downloader Toy Version (Java)");
        // EXIT_ON_CLOSE ends the JVM normally, so the shutdown hook registered below still runs
        // when the window is closed.
        DLIDToyFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        DLIDToyFrame.setResizable(false);

        DLIDToyPanel = new JPanel();
        // With no layout manager, each widget is placed by the explicit setBounds calls in
        // addWidgets.
        DLIDToyPanel.setLayout(null);

        //Do Menu Stuff
        DLIDToyFrame.setJMenuBar(mb);

        fileSubMenu.add(stopItem);
        stopItem.setEnabled(false);
        fileSubMenu.add(quitItem);
        
        helpSubMenu.add(faqItem);
        helpSubMenu.add(aboutItem);

        //Add Menu Stufff
        faqItem.addActionListener(this);
        aboutItem.addActionListener(this);

        stopItem.addActionListener(this);
        quitItem.addActionListener(this);

        mb.add(fileSubMenu);
        mb.add(helpSubMenu);
        mb.setBorder(new BevelBorder(BevelBorder.RAISED));

        //Add the Widgets
        addWidgets();

        //Add default button
        DLIDToyFrame.getRootPane().setDefaultButton(downloadButton);

        Insets insets = DLIDToyFrame.getInsets();
        // The content area is 370 by 160 plus the frame's insets. The minimum and maximum sizes
        // below pin it there.
        DLIDToyFrame.setSize(370 + insets.left + insets.right, 160 + insets.top + insets.bottom);

        //Prevents JFrame Resize!
        Dimension size = DLIDToyFrame.getSize();
        DLIDToyFrame.setMinimumSize(size);
        DLIDToyFrame.setMaximumSize(size);

        DLIDToyFrame.getContentPane().add(DLIDToyPanel, BorderLayout.CENTER);

        //Display the window.
        DLIDToyFrame.pack();
        DLIDToyFrame.setVisible(true);

        //Directory navigation and setup work.
        try {
            // The books folder sits under the FileSystemView default directory, and the temp
            // folder for downloaded pages sits inside it.
            home = (new JFileChooser()).getFileSystemView().getDefaultDirectory().getCanonicalPath()
                    + System.getProperty("file.separator") + "DLID Books";
            tempDir = home + System.getProperty("file.separator")
                    + "temp" + System.getProperty("file.separator");
            (new File(tempDir)).mkdirs();
            (new File(tempDir)).deleteOnExit();
            
        } catch (java.io.IOException ioe) {
            //Not yet handled.
        }

        //The UI exist at this point. Now lets do some work.
        lockSingleInstance();

        // Runs on Quit and on closing the window, but not on the duplicate-instance timer's halt.
        // It closes a partly written PDF and removes the temp pages.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                // pdfDocument stays null until the first download starts. Closing an open document
                // flushes the pages written so far into the PDF file.
                if (pdfDocument != null) {
                    if (pdfDocument.isOpen()) {
                        pdfDocument.close();
                    }
                }
                deleteTemps();
            }
        });
    }

    /**
     * Called from the Stop menu item on the event thread. flip resets the widgets right away, and
     * cancel(true) interrupts the worker. The download loop also checks isCancelled after every
     * byte, so it stops at the next byte read.
     */
    private void stopAndReset() {
        flip();
        worker.cancel(true);
        statusMessage.setForeground(Color.red);
        statusMessage.setText("Cancelled");
        
    }

    /**
     * Creates the widgets and places each one at absolute bounds inside the null-layout panel.
     * Order matters: barcodeField, downloadButton and the lower widgets read the width of a widget
     * placed earlier. For example, barcodeField's x is 5 plus barcodeLabel's width, which is only
     * set once barcodeLabel.setBounds has run.
     */
    private void addWidgets() {
        //Get the logo icon.
        ImageIcon dlidIcon = createImageIcon("dlidtoy.png", "DLID Logo");

        barcodeField = new JTextField();
        font = new Font("Georgia", Font.BOLD, 16);
        barcodeField.setText("Enter Barcode");

        barcodeLabel = new JLabel("Barcode:", SwingConstants.RIGHT);
        barcodeLabel.setFont(font);
        barcodeLabel.setForeground(Color.blue);

        downloadButton = new JButton("Get?");
        statusLabel = new JLabel("Status:", SwingConstants.RIGHT);

        iconLabel = new JLabel(" ");
        iconLabel.setIcon(dlidIcon);

        iconLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        barcodeLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        currentPages = new JTextField("0000");
        maxPages = new JTextField("0000");
        pagesColon = new JLabel(" of ");
        statusMessage = new JTextField("OK");

        pagesWord = new JLabel(" pages");

        //Default Stuff
        pagesWord.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        currentPages.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        maxPages.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pagesColon.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        statusMessage.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        downloadButton.addActionListener(this);
        barcodeField.addActionListener(this);

        DLIDToyPanel.add(iconLabel);
        DLIDToyPanel.add(barcodeLabel);
        DLIDToyPanel.add(barcodeField);
        DLIDToyPanel.add(statusLabel);
        DLIDToyPanel.add(downloadButton);
        DLIDToyPanel.add(currentPages);
        DLIDToyPanel.add(maxPages);
        DLIDToyPanel.add(pagesColon);
        DLIDToyPanel.add(pagesWord);
        DLIDToyPanel.add(statusMessage);

        Dimension size;
        Insets insets = DLIDToyPanel.getInsets();

        //iconLabel!
        size = iconLabel.getPreferredSize();
        // Sets the icon label's bounds first, because statusLabel, currentPages, pagesColon,
        // maxPages, pagesWord and statusMessage all take their x from iconLabel.getWidth().
        iconLabel.setBounds(1 + insets.left, 40 + insets.top,
                size.width, size.height);

        //barcodeLabel!
        size = barcodeLabel.getPreferredSize();
        barcodeLabel.setBounds(1 + insets.left, 3 + insets.top,
                size.width, size.height);

        //barcodeField!
        size = barcodeField.getPreferredSize();
        barcodeField.setBounds(5 + barcodeLabel.getSize().width + insets.left, 3 + insets.top,
                size.width + 50, size.height + 10);

        //statusLabel!
        statusLabel.setFont(font);
        statusLabel.setForeground(Color.blue);
        size = statusLabel.getPreferredSize();
        statusLabel.setBounds(1 + insets.left + iconLabel.getWidth() + 5,
                40 + insets.top - size.height + iconLabel.getPreferredSize().height,
                size.width, size.height);

        //downloadButton!
        downloadButton.setMinimumSize(new java.awt.Dimension(25, 20));
        downloadButton.setMaximumSize(new java.awt.Dimension(25, 20));
        downloadButton.setFont(font);
        downloadButton.setForeground(Color.blue);
        size = downloadButton.getPreferredSize();
        // Placed 10 pixels to the right of barcodeField, at the same height as the field.
        downloadButton.setBounds(5 + barcodeLabel.getSize().width + insets.left + barcodeField.getWidth() + 10,
                3 + insets.top,
                size.width + 27, barcodeField.getBounds().height);

        //barcodeField
        barcodeField.setFont(new Font("Georgia", Font.PLAIN, 12));

        //currentPages
        currentPages.setFont(font);
        currentPages.setForeground(new Color(49, 79, 79));
        currentPages.setMinimumSize(new java.awt.Dimension(20, 20));
        currentPages.setMaximumSize(new java.awt.Dimension(20, 20));
        size = currentPages.getPreferredSize();
        currentPages.setBounds(1 + insets.left + iconLabel.getWidth() + 5,
                10 + insets.top - size.height + iconLabel.getPreferredSize().height,
                size.width, size.height);
        currentPages.setEnabled(false);
        currentPages.setBackground(new Color(238, 238, 238));

        //pagesColon
        pagesColon.setFont(font);
        pagesColon.setForeground(new Color(49, 79, 79));
        pagesColon.setMinimumSize(new java.awt.Dimension(10, 20));
        pagesColon.setMaximumSize(new java.awt.Dimension(10, 20));
        size = pagesColon.getPreferredSize();
        pagesColon.setBounds(1 + insets.left + iconLabel.getWidth() + 5 + 42 + 6,
                10 + insets.top - size.height + iconLabel.getPreferredSize().height,
                size.width, size.height);
        pagesColon.setEnabled(false);

        //maxPages
        maxPages.setFont(font);
        maxPages.setForeground(new Color(49, 79, 79));
        maxPages.setMinimumSize(new java.awt.Dimension(20, 20));
        maxPages.setMaximumSize(new java.awt.Dimension(20, 20));
        size = maxPages.getPreferredSize();
        maxPages.setBounds(1 + insets.left + iconLabel.getWidth() + 5 + 68 + 11,
                10 + insets.top - size.height + iconLabel.getPreferredSize().height,
                size.width, size.height);
        maxPages.setEnabled(false);
        maxPages.setBackground(new Color(238, 238, 238));

        //pagesWord
        pagesWord.setFont(font);
        pagesWord.setForeground(new Color(49, 79, 79));
        pagesWord.setMinimumSize(new java.awt.Dimension(20, 20));
        pagesWord.setMaximumSize(new java.awt.Dimension(20, 20));
        size = pagesWord.getPreferredSize();
        pagesWord.setBounds(1 + insets.left + iconLabel.getWidth() + 5 + 109 + 19,
                10 + insets.top - size.height + iconLabel.getPreferredSize().height,
                size.width, size.height);
        pagesWord.setEnabled(false);

        //statusMessage
        statusMessage.setFont(font);
        statusMessage.setForeground(new Color(0, 128, 0));
        statusMessage.setBackground(new Color(238, 238, 238));
        statusMessage.setMinimumSize(new java.awt.Dimension(200, 29));
        statusMessage.setMaximumSize(new java.awt.Dimension(200, 29));
        // The maximum size is used here instead of the preferred size, so the status box is always
        // 200 by 29.
        size = statusMessage.getMaximumSize();
        statusMessage.setBounds(1 + insets.left + iconLabel.getWidth() + 5 + statusLabel.getWidth(),
                40 + insets.top - size.height + iconLabel.getPreferredSize().height,
                size.width, size.height);

        // The barcode input and button stay disabled until lockSingleInstance gets the lock. In a
        // duplicate copy they never become enabled.
        downloadButton.setEnabled(false);
        barcodeField.setEnabled(false);
        statusMessage.setEditable(false);
        statusMessage.setFocusable(false);
        currentPages.setEditable(false);
        currentPages.setFocusable(false);
        maxPages.setFocusable(false);
        maxPages.setEditable(false);

    }

    /**
     * Routes events by their action command. The menu items' commands are their texts. Any other
     * command, such as the "Get?" button or Enter in the barcode field, starts a new download
     * worker.
     */
    public void actionPerformed(ActionEvent event) {

        if (event.getActionCommand().equals("FAQ")) {

            javax.swing.JOptionPane.showMessageDialog(DLIDToyFrame,
                    "FAQ: www.faq.example\n Support: support@mail.example \n \u00A9Jane Doe, Example Labs 2013-",
                    "FAQs for DLID Toy 0.24", JOptionPane.INFORMATION_MESSAGE);

        } else if (event.getActionCommand().equals("About DLID Toy 0.24")) {

            javax.swing.JOptionPane.showMessageDialog(DLIDToyFrame,
                    "This Java version of DLID with basic features is\n intended for OS X, *nix, etc. Same ToU as\n DLID 0.24. Don't abuse the DLI. \n \u00A9Jane Doe, Example Labs 2013-",
                    "About DLID Toy", JOptionPane.INFORMATION_MESSAGE);

        } else if (event.getActionCommand().equals("Stop DL")) {

            stopAndReset();

        } //Abort Button Clicked
        else if (event.getActionCommand().equals("Quit")) {
            // System.exit runs the shutdown hook, which closes an open PDF and deletes the temp
            // pages.
            System.exit(0);
        } else {
            // The downloadButton Was Clicked.

            worker = new SwingWorker<Object, Status>() {

                // Runs off the event thread. It looks up the book, probes for scans, then
                // downloads each page and adds it to the PDF. Its returned value is not read
                // anywhere.
                protected Object doInBackground() throws Exception {
                    publish(new Status(Color.magenta, "Looking up..."));
                    // A black "start" message cannot be parsed as a number, so process treats it
                    // as the signal to disable the inputs and enable Stop.
                    publish(new Status(Color.black, "start"));

                    String barcode = barcodeField.getText().trim();

                    String pages = getBookInfo(barcode, true);

                    // Every failure from getBookInfo contains "Bad", including "Lookup Bad- Server
                    // Down", so both an unreachable server and a bad record lead to a retry on the
                    // second catalogue.
                    if (pages.contains("Bad")) {

                        //Toggling the Collection
                        pages = getBookInfo(barcode, false);
                    }

                    // Only the retry's result is checked. A record failure starts with "Bad" and
                    // an unreachable server starts with "Look".
                    if (pages.startsWith("Bad")) {
                        publish(new Status(Color.red, "Book not at DLI."));
                        flip();
                        return "Failed";
                    }

                    //Cannot Reach
                    if (pages.startsWith("Look")) {
                        publish(new Status(Color.red, "Cannot reach DLI."));
                        flip();
                        return "Failed";
                    }

                    //Update PDF Name
                    pdfFileName = home + System.getProperty("file.separator")
                            + bookTitle + ".pdf";

                    theURLHead = firstHalf + "/PTIFF/";
                    // Cannot throw here, because getBookInfo returns this string only after it has
                    // parsed as a positive int.
                    int numPages = Integer.parseInt(pages);

                    //Random array
                    int[] urlsToCheck = new int[11];
                    for (int j = 1; j < 11; j++) {
                        // Each entry is a scan number from 0 to numPages. For example, numPages
                        // 250 with a random value of 0.5 gives 125, which is probed as
                        // 00000125.tif. Index 0 is never assigned and stays 0.
                        urlsToCheck[j] = (int) Math.round(numPages * Math.random());
                    }

                    // The probe only runs when the scan path is on scanHost. checkURLs may rewrite
                    // theURLHead to mirrorHost when the probe succeeds there.
                    if (theURLHead.contains(scanHost) && (!checkURLs(urlsToCheck))) {
                        publish(new Status(Color.red, "Scan not at DLI."));
                        flip();
                        return "Failed";
                    }

                    // From here on, the path comes from defaultFirstHalf, which starts with
                    // scanHost for both catalogues. If the next checkURLs switches to the mirror,
                    // the download loop uses the mirror.
                    theURLHead = defaultFirstHalf + "/PTIFF/";
                    publish(new Status(Color.magenta, "Changing Collection"));
                    if (!checkURLs(urlsToCheck)) {
                        publish(new Status(Color.red, "Scan not at DLI."));
                        flip();
                        return "Failed";
                    }

                    String temp = "";
                    String ftemp = "";

                    //Start in background
                    try {
                        //Initialize
                        publish(new Status(Color.MAGENTA, "Downloading..."));
                        // The page count is sent as a negative number, so process can tell it
                        // apart from the current page numbers, which are positive.
                        publish(new Status(Color.black, Integer.toString(-numPages)));
                        pdfDocument = new com.lowagie.text.Document(PageSize.A4);
                        setParams = false;

                        int i;

                        //Loop the download section;
                        for (i = 1; i <= numPages; ++i) {
                            
                            publish(new Status(Color.black, "" + i));
                            // Each page is saved as tempDir plus its number and ".tif", for
                            // example 7.tif, while the remote file name is padded to eight digits,
                            // for example 00000007.tif.
                            temp = tempDir + i + ".tif";
                            ftemp = theURLHead + scanNumberFormat.format(i) + ".tif";

                            //Have an URL
                            URL url = new URL(ftemp);
                            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                            httpConn.setRequestMethod("GET");
                            // The read timeout is 180000 ms, which is three minutes of no data on
                            // a single read. No connect timeout is set.
                            httpConn.setReadTimeout(180000);
                            httpConn.setRequestProperty("User-Agent",
                                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:21.0) Gecko/20100101 Firefox/21.0");
                            httpConn.connect();
                            // Both streams are closed however the page ends, also when Stop
                            // cancels the download in the middle of the page.
                            try (InputStream is = httpConn.getInputStream();
                                    OutputStream os = new BufferedOutputStream(new FileOutputStream(temp))) {

                                int byteRead;
                                while ((byteRead = is.read()) != -1) {
                                    // A blocking read ignores Stop's interrupt, so each byte looks
                                    // for the cancellation.
                                    if (isCancelled()) {
                                        throw new InterruptedException();
                                    }
                                    os.write(byteRead);
                                }
                            }
                                
                            // The page file is complete and closed at this point, so addAPage can
                            // open it for reading.
                            addAPage(temp);
                        }

                        // Closing the document finishes the PDF file that addAPage started on the
                        // first page.
                        pdfDocument.close();
                        publish(new Status(new Color(0, 128, 0), "Book created!"));
                      
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The document is open only if the first addAPage got as far as open().
                        // The document is closed here so that the pages added so far end up in the
                        // file.
                        if(pdfDocument.isOpen()) {
                            pdfDocument.close();
                        }
                        
                        // Cancellation reaches this block as the InterruptedException thrown in
                        // the read loop, or as an I/O error caused by the interrupt.
                        if(worker.isCancelled()) {
                            publish(new Status(Color.red, "Cancelled!"));
                        } else {
                            publish(new Status(Color.red, "Failed. Retry."));
                        }     
                    }
                    flip();
                    return "OK";
                }

                @Override
                protected void process(List<PELVONEX024.Status> chunks) {
                    try {
                        for (PELVONEX024.Status s : chunks) {
                            // This is a reference comparison, so only Status objects built with
                            // the Color.black constant count as control messages. The green
                            // success colour is a separate Color and is shown as text.
                            if (s.c == Color.black) {
                                try {
                                    int i = Integer.parseInt(s.txt);
                                    if (i < 0) {
                                        // Page count message
                                        currentPages.setEnabled(true);
                                        pagesColon.setEnabled(true);
                                        maxPages.setEnabled(true);
                                        pagesWord.setEnabled(true);
                                        // The page count arrives negated, so -i gives it back. For
                                        // example, -312 is shown as "0312".
                                        maxPages.setText(pageNumberFormat.format(-i));
                                    } else {
                                        currentPages.setText(pageNumberFormat.format(i));
                                    }
                                } catch (NumberFormatException nfe) {
                                    //This is a start message
                                    downloadButton.setEnabled(false);
                                    barcodeField.setEnabled(false);
                                    stopItem.setEnabled(true);
                                }
                        
                            } else {
                                statusMessage.setForeground(s.c);
                                statusMessage.setText(s.txt);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                protected void done() {
                    // Runs after doInBackground has ended or the worker was cancelled. It resets
                    // the window even when the background code did not reach its own flip.
                    flip();
                }
            };
            worker.execute();
        }
    }

    /**
     * Deletes each entry directly inside tempDir. The folder itself is kept for the next download.
     */
    void deleteTemps() {
        File directory = new File(tempDir);
            File[] files = directory.listFiles();
            for (File file : files) {
                file.delete();
            }
    }

    /**
     * Returns true as soon as one listed scan can be opened, trying the main path first and then,
     * for paths containing "ernet", the mirror. It returns false only when every entry fails on
     * every host tried. The count variable is incremented but not read afterwards.
     */
    boolean checkURLs(int[] list) {
        String scanURL = "";
        String mirrorHead = "";
        URLConnection connection = null;
        URL url = null;
        InputStream stream = null;

        int count = 0;
        for (int i = 0; i < list.length; ++i) {
            // Builds the scan URL from the padded scan number. For example, 42 becomes theURLHead
            // followed by "00000042.tif".
            scanURL = theURLHead + scanNumberFormat.format(list[i]) + ".tif";

            //Step one
            try {
                url = new URL(scanURL);
                // Opening and then closing the stream is enough to show that the file exists. No
                // data is read.
                stream = url.openStream();
                stream.close();
                return true;
            } catch (IOException ioe) {
                //The first try failed
                if (theURLHead.contains("ernet")) {
                    // Only the "ernet" host has a mirror; it swaps the scanHost prefix for
                    // mirrorHost.
                    mirrorHead = theURLHead.replace(scanHost, mirrorHost);
                    scanURL = mirrorHead + scanNumberFormat.format(list[i]) + ".tif";

                    try {
                        url = new URL(scanURL);
                        connection = url.openConnection();
                        stream = connection.getInputStream();
                        stream.close();
                        // When the mirror answers, theURLHead is switched to it, so the caller's
                        // following downloads use the mirror.
                        theURLHead = mirrorHead;
                        return true;
                    } catch (IOException ioe1) {
                        //Nope.
                        ++count;
                    }

                } else {
                    //Other host
                    ++count;
                }
            }

        }
        return false;
    }

    /**
     * Restores the idle state and clears the temp pages. It runs at the end of doInBackground,
     * again in done(), and on Stop. A call from the worker thread is handed to the event dispatch
     * thread, the only thread that may change the widgets.
     */
    private void flip() {
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    flip();
                }
            });
            return;
        }
        // Only reached on the event thread. It enables input again, disables Stop, and resets the
        // page counters to "0000".
        downloadButton.setEnabled(true);
        barcodeField.setEnabled(true);
        stopItem.setEnabled(false);
        barcodeField.setText("Enter Barcode");
        barcodeField.setSelectionColor(Color.LIGHT_GRAY);
        // "Enter Barcode" is 13 characters long, so selecting 0 to 13 highlights the whole
        // placeholder, and typing replaces it.
        barcodeField.select(0, 13);
        currentPages.setText("0000");
        currentPages.setEnabled(false);
        pagesColon.setEnabled(false);
        pagesWord.setEnabled(false);
        maxPages.setText("0000");
        maxPages.setEnabled(false);
        // Deleting the temp pages here also clears pages left from a cancelled or failed download.
        deleteTemps();
    }

    /**
     * Turns a catalogue title into a PDF base name, falling back to the barcode when the title is
     * empty or unusable. For example, "Unknown" or a title containing a colon gives the barcode,
     * and a 50-character valid title is cut to 42 characters.
     */
    String titleCleanUp(String barcode, String str) {

        String title = str.trim();

        // "NULL" is removed wherever it appears, while "Unknown" and "unknown" are removed only
        // when they are the whole title.
        title = title.replace("NULL", "");

        if (title.compareTo("Unknown") == 0) {
            title = title.replace("Unknown", "");
        }

        if (title.compareTo("unknown") == 0) {
            title = title.replace("unknown", "");
        }

        title = title.trim();

        // The pattern allows only word characters (letters, digits and underscore), apostrophes,
        // spaces and hyphens, so a title with any other character falls back to the barcode.
        if ((title.compareTo("") == 0) || !title.matches("[\\w' \\-]+")) {
            return barcode;
        }

        if (title.length() > 42) {
            title = title.substring(0, 42);
        }

        if (isFilenameValid(title)) {
            // The collision check looks where books are saved, under home.
            File testPath = new File(home + System.getProperty("file.separator") + title + ".pdf");
            // If the name is taken, the result becomes barcode---title, with the title cut to 36
            // characters. For example, barcode 12345 and an existing "Gita.pdf" give
            // "12345---Gita". The alternate name is not checked for a collision.
            if (testPath.exists()) { // If file exists
                //Get an alternate name: barcode---bookTitleAlternate.pdf - OK
                String aTemp = title;

                if (aTemp.length() > 36) {
                    aTemp = aTemp.substring(0, 36);
                }

                return barcode + "---" + aTemp;
            }

            return title;
        } else {
            return barcode;
        }
    }

    /**
     * Counts a name as valid when the platform can resolve a canonical path for it. A relative
     * name is resolved against the working directory.
     */
    public static boolean isFilenameValid(String file) {
        File f = new File(file);
        try {
            f.getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a positive page count as a digit string, or a failure that contains "Bad": it starts
     * with "Look" when the catalogue cannot be reached, and with "Bad" otherwise. bookTitle and the
     * path fields are updated even when the count turns out to be invalid.
     */
    public String getBookInfo(String bcode, boolean flag) {
        String pages = "";
        String title = "";
        String lookupURL = "";

        StringBuffer buf = null;
        URL url = null;
        InputStream stream = null;
        int byteRead;
        
        buf = new StringBuffer();

        // The flag picks the catalogue: true for the first, false for the second, which
        // actionPerformed uses as the retry.
        if (flag) {
            lookupURL = firstCatalogue;
        } else {
            lookupURL = secondCatalogue;
        }

        try {
            url = new URL(lookupURL + bcode);
            stream = url.openStream();
            while ((byteRead = stream.read()) != -1) {
                // Each byte becomes one char, so a multi-byte character in the title turns into
                // several chars, which the title filter then rejects.
                buf.append((char) byteRead);
            }
            stream.close();
        } catch (Exception ex) {
            return "Lookup Bad- Server Down";
        }

        //Get the page count, title and scan path:
        try {
            // Each field is the text between the last ">" before the next "</font>" and that
            // "</font>". For example, a slice ending "<b>312</font>" gives "312". The search
            // starts 16 characters past the label.
            int start = buf.indexOf("TotalPages") + 16;
            int end = buf.indexOf("</font>", start);
            int lastOpen = buf.lastIndexOf(">", end);
            pages = buf.substring(lastOpen + 1, end);

            start = buf.indexOf("Title") + 16;
            end = buf.indexOf("</font>", start);
            lastOpen = buf.lastIndexOf(">", end);
            title = buf.substring(lastOpen + 1, end).trim();
            
            //Cleanup
            bookTitle = titleCleanUp(bcode, title);

            start = buf.indexOf("path1=") + 6;
            // The scan path is the text between "path1=" and "&first". Missing markers make
            // substring throw, and the catch turns that into a "Bad Record" result.
            end = buf.indexOf("&first", start);

            // The first catalogue sets both the gov.in path and the ernet default path. The second
            // catalogue sets both to the ernet path: its scans are on the same ernet hosts.
            if (flag) {
                firstHalf = govScanHost + buf.substring(start, end).trim();
                defaultFirstHalf = scanHost + buf.substring(start, end).trim();
            } else {
                firstHalf = scanHost + buf.substring(start, end).trim();
                defaultFirstHalf = firstHalf;
            }

        } //Unable to get the fields. Exit now.
        catch (Exception titleEx) {
            return "Bad Record- Unknown or Empty Fields";
        }

        try {
            // A count of zero or less, or text that is not a number, becomes a "Bad Record"
            // result, even though the title and path fields have already been set.
            int j = Integer.parseInt(pages);
            if (j > 0) {
                return pages;
            } else {
                return "Bad Record-Unknown or Zero Pages";
            }
        } catch (java.lang.NumberFormatException nfe) {
            return "Bad Record-Unknown Pages";
        }

    }

    /**
     * Returns an ImageIcon, or null if the image cannot be read.
     */
    protected static ImageIcon createImageIcon(String path, String description) {
        try {
            // The image is loaded with getResource, relative to this class's package.
            java.awt.Image img = javax.imageio.ImageIO.read(PELVONEX024.class.getResource(path));

            return new ImageIcon(img, description);
        } catch (java.io.IOException ioe) {
            return null;
        }
    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    private static void createAndShowGUI() {

        //Make sure we have nice window decorations.
        JFrame.setDefaultLookAndFeelDecorated(true);

        //Create and set up the window.
        new PELVONEX024();
        // Selecting the 13-character placeholder lets the user's first keystroke replace it.
        barcodeField.setSelectionColor(Color.LIGHT_GRAY);
        barcodeField.select(0, 13);

    }

    public static void main(String[] args) throws Exception {
//Set native look and feel
        javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());

//Schedule a job for the event dispatch thread:
//creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    /**
     * Adds one TIFF file as one PDF page sized to the image. The first call of each download also
     * sizes and opens the document and creates its writer. Only the first image in each TIFF is
     * read.
     */
    public synchronized void addAPage(String inputName) throws Exception {

        File input;
        com.lowagie.text.Image img;
        
        com.lowagie.text.pdf.RandomAccessFileOrArray fileAccess;
        
        input = new File(inputName);
        fileAccess = new com.lowagie.text.pdf.RandomAccessFileOrArray(input.getAbsolutePath());

        if (!setParams) {
            img = com.lowagie.text.pdf.codec.TiffImage.getTiffImage(fileAccess, 1);

            if ((img.getDpiX() > 0) && (img.getDpiY() > 0)) {
                // Scales the image to 72 points per inch. At 300 dpi the scale is 24 percent, so a
                // 2480-pixel-wide scan becomes 595.2 points wide. Without dpi data, one pixel is
                // one point.
                img.scalePercent(7200f / img.getDpiX(), 7200f / img.getDpiY());
            }

            // The page size is set before open(), so the first page of the PDF matches the first
            // scan.
            pdfDocument.setPageSize(new com.lowagie.text.Rectangle(img.getScaledWidth(), img.getScaledHeight()));

            pdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfFileName));
            pdfDocument.open();

            pdfDocument.addAuthor("DLID Toy");
            pdfDocument.addCreationDate();
            pdfDocument.addCreator("DLID Toy 0.24, (c) Example Labs");
            String fileSep = System.getProperty("file.separator");

            // Takes the text between the last separator and the dot before "pdf". For example,
            // ".../DLID Books/Gita.pdf" gives "Gita".
            String bookName = pdfFileName.substring(pdfFileName.lastIndexOf(fileSep) + 1, pdfFileName.lastIndexOf("pdf") - 1);

            pdfDocument.addTitle(bookName);
            pdfDocument.addSubject("DLI Books");

            pdfContentByte = pdfWriter.getDirectContent();
            // Later calls skip this block until the next download sets setParams back to false.
            setParams = true;
        }

        img = com.lowagie.text.pdf.codec.TiffImage.getTiffImage(fileAccess, 1);

        if (img != null) {
            if ((img.getDpiX() > 0) && (img.getDpiY() > 0)) {
                img.scalePercent(7200f / img.getDpiX(), 7200f / img.getDpiY());
            }

            // The size is set before newPage, so each page that newPage starts has the size of the
            // image drawn on it.
            pdfDocument.setPageSize(new com.lowagie.text.Rectangle(img.getScaledWidth(), img.getScaledHeight()));
            pdfDocument.newPage();
            // The image is drawn at the bottom-left corner at its scaled size, so it fills the
            // page exactly.
            img.setAbsolutePosition(0, 0);
            pdfContentByte.addImage(img);

        }

        //Close the input file
        fileAccess.close();
    }
}
