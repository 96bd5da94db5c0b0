/*
 * Runs a foreground service that collects Wi-Fi ADB pairing details (IP, port and numeric code)
 * through notification text replies and then pairs in the background. The start action stores the
 * code, searches mDNS for the pairing service for 15 seconds, and falls back to the start intent's
 * IP and port for fields the search left unset. Each notification reply comes back through
 * onStartCommand, where the extra key on the intent decides which field is checked and stored.
 * Once all three fields are valid, triggerPairing calls AdbClient2.pair on the IO dispatcher,
 * broadcasts the result to the app's package and stops the service after a short delay.
 */
package eu.dranovo.hackendebug.connection

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import eu.dranovo.hackendebug.Constants
import eu.dranovo.hackendebug.MainActivity
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.utils.createNotificationChannel
import eu.dranovo.hackendebug.utils.createServerRunningNotification
import eu.dranovo.hackendebug.utils.isValidIpAddress
import eu.dranovo.hackendebug.utils.logException
import eu.dranovo.hackendebug.utils.regRec
import eu.dranovo.hackendebug.utils.startForegroundCompat
import eu.dranovo.hackendebug.utils.stopServiceAfterForegroundTimeout
import eu.dranovo.hackendebug.utils.NOTIFICATION_ID_SERVER_RUNNING

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PairNotificationService : Service() {

    /**
     * Resolver callback for a found pairing service: it overwrites ip and port with the discovered
     * host and port and re-posts the notification, which switches to the Pair button if a valid
     * code is already held. A service without a host sets ip to null.
     */
    private val onNsdAdbPairServiceFound: (NsdServiceInfo)->Unit = {
        try {
            Log.d(TAG, "Fetched pairing params from network: ${it.port}")
            ip = it.host?.hostAddress
            port = it.port.toString()

            showPairingInputNotification("Found device: $ip. Enter code.")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy; when the app returns it cancels scope,
     * which ends the discovery job and any running pairing, then removes the notification and
     * stops the service.
     */
    private val appResumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Constants.ACTION_APP_RESUMED) {
                Log.d(TAG, "App resumed, stopping PairNotificationService.")
                scope.cancel()
                hidePairingNotification()
                stopSelf()
            }
        }
    }

    private val mdnsSdResolver = MdnsSdResolver()
    
    /**
     * Coroutines launched here run on the main dispatcher unless another dispatcher is given; the
     * stop paths cancel it before calling stopSelf.
     */
    private val scope = MainScope()
    private var mDnsDiscoveryJob: Job? = null
    
    /**
     * True only when ip passes isValidIpAddress, port parses into 1024..65535 and code is
     * non-blank and all digits; e.g. port "37099" with code "482913" passes those two checks,
     * while code "48 29" fails on the space.
     */
    private fun allPairingFieldsSet(): Boolean {
        if (!isValidIpAddress(ip ?: "")) return false
        if (!isValidPort(port)) return false
        if (code.isNullOrBlank() || !code!!.all { it.isDigit() }) return false
        return true
    }

    /**
     * Kept as strings and written from onStartCommand, the resolver callback and the discovery
     * coroutine on the IO dispatcher; the pairing coroutine reads them.
     */
    private var ip: String? = null
    private var port: String? = null
    private var code: String? = null
    
    /**
     * Set before the pairing coroutine starts and cleared once pair returns or throws, so a second
     * Pair tap or reply during a pairing is ignored.
     */
    @Volatile
    private var isPairing = false

    /**
     * Builds either an input notification whose single RemoteInput action asks for the first
     * missing field, or, when forEnteringInput is false, a notification with one Pair action. Both
     * actions start this service through a mutable PendingIntent, which lets the system add the
     * typed reply. A non-blank customNotificationMessage replaces the default content text.
     */
    private fun createPairingInputNotification(forEnteringInput: Boolean = true, customNotificationMessage:String = ""): Notification {
        val titleMessage = getString(R.string.pair_notification_title)
        val intentPrimary = Intent(this, MainActivity::class.java)
        val pendingPrimary = PendingIntent.getActivity(this, 0, intentPrimary, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val bCompat =
            NotificationCompat.Builder(this, "bugjaeger.channel.id")
        bCompat.setContentTitle(titleMessage)
               .setSmallIcon(R.drawable.ic_logo_simplified_notification)
               .setPriority(NotificationCompat.PRIORITY_MAX)
               .setContentIntent(pendingPrimary)
               .setSound(null)
               .setAutoCancel(true)

        if (forEnteringInput) {
            // Ask for whichever value is still missing: IP first, then port, then code
            var numericInput = false
            val hint = if (ip.isNullOrBlank()) {
                getString(R.string.pair_notification_enter_paring_ip)
            } else {
                // Port and code are numbers, so numeric input is requested for both; only the IP
                // prompt keeps the default keyboard.
                numericInput = true
                if (port.isNullOrBlank())
                    getString(R.string.pair_notification_enter_paring_port)
                else
                    getString(R.string.pair_pass_hint)
            }
            // Uses the same order as the hint above, so the label and the reply key always name
            // the same field.
            val inputKey = if (ip.isNullOrBlank()) {
                KEY_PAIRING_IP
            } else if (port.isNullOrBlank()) {
                KEY_PAIRING_PORT
            } else {
                KEY_PAIRING_CODE
            }

            val remoteInput = RemoteInput.Builder(inputKey)
                .setLabel(hint)
                .build()

            // The extra key tells onStartCommand which value the reply carries
            val intentForRemoteInput = Intent(this, PairNotificationService::class.java)
            intentForRemoteInput.putExtra(inputKey, hint)

            // Request code 12356 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
            // its extras, so an input action still on screen reports the field asked for most
            // recently.
            val pendingInput = PendingIntent.getService(applicationContext, 12356, intentForRemoteInput, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

            val inputActionBuilder = NotificationCompat.Action.Builder(R.drawable.ic_play_circle_filled_black_24dp, hint, pendingInput)
                    .addRemoteInput(remoteInput)

            if (numericInput) {
                val inputExtras = Bundle()
                inputExtras.putInt("android.remoteinput.inputType", 2) // numeric keyboard
                inputActionBuilder.addExtras(inputExtras)
            }

            val inputAction = inputActionBuilder.build()
            bCompat.addAction(inputAction)
            if (customNotificationMessage.isBlank())
                bCompat.setContentText(getString(R.string.pair_notification_enter_paring_information))
            else 
                bCompat.setContentText(customNotificationMessage)

        } else { // Pairing properties are available, display final pairing button
            val intentForPair = Intent(this, PairNotificationService::class.java)
            intentForPair.action = ACTION_DO_PAIRING_FROM_NOTIFICATION // Custom action for performing pairing
            // No RemoteInput needed here as we have all data
            
            val requestCodePair = 12357
            // A separate request code and the action string keep this Pair intent distinct from
            // the input reply intent.
            val pendingPair = PendingIntent.getService(applicationContext, requestCodePair, intentForPair, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            val actionPair =
                NotificationCompat.Action.Builder(R.drawable.ic_play_circle_filled_black_24dp, "Pair", pendingPair).build()
            bCompat.addAction(actionPair)
            if (customNotificationMessage.isBlank())
                bCompat.setContentText(getString(R.string.pair_notification_enter_paring_now))
            else 
                bCompat.setContentText(customNotificationMessage)
        }
        
        return bCompat.build()
    }

    /**
     * Leaves foreground state and cancels the pairing notification id; each step has its own
     * catch, so a failing stopForeground still lets the cancel run.
     */
    internal fun hidePairingNotification() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, "Error calling stopForeground: ${e.message}")
        }
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        try {
            notificationManagerCompat.cancel(PairDialog.PAIR_NOTIFICATION_ID) 
        } catch (e: Exception) { 
            e.printStackTrace()
        }
    }

    /**
     * Null or non-numeric text maps to -1 and fails; e.g. "80" fails because the range starts at
     * 1024, "37099" passes and "70000" fails.
     */
    private fun isValidPort(port: String?): Boolean {
        val portNumber = port?.toIntOrNull() ?: -1
        Log.d(TAG, "checking port ${portNumber}")
        return portNumber in 1024..65535
    }

    /**
     * Picks the Pair-button form when allPairingFieldsSet holds and the input form otherwise, then
     * posts it as the foreground notification under PairDialog.PAIR_NOTIFICATION_ID, so each call
     * replaces the previous prompt. A SecurityException from startForegroundCompat shows a toast
     * and stops the service; any other exception is logged and also stops it.
     */
    internal fun showPairingInputNotification(customNotificationMessage:String = "") {
        createNotificationChannel(this)
        val notification = if (allPairingFieldsSet()) {
            createPairingInputNotification(false, customNotificationMessage)
        } else {
            createPairingInputNotification(customNotificationMessage = customNotificationMessage)
        }
        try {
            notification?.let {
                startForegroundCompat(this, PairDialog.PAIR_NOTIFICATION_ID, it)
            } ?: run {
                stopSelf() // Cannot start foreground, stop service
            }
        } catch (e: SecurityException) {
            logException(e)
            // prompt user to enable notifications
            val handler = Handler(mainLooper)
            handler.post {
                Toast.makeText(
                    this,
                    getString(R.string.pair_err_missing_notification_permission),
                    Toast.LENGTH_LONG
                ).show()
            }
            stopSelf()
        } catch (e:Exception) {
            e.printStackTrace()
            logException(e)
            stopSelf()
        }
    }

    /**
     * Posts the server-running notification under NOTIFICATION_ID_SERVER_RUNNING instead of the
     * pairing id; failures are only printed.
     */
    private fun startPairingForeground() {
        val priorityNotification = createServerRunningNotification(this)
        try {
            startForegroundCompat(this, NOTIFICATION_ID_SERVER_RUNNING, priorityNotification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Not using binding
        return null
    }

    /**
     * The channel is created before any notification is posted. If registering the receiver fails,
     * the error is logged and the service keeps running without stopping on app resume.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this)

        try {
            regRec(this, appResumeReceiver, IntentFilter(Constants.ACTION_APP_RESUMED))
        } catch (ex: Exception) {
            ex.printStackTrace()
            logException(ex)
        }
    }

    /**
     * Stops the resolver on a new IO scope rather than scope, which the stop paths have already
     * cancelled. The package-scoped stopped broadcast carries only the fields that are non-null,
     * so the receiver can reuse values the user already entered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(appResumeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CoroutineScope(Dispatchers.IO).launch {
            mdnsSdResolver.stop()
        }

        sendBroadcast(Intent(ACTION_STOPPED_PAIRING_NOTIFICATION).apply {
            setPackage(packageName)
            ip?.let { putExtra(KEY_PAIRING_IP, it) }
            port?.let { putExtra(KEY_PAIRING_PORT, it) }
            code?.let { putExtra(KEY_PAIRING_CODE, it) }
        })
        try {
            stopForeground(STOP_FOREGROUND_REMOVE) // Ensure it's removed
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Log.d(TAG, "onDestroy()")
    }

    /**
     * Starts at most one pairing at a time with the stored fields and replaces the prompt with a
     * progress text. The result string is pair's return value or the exception message; on the
     * main thread it is shown, broadcast with the fields, and after 3 seconds the notification is
     * hidden and the service stops.
     */
    private fun triggerPairing() {
        if (isPairing) {
            Log.d(TAG, "Pairing already in progress, ignoring trigger.")
            return
        }
        if (!allPairingFieldsSet()) { // Double check, though should be set
            Log.d(TAG, "Not all fields set, cannot pair.")
            showPairingInputNotification("Pairing info missing. Please re-enter.")
            return
        }
        isPairing = true
        // Reuses the pairing notification id so the progress text replaces the input prompt.
        showPairingInputNotification(getString(R.string.pair_notification_title) + ": Pairing...")

        scope.launch(Dispatchers.IO) {
            // Perform actual pairing through adb, then give feedback to the UI
            Log.d(TAG, "trying to pair $ip:$port")
            val result = try { // AdbClient2 might throw exceptions
                AdbClient2(
                    AdbServerService.getClientToken(this@PairNotificationService),
                ).
                    pair(ip!!, port!!.toInt(), code!!)
            } catch (e: Exception) {
                // A thrown exception becomes its message as the result, which is null when the
                // exception carries no message.
                e.message
            }
            Log.d(TAG, "pairing result: $result")
            // Cleared before switching to the main thread, so a new trigger is accepted during the
            // 3-second display.
            isPairing = false

            withContext(Dispatchers.Main) {
                showPairingInputNotification(getString(R.string.pair_notification_title) + ": $result") // Show final result
                // Return result to MainActivity through a broadcast message.
                val intent = Intent(ACTION_PAIRING_DATA_FROM_NOTIFICATION).apply {
                    setPackage(packageName)
                    putExtra(KEY_PAIRING_RESULT, result)
                    putExtra(KEY_PAIRING_IP, ip) 
                    putExtra(KEY_PAIRING_PORT, port) 
                    putExtra(KEY_PAIRING_CODE, code) 
                }
                sendBroadcast(intent)
                // Stop service after a short delay so user can read the result
                delay(3000) 
                hidePairingNotification()
                stopSelf()
            }
        }
    }

    /**
     * Dispatches on the intent action; a null or unknown action is handled as a notification
     * reply. Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "onStartCommand(): ${intent?.action}")
        
        when (intent?.action) {
            ACTION_START_PAIRING_NOTIFICATION -> {
                // May be null here; the input notification then asks for the code after ip and
                // port.
                code = intent.getStringExtra(KEY_PAIRING_CODE)
                
                // The job posts a searching notice, starts the resolver for the ADB pairing
                // service type, waits 15 seconds and stops it. Only fields still null after that
                // take values from the start intent, and only when those values pass validation.
                mDnsDiscoveryJob = scope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) { showPairingInputNotification("Searching for pairing service...") }
                    mdnsSdResolver.start(
                        this@PairNotificationService, 
                        listOf(MdnsSdResolver.ADB_NSD_PAIRING_SERVICE_TYPE),
                        true, onNsdAdbPairServiceFound
                    )
                    delay(15000)
                    mdnsSdResolver.stop()

                    // E.g. discovery found nothing and the intent carries port "80": isValidPort
                    // fails, port stays null, and the next notification asks for the port.
                    if (ip == null || port == null) {
                        Log.d(TAG, "mDNS timed out, using defaults from dialog.")
                        // Attempt to use data from the arguments if mDNS failed
                        if (ip == null) { // If mDNS didn't set it
                            val ipFromArgs = intent.getStringExtra(KEY_PAIRING_IP)
                            ip = if (ipFromArgs != null && isValidIpAddress(ipFromArgs)) ipFromArgs else null // Clear if invalid from args
                        }
                        if (port == null) { // If mDNS didn't set it
                            val portFromArgs = intent.getStringExtra(KEY_PAIRING_PORT)
                            port = if (portFromArgs != null && isValidPort(portFromArgs)) portFromArgs else null // Clear if invalid from args
                        }
                        withContext(Dispatchers.Main) { showPairingInputNotification() }
                    }
                }
            }
            // Sent by the Pair action, which only appears once allPairingFieldsSet holds when the
            // notification is built.
            ACTION_DO_PAIRING_FROM_NOTIFICATION -> {
                triggerPairing()
            }
            ACTION_STOP_PAIRING_NOTIFICATION -> {
                scope.cancel()
                hidePairingNotification()
                stopSelf()
            }
            else -> {
                // Reply from a notification input; the extra key tells which value was entered
                intent?.let {
                    // Port text is checked for digits first, so "12a" gets the digits-only
                    // message, while "80" passes that check and fails the range check below.
                    if (it.hasExtra(KEY_PAIRING_PORT)) {
                        val portFromIntent = try {
                            // With no RemoteInput results in the intent, this yields null, which
                            // then fails isValidPort and re-prompts.
                            RemoteInput.getResultsFromIntent(it)?.getString(KEY_PAIRING_PORT)
                        } catch (ex:Exception) { null }
                        if (portFromIntent != null && !portFromIntent.all { char -> char.isDigit() }) {
                            showPairingInputNotification("Invalid Port. Must be digits only.")
                            return START_NOT_STICKY
                        }
                        if (!isValidPort(portFromIntent)) {
                            Log.d(TAG, "Invalid port entered by user: $portFromIntent")
                            showPairingInputNotification("Invalid Port. Enter number between 1024 and 65535")
                            return START_NOT_STICKY
                        }
                        port = portFromIntent
                    } else if (it.hasExtra(KEY_PAIRING_IP)) {
                        val ipFromIntent = try {
                            RemoteInput.getResultsFromIntent(it)?.getString(KEY_PAIRING_IP)
                        } catch (ex:Exception) { null }
                        if (isValidIpAddress(ipFromIntent ?: "")) {
                            ip = ipFromIntent
                        } else {
                            Log.d(TAG, "Invalid IP address entered by user: $ipFromIntent")
                            showPairingInputNotification("Invalid IP address. Enter IP in format x.x.x.x")
                            return START_NOT_STICKY
                        }
                    }else if (it.hasExtra(KEY_PAIRING_CODE)) {
                        val codeFromIntent = try {
                            RemoteInput.getResultsFromIntent(it)?.getString(KEY_PAIRING_CODE)
                        } catch (ex:Exception) { "" }
                        if (codeFromIntent != null && !codeFromIntent.all { char -> char.isDigit() }) {
                            showPairingInputNotification("Invalid Code. Must be digits only.")
                            return START_NOT_STICKY
                        }
                        code = codeFromIntent
                    }

                    // Re-posts the notification for the next missing field; once every field is
                    // valid, pairing starts at once without waiting for the Pair tap.
                    showPairingInputNotification()
                    if (allPairingFieldsSet()) {
                        triggerPairing()
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    // Called by the system when the foreground service runs out of its allowed time
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    override fun onTimeout(startId: Int) {
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId)
    }

    /**
     * Variant that also receives the foreground service type; it logs and then stops through the
     * same helper as the single-argument version.
     */
    @Suppress("Deprecation")
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "onTimeout(startId, fgsType) called, stopping service.")
        stopServiceAfterForegroundTimeout(this, startId)
        super.onTimeout(startId, fgsType)
    }

    /**
     * Action strings identify requests to this service and the broadcasts it sends. The key
     * constants serve both as intent extras and as RemoteInput result keys, so the key chosen for
     * a prompt also names its reply; KEY_PAIRING_RESULT appears only on the pairing-data
     * broadcast.
     */
    companion object {
        const val TAG = "PairNotificationService"

        const val ACTION_START_PAIRING_NOTIFICATION = "eu.dranovo.bugjaeger.ACTION_START_PAIRING_NOTIFICATION"
        const val ACTION_STOP_PAIRING_NOTIFICATION = "eu.dranovo.bugjaeger.ACTION_STOP_PAIRING_NOTIFICATION"
        const val ACTION_PAIRING_DATA_FROM_NOTIFICATION = "eu.dranovo.bugjaeger.ACTION_PAIRING_DATA_FROM_NOTIFICATION"
        const val ACTION_STOPPED_PAIRING_NOTIFICATION = "eu.dranovo.bugjaeger.ACTION_STOPPED_PAIRING_NOTIFICATION"
        const val ACTION_DO_PAIRING_FROM_NOTIFICATION = "eu.dranovo.bugjaeger.ACTION_DO_PAIRING_FROM_NOTIFICATION"

        const val KEY_PAIRING_IP = "key.pairing.ip"
        const val KEY_PAIRING_PORT = "key.pairing.port"
        const val KEY_PAIRING_CODE = "key.pairing.code"
        const val KEY_PAIRING_RESULT = "key.pairing.result"
    }
}
