/*
 * Small stand-in for a fingerprint-prompt library that is not served (kept under the obfuscated
 * names its callers use): the callback told how a fingerprint prompt ended.
 */
package com.a.a;

public interface a {

    /** The platform SDK cannot do fingerprints. */
    void a();

    /** The device has no fingerprint hardware. */
    void b();

    /** No fingerprint is enrolled. */
    void c();

    /** The app is not permitted to use fingerprints. */
    void d();

    /** Authentication ended with an error. */
    void a(String errorMessage);

    /** A fingerprint was recognised. */
    void e();
}
