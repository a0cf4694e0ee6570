package cn.zennozo.support.runtime.android.libmewchan.mewchan;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * The launch screen: the normal colour with the logo placed by its location factors. The logo
 * is a placeholder, a white square.
 */
public class LoadingView extends ViewGroup {

    private static final int LOGO_SIZE = 96;

    private final View logo;
    private float[] locationFactors = { 1, 1, 1, 1 };
    private int errorColor = Color.rgb(219, 90, 93);

    public LoadingView(Context context) {
        super(context);
        setNormalColor(Color.rgb(50, 184, 173));
        logo = new View(context);
        logo.setBackgroundColor(Color.WHITE);
        addView(logo);
    }

    public void setNormalColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * The colour of the error state.
     */
    public void setErrorColor(int color) {
        errorColor = color;
    }

    /**
     * {x0, x1, y0, y1}: the free width left and right of the logo is shared x0 : x1, and the
     * free height above and below it y0 : y1.
     */
    public void setLocationFactors(float[] locationFactors) {
        this.locationFactors = locationFactors;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int logoSize = Math.round(LOGO_SIZE * getResources().getDisplayMetrics().density);
        logo.measure(MeasureSpec.makeMeasureSpec(logoSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoSize, MeasureSpec.EXACTLY));
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int freeWidth = right - left - logo.getMeasuredWidth();
        int freeHeight = bottom - top - logo.getMeasuredHeight();
        int logoLeft = Math.round(freeWidth * locationFactors[0] / (locationFactors[0] + locationFactors[1]));
        int logoTop = Math.round(freeHeight * locationFactors[2] / (locationFactors[2] + locationFactors[3]));
        logo.layout(logoLeft, logoTop, logoLeft + logo.getMeasuredWidth(), logoTop + logo.getMeasuredHeight());
    }
}
