/*
 * Keeps the last VIN under last_vin: load returns an empty string when none is saved, and save
 * commits synchronously, turning a failed write into an AuthException with code STORAGE_ERROR.
 */
package ru.dorlenix.check;

import android.content.SharedPreferences;

final class SavedVin implements AuthController.VinStore {
    private final SharedPreferences preferences;
    SavedVin(SharedPreferences preferences) { this.preferences = preferences; }
    public String load() { return preferences.getString("last_vin", ""); }
    public void save(String normalizedVin) throws AuthException {
        if (!preferences.edit().putString("last_vin", normalizedVin).commit()) {
            throw new AuthException("STORAGE_ERROR", "Не удалось сохранить VIN. Повторите вход.");
        }
    }
}
