/*
 * Emulates a keyboard with a status register at 0177660 and a data register after it. punch
 * latches a key and sets DONE bit 0200, and reading data or taking the vector clears it. Status
 * bit 0100, the only writable bit, masks interrupts while set, as it is after reset.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusSlave;

public final class Keyboard implements QBusSlave{
    protected short keycode = 0;
    protected short status = 0100;
    protected boolean keyDown = false;
    
    public short getBaseAddress() {
        return (short)0177660;
    }
    
    public int getNumWords() {
        return 2;
    }
    
    public short readWord(short addr) throws QBusError {
        if (addr == (short)0177660) {
            return status;
        }
        
        // Reading the data register clears the DONE bit.
        status &= ~0200;
        // Only the low seven bits are returned, because bit 0200 of the key instead selects the
        // interrupt vector.
        return (short)(keycode & 0177);
    }
    
    public void writeByteAsWord(short addr, short data) throws QBusError {
        writeWord(addr, data);
    }
    
    public void writeWord(short addr, short data) throws QBusError {
        if (addr == (short)0177660) {
            status = (short)((status & ~0100) | (data & 0100));
            return;
        }
        
        // Any write other than to status, including to the data register, raises a bus error.
        throw new QBusError(addr, QBusError.WRITE, "Illegal attempt to write keyboard register");
    }
    
    public boolean gotInterrupt() {
        if ((status & 0300) == 0200) {
            return true;
        } else {
            return false;
        }
    }
    
    public byte interruptVector() {
        status &= ~0200;
        // (byte)0274 is -68, so the vector reads as 0274 only after masking with 0xFF.
        return (byte) (((keycode & 0200) != 0) ? 0274 : 060);
    }
    
    public void reset() {
        keycode = 0; status = 0100;
    }

    public void punch(byte key) {
        keycode = (short)(key & 0xFF); status |= 0200; keyDown = true;
    }

    public void setKeyDown(boolean isDown) {
        keyDown = isDown;
    }

    public boolean getKeyDown() {
        return keyDown;
    }
}
