/*
 * Swing panel that shows the emulator's 512x256 indexed image scaled into a fixed 1024x768 area
 * and forwards key presses and releases to the KeyMapper. Emulator hands it the image through
 * setDisplay and repaints after filling it; until then a red cross is drawn.
 */
package bk2010.gui;

import bk2010.io.KeyMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class bk0010DisplayPanel extends JPanel {
	BufferedImage display;
	private KeyMapper keyMapper;
	private static IndexColorModel rgb332model;

	public bk0010DisplayPanel(KeyMapper keyMapper) {
		super();
		this.keyMapper = keyMapper;
		Dimension sz = new Dimension(1024, 768);
		setMaximumSize(sz);
		setMinimumSize(sz);
		setPreferredSize(sz);
		setFocusable(true);
		// Disabling focus traversal keys lets Tab reach the key listener instead of moving focus.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keyMapper.keyHit(e);
			}

			public void keyReleased(KeyEvent e) {
				keyMapper.keyRelease(e);
			}
		});
	}

	/**
	 * Builds the 256-entry palette once and caches it. Bits 7-5 of the index give red, bits 4-2
	 * give green and bits 1-0 give blue, and each is widened to 8 bits by repeating its bits. For
	 * example, blue value 1 becomes 0x40, then 0x50, then 0x55.
	 */
	public static IndexColorModel getRGB332Model() {
		if (rgb332model == null) {
			byte[] r, g, b;
			r = new byte[256];
			g = new byte[256];
			b = new byte[256];
			for (int i = 0; i < 256; ++i) { // pick a customized palette
				int tmp;
				tmp = i & 0xe0; // RRR
				tmp |= tmp >> 3;
				tmp |= tmp >> 6;
				r[i] = (byte) tmp;
				tmp = (i << 3) & 0xe0; // GGG
				tmp |= tmp >> 3;
				tmp |= tmp >> 6;
				g[i] = (byte) tmp;
				tmp = (i << 6) & 0xc0; // BB
				tmp |= tmp >> 2;
				tmp |= tmp >> 4;
				b[i] = (byte) tmp;
			}
			rgb332model = new IndexColorModel(8, 256, r, g, b);
		}
		return rgb332model;
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (display == null) {
			super.paintComponent(g);
			g2.setColor(Color.RED);
			Line2D line2d = new Line2D.Double(0, 0, 1023, 767);
			g2.draw(line2d);
			line2d = new Line2D.Double(1023, 0, 0, 767);
			g2.draw(line2d);
			return;
		}
		// Drawing into 1024x768 doubles the width and triples the height.
		g2.drawImage(display, 0, 0, 1024, 768, null);
		getToolkit().sync();
	}

	public void setDisplay(BufferedImage disp) {
		display = disp;
	}

	public static class TestFrame extends JFrame {
		public TestFrame(bk0010DisplayPanel panel) {
			add(panel);
			pack();
			setResizable(false);
		}
	}
}
