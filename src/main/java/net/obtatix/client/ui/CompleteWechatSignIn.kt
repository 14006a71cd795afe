package net.obtatix.client.ui

/** Runs one WeChat sign-in attempt and completes the sign-in when it succeeds. */
suspend fun completeWechatSignIn(vm: AppViewModel) {
    // completeSignIn runs only when wechatSignIn returns true; a false result ends here.
    if (vm.wechatSignIn()) vm.completeSignIn()
}
