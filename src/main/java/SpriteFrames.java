/*
 * Parses a sprite sheet from a stream: a header, per-frame size, offset and data-offset tables, a
 * 16-bit palette, then pixel data. Formats up to 16 are expanded into 16-bit pixels at load time,
 * so choosing a frame only moves pixelOffset. Formats above 20 keep the packed bytes, and setFrame
 * unpacks the chosen frame into the start of a shared buffer. draw hands the current frame to
 * drawPixels in format 4444 and mirrors its x position when flip is set.
 */
import java.io.InputStream;

public final class SpriteFrames {

	private short[] pixels = null;
	private short[] frameDataOffsets = null;
	public byte[] frameWidths = null;
	public byte[] frameHeights = null;
	public byte[] frameXOffsets = null;
	public byte[] frameYOffsets = null;
	/**
	 * Starts at 1 so the constructor's setFrame(0) differs from it and performs the first decode.
	 */
	public int frame = 1;
	public int frameCount;
	public short x = 0, y = 0, width, height;
	public int flip = 0;
	private boolean transparent = true;
	private short[] palette = null;
	private byte[] rawPixels = null;
	private byte format;
	private int pixelOffset;

	public SpriteFrames(InputStream inputStream) {
		byte paletteSize;

		try {
			format = (byte) inputStream.read();
			paletteSize = (byte) inputStream.read();
			transparent = (inputStream.read() == 1);
			frameCount = inputStream.read();
			// 16-bit values are little-endian: low byte first.
			this.width = (short) (inputStream.read() | inputStream.read() << 8);
			this.height = (short) (inputStream.read() | inputStream.read() << 8);
			frameWidths = new byte[frameCount];
			frameHeights = new byte[frameCount];
			frameXOffsets = new byte[frameCount];
			frameYOffsets = new byte[frameCount];
			frameDataOffsets = new short[frameCount];
			inputStream.read(frameWidths);
			inputStream.read(frameHeights);
			inputStream.read(frameXOffsets);
			inputStream.read(frameYOffsets);

			for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
				frameDataOffsets[frameIndex] = (short) (inputStream.read() | inputStream.read() << 8);

			palette = new short[paletteSize];

			for (int k = 0; k < paletteSize; k++)
				palette[k] = (short) (inputStream.read() | inputStream.read() << 8);

			int n = inputStream.read() | inputStream.read() << 8;
			if (format > 20) {
				rawPixels = new byte[n];
				inputStream.read(rawPixels);
				// The decode loops write whole bytes' worth of pixels, so they can run up to 3
				// slots past pixelCount, into these spare entries.
				pixels = new short[this.width * this.height + 4];
			} else {
				// scale is pixels per byte, s is bits per pixel and m is the index mask. Format 4
				// gives 4, 2 and 3; format 16 gives 2, 4 and 15; format 2 gives 8, 1 and 1. Lowest
				// bits decode first.
				int scale = 8;
				if (format == 4) {
					scale = 4;
				} else if (format == 16) {
					scale = 2;
				}
				pixels = new short[n * scale];

				int m, s;
				s = format >> 1;
				if (s > 2) {
					s = 4;
				}
				m = format - 1;

				int i = 0;
				do {
					int pix = inputStream.read();
					int ipix = i * scale;
					int j = 0;
					do {
						pixels[ipix] = palette[pix & m];
						pix >>= s;
						ipix++;
					} while (++j < scale);
				} while (++i < n);

				// Pixels already hold palette colours, so the palette is no longer needed.
				this.palette = null;
			}
		} catch (Exception ex) {
		}
		setFrame(0);
		System.gc();
	}

	public final void setFrame(int frameIndex) {

		if (this.frame != frameIndex) {
			if (format <= 16)// indexed palette
			{
				pixelOffset = frameDataOffsets[frameIndex];
			} else {
				// decode the packed frame into the pixel buffer
				pixelOffset = 0;

				int pixelCount = frameWidths[frameIndex] * frameHeights[frameIndex];
				int rawIndex = frameDataOffsets[frameIndex];

				if (format == 36) {// 4 bpp
					for (int i = 0; i < pixelCount; i++) {
						// Low nibble first; i advances twice for each source byte.
						pixels[i++] = palette[rawPixels[rawIndex] & 0x0F];
						pixels[i] = palette[(rawPixels[rawIndex] & 0xFF) >> 4];
						rawIndex++;
					}

				} else {// 2bpp
					for (int i = 0; i < pixelCount; i++) {
						int pind = rawPixels[rawIndex] & 0xFF;
						pixels[i++] = palette[pind & 0x03];
						pind >>= 2;
						pixels[i++] = palette[pind & 0x03];
						pind >>= 2;
						pixels[i++] = palette[pind & 0x03];
						pind >>= 2;
						pixels[i] = palette[pind & 0x03];
						rawIndex++;
					}
				}
			}
		}
		this.frame = frameIndex;
	}

	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public final void draw() {
		if (flip == 0)
			GameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset, frameWidths[frame], x
					+ frameXOffsets[frame], y + frameYOffsets[frame], frameWidths[frame], frameHeights[frame], 0, 4444);
		else
			GameCanvas.directGraphics.drawPixels(pixels, transparent, pixelOffset, frameWidths[frame], x + width
					- frameXOffsets[frame] - frameWidths[frame], y + frameYOffsets[frame], frameWidths[frame],
					frameHeights[frame],flip, 4444);
    }
	/**
	 * Copies the full width×height block from the start of pixels, ignoring pixelOffset, with no
	 * clipping; dst must fit it.
	 */
	public final void copyPixels(short[] dst, int dstWidth, int dstX, int dstY) {
		int dstIndex = dstY * dstWidth + dstX;
		int offset = 0;
		for (int r = 0; r < height; r++) {
			for (int i = 0; i < width; i++) {
				dst[dstIndex + i] = pixels[offset + i];
			}
			offset += width;
			dstIndex += dstWidth;
		}
	}
}
