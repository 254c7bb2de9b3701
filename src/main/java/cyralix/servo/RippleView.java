package cyralix.servo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that acts as one button: a tap anywhere in it plays a short ripple from the touch
 * point, and when the ripple has finished the listener is told.
 */
public class RippleView extends RelativeLayout {

    /** Told once the ripple of a tap has finished. */
    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

    /**
     * Milliseconds.
     */
    private static final int RIPPLE_DURATION = 300;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener onRippleCompleteListener;
    private ValueAnimator rippleAnimator;
    private float rippleX, rippleY;
    private float rippleProgress = 0;

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        onRippleCompleteListener = listener;
    }

    /** The whole view is the button, so the taps are not left to its children. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The children therefore never receive touches, and their own listeners never fire.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lift inside the view's bounds counts. A finger dragged out before lifting gives
        // no ripple and no click.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() <= getWidth()
                && event.getY() >= 0 && event.getY() <= getHeight()) {
            startRipple(event.getX(), event.getY());
            // The click runs at once, while onComplete waits for the ripple to end. A tap during a
            // running ripple still clicks but gives no new onComplete.
            performClick();
        }
        // Returning true claims every event from ACTION_DOWN on, so the ACTION_UP reaches this
        // view.
        return true;
    }

    private void startRipple(float x, float y) {
        // A ripple still playing is not restarted, so one tap gives one onComplete.
        if (rippleAnimator != null && rippleAnimator.isRunning()) {
            return;
        }
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Progress runs from 0 to 1 over RIPPLE_DURATION and drives dispatchDraw.
                rippleProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resetting to 0 stops dispatchDraw from drawing the circle.
                rippleProgress = 0;
                invalidate();
                if (onRippleCompleteListener != null) {
                    onRippleCompleteListener.onComplete(RippleView.this);
                }
            }
        });
        rippleAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first so the ripple shows on top of them.
        super.dispatchDraw(canvas);
        if (rippleProgress > 0) {
            // The circle grows to the farthest corner and fades as it grows.
            float radius = (float) Math.hypot(Math.max(rippleX, getWidth() - rippleX),
                    Math.max(rippleY, getHeight() - rippleY));
            // Alpha falls from 90 to 0, and is 45 halfway. In a 200x100 view tapped at (50, 20),
            // the circle ends at radius hypot(150, 80) = 170.
            ripplePaint.setAlpha((int) (90 * (1 - rippleProgress)));
            canvas.drawCircle(rippleX, rippleY, radius * rippleProgress, ripplePaint);
        }
    }
}
