/*
 * Reasons a generation ended, reported to StatsCallback.onStats with the final stats.
 */
package ai.liquid.inference_engine;

public enum GenerationStopReason {
	Eos,
	Constraint,
	Interrupted,
	ExceedContextWindow,
	Error,
	NotReplayable,
}
