/*
 * Shows a consent wall and moves on to MainActivity only once the User Messaging Platform reports
 * that ads may be requested. The check runs on every resume and again after the privacy options
 * form closes, so consent gathered by either path advances the user. The other buttons open the
 * store listing and the privacy policy in external apps.
 */
package eu.dranovo.hackendebug.ads

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

import com.google.android.material.button.MaterialButton
import com.google.android.ump.UserMessagingPlatform

import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R

/**
 * Blocks the app until ads can be requested under the user's consent
 */
class GdprWallActivity : AppCompatActivity() {

    /**
     * Proceeds to the main activity once the consent information
     * allows requesting ads.
     */
    private fun checkConsentAndProceed() {
        val consentInformation = UserMessagingPlatform.getConsentInformation(this)

        // Check if ads can be requested
        if (consentInformation.canRequestAds()) {
            // User has already given consent, or consent is not required
            // Proceed to main activity
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP drops any activities above an existing MainActivity, and finish() removes
            // this wall so Back cannot return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity: Activity = this
        // Registered with enabled set to false, so this callback does not intercept Back until
        // something enables it.
        onBackPressedDispatcher.addCallback(this, false) {
            activity.moveTaskToBack(true)
        }
        setContentView(R.layout.activity_gdpr_wall)

        // Consent button
        findViewById<MaterialButton>(R.id.btnConsent).setOnClickListener {
            UserMessagingPlatform.showPrivacyOptionsForm(this) { formError ->
                if (formError != null) {
                    Toast.makeText(this, formError.message, Toast.LENGTH_SHORT).show()
                }
                // Runs whether or not the form reported an error, since consent may still have
                // changed.
                checkConsentAndProceed()
            }

        }

        // Premium button
        findViewById<MaterialButton>(R.id.btnPremium).setOnClickListener {
            // The catch keeps a missing store or browser app from crashing the wall.
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=com.example.debugapp.full".toUri()
                )
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Could not open store", Toast.LENGTH_SHORT).show()
            }
        }

        // Privacy Policy button
        findViewById<MaterialButton>(R.id.btnPrivacy).setOnClickListener {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    "https://appmaker.example/app_privacy".toUri()
                )
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks after returning from the store, browser or form, where consent may have
        // changed.
        checkConsentAndProceed()
    }
}
