package app.text;

import java.util.ArrayList;
import java.util.List;

public class Stroke {

    public LineStyle type;
    /**
     * Points are kept in insertion order; getPoints returns this same list.
     */
    public List<StrokePoint> points = new ArrayList<>();

    public Stroke(LineStyle type){
        this.type = type;
    }

    public void addPoint(StrokePoint point){
        points.add(point);
    }

    public LineStyle getType() {
        return type;
    }

    public List<StrokePoint> getPoints() {
        return points;
    }

    public enum LineStyle {

        NormalLine, // 正常线条
        MosaicLine // 马赛克线条

    };

}
