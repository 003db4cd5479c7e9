/*
 * Stores movies in one SQLite table and offers insert-or-update by link, notes updates, delete by
 * link, lookup of a name by id, and a text search that can also filter by rating or year. Each
 * write method opens the database through getWritableDatabase and closes it when done.
 * getMoviesSearch builds its WHERE clause from the search text and maps each row to a Movie by
 * column position. On a version change, onUpgrade reads every row, drops and recreates the table,
 * and writes the rows back through addMovie. During that time upgradingDb makes
 * getWritableDatabase return the database being upgraded.
 */
package com.movie.moviedatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    private static final int DATABASE_VERSION = 6;

    // Database Name
    private static final String DATABASE_NAME = "movieManagerv2";

    // Movie table name and column keys
    private static final String TABLE_MOVIE = "movie",KEY_RATED="rated", KEY_VOTES="votes", KEY_WRITER="writer", KEY_DIRECTOR="director"
                ,KEY_ACTORS="actors", KEY_LINK="link",KEY_PLOT="plot",KEY_IMAGE_PATH="image_path",KEY_RUNTIME="runtime",KEY_NOTES="notes"
                ,KEY_RATING="rating",KEY_GENRE="genre",KEY_YEAR="year",KEY_NAME="name",KEY_ID="id", KEY_FILENAME="filename",KEY_RESOLUTION="resolution";



    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade the next time the database is
     * opened, which rebuilds the table with the columns from onCreate.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // The database onUpgrade is upgrading, which SQLiteOpenHelper cannot open again until it ends.
    private SQLiteDatabase upgradingDb;

    /**
     * addMovie and getMoviesSearch reach the database only through this method, so inside
     * onUpgrade they reuse the database passed to it instead of asking SQLiteOpenHelper to open it
     * again.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return upgradingDb != null ? upgradingDb : super.getWritableDatabase();
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column positions follow this order: id 0, name 1, year 2, genre 3, rating 4, runtime 5,
        // image_path 6, plot 7, link 8, actors 9, director 10, rated 11, votes 12, writer 13,
        // resolution 14, filename 15, notes 16. addMovie and getMoviesSearch read by these
        // positions, so reordering columns here breaks them. Every field is TEXT, so rating is
        // compared only through a CAST to REAL.
        String CREATE_MOVIE_TABLE = "CREATE TABLE " + TABLE_MOVIE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_YEAR + " TEXT, "+KEY_GENRE+" TEXT, "+KEY_RATING+" TEXT, "+KEY_RUNTIME+" TEXT, "+KEY_IMAGE_PATH+" TEXT, "+KEY_PLOT+" TEXT, "+KEY_LINK+" TEXT, " + KEY_ACTORS+" TEXT, "+KEY_DIRECTOR+" TEXT, "+KEY_RATED+" TEXT, "+KEY_VOTES+" TEXT, "+KEY_WRITER+" TEXT, " +
                KEY_RESOLUTION+" TEXT, "+KEY_FILENAME+" TEXT, "+KEY_NOTES+" TEXT)" ;

        db.execSQL(CREATE_MOVIE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        upgradingDb = db;
        // An empty search takes the branch with no WHERE clause, so every row of the old table is
        // read into memory before the table is dropped.
        List<Movie> movieList = getMoviesSearch("");

        // The table is dropped and recreated only after every row has been read, so the old rows
        // are not lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVIE);

        // Create tables again
        onCreate(db);
        // The id column is not copied, so each row written back gets a new INTEGER PRIMARY KEY in
        // name order.
        for(int i=0;i<movieList.size();++i) {
            Movie movieAux = movieList.get(i);
            // addMovie closes the database it writes to: this reference keeps it open.
            db.acquireReference();
            addMovie(movieAux);
        }
        // Later calls to getWritableDatabase open the database through SQLiteOpenHelper again.
        upgradingDb = null;
    }

    /**
     * Finds the row by its link column, not by id, and stores the trimmed notes. If no row has
     * that link, nothing changes. A null notesmovie throws when trim is called.
     */
    public void updatenotes(String notesmovie,String id_movie) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_NOTES, notesmovie.trim());
        db.update(TABLE_MOVIE, values, KEY_LINK + "=?",
                new String[]{id_movie});

        db.close();
    }

    /**
     * Inserts a new row, or updates the row that has the same link. The link lookup ignores case:
     * "TT0111161" finds a row stored as "tt0111161".
     */
    public void addMovie(Movie movie) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_MOVIE+" WHERE upper("+KEY_LINK+")=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{movie.link.toUpperCase()});

        // The update branch runs only when a row was found, and then this value is replaced by the
        // stored link.
        String id_link="333";
        int numElem = cursor.getCount();
        if(numElem>0){
            cursor.moveToFirst(); // Move cursor to first row
            // Column 8 is link. The stored text is used for the update below because that WHERE
            // clause compares case-sensitively.
            id_link = cursor.getString(8);
        }
        cursor.close();
        // A new row gets every field, including empty ones.
        if(numElem==0) {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, movie.nameMovie);
            values.put(KEY_YEAR, movie.year);
            values.put(KEY_GENRE, movie.genre);
            values.put(KEY_RATING, movie.rating);
            values.put(KEY_RUNTIME, movie.runtime);
            values.put(KEY_IMAGE_PATH, movie.imagePath);
            values.put(KEY_PLOT, movie.plot);
            values.put(KEY_ACTORS, movie.actors);
            values.put(KEY_DIRECTOR, movie.director);
            values.put(KEY_RATED, movie.rated);
            values.put(KEY_VOTES, movie.votes);
            values.put(KEY_WRITER, movie.writer);
            values.put(KEY_LINK, movie.link);
            values.put(KEY_RESOLUTION, movie.resolutionV);
            values.put(KEY_FILENAME, movie.ficheiro);
            values.put(KEY_NOTES, movie.movieNotes);

            // Inserting Row
            db.insert(TABLE_MOVIE, null, values);
            //2nd argument is String containing nullColumnHack
        }else{
            // Unlike the three fields below, notes and the other fields are always written, even
            // when the new value is empty or null.
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, movie.nameMovie);
            values.put(KEY_YEAR, movie.year);
            values.put(KEY_GENRE, movie.genre);
            values.put(KEY_RATING, movie.rating);
            values.put(KEY_RUNTIME, movie.runtime);
            values.put(KEY_PLOT, movie.plot);
            values.put(KEY_ACTORS, movie.actors);
            values.put(KEY_DIRECTOR, movie.director);
            values.put(KEY_RATED, movie.rated);
            values.put(KEY_VOTES, movie.votes);
            values.put(KEY_WRITER, movie.writer);
            values.put(KEY_NOTES, movie.movieNotes);
            // only overwrite these when the new values are not empty
            if(movie.imagePath!=null && movie.imagePath.trim().length()>0)
                values.put(KEY_IMAGE_PATH, movie.imagePath);
            // When an import line gives no resolution or filename, DownloadData sets them to "",
            // so the values already stored are kept.
            if(movie.resolutionV!=null && movie.resolutionV.trim().length()>0)
                values.put(KEY_RESOLUTION, movie.resolutionV);
            if(movie.ficheiro!=null && movie.ficheiro.trim().length()>0)
                values.put(KEY_FILENAME, movie.ficheiro);

            db.update(TABLE_MOVIE, values, KEY_LINK + "=?",
                    new String[]{id_link});
        }
        // During onUpgrade this close is balanced by the acquireReference call made before each
        // addMovie.
        db.close();
    }

    // Getting a single movie name
    public String getMovie(int id) {
        // Reads only id, name and year. Index 1 of that projection is the name.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_MOVIE, new String[] { KEY_ID,KEY_NAME, KEY_YEAR}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();


        String movieName= cursor.getString(1);
        cursor.close();
        return movieName;
    }

    /**
     * True for any text Double.parseDouble accepts, such as "7.5" or " 8 " with surrounding
     * spaces. Only NumberFormatException is caught, so a null argument still throws.
     */
    public static boolean isNumeric(String str)
    {
      boolean value=false;
      try {
        Double.parseDouble(str);
        value=true;
      }
      catch (NumberFormatException nfe) {
        value=false;
      }
      return value;
    }

    public void deleteMovie(String imdbLink){
        // The trimmed link must match exactly, including case, unlike the case-insensitive lookup
        // in addMovie.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MOVIE, KEY_LINK + "=?", new String[] { imdbLink.trim() });
        db.close();
    }



    /**
     * Input forms: "" returns every movie; "8" returns rating >= 8; "drama" or "1994" searches the
     * text columns; "7.5|nolan" returns rating >= 7.5 and any text field containing NOLAN;
     * "1994|drama" returns a year containing 1994 and drama in some other field. Every result is
     * ordered by name.
     */
    public  List<Movie> getMoviesSearch(String pesquisaCampo) {
        List<Movie> listMovie = new ArrayList<Movie>();

        String pesquisar="";
        String selectQuery = "SELECT  * FROM " + TABLE_MOVIE;
        // The split is on a literal pipe. Text without one gives an array of length 1 and falls to
        // the single-term branches.
        String[] parametrosPesquisa=pesquisaCampo.split("\\|");
        double num=0;
        String itemProcurar =pesquisaCampo;

        // When both parts are numeric, the first is the number: "8|1994" filters on rating >= 8
        // and looks for "1994" in the text columns, including year.
        if(parametrosPesquisa.length>1 && (isNumeric(parametrosPesquisa[0])||isNumeric(parametrosPesquisa[1]))){
            if(isNumeric(parametrosPesquisa[0]) ){
                num=Double.parseDouble(parametrosPesquisa[0]);
                itemProcurar=parametrosPesquisa[1];
            }else{
                num=Double.parseDouble(parametrosPesquisa[1]);
                itemProcurar=parametrosPesquisa[0];
            }
            // escape quotes for the SQL string literals
            itemProcurar = itemProcurar.replace("'", "''");

            boolean ratedCamp= false;
            // A number from 0 (exclusive) to 10 is read as a minimum rating; anything else is read
            // as a year. For example "0|x" gives a year filter of '%0%'.
            if(num>0 && num<=10){
                ratedCamp=true;
            }
            if(ratedCamp){
                pesquisar += "WHERE CAST("+KEY_RATING+" as REAL)" +">= "+num+" and (";
                pesquisar += " upper("+KEY_NAME+") like " +"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_YEAR+") like " +"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_GENRE+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_ACTORS+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_WRITER+") like " +"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_DIRECTOR+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_NOTES+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_RATED+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' )";
                selectQuery = selectQuery + " " + pesquisar + " ORDER BY " +  KEY_NAME;
            }else{
                // The fraction is dropped before matching the year: "2000.9|x" matches years
                // containing 2000. The year branch does not search the year column for the text
                // term.
                int numInt=(int)num;
                pesquisar += "WHERE upper("+KEY_YEAR+") like " +"'%" + numInt + "%' and (";
                pesquisar += " upper("+KEY_NAME+") like " +"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_GENRE+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_ACTORS+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_WRITER+") like " +"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_DIRECTOR+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_NOTES+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_RATED+") like "+"'%" + itemProcurar.toUpperCase().trim() + "%' )";
                selectQuery = selectQuery + " " + pesquisar + " ORDER BY " +  KEY_NAME;
            }
        }else if(pesquisaCampo.length()>0){
            boolean ratedCamp= false;
            if(isNumeric(pesquisaCampo)){
                num=Double.parseDouble(pesquisaCampo);
                if(num>0 && num<=10){
                    ratedCamp=true;
                }
            }
            // Numbers outside 0 (exclusive) to 10, such as "15", "0" or "1994", are searched as
            // text.
            if(!ratedCamp){
                // escape quotes for the SQL string literals
                pesquisaCampo = pesquisaCampo.replace("'", "''");
                pesquisar = "WHERE upper("+KEY_NAME+")" + " like " +"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_YEAR+") like " +"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_GENRE+") like "+"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_ACTORS+") like "+"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_RATED+") like "+"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_WRITER+") like "+"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_NOTES+") like "+"'%" + pesquisaCampo.toUpperCase().trim() + "%' or ";
                pesquisar += " upper("+KEY_DIRECTOR+") like "+"'%" + pesquisaCampo.toUpperCase().trim() + "%'";
            }else{
                // SQLite casts text that is not a number, such as "N/A", to 0.0, so those rows
                // never pass a positive threshold.
                pesquisar = "WHERE CAST("+KEY_RATING+" as REAL)" +">= "+Double.parseDouble(pesquisaCampo);
            }
            selectQuery = selectQuery + " " + pesquisar + " ORDER BY " +  KEY_NAME;
        }else{
            selectQuery = selectQuery + " ORDER BY " +  KEY_NAME;

        }

        // This goes through the override, so the search also works inside onUpgrade.
        SQLiteDatabase db =  getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Fields are read by the column positions from onCreate; notes is looked up by name.
        if (cursor.moveToFirst()) {
            do {
                Movie movieAux = new Movie();
                movieAux.nameMovie = cursor.getString(1);
                movieAux.year = cursor.getString(2);
                movieAux.genre = cursor.getString(3);
                movieAux.rating = cursor.getString(4);
                movieAux.runtime = cursor.getString(5);
                movieAux.rated = cursor.getString(11);
                movieAux.votes = cursor.getString(12);
                movieAux.director = cursor.getString(10);
                movieAux.writer = cursor.getString(13);
                movieAux.link = cursor.getString(8);
                movieAux.plot = cursor.getString(7);
                movieAux.imagePath = cursor.getString(6);
                movieAux.actors = cursor.getString(9);
                movieAux.resolutionV = cursor.getString(14);
                movieAux.ficheiro = cursor.getString(15);
                movieAux.movieNotes = cursor.getString(cursor.getColumnIndex(KEY_NOTES));
                listMovie.add(movieAux);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listMovie;
    }
}
