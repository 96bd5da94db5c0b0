/*
 * Builds a new video stream flag LiveData starting at false on each call.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

internal val VideoStreamStartedLiveData = { MutableLiveData<Boolean>(false) }
