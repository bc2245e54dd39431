/*
 * Binds the six control buttons of a layout rooted in a ConstraintLayout, with no data variables.
 * The public constructor fills a seven-slot array through mapBindings and the static id map, and
 * the private one casts those slots into the parent's fields. Afterwards only a dirty flag cycles:
 * invalidateAll sets it and requests a rebind, and executeBindings clears it.
 */
package com.selrovik.reactnative.audioplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrovik.reactnative.audioplayer.R;

public class ControlsBinding extends AbstractControlsBinding {

    /**
     * Maps view ids to slots in the bindings array. Slot 0 is the root layout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot numbers do not follow the button names, so each cast in the private constructor
        // must be checked against this table.
        sViewsWithIds.put(R.id.sixthButton, 1);
        sViewsWithIds.put(R.id.fourthButton, 2);
        sViewsWithIds.put(R.id.secondButton, 3);
        sViewsWithIds.put(R.id.firstButton, 4);
        sViewsWithIds.put(R.id.fifthButton, 5);
        sViewsWithIds.put(R.id.thirdButton, 6);
    }

    /**
     * -1 marks all state dirty until the first clear.
     */
    private long mDirtyFlags = -1L;

    private final ConstraintLayout mRootLayout;

    public ControlsBinding(DataBindingComponent bindingComponent, View root) {
        // Seven slots: the root plus six buttons.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private ControlsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts must follow the slot numbers in the static map. For example, firstButton is slot 4
        // and sixthButton is slot 1.
        super(bindingComponent, root, 0
                , (ImageButton) bindings[4]
                , (ImageButton) bindings[3]
                , (ImageButton) bindings[6]
                , (ImageButton) bindings[2]
                , (ImageButton) bindings[5]
                , (ImageButton) bindings[1]
        );
        this.mRootLayout = (ConstraintLayout) bindings[0];
        // The tag is cleared before setRootTag records this binding on the root view, and
        // invalidateAll then schedules the first pass.
        this.mRootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Nothing is bound, so a pass only zeroes the flags, and hasPendingBindings then reports false
     * until invalidateAll runs again.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags == 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any nonzero value counts as pending, so 1 here and the initial -1 behave alike.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * No observable fields are tracked, the local field count passed up being 0, so a change is
     * never reported.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

}
