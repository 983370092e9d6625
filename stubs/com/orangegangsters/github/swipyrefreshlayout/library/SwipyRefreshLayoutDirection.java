/*
 * Stand-in for SwipyRefreshLayoutDirection (com.orangegangsters.github.swipyrefreshlayout.library), which no
 * registry here serves: the edge a refresh is pulled from (the layout's srl_direction attribute).
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
