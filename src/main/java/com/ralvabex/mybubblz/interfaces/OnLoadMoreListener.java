/*
 * Single-method callback that a caller invokes when more items should be loaded.
 */
package com.ralvabex.mybubblz.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
