/*
 * Robolectric tests of the albums screens: listing and creating albums, opening one to upload,
 * delete and page through photos, and fetching an uploaded image back over HTTP. Helpers chain
 * into one path. albums signs in and opens the drawer entry, openAlbum taps a named album and
 * returns its photo list, picture writes a tiny PNG into the app's external pictures folder, and
 * upload drives the gallery picker and then the upload service. Robolectric only records started
 * activities and services, so upload builds the gallery and the service itself and hands the
 * picker's result back with receiveResult. The main looper is idled after steps that post UI work.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralvabex.mybubblz.adapters.holders.photo.AlbumPhotoViewHolder;
import com.ralvabex.mybubblz.adapters.recycler.albums.AlbumsPhotoAdapter;
import com.ralvabex.mybubblz.fragment.albums.ImagesDownloadingService;
import com.tangxiaolv.telegramgallery.GalleryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AlbumsTest extends AppTest {

    @Test
    public void albumsListCreateOneAndOneWithoutANameIsNot() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        // One album is seeded, so the list starts with a single row.
        server.store.addUserAlbum(ann, "Summer");
        MainActivity main = albums(ann);
        await(() -> findText(main.getWindow().getDecorView(), "Summer"));
        RecyclerView list = main.findViewById(R.id.albumsRecyclerView);

        click(main, R.id.addNewAlbum);
        // The latest dialog is the create-album dialog opened by the add button.
        Dialog create = await(ShadowDialog::getLatestDialog);
        create.findViewById(R.id.createAlbumButton).performClick();
        // Creating with an empty name shows the error inside the dialog and leaves the list at its
        // one seeded album.
        await(() -> findText(create.getWindow().getDecorView(), main.getString(R.string.create_album_error_message)));
        assertEquals(1, list.getAdapter().getItemCount());

        ((TextView) create.findViewById(R.id.editTextEnterAlbumName)).setText("Winter");
        create.findViewById(R.id.createAlbumButton).performClick();
        // With a name, the new album joins the seeded one, making two rows.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertNotNull(await(() -> findText(list, "Winter")));
    }

    @Test
    public void openAnAlbumUploadAndDeleteAPhotoThenDeleteTheAlbum() throws IOException {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject album = server.store.addUserAlbum(ann, "Summer");
        // Two seeded photos, so the upload below brings the count to three.
        server.store.addPhoto(ann, album);
        server.store.addPhoto(ann, album);
        MainActivity main = albums(ann);
        RecyclerView photos = openAlbum(main, "Summer");
        await(() -> photos.getAdapter().getItemCount() == 2);

        upload(main, picture(main, "beach.png"));
        await(() -> photos.getAdapter().getItemCount() == 3);

        // The first photo is long-pressed before its holder's delete view is clicked.
        photos.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        ((AlbumPhotoViewHolder) photos.findViewHolderForAdapterPosition(0)).deletePhoto.performClick();
        await(() -> photos.getAdapter().getItemCount() == 2);

        // Back leaves the photos and returns to the albums list.
        main.onBackPressed();
        idle();
        RecyclerView list = main.findViewById(R.id.albumsRecyclerView);
        TextView summer = await(() -> findText(list, "Summer"));
        // Long-pressing the album opens a popup menu, whose listener is invoked directly with the
        // remove item.
        list.findContainingViewHolder(summer).itemView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.removeAlbumItem));
        // The confirmation dialog's delete button must be pressed before the album leaves the
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteAlbum).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        assertNull(findText(list, "Summer"));
    }

    @Test
    public void openAPhotoWithItsLikesAndCommentsLikeItAndPageToTheNext() {
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject album = server.store.addUserAlbum(ann, "Summer");
        server.store.addPhoto(ann, album);
        // The photo added last is the one given a like and a comment; the assertions below find it
        // at position 0, the first of two.
        JsonObject newest = server.store.addPhoto(ann, album);
        server.store.likePhoto(bob, newest);
        server.store.addPhotoComment(bob, newest, "nice!");
        MainActivity main = albums(ann);
        RecyclerView photos = openAlbum(main, "Summer");
        await(() -> photos.getAdapter().getItemCount() == 2);

        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        TextView likes = await(() -> main.findViewById(R.id.likeItemCount));
        // One like and one comment, both from the other user, on the first photo shown.
        assertEquals("1", likes.getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.commentItemCount)).getText().toString());
        assertEquals("1 of 2", main.getSupportActionBar().getSubtitle().toString());

        click(main, R.id.likeItem);
        // The user's own like raises the count from 1 to 2.
        await(() -> "2".contentEquals(likes.getText()));

        RecyclerView pages = main.findViewById(R.id.photoListRecyclerView);
        pages.smoothScrollToPosition(1);
        // Two seconds of looper time let the smooth scroll settle on the second page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2 of 2", main.getSupportActionBar().getSubtitle().toString());
        // The older photo has no likes or comments, so both counts read 0.
        assertEquals("0", likes.getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.commentItemCount)).getText().toString());
    }

    @Test
    public void theImagesTheServiceSendsLandOnTheServer() throws IOException {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addUserAlbum(ann, "Summer");
        MainActivity main = albums(ann);
        RecyclerView photos = openAlbum(main, "Summer");
        upload(main, picture(main, "beach.png"));
        await(() -> photos.getAdapter().getItemCount() == 1);

        // the picture the service sent, where the server keeps and serves it
        String url = ((AlbumsPhotoAdapter) photos.getAdapter()).mediums.get(0).getResponse().getPictureUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            byte[] png = in.readAllBytes();
            // A PNG file begins with one non-ASCII byte followed by the letters PNG, so bytes 1 to
            // 3 are compared.
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
            // The bytes must also decode into a bitmap, not just carry the PNG header.
            assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
    }

    // The albums screen, from the drawer
    private MainActivity albums(JsonObject user) {
        MainActivity main = signedIn(user);
        drawer(main, R.id.nav_albums);
        // Idling lets the albums fragment load before callers look for rows.
        idle();
        return main;
    }

    // Opens the album from the albums screen: its photos
    private RecyclerView openAlbum(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.albumsRecyclerView);
        // The named album's title view locates its row in the list.
        TextView title = await(() -> findText(list, name));
        list.findContainingViewHolder(title).itemView.performClick();
        idle();
        // The album's photos list exists only after the tap has been processed.
        return await(() -> main.findViewById(R.id.photoRecyclerView));
    }

    // A picture in the app's pictures folder, where the gallery picker finds it
    private File picture(Activity activity, String name) throws IOException {
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        // The pictures folder may not exist yet, so it is created before writing.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 3 by 2 bitmap is enough for a valid PNG; the quality argument is ignored for the
            // lossless PNG format.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    // Picks the picture from the gallery in the open album, sends it and runs the service that uploads it,
    // as the system would
    private void upload(MainActivity main, File picture) {
        click(main, R.id.addNewPhoto);
        // The add button shows a popup window, and its gallery entry starts the picker for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.attachGallery).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        GalleryActivity picker = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // The picker's first list item is chosen.
        shadowOf(picker.getListView()).performItemClick(0);
        // The picker's result is delivered to the activity as the system would after the picker
        // closes.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // The second tap on the add button, once a picture is picked, is what starts the upload
        // service.
        click(main, R.id.addNewPhoto);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started service must be the upload service before it is run below.
        assertEquals(ImagesDownloadingService.class.getName(), service.getComponent().getClassName());
        // as the system starts it: onStartCommand, which hands the intent to the service's own thread
        Robolectric.buildIntentService(ImagesDownloadingService.class, service).create().get().onStartCommand(service, 0, 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
