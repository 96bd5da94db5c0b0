/*
 * Builds the other-projects Compose screen and routes its callbacks: back finishes the activity, a
 * project with a package name opens in the Play Store app, and links open in any app that handles
 * ACTION_VIEW. A failed store launch falls back to the project url, and a failed url launch shows
 * a long toast.
 */
package eu.dranovo.hackendebug.projects

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import eu.dranovo.hackendebug.R

class OtherProjectsActivity : ComponentActivity() {

    /**
     * Both a missing handler and a refused launch end in the same toast, so a bad link does not
     * crash the screen.
     */
    private fun openExternalUri(url: String) {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.other_projects_open_error, Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, R.string.other_projects_open_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun openProject(project: OtherProject) {
        val packageName = project.packageName
        if (packageName == null) {
            openExternalUri(project.url)
            return
        }

        // setPackage pins the intent to the Play Store app, so on a device without it
        // startActivity throws ActivityNotFoundException and the web url opens instead.
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")
        ).setPackage("com.android.vending")

        try {
            startActivity(marketIntent)
        } catch (_: ActivityNotFoundException) {
            openExternalUri(project.url)
        } catch (_: SecurityException) {
            openExternalUri(project.url)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OtherProjectsTheme {
                OtherProjectsScreen(
                    onBack = ::finish,
                    onOpenProject = ::openProject,
                    onOpenBlog = { openExternalUri("https://developer-site.example") }
                )
            }
        }
    }
}
