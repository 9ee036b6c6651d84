/*
 * Displays a local HTML asset in a WebView, with an up arrow in the toolbar that closes the
 * screen. Callers build the launch Intent through the companion helpers, which put the asset URL
 * into an extra that onCreate reads back and loads.
 */
package de.dfki.appdetox.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import de.dfki.appdetox.R

class WebViewActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Any error while installing the toolbar as the action bar is ignored, and setup
        // continues.
        try {
            setSupportActionBar((findViewById(R.id.toolbar) as Toolbar))
        } catch (ignored: Throwable) {
        }


        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<WebView>(R.id.webview)
                .loadUrl(intent.getStringExtra(EXTRA_URL))
    }

    /**
     * The up arrow finishes the activity and reports the item as handled; other items get the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem)
            = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    companion object {

        @JvmStatic
        fun getAboutLaunchIntent(context: Context) =
                Intent(context, WebViewActivity::class.java)
                        .putExtra(EXTRA_URL, "file:///android_asset/about.html")

        @JvmStatic
        fun getPrivacyLaunchIntent(context: Context) =
                Intent(context, WebViewActivity::class.java)
                        .putExtra(EXTRA_URL, "file:///android_asset/privacy.html")

        /**
         * The key is private, so the URL extra is set only through the two launch helpers above.
         */
        private const val EXTRA_URL = "extra_url"
    }
}
