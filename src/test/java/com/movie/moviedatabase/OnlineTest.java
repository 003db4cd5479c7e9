/*
 * Drives SearchOnlineActivity and DownloadData against the local OMDb server that OmdbServer
 * starts once for the class. Each test builds a fresh start screen. open presses one of its
 * buttons and builds the next screen from the intent that press started, as the app itself would.
 * The network work finishes on the main thread, so waitFor and searchOnline keep idling the main
 * looper until the screen shows it is done: the search button is enabled again, or an import
 * screen is finishing.
 */
package com.movie.moviedatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.OmdbServer;

/** The features that reach OMDb, through its stand-in in stubs/, run from the app's start screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private ActivityController<MainActivity> start;

    @BeforeClass
    public static void startOmdb() throws Exception {
        // start does nothing when the server already runs, so repeated calls are allowed.
        OmdbServer.start();
    }

    @Before
    public void startApp() {
        start = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private <T extends Activity> T open(int buttonId, Class<T> screen) {
        start.get().findViewById(buttonId).performClick();
        return Robolectric.buildActivity(screen, shadowOf(start.get()).getNextStartedActivity()).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ListView searchOnline(SearchOnlineActivity search, String text) throws InterruptedException {
        ((EditText) search.findViewById(R.id.editTextSearchOnline)).setText(text);
        View button = search.findViewById(R.id.imageButtonSearchOnline);
        button.performClick();
        // The button being enabled again marks the end of the search; the extra idle then runs any
        // UI work still queued.
        waitFor(button::isEnabled);
        shadowOf(Looper.getMainLooper()).idle();
        return search.findViewById(R.id.listViewSearchOnline);
    }

    private static File poster(String id) {
        // Posters are saved with the link as file name, matching the image path stored with the
        // movie.
        return new File(Environment.getExternalStorageDirectory(), "MovieResource/images/" + id + ".jpg");
    }

    @Test
    public void searchOnlineListsTitlesAndYearMatches() throws Exception {
        SearchOnlineActivity search = open(R.id.buttonSearchOnline, SearchOnlineActivity.class);

        ListView list = searchOnline(search, "Alien");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.buttonInsertBD).getVisibility());
        // The trailing 1979 narrows the two Alien titles to one, the 1979 film.
        list = searchOnline(search, "Alien 1979");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("tt0078748", ((Movie) list.getAdapter().getItem(0)).link);
        list = searchOnline(search, "Nothing like it");
        // With no match, the list keeps no adapter and the import button is hidden.
        assertNull(list.getAdapter());
        assertEquals(View.GONE, search.findViewById(R.id.buttonInsertBD).getVisibility());
    }

    @Test
    public void offlineSearchShowsTheAlert() {
        SearchOnlineActivity search = open(R.id.buttonSearchOnline, SearchOnlineActivity.class);
        // With no active network, the screen reports no connection before any request, so the
        // alert is checked without waiting.
        shadowOf(search.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        search.findViewById(R.id.imageButtonSearchOnline).performClick();
        assertEquals("No internet connection detected",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void checkedResultsAreImportedWithTheirPosters() throws Exception {
        SearchOnlineActivity search = open(R.id.buttonSearchOnline, SearchOnlineActivity.class);
        ListView list = searchOnline(search, "Alien");

        // A ticked checkbox and a tapped row both mark a result for import, so two movies are
        // imported.
        list.getChildAt(0).findViewById(R.id.checkBox1).performClick();
        list.performItemClick(list.getChildAt(1), 1, 1);
        search.findViewById(R.id.buttonInsertBD).performClick();
        waitFor(search::isFinishing);

        // The message starts with a space.
        assertEquals(" 2 movie(s) imported!", ShadowToast.getTextOfLatestToast());
        // The full record fetched by link fills director and rating, and the image path is the
        // poster's file name.
        Movie alien = MainActivity.db.getMoviesSearch("1979|alien").get(0);
        assertEquals(Arrays.asList("Ridley Scott", "8.5", "tt0078748.jpg"),
                Arrays.asList(alien.director, alien.rating, alien.imagePath));
        assertTrue(poster("tt0078748").length() > 0);
        assertTrue(poster("tt0090605").length() > 0);
        // Pause and resume run listMovies again, so the start screen shows the new rows.
        start.pause().resume();
        assertEquals(Arrays.asList("Alien (1979)", "Aliens (1986)"), MainActivityTest.shown(start.get()));
    }

    @Test
    public void rowImageOpensTheImdbPage() throws Exception {
        SearchOnlineActivity search = open(R.id.buttonSearchOnline, SearchOnlineActivity.class);
        ListView list = searchOnline(search, "Alien 1979");

        list.getChildAt(0).findViewById(R.id.imageviewLink).performClick();
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The IMDb page address is built from the row's link.
        assertEquals("http://www.imdb.com/title/tt0078748", page.getDataString());
    }

    @Test
    public void typedListIsImported() throws Exception {
        DownloadData download = open(R.id.buttonDownloadData, DownloadData.class);
        ((EditText) download.findViewById(R.id.editText))
                .setText("tt0078748;1080p;alien.mkv\n\ntt0133093;720p\ntt9999999\ntt0211915");
        // Deletes the still-empty poster folder; the test then expects an empty image path for the
        // imported Alien.
        assertTrue(poster("tt0078748").getParentFile().delete());

        download.findViewById(R.id.button3).performClick();
        waitFor(download::isFinishing);

        assertEquals(" 3 movie(s) imported!", ShadowToast.getTextOfLatestToast());
        List<Movie> stored = MainActivity.db.getMoviesSearch("");
        assertEquals(3, stored.size());
        assertEquals(Arrays.asList("Alien", "1080p", "alien.mkv", ""), Arrays.asList(stored.get(0).nameMovie,
                stored.get(0).resolutionV, stored.get(0).ficheiro, stored.get(0).imagePath));
        // Stored rows come sorted by name, so Amélie, added last, is second.
        assertEquals("Am\u00e9lie", stored.get(1).nameMovie);
        // A line with no file name stores an empty one.
        assertEquals(Arrays.asList("The Matrix", "720p", ""),
                Arrays.asList(stored.get(2).nameMovie, stored.get(2).resolutionV, stored.get(2).ficheiro));
    }

    @Test
    public void scannedCodeIsAppendedAsANewLine() {
        DownloadData download = open(R.id.buttonDownloadData, DownloadData.class);
        // Registers an app for the SCAN action, so the screen finds a scanner to start.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(download.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        EditText lines = download.findViewById(R.id.editText);
        lines.setText("tt0078748");

        download.findViewById(R.id.button4).performClick();
        Intent scan = shadowOf(download).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(download).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "tt0090605").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The scanned text is added after a newline to what was already typed.
        assertEquals("tt0078748\ntt0090605", lines.getText().toString());
    }

    @Test
    public void resizeAppSetsTheListSize() {
        DownloadData download = open(R.id.buttonDownloadData, DownloadData.class);

        download.resizeApp();
        View scroll = download.findViewById(R.id.scrollView);
        assertEquals(Arrays.asList(500, 200),
                Arrays.asList(scroll.getLayoutParams().width, scroll.getLayoutParams().height));
    }
}
