/*
 * Collects the per-call settings for Engine.generate and generateForPrompt: a required token
 * callback, optional audio and stats callbacks, length limits, sampling, constraint, cache
 * control, thinking, tools and extra settings. The constructor sets every Optional to empty, turns
 * thinking off and selects caching with no named point. Callers then change only the public fields
 * they need before passing the object to the engine.
 */
package ai.liquid.inference_engine;

import java.util.List;
import java.util.Optional;

public class GenerateOptions {
	public interface TokenCallback {
		public void onToken(String token, boolean isFinal);
	}
	
	public interface AudioSamplesCallback {
		public void onAudioSamples(float[] samples, int nSamples);
	}
	
	public interface StatsCallback {
		public void onStats(GenerationStats stats, GenerationStopReason reason);
	}
	
	public TokenCallback tokenCallback;
	public Optional<AudioSamplesCallback> audioSamplesCallback;
	public Optional<StatsCallback> statsCallback;
	public Optional<Integer> seqLen;
	public Optional<Integer> nPredict;
    public Optional<SamplerParams> samplerParams;
	public Optional<Constraints.Constraint> constraint;
	public CacheControls.CacheControl cacheControl;
	public boolean enableThinking;
    public Optional<List<String>> tools;
	public Optional<String> extras;

	public GenerateOptions(TokenCallback tokenCallback) {
		this.tokenCallback = tokenCallback;
		this.audioSamplesCallback = Optional.empty();
		this.statsCallback = Optional.empty();
		this.seqLen = Optional.empty();
		this.nPredict= Optional.empty();
        this.samplerParams = Optional.empty();
    	this.constraint = Optional.empty();
    	// The default is caching with no named point, not NoCacheControl, so a caller who wants no
    	// caching must assign it explicitly.
    	this.cacheControl = new CacheControls.CacheControlCache(Optional.empty());
    	this.enableThinking = false;
        this.tools = Optional.empty();
		this.extras = Optional.empty();
	}
	
	/**
	 * cacheControl is not part of this string.
	 */
	public @Override String toString() {
		return String.format("GenerateOptions{tokenCallback=%s, audioSamplesCallback=%s, statsCallback=%s, seqLen=%s, " +
		                     "nPredict=%s, samplerParams=%s, constraint=%s, enableThinking=%b, tools=%s, extras=%s}",
		                     this.tokenCallback, this.audioSamplesCallback, this.statsCallback, this.seqLen,
		                     this.nPredict, this.samplerParams, this.constraint, this.enableThinking, this.tools, this.extras);
	}
}
