/*
 * Declares a management contract that identifies systems by name, except for deploy, which takes a
 * whole SystemSchema. Actions that change a system's lifecycle or settings return a Boolean.
 * Queries return SystemStatus, SystemLog or ServerStatus snapshots.
 */
package io.mitenix.consul.konos.jmx;

import io.mitenix.consul.konos.schemas.Artifactory;
import io.mitenix.consul.konos.schemas.ServerStatus;
import io.mitenix.consul.konos.schemas.SystemLog;
import io.mitenix.consul.konos.schemas.SystemSchema;
import io.mitenix.consul.konos.schemas.SystemStatus;

public interface ConsulMBean {

    Boolean deploy(SystemSchema system);
    Boolean retract(String systemName);

    Boolean startSystem(String systemName);

    Boolean stopSystem(String systemName);

    /**
     * Unlike the other lifecycle calls, this one also takes a port number along with the system
     * name.
     */
    Boolean debugSystem(String systemName, Integer port);

    Boolean restartSystem(String systemName);

    Boolean parameter(String paramName, String paramValue, String systemName);

    SystemStatus systemStatus(String systemName);

    SystemLog systemLog(String systemName);

    ServerStatus serverStatus();

    Boolean upgradeConsul(String version, Artifactory ubication);

}
