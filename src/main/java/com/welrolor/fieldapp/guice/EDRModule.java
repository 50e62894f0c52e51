/*
 * Guice module that binds the EDRApi interface to EDRApiImpl, so any injection point asking for
 * EDRApi receives an EDRApiImpl.
 */
package com.welrolor.fieldapp.guice;

import com.welrolor.fieldapp.api.EDRApi;
import com.welrolor.fieldapp.api.EDRApiImpl;
import com.google.inject.AbstractModule;

public class EDRModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(EDRApi.class).to(EDRApiImpl.class);
    }
}
