package com.galvozo.myspecs.ui.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner that picks several of its adapter's items: a tap opens the list with check boxes, and
 * the view shows the picked names, the all text when every item is picked or the default text
 * when none is.
 */
public class MultiSpinner extends AppCompatTextView {

    private ArrayAdapter<String> adapter;
    private MultiSpinnerListener listener;
    private boolean[] selected = new boolean[0];
    private String allText = "";
    private String defaultText = "";

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            String[] items = new String[adapter.getCount()];
            for (int i = 0; i < items.length; i++) items[i] = adapter.getItem(i);
            selected = Arrays.copyOf(selected, items.length);
            new AlertDialog.Builder(getContext()).setMultiChoiceItems(items, selected, (dialog, which, isChecked) -> {
                selected[which] = isChecked;
                listener.onItemsSelected(selected);
                showSelected();
            }).show();
        });
    }

    public void setAllText(String allText) {
        this.allText = allText;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * The items are the adapter's at the time of each tap; selectAll picks them all.
     */
    public void setAdapter(ArrayAdapter<String> adapter, boolean selectAll, MultiSpinnerListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        selected = new boolean[adapter.getCount()];
        Arrays.fill(selected, selectAll);
        showSelected();
    }

    public void setSelected(boolean[] selected) {
        this.selected = Arrays.copyOf(selected, selected.length);
        showSelected();
    }

    private void showSelected() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < selected.length && i < adapter.getCount(); i++) if (selected[i]) names.add(adapter.getItem(i));
        setText(names.isEmpty() ? defaultText : names.size() == adapter.getCount() ? allText : String.join(", ", names));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}
