/*
 * Checks how KeyMapper turns PC key events into BK codes, emulator events and joystick bits held
 * in a JoystickMapper. translateKey returns a code or -1, and some key combinations also set event
 * bits that pollEvents returns and clears. keyHit and keyRelease keep the latest key for pollKey
 * and the held state for pollKeyHold. Events are built with JobsTest.key at a standard or numpad
 * location.
 */
package bk2010;

import static java.awt.event.KeyEvent.ALT_DOWN_MASK;
import static java.awt.event.KeyEvent.CTRL_DOWN_MASK;
import static java.awt.event.KeyEvent.KEY_LOCATION_NUMPAD;
import static java.awt.event.KeyEvent.KEY_LOCATION_STANDARD;
import static java.awt.event.KeyEvent.KEY_PRESSED;
import static java.awt.event.KeyEvent.KEY_RELEASED;
import static java.awt.event.KeyEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * KeyMapper and JoystickMapper: PC keys to BK codes, emulator events and joystick bits.
 */
class InputTest {
	/**
	 * The same JoystickMapper is passed to the KeyMapper, so numpad presses made through keys show
	 * up in joystick's state.
	 */
	final JoystickMapper joystick = new JoystickMapper();
	final KeyMapper keys = new KeyMapper(joystick);

	/**
	 * Always uses the standard location, so numpad presses are built with the explicit location
	 * further down.
	 */
	int code(int vk, int modifiers) {
		return keys.translateKey(JobsTest.key(KEY_PRESSED, vk, modifiers, KEY_LOCATION_STANDARD));
	}

	@Test
	void modifiersChangeLettersAndSymbols() {
		// A plain letter gives upper case and Shift gives lower case; Ctrl gives the control code
		// (A gives 1) and Alt adds 0200 ('A' | 0200 = 0301).
		assertEquals('A', code(KeyEvent.VK_A, 0));
		assertEquals('a', code(KeyEvent.VK_A, SHIFT_DOWN_MASK));
		assertEquals(1, code(KeyEvent.VK_A, CTRL_DOWN_MASK | SHIFT_DOWN_MASK));
		assertEquals(0301, code(KeyEvent.VK_A, ALT_DOWN_MASK));
		assertEquals('!', code(KeyEvent.VK_1, SHIFT_DOWN_MASK));
		// Ctrl does not change a digit, while Shift maps keys to their symbols, such as 1 to '!'
		// and semicolon to '*'.
		assertEquals('1', code(KeyEvent.VK_1, CTRL_DOWN_MASK));
		assertEquals('*', code(KeyEvent.VK_SEMICOLON, SHIFT_DOWN_MASK));
		assertEquals(27, code(KeyEvent.VK_OPEN_BRACKET, CTRL_DOWN_MASK));
		assertEquals(10, code(KeyEvent.VK_ENTER, 0));
		assertEquals(24, code(KeyEvent.VK_BACK_SPACE, 0));
		assertEquals(26, code(KeyEvent.VK_UP, 0));
		// A key with no BK code gives -1.
		assertEquals(-1, code(KeyEvent.VK_F13, 0));
	}

	@Test
	void functionKeysIgnoreModifiers() {
		// F1 to F10 have fixed codes whatever the modifiers: F1 is 0201 even with Shift and Alt
		// held.
		assertEquals(0201, code(KeyEvent.VK_F1, SHIFT_DOWN_MASK | ALT_DOWN_MASK));
		assertEquals(3, code(KeyEvent.VK_F2, CTRL_DOWN_MASK));
		assertEquals(19, code(KeyEvent.VK_F10, 0));
	}

	@Test
	void emulatorEventsNeedTheirModifiers() {
		// F11 and F12 without their own modifier give -1 and queue no event.
		assertEquals(-1, code(KeyEvent.VK_F11, 0));
		assertEquals(-1, code(KeyEvent.VK_F12, CTRL_DOWN_MASK));
		assertEquals(0, keys.pollEvents());
		// Escape, Scroll Lock, Ctrl+F11 and Alt+F12 each set one event bit, 017 in all, and a
		// second poll finds them cleared.
		code(KeyEvent.VK_ESCAPE, 0);
		code(KeyEvent.VK_SCROLL_LOCK, 0);
		code(KeyEvent.VK_F11, CTRL_DOWN_MASK);
		code(KeyEvent.VK_F12, ALT_DOWN_MASK);
		assertEquals(017, keys.pollEvents());
		assertEquals(0, keys.pollEvents());
	}

	@Test
	void keyIsPolledOnceAndHeldUntilItsRelease() {
		// Only the latest hit is kept, B replacing A, and pollKey hands it out once.
		keys.keyHit(JobsTest.press(KeyEvent.VK_A, 0));
		keys.keyHit(JobsTest.press(KeyEvent.VK_B, 0));
		assertEquals('B', keys.pollKey());
		assertEquals(-1, keys.pollKey());
		// pollKeyHold stays true while any pressed key is still down, so it drops only after B is
		// released as well.
		keys.keyRelease(JobsTest.key(KEY_RELEASED, KeyEvent.VK_A, 0, KEY_LOCATION_STANDARD));
		assertTrue(keys.pollKeyHold());
		keys.keyRelease(JobsTest.key(KEY_RELEASED, KeyEvent.VK_B, 0, KEY_LOCATION_STANDARD));
		assertFalse(keys.pollKeyHold());
	}

	@Test
	void numpadKeysBecomeJoystickBits() {
		// NUMPAD7 gives 1 | 4, as its release clears both, and NUMPAD0 and DECIMAL give 16 and 32;
		// the top-row 3 sets no bit.
		int[] numpad = { KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD0, KeyEvent.VK_DECIMAL };
		for (int vk : numpad)
			keys.keyHit(JobsTest.key(KEY_PRESSED, vk, 0, KEY_LOCATION_NUMPAD));
		keys.keyHit(JobsTest.press(KeyEvent.VK_3, 0)); // not on the numpad
		assertEquals(1 | 4 | 16 | 32, joystick.getJoystickState());
		keys.keyRelease(JobsTest.key(KEY_RELEASED, KeyEvent.VK_NUMPAD7, 0, KEY_LOCATION_NUMPAD));
		assertEquals(16 | 32, joystick.getJoystickState());
	}
}
