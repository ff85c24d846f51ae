/*
 * Serializable install progress report with resource name, type, stage, fraction done and optional
 * size.
 */
package quatalio

@kotlinx.serialization.Serializable
data class QuataLioProgress(
    var name: String? = null,
    var resourceType: String? = null,
    var state: QuataLioInstallState = QuataLioInstallState.DOWNLOAD,
    var progress: Double = 0.0,
    var totalSize: Long? = null) {
    companion object
}
