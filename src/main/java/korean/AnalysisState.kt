/*
 * Mutable holder for a count and two strings, morph and surface.
 */
package korean

class AnalysisState {
    var count: Int = 0
    var morph: String = ""
    var surface: String = ""
}
