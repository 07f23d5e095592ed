/*
 * Implements VaultClient with methods that contact no server: both reads return null and both
 * writes return at once, whatever the config map holds.
 */
package com.solnonex.vaultimpl;

import com.solnonex.vaultinterface.VaultClient;

import java.util.Map;

public class AzureVault implements VaultClient {

    @Override
    public String getSecretValue(Map<String, Object> configMap,String key) throws Exception{
        // Callers get null, not an exception, for every key.
        return null;
    }

    @Override
    public void putSecret(Map<String, Object> configMap,Map<String, String> secret)throws Exception {

    }

    @Override
    public String getSecretValueInMountPath(Map<String, Object> configMap,String key ,String mountPath)throws Exception {
        return null;
    }

    @Override
    public void putSecretInMountPath(Map<String, Object> configMap, Map<String, String> secret,String mountPath)throws Exception {

    }
}
