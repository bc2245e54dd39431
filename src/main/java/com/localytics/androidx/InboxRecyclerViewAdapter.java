/*
 * Shows inbox campaigns in a RecyclerView, with each row an InboxListItem filled by populateViews.
 * getData fetches the displayable campaigns on a background thread, then posts to the main thread
 * to show them and to start an inbox refresh whose result replaces the list, may start thumbnail
 * downloads, and notifies the caller. The list is owned by the adapter and changed only through
 * setCampaigns or the swipe callback. The swipe-to-delete constructor also attaches a
 * SwipeToDeleteCallback whose dismiss handler deletes the campaign and removes its row.
 */
package com.localytics.androidx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class InboxRecyclerViewAdapter extends RecyclerView.Adapter<InboxRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives row taps with the row's position and the campaign that was bound to that row.
     */
    public interface OnItemClick {
        void onItemClick(int itemIndex, InboxCampaign inboxCampaign);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        InboxListItem inboxListItemContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            // The cast works because onCreateViewHolder always builds the row view as an
            // InboxListItem.
            inboxListItemContainer = (InboxListItem) itemView;
        }
    }

    private final Context context;
    private final List<InboxCampaign> inboxCampaigns;
    private final OnItemClick onItemClick;
    /**
     * Bound to the main looper so that list changes and adapter notifications made from getData's
     * worker thread run on the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    //by default we will download thumbnails in the adapter
    private boolean downloadsThumbnails = true;

    public InboxRecyclerViewAdapter(Context context, InboxRecyclerViewAdapter.OnItemClick clickListener) {
        this.context = context;
        this.inboxCampaigns = new ArrayList<>();
        onItemClick = clickListener;
    }

    /**
     * Allows setting of thumbnails to be downloaded in adapter.
     *
     * @param downloadsThumbnails set to whether you want the adapter to download thumbnails. Set to
     *                            false to handle Thumbnails yourself
     */
    public void setDownloadsThumbnails(boolean downloadsThumbnails) {
        this.downloadsThumbnails = downloadsThumbnails;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        InboxListItem item = new InboxListItem(context);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final InboxCampaign campaign = inboxCampaigns.get(position);
        // The downloadsThumbnails flag is passed on each bind, so changing it affects rows bound
        // later, not rows already on screen.
        holder.inboxListItemContainer.populateViews(campaign, downloadsThumbnails);
        if (onItemClick != null) {
            // The index passed to the click listener is the adapter position at click time.
            holder.itemView.setOnClickListener(view -> onItemClick.onItemClick(holder.getAdapterPosition(), campaign));
        }
    }

    @Override
    public int getItemCount() {
        return inboxCampaigns.size();
    }

    /**
     * Replaces the whole list and redraws every row; callers run it on the main thread, as
     * RecyclerView requires.
     */
    private void setCampaigns(List<InboxCampaign> allCampaigns) {
        inboxCampaigns.clear();
        inboxCampaigns.addAll(allCampaigns);
        notifyDataSetChanged();
    }

    /**
     * Method to start display of campaigns in adapter on the main thread.
     * Refresh will occur automatically, and the listener is called on completion
     *
     * @param listener set to receive a callback when the refresh has completed
     */
    public void getData(Listener listener) {

        // Two updates follow: first the campaigns already displayable, then, through refreshData,
        // the refreshed set, which calls setCampaigns again and then the listener.
        new Thread(() -> {
            final List<InboxCampaign> allCampaigns = Localytics.getDisplayableInboxCampaigns();

            mainThreadHandler.post(() -> {
                setCampaigns(allCampaigns);
                refreshData(listener);
            });
        }).start();
    }

    public InboxRecyclerViewAdapter(Context context, OnItemClick clickListener, RecyclerView recyclerView,
                                    Drawable deleteDrawable, int deleteBackgroundColor) {
        this.context = context;
        this.inboxCampaigns = new ArrayList<>();
        onItemClick = clickListener;
        // Runs when a row is swiped away: the campaign is deleted, its entry is removed at the
        // same index, and notifyItemRemoved keeps the RecyclerView's positions in step with the
        // list.
        SwipeToDeleteCallback.SwipeToDeleteListener callback = position -> {
            InboxCampaign campaignToDelete = inboxCampaigns.get(position);
            if (campaignToDelete != null) {
                campaignToDelete.delete();
                inboxCampaigns.remove(position);
            }
            notifyItemRemoved(position);
        };

        SwipeToDeleteCallback.attachToRecyclerView(recyclerView, callback, deleteDrawable, deleteBackgroundColor);
    }

    /**
     * Thumbnail downloads use the refreshed list only when the adapter handles thumbnails; the
     * listener is optional and may be null.
     */
    private void inboxRefreshed(List<InboxCampaign> campaigns, Listener listener) {
        setCampaigns(campaigns);
        if (downloadsThumbnails) {
            LocalyticsManager.getInstance().downloadInboxThumbnails(campaigns);
        }
        if (listener != null) {
            listener.didFinishLoadingCampaigns();
        }
    }

    private void refreshData(Listener listener) {
        Localytics.refreshInboxCampaigns(new InboxRefreshListener() {
            @Override
            public void localyticsRefreshedInboxCampaigns(List<InboxCampaign> campaigns) {
                inboxRefreshed(campaigns, listener);
            }
        });
    }

    /**
     * Told when the refreshed campaigns have been set and any thumbnail download has been started.
     */
    public interface Listener {
        void didFinishLoadingCampaigns();
    }
}
