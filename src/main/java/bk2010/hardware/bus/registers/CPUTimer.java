package bk2010.hardware.bus.registers;

import bk2010.hardware.Timed;
import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.QBusSlave;

/**
 * Timer with start (0177706), counter (0177710) and config (0177712) registers. The count advances
 * only when a register is accessed, from the cycle count of the time source, so setTimeSource must
 * be called before the first access.
 */
public final class CPUTimer implements QBusSlave{
private static final int TMR_STOP = 1, TMR_WRAPAROUND = 2, TMR_EXPIRECHECK = 4, TMR_SINGLEPASS = 8,
                         TMR_RUN = 16, TMR_DIV16 = 32, TMR_DIV4 = 64, TMR_EXPIRED = 128;
    
    /**
     * Bits above the low byte of config always read as ones.
     */
    private short start = 4608, count = (short) 0177777, config = (short)0177400;
    private long cycles;
    private long period;
    private Timed timeSource;
    
    {
        // One tick lasts 128 CPU cycles unless a divider is set.
        cycles = 0; period = 128;
    }
    
    public short getBaseAddress() {
        return (short)0177706;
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
        start = 4608; count = (short)0177777; config = (short)0177400; period = 128;
    }
    
    private void setConfig(short data) {
        // The tick is 128 cycles, times 4 with DIV4 and times 16 with DIV16: 8192 cycles when both
        // are set. Any config write reloads the counter from start.
        int tmp = 128;
        if ((data & TMR_DIV4) != 0) tmp *= 4; 
        if ((data & TMR_DIV16) != 0) tmp *= 16;
        period = tmp;
        count = start;
        config = (short)(data | 0177400);
    }
        
    private void updateTimer() {
        long now = timeSource.getCycles();
        
        // No need to update counter now
        if (now - cycles < period) return;
        
        // Only whole ticks are consumed. Leftover cycles stay pending, so partial ticks are not
        // lost. For example, with cycles=0, period=128 and now=300, two ticks pass and cycles
        // becomes 256.
        long periods = (now - cycles) / period;
        cycles += periods * period;
        
        // Stopped timer. Just get start instead of counting.
        if ((config & TMR_STOP) != 0) {
            count = start; return;
        }

        // Timer is not running and not stopped, it's in idle mode!
        if ((config & TMR_RUN) == 0) {
             return;
        }
        
        // If timer expired at least once, set "expired" flag if we have it enabled.
        if (periods >= (count & 0xFFFF)) {
            if ((config & TMR_EXPIRECHECK) != 0) config |= TMR_EXPIRED;

            // Wraparound disabled: reload from start
            if ((config & TMR_WRAPAROUND) == 0) {
                if ((config & TMR_SINGLEPASS) != 0) {
                    // Single pass mode - disable run bit
                    config &= ~TMR_RUN;
                    count = start; return;
                }
                
                // A zero start value can't be used as the modulo, so just keep counting down.
                if (start == 0) count -= periods;
                else count = (short) (start - (periods - (count & 0xFFFF)) % (start & 0xFFFF));
                return;
            }
        }
        
        // Otherwise keep counting down.
        count -= periods;
    }
    
    public short readWord(short addr) throws QBusError {
        // The counter is brought up to date before any register is returned.
        updateTimer();
        switch (addr) {
            case (short)0177706: return start;
            case (short)0177710: return count;
            case (short)0177712: return config;
        }

        throw new QBusError(addr, QBusError.READ);
    }
    
//  Byte writes leave the registers intact.
    public void writeByteAsWord(short addr, short data) throws QBusError {
        // Time still advances, so later reads see the right count.
        updateTimer();
    }
    
    public void writeWord(short addr, short data) throws QBusError {
        updateTimer();
        
        switch(addr) {
        case (short)0177706: start = data; return;
        // The counter is read-only, and word writes to it are dropped.
        case (short)0177710: return;
        case (short)0177712: setConfig(data); return;
        }
        
        throw new QBusError(addr, QBusError.WRITE);
    }
    
    public void setTimeSource(Timed source) {
        this.timeSource = source;
    }
}
