// Stand-in for the Branch SDK (io.branch.referral.BranchError under its obfuscated name e): a() is
// getMessage().
package io.branch.referral;

public class e {

    private final String message;

    public e(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
