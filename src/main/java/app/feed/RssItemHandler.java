/*
 * Collects the title, description, link and picture text of an RSS item from SAX events. The
 * fields hold the values of the most recently closed matching elements and are cleared when a new
 * item starts; the getters expose them.
 */
package app.feed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssItemHandler extends DefaultHandler {

  private String textBuffer = "";

  private String title = "";
  private String description = "";
  private String link = "";
  private String picture = "";

  private void resetItem() {
    this.title = "";
    this.description = "";
    this.link = "";
    this.picture = "";
  }

  public String getDescription() {
    return description;
  }

  public String getLink() {
    return link;
  }

  public String getPicture() {
    return picture;
  }

  /**
   * Text may arrive in several chunks, hence appending.
   */
  public void characters(char[] content, int begin, int length) {
    this.textBuffer += new String(content, begin, length);
  }

  public String getTitle() {
    return title;
  }

  /**
   * Tags are matched case-insensitively on the qualified name; any other tag, modified included,
   * changes nothing.
   */
  public void endElement(String ns, String localName, String tagName) {
    if (tagName.equalsIgnoreCase("title")) {
      this.title = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("link")) {
      this.link = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("picture")) {
      this.picture = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("description")) {
      this.description = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("modified")) {

    }
  }

  /**
   * Clearing the buffer here keeps text from earlier elements out of the next field.
   */
  public void startElement(String nsURI, String localName, String tagName, Attributes attributes) {
    this.textBuffer = "";

    if (tagName.equalsIgnoreCase("item")) {
      resetItem();
    }
  }
}
