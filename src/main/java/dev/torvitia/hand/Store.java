/*
 * Keeps what the Hand must remember in the app's own preferences: the person's switches, the
 * cube's place, the model settings, the activity list, the answers about apps, the device's key
 * and what the robot told of itself. Until the robot has said otherwise, the robot is the one
 * this build is made for, read from the asset robot.json. The model's key and extra headers are
 * secrets: while the person lets them be remembered they are kept encrypted with a key of the
 * Android key store, otherwise only in memory until the app closes.
 */
package dev.torvitia.hand;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import dev.torvitia.hand.link.Ed25519;
import dev.torvitia.hand.link.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** What the Hand remembers. */
final class Store {

    /** The most activity lines kept. */
    private static final int MOST_ACTIVITY = 50;
    /** The key store's name for the key the secrets are encrypted with. */
    private static final String SECRETS_KEY = "torvitia-hand-secrets";

    private final Context context;
    private final SharedPreferences saved;
    /** The robot this build is made for, read once. */
    private Map<String, Object> shipped;
    /** The secrets while they are not remembered: key, then headers. */
    private String[] held = {"", ""};

    Store(Context context) {
        this.context = context;
        saved = context.getSharedPreferences("hand", Context.MODE_PRIVATE);
    }

    boolean paused() { return saved.getBoolean("paused", false); }

    void paused(boolean paused) { saved.edit().putBoolean("paused", paused).apply(); }

    boolean hidden() { return saved.getBoolean("hidden", false); }

    void hidden(boolean hidden) { saved.edit().putBoolean("hidden", hidden).apply(); }

    boolean forgotten() { return saved.getBoolean("forgotten", false); }

    /** Where the person left the cube; -1 for a coordinate never saved. */
    int[] cubePlace() { return new int[] {saved.getInt("cube_x", -1), saved.getInt("cube_y", -1)}; }

    void cubePlace(int x, int y) { saved.edit().putInt("cube_x", x).putInt("cube_y", y).apply(); }

    String theme() { return saved.getString("theme", "system"); }

    void theme(String theme) { saved.edit().putString("theme", theme).apply(); }

    String modelUrl() { return saved.getString("model_url", ""); }

    String modelName() { return saved.getString("model_name", ""); }

    void model(String url, String name) {
        saved.edit().putString("model_url", url).putString("model_name", name).apply();
    }

    String modelKey() { return secrets()[0]; }

    String modelHeaders() { return secrets()[1]; }

    boolean remembers() { return saved.getBoolean("remember", false); }

    /** Keeps the model's key and headers, encrypted when they are remembered.
     *  @throws IllegalStateException when the phone can't keep them safely */
    synchronized void secrets(String key, String headers) {
        if (!remembers()) {
            held = new String[] {key, headers};
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretsKey());
            byte[] sealed = cipher.doFinal(
                    Json.write(List.of(key, headers)).getBytes(StandardCharsets.UTF_8));
            Base64.Encoder text = Base64.getEncoder();
            saved.edit().putString("secrets",
                    text.encodeToString(cipher.getIV()) + ":" + text.encodeToString(sealed)).apply();
            held = new String[] {"", ""};
        } catch (GeneralSecurityException | IOException cannot) {
            throw new IllegalStateException("the secrets can't be kept", cannot);
        }
    }

    private synchronized String[] secrets() {
        String sealed = saved.getString("secrets", "");
        if (!remembers() || sealed.isEmpty()) return held.clone();
        try {
            String[] parts = sealed.split(":");
            Base64.Decoder text = Base64.getDecoder();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretsKey(),
                    new GCMParameterSpec(128, text.decode(parts[0])));
            List<?> both = (List<?>) Json.parse(new String(
                    cipher.doFinal(text.decode(parts[1])), StandardCharsets.UTF_8));
            return new String[] {Json.string(both.get(0)), Json.string(both.get(1))};
        } catch (GeneralSecurityException | IOException | Json.Malformed | RuntimeException lost) {
            Log.w("TorvitiaHand", "the remembered secrets could not be read", lost);
            return new String[] {"", ""};
        }
    }

    /** The Android key store's key for the secrets, made the first time. */
    private static SecretKey secretsKey() throws GeneralSecurityException, IOException {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (keys.containsAlias(SECRETS_KEY)) return (SecretKey) keys.getKey(SECRETS_KEY, null);
        KeyGenerator making = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        making.init(new KeyGenParameterSpec.Builder(SECRETS_KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return making.generateKey();
    }

    /** Whether the secrets are remembered; they move with the switch. */
    synchronized void remember(boolean remember) {
        if (remember == remembers()) return;
        String[] now = secrets();
        saved.edit().putBoolean("remember", remember).remove("secrets").apply();
        try {
            secrets(now[0], now[1]);
        } catch (IllegalStateException cannot) {
            Log.w("TorvitiaHand", "the secrets stay in memory", cannot);
            saved.edit().putBoolean("remember", false).apply();
            held = now;
        }
    }

    /** The activity list, newest last, each line "<millis> <text>". */
    List<String> activity() { return strings("activity"); }

    void did(String line) {
        List<String> lines = activity();
        lines.add(System.currentTimeMillis() + " " + line);
        while (lines.size() > MOST_ACTIVITY) lines.remove(0);
        saved.edit().putString("activity", Json.write(lines)).apply();
    }

    /** The grants the person switched off. */
    Set<String> off() { return new HashSet<>(strings("off")); }

    void off(String grant, boolean off) {
        Set<String> all = off();
        if (off) all.add(grant); else all.remove(grant);
        saved.edit().putString("off", Json.write(all)).apply();
    }

    /** What was answered for good about an app: the keys answered "always", or "never". */
    Set<String> apps(String word) { return new HashSet<>(strings("apps_" + word)); }

    void app(String key, String word) {
        Set<String> all = apps(word);
        all.add(key);
        saved.edit().putString("apps_" + word, Json.write(all)).apply();
    }

    void forgetApps() { saved.edit().remove("apps_always").remove("apps_never").apply(); }

    private List<String> strings(String name) {
        List<String> list = new ArrayList<>();
        try {
            for (Object one : (List<?>) Json.parse(saved.getString(name, "[]"))) list.add(Json.string(one));
        } catch (Json.Malformed | ClassCastException broken) {
            Log.w("TorvitiaHand", "the saved " + name + " was broken");
        }
        return list;
    }

    /** The device's key seed, made the first time it is needed. */
    synchronized byte[] seed() {
        String seed = saved.getString("seed", "");
        if (seed.isEmpty()) {
            byte[] made = new byte[Ed25519.SEED_BYTES];
            new SecureRandom().nextBytes(made);
            seed = Base64.getEncoder().encodeToString(made);
            saved.edit().putString("seed", seed).apply();
        }
        return Base64.getDecoder().decode(seed);
    }

    /** A new device: a new key, never approved. */
    synchronized void newDevice() {
        saved.edit().remove("seed").putBoolean("approved", false).putBoolean("forgotten", false).apply();
    }

    boolean approved() { return saved.getBoolean("approved", false); }

    void approved(boolean approved) { saved.edit().putBoolean("approved", approved).apply(); }

    /** What the robot told of itself: robot, names, tailnet, ca, profile. */
    Object robot(String what) {
        try {
            Map<String, Object> told = Json.object(Json.parse(saved.getString("robot", "{}")));
            if (told.containsKey(what)) return told.get(what);
        } catch (Json.Malformed broken) {
            Log.w("TorvitiaHand", "what the robot told was broken");
        }
        return shipped().get(what);
    }

    void robot(Map<String, Object> told) {
        Map<String, Object> kept = new java.util.LinkedHashMap<>();
        for (String what : List.of("robot", "names", "tailnet", "ca", "profile")) {
            Object now = told.containsKey(what) ? told.get(what) : robot(what);
            if (now != null) kept.put(what, now);
        }
        saved.edit().putString("robot", Json.write(kept)).apply();
    }

    private synchronized Map<String, Object> shipped() {
        if (shipped == null) {
            try (InputStream in = context.getAssets().open("robot.json")) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) all.write(chunk, 0, n);
                shipped = Json.object(Json.parse(all.toString(StandardCharsets.UTF_8.name())));
            } catch (IOException | Json.Malformed missing) {
                throw new IllegalStateException("the app is missing its robot", missing);
            }
        }
        return shipped;
    }

    /** Everything is wiped; only that it was forgotten stays. */
    synchronized void forget() {
        saved.edit().clear().putBoolean("forgotten", true).apply();
        held = new String[] {"", ""};
    }
}
