/*
 * Base data-binding class for a player layout that exposes its views as final fields. These
 * include album art, a play button, title and time text views, a seek bar, a root ConstraintLayout
 * and a MediaControls view.
 */
package com.selrovik.reactnative.audioplayer.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.selrovik.reactnative.audioplayer.react.MediaControls;

public abstract class AbstractPlayerBinding extends ViewDataBinding {

    public final ImageView albumArt;
    public final ImageButton playButton;
    public final TextView titleText;
    /**
     * The custom MediaControls view from the react package, stored like the standard widgets.
     */
    public final MediaControls controls;
    public final TextView durationText;
    public final SeekBar seekBar;
    public final ConstraintLayout rootLayout;
    public final TextView currentTimeText;
    public final TextView totalTimeText;

    /**
     * Passes the first three arguments to ViewDataBinding and assigns each view argument to its
     * same-named field, with no null checks.
     */
    protected AbstractPlayerBinding(Object bindingComponent, View root, int localFieldCount,
                                    ImageView albumArt, ImageButton playButton, TextView titleText, MediaControls controls, TextView durationText, SeekBar seekBar, ConstraintLayout rootLayout, TextView currentTimeText, TextView totalTimeText) {
        super(bindingComponent, root, localFieldCount);
        this.albumArt = albumArt;
        this.playButton = playButton;
        this.titleText = titleText;
        this.controls = controls;
        this.durationText = durationText;
        this.seekBar = seekBar;
        this.rootLayout = rootLayout;
        this.currentTimeText = currentTimeText;
        this.totalTimeText = totalTimeText;
    }
}
