package VelvaDex.rsock;

/**
 * The address of an app on a device: the device's GUID and the app id.
 */
public class ResillientSocketAddressGUID {

    public String guid;
    public String appId;

    public ResillientSocketAddressGUID(String guid, String appId) {
        this.guid = guid;
        this.appId = appId;
    }
}
