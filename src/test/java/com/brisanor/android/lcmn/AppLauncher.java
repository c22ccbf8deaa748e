/*
 * Runs the app end to end under Robolectric to print and picture it, with no assertions. It starts
 * the content server, marks the network connected and launches through the shared helper. It then
 * reads the library activity's views and prints the tag names, each publication row's name and
 * button text, and the visible menu titles. Last, it renders the whole window into a bitmap and
 * writes it as a PNG under target. The server is stopped in a finally block, so a failure anywhere
 * in the walk still releases it.
 */
package com.brisanor.android.lcmn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisanor.stubs.contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start (README): the stand-in content server and the app, hosted by Robolectric,
 * launched from the manifest's launcher activity. Prints the library screen and saves a picture
 * of it. Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        ContentServer server = TestSupport.startServer();
        System.out.println("Content server: " + server.getBaseUrl());
        TestSupport.connectNetwork();
        try {
            Activity library = TestSupport.launch();
            System.out.println("Screen: " + library.getClass().getSimpleName());

            RecyclerView tags = library.findViewById(R.id.tagsRecyclerView);
            StringBuilder tagNames = new StringBuilder();
            // Only tags currently laid out as RecyclerView children are printed, so tags scrolled
            // off screen are not listed. Each child is cast to TextView, so any other item view
            // type would throw ClassCastException.
            for (int i = 0; i < tags.getChildCount(); i++) {
                tagNames.append(" [").append(((TextView) tags.getChildAt(i)).getText()).append(']');
            }
            System.out.println("Tags:" + tagNames);

            ListView list = library.findViewById(R.id.library_view);
            ListAdapter adapter = list.getAdapter();
            // Rows are built from the adapter rather than read from the list's children, so every
            // publication is printed, even those not laid out. A null convertView offers the
            // adapter no recycled row to reuse.
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                System.out.println("Publication: " + ((TextView) row.findViewById(R.id.library_item_name)).getText()
                        + " | button: " + ((TextView) row.findViewById(R.id.library_item_action_button)).getText());
            }

            // The options menu is found by searching the decor view's hierarchy. Hidden items are
            // skipped, so the printout matches what a user sees.
            Menu menu = TestSupport.findActionMenu(library.getWindow().getDecorView()).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.append(" [").append(item.getTitle()).append(']');
                }
            }
            System.out.println("Menu:" + items);

            View screen = library.getWindow().getDecorView();
            // The bitmap is sized to the decor view as already laid out. Real pixels come only
            // because the class runs in native graphics mode. ARGB_8888 keeps full colour and
            // alpha for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // drawn outside a frame, so the tag strip's fade-in has not begun: the strip is printed above
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/library-screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/library-screen.png");
        } finally {
            server.stop();
        }
    }
}
