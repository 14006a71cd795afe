/*
 * Holds icon outlines as constant SVG path strings built from move, line, arc and close commands
 * in absolute coordinates. Every glyph except BOLT stays within 0 to 16 on both axes.
 */
package net.obtatix.client.ui.components

/** Icon outlines as SVG path data. */
object Glyph {
    /**
     * Two A commands with the same radius and swapped endpoints trace a full circle, as SLIDERS,
     * SEARCH and PERSON do.
     */
    const val SLIDERS = "M2.5,5 L5.5,5 M8.5,5 L13.5,5 M2.5,11 L8.5,11 M11.5,11 L13.5,11 M5.5,5 A1.5,1.5 0 0 1 8.5,5 A1.5,1.5 0 0 1 5.5,5 M8.5,11 A1.5,1.5 0 0 1 11.5,11 A1.5,1.5 0 0 1 8.5,11"
    const val SEARCH = "M12.5,7.5 A5,5 0 1 1 2.5,7.5 A5,5 0 1 1 12.5,7.5 M11.4,11.4 L14,14"
    const val CHEVRON = "M4,6.5 L8,10.5 L12,6.5"
    const val WARN = "M8,2.5 L14.5,13.5 L1.5,13.5 Z M8,6.4 L8,9.6 M8,11.2 L8,11.7"
    const val CLOSE = "M4,4 L12,12 M12,4 L4,12"
    const val CHECK = "M3.5,8.5 L6.5,11.5 L12.5,4.5"
    const val LINK = "M6.5,9.5 L9.5,6.5 M6,4.6 L7.4,3.2 A2.6,2.6 0 0 1 11,6.8 L9.6,8.2 M6.4,7.8 L5,9.2 A2.6,2.6 0 0 0 8.6,12.8 L10,11.4"
    const val LOCK = "M4.5,7.5 L11.5,7.5 L11.5,13.5 L4.5,13.5 Z M6.5,7.5 L6.5,5.4 A1.5,1.5 0 0 1 9.5,5.4 L9.5,7.5"
    const val FOLDER = "M2,12 L2,4.5 A1,1 0 0 1 3,3.5 L6.4,3.5 L7.9,5.5 L13,5.5 A1,1 0 0 1 14,6.5 L14,12 A1,1 0 0 1 13,13 L3,13 A1,1 0 0 1 2,12 Z"
    const val BROWSER = "M2,4 A1,1 0 0 1 3,3 L13,3 A1,1 0 0 1 14,4 L14,12 A1,1 0 0 1 13,13 L3,13 A1,1 0 0 1 2,12 Z M2,6 L14,6"
    const val REFRESH = "M13,8 A5,5 0 1 1 11.2,4.2 M13,2 L13,4.8 L10.2,4.8"
    /**
     * BOLT reaches 17.5 across and 22 down, past the range the other glyphs share, so at a scale
     * fitted to them it overflows.
     */
    const val BOLT = "M13,2 L4.5,13.2 A0.7,0.7 0 0 0 5.06,14.32 L10,14.32 L9,22 L17.5,10.8 A0.7,0.7 0 0 0 16.94,9.68 L12,9.68 L13,2 Z"
    const val PERSON = "M8,8.5 A2.5,2.5 0 1 0 8,3.5 A2.5,2.5 0 1 0 8,8.5 M3,14 A5,5 0 0 1 13,14"
    const val COPY = "M5.5,5.5 L13,5.5 L13,13 L5.5,13 Z M3,10.5 L3,3 L10.5,3"
    const val PLAY = "M5,3 L13,8 L5,13 Z"
    const val PAUSE = "M5,3 L7,3 L7,13 L5,13 Z M9,3 L11,3 L11,13 L9,13 Z"
    const val LANES = "M2,4.5 L6.4,4.5 M9.6,4.5 L14,4.5 M2,8 L11,8 M2,11.5 L4.8,11.5 M8,11.5 L14,11.5"
    const val UPDATE = "M8,2.5 L8,10.8 M4.6,7.4 L8,10.8 L11.4,7.4 M3,13.5 L13,13.5"
}
