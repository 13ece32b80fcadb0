/*
 * Reads exact byte counts from a stream into a reusable buffer and decodes them as LCDUI images,
 * either one image or several stored back to back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageReader {
	protected byte[] buffer;

	public ImageReader() {
		buffer = new byte[8192];
	}

	public ImageReader(int amount) {
		buffer = new byte[amount];
	}

	public synchronized void readInto(InputStream is, byte[] buf, int amount) throws IOException {
		if (buf.length < amount) {
			buffer = buf = new byte[amount];
		}
		new DataInputStream(is).readFully(buf, 0, amount);
	}

	public Image readImage(InputStream is, int amount) throws IOException {
		readInto(is, buffer, amount);
		return Image.createImage(buffer, 0, amount);
	}

	/**
	 * Reads the sum of all lengths in one call, then slices the buffer: lengths {100, 250} read
	 * 350 bytes, giving images at offsets 0 and 100.
	 */
	public synchronized void readImages(InputStream is, int[] lengths, Image[] images) throws IOException {
		int size = 0;
		int index = 0;

		for (int i = 0; i < lengths.length; ++i) {
			size += lengths[i];
		}

		if (buffer.length < size) {
			buffer = new byte[size];
		}

		new DataInputStream(is).readFully(buffer, 0, size);

		for (int i = 0; i < lengths.length; ++i) {
			images[i] = Image.createImage(buffer, index, lengths[i]);
			index += lengths[i];
		}
	}
}
