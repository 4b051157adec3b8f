package codec;

/**
 * Contract for an audio codec that encodes PCM shorts into byte blobs and decodes them back.
 */
public interface Codec {
	/** initializes Some codec needed data */
	public void init();

	public void initDecoder();

	public void cleanupDecoder();

	public void setDecoderGain(int gain);

	public void initEncoder();

	public void cleanupEncoder();

	/**
	 * set encoder quality
	 */
	public void setQuality(int quality);

	public boolean isBlobValid(byte[] blob, int offset);

	/**
	 * @return required length of the pcm data (short[])
	 */
	public int getPcmLen();

	/**
	 * Fills a gap of the given number of frames into the supplied blob and returns an int count.
	 */
	public int fillHole(byte[] holeBlob, int frames);

	/**
	 * @param encodeLen
	 *            encode length.
	 * @param rawData
	 *            Buffer raw PCM data.
	 * @return encoded data array.
	 */
	public byte[] encode(int encodeLen, short[] rawData);

	public short[] decode(byte[] encData);

	/**
	 * Counts frames in the first length bytes of encData.
	 */
	public int getFrameCount(byte[] encData, int length);

	public int getNumFrames();

	/**
	 * @param quality
	 * @return number of frames for the given quality
	 */
	public int getNumFramesForQuality(int quality);

	/**
	 * Reads the quality setting carried by the blob at the given offset.
	 */
	public int getQualityForBlob(byte[] blob, int offset);
}
