/*
 * Adds even gaps between the cells of a grid RecyclerView by filling each item's offset rectangle
 * in getItemOffsets. The item's column is worked out from its adapter position and spanCount. The
 * left and right insets are then split so that every gap between columns equals spacing.
 * includeEdge decides whether the outer edges of the grid also get the spacing.
 */
package app.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

//=======================================================================
// RecyclerView 간격 설정을 위한 Class
//=======================================================================
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public int spanCount;
    public int spacing;
    public boolean includeEdge;

    //=================================================================
    // RecyclerView 간격 설정을 위한 생성자
    // param) int spanCount - 열의 개수
    // param) int spacing - 간격
    // param) boolean includeEdge - 간격 설정 유무
    //=================================================================
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    //=========================================================
    // 아이템의 오프셋을 조정함
    // param) Rect outRect - 오프셋을 조정하기 위한 사각형 객체
    // param) View view - RecyclerView의 View 객체
    // param) RecyclerView parent - RecyclerView의 객체
    // param) RecyclerView.State state - 현재 상태
    //=========================================================
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); 	// 아이템의 위치
        // Row-major layout is assumed: with spanCount 3, positions 0, 1, 2 are columns 0, 1, 2 and
        // position 3 wraps back to column 0.
        int column = position % spanCount; // 가로의 개수로 컬럼 계산

        if (includeEdge) {

            // Integer division shares the edge and gap space across columns. With spanCount 3 and
            // spacing 30, columns 0, 1, 2 get left 30, 20, 10 and right 10, 20, 30. Each inner gap
            // is 10+20 or 20+10, which is 30, the same as both outer edges.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets a top inset; every row gets a bottom inset, so the space
            // between rows is spacing and not double.
            if (position < spanCount) { // top edge // 위 제일 첫번째 줄만 띄어짐
                outRect.top = spacing; // 위쪽에 간격 설정
            }
            outRect.bottom = spacing; // 아래쪽에 간격 설정 // item bottom

        } else {

            // Without edges the outer sides are 0. With spanCount 3 and spacing 30, lefts are 0,
            // 10, 20 and rights are 20, 10, 0, so each inner gap is still 30.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Rows after the first take the row gap as top inset, so the first row stays flush
            // with the top.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
