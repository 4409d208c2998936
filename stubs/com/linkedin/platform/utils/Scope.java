// Stand-in for the LinkedIn mobile SDK: the permissions a sign-in asks for; toString gives their
// names, separated by spaces.
package com.linkedin.platform.utils;

public class Scope {
    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_FULLPROFILE = new LIPermission("r_fullprofile");
    public static final LIPermission R_EMAILADDRESS = new LIPermission("r_emailaddress");
    public static final LIPermission R_CONTACTINFO = new LIPermission("r_contactinfo");
    public static final LIPermission RW_COMPANY_ADMIN = new LIPermission("rw_company_admin");
    public static final LIPermission W_SHARE = new LIPermission("w_share");

    private final LIPermission[] permissions;

    private Scope(LIPermission[] permissions) {
        this.permissions = permissions;
    }

    public static Scope build(LIPermission... permissions) {
        return new Scope(permissions);
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (LIPermission permission : permissions) {
            if (names.length() > 0) {
                names.append(' ');
            }
            names.append(permission.name);
        }
        return names.toString();
    }

    public static class LIPermission {
        private final String name;

        LIPermission(String name) {
            this.name = name;
        }
    }
}
