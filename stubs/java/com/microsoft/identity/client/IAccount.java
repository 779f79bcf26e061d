// Stand-in for MSAL (com.microsoft.identity.client): the signed-in account. Only the members the
// app calls.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
}
