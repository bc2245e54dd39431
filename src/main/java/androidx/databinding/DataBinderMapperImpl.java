/*
 * Maps a layout id to its binding class. The media controls, player view and playlist layouts each
 * get a new binding over the given view, and any other layout gets null. The lookups by view
 * array, by tag and by BR id answer null or 0 for every input.
 */
package androidx.databinding;

import android.view.View;

import com.selrovik.reactnative.audioplayer.R;

import com.selrovik.reactnative.audioplayer.databinding.ControlsBinding;
import com.selrovik.reactnative.audioplayer.databinding.PlayerBinding;
import com.selrovik.reactnative.audioplayer.databinding.PlaylistBinding;

/**
 * The mapper the data binding compiler generates for an app, which DataBindingUtil loads: it
 * builds the data binding of each audio player layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.media_controls) {
            return new ControlsBinding(bindingComponent, view);
        } else if (layoutId == R.layout.rn_audio_player_view) {
            return new PlayerBinding(bindingComponent, view);
        } else if (layoutId == R.layout.abstract_playlist) {
            return new PlaylistBinding(bindingComponent, view);
        }
        // Callers receive null for a layout this mapper does not know.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
