/*
 * Shows one photo or video tile in a grid and routes taps on it to whichever adapter created it.
 * There are two constructors: one takes an AlbumsPhotoAdapter, the other a FriendsActivityAdapter.
 * Each sets only its own adapter field, and the other stays null. onClick branches on the clicked
 * view's id to delete the medium, copy a share link to the clipboard, or open the photo viewer at
 * this position. A long press turns on the album adapter's edit mode. The toro binding and window
 * hooks are left empty.
 */
package com.ralvabex.mybubblz.adapters.holders.photo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.felipecsl.gifimageview.library.GifImageView;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.albums.AlbumsPhotoAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsActivityAdapter;
import com.ralvabex.mybubblz.models.Bubbles;

import im.ene.toro.ToroAdapter;

import java.util.Locale;

public class AlbumPhotoViewHolder extends ToroAdapter.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    public final ProgressBar videoInProgress;
    public final ImageView isVideo;
    public final ImageView deletePhoto;
    public final ImageView sharePhoto;
    public final GifImageView photo;

    private Context context;
    private Bubbles bubbles;

    /**
     * Set only by the album constructor. It is the source of mediums, deletion, edit mode, and the
     * link id in album mode.
     */
    private AlbumsPhotoAdapter adapter;
    /**
     * Set only by the friends constructor. When it is non-null, it decides that the share link is
     * built from a feed entry instead of an album medium.
     */
    private FriendsActivityAdapter bubbleAdapter;

    public AlbumPhotoViewHolder(final View itemView,
                                final AlbumsPhotoAdapter adapter, final Context context, Bubbles bubbles) {
        super(itemView);

        this.adapter = adapter;
        this.context = context;
        this.bubbles = bubbles;

        // Only the album constructor registers a long click, so the friends-feed tile never enters
        // edit mode.
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);

        photo = itemView.findViewById(R.id.photo);
        videoInProgress = itemView.findViewById(R.id.videoInProgress);
        isVideo = itemView.findViewById(R.id.isVideo);
        sharePhoto = itemView.findViewById(R.id.copyLinkPhoto);
        deletePhoto = itemView.findViewById(R.id.deletePhoto);
        deletePhoto.setOnClickListener(this);
        isVideo.setOnClickListener(this);
        sharePhoto.setOnClickListener(this);
    }

    public AlbumPhotoViewHolder(final View itemView, final FriendsActivityAdapter adapter,
                                final Context context, Bubbles bubbles) {
        super(itemView);

        this.bubbleAdapter = adapter;
        this.context = context;
        this.bubbles = bubbles;

        itemView.setOnClickListener(this);

        photo = itemView.findViewById(R.id.photo);
        videoInProgress = itemView.findViewById(R.id.videoInProgress);
        isVideo = itemView.findViewById(R.id.isVideo);
        deletePhoto = itemView.findViewById(R.id.deletePhoto);
        sharePhoto = itemView.findViewById(R.id.copyLinkPhoto);
        sharePhoto.setOnClickListener(this);
        deletePhoto.setOnClickListener(this);
        isVideo.setOnClickListener(this);
    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item)
    {

    }

    @Override
    public void onAttachedToWindow()
    {

    }

    @Override
    public void onDetachedFromWindow()
    {

    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.deletePhoto:

                // Index of the last medium. It is -1 when the list is empty, which skips deletion
                // entirely.
                int size = adapter.mediums.size() - 1;

                if (size >= 0) {
                    // getAdapterPosition returns -1 while the holder is not bound to a position.
                    // With 3 mediums, only positions 0 to 2 pass, and position 2 removes the third
                    // medium by its response id.
                    if (getAdapterPosition() >= 0 && getAdapterPosition() <= adapter.mediums.size() - 1) {
                        adapter.removePhoto(getAdapterPosition(), adapter.mediums.get(getAdapterPosition()).getResponse().getId());
                    }
                }
                break;

            case R.id.copyLinkPhoto:

                String viewText;

                // The base media address is followed by the numeric id. When a bubble is known,
                // its permalink is added as a query parameter. For id 42 and permalink abc, the
                // result ends in 42?bubble_permalink=abc.
                if (bubbleAdapter != null) {
                    if (bubbles != null) {
                        // In the friends feed, the id comes from the bubble video of the feed
                        // entry at this position.
                        viewText = String.format(Locale.getDefault(), "%s%d?bubble_permalink=%s", "https://photoshare.example/media/",
                                bubbleAdapter.getFeeds().get(getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getId(), bubbles.getPermalink());
                    } else {
                        viewText = String.format(Locale.getDefault(), "%s%d", "https://photoshare.example/media/",
                                bubbleAdapter.getFeeds().get(getAdapterPosition()).getResponse().getBubbleVideo().getResponse().getId());
                    }
                } else {
                    if (bubbles != null) {
                        viewText = String.format(Locale.getDefault(), "%s%d?bubble_permalink=%s", "https://photoshare.example/media/",
                                adapter.mediums.get(getAdapterPosition()).getResponse().getId(), bubbles.getPermalink());
                    } else {
                        viewText = String.format(Locale.getDefault(), "%s%d", "https://photoshare.example/media/",
                                adapter.mediums.get(getAdapterPosition()).getResponse().getId());
                    }
                }

                try {
                    // Any NullPointerException from the lookup or the clipboard call is caught and
                    // reported with a toast, not thrown.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("link", viewText);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, "Text have been copied successfully", Toast.LENGTH_SHORT).show();
                } catch (NullPointerException ex) {
                    Toast.makeText(context, "Something went wrong, please try once more", Toast.LENGTH_LONG).show();
                }
                break;

            // Reached for taps on the tile itself and on the video icon. The album adapter is
            // preferred; the friends adapter is used only when there is no album adapter.
            default:
                if (this.adapter != null) {
                    this.adapter.startPhotoView(getAdapterPosition());
                } else if (bubbleAdapter != null) {
                    bubbleAdapter.startPhotoView(getAdapterPosition());
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Switches the whole album adapter into edit mode. It redraws every tile, not just this
        // one, so all items can show their edit state.
        adapter.isEditMode = true;
        adapter.notifyDataSetChanged();

        return true;
    }

}
