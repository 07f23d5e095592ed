/*
 * Reads and writes secrets on a HashiCorp Vault server over HTTP, using the vault_config map
 * nested in the caller's config. Each request first logs in again through getToken, then sends the
 * token in the X-Vault-Token header to vault_url joined with path. Writes fetch the current
 * secrets, merge in the new entries and post the whole set back. The mount-path variants overwrite
 * path in the caller's own map before delegating.
 */
package com.solnonex.vaultimpl;

import com.bettercloud.vault.Vault;
import com.bettercloud.vault.VaultConfig;
import com.bettercloud.vault.rest.Rest;
import com.bettercloud.vault.rest.RestResponse;
import com.solnonex.vaultinterface.VaultClient;
import com.solnonex.vaultutils.JSONUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import static com.solnonex.vaultutils.VaultCommon.Authentication;
import static com.solnonex.vaultutils.VaultCommon.DATA;
import static com.solnonex.vaultutils.VaultCommon.ID;
import static com.solnonex.vaultutils.VaultCommon.METADATA;
import static com.solnonex.vaultutils.VaultCommon.SECRET;
import static com.solnonex.vaultutils.VaultCommon.VAULT_CONFIG;
import static com.solnonex.vaultutils.VaultCommon.VAULT_PATH;
import static com.solnonex.vaultutils.VaultCommon.VAULT_URL;

public class HashiCorp implements VaultClient {

    /**
     * Logs in with the auth_type named in the config, matched case-insensitively, and returns the
     * client token. The github and cert cases pass only the secret entry, and the other four also
     * read id.
     */
    public String getToken(Map<String, Object> vaultConfigMap) throws Exception {
        final VaultConfig config = new VaultConfig()
                .address(vaultConfigMap.get(VAULT_URL).toString())
                .build();

        final String authType = vaultConfigMap.get(Authentication).toString();
        final Vault vault = new Vault(config, 2);

        final String token;

        switch (authType.toLowerCase()) {
            case "userpass":
                token = vault.auth().loginByUserPass(vaultConfigMap.get(ID).toString(), vaultConfigMap.get(SECRET).toString()).getAuthClientToken();
                break;

            case "ldap":
                token = vault.auth().loginByLDAP(vaultConfigMap.get(ID).toString(), vaultConfigMap.get(SECRET).toString()).getAuthClientToken();
                break;

            case "github":
                token = vault.auth().loginByGithub(vaultConfigMap.get(SECRET).toString()).getAuthClientToken();
                break;

            case "approle":
                token = vault.auth().loginByAppRole(vaultConfigMap.get(ID).toString(), vaultConfigMap.get(SECRET).toString()).getAuthClientToken();
                break;

            case "gcp":
                token = vault.auth().loginByGCP(vaultConfigMap.get(ID).toString(), vaultConfigMap.get(SECRET).toString()).getAuthClientToken();
                break;

            case "cert":
                token = vault.auth().loginByCert(vaultConfigMap.get(SECRET).toString()).getAuthClientToken();
                break;

            // An unknown auth type is rejected only after the URL has been read, so a missing
            // vault_url shows up first as a NullPointerException.
            default:
                throw new RuntimeException("Invalid Authentication/ Authentication not supported");
        }
        return token;
    }


    public Map<String, Object> getAllSecrets(Map<String, Object> configMap) throws Exception {

        Map<String, Object> vaultConfigMap = (Map<String, Object>) configMap.get(VAULT_CONFIG);
        final RestResponse restResponse = new Rest()
                .url(vaultConfigMap.get(VAULT_URL).toString() + vaultConfigMap.get(VAULT_PATH).toString())
                .header("X-Vault-Token", getToken(vaultConfigMap))
                .get();

        // Any status outside 200..299, such as a 404 for an unknown path, becomes an exception, so
        // the body is parsed only on success.
        if (restResponse.getStatus() < 200 || restResponse.getStatus() > 299) {
            throw new Exception("Failed to get the credentials from vault server / Invalid Mount Path");
        }

        final String jsonString = new String(restResponse.getBody(), StandardCharsets.UTF_8);
        final JSONObject jsonObj = new JSONObject(jsonString);
        // Only the top-level data object is returned. On a KV version 2 path that object itself
        // holds nested data and metadata entries, which the methods below handle.
        final JSONObject dataSecrets = jsonObj.getJSONObject(DATA);

        return JSONUtils.jsonToMap(dataSecrets);
    }


    @Override
    public String getSecretValue(final Map<String, Object> configMap, final String key) throws Exception {

        Map<String, Object> allSecrets = getAllSecrets(configMap);
        try {
            // The key is looked up at the top level first, then one level down under data, so both
            // response shapes work. If neither level holds it, the resulting NullPointerException
            // is rethrown as "Key Not Found".
            if(allSecrets.containsKey(key)) {
                return allSecrets.get(key).toString();
            }
            else
                return ((Map<String, Object>)allSecrets.get(DATA)).get(key).toString();
        } catch (NullPointerException e) {
            throw new NullPointerException("Key Not Found");
        }
    }


    @Override
    public void putSecret(final Map<String, Object> configMap, final Map<String, String> secret) throws Exception {

        Map<String, Object> vaultConfigMap = (Map<String, Object>) configMap.get(VAULT_CONFIG);
        //To update data along with metadata in HashiCorp, we have to specify data inside "data" key
        //{data: {key1:value1, key2:value2}}
        //HashiCorp will itself maintain it's metaData inside "metadata" key
        Map<String, Object> updated = getAllSecrets(configMap);

        // Both keys present marks the nested shape, so new entries go into the inner map: current
        // {data:{a:1}, metadata:{...}} plus {b:2} posts {data:{a:1,b:2}, metadata:{...}}. In
        // either branch, a new value replaces an old one under the same key.
        if(updated.containsKey(METADATA) && updated.containsKey(DATA)){
            Map<String, Object> updatedMap = (Map<String, Object>)updated.get(DATA);
            updatedMap.putAll(secret);
            updated.put(DATA,updatedMap);
        }else {
            updated.putAll(secret);
        }

        final String requestJson = JSONUtils.map2JsonString(updated);

        // getToken runs again here, so each put logs in twice: once for the read and once for the
        // post.
        final RestResponse restPost = new Rest()
                .url(vaultConfigMap.get(VAULT_URL).toString() + vaultConfigMap.get(VAULT_PATH).toString())
                .header("X-Vault-Token", getToken(vaultConfigMap))
                .body(requestJson.getBytes(StandardCharsets.UTF_8))
                .post();

        if (restPost.getStatus() < 200 || restPost.getStatus() > 299) {
            throw new Exception("Failed to post the credentials to vault server");
        }
    }

    //Change the path to specified mount_path
    @Override
    public String getSecretValueInMountPath(Map<String, Object> configMap, String key, String mountPath) throws Exception {
        Map<String, Object> vaultConfigMap = (Map<String, Object>) configMap.get(VAULT_CONFIG);
        // This changes the caller's nested map, so later calls that reuse the same configMap also
        // target mountPath.
        vaultConfigMap.put(VAULT_PATH,mountPath);
        configMap.put(VAULT_CONFIG,vaultConfigMap);
        Map<String, Object> allSecrets = getAllSecrets(configMap);
        try {
            if(allSecrets.containsKey(key)) {
                return allSecrets.get(key).toString();
            }
            else
                return ((Map<String, Object>)allSecrets.get(DATA)).get(key).toString();
        } catch (NullPointerException e) {
            throw new NullPointerException("Key Not Found");
        }
    }

    @Override
    public void putSecretInMountPath(Map<String, Object> configMap, Map<String, String> secret,String mountPath) throws Exception {
        Map<String, Object> vaultConfigMap = (Map<String, Object>) configMap.get(VAULT_CONFIG);
        vaultConfigMap.put(VAULT_PATH,mountPath);
        configMap.put(VAULT_CONFIG,vaultConfigMap);
        // putSecret reads the mount path back from the map that was just changed.
        putSecret(configMap,secret);
    }
}
