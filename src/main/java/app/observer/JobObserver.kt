package app.observer

import kotlinx.coroutines.Job

/**
 * Observer returned from [subscribe] function.
 * Allows to dispose the subscribed event listener.
 */
class JobObserver(val job: Job, private val observer: EventCallback) : EventCallback by observer
