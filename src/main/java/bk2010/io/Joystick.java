package bk2010.io;

/**
 * Состояние сигналов джойстика, читаемое машиной
 * по адресу 0177714.
 */
public final class Joystick {
	/**
	 * Битовая маска сигналов в формате
	 * {@link JoystickMapper#getJoystickState()}.
	 */
	private int state = 0;

	/**
	 * Запоминает текущее состояние сигналов джойстика.
	 * 
	 * @param state битовая маска сигналов.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return битовая маска сигналов для регистра ввода.
	 */
	public int getIO() {
		return state;
	}
}
