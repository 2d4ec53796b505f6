/*
 * Lets callers change a toolbar's title text, size and colour, and its background colour.
 */
package com.renvizo.xmej.module

/**
 * 工具栏内容变换管理
 */
interface ToolbarContentChanger {
    fun setToolbarTitle(title: CharSequence)

    fun setToolbarTitleSize(size: Float)

    fun setToolbarTitleColor(color: Int)

    fun setToolbarBackgroundColor(color: Int)

}
