package bk2010.sound;

/**
 * Нет доступной звуковой линии: эмулятор работает без звука.
 */
public final class NoSoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
