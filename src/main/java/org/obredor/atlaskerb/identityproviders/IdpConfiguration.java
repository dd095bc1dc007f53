/*
 * An identity provider the users log in through. Its kind tells whether it speaks SAML or OpenID
 * Connect, and so which of the two subclasses holds it.
 */
package org.obredor.atlaskerb.identityproviders;

public abstract class IdpConfiguration {

    public enum Kind {
        SAML,
        OIDC,
        /** GitHub sign-in, configured as an OpenID Connect provider. */
        GITHUB
    }

    private String id;
    private String name;
    private Kind kind;
    /** The TLS certificate pinned for the provider's metadata or discovery URL; blank when none. */
    private String tlsFingerprint;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    public boolean isSaml() {
        return kind == Kind.SAML;
    }

    /** Every kind but SAML is an OpenID Connect provider. */
    public boolean isOidc() {
        return !isSaml();
    }
}
