package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image paired with a timestamp.
 */
public final class TileEntry {
    /**
     * Both fields are public and left unset by the no-argument constructor.
     */
    public long timestamp;
    public Image image;

    public TileEntry() {
        // no op
    }

    public TileEntry(Image image, long timestamp) {
        this.timestamp = timestamp;
        this.image = image;
    }
}
