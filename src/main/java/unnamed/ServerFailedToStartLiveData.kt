/*
 * Each call yields a separate failure flag LiveData that stays false until it is set.
 */
package unnamed

import androidx.lifecycle.MutableLiveData

internal val ServerFailedToStartLiveData = { MutableLiveData<Boolean>(false) }
