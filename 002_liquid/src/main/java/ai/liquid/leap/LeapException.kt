package ai.liquid.leap

/**
 * An exception thrown by the LEAP SDK.
 */
open class LeapException(
    message: String? = null,
    cause: Throwable? = null,
) : Throwable(message, cause)
