/*
 * Click callback that receives the clicked view, a title string and the item.
 */
package com.galvozo.myspecs.ui.adapters.base;

import android.view.View;

public interface OnItemTitledClickListener<T> {
    void onItemClick(View view, String title, T item);
}
