/*
 * Holds a row that shows either a spinning progress bar or a text message, never both at once.
 * VIEW_PROGRESS and VIEW_ITEM are view-type codes; PhoneAdapter reports VIEW_ITEM for every row.
 */
package com.galvozo.myspecs.ui.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvozo.myspecs.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressViewHolder extends RecyclerView.ViewHolder {
    MaterialProgressBar loadingBar;
    TextView text;
    public static final int VIEW_PROGRESS = 0;
    public static final int VIEW_ITEM = 1;

    ProgressViewHolder(View v) {
        super(v);
        loadingBar = v.findViewById(R.id.progress_bar);
        text = v.findViewById(R.id.text);
    }

    void setMessage(String message) {
        // INVISIBLE rather than GONE keeps the hidden view's space, so the row does not change
        // size when it switches between the two modes.
        loadingBar.setVisibility(View.INVISIBLE);
        text.setVisibility(View.VISIBLE);
        text.setText(message);
    }

    void setProgress() {
        text.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }
}
