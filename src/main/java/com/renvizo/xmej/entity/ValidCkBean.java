/*
 * BaseResult response carrying a LoginResult.User, which the verification screen saves on success.
 */
package com.renvizo.xmej.entity;

public class ValidCkBean extends BaseResult {
    LoginResult.User user;

    public LoginResult.User getUser() {
        return user;
    }

    public void setUser(LoginResult.User user) {
        this.user = user;
    }

}
