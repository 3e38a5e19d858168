package com.beltato.moooplus;

import java.util.ArrayList;
import java.util.Hashtable;

import portfolio.Member;
import portfolio.Team;

/**
 * Holds login state and the list of teams in one lazily created, process-wide instance. Member
 * lookups scan every team's members in order and return the first match, so a member listed in two
 * teams is found in the earlier one. reset swaps in an empty instance, and code that kept the old
 * reference keeps the old state.
 */
public class Session {
    private static Session instance;
    public String email;
    public String authToken;
    public Member currentUser;
    public String password;
    public ArrayList<Team> groups;

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Falls back to the username itself when no member matches, which also happens while groups is
     * null.
     */
    public String displayNameOf(String username) {
        Member u = findUserByUsername(username);
        if (u == null) {
            return username;
        }
        return u.fullName;
    }

    /**
     * A null username matches the first member whose username is also null.
     */
    public Member findUserByUsername(String username) {
        if (groups == null) {
            return null;
        }
        for (Team group : groups) {
            for (Member user : group.members) {
                if (user.username != null && user.username.equals(username)) {
                    return user;
                }
                if (user.username == null && username == null) {
                    return user;
                }
            }
        }
        return null;
    }

    public Member findUserByName(String name) {
        if (groups == null) {
            return null;
        }
        for (Team group : groups) {
            for (Member user : group.members) {
                if (user.fullName != null && user.fullName.equals(name)) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Anonymous means a user object without a username; with no current user at all, this is
     * false.
     */
    public boolean isAnonymous() {
        return currentUser != null && currentUser.username == null;
    }

    public boolean isNotVerified() {
        return currentUser != null && !currentUser.hasEntries();
    }

    /**
     * False when currentUser is null, since both checks require a user.
     */
    public boolean needsLogin() {
        return isAnonymous() || isNotVerified();
    }

    /**
     * Sends "Token <token>" only when a token is set; otherwise returns an empty table.
     */
    public static Hashtable<String, String> buildAuthHeaders() {
        Hashtable<String, String> authHeaders = new Hashtable<>();
        if (Session.getInstance().authToken != null) {
            authHeaders.put("Authorization", "Token " + Session.getInstance().authToken);
        }
        return authHeaders;
    }

    public boolean isVerified() {
        return currentUser != null && currentUser.isTeacher();
    }

    /**
     * Replaces the instance rather than clearing fields, so the next getInstance sees all fields
     * null.
     */
    public static void reset() {
        instance = new Session();
    }
}
