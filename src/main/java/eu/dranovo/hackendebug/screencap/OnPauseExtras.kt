/*
 * Supplies ViewModel creation extras: the given producer's result when one is passed, otherwise
 * the activity's default extras.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

public class OnPauseExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) :  () -> CreationExtras {
        override fun invoke() = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
