// Stand-in for the editor SDK's MultiRect: a RectF with size, centre and limit helpers. Instances are
// not pooled here.
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

public class MultiRect extends RectF implements Recyclable {
    protected MultiRect() {
    }

    public static MultiRect obtain() {
        return new MultiRect();
    }

    public static MultiRect obtainEmpty() {
        return new MultiRect();
    }

    public static MultiRect obtain(RectF rect) {
        MultiRect result = new MultiRect();
        result.set(rect);
        return result;
    }

    public static MultiRect obtain(Rect rect) {
        MultiRect result = new MultiRect();
        result.set(rect);
        return result;
    }

    public static MultiRect obtain(float left, float top, float right, float bottom) {
        MultiRect result = new MultiRect();
        result.set(left, top, right, bottom);
        return result;
    }

    public static MultiRect obtain(int left, int top, int right, int bottom) {
        return obtain((float) left, (float) top, (float) right, (float) bottom);
    }

    public static MultiRect obtainIn(RecyclerMark mark) {
        return mark.keep(obtain());
    }

    public static MultiRect obtainIn(RecyclerMark mark, RectF rect) {
        return mark.keep(obtain(rect));
    }

    public static MultiRect obtainIn(RecyclerMark mark, int left, int top, int right, int bottom) {
        return mark.keep(obtain(left, top, right, bottom));
    }

    public static MultiRect permanent() {
        return new MultiRect();
    }

    public static MultiRect permanent(float left, float top, float right, float bottom) {
        return obtain(left, top, right, bottom);
    }

    /** A rect of the given size, centred in the width x height area (no larger than it: fitted inside). */
    public static MultiRect generateCenteredRect(float width, float height, double areaWidth, double areaHeight) {
        double scale = Math.min(areaWidth / width, areaHeight / height);
        double w = width * scale;
        double h = height * scale;
        return obtain((float) ((areaWidth - w) / 2), (float) ((areaHeight - h) / 2), (float) ((areaWidth + w) / 2), (float) ((areaHeight + h) / 2));
    }

    public static MultiRect generateCenteredRect(double width, double height, double areaWidth, double areaHeight) {
        return generateCenteredRect((float) width, (float) height, areaWidth, areaHeight);
    }

    public static MultiRect generateCenteredRect(float width, float height, int areaWidth, int areaHeight) {
        return generateCenteredRect(width, height, (double) areaWidth, (double) areaHeight);
    }


    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setLeft(float value) {
        left = value;
    }

    public void setTop(float value) {
        top = value;
    }

    public void setRight(float value) {
        right = value;
    }

    public void setBottom(float value) {
        bottom = value;
    }

    public float getWidth() {
        return width();
    }

    public float getHeight() {
        return height();
    }

    public void setWidth(float width) {
        right = left + width;
    }

    public void setHeight(float height) {
        bottom = top + height;
    }

    public MultiRect setCenter(float x, float y) {
        offset(x - centerX(), y - centerY());
        return this;
    }

    /** Resizes around the centre; the third argument, when given, keeps the centre of that rect instead. */
    public MultiRect setSize(float width, float height, RectF center) {
        float x = center != null ? center.centerX() : centerX();
        float y = center != null ? center.centerY() : centerY();
        set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        return this;
    }

    /** Moves the rect, and shrinks it if needed, so that it lies inside the limits. */
    public MultiRect setLimits(Rect limits) {
        if (width() > limits.width()) setSize(limits.width(), height() * limits.width() / width(), null);
        if (height() > limits.height()) setSize(width() * limits.height() / height(), limits.height(), null);
        if (left < limits.left) offset(limits.left - left, 0);
        if (right > limits.right) offset(limits.right - right, 0);
        if (top < limits.top) offset(0, limits.top - top);
        if (bottom > limits.bottom) offset(0, limits.bottom - bottom);
        return this;
    }

    public MultiRect flipVertical() {
        float t = top;
        top = bottom;
        bottom = t;
        return this;
    }

    public MultiRect addMargin(float margin) {
        return addMargin(margin, margin, margin, margin);
    }

    public MultiRect addMargin(float left, float top, float right, float bottom) {
        this.left -= left;
        this.top -= top;
        this.right += right;
        this.bottom += bottom;
        return this;
    }

    public MultiRect scaleSize(float scale) {
        return scaleSize(scale, scale);
    }

    public MultiRect scaleSize(float scaleX, float scaleY) {
        left *= scaleX;
        right *= scaleX;
        top *= scaleY;
        bottom *= scaleY;
        return this;
    }

    public MultiRect scaleCentered(float scale) {
        return setSize(width() * scale, height() * scale, null);
    }

    public MultiRect mapRectWith(Transformation transformation) {
        transformation.mapRect(this);
        return this;
    }

    /** The four corners, clockwise from the top left, as x/y pairs. */
    public float[] getEdges(float[] edges) {
        float[] result = edges != null ? edges : new float[8];
        result[0] = left; result[1] = top; result[2] = right; result[3] = top;
        result[4] = right; result[5] = bottom; result[6] = left; result[7] = bottom;
        return result;
    }

    public Rect obtainRounded() {
        Rect rect = new Rect();
        round(rect);
        return rect;
    }

    public Rect obtainRoundOut() {
        Rect rect = new Rect();
        roundOut(rect);
        return rect;
    }

    /** Grows to whole pixels. */
    public MultiRect roundOut() {
        set((float) Math.floor(left), (float) Math.floor(top), (float) Math.ceil(right), (float) Math.ceil(bottom));
        return this;
    }
}
