/*
 * Tests the HashiCorp client end to end over HTTP. Each test builds a two-level config: the outer
 * map holds VAULT_TYPE and VAULT_CONFIG, and the inner map holds the URL, auth type, id, secret
 * and path. The test then gets the client from the factory and checks login, reads, writes and
 * failures. The server is started again from the seed before every test, so a write in one test
 * never shows up in another. Expected exception types and exact messages fix how the client must
 * fail.
 */
import com.bettercloud.vault.VaultException;
import com.solnonex.vaultfactory.VaultFactory;
import com.solnonex.vaultimpl.HashiCorp;
import com.solnonex.vaultinterface.VaultClient;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.solnonex.vaultutils.VaultCommon.Authentication;
import static com.solnonex.vaultutils.VaultCommon.ID;
import static com.solnonex.vaultutils.VaultCommon.SECRET;
import static com.solnonex.vaultutils.VaultCommon.VAULT_CONFIG;
import static com.solnonex.vaultutils.VaultCommon.VAULT_PATH;
import static com.solnonex.vaultutils.VaultCommon.VAULT_TYPE;
import static com.solnonex.vaultutils.VaultCommon.VAULT_URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs HashiCorp through VaultFactory against the Vault stand-in (stubs/), started on a free port
 * with stubs/vault-seed.json for each test.
 */
class HashiCorpTest {

    /**
     * In the stub, FLAT is stored and returned as sent. VERSIONED has data as its second segment
     * after /v1/, so its values come back wrapped in data and metadata.
     */
    private static final String FLAT = "/v1/secret/app";
    private static final String VERSIONED = "/v1/secret/data/app";

    private HttpServer vaultServer;

    @BeforeEach
    void startVault() throws Exception {
        // Port 0 makes the system pick a free port. config() reads it back through getAddress, so
        // tests never clash on a fixed port.
        vaultServer = VaultStub.start(0, Path.of("stubs/vault-seed.json"));
    }

    @AfterEach
    void stopVault() {
        // Stopping without delay drops the stub and its in-memory secrets and tokens, so the next
        // test starts from the seed alone.
        vaultServer.stop(0);
    }

    /**
     * id may be null, as in the github and cert rows. All five inner keys are always present, even
     * when their value is null.
     */
    private Map<String, Object> config(String authType, String id, String secret, String path) {
        final Map<String, Object> vaultConfig = new HashMap<>();
        vaultConfig.put(VAULT_URL, "http://127.0.0.1:" + vaultServer.getAddress().getPort());
        vaultConfig.put(Authentication, authType);
        vaultConfig.put(ID, id);
        vaultConfig.put(SECRET, secret);
        vaultConfig.put(VAULT_PATH, path);
        final Map<String, Object> config = new HashMap<>();
        config.put(VAULT_TYPE, "hashicorp");
        config.put(VAULT_CONFIG, vaultConfig);
        return config;
    }

    private Map<String, Object> config(String path) {
        return config("userpass", "alice", "alice-password", path);
    }

    /**
     * The factory returns the VaultClient type, and the cast throws ClassCastException if
     * "hashicorp" ever maps to another client.
     */
    private static HashiCorp vault(Map<String, Object> config) {
        return (HashiCorp) VaultFactory.getVault(config);
    }

    private static Map<String, Object> vaultConfig(Map<String, Object> config) {
        return (Map<String, Object>) config.get(VAULT_CONFIG);
    }

    @Test
    void logsInWithEachAuthType() throws Exception {
        // Each row is auth type, id and secret. The mixed-case UserPass row expects the auth type
        // to be matched regardless of case.
        final String[][] logins = {{"UserPass", "alice", "alice-password"}, {"ldap", "bob", "bob-password"},
                {"github", null, "github-token"}, {"approle", "app-role-id", "app-secret-id"},
                {"gcp", "gcp-role", "gcp-jwt"}, {"cert", null, "cert"}};
        for (String[] login : logins) {
            final Map<String, Object> config = config(login[0], login[1], login[2], FLAT);
            // The row's auth type is the assertion message, so a failure names the login that
            // broke. Only a non-empty token is required.
            assertFalse(vault(config).getToken(vaultConfig(config)).isEmpty(), login[0]);
        }
    }

    @Test
    void refusesAnUnknownAuthTypeAndWrongCredentials() {
        final Map<String, Object> kerberos = config("kerberos", "alice", "alice-password", FLAT);
        assertEquals("Invalid Authentication/ Authentication not supported",
                assertThrows(RuntimeException.class, () -> vault(kerberos).getToken(vaultConfig(kerberos))).getMessage());
        final Map<String, Object> wrong = config("userpass", "alice", "wrong", FLAT);
        // The stub answers a bad password with 400. That surfaces as VaultException from
        // getSecretValue, which shows that a read logs in by itself.
        assertThrows(VaultException.class, () -> vault(wrong).getSecretValue(wrong, "username"));
    }

    @Test
    void readsAllSecretsWithNestedMaps() throws Exception {
        final Map<String, Object> all = vault(config(VERSIONED)).getAllSecrets(config(VERSIONED));
        assertEquals("key-1", ((Map<String, Object>) all.get("data")).get("api_key"));
        // The expected int is boxed to Integer, so this passes only if the nested map holds an
        // Integer. The value is 1 because the seed stored this path once.
        assertEquals(1, ((Map<String, Object>) all.get("metadata")).get("version"));
    }

    @Test
    void readsOneKeyFlatAndVersioned() throws Exception {
        // A flat path gives the key straight from the stored object. A versioned path gives it
        // from the inner data object, so the client must unwrap it.
        assertEquals("app-user", vault(config(FLAT)).getSecretValue(config(FLAT), "username"));
        assertEquals("key-1", vault(config(VERSIONED)).getSecretValue(config(VERSIONED), "api_key"));
    }

    @Test
    void failsOnAnUnknownPathAndAMissingKey() {
        final Map<String, Object> unknown = config("/v1/secret/none");
        // The stub answers an unseeded path with 404. Only the message is pinned here, since any
        // Exception subtype passes.
        assertEquals("Failed to get the credentials from vault server / Invalid Mount Path",
                assertThrows(Exception.class, () -> vault(unknown).getSecretValue(unknown, "username")).getMessage());
        for (String path : new String[] {FLAT, VERSIONED}) {
            final Map<String, Object> config = config(path);
            // A key that is absent fails the same way at both path shapes: a NullPointerException
            // with exactly this message.
            assertEquals("Key Not Found",
                    assertThrows(NullPointerException.class, () -> vault(config).getSecretValue(config, "none")).getMessage());
        }
    }

    @Test
    void writesFlatAndVersionedKeepingTheOldKeys() throws Exception {
        final Map<String, Object> flat = config(FLAT);
        // One client is reused for both configs, because each call takes its path and credentials
        // from the map it is given.
        final VaultClient vault = vault(flat);
        vault.putSecret(flat, Map.of("token", "t-1"));
        assertEquals("t-1", vault.getSecretValue(flat, "token"));
        // The stub replaces a flat path's whole object on write. username surviving therefore
        // means the client merges the old keys into what it sends.
        assertEquals("app-user", vault.getSecretValue(flat, "username"));

        final Map<String, Object> versioned = config(VERSIONED);
        vault.putSecret(versioned, Map.of("api_key", "key-2", "token", "t-2"));
        assertEquals("t-2", vault.getSecretValue(versioned, "token"));
        assertEquals("key-2", vault.getSecretValue(versioned, "api_key"));
        // The versioned write replaces data and bumps the stub's version to 2. region is kept only
        // through the client's merge, while api_key takes its new value.
        assertEquals("eu", vault.getSecretValue(versioned, "region"));
    }

    @Test
    void readsAndWritesAtAnotherMountPathLeavingItSet() throws Exception {
        final Map<String, Object> config = config(FLAT);
        final VaultClient vault = vault(config);
        assertEquals("key-1", vault.getSecretValueInMountPath(config, "api_key", VERSIONED));
        // The override is written into the caller's inner map and stays there after the call
        // returns.
        assertEquals(VERSIONED, vaultConfig(config).get(VAULT_PATH));

        final Map<String, Object> other = config(VERSIONED);
        vault.putSecretInMountPath(other, Map.of("token", "t-3"), FLAT);
        assertEquals(FLAT, vaultConfig(other).get(VAULT_PATH));
        assertEquals("t-3", vault.getSecretValue(other, "token"));
        // After the write, other's path is FLAT, so these reads find t-3 beside the seeded
        // username.
        assertEquals("app-user", vault.getSecretValue(other, "username"));
    }
}
