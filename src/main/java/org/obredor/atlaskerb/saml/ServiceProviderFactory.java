/*
 * Builds the service provider side of SAML logins; here, the check that tells apart identity
 * providers that trust the same signing certificate.
 */
package org.obredor.atlaskerb.saml;

import io.vavr.collection.Stream;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

public final class ServiceProviderFactory {

    private ServiceProviderFactory() {
    }

    /**
     * Another SAML provider among idps that trusts one of idp's signing certificates, or null
     * when none does. A response signed with a shared certificate could come from either.
     */
    public static SamlIdpConfiguration idpSharingSigningCert(SamlIdpConfiguration idp, Collection<IdpConfiguration> idps) {
        return Stream.ofAll(idps)
                     .filter(IdpConfiguration::isSaml)
                     .map(SamlIdpConfiguration.class::cast)
                     .filter(other -> !StringUtils.equals(other.getId(), idp.getId()))
                     .find(other -> other.getSigningCertificates().stream().anyMatch(idp.getSigningCertificates()::contains))
                     .getOrNull();
    }
}
