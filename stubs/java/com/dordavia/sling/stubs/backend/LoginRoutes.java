// Part of the backend stand-in: the server side of sign-in and the account (OTP by SMS, direct
// login by Facebook, Google or a partner-verified number, the partner's number check, the IP
// country lookup, chat sign-in, profile, institution codes, countries, translation languages and
// tutor groups). Its data files are in stubs/data/.
package com.dordavia.sling.stubs.backend;

import com.dordavia.sling.network.ApiEndpoints.ApiEndpoint;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginRoutes {

    private static final SecureRandom random = new SecureRandom();
    /** The last code sent to each number, until it is used. */
    private static final Map<String, String> otpByPhone = new HashMap<>();
    /** How many accounts applied each institution code. */
    private static final Map<String, Integer> institutionCodeUses = new HashMap<>();

    public static void install() {
        Backend.route(ApiEndpoint.POST_REQUEST_OTP, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                String phone = Backend.str(Backend.json(body), "phoneNo");
                if (phone == null || !phone.matches("\\d{6,15}")) {
                    return Backend.Reply.envelope(400, null);
                }
                String code = String.format(Locale.US, "%04d", random.nextInt(10000));
                synchronized (otpByPhone) {
                    otpByPhone.put(phone, code);
                }
                SmsRetriever.deliver(phone, "<#> Your Sling verification code is " + code);
                return Backend.Reply.envelope(200, null);
            }
        });
        Backend.route(ApiEndpoint.POST_LOGIN_OTP, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                JsonObject request = Backend.json(body);
                String phone = Backend.str(request, "phoneNo");
                String otp = Backend.str(request, "otp");
                boolean valid;
                synchronized (otpByPhone) {
                    valid = phone != null && otp != null && otp.equals(otpByPhone.get(phone));
                    if (valid) {
                        otpByPhone.remove(phone);
                    }
                }
                if (!valid) {
                    JsonObject data = new JsonObject();
                    data.addProperty("validOTP", false);
                    return Backend.Reply.envelope(200, data);
                }
                Users.User user = Users.loginByPhone(phone);
                return loginReply(user, Backend.str(request, "countryISOCode"), false, null);
            }
        });
        Backend.route(ApiEndpoint.POST_LOGIN_DIRECT, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                JsonObject request = Backend.json(body);
                String facebookId = Backend.str(request, "facebookId");
                String googleId = Backend.str(request, "googleId");
                String msisdn = Backend.str(request, "msisdn");
                Users.User user;
                if (facebookId != null || googleId != null) {
                    user = Users.loginBySocial(facebookId, googleId);
                    if (user.logins == 1) {
                        user.fullName = Backend.str(request, "fullName");
                        user.email = Backend.str(request, "email");
                        user.profilePic = Backend.str(request, "profilePicUrl");
                    }
                } else if (msisdn != null && msisdn.equals(partnerMsisdn())) {
                    user = Users.loginByPhone(msisdn);
                } else {
                    // Neither a social account nor a number the partner has vouched for.
                    return Backend.Reply.envelope(403, null);
                }
                return loginReply(user, Backend.str(request, "countryISOCode"), true, Backend.str(request, "signupMethod"));
            }
        });
        Backend.route(ApiEndpoint.POST_GET_ROBI_API, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                // The partner's plain-text answer naming the number of the connection.
                String msisdn = partnerMsisdn();
                return Backend.Reply.http(200, msisdn.isEmpty() ? "status>>NOT_FOUND\n" : "msisdn>>Value>>" + msisdn + "\nstatus>>OK\n");
            }
        });
        Backend.route(ApiEndpoint.GET_LOCATION_FROM_IP_API_URL, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                JsonObject reply = new JsonObject();
                reply.addProperty("country", System.getProperty("sling.ip.country", "BD"));
                return Backend.Reply.http(200, reply);
            }
        });
        Backend.route(ApiEndpoint.POST_CHAT_LOGIN, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                JsonObject request = Backend.json(body);
                Users.User user = Users.get(Backend.str(request, "userName"));
                if (user == null || !user.password.equals(Backend.str(request, "password"))) {
                    return Backend.Reply.envelope(401, null);
                }
                return Backend.Reply.envelope(user.blocked ? 403 : 200, null);
            }
        });
        Backend.route(ApiEndpoint.POST_EDIT_PROFILE_DETAILS, new Backend.UserRoute() {
            @Override
            protected Backend.Reply handle(JsonObject request, Users.User user) {
                String contactNo = Backend.str(request, "contactNo");
                String displayName = Backend.str(request, "displayName");
                if (Users.findOther(user, "contactNo", contactNo) != null) {
                    return Backend.Reply.http(409, null);
                }
                if (Users.findOther(user, "displayName", displayName) != null) {
                    return Backend.Reply.http(422, null);
                }
                synchronized (Users.class) {
                    user.fullName = Backend.str(request, "fullName");
                    user.displayName = displayName;
                    user.email = Backend.str(request, "email");
                    user.contactNo = contactNo;
                    user.countryISOCode = Backend.str(request, "countryISOCode");
                }
                return Backend.Reply.envelope(200, null);
            }
        });
        Backend.route(ApiEndpoint.POST_UPDATE_PROFILE_PIC, new Backend.UserRoute() {
            @Override
            protected Backend.Reply handle(JsonObject request, Users.User user) {
                user.profilePic = Backend.str(request, "profilePicUrl");
                return Backend.Reply.envelope(200, null);
            }
        });
        Backend.route(ApiEndpoint.POST_VERIFY_INSTITUTION_CODE, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                JsonObject code = institutionCode(Backend.str(Backend.json(body), "promoCode"));
                if (code == null) {
                    return Backend.Reply.http(400, null);
                }
                return Backend.Reply.http(usable(code) ? 200 : 403, null);
            }
        });
        Backend.route(ApiEndpoint.POST_APPLY_INSTITUTION_CODE, new Backend.UserRoute() {
            @Override
            protected Backend.Reply handle(JsonObject request, Users.User user) {
                JsonObject code = institutionCode(Backend.str(request, "promoCode"));
                if (code == null) {
                    return Backend.Reply.http(400, null);
                }
                int groupId = code.get("groupId").getAsInt();
                synchronized (institutionCodeUses) {
                    if (!usable(code) || user.groupId == groupId) {
                        return Backend.Reply.http(403, null);
                    }
                    String key = code.get("code").getAsString().toLowerCase(Locale.US);
                    Integer uses = institutionCodeUses.get(key);
                    institutionCodeUses.put(key, uses == null ? 1 : uses + 1);
                }
                user.groupId = groupId;
                JsonObject reply = new JsonObject();
                reply.addProperty("groupId", groupId);
                return Backend.Reply.http(200, reply);
            }
        });
        Backend.route(ApiEndpoint.POST_GET_SUPPORTED_COUNTRIES, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                return Backend.Reply.http(200, Backend.loadJson("countries.json"));
            }
        });
        Backend.route(ApiEndpoint.POST_GET_COUNTRY_CONFIGURATION, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                String iso = Backend.str(Backend.json(body), "countryISOCode");
                JsonObject enabled = Backend.loadJson("country_configuration.json").getAsJsonObject();
                JsonObject countryConfiguration = new JsonObject();
                countryConfiguration.addProperty("facebookEnabled", Backend.contains(enabled.getAsJsonArray("facebookEnabled"), iso));
                countryConfiguration.addProperty("googleEnabled", Backend.contains(enabled.getAsJsonArray("googleEnabled"), iso));
                JsonObject configuration = new JsonObject();
                configuration.add("slingCountryConfiguration", countryConfiguration);
                return Backend.Reply.envelope(200, configuration);
            }
        });
        Backend.route(ApiEndpoint.POST_GET_TRANSLATION_CONFIG_FOR_LEARNER, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                if (Users.get(Backend.str(Backend.json(body), "userName")) == null) {
                    return Backend.Reply.http(400, null);
                }
                return Backend.Reply.http(200, Backend.loadJson("translation_languages.json"));
            }
        });
        Backend.route(ApiEndpoint.POST_GET_GROUPS_FOR_TUTOR, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                Users.User user = Users.get(Backend.str(Backend.json(body), "userName"));
                if (user == null || user.role != Users.ROLE_TUTOR) {
                    return Backend.Reply.http(400, null);
                }
                JsonArray groups = new JsonArray();
                for (JsonElement group : Backend.loadJson("tutor_groups.json").getAsJsonObject().getAsJsonArray("groups")) {
                    if (Backend.contains(group.getAsJsonObject().getAsJsonArray("tutors"), user.phone)) {
                        groups.add(group.getAsJsonObject().get("groupId"));
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("groups", groups);
                return Backend.Reply.http(200, reply);
            }
        });
    }

    /**
     * The login reply: 401 with the user name for a blocked account, else the account's data (201
     * when it was just created), with the social fields for a direct login.
     */
    private static Backend.Reply loginReply(Users.User user, String countryISOCode, boolean direct, String signupMethod) {
        JsonObject data = new JsonObject();
        data.addProperty("userName", user.userName);
        if (user.blocked) {
            return Backend.Reply.envelope(401, data);
        }
        if (user.countryISOCode == null) {
            user.countryISOCode = countryISOCode;
        }
        data.addProperty("password", user.password);
        data.addProperty("role", user.role);
        data.addProperty("profileMandatory", isEmpty(user.fullName) || isEmpty(user.displayName));
        data.addProperty("otherCountry", !supportedCountry(countryISOCode));
        data.addProperty("userOld", user.logins > 1);
        data.addProperty("firstLogin", user.logins == 1);
        data.addProperty("creationDate", user.creationDate);
        data.addProperty("groupId", user.groupId);
        if (!direct) {
            data.addProperty("validOTP", true);
        } else {
            data.addProperty("facebookId", user.facebookId);
            data.addProperty("googleId", user.googleId);
            data.addProperty("email", user.email);
            data.addProperty("signupMethod", signupMethod);
        }
        return Backend.Reply.envelope(user.logins == 1 ? 201 : 200, data);
    }

    /** The number the partner reports for this connection: setting sling.partner.msisdn, else the data file's. */
    private static String partnerMsisdn() {
        return System.getProperty("sling.partner.msisdn", Users.data().get("partnerMsisdn").getAsString());
    }

    private static boolean supportedCountry(String iso) {
        for (JsonElement country : Backend.loadJson("countries.json").getAsJsonObject().getAsJsonArray("supportedCountryList")) {
            if (country.getAsJsonObject().get("countryCode").getAsString().equals(iso)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject institutionCode(String promoCode) {
        return Backend.find(Backend.loadJson("institution_codes.json").getAsJsonObject().getAsJsonArray("codes"), "code", promoCode);
    }

    /** Not past its last day (validUntil, yyyy-MM-dd) and not used by maxUses accounts yet. */
    private static boolean usable(JsonObject code) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Integer uses;
        synchronized (institutionCodeUses) {
            uses = institutionCodeUses.get(code.get("code").getAsString().toLowerCase(Locale.US));
        }
        return today.compareTo(code.get("validUntil").getAsString()) <= 0
                && (uses == null ? 0 : uses) < code.get("maxUses").getAsInt();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
