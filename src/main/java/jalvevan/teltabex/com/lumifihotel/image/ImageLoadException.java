/*
 * Checked exception signalling that an image could not be loaded, optionally wrapping the
 * underlying cause.
 */
package jalvevan.teltabex.com.lumifihotel.image;

public class ImageLoadException extends Exception {

    public ImageLoadException() {
        super("Could not load image");
    }

    public ImageLoadException(Throwable cause) {
        super( "Could not load image", cause );
    }
}
