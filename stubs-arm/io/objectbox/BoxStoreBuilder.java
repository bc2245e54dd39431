// Stand-in for ObjectBox's store builder on Arm: collects the entity infos and opens the in-memory BoxStore.
package io.objectbox;

import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    private final List<EntityInfo<?>> entities = new ArrayList<>();
    private Object androidContext;

    /** The model's ids matter to the native store only. */
    public BoxStoreBuilder(byte[] model) {
    }

    public BoxStoreBuilder entity(EntityInfo<?> entityInfo) {
        entities.add(entityInfo);
        return this;
    }

    public BoxStoreBuilder androidContext(Object context) {
        androidContext = context;
        return this;
    }

    /** Memory has no file size to cap. */
    public BoxStoreBuilder maxSizeInKByte(long maxSizeInKByte) {
        return this;
    }

    public BoxStore build() {
        return BoxStore.open(androidContext, entities);
    }
}
