/*
 * Runs the start screen and DatabaseHandler under Robolectric on the test application context.
 * startWith writes movies through a DatabaseHandler before the activity is built, so the screen's
 * own handler opens the same stored rows. search types into the box and presses the search button,
 * and shown reads the rows back from the list adapter. The tests pin down the search grammar, the
 * notes round trip through MovieNotesActivity, how addMovie merges a repeated link, and the
 * upgrade of a version 5 database.
 */
package com.movie.moviedatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The local features, run from the app's start screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets only link, name, year, genre and rating; tests set any other field on the returned
     * movie.
     */
    static Movie movie(String link, String name, String year, String genre, String rating) {
        Movie movie = new Movie();
        movie.link = link;
        movie.nameMovie = name;
        movie.year = year;
        movie.genre = genre;
        movie.rating = rating;
        return movie;
    }

    /**
     * The movies are added before setup, whose onResume lists them, so they show without a search
     * press.
     */
    private ActivityController<MainActivity> startWith(Movie... movies) {
        DatabaseHandler db = new DatabaseHandler(context);
        for (Movie movie : movies) {
            db.addMovie(movie);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Reads the adapter items as strings, which holds because listMovies installs an ArrayAdapter
     * of "name (year)" lines; OnlineTest uses it too.
     */
    static List<String> shown(MainActivity main) {
        ListView list = main.findViewById(R.id.listViewMovies);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add((String) list.getAdapter().getItem(i));
        }
        return lines;
    }

    private static List<String> search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editTextSearch)).setText(text);
        main.findViewById(R.id.buttonSearch).performClick();
        return shown(main);
    }

    @Test
    public void startCreatesThePosterFolderAndListsStoredMovies() {
        MainActivity main = startWith(movie("tt0058777", "Zulu", "1964", "War", "7.7"),
                movie("tt0078748", "Alien", "1979", "Horror", "8.5")).get();

        // Zulu was added first but is listed second, because rows come sorted by name, not by
        // insertion order.
        assertEquals(Arrays.asList("Alien (1979)", "Zulu (1964)"), shown(main));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MovieResource/images").isDirectory());
    }

    @Test
    public void searchBoxRunsTheLocalSearchGrammar() {
        Movie alien = movie("tt0078748", "Alien", "1979", "Horror, Sci-Fi", "8.5");
        alien.writer = "Dan O'Bannon";
        Movie menInBlack = movie("tt0119654", "Men in Black", "1997", "Action, Comedy, Sci-Fi", "7.3");
        menInBlack.actors = "Will Smith";
        Movie wildWildWest = movie("tt0120891", "Wild Wild West", "1999", "Action, Western", "4.9");
        wildWildWest.actors = "Will Smith";
        Movie nottingHill = movie("tt0125439", "Notting Hill", "1999", "Comedy, Drama", "7.2");
        MainActivity main = startWith(alien, menInBlack, wildWildWest, nottingHill).get();

        // Plain words match the genre, actor and writer fields regardless of case, as sci-fi finds
        // the Sci-Fi genre.
        assertEquals(Arrays.asList("Alien (1979)", "Men in Black (1997)"), search(main, "sci-fi"));
        // 8 finds only Alien, rated 8.5, although Wild Wild West's link tt0120891 also holds an 8,
        // so a number is not matched as text in the link.
        assertEquals(Arrays.asList("Alien (1979)"), search(main, "8"));
        assertEquals(Arrays.asList("Men in Black (1997)"), search(main, "1997"));
        assertEquals(Arrays.asList("Notting Hill (1999)"), search(main, "7|drama"));
        // Terms joined with | must all match: 1999 alone fits Wild Wild West and Notting Hill, and
        // smith alone fits Men in Black and Wild Wild West, so only Wild Wild West fits both.
        assertEquals(Arrays.asList("Wild Wild West (1999)"), search(main, "1999|smith"));
        // The apostrophe in the search text still finds Alien by its writer.
        assertEquals(Arrays.asList("Alien (1979)"), search(main, "o'bannon"));
        assertEquals(4, search(main, "").size());
    }

    @Test
    public void notesAreSavedAndTheSearchIsRunAgain() {
        ActivityController<MainActivity> controller = startWith(
                movie("tt0078748", "Alien", "1979", "Horror", "8.5"),
                movie("tt0090605", "Aliens", "1986", "Action", "8.4"));
        MainActivity main = controller.get();
        // alien also finds Aliens, so the list holds both and row 1 is Aliens.
        search(main, "alien");

        ListView list = main.findViewById(R.id.listViewMovies);
        list.performItemClick(null, 1, 1);
        Intent notesIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("tt0090605", notesIntent.getStringExtra("id_movie"));
        MovieNotesActivity notes = Robolectric.buildActivity(MovieNotesActivity.class, notesIntent).setup().get();
        ((EditText) notes.findViewById(R.id.editTextNotes)).setText("Seen at the cinema");
        // buttonAddNotes saves the note and sets the result intent read further on.
        notes.findViewById(R.id.buttonAddNotes).performClick();

        // Pause, result, resume follows the order Android uses, so onActivityResult runs before
        // onResume lists again. The box is cleared first to prove that the search text comes back
        // from the result.
        controller.pause();
        ((EditText) main.findViewById(R.id.editTextSearch)).setText("");
        shadowOf(main).receiveResult(notesIntent, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
        controller.resume();
        assertEquals("alien", ((EditText) main.findViewById(R.id.editTextSearch)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // The row position sent as idselected comes back and is selected.
        assertEquals(1, list.getSelectedItemPosition());
        // Notes are searched too: cinema finds only the movie just annotated.
        assertEquals(Arrays.asList("Aliens (1986)"), search(main, "cinema"));

        list.performItemClick(null, 0, 0);
        notesIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Seen at the cinema", notesIntent.getStringExtra("notes"));
        notes = Robolectric.buildActivity(MovieNotesActivity.class, notesIntent).setup().get();
        ((EditText) notes.findViewById(R.id.editTextNotes)).setText("x");
        notes.findViewById(R.id.buttonAddNotes).performClick();
        // The one-letter note x is expected to be stored as -; get(1) is Aliens, the second movie
        // by name.
        assertEquals("-", MainActivity.db.getMoviesSearch("").get(1).movieNotes);
    }

    @Test
    public void addMovieMatchesLinksIgnoringCaseAndKeepsBlankFields() {
        DatabaseHandler db = new DatabaseHandler(context);
        Movie alien = movie("tt0078748", "Alien", "1979", "Horror", "8.5");
        alien.imagePath = "tt0078748.jpg";
        alien.resolutionV = "1080p";
        alien.ficheiro = "alien.mkv";
        db.addMovie(alien);
        // The same link in capitals makes addMovie update the stored row instead of adding a
        // second one.
        Movie again = movie("TT0078748", "Alien (director's cut)", "2003", "Horror", "8.4");
        again.imagePath = "";
        again.resolutionV = " ";
        again.ficheiro = "";
        again.movieNotes = "Longer";
        db.addMovie(again);

        List<Movie> stored = db.getMoviesSearch("");
        assertEquals(1, stored.size());
        // The blank or space-only image path, resolution and file name keep the stored values, and
        // the lower-case link stays. Name, year, rating and notes take the new values.
        assertEquals("Alien (director's cut)\t2003\tHorror\t\treleased\t\t\t8.4\t\t\t\t\t"
                + "tt0078748.jpg\ttt0078748\t1080p\talien.mkv\tLonger", stored.get(0).stringLine());
    }

    @Test
    public void getMovieDeleteMovieAndIsNumeric() {
        DatabaseHandler db = new DatabaseHandler(context);
        db.addMovie(movie("tt0078748", "Alien", "1979", "Horror", "8.5"));
        db.addMovie(movie("tt0058777", "Zulu", "1964", "War", "7.7"));

        // getMovie takes a number and gives the name; Zulu, the second movie added, is 2.
        assertEquals("Zulu", db.getMovie(2));
        // Spaces around the link are ignored when deleting.
        db.deleteMovie(" tt0078748 ");
        List<Movie> left = db.getMoviesSearch("");
        assertEquals(1, left.size());
        assertEquals("tt0058777", left.get(0).link);
        // A leading space and a decimal point still count as numeric; letters do not.
        assertTrue(DatabaseHandler.isNumeric(" 7.5"));
        assertFalse(DatabaseHandler.isNumeric("tt01"));
    }

    @Test
    public void upgradeFromVersion5KeepsTheMovies() {
        // Builds a version 5 database by hand under the file name that DatabaseHandler opens, so
        // the start screen's handler meets these rows on creation.
        SQLiteDatabase old = context.openOrCreateDatabase("movieManagerv2", 0, null);
        old.execSQL("CREATE TABLE movie(id INTEGER PRIMARY KEY, name TEXT, year TEXT, genre TEXT, rating TEXT,"
                + " runtime TEXT, image_path TEXT, plot TEXT, link TEXT, actors TEXT, director TEXT, rated TEXT,"
                + " votes TEXT, writer TEXT, resolution TEXT, filename TEXT, notes TEXT)");
        String insert = "INSERT INTO movie(name, year, link, resolution, filename, notes) VALUES (?, ?, ?, ?, ?, ?)";
        old.execSQL(insert, new Object[] {"Alien", "1979", "tt0078748", "1080p", "alien.mkv", "Seen twice"});
        // A second Alien with the link in capitals and an empty resolution and file name; after
        // the upgrade one Alien remains, with the first row's values.
        old.execSQL(insert, new Object[] {"Alien", "1979", "TT0078748", "", "", "Seen twice"});
        old.execSQL(insert, new Object[] {"Zulu", "1964", "tt0058777", "-", "-", "-"});
        old.setVersion(5);
        old.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("Alien (1979)", "Zulu (1964)"), shown(main));
        Movie alien = MainActivity.db.getMoviesSearch("alien").get(0);
        assertEquals(Arrays.asList("tt0078748", "1080p", "alien.mkv", "Seen twice"),
                Arrays.asList(alien.link, alien.resolutionV, alien.ficheiro, alien.movieNotes));
    }
}
