/*
 * Tests OoConverter end to end against a real headless office process and reads its Word 97 output
 * back with POI's WordExtractor. startOffice runs before any test and fills the shared static port
 * and office fields, which every test and stopOffice then use. Each test writes a small text
 * source into DIR and converts it, passing URLs built by url(). The tests check the output's
 * trimmed paragraphs, or the log and the open documents after a failed store.
 */
package com.privolix.ooutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.Desktop;
import com.sun.star.frame.XModel;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs OoConverter against a real headless LibreOffice that this class starts on a free loopback port. */
public class OoConverterTest {
    private static final String HOST = "127.0.0.1";
    private static final File DIR = new File("target/office-test").getAbsoluteFile();
    /**
     * Kept as a string because OoConverter takes host and port as strings and it is also spliced
     * into UNO connection strings.
     */
    private static String port;
    private static Process office;

    @BeforeClass
    public static void startOffice() throws Exception {
        DIR.mkdirs();
        // Binding port 0 makes the OS pick a free port, which is only read and then released for
        // soffice to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        // The profile under DIR keeps the test office apart from any user profile, and --accept
        // opens a urp socket on the chosen port.
        office = new ProcessBuilder("soffice", "--headless", "--norestore",
                "-env:UserInstallation=" + url(new File(DIR, "profile")),
                "--accept=socket,host=" + HOST + ",port=" + port + ";urp;").inheritIO().start();
        // Polls every 100 ms until the port accepts a connection, and rethrows the last error
        // after 601 tries, about a minute.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(HOST, Integer.parseInt(port))) {
                return;
            } catch (IOException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopOffice() {
        // soffice runs oosplash, which forks soffice.bin: end them all
        List<ProcessHandle> processes = office.descendants().collect(Collectors.toList());
        // The launcher itself is ended too, and join waits for each process to exit before the
        // next.
        processes.add(office.toHandle());
        for (ProcessHandle process : processes) {
            process.destroy();
            process.onExit().join();
        }
    }

    @Test
    public void convertsToWord97() throws Exception {
        File src = write("plain.txt", "Hello from ooutil\n");
        File dest = new File(DIR, "plain.doc");
        // A null map converts the text unchanged.
        new OoConverter(HOST, port).convertDocument(url(src), url(dest), null);
        assertArrayEquals(new String[] {"Hello from ooutil"}, paragraphs(dest));
    }

    @Test
    public void fillsTemplate() throws Exception {
        // ${NAME} occurs twice so that every occurrence must be replaced, and the newline in the
        // address splits it into two paragraphs, giving four in all.
        File src = write("letter.txt", "Dear ${NAME},\n${ADDRESS}\nBye ${NAME}\n");
        File dest = new File(DIR, "letter.doc");
        Map<String, String> replace = new HashMap<>();
        replace.put("${NAME}", "Alice");
        replace.put("${ADDRESS}", "1 Main St\nSpringfield");
        new OoConverter(HOST, port).convertDocument(url(src), url(dest), replace);
        assertArrayEquals(new String[] {"Dear Alice,", "1 Main St", "Springfield", "Bye Alice"}, paragraphs(dest));
    }

    @Test
    public void logsAndRethrowsFailedStore() throws Exception {
        String srcUrl = url(write("unstored.txt", "text\n"));
        // The destination lies under a regular file, so the store fails with the office's
        // IOException.
        String destUrl = url(new File(write("plain-file", "not a folder"), "out.doc"));
        StringWriter log = new StringWriter();
        // Captures OoConverter's log, where SimpleLayout starts each line with the level, such as
        // ERROR.
        Logger.getLogger(OoConverter.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        try {
            new OoConverter(HOST, port).convertDocument(srcUrl, destUrl, null);
            fail("store into a plain file's child succeeded");
        } catch (com.sun.star.io.IOException e) {
            assertTrue(log.toString(), log.toString().startsWith("ERROR"));
            assertTrue(log.toString(), log.toString().contains("srcFileUrl=" + srcUrl + " destFileUrl=" + destUrl));
        }
        // the loaded document is closed all the same
        XComponentContext context = UnoRuntime.queryInterface(XComponentContext.class, UnoUrlResolver.create(Bootstrap.createInitialComponentContext(null))
                .resolve("uno:socket,host=" + HOST + ",port=" + port + ";urp;StarOffice.ComponentContext"));
        // A separate connection lists the documents still open in the office, and none may be the
        // source.
        XEnumeration documents = Desktop.create(context).getComponents().createEnumeration();
        while (documents.hasMoreElements()) {
            assertFalse(srcUrl.equals(UnoRuntime.queryInterface(XModel.class, documents.nextElement()).getURL()));
        }
    }

    private static File write(String name, String text) throws IOException {
        // Overwrites any existing file and returns it for url().
        return Files.writeString(new File(DIR, name).toPath(), text).toFile();
    }

    private static String url(File file) {
        // Gives a file: URI, the form OoConverter is passed.
        return file.toPath().toUri().toString();
    }

    private static String[] paragraphs(File doc) throws IOException {
        try (WordExtractor extractor = new WordExtractor(new FileInputStream(doc))) {
            String[] paragraphs = extractor.getParagraphText();
            for (int i = 0; i < paragraphs.length; i++) {
                // Trimming drops the paragraph end marks the extractor keeps, so that the asserts
                // compare the text alone.
                paragraphs[i] = paragraphs[i].trim();
            }
            return paragraphs;
        }
    }
}
