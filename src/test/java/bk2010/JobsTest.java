/*
 * Runs jobs of the emulator end to end on a Machine: booting the ROM monitor, typed keys,
 * KeyMapper events, the joystick, tape load and save through files under files/, the timer and the
 * serial port. Keys go through KeyMapper using the KeyEvents built by key and press, and each test
 * then does itself what the event asks of the machine, such as cpu.nmi, cpu.reset or
 * cycleVideomodes. Screen checks read the 512-byte-wide framebuffer through Machine.screen, and
 * console collects what the machine sends to the serial port.
 */
package bk2010;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bk2010.hardware.BaseBK0010;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * One test a job of the emulator, through the machine as Emulator.main joins it and the stand-in
 * monitor.
 */
class JobsTest {
	/**
	 * Builds a KeyEvent on a new JPanel with no key char; InputTest uses these helpers too.
	 */
	static KeyEvent key(int id, int code, int modifiers, int location) {
		return new KeyEvent(new JPanel(), id, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED, location);
	}

	static KeyEvent press(int code, int modifiers) {
		return key(KeyEvent.KEY_PRESSED, code, modifiers, KeyEvent.KEY_LOCATION_STANDARD);
	}

	/** Whether text row 0 (screen lines 0-7) shows anything. */
	static boolean firstRowLit(Machine m) {
		// A screen line is 512 bytes, so text row 0 is the first 8 * 512 = 4096 bytes.
		byte[] screen = m.screen();
		return IntStream.range(0, 8 * 512).anyMatch(i -> screen[i] != 0);
	}

	@Test
	void emulatorStartsTheMonitorAndDrawsTheScreen() throws Throwable {
		Machine m = new Machine();
		// Reset starts the CPU at 0100000, the start of the monitor ROM.
		m.cpu.reset();
		assertEquals(0100000, m.reg(K1801VM1.PC));
		m.frames(10);
		assertEquals(01330, m.word(0177664));
		byte[] screen = m.screen();
		assertTrue(IntStream.range(0, 248 * 512).allMatch(i -> screen[i] == 0));
		assertTrue(IntStream.range(248 * 512, 256 * 512).anyMatch(i -> screen[i] != 0));
	}

	@Test
	void baseMainListsRamAndMonitor() throws Throwable {
		// The listing must start at address 0, hold the ROM word 012706 at 0100000 and be 32 lines
		// long.
		String out = Machine.stdout(() -> BaseBK0010.main(new String[0]));
		assertTrue(out.startsWith("00000000: 00000000 - 0000 00000000\n"), out);
		assertTrue(out.contains("00100000: 00012706 - 0306 00012706\n"), out);
		assertEquals(32, out.lines().count());
	}

	@Test
	void typedKeyIsEchoedDrawnAndHeld() throws Throwable {
		Machine m = Machine.booted();
		KeyMapper keys = new KeyMapper(null);
		keys.keyHit(press(KeyEvent.VK_A, 0));
		// The code from pollKey is punched straight into the keyboard, and bit 6 of 0177716 reads
		// low while the key is held.
		m.bk.keyboard.punch((byte) keys.pollKey());
		assertEquals(0, m.word(0177716) & 0100);
		m.frames(5);
		// The monitor echoes the key to the serial port, which frames() appends to console, and
		// draws it in row 0.
		assertEquals("A", m.console.toString());
		assertTrue(firstRowLit(m));
		keys.keyRelease(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 0, KeyEvent.KEY_LOCATION_STANDARD));
		// After the release pollKeyHold is false, and passing it to setKeyDown sets bit 6 again.
		m.bk.keyboard.setKeyDown(keys.pollKeyHold());
		assertEquals(0100, m.word(0177716) & 0100);
	}

	@Test
	void escapeStopsIntoTheMonitorStart() throws Throwable {
		Machine m = Machine.booted();
		m.type("AB");
		KeyMapper keys = new KeyMapper(null);
		// Escape gives no key code, only EVT_STOP; the NMI sent in answer leaves row 0 blank, and
		// later typing still adds to the same console, giving "ABC".
		keys.keyHit(press(KeyEvent.VK_ESCAPE, 0));
		assertEquals(-1, keys.pollKey());
		assertEquals(KeyMapper.EVT_STOP, keys.pollEvents());
		m.cpu.nmi();
		m.frames(10);
		assertFalse(firstRowLit(m));
		m.type("C");
		assertEquals("ABC", m.console.toString());
		// STOP between steps returns to the instruction not yet run.
		m.program(01000, 0240); // NOP
		// With program's SP at 01000, the NMI pushes PSW at 0776 and then PC at 0774, and that PC
		// is still 01000.
		m.cpu.nmi();
		m.step(1);
		assertEquals(01000, m.word(0774));
	}

	@Test
	void scrollLockCyclesVideoModes() throws Throwable {
		Machine m = new Machine();
		m.poke(0177664, 01330);
		m.poke(040000, 1);
		KeyMapper keys = new KeyMapper(null);
		// colour, 1-bit, grey: the first two pixels of the word 1
		byte[][] modes = { { 0x03, 0x03 }, { -1, 0 }, { 0x49, 0x49 } };
		// Each Scroll Lock press queues EVT_VIDEOMODE; from grey the modes go colour, 1-bit, then
		// grey again, seen in the word 1 whose first pixel is 01 and second 00.
		for (byte[] pixels : modes) {
			keys.keyHit(press(KeyEvent.VK_SCROLL_LOCK, 0));
			assertEquals(KeyMapper.EVT_VIDEOMODE, keys.pollEvents());
			m.bk.cycleVideomodes();
			assertArrayEquals(pixels, Arrays.copyOf(m.screen(), 2));
		}
	}

	@Test
	void ctrlF11ResetsTheMachine() throws Throwable {
		Machine m = Machine.booted();
		m.type("AB");
		KeyMapper keys = new KeyMapper(null);
		keys.keyHit(press(KeyEvent.VK_F11, KeyEvent.CTRL_DOWN_MASK));
		assertEquals(KeyMapper.EVT_RESET, keys.pollEvents());
		// The reset is the test's answer to EVT_RESET; it puts PC back at 0100000 and the reboot
		// clears row 0.
		m.cpu.reset();
		assertEquals(0100000, m.reg(K1801VM1.PC));
		m.frames(10);
		assertFalse(firstRowLit(m));
	}

	@Test
	void altF12TracesInstructions() throws Throwable {
		Machine m = Machine.booted();
		KeyMapper keys = new KeyMapper(null);
		keys.keyHit(press(KeyEvent.VK_F12, KeyEvent.ALT_DOWN_MASK));
		assertEquals(KeyMapper.EVT_TRACETOGGLE, keys.pollEvents());
		// trace is a public flag on the CPU; once it is set, every instruction run prints a line
		// that the regex expects to start with a six-digit octal address beginning with 1.
		m.cpu.trace = !m.cpu.trace;
		String out = Machine.stdout(() -> m.step(20));
		assertTrue(out.matches("(?s)1[0-7]{5}: [0-7]{6}  [A-Z]+ .* <= .*"), out);
	}

	@Test
	void numpadJoystickIsReadAt177714() throws Throwable {
		Machine m = Machine.booted();
		JoystickMapper joystick = new JoystickMapper();
		KeyMapper keys = new KeyMapper(joystick);
		keys.keyHit(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_NUMPAD8, 0, KeyEvent.KEY_LOCATION_NUMPAD));
		// NUMPAD8 gives joystick bit 1, which the machine then reads at 0177714.
		m.bk.joystick.setState(joystick.getJoystickState());
		assertEquals(1, m.word(0177714));
	}

	@Test
	void tapeLoadReadsAFileThroughTheMonitor() throws Throwable {
		// The file is a 4-byte header of little-endian words, address 02000 and length 3, then the
		// data bytes 1, 2, 3.
		Path file = Path.of("files/jobload.bin");
		Files.createDirectories(file.getParent());
		Files.write(file, new byte[] { 0, 4, 3, 0, 1, 2, 3 });
		try {
			Machine m = Machine.booted();
			// The load puts the bytes at the file's own address and writes address and length to
			// 0264 and 0266; the status byte at 01005 is 0.
			m.type("L JOBLOAD\n");
			assertEquals(0x0201, m.word(02000));
			assertEquals(3, m.word(02002) & 0xFF);
			assertEquals(0, m.word(01004) >> 8); // status
			assertEquals(02000, m.word(0264));
			assertEquals(3, m.word(0266));
			// A missing file prints "File not found" and sets status 4, and the monitor still
			// takes keys afterwards.
			assertTrue(Machine.stdout(() -> m.type("L NOSUCH\n")).contains("File not found"));
			assertEquals(4, m.word(01004) >> 8);
			m.type("A");
			assertTrue(m.console.toString().endsWith("L NOSUCH\nA"));
		} finally {
			Files.delete(file);
		}
	}

	@Test
	void tapeSaveWritesTheScreen() throws Throwable {
		Path file = Path.of("files/jobsave.bin");
		Files.createDirectories(file.getParent());
		try {
			Machine m = Machine.booted();
			// The expected file is a header with address and length both 040000 (bytes 0, 0100, 0,
			// 0100), then the screen memory, read before the Enter that starts the save.
			m.type("S JOBSAVE");
			byte[] expected = new byte[4 + 040000];
			expected[1] = expected[3] = 0100;
			for (int i = 0; i < 040000; i++)
				expected[4 + i] = m.bk.readByte((short) (040000 + i));
			m.type("\n");
			assertArrayEquals(expected, Files.readAllBytes(file));
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test
	void timerCountsTheCpuCycles() throws Throwable {
		Machine m = Machine.booted();
		// The timer drops by one every 128 CPU cycles, so the drop over three frames equals the
		// 128-cycle boundaries crossed; the mask also covers a counter that wrapped.
		int before = m.word(0177710);
		long start = m.cpu.getCycles();
		m.frames(3);
		int after = m.word(0177710);
		assertEquals(m.cpu.getCycles() / 128 - start / 128, (before - after) & 0xFFFF);
	}

	@Test
	void serialPortWritesReachTheConsole() throws Throwable {
		Machine m = new Machine();
		// 0132 is 'Z'; BR . keeps the CPU busy while frames() collects the byte from the port.
		m.program(01000, 0112737, 0132, 0177566, 0000777); // MOVB #132,@#177566; BR .
		m.frames(1);
		assertEquals("Z", m.console.toString());
	}
}
