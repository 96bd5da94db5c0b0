/*
 * Each call creates a new String LiveData with no initial value, so it reads null until set.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

internal val OnErrorLiveData = { MutableLiveData<String>() }
