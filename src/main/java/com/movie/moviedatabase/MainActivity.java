/*
 * Lists the stored movies that match the search box as "name (year)" rows. The list is rebuilt on
 * every resume and on each press of the search button. Tapping a row opens MovieNotesActivity with
 * that movie's link, notes, row position and the current search text. A RESULT_OK reply reaches
 * onActivityResult before the next onResume, so the returned search text and row position are in
 * place when listMovies rebuilds the list and selects that row.
 */
package com.movie.moviedatabase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start screen. Opens the movie database shared by the other screens, creates the poster
 * folder both import screens save into, and lists the local movies found by the search text.
 */
public class MainActivity extends Activity {
	/**
	 * Reassigned on each onCreate, so it holds the handler of the most recently created start
	 * screen; the tests read it statically.
	 */
	public static DatabaseHandler db;
	/**
	 * Kept in the same order as the list rows, because row clicks look it up by position;
	 * listMovies replaces it and the adapter together.
	 */
	private List<Movie> movies = new ArrayList<Movie>();
	// The position MovieNotesActivity returns under "idselect", selected when the list is rebuilt.
	private int numselected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		db = new DatabaseHandler(this);
		// The result of mkdirs is not checked: it is false when the folder already exists, so
		// repeat starts go on as normal.
		new File(Environment.getExternalStorageDirectory() + "/MovieResource/images/").mkdirs();

		Button buttonSearch = (Button) findViewById(R.id.buttonSearch);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listMovies();
			}
		});
		Button buttonSearchOnline = (Button) findViewById(R.id.buttonSearchOnline);
		buttonSearchOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SearchOnlineActivity.class));
			}
		});
		Button buttonDownloadData = (Button) findViewById(R.id.buttonDownloadData);
		buttonDownloadData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, DownloadData.class));
			}
		});
		ListView listView = (ListView) findViewById(R.id.listViewMovies);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				Movie movieAux = movies.get(position);
				EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
				Intent intent = new Intent(MainActivity.this, MovieNotesActivity.class);
				intent.putExtra("id_movie", movieAux.link);
				intent.putExtra("idselected", position);
				intent.putExtra("search", editTextSearch.getText().toString());
				intent.putExtra("notes", movieAux.movieNotes);
				// Request code 1 is not checked in onActivityResult, which acts on any RESULT_OK
				// reply.
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		listMovies();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
			// A RESULT_OK reply must carry an intent, since data is read without a null check.
			editTextSearch.setText(data.getStringExtra("search"));
			// onResume follows and lists that search again.
			numselected = data.getIntExtra("idselect", 0);
		}
	}

	public void listMovies() {
		EditText editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		// An empty box lists every stored movie; the tests show that terms joined with | must all
		// match and that results come sorted by name.
		movies = db.getMoviesSearch(editTextSearch.getText().toString());
		List<String> lines = new ArrayList<String>();
		for (Movie movieAux : movies) {
			lines.add(movieAux.nameMovie + " (" + movieAux.year + ")");
		}
		ListView listView = (ListView) findViewById(R.id.listViewMovies);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, lines));
		// For example, a reply with idselect 1 selects the second row once; resetting to 0 makes
		// the next rebuild start at the top.
		listView.setSelection(numselected);
		numselected = 0;
	}
}
