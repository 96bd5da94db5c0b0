/*
 * Each call builds a new ScreenServerViewModelFactory from the activity's application and its
 * selectedDevice, read at the moment of the call.
 */
package eu.dranovo.hackendebug.screencap

import androidx.lifecycle.ViewModelProvider

import unnamed.ScreenServerViewModelFactory

class ServerFactoryProducer(private val activity: ScreenServerActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = ScreenServerViewModelFactory(
        activity.application,
        activity.selectedDevice
    )
}
