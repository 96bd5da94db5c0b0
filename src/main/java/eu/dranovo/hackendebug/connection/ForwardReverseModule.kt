/*
 * Dagger module binding LocalAdbCommandProcessor as the implementation injected for
 * AdbCommandProcessor requests.
 */
package eu.dranovo.hackendebug.connection

import dagger.Binds
import dagger.Module

@Module
abstract class ForwardReverseModule() {
    @Binds
    abstract fun bindAdbCommandProcessorImpl(adbCommandProcessor: LocalAdbCommandProcessor): AdbCommandProcessor
}
