package bk2010.io;

import java.awt.event.KeyEvent;

/**
 * <p>Класс для преобразования нажатий на клавиши клавиатуры РС
 * в коды клавиатуры эмулируемого компьютера. Помимо этого производит контроль
 * нажатия на специальные клавиши для эмулятора: Esc, Scroll Lock,
 * ctrl+F11 и alt+F12.</p>
 * 
 * <p>События эмулятора забираются вызовом {@link #pollEvents()},
 * нажатые клавиши -- вызовом {@link #pollKey()}.</p>
 */
public final class KeyMapper {
	/**
	 * Масска для использования в {@link #pollEvents()} для получения
	 * события нажатия <i>Esc</i>.
	 */
	public static final int EVT_STOP = 1;
	/**
	 * Масска для использования в {@link #pollEvents()} для получения
	 * события нажатия <i>Scroll Lock</i>, что в эмуляторе означает
	 * переключение видеорежима.
	 */
	public static final int EVT_VIDEOMODE = 2;
	/**
	 * Масска для использования в {@link #pollEvents()} для получения
	 * события нажатия <i>ctrl+F11</i>, что в эмуляторе означает сброс
	 * виртуального компьютера. 
	 */
	public static final int EVT_RESET = 4;
	/**
	 * Масска для использования в {@link #pollEvents()} для получения
	 * события нажатия <i>alt+F12</i>, что в эмуляторе включает либо
	 * отключает трассировку.
	 */
	public static final int EVT_TRACETOGGLE = 8;

	// очерёдности событий и нажатых клавиш
	private int nextEvent = 0;
	/**
	 * nextKey is -1 when no key is held. pressedKey marks a press not yet returned by pollKey.
	 */
	private int nextKey = -1;
	private int lastKey = -1;
	private boolean pressedKey = false;
	
	/**
	 * May be null. Then no joystick events are passed on.
	 */
	private JoystickMapper joyMapper = null;
	
	public KeyMapper(JoystickMapper joyMapper) {
		this.joyMapper = joyMapper;
	}

	/**
	 * Производит преобразование универсального кода
	 * клавиши PC-клавиатуры в код для данного виртуального
	 * компьютера.
	 * 
	 * @param evt описание события нажатия на клавишу
	 * до ее перевода в код для виртуальной клавиатуры.
	 * 
	 * @return код нажатой клавиши для виртуального компьютера
	 * или -1, если клавиша не переводится.
	 */
	public int translateKey(KeyEvent evt) {
		int key = evt.getKeyCode();

		boolean isAlpha=false, isSymbol=false;

		// VK_A..VK_Z and VK_0..VK_9 equal their ASCII codes, so they are used as they are.
		if (key >= 'A' && key <= 'Z')
			isAlpha = true;
		else if (key >= '0' && key <= '9') {
			isSymbol = true;
		} else switch (key) {
		case KeyEvent.VK_BACK_SPACE: key = 24; break; // ctrl+x
		case KeyEvent.VK_TAB: key = 9; break; // ctrl+i
		case KeyEvent.VK_ENTER: key = 10; break; // ctrl+j
		case KeyEvent.VK_ESCAPE: nextEvent |= EVT_STOP; return -1;
		case KeyEvent.VK_SPACE: key = 32; break; // пробел
		case KeyEvent.VK_LEFT: key = 8; break; // ctrl+h
		case KeyEvent.VK_UP: key = 26; break; // ctrl+z
		case KeyEvent.VK_RIGHT: key = 25; break; // ctrl+y
		case KeyEvent.VK_DOWN: key = 27; break; // ctrl+[
		case KeyEvent.VK_COMMA: key = ','; isSymbol = true; break;
		case KeyEvent.VK_MINUS: key = '-'; isSymbol = true; break;
		case KeyEvent.VK_PERIOD: key = '.'; isSymbol = true; break;
		case KeyEvent.VK_SLASH: key = '/'; isSymbol = true; break;
		// Shift flips bit 4 of symbols: 58 ':' becomes 42 '*', 59 ';' becomes 43 '+', '1' (49)
		// becomes '!' (33), ',' (44) becomes '<' (60).
		case KeyEvent.VK_SEMICOLON: key = 58; isSymbol = true; break;
		case KeyEvent.VK_EQUALS: key = 59; isSymbol = true; break;
		// Treated like letters: Ctrl gives 91 & 31 = 27, Shift gives 91 ^ 32 = 123 '{'.
		case KeyEvent.VK_OPEN_BRACKET: key = 91; isAlpha = true; break;
		case KeyEvent.VK_BACK_SLASH: key = 92; isAlpha = true; break;
		case KeyEvent.VK_CLOSE_BRACKET: key = 93; isAlpha = true; break;

		// функциональные клавиши дают готовые коды без модификаторов
		case KeyEvent.VK_F1: return 0x81;
		// Function keys return before the modifier step, so Ctrl, Shift and Alt never change these
		// codes.
		case KeyEvent.VK_F2: return 3;
		case KeyEvent.VK_F3: return 0x99;
		case KeyEvent.VK_F4: return 0x16;
		case KeyEvent.VK_F5: return 0x17;
		case KeyEvent.VK_F6: return 0x82;
		case KeyEvent.VK_F7: return 0x84;
		case KeyEvent.VK_F8: return 144;
		case KeyEvent.VK_F9: return 12;
		case KeyEvent.VK_F10: return 19;

		// F11 without Ctrl and F12 without Alt yield nothing at all.
		case KeyEvent.VK_F11:
			if (evt.isControlDown())
				nextEvent |= EVT_RESET;
			return -1;

		case KeyEvent.VK_F12:
			if (evt.isAltDown())
				nextEvent |= EVT_TRACETOGGLE;
			return -1;

		case KeyEvent.VK_SCROLL_LOCK: nextEvent |= EVT_VIDEOMODE; return -1;

		case KeyEvent.VK_BACK_QUOTE: key = 94; isAlpha = true; break;
		case KeyEvent.VK_QUOTE: key = 95; isAlpha = true; break;

		case KeyEvent.VK_WINDOWS:
			if (evt.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) key = 14; // левая клавиша Windows
			else if (evt.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) key = 15; // правая клавиша Windows
			break;

		case KeyEvent.VK_CONTEXT_MENU: key = 64; isAlpha = true; break;

		default:
			return -1;
		}

		if (isAlpha) {
			// Ctrl wins over Shift. Unshifted letters stay upper case (65 'A'), Shift gives 97
			// 'a', Ctrl gives 1.
			if (evt.isControlDown()) key &= 31;
			else if (evt.isShiftDown()) key ^= 32;
		} else if (isSymbol) {
			if (evt.isShiftDown()) key ^= 16;
		}

		// Alt sets bit 7 on every code that reaches this point.
		if (evt.isAltDown())
			key |= 128;

		return key;
	}

	/**
	 * Обрабатывает событие нажатия на клавишу и запоминает
	 * код нажатой клавиши для виртуальной клавиатуры,
	 * а также передаёт событие эмулированному джойстику.
	 * 
	 * @param evt описание события нажатия на клавишу
	 * 
	 * @see #keyRelease(KeyEvent)
	 */
	public void keyHit(KeyEvent evt) {
		int key = translateKey(evt);
		if (key >= 0) {
			nextKey = key;
			// The raw VK code is stored because keyRelease matches by VK code, not by the
			// translated one.
			lastKey = evt.getKeyCode();
			pressedKey = true;
		}
		// The joystick sees every event, translated or not.
		if (joyMapper != null) joyMapper.translateKey(evt, true);
		evt.consume();
	}
	
	/**
	 * Обрабатывает событие отпускания клавиши:
	 * сбрасывает удерживаемую клавишу, если отпущена именно она,
	 * и передаёт событие эмулированному джойстику.
	 * 
	 * @param evt экземпляр {@link java.awt.event.KeyEvent KeyEvent},
	 *   содержащий описание отпускания клавиши
	 * 
	 * @see #keyHit(KeyEvent)
	 */
	public void keyRelease(KeyEvent evt) {
		int key = evt.getKeyCode();
		// Only releasing the most recently pressed key clears the hold. Releasing an earlier key
		// leaves it.
		if (key >= 0 && key == lastKey) {
			nextKey = -1;
			lastKey = -1;
			pressedKey = false;
		}
		if (joyMapper != null) joyMapper.translateKey(evt, false);
		evt.consume();
	}

	/**
	 * Получить код последней нажатой клавиши, если он ещё
	 * не был прочитан.
	 * 
	 * @return код нажатой клавиши либо -1, если новой клавиши
	 * не было нажато с момента последнего вызова этого метода.
	 */
	public int pollKey() {
		// Each press is returned once. pollKeyHold stays true until the release.
		if (!pressedKey)
			return -1;
		else {
			pressedKey = false;
			return nextKey;
		}
	}

	/**
	 * Возвращает, удерживается ли сейчас нажатая клавиша.
	 * 
	 * @return состояние клавиши
	 */
	public boolean pollKeyHold() {
		return (nextKey != -1);
	}

	/**
	 * Получить описание доступных событий от последней
	 * проверки и сбросить все события.
	 * 
	 * @return битовая маска с событиями
	 */
	public int pollEvents() {
		int tmp = nextEvent;
		nextEvent = 0;
		return tmp;
	}
}
