package com.obtario.tvgo_cht_app.fragment;

/**
 * Posted by setRefreshing. The layout field is read when this runs, and refreshing must not be null
 * because it is unboxed.
 */
public class RefreshRunnable implements Runnable {
  public final EventFragment fragment;
  public final Boolean refreshing;

  @Override
  public void run() {
    if (this.refreshing == true) {
      fragment.swipeRefreshLayout.setRefreshing(true);
    } else {
      fragment.swipeRefreshLayout.setRefreshing(false);
    }
  }

  public RefreshRunnable(EventFragment fragment, Boolean refreshing) {
    this.fragment = fragment;
    this.refreshing = refreshing;
  }
}
