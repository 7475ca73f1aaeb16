/*
 * Holds one chat row filled by Gson, whose SerializedName annotations map the chat_name,
 * chat_message and date_time keys. dateTime stays the server's string.
 */
package showcase.adplay.com.adplayshowcase.util;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message row as the API's JSON gives it.
 */
public class ChatRoomClass {
    @SerializedName("chat_name")
    private String chatName;
    @SerializedName("chat_message")
    private String chatMessage;
    @SerializedName("date_time")
    private String dateTime;

    public String getChatName() {
        return chatName;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public String getDateTime() {
        return dateTime;
    }
}
