/*
 * Turns report items from a feed into rows of the report content provider. SAX calls startElement,
 * characters and endElement in document order: each start clears textBuffer, characters appends
 * text, and each end copies the buffer into the field for that tag. The attributes of item, area
 * and city give numeric ids. At the end of each item the row is inserted when no stored row has
 * the item's link as url, or updated when the remote modified value is newer, and newCount or
 * updatedCount grows to match.
 */
package app.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.ixvino.android.etizen.R;
import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;

import app.util.date.DateUtils;

import java.io.File;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

public class ReportFeedHandler extends BaseFeedHandler {

  /**
   * Text of the current element, cleared at every start tag, so only the innermost element's text
   * is kept.
   */
  private String textBuffer = "";
  private String message = "";
  private String latitude = "";
  private String longitude = "";
  private String url = "";
  private String city = "";
  private long cityId = 0;
  private String area = "";
  private long areaId = 0;
  private String location = "";
  /**
   * modified_dt of the stored row with the same url, filled by isStored and read right after it.
   */
  private String storedModified = "";
  private String pictureUrl = "";
  private String modifiedText = "";
  private String createdDt = "";
  private String occurredDt = "";
  private String reportType = "";
  private int remoteReportId, reportTypeId;

  public ReportFeedHandler(Context context) {
    super(context, R.string.new_entries_added, R.string.entries_updated, R.string.sax_task_ongoing);
    this.newCount = 0;
    this.updatedCount = 0;
  }

  /**
   * Called at each item start so no value carries over from the previous item. remoteReportId is
   * not reset here because startElement sets it right after.
   */
  private void resetItem() {
    this.message = "";
    this.url = "";
    this.latitude = "";
    this.longitude = "";
    this.city = "";
    this.cityId = 0;
    this.location = "";
    this.modifiedText = "";
    this.createdDt = "";
    this.occurredDt = "";
    this.pictureUrl = "";
    this.area = "";
    this.areaId = 0;
    this.reportTypeId = 0;
    this.reportType = "";
  }

  /**
   * Example: 3 new and 0 updated gives the count 3, followed by the new-reports text and a
   * newline. The updated line appears only when updatedCount is above zero.
   */
  public String getSummary() {
    String summary = this.newCount + " " + this.context.getString(R.string.new_reports_added) + "\n";
    if (this.updatedCount > 0) {
      summary += this.updatedCount + " " + this.context.getString(R.string.reports_updated);
    }
    return summary;
  }

  /**
   * True only when the query returns a cursor with a row that moveToFirst reaches. storedModified
   * is cleared first, so a miss never keeps an earlier item's value.
   */
  public boolean isStored(Context context, String url) {
    boolean b = false;
    storedModified = "";
    Cursor c = context.getContentResolver().query(Uri.parse(""+EtizenContentProvider.reportUri), new String[]{"_id", "modified_dt"}, "url = ?", new String[]{url}, null);
    if (c != null) {
      b = c.getCount() > 0;
      if (b) {
        if (c.moveToFirst()) {
          this.storedModified = c.getString(c.getColumnIndexOrThrow("modified_dt"));
          c.close();
        }
        else {
          c.close();
          return false;
        }
      }
      else {
        c.close();
        return b;
      }
    }
    else {
      return b;
    }
    return b;
  }

  public String getHeadline() {
    return this.context.getString(R.string.new_reports_added);
  }

  public void characters(char[] content, int begin, int length) {
    this.textBuffer += new String(content, begin, length);
  }

  public void endElement(String ns, String localName, String tagName) {
    if(tagName.equalsIgnoreCase("item")) {
      String picUrl = "";
      // The picture is kept only when it ends in jpg, gif or png, compared in lower case. Any
      // other value leaves picUrl empty, and no picture columns are written.
      if("".equals(pictureUrl)) {
        picUrl = "";
      }
      else if(pictureUrl.toLowerCase().endsWith("jpg") || pictureUrl.toLowerCase().endsWith("gif") ||  pictureUrl.toLowerCase().endsWith("png")) {
        picUrl = pictureUrl;
      }
      ContentValues insertValues = new ContentValues();

      if (!isStored(this.context, this.url)) {
        if(!picUrl.equals("")) {
          insertValues.put("pic_link", picUrl);

          Uri uri = Uri.parse(picUrl);
          String filename = uri.getLastPathSegment();

          // pic_path points at the URL's last path segment under a folder in external storage;
          // this class only records the path.
          String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.ixvino.android.etizen";
          insertValues.put("pic_path", root  + "/" + filename);
        }

        // Coordinates are stored only when both are present and both are nonzero; text that is not
        // a number makes parseDouble throw.
        if(!this.latitude.equals("") && !this.longitude.equals("")) {
          double lat = Double.parseDouble(this.latitude);
          double lng = Double.parseDouble(this.longitude);
          if(lat != 0 && lng != 0) {
            insertValues.put("latitude", lat);
            insertValues.put("longitude", lng);
          }
        }
        insertValues.put("message", this.message);
        insertValues.put("city", this.city);
        insertValues.put("city_id", this.cityId);
        insertValues.put("location", this.location);
        insertValues.put("area_remote_id", this.areaId);
        insertValues.put("area_id", this.areaId);
        insertValues.put("area", this.area);
        insertValues.put("url", this.url);
        insertValues.put("report_type", this.reportType);
        insertValues.put("occured_dt", this.occurredDt);
        insertValues.put("created_dt", this.createdDt);

        if(this.remoteReportId > 0) {
          insertValues.put("remote_report_id", this.remoteReportId);
        }
        if(this.reportTypeId > 0) {
          insertValues.put("report_type_id", this.reportTypeId);
        }

        // modified_dt records the local time of this write, not the feed's modified value.
        insertValues.put("modified_dt", DateUtils.getCurrentDateString());

        this.context.getContentResolver().insert(EtizenContentProvider.reportUri, insertValues);
        newCount++;
      }
      else if (!this.modifiedText.equals("") && !this.storedModified.equals("")) {
        GregorianCalendar otherDate = DateUtils.parseCalendar(this.storedModified, true);
        if (otherDate != null) {
          // The remote value is read as whole seconds, so the stored time is divided down to
          // seconds. Example: a stored 5,000,000 ms is 5000 s, so a remote 5001 updates the row
          // and 5000 does not.
          long remoteDate = Long.parseLong(this.modifiedText);

          // only update when the remote entry is newer than the stored one
          if (otherDate.getTimeInMillis() / 1000 < remoteDate) {
            insertValues.put("message", this.message);
            if(!this.latitude.equals("") && !this.longitude.equals("")) {
              double lat = Double.parseDouble(this.latitude);
              double lng = Double.parseDouble(this.longitude);
              if(lat != 0 && lng != 0) {
                insertValues.put("latitude", lat);
                insertValues.put("longitude", lng);
              }
            }
            insertValues.put("city", this.city);
            insertValues.put("city_id", this.cityId);
            insertValues.put("report_type_id", this.reportTypeId);
            insertValues.put("report_type", this.reportType);
            insertValues.put("location", this.location);
            insertValues.put("area", this.area);
            insertValues.put("area_id", this.areaId);
            insertValues.put("created_dt", this.createdDt);
            insertValues.put("occured_dt", this.occurredDt);
            insertValues.put("modified_dt", DateUtils.getCurrentDateString());

            // The update leaves url, the picture columns and remote_report_id as they are stored.
            context.getContentResolver().update(EtizenContentProvider.reportUri, insertValues, "url = ?", new String[]{url});
            updatedCount++;
          }
        }
      }

    }
    else if (tagName.equalsIgnoreCase("link")) {
      // The link text is the key that isStored and the update use to find the row.
      this.url = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("message")) {
      this.message = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("latitude")) {
      this.latitude = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("longitude")) {
      this.longitude = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("city")) {
      this.city = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("area")) {
      this.area = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("location")) {
      this.location = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("modified")) {
      this.modifiedText = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("created")) {
      this.createdDt = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("occured")) {
      this.occurredDt = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("picture")) {
      this.pictureUrl = textBuffer;
    }
    else if (tagName.equalsIgnoreCase("category")) {
      this.reportType = textBuffer;
    }
  }

  public void startElement(String nsURI, String localName, String tagName, Attributes attributes) {
    this.textBuffer = "";
    if(tagName.equalsIgnoreCase("item")) {
      resetItem();
      // Both attributes must hold integers; a missing or non-numeric value makes parseInt throw
      // NumberFormatException.
      this.remoteReportId = Integer.parseInt(attributes.getValue("id"));
      this.reportTypeId = Integer.parseInt(attributes.getValue("cat"));
    }
    else if(tagName.equalsIgnoreCase("area")) {
      String id = attributes.getValue("id");
      // An empty id keeps areaId at the value set earlier for this item, which is 0 after
      // resetItem. The attribute itself must be present.
      if(!id.equalsIgnoreCase("")) {
        this.areaId = Integer.parseInt(id);
      }
    }
    else if(tagName.equalsIgnoreCase("city")) {
      String id = attributes.getValue("id");
      if(!id.equalsIgnoreCase("")) {
        this.cityId = Integer.parseInt(id);
      }
    }
  }
}
