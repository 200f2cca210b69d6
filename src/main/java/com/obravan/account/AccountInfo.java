/*
 * Plain holder of the channel SDK's logged-in account, with an id and a nickname that are each set
 * and read through accessors.
 */
package com.obravan.account;

/**
 * The channel SDK's logged-in account.
 */
public class AccountInfo {

    private String id;
    private String nickname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
