/*
 * Lets the user tap to focus a camera: each touch draws a square around the point, converts it to
 * a Camera.Area in the -1000..1000 space and hands it to the g_2.u() instance, with this view
 * registered as its callback. When a() is called back, the square shifts to green or red, holds,
 * then fades out, driven by animators that call setFocusAlpha and setFocusColor, each of which
 * invalidates to redraw.
 */
package ly.img.android.acs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

public class FocusRectView extends View implements g_2.b_2 {
  private int focusColor;
  private MultiRect focusRect;
  private final Paint focusPaint;
  /**
   * Starts at 0, so nothing is drawn before the first touch; focusAt sets focusRect before raising
   * alpha.
   */
  private float alpha;

  private float density = getResources().getDisplayMetrics().density;
  /**
   * The running focus animation, cancelled before a new one starts or a touch resets the square,
   * so they don't fight over alpha and color.
   */
  private Animator animator = null;

  private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

  public FocusRectView(Context context, AttributeSet attrs) {
    super(context, attrs);
    focusPaint = new Paint();
    focusPaint.setColor(Color.WHITE);
    focusPaint.setStyle(Paint.Style.STROKE);
    focusPaint.setAntiAlias(true);
    focusPaint.setStrokeCap(Paint.Cap.ROUND);
    focusPaint.setStrokeJoin(Paint.Join.ROUND);
    focusPaint.setStyle(Paint.Style.STROKE);
  }

  private void resetFocus(MultiRect rect) {
    if (animator != null) {
      animator.cancel();
    }
    focusRect = rect;
    alpha = 1f;
    focusColor = 0xffffffff;
    invalidate();
  }

  synchronized private void focusAt(MotionEvent event, int width, int height) {
    // A 50dp square; at density 2 that is 100 px, with a 50 px half-size.
    int size = Math.round(density * 50);
    List<Camera.Area> focusAreas = new ArrayList<>();

    MultiRect area = MultiRect.obtain(
            (int) (event.getX() - size / 2),
            (int) (event.getY() - size / 2),
            (int) (event.getX() + size / 2),
            (int) (event.getY() + size / 2)
    );

    // Map view coordinates to the camera's -1000..1000 focus area space
    MultiRect rect = MultiRect.obtain(
            2000 * area.getLeft() / width - 1000,
            2000 * area.getTop() / height - 1000,
            2000 * area.getRight() / width - 1000,
            2000 * area.getBottom() / height - 1000
    );

    // Example: a 100 px square at (540, 960) in a 1080x1920 view gives (490, 910, 590, 1010),
    // mapped to about (-93, -52, 93, 52); the area gets the maximum weight, 1000.
    focusAreas.add(new Camera.Area(rect.obtainRounded(), 1000));

    // A fresh copy is drawn, because area is recycled below.
    resetFocus(MultiRect.obtain(area.getLeft(), area.getTop(), area.getRight(), area.getBottom()));

    g_2 cameraManager = g_2.u();
    if (cameraManager != null) {
      cameraManager.H(this);
      cameraManager.K(focusAreas);
    }

    area.recycle();
    rect.recycle();
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (alpha != 0) {
      // The stroke is 2dp; setAlpha runs after setColor, so it replaces the color's own alpha.
      focusPaint.setStrokeWidth(2 * density);
      focusPaint.setColor(focusColor);
      focusPaint.setAlpha(Math.round(alpha * 255));
      canvas.drawRect(focusRect, focusPaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean wasTouched = super.onTouchEvent(event);
    // Every touch event, whatever its action, refocuses at its point.
    focusAt(event, getMeasuredWidth(), getMeasuredHeight());
    return wasTouched;
  }

  @Override
  public void a(boolean isFocused, g_2 m) {
    if (animator != null) {
      animator.cancel();
    }

    // Show and hide play in sequence: 500 ms to full opacity while the color moves to green if
    // focused or red if not, then, after a 1000 ms delay, a 500 ms fade to 0.
    AnimatorSet animatorSet = new AnimatorSet();
    AnimatorSet animatorShow = new AnimatorSet();

    ValueAnimator colorAnimator = ValueAnimator.ofObject(colorEvaluator, getFocusColor(), isFocused ? Color.GREEN : Color.RED);
    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        setFocusColor((int) animator.getAnimatedValue());
      }
    });

    animatorShow.playTogether(
            ObjectAnimator.ofFloat(this, "focusAlpha", getFocusAlpha(), 1f),
            colorAnimator
    );
    animatorShow.setDuration(500);

    AnimatorSet animatorHide = new AnimatorSet();
    animatorHide.playTogether(
            ObjectAnimator.ofFloat(this, "focusAlpha", getFocusAlpha(), 0f)
    );
    animatorHide.setStartDelay(1000);
    animatorHide.setDuration(500);


    animatorSet.playSequentially(animatorShow, animatorHide);
    this.animator = animatorSet;
    animator.start();
  }

  @Deprecated
  public float getFocusAlpha() {
    return alpha;
  }

  @Deprecated
  public void setFocusAlpha(float v) {
    alpha = v;
    invalidate();
  }

  @Deprecated
  protected void setFocusColor(int color) {
    focusColor = color;
    invalidate();
  }

  protected int getFocusColor() {
    return focusColor;
  }
}
