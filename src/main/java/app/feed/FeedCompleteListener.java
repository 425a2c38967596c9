/*
 * Callback a Context can implement to learn that a feed load finished.
 */
package app.feed;

public interface FeedCompleteListener {
  public void onFinished();
}
