package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class HandleRecordingExtrasProducer(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {
            override fun invoke(): CreationExtras {
                val extras = extrasProducer?.invoke();
                // The value is null only when no producer was passed, and the activity defaults
                // are used then.
                return extras ?: activity.defaultViewModelCreationExtras
            }
}
