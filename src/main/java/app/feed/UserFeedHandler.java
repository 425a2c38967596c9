/*
 * Reads a user record from a feed and saves its status, id and login as app preferences. The id
 * attribute of the user start tag is parsed into userId, and child elements fill login and status.
 * At the user end tag, the values are saved only when userId is above zero. getSummary and
 * getHeadline both report success or failure by the same userId test.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import com.ixvino.android.etizen.R;

import app.util.AppUtils;

import org.xml.sax.Attributes;

public class UserFeedHandler extends BaseFeedHandler {

  private String textBuffer = "";
  private String login = "";
  private String status = "";
  private int userId;

  public UserFeedHandler(Context ctx) {
    super(ctx, R.string.new_entries_added, R.string.entries_updated, R.string.sax_task_ongoing);
  }

  private void resetUser() {
    this.userId = 0;
    this.login = "";
    this.status = "";
  }

  public String getSummary() {
    String text = this.context.getString(this.userId > 0 ? R.string.user_data_retrieved : R.string.err_failed_to_retrieve_user_data);
    return text;
  }

  public String getHeadline() {
    String text = this.context.getString(this.userId > 0 ? R.string.user_data_retrieved : R.string.err_failed_to_retrieve_user_data);
    return text;
  }

  public void characters(char[] content, int begin, int length) {
    this.textBuffer += new String(content, begin, length);
  }

  public void endElement(String ns, String localName, String tagName) {
    if(tagName.equalsIgnoreCase("user")) {
      // A zero id leaves any preferences saved earlier untouched.
      if(this.userId > 0) {
        AppUtils.saveStringPref(context, "com.ixvino.android.etizen/key.pref.user.status", this.status);
        AppUtils.saveLongPref(context, "com.ixvino.android.etizen/key.pref.user.id", this.userId);
        AppUtils.saveStringPref(context, "com.ixvino.android.etizen/key.pref.user.login", this.login);
      }
    }
    else if (tagName.equalsIgnoreCase("user_login")) {
      this.login = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("status")) {
      this.status = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("modified")) {

    }
  }

  public void startElement(String nsURI, String localName, String tagName, Attributes attributes) {
    this.textBuffer = "";

    if(tagName.equalsIgnoreCase("user")) {
      resetUser();
      // A missing or non-numeric id makes parseInt throw NumberFormatException, which is ignored,
      // so userId stays at 0 from resetUser and nothing is saved.
      String id = attributes.getValue("id");
      try {
        this.userId = Integer.parseInt(id);
      }
      catch(NumberFormatException e) {

      }
      Log.v(UserFeedHandler.class.getName(), "Retrieving user ID from remote server: " + this.userId);
    }
  }
}
