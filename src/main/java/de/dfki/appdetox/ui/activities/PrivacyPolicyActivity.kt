/*
 * Shows the privacy policy screen, where one button opens the bundled policy text in
 * WebViewActivity, one records acceptance and moves on to MainActivity, and one closes the screen.
 */
package de.dfki.appdetox.ui.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.dfki.appdetox.R
import de.dfki.appdetox.logging.BackgroundService
import de.dfki.appdetox.utils.AppDetoxApplication

class PrivacyPolicyActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        findViewById<Button>(R.id.privacyPolicyOpenButton).setOnClickListener {
            startActivity(WebViewActivity.getPrivacyLaunchIntent(this))
        }
        // Accepting starts the background service and saves the flag before opening MainActivity,
        // and finish() drops this screen from the back stack.
        findViewById<Button>(R.id.privacyPolicyAcceptButton).setOnClickListener {
            BackgroundService.startAppDetoxService()
            AppDetoxApplication.privacyPolicyPersistence.saveUserHasAcceptedPrivacyPolicy()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // Rejecting saves nothing and only closes the screen.
        findViewById<Button>(R.id.privacyPolicyRejectButton).setOnClickListener {
            finish()
        }
    }
}
