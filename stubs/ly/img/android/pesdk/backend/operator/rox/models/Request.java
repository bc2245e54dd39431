// Stand-in for the editor SDK's render request: a region of the image, at a sampling, for preview or export.
package ly.img.android.pesdk.backend.operator.rox.models;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Recyclable;
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

public class Request implements Requested, RequestI, Recyclable {
    private MultiRect region = MultiRect.obtain();
    private Transformation transformation = Transformation.obtain();
    private boolean previewMode = true;
    private float sourceSampling = 1f;
    public static Request obtain() {
        return new Request();
    }

    public static Request obtainIn(RecyclerMark mark) {
        return mark.keep(obtain());
    }

    /** A request for the source of the given one: the same region, mode and sampling. */
    public static Request generateSourceRequest(Requested requested) {
        Request request = obtain();
        request.region.set(requested.getRegion());
        request.transformation.set(requested.getTransformation());
        request.previewMode = requested.isPreviewMode();
        request.sourceSampling = requested.getSourceSample();
        return request;
    }

    @Override
    public int getWidth() {
        return Math.max(1, Math.round(region.width() / sourceSampling));
    }

    @Override
    public int getHeight() {
        return Math.max(1, Math.round(region.height() / sourceSampling));
    }

    @Override
    public MultiRect getRegion() {
        return region;
    }

    public Request setRegion(MultiRect region) {
        this.region.set(region);
        return this;
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation.set(transformation);
    }

    @Override
    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setIsPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    public float getSourceSample() {
        return sourceSampling;
    }

    public float getSourceSampling() {
        return sourceSampling;
    }

    public Request setSourceSampling(float sourceSampling) {
        this.sourceSampling = sourceSampling;
        return this;
    }

}
