/*
 * Declares the operations each backend offers: read one secret by key or write a map of secrets,
 * either at the configured path or at a given mount path.
 */
package com.solnonex.vaultinterface;

import java.util.Map;

//  Define the required methods that you want to override

public interface VaultClient {

    String getSecretValue(Map<String, Object> configMap, String key) throws Exception;

    void putSecret(Map<String, Object> configMap, Map<String, String> secret) throws Exception;

    String getSecretValueInMountPath(Map<String, Object> configMap, String key, String mountPath) throws Exception;

    void putSecretInMountPath(Map<String, Object> configMap, Map<String, String> secret, String mountPath) throws Exception;

}
