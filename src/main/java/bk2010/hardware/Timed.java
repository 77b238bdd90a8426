/*
 * Supplies a running count of elapsed cycles to whatever measures time.
 */
package bk2010.hardware;

public interface Timed {
	long getCycles();
}
