/*
 * Holds one movie's fields as public mutable strings, plus a database id, a selection flag and the
 * row checkbox shown for it, and flattens them into one tab-separated line.
 */
package com.movie.moviedatabase;

import android.widget.CheckBox;

public class Movie {

	public String nameMovie = "";
	public String year = "";
	public String genre = "";
	public String rating = "";
	public String runtime = "";
	public String imagePath = "";
	public String plot = "";
	public String link = "";
	public String actors = "";
	public String director = "";
	public String rated = "";
	public String votes = "";
	public String writer = "";
	public String resolutionV = "-";
	public String ficheiro = "-";
	public String tipo = "";
	public long idmovie = -1;
	/**
	 * -1 means not selected; any other value counts as selected, both in the adapter and in the
	 * import loop.
	 */
	public int selectedItem = -1;
	public String movieNotes = "-";
	public CheckBox cb;

	public String stringLine() {
		// Seventeen trimmed fields, and the fifth is always the literal released.
		String movieLine = nameMovie.trim() + "\t" + year.trim() + "\t"
				+ genre.trim() + "\t" + rated.trim() + "\t" + "released" + "\t"
				+ director.trim() + "\t" + writer.trim() + "\t"
				+ rating.trim() + "\t" + votes.trim() + "\t" + runtime.trim()
				+ "\t" + plot.trim() + "\t" + actors.trim() + "\t"
				+ imagePath.trim() + "\t" + link.trim() + "\t"+resolutionV.trim()+"\t"+ficheiro.trim()+"\t"+movieNotes.trim();
		return movieLine;
	}
}
