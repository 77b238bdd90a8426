/*
 * Renders the instruction at an emulated address as text: the address and instruction word in
 * octal, then the template chosen through K1801VM1.opdec, with each '$' placeholder filled from
 * the instruction bits. Operands that need an extra word read it from memory after the
 * instruction, and each such word is listed on its own line at the end. If the instruction word is
 * unreadable, the output stops early.
 */
package bk2010.hardware.cpu;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusProxy;

public final class Disasm{
    /**
     * Indexed by the class that opdec returns. After '$', b is a branch target, c is condition
     * flags, s/d are operands, e is the register in bits 6-8, m is the MARK count, o is the SOB
     * target, r is the low register and t is the EMT/TRAP number.
     */
    public static final String[] asmTpl = {
    /*  0 */ "Unknown", "???","Dummy", "HALT", "WAIT", "RTI", "BPT",
    /*  7 */ "IOT", "RESET", "RTT", "START", "S(TEP)", "JMP $d",
    /* 13 */ "RTS $r", "SE$c", "CL$c", "SWAB $d",
    /* 17 */ "BR $b", "BNE $b", "BEQ $b", "BGE $b", "BLT $b", "BGT $b", "BLE $b",
    /* 24 */ "JSR $e,$d", "CLR $d", "COM $d", "INC $d", "DEC $d", "NEG $d",
    /* 30 */ "ADC $d", "SBC $d", "TST $d", "ROR $d", "ROL $d", "ASR $d", "ASL $d",
    /* 37 */ "MARK $m", "SXT $d", "MOV $s,$d", "CMP $s,$d", "BIT $s,$d", "BIC $s,$d", "BIS $s,$d", "ADD $s,$d",
    /* 45 */ "XOR $e,$d", "SOB $e,$o", "BPL $b", "BMI $b", "BHI $b", "BLOS $b", "BVC $b", "BVS $b", "BCC $b", "BCS $b",
    /* 55 */ "EMT $t","TRAP $t", "CLRB $d",  "COMB $d", "INCB $d", "DECB $d", "NEGB $d", "ADCB $d", "SBCB $d",
    /* 64 */ "TSTB $d", "RORB $d", "ROLB $d", "ASRB $d", "ASLB $d", "MTPS $d", "MFPS $d", "MOVB $s,$d", "CMPB $s,$d",
    /* 73 */ "BITB $s,$d", "BICB $s,$d", "BISB $s,$d", "SUB $s,$d"
    };

    public static final String[] regnames = new String[]{"R0", "R1", "R2", "R3", "R4", "R5", "SP", "PC"};

    /**
     * Always prints six digits, the first being bit 15 alone, so 0177777 prints 177777 and 5
     * prints 000005.
     */
    private static void printOctal(int j, StringBuilder sb) {
        for(int i = 15; i >= 0; i -= 3) {
            sb.append((char)('0' + ((((j & 0177777)) >> i) & 0x07)));
        }
    }

    public final static String disasm(QBusProxy mem, short addr) {
        StringBuilder sb = new StringBuilder(30);
        String left, right;
        short imm, insn;
        int op, immWordsNum = 0;
        int mode;
        char c;
        // One slot per source or destination operand, in memory order; immWordsNum counts the
        // slots in use.
        short[] immWords = new short[2];

        printOctal(addr, sb); sb.append(": ");
        try {
            insn = mem.readWord(addr);
        } catch (QBusError e) {
            sb.append("--- Unreadable memory location ---");
            return sb.toString();
        }

        printOctal(insn, sb); sb.append("  ");
        op = K1801VM1.opdec[insn & 0177777];

        for(int i = 0; i < asmTpl[op].length(); i++) {
            c = asmTpl[op].charAt(i);
            if (c != '$') {
                sb.append(c);
                continue;
            }

            // A branch offset is the signed low byte in words from addr+2, so at 01000 an offset
            // of 0377 (-1) targets 01000.
            switch (c = asmTpl[op].charAt(++i)) {
//          [arg] Branch target, in octal
            case 'b': printOctal((addr + 2 + ((byte)insn)*2), sb); break;
//          Condition code flags
            case 'c':
                // SE or CL with no flag bits prints as NOP by overwriting the two letters already
                // appended.
                if ((insn & 017) == 0) {
                    sb.replace(sb.length() - 2, sb.length(), "NOP");
                    break;
                }
                if ((insn & 010) != 0) sb.append('N');
                if ((insn & 04) != 0) sb.append('Z');
                if ((insn & 02) != 0) sb.append('V');
                if ((insn & 01) != 0) sb.append('C');
                break;
//          [@][arg] Source/dest, with optional deferred mode

            case 's':
            case 'd':
                // Source is bits 6-11 and destination bits 0-5. Once the deferred bit 010 is
                // printed as '@' and cleared, the mode bits left are 0, 020, 040 or 060.
                mode = (c == 's' ? insn >> 6 : insn) & 077;
    
                // Deferred mode
                if ((mode & 010) != 0) {
                    sb.append('@');
                    mode = mode & ~010;
                }
                
                /*
                    Modes 027 (immediate) and 067 (PC-relative) read an extra
                    word following the instruction; for 067 the displacement is
                    added to the PC value after that word.
                */
                
                if (mode == 027 || mode == 067) {
                    // Because the deferred bit is cleared first, 037 and 077 also land here,
                    // giving @#addr and @addr.
                    if (mode == 027) sb.append('#');
                    // The slot is preset to -1 so that a failed read still lists the word, as
                    // 177777.
                    immWords[immWordsNum++] = -1;
                    try {
                        imm = mem.readWord((short)(addr + immWordsNum*2));
                        immWords[immWordsNum - 1] = imm;
                    } catch (QBusError e) {
                        sb.append("(Immediate operand unreadable)");
                        break;
                    }
    
                    // A displacement of 010 read at 01002 for an instruction at 01000 gives 010 +
                    // 01000 + 4 = 01014.
                    if (mode == 067)
                        imm += addr + immWordsNum*2 + 2;
                    printOctal(imm, sb);
                    break;
                }
                switch(mode & 070) {
                    case 020: left = "("; right = ")+"; break;
                    case 040: left = "-("; right = ")"; break;
                    case 060:
                        // Index mode: the displacement word precedes the register
                        left = "("; right = ")";
                        // Index mode reads its displacement the same way and prints it before the
                        // bracketed register, e.g. 000004(R1).
                        immWords[immWordsNum++] = -1;
                        try {
                            imm = mem.readWord((short)(addr + immWordsNum*2));
                            immWords[immWordsNum - 1] = imm;
                        } catch (QBusError e) {
                            sb.append("(Immediate operand unreadable)");
                            break;
                        }
                        printOctal(imm, sb);
                        break;
                    default: left = ""; right = ""; break;
                }
                sb.append(left).append(regnames[mode & 07]).append(right);
                break;
            
//          [reg] src/dest reg
            case 'e':
                sb.append(regnames[(insn >> 6) & 07]);
                break;
//         numeric [arg]
            case 'm': printOctal((insn & 077), sb); break;

            case 'o':
                // SOB counts back from addr+2 by the six-bit word offset, so at 01000 an offset of
                // 3 targets 0774.
                printOctal((addr  + 2 - (insn & 077) * 2), sb); break;
//          [reg] register in the low bits
            case 'r': sb.append(regnames[insn & 07]);
                break;
//          octal [imm8]
            case 't': printOctal(insn & 0377, sb); break;
            default: sb.append("(Unknown operand class '").append(c).append("' )"); break;
            }
        }

        sb.append('\n');
        // Each extra word is listed on its own line with its address and value, in the order it
        // was read.
        for(int i = 0; i < immWordsNum; i++) {
            printOctal(addr + i*2 + 2, sb); sb.append(": ");
            printOctal(immWords[i], sb); sb.append('\n');
        }

        return sb.toString();
    }
}
