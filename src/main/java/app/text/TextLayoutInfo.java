package app.text;

import java.util.ArrayList;
import java.util.List;

public class TextLayoutInfo {

    public LineStyle type;
    /**
     * Points are kept in insertion order; getLines returns this same list.
     */
    public List<StrokePoint> lines = new ArrayList<>();

    public TextLayoutInfo(LineStyle type){
        this.type = type;
    }

    public void addLine(StrokePoint point){
        lines.add(point);
    }

    public LineStyle getType() {
        return type;
    }

    public List<StrokePoint> getLines() {
        return lines;
    }

    public enum LineStyle {

        NormalLine, // 正常线条
        MosaicLine // 马赛克线条

    };

}
