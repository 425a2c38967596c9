package app.feed;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class RssParser {

  /**
   * Parses the feed into the handler; a feed that does not parse is logged and what was read up to
   * the error stays with the handler.
   */
  public static void parse(InputStream istream, DefaultHandler handler) {
    try {
      // Each call builds its own parser, so calls share no parser state.
      SAXParserFactory.newInstance().newSAXParser().parse(istream, handler);
    }
    catch (Exception e) {
      Log.e(RssParser.class.getName(), "Error while parsing XML", e);
    }
  }
}
