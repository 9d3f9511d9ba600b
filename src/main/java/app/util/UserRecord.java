/*
 * Holds a user's id, email and display name, and writes them as one JSON object under the keys
 * "id", "email" and "name". A field left null is left out of the object, so an empty record is
 * written as {}.
 */
package app.util;

import java.io.IOException;

public final class UserRecord implements JsonWriter.JsonSerializable {
    private String userId;
    private String email;
    private String displayName;

    public UserRecord() {

    }

    public UserRecord(String userId, String email, String displayName) {
        this.userId = userId;
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Copies all three fields, which are all Strings, into a new record, so changing the copy
     * through its setters leaves the source unchanged.
     */
    public UserRecord(UserRecord otherUser) {
        this(otherUser.userId, otherUser.email, otherUser.displayName);
    }

    @Override
    public final void serialize(JsonWriter writer) throws IOException {
        writer.beginObject();
        if (userId != null) {
            writer.name("id").value(userId);
        }
        if (email != null) {
            writer.name("email").value(email);
        }
        if (displayName != null) {
            writer.name("name").value(displayName);
        }
        writer.endObject();
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    /**
     * Sets the field that serialize writes under "id".
     */
    public final void setId(String id) {
        this.userId = id;
    }

    public final void setName(String name) {
        this.displayName = name;
    }
}
