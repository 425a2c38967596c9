/*
 * Downloads an image to filePath on a background thread and decodes it scaled for the given pixel
 * width and height. On the UI thread it then shows the image in the target ImageView. A null
 * bitmap hides the view instead. After a successful show, a Context that implements
 * PictureDownloadListener is told.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;

import java.io.File;

public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

  private String imageUrl;
  private ImageView imageView;
  private int width;
  private int height;
  private Context context;
  private String filePath;

  public ImageDownloadTask(ImageView targetView, Context context, String url, String filePath, int widthPx, int heightPx) {
    this.imageUrl = url;
    this.imageView = targetView;
    this.width = widthPx;
    this.height = heightPx;
    this.context = context;
    this.filePath = filePath;
  }

  @Override
  protected Bitmap doInBackground(Void... voids) {
    Bitmap icon = null;

    Uri uri = Uri.parse(imageUrl);
    String filename = uri.getLastPathSegment();
    String file = context.getCacheDir().getAbsolutePath() + "/" + filename;
    Log.i(ImageDownloadTask.class.getName(), "Trying to download image: " + imageUrl);

    AppUtils.downloadFile(context, imageUrl, filePath);

    // When no file exists at filePath, icon stays null and onPostExecute hides the view.
    if (new File(filePath).exists()) {
      icon = AppUtils.decodeSampledBitmap(filePath, width, height);
    }
    return icon;
  }

  @Override
  protected void onPostExecute(Bitmap bmp) {
    super.onPostExecute(bmp);
    // The listener is called only after the bitmap is set and the view is made visible.
    if (bmp != null) {
      Log.v(ImageDownloadTask.class.getName(), "Successfully downloaded bitmap for image " + imageUrl);
      imageView.setImageBitmap(bmp);
      imageView.setVisibility(View.VISIBLE);
      if (context instanceof PictureDownloadListener) {
        ((PictureDownloadListener)context).pictureDownloadComplete(imageView);
      }
    }  else {
      Log.w(ImageDownloadTask.class.getName(), "Failed to download and bitmap for image " + imageUrl + "! Disabling Imageview");
      imageView.setVisibility(View.GONE);
    }
  }
}
