/*
 * Wraps a prebuilt payload string as a REVIEW_CREATE_CARD bridge event.
 */
package app.bridge

internal class ReviewCreateCardResponse(payload: String) : BridgeEvent("REVIEW_CREATE_CARD", payload)
