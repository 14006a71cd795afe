package net.obtatix.client

/**
 * 两个主 Tab：首页 + 下载。Glyph 是 SVG path 的 "d" 数据。
 */
enum class Tab(val label: String, val glyph: String) {
    Home(
        "首页",
        "M13,2 L4.5,13.2 A0.7,0.7 0 0 0 5.06,14.32 L10,14.32 L9,22 L17.5,10.8 A0.7,0.7 0 0 0 16.94,9.68 L12,9.68 L13,2 Z"
    ),
    /**
     * Every segment here is a horizontal line, so this glyph shows only when stroked.
     */
    Downloads(
        "下载",
        "M2,4.5 L6.4,4.5 M9.6,4.5 L14,4.5 M2,8 L11,8 M2,11.5 L4.8,11.5 M8,11.5 L14,11.5"
    )
}
