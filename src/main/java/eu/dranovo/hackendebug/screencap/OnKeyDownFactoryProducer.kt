/*
 * Each call returns the activity's default ViewModelProvider.Factory, so this object can stand in
 * for a factory-producer lambda.
 */
package eu.dranovo.hackendebug.screencap

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class OnKeyDownFactoryProducer(private val activity: ComponentActivity): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
