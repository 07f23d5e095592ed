// Example: reads a secret through the library, writes one and reads it back, against the Vault
// stand-in (stubs/VaultStub.java) at the address given as the first argument.

import com.solnonex.vaultfactory.VaultFactory;
import com.solnonex.vaultinterface.VaultClient;
import com.solnonex.vaultutils.VaultCommon;

import java.util.HashMap;
import java.util.Map;

public class VaultExample {

    public static void main(String[] args) throws Exception {
        final Map<String, Object> vaultConfig = new HashMap<>();
        // args[0] must be the server's base URL, such as the address the stub prints on start. Run
        // with no argument, this line throws ArrayIndexOutOfBoundsException.
        vaultConfig.put(VaultCommon.VAULT_URL, args[0]);
        vaultConfig.put(VaultCommon.Authentication, "userpass");
        vaultConfig.put(VaultCommon.ID, "alice");
        vaultConfig.put(VaultCommon.SECRET, "alice-password");
        // The stub treats this path as versioned because its second segment after /v1/ is data.
        // Reads therefore unwrap the inner data object.
        vaultConfig.put(VaultCommon.VAULT_PATH, "/v1/secret/data/app");

        final Map<String, Object> config = new HashMap<>();
        config.put(VaultCommon.VAULT_TYPE, "hashicorp");
        config.put(VaultCommon.VAULT_CONFIG, vaultConfig);

        final VaultClient vault = VaultFactory.getVault(config);
        System.out.println("api_key = " + vault.getSecretValue(config, "api_key"));
        // The same config goes to every call, and each call takes its location and login from it.
        // Per the tests, writing db_password at a versioned path keeps api_key.
        vault.putSecret(config, Map.of("db_password", "example-password"));
        System.out.println("db_password = " + vault.getSecretValue(config, "db_password"));
    }
}
