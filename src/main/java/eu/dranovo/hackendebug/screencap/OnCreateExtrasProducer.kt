package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class OnCreateExtrasProducer(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {
            override fun invoke(): CreationExtras {
                val extras = extrasProducer?.invoke();
                // A missing producer leaves extras null, so defaultViewModelCreationExtras becomes
                // the result in that case.
                return extras ?: activity.defaultViewModelCreationExtras
            }
}
