package net.obtatix.client

import net.obtatix.client.ui.components.Glyph

/**
 * 两个主 Tab：首页 + 下载。Glyph 是 SVG path 的 "d" 数据。
 */
enum class Tab(val label: String, val glyph: String) {
    Home(
        "首页",
        Glyph.BOLT
    ),
    /**
     * Every segment here is a horizontal line, so this glyph shows only when stroked.
     */
    Downloads(
        "下载",
        Glyph.LANES
    )
}
