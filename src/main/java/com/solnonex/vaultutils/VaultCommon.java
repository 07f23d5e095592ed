/*
 * Holds the shared map keys: vault_type and vault_config at the top level, the connection and
 * login entries inside vault_config, and the data keys of server JSON.
 */
package com.solnonex.vaultutils;

//  Define the required constants here
public class VaultCommon {
  public static final String ID = "id";
  public static final String SECRET = "secret";
  public static final String Authentication = "auth_type";
  public static final String VAULT_URL = "vault_url";
  public static final String VAULT_CONFIG = "vault_config";
  public static final String VAULT_PATH = "path";
  public static final String VAULT_TYPE = "vault_type";
  public static final String DATA = "data";
  public static final String METADATA = "metadata";



}
