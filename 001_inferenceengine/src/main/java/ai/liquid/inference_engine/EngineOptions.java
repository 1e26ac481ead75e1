package ai.liquid.inference_engine;

import java.util.Optional;

/**
 * Options used to create an Engine.
 */
public class EngineOptions {

  /**
   * A public static class defining options for controlling the behavior of a KV-cache.
   */
  public static class CacheOptions {

    /**
     * The path to the KV-cache file.
     */
    public String path;

    /**
     * The maximum number of entries in the cache.
     */
    public int maxEntries;

    /**
     * Values are stored as given, with no range or null check here.
     */
    public CacheOptions(String path, int maxEntries) {
      this.path = path;
      this.maxEntries = maxEntries;
    }

    @Override
    public String toString() {
      // A null path prints as 'null' inside the quotes.
      return String.format("CacheOptions{path='%s', maxEntries=%d}", path, maxEntries);
    }
  }

  /**
   * The path to the bundle file or directory.
   */
  public String bundlePath;

  /**
   * The random number generator seed.
   */
  public Optional<Long> rngSeed;

  /**
   * The cache options.
   */
  public Optional<CacheOptions> cacheOptions;

  /**
   * The number of CPU threads to use.
   */
  public Optional<Integer> cpuThreads;

  /**
   * The chat template to use.
   */
  public Optional<String> chatTemplate;

  /**
   * The multimodal projection file to be loaded.
   */
  public Optional<String> mmprojPath;

  /**
   * The text context size for the model.
   */
  public Optional<Integer> contextSize;

  /**
   * The GPU layers for text generation.
   */
  public Optional<Integer> nGpuLayers;

  /**
   * The path to the audio decoder model file
   */
  public Optional<String> modelAudioDecoderPath;

  /**
   * The path to the audio tokenizer directory.
   */
  public Optional<String> audioTokenizerPath;

  /**
   * Whether to use GPU for audio decoder, if applicable.
   */
  public boolean audioDecoderUseGpu;

  /**
   * Extra user-defined options to configure the bundle.
   */
  public Optional<String> extras;

  /**
   * Class constructor.
   */
  public EngineOptions(String bundlePath) {
    // Every Optional starts empty instead of null, so an unset option reads as absent rather than
    // failing on access. Only bundlePath has to be supplied.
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
    this.audioDecoderUseGpu = false;
    this.extras = Optional.empty();
  }

  @Override
  public String toString() {
    // Optional fields print through Optional.toString, for example rngSeed=Optional[42] or
    // cpuThreads=Optional.empty. A set cache shows as Optional[CacheOptions{...}].
    return String.format(
        "EngineOptions{bundlePath='%s', rngSeed=%s, cacheOptions=%s, cpuThreads=%s, "
            + "chatTemplate=%s, mmprojPath=%s, contextSize=%s, nGpuLayers=%s, "
            + "modelAudioDecoderPath=%s, audioTokenizerPath=%s, audioDecoderUseGpu=%s, extras=%s}",
        bundlePath,
        rngSeed,
        cacheOptions,
        cpuThreads,
        chatTemplate,
        mmprojPath,
        contextSize,
        nGpuLayers,
        modelAudioDecoderPath,
        audioTokenizerPath,
        audioDecoderUseGpu,
        extras
    );
  }
}
