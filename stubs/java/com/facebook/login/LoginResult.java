// Stand-in for the Facebook SDK (com.facebook.login.LoginResult).
package com.facebook.login;

public class LoginResult {
}
