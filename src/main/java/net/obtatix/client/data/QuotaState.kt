package net.obtatix.client.data

enum class QuotaState {
    /**
     * Profile.quota never yields NotBound or ServiceUnavailable.
     */
    Ok, NotBound, NoPackage, NoQuota, ServiceUnavailable
}
