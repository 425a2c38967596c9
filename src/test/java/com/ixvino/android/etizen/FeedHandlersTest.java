/*
 * Tests the feed side of the app: report and user XML feeds run through RssParser with a SAX
 * handler, and the results are read back from the report content provider or from shared
 * preferences. The helper parse turns a string into UTF-8 bytes. The helper item builds one report
 * element in which the picture, latitude, modified time and message vary by case, while the city,
 * area, creation time and category stay fixed. Each parse gets a new handler, so each summary
 * reflects only that parse. The last test serves a Latin-1 feed from a local HTTP server to
 * FeedLoadTask and waits for it with idle before querying.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import app.feed.FeedLoadTask;
import app.feed.ReportFeedHandler;
import app.feed.RssItemHandler;
import app.feed.RssParser;
import app.feed.UserFeedHandler;
import app.text.HtmlEntities;
import app.text.TextHighlighter;
import app.util.AppUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

public class FeedHandlersTest extends AppTestBase {

    /**
     * The string goes in as UTF-8 bytes. Accented text in a string-built case therefore reaches
     * the parser intact, as long as the XML does not declare another encoding.
     */
    private static void parse(String xml, DefaultHandler handler) {
        RssParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
    }

    /**
     * The id goes both into the attribute and into the link. cat is always 2 and the area id
     * attribute is empty, which the first test shows is stored as area_id 0.
     */
    private static String item(int id, String picture, String latitude, String modified, String message) {
        return "<item id=\"" + id + "\" cat=\"2\"><link>http://r/" + id + "</link><message>" + message + "</message>"
                + "<latitude>" + latitude + "</latitude><longitude>9.7</longitude><city id=\"1\">Douala</city>"
                + "<area id=\"\">Akwa</area><modified>" + modified + "</modified><created>2026-12-01 10:00:00</created>"
                + "<picture>" + picture + "</picture><category>fire</category></item>";
    }

    @Test
    public void reportFeedKeepsImagesAndCoordinatesAndUpdatesOnlyNewerItems() {
        ReportFeedHandler handler = new ReportFeedHandler(context);
        // Item 1 has a PDF link and latitude 0. Item 2 has an upper-case PNG link and latitude
        // 4.05, so only item 2 should keep a picture.
        parse("<r>" + item(1, "http://p/a.pdf", "0", "", "One") + item(2, "http://p/b.PNG", "4.05", "", "Two") + "</r>", handler);
        assertEquals("2 new reports added\n", handler.getSummary());
        String[] columns = { "pic_link", "pic_path", "latitude", "area_id", "remote_report_id", "report_type_id", "message" };
        // Sorting by remote_report_id puts item 1 first, whatever order the rows were inserted in.
        try (Cursor c = context.getContentResolver().query(EtizenContentProvider.reportUri, columns, null, null, "remote_report_id")) {
            assertTrue(c.moveToFirst());
            // A link that is not an image is dropped, so item 1's pic_link comes back null.
            assertNull(c.getString(0));
            assertEquals(0, c.getDouble(2), 0);
            assertEquals(0, c.getLong(3));
            assertTrue(c.moveToNext());
            assertEquals("http://p/b.PNG", c.getString(0));
            // The local path is the package folder plus the link's file name, with its case kept.
            assertTrue(c.getString(1).endsWith("/com.ixvino.android.etizen/b.PNG"));
            assertEquals(4.05, c.getDouble(2), 0.0001);
            assertEquals(2, c.getLong(4));
            // report_type_id is taken from the cat attribute, which is 2 here.
            assertEquals(2, c.getLong(5));
        }

        // An item without a modified time, or with an older one, is left as it is.
        ReportFeedHandler again = new ReportFeedHandler(context);
        // Item 1 has no modified time. Item 2's 1000 seconds is long before the stored row, so
        // neither row is rewritten.
        parse("<r>" + item(1, "", "0", "", "One changed") + item(2, "", "0", "1000", "Two changed") + "</r>", again);
        assertEquals("0 new reports added\n", again.getSummary());
        ReportFeedHandler newer = new ReportFeedHandler(context);
        // modified is in seconds, and now plus 60 s is newer than the stored row. Item 2 therefore
        // counts as updated, and the summary gains a second line.
        parse("<r>" + item(2, "", "0", "" + (System.currentTimeMillis() / 1000 + 60), "Two changed") + "</r>", newer);
        assertEquals("0 new reports added\n1 reports updated", newer.getSummary());
        try (Cursor c = context.getContentResolver().query(EtizenContentProvider.reportUri, new String[] { "message" }, null, null, "remote_report_id")) {
            assertTrue(c.moveToFirst());
            // Item 1 keeps its first message because its changed copy had no modified time.
            assertEquals("One", c.getString(0));
            assertTrue(c.moveToNext());
            assertEquals("Two changed", c.getString(0));
        }
    }

    @Test
    public void itemWithoutIdStopsTheFeed() {
        ReportFeedHandler handler = new ReportFeedHandler(context);
        // The first item has no id attribute. The expected summary shows that the parse stops
        // there, so item 3, though complete, is never added.
        parse("<r><item cat=\"1\"><link>http://r/9</link></item>" + item(3, "", "", "", "Three") + "</r>", handler);
        assertEquals("0 new reports added\n", handler.getSummary());
    }

    @Test
    public void userFeedSavesTheUserOnlyForAPositiveId() {
        UserFeedHandler handler = new UserFeedHandler(context);
        // A positive numeric id makes the handler store the id, login and status as preferences.
        parse("<users><user id=\"7\"><user_login>ann</user_login><status>active</status></user></users>", handler);
        assertEquals("User data retrieved", handler.getSummary());
        assertEquals(7, AppUtils.getLongPref(context, "com.ixvino.android.etizen/key.pref.user.id", 0));
        assertEquals("ann", AppUtils.getStringPreference(context, "com.ixvino.android.etizen/key.pref.user.login"));
        assertEquals("active", AppUtils.getStringPreference(context, "com.ixvino.android.etizen/key.pref.user.status"));

        // A non-numeric id fails. The headline reports the failure, and the login saved by the
        // first parse is left in place.
        UserFeedHandler bad = new UserFeedHandler(context);
        parse("<users><user id=\"x\"><user_login>bob</user_login></user></users>", bad);
        assertEquals("Failed to retrieve the user data", bad.getHeadline());
        assertEquals("ann", AppUtils.getStringPreference(context, "com.ixvino.android.etizen/key.pref.user.login"));
    }

    @Test
    public void rssItemHandlerKeepsTheLastItem() {
        RssItemHandler handler = new RssItemHandler();
        // The channel title is not taken as an item title. The first item's picture does not carry
        // over, so after the second item getPicture is an empty string.
        parse("<rss><channel><title>Feed</title><item><title>First</title><link>l1</link><picture>p1</picture></item>"
                + "<item><title>Second</title><link>l2</link><description>d2</description></item></channel></rss>", handler);
        assertEquals("Second", handler.getTitle());
        assertEquals("l2", handler.getLink());
        assertEquals("d2", handler.getDescription());
        assertEquals("", handler.getPicture());
    }

    @Test
    public void htmlEntitiesAndHashtags() {
        // Named entities, the escaped ampersand and a numeric entity are all decoded in one pass.
        assertEquals("Caf\u00e9 <b> & \"Tom's\"", HtmlEntities.decodeEntities("Caf&eacute; &lt;b&gt; &amp; &quot;Tom&#39;s&quot;"));
        // An ampersand written as an entity followed by a stray semicolon before a numeric entity
        // still reduces to the plain character.
        assertEquals("it's \"so\"", HtmlEntities.decodeEntities("it&amp;;#39;s &amp;;#34;so&amp;;#34;"));
        // Each given word is matched without regard to case, and the text keeps its own case. Here
        // both spellings gain a hash.
        assertEquals("#Cameroun and #cameroon", TextHighlighter.highlightWord("Cameroun and cameroon", "Cameroun", "Cameroon"));
        // An empty second word is ignored, and a match at the very start of the text is tagged.
        assertEquals("#Douala", TextHighlighter.highlightWord("Douala", "Douala", ""));
        assertEquals("#douala", TextHighlighter.highlightWord("douala", "douala", ""));
        // A phrase with a space and parentheses is tagged as a whole, with a single hash in front.
        assertEquals("In #Yaounde (Centre)", TextHighlighter.highlightWord("In Yaounde (Centre)", "Yaounde (Centre)", ""));
    }

    @Test
    public void feedInIso88591IsReadInThatCharset() throws Exception {
        // The bytes are Latin-1 and the prolog declares it. Read as UTF-8, the accented letters
        // would not survive.
        byte[] feed = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>" + item(5, "", "", "", "Fum\u00e9e au march\u00e9") + "</r>")
                .getBytes(StandardCharsets.ISO_8859_1);
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        // The anonymous subclass's initializer sets the inherited charsets field, so the task
        // decodes the response as ISO-8859-1.
        new FeedLoadTask(context, new ReportFeedHandler(context), EtizenMainActivity.class, R.drawable.ic_launcher) {
            {
                charsets = new String[] { "ISO-8859-1" };
            }
        }.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The load and the provider insert run in the background and must finish before the query.
        idle();
        try (Cursor c = context.getContentResolver().query(EtizenContentProvider.reportUri, new String[] { "message" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Fum\u00e9e au march\u00e9", c.getString(0));
        }
    }
}
