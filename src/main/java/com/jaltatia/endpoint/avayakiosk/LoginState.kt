package com.jaltatia.endpoint.avayakiosk

class LoginState {
    companion object {
        /** Endpoint is not registered */
        const val UNREGISTERED = 0x00000000

        /** Registration is in progress */
        const val REGISTERING = 0x00000001

        /** Unregistration is in progress */
        const val UNREGISTERING = 0x00000002

        /** Endpoint is registered to an inactive user.*/
        const val REGISTERED_INACTIVE = 0x00000003

        /** Endpoint is registered to an active user. */
        const val REGISTERED_ACTIVE = 0x00000004

        /** SIP Challenge is in progress */
        const val SIP_CHALLENGE = 0x00000005

        /** SIP Credentials are not available */
        const val SIP_CREDENTIALS_UNAVAILABLE = 0x00000006
    }

    fun getState(state: Int) = when(state) {
        UNREGISTERED -> "UNREGISTERED"
        REGISTERING -> "REGISTERING"
        UNREGISTERING -> "UNREGISTERING"
        REGISTERED_INACTIVE -> "REGISTERED_INACTIVE"
        REGISTERED_ACTIVE -> "REGISTERED_ACTIVE"
        SIP_CHALLENGE -> "SIP_CHALLENGE"
        SIP_CREDENTIALS_UNAVAILABLE -> "SIP_CREDENTIALS_UNAVAILABLE"
        else -> "UNDEFINED"
    }
}
