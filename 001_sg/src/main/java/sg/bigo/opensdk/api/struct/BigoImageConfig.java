package sg.bigo.opensdk.api.struct;

/**
 * An image placed on the transcoded output: its url and its rectangle in pixels.
 */
@DataClass
public class BigoImageConfig {
    public String mUrl;
    public int mX;
    public int mY;
    public int mWidth;
    public int mHeight;

    public BigoImageConfig(String url, int x, int y, int width, int height) {
        mUrl = url;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }
}
