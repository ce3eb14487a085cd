// Stand-in for the OCR engine's image type: a camera frame with its size, rotation and format.
package imaging;

public class ImageFrame {

    public final byte[] data;
    public final int width;
    public final int height;
    public final int rotation;
    public final int format;

    private ImageFrame(byte[] data, int width, int height, int rotation, int format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
    }

    public static ImageFrame fromByteArray(byte[] data, int width, int height, int rotation, int format) {
        return new ImageFrame(data, width, height, rotation, format);
    }
}
