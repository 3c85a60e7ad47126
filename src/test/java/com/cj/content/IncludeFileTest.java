/*
 * Integration tests that start the example web app once per class in embedded Tomcat on a free
 * port, request index.jsp over HTTP with different query strings, and check the returned text.
 * Some tests also check that the example folder is left with no extra files afterwards. All tests
 * share one server, which is stopped and destroyed after the last one.
 */
package com.cj.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IncludeFileTest {
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port.
        tomcat = ExampleServer.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String get(String query) throws Exception {
        // Uses the port the connector actually bound, since port 0 was requested.
        URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.jsp" + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Turns a non-200 status into text such as "HTTP 500", so tests can compare errors as
        // plain strings.
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of the input, so next() returns the
            // whole body.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void includesTextFile() throws Exception {
        assertTrue(get("").contains("Hello from a text file."));
    }

    @Test
    public void includesFileByAbsolutePath() throws Exception {
        // The temp file lies outside the example folder.
        Path outside = Files.createTempFile("outside", ".txt");
        Files.write(outside, "Outside the web app.\n".getBytes("UTF-8"));
        assertTrue(get("?file=" + URLEncoder.encode(outside.toString(), "UTF-8")).contains("Outside the web app."));
        Files.delete(outside);
    }

    @Test
    public void runsJspFileAndDeletesCopy() throws Exception {
        assertTrue(get("?name=Ann").contains("Hello, Ann!"));
        assertNoCopyLeft();
    }

    @Test
    public void condFalseSkipsFile() throws Exception {
        assertEquals("\n\n\nHello from a text file.\n\nHello, !\n\n", get(""));
    }

    @Test
    public void failingFileGivesErrorAndLeavesNoCopy() throws Exception {
        assertEquals("HTTP 500", get("?file=no-such-file.jsp"));
        assertNoCopyLeft();
        Path broken = Files.createTempFile("broken", ".jsp");
        Files.write(broken, "<% int x = ; %>".getBytes("UTF-8"));
        // pageContext.include flushes the page first, so the page stops after its first lines
        assertEquals("\n\n", get("?file=" + URLEncoder.encode(broken.toString(), "UTF-8")));
        assertNoCopyLeft();
        Files.delete(broken);
    }

    /**
     * The folder must hold exactly these three files; it is sorted first because list() gives no
     * fixed order.
     */
    private static void assertNoCopyLeft() {
        String[] files = new File("example").list();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"greeting.jsp", "hello.txt", "index.jsp"}, files);
    }
}
