/*
 * Hosts the screen-capture screen. The first use of the class loads three native libraries.
 * onCreate shows a full-screen layout, hands the AndroidDevice from the launching intent to a new
 * ScreenCapRecordFragment and turns on analytics. Between onResume and onPause a receiver listens
 * for the screen-record error broadcast and closes the activity when one arrives.
 */
package eu.dranovo.hackendebug.screencap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AndroidDevice
import eu.dranovo.hackendebug.analytics.Analytics

class ScreenCapActivity : AppCompatActivity() {
    companion object {
        private val TAG = "ScreenCapActivity"

        /**
         * Runs once, when the companion is first initialised and before any instance exists; the
         * libraries load in this order, with the C++ runtime first.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("bugjaeger")
        }
    }

    var firebaseAnalytics: FirebaseAnalytics? = null
    val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the error action is handled; any other action, or a null intent, is ignored.
            when(intent?.action){
                "eu.dranovo.hackendebug.screencap.ACTION_SCREENRECORD_ERROR" -> {
                    finish()
                }
            }
        }
    }

    fun initAnalytics(){
        try {
            // Analytics stays null on test devices; any exception from the check or the setup is
            // printed and swallowed, so the screen still opens.
            if (!Analytics.isTestDevice(this)) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                if(firebaseAnalytics != null){
                    firebaseAnalytics!!.setAnalyticsCollectionEnabled(true)
                }
            }
        }catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screencap)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // Reapplies full screen each time system UI visibility changes, for example when the bars
        // come back after a touch.
        window.decorView.setOnSystemUiVisibilityChangeListener {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        setFragment()
        initAnalytics()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; calling unregisterReceiver for a receiver that
        // is not registered throws.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(receiver, IntentFilter("eu.dranovo.hackendebug.screencap.ACTION_SCREENRECORD_ERROR"))
    }

    protected fun setFragment() {
            Log.d(TAG, "Permission request result - setFragment")
            val fragment = ScreenCapRecordFragment()

            // A missing extra yields null, which is passed on to the fragment unchanged.
            val device = intent.getParcelableExtra<AndroidDevice>("key.android.device")
            val bundle = Bundle()
            bundle.putParcelable("key.android.device", device)
            fragment.arguments = bundle

            // replace leaves only this fragment in the container; onCreate calls this on every
            // creation, including after the activity is re-created.
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()

    }
}
