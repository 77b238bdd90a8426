/*
 * Three registers at 0177700, 0177702 and 0177704 that read as fixed values and ignore writes. The
 * device never interrupts and keeps no state.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusSlave;

public class SystemRegs implements QBusSlave {

    public short getBaseAddress() {
        return (short)0177700;
    }

    public int getNumWords() {
        return 3;
    }

    public boolean gotInterrupt() {
        return false;
    }

    public byte interruptVector() {
        return 0;
    }

    public void reset() {
        // nothing to reset
    }

    /**
     * Any address other than these three raises a read error.
     */
    public short readWord(short addr) throws QBusError {
        switch(addr) {
            case (short)0177700:
                return (short)0177740;
            case (short)0177702:
                return (short)0177777;
            case (short)0177704:
                return (short)0177440;
            default:
                throw new QBusError(addr, QBusError.READ);
        }
    }

    /**
     * Both write paths discard the data without checking the address, so these writes never fail.
     */
    public void writeByteAsWord(short addr, short data) throws QBusError {
        return;
    }

    public void writeWord(short addr, short data) throws QBusError{
        return;
    }
}
