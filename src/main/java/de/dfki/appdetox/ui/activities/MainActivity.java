package de.dfki.appdetox.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dfki.appdetox.R;
import de.dfki.appdetox.logging.BackgroundService;
import de.dfki.appdetox.utils.AppDetoxApplication;

/**
 * The launcher: sends the user to the privacy policy until it is accepted, then starts the
 * background service and shows the main screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppDetoxApplication.getPrivacyPolicyPersistence().getHasUserAcceptedPrivacyPolicy().blockingFirst()) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            finish();
            return;
        }
        BackgroundService.startAppDetoxService();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(WebViewActivity.getAboutLaunchIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
