// Stand-in for the editor SDK's Transformation: a Matrix with rect helpers. Not pooled here.
package ly.img.android.pesdk.backend.model.chunk;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class Transformation extends Matrix implements Recyclable {
    /** Blends the matrix values of two transformations. */
    public static final TypeEvaluator<Transformation> EVALUATOR = (fraction, start, end) -> {
        float[] a = new float[9];
        float[] b = new float[9];
        start.getValues(a);
        end.getValues(b);
        for (int i = 0; i < 9; i++) a[i] += (b[i] - a[i]) * fraction;
        Transformation result = new Transformation();
        result.setValues(a);
        return result;
    };

    public static Transformation obtain() {
        return new Transformation();
    }

    public static Transformation obtain(Matrix source) {
        Transformation result = new Transformation();
        if (source != null) result.set(source);
        return result;
    }

    public static Transformation obtainIn(RecyclerMark mark) {
        return mark.keep(obtain());
    }

    public static Transformation permanent() {
        return new Transformation();
    }

    public Transformation obtainInverted() {
        Transformation result = new Transformation();
        invert(result);
        return result;
    }

    /** How much a length grows when mapped. */
    public float getScale() {
        return mapRadius(1f);
    }

    public Transformation obtainInvertedIn(RecyclerMark mark) {
        return mark.keep(obtainInverted());
    }

    /** Scale and rotation around the source point, which lands on the destination point. */
    public void setTo(float scale, float rotation, boolean flip, float[] source, float[] destination) {
        reset();
        postTranslate(-source[0], -source[1]);
        if (flip) postScale(-1, 1);
        postRotate(rotation);
        postScale(scale, scale);
        postTranslate(destination[0], destination[1]);
    }

    public Transformation setToCordsMapping(float[] source, float[] destination) {
        setPolyToPoly(source, 0, destination, 0, source.length / 2);
        return this;
    }

    public MultiRect mapRect(MultiRect rect) {
        super.mapRect(rect);
        return rect;
    }

    /** Maps the rect, then fits it (keeping its aspect and centre) inside the limits, if asked to. */
    public void mapRectInside(MultiRect rect, Rect limits, boolean fit) {
        super.mapRect(rect);
        if (fit) rect.setLimits(limits);
    }

    /** Maps the rect's centre and scales its size, leaving out any rotation. */
    public void mapRectWithoutRotation(RectF rect, boolean inverted) {
        float[] center = {rect.centerX(), rect.centerY()};
        mapPoints(center);
        float scale = mapRadius(1f);
        float w = rect.width() * scale / 2;
        float h = rect.height() * scale / 2;
        rect.set(center[0] - w, center[1] - h, center[0] + w, center[1] + h);
    }

}
