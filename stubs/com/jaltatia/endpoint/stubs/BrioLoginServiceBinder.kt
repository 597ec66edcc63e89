// Stand-in for the login app's BrioLoginService binder (com.jaltatia.endpoint.login), which is
// not part of this app: it reports the login state it is given.
package com.jaltatia.endpoint.stubs

import com.jaltatia.endpoint.login.service.IJaltatiaLoginService

class BrioLoginServiceBinder(var loginState: Int) : IJaltatiaLoginService.Stub() {
    override fun getLoginStatus() = loginState
}
