/*
 * Lets the user edit the notes of one movie and save them to the shared database at
 * MainActivity.db. onCreate reads the movie id, notes, search text and selected index from the
 * launching Intent, shows the existing notes, and adds a banner ad when a network is up. The save
 * button writes the notes, hands the search text and index back to the caller with RESULT_OK, and
 * closes the activity. The lifecycle overrides forward to the ad view only when it was created.
 */
package com.movie.moviedatabase;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MovieNotesActivity  extends Activity {
	private String notas;
	private  AdView adView;
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN";
	private String pesquisa;
	private int numselected = 0;
	private String id_movie;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnotes);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A missing idselected fails the Integer unboxing, and a missing notes value fails the
		// trim below.
		id_movie = (String) getIntent().getExtras().get("id_movie");
		numselected = (Integer) getIntent().getExtras().get("idselected");
		pesquisa = (String) getIntent().getExtras().get("search");
		notas = (String) getIntent().getExtras().get("notes");

		// Shorter text, such as the "-" stored for blank notes, leaves the box empty.
		if (notas.trim().length() >= 2) {
			EditText editTextNome = (EditText) findViewById(R.id.editTextNotes);
			editTextNome.setText(notas);
		}
		
		if (isNetworkAvailable()) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AD_UNIT_ID);
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_Notes);
			layout.addView(adView, 0);
		
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);	
		}
		addButtonListener();
	}

	public void addButtonListener() {
		Button myButton = (Button) findViewById(R.id.buttonAddNotes);
		myButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editTextNome = (EditText) findViewById(R.id.editTextNotes);
				// Fewer than two non-blank characters are replaced by "-", the value that onCreate
				// later hides.
				if (editTextNome.getText().toString().trim().length() < 2) {
					editTextNome.setText("-");
				}
				MainActivity.db.updatenotes(editTextNome.getText().toString(),
						id_movie);
				Toast toast = Toast.makeText(getApplicationContext(),
						"Notes added to movie!", Toast.LENGTH_LONG);
				toast.show();
				Intent intent = new Intent();
				intent.putExtra("search", pesquisa);
				// Returned under the key idselect, while it came in as idselected.
				intent.putExtra("idselect", numselected);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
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
}
