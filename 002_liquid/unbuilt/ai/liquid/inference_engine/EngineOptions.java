/*
 * Collects settings for Engine.createFromOptions: a required bundlePath plus ten optional settings
 * covering seed, cache, threads, chat template, model and audio file paths, context size, GPU
 * layers and extras. The constructor sets every Optional to empty, so callers assign only the
 * public fields they need.
 */
package ai.liquid.inference_engine;

import java.util.Optional;

public class EngineOptions {
	/**
	 * Cache location and entry limit, supplied together or not at all through the cacheOptions
	 * Optional. maxEntries is not checked here.
	 */
	public static class CacheOptions {
		public String path;
		public int maxEntries;
		
		public CacheOptions(String path, int maxEntries) {
			this.path = path;
			this.maxEntries = maxEntries;
		}
		
		public @Override String toString() {
			// path prints in single quotes: CacheOptions("cache", 8) prints
			// CacheOptions{path='cache', maxEntries=8}.
			return String.format("CacheOptions{path='%s', maxEntries=%d}", this.path, this.maxEntries);
		}
	}

	public String bundlePath;
	public Optional<Long> rngSeed;
	public Optional<CacheOptions> cacheOptions;
	public Optional<Integer> cpuThreads;
	public Optional<String> chatTemplate;
	public Optional<String> mmprojPath;
	public Optional<Integer> contextSize;
	public Optional<Integer> nGpuLayers;
	public Optional<String> modelAudioDecoderPath;
	public Optional<String> audioTokenizerPath;
	public Optional<String> extras;
	
	public EngineOptions(String bundlePath) {
		this.bundlePath = bundlePath;
		this.rngSeed = Optional.empty();
		this.cacheOptions = Optional.empty();
		this.cpuThreads = Optional.empty();
		this.chatTemplate = Optional.empty();
		this.mmprojPath = Optional.empty();
		this.contextSize = Optional.empty();
		this.nGpuLayers = Optional.empty();
		this.modelAudioDecoderPath = Optional.empty();
		this.audioTokenizerPath = Optional.empty();
		this.extras = Optional.empty();
	}
	
	public @Override String toString() {
		// Unset Optionals print as Optional.empty.
		return String.format("EngineOptions{bundlePath='%s', rngSeed=%s, cacheOptions=%s, cpuThreads=%s, " +
		                     "chatTemplate=%s, mmprojPath=%s, contextSize=%s, nGpuLayers=%s, " +
		                     "modelAudioDecoderPath=%s, audioTokenizerPath=%s, extras=%s}",
		                     this.bundlePath, this.rngSeed, this.cacheOptions, this.cpuThreads,
		                     this.chatTemplate, this.mmprojPath, this.contextSize, this.nGpuLayers,
		                     this.modelAudioDecoderPath, this.audioTokenizerPath, this.extras);
	}
}
