package com.obtario.tvgo_cht_app.fragment;

/**
 * Posted by setRefreshing. The layout field is read when this runs, and reset must not be null
 * because it is unboxed.
 */
public class RefreshRunnable implements Runnable {
  public final EventFragment fragment;
  public final Boolean reset;

  @Override
  public void run() {
    if (this.reset == true) {
      fragment.swipeRefreshLayout.setRefreshing(true);
    } else {
      fragment.swipeRefreshLayout.setRefreshing(false);
    }
  }

  public RefreshRunnable(EventFragment fragment, Boolean reset) {
    this.fragment = fragment;
    this.reset = reset;
  }
}
