/*
 * Where TizenCertManager keeps the signing profile between installs. load returns null when none
 * was saved yet.
 */
package com.personal.iptv.tizen;

import java.io.IOException;

/** Persistent store for the one saved {@link TizenSigningProfile}. */
interface CertStorage {
    /** The saved profile, or null when there is none. */
    TizenSigningProfile load() throws IOException;

    /** Replaces the saved profile. */
    void save(TizenSigningProfile profile) throws IOException;
}
