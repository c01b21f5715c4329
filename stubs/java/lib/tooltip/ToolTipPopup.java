/*
 * Stand-in for the tooltip popup library the app used, which no registry serves. Written from this
 * app's callers, with their set of method names. It shows the given content view in a PopupWindow
 * beside an anchor view, fades it in when shown and out when dismissed, and calls the dismiss
 * listener once the window has closed.
 */
package lib.tooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public class ToolTipPopup {

    public interface DismissListener {
        void onDismiss();
    }

    // Sides of the anchor for setPosition.
    private static final int TOP = 0;
    private static final int BOTTOM = 1;
    private static final int LEFT = 2;

    private final Context context;
    private View contentView;
    private int backgroundColor;
    private View anchorView;
    private int position;
    private int showDuration;
    private float showFromAlpha = 1f;
    private float showToAlpha = 1f;
    private int hideDuration;
    private float hideFromAlpha = 1f;
    private float hideToAlpha = 1f;
    private boolean dismissOnOutsideTouch;
    private boolean outsideTouchable = true;
    private DismissListener dismissListener;
    private FadingWindow window;
    private boolean hiding;

    public ToolTipPopup(Context context) {
        this.context = context;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    // The colour drawn behind the content; 0 draws nothing, so only the content shows.
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    // The side of the anchor: 0 above, 1 below, 2 left, 3 right. The content is centred on the anchor
    // along the other axis.
    public void setPosition(int position) {
        this.position = position;
    }

    public void setShowAnimation(int duration, float fromAlpha, float toAlpha) {
        this.showDuration = duration;
        this.showFromAlpha = fromAlpha;
        this.showToAlpha = toAlpha;
    }

    public void setHideAnimation(int duration, float fromAlpha, float toAlpha) {
        this.hideDuration = duration;
        this.hideFromAlpha = fromAlpha;
        this.hideToAlpha = toAlpha;
    }

    // true: a touch outside the popup closes it.
    public void setDismissOnOutsideTouch(boolean dismiss) {
        this.dismissOnOutsideTouch = dismiss;
    }

    // false: while the popup shows, a touch outside it does not reach the screen underneath.
    public void setOutsideTouchable(boolean touchable) {
        this.outsideTouchable = touchable;
    }

    public void setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void show() {
        if (window != null || anchorView.getWindowToken() == null) {
            return;
        }
        View root = anchorView.getRootView();
        contentView.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        int[] anchor = new int[2];
        anchorView.getLocationOnScreen(anchor);
        int x;
        int y;
        if (position == TOP || position == BOTTOM) {
            x = anchor[0] + (anchorView.getWidth() - width) / 2;
            y = position == TOP ? anchor[1] - height : anchor[1] + anchorView.getHeight();
        } else {
            x = position == LEFT ? anchor[0] - width : anchor[0] + anchorView.getWidth();
            y = anchor[1] + (anchorView.getHeight() - height) / 2;
        }
        window = new FadingWindow(width, height);
        window.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        contentView.setAlpha(showFromAlpha);
        contentView.animate().alpha(showToAlpha).setDuration(showDuration);
    }

    // Safe to call at any time: does nothing when the popup is not showing or already closing.
    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    // A PopupWindow whose every dismissal (dismiss(), outside touch, back key) fades the content out
    // first.
    private class FadingWindow extends PopupWindow {

        FadingWindow(int width, int height) {
            super(contentView, width, height, dismissOnOutsideTouch && !outsideTouchable);
            setBackgroundDrawable(new ColorDrawable(backgroundColor));
            setOutsideTouchable(dismissOnOutsideTouch);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    window = null;
                    hiding = false;
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            });
        }

        @Override
        public void dismiss() {
            if (hiding || !isShowing()) {
                return;
            }
            hiding = true;
            contentView.animate().cancel();
            contentView.setAlpha(hideFromAlpha);
            contentView.animate().alpha(hideToAlpha).setDuration(hideDuration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    FadingWindow.super.dismiss();
                }
            });
        }
    }
}
