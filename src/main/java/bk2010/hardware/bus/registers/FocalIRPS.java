/*
 * Emulates a four-register serial interface. In each status register, bit 0200 is the ready flag
 * and bit 0100 is the interrupt enable, and an interrupt is pending when both are set. Writing
 * txData clears transmit ready, and pollTx hands that byte out and sets ready again.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusSlave;

public final class FocalIRPS implements QBusSlave{
    private static final short IRPSBase = (short)0177560;
    private static final short IRPSRxStatus = (short)0177560;
    private static final short IRPSRxData = (short)0177562;
    private static final short IRPSTxStatus = (short)0177564;
    private static final short IRPSTxData = (short)0177566;
    private static final short IRPSvector = 0060;

    /**
     * Transmit starts with ready set, which pollTx reads as no byte pending.
     */
    protected short txStatus = 0200;
    protected short txData = 0;
    protected short rxStatus = 0;
    protected short rxData = 0;
    
    public short getBaseAddress() {
        return IRPSBase;
    }

    public int getNumWords() {
        return 4;
    }
    
    public boolean gotInterrupt() {
        return ((txStatus & 0300) == 0300) || ((rxStatus & 0300) == 0300); 
    }
    
    public byte interruptVector() {
        // The receive vector 060 is returned while receive ready is set, and the transmit vector
        // 064 otherwise.
        return (byte) (((rxStatus & 0200) != 0) ? IRPSvector : IRPSvector + 4);
    }
    
    public void reset() {
        txStatus = 0200; txData = 0; rxStatus = 0; rxData = 0;
    }
    
    public short readWord(short addr) throws QBusError {
        switch(addr & ~1) {
        case IRPSRxStatus:
            return rxStatus;
        case IRPSRxData:
            // Reading the data clears bits 0200, 0100 and 010 of the receive status.
            rxStatus = (short) (rxStatus & ~0310);
            return rxData;
        case IRPSTxStatus:
            return txStatus;
        case IRPSTxData:
            return txData;
        }
        
        throw new IllegalArgumentException("Impossible IRPS address");
    }        
    
    public void writeByteAsWord(short addr, short data) throws QBusError {
        // Odd-address writes are dropped, and writeWord delegates here, so word writes follow the
        // same rules.
        if ((addr & 1) != 0) return;
        switch(addr & ~1) {
        case IRPSRxStatus:
            // Only bit 0100 of either status register can be written.
            rxStatus = (short)((rxStatus & ~0100) | (data & 0100));
            return;
        case IRPSRxData:
            return;
        case IRPSTxStatus:
            txStatus = (short)((txStatus & ~0100) | (data & 0100));
            return;
        case IRPSTxData:
            txData = (short) (data & 0377);
            txStatus = (short) (txStatus & ~0310);
            return;
        }
        
        throw new IllegalArgumentException("Impossible IRPS address");
    }
    
    public void writeWord(short addr, short data) throws QBusError {
        writeByteAsWord(addr, data);        
    }
    
    public int pollTx() {
        // Returns -1 while ready is set, meaning nothing has been written since the last poll;
        // otherwise it returns 0-255.
        if ((txStatus & 0200) != 0) return -1;
        txStatus |= 0200;
        return txData & 0377;
    }
}
