/*
 * Declares an empty package-private class with no members or behavior.
 */
package eu.dranovo.hackendebug;

class BugjaegerApp_ComponentTreeDeps {
}
