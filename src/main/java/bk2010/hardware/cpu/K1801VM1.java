/*
 * Emulates a 16-bit processor with eight general registers plus a saved-PC slot, a status word and
 * a cycle counter, reaching memory only through a QBusProxy. Each exec_insn call is one step: it
 * first delivers any trap recorded by trap(), then checks a tape hook address, device interrupts,
 * the wait and trace states, and only then fetches a word, decodes it through the static opdec
 * table and dispatches to a group handler. Traps are deferred: trap() only stores the vector and
 * sets state INT, and the next step pushes psw and PC and loads both from the vector. reset() must
 * run before exec_insn does anything, because the CPU starts in state BOGUS. Handlers add
 * estimated costs through cycles(), and getCycles() reports the total.
 */
package bk2010.hardware.cpu;

import bk2010.hardware.BaseBK0010;
import bk2010.hardware.Timed;
import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusProxy;
import bk2010.io.FakeTape;

import java.io.IOException;

/**
 * An implementation of the K1801vm1 microprocessor.
 */
public final class K1801VM1 implements Timed
    {
    /**
     * General registers 0–7, with SP at 6 and PC at 7; slot 8 (OLDPC) gets the PC at the start of
     * each exec_insn call and is overwritten with the current PC by several trap paths. Values are
     * stored as signed shorts, so the code masks with 0xffff or 0xff before any unsigned
     * arithmetic.
     */
    public short[] regs = new short[9];
    /**
     * Processor status word; the low four bits are the C, V, Z and N condition codes, and bit 0x80
     * gates device interrupts in exec_insn.
     */
    public short psw;

    public QBusProxy machine; // the computer we're talking to

    /**
     * BOGUS until reset(); INT means a trap is recorded and will be delivered on the next step;
     * RTT skips one trace check; WAIT idles until a trap or interrupt sets INT.
     */
    protected enum CPUState { BOGUS, NORMAL, INT, RTT, WAIT };

    /**
     * Indices into regs; OLDPC is the extra ninth slot, not a machine register.
     */
    public static final int
        SP = 6,
        PC = 7,
        OLDPC = 8;

    // PSW bitfield defs
    public static final short
        FLAG_I = 0x40,
        FLAG_T = 0x10,
        FLAG_N = 0x08,
        FLAG_Z = 0x04,
        FLAG_V = 0x02,
        FLAG_C = 0x01;
    /**
     * Mask of the four condition-code bits, which the flag helpers clear together before ORing in
     * new values.
     */
    public static final short
        FLAGS_NZVC = FLAG_N | FLAG_Z | FLAG_V | FLAG_C;

    /**
     * When true, disassembly, register writes, branch decisions and trap deliveries are printed
     * through note().
     */
    public boolean trace = false;

    // opcode decoder table structure
    public static final int
        OP_UNKNOWN   =  0,
        OP_ILLEGAL   =  1,
        OP_DUMMY     =  2,
        OP_HALT      =  3,
        OP_WAIT      =  4,
        OP_RTI       =  5,
        OP_BPT       =  6,
        OP_IOT       =  7,
        OP_RESET     =  8,
        OP_RTT       =  9,
        OP_START     = 10,
        OP_STEP      = 11,
        OP_JMP       = 12,
        OP_RTS       = 13,
        OP_SCC       = 14,
        OP_CCC       = 15,
        OP_SWAB      = 16,
        OP_BR        = 17,
        OP_BNE       = 18,
        OP_BEQ       = 19,
        OP_BGE       = 20,
        OP_BLT       = 21,
        OP_BGT       = 22,
        OP_BLE       = 23,
        OP_JSR       = 24,
        OP_CLR       = 25,
        OP_COM       = 26,
        OP_INC       = 27,
        OP_DEC       = 28,
        OP_NEG       = 29,
        OP_ADC       = 30,
        OP_SBC       = 31,
        OP_TST       = 32,
        OP_ROR       = 33,
        OP_ROL       = 34,
        OP_ASR       = 35,
        OP_ASL       = 36,
        OP_MARK      = 37,
        OP_SXT       = 38,
        OP_MOV       = 39,
        OP_CMP       = 40,
        OP_BIT       = 41,
        OP_BIC       = 42,
        OP_BIS       = 43,
        OP_ADD       = 44,
        OP_XOR       = 45,
        OP_SOB       = 46,
        OP_BPL       = 47,
        OP_BMI       = 48,
        OP_BHI       = 49,
        OP_BLOS      = 50,
        OP_BVC       = 51,
        OP_BVS       = 52,
        OP_BCC       = 53,
        OP_BCS       = 54,
        OP_EMT       = 55,
        OP_TRAP      = 56,
        OP_CLRB      = 57,
        OP_COMB      = 58,
        OP_INCB      = 59,
        OP_DECB      = 60,
        OP_NEGB      = 61,
        OP_ADCB      = 62,
        OP_SBCB      = 63,
        OP_TSTB      = 64,
        OP_RORB      = 65,
        OP_ROLB      = 66,
        OP_ASRB      = 67,
        OP_ASLB      = 68,
        OP_MTPS      = 69,
        OP_MFPS      = 70,
        OP_MOVB      = 71,
        OP_CMPB      = 72,
        OP_BITB      = 73,
        OP_BICB      = 74,
        OP_BISB      = 75,
        OP_SUB       = 76,
        OP_COUNT     = 77; // keep at end

    /**
     * Maps every 16-bit instruction word to an OP_ constant; the static initializer fills it once,
     * and exec_insn indexes it with insn & 0xffff.
     */
    protected static final int opdec[] = new int[65536];
    /**
     * Bits that are fixed for each instruction group; the clear bits are operand fields that
     * register_opcode enumerates. For example, MASK_1OPR leaves only the low three register bits
     * free, so one RTS registration covers eight words.
     */
    public static final int
        MASK_2OP    = 0xf000,
        MASK_2OPR   = 0xfe00,
        MASK_1OP    = 0xffc0,
        MASK_BRANCH = 0xff00,
        MASK_COND   = 0xfff0,
        MASK_1OPR   = 0xfff8,
        MASK_ALL    = 0xffff;

    /**
     * Starts as BOGUS, so exec_insn does nothing until reset() has loaded a start address.
     */
    protected CPUState state = CPUState.BOGUS;
    /**
     * Vector of the pending trap; trap() keeps only its low byte, and delivery aligns it down to a
     * multiple of four.
     */
    protected short intvector;

    /**
     * Running total of estimated machine cycles; only cycles() increases it.
     */
    protected long spentCycles = 0;

    /**
     * Uses the given bus for every memory access; the CPU stays in the BOGUS state until reset()
     * is called.
     */
    public K1801VM1(QBusProxy memoryModel)
        {
        machine = memoryModel;
        }

    /**
     * Builds its own BaseBK0010 as the bus, which is why this constructor can throw IOException.
     */
    public K1801VM1() throws IOException
        {
        machine = new BaseBK0010();
        }

    protected void note(String what)
        {
        System.out.println(what);
        }

    /**
     * Prints a register's name and its value in octal, treating the stored short as unsigned.
     */
    protected void noteReg(int regNum)
        {
        note(Disasm.regnames[regNum] +
            " <= " + Integer.toOctalString(regs[regNum] & 0xffff));
        }

    /**
     * All timing in this class goes through here.
     */
    protected final void cycles(int howMany)
        {
        spentCycles += howMany;
        }

    @Override
    public final long getCycles()
        {
        return spentCycles;
        }

    /**
     * Resets the bus, sets psw to 0xe0 and takes the start PC from the word at 0xffce with its low
     * byte cleared; the other registers keep their values. Bit 0x80 is set in 0xe0, so exec_insn
     * accepts no device interrupt until software clears that bit.
     */
    public void reset()
        {
        note("CPU reset\n");
        machine.reset();
        psw = (short) 0xe0;
        try {
            // Example: a word of 0x8012 at 0xffce gives a start PC of 0x8000.
            regs[PC] = (short) (machine.readWord((short) 0xffce) & 0xff00);
            }
        catch (QBusError e)
            {
            // If the start word can't be read, PC becomes 0xffff and the CPU still enters NORMAL.
            regs[PC] = (short) 0xffff;
            }
        state = CPUState.NORMAL;
        }

    /**
     * N(), Z(), V() and C() each test one condition-code bit in psw.
     */
    protected final boolean N()
        {
        if ((psw & FLAG_N) != 0)
            return(true);
        return(false);
        }

    protected final boolean Z()
        {
        if ((psw & FLAG_Z) != 0)
            return(true);
        return(false);
        }

    protected final boolean V()
        {
        if ((psw & FLAG_V) != 0)
            return(true);
        return(false);
        }

    protected final boolean C()
        {
        if ((psw & FLAG_C) != 0)
            return(true);
        return(false);
        }

    /**
     * Replaces all four condition codes at once and leaves the other psw bits unchanged.
     */
    protected final void setNZVC(boolean n, boolean z, boolean v, boolean c)
        {
        psw = (short)
            ((psw & ~FLAGS_NZVC) | (n ? FLAG_N : 0) | (z ? FLAG_Z : 0) |
                (v ? FLAG_V : 0) | (c ? FLAG_C : 0));
        }

    /**
     * Sets N from bit 15 and Z from the low 16 bits of value, so callers may pass results that
     * carry or sign-extend above bit 15. When clear is true, V and C are cleared first. also_set
     * is then ORed in, which is how callers keep the old C or supply their own V and C.
     */
    protected final void setNZByWordValue(int value, boolean clear,
        int also_set)
        {
        int newpsw;
        if (clear)
            newpsw = psw & ~FLAGS_NZVC;
        else
            newpsw = psw & ~(FLAG_N|FLAG_Z);
        if ((value & 0x8000) != 0)
            newpsw |= FLAG_N;
        if ((value & 0xffff) == 0)
            newpsw |= FLAG_Z;
        psw = (short) (newpsw | also_set);
        }

    /**
     * Flag rule for the word shifts and rotates: N and Z come from the result, C from carry, and V
     * is N exclusive-or C. Example: ASL of 0x4000 gives 0x8000 with no carry, so N and V are set
     * and Z and C are clear.
     */
    protected final void setNZVCByWordValue(int value, boolean carry)
        {
        int newpsw = psw & ~FLAGS_NZVC;
        if ((value & 0x8000) != 0)
            newpsw |= FLAG_N | (carry ? 0 : FLAG_V);
        else
            newpsw |= carry ? FLAG_V : 0;
        if ((value & 0xffff) == 0)
            newpsw |= FLAG_Z;
        if (carry)
            newpsw |= FLAG_C;
        psw = (short) newpsw;
        }

    /**
     * Byte counterpart of setNZByWordValue: N comes from bit 7, Z from the low eight bits, and
     * anything above them is ignored.
     */
    protected final void setNZByByteValue(int value, boolean clear,
        int also_set)
        {
        int newpsw;
        if (clear)
            newpsw = psw & ~FLAGS_NZVC;
        else
            newpsw = psw & ~(FLAG_N|FLAG_Z);
        if ((value & 0x80) != 0)
            newpsw |= FLAG_N;
        if ((value & 0xff) == 0)
            newpsw |= FLAG_Z;
        psw = (short) (newpsw | also_set);
        }

    /**
     * Byte counterpart of setNZVCByWordValue, with bit 7 for N and the low byte for Z; V is again
     * N exclusive-or C.
     */
    protected final void setNZVCByByteValue(int value, boolean carry)
        {
        int newpsw = psw & ~FLAGS_NZVC;
        if ((value & 0x80) != 0)
            newpsw |= FLAG_N | (carry ? 0 : FLAG_V);
        else
            newpsw |= carry ? FLAG_V : 0;
        if ((value & 0xff) == 0)
            newpsw |= FLAG_Z;
        if (carry)
            newpsw |= FLAG_C;
        psw = (short) newpsw;
        }

    /**
     * Cycle cost that genEA charges for each addressing mode 0–7, before any read or write cost
     * that callers add.
     */
    static final int[] eaMemCycles =
        {0, 12, 12, 20, 12, 20, 20, 28};

    /**
     * Decodes a six-bit mode/register field into an effective address, applying any autoincrement
     * or autodecrement and reading index words at PC. Mode 0 returns -1; every caller in this
     * class tests for a register operand first and never passes it. Register side effects happen
     * at once, so if a later bus access fails, the register stays changed.
     */
    protected final short genEA(int mmode, boolean byteaccess)
        throws QBusError
        {
        int reg = mmode & 7;
        int mode = (mmode >> 3) & 7;
        short ea = regs[reg];
        // The mode's cost is charged before the switch, so it counts even if a read below throws.
        cycles(eaMemCycles[mode]);

        switch (mode)
            {
            case 0:
                return(-1);

            case 1:
                return(ea);

            case 2: // auto increment
                // PC and SP always step by two, even for byte operands, so immediate operands and
                // the stack stay word aligned; other registers step by one for byte access.
                // Example: a byte operand through R1 = 0x1000 uses address 0x1000 and leaves R1 at
                // 0x1001.
                if (reg == PC || reg == SP)
                    {
                    // Bit 0 is cleared only in the returned address, not in the register.
                    ea &= ~1;
                    regs[reg] += 2;
                    }
                else
                    regs[reg] += byteaccess ? 1 : 2;
                return(ea);

            case 3: // auto increment indirect
                // Deferred mode always steps by two because the register points at an address
                // word; ea still holds the value from before the step.
                regs[reg] += 2;
                return(machine.readWord(ea));

            case 4: // auto decrement
                // The decrement happens before the address is taken; for PC and SP, the returned
                // address has bit 0 cleared while the register keeps the plain decremented value.
                if (reg == PC || reg == SP)
                    ea = (short) ((regs[reg] -= 2) & ~1);
                else
                    ea = regs[reg] -= byteaccess ? 1 : 2;
                return(ea);

            case 5: // auto decrement indirect
                // The register drops by two, and the word at its new value is the operand's
                // address.
                ea = regs[reg] -= 2;
                return(machine.readWord(ea));

            case 6: // index
                // The index word follows the instruction, and PC is advanced past it before the
                // register is added, so with reg equal to PC the address is relative to the word
                // after the index. Example: an instruction at 0x1000 with index 0x0010 at 0x1002
                // gives 0x1004 + 0x0010 = 0x1014.
                ea = machine.readWord(regs[PC]);
                regs[PC] += 2;
                ea += regs[reg];
                return(ea);

            case 7: // index indirect
                // Same as mode 6, then the word at that address is taken as the operand's address.
                ea = machine.readWord(regs[PC]);
                regs[PC] += 2;
                ea += regs[reg];
                return(machine.readWord(ea));
            }

        return(-1); // should just never happen
        }

    // deliver a trap
    protected void trap(int vector)
        {
        // Only records the trap; pushing psw and PC and loading the vector happen at the start of
        // the next exec_insn call. A second trap before then replaces the first vector.
        state = CPUState.INT;
        intvector = (short) ((vector & 0xff));
        }

    // called when the NMI line is asserted - pushes current pc then traps
    public void nmi()
        {
        // OLDPC gets the current PC, and the trap uses vector 004, the same vector that bus errors
        // and HALT use; the stack pushes happen on the next step.
        regs[OLDPC] = regs[PC];
        trap(004);
        }

    /**
     * Runs one-operand word instructions: it takes the operand from a register or through genEA,
     * computes a result and flags, and stores the result back to the same place. TST returns
     * before the store, and an opcode that reaches the default case records trap 010.
     */
    protected void exec_1op_word(short insn, int opcode) throws QBusError
        {
        int dd = insn & 0x3f;
        short ea = 0;
        int src = 0, dst = 0;
        int setflags = 0;
        boolean carry = false;

        // Operands are read as unsigned 0–65535, which is why the overflow tests below compare
        // against 32767, 32768 and 65535.
        if (dd <= 7)
            src = regs[dd] & 0xffff;
        else
            {
            ea = genEA(dd, false);
            // CLR skips the read because the old value doesn't matter; the address is still
            // generated, so any autoincrement still takes effect.
            if (opcode != OP_CLR)
                src = machine.readWord(ea) & 0xffff;
            }

        switch (opcode)
            {
            case OP_CLR:
                dst = 0;
                setNZByWordValue(dst, true, 0);
                break;

            case OP_COM:
                // -1 - src is the bitwise complement within 16 bits; C is always set and V
                // cleared. Example: 0x00ff gives 0xff00 in the low 16 bits.
                dst = (-1) - src;
                setNZByWordValue(dst, true, FLAG_C);
                break;

            case OP_INC:
                setflags = psw & FLAG_C; // C isn't clobbered by inc
                dst = src + 1;
                // V is set only for 0x7fff, the one input whose increment turns positive into
                // negative.
                if (src == 32767)
                    {
                    setflags |= FLAG_V;
                    }
                setNZByWordValue(dst, true, setflags);
                break;

            case OP_DEC:
                setflags = psw & FLAG_C; // keep it as it was
                dst = src - 1;
                // 0x8000 is the one input whose decrement turns negative into positive, so only it
                // sets V.
                if (src == 32768)
                    setflags |= FLAG_V;
                setNZByWordValue(dst, true, setflags);
                break;

            case OP_NEG:
                // C is set for any nonzero operand, and V only for 0x8000, whose negation is
                // itself.
                dst = -src;
                if (src == 32768)
                    setflags |= FLAG_V;
                if (src != 0)
                    setflags |= FLAG_C;
                setNZByWordValue(dst, true, setflags);
                break;

            case OP_ADC:
                // With C clear, the value is unchanged and V and C end up clear; with C set,
                // 0x7fff overflows into V, and 0xffff wraps to zero and sets C.
                if (C())
                    {
                    if (src == 32767)
                        setflags = FLAG_V;
                    if (src == 65535)
                        setflags |= FLAG_C;
                    dst = src + 1;
                    }
                else
                    {
                    dst = src;
                    }
                setNZByWordValue(dst, true, setflags);
                break;

            case OP_SBC:
                // Mirror of ADC: with C set, 0x8000 sets V, and 0 wraps to 0xffff with C set; with
                // C clear, the value is kept and only N and Z are recomputed.
                if (C())
                    {
                    if (src == 32768)
                        setflags = FLAG_V;
                    if (src == 0)
                        setflags |= FLAG_C;
                    dst = src - 1;
                    }
                else
                    {
                    dst = src;
                    }
                setNZByWordValue(dst, true, setflags);
                break;

            case OP_TST:
                dst = src;
                setNZByWordValue(dst, true, 0);
                return; // and don't do anything else

            case OP_ROR:
                // Bit 0 becomes the new C and the old C enters bit 15. Example: 0x0001 with C
                // clear gives 0 with Z and C set, and V set because N is clear while C is set.
                carry = (src & 1) != 0;
                dst = (src >> 1) & 0x7fff;
                if (C())
                    dst |= 0x8000;
                setNZVCByWordValue(dst, carry);
                break;

            case OP_ROL:
                // Bit 15 becomes the new C and the old C enters bit 0.
                carry = (src & 0x8000) != 0;
                dst = (src << 1) & 0xfffe;
                if (C())
                    dst |= 0x0001;
                setNZVCByWordValue(dst, carry);
                break;

            case OP_ASR:
                carry = (src & 0x0001) != 0;
                // ORing the old bit 15 back in keeps the sign, so 0x8002 becomes 0xc001 with C
                // clear.
                dst = (src >> 1) | (src & 0x8000);
                setNZVCByWordValue(dst, carry);
                break;

            case OP_ASL:
                carry = (src & 0x8000) != 0;
                // The result can reach bit 16; the flag helper and the (short) cast on store both
                // drop it.
                dst = (src << 1);
                setNZVCByWordValue(dst, carry);
                break;

            case OP_SWAB:
                // Flags come from the low byte of the swapped word, which is the old high byte,
                // and V and C are cleared. Example: 0x1280 becomes 0x8012 with N and Z clear.
                dst = ((src & 0xff) << 8) | ((src & 0xff00) >> 8);
                setNZByByteValue(dst, true, 0);
                break;

            case OP_SXT:
                // Fills the whole word from the N flag: all ones with Z cleared when N is set,
                // otherwise zero with Z set; V is cleared and N and C are left as they were.
                if (N())
                    {
                    dst = 0xffff;
                    psw &= ~(FLAG_Z | FLAG_V);
                    }
                else
                    {
                    dst = 0;
                    psw = (short) ((psw & ~FLAG_V) | FLAG_Z);
                    }
                break;

            default:
                note("Tried to execute unsupported 1-op insn (this " +
                    "shouldn't happen)\n");
                trap(010);
                return;
            }

        // Register results replace all 16 bits. Memory results cost 4 more cycles and go to the
        // address generated above, so autoincrement is not applied a second time.
        if (dd <= 7)
            {
            regs[dd] = (short) dst;
            if (trace)
                noteReg(dd);
            }
        else
            {
            cycles(4);
            machine.writeWord(ea, (short) dst);
            }
        }

    /**
     * Byte counterpart of exec_1op_word, which also runs MTPS and MFPS. Register operands use only
     * the low byte and keep the high byte on store; memory operands go through readByte and
     * writeByte.
     */
    protected void exec_1op_byte(short insn, int opcode) throws QBusError
        {
        int dd = insn & 0x3f;
        short ea = 0;
        int src = 0, dst = 0;
        int setflags = 0;
        boolean carry = false;

        if (dd <= 7)
            src = regs[dd] & 0xff;
        else
            {
            ea = genEA(dd, true);
            // CLRB and MFPS don't need the old byte, so no read is made.
            if (opcode != OP_CLRB && opcode != OP_MFPS)
                src = machine.readByte(ea) & 0xff;
            }

        switch (opcode)
            {
            case OP_CLRB:
                dst = 0;
                setNZByByteValue(dst, true, 0);
                break;

            case OP_COMB:
                // Only the low byte of -1 - src is kept, which gives its complement; C is always
                // set.
                dst = (-1) - src;
                setNZByByteValue(dst, true, FLAG_C);
                break;

            case OP_INCB:
                setflags = psw & FLAG_C; // C isn't clobbered by inc
                dst = src + 1;
                // Operands are 0–255 here, so 127 is the only value whose increment changes sign.
                if (src == 127)
                    {
                    setflags |= FLAG_V;
                    }
                setNZByByteValue(dst, true, setflags);
                break;

            case OP_DECB:
                setflags = psw & FLAG_C; // keep it as it was
                dst = src - 1;
                if (src == 128)
                    setflags |= FLAG_V;
                setNZByByteValue(dst, true, setflags);
                break;

            case OP_NEGB:
                dst = -src;
                if (src == 128)
                    setflags |= FLAG_V;
                if (src != 0)
                    setflags |= FLAG_C;
                setNZByByteValue(dst, true, setflags);
                break;

            case OP_ADCB:
                if (C())
                    {
                    if (src == 127)
                        setflags = FLAG_V;
                    if (src == 255)
                        setflags |= FLAG_C;
                    dst = src + 1;
                    }
                else
                    {
                    dst = src;
                    }
                setNZByByteValue(dst, true, setflags);
                break;

            case OP_SBCB:
                if (C())
                    {
                    if (src == 128)
                        setflags = FLAG_V;
                    if (src == 0)
                        setflags |= FLAG_C;
                    dst = src - 1;
                    }
                else
                    {
                    dst = src;
                    }
                setNZByByteValue(dst, true, setflags);
                break;

            case OP_TSTB:
                dst = src;
                setNZByByteValue(dst, true, 0);
                return; // and don't do anything else

            case OP_RORB:
                carry = (src & 1) != 0;
                // Bit 0 goes to C and the old C enters bit 7.
                dst = (src >> 1) & 0x7f;
                if (C())
                    dst |= 0x80;
                setNZVCByByteValue(dst, carry);
                break;

            case OP_ROLB:
                carry = (src & 0x80) != 0;
                dst = (src << 1) & 0xfe;
                if (C())
                    dst |= 0x01;
                setNZVCByByteValue(dst, carry);
                break;

            case OP_ASRB:
                carry = (src & 1) != 0;
                // Keeps bit 7 so the sign survives the shift.
                dst = (src >> 1) | (src & 0x80);
                setNZVCByByteValue(dst, carry);
                break;

            case OP_ASLB:
                carry = (src & 0x80) != 0;
                dst = (src << 1);
                setNZVCByByteValue(dst, carry);
                break;

            case OP_MTPS:
                // The mask 0xef leaves bit 0x10 (FLAG_T) and the high byte of psw untouched, so
                // MTPS can't change the T bit; the other seven low bits come from the operand.
                // Nothing is stored, so the method returns here.
                if (trace && (src & ~0xef) != 0)
                    note("MTPS: attempt to set unsupported bit(s)");
                psw = (short) (psw & ~0xef | src & 0xef);
                return;

            case OP_MFPS:
                // The low byte of psw is sign-extended, so N reflects bit 7 of psw, and C is kept.
                // A register destination gets the sign-extended full word, unlike other byte
                // operations; for example, psw 0x0080 loads 0xff80. A memory destination falls
                // through to the byte store.
                dst = (byte) psw;
                setNZByByteValue(dst, true, psw & FLAG_C);
                if (dd <= 7)
                    {
                    regs[dd] = (short) dst;
                    return;
                    }
                else
                    break;

            default:
                note("Tried to execute unsupported 1-op insn (this " +
                    "shouldn't happen)\n");
                trap(010);
                return;
            }

        if (dd <= 7)
            {
            // Merges the result into the low byte and keeps the register's high byte.
            regs[dd] = (short) ((regs[dd] & 0xff00) | (dst & 0xff));
            if (trace)
                noteReg(dd);
            }
        else
            {
            cycles(4);
            machine.writeByte(ea, (byte) dst);
            }
        }

    /**
     * Runs two-operand word instructions. The source is read completely, including its genEA side
     * effects, before the destination address is generated, so when both fields name the same
     * autoincremented register the destination sees the first update. CMP and BIT only set flags;
     * the others store to the destination.
     */
    protected void exec_2op_word(short insn, int opcode) throws QBusError
        {
        int ss = (insn & 0xfc0) >> 6;
        int dd = insn & 0x3f;
        short ea = 0;
        int src, dst = 0;
        boolean samesign = false;

        if (ss <= 7)
            src = regs[ss] & 0xffff;
        else
            // cycle count for memory fetch is taken care of by genEA
            src = machine.readWord(genEA(ss, false)) & 0xffff;

        if (dd <= 7)
            dst = regs[dd] & 0xffff;
        else
            {
            ea = genEA(dd, false);
            if (opcode != OP_MOV)
                dst = machine.readWord(ea) & 0xffff;
            }

        switch (opcode)
            {
            case OP_CMP:
                // Computes src - dst as src + 1 + ~dst in 17 bits; a clear bit 16 means a borrow,
                // which sets C. V is set when the operands differ in sign and the result's sign
                // matches dst. Example: src 1 and dst 2 give 0xffff, so N and C are set and V and
                // Z are clear.
                samesign = ((dst ^ src) & 0x8000) == 0;
                src  = src + 1 + (dst ^ 0xffff);
                {
                    int setflags = !samesign &&
                        ((dst ^ src) & 0x8000) == 0 ? FLAG_V : 0;
                    if ((src & 0x10000) == 0)
                        setflags |= FLAG_C;
                    setNZByWordValue(src, true, setflags);
                }
                // A register-source CMP or BIT costs 8 more cycles, the same charge as the
                // register-source store path below.
                if (ss <= 7)
                    cycles(8);
                return;

            case OP_BIT:
                dst &= src;
                // ANDs without storing; C is kept and V cleared.
                setNZByWordValue(dst, true, psw & FLAG_C);
                if (ss <= 7)
                    cycles(8);
                return;

            case OP_BIC:
                // BIC clears every destination bit that is set in the source; BIC and BIS both
                // keep C and clear V.
                dst &= ~src;
                setNZByWordValue(dst, true, psw & FLAG_C);
                break;

            case OP_BIS:
                dst |= src;
                setNZByWordValue(dst, true, psw & FLAG_C);
                break;

            case OP_ADD:
                // V is set when both operands have the same sign and the sum's sign differs; C
                // comes from bit 16. Example: 0x7fff + 1 gives 0x8000 with N and V set and C
                // clear.
                samesign = ((dst ^ src) & 0x8000) == 0;
                dst = src + dst;
                {
                    int setflags = samesign &&
                        ((dst ^ src) & 0x8000) != 0 ? FLAG_V : 0;
                    if ((dst & 0x10000) != 0)
                        setflags |= FLAG_C;
                    setNZByWordValue(dst, true, setflags);
                }
                break;

            case OP_SUB:
                samesign = ((dst ^ src) & 0x8000) == 0;
                // Computes dst - src as dst + 1 + ~src; a clear bit 16 means a borrow and sets C.
                // V is set when the operands differ in sign and the result takes the source's
                // sign. Example: 0 - 1 gives 0xffff with N and C set.
                dst = dst + 1 + (src ^ 0xffff);
                {
                    int setflags = !samesign &&
                        ((dst ^ src) & 0x8000) == 0 ? FLAG_V : 0;
                    if ((dst & 0x10000) == 0)
                        setflags |= FLAG_C;
                    setNZByWordValue(dst, true, setflags);
                }
                break;

            case OP_MOV:
                dst = src;
                // MOV keeps C, clears V, and sets N and Z from the moved word.
                setNZByWordValue(src, true, (psw & FLAG_C));
                break;

            default:
                note("Tried to execute unsupported 2-op insn (this " +
                    "shouldn't happen)\n");
                trap(010);
                return;
            }

        if (dd <= 7)
            {
            regs[dd] = (short) dst;
            if (trace)
                noteReg(dd);
            }
        else
            {
            // A memory store costs 8 more cycles when the source was a register, and 4 when the
            // source came from memory.
            if (ss <= 7)
                cycles(8);
            else
                cycles(4);
            machine.writeWord(ea, (short) dst);
            }
        }

    /**
     * Byte counterpart of exec_2op_word for MOVB, CMPB, BITB, BICB and BISB; register operands use
     * their low byte.
     */
    protected void exec_2op_byte(short insn, int opcode) throws QBusError
        {
        int ss = (insn & 0xfc0) >> 6;
        int dd = insn & 0x3f;
        short ea = 0;
        int src, dst = 0;

        if (ss <= 7)
            src = regs[ss] & 0xff;
        else
            // cycle count for memory fetch is taken care of by genEA
            src = machine.readByte(genEA(ss, true)) & 0xff;

        if (dd <= 7)
            dst = regs[dd] & 0xff;
        else
            {
            ea = genEA(dd, true);
            if (opcode != OP_MOVB)
                dst = machine.readByte(ea) & 0xff;
            }

        switch (opcode)
            {
            case OP_MOVB:
                dst = src;
                setNZByByteValue(dst, true, psw & FLAG_C);
                if (dd <= 7)
                    {
                    // A register destination receives the source byte sign-extended to 16 bits,
                    // not merged into the low byte; for example, 0x80 loads 0xff80. This path
                    // charges 8 cycles and returns before the common store.
                    regs[dd] = (byte) src;
                    if (trace)
                        noteReg(dd);
                    cycles(8);
                    return;
                    }
                break;
            case OP_CMPB:
                {
                    // Same scheme as CMP at byte width: src + 1 + ~dst in 9 bits, where a clear
                    // bit 8 means a borrow.
                    boolean samesign = ((dst ^ src) & 0x80) == 0;
                    src = src + 1 + (dst ^ 0xff);
                    int setflags = !samesign &&
                        ((dst ^ src) & 0x80) == 0 ? FLAG_V : 0;
                    if ((src & 0x100) == 0)
                        setflags |= FLAG_C;
                    setNZByByteValue(src, true, setflags);
                    if (ss <= 7)
                        cycles(8);
                    return;
                }
            case OP_BITB:
                dst &= src;
                setNZByByteValue(dst, true, psw & FLAG_C);
                if (ss <= 7)
                    cycles(8);
                return;
            case OP_BICB:
                dst &= ~src;
                setNZByByteValue(dst, true, psw & FLAG_C);
                break;
            case OP_BISB:
                dst |= src;
                setNZByByteValue(dst, true, psw & FLAG_C);
                break;

            default:
                note("Tried to execute unsupported 2-op insn (this " +
                    "shouldn't happen)\n");
                trap(010);
                return;
            }

        if (dd <= 7)
            {
            regs[dd] = (short) ((regs[dd] & 0xff00) | (dst & 0xff));
            if (trace)
                noteReg(dd);
            }
        else
            {
            if (ss <= 7)
                cycles(8);
            else
                cycles(4);
            machine.writeByte(ea, (byte) dst);
            }
        }

    /**
     * Every branch costs 4 cycles whether or not it is taken. The low byte of insn is a signed
     * word count added to PC, which already points past the branch.
     */
    protected void take_branch(short insn, boolean condition)
        {
        cycles(4);
        if (trace)
            note((N() ? "N" : " ") + (Z() ? "Z" : " ") +
                (V() ? "V" : " ") + (C() ? "C" : " ") +
                (condition ? " (taken)" : " (NOT taken)"));

        if (!condition)
            return;

        short offset = (byte) insn;

        // Example: an offset byte of 0xff (-1) subtracts 2 and sends PC back to the branch itself;
        // 0x7f jumps 127 words forward.
        regs[PC] += (offset << 1);
        }

    /**
     * Sets SP to PC plus twice the six-bit count in insn, jumps to the address in R5, then pops
     * the new R5 from that SP. Example: a count of 2 with PC at 0x2000 sets SP to 0x2004 before
     * the pop.
     */
    protected void exec_mark(short insn) throws QBusError
        {
        cycles(24);
        regs[SP] = (short) (regs[PC] + 2*(insn & 0x3f));
        regs[PC] = regs[5];
        regs[5] = machine.readWord(regs[SP]);
        regs[SP] += 2;
        }

    /**
     * XORs the register named by bits 6–8 into a word destination, keeps C and clears V; a memory
     * destination costs 8 more cycles.
     */
    protected void exec_xor(short insn) throws QBusError
        {
        int dd = insn & 077;
        short ea = 0;
        int src, dst;

        // The source is the sign-extended register value; bits above 15 in the result are ignored
        // by the flag helper and dropped by the (short) casts on store.
        src = regs[(insn & 0x1c0) >> 6];
        if (dd <= 7)
            dst = regs[dd] & 0xffff;
        else
            {
            ea = genEA(dd, false);
            dst = machine.readWord(ea) & 0xffff;
            cycles(8);
            }

        dst ^= src;
        setNZByWordValue(dst, true, psw & FLAG_C);

        if (dd <= 7)
            regs[dd] = (short) dst;
        else
            machine.writeWord(ea, (short) dst);
        }

    /**
     * Performs one step in this order: deliver a pending trap, run the tape hook, accept a device
     * interrupt, idle in WAIT, raise the trace trap, and only then fetch and execute one
     * instruction. Each early return ends the step without running an instruction, so a recorded
     * trap is delivered before the next instruction runs. Bus errors thrown by instruction
     * handlers become trap 004.
     */
    public void exec_insn()
        {
        // OLDPC is refreshed on every call, including calls that return early.
        regs[OLDPC] = regs[PC];

        if (state == CPUState.BOGUS)
            return; // hardware isn't initialized
        if (state == CPUState.INT)
            {
            // Clearing the low two bits keeps the vector on a four-byte boundary: the new PC is
            // read from the vector and the new psw from the word after it.
            short tmp = (short) (intvector & ~3);
            try {
                if (trace)
                    note("trap to " + Integer.toOctalString(tmp));
                // psw is pushed before PC, so PC ends on top of the stack, where RTI pops it
                // first.
                machine.writeWord(regs[SP] -= 2, psw);
                machine.writeWord(regs[SP] -= 2, regs[PC]);
                regs[PC] = machine.readWord(tmp);
                psw = machine.readWord((short) (tmp + 2));
                if (trace)
                    note("New PC is " +
                        Integer.toOctalString(regs[PC] & 0xffff) +
                        ", PSW is " + Integer.toOctalString(psw & 0xffff));
                state = CPUState.NORMAL;
                return;
                }
            catch (QBusError e)
                {
                // If a push or vector read fails, trap 004 is recorded and state stays INT, so the
                // next call retries delivery through vector 004.
                trap(004); // double fault. I don't know what the correct error
                           // value is.
                return;
                }
            }

        // The following is an ugly hack to add an emulated tape drive.
        if ((regs[PC] & 0xffff) == 0x9c3e)
            {
            try
                {
                // At this fixed PC, the tape routine gets the bus and the register array and runs
                // in place of the instruction there; the step returns without fetching anything.
                FakeTape.fakeTape(machine, regs);
                }
            catch (QBusError e)
                {
                trap(004); // double fault. I don't know what the correct error
                           // value is.
                }
            return;
            }

        // If interrupts are enabled, and we have one pending, let's take it
        // right away
        if ((psw & 0x80) == 0 && machine.gotInterrupt())
            {
            // A device interrupt is accepted only while bit 0x80 of psw is clear and costs 56
            // cycles; because trap only records the vector, the push and vector load happen on the
            // next call, before any instruction runs.
            cycles(56);
            trap(machine.interruptVector());
            return;
            }

        // WAIT is checked after the interrupt test so that an interrupt can end it: the trap sets
        // state INT, and delivery then sets NORMAL. Each idle step costs 12 cycles.
        if (state == CPUState.WAIT)
            {
            cycles(12);
            return;
            }

        // The step after RTT skips the trace check once, so the next instruction is fetched;
        // otherwise a set T bit records trap 014 before any fetch.
        if (state == CPUState.RTT)
            {
            state = CPUState.NORMAL;
            }
        else if ((psw & K1801VM1.FLAG_T) != 0)
            {
            if (trace)
                note("trace");
            trap(014); // trace trap
            return;
            }

        if (trace)
            note(Disasm.disasm(machine, regs[PC]));

        short insn;
        try
        {
        insn = machine.readWord(regs[PC]);
        regs[PC] += 2; // bump PC no matter what the instruction turns out to be
        }
        catch (QBusError e)
        {
        if (trace)
            note("Error reading insn at address " +
                Integer.toOctalString(regs[PC]));
        // A failed fetch records trap 004 and leaves PC where it was.
        trap(004);
        return;
        }
        // Base cost of fetch and decode; handlers add their own costs on top.
        cycles(12);

        // Key for the following instruction simulator code:
        // dd: destination
        // ss: source
        // $dt: destination address
        // $rt: register stored in destination field
        // $st: source address
        // $r: register stored in destination field

        try
            {
            // Words that no registration claims decode as OP_ILLEGAL and reach the default case.
            int op = opdec[insn & 0xffff];

            switch (op)
                {
                // HALT doesn't stop stepping; it records trap 004 at a cost of 120 cycles.
                case OP_HALT:
                    regs[OLDPC] = regs[PC];
                    cycles(120);
                    trap(004);
                    return;

                case OP_WAIT:
                    if (trace)
                        note("Wait");
                    // Only the state changes; later steps idle until an interrupt is accepted.
                    state = CPUState.WAIT;
                    return;

                case OP_BPT:
                    regs[OLDPC] = regs[PC];
                    cycles(56);
                    trap(014);
                    return;

                case OP_IOT:
                    regs[OLDPC] = regs[PC];
                    cycles(56);
                    trap(020);
                    return;

                case OP_RESET:
                    // Resets only the bus; registers and psw keep their values.
                    machine.reset();
                    cycles(8000); // wild guess
                    return;

                case OP_START:
                case OP_STEP:
                    cycles(120);
                    trap(004);
                    return;

                case OP_RTT:
                    if (trace)
                        note("RTT");
                    state = CPUState.RTT; // suppresses the trace trap once
                    // note the absence of a return statement here is
                    // deliberate

                case OP_RTI:
                    // Pops PC and then psw, the reverse of the order in which trap delivery pushes
                    // them.
                    cycles(28);
                    regs[PC] = machine.readWord(regs[SP]);
                    psw = machine.readWord((regs[SP] += 2));
                    regs[SP] += 2;
                    return;

                case OP_SCC:
                    // The low four bits of the instruction select which of C, V, Z and N to set;
                    // CCC below clears the selected ones.
                    psw |= (insn & 0x000f);
                    return;

                case OP_CCC:
                    // ~insn has a zero where a flag is selected, and 0xfff0 keeps the upper bits.
                    // Example: 0x00a1 gives a mask ending in 0xfffe, which clears only C.
                    psw &= (0xfff0 | ~insn);
                    return;

                case OP_EMT:
                    regs[OLDPC] = regs[PC];
                    cycles(56);
                    trap(030);
                    return;

                case OP_TRAP:
                    regs[OLDPC] = regs[PC];
                    cycles(56);
                    trap(034);
                    return;

                case OP_BR:
                    take_branch(insn, true);
                    return;

                case OP_BNE:
                    take_branch(insn, !Z());
                    return;

                case OP_BEQ:
                    take_branch(insn, Z());
                    return;

                // Signed conditions use N exclusive-or V as "less than", and add Z for
                // less-or-equal.
                case OP_BLT:
                    take_branch(insn, N() ^ V());
                    return;

                case OP_BLE:
                    take_branch(insn, (N() != V()) || Z());
                    return;

                case OP_BGE:
                    take_branch(insn, N() == V());
                    return;

                case OP_BGT:
                    take_branch(insn, (N() == V()) && !Z());
                    return;

                case OP_BPL:
                    take_branch(insn, !N());
                    return;

                case OP_BMI:
                    take_branch(insn, N());
                    return;

                // Unsigned conditions treat C as the borrow: higher means neither C nor Z is set.
                case OP_BHI:
                    take_branch(insn, (!C() && !Z()));
                    return;

                case OP_BLOS:
                    take_branch(insn, (C() || Z()));
                    return;

                case OP_BVC:
                    take_branch(insn, !V());
                    return;

                case OP_BVS:
                    take_branch(insn, V());
                    return;

                case OP_BCC:
                    take_branch(insn, !C());
                    return;

                case OP_BCS:
                    take_branch(insn, C());
                    return;

                case OP_XOR:
                    exec_xor(insn);
                    return;

                case OP_JMP:
                    {
                    int dst = insn & 077;       // $dt

                    if (dst <= 7)               // jmp $R is an illegal op
                        {
                        trap(004);
                        return;
                        }

                    // genEA runs before PC is replaced, so any index word after JMP is consumed
                    // first.
                    short ea = genEA(dst, false);
                    cycles(8);
                    regs[PC] = ea;
                    return;
                    }

                case OP_SOB:
                    cycles(8);
                    // Decrements the register in bits 6–8; at zero, execution falls through,
                    // otherwise PC moves back by twice the six-bit count. Example: SOB at 0x1000
                    // with a count of 2 goes from 0x1002 back to 0x0ffe.
                    if (--regs[(insn & 0x1c0) >> 6] == 0)
                        {
                        return;
                        }
                    regs[PC] -= 2*(insn & 0x3f);
                    return;

                case OP_RTS:
                    {
                    cycles(20);
                    int dst = insn & 7; // $r

                    // The pop happens before PC is loaded from the linkage register, so RTS PC
                    // works: PC is first set to itself and then to the popped word.
                    short tmp = machine.readWord(regs[SP]);
                    regs[SP] += 2;

                    regs[PC] = regs[dst];
                    regs[dst] = tmp;
                    return;
                    }

                case OP_SWAB:
                case OP_CLR:
                case OP_COM:
                case OP_INC:
                case OP_DEC:
                case OP_NEG:
                case OP_ADC:
                case OP_SBC:
                case OP_TST:
                case OP_ROR:
                case OP_ROL:
                case OP_ASR:
                case OP_ASL:
                case OP_SXT:

                    exec_1op_word(insn, op);
                    return;

                case OP_MOV:
                case OP_CMP:
                case OP_BIS:
                case OP_BIT:
                case OP_BIC:
                case OP_ADD:
                case OP_SUB:

                    exec_2op_word(insn, op);
                    return;

                case OP_JSR:
                    {
                    int dst = insn & 077;
                    int src = (insn >> 6) & 7;

                    if (dst <= 7) // jsr $R is an illegal op
                        {
                        trap(004);
                        return;
                        }

                    // The target is computed before the push, so index words are skipped and the
                    // saved PC points past them; the linkage register's old value goes on the
                    // stack, and the register receives the return address.
                    short ea = genEA(dst, false);
                    cycles(20);
                    machine.writeWord(regs[SP] -= 2, regs[src]);
                    regs[src] = regs[PC];
                    regs[PC] = ea;
                    return;
                    }

                case OP_MARK:
                    exec_mark(insn);
                    return;

                case OP_CLRB:
                case OP_COMB:
                case OP_INCB:
                case OP_DECB:
                case OP_NEGB:
                case OP_ADCB:
                case OP_SBCB:
                case OP_TSTB:
                case OP_RORB:
                case OP_ROLB:
                case OP_ASRB:
                case OP_ASLB:
                case OP_MTPS:
                case OP_MFPS:

                    exec_1op_byte(insn, op);
                    return;

                case OP_MOVB:
                case OP_CMPB:
                case OP_BISB:
                case OP_BITB:
                case OP_BICB:

                    exec_2op_byte(insn, op);
                    return;

                // Any word without a handler costs 132 cycles and records trap 010.
                default:
                    cycles(132);
                    trap(010);
                    return;
                }
            }
        catch (QBusError e)
            {
            // A bus error anywhere in a handler records trap 004; register changes already made,
            // such as autoincrements, are kept.
            regs[OLDPC] = regs[PC];
            trap(004);
            }
        }

    // Stamps out opcode table entries in the defined way.

    protected static final void register_opcode(int opcode, int mask,
                                                int op_type)
    {
        // Writes op_type for every word that matches opcode on the bits set in mask, overwriting
        // earlier entries. loc walks all combinations of the free bits: ORing in mask fills the
        // fixed bits with ones so that the +1 carries straight into the next free bit, and & ~mask
        // clears them again. The walk ends when loc wraps to 0.
        int loc = 0;
        do
            {
            opdec[(loc | opcode) & 0xffff] = op_type;
            // Example with mask 0xfff8: loc runs 0, 1, ... 7, then (7 | 0xfff8) + 1 = 0x10000
            // masks to 0, so the loop stops after eight entries. Mask 0 gives all 65536 words, and
            // MASK_ALL gives exactly one.
            loc = (((loc | mask) + 1) & 0xffff) & ~mask;
            } while (loc != 0);
    }

    /**
     * Order matters because later entries overwrite earlier ones: the first call sets all 65536
     * words to OP_ILLEGAL, and each following call claims its own range.
     */
    static
        {
        // everything not registered below decodes as illegal
        register_opcode(0x0000,       0x0000, OP_ILLEGAL);
        register_opcode(0x0000,     MASK_ALL, OP_HALT);
        register_opcode(0x0001,     MASK_ALL, OP_WAIT);
        register_opcode(0x0002,     MASK_ALL, OP_RTI);
        register_opcode(0x0003,     MASK_ALL, OP_BPT);
        register_opcode(0x0004,     MASK_ALL, OP_IOT);
        register_opcode(0x0005,     MASK_ALL, OP_RESET);
        register_opcode(0x0006,     MASK_ALL, OP_RTT);
        register_opcode(0x0040,     MASK_1OP, OP_JMP);
        register_opcode(0x0080,    MASK_1OPR, OP_RTS);
        register_opcode(0x00a0,   MASK_COND, OP_CCC);
        register_opcode(0x00b0,   MASK_COND, OP_SCC);
        register_opcode(0x00c0,     MASK_1OP, OP_SWAB);
        register_opcode(0x0100, MASK_BRANCH, OP_BR);
        register_opcode(0x0200, MASK_BRANCH, OP_BNE);
        register_opcode(0x0300, MASK_BRANCH, OP_BEQ);
        register_opcode(0x0400, MASK_BRANCH, OP_BGE);
        register_opcode(0x0500, MASK_BRANCH, OP_BLT);
        register_opcode(0x0600, MASK_BRANCH, OP_BGT);
        register_opcode(0x0700, MASK_BRANCH, OP_BLE);
        register_opcode(0x0800,   MASK_2OPR, OP_JSR);
        register_opcode(0x0a00,     MASK_1OP, OP_CLR);
        register_opcode(0x0a40,     MASK_1OP, OP_COM);
        register_opcode(0x0a80,     MASK_1OP, OP_INC);
        register_opcode(0x0ac0,     MASK_1OP, OP_DEC);
        register_opcode(0x0b00,     MASK_1OP, OP_NEG);
        register_opcode(0x0b40,     MASK_1OP, OP_ADC);
        register_opcode(0x0b80,     MASK_1OP, OP_SBC);
        register_opcode(0x0bc0,     MASK_1OP, OP_TST);
        register_opcode(0x0c00,     MASK_1OP, OP_ROR);
        register_opcode(0x0c40,     MASK_1OP, OP_ROL);
        register_opcode(0x0c80,     MASK_1OP, OP_ASR);
        register_opcode(0x0cc0,     MASK_1OP, OP_ASL);
        register_opcode(0x0d00,     MASK_1OP, OP_MARK);
        register_opcode(0x0dc0,     MASK_1OP, OP_SXT);
        register_opcode(0x1000,      MASK_2OP, OP_MOV);
        register_opcode(0x2000,      MASK_2OP, OP_CMP);
        register_opcode(0x3000,      MASK_2OP, OP_BIT);
        register_opcode(0x4000,      MASK_2OP, OP_BIC);
        register_opcode(0x5000,      MASK_2OP, OP_BIS);
        register_opcode(0x6000,      MASK_2OP, OP_ADD);
        register_opcode(0x7800,    MASK_2OPR, OP_XOR);
        register_opcode(0x7e00,    MASK_2OPR, OP_SOB);
        register_opcode(0x8000, MASK_BRANCH, OP_BPL);
        register_opcode(0x8100, MASK_BRANCH, OP_BMI);
        register_opcode(0x8200, MASK_BRANCH, OP_BHI);
        register_opcode(0x8300, MASK_BRANCH, OP_BLOS);
        register_opcode(0x8400, MASK_BRANCH, OP_BVC);
        register_opcode(0x8500, MASK_BRANCH, OP_BVS);
        register_opcode(0x8600, MASK_BRANCH, OP_BCC);
        register_opcode(0x8700, MASK_BRANCH, OP_BCS);
        register_opcode(0x8800, MASK_BRANCH, OP_EMT);
        register_opcode(0x8900, MASK_BRANCH, OP_TRAP);
        register_opcode(0x8a00,     MASK_1OP, OP_CLRB);
        register_opcode(0x8a40,     MASK_1OP, OP_COMB);
        register_opcode(0x8a80,     MASK_1OP, OP_INCB);
        register_opcode(0x8ac0,     MASK_1OP, OP_DECB);
        register_opcode(0x8b00,     MASK_1OP, OP_NEGB);
        register_opcode(0x8b40,     MASK_1OP, OP_ADCB);
        register_opcode(0x8b80,     MASK_1OP, OP_SBCB);
        register_opcode(0x8bc0,     MASK_1OP, OP_TSTB);
        register_opcode(0x8c00,     MASK_1OP, OP_RORB);
        register_opcode(0x8c40,     MASK_1OP, OP_ROLB);
        register_opcode(0x8c80,     MASK_1OP, OP_ASRB);
        register_opcode(0x8cc0,     MASK_1OP, OP_ASLB);
        register_opcode(0x8d00,     MASK_1OP, OP_MTPS);
        register_opcode(0x8dc0,     MASK_1OP, OP_MFPS);
        register_opcode(0x9000,      MASK_2OP, OP_MOVB);
        register_opcode(0xa000,      MASK_2OP, OP_CMPB);
        register_opcode(0xb000,      MASK_2OP, OP_BITB);
        register_opcode(0xc000,      MASK_2OP, OP_BICB);
        register_opcode(0xd000,      MASK_2OP, OP_BISB);
        register_opcode(0xe000,      MASK_2OP, OP_SUB);
        }
    }
