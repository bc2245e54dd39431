/*
 * Base data-binding class for a controls layout that holds six ImageButton references passed in
 * with the root view.
 */
package com.selrovik.reactnative.audioplayer.databinding;

import android.view.View;
import android.widget.ImageButton;

import androidx.databinding.ViewDataBinding;

public abstract class AbstractControlsBinding extends ViewDataBinding {

    public final ImageButton firstButton;
    public final ImageButton secondButton;
    public final ImageButton thirdButton;
    public final ImageButton fourthButton;
    public final ImageButton fifthButton;
    public final ImageButton sixthButton;

    /**
     * Forwards the binding component, root and local field count to ViewDataBinding and stores
     * each button in its final field without null checks.
     */
    protected AbstractControlsBinding(Object bindingComponent, View root, int localFieldCount,
                                      ImageButton firstButton, ImageButton secondButton, ImageButton thirdButton, ImageButton fourthButton, ImageButton fifthButton, ImageButton sixthButton) {
        super(bindingComponent, root, localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.sixthButton = sixthButton;
    }
}
