/*
 * Checks the sound path two ways: StreamOutput run as its own JVM under ALSA configurations that
 * give it a line or none, and SoundRenderer turning the sound bit into one byte per sample pushed
 * to a mocked StreamOutput. The mock copies every pushSamples slice into samples, so the tests
 * read back exactly what the renderer sent. The renderer's time comes from the CPU's cycle count
 * or from the cycles field.
 */
package bk2010;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import bk2010.sound.SoundRenderer;
import bk2010.sound.StreamOutput;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundTest {
	/** The samples that the renderer hands to the sound line. */
	final ByteArrayOutputStream samples = new ByteArrayOutputStream();
	/**
	 * Mocked line whose pushSamples is wired up in the constructor.
	 */
	final StreamOutput line = mock(StreamOutput.class);
	long cycles = 0;

	SoundTest() {
		// Arguments are the array, offset and length; only that slice is recorded.
		doAnswer(call -> {
			samples.write((byte[]) call.getArgument(0), call.getArgument(1), call.getArgument(2));
			return null;
		}).when(line).pushSamples(any(), anyInt(), anyInt());
	}

	/** Runs a main class of the project in a JVM of its own, in dir, with ALSA set up by alsaConfig. */
	static Process java(Path dir, String alsaConfig, String mainClass) throws Exception {
		// Starts the same java command as the running test with target/classes on the class path,
		// so the classes must already be compiled there.
		ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
				Path.of("target/classes").toAbsolutePath().toString(), mainClass);
		// ALSA_CONFIG_PATH lists the ALSA configuration files for the child JVM.
		pb.environment().put("ALSA_CONFIG_PATH", alsaConfig);
		return pb.directory(dir.toFile()).redirectErrorStream(true).start();
	}

	@Test
	void streamOutputMainPlaysA150HzTone(@TempDir Path dir) throws Exception {
		// Waits up to 300 * 100 ms for bk2010-sound.raw in the working directory to reach 9600
		// bytes, and kills the process afterwards either way.
		Process tone = java(dir, "/usr/share/alsa/alsa.conf:" + Path.of("stubs/asound.conf").toAbsolutePath(),
				"bk2010.sound.StreamOutput");
		Path raw = dir.resolve("bk2010-sound.raw");
		try {
			for (int i = 0; i < 300 && (!Files.exists(raw) || Files.size(raw) < 9600); i++)
				Thread.sleep(100);
		} finally {
			tone.destroy();
		}
		byte[] d = Files.readAllBytes(raw);
		// a sawtooth of 64 steps that falls back every 320 samples: 48000 / 320 = 150 Hz
		int[] falls = IntStream.range(1, d.length).filter(i -> d[i] < d[i - 1]).toArray();
		// Each fall is one period: 320 samples apart at 48000 samples a second give 150 Hz, with
		// 64 distinct levels inside one period.
		assertTrue(falls.length >= 20);
		for (int i = 1; i < falls.length; i++)
			assertEquals(320, falls[i] - falls[i - 1]);
		assertEquals(64, IntStream.range(0, 320).map(i -> d[i]).distinct().count());
	}

	@Test
	void withoutASoundLineStreamOutputSaysNoSound(@TempDir Path dir) throws Exception {
		// With /dev/null as the configuration there is no line, so the process must exit with 1
		// and name NoSoundException in its output.
		Process none = java(dir, "/dev/null", "bk2010.sound.StreamOutput");
		String out = new String(none.getInputStream().readAllBytes());
		assertEquals(1, none.waitFor());
		assertTrue(out.contains("bk2010.sound.NoSoundException"), out);
	}

	@Test
	void keyBeepReachesTheSoundLine() throws Throwable {
		Machine m = Machine.booted();
		// 62.5 cycles per sample, so the bytes pushed should equal the elapsed cycles / 62.5 to
		// within one sample.
		SoundRenderer renderer = new SoundRenderer(line, m.cpu, 62.5f);
		m.bk.setSoundRenderer(renderer);
		long start = m.cpu.getCycles();
		m.bk.keyboard.punch((byte) 'A');
		for (int i = 0; i < 10; i++) {
			m.frames(1);
			renderer.push();
		}
		byte[] d = samples.toByteArray();
		assertEquals((m.cpu.getCycles() - start) / 62.5, d.length, 1);
		// The beep drives the level high, and more than 1000 samples at 144 are expected.
		long on = IntStream.range(0, d.length).filter(i -> d[i] == (byte) 144).count();
		assertTrue(on > 1000, "samples at the high level: " + on);
	}

	@Test
	void samplesAreTimeWeightedAndCountedOnce() {
		// One sample every 10 cycles, timed by the cycles field.
		SoundRenderer renderer = new SoundRenderer(line, () -> cycles, 10);
		cycles = 4;
		// The bit goes high at cycle 4, inside the first sample.
		renderer.updateBit(0100);
		cycles = 10;
		renderer.push();
		// At 36 only the samples for cycles 10-20 and 20-30 are complete; the 6 cycles after 30
		// wait for a later push.
		cycles = 36;
		renderer.push();
		// four cycles low (112) and six high (144) give 131; cycles 10 to 30 two high samples
		assertArrayEquals(new byte[] { (byte) 131, (byte) 144, (byte) 144 }, samples.toByteArray());
	}
}
