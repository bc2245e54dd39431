/*
 * Implements each RequestEventListener callback shown here as an empty body. It can serve as a
 * listener that ignores all producer events, or as an open base class whose subclasses override
 * only the callbacks they need.
 */
package imagepipeline.listener

open class NoOpRequestListener : RequestEventListener {
    override fun onProducerStart(requestId: String, producerName: String) {
    }

    /**
     * Returning false reports that no extra map is wanted for any request id.
     */
    override fun requiresExtraMap(requestId: String): Boolean {
        return false
    }

    override fun onProducerFinishedWithSuccess(
        requestId: String,
        producerName: String,
        extraMap: Map<String, String>?
    ) {
    }

    override fun onProducerFinishedWithFailure(
        requestId: String,
        producerName: String,
        throwable: Throwable,
        extraMap: Map<String, String>?
    ) {
    }

    override fun onProducerFinishedWithCancellation(
        requestId: String,
        producerName: String,
        extraMap: Map<String, String>?
    ) {
    }

    override fun onProducerResult(requestId: String, producerName: String, success: Boolean) {
    }

    override fun onProducerEvent(requestId: String, producerName: String, eventName: String) {
    }
}
