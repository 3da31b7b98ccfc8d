/*
 * Stand-in for the speech codec library (not to be had here). It hands on to Debian's JSpeex
 * (libjspeex-java): wideband Speex at 16 kHz, one 320-sample frame in, one encoded frame out.
 */
package speechrec.audio.codec;

import org.xiph.speex.SpeexEncoder;

public class Encoder {
	private final SpeexEncoder mSpeex = new SpeexEncoder();

	public static Encoder createEncoder(String codec) {
		if (!"speex".equals(codec)) {
			throw new IllegalArgumentException("unsupported codec: " + codec);
		}
		return new Encoder();
	}

	public void open() throws EncoderException {
		// wideband, quality 8, 16 kHz, mono
		if (!mSpeex.init(1, 8, 16000, 1)) {
			throw new EncoderException("Speex encoder could not be initialized");
		}
	}

	public byte[] encode(short[] samples) throws EncoderException {
		if (!mSpeex.processData(samples, 0, samples.length)) {
			throw new EncoderException("Speex could not encode " + samples.length + " samples");
		}
		byte[] encoded = new byte[mSpeex.getProcessedDataByteSize()];
		mSpeex.getProcessedData(encoded, 0);
		return encoded;
	}

	public void close() {
	}
}
