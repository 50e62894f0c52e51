package com.welrolor.fieldapp.model;

import java.io.Serializable;

/**
 * Serializable record of a signed-in user's name, company, account and login credentials, with no
 * behaviour of its own.
 */
public class User implements Serializable {

    private static final long serialVersionUID = -1886540390642448755L;

    public String firstName;
    public String lastName;
    public int companyId;
    public String companyName;
    public String userName;
    public String password;
    public int accountId;
}
