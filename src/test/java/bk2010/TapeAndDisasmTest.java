/*
 * Calls FakeTape.fakeTape directly with the bus and a register array, with the parameter block
 * written by tape() and test files created under files/ before each test and deleted after. The
 * block holds a command, address, length and a name at 01006, and the status comes back in its
 * high byte at 01001. Command 3 loads and 2 saves, while command 1 leaves status 4. The last test
 * walks Disasm.disasm over a small program, moving on by the lines each call returns.
 */
package bk2010;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bk2010.hardware.cpu.Disasm;
import bk2010.io.FakeTape;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tape routine on a parameter block at 01000, called as from JSR PC,@#116076 with the return
 * address 01234 on the stack at 0700; and the disassembler of the trace.
 */
class TapeAndDisasmTest {
	Machine m;
	/**
	 * Passed to fakeTape as the registers: index 1 holds R1 with the block address, 6 is SP and 7
	 * is PC, which the routine sets on return.
	 */
	short[] regs = new short[9];

	@BeforeEach
	void setUp() throws Throwable {
		m = new Machine();
		Files.createDirectories(Path.of("files"));
		// Both files have the address 03000 (bytes 0, 06) in their header, with lengths 3 and 1.
		Files.write(Path.of("files/tapeown.bin"), new byte[] { 0, 06, 3, 0, 1, 2, 3 });
		Files.write(Path.of("files/UPCASE.BIN"), new byte[] { 0, 06, 1, 0, 7 });
		// Return address on the stack that the routine pops.
		m.poke(0700, 01234);
	}

	@AfterEach
	void tearDown() throws Exception {
		for (String name : new String[] { "tapeown.bin", "UPCASE.BIN", "tapesave.bin", "big.bin" })
			Files.deleteIfExists(Path.of("files", name));
	}

	/** Lays out the block: command, address, length, the name; and runs the routine. */
	String tape(int command, int address, int length, String name) throws Throwable {
		regs[1] = 01000;
		regs[6] = 0700;
		// Eleven words clear 01000 to 01025, so a shorter name leaves zero bytes after it.
		m.poke(01000, command, address, length, 0, 0, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < name.length(); i++)
			m.bk.writeByte((short) (01006 + i), (byte) name.charAt(i));
		// The routine's printed output is returned so that messages such as "File not found" can
		// be checked.
		return Machine.stdout(() -> FakeTape.fakeTape(m.bk, regs));
	}

	@Test
	void loadToTheFilesOwnOrTheGivenAddress() throws Throwable {
		// Address 0 loads to the file's own 03000; address and length come back at 01026 and 01030
		// and at 0264 and 0266, and the name padded with spaces to 16 bytes at 01032.
		tape(3, 0, 0, "TAPEOWN");
		assertEquals(0, m.word(01000) >> 8);
		assertEquals(0x0201, m.word(03000));
		assertEquals(3, m.word(03002) & 0xFF);
		assertEquals(03000, m.word(01026));
		assertEquals(3, m.word(01030));
		assertEquals(03000, m.word(0264));
		assertEquals(3, m.word(0266));
		for (int i = 0; i < 16; i++)
			assertEquals(i < 7 ? "TAPEOWN".charAt(i) : ' ', m.bk.readByte((short) (01032 + i)));
		// The routine returns like RTS: PC gets 01234 from 0700 and SP ends at 0702.
		assertEquals(01234, regs[7]);
		assertEquals(0702, regs[6]);
		// A nonzero address overrides the file's own one, and a lower-case name finds tapeown.bin.
		tape(3, 04000, 0, "tapeown");
		assertEquals(0x0201, m.word(04000));
		// The name "upcase" still finds UPCASE.BIN.
		tape(3, 0, 0, "upcase");
		assertEquals(7, m.word(03000) & 0xFF);
	}

	@Test
	void missingFileOrUnknownCommandLeavesStatus4() throws Throwable {
		assertTrue(tape(3, 0, 0, "nosuch").contains("File not found"));
		assertEquals(4, m.word(01000) >> 8);
		// Command 1 leaves status 4 but still returns to 01234.
		tape(1, 0, 0, "tapeown");
		assertEquals(4, m.word(01000) >> 8);
		assertEquals(01234, regs[7]);
	}

	@Test
	void saveWritesHeaderAndBytes() throws Throwable {
		m.poke(03000, 0x0201, 3);
		// The name is saved in lower case as tapesave.bin, with a header of 03000 and 3 before the
		// three bytes.
		tape(2, 03000, 3, "TapeSave");
		assertEquals(0, m.word(01000) >> 8);
		assertArrayEquals(new byte[] { 0, 06, 3, 0, 1, 2, 3 }, Files.readAllBytes(Path.of("files/tapesave.bin")));
		// A length of 0100000 is taken as unsigned, giving 4 + 32768 bytes in the file.
		tape(2, 0, 0100000, "BIG");
		assertEquals(4 + 0100000, Files.size(Path.of("files/big.bin")));
		// In the result slashes, backslashes and colons become '_', letters become lower case and
		// dots stay.
		tape(0, 0, 0, "../X\\Y:");
		assertEquals(".._x_y_", FakeTape.extractFilename(m.bk, (short) 01006));
	}

	@Test
	void disasmListsOperandsAndExtraWords() throws Throwable {
		m.poke(01000, 012737, 0123, 01000, // MOV #123,@#1000
				016004, 4, // MOV 4(R0),R4
				016700, 0746, // MOV 1764(PC),R0
				0000407, 077003, 0000241, 0000260, 004537, 02000, 0000207);
		// Each call gives one instruction and then every extra word on its own line; PC-relative
		// operands show their target, 01016 + 0746 = 01764, and BR 407 goes to 01020 + 2 * 7 =
		// 01036.
		String[] expected = {
				"001000: 012737  MOV #000123,@#001000\n001002: 000123\n001004: 001000\n",
				"001006: 016004  MOV 000004(R0),R4\n001010: 000004\n",
				"001012: 016700  MOV 001764,R0\n001014: 000746\n",
				"001016: 000407  BR 001036\n", "001020: 077003  SOB R0,001014\n", "001022: 000241  CLC\n",
				"001024: 000260  NOP\n", "001026: 004537  JSR R5,@#002000\n001030: 002000\n",
				"001032: 000207  RTS PC\n" };
		int addr = 01000;
		for (String line : expected) {
			assertEquals(line, Disasm.disasm(m.bk, (short) addr));
			// Two bytes for each line the call returned.
			addr += 2 * (int) line.lines().count();
		}
		// An unmapped address yields a message line instead of an exception.
		assertEquals("177640: --- Unreadable memory location ---", Disasm.disasm(m.bk, (short) 0177640));
	}
}
