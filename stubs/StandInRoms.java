/*
 * Stand-in for the BK-0010 firmware, the monitor ROM and the BASIC ROM. It is not the machine's
 * own code: it writes roms/monit10.rom, a small monitor hand-assembled below, and
 * roms/basic10.rom, all zeros. Real images dropped into roms/ replace both.
 * Run from the project root: java stubs/StandInRoms.java
 *
 * The monitor clears the screen, echoes typed keys to the screen, to the serial port and as a
 * beep, runs "L name" and "S name" through the tape routine at 0116076, and shows the joystick
 * port and the timer counter on the bottom row. RAM: 01000 cursor column, 01002 cursor row,
 * 01004 tape parameter block, whose bytes 4 to 35 (from 01010) hold the command line.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StandInRoms {
	/**
	 * The monitor from 0100000, one instruction a line: address, assembly.
	 */
	static final int[] CODE = {
		0012706, 0001000,           // 100000 START: MOV #1000,SP
		0012737, 0001330, 0177664,  // 100004 MOV #1330,@#177664  ; full screen, line 0 at 040000
		0012700, 0040000,           // 100012 MOV #40000,R0
		0012701, 0020000,           // 100016 MOV #20000,R1
		0005020,                    // 100022 1$: CLR (R0)+       ; clear screen memory
		0077102,                    // 100024 SOB R1,1$
		0012700, 0001000,           // 100026 MOV #1000,R0
		0012701, 0000030,           // 100032 MOV #30,R1
		0005020,                    // 100036 2$: CLR (R0)+       ; clear 01000-01057
		0077102,                    // 100040 SOB R1,2$
		0012737, 0100304, 0000060,  // 100042 MOV #KEY,@#60
		0012737, 0000200, 0000062,  // 100050 MOV #200,@#62
		0012737, 0100304, 0000274,  // 100056 MOV #KEY,@#274
		0012737, 0000200, 0000276,  // 100064 MOV #200,@#276
		0012737, 0100000, 0000004,  // 100072 MOV #START,@#4
		0012737, 0000200, 0000006,  // 100100 MOV #200,@#6
		0012737, 0100000, 0000010,  // 100106 MOV #START,@#10
		0012737, 0000200, 0000012,  // 100114 MOV #200,@#12
		0012737, 0177777, 0177706,  // 100122 MOV #177777,@#177706 ; timer start value
		0012737, 0000020, 0177712,  // 100130 MOV #20,@#177712     ; timer RUN
		0005037, 0177660,           // 100136 CLR @#177660        ; keyboard interrupts on
		0106427, 0000000,           // 100142 MTPS #0
		0012702, 0077000,           // 100146 LOOP: MOV #77000,R2 ; row 31
		0013704, 0177714,           // 100152 MOV @#177714,R4
		0004737, 0100176,           // 100156 JSR PC,@#OCT
		0005722,                    // 100162 TST (R2)+           ; one column apart
		0013704, 0177710,           // 100164 MOV @#177710,R4
		0004737, 0100176,           // 100170 JSR PC,@#OCT
		0000764,                    // 100174 BR LOOP
		// OCT: R4 as six octal digits at screen address R2; uses R0, R1, R3, R5
		0012705, 0000006,           // 100176 OCT: MOV #6,R5
		0005000,                    // 100202 CLR R0
		0006304,                    // 100204 ASL R4
		0006100,                    // 100206 ROL R0              ; first digit: bit 15
		0000407,                    // 100210 BR 4$
		0005000,                    // 100212 3$: CLR R0
		0006304,                    // 100214 ASL R4
		0006100,                    // 100216 ROL R0
		0006304,                    // 100220 ASL R4
		0006100,                    // 100222 ROL R0
		0006304,                    // 100224 ASL R4
		0006100,                    // 100226 ROL R0
		0062700, 0000060,           // 100230 4$: ADD #60,R0
		0004737, 0100244,           // 100234 JSR PC,@#PUTC
		0077514,                    // 100240 SOB R5,3$
		0000207,                    // 100242 RTS PC
		// PUTC: glyph R0 at screen address R2, then R2 += 2; uses R0, R1, R3
		0010001,                    // 100244 PUTC: MOV R0,R1
		0006301,                    // 100246 ASL R1
		0006301,                    // 100250 ASL R1
		0006301,                    // 100252 ASL R1
		0006301,                    // 100254 ASL R1              ; 16 bytes a glyph
		0062701, 0103000,           // 100256 ADD #FONT-1000,R1   ; glyph 040 at FONT
		0010203,                    // 100262 MOV R2,R3
		0012700, 0000010,           // 100264 MOV #10,R0
		0012113,                    // 100270 5$: MOV (R1)+,(R3)
		0062703, 0000100,           // 100272 ADD #100,R3         ; next line
		0077004,                    // 100276 SOB R0,5$
		0005722,                    // 100300 TST (R2)+
		0000207,                    // 100302 RTS PC
		// KEY: keyboard interrupt, vectors 060 and 0274
		0010046,                    // 100304 KEY: MOV R0,-(SP)
		0010146,                    // 100306 MOV R1,-(SP)
		0010246,                    // 100310 MOV R2,-(SP)
		0010346,                    // 100312 MOV R3,-(SP)
		0010446,                    // 100314 MOV R4,-(SP)
		0013700, 0177662,           // 100316 MOV @#177662,R0     ; key code
		0105737, 0177564,           // 100322 6$: TSTB @#177564   ; serial port ready?
		0100375,                    // 100326 BPL 6$
		0010037, 0177566,           // 100330 MOV R0,@#177566
		0005003,                    // 100334 CLR R3
		0012702, 0000144,           // 100336 MOV #144,R2         ; beep: 100 toggles
		0062703, 0000100,           // 100342 7$: ADD #100,R3     ; flips bit 0100
		0010337, 0177716,           // 100346 MOV R3,@#177716
		0012704, 0000100,           // 100352 MOV #100,R4
		0077401,                    // 100356 8$: SOB R4,8$
		0077210,                    // 100360 SOB R2,7$
		0020027, 0000012,           // 100362 CMP R0,#12
		0001437,                    // 100366 BEQ ENTER
		0020027, 0000040,           // 100370 CMP R0,#40
		0103426,                    // 100374 BLO DONE
		0020027, 0000176,           // 100376 CMP R0,#176
		0101023,                    // 100402 BHI DONE
		0013701, 0001000,           // 100404 MOV @#1000,R1       ; column
		0020127, 0000040,           // 100410 CMP R1,#40
		0103016,                    // 100414 BHIS DONE           ; line full
		0110061, 0001010,           // 100416 MOVB R0,1010(R1)    ; append to the line
		0013702, 0001002,           // 100422 MOV @#1002,R2       ; row
		0000302,                    // 100426 SWAB R2
		0006302,                    // 100430 ASL R2              ; 01000 bytes a row
		0062702, 0040000,           // 100432 ADD #40000,R2
		0006301,                    // 100436 ASL R1
		0060102,                    // 100440 ADD R1,R2
		0004737, 0100244,           // 100442 JSR PC,@#PUTC
		0005237, 0001000,           // 100446 INC @#1000
		0012604,                    // 100452 DONE: MOV (SP)+,R4
		0012603,                    // 100454 MOV (SP)+,R3
		0012602,                    // 100456 MOV (SP)+,R2
		0012601,                    // 100460 MOV (SP)+,R1
		0012600,                    // 100462 MOV (SP)+,R0
		0000002,                    // 100464 RTI
		0023727, 0001010, 0020114,  // 100466 ENTER: CMP @#1010,#20114 ; "L "
		0001006,                    // 100474 BNE 9$
		0112737, 0000003, 0001004,  // 100476 MOVB #3,@#1004      ; read
		0005037, 0001006,           // 100504 CLR @#1006          ; to the file's own address
		0000415,                    // 100510 BR 10$
		0023727, 0001010, 0020123,  // 100512 9$: CMP @#1010,#20123 ; "S "
		0001015,                    // 100520 BNE NEWLN
		0112737, 0000002, 0001004,  // 100522 MOVB #2,@#1004      ; write
		0012737, 0040000, 0001006,  // 100530 MOV #40000,@#1006   ; address
		0012737, 0040000, 0001010,  // 100536 MOV #40000,@#1010   ; length
		0012701, 0001004,           // 100544 10$: MOV #1004,R1
		0004737, 0116076,           // 100550 JSR PC,@#116076
		0005037, 0001000,           // 100554 NEWLN: CLR @#1000
		0013701, 0001002,           // 100560 MOV @#1002,R1
		0005201,                    // 100564 INC R1
		0020127, 0000037,           // 100566 CMP R1,#37
		0103401,                    // 100572 BLO 11$
		0005001,                    // 100574 CLR R1              ; after row 30, row 0
		0010137, 0001002,           // 100576 11$: MOV R1,@#1002
		0000301,                    // 100602 SWAB R1
		0006301,                    // 100604 ASL R1
		0062701, 0040000,           // 100606 ADD #40000,R1
		0012702, 0000400,           // 100612 MOV #400,R2
		0005021,                    // 100616 12$: CLR (R1)+      ; clear the row
		0077202,                    // 100620 SOB R2,12$
		0012701, 0001010,           // 100622 MOV #1010,R1
		0012702, 0000020,           // 100626 MOV #20,R2
		0005021,                    // 100632 13$: CLR (R1)+      ; clear the line
		0077202,                    // 100634 SOB R2,13$
		0000705,                    // 100636 BR DONE
	};
	/** Glyphs 040-0176 at 0104000, eight words each, one a line, 2 bits a pixel. */
	static final int FONT = 04000;
	/** 0116076: the tape routine, RTS PC here; the emulator runs its own in its place. */
	static final int TAPE = 016076;

	static void put(byte[] rom, int offset, int word) {
		rom[offset] = (byte) word;
		rom[offset + 1] = (byte) (word >> 8);
	}

	public static void main(String[] args) throws IOException {
		byte[] rom = new byte[8192];
		for (int i = 0; i < CODE.length; i++)
			put(rom, 2 * i, CODE[i]);
		BufferedImage glyph = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = glyph.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
		for (int c = 040; c < 0177; c++) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, 8, 8);
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf((char) c), 1, 7);
			for (int y = 0; y < 8; y++) {
				int word = 0;
				// Pixel x takes bits 2x and 2x+1, the leftmost pixel the lowest; lit is 11.
				for (int x = 0; x < 8; x++)
					if ((glyph.getRGB(x, y) & 0xFF) != 0)
						word |= 3 << (2 * x);
				put(rom, FONT + (c - 040) * 16 + y * 2, word);
			}
		}
		put(rom, TAPE, 0000207); // RTS PC
		Files.createDirectories(Paths.get("roms"));
		Files.write(Paths.get("roms/monit10.rom"), rom);
		Files.write(Paths.get("roms/basic10.rom"), new byte[24448]);
	}
}
