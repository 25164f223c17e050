/*
 * Footer card that ignores the bound item and always shows one fixed end-of-list message in its
 * text view, on the base white rounded container.
 */
package app.card.holder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.solsator.base.R;

import app.card.model.BaseItem;

public class TextViewHolder extends BaseViewHolder {
    private TextView textView;

    public TextViewHolder(View itemView, Activity activity) {
        super(itemView, activity);
        textView = itemView.findViewById(R.id.text);
    }

    @Override
    public void bind(BaseItem baseItem) {
        // 绑定数据到视图元素
        textView.setText("我也是有底线的");
    }
}
