/*
 * Appends every message it is given to a shared string holder, so repeated calls build up the
 * whole output.
 */
package eu.dranovo.hackendebug.utils

import kotlin.jvm.internal.Ref

class LsResultAppender(private val lsResult: Ref.ObjectRef<String>) : (String) -> Unit {
                    override fun invoke(message: String) {
                        lsResult.element = lsResult.element + message
                    }
                }
