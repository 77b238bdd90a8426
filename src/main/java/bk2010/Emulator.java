/*
 * Builds the window, the BK0010 machine with its serial-port device, the CPU and optional sound,
 * then runs the emulation loop until the thread is interrupted. Each pass of the loop is one 20 ms
 * frame of 60000 CPU cycles. In each pass it reads the clock, either redraws or skips the frame,
 * sleeps off any spare time, runs the CPU, pushes sound, and feeds keyboard, event and joystick
 * input into the machine. The clock is the audio stream's when sound started and the system clock
 * otherwise.
 */
package bk2010;

import bk2010.gui.bk0010DisplayPanel;
import bk2010.hardware.BaseBK0010;
import bk2010.hardware.bus.QBusError;
import bk2010.hardware.bus.registers.FocalIRPS;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.sound.NoSoundException;
import bk2010.sound.SoundRenderer;
import bk2010.sound.StreamOutput;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class Emulator {
	final static long cyclesPerFrame = 60000;
	final static int maxSkippedFrames = 4;
	static boolean isSilent = true;

	public static void main(String[] args) throws IOException, QBusError {
		JoystickMapper joyMapper = new JoystickMapper();
		KeyMapper keyMapper = new KeyMapper(joyMapper);
		bk0010DisplayPanel panel = new bk0010DisplayPanel(keyMapper);
		JFrame jframe = new bk0010DisplayPanel.TestFrame(panel);
		jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Dimension winsize = jframe.getSize();
		Dimension scrsize = jframe.getToolkit().getScreenSize();
		jframe.setLocation((scrsize.width - winsize.width) / 2, (scrsize.height - winsize.height) / 2);
		jframe.setTitle("BK0010 + BASIC");
		jframe.setIconImage(ImageIO.read(Emulator.class.getResource("/resources/icon_filled.bmp")));
		jframe.setVisible(true);

		BaseBK0010 machine = new BaseBK0010();		
		FocalIRPS irps = new FocalIRPS();
		machine.attach(irps);
		K1801VM1 cpu = new K1801VM1(machine);
		machine.timer.setTimeSource(cpu);
		// so and sr stay null if audio setup throws. isSilent then stays true, so every later
		// clock read uses System.currentTimeMillis instead of so.
		StreamOutput so = null;
		SoundRenderer sr = null;
		try {
			sr = new SoundRenderer(so = new StreamOutput(), cpu, 62.5f);
			machine.setSoundRenderer(sr);
			isSilent = false;
		} catch (NoSoundException e) {
			System.out.println("Cannot initialize audio");
		}

		
		// The image is 512x256 with an indexed RGB332 palette. frameBuffer holds one byte per
		// pixel, 512*256 = 131072 bytes, which copyFramebuffer fills.
		BufferedImage display = new BufferedImage(512, 256, BufferedImage.TYPE_BYTE_INDEXED, bk0010DisplayPanel.getRGB332Model());
		panel.setDisplay(display);
		byte[] frameBuffer = new byte[131072];

		cpu.reset();
		long cycles = 0;
		int skippedFrames = 0;
		long expectedTime = isSilent ? System.currentTimeMillis() : so.timeMillis() - 100;
		long currentTime;
		long slackTime;
		int frame = 0;
		int key;

		while (!Thread.interrupted()) {
			currentTime = isSilent ? System.currentTimeMillis() : so.timeMillis();
			// A frame is skipped when it is more than 30 ms late. skippedFrames can reach 5 before
			// the test fails, so at most five frames in a row are skipped and the sixth is drawn.
			if ((slackTime = expectedTime - currentTime) < -30 && skippedFrames <= maxSkippedFrames) {
				++skippedFrames;
				System.out.append('.');
			} else {
				skippedFrames = 0;
				machine.copyFramebuffer(frameBuffer);
				display.getRaster().setDataElements(0, 0, 512, 256, frameBuffer);
				currentTime = isSilent ? System.currentTimeMillis() : so.timeMillis();
				slackTime = expectedTime - currentTime;
			}
			// if we're too far behind -- just catch up
			if (slackTime < -100) {
				// Subtracting the negative slack sets expectedTime to the current time, which
				// drops the backlog instead of racing to catch up.
				expectedTime -= slackTime;
				System.out.printf("\nStalled for %d us", -slackTime);
			} else if (slackTime > 20)
				try {
					Thread.sleep(slackTime);
				} catch (InterruptedException e) {
					break;
				}
			if (skippedFrames == 0)
				panel.paintImmediately(0, 0, 1024, 768);
			// cycles is a cumulative target, so any overshoot carries into the next frame. For
			// example, if the count reaches 60012 here, the next frame runs until more than 120000
			// cycles are counted.
			while (cpu.getCycles() - cycles <= cyclesPerFrame) {
				cpu.exec_insn();
			}
			if (sr != null)
				sr.push();
			cycles += cyclesPerFrame;
			expectedTime += 20;

			// A newly pressed key is delivered as a keystroke. Otherwise only the held-key state
			// is updated, so a frame never does both.
			key = keyMapper.pollKey();
			if (key > -1)
				machine.keyboard.punch((byte) key);
			else
				machine.keyboard.setKeyDown(keyMapper.pollKeyHold());
			// event bits: 1 - NMI, 2 - change video mode, 4 - CPU reset, 8 - toggle tracing
			key = keyMapper.pollEvents();
			if ((key & KeyMapper.EVT_STOP) != 0)
				cpu.nmi();
			if ((key & KeyMapper.EVT_VIDEOMODE) != 0)
				machine.cycleVideomodes();
			if ((key & KeyMapper.EVT_RESET) != 0)
				cpu.reset();
			if ((key & KeyMapper.EVT_TRACETOGGLE) != 0)
				cpu.trace = !cpu.trace;
			machine.joystick.setState(joyMapper.getJoystickState());
			// A character the machine sent to the serial port.
			if ((key = irps.pollTx()) > -1)
				System.out.print((char) key);
			++frame;
		}
	}
}
