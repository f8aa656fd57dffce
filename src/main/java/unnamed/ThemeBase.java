package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The look of a screen: colours, background, spacing.
 */
public abstract class ThemeBase {
	/**
	 * Keys are Display.COLOR_ constants, as ScreenCompat passes them.
	 */
	public abstract int colorOf(int key);

	public abstract Image getBackgroundImage();

	public abstract boolean isVisible();

	public abstract int getSpacing();

	public abstract boolean isAnimated();
}
