package app.model

import kotlinx.serialization.Serializable

/**
 * GET_AUTO_ENABLE_VIDEO carries no field the app reads; the answer is AutoEnableVideoMessage.
 */
@Serializable
class AutoEnableVideoPayload
