package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Theme that takes its colors from the display.
 */
public final class DisplayStyle extends ThemeBase
{
    /** Instances, one per display. */
    private static Hashtable instances = new Hashtable(1);

    /** The display for which this instance was created.  */
    private Display display;

    /**
     * Ensure instantiation from within this class.
     */
    private DisplayStyle(Display display)
    {
        this.display = display;
    }

    /**
     * Return an instance of this class.
     *
     * @param display The display for which an instance of this class is requested.
     * @exception IllegalArgumentException if display = null.
     */
    public static DisplayStyle getInstance(Display display)
    {
        // Rejected because a null key cannot be stored in a Hashtable.
        if (display == null)
        {
            throw new IllegalArgumentException("Display parameter cannot be null");
        }

        // Not synchronized as a whole: two threads could both create an instance, and the last put
        // wins.
        DisplayStyle retVal = (DisplayStyle)instances.get(display);

        if (retVal == null)
        {
            retVal = new DisplayStyle(display);
            instances.put(display, retVal);
        }

        return retVal;
    }

    /**
     * Return the display's color for the specified key code.
     *
     * @param key The code that determines what type of value is requested.
     */
    public final int colorOf(int key)
    {
        // Obtain color from current display.
        return display.getColor(key);
    }

    /**
     * No custom background image.
     */
    public final Image getBackgroundImage()
    {
        return null;
    }

    public final boolean isVisible()
    {
        return false;
    }

    /**
     * Preferred spacing.
     */
    public final int getSpacing()
    {
        // In pixels, assuming the theme's spacing is in pixels.
        return 20;
    }

    public final boolean isAnimated()
    {
        return false;
    }
}
