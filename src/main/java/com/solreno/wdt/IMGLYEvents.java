/*
 * Dispatches image-editor events by finding the event set class registered in EventAccessorMap for
 * each object, falling back through superclasses when the object's own class has none. The init
 * step constructs a fixed run of package INIT classes with the shared settings state, one for each
 * editor UI, asset or backend package listed.
 */
package com.solreno.wdt;

import androidx.annotation.Keep;

import com.solreno.wdt.events.EventAccessorMap;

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
        // The exact runtime class is looked up first, so a registered subclass wins over any
        // registered ancestor.
        Class<?> clazz = object.getClass();
        Class<?> resultClass = EventAccessorMap.eventSetClasses.get(clazz);

        // Walk up the class hierarchy until an event set class is registered
        while (resultClass == null) {
            clazz = clazz.getSuperclass();
            resultClass = EventAccessorMap.eventSetClasses.get(clazz);

            // The check comes after the lookup, so Object itself is still looked up once before
            // the walk stops; the result is then Object's entry, or null if Object is
            // unregistered. Example: for C extends B where only B is registered, the first loop
            // pass finds B's event set and the loop ends.
            if (clazz == null || clazz == Object.class) {
                break;
            }
        }
        return resultClass;
    }

    @Override
    public void init(SettingsHolderInterface state) {
        // Each INIT is constructed only for its effect on the passed state; the instances are not
        // kept.
        new ly.img.android.pesdk.ui.adjustment.INIT(state);
        new ly.img.android.pesdk.backend.text_design.INIT(state);
        new ly.img.android.pesdk.assets.sticker.emoticons.INIT(state);
        new ly.img.android.pesdk.assets.filter.basic.INIT(state);
        new ly.img.android.pesdk.ui.filter.INIT(state);
        new ly.img.android.pesdk.ui.text.INIT(state);
        new ly.img.android.pesdk.assets.font.smart_sticker.INIT(state);
        new ly.img.android.pesdk.assets.frame.basic.INIT(state);
        new ly.img.android.pesdk.ui.transform.INIT(state);
        new ly.img.android.pesdk.ui.frame.INIT(state);
        new ly.img.android.pesdk.ui.brush.INIT(state);
        new ly.img.android.pesdk.assets.font.text_design.INIT(state);
        new ly.img.android.pesdk.assets.font.shared.INIT(state);
        new ly.img.android.pesdk.ui.overlay.INIT(state);
        new ly.img.android.pesdk.ui.text_design.INIT(state);
        new ly.img.android.pesdk.backend.frame.INIT(state);
        new ly.img.android.pesdk.assets.font.basic.INIT(state);
        new ly.img.android.pesdk.assets.overlay.basic.INIT(state);
        new ly.img.android.pesdk.ui.sticker.INIT(state);
        new ly.img.android.pesdk.backend.overlay.INIT(state);
        new ly.img.android.pesdk.ui.all.INIT(state);
        new ly.img.android.pesdk.ui.focus.INIT(state);
        new ly.img.android.pesdk.ui.INIT(state);
        new ly.img.android.pesdk.assets.sticker.shapes.INIT(state);
        new ly.img.android.pesdk.ui.photo_main.INIT(state);
    }

}
