package pelvavan;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ControlsBinding extends AbstractControlsBinding {

    /**
     * Maps view ids to slots in the bindings array. Slot 0 is the root layout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(playerresources.AppResourceIds.sixthButton, 1);
        sViewsWithIds.put(playerresources.AppResourceIds.fourthButton, 2);
        sViewsWithIds.put(playerresources.AppResourceIds.secondButton, 3);
        sViewsWithIds.put(playerresources.AppResourceIds.firstButton, 4);
        sViewsWithIds.put(playerresources.AppResourceIds.fifthButton, 5);
        sViewsWithIds.put(playerresources.AppResourceIds.thirdButton, 6);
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
        this.mRootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void h() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean l() {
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
        r();
    }

}
