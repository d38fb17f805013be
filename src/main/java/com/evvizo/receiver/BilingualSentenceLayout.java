/*
 * Sizes two stacked scroll views so their combined height fits within 38% of the display height,
 * or within the parent's bound if that is smaller. After inflation, both scroll views are looked
 * up once. Each measure pass then measures their content at natural height, splits the budget, and
 * writes fixed heights into their layout params. Scrollbars and focus are turned on only for an
 * area whose content overflows. onMeasure depends on onFinishInflate having run first.
 */
package com.evvizo.receiver;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evvizo.receiver.tv.R;

/**
 * Two sentence scroll areas (English over Chinese) with independently bounded scrolling. Each area
 * keeps its own wrapped height up to a shared cap, while long text stays readable inside its own
 * scroll area.
 */
public final class BilingualSentenceLayout extends LinearLayout {
    public ScrollView englishScroll;
    public ScrollView chineseScroll;

    public BilingualSentenceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public final void onFinishInflate() {
        super.onFinishInflate();
        englishScroll = findViewById(R.id.sentence_english_scroll);
        chineseScroll = findViewById(R.id.sentence_chinese_scroll);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both areas together may take at most 38% of the screen height.
        int defaultHeightBudget = Math.round(getResources().getDisplayMetrics().heightPixels * 0.38f);
        int budget = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultHeightBudget
                : Math.min(defaultHeightBudget, MeasureSpec.getSize(heightMeasureSpec));
        // The Chinese area's top margin is subtracted so the gap between the two areas counts
        // against the budget. The next line clamps the result at zero.
        budget -= ((LinearLayout.LayoutParams) chineseScroll.getLayoutParams()).topMargin;
        budget = Math.max(0, budget);

        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Each child is measured with an UNSPECIFIED height, using the parent's width spec, to get
        // its full wrapped content height.
        englishScroll.getChildAt(0).measure(widthMeasureSpec, unspecified);
        int englishContentHeight = englishScroll.getChildAt(0).getMeasuredHeight();
        chineseScroll.getChildAt(0).measure(widthMeasureSpec, unspecified);
        int chineseContentHeight = chineseScroll.getChildAt(0).getMeasuredHeight();

        // Reserve up to half the budget for Chinese, give English the rest, then let Chinese use what is left.
        int chineseTarget = Math.min(chineseContentHeight, budget / 2);
        // Example: with a budget of 400, Chinese content of 300 and English content of 100,
        // chineseTarget is 200 and English gets 100. Chinese then gets min(300, 300), which is
        // 300, so space English leaves unused flows back to Chinese.
        int englishHeight = Math.min(englishContentHeight, budget - chineseTarget);
        int chineseHeight = Math.min(chineseContentHeight, budget - englishHeight);

        englishScroll.getLayoutParams().height = englishHeight;
        boolean englishScrollable = englishHeight < englishContentHeight;
        englishScroll.setVerticalScrollBarEnabled(englishScrollable);
        // An area is focusable only while its content overflows. The check skips setFocusable when
        // the state is already correct.
        if (englishScroll.isFocusable() != englishScrollable) {
            englishScroll.setFocusable(englishScrollable);
        }

        chineseScroll.getLayoutParams().height = chineseHeight;
        boolean chineseScrollable = chineseHeight < chineseContentHeight;
        chineseScroll.setVerticalScrollBarEnabled(chineseScrollable);
        if (chineseScroll.isFocusable() != chineseScrollable) {
            chineseScroll.setFocusable(chineseScrollable);
        }

        // The heights are written before this call so that LinearLayout measures the scroll views
        // at their new fixed heights.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
