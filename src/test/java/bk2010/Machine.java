package bk2010;

import bk2010.hardware.BaseBK0010;
import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.registers.FocalIRPS;
import bk2010.hardware.cpu.K1801VM1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The machine as Emulator.main joins it, run a frame at a time as its loop runs it.
 */
final class Machine {
	final BaseBK0010 bk = new BaseBK0010();
	final FocalIRPS irps = new FocalIRPS();
	final K1801VM1 cpu = new K1801VM1(bk);
	/** What the machine wrote to the serial port. */
	final StringBuilder console = new StringBuilder();

	Machine() throws IOException {
		bk.attach(irps);
		bk.timer.setTimeSource(cpu);
	}

	/** Resets the machine and runs the monitor until it waits for keys. */
	static Machine booted() throws IOException {
		Machine m = new Machine();
		m.cpu.reset();
		m.frames(10);
		return m;
	}

	void frames(int n) {
		for (; n > 0; n--) {
			long start = cpu.getCycles();
			while (cpu.getCycles() - start <= Emulator.cyclesPerFrame)
				cpu.exec_insn();
			int c = irps.pollTx();
			if (c > -1)
				console.append((char) c);
		}
	}

	/** Types each character as a key, '\n' as Enter, giving the monitor time for each. */
	void type(String keys) {
		for (char c : keys.toCharArray()) {
			bk.keyboard.punch((byte) c);
			frames(5);
		}
	}

	void poke(int addr, int... words) throws QBusError {
		for (int i = 0; i < words.length; i++)
			bk.writeWord((short) (addr + 2 * i), (short) words[i]);
	}

	/** A reset CPU with the words at addr, PC there, SP at 01000 and clear flags. */
	void program(int addr, int... words) throws QBusError {
		cpu.reset();
		poke(addr, words);
		cpu.regs[K1801VM1.PC] = (short) addr;
		cpu.regs[K1801VM1.SP] = 01000;
		cpu.psw = 0;
	}

	void step(int n) {
		while (n-- > 0)
			cpu.exec_insn();
	}

	int word(int addr) throws QBusError {
		return bk.readWord((short) addr) & 0xFFFF;
	}

	int reg(int r) {
		return cpu.regs[r] & 0xFFFF;
	}

	interface Action {
		void run() throws Throwable;
	}

	/** What the action prints to System.out. */
	static String stdout(Action action) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/** The 512x256 screen as Emulator draws it, one byte a pixel. */
	byte[] screen() {
		byte[] frame = new byte[131072];
		bk.copyFramebuffer(frame);
		return frame;
	}
}
