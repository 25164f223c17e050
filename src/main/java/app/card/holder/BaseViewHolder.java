/*
 * Base class for card view holders. The constructor finds the view with id ConstraintLayout. If it
 * exists, the holder gives it a rounded rectangle background in the requested color (white by
 * default) and a bottom margin taken from a dimension resource. Subclasses keep the activity and
 * container and supply bind to fill the card from a BaseItem.
 */
package app.card.holder;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.solsator.base.R;

import app.card.model.BaseItem;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    protected Activity activity;
    protected ConstraintLayout container;

    public BaseViewHolder(View itemView, Activity activity) {
        this(itemView, activity, R.color.white);
    }

    public BaseViewHolder(View itemView, Activity activity, int containerColor) {
        super(itemView);
        this.activity = activity;
        // When the layout has no such view, container stays null and no background or margin is
        // applied.
        container = itemView.findViewById(R.id.ConstraintLayout);

        if (container != null) {
            // 设置GradientDrawable来添加圆角效果
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(this.activity.getResources().getDimension(R.dimen.dp_10)); // 使用像素值作为圆角大小
            gradientDrawable.setColor(this.activity.getResources().getColor(containerColor)); // 设置背景颜色
            container.setBackground(gradientDrawable);
            // The margin is set only when the container already has layout params. Otherwise the
            // spacing is silently skipped.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) container.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = (int) activity.getResources().getDimension(R.dimen.dp_20);
            }
        }
    }

    public abstract void bind(BaseItem baseItem);
}
