package bk2010.hardware.bus;

/*
 * Interface that must be implemented by any QBUS slave.
 * All QBUS slaves are required to provide word access (i.e. 16-bit) to their memory,
 * and memory slaves additionally may respond to byte requests (i.e. reading or writing odd-numbered addresses).
 * If a slave doesn't support byte access, it must trap odd addresses into BUS_error.
 * Non-implemented bytes must be ignored, and 0xFF must be written instead of non-implemented bits
 * of partially implemented registers.
 */

public interface QBusSlave {
    public short getBaseAddress();       // lowest bit must be 0, i.e. address must be word-aligned
    public int getNumWords();            // May be not aligned, e.g. 5 words long slave is OK
    public boolean gotInterrupt();       // Always return false if device doesn't interrupt
    public byte interruptVector();       // Ignored if gotInterrupt() always returns false
    public void reset();                 // Device reset
    
    /**
     * The shown slaves compare addr with absolute bus addresses, so addr is the full address and
     * not an offset from the base. A QBusError signals a bus trap to the caller.
     */
    public short readWord(short addr) throws QBusError;
    public void writeWord(short addr, short data) throws QBusError;
    
    /*
     * Byte write, passed as a word: the written byte is in the low byte for even
     * addresses and in the high byte for odd addresses, the other byte is filled with 0xFF.
     */
    public void writeByteAsWord(short addr, short data) throws QBusError;
}
