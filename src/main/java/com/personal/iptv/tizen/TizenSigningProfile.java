/*
 * Holds, in final fields, the account e-mail, the author and distributor certificates, and the
 * DUIDs the distributor cert covers. ensureProfile uses covers to decide whether it can be reused.
 */
package com.personal.iptv.tizen;

import java.util.Set;

/**
 * Saved set of certs Samsung issued for this install's account. The author
 * cert is reused; the distributor cert gets re-issued whenever the user adds
 * a TV whose DUID isn't already covered.
 */
final class TizenSigningProfile {
    /** Samsung account email. */
    final String accountEmail;
    /** Author cert, reused across distributor re-issues. */
    final TizenCert author;
    /** Distributor cert covering every known TV's DUID. */
    final TizenCert distributor;
    /** DUIDs the distributor cert is currently valid for. */
    final Set<String> coveredDuids;

    public TizenSigningProfile(
            String accountEmail,
            TizenCert author,
            TizenCert distributor,
            Set<String> coveredDuids) {
        this.accountEmail = accountEmail;
        this.author = author;
        this.distributor = distributor;
        // The set is stored as given, not copied; ensureProfile passes the same LinkedHashSet it
        // sent with the distributor request.
        this.coveredDuids = coveredDuids;
    }

    /** Returns {@code true} if this profile can sign a wgt that installs on {@code duid}. */
    public boolean covers(String duid) {
        // Exact string match, so a DUID differing only in letter case is not covered and leads to
        // a new sign-in.
        return coveredDuids.contains(duid);
    }
}
