/*
 * Declares the inject method that FragmentC implements to fill a ForwardDialog's dependencies.
 */
package eu.dranovo.hackendebug.connection;

public interface ForwardDialog_GeneratedInjector {
  void injectForwardDialog(ForwardDialog forwardDialog);
}
