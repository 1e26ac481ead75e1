package ai.liquid.inference_engine;

import java.util.List;
import java.util.Optional;

/**
 * Engine object for the inference engine.
 */
public class Engine implements AutoCloseable {

    // Load native library in static initialization block
    static {
        // If the library cannot be loaded, the error is only printed. The class still initializes,
        // and the failure shows up later as an UnsatisfiedLinkError on the first native call.
        try {
            System.loadLibrary("inference_engine_jni");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }

    /**
     * Pointer to the native engine, where 0 means released. Every instance method passes it to
     * native code unchanged.
     */
    private long mNativeHandle;

    /**
     * Static method to create an Engine object.
     * @param options The options to use for the engine.
     * @return The created Engine object.
     */
    public static Engine createFromOptions(EngineOptions options) throws Exceptions.EngineException {
        // The native call throws before the constructor runs, so a failed creation leaves no
        // Engine to close.
        return new Engine(fromOptions(options));
    }
    private static native long fromOptions(EngineOptions options) throws Exceptions.EngineException;

    /**
     * Get the model ID.
     * @return The model ID.
     */
    public String getModelId() throws Exceptions.EngineException {
        return getModelId(mNativeHandle);
    }
    private native String getModelId(long handle) throws Exceptions.EngineException;

    private native void reset(long handle) throws Exceptions.EngineException;

    /**
     * Stop ongoing generation process.
     * @throws Exceptions.EngineException
     */
    public void stop() throws Exceptions.EngineException {
        stop(mNativeHandle);
    }
    private native void stop(long handle) throws Exceptions.EngineException;

    /**
     * Validate whether the input messages are valid for the current bundle.
     * @param messages The list of messages to validate.
     * @return Optional error message if validation failed, or empty Optional if successful.
     * @throws Exceptions.EngineException
     */
    public Optional<String> validate(List<Message> messages) throws Exceptions.EngineException {
        // Native code returns null when the messages pass, which becomes an empty Optional.
        return Optional.ofNullable(validate(mNativeHandle, messages));
    }
    private native String validate(long handle, List<Message> messages) throws Exceptions.EngineException;

    /**
     * Generate response for the next turn of conversation.
     *
     * @param messages The list of messages to generate response for.
     * @param options The options to use for the response.
     * @throws Exceptions.EngineException
     */
    public void generate(List<Message> messages, GenerateOptions options) throws Exceptions.EngineException {
        generate(mNativeHandle, messages, options);
    }
    private native void generate(long handle, List<Message> messages, GenerateOptions options) throws Exceptions.EngineException;

    /**
     * Generate response for the next turn of conversation given the entire prompt.
     *
     * @param text The full prompt text to generate response for.
     * @param options The options to use for the response.
     * @throws Exceptions.EngineException
     */
    public void generateForPrompt(String text, GenerateOptions options) throws Exceptions.EngineException {
        generateForPrompt(mNativeHandle, text, options);
    }
    private native void generateForPrompt(long handle, String text, GenerateOptions options) throws Exceptions.EngineException;

    /**
     * Get the current state of the engine.
     * @return The current state of the engine.
     */
    public EngineState getState() throws Exceptions.EngineException {
        return getState(mNativeHandle);
    }
    private native EngineState getState(long handle) throws Exceptions.EngineException;

    /**
     * Get the size of the prompt tokens for the given input messages.
     * @param messages The list of messages to get the prompt tokens size for.
     * @param addBosToken If true, add the beginning-of-sequence token to the prompt.
     * @return The size of the prompt tokens.
     * @throws Exceptions.EngineException
     */
    public int getPromptTokensSize(List<Message> messages, boolean addBosToken) throws Exceptions.EngineException {
        return getPromptTokensSize(mNativeHandle, messages, addBosToken);
    }
    private native int getPromptTokensSize(long handle, List<Message> messages, boolean addBosToken) throws Exceptions.EngineException;

    /**
     * Get the model compatibility ids for the current hardware architecture.
     * @return The model compatibility ids for the current hardware architecture.
     */
    public static String[] getBundleCompatibilityIds() {
        // This method is static, so compatibility can be checked before any bundle is loaded.
        return getBundleCompatibilityIdsNative();
    }
    private static native String[] getBundleCompatibilityIdsNative();

    @Override
    public void close() {
        // Lets try-with-resources release the native engine.
        destroy();
    }

    /**
     * Destroy the engine and release the native handle.
     */
    public void destroy() {
        // The zero check and the reset below ensure the handle is freed only once across repeated
        // calls, such as close() followed by the finalizer.
        if (mNativeHandle != 0) {
            destroy(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    private static native void destroy(long handle);

    /**
     * Finalizer to ensure resources are released if not explicitly destroyed.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // An engine that was already closed has a zero handle, so this does nothing for it.
            destroy();
        } finally {
            // Runs even if destroy() throws.
            super.finalize();
        }
    }

    /**
     * Private constructor.
     */
    private Engine(long handle) {
        mNativeHandle = handle;
    }

}
