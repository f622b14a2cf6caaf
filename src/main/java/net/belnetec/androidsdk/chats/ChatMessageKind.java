/*
 * Maps integer codes 0 to 3 to message kinds. byCode searches linearly and returns Unknown for any
 * unlisted code, for example 7.
 */
package net.belnetec.androidsdk.chats;

public enum ChatMessageKind {

    Unknown(0), 
    Message(1),
    Add(2),
    Kick(3);
    
    private int _code;

    ChatMessageKind(int code) {
       _code = code;
    }
    
    public int code() {
        return _code;
    }
    
    public static ChatMessageKind byCode(int code) {
        for (ChatMessageKind i : ChatMessageKind.values())
            if (i.code() == code)
                return i;
        return ChatMessageKind.Unknown;
    }
}
