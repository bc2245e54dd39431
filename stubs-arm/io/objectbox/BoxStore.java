// Stand-in for ObjectBox's store on Arm, where no served package has its native library: boxes kept in memory, one store per directory.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxStore {
    private static final Map<String, BoxStore> openStores = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    private BoxStore(List<EntityInfo<?>> entities) {
        for (EntityInfo<?> info : entities) {
            boxes.put(info.getEntityClass(), new Box<>(this, info));
        }
    }

    /** The same directory gives the same store, as the files on disk would. */
    static synchronized BoxStore open(Object androidContext, List<EntityInfo<?>> entities) {
        return openStores.computeIfAbsent(directory(androidContext), dir -> new BoxStore(entities));
    }

    private static String directory(Object androidContext) {
        File files = androidContext instanceof Context ? ((Context) androidContext).getFilesDir() : new File(".");
        return new File(new File(files, "objectbox"), "objectbox").getAbsolutePath();
    }

    public static synchronized boolean deleteAllFiles(Object androidContext, String customDbNameOrNull) {
        return openStores.remove(directory(androidContext)) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        return box;
    }

    /** Transactions run one at a time. */
    public synchronized void runInTx(Runnable runnable) {
        runnable.run();
    }
}
