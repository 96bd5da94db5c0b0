/*
 * Each invocation builds a separate recording flag LiveData initialised to false, not a shared
 * instance.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

internal val IsRecordingVideoLiveData = { MutableLiveData<Boolean>(false) }
