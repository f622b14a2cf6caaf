/*
 * Wraps a UUID as a message identifier. Equality, hashing, ordering and the string form all
 * delegate to that UUID.
 */
package net.belnetec.androidsdk.chats;

import java.io.Serializable;
import java.util.UUID;

public final class ChatMessageId implements Serializable, Comparable<ChatMessageId> {

   private UUID _id;
   /**
    * The string must be in UUID form, because UUID.fromString throws IllegalArgumentException
    * otherwise.
    */
   public ChatMessageId(String str) { _id = UUID.fromString(str); }
   public ChatMessageId(UUID id) { _id = id; }

   public static ChatMessageId Random() { return new ChatMessageId(UUID.randomUUID()); }

   @Override
   public int compareTo(ChatMessageId o) {
      return _id.compareTo(o._id);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof ChatMessageId && _id.equals(((ChatMessageId)obj)._id);
   }

   @Override
   public int hashCode() {
      return _id.hashCode();
   }

   @Override
   public String toString() {
      return _id.toString();
   }
}
