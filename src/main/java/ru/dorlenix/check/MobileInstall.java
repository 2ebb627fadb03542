/*
 * Validates a server-sent mobile APN catalog and turns an operator choice into install parameters.
 * The constructor checks the catalog against the advertised capabilities and then checks each
 * profile. It keeps the catalog re-parsed from its string form, and profile, valid and parameters
 * read only that stored catalog.
 */
package ru.dorlenix.check;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileInstall {
    final JSONObject catalog;

    /**
     * Any WireJson.Fault raised during the checks becomes a MOBILE_CONFIGURATION_UNSUPPORTED
     * AuthException, while the revision-mismatch AuthException passes through unchanged.
     */
    MobileInstall(Contracts contracts, JSONObject value, JSONObject caps) throws AuthException {
        try {
            contracts.http("MobileProfiles", value);
            if (!matches(value, caps)) {
                throw new AuthException("APN_CATALOG_REVISION_MISMATCH", "Каталог операторов изменился. Откройте установку заново и подтвердите новый выбор.");
            }
            // "custom" is reserved for a user-entered APN, so no catalog profile may use it.
            Set<String> ids = new HashSet<>();
            ids.add("custom");
            JSONArray profiles = value.optJSONArray("profiles");
            // A catalog with more than 64 profiles is rejected before any profile is examined.
            if (profiles.length() > 64) {
                throw WireJson.fault("PROTOCOL_ERROR");
            }
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                // ids.add returns false on a repeat, so a duplicate id or the reserved one is
                // rejected here, as are an empty id, an empty name and an APN that fails validApn.
                if (profile.optString("id").isEmpty()
                        || !ids.add(profile.optString("id"))
                        || profile.optString("name").isEmpty()
                        || !validApn(profile.optString("apn"))) {
                    throw WireJson.fault("PROTOCOL_ERROR");
                }
            }
        } catch (WireJson.Fault ex) {
            throw new AuthException("MOBILE_CONFIGURATION_UNSUPPORTED", "Сервер вернул неподдерживаемые настройки SIM/APN. Установка не отправлена.");
        }
        catalog = WireJson.parse(value.toString());
    }

    /**
     * True only when caps holds a mobile_install object whose catalog_revision, catalog_sha256 and
     * initial_reboot all agree with the catalog; a null catalog or null caps gives false.
     */
    static boolean matches(JSONObject catalog, JSONObject caps) {
        JSONObject advertised = caps == null ? null : caps.optJSONObject("mobile_install");
        return advertised != null
                && catalog != null
                && catalog.optString("catalog_revision").equals(advertised.optString("catalog_revision"))
                && catalog.optString("catalog_sha256").equals(advertised.optString("catalog_sha256"))
                && Contracts.same(
                        catalog.optJSONObject("initial_reboot"), advertised.optJSONObject("initial_reboot"));
    }

    /**
     * Accepts 1 to 100 characters of dot-separated labels, each 1 to 63 letters, digits or
     * hyphens, not starting or ending with a hyphen; "internet.example" passes, while "-net",
     * "a..b" and "net." fail.
     */
    static boolean validApn(String value) {
        return value != null
                && value.length() >= 1
                && value.length() <= 100
                && value.matches(
                        "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
                                + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
    }

    /**
     * Returns the first profile with this id, or null; the constructor keeps ids unique.
     */
    JSONObject profile(String id) {
        JSONArray profiles = catalog.optJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.optJSONObject(i).optString("id").equals(id)) {
                return profiles.optJSONObject(i);
            }
        }
        return null;
    }

    boolean valid(String id, String apn) {
        return "custom".equals(id) ? validApn(apn) : profile(id) != null;
    }

    /**
     * For a catalog id the custom argument is ignored. For "custom" the entered APN is added, so
     * ("custom", "internet") gives mobile_operator, apn_catalog_revision and apn "internet".
     */
    JSONObject parameters(String id, String custom) {
        if (!valid(id, custom)) {
            throw WireJson.fault("MOBILE_APN_INVALID");
        }
        JSONObject result = WireJson.obj(
                "mobile_operator", id,
                "apn_catalog_revision", catalog.optString("catalog_revision"));
        if ("custom".equals(id)) {
            try {
                result.put("apn", custom);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return result;
    }
}
