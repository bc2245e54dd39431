/*
 * Adds swipe-to-delete to a RecyclerView through ItemTouchHelper: rows can be swiped left or
 * right, never dragged, and a finished swipe reports the row's adapter position to a
 * SwipeToDeleteListener. While a row moves, onChildDraw paints a colored strip in the gap it
 * leaves and an icon centered vertically in that gap. attachToRecyclerView is the one-call way to
 * build the callback and attach it.
 */
package com.localytics.androidx;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeToDeleteListener {
        void onDismiss(int position);
    }

    private final SwipeToDeleteListener listener;
    private final Drawable icon;
    private final ColorDrawable background;

    /**
     * Passing 0 for the drag directions turns dragging off, so only the swipe directions given
     * here are active.
     */
    public SwipeToDeleteCallback(SwipeToDeleteListener listener, Drawable icon, int swipeToDeleteBackgroundColor) {
        // Specify the directions that are supported for swiping
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
        this.icon = icon;
        background = new ColorDrawable(swipeToDeleteBackgroundColor);
    }


    /**
     * Attaches an ItemTouchHelper to a recycler view
     * @param recyclerView recyclerView to attach to
     * @param listener listener called when cell swiped
     * @param icon icon to draw under the row
     * @param swipeToDeleteBackgroundColor background color of row behind icon
     */
    public static void attachToRecyclerView(RecyclerView recyclerView, SwipeToDeleteListener listener, Drawable icon, int swipeToDeleteBackgroundColor) {
        // The helper holds the callback; attaching it to the view is enough, so no reference is
        // returned.
        ItemTouchHelper itemTouchHelper =
                new ItemTouchHelper(
                        new SwipeToDeleteCallback(listener, icon, swipeToDeleteBackgroundColor));

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // Rows never move because dragging is off, so no move is ever accepted.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder,
                         int direction) {
        // Get the current position of the viewHolder
        int position = viewHolder.getAdapterPosition();
        // The listener must remove the item and notify the adapter; otherwise the swiped row stays
        // out of view with a gap.
        listener.onDismiss(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // The base call moves the row by dX, and the background and icon are then drawn in the
        // space it leaves.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // Makes the background reach 20 pixels under the moving row so no gap shows at its rounded
        // corners.
        int backgroundCornerOffset = 20;

        // The same margin is used from the side edge so the icon is as far from the edge as from
        // the top: a 100px row with a 24px icon gives a margin of 38, so the icon spans top+38 to
        // top+62.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) { // Swiping right - delete icon and background
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The strip runs from the row's left edge to its moved edge plus the overlap: a swipe
            // with dX = 150 fills left to left+170.
            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                    itemView.getBottom());
        } else if (dX < 0) { // Swiping left - delete icon and background
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // dX is negative here, so right + dX is the moved edge; dX = -150 fills from right-170
            // to right.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // An empty rectangle, so the background draw below paints nothing while the row is at
            // rest.
            background.setBounds(0, 0, 0, 0);
        }

        // The background is drawn first so the icon sits on top of it.
        background.draw(c);
        icon.draw(c);
    }

}
