package net.obtatix.client.ui

/** Payment sheet states. */
enum class PayStage { List, Paying, Paid, Failed }
