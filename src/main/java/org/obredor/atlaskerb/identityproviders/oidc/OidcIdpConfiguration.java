/*
 * An OpenID Connect identity provider, plain or of a kind that an OIDC library represents.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import io.vavr.control.Option;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class OidcIdpConfiguration extends IdpConfiguration {
    private boolean mfaSupported;
    private boolean mfaRequired;

    public boolean mfaSupported() {
        return mfaSupported;
    }

    public boolean mfaRequired() {
        return mfaRequired;
    }

    /**
     * The name the OIDC library knows a kind by, such as "github"; empty for plain OpenID Connect,
     * which the plug-in handles itself.
     */
    public static Option<String> getOidcLibRepresentation(Kind kind) {
        return Option.when(kind == Kind.GITHUB, "github");
    }
}
