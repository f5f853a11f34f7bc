/*
 * Immutable holder for the link credentials and target IDs. The constructor normalizes every
 * input, so later checks compare against empty strings rather than null.
 */
package com.belvaro.birdchat;

final class AuthState {
    static final AuthState EMPTY = new AuthState("", "", "", "", "", 0L);

    final String integrationId;
    final String accountEmail;
    final String integrationKey;
    final String guildId;
    final String discordChannelId;
    final long linkedAt;

    AuthState(String integrationId, String accountEmail, String integrationKey, String guildId, String discordChannelId, long linkedAt) {
        this.integrationId = clean(integrationId);
        this.accountEmail = clean(accountEmail);
        this.integrationKey = clean(integrationKey);
        // Guild and channel IDs keep only ASCII digits, so " 12-34 " becomes "1234" and null
        // becomes "".
        this.guildId = digits(guildId);
        this.discordChannelId = digits(discordChannelId);
        this.linkedAt = linkedAt;
    }

    boolean isLinked() {
        // Linked needs an email, a key of at least 16 characters, a guild and a channel;
        // integrationId and linkedAt are not checked.
        return !accountEmail.isEmpty() && integrationKey.length() >= 16 && !guildId.isEmpty() && !discordChannelId.isEmpty();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String digits(String value) {
        return clean(value).replaceAll("[^0-9]", "");
    }
}
