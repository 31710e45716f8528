package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientDeviceConfigListener {

    /**
     * @return true to go on with the location services that are left
     */
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServices);
}
