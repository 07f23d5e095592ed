/*
 * Checks how VaultFactory picks a client and what it validates. Each test builds an outer map with
 * VAULT_TYPE and an inner map with URL, auth type and secret. It then expects either an instance
 * of the right class or a RuntimeException with an exact message.
 */
import com.solnonex.vaultfactory.VaultFactory;
import com.solnonex.vaultimpl.AzureVault;
import com.solnonex.vaultimpl.HashiCorp;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.solnonex.vaultutils.VaultCommon.Authentication;
import static com.solnonex.vaultutils.VaultCommon.SECRET;
import static com.solnonex.vaultutils.VaultCommon.VAULT_CONFIG;
import static com.solnonex.vaultutils.VaultCommon.VAULT_TYPE;
import static com.solnonex.vaultutils.VaultCommon.VAULT_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VaultFactoryTest {

    private static Map<String, Object> config(String vaultType) {
        final Map<String, Object> vaultConfig = new HashMap<>();
        // ID is never set, and getVault still succeeds, so the factory does not require it.
        vaultConfig.put(VAULT_URL, "http://127.0.0.1:8200");
        vaultConfig.put(Authentication, "userpass");
        vaultConfig.put(SECRET, "alice-password");
        final Map<String, Object> config = new HashMap<>();
        config.put(VAULT_TYPE, vaultType);
        config.put(VAULT_CONFIG, vaultConfig);
        return config;
    }

    private static String failure(Map<String, Object> config) {
        return assertThrows(RuntimeException.class, () -> VaultFactory.getVault(config)).getMessage();
    }

    @Test
    void picksTheClientByTypeInAnyCase() {
        // The type string is matched regardless of case: "HashiCorp" and "AZUREVAULT" both
        // resolve.
        assertInstanceOf(HashiCorp.class, VaultFactory.getVault(config("HashiCorp")));
        assertInstanceOf(AzureVault.class, VaultFactory.getVault(config("AZUREVAULT")));
    }

    @Test
    void refusesAMissingOrUnknownTypeAndEachMissingKey() {
        // HashMap accepts the null value, so VAULT_TYPE is present but null, and that case has its
        // own message.
        assertEquals("Vault type is NULL", failure(config(null)));
        assertEquals("Invalid Vault type/ Vault not supported", failure(config("aws")));
        // Each entry maps a required inner key to the exact message, including its case, that its
        // absence must produce.
        final Map<String, String> messages = Map.of(VAULT_URL, "Vault URL is NUll",
                Authentication, "Auth type is NULL", SECRET, "No Secret key to Authenticate");
        messages.forEach((key, message) -> {
            // A fresh config on every pass removes exactly one key, so each message is checked
            // alone rather than the first missing one hiding the others.
            final Map<String, Object> config = config("azurevault");
            ((Map<String, Object>) config.get(VAULT_CONFIG)).remove(key);
            assertEquals(message, failure(config));
        });
    }
}
