package com.adivery.sdk

/**
 * Banner sizes in dp. -1 is the full screen width and -2 a height chosen from the screen size.
 */
enum class BannerSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    LARGE_BANNER(320, 100),
    MEDIUM_RECTANGLE(300, 250),
    SMART_BANNER(-1, -2)
}
