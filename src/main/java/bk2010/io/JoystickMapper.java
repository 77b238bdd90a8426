package bk2010.io;

import java.awt.event.KeyEvent;

/**
 * Эмуляция сигналов джойстика от клавиш
 * цифровой клавиатуры.
 */
public final class JoystickMapper {
	/**
	 * Константы для используемых позиций сигналов
	 * от отдельных клавиш клавиатуры.
	 */
	private final static int JK_DOT=10,
							 JK_ENTER=11,
							 JK_PLUS=12,
							 
	/**
	 * Количество используемых сигналов. Каждый
	 * соответствует либо состоянию одной клавиши
	 * цифровой клавиатуры, либо являеется результатом
	 * логического OR нескольких таких состояний.
	 */
							 JK_COUNT=13;

	/**
	 * Массив состояний используемых сигналов от клавиш
	 * цифровой клавиатуры.
	 */
	private boolean keysDown[] = new boolean[JK_COUNT];

	/**
	 * Заносит известную информацию об нажатии клавиши
	 * в массив сигналов от клавиатуры.
	 * 
	 * @param evt экземпляр
	 *   {@link java.awt.event.KeyEvent KeyEvent},
	 *   содержащий описание данного нажатия на клавишу.
	 * @param isDown логическая переменная с состоянием нажатие,
	 *   {@code true} -- нажата, {@code  false} -- отпущена.
	 */
	public void translateKey(KeyEvent evt, boolean isDown) {
		// Only keys reported at the numpad location count. Main-row digits never reach the
		// joystick.
		if (evt.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD)
			return;

		int code = evt.getKeyCode();

		switch (code) {
			case KeyEvent.VK_NUMPAD0:
			case KeyEvent.VK_NUMPAD1:
			case KeyEvent.VK_NUMPAD2:
			case KeyEvent.VK_NUMPAD3:
			case KeyEvent.VK_NUMPAD4:
			case KeyEvent.VK_NUMPAD5:
			case KeyEvent.VK_NUMPAD6:
			case KeyEvent.VK_NUMPAD7:
			case KeyEvent.VK_NUMPAD8:
			case KeyEvent.VK_NUMPAD9:
				// VK_NUMPAD0..VK_NUMPAD9 are consecutive, so digits map to slots 0..9. JK_DOT and
				// the others start at 10 to stay clear of them.
				keysDown[code - KeyEvent.VK_NUMPAD0] = isDown;
				break;
			case KeyEvent.VK_DECIMAL:
			case KeyEvent.VK_SEPARATOR:
			// Depending on layout and Num Lock, the numpad dot may arrive as any of these codes.
			case KeyEvent.VK_DELETE:
				keysDown[JK_DOT] = isDown;
				break;
			case KeyEvent.VK_ENTER:
				keysDown[JK_ENTER] = isDown;
				break;
			case KeyEvent.VK_ADD:
			case KeyEvent.VK_PLUS:
				keysDown[JK_PLUS] = isDown;
				break;
		}
	}

	/**
	 * <p>Берёт информацию о состоянии используемых сигналов
	 * от клавиатуры и преобразует её в битовую маску сигналов
	 * джойстика.</p>
	 * 
	 * <p>Установленные биты соответствуют активным сигналам:</p>
	 * <ul>
	 *   <li>бит 0 -- <i>вверх</i> (7, 8, 9)</li>
	 *   <li>бит 1 -- <i>вниз</i> (1, 2, 3)</li>
	 *   <li>бит 2 -- <i>влево</i> (1, 4, 7)</li>
	 *   <li>бит 3 -- <i>вправо</i> (3, 6, 9)</li>
	 *   <li>бит 4 -- <i>кнопка 1</i> (0, +)</li>
	 *   <li>бит 5 -- <i>кнопка 2</i> (., Enter)</li>
	 * </ul>
	 * 
	 * @return битовая маска состояния сигналов джойстика.
	 */
	public int getJoystickState() {
		// Corner keys set two bits: 7 gives up and left (1|4 = 5). Key 5 sets nothing. Holding 8
		// and 2 together sets both up and down.
		int st = 0;
		if (keysDown[7] || keysDown[8] || keysDown[9]) st |= 1;
		if (keysDown[1] || keysDown[2] || keysDown[3]) st |= 2;
		if (keysDown[1] || keysDown[4] || keysDown[7]) st |= 4;
		if (keysDown[3] || keysDown[6] || keysDown[9]) st |= 8;
		if (keysDown[0] || keysDown[JK_PLUS]) st |= 16;
		if (keysDown[JK_DOT] || keysDown[JK_ENTER]) st |= 32;
		return st;
	}
}
