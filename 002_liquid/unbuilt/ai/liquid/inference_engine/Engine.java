/*
 * Wraps a native inference engine reached through JNI. createFromOptions builds the native
 * instance and keeps its handle, and each public method passes that handle to a matching native
 * method. The handle is the only state. destroy frees the native instance and sets the handle to
 * zero, so later destroy, close or finalize calls do nothing. The other methods pass the handle
 * without checking it.
 */
package ai.liquid.inference_engine;

import java.util.List;
import java.util.Optional;

public class Engine implements AutoCloseable {
    static {
        // If the library cannot be found, class initialisation fails with UnsatisfiedLinkError
        // before any engine exists.
        System.loadLibrary("inference_engine_jni");
    }

    /**
     * Zero means there is no native instance. The handle is set by the constructor and cleared
     * only by destroy.
     */
    private long mNativeHandle;

    private Engine(long nativeHandle) {
        this.mNativeHandle = nativeHandle;
    }
    
    // Factory method
    public static Engine createFromOptions(EngineOptions options) throws Exceptions.EngineException {
    	// If fromOptions throws, no Engine is constructed, so there is no handle left to free.
    	long nativeHandle = fromOptions(options);
        return new Engine(nativeHandle);
    }

    // Public API
    public String getModelId() throws Exceptions.EngineException { return getModelId(this.mNativeHandle); }
    public void stop() throws Exceptions.EngineException { stop(this.mNativeHandle); }
    /**
     * A null from native validate becomes an empty Optional.
     */
    public Optional<String> validate(List<Message> messages) throws Exceptions.EngineException { return Optional.ofNullable(validate(this.mNativeHandle, messages)); }
    public void generate(List<Message> messages, GenerateOptions options) throws Exceptions.EngineException { generate(this.mNativeHandle, messages, options); }
    public void generateForPrompt(String prompt, GenerateOptions options) throws Exceptions.EngineException { generateForPrompt(this.mNativeHandle, prompt, options); }
    public int getPromptTokensSize(List<Message> messages, boolean addBos) throws Exceptions.EngineException { return getPromptTokensSize(this.mNativeHandle, messages, addBos); }
    public EngineState getState() throws Exceptions.EngineException { return getState(this.mNativeHandle); }
    /**
     * Static and handle-free, so it can be called without creating an engine.
     */
    public static String[] getBundleCompatibilityIds() { return getBundleCompatibilityIdsNative(); }
    
    // AutoCloseable implementation
    @Override
    public void close() {
        destroy();
    }
    
    // Allows for manual destruction before GC.
    public void destroy() {
        // The zero check stops a second native destroy of the same handle.
        if (this.mNativeHandle != 0) {
            destroy(this.mNativeHandle);
            this.mNativeHandle = 0;
        }
    }

    // Safety net if close() is not called.
    @Override
    protected void finalize() throws Throwable {
        // The finally block makes super.finalize run even if destroy throws.
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }
    
    private static native long fromOptions(EngineOptions options) throws Exceptions.EngineException;
    private native String getModelId(long handle) throws Exceptions.EngineException;
    private native EngineState getState(long handle) throws Exceptions.EngineException;
    private native void reset(long handle) throws Exceptions.EngineException;
    private native void stop(long handle) throws Exceptions.EngineException;
    private native String validate(long handle, List<Message> messages) throws Exceptions.EngineException;
    private native void generate(long handle, List<Message> messages, GenerateOptions options) throws Exceptions.EngineException;
    private native int getPromptTokensSize(long handle, List<Message> messages, boolean addBos) throws Exceptions.EngineException;
    private native void generateForPrompt(long handle, String prompt, GenerateOptions options) throws Exceptions.EngineException;
    private static native String[] getBundleCompatibilityIdsNative();
    private static native void destroy(long handle);
}
