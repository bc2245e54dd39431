package app.drawable

/**
 * Base of the closable resources.
 */
abstract class ResourceBase : ClosableResource
