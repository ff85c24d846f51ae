/*
 * Serializable install stages, encoded by constant name: DOWNLOAD, DATABASE_INSERT, then DONE.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.quataLio.QuataLioInstallState")
enum class QuataLioInstallState() {
    DOWNLOAD, 
    DATABASE_INSERT, 
    DONE;
    companion object {}

}
