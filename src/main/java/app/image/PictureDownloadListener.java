/*
 * Callback a Context implements to learn that an ImageView received its bitmap.
 */
package app.image;

import android.view.View;

public interface PictureDownloadListener {
  public void pictureDownloadComplete(View relatedView);
}
