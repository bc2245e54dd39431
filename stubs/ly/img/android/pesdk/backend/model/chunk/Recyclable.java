// Stand-in for the editor SDK's recyclable chain. Nothing is pooled here, so recycling has nothing to do.
package ly.img.android.pesdk.backend.model.chunk;

public interface Recyclable {
    default Recyclable getAlsoRecyclable() {
        return null;
    }

    default void setAlsoRecyclable(Recyclable recyclable) {
    }

    default void recycle() {
    }
}
