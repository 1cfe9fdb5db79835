/*
 * Callbacks that let a growing list ask for more items and report user scrolling.
 */
package com.galvozo.myspecs.ui.customs.recycler;

public interface LoadMoreListener {
    void onLoadMore();

    void onDragging();
    void onClearList();
    boolean canLoadMore();
}
