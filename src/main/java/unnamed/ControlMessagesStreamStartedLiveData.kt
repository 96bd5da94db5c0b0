/*
 * A lambda that returns a new LiveData flag starting at false on every call, so no state is
 * shared.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

internal val ControlMessagesStreamStartedLiveData = { MutableLiveData<Boolean>(false) }
