package bk2010;

import static bk2010.hardware.cpu.K1801VM1.PC;
import static bk2010.hardware.cpu.K1801VM1.SP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The K1801VM1 instruction set on the machine's bus, with programs in RAM at 01000.
 */
class CpuTest {
	static final int N = 8, Z = 4, V = 2, C = 1;
	Machine m;

	@BeforeEach
	void setUp() throws Throwable {
		m = new Machine();
	}

	/** Runs insn with R0 = src, R1 = dst and the flags given; returns R1 << 4 | NZVC. */
	int run(int insn, int src, int dst, int flags) throws Throwable {
		m.program(01000, insn);
		m.cpu.regs[0] = (short) src;
		m.cpu.regs[1] = (short) dst;
		m.cpu.psw = (short) flags;
		m.step(1);
		return m.reg(1) << 4 | m.cpu.psw & 017;
	}

	@Test
	void addSubCmpConditionCodes() throws Throwable {
		assertEquals(0100000 << 4 | N | V, run(060001, 1, 077777, 0)); // ADD R0,R1
		assertEquals(0 << 4 | Z | C, run(060001, 1, 0177777, 0));
		assertEquals(0 << 4 | Z | V | C, run(060001, 0100000, 0100000, 0));
		assertEquals(2 << 4, run(0160001, 3, 5, C)); // SUB R0,R1
		assertEquals(0177776 << 4 | N | C, run(0160001, 5, 3, 0));
		assertEquals(077777 << 4 | V, run(0160001, 1, 0100000, 0));
		assertEquals(2 << 4 | N | C, run(020001, 1, 2, 0)); // CMP R0,R1
		assertEquals(1 << 4 | V, run(020001, 0100000, 1, 0));
		assertEquals(2 << 4 | N | C, run(0120001, 1, 2, 0)); // CMPB R0,R1
		assertEquals(1 << 4 | V, run(0120001, 0200, 1, 0));
		assertEquals(0400 << 4 | Z, run(0120001, 0, 0400, C)); // only the low bytes
		assertEquals(0100000 << 4 | N | V | C, run(005201, 0, 077777, C)); // INC R1 keeps C
		assertEquals(0100000 << 4 | N | V | C, run(005401, 0, 0100000, 0)); // NEG R1
	}

	@Test
	void shiftsAndRotates() throws Throwable {
		assertEquals(0100000 << 4 | N | V, run(006301, 0, 040000, 0)); // ASL R1
		assertEquals(0140000 << 4 | N | C, run(006201, 0, 0100001, 0)); // ASR R1
		assertEquals(0100000 << 4 | N | C, run(006001, 0, 1, C)); // ROR R1
		assertEquals(0 << 4 | Z | V | C, run(006101, 0, 0100000, 0)); // ROL R1
		assertEquals(0177600 << 4 | N | V, run(0106301, 0, 0177500, 0)); // ASLB R1
		assertEquals(0400 << 4 | Z | V | C, run(0106001, 0, 0401, 0)); // RORB R1
	}

	@Test
	void addressingModes() throws Throwable {
		m.program(01000,
				0112002, // MOVB (R0)+,R2
				0012003, // MOV (R0)+,R3
				0113004, // MOVB @(R0)+,R4
				0014005, // MOV -(R0),R5
				0016001, 4); // MOV 4(R0),R1
		m.poke(02000, 0100200, 02010, 02010, 0, 0177601);
		m.cpu.regs[0] = 02001;
		m.step(5);
		assertEquals(0177600, m.reg(2)); // the odd byte, sign-extended
		assertEquals(02010, m.reg(3)); // R0 stepped by 1, then by 2
		assertEquals(0177601, m.reg(4)); // through the pointer at 02004
		assertEquals(02010, m.reg(5));
		assertEquals(02004, m.reg(0));
		assertEquals(0177601, m.reg(1));
		m.program(01000,
				0112601, // MOVB (SP)+,R1: SP steps by 2
				0016702, 0772, // MOV 2000(PC),R2: relative to the next word
				0013703, 02000, // MOV @#2000,R3
				0012704, 0123456); // MOV #123456,R4
		m.step(4);
		assertEquals(01002, m.reg(SP));
		assertEquals(0100200, m.reg(2));
		assertEquals(0100200, m.reg(3));
		assertEquals(0123456, m.reg(4));
		assertEquals(01016, m.reg(PC));
	}

	@Test
	void subroutinesLoopsAndMark() throws Throwable {
		m.program(01000,
				0004567, 4, // JSR R5,1010
				7, // an argument word
				0000777, // 01006: BR .
				0012500, // 01010: MOV (R5)+,R0
				0000205); // RTS R5
		m.cpu.regs[5] = 0555;
		m.step(3);
		assertEquals(7, m.reg(0));
		assertEquals(01006, m.reg(PC));
		assertEquals(0555, m.reg(5));
		assertEquals(01000, m.reg(SP));
		m.program(01000, 0012700, 3, 0005201, 0077002); // MOV #3,R0; 1$: INC R1; SOB R0,1$
		m.cpu.regs[1] = 0;
		m.step(7);
		assertEquals(3, m.reg(1));
		assertEquals(01010, m.reg(PC));
		m.program(01000, 0006402); // MARK 2
		m.poke(01006, 0123);
		m.cpu.regs[5] = 02000;
		m.step(1);
		assertEquals(02000, m.reg(PC));
		assertEquals(0123, m.reg(5));
		assertEquals(01010, m.reg(SP));
	}

	@Test
	void xorAndProcessorStatus() throws Throwable {
		assertEquals(0125252 << 4 | N | C, run(074001, 0177777, 052525, V | C)); // XOR R0,R1
		m.program(01000, 0106427, 0377, 0106701); // MTPS #377; MFPS R1
		m.step(1);
		assertEquals(0357, m.cpu.psw); // not the T bit
		m.cpu.psw = 0200 | C;
		m.step(1);
		assertEquals(0177601, m.reg(1));
		assertEquals(0200 | N | C, m.cpu.psw);
	}

	@Test
	void trapsGoThroughTheirVectors() throws Throwable {
		int[][] cases = { // instruction, vector
				{ 0104000, 030 }, { 0104400, 034 }, { 0000004, 020 }, { 0000003, 014 },
				{ 0000010, 010 }, { 0000000, 4 }, { 0013700, 4 }, { 0000101, 4 } };
		for (int[] c : cases) {
			m.program(01000, c[0], 0177640); // MOV @#177640,R0 reads an unmapped address
			m.poke(c[1], 02000, 0340);
			m.cpu.psw = C;
			m.step(2);
			String insn = Integer.toOctalString(c[0]);
			assertEquals(02000, m.reg(PC), insn);
			assertEquals(0340, m.cpu.psw, insn);
			assertEquals(C, m.word(0776), insn);
			assertEquals(0774, m.reg(SP), insn);
		}
	}

	@Test
	void interruptsAndWait() throws Throwable {
		m.program(01000, 0000240, 0000240); // NOP; NOP
		m.poke(060, 02000, 0200);
		m.poke(0274, 03000, 0200);
		m.poke(02000, 0000002); // RTI
		m.poke(0177660, 0);
		m.bk.keyboard.punch((byte) 'A');
		m.cpu.psw = 0200;
		m.step(1);
		assertEquals(01002, m.reg(PC)); // masked
		m.cpu.psw = 0;
		m.step(2);
		assertEquals(02000, m.reg(PC));
		m.program(01000, 0000001, 0000240); // WAIT; NOP
		m.poke(0177660, 0);
		m.step(5);
		assertEquals(01002, m.reg(PC));
		m.bk.keyboard.punch((byte) 0201);
		m.step(2);
		assertEquals(03000, m.reg(PC));
		m.poke(03000, 0000002);
		m.step(2);
		assertEquals(01004, m.reg(PC)); // back after WAIT, and on
	}

	@Test
	void rttDefersTheTraceTrapByOneInstruction() throws Throwable {
		for (int rtt = 0; rtt < 2; rtt++) {
			m.program(01000, rtt == 1 ? 0000006 : 0000002); // RTT or RTI
			m.cpu.regs[SP] = 0770;
			m.poke(0770, 02000, 020); // PC and PSW with T
			m.poke(02000, 0005200); // INC R0
			m.poke(014, 03000, 0);
			m.cpu.regs[0] = 0;
			m.step(3 + rtt);
			assertEquals(rtt, m.reg(0));
			assertEquals(03000, m.reg(PC));
		}
	}
}
