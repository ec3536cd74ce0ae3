/*
 * Maps one element of the server's gateway user list. A user with rights on several resources
 * appears once per resource, with the user repeated in each element, and UserService checks a
 * right only against the element whose user and resource both match.
 */
package obvatia.rest.apigateway.entities;

/**
 * One entry of the server's gateway user list: a user's rights on one resource, each flag 1 when
 * granted.
 */
public class RestResourceUser {

    /**
     * The UserService lookups take the first element whose user matches, so all elements of one
     * user must agree on id, name and password hash.
     */
    private SystemUserDTO restSystemUser;
    private RestResourceDTO restResource;
    /**
     * The four flags map in field order to UserAccess GET, CREATE, UPDATE and DELETE;
     * MockAbsServer fills them from a string such as "1110", which allows all but delete.
     */
    private int allowRetrieve;
    private int allowCreate;
    private int allowUpdate;
    private int allowDelete;

    public SystemUserDTO getRestSystemUser() {
        return restSystemUser;
    }

    public void setRestSystemUser(SystemUserDTO restSystemUser) {
        this.restSystemUser = restSystemUser;
    }

    public RestResourceDTO getRestResource() {
        return restResource;
    }

    public void setRestResource(RestResourceDTO restResource) {
        this.restResource = restResource;
    }

    public int getAllowRetrieve() {
        return allowRetrieve;
    }

    public void setAllowRetrieve(int allowRetrieve) {
        this.allowRetrieve = allowRetrieve;
    }

    public int getAllowCreate() {
        return allowCreate;
    }

    public void setAllowCreate(int allowCreate) {
        this.allowCreate = allowCreate;
    }

    public int getAllowUpdate() {
        return allowUpdate;
    }

    public void setAllowUpdate(int allowUpdate) {
        this.allowUpdate = allowUpdate;
    }

    public int getAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(int allowDelete) {
        this.allowDelete = allowDelete;
    }
}
