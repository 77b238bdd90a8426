/*
 * Base for bus devices where every access fails by default. The three access methods throw
 * QBusError until a subclass overrides them, and the final byte helpers are built on readWord and
 * writeByteAsWord.
 */
package bk2010.hardware.bus;

public abstract class QBusProxy implements QBusSlave {
    public short readWord(short addr) throws QBusError {
        throw new QBusError(addr, QBusError.READ, "Attempted to read an unoccupied memory location");
    }
    
    public void writeWord(short addr, short data) throws QBusError {
        throw new QBusError(addr, QBusError.WORD|QBusError.WRITE, "Attempted to write an unoccupied memory location");
    }
    
    public void writeByteAsWord(short addr, short data) throws QBusError {
        throw new QBusError(addr, QBusError.BYTE|QBusError.WRITE, "Attempted to write an unoccupied memory location");
    }
    
    public final byte readByte(short addr) throws QBusError {
        // An odd address takes the high byte, so word 0x1234 gives 0x34 when even and 0x12 when
        // odd.
        return (byte) ((addr & 1) == 0 ? readWord(addr) : readWord(addr) >> 8);
    }
    
    public final short readByteAsWord(short addr) throws QBusError {
        return readWord(addr);
    }
    
    public final void writeByte(short addr, byte data) throws QBusError {
        // The other byte is padded with 0xFF, so byte 0x12 at an odd address becomes 0x12FF.
        writeByteAsWord(addr, (short) ((addr & 1) == 0 ? (data | 0xff00) : (data << 8 | 0xff)));
    }
}
