package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class KeyDownExtrasProducer(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : () -> CreationExtras {
            override fun invoke(): CreationExtras {
                val extras = extrasProducer?.invoke();
                // With no producer the safe call gives null, and the elvis then falls back to
                // defaultViewModelCreationExtras.
                return extras ?: activity.defaultViewModelCreationExtras
            }
}
