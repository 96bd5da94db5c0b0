/*
 * Turns this screen into a remote control: most buttons send an Android key event, and the
 * keyboard button opens a dialog that sends typed text, both as shell "input" commands over ADB.
 * The host activity is captured in onAttach as the AdbDeviceHolder that supplies the target
 * device. The binding exists from onCreateView until onDestroyView, and initView runs in between
 * to wire the buttons. Each press launches an IO coroutine that opens an AdbClient2 with the
 * client token, runs the command, reads the reply and disconnects.
 */
package eu.dranovo.hackendebug.remote

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.adb.AdbClient2
import eu.dranovo.hackendebug.adb.AdbDeviceHolder
import eu.dranovo.hackendebug.adb.AdbServerService
import eu.dranovo.hackendebug.databinding.RemoteControlFragmentBinding
import eu.dranovo.hackendebug.utils.recordSuccessfullyUsed
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RemoteControlFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reach it through binding below.
     */
    private var _binding: RemoteControlFragmentBinding? = null

    /** Contains ADB device to execute commands  */
    @Volatile
    private var adbDeviceHolder: AdbDeviceHolder? = null
    /**
     * Throws if read outside the view's lifetime, so only initView and other code running while
     * the view exists may use it.
     */
    private val binding get() = _binding!!

    /** Execute keyboard key  */
    private fun execKey(keyEvent: String) {
        // The ADB exchange blocks, so it runs on the IO dispatcher; lifecycleScope belongs to the
        // fragment, not its view.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // requireContext throws once the fragment is detached, which the catch below
                // absorbs; use closes the client even when exec or read throws.
                AdbClient2(AdbServerService.getClientToken(requireContext())).use { client ->
                    val reply =
                        client.exec(adbDeviceHolder?.device, "shell", "input keyevent $keyEvent")
                    // The value read from the reply is treated as the command's result, and only 0
                    // counts as success.
                    val returned = reply.read { Log.d(TAG, "tapped remote") }
                    Log.d(TAG, "Returned: $returned")
                    // Only a zero result records successful use, so failed key presses leave that
                    // record unchanged.
                    if (returned == 0) {
                        recordSuccessfullyUsed(requireContext())
                    }
                    // Disconnects the reply stream before use closes the client.
                    reply.disconnect()
                }
            } catch (e: Exception) {
                // Failures are only logged; the user gets no feedback on the screen.
                Log.e(TAG, "Could not exec remote")
                e.printStackTrace()
            }
        }
    }

    private fun execText(text: String) {
        // The input command reads %s as a space, so "hi there" becomes "hi%sthere". Any single
        // quote is then closed, escaped and reopened, so "it's" is sent as 'it'\''s'.
        val escapedText = text.replace(" ", "%s")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                AdbClient2(AdbServerService.getClientToken(requireContext())).use { client ->
                    // Single-quoted so the remote shell types characters like & or ; instead of interpreting them
                    val reply =
                        client.exec(adbDeviceHolder?.device, "shell", "input text '${escapedText.replace("'", "'\\''")}'")
                    // Unlike execKey, the result of read is ignored here, so sending text never
                    // records successful use.
                    reply.read { Log.d(TAG, "sent text") }
                    reply.disconnect()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Could not exec text")
                e.printStackTrace()
            }
        }
    }

    /**
     * Binds each button to a numeric Android key code passed as a string to execKey; the keyboard
     * button opens the text dialog instead.
     */
    private fun initView() {
        binding.butPower.setOnClickListener { view: View? -> execKey("26") } // KEYCODE_POWER = 26;
        binding.butHome.setOnClickListener { view: View? -> execKey("3") } // KEYCODE_HOME = 3;
        binding.butBack.setOnClickListener { view: View? -> execKey("4") } // KEYCODE_BACK = 4;
        binding.butKeyboard.setOnClickListener { view: View? -> showKeyboardDialog() }
        binding.butChUp.setOnClickListener { view: View? -> execKey("166") } // KEYCODE_CHANNEL_UP = 166;
        binding.butChDown.setOnClickListener { view: View? -> execKey("167") } // KEYCODE_CHANNEL_DOWN = 167;
        binding.butArrowUp.setOnClickListener { view: View? -> execKey("19") } // KEYCODE_DPAD_UP = 19;
        binding.butArrowLeft.setOnClickListener { view: View? -> execKey("21") } // KEYCODE_DPAD_LEFT = 21;
        binding.butOk.setOnClickListener { view: View? -> execKey("23") } // KEYCODE_DPAD_CENTER = 23;
        binding.butArrowRight.setOnClickListener { view: View? -> execKey("22") } // KEYCODE_DPAD_RIGHT = 22;
        binding.butArrowDown.setOnClickListener { view: View? -> execKey("20") } // KEYCODE_DPAD_DOWN = 20;
        binding.butVolUp.setOnClickListener { view: View? -> execKey("24") } // KEYCODE_VOLUME_UP = 24;
        binding.butMute.setOnClickListener { view: View? -> execKey("164") } // KEYCODE_VOLUME_MUTE = 164;
        binding.butVolDown.setOnClickListener { view: View? -> execKey("25") } // KEYCODE_VOLUME_DOWN = 25;
        binding.butPrevious.setOnClickListener { view: View? -> execKey("88") } // KEYCODE_MEDIA_PREVIOUS = 88;
        binding.butPlayPause.setOnClickListener { view: View? -> execKey("85") } // KEYCODE_MEDIA_PLAY_PAUSE = 85;
        binding.butNext.setOnClickListener { view: View? -> execKey("87") } // KEYCODE_MEDIA_NEXT = 87;
        binding.butRewind.setOnClickListener { view: View? -> execKey("89") } // KEYCODE_MEDIA_REWIND = 89;
        binding.butStop.setOnClickListener { view: View? -> execKey("86") } // KEYCODE_MEDIA_STOP = 86;
        binding.butFastForward.setOnClickListener { view: View? -> execKey("90") } // KEYCODE_MEDIA_FAST_FORWARD = 90;
        binding.butOne.setOnClickListener { view: View? -> execKey("8") } //KEYCODE_1 = 8;
        binding.butTwo.setOnClickListener { view: View? -> execKey("9") } //KEYCODE_2 = 9;
        binding.butThree.setOnClickListener { view: View? -> execKey("10") } //KEYCODE_3 = 10;
        binding.butFour.setOnClickListener { view: View? -> execKey("11") } //KEYCODE_4 = 11;
        binding.butFive.setOnClickListener { view: View? -> execKey("12") } //KEYCODE_5 = 12;
        binding.butSix.setOnClickListener { view: View? -> execKey("13") } //KEYCODE_6 = 13;
        binding.butSeven.setOnClickListener { view: View? -> execKey("14") } //KEYCODE_7 = 14;
        binding.butEight.setOnClickListener { view: View? -> execKey("15") } //KEYCODE_8 = 15;
        binding.butNine.setOnClickListener { view: View? -> execKey("16") } //KEYCODE_9 = 16;
        binding.butZero.setOnClickListener { view: View? -> execKey("7") } //KEYCODE_0 = 7;
    }

    /**
     * The EditText is created fresh for each dialog, so earlier input is not kept between
     * openings.
     */
    private fun showKeyboardDialog() {
        val context = requireContext()
        val input = EditText(context)

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.send_text)
            .setView(input)
            .setPositiveButton(R.string.send_text) { dialog, whichButton ->
                execText(input.text.toString())
                // The positive button starts the send asynchronously and closes the dialog without
                // waiting for the result.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.but_cancel) { dialog, whichButton -> dialog.cancel() }
            .create()

        // The button colors are set in the show listener because the dialog's buttons are only
        // available once it is shown.
        try {
            val buttonColor = ContextCompat.getColor(requireContext(), R.color.bgSelectedBlue)
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttonColor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dialog.show()
    }

    /**
     * Only a host that implements AdbDeviceHolder supplies the device; otherwise the field stays
     * null and commands go out with a null device.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            if (context is AdbDeviceHolder) {
                adbDeviceHolder = context
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without the container, so the fragment manager attaches the root view itself.
        _binding = RemoteControlFragmentBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding keeps no views alive after the view is destroyed; any later access
        // to binding throws.
        _binding = null
    }

    companion object {
        /**
         * Shared log tag for every message this fragment writes.
         */
        val TAG = "RemoteControl"
    }
}
