// Stand-in for the support library's RecyclerView: a small own ViewGroup (no recycling) that creates and binds a
// view for every adapter item, lays them out in a grid of the layout manager's span count with the item
// decorations' offsets, re-binds when the adapter reports a change, and scrolls vertically on a drag.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public abstract static class Adapter<VH extends ViewHolder> {
        final AdapterDataObservable observable = new AdapterDataObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    public static class AdapterDataObservable extends android.database.Observable<RecyclerView> {
        /** Every attached RecyclerView re-binds. */
        public void notifyChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                // Rebinds synchronously, where the support class only marks the data changed and
                // rebinds on the next layout pass.
                mObservers.get(i).bindAll();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {
        /**
         * Abstract here, where the support class has a default that leaves the offsets at zero, so
         * every subclass must override it.
         */
        public abstract void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state);
    }

    public static class State {
    }

    Adapter adapter;
    LayoutManager layoutManager;
    final List<ItemDecoration> decorations = new ArrayList<>();
    final State state = new State();
    final List<Rect> insets = new ArrayList<>();
    final int touchSlop;
    int contentHeight;
    float downY, lastY;
    boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observable.registerObserver(this);
        }
        bindAll();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /** One child per item, in item order. */
    public int getChildAdapterPosition(View child) {
        return indexOfChild(child);
    }

    void bindAll() {
        // Every change throws away all item views and creates new holders, unlike the support
        // class, which binds only visible items and reuses holders.
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
                adapter.onBindViewHolder(holder, i);
                addView(holder.itemView);
            }
        }
    }

    int spanCount() {
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).spanCount : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int span = spanCount();
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / span;
        insets.clear();
        contentHeight = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; layoutManager != null && i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect inset = new Rect();
            for (ItemDecoration decoration : decorations) {
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, child, this, state);
                inset.left += offsets.left;
                inset.top += offsets.top;
                inset.right += offsets.right;
                inset.bottom += offsets.bottom;
            }
            LayoutParams lp = child.getLayoutParams();
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) lp;
                inset.left += margins.leftMargin;
                inset.top += margins.topMargin;
                inset.right += margins.rightMargin;
                inset.bottom += margins.bottomMargin;
            }
            insets.add(inset);
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), inset.left + inset.right, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), inset.top + inset.bottom, lp.height));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + inset.top + inset.bottom);
            if (i % span == span - 1 || i == getChildCount() - 1) {
                contentHeight += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int span = spanCount();
        int cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / span;
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < insets.size(); i++) {
            View child = getChildAt(i);
            Rect inset = insets.get(i);
            int x = getPaddingLeft() + (i % span) * cellWidth + inset.left;
            child.layout(x, rowTop + inset.top, x + child.getMeasuredWidth(), rowTop + inset.top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + inset.top + inset.bottom);
            if (i % span == span - 1) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
        }
        scrollTo(0, Math.max(0, Math.min(getScrollY(), contentHeight - getHeight())));
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return true;
    }

    boolean drag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollTo(0, Math.max(0, Math.min(getScrollY() + (int) (lastY - ev.getY()), contentHeight - getHeight())));
                }
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            // Scrolling stops on release with no fling, unlike the support class, which keeps
            // scrolling by the release velocity.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }
}
