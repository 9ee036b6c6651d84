/*
 * Shows an about screen: a toolbar whose up arrow closes the activity, and a WebView that renders
 * an HTML page packaged in the app's assets.
 */
package de.dfki.appdetox.ui.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import de.dfki.appdetox.R;

public class AboutActivity extends AppCompatActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    Toolbar mainToolBar = (Toolbar) findViewById(R.id.toolbar);
    try {
      setSupportActionBar(mainToolBar);
    } catch (Throwable t) {
      // failures while installing the toolbar are ignored
    }
    // The up arrow enabled here reaches onOptionsItemSelected with the id android.R.id.home.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    WebView aboutWeb = (WebView) findViewById(R.id.aboutPage);
    aboutWeb.loadUrl("file:///android_asset/about.html");
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean toReturn;
    switch (item.getItemId()) {
      // Up finishes this activity and returns true to mark the item handled; every other item goes
      // to the superclass.
      case android.R.id.home:
        finish();
        toReturn = true;
        break;
      default:
        toReturn = super.onOptionsItemSelected(item);
        break;
    }
    return toReturn;
  }
}
