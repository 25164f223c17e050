package app.text;

/**
 * Mutable coordinate pair; the fields may change after creation.
 */
public class PointF2 {

    public float x;
    public float y;

    public PointF2(float x, float y){
        this.x = x;
        this.y = y;
    }
}
