/*
 * Opens an unsigned 8-bit mono 48 kHz output line with a 24000-byte buffer, half a second of
 * sound, and starts it. Failure to get or open the line becomes NoSoundException. pushSamples
 * writes into the line, and main plays a test sawtooth: values 96–159 step every 5 samples,
 * repeating every 320 samples, which gives 150 Hz.
 */
package bk2010.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class StreamOutput {
	private final static AudioFormat af = new AudioFormat(
			/*sampleRate*/48000,
			8, 1, false, false);
	private SourceDataLine line;

	public StreamOutput() throws NoSoundException {
		try {
			line = AudioSystem.getSourceDataLine(af);
			line.open(af, 24000);
		} catch (LineUnavailableException | IllegalArgumentException e) {
			throw new NoSoundException();
		}
		
		line.start();
	}
	
	public void pushSamples(byte[] buf, int off, int len) {
		// линия остановилась -- отмечаем в консоли
		if (!line.isRunning()) System.out.append('$');
		line.write(buf, off, len);
	}
	
	public long timeMillis() { return line.getMicrosecondPosition()/1000; }
	
	public static void main(String[] args) throws NoSoundException, LineUnavailableException {
		byte[] abuf = new byte[48000/10 * 2];
		for (int i = 0; i < abuf.length; i++) {
			abuf[i] = (byte)((Math.abs(i/5) & 63) + 128 - 32);
		}
		
		StreamOutput os = new StreamOutput();
		while (true) {
			os.pushSamples(abuf, 0, abuf.length);
		}
	}
}
