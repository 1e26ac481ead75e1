/*
 * Optional sampling settings used through GenerateOptions.samplerParams. The field initialisers
 * leave all five empty, and toString shows Optional's own form, such as Optional[0.7] or
 * Optional.empty.
 */
package ai.liquid.inference_engine;

import java.util.Optional;

public class SamplerParams {
	public Optional<Float> temperature = Optional.empty();
	public Optional<Float> topP = Optional.empty();
	public Optional<Float> minP = Optional.empty();
	public Optional<Float> repetitionPenalty = Optional.empty();
	public Optional<Long> rngSeed = Optional.empty();

	public @Override String toString() {
		return String.format("SamplerParams{temperature=%s, topP=%s, minP=%s, repetitionPenalty=%s, rngSeed=%s}",
		                     this.temperature, this.topP, this.minP, this.repetitionPenalty, this.rngSeed);
	}
}
