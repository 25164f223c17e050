package app.text;

import java.util.ArrayList;
import java.util.List;

public class TextLayoutInfo {

    public LineStyle type;
    /**
     * Points are kept in insertion order; getLines returns this same list.
     */
    public List<PointF2> lines = new ArrayList<>();

    public TextLayoutInfo(LineStyle type){
        this.type = type;
    }

    public void addLine(PointF2 point){
        lines.add(point);
    }

    public LineStyle getType() {
        return type;
    }

    public List<PointF2> getLines() {
        return lines;
    }

    public enum LineStyle {

        NormalLine, // 正常线条
        MosaicLine // 马赛克线条

    };

}
