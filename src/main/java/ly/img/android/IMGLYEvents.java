/*
 * Dispatches editor events by finding the event set class registered in $EventAccessorMap.a for an
 * object's class, walking up superclasses until one is found or Object is reached; init leaves the
 * state untouched.
 */
package ly.img.android;

import androidx.annotation.Keep;

import ly.img.android.events.$EventAccessorMap;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class IMGLYEvents extends ImglyEventDispatcher {

    @Keep
    public IMGLYEvents(StateHandler stateHandler) {
        super(stateHandler);
    }

    @Override
    protected Class<?> getEventSetClass(Object object) {
        Class<?> clazz = object.getClass();
        Class<?> resultClass = $EventAccessorMap.a.get(clazz);

        // Walk up the class hierarchy until an event set class is registered
        while (resultClass == null) {
            clazz = clazz.getSuperclass();
            resultClass = $EventAccessorMap.a.get(clazz);

            if (clazz == null || clazz == Object.class) {
                break;
            }
        }
        return resultClass;
    }

    @Override
    public void init(SettingsHolderInterface state) {
    }

}
