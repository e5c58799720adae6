/*
 * Holds a user name, an optional set of roles and an authentication flag as a result object. The
 * annotated constructor reads these three JSON properties, and the nested serializer writes them
 * back under the same keys. toString lists the user and roles only when the flag is set.
 */
package com.elnoza.objects.server;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.rapidminer.operator.ResultObjectAdapter;

import java.io.IOException;
import java.util.Set;

/**
 * Result object containing the user name and optionally the roles of the current user.
 */
@JsonSerialize(using = WebAuthenticationObject.WebAuthenticationObjectSerializer.class)
public class WebAuthenticationObject extends ResultObjectAdapter {

    private static final long serialVersionUID = -3657646624170182216L;

    /**
     * These keys are shared by the constructor and the serializer, so renaming one changes both
     * the read and the write side.
     */
    public static final String JSON_PROPERTY_USER_NAME = "userName";

    public static final String JSON_PROPERTY_ROLES = "roles";

    public static final String JSON_PROPERTY_AUTHENTICATED = "authenticated";

    private final String userName;

    private final Set<String> roles;

    private final boolean isAuthenticated;


    @JsonCreator
    public WebAuthenticationObject(@JsonProperty(JSON_PROPERTY_USER_NAME) final String userName,
            @JsonProperty(value = JSON_PROPERTY_ROLES) final Set<String> roles,
            @JsonProperty(value = JSON_PROPERTY_AUTHENTICATED) final boolean isAuthenticated) {
        super();
        this.userName = userName;
        this.roles = roles;
        this.isAuthenticated = isAuthenticated;
    }

    public String getUserName() {
        return userName;
    }

    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        // The roles are only iterated on this branch, so roles must be non-null whenever the user
        // is authenticated. For example, user "x" with roles {a, b} gives "User 'x' with roles:
        // [a, b]". The role order follows the set's iteration order.
        if (isAuthenticated) {
            final StringBuilder builder = new StringBuilder();
            builder.append("User '");
            builder.append(userName);
            builder.append("' with roles: [");

            // The flag adds a separator only before the second and later roles. An empty set
            // yields "[]".
            boolean isFirst = true;
            for (final String role : roles) {
                if (!isFirst) {
                    builder.append(", ");
                }
                isFirst = false;
                builder.append(role);
            }
            builder.append("]");
            return builder.toString();
        } else {
            return "No user authenticated.";
        }
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public static class WebAuthenticationObjectSerializer extends StdSerializer<WebAuthenticationObject> {

        public WebAuthenticationObjectSerializer() {
            super(WebAuthenticationObject.class);
        }

        @Override
        public void serialize(final WebAuthenticationObject value, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
            // Fields are written in a fixed order straight from the private fields. Roles go
            // through writeObjectField, so a null set is written as JSON null.
            gen.writeStartObject();
            gen.writeStringField(JSON_PROPERTY_USER_NAME, value.userName);
            gen.writeObjectField(JSON_PROPERTY_ROLES, value.roles);
            gen.writeBooleanField(JSON_PROPERTY_AUTHENTICATED, value.isAuthenticated);
            gen.writeEndObject();
        }
    }
}
