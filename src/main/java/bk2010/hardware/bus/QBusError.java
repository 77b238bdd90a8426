/*
 * Checked throwable for a failed emulated bus access. It records the 16-bit address and a mask of
 * operation flags. The private no-address constructors all throw, so every instance is built
 * through a public constructor.
 */
package bk2010.hardware.bus;

public class QBusError extends Throwable {
    /**
     * The flags are single bits to be OR-ed, so WORD|WRITE gives 10.
     */
    public static final int READ = 1, WRITE = 2, BYTE = 4, WORD = 8;
    
    public final short address;
    public final int operation;
    
    public QBusError(short addr, int op, String message) {
        super(message);
        address = addr; operation = op;
    }
    
    public QBusError(short addr, int op) {
        address = addr; operation = op;
    }
    
    public String toString() {
        // Masking drops sign extension, so address (short)0177706 prints as 177706 and not as a
        // 32-bit octal value.
        return "QBusError at emulated address " + Integer.toOctalString(address & 0177777);
    }
    
    private QBusError() throws Exception {
        throw new IllegalArgumentException("QBusError was created without information on offending memory access");
    }
    
    private QBusError(String message) throws Exception {
        throw new IllegalArgumentException("QBusError was created without information on offending memory access, but with the message:" + message);
    }
    
    private QBusError(Throwable cause) throws Exception {
        throw new IllegalArgumentException("QBusError was created without information on offending memory access", cause);
    }
    
    private QBusError(String message, Throwable cause) throws Exception {
        throw new IllegalArgumentException("QBusError was created without information on offending memory access, but with the message:" + message, cause);
    }
}
