/*
 * Builds the app's shared dependencies once, in onCreate, so that each one exists before anything
 * that takes it. The token store comes before the API client. The client, the settings store and
 * the SAF store come before the download engine, and the engine comes before the update checker.
 * Other code reaches them through this Application instance.
 */
package net.obtatix.client

import android.app.Application
import net.obtatix.client.data.ApiClient
import net.obtatix.client.data.SafStore
import net.obtatix.client.data.SettingsStore
import net.obtatix.client.data.TokenStore
import net.obtatix.client.download.DownloadEngine
import net.obtatix.client.update.UpdateChecker

/**
 * Application 单例，构造并持有全局依赖（TokenStore/SettingsStore/SafStore/ApiClient/DownloadEngine/UpdateChecker）。
 */
class ObtaTixApp : Application() {
    /**
     * These are lateinit with private setters, so only onCreate assigns them, and reading one
     * before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var tokens: TokenStore
        private set
    lateinit var settingsStore: SettingsStore
        private set
    lateinit var saf: SafStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var engine: DownloadEngine
        private set
    lateinit var updater: UpdateChecker
        private set

    override fun onCreate() {
        super.onCreate()
        tokens = TokenStore(this)
        settingsStore = SettingsStore(this)
        saf = SafStore(this)
        api = ApiClient(tokens)
        engine = DownloadEngine(this, api, settingsStore, saf)
        updater = UpdateChecker(this, api, engine)
    }
}
