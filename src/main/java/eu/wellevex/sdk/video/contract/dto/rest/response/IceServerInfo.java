/*
 * Holds an ICE server URL with credentials, turning a missing username or password into an empty
 * string.
 */
package eu.wellevex.sdk.video.contract.dto.rest.response;

import lombok.Data;

@Data
public class IceServerInfo { // data transfer object
    private String url;
    private String username = "";
    private String password = "";

    /**
     * Reachable only through reflection; the field initialisers keep username and password empty.
     */
    @SuppressWarnings("unused")
    private IceServerInfo() {
    }

    public IceServerInfo(String url, String username, String password) {
        this.url = url;
        // Goes through the setters so a null argument is stored as "" and not null.
        this.setUsername(username);
        this.setPassword(password);
    }

    /**
     * Declared by hand, so Lombok does not generate this setter.
     */
    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }
}
