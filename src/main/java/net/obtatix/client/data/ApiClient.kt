package net.obtatix.client.data

import com.google.gson.JsonElement

/** 一些通过 gson 读出来但为 null/JsonNull 的 JsonElement 辅助判断。 */
internal fun JsonElement?.isNullOrJsonNull(): Boolean = this == null || this.isJsonNull

/** 取 JSON 对象中的 web_url 字段；不是对象或字段缺失时为 null。 */
internal fun JsonElement?.webUrl(): String? =
    this?.takeIf { it.isJsonObject }?.asJsonObject?.get("web_url")?.takeUnless { it.isJsonNull }?.asString

/** PNG 文件头魔数判断。 */
internal fun ByteArray.isPng(): Boolean =
    size >= 8 &&
    this[0] == 0x89.toByte() &&
    this[1] == 0x50.toByte() &&
    this[2] == 0x4E.toByte() &&
    this[3] == 0x47.toByte() &&
    this[4] == 0x0D.toByte() &&
    this[5] == 0x0A.toByte() &&
    this[6] == 0x1A.toByte() &&
    this[7] == 0x0A.toByte()
