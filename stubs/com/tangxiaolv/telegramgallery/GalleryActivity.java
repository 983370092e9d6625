/*
 * Stand-in for the Telegram gallery picker's GalleryActivity (com.tangxiaolv.telegramgallery), which no
 * registry here serves: it lists the files in the app's pictures folder (videos where the config asks
 * for them) and hands the one tapped back as the result's "PHOTOS" list of paths.
 */
package com.tangxiaolv.telegramgallery;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends ListActivity {

    private final ArrayList<String> paths = new ArrayList<>();
    private GalleryConfig config;

    public static void openActivity(Fragment fragment, Activity activity, int requestCode, GalleryConfig config) {
        fragment.startActivityForResult(new Intent(activity, GalleryActivity.class).putExtra("config", config), requestCode);
    }

    public static void openActivity(Activity activity, int requestCode, GalleryConfig config) {
        activity.startActivityForResult(new Intent(activity, GalleryActivity.class).putExtra("config", config), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (GalleryConfig) getIntent().getSerializableExtra("config");
        File folder = getExternalFilesDir(config.video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        setTitle(config.hintOfPick);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(paths.get(position));
        setResult(RESULT_OK, config.video ? new Intent().putExtra("VIDEOS", paths.get(position)) : new Intent().putExtra("PHOTOS", photos));
        finish();
    }
}
