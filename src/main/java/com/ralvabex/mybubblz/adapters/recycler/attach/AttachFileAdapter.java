/*
 * Shows thumbnails of files attached before sending, each with a delete icon and, for still
 * images, an edit icon that opens a UCrop crop screen. Two parallel lists hold the items: path,
 * the caller's Uris, and fullPath, the file paths added through setFullPath, kept index for index.
 * Binding a video starts one upload per file path through UploadVideo, records the returned link,
 * and passes it to the host's UploadVideoCallback when the transfer completes. An optional menu
 * item is enabled or dimmed depending on whether any attachment remains.
 */
package com.ralvabex.mybubblz.adapters.recycler.attach;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.aws.UploadVideo;
import com.ralvabex.mybubblz.fragment.albums.AlbumsPhotoFragment;
import com.ralvabex.mybubblz.fragment.bubbles.chat.WidgetMessagesFragment;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.dashboard.ReplyCommentsFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings({"deprecation", "ConstantConditions"})
public class AttachFileAdapter extends RecyclerView.Adapter<AttachFileAdapter.CategoryViewHolder> {

    private static final String CROPPED_IMAGE_NAME = "MyBubblz";
    private static final String TAG = AttachFileAdapter.class.getSimpleName();

    // The index of the item whose edit icon was tapped. After the crop result comes back, the host
    // reads it through getClickPosition to learn which item was cropped.
    private int clickPosition;
    // The caller's list, changed in place when items are deleted or fail to upload.
    private ArrayList<Uri> path;
    // Filled through setFullPath in the same order as path. Video binding reads
    // fullPath.get(position), so it must be at least as long as path.
    private ArrayList<String> fullPath = new ArrayList<>();

    private Context context;
    private RecyclerView recyclerView;
    private Fragment fragment;
    private UploadVideoCallback uploadVideoCallback;

    // One link is added for each upload whose beginUpload returned a non-empty link.
    private ArrayList<String> uploadVideoLink = new ArrayList<>();
    private MenuItem completeItem;
    private int counterLoadVideo;

    // Shared by all uploads: set true on IN_PROGRESS and false on COMPLETED, FAILED or CANCELED,
    // so the latest event from any transfer decides the value.
    private boolean isDecode;

    private UploadVideo uploadVideo;

    // Keyed by file path. On completion the value is set to null but the key stays, so containsKey
    // still blocks a second upload when the cell is rebound.
    private HashMap<String, UploadVideo> videoUploads = new HashMap<>();

    // A non-null fragment must implement UploadVideoCallback, or the cast throws. A null fragment
    // casts to a null callback. The instanceof checks below only log.
    public AttachFileAdapter(Context context, Fragment fragment, RecyclerView recyclerView, ArrayList<Uri> path) {
        this.context = context;
        this.path = path;
        this.recyclerView = recyclerView;
        this.fragment = fragment;
        this.uploadVideoCallback = (UploadVideoCallback) fragment;

        if (fragment != null) {
            if (fragment instanceof AlbumsPhotoFragment) {
                Log.d("ATTACH12", "1");
            }

            if (fragment instanceof FeedDetailFragment) {
                Log.d("ATTACH12", "2");
            }

            if (fragment instanceof ReplyCommentsFragment) {
                Log.d("ATTACH12", "3");
            }

            if (fragment instanceof WidgetMessagesFragment) {
                Log.d("ATTACH12", "4");
            }
        }

        if (fragment == null) {
            Log.d("ATTACH12", "5");
        }
    }

    // The activity supplies the callback. The fragment field stays null here, so startCropActivity
    // starts UCrop from the context, which must then be an Activity.
    public AttachFileAdapter(Context context, Activity activity, RecyclerView recyclerView, ArrayList<Uri> path) {
        this.context = context;
        this.path = path;
        this.recyclerView = recyclerView;
        this.fragment = this.fragment;
        this.uploadVideoCallback = (UploadVideoCallback) activity;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_upload_image, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {

        // Every bind brings the completion menu item and the list's visibility in line with the
        // current number of attachments.
        if (path.size() == 0) {
            if (completeItem != null) {
                completeItem.setEnabled(false);
                completeItem.getIcon().setAlpha(130);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            if (completeItem != null) {
                completeItem.setEnabled(true);
                completeItem.getIcon().setAlpha(255);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }

        holder.deleteUploadImage.setVisibility(View.VISIBLE);

        // checkMimeType returns " " rather than null, so an unknown type passes here, matches
        // neither "video" nor "gif", and takes the still-image branch.
        if (checkMimeType(path.get(position)) != null) {
            // Videos and GIFs hide the edit icon. Only videos get a thumbnail and an upload.
            if (checkMimeType(path.get(position)).toLowerCase().contains("video") || checkMimeType(path.get(position)).toLowerCase().contains("gif")) {
                //Create thumbnail from video
                if (checkMimeType(path.get(position)).toLowerCase().contains("video")) {

                    try {
                        // The thumbnail comes from the file path, not the Uri. If it fails, the
                        // error is printed and the cell keeps its old image.
                        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(fullPath.get(position), MediaStore.Video.Thumbnails.MINI_KIND);
                        holder.uploadImage.setImageBitmap(bMap);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String videoKey = fullPath.get(position);
                    // A one-slot array lets the anonymous listener read the link, which is
                    // assigned only after beginUpload returns.
                    final String[] videoLink = new String[1];
                    // The guard means scrolling a video cell back into view never starts a second
                    // upload for the same path.
                    if (!videoUploads.containsKey(videoKey)) {
                    holder.uploadVideoProgressBar.show();

                    uploadVideo = new UploadVideo(context);
                    videoUploads.put(videoKey, uploadVideo);
                    uploadVideo.setTransferListener(new TransferListener() {

                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            Log.d(TAG, "onStateChanged: " + id + ", " + state);
                            // On completion the spinner hides, the callback gets the link, and the
                            // map entry is cleared while its key is kept.
                            if (state.equals(TransferState.COMPLETED)) {
                                holder.uploadVideoProgressBar.hide();
                                Log.d("LOAD IS STOP", "100% give you");
                                Log.d("GIVE LINK11111111", videoLink[0]);
                                if (uploadVideoCallback != null)
                                    uploadVideoCallback.loadedVideo(videoLink[0]);
                                videoUploads.put(videoKey, null);

                                isDecode = false;
                            }
                            if (state.equals(TransferState.IN_PROGRESS)) {
                                isDecode = true;
                            }
                            if (state.equals(TransferState.FAILED) || state.equals(TransferState.CANCELED)) {
                                isDecode = false;
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                            Log.d(TAG + "11111111", String.format("onProgressChanged: %d, total: %d, current: %d", id, total, current));
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Log.e(TAG, "Error during upload: " + id, ex);
                            holder.uploadVideoProgressBar.hide();
                        }

                    });
                    String link = uploadVideo.beginUpload(fullPath.get(position));
                    // An empty link drops the item from both lists and from the map. The notify
                    // calls are posted to the view's queue because RecyclerView rejects
                    // notifications made while it is laying out, which is when this bind runs.
                    if (!link.isEmpty()) {
                        uploadVideoLink.add(link);
                        videoLink[0] = link;
                    } else {
                        path.remove(holder.getAdapterPosition());
                        fullPath.remove(holder.getAdapterPosition());
                        videoUploads.remove(videoKey);
                        holder.deleteUploadImage.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemRemoved(holder.getAdapterPosition());
                                notifyItemRangeChanged(holder.getAdapterPosition(), path.size());
                            }
                        });
                    }
                    }
                }

                holder.editUploadImage.setVisibility(View.GONE);
            } else {
                // Still images hide the spinner and show the edit icon.
                holder.uploadVideoProgressBar.hide();
                holder.editUploadImage.setVisibility(View.VISIBLE);
            }
        }

        // The size check guards against the branch above having just removed this item. Web URLs
        // lose their query and get "?raw=1", so "a?dl=0" becomes "a?raw=1". The image is resized
        // to 85x150, and on failure the default avatar is shown.
        if (position < path.size() && checkMimeType(path.get(position)) != null && !checkMimeType(path.get(position)).toLowerCase().contains("video")) {
            if (Patterns.WEB_URL.matcher(path.get(position).toString()).matches()) {
                holder.editUploadImage.setVisibility(View.GONE);
                String[] videoUrlArr = path.get(position).toString().split("\\?");
                holder.uploadVideoProgressBar.show();
                Picasso.with(context)
                        .load(videoUrlArr[0] + "?raw=1")
                        .resize(85, 150)
                        .into(holder.uploadImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.uploadVideoProgressBar.hide();
                            }

                            @Override
                            public void onError() {
                                holder.uploadVideoProgressBar.hide();
                                holder.uploadImage.setImageResource(R.drawable.default_avatar);
                            }
                        });
            } else {
                Log.d(TAG, path.get(position).toString());
                // Local Uris load directly, with no spinner and no error image.
                Picasso.with(context)
                        .load(path.get(position))
                        .resize(85, 150)
                        .into(holder.uploadImage);
            }
        }

        holder.deleteUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index captured when this cell was bound. Any upload still
                // running for that path is cancelled before the item leaves both lists.
                UploadVideo itemUpload = videoUploads.remove(fullPath.get(position));
                if (itemUpload != null) {
                    itemUpload.cancelVideoUpload();
                }
                path.remove(position);
                fullPath.remove(position);
                notifyItemRemoved(position);
                // Rebinds the later cells so their click listeners capture their new indices.
                notifyItemRangeChanged(position, path.size());

                if (path.size() == 0) {
                    if (completeItem != null) {
                        completeItem.setEnabled(false);
                        completeItem.getIcon().setAlpha(130);
                    }
                } else {
                    if (completeItem != null) {
                        completeItem.setEnabled(true);
                        completeItem.getIcon().setAlpha(255);
                    }
                }
            }
        });

        holder.editUploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is stored before the crop starts, because the result arrives later
                // through onActivityResult.
                clickPosition = position;
                startCropActivity(path.get(position));
            }
        });
    }

    // Get size Arrays
    @Override
    public int getItemCount() {
        return path == null ? 0 : path.size();
    }

    // Clicking the cell itself does nothing, since onClick is empty. Only the delete and edit
    // icons react.
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView uploadImage;
        final ImageView deleteUploadImage;
        final ImageView editUploadImage;
        final AVLoadingIndicatorView uploadVideoProgressBar;

        CategoryViewHolder(View itemView) {
            super(itemView);
            uploadImage = (ImageView) itemView.findViewById(R.id.uploadImage);
            deleteUploadImage = (ImageView) itemView.findViewById(R.id.deleteUploadImage);
            editUploadImage = (ImageView) itemView.findViewById(R.id.editUploadImage);
            uploadVideoProgressBar = (AVLoadingIndicatorView) itemView.findViewById(R.id.uploadVideoProgressBar);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    // Until this is set, every null check skips the enable and dim updates.
    public void setCompleteItem(MenuItem completeItem) {
        this.completeItem = completeItem;
    }

    // Used for the toolbar, status bar and active widget colours of the crop screen.
    private int cropActivityColor = R.color.colorPrimary;

    public int getClickPosition() {
        return clickPosition;
    }

    public ArrayList<String> getFullPath() {
        return fullPath;
    }

    // Lets the host check whether a video transfer is running.
    public boolean getIsDecode() {
        return isDecode;
    }

    public interface UploadVideoCallback {
        void loadedVideo(String link);
    }

    // Returns the live list, not a copy.
    public ArrayList<String> getUploadVideoLink() {
        System.out.println(uploadVideoLink);
        return uploadVideoLink;
    }

    // Appends to the existing list rather than replacing it, so calls must follow the same order
    // as the items in path.
    public void setFullPath(ArrayList<String> path) {
        fullPath.addAll(path);
    }

    // The cropped output goes to the cache directory, named with a fixed prefix, a yyyyMMdd_HHmmss
    // timestamp and .png. Request code 444 routes the result to the fragment, or else to the
    // activity. Any exception is printed and no crop starts.
    private void startCropActivity(Uri uri) {
        Log.d(TAG, uri.toString() + "\n" + uri.getPath());
        String destinationFileName = "MyBubblz" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".png";

        try {
            UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(context.getCacheDir(), destinationFileName)));

            uCrop = advancedConfig(uCrop);
            if (fragment != null) {
                uCrop.start(context, fragment, 444);
            } else {
                uCrop.start((Activity) context, 444);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Saves the crop as PNG and allows free-form crop ratios.
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarColor(ContextCompat.getColor(context, cropActivityColor));
        options.setStatusBarColor(ContextCompat.getColor(context, cropActivityColor));
        options.setActiveWidgetColor(ContextCompat.getColor(context, cropActivityColor));
        return uCrop.withOptions(options);
    }

    // Asks the ContentResolver for the type and returns " " when it is unknown, so callers never
    // get null.
    public String checkMimeType(Uri uri) {
        ContentResolver cR = context.getContentResolver();
        String type = cR.getType(uri);
        return type == null ? " " : type;
    }
}
