/*
 * A text view that switches between its collapsed line limit and no limit. A linked toggle button
 * is kept visible only while switching would change what is shown.
 */
package com.galvozo.myspecs.ui.customs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shows at most its max lines while collapsed and all of them while expanded.
 * Its toggle button shows only when the text has more lines than that.
 */
public class ExpandableTextView extends AppCompatTextView {

    private int collapsedLines;
    private boolean expanded;
    private Button toggleButton;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The limit from the layout attributes becomes the collapsed limit.
        collapsedLines = getMaxLines();
    }

    public void setToggleButton(Button toggleButton) {
        this.toggleButton = toggleButton;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle() {
        if (expanded) collapse();
        else expand();
    }

    public void expand() {
        expanded = true;
        // MAX_VALUE lifts the limit; calling super leaves collapsedLines as it was.
        super.setMaxLines(Integer.MAX_VALUE);
    }

    public void collapse() {
        expanded = false;
        super.setMaxLines(collapsedLines);
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Outside callers change only the collapsed limit; while expanded, the view keeps showing
        // every line until collapse.
        collapsedLines = maxLines;
        if (!expanded) super.setMaxLines(maxLines);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Visible while expanded, so the text can be collapsed again, or when the layout reports
        // more lines than the collapsed limit.
        int visibility = expanded || getLineCount() > collapsedLines ? View.VISIBLE : View.GONE;
        // The change is posted so it runs after this layout pass, and the visibility check skips
        // needless posts.
        if (toggleButton != null && toggleButton.getVisibility() != visibility) post(() -> toggleButton.setVisibility(visibility));
    }
}
