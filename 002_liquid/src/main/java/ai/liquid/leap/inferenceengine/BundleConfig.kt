/*
 * Looks up a nested YAML map under a scalar key, returning null when the key is absent or its
 * value isn't a map.
 */
package ai.liquid.leap.inferenceengine

import com.charleskorn.kaml.YamlMap

/**
 * Helper function to find a key in the yaml map
 */
private fun YamlMap.getMap(key: String): YamlMap? {
    // With duplicate keys the first match wins.
    return entries.entries.firstOrNull {
        it.key.content == key
    }?.value as? YamlMap
}
