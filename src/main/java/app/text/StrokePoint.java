/*
 * Mutable pair of float x and y coordinates.
 */
package app.text;

public class StrokePoint {

    public float x;
    public float y;

    public StrokePoint(float x, float y){
        this.x = x;
        this.y = y;
    }
}
