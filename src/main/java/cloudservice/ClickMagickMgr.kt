/*
 * Posts an event as JSON in an HTTP POST and returns the outcome as a Result. postEvent packs its
 * arguments into PublisherEventRequest, encodes them with kotlinx.serialization and sends them to
 * the lazily built endpoint. A 2xx reply yields its body text, while any other status or a caught
 * exception yields a failure.
 */
package cloudservice

import eh.StringDecoder
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import app.sync.ComponentScope
import app.sync.HttpClients
import app.sync.BaseRepository
import landara.AnkiConnectException
import kotlinx.coroutines.Dispatchers
import okio.ByteString.Companion.decodeHex

class ClickMagickMgr(instance: ComponentScope) : BaseRepository(instance) {
  // Built on first use, inside postEvent's try: a hidden value that cannot be read ends as a failed Result.
  private val endpoint by lazy {
    (
      StringDecoder.decode(
        "Njg3NDc0NzA3MzNhMmYyZjYzNmM2OTYzNmI2ZDYxNjc2OTYzNmIyZDcwNzU2MjZjNjk3MzY4NjU3MjJkMzQzMzM3MzkzMjMyMzAzMDMxMzQzMzM3MmU3NTczMmQ2MzY1NmU3NDcyNjE2YzMxMmU3Mjc1NmUyZTYxNzA3MDJmNzA3NTYyNmM2OTczNjg0MzZmNmU3NjY1NzI3MzY5NmY2ZTQ1NzY2NTZlNzQ="
      )
    ).decodeHex().utf8() }

  suspend fun postEvent(
    cmcVid: String?,
    email: String?,
    type: ClickMagickPublishType,
    ref: String,
    timestampUnix: Long,
  ): Result<String> {
    return withContext(Dispatchers.IO) {
      val request =
        PublisherEventRequest(
          cmcVid,
          email,
          type.value,
          ref,
          timestampUnix,
        )
      // Encoding runs outside the try, so an encoding error reaches the caller as a thrown
      // exception rather than as a failed Result.
      val body =
        Json.encodeToString(PublisherEventRequest.serializer(), request)
      try {
        val client = HttpClients.noRedirectClient
        val response = client.post(endpoint) {
          contentType(ContentType.Application.Json)
          setBody(body)
          timeout {
            // Caps the request at 10 seconds; a timeout throws and becomes a failure below.
            requestTimeoutMillis = 10_000L
          }
        }

        // isSuccess accepts only 2xx codes, so a 3xx or 4xx reply goes to the failure branch.
        if (response.status.isSuccess()) {
          Result.success(response.bodyAsText())
        } else {
          // The message joins the status and the body, for example "404 Not Found" followed by the
          // reply text.
          Result.failure(
            AnkiConnectException(
              response.status.toString() + " " + response.bodyAsText()
            )
          )
        }
      } catch (e: Exception) {
        Result.failure(e)
      }
    }
  }

  /**
   * Only cmc_vid and timestamp_unix are renamed, and conversionType keeps its camel-case key. A
   * default Json omits cmcVid and email when they are null.
   */
  @Serializable
  @SerialName("io.rendalia.srscore.cloudService.ClickMagickMgr.PublisherEventRequest")
  private data class PublisherEventRequest(
    @SerialName("cmc_vid") val cmcVid: String? = null,
    val email: String? = null,
    val conversionType: String,
    val ref: String,
    @SerialName("timestamp_unix") val timestampUnix: Long,
  )
}
