/*
 * Shared base for SAX handlers that a feed loader drives. Subclasses raise newCount and
 * updatedCount while parsing and supply getSummary and getHeadline, and this class resolves
 * titleResId into the title and footer text through the given Context.
 */
package app.feed;

import android.content.Context;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseFeedHandler extends DefaultHandler implements ContentHandler {

  protected Context context;
  protected int newCount = 0;
  protected int updatedCount = 0;

  protected int titleResId;
  protected String currentUrl = "";

  public BaseFeedHandler(Context context, int newEntries, int updatedEntries, int titleResId) {
    this.context = context;
    this.titleResId = titleResId;
  }

  public abstract String getSummary();

  /**
   * Only stores url in currentUrl; the other arguments are not read here.
   */
  protected void setCurrentUrl(String titleTxt, String url, String msgTxt, int errorResId) {
    this.currentUrl = url;
    String domain = "";
    if (url.contains("/")) {
      domain = currentUrl.substring(0, currentUrl.lastIndexOf("/"));
    }
  }

  public abstract String getHeadline();

  public String getTitleText() {
    return context.getString(titleResId);
  }

  public String getFooterText() {
    return context.getString(titleResId);
  }

}
