/*
 * Binds the playlist layout, rooted in a LinearLayout, to the fields of AbstractPlaylistBinding,
 * with no data variables. mapBindings walks the tree into eight slots by the static id map; the
 * private constructor casts seven of them into the parent and keeps slot 0 as its own root. A
 * dirty flag is the only state, set by invalidateAll and cleared by executeBindings.
 */
package com.selrovik.reactnative.audioplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrovik.reactnative.audioplayer.R;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovik.reactnative.audioplayer.react.MediaControls;

public class PlaylistBinding extends AbstractPlaylistBinding {

    /**
     * Maps view ids to slots in the bindings array. Slot 0 is the LinearLayout root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.actionButton, 1);
        sViewsWithIds.put(R.id.artworkImage, 2);
        sViewsWithIds.put(R.id.secondaryText, 3);
        sViewsWithIds.put(R.id.primaryText, 4);
        // Slots 5 to 7 do not line up with PlayerBinding even where numbers match; for example,
        // slot 5 is a Guideline here but progressLayout there.
        sViewsWithIds.put(R.id.splitGuideline, 5);
        sViewsWithIds.put(R.id.playlistView, 6);
        sViewsWithIds.put(R.id.mediaControls, 7);
    }

    private long mDirtyFlags = -1L;

    private final LinearLayout mRootLayout;

    public PlaylistBinding(DataBindingComponent bindingComponent, View root) {
        // Eight slots: the root plus seven mapped views.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    private PlaylistBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The same ids as PlayerBinding map to different fields here. actionButton (1) becomes
        // closeButton, artworkImage (2) becomes coverImage, primaryText (4) becomes titleText and
        // secondaryText (3) becomes countText.
        super(bindingComponent, root, 0
                , (ImageView) bindings[2]
                , (Guideline) bindings[5]
                , (ImageButton) bindings[1]
                , (RecyclerView) bindings[6]
                , (MediaControls) bindings[7]
                , (TextView) bindings[4]
                , (TextView) bindings[3]
        );
        this.mRootLayout = (LinearLayout) bindings[0];
        // The root tag is reset before setRootTag ties the root view to this binding, and
        // invalidateAll then schedules the first pass.
        this.mRootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Only clears the flags, since no expressions exist; after this, hasPendingBindings returns
     * false.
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

    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * Always false: there are no observable fields, and the count passed up is 0.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Returns false for every id because the layout declares no variables.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

}
