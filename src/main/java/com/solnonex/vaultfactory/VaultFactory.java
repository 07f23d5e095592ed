/*
 * Picks a VaultClient implementation from the vault_type entry of a config map, matching
 * "hashicorp" or "azurevault" case-insensitively, after checking that the nested vault_config map
 * names a URL, an auth type and a secret. The returned client holds no config of its own, so
 * callers pass the same map again to each client method.
 */
package com.solnonex.vaultfactory;

import com.solnonex.vaultimpl.AzureVault;
import com.solnonex.vaultimpl.HashiCorp;
import com.solnonex.vaultinterface.VaultClient;

import java.util.Map;

import static com.solnonex.vaultutils.VaultCommon.Authentication;
import static com.solnonex.vaultutils.VaultCommon.SECRET;
import static com.solnonex.vaultutils.VaultCommon.VAULT_CONFIG;
import static com.solnonex.vaultutils.VaultCommon.VAULT_TYPE;
import static com.solnonex.vaultutils.VaultCommon.VAULT_URL;

public class VaultFactory {
    public static VaultClient getVault(Map<String, Object> configMap) {
        // A missing type and a type mapped to null both fail here, before the toString call below
        // could throw.
        if (configMap.get(VAULT_TYPE) == null) {
            throw new RuntimeException("Vault type is NULL");
        }
        final String vaultType = configMap.get(VAULT_TYPE).toString();

        if (vaultType.equalsIgnoreCase("hashicorp")) {
            // An absent vault_config entry arrives in validateVaultConfig as null and fails on
            // containsKey with a NullPointerException.
            validateVaultConfig((Map<String, Object>) configMap.get(VAULT_CONFIG));
            return new HashiCorp();
        }else if (vaultType.equalsIgnoreCase("azurevault")) {
            validateVaultConfig((Map<String, Object>) configMap.get(VAULT_CONFIG));
            return new AzureVault();
        }
        else {
            throw new RuntimeException("Invalid Vault type/ Vault not supported");
        }
    }

    private static void validateVaultConfig(Map<String, Object> vaultConfigMap) {
        // Only the presence of each key is checked, so a key mapped to null passes here and fails
        // later when HashiCorp calls toString on it.
        if (!vaultConfigMap.containsKey(VAULT_URL)) {
            throw new NullPointerException("Vault URL is NUll");
        }
        if (!vaultConfigMap.containsKey(Authentication)) {
            throw new NullPointerException("Auth type is NULL");
        }
        if (!vaultConfigMap.containsKey(SECRET)) {
            throw new NullPointerException("No Secret key to Authenticate");
        }
    }
}
