/*
 * A compound view that inflates a text view and an expand button into itself, reads the text
 * attribute from XML, and passes text, line limits and expand or collapse calls on to the inner
 * ExpandableTextView. One click handler is set on both the whole layout and the button. It changes
 * the button label and toggles the text only while the button is visible, then reports to an
 * optional listener. This class never sets the button's visibility itself, and canExpand only
 * reads it.
 */
package com.galvozo.myspecs.ui.customs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvozo.myspecs.R;

public class ExpandableDescription extends RelativeLayout {
    private static final String TAG = "ExpandableDescription";
    private ExpandableTextView textView;
    private Button expandButton;
    private OnToggledListener listener;

    public ExpandableDescription(Context context) {
        this(context, null);
    }

    public ExpandableDescription(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableDescription(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        CharSequence text = "";
        // The requested array has one entry, so an index of 0 can only mean the text attribute.
        // The defStyle value is passed as the default style attribute.
        final TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, new int[]{android.R.attr.text}, defStyle, 0);
        // Only attributes that are actually set are visited, so if the layout gives no text, the
        // empty default is kept.
        for (int i = 0; i < ta.getIndexCount(); i++) {
            // getIndex gives the place in the array asked for, where android.R.attr.text is 0.
            int index = ta.getIndex(i);
            if (index == 0)
                text = ta.getText(index);
        }
        ta.recycle();

        // textView stays null until inflation, so initViews has to run before the text is applied.
        initViews();
        textView.setText(text);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.expandable_description, this, true);
        textView = findViewById(R.id.text);
        expandButton = findViewById(R.id.expand_button);

        textView.setToggleButton(expandButton);

        OnClickListener listener = v -> {
            if (expandButton.getVisibility() == View.VISIBLE) {
                // The label is chosen from the state before toggling. If the text is expanded, the
                // label becomes the expand text, because the toggle that follows collapses it.
                expandButton.setText(textView.isExpanded() ? R.string.expand : R.string.collapse);
                textView.toggle();
            }

            if (ExpandableDescription.this.listener != null) {
                // Reports true when isExpanded is true after the toggle call, and also whenever
                // the button is hidden. With the button hidden, any click reports true.
                ExpandableDescription.this.listener.onToggled(textView.isExpanded() || expandButton.getVisibility() != View.VISIBLE);
            }
        };

        // A click anywhere on the layout behaves the same as a click on the button.
        setOnClickListener(listener);
        expandButton.setOnClickListener(listener);
    }

    public void setListener(OnToggledListener listener) {
        this.listener = listener;
    }

    public void toggle() {
        textView.toggle();
    }

    public void expand() {
        textView.expand();
    }

    public void collapse() {
        textView.collapse();
    }

    public boolean canExpand() {
        return expandButton.getVisibility() == VISIBLE;
    }

    public void setText(Spanned text) {
        textView.setText(text);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setMaxLines(int maxLines) {
        textView.setMaxLines(maxLines);
        textView.setLines(maxLines);
    }

    public boolean hasText() {
        return textView.getText().length() > 0;
    }

    public interface OnToggledListener {
        void onToggled(boolean expanded);
    }
}
