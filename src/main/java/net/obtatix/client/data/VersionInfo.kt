package net.obtatix.client.data

/**
 * 版本检测结果。
 *
 * - [enforce] 强制更新标记
 * - [newversion] 版本号
 * - [downloadurl] 安装包下载地址
 * - [packagesize] 安装包字节数
 * - [sha256] 安装包 SHA256
 * - [upgradetext] 更新说明
 */
data class VersionInfo(
    val enforce: Int = 0,
    val newversion: String = "",
    val downloadurl: String = "",
    val packagesize: Long = 0,
    val sha256: String = "",
    val upgradetext: String = "",
)
