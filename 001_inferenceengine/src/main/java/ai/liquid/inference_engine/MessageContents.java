/*
 * Defines the content parts a Message may hold: text, encoded audio, raw mono PCM samples in three
 * sample formats, encoded images and raw RGB pixels. Each part stores the array it is given by
 * reference, not a copy, so later changes by the caller show through. The encoded kinds print
 * their byte count instead of their bytes. Common sample rates are offered as constants for the
 * PCM parts.
 */
package ai.liquid.inference_engine;

public final class MessageContents {
	public static abstract class Content {}
	
	public static class StringContent extends Content {
		public String text;

		public StringContent(String text) {
			super();
			this.text = text;
		}
		
		public @Override String toString() {
			return String.format("StringContent{text='%s'}", this.text);
		}
	}

	public static class WavContent extends Content {
		public byte[] data;

		public WavContent(byte[] wavData) {
			super();
			this.data = wavData;
		}
		
		public @Override String toString() {
			// Reading data.length throws NullPointerException if the part was built with a null
			// array. The same holds for the other byte-array parts.
			return String.format("WavContent{size=%d bytes}", this.data.length);
		}
	}

	/**
	 * This class and the two integer PCM classes below have no toString, so they print in Object's
	 * default form.
	 */
	public static class PcmF32MonoContent extends Content {
		public float[] samples;
		public int sampleRate;

		public PcmF32MonoContent(float[] samples, int sampleRate) {
			super();
			this.samples = samples;
			this.sampleRate = sampleRate;
		}
	}

	public static class PcmI16MonoContent extends Content {
		public short[] samples;
		public int sampleRate;

		public PcmI16MonoContent(short[] samples, int sampleRate) {
			super();
			this.samples = samples;
			this.sampleRate = sampleRate;
		}
	}

	public static class PcmI32MonoContent extends Content {
		public int[] samples;
		public int sampleRate;
		/**
		 * bitsPerSample is stored separately from the int array's width and is not checked against
		 * it here.
		 */
		public int bitsPerSample;

		public PcmI32MonoContent(int[] samples, int sampleRate, int bitsPerSample) {
			super();
			this.samples = samples;
			this.sampleRate = sampleRate;
			this.bitsPerSample = bitsPerSample;
		}
	}

	public static class JpegContent extends Content {
		public byte[] data;

		public JpegContent(byte[] jpegData) {
			super();
			this.data = jpegData;
		}
		
		public @Override String toString() {
			return String.format("JpegContent{size=%d bytes}", this.data.length);
		}
	}

	public static class PngContent extends Content {
		public byte[] data;

		public PngContent(byte[] pngData) {
			super();
			this.data = pngData;
		}
		
		public @Override String toString() {
			return String.format("PngContent{size=%d bytes}", this.data.length);
		}
	}

	public static class WebPContent extends Content {
		public byte[] data;

		public WebPContent(byte[] webpData) {
			super();
			this.data = webpData;
		}
		
		public @Override String toString() {
			return String.format("WebPContent{size=%d bytes}", this.data.length);
		}
	}

	public static class AvifContent extends Content {
		public byte[] data;

		public AvifContent(byte[] avifData) {
			super();
			this.data = avifData;
		}
		
		public @Override String toString() {
			return String.format("AvifContent{size=%d bytes}", this.data.length);
		}
	}

	public static class RgbContent extends Content {
		public int height;
		public int width;
		public byte[] data;

		public RgbContent(int height, int width, byte[] rgbData) {
			super();
			this.height = height;
			this.width = width;
			this.data = rgbData;
		}
		
		public @Override String toString() {
			// Width prints before height, the reverse of the constructor order: RgbContent(480,
			// 640, data) prints as 640x480.
			return String.format("RgbContent{%dx%d, size=%d bytes}", this.width, this.height, this.data.length);
		}
	}

	/**
	 * Rates in hertz for the PCM parts. Nothing here enforces them, so any int rate can be passed.
	 */
	public static final int SAMPLE_RATE_16K = 16000;
	public static final int SAMPLE_RATE_44K = 44100;
	public static final int SAMPLE_RATE_48K = 48000;
}
