/*
 * Defines the cache-control choices a generation request can carry: no caching, or caching at an
 * optional named point. Both types only hold their data and describe it in toString.
 */
package ai.liquid.inference_engine;

import java.util.Optional;

public abstract class CacheControls {
	public static abstract class CacheControl {}
	
	public static class NoCacheControl extends CacheControl {
			
		public NoCacheControl() {
			super();
		}
		
		public @Override String toString() {
			return "NoCacheControl";
		}
	}
	
	public static class CacheControlCache extends CacheControl {
		private final Optional<String> point;
		
		public CacheControlCache(Optional<String> point) {
			super();
			this.point = point;
		}
		
		public @Override String toString() {
			return String.format("CacheControlCache{point='%s'}", this.point.orElse("<none>"));
		}
	}
}
