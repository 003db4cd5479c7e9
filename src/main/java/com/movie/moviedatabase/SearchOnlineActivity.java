/*
 * Searches the OMDb service for titles and imports the chosen ones into the local database at
 * MainActivity.db. The search button starts DownloadWebpageTask, whose JSON trataJson parses into
 * Movies shown through ListMoviesAdapter. The user marks rows by checkbox or row tap, which sets
 * each Movie's selectedItem. The import button collects the ids of marked movies and runs
 * DownloadWebpageTaskM, which fetches details per id, downloads posters to external storage, adds
 * each movie and closes the activity. Both tasks disable the inputs while they run and re-enable
 * them in onPostExecute.
 */
package com.movie.moviedatabase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchOnlineActivity extends Activity {
	ListView listaView;

	Button buttonInsert;
	private AdView adView;
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_online);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		buttonInsert = (Button) findViewById(R.id.buttonInsertBD);
		// Hidden until a search returns at least one movie.
		buttonInsert.setVisibility(View.GONE);
		listaView = (ListView) findViewById(R.id.listViewSearchOnline);
		setuplistener();

		buttonimportListener();
		addlistviewlistener();
		
		// The banner is created only if a network is up at this moment; otherwise adView stays
		// null, which the lifecycle methods check.
		if (isNetworkAvailable()) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AD_UNIT_ID);
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout1);
			layout.addView(adView, 0);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	public void addlistviewlistener() {
		ListView lv = (ListView) findViewById(R.id.listViewSearchOnline);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// The row's tag is the Movie set by ListMoviesAdapter. setChecked does not fire
				// the checkbox's click listener, so selectedItem is updated here as well.
				Movie movieAux = (Movie) v.getTag();
				if (movieAux.cb.isChecked()) {
					movieAux.selectedItem = -1;
					movieAux.cb.setChecked(false);
				} else {
					movieAux.selectedItem = 1;
					movieAux.cb.setChecked(true);
				}
			}
		});
	}

	/**
	 * Reads the Movie from the tag the adapter put on the clicked image and opens the IMDb title
	 * page for its imdbID in a browsable app.
	 */
	public void imageLinkclick(View v) {
		Movie movieAux = (Movie) v.getTag();
		String movieLink = "http://www.imdb.com/title/" + movieAux.link;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(movieLink));
		startActivity(intent);
	}
	public void buttonimportListener() {
		Button myButton = (Button) findViewById(R.id.buttonInsertBD);
		myButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the ids of marked movies joined by ";", e.g. tt1 and tt2 give "tt1;tt2";
				// with nothing marked it stays empty.
				String conjunto = "";
				int numI = 0;
				ListView listaViewSearch = (ListView) findViewById(R.id.listViewSearchOnline);
				// Walks the adapter's items rather than the visible rows, so marks on rows
				// scrolled off screen count too.
				for (int i = 0; i < listaViewSearch.getAdapter().getCount(); i++) {
					Movie movieAux = (Movie) listaViewSearch.getAdapter().getItem(
							i);
					if (movieAux.selectedItem != -1) {
						if (numI == 0) {
							conjunto = movieAux.link;
						} else {
							conjunto = conjunto + ";" + movieAux.link;
						}
						numI++;
					}
				}
				if (isNetworkAvailable()) {
					// Splitting back gives one id per element. An empty selection gives a single
					// empty element, which the task skips, so the toast reports 0 movies.
					String[] listaFilmes = conjunto.split(";");
					EditText editTextNome = (EditText) findViewById(R.id.editTextSearchOnline);
					// These stay disabled until DownloadWebpageTaskM's onPostExecute re-enables
					// them.
					editTextNome.setEnabled(false);
					ImageButton buttonProcurar = (ImageButton) findViewById(R.id.imageButtonSearchOnline);
					buttonProcurar.setEnabled(false);
					Button button = (Button) findViewById(R.id.buttonInsertBD);
					button.setEnabled(false);
					listaViewSearch.setEnabled(false);
					new DownloadWebpageTaskM().execute(listaFilmes);
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(
							SearchOnlineActivity.this);
					adb.setTitle("Error");
					adb.setMessage("No internet connection detected");
					adb.setPositiveButton("Ok", null);
					adb.show();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Sets the same three listeners again; each setter replaces the listener set in onCreate.
		setuplistener();
		buttonimportListener();
		addlistviewlistener();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setuplistener() {

		ImageButton buttonProcurar = (ImageButton) findViewById(R.id.imageButtonSearchOnline);
		buttonProcurar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText editTextNome = (EditText) findViewById(R.id.editTextSearchOnline);

				// Only the text box and the search button are disabled here; onPostExecute
				// re-enables both.
				if (isNetworkAvailable()) {
					editTextNome.setEnabled(false);
					ImageButton buttonProcurar = (ImageButton) findViewById(R.id.imageButtonSearchOnline);
					buttonProcurar.setEnabled(false);
					// The raw text is passed on; DownloadWebpageTask splits out a year and
					// URL-encodes the rest.
					String[] listaFilmes = { editTextNome.getText().toString() };
					new DownloadWebpageTask().execute(listaFilmes);
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(
							SearchOnlineActivity.this);
					adb.setTitle("Error");
					adb.setMessage("No internet connection detected");
					adb.setPositiveButton("Ok", null);
					adb.show();
				}
			}
		});

	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Turns a search response into Movies with only name, year, imdbID and type filled. Returns
	 * null when the Search array is absent or any entry lacks one of these four keys, since
	 * getJSONArray and getString throw JSONException then. A response with an empty array yields
	 * an empty list.
	 */
	public List<Movie> trataJson(JSONObject json) {

		JSONArray titleMovies = null;
		List<Movie> listaMovie = new ArrayList<Movie>();
		try {
			titleMovies = json.getJSONArray("Search");
			if (titleMovies != null) {
				for (int i = 0; i < titleMovies.length(); i++) {

					JSONObject title = titleMovies.getJSONObject(i);
					Movie movieAux = new Movie();
					movieAux.nameMovie = title.getString("Title");
					movieAux.year = title.getString("Year");
					movieAux.link = title.getString("imdbID");
					movieAux.tipo = title.getString("Type");
					listaMovie.add(movieAux);

				}
			} else
				return null;

		} catch (JSONException e) {
			return null;
		}

		return listaMovie;
	}

	/**
	 * Saves the body of a GET to urlString as ficheiroNome inside MovieResource/images under
	 * external storage. It runs on the import task's background thread through trataJsonM.
	 */
	public void downloadImagefile(String urlString, String ficheiroNome) {
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File imagesDir = new File(SDCardRoot + "/MovieResource/images/");
		File file = new File(imagesDir, ficheiroNome);
		try {
			// A name that resolves outside the images directory, such as "../x.jpg", makes the
			// method return before any request is made.
			if (!file.getCanonicalPath().startsWith(
					imagesDir.getCanonicalPath() + File.separator)) {
				return;
			}

			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			urlConnection.connect();
			FileOutputStream fileOutput = new FileOutputStream(file);
			InputStream inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// Copies in 1 KB chunks until the stream ends. On any exception, including a missing
			// images directory, the partial file is removed, so the caller finds no file.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			fileOutput.close();
			inputStream.close();
			urlConnection.disconnect();

		} catch (Exception e) {
			file.delete();
		}
	}

	/**
	 * Builds a full Movie from a detail response. Returns null when Response is false or any
	 * listed key is missing; org.json's getBoolean also accepts the strings "True" and "False".
	 */
	public Movie trataJsonM(JSONObject json) {

		try {
			Boolean responseOk = json.getBoolean("Response");
			if (responseOk) {
				Movie movie = new Movie();
				movie.nameMovie = json.getString("Title");
				movie.director = json.getString("Director");
				movie.writer = json.getString("Writer");
				movie.genre = json.getString("Genre");
				movie.actors = json.getString("Actors");
				movie.runtime = json.getString("Runtime");
				movie.link = json.getString("imdbID");
				movie.year = json.getString("Year");
				movie.plot = json.getString("Plot");
				movie.rating = json.getString("imdbRating");
				movie.votes = json.getString("imdbVotes");
				movie.rated = json.getString("Rated");
				
				String nomeImagem = json.getString("Poster");
				// The poster is downloaded only if "<id>.jpg" is not already on disk. imagePath is
				// set only when the file is there.
				if (nomeImagem.length() > 0) {
					File SDCardRoot = Environment.getExternalStorageDirectory();
					File file = new File(SDCardRoot
							+ "/MovieResource/images/", movie.link + ".jpg");
					if (!file.exists()) {
						downloadImagefile(nomeImagem, movie.link + ".jpg");
					}
					if (file.exists()) {
						movie.imagePath = movie.link + ".jpg";
					}
				}
				return movie;
			} else
				return null;

		} catch (JSONException e) {
			return null;
		}

	}

	/**
	 * Posts to url and parses the whole body as one JSON object. Every failure is swallowed: if
	 * the request fails the stream stays null, reading it throws and is caught, result stays
	 * empty, and parsing that throws, so the method returns null. It also returns null when the
	 * body is not a JSON object.
	 */
	public static JSONObject getJSONfromURL(String url) {
		// initialize
		InputStream is = null;
		String result = "";
		JSONObject jsonObject = null;

		// http post
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
		}

		// convert response to string
		try {
			// Each line is re-joined with a newline; the reader's buffer is only 8 characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();

			result = sb.toString();
		} catch (Exception e) {
		}

		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
		}
		return jsonObject;
	}

	private class DownloadWebpageTaskM extends
			AsyncTask<String[], Void, String> {
		/**
		 * Created with the task on the UI thread, so the dialog appears as soon as the import
		 * button is tapped; it is cancelable and is dismissed in onPostExecute.
		 */
		ProgressDialog progDialog = ProgressDialog.show(
				SearchOnlineActivity.this, "Processing",
				"Importing movies to local database...", true, true);

		@Override
		protected String doInBackground(String[]... params) {
			// Returned if an exception escapes the loop; onPostExecute then shows this text in
			// front of the imported suffix.
			String s = "Unable to retrieve web page. URL may be invalid.";
			int numMo = 0;
			try {
				for (int i = 0; i < params[0].length; i++) {
					// Entries from the import button hold a single id, so ttTitle has length 1 and
					// resolutionV and ficheiro stay empty; an entry of the form id;res or
					// id;res;file fills them.
					String[] ttTitle = params[0][i].split(";");
					if (ttTitle[0].trim().length() > 0) {
						// A full-plot detail lookup by imdbID, made one id at a time.
						JSONObject json = getJSONfromURL("http://www.omdbapi.com/?i="
								+ ttTitle[0].trim() + "&plot=full");
						if (json != null) {
							Movie movieAux = trataJsonM(json);
							if (movieAux == null) {
								continue;
							}

							movieAux.resolutionV = "";
							movieAux.ficheiro = "";
							if(ttTitle.length == 2)
							{
								movieAux.resolutionV = ttTitle[1];
							}
							if(ttTitle.length == 3)
							{
								movieAux.resolutionV = ttTitle[1];
								movieAux.ficheiro = ttTitle[2];
							}
							


							if (movieAux != null) {

								MainActivity.db.addMovie(movieAux);

							}
							// Counts only movies that parsed; a null response or a null trataJsonM
							// result is skipped without counting.
							numMo++;

						}

					}
				}
				// E.g. two imported ids give " 2", shown as " 2 movie(s) imported!".
				s = " " + numMo;

			} catch (Exception e) {
			}
			return s;
		}

		protected void onPostExecute(String resultado) {
			progDialog.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), resultado
					+ " movie(s) imported!", Toast.LENGTH_LONG);
			toast.show();
			EditText editTextNome = (EditText) findViewById(R.id.editTextSearchOnline);
			editTextNome.setEnabled(true);
			ImageButton buttonProcurar = (ImageButton) findViewById(R.id.imageButtonSearchOnline);
			buttonProcurar.setEnabled(true);
			Button button = (Button) findViewById(R.id.buttonInsertBD);
			button.setEnabled(true);
			ListView listaViewSearch = (ListView) findViewById(R.id.listViewSearchOnline);
			listaViewSearch.setEnabled(true);
			// The activity closes after every import, whatever the count.
			finish();
		}

	}

	/**
	 * Runs a title search. The text goes in as a one-element array, and the result list is kept in
	 * listaMovie for onPostExecute.
	 */
	private class DownloadWebpageTask extends
			AsyncTask<String[], Void, String> {
		List<Movie> listaMovie;
		/**
		 * Shown as soon as the task is constructed in the search click handler.
		 */
		ProgressDialog progDialog = ProgressDialog.show(
				SearchOnlineActivity.this, "Processing", "Searching movies...",
				true, true);

		@Override
		protected String doInBackground(String[]... params) {
			String s = "Unable to retrieve movie. Online server may be down.";

			try {
				String linkAux = params[0][0];
				// Examples: "Star Wars 1977" ends in 1977, so it searches "Star Wars" with y=1977.
				// "Apollo 13" fails the year test and "Alien" has one word, so both search the
				// whole text.
				String[] parametros = linkAux.split(" ");
				int erro_ = -1;
				// a trailing number above 1900 is taken as the release year
				if (parametros.length > 1) {
					try {
						int ano = Integer.parseInt(parametros[parametros.length - 1]);

						if (ano <= 1900) {
							erro_ = 1;
						}
					} catch (Exception e) {
						erro_ = 1;
					}
				} else
					erro_ = 1;

				JSONObject json = null;
				if (erro_ == 1) {
					// URLEncoder turns spaces into "+", so "Apollo 13" becomes Apollo+13.
					linkAux = URLEncoder.encode(linkAux, "UTF-8");
					json = getJSONfromURL("http://www.omdbapi.com/?s="
							+ linkAux.trim());
				} else {
					String pesquisa = "";
					// Rejoins every word but the last with single spaces.
					for (int i = 0; i < parametros.length - 1; i++) {

						if (i == 0)
							pesquisa = parametros[i].trim();
						else
							pesquisa = pesquisa + " " + parametros[i].trim();
					}
					pesquisa = URLEncoder.encode(pesquisa, "UTF-8");
					json = getJSONfromURL("http://www.omdbapi.com/?s="
							+ pesquisa
							+ "&y="
							+ parametros[parametros.length - 1].trim());
				}
				// onPostExecute ignores this string and decides from listaMovie alone.
				if (json == null)
					s = "";
				else {
					// listaMovie may still be null here if trataJson rejected the response.
					listaMovie = trataJson(json);
					s = " ";

				}
			} catch (Exception e) {
			}
			return s;
		}

		protected void onPostExecute(String resultado) {
			progDialog.dismiss();
			EditText editTextNome = (EditText) findViewById(R.id.editTextSearchOnline);
			editTextNome.setEnabled(true);
			ImageButton buttonProcurar = (ImageButton) findViewById(R.id.imageButtonSearchOnline);
			buttonProcurar.setEnabled(true);
			Button button = (Button) findViewById(R.id.buttonInsertBD);

			ListView listaViewSearch = (ListView) findViewById(R.id.listViewSearchOnline);
			// listaMovie is null when the request, parsing or matching failed. Both null and an
			// empty list clear the list and hide the import button.
			if (listaMovie == null || listaMovie.size() == 0) {
				listaViewSearch.setAdapter(null);
				button.setVisibility(View.GONE);
			} else {

				// A new adapter is built per search, so row selections start from each new Movie's
				// default selectedItem of -1.
				ListMoviesAdapter listaMoviesSearch = new ListMoviesAdapter(
						SearchOnlineActivity.this, R.layout.listsearchonline,
						listaMovie);
				listaViewSearch.setAdapter(listaMoviesSearch);
				listaMoviesSearch.notifyDataSetChanged();
				button.setVisibility(View.VISIBLE);
			}

		}

	}
}
