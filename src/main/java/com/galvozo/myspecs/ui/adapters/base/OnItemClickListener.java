/*
 * Callback that receives the clicked view and the item bound to it.
 */
package com.galvozo.myspecs.ui.adapters.base;

import android.view.View;

public interface OnItemClickListener<T> {
    void onItemClick(View view, T item);
}
