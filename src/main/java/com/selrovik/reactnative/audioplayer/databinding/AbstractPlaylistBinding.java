/*
 * Declares the playlist layout's views as public final fields that a subclass fills once, after
 * casting the views it has mapped from the layout. The ViewDataBinding base is built first from
 * the binding component, root view and local field count, then the seven arguments are copied in
 * order; passing the two TextViews in swapped order would silently swap titleText and countText.
 */
package com.selrovik.reactnative.audioplayer.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovik.reactnative.audioplayer.react.MediaControls;

/**
 * Holds the playlist views found in the bound layout.
 */
public abstract class AbstractPlaylistBinding extends ViewDataBinding {

    public final ImageView coverImage;
    /**
     * A ConstraintLayout helper that draws nothing; it is held here just like the visible views.
     */
    public final Guideline splitGuideline;
    public final ImageButton closeButton;
    public final RecyclerView playlistView;
    public final MediaControls controls;
    public final TextView titleText;
    public final TextView countText;

    /**
     * Each field is set from one constructor argument, so argument order must match the subclass's
     * casts.
     */
    protected AbstractPlaylistBinding(Object bindingComponent, View root, int localFieldCount,
                                      ImageView coverImage, Guideline splitGuideline, ImageButton closeButton, RecyclerView playlistView, MediaControls controls, TextView titleText, TextView countText) {
        super(bindingComponent, root, localFieldCount);
        this.coverImage = coverImage;
        this.splitGuideline = splitGuideline;
        this.closeButton = closeButton;
        this.playlistView = playlistView;
        this.controls = controls;
        this.titleText = titleText;
        this.countText = countText;
    }
}
