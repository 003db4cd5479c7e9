/*
 * Draws each Movie of a search result as a row with a colored title line, an image link and a
 * checkbox. getView tags the row and its child views with the Movie so handlers in the activity
 * can reach it. The selection is kept in the Movie's selectedItem field, and the checkbox is
 * stored in the Movie's cb field so a row tap can toggle it.
 */
package com.movie.moviedatabase;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ListMoviesAdapter extends ArrayAdapter<Movie> {
	private int layoutResourceId;
	/**
	 * Sized once from the list length at construction; the click handler sets the flag at the
	 * row's position.
	 */
	private final boolean[] mCheckedState;
	private Context context;
	private List<Movie> items;
	int posicao =-1;
	String movieLink;

	public ListMoviesAdapter(Context context, int layoutResourceId,
			List<Movie> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.items = items;
		mCheckedState = new boolean[items.size()];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused; context must be an
		// Activity or this cast throws.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View row = inflater.inflate(layoutResourceId, parent, false);

		Movie movieAux = items.get(position);
		posicao = position;

		TextView textViewNome = (TextView) row.findViewById(R.id.nomeMovieBD);
		movieLink = "http://www.imdb.com/title/" + movieAux.link;
		textViewNome.setTag(movieAux);
		ImageView img = (ImageView) row.findViewById(R.id.imageviewLink);
		img.setTag(movieAux);

		String textHTML = "<font color=#ffffb400>" + movieAux.nameMovie
				+ "</font>&nbsp;&nbsp;<font color=#FFFFFF>&nbsp;["
				+ movieAux.tipo + "]&nbsp;<i>(" + movieAux.year
				+ ")</i></a></font>";
		textViewNome.setText(Html.fromHtml(textHTML));
		textViewNome.setTag(movieAux);

		CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox1);
		checkBox.setTag(movieAux);
		
		// The box is set from the Movie rather than from any old view, so a freshly inflated row
		// shows the selection made earlier.
		if (movieAux.selectedItem != -1) {
			checkBox.setChecked(true);
		} else
			checkBox.setChecked(false);

		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				Movie movieA = (Movie) cb.getTag();
				if (cb.isChecked()) {
					movieA.selectedItem = 1;
					mCheckedState[position] = true;
				} else {
					movieA.selectedItem = -1;
					mCheckedState[position] = false;
				}

			}

		});
		movieAux.cb = checkBox;
		row.setTag(movieAux);
	
		return row;

	}

	
}
