/*
 * Plain record passed to StatsCallback.onStats together with the stop reason, holding throughput
 * plus prompt and generated token counts.
 */
package ai.liquid.inference_engine;

public class GenerationStats {
	public float tokensPerSecond;
	public long numPromptTokens;
	public long numGeneratedTokens;

	public GenerationStats(float tokensPerSecond, long numPromptTokens, long numGeneratedTokens) {
		this.tokensPerSecond = tokensPerSecond;
		this.numPromptTokens = numPromptTokens;
		this.numGeneratedTokens = numGeneratedTokens;
	}
	
	public @Override String toString() {
		// Throughput prints with two decimals, so 7.5 shows as 7.50.
		return String.format("GenerationStats{tokensPerSecond=%.2f, numPromptTokens=%d, numGeneratedTokens=%d}", this.tokensPerSecond, this.numPromptTokens, this.numGeneratedTokens);
	}
}
