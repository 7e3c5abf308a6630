/*
 * Reads remote configuration values by name as long or String.
 */
package com.raltarex.app;

public interface IRemoteConfig
{
    long remoteConfigGetLong(String name);
    String remoteConfigGetString(String name);
}
