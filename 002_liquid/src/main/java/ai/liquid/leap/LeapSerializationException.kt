package ai.liquid.leap

/**
 * Thrown when a LEAP type can't be read from or written to its serialized form.
 */
class LeapSerializationException(
    message: String,
) : LeapException(message)
