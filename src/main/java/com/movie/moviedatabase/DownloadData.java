/*
 * Imports movies from a list of IMDb IDs that the user types or adds by scanning QR codes. Each
 * line has the form id[;resolution[;filename]]. The import button passes all lines to
 * DownloadWebpageTask. For each line, that task fetches JSON with getJSONfromURL, turns it into a
 * Movie with trataJson (which also saves the poster to external storage), and saves it through
 * MainActivity.db.addMovie. When the task ends it shows how many movies were imported and closes
 * the activity. A banner ad is added only when a network is connected at start.
 */
package com.movie.moviedatabase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadData extends Activity {
    public DatabaseHandler db;
    int screenWidth;
    int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_data_layout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Keeps the soft keyboard hidden when the screen opens, even though it contains a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        screenWidth=displaymetrics.widthPixels;
        screenHeight=displaymetrics.heightPixels;

        // Listeners are attached after setContentView, because findViewById needs the layout to be
        // in place.
        addButtonListener();
        addButtonQrcodeListener();


        // The banner is created only when a network is connected; otherwise adView stays null, and
        // the lifecycle methods check for that.
        if(isNetworkAvailable()){
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AD_UNIT_ID);

            LinearLayout layout = (LinearLayout)findViewById(R.id.linearlayoutDownload);
            // Index 0 puts the banner above the other views in the layout.
            layout.addView(adView,0);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }


    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private AdView adView;

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }
    @Override
    public void onPause() {
        // The ad is paused before super.onPause, and destroyed before super.onDestroy below.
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

    /**
     * Starts the import. Each line of the text field becomes one entry; for example
     * "tt0111161;1080p;film.mkv\ntt0068646" gives two entries. The text field and import button
     * stay disabled until onPostExecute enables them again.
     */
    public void addButtonListener() {
        Button imgButton = (Button)findViewById(R.id.button3);
        // Call when button is clicked
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable()){
                    EditText editAux = (EditText)findViewById(R.id.editText);
                    String[] listaFilmes= editAux.getText().toString().split("\n");
                    editAux.setEnabled(false);

                    Button button = (Button)findViewById(R.id.button3);
                    button.setEnabled(false);

                    Button imgButton = (Button)findViewById(R.id.button4);
                    imgButton.setEnabled(true);
                    // The whole array is passed as one argument, so doInBackground finds it at
                    // params[0].
                    new DownloadWebpageTask().execute(listaFilmes);
                }else{
                    // Without a network nothing is disabled or imported; only this dialog is
                    // shown.
                    AlertDialog.Builder adb = new AlertDialog.Builder(DownloadData.this);
                    adb.setTitle("Importing...");
                    adb.setMessage("No internet connection detected");
                    adb.setPositiveButton("Ok", null);
                    adb.show();
                }
            }
        });
    }

    public void addButtonQrcodeListener() {
        Button imgButton = (Button)findViewById(R.id.button4);
        // Call when button is clicked
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the barcode scanner. Its result returns to this activity through
                // onActivityResult.
                IntentIntegrator scanIntegrator = new IntentIntegrator(DownloadData.this);
                scanIntegrator.initiateScan();
            }
        });
    }

    //respond to the qrcode scan returning to this activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from a scan, and
        // getContents is null when the scan was cancelled.
        if (scanningResult != null && scanningResult.getContents() != null) {
            //we ve got content
            String scanContent = scanningResult.getContents();

            EditText editAux = (EditText)findViewById(R.id.editText);

            // Each scan is added as a new line, so it becomes its own import entry. If the field
            // was empty, the first line is blank, and doInBackground skips it.
            editAux.setText(editAux.getText().toString()+"\n"+scanContent);

        }
        else{
            //invalid scan data or scan canceled
            Toast toast = Toast.makeText(getApplicationContext(),
                    "No scan data received!", Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Sends a POST request and returns the response body parsed as a JSONObject. Every error is
     * swallowed. If the request fails, is stays null, reading it throws, result stays "", and
     * parsing "" fails, so the method returns null. The same happens for a body that is not a JSON
     * object.
     */
    public static JSONObject getJSONfromURL(String url){
        String result = "";
        JSONObject jsonObject=null;
        InputStream is=null;
        //http post
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
        }catch(Exception e){
        }

        //convert response to string
        try{
            // The body is decoded as UTF-8, and lines are rejoined with "\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result=sb.toString();
        }catch(Exception e){

        }

        // If parsing fails, jsonObject stays null and callers must check for that.
        try{
            jsonObject = new JSONObject(result);
        }catch(JSONException e){

        }
        return jsonObject;
    }

    /**
     * The progress dialog is a field initializer, so it appears as soon as the task is constructed
     * on the UI thread in onClick.
     */
    private class DownloadWebpageTask extends AsyncTask<String[], Void, String> {
            ProgressDialog progDialog = ProgressDialog.show(DownloadData.this, "Processing", "Importing movies...", true,true);

            @Override
            protected String doInBackground(String[]... params) {
                // This text is returned only if an exception ends the loop before the count is
                // set. Movies saved before that point stay saved.
                String resultado="Unable to retrieve web page. URL may be invalid.";
                try {
                    // Counts only entries whose JSON became a Movie. Lines that are blank, fail to
                    // download or have Response false are not counted.
                    int numMo=0;
                    // params[0] is the array of lines passed to execute.
                    for(int i=0;i<params[0].length;i++) {
                        // each line: imdbID[;resolution[;filename]]
                        String[] ttTitle = params[0][i].split(";");

                        // Blank lines are skipped; "".split(";") gives one empty element.
                        if (ttTitle[0].trim().length() > 0) {
                            JSONObject json = getJSONfromURL("http://www.omdbapi.com/?i=" + ttTitle[0].trim() + "&plot=full");
                            if (json != null) {
                                Movie movieAux = trataJson(json);
                                if (movieAux != null) {
                                    // Empty strings, not null, make addMovie keep a stored
                                    // resolution and filename when the line does not give new
                                    // ones.
                                    movieAux.resolutionV="";
                                    movieAux.ficheiro="";
                                    // A line with more than three parts matches neither case:
                                    // "tt1;720p;a.mkv;x" imports the movie with an empty
                                    // resolution and filename.
                                    if (ttTitle.length == 2) {
                                        movieAux.resolutionV = ttTitle[1];
                                    }
                                    if (ttTitle.length == 3) {
                                        movieAux.resolutionV = ttTitle[1];
                                        movieAux.ficheiro = ttTitle[2];
                                    }
                                    if (movieAux != null) {
                                        // Runs on the background thread and saves through the
                                        // DatabaseHandler held by MainActivity. addMovie updates a
                                        // movie already stored with the same link.
                                        MainActivity.db.addMovie(movieAux);
                                    }
                                    ++numMo;
                                }
                            }
                        }
                    }
                    // A successful run returns the count with a leading space, and the toast then
                    // reads " 3 movie(s) imported!".
                    resultado=" "+numMo;
                } catch (Exception e) {
                }
                return resultado;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread, so it can dismiss the dialog and change views.
                progDialog.dismiss();
                Toast.makeText(getApplicationContext(),result + " movie(s) imported!",Toast.LENGTH_LONG).show();
                EditText editAux = (EditText)findViewById(R.id.editText);
                editAux.setEnabled(true);

                Button button = (Button)findViewById(R.id.button3);
                button.setEnabled(true);

                Button imgButton = (Button)findViewById(R.id.button4);
                imgButton.setEnabled(true);
                // Closes this screen once the import is finished.
                finish();
            }
        }


    /**
     * Turns a lookup response into a Movie, or returns null. JSONObject.getBoolean accepts a
     * boolean or the strings "true"/"false" in any case. Response false gives null, and so does
     * any missing key, because getString then throws JSONException.
     */
    public Movie trataJson(JSONObject json){
        String nomeImagem="";
        Movie movieAux = null;
        try{
            Boolean responseOk = json.getBoolean("Response");

            if(responseOk) {
                movieAux=new Movie();
                movieAux.nameMovie= json.getString("Title");
                movieAux.director = json.getString("Director");
                movieAux.writer = json.getString("Writer");
                movieAux.genre = json.getString("Genre");
                movieAux.actors = json.getString("Actors");
                movieAux.runtime = json.getString("Runtime");
                movieAux.link = json.getString("imdbID");
                movieAux.year = json.getString("Year");
                movieAux.plot = json.getString("Plot");
                movieAux.rating = json.getString("imdbRating");
                movieAux.votes = json.getString("imdbVotes");
                movieAux.rated = json.getString("Rated");

                nomeImagem = json.getString("Poster");
                // The poster is stored as <imdbID>.jpg under MovieResource/images on external
                // storage. An existing file is reused without downloading it again. A Poster value
                // that is not a URL, such as "N/A", makes the download fail, so no file exists and
                // imagePath is not set.
                if(nomeImagem.length()>0) {
                    File SDCardRoot = Environment.getExternalStorageDirectory();

                    File imagesDir = new File(SDCardRoot + "/MovieResource/images/");
                    File file = new File(imagesDir, movieAux.link + ".jpg");
                    // The file name comes from the response's imdbID. A name whose canonical path
                    // leads out of the images folder, such as "../x", gets no poster.
                    if (isInsideFolder(imagesDir, file)) {
                        if (!file.exists()) {
                            downloadImagefile(nomeImagem, movieAux.link + ".jpg");
                        }
                        // A failed download leaves no file, and imagePath stays unset.
                        if (file.exists()) {
                            movieAux.imagePath = movieAux.link + ".jpg";
                        }
                    }
                }
            }
        }catch (JSONException e) {
            movieAux=null;
        }
        return movieAux;
    }

    /**
     * The separator is added so that a sibling folder does not count:
     * "/sd/MovieResource/images2/a.jpg" does not start with "/sd/MovieResource/images/".
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads urlString into the images folder under ficheiroNome. Any error, including a
     * missing images folder, lands in the catch block.
     */
    public void downloadImagefile(String urlString,String ficheiroNome){
        File imagesDir = new File(Environment.getExternalStorageDirectory() + "/MovieResource/images/");
        try {
            if (!isInsideFolder(imagesDir, new File(imagesDir, ficheiroNome))) {
                return;
            }
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // A plain GET with no request body.
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            File SDCardRoot = Environment.getExternalStorageDirectory();
            // create a new file, to save the download files
            File file = new File(SDCardRoot + "/MovieResource/images/", ficheiroNome);
            // Stream used for writing the data coming from the URL
            FileOutputStream fileOutput = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Stream used for reading the data from the internet
            InputStream inputStream = urlConnection.getInputStream();

            // Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.close();
            inputStream.close();
            urlConnection.disconnect();
        } catch (Exception e) {
            // A partial file is removed, so that the next import downloads the poster again.
            new File(imagesDir, ficheiroNome).delete();
        }
    }

    /**
     * True only when there is an active network and it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sets a width of 500 and a height of 200 pixels on the scroll view's current layout params
     * object.
     */
    public void resizeApp(){
        ScrollView scroll=(ScrollView)findViewById(R.id.scrollView);
        ViewGroup.LayoutParams lpImage = scroll.getLayoutParams();
        lpImage.width=500;
        lpImage.height=200;
    }

}
