/*
 * Stand-in for the app's draw, results and parameter servers, which don't exist here: see README.
 */
package de.velnovan.lottozahlenmanager.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which don't exist here: the draw server
 * (https://lottoserver.example/lzm/&lt;yyyy-MM-dd&gt;), the results pages that res/raw/webscraper_params
 * reads (https://lottoserver.example/ergebnisse/&lt;n&gt;) and the parameter-file address of
 * WebScraperParamSets (https://params.example/lzm/ebdc23de-23d9). An HTTPS server on 127.0.0.1:443;
 * the JVM reaches it through stubs/server/hosts (-Djdk.net.hosts.file) and trusts its certificate
 * through stubs/server/standin.p12 (-Djavax.net.ssl.trustStore), both set in surefire's argLine.
 * <p>
 * It answers from the files of the folder its caller fills: GET /lzm/&lt;name&gt; returns the file
 * &lt;name&gt; (a draw file in the server format that Zahlensatz reads, or the parameter file named
 * ebdc23de-23d9), and GET /ergebnisse/&lt;n&gt; returns a results page built from the newest draw file
 * (the largest yyyy-MM-dd name). Anything else is 404.
 */
public class LottoServerStandIn {

    private static HttpsServer server;

    /**
     * Serves the given folder with the key of the JVM's trust store (standin.p12); waits up to 30 s
     * for port 443 if another run still holds it.
     */
    public static synchronized void start(final File folder) throws Exception {
        stop();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int i = 0; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (i == 30) throw e;
                Thread.sleep(1000);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> antworte(ex, folder));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void antworte(HttpExchange ex, File folder) throws IOException {
        String[] pfad = ex.getRequestURI().getPath().split("/");
        byte[] body = null;
        if (pfad.length == 3 && pfad[1].equals("lzm") && new File(folder, pfad[2]).isFile()) {
            body = Files.readAllBytes(new File(folder, pfad[2]).toPath());
        } else if (pfad.length == 3 && pfad[1].equals("ergebnisse")) {
            String[] namen = folder.list((d, n) -> n.matches("\\d{4}-\\d\\d-\\d\\d"));
            if (namen != null && namen.length > 0) {
                Arrays.sort(namen);
                body = seite(Files.readAllLines(new File(folder, namen[namen.length - 1]).toPath()))
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    /**
     * A results page for one draw file: year, month, day, six numbers, Superzahl, Spiel 77, Super 6,
     * then the optional sections "GS" (one number a line) and "Q" (nine amounts in cents, -1 unknown).
     * One section a line, in the order that WebScraper scans.
     */
    static String seite(List<String> z) {
        LocalDate tag = LocalDate.of(Integer.parseInt(z.get(0).trim()), Integer.parseInt(z.get(1).trim()),
                Integer.parseInt(z.get(2).trim()));
        String datum = String.format("%02d.%02d.%d", tag.getDayOfMonth(), tag.getMonthValue(), tag.getYear());
        StringBuilder s = new StringBuilder("<html><body>\n<h2 class=\"lotto\">Lotto 6aus49</h2>\n<p>Ziehung vom ")
                .append(tag.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN)).append(", ")
                .append(datum).append("</p>\n<ul>");
        for (int i = 3; i < 9; i++) s.append("<li>").append(z.get(i).trim()).append("</li>");
        s.append("</ul>\n<p>Superzahl: <span class=\"sz\">").append(z.get(9).trim()).append("</span></p>\n");
        ziffern(s.append("<h3>Spiel 77 vom ").append(datum).append("</h3>\n"), z.get(10));
        ziffern(s.append("<h3>Super 6 vom ").append(datum).append("</h3>\n"), z.get(11));
        int q = z.indexOf("Q"), gs = z.indexOf("GS");
        if (q > 0) {
            s.append("<h3>Quoten vom ").append(datum).append("</h3>\n<table>\n");
            for (int k = 1; k <= 9; k++) {
                long cent = Long.parseLong(z.get(q + k).trim());
                s.append("<tr><td>Klasse ").append(k).append("</td><td class=\"q\">")
                        .append(cent < 0 ? "unbesetzt" : String.format(Locale.GERMAN, "%,d,%02d", cent / 100, cent % 100))
                        .append("</td></tr>\n");
            }
            s.append("</table>\n");
        }
        if (gs > 0) {
            s.append("<h3>Gl&uuml;cksspirale</h3>\n<p>Gewinnzahlen vom ").append(datum).append("</p>\n");
            for (int i = gs + 1; i < (q > gs ? q : z.size()); i++)
                s.append("<span class=\"gs\">").append(z.get(i).trim()).append("</span>\n");
        }
        return s.append("</body></html>\n").toString();
    }

    private static void ziffern(StringBuilder s, String ziffern) {
        s.append("<div>");
        for (char c : ziffern.trim().toCharArray()) s.append("<span>").append(c).append("</span>");
        s.append("</div>\n");
    }
}
