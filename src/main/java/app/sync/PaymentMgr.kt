/*
 * PaymentMgr calls remote app endpoints to check a promotion code and to open Stripe checkout,
 * billing-portal and subscription-change sessions. The endpoint root comes from environment
 * lookups made once at construction. The three session methods share one pattern: a POST on the
 * no-redirect client with query parameters, a bearer token from getAuthManager() and a 15-second
 * timeout, then a read of "url" from a map of strings. The promotion check is a GET without a
 * token on the JSON client. No mutable state is kept between calls, so the methods can be called
 * in any order.
 */
package app.sync

import co.touchlab.kermit.Logger
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class PaymentMgr(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - PaymentMgr")
    private val baseUrl = CoreEnv.getEnv("RENDALIA_CLOUD_FUNCTION_BASE_URL", "https://functions.example")
    /**
     * appUrl defaults to baseUrl plus "/app", so it follows baseUrl's value unless its own
     * variable is set; baseUrl must be declared first for this to work.
     */
    private val appUrl = CoreEnv.getEnv("RENDALIA_CLOUD_FUNCTION_APP_URL", "$baseUrl/app")
    private fun getAuthManager() = deckRepository

    suspend fun checkPromotionCode(promotionCode: String): PromotionCodeResponse {
        val requestUrl = "$appUrl/check-promotion-code"
        val client = HttpClients.jsonClient
        
        val response = client.get(requestUrl) {
            url {
                parameters.append("promotionCode", promotionCode)
            }
            timeout {
                requestTimeoutMillis = 15000L
            }
        }
            
        // Only status 500 is treated as failure, so any other status, including 4xx, is decoded as
        // PromotionCodeResponse and its body must fit that shape or decoding throws.
        if (response.status.value != 500) {
            val responseBody = response.bodyAsText()
            return Json.decodeFromString<PromotionCodeResponse>(responseBody)
        } else {
            val responseBody = response.bodyAsText()
            throw Exception("Failed to check promotion code validity: $responseBody")
        }
    }

    /**
     * Every field has a default, so a body holding only an error decodes with valid false, an
     * empty couponName and no prices.
     */
    @Serializable
    data class PromotionCodeResponse(
        val valid: Boolean = false,
        val couponName: String = "",
        val prices: List<String> = emptyList(),
        val error: String = ""
    )

    suspend fun getStripeCheckoutSessionUrl(priceId: String, successUrl: String? = null, 
                                           cancelUrl: String? = null, coupon: String? = null,
                                           promotionCode: String? = null): String {
        // Default URLs if not provided
        val finalSuccessUrl = successUrl ?: "https://www.app.example/download"
        val finalCancelUrl = cancelUrl ?: "https://www.app.example/pricing"

        val requestUrl = "$appUrl/auth/create-checkout-session"
        logger.d { "getStripeCheckoutSessionUrl: requestUrl: $requestUrl, priceId: $priceId, successUrl: $finalSuccessUrl, cancelUrl: $finalCancelUrl" }
        val client = HttpClients.noRedirectClient

        val response = client.post(requestUrl) {
            url {
                parameters.append("priceId", priceId)
                parameters.append("successUrl", finalSuccessUrl)
                parameters.append("cancelUrl", finalCancelUrl)
                // A null or empty coupon or promotionCode is left out of the query entirely
                // instead of being sent as an empty parameter.
                if (!coupon.isNullOrEmpty()) {
                    parameters.append("coupon", coupon)
                }
                if (!promotionCode.isNullOrEmpty()) {
                    parameters.append("promotionCode", promotionCode)
                }
            }
            // The token is fetched on every call, before sending, and any failure in getIdToken()
            // propagates to the caller.
            bearerAuth(getAuthManager().getIdToken())
            timeout {
                requestTimeoutMillis = 15000L
            }
        }

        /**
         * A response without "url" yields an empty string rather than an exception, so callers
         * must treat "" as no session.
         */
        return response.body<Map<String, String>>()["url"] ?: ""
    }

    suspend fun getStripePortalUrl(redirectUrl: String? = null): String {
        val finalRedirectUrl = redirectUrl ?: "https://www.app.example/"

        val requestUrl = "${appUrl}/auth/create-portal-session"

        // The token fetch and the request sit inside the try, so a failure in either is logged and
        // rethrown as AppError.NetworkError, while body decoding below is outside it.
        val response = try {
            val client = HttpClients.noRedirectClient
            client.post(requestUrl) {
                url {
                    parameters.append("redirectUrl", finalRedirectUrl)
                }
                bearerAuth(getAuthManager().getIdToken())
                timeout {
                    requestTimeoutMillis = 15000L
                }
            }
        } catch (e: Throwable) {
            logger.e { "getStripePortalUrl: error: $e" }
            throw AppError.NetworkError()
        }
        return response.body<Map<String, String>>()["url"] ?: ""
    }

    suspend fun getSubscriptionChangePortalUrl(priceId: String, redirectUrl: String? = null): String {
        val finalRedirectUrl = redirectUrl ?: "https://www.app.example/"

        val requestUrl = "${appUrl}/auth/create-subscription-change-portal-session"

        val client = HttpClients.noRedirectClient
        
        val response = client.post(requestUrl) {
            url {
                parameters.append("redirectUrl", finalRedirectUrl)
                parameters.append("priceId", priceId)
            }
            bearerAuth(getAuthManager().getIdToken())
            timeout {
                requestTimeoutMillis = 15000L
            }
        }

        val body = response.body<Map<String, String>>()
        val message = body["result"] ?: ""
        // If the result text contains "no changes to confirm", a fixed message string is returned
        // in place of a URL, so callers have to tell the two kinds of return value apart.
        if (message.contains("no changes to confirm")) {
            return "User already has this subscription"
        } else {
            return body["url"] ?: ""
        }
    }
}
