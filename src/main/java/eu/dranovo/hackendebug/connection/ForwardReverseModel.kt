/*
 * Holds the socket forward/reverse screen state in LiveData and runs the matching repository
 * command on the IO dispatcher. The setters write the direction and the two socket arguments
 * synchronously. The three command methods post isLoading = true, read the direction and arguments
 * inside a coroutine, then post the command output back with isLoading cleared.
 * onFinishedReadingResult blanks both result fields once the UI has shown them.
 */
package eu.dranovo.hackendebug.connection

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import eu.dranovo.hackendebug.adb.AndroidDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * View model for managing socket forward/reverse configurations
 */
class ForwardReverseModel(
    private val repository: ForwardReverseRepository
) : ViewModel() {

    val TAG = javaClass.simpleName

    /**
     * Starts from the default state, and every write below copies a non-null value, which the !!
     * reads rely on.
     */
    val forwardReverseState = MutableLiveData(ForwardReverseState())

    /**
     * Perform the forward/reverse command
     */
    fun forwardReverse(context: Context, device: AndroidDevice?) {

        forwardReverseState.postValue(forwardReverseState.value!!.copy(isLoading = true))
        // Direction and arguments are read when the coroutine runs, not when the call is made.
        viewModelScope.launch(Dispatchers.IO) {

            Log.d(TAG, "tst forwardRevers passing state: ${forwardReverseState.value}")

            val result = if (forwardReverseState.value!!.forwardSelected) {
                repository.forward(
                    context,
                    device,
                    forwardReverseState.value!!.localRemoteFirstArg,
                    forwardReverseState.value!!.localRemoteSecondArg
                )
            } else {
                // The first argument lands in the repository's remote parameter and the second in
                // local, matching the adb reverse order of remote then local.
                repository.reverse(
                    context,
                    device,
                    forwardReverseState.value!!.localRemoteFirstArg,
                    forwardReverseState.value!!.localRemoteSecondArg)
            }

            // Copying the latest state keeps argument edits made while the command ran.
            forwardReverseState.postValue(forwardReverseState.value!!.copy(
                forwardReverseResult = result,
                isLoading = false
            ))
        }
    }

    /**
     * List configured forward / reverse entries
     */
    fun listForwardReverse(context: Context, device: AndroidDevice?) {

        forwardReverseState.postValue(forwardReverseState.value!!.copy(isLoading = true))

        viewModelScope.launch(Dispatchers.IO) {

            // Empty adb output is replaced with a readable message, e.g. an empty forward --list
            // becomes "No forward socket connections configured".
            val result = if (forwardReverseState.value!!.forwardSelected) {
                repository.listForward(context, device)
            } else {
                repository.listReverse(context, device)
            }.let {listResult->

                listResult.ifEmpty {
                    "No ${if (forwardReverseState.value!!.forwardSelected) "forward" else "reverse"} socket connections configured"
                }
            }

            forwardReverseState.postValue(forwardReverseState.value!!.copy(
                listResult = result,
                isLoading = false
            ))
        }
    }

    fun onFinishedReadingResult() {
        // Uses setValue, so per LiveData rules it must be called on the main thread, as must the
        // three setters below.
        forwardReverseState.value = forwardReverseState.value!!.copy(
            forwardReverseResult = "",
            listResult = ""
        )
    }

    fun onForwardSelected(selected: Boolean) {
        forwardReverseState.value = forwardReverseState.value!!.copy(
            forwardSelected = selected
        )
    }

    fun onLocalRemoteFirstArgChanged(newArg: String) {
        Log.d("tst", "onLocalRemoteFirstArgChanged: $newArg")
        forwardReverseState.value = forwardReverseState.value!!.copy(
            localRemoteFirstArg = newArg
        )
    }

    fun onLocalRemoteSecondArgChanged(newArg: String) {
        Log.d("tst", "onLocalRemoteSecondArgChanged: $newArg")
        forwardReverseState.value = forwardReverseState.value!!.copy(
            localRemoteSecondArg = newArg
        )
    }

    fun removeForwardReverse(context: Context, device: AndroidDevice?) {

        forwardReverseState.postValue(forwardReverseState.value!!.copy(isLoading = true))

        viewModelScope.launch(Dispatchers.IO) {

            val result = if (forwardReverseState.value!!.forwardSelected) {
                repository.removeForward(context, device)
            } else {
                repository.removeReverse(context, device)
            }

            // Removal output is stored in listResult, not forwardReverseResult, so it shows where
            // list output does.
            forwardReverseState.postValue(forwardReverseState.value!!.copy(listResult = result, isLoading = false))
        }
    }
}
