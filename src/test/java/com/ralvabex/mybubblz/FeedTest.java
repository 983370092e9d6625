package com.ralvabex.mybubblz;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FeedTest extends AppTest {

    @Test
    public void feedShowsNotesAndLoadsTheNextPage() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        for (int i = 1; i <= 25; i++) {
            server.store.addNote(ann, "note " + i);
        }
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), "note 25"));
        RecyclerView list = main.findViewById(R.id.userPostRecyclerView);
        assertEquals(2 + 20, list.getAdapter().getItemCount());

        list.scrollBy(0, 100000);
        await(() -> list.getAdapter().getItemCount() == 2 + 25);
    }
}
