/*
 * Models the BK0010 address space as the bus proxy the CPU talks to: 32 KB of RAM, the monitor and
 * BASIC ROMs loaded from files, a few built-in I/O registers, and a list of bus devices. Reads and
 * writes are routed by address. RAM and the lower ROMs come first, then devices in list order,
 * then the upper ROM and fixed registers, and anything else goes to the superclass. Interrupt
 * queries and reset fan out over the device list, and copyFramebuffer renders the scrolled screen
 * area of RAM as one byte per pixel.
 */
package bk2010.hardware;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusSlave;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.bus.registers.Keyboard;
import bk2010.hardware.bus.registers.SystemRegs;
import bk2010.io.Joystick;
import bk2010.sound.SoundRenderer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BaseBK0010 extends QBusProxy {
	protected short[] ram, monitor, rom120, rom140, rom160;
	/**
	 * Byte length of the ROM at 0160000, which is read after the two 8 KB parts of the BASIC
	 * image.
	 */
	protected int rom160length = 8064;
	protected short iowritereg = 0;
	protected short ioreadreg = 0;
	protected short scrollReg = 0; // 0177664
	/**
	 * Starts in VM_GRAY; cycleVideomodes steps 0, 1, 2 and then back to 0.
	 */
	protected int videoMode = 1;
	protected final static int VM_1BIT = 0, VM_GRAY = 1, VM_RGB = 2, VM_LAST = 2; // videomode constants

	public final Keyboard keyboard;
	public final Joystick joystick;
	public final CPUTimer timer;
	public final SystemRegs sregs;
	protected List<QBusSlave> plugins;
	private SoundRenderer srend;
	/**
	 * Lookup tables indexed by a two-bit pixel value in the gray and colour modes.
	 */
	private static final byte[] mono = { 0, 0x49, (byte) 0x92, (byte) 0xff };
	private static final byte[] rgb = { 0, 0x03, 0x1c, (byte) 0xe0 };

	public BaseBK0010() throws IOException {
		super();
		plugins = new ArrayList<QBusSlave>();
		ram = new short[16384];
		monitor = new short[4096];
		rom120 = new short[4096];
		rom140 = new short[4096];
		rom160 = new short[rom160length / 2];
		srend = null;

		keyboard = new Keyboard();
		joystick = new Joystick();
		timer = new CPUTimer();
		sregs = new SystemRegs();
		
		int i;
		// Bit 0 of the index XOR bit 7 picks the value. Words therefore alternate between 0 and
		// 0xFFFF, and the phase flips every 128 words: word 1 is 0xFFFF, word 128 is 0xFFFF and
		// word 129 is 0.
		for (i = 0; i < 16384; ++i)
			// fill RAM with an alternating pattern
			ram[i] = (short) ((((i >> 7) ^ i) & 1) == 1 ? 0xFFFF : 0x0000);
		try (FileInputStream stream = new FileInputStream("roms/monit10.rom")) {
			for (i = 0; i < 4096; ++i) {
				// Words are assembled little-endian, low byte first.
				monitor[i] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
			}
		}
		try (FileInputStream stream = new FileInputStream("roms/basic10.rom")) {
			for (i = 0; i < 4096; ++i) {
				rom120[i] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
			}
			for (i = 0; i < 4096; ++i) {
				rom140[i] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
			}
			for (i = 0; i < rom160length / 2; ++i) {
				rom160[i] = (short) ((stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8));
			}
		}
		
		// These three devices come first in the list, so they win over any later attached device
		// at the same address.
		plugins.add(keyboard);
		plugins.add(timer);
		plugins.add(sregs);
	}

	public void attach(QBusSlave plugin) {
		plugins.add(plugin);
	}

	@Override
	public short readWord(short addr) throws QBusError {
		int address = addr & 0xFFFF;

		if (address >= 0 && address < 32768) { // 0000000-077777 normal memory
			// no access controls on this platform
			return ram[address / 2];
		}
		if (address >= 32768 && address < 40960)
			return monitor[(address - 32768) / 2]; // 100000-117777 monitor ROM
		if (address >= 40960 && address < 49152)
			return rom120[(address - 40960) / 2]; // 120000-137777 ROM
		if (address >= 49152 && address < 57344)
			return rom140[(address - 49152) / 2]; // 140000-157777 ROM
			
		// A device claims addresses from base to base + 2*numWords - 1, and the first match in
		// list order wins. Devices are checked before the ROM at 0160000 and the fixed registers,
		// so they can cover those addresses.
		for (QBusSlave plugin : plugins) {
			int base = plugin.getBaseAddress() & 0xFFFF;
			if (base <= address && (address - base) / 2 < plugin.getNumWords())
				return plugin.readWord(addr);
		}		
		
		if (address >= 57344 && address < 57344 + rom160length)
			return rom160[(address - 57344) / 2]; // ROM from 160000
		// Masking bit 0 lets both byte addresses of a register match.
		if ((address & 0xFFFE) == 0177714) // IO_R
			return (short) (ioreadreg | joystick.getIO());
		if ((address & 0xFFFE) == 0177716) // system register, key-down state
			return keyboard.getKeyDown() ? (short) 0x8090 : (short) 0x80D0;
		if ((address & 0xFFFE) == 0177664) // scroll register
			return scrollReg;
		return super.readWord(addr);
	}

	@Override
	public void writeByteAsWord(short addr, short data) throws QBusError {
		int address = addr & 0xFFFF;
		// Byte writes carry the byte in the low half of data for an even address and in the high
		// half for an odd one; the other byte of the word is kept.
		if (address >= 0 && address < 32768) { // RAM
			if ((address & 1) == 0)
				ram[address / 2] = (short) ((ram[address / 2] & 0xFF00) | (data & 0xFF));
			else
				ram[address / 2] = (short) ((ram[address / 2] & 0xFF) | (data & 0xFF00));
			return;
		}
		
		for (QBusSlave plugin : plugins) {
			int base = plugin.getBaseAddress() & 0xFFFF;
			if (base <= address && (address - base) / 2 < plugin.getNumWords()) {
				plugin.writeByteAsWord(addr, data);
				return;
			}
		}

		if ((address & 0xFFFE) == 0177714) { // IO_W
			if ((address & 1) == 0)
				iowritereg = (short) ((iowritereg & 0xFF00) | (data & 0xFF));
			else
				iowritereg = (short) ((iowritereg & 0xFF) | (data & 0xFF00));
			return;
		}
		// Only bit 6 of the data reaches the sound renderer.
		if ((address & 0xFFFE) == 0177716) { // system register, sound bit
			if(srend != null)
				srend.updateBit(data & 0x40);
			return;
		}
		if ((address & 0xFFFE) == 0177664) // scroll register, byte writes ignored
			return;
		super.writeByteAsWord(addr, data);
	}

	@Override
	public void writeWord(short addr, short data) throws QBusError {
		int address = addr & 0xFFFF;
		if (address >= 0 && address < 32768) { // RAM
			ram[address / 2] = data;
			return;
		}

		for (QBusSlave plugin : plugins) {
			int base = plugin.getBaseAddress() & 0xFFFF;
			if (base <= address && (address - base) / 2 < plugin.getNumWords()) {
				plugin.writeWord(addr, data);
				return;
			}
		}

		if ((address & 0xFFFE) == 0177714) { // IO_W
			iowritereg = data;
			return;
		}
		if ((address & 0xFFFE) == 0177716) { // system register, sound bit
			if(srend != null)
				srend.updateBit(data & 0x40);
			return;
		}
		if ((address & 0xFFFE) == 0177664) { // scroll register
			// Only bits 0-7 and bit 9 are kept. copyFramebuffer uses the low byte as a line offset
			// and bit 9 to choose between 64 and 256 visible lines.
			scrollReg = (short) (data&0x2FF);
			return;
		}
		super.writeWord(addr, data);
	}

	public static void main(String argv[]) throws IOException, QBusError {
		QBusProxy mem = new BaseBK0010();
		// Dumps, in octal, the first 16 addresses and the first 16 of the monitor ROM; short
		// -32768 is address 0x8000.
		for (short i = 0; i < 16; ++i)
			System.out.printf("%08o: %08o - %04o %08o\n", i, mem.readWord(i), mem.readByte(i),
					mem.readByteAsWord(i));
		for (short i = -32768; i < -32768 + 16; ++i)
			System.out.printf("%08o: %08o - %04o %08o\n", i, mem.readWord(i), mem.readByte(i),
					mem.readByteAsWord(i));
	}

	@Override
	public short getBaseAddress() {
		return 0;
	}

	@Override
	public int getNumWords() {
		return 0;
	}

	@Override
	public boolean gotInterrupt() {
		for (QBusSlave plugin : plugins) {
			if (plugin.gotInterrupt()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte interruptVector() {
		// The first device in list order with a pending interrupt supplies the vector; -1 means
		// none is pending.
		for (QBusSlave plugin : plugins) {
			if (plugin.gotInterrupt()) {
				return plugin.interruptVector();
			}
		}
		return -1;
	}

	@Override
	public void reset() {
		// Only the devices are reset; RAM, the scroll register and the video mode keep their
		// values.
		for (QBusSlave plugin : plugins) {
			plugin.reset();
		}
	}

	public void setSoundRenderer(SoundRenderer sr) {
		srend = sr;
	}

	public void cycleVideomodes() {
		videoMode = (videoMode >= VM_LAST ? 0 : (videoMode + 1));
	}

	/**
	 * buf must hold at least 512*256 bytes, since each of the 256 lines writes 512 bytes.
	 */
	public void copyFramebuffer(byte[] buf) {
		// screen memory region is 040000-077777
		int src = 0x2000 + ((scrollReg + 40) & 0xFF) * 0x20; // start source
		int dst = 0; // start destination
		// With bit 9 set all 256 lines are shown. With it clear only the first 64 are drawn and
		// the rest are zero-filled.
		int y, x, vsize = (scrollReg & 0x200) == 0 ? 64 : 256;
		short word;
		byte b;
		for (y = 0; y < 256; ++y) {
			if (y < vsize) {
				for (x = 0; x < 32; ++x) {
					word = ram[src++];
					switch (videoMode) {
					case VM_1BIT:
						for (int i = 0; i < 16; ++i) {
							// Shifting the sign-extended word left by 31 - i puts bit i in the
							// sign bit, and the arithmetic right shift spreads it to 0 or -1. Bit
							// 0 is therefore the leftmost pixel.
							buf[dst++] = (byte) (((word << (31 - i)) >> 31));
						}
						break;
					case VM_GRAY:
						for (int i = 0; i < 16; i += 2) {
							b = mono[(word >> i) & 3];
							buf[dst++] = b;
							buf[dst++] = b;
						}
						break;
					case VM_RGB:
						for (int i = 0; i < 16; i += 2) {
							b = rgb[(word >> i) & 3];
							buf[dst++] = b;
							buf[dst++] = b;
						}
						break;
					}
				}
				// Wraps the source back into the word range 0x2000-0x3FFF, so lines past the end
				// of the screen area continue from its start.
				src = (src & 0x1FFF) | 0x2000;
			} else {
				for (x = 0; x < 512; ++x)
					buf[dst++] = 0;
			}
		}
	}
}
