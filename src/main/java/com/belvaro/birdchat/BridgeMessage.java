/*
 * An immutable message fetched from the API; null fields are replaced so formatting never sees
 * null, and a missing author shows as Discord.
 */
package com.belvaro.birdchat;

final class BridgeMessage {
    final String id;
    final String author;
    final String authorId;
    final String content;

    BridgeMessage(String id, String author, String authorId, String content) {
        this.id = id == null ? "" : id;
        this.author = author == null ? "Discord" : author;
        this.authorId = authorId == null ? "" : authorId;
        this.content = content == null ? "" : content;
    }
}
