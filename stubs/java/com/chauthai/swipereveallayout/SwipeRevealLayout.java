/*
 * Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout, which no registry serves. Written
 * from this app's callers. The layout holds exactly two children: first the actions to reveal, which
 * sit at the right-hand edge, then the main row on top of them. A horizontal drag slides the main
 * row to the left to uncover the actions. On release the row settles open (after a fling to the left
 * or when dragged past half-way) or closed. Taps and vertical list scrolling reach the children and
 * the list as before. The listener hears onOpened or onClosed when the row comes to rest in a new
 * state. The call is posted, so open() and close() never call it themselves. Layout params have no
 * margins.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

public class SwipeRevealLayout extends ViewGroup {

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ViewDragHelper dragHelper;
    private final int touchSlop;
    private SwipeListener listener;
    // open: the state the row is in or moving to; reportedOpen: the last state told to the listener.
    private boolean open;
    private boolean reportedOpen;
    private boolean laidOut;
    private boolean reportPending;
    private float downX;
    private float downY;

    // Moves an animated open, close or release on by one frame.
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                postOnAnimation(this);
            }
        }
    };

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            reportPending = false;
            if (dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE || open == reportedOpen) {
                return;
            }
            reportedOpen = open;
            if (listener != null) {
                if (open) {
                    listener.onOpened(SwipeRevealLayout.this);
                } else {
                    listener.onClosed(SwipeRevealLayout.this);
                }
            }
        }
    };

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * attrs is only passed to ViewGroup here, so layout attributes such as dragEdge and mode are
     * ignored in this stub, unlike the library, which reads them in this constructor.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void open(boolean animation) {
        moveTo(true, animation);
    }

    public void close(boolean animation) {
        moveTo(false, animation);
    }

    private void moveTo(boolean toOpen, boolean animation) {
        open = toOpen;
        removeCallbacks(settle);
        if (animation && laidOut && isAttachedToWindow()
                && dragHelper.smoothSlideViewTo(getChildAt(1), targetLeft(), getChildAt(1).getTop())) {
            postOnAnimation(settle);
        } else {
            jump();
        }
    }

    // Puts the main row where the current state wants it at once. Before the first layout, onLayout
    // does that.
    private void jump() {
        dragHelper.abort();
        if (laidOut) {
            getChildAt(1).offsetLeftAndRight(targetLeft() - getChildAt(1).getLeft());
        }
        stateReached();
    }

    private int targetLeft() {
        return getPaddingLeft() - (open ? getChildAt(0).getWidth() : 0);
    }

    // Reports the state once the current call has returned, and only if it has changed since the last
    // report.
    private void stateReached() {
        if (!reportPending) {
            reportPending = true;
            handler.post(report);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        width = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        height = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // A child that matches the parent takes the final size (e.g. the actions take the row's height).
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            if (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT) {
                int w = lp.width == LayoutParams.MATCH_PARENT ? width - getPaddingLeft() - getPaddingRight() : child.getMeasuredWidth();
                int h = lp.height == LayoutParams.MATCH_PARENT ? height - getPaddingTop() - getPaddingBottom() : child.getMeasuredHeight();
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View actions = getChildAt(0);
        View main = getChildAt(1);
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        actions.layout(right - actions.getMeasuredWidth(), top, right, top + actions.getMeasuredHeight());
        // A drag or settle in progress keeps its place; otherwise the row shows its state.
        int left = dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE ? targetLeft() : main.getLeft();
        main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        laidOut = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(settle);
        jump();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return watch(ev);
    }

    // Reached by a drag taken over in onInterceptTouchEvent, or by a touch that no child took.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && watch(ev)) {
            dragHelper.processTouchEvent(ev);
        }
        return true;
    }

    // Follows a touch and starts dragging the main row once the touch has moved sideways past the
    // touch slop. Taps and vertical moves are left to the children and to the list. Returns true
    // while dragging.
    private boolean watch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Records the touch; it also catches the main row if it is settling under the finger.
                dragHelper.shouldInterceptTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragHelper.captureChildView(getChildAt(1), ev.getPointerId(0));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING) {
                    dragHelper.cancel();
                }
                break;
            default:
                break;
        }
        return dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getChildAt(1);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getChildAt(0).getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(getPaddingLeft() - getChildAt(0).getWidth(), Math.min(getPaddingLeft(), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int range = getChildAt(0).getWidth();
            if (listener != null && range > 0 && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                listener.onSlide(SwipeRevealLayout.this, (getPaddingLeft() - left) / (float) range);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int shown = getPaddingLeft() - releasedChild.getLeft();
            open = xvel < 0 || (xvel == 0 && shown > getChildAt(0).getWidth() / 2);
            if (dragHelper.settleCapturedViewAt(targetLeft(), releasedChild.getTop())) {
                postOnAnimation(settle);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                stateReached();
            }
        }
    }
}
