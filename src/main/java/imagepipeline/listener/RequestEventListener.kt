/*
 * Callbacks for the stages of an image request, keyed by requestId, each naming the producer it
 * concerns.
 */
package imagepipeline.listener

/**
 * Hears the steps of an image request: each producer's start, events, result and finish.
 */
interface RequestEventListener {
    fun onProducerStart(requestId: String, producerName: String)

    /**
     * The finish callbacks receive extraMap as nullable, so implementations must accept null
     * there.
     */
    fun requiresExtraMap(requestId: String): Boolean

    fun onProducerFinishedWithSuccess(requestId: String, producerName: String, extraMap: Map<String, String>?)

    fun onProducerFinishedWithFailure(
        requestId: String,
        producerName: String,
        throwable: Throwable,
        extraMap: Map<String, String>?
    )

    fun onProducerFinishedWithCancellation(requestId: String, producerName: String, extraMap: Map<String, String>?)

    fun onProducerResult(requestId: String, producerName: String, success: Boolean)

    fun onProducerEvent(requestId: String, producerName: String, eventName: String)
}
