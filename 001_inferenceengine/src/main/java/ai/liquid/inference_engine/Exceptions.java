/*
 * Groups the checked exceptions declared by the engine API. Each carries only a message, and all
 * share one base, so callers can catch EngineException to handle any of them.
 */
package ai.liquid.inference_engine;

public class Exceptions {
	/**
	 * Being abstract, it cannot be instantiated, so any instance thrown is one of the subclasses
	 * below. Because it extends Exception, callers must catch or declare it.
	 */
	public static abstract class EngineException extends Exception {
		public EngineException(String message) { super(message); };
	}
	public static class LoadErrorException extends EngineException {
		public LoadErrorException(String message) { super(message); };
	}
	public static class InvalidArgumentException extends EngineException {
		public InvalidArgumentException(String message) { super(message); };
	}
	public static class InvalidBufferSizeException extends EngineException {
		public InvalidBufferSizeException(String message) { super(message); };
	}
	public static class ExceedContextLengthException extends EngineException {
		public ExceedContextLengthException(String message) { super(message); };
	}
	public static class InternalErrorException extends EngineException {
		public InternalErrorException(String message) { super(message); };
	}
	public static class NotFoundException extends EngineException {
		public NotFoundException(String message) { super(message); };
	}
	public static class NotImplementedException extends EngineException {
		public NotImplementedException(String message) { super(message); };
	}
}
