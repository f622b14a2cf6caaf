/*
 * Holds an unsent message's ID, text and optional expiry; all three are set once in the
 * constructor, and expiresIn may be null.
 */
package net.belnetec.androidsdk.chats;

public class UnsentChatMessageImpl implements UnsentChatMessage
{
    public ChatMessageId getId()
    {
        return _id;
    }

    public String getMessage()
    {
        return _message;
    }

    public Integer getExpiresIn()
    {
        return _expiresIn;
    }

    public UnsentChatMessageImpl(ChatMessageId id, String message, Integer expiresIn)
    {
        _id = id;
        _message = message;
        _expiresIn = expiresIn;
    }

    private final ChatMessageId _id;
    private final String _message;
    private final Integer _expiresIn;
}
