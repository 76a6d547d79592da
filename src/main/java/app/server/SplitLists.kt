/*
 * Value record pairing two string lists with a changed flag; equality compares all three.
 */
package app.server

data class SplitLists(val ruIps: List<String>, val excludedApps: List<String>, val changed: Boolean)
