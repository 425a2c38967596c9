/*
 * Downloads each given feed URL on a background thread and passes the stream to RssParser.parse
 * with one shared BaseFeedHandler, which gathers results across all the feeds. After each feed,
 * progress goes to an optional ProgressBar and to an ongoing notification. When the task ends it
 * shows the handler's summary as a toast and posts a result notification with id 2 if anything was
 * added or updated. It then calls onFinished on a Context that implements FeedCompleteListener.
 */
package app.feed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FeedLoadTask extends AsyncTask<String, Integer, Void> {

  /**
   * Charset names indexed by feed position. When the array is empty, every feed is read without
   * recoding; when it is not empty, it needs an entry for each URL index.
   */
  protected String[] charsets = new String[] { };
  protected String loadingTitle = "", loadingMessage = "";
  protected int errorResId = 0;
  protected BaseFeedHandler handler;
  protected Context context;
  NotificationManager notificationManager;
  protected ProgressBar progressBar;
  private Class targetActivity;
  private int iconResId;

  public FeedLoadTask(Context ctx, BaseFeedHandler handler, Class targetActivity, int iconResId) {
    this.context = ctx;
    this.handler = handler;
    this.targetActivity = targetActivity;
    this.iconResId = iconResId;
    this.notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Builds a notification from the handler's headline and summary that opens targetActivity when
   * tapped and is removed by FLAG_AUTO_CANCEL after the tap; posting again with the same id
   * replaces the earlier notification.
   */
  private void showResultNotification(BaseFeedHandler handler, int notificationId) {
    // issue notification
    Intent i = new Intent(this.context, targetActivity);
    PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, i, 0);

    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(this.context);
    mBuilder.setContentTitle(handler.getHeadline());
    mBuilder.setContentText(handler.getSummary());
    mBuilder.setSmallIcon(this.iconResId);
    mBuilder.setContentIntent(contentIntent);
    NotificationManager mNotificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = mBuilder.build();
    n.flags |= Notification.FLAG_AUTO_CANCEL;
    mNotificationManager.notify(notificationId, n);
  }

  /**
   * Reads the whole response as text, decoding with charsets[channelIndex], or with UTF-8 when
   * that entry is empty. readLine drops line breaks, so lines are joined directly. Any failure is
   * logged, and whatever was read so far is returned, possibly an empty string.
   */
  protected String fetchXmlText(String url, int channelIndex) {
    StringBuffer buf = new StringBuffer("");
    try {
      InputStream istream = AppUtils.openUrlStream(url);
      String charset = this.charsets[channelIndex];
      Log.v(getClass().getName(), "Reading XML input stream with charset " + charset);
      BufferedReader r;
      if(!charset.equals("")) {
        r = new BufferedReader(new InputStreamReader(istream, java.nio.charset.Charset.forName(charset)));
      }
      else {
        r = new BufferedReader(new InputStreamReader(istream, java.nio.charset.Charset.forName("UTF-8")));
      }

      String line = null;

      while ((line = r.readLine()) != null) {
        buf.append(line);
      }
      istream.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.e(FeedLoadTask.class.getName(), "Error while retrieving RSS", e);
    }
    return buf.toString();
  }

  @Override
  protected Void doInBackground(String... feedUrls) {
    int channelIndex = 0;
    int count = feedUrls.length;
    // Posts the result notification with id 1 before any feed is read; progress updates later
    // reuse id 1 and remove it once every feed is read.
    showResultNotification(this.handler, 1);
    for (String url : feedUrls) {
      InputStream istream = null;
      // Cancellation is only noticed between feeds; a feed that is being parsed is finished first.
      if(Thread.currentThread().isInterrupted()) {
        Log.v(FeedLoadTask.class.getName(), "Cancelling XML task");
        break;
      }
      Log.v(FeedLoadTask.class.getName(), "Getting XML from URL " + url);
      this.handler.setCurrentUrl(this.loadingTitle, url, this.loadingMessage, this.errorResId);
      // A null stream from a failed open skips parsing but still advances the index and the
      // progress.
      istream = openXmlStream(url, channelIndex);
      String charset = "";
      // ISO-8859-1 feeds are read again as text and encoded in that charset, replacing the stream
      // opened above, which is closed first.
      if(charsets != null && charsets.length > 0) {
        charset = charsets[channelIndex];
        if(charset != null && charset.equalsIgnoreCase( "iso-8859-1")) {
          try {
            if(istream != null) istream.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
          Log.v(FeedLoadTask.class.getName(), "Getting XML from URL " + url);
          this.handler.setCurrentUrl(this.loadingTitle, url, this.loadingMessage, this.errorResId);
          String xmlStr = fetchXmlText(url, channelIndex);
          istream = new ByteArrayInputStream(xmlStr.getBytes(java.nio.charset.Charset.forName(charset)));
        }
      }
      if (istream != null) {
        Log.v(FeedLoadTask.class.getName(), "Now parsing XML stream");
        RssParser.parse(istream, this.handler);
        Log.v(FeedLoadTask.class.getName(), "Finished parsing XML stream");
        try {
          istream.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      // Example: with 4 URLs, progress is published as 1/4, 2/4, 3/4 and 4/4.
      channelIndex++;
      publishProgress(channelIndex, count);
    }
    return null;
  }

  protected void cancelNotification(int notificationId) {
    if(notificationManager != null) {
      notificationManager.cancel(notificationId);
    }
  }

  protected void postNotification(int titleResId, Notification notification) {
    if(notificationManager != null) {
      notificationManager.notify(titleResId, notification);
    }
  }

  /**
   * Runs on the UI thread after doInBackground, when the handler's counters hold the totals over
   * all feeds.
   */
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (handler instanceof BaseFeedHandler) {
      BaseFeedHandler rssParser = (BaseFeedHandler)handler;
      Toast.makeText(this.context, rssParser.getSummary(), Toast.LENGTH_LONG).show();
      if (rssParser.newCount > 0 || rssParser.updatedCount > 0) {
        showResultNotification(this.handler, 2);
      }
      if(progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      if (context instanceof FeedCompleteListener) {
        ((FeedCompleteListener)this.context).onFinished();
      }
    }
  }

  protected void onProgressUpdate(Integer... progress) {
    Intent i = new Intent(context, targetActivity);
    // Example: 1 of 4 gives 25.0. At 4 of 4 the ratio is exactly 1.0, so percent is exactly 100.0
    // and the check below cancels notification 1.
    double percent = ((double)progress[0] * 1.0/(double)progress[1]) * 100.0;
    if(progressBar != null) {
      progressBar.setProgress(new Double(percent).intValue());
    }
    PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, i, 0 );
    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(context);
    mBuilder.setContentTitle(handler.getFooterText());
    mBuilder.setContentText(handler.getTitleText());
    mBuilder.setSmallIcon(iconResId);
    mBuilder.setContentIntent(contentIntent);
    mBuilder.setProgress(100, (int)percent, false);
    // This replaces the text set above, showing the title plus the done/total count.
    mBuilder.setContentText(handler.getTitleText() + " " + progress[0] + "/" + progress[1]);
    postNotification(1, mBuilder.build());
    if(percent == 100.0) {
      cancelNotification(1);
    }
  }

  /**
   * Returns null instead of throwing when the URL cannot be opened; the caller checks for null.
   */
  protected InputStream openXmlStream(String url, int channelIndex) {
    InputStream istream = null;
    try {
      istream = AppUtils.openUrlStream(url);
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.e(FeedLoadTask.class.getName(), "Error while retrieving RSS", e);
    }
    return istream;
  }

  /**
   * Shows the bar before work starts. progressBar is not set in this class, so it stays null
   * unless assigned elsewhere, and each use checks for null.
   */
  protected void onPreExecute() {
    if(progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
  }

}
