package eu.dranovo.hackendebug.screencap

import androidx.lifecycle.ViewModelProvider
import unnamed.ScreenServerViewModelFactory

internal class ServerViewModelFactoryProducer(private val activity: ScreenServerActivity) : () -> ViewModelProvider.Factory {
            /**
             * selectedDevice is read when invoke runs, so the factory receives whatever value it
             * holds at that moment.
             */
            override fun invoke(): ViewModelProvider.Factory = ScreenServerViewModelFactory(
                activity.application,
                activity.selectedDevice
            )
        }
