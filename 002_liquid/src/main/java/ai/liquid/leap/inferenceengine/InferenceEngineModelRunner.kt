/*
 * Adapts the LEAP chat API to the Java inference engine. loadModel turns a model path, optional
 * projector and audio files, and ModelLoadingOptions into EngineOptions, and rethrows engine load
 * failures as LeapException. generateResponse converts chat messages into engine messages and
 * builds sampler settings. It streams each token to the caller while concatenating them, then maps
 * the engine's stop reason to a LEAP finish reason once generation returns. unload simply closes
 * the engine.
 */
package ai.liquid.leap.inferenceengine

import ai.liquid.inference_engine.Engine
import ai.liquid.inference_engine.EngineOptions
import ai.liquid.inference_engine.Exceptions
import ai.liquid.inference_engine.GenerateOptions
import ai.liquid.inference_engine.GenerationStopReason
import ai.liquid.inference_engine.Message
import ai.liquid.inference_engine.MessageContents
import ai.liquid.inference_engine.SamplerParams
import ai.liquid.leap.GenerationOptions
import ai.liquid.leap.LeapException
import ai.liquid.leap.ModelLoadingOptions
import ai.liquid.leap.ModelRunner
import ai.liquid.leap.manifest.GenerationTimeParameters
import ai.liquid.leap.message.ChatMessage
import ai.liquid.leap.message.ChatMessageContent
import ai.liquid.leap.message.GenerationFinishReason
import java.util.Optional

/**
 * A [ModelRunner] over the inference engine. Sampling values that [GenerationOptions] leaves null
 * come from [generationTimeParameters].
 */
class InferenceEngineModelRunner(
    private val engine: Engine,
    private val generationTimeParameters: GenerationTimeParameters?,
) : ModelRunner {
    /**
     * The constructor takes an engine that already exists; loadModel is the path that builds one
     * from files.
     */
    companion object {
        /**
         * Loads the model at [modelPath], with the multimodal projector and audio files when given.
         *
         * @throws LeapException when the engine can't load them.
         */
        fun loadModel(
            modelPath: String,
            multimodalProjectorPath: String? = null,
            audioDecoderPath: String? = null,
            audioTokenizerPath: String? = null,
            options: ModelLoadingOptions,
            generationTimeParameters: GenerationTimeParameters?,
        ): InferenceEngineModelRunner {
            val engineOptions = EngineOptions(modelPath)
            // Each nullable setting becomes an Optional, so a null leaves the engine's own default
            // in place instead of passing a value.
            engineOptions.mmprojPath = Optional.ofNullable(multimodalProjectorPath)
            engineOptions.modelAudioDecoderPath = Optional.ofNullable(audioDecoderPath)
            engineOptions.audioTokenizerPath = Optional.ofNullable(audioTokenizerPath)
            engineOptions.rngSeed = Optional.ofNullable(options.rngSeed)
            engineOptions.cpuThreads = Optional.ofNullable(options.cpuThreads)
            engineOptions.contextSize = Optional.ofNullable(options.contextSize)
            engineOptions.nGpuLayers = Optional.ofNullable(options.nGpuLayers)
            engineOptions.chatTemplate = Optional.ofNullable(options.chatTemplate)
            engineOptions.cacheOptions = Optional.ofNullable(options.cacheOptions)
            // This setting is assigned directly rather than through Optional, so the loading
            // option's value is passed on whatever it is.
            engineOptions.audioDecoderUseGpu = options.audioDecoderUseGpu
            engineOptions.extras = Optional.ofNullable(options.extras)
            val engine = try {
                Engine.createFromOptions(engineOptions)
            } catch (e: Exceptions.EngineException) {
                // The engine's message is kept because it names the option whose file failed to
                // load, such as mmprojPath, and the tests look for that name.
                throw LeapException(e.message, e)
            }
            return InferenceEngineModelRunner(engine, generationTimeParameters)
        }
    }

    override fun generateResponse(
        messages: List<ChatMessage>,
        options: GenerationOptions,
        onText: (String) -> Unit,
    ): Pair<ChatMessage, GenerationFinishReason> {
        // Tokens are appended in callback order with no separator added; the tokens carry their
        // own leading spaces, as in " there".
        val reply = StringBuilder()
        // Stays null if the engine never calls the stats callback; the when below then treats that
        // as a normal stop.
        var stopReason: GenerationStopReason? = null
        val generateOptions = GenerateOptions { token, _ ->
            reply.append(token)
            onText(token)
        }
        // Only the stop reason is kept, and the stats are dropped.
        generateOptions.statsCallback = Optional.of(GenerateOptions.StatsCallback { _, reason -> stopReason = reason })
        val samplerParams = SamplerParams()
        // The call's options take precedence over the manifest defaults, which take precedence
        // over the engine's own: a null options.temperature with a manifest temperature of 0.3
        // sends 0.3, and when both are null an empty Optional is sent.
        samplerParams.temperature = Optional.ofNullable(options.temperature ?: generationTimeParameters?.temperature)
        samplerParams.topP = Optional.ofNullable(options.topP ?: generationTimeParameters?.topP)
        samplerParams.minP = Optional.ofNullable(options.minP ?: generationTimeParameters?.minP)
        samplerParams.repetitionPenalty =
            Optional.ofNullable(options.repetitionPenalty ?: generationTimeParameters?.repetitionPenalty)
        // The seed comes only from the call's options, because the manifest defaults have no seed
        // field.
        samplerParams.rngSeed = Optional.ofNullable(options.rngSeed)
        generateOptions.samplerParams = Optional.of(samplerParams)

        try {
            // reply and stopReason are read only after generate returns, so they hold everything
            // the callbacks delivered.
            engine.generate(messages.map { it.toEngineMessage() }, generateOptions)
        } catch (e: Exceptions.EngineException) {
            throw LeapException(e.message, e)
        }
        // Eos, Interrupted and a missing reason all map to STOP, and only a context overflow gets
        // its own reason; an engine error becomes an exception after the text streamed so far has
        // already reached onText.
        val finishReason = when (stopReason) {
            GenerationStopReason.ExceedContextWindow -> GenerationFinishReason.EXCEED_CONTEXT
            GenerationStopReason.Error -> throw LeapException("The engine stopped generating with an error")
            else -> GenerationFinishReason.STOP
        }
        val message = ChatMessage(ChatMessage.Role.ASSISTANT, listOf(ChatMessageContent.Text(reply.toString())))
        return message to finishReason
    }

    override fun unload() = engine.close()

    /**
     * Only the role's wire string and the content parts reach the engine, and reasoningContent and
     * functionCalls are not passed. The when covers every subclass of the sealed class, so adding
     * a new content kind stops this from compiling until it is mapped.
     */
    private fun ChatMessage.toEngineMessage() = Message(
        role.type,
        content.map {
            when (it) {
                is ChatMessageContent.Text -> MessageContents.StringContent(it.text)
                is ChatMessageContent.Image -> MessageContents.JpegContent(it.jpegByteArray)
                is ChatMessageContent.Audio -> MessageContents.WavContent(it.wavByteArray)
            }
        },
    )
}
