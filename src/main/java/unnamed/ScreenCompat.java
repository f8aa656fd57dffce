/*
 * Base canvas for full-screen message screens. It paints the display's background colour, an
 * optional image centered on the screen and an optional text below it in the foreground colour,
 * taking colours and spacing from DisplayStyle's theme for the display. setText and setImage store
 * their value and repaint, and setCommandListener registers the listener while also keeping it for
 * subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the splash and wait screens: a canvas showing an image and a text in the colours of
 * the display.
 */
public abstract class ScreenCompat extends Canvas {
	protected Display display;
	protected CommandListener commandListener;
	private String text;
	private Image image;

	/**
	 * A null display is refused here because paint and close both depend on it.
	 */
	public ScreenCompat(Display display) throws IllegalArgumentException {
		if (display == null) {
			throw new IllegalArgumentException("Display parameter cannot be null");
		}
		this.display = display;
	}

	public void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		commandListener = l;
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	protected void paint(Graphics g) {
		ThemeBase theme = DisplayStyle.getInstance(display);
		int w = getWidth();
		int h = getHeight();
		g.setColor(theme.colorOf(Display.COLOR_BACKGROUND));
		g.fillRect(0, 0, w, h);
		// Text starts at the vertical middle, or, when an image is shown, half the image height
		// plus half the theme spacing below it.
		int y = h / 2;
		if (image != null) {
			g.drawImage(image, w / 2, y, Graphics.HCENTER | Graphics.VCENTER);
			y += image.getHeight() / 2 + theme.getSpacing() / 2;
		}
		if (text != null) {
			g.setColor(theme.colorOf(Display.COLOR_FOREGROUND));
			g.setFont(Font.getDefaultFont());
			g.drawString(text, w / 2, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Leaves the screen.
	 */
	protected void close() {
		display.setCurrent(null);
	}

	/**
	 * With no alert, next is shown at once; otherwise the alert comes first and next follows once
	 * it is dismissed.
	 */
	public static void showAlert(Display display, Alert alert, Displayable next) {
		if (alert == null) {
			display.setCurrent(next);
		} else {
			display.setCurrent(alert, next);
		}
	}
}
