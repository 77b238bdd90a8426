/*
 * Exercises the bus of BaseBK0010 and the register devices on it, each test building its own
 * Machine or a device on its own. Memory checks go through Machine.poke and Machine.word, which
 * write 16-bit words and mask reads to unsigned. The timer tests drive a CPUTimer from the cycles
 * field instead of a CPU, so elapsed time is set by assignment before each read. Writes to
 * read-only addresses and reads of unmapped ones are expected to throw QBusError.
 */
package bk2010;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.bus.registers.FocalIRPS;
import bk2010.hardware.bus.registers.Keyboard;
import bk2010.hardware.bus.registers.SystemRegs;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The bus of BaseBK0010 and the devices on it.
 */
class DevicesTest {
	/**
	 * Time source for the timers built in timer(); only timer() changes it, setting 0 for the
	 * register writes and then the elapsed count.
	 */
	long cycles = 0;

	@Test
	void busBytesRomAndUnmappedAddresses() throws Throwable {
		Machine m = new Machine();
		m.poke(02000, 0);
		// Byte writes go to the low byte at the even address and the high byte at the odd one, so
		// 0201 | 0102 << 8 reads back as the word 041201.
		m.bk.writeByte((short) 02000, (byte) 0201);
		m.bk.writeByte((short) 02001, (byte) 0102);
		assertEquals(041201, m.word(02000));
		// readByte returns a signed byte, so 0201 comes back negative and is compared against the
		// same cast.
		assertEquals((byte) 0201, m.bk.readByte((short) 02000));
		assertEquals(0102, m.bk.readByte((short) 02001));
		assertEquals(012706, m.word(0100000)); // monitor ROM
		// Both word and byte writes at these addresses must fail instead of changing memory.
		assertThrows(QBusError.class, () -> m.poke(0100000, 0));
		assertThrows(QBusError.class, () -> m.bk.writeByte((short) 0120001, (byte) 0));
		assertThrows(QBusError.class, () -> m.word(0177640));
		m.bk.joystick.setState(040);
		assertEquals(040, m.word(0177714));
		// A device attached for 0177714 is consulted before the built-in joystick register, so the
		// same read now returns the device's 0123.
		m.bk.attach(new SystemRegs() {
			public short getBaseAddress() {
				return (short) 0177714;
			}

			public short readWord(short addr) {
				return 0123;
			}
		});
		assertEquals(0123, m.word(0177714)); // a plugin shadows the fixed register
	}

	@Test
	void keyboardRegisters() throws Throwable {
		// A fresh keyboard status reads 0100, bit 6 set; the test treats that bit as the interrupt
		// mask, and bit 7 appears once a key is punched.
		Keyboard k = new Keyboard();
		assertEquals(0100, k.readWord((short) 0177660));
		k.punch((byte) 'A');
		assertEquals(0300, k.readWord((short) 0177660));
		assertFalse(k.gotInterrupt()); // masked
		// Clearing the mask while a key is pending makes the interrupt request visible.
		k.writeWord((short) 0177660, (short) 0);
		assertTrue(k.gotInterrupt());
		// interruptVector also takes the request, so gotInterrupt goes false right after it.
		assertEquals(060, k.interruptVector());
		assertFalse(k.gotInterrupt()); // taken
		// A code with bit 7 set selects vector 0274 instead of 060; it is compared as a signed
		// byte.
		k.punch((byte) 0301);
		assertEquals((byte) 0274, k.interruptVector());
		k.punch((byte) 0301);
		// The data register gives the code's low seven bits, 0301 as 0101, and that read clears
		// DONE in the status.
		assertEquals(0101, k.readWord((short) 0177662));
		assertEquals(0, k.readWord((short) 0177660)); // reading the data cleared DONE
		assertThrows(QBusError.class, () -> k.writeWord((short) 0177662, (short) 0));
		Machine m = new Machine();
		// Bit 6 of 0177716 is clear while a key is held: 0100220 when down, 0100320 when up.
		m.bk.keyboard.setKeyDown(true);
		assertEquals(0100220, m.word(0177716));
		m.bk.keyboard.setKeyDown(false);
		assertEquals(0100320, m.word(0177716));
	}

	/** A timer with start value start and config config, the given cycles later. */
	CPUTimer timer(int start, int config, long after) throws Throwable {
		// The start and config values are written at cycle 0, then time jumps to after with no
		// further access, so the first read sees all the elapsed cycles at once.
		CPUTimer t = new CPUTimer();
		t.setTimeSource(() -> cycles);
		cycles = 0;
		t.writeWord((short) 0177706, (short) start);
		t.writeWord((short) 0177712, (short) config);
		cycles = after;
		return t;
	}

	/** The counter of that timer. */
	int count(int start, int config, long after) throws Throwable {
		// Masked to 16 unsigned bits so that values such as 0177776 compare as written.
		return timer(start, config, after).readWord((short) 0177710) & 0xFFFF;
	}

	@Test
	void timerModes() throws Throwable {
		int run = 020, wrap = 2, check = 4, single = 010, div16 = 040, div4 = 0100;
		// At the base rate one tick takes 128 cycles: 3 * 128 + 127 cycles give 3 ticks, 10 - 3 =
		// 7, and the extra 127 cycles are not enough for a fourth.
		assertEquals(7, count(10, run, 3 * 128 + 127));
		// div4 stretches a tick to 512 cycles, div16 to 2048, and both together to 8192, so each
		// line gets 3 ticks.
		assertEquals(7, count(10, run | div4, 3 * 512));
		assertEquals(7, count(10, run | div16, 3 * 2048));
		assertEquals(7, count(10, run | div4 | div16, 3 * 8192));
		assertEquals(10, count(10, 0, 3 * 128)); // not running
		// Without wrap the counter reloads start when it reaches zero: the tenth tick hits 0 and
		// reloads 10, and the last two ticks leave 8.
		assertEquals(8, count(10, run, 12 * 128)); // reloaded at zero
		// With wrap it counts on through zero: 10 - 12 = -2, which is 0177776.
		assertEquals(0177776, count(10, run | wrap, 12 * 128));
		// With reload the period is 65535 ticks, so 70000 ticks from 0177777 leave 70000 - 65535 =
		// 4465 ticks taken off the start.
		assertEquals(0177777 - 4465, count(0177777, run, 70000 * 128L));
		// In single mode with check, after 5 ticks from 2 the counter reads 2 again.
		CPUTimer t = timer(2, run | single | check, 5 * 128);
		assertEquals(2, t.readWord((short) 0177710));
		// The config reads back with bits 8-15 set and 0200 added to the written bits.
		assertEquals(0177400 | single | check | 0200, t.readWord((short) 0177712) & 0xFFFF);
	}

	@Test
	void screenModesAndScrolling() throws Throwable {
		Machine m = new Machine();
		// Two bits a pixel, the lowest pair leftmost: 0xE4 holds the pixels 00, 01, 10, 11, each
		// drawn as two screen bytes in the grey and colour modes.
		m.poke(040000, 0x00E4); // pixels 00 01 10 11, the leftmost lowest
		m.poke(040100, 3);
		m.poke(0177664, 01330);
		byte[] grey = { 0, 0, 0x49, 0x49, (byte) 0x92, (byte) 0x92, -1, -1 };
		assertArrayEquals(grey, Arrays.copyOf(m.screen(), 8));
		m.bk.cycleVideomodes();
		byte[] colour = { 0, 0, 0x03, 0x03, 0x1c, 0x1c, (byte) 0xe0, (byte) 0xe0 };
		assertArrayEquals(colour, Arrays.copyOf(m.screen(), 8));
		m.bk.cycleVideomodes();
		// In the 1-bit mode each bit is one screen byte, 0 or -1: the bits of 0xE4 from the lowest
		// are 0,0,1,0,0,1,1,1.
		byte[] bits = { 0, 0, -1, 0, 0, -1, -1, -1 };
		assertArrayEquals(bits, Arrays.copyOf(m.screen(), 8));
		// Still in the 1-bit mode, the word 3 at 040100 (a memory line is 0100 bytes) is now the
		// top line, giving -1, -1, 0.
		m.poke(0177664, 01331); // one line on: line 1 of memory at the top
		assertArrayEquals(new byte[] { -1, -1, 0 }, Arrays.copyOf(m.screen(), 3));
		m.poke(040000 + 10 * 0100, 1);
		m.poke(040000 + 100 * 0100, 1);
		m.poke(0177664, 01330);
		assertEquals(-1, m.screen()[100 * 512]);
		m.poke(0177664, 0330); // bit 9 clear: 64 lines, the rest black
		assertEquals(-1, m.screen()[10 * 512]);
		assertEquals(0, m.screen()[100 * 512]);
	}

	@Test
	void serialPortTransmit() throws Throwable {
		FocalIRPS port = new FocalIRPS();
		// pollTx gives -1 while no byte is waiting.
		assertEquals(-1, port.pollTx());
		// Writing 0512 to 0177566 sends 0512 & 0177 = 0112; bit 7 of the status at 0177564 is
		// clear until pollTx takes the byte.
		port.writeWord((short) 0177566, (short) 0512);
		assertEquals(0, port.readWord((short) 0177564) & 0200);
		assertEquals(0112, port.pollTx());
		// Each byte is handed out once, and then the status reads 0200 again.
		assertEquals(-1, port.pollTx());
		assertEquals(0200, port.readWord((short) 0177564));
		// Setting 0100 in the status through a byte write raises the transmit interrupt, with
		// vector 064.
		port.writeByteAsWord((short) 0177564, (short) 0100);
		assertTrue(port.gotInterrupt());
		assertEquals(064, port.interruptVector());
	}
}
