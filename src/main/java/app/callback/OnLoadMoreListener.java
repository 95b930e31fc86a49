/*
 * Paging callback; position is the index of the last bound row.
 */
package app.callback;

public interface OnLoadMoreListener {

    void onLoadMore(int position);
}
