/*
 * The configured identity providers, stored as one JSON list in the host's plugin settings.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.util.List;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;

public class IdpConfManager {
    private static final String IDENTITY_PROVIDERS = KerbConfManager.KEY_PREFIX + "identityProviders";
    private static final Gson GSON = new Gson();

    private final PluginSettingsFactory pluginSettingsFactory;

    public IdpConfManager(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Each entry is read as a SAML or an OpenID Connect configuration by its kind; none are
     * configured when nothing is stored.
     */
    public List<IdpConfiguration> getIdentityProviders() {
        return Option.of((String) pluginSettingsFactory.createGlobalSettings().get(IDENTITY_PROVIDERS))
                     .map(json -> Stream.ofAll(JsonParser.parseString(json).getAsJsonArray()).map(IdpConfManager::read))
                     .getOrElse(Stream::empty)
                     .toJavaList();
    }

    private static IdpConfiguration read(JsonElement idp) {
        boolean saml = IdpConfiguration.Kind.SAML.name().equals(idp.getAsJsonObject().get("kind").getAsString());
        return GSON.fromJson(idp, saml ? SamlIdpConfiguration.class : OidcIdpConfiguration.class);
    }
}
