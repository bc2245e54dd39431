// Stand-in for the editor SDK's video playback state: position, seek request, key frame and next-frame flags.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class VideoState extends ImglyState {
    private volatile long presentationTimeInNanoseconds;
    private volatile long seekTimeInNanoseconds = -1;
    private volatile boolean playing;
    private volatile boolean keyFrame;
    private volatile boolean hasNextFrame;

    public long getPresentationTimeInNanoseconds() {
        return presentationTimeInNanoseconds;
    }

    public void setPresentationTimeInNanoseconds(long time) {
        presentationTimeInNanoseconds = time;
    }

    public long getSeekTimeInNanoseconds() {
        return seekTimeInNanoseconds;
    }

    public void setSeekTimeInNanoseconds(long time) {
        seekTimeInNanoseconds = time;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public void setHasNextFrame(boolean hasNextFrame) {
        this.hasNextFrame = hasNextFrame;
    }

    public boolean hasNextFrame() {
        return hasNextFrame;
    }
}
