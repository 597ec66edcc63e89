package com.jaltatia.endpoint.login.service;

/** The login app's service interface, as the kiosk calls it. */
interface IJaltatiaLoginService {
    int getLoginStatus();
}
