/*
 * Shows the bundled help page in a dialog without a title. onCreateDialog inflates the binding,
 * wraps its root in a plain Dialog and then calls init, which hosts a Compose tree whose
 * AndroidView builds a WebView for the local asset page. init dereferences the shared binding, so
 * it must run after inflation and before onDestroyView clears it. Link taps inside the page go
 * through HelpWebViewClient.
 */
package eu.dranovo.hackendebug.help

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import eu.dranovo.hackendebug.databinding.DialogComposableBinding
import eu.dranovo.hackendebug.utils.logException

class HelpDialog : DialogFragment() {
    var binding: DialogComposableBinding? = null
    val TAG = javaClass.simpleName
    val assetUrl = "file:///android_asset/help/index.html"

    @Composable
    fun helpDialog() {
        MaterialTheme {
            // Keyed on the fragment, so the same factory lambda survives recomposition;
            // AndroidView calls it once to create the WebView, which starts loading the asset page
            // right away.
            val webViewFactory = remember(this) {
                { context: Context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        webViewClient = HelpWebViewClient()
                        loadUrl(assetUrl)
                    }
                }
            }

            // AndroidView runs this update after creation and on recomposition, and each run
            // reloads the asset URL, so the page returns to its start.
            val webViewUpdate = remember(this) {
                { webView: WebView ->
                    webView.loadUrl(assetUrl)
                }
            }

            AndroidView(factory = webViewFactory, update = webViewUpdate)
        }
    }

    fun init() {
        // Ties disposal of the composition to the destruction of the view tree's lifecycle owner
        // rather than to the view detaching.
        binding!!.composeViewAbout.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        binding!!.composeViewAbout.setContent {
            helpDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        binding = DialogComposableBinding.inflate(layoutInflater)
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(binding!!.root)

        init()

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    public fun show(fragmentManager: FragmentManager) {
        try {
            // Prevent multiple instances of the dialog
            val transaction = fragmentManager.beginTransaction()
            // The fully qualified class name is the tag, so a later call finds the earlier
            // instance and removes it in the same transaction before adding this one.
            val fragment = fragmentManager.findFragmentByTag(javaClass.name)
            if (fragment != null) {
                transaction.remove(fragment)
            }
            transaction.add(this, javaClass.name)
            transaction.commit()
        } catch (e: Exception) {
            logException(e)
        }
    }
}
