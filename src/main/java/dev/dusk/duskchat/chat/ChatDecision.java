/*
 * Immutable chat-processing outcome: allow carries the message with an empty reason, and deny
 * carries a reason with an empty message.
 */
package dev.dusk.duskchat.chat;

public record ChatDecision(boolean allowed, String message, String reason) {

    public static ChatDecision allow(String message) {
        return new ChatDecision(true, message, "");
    }

    public static ChatDecision deny(String reason) {
        return new ChatDecision(false, "", reason);
    }
}
