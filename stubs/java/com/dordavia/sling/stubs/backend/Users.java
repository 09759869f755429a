// Part of the backend stand-in: the server's user accounts, kept in memory. An account is created
// at its first login; stubs/data/backend_users.json names the tutors' numbers (role 1) and the
// blocked numbers.
package com.dordavia.sling.stubs.backend;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class Users {

    public static final int ROLE_LEARNER = 0;
    public static final int ROLE_TUTOR = 1;

    public static class User {
        public String userName;
        public String phone;
        public int role;
        /** The chat password, given to the app in the login reply. */
        public String password;
        public String fullName;
        public String displayName;
        public String email;
        public String countryISOCode;
        public String contactNo;
        public String profilePic;
        public boolean blocked;
        public String facebookId;
        public String googleId;
        public long creationDate;
        public int groupId = -1;
        /** Logins so far, counting the current one. */
        public int logins;
    }

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static JsonObject data;

    public static synchronized User get(String userName) {
        return userName == null ? null : users.get(userName);
    }

    /** The account of a phone number, created at its first login. */
    public static synchronized User loginByPhone(String phone) {
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                user.logins++;
                return user;
            }
        }
        User user = create("u" + phone);
        user.phone = phone;
        user.contactNo = phone;
        user.role = listed("tutors", phone) ? ROLE_TUTOR : ROLE_LEARNER;
        user.blocked = listed("blocked", phone);
        return user;
    }

    /** The account of a Facebook id or a Google id (one of them is given), created at its first login. */
    public static synchronized User loginBySocial(String facebookId, String googleId) {
        for (User user : users.values()) {
            if (facebookId != null ? facebookId.equals(user.facebookId) : googleId.equals(user.googleId)) {
                user.logins++;
                return user;
            }
        }
        User user = create(facebookId != null ? "fb" + facebookId : "g" + googleId);
        user.facebookId = facebookId;
        user.googleId = googleId;
        return user;
    }

    /** Another account than self whose field (contactNo or displayName) has this value, ignoring case. */
    public static synchronized User findOther(User self, String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            String other = "contactNo".equals(field) ? user.contactNo : user.displayName;
            if (user != self && value.equalsIgnoreCase(other)) {
                return user;
            }
        }
        return null;
    }

    static synchronized JsonObject data() {
        if (data == null) {
            data = Backend.loadJson("backend_users.json").getAsJsonObject();
        }
        return data;
    }

    private static boolean listed(String list, String phone) {
        return Backend.contains(data().getAsJsonArray(list), phone);
    }

    private static User create(String userName) {
        User user = new User();
        user.userName = userName;
        user.password = new BigInteger(64, random).toString(36);
        user.creationDate = System.currentTimeMillis();
        user.logins = 1;
        users.put(userName, user);
        return user;
    }
}
