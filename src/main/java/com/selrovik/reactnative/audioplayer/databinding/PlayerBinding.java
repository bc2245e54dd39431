/*
 * Binds the player layout, a LinearLayout holding an image, a button, text views, a seek bar, an
 * inner ConstraintLayout and a MediaControls view, with no data variables. mapBindings fills ten
 * slots from the static id map, and the private constructor casts nine of them into the parent in
 * argument order. A dirty flag is the only state, set by invalidateAll and cleared by
 * executeBindings.
 */
package com.selrovik.reactnative.audioplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrovik.reactnative.audioplayer.R;
import com.selrovik.reactnative.audioplayer.react.MediaControls;

public class PlayerBinding extends AbstractPlayerBinding {

    /**
     * Maps view ids to slots in the bindings array. Slot 0 is the outer LinearLayout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // actionButton, artworkImage, primaryText and secondaryText also appear in PlaylistBinding
        // with the same slot numbers but go to other field names there.
        sViewsWithIds.put(R.id.actionButton, 1);
        sViewsWithIds.put(R.id.artworkImage, 2);
        sViewsWithIds.put(R.id.secondaryText, 3);
        sViewsWithIds.put(R.id.primaryText, 4);
        // Slot 5 is cast to ConstraintLayout, so a different view type for progressLayout in the
        // layout would throw ClassCastException in the constructor.
        sViewsWithIds.put(R.id.progressLayout, 5);
        sViewsWithIds.put(R.id.seekBar, 6);
        sViewsWithIds.put(R.id.durationText, 7);
        sViewsWithIds.put(R.id.titleText, 8);
        sViewsWithIds.put(R.id.mediaControls, 9);
    }

    private long mDirtyFlags = -1L;

    private final LinearLayout mRootLayout2;

    public PlayerBinding(DataBindingComponent bindingComponent, View root) {
        // Ten slots: the root plus nine mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private PlayerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts must follow the static map. artworkImage (2) becomes albumArt, actionButton (1)
        // becomes playButton, and progressLayout (5) becomes rootLayout. primaryText (4) becomes
        // currentTimeText and secondaryText (3) becomes totalTimeText.
        super(bindingComponent, root, 0
                , (ImageView) bindings[2]
                , (ImageButton) bindings[1]
                , (TextView) bindings[8]
                , (MediaControls) bindings[9]
                , (TextView) bindings[7]
                , (SeekBar) bindings[6]
                , (ConstraintLayout) bindings[5]
                , (TextView) bindings[4]
                , (TextView) bindings[3]
        );
        // The outer root is kept separately from the inherited rootLayout field.
        this.mRootLayout2 = (LinearLayout) bindings[0];
        this.mRootLayout2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * With nothing to evaluate, the pass only clears the flags; hasPendingBindings returns true
     * while they are nonzero, including the initial -1.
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
     * Marks the state dirty, then asks the base class to schedule executeBindings.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * No observables are registered, since the constructor passes 0 local fields, so a change
     * never triggers a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * No variable ids are declared, so every set is refused with false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
