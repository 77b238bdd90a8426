/*
 * Emulates the monitor's tape read and write commands with files in the files/ directory. fakeTape
 * takes the parameter block address from stack[1]: byte 0 is the command (3 read, 2 write), byte 1
 * the status, word +2 the address, word +4 the length and +6 a 16-byte name that extractFilename
 * turns into a host file name. A file holds two little-endian words, address and length, then the
 * data bytes. Whatever the outcome, the call ends by popping a word: stack[7] gets the word at
 * stack[6], and stack[6] grows by two.
 */
package bk2010.io;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusProxy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Эмуляция операций монитора по работе с магнитной лентой
 * через файлы в каталоге {@code files/}.
 */
public final class FakeTape {
	/**
	 * Reads at most 16 bytes and stops at a zero byte; drops bit 7, replaces control and
	 * path-special characters with '_', lowercases A–Z and trims spaces, so "GAME:1 " becomes
	 * "game_1".
	 */
	public static String extractFilename(QBusProxy machine, short addr) throws QBusError {
		StringBuffer name = new StringBuffer(21);
		for (int i = 0; i < 16; i++) {
			int b = machine.readByte((short)(addr + i));
			if (b == 0) break;
			b &= 127;
			
			if (b < 32 || b == '?' || b == '*' || b == '"' || b == ':' || b == '/' || b == '\\' || b == '\'' || b == ',' || b == ';')
				b = '_';
			else if (b >= 'A' && b <= 'Z')
				b += 'a' - 'A';
			
			name.append((char)b);
		}
		return name.toString().trim();
	}

	public static void fakeTape(QBusProxy arbiter, short[] stack) throws QBusError {
		short params = stack[1];

		System.out.printf("\nTape access with parameter block at %06o\n",
				params&0xffff);

		// Status 4 is set first and cleared to 0 only on success, so a missing file or an I/O
		// error leaves 4 for the caller.
		arbiter.writeByte((short)(params + 1), (byte)4);

		int cmd = arbiter.readByte(params);

		if (cmd == 3) { // чтение

			String fnameBase = extractFilename(arbiter, (short)(params + 6));
			String fname = "files/" + fnameBase + ".bin";

			short addr = arbiter.readWord((short)(params + 2));

			System.out.printf("Reading file %s at address %08o\n", fname, addr&0xffff);
			try {
				FileInputStream ff;
				try { ff = new FileInputStream(fname); }
				catch (FileNotFoundException e) {
					// Second attempt with an uppercased name and ".BIN", for file systems that are
					// case-sensitive.
					fname = "files/" + fnameBase.toUpperCase() + ".BIN";
					ff = new FileInputStream(fname);
				}
				short size = 0;
				try {
					// нулевой адрес в блоке параметров -- грузить по адресу из заголовка файла
					if (addr == 0)
						addr = (short)(ff.read() | (ff.read() << 8));
					else
					{ ff.read(); ff.read(); }
					// Length in little-endian order: the bytes 0x00, 0x02 give 512.
					size = (short)(ff.read() | (ff.read() << 8));
					for (int i = 0; i < (size&0xffff); i++)
						arbiter.writeByte((short)(addr + i), (byte)ff.read());
					if (ff.read() != -1) System.out.println("WARNING: file is longer than it's header says; it may be corrupted");
				} finally {
					ff.close();
				}

				// Обновляем переменные ленты
				arbiter.writeWord((short)(params + 22), addr); // адрес загрузки
				arbiter.writeWord((short)(params + 24), size); // фактический размер
				arbiter.writeWord((short)180, addr); // адрес загруженного файла
				arbiter.writeWord((short)182, size); // его длина

				// копируем имя файла в конец буфера параметров, дополняя пробелами
				boolean fill = false;
				// Copies the name to offset +26; from the first zero byte on, the rest is padded
				// with spaces up to 16 bytes.
				for (int i = 0; i < 16; i++) {
					byte b = arbiter.readByte((short)(params + 6 + i));
					if (fill || b == 0) {
						fill = true;
						b = ' ';
					}
					arbiter.writeByte((short)(params + 26 + i), b);
				}

				arbiter.writeByte((short)(params + 1), (byte)0);


			} catch (FileNotFoundException e) {
				System.out.println("File not found");
			} catch (IOException e) {
				System.out.println("Unexpected error while reading the file");
			}

		} else if (cmd == 2) { // запись

			short addr = arbiter.readWord((short)(params + 2));
			short size = arbiter.readWord((short)(params + 4));
			String fname = "files/" + extractFilename(arbiter,(short)(params + 6)) + ".bin";

			System.out.printf("\nSaving file %s from address %08o with length %08o\n", fname, addr, size);

			// Writes the same four-byte header the read branch expects, then size bytes from guest
			// memory.
			try (FileOutputStream ff = new FileOutputStream(fname)) {

				ff.write(addr&255);
				ff.write((addr>>8)&255);
				ff.write(size&255);
				ff.write((size>>8)&255);

				for (int i = 0; i < (size&0xffff); i++) {
					ff.write(arbiter.readByte(addr++));
				}
				ff.close();

				arbiter.writeByte((short)(params + 1), (byte)0);
			} catch (FileNotFoundException e) {
				System.out.println("Unable to open file for writing");
			} catch (IOException e) {
				System.out.println("Unexpected error while writing the file");
			}
		}

		stack[7] = arbiter.readWord(stack[6]);
		stack[6] += 2;
	}
}
