// Stand-in for the editor SDK's render request, as an operation reads it.
package ly.img.android.pesdk.backend.operator.rox.models;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

public interface Requested {
    int getWidth();

    int getHeight();

    MultiRect getRegion();

    Transformation getTransformation();

    boolean isPreviewMode();

    float getSourceSample();
}
