/*
 * Snapshot of the engine's current position and maximum sequence length, as returned by
 * Engine.getState.
 */
package ai.liquid.inference_engine;

public class EngineState {
	public long curPos;
	public long maxSeqLen;
	
	public EngineState() {
		this(0, 0);
	}
	
	public EngineState(long curPos, long maxSeqLen) {
		this.curPos = curPos;
		this.maxSeqLen = maxSeqLen;
	}
	
	public @Override String toString() {
		return String.format("EngineState{curPos=%d, maxSeqLen=%d}", this.curPos, this.maxSeqLen);
	}
}
