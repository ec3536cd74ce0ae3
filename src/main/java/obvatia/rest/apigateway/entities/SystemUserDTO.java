/*
 * Holds one user as the server's gateway user list carries it; UserService finds users by name or
 * id and checks a typed password by hashing it the same way.
 */
package obvatia.rest.apigateway.entities;

/**
 * A user of the server; the password is the SHA-512 hash that ABSSHA512Encryption gives.
 */
public class SystemUserDTO {

    /**
     * UserService compares this with equals on the stored value, so a null id here makes
     * getSystemUserByID throw.
     */
    private Long id;
    private String userName;
    private String password;
    /**
     * The mock list gives 2, and the tests expect languageID 2 in the session header.
     */
    private Long languageId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }
}
