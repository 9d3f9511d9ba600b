package app.util;

/**
 * One accelerometer reading, in m/s² per axis.
 */
public class TiltSample {

    public final float x;
    public final float y;
    public final float z;

    public TiltSample(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
