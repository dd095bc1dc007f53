/*
 * A SAML identity provider, with what its metadata told and the settings of its SAML page.
 */
package org.obredor.atlaskerb.saml;

import java.util.Collections;
import java.util.List;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public class SamlIdpConfiguration extends IdpConfiguration {
    private boolean encryptedAssertionsRequired;
    private String metadataUrl;
    /** Blank until metadata or a first login stores it. */
    private String idpEntityId;
    /** The certificates, base64 encoded, whose signatures the provider's responses are trusted by. */
    private List<String> signingCertificates;

    public boolean isEncryptedAssertionsRequired() {
        return encryptedAssertionsRequired;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }

    public List<String> getSigningCertificates() {
        return signingCertificates == null ? Collections.emptyList() : signingCertificates;
    }
}
