/*
 * Cancellation predicate that always returns false; timer uses it as its default.
 */
package eu.dranovo.hackendebug.packages

internal val neverCancelled: () -> Boolean = { false }
